/*
 * Maps local motion across an image stack by cutting a square selection into a grid of overlapping
 * square ROIs and computing, for each ROI, the spatial correlation between frames at every time
 * lag through 2D FFTs. When fitting is enabled, a seven-parameter model is fitted to each lag's
 * correlation surface, and the drift of the fitted peak over lag time gives a speed, a direction
 * angle and X/Y goodness-of-fit values per ROI. run makes two passes over the same grid in the
 * same order: the first fills per-ROI arrays kept in fields, and the second rejects outlying or
 * poorly fitted speeds and draws one colour-coded arrow per ROI into a new 32-bit image. That
 * image and the speed range are then handed to _DisplatPlotSTICS_Local, and writeOut prints the
 * per-ROI values gathered in the first pass.
 */
package EvraVio;

import fftj.ComplexNum;
import fftj.DoublePrecComplNum;
import fftj.DoublePrecFFT3D;
import fftj.FFT3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.util.Hashtable;

public class _ICS_SpatialTemporal_Local extends _Correlation implements PlugIn{
	/**
	 * Filled by the setParam* setters at the end of the class, with boxed Double values under
	 * fixed string keys.
	 */
	Hashtable<Object, Object> params = new Hashtable<Object, Object>();
	/**
	 * Names of the seven fit parameters, in the same order as a row of fitParms; set just before
	 * fitting.
	 */
	String []fitParmLabels;	
	
		
	//parameters for image :
	int w, h, xOffset, yOffset, firstAll, last, nbrImagesAll, nbrImages;
	/**
	 * When true, each pixel's mean over the whole stack is subtracted before the FFT, and the
	 * per-frame ROI means used for normalisation are recomputed from the corrected values.
	 */
	boolean removestate=false;
	
	//ACC :
	double [][][] Fit_val_max_correlation;
	/**
	 * Fitted peak x, fitted peak y and y mirrored as yres minus y, one entry per fitted lag;
	 * overwritten for each ROI, then passed to _ReturnResultSTICS_Local.
	 */
	double [] Fit_absci, Fit_ordin, New_Fit_ordin;
	/**
	 * Per-ROI results indexed [wnbr][hnbr], that is [column][row] of the grid; the second pass
	 * overwrites Speed with -1 for rejected ROIs.
	 */
	double [][] Slope, Angle, Speed, goodnessFit_reelX, goodnessFit_reelY;	
	/**
	 * Pixel coordinates of each ROI centre in the source image, filled in the second pass.
	 */
	int [][] ptCentreX, ptCentreY;
	/**
	 * Scratch values for the current ROI: iav is one frame's pixel sum, sum one pixel's sum over
	 * the stack, max the peak of one lag image, NewAcc one frame's sum after background removal.
	 */
	double iav, sum, max, NewAcc;
	/**
	 * Track, across the lags of one ROI, the value at element (w/2+1, h/2+1) and at the corner
	 * (0,0) of the last rearranged correlation.
	 */
	float max_val, min_val;
	/**
	 * ix and iy index ROI-local arrays while x and y walk image coordinates; newNbrPixels is the
	 * ROI pixel count used in normalisation.
	 */
	int ix=0, iy=0, jx, jy,xMaxCoord, yMaxCoord, newNbrPixels;
	/**
	 * progress counts ROIs for the status bar; nbr_ROI is the row index into the parameter_*
	 * tables, advancing with wnbr fastest.
	 */
	int progress, nbr_ROI;
	/**
	 * iavs and NewIavs hold one mean ROI intensity per frame, raw and after background removal;
	 * max_lag_corr holds the largest averaged correlation for each lag tau.
	 */
	double [] iavs, NewIavs, max_lag_corr;
	/**
	 * intensity[x][y] is an ROI pixel's mean over every slice of the stack, not only the chosen
	 * range; moyen accumulates one lag's correlation over its frame pairs.
	 */
	double [][] intensity, moyen;
	double iavAvg;	
	/**
	 * Averaged correlation per ROI pixel and lag, indexed [x][y][tau]; used to seed the peak
	 * position of each fit.
	 */
	double[][][] image;
	/**
	 * normalizationFactor is recomputed for every frame pair; deltaT is the frame interval from
	 * the range dialog and turns lag indices into times.
	 */
	double normalizationFactor, deltaT;
	
	
	//fit parameters :
	double[][] fitParms, Parametre_Fit, parameter_speed, parameter_goodnessFitX, parameter_goodnessFitY, parameter_angle;
	/**
	 * Which of the seven parameters the fitter may vary; the last one, Iavg, stays fixed.
	 */
	boolean[] whichVars;	
	/**
	 * Correlation surface of one lag, indexed [x][y], handed to the fitter.
	 */
	double[][] quad;
	double xres, yres, bwidth;
	
