/*
 * Computes, for two image channels, a spatial cross-correlation image for each frame lag, averaged
 * over all frame pairs at that lag. The constructor stores its inputs and runs FFT_Run at once, so
 * the getters are ready when it returns. FFT_Run first reads a window of each frame from both
 * stacks. It can subtract an intensity map from either channel, and it keeps each frame's 2D
 * Fourier transform. For each lag it multiplies the spectra of frames i and i+tau,
 * inverse-transforms the product, normalizes it by the means and collects the averages into a
 * stack, a 3D array and a per-lag maximum.
 */
package EvraVio;

import fftj.ComplexNum;
import fftj.DoublePrecComplNum;
import fftj.DoublePrecFFT3D;
import fftj.FFT3D;

import ij.IJ;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class _FourierTransforme2Channels{


	int progress;
	int height,width,xOffset1,yOffset1,first_select1,nbrImage_select1,xOffset2,yOffset2,first_select2;
	boolean removestate1,removestate2;
	/**
	 * Intensity maps are indexed [x][y] from the window corner and are used only when the matching
	 * removestate flag is set; iavs1 and iavs2 are indexed by frame and serve as divisors when the
	 * flag is off.
	 */
	double[][] intensity1,intensity2;
	double[] iavs1,iavs2;
	ImageStack stack1,stack2;
	ImageStack acfStack;
	double[] max_lag_corr_12;
	double[][][] image_12;
	double max_12;

	FFT3D fft1,fft2,fft_12;

	public _FourierTransforme2Channels(int height_,int width_,int xOffset1_,int xOffset2_,int yOffset1_,int yOffset2_,int first_select1_,int first_select2_,int nbrImage_select1_,boolean removestate1_,boolean removestate2_,double[][] intensity1_,double[][] intensity2_,double[] iavs1_,double[] iavs2_,ImageStack stack1_,ImageStack stack2_){
		height=height_;
		width=width_;
		xOffset1=xOffset1_;
		xOffset2=xOffset2_;
		yOffset1=yOffset1_;
		yOffset2=yOffset2_;

		first_select1=first_select1_;
		first_select2=first_select2_;
		nbrImage_select1=nbrImage_select1_;
		removestate1=removestate1_;
		removestate2=removestate2_;
		intensity1=intensity1_;
		intensity2=intensity2_;
		iavs1=iavs1_;
		iavs2=iavs2_;
		stack1=stack1_;
		stack2=stack2_;


		FFT_Run();
	}

	private void FFT_Run(){


		progress=0;
		ComplexNum[][][] data1;
		ComplexNum[][][] data2;
		ComplexNum[][][] data_12;
		ComplexNum[][][] temporal1;
		ComplexNum[][][] temporal2;
		ComplexNum[][][] temporal_12;

		// data1 and data2 keep every frame's spectrum for the lag pass, so memory grows with width
		// × height × frame count; the temporal arrays have depth 1, so each transform is a 2D
		// transform of one frame.
		data1=new DoublePrecComplNum[width][height][nbrImage_select1];
		data2=new DoublePrecComplNum[width][height][nbrImage_select1];
		data_12=new DoublePrecComplNum[width][height][nbrImage_select1];
		temporal1=new DoublePrecComplNum[width][height][1];
		temporal2=new DoublePrecComplNum[width][height][1];
		temporal_12=new DoublePrecComplNum[width][height][1];

		acfStack=new ImageStack(width,height);
		double[] NewIavs1=new double[nbrImage_select1];
		double[] NewIavs2=new double[nbrImage_select1];
		//Fill the temporal arrays with both channels

		for(int i=0;i<nbrImage_select1;i++){
			progress++;
			IJ.showStatus("The FFT calculating...  " + progress + "/" + nbrImage_select1);
			double NewAcc1=0,NewAcc2=0;
			double value1,value2;
			// ImageStack slices are 1-based, so frames
			// first_select..first_select+nbrImage_select1−1 must exist in both stacks.
			ImageProcessor pixels1=stack1.getProcessor(i+first_select1);
			ImageProcessor pixels2=stack2.getProcessor(i+first_select2);

			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					value1=pixels1.getPixel(x+xOffset1,y+yOffset1);
					if(removestate1==true){
						value1=Math.round(value1-intensity1[x][y]); //subtract the given intensity map, clamped at zero
						if(value1<0) value1=0;
						NewAcc1=NewAcc1+value1;
					}
					temporal1[x][y][0]=new DoublePrecComplNum(value1,0.0D);
				}
			}	
			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					value2=pixels2.getPixel(x+xOffset2,y+yOffset2);
					if(removestate2==true){
						value2=Math.round(value2-intensity2[x][y]); //subtract the given intensity map, clamped at zero
						if(value2<0) value2=0;
						NewAcc2=NewAcc2+value2;
					}
					temporal2[x][y][0]=new DoublePrecComplNum(value2,0.0D);
					temporal_12[x][y][0]=new DoublePrecComplNum(0.0D,0.0D);
				}
			}		
			
			
			// The sums stay zero when removal is off, and NewIavs is then never read; for example,
			// a 4×4 window whose subtracted values sum to 32 gives a mean of 2.
			NewIavs1[i]=(NewAcc1/(width*height));
			NewIavs2[i]=(NewAcc2/(width*height));

			//FFT of both channels
			fft1=new DoublePrecFFT3D(temporal1);
			fft2=new DoublePrecFFT3D(temporal2);
			fft_12=new DoublePrecFFT3D(temporal_12);
			fft1.fft();
			fft2.fft();
			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					data1[x][y][i]=temporal1[x][y][0];
					data2[x][y][i]=temporal2[x][y][0];
				}
			}
		}
		progress=0;
		double newNbrPixels=height*width;


		double[][] moyen_12;//mean cross-correlation per pixel over all frame pairs

		max_lag_corr_12=new double[nbrImage_select1];//maximum correlation for each lag
		image_12=new double[width][height][nbrImage_select1];

		//FFT cross-correlation for each lag
		for(int tau=0;tau<nbrImage_select1;tau++){
			progress++;
			moyen_12=new double[width][height];
			// Frame i is paired with frame i+tau. With 10 frames and tau 2 that is i = 0..7, 8
			// pairs, the same count used as the divisor below.
			for(int i=0;i<nbrImage_select1-tau;i++){
				IJ.showStatus("The Cross-correlation calculating...  " + progress + "/" + nbrImage_select1);	

				double normalizationFactor;
				
				// The divisor is pixel count × mean of frame i in channel 1 × mean of frame i+tau
				// in channel 2, taking the recomputed mean where a map was subtracted; a zero mean
				// gives a zero divisor.
				if(removestate1==true&&removestate2==true){
					normalizationFactor=newNbrPixels*NewIavs1[i]*NewIavs2[i+tau];
				}else if(removestate1==true){
					normalizationFactor=newNbrPixels*NewIavs1[i]*iavs2[i+tau];
				}else if(removestate2==true){
					normalizationFactor=newNbrPixels*iavs1[i]*NewIavs2[i+tau];
				}else{
					normalizationFactor=newNbrPixels*iavs1[i]*iavs2[i+tau];
				}
				for(int y=0;y<height;y++){
					for(int x=0;x<width;x++){
						// Forms conj(F1)·F2 times the pixel count: real part re1·re2+im1·im2,
						// imaginary part re1·im2−re2·im1; its inverse transform is the spatial
						// cross-correlation of the two frames.
						temporal_12[x][y][0].setValue((data1[x][y][i].getRealValue()*data2[x][y][i+tau].getRealValue()+data1[x][y][i].getImagValue()*data2[x][y][i+tau].getImagValue())*newNbrPixels,(data1[x][y][i].getRealValue()*data2[x][y][i+tau].getImagValue()-data2[x][y][i+tau].getRealValue()*data1[x][y][i].getImagValue())*newNbrPixels);
					}
				}


				fft_12.setData(temporal_12);
				fft_12.ifft();
				temporal_12=fft_12.getData();
				for(int y=0;y<height;y++){
					for(int x=0;x<width;x++){
						// After the division and the subtraction of 1, a value of 0 means no
						// correlation beyond the product of the means.
						temporal_12[x][y][0].setValue((temporal_12[x][y][0].getRealValue()/(normalizationFactor))-1.0D,0.0D);
					}
				}
				fft_12.setData(temporal_12);
				// The rearranged references move the zero-shift term from the corner toward the
				// centre before the pairs are summed.
				temporal_12=fft_12.getRearrangedDataReferences();	
						
				for(int y=0;y<height;y++){
					for(int x=0;x<width;x++){
						moyen_12[x][y]=moyen_12[x][y]+temporal_12[x][y][0].getRealValue();
					}

				}
	
				

			}
			FloatProcessor fip=new FloatProcessor(width, height);
			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					moyen_12[x][y]=moyen_12[x][y]/(nbrImage_select1-tau);//average correlation for each pixel over all frame pairs
					image_12[x][y][tau]=moyen_12[x][y];
					fip.putPixelValue(x, y, moyen_12[x][y]);
				}
			}

			max_12=0;

			for(int y =0; y<height; y++){
				for(int x =0; x<width; x++){
					if(moyen_12[x][y] >= max_12){
						max_12=moyen_12[x][y];
					}
				}
			}
			// Slice tau of acfStack, image_12[..][..][tau] and max_lag_corr_12[tau] all describe
			// the same lag.
			max_lag_corr_12[tau]=max_12;
			acfStack.addSlice("Slice "+tau, fip);
		}
	}

	public ImageStack getStack_combine() {
		return acfStack;
	}
	
	public double[] getMax() {
		return max_lag_corr_12;
	}
	
	public double[][][] getImage() {
		return image_12;
	}


}
