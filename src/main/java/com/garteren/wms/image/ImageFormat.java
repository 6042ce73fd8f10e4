/*
 * Closed set of three image formats, GIF, PNG and JPEG, looked up by name without regard to case,
 * with JPG accepted for JPEG only on request.
 */
package com.garteren.wms.image;

public class ImageFormat {
	public static final ImageFormat GIF = new ImageFormat("GIF", null);
	public static final ImageFormat PNG = new ImageFormat("PNG", null);
	public static final ImageFormat JPEG = new ImageFormat("JPEG", new String[] { "JPG" });

	private static final ImageFormat[] vals = { GIF, PNG, JPEG };

	private String type;
	private String[] aliases;

	private ImageFormat(String type, String[] aliases) {
		this.type = type;
		this.aliases = aliases;
	}

	@Override
	public String toString() {
		return type;
	}

	public String toString(boolean xServer) {
		// When xServer is true, JPEG is spelled JPG; every other case uses the main type name.
		return xServer && this == JPEG ? "JPG" : this.toString();
	}

	private boolean matches(String fmt, boolean includeAliases) {
		if (type.equalsIgnoreCase(fmt))
			return true;

		if (includeAliases && aliases != null)
			for (String alias : aliases)
				if (alias.equalsIgnoreCase(fmt))
					return true;

		return false;
	}

	public static ImageFormat tryParse(String fmt) {
		return tryParse(fmt, false);
	}

	/**
	 * Checks formats in GIF, PNG, JPEG order and returns the first match or null, so "jpg" yields
	 * JPEG only when includeAliases is true.
	 */
	public static ImageFormat tryParse(String fmt, boolean includeAliases) {
		for (ImageFormat f : vals)
			if (f.matches(fmt, includeAliases))
				return f;

		return null;
	}

	public static ImageFormat[] values() {
		return vals;
	}
}
