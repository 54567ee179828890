/*
 * Shows a list of movies in one of two row layouts, chosen by the layout resource given to the
 * constructor, and fills in their pictures in the background. The constructor and refresh start
 * DownloadImageTask. That task walks the same list the adapter displays, writes each decoded
 * bitmap into its Pelicula and asks the UI thread to redraw, so rows gain pictures as they arrive.
 * A "gettingImages" flag in the default shared preferences and the static loading flag mark a
 * download in progress. onPreExecute sets the preference, and onPostExecute clears both flags.
 */
package com.nordatix.Cine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class HorarioAdapter extends ArrayAdapter<Pelicula> {
	
	ArrayList<Pelicula> items;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	int viewID;
	private ProgressDialog myProgressDialog = null;
	private static boolean loading = false;

	public HorarioAdapter(Context context, int resource, ArrayList<Pelicula> objects) {
		super(context, resource, objects);
		items = objects;
		viewID = resource;
		prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
		editor = prefs.edit();
		// The constructor checks the stored preference, while refresh checks the static flag, so
		// each start path is gated by a different marker.
		boolean gettingImages = prefs.getBoolean("gettingImages", false);
		if(isOnline() && gettingImages == false){
			loading = true;
    		new DownloadImageTask(items).execute();			
		}
	}

	public void refresh(){
    	if((HorarioAdapter.this.isOnline() && loading == false)){
    		loading = true;
    		new DownloadImageTask(items).execute();			
		}		
	}

	@Override
    public int getCount(){
        return items.size();
    }
 
    @Override
    public Pelicula getItem(int index){
        return items.get(index);
    }
    
    public ArrayList<Pelicula> getAll(){
    	return items;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TextView pelicula;
		TextView proxTanda;
		TextView horario;
		TextView promedio;
		TextView genero;
		TextView clasificacion;
    	ImageView foto;
    	Pelicula peli;
    	TextView time_remaining;
    	
        // A recycled row is reused as it is; a new row is inflated from whichever of the two
        // layouts matches viewID.
        if(v == null){
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(viewID == R.layout.horario_item){
            	v = vi.inflate(R.layout.horario_item, null);
            }
            else if(viewID == R.layout.horario_sort_item) {
            	v = vi.inflate(R.layout.horario_sort_item, null);            	
            }
        }

		peli = items.get(position);

        if(peli != null) {
        	// The full layout shows name, picture, genre, rating, next showing, schedule and
        	// average score.
        	if(viewID == R.layout.horario_item){
	            pelicula = (TextView) v.findViewById(R.id.pelicula);
	            foto = (ImageView) v.findViewById(R.id.foto);
	            genero = (TextView) v.findViewById(R.id.genre);
	            clasificacion = (TextView) v.findViewById(R.id.rating);
	            proxTanda = (TextView) v.findViewById(R.id.proxTanda);
	            horario = (TextView) v.findViewById(R.id.horario);
	            promedio = (TextView) v.findViewById(R.id.promedioNum);
	            
	            if(pelicula != null) {
	            	pelicula.setText(peli.getNombre());
	            }
	            if(foto != null) {       	
	            	// While the picture is still null nothing is set, so the view keeps its
	            	// current image until the task fills the picture and triggers a redraw.
	            	if(peli.getPicture() != null){
	 	            	foto.setImageBitmap(peli.getPicture());
	            	}
	            }
	            if(genero != null) {
	            	genero.setText("Género: " + peli.getGenero());
	            }
	            if(clasificacion != null) {
	            	clasificacion.setText("Clasificación: " + peli.getClasificacion());
	            }
	            if(proxTanda != null) {
	            	proxTanda.setText("Próxima Tanda: " + peli.getProxTanda());
	            }
	            if(horario != null) {
	            	horario.setText(peli.getHorario());           	
	            }
	            if(promedio != null) {
	            	promedio.setText(peli.getPromedio());           	
	            }
        	}
        	else if(viewID == R.layout.horario_sort_item){
        		pelicula = (TextView) v.findViewById(R.id.pelicula);
	            foto = (ImageView) v.findViewById(R.id.foto);
	            proxTanda = (TextView) v.findViewById(R.id.proxTanda);
	            time_remaining = (TextView) v.findViewById(R.id.time_remaining);    
	            	
	            if(pelicula != null) {
	            	pelicula.setText(peli.getNombre());
	            }
	            if(foto != null) {       	
	            	if(peli.getPicture() != null){
	 	            	foto.setImageBitmap(peli.getPicture());
	            	}
	            }
	            if(proxTanda != null) {
	            	proxTanda.setText("Próxima Tanda: " + peli.getProxTanda());
	            }
	            if(time_remaining != null) {
	            	time_remaining.setText(peli.getTimeDiffString());
	            }
        	}
        	
        }
        return v;

	}
	
	/**
	 * The task holds a reference to the adapter's own list, so setPicture on its elements changes
	 * what getView renders.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    
	    /**
	     * Holds the movies whose picture was downloaded, newest first because each one is inserted
	     * at index 0.
	     */
	    ArrayList<Pelicula> downloaded_pel = new ArrayList<Pelicula>();
	    ArrayList<Pelicula> pel;
	    
	    public DownloadImageTask(ArrayList<Pelicula> pelis) {
	    	pel = pelis;
	    }

	    /**
	     * Runs on the UI thread before doInBackground and stores the flag that stops a newly built
	     * adapter from starting a second download.
	     */
	    protected void onPreExecute(){
	    	editor.putBoolean("gettingImages", true);
	    	editor.commit();
	    }
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        Bitmap bmp = null;
	        // A failed download leaves only that movie without a picture, and the loop goes on.
	        for(Pelicula p:pel){
	        	try {
	        		// Reuse the last downloaded picture when the movie shares its commonID
	        		if((downloaded_pel.size() > 0)){
	        			// Only the newest download at index 0 is compared. With commonIDs A, A, B,
	        			// A, the second A reuses the first, B downloads, and the last A downloads
	        			// again because it no longer matches B.
	        			if(p.getCommonID().equalsIgnoreCase(downloaded_pel.get(0).getCommonID())){
	        				p.setPicture(downloaded_pel.get(0).getPicture());
	        				((HorarioActivity)getContext()).runOnUiThread(new Runnable() {
			        		     public void run() {
			        	            HorarioAdapter.this.notifyDataSetChanged();
			        		     }
	        		    	});
	        			}
	        		}
	        		// After a reuse the picture is no longer null, so this skips the network
	        		// fetch.
	        		if(p.getPicture() == null){
	        			InputStream in = (InputStream) new URL(p.getFoto()).getContent();
	        			bmp = BitmapFactory.decodeStream(in);	
	        			in.close();
	        			p.setPicture(bmp);	        			
	        			downloaded_pel.add(0,p);
        		    	((HorarioActivity)getContext()).runOnUiThread(new Runnable() {
		        		     public void run() {
		        	            HorarioAdapter.this.notifyDataSetChanged();
		        		     }
        		    	});
	        		}
	        	} catch (IOException e) {
	        	}
	        }
	        // Returns the last decoded bitmap, which onPostExecute does not use.
	        return bmp;
	    }

	    /**
	     * Clears both the preference and the static flag so that refresh can start a new download,
	     * then redraws once more.
	     */
	    protected void onPostExecute(Bitmap result) {
	    	editor.putBoolean("gettingImages", false);
	    	editor.commit();
    		
    		loading = false;
    		HorarioAdapter.this.notifyDataSetChanged();
	    	this.cancel(true);
	    }
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)  getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
}
