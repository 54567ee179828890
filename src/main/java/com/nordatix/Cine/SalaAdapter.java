/*
 * Array adapter for Sala rows that can also filter them by name. getFilter builds a Filter that
 * snapshots the full list on first use and matches a case-insensitive substring of getSala(). It
 * then swaps the matches into items and tells both this adapter and the SectionedSalaAdapter given
 * at construction to refresh. getCount, getItem and getView read items rather than the superclass
 * list, so the rows show the filtered list.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class SalaAdapter extends ArrayAdapter<Sala> implements Filterable {

    ArrayList<Sala> items;
    /**
     * Assigned only on the first filter pass, so later filters search this full snapshot rather
     * than a previous result.
     */
    ArrayList<Sala> orig_items;
    SectionedSalaAdapter adap;

    public SalaAdapter(Context context, int textViewResourceId, ArrayList<Sala> items, SectionedSalaAdapter adap) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.adap= adap;

    }

    public int getCount(){
        return items.size();
    }

    public Sala getItem(int i)
    {
        return items.get(i);
    }

    public ArrayList<Sala> getAll() {
        return this.items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.sala_item, null);
        }
        Sala s = items.get(position);
        if (s != null) {

            TextView salita = (TextView) v.findViewById(R.id.sala);

            if (salita != null) {
                salita.setText(s.getSala());
            }

        }
        return v;
    }

    public Filter getFilter() {
        return new Filter() {
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the main thread after performFiltering; items is replaced first, then
                // both adapters are notified.
                items = (ArrayList<Sala>) results.values;
                SalaAdapter.this.notifyDataSetChanged();
                adap.notifyDataSetChanged();
            }

            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Sala> filtered = new ArrayList<Sala>();

                if (orig_items == null) {
                    orig_items = new ArrayList<Sala>(items); // saves the original data in orig_items
                }


                // A null or empty constraint restores the full snapshot, for example when the
                // search box is cleared.
                if (constraint == null || constraint.length() == 0) {


                    results.count = orig_items.size();
                    results.values = orig_items;
                } else {

                    // Both sides are lowercased, so "Plaza" matches a sala named "Gran plaza".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < orig_items.size(); i++) {
                        String data = orig_items.get(i).getSala();
                        if (data.toLowerCase().contains(constraint.toString()))
                        {
                            filtered.add(orig_items.get(i));
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;

                }
                return results;
            }
        };
    }


}
