/*
 * Warps an ARGB source raster covering one world rectangle onto a target raster covering another,
 * pulling each target pixel's color from the source position a MathTransform maps it to. morph
 * allocates the target and picks morphExact, which transforms every pixel in parallel by column,
 * or the tiled morphLinear, which transforms only tile corners and interpolates positions between
 * them. getSourceColor snaps or bilinearly interpolates colors and can key out a transparent
 * color; failures yield that color's RGB at alpha 0, or def_color.
 */
package com.garteren.wms.image;

import com.garteren.wms.Parallel;

import java.util.Arrays;

import org.geotools.geometry.DirectPosition2D;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class MorphImage {

	/**
	 * Target pixel (x, y) becomes a world point with y counting down from the top edge, is
	 * transformed into the source CRS and turned into fractional source pixel coordinates. Steps
	 * use size - 1, so 101 pixels across 100 units give a step of 1 and the last pixel lands on
	 * the right edge.
	 */
	private static DirectPosition2D getSourcePosition(RectD src_rc, SizeD src_step, RectD trgt_rc, SizeD trgt_step, double x, double y,
			MathTransform trans_trgt_src) throws MismatchedDimensionException, TransformException {

		DirectPosition2D trgt = new DirectPosition2D(trgt_rc.left + trgt_step.cx * x, trgt_rc.top - trgt_step.cy * y);
		DirectPosition2D src;
		trans_trgt_src.transform(trgt, src = new DirectPosition2D());

		return new DirectPosition2D((src.x - src_rc.left) / src_step.cx, (src_rc.top - src.y) / src_step.cy);
	}
	
	/**
	 * Pixels whose RGB equals the transparent color's RGB become that RGB at alpha 0, so
	 * 0xFF00FF00 against 0xFF00FF00 gives 0x0000FF00; others pass unchanged.
	 */
	private static int checkTransparency(int color, int trans_color) {
		return (color & 0xFFFFFF) == (trans_color & 0xFFFFFF) ? (trans_color & 0xFFFFFF) : color;
	}
	
	/**
	 * Weights h_*v_, h*v_, h_*v and h*v sum to 1, so one rounded channel stays within 0–255 and
	 * the four shifted results can be ORed without overlap.
	 */
	private static int interpolateBilinear(int c00, int c01, int c10, int c11, int shift, double h, double v, double h_, double v_) {
		return ((int)(h_ * v_ * (c00 >>> shift & 0xFF) + h * v_ * (c01 >>> shift & 0xFF) + h_ * v * (c10 >>> shift & 0xFF) + h * v * (c11 >>> shift & 0xFF) + 0.5) << shift);
	}

	public static Integer getSourceColor(int[] src_argb, Size src_sz, double src_x, double src_y, Integer trans_color, Integer def_color) {
		try {
			int idx = (int) src_x + (int) src_y * src_sz.cx;
			double h = src_x - (int) src_x;
			double v = src_y - (int) src_y;
			
			// Fractions within 0.004 of a whole pixel are snapped instead of interpolated: 10.998
			// goes to column 11, 10.002 stays at column 10.
			if (h <= 0.004 || h >= 0.996) {
				if (v <= 0.004 || v >= 0.996) {
					// nearest pixel, no interpolation needed
					int c0 = src_argb[idx + (int)(h + 0.5) + (int)(v + 0.5) * src_sz.cx];
					return trans_color == null ? c0 : checkTransparency(c0, trans_color);
				} else {
					// only vertical interpolation
					int c0 = src_argb[idx + (int)(h + 0.5)];
					int c1 = src_argb[idx + (int)(h + 0.5) + src_sz.cx];
					if (trans_color != null) {
						c0 = checkTransparency(c0, trans_color);
						c1 = checkTransparency(c1, trans_color);
					}
					double v_ = 1 - v;
					// Passing c0 twice and c1 twice with h = 0 gives weight v_ to the upper pixel
					// and v to the lower.
					return interpolateBilinear(c0, c0, c1, c1, 24, 0, v, 1, v_) //
							| interpolateBilinear(c0, c0, c1, c1, 16, 0, v, 1, v_) //
							| interpolateBilinear(c0, c0, c1, c1, 8, 0, v, 1, v_) //
							| interpolateBilinear(c0, c0, c1, c1, 0, 0, v, 1, v_);
				}
			} else if (v <= 0.004 || v >= 0.996) {
				// only horizontal interpolation
				int c0 = src_argb[idx + (int)(v + 0.5) * src_sz.cx];
				int c1 = src_argb[idx + (int)(v + 0.5) * src_sz.cx + 1];
				if (trans_color != null) {
					c0 = checkTransparency(c0, trans_color);
					c1 = checkTransparency(c1, trans_color);
				}
				double h_ = 1 - h;
				// Row weights here are 1 and 0, so c0 gets h_ and c1 gets h.
				return interpolateBilinear(c0, c1, c0, c1, 24, h, 1, h_, 0) //
						| interpolateBilinear(c0, c1, c0, c1, 16, h, 1, h_, 0) //
						| interpolateBilinear(c0, c1, c0, c1, 8, h, 1, h_, 0) //
						| interpolateBilinear(c0, c1, c0, c1, 0, h, 1, h_, 0);
			} else {
				// interpolation between the four neighbouring pixels
				int c00 = src_argb[idx];
				int c01 = src_argb[idx + 1];
				int c10 = src_argb[idx + src_sz.cx];
				int c11 = src_argb[idx + src_sz.cx + 1];
				if (trans_color != null) {
					c00 = checkTransparency(c00, trans_color);
					c01 = checkTransparency(c01, trans_color);
					c10 = checkTransparency(c10, trans_color);
					c11 = checkTransparency(c11, trans_color);
				}
				double h_ = 1 - h;
				double v_ = 1 - v;
				return interpolateBilinear(c00, c01, c10, c11, 24, h, v, h_, v_) //
						| interpolateBilinear(c00, c01, c10, c11, 16, h, v, h_, v_) //
						| interpolateBilinear(c00, c01, c10, c11, 8, h, v, h_, v_) //
						| interpolateBilinear(c00, c01, c10, c11, 0, h, v, h_, v_);
			}

		} catch (Exception e) {
			// Coordinates outside the source end here through an array index failure; the pixel
			// gets the transparent RGB at alpha 0, or def_color.
			e.printStackTrace();
			return trans_color != null ? 0xFFFFFF & trans_color : def_color;
		}
	}

	/**
	 * Fills one tile: dx runs from 0 to 1 across columns x0..x1 and dy from 0 to 1 down rows
	 * y0..y1; each column interpolates along the top and bottom edges, then between them. Only
	 * pixels inside the target are written.
	 */
	public static void morphLinear(int[] src_argb, Size src_sz, DirectPosition2D src_lt, DirectPosition2D src_rt, DirectPosition2D src_rb, DirectPosition2D src_lb,
			int[] trgt_argb, Size trgt_sz, int x0, int y0, int x1, int y1, Integer trans_color, int def_color) {
				
		double sx = 1.0 / (x1 - x0), sy = 1.0 / (y1 - y0);
		double dx = - Math.min(0, x0) * sx;
		double dy = - Math.min(0, y0) * sy;
		for (int x = Math.max(0, x0); x <= x1 && x < trgt_sz.cx; x++, dx += sx, dy = 0) {
			double xt = src_lt.x + (src_rt.x - src_lt.x) * dx, yt = src_lt.y + (src_rt.y - src_lt.y) * dx;
			double xb = src_lb.x + (src_rb.x - src_lb.x) * dx, yb = src_lb.y + (src_rb.y - src_lb.y) * dx;
			for (int y = Math.max(0, y0); y <= y1 && y < trgt_sz.cy; y++, dy += sy) {
				double src_x = xt + dy * (xb - xt), src_y = yt + dy * (yb - yt);
				Integer color = getSourceColor(src_argb, src_sz, src_x, src_y, trans_color, def_color);
				if (color != null) {
					// A result whose RGB is exactly 0 is stored as 0x010101 with its alpha kept.
					if ((color & 0xFFFFFF) == 0) {
						color = (~0xFFFFFF & color) | 0x010101;
					}
					trgt_argb[x + y * trgt_sz.cx] = color;
				}
			}
		}
	}

	public static WMSImage morph(WMSImage src, RectD src_rc, Size trgt_sz, RectD trgt_rc, int grd_sz, MathTransform trans_trgt_src, Integer trans_color, int def_color,
			boolean exact) {

		Size src_sz = src.getSize();
		int[] src_argb = src.getARGB();
		// The target gets def_color as its fill argument only when no transparent color is given.
		WMSImage trgt = new WMSImage(trgt_sz, trans_color != null ? null : Integer.valueOf(def_color));
		int[] trgt_argb = trgt.getARGB();

		if (exact)
			morphExact(src_argb, src_sz, src_rc, trgt_argb, trgt_sz, trgt_rc, new Size(grd_sz, grd_sz), trans_trgt_src, trans_color, def_color);
		else
			morphLinear(src_argb, src_sz, src_rc, trgt_argb, trgt_sz, trgt_rc, new Size(grd_sz, grd_sz), trans_trgt_src, trans_color, def_color);

		return trgt;
	}

	public static void morphExact(final int[] src_argb, final Size src_sz, final RectD src_rc, final int[] trgt_argb, final Size trgt_sz, final RectD trgt_rc,
			final Size grd_sz, final MathTransform trans_trgt_src, final Integer trans_color, final int def_color) {

		final SizeD trgt_step = new SizeD(trgt_rc.getWidth() / (trgt_sz.cx - 1), trgt_rc.getHeight() / (trgt_sz.cy - 1));
		final SizeD src_step = new SizeD(src_rc.getWidth() / (src_sz.cx - 1), src_rc.getHeight() / (src_sz.cy - 1));

		// Each column is one parallel task writing only its own entries; a failed transform for
		// one pixel yields the fallback color instead of ending the column.
		Parallel.For(0, trgt_sz.cx, new Parallel.ForBody() {

			@Override
			public void run(int x) {
				for (int y = 0; y < trgt_sz.cy; y++) {
					int rgb;
					try {
						DirectPosition2D src_pt = getSourcePosition(src_rc, src_step, trgt_rc, trgt_step, x, y, trans_trgt_src);
						rgb = getSourceColor(src_argb, src_sz, src_pt.getX(), src_pt.getY(), trans_color, def_color);
					} catch (Exception e) {
						rgb = trans_color != null ? 0xFFFFFF & trans_color : def_color;
					}
					trgt_argb[y * trgt_sz.cx + x] = rgb;
				}
			}

		});
	}

	public static void morphLinear(final int[] src_argb, final Size src_sz, final RectD src_rc, final int[] trgt_argb, final Size trgt_sz, final RectD trgt_rc,
			final Size grd_sz, final MathTransform trans_trgt_src, final Integer trans_color, final int def_color) {

		final SizeD trgt_step = new SizeD(trgt_rc.getWidth() / (trgt_sz.cx - 1), trgt_rc.getHeight() / (trgt_sz.cy - 1));
		final SizeD src_step = new SizeD(src_rc.getWidth() / (src_sz.cx - 1), src_rc.getHeight() / (src_sz.cy - 1));

		// Ceiling division sizes the pool, e.g. 49 pixels with grid 16 give 4; the merging below
		// can submit fewer tiles.
		int nTasksX = (trgt_sz.cx + grd_sz.cx - 1) / grd_sz.cx;
		int nTasksY = (trgt_sz.cy + grd_sz.cy - 1) / grd_sz.cy;
		int nTasks = nTasksX * nTasksY;
		
		Parallel.Pool pool = new Parallel.Pool(nTasks);

		int x1;
		for (int x0 = 0; x0 < trgt_sz.cx; x0 = x1 + 1) {
			x1 = Math.min(x0 + grd_sz.cx, trgt_sz.cx) - 1;
			// A tile that would end one short of the last column is stretched to include it,
			// leaving no one-column tile where x1 - x0 = 0: width 49, grid 16 gives 0–15, 16–31
			// and 32–48.
			x1 = (x1 == trgt_sz.cx - 2) ? x1 + 1 : x1;
			int y1;
			for (int y0 = 0; y0 < trgt_sz.cy; y0 = y1 + 1) {
				y1 = Math.min(y0 + grd_sz.cy, trgt_sz.cy) - 1;
				y1 = (y1 == trgt_sz.cy - 2) ? y1 + 1 : y1;
				
				// Tiles never overlap, so tasks write disjoint parts of trgt_argb; a failed corner
				// transform fills the whole tile with the fallback color.
				pool.execute(new MorphLinearRunnable(x0, y0, x1, y1) {
					@Override
					public void run() {
						try {
							DirectPosition2D src_lt = getSourcePosition(src_rc, src_step, trgt_rc, trgt_step, this.x0, this.y0, trans_trgt_src);
							DirectPosition2D src_rt = getSourcePosition(src_rc, src_step, trgt_rc, trgt_step, this.x1, this.y0, trans_trgt_src);
							DirectPosition2D src_rb = getSourcePosition(src_rc, src_step, trgt_rc, trgt_step, this.x1, this.y1, trans_trgt_src);
							DirectPosition2D src_lb = getSourcePosition(src_rc, src_step, trgt_rc, trgt_step, this.x0, this.y1, trans_trgt_src);
							morphLinear(src_argb, src_sz, src_lt, src_rt, src_rb, src_lb, trgt_argb, trgt_sz, this.x0, this.y0, this.x1, this.y1, trans_color, def_color);
						} catch (Exception e) {
							fillOnError(trgt_argb, trgt_sz, trans_color, def_color);
						}
					}
				});
			}
		}
		// Waits on the pool before returning, since morph hands the target image back right after.
		pool.waitFor();
	}


	/**
	 * Carries one tile's inclusive bounds for the task that renders it.
	 */
	private static abstract class MorphLinearRunnable implements Runnable {
		protected final int x0;
		protected final int y0;
		protected final int x1;
		protected final int y1;
		protected MorphLinearRunnable(int x0, int y0, int x1, int y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}

		/**
		 * Fills rows y0..y1 and columns x0..x1 inclusive with the transparent RGB at alpha 0 when
		 * given, else def_color.
		 */
		protected void fillOnError(int[] trgt_argb, Size trgt_sz, Integer trans_color, Integer def_color) {
			if (trans_color != null)
				def_color = 0xFFFFFF & trans_color;

			for (int y = y0, yi = y0 * trgt_sz.cx; y <= y1; y++, yi += trgt_sz.cx)
				Arrays.fill(trgt_argb, yi + x0, yi + x1 + 1, def_color);
		}
	}
}
