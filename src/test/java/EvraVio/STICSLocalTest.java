/*
 * Tests the local STICS plugin, which fits the flow in each square ROI tiled over the image.
 * answerDialogs queues the range and fit replies, run fills a result table that table reads back
 * through writeOut, and median summarises its columns across ROIs. Further tests check the
 * displacement map, the calibration image, refusals of bad input, averaging over frame pairs,
 * rejection of a fast ROI, and the arrow class's own defaults. After each test, images and
 * non-ImageJ frames are closed.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Arrow;
import ij.gui.Roi;
import ij.plugin.LutLoader;
import ij.process.ImageProcessor;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;

import org.junit.After;
import org.junit.Test;

public class STICSLocalTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames())
			if (!(f instanceof ImageJ)) f.dispose();
	}

	/**
	 * The replies are queued before run is called so that each one is ready when its dialog opens.
	 * Fields 6 and 7 both get roiSize.
	 */
	static void answerDialogs(int roiSize) {
		Answer.dialog("Select Range", w -> { Answer.type(w, 2, "0.1"); Answer.click(w, "Ok"); });
		Answer.dialog("Fit parameter", w -> {
			Answer.type(w, 2, "0.1");
			Answer.type(w, 3, "0.1");
			Answer.type(w, 4, "0.3");
			Answer.type(w, 6, "" + roiSize);
			Answer.type(w, 7, "" + roiSize);
			Answer.click(w, "Ok");
		});
	}

	/** The rows of the Result tab's table after the header, each split into its columns. */
	static String[][] table(_Correlation corr) {
		TextArea ta = new TextArea();
		corr.writeOut(ta);
		// Trimming drops trailing blank lines. Row 0 is the header, and each data row splits on
		// runs of spaces into ROI, speed, direction and fit-quality columns, which are the indices
		// median uses below.
		String[] lines = ta.getText().trim().split("\n");
		assertTrue(lines[0].startsWith("ROI:   Moving speed(um/s):    Direction:"));
		String[][] rows = new String[lines.length-1][];
		for (int i=1; i<lines.length; i++) rows[i-1] = lines[i].trim().split("\\s+");
		return rows;
	}

	static double median(String[][] rows, int column) {
		double[] v = new double[rows.length];
		for (int i=0; i<rows.length; i++) v[i] = Double.parseDouble(rows[i][column]);
		java.util.Arrays.sort(v);
		// Takes the element at length/2, which is the upper of the two middle values for an even
		// count: with 16 rows it is the ninth smallest. A few badly fitted ROIs therefore cannot
		// move the result.
		return v[v.length/2];
	}

	// Flow 1 px/frame East and 0.5 px/frame South with 0.1 um pixels and 0.1 s frames:
	// 1.118 um/s at 360-26.6 degrees, counter-clockwise from East with y up.
	@Test
	public void sticsLocalMapsTheFlowInEachRoi() throws Exception {
		// An image of 128 px with 32 px ROIs tiles a 4 by 4 grid, hence 16 rows.
		STICSTest.flow("flow", 128, 5, 1, 0.5, 3);
		answerDialogs(32);
		_Correlation corr = new _ICS_SpatialTemporal_Local();
		corr.run("");
		String[][] rows = table(corr);
		assertEquals(16, rows.length);
		// Per ROI speed, direction and goodness of fit.
		assertEquals(Math.hypot(1, 0.5), median(rows, 1), 0.15);
		assertEquals(360 - Math.toDegrees(Math.atan(0.5)), median(rows, 2), 5);
		assertTrue(median(rows, 3) > 0.95);

		Window control = Answer.waitFor("Output control(STICS_Local)", 5000);
		Answer.click(control, 0);
		// Button 0 shows the displacement map, and its colour model must match ImageJ's fire LUT
		// at entry 100.
		ImagePlus map = WindowManager.getImage("Displacement of beam.");
		assertNotNull(map);
		assertTrue(map.getWindow().isShowing());
		assertEquals(LutLoader.getLut("fire").getRGB(100), map.getProcessor().getColorModel().getRGB(100));
		// The arrows start at each ROI's centre and point right and somewhat down.
		ImageProcessor ip = map.getProcessor();
		double dx = 0, dy = 0;
		for (int y=0; y<128; y++)
			for (int x=0; x<128; x++) {
				// This is the centre of the 32 px ROI that holds (x, y); for example, x 40 gives
				// 48. Pixels within Manhattan distance 2 of a centre are skipped so the arrow's
				// start does not count, and the remaining drawn pixels sum their offsets along the
				// arrows.
				int cx = x/32*32 + 16, cy = y/32*32 + 16;
				if (ip.getf(x, y)>0 && Math.abs(x-cx) + Math.abs(y-cy) > 2) { dx += x-cx; dy += y-cy; }
			}
		// Image y grows downward, so South flow gives a positive dy, and East flow at twice the
		// South speed gives a dx larger than dy.
		assertTrue("dx " + dx + " dy " + dy, dx > dy && dy > 0);

		// The calibration and scale bars come on a new
		// image with the ROI scale in micrometres.
		Answer.click(control, 1);
		ImagePlus bars = WindowManager.getCurrentImage();
		assertNotSame(map, bars);
		assertFalse("flow".equals(bars.getTitle()));
		assertEquals(0.1, bars.getCalibration().pixelWidth, 1e-9);
	}

	// North-West: 180-26.6 degrees.
	@Test
	public void northWestFlowIsAt180MinusTheta() {
		// One 32 px ROI covers the whole image, so row 0 is the only result, and 180-26.6 is about
		// 153.4 degrees.
		STICSTest.flow("flow", 32, 5, -1, -0.5, 4);
		answerDialogs(32);
		_Correlation corr = new _ICS_SpatialTemporal_Local();
		corr.run("");
		assertEquals(180 - Math.toDegrees(Math.atan(0.5)), Double.parseDouble(table(corr)[0][2]), 8);
	}

	@Test
	public void nonSquareRoiIsRefused() {
		ImagePlus imp = STICSTest.flow("flow", 64, 2, 0, 0, 5);
		imp.setRoi(new Roi(0, 0, 64, 32));
		boolean[] asked = {false};
		Thread range = Answer.dialog("Select Range", w -> { asked[0] = true; Answer.click(w, "Cancel"); });
		// The refusal is printed to standard output, and the range dialog's responder must never
		// have fired.
		String out = Answer.printed(() -> new _ICS_SpatialTemporal_Local().run(""));
		range.interrupt();
		assertTrue(out, out.contains("Width and Height must be same!"));
		assertFalse(asked[0]);
	}

	@Test
	public void noImageAndSingleFrameAreRefused() {
		assertTrue(Answer.printed(() -> new _ICS_SpatialTemporal_Local().run("")).contains("No image"));
		STICSTest.flow("flow", 32, 1, 0, 0, 5);
		boolean[] asked = {false};
		Thread fit = Answer.dialog("Fit parameter", w -> { asked[0] = true; Answer.click(w, "Cancel"); });
		String out = Answer.printed(() -> new _ICS_SpatialTemporal_Local().run(""));
		fit.interrupt();
		assertTrue(out, out.contains("only one image"));
		assertFalse(asked[0]);
	}

	// Frames F0, F0, F1 with F1 2 px East of F0: only the pairs with the last frame see the flow.
	@Test
	public void everyFramePairIsAveraged() {
		// The frame pairs F0-F0 and F0-F1 at lag 1 and F0-F1 at lag 2 have shifts of 0, 2 and 2
		// px. Lag 1 averages to about 1 px, and lag 2 gives 2 px over 2 frames, so both give 1
		// px/frame, which at 0.1 um and 0.1 s is 1 um/s.
		ImagePlus imp = STICSTest.flow("flow", 32, 2, 2, 0, 6);
		ImageStack st = new ImageStack(32, 32);
		st.addSlice(imp.getStack().getProcessor(1));
		st.addSlice(imp.getStack().getProcessor(1));
		st.addSlice(imp.getStack().getProcessor(2));
		imp.setStack(st);
		answerDialogs(32);
		_Correlation corr = new _ICS_SpatialTemporal_Local();
		corr.run("");
		assertEquals(1, Double.parseDouble(table(corr)[0][1]), 0.5);
	}

	// With 10 um pixels the speeds pass 64 um/s; the top-left ROI, three times as fast as the
	// others, is rejected and its arrow stays black.
	@Test
	public void rejectedRoiArrowIsBlackAtHighSpeeds() {
		ImagePlus imp = STICSTest.flow("flow", 64, 5, 1, 0.5, 3);
		// The fast stack moves three times as fast, and its top-left quarter is copied over imp,
		// so one ROI of the four differs.
		ImageStack fast = STICSTest.flow("fast", 64, 5, 3, 1.5, 4).getStack();
		for (int i=1; i<=5; i++)
			for (int y=0; y<32; y++)
				for (int x=0; x<32; x++) imp.getStack().getProcessor(i).set(x, y, fast.getProcessor(i).get(x, y));
		// fast was shown after imp, so imp is made the current image again before run.
		WindowManager.setTempCurrentImage(imp);
		Answer.dialog("Select Range", w -> { Answer.type(w, 2, "0.1"); Answer.click(w, "Ok"); });
		Answer.dialog("Fit parameter", w -> {
			Answer.type(w, 2, "10");
			Answer.type(w, 3, "10");
			Answer.type(w, 4, "30");
			Answer.type(w, 6, "32");
			Answer.type(w, 7, "32");
			Answer.type(w, 8, "0.5");
			Answer.click(w, "Ok");
		});
		_ICS_SpatialTemporal_Local stics = new _ICS_SpatialTemporal_Local();
		stics.run("");
		assertTrue(stics.max_speed >= 64);
		// Speed holds -1 for the rejected top-left ROI.
		assertEquals(-1, stics.Speed[0][0], 0);
		ImageProcessor ip = stics.imageplus.getProcessor();
		int[] drawn = new int[2];
		// Counts the arrow pixels away from each top-row ROI centre, with the left ROI counted in
		// drawn[0] and the right one in drawn[1].
		for (int y=0; y<32; y++)
			for (int x=0; x<64; x++)
				if (ip.getf(x, y)>0 && Math.abs(x%32-16) + Math.abs(y-16) > 2) drawn[x/32]++;
		assertEquals(0, drawn[0]);
		assertTrue(drawn[1] > 0);
	}

	@Test
	public void arrowsTakeTheirOwnDefaultsNotImageJs() {
		// ImageJ's own Arrow defaults are saved first so that the last three checks can show that
		// setting the _Arrow_STICS defaults left them untouched.
		double width = Arrow.getDefaultWidth(), head = Arrow.getDefaultHeadSize();
		int style = Arrow.getDefaultStyle();
		_Arrow_STICS.setDefaultWidth(0.32);
		_Arrow_STICS.setDefaultHeadSize(1.92);
		_Arrow_STICS.setDefaultStyle(Arrow.OPEN);
		_Arrow_STICS a = new _Arrow_STICS(0, 0, 10, 10);
		assertEquals(0.32, a.getStrokeWidth(), 1e-6);
		assertEquals(1.92, a.getHeadSize(), 1e-6);
		assertEquals(Arrow.OPEN, a.getStyle());
		assertEquals(width, Arrow.getDefaultWidth(), 0);
		assertEquals(head, Arrow.getDefaultHeadSize(), 0);
		assertEquals(style, Arrow.getDefaultStyle());
	}
}
