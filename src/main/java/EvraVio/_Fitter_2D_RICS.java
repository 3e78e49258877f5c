package EvraVio;

import Jama.Matrix;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

public class _Fitter_2D_RICS implements PlugIn {
	
	boolean DEBUG = false; 
	boolean CRAZY_DEBUG_Fit = false;
	boolean CRAZY_DEBUG = false;
	double[][] corfit2d   ;
	final int MAX_ITERATIONS = 500;
	final double EPSILON = 1e-6;
	double[][] fit_2radius;
	double[][] fit_2radiusRICS;

 	int npts;
 	double xres;
 	double yres;
 	int w;
 	int h;
 	int expts;
 	int xOffset;
 	int yOffset;
 	
 	static final int GAUSSIAN = 0;
 	static final int RICS = 1;
 
 	
 	static final String[] EQ_LABELS = {
 		"Gaussian",
 		"RICS"
 	};
 	
 	int FIT_EQ = GAUSSIAN;
 	int NBR_PARAMS = 8;
 	String[] labels;
 	
 	boolean[] isVariable;
 	double[] ap;
 	int[] whichVars;
 	double[][] data;
 	boolean[][] mask;;
 	int pointCount=0;
 	
 	ImagePlus imp;
 	
 	
 
 int equationRICS;
 	
 	int skip;

 	/**
 	 * isVar is indexed like ap. Each true entry becomes a parameter to be fitted, and the other
 	 * entries of ap are held fixed.
 	 */
 	public _Fitter_2D_RICS(int skip, double[][] data, int npts, double xres, double yres, int whichEqn, double[]
 			ap, boolean[] isVar,int expts,int equationRICS) {
 		this.skip = skip;
 		this.data = data;
 		w = data.length;
 		h=data[0].length;
 		fit_2radius=new double[w][h];
 		
 		// If this check fails, the fields after this point stay unset and whichVars stays null, so
 		// calling fit() would throw.
 		if(npts > w || npts > h) {
 			IJ.error("Cannot fit more points than there are in the image!");
 			return;
 		}
 		this.npts = npts;
 		this.xres = xres;
 		this.yres = yres;
 		this.ap = ap;
 		this.expts = expts;
 		FIT_EQ = whichEqn;
 		this.equationRICS=equationRICS;
 		
 		int counter = 0;
 		for(int i=0; i < isVar.length; i++) {
 			if(isVar[i]) counter++;
 		}
 		
 		// An unknown equation leaves whichVars null. The ap length checks only require room for
 		// the parameters each model reads.
 		switch(whichEqn) {
 			case GAUSSIAN:
 				if(ap.length < getNbrParams(GAUSSIAN)) {
 					IJ.error("Need more space for the results");
 					return;
 				}
 				whichVars = new int[counter];
 				break;
 			case RICS:
 				if(ap.length < getNbrParams(RICS)) {
 					IJ.error("Need more space for the results");
 					return;
 				}
 				whichVars = new int[counter];
 				break;
 		}
 		// determine which vars we need to solve for:
 		counter = 0;
 		for(int i=0; i < isVar.length; i++) {
 			if(isVar[i]) {
 				whichVars[counter++] = i;
 			}
 		}
 		mask = new boolean[w][h];
 		setMask();
 	}
	
 	/**
 	 * run() reads imp and labels, which the constructor never sets, so they must be assigned
 	 * before run() is called. The fitted model is drawn into a copy of imp with lag (0,0) at
 	 * (xOffset, yOffset).
 	 */
 	public void run(String arg) {
 		fit();
 		
 		//	create image for the fitted data:
 		ImagePlus fitImp = imp.createImagePlus();
 		ImageProcessor fitIp = imp.getProcessor().duplicate();
 		for(int i=0; i < w; i++) {
 			for(int j=0; j < h; j++) {
 				fitIp.putPixelValue(i + xOffset, j + yOffset, func(ap, i*xres, j*yres, equationRICS));
 			}
 		}
 		fitImp.setProcessor("Fitted Image", fitIp);
 		fitImp.show();
 		
 		
 		//	create a text window for the fitter results:
 		String s = "";
 		for(int i=0; i < labels.length; i++) {
 			s += labels[i] + ": " + ap[i] + "\n";
 		}
 		
 		new TextWindow("Fit Results for " + imp.getTitle(), s, 400, 500);
 	}

 	
 	/*******************************************/
 	/*************  _CF_2D_RICS  *************/
 	/*******************************************/
 
