/*
 * Callback contract for ClippedMapLayer's shared clipping routine: it receives the already-clipped
 * size and rectangle and must render only that area.
 */
package com.garteren.wms.layer;

import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.util.Map;

public interface ClippedBuildImage {

	WMSImage clippedBuildImage(RequestData req,
			Map<String, String> params, Size size, RectD rect,
			ImageFormat format, boolean transparent, int bgColor, String srs )
			throws LayerException;

}
