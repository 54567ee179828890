/*
 * Tests MovieActivity and the screens it opens. Each one is built with movieID, commonID and
 * movieName extras, and the test waits on the main looper until the details and the reviews list
 * appear. text and rows flatten views into strings, joined by "|" and ";", so a whole screen is
 * compared in one assertion. Errors are provoked by an unknown film, a proxy on a closed port and
 * having no network, and are checked through toast or dialog text. The review test follows one
 * review from input checks through a failed send to its listing on a reopened screen.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private MovieActivity open(String id, String cid, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class)
                .putExtra("movieID", id).putExtra("commonID", cid).putExtra("movieName", name);
        return Robolectric.buildActivity(MovieActivity.class, i).setup().get();
    }

    private MovieActivity loaded(String id, String cid, String name) throws Exception {
        MovieActivity m = open(id, cid, name);
        // The condition needs both a genre value and the reviews list, so tests never read a
        // half-filled screen.
        assertTrue(Host.await(() -> text(m, R.id.generoValue).length() > 0 && m.findViewById(R.id.reviewsListView) != null));
        return m;
    }

    static String text(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // The separator goes only before the second and later values, for example
            // "Aventura|PG-13".
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        }
        return sb.toString();
    }

    static String rows(Activity a, int id) {
        StringBuilder sb = new StringBuilder();
        ListView l = (ListView) a.findViewById(id);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            // Pelicula rows show their sala, Review rows show "title=score", and any other item
            // shows "-". That is why the first reviews row is expected as "-".
            sb.append(o instanceof String ? "[" + o + "]" : o instanceof Pelicula ? ((Pelicula) o).getSala()
                    : o instanceof Review ? ((Review) o).getRatingTitle() + "=" + ((Review) o).getRatingScore() : "-").append(";");
        }
        return sb.toString();
    }

    private void awaitToast(int res) throws Exception {
        String want = RuntimeEnvironment.getApplication().getString(res);
        // Polls the latest toast text on the main looper for up to ten seconds. The expected
        // string is also the assertion message, so a failure names the missing toast.
        assertTrue(want, Host.await(() -> want.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void detailsFillHeaderPosterAndPagesWithFavouriteSalasFirst() throws Exception {
        // "cine PLAZA" still puts Cine Plaza first under Salas Favoritas, so the case of the
        // stored name does not matter.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("favoriteSalas", Collections.singleton("cine PLAZA")).commit();
        MovieActivity m = loaded("501", "1001", "Marea de Cobre");
        assertEquals("Aventura|PG-13|2h 05m|Lucia Ferrand, Tomas Arbeloa|Ines Valcarcel", text(m, R.id.generoValue,
                R.id.clasificacionValue, R.id.duracionValue, R.id.protagonistasValue, R.id.directorValue));
        PagerAdapter pa = ((ViewPager) m.findViewById(R.id.moviePager)).getAdapter();
        assertEquals("Sinopsis|Salas|Críticas", pa.getPageTitle(0) + "|" + pa.getPageTitle(1) + "|" + pa.getPageTitle(2));
        assertTrue(text(m, R.id.synopsis).startsWith("Una pescadora descubre"));
        assertEquals("[Salas Favoritas];Cine Plaza;[Otras Salas];Cine Bahia;Cine Norte;", rows(m, R.id.inSalasListView));
        // The average is compared with zero tolerance.
        assertEquals(4.5f, ((RatingBar) m.findViewById(R.id.promedioValue)).getRating(), 0);
        assertEquals("-;Espectacular=5;Muy buena=4;", rows(m, R.id.reviewsListView));
        ImageView foto = (ImageView) m.findViewById(R.id.foto);
        // The poster is awaited separately from the text. It must end up as a BitmapDrawable that
        // holds a bitmap.
        assertTrue(Host.await(() -> foto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) foto.getDrawable()).getBitmap() != null));
    }

    @Test
    public void unknownFilmRefusedConnectionAndOfflineAreReported() throws Exception {
        // commonID 9999 is a film the host does not know, and it is reported with the
        // error_unexpected toast.
        open("1", "9999", "Nada");
        awaitToast(R.string.error_unexpected);
        // Clears the previous toast so the next awaitToast cannot match the first toast.
        ShadowToast.reset();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", Host.closedPort());
        try {
            open("501", "1001", "Marea de Cobre");
            awaitToast(R.string.error_unexpected);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MovieActivity m = open("501", "1001", "Marea de Cobre");
        assertEquals(m.getString(R.string.no_conexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void dayIsSentInSpanishWhateverTheDeviceLanguage() throws Exception {
        // Host.posted sets the default locale to es_ES and returns the form body of the first
        // request to /cine/movie.php. Calendar.DAY_OF_WEEK runs from 1 for Sunday, so Sunday picks
        // index 0, "DomFeriado", and Wednesday (4) picks "Mie".
        String form = Host.posted(new Locale("es", "ES"), "/cine/movie.php", () -> open("501", "1001", "Marea de Cobre"));
        String dia = new String[] {"DomFeriado", "Lun", "Mar", "Mie", "Jue", "Vie", "Sab"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // The "&" on both sides pins dia as a whole middle field, not a prefix of some other
        // value.
        assertTrue(form, form.contains("&dia=" + dia + "&"));
    }

    @Test
    public void trailerButtonPlaysTheFilmsVideo() throws Exception {
        MovieActivity m = loaded("505", "1002", "El Reloj de Arena Roja");
        m.findViewById(R.id.trailerButton).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://cine.example/trailers/arena.mp4", next.getStringExtra("trailer"));
        Activity t = Robolectric.buildActivity(TrailerActivity.class, next).setup().get();
        // The VideoView is the first child of the trailer activity's content view, and its URI
        // must be the trailer extra.
        VideoView v = (VideoView) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://cine.example/trailers/arena.mp4", shadowOf(v).getVideoURIString());
    }

    @Test
    public void reviewIsCheckedSentKeptOnFailureAndThenListed() throws Exception {
        MovieActivity m = loaded("511", "1004", "Risas en la Azotea");
        Menu menu = ((Toolbar) m.findViewById(R.id.toolbar)).getMenu();
        // The menu item with id 1 is waited for before it is selected.
        assertTrue(Host.await(() -> menu.findItem(1) != null));
        m.onOptionsItemSelected(menu.findItem(1));
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
        // movieID in the ReviewActivity intent is the commonID given to MovieActivity (1004), not
        // its own movieID (511).
        assertEquals("Risas en la Azotea|1004", next.getStringExtra("movieName") + "|" + next.getStringExtra("movieID"));

        // The dialog count is taken before the review screen opens, to show that invalid input
        // opens no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ReviewActivity r = Robolectric.buildActivity(ReviewActivity.class, next).setup().get();
        RatingBar score = (RatingBar) r.findViewById(R.id.ratingBar);
        View send = r.findViewById(R.id.somete);
        // nanoTime makes the title unique, so neither the state file nor the reviews list can
        // match a review from an earlier run.
        String t = "Prueba " + System.nanoTime();
        // A score without a title gives review_title. A title with a score of 0 gives
        // review_score.
        score.setRating(4);
        send.performClick();
        awaitToast(R.string.review_title);
        ((EditText) r.findViewById(R.id.title)).setText(t);
        score.setRating(0);
        send.performClick();
        awaitToast(R.string.review_score);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        score.setRating(4);
        String port = System.getProperty("http.proxyPort");
        // With a refused connection the send reports review_sometido_error, the activity stays
        // open, and the title is not written to the state file.
        System.setProperty("http.proxyPort", Host.closedPort());
        try {
            send.performClick();
            awaitToast(R.string.review_sometido_error);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertFalse(r.isFinishing());
        assertFalse(new String(Files.readAllBytes(Paths.get("target/stub-state.json"))).contains(t));

        // With the proxy restored, the same activity resends, shows review_sometido and finishes.
        send.performClick();
        awaitToast(R.string.review_sometido);
        assertTrue(r.isFinishing());

        // The reopened film lists the new review as "title=4;". Its duration shows N/A, and its
        // sala rows come without any header.
        MovieActivity again = loaded("511", "1004", "Risas en la Azotea");
        assertTrue(rows(again, R.id.reviewsListView).contains(";" + t + "=4;"));
        assertEquals("N/A", text(again, R.id.duracionValue));
        assertEquals("Cine Bahia;Cine Plaza;", rows(again, R.id.inSalasListView));
    }
}
