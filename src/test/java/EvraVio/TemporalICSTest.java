/*
 * Tests temporal ICS. diffusing renders wrapping Gaussian spots on a random walk, range answers
 * the four-field range dialog, and run computes the correlation curve shown in the TICS output
 * control window, which the tests then open, fit or read directly. Other tests feed _IC_Fitter a
 * synthetic curve, check that 16- and 32-bit intensities give the same zero-lag value, and check
 * the refusal and warning paths. Each test has a timeout so that a dialog left unanswered cannot
 * hang the run.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class TemporalICSTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames())
			if (f != IJ.getInstance()) f.dispose();
	}

	/** Spots of 1/e^2 radius w pixels in a random walk of D pixel^2 per frame, wrapping round. */
	static ImagePlus diffusing(int size, int spots, int frames, double w, double D) {
		Random rnd = new Random(1);
		double[] px = new double[spots], py = new double[spots];
		for (int k=0; k<spots; k++) { px[k] = rnd.nextDouble()*size; py[k] = rnd.nextDouble()*size; }
		ImageStack s = new ImageStack(size, size);
		// A Gaussian step with standard deviation sqrt(2D) on each axis gives a mean squared
		// displacement of 2D per axis per frame, or 4D in the plane. The spots move before frame 0
		// is drawn.
		double step = Math.sqrt(2*D);
		for (int f=0; f<frames; f++) {
			ShortProcessor sp = new ShortProcessor(size, size);
			for (int k=0; k<spots; k++) {
				// Adding size before the modulus keeps a negative step inside 0 to size, as long
				// as the step is above -size.
				px[k] = (px[k]+step*rnd.nextGaussian()+size)%size;
				py[k] = (py[k]+step*rnd.nextGaussian()+size)%size;
			}
			for (int x=0; x<size; x++)
				for (int y=0; y<size; y++) {
					double v = 100;
					for (int k=0; k<spots; k++) {
						double dx = Math.abs(x-px[k]), dy = Math.abs(y-py[k]);
						// This is the distance to the nearest periodic copy, so a spot near one
						// edge also lights the opposite edge.
						dx = Math.min(dx, size-dx); dy = Math.min(dy, size-dy);
						// exp(-2r^2/w^2) falls to 1/e^2 at r = w, on a background of 100 with a
						// peak of 1000.
						v += 1000*Math.exp(-2*(dx*dx+dy*dy)/(w*w));
					}
					sp.set(x, y, (int)Math.round(v));
				}
			s.addSlice(sp);
		}
		ImagePlus imp = new ImagePlus("spots", s);
		imp.show();
		return imp;
	}

	static void range(String first, String last, String delta, String beam) {
		Answer.dialog("Select Range", w -> {
			Answer.type(w, 0, first); Answer.type(w, 1, last); Answer.type(w, 2, delta); Answer.type(w, 3, beam);
			Answer.click(w, "Ok");
		});
	}

	static double value(String text, String name) {
		// Takes the token after "name = " up to the next whitespace.
		Matcher m = Pattern.compile(Pattern.quote(name)+" = (\\S+)").matcher(text);
		assertTrue(text, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test(timeout=60000)
	public void diffusionFitGivesKnownD() throws Exception {
		// pixel 1 um, beam 2 um, D 0.1 um^2 per 0.1 s frame = 1 um^2/s, so tauD = w^2/(4D) = 1 s
		diffusing(32, 20, 100, 2, 0.1);
		range("1", "100", "0.1", "2");
		new _ICS_Temporal().run("");
		_DisplayPlotTICS out = (_DisplayPlotTICS)Answer.waitFor("Output control(TICS)", 5000);

		Answer.click(out, "Open");
		Answer.waitFor("Correlation function of spots", 5000);

		Answer.dialog("Fitting model", w -> { Answer.choose(w, 0, "Diffusion"); Answer.click(w, "OK"); });
		// actionPerformed is called directly with the fit button as its source, so the printed D
		// can be captured around the call.
		String text = Answer.printed(() -> out.actionPerformed(new ActionEvent(out.buttonFit, ActionEvent.ACTION_PERFORMED, "Open")));
		assertEquals(1.0, value(text, "D(um^2/s)"), 0.25);
		assertNotNull(WindowManager.getImage("Diffusion fit of spots"));
	}

	@Test(timeout=60000)
	public void intensitiesAreReadByValue() throws Exception {
		// half the pixels at 5 units and half at 6 in both frames, so g(0) = (25+36)/2/5.5² - 1 = 1/121:
		// 16-bit at 50000 and 60000, whose product overflows an int, and 32-bit at 0.5 and 0.6
		for (ImageProcessor ip : new ImageProcessor[] {new ShortProcessor(4, 4), new FloatProcessor(4, 4)}) {
			// A unit of 0.1 makes the float levels 0.5 and 0.6. A unit of 10000 makes the 16-bit
			// levels 50000 and 60000, and 50000*60000 = 3e9 exceeds the int maximum of about
			// 2.1e9.
			float unit = ip instanceof FloatProcessor ? 0.1f : 10000;
			for (int p=0; p<16; p++) ip.setf(p, unit*(5+p%2));
			ImageStack s = new ImageStack(4, 4);
			s.addSlice(ip);
			s.addSlice(ip.duplicate());
			new ImagePlus("levels", s).show();
			range("1", "2", "0.1", "2");
			new _ICS_Temporal().run("");
			_DisplayPlotTICS out = (_DisplayPlotTICS)Answer.waitFor("Output control(TICS)", 5000);
			assertEquals(1/121.0, out.mean_lag_corr[0], 1e-6);
			// Closing the output window and the images lets the next pass find only its own
			// windows.
			out.dispose();
			WindowManager.closeAllWindows();
		}
	}

	@Test(timeout=60000)
	public void oneFrameRangeIsRefused() throws Exception {
		diffusing(8, 1, 3, 2, 0.1);
		// With both the first and last frame at 2, only one frame is left in range.
		range("2", "2", "0.1", "2");
		// IJ.error goes to System.out when ImageJ is not running
		assertEquals("This really isn't useful for only one image.", Answer.printed(() -> new _ICS_Temporal().run("")).trim());
		assertNull(Answer.find("Output control(TICS)"));
	}

	@Test(timeout=60000)
	public void zeroLagStaysOutOfTheFit() throws Exception {
		// g = 1/(1+t/tauD) with tauD = 1 s, and a shot-noise spike at lag 0; beam 2 gives D = 1
		double[] t = new double[30], g = new double[30];
		for (int i=0; i<30; i++) { t[i] = 0.1*i; g[i] = 1/(1+t[i]); }
		// Only g[0] is spiked. A D of 1 within 1e-3 means lag 0 did not enter the fit, and g[0]
		// still being 5 afterwards means the fitter left the array unchanged.
		g[0] = 5;
		ImagePlus imp = diffusing(8, 1, 2, 2, 0.1);
		Answer.dialog("Fitting model", w -> Answer.click(w, "OK"));
		String text = Answer.printed(() -> new _IC_Fitter(imp, 0.1, 2, t, g, 1));
		assertEquals(1.0, value(text, "D(um^2/s)"), 1e-3);
		assertEquals(5, g[0], 0);
	}

	@Test(timeout=60000)
	public void rangeTextThatIsNotANumberIsWarnedOf() throws Exception {
		diffusing(8, 1, 3, 2, 0.1);
		String[] warning = new String[1];
		Answer.dialog("Select Range", w -> {
			Answer.type(w, 2, "");
			Answer.click(w, "Ok");
			warning[0] = Answer.warning(w);
			Answer.click(w, "Cancel");
		});
		new _ICS_Temporal().run("");
		assertEquals("Warning: not a number!!!", warning[0]);
	}
}
