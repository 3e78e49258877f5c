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

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * Four 64x64 frames of 100 spots 1000*exp(-2r²/R²), R = 3 pixels, as channel A (slices 1-4),
	 * and the same spots at half the brightness as channel B (slices 5-8); the options the
	 * dialogs ask for are set beforehand, but for "Use entire stack?".
	 */
	static _ICCS_Spatial run(boolean merge) {
		Random rnd = new Random(3);
		ImageStack a = new ImageStack(64, 64), b = new ImageStack(64, 64);
		for (int f=0; f<4; f++) {
			ShortProcessor spA = new ShortProcessor(64, 64), spB = new ShortProcessor(64, 64);
			double[] acc = new double[64*64];
			for (int k=0; k<100; k++) {
				double cx = 64*rnd.nextDouble(), cy = 64*rnd.nextDouble();
				for (int p=0; p<acc.length; p++) {
					double dx = Math.abs(p%64-cx), dy = Math.abs(p/64-cy);
					dx = Math.min(dx, 64-dx);
					dy = Math.min(dy, 64-dy);
					acc[p] += 1000*Math.exp(-2*(dx*dx+dy*dy)/9);
				}
			}
			for (int p=0; p<acc.length; p++) {
				spA.set(p, (int)Math.round(acc[p]));
				spB.set(p, (int)Math.round(acc[p]/2));
			}
			a.addSlice(spA);
			b.addSlice(spB);
		}
		for (int i=1; i<=4; i++) a.addSlice(b.getProcessor(i));
		new ImagePlus("two", a).show();

		_ICCS_Spatial iccs = new _ICCS_Spatial();
		iccs.setOptionCrosstalkCorrection(false);
		iccs.setOptionImmobileRemoval(false);
		iccs.setOptionMergeACF(merge);
		iccs.setOptionMergeACFQuantity(2);
		iccs.setOptionDoFit(true);
		iccs.setParamXRes(0.1);
		iccs.setParamYRes(0.1);
		iccs.setParamFitPoints(6);
		iccs.setParamBeamRadius(0.4);
		iccs.setParamSkipPts(1);
		iccs.setParamFitEqn(_ICCS_Spatial.GAUSSIAN);
		Answer.dialog("Dialog", w -> Answer.click(w, "Yes"));
		iccs.run("");
		for (String t : new String[] {"ACF A", "ACF B", "CCF"})
			assertEquals(4, WindowManager.getImage(t).getStackSize());
		return iccs;
	}

	/** The fit stacks have n slices and the Result table n rows each of A, B and AB. */
	static void fitted(_ICCS_Spatial iccs, int n) {
		for (String t : new String[] {"ACF A", "ACF B", "CCF"})
			assertEquals(n, ((ImageWindow)Answer.find(t + " w/ Guassian Fit")).getImagePlus().getStackSize());
		TextArea ta = new TextArea();
		iccs.writeOut(ta);
		String[] rows = ta.getText().split("\n");
		assertEquals(1+3*n, rows.length);
		// ω near R = 0.3 µm, away from its starting value 0.4
		for (int i=1; i<rows.length; i++)
			assertEquals(0.3, Double.parseDouble(rows[i].split("\t")[3]), 0.04);
	}

	@Test
	public void fitsEachImagePair() {
		fitted(run(false), 4);
	}

	@Test
	public void fitsTheMergedACFs() {
		_ICCS_Spatial iccs = run(true);
		ImageStack merged = WindowManager.getImage("Merged ACF").getStack();
		ImageStack acfA = WindowManager.getImage("ACF A").getStack();
		assertEquals(2, merged.getSize());
		// each merged ACF is the average of its group of two
		assertEquals((acfA.getProcessor(3).getf(32, 32)+acfA.getProcessor(4).getf(32, 32))/2, merged.getProcessor(2).getf(32, 32), 1e-5);
		fitted(iccs, 2);
	}
}
