/*
 * Holds one coming film as parsed from the server reply, with every text field kept as given and
 * the poster bitmap added afterwards.
 */
package com.nordatix.Cine;

import android.graphics.Bitmap;

/**
 * A coming film, as the Próximamente tab lists it and ProntoActivity shows it. The release date is
 * text in the form dd/MM/yyyy.
 */
public class PeliculaPronto
{
	private String nombre;
	private String foto;
	private String video;
	private String sinopsis;
	private String fechaEstreno;
	private String genero;
	private String duracion;
	private String clasificacion;
	private String protagonistas;
	private String director;

	/**
	 * Null until setPicture is called. AdaptersTest expects it to stay null when the poster
	 * download fails, so code reading it must allow for that.
	 */
	private Bitmap picture;

	/**
	 * Argument order follows the JSON keys read in MainActivity, with the release date fifth and
	 * duration before rating; swapping two strings compiles but mislabels the fields.
	 */
	public PeliculaPronto(String nombre, String foto, String video, String sinopsis, String fechaEstreno, String genero, String duracion, String clasificacion, String protagonistas, String director)
	{
		this.nombre = nombre;
		this.foto = foto;
		this.video = video;
		this.sinopsis = sinopsis;
		this.fechaEstreno = fechaEstreno;
		this.genero = genero;
		this.duracion = duracion;
		this.clasificacion = clasificacion;
		this.protagonistas = protagonistas;
		this.director = director;
	}

	public String getNombre()
	{
		return nombre;
	}
	public String getFoto()
	{
		return foto;
	}
	public String getVideo()
	{
		return video;
	}
	public String getSinopsis()
	{
		return sinopsis;
	}
	public String getFechaEstreno()
	{
		return fechaEstreno;
	}
	public String getGenero()
	{
		return genero;
	}
	public String getDuracion()
	{
		return duracion;
	}
	public String getClasificacion()
	{
		return clasificacion;
	}
	public String getProtagonistas()
	{
		return protagonistas;
	}
	public String getDirector()
	{
		return director;
	}

	public Bitmap getPicture()
	{
		return picture;
	}

	public void setPicture(Bitmap picture)
	{
		this.picture = picture;
	}
}
