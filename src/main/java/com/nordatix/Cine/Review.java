/*
 * Mutable holder for one user review as read by ReviewsAdapter: an id, a score, a title and the
 * review text, all kept as strings with plain getters and setters. The score stays a string here,
 * and ReviewsAdapter parses it to a float when it binds a row.
 */
package com.nordatix.Cine;

public class Review {

    private String ratingID;
    private String ratingScore;
    private String ratingTitle;
    private String ratingReview;

    public Review(String ratingID, String ratingScore, String ratingTitle, String ratingReview) {
        this.ratingID = ratingID;
        this.ratingScore = ratingScore;
        this.ratingTitle = ratingTitle;
        this.ratingReview = ratingReview;
    }

    public String getRatingID() { return ratingID; }

    public void setRatingID(String ratingID) { this.ratingID = ratingID; }

    public String getRatingScore() {
        return ratingScore;
    }

    public void setRatingScore(String ratingScore) {
        this.ratingScore = ratingScore;
    }

    public String getRatingTitle() {
        return ratingTitle;
    }

    public void setRatingTitle(String ratingTitle) {
        this.ratingTitle = ratingTitle;
    }

    public String getRatingReview() {
        return ratingReview;
    }

    public void setRatingReview(String ratingReview) {
        this.ratingReview = ratingReview;
    }
}
