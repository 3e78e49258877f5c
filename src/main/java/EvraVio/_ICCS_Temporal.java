/*
 * Computes temporal auto- and cross-correlation curves for two channels of an ImageJ stack over
 * the pixels inside the current selection. run picks the frame range and the pixel mask, then
 * builds a time series and a time mean for each masked pixel in each channel. It passes them to
 * temporalCorrelation three times: A with A, B with B, and A with B. It then drops lag zero,
 * averages the curves over the pixels, scales the lags by the frame interval, and plots them and
 * lists them in a table. temporalCorrelation reads nbrImages and nbrPixels from fields set by run,
 * and getData returns the curve fields that run fills.
 */
package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.util.Tools;

import java.awt.Rectangle;
import java.awt.TextArea;

public class _ICCS_Temporal extends _Correlation implements PlugIn{

    /** Lag times and averaged correlation curves */
	private double[] tVals, gA_avg, gB_avg, gAB_avg;
    
    /** Declare constant for stack types*/
    public static final int UNSET = 0;

    /** Declare constant for stack types - one stack with channel B after channel A*/
    public static final int STACKED = 1;

    /** Declare constant for stack types - two separate stacks */
    public static final int SEPARATE = 2;

    /** Declare constant for stack types - one stack with interleaved frames*/
    public static final int INTERLEAVED = 3;

    /** Declare constant for stack types - one stack with side-by-side frames*/
    public static final int SIDEBYSIDE = 4;
    
    /** number of frames and of pixels inside the mask */
    private int nbrImages;
    /**
     * Starts at the field default of 0 and is raised by the mask count in run; temporalCorrelation
     * uses it as its row count.
     */
    private int nbrPixels;

