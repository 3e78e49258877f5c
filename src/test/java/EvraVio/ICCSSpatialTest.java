package EvraVio;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.TextArea;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class ICCSSpatialTest {

	/**
	 * Each test looks windows up by title, so everything from the previous test must be gone
	 * first.
	 */
	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * Four 64x64 frames of 100 spots 1000*exp(-2r²/R²), R = 3 pixels, as channel A (slices 1-4),
	 * and the same spots at half the brightness as channel B (slices 5-8); the options the
	 * dialogs ask for are set beforehand, but for "Use entire stack?". The ACFs are merged in
	 * groups of merge, or not at all for 0.
	 */
	static _ICCS_Spatial run(int merge) {
		// A fixed seed gives the same spots, and so the same ACFs and fits, on every run.
		Random rnd = new Random(3);
		ImageStack a = new ImageStack(64, 64), b = new ImageStack(64, 64);
		for (int f=0; f<4; f++) {
			ShortProcessor spA = new ShortProcessor(64, 64), spB = new ShortProcessor(64, 64);
			double[] acc = new double[64*64];
			for (int k=0; k<100; k++) {
				double cx = 64*rnd.nextDouble(), cy = 64*rnd.nextDouble();
				for (int p=0; p<acc.length; p++) {
					double dx = Math.abs(p%64-cx), dy = Math.abs(p/64-cy);
					// Distances wrap at 64, so a spot near one edge continues on the opposite
					// edge.
					dx = Math.min(dx, 64-dx);
					dy = Math.min(dy, 64-dy);
					// With R = 3, R² = 9, so 2r²/R² is 2r²/9.
					acc[p] += 1000*Math.exp(-2*(dx*dx+dy*dy)/9);
				}
			}
			for (int p=0; p<acc.length; p++) {
				spA.set(p, (int)Math.round(acc[p]));
				// B is exactly half of A, so the two channels are fully correlated.
				spB.set(p, (int)Math.round(acc[p]/2));
			}
			a.addSlice(spA);
			b.addSlice(spB);
		}
		// Stack order is all of channel A, then all of channel B: slices 1-4 then 5-8.
		for (int i=1; i<=4; i++) a.addSlice(b.getProcessor(i));
		new ImagePlus("two", a).show();

		_ICCS_Spatial iccs = options(merge, _ICCS_Spatial.GAUSSIAN);
		// The answer is registered before run opens the "Use entire stack?" dialog.
		Answer.dialog("Dialog", w -> Answer.click(w, "Yes"));
		iccs.run("");
		for (String t : new String[] {"ACF A", "ACF B", "CCF"})
			assertEquals(4, WindowManager.getImage(t).getStackSize());
		return iccs;
	}

	/** An ICCS with the options the dialogs ask for set beforehand. */
	static _ICCS_Spatial options(int merge, int eqn) {
		_ICCS_Spatial iccs = new _ICCS_Spatial();
		iccs.setOptionCrosstalkCorrection(false);
		iccs.setOptionImmobileRemoval(false);
		iccs.setOptionMergeACF(merge>0);
		iccs.setOptionMergeACFQuantity(merge);
		iccs.setOptionDoFit(true);
		iccs.setParamXRes(0.1);
		iccs.setParamYRes(0.1);
		iccs.setParamFitPoints(6);
		iccs.setParamBeamRadius(0.4);
		iccs.setParamSkipPts(1);
		iccs.setParamFitEqn(eqn);
		return iccs;
	}

	/**
	 * One image pair 32 pixels wide and 16 high with the left 16x16 selected: channel A a spot
	 * 100+1000*exp(-2r²/R²), R = 3 pixels, in the middle of each 16x16 half, channel B the same
	 * spot at half the brightness moved by (dx, dy), plus stripes added to every odd column.
	 */
	static ImagePlus pair(int dx, int dy, int stripes) {
		ShortProcessor a = new ShortProcessor(32, 16), b = new ShortProcessor(32, 16);
		for (int x=0; x<32; x++)
			for (int y=0; y<16; y++) {
				// Adding 16 before % 16 keeps the moved coordinate in 0..15 for shifts up to 16;
				// e.g. x = 0, dx = 2 gives 14, six pixels from the centre.
				double ra = Math.pow(x%16-8, 2)+Math.pow(y-8, 2), rb = Math.pow((x+16-dx)%16-8, 2)+Math.pow((y+16-dy)%16-8, 2);
				a.set(x, y, (int)Math.round(100+1000*Math.exp(-2*ra/9)));
				b.set(x, y, (int)Math.round(50+500*Math.exp(-2*rb/9))+stripes*(x%2));
			}
		ImageStack s = new ImageStack(32, 16);
		s.addSlice(a);
		s.addSlice(b);
		ImagePlus imp = new ImagePlus("pair", s);
		imp.show();
		// The selection is set after show so it lands on the displayed image.
		imp.setRoi(0, 0, 16, 16);
		return imp;
	}

	/** The fit stacks have n slices and the Result table n rows each of A, B and AB. */
	static void fitted(_ICCS_Spatial iccs, int n) {
		for (String t : new String[] {"ACF A", "ACF B", "CCF"})
			assertEquals(n, ((ImageWindow)Answer.find(t + " w/ Guassian Fit")).getImagePlus().getStackSize());
		TextArea ta = new TextArea();
		iccs.writeOut(ta);
		String[] rows = ta.getText().split("\n");
		// One header row, then three rows per pair or group.
		assertEquals(1+3*n, rows.length);
		// ω near R = 0.3 µm, away from its starting value 0.4
		for (int i=1; i<rows.length; i++)
			assertEquals(0.3, Double.parseDouble(rows[i].split("\t")[3]), 0.04);
	}

	@Test
	public void fitsEachImagePair() {
		fitted(run(0), 4);
	}

	@Test
	public void fitsTheMergedACFs() {
		_ICCS_Spatial iccs = run(2);
		ImageStack merged = WindowManager.getImage("Merged ACF").getStack();
		ImageStack acfA = WindowManager.getImage("ACF A").getStack();
		assertEquals(2, merged.getSize());
		// each merged ACF is the average of its group of two
		assertEquals((acfA.getProcessor(3).getf(32, 32)+acfA.getProcessor(4).getf(32, 32))/2, merged.getProcessor(2).getf(32, 32), 1e-5);
		fitted(iccs, 2);
		// and its iav the mean intensity of the group
		ImageStack images = WindowManager.getImage("two").getStack();
		TextArea ta = new TextArea();
		iccs.writeOut(ta);
		// Row 4 is the A row of the second group, so its iav compares with slices 3 and 4, that
		// group's A frames.
		double iav = Double.parseDouble(ta.getText().split("\n")[4].split("\t")[5]);
		assertEquals((images.getProcessor(3).getStats().mean+images.getProcessor(4).getStats().mean)/2, iav, 1e-4);
	}

	@Test
	public void refusesToMergeMoreACFsThanImages() {
		// the 5 that the prompt offers, with 4 image pairs
		assertEquals("Number of ACFs to merge must be 1 to 4!", Answer.printed(() -> run(5)).trim());
		assertNull(WindowManager.getImage("Merged ACF"));
	}

	@Test
	public void fitsTheWholeCCFQuadrantOfA16PixelRegion() {
		// the stripes take B's ACF to about -0.5 at odd lags in x; it must not stand in for the
		// CCF at lag 7, the last column of the quadrant, inside the fit at 8 points
		pair(0, 0, 400);
		_ICCS_Spatial iccs = options(0, _ICCS_Spatial.GAUSSIAN);
		iccs.setParamFitPoints(8);
		iccs.run("");
		TextArea ta = new TextArea();
		iccs.writeOut(ta);
		String[] ab = ta.getText().split("\n")[3].split("\t");
		assertEquals(0.3, Double.parseDouble(ab[3]), 0.01);
	}

	@Test
	public void ricsResultsOfARegionNarrowerThanTheImage() {
		ImagePlus imp = pair(2, 1, 0);
		_ICCS_Spatial iccs = options(0, _ICCS_Spatial.RICS);
		iccs.setParamDiffusionCoef(1);
		iccs.setParamPixelDwellTime(1e-5);
		iccs.setParamBackscanTime(1e-3);
		iccs.run("");
		// a line takes the whole 32 pixel width of the scan
		for (double[][] parms : new double[][][] {iccs.fitParmsA, iccs.fitParmsB, iccs.fitParmsAB})
			assertEquals(32e-5+1e-3, parms[0][4], 1e-12);
		TextArea ta = new TextArea();
		iccs.writeOut(ta);
		String[] rows = ta.getText().split("\n");
		// iav is the mean of A over the region
		imp.getProcessor().setRoi(0, 0, 16, 16);
		assertEquals(imp.getProcessor().getStats().mean, Double.parseDouble(rows[1].split("\t")[5]), 1e-4);
		// B moved by (2, 1) puts the CCF peak at lag (-2, -1)
		String[] ab = rows[3].split("\t");
		assertEquals(-2, Double.parseDouble(ab[6]), 0);
		assertEquals(-1, Double.parseDouble(ab[7]), 0);
	}
}
