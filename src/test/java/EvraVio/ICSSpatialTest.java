/*
 * Tests _ICS_Spatial on images of Gaussian spots or random pixels, with every dialog answered
 * beforehand. The fitted ω, amplitude, g∞ and iav are read back through writeOut. The ACF is
 * checked against a direct circular sum, with and without immobile removal and for line
 * selections. The tests also cover the "Output control(SICS)" window and its buttons, and what
 * cancelling each dialog does.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class ICSSpatialTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * 128x128 frames, each of n spots 1000*exp(-2r²/R²) at random places (wrapped at the edges),
	 * R = 3 pixels of 0.1 µm: the ACF is g0*exp(-ξ²/R²) with g0 = 1/(n/128² * πR²).
	 */
	static ImagePlus spots(int frames, int n) {
		// The fixed seed places the spots the same way on every run.
		Random rnd = new Random(1);
		ImageStack s = new ImageStack(128, 128);
		for (int f=0; f<frames; f++) {
			double[] acc = new double[128*128];
			for (int k=0; k<n; k++) {
				double cx = 128*rnd.nextDouble(), cy = 128*rnd.nextDouble();
				for (int y=0; y<128; y++)
					for (int x=0; x<128; x++) {
						double dx = Math.abs(x-cx), dy = Math.abs(y-cy);
						// The distance wraps around the edges, so the image is periodic: for cx =
						// 127.5 and x = 0, dx goes from 127.5 to 0.5.
						dx = Math.min(dx, 128-dx);
						dy = Math.min(dy, 128-dy);
						acc[y*128+x] += 1000*Math.exp(-2*(dx*dx+dy*dy)/9);
					}
			}
			ShortProcessor sp = new ShortProcessor(128, 128);
			for (int p=0; p<acc.length; p++) sp.set(p, (int)Math.round(acc[p]));
			s.addSlice(sp);
		}
		ImagePlus imp = new ImagePlus("spots", s);
		// With 0.1 µm pixels the fitted ω comes out in µm, so R = 3 pixels should fit as 0.3.
		imp.getCalibration().pixelWidth = 0.1;
		imp.getCalibration().pixelHeight = 0.1;
		imp.show();
		return imp;
	}

	@Test
	public void fitsTheSpotsRadiusAndDensity() throws Exception {
		spots(3, 400);
		Answer.dialog("Select Range", w -> Answer.click(w, "Ok"));
		String[] seen = new String[2];
		Answer.dialog("Fit parameter", w -> {
			List<TextField> f = Answer.all(w, TextField.class);
			// The third field shows the pixel size taken from the calibration.
			seen[0] = f.get(2).getText();
			for (Label l : Answer.all(w, Label.class))
				if (l.getText().equals("Number of points to skip?")) seen[1] = f.get(5).getText();
			Answer.type(w, 4, "0.4");	// beam radius
			Answer.type(w, 5, "1");		// points to skip
			Answer.click(w, "Ok");
		});
		_ICS_Spatial ics = new _ICS_Spatial();
		ics.run("");
		assertNotNull(WindowManager.getImage("ACF(spots)"));
		assertEquals("0.1", seen[0]);
		assertEquals("24", seen[1]);

		TextArea ta = new TextArea();
		ics.writeOut(ta);
		String[] rows = ta.getText().split("\n");
		assertEquals("Image\tg(0,0,0)-g\u221e\t\u03c9\tg\u221e\tiav", rows[0]);
		assertEquals(4, rows.length);
		// For 400 spots, 400/16384 × π × 9 ≈ 0.690, so g0 ≈ 1.449.
		double g0 = 1/(400/16384.0*Math.PI*9);
		for (int i=1; i<4; i++) {
			String[] c = rows[i].split("\t");
			assertEquals(""+i, c[0]);
			assertEquals(g0, Double.parseDouble(c[1]), 0.2*g0);
			assertEquals(0.3, Double.parseDouble(c[2]), 0.03);
			assertEquals(0, Double.parseDouble(c[3]), 0.1);
			// Each spot sums to 1000πR²/2 ≈ 14137, so 400 spots over 16384 pixels give a mean of
			// about 345.1.
			assertEquals(400*1000*Math.PI*9/2/16384, Double.parseDouble(c[4]), 3);
		}

		_DisplayPlotICS out = (_DisplayPlotICS)Answer.find("Output control(SICS)");
		assertNotNull(out);
		String density = out.getResultString();
		// The label is split on exactly as the output window prints it.
		double perBeam = Double.parseDouble(density.split("Partiules per beam area: ")[1].split("\n")[0]);
		// With g0 ≈ 1.449 this expects about 0.69 particles per beam area, within 20%.
		assertEquals(1/g0, perBeam, 0.2/g0);
		// 400 spots on 12.8 µm x 12.8 µm
		double perUm2 = Double.parseDouble(density.split("Density: ")[1].split("/")[0]);
		// That is 400 / 163.84 ≈ 2.44 spots per µm².
		assertEquals(400/12.8/12.8, perUm2, 0.1*400/12.8/12.8);
		// the profile and fit buttons (the first "Open" profiles a selection on the current image),
		// pressed on the event thread as a user would
		EventQueue.invokeAndWait(() -> { for (int i=1; i<=5; i++) Answer.click(out, i); });
		for (String t : new String[] {"Profile in x", "Profile in y", "Fitting curve in x", "Fitting curve in y", "All fitting curve"})
			assertNotNull(t, Answer.find(t + " (image 1) (spots)"));
	}

	/** The 16x8 ACF against the direct circular sum Σ I(x)I(x+ξ)/(N·mean²) - 1 of the values v. */
	static void assertDirectSum(double[] v, ImageProcessor acf) {
		double mean = 0;
		for (int p=0; p<128; p++) mean += v[p]/128;
		// Lags run over -8..7 in x and -4..3 in y, so the zero lag sits at pixel (8, 4) of the
		// ACF.
		for (int dy=-4; dy<4; dy++)
			for (int dx=-8; dx<8; dx++) {
				double sum = 0;
				for (int y=0; y<8; y++)
					for (int x=0; x<16; x++)
						sum += v[y*16+x]*v[(y+dy+8)%8*16+(x+dx+16)%16];
				assertEquals(sum/(128*mean*mean)-1, acf.getf(8+dx, 4+dy), 1e-6);
			}
	}

	@Test
	public void singleImageACFIsTheDirectSumAndFitCancelEndsTheJob() {
		Random rnd = new Random(2);
		ShortProcessor sp = new ShortProcessor(16, 8);
		double[] v = new double[128];
		// Each value, 100 to 149, is written both to the image and to v, for the direct sum.
		for (int p=0; p<128; p++) sp.set(p, (int)(v[p] = 100+rnd.nextInt(50)));
		new ImagePlus("one", sp).show();
		Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
		_ICS_Spatial ics = new _ICS_Spatial();
		ics.run("");
		ImagePlus acf = WindowManager.getImage("ACF(one)");
		assertEquals(1, acf.getStackSize());
		assertDirectSum(v, acf.getProcessor());
		// A cancelled fit leaves no output window, and writeOut does not touch the text it is
		// given.
		assertNull(Answer.find("Output control"));
		TextArea ta = new TextArea("before");
		ics.writeOut(ta);
		assertEquals("before", ta.getText());
	}

	@Test
	public void immobileRemovalCorrelatesWhatRisesAboveEachPixelsMean() {
		Random rnd = new Random(4);
		ImageStack s = new ImageStack(16, 8);
		int[][] f = new int[2][128];
		for (int i=0; i<2; i++) {
			ShortProcessor sp = new ShortProcessor(16, 8);
			for (int p=0; p<128; p++) sp.set(p, f[i][p] = 100+rnd.nextInt(50));
			s.addSlice(sp);
		}
		new ImagePlus("two", s).show();
		Answer.dialog("Select Range", w -> {
			Answer.check(w, "Yes", 1);	// Remove immobile component
			Answer.click(w, "Ok");
		});
		Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
		new _ICS_Spatial().run("");
		double[] v = new double[128];
		// Expected frame 2 after removal: its excess over the two-frame mean, rounded and floored
		// at zero; 100 and 140 give 140 - 120 = 20, while 140 and 100 give 0.
		for (int p=0; p<128; p++) v[p] = Math.max(0, Math.round(f[1][p]-(f[0][p]+f[1][p])/2.0));
		// Only slice 2 is checked, against the removed values of frame 2.
		assertDirectSum(v, WindowManager.getImage("ACF(two)").getStack().getProcessor(2));
	}

	@Test(timeout=30000)
	public void lineDrawnEitherWayGivesTheSameAcf() {
		ImagePlus imp = spots(1, 400);
		// Two horizontal and two vertical lines, each drawn in both directions.
		int[][] lines = {{8, 10, 40, 10}, {40, 10, 8, 10}, {10, 8, 10, 40}, {10, 40, 10, 8}};
		float[][] acf = new float[4][];
		for (int i=0; i<4; i++) {
			imp.setRoi(new Line(lines[i][0], lines[i][1], lines[i][2], lines[i][3]));
			Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
			new _ICS_Spatial().run("");
			ImagePlus a = WindowManager.getImage("ACF(spots)");
			acf[i] = (float[])a.getProcessor().getPixels();
			a.close();
		}
		// The 32 pixel line gives a 32-value ACF.
		assertEquals(32, acf[0].length);
		assertArrayEquals(acf[0], acf[1], 0);
		assertArrayEquals(acf[2], acf[3], 0);
	}

	@Test(timeout=20000)
	public void entireStackIsUsedWhateverTheRangeFieldsHold() {
		spots(3, 1);
		String[] warning = new String[1];
		Answer.dialog("Select Range", w -> {
			Answer.check(w, "No", 0);
			Answer.type(w, 0, "x");
			Answer.click(w, "Ok");
			// The warning is read while the dialog is still open, after the "x" was refused.
			warning[0] = Answer.warning(w);
			Answer.type(w, 0, "2");
			Answer.check(w, "Yes", 0);
			Answer.click(w, "Ok");
		});
		Answer.dialog("Fit parameter", w -> Answer.click(w, "Cancel"));
		new _ICS_Spatial().run("");
		assertEquals("Warning: not a number", warning[0]);
		// All 3 frames are used even though the range field holds 2.
		assertEquals(3, WindowManager.getImage("ACF(spots)").getStackSize());
	}

	@Test
	public void outputWindowProfilesZerosRefusesTextAndDisposesClosedPlots() throws Exception {
		ShortProcessor sp = new ShortProcessor(16, 16);
		// A single non-zero pixel lies on the line drawn from x = 2 to x = 12.
		sp.set(5, 8, 100);
		ImagePlus zero = new ImagePlus("zero", sp);
		zero.show();
		zero.setRoi(new Line(2, 8, 12, 8));
		double[][] rows = new double[1][3];
		// The output window is built directly, with zero-filled arrays and one rows array shared
		// by several arguments.
		_DisplayPlotICS out = new _DisplayPlotICS(zero, 2, 1, 1, new double[3], rows, 0, new double[1][8], 3, rows, rows, 1, rows);
		String[] printed = new String[1];
		EventQueue.invokeAndWait(() -> {
			Answer.click(out, 0);
			Answer.type(out, 0, "x");
			// A range of "x" must be refused with a printed warning before "1" is typed in and
			// accepted.
			printed[0] = Answer.printed(() -> Answer.click(out, 1));
			Answer.type(out, 0, "1");
			Answer.click(out, 1);
		});
		assertEquals("Warning: Bad rang.", printed[0].trim());
		assertNotNull(Answer.waitFor("Plot of zero", 5000));
		Window plot = Answer.waitFor("Profile in x (image 1) (zero)", 5000);
		// Closing is sent on the event thread like a real close button; the plot must end up
		// disposed, not just hidden.
		EventQueue.invokeAndWait(() -> plot.dispatchEvent(new WindowEvent(plot, WindowEvent.WINDOW_CLOSING)));
		assertFalse(plot.isDisplayable());
	}

	@Test
	public void rangeCancelEndsTheJob() {
		spots(2, 1);
		// Cancelling the range dialog must stop the job before any ACF is made.
		Answer.dialog("Select Range", w -> Answer.click(w, "Cancel"));
		new _ICS_Spatial().run("");
		assertNull(WindowManager.getImage("ACF(spots)"));
	}
}
