package EvraVio;

import ij.gui.Arrow;

/**
 * The arrow drawn on the STICS maps. Arrow's four-double constructor ignores Arrow's static
 * defaults, so these are kept here and applied to each arrow made, leaving ImageJ's own alone.
 */
public class _Arrow_STICS extends Arrow {
	/**
	 * Static, so a setter affects only arrows made after the call and leaves existing ones as they
	 * are.
	 */
	static double defaultWidth = 2, defaultHeadSize = 10;
	static int defaultStyle = FILLED;

	public _Arrow_STICS(double x1, double y1, double x2, double y2) {
		super(x1, y1, x2, y2);
		setStrokeWidth(defaultWidth);
		setHeadSize(defaultHeadSize);
		setStyle(defaultStyle);
	}

	public static void setDefaultWidth(double width) {
		defaultWidth = width;
	}

	public static void setDefaultHeadSize(double size) {
		defaultHeadSize = size;
	}

	public static void setDefaultStyle(int style) {
		defaultStyle = style;
	}
}
