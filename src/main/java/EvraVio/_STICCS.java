package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Spatio-Temporal Image Cross-Correlation Spectroscopy(STICCS)
 */

public class _STICCS extends _Correlation implements PlugIn{
	Hashtable<Object, Object> params;
	
	//roi
	int w1, w2, h1, h2;
	int xOffset1, xOffset2, yOffset1, yOffset2;//top left corner for roi
	//selected stack
	int stackSize1, stackSize2;// init stack size
	int first_stack1, first_stack2, last_stack1, last_stack2;//interval of selected stack1,2
	int nbrImage1, nbrImage2;//number of image for the correlation of first stack
	boolean removestate1, removestate2;

	int first_select1, last_select1, first_select2, last_select2;//select for correlation of stack1,2
	int nbrImage_select1, nbrImage_select2;
	double deltaT;
	double[] iavs1, iavs2;//calculate intensity per pixel for each image to be used per slice in stack
	double iavAvg1 = 0., iavAvg2 = 0.;//average intensity fluctuation per pixel of stack1,2
	double accumulate1, accumulate2;
	int progress = 0;
	double[][] intensity1;
	double[][] intensity2;
	double[] times;
	double sizeTime;

	boolean CancelOption = true;
	boolean STICCS_Local_state = false;

	//for STICCS
	boolean channel_state1;
	boolean channel_state2;
	boolean channel_state_combine;
	double[] peak_channel_1; // ACF amplitude of channel 1 for each lag
	double[] peak_channel_2; // ACF amplitude of channel 2 for each lag
	double[] peak_channel_combine; // ACF amplitude of channel 3 on cross channel correlation for each lag
	double pixel_size;
	double beam_size;
	int roi_size;
	int roi_spacing;
	double[][] fitParam_1;//fitted 2D parameters(Amplitude/N, (xOffset/PixelSize)^2+(yOffset/PixelSize)^2, 4*D*dt+beamsize...) 
	double[][] fitParam_2;//fitted 2D parameters for channel 2
	double[][] fitParam_combine;//fitted 2D parameters for the combined channels
	int nbrParam;
	int comptor_1, comptor_2, comptor_combine;
	boolean[] whichVars;//which 2D parameters are fitted
	float[] slice_1, slice_2, slice_combine;
	double[][] quad_1, quad_2, quad_combine;
	int coorX, coorY, centreX, centreY;
	//for STICS
	double pixel_max;
	double[] peak_1; // ACF amplitude of channel 1 on each image 2D
	double[] peak_2; // ACF amplitude of channel 2 on each image 2D
	double[] peak_combine; // ACF amplitude of channel 3 on cross channel correlation on each image 2D
	double[] absci_1; //position X of G(0,0,tn)
	double[] absci_2; //position X of G(0,0,tn) channel 2
	double[] absci_combine; // position X of G(0,0,tn) channel 3
	double[] ordin_1; //position Y of G(0,0,tn)
	double[] ordin_2; //position Y of G(0,0,tn) for channel2
	double[] ordin_combine; //position Y of G(0,0,tn) for channel3 
	
	/**
	 * These codes are passed to _DisplayPlotSTICCS to tell which curve set is being plotted.
	 */
	int stateA = 1, stateB = 2, stateAB = 3;
	String title;
	
