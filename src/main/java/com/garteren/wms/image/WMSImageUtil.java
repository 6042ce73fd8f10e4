/*
 * Encodes WMSImage objects to PNG, JPEG or GIF bytes, turns encoded bytes or AWT images into ARGB
 * BufferedImages, and works on raw image data. The raw-data work covers format signature checks,
 * GIF global palette reading and patching, inserting GIF transparency, finding the most frequent
 * opaque color and a parallel 3x3 convolution over packed ARGB arrays. Every method is static and
 * keeps no state between calls; the only shared data is the JPG_MAGIC constant. The GIF helpers
 * funnel through getGifPaletteColorCount, which rejects data without a GIF signature or a global
 * palette.
 */
package com.garteren.wms.image;

import com.keypoint.PngEncoderB;
import com.garteren.wms.Parallel;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import net.jmge.gif.Gif89Encoder;

import sun.awt.image.ToolkitImage;

public class WMSImageUtil {

	/**
	 * Picks an encoder by format unless forceImageIO is set. Any other format, or a GIF that fails
	 * twice, is written by ImageIO under the name given by the format's string form.
	 */
	public static byte[] encodeImage(WMSImage img, ImageFormat format,
			boolean forceImageIO) throws IOException {

		if (!forceImageIO) {

			if (ImageFormat.PNG == format) {
				PngEncoderB enc = new PngEncoderB(img.getBufferedImage(), true,
						0, 2);
				return enc.pngEncode();

			} else if (ImageFormat.JPEG == format) {
				ImageWriter jpgWriter = ImageIO
						.getImageWritersByFormatName("jpeg").next();
				ByteArrayOutputStream baos = null;
				ImageOutputStream ios = null;
				try {
					baos = new ByteArrayOutputStream();
					ios = ImageIO.createImageOutputStream(baos);
					jpgWriter.setOutput(ios);
					ImageWriteParam writeParam = jpgWriter
							.getDefaultWriteParam();
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// JPEG output uses explicit compression at quality 0.7 on ImageIO's 0 to 1
					// scale instead of the writer's default.
					writeParam.setCompressionQuality(0.7f);
					jpgWriter.write(null, new IIOImage(img.getBufferedRGBImage(), null, null), writeParam);
					return baos.toByteArray();
				} finally {
					if (baos != null) {
						baos.close();
					}
					if (ios != null) {
						ios.close();
					}
					// The writer is disposed on both the success and exception paths, since each
					// call obtains its own writer from ImageIO.
					jpgWriter.dispose();
				}

			} else if (ImageFormat.GIF == format) {

				// On failure quantize the image once and retry
				for (int i = 0; i < 2; i++) {
					try {
						ByteArrayOutputStream stm = new ByteArrayOutputStream();
						Gif89Encoder gifenc = new Gif89Encoder(
								img.getBufferedImage());
						gifenc.encode(stm);
						return stm.toByteArray();
					} catch (IOException e) {
						// The first failure quantizes img in place and retries. A second failure
						// ends the loop and falls through to ImageIO below, and img stays
						// quantized for the caller.
						if (i == 0)
							img.quantize();
					}
				}
			}
		}
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		// If ImageIO has no writer for this name, write returns false and the result is an empty
		// array.
		ImageIO.write(img.getBufferedImage(), "" + format, bas);
		return bas.toByteArray();

	}

	/**
	 * Returns the image's live pixel array rather than a copy, so writes change the image. The
	 * result is null unless the image is TYPE_INT_ARGB with a single int bank.
	 */
	public static int[] getImageARGBPixels(BufferedImage image) {
		return getImagePixels(image, new int[] { BufferedImage.TYPE_INT_ARGB });
	}

	private static int[] getImagePixels(BufferedImage image, int[] types) {
		for (int i = 0; i < types.length; i++) {
			if ((image != null) && (image.getType() == types[i])) {
				DataBuffer buffer = image.getRaster().getDataBuffer();
				if ((buffer instanceof DataBufferInt)
						&& (((DataBufferInt) buffer).getNumBanks() == 1)) {
					return ((DataBufferInt) buffer).getData();
				}
			}
		}
		return null;
	}