	//Creat experimental data from the lag correlation function of this beam
	double [] times, max_lag_corrs;
	/**
	 * max_speed starts at 0 and is only ever raised; it sets the width of the colour bins.
	 */
	double sizeTime, min_speed, max_speed = 0D, mean_speed = 0D;
	
	
	// case gaussian fit 2D, speed, angle..... choice 
	static final int GAUSSIAN = 0;
	/**
	 * factorGrid is the ROI side in pixels; nbrGrid ROIs fit along each side; hGrid and wGrid are
	 * the current ROI's top-left offsets inside the selection; comptor is a running flat index.
	 */
	int whichFitEqn, co=1, stackSize, comptor, nbr, nbrGrid, nbrGridTotal, factorGrid, hGrid;
	int wGrid, RoiSize, RoiSpacing, width, heigh, first;
	int nbrParmsGauss;
	/**
	 * Pixels of one lag image, stored row by row.
	 */
	float[] slice;
	float fit_min, fit_max;
	/**
	 * Copies of xres and yres; resolutionX is passed on with the results.
	 */
	double resolutionX, resolutionY;
	boolean stateSTICS_Local=true;
	boolean CancelOption=true;
	/**
	 * Width of one of the 32 colour bins, max_speed/32, set once in the second pass.
	 */
	double step=0D;	
	/**
	 * Minimum goodness of fit from the dialog; an ROI whose X or Y goodness falls below it is
	 * rejected.
	 */
	double goodnessFit;
	//ROI center and coulor of the speed.
	int coorX=0, coorY=0, centreX, centreY;
	/**
	 * pixel_max with coorX/coorY locates the brightest correlation pixel of a lag;
	 * mean_absci/mean_ordin average the fitted positions; level_coulor indexes the 32-entry colour
	 * tables.
	 */
	double pixel_max, mean_absci, mean_ordin, level_coulor;
	/**
	 * Stack and processor of the output image; all marks and arrows go onto its only slice.
	 */
	ImageStack stack2;
	ImageProcessor ipp;
	int first_3, last_3, nbrImages_3;
	ImagePlus imageplus;
	/**
	 * Set for each arrow to the angle's distance from its sector axis times 0.3.
	 */
	double angle;
	int deltaCancel = 3;
	
		
	/**
	 * Validates the selection and gathers the frame range and fit settings, then runs the two grid
	 * passes. Returns early, after an error dialog, when there is no image, the selection is of
	 * another type, its side is not a power of two of at least 32, it is not square, fewer than
	 * two frames are chosen, or a dialog is cancelled.
	 */
	public void run (String arg) {
		int i,x,y,hnbr,wnbr,number;
		int middle;
		double[] median;
		double temp = 0.0D;
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.error("No image");
			return;
		}
		width = imp.getWidth();
		heigh = imp.getHeight();	
		Roi roi = imp.getRoi();
		// With no selection the whole image becomes the selection, so the image's own width and
		// height must pass the checks below.
		if (roi==null)
			for (i=0; i<4; i++) {
				roi = new Roi (0,0,imp.getWidth(),imp.getHeight());
				imp.setRoi(roi);
				}
			
		if (roi.getType()==Roi.RECTANGLE) {
			Rectangle r = roi.getBounds();
			xOffset = r.x; yOffset = r.y; w = r.width; h = r.height;
		}else if (roi.getType()==Roi.LINE) {
			// A horizontal or vertical line yields a side of 1, so it is always stopped by the
			// size checks below.
			xOffset = ((Line)roi).x1;
			yOffset = ((Line)roi).y1;
			int x2 = ((Line)roi).x2;
			int y2 = ((Line)roi).y2;			
			if (yOffset==y2) {
				w = Math.abs(x2-xOffset);
				h = 1;
		    } else if (xOffset==x2) {
			    h = Math.abs(y2-yOffset);
			    w = 1;
			} else {
				IJ.error("Diagonal lines not allowed!");
				return;
			}
		}else {
			IJ.error("ROI must be a rectangle or line");
			return;
		}
		// w&(w-1) is zero only for powers of two: 64&63 is 0, while 48&47 is 32. Combined with
		// w<32, this admits 32, 64, 128 and larger powers.
		if ( (((w&(w-1))!=0) || (w<32)) ) {
			IJ.error("Width must be a power of two and greater than 32!");
			return;
		}
		if ( (((h&(h-1))!=0) || (h<32)) ) { 
			IJ.error("Height must be a power of two and greater than 32!");
			return;
		}
		// nbrGrid is derived from w alone, so the grid relies on a square selection.
		if (w-h!=0) {
			IJ.error("Width and Height must be same!");
			return;
		}
		stackSize=imp.getStackSize();
		
		// firstAll and nbrImagesAll span the whole stack and feed only the per-pixel background;
		// first and last come from the range dialog.
		firstAll = 1;
		last = stackSize;
		removestate=false;
		nbrImagesAll = last - firstAll + 1;
		nbrImages = 0;
			
		// A single-slice stack skips the dialog, leaves nbrImages at 0 and is stopped by the next
		// check.
		if (stackSize>1) {
			_RangeDialogICS rd = new _RangeDialogICS(deltaCancel,imp,1,imp.getStackSize());
			if (rd.wasCanceled()) return;
			first = rd.getFirst();
			last = rd.getLast();
			nbrImages = last - first + 1;
			
			deltaT = rd.getTime();		
			removestate = rd.getRemovestate();
		}
		if (nbrImages<2) {
			IJ.error("This really isn't useful for only one image.");
			return;
		}
		
		_FitParamDialogICS fpd = new _FitParamDialogICS(imp,CancelOption,stateSTICS_Local,w);
		if (fpd.wasCanceled()) return;
		
		//Dialog box for fit options:
		if (fpd.StateFit()) { // if Fit is selcted //
				fit_min=Float.MAX_VALUE;
				fit_max=Float.MIN_VALUE;		
			
			xres=fpd.getXresolution();
			yres=fpd.getYresolution();
			bwidth=fpd.getRadius();
			whichFitEqn=fpd.StateEquationFit();
			
			resolutionX=xres;
			resolutionY=yres;
			goodnessFit=fpd.getError();
		}
		
		RoiSize=fpd.getRoiSize();
		RoiSpacing=fpd.getRoiSpacing();
		
