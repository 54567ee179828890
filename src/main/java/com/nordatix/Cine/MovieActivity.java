/*
 * Shows the detail screen for one movie identified by the movieID, movieName and commonID extras.
 * onCreate sets up the toolbar and a ViewPager backed by MoviePagerAdapter. If a network is
 * connected, it shows a progress dialog and runs peliculaBackgroundTask. That task POSTs the movie
 * identifiers and today's weekday, parses the JSON reply into a full Pelicula with showings and
 * reviews, and fills the detail views and pager pages. It also wires the trailer button and starts
 * DownloadImageTask for the poster. The options menu opens ReviewActivity for the movie.
 */
package com.nordatix.Cine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieActivity extends AppCompatActivity {
	private static final String TAG = "MovieActivity";

	Intent myIntent;
	private ImageView foto;
	/**
	 * Set when the server request starts and cleared together with dismissing the progress dialog
	 * on the success and error paths of the task.
	 */
	private boolean loading = false;
	private ProgressDialog myProgressDialog = null;
	private ArrayList<Review> reviews;


	private Pelicula peli;
	
	private Pelicula jsonPeli;
	
    /**
     * Both timeouts are in milliseconds. The movie request uses LONG_TIMEOUT, which is 10 seconds.
     */
    private static final int SHORT_TIMEOUT = 8000;
    private static final int LONG_TIMEOUT = 10000;
    
    MoviePagerAdapter adapter;
    ViewPager myPager;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); 
		setSupportActionBar(toolbar);
		
		Bundle miBundle = getIntent().getExtras();
		// Holds only the identifiers from the intent. The full record is built later as jsonPeli
		// from the server reply.
		peli = new Pelicula(miBundle.getString("movieID"), miBundle.getString("movieName"), miBundle.getString("commonID"));

		TextView nombre = (TextView) findViewById(R.id.toolbar_title);
		nombre.setText(peli.getNombre());
		foto = (ImageView) findViewById(R.id.foto);

		
		// The adapter starts with only the name and commonID; synopsis, score, reviews and
		// showings are set after the reply arrives.
		adapter = new MoviePagerAdapter(peli.getNombre(),peli.getCommonID(),getApplicationContext());
		
		myPager = (ViewPager)findViewById(R.id.moviePager);
		// Keeps up to two pages on each side of the current one alive, so swiping does not destroy
		// and recreate them.
		myPager.setOffscreenPageLimit(2);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.titles);
		pagerTabStrip.setDrawFullUnderline(true);
		pagerTabStrip.setTabIndicatorColor(Color.rgb(255, 215, 0));
                                                    

		if(isOnline()){
            myProgressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
			loading = true;
			new peliculaBackgroundTask().execute();
		}
		else{
			AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
			myDialog.setMessage(getString(R.string.no_conexion));
			myDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.cancel();
			    }
			});
			myDialog.show();
		}

	}
	
	private class peliculaBackgroundTask extends AsyncTask<Void, Void, String> {
		/**
		 * Only English day names match. Any other input, Sunday included, maps to "DomFeriado".
		 */
		String dayInSpanish(String day){
			if(day.equalsIgnoreCase("Monday")){
				return "Lun";
			}
			else if(day.equalsIgnoreCase("Tuesday")){
				return "Mar";
			}
			else if(day.equalsIgnoreCase("Wednesday")){
				return "Mie";
			}
			else if(day.equalsIgnoreCase("Thursday")){
				return "Jue";
			}
			else if(day.equalsIgnoreCase("Friday")){
				return "Vie";
			}
			else if(day.equalsIgnoreCase("Saturday")){
				return "Sab";
			}
			else{
				return "DomFeriado";
			}			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String stream = "";
			String query = "http://cine.example/cine/movie.php";
			// "EEEE" formats the day name in English, in the device's time zone.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
			Date d = new Date();
			// On a Wednesday, for example, the format yields "Wednesday", which becomes "Mie".
			String dia = dayInSpanish(simpleDateformat.format(d));
			
			try {
				HttpDataHandler http = new HttpDataHandler();
				// Only movieName is URL-encoded, after removing apostrophes. For example, "Ocean's
				// 8" is sent as "Oceans+8". The other fields go in as they are.
				stream = http.sendPost_getResp(query, "movieID=" + peli.getId() + "&commonID=" + peli.getCommonID() +
						"&os=Android&device=Android" +
						"&dia=" + dia + "&movieName=" + URLEncoder.encode(peli.getNombre().replaceAll("'", ""), "UTF-8"), LONG_TIMEOUT );
			}
            catch (Exception e) {
            	// sendPost_getResp absorbs I/O errors itself, so this handles other failures, such
            	// as from encoding. The dialog is touched on the UI thread, and stream stays "",
            	// so onPostExecute then raises a JSONException.
            	runOnUiThread(new Runnable() {
				     public void run() {
			        	MovieActivity.this.loading = false;
						MovieActivity.this.myProgressDialog.dismiss();
				     }
				});
            }

			return stream;
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// The reply is an array with one object per showing. An empty reply makes this
				// constructor throw, which is handled by the JSONException branch.
				JSONArray json = new JSONArray(result);
				reviews = new ArrayList<Review>();
				// The reviews come as a JSON string inside the first object and must be parsed a
				// second time.
				JSONArray jsonreviews = new JSONArray(json.getJSONObject(0).getString("reviews"));
				for(int r=0; r < jsonreviews.length(); r++){
					JSONObject review = jsonreviews.getJSONObject(r);
					Review rev = new Review(review.getString("ratingID"),review.getString("ratingScore"),review.getString("ratingTitle"),review.getString("ratingReview"));
					reviews.add(rev);
				}
				
				ArrayList<String> horarios = new ArrayList<>();
				ArrayList<String> salas = new ArrayList<>();
				ArrayList<String> proxTandas = new ArrayList<>();
				
				// An array of three showings yields three entries in each list, kept index-aligned
				// so that schedule, room and next showing at the same position belong together.
				for(int i =0; i < json.length(); i++){
					JSONObject pelicula = json.getJSONObject(i);
					horarios.add(pelicula.getString("Horario"));
					salas.add(pelicula.getString("Salas"));
					proxTandas.add(pelicula.getString("ProxTanda"));
				}
				
				// Fields that apply to the whole movie are taken from the first object only.
				JSONObject pelicula = json.getJSONObject(0);
				
				jsonPeli = new Pelicula(peli.getId(), peli.getNombre(), pelicula.getString("Foto"), pelicula.getString("Video"), pelicula.getString("Sinopsis"), horarios, proxTandas, salas, peli.getCommonID(),
									pelicula.getString("genero"),pelicula.getString("duracion"),pelicula.getString("clasificacion"),pelicula.getString("protagonistas"),
									pelicula.getString("director"),pelicula.getString("productor"),pelicula.getString("escritor"),
                                    pelicula.getString("promedio"), reviews);

				// The poster task writes its bitmap straight into the foto view when it finishes.
				if(isOnline()){
					new DownloadImageTask(jsonPeli, foto).execute();
				}

				MovieActivity.this.myProgressDialog.dismiss();
				MovieActivity.this.loading = false;

				final Button trailer = (Button)MovieActivity.this.findViewById(R.id.trailerButton);

				TextView generoValue = (TextView)MovieActivity.this.findViewById(R.id.generoValue);
				TextView clasificacionValue= (TextView)MovieActivity.this.findViewById(R.id.clasificacionValue);
				TextView duracionValue = (TextView)MovieActivity.this.findViewById(R.id.duracionValue);
				TextView protagonistasValue = (TextView)MovieActivity.this.findViewById(R.id.protagonistasValue);
				TextView directorValue = (TextView)MovieActivity.this.findViewById(R.id.directorValue);
				
				generoValue.setText(jsonPeli.getGenero());
				clasificacionValue.setText(jsonPeli.getClasificacion());
				duracionValue.setText(jsonPeli.getDuracion());
				protagonistasValue.setText(jsonPeli.getProtagonistas());
				directorValue.setText(jsonPeli.getDirector());

                adapter.setSinopsis(jsonPeli.getSinopsis());
                adapter.setPromedio(jsonPeli.getPromedio());
				adapter.setReviews(reviews);
				// The video URL is kept on the button's tag, and the listener reads it at click
				// time.
				trailer.setTag(jsonPeli.getVideo());
				trailer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						myIntent = new Intent(getApplicationContext(), TrailerActivity.class);
						Bundle b = new Bundle();
						b.putString("trailer", trailer.getTag().toString());
						myIntent.putExtras(b);
						startActivity(myIntent);
					}
				});

				adapter.setInSalasHorarios(jsonPeli.getSalas(),jsonPeli.getHorarios(),jsonPeli.getProxTandas());
				// Setting the adapter again makes the pager rebuild its pages with the data just
				// supplied.
				myPager.setAdapter(adapter);


			}
			catch(JSONException e){
				MovieActivity.this.loading = false;
				MovieActivity.this.myProgressDialog.dismiss();
				Toast.makeText(MovieActivity.this, getString(R.string.error_unexpected), Toast.LENGTH_LONG).show();
			}
			catch(NullPointerException e){
				MovieActivity.this.loading = false;
				MovieActivity.this.myProgressDialog.dismiss();
				Toast.makeText(MovieActivity.this, getString(R.string.timeout_pelicula), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Downloads only when the movie has no picture yet. If the picture is already set or the fetch
	 * fails, the result is null and setImageBitmap(null) clears the view.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		Pelicula pel;
		ImageView bmImage;

		public DownloadImageTask(Pelicula pel, ImageView bmImage) {
			this.pel = pel;
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			Bitmap bmp = null;
			try {
				if(pel.getPicture() == null){
					InputStream in = (InputStream) new URL(pel.getFoto()).getContent();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
					pel.setPicture(bmp);
				}
			} catch (IOException e) {
			}
			return bmp;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
			this.cancel(true);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu ) {
		// Item id 1 is the value matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 1, "Escribe crítica");
		menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.write_review_icon));
		menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
	    	case 1:
				myIntent = new Intent(this, ReviewActivity.class);
				Bundle b = new Bundle();
				b.putString("movieName", peli.getNombre());
				// The commonID, not the movie's own id, is passed under the "movieID" key.
				b.putString("movieID", peli.getCommonID());
				myIntent.putExtras(b);
				startActivity(myIntent);			    	
	    		return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	

	/**
	 * Returns true only when an active network exists and reports itself connected. onCreate and
	 * the reply handler use it to decide whether to make network requests.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}	
}
