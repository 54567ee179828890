package com.nordatix.Cine;

/**
 * One cinema of the chain: its name, where it stands, its phone and its ticket page. The
 * constructor takes the longitude before the latitude.
 */
public class Sala
{
	private String sala;
	private double lon;
	private double lat;
	private String dir;
	private String tel;
	private String ticketLink;

	public Sala(String sala, double lon, double lat, String dir, String tel, String ticketLink)
	{
		this.sala = sala;
		this.lon = lon;
		this.lat = lat;
		this.dir = dir;
		this.tel = tel;
		this.ticketLink = ticketLink;
	}

	public String getSala()
	{
		return sala;
	}

	public double getLon()
	{
		return lon;
	}

	public double getLat()
	{
		return lat;
	}

	public String getDir()
	{
		return dir;
	}

	public String getTel()
	{
		return tel;
	}

	/**
	 * "http://none" marks a cinema without ticket sales.
	 */
	public String getTicketLink()
	{
		return ticketLink;
	}
}