 	// Performs the iterative Non linear least squares 
 	// algorithm to solve for the unknowns
 	
 	public void fit() {
 		// X and Y coordinates
 		double[] xf = new double[w]; 
 		double[] yf = new double[h];
 		for(int i=0; i < xf.length; i++) {
 			// Lag coordinates are the pixel index times the pixel resolution, so the origin is lag
 			// 0.
 			xf[i] = (double)(i)*xres;
 		}
 		for(int i=0; i < yf.length; i++) {
 			yf[i] = (double)(i)*yres;
 		}
 		
 		
 		// Weights
 		double[] sigmai = new double[w];
 		// All weights are 1, so the fit is unweighted least squares.
 		for(int j=0;j<sigmai.length;j++){
 			sigmai[j] = 1.0; 
 		}
 		// Chi Squared
 		double[] chisqr = new double[1];
 		boolean[] isFirstTime = new boolean[]{true};
 		int counter = 0;
 		// Lambda value
 		double[] lamda = new double[]{0.001};
 		// alpha is the curvature matrix and beta is the coefficient vector
 		double[][] alpha = new double[whichVars.length][whichVars.length];
 		double[] beta = new double[whichVars.length];
 		while (counter++ < MAX_ITERATIONS) {
 			if(DEBUG) System.out.println("------------ Iteration " + counter + " -----------------------");
 			if(DEBUG) System.err.println("AP: " + lazy(ap) +
 					                     "\nXF: " + lazy(xf) +
 					                     "\nYF: " + lazy(yf));
 			boolean converged = cf2d(xf, yf, sigmai, chisqr, isFirstTime, lamda, alpha, beta);
 			if(DEBUG) System.out.println("------------ End Iteration " + counter + " -----------------------");
 			if(converged) break;
 		}
 
 		// saves the corfit2d values for outputting later
		if (CRAZY_DEBUG_Fit){
 			corfit2d=new double[w][h];
 			for(int i=0;i<w;i++){
 				for(int j=0;j<h;j++){
 					corfit2d[i][j]=func(ap,xf[i],yf[j],equationRICS);
 					fit_2radius[i][j]=corfit2d[i][j];
 				}
 			}
 			System.out.println("CORFIT2D: " + lazy2D(corfit2d));
		}
 	}
 	
