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

/**
 *
 * Fits a surface or region of a surface in two dimensions to an equation.
 *
 */
public class _Fitter_2D_STICS implements PlugIn {

    /**
     * When true, fit() also fills corfit2d and fit_2radius with the fitted surface. The first
     * constructor never allocates fit_2radius, so this only works on an instance built from the
     * array constructor.
     */
    boolean CRAZY_DEBUG_Fit = false;

    double[][] corfit2d;
    final int MAX_ITERATIONS = 50;
    final double EPSILON = 1e-6; // epsilon within which change in chi sqr
    // is considered no change.

    double[][] fit_2radius;
    double xres, yres;

    /**
     * All per-pixel arrays (data, mask, corfit2d) are indexed [x][y], so their first dimension is
     * w.
     */
    int w, h, // width & height of the fitted region
            expts, xOffset, yOffset;

    static final int GAUSSIAN = 0, RICS = 1;
    static final String[] EQ_LABELS = {"Gaussian", "RICS"};
    int FIT_EQ = GAUSSIAN;

    int NBR_PARAMS = 4;
    String[] labels; 		// definitions of parameters for diagnostic
    // user interface
    boolean[] isVariable; 	// when raising a diagnostic user interface,
    // keep track of boxes that are checked.
    double[] ap; 		// As  array of parameters to be used for
    // non-linear fitting
    int[] whichVars; 		// keep track of which params are variables
    // so not sending not needed parameters to fit routine.
    double[][] data; 		// A copy of the image
    boolean[][] mask;
    int pointCount = 0;	// to check maskset worked ok.


    ImagePlus imp;

