package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Hashtable;

public class _Remove_Immobile extends _Correlation implements PlugIn {	
	int stackSize;
	int nbrImages;
	Hashtable<Object,Object> params;


    public void run(String arg) {
      ImagePlus imp = WindowManager.getCurrentImage();
      if (imp==null){ IJ.error("No image");return; }
      Roi roi = imp.getRoi();
      if (roi==null) {
		roi = new Roi(0, 0, imp.getWidth(), imp.getHeight());
		imp.setRoi(roi);
      }
      
      // The ROI may be a rectangle or a horizontal/vertical line (for kymographs)
      
      int xOffset, yOffset, w, h;  
 
      if (roi.getType()==Roi.RECTANGLE) {
      	Rectangle r = roi.getBounds();
		xOffset = r.x;
		yOffset = r.y;
		w = r.width;
		h = r.height;
      } else {
		if (roi.getType()!=Roi.LINE) {
	    	IJ.error("ROI must be a rectangle or line");
	    	return;
		}
		// The line endpoints are cast to int, which truncates them. The line length is the pixel
		// distance between the endpoints, so a line from x=10 to x=42 gives w=32. The region starts
		// at the left or upper endpoint, whichever way the line was drawn.
		xOffset = (int)((Line)roi).x1;
		yOffset = (int)((Line)roi).y1;
		int x2 = (int)((Line)roi).x2;
		int y2 = (int)((Line)roi).y2;
		if (yOffset==y2) {
	    	w = Math.abs(x2-xOffset);
	    	h = 1;
	    	xOffset = Math.min(xOffset, x2);
		} else if (xOffset==x2) {
	    	h = Math.abs(y2-yOffset);
	    	w = 1;
	    	yOffset = Math.min(yOffset, y2);
		} else {
	    	IJ.error("Diagonal lines not allowed!");
	    	return;
		}
	}
      

      // The test w&(w-1) is zero only for powers of two, for example 8&7=0 but 6&5=4. It also
      // passes 0, so a zero-length line is not rejected here.
      if (((w&(w-1))!=0)) {IJ.error("Width must be a power of two!"); return;}
      if (((h&(h-1))!=0)) {IJ.error("Height must be a power of two!"); return; }
      
      stackSize = imp.getStackSize();      
     
      //dialog
      int first=1, last=stackSize,frameCount=last-first+1;
      if (stackSize>1) {
	      // The range dialog is modal, so first and last are read only after the user closes it.
	      _RangeDialogImmobile rdi = new _RangeDialogImmobile(imp, 1, stackSize);
	      if (rdi.wasCanceled()) return;
	      first = rdi.getFirst();
	      last = rdi.getLast();  
	      frameCount=last-first+1;
      }
      nbrImages=frameCount;

   		double sum =0;
   		ImageStack stack = imp.getStack();
   		// mean intensity of each pixel over the frames
    	double[][] intensity = new double[w][h];
    	for (int y=0;y < h; y++) {
			for (int x=0; x < w; x++) {
				// Each pixel reads every frame again, so the cost is w*h*frameCount processor
				// lookups.
				IJ.showStatus("The remove immobile calculating...  ");
				for (int i=0;i<frameCount; i++) {
	    			ImageProcessor pixels = stack.getProcessor(i+first);
	   	 			sum += pixels.getPixel(x+xOffset,y+yOffset); 
				}
	    	intensity[x][y]=sum/frameCount;
	    	sum =0;
			}
		}
    
    		
   		double[][][] data = new double[w][h][nbrImages];
   		ImageStack filteredStack = new ImageStack(w, h);
		for (int i=0;i<nbrImages;i++) {
	   		ImageProcessor pixels = stack.getProcessor(i+first);
			for (int y=0;y < h; y++) {
			    for (int x=0; x < w; x++) {
	    			double d = pixels.getPixel(x+xOffset,y+yOffset);
					// subtract the mean and clip negative values to zero
					d=Math.round(d-intensity[x][y]);
					if (d < 0.0) {d=0.0;}
	    				data[x][y][i] = d;
				}
			}
		} 

    		for (int i=0;i<nbrImages;i++) {
           		FloatProcessor fip = new FloatProcessor(w, h);
   	     		for (int y=0;y < h; y++) {
       	 			for (int x=0;x < w; x++) {
	    				fip.putPixelValue(x, y, data[x][y][i]);
	    			}
			}                   	
	    		// Slice labels count from 0 whatever the first frame was.
	    		filteredStack.addSlice(("Slice "+i),fip);
		}
		ImagePlus filteredImp = new ImagePlus("Filter immobile",filteredStack);
		filteredImp.show();
    }
}
