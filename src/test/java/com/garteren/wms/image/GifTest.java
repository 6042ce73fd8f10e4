/*
 * Encodes a 64 × 64 image of 4032 opaque colours as GIF and checks that quantization keeps each
 * colour within 32 per channel and keeps the transparent first row, then calls Quantize32 directly
 * with and without transparency.
 */
package com.garteren.wms.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GifTest {

	/** 64 x 64 pixels of 4096 colours, the first row transparent. */
	private static int[] manyColours() {
		int[] argb = new int[64 * 64];
		for (int i = 0; i < argb.length; i++)
			argb[i] = i < 64 ? 0x00123456 : 0xFF000000 | (i & 0xF) << 20 | (i >> 4 & 0xF) << 12 | (i >> 8 & 0xF) << 4;
		return argb;
	}

	private static int distance(int a, int b) {
		int d = 0;
		// Shifts 0, 8 and 16 are blue, green and red; alpha is not compared.
		for (int shift = 0; shift <= 16; shift += 8)
			d = Math.max(d, Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)));
		return d;
	}

	@Test
	public void aGifOfMoreColoursThanItsPaletteIsQuantized() throws Exception {
		int[] original = manyColours();
		byte[] gif = new WMSImage(manyColours(), new Size(64, 64)).encode(ImageFormat.GIF);
		assertEquals("GIF89a", new String(gif, 0, 6, "ASCII"));

		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(gif));
		assertEquals(64, decoded.getWidth());
		assertEquals(64, decoded.getHeight());
		assertEquals(0, decoded.getRGB(5, 0) >>> 24);
		for (int i = 64; i < original.length; i++)
			assertTrue(i + "", distance(original[i], decoded.getRGB(i % 64, i / 64)) <= 32);
	}

	@Test
	public void quantizeReducesTheColoursAndKeepsTransparency() {
		for (boolean keepTransparency : new boolean[] { true, false }) {
			int[] argb = manyColours();
			Quantize32.quantizeImage(argb, 16, keepTransparency);
			Set<Integer> colours = new HashSet<Integer>();
			for (int i = 64; i < argb.length; i++)
				colours.add(argb[i]);
			assertTrue(colours.size() <= 16 && colours.size() > 8);
			// With keepTransparency the transparent first pixel keeps its exact value; without it,
			// its alpha becomes 0xFF.
			assertEquals(keepTransparency ? 0x00123456 : 0xFF, keepTransparency ? argb[0] : argb[0] >>> 24);
		}
		// fewer colours than allowed stay as they are
		int[] two = { 0xFF102030, 0xFF102030, 0xFF405060 };
		Quantize32.quantizeImage(two, 16, true);
		// Only two colours are present, fewer than the 16 allowed, so the pixel keeps its exact
		// value.
		assertEquals(0xFF405060, two[2]);
	}
}
