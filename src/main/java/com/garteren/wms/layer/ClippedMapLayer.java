/*
 * Wraps another map layer so it draws only inside a fixed rectangle given in a known CRS. A
 * request enters through buildImage and goes into the static clippedBuildImage routine. That
 * routine reprojects the clip rectangle into the request's srs and intersects it with the
 * requested bounds. It then calls back through the ClippedBuildImage interface to render just the
 * overlapping part. The partial image is pasted at its offset into a full-size canvas.
 */
package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.KnownCrs;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.ImageTransformer;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.util.List;
import java.util.Map;

public class ClippedMapLayer implements MapLayer, ClippedBuildImage {

	/**
	 * Pixels covered by each sample point when the clip rectangle is reprojected; see numSamples.
	 */
	private static final int SAMPLE_SIZE = 16;

	private final RectD clipRect;
	private final KnownCrs clipCrs;
	private final MapLayer mapLayer;

	public ClippedMapLayer( MapLayer layer, RectD clipRect, KnownCrs crs ) {
		this.clipRect = clipRect;
		this.clipCrs = crs;
		this.mapLayer = layer;
	}

	/**
	 * Ceiling division by SAMPLE_SIZE, e.g. 100 px gives (100+15)/16 = 7 sample points.
	 */
	private static int numSamples(int size) {
		return (size + SAMPLE_SIZE - 1) / SAMPLE_SIZE;
	}

	/**
	 * Transforms the clip rectangle, which is specified in <clipCrs>, to the crs <crs>,
	 * yielding the bounds of the rectangle in the new frame of reference.
	 * The number of sample points per axis depends on the image size.
	 */
	private static RectD getClipRect(RectD clipRect, KnownCrs clipCrs, String crs, Size size)
			throws LayerException {
		final RectD clippedRect;
		try {
			KnownCrs.Transformer t = KnownCrs.getTransformer(clipCrs, KnownCrs.lookup(crs));
			// Any exception from the CRS lookup or the bounds transform is wrapped as
			// LayerException.
			clippedRect = ImageTransformer.transformBounds(clipRect, numSamples(size.cx), numSamples(size.cy), 0.0, t);
		} catch (Exception e) {
			throw new LayerException("failed to transform clip rectangle", e);
		}
		return clippedRect;
	}

	@Override
	public WMSImage buildImage( RequestData req, Map<String,String> params, Size size, RectD rect, ImageFormat format,
			boolean transparent, int bgColor, String srs ) throws LayerException {

		// Passing this routes the clipped render back to the instance clippedBuildImage below,
		// which delegates to the wrapped layer.
		return clippedBuildImage(this, clipRect, clipCrs, req, params, size, rect, format, transparent, bgColor, srs);
	}

	@Override
	public WMSImage clippedBuildImage( RequestData req, Map<String,String> params, Size size, RectD rect, ImageFormat format,
			boolean transparent, int bgColor, String srs ) throws LayerException {

		// Calls the wrapped layer directly, not this.buildImage, so clipping is applied once and
		// does not recurse.
		return mapLayer.buildImage(req, params, size, rect, format, transparent, bgColor, srs);
	}

	/**
	 * Common clipping logic for map layers.
	 */
	public static WMSImage clippedBuildImage( ClippedBuildImage buildImage, RectD clipRect, KnownCrs clipSrs,
			RequestData req, Map<String,String> params, Size size, RectD rect, ImageFormat format,
			boolean transparent, int bgColor, String srs ) throws LayerException {

		clipRect = getClipRect(clipRect, clipSrs, srs, size);

		/*
		 * drawRect: area of image rect which overlaps with drawn area
		 */
		RectD drawRect = rect.intersect(clipRect);

		/*
		 * Clipped area not visible: return an empty image.
		 */
		if (drawRect.getWidth() < 0.0001 || drawRect.getHeight() < 0.0001) {

			// With no overlap wider or taller than 0.0001 units, the result is a blank full-size
			// image with no background colour when transparent.
			return new WMSImage(size, transparent ? null : bgColor);
		}
		else {
			/*
			 * Compute image size to be passed to buildImage() (if clipped area is visible).
			 */
			Size size_clipped = new Size(
					(int)(drawRect.getWidth() * size.cx / rect.getWidth() + 0.5),
					(int)(drawRect.getHeight() * size.cy / rect.getHeight() + 0.5));

			// The clipped pixel size scales with the overlap and is rounded. An overlap 400 wide
			// in a 1000-wide request at 256 px gives (int)(102.4+0.5) = 102.
			WMSImage innerImage = buildImage.clippedBuildImage(req, params, size_clipped, drawRect,
					format, transparent, bgColor, srs);

			// When the overlap equals the whole request, the inner image already has full size and
			// needs no canvas.
			if (Math.abs(rect.getWidth() - drawRect.getWidth()) < 0.0001 &&
					Math.abs(rect.getHeight() - drawRect.getHeight()) < 0.0001) {

				return innerImage;
			}
			else {
				final WMSImage image = new WMSImage(size, transparent ? null : bgColor);
				// Offsets are measured from the left edge and from the top edge, since map y grows
				// upward while pixel rows grow downward. A drawRect.top 50 below rect.top in a
				// 1000-tall, 256 px request gives y = 13.
				int x = (int)((drawRect.left - rect.left) * size.cx / rect.getWidth() + 0.5);
				int y = (int)((rect.top - drawRect.top) * size.cy / rect.getHeight() + 0.5);
				image.draw(innerImage, x, y, true);
				return image;
			}
		}
	}

	@Override
	public String getDescription() {
		// Both the name and the description are this class's simple name, not those of the wrapped
		// layer.
		return getClass().getSimpleName();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void setProperty(String property, String value) throws ConfigurationException {
	}

	@Override
	public void validateConfiguration() throws ConfigurationException {
	}

	@Override
	public WMSImage buildTile(
			RequestData req, List<String> params, ImageFormat format, int x, int y, int z ) throws LayerException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
