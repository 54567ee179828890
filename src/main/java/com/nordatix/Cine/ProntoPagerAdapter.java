/*
 * Pager adapter with a single page, titled Sinopsis, that shows a scrollable synopsis text. The
 * text may arrive through setSinopsis before or after the page view exists. It is kept in sinop
 * and applied when the page is instantiated, and at once if the TextView has already been built.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class ProntoPagerAdapter extends PagerAdapter {

    /**
     * Set when page 0 is inflated and null until then, which setSinopsis checks before using it.
     */
    private TextView sinopsis;
    private String sinop = "";



    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Sinopsis";
            default:
                return "";
        }
    }

    @Override
    public Parcelable saveState() {

        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        // instantiateItem returns the page view itself, so an identity comparison identifies the
        // page.
        return view == o;
    }

    @Override
    public Object instantiateItem(View container, int position) {

        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View viewPagerItem;
        switch (position) {

            case 0:
                viewPagerItem = inflater.inflate(R.layout.sinopsis_layout, null);
                ScrollView scroller = (ScrollView) viewPagerItem.findViewById(R.id.scroller);
                sinopsis = (TextView) scroller.findViewById(R.id.synopsis);
                sinopsis.setText(sinop);
                break;
            default:
                viewPagerItem = inflater.inflate(0, null);
                return viewPagerItem;
        }

        ((ViewPager) container).addView(viewPagerItem, 0);
        return viewPagerItem;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * The stored text also survives a page rebuild, because instantiateItem reads sinop again.
     */
    public void setSinopsis(String s) {
        sinop = s;
        if(sinopsis != null)
            sinopsis.setText(sinop);
    }
}
