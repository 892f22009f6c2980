package com.gardavik.bean;

/**
 * A width and height in pixels, as camera parameter strings list them ("640x480").
 */
public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Parses one "WxH" entry; returns null when the entry has no 'x' or a side is not a number.
	 */
	public static Size parse(String str) {
		if (str == null)
			return null;
		int pos = str.indexOf('x');
		if (pos == -1)
			return null;
		try {
			return new Size(Integer.parseInt(str.substring(0, pos).trim()),
					Integer.parseInt(str.substring(pos + 1).trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
