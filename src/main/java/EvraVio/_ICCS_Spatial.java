package EvraVio;

import fftj.ComplexNum;
import fftj.DoublePrecComplNum;
import fftj.DoublePrecFFT3D;
import fftj.FFT3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;
import ij.plugin.PlugIn;
import ij.process.Blitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.TextArea;
import java.util.Hashtable;

public class _ICCS_Spatial extends _Correlation implements PlugIn
	{
	// Store fit values in these arrays.
	// Rows represent images. Columns are values.
	// The first nbrParams columns are values from _Fitter_2D.
	// For A and B the last column is the avg pixel value.
	// For AB, columns nbrParams and nbrParams+1 hold xShift and yShift.
	double[][] fitParmsA, fitParmsB, fitParmsAB;

	// Hashtables
	// Hashtables store options and parameters for later recall.
	Hashtable options 	= new Hashtable();
	Hashtable params	= new Hashtable();

	// Hashtables key values.
	// Options
	static final String OPT_IMMOBILE_REMOVAL 		= "useImmobileRemoval";
	static final String OPT_FIT						= "doFit";
	static final String OPT_MERGE_ACF				= "mergeACF";
	static final String OPT_MERGE_QUANTITY			= "mergeACFQuantity";
	static final String OPT_CORRECT_CROSSTALK		= "crosstalkCorrection";
	// Parameters
	static final String PARAM_FIT_METRIC			= "whichFitMetric";
	static final String PARAM_FIT_VALUE				= "fitMetricValue";
	static final String PARAM_FIT_POINTS			= "fitPoints";
	static final String PARAM_BEAM_RAD				= "beamRadius";
	static final String PARAM_SKIP_PTS				= "skipPts";
	static final String PARAM_X_RES					= "xResolution";
	static final String PARAM_Y_RES					= "yResolution";
	static final String PARAM_START_IMG				= "startImage";
	static final String PARAM_END_IMG				= "endImage";
	static final String PARAM_FIT_EQN				= "whichFitEqn";
	static final String PARAM_DIFF_COEF 			= "diffusionCoefficient";
	static final String PARAM_PIXEL_DWELL_TIME 		= "pixelDwellTime";
	static final String PARAM_BACKSCAN_TIME 		= "backscanTime";
	static final String PARAM_LINE_REP_TIME 		= "lineRepTime";
	static final String PARAM_PIXEL_SIZE            = "pixelSize";
	static final String PARAM_CROSSTALK_CORR_FACTOR = "crosstalkCorrectionFactor";


	// param for PARAM_FIT_METRIC
	static int FIT_DISTANCE                       = 0;
	static int FIT_PTS                            = 1;
	
	int stackSize;
	
	// valid fit equations
	static final int GAUSSIAN						= 0;
	static final int RICS							= 1;

	/** Compute the spatial auto-correlations of channels A and B and their
	 * cross-correlation for each image pair, and optionally fit them.
	 * Input:
	 * Stack of images. The first half of the stack will be used
	 * for channel A, the second half for channel B.
	 * Results:
	 * Three windows of correlations.
	 */
    public void run(String arg) 
        {
        try {
            double	xres, yres; 	// spatial scale per pixel
            
            ImagePlus imp = WindowManager.getCurrentImage();
            if (imp==null) {
                IJ.error("No image");
                return;
            }

            //Get ROI
            Roi roi = imp.getRoi();
            if (roi==null) {
                roi = new Roi(0, 0, imp.getWidth(), imp.getHeight());
                imp.setRoi(roi);
            }
            if (roi.getType()!=Roi.RECTANGLE) {
            	IJ.error("Bad roi type");
            	return;
            }
    		Rectangle r = roi.getBoundingRect();
            int w = r.width;
            int h = r.height;
    
            // An FFT radix-2 transform needs both sides to be powers of two. The test clears the
            // lowest set bit, so for 64 it is 64 & 63 = 0 and passes, while 48 & 47 = 32 fails. A
            // width of 1 also passes.
            if ((w & (w-1))!=0) { 
            	IJ.error("Width must be a power of two!");
            	return;}
            
            if ((h & (h-1))!=0) {
            	IJ.error("Height must be a power of two!");
            	return;}
            
            
            stackSize = imp.getStackSize();
            
            if( stackSize % 2 == 1)
            	{
            	IJ.error("For ICCS there must be an even number of slices in the stack.");
            	return;
            	}
            
            // The first half of the slices is channel A and the second half is channel B, so A
            // slice n pairs with B slice n + stackBoundary. With 20 slices, A slice 3 pairs with B
            // slice 13.
            int stackBoundary = stackSize/2;
            
            // stackStart and stackEnd are offsets.
            // range for these variables is basically 1 - 0.5*stackSize.
            int stackStart = 1;
            int stackEnd = stackBoundary;
            
			// If user uses more than 2 slices, then prompt for a range.
            if( stackSize > 2 )
            	{
    			// Prompt to use entire stack
    			YesNoCancelDialog yncd = new YesNoCancelDialog(imp.getWindow(),"Dialog","Use entire stack?");
    			if (yncd.cancelPressed())
    				return;
    			// Get range if user chooses not to use entire stack.
    			if (!yncd.yesPressed())
	    			{
		   	        stackStart = getParamStartImg();
		   	        stackEnd = getParamEndImg();
	    			}
            	}
            
            ImageStack stack = imp.getStack();
            int nbrImages = stackEnd - stackStart  + 1;
            
            // Calculate and subtract immobile component if desired.

            // Step 1: Calculate average intensity of each image
            // for channel A.
            
            double[] iavsA = new double[nbrImages];
            double iavAvgA = 0.0d;
            for( int i = 0; i < nbrImages; ++i )
            {
            	// Make sure we include offset to correct image in stack.
   				ImageProcessor ip = stack.getProcessor( i + stackStart );
   				for( int j = 0; j < h; ++j )
   					{
   					for( int k = 0; k < w; ++k )
   						{
   						iavsA[i] += ip.getPixelValue(k + r.x, j + r.y);   						
   						}
   					}
   				// This is the mean over the ROI only. The offsets r.x and r.y map ROI coordinates
   				// onto the full slice.
   				iavsA[i] /= (double)( w * h );
   				iavAvgA += iavsA[i];   				
            }
           	
           	iavAvgA /= (double)nbrImages;

           	// Create ImageStack for channel B, optionally crosstalk correct
            
            ImageStack origStackB = new ImageStack( stack.getWidth(), stack.getHeight() );
            for( int i = 0; i < nbrImages; ++i )
            	{
            	// B slices are float copies, so the crosstalk correction below never changes the
            	// source stack, and A and B share one pixel type for the FFT input. Slice i+1 of
            	// origStackB is the partner of A slice i + stackStart.
            	origStackB.addSlice( "", stack.getProcessor( i + stackStart + stackBoundary ).duplicate().convertToFloat() );
            	}

            // Optionally crosstalk correct.
            if( getOptionCrosstalkCorrection() )
            	{
            	for( int i = 0; i < nbrImages; ++i )
            		{
            		// A is duplicated before being scaled by -factor, so the source stack's
            		// channel A stays unchanged for the correlation below.
            		ImageProcessor ipCorrA = stack.getProcessor( i + stackStart ).duplicate().convertToFloat();
            		ImageProcessor ipCorrB = origStackB.getProcessor( i + 1 );
            		
            		// Subtract fraction of channel A from channel B.
            		ipCorrA.multiply( -1 * getParamCrosstalkCorrectionFactor() );
            		
            		// ADD at offset (0,0) over the whole image gives B' = B - f*A pixel by pixel.
            		// For example B = 100, A = 80 and f = 0.1 gives 92.
            		ipCorrB.copyBits( ipCorrA, 0, 0, Blitter.ADD );
            		// ImageJ's min() raises every value below 0 to 0, so over-correction cannot
            		// leave negative intensities. B = 5, A = 80 and f = 0.1 gives -3, which is
            		// then clamped to 0.
            		ipCorrB.min( 0.0 );
            		}
            	}
            
            // Step 1: Calculate average intensity of each image
            // for channel B.
            
            double[] iavsB = new double[nbrImages];
            double iavAvgB = 0.0d;
            for( int i = 0; i < nbrImages; ++i )
            {
   				// B averages are taken after crosstalk correction, so the normalisation below uses
   				// the corrected intensities.
   				ImageProcessor ip = origStackB.getProcessor( i + 1 );
   				for( int j = 0; j < h; ++j )
   					{
   					for( int k = 0; k < w; ++k )
   						{
   						iavsB[i] += ip.getPixelValue(k + r.x, j + r.y);   						
   						}
   					}
   				iavsB[i] /= (double)( w * h );
   				iavAvgB += iavsB[i];   				
            }
            
            iavAvgB /= (double)nbrImages;


            
            // Step 2: Create and initialize arrays.
            
            int newWidth = w;
            int newHeight = h;
            ComplexNum[][][] dataA = new DoublePrecComplNum[newWidth][newHeight][1];
			ComplexNum[][][] dataB = new DoublePrecComplNum[newWidth][newHeight][1];
			ComplexNum[][][] dataAB = new DoublePrecComplNum[newWidth][newHeight][1];
			ImageStack stackA = new ImageStack(newWidth, newHeight);
			ImageStack stackB = new ImageStack(newWidth, newHeight);
			ImageStack stackAB = new ImageStack(newWidth, newHeight);

			// for setting max and min for final display
			float max_val = Float.MIN_VALUE;
			float min_val = Float.MAX_VALUE;
			int winwidth = 2;
			int winst = (w / 2) - winwidth;
			int winend = (w / 2) + winwidth - 1;

            // Step 3: Compute cross-correlation.
            
			
			for(int i=0;i<nbrImages;i++) {
				
				ImageProcessor pixelsA = stack.getProcessor(i + stackStart);
				ImageProcessor pixelsB = origStackB.getProcessor(i + 1);
				
				for(int y=0; y<h; y++) {
					for(int x=0; x<w; x++) {
						double valueA = pixelsA.getPixelValue(x+r.x,y+r.y);
						double valueB = pixelsB.getPixelValue(x+r.x,y+r.y);
						if( getOptionImmobileRemoval() )
							{
							// Immobile removal shifts each frame so its mean equals the series
							// mean. A frame with mean 120 in a series averaging 100 has 20
							// subtracted from every pixel. This removes frame-to-frame intensity
							// drift, not the spatial structure. The norms below still use the
							// unshifted per-frame mean.
							valueA = valueA - iavsA[i] + iavAvgA;
							valueB = valueB - iavsB[i] + iavAvgB;
							}
						dataA[x][y][0] = new DoublePrecComplNum(valueA, 0.0);
						dataB[x][y][0] = new DoublePrecComplNum(valueB, 0.0);
						// dataAB only needs an array of the right shape for its FFT object. Its
						// contents are replaced by the cross spectrum before the inverse
						// transform.
						dataAB[x][y][0] = new DoublePrecComplNum(0.0, 0.0);
					}
				}
				
				FFT3D fftA = new DoublePrecFFT3D(dataA);
				FFT3D fftB = new DoublePrecFFT3D(dataB);
				FFT3D fftAB = new DoublePrecFFT3D(dataAB);
				
				fftA.fft();
				fftB.fft();
				
				dataA = fftA.getData();
				dataB = fftB.getData();
				
				double nbrPixels = newWidth * newHeight;
				for(int y=0; y<newHeight; y++) {
					for(int x=0; x<newWidth; x++) {
						// This is the real and imaginary part of FA times conj(FB). Its inverse
						// transform is the spatial cross-correlation of A and B, and |F|^2 gives
						// each autocorrelation (Wiener–Khinchin). Swapping the conjugated factor
						// mirrors the CCF through the origin.
						double cross = dataA[x][y][0].getRealValue() * dataB[x][y][0].getRealValue() + dataA[x][y][0].getImagValue() * dataB[x][y][0].getImagValue();
						double cross_imag = dataA[x][y][0].getImagValue() * dataB[x][y][0].getRealValue() - dataA[x][y][0].getRealValue() * dataB[x][y][0].getImagValue();
						dataAB[x][y][0].setValue(cross * nbrPixels, cross_imag * nbrPixels);
						dataA[x][y][0].setValue(dataA[x][y][0].getFourierPowerSpectrum() * nbrPixels, 0.0);
						dataB[x][y][0].setValue(dataB[x][y][0].getFourierPowerSpectrum() * nbrPixels, 0.0);
						// the values are multiplied by the number of pixels, because the FFTJ methods do not
						// give the unscaled transform.
					}
				}
				
				fftA.setData(dataA);
				fftB.setData(dataB);
				fftAB.setData(dataAB);

				fftA.ifft();
				fftB.ifft();
				fftAB.ifft();
				
				dataA = fftA.getData();
				dataB = fftB.getData();
				dataAB = fftAB.getData();
				

				
				// calculate correction coefficients
				double normA = nbrPixels * iavsA[i] * iavsA[i];
				double normB = nbrPixels * iavsB[i] * iavsB[i];
				double normAB = nbrPixels * iavsA[i] * iavsB[i];
				
				
				for(int y=0; y<newHeight; y++) {
					for(int x=0; x<newWidth; x++) {
						dataA[x][y][0].setValue(dataA[x][y][0].getRealValue() / normA - 1.0, 0.0);
						dataB[x][y][0].setValue(dataB[x][y][0].getRealValue() / normB - 1.0, 0.0);
						dataAB[x][y][0].setValue(dataAB[x][y][0].getRealValue() / normAB - 1.0, 0.0);
					}
				}
				
				fftA.setData(dataA);
				fftB.setData(dataB);
				fftAB.setData(dataAB);
				
				// Rearranging moves zero lag from the corner (0,0) to the centre (w/2, h/2). All
				// later indexing, including offset, quad and the shift search, assumes this
				// centred layout.
				dataA = fftA.getRearrangedDataReferences();
				dataB = fftB.getRearrangedDataReferences();
				dataAB = fftAB.getRearrangedDataReferences();

				
				// and finally put the data into the ImagePlus
				FloatProcessor fipA = new FloatProcessor(newWidth, newHeight);
				FloatProcessor fipB = new FloatProcessor(newWidth, newHeight);
				FloatProcessor fipAB = new FloatProcessor(newWidth, newHeight);
				for(int y=0; y<newHeight; y++) {
					for(int x=0; x<newWidth; x++) {
						fipA.putPixelValue(x,y,dataA[x][y][0].getRealValue());
						fipB.putPixelValue(x,y,dataB[x][y][0].getRealValue());
						fipAB.putPixelValue(x,y,dataAB[x][y][0].getRealValue());
					}
				}
				stackA.addSlice("Stack A: Image "+i, fipA);
				stackB.addSlice("Stack B: Image "+i, fipB);
				stackAB.addSlice("Stack AB: Image "+i, fipAB);

				
				// Keep track of max and min values
				if (dataA[newWidth/2][(newHeight / 2) + 1][0].getRealValue() > max_val)
					max_val = (float)dataA[newWidth/2][(newHeight / 2) + 1][0].getRealValue();
				if (dataB[newWidth/2][(newHeight / 2) + 1][0].getRealValue() > max_val)
					max_val = (float)dataB[newWidth/2][(newHeight / 2) + 1][0].getRealValue();
				if (dataAB[newWidth/2][(newHeight / 2) + 1][0].getRealValue() > max_val)
					max_val = (float)dataAB[newWidth/2][(newHeight / 2) + 1][0].getRealValue();
				
				if (dataA[0][0][0].getRealValue() < min_val)
					min_val = (float)dataA[0][0][0].getRealValue();
				if (dataB[0][0][0].getRealValue() < min_val)
					min_val = (float)dataB[0][0][0].getRealValue();
				if (dataAB[0][0][0].getRealValue() < min_val)
					min_val = (float)dataAB[0][0][0].getRealValue();
					
			}

			ImagePlus acfA = new ImagePlus("ACF A", stackA);
			ImagePlus acfB = new ImagePlus("ACF B", stackB);
			ImagePlus ccf = new ImagePlus("CCF", stackAB);
			acfA.show();
			acfB.show();
			ccf.show();
			
			// Initialize ImageStack objects
			ImageStack tmpStackA,tmpStackB,tmpStackAB;
			
			// Optionally merge the ACFs
			// Merging will take place if all following steps return true:
			// 1. at least two images in stack
			// 2. user wants to merge ACFs
			if( ( nbrImages > 1 ) && getOptionMergeACF() )
				{
				int mergeQuantity = getOptionMergeACFQuantity();
				if( ( mergeQuantity < 1 ) || ( mergeQuantity > nbrImages ) )
					{
					IJ.error( "Number of ACFs to merge must be 1 to " + nbrImages + "!" );
					return;
					}
				// Integer division: leftover slices that don't fill a whole group are dropped.
				int mergeSlices = stackA.getSize() / mergeQuantity;
				
				// New ImageStacks for the merged ACFs
				ImageStack newStackA = new ImageStack( w, h );
				ImageStack newStackB = new ImageStack( w, h );
				ImageStack newStackAB = new ImageStack( w, h );
				
				// Loop to create the new stack of merged images.
				// There will be one merged image for every "merge quantity" images in the
				// non-merged stack.
				for( int i = 0; i < mergeSlices; ++i )
					{
					ImageProcessor mergeIpA = stackA.getProcessor( 1 ).duplicate();
					ImageProcessor mergeIpB = stackB.getProcessor( 1 ).duplicate();
					ImageProcessor mergeIpAB = stackAB.getProcessor( 1 ).duplicate();
					
					// The duplicate only supplies size and type. It is cleared so the sum starts
					// from zero.
					mergeIpA.set( 0 );
					mergeIpB.set( 0 );
					mergeIpAB.set( 0 );
					
					// Combine all slices that come between boundary(i-1) and
					// boundary(i).
					for( int j = 0; j < mergeQuantity; ++j )
						{
						// Group i covers slices i*q+1 through i*q+q (1-based). With q = 3, group 1
						// is slices 4 to 6.
						mergeIpA.copyBits( stackA.getProcessor( i * mergeQuantity + j + 1 ), 0, 0, Blitter.ADD );
						mergeIpB.copyBits( stackB.getProcessor( i * mergeQuantity + j + 1 ), 0, 0, Blitter.ADD );
						mergeIpAB.copyBits( stackAB.getProcessor( i * mergeQuantity + j + 1 ), 0, 0, Blitter.ADD );
						}
					
						// Divide by number of images in this merged image
						mergeIpA.multiply( 1.0 / mergeQuantity );
						mergeIpB.multiply( 1.0 / mergeQuantity );
						mergeIpAB.multiply( 1.0 / mergeQuantity );

						// Add the new merged image to the stacks
						newStackA.addSlice( "Merged ACF A (Slice "+i+")", mergeIpA );
						newStackB.addSlice( "Merged ACF B (Slice "+i+")", mergeIpB );
						newStackAB.addSlice( "Merged CCF (Slice "+i+")", mergeIpAB );
					}
				
					// Create ImagePlus objects for the merged ACFs
					ImagePlus mergeImgA = acfA.createImagePlus();
					ImagePlus mergeImgB = acfB.createImagePlus();
					ImagePlus mergeImgAB = ccf.createImagePlus();

					// Add stacks to these ImagePlus objects
					mergeImgA.setStack( "Merged ACF", newStackA );
					mergeImgB.setStack( "Merged ACF", newStackB );
					mergeImgAB.setStack( "Merged ACF", newStackAB );
						
					// Show merged ACFs
					mergeImgA.show();
					mergeImgB.show();
					mergeImgAB.show();
					
					// Reset tmp stacks now that we've merged these guys.
					tmpStackA = mergeImgA.getStack();
					tmpStackB = mergeImgB.getStack();
					tmpStackAB = mergeImgAB.getStack();
				}
			// else don't merge.
			else
				{
				tmpStackA = acfA.getStack();
				tmpStackB = acfB.getStack();
				tmpStackAB = ccf.getStack();
				}
			
			
			//
			// OK. Optionally fit ACFs.
			//
			if( getOptionDoFit() )
				{
				
				// Create new images for displaying results of fit
				ImagePlus fitA = new ImagePlus("ACF A w/ Fit");
				ImagePlus fitB = new ImagePlus("ACF B w/ Fit");
				ImagePlus fitAB = new ImagePlus("CCF w/ Fit");
				
				xres = getParamXRes();
				yres = getParamYRes();
	
				// Create array with dims of original ACF / 2
				double[][] quad = new double[w/2][h/2];
	           	 	         	            
	        	            // offset into processed image where the actual gaussian is.
	        	            int offset = w*(h+1)/2;
	        	            
	        	            // max and min values for fitMax and fitMin
	        	            float fit_min = Float.MAX_VALUE;
	        	            float fit_max = Float.MIN_VALUE;
	        	            
	        	    		// fit parms for quad fit
	        	    		int npts = getParamFitPoints(); // number of points to fit.
	        	    		double bwidth = getParamBeamRadius(); // beam width
	        	    		int expix = getParamSkipPts(); // number of points to skip near the origin.
	        	    		int whichEqn = getParamFitEqn(); // either GAUSSIAN or RICS from statics above.
	        	            
	        	            // Initialize array that holds parm values from fit.
	        	            _Fitter_2D.getLabels(whichEqn);
	        	            int nbrParams = _Fitter_2D.getNbrParams(whichEqn);
	        	            
	        	            // Remember number of images for fit
	        	            fitParmsA = new double[tmpStackA.getSize()][nbrParams+1];
	        	            fitParmsB = new double[tmpStackB.getSize()][nbrParams+1];
	        	            // AB has 2 extra parms to hold xShift and yShift.
	        	            fitParmsAB = new double[tmpStackAB.getSize()][nbrParams+3];
	        	            
	        	            boolean[] whichVars;
	        	            switch( whichEqn )
	        	            	{
		        	            case RICS:
		        	            	{
	        	            		// fit g(0,0,0), diffusion coefficient and g-infinity.
	        	            		whichVars = new boolean[] { true, true, false, false, false, false, true, false };
	        	            		break;
		        	            	}
	        	            	case GAUSSIAN:
	        	            	default:
	        	            	{
	        	            		// For the Gaussian equation, the first three seeded values
	        	            		// vary.
	        	            		whichVars = new boolean[] { true, true, true, false };
	        	            		break;
	        	            	}
	        	            	}
	        	            
	        	            /*
	        	             *  Perform sequential fit
	                       */

	        	            /*
	        	             * Fit A
	        	             */
	        	            
	        	            // Remember max and min values for later setting of min and max display values.

	        	            ImageStack fitStackA = acfA.createEmptyStack();
				
	        	            for( int i = 0; i < tmpStackA.getSize(); ++i )
	        	            {
	        	            	ImageProcessor fitIpA = tmpStackA.getProcessor( i + 1 ).duplicate();
	        	            	if (fitIpA.getMin() < fit_min)
	        	            			fit_min = (float)fitIpA.getMin();
	        	            		if (fitIpA.getMax() > fit_max)
	        	            			fit_max = (float)fitIpA.getMax();
				
	        	            		float[] slice = (float[]) fitIpA.getPixels();
				        
	        	            		int j;
	        	            		int k;

	        	            		for( j = 0; j < h / 2; ++j )
		        	            	{
		        	            	for( k = 0; k < w / 2; ++k )
		        	            		{
		        	            		// Row j and column k of the quadrant below and right of
		        	            		// the centre map to lag (k, j).
		        	            		quad[k][j] = slice[offset + j * w + k];
		        	            		}
		        	            	}

		        	            	switch( whichEqn )
			        	            	{
			        	            	case GAUSSIAN:
			        	            	{						        	            	
			        	            		// The peak is seeded from lags just off the origin,
			        	            		// because zero lag carries uncorrelated noise. Lag (0,
			        	            		// expix) is the first point in y that the fit does not
			        	            		// skip.
			        	            		fitParmsA[i][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
	        	            	
						        	            	// initial estimate of ginf - calculate average value of corners
				        		        	        int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10; /* use larger background reg for larger images */
							
				        		        	        for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++) {
				 	        	        	            	for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++) {
				 	            	        	            	fitParmsA[i][1] += quad[k1][k2];
				 	        	        	               	}
				 	            	    	            }
						        	            	// This divides the corner sum by the region area to
						        	            	// give its mean, reg_size^2 = 100 for a 10x10 block.
						        	            	fitParmsA[i][1] /= Math.pow(reg_size, 2);
							
						        	            	// estimate of SRBR.
						        	            	fitParmsA[i][2] = bwidth;
						        	            	break;
						        	            }
					
					        	            case RICS:
					        	            {
					        	            	// initial estimate of g(0,0,0)
					        	            	fitParmsA[i][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
						        	            	
					        	            	// Initial estimate of Diff coef
					        	            	fitParmsA[i][1] = getParamRICSDiffusionCoef();
						        	            	
					        	            	// SRBR.
					        	            	fitParmsA[i][2] = bwidth;
						        	            	
					        	            	// Pixel dwell time.
					        	            	fitParmsA[i][3] = getParamPixelDwellTime();

					        	            	// Time per line = Pixel dwell time * scanned image width + backscan time.
					        	            	fitParmsA[i][4] = fitParmsA[i][3] * (double) stack.getWidth() + getParamBackscanTime();
						        	            	
					        	            	// x resolution.
					        	            	fitParmsA[i][5] = getParamXRes();

					        	            	// sum of the corner region (overwritten below)
				        		        	        int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10; /* use larger background reg for larger images */
							
				        		        	        for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++) {
				 	        	        	            	for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++) {
				 	            	        	            	fitParmsA[i][6] += quad[k1][k2];
				 	        	        	               	}
				 	            	    	            }

					        	            	// corner value as initial estimate for ginf
					        	            	fitParmsA[i][6] = quad[quad.length-1][quad[0].length-1];
						        	            	
					        	            	for( int checking = 0; checking < fitParmsA[0].length; ++checking )
					        	            		System.out.println( "img "+i+": param "+checking+": "+fitParmsA[i][checking] ); 	
						        	            	
					        	            	break;
					        	            }
			        	            	
			        	            	
			        	            	default:
			        	            		break;
			        	            	}

			        	            // perform fit
	        	            		_Fitter_2D fit = new _Fitter_2D(quad, npts, xres, yres, whichEqn, fitParmsA[i], whichVars, expix);
				    			 
	        	            		fit.fit();
							      
	        	            		// plot fit; arg 4 is center
	        	            		fit.fillFitFunc(slice, fitParmsA[i], w, h, w/2, h/2, xres, yres, w/2, h/2);

	        	            	// Add image to fitStackA.
	        	            	fitStackA.addSlice( tmpStackA.getSliceLabel( i + 1 ), fitIpA );
		        	            } // getSize()
	        	            
	        	            /*
	        	             * Fit B
	        	             */
	        	            
	        	            // Remember max and min values for later setting of min and max display values.

	        	            ImageStack fitStackB = acfB.createEmptyStack();
				
	        	            for( int i = 0; i < tmpStackB.getSize(); ++i )
	        	            	{
	        	            	ImageProcessor fitIpB = tmpStackB.getProcessor( i + 1 ).duplicate();
	        	            	if (fitIpB.getMin() < fit_min)
	        	            		fit_min = (float)fitIpB.getMin();
	        	            	if (fitIpB.getMax() > fit_max)
	        	            		fit_max = (float)fitIpB.getMax();
				
	        	            	float[] slice = (float[]) fitIpB.getPixels();
				        
	        	            	int j;
	        	            	int k;

	        	            	for( j = 0; j < h / 2; ++j )
		        	            	{
		        	            	for( k = 0; k < w / 2; ++k )
		        	            		{
		        	            		quad[k][j] = slice[offset + j * w + k];
		        	            		}
		        	            	}

			        	            switch( whichEqn )
		        	            		{
		        	            		case GAUSSIAN:
			        	            	{
		        	            			fitParmsB[i][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
	        	            	
						        	            	// initial estimate of ginf - calculate average value of corners
				        		        	        int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10; /* use larger background reg for larger images */
							
				        		        	        for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++) {
				 	        	        	            	for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++) {
				 	            	        	            	fitParmsB[i][1] += quad[k1][k2];
				 	        	        	               	}
				 	            	    	            }
						        	            	fitParmsB[i][1] /= Math.pow(reg_size, 2);
							
						        	            	// estimate of SRBR.
						        	            	fitParmsB[i][2] = bwidth;
						        	            	break;
						        	            }
	        	            	
						        	    case RICS:
						        	    {
						        	       // initial estimate of g(0,0,0)
						        	       fitParmsB[i][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
							        	            	
						        	       // Initial estimate of Diff coef
						        	       fitParmsB[i][1] = getParamRICSDiffusionCoef();
							        	            	
						        	       // SRBR.
						        	       fitParmsB[i][2] = bwidth;
							        	            	
						        	       // Pixel dwell time.
						        	       fitParmsB[i][3] = getParamPixelDwellTime();

						        	       // Time per line = Pixel dwell time * scanned image width + backscan time.
						        	       fitParmsB[i][4] = fitParmsB[i][3] * (double) stack.getWidth() + getParamBackscanTime();
							        		
						        	       // x resolution.
						        	       fitParmsB[i][5] = getParamXRes();

						        	       // sum of the corner region (overwritten below)
				        		        	        int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10; /* use larger background reg for larger images */
							
				        		        	        for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++) {
				 	        	        	            	for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++) {
				 	            	        	            	fitParmsB[i][6] += quad[k1][k2];
				 	        	        	               	}
				 	            	    	            }

						        	       // corner value as initial estimate for ginf
						        	       fitParmsB[i][6] = quad[quad.length-1][quad[0].length-1];
							        	            	
						        	       for( int checking = 0; checking < fitParmsB[0].length; ++checking )
					        	            			System.out.println( "img "+i+": param "+checking+": "+fitParmsB[i][checking] ); 	
							        	            	
					        	            	break;
			        	            	}
	        	            	
			        	            default:
			        	            		break;
	        	            	}

	        	            	// perform fit
	        	            	_Fitter_2D fit = new _Fitter_2D(quad, npts, xres, yres, whichEqn, fitParmsB[i], whichVars, expix);
				    			 
	        	            	fit.fit();
							      
	        	            	// plot fit; arg 4 is center
	        	            	fit.fillFitFunc(slice, fitParmsB[i], w, h, w/2, h/2, xres, yres, w/2, h/2);

	        	            	fitStackB.addSlice( tmpStackB.getSliceLabel( i + 1 ), fitIpB );
	        	            } // getSize()
	        	            
	        	            /*
	        	             * Fit AB
	        	             */
	        	            
	        	    		//Remember max and min values for later setting of min and max display values.

	        	            ImageStack fitStackAB = ccf.createEmptyStack();
				
	        	    		// xShift and yShift
	        	    		int xShift, yShift;
	        	            for( int i = 0; i < tmpStackAB.getSize(); ++i )
	        	            	{
	        	            	
		        	            ImageProcessor fitIpAB = tmpStackAB.getProcessor( i + 1 ).duplicate();
		        	            if (fitIpAB.getMin() < fit_min)
		        	            		fit_min = (float)fitIpAB.getMin();
		        	            	if (fitIpAB.getMax() > fit_max)
		        	               fit_max = (float)fitIpAB.getMax();
		        	            	
		        	            
		        	            
		        	            /*
		        	             * Calculate shift vector.
		        	             */
		        		           
		        	            float[] slice = (float[]) fitIpAB.getPixels();
		        	            // The CCF peak is searched within ±16 lags of the centre, or ±w/2
		        	            // / ±h/2 when those are smaller. The end bounds are exclusive, so
		        	            // for w = 64 columns 16 to 46 are scanned.
		        	            int searchRadius = 16;
		        	            if( w/2 < searchRadius )
		        	            	searchRadius = w/2;
		        	            if( h/2 < searchRadius )
		        	            	searchRadius = h/2;
		        				
		        	            int startingY = (h/2)-searchRadius;
		        	            int endingY = (h/2)+searchRadius-1;
		        				
		        	            int startingX = (w/2)-searchRadius;
		        	            int endingX = (w/2)+searchRadius-1;

		        	            // largest value in the correlation grid
		        	            double max = Double.MIN_VALUE;
		        	            // If nothing in the window beats the starting maximum, the centre
		        	            // is kept and the shift is (0,0).
		        	            int xMaxCoord = w/2;
		        	            int yMaxCoord = h/2;
		        				// Do search for xShift
		        	            for( int j = startingY; j < endingY; ++j )
		        	            	{
		        	            	for( int k = startingX; k < endingX; ++k )
		        	            		{
		        	            		if( max < slice[ j * w + k] )
		        	            			{
		        	            			max = slice[ j * w + k ];
		        	            			xMaxCoord = k;
		        	            			yMaxCoord = j;
		        	            			}
		        	            		}
		        	            	}
		        	            // Compute the shifts from the fact that our arbitrary origin
		        	            // is (w/2, h/2).
		        				
		        	            xShift = xMaxCoord - w/2;
		        	            yShift = yMaxCoord - h/2;
		        	            
		        	            // constant position in fitParms.
		        	            fitParmsAB[i][nbrParams] = xShift;
		        	            fitParmsAB[i][nbrParams+1] = yShift;

		        	            // Set up starting indices for quad and its usual offset
		        	            int quadXStart = xMaxCoord;
		        	            int quadYStart = yMaxCoord;
		        	            
		        	            // Compute end indices for quad.
		        	            // slice  ______________________  ------
		        	            //       |          |           |  ^
		        	            //       |          |           |  ^
		        	            //       |          |    q      |  ^
		        	            //       |__________x -------   |  h
		        	            //       |          |      ^    |  ^
		        	            //       |       total w       |  ^
		        	            //       |          |          |  v
		        	            //       |          |    q      |  v
		        	    		//       |______________________|  ------
		        	            //       ||||||||||||||||||||||||
		        	            //            quad w
		        	    		
		        	            // The values surrounding the center of quad will be the largest
		        	            // values, so we will get the fit parms.
		        	            int quadXEnd = (xMaxCoord > w/2) ? w : xMaxCoord + w/2;
		        	            int quadYEnd = (yMaxCoord > h/2) ? h : yMaxCoord + h/2;

		        	            // End computation of end values for quad.
		        	            
		        	            // Compute fit parms starting from maximum value
		        	            // in the correlation.
		        				
		        	            // Loop over y coords of quad we'll fit.
		        	            for( int j = quadYStart; j < quadYEnd; ++j )
		        	            	{
		        	            	// Loop over x coords of quad we'll fit.
		        	            	for( int k = quadXStart; k < quadXEnd; ++k )
		        	            		quad[ k - quadXStart ][ j - quadYStart ] = slice[ j * w + k ];
		        	            	}
		        				
		        	            switch( whichEqn )
		        	            	{
		        	            	case GAUSSIAN:
			        	            	{
		        	            			fitParmsAB[i][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
	        	            	
						        	            	// initial estimate of ginf - calculate average value of corners
				        		        	        int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10; /* use larger background reg for larger images */
							
				        		        	        for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++) {
				 	        	        	            	for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++) {
				 	            	        	            	fitParmsAB[i][1] += quad[k1][k2];
				 	        	        	               	}
				 	            	    	            }
						        	            	fitParmsAB[i][1] /= Math.pow(reg_size, 2);
							
						        	            	// estimate of SRBR.
						        	            	fitParmsAB[i][2] = bwidth;
						        	            	break;
						        	            }
		        	            	
						        	    case RICS:
						        	    {

						        	       // initial estimate of g(0,0,0)
						        	       fitParmsAB[i][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
							        	            	
						        	       // Initial estimate of Diff coef
						        	       fitParmsAB[i][1] = getParamRICSDiffusionCoef();
							        	            	
						        	       // SRBR.
						        	       fitParmsAB[i][2] = bwidth;
							        	            	
						        	       // Pixel dwell time.
						        	       fitParmsAB[i][3] = getParamPixelDwellTime();

						        	       // Time per line = Pixel dwell time * scanned image width + backscan time.
						        	       fitParmsAB[i][4] = fitParmsAB[i][3] * (double) stack.getWidth() + getParamBackscanTime();
							        		
						        	       // x resolution.
						        	       fitParmsAB[i][5] = getParamXRes();

						        	       // sum of the corner region (overwritten below)
				        		        	        int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10; /* use larger background reg for larger images */
							
				        		        	        for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++) {
				 	        	        	            	for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++) {
				 	            	        	            	fitParmsAB[i][6] += quad[k1][k2];
				 	        	        	               	}
				 	            	    	            }

						        	       // corner value as initial estimate for ginf
						        	       fitParmsAB[i][6] = quad[quad.length-1][quad[0].length-1];
		
					        	       		break;
						        	    }
			        	            			   
			        	            default:
			        	            		break;
	        	            	}
		        				
		        	            // perform fit. Skip no points -- we're fitting AB data curve.
		        	            expix = 0;
						      
		        	            _Fitter_2D fit = new _Fitter_2D(quad, npts, xres, yres, whichEqn, fitParmsAB[i], whichVars, expix);
						      
		        	            fit.fit();
						      
		        	            // plot fit; arg 4 is center
		        	            fit.fillFitFunc(slice, fitParmsAB[i], w, h, w/2, h/2, xres, yres, w/2, h/2);
			    		        fitStackAB.addSlice( tmpStackAB.getSliceLabel( i + 1 ), fitIpAB );   				
		        	            } // for
				
		        	            // Set fit stacks.					
			    		        fitA.setStack( "ACF A w/ Guassian Fit", fitStackA );
			    		        fitB.setStack( "ACF B w/ Guassian Fit", fitStackB );
			    		        fitAB.setStack( "CCF w/ Guassian Fit", fitStackAB );
				
	        	            // Show fits
			    		        fitA.show();
			    		        fitB.show();
			    		        fitAB.show();
			
				
	        	            // Set max and min values tracked in the correlation loop above.
	        	            IJ.setMinAndMax( min_val, max_val );
			
	        	            // Store average intensity in the last column, for merged ACFs the mean over the group.
	        	            int perRow = ( fitParmsA.length < nbrImages ) ? getOptionMergeACFQuantity() : 1;
			    		for( int i = 0; i < fitParmsA.length * perRow; ++i )
			    			{
			    			fitParmsA[i / perRow][nbrParams] += iavsA[i] / perRow;
			    			fitParmsB[i / perRow][nbrParams] += iavsB[i] / perRow;
			    			}
			 
				
				}
            }   
        catch( _UserCancelException uce ) { return; }
        }
	
	/**
	 * Get the data.
	 * For ICCS object, there is none.
	 */
	
	
	public double[][] getData()
		{
		return null;
		}
	
	/**
	 * Get the data labels for ICCS data.
	 * Returns null for ICCS.
	 * 
	 */
	
	public String[] getlabels()
		{
		return null;
		}

	/**
	 * Write correlation values to text area.
	 * 
	 *  For each image, rows for A, then B, then AB.
	 *  
	 * @param ta the TextArea to which we'll write.
	 */
	
	public void writeOut( TextArea ta )
		{
		// Stop here if one of three fitParms is not instantiated
		if( (fitParmsA == null) || (fitParmsB == null) || (fitParmsAB == null) )
			return;
		
		int precision = 5;

		StringBuffer sb = new StringBuffer();
		
		// The header has eight columns. A and B rows fill the first six, and AB rows leave the iav
		// column empty (the double tab) before the shift columns.
		sb.append( "Stack\tImage\tg(0,0,0)-g\u221en\t\u03c9\tg\u221e\tiav\txShift\tyShift\n" );

		// Loop over image pairs
		for(  int i = 0; i < fitParmsA.length; ++i )
			{
			// A and B rows hold the fit values and then iav, so iav is in column nbrParams.
			int nbrParams = fitParmsA[i].length - 1;
			/*
			 * A values
			 */
			// stack and image labels
			sb.append( "A\t" );
			sb.append( i + 1 );
			sb.append( "\t" );
			// g(0,0,0)
			sb.append( IJ.d2s( fitParmsA[i][0], precision ) );
			sb.append( "\t" );
			// omega
			sb.append( IJ.d2s( fitParmsA[i][2], precision ) );
			sb.append( "\t" );
			// jump
			sb.append( IJ.d2s( fitParmsA[i][1], precision ) );
			sb.append( "\t" );
			// iav
			sb.append( IJ.d2s( fitParmsA[i][nbrParams], precision ) );
			sb.append( "\n" );
			
			/*
			 * B values
			 */
			// Stack and image labels
			sb.append( "B\t" );
			sb.append( i + 1 );
			sb.append( "\t" );
			// g(0,0,0)
			sb.append( IJ.d2s( fitParmsB[i][0], precision ) );
			sb.append( "\t" );
			// omega
			sb.append( IJ.d2s( fitParmsB[i][2], precision ) );
			sb.append( "\t" );
			// jump
			sb.append( IJ.d2s( fitParmsB[i][1], precision ) );
			sb.append( "\t" );
			// iav
			sb.append( IJ.d2s( fitParmsB[i][nbrParams], precision ) );
			sb.append( "\n" );
			
			/*
			 * AB values
			 */
			// Stack and image labels
			sb.append( "AB\t" );
			sb.append( i + 1 );
			sb.append( "\t" );
			// g(0,0,0)
			sb.append( IJ.d2s( fitParmsAB[i][0], precision ) );
			sb.append( "\t" );
			// omega
			sb.append( IJ.d2s( fitParmsAB[i][2], precision ) );
			sb.append( "\t" );
			// jump
			sb.append( IJ.d2s( fitParmsAB[i][1], precision ) );
			sb.append( "\t" );
			// xShift
			sb.append( "\t" );
			sb.append( IJ.d2s( fitParmsAB[i][nbrParams], precision ) );
			sb.append( "\t" );
			// yShift
			sb.append( IJ.d2s( fitParmsAB[i][nbrParams+1], precision ) );
			sb.append( "\n" );
			}

		
		// The whole text area content is replaced, not appended to.
		ta.selectAll();
		ta.setText(null);
		ta.append( sb.toString() );
		
		}

	/*
	 * Getters and Setters for program options
	 * For values available for setting, see statics above.
	 */
	
	public void setOptionImmobileRemoval( boolean val )
		{
		options.put( OPT_IMMOBILE_REMOVAL, new Boolean( val ) );
		}
	
	public void setOptionDoFit( boolean val )
		{
		options.put( OPT_FIT, new Boolean( val ) );
		}
	
	public void setOptionMergeACF( boolean val )
		{
		options.put( OPT_MERGE_ACF, new Boolean( val ) );
		}
	
	public void setOptionMergeACFQuantity( int val )
		{
		options.put( OPT_MERGE_QUANTITY, new Integer( val ) );
		}
	
	public void setOptionCrosstalkCorrection( boolean val )
		{
		options.put( OPT_CORRECT_CROSSTALK, new Boolean( val ) );
		}
	
	public void setParamXRes( double val )
		{
		params.put( PARAM_X_RES, new Double( val ) );
		}
	
	public void setParamYRes( double val )
		{
		params.put( PARAM_Y_RES, new Double( val ) );
		}
	
	public void setParamStartImg( int val )
		{
		params.put( PARAM_START_IMG, new Integer( val ) );
		}
	
	public void setParamEndImg( int val )
		{
		params.put( PARAM_END_IMG, new Integer( val ) );
		}
	
	public void setParamFitMetric( int val )
		{
		params.put( PARAM_FIT_METRIC, new Integer( val ) );
		}
	
	public void setParamFitValue( double val )
		{
		params.put( PARAM_FIT_VALUE, new Double( val ) );
		}
	
	public void setParamFitPoints( int val )
		{
		params.put( PARAM_FIT_POINTS, new Integer( val ) );
		}
	
	public void setParamSkipPts( int val )
		{
		params.put( PARAM_SKIP_PTS, new Integer( val ) );
		}
	
	public void setParamBeamRadius( double val )
		{
		params.put( PARAM_BEAM_RAD, new Double( val ) );
		}
	
	public void setParamFitEqn( int val )
		{
		params.put( PARAM_FIT_EQN, new Integer( val ) );
		}
	
	public void setParamDiffusionCoef( double val )
		{
		params.put( PARAM_DIFF_COEF, new Double( val ) );
		}
	
	public void setParamPixelDwellTime( double val )
		{
		params.put( PARAM_PIXEL_DWELL_TIME, new Double( val ) );
		}
	
	public void setParamBackscanTime( double val )
		{
		params.put( PARAM_BACKSCAN_TIME, new Double( val ) );
		}
	
	public void setParamLineRepetitionTime( double val )
		{
		params.put( PARAM_LINE_REP_TIME, new Double( val ) );
		}
    
	public void setParamPixelSize( double val )
		{
		params.put( PARAM_PIXEL_SIZE, new Double( val ) );
		}

	public void setParamCrosstalkCorrectionFactor( double val )
		{
		params.put( PARAM_CROSSTALK_CORR_FACTOR, new Double( val ) );
		}

	
	/**
	 * Prompt for Immobile Removal boolean.
	 * @return boolean true if immobile component is to be removed.
	 * @throws _UserCancelException.
	 */
		
	
	public boolean getOptionImmobileRemoval() throws _UserCancelException
		{
		// If the boolean is null. We will prompt the user.
		if( options.get( OPT_IMMOBILE_REMOVAL ) == null )
			{
			//prompt to remove immobile component
			YesNoCancelDialog yncdImmobileRemoval = new YesNoCancelDialog(WindowManager.getCurrentWindow(),"Dialog","Remove immobile component?");

			if (yncdImmobileRemoval.cancelPressed())
				throw new _UserCancelException();

			if (yncdImmobileRemoval.yesPressed())
				setOptionImmobileRemoval( true );
			else
				setOptionImmobileRemoval( false );
			}
		
		return ( (Boolean) options.get( OPT_IMMOBILE_REMOVAL )).booleanValue();
		}

	/**
	 * Prompt for fitting boolean value.
	 * @return boolean true if user wants to do fit on AC curves
	 * @throws _UserCancelException, thrown when user cancels a dialog.
	 */
		
	public boolean getOptionDoFit() throws _UserCancelException
		{
		// If the boolean is null. We will prompt the user.
		if( options.get( OPT_FIT ) == null )
			{
			// Prompt to do fit
			YesNoCancelDialog yncd = new YesNoCancelDialog( WindowManager.getCurrentWindow(),"Dialog","Perform Fitting?");

			if (yncd.cancelPressed())
				throw new _UserCancelException();

			if (yncd.yesPressed())
				setOptionDoFit( true );
			else
				setOptionDoFit( false );
			}
		
		return ( (Boolean) options.get( OPT_FIT )).booleanValue();
		}

	/**
	 * Prompt for whether user wants to merge ACFs during ACF calculation.
	 * @return boolean true if user wants to average ACFs
	 * @throws _UserCancelException, thrown when user cancels a dialog.
	 */
	public boolean getOptionMergeACF() throws _UserCancelException
		{
		// If the boolean is null. We will prompt the user.
		if( options.get( OPT_MERGE_ACF ) == null )
			{
			YesNoCancelDialog yncd = new YesNoCancelDialog( WindowManager.getCurrentWindow(),"Dialog", "Merge ACFs?");

			if (yncd.cancelPressed())
				throw new _UserCancelException();

			if (yncd.yesPressed())
				setOptionMergeACF(true);
			else
				setOptionMergeACF(false);
			}
		
		return ( (Boolean) options.get( OPT_MERGE_ACF )).booleanValue();
		}

	/**
	 * Prompt for how many ACFs user wants to merge.
	 * @return integer quantity to merge
	 * @throws _UserCancelException, thrown when user cancels a dialog.
	 */
	
	public int getOptionMergeACFQuantity() throws _UserCancelException
		{
		// If the int is null. We will prompt the user.
		if( options.get( OPT_MERGE_QUANTITY ) == null )
			{
			double acfQuantity = IJ.getNumber( "Number of ACFs to merge?", 5 );

			// IJ.getNumber returns Integer.MIN_VALUE when its dialog is cancelled, which becomes a
			// _UserCancelException.
			if ((int)acfQuantity == Integer.MIN_VALUE)
				throw new _UserCancelException();

			setOptionMergeACFQuantity( ((int)acfQuantity) );
			}
		
		return ( (Integer) options.get( OPT_MERGE_QUANTITY )).intValue();
		}

	/**
	 * Prompt for Crosstalk Correction.
	 * @return boolean true if crosstalk is to be corrected
	 * @throws _UserCancelException.
	 */
	
	public boolean getOptionCrosstalkCorrection() throws _UserCancelException
		{
		// If the boolean is null. We will prompt the user.
		if( options.get( OPT_CORRECT_CROSSTALK ) == null )
			{
			// Prompt to perform crosstalk correction.
			YesNoCancelDialog yncd = new YesNoCancelDialog(WindowManager.getCurrentWindow(),"Dialog","Correct for Crosstalk?");

			if (yncd.cancelPressed())
				throw new _UserCancelException();

			if (yncd.yesPressed())
				setOptionCrosstalkCorrection( true );
			else
				setOptionCrosstalkCorrection( false );
			}
		
		return ( (Boolean) options.get( OPT_CORRECT_CROSSTALK )).booleanValue();
		}

	/**
	 * Absolute (distance) or relative (points)
	 * @return which fit metric int: 
	 * @throws _UserCancelException, thrown when user cancels a dialog.
	 */
		
		public int getParamFitMetric() throws _UserCancelException
		{
		
		if( params.get( PARAM_FIT_METRIC ) == null )
			{
			YesNoCancelDialog yncd = new YesNoCancelDialog( WindowManager.getCurrentWindow(),"Dialog","Specify fit by distance?");

			if (yncd.cancelPressed())
				throw new _UserCancelException();

			if (yncd.yesPressed())
				setParamFitMetric( FIT_DISTANCE );
			else
				setParamFitMetric( FIT_PTS );
			}
		
		return ( (Integer) params.get( PARAM_FIT_METRIC )).intValue();
		}
		
		/**
		 * Fit distance or number of points -- Depending on value of parameter PARAM_FIT_METRIC.
		 * @return fit distance or number of points as double
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		public double getParamFitValue() throws _UserCancelException
			{
			if( params.get( PARAM_FIT_VALUE ) == null )
				{
				double val;
				if( getParamFitMetric() == FIT_DISTANCE )
					val = IJ.getNumber( "Distance for fit (\u03BCm)?", 15);
				else
					val = IJ.getNumber( "Number of points for fit?", 15);

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamFitValue( val );
				}

			return ( (Double) params.get( PARAM_FIT_VALUE )).doubleValue();
			}
		
		/**
		 * ACF fit distance (or number of pts from origin).
		 * If user specifies fit distance in microns, convert to
		 * number of points.
		 * @return int number of points from origin to fit.
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */

		public int getParamFitPoints() throws _UserCancelException
			{
			if( params.get( PARAM_FIT_POINTS ) == null )
				{
				// Call getParamFitValue just to make sure we have values
				// for PARAM_FIT_METRIC and PARAM_FIT_VALUE.
				getParamFitValue();
				// if user specifies fit in distance unit (microns),
				// need to convert to points for _Fitter_2D.
				if( getParamFitMetric() == FIT_DISTANCE )
					setParamFitPoints( (int) (getParamFitValue() / getParamXRes()) );
				else
					setParamFitPoints( (int) getParamFitValue() );
				}
			return ( (Integer) params.get( PARAM_FIT_POINTS )).intValue();
			}
		
		/**
		 * Prompt for beam radius diameter in microns.
		 * Beam radius/diameter affects maximum value
		 * of correlation curve, g(0,0,0)
		 * @return beam radius in microns
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */

		public double getParamBeamRadius() throws _UserCancelException
			{
			if( params.get( PARAM_BEAM_RAD ) == null )
				{
				double val = IJ.getNumber( "Beam Radius (\u03BCm)?", 0.5 );

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamBeamRadius( val );
				}
			
			return ( (Double) params.get( PARAM_BEAM_RAD )).doubleValue();
			}
		
		/**
		 * Prompt for number of points to skip in correlation/fit.
		 * @return int nbr of points to skip in fitting G(r)
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */

		public int getParamSkipPts() throws _UserCancelException
			{
			if( params.get( PARAM_SKIP_PTS ) == null )
				{
				double val = IJ.getNumber( "Number of points to skip?", 3 );

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamSkipPts( (int) val );
				}
			
			return ( (Integer) params.get( PARAM_SKIP_PTS )).intValue();
			}
		
		/**
		 * Prompt for x-axis resolution (micrometers).
		 * @return x resolution in \u03BCm.
		 */
		
		public double getParamXRes() throws _UserCancelException
			{
			if( params.get( PARAM_X_RES ) == null )
				{
				double val = IJ.getNumber( "X resolution (\u03BCm)?", 0.1111111 );

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamXRes( val );
				}
			
			return ( (Double) params.get( PARAM_X_RES )).doubleValue();
			}
		
		/**
		 * Prompt for y-axis resolution (micrometers).
		 * @return y resolution in \u03BCm.
		 */
		
		public double getParamYRes() throws _UserCancelException
			{
			if( params.get( PARAM_Y_RES ) == null )
				{
				double val = IJ.getNumber( "Y resolution (\u03BCm)?", 0.1111111 );

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamYRes( val );
				}
			
			return ( (Double) params.get( PARAM_Y_RES )).doubleValue();
			}
		
		/**
		 * Get first image in input stack.
		 * @return int image number, from 1 to 0.5 x stack size
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		
		public int getParamStartImg() throws _UserCancelException {
			if(params.get(PARAM_START_IMG) == null) {
				boolean error;
				do {
				double first = IJ.getNumber("First slice? min 1, max "+stackSize/2, 1);
				
				if ((int)first == Integer.MIN_VALUE)
					throw new _UserCancelException();
				
				// Fractional input is floored, so 2.7 becomes slice 2. The prompt repeats until
				// the value lies in 1..stackSize/2.
				int firstint = (int)Math.floor(first);
				if( (firstint < 1) || (firstint > stackSize/2) ) {
					IJ.error( "Please choose a number within the range!" );
					error = true;
				}
				else {
					error = false;
					setParamStartImg(firstint);
				}
				} while(error);
			}
			return ( (Integer) params.get( PARAM_START_IMG )).intValue();
		}

		/**
		 * Get last image in input stack.
		 * @return int image number, from the first image to 0.5 x stack size
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */

		public int getParamEndImg() throws _UserCancelException {
			if(params.get(PARAM_END_IMG) == null) {
				boolean error;
				do {
				// Get previously selected offset.
				int tmpStartImg = getParamStartImg();
				double last = IJ.getNumber("Last slice? min "+tmpStartImg+", max "+stackSize/2,stackSize/2);
				
				if ((int)last == Integer.MIN_VALUE)
					throw new _UserCancelException();
				
				int lastint = (int)Math.floor(last);
				if( (lastint < tmpStartImg) || (lastint > stackSize/2) ) {
					IJ.error( "Please choose a number within the range!" );
					error = true;
				}
				else {
					error = false;
					setParamEndImg(lastint);
				}
				} while(error);
			}
			return ( (Integer) params.get( PARAM_END_IMG )).intValue();
		}
		
		
		/**
		 * Prompt for which fit equation to use (Gaussian or RICS)
		 * RICS and Gaussian share parm values for iav, g0, wo.
		 * @return integer whichFitEqn
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		
		public int getParamFitEqn() throws _UserCancelException
			{
			if( params.get( PARAM_FIT_EQN ) == null )
				{
				// Any number is stored unchecked. Values other than 0 and 1 fall to the Gaussian branch
				// for whichVars but get no seeded parameters in the fit switches.
				int whichFitEqn = (int) IJ.getNumber( "Use which equation? (gaussian=0, RICS=1)", 1 );
				if( whichFitEqn == Integer.MIN_VALUE )
					throw new _UserCancelException();
				
				setParamFitEqn( whichFitEqn );
				}
			
			return ( (Integer) params.get( PARAM_FIT_EQN )).intValue();
			}
		
		
		/**
		 * Prompt for diffusion coefficient (\u03BCm\u00B2/s)
		 * @return diffusion coefficient in \u03BCm\u00B2/s.
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		
		public double getParamRICSDiffusionCoef() throws _UserCancelException
			{
			if( params.get( PARAM_DIFF_COEF ) == null )
				{
				double val = IJ.getNumber( "Diffusion Coefficient (\u03BCm^2/s)?", 5 );

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamDiffusionCoef( val );
				}
			
			return ( (Double) params.get( PARAM_DIFF_COEF )).doubleValue();
			}
		
		/**
		 * Prompt for pixel dwell time in microseconds.
		 * We convert microseconds to seconds.
		 * 
		 * @return pixel dwell time in seconds.
		 */
		
		public double getParamPixelDwellTime() throws _UserCancelException
			{
			if( params.get( PARAM_PIXEL_DWELL_TIME ) == null )
				{
				double val = IJ.getNumber( "Pixel Dwell Time (\u03BCs)", 2 );

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				// This converts µs to seconds, so the default 2 µs is stored as 2e-6.
				setParamPixelDwellTime( val/1000000.0d );
				}
			
			return ( (Double) params.get( PARAM_PIXEL_DWELL_TIME )).doubleValue();
			}
		
		/**
		 * Prompt for backscan time in milliseconds.
		 * We convert milliseconds to seconds.
		 * 
		 * @return backscan time in seconds
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		
		public double getParamBackscanTime() throws _UserCancelException
			{
			if( params.get( PARAM_BACKSCAN_TIME ) == null )
				{
				double val = IJ.getNumber( "Backscan Time (ms)?", 1.608);

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				// This converts ms to seconds, so the default 1.608 ms is stored as 0.001608.
				setParamBackscanTime( val/1000 );
				}
			
			return ( (Double) params.get( PARAM_BACKSCAN_TIME )).doubleValue();
			}
		
		/**
		 * Prompt for square pixel size.
		 * @return pixel size in \u03BCm.
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		
		public double getParamPixelSize() throws _UserCancelException
			{
			if( params.get( PARAM_PIXEL_SIZE ) == null )
				{
				double val = IJ.getNumber( "Pixel Size (\u03BCm)?", 0.0356);

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamPixelSize( val );
				}
			
			return ( (Double) params.get( PARAM_PIXEL_SIZE )).doubleValue();
			}
		
		/**
		 * Prompt for crosstalk correction factor.
		 * @return crosstalk correction factor (a double)
		 * @throws _UserCancelException, thrown when user cancels a dialog.
		 */
		
		public double getParamCrosstalkCorrectionFactor() throws _UserCancelException
			{
			if( params.get( PARAM_CROSSTALK_CORR_FACTOR ) == null )
				{
				// A factor of 0 leaves channel B unchanged apart from clamping negatives to zero.
				double val = IJ.getNumber( "Crosstalk correction factor?", 0.0);

				if ((int)val == Integer.MIN_VALUE)
					throw new _UserCancelException();

				setParamCrosstalkCorrectionFactor( val );
				}
			
			return ( (Double) params.get( PARAM_CROSSTALK_CORR_FACTOR )).doubleValue();
			}
		
		
	}
