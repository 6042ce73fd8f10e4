/*
 * Builds one RGB image of a Smart Unit bounding box by fetching 512-pixel static map tiles over
 * HTTP and drawing each one scaled into place. A static block derives ZOOM_BASE from CoordUtil's
 * conversions, and every tile-width, zoom and pixel method scales by it. getMapImage fetches tiles
 * at a whole zoom level but places them using the fractional zoom that fits the box, so the
 * fetched tiles are stretched or shrunk to match.
 */
package com.garteren.webcomponent.map;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GoogleMapsLoader {

	private static int TILE_WIDTH_IN_PIXELS = 512;

	private static double ZOOM_BASE;
	
	static {
		// 4500000 geo-decimal units is 45 degrees, matching the divisor 450000/10000, so
		// suPerDegree is the Smart Unit width of one degree of longitude.
		Point geo1 = new Point(0, 0);
		Point geo2 = new Point(4500000, 0);
		Point su1 = CoordUtil.mercator2SmartUnit(CoordUtil.geoDecimal2Mercator(geo1));
		Point su2 = CoordUtil.mercator2SmartUnit(CoordUtil.geoDecimal2Mercator(geo2));
		double suPerDegree = (su2.getX() - su1.getX()) / (450000.0 / 10000.0);
		// ZOOM_BASE equals getTileWidth(0), the Smart Unit width of a tile at zoom 0.
		ZOOM_BASE = 1.40625 * suPerDegree * TILE_WIDTH_IN_PIXELS;		
	}
	
	public static double getTileWidth(double zoomLevel) {
		// Each zoom step halves the width, so level 1 gives ZOOM_BASE/2 and level 2 gives
		// ZOOM_BASE/4; getZoomLevel is the inverse and returns 2 for ZOOM_BASE/4.
		return ZOOM_BASE / Math.pow(2, zoomLevel);
	}
	
	public static double getZoomLevel(double tileWidth) {
		return Math.log(ZOOM_BASE / tileWidth) / Math.log(2);
	}

	public static Point pixelForSmartUnitWithTileWidth(Point su, double tileWidth) {
		return new Point((su.getX() / tileWidth)
				* TILE_WIDTH_IN_PIXELS, (su.getY() / tileWidth)
				* TILE_WIDTH_IN_PIXELS);
	}
	
	public static Point pixelForSmartUnit(Point su, double zoomLevel) {
		return pixelForSmartUnitWithTileWidth(su, getTileWidth(zoomLevel));
	}

	public static Point smartUnitForTile(Point tile, double zoomLevel) {
		double tileWidth = getTileWidth(zoomLevel);
		return new Point(tile.getX() * tileWidth, tile.getY() * tileWidth);		
	}
	
	public static Point smartUnitForTile(int tileX, int tileY, double zoomLevel) {
		double tileWidth = getTileWidth(zoomLevel);
		return new Point(tileX * tileWidth, tileY * tileWidth);		
	}
	
	private static Image loadImage(HttpClient httpClient, String url) throws HttpException, IOException {
		HttpGet getMethod = new HttpGet(url);
		HttpResponse resp = httpClient.execute(getMethod);
		// A body that fills the 512 KiB buffer, 524288 bytes or more, clears this flag; the loop
		// then reads and discards the rest into the start of the buffer.
		boolean responseSizeOK = true;
		int c, offset;
		byte[] buffer = new byte[1024 * 512];
		InputStream responseStream;

		offset = 0;
		HttpEntity entity = resp.getEntity();
		responseStream = entity.getContent();
		// once the buffer is full, the rest of the response is read and discarded
		while ((c = responseSizeOK
				? responseStream.read(buffer, offset, buffer.length - offset)
				: responseStream.read(buffer, 0, buffer.length)) != -1) {
			if (responseSizeOK) {
				offset += c;
				if (offset == buffer.length) {
					responseSizeOK = false;
				}
			}
		}
		// The status is checked only after the whole body has been read.
		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new HttpException("HttpClient returned status " + resp.getStatusLine().getStatusCode());
		}
		if (!responseSizeOK) {
			throw new HttpException("Response too large");
		}

		// Only the bytes stored in the buffer are decoded; ImageIO.read returns null when the
		// format is not recognized.
		return ImageIO.read(new ByteArrayInputStream(buffer, 0, offset));
	}
	
	public static BufferedImage getMapImage(HttpClient httpClient, String apiKey, Point suBottomLeft, Point suTopRight, int width, int height, boolean roundZoomLevel) throws HttpException, IOException {
		BufferedImage resultImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D gfx = resultImage.createGraphics();
		
		Point suCenter = new Point(
				(suBottomLeft.getX() + suTopRight.getX()) / 2,
				(suBottomLeft.getY() + suTopRight.getY()) / 2
		);
		
		// Taking the larger per-axis ratio keeps the whole box in view even when its aspect ratio
		// differs from width and height.
		double suPerPixel = Math.max((suTopRight.getX() - suBottomLeft.getX()) / width, (suTopRight.getY() - suBottomLeft.getY()) / height);
		double tileWidth = suPerPixel * TILE_WIDTH_IN_PIXELS;
		double visibleZoomLevel = getZoomLevel(tileWidth);
		// Rounding picks the nearest level, while flooring picks the lower level, which has wider
		// tiles; 19 is the upper limit used here.
		int zoomLevel = (int) (roundZoomLevel ? Math.round(visibleZoomLevel) : Math.floor(visibleZoomLevel));
		if (zoomLevel < 0) {
			zoomLevel = 0;
		} else if (zoomLevel > 19) {
			zoomLevel = 19;
		}
		
		Point pixelCenter = pixelForSmartUnit(suCenter, zoomLevel);
		double pixelLeft = pixelCenter.getX() - width/2.0;
		double pixelBottom = pixelCenter.getY() - height/2.0;
		// IEEEremainder can return a negative value: for a pixelLeft of 900, 900/512 rounds to 2,
		// giving -124, and adding 512 gives 388.
		double tileOffsetLeft = Math.IEEEremainder(pixelLeft, TILE_WIDTH_IN_PIXELS);
		if (tileOffsetLeft < 0) {
			tileOffsetLeft += TILE_WIDTH_IN_PIXELS;
		}
		double tileOffsetBottom = Math.IEEEremainder(pixelBottom, TILE_WIDTH_IN_PIXELS);
		if (tileOffsetBottom < 0) {
			tileOffsetBottom += TILE_WIDTH_IN_PIXELS;
		}
		// With an offset of 388 and a width of 600, ceil(988/512) means 2 tile columns.
		int tileXCount = (int) Math.ceil((tileOffsetLeft + width) / TILE_WIDTH_IN_PIXELS);
		int tileYCount = (int) Math.ceil((tileOffsetBottom + height) / TILE_WIDTH_IN_PIXELS);
		
		// The int cast truncates toward zero, so 900/512 gives tile 1.
		int startTileX = (int) (pixelLeft / TILE_WIDTH_IN_PIXELS);
		int startTileY = (int) (pixelBottom / TILE_WIDTH_IN_PIXELS);

		// The box center in pixels at the fractional zoom; tiles are placed relative to it.
		Point pixelVisibleCenter = pixelForSmartUnit(suCenter, visibleZoomLevel);
		
		for (int y = 0; y < tileYCount; y ++) {
			for (int x = 0; x < tileXCount; x ++) {
				int tileX = startTileX + x;
				int tileY = startTileY + y;
				Point tileSuBottomLeft = smartUnitForTile(tileX, tileY, zoomLevel);
				Point tileSuTopRight = smartUnitForTile(tileX + 1, tileY + 1, zoomLevel);
				Point tileSuCenter = new Point(
						(tileSuBottomLeft.getX() + tileSuTopRight.getX()) / 2,
						(tileSuBottomLeft.getY() + tileSuTopRight.getY()) / 2
				);
				// The tile's corners at the fetched zoom are projected at the visible zoom and
				// rounded, which sets its drawn size and position.
				Point tilePixelBottomLeft = pixelForSmartUnit(tileSuBottomLeft, visibleZoomLevel);
				Point tilePixelTopRight = pixelForSmartUnit(tileSuTopRight, visibleZoomLevel);
				tilePixelBottomLeft = new Point(Math.round(tilePixelBottomLeft.getX()), Math.round(tilePixelBottomLeft.getY()));
				tilePixelTopRight = new Point(Math.round(tilePixelTopRight.getX()), Math.round(tilePixelTopRight.getY()));
				int targetX = (int) Math.round(width / 2.0 + tilePixelBottomLeft.getX() - pixelVisibleCenter.getX());
				// Y is mirrored around the image center, since Smart Unit y rises upward while
				// image rows go down.
				int targetY = (int) Math.round(height / 2.0 - tilePixelTopRight.getY() + pixelVisibleCenter.getY());
				int targetWidth = (int) (tilePixelTopRight.getX() - tilePixelBottomLeft.getX());
				int targetHeight = (int) (tilePixelTopRight.getY() - tilePixelBottomLeft.getY());
				// Skips tiles that lie wholly outside the image, so no request is made for them.
				if (targetX < width && targetY < height && targetX + targetWidth > 0 && targetY + targetHeight > 0) {
					Point tileGeoCenter = CoordUtil.mercator2GeoDecimal(CoordUtil.smartUnit2Mercator(tileSuCenter));
					// Converts geo-decimal units to degrees; the URL then gives latitude (Y)
					// before longitude (X).
					tileGeoCenter = new Point(tileGeoCenter.getX() / 100000.0, tileGeoCenter.getY() / 100000.0);
					
					String url = "http://maps.google.com/staticmap?center=" + tileGeoCenter.getY() + "," + tileGeoCenter.getX() + "&zoom=" + zoomLevel + "&size=" + TILE_WIDTH_IN_PIXELS + "x" + TILE_WIDTH_IN_PIXELS + "&key=" + apiKey;
					// Tiles are fetched one after another, and an exception from any of them stops
					// the whole render.
					Image tileImage = loadImage(httpClient, url);					
					gfx.drawImage(tileImage, targetX, targetY, targetWidth, targetHeight, null);
				}
			}
		}
		return resultImage;
	}
}
