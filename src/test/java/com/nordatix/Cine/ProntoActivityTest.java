/*
 * Robolectric tests for the upcoming-film screen and the cinema list of a film. ProntoActivity is
 * started with its data as intent extras, and its labels are checked. Asynchronous results are
 * awaited through Host.await: the synopsis, the poster bitmap, a visit entry written to
 * target/stub-state.json, and the calendar menu item. The tests then follow the trailer button
 * into TrailerActivity and the calendar item into an insert intent. PelSalasActivity is checked
 * for its row order. Host.setUp runs before every test.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProntoActivityTest {

    /**
     * Passed as the movieName extra and also used as the key that visits() counts in the stub
     * state file.
     */
    private static final String NAME = "Nubes de Papel";

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * kv holds pairs: each even index is an extra key and the next index is its value. setup()
     * drives the activity through its lifecycle to the visible state.
     */
    private ProntoActivity open() {
        String[] kv = {"movieName", NAME, "image", "http://cine.example/images/small/nubes.png",
                "trailer", "http://cine.example/trailers/nubes.mp4", "synopsis", "Un impresor jubilado.",
                "releaseDate", "30/04/2027", "genre", "Drama", "duration", "1h 47m", "rating", "PG-13",
                "protagonistas", "Carmen Oyarzabal", "director", "Alicia Zubeldia"};
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProntoActivity.class);
        for (int k = 0; k < kv.length; k += 2) {
            i.putExtra(kv[k], kv[k + 1]);
        }
        return Robolectric.buildActivity(ProntoActivity.class, i).setup().get();
    }

    /**
     * Counts the occurrences of the pelicula entry for NAME. The -1 limit keeps trailing empty
     * pieces, so a match at the very end still counts; for example, two matches give 3 pieces,
     * minus one makes 2.
     */
    private static int visits() throws Exception {
        String s = new String(Files.readAllBytes(Paths.get("target/stub-state.json")));
        return s.split("\"pelicula\": \"" + NAME + "\"", -1).length - 1;
    }

    @Test
    public void comingFilmShowsExtrasPosterSynopsisTrailerAndPostsVisit() throws Exception {
        // Taken before opening, so that entries left by earlier runs or tests do not affect the
        // check.
        int before = visits();
        ProntoActivity p = open();
        // The expected text is the listed views' texts joined by "|", in the order the ids are
        // given.
        assertEquals(NAME + "|Drama|PG-13|1h 47m|30/04/2027|Carmen Oyarzabal|Alicia Zubeldia", MovieActivityTest.text(p, R.id.toolbar_title,
                R.id.generoValue, R.id.clasificacionValue, R.id.duracionValue, R.id.fechaEstrenoValue, R.id.protagonistasValue, R.id.directorValue));
        // The synopsis view does not exist right after setup, so the test waits for it before
        // reading its text.
        assertTrue(Host.await(() -> p.findViewById(R.id.synopsis) != null));
        assertEquals("Un impresor jubilado.", MovieActivityTest.text(p, R.id.synopsis));
        ImageView foto = (ImageView) p.findViewById(R.id.foto);
        // The poster counts as loaded only when the drawable is a BitmapDrawable holding a
        // non-null bitmap.
        assertTrue(Host.await(() -> foto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) foto.getDrawable()).getBitmap() != null));
        // Exactly one new visit must appear for this opening.
        assertTrue(Host.await(() -> visits() == before + 1));

        p.findViewById(R.id.trailerButton).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), next.getComponent().getClassName());
        Activity t = Robolectric.buildActivity(TrailerActivity.class, next).setup().get();
        // The trailer screen's content root has the VideoView as its first child, and that view
        // must carry the trailer extra as its URI.
        VideoView v = (VideoView) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://cine.example/trailers/nubes.mp4", shadowOf(v).getVideoURIString());
    }

    @Test
    public void calendarItemInsertsAllDayEventOnReleaseDate() throws Exception {
        ProntoActivity p = open();
        Toolbar bar = (Toolbar) p.findViewById(R.id.toolbar);
        // Menu item id 1 is the calendar entry; the test waits until the toolbar menu contains it.
        assertTrue(Host.await(() -> bar.getMenu().findItem(1) != null));
        assertTrue(p.onOptionsItemSelected(bar.getMenu().findItem(1)));
        Intent cal = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, cal.getAction());
        assertEquals("vnd.android.cursor.item/event", cal.getType());
        assertEquals(NAME, cal.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(cal.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        long begin = cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The begin time, formatted in the default time zone, must be midnight at the start of the
        // releaseDate extra.
        assertEquals("30/04/2027 00:00:00.000", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(begin)));
    }

    @Test
    public void pelSalasListsRowsByCinemaNameIgnoringCase() {
        // The three lists are parallel by index, and the cinema names differ in case and are out
        // of order.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PelSalasActivity.class)
                .putStringArrayListExtra("salas", new ArrayList<>(Arrays.asList("cine Norte", "Cine Plaza", "Cine bahia")))
                .putStringArrayListExtra("horarios", new ArrayList<>(Arrays.asList("1:00 PM", "2:00 PM", "3:00 PM")))
                .putStringArrayListExtra("proxTandas", new ArrayList<>(Arrays.asList("1:00 PM", "2:00 PM", "3:00 PM")));
        Activity a = Robolectric.buildActivity(PelSalasActivity.class, i).setup().get();
        ListView l = (ListView) a.findViewById(R.id.inSalasListView);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < l.getAdapter().getCount(); k++) {
            Pelicula row = (Pelicula) l.getAdapter().getItem(k);
            sb.append(row.getSala()).append(" ").append(row.getHorario()).append(";");
        }
        // Rows are sorted by cinema name ignoring case, and each row keeps the horario given at
        // its own index.
        assertEquals("Cine bahia 3:00 PM;cine Norte 1:00 PM;Cine Plaza 2:00 PM;", sb.toString());
    }
}
