package EvraVio;

import ij.measure.CurveFitter;

/**
 * Fits the temporal correlation models, or a straight line, with ImageJ's CurveFitter.
 * DIFFUSION: g0/(1+t/tauD)+ginf, FLOW: g0*exp(-(t/tauF)^2)+ginf, DIFFUSION_FLOW: both together,
 * LINEAR: y = a*x+b with getParams()[0] = a and [1] = b. getFitGoodness() is R^2 (1 is a perfect fit).
 */
public class _ICCurveFitter {
	public static final int DIFFUSION = 0, FLOW = 1, DIFFUSION_FLOW = 2, LINEAR = 3;
	public static final String[] fitList = {"Diffusion", "Flow", "Diffusion and flow", "Linear"};
	public static final String[] fList = {"y = g0/(1+t/tauD)+ginf", "y = g0*exp(-(t/tauF)^2)+ginf",
		"y = g0/(1+t/tauD)*exp(-(t/tauF)^2/(1+t/tauD))+ginf", "y = a*x+b"};

	double[] x, y;
	double[] params;
	CurveFitter cf;

	public _ICCurveFitter(double[] x, double[] y, double beam) {
		this.x = x;
		this.y = y;
	}

	/**
	 * This must run before getParams, getFitGoodness or f, which read its results.
	 */
	public void doFit(int type) {
		cf = new CurveFitter(x, y);
		if (type == LINEAR) {
			cf.doFit(CurveFitter.STRAIGHT_LINE);
			// CurveFitter's straight line is intercept first.
			params = new double[] {cf.getParams()[1], cf.getParams()[0]};
			return;
		}
		// Start from the first point's height above the last, and the lag halfway along.
		double g0 = y[0]-y[y.length-1], tau = x[x.length/2], ginf = y[y.length-1];
		if (type == DIFFUSION)
			cf.doCustomFit((p, t) -> p[0]/(1+t/p[1])+p[2], 3, fList[type], new double[] {g0, tau, ginf}, null, false);
		else if (type == FLOW)
			cf.doCustomFit((p, t) -> p[0]*Math.exp(-(t/p[1])*(t/p[1]))+p[2], 3, fList[type], new double[] {g0, tau, ginf}, null, false);
		else
			cf.doCustomFit((p, t) -> p[0]/(1+t/p[1])*Math.exp(-(t/p[2])*(t/p[2])/(1+t/p[1]))+p[3], 4, fList[type],
				new double[] {g0, tau, tau, ginf}, null, false);
		// Callers read only the leading entries, one per model parameter.
		params = cf.getParams();
	}

	public double[] getParams() {
		return params;
	}

	public double getFitGoodness() {
		return cf.getRSquared();
	}

	/** The fitted curve at x. */
	public double f(double x) {
		return cf.f(x);
	}
}
