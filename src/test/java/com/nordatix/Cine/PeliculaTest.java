/*
 * Tests for Pelicula, in two groups. The first group covers showing-time logic, which is measured
 * against the current minute of the day: the next showing in a comma-separated list, and the text
 * giving the time left until it. The second group covers how constructor input is normalized: the
 * rating rounded to halves, the poster path, the common ID, the release flag and the duration.
 * setUp pins the default locale to US and records the current minute; tearDown restores the locale
 * and time zone that were saved when the test instance was created.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PeliculaTest {

    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Taken once in setUp. Every test builds its showing times as offsets from it, so all the
     * times share one clock reading.
     */
    private int now; // minutes since midnight

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US); // the locale the app runs in under Robolectric
        while (Calendar.getInstance().get(Calendar.SECOND) >= 58) Thread.sleep(200); // stay within one minute
        Calendar c = Calendar.getInstance();
        now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private static String at(int minutes) {
        // Turns a minute of the day into a 12-hour time. For example, 780 gives 13 % 12 = 1, so
        // "1:00 PM". Zero gives h = 0, which is printed as 12, so "12:00 AM". Locale.ROOT keeps
        // the digits and format fixed whatever the default locale is.
        int h = minutes / 60 % 12;
        return String.format(Locale.ROOT, "%d:%02d %s", h == 0 ? 12 : h, minutes % 60, minutes < 720 ? "AM" : "PM");
    }

    private static Pelicula tandas(String list) {
        return new Pelicula("Cine Plaza", "", list, "");
    }

    private static Pelicula film(String foto, String commonID, String isEstreno, String duracion, String promedio) {
        return new Pelicula("1", "Marea", foto, commonID, isEstreno, "Drama", "B", duracion, "", "", promedio);
    }

    @Test
    public void nextShowingIsTheFirstStillAhead() {
        // An hour ago, clamped to midnight. As the only showing, it leaves nothing ahead, so the
        // result is "N/A".
        String past = at(Math.max(now - 60, 0));
        assertEquals("N/A", tandas(past).getProxTanda());
        // Requires at least two minutes left before midnight, because ahead is capped at 1439.
        if (now <= 1437) {
            String ahead = at(Math.min(now + 60, 1439));
            assertEquals(ahead, tandas(past + "," + ahead + "," + at(Math.min(now + 120, 1439))).getProxTanda());
        }
        // From 722 onward the clamped earlier showing is PM and at least two minutes behind, so
        // the next showing can only be the one after midnight.
        if (now >= 722) { // every PM showing past: the one after midnight
            assertEquals("12:15 AM", tandas(at(Math.max(now - 60, 720)) + ",12:15 AM").getProxTanda());
        }
    }

    @Test
    public void timeLeftInMinutesOrHours() {
        // Keeps the built time inside today. Past 1439, at() would produce a time of day that
        // wraps to the next morning.
        if (now + 30 <= 1439) {
            assertEquals("La película comienza en 30 minuto(s).", tandas(at(now + 30)).getTimeDiffString());
        }
        if (now + 90 <= 1439) {
            assertEquals("La película comienza en 1 hora(s) y 30 minuto(s).", tandas(at(now + 90)).getTimeDiffString());
        }
        assertEquals("No hay más tandas por el día de hoy.", tandas(at(Math.max(now - 60, 0))).getTimeDiffString());
        Locale.setDefault(new Locale("es", "ES")); // showings keep their AM/PM on a Spanish device
        if (now + 30 <= 1439) {
            assertEquals("La película comienza en 30 minuto(s).", tandas(at(now + 30)).getTimeDiffString());
        }
    }

    @Test
    public void showingAfterMidnightCountsFromTomorrow() {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a UTC offset within -12..+14 that makes local time 23:xx. For utc = 5, 23 - 5 = 18
        // is over 14, so the offset is -6. For utc = 10, the offset is +13.
        int offset = 23 - utc > 14 ? -1 - utc : 23 - utc; // a zone where it is now 23:xx
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset)));
        Pelicula p = tandas("9:00 PM,12:30 AM");
        assertEquals("12:30 AM", p.getProxTanda());
        // At 23:xx, 12:30 AM tomorrow is at most 90 minutes away; the diff string serves as the
        // failure message.
        assertTrue(p.getTimeDiffString(), p.getTimeDiff() <= 90 * 60000);
    }

    @Test
    public void ratingRoundsToHalvesTiesDown() {
        // Quarter ties such as 2.25 and 0.75 round down, while 2.26 rounds up. Values above 5 cap
        // at 5.0, and "0" gives "N/A".
        String[][] cases = {{"2.25", "2.0"}, {"2.26", "2.5"}, {"0.75", "0.5"}, {"3.7", "3.5"}, {"4.76", "5.0"},
                {"7", "5.0"}, {"0.1", "0.0"}, {"0", "N/A"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], film("images/big/a.png", "1", "0", "90", c[0]).getPromedio());
        }
    }

    @Test
    public void fieldsAreNormalized() {
        String base = "http://cine.example/images/";
        // "small" is swapped for "big", while "big" and "xbig" paths stay as they are. A path with
        // no size folder gets "big" prefixed to the file name.
        assertEquals(base + "big/a.png", film(base + "small/a.png", "1", "1", "90", "1").getFoto());
        assertEquals(base + "big/a.png", film(base + "big/a.png", "1", "1", "90", "1").getFoto());
        assertEquals(base + "xbig/a.png", film(base + "xbig/a.png", "1", "1", "90", "1").getFoto());
        assertEquals(base + "biga.png", film(base + "a.png", "1", "1", "90", "1").getFoto());
        // A trailing ".0" is dropped from the ID.
        assertEquals("1234", film("", "1234.0", "1", "90", "1").getCommonID());
        assertEquals("1003", film("", "1003", "1", "90", "1").getCommonID());
        assertEquals("Estrenos", film("", "1", "1", "90", "1").getIsEstreno());
        assertEquals("Cartelera", film("", "1", "0", "90", "1").getIsEstreno());
        // A duration of "." gives "N/A", while "120 min" passes through unchanged.
        assertEquals("N/A", film("", "1", "0", ".", "1").getDuracion());
        assertEquals("120 min", film("", "1", "0", "120 min", "1").getDuracion());
    }
}
