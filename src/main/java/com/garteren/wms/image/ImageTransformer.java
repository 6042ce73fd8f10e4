/*
 * Plans and performs reprojection of a map image. The constructor works out which bounding box and
 * pixel size to request from a backend in its own CRS, and transformBackendImage warps the
 * returned image onto the requested grid. When both CRS objects are the same reference, no warping
 * happens and the backend box and size are the requested ones. Morphing maps pixels through
 * backendBBox, so adaptBackendBboxToBackendResponse has to run before transformBackendImage when
 * the backend answered with another extent.
 */
package com.garteren.wms.image;

import com.garteren.wms.KnownCrs;

import org.apache.log4j.Logger;

public class ImageTransformer {

	private static final Logger logger = Logger.getLogger(ImageTransformer.class);

	private static final int TRANSFORM_GRID_SIZE = 16;
	private static final boolean LINEAR_INTERPOLATION = true;
	private static final double defaultMaxEnlargement = 2;

	KnownCrs requestedCrs;
	KnownCrs backendCrs;
	RectD requestedBBox;
	RectD backendBBox;
	Size requestedSize;
	Size backendSize;
	KnownCrs.Transformer trans;
	boolean isIdentical = false;


	public ImageTransformer(KnownCrs requestedCrs, KnownCrs backendCrs, RectD requestedBBox, Size requestedSize) {
		this(requestedCrs, backendCrs, requestedBBox, requestedSize, null, defaultMaxEnlargement);
	}

	public ImageTransformer(KnownCrs requestedCrs, KnownCrs backendCrs, RectD requestedBBox, Size requestedSize, Size maxBackendImageSize) {
		this(requestedCrs, backendCrs, requestedBBox, requestedSize, maxBackendImageSize, defaultMaxEnlargement);
	}

	public ImageTransformer(KnownCrs requestedCrs, KnownCrs backendCrs, RectD requestedBBox, Size requestedSize, Size maxBackendImageSize, double maxEnlargement) {

		// Reference equality of the two CRS objects; true skips all sampling and warping.
		isIdentical = requestedCrs == backendCrs;
		this.requestedCrs = requestedCrs;
		this.backendCrs = backendCrs;

		this.requestedBBox = requestedBBox;
		this.requestedSize = requestedSize;
		this.trans = KnownCrs.getTransformer(requestedCrs, backendCrs);
		// Runs last because it reads trans, requestedBBox and requestedSize set above.
		calculateBackendParameters(maxBackendImageSize, maxEnlargement);
	}

	public void adaptBackendBboxToBackendResponse(RectD actualBackendBBox) {
		backendBBox = (RectD) actualBackendBBox.clone();
	}

	public boolean willPerformRasterTransform() {
		return !isIdentical;
	}

	/**
	 * Estimates the extent of bounds in the transformer's target CRS by transforming points along
	 * all four edges, since a reprojected edge can bulge past its corners. With numSamplesX 4 and
	 * numSamplesY 3, the first loop transforms 5 x positions on top and bottom (10 points, corners
	 * included) and the second adds 2 inner heights on left and right (4 points).
	 */
	public static final RectD transformBounds(RectD bounds, int numSamplesX, int numSamplesY, double fEnlarge, KnownCrs.Transformer trans) {
		// Copyable transformers skip sampling, and fEnlarge is not applied in that case.
		if (trans.canCopy())
			return (RectD) bounds.clone();

		// Extent in the target CRS of the transformer
		RectD res = new RectD(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, //
				Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true);

		// top and bottom sides
		double dw = 0, sw = bounds.getWidth() / numSamplesX;
		for (int i = 0; i <= numSamplesX; i++, dw += sw) {
			double x = bounds.left + dw;
			res.include(trans.transform(new PointD(x, bounds.top)));
			res.include(trans.transform(new PointD(x, bounds.bottom)));
		}

		// left and right sides
		double sh = bounds.getHeight() / numSamplesY, dh = sh;
		for (int i = 1; i < numSamplesY; i++, dh += sh) {
			double y = bounds.bottom + dh;
			res.include(trans.transform(new PointD(bounds.left, y)));
			res.include(trans.transform(new PointD(bounds.right, y)));
		}

		return res.resize(fEnlarge, fEnlarge, false);
	}

