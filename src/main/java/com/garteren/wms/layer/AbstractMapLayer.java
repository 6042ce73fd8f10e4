package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.WMSImage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public abstract class AbstractMapLayer
	implements MapLayer
{
	private String name;
	private String description;
	private File confFolder;
	
	public File getConfFolder()
	{
		return confFolder;
	}
	public void setConfFolder(File confFolder)
	{
		this.confFolder = confFolder;
	}

	/**
	 * Try to find the setter method for the specified property by searching in
	 * this layer implementation using reflection (case-insensitive).
	 */
	private final Method findSetter(String property)
	{
		// getMethods() returns only public methods, inherited ones included, in no particular
		// order. The first case-insensitive name match wins, so overloaded setters sharing a name
		// are picked arbitrarily.
		Method[] methods = getClass().getMethods();
		for (int i=0; i<methods.length; i++)
		{
			Method m = methods[i];
			String name = m.getName().toLowerCase();
			if (("set"+property.toLowerCase()).equals(name))
				return m;
		}
		return null;
	}
	
	
	/**
	 * Returns the position in the specified property where digits begin or null
	 * if no digits are part of the end of the property's name.
	 */
	public final Integer findIndexPosition(String property)
	{
		int i;
		// Walks back over trailing digits. For "layer12" this gives 5, and for "layer" (7) or the
		// all-digit "12" (0) it gives null.
		for (i=property.length(); (i > 0) && ((property.charAt(i-1) >= '0') && (property.charAt(i-1) <= '9')); i--);
		if ((i == 0) || (i == property.length()))
			return null;
		return i;
	}
	
	
	@Override
	public final void setProperty(String property, String value)
		throws ConfigurationException
	{
		Integer index = null;
		Method setter = findSetter(property);
		// The index form is tried only when the plain name has no setter. index first holds the
		// split position, then the parsed number.
		if ( (setter == null) && ((index = findIndexPosition(property)) != null) )
		{
			//setter could not be found because the property seems to require an index,
			//e.g. "layer12"
			try
			{
				setter = findSetter(property.substring(0, index));
				// A digit run too long for an int fails here and ends as "no setter found".
				index = Integer.parseInt(property.substring(index));
			}
			catch (Exception ex)
			{
				setter = null;
			}
		}
		
		if (setter == null)
			throw new ConfigurationException("no setter found for property "+property);
		
		try
		{
			// Indexed setters take (index, value), and plain ones take only (value).
			if (index != null)
				setter.invoke(this, index, value);
			else
				setter.invoke(this, value);
		}
		catch (Exception ex)
		{
			throw new ConfigurationException("error calling setter for property "+property, ex);
		}
	}
	
	
	@Override
	public final String getName()
	{
		return name;
	}
	public final void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public final String getDescription()
	{
		return description;
	}
	public final void setDescription(String description)
	{
		this.description = description;
	}
	
	
	@Override
	public void validateConfiguration()
		throws ConfigurationException
	{
		if (getName() == null)
			throw new ConfigurationException("Layer must have a name");
		if (getDescription() == null)
			throw new ConfigurationException("Layer must have a description");
	}

	@Override
	public WMSImage buildTile(
			RequestData req, List<String> params, ImageFormat format, int x, int y, int z ) throws LayerException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
