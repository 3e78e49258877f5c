/*
 * Fits a two-dimensional model surface, a Gaussian or a RICS correlation form, to image pixel
 * values by Levenberg-Marquardt least squares, either as an ImageJ plugin or from other code. The
 * no-argument constructor reads the active ROI into data and asks the user for settings and
 * starting values, while the array constructor takes these directly. Both build whichVars, the
 * indices of the free parameters, and a quarter-disc mask of points around the origin. fit()
 * repeats cf2d, which calls fitRegion to sum chi-square, gradient and curvature over masked points
 * using func and the numerical derivatives of fd2d, until chi-square stops falling; ap then holds
 * the result, which the fillFitFunc and fitArray methods turn into sampled surfaces.
 */
package EvraVio;

import Jama.Matrix;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Rectangle;

public class _Fitter_2D implements PlugIn {

	boolean DEBUG = false;
	
	boolean CRAZY_DEBUG_Fit = false;					// prints the full fitted array after fitting
	boolean CRAZY_DEBUG = false;						// prints per-point fit details (very large output)
	
	/**
	 * Filled only when CRAZY_DEBUG_Fit is set, with the model value at every pixel after fitting.
	 */
	double[][] corfit2d;								// Crazy Debug: size of data[][]
	
	/**
	 * Upper bound on cf2d calls in fit(); reaching it without convergence reports an error but
	 * keeps the last accepted parameters.
	 */
	final int MAX_ITERATIONS = 200;
	/**
	 * The fit stops once an accepted step lowers chi-square by less than this amount.
	 */
	final double EPSILON = 1.0E-07;						// Levenberg-Marquardt Method

	/**
	 * Output grids of the fitArray methods; fit_2radius is allocated only by the array
	 * constructor.
	 */
	double[][] fit_2radius, fit_2radiusRICS;
	
	/**
	 * Radius, in pixels, of the quarter disc of lags that setMask marks for fitting; it must not
	 * exceed w or h.
	 */
	int npts;
	/**
	 * Physical size of one pixel step in x and y; fit() multiplies pixel indices by these to get
	 * the coordinates passed to func.
	 */
	double xres, yres;
	
	int w, h;
	/**
	 * Number of points at the start of row x=0 that setMask leaves out of the fit.
	 */
	int expts;
	/**
	 * Top-left corner of the ROI in the source image, used to read pixels and to place the fitted
	 * surface back.
	 */
	int xOffset, yOffset;
	
	static final int GAUSSIAN = 0;
	static final int RICS = 1;
	
	static final String[] EQ_LABELS = new String[] {
		"Gaussian",
		"RICS"
	};
	
	/**
	 * Selects the branch of func, and so the meaning of every entry in ap.
	 */
	int FIT_EQ = GAUSSIAN;
	
	/**
	 * Parameter count for the chosen equation, reset by initializeParams from getNbrParams.
	 */
	int NBR_PARAMS = 4;
	String[] labels;
	boolean[] isVariable;
	
	/**
	 * Current parameter values; cf2d overwrites the free entries in place when a step is accepted,
	 * so after fit() this holds the result.
	 */
	double[] ap;

	/**
	 * Indices into ap of the free parameters, in ascending order; alpha, beta and deriv are
	 * indexed by position in this array. Stays null if a constructor returns early, which makes
	 * run do nothing.
	 */
	int[] whichVars;
	
	/**
	 * Pixel values indexed [x][y], with [0][0] at the lag origin.
	 */
	double[][] data;
	/**
	 * True where a pixel takes part in chi-square; set by setMask.
	 */
	boolean[][] mask;
	int pointCount = 0;
	
	ImagePlus imp;
	
