/*
 * Shows the detail screen for an upcoming movie. onCreate rebuilds a PeliculaPronto from the
 * launching intent's extras. It then fills the toolbar title, the detail text views and a one-page
 * ProntoPagerAdapter holding the synopsis, and wires the trailer button to open TrailerActivity.
 * When a network is connected it starts DownloadImageTask for the poster and BackgroundStatsTask
 * to report the view; otherwise it shows a no-connection dialog. The options menu adds a calendar
 * item whose handler turns the release date into an all-day calendar event.
 */
package com.nordatix.Cine;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.GregorianCalendar;

import static android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME;

public class ProntoActivity extends AppCompatActivity {

    private static final String TAG = ProntoActivity.class.getSimpleName();
    /**
     * Built once in onCreate and read later by the menu handler and BackgroundStatsTask, so both
     * rely on onCreate having run first.
     */
    private PeliculaPronto peli;
    private ImageView foto;
    Intent myIntent;
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pronto_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every detail comes from these extras; getExtras() returns null when the activity is
        // started without any, and the getString calls below would then throw a
        // NullPointerException.
        Bundle bundle = getIntent().getExtras();

        String movieName = bundle.getString("movieName");
        String image = bundle.getString("image");
        String trailer = bundle.getString("trailer");
        String sinopsis = bundle.getString("synopsis");
        String fechaEstreno = bundle.getString("releaseDate");
        String genero = bundle.getString("genre");
        String duracion = bundle.getString("duration");
        String clasificacion = bundle.getString("rating");
        String protagonistas = bundle.getString("protagonistas");
        String director = bundle.getString("director");

        peli = new PeliculaPronto(movieName, image, trailer, sinopsis, fechaEstreno, genero, duracion,
                clasificacion, protagonistas, director);

        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        tv.setText(peli.getNombre());

        final ProntoPagerAdapter ppa = new ProntoPagerAdapter();
        final ViewPager prontoPager = (ViewPager) findViewById(R.id.prontoPager);
        prontoPager.setAdapter(ppa);
        // The adapter has a single page, so index 0 is the synopsis page.
        prontoPager.setCurrentItem(0);

