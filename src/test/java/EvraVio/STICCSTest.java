/*
 * Drives the two-channel STICCS plugin. flow builds two identical moving-spot stacks, Answer
 * queues replies to the range and fit dialogs, and run produces per-channel and combined ACF
 * stacks plus three result windows. The refusal tests instead check the printed messages and that
 * the range dialog never opens. After each test all images are closed, along with every frame
 * except ImageJ's own, since the result windows are not images.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.Roi;

import java.awt.Frame;
import java.awt.Label;

import org.junit.After;
import org.junit.Test;

public class STICCSTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames())
			if (!(f instanceof ImageJ)) f.dispose();
	}

	@Test
	public void sticcsShowsTheThreeAcfStacksAndResultWindows() throws Exception {
		// The same size, motion and seed 6 make A and B equal pixel for pixel.
		STICSTest.flow("A", 32, 5, 1, 0.5, 6);
		STICSTest.flow("B", 32, 5, 1, 0.5, 6);
		Answer.dialog("Select Range for 2 channels", w -> { Answer.type(w, 4, "0.1"); Answer.click(w, "Ok"); });
		Answer.dialog("Fit parameter", w -> {
			Answer.check(w, "Yes", 0);
			Answer.type(w, 0, "0.1");
			Answer.type(w, 1, "0.3");
			Answer.click(w, "Ok");
		});
		new _STICCS().run("");
		for (String acf : new String[] {"ACF_channel1", "ACF_channel2", "ACF_Combine"}) {
			assertNotNull(acf, WindowManager.getImage(acf));
			// Five frames give five slices, and the centre of the last slice must be a number, so
			// even the largest lag had a frame pair.
			assertEquals(5, WindowManager.getImage(acf).getStackSize());
			assertFalse(acf, Float.isNaN(WindowManager.getImage(acf).getStack().getProcessor(5).getf(16, 16)));
		}
		// A and B are alike, so channel A's ACF is their cross-correlation, last frame included.
		assertEquals(WindowManager.getImage("ACF_Combine").getStack().getProcessor(5).getf(16, 16),
				WindowManager.getImage("ACF_channel1").getStack().getProcessor(5).getf(16, 16), 1e-6);
		for (String channel : new String[] {"A", "B", "AB"})
			Answer.waitFor("Result (Channel " + channel + ")", 5000);
	}

	/** Runs STICCS and returns what it printed; fails if it went on to the range dialog. */
	static String refused() {
		boolean[] asked = {false};
		// If the dialog opens, the flag is set and Cancel lets run return. The returned thread is
		// interrupted afterwards so that a responder that never fired does not linger.
		Thread range = Answer.dialog("Select Range for 2 channels", w -> { asked[0] = true; Answer.click(w, "Cancel"); });
		String out = Answer.printed(() -> new _STICCS().run(""));
		range.interrupt();
		assertFalse(asked[0]);
		return out;
	}

	// Either ROI not a rectangle, or either side different, is refused.
	@Test
	public void secondRoiMustBeASameSizedRectangle() {
		ImagePlus a = STICSTest.flow("A", 32, 2, 0, 0, 7);
		ImagePlus b = STICSTest.flow("B", 32, 2, 0, 0, 7);
		a.setRoi(new Roi(0, 0, 16, 16));
		b.setRoi(new OvalRoi(0, 0, 16, 16));
		assertTrue(refused().contains("ROI must be a rectangle!"));
		b.setRoi(new Roi(0, 0, 16, 8));
		assertTrue(refused().contains("Roi selected must be same!"));
	}

	@Test
	public void rangeDialogWarnsOfTextThatIsNotANumber() {
		STICSTest.flow("A", 16, 2, 0, 0, 8);
		STICSTest.flow("B", 16, 2, 0, 0, 8);
		String[] warning = {""};
		Answer.dialog("Select Range for 2 channels", w -> {
			Answer.type(w, 0, "");
			// The finally block reads any warning label and cancels even if clicking Ok throws, so
			// run is not left waiting on the dialog.
			try {
				Answer.click(w, "Ok");
			} finally {
				for (Label l : Answer.all(w, Label.class))
					if (l.getText().startsWith("Warning")) warning[0] = l.getText();
				Answer.click(w, "Cancel");
			}
		});
		new _STICCS().run("");
		assertNotEquals("", warning[0]);
	}
}
