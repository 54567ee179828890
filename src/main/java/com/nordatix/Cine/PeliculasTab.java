/*
 * Fragment that shows the peliculas_tab layout. onCreateView inflates it against the container
 * without attaching it, because the fragment host adds the returned view itself.
 */
package com.nordatix.Cine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PeliculasTab extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.peliculas_tab, container, false);

    }

}