    @Override
    public void run(String arg) {
        // The active image supplies channel A; for every stack type except SEPARATE it also
        // supplies channel B.
        ImagePlus imp = WindowManager.getCurrentImage();
        ImagePlus imp2;

        int startSlice = 1;
        int lastSlice;
        int xOffset = 0;


        if (imp==null) {
            IJ.error("Please select an image.");
            return;
        }
        if (imp.getType()==ImagePlus.COLOR_RGB || imp.getType()==ImagePlus.COLOR_256 ) {
            IJ.error("Grayscale only, please.");
            return;
        }
        
        //definining image stack type
	    int stackType=STACKED;
	    if(stackType==UNSET){
	        GenericDialog gdStackType = new GenericDialog("Stack Type");
	        String[] stackTypeNames = { "Stacked", "Separate", "Interleaved", "Side-by-Side" };
	        gdStackType.addChoice("Stack Type",stackTypeNames,"Stacked");
	        gdStackType.showDialog();
	        if (gdStackType.wasCanceled()){
	        	return;
	        }else{
	        	// Choice indices 0 to 3 plus 1 map onto STACKED, SEPARATE, INTERLEAVED and
	        	// SIDEBYSIDE, in the order of stackTypeNames.
	        	stackType=gdStackType.getNextChoiceIndex()+1;
	        }
	    }

        //defining stacksize and slices (startSlice and LastSlice)
        int stackSize = imp.getStackSize();
        int imgStreamIncr;
        int imgTwoOffset;
        // Each branch sets how frame i maps to slices: A is slice first+i·imgStreamIncr and B is
        // that plus imgTwoOffset, read xOffset pixels further right. With 20 stacked slices,
        // lastSlice and imgTwoOffset are 10, so with first 1, frame 0 reads A from slice 1 and B
        // from slice 11.
        if (stackType==STACKED) {
            if ((stackSize % 2) == 1) {
                IJ.error("For ICCS there must be an even number of slices in the stack.");
                return;
            }
            imp2 = imp;
            lastSlice =  stackSize / 2;
            imgStreamIncr = 1;
            imgTwoOffset = stackSize / 2;
            xOffset = 0;

        } else if (stackType==SEPARATE) {
        		int[] wList = WindowManager.getIDList();
        		if (wList==null) {
        			IJ.noImage();
        			return;
        		}
        		String[] titles=new String[wList.length];
        		for (int i=0;i<wList.length;i++) {
        			ImagePlus imp_ = WindowManager.getImage(wList[i]);
        			if (imp_!=null)
        				titles[i] = imp_.getTitle();
        			else
        				titles[i] = "";
        		}

        		GenericDialog gdWhichImg = new GenericDialog("Cross Finder", IJ.getInstance());
        		gdWhichImg.addChoice("Cross Image:", titles, titles[0]);
        		gdWhichImg.showDialog();
        		if (gdWhichImg.wasCanceled())
        			return;
        		int idx = gdWhichImg.getNextChoiceIndex();
        		imp2 = WindowManager.getImage(wList[idx]);
        		// Only the slice counts are compared; B is then read at the same pixel positions
        		// as A.
        		if (imp2.getStackSize()!=stackSize){
        			IJ.error("Images have mismatched size");
        			return;
        		}
            lastSlice = stackSize;
            imgStreamIncr = 1;
            imgTwoOffset = 0;
            xOffset = 0;
        } else if (stackType==INTERLEAVED) {
            if (stackSize % 2 == 1) {
                IJ.error("Uneven number of interleaved images.");
                return;
            }
            imp2 = imp;
            lastSlice = stackSize / 2;
            imgStreamIncr = 2;
            imgTwoOffset = 1;
            xOffset = 0;
        } else if (stackType==SIDEBYSIDE) {
            imp2 = imp;
            lastSlice = stackSize;
            imgStreamIncr = 1;
            imgTwoOffset = 0;
	        // A pixel at x in the selection is paired with the B pixel at x + width/2 in the same
	        // slice.
	        xOffset = imp.getWidth() / 2;
        } else {
            IJ.error("Need to set stack type!");
            return;
        }

	    //defining the start -end range.
	    _RangeDialogTICS rd = new _RangeDialogTICS(imp, startSlice, lastSlice);
        if (rd.wasCanceled())
            return;

        int first = rd.getFirst(); //Set Start-Slice parameter;
	    int last = rd.getLast(); //Set Last-Slice parameter;	   
		
	    //set parameters
        nbrImages=last-first+1;

        // Without a selection, the whole frame is used, or its left half for side-by-side stacks.
        if (imp.getRoi()==null) {
            if (stackType==SIDEBYSIDE) {
                imp.setRoi(0, 0, imp.getWidth()/2, imp.getHeight());
            } else {
                imp.setRoi(0, 0, imp.getWidth(), imp.getHeight());
            }
        }
		
        Roi roi = imp.getRoi();

		Rectangle r = roi.getBounds();
        int rx = r.x;
        int ry = r.y;
        int rw = r.width;
        int rh = r.height;
        if ((stackType==SIDEBYSIDE)  && (rx+rw >=imp.getWidth())) {
            IJ.error("ROI crosses center line");
            return;
        }
        ImageProcessor mask = roi.getMask();
        // When getMask gives null, a rectangle has every mask bit set, while for a line the mask
        // is cleared and only the drawn segment is nonzero.
        if (mask==null) {
            mask = new ByteProcessor(rw,rh);
            if (roi.getType()==Roi.RECTANGLE){
                mask.or(Integer.MAX_VALUE); // fill region on mask
            } else if (roi.getType()==Roi.LINE){
            	mask.and(0);
            	mask.setValue(Double.MAX_VALUE);
            	mask.moveTo(((Line)roi).x1-rx, ((Line)roi).y1-ry);
            	mask.lineTo(((Line)roi).x2-rx, ((Line)roi).y2-ry); // draw the line on the mask
            }
        }

		
		
		//count the pixels inside the mask
        for (int x=0; x<rw; x++) {
            for (int y=0; y<rh; y++) {
				if (mask.getPixel(x, y)!=0) nbrPixels++;
			}
		}
		
		//SETTING ARRAYS
		double[][] pixel_dataA=new double[nbrPixels][nbrImages];
		double[][] pixel_dataB=new double[nbrPixels][nbrImages];
		double[] iavsA=new double[nbrPixels]; //per-pixel time averages
		double[] iavsB=new double[nbrPixels];
		
		ImageStack stackA=imp.getStack();
		ImageStack stackB=imp2.getStack();
       	
        IJ.showStatus("Temporal Crosscorrelation: Pre-processing...");

		//filling pixel_data 
		int counter;
		for (int i=0; i<nbrImages; i++) {
			IJ.showProgress(i, nbrImages);
            ImageProcessor ipA = stackA.getProcessor(first+i*imgStreamIncr);
            ImageProcessor ipB = stackB.getProcessor(first+i*imgStreamIncr+imgTwoOffset);
            counter=0;
            for (int x=0; x<rw; x++){
				for (int y=0; y<rh; y++){
					if (mask.getPixel(x, y)!=0) {
						// getPixel returns the bits of a 32-bit pixel, so those are read by value
						pixel_dataA[counter][i]=(double)(ipA instanceof FloatProcessor ? ipA.getPixelValue(x+rx, y+ry) : ipA.getPixel(x+rx, y+ry));
                        pixel_dataB[counter][i]=(double)(ipB instanceof FloatProcessor ? ipB.getPixelValue(x+rx+xOffset, y+ry) : ipB.getPixel(x+rx+xOffset, y+ry));
						iavsA[counter]=iavsA[counter]+pixel_dataA[counter][i]; //accumulate for the time average
						iavsB[counter]=iavsB[counter]+pixel_dataB[counter][i];
						counter++;
					}
				}
            }
        }
	
		// iavsA has nbrPixels entries, and dividing each sum by the frame count gives the pixel's
		// time mean, which temporalCorrelation uses as its normalizing factor.
		for (int i=0; i<iavsA.length; i++){ //time average per pixel
			iavsA[i]=iavsA[i]/(double)nbrImages;
			iavsB[i]=iavsB[i]/(double)nbrImages;
		}

        //indicate status, send temporalCorrelation with necessary parameters
        IJ.showStatus("Temporal Autocorrelation (A): Calculating...");
		// temporalCorrelation reads nbrImages and nbrPixels from fields, so it must run before nbrImages is
		// decremented below.
		double[][] rA=temporalCorrelation(pixel_dataA, pixel_dataA, iavsA, iavsA);
        IJ.showStatus("Temporal Autocorrelation (B): Calculating...");
        double[][] rB=temporalCorrelation(pixel_dataB, pixel_dataB, iavsB, iavsB);
        IJ.showStatus("Temporal Crosscorrelation: Calculating...");
        double[][] rAB=temporalCorrelation(pixel_dataA, pixel_dataB, iavsA, iavsB);
        
        //fetch time interval
		double deltaT = 0;
		deltaT = rd.getTime();
		// An interval equal to Integer.MIN_VALUE ends the run after the correlations are computed,
		// with no plot or table.
		if (deltaT == Integer.MIN_VALUE)
			return;

        //decrement nbr images:
        nbrImages--;
        
        //copy response r to g and do avging
        double[][] gA = new double[nbrPixels][nbrImages];
        double[][] gB = new double[nbrPixels][nbrImages];
        double[][] gAB = new double[nbrPixels][nbrImages];
        gA_avg=new double[nbrImages];
        gB_avg=new double[nbrImages];
        gAB_avg=new double[nbrImages];
        
        IJ.showStatus("Temporal Crosscorrelation: Preparing Plot...");

        for (int i=0; i<nbrPixels; i++){
			IJ.showProgress(i, nbrPixels);
            // Copying from index 1 drops lag 0; with 5 frames, lags 1 to 4 of rA[i] land in
            // entries 0 to 3 of gA[i].
            System.arraycopy(rA[i], 1, gA[i], 0, nbrImages);
            System.arraycopy(rB[i], 1, gB[i], 0, nbrImages);
            System.arraycopy(rAB[i], 1, gAB[i], 0, nbrImages);
            
            for (int j=0; j<nbrImages; j++) {
                gA_avg[j] = gA_avg[j] + gA[i][j];
                gB_avg[j] = gB_avg[j] + gB[i][j];
                gAB_avg[j] = gAB_avg[j] + gAB[i][j];
            }
        }

        
        //tdelta and creation of tVals vector
        tVals=new double[nbrImages];
        for (int i=0; i<nbrImages; i++){
    		// Entry i holds lag i+1. With deltaT = 0.5, entry 0 sits at 0.5 s.
    		tVals[i]=((double)(i+1))*deltaT;
            // Dividing the per-pixel sums by nbrPixels gives the mean curve over the mask.
            gA_avg[i] = gA_avg[i]/(double)nbrPixels;
            gB_avg[i] = gB_avg[i]/(double)nbrPixels;
            gAB_avg[i] = gAB_avg[i]/(double)nbrPixels;
    	}
 
        //Graphing g(t)
        double gAMinMax[] = Tools.getMinMax(gA_avg);
        double gBMinMax[] = Tools.getMinMax(gB_avg);
        double gABMinMax[] = Tools.getMinMax(gAB_avg);
        double [] allMinMax={gAMinMax[0], gAMinMax[1],
                        gBMinMax[0], gBMinMax[1],
                        gABMinMax[0], gABMinMax[1]};

        // One range over the minima and maxima of all three curves keeps every curve inside the
        // plot limits.
        double gMinMax[] = Tools.getMinMax(allMinMax);

        // The cross curve is the plot's main line, A is added as X markers plus a line, and B as
        // circles plus a line; tVals[0] must exist, so at least two frames are needed.
        PlotWindow pw = new PlotWindow("Average g(\u03c4) Correlation", "Time (s)", "g(\u03c4)", tVals, gAB_avg);
        pw.setLimits(tVals[0], tVals[tVals.length-1], gMinMax[0], gMinMax[1]);
        pw.addPoints(tVals,gA_avg,PlotWindow.X);
        pw.addPoints(tVals,gB_avg,PlotWindow.CIRCLE);
        pw.addPoints(tVals,gA_avg,PlotWindow.LINE);
        pw.addPoints(tVals,gB_avg,PlotWindow.LINE);
        pw.draw();
        
        //Initialize and start displaying results
        ResultsTable rt = new ResultsTable();
        rt.disableRowLabels();
        rt.setHeading(0,"\u03c4 (s)");
        rt.setHeading(1, "A: g(\u03c4)");
        rt.setHeading(2, "B: g(\u03c4)");
        rt.setHeading(3, "Cross: g(\u03c4)");
        // Each lag gets one table row, with its lag time followed by the A, B and cross values.
        for(int i=0; i<gAB_avg.length; i++){
            rt.incrementCounter();
        	rt.addValue(0, tVals[i]);
            rt.addValue(1, gA_avg[i]);
            rt.addValue(2, gB_avg[i]);
            rt.addValue(3, gAB_avg[i]);
        }
        rt.show("Data");

        double[][][] pp_data={gA, gB, gAB};
        return;
	}

    
    @Override
    public double[][] getData() {
        // Returns null until run has filled all four arrays; the rows are the lag times followed
        // by the A, B and cross curves, in the order that getLabels names them.
        if (tVals == null || gA_avg == null || gB_avg == null || gAB_avg == null) {
    	    return null;
        }
        double[][] d = {
    	    tVals,
    	    gA_avg,
    	    gB_avg,
    	    gAB_avg
        };
        return d;
    }
    
