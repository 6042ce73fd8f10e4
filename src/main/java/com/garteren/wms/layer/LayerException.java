/*
 * Exception raised by map layers. It can carry a list of causes, a server response code with its
 * description, and the name of the failing layer; getCause collapses the list into one throwable.
 */
package com.garteren.wms.layer;

import java.util.ArrayList;

public class LayerException
	extends Exception
{

	private static final long serialVersionUID = -2876580949683855098L;
	/**
	 * Extra causes; getCause prefers these over the standard cause.
	 */
	private ArrayList<Throwable> causes = new ArrayList<Throwable>();
	private Integer code = null;
	private String description = null;
	private String layerName = null;


	public LayerException()
	{
		super();
	}

	public LayerException( Exception ex )
	{
		super(ex.getMessage(), ex);
		// The wrapped exception is kept as the Throwable cause; only its own cause is listed.
		if ( ex.getCause() != null )
			causes.add(ex.getCause());
	}
	
	public LayerException( String message, Throwable cause )
	{
		// The cause is stored only in the list, not as the standard cause, and getCause returns it
		// from there.
		super(message);
		if ( cause != null )
			causes.add(cause);
	}
	
	public LayerException( String message, Throwable[] causes )
	{
		super(message);
		// A null array or null entries are skipped.
		for ( int i=0; ((causes != null) && (i<causes.length)); i++ )
		{
			if ( causes[i] != null )
				this.causes.add(causes[i]);
		}
	}

	public LayerException( String message )
	{
		super(message);
	}
	
	public LayerException( int code, String description )
	{
		// Code 503 with "Service Unavailable" gives "server returned response code 503 (Service
		// Unavailable)".
		super("server returned response code "+code+" ("+description+")");
		this.code = code;
		this.description = description;
	}
	
	public LayerException( Throwable cause )
	{
		// The causes list stays empty, so the getCause override falls back on the passed cause.
		super(cause);
	}
	
	public Throwable[] getCauses()
	{
		// Returns null rather than an empty array when no causes are listed.
		if ( causes.size() == 0 )
			return null;
		
		return causes.toArray(new Throwable[causes.size()]);
	}
	
	@Override
	public synchronized Throwable getCause()
	{
		if ( causes.size() == 0 )
			return super.getCause();
		
		if ( causes.size() == 1 )
			return causes.get(0);
		
		// With two or more causes a fresh summary exception is returned, so the stored causes can
		// be reached only through getCauses.
		return new Exception("Multiple exceptions occurred while processing this request.");
	}
	
	public Integer getCode()
	{
		return code;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getLayerName()
	{
		return layerName;
	}
	public void setLayerName( String layerName )
	{
		this.layerName = layerName;
	}
}
