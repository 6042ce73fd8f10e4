/*
 * Checks edge cases of WMSImage and WMSImageUtil: drawing entirely outside the target, a
 * single-colour image, and bytes that are not an image.
 */
package com.garteren.wms.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.Test;

public class WMSImageTest {

	@Test
	public void copyDrawingPastTheRightEdgeDrawsNothing() {
		WMSImage target = new WMSImage(new Size(4, 4), 0xFF000000);
		// An x offset of 5 lies past the 4-pixel width, so nothing is copied.
		target.draw(new WMSImage(new Size(2, 2), 0xFFFFFFFF), 5, 0, true);
		assertEquals(0xFF000000, target.getRGB(3, 0));
	}

	@Test
	public void mostFrequentColourOnTheEncodedImageAloneLeavesThePixels() {
		WMSImage image = new WMSImage(new Size(2, 2), 0xFF336699);
		assertFalse(image.makeMostFrequentColorTransparent(true));
		assertEquals(0xFF336699, image.getRGB(0, 0));
	}

	@Test(expected = IOException.class)
	public void imageIoDecodingOfNoImageFails() throws IOException {
		WMSImageUtil.imageToBufferedImage("no image".getBytes(), true);
	}
}
