/*
 * Segments a copy of the current stack with a radius-2 median filter, a Minimum auto-threshold and
 * a mask, then adds every particle of at least 100 pixels to the ROI Manager and the results
 * table. It keeps the largest particle of each run of rows with the same slice number. On the
 * original image it clears outside each kept ROI and records that image's mean intensity. It
 * relies on results rows matching the ROI Manager's order.
 */
package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.ImageStatistics;

public class _ICS_SpatialTemporal_Border extends _Correlation implements
		PlugIn {

	public void run(String arg) {
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.error("No image");            
			return;
		}
		// The duplicate becomes the current image, so imp2 and the filtering commands that follow
		// act on the copy.
		IJ.run("Duplicate...", "duplicate");
		ImagePlus imp2 = WindowManager.getCurrentImage();
		imp2.getStackSize();
		imp2.getWidth();
		imp2.getHeight();

		IJ.showStatus("Filtering image sequence...  ");
		IJ.run("Median...", "radius=2 stack");
		IJ.setAutoThreshold(imp2, "Minimum dark stack");
		IJ.run("Convert to Mask", "  black");
		IJ.run("Set Measurements...", "area stack redirect=None decimal=0");
		IJ
				.run("Analyze Particles...",
						"size=100-Infinity circularity=0.00-1.00 show=Nothing display clear add stack");
		RoiManager rm = RoiManager.getInstance();
		ResultsTable resTable = ResultsTable.getResultsTable();

		int roiNb = rm.getCount();
		rm.runCommand("Deselect");
		rm.runCommand("Show none");
		int[] sliceNb = new int[roiNb];
		int[] area = new int[roiNb];
		int[] areaMax = new int[roiNb];
		int[] indexAreaMax = new int[roiNb];

		int counts=0;
		// For example, rows on slices 1, 1 and 2 with areas 150, 300 and 120 give areaMax {300,
		// 120} and indexAreaMax {1, 2}.
		for (int i = 0; i < roiNb; i++) {
			sliceNb[i] = (int) (resTable.getValue("Slice", i));
			area[i] = (int) (resTable.getValue("Area", i));

			if (i > 0) {
				if (sliceNb[i] == (sliceNb[i - 1])) {

					// compare with the largest particle already kept for this slice
					if (area[i] > areaMax[counts - 1]) {
						areaMax[counts - 1] = area[i];
						indexAreaMax[counts - 1] = i;
					}
				} else {
					areaMax[counts] = area[i];
					indexAreaMax[counts] = i;
					counts++;
				}

			} else {
				areaMax[counts] = area[i];
				indexAreaMax[counts] = i;
				counts++;
			}
		}

		IJ.selectWindow(imp.getTitle());
		double[] meanIntRoi = new double[counts];
		
				for (int i = 0; i < counts; i++) {
					rm.select(indexAreaMax[i]);
					// Changes the original image's current slice, not the copy.
					IJ.run("Clear Outside", "slice");
					ImageStatistics stats = imp.getStatistics();
					meanIntRoi[i] = stats.mean;

				}
				
				
		}
	}
