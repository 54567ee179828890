/*
 * Array adapter that renders Review objects as rows of the moviereviews_item layout, each with a
 * rating bar, a title and the review text. The count, the item lookup and getView all read the
 * items list handed to the constructor. Changes to that list therefore show up after
 * notifyDataSetChanged.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ReviewsAdapter extends ArrayAdapter<Review> {

    ArrayList<Review> items;


    public ReviewsAdapter(Context context, int textViewResourceId, ArrayList<Review> items) {
        super(context, textViewResourceId, items);
        this.items = items;


    }

    public int getCount(){
        return items.size();
    }

    public Review getItem(int i)
    {
        return items.get(i);
    }

    public ArrayList<Review> getAll() {
        return this.items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, and inflates a new row only when
        // convertView is null.
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.moviereviews_item, null);
        }
        Review r = items.get(position);
        if (r != null) {

            RatingBar score = (RatingBar) v.findViewById(R.id.ratingBar);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView review = (TextView) v.findViewById(R.id.review);

            if(score != null) {
                // The score string must parse as a float, for example "4" or "3.5"; otherwise
                // parseFloat throws a NumberFormatException.
                score.setRating(Float.parseFloat(r.getRatingScore()));
            }
            if (title != null) {
                title.setText(r.getRatingTitle());
            }
            if (review != null) {
                review.setText(r.getRatingReview());
            }
        }
        return v;
    }

}