	/**
	 * Reads the ROI, or the whole image when none is set, into data, then gathers settings through
	 * two dialogs.
	 */
	public _Fitter_2D() {
		imp = WindowManager.getCurrentImage();
		if (imp==null) {
			IJ.error("No image");
			return;
		}	
		Roi roi = imp.getRoi();
		if (roi==null) {
			roi = new Roi(0, 0, imp.getWidth(), imp.getHeight());
			imp.setRoi(roi);
		}
		Rectangle r = roi.getBoundingRect();
		xOffset = r.x;
		yOffset = r.y;
		w = r.width;
		h = r.height;
		data = new double[w][h];
		
		ImageProcessor ip = imp.getProcessor();
		for (int y=0; y<h; y++)
			for (int x=0; x<w; x++)
				data[x][y] = ip.getPixelValue(x+xOffset ,y+yOffset);
		
		// Assuming that the maximum number of points is w or h, whichever is smaller
		GenericDialog gd_pts = new GenericDialog("Points in Fitting?", IJ.getInstance());
		gd_pts.addNumericField("Number of points in Fitting? (max="+ ((w > h) ? h : w) + ")", 10d, 3);
		gd_pts.addNumericField("Number of points to exclude?", 0d, 3);
		gd_pts.addNumericField("X Resolution (\u03BCm)?", 0.1d, 8);
		gd_pts.addNumericField("Y Resolution (\u03BCm)?", 0.1d, 8);
		gd_pts.addChoice("Which Fit Equation?", EQ_LABELS, EQ_LABELS[GAUSSIAN]);
		gd_pts.showDialog();
		if (gd_pts.wasCanceled()) return;
		npts = (new Double(gd_pts.getNextNumber())).intValue();
		// Returning here leaves whichVars null, so run skips the fit; the same holds for both
		// cancel paths.
		if (npts > w || npts > h) {
			IJ.error("Cannot fit more points than there are in the image!");
			return;
		}
		expts = (new Double(gd_pts.getNextNumber())).intValue();
		xres = gd_pts.getNextNumber();
		yres = gd_pts.getNextNumber();
		FIT_EQ = gd_pts.getNextChoiceIndex();
		
		// Must follow reading FIT_EQ, since labels, ap and the default free flags depend on the
		// chosen equation.
		initializeParams();
		mask = new boolean[w][h];
		setMask();
		
		GenericDialog gd = new GenericDialog("2D Fitter", IJ.getInstance());
		for (int i=0; i < NBR_PARAMS; i++)
			gd.addNumericField("Value for "+labels[i]+"?: ", 0.0d, 6);
		gd.addMessage("Which are variables?");
		gd.addCheckboxGroup(2,4,labels,isVariable);
		
		gd.showDialog();
		if (gd.wasCanceled()) return;
		
		// Values and checkboxes come back in the order they were added, so parameter i reads its
		// value and then its flag.
		int nbrVars = 0;
		for (int i=0; i<NBR_PARAMS; i++) {
			ap[i] = gd.getNextNumber();
			isVariable[i] = gd.getNextBoolean();
			if (isVariable[i]) nbrVars++;
		}
		
		if (DEBUG) {
			for (int i=0; i<NBR_PARAMS; i++)
				System.out.println(labels[i] + " (" + isVariable[i] + "): " + ap[i]);
		}
		
		// Packs the checked parameter indices; for RICS with the default checks this gives {0, 1,
		// 6}.
		int counter = 0;
		whichVars = new int[nbrVars];
		for (int i=0; i<NBR_PARAMS; i++) {
			if (isVariable[i])
				whichVars[counter++] = i;
		}
	}
	
	
	/**
	 * Builds a fitter for use from code: data is indexed [x][y], ap supplies starting values and
	 * is updated in place by fit(), and isVar marks which ap entries may vary. Errors return early
	 * with whichVars left null.
	 */
	public _Fitter_2D(double[][] data, int npts, double xres, double yres, int whichEqn, double[] ap, boolean[] isVar, int expts) {
		this.data = data;
		w = data.length;
		h = data[0].length;
		fit_2radius = new double[w][h];
		
		// 	Assuming that the maximum number of points is w or h, whichever is smaller
		if (npts > w || npts > h) {
			IJ.error("Cannot fit more points than there are in the image!");
			return;
		}
		this.npts = npts;
		this.xres = xres;
		this.yres = yres;
		this.ap = ap;
		this.expts = expts;
		
		FIT_EQ = whichEqn;
		int counter = 0;
		for (int i=0; i<isVar.length; i++)
			if (isVar[i]) counter++;
		// Only the ap length is checked per equation; whichVars gets one slot per true entry of
		// isVar.
		switch (whichEqn) {
			case GAUSSIAN:
				if (ap.length < 4) {
					IJ.error("Need more space for the results");
					return;
				}
				whichVars = new int[counter];
				break;
			case RICS:
				if (ap.length < getNbrParams(RICS)) {
					IJ.error("Need more space for the results");
					return;
				}
				whichVars = new int[counter];
				break;
		}
			counter = 0;
			for (int i=0; i < isVar.length; i++) {
				if (isVar[i])
					whichVars[counter++] = i;
			}
			
		mask = new boolean[w][h];
		setMask();
	}
	
	
	public void run(String arg) {
		// A null whichVars means the constructor was cancelled or failed.
		if (whichVars == null) return;
		fit();
		ImagePlus fitImp = imp.createImagePlus();
		// The fitted image is a float copy of the whole source, so pixels outside the ROI keep
		// their values while the ROI area is overwritten.
		ImageProcessor fitIp = imp.getProcessor().duplicate().convertToFloat();
		
		// The model is written at the ROI offset over w by h pixels, with coordinate zero at the
		// ROI's top-left corner.
		fillFitFunc((float[])fitIp.getPixels(), ap, 
			fitIp.getWidth(), fitIp.getHeight(), w, h, xres, yres, xOffset, yOffset);
			
		fitImp.setProcessor("Fitted Image", fitIp);
		fitImp.show();
		
		String s = "";
		for (int i=0; i<NBR_PARAMS; i++)
			s += labels[i]+": "+ap[i]+"\n";
		new TextWindow("Fit Results for "+imp.getTitle(), s, 400, 500);
	}
	