 	/**
 	 * Performs one Levenberg-Marquardt step; returns true once the
 	 * chi-squared improvement falls below EPSILON.
 	 */
 	private boolean cf2d(double[] xf,
 						 double[] yf,
 						 double[] sigmai,
 						 double[] chisqr_arr,
 						 boolean[] isFirstTime,
 						 double[] lamda,
 						 double[][] alpha,
 						 double[] beta){
 		double oldChisqr = chisqr_arr[0];
 		// On the first call, chi-squared, alpha and beta are evaluated at the starting parameters.
 		// Later calls reuse the values kept from the last accepted step.
 		if(isFirstTime[0]) {
 			double[] chisqr_tmp = new double[1];
 			fitRegion(ap, sigmai, xf, yf, chisqr_tmp, beta, alpha);
 			oldChisqr = chisqr_tmp[0];
 			isFirstTime[0] = false;
 		}
 		
 		if(DEBUG) System.out.println(" ALPHA: " + lazy2D(alpha));
 		if(DEBUG) System.out.println(" BETA: " + lazy(beta));
 		
 		double[][] alphaTmp = new double[whichVars.length][whichVars.length];
 		double[][] betaTmp2D = new double[whichVars.length][1];
 		for(int j=0; j < whichVars.length; j++) {
 			for(int k=0; k < whichVars.length; k++) {
 				alphaTmp[j][k] = alpha[j][k];
 			}
 			// The diagonal is scaled by (1 + lambda), the Levenberg-Marquardt damping. The tiny
 			// 2e-12 and the 1e-12 added to beta keep the system solvable when a parameter has zero
 			// curvature, for example when it has no effect on the model.
 			alphaTmp[j][j] = alpha[j][j]*(1+lamda[0]) + 2e-12;
 			betaTmp2D[j][0] = beta[j] + 1e-12;
 		}
 		
 		Matrix B = new Matrix(alphaTmp);
 		Matrix y = new Matrix(betaTmp2D);
 		Matrix x = B.solve(y);
 		
 		betaTmp2D = x.getArrayCopy();
 		double[] betaTmp = new double[whichVars.length];
 		for(int j=0; j < whichVars.length; j++) {
 			betaTmp[j] = betaTmp2D[j][0];
 		}
 		
 		double[] b = new double[ap.length];
 		System.arraycopy(ap, 0, b, 0, ap.length);
 		for(int j=0; j < whichVars.length; j++) {
 			b[whichVars[j]] = ap[whichVars[j]] + betaTmp[j];
 		}

 		if(DEBUG) System.out.println(" AP(pre): " + lazy(ap));
 		if(DEBUG) System.out.println(" AP(post): " + lazy(b));
 		
 		double[] chisqr_tmp = new double[1]; 
 		// alphaTmp and betaTmp are rebuilt at the trial parameters b, so that on acceptance they
 		// can replace alpha and beta without being recomputed.
 		fitRegion(b, sigmai, xf, yf, chisqr_tmp, betaTmp, alphaTmp);
 		double newChisqr = chisqr_tmp[0];
 		
 		if(DEBUG) System.out.println(" OLD_CHISQR: " + oldChisqr + "  NEW_CHISQR: " + newChisqr + "  DELTA-CHI: " + (oldChisqr - newChisqr) + "  LAMDA: " + lamda[0]);
 		
 		// iteration round...
 		if(oldChisqr >= newChisqr) {
 			lamda[0] /= 10.0;
 			chisqr_arr[0] = newChisqr;
 			for(int i=0; i < whichVars.length; i++) {
 				ap[whichVars[i]] = b[whichVars[i]];
 				beta[i] = betaTmp[i];
 				for(int j=0; j < whichVars.length; j++) {
 					alpha[i][j] = alphaTmp[i][j];
 				}
 			}
 			// Convergence is tested only on an accepted step, so a run of rejected steps ends only
 			// after MAX_ITERATIONS.
 			if(oldChisqr - newChisqr < EPSILON) {
 				return true;
 			}
 		} else {
 			lamda[0] *= 10.0;
 			chisqr_arr[0] = oldChisqr;
 		}
 		return false;
 	}
 	
 
 private void fd2d(double x, double y, double[] ap, double[] deriv) {
 		double delta = 0.001;
 		for(int k=0; k < whichVars.length; k++) {
 			double b = ap[whichVars[k]];
 			double step = (b==0) ? delta : b*delta;
 			ap[whichVars[k]] = b+step;
 			double tempA = ap[whichVars[k]];
 			double ifit1 = func(ap, x, y, equationRICS);
 			ap[whichVars[k]] = b-step;
 			double tempB = ap[whichVars[k]];
 			double ifit2 = func(ap, x, y, equationRICS);
 			// This is a central difference with a relative step of 0.1% of the current value, or an
 			// absolute step of 0.001 when the value is 0. Example: b=2 gives evaluations at 2.002
 			// and 1.998, divided by 0.004.
 			deriv[k] = (ifit1 - ifit2) / (2*step);
 			// The parameter is restored because ap is the live parameter array shared with the
 			// caller.
 			ap[whichVars[k]] = b;
 			if(CRAZY_DEBUG) System.out.println(
 					"  fd2d(" + x + "," + y + "," + whichVars[k] + "): a1: " + tempA + 
 					" f1: " + ifit1 + " a2: " + tempB + " f2: " + ifit2 + " b: " + b + " d: " + delta);
 		} 		
 	}
 	
 	
 	// find fitted image.
 	public double[][] fitArray(double[] ap) {
 		double xfRES, yfRES;
 		double resolution=xres;
 		
 		// The outer index is bounded by w and the inner by h, matching fit_2radius[w][h].
 		for(int yf=0; yf<w;yf++) {
 			yfRES = (yf)*yres;
 			for(int xf=0; xf<h;xf++) {
 				xfRES = (xf)*resolution;
 				fit_2radius[yf][xf] = ap[0]*Math.exp(-((xfRES)*(xfRES))/(ap[2]*ap[2])-((yfRES)*(yfRES))/(ap[3]*ap[3]))+ap[1];
 			}
 		}
 		return fit_2radius;
 	}
 	

// find fitted image for RICS function.
public double[][] fitArrayRICS(double[] ap, int equationRICS) {
	double xfRES;
	double yfRES;
	double resolution = xres;
	double x;
	double y;
	double w2;
    double diffComp;
    double scanComp;
   
	if(equationRICS==2){		
		for(int yf=0; yf<w;yf++) {
			yfRES = (yf)*yres;
			for(int xf=0; xf<h;xf++) {
				xfRES = (xf)*resolution;
				// reduced variables:
				//ap[0]: G0, ap[1]: D, ap[2]: w0, ap[3]: dx, ap[4]: dy, ap[5]: PxSize
				x = (xfRES)/ap[5];
				y = (yfRES)/ap[5];				
				// Compute the variance:
				w2 = 4*ap[1]*(ap[3]*x+ap[4]*y);
				
				double radTerm1 = ap[2] * ap[2];
	            double radTerm2 = ap[7] * ap[7];
	            
	            double terme1 = 1.0 / (1.0 + w2/radTerm1);
	            double terme2 = Math.pow(1.0 + w2/radTerm2, -0.5);
	            diffComp = ap[0]*terme1*terme2;
	            
	            double terme3 = -(2.0*(ap[5]*ap[5])*(x*x+y*y))/radTerm1;
	            scanComp = Math.exp(terme3/(1.0+w2/radTerm1));
	            
	            fit_2radius[yf][xf]=diffComp*scanComp+ap[6];			
			}
		}		
	}
	else{
		for(int yf=0; yf<w;yf++) {
			yfRES = (yf)*yres;
			for(int xf=0; xf<h;xf++) {
				xfRES = (xf)*resolution;
				/* Assuming a 2D Gaussian: */
		        // reduced variables:
				//ap[0]: G0, ap[1]: D, ap[2]: w0, ap[3]: dx, ap[4]: dy, ap[5]: PxSize
				x = (xfRES)/ap[5];
				y = (yfRES)/ap[5];				
				// Compute the variance:
				w2 = 4*ap[1]*(ap[3]*x+ap[4]*y);
				
				double radTerm1 = ap[2] * ap[2]; // w0^2
		        // radTerm2 is computed here but never used in this branch.
		        double radTerm2 = 3.0*ap[2]*3.0*ap[2];
				
	            double terme1 = 1.0 / (1.0 + w2/radTerm1);
	            diffComp = ap[0]*terme1;
	            double terme3 = -(2.0*(ap[5]*ap[5])*(x*x+y*y))/radTerm1;
	            scanComp = Math.exp(terme3/(1.0+w2/radTerm1));
	            fit_2radius[yf][xf]=diffComp*scanComp+ap[6];	
			}
		}
	}
	return fit_2radius;
}