	/**
	 * Determines the most frequent opaque color. Returns the RGB color
	 * (without alpha mask), or -1 if the image has no opaque pixels.
	 */
	public static int findMostFrequentColor(WMSImage image) {
		return findMostFrequentColor(image, false);
	}

	/**
	 * Counts opaque pixels per RGB value, row by row. With breakOnTransparentPixels, any pixel
	 * whose alpha is below 0xff makes the result null; otherwise such pixels are skipped.
	 */
	public static Integer findMostFrequentColor(WMSImage image,
			boolean breakOnTransparentPixels) {
		HashMap<Integer, Integer> colorCounts = new HashMap<Integer, Integer>();
		int width = image.getSize().cx;
		int height = image.getSize().cy;

		int maxColor0 = -1;
		int maxCount0 = 0;
		int maxCount1 = 0;
		// Pixels not yet visited. It is decremented before each pixel is read, so the cutoff test
		// counts only pixels still ahead.
		int remainingPixels = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				remainingPixels--;
				int argb = image.getRGB(x, y);
				if (((argb & (0xff << 24))) != (0xff << 24)) {
					if (breakOnTransparentPixels) {
						return null;
					}
					continue;
				}

				Integer color = new Integer(argb & 0xffffff);
				Integer count = colorCounts.get(color);
				if (count == null) {
					count = new Integer(1);
				} else {
					count = new Integer(count.intValue() + 1);
				}

				// maxColor0 and maxCount0 track the leader. When another color passes the leader,
				// the old leader's count becomes the runner-up count maxCount1.
				if (count.intValue() > maxCount0) {
					if (maxColor0 != color.intValue()) {
						maxCount1 = maxCount0;
						maxColor0 = color;
					}
					maxCount0 = count;
				} else if (count.intValue() > maxCount1) {
					maxCount1 = count;
				}

				// The leading color can no longer be overtaken
				if (maxCount0 > (maxCount1 + remainingPixels)) {
					// Example: a 2x2 image with three pixels of one color. After the second pixel,
					// 2 > 0 + 2 fails; after the third, 3 > 0 + 1 holds and the color is returned
					// without reading the last pixel.
					return maxColor0;
				}

				colorCounts.put(color, count);
			}
		}

		// The result is -1 when no opaque pixel was seen, since maxColor0 is then never set.
		return maxColor0;
	}

	/**
	 * True only for a non-null image whose raster is a single-bank int buffer, the layout that the
	 * pixel copy below indexes directly.
	 */
	private static final boolean hasValidDataBuffer(BufferedImage image) {
		return (image != null)
				&& DataBufferInt.class.isAssignableFrom(image.getRaster()
						.getDataBuffer().getClass())
				&& (((DataBufferInt) image.getRaster().getDataBuffer())
						.getNumBanks() == 1);
	}

	/**
	 * Uses the Toolkit's backing image when possible. An ARGB image is returned as is and an RGB
	 * image is copied into a new ARGB image; any other type or layout yields null, so the caller
	 * falls back to drawing.
	 */
	private static final BufferedImage bufferedImageFromToolkitImage(
			ToolkitImage image) {
		BufferedImage bi = image.getBufferedImage();
		if (!hasValidDataBuffer(bi))
			return null;
		if (bi.getType() == BufferedImage.TYPE_INT_ARGB)
			return bi;
		// Only RGB images are converted to opaque ARGB images
		if (bi.getType() != BufferedImage.TYPE_INT_RGB)
			return null;
		BufferedImage res = new BufferedImage(bi.getWidth(), bi.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		int[] trgt = ((DataBufferInt) res.getRaster().getDataBuffer())
				.getData();
		int[] src = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < trgt.length; i++) {
			// Forces alpha to 0xff, e.g. 0x00336699 becomes 0xff336699. RGB and ARGB keep the
			// color bits in the same positions.
			trgt[i] = 0xff000000 | src[i];
		}
		return res;
	}

	/**
	 * When no direct conversion applies, the image is drawn unscaled at the origin of a new w by h
	 * ARGB image. A larger image is cropped, and a smaller one leaves transparent pixels.
	 */
	public static BufferedImage imageToBufferedImage(int w, int h, Image image) {
		if (ToolkitImage.class.isAssignableFrom(image.getClass())) {
			BufferedImage bi = bufferedImageFromToolkitImage((ToolkitImage) image);
			if (bi != null) {
				return bi;
			}
		}

		BufferedImage bufferedImage = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return bufferedImage;
	}

	public static BufferedImage imageToBufferedImage(Image image) {
		// Size is read with a null observer and is -1 while still unknown.
		return imageToBufferedImage(image.getWidth(null),
				image.getHeight(null), image);
	}

	public static final BufferedImage imageToBufferedImage(byte image[],
			int w, int h, boolean forceImageIO) throws IOException {
		Image tmpImage;
		if (forceImageIO) {
			tmpImage = ImageIO.read(new ByteArrayInputStream(image));
			if (tmpImage == null)
				throw new IOException("no image reader for the data");
		} else {
			// Wrapping the image in an ImageIcon waits for the Toolkit to finish loading it, so
			// its size is known afterwards.
			tmpImage = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
					image)).getImage();
		}
		// A non-positive width or height means the image's own size is used.
		if ((w > 0) && (h > 0))
			return imageToBufferedImage(w, h, tmpImage);
		else
			return imageToBufferedImage(tmpImage);
	}

	public static BufferedImage imageToBufferedImage(byte image[],
			boolean forceImageIO) throws IOException {
		return imageToBufferedImage(image, -1, -1, forceImageIO);
	}

	public static boolean isGifImage(byte image[]) {
		// Only the three signature bytes are checked, not the version, and more than three bytes
		// are required.
		return (image != null) && (image.length > 3) && (image[0] == 'G')
				&& (image[1] == 'I') && (image[2] == 'F');
	}

	private static final byte JPG_MAGIC[] = new byte[] { (byte) 0xFF,
			(byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0x00, 0x10, 0x4A, 0x46,
			0x49, 0x46 };

	/**
	 * The data must be strictly longer than JPG_MAGIC and start with exactly its bytes. The loop
	 * stops at the first mismatch.
	 */
	public static boolean isJpg(byte[] data) {
		boolean jpg = (data != null) && (data.length > JPG_MAGIC.length);
		for (int i = 0; jpg && (i < JPG_MAGIC.length); i++) {
			jpg = (data[i] == JPG_MAGIC[i]);
		}
		return jpg;
	}

	public static boolean isPngImage(byte image[]) {
		// Compares the first eight bytes with the fixed PNG signature; data of eight bytes or
		// fewer is rejected.
		return (image != null) && (image.length > 8) && (image[0] == (byte) 0x89)
				&& (image[1] == 'P') && (image[2] == 'N') && (image[3] == 'G')
				&& (image[4] == 0x0D) && (image[5] == 0x0A) && (image[6] == 0x1A)
				&& (image[7] == 0x0A);
	}

	/**
	 * The global color table starts at byte 13, after the 6-byte header and the 7-byte logical
	 * screen descriptor. Each 3-byte entry becomes 0xRRGGBB with no alpha.
	 */
	public static int[] extractGifPalette(byte image[]) {
		int paletteColorCount = getGifPaletteColorCount(image);
		int palette[] = new int[paletteColorCount];
		int paletteOffset = 13;
		for (int i = 0; i < paletteColorCount; i++) {
			int pos = paletteOffset + i * 3;
			// The masks undo sign extension of Java's signed bytes; a byte of 0xC8 would otherwise
			// set all upper bits.
			palette[i] = ((image[pos] << 16) & 0xff0000)
					| ((image[pos + 1] << 8) & 0xff00)
					| (image[pos + 2] & 0xff);
		}
		return palette;
	}

	private static int getGifPaletteColorCount(byte image[]) {
		if (!isGifImage(image)) {
			throw new IllegalArgumentException("image data is not in GIF format");
		}
		// Bit 0x80 of the descriptor's packed byte marks a global color table, and its low three
		// bits N give 2^(N+1) entries, e.g. N = 7 gives 256.
		int packedFields = image[10] & 0xff;
		if ((packedFields & 0x80) == 0) {
			throw new IllegalArgumentException("image data has no palette");
		}
		return 1 << (1 + (packedFields & 0x07));
	}

	/**
	 * Replaces, in place, every palette entry equal to color's RGB with colorReplace's RGB. Alpha
	 * bits are ignored, and duplicate entries are all replaced.
	 */
	public static void patchGifPalette(byte image[], int color,
			int colorReplace) {
		int paletteColorCount = getGifPaletteColorCount(image);

		int r = (color & 0xff0000) >> 16;
		int g = (color & 0x00ff00) >> 8;
		int b = (color & 0x0000ff);

		byte rR = (byte) ((colorReplace & 0xff0000) >> 16);
		byte gR = (byte) ((colorReplace & 0x00ff00) >> 8);
		byte bR = (byte) (colorReplace & 0x0000ff);

		int ofs = 13;
		for (int i = 0; i < paletteColorCount; i++, ofs += 3) {
			if (r == (image[ofs] & 0xff) && g == (image[ofs + 1] & 0xff)
					&& b == (image[ofs + 2] & 0xff)) {
				image[ofs + 0] = rR;
				image[ofs + 1] = gR;
				image[ofs + 2] = bR;
			}
		}
	}

	/**
	 * Patches an GIF image data array such that the given color becomes
	 * transparent. If the color is not in the palette the original image data
	 * are returned.
	 *
	 * @throws IllegalArgumentException
	 *             If data does not contain image data in GIF format with a
	 *             palette.
	 */
	public static byte[] makeGifImageTransparent(byte image[],
			int transparentColor) throws IOException {

		// This is the first entry equal to transparentColor. A value with alpha bits set never
		// matches, since palette entries carry none.
		int transparentIndex = determineGifPaletteIndex(image, transparentColor);
		if (transparentIndex == -1) {
			return image;
		}

		// image has a palette
		int paletteColorCount = getGifPaletteColorCount(image);
		// The block right after the global color table, 13 bytes plus 3 per entry.
		int graphicControlOffset = 13 + paletteColorCount * 3;

		// There is already a graphic extension?
		if (image[graphicControlOffset] == '!'
				&& image[graphicControlOffset + 1] == (byte) 0xF9) {
			// Only patch transparent flag
			image[graphicControlOffset + 3] |= 0x01;
			// Bit 0x01 of the packed byte at +3 is the transparent color flag; the other bits are
			// kept. The caller's array is modified and returned.
			image[graphicControlOffset + 6] = (byte) transparentIndex;
		} else {
			// This branch returns a new array 8 bytes longer, so callers must use the return
			// value.
			byte oldImage[] = image;
			// Make room for a new graphic control extension
			image = new byte[oldImage.length + 8];
			System.arraycopy(oldImage, 0, image, 0, graphicControlOffset);
			System.arraycopy(oldImage, graphicControlOffset, image,
					graphicControlOffset + 8, oldImage.length
							- graphicControlOffset);
			// Byte 4 is the header's middle version digit. It is set to '9' so the header reads
			// 89a, the version that defines graphic control extensions.
			image[4] = 0x39;

			// Insert a graphic control extension
			// extension introducer
			image[graphicControlOffset + 0] = '!';
			// extension label
			image[graphicControlOffset + 1] = (byte) 0xF9;
			// extension block size
			image[graphicControlOffset + 2] = 4;
			// indicate transparency
			image[graphicControlOffset + 3] = 0x01;
			// delay time in 1/100s
			image[graphicControlOffset + 4] = 0;
			image[graphicControlOffset + 5] = 0;
			// the index of the transparent color in the palette
			image[graphicControlOffset + 6] = (byte) transparentIndex;
			image[graphicControlOffset + 7] = 0; // extension block terminator
		}

		return image;
	}

	private static int determineGifPaletteIndex(byte image[], int color)
			throws IOException {
		int palette[] = extractGifPalette(image);
		for (int i = 0; i < palette.length; i++) {
			if (palette[i] == color) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sums one channel, chosen by shift, over the 3x3 window whose top-left is idx, weighted by
	 * matrix.get(column, row). The sum is divided by factor, offset is added and the result
	 * clamped to 0..255. Example: all-one weights, factor 9 and offset 0 over red values of 90
	 * give 810 / 9 = 90.
	 */
	private static int convComponent3x3(int argb[], int width, int idx,
			int shift, ConvMatrix matrix) {
		int width2 = width << 1;

		int val = matrix.get(0, 0) * ((argb[idx] >>> shift) & 0xff)
				+ matrix.get(1, 0) * ((argb[idx + 1] >>> shift) & 0xff)
				+ matrix.get(2, 0) * ((argb[idx + 2] >>> shift) & 0xff)

				+ matrix.get(0, 1) * ((argb[idx + width] >>> shift) & 0xff)
				+ matrix.get(1, 1)
				* ((argb[idx + width + 1] >>> shift) & 0xff)
				+ matrix.get(2, 1)
				* ((argb[idx + width + 2] >>> shift) & 0xff)

				+ matrix.get(0, 2) * ((argb[idx + width2] >>> shift) & 0xff)
				+ matrix.get(1, 2)
				* ((argb[idx + width2 + 1] >>> shift) & 0xff)
				+ matrix.get(2, 2)
				* ((argb[idx + width2 + 2] >>> shift) & 0xff);

		return Math.max(0, Math.min(0xff, val / matrix.factor + matrix.offset)) << shift;
	}

	private static void convPixel3x3(int argb_target[], int argb_source[],
			int width, int idx, ConvMatrix matrix) {

		// Alpha is convolved with the same matrix as the color channels.
		int color = convComponent3x3(argb_source, width, idx, 24, matrix)
				| convComponent3x3(argb_source, width, idx, 16, matrix)
				| convComponent3x3(argb_source, width, idx, 8, matrix)
				| convComponent3x3(argb_source, width, idx, 0, matrix);
		// Avoid pure black in the RGB part
		if ((color & 0x00ffffff) == 0) {
			color = (color & 0xff000000) | 0x00010101;
		}
		// The result lands on the window's center, one row down and one column right of idx.
		argb_target[idx + width + 1] = color;
	}

	/**
	 * Base for a Runnable that fixes a row range, y0 and y1, at construction.
	 */
	static protected abstract class ConvRunnable implements Runnable {
		final int y0, y1;

		protected ConvRunnable(int y0, int y1) {
			this.y0 = y0;
			this.y1 = y1;
		}
	}

	public static void conv3x3(final int argb_target[], final int width,
			final int height, final ConvMatrix matrix) {
		// A zero factor would divide by zero in convComponent3x3, so the pixels are left
		// unchanged.
		if (0 == matrix.factor) {
			return;
		}
		if (argb_target != null) {
			// Every window reads this snapshot, so pixels already written never feed later sums.
			final int argb_source[] = new int[argb_target.length];
			System.arraycopy(argb_target, 0, argb_source, 0, argb_target.length);

			Parallel.For(0, height - 2, new Parallel.ForBody() {
				@Override
				public void run(int y) {
					// x stops at width - 3, so columns 0 and width - 1 are never written. Each
					// call for row y writes only row y + 1 of the target.
					for (int x = 0; x < width - 2; x++) {
						convPixel3x3(argb_target, argb_source, width, y * width
								+ x, matrix);
					}
				}
			});
		}
	}
}
