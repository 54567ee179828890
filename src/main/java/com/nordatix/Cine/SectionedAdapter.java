/*
 * Builds one list out of several titled ArrayAdapters, placing a header row before each section's
 * rows. Sections are kept in a LinkedHashMap in insertion order, and headers holds the titles in
 * the same order, so the header for the nth map entry is item n of headers. Every position lookup
 * walks the sections, subtracting each section's size plus its header until the position falls
 * inside one. Header rows report view type 0 and are disabled.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    public final ArrayAdapter<String> headers;
    public final Map<String,ArrayAdapter> sections = new LinkedHashMap<String,ArrayAdapter>();

    /**
     * Flat list of every item from the added sections, in the order they were added; it is created
     * by the first add.
     */
    public ArrayList<Pelicula> items;


    public SectionedAdapter(Context context){

        headers = new ArrayAdapter<String>(context, R.layout.list_header);

    }

    /**
     * The boolean only selects this constructor and its header layout; its value is never read.
     */
    public SectionedAdapter(Context context, boolean pelSalas){
        headers = new ArrayAdapter<String>(context, R.layout.list_header_pelsalas);
    }

    public void addPeliculaSection(String section,PeliculaAdapter adapter){
        this.headers.add(section);
        this.sections.put(section, adapter);

        if(items == null)
            items = new ArrayList<Pelicula>();

        items.addAll(adapter.getAll());
    }

    public void addPelSalasSection(String section,PelSalasAdapter adapter){
        this.headers.add(section);
        this.sections.put(section, adapter);

        if(items == null)
            items = new ArrayList<Pelicula>();

        items.addAll(adapter.getAll());
    }

    /**
     * With sections of 2 and 3 rows, position 4 passes the first section (size 3) and becomes 1,
     * which is row 0 of the second section.
     */
    public Object getItem(int position) {
        for(Object section : this.sections.keySet()){
            ArrayAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for(ArrayAdapter section : this.sections.values()){
            total += section.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        // One type for headers plus each section's own type count, so the types of different
        // sections never overlap.
        for(ArrayAdapter section : this.sections.values()){
            total += section.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for(Object section : this.sections.keySet()){
            ArrayAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return TYPE_SECTION_HEADER;
            // A section's types are shifted by 1 plus the type counts of the earlier sections, so
            // two single-type sections give their rows types 1 and 2.
            if(position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position){
        // Header rows are not clickable.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for(Object section : this.sections.keySet()){
            ArrayAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum counts the sections passed, which matches the header index as long as
            // headers and sections were filled together by the add methods.
            if(position == 0) return headers.getView(sectionnum, convertView, parent);
            if(position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes when sections are added.
        return position;
    }
}