 	/*******************************************/
 	/**************  _FUNC  ********************/
 	/*******************************************/
 	
 	private double func(double[] ap, double xf, double yf, int equationRICS) {
 	double x;
	double y;
	double w2;
	double diffComp;
    double scanComp;
	double result;
 		switch(FIT_EQ) {
 		
 			case GAUSSIAN:
 				result = ap[0] * Math.exp(
 							 -(xf*xf)/(ap[2]*ap[2])
 							-(yf*yf)/(ap[3]*ap[3])) + ap[1];
 				break;
 			case RICS:
 				
 				// A 3D Gaussian RICS equation.
 				if (equationRICS==2){	
					//ap[0]: G0, ap[1]: D, ap[2]: w0, ap[3]: dx, ap[4]: dy, ap[5]: PxSize
					x = (xf)/ap[5];
					y = (yf)/ap[5];				
					
					// Compute the variance:
					w2 = 4*ap[1]*(ap[3]*x+ap[4]*y);
					
					double radTerm1 = ap[2] * ap[2];
		            double radTerm2 = ap[7] * ap[7];
		            
		            double terme1 = 1.0 / (1.0 + w2/radTerm1);
		            double terme2 = Math.pow(1.0 + w2/radTerm2, -0.5);
		            diffComp = ap[0]*terme1*terme2;
		            
		            double terme3 = -(2.0*(ap[5]*ap[5])*(x*x+y*y))/radTerm1;
		            scanComp = Math.exp(terme3/(1.0+w2/radTerm1));
		            
		            result=diffComp*scanComp+ap[6];
		            
			/* Assuming a 2D Gaussian: */
 				} else{
			
					//ap[0]: G0, ap[1]: D, ap[2]: w0, ap[3]: dx, ap[4]: dy, ap[5]: PxSize
					x = (xf)/ap[5];
			        y = (yf)/ap[5];
		            
			        // Compute the variance:
		            w2 = 4*ap[1]*(ap[3]*x+ap[4]*y);

		            double radTerm1 = ap[2] * ap[2]; // w0^2
		            double radTerm2 = ap[7] * ap[7]; // w0_z^2
		            
		            double terme1 = 1.0 / (1.0 + w2/radTerm1);
		            diffComp = ap[0]*terme1;

		            double terme3 = -(2.0*(ap[5]*ap[5])*(x*x+y*y))/radTerm1;
		            scanComp = Math.exp(terme3/(1.0+w2/radTerm1));
			
		            
		            result=diffComp*scanComp+ap[6];

 				}
	            break;
 			default:
 				result = -1.0;
 				break;
 		}
 		return result;
 	}
 	
