package com.garteren.wms.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colour reduction of 32 bit ARGB pixels by median cut.
 */
public class Quantize32 {

	private static final long KEY_MASK = (1L << 55) - 1;

	/**
	 * A run of distinct colours in the shared entries array, each entry holding a sort key in
	 * bits 55 and up, the pixel count in bits 24 to 54 and the RGB value below.
	 */
	private static class Box {
		final int start, end;
		int channel, range;

		Box(long[] entries, int start, int end) {
			this.start = start;
			this.end = end;
			for (int shift = 0; shift <= 16; shift += 8) {
				int min = 255, max = 0;
				for (int i = start; i < end; i++) {
					int c = (int) (entries[i] >>> shift) & 0xFF;
					min = Math.min(min, c);
					max = Math.max(max, c);
				}
				if (max - min >= range) {
					range = max - min;
					channel = shift;
				}
			}
		}
	}

	/**
	 * Reduces the pixels in place to at most maxColors RGB colours. With keepTransparency pixels
	 * with an alpha below 128 stay as they are and count as no colour; otherwise every pixel is
	 * reduced and made opaque.
	 */
	public static void quantizeImage(int[] argb, int maxColors, boolean keepTransparency) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int p : argb) {
			if (keepTransparency && (p >>> 24) < 128)
				continue;
			Integer n = counts.get(p & 0xFFFFFF);
			counts.put(p & 0xFFFFFF, n == null ? 1 : n + 1);
		}

		long[] entries = new long[counts.size()];
		int k = 0;
		for (Map.Entry<Integer, Integer> e : counts.entrySet())
			entries[k++] = ((long) e.getValue() << 24) | e.getKey();

		// split the box of the widest colour range at its pixel-weighted median until there
		// are enough boxes
		List<Box> boxes = new ArrayList<Box>();
		boxes.add(new Box(entries, 0, entries.length));
		while (boxes.size() < maxColors) {
			Box widest = null;
			for (Box b : boxes)
				if (b.end - b.start > 1 && (widest == null || b.range > widest.range))
					widest = b;
			if (widest == null)
				break;
			for (int i = widest.start; i < widest.end; i++)
				entries[i] = (entries[i] & KEY_MASK) | ((entries[i] >>> widest.channel & 0xFF) << 55);
			Arrays.sort(entries, widest.start, widest.end);
			long total = 0, half = 0;
			for (int i = widest.start; i < widest.end; i++)
				total += (entries[i] & KEY_MASK) >>> 24;
			int split = widest.start;
			do {
				half += (entries[split++] & KEY_MASK) >>> 24;
			} while (split < widest.end - 1 && 2 * half < total);
			boxes.remove(widest);
			boxes.add(new Box(entries, widest.start, split));
			boxes.add(new Box(entries, split, widest.end));
		}

		// every colour becomes the pixel-weighted mean of its box
		Map<Integer, Integer> palette = new HashMap<Integer, Integer>();
		for (Box b : boxes) {
			long r = 0, g = 0, bl = 0, n = 0;
			for (int i = b.start; i < b.end; i++) {
				long c = (entries[i] & KEY_MASK) >>> 24;
				r += c * ((entries[i] >>> 16) & 0xFF);
				g += c * ((entries[i] >>> 8) & 0xFF);
				bl += c * (entries[i] & 0xFF);
				n += c;
			}
			int mean = n == 0 ? 0 : (int) ((r + n / 2) / n) << 16 | (int) ((g + n / 2) / n) << 8 | (int) ((bl + n / 2) / n);
			for (int i = b.start; i < b.end; i++)
				palette.put((int) (entries[i] & 0xFFFFFF), mean);
		}

		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			if (keepTransparency && (p >>> 24) < 128)
				continue;
			argb[i] = (keepTransparency ? p & 0xFF000000 : 0xFF000000) | palette.get(p & 0xFFFFFF);
		}
	}
}
