package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Plot;

import java.util.Arrays;

/**
 * Fits a model chosen by the user to a curve and shows the data with the fitted curve and the
 * parameters. MethodTest 1 (TICS): x = lag times, y = g(tau). MethodTest 2 (STICCS): the linear
 * fit of the peak's path, y against x.
 */
public class _IC_Fitter {
	static final String[][] names = {{"g(0)", "tauD(s)", "g(inf)"}, {"g(0)", "tauF(s)", "g(inf)"},
		{"g(0)", "tauD(s)", "tauF(s)", "g(inf)"}, {"a(slope)", "b(intercept)"}};

	public _IC_Fitter(ImagePlus imp, double deltaT, double beam, double[] x, double[] y, int MethodTest) {
		// Any MethodTest other than 1 fits a straight line without asking.
		int type = _ICCurveFitter.LINEAR;
		if (MethodTest == 1) {
			GenericDialog gd = new GenericDialog("Fitting model");
			gd.addChoice("Model:", _ICCurveFitter.fitList, _ICCurveFitter.fitList[0]);
			gd.showDialog();
			if (gd.wasCanceled())
				return;
			type = gd.getNextChoiceIndex();
			// The zero-lag point carries shot noise and stays out of the fit.
			x = Arrays.copyOfRange(x, 1, x.length);
			y = Arrays.copyOfRange(y, 1, y.length);
		}
		_ICCurveFitter cf = new _ICCurveFitter(x, y, beam);
		cf.doFit(type);
		double[] pVal = cf.getParams();

		double[] fit = new double[x.length];
		for (int i=0; i < x.length; i++)
			fit[i] = cf.f(x[i]);
		Plot plot = new Plot(_ICCurveFitter.fitList[type]+" fit of "+imp.getTitle(),
			MethodTest == 1 ? "Time (s)" : "Peak x", MethodTest == 1 ? "g(\u03c4)" : "Peak y");
		plot.add("circle", x, y);
		plot.add("line", x, fit);
		plot.show();

		StringBuffer results = new StringBuffer();
		results.append("\n----------------- "+_ICCurveFitter.fitList[type]+" fit of "+imp.getTitle()+": "+_ICCurveFitter.fList[type]);
		// The names row has one entry per model parameter, in the same order as getParams.
		for (int i=0; i < names[type].length; i++)
			results.append("\n"+names[type][i]+" = "+pVal[i]);
		// D = w^2/(4 tauD) and v = w/tauF, with w the beam radius.
		if (type == _ICCurveFitter.DIFFUSION || type == _ICCurveFitter.DIFFUSION_FLOW)
			results.append("\nD(um^2/s) = "+beam*beam/(4*pVal[1]));
		if (type == _ICCurveFitter.FLOW)
			results.append("\nv(um/s) = "+beam/pVal[1]);
		if (type == _ICCurveFitter.DIFFUSION_FLOW)
			results.append("\nv(um/s) = "+beam/pVal[2]);
		results.append("\nGoodness of fit (R^2) = "+cf.getFitGoodness());
		IJ.write(results.toString());
	}
}
