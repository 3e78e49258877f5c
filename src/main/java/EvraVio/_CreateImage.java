package EvraVio;

import ij.ImagePlus;
import ij.gui.NewImage;

/**
 * Makes a new image without showing it. NewImage does the work; it is not extended because its
 * constructor opens a dialog.
 */
public class _CreateImage {

	/**
	 * The arguments go to NewImage as they are, and nothing is shown.
	 */
	public static ImagePlus createImage(String title, int width, int height, int nSlices, int bitDepth, int options) {
		return NewImage.createImage(title, width, height, nSlices, bitDepth, options);
	}
}
