/*
 * Computes a space-time correlation stack from a rectangular region of consecutive image slices,
 * all inside the constructor. FFT() first transforms each selected slice, with optional per-pixel
 * background subtraction, and keeps the transforms in data. Then, for each time lag tau, it
 * multiplies the conjugate transform of slice pair by the transform of slice pair+tau,
 * inverse-transforms the product, normalizes it and averages over every pair. Each lag's averaged
 * map becomes one slice of acfStack and one plane of image, and its maximum goes to max_lag_corr.
 * The getters only return these results, which are filled once the constructor returns.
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

    public class _FourierTransforme {

	  int progress, h, w, xOffset,yOffset, firstSelect, nbrImageSelect;
	  boolean removeState;
	  double[][] intensity;
	  double[] iavs;
	  ImageStack stack, acfStack;
	  double max;
	  double[] max_lag_corr;
	  /**
	   * Indexed [x][y][tau], holding the same averaged maps as acfStack.
	   */
	  double[][][] image;

	  public _FourierTransforme(int h, int w,
		    int xOffset,int yOffset,int firstSelect, int nbrImageSelect,
		    boolean removeState, double[][] intensity, double[] iavs,
		    ImageStack stack) {
		this.h = h;
		this.w = w;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.firstSelect = firstSelect;
		this.nbrImageSelect = nbrImageSelect;
		this.removeState = removeState;
		this.intensity = intensity;
		this.iavs = iavs;
		this.stack= stack;

		FFT();
	  }

	  private void FFT() {
		progress=0;
		double newAcc;
		// Transform of every selected slice, indexed [x][y][slice], kept for the pairing loop.
		ComplexNum[][][] data = new DoublePrecComplNum[w][h][nbrImageSelect];
		// One-plane work buffer, reused for each forward and inverse transform.
		ComplexNum[][][] temporal = new DoublePrecComplNum[w][h][1];
		acfStack = new ImageStack(w, h);
		double[] newIavs = new double[nbrImageSelect];
		for (int i=0; i<nbrImageSelect; i++){ //loop on files
		  progress++;
		  IJ.showStatus("The FFT calculating...  "+progress+"/"+nbrImageSelect);
		  // ImageStack slices are numbered from 1, so firstSelect is the stack number of the first
		  // selected slice.
		  ImageProcessor pixels = stack.getProcessor((i+firstSelect)); //get the processor of slice
		  newAcc = 0;
		  for (int y=0; y<h; y++){ // copy the slice into the complex array
			for (int x=0; x<w; x++){
			  double value = pixels.getPixel(x+xOffset, y+yOffset); //get the intensity value of pixel (x,y)
			  // The background map is subtracted, rounded and clamped at 0. newAcc is summed only
			  // here, so newIavs is used only in this mode and iavs otherwise.
			  if (removeState) {
				  value=Math.round(value-intensity[x][y]);
				  if (value < 0) value = 0;
				  newAcc += value;
			  }
			  temporal[x][y][0] = new DoublePrecComplNum(value,0.0);
			}
		  }
		  newIavs[i] = newAcc/(w*h);
		  FFT3D f=new DoublePrecFFT3D(temporal);
		  f.fft();
		  for (int y=0; y<h; y++){ // keep the transform of this slice
			for (int x=0; x<w; x++){
			  data[x][y][i] = temporal[x][y][0];
		  }}
		}
		progress=0;
		// N, the pixel count of the region.
		double newNbrPixels =h*w;
		max_lag_corr = new double[nbrImageSelect];
		image = new double [w][h][nbrImageSelect];
		FloatProcessor fip;
		for (int tau=0; tau<nbrImageSelect; tau++){
		  progress++;
		  double moyen[][] = new double[w][h];
		  // Pairs run from 0 to nbrImageSelect - tau - 1, so lag tau averages nbrImageSelect - tau
		  // pairs.
		  for (int pair = 0; pair < nbrImageSelect-tau; pair++){
			IJ.showStatus("The cross-correlation calculating...  "+progress+"/"+nbrImageSelect);
			double normalizationFactor;
			if (removeState) {
			  normalizationFactor = newNbrPixels*newIavs[pair]*newIavs[pair+tau];
			} else {
			  normalizationFactor = newNbrPixels*iavs[pair]*iavs[pair+tau];
			}
			for (int y=0; y<h; y++){
			  for (int x=0; x<w; x++){
				// conj(F_pair) * F_(pair+tau) * N: real part ar*br + ai*bi, imaginary part ar*bi -
				// br*ai. New cells keep the last slice's transform, whose cells temporal holds,
				// intact.
				temporal[x][y][0] = new DoublePrecComplNum(
				((data[x][y][pair].getRealValue()*data[x][y][pair+tau].getRealValue() +
				data[x][y][pair].getImagValue()*data[x][y][pair+tau].getImagValue())*newNbrPixels),
				((data[x][y][pair].getRealValue()*data[x][y][pair+tau].getImagValue() -
				data[x][y][pair+tau].getRealValue()*data[x][y][pair].getImagValue())*newNbrPixels));
			  }
			}
			FFT3D fftLag = new DoublePrecFFT3D(temporal);
			fftLag.setData(temporal);
			fftLag.ifft();
			temporal= fftLag.getData();
			for (int y=0; y<h; y++){
			  for (int x=0; x<w; x++){
				// Dividing by N times the two mean intensities and subtracting 1 maps uncorrelated
				// intensity to 0. For example, a raw value equal to the normalization factor gives
				// 0, and twice it gives 1.
				temporal[x][y][0].setValue(temporal[x][y][0].getRealValue() /normalizationFactor-1.0, 0.0);
			  }
			}
          fftLag.setData(temporal);
          temporal = fftLag.getRearrangedDataReferences();
          for (int y=0; y<h; y++){
            for (int x=0; x<w; x++){
              moyen[x][y] = moyen[x][y] + temporal[x][y][0].getRealValue();
            }
          }
		}
		fip = new FloatProcessor(w,h);
		for (int y=0; y<h; y++){ //average over the pairs and store the result for this lag
          for (int x=0; x<w; x++){
			moyen[x][y] = moyen[x][y]/(nbrImageSelect-tau);
			image[x][y][tau]=moyen[x][y];
			fip.putPixelValue(x, y, moyen[x][y]);
		  }
		}
		// Because max starts at 0, a lag whose map is entirely negative reports 0.
		max=0;
		for (int y=0; y<h; y++){
		  for (int x=0; x<w; x++){
			if (moyen[x][y] >= max)  max = moyen[x][y]; //search max in the ACF for each lag
		  }
		}
		max_lag_corr[tau] = max;
		// Slices are added in lag order, so slice tau+1 of the stack holds lag tau.
		acfStack.addSlice("Slice "+tau, fip);
	  }
		}

		public ImageStack getStack(){
		return acfStack;
	  }

	  public double[] getMax(){
		  return max_lag_corr;
	  }

	  public double[][][] getImage(){
		  return image;
	  }

}