		// ROIs per side: with w=128, RoiSize=32 and RoiSpacing=16, (96/16)+1 = 7, giving 49 ROIs
		// that overlap by half their side.
		nbrGrid=((w-RoiSize)/RoiSpacing)+1;
		nbrGridTotal=nbrGrid*nbrGrid;
		factorGrid = RoiSize; 
		
		new _CreateImage(); 
		// Output image of the source's size with one 32-bit slice; marks and arrows are drawn at
		// source coordinates.
		imageplus = _CreateImage.createImage("Displacement of beam.", imp.getWidth(), imp.getHeight(),1, 32, 1);
		//Color ------------ lut
		int[] red= new int[]{0,0,1,25,49,73,98,122,146,162,173,184,195,207,217,229,240,252,255,255,255,255,255,255,255,255,255,255,255,255,255,255};
		int[] green= new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,14,35,57,79,101,117,133,147,161,175,190,205,219,234,248,255,255,255,255};
		int[] blue = new int[]{0,61,96,130,165,192,220,227,210,181,151,122,93,64,35,5,0,0,0,0,0,0,0,0,0,0,0,35,98,160,223,255};
		
		stack2=imageplus.getStack();
        ipp=stack2.getProcessor(1);

		
        // Holds one entry per fitted lag. Lags run 0..nbrImages-2; the last lag, with a single
        // frame pair, is not fitted.
        Fit_val_max_correlation = new double[nbrGrid][nbrGrid][nbrImages-1];
        Fit_absci = new double[nbrImages-1];
        Fit_ordin = new double[nbrImages-1];
        New_Fit_ordin = new double[nbrImages-1];
        Slope = new double[nbrGrid][nbrGrid];
        Angle = new double[nbrGrid][nbrGrid];
        Speed = new double[nbrGrid][nbrGrid];
        goodnessFit_reelX = new double[nbrGrid][nbrGrid];
        goodnessFit_reelY = new double[nbrGrid][nbrGrid];
        ptCentreX  = new int[nbrGrid][nbrGrid];
        ptCentreY  = new int[nbrGrid][nbrGrid];
        
        // hGrid and wGrid step by RoiSpacing and are reset after each pass, so both passes visit
        // the ROIs in the same order: rows by hnbr, columns by wnbr.
        hGrid=0;
        wGrid=0;
		nbr_ROI = 0;
		// One-column tables indexed by nbr_ROI in visiting order; writeOut prints them.
		parameter_speed = new double[nbrGrid*nbrGrid][1];
		parameter_goodnessFitX = new double[nbrGrid*nbrGrid][1];
		parameter_goodnessFitY = new double[nbrGrid*nbrGrid][1];
		parameter_angle = new double[nbrGrid*nbrGrid][1];
		progress = 0;
		
	    
        // Pass 0 measures every ROI; pass 1 filters and draws. The filtering needs the speeds of
        // all ROIs, so it runs only after pass 0 is complete.
        for (number=0;number<2;number++){
			//Lag according to grid
			for (hnbr=0;hnbr<nbrGrid;hnbr++){			
				for (wnbr=0;wnbr<nbrGrid;wnbr++){
					//ICS_Spatiale with grid
					if (number==0){
						progress = progress + 1;
						IJ.showStatus("The direction for each ROI, Calculating...  "+progress+"/"+nbrGrid*nbrGrid);
						// w and h take the ROI side here and keep it for the rest of run,
						// including the arrow geometry of the second pass.
						w=factorGrid;
						h=factorGrid;
						ImageStack stack = imp.getStack();
						iavs = new double[nbrImages];
						iavAvg = 0.0;
						for (i=0; i<nbrImages; i++) {	// for each plane i for Grid 	
							ImageProcessor pixels = stack.getProcessor(i+first);   //pixels= a plane i
							iav = 0.0;
							for (y=hGrid;y<hGrid+factorGrid;y++){
								for(x=wGrid;x<wGrid+factorGrid;x++) {
									iav += pixels.getPixel(x+xOffset, y+yOffset);
								}
							}	
							// Mean ROI intensity of frame first+i; it normalises the correlation
							// when background removal is off.
							iavs[i] = iav/(w*h);
							iavAvg += iavs[i];
						}

						iavAvg /= nbrImages;

						intensity = new double[factorGrid][factorGrid];
						sum=0.0D;
						jx = 0;
						jy = 0;
						for (y=hGrid;y<hGrid+factorGrid;y++){
							for (x=wGrid;x<wGrid+factorGrid;x++){
									// This loop runs over the whole stack rather than the chosen
									// range; intensity is indexed relative to the ROI, matching ix
									// and iy below.
									for (i=0;i<nbrImagesAll;i++) {
										ImageProcessor pixels = stack.getProcessor(i +firstAll);
										sum += pixels.getPixel(x+xOffset, y+yOffset);
									}
									
									intensity[jx][jy] = sum/nbrImagesAll;
									sum =0.0D;
									jx++;
								}	
								
								jx = 0;
								jy++;
						}						
						
						max_val =  Float.MIN_VALUE;
						min_val =  Float.MAX_VALUE;
						// First (data) runs through all data points -- converts to Complex data set.
						ComplexNum [][][] data = new DoublePrecComplNum[w][h][nbrImages];  
						// One-plane buffer for each 2D FFT, done as a 3D FFT with a depth of 1.
						ComplexNum [][][] temporal = new DoublePrecComplNum[w][h][1];   
						ix = 0;
						iy = 0;
						// One slice per lag: slice tau+1 holds lag tau.
						ImageStack acfStack = new ImageStack(w, h);
					
					    NewIavs = new double[nbrImages];
					    jx = 0;
					    jy = 0;
						for (i=0; i< nbrImages; i++){
							ImageProcessor pixels = stack.getProcessor(i +first);
							NewAcc = 0.0D;
							for (y=hGrid;y<hGrid+factorGrid;y++){
								for (x=wGrid;x<wGrid+factorGrid;x++){
									double value = pixels.getPixel(x+xOffset, y+yOffset);
									// Background removal rounds the difference and clamps it at 0;
									// NewAcc sums only these corrected values, so NewIavs stays 0
									// when removal is off.
									if (removestate == true) {
										value = Math.round(value-intensity[ix][iy]);
										if(value < 0) {
											value=0D;
										}
										NewAcc += value;
									}								
									// A new object per pixel, so the references already copied
									// into data for earlier frames are not replaced by this
									// frame's values.
									temporal[ix][iy][0] = new DoublePrecComplNum(value,0.0D);
									ix++;
									jx++;	
								}
								ix = 0;
								jx = 0;
								iy++;
								jy++;
							}
							ix = 0;
							iy = 0;
						
							NewIavs[i] = NewAcc / (factorGrid * factorGrid);

							//for the 2D FFT:
							FFT3D fft = new DoublePrecFFT3D(temporal); 
							fft.fft();
							// Keeps frame i's spectrum; data is indexed [x][y][frame].
							for (y=0; y<factorGrid; y++){
								for (x=0; x<factorGrid; x++){
									data[x][y][i] = temporal[x][y][0];
								}// for x
							}// for y
						}//For each plane.
					
						newNbrPixels = factorGrid * factorGrid;
						max_lag_corr = new double[nbrImages];
						image = new double[factorGrid][factorGrid][nbrImages];
						// Each lag tau is averaged over the nbrImages-tau pairs (pair, pair+tau):
						// with 10 frames, lag 0 has 10 pairs and lag 9 has one.
						for (int tau=0; tau < nbrImages; tau++){   // for each line tau 
							moyen = new double[factorGrid][factorGrid];
							for (int pair=0; pair< nbrImages-tau; pair++){
								// The denominator is the pixel count times the two frames' mean
								// intensities, taken from the corrected or raw means to match the
								// values that entered the FFT.
								if (removestate == true){
									normalizationFactor = newNbrPixels * NewIavs[pair] * NewIavs[pair+tau]; 
								}else{
									normalizationFactor = newNbrPixels * iavs[pair] * iavs[pair+tau]; 
								}
								for (y=0; y<factorGrid; y++){
									for (x=0; x<factorGrid; x++){
										// Cross-correlation in Fourier space: conj(F[pair]) *
										// F[pair+tau] is (ar*br + ai*bi) + i(ar*bi - ai*br),
										// scaled by the pixel count. The inverse FFT of it gives
										// the spatial correlation at time lag tau. New objects,
										// since temporal still holds the last frame's elements.
										temporal[x][y][0] = new DoublePrecComplNum(((data[x][y][pair].getRealValue() *  data[x][y][pair+tau].getRealValue() + data[x][y][pair].getImagValue() * data[x][y][pair+tau].getImagValue())*newNbrPixels),
											((data[x][y][pair].getRealValue() *  data[x][y][pair+tau].getImagValue() - data[x][y][pair+tau].getRealValue() * data[x][y][pair].getImagValue())*newNbrPixels)); 
									}// for x
								}// for y
								FFT3D fft = new DoublePrecFFT3D(temporal);
								fft.setData(temporal); 
								fft.ifft();
								temporal = fft.getData(); // get inverse fft: out of order
								for (y=0; y<factorGrid; y++){
									for (x=0; x<factorGrid; x++){
										//normalize
										temporal[x][y][0].setValue(temporal[x][y][0].getRealValue()/normalizationFactor-1.0, 0);
									}//for y
								}//for x
								fft.setData(temporal);    // reset fft's data to temporal
								temporal = fft.getRearrangedDataReferences();  // get correctly arranged data
								// now add real data
								for (y=0; y<factorGrid; y++){
									for (x=0; x<factorGrid; x++){
										moyen[x][y] = moyen[x][y] + temporal[x][y][0].getRealValue();				
									}// for x
								}// for y
							}//fin pair

							//Visualize the new temporal	correlation image.		
							FloatProcessor fip = new FloatProcessor(factorGrid,factorGrid);	
							for (y=0; y<factorGrid; y++){
								for (x=0; x<factorGrid; x++){
									// Divides by this lag's pair count; image keeps the average
									// for the fit's initial peak search.
									moyen[x][y] = moyen[x][y]/(nbrImages-tau);
									image[x][y][tau] = moyen[x][y];
									fip.putPixelValue(x,y,moyen[x][y]);
								}
							}
							
					
							// max starts at 0, so a lag whose averages are all negative records 0.
							max = 0;			
							for (y=0; y<factorGrid; y++){
								for (x=0; x<factorGrid; x++){
									if (moyen[x][y] >= max){
										max = moyen[x][y];
									}
								}
							}						
							// Becomes the fit's initial amplitude for this lag.
							max_lag_corr[tau] = max;
							acfStack.addSlice("Slice " + tau, fip);
							
							//search for maximum betwen lag 0 and ...
							xMaxCoord = 0;
							yMaxCoord = 0;
							// For w = h = 32 this reads element (17, 17) of the last pair's
							// rearranged correlation.
							if (w != 1){
								xMaxCoord= w / 2 + 1;
							}		
							if (h != 1){
								yMaxCoord = h / 2 + 1;
							}
							if (temporal[xMaxCoord][yMaxCoord][0].getRealValue() > max_val) {
								//selecte max
								max_val = (float)temporal[xMaxCoord][yMaxCoord][0].getRealValue();
							}
							if (temporal[0][0][0].getRealValue() < min_val) {
								//selecte min	
								min_val = (float)temporal[0][0][0].getRealValue();
							}													
							
						}//each line tau = t2-t1.
						
						//ACF.
						ImagePlus acfImp = new ImagePlus("ACF", acfStack);
						ImageStack tmpStack = acfImp.getStack();			

						// Only nbrImages-1 lags are kept, dropping the last single-pair lag. With
						// deltaT=0.5 the times are 0, 0.5, 1.0 and so on.
						times = new double[nbrImages-1];
						
						max_lag_corrs = new double[nbrImages-1];

						sizeTime = deltaT;
						for (i=0; i<nbrImages-1;i++) {
							//Creat experimental data from the lag correlation function of this beam
							times[i] = i*sizeTime;
							max_lag_corrs[i] = max_lag_corr[i];
						}
												
						if (fpd.StateFit()){ // if Fit is selected //
							quad= new double[w][h];
							//Class _Fitter for fitting:
							switch(whichFitEqn)	{
								// The switch has only this branch, so every value of whichFitEqn
								// uses the seven-parameter setup.
								default:
									nbrParmsGauss = 7;
									fitParms = new double[tmpStack.getSize()][nbrParmsGauss];
									Parametre_Fit = new double[tmpStack.getSize()][nbrParmsGauss];
									
									whichVars = new boolean[] {true, true, true, true, true, true, false};
									fitParmLabels = new String[]{"g(0,0,0)","g\u221E","\u03C91","\u03C92","abscissaX","ordinateY","Iavg"};														
									
									// k covers slices 1 to nbrImages-1 of the lag stack, i.e. lags
									// 0 to nbrImages-2, matching the length of times.
									for (int k = 0; k < tmpStack.getSize()-1; k++) {
										ImageProcessor fitIp = tmpStack.getProcessor(k+1).duplicate();
										slice = (float[]) fitIp.getPixels();
										comptor = 0;
										// Pixels are stored row by row, so comptor = j*w + s maps
										// onto quad[s][j].
										for (int j=0;j<h;j++) {
											for (int s=0;s<w;s++) {
												quad[s][j] = slice[comptor];
												comptor++;
											}
										}
										// quad is a dataset that contain values for the correlation surface (in the image, there is 
										// a correlation surface).
										//parametres initiaux :
										
										fitParms[k][0]=max_lag_corr[k];				 // g(0,0,0) .. 
										fitParms[k][1]=0.001D;					 // g infinite.								
										fitParms[k][2]=bwidth;					// radial waist (omega1).	
										fitParms[k][3]=bwidth;					// axial waist (omega2).									 
										// Ties go to the later pixel because of >=; if every value
										// is below 0, coorX and coorY stay 0.
										pixel_max = 0;
										coorX=0; coorY=0;

										//Find the pixel= maximum in the ROI,for center initiale of the ROI.
										ix=0;iy=0;
										for (y=hGrid;y<hGrid+factorGrid;y++){
											for (x=wGrid;x<wGrid+factorGrid;x++){
												if (image[ix][iy][k] >= pixel_max) {
													pixel_max = image[ix][iy][k];
													coorX = x+xOffset;
													coorY = y+yOffset;
												}
												ix++;
											}
											ix=0;
											iy++;
										}

										// Integer midpoint of the ROI in image coordinates,
										// wGrid+xOffset+factorGrid/2: for wGrid=16, xOffset=0 and
										// factorGrid=32 it is 32.
										centreX = (wGrid+xOffset+(wGrid+xOffset+factorGrid))/2;
										centreY = (hGrid+yOffset+(hGrid+yOffset+factorGrid))/2;
										
										// Initial peak position in physical units relative to the
										// ROI centre, plus half a pixel: with xres=0.1, coorX=34
										// and centreX=32 it is 0.05+0.2 = 0.25.
										fitParms[k][4]= xres/2 + ((coorX - centreX)*xres); 		//abscissaX.								
										fitParms[k][5]= yres/2 + ((coorY - centreY)*yres);	   	//ordinateY.
										fitParms[k][6]= iavs[k];									//i avg
										
										// The fitter receives the row fitParms[k] itself; the
										// fitted position is read back from that same row.
										_Fitter_2D_STICS fitt = new _Fitter_2D_STICS(quad, xres, yres, whichFitEqn, fitParms[k], whichVars);
										fitt.fit();
										Fit_val_max_correlation[wnbr][hnbr][k]=max_lag_corr[k];
										Fit_absci[k]=fitParms[k][4];     // absci
										Fit_ordin[k]=fitParms[k][5];     // ordi
										// y mirrored about yres, passed to
										// _ReturnResultSTICS_Local together with the raw values.
										New_Fit_ordin[k]=-fitParms[k][5]+yres;

									}
							}// switch
						
						
						//Determination of the slope of one line of the regression
						_ReturnResultSTICS_Local rrs = new _ReturnResultSTICS_Local(times, Fit_absci, Fit_ordin,New_Fit_ordin);
						// The magnitude of the direction comes from the regression slope; the
						// quadrant comes from where the mean fitted position lies relative to the
						// position at lag 0.
						Slope[wnbr][hnbr] = rrs.getLineSlope();
						mean_absci = 0D;
						mean_ordin = 0D;
						for (i=0; i<Fit_absci.length; i++) { mean_absci += Fit_absci[i];}
						mean_absci /= Fit_absci.length;
						for (i=0; i<Fit_ordin.length; i++) { mean_ordin += Fit_ordin[i];}
						mean_ordin /= Fit_ordin.length;
						//quadrant 1 : 	X increases and y decreases
						if (mean_absci > Fit_absci[0] && mean_ordin < Fit_ordin[0]){
							// atan(|slope|) in degrees lies in 0..90. A slope of 1 gives 45 here,
							// 315 in the next case, and 225 and 135 in the two after. If the mean
							// equals the lag-0 value on either axis, no case matches and the angle
							// keeps its initial 0.
							Angle[wnbr][hnbr] = (((Math.atan(Math.abs(Slope[wnbr][hnbr])))/Math.PI) * 180D) + 0D;
						}
						//quadrant 2 : 	X increases and y increases                                                    	 
						if (mean_absci > Fit_absci[0] && mean_ordin > Fit_ordin[0]){
							Angle[wnbr][hnbr] = 360D - (((Math.atan(Math.abs(Slope[wnbr][hnbr])))/Math.PI) * 180D);
						}
						//quadrant 3 : 	X decreases and y increases 
						if (mean_absci < Fit_absci[0] && mean_ordin >Fit_ordin[0]){
							Angle[wnbr][hnbr] = (((Math.atan(Math.abs(Slope[wnbr][hnbr])))/Math.PI) * 180D) + 180D;
						}
						//quadrant 4 : 	X decreases and y decreases 
						if (mean_absci < Fit_absci[0] && mean_ordin <Fit_ordin[0]){
							Angle[wnbr][hnbr] = 180D - (((Math.atan(Math.abs(Slope[wnbr][hnbr])))/Math.PI) * 180D);
						}
						Speed[wnbr][hnbr] = rrs.getSpeed();
						goodnessFit_reelX[wnbr][hnbr] = rrs.getGoodnessOfFitX();
						goodnessFit_reelY[wnbr][hnbr] = rrs.getGoodnessOfFitY();
						// Copied before the second pass can set rejected speeds to -1, so writeOut
						// reports unfiltered speeds.
						parameter_speed[nbr_ROI][0] = Speed[wnbr][hnbr];
						parameter_goodnessFitX[nbr_ROI][0] = goodnessFit_reelX[wnbr][hnbr];
						parameter_goodnessFitY[nbr_ROI][0] = goodnessFit_reelY[wnbr][hnbr];
						parameter_angle[nbr_ROI][0] = Angle[wnbr][hnbr];
					}//if fit.
					
				}//ICS_Spatiale with grid. number=0
				
				// Second pass (number=1): the maximum speed gives the colour steps, then each ROI gets its arrow.
				if (number==1) { 
					// Runs once, at the first ROI of the second pass, because it needs every speed
					// from the first pass.
					if (wnbr==0 && hnbr==0) {
						median = new double[nbrGrid*nbrGrid];
						comptor = 0;
						for (y=0; y<nbrGrid; y++) {
							for (x=0; x<nbrGrid; x++) {
								median[comptor] =  Speed[x][y];
								comptor++;
							}
						}
						//sort the values.
						for (i=0; i<nbrGrid*nbrGrid-1; i++) {
				       		// Exchange sort into ascending order.
				       		for (int j=i+1; j< nbrGrid*nbrGrid; j++) {
				          		if (median[i] > median[j]) {
				            		temp = median[i];
				            		median[i] = median[j];
				            		median[j] = temp;
				          		}
				        	}
				      	}
						//["-" to indicate the absence of the displacement].
						middle = Math.round((nbrGrid*nbrGrid)/2); // middle value in the sort table.
						
						// middle is the integer n/2: for 49 ROIs it is 24, the true median; for an
						// even count it is the upper of the two middle values. Speeds above twice
						// that value are marked -1.
						for (y=0; y<nbrGrid; y++){
							for (x=0; x<nbrGrid; x++){
								if (Speed[x][y] > 2*median[middle]) {
									Speed[x][y] = -1D;  ////////////////// maximul speed 
								}
							}
						}
						
						//If GoodnessFit less than the GoodnessFit choose.
						for (y=0; y<nbrGrid; y++){
							for (x=0; x<nbrGrid; x++){
								// An ROI rejected here still gets an arrow, but in the level-0
								// colour.
								if (goodnessFit > goodnessFit_reelX[x][y] || goodnessFit > goodnessFit_reelY[x][y]) {
									Speed[x][y] = -1D;
								}
							}
						}


						for (y=0; y<nbrGrid; y++){
							for (x=0; x<nbrGrid; x++){
								// Rejected ROIs hold -1 and max_speed starts at 0, so only kept
								// speeds can raise it.
								if (Speed[x][y] >= max_speed) {
									max_speed = Speed[x][y];
								}
							}
						}
					
						// With max_speed at 6.4, step is 0.2, and a speed of 3.0 rounds to level
						// 15.
						step = max_speed/32;
					}
					
					// A 1x1 oval marks the ROI centre, at (xOffset+wGrid+16, yOffset+hGrid+16) for
					// RoiSize 32.
					OvalRoi pr=new OvalRoi(xOffset+wGrid+(RoiSize/2),yOffset+hGrid+(RoiSize/2),1,1);
					ptCentreX[wnbr][hnbr]=xOffset+wGrid+(RoiSize/2);
					ptCentreY[wnbr][hnbr]=yOffset+hGrid+(RoiSize/2);					
					
					stack2=imageplus.getStack();
					ipp=stack2.getProcessor(1);	
					ipp.setColor(Color.RED);
					ipp.draw(pr);
					level_coulor = 0D;
					// Rounding the maximum speed gives 32, which is past the 32-entry table, so it
					// is pulled down to 31. Real speeds that round to 0 are raised to 1, so index
					// 0 (black) is left for rejected ROIs, whose speed is -1.
					level_coulor = Math.round(Speed[wnbr][hnbr]/step);
					if (level_coulor == 32) {level_coulor = level_coulor - 1;}
					if (level_coulor == 0) {level_coulor = level_coulor + 1;}
					if (Speed[wnbr][hnbr] < 0 ) {level_coulor = 0D;}
					
					
					ipp.setColor(new Color(red[(int)level_coulor],green[(int)level_coulor],blue[(int)level_coulor]));
					// Inset of the arrow tip from the ROI edge, with w now equal to RoiSize: for
					// RoiSize 32 and RoiSpacing 16 it is 32-(15+8) = 9, so tips lie 16-9 = 7
					// pixels from the centre.
					double unite_diminue = w - ((w - 2) /2 + RoiSpacing/2);
					double unite_degre=0.3D;
					
					//make a string arrow image. According to the result of angle and max_speed and GoodnessFit.
					double defaultWidth = 0.01D*RoiSpacing;
					// Line width and head size scale with RoiSpacing, giving 0.16 and 0.96 for a
					// spacing of 16; they are static defaults of _Arrow_STICS set before each
					// arrow is built.
					double defaultHead = 0.06D*RoiSpacing;
                    _Arrow_STICS.setDefaultWidth(defaultWidth);
					_Arrow_STICS.setDefaultHeadSize(defaultHead);
					_Arrow_STICS.setDefaultStyle(_Arrow_STICS.OPEN);
					// angles from 316 to 45 degrees
					if ((Math.round(Angle[wnbr][hnbr]) >= 316 && Math.round(Angle[wnbr][hnbr]) <= 360) || (Math.round(Angle[wnbr][hnbr]) >= 0 && Math.round(Angle[wnbr][hnbr]) <= 45)){
						// Arrows start at the ROI centre. Each 90-degree sector fixes one tip
						// coordinate on a square around the centre, and the other moves by unite
						// per degree away from the sector axis, reaching the corner at 45 degrees.
						// Here tip x is fixed to the right; y goes up for 0..45 and down for
						// 316..360, because image y grows downward.
						double longX = w -  unite_diminue - w/2;							
						double unite = (longX)/45D;
						double ang=Angle[wnbr][hnbr];
						if (Math.round(Angle[wnbr][hnbr]) >= 316 && Math.round(Angle[wnbr][hnbr]) <= 360){
							angle = (360-Math.round(Angle[wnbr][hnbr])) * unite_degre;
							ang = Math.abs(360.0 -Angle[wnbr][hnbr]);
							System.out.println("je suis la.....");
							// ang is 360 minus the angle, so 330 degrees puts the tip 30*7/45,
							// about 4.7 pixels, below the centre line in the example sizes.
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2)+0, yOffset+hGrid+(h-(h/2)), xOffset+wGrid+(w - unite_diminue),(yOffset+hGrid+(h/2)+ (unite * ang)));
							ipp.draw(arrow);
						}
						if (Math.round(Angle[wnbr][hnbr]) >= 0 && Math.round(Angle[wnbr][hnbr]) <= 45){
							angle = (Math.round(Angle[wnbr][hnbr])) * unite_degre;							
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2)+0,yOffset+hGrid+(h-(h/2)), xOffset+wGrid+(w - unite_diminue), (yOffset+hGrid+(h/2)- (unite * Angle[wnbr][hnbr])));								
							ipp.draw(arrow);
						}
					}
					// angles from 46 to 135 degrees
					if (Math.round(Angle[wnbr][hnbr]) >= 46 && Math.round(Angle[wnbr][hnbr]) <= 135){
						// Upward sector: tip y is fixed unite_diminue below the ROI top; x moves
						// right below 90 degrees and left above it, by |90-angle|*unite.
						double longY = (h/2) - unite_diminue;							
						double unite = (longY)/45D;
						double ang=Angle[wnbr][hnbr];							
						ang = Math.abs(90.0 -ang);
						if (Math.round(Angle[wnbr][hnbr]) >= 46 && Math.round(Angle[wnbr][hnbr]) <= 90){
							angle = (90-Math.round(Angle[wnbr][hnbr])) * unite_degre;						
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2),yOffset+hGrid+(h-(h/2)), xOffset+wGrid+((w/2)+ (unite * ang)), yOffset+hGrid+unite_diminue);						
							ipp.draw(arrow);
						}
						if (Math.round(Angle[wnbr][hnbr]) >= 91 && Math.round(Angle[wnbr][hnbr]) <= 135){
							angle = (Math.round(Angle[wnbr][hnbr]) -90) * unite_degre;						
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2),yOffset+hGrid+(h-(h/2)), xOffset+wGrid+((w/2)- (unite * ang)), yOffset+hGrid+unite_diminue);						
							ipp.draw(arrow);
						}
					}
					// angles from 136 to 225 degrees
					if (Math.round(Angle[wnbr][hnbr]) >= 136 && Math.round(Angle[wnbr][hnbr]) <= 225){
						// Leftward sector: tip x is fixed unite_diminue from the ROI's left edge;
						// y moves up below 180 degrees and down above it.
						double longX = (w/2) - unite_diminue;					
						double unite = (longX)/45D;
						double ang=Angle[wnbr][hnbr];							
						ang = Math.abs(180.0 -ang);
						if (Math.round(Angle[wnbr][hnbr]) >= 136 && Math.round(Angle[wnbr][hnbr]) <= 180){
							angle = (180-Math.round(Angle[wnbr][hnbr])) * unite_degre;
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2)+0, yOffset+hGrid+(h-(h/2)), xOffset+wGrid+(unite_diminue), (yOffset+hGrid+((h/2)- (unite * ang))));								
							ipp.draw(arrow);
						}
						if (Math.round(Angle[wnbr][hnbr]) >= 181 && Math.round(Angle[wnbr][hnbr]) <= 225){
							angle = (Math.round(Angle[wnbr][hnbr])-180) * unite_degre;
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2)+0,yOffset+hGrid+(h-(h/2)), xOffset+wGrid+(unite_diminue), (yOffset+hGrid+((h/2)+ (unite * ang))));									
							ipp.draw(arrow);
						}
					}
					// angles from 226 to 315 degrees
					if (Math.round(Angle[wnbr][hnbr]) >= 226 && Math.round(Angle[wnbr][hnbr]) <= 315){
						// Downward sector: tip y is fixed unite_diminue above the ROI bottom; x
						// moves left below 270 degrees and right above it.
						double longY = (h/2) - unite_diminue;							
						double unite = (longY)/45D;
						double ang=Angle[wnbr][hnbr];							
						ang = Math.abs(270.0 -ang);
						if (Math.round(Angle[wnbr][hnbr]) >= 226 && Math.round(Angle[wnbr][hnbr]) <= 270){
							angle = (270-Math.round(Angle[wnbr][hnbr])) * unite_degre;
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2)+0,yOffset+hGrid+(h-(h/2)), xOffset+wGrid+((w/2)- (unite * ang)), (yOffset+hGrid+(h-unite_diminue)));								
							ipp.draw(arrow);
						}
						if (Math.round(Angle[wnbr][hnbr]) >= 271 && Math.round(Angle[wnbr][hnbr]) <= 315){
							angle = (Math.round(Angle[wnbr][hnbr])-270) * unite_degre;
							_Arrow_STICS arrow = new _Arrow_STICS(xOffset+wGrid+(w/2)+0,yOffset+hGrid+(h-(h/2)), xOffset+wGrid+((w/2)+ (unite * ang)), (yOffset+hGrid+(h-unite_diminue)));								
							ipp.draw(arrow);
						}
					}											
					// Redraws after every arrow, so the map fills in ROI by ROI.
					imageplus.updateAndDraw();
				}//end for the ArrowCanvas.
				mean_speed = 0.0D;
				co = co + 1;
				// Runs in both passes, so nbr_ROI ends at twice the ROI count; it is used as an
				// index only in the first pass.
				nbr_ROI++;				
				// The next ROI starts RoiSpacing pixels to the right; after a row, wGrid returns
				// to 0 and hGrid moves down.
				wGrid = wGrid + RoiSpacing;
			}//wGrid
			wGrid = 0;
			hGrid = hGrid + RoiSpacing;					
		}//hGrid
		hGrid = 0;
		wGrid =0;				
	}//number=0,1.
	
    min_speed =0D;
	// Receives the source image, frame count and first frame, the arrow image and its stack, the
	// speed range 0..max_speed, the ROI side and the x pixel size.
	new _DisplatPlotSTICS_Local(imp.getTitle(),imp,width,heigh,nbrImages,first,imageplus,stack2,min_speed,max_speed,factorGrid,resolutionX);
	}	
				
	/**
	 * Returns null.
	 */
	public double[][] getData() {
		return null;
	}
	
	/**
	 * Returns null.
	 */
	public String[] getLabels() {
		return null;
	}
	
	/**
	 * Does nothing unless fitParms was set by a fit. Otherwise it replaces the text area's
	 * contents with one row per ROI, numbered from 1 in first-pass order, giving speed, angle and
	 * X/Y goodness to four decimals.
	 */
	public void writeOut(TextArea ta) {
		int i = 0;
		if (fitParms==null) return;
		int precision = 4;
		StringBuffer sb = new StringBuffer();
		sb.append("")
		;
		sb.append("")
		;
		sb.append("ROI:   " + "Moving speed(um/s):    "+ "Direction:    "+"Goodness of fit for X:    Y:");// create the entete.

		sb.append("\n"); 
		
		
		for (i=0;i<parameter_speed.length;i++) { 
			sb.append(i+1);
			sb.append("           ");
			sb.append(IJ.d2s(parameter_speed[i][0], precision));
			sb.append("                        ");
			sb.append(IJ.d2s(parameter_angle[i][0], precision));
			sb.append("                 ");
			sb.append(IJ.d2s(parameter_goodnessFitX[i][0], precision));
			sb.append("          ");
			sb.append(IJ.d2s(parameter_goodnessFitY[i][0], precision));
			sb.append("\n");
		}
		ta.selectAll(); ta.setText(null);
		ta.append(sb.toString());
	}
	
		
	/**
	 * Each setter stores its value as a Double under a fixed key, replacing any earlier value for
	 * that key.
	 */
	public void setParamXRes(double val) {params.put("xResolution", new Double(val));}	
	public void setParamYRes(double val) {params.put("yResolution", new Double(val));}
	public void setParamPixelDwellTime(double val) {params.put("pixelDwellTime", new Double(val));}
	public void setParamBackscanTime(double val) {params.put("backscanTime", new Double(val));}
	
}
