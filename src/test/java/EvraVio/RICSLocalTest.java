/*
 * Tests _RICS_Local on raster-scan stacks made by RICSTest.raster. Every dialog is answered
 * beforehand, in the order run shows them. The "Output control(RICS_Local)" buttons are clicked on
 * the event thread, and the tests check the parameter stack, colour and scale bars, and printed
 * per-ROI rows. They also check averaging, the writeOut table, and that no image or a non-square
 * ROI is refused.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.gui.TextRoi;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;

import org.junit.After;
import org.junit.Test;

public class RICSLocalTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * These are the same fit values as RICSTest.fitDialog, with field 6 also set to 10.
	 */
	static void fitDialog() {
		Answer.dialog("RICS fit parameter", w -> {
			Answer.type(w, 0, "0.05");
			Answer.type(w, 1, "3");
			Answer.type(w, 4, "8e-6");
			Answer.type(w, 5, "0.007");
			Answer.type(w, 6, "10");
			Answer.check(w, "Optimized ?", 0);
			Answer.click(w, "Ok");
		});
	}

	static _RICS_Local run(boolean average) {
		Answer.dialog("Select Range", w -> Answer.click(w, "Ok"));
		Answer.dialog("Average ACFs", w -> {
			// "Yes" is ticked only when averaging is wanted; otherwise the defaults are accepted.
			if (average) Answer.check(w, "Yes", 0);
			Answer.click(w, "Ok");
		});
		fitDialog();
		_RICS_Local rics = new _RICS_Local();
		rics.run("");
		return rics;
	}

	/** Clicks the n-th "Open" of the output window and returns what it printed. */
	static String open(int n) throws Exception {
		// Waits up to 5 s for the output window to appear.
		Window w = Answer.waitFor("Output control(RICS_Local)", 5000);
		String[] printed = new String[1];
		// The click runs on the event thread, and everything it prints is captured.
		EventQueue.invokeAndWait(() -> printed[0] = Answer.printed(() -> Answer.click(w, n)));
		return printed[0];
	}

	@Test
	public void outputWindowShowsCardBarsAndPerRoiResults() throws Exception {
		// A 128 pixel raster with two different frames.
		RICSTest.raster("stack", 128, 0, 1);
		_RICS_Local rics = run(false);
		double[][][] pl = rics.parameter_local;

		open(0);
		// One slice for each of the two frames.
		assertEquals(2, WindowManager.getImage("Diffusion coefficient").getStackSize());

		open(1);
		ImagePlus bar = WindowManager.getCurrentImage();
		assertEquals("Diffusion coefficient.", bar.getTitle());
		// The pixel at (127, 64), at the right edge, is expected to hold the largest D.
		assertEquals(rics.maxDiffusion, bar.getProcessor().getf(127, 64), 1e-5);
		assertEquals(0.05, bar.getCalibration().pixelWidth, 0);
		String labels = "";
		int scaleBar = 0;
		for (Roi r : bar.getOverlay().toArray()) {
			// Each text label is recorded as its name followed by its trimmed text, so the
			// colour-bar ends and the scale-bar text can be looked for below.
			if (r instanceof TextRoi) labels += r.getName() + ((TextRoi)r).getText().trim() + " ";
			else if (r.getName().equals("|SB|")) scaleBar = r.getBounds().width;
		}
		assertTrue(labels, labels.contains("|CB|0.00 ") && labels.contains("|CB|" + IJ.d2s(rics.maxDiffusion, 2)));
		assertTrue(labels, labels.contains("|SB|1.6"));
		// A 32 pixel bar at 0.05 µm per pixel is the 1.6 µm in its label.
		assertEquals(32, scaleBar);

		Window out = Answer.find("Output control(RICS_Local)");
		Answer.type(out, 0, "x");
		assertEquals("Warning: Bad rang.", open(2).trim());
		Answer.type(out, 0, "1");
		String[] printed = open(2).split("\n");
		// Three header lines plus one line for each of the 16 ROIs of the 128 pixel image.
		assertEquals(3+16, printed.length);
		String[] roi1 = printed[2].trim().split("\\s+");
		// Columns 2 and 4 of the first ROI's line are parameters 1 and 6 of ROI 1, frame 1.
		assertEquals((float)pl[0][0][1], Float.parseFloat(roi1[2]), 0);
		assertEquals((float)pl[0][0][6], Float.parseFloat(roi1[4]), 0);

		String[] rows = RICSTest.rows(rics);
		// One header row plus 16 ROIs × 2 frames.
		assertEquals(1+16*2, rows.length);
		assertTrue(rows[0], rows[0].contains("D"));
		String[] last = rows[32].trim().split("\\s+");
		// The last row is ROI 16 of frame 2: parameters 0 and 1, a fixed 0.300, then parameter 6,
		// each to 3 decimals.
		assertEquals("16 2 " + IJ.d2s(pl[15][1][0], 3) + " " + IJ.d2s(pl[15][1][1], 3) + " 0.300 " + IJ.d2s(pl[15][1][6], 3),
				String.join(" ", last));
	}

	@Test
	public void averageOfIdenticalFramesFitsAsOneFrame() {
		RICSTest.raster("bb", 64, 0, 0);
		// Frames 0 and 0 are identical, so the average of their ACFs must give the same D as a
		// single one.
		double[][][] averaged = run(true).parameter_local;
		// The second run on the same image registers its dialog answers again.
		double[][][] single = run(false).parameter_local;
		for (int r=0; r<4; r++)
			assertEquals(single[r][0][0], averaged[r][0][0], 1e-9);
	}

	@Test(timeout=20000)
	public void noImageOrNonSquareRoiIsRefused() {
		// With no image open, a message is printed and nothing runs.
		assertEquals("Please select an image.", Answer.printed(() -> new _RICS_Local().run("")).trim());
		RICSTest.raster("one", 64, 0).setRoi(0, 0, 64, 32);
		assertEquals("Width and Height must be same!", Answer.printed(() -> new _RICS_Local().run("")).trim());
		// After both refusals, only the raster image is open.
		assertEquals(1, WindowManager.getImageCount());
	}
}
