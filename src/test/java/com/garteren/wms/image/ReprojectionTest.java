package com.garteren.wms.image;

import static org.junit.Assert.assertEquals;

import com.garteren.wms.KnownCrs;
import com.garteren.wms.layer.TileLayer;

import java.util.Arrays;

import org.junit.Test;

public class ReprojectionTest {

	@Test
	public void aWgs84RequestFromAMercatorBackendPutsAKnownPointOnItsPixel() {
		// 20 x 20 degrees in 200 x 200 pixels: 10 degrees east, 50 north is pixel 99.5 / 99.5
		Size size = new Size(200, 200);
		ImageTransformer transformer = new ImageTransformer(KnownCrs.WGS_84, KnownCrs.PTV_MERCATOR, new RectD(0, 60, 20, 40, true), size);
		RectD box = transformer.getBackendBBox();
		Size backendSize = transformer.getBackendSize();

		// a white backend image with a red 5 x 5 marker on the point
		int[] argb = new int[backendSize.cx * backendSize.cy];
		Arrays.fill(argb, 0xFFFFFFFF);
		PointD mercator = TileLayer.WGS84ToPTVMercator(new PointD(10, 50));
		int mx = (int) Math.round((mercator.x - box.left) / box.getWidth() * (backendSize.cx - 1));
		int my = (int) Math.round((box.top - mercator.y) / box.getHeight() * (backendSize.cy - 1));
		for (int y = my - 2; y <= my + 2; y++)
			for (int x = mx - 2; x <= mx + 2; x++)
				argb[x + y * backendSize.cx] = 0xFFFF0000;

		WMSImage image = transformer.transformBackendImage(new WMSImage(argb, backendSize), null, 0xFFFFFFFF, false);
		assertEquals(200, image.getSize().cx);
		assertEquals(0xFFFF0000, image.getRGB(99, 99));
		assertEquals(0xFFFF0000, image.getRGB(100, 100));
		// where the point would lie without reprojection, 10 pixels further south, is white
		assertEquals(0xFFFFFFFF, image.getRGB(100, 110));
		assertEquals(0xFFFFFFFF, image.getRGB(10, 10));
	}
}