	@Override
	public void run(String arg) {
		//all id of opened windows with numbers >0 if they can be used as image
		int[] Test_stack=WindowManager.getIDList();
		if(Test_stack==null) {
			IJ.error("No image open!");
		} else if(Test_stack.length!=2) {
			IJ.error("Stack size must be two!");
		} else {
			ImagePlus imp1 = WindowManager.getImage(Test_stack[0]);
			ImagePlus imp2 = WindowManager.getImage(Test_stack[1]);
			Roi roi1 = imp1.getRoi();
			Roi roi2 = imp2.getRoi();

			// If either image lacks a selection, both images get full-frame rectangles. Only in
			// that case are the two frame sizes required to match.
			if(roi1==null || roi2==null) {
				roi1 = new Roi(0,0,imp1.getWidth(),imp1.getHeight());
				roi2 = new Roi(0,0,imp2.getWidth(),imp2.getHeight());
				if(imp1.getWidth()!=imp2.getWidth() || imp1.getHeight()!=imp2.getHeight()) {
					IJ.error("Roi size must be same!");
					return;
				}
				imp1.setRoi(roi1);
				imp2.setRoi(roi2);
			}
			if(roi1.getType()!=Roi.RECTANGLE || roi2.getType()!=Roi.RECTANGLE) {
				IJ.error("ROI must be a rectangle!");
				return;
			}
			Rectangle r1 = roi1.getBounds();
			Rectangle r2 = roi2.getBounds();
			xOffset1 = r1.x;
			yOffset1 = r1.y;
			xOffset2 = r2.x;
			yOffset2 = r2.y;
			w1 = r1.width;
			h1 = r1.height;
			w2 = r2.width;
			h2 = r2.height;
			if(w1!=w2 || h1!=h2) {
				IJ.error("Roi selected must be same!");
				return;
			}
			// x & (x-1) clears the lowest set bit, so the result is zero only for powers of two:
			// 64 & 63 = 0 passes, while 48 & 47 = 32 fails.
			if(((w1&(w1-1))!=0) || ((w2&(w2-1))!=0)) {
				IJ.error("Width must be a power of two!");
			} else if(((h1&(h1-1))!=0) || ((h2&(h2-1))!=0)) {
				IJ.error("Height must be a power of two!");
			} else {
				// These are 1-based whole-stack bounds, independent of the range picked in the
				// dialog. The immobile-fraction averages below use them.
				stackSize1 = imp1.getStackSize();
				stackSize2 = imp2.getStackSize();
				first_stack2 = 1;
				first_stack1 = 1;
				last_stack1 = stackSize1;
				last_stack2 = stackSize2;
				nbrImage1 = last_stack1 - first_stack1 + 1;
				nbrImage2 = last_stack2 - first_stack2 + 1;
				_RangeDialogSTICCS rd = new _RangeDialogSTICCS(imp1,1,stackSize1,1,stackSize2);
				if (rd.wasCanceled())
					return;
				first_select1 = rd.getFirst1();
				last_select1 = rd.getLast1();
				nbrImage_select1 = last_select1 - first_select1 + 1;// +1 au cas ou: range de 1 a 5, 5-1=4 puis +1=5 image
				first_select2 = rd.getFirst2();
				last_select2 = rd.getLast2();
				nbrImage_select2 = last_select2 - first_select2 + 1;//+1 au cas ou
				deltaT = rd.getTime();
				removestate1 = rd.getRemovestate1();
				removestate2 = rd.getRemovestate2();

				ImageStack stack1 = imp1.getStack();
				ImageStack stack2 = imp2.getStack();
				// This holds one mean intensity per selected slice. Stack slices are 1-based, so
				// slice i+first_select is read. A 64x64 ROI sums 4096 pixels per slice.
				iavs1 = new double[nbrImage_select1];
				iavs2 = new double[nbrImage_select2];
				for (int i = 0; i < nbrImage_select1; i++) {//average intensity per pixel on each slice of stack
					ImageProcessor All_pixels1 = stack1.getProcessor(i+first_select1);// must be one on for 8bit maybe
					ImageProcessor All_pixels2 = stack2.getProcessor(i+first_select2);// must be one on for 8bit maybe
					accumulate2 = 0.;
					accumulate1 = 0.;
					for (int j = 0; j < h1; j++) {
						for (int k = 0; k < w1; k++) {
							accumulate1 += All_pixels1.getPixel(k+xOffset1, j+yOffset1);
							accumulate2 += All_pixels2.getPixel(k+xOffset2, j+yOffset2);
						}
					}
					iavs1[i] = accumulate1 / (w1*h1);// take first roi*********************************************************
					iavs2[i] = accumulate2 / (w1*h1);// take first roi*******************************************************
					iavAvg1 = iavAvg1 + iavs1[i];
					iavAvg2 = iavAvg2 + iavs2[i];
				}
				// iavAvg starts at 0 only at field initialisation and is divided here once, so
				// run() expects one call per instance.
				iavAvg1 = iavAvg1 / (double) nbrImage_select1;
				iavAvg2 = iavAvg2 / (double) nbrImage_select1;

				//create immobile image intensity per pixel
				intensity1 = new double[w1][h1]; // use [][] rather than [][][] in order to save memory space
				progress = 0;
				// The per-pixel mean covers every slice of the stack, not just the selected range,
				// so the immobile estimate is the same for all selected frames.
				if (removestate1) {//if we remove immobile, best to use original rather than stacksize which remains same when select in rangedialog
					accumulate1 = 0.;
					//find out the mobile part of sample: removed by deducting the average value which sums up on each pixel of all images
					for (int j = 0; j < h1; j++) {//for all pixels calculate the average per pixel on whole stack
						for (int k = 0; k < w1; k++) {
							progress++;
							IJ.showStatus("Stack1: the remove immobile calculating...  ");
							// Each slice is fetched again for every pixel, giving w*h*n lookups:
							// 64*64*100 = 409600.
							for (int i = 0; i < nbrImage1; i++) {
								ImageProcessor pixels1 = stack1.getProcessor(i+first_stack1);//must be one for 8bit
								accumulate1 += pixels1.getPixel(k+xOffset1, j+yOffset1);//carefull with this roi!
							}
							intensity1[k][j] = accumulate1 / ((double) nbrImage1); // for all pixels calculate the average per pixel on whole stack
							accumulate1 = 0.;// reset to zero
						}
					}
				}
				
				intensity2 = new double[w1][h1]; // use [][] rather than [][][] in order to save memory space
				progress = 0;
				if (removestate2) {//if we remove immobile, best to use original rather than stacksize which remains same when select in rangedialog
					accumulate2 = 0.;
					//find out the mobile part of sample: removed by deducting the average value which sums up on each pixel of all images
					for (int j = 0; j < h1; j++) {//for all pixels calculate the average per pixel on whole stack
						for (int k = 0; k < w1; k++) {
							progress++;
							IJ.showStatus("Stack2 the remove immobile calculating... ");
							for (int i = 0; i < nbrImage2; i++) {
								ImageProcessor pixels2 = stack2.getProcessor(i+first_stack1);//must be one for 8bit
								accumulate2 += pixels2.getPixel(k+xOffset2, j+yOffset2);//carefull with this roi!
							}
							intensity2[k][j] = accumulate2 / ((double) nbrImage2); // for all pixels calculate the average per pixel on whole stack
							accumulate2 = 0.;// reset to zero
						}
					}
				}
				//fille only one channel for ACF quadrant
				_FourierTransforme fft_channel_1 = new _FourierTransforme(h1, w1,
						xOffset1, yOffset1, first_select1, nbrImage_select1,
						removestate1, intensity1, iavs1, stack1);

				_FourierTransforme fft_channel_2 = new _FourierTransforme(h2, w2,
						xOffset2, yOffset2, first_select2, nbrImage_select2,
						removestate2, intensity2, iavs2, stack2);

				//fille for each image=slice ACF quadrant but for two channels combined
				_FourierTransforme2Channels fft_channel_12 = new _FourierTransforme2Channels(h1, w1,
						xOffset1, xOffset2, yOffset1, yOffset2,
						first_select1, first_select2, nbrImage_select1, removestate1, removestate2,
						intensity1, intensity2, iavs1, iavs2, stack1, stack2);

				// The last of the n lags has a single frame pair and is left out, so 5 selected
				// images give 4 entries. All series are sized from channel A's count.
				peak_channel_1 = new double[nbrImage_select1-1];
				peak_channel_2 = new double[nbrImage_select1-1];
				peak_channel_combine = new double[nbrImage_select1-1];
				ImagePlus acfImp1 = new ImagePlus("ACF_channel1", fft_channel_1.getStack());
				ImagePlus acfImp2 = new ImagePlus("ACF_channel2", fft_channel_2.getStack());
				ImagePlus acfImp_12 = new ImagePlus("ACF_Combine", fft_channel_12.getStack_combine());
				acfImp1.show(); //displays ACF only for control
				acfImp2.show(); //displays ACF only for control
				acfImp_12.show(); //displays the ACF between the two channels
				
				//reinitialize to permit fitting of two selected channel
				times = new double[nbrImage_select1-1];
				sizeTime = deltaT;

				for (int i = 0; i < nbrImage_select1-1; ++i) {//-1 car le dernier lag n'a qu'une paire d'images
					// The lag axis starts at zero. With deltaT 0.5 the entries are 0, 0.5, 1.0,
					// 1.5.
					times[i] = (i) * sizeTime;
					peak_channel_1[i] = fft_channel_1.getMax()[i];
					peak_channel_2[i] = fft_channel_2.getMax()[i];
					peak_channel_combine[i] = fft_channel_12.getMax()[i];
				}
				//use the acf_i 1 then 2 then 12(to spectroseak the signals) with fitTT[j] parameters= all other parameters
				ImageStack tmpStack_1 = acfImp1.getStack();
				ImageStack tmpStack_2 = acfImp2.getStack();
				ImageStack tmpStack_combine = acfImp_12.getStack();

				// One dialog configures all three fits. Nothing is fitted or plotted unless it
				// returns true.
				_FitParamDialogSTICCS fsticcs = new _FitParamDialogSTICCS(imp1, w1, CancelOption, STICCS_Local_state);// only one dialog for both images
				if (fsticcs.stateFit()) {
					channel_state1 = fsticcs.channel1(); // don't analyze if false
					channel_state2 = fsticcs.channel2(); // don't analyze if false
					channel_state_combine = fsticcs.channel_12(); // don't analyze if false
					pixel_size = fsticcs.pixelresolution();
					beam_size = fsticcs.beamradius();

					// Index layout: 0 is amplitude, 1 is squared displacement, 2 and 3 start at
					// the beam radius, 4 and 5 are peak position, and 6 is mean intensity. Only
					// index 6 is held fixed by whichVars.
					nbrParam = 7; //fill with 6 values all the fitted 2D parameters+ average intensity
					fitParam_1 = new double[tmpStack_1.getSize()][nbrParam];
					fitParam_2 = new double[tmpStack_2.getSize()][nbrParam];
					fitParam_combine = new double[tmpStack_combine.getSize()][nbrParam];
					// and instead of stacksize-1 can write nfit value
					//the six 2D parameters are fitted, the average intensity is kept fixed
					whichVars = new boolean[] { true, true, true, true, true, true, false };
					peak_1 = new double[nbrImage_select1-1]; // ACF amplitude of channel 1 on each image 2D
					peak_2 = new double[nbrImage_select1-1]; // ACF amplitude of channel 2 on each image 2D
					peak_combine = new double[nbrImage_select1-1]; // ACF amplitude of channel 3 on cross channel correlation on each image 2D
					absci_1 = new double[nbrImage_select1-1]; //position X of G(0,0,tn)
					absci_2 = new double[nbrImage_select1-1]; //position X of G(0,0,tn) channel 2
					absci_combine = new double[nbrImage_select1-1]; // position X of G(0,0,tn) channel 3
					ordin_1 = new double[nbrImage_select1-1]; //position Y of G(0,0,tn)
					ordin_2 = new double[nbrImage_select1-1]; //position Y of G(0,0,tn) for channel2
					ordin_combine = new double[nbrImage_select1-1]; //position Y of G(0,0,tn) for channel3 
					progress = 0;
					// The last ACF slice is never fitted, so the last row of each fitParam array
					// stays zero.
					for (int k = 0; k < tmpStack_1.getSize()-1; k++) {//-1 car le dernier lag n'a qu'une paire d'images
						progress++;
						IJ.showStatus("The STICCS fitting...  "+""+ progress+"/"+nbrImage_select1);
						//init images selection on acf
						ImageProcessor fitIp_1 = tmpStack_1.getProcessor(k + 1).duplicate(); // 1st image of the stackselection
						ImageProcessor fitIp_2 = tmpStack_2.getProcessor(k + 1).duplicate(); // 1st image of the stackselection
						ImageProcessor fitIp_combine = tmpStack_combine.getProcessor(k + 1).duplicate(); // 1st image of the stackselection
						slice_1 = (float[]) fitIp_1.getPixels(); //convert to float to double
						slice_2 = (float[]) fitIp_2.getPixels(); //convert to float to double
						slice_combine = (float[]) fitIp_combine.getPixels(); //convert to float to double

						quad_1 = new double[w1][h1];
						quad_2 = new double[w1][h1];
						quad_combine = new double[w1][h1];
						comptor_1 = 0;
						comptor_2 = 0;
						comptor_combine = 0;
						// Pixels are stored row-major (index j*w1+i) and are transposed here into
						// quad[x][y]. A disabled channel's counter never moves, and its quadrant
						// stays all zero.
						for (int j = 0; j < h1; j++) {
							for (int i = 0; i < w1; i++) {
								if (channel_state1) {
									quad_1[i][j] = slice_1[comptor_1];
									comptor_1++;
								}
								if (channel_state2) {
									quad_2[i][j] = slice_2[comptor_2];
									comptor_2++;
								}
								if (channel_state_combine) {
									quad_combine[i][j] = slice_combine[comptor_combine];
									comptor_combine++;
								}
							}
						}
						
						if (channel_state1) {
							//init
							fitParam_1[k][0] = peak_channel_1[k]; //amplitude/N 
							// This is a small nonzero starting guess for the squared displacement.
							fitParam_1[k][1] = 0.001; // (deltaX/PS)^2+(deltaY/PS)^2
							fitParam_1[k][2] = beam_size; //adapt the initial value !
							fitParam_1[k][3] = beam_size; //adapt the initial value !
							//searching pixel max for xB and yB
							coorX = 0;
							coorY = 0;
							centreX = w1 / 2; //initA[2]/PS
							centreY = h1 / 2; //initA[3]/PS
							pixel_max = 0.;
							for (int j = 0; j < h1; j++) { //for y
								for (int i = 0; i < w1; i++) { //for x	
									if (fft_channel_1.getImage()[i][j][k] >= pixel_max) {
										pixel_max = fft_channel_1.getImage()[i][j][k];
										coorX = i;
										coorY = j;
									}
								}
							}
							// This is the peak offset from the centre pixel in physical units,
							// plus half a pixel. With w1 = 64, coorX = 34 and pixel_size 0.1, the
							// result is 0.05 + 2*0.1 = 0.25.
							fitParam_1[k][4] = (pixel_size / 2.) + ((coorX - centreX) * pixel_size); 
							fitParam_1[k][5] = (pixel_size / 2.) + ((coorY - centreY) * pixel_size); 
							fitParam_1[k][6] = iavs1[k];
							//fit
							_Fitter_2D_STICS fitt_1 = new _Fitter_2D_STICS(quad_1, pixel_size, pixel_size, _Fitter_2D_STICS.GAUSSIAN, fitParam_1[k], whichVars);
							fitt_1.fit();
							//update value to show the fit
							peak_1[k] = fitParam_1[k][0];
							absci_1[k] = fitParam_1[k][4];
							ordin_1[k] = fitParam_1[k][5];
						}
						if (channel_state2) {
							// Channel B uses the same initial guesses and peak search as channel
							// A, applied to its own correlation.
							fitParam_2[k][0] = peak_channel_2[k]; //amplitude/N 
							fitParam_2[k][1] = 0.001; // (deltaX/PS)^2+(deltaY/PS)^2
							fitParam_2[k][2] = beam_size; //adapt the initial value !
							fitParam_2[k][3] = beam_size; //adapt the initial value !
						    //searching pixel max for xB and yB
							coorX = 0;
							coorY = 0;
							centreX = w1 / 2; //initA[2]/PS
							centreY = h1 / 2; //initA[3]/PS
							pixel_max = 0.;
							for (int j = 0; j < h1; j++) { //for y
								for (int i = 0; i < w1; i++) { //for x	
									if (fft_channel_2.getImage()[i][j][k] >= pixel_max) {
										pixel_max = fft_channel_2.getImage()[i][j][k];
										coorX = i;
										coorY = j;
									}
								}
							}
							fitParam_2[k][4] = (pixel_size / 2.) + ((coorX - centreX) * pixel_size); 
							fitParam_2[k][5] = (pixel_size / 2.) + ((coorY - centreY) * pixel_size); 
							fitParam_2[k][6]= iavs2[k];
							//fit
							_Fitter_2D_STICS fitt_2 = new _Fitter_2D_STICS(quad_2, pixel_size, pixel_size, _Fitter_2D_STICS.GAUSSIAN, fitParam_2[k], whichVars);
							fitt_2.fit();
							peak_2[k] = fitParam_2[k][0];
							absci_2[k] = fitParam_2[k][4];
							ordin_2[k] = fitParam_2[k][5];
						}
						if (channel_state_combine) {
							// The cross-correlation between the channels is seeded the same way,
							// with its peak searched in the combined correlation image.
							fitParam_combine[k][0] = peak_channel_combine[k]; //amplitude/N 
							fitParam_combine[k][1] = 0.001; // (deltaX/PS)^2+(deltaY/PS)^2
							fitParam_combine[k][2] = beam_size; //adapt the initial value !
							fitParam_combine[k][3] = beam_size; //adapt the initial value !
						    //searching pixel max for xB and yB
							coorX = 0;
							coorY = 0;
							centreX = w1 / 2; //initA[2]/PS
							centreY = h1 / 2; //initA[3]/PS
							pixel_max = 0.;
							for (int j = 0; j < h1; j++) { //for y
								for (int i = 0; i < w1; i++) { //for x	
									if (fft_channel_12.getImage()[i][j][k] >= pixel_max) {
										pixel_max = fft_channel_12.getImage()[i][j][k];
										coorX = i;
										coorY = j;
									}
								}
							}
							fitParam_combine[k][4] = (pixel_size / 2.) + ((coorX - centreX) * pixel_size); 
							fitParam_combine[k][5] = (pixel_size / 2.) + ((coorY - centreY) * pixel_size); 
							fitParam_combine[k][6]= iavs2[k];
							//fit
							_Fitter_2D_STICS fitt_combine = new _Fitter_2D_STICS(quad_combine, pixel_size, pixel_size, _Fitter_2D_STICS.GAUSSIAN, fitParam_combine[k], whichVars);
							fitt_combine.fit();
							//update data to display
							peak_combine[k] = fitParam_combine[k][0];
							absci_combine[k] = fitParam_combine[k][4];
							ordin_combine[k] = fitParam_combine[k][5];
						}//end of combine
					}//end of the stack or nfit

					if (channel_state1) {
						title = "Channel A";
						// Each position array pair is passed twice, filling both position argument
						// pairs of the plot.
						new _DisplayPlotSTICCS(imp1,deltaT, stateA, title,times, peak_channel_1,	peak_1, absci_1, ordin_1, absci_1, ordin_1, pixel_size, pixel_size);
					}
					if (channel_state2) {
						title = "Channel B";
						new _DisplayPlotSTICCS(imp2,deltaT, stateB,title, times, peak_channel_2,peak_2, absci_2, ordin_2, absci_2, ordin_2,	pixel_size, pixel_size);
					}
					if (channel_state_combine) {
						title = "Channel AB";
						new _DisplayPlotSTICCS(imp1,deltaT, stateAB, title, times,	peak_channel_combine, peak_combine,	absci_combine, ordin_combine, absci_combine,ordin_combine, pixel_size, pixel_size);
					}
				} //end of Paramdialog
			}
		}
	}
}
