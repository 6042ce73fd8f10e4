package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.util.List;
import java.util.Map;

/**
 * Defines the service API for all map layer implementations.
 */
public interface MapLayer
{
	
	/**
	 * LayerAccess calls this once per "<layer>.<prop>" key with the prefix stripped. "name" comes
	 * first, and "type" is never passed.
	 */
	public void setProperty(String property, String value)
		throws ConfigurationException;
	
	
	public String getName();
	
	
	public String getDescription();
	
	
	/**
	 * Validate the properties for this layer. This method is called after
	 * setter methods have been called on all properties.
	 */
	public void validateConfiguration()
		throws ConfigurationException;
	
	
	/**
	 * rect is in srs units and size is in pixels. ClippedMapLayer fills uncovered areas with
	 * bgColor unless transparent.
	 */
	public WMSImage buildImage(
			RequestData req, Map<String,String> params, Size size, RectD rect, ImageFormat format,
			boolean transparent, int bgColor, String srs )
		throws LayerException;

	/**
	 * Builds an image tile by zoom level and column/row indices.
	 *
	 * @param req - the request data
	 * @param indices - the list of indices specified for the tile
	 * @param format - the desired image format
	 * @param x - the x-coordinate
	 * @param y - the y-coordinate
	 * @param z - the zoom level
	 * @return the tile image
	 * @throws LayerException if the tile cannot be built
	 * @throws UnsupportedOperationException if the layer does not support tiles
	 */
	public WMSImage buildTile(
			RequestData req, List<String> indices, ImageFormat format,
			int x, int y, int z )
		throws LayerException, UnsupportedOperationException;
	
}
