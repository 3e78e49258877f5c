/*
 * Tests the whole-image STICS plugin and its result display. flow makes a drifting-spot test stack
 * that the other test classes reuse, number and frames read printed text and count open plot
 * windows, and each test queues its dialog answers through Answer before calling run. Besides the
 * flow fit, the tests cover the direction angle from a _DisplayPlotSTICCS built directly, immobile
 * removal, single-frame refusal, a reversed line ROI and the border formulation. After each test,
 * all images and non-ImageJ frames are closed.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.ImageJ;
import ij.WindowManager;
import ij.gui.Line;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

public class STICSTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames())
			if (!(f instanceof ImageJ)) f.dispose();
	}

	/** 16-bit stack of Gaussian spots (sigma 1.5 px) flowing vx, vy pixels per frame, wrapping at the edges. */
	static ImagePlus flow(String title, int size, int frames, double vx, double vy, long seed) {
		Random r = new Random(seed);
		// There is one spot per 20 pixels, for example 51 for size 32. The seed makes each stack
		// repeatable, so equal arguments give equal stacks.
		int n = size*size/20;
		double[] sx = new double[n], sy = new double[n];
		for (int s=0; s<n; s++) { sx[s] = r.nextDouble()*size; sy[s] = r.nextDouble()*size; }
		ImageStack st = new ImageStack(size, size);
		for (int t=0; t<frames; t++) {
			ShortProcessor ip = new ShortProcessor(size, size);
			for (int y=0; y<size; y++)
				for (int x=0; x<size; x++) {
					double v = 20;
					for (int s=0; s<n; s++) {
						// IEEEremainder maps the offset into about -size/2 to size/2, so each spot
						// is measured to its nearest periodic copy and wraps round the edges. At t
						// 0 the spots sit at their random starting points.
						double dx = Math.IEEEremainder(x - sx[s] - vx*t, size);
						double dy = Math.IEEEremainder(y - sy[s] - vy*t, size);
						v += 200*Math.exp(-(dx*dx + dy*dy)/(2*1.5*1.5));
					}
					// The background is 20, with 200 added at a spot's centre, and overlapping
					// spots add before rounding.
					ip.set(x, y, (int)Math.round(v));
				}
			st.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus(title, st);
		imp.show();
		return imp;
	}

	static double number(String text, String before) {
		// The label is quoted so that its brackets and symbols match literally, and the pattern
		// then captures an optionally signed decimal with an optional E exponent after any spaces.
		Matcher m = Pattern.compile(Pattern.quote(before) + "\\s*(-?[0-9.]+(E-?[0-9]+)?)").matcher(text);
		assertTrue("no " + before + " in " + text, m.find());
		return Double.parseDouble(m.group(1));
	}

	static int frames(String title) {
		int n = 0;
		// Only showing JFrames with exactly this title are counted, so closed or hidden plot
		// windows are ignored.
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isShowing() && title.equals(f.getTitle())) n++;
		return n;
	}

	// Flow 1 px/frame East and 0.5 px/frame South; 0.1 um pixels and 0.1 s frames give 1 and 0.5 um/s.
	@Test
	public void sticsGivesTheFlowVelocityAndDirection() throws Exception {
		flow("flow", 32, 6, 1, 0.5, 1);
		Answer.dialog("Select Range", w -> { Answer.type(w, 2, "0.1"); Answer.click(w, "Ok"); });
		Answer.dialog("Fit parameter", w -> {
			Answer.type(w, 2, "0.1");
			Answer.type(w, 3, "0.1");
			Answer.type(w, 4, "0.3");
			Answer.click(w, "Ok");
		});
		new _ICS_SpatialTemporal().run("");
		ImagePlus acf = WindowManager.getImage("ACF of flow");
		assertNotNull(acf);
		assertEquals(6, acf.getStackSize());
		// every lag has a pair, frames 0 and 5 for the last
		assertFalse(Float.isNaN(acf.getStack().getProcessor(6).getf(16, 16)));
		Window result = Answer.waitFor("Result (flow)", 5000);

		Answer.click(result, 0);
		// Buttons 0 and 1 each open one more showing window titled after the image.
		assertEquals(1, frames("flow"));
		Answer.click(result, 1);
		assertEquals(2, frames("flow"));
		// Button 3 prints the regression results, which are captured here as text.
		String text = Answer.printed(() -> Answer.click(result, 3));
		assertTrue(text, text.contains("direction: East"));
		assertTrue(text, text.contains("direction: South"));
		assertTrue(text, text.contains("direction:  SouthEast"));
		assertEquals(Math.hypot(1, 0.5), number(text, "V = sqrt(Vx^2 + Vy^2)="), 0.1);
		assertEquals(360 - Math.toDegrees(Math.atan(0.5)), number(text, "Angle:  ="), 5);

		// The fitter opens a window.
		Set<Window> before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
		// The click runs on a daemon thread so the test can keep polling even if the click does
		// not return. Windows are polled every 50 ms up to 100 times, about 5 s in all.
		Thread click = new Thread(() -> Answer.click(result, 2));
		click.setDaemon(true);
		click.start();
		Window opened = null;
		for (int i=0; i<100 && opened==null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && !before.contains(w)) opened = w;
		}
		// New windows are disposed before the assertion so that a failure still leaves none open.
		for (Window w : Window.getWindows())
			if (!before.contains(w)) w.dispose();
		assertNotNull("the fitter opened no window", opened);
	}

	// South-East and North-West: 360-t and 180-t, counter-clockwise from East with y up.
	@Test
	public void directionAngleInTheSouthEastAndNorthWestQuadrants() {
		double t = Math.toDegrees(Math.atan(0.5));
		double[] time = {0, 0.1, 0.2, 0.3};
		// Both position series move 1 and 0.5 per 0.1 time step, forwards here and reversed for
		// nw. t is atan(0.5), about 26.57 degrees, so the angles are about 333.43 and 153.43.
		String se = new _DisplayPlotSTICCS(null, 0.1, 1, "se", time, new double[4], new double[4],
				new double[] {0, 1, 2, 3}, new double[] {0, 0.5, 1, 1.5}, new double[] {0, 1, 2, 3},
				new double[] {0, 0.5, 1, 1.5}, 0.1, 0.1).getResultLinearRegression();
		String nw = new _DisplayPlotSTICCS(null, 0.1, 1, "nw", time, new double[4], new double[4],
				new double[] {3, 2, 1, 0}, new double[] {1.5, 1, 0.5, 0}, new double[] {3, 2, 1, 0},
				new double[] {1.5, 1, 0.5, 0}, 0.1, 0.1).getResultLinearRegression();
		assertTrue(se.contains("SouthEast"));
		assertTrue(nw.contains("NorthWest"));
		assertEquals(360 - t, number(se, "Angle:  ="), 1e-6);
		assertEquals(180 - t, number(nw, "Angle:  ="), 1e-6);
	}

	// "Remove immobile component = Yes" alone: a stack that never changes is all immobile, so
	// after subtraction nothing correlates and the zero-lag ACF is -1 everywhere.
	@Test
	public void removeImmobileAloneSubtractsEachPixelsMean() {
		ImageStack st = new ImageStack(16, 16);
		Random r = new Random(2);
		ShortProcessor ip = new ShortProcessor(16, 16);
		for (int p=0; p<256; p++) ip.set(p, 10 + r.nextInt(200));
		// Each slice is a duplicate, so all three frames are equal and each pixel equals its own
		// mean.
		for (int t=0; t<3; t++) st.addSlice(ip.duplicate());
		new ImagePlus("still", st).show();
		Answer.dialog("Select Range", w -> {
			Answer.check(w, "Yes", 1);
			Answer.type(w, 2, "0.1");
			Answer.click(w, "Ok");
		});
		// Cancelling the fit dialog still leaves the ACF image, but no result window appears.
		Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
		new _ICS_SpatialTemporal().run("");
		ImagePlus acf = WindowManager.getImage("ACF of still");
		assertNotNull(acf);
		assertEquals(-1, acf.getStack().getProcessor(1).getf(8, 8), 1e-6);
		assertNull(Answer.find("Result ("));
	}

	@Test
	public void aSingleFrameIsRefused() {
		new ImagePlus("one", new ShortProcessor(16, 16)).show();
		assertTrue(Answer.printed(() -> new _ICS_SpatialTemporal().run("")).contains("only one image"));
	}

	// A line drawn right to left covers the same pixels, here the only nonzero ones.
	@Test
	public void lineRoiDrawnRightToLeft() {
		ImageStack st = new ImageStack(32, 4);
		Random r = new Random(3);
		for (int t=0; t<3; t++) {
			ShortProcessor ip = new ShortProcessor(32, 4);
			// Only x 0 to 15 of row 1 is filled, so a line from x 16 back to 0 samples exactly the
			// nonzero pixels.
			for (int x=0; x<16; x++) ip.set(x, 1, 10 + r.nextInt(200));
			st.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus("line", st);
		imp.show();
		imp.setRoi(new Line(16, 1, 0, 1));
		Answer.dialog("Select Range", w -> { Answer.type(w, 2, "0.1"); Answer.click(w, "Ok"); });
		Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
		new _ICS_SpatialTemporal().run("");
		assertFalse(Float.isNaN(WindowManager.getImage("ACF of line").getStack().getProcessor(1).getf(8, 0)));
	}

	// Border formulation: a frame flat where positive has a zero-lag ACF of 0 whatever its count
	// of positive pixels, here 256, 128 and 256.
	@Test
	public void borderFormulationUsesEachFramesOwnPixelCount() {
		ImageStack st = new ImageStack(16, 16);
		for (int t=0; t<3; t++) {
			ShortProcessor ip = new ShortProcessor(16, 16);
			// Slice 2 zeroes columns 8 to 15, which leaves 128 positive pixels, while slices 1 and
			// 3 keep all 256 pixels at 100.
			for (int p=0; p<256; p++) ip.set(p, t==1 && p%16>=8 ? 0 : 100);
			st.addSlice(ip);
		}
		new ImagePlus("half", st).show();
		Answer.dialog("Select Range", w -> { Answer.check(w, "Yes", 2); Answer.type(w, 2, "0.1"); Answer.click(w, "Ok"); });
		Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
		new _ICS_SpatialTemporal().run("");
		assertEquals(0, WindowManager.getImage("ACF of half").getStack().getProcessor(1).getf(8, 8), 1e-6);
	}
}
