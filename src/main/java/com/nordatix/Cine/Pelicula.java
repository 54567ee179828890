/*
 * Holds one film's listing data as text fields and lists, plus a downloaded picture, and
 * normalizes several values on the way in or out. The constructors copy what they receive and
 * route the rating, premiere flag, duration and next showing through their setters, so those
 * setters' rules also apply during construction. setProxTanda reduces a comma-separated showing
 * list to the next one relative to the device clock. getTimeDiff and getTimeDiffString turn that
 * choice into a wait time and a Spanish message. The adapters read these getters to fill list rows
 * and store each fetched Bitmap through setPicture.
 */
package com.nordatix.Cine;

import android.graphics.Bitmap;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Pelicula
{
	private String id;
	private String nombre;
	private String foto;
	private String video;
	private String sinopsis;
	
	/**
	 * Single showing time for constructors that take one schedule entry; horarios holds the list
	 * form that other constructors use.
	 */
	private String horario;
	/**
	 * Next showing as chosen by setProxTanda, which is either one entry copied from its input or
	 * "N/A"; the first full constructor stores it as given instead.
	 */
	private String proxTanda;
	private String sala;
	
	private ArrayList<String> horarios;
	private ArrayList<String> salas;
	private ArrayList<String> proxTandas;
	
	/**
	 * Holds "Estrenos" or "Cartelera" after setIsEstreno, not the raw flag.
	 */
	private String isEstreno;
	/**
	 * May arrive with a dot suffix; getCommonID trims it and keeps the trimmed value.
	 */
	private String commonID;
	private String genero;
	private String duracion;
	private String clasificacion;
	private String protagonistas;
	private String director;
	private String productor;
	private String escritor;
	/**
	 * Rating rounded to a half step and stored as text such as "3.5", or "N/A".
	 */
	private String promedio;
	
	private ArrayList <Review> reviews;
	
	/**
	 * Stays null until an adapter's download task sets it; row views leave the image alone while
	 * it is null.
	 */
	private Bitmap picture;
	
	public ArrayList<String> getProxTandas()
	{
		return proxTandas;
	}

	public void setProxTandas(ArrayList<String> proxTandas)
	{
		this.proxTandas = proxTandas;
	}

	/**
	 * The lists are kept by reference, so later changes by the caller show here. isEstreno,
	 * duracion and promedio must be non-null and promedio must parse as a double, or the setter
	 * calls throw.
	 */
	public Pelicula(String id, String nombre, String foto, String video, String sinopsis, String horario, String proxTanda, ArrayList<String> salas, String isEstreno, String commonID, String genero, String duracion, String clasificacion, String protagonistas, String director, String productor, String escritor, String promedio, ArrayList<Review> reviews)
	{
		this.id = id;
		this.nombre = nombre;
		this.foto = foto;
		this.video = video;
		this.sinopsis = sinopsis;
		
		this.horario = horario;
		this.proxTanda = proxTanda;
		
		this.salas = salas;
		
		this.setIsEstreno(isEstreno);
		this.commonID = commonID;
		this.genero = genero;
		this.setDuracion(duracion);
		this.clasificacion = clasificacion;
		this.protagonistas = protagonistas;
		this.director = director;
		this.productor = productor;
		this.escritor = escritor;
		this.setPromedio(promedio);
		
		this.reviews = reviews;
	}
	
	/**
	 * Takes a list of showings instead; horario, proxTanda and isEstreno stay null, so
	 * getIsEstreno returns null for films built here.
	 */
	public Pelicula(String id, String nombre, String foto, String video, String sinopsis, ArrayList<String> horarios, ArrayList<String> salas, String commonID, String genero, String duracion, String clasificacion, String protagonistas, String director, String productor, String escritor, String promedio, ArrayList<Review> reviews)
	{
		this.id = id;
		this.nombre = nombre;
		this.foto = foto;
		this.video = video;
		this.sinopsis = sinopsis;
		
		this.horarios = horarios;
				
		this.salas = salas;
		
		this.commonID = commonID;
		this.genero = genero;
		this.setDuracion(duracion);
		this.clasificacion = clasificacion;
		this.protagonistas = protagonistas;
		this.director = director;
		this.productor = productor;
		this.escritor = escritor;
		this.setPromedio(promedio);
		
		this.reviews = reviews;
	}
	
	/**
	 * Adds the parallel list of next showings; as in the constructor above, isEstreno is never
	 * set.
	 */
	public Pelicula(String id, String nombre, String foto, String video, String sinopsis, ArrayList<String> horarios, ArrayList<String> proxTandas, ArrayList<String> salas, String commonID, String genero, String duracion, String clasificacion, String protagonistas, String director, String productor, String escritor, String promedio, ArrayList<Review> reviews)
	{
		this.id = id;
		this.nombre = nombre;
		this.foto = foto;
		this.video = video;
		this.sinopsis = sinopsis;
		
		this.horarios = horarios;
		this.proxTandas = proxTandas;
				
		this.salas = salas;
		
		this.commonID = commonID;
		this.genero = genero;
		this.setDuracion(duracion);
		this.clasificacion = clasificacion;
		this.protagonistas = protagonistas;
		this.director = director;
		this.productor = productor;
		this.escritor = escritor;
		this.setPromedio(promedio);
		
		this.reviews = reviews;
	}
	
	// Constructor para horarios y salas.
	public Pelicula(ArrayList<String> salas, ArrayList<String> horarios)
	{
		this.salas = salas;
		this.horarios = horarios;
	}
	
	// Constructor para salas con horario.
	public Pelicula(String sala, String horario, String proxTandas, String placeHolder)
	{
		this.sala = sala;
		this.horario = horario;
		this.setProxTanda(proxTandas);
	}

	/**
	 * Fields not passed in, such as duracion and isEstreno, stay null.
	 */
	public Pelicula(String id, String nombre, String foto, String horario, String commonID, String proxTandas, String promedio, String genero, String clasificacion)
	{
		this.id = id;
		this.nombre = nombre;
		this.foto = foto;
		this.horario = horario;
		this.commonID = commonID;
		this.setProxTanda(proxTandas);
		this.setPromedio(promedio);
		this.genero = genero;
		this.clasificacion = clasificacion;
	}
	
	public Pelicula(String id, String nombre, String foto, String commonID, String isEstreno, String genero, String clasificacion, String duracion, String protagonistas, String director, String promedio)
	{
		this.id = id;
		this.nombre = nombre;
		this.foto = foto;

		this.setIsEstreno(isEstreno);
		this.commonID = commonID;
		this.genero = genero;
		this.clasificacion = clasificacion;
		this.setDuracion(duracion);
		this.protagonistas = protagonistas;
		this.director = director;
		this.setPromedio(promedio);
	}
	
	/**
	 * Every other field stays null, so getFoto throws until setFoto supplies a path.
	 */
	public Pelicula(String id, String nombre, String commonID)
	{
		this.id = id;
		this.nombre = nombre;
		this.commonID = commonID;
	}
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getNombre()
	{
		return nombre;
	}
	public void setNombre(String nombre)
	{
		this.nombre = nombre;
	}
	/**
	 * Rewrites the path to the large image: "images/small" becomes "images/big", and paths holding
	 * "images/xbig" or "images/big" return unchanged. Any other path gets "big" inserted right
	 * after "images/", so "images/x.jpg" becomes "images/bigx.jpg". The field itself is not
	 * changed, and a null foto throws.
	 */
	public String getFoto()
	{
		if(foto.contains("images/small")) {
	        return foto.replace("images/small", "images/big");
	    } else if(foto.contains("images/xbig")) {
	        return foto;
	    } else if(foto.contains("images/big")) {
	        return foto;
	    } else {
	    	return foto.replace("images/", "images/big");
	    }
	}
	public void setFoto(String foto)
	{
		this.foto = foto;
	}
	public String getVideo()
	{
		return video;
	}
	public void setVideo(String video)
	{
		this.video = video;
	}
	public String getSinopsis()
	{
		return sinopsis;
	}
	public void setSinopsis(String sinopsis)
	{
		this.sinopsis = sinopsis;
	}
	public String getHorario()
	{
		return horario;
	}
	public void setHorario(String horario)
	{
		this.horario = horario;
	}
	public String getProxTanda()
	{
		return proxTanda;
	}
	/**
	 * The current time and each entry are rebuilt as 24-hour "HH:mm" dates on the same base day,
	 * and each entry is parsed for its leading digits only. Twelve is then added unless the entry
	 * carries "AM". With the clock at 8:10 PM, d1 is 20:10 and "7:30 PM,9:45 PM" gives 19:30,
	 * which is not later, then 21:45, which is, so "9:45 PM" is stored. If no entry qualifies,
	 * "N/A" is stored.
	 */
	public void setProxTanda(String tandas)
	{
		String closestTime = "N/A";
		
		Calendar calendar = Calendar.getInstance();
	    // HOUR counts 0–11, so AM_PM is read separately to rebuild a 24-hour value.
	    int hour = calendar.get(Calendar.HOUR);
	    int minute = calendar.get(Calendar.MINUTE);
	    int amPm = calendar.get(Calendar.AM_PM);
	    
		Date d1 = new Date();
		Date d2 = new Date();
		
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		
		try
		{
			if (amPm == Calendar.AM)
			{
				if (hour == 12)
					hour = 0;
			} else
				if (hour != 12)
					hour += 12;
			
			d1 = format.parse(hour + ":" + minute);
			
			if (tandas != "0")
			{
				Calendar tempCal = Calendar.getInstance();
				// pmEncontrado records that an earlier or current entry was a PM showing.
				boolean pmEncontrado = false;
				
				String[] listaTandas = tandas.split(",");
				
				for (String t : listaTandas)
				{
					if (!pmEncontrado && t.contains("PM"))
						pmEncontrado = true;
					try
					{
						tempCal.setTime(format.parse(t));
	
						hour = tempCal.get(Calendar.HOUR);
						minute = tempCal.get(Calendar.MINUTE);
						
						if (t.contains("AM"))
						{
							if (hour == 12)
								hour = 0;
						} else
							if (hour != 12)
								hour += 12;
						
						// "12:15 AM" parses to HOUR 0 and stays 0, while "12:30 PM" also parses to
						// 0 and becomes 12, so both ends of the day order correctly.
						d2 = format.parse(hour + ":" + minute);
						
						// La primera tanda posterior a la hora actual, o una de madrugada tras las de la tarde.
						if (d1.before(d2))
						{
							closestTime = t;
							break;
						} else if (d1.after(d2) && pmEncontrado && t.contains("AM"))
						{
							closestTime = t;
							break;
						}
					} catch (ParseException e) { }
				}
			}
			// Reached only when the current time parsed; otherwise the outer catch leaves
			// proxTanda at its previous value.
			proxTanda = closestTime;
		} catch (ParseException e) { }
	}
	public ArrayList<String> getSalas()
	{
		return salas;
	}
	public void setSalas(ArrayList<String> salas)
	{
		this.salas = salas;
	}
	public ArrayList<String> getHorarios()
	{
		return horarios;
	}
	public void setHorarios(ArrayList<String> horarios)
	{
		this.horarios = horarios;
	}
	public String getIsEstreno()
	{
		return isEstreno;
	}
	public void setIsEstreno(String isEstreno)
	{
		// Any value other than "1", ignoring case, maps to "Cartelera"; null throws.
		if (isEstreno.equalsIgnoreCase("1"))
			this.isEstreno = "Estrenos";
		else
			this.isEstreno = "Cartelera";
	}
	public String getCommonID()
	{
		// Cuts at the first dot and writes the result back, so "123.0" becomes "123" for this call
		// and every later one; a null commonID throws.
		if (commonID.contains("."))
			setCommonID(commonID.substring(0, (commonID.indexOf("."))));
		
		return commonID;
	}
	public void setCommonID(String commonID)
	{
		this.commonID = commonID;
	}
	public String getGenero()
	{
		return genero;
	}
	public void setGenero(String genero)
	{
		this.genero = genero;
	}
	public String getDuracion()
	{
		return duracion;
	}
	public void setDuracion(String duracion)
	{
		// A lone "." becomes "N/A"; null throws.
		if (duracion.equalsIgnoreCase("."))
			this.duracion = "N/A";
		else
			this.duracion = duracion;
	}
	public String getClasificacion()
	{
		return clasificacion;
	}
	public void setClasificacion(String clasificacion)
	{
		this.clasificacion = clasificacion;
	}
	public String getProtagonistas()
	{
		return protagonistas;
	}
	public void setProtagonistas(String protagonistas)
	{
		this.protagonistas = protagonistas;
	}
	public String getDirector()
	{
		return director;
	}
	public void setDirector(String director)
	{
		this.director = director;
	}
	public String getProductor()
	{
		return productor;
	}
	public void setProductor(String productor)
	{
		this.productor = productor;
	}
	public String getEscritor()
	{
		return escritor;
	}
	public void setEscritor(String escritor)
	{
		this.escritor = escritor;
	}

	public String getPromedio()
	{
		return promedio;
	}

	public void setPromedio(String promedio)
	{
		// Rounds to the nearest half on a 0–5 scale, with exact quarter points going down. For
		// example, 3.3 gives "3.5", 3.25 gives "3.0" and 7 is clamped to "5.0". Only an exact 0
		// yields "N/A", while 0.1 stores "0.0". Text that is not a number throws
		// NumberFormatException.
		double promedioD = Double.parseDouble(promedio), promedioFinal = 0;
		
		if (promedioD <= 0.25)
			promedioFinal = 0;
		else if (promedioD > 0.25 && promedioD <= 0.75)
			promedioFinal = .5;
		else if (promedioD > 0.75 && promedioD <= 1.25)
			promedioFinal = 1;
		else if (promedioD > 1.25 && promedioD <= 1.75)
			promedioFinal = 1.5;
		else if (promedioD > 1.75 && promedioD <= 2.25)
			promedioFinal = 2;
		else if (promedioD > 2.25 && promedioD <= 2.75)
			promedioFinal = 2.5;
		else if (promedioD > 2.75 && promedioD <= 3.25)
			promedioFinal = 3;
		else if (promedioD > 3.25 && promedioD <= 3.75)
			promedioFinal = 3.5;
		else if (promedioD > 3.75 && promedioD <= 4.25)
			promedioFinal = 4;
		else if (promedioD > 4.25 && promedioD <= 4.75)
			promedioFinal = 4.5;
		else if (promedioD > 4.75 && promedioD <= 5.0)
			promedioFinal = 5;
		else
			promedioFinal = 5;
		
		if (promedioD == 0)
			this.promedio = "N/A";
		else
			this.promedio = String.valueOf(promedioFinal);
	}

	public ArrayList<Review> getReviews()
	{
		return reviews;
	}

	public void setReviews(ArrayList<Review> reviews)
	{
		this.reviews = reviews;
	}
	
	public Bitmap getPicture()
	{
		return picture;
	}
	
	public void setPicture(Bitmap picture)
	{
		this.picture = picture;
	}
	
	public String getSala()
	{
		return sala;
	}
	
	public void setSala(String sala)
	{
		this.sala = sala;
	}
	
	/**
	 * Milliseconds between now and proxTanda placed on today's date, or on tomorrow's for an AM
	 * showing chosen after noon, sign dropped. Returns Long.MAX_VALUE when proxTanda does not
	 * parse, as with "N/A".
	 */
	public long getTimeDiff()
	{
		long timeDiffFinal = Long.MAX_VALUE;
		
		try
		{
			Calendar tempCal = Calendar.getInstance();
			
			Date date = new Date();
		    Timestamp currentTimeStamp = new Timestamp(date.getTime());
		    
		    tempCal.setTime(currentTimeStamp);
		    
		    // Today's date parts are saved before tempCal is reused, because the parsed showing
		    // carries only a time on the parser's default date.
		    int currentYear = tempCal.get(Calendar.YEAR);
		    int currentMonth = tempCal.get(Calendar.MONTH);
		    int currentDay = tempCal.get(Calendar.DAY_OF_MONTH);
		    int currentAmPm = tempCal.get(Calendar.AM_PM);
		    
			// Unlike setProxTanda, this format needs the AM/PM marker, read in English as written.
			SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
			
			tempCal.setTime(format.parse(getProxTanda()));
			
			tempCal.set(Calendar.YEAR, currentYear);
			tempCal.set(Calendar.MONTH, currentMonth);
			tempCal.set(Calendar.DAY_OF_MONTH, currentDay);
			// An AM showing that is next while it is already PM is the one after midnight.
			if (currentAmPm == Calendar.PM && tempCal.get(Calendar.AM_PM) == Calendar.AM)
				tempCal.add(Calendar.DAY_OF_MONTH, 1);
			
			Date newDate = tempCal.getTime();
			Timestamp dateTimeStamp = new Timestamp(newDate.getTime());
			
			// At 8:10 PM with proxTanda "09:45 PM" the difference is 5,700,000 ms.
			long timeDiff = dateTimeStamp.getTime() - currentTimeStamp.getTime();
			
			timeDiffFinal = Math.abs(timeDiff);
		} catch (ParseException e) { }
		
		return timeDiffFinal;
	}
	
	public String getTimeDiffString()
	{
		String msg = "";
		
		long timeDiff = getTimeDiff();
		
		// This is the sentinel getTimeDiff returns when proxTanda does not parse, for example
		// "N/A".
		if (timeDiff == Long.MAX_VALUE)
			msg = "No hay más tandas por el día de hoy.";
		else
		{
		    // Whole seconds are split into hours and leftover minutes rounded up. For example,
		    // 5,430,000 ms gives 5430 s, which is 1 hour with 2030 s left, and ceil(33.8) gives 34
		    // minutes.
		    int seconds = (int) timeDiff / 1000;
		    int hours = seconds / 3600;
		    seconds = seconds % 3600;
		    int minutes = (int) Math.ceil(seconds / 60.0);
		    
		    if (hours > 0)
		    	msg = "La película comienza en " + hours + " hora(s) y " + minutes + " minuto(s).";
		    else
		    	msg = "La película comienza en " + minutes + " minuto(s).";
		}
		
		return msg;
	}
}
