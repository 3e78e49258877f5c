/*
 * Tests run _ICCS_Temporal on two-channel stacks shown in ImageJ, with channel A in the first half
 * of the slices and channel B in the second. The dialog replies are set up with Answer.dialog
 * before run is called. Each test then reads the "Average g" plot or the "Data" results table.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PlotWindow;
import ij.measure.ResultsTable;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class ICCSTemporalTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		// Frames other than the ImageJ main window are disposed, so that window survives from one
		// test to the next.
		for (Frame f : Frame.getFrames())
			if (f != IJ.getInstance()) f.dispose();
	}

	@Test(timeout=60000)
	public void rangeStartingAtFrame3StartsAtOneDeltaT() {
		// channel A in slices 1-10, channel B in slices 11-20
		Random rnd = new Random(1);
		ImageStack s = new ImageStack(8, 8);
		for (int i=0; i<20; i++) {
			ShortProcessor sp = new ShortProcessor(8, 8);
			for (int p=0; p<64; p++) sp.set(p, 100+rnd.nextInt(100));
			s.addSlice(sp);
		}
		new ImagePlus("two channels", s).show();
		Answer.dialog("Select Range", w -> {
			Answer.type(w, 0, "3"); Answer.type(w, 1, "10"); Answer.type(w, 2, "0.5"); Answer.type(w, 3, "1");
			Answer.click(w, "Ok");
		});
		new _ICCS_Temporal().run("");
		PlotWindow pw = (PlotWindow)Answer.find("Average g");
		assertEquals(0.5, pw.getXValues()[0], 1e-6);
		// Frames 3 to 10 are 8 frames, which give lags 1 to 7; at 0.5 per lag the plot runs from
		// 0.5 to 3.5.
		assertEquals(7, pw.getXValues().length);
		assertEquals(0.5, ResultsTable.getResultsTable("Data").getValueAsDouble(0, 0), 1e-9);
	}

	@Test(timeout=60000)
	public void floatStackIsReadByValue() {
		// 32-bit frames of 100, 300, 100, 300 in both channels: g(1 frame) = 100*300/200² - 1
		ImageStack s = new ImageStack(4, 4);
		for (int i=0; i<8; i++) {
			FloatProcessor fp = new FloatProcessor(4, 4);
			// The set call fills the whole frame, so slices 1-4 and 5-8 each read 100, 300, 100,
			// 300; their mean is 200 and the lag-1 product is 30000, so 30000/40000 - 1 = -0.25.
			fp.set(i%2==0 ? 100 : 300);
			s.addSlice(fp);
		}
		new ImagePlus("two channels", s).show();
		Answer.dialog("Select Range", w -> {
			Answer.type(w, 0, "1"); Answer.type(w, 1, "4"); Answer.type(w, 2, "1"); Answer.type(w, 3, "1");
			Answer.click(w, "Ok");
		});
		new _ICCS_Temporal().run("");
		ResultsTable rt = ResultsTable.getResultsTable("Data");
		// Rows 1 and 3 are the odd lags, where every product pairs a 100 with a 300.
		assertEquals(-0.25, rt.getValueAsDouble(1, 0), 1e-9);
		assertEquals(-0.25, rt.getValueAsDouble(3, 0), 1e-9);
	}
}