        //give the PagerTabStrip the ability to display tab strips.
        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.titles);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColor(Color.rgb(255,215,0));


        foto = (ImageView) findViewById(R.id.foto);
        TextView generoT = (TextView) findViewById(R.id.generoValue);
        TextView clasificacionT = (TextView) findViewById(R.id.clasificacionValue);
        TextView duracionT = (TextView) findViewById(R.id.duracionValue);
        TextView fechaEstrenoT = (TextView) findViewById(R.id.fechaEstrenoValue);
        TextView protagonistasT = (TextView) findViewById(R.id.protagonistasValue);
        TextView directorT = (TextView) findViewById(R.id.directorValue);
        final Button trailerButton = (Button) findViewById(R.id.trailerButton);

        generoT.setText(peli.getGenero());
        clasificacionT.setText(peli.getClasificacion());
        duracionT.setText(peli.getDuracion());
        fechaEstrenoT.setText(peli.getFechaEstreno());
        protagonistasT.setText(peli.getProtagonistas());
        directorT.setText(peli.getDirector());
        // The pager may not have built its page yet; the adapter keeps the text and applies it
        // when the page is instantiated.
        ppa.setSinopsis(peli.getSinopsis());

        // The trailer value is stored in the button's tag so the click listener can read it back
        // without holding the movie.
        trailerButton.setTag(peli.getVideo());
        trailerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Passes the trailer string to TrailerActivity under the key "trailer"; the intent
                // is rebuilt on every click.
                myIntent = new Intent(getApplicationContext(), TrailerActivity.class);
                Bundle b = new Bundle();

                b.putString("trailer", trailerButton.getTag().toString());
                myIntent.putExtras(b);
                startActivity(myIntent);
            }
        });

        // The poster download starts only when a network is connected; otherwise a dialog whose OK
        // button only dismisses it reports the missing connection.
        if (isOnline()) {
            loading = true;
            new DownloadImageTask(peli, foto).execute();
        }
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.no_conexion));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
        }

        // The stats post is sent only when a network is connected.
        if(isOnline()) {
            new BackgroundStatsTask().execute();
        }

    }

    /**
     * Fetches the poster from the address given by getFoto() off the main thread and stores the
     * decoded bitmap on the movie with setPicture. The execute() call passes no URLs, because the
     * address comes from the movie object.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;
        PeliculaPronto pel;

        public DownloadImageTask(PeliculaPronto pel, ImageView bmImage) {
            this.pel = pel;
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bmp = null;
            try {
                if(pel.getPicture() == null) {
                // The URL content is cast to InputStream; decodeStream returns null when the bytes
                // are not a decodable image, and that null is stored on the movie as well.
                InputStream in = (InputStream) new URL(pel.getFoto()).getContent();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                pel.setPicture(bmp);
                }


            } catch (IOException e) {

            }

            // Any IOException leaves bmp null, so onPostExecute then sets an empty image.
            return bmp;
        }

        /**
         * Runs on the main thread, where touching the ImageView is allowed.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);

            this.cancel(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 1 is the id onOptionsItemSelected matches, and Menu.FIRST places the item first
        // in order.
        menu.add(Menu.NONE, 1, Menu.FIRST, "Agregar a Calendario");
        MenuItem mi = menu.getItem(0);

        mi.setIcon(ContextCompat.getDrawable(this, R.drawable.calendar_icon));
        // Shown as an action-bar icon when there is room, otherwise in the overflow menu.
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case 1: {
                try {
                    // ACTION_INSERT with the event MIME type asks a calendar app to open a
                    // prefilled new event.
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(Events.TITLE, peli.getNombre());
                    intent.putExtra(Events.EVENT_LOCATION, "Cine - Powered by Nordatix");
                    intent.putExtra(Events.DESCRIPTION, "Estreno de: " + peli.getNombre() + "\nNota: Fechas de estreno sujetas a cambio.");
                    String fF = peli.getFechaEstreno();
                    // Expects the release date as day/month/year separated by slashes, with each
                    // part an integer.
                    String[] fechaParts = fF.split("/");

                    // GregorianCalendar months are zero-based, so a month part of 3 becomes index
                    // 2 (March); the time is midnight in the default time zone.
                    GregorianCalendar calDate = new GregorianCalendar(Integer.parseInt(fechaParts[2]), Integer.parseInt(fechaParts[1])-1, Integer.parseInt(fechaParts[0]));
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                    intent.putExtra(EXTRA_EVENT_BEGIN_TIME, calDate.getTimeInMillis());
                    // Begin and end share the same instant, and the event is marked all-day.
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calDate.getTimeInMillis());
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {

                    // Reached only when no app handles ACTION_INSERT; the same event is then
                    // rebuilt for ACTION_EDIT.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(Events.TITLE, peli.getNombre());
                    intent.putExtra(Events.EVENT_LOCATION, "Cine - Powered by Nordatix");
                    intent.putExtra(Events.DESCRIPTION, "Estreno de: " + peli.getNombre() + "\nNota: Fechas de estreno sujetas a cambio.");
                    String fF = peli.getFechaEstreno();
                    String[] fechaParts = fF.split("/");

                    GregorianCalendar calDate = new GregorianCalendar(Integer.parseInt(fechaParts[2]), Integer.parseInt(fechaParts[1])-1, Integer.parseInt(fechaParts[0]));
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                    intent.putExtra(EXTRA_EVENT_BEGIN_TIME, calDate.getTimeInMillis());
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calDate.getTimeInMillis());
                    // With no calendar app for either action, nothing opens.
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                // Returning true marks the calendar item as handled.
                return true;

            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Posts a form-encoded record of this view (os, device and the URL-encoded movie name) through
     * HttpDataHandler.sendPost, passing 8000 as its third argument. The result of the post is
     * ignored.
     */
    private class BackgroundStatsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Create data variable for sent values to server
            String data = "";
            String os = "Android";
            String phone = "Android";

            HttpDataHandler request = new HttpDataHandler();
            try {
                data = "os=" + URLEncoder.encode(os, "UTF-8");
                data += "&" + "device=" + URLEncoder.encode(phone, "UTF-8");
                data += "&" + "peliculaMovieName=" + URLEncoder.encode(peli.getNombre(), "UTF-8");
                request.sendPost("http://cine.nordatix.com/cine/comingsoonstats.php", data, 8000);
            }
            catch (Exception ex){}

            return null;
        }

    }

}