 	/*******************************************/
 	/*************  FIT REGION  ****************/
 	/*******************************************/
 	
 	private void fitRegion(double[] ap,
 						   double[] sigmai,
 						   double[] xf,
 						   double[] yf,
 						   double[] chisqr,
 						   double[] beta,
 						   double[][] alpha) {
 		for(int i=0; i < whichVars.length; i++) {
 			beta[i] = 0.;
 			for(int j=0; j < whichVars.length; j++) {
 				alpha[i][j] = 0.;
 			}
 		}
 		double[][] corfit2d = new double[w][h];
 		// Rows below index skip start at column skip; later rows start at column 0.
 		int skip = this.skip;
 		for(int i=0; i < w; i++) {
 			if(i == skip) skip = 0;
 			for(int j=0 + skip ; j < h; j++) {
 				if(mask[i][j]) {
 					corfit2d[i][j] = func(ap, xf[i], yf[j], equationRICS);
 					if(CRAZY_DEBUG) System.out.println("(" + i + "," + j + ") Q: " + data[i][j] + " C: " + corfit2d[i][j]);
 					// chisqr accumulates rather than being reset here, so callers must pass a
 					// fresh zeroed holder. sigmai is indexed by row only, so it must have at least
 					// w entries.
 					chisqr[0] += Math.pow(((data[i][j] - corfit2d[i][j]) / sigmai[i]), 2);
 					double[] deriv = new double[whichVars.length];
 					fd2d(xf[i], yf[j], ap, deriv);
 					for(int l=0; l < whichVars.length; l++) {
 						beta[l] += ((data[i][j] - corfit2d[i][j]) * deriv[l]) / (sigmai[i]*sigmai[i]);
 						if(CRAZY_DEBUG) System.out.println(" FR| (" + i + "," + j + "," + l + ") B: " + beta[l] + " DV: " + deriv[l] + " DF: " + (data[i][j] - corfit2d[i][j]));
 						// Only the lower triangle is accumulated here; the loop below mirrors it
 						// into the upper half.
 						for(int m=0; m <= l; m++) {
 							alpha[l][m] += (deriv[l]*deriv[m]) / (sigmai[i]*sigmai[i]);
 							if(CRAZY_DEBUG) System.out.println(" FR| (" + i + "," + j + "," + l + "," + m + ") A: " + alpha[l][m] + " D2: " + (deriv[l]*deriv[m]));
 						}
 					}
 					// fill in off diag val:
 					for(int l=0; l < whichVars.length; l++) {
 						for(int m=0; m < l; m++) {
 							alpha[m][l] = alpha[l][m];
 						}
 					}

 				} 
 			}
 		}
 		
 	}
 	