	public void fit() {
	
		// Coordinates start at zero, so pixel (i, j) of data stands for the lag (i*xres, j*yres);
		// with xres 0.1, data[3][0] is fitted at x = 0.3.
		double[] xf = new double[w];
		double[] yf = new double[h];
		
		//propagating single dimension
		for (int i=0; i < xf.length; i++) {
			xf[i] = i*xres;
		}
		for (int i=0; i < yf.length; i++) {
			yf[i] = i*yres;
		}
		
		// All weights are 1, so chi-square is a plain sum of squared residuals.
		double[] sigmai = new double[w];
		for (int j=0; j < sigmai.length; j++) sigmai[j] = 1.0;
	
		// One-element arrays let cf2d carry chi-square, the first-call flag and lambda from one
		// iteration to the next.
		double[] chisqr = new double[1];
		boolean[] isFirstTime = new boolean[] {true};
		
		int counter = 0;
		double[] lamda = new double[] {0.001};
		double[][] alpha = new double[whichVars.length][whichVars.length];
		double[] beta = new double[whichVars.length];
		
		boolean converged;
		// Post-increment means a run that never converges leaves counter at 201, which triggers
		// the error below; converging on the 200th try leaves it at 200.
		while ((counter++) < MAX_ITERATIONS) {
			if (DEBUG) System.out.println("------------ Iteration "+counter+" -----------------------");
			if (DEBUG) System.err.println("AP: "+lazy(ap)+"\nXF: "+lazy(xf)+"\nYF: "+lazy(yf));	
			converged = cf2d(xf, yf, sigmai, chisqr, isFirstTime, lamda, alpha, beta);
			if (DEBUG) System.out.println("------------ End Iteration "+counter+" -----------------------");
			if (converged) {break;}
		}
		if (counter > MAX_ITERATIONS) IJ.error("No convergence!");
		
		
		if (CRAZY_DEBUG_Fit) {
			corfit2d = new double[w][h];
			for (int i=0; i<w; i++) {
				for (int j=0; j<h; j++) {
					corfit2d[i][j] = func(ap, xf[i], yf[j]);
					fit_2radius[i][j] = corfit2d[i][j];
				}
			}
			
			System.out.println("CORFIT2D: "+lazy2D(corfit2d));
			return;
		}
	}
	
	
	// One Levenberg-Marquardt step; returns true once chi-square stops improving
	private boolean cf2d(double[] xf, double[] yf, double[] sigmai, double[] chisqr_arr, boolean[] isFirstTime, double[] lamda, double[][] alpha, double[] beta) {
		// On the first call chi-square, alpha and beta are computed at the starting ap; later
		// calls reuse the values kept from the last accepted step.
		double oldChisqr = chisqr_arr[0];
		
		if (isFirstTime[0]) {
			double[] chisqr_tmp = new double[] {0.0};
			fitRegion(ap, sigmai, xf, yf, chisqr_tmp, beta, alpha);
			oldChisqr = chisqr_tmp[0];
			isFirstTime[0] = false;
		}
		
		
		if (DEBUG) {
			System.out.println(" ALPHA: "+lazy2D(alpha));
			System.out.println(" BETA: "+lazy(beta));
		}
		
		
		double[][] alphaTmp = new double[whichVars.length][whichVars.length];
		double[][] betaTmp2D = new double[whichVars.length][1];
		for (int j=0; j<whichVars.length; j++) {
			for (int k=0; k<whichVars.length; k++)	// PRESERVING THE ORIGINAL
				alphaTmp[j][k] = alpha[j][k];
			// Scaling only the diagonal by 1 + lambda moves the step between Gauss-Newton (small
			// lambda) and gradient descent (large lambda).
			alphaTmp[j][j] = alpha[j][j] * (1.0 + lamda[0]);
			betaTmp2D[j][0] = beta[j];
		}
		// Solves alphaTmp * delta = beta for the parameter step; Jama throws if the matrix is
		// singular.
		betaTmp2D = (new Matrix(alphaTmp)).solve(new Matrix(betaTmp2D)).getArrayCopy();
		double[] betaTmp = new double[whichVars.length];	// INTENTIONALLY set to NEW array from original
		for (int j=0; j<whichVars.length; j++)
			betaTmp[j] = betaTmp2D[j][0];
			
		// The trial parameters go into a copy, so ap stays unchanged if the step is rejected.
		double[] b = new double[ap.length];
		System.arraycopy(ap, 0, b, 0, ap.length);
		for (int j=0; j<whichVars.length; j++)
			b[whichVars[j]] = ap[whichVars[j]] + betaTmp[j];
			
		if (DEBUG) {
			System.out.println(" AP(pre): "+lazy(ap));
			System.out.println(" AP(post): "+lazy(b));
		}
			
		double[] chisqr_tmp = new double[] {0.0};
		// Passing alphaTmp and betaTmp replaces them with the curvature and gradient at the trial
		// point, ready to copy into alpha and beta if the step is accepted.
		fitRegion(b, sigmai, xf, yf, chisqr_tmp, betaTmp, alphaTmp);
		double newChisqr = chisqr_tmp[0];
		
		if (DEBUG)
			System.out.println(" OLD_CHISQR: "+oldChisqr+"  NEW_CHISQR: "+newChisqr+"  DELTA-CHI: "+(oldChisqr-newChisqr)+"  LAMDA: "+lamda[0]);
		
		// Ties are accepted too, and an accepted drop under EPSILON, including zero, ends the fit.
		// Example: lambda 0.001 becomes 0.0001 on acceptance or 0.01 on rejection.
		if (oldChisqr >= newChisqr) {
			lamda[0] /= 10.0;					
			chisqr_arr[0] = newChisqr;
			
			for (int i=0; i<whichVars.length; i++) {
				ap[whichVars[i]] = b[whichVars[i]];
				beta[i] = betaTmp[i];				
				for (int j=0; j<whichVars.length; j++)
					alpha[i][j] = alphaTmp[i][j];
			}
			
			if ((oldChisqr-newChisqr) < EPSILON)
				return true;
			return false;
		} else {
			lamda[0] *= 10.0;
			// Rejection keeps ap, alpha and beta, so the next call retries from the same point
			// with a larger lambda and thus a shorter step.
			chisqr_arr[0] = oldChisqr;
			return false;
		}	
	}

	
	// Numerical (Arithmetic) Derivative function
	private void fd2d(double x, double y, double[] ap, double[] deriv) {
		// Central differences with a step relative to the parameter: for a value of 2.0 the step
		// is 0.002 and the derivative is (f(2.002) - f(1.998)) / 0.004; a zero value uses an
		// absolute step of 0.001.
		double delta = 0.001;
	
		for (int k=0;k<whichVars.length; k++) {
			double b = ap[whichVars[k]];
			double step = (b==0) ? delta : b*delta;
			
			// forward derivative
			ap[whichVars[k]] = b+step;
			// For Debugging - so its not disappearing
			double tempA = ap[whichVars[k]];
			double ifit1 = func(ap,x,y);
			// backward derivative
			ap[whichVars[k]] = b-step;
			// again
			double tempB = ap[whichVars[k]];
			double ifit2 = func(ap,x,y);
			//central derivative
			deriv[k] = (ifit1-ifit2)/(2*step);
			// Restoring the value matters because ap is the caller's array, possibly the live
			// parameters.
			ap[whichVars[k]] = b;
			if (CRAZY_DEBUG)
				System.out.println("  fd2d("+x+","+y+","+whichVars[k]+"): a1: "+tempA+" f1: "+ifit1+" a2: "+tempB+" f2: "+ifit2+" b: "+b+" d: "+delta);
		}
	}
	
	
	/**
	 * Samples the current model into fit_2radius, so it needs the array constructor, and returns
	 * that same array, which each call overwrites.
	 */
	public double[][] fitArray(double[] ap) {
		double resolution = this.xres;
		double yfRES, xfRES;
	
		for (int yf=0;yf<w;yf++) {
			yfRES = yf*yres;
			for (int xf=0;xf<h;xf++){
				xfRES = xf*resolution;
				fit_2radius[yf][xf] = func(ap,xfRES,yfRES);
			}
		}
		return fit_2radius;
	}
	
	
	/**
	 * Evaluates the RICS expression directly, whatever FIT_EQ is, so ap must hold the seven RICS
	 * entries.
	 */
	public double[][] fitArrayRICS(double[] ap) {
		double resolution = this.xres;
		double yfRES, xfRES, x, y;
	
		for (int yf=0;yf<w;yf++) {
			yfRES = yf*yres;
			for (int xf=0;xf<h;xf++){
				xfRES = xf*resolution;
				
				// Lags divided by ap[5] scale the ap[3] and ap[4] terms of diffTerm.
				x = xfRES/ap[5];
				y = yfRES/ap[5];
				
				double diffTerm = 4*ap[1]*(ap[3]*x + ap[4]*y);
				double bRadSq = ap[2]*ap[2];
				double term = 1.0/(1 + diffTerm/bRadSq);
				double sNumer = (xfRES*xfRES + yfRES*yfRES)/bRadSq;
				double s = Math.exp(-1*sNumer*term);
				double gSecond = Math.pow(1 + diffTerm/(3*3*bRadSq),-.5);
				double g = ap[0]*term*gSecond;
				fit_2radius[yf][xf] = s*g + ap[6];
			}
		}
		return fit_2radius;
	}
		
	
	/**
	 * Returns the model value at physical position (xf, yf). Gaussian example: ap = {1, 0.5, 0.2}
	 * at (0.2, 0) gives exp(-1) + 0.5, about 0.868. An unknown FIT_EQ yields -1.
	 */
	private double func(double[] ap, double xf, double yf) {
		double result; 
		double x, y;
		switch (FIT_EQ) {
			case GAUSSIAN:
				result = ap[0]*Math.exp(-(xf*xf + yf*yf)/(ap[2]*ap[2])) + ap[1];
				break;
			case RICS:
				x = xf/ap[5];
				y = yf/ap[5];
			
				// When diffTerm is zero, term and gSecond are both 1 and the RICS form reduces to
				// a Gaussian of amplitude ap[0] on background ap[6].
				double diffTerm = 4*ap[1]*(ap[3]*x + ap[4]*y);
				double bRadSq = ap[2]*ap[2];
				double term = 1.0/(1 + diffTerm/bRadSq);
				double sNumer = (xf*xf + yf*yf)/bRadSq;
				double s = Math.exp(-1*sNumer*term);
				double gSecond = Math.pow(1 + diffTerm/(3*3*bRadSq),-.5);
				double g = ap[0]*term*gSecond;
				result = s*g + ap[6];
				break;
			default:
				result = -1.0;
		}
		return result;
	}
	
	
	// Calculate chi-square and the curvature (alpha) and gradient (beta) terms
	private void fitRegion(double[] ap, double[] sigmai, double[] xf, double[] yf, double[] chisqr, double[] beta, double[][] alpha) {
		// alpha and beta are cleared here but chisqr is only added to, so callers pass a fresh
		// zero.
		for (int i=0;i<whichVars.length;i++) {
			beta[i] = 0.0;
			for (int j=0;j<whichVars.length;j++) {
				alpha[i][j] = 0.0;
			}
		}
		
		double[][] corfit2d = new double[w][h];
			
		for (int i=0; i < w; i++) {
			for (int j=0; j < h; j++) {
			
				// Pixels outside the mask add nothing to chi-square, alpha or beta.
				if (mask[i][j]) {
					corfit2d[i][j] = func(ap, xf[i], yf[j]);
					if (CRAZY_DEBUG) System.out.println("("+i+","+j+") Q: "+data[i][j]+" C: "+corfit2d[i][j]);
					chisqr[0] += Math.pow((data[i][j]-corfit2d[i][j])/sigmai[i], 2.0);
					
					double[] deriv = new double[whichVars.length];
					// fd2d perturbs this same ap and restores it, so the array is unchanged
					// afterwards.
					fd2d(xf[i], yf[j], ap, deriv);
				
					for (int l=0;l<whichVars.length;l++) {
						// beta sums residual times derivative; alpha below sums products of first
						// derivatives only, with no second-derivative terms.
						beta[l] += (deriv[l]*(data[i][j]-corfit2d[i][j])/(sigmai[i]*sigmai[i]));
						if (CRAZY_DEBUG) System.out.println(" FR| ("+i+","+j+","+l+") B: "+beta[l]+" DV: "+deriv[l]+" DF: "+(data[i][j]-corfit2d[i][j]));
											
						// Truncated Summation
						for (int m=0; m<=l; m++) {
							// Only the lower triangle m <= l is summed; the loop below mirrors it
							// so alpha is symmetric for the solve.
							alpha[l][m] += (deriv[l]*deriv[m]/(sigmai[i]*sigmai[i]));
							if (CRAZY_DEBUG) System.out.println(" FR| ("+i+","+j+","+l+","+m+") A: "+ alpha[l][m]+" D2: "+(deriv[l]*deriv[m]));
						}
					}
				
					// Fill Symmetric Array
					for (int l=0;l<whichVars.length;l++) {
						for (int m=0;m<l;m++) {
							alpha[m][l] = alpha[l][m];
						}
					}
				}
			}
		}
	}
	
	
	private void setMask() {
		// Marks a quarter disc of radius npts at the origin: row i keeps j < round(sqrt(npts^2 -
		// i^2)) - 1. With npts 10, row 0 keeps j 0 to 8 and row 6 keeps j 0 to 6; expts 2 would
		// also drop j 0 and 1 of row 0.
		double temp = npts * npts;
		
		for (int i=0; i<npts; i++) {
			int k = (int) Math.round(Math.sqrt(temp - i*i)) - 1;
			for (int j=0; j<k; j++) {
				if (!(i==0) || (j >= expts)) {
					mask[i][j] = true;
					pointCount++;
				} else
					mask[i][j] = false;
			}
		}
		if (DEBUG) System.out.println("Counted "+pointCount+" points in fit region");
	}
	
	
	//      xres, yres - resolution of the 2D array.
	//		xoff, yoff - offset from first element in array
	public void fillFitFunc(float[][] target, double[] aps, int xlen, int ylen, double xres, double yres,
						int xoff, int yoff, double xresoffset, double yresoffset) {
		// Writes the model into an [x][y] block starting at (xoff, yoff); element i of a row is
		// evaluated at x = (xres + xresoffset) * i, so coordinates start at zero at the block
		// corner whatever the offsets.
		if (target==null) {
			IJ.error("Target array is null!");
			return;
		}	
	
		// Both bounds are checked before writing, so a block that does not fit leaves target
		// untouched.
		if (target.length < (xoff+xlen)) {
			IJ.error("This won't fit in the array. xlen is too long or xoff is too big");
			return;
		}
		if (target[0].length < (yoff+ylen)) {
			IJ.error("This won't fit in the array. ylen is too long or yoff is too big");
			return;
		}
		
		for (int j=0; j < ylen; j++) {
			for (int i=0; i < xlen; i++) {
				target[i+xoff][j+yoff] = (float) func(aps, (xres+xresoffset)*i, (yres+yresoffset)*j);
			}
		}
	}
	
	
	public void fillFitFunc(float[][] target, double[] aps) {
		// Fills the whole array with unit spacing from zero.
		fillFitFunc(target, aps, target.length, target[0].length, 1.0, 1.0, 0, 0, 0.0, 0.0);
	}
	
	
	public void fillFitFunc(float[] target, double[] aps, 
		int w, int h, int xlen, int ylen, double xres, double yres, int xoff, int yoff, double xresoffset, double yresoffset) {
		// Row-major variant: w is the row stride of target, and the xlen by ylen block starts at
		// index w*yoff + xoff.
		if (target==null) {
			IJ.error("Target array is null!");
			return;
		}
		
		if (w < (xoff+xlen)) {
			IJ.error("This won't fit in the array. xlen is too long or xoff is too big");
			return;
		}
		if (h < (yoff+ylen)) {
			IJ.error("This won't fit in the array. ylen is too long or yoff is too big");
			return;
		}
		
		int offset = (w*yoff) + xoff;
		int endIndex = offset+w*(ylen-1)+xlen;
		int targetLength = target.length;
		// The last written index is offset + w*(ylen-1) + xlen - 1. Example: w 100, xoff 5, yoff
		// 3, xlen 10, ylen 4 gives offset 305 and needs a length of at least 615.
		if (target.length < (offset + w*(ylen-1) + xlen)) {
			IJ.error("This ain't long enough");
			return;
		}
		
		
		int aa = 0;
		int bb = 0;
		for (int j=0; j < ylen; j++) {
			for (int i=0; i < xlen; i++) {
				// aa and bb count from zero within the block, so coordinates do not depend on the
				// offset.
				target[offset+j*w+i] = (float) func(aps, (xres+xresoffset)*aa, (yres+yresoffset)*bb);
				aa++;
			}
			aa = 0;
			bb++;
		}
	}
	
	
	public void fillFitFunc(float[] target, double[] aps, int w) {
		// Treats target as full rows of width w and fills it using this fitter's xres and yres;
		// any remainder of the length divided by w is left unchanged.
		fillFitFunc(target, aps, w, target.length/w, w, target.length/w, this.xres, this.yres, 0, 0, 0.0, 0.0);
	}
	
	
	
