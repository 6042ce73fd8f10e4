/*
 * Holds one raster image lazily, in up to three forms: encoded GIF/PNG bytes, a row-major ARGB int
 * array of width*height pixels, and a TYPE_INT_ARGB BufferedImage. getARGB decodes the bytes on
 * first use and then drops them. getBufferedImage builds the image and rebinds argb to its backing
 * array, so later pixel edits show in both forms. Pixel operations such as copy, transparency,
 * sharpening and brightness/contrast change argb in place. encode hands back the original bytes
 * only while they have not yet been decoded.
 */
package com.garteren.wms.image;

import com.garteren.wms.Parallel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class WMSImage { // Derivative of bitmap, some instances derive from indexed gif images
	private byte[] encodedImage = null;
	private int[] argb = null;
	private BufferedImage image = null;

	public final Size size;

	public WMSImage(byte[] encodedImage, Size size) {
		this.encodedImage = encodedImage;
		this.size = size;
	}

	public WMSImage(int[] argb, Size size) {
		this.argb = argb;
		this.size = size;
	}

	/**
	 * With allowRef, an INT_ARGB image is kept as the buffered form and its pixels are read
	 * through WMSImageUtil. Otherwise, or for other image types, the image field stays null. The
	 * non-ref path copies the pixels into a new array, row stride width.
	 */
	public WMSImage(BufferedImage image, boolean allowRef) {
		size = new Size(image.getWidth(), image.getHeight());
		if(allowRef) {
			if(image.getType() == BufferedImage.TYPE_INT_ARGB)
				this.image = image;
			argb = WMSImageUtil.getImageARGBPixels(image);
		} else {
			argb = new int[size.cx * size.cy];
			image.getRGB(0, 0, size.cx, size.cy, argb, 0, size.cx);
		}
	}

	/**
	 * A null defColor leaves every pixel 0, as Java zeroes new arrays.
	 */
	public WMSImage(Size size, Integer defColor /*may be null for non-initialised*/) {
		argb = new int[size.cx * size.cy];
		this.size = size;
		if(defColor != null)
			Arrays.fill(argb, defColor);
	}

	public int[] getARGB() {
		try {
			// Decoding happens once: the finally block clears encodedImage whatever the outcome.
			// An IOException therefore leaves argb null for good, and a size mismatch throws after
			// the bytes are already gone.
			if (argb == null && encodedImage != null) {
				patchPalette(); // Patch GIF image palette
				argb = WMSImageUtil.getImageARGBPixels(WMSImageUtil.imageToBufferedImage(encodedImage, size.cx, size.cy, false));
				if(argb != null && argb.length != size.cx * size.cy)
					throw new RuntimeException("formerly specified width and height does not match image size ("
						+ size.cx + "x" + size.cy + " = " + size.cx * size.cy + " != " + argb.length + ")");
			}
		} catch (IOException e) {
		}
		finally {
			encodedImage = null;
		}
		return argb;
	}

	private void patchPalette() {
		// GIF palette is patched by brute force, may harm the picture...
		if (encodedImage != null && WMSImageUtil.isGifImage(encodedImage)) {
			WMSImageUtil.patchGifPalette(encodedImage, 0x000000, 0x010101);
		}
	}

	public BufferedImage getBufferedImage() {
		if(image != null)
			return image;
		// Called even when argb is already set, since it is what decodes pending encoded bytes.
		argb = getARGB();

		if(argb == null)
			return null;

		image = new BufferedImage(size.cx, size.cy, BufferedImage.TYPE_INT_ARGB);
		System.arraycopy(argb, 0, getData(image), 0, argb.length);

		// After this, argb is the image's own raster array, so writes through getARGB change the
		// BufferedImage too.
		argb = getData(image);	// share memory with image

		return image;
	}

	private static final int[] getData(BufferedImage bi) {
		return((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
	}

	public BufferedImage getBufferedRGBImage() {
		BufferedImage image = new BufferedImage(size.cx, size.cy, BufferedImage.TYPE_INT_RGB);
		// getARGB() runs before argb.length is read, so the field is set by then. TYPE_INT_RGB
		// discards the alpha byte of each pixel.
		System.arraycopy(getARGB(), 0, getData(image), 0, argb.length);
		return image;
	}

	public Size getSize() {
		return size;
	}

	public byte[] encode(ImageFormat format) throws IOException {
		// These bytes exist only until the first getARGB call, so a decoded or edited image is
		// always re-encoded.
		if (encodedImage != null)
			if ((WMSImageUtil.isGifImage(encodedImage) && format == ImageFormat.GIF)
					|| (WMSImageUtil.isPngImage(encodedImage) && format == ImageFormat.PNG))
				return encodedImage;
		BufferedImage image = getBufferedImage();
		if (image == null)
			return new byte[0];

		// A null format falls back to PNG.
		return WMSImageUtil.encodeImage(this, format == null ? ImageFormat.PNG : format, false);
	}

	public void draw(WMSImage image, int x, int y, boolean copy) {
		if (!copy)
			drawMerge(image, x, y);
		else
			drawCopy(image, x, y);
	}

	/**
	 * Clips the source to the target and copies whole rows, alpha included, with no blending.
	 * Example: target 10x10, source 5x5 at x=-3, y=2 gives xt=0, xs=3, w=min(10,2)=2, yt=2, ys=0,
	 * h=5. A source entirely right of or below the target gives w or h <= 0, and nothing is
	 * copied.
	 */
	private void drawCopy(WMSImage image, int x, int y) {
		int[] source = image.getARGB();
		int[] target = getARGB();
		int xt = Math.max(0, x);
		int yt = Math.max(0, y);
		int xs = xt - x;
		int ys = yt - y;
		int w = Math.min(size.cx - xt, image.size.cx - xs);
		int h = Math.min(size.cy - yt, image.size.cy - ys);
		for (y = 0; w > 0 && y < h; y++)
			System.arraycopy(source, (y + ys) * image.size.cx + xs, target, (y + yt) * size.cx + xt, w);
	}

	private void drawMerge(WMSImage image, int x, int y) {
		// Both images are turned into BufferedImages, which also rebinds each one's argb to its
		// raster. drawImage blends the source over the target using its alpha.
		BufferedImage target = getBufferedImage();
		BufferedImage source = image.getBufferedImage();
		if (target != null && source != null)
			target.getGraphics().drawImage(source, x, y, null);
	}

	public boolean makeTransparent(final int transparentColor, boolean onEncodedImage) {
		// The GIF path edits the encoded bytes and returns before any decoding. On an IOException
		// it falls through to the pixel path.
		if (encodedImage != null && WMSImageUtil.isGifImage(encodedImage))
			try {
				patchPalette(); // Patch GIF image palette
				encodedImage = WMSImageUtil.makeGifImageTransparent(encodedImage, transparentColor);
				return true;
			} catch (IOException e) {
			}
		// A caller that wants only the encoded-byte path gets false when that path did not apply.
		if (onEncodedImage)
			return(false);
		final int[] argb = getARGB();
		Parallel.For(0, argb.length,
			new Parallel.ForBody() {
				@Override
				public void run(int currentIndex) {
					// Matches on RGB only and keeps that RGB with alpha 0. Each index is written
					// by exactly one loop body, so the parallel runs do not overlap.
					if ((argb[currentIndex] & 0x00FFFFFF) == (transparentColor & 0x00FFFFFF))
						argb[currentIndex] = transparentColor & 0x00FFFFFF;
				}
			});

		return true;
	}

	/**
	 * Groups the pixels by RGB, with a count per alpha value, and prints them sorted by RGB value,
	 * each line carrying the colour's total count.
	 */
	private void dumpColors() {
		HashMap<Integer, HashMap<Integer, Integer>> colors = new HashMap<Integer, HashMap<Integer, Integer>>();
		int[] argb = getARGB();
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			int a = c >>> 24;
			c = c & 0x00FFFFFF;
			if (!colors.containsKey(c)) {
				colors.put(c, new HashMap<Integer, Integer>());
			}
			if (!colors.get(c).containsKey(a))
				colors.get(c).put(a, 1);
			int n = colors.get(c).get(a) + 1;
			colors.get(c).remove(a);
			colors.get(c).put(a, n);
		}
		Integer[] keys = colors.keySet().toArray(new Integer[colors.size()]);
		Arrays.sort(keys);
		int nn = 0, n = 0;
		for (int i = 0; i < keys.length; i++) {
			nn = colors.get(keys[i]).size();
			for (Integer alpha : colors.get(keys[i]).keySet())
				n += colors.get(keys[i]).get(alpha);
			for (Integer alpha : colors.get(keys[i]).keySet())
				System.out.println(Integer.toHexString(keys[i]) + "(" + n + ")." + alpha
					+ "(" + colors.get(keys[i]).get(alpha) + ")");
			n = 0;
		}
	}

	public boolean makeMostFrequentColorTransparent(boolean onEncodedImage) {
		return makeTransparent(WMSImageUtil.findMostFrequentColor(this), onEncodedImage);
	}

	/**
	 * Row-major lookup with no bounds check; returns 0 when there are no pixels.
	 */
	public int getRGB(int x, int y) {
		int[] argb = getARGB();
		if (argb == null)
			return 0;
		return argb[y * size.cx + x];
	}

	public void save(ImageFormat format, String baseFileName) throws IOException {
		// The extension is the format's toString in lower case, appended to baseFileName.
		baseFileName += "." + format.toString().toLowerCase();
		byte[] bytes = encode(format);
		FileOutputStream fw = new FileOutputStream(baseFileName);
		try {
			fw.write(bytes);
		} finally {
			fw.close();
		}
	}

	/**
	 * The nine weights sum to 16, matching the 16 passed with them.
	 */
	private ConvMatrix m_sharpen = new ConvMatrix(new int[] { -1, -4, -1, -4, 36, -4, -1, -4, -1 }, 16, 0);

	public void sharpen() {
		WMSImageUtil.conv3x3(getARGB(), size.cx, size.cy, m_sharpen);
	}

	public void quantize() {
		Quantize32.quantizeImage(getARGB(), 240, true);
	}

	private static final int range(final int min, final int val, final int max) {
		return(Math.max(min, Math.min(max, val)));
	}

	private static final int adjustBrightness(final int c, final int brightness_delta) {
		return(range(0, c + brightness_delta, 255));
	}

	/**
	 * Scales the distance from mid-grey by factor, then rounds and clamps to 0..255. Example:
	 * factor 1.21, c=200 gives ((0.7843-0.5)*1.21+0.5)*255+0.5 = 215.7, so 215.
	 */
	private static final int adjustContrast(final double c, final double factor) {
		return(range(0, (int)(((c / 255.0 - 0.5) * factor + 0.5) * 255.0 + 0.5), 255));
	}

	private static final int adjustBrightnessAndContrast(final int argb, final int shift, final int brightness_delta, final double contrast_factor) {
		// Extracts one 8-bit channel at shift, applies brightness first and contrast second, then
		// shifts the result back into place.
		return(adjustContrast(adjustBrightness((argb >>> shift) & 0x00FF, brightness_delta), contrast_factor) << shift);
	}

	private static final int adjustBrightnessAndContrast(final int argb, final int brightness_delta, final double contrast_factor) {
		// Alpha is kept as it is; red, green and blue are each adjusted on their own.
		return(argb & 0xFF000000 | adjustBrightnessAndContrast(argb, 16, brightness_delta, contrast_factor) | adjustBrightnessAndContrast(argb, 8, brightness_delta, contrast_factor) | adjustBrightnessAndContrast(argb, 0, brightness_delta, contrast_factor));
	}

	private static final double contrastFactor(final double contrast_delta) {
		// Squares (100+delta)/100: delta 0 gives 1 (no change), 10 gives 1.21, and -100 gives 0,
		// which sends every channel to 128. Since the value is squared, -200 gives 1 again.
		return((100.0 + contrast_delta) * (100.0 + contrast_delta) / 10000.0);
	}

	public void adjustBrightnessAndContrast(final int brightness_delta, int contrast_delta) {
		final int[] argb = getARGB();
		final double contrast_factor = contrastFactor(contrast_delta);
		for(int i = 0; i < argb.length; i++)
			argb[i] = adjustBrightnessAndContrast(argb[i], brightness_delta, contrast_factor);
	}
}
