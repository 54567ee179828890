/*
 * Shows the showtimes of one cinema, which arrives through the launching intent's extras, and
 * offers menu actions around that cinema. When a network is up, onCreate starts
 * horarioBackgroundTask. Its onPostExecute parses the server's JSON array into myTandalist, binds
 * it to the list through a HorarioAdapter, and opens MovieActivity when a row is tapped. The
 * options menu reads and writes shared preferences (favorites, a once-a-day log date, a rating
 * flag), re-sorts myTandalist by name or by time, dials the cinema, opens the ticket page, or asks
 * for a location fix whose first update opens a map route to the cinema. When a location or call
 * permission has to be requested, onRequestPermissionsResult finishes the same flow the menu would
 * have run had the permission already been held.
 */
package com.nordatix.Cine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so that grants asked for from the menu come back to this
 * activity and continue the interrupted action.
 */
public class HorarioActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Request code for the location permission; onRequestPermissionsResult tells the two flows
     * apart by this value, so it must differ from the call code.
     */
    private static final int MY_PERMISSIONS_REQUEST_GPS = 0;
    /**
     * Request code for the call permission, matched in onRequestPermissionsResult against the GPS
     * code.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL = 1;
    private static final String TAG = "HorarioActivity";
    /**
     * Built once in onCreate from the intent extras, then read by every menu action and background
     * task for the name, coordinates, phone and ticket link.
     */
    private Sala sala;
    /**
     * Created only when the showtime fetch starts; every onPostExecute branch dismisses it.
     */
    private ProgressDialog myProgressDialog = null;
    /**
     * Timeout handed to HttpDataHandler for the two logging requests, whose responses are ignored.
     */
    private final static int SHORT_TIMEOUT = 8000;//8secs
    /**
     * Timeout handed to HttpDataHandler for the showtime request, which the screen waits on behind
     * the progress dialog.
     */
    private final static int LONG_TIMEOUT = 10000;//10secs
    /**
     * Stays empty until a fetch succeeds; onPostExecute replaces it with a new list, and the sort
     * menu reorders it in place before building a new adapter around it.
     */
    ArrayList<Pelicula> myTandalist = new ArrayList<Pelicula>();
    HorarioAdapter horariosAdapter;
    LinearLayout bannerLayout;
    private AdView adView;
    Intent myIntent;
    /**
     * True from the start of the showtime fetch until onPostExecute ends, on both success and
     * failure.
     */
    private boolean loading = false;
    /**
     * Set when a location request is issued; cleared by the listener on the first fix or when the
     * provider reports an outage.
     */
    private boolean gpsLoad = false;
    /**
     * Reassigned in onOptionsItemSelected and onRequestPermissionsResult to the default
     * preferences of the application context, which is the same store as the one opened here.
     */
    SharedPreferences prefs;
    /**
     * Shared editor, so each change is written with commit right after it is made.
     */
    SharedPreferences.Editor editor;
    /**
     * Replaced by a new MyLocationListener before each location request, after the old one is
     * removed from the manager.
     */
    LocationListener locListener;
    LocationManager locManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.horario_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//hide default title

        // The code reads the extras without a null check, so the launching intent must carry all
        // six keys used below.
        Bundle b = getIntent().getExtras();

        // Argument order matters: longitude comes before latitude here, and MyLocationListener
        // reads them back through getLat and getLon.
        sala = new Sala(b.getString("sala"),b.getDouble("lon"), b.getDouble("lat"), b.getString("dir"), b.getString("tel"), b.getString("ticket"));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Resets the stored gettingImages flag when the screen opens, so a true value left over in
        // preferences does not block the sort menu, which refuses to sort while the flag is true.
        editor.putBoolean("gettingImages",false);
        editor.commit();

        final TextView myTitle = (TextView) findViewById(R.id.toolbar_title);
        myTitle.setText(sala.getSala());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Shrinks only long names on lower-density screens; for example, a 25-character name on a
        // 320 dpi display drops to 18sp, while the same name at 480 dpi keeps the layout's size.
        if (sala.getSala().length() > 20 && metrics.densityDpi < 400){//Reduce font size for long Header names
            myTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        // Acquire a reference to the system Location Manager
        locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locListener = new MyLocationListener();

        // The banner container is looked up in both branches but only filled when online.
        bannerLayout = (LinearLayout) findViewById(R.id.bannerHorarioLayout);
        // When offline, no ad is created and no loading starts, so adView stays null and
        // myTandalist stays empty.
        if(isOnline()) {
            // A smart banner is created in code and added to the layout, so onDestroy must release
            // it when it exists.
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            bannerLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);


            // The progress dialog blocks the list until horarioBackgroundTask's onPostExecute
            // dismisses it in its success branch or in one of its three catch branches.
            myProgressDialog = ProgressDialog.show(HorarioActivity.this, "", getString(R.string.loading), true);
            loading = true;//need to show loading screen
            // A fresh task instance is needed for each run, because an AsyncTask can only be
            // executed once.
            horarioBackgroundTask hb = new horarioBackgroundTask();
            hb.execute();
        } else {
            // Offline, only a dialog is shown and nothing is fetched later, so the list stays
            // empty until the activity is created again.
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

    @Override
    public void onDestroy(){
        // adView is null when onCreate ran offline, hence the check.
        if (adView != null){
            adView.destroy();
        }
        // Stops any pending location request, so a late fix cannot start the map activity after
        // this screen is gone.
        locManager.removeUpdates(locListener);
        super.onDestroy();
    }

    /**
     * Handles a single location request: the first fix opens a route and unregisters the listener,
     * and a provider outage shows a toast and unregisters it.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(android.location.Location loc) {
            // Clears the pending flag and unregisters before launching, so that later fixes from
            // the same request do not open the route again.
            gpsLoad = false;
            locManager.removeUpdates(this);//no need for more GPS attempts

            // The route starts at the fix and ends at the cinema; a fix at 9.9,-84.1 gives
            // saddr=9.9,-84.1, and daddr is the cinema's lat,lon in that order.
            Intent navIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr=" + loc.getLatitude() + "," + loc.getLongitude() + "&daddr=" + sala.getLat() + "," + sala.getLon()));
            startActivity(navIntent);

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Either ends the attempt with a toast.
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE){
                // Only the two failure statuses end the request; an AVAILABLE status is ignored
                // and the listener keeps waiting for a fix.
                Toast.makeText(getApplicationContext(), getString(R.string.gps_problema), Toast.LENGTH_LONG).show();
                gpsLoad = false;
                locManager.removeUpdates(this);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The package manager is used only to test for telephony support.
        PackageManager packageManager = this.getPackageManager();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.horario_menu, menu);


        // Devices without telephony never see the call item, so the call flow only runs where
        // ACTION_CALL can be handled.
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            menu.findItem(R.id.call).setVisible(false);

        }

        // A missing preference yields an empty set, and the favorite item then keeps the title and
        // icon from the menu resource.
        Set<String> favoritesSet = prefs.getStringSet("favoriteSalas", new HashSet<String>());

        //Change title and icon for Favorite menu item
        for (String s : favoritesSet){
            // Matching ignores case, and the title set here must be the exact text that the
            // favorite case in onOptionsItemSelected compares, because that title is the only
            // record of the toggle state.
            if (s.equalsIgnoreCase(sala.getSala())){
                menu.findItem(R.id.favorite).setTitle("Remueve de Favoritos");
                menu.findItem(R.id.favorite).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_icon));
                break;
            }
        }

        // Returns the superclass result after inflating, so the menu is shown with the titles
        // adjusted above.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Each handled item returns true; any other id falls through to the superclass.
        switch(id){
            case R.id.rateCine:

                // Stores askLater as false before the store page opens.
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                editor = prefs.edit();
                editor.putBoolean("askLater", false);
                editor.commit();

                // Opens the app's store listing through a market URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nordatix.Cine")));
                return true;
            case R.id.directions:

                // Is the Location permission has been granted?
                if(ContextCompat.checkSelfPermission(HorarioActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED){

                        // Permission is not granted, request it.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_GPS);

                } else {//GPS is permited

                    // With neither GPS nor the network provider enabled, no request is made and
                    // only a dialog explains why.
                    if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//User has GPS off
                            //User has GPS permission enabled
                            AlertDialog.Builder alert = new AlertDialog.Builder(this);
                            alert.setMessage(getString(R.string.gps_inactivo_direccion));
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                    } else {//Everything is ok
                            Toast.makeText(HorarioActivity.this, getString(R.string.buscando_pos), Toast.LENGTH_LONG).show();
                            // Set before the request, so the flag is already true if the listener
                            // reports back immediately.
                            gpsLoad = true; // GPS menu option has been selected
                            // A new listener is created for each request, and the field now refers
                            // to this one once the earlier one stops listening.
                            locManager.removeUpdates(locListener);
                            locListener = new MyLocationListener();

                            try {

                                // GPS is preferred when it is enabled, and the network provider is
                                // used otherwise; minTime 0 and minDistance 0 ask for updates as
                                // often as possible, but the listener stops after the first one.
                                if(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                    locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
                                else
                                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
                            } catch (SecurityException e) {
                                // Covers the case where the permission is revoked between the
                                // check above and the request.
                                AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                                alert.setMessage(getString(R.string.msj_permisos));
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                                alert.show();
                            }
                    }

                }
                return true;
            case R.id.call:

                // Without the call permission the flow stops here, and onRequestPermissionsResult
                // shows the same confirmation dialog once the grant arrives.
                if (ContextCompat.checkSelfPermission(HorarioActivity.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED){

                        // Permission is not granted, request it.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                                MY_PERMISSIONS_REQUEST_CALL);

                } else {//Phone call is permited


                    AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                    // The call is placed only after the user confirms with Si.
                    alert.setMessage("Llamar al Cine - " + sala.getSala() + "?");
                    alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                            try {
                                // ACTION_CALL dials straight away, without the dialer's own
                                // confirmation, using the cinema's phone string in a tel URI.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sala.getTel()));
                                startActivity(intent);
                            } catch (SecurityException e) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                                alert.setMessage(getString(R.string.llamada_permiso));

                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                                alert.show();
                            }

                        }});
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }});
                    alert.show();

                }
                return true;
            case R.id.sort_time:

                // While gettingImages is true, sorting is refused with a toast and the item's
                // title and icon stay unchanged.
                if(prefs.getBoolean("gettingImages",false)){
                    Toast.makeText(HorarioActivity.this, getString(R.string.load_images_wait), Toast.LENGTH_SHORT).show();
                } else {
                    // The item's title holds the toggle state: "Ordena - Horarios" means the list
                    // is currently sorted by name and is switched to time order here.
                    if (item.getTitle().toString().equalsIgnoreCase("Ordena - Horarios")) {

                        // The logging request below is sent only when online; the sort itself runs
                        // in either case.
                        if (isOnline()) {
                            // chronoDates holds at most one date string, for the last day a time
                            // sort was logged; the set is shared by all cinemas.
                            Set<String> dateSet = prefs.getStringSet("chronoDates", new HashSet<String>());


                            Date currentDate = new Date();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                            String dateString = dateFormat.format(currentDate);
                            Set<String> auxSet = new HashSet<String>();

                            // The stored set is copied rather than modified, because the instance
                            // returned by getStringSet must not be changed.
                            auxSet.addAll(dateSet);
                            auxSet.add(dateString);


                            // Sizes differ only when today's string is new. For example, an empty
                            // set grows to 1, so today is stored and logged; a set holding
                            // yesterday grows to 2, so it is reset to today and logged; a set
                            // already holding today stays at 1 and nothing is sent.
                            if (dateSet.size() != auxSet.size()) {
                                if (auxSet.size() == 1) {//Just one element
                                    editor.putStringSet("chronoDates", auxSet);
                                    editor.commit();

                                    BackgroundChronologyTask bgct = new BackgroundChronologyTask();
                                    bgct.execute();
                                } else if (auxSet.size() > 1) {
                                    auxSet.clear();
                                    auxSet.add(dateString);
                                    editor.putStringSet("chronoDates", auxSet);
                                    editor.commit();

                                    BackgroundChronologyTask bgct = new BackgroundChronologyTask();
                                    bgct.execute();

                                }

                            }


                        }

                        // Flips the toggle so the next selection sorts by name.
                        item.setTitle("Ordena - ABC");
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.a_to_z_icon));

                        // The same ListView is reused, and the item click listener set in
                        // onPostExecute stays attached when the adapter is replaced.
                        final ListView peliculasList = (ListView) findViewById(R.id.tandasListView);


                        //to make it scroll smoothly
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            peliculasList.setNestedScrollingEnabled(true);
                        }


                        //Sort List by Time
                        Collections.sort(myTandalist, new Comparator<Pelicula>() {
                            @Override
                            public int compare(final Pelicula pelicula, final Pelicula pelicula2) {
                                if (pelicula.getTimeDiff() > pelicula2.getTimeDiff()) {
                                    return 1;
                                } else if (pelicula.getTimeDiff() < pelicula2.getTimeDiff()) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });

                        // The time order uses a different row layout, horario_sort_item, so a new
                        // adapter is built rather than only notifying the old one.
                        horariosAdapter = new HorarioAdapter(this, R.layout.horario_sort_item, myTandalist);
                        peliculasList.setAdapter(horariosAdapter);
                    } else {
                        // Flips the toggle back so the next selection sorts by time.
                        item.setTitle("Ordena - Horarios");
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.sort_time_icon));
                        final ListView peliculasList = (ListView) findViewById(R.id.tandasListView);



                        //to make it scroll smoothly
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            peliculasList.setNestedScrollingEnabled(true);
                        }


                        //Sort List by name
                        Collections.sort(myTandalist, new Comparator<Pelicula>() {
                            @Override
                            public int compare(final Pelicula pelicula, final Pelicula pelicula2) {
                                return pelicula.getNombre().compareToIgnoreCase(pelicula2.getNombre());
                            }
                        });

                        // Restores the normal horario_item row layout used after the first load.
                        horariosAdapter = new HorarioAdapter(this, R.layout.horario_item, myTandalist);
                        peliculasList.setAdapter(horariosAdapter);
                    }

                }
                return true;
            case R.id.tickets:


                // This exact ticket-link string means the cinema has no ticket page, and only a
                // dialog is shown.
                if(sala.getTicketLink().equalsIgnoreCase("http://none")){
                    AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                    alert.setMessage(getString(R.string.tickets_NA));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else {

                    // Online, a logging request runs first and the browser opens from that task's
                    // onPostExecute; offline, the link opens at once with no logging.
                    if(isOnline()){
                        BackgroundTicketTask bgtt = new BackgroundTicketTask();
                        bgtt.execute();
                    } else {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(sala.getTicketLink()));
                        startActivity(browserIntent);
                    }
                }
                return true;
            case R.id.about:

                // Opens SobreCineActivity through an explicit intent.
                myIntent = new Intent(getApplicationContext(), SobreCineActivity.class);
                startActivity(myIntent);
                return true;
            case R.id.favorite:

                // The stored set is copied into auxSet and the copy is written back, since the
                // instance from getStringSet must not be modified.
                Set<String> favoritesSet = prefs.getStringSet("favoriteSalas", new HashSet<String>());
                Set<String> auxSet = new HashSet<String>();

                auxSet.addAll(favoritesSet);

                // The title is the toggle state: "Agrega a Favoritos" means the cinema is not yet
                // a favorite.
                if(item.getTitle().toString().equalsIgnoreCase("Agrega a Favoritos")) {
                    item.setTitle("Remueve de Favoritos");
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_icon));

                    // Adding a name already in the set leaves it unchanged, because it is a set.
                    auxSet.add(sala.getSala());
                    editor.putStringSet("favoriteSalas", auxSet);
                    editor.commit();

                    Toast.makeText(this, getString(R.string.refresh_sala_favorites), Toast.LENGTH_LONG).show();

                } else {//Remove from favorites
                    item.setTitle("Agrega a Favoritos");
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.nonfavorite_icon));

                    // Removes the cinema's exact name from the copy before saving it.
                    auxSet.remove(sala.getSala());
                    editor.putStringSet("favoriteSalas", auxSet);
                    editor.commit();

                    Toast.makeText(this, getString(R.string.refresh_sala_favorites), Toast.LENGTH_LONG).show();
                }

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    // Private class for getting show times from a Sala
    private class horarioBackgroundTask extends AsyncTask<Void, Void, String> {
        /**
         * Assigned at the start of doInBackground and read only there.
         */
        private String url;
        @Override
        protected String doInBackground(Void... params) {

            // The showtimes come from a POST to this endpoint.
            url="http://cine.example/cine/movie.php";


            // Create date object from system date
            String thisDay;
            // "EEE" is read in English, the names that convertToSpanish maps.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.ENGLISH);
            Date date = new Date();
            // Produces an abbreviation such as "Wed", which convertToSpanish maps to the server's
            // day code.
            thisDay = sdf.format(date);

            // For example, "Fri" becomes "Vie", and any unlisted value falls through to "Sab".
            thisDay = convertToSpanish(thisDay);


            String postParameters;
            String data = "";
            // A new handler is created for each run of the task.
            HttpDataHandler dataHandler = new HttpDataHandler();

            // The cinema name is form-encoded, and the day is taken from the device clock at
            // request time.
            postParameters = "sala=" + Uri.encode(sala.getSala()) + "&dia=" + thisDay + "&os=Android&device=Android";

            try {
                // Any failure is swallowed and leaves data as "", which then fails JSON parsing in
                // onPostExecute and shows the unexpected-error toast; a null response instead
                // raises NullPointerException there and shows the timeout message.
                data = dataHandler.sendPost_getResp(url, postParameters, LONG_TIMEOUT);
            } catch(Exception e){
            }

            return data;
        }

        // Method to handle data.
        @Override
        protected void onPostExecute(String s) {

            try{
                // Expects an array of objects; an empty array gives an empty list and still takes
                // the success path.
                JSONArray movies = new JSONArray(s);


                // A new list is assigned rather than clearing the old one, so a failed parse
                // leaves the previous contents in place.
                myTandalist = new ArrayList<Pelicula>();

                String id;
                String moveId;
                String nombre;
                String foto;
                String tanda;
                String proxTanda;
                String promedio;
                String genero;
                String clasificacion;
                // Each object must have all nine keys read below; a single missing key throws
                // JSONException and the whole list is dropped, not just that row.
                for(int i = 0; i < movies.length(); i++){

                    JSONObject tanda1 = movies.getJSONObject(i);

                    id = tanda1.getString("Id");
                    nombre = tanda1.getString("Pelicula");
                    foto = tanda1.getString("Foto");
                    tanda = tanda1.getString("Horario");
                    moveId = tanda1.getString("MovieId");
                    proxTanda = tanda1.getString("ProxTanda");
                    promedio = tanda1.getString("promedio");
                    genero = tanda1.getString("Genero");
                    clasificacion = tanda1.getString("Clasificacion");

                    // The Pelicula constructor takes the values in this order, with the showtime
                    // ids first.
                    Pelicula pe = new Pelicula(id,nombre, foto, tanda, moveId, proxTanda, promedio, genero, clasificacion);
                    myTandalist.add(pe);
                }

                // The dialog is dismissed only after every row has parsed, so a partial list is
                // never shown.
                myProgressDialog.dismiss();
                loading = false;

                final ListView peliculasList = (ListView) findViewById(R.id.tandasListView);



                //to make it scroll smoothly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    peliculasList.setNestedScrollingEnabled(true);
                }



                // The first load always uses the name-order row layout, whatever order the server
                // sent.
                horariosAdapter = new HorarioAdapter(HorarioActivity.this,R.layout.horario_item, myTandalist);
                peliculasList.setAdapter(horariosAdapter);

                // The click listener is attached only on success, so a failed load leaves rows
                // without one.
                peliculasList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng)
                    {
                        myIntent = new Intent(getApplicationContext(), MovieActivity.class);

                        Bundle b = new Bundle();

                        // Reads from whichever adapter is set at click time, so after a re-sort
                        // the tapped row still maps to the right Pelicula.
                        Pelicula selectedFromList =(Pelicula) (peliculasList.getItemAtPosition(myItemInt));

                        //Pass pelicula ids and name
                        b.putString("movieID", selectedFromList.getId());
                        // MovieActivity receives the showtime id, the common id and the name in
                        // the bundle.
                        b.putString("commonID", selectedFromList.getCommonID());
                        b.putString("movieName", selectedFromList.getNombre());

                        myIntent.putExtras(b);
                        startActivity(myIntent);

                    }
                });

            } catch (JSONException e) {
                // Each failure branch clears loading and dismisses the dialog, so the progress
                // dialog never outlives the task.
                loading = false;
                myProgressDialog.dismiss();
                Toast.makeText(HorarioActivity.this, getString(R.string.error_unexpected), Toast.LENGTH_LONG).show();

            } catch (NullPointerException ne){
                // A NullPointerException, such as from a null response, is reported as a timeout
                // rather than as a parse error.
                loading = false;
                myProgressDialog.dismiss();
                Toast.makeText(HorarioActivity.this, getString(R.string.timeout_sala), Toast.LENGTH_LONG).show();

            } catch (Exception e){
                // Any other failure falls back to the same message as a JSON error.
                loading = false;
                myProgressDialog.dismiss();
                Toast.makeText(HorarioActivity.this, getString(R.string.error_unexpected), Toast.LENGTH_LONG).show();

            }
        }
    }//Background Async
    /**
     * Sends a one-way logging GET whose response is ignored; with no onPostExecute, nothing
     * changes on screen.
     */
    private class BackgroundChronologyTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            // The cinema name is appended as a query value, encoded as UTF-8 form data.
            String url = "http://cine.example/chronologyLog.php?OS=android&sala=";
            HttpDataHandler dataHandler = new HttpDataHandler();

            try {
                // Exceptions, including a timeout, are ignored.
                dataHandler.GetHTTPData(url + URLEncoder.encode(sala.getSala(),"UTF-8"), SHORT_TIMEOUT);
            } catch (Exception e) {
            }

            return null;
        }


    }

    /**
     * Reports true only when an active network exists and is connected; with no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Matching ignores case; besides the six checked names, every other input, including "Sat" and
     * unexpected strings, returns "Sab".
     */
    public String convertToSpanish(String english){
        if (english.equalsIgnoreCase("Sun")){
            return "Dom";
        } else if (english.equalsIgnoreCase("Mon")){
            return "Lun";
        } else if (english.equalsIgnoreCase("Tue")){
            return "Mar";
        } else if (english.equalsIgnoreCase("Wed")){
            return "Mie";
        } else if (english.equalsIgnoreCase("Thu")){
            return "Jue";
        } else if (english.equalsIgnoreCase("Fri")){
            return "Vie";
        } else {//Saturday
            return "Sab";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Reloads prefs from the application context before use.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean nearMeLoading = prefs.getBoolean("gpsSort", false);

        if(requestCode == MY_PERMISSIONS_REQUEST_GPS){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                //Permission granted
                if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//User has GPS off

                    //User has GPS permission enabled
                    AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                    alert.setMessage(getString(R.string.gps_inactivo_direccion));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else {//Everything is ok
                    Toast.makeText(this, getString(R.string.buscando_pos), Toast.LENGTH_LONG).show();
                    // Unregisters and replaces the listener as the menu path does, so only one
                    // request is active at a time.
                    locManager.removeUpdates(locListener);
                    locListener = new MyLocationListener();

                    try {

                        // GPS is preferred over the network provider, and gpsLoad is set in both
                        // branches before the request.
                        if(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            gpsLoad = true; // GPS menu option has been selected
                            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
                        }else {
                            gpsLoad = true; // GPS menu option has been selected
                            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
                        }
                    } catch (SecurityException e) {
                        // Covers the grant being revoked before the request is made.
                        AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                        alert.setMessage(getString(R.string.msj_permisos));
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    }
                }
            } else {
            // Permission denied
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // On denial only a message is shown; the user has to pick the menu item again to
                // retry.
                alert.setMessage(getString(R.string.msj_permisos));

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.cancel();
                    }
                });
                alert.show();
           }
        } else if(requestCode == MY_PERMISSIONS_REQUEST_CALL ){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                //Permission granted
                AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                // The dialog names the cinema so the user can confirm the number's owner before
                // dialing.
                alert.setMessage("Llamar al Cine - " + sala.getSala() + "?");
                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        try {
                            // The call is made with the cinema's phone string as a tel URI.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sala.getTel()));
                            startActivity(intent);
                        } catch (SecurityException e) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
                            alert.setMessage(getString(R.string.llamada_permiso));

                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }

                    }});
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }});
                alert.show();
            } else {
                // Permission denied
                // Display an error
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Shows the call-permission message when the grant is refused or cancelled.
                alert.setMessage(getString(R.string.llamada_permiso));
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }});
                        alert.show();
            }
        }
    }


    /**
     * Logs a ticket visit and then opens the ticket page; the page opens after the request returns
     * or fails, whichever happens.
     */
    private class BackgroundTicketTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            // The cinema name is URL-encoded as UTF-8 and appended as the sala parameter.
            String url = "http://cine.example/goToTickets.php?OS=android&sala=";
            HttpDataHandler dataHandler = new HttpDataHandler();

            try {
                // Failures and timeouts are ignored, so they only delay the browser opening.
                dataHandler.GetHTTPData(url + URLEncoder.encode(sala.getSala(),"UTF-8"), SHORT_TIMEOUT);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground, and uses the same ticket link the
            // offline path opens directly.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(sala.getTicketLink()));
            startActivity(browserIntent);
        }

    }
}