	public void fillFitFunc(float[] target, double[] aps, 
		int w, int h, int xlen, int ylen, double xres, double yres, int xoff, int yoff) {
		// Same as the full form, with no extra spacing added to xres and yres.
		fillFitFunc(target, aps, w, h, xlen, ylen, xres, yres, xoff, yoff, 0.0, 0.0);
	}
	
	
	private void initializeParams() {
		// Resets labels, the parameter count and a zeroed ap to match FIT_EQ; the default free
		// flags become the checkboxes' initial states.
		labels = _Fitter_2D.getLabels(FIT_EQ);
		NBR_PARAMS = _Fitter_2D.getNbrParams(FIT_EQ);
		ap = new double[NBR_PARAMS];
		switch (FIT_EQ) {
			case RICS:
				isVariable = new boolean[] {true,true,false,false,false,false,true};
				break;
			case GAUSSIAN:
			default:
				isVariable = new boolean[] {true,true,true,true};
		}
	}
	
	
	/**
	 * Any value other than RICS, including unknown ones, counts as the Gaussian.
	 */
	public static int getNbrParams(int whichEqn) {
		switch (whichEqn) {
			case RICS:
				return 7;
			case GAUSSIAN:
			default:
				return 3;
		}
	}
	
	
	public static String[] getLabels(int whichEqn) {
		switch (whichEqn) {
			case RICS:
				return new String[] {"g(0,0,0)","D (\u03BCm^2/s)","\u03C9 (\u03BCm)","Tdx (s)","Tdy (s)","Pxsz (\u03BCm)","bkgrnd"};
			case GAUSSIAN:
			default:
				return new String[] {"g(0,0,0)-g\u221E","g\u221E","\u03C9"};
		}
	}
	
	
	private String lazy(double[] arr) {
		// Debug formatting: values joined by spaces, with a trailing space.
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<arr.length;i++) {
			sb.append(arr[i]);
			sb.append(" ");
		}
		return sb.toString();
	}
	
	
	private String lazy2D(double[][] arr) {
		// Rows are separated by " || "; the final deleteCharAt drops only the trailing space of
		// the last row marker.
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<arr.length;i++) {
			for (int j=0; j<arr[i].length; j++) {
				sb.append(arr[i][j]);
				sb.append(" ");
			}
			sb.append(" || ");
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

}
