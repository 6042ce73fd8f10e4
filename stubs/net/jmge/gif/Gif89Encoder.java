/*
 * Stand-in for the GIF encoder of this name, which no registry here serves: it builds the palette
 * of the image's colours and hands the writing to the JDK's ImageIO GIF writer. Pixels with an
 * alpha below 128 share one transparent palette entry. An image with more colours than a GIF
 * palette holds gives an IOException.
 */
package net.jmge.gif;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Gif89Encoder {

	private static final int MAX_COLORS = 256;

	private final BufferedImage image;

	public Gif89Encoder(Image image) {
		if (image instanceof BufferedImage) {
			this.image = (BufferedImage) image;
		} else {
			this.image = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			this.image.getGraphics().drawImage(image, 0, 0, null);
		}
	}

	public void encode(OutputStream out) throws IOException {
		int w = image.getWidth(), h = image.getHeight();
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);

		// palette index of every colour, transparency under the key -1
		Map<Integer, Integer> indices = new LinkedHashMap<Integer, Integer>();
		byte[] pixels = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int key = (argb[i] >>> 24) < 128 ? -1 : argb[i] & 0xFFFFFF;
			Integer index = indices.get(key);
			if (index == null) {
				if (indices.size() == MAX_COLORS)
					throw new IOException("image has more than " + MAX_COLORS + " colors");
				indices.put(key, index = indices.size());
			}
			pixels[i] = (byte) (int) index;
		}

		int n = Math.max(2, indices.size());
		byte[] r = new byte[n], g = new byte[n], b = new byte[n];
		int transparent = -1;
		for (Map.Entry<Integer, Integer> e : indices.entrySet()) {
			int i = e.getValue(), c = e.getKey();
			if (c == -1)
				transparent = i;
			else {
				r[i] = (byte) (c >> 16);
				g[i] = (byte) (c >> 8);
				b[i] = (byte) c;
			}
		}
		IndexColorModel model = new IndexColorModel(8, n, r, g, b, transparent);
		BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
		indexed.getRaster().setDataElements(0, 0, w, h, pixels);
		if (!ImageIO.write(indexed, "gif", out))
			throw new IOException("no GIF writer available");
	}
}
