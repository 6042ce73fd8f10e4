/*
 * Checks TileLayer's quad key encoding and parsing, its zoom choice for a box and pixel size, and
 * tile bounds for x outside the grid.
 */
package com.garteren.wms.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;

import org.junit.Test;

public class TileLayerTest {

	@Test
	public void quadKeysEncodeTileCoordinates() {
		// For x 3 (011) and y 5 (101), each digit from the top bit is the x bit plus twice the y
		// bit: 0 + 2, 1 + 0, 1 + 2, giving "213".
		assertEquals("213", TileLayer.makeQuadKey(3, 5, 3));
		assertEquals("", TileLayer.makeQuadKey(0, 0, 0));
		assertArrayEquals(new int[] { 3, 5, 3 }, TileLayer.parseQuadKey("213"));
		assertArrayEquals(new int[] { 13, 23, 5 }, TileLayer.parseQuadKey("21323"));
		// Digit 4 has no quadrant, so parsing gives null, as it does for an empty or null key.
		assertNull(TileLayer.parseQuadKey("214"));
		assertNull(TileLayer.parseQuadKey(""));
		assertNull(TileLayer.parseQuadKey(null));
	}

	@Test
	public void zoomFitsTheBoxToTilesOf256Pixels() {
		double half = Math.PI * 6371000;
		RectD world = new RectD(-half, half, half, -half, true);
		// The whole 6371000 m sphere in 256 pixels is exactly one tile, zoom 0; 512 pixels need
		// zoom 1.
		assertEquals(0, TileLayer.calcZoom(world, new Size(256, 256), 0));
		assertEquals(1, TileLayer.calcZoom(world, new Size(512, 512), 0));
		// 400 pixels are zoom 0.64, rounded up; the correction shifts it
		assertEquals(1, TileLayer.calcZoom(world, new Size(400, 400), 0));
		assertEquals(0, TileLayer.calcZoom(world, new Size(400, 400), -0.2));
		assertEquals(2, TileLayer.calcZoom(world, new Size(400, 400), 1));
	}

	@Test
	public void tileBoundsWrapAroundTheWorld() {
		// At zoom 1, x -1 wraps around to x 1, the eastern half of the northern row, with bounds
		// on the 6378137 m sphere.
		RectD tile = TileLayer.getTileBounds(-1, 0, 1);
		assertEquals(0, tile.left, 1e-6);
		assertEquals(Math.PI * 6378137, tile.right, 1e-6);
		assertEquals(Math.PI * 6378137, tile.top, 1e-6);
		assertEquals(0, tile.bottom, 1e-6);
	}
}
