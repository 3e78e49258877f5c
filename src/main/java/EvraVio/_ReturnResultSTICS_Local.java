/*
 * Keeps one set of time, x and y samples and fits straight lines through them with _ICCurveFitter
 * to derive a slope, a speed and fit goodness values. Each getter builds a new fitter and refits,
 * so nothing is cached and the getters may be called in any order.
 */
package EvraVio;

public class _ReturnResultSTICS_Local {
		boolean canceled = false;
		double[] times;
		double[] max_lag_corrs;
		double Fit_val_max_correlation[];
		double Fit_absci[],Fit_ordin[],Fit_ordin_New[];
		double px[],py[],time_fit[];
		static _ICCurveFitter cf;
		
	public _ReturnResultSTICS_Local(double[] times,double Fit_absci[],double Fit_ordin[],double Fit_ordin_New[])                  {
		this.times = times;                      
		this.Fit_absci = Fit_absci; 
		this.Fit_ordin = Fit_ordin; 
		this.Fit_ordin_New = Fit_ordin_New; 
		
   	}	
	
	//return the slope of Fit_ordin_New against Fit_absci
		public double getLineSlope() {
			int LINEAR = 3; 
			String[] parametre_linear = {"a(velocity components)", "b(intercept)"};
			_ICCurveFitter cf3 = new _ICCurveFitter(Fit_absci,Fit_ordin_New, 0.0);
			cf3.doFit(LINEAR);
			double[] pVal3 = cf3.getParams();
			return pVal3[0];
		}
		
		
		
		//return the Speed
			public double getSpeed() {
				int LINEAR = 3; 
				String[] parametre_linear = {"a(velocity components)", "b(intercept)"};

				// Speed is the length of the vector made of the x slope (Fit_absci against time)
				// and the y slope (Fit_ordin_New against time): slopes 3 and 4 give sqrt(9+16)=5.
				_ICCurveFitter cf = new _ICCurveFitter(times,Fit_absci, 0.0);
				cf.doFit(LINEAR);

				double[]	pVal = cf.getParams();

				_ICCurveFitter cf2 = new _ICCurveFitter(times,Fit_ordin_New, 0.0);

				cf2.doFit(LINEAR);

				double[] pVal2 = cf2.getParams();


				
				double V =0.0;

				V = Math.sqrt(pVal[0]*pVal[0]+pVal2[0]*pVal2[0]);

				return V;
		
			}
		
			
	public double getGoodnessOfFitX() {
		int LINEAR = 3; //Y = a*X+b
		String[] parametre_linear = {"a(velocity components)", "b(intercept)"};

		_ICCurveFitter cf3 = new _ICCurveFitter(times,Fit_absci, 0.0);
		cf3.doFit(LINEAR);

		cf3.getParams();
		// The goodness value passes through float, so the returned double carries only float
		// precision.
		float error_reelX= (float) cf3.getFitGoodness();
		return error_reelX;
	
	}
	
	public double getGoodnessOfFitY() {
		int LINEAR = 3; //Y = a*X+b
		String[] parametre_linear = {"a(velocity components)", "b(intercept)"};

		// Unlike getSpeed, the y fit here uses Fit_ordin rather than Fit_ordin_New.
		_ICCurveFitter cf4 = new _ICCurveFitter(times,Fit_ordin, 0.0);
		cf4.doFit(LINEAR);

		cf4.getParams();
		float error_reelY= (float) cf4.getFitGoodness();
		return error_reelY;
	
	}

}
