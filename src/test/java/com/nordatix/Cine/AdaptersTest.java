/*
 * Robolectric tests for the sectioned list adapters, their name filters, poster loading and the
 * film's cinemas page. setUp builds MainActivity with no active network, so its onCreate starts no
 * download. Each test then builds adapters by hand over small lists. rows flattens any adapter
 * into text, with headers in brackets and items by name, so whole layouts are compared in one
 * string. filter and the poster test rely on Host.await for work done off the main thread.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private MainActivity main;
    private ConnectivityManager cm;
    private NetworkInfo online;

    @Before
    public void setUp() {
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the poster test can restore a connected network after setUp clears it.
        online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // no downloads from the activity or the adapters
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Pelicula film(String name) {
        // The eleven-argument form used by the Películas list; only the name differs between rows.
        return new Pelicula("1", name, "images/small/a.png", "1", "1", "Drama", "B", "90", "", "", "3");
    }

    private static Sala sala(String name) {
        return new Sala(name, -69.9, 18.4, "", "", "http://none");
    }

    /**
     * Strings are headers and print as "[Estrenos]". A Pelicula with a null name prints its sala
     * instead. Anything else must be a Sala or a PeliculaPronto, or the cast fails.
     */
    private static String rows(Adapter a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            sb.append(o instanceof String ? "[" + o + "]" : o instanceof Pelicula ? (((Pelicula) o).getNombre() != null
                    ? ((Pelicula) o).getNombre() : ((Pelicula) o).getSala()) : o instanceof Sala ? ((Sala) o).getSala()
                    : ((PeliculaPronto) o).getNombre()).append(";");
        }
        return sb.toString();
    }

    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static void filter(Filter f, String text) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Filtering runs off the main thread; the listener sets done once results are published,
        // and the assert fails if Host.await returns false.
        f.filter(text, count -> done.set(true));
        assertTrue(Host.await(done::get));
    }

    @Test
    public void sectionsPlaceHeadersBeforeTheirItems() {
        SectionedAdapter s = new SectionedAdapter(main);
        s.addPeliculaSection("Estrenos", new PeliculaAdapter(main, R.layout.pelicula_item, list(film("A"), film("B")), s));
        s.addPeliculaSection("Cartelera", new PeliculaAdapter(main, R.layout.pelicula_item, list(film("C"), film("D"), film("E")), s));
        // Two sections of two and three films give 7 rows, with headers at 0 and 3, so position 7
        // is one past the end and getItem returns null.
        assertEquals("[Estrenos];A;B;[Cartelera];C;D;E;", rows(s));
        assertNull(s.getItem(7));
        // Type 0 is the header, and each section gets its own type, 1 and 2, so there are three
        // types in all; only headers are disabled.
        assertEquals(3, s.getViewTypeCount());
        int[] types = {0, 1, 1, 0, 2, 2, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals("type " + i, types[i], s.getItemViewType(i));
            assertEquals("enabled " + i, types[i] != 0, s.isEnabled(i));
        }
        // Position 3 is the second header, drawn as a bare TextView; position 4 is the first
        // Cartelera film, drawn with the pelicula_item layout.
        assertEquals("Cartelera", ((TextView) s.getView(3, null, null)).getText().toString());
        assertEquals("C", ((TextView) s.getView(4, null, null).findViewById(R.id.pelicula)).getText().toString());

        SectionedSalaAdapter ss = new SectionedSalaAdapter(main);
        ss.addSalaSection("Salas Favoritas", new SalaAdapter(main, R.layout.sala_item, list(sala("Cine Bahia")), ss));
        ss.addSalaSection("Otras Salas", new SalaAdapter(main, R.layout.sala_item, list(sala("Cine Plaza"), sala("Cine Norte")), ss));
        assertEquals("[Salas Favoritas];Cine Bahia;[Otras Salas];Cine Plaza;Cine Norte;", rows(ss));
        // Row 2 is the Otras Salas header; row 3, the first item after it, takes the second
        // section's type 2.
        assertEquals(0, ss.getItemViewType(2));
        assertFalse(ss.isEnabled(2));
        assertEquals(2, ss.getItemViewType(3));
        assertEquals("Otras Salas", ((TextView) ss.getView(2, null, null)).getText().toString());
        assertEquals("Cine Norte", ((TextView) ss.getView(4, null, null).findViewById(R.id.sala)).getText().toString());
    }

    @Test
    public void filtersMatchIgnoringCaseFromTheFullList() throws Exception {
        SectionedAdapter s = new SectionedAdapter(main);
        PeliculaAdapter p = new PeliculaAdapter(main, R.layout.pelicula_item, list(film("Marea de Cobre"), film("Jardin de Hierro"), film("El Reloj")), s);
        s.addPeliculaSection("Cartelera", p);
        // "RE" matches "Marea" and "Reloj" in any case, but not "Jardin de Hierro".
        filter(p.getFilter(), "RE");
        assertEquals("[Cartelera];Marea de Cobre;El Reloj;", rows(s));
        // "hie" finds Jardin de Hierro although the previous filter had removed it, so each filter
        // starts from the full list, not the last result.
        filter(p.getFilter(), "hie");
        assertEquals("Jardin de Hierro;", rows(p));
        // An empty text restores every item in its first order.
        filter(p.getFilter(), "");
        assertEquals("Marea de Cobre;Jardin de Hierro;El Reloj;", rows(p));

        SectionedSalaAdapter ss = new SectionedSalaAdapter(main);
        SalaAdapter sa = new SalaAdapter(main, R.layout.sala_item, list(sala("Cine Plaza"), sala("Cine Norte"), sala("Cine Bahia")), ss);
        ss.addSalaSection("Otras Salas", sa);
        filter(sa.getFilter(), "NOR");
        assertEquals("[Otras Salas];Cine Norte;", rows(ss));
        // "a" matches Cine Plaza and Cine Bahia but not Cine Norte.
        filter(sa.getFilter(), "a");
        assertEquals("Cine Plaza;Cine Bahia;", rows(sa));
        filter(sa.getFilter(), "");
        assertEquals("Cine Plaza;Cine Norte;Cine Bahia;", rows(sa));

        SectionedAdapterPronto sp = new SectionedAdapterPronto(main);
        PeliculaProntoAdapter pp = new PeliculaProntoAdapter(main, R.layout.pronto_item, list(pronto("Nubes de Papel"), pronto("La Ciudad")), sp);
        sp.addProntoSection("Próximamente", pp);
        filter(pp.getFilter(), "PAP");
        assertEquals("[Próximamente];Nubes de Papel;", rows(sp));
        filter(pp.getFilter(), "ciu");
        assertEquals("La Ciudad;", rows(pp));
        filter(pp.getFilter(), "");
        assertEquals("Nubes de Papel;La Ciudad;", rows(pp));
    }

    private static PeliculaPronto pronto(String name) {
        return new PeliculaPronto(name, "images/small/a.png", "", "", "30/04/2027", "", "", "", "", "");
    }

    @Test
    public void aPosterThatFailsLeavesTheRestLoading() throws Exception {
        Host.setUp();
        HorarioActivity horario = Robolectric.buildActivity(HorarioActivity.class,
                new Intent(main, HorarioActivity.class).putExtra("sala", "Cine Plaza")).setup().get();
        // Restores the network saved in setUp, so the adapters below are allowed to download.
        shadowOf(cm).setActiveNetworkInfo(online);
        String none = "http://cine.example/images/small/none.png", cobre = "http://cine.example/images/small/cobre.png";
        // Each list pairs a first item whose poster the test expects to fail with a second one it
        // expects to load.
        ArrayList<Pelicula> tandas = list(new Pelicula("1", "A", none, "", "1", "", "0", "", ""), new Pelicula("2", "B", cobre, "", "2", "", "0", "", ""));
        ArrayList<Pelicula> films = list(new Pelicula("1", "A", none, "1", "1", "", "", "", "", "", "0"), new Pelicula("2", "B", cobre, "2", "1", "", "", "", "", "", "0"));
        ArrayList<PeliculaPronto> pronto = list(new PeliculaPronto("A", none, "", "", "", "", "", "", "", ""), new PeliculaPronto("B", cobre, "", "", "", "", "", "", "", ""));
        // The adapters are never attached to a list, so loading must start when they are built,
        // not when rows are drawn.
        new HorarioAdapter(horario, R.layout.horario_item, tandas);
        new PeliculaAdapter(main, R.layout.pelicula_item, films, new SectionedAdapter(main));
        new PeliculaProntoAdapter(main, R.layout.pronto_item, pronto, new SectionedAdapterPronto(main));
        // Waiting for the second items shows that loading went on past the failed first ones,
        // whose pictures stay null.
        assertTrue(Host.await(() -> tandas.get(1).getPicture() != null && films.get(1).getPicture() != null && pronto.get(1).getPicture() != null));
        assertNull(tandas.get(0).getPicture());
        assertNull(films.get(0).getPicture());
        assertNull(pronto.get(0).getPicture());
    }

    private String salasPage() {
        // Page 1 of the film's pager is its cinemas list, fed three cinemas in an order that is
        // not alphabetical.
        MoviePagerAdapter m = new MoviePagerAdapter("Marea", "1", main);
        m.setInSalasHorarios(list("Cine Norte", "cine bahia", "Cine Plaza"), list("1", "2", "3"), list("1:00 PM", "2:00 PM", "3:00 PM"));
        ViewPager pager = new ViewPager(main);
        m.instantiateItem(pager, 1);
        return rows(((ListView) pager.findViewById(R.id.inSalasListView)).getAdapter());
    }

    @Test
    public void filmSalasPageShowsFavouritesFirst() {
        // With no favorites stored, the cinemas come sorted ignoring case and without headers.
        assertEquals("cine bahia;Cine Norte;Cine Plaza;", salasPage());
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putStringSet("favoriteSalas", Collections.singleton("CINE BAHIA")).commit();
        // A favorite stored as "CINE BAHIA" still matches "cine bahia", which moves into a Salas
        // Favoritas section ahead of the rest.
        assertEquals("[Salas Favoritas];cine bahia;[Otras Salas];Cine Norte;Cine Plaza;", salasPage());
    }
}
