/*
 * Combines two ARGB pixels into one through PixelBlending.blend(target, source). Copy returns the
 * source unchanged, while Screen and Multiply go through ComponentBlending, which keeps the
 * target's alpha and blends red, green and blue separately as 0–255 values.
 */
package com.garteren.wms.image;

public class Blending {
	public static interface PixelBlending {
		int blend(int argbTarget, int argbSource);
	}

	/**
	 * Subclasses supply only the per-channel formula; blendAlpha returns the target alpha unless
	 * overridden.
	 */
	private abstract static class ComponentBlending implements PixelBlending {
		protected int blendAlpha(int alphaTarget, int alphaSource) {
			return alphaTarget;
		}

		protected abstract int blendComponent(int alphaTarget, int componentTarget, int alphaSource, int componentSource);

		protected int blendComponent(int alphaTarget, int argbTarget, int alphaSource, int argbSource, int pos) {
			// Shifts the channel at bit position pos down to 0–255, blends it and shifts the
			// result back into place.
			return blendComponent(alphaTarget, argbTarget >>> pos & 0xff, alphaSource, argbSource >>> pos & 0xff) << pos;
		}

		@Override
		public int blend(int argbTarget, int argbSource) {
			int alphaTarget = argbTarget >>> 24;
			int alphaSource = argbSource >>> 24;
			return blendAlpha(alphaTarget, alphaSource) << 24 //
					| blendComponent(alphaTarget, argbTarget, alphaSource, argbSource, 16) //
					| blendComponent(alphaTarget, argbTarget, alphaSource, argbSource, 8) //
					| blendComponent(alphaTarget, argbTarget, alphaSource, argbSource, 0);
		}

	}

	public static class Copy implements PixelBlending {

		@Override
		public int blend(int argbTarget, int argbSource) {
			return argbSource;
		}

	}

	public static class Screen extends ComponentBlending {
		@Override
		protected int blendComponent(int alphaTarget, int componentTarget, int alphaSource, int componentSource) {
			// Result is never darker than either input: target 128 and source 128 give (65025 -
			// 16129) / 255 = 191.
			return (255 * 255 - (255 - componentTarget) * (255 - componentSource)) / 255;
		}

	}

	public static class Multiply extends ComponentBlending {
		@Override
		protected int blendComponent(int alphaTarget, int componentTarget, int alphaSource, int componentSource) {
			// Darkens: 128 times 128 gives 16384 / 255 = 64 after integer division.
			return componentTarget * componentSource / 255;
		}

	}

}
