/*
 * Robolectric tests that drive HorarioActivity against a server stub set up by Host, checking the
 * showtime list, sorting and every options-menu action. open builds the activity with the extras
 * the Salas tab sends, and start also waits for the list and posters or an error toast. select
 * taps a menu item, runs pending main-thread work and returns the item's new title. started waits
 * for the next launched activity, and dialog reads the latest alert, so each action is judged by
 * what it opens or says. visits counts the entries the stub logged for Cine Plaza.
 */
package com.nordatix.Cine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.*;

import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HorarioActivityTest {

    /**
     * Name, longitude, latitude, phone and ticket link, in the order open takes its arguments;
     * longitude comes before latitude, as in Sala.
     */
    private static final String[] PLAZA = {"Cine Plaza", "-69.9312", "18.4721", "809-555-0101", "http://tickets.example/plaza"};
    /**
     * The value of PackageManager.PERMISSION_DENIED, passed to onRequestPermissionsResult to
     * simulate a refusal.
     */
    private static final int DENIED = -1;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activity uses, so tests can seed and read favorites, sort
     * dates and the image flag.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<HorarioActivity> ctl;
    private HorarioActivity act;
    private Intent next;

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** As the Salas tab opens it. */
    private void open(String... s) {
        // The address extra is always "Calle 1", and s[1] and s[2] become doubles, as the Salas
        // tab sends them.
        Intent i = new Intent(app, HorarioActivity.class).putExtra("sala", s[0]).putExtra("lon", Double.parseDouble(s[1]))
                .putExtra("lat", Double.parseDouble(s[2])).putExtra("dir", "Calle 1").putExtra("tel", s[3]).putExtra("ticket", s[4]);
        act = (ctl = Robolectric.buildActivity(HorarioActivity.class, i).setup()).get();
    }

    /** Opens it and waits for the list and posters, or a toast. */
    private void start(String... s) throws Exception {
        open(s);
        // Either outcome ends the wait: a shown list whose posters have finished, or any toast,
        // which the error test relies on.
        assertTrue(Host.await(() -> list().getAdapter() != null && images() || ShadowToast.getTextOfLatestToast() != null));
    }

    private boolean images() {
        // A missing flag counts as still loading, so the wait cannot pass before the activity
        // first writes it.
        return !prefs.getBoolean("gettingImages", true);
    }

    private ListView list() {
        return act.findViewById(R.id.tandasListView);
    }

    private String text(int row, int id) {
        // Each call builds a fresh row view with nothing to reuse, so the text reflects the
        // adapter's current data.
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            n.add(text(i, R.id.pelicula));
        }
        return n;
    }

    private MenuItem item(int id) {
        return shadowOf(act).getOptionsMenu().findItem(id);
    }

    private String select(int id) {
        act.onOptionsItemSelected(item(id));
        // Runs the work the menu action posted to the main thread, so the returned title is the
        // one after the tap.
        shadowOf(Looper.getMainLooper()).idle();
        return item(id).getTitle().toString();
    }

    private void menuAgain() {
        act.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() throws Exception {
        // Also stores the intent in next, so a test can check its component and extras.
        assertTrue(Host.await(() -> (next = shadowOf(act).getNextStartedActivity()) != null));
        return next.getAction() + " " + next.getData();
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private int visits(String kind) throws Exception {
        JSONArray v = new JSONObject(new String(Files.readAllBytes(Paths.get("target/stub-state.json")))).getJSONArray("visits");
        int n = 0;
        for (int i = 0; i < v.length(); i++) {
            // Counts entries whose kind and sala, joined, equal the requested kind followed by
            // "Cine Plaza".
            n += (v.getJSONObject(i).getString("kind") + v.getJSONObject(i).getString("sala")).equals(kind + PLAZA[0]) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void showtimesListedWithPostersAndTapOpensMovie() throws Exception {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // now is minutes since midnight, so 705, 870 and 1035 are 11:45, 14:30 and 17:15. At
        // 13:00, now is 780, which is past 705 but under 870, so the next showing is 2:30 PM;
        // after the last one it is N/A.
        String prox = now < 705 ? "11:45 AM" : now < 870 ? "2:30 PM" : now < 1035 ? "5:15 PM" : "N/A";
        start("Cine Centro", "0", "0", "0", "http://none");
        // The stub's three films for Cine Centro, in the order the list shows them by default.
        assertEquals(Arrays.asList("El Reloj de Arena Roja", "Jardin de Hierro", "Los Guardianes del Faro Verde"), names());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((Pelicula) list().getItemAtPosition(i)).getPicture());
        }
        assertEquals("Próxima Tanda: " + prox, text(2, R.id.proxTanda));
        assertEquals("11:45 AM - 2:30 PM - 5:15 PM", text(2, R.id.horario));
        assertEquals("Género: Animacion", text(2, R.id.genre));
        assertEquals("Clasificación: G", text(2, R.id.rating));
        // the film's current average (reviews may have been posted), shown rounded to a half
        HttpURLConnection h = (HttpURLConnection) new URL("http://cine.example/cine/movie.php").openConnection();
        h.setDoOutput(true);
        h.getOutputStream().write("sala=Cine Centro&dia=Lun".getBytes());
        double p = new JSONArray(new Scanner(h.getInputStream()).useDelimiter("\\A").next()).getJSONObject(0).getDouble("promedio");
        // The average is rounded to a half, with exact quarters going down, and capped at 5. For
        // example, 3.3 gives ceil(6.1)/2 = 3.5 and 3.25 gives ceil(6.0)/2 = 3.0; zero shows N/A.
        assertEquals(p == 0 ? "N/A" : String.valueOf(Math.min(5, Math.ceil(p * 2 - .5) / 2)), text(0, R.id.promedioNum));

        list().performItemClick(null, 0, 0);
        started();
        assertEquals(MovieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("506 1002 El Reloj de Arena Roja",
                next.getStringExtra("movieID") + " " + next.getStringExtra("commonID") + " " + next.getStringExtra("movieName"));
    }

    @Test
    public void unknownCinemaListsNothingAndUnreadableReplyGivesErrorToast() throws Exception {
        start("Cine Fantasma", "0", "0", "0", "http://none");
        // A cinema the stub does not know gives an empty list but no error toast.
        assertEquals(0, list().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        String port = System.getProperty("http.proxyPort");
        // Pointing the HTTP proxy at a closed port makes every request fail; the finally restores
        // it so later tests reach the stub.
        System.setProperty("http.proxyPort", Host.closedPort());
        try {
            start(PLAZA);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(app.getString(R.string.error_unexpected), ShadowToast.getTextOfLatestToast());
        // After the error, no adapter is set at all.
        assertNull(list().getAdapter());
        assertEquals("Ordena - ABC", select(R.id.sort_time)); // nothing loaded to sort
        assertEquals(0, list().getCount());
    }

    @Test
    public void dayIsSentInSpanishWhateverTheDeviceLanguage() throws Exception {
        String form = Host.posted(new Locale("es", "ES"), "/cine/movie.php", () -> open(PLAZA));
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the Spanish abbreviations;
        // on a Monday it gives "Lun".
        String dia = new String[] {"Dom", "Lun", "Mar", "Mie", "Jue", "Vie", "Sab"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // The ampersands on both sides require dia to be a whole parameter between two others.
        assertTrue(form, form.contains("&dia=" + dia + "&"));
    }

    @Test
    public void sortByTimeAndBackLogsChronologyOncePerDay() throws Exception {
        start(PLAZA);
        // Seeding an earlier date means today has not been logged yet.
        prefs.edit().putStringSet("chronoDates", Collections.singleton("2000/01/01")).commit();
        int before = visits("chronology");
        assertEquals("Ordena - ABC", select(R.id.sort_time));
        // The stored set is replaced by today's date alone, not added to.
        assertEquals(Collections.singleton(new SimpleDateFormat("yyyy/MM/dd").format(new Date())), prefs.getStringSet("chronoDates", null));
        long last = 0;
        for (int i = 0; i < list().getCount(); i++) {
            Pelicula p = (Pelicula) list().getItemAtPosition(i);
            // Rows come in ascending time difference, and each row shows its own
            // getTimeDiffString.
            assertTrue(p.getTimeDiff() >= last);
            last = p.getTimeDiff();
            assertEquals(p.getTimeDiffString(), text(i, R.id.time_remaining));
        }
        assertTrue(Host.await(() -> visits("chronology") == before + 1));
        assertTrue(Host.await(this::images));

        // A second tap switches to name order, compared ignoring case.
        assertEquals("Ordena - Horarios", select(R.id.sort_time));
        List<String> az = new ArrayList<>(names());
        az.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(az, names());
        assertEquals("El Reloj de Arena Roja", az.get(0));
        assertEquals("Género: Aventura", text(az.size() - 2, R.id.genre));
        assertTrue(Host.await(this::images));

        // Back to time order: today is already in chronoDates, so no new chronology visit is
        // logged.
        select(R.id.sort_time);
        assertTrue(Host.await(this::images));
        assertEquals(before + 1, visits("chronology"));
    }

    @Test
    public void ticketsLogTheVisitThenOpenTheLinkOrSayNotAvailable() throws Exception {
        start(PLAZA);
        int before = visits("tickets");
        select(R.id.tickets);
        // The visit is logged before the link opens.
        assertEquals(Intent.ACTION_VIEW + " http://tickets.example/plaza", started());
        assertEquals(before + 1, visits("tickets"));

        // A cinema with the no-ticket marker gets a dialog and starts nothing.
        start("Cine Bahia", "0", "0", "0", "http://none");
        select(R.id.tickets);
        assertEquals(app.getString(R.string.tickets_NA), dialog());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void directionsAskPermissionThenOpenMapsFromTheFix() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        start(PLAZA);
        select(R.id.directions);
        assertEquals(fine, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // Fed back with request code 0 and a refusal, the activity shows the permission message.
        act.onRequestPermissionsResult(0, new String[] {fine}, new int[] {DENIED});
        assertEquals(app.getString(R.string.msj_permisos), dialog());

        shadowOf(app).grantPermissions(fine);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the activity asks to turn on location instead of waiting for an
        // update.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        select(R.id.directions);
        assertEquals(app.getString(R.string.gps_inactivo_direccion), dialog());

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        select(R.id.directions);
        select(R.id.directions); // the second tap replaces the first request
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(18.5);
        here.setLongitude(-69.9);
        shadowOf(lm).simulateLocation(here);
        // The route starts at the simulated location as latitude,longitude and ends at PLAZA with
        // its latitude first, the reverse of the array's order.
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=18.5,-69.9&daddr=18.4721,-69.9312", started());
        select(R.id.directions);
        ctl.destroy(); // leaving before a fix stops the request
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void callHiddenWithoutTelephonyElseAsksConfirmsAndDials() throws Exception {
        String call = Manifest.permission.CALL_PHONE, telephony = "android.hardware.telephony";
        shadowOf(app.getPackageManager()).setSystemFeature(telephony, false);
        start(PLAZA);
        // Without the telephony feature, the call item is hidden.
        assertFalse(item(R.id.call).isVisible());

        shadowOf(app.getPackageManager()).setSystemFeature(telephony, true);
        // The menu is rebuilt so that visibility is checked again after the feature appears.
        menuAgain();
        assertTrue(item(R.id.call).isVisible());
        select(R.id.call);
        assertEquals(call, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a refusal brings up the call permission message.
        act.onRequestPermissionsResult(1, new String[] {call}, new int[] {DENIED});
        assertEquals(app.getString(R.string.llamada_permiso), dialog());

        shadowOf(app).grantPermissions(call);
        select(R.id.call);
        assertEquals("Llamar al Cine - Cine Plaza?", dialog());
        // Only the positive button places the call, to the phone number from PLAZA.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_CALL + " tel:809-555-0101", started());
    }

    @Test
    public void favoriteTogglesTheStoredSetAndTheMenuTitle() throws Exception {
        start(PLAZA);
        assertEquals("Agrega a Favoritos", item(R.id.favorite).getTitle().toString());
        assertEquals("Remueve de Favoritos", select(R.id.favorite));
        assertEquals(R.drawable.favorite_icon, shadowOf(item(R.id.favorite).getIcon()).getCreatedFromResId());
        // The stored set holds the cinema name exactly as it came in the extras.
        assertEquals(Collections.singleton("Cine Plaza"), prefs.getStringSet("favoriteSalas", null));
        assertEquals("Agrega a Favoritos", select(R.id.favorite));
        assertEquals(R.drawable.nonfavorite_icon, shadowOf(item(R.id.favorite).getIcon()).getCreatedFromResId());
        assertTrue(prefs.getStringSet("favoriteSalas", null).isEmpty());

        // A name stored in another case still counts as a favorite once the menu is rebuilt.
        prefs.edit().putStringSet("favoriteSalas", Collections.singleton("cine PLAZA")).commit();
        menuAgain();
        assertEquals("Remueve de Favoritos", item(R.id.favorite).getTitle().toString());
    }

    @Test
    public void rateOpensTheStoreAndAboutOpensSobreCine() throws Exception {
        start(PLAZA);
        // Set true first so the test can see the rate action clear it.
        prefs.edit().putBoolean("askLater", true).commit();
        select(R.id.rateCine);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.nordatix.Cine", started());
        assertFalse(prefs.getBoolean("askLater", true));
        select(R.id.about);
        started();
        assertEquals(SobreCineActivity.class.getName(), next.getComponent().getClassName());
        SobreCineActivity about = Robolectric.buildActivity(SobreCineActivity.class, next).setup().get();
        // The about screen shows the app name in its toolbar title.
        assertEquals("Cine", ((TextView) about.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
