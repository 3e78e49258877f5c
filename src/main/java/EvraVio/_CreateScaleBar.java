package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.plugin.PlugIn;

/** Gives the current image a pixel size of resolutionX µm and a scale bar one ROI (factorGrid pixels) long. */
public class _CreateScaleBar implements PlugIn {
	int factorGrid;
	double resolutionX;

	public _CreateScaleBar(int factorGrid, double resolutionX) {
		this.factorGrid = factorGrid;
		this.resolutionX = resolutionX;
	}

	public void run(String arg) {
		// Acts on whatever image is current, so the caller must show its target first.
		ImagePlus imp = WindowManager.getCurrentImage();
		Calibration cal = imp.getCalibration();
		cal.pixelWidth = resolutionX;
		cal.pixelHeight = resolutionX;
		cal.setUnit("\u00B5m");
		// The bar is factorGrid pixels long. Example: factorGrid 16 and 0.1 µm pixels give
		// width=1.6.
		IJ.run(imp, "Scale Bar...", "width=" + factorGrid*resolutionX + " height=4 font=14 color=White background=None location=[Lower Left] bold overlay");
	}
}
