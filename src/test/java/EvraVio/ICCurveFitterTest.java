/*
 * Checks the linear fit of _ICCurveFitter: the order of its parameters, its R², and that it leaves
 * its input arrays as they were. Also checks that _IC_Fitter, given choice 2, prints a slope and
 * intercept for the path and opens a "Linear fit" image.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ShortProcessor;

import java.awt.Frame;

import org.junit.After;
import org.junit.Test;

public class ICCurveFitterTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames())
			if (f != IJ.getInstance()) f.dispose();
	}

	@Test
	public void linearGivesSlopeThenInterceptAndRSquared() {
		double[] t = {0, 1, 2, 3, 4}, x = {3, 5, 7, 9, 11};
		_ICCurveFitter cf = new _ICCurveFitter(t, x, 0);
		cf.doFit(_ICCurveFitter.LINEAR);
		assertEquals(2, cf.getParams()[0], 1e-9);
		assertEquals(3, cf.getParams()[1], 1e-9);
		assertEquals(1, cf.getFitGoodness(), 1e-9);
		// Neither array is changed by the fit.
		assertArrayEquals(new double[] {0, 1, 2, 3, 4}, t, 0);
		assertArrayEquals(new double[] {3, 5, 7, 9, 11}, x, 0);

		// same line, residuals 0.5, -1, 0, 1, -0.5 about a mean of 7: R^2 = 1 - 2.5/42.5
		x[0] += 0.5; x[1] -= 1; x[3] += 1; x[4] -= 0.5;
		// The same fitter is fitted again without being rebuilt, so this second doFit must see the
		// edited x values.
		cf.doFit(_ICCurveFitter.LINEAR);
		assertEquals(1-2.5/42.5, cf.getFitGoodness(), 1e-9);
	}

	@Test(timeout=60000)
	public void sticcsFitsThePeakPathWithALine() {
		ImagePlus imp = new ImagePlus("flow", new ShortProcessor(8, 8));
		// The points lie on the line -2t + 7.
		double[] absci = {1, 2, 3, 4}, ordin = {5, 3, 1, -1};
		// Answer.printed returns the text the constructor printed, and the fitted values are read
		// from it by their labels.
		String text = Answer.printed(() -> new _IC_Fitter(imp, 0.1, 0, absci, ordin, 2));
		assertEquals(-2, TemporalICSTest.value(text, "a(slope)"), 1e-9);
		assertEquals(7, TemporalICSTest.value(text, "b(intercept)"), 1e-9);
		assertNotNull(WindowManager.getImage("Linear fit of flow"));
	}
}
