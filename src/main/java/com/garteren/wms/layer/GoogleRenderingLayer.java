/*
 * Map layer configured with a required API key. Its buildImage converts the requested Mercator
 * corners to smart units and then throws UnsupportedOperationException.
 */
package com.garteren.wms.layer;

import com.garteren.webcomponent.map.CoordUtil;
import com.garteren.webcomponent.map.GoogleMapsLoader;
import com.garteren.webcomponent.map.Point;
import com.garteren.wms.ConfigurationException;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class GoogleRenderingLayer
	extends AbstractMapLayer
	implements MapLayer
{
	
	private String apiKey;

	@Override
	public WMSImage buildImage(
			RequestData req, Map<String,String> params, Size size, RectD rect, ImageFormat format,
			boolean transparent, int bgColor, String srs )
		throws LayerException
	{
		// The corners passed on are left-bottom and right-top, so the rectangle's bottom edge
		// pairs with left and its top edge with right.
		Point mercLeftBottom = new Point(rect.left,  rect.bottom);
		Point mercRightTop = new Point(rect.right, rect.top);

		//Convert from merc coordinates to su coordinates
		Point suLeftBottom = CoordUtil.mercator2SmartUnit(mercLeftBottom);
		Point suRightTop = CoordUtil.mercator2SmartUnit(mercRightTop);

		HttpClient httpClient = null;
		boolean bTrue = true;
		if (bTrue)
			throw new UnsupportedOperationException();
		
		try
		{
			BufferedImage googleImage = GoogleMapsLoader.getMapImage(httpClient, apiKey, suLeftBottom, suRightTop, size.cx, size.cy, false );
			return new WMSImage(googleImage, true);
		}
		catch (Exception ex )
		{
			throw new LayerException(ex.getMessage(), ex);
		}
	}
	
	
	public final String getApiKey()
	{
		return apiKey;
	}
	public final void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}
	
	
	@Override
	public void validateConfiguration()
		throws ConfigurationException
	{
		super.validateConfiguration();
		// The name and description checks run first, so a missing name is reported before a
		// missing key.
		if (apiKey == null)
			throw new ConfigurationException("Google API key is required");
	}

}
