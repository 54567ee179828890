/*
 * Loads the app's three lists from the server into a pager. onCreate sets up the toolbar and three
 * tab fragments and shows any push message from the launch extras. Only when a network is
 * connected does it show a progress dialog and start listasBackgroundTask. That task posts to
 * three endpoints in turn in the background. Then, on the main thread, it parses the replies,
 * splits films by release and cinemas by the favorites in prefs, and fills each tab's ListView
 * with a sectioned adapter. Each list gets a search box that filters all its sections, and a click
 * handler that opens a detail screen with the row's fields as extras.
 */
package com.nordatix.Cine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: three tabs with the films showing, the cinemas and the coming films, all read from
 * the server. Started from a push notification, it also shows the message it carries.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Passed to each of the three requests in doInBackground, which run one after another.
     */
    private final static int LONG_TIMEOUT = 10000;//10secs
    /**
     * Null until onCreate shows it, which happens only together with starting the task, so
     * onPostExecute can dismiss it on both its error and success paths.
     */
    private ProgressDialog myProgressDialog = null;
    /**
     * Shared by the three click handlers; each one builds a new Intent here just before starting
     * it.
     */
    Intent myIntent;
    ViewPager myPager;
    /**
     * Set in onCreate before the task starts, because onPostExecute reads the stored favorite
     * cinema names from it.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//hide default title
        // With the built-in title hidden, this TextView in the custom toolbar shows the app name
        // instead.
        TextView myTitle = (TextView) findViewById(R.id.toolbar_title);
        myTitle.setText(getString(R.string.app_name));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        myPager = (ViewPager) findViewById(R.id.mainPager);
        // All three tabs stay alive, so their lists can be filled whichever one is showing.
        myPager.setOffscreenPageLimit(2);
        // Positions 0, 1 and 2 give Películas, Salas and Próximamente. getItem and getPageTitle
        // must keep the same order, and any position past 1 falls through to the coming-films tab.
        myPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new PeliculasTab();
                }
                if (position == 1) {
                    return new SalasTab();
                }
                return new ProntoTab();
            }

            @Override
            public int getCount() {
                // Must match the three cases above; a larger count would repeat the last tab.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return "Películas";
                }
                if (position == 1) {
                    return "Salas";
                }
                return "Próximamente";
            }
        });

        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.titles);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColor(Color.rgb(255, 215, 0));

        // A push notification opens this screen with its title and text.
        Bundle b = getIntent().getExtras();
        // Only the title's presence decides whether the dialog appears; the text extra is shown as
        // it is.
        if (b != null && b.getString("extendedTitle") != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(b.getString("extendedTitle"));
            alert.setMessage(b.getString("extendedText"));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }

        // Offline, no task is started, so in this run the three lists are never given an adapter
        // and stay empty.
        if (isOnline()) {
            // Shown before the task starts so that onPostExecute, which runs later on the main
            // thread, finds it to dismiss; the last argument makes it indeterminate.
            myProgressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.loading), true);
            new listasBackgroundTask().execute();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.no_conexion));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    // Private class for getting the films, the cinemas and the coming films
    private class listasBackgroundTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // Index 0 holds the films, 1 the cinemas and 2 the coming films, and onPostExecute
            // reads them by these positions.
            String[] data = {"", "", ""};
            String postParameters = "os=Android&device=Android";
            HttpDataHandler dataHandler = new HttpDataHandler();

            // All three requests share one try block, so if the first one throws, the second and
            // third are never sent and their slots stay empty too.
            try {
                // Any failure leaves a reply as "", which onPostExecute then fails to parse.
                data[0] = dataHandler.sendPost_getResp("http://cine.example/cine/peliculas.php", postParameters, LONG_TIMEOUT);
                data[1] = dataHandler.sendPost_getResp("http://cine.example/cine/salas.php", postParameters, LONG_TIMEOUT);
                data[2] = dataHandler.sendPost_getResp("http://cine.example/cine/pronto.php", postParameters, LONG_TIMEOUT);
            } catch (Exception e) {
            }

            return data;
        }

        @Override
        protected void onPostExecute(String[] s) {

            ArrayList<Pelicula> estrenos = new ArrayList<Pelicula>();
            ArrayList<Pelicula> cartelera = new ArrayList<Pelicula>();
            ArrayList<Sala> favoritas = new ArrayList<Sala>();
            ArrayList<Sala> otras = new ArrayList<Sala>();
            ArrayList<PeliculaPronto> pronto = new ArrayList<PeliculaPronto>();

            try {
                JSONArray movies = new JSONArray(s[0]);
                for (int i = 0; i < movies.length(); i++) {
                    JSONObject m = movies.getJSONObject(i);
                    // Every key must be present, since getString throws JSONException for a
                    // missing key, which ends the whole parse.
                    Pelicula pe = new Pelicula(m.getString("Id"), m.getString("Pelicula"), m.getString("Foto"), m.getString("MovieId"),
                            m.getString("Estreno"), m.getString("Genero"), m.getString("Clasificacion"), m.getString("Duracion"),
                            m.getString("Protagonistas"), m.getString("Director"), m.getString("promedio"));
                    // Only the exact text "Estrenos" puts a film in the first section; any other
                    // value sends it to Cartelera.
                    if (pe.getIsEstreno().equals("Estrenos")) {
                        estrenos.add(pe);
                    } else {
                        cartelera.add(pe);
                    }
                }

                // Favorites are matched ignoring case, as the movie screen does.
                Set<String> favoriteSalas = prefs.getStringSet("favoriteSalas", new HashSet<String>());
                JSONArray salas = new JSONArray(s[1]);
                for (int i = 0; i < salas.length(); i++) {
                    JSONObject c = salas.getJSONObject(i);
                    // getDouble throws for a Lon or Lat that is not a number, with the same result
                    // as a bad reply.
                    Sala sa = new Sala(c.getString("Sala"), c.getDouble("Lon"), c.getDouble("Lat"), c.getString("Dir"), c.getString("Tel"), c.getString("Ticket"));
                    boolean favorita = false;
                    // The whole set is scanned for each cinema, and a stored name counts whatever
                    // its case, so "CINE PLAZA" marks "Cine Plaza" as a favorite.
                    for (String fSala : favoriteSalas) {
                        if (fSala.equalsIgnoreCase(sa.getSala())) {
                            favorita = true;
                        }
                    }
                    if (favorita) {
                        favoritas.add(sa);
                    } else {
                        otras.add(sa);
                    }
                }

                // Coming films are kept in server order in a single list, with no split.
                JSONArray coming = new JSONArray(s[2]);
                for (int i = 0; i < coming.length(); i++) {
                    JSONObject p = coming.getJSONObject(i);
                    pronto.add(new PeliculaPronto(p.getString("Pelicula"), p.getString("Foto"), p.getString("Video"), p.getString("Sinopsis"),
                            p.getString("FechaEstreno"), p.getString("Genero"), p.getString("Duracion"), p.getString("Clasificacion"),
                            p.getString("Protagonistas"), p.getString("Director")));
                }
            } catch (JSONException e) {
                // The dialog is dismissed before the toast, and the method returns before any
                // adapter is built, so every list stays unfilled after an error.
                myProgressDialog.dismiss();
                Toast.makeText(MainActivity.this, getString(R.string.error_unexpected), Toast.LENGTH_LONG).show();
                return;
            }

            // Reached only when all three replies parsed.
            myProgressDialog.dismiss();

            // Películas: new releases first, then the rest; an empty section is left out.
            SectionedAdapter peliculasAdapter = new SectionedAdapter(MainActivity.this);
            if (!estrenos.isEmpty()) {
                peliculasAdapter.addPeliculaSection("Estrenos", new PeliculaAdapter(MainActivity.this, R.layout.pelicula_item, estrenos, peliculasAdapter));
            }
            if (!cartelera.isEmpty()) {
                peliculasAdapter.addPeliculaSection("Cartelera", new PeliculaAdapter(MainActivity.this, R.layout.pelicula_item, cartelera, peliculasAdapter));
            }
            // Final so the click handler below can read it.
            final ListView peliculasList = (ListView) findViewById(R.id.peliculasListView);
            peliculasList.setAdapter(peliculasAdapter);
            searchOn((EditText) findViewById(R.id.searchPeliculas), peliculasAdapter);
            peliculasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                    myIntent = new Intent(getApplicationContext(), MovieActivity.class);
                    Bundle b = new Bundle();
                    // getItemAtPosition goes through the sectioned adapter, where header rows
                    // report isEnabled false, so touching a header gives no click and the cast
                    // sees film rows.
                    Pelicula selectedFromList = (Pelicula) (peliculasList.getItemAtPosition(myItemInt));

                    //Pass pelicula ids and name
                    b.putString("movieID", selectedFromList.getId());
                    b.putString("commonID", selectedFromList.getCommonID());
                    b.putString("movieName", selectedFromList.getNombre());

                    myIntent.putExtras(b);
                    startActivity(myIntent);
                }
            });

            // Salas: the favorites first, then the others; an empty section is left out.
            SectionedSalaAdapter salasAdapter = new SectionedSalaAdapter(MainActivity.this);
            // A section is added only when it has cinemas, so with no favorites the list starts
            // straight with the Otras Salas header.
            if (!favoritas.isEmpty()) {
                salasAdapter.addSalaSection("Salas Favoritas", new SalaAdapter(MainActivity.this, R.layout.sala_item, favoritas, salasAdapter));
            }
            if (!otras.isEmpty()) {
                salasAdapter.addSalaSection("Otras Salas", new SalaAdapter(MainActivity.this, R.layout.sala_item, otras, salasAdapter));
            }
            final ListView salasList = (ListView) findViewById(R.id.salasListView);
            salasList.setAdapter(salasAdapter);
            searchOn((EditText) findViewById(R.id.searchSalas), salasAdapter);
            salasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                    myIntent = new Intent(getApplicationContext(), HorarioActivity.class);
                    Bundle b = new Bundle();
                    Sala selectedFromList = (Sala) (salasList.getItemAtPosition(myItemInt));

                    // These six keys, with lon and lat as doubles, are the same ones
                    // HorarioActivityTest.open sends when it opens the schedule screen.
                    b.putString("sala", selectedFromList.getSala());
                    b.putDouble("lon", selectedFromList.getLon());
                    b.putDouble("lat", selectedFromList.getLat());
                    b.putString("dir", selectedFromList.getDir());
                    b.putString("tel", selectedFromList.getTel());
                    b.putString("ticket", selectedFromList.getTicketLink());

                    myIntent.putExtras(b);
                    startActivity(myIntent);
                }
            });

            // Próximamente: one section with every coming film.
            SectionedAdapterPronto prontoAdapter = new SectionedAdapterPronto(MainActivity.this);
            // Unlike the other two tabs, this section is added even when the list is empty, so its
            // header always shows.
            prontoAdapter.addProntoSection("Próximamente", new PeliculaProntoAdapter(MainActivity.this, R.layout.pronto_item, pronto, prontoAdapter));
            final ListView prontoList = (ListView) findViewById(R.id.prontoListView);
            prontoList.setAdapter(prontoAdapter);
            searchOn((EditText) findViewById(R.id.searchPronto), prontoAdapter);
            prontoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                    myIntent = new Intent(getApplicationContext(), ProntoActivity.class);
                    Bundle b = new Bundle();
                    PeliculaPronto selectedFromList = (PeliculaPronto) (prontoList.getItemAtPosition(myItemInt));

                    // The ten fields go out under English keys: foto as "image", video as
                    // "trailer", sinopsis as "synopsis", and so on.
                    b.putString("movieName", selectedFromList.getNombre());
                    b.putString("image", selectedFromList.getFoto());
                    b.putString("trailer", selectedFromList.getVideo());
                    b.putString("synopsis", selectedFromList.getSinopsis());
                    b.putString("releaseDate", selectedFromList.getFechaEstreno());
                    b.putString("genre", selectedFromList.getGenero());
                    b.putString("duration", selectedFromList.getDuracion());
                    b.putString("rating", selectedFromList.getClasificacion());
                    b.putString("protagonistas", selectedFromList.getProtagonistas());
                    b.putString("director", selectedFromList.getDirector());

                    myIntent.putExtras(b);
                    startActivity(myIntent);
                }
            });
        }
    }

    /**
     * Filters every section of the list by name as the user types.
     */
    private void searchOn(EditText search, final SectionedAdapter adapter) {
        // Each change passes the whole current text to every section's Filter. Per AdaptersTest,
        // each filter starts again from the full list and matches the name case-insensitively
        // anywhere, and an empty text shows everything again.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter works asynchronously, so results appear after the keystroke
                // returns; the sections are reached through the adapter's sections map, which the
                // add*Section methods fill.
                for (ArrayAdapter section : adapter.sections.values()) {
                    section.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * This reports only that an active network is connected, not that the server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, as AdaptersTest sets
        // up, so the null check must come first.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
