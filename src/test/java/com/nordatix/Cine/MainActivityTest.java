/*
 * Drives MainActivity under Robolectric: each test builds the activity, runs the main looper until
 * the lists are filled, and then reads their rows or taps one and inspects the Intent started
 * next. Rows are flattened into one string, with section headers in brackets and each entry by its
 * name, so a whole list is compared in one assertion. Preferences, connectivity and launch extras
 * are set before the activity is built, because the activity reads them while it starts.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Installs the content handler once per JVM, so that URL content is returned as the
        // reply's input stream in every test.
        Host.setUp();
    }

    private MainActivity start(Intent intent) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The pronto list's adapter is the signal that loading has reached the screen. The other
        // lists are read right after this, so the tests rely on them being set by then. The
        // assertion fails if the adapter does not appear within Host.await's ten seconds.
        assertTrue(Host.await(() -> list(R.id.prontoListView).getAdapter() != null));
        return main;
    }

    private ListView list(int id) {
        return (ListView) main.findViewById(id);
    }

    /**
     * String items are section headers and are bracketed, for example "[Otras Salas];Cine Plaza;".
     * Any item that is not a String, Pelicula or Sala is cast to PeliculaPronto, so an item of
     * another type throws ClassCastException.
     */
    private String rows(int id) {
        StringBuilder sb = new StringBuilder();
        ListView l = list(id);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            sb.append(o instanceof String ? "[" + o + "]" : o instanceof Pelicula ? ((Pelicula) o).getNombre()
                    : o instanceof Sala ? ((Sala) o).getSala() : ((PeliculaPronto) o).getNombre()).append(";");
        }
        return sb.toString();
    }

    private Intent tap(int id, int position) {
        ListView l = list(id);
        // Passes a null view, with the position also used as the id. The click listener runs
        // during this call, so the Intent it starts can be read from the shadow immediately; the
        // result is null if nothing was started.
        l.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startFillsThreeTabsFromTheLauncherIntent() throws Exception {
        // Uses the package manager's launcher intent, to check that the activity starts from the
        // launcher the same way it does from a plain Intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.nordatix.Cine");
        start(launch);
        assertEquals("[Estrenos];Marea de Cobre;El Reloj de Arena Roja;[Cartelera];Jardin de Hierro;Risas en la Azotea;Los Guardianes del Faro Verde;",
                rows(R.id.peliculasListView));
        assertEquals("[Otras Salas];Cine Plaza;Cine Norte;Cine Bahia;Cine Centro;", rows(R.id.salasListView));
        assertEquals("[Próximamente];La Ciudad Sin Relojes;Nubes de Papel;El Ultimo Tren a Mirasol;", rows(R.id.prontoListView));
        // Pictures are checked with a second wait, which polls until every Pelicula among the
        // seven peliculas rows (two headers and five films) has one, and so does the pronto item
        // at index 3, the last film after its header. Header strings are skipped by the instanceof
        // check.
        assertTrue(Host.await(() -> {
            for (int i = 0; i < 7; i++) {
                Object o = list(R.id.peliculasListView).getAdapter().getItem(i);
                if (o instanceof Pelicula && ((Pelicula) o).getPicture() == null) return false;
            }
            return ((PeliculaPronto) list(R.id.prontoListView).getAdapter().getItem(3)).getPicture() != null;
        }));
    }

    @Test
    public void offlineShowsNoConexion() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the no_conexion dialog exists as soon as setup returns, so no
        // wait is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_conexion), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void peliculaTapOpensMovieActivity() throws Exception {
        start(new Intent());
        // Position 4 counts the headers: [Estrenos] and two films, then [Cartelera], then Jardin
        // de Hierro.
        Intent next = tap(R.id.peliculasListView, 4);
        assertEquals(MovieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Jardin de Hierro", next.getStringExtra("movieName"));
        assertEquals("1003", next.getStringExtra("commonID"));
        assertTrue(next.getStringExtra("movieID").length() > 0);
    }

    @Test
    public void favoriteSalaStandsFirstAndTapOpensHorario() throws Exception {
        // "cine BAHIA" differs in case from "Cine Bahia", yet Bahia is moved under Salas
        // Favoritas, so the match ignores case. commit writes synchronously, so the value is
        // stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("favoriteSalas", Collections.singleton("cine BAHIA")).commit();
        start(new Intent());
        assertEquals("[Salas Favoritas];Cine Bahia;[Otras Salas];Cine Plaza;Cine Norte;Cine Centro;", rows(R.id.salasListView));
        // Position 1 is Cine Bahia, the first row after the favourites header.
        Intent next = tap(R.id.salasListView, 1);
        assertEquals(HorarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cine Bahia", next.getStringExtra("sala"));
        assertEquals(-69.8827, next.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(18.4559, next.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("Malecon del Puerto 8", next.getStringExtra("dir"));
        assertEquals("809-555-0103", next.getStringExtra("tel"));
        assertEquals("http://none", next.getStringExtra("ticket"));
    }

    @Test
    public void prontoTapOpensProntoActivityWithItsExtras() throws Exception {
        start(new Intent());
        // Position 2 is header, then La Ciudad Sin Relojes, then Nubes de Papel.
        Intent next = tap(R.id.prontoListView, 2);
        assertEquals(ProntoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Nubes de Papel", next.getStringExtra("movieName"));
        assertEquals("30/04/2027", next.getStringExtra("releaseDate"));
        assertEquals("http://cine.example/images/small/nubes.png", next.getStringExtra("image"));
        assertEquals("http://cine.example/trailers/nubes.mp4", next.getStringExtra("trailer"));
        // These extras are checked only for being non-empty.
        for (String key : new String[] {"synopsis", "genre", "duration", "rating", "protagonistas", "director"}) {
            assertTrue(key, next.getStringExtra(key).length() > 0);
        }
    }

    @Test
    public void searchNarrowsEachTabAndEmptyRestores() throws Exception {
        start(new Intent());
        ((EditText) main.findViewById(R.id.searchPeliculas)).setText("RELOJ");
        ((EditText) main.findViewById(R.id.searchSalas)).setText("nor");
        // The search is case-insensitive: "RELOJ" keeps El Reloj de Arena Roja and "nor" keeps
        // Cine Norte. A count of 2 is the header plus one sala. Host.await's result is not
        // asserted here; the assertEquals calls below catch a list that never narrowed. Both
        // peliculas headers stay even though Cartelera has no match.
        Host.await(() -> list(R.id.salasListView).getAdapter().getCount() == 2);
        assertEquals("[Estrenos];El Reloj de Arena Roja;[Cartelera];", rows(R.id.peliculasListView));
        assertEquals("[Otras Salas];Cine Norte;", rows(R.id.salasListView));
        ((EditText) main.findViewById(R.id.searchSalas)).setText("");
        // An empty search brings back all four salas plus the header, which makes five rows.
        Host.await(() -> list(R.id.salasListView).getAdapter().getCount() == 5);
        assertEquals("[Otras Salas];Cine Plaza;Cine Norte;Cine Bahia;Cine Centro;", rows(R.id.salasListView));
    }

    @Test
    public void pushMessageIsShownInADialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("extendedTitle", "Estreno");
        intent.putExtra("extendedText", "Hoy en todas las salas");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        boolean shown = false;
        // ProgressDialog is itself an AlertDialog, so progress dialogs are skipped. Only the
        // dialog built from extendedTitle and extendedText is checked, and at least one such
        // dialog must be found.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) {
                assertEquals("Estreno", shadowOf((AlertDialog) d).getTitle().toString());
                assertEquals("Hoy en todas las salas", shadowOf((AlertDialog) d).getMessage().toString());
                shown = true;
            }
        }
        assertTrue(shown);
    }
}
