package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * This Plugin gives the time-autocorrelation function (TICS).
 * 
 */

public class _ICS_Temporal extends _Correlation implements PlugIn {

	/**
	 * run(String arg) is the "main" method. It controls everything in the
	 * plugin.
	 * 
	 */
	public void run(String arg) {
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.error("Please select an image.");
			return;
		}
		Calibration cal = imp.getCalibration();
		EvraVio_2.PixelResolutionX = cal.pixelWidth;
		EvraVio_2.PixelResolutionY = cal.pixelHeight;
		EvraVio_2.FrameInterval = cal.frameInterval;

		// don't work in Color images
		if (imp.getType() == ImagePlus.COLOR_256
				|| imp.getType() == ImagePlus.COLOR_RGB) {
			IJ.error("Grayscale only, please.");
			return;
		}
		_RangeDialogTICS rd = new _RangeDialogTICS(imp, 1, imp
				.getStackSize());
		if (rd.wasCanceled()) {
			return;
		}
		int first = rd.getFirst();
		int last = rd.getLast();

		beam = rd.getBeam();
		int nbrImages = last - first + 1;
		if (nbrImages < 2) {
			IJ.error("This really isn't useful for only one image.");
			return;
		}
		// if ROI not defined, set it to full image
		if (imp.getRoi() == null) {
			imp.setRoi(0, 0, imp.getWidth(), imp.getHeight());
		}

		/* Get properties of ROI. */
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		int rx = r.x;
		int ry = r.y;
		int rw = r.width;
		int rh = r.height;

		// Only shapes other than rectangles and lines carry a mask, so one is built here for those
		// two ROI types.
		ImageProcessor mask = roi.getMask();
		if (mask == null) {
			mask = new ByteProcessor(rw, rh);
			if (roi.getType() == Roi.RECTANGLE)
				mask.or(Integer.MAX_VALUE);
			else if (roi.getType() == Roi.LINE) {
				mask.and(0);
				mask.setValue(Double.MAX_VALUE);
				mask.moveTo(((Line) roi).x1 - rx, ((Line) roi).y1 - ry);
				mask.lineTo(((Line) roi).x2 - rx, ((Line) roi).y2 - ry);
			}
		}
		// Masked pixels are counted in the same x-then-y order the fill loop uses, so each row of
		// pixel_data is one pixel.
		int nbrPixels = 0;
		for (int x = 0; x < rw; x++) {
			for (int y = 0; y < rh; y++) {
				if (mask.getPixel(x, y) != 0) {
					nbrPixels++;
				}
			}
		}

		float pixel_data[][] = new float[nbrPixels][nbrImages];
		float indensite_moy[] = new float[nbrImages];
		ImageStack stack = imp.getStack();

		// Fill pixel_data with the data to be correlated
		IJ.showStatus("Temporal Autocorrelation: Pre-processing...");
		ImageProcessor ip;
		for (int i = 0; i < nbrImages; i++) {
			IJ.showProgress(i, nbrImages);
			ip = stack.getProcessor(i + first);

			int counter = 0;
			for (int x = 0; x < rw; x++) {
				for (int y = 0; y < rh; y++) {
					if (mask.getPixel(x, y) != 0) {
						// getPixel returns the bits of a 32-bit pixel, so those are read by value
						pixel_data[counter][i] = ip instanceof FloatProcessor ? ip.getPixelValue(x + rx, y + ry) : ip.getPixel(x + rx, y + ry);
						indensite_moy[i] += pixel_data[counter][i];
						counter++;
					}
				}
			}
		}
		// Normalization by averaging
		for (int i = 0; i < nbrImages; i++) {
			// indensite_moy[i] becomes the mean intensity of the masked pixels in frame i.
			indensite_moy[i] = indensite_moy[i] / nbrPixels;
		}

		// declare all arrays for the calculations
		double mean_lag_corr[] = new double[nbrImages];
		double lag_correlation[][] = new double[nbrImages][nbrImages];
		float correlation = 0;

		// Calculate autocorrelation function for every pixel
		IJ.showStatus("Temporal Autocorrelation: Calculating...");
		for (int tau = 0; tau < nbrImages; tau++) { // time shift
			float sum_lag = 0;
			// Every lag averages all nbrImages - tau pairs, so the last lag uses one pair.
			for (int pair = 0; pair < nbrImages - tau; pair++) { // frame pair
				float sum_Pixels = 0;
				for (int i = 0; i < nbrPixels; i++) { // Each Pixel

					// Dividing by the product of frame means and subtracting 1 after averaging
					// gives g(tau). Constant intensity gives 0.
					correlation = (pixel_data[i][pair])
							* (pixel_data[i][pair + tau]);
					correlation = correlation
							/ (indensite_moy[pair] * indensite_moy[pair
									+ tau]);
					sum_Pixels += correlation;
				}
				// average the pixels and subtract 1->Normalized Correlation
				lag_correlation[tau][pair] = sum_Pixels / nbrPixels - 1; 
				sum_lag += lag_correlation[tau][pair];
			}
			mean_lag_corr[tau] = sum_lag / (nbrImages - tau);
		}

		double deltaT = 0.0;
		deltaT = rd.getTime();
		// A time of Integer.MIN_VALUE ends the plugin after the calculation, with no plot.
		if (deltaT == Integer.MIN_VALUE) {
			return;
		}
		IJ.showStatus("Temporal Autocorrelation: Preparing Plot....");
		tVals = new double[nbrImages];
		for (int i = 0; i < nbrImages; i++) {
			// Covers every lag, including the last one, with one pair.
			tVals[i] = i * deltaT;
		}
		new _DisplayPlotTICS(imp, deltaT, beam, tVals,
				mean_lag_corr, lag_correlation);
		return;
	} // run

	double beam;

	private double[] tVals;

	private double[] avg_result;

}