    /**
     * Builds the fit from the current image's ROI, or the whole image when there is no ROI.
     * Leaving early (no image or a canceled dialog) keeps whichVars null, and run() then does
     * nothing.
     */
    public _Fitter_2D_STICS() {
        // Acquire the image from which the data is pulled
        imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.error("No image");
            return;
        }
        /* Get Roi coords if any */
        Roi roi = imp.getRoi();
        if (roi == null) {
            roi = new Roi(0, 0, imp.getWidth(), imp.getHeight());
            imp.setRoi(roi);
        }
        java.awt.Rectangle r = roi.getBoundingRect();
        xOffset = r.x;
        yOffset = r.y;
        w = r.width;
        h = r.height;
        data = new double[w][h];
        /* Copy the pixels within the region */
        ImageProcessor ip = imp.getProcessor();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                data[x][y] = ip.getPixelValue(x + xOffset, y + yOffset);
            }
        }
        /* Create a pop up dialog to verify equal criteria for fitting */
        GenericDialog gd_pts = new GenericDialog("Points in Fitting?", IJ.getInstance());
        gd_pts.addNumericField("Number of points in Fitting? (max=" + ((w > h) ? h : w) +
                ")", 10.0, 3);
        gd_pts.addNumericField("Number of points to exclude?", 0.0, 3);
        gd_pts.addNumericField("X Resolution (\u03bcm)?",
                0.1, 8);
        gd_pts.addNumericField("Y Resolution (\u03bcm)?",
                0.1, 8);
        gd_pts.addChoice("Which Fit Equation?", EQ_LABELS, EQ_LABELS[GAUSSIAN]);
        gd_pts.showDialog();
        if (gd_pts.wasCanceled()) {
            return;
        }
        // GenericDialog returns numbers in the order the fields were added, so this value must
        // still be read to reach the ones after it.
        gd_pts.getNextNumber(); // number of points in fitting is not used
        expts = (new Double(gd_pts.getNextNumber()).intValue());
        xres = gd_pts.getNextNumber();
        yres = gd_pts.getNextNumber();
        FIT_EQ = gd_pts.getNextChoiceIndex();
        /* Now set up diagnostic params for which may be variable and value*/
        initializeParams();
        /* Now create a mask and load it */
        mask = new boolean[w][h];
        setMask();
        /* Now create a popup panel to deal with params and variability */
        GenericDialog gd = new GenericDialog("2D Fitter", IJ.getInstance());
        for (int i = 0; i < NBR_PARAMS; i++) {
            gd.addNumericField("Value for " + labels[i] + "?: ", 0.0, 6);
        }
        gd.addMessage("Which are variables?");
        // Six labels fill the 2 x 4 grid, leaving two cells empty.
        gd.addCheckboxGroup(2, 4, labels, isVariable);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        int nbrVars = 0;
        for (int i = 0; i < NBR_PARAMS; i++) {
            // Numbers and checkbox states are read from separate queues, so reading them
            // interleaved still pairs each value with its own box.
            ap[i] = gd.getNextNumber();
            isVariable[i] = gd.getNextBoolean();
            if (isVariable[i]) {
                nbrVars++;
            }
        }
        /* Record the indices of the variable parameters */
        int counter = 0;
        whichVars = new int[nbrVars];
        for (int i = 0; i < NBR_PARAMS; i++) {
            if (isVariable[i]) {
                whichVars[counter++] = i;
            }
        }
        // All should be set up now.
    }

    /**
     * Array constructor: expts stays 0, so the mask includes every point. For GAUSSIAN, ap needs
     * at least 6 entries; with fewer it stops before whichVars exists and run() does nothing.
     * There is no image, so run() only fits and the results are left in ap.
     */
    public _Fitter_2D_STICS(double[][] data, double xres, double yres,
                            int whichEqn, double[] ap, boolean[] isVar) {
        this.data = data;
        w = data.length;
        h = data[0].length;
        fit_2radius = new double[w][h];
        this.xres = xres;
        this.yres = yres;
        this.ap = ap;
        this.FIT_EQ = whichEqn;
        int counter = 0;
        for (int i = 0; i < isVar.length; i++) {
            if (isVar[i]) {
                counter++;
            }
        }
        switch (whichEqn) {
            case GAUSSIAN:
                if (ap.length < getNbrParams(GAUSSIAN)) {
                    IJ.error("Need more space for the results");
                    return;
                }
                whichVars = new int[counter];
                break;
            case RICS:
                whichVars = new int[counter];
                break;
            default: // not supposed to happen
                break;
        }
        counter = 0;
        for (int i = 0; i < isVar.length; i++) {
            if (isVar[i]) {
                whichVars[counter++] = i;
            }
        }
        mask = new boolean[w][h];
        setMask();
    }

    public void run(String arg) {
        // nothing to fit when there was no image or a dialog was canceled
        if (whichVars == null) {
            return;
        }
        fit();
        if (imp == null) {
            return;
        }
        ImagePlus fitImp = imp.createImagePlus();
        ImageProcessor fitIp = imp.getProcessor().duplicate();
        // the fitted surface, on the grid of fit(), replaces the fitted region
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                fitIp.putPixelValue(x + xOffset, y + yOffset,
                        func(ap, (x - (w - 1) / 2.0) * xres, (y - (h - 1) / 2.0) * yres));
            }
        }
        fitImp.setProcessor("Fitted Image", fitIp);
        fitImp.show();
        String s = "";
        for (int i = 0; i < NBR_PARAMS; i++) {
            s += labels[i] + ": " + ap[i] + "\n";
        }
        TextWindow tw = new TextWindow("Fit Results for "
                + imp.getTitle(), s, 400, 500);
    }


    /**
     * Runs up to MAX_ITERATIONS Marquardt steps and writes the result back into ap. Each pixel is
     * placed on a physical grid centered on zero.
     */
    public void fit() {
	   /* create an  x values array separating it out from fitting.
	      That is, x and y values should not be changed but everything else
	      fitted. */
        double[] xf = new double[w];
        double[] yf = new double[h];
        for (int i = 0; i < xf.length; i++) {
            xf[i] = i * xres;
            // Correct the fit to Zero origins for abscissa; basically, need to
            // force 0,0 to be center.
            xf[i] = -((w - 1) / 2.0) * xres + xf[i];
        }
        for (int i = 0; i < yf.length; i++) {
            yf[i] = i * yres;
            yf[i] = -((h - 1) / 2.0) * yres + yf[i];
        }
        // unit standard deviations used as weights
        double[] sigmai = new double[w];
        for (int j = 0; j < sigmai.length; j++) {
            sigmai[j] = 1.0;
        }
        // Set up variables needed for Marquardt method
        // which are sort of like globals in C
        double[] chisqr = new double[1]; // fit quality measure
        // chisqr starts at 0, so the first call must compute the real starting chi-square, alpha
        // and beta before it can compare anything.
        boolean[] isFirstTime = {true};
        int counter = 0; // to prevent going over MAX_ITERATIONS
        double[] lamda = {0.001}; // floating Marquardt factor
        double[][] alpha = new double[whichVars.length][whichVars.length];
        double[] beta = new double[whichVars.length]; // takes total no. of vars.
        // with no variable parameter there is nothing to solve, and ap is kept as given
        while (whichVars.length > 0 && counter++ < MAX_ITERATIONS) {
            boolean converged = cf2d(xf, yf, sigmai, chisqr, isFirstTime,
                    lamda, alpha, beta);
            if (converged) {
                break;
            }
        }
        if (CRAZY_DEBUG_Fit) {
            corfit2d = new double[w][h];
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    corfit2d[i][j] = func(ap, xf[i], yf[j]);
                    fit_2radius[i][j] = corfit2d[i][j];
                }
            }
        }
    }


    // uses arrays as arguments since there is no easy way to return
    // several values.
    private boolean cf2d(double[] xf, double[] yf, double[] sigmai,
                         double[] chisqr_arr, boolean[] isFirstTime, double[] lamda,
                         double[][] alpha, double[] beta) {
        double oldChisqr = chisqr_arr[0];
	   /* First calculate a beta and alpha arrays since not done elsewhere */
        if (isFirstTime[0]) {
            double[] chisqr_tmp = {0.0};
            fitRegion(ap, sigmai, xf, yf, chisqr_tmp, beta, alpha);
            oldChisqr = chisqr_tmp[0];
            isFirstTime[0] = false;
        }
        /* Solve the damped normal equations for the parameter step */
        double[][] alphaTmp = new double[whichVars.length][whichVars.length];
        double[][] betaTmp2D = new double[whichVars.length][1];
        for (int j = 0; j < whichVars.length; j++) {
            for (int k = 0; k < whichVars.length; k++) {
                alphaTmp[j][k] = alpha[j][k];
            }
            alphaTmp[j][j] = alpha[j][j] * (1.0 + lamda[0]) + 2e-16;
            betaTmp2D[j][0] = beta[j] + 1e-16;
        } // adding small values here to get around roundoff problem
        Matrix M3 = new Matrix(alphaTmp);
        Matrix M4 = new Matrix(betaTmp2D);
        // Jama's solve throws a RuntimeException if the damped matrix is singular.
        betaTmp2D = M3.solve(M4).getArrayCopy();
        double[] betaTmp = new double[whichVars.length];
        for (int j = 0; j < whichVars.length; j++) {
            betaTmp[j] = betaTmp2D[j][0];
        }
        // Parameters that are not variable are copied unchanged, so only the whichVars entries
        // move.
        double[] b = new double[ap.length];
        System.arraycopy(ap, 0, b, 0, ap.length);
        for (int j = 0; j < whichVars.length; j++) {
            b[whichVars[j]] = ap[whichVars[j]] + betaTmp[j];
        }
        double[] chisqr_tmp = {0.0};
        // Recomputes alphaTmp and betaTmp at the trial point, so a kept step carries a ready
        // gradient into the next call.
        fitRegion(b, sigmai, xf, yf, chisqr_tmp, betaTmp, alphaTmp);

        double newChisqr = chisqr_tmp[0];
        // Equal chi-square also counts as success. Its difference of 0 is below EPSILON, so it
        // ends the loop.
        if (oldChisqr >= newChisqr) { // Success!
            lamda[0] = lamda[0] / 10.0;
            // step new parameters into a before commiting to real set.
            chisqr_arr[0] = newChisqr;
            for (int i = 0; i < whichVars.length; i++) {
                this.ap[whichVars[i]] = b[whichVars[i]];
                beta[i] = betaTmp[i];
                for (int j = 0; j < whichVars.length; j++) {
                    alpha[i][j] = alphaTmp[i][j];
                }
            }
            if ((oldChisqr - newChisqr) < EPSILON) {
                return true;
            }
        } else {
            lamda[0] *= 10.0;
            chisqr_arr[0] = oldChisqr;
        }
        return false;
    }

    /**
     * Central difference with a relative step, or an absolute step of delta when the value is 0.
     * Example: for b = 2 and delta = 0.001 it evaluates at 2.002 and 1.998 and divides by 0.004.
     * ap is changed in place and restored to b after each parameter.
     */
    private void fd2d(double x, double y, double[] ap, double[] deriv) {
        // return an array containing the derivatives of the fitting
        // function with respect to the parameters calculated at
        // x, y.
        double delta = .001; // small fraction of parameter val
        double b, ifit1, ifit2;
        for (int k = 0; k < whichVars.length; k++) {
            b = ap[whichVars[k]];
            double step = (b == 0) ? delta : b * delta;
            ap[whichVars[k]] = b + step;
            double tempA = ap[whichVars[k]];
            ifit1 = func(ap, x, y);
            ap[whichVars[k]] = b - step;
            double tempB = ap[whichVars[k]];
            ifit2 = func(ap, x, y);
            deriv[k] = (ifit1 - ifit2) / (2.0 * step);
            ap[whichVars[k]] = b;
        }
    }

    /**
     * Evaluates the Gaussian on a fixed 0.1 grid with its peak at index (0,0). It ignores xres,
     * yres and the centers ap[4] and ap[5].
     */
    public double[][] fitArray(double[] ap) {
        double xfRES, yfRES;
        double resolution = .1;
        for (int yf = 0; yf < w; yf++) {
            yfRES = yf * resolution;
            for (int xf = 0; xf < h; xf++) {
                xfRES = xf * resolution;
                fit_2radius[yf][xf] = ap[0]
                        * Math.exp(-(xfRES * xfRES) / (ap[2] * ap[2]) - yfRES * yfRES / (ap[3] * ap[3]))
                        + ap[1];
            }
        }
        return fit_2radius;
    }


    /**
     * Gaussian uses the parameters listed below. RICS and unknown equations return the constant
     * -1.
     */
    private double func(double[] ap, double xf, double yf) {
        double result;
        switch (FIT_EQ) {
            case GAUSSIAN:
		/* 0 Amplitude
		 1 Y offset (background)
		 2 X half-width
		 3 Y half-width
		 4 X center
		 5 Y center  */
                result = ap[0] * Math.exp(-((xf - ap[4]) * (xf - ap[4])) / (ap[2] * ap[2]) -
                        (yf - ap[5]) * (yf - ap[5]) / (ap[3] * ap[3])) + ap[1];
                break;
            case RICS:
                result = -1;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }


    /**
     * Fills alpha and beta for the masked points only. chisqr is added to, not reset, so callers
     * pass a zeroed array.
     */
    private void fitRegion(double[] ap, double[] sigmai, double[] xf,
                           double[] yf, double[] chisqr,
                           double[] beta, double[][] alpha) {
        for (int i = 0; i < whichVars.length; i++) {
            beta[i] = 0.0;
            for (int j = 0; j < whichVars.length; j++) {
                alpha[i][j] = 0.0;
            }
        }
        double[][] corfit2d = new double[w][h];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (mask[i][j]) {
                    corfit2d[i][j] = func(ap, xf[i], yf[j]);
                    // sigmai is indexed by column, which is valid because it has w entries.
                    chisqr[0] += Math.pow(((data[i][j] - corfit2d[i][j]) / sigmai[i]), 2.0);
                    double[] deriv = new double[whichVars.length];
                    fd2d(xf[i], yf[j], ap, deriv);
                    for (int l = 0; l < whichVars.length; l++) {
                        beta[l] += deriv[l] * (data[i][j] - corfit2d[i][j])
                                / (sigmai[i] * sigmai[i]);
                        // Only the lower triangle is summed here. The loop after the pixel scan
                        // mirrors it, keeping alpha symmetric.
                        for (int m = 0; m <= l; m++) {
                            alpha[l][m] += deriv[l] * deriv[m]
                                    / (sigmai[i] * sigmai[i]);
                        }
                    }
                }
            }
        }
        for (int l = 0; l < whichVars.length; l++) {
            for (int m = 0; m < l; m++) {
                alpha[m][l] = alpha[l][m];
            }
        }
    }


    /* Right now, just set the mask to exclude the expts points from
     the beginning of the first column. */
    private void setMask() {
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (i == 0 && j < expts) {
                    mask[i][j] = false;
                } else {
                    mask[i][j] = true;
                    pointCount++;
                }
            }
        }
    }

    /**
     * Every equation currently gets 6 parameters, all marked variable by default.
     */
    private void initializeParams() {
        labels = getLabels(FIT_EQ);
        NBR_PARAMS = getNbrParams(FIT_EQ);
        ap = new double[NBR_PARAMS];
        switch (FIT_EQ) {
            case GAUSSIAN:
		/* 0 Amplitude
		1 Y offset (background)
		2 X half-width
		3 Y half-width
		4 X center
		5 Y center  */
                isVariable = new boolean[]{true, true, true, true, true, true};
                break;
            case RICS:
                isVariable = new boolean[]{true, true, true, true, true, true};
                break;
            default:
                isVariable = new boolean[]{true, true, true, true, true, true};
                break;
        }
    }


    public static int getNbrParams(int whichEqn) {
        int result;
        switch (whichEqn) {
            case GAUSSIAN:
                result = 6;
                break;
            case RICS: // Do nothing for now.
                result = 6;
                break;
            default:
                result = 6;
                break;
        }
        return result;
    }

    public static String[] getLabels(int whichEqn) {
        String[] theLabels;
        switch (whichEqn) {
            case GAUSSIAN:
                theLabels = new String[]{"g(0,0,0)", "g\u221e", "\u03c91",  //g sub infinite should appear properly
                        "\u03c92", "abscissaX", "ordinateY"};
                break;
            case RICS: // Do nothing for now.
                theLabels = new String[]{"g(0,0,0)", "g\u221e", "\u03c91",  //g sub infinite should appear properly
                        "\u03c92", "abscissaX", "ordinateY"};
                break;
            default:
                theLabels = new String[]{"g(0,0,0)", "g\u221e", "\u03c91",  //g sub infinite should appear properly
                        "\u03c92", "abscissaX", "ordinateY"};
                break;
        }
        return theLabels;
    }

    private String lazy(double[] arr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Rows are separated by " || ", and the final trailing space is removed. An empty outer array
     * makes deleteCharAt(-1) throw.
     */
    private String lazy2D(double[][] arr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                sb.append(arr[i][j]);
                sb.append(" ");
            }
            sb.append(" || ");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
