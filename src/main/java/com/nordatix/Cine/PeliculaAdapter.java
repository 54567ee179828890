/*
 * Shows Pelicula objects in list rows and narrows them by name, while a background task fills in
 * each film's picture. items is the list every read method uses, and the filter replaces it with a
 * subset of orig_items, a snapshot taken on the first filter call. Image downloads start in the
 * constructor and in refresh, but only with an active network. Each finished picture triggers
 * notifyDataSetChanged on this adapter and on the SectionedAdapter passed in, so both redraw.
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

public class PeliculaAdapter extends ArrayAdapter<Pelicula> implements Filterable
{
	/**
	 * items starts as the constructor's list and is later replaced by filter results; orig_items
	 * stays null until the first filter call copies items.
	 */
	ArrayList<Pelicula> items, orig_items;
	SectionedAdapter adap;

	public PeliculaAdapter(Context context, int textViewResourceId, ArrayList<Pelicula> objects, SectionedAdapter adap)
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
	 * Reads items, so the count follows filtering rather than the list given to the superclass.
	 */
	public int getCount()
	{
		return items.size();
	}

	public Pelicula getItem(int i)
	{
		return items.get(i);
	}
	
	public ArrayList<Pelicula> getAll()
	{
		return items;
	}
	
	/**
	 * Reuses convertView when given and puts a Spanish label before each text field; the image is
	 * set only once the film has a downloaded picture.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.pelicula_item, null);
		}
		
		Pelicula p = items.get(position);
		
		if (p != null)
		{
			TextView nombre = (TextView)v.findViewById(R.id.pelicula);
			TextView genero = (TextView)v.findViewById(R.id.genre);
			TextView clasificacion = (TextView)v.findViewById(R.id.rating);
			TextView duracion = (TextView)v.findViewById(R.id.duration);
			TextView promedio = (TextView)v.findViewById(R.id.promedioNum);
			ImageView foto = (ImageView)v.findViewById(R.id.foto);
			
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
			
			if (promedio != null)
			{
				promedio.setText(p.getPromedio());
			}
		}
		
		return v;
	}
	
	/**
	 * Iterates the list it was given at start, even if filtering later swaps items. An IOException
	 * leaves only that entry without a picture until refresh.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{
		ArrayList<Pelicula> pel;
		ArrayList<Pelicula> downloaded_pel = new ArrayList<Pelicula>();
		
		public DownloadImageTask(ArrayList<Pelicula> pel)
		{
			this.pel = pel;
		}
	     
	    protected Bitmap doInBackground(String... urls)
	    {
	    	Bitmap bmp = null;
				// Reuse checks only the latest download (index 0 of downloaded_pel). Entries
				// sharing a commonID avoid a second fetch only when they follow each other. A
				// reused picture skips the download below. A failed download leaves only that film
				// without a picture, and the loop goes on.
				for (Pelicula p : pel)
				{
					try
					{
					// Reutiliza la imagen de la última película descargada si es la misma.
					if (downloaded_pel.size() > 0 && p.getCommonID().equalsIgnoreCase(downloaded_pel.get(0).getCommonID()))
					{
						p.setPicture(downloaded_pel.get(0).getPicture());
						
						((MainActivity)getContext()).runOnUiThread(new Runnable()
						{
							public void run()
							{
								notifyDataSetChanged();
								adap.notifyDataSetChanged();
							}
						});
					}
					
					if (p.getPicture() == null)
					{
						// getFoto supplies the large-image URL, so the fetch uses the rewritten
						// path, not the stored one.
						URL url_value = new URL(p.getFoto());
						InputStream in = (InputStream)url_value.getContent();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
	
						p.setPicture(bmp);
						
						// Inserting at index 0 makes this film the one the next entry is compared
						// with.
						downloaded_pel.add(0, p);
						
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
		 * Runs on the UI thread after the loop, giving one last redraw of both adapters.
		 */
		protected void onPostExecute(Bitmap result)
		{
			notifyDataSetChanged();
			adap.notifyDataSetChanged();
			
	        cancel(true);
	    }
	}
	
	/**
	 * Returns false when there is no active network, in which case no download task starts and
	 * rows show no pictures.
	 */
	public boolean isOnline()
	{
	    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected());
	}
	
	public Filter getFilter()
	{
		Filter cartelera_filter = new Filter()
		{
			// Swapping items changes what getCount, getItem and getView read, and a later refresh
			// downloads only for the shown subset.
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				items = (ArrayList<Pelicula>)results.values;
				notifyDataSetChanged();
				adap.notifyDataSetChanged();
			}

			protected FilterResults performFiltering(CharSequence constraint)
			{
				// NOTE: this function is *always* called from a background thread, and
				// not the UI thread.

				FilterResults results = new FilterResults();
				ArrayList<Pelicula> filtered = new ArrayList<Pelicula>();
				
				// Only the first call takes the snapshot; later calls filter that snapshot, so
				// films added to items afterwards are not searched.
				if (orig_items == null)
					orig_items = new ArrayList<Pelicula>(items);
				
				// An empty or null query restores the full snapshot.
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
						// Keeps any film whose name contains the query, ignoring case; for
						// example, "mar" matches "Marte".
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
		return cartelera_filter;
	}
}
