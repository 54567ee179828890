/*
 * Builds the three pages of a per-movie ViewPager: synopsis, showings by theater, and reviews with
 * an average rating. Callers push data in through the setters, and each page reads the adapter's
 * fields when instantiateItem builds it, so data set before a page is built is what that page
 * shows. The theater page splits showings into favorite and other sections when the
 * "favoriteSalas" string set in default preferences is not empty. setSinopsis writes straight into
 * the synopsis view, so page 0 must have been built before it is called.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MoviePagerAdapter extends PagerAdapter {

    String movieNm = "";
    String movieid = "";
    /**
     * Kept so setSinopsis can update page 0 after it exists, while sinop holds the text for a page
     * built later.
     */
    private TextView sinopsis;
    private String sinop = "";
    ListView salasList;
    PelSalasAdapter inSalasAdapter;
    PelSalasAdapter inFavoriteSalasAdapter;
    /**
     * Stays 0 until setPromedio parses a value, and is read only when the reviews page is built.
     */
    private float ratingAvg = 0;
    ListView reviewList;
    ReviewsAdapter reviewAdapter;

    /**
     * One entry per theater, appended by setInSalasHorarios; PelSalasAdapter sorts whichever list
     * it receives in place.
     */
    ArrayList<Pelicula> myInSalasList = new ArrayList<Pelicula>();
    private ArrayList<String> horarios = new ArrayList<>();
    private ArrayList<String> salas = new ArrayList<>();
    private ArrayList<String> proxTandas;
    private ArrayList<Review> reviews = new ArrayList<>();

    SharedPreferences prefs;

    public MoviePagerAdapter(String movieNm, String movieid, Context context) {
        this.movieNm = movieNm;
        this.movieid = movieid;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    //---returns the number of pages---
    @Override
    public int getCount() {
        // Fixed at three pages, matching the cases handled by getPageTitle and instantiateItem.
        return 3;
    }

    //---returns the title of the pages---
    @Override
    public CharSequence getPageTitle(int position) {
        // Any position outside 0 to 2 gets an empty title.
        if (position == 0) {
            return "Sinopsis";
        }
        if (position == 1) {
            return "Salas";
        }
        if (position == 2) {
            return "Críticas";
        }
        return "";
    }

    //--- Create the page for the given position. --//
    public Object instantiateItem(View collection, int position) {
        // Inflates the layout for the position, adds it to the pager and returns the view itself,
        // which isViewFromObject relies on.
        LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId = 0;
        final View view;
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.sinopsis_layout, null);
                ScrollView scroller = (ScrollView) view.findViewById(R.id.scroller);
                sinopsis = (TextView) scroller.findViewById(R.id.synopsis);
                sinopsis.setText(sinop);

                ((ViewPager) collection).addView(view, 0);
                return view;
            case 1:
                view = inflater.inflate(R.layout.pelsalas_layout, null);

                ((ViewPager) collection).addView(view, 0);
                RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.layout);
                salasList = (ListView) rl.findViewById(R.id.inSalasListView);
                // With no stored favorites, every showing goes into one flat list.
                if (!prefs.getStringSet("favoriteSalas", new HashSet<String>()).isEmpty()) {
                    SectionedAdapter adapter = new SectionedAdapter(collection.getContext(), true);
                    // Splits the showings into favorites and the rest, matching theater names
                    // case-insensitively.
                    inFavoriteSalasAdapter = new PelSalasAdapter(collection.getContext(), R.layout.pelsalas_item, getFavoriteSalas(myInSalasList));
                    inSalasAdapter = new PelSalasAdapter(collection.getContext(), R.layout.pelsalas_item, getNonFavoriteSalas(myInSalasList));
                    // If no stored favorite plays this movie, the favorites list is empty and the
                    // non-favorites list holds every showing. For example, favorites {"Sala A"}
                    // with showings at "Sala B" and "Sala C" gives a plain list of both.
                    if (inFavoriteSalasAdapter.getCount() != 0) {
                        adapter.addPelSalasSection("Salas Favoritas", inFavoriteSalasAdapter);
                        // The "Otras Salas" header is skipped when every showing is at a favorite
                        // theater.
                        if (inSalasAdapter.getCount() != 0) {
                            adapter.addPelSalasSection("Otras Salas", inSalasAdapter);
                        }
                        salasList.setAdapter(adapter);
                    } else {
                        salasList.setAdapter(inSalasAdapter);
                    }
                } else {
                    inSalasAdapter = new PelSalasAdapter(collection.getContext(), R.layout.pelsalas_item, myInSalasList);
                    salasList.setAdapter(inSalasAdapter);
                }
                return view;
            case 2:
                view = inflater.inflate(R.layout.moviereviews_layout, null);

                ((ViewPager) collection).addView(view, 0);
                RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.layout);
                reviewList = (ListView) rel.findViewById(R.id.reviewsListView);
                // Inflated with the list as parent but not attached, so it gets the list's layout
                // params; it is added before setAdapter, as older ListView versions require.
                View headerView = inflater.inflate(R.layout.moviereviews_header, reviewList, false);
                RelativeLayout relTmp = (RelativeLayout) headerView.findViewById(R.id.layout);
                RatingBar statsProm = (RatingBar) relTmp.findViewById(R.id.promedioValue);
                // Half-star steps for the average rating.
                statsProm.setStepSize(0.5f);
                statsProm.setRating(ratingAvg);
                reviewList.addHeaderView(headerView);
                reviewAdapter = new ReviewsAdapter(collection.getContext(), R.layout.moviereviews_item, reviews);

                reviewList.setAdapter(reviewAdapter);
                return view;
            default:
                break;
        }
        view = inflater.inflate(resId, null);

        return view;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the page's view, so identity is enough.
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, so pages rebuild from the adapter's fields.
        return null;
    }

    public void setSinopsis(String sinopsis) {
        sinop = sinopsis;
        this.sinopsis.setText(sinopsis);

    }

    /**
     * The three lists are parallel by index and salas sets the count, so horarios and proxTandas
     * must be at least as long. Each call appends to myInSalasList rather than replacing it.
     */
    public void setInSalasHorarios(ArrayList<String> salas, ArrayList<String> horarios, ArrayList<String> proxTandas) {
        this.salas = salas;
        this.horarios = horarios;
        this.proxTandas = proxTandas;

        for (int i = 0; i < this.salas.size(); i++) {
            myInSalasList.add(new Pelicula(this.salas.get(i), this.horarios.get(i), this.proxTandas.get(i), ""));
        }
    }

    public void setReviews(ArrayList<Review> array) {
        // Appends to the list the reviews page adapter reads, so reviews set before that page is
        // built are the ones shown.
        for (Review rev : array) {
            reviews.add(rev);
        }
    }

    /**
     * Text that does not parse becomes 0. For example, "4.5" gives 4.5, and "n/a" gives 0.
     */
    public void setPromedio(String promedio) {
        try {
            ratingAvg = Float.parseFloat(promedio);
        } catch (NumberFormatException nfe) {
            ratingAvg = 0;
        }
    }

    /**
     * For each favorite name, takes only the first showing whose theater matches it
     * case-insensitively.
     */
    private ArrayList<Pelicula> getFavoriteSalas(ArrayList<Pelicula> salas) {
        ArrayList<Pelicula> favo = new ArrayList<>();
        Set<String> favoriteSalas = prefs.getStringSet("favoriteSalas", new HashSet<String>());
        for (String fSala : favoriteSalas) {
            for (Pelicula peli : salas) {
                if (fSala.equalsIgnoreCase(peli.getSala())) {
                    favo.add(peli);
                    break;
                }
            }
        }
        return favo;
    }

    /**
     * Starts from a copy of all showings and removes the first match per favorite name, the same
     * entry getFavoriteSalas picks.
     */
    private ArrayList<Pelicula> getNonFavoriteSalas(ArrayList<Pelicula> salas) {
        ArrayList<Pelicula> others = new ArrayList<>();
        others.addAll(salas);
        Set<String> favoriteSalas = prefs.getStringSet("favoriteSalas", new HashSet<String>());
        for (String fSala : favoriteSalas) {
            for (Pelicula peli : salas) {
                if (fSala.equalsIgnoreCase(peli.getSala())) {
                    others.remove(peli);
                    break;
                }
            }
        }
        return others;
    }
}
