/*
 * Map layer that renders several other configured layers together by handing them to a
 * MultiLayerRenderer. Its children come from a comma-separated layers property, resolved by name
 * through the LayerAccess registry. The resolved array is cached on first use, normally during
 * validateConfiguration.
 */
package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.util.Map;

public class CombinedLayer
	extends AbstractMapLayer
	implements MapLayer
{
	
	private String layers = null;
	private boolean allowTransparency = true;
	private ImageFormat overwriteImageFormat = null;
	private boolean overwriteBaseLayer = false;
	/**
	 * Cached result of resolving layers; stays null until getLayers first succeeds.
	 */
	private MapLayer[] mapLayers;
	
	
	public final void setLayers(String layers)
	{
		this.layers = layers;
	}

	/**
	 * Parses the string of child layer names and builds the MapLayer array once,
	 * returning this same array on subsequent calls to getLayers().
	 */
	public MapLayer[] getLayers()
	{
		if (mapLayers == null)
		{
			String[] names = layers.split("\\,");
			MapLayer[] l = new MapLayer[names.length];
			for (int c=0; c<names.length; c++)
			{
				// Names are trimmed, so "a, b" resolves a and b. An unknown name throws and leaves
				// the cache unset.
				MapLayer ml = LayerAccess.getInstance().getLayerByName(names[c].trim());
				if (ml == null)
					throw new RuntimeException("unknown layer "+names[c]);
				l[c] = ml;
			}
			mapLayers = l;
		}
		return mapLayers;
	}
	
	
	@Override
	public void validateConfiguration()
		throws ConfigurationException
	{
		super.validateConfiguration();
		try
		{
			// Resolves the children here, so unknown names or a missing layers property fail at
			// configuration time as a ConfigurationException. LayerAccess validates only after
			// registering every listed layer, so children may be declared in any order.
			getLayers();
		}
		catch (Exception ex)
		{
			throw new ConfigurationException(ex);
		}
	}
	
	
	@Override
	public WMSImage buildImage(
			RequestData req, Map<String,String> params, Size size, RectD rect,
			ImageFormat format, boolean transparent, int bgColor, String srs )
		throws LayerException
	{
		// A new renderer is built for each request from the cached children and the three override
		// settings.
		MultiLayerRenderer renderer = new MultiLayerRenderer(
		                                getLayers(), allowTransparency, 
		                                overwriteImageFormat, overwriteBaseLayer);
		return renderer.buildImage(req, params, size, rect, format, transparent, bgColor, srs);
	}


	public String getAllowTransparency()
	{
		return ""+allowTransparency;
	}
	public void setAllowTransparency(String allowTransparency)
	{
		// Only a trimmed, case-insensitive "true" enables transparency. Null or any other text
		// disables it, even though the field starts as true.
		this.allowTransparency = ((allowTransparency != null) && ("true".equalsIgnoreCase(allowTransparency.trim())));
	}
	
	public String getOverwriteImageFormat()
	{
		return (overwriteImageFormat != null) ? (""+overwriteImageFormat) : "";	
	}
	public void setOverwriteImageFormat(String fmt)
	{
		this.overwriteImageFormat = ImageFormat.tryParse(fmt, true);
	}
	
	public String getOverwriteBaseLayer()
	{
		return ""+overwriteBaseLayer;
	}
	public void setOverwriteBaseLayer(String overwrite)
	{
		// Null is read as "false"; only a trimmed, case-insensitive "true" enables overwriting.
		this.overwriteBaseLayer = ((overwrite == null) ? "false" : overwrite)
			.trim().equalsIgnoreCase("true");
	}

}
