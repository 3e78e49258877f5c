package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * Shows an image whose values run from min (left) to max (right) under the title of the image
 * given to setup, with ImageJ's Calibration Bar as an overlay; it stays the current image.
 */
public class _CreateCalibrationBar implements PlugInFilter {
	double min, max;
	ImagePlus imp;

	public _CreateCalibrationBar(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * DOES_ALL lets run fill any bit depth with putPixelValue.
	 */
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}

	public void run(ImageProcessor ip) {
		for (int y=0; y<ip.getHeight(); y++)
			for (int x=0; x<ip.getWidth(); x++)
				ip.putPixelValue(x, y, min+(max-min)*x/(ip.getWidth()-1));
		// The display range matches the ramp exactly, so the bar's labels run from min to max.
		ip.setMinAndMax(min, max);
		ImagePlus bar = new ImagePlus(imp.getTitle(), ip);
		bar.show();
		// The bar takes its colours from the LUT when drawn, so it gets the caller's "fire" first;
		// the zoom keeps its 128-pixel length inside small images.
		IJ.run(bar, "Fire", "");
		IJ.run(bar, "Calibration Bar...", "location=[Upper Right] fill=White label=Black number=5 decimal=2 font=12 zoom=" + Math.min(1, ip.getHeight()/160.0) + " overlay");
	}
}
