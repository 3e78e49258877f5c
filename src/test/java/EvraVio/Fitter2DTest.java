/*
 * Tests the 2D fitters on a synthetic Gaussian spot. Each image-driven test starts Answer threads
 * for its dialogs before calling run, because run blocks in each modal dialog. It then reads the
 * "Fit Results for spot" text window, whose lines are "label: value", and the "Fitted Image". The
 * fitters built from arrays are checked through their parameter arrays and fitArray.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.text.TextWindow;

import java.awt.Frame;

import org.junit.After;
import org.junit.Test;

public class Fitter2DTest {

	@After
	public void close() {
		// Windows are closed and disposed because Answer.find matches any showing window by title
		// prefix, and a leftover result window would satisfy or break the next test.
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/** 32x32 float image of one spot 100*exp(-r²/3²)+10 at (16,16), the ROI its lower right quadrant. */
	static ImagePlus spot() {
		FloatProcessor fp = new FloatProcessor(32, 32);
		for (int y=0; y<32; y++)
			for (int x=0; x<32; x++)
				fp.setf(x, y, (float)(100*Math.exp(-((x-16)*(x-16)+(y-16)*(y-16))/9.0)+10));
		ImagePlus imp = new ImagePlus("spot", fp);
		imp.show();
		imp.setRoi(new Roi(16, 16, 16, 16));
		return imp;
	}

	@Test
	public void fitsOneGaussianSpotAndShowsTheResults() {
		spot();
		// 10 points, none excluded, 0.1 µm pixels, Gaussian
		Answer.dialog("Points in Fitting?", w -> Answer.click(w, "OK"));
		Answer.dialog("2D Fitter", w -> {
			// Start values g(0) 50, g∞ 5, ω 0.2, each away from the true 100, 10, 0.3.
			Answer.type(w, 0, "50");
			Answer.type(w, 1, "5");
			Answer.type(w, 2, "0.2");
			Answer.click(w, "OK");
		});
		new _Fitter_2D().run("");
		assertNotNull(WindowManager.getImage("Fitted Image"));
		TextWindow tw = (TextWindow)Answer.find("Fit Results for spot");
		assertNotNull(tw);
		String[] lines = tw.getTextPanel().getText().split("\n");
		assertEquals(100, Double.parseDouble(lines[0].split(": ")[1]), 1);
		assertEquals(10, Double.parseDouble(lines[1].split(": ")[1]), 0.5);
		assertEquals(0.3, Double.parseDouble(lines[2].split(": ")[1]), 0.01);
		// drawn with the origin where it was fitted: the ROI's corner, on the spot
		assertEquals(110, WindowManager.getImage("Fitted Image").getProcessor().getf(16, 16), 1);
	}

	@Test
	public void fitsAn8BitSpotFromTheDialogsZeroBackground() {
		ImagePlus imp = spot();
		// Unscaled conversion keeps the values 10 to 110 as rounded bytes.
		imp.setProcessor(imp.getProcessor().convertToByte(false));
		Answer.dialog("Points in Fitting?", w -> Answer.click(w, "OK"));
		// g∞ left at 0
		Answer.dialog("2D Fitter", w -> {
			Answer.type(w, 0, "50");
			Answer.type(w, 2, "0.2");
			Answer.click(w, "OK");
		});
		new _Fitter_2D().run("");
		// The fitted image is float whatever the source depth.
		assertEquals(32, WindowManager.getImage("Fitted Image").getBitDepth());
		String[] lines = ((TextWindow)Answer.find("Fit Results for spot")).getTextPanel().getText().split("\n");
		assertEquals(10, Double.parseDouble(lines[1].split(": ")[1]), 0.5);
	}

	@Test
	public void fitArrayTakesEachAxisResolution() {
		double[] ap = {1, 0, 0.3, 0};
		// ap is {g(0), g∞, ω, 0}, with x pixels of 0.1 and y pixels of 0.2.
		double[][] fit = new _Fitter_2D(new double[4][4], 4, 0.1, 0.2, _Fitter_2D.GAUSSIAN, ap, new boolean[] {true, true, true, false}, 0).fitArray(ap);
		// first index y, as _ICS_Spatial reads it
		assertEquals(Math.exp(-1), fit[0][3], 1e-9);
		// Three pixels along y are 0.6 µm, so (0.6/0.3)² = 4, whereas three along x give
		// (0.3/0.3)² = 1 for the exp(-1) above.
		assertEquals(Math.exp(-4), fit[3][0], 1e-9);
	}

	@Test
	public void stics2DFitterFindsTheSpotsWidthsAndCentre() {
		// The whole image, so the spot lies at the region's centre.
		spot().setRoi(new Roi(0, 0, 32, 32));
		Answer.dialog("Points in Fitting?", w -> Answer.click(w, "OK"));
		Answer.dialog("2D Fitter", w -> {
			Answer.type(w, 0, "50");
			Answer.type(w, 1, "5");
			Answer.type(w, 2, "0.2");
			Answer.type(w, 3, "0.2");
			// centres seeded near the spot
			Answer.type(w, 4, "0.02");
			Answer.type(w, 5, "0.02");
			Answer.click(w, "OK");
		});
		new _Fitter_2D_STICS().run("");
		String[] lines = ((TextWindow)Answer.find("Fit Results for spot")).getTextPanel().getText().split("\n");
		// widths 0.3 µm; pixel 16 of 32 sits 0.05 µm from the centre of the grid
		for (int i=2; i<6; i++)
			assertEquals(i<4 ? 0.3 : 0.05, Double.parseDouble(lines[i].split(": ")[1]), 0.01);
	}

	@Test
	public void cancelEndsQuietly() {
		spot();
		// Cancelling the first dialog means the second never opens, so it gets no answer thread.
		Answer.dialog("Points in Fitting?", w -> Answer.click(w, "Cancel"));
		new _Fitter_2D().run("");
		assertNull(WindowManager.getImage("Fitted Image"));
		assertNull(Answer.find("Fit Results"));
	}

	@Test
	public void stics2DFitterStartsFromZeroCentresAndShowsItsFitOnAnOddRegion() {
		ImagePlus imp = spot();
		// The zeroed pixel lies inside the 31x31 region and is checked at the end against the
		// fitted surface.
		imp.getProcessor().setf(30, 30, 0);
		// 31 pixels wide, the spot one pixel (0.1 µm) right of and below the middle one
		imp.setRoi(new Roi(0, 0, 31, 31));
		Answer.dialog("Points in Fitting?", w -> Answer.click(w, "OK"));
		Answer.dialog("2D Fitter", w -> {
			Answer.type(w, 0, "50");
			Answer.type(w, 1, "5");
			Answer.type(w, 2, "0.2");
			Answer.type(w, 3, "0.2");
			Answer.click(w, "OK");
		});
		new _Fitter_2D_STICS().run("");
		String[] lines = ((TextWindow)Answer.find("Fit Results for spot")).getTextPanel().getText().split("\n");
		for (int i=2; i<6; i++)
			assertEquals(i<4 ? 0.3 : 0.1, Double.parseDouble(lines[i].split(": ")[1]), 0.01);
		// the fitted surface, not the zeroed pixel
		assertEquals(10, WindowManager.getImage("Fitted Image").getProcessor().getf(30, 30), 0.5);
	}

	@Test
	public void sticsFitterBuiltFromAnArrayFitsWithoutAnImage() {
		// Indexed [x][y], with the spot at (16,16).
		double[][] data = new double[32][32];
		for (int x=0; x<32; x++)
			for (int y=0; y<32; y++)
				data[x][y] = 100*Math.exp(-((x-16)*(x-16)+(y-16)*(y-16))/9.0)+10;
		double[] ap = new double[_Fitter_2D_STICS.getNbrParams(_Fitter_2D_STICS.GAUSSIAN)];
		ap[0] = 50; ap[1] = 5; ap[2] = 0.2; ap[3] = 0.2;
		boolean[] vars = {true, true, true, true, true, true};
		// Without an image, run writes the fitted values back into ap.
		new _Fitter_2D_STICS(data, 0.1, 0.1, _Fitter_2D_STICS.GAUSSIAN, ap, vars).run("");
		assertEquals(0.3, ap[2], 0.01);
		assertEquals(0.3, ap[3], 0.01);
		// nothing variable: the parameters stay as given
		double[] kept = ap.clone();
		// new boolean[6] is all false.
		new _Fitter_2D_STICS(data, 0.1, 0.1, _Fitter_2D_STICS.GAUSSIAN, kept, new boolean[6]).run("");
		assertArrayEquals(ap, kept, 0);
		// The RICS model type is only constructed here; this step passes as long as it does not
		// throw.
		new _Fitter_2D_STICS(data, 0.1, 0.1, _Fitter_2D_STICS.RICS, ap.clone(), vars);
	}

	@Test
	public void ricsFitterFitsAGaussianFromAZeroBackgroundAndShowsIt() {
		ImagePlus imp = spot();
		// the spot's lower right quadrant, lag (0,0) at its peak, in 0.05 µm pixels
		double[][] quad = new double[16][16];
		for (int i=0; i<16; i++)
			for (int j=0; j<16; j++)
				quad[i][j] = imp.getProcessor().getf(16+i, 16+j);
		int g = _Fitter_2D_RICS.GAUSSIAN;
		double[] ap = new double[_Fitter_2D_RICS.getNbrParams(g)];
		// ap[1], g∞, is left at 0, so the fit has to reach the background of 10 from zero.
		ap[0] = 50; ap[2] = 0.1; ap[3] = 0.1;
		_Fitter_2D_RICS fit = new _Fitter_2D_RICS(0, quad, 16, 0.05, 0.05, g, ap, new boolean[] {true, true, true, true}, 0, 1);
		// These fields are set by hand before run, which titles its result window from imp.
		fit.imp = imp;
		fit.labels = _Fitter_2D_RICS.getLabels(g);
		fit.run("");
		String[] lines = ((TextWindow)Answer.find("Fit Results for spot")).getTextPanel().getText().split("\n");
		// Four lines, of which 1 to 3 are g∞ 10 and two widths of 3*0.05 = 0.15 µm.
		assertEquals(4, lines.length);
		for (int i=1; i<4; i++)
			assertEquals(i<2 ? 10 : 0.15, Double.parseDouble(lines[i].split(": ")[1]), 0.01);
		// the model with lag (0,0) at the corner, in the image as in fitArray (whose rows are y)
		assertEquals(110, WindowManager.getImage("Fitted Image").getProcessor().getf(0, 0), 0.1);
		// fitArray's row is y, so its [0][3] is lag x 3, y 0, which quad holds at [3][0].
		assertEquals(quad[3][0], fit.fitArray(ap)[0][3], 0.1);
	}
}
