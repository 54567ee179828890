package com.nordatix.Cine;

import android.content.Context;

/**
 * SectionedAdapter for cinemas: each section is a SalaAdapter under its header.
 */
public class SectionedSalaAdapter extends SectionedAdapter {

    public SectionedSalaAdapter(Context context){
        super(context);
    }

    public void addSalaSection(String section, SalaAdapter adapter){
        this.headers.add(section);
        this.sections.put(section, adapter);
    }
}
