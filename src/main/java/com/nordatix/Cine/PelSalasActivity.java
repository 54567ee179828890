/*
 * Shows, as a standalone screen titled "Salas", the theaters and showtimes for one movie, built
 * from three parallel string lists passed in the intent extras and listed through PelSalasAdapter.
 */
package com.nordatix.Cine;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class PelSalasActivity extends Activity {

    private static final String TAG = "PelSalasActivity";
    PelSalasAdapter inSalasAdapter;
    private ArrayList<String> horarios;
    private ArrayList<String> salas;
    private ArrayList<String> proxTandas;


    ArrayList<Pelicula> myInSalasList;


    /**
     * Needs the intent extras "horarios", "salas" and "proxTandas", and the loop below is sized by
     * salas, so the other two lists must be at least as long.
     */
    public void onCreate(Bundle savedInstanceState) {

        // Call the superclass implementation first, as required:
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pelsalas_layout);
        Bundle extras = getIntent().getExtras();
        myInSalasList = new ArrayList<Pelicula>();

        horarios = extras.getStringArrayList("horarios");
        salas = extras.getStringArrayList("salas");
        proxTandas = extras.getStringArrayList("proxTandas");

        setTitle("Salas");
        for (int i = 0; i < salas.size(); i++) {
            myInSalasList.add(new Pelicula(salas.get(i), horarios.get(i), proxTandas.get(i), ""));
        }

        ListView salasList = (ListView) findViewById(R.id.inSalasListView);

        // The adapter sorts myInSalasList in place by theater name before showing it.
        inSalasAdapter = new PelSalasAdapter(PelSalasActivity.this, R.layout.pelsalas_item, myInSalasList);
        salasList.setAdapter(inSalasAdapter);
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Maps a three-letter English day case-insensitively. Any other input, including "Sat" or an
     * unknown string, returns "Sab"; for example "mon" gives "Lun" and "xyz" gives "Sab".
     */
    public String convertToSpanish(String day) {
        if (day.equalsIgnoreCase("Sun")) {
            return "Dom";
        }
        if (day.equalsIgnoreCase("Mon")) {
            return "Lun";
        }
        if (day.equalsIgnoreCase("Tue")) {
            return "Mar";
        }
        if (day.equalsIgnoreCase("Wed")) {
            return "Mie";
        }
        if (day.equalsIgnoreCase("Thu")) {
            return "Jue";
        }
        if (day.equalsIgnoreCase("Fri")) {
            return "Vie";
        }
        return "Sab";
    }
}