	private final void calculateBackendParameters(Size maxBackendImageSize, double maxEnlargement) {
		if (isIdentical) {
			backendBBox = requestedBBox;
			backendSize = requestedSize;
		} else {
			// A side below 16 pixels still gets one interval, so both of its ends are sampled.
			int numSamplesX = Math.max(1, requestedSize.cx / TRANSFORM_GRID_SIZE);
			int numSamplesY = Math.max(1, requestedSize.cy / TRANSFORM_GRID_SIZE);
			// One sample interval per 16 pixels: a 256 by 128 request uses 16 by 8 intervals, and
			// the result is widened through resize by 0.02.
			backendBBox = transformBounds(requestedBBox, numSamplesX, numSamplesY, 0.02, trans);
			// Without a given limit, the requested size caps the backend pixel size.
			calculateBackendSize(maxBackendImageSize == null ? requestedSize : maxBackendImageSize, maxEnlargement);
		}
	}

	void calculateBackendSize(Size maxBackendImageSize, double maxEnlargement) {
		double backendAspectRatio = Math.abs(backendBBox.getWidth() / backendBBox.getHeight());
		double requestedAspectRatio = Math.abs(requestedBBox.getWidth() / requestedBBox.getHeight());
		boolean enlargingAllowed = maxEnlargement - 1 > 0.0001;
		int cx, cy;

		// The first branch fixes the width, the second the height. Example: request 256x256 with a
		// square box, backend aspect 1.5, maxEnlargement 2, limit 1024x1024: the limit allows
		// min(4, 6) = 4, ratioEnlargement = min(1.5, 2, 4) = 1.5, giving 384 by 256; with a
		// 256x256 limit the ratio drops to 1, giving 256 by 171.
		if ((backendAspectRatio > requestedAspectRatio) == enlargingAllowed) {
			// backend image should be wider than output image
			double maxBackendImageEnlargement = Math.min(maxBackendImageSize.cx / (double) requestedSize.cy,
					maxBackendImageSize.cy / (requestedSize.cy / backendAspectRatio));
			// Without enlargement, the aspect ratio replaces the cap, so only the pixel limit can
			// lower the ratio.
			if (!enlargingAllowed)
				maxEnlargement = backendAspectRatio;
			double ratioEnlargement = Math.min(Math.min(backendAspectRatio, maxEnlargement), maxBackendImageEnlargement);
			cx = (int) (ratioEnlargement * requestedSize.cy + 0.5);
			cy = (int) (1 / backendAspectRatio * cx + 0.5);
		} else {
			// backend image should be higher than output image
			double maxBackendImageEnlargement = Math.min(maxBackendImageSize.cy / (double) requestedSize.cx,
					maxBackendImageSize.cx / (requestedSize.cx * backendAspectRatio));
			if (!enlargingAllowed)
				maxEnlargement = 1 / backendAspectRatio;
			double ratioEnlargement = Math.min(Math.min(1 / backendAspectRatio, maxEnlargement), maxBackendImageEnlargement);
			cy = (int) (ratioEnlargement * requestedSize.cx + 0.5);
			cx = (int) (backendAspectRatio * cy + 0.5);
		}
		backendSize = new Size(cx, cy);
	}

	public RectD getBackendBBox() {
		return backendBBox;
	}

	public final Size getBackendSize() {
		return backendSize;
	}

	public WMSImage transformBackendImage(WMSImage beImg, Integer transparentColor, Integer bgColor, boolean sharpenWhenTransformed) {

		WMSImage res;

		if (isIdentical) {
			res = beImg;
			if (transparentColor != null)
				res.makeTransparent(transparentColor, false);
		} else {
			long startTs = System.currentTimeMillis();
			// Fallback color for unmapped pixels: the transparent color with its alpha bits
			// cleared, else the background color, else 0xFFFFFF (white RGB with alpha 0).
			int defColor = transparentColor != null //
					? (0xFFFFFF & transparentColor) //
					: (bgColor != null ? bgColor : 0xFFFFFF);

			// Uses the tile-based approximation (last argument false), with trans passed as the
			// mapping from requested to backend coordinates.
			res = MorphImage.morph(beImg, backendBBox, requestedSize, requestedBBox, TRANSFORM_GRID_SIZE, trans.getMathTransform(), //
					transparentColor, defColor, false);
			if (sharpenWhenTransformed)
				res.sharpen();

			logger.debug("raster transformation took " + (System.currentTimeMillis() - startTs) + "ms");
		}

		return res;
	}

	public RectD getRequestedBBox() {
		return requestedBBox;
	}
}
