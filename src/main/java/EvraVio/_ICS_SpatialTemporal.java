/*
 * Computes a spatio-temporal image correlation over a rectangle or a horizontal or vertical line
 * ROI of the current ImageJ stack, then can fit each lag's correlation map. run transforms each
 * frame of the chosen range into the data array. For each lag it averages, over all frame pairs,
 * the normalised inverse transform of the pair's cross-power spectrum, which gives one ACF slice
 * per lag. It shows these slices as a stack and records each slice's peak. If the fit dialog asks
 * for it, a seven-parameter Gaussian fit is run on each slice except the last, with start values
 * taken from the peak, and the results are plotted against time. Most intermediate values are kept
 * in fields that run writes and later reads, so later steps depend on the earlier ones.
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
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Hashtable;

public class _ICS_SpatialTemporal extends _Correlation implements PlugIn {
	/**
	 * ROI size and top-left corner in image pixels; every pixel read adds xOffset and yOffset to
	 * ROI-relative coordinates.
	 */
	int w, h, xOffset, yOffset;
	/**
	 * One row per ACF slice, seven Gaussian parameters each, passed to the fitter as start values
	 * and read back after fit().
	 */
	double[][] fitParms;
	double[][] Parametre_Fit;
	String[] fitParmLabels;
	/**
	 * Frame interval from the range dialog, used as the time step of the plot.
	 */
	double deltaT;
	final static int GAUSSIAN = 0;
	int stackSize;

	/**
	 * First slice of the immobile filter, always 1, so that filter averages the whole stack and
	 * not only the chosen range.
	 */
	int first_1;

	int last;

	int nbrImages;

	int nbrImages1;

	boolean removestate;

	boolean removeborder;

	double[] Fit_val_max_correlation;
	/**
	 * Mean ROI intensity of each frame in the chosen range.
	 */
	double[] iavs;
	double iavAvg;
	double iav;
	int progress;
	/**
	 * Per-pixel temporal mean, indexed by ROI-relative x and y.
	 */
	double[][] intensity;
	double sum;
	float max_val;
	float min_val;
	double[] NewIavs;
	double NewAcc;
	double newNbrPixels;
	double normalizationFactor;
	/**
	 * Peak of each lag's averaged map; it is never below 0 because the search starts from 0.
	 */
	double[] max_lag_corr;
	/**
	 * Averaged correlation maps indexed [x][y][lag].
	 */
	double[][][] image;
	double[][] moyen;
	int CcoorX;
	int CcoorY;
	double max;
	int xMaxCoord;
	int yMaxCoord;
	double[] times;
	double[] max_lag_corrs;
	double sizeTime;
	int comptor;
	int coorX;
	int coorY;
	int centreX;
	int centreY;
	double pixel_max;
	/**
	 * One ACF slice laid out as [x][y] for the fitter.
	 */
	double[][] quad;
	float fit_min;
	float fit_max;
	double bwidth;
	double goodnessFit;
	double xres;
	double yres;
	int whichFitEqn;
	boolean[] whichVars;
	boolean CancelOption = true;
	boolean stateSTICS_Local = false;
	int nbrParmsGauss;
	float[][] slice2D;
	float[] slice;
	int nbr;
	int first;
	double StopCoorX;
	double StopCoorY;
	double StartCoorX;
	double StartCoorY;
	double[] Fit_absci;
	double[] Fit_ordin;
	double[] absci;
	double[] ordin;
	double resolutionX;
	double resolutionY;
	Hashtable<Object, Object> params;

	public void run(String arg) {
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.error("No image");
			return;
		}
		width = imp.getWidth();
		heigh = imp.getHeight();
		Calibration cal = imp.getCalibration();
		// Calibration is copied into shared static fields of EvraVio_2 for use outside this class.
		EvraVio_2.PixelResolutionX = cal.pixelWidth;
		EvraVio_2.PixelResolutionY = cal.pixelHeight;
		EvraVio_2.FrameInterval = cal.frameInterval;
		

		Roi roi = imp.getRoi();
		if (roi == null) {
			// With no ROI, a full-frame rectangle is set on the image itself.
			roi = new Roi(0, 0, imp.getWidth(), imp.getHeight());
			imp.setRoi(roi);
		}
		if (roi.getType() == Roi.RECTANGLE) {
			Rectangle r = roi.getBounds();
			xOffset = r.x;
			yOffset = r.y;
			w = r.width;
			h = r.height;
		} else if (roi.getType() == Roi.LINE) {
			// Only horizontal or vertical lines are accepted, starting at the left or top end and
			// one pixel thick. For example, x1=10, x2=20 or x1=20, x2=10 gives xOffset=10, w=10
			// and h=1.
			xOffset = ((Line) roi).x1;
			yOffset = ((Line) roi).y1;
			int x2 = ((Line) roi).x2;
			int y2 = ((Line) roi).y2;

			if (yOffset == y2) {
				w = Math.abs(x2 - xOffset);
				h = 1;
				xOffset = Math.min(xOffset, x2);
			} else if (xOffset == x2) {
				h = Math.abs(y2 - yOffset);
				w = 1;
				yOffset = Math.min(yOffset, y2);
			} else {
				IJ.error("Diagonal lines not allowed!");
				return;
			}
		} else {
			IJ.error("ROI must be a rectangle or line");
			return;
		}
		stackSize = imp.getStackSize();
		first_1 = 1;
		last = stackSize;
		this.removestate = false;
		this.removeborder = false;
		nbrImages1 = last - first_1 + 1;
		// A single-slice image leaves nbrImages at 0 and is refused below, like a one-frame range.
		nbrImages = 0;
		if (stackSize > 1) {
			_RangeDialogICS rd = new _RangeDialogICS(deltaCancel, imp, 1, imp
					.getStackSize());
			if (rd.wasCanceled())
				return;
			first = rd.getFirst();
			last = rd.getLast();
			nbrImages = last - first + 1;
			deltaT = rd.getTime();
			this.removestate = rd.getRemovestate();
			this.removeborder = rd.getRemoveborder();
		}
		if (nbrImages < 2) {
			IJ.error("This really isn't useful for only one image.");
			return;
		}

		// One entry per lag 0..nbrImages-2. The last lag, a single frame pair, is left out.
		Fit_val_max_correlation = new double[nbrImages - 1];
		Fit_absci = new double[nbrImages - 1];
		Fit_ordin = new double[nbrImages - 1];
		absci = new double[nbrImages - 1];
		ordin = new double[nbrImages - 1];

		ImageStack stack = imp.getStack();

		// calcul intensite
		iavs = new double[nbrImages];

		iavAvg = 0;
		// Mean over the ROI per frame; for example, a 4x2 ROI whose pixels sum to 80 gives 10.
		for (int i = 0; i < nbrImages; i++) {
			ImageProcessor pixels = stack.getProcessor(i + first);
			iav = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					iav += pixels.getPixel(x + xOffset, y + yOffset);
				}
			}
			iavs[i] = iav / (w * h);
			iavAvg += iavs[i];
		}
		iavAvg = iavAvg / nbrImages;

		progress = 0;

		// Immobile filter
		intensity = new double[w][h];
		// Per-pixel temporal mean over the whole stack. It is subtracted from each frame below.
		if (removestate) {
			sum = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					progress++;
					IJ.showStatus("immobile filtering...  ");
					for (int i = 0; i < nbrImages1; i++) {
						ImageProcessor pixels = stack.getProcessor(i + first_1);
						sum = sum + pixels.getPixel(x + xOffset, y + yOffset);
					}
					// For example, four slices with values 2, 4, 6 and 8 at one pixel give 5.
					intensity[x][y] = sum / nbrImages1;
					sum = 0;
				}
			}
		}
		max_val = Float.MIN_VALUE;
		min_val = Float.MAX_VALUE;
		// Holds each frame's transform, with the frame index as the third dimension.
		ComplexNum[][][] data = new DoublePrecComplNum[w][h][nbrImages];

		// Single-plane buffer reused for every forward and inverse transform.
		ComplexNum[][][] temporal = new DoublePrecComplNum[w][h][1];
		// do The STICS 3rd step
		ImageStack acfStack = new ImageStack(w, h);
		NewIavs = new double[nbrImages];
		double[] counts = new double[nbrImages];
		progress = 0;
		int count = 0;
		for (int i = 0; i < nbrImages; i++) {
			progress++;
			IJ.showStatus(" FFT Computation...  " + progress + "/" + nbrImages);
			ImageProcessor pixels = stack.getProcessor(i + first);
			NewAcc = 0;
			count = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					double value = pixels.getPixel(x + xOffset, y + yOffset);
					// The immobile mean is subtracted, rounded and clipped at 0. With border
					// removal, count is the number of pixels left positive, and NewIavs[i] is
					// their mean.
					if (removestate) {
						value = Math.round(value - intensity[x][y]);
						if (value < 0)
							value = 0;
					}
					if (removeborder) {
						if (value > 0)
							count++;
						NewAcc += value;
					}
					temporal[x][y][0] = new DoublePrecComplNum(value, 0);
				}
			}
			// Border Pixel correction
			NewIavs[i] = NewAcc / count;
			counts[i] = count;
			// A 3D transform on a depth-1 array, so it acts on the single ROI plane; the result is
			// read back from temporal.
			FFT3D fft = new DoublePrecFFT3D(temporal);
			fft.fft();
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Only references are stored, and the next frame fills temporal with new
					// objects, so each frame keeps its own entries.
					data[x][y][i] = temporal[x][y][0];
				}

			}
		}
		// step 4 of The STICS
		newNbrPixels = h * w;
		max_lag_corr = new double[nbrImages];
		image = new double[w][h][nbrImages];
		progress = 0;

		for (int tau = 0; tau < nbrImages; tau++) {
			progress++;
			// Reset for each lag, then summed over all of that lag's frame pairs.
			moyen = new double[w][h];

			for (int pair = 0; pair < nbrImages - tau; pair++) {
				IJ.showStatus("The STICS Calculating...  " + progress + "/"
						+ nbrImages);

				// With border removal, this uses the geometric mean of the two frames' counts and
				// the foreground means. Otherwise it uses the ROI pixel total and the ROI means.
				if (removeborder) {
					normalizationFactor = Math.sqrt(counts[pair] * counts[pair + tau]) * NewIavs[pair]
							* NewIavs[pair + tau];
				} else {
					// For example, 100 pixels with frame means 10 and 20 give 100*10*20 = 20000.
					normalizationFactor = newNbrPixels * iavs[pair]
							* iavs[pair + tau];
				}

				// product of the transform with its conjugate
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// Cross-power spectrum conj(A)·B of frames pair and pair+tau, scaled by
						// w*h. Its inverse transform is their spatial cross-correlation. New cells
						// keep the last frame's transform, whose cells temporal holds, intact.
						temporal[x][y][0] = new DoublePrecComplNum((data[x][y][pair]
								.getRealValue()
								* data[x][y][pair + tau].getRealValue() + data[x][y][pair]
								.getImagValue()
								* data[x][y][pair + tau].getImagValue())
								* newNbrPixels, (data[x][y][pair]
								.getRealValue()
								* data[x][y][pair + tau].getImagValue() - data[x][y][pair
								+ tau]
								.getRealValue()
								* data[x][y][pair].getImagValue()) * newNbrPixels);
					}
				}
				// ifft

				FFT3D fft = new DoublePrecFFT3D(temporal);
				fft.setData(temporal);
				// Brings the cross-power spectrum back to the spatial domain as a
				// cross-correlation map.
				fft.ifft();
				temporal = fft.getData();

				// Normalisation using the product of two image spatial average
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// A raw value equal to normalizationFactor becomes 0, and one twice as
						// large becomes 1; the imaginary part is dropped.
						temporal[x][y][0].setValue(temporal[x][y][0]
								.getRealValue()
								/ normalizationFactor - 1f, 0);
					}
				}
				fft.setData(temporal);
				// Quadrants are reordered so that zero shift sits near the map centre, which the
				// peak search and the fit's centre offset rely on.
				temporal = fft.getRearrangedDataReferences();
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						moyen[x][y] = moyen[x][y]
								+ temporal[x][y][0].getRealValue();

					}
				}

			}
			// normalisation de moyen
			FloatProcessor fip = new FloatProcessor(w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Average over the nbrImages - tau pairs of this lag. The last lag has one pair.
					moyen[x][y] = moyen[x][y] / (nbrImages - tau);
					image[x][y][tau] = moyen[x][y];
					fip.putPixelValue(x, y, moyen[x][y]);
				}
			}

			// Position max value computed by the Spatio-Temporal cross
			// CORRELATION
			CcoorX = 0;
			CcoorY = 0;
			max = 0;

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Because of >=, a tie goes to the last pixel scanned; if every value is
					// negative, max stays 0 and the coordinates stay 0.
					if (moyen[x][y] >= max) {
						max = moyen[x][y];
						CcoorX = x + xOffset;
						CcoorY = y + yOffset;
					}
				}
			}
			max_lag_corr[tau] = max;
			acfStack.addSlice("Slice " + tau, fip);
			xMaxCoord = 0;
			yMaxCoord = 0;

			// The sample cell is w/2+1 and h/2+1 on each axis longer than one pixel, for example
			// 33 for w=64; temporal holds this lag's last pair.
			if (w != 1)
				xMaxCoord = w / 2 + 1;
			if (h != 1)
				yMaxCoord = h / 2 + 1;
			if (temporal[xMaxCoord][yMaxCoord][0].getRealValue() > max_val) {
				max_val = (float) temporal[xMaxCoord][yMaxCoord][0]
						.getRealValue();
			}
			if (temporal[0][0][0].getRealValue() < min_val) {
				min_val = (float) temporal[0][0][0].getRealValue();
			}

		}
		// One slice per lag, from 0 to nbrImages-1.
		ImagePlus acfImp = new ImagePlus("ACF of " + imp.getTitle(), acfStack);
		acfImp.show();
		// Plot: x et y
		times = new double[nbrImages - 1];
		max_lag_corrs = new double[nbrImages - 1];
		sizeTime = deltaT;

		for (int i = 0; i < nbrImages - 1; i++) {
			// For example, deltaT 0.5 gives times 0, 0.5 and 1.0.
			times[i] = i * sizeTime;
			max_lag_corrs[i] = max_lag_corr[i];
		}

		// fin Plot

		ImageStack tmpStack = acfImp.getStack();
		_FitParamDialogICS fpd = new _FitParamDialogICS(imp, CancelOption,
				this.stateSTICS_Local, w);
		// Cancelling here ends run after the ACF stack has been shown.
		if (fpd.wasCanceled())
			return;
		if (fpd.StateFit()) {

			quad = new double[w][h];
			fit_min = Float.MAX_VALUE;
			fit_max = Float.MIN_VALUE;
			resolutionX = fpd.getXresolution(); 
			resolutionY = fpd.getYresolution(); 
			xres = resolutionX;
			yres = resolutionY;
			bwidth = fpd.getRadius();
			goodnessFit= fpd.getError(); 
			
			whichFitEqn = fpd.StateEquationFit();
			// Every equation choice reaches this branch, because default shares the GAUSSIAN case.
			switch (whichFitEqn) {
			case GAUSSIAN:
			default:
				nbrParmsGauss = 7;
				fitParms = new double[tmpStack.getSize()][nbrParmsGauss];
				Parametre_Fit = new double[tmpStack.getSize()][nbrParmsGauss];
				// Flags the first six parameters true and Iavg, the seventh, false.
				whichVars = new boolean[] { true, true, true, true, true, true,
						false };

				fitParmLabels = new String[] { "g(0,0,0)", "g∞", "ω1", "ω2",
						"abscissaX", "ordinateY", "Iavg" };
				slice2D = new float[tmpStack.getSize()][w * h];
                progress = 0;
				// Stops before the last ACF slice, which has a single pair. Stack slices are 1-based.
				for (int k = 0; k < tmpStack.getSize() - 1; k++) { 
				  progress++;
					IJ.showStatus("The STICS fitting...  " + progress + "/"
							+ nbrImages);

					ImageProcessor fitIp = tmpStack.getProcessor(k + 1).duplicate();
					if (fitIp.getMin() < fit_min)
						fit_min = (float) fitIp.getMin();
					if (fitIp.getMax() > fit_max)
						fit_max = (float) fitIp.getMax();
					// The cast holds because every ACF slice is a FloatProcessor, whose pixels are
					// row-major.
					slice = (float[]) fitIp.getPixels();
					for (int i = 0; i < w * h; i++) {
						slice2D[k][i] = slice[i];
					}
					comptor = 0;
					for (int j = 0; j < h; j++) {
						for (int i = 0; i < w; i++) {
							// Converts from row-major order: cell (i, j) is slice[j*w + i].
							quad[i][j] = slice[comptor];
							comptor++;
						}
					}
					// Start values: the amplitude is the lag's peak, the offset is 0.001 and both
					// widths are the dialog radius.
					fitParms[k][0] = max_lag_corr[k];
					fitParms[k][1] = 0.001;
					fitParms[k][2] = bwidth;
					fitParms[k][3] = bwidth;
					coorX = 0;
					coorY = 0;
					// ROI centre in image pixels; for example, xOffset 10 and w 64 give 42.
					centreX = (xOffset + (xOffset + w)) / 2;
					centreY = (yOffset + (yOffset + h)) / 2;
					pixel_max = 0;
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							if (image[x][y][k] >= pixel_max) {
								pixel_max = image[x][y][k];
								coorX = x + xOffset;
								coorY = y + yOffset;
							}
						}
					}
					// Start position in calibrated units; for example, xres 0.1, a peak at 45 and
					// a centre at 42 give 0.05 + 0.3 = 0.35.
					fitParms[k][4] = ((xres / 2)+(coorX-centreX)*xres);
					fitParms[k][5] = ((yres / 2)+(coorY-centreY)*yres);
					// Uses the mean intensity of frame k, indexed like the lag.
					fitParms[k][6] = iavs[k];
					_Fitter_2D_STICS fitt = new _Fitter_2D_STICS(quad,
							xres, yres, whichFitEqn, fitParms[k],	whichVars);
					fitt.fit();
					// The fitted values are read back from fitParms[k]; Fit_absci and absci
					// receive the same value, as do Fit_ordin and ordin.
					Fit_val_max_correlation[k] = fitParms[k][0];
					Fit_absci[k] = fitParms[k][4];
					Fit_ordin[k] = fitParms[k][5];
					absci[k] = fitParms[k][4];
					ordin[k] = fitParms[k][5];

				}
				// Plots the measured peaks and the fitted amplitude and position against time.
				new _DisplayPlotSTICCS(imp, deltaT, 1, imp.getTitle(), times,
						max_lag_corrs, Fit_val_max_correlation, Fit_absci,
						Fit_ordin, absci, ordin,xres,yres);
				break;
			}
		}

	}

	/**
	 * Full image size.
	 */
	int width;
	int heigh;
	/**
	 * Passed to the range dialog.
	 */
	int deltaCancel=2;
}