 	/*******************************************/
 	/******************  MASK ******************/
 	/*******************************************/
 
 	private void setMask() {
 		//set up the mask:
 		double temp = npts*npts;
 		for(int i=0; i < npts; i++) {
 			// k is the half-width of a quarter disc of radius npts at row i. Example: npts=4, i=2
 			// gives round(sqrt(12))-1 = 2, so columns 0 and 1 are used. Mask entries outside the
 			// disc stay false.
 			int k = (int)Math.round(Math.sqrt(temp - i*i)) - 1;
 			for(int j=0; j < k; j++) {
 				// The first expts points of row 0 are excluded from the fit, for example so the
 				// zero-lag point can be left out.
 				if(i == 0 && j < expts) {
 					mask[i][j] = false;
 				} else {
 					mask[i][j] = true;
 					pointCount++;
 				}
 			}
 		}
 		if(DEBUG) System.out.println("Counted " + pointCount + " points in fit region");
 	}
 	
 	public static int getNbrParams(int whichEqn) {
 		switch(whichEqn) {
 			case RICS:
 				return 8;
 			default:
 				return 4;
 		}
 	}
 	
 	public static String[] getLabels(int whichEqn) {
 		switch(whichEqn) {
 			case RICS:
 		return new String[]{"g(0,0,0)", "D (μm^2/s)", "ω (μm)", "Tdx (s)", "Tdy (s)", "Pxsz (μm)", "bkgrnd", "ωz (μm)"};
 			default:
 				return new String[]{"g(0,0,0)-g∞", "g∞","ω1","ω2"};
 		}
 	}
 	
 	
 	// for debugging:
 	private String lazy(double[] arr) {
 		StringBuffer sb = new StringBuffer();
 		for(int i=0; i < arr.length; i++) {
 			sb.append(arr[i]);
 			sb.append(" ");
 		}
 		return sb.toString();
 	}
 	
 	private String lazy2D(double[][] arr) {
 		StringBuffer sb = new StringBuffer();
 		for(int i=0; i < arr.length; i++) {
 			for(int j=0; j < arr[i].length; j++) {
 				sb.append(arr[i][j]);
 				sb.append(" ");
 			}
 			sb.append(" || ");
 		}
 		// This removes only the trailing space; the last " ||" separator remains.
 		sb.deleteCharAt(sb.length()-1);
 		return sb.toString();
 	}

	
 }
