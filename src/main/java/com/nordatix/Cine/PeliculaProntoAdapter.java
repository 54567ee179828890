/*
 * Uses the same row and filter pattern as the film adapter, but for PeliculaPronto objects shown
 * with the pronto_item layout and without a rating text. items is what the views read, and
 * orig_items is the snapshot the name filter searches. When online, the constructor and refresh
 * start a download task that fetches each missing picture. That task then redraws both this
 * adapter and the SectionedAdapterPronto passed in.
 */
package com.nordatix.Cine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class PeliculaProntoAdapter extends ArrayAdapter<PeliculaPronto> implements Filterable
{
	/**
	 * items starts as the constructor's list and is replaced by filter results; orig_items is
	 * created on the first filter call.
	 */
	ArrayList<PeliculaPronto> items, orig_items;
	SectionedAdapterPronto adap;

	public PeliculaProntoAdapter(Context context, int textViewResourceId, ArrayList<PeliculaPronto> objects, SectionedAdapterPronto adap)
	{
		super(context, textViewResourceId, objects);
		items = objects;
		this.adap = adap;
		
		if (isOnline())
			new DownloadImageTask(items).execute();
	}
	
	public void refresh()
	{
		if (isOnline())
			new DownloadImageTask(items).execute();
	}
	
	/**
	 * Counts items, so the number of rows follows the current filter result.
	 */
	public int getCount()
	{
		return items.size();
	}

	public PeliculaPronto getItem(int i)
	{
		return items.get(i);
	}
	
	public ArrayList<PeliculaPronto> getAll()
	{
		return items;
	}
	
	/**
	 * Recycles convertView when present; the image view is set only after the film's picture has
	 * been downloaded.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.pronto_item, null);
		}
		
		PeliculaPronto p = items.get(position);
		
		if (p != null)
		{
			TextView nombre = (TextView)v.findViewById(R.id.pelicula);
			ImageView foto = (ImageView)v.findViewById(R.id.foto);
			
			TextView genero = (TextView)v.findViewById(R.id.genre);
			TextView clasificacion = (TextView)v.findViewById(R.id.rating);
			TextView duracion = (TextView)v.findViewById(R.id.duration);
			
			if (nombre != null)
				nombre.setText(p.getNombre());
			
			if (foto != null && p.getPicture() != null)
				foto.setImageBitmap(p.getPicture());
			
			if (genero != null)
				genero.setText("Género: " + p.getGenero());
			
			if (clasificacion != null)
				clasificacion.setText("Clasificación: " + p.getClasificacion());
			
			if (duracion != null)
				duracion.setText("Duración: " + p.getDuracion());
		}
		
		return v;
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{
		ArrayList<PeliculaPronto> pel;
		
		public DownloadImageTask(ArrayList<PeliculaPronto> pel)
		{
			this.pel = pel;
		}

	    /**
	     * Runs off the UI thread, so notifications go through runOnUiThread and the context must
	     * be a MainActivity. Each entry with a null picture is fetched, with no reuse between
	     * entries. An IOException leaves only that entry without a picture.
	     */
	    protected Bitmap doInBackground(String... urls)
	    {
	    	Bitmap bmp = null;
				for (PeliculaPronto p : pel)
				{
					try
					{
					// Films that already hold a picture, for instance from an earlier run, are
					// skipped, so refresh fetches only what is missing.
					if (p.getPicture() == null){
						URL url_value = new URL(p.getFoto());
						InputStream in = (InputStream)url_value.getContent();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
	
						// Set on the background thread; the redraw that shows it is posted to the
						// UI thread below.
						p.setPicture(bmp);
						
						((MainActivity)getContext()).runOnUiThread(new Runnable()
						{
							public void run()
							{
								notifyDataSetChanged();
								adap.notifyDataSetChanged();
							}
						});
					}
					} catch (IOException e) {}
				}
			
	        return bmp;
	    }

	    /**
	     * Called on the UI thread once the loop ends, redrawing both adapters one more time.
	     */
	    protected void onPostExecute(Bitmap result)
	    {
			notifyDataSetChanged();
			adap.notifyDataSetChanged();
			
	        cancel(true);
	    }
	}
	
	/**
	 * Without an active network no download task starts, so rows show no pictures until refresh
	 * runs while online.
	 */
	public boolean isOnline()
	{
	    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected());
	}
	
	public Filter getFilter()
	{
		Filter pronto_filter = new Filter()
		{
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// The new list drives getCount, getItem and getView, and a later refresh downloads
				// only for it.
				items = (ArrayList<PeliculaPronto>)results.values;
				notifyDataSetChanged();
				adap.notifyDataSetChanged();
			}

			protected FilterResults performFiltering(CharSequence constraint)
			{
				// NOTE: this function is *always* called from a background thread, and
				// not the UI thread.

				FilterResults results = new FilterResults();
				ArrayList<PeliculaPronto> filtered = new ArrayList<PeliculaPronto>();
				
				// The snapshot is taken once, so every later query, including an empty one,
				// searches the list as it stood on the first filter call.
				if (orig_items == null)
					orig_items = new ArrayList<PeliculaPronto>(items);

				if (constraint == null || constraint.length() == 0)
				{
					results.count = orig_items.size();
					results.values = orig_items;
				} else
				{
					// Compare lower case strings.
					String filterString = constraint.toString().toLowerCase();
					String filterable;
					
					for (int i = 0; i < orig_items.size(); i++)
					{
						// Case-insensitive substring match on the film name; for example, "sol"
						// keeps "El Sol".
						filterable = orig_items.get(i).getNombre().toLowerCase();
						if (filterable.contains(filterString))
							filtered.add(orig_items.get(i));
					}
					results.count = filtered.size();
					results.values = filtered;
				}
				
				return results;
			}
		};
		return pronto_filter;
	}
}
