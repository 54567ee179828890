package com.nordatix.Cine;

import android.content.Context;

/**
 * SectionedAdapter for coming films: each section is a PeliculaProntoAdapter under its header.
 */
public class SectionedAdapterPronto extends SectionedAdapter {

    public SectionedAdapterPronto(Context context){
        super(context);
    }

    public void addProntoSection(String section, PeliculaProntoAdapter adapter){
        this.headers.add(section);
        this.sections.put(section, adapter);
    }
}
