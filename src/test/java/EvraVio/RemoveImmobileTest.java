/*
 * Exercises the Remove Immobile plugin on a small 16-bit stack. Each test shows the stack, queues
 * answers for the plugin's dialog through Answer before calling run, then inspects the "Filter
 * immobile" window that run produces, or checks that none appears. The After hook closes every
 * image so that each test starts with none open.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;


import org.junit.After;
import org.junit.Test;

public class RemoveImmobileTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
	}

	/**
	 * Pixel p of slice i holds 10+p+10i, so each pixel's mean over the three slices is its middle
	 * value and its residuals are -10, 0 and +10. Pixel 5, for example, reads 15, 25 and 35
	 * against a mean of 25.
	 */
	static ImagePlus stack() {
		ImageStack s = new ImageStack(8, 8);
		for (int i=0; i<3; i++) {
			ShortProcessor fp = new ShortProcessor(8, 8);
			for (int p=0; p<64; p++) fp.set(p, 10+p+10*i);
			s.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus("stack", s);
		imp.show();
		return imp;
	}

	@Test
	public void subtractsEachPixelsMeanAndClipsAtZero() {
		stack();
		Answer.dialog("Remove Immobile", w -> Answer.click(w, "Ok"));
		new _Remove_Immobile().run("");
		ImagePlus out = WindowManager.getImage("Filter immobile");
		assertNotNull(out);
		assertEquals(3, out.getStackSize());
		// Slice 1's residual of -10 is clipped to 0.
		assertEquals(0, out.getStack().getProcessor(1).getf(5), 0);
		assertEquals(0, out.getStack().getProcessor(2).getf(5), 0);
		assertEquals(10, out.getStack().getProcessor(3).getf(5), 0);
	}

	@Test(timeout=20000)
	public void yesTakesTheEntireSequenceAfterTextThatIsNotANumber() {
		stack();
		String[] warning = new String[1];
		Answer.dialog("Remove Immobile", w -> {
			Answer.type(w, 0, "x");
			Answer.click(w, "Ok");
			warning[0] = Answer.warning(w);
			Answer.type(w, 0, "2");
			Answer.check(w, "Yes", 0);
			Answer.click(w, "Ok");
		});
		new _Remove_Immobile().run("");
		assertEquals("Warning: not a number", warning[0]);
		assertEquals(3, WindowManager.getImage("Filter immobile").getStackSize());
	}

	@Test
	public void lineDrawnRightToLeftStaysOnTheLine() {
		// The line runs from x 6 back to x 2 on row 2, which is four pixels long, and every pixel
		// in the image has a third-slice residual of 10.
		stack().setRoi(new Line(6, 2, 2, 2));
		Answer.dialog("Remove Immobile", w -> Answer.click(w, "Ok"));
		new _Remove_Immobile().run("");
		ImageProcessor third = WindowManager.getImage("Filter immobile").getStack().getProcessor(3);
		assertEquals(4, third.getWidth());
		for (int x=0; x<4; x++) assertEquals(10, third.getf(x, 0), 0);
	}

	@Test
	public void cancelReturnsQuietly() {
		stack();
		Answer.dialog("Remove Immobile", w -> Answer.click(w, "Cancel"));
		new _Remove_Immobile().run("");
		assertNull(WindowManager.getImage("Filter immobile"));
	}
}
