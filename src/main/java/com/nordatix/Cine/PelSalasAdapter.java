/*
 * Renders each Pelicula as a row with theater name, next showing and schedule. The list given to
 * the constructor is sorted in place by theater name, and that same list backs both this class and
 * the ArrayAdapter superclass.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PelSalasAdapter extends ArrayAdapter<Pelicula> {

    ArrayList<Pelicula> items;
    public PelSalasAdapter(Context context, int textViewResourceId, ArrayList<Pelicula> items) {
        super(context, textViewResourceId, items);
        // Case-insensitive sort of the caller's own list. For example, "sala b" and "Sala A"
        // become "Sala A" and "sala b".
        Collections.sort(items, new Comparator<Pelicula>() {
            @Override
            public int compare(Pelicula o1, Pelicula o2) {
                return o1.getSala().compareToIgnoreCase(o2.getSala());
            }
        });
        this.items = items;
    }

    /**
     * Count and items come from the same sorted list.
     */
    public int getCount() {
        return this.items.size();
    }

    public Pelicula getItem(int index) {
        return this.items.get(index);
    }

    public ArrayList<Pelicula> getAll(){
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses a recycled row when the list supplies one and inflates only otherwise.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates pelsalas_item; the resource id passed to the constructor goes only
            // to the superclass.
            v = vi.inflate(R.layout.pelsalas_item, null);
        }

        Pelicula i = items.get(position);

        if (i != null) {

            TextView sala = (TextView) v.findViewById(R.id.sala);
            TextView proxTanda = (TextView) v.findViewById(R.id.proxTanda);
            TextView horario = (TextView) v.findViewById(R.id.horario);

            // Each field is set only if the row layout contains its view.
            if (sala != null) {
                sala.setText(i.getSala());
            }

            if (proxTanda != null) {
                proxTanda.setText("Próxima Tanda: " + i.getProxTanda());

            }

            if (horario != null) {
                    horario.setText(i.getHorario());
            }

        }

        return v;

    }

}