    @Override
    public String[] getLabels() {
        String[] l = {"Time",
        		    "gAV - Stack A",
        		    "gAV - Stack B",
        		    "gAV - Cross"
        };
        return l;
    }
    
    @Override
    public void writeOut(TextArea ta) {
}


    /**
     * For each pixel and each lag tau from 0 to nbrImages−1, sums A[j]·B[j+tau] over the
     * nbrImages−tau overlapping frames, divides by that count and by the pixel's two time means,
     * and subtracts 1. With 5 frames and tau 2, j runs 0..2, so three products are divided by
     * 3·meanA·meanB. A pixel whose mean is zero makes the divisor zero.
     */
    public double [][] temporalCorrelation(double [][] pdA, double [][] pdB, double [] iavsA, double [] iavsB){
		double[][] results=new double[nbrPixels][nbrImages];
		for (int i=0; i<nbrPixels; i++){

			IJ.showProgress(i, nbrPixels);

			for (int tau=0; tau<nbrImages; tau++){
				for (int j=0; j<(nbrImages-tau); j++){
					results[i][tau]=results[i][tau]+pdA[i][j]*pdB[i][j+tau];
				}
				results[i][tau]=(results[i][tau]/((double)(nbrImages-tau)*iavsA[i]*iavsB[i]))-1;
			}//for
		}//for
		return results;
	} //temporalCorrelation

    
}
