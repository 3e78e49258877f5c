/*
 * Tests _RICS on simulated raster scans: stack, single frame, averaging after a bad range,
 * cancelling, line selections, and a 2-D fit with skipped lags. raster builds frames by moving
 * spots in a random walk pixel by pixel and line by line. fitDialog and rows are shared with
 * RICSLocalTest, and the fit results are read through writeOut, fitParms and Parametre_Fit.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.TextArea;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class RICSTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * Raster scan (8 µs per pixel, 7 ms per line, 0.05 µm pixels) of spots diffusing with D = 1
	 * µm²/s under a Gaussian beam of radius 0.3 µm; frames listed in order repeat a frame.
	 */
	static ImagePlus raster(String title, int size, int... frames) {
		// The fixed seed makes a frame index give the same image in every call, even when the
		// title differs.
		Random rnd = new Random(1);
		// The box adds a 1 µm border on each side. pixStep is √(2·D·8 µs) ≈ 0.004 µm. lineStep
		// covers what is left of the 7 ms line: for 64 pixels, √(2·(0.007 - 0.000512)) ≈ 0.114 µm.
		double px = 0.05, w0 = 0.3, box = size*px+2, pixStep = Math.sqrt(2*8e-6), lineStep = Math.sqrt(2*(0.007-size*8e-6));
		// Spots are placed at 1.5 per µm² of box; size 64 gives a 5.2 µm box and 40 spots.
		int n = (int)(box*box*1.5);
		double[] x = new double[n], y = new double[n];
		for (int p=0; p<n; p++) { x[p] = rnd.nextDouble()*box; y[p] = rnd.nextDouble()*box; }
		ImageStack made = new ImageStack(size, size), s = new ImageStack(size, size);
		// max persists across frames, so each new index only makes the frames it still lacks,
		// continuing the same walk; frames 0, 1, 1 make 2 frames.
		for (int f=0, max=0; f<frames.length; f++) for (; max<=frames[f]; max++) {
			ShortProcessor sp = new ShortProcessor(size, size);
			for (int j=0; j<size; j++) {
				for (int i=0; i<size; i++) {
					double v = 10;
					for (int p=0; p<n; p++) {
						// Adding box before the modulo keeps positions positive after a small
						// negative step.
						x[p] = (x[p]+pixStep*rnd.nextGaussian()+box)%box;
						y[p] = (y[p]+pixStep*rnd.nextGaussian()+box)%box;
						// The 1 µm offset puts pixel (0, 0) inside the border.
						double dx = x[p]-1-i*px, dy = y[p]-1-j*px;
						v += 1000*Math.exp(-2*(dx*dx+dy*dy)/(w0*w0));
					}
					sp.set(i, j, (int)v);
				}
				// After each line, the spots take one further step for the time the line took
				// beyond its pixels.
				for (int p=0; p<n; p++) {
					x[p] = (x[p]+lineStep*rnd.nextGaussian()+box)%box;
					y[p] = (y[p]+lineStep*rnd.nextGaussian()+box)%box;
				}
			}
			made.addSlice(sp);
		}
		// Duplicating lets repeated indices each get their own processor; the +1 is there because
		// stack slices count from 1.
		for (int f : frames) s.addSlice(made.getProcessor(f+1).duplicate());
		ImagePlus imp = new ImagePlus(title, s);
		imp.show();
		return imp;
	}

	/** Fit dialog: 0.05 µm pixels, D seeded at 3 and optimised, 8 µs dwell, 7 ms lines. */
	static void fitDialog() {
		Answer.dialog("RICS fit parameter", w -> {
			Answer.type(w, 0, "0.05");
			Answer.type(w, 1, "3");
			Answer.type(w, 4, "8e-6");
			Answer.type(w, 5, "0.007");
			Answer.check(w, "Optimized ?", 0);
			Answer.click(w, "Ok");
		});
	}

	static String[] rows(_Correlation c) {
		// The TextArea starts as "old", so if writeOut leaves it alone the result is that single
		// row.
		TextArea ta = new TextArea("old");
		c.writeOut(ta);
		return ta.getText().split("\n");
	}

	static double d(String row) {
		// Returns the third whitespace-separated column of a row.
		return Double.parseDouble(row.trim().split("\\s+")[2]);
	}

	@Test
	public void stackGivesAcfStackFitWindowAndResultTable() {
		raster("stack", 64, 0, 1, 2);
		Answer.dialog("Select Range", w -> Answer.click(w, "Ok"));
		Answer.dialog("Average ACFs", w -> Answer.click(w, "Ok"));
		fitDialog();
		_RICS rics = new _RICS();
		rics.run("");
		assertEquals(3, WindowManager.getImage("ACF(stack)").getStackSize());
		assertNotNull(Answer.find("Output control(SICS)"));
		String[] rows = rows(rics);
		assertEquals(4, rows.length);
		assertTrue(rows[0], rows[0].contains("D"));
		// D must fall between 0.5 and 2.5, around the simulated 1.
		for (int i=1; i<4; i++) assertEquals(1.5, d(rows[i]), 1);
	}

	@Test
	public void singleFrameSkipsRangeDialogsAndAddsGinfOnce() {
		raster("one", 64, 0);
		fitDialog();
		_RICS rics = new _RICS();
		rics.run("");
		assertEquals(1, WindowManager.getImage("ACF(one)").getStackSize());
		double g0 = rics.fitParms[0][0], ginf = rics.fitParms[0][6];
		String[] rows = rows(rics);
		assertEquals(2, rows.length);
		// The first fitted value shown is g0 plus g∞, added once.
		assertEquals(g0+ginf, rics.Parametre_Fit[0][0], 1e-12);
	}

	@Test
	public void averagesFramesChosenFromTheRangeAfterABadRange() {
		// Frames 0, 1, 1: slices 2 and 3 are identical.
		raster("abb", 64, 0, 1, 1);
		Answer.dialog("Select Range", w -> Answer.click(w, "Ok"));
		String[] warning = new String[1];
		Answer.dialog("Average ACFs", w -> {
			Answer.check(w, "Yes", 0);
			// A range from 3 to 2 is refused first, then 2 to 3 is accepted.
			Answer.type(w, 0, "3");
			Answer.type(w, 1, "2");
			Answer.click(w, "Ok");
			warning[0] = Answer.warning(w);
			Answer.type(w, 0, "2");
			Answer.type(w, 1, "3");
			Answer.click(w, "Ok");
		});
		Answer.dialog("RICS fit parameter", w -> Answer.click(w, "Cancel"));
		_RICS rics = new _RICS();
		rics.run("");
		assertEquals("Warning: from > to", warning[0]);
		// A cancelled fit leaves no output window and no fit parameters.
		assertNull(Answer.find("Output control(SICS)"));
		assertNull(rics.fitParms);
		ImagePlus avg = WindowManager.getImage("ACF Average(abb)");
		// Slices 2 to 3 average into a single ACF.
		assertEquals(1, avg.getStackSize());

		// The same seed makes "b" identical to slices 2 and 3 of "abb", so its ACF must equal
		// their average.
		raster("b", 64, 1);
		Answer.dialog("RICS fit parameter", w -> Answer.click(w, "Cancel"));
		new _RICS().run("");
		ImagePlus one = WindowManager.getImage("ACF(b)");
		// Every 7th column of row 20 is compared.
		for (int x=0; x<64; x+=7)
			assertEquals(one.getProcessor().getf(x, 20), avg.getProcessor().getf(x, 20), 1e-5);
	}

	@Test
	public void cancelInRangeOrAverageDialogEndsTheJob() {
		raster("stack", 64, 0, 1);
		Answer.dialog("Select Range", w -> Answer.click(w, "Cancel"));
		new _RICS().run("");
		Answer.dialog("Select Range", w -> Answer.click(w, "Ok"));
		Answer.dialog("Average ACFs", w -> Answer.click(w, "Cancel"));
		new _RICS().run("");
		// Only the raster image remains; neither cancelled run made an ACF.
		assertEquals(1, WindowManager.getImageCount());
	}

	@Test(timeout=30000)
	public void lineDrawnEitherWayGivesTheSameAcf() {
		ImagePlus imp = raster("line", 64, 0);
		int[][] lines = {{8, 10, 40, 10}, {40, 10, 8, 10}, {10, 8, 10, 40}, {10, 40, 10, 8}};
		float[][] acf = new float[4][];
		for (int i=0; i<4; i++) {
			imp.setRoi(new Line(lines[i][0], lines[i][1], lines[i][2], lines[i][3]));
			Answer.dialog("RICS fit parameter", w -> Answer.click(w, "Cancel"));
			new _RICS().run("");
			ImagePlus a = WindowManager.getImage("ACF(line)");
			acf[i] = (float[])a.getProcessor().getPixels();
			a.close();
		}
		assertEquals(32, acf[0].length);
		assertArrayEquals(acf[0], acf[1], 0);
		assertArrayEquals(acf[2], acf[3], 0);
	}

	@Test
	public void skippedPointsStayOutOfEveryFitStep() {
		// seed matches truth except D (index 1), which starts at 3; vars let only parameters 0, 1
		// and 6 vary.
		double[] truth = {0.2, 1, 0.3, 8e-6, 0.007, 0.05, 0.01, 0.9};
		double[][] quad = new double[32][32];
		double[] seed = truth.clone();
		seed[1] = 3;
		boolean[] vars = {true, true, false, false, false, false, true, false};
		_Fitter_2D_RICS model = new _Fitter_2D_RICS(0, quad, 32, 0.05, 0.05, 1, truth, vars, 1, 1);
		// fitArrayRICS puts the line lag first, the fit takes the pixel lag first
		double[][] arr = model.fitArrayRICS(truth, 1);
		// Transposes the model, since its first index is the line lag.
		for (int i=0; i<32; i++) for (int j=0; j<32; j++) quad[i][j] = arr[j][i];
		// shot noise at the lags the fit is told to skip
		quad[0][1] += 5;
		quad[1][0] += 5;
		quad[1][1] += 5;
		// The fit writes its result back into seed, so seed[1] returning from 3 to 1 shows that
		// the noisy lags had no effect on it.
		new _Fitter_2D_RICS(2, quad, 32, 0.05, 0.05, 1, seed, vars, 1, 1).fit();
		assertEquals(1, seed[1], 1e-3);
	}
}
