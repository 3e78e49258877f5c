/*
 * Builds a three-slice 8-bit stack with a large disc that moves 4 px right per slice and a small
 * fixed disc, then runs the border plugin on the shown image. Each slice is checked in place: the
 * large disc keeps 200, while the small disc and the corners take the cleared value.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Frame;

import org.junit.After;
import org.junit.Test;

public class STICSBorderTest {

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Frame f : Frame.getFrames())
			if (!(f instanceof ImageJ)) f.dispose();
	}

	// Each slice has a bright cell (radius 12) moving right and a smaller bright blob (radius 7).
	@Test
	public void clearsEachSliceOutsideItsLargestParticle() {
		ImageStack st = new ImageStack(64, 64);
		for (int s=0; s<3; s++) {
			ByteProcessor ip = new ByteProcessor(64, 64);
			for (int y=0; y<64; y++)
				for (int x=0; x<64; x++) {
					boolean cell = Math.hypot(x - 20 - 4*s, y - 24) < 12, blob = Math.hypot(x - 50, y - 50) < 7;
					// The background varies from 10 to 14, so the corner (0,0) starts at 10 and
					// must not keep that value.
					ip.set(x, y, cell || blob ? 200 : 10 + (x*7 + y*3) % 5);
				}
			st.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus("cell", st);
		imp.show();
		new _ICS_SpatialTemporal_Border().run("");
		for (int s=1; s<=3; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			int outside = ip.get(0, 0);
			assertEquals(200, ip.get(20 + 4*(s-1), 24));
			assertEquals(outside, ip.get(50, 50));
			assertEquals(outside, ip.get(63, 0));
			assertNotEquals(10, outside);
		}
	}
}
