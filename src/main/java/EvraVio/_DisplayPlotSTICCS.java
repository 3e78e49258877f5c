/*
 * Shows the results of a STICCS run in a small frame of four buttons, all handled by
 * actionPerformed. Two buttons draw Plot2DPanel charts in their own JFrames: the peak correlation
 * against time, and the abscissa and ordinate against time. One opens the fitting dialog on the
 * raw coordinates. The last writes a text report with IJ.write, built from straight-line fits of
 * the coordinates. Building the report reads Fit_absci and Fit_ordin, then copies absci and ordin
 * over them, so the arrays shared with the caller change each time a report is made.
 */
package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.math.plot.Plot2DPanel;
import org.math.plot.plotObjects.BaseLabel;

public class _DisplayPlotSTICCS extends PlugInFrame implements ActionListener{
	Label labelValPeak, labelFitCorrelation, labelCombinaizon, labelChangePosition, labelDialogFit, labelResult;
	Button buttonValPeak, buttonFitCorrelation, buttonCombinaizon, buttonChangePosition, buttonDialogFit, buttonResult;
	Button btCancel;
	boolean canceled = false;

	/**
	 * times is the x axis for both plots and for the two time fits. Fit_absci and Fit_ordin are
	 * the coordinates the report fits, and absci and ordin are the raw coordinates copied back
	 * into them afterwards.
	 */
	double[] times, max_lag_corrs, Fit_val_max_correlation, Fit_absci, Fit_ordin;
	double[] px, py,time_fit;
	/**
	 * Yres is used to turn the ordinate upside down before the angle fit.
	 */
	double Xres, Yres;
	double[] absci, ordin;
	double deltaT;
	int state;
	String Window_title; //The choice as title
	ImagePlus imp;
	static _ICCurveFitter cf;

	public _DisplayPlotSTICCS(ImagePlus imp, double deltaT, int state, String Window_title, double[] times, double[] max_lag_corrs, 
			double[] Fit_val_max_correlation, double[] Fit_absci, double[] Fit_ordin, double[] absci, double[] ordin, double Xres, double Yres) {
		super("Result ("+Window_title+")");

		this.imp = imp;
		this.deltaT = deltaT;
		this.state = state;
		this.Window_title = Window_title;
		this.times = times;
		this.max_lag_corrs = max_lag_corrs;
		this.Fit_val_max_correlation = Fit_val_max_correlation;
		this.Fit_absci = Fit_absci;
		this.Fit_ordin = Fit_ordin;
		this.absci = absci;
		this.ordin = ordin;
		this.Xres = Xres;
		this.Yres = Yres;

		makeLayout();
	}

	private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gb1 = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gb1);
		// pack() later resets the size to what the panel needs, so only the position (0, 601) set
		// here lasts.
		this.setBounds(0, 601, 100, 100);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		labelValPeak = new Label("Display the max value of peak curve:", Label.LEFT);
		gb1.setConstraints(labelValPeak, c);
		p.add(labelValPeak);
		c.gridx++;
		buttonValPeak = new Button("Open");
		buttonValPeak.addActionListener(this);
		gb1.setConstraints(buttonValPeak, c);
		p.add(buttonValPeak);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		labelChangePosition = new Label("Display the direction of change: ", Label.LEFT);
		gb1.setConstraints(labelChangePosition, c);
		p.add(labelChangePosition);
		c.gridx++;
		buttonChangePosition = new Button("Open");
		buttonChangePosition.addActionListener(this);
		gb1.setConstraints(buttonChangePosition, c);
		p.add(buttonChangePosition);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		labelDialogFit = new Label("Used the different fitting model:", Label.LEFT);
		gb1.setConstraints(labelDialogFit, c);
		p.add(labelDialogFit);
		c.gridx++;
		buttonDialogFit = new Button("Open");
		buttonDialogFit.addActionListener(this);
		gb1.setConstraints(buttonDialogFit, c);
		p.add(buttonDialogFit);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		labelResult = new Label("Display calculation results:", Label.LEFT);
		gb1.setConstraints(labelResult, c);
		p.add(labelResult);
		c.gridx++;
		buttonResult = new Button("Open");
		buttonResult.addActionListener(this);
		gb1.setConstraints(buttonResult, c);
		p.add(buttonResult);

		add(p);
		setResizable(false);
		pack();
		setVisible(true);
	}

	synchronized public void actionPerformed(ActionEvent e) {
		boolean done = false;

		if(e.getSource() instanceof Button){
			Button bpressed = (Button)e.getSource();

			if(bpressed == buttonValPeak){
				String s1 = "Point: the correlation value";
				String s2 = "Curve:  curve with the correlation value .";

				Plot2DPanel plot = new Plot2DPanel();
				BaseLabel title = new BaseLabel(" Correlation function curves ", Color.RED, 0.5, 1.1);
				title.setFont(new Font("Courier", Font.BOLD, 15));
				plot.addPlotable(title);
				plot.addLegend("SOUTH");
				plot.addScatterPlot(s1, Color.RED, times, max_lag_corrs); // Add a point graph to the plot
				plot.addLinePlot(s2, Color.RED, times, max_lag_corrs); // Add line graph to the plot

				// Put plotting in the JFrame and display it
				JFrame frame = new JFrame(Window_title);
				// The displacement plot opens at (0, 301), so the two 300-pixel-high frames sit
				// one above the other.
				frame.setBounds(0,0,300,300);
				frame.setContentPane(plot);
				frame.setVisible(true);
			}// End of open (buttonValPeak)

			if(bpressed == buttonChangePosition){
				String s1 = "Point: abscissa changes.";
				String s2 = "Point: ordinate changes.";

				Plot2DPanel plot = new Plot2DPanel();
				plot.addLegend("SOUTH");

				BaseLabel title = new BaseLabel("Displacement of the beam coordinate ", Color.RED, 0.5, 1.1);
				plot.addPlotable(title);

				plot.addScatterPlot(s1, Color.RED, times, absci); // Add a point graph to the plot
				plot.addScatterPlot(s2, Color.BLUE, times, ordin); // Add a point graph to the plot

				title.setFont(new Font("Courier", Font.BOLD, 15));
				plot.addPlotable(title);

				// Put plotting in the JFrame and display it
				JFrame frame = new JFrame(Window_title);
				frame.setBounds(0,301,300,300);
				frame.setContentPane(plot);
				frame.setVisible(true);
			} // End of open (buttonChangePosition)

			if(bpressed == buttonDialogFit){
				int MethodTest = 2; //for sticcs
				// The fitter gets the raw absci and ordin, not the Fit_ arrays.
				new _IC_Fitter(imp, deltaT, 0, absci, ordin, MethodTest);
			}// End of open (buttonDialogFit)

			if(bpressed == buttonResult){
				IJ.write(getResultLinearRegression());
			}// End of display the linear regression results. 
		}//End of source(button).
	}

	public String getResultLinearRegression(){
		double[] pVal;
		// The fitter's code for the straight-line model used by all three fits; index 0 of each
		// result is printed as the slope a and index 1 as the intercept b.
		final int LINEAR = 3;
		final String parametre_linear[] = {"a(velocity components)","b(intercept)"};
		final StringBuffer results = new StringBuffer();

		// The slope of the abscissa against time is the x velocity, in coordinate units per time
		// unit.
		_ICCurveFitter cf = new _ICCurveFitter(times, Fit_absci, 0);
		cf.doFit(LINEAR);
		pVal = cf.getParams();

		results.append("\n----------------- "+Window_title + " -----------------");
		results.append("\n----------------- The 2 parameters of linear fitting (Abscissa):");
		for (int i=0; i<2; i++){	
			results.append("\n"+parametre_linear[i] + " = " + pVal[i]);
		}

		// Judge the direction           
		double mean_absci=0;
		for (int i=0; i < Fit_absci.length; i++)
			mean_absci = mean_absci + Fit_absci[i];
		// Worked case: abscissae 2, 4, 6 give a mean of 4, which is above the first value 2, so
		// East. If the mean equals the first value, no direction is printed. An empty array fails
		// at Fit_absci[0].
		mean_absci = mean_absci/Fit_absci.length;
		if (mean_absci > Fit_absci[0])
			results.append("\ndirection: East \n");
		if (mean_absci < Fit_absci[0]) 
			results.append("\ndirection: West \n");


		_ICCurveFitter cf2 = new _ICCurveFitter(times, Fit_ordin, 0);
		cf2.doFit(LINEAR);
		double[] pVal2 = cf2.getParams();

		results.append("\n----------------- The 2 parameters of linear fitting (Ordinate):");
		for (int i=0; i<2; i++){	
			results.append("\n"+parametre_linear[i] + " = " + pVal2[i]);
		}

		// Judge the direction           
		double mean_ordin=0;
		for (int i=0; i < Fit_ordin.length; i++)
			mean_ordin = mean_ordin + Fit_ordin[i];
		mean_ordin = mean_ordin/Fit_ordin.length;
		// Image y grows downward, so a mean above the first ordinate means the beam moved South.
		if (mean_ordin > Fit_ordin[0])
			results.append("\ndirection: South \n");
		if (mean_ordin < Fit_ordin[0]) 
			results.append("\ndirection: North \n");

		// vitesse mesurée par STICS ne depends pas de l'axe Y inversé  
		results.append("\n----------------- The magnitude of the velocity measured by STICS is  :\n");
		// For example, Vx = 3 and Vy = 4 give V = 5.
		results.append("V = sqrt(Vx^2 + Vy^2)=  " + Math.sqrt(pVal[0]*pVal[0]+pVal2[0]*pVal2[0]));

		// Angle (ordinate flipped so that Y points upwards)
		double[] New_Fit_ordin = new double[Fit_ordin.length];
		for (int i=0; i < Fit_ordin.length; i++)
			New_Fit_ordin[i] = - Fit_ordin[i] + Yres;

		// Fits the flipped y against x, not against time, so pVal3[0] is the slope of the path,
		// whose absolute value sets the angle.
		_ICCurveFitter cf3 = new _ICCurveFitter(Fit_absci, New_Fit_ordin, 0);
		cf3.doFit(LINEAR);
		double[] pVal3 = cf3.getParams();

		for (int i=0; i<2; i++){	
			results.append("\n"+parametre_linear[i] + " = " + pVal3[i]);
		}

		double lag_angle_rela = 0;
		
		// The quadrant, taken from the two direction tests, turns t = atan(|slope|) in degrees into
		// t, 360-t, 180+t or 180-t, counter-clockwise from East with y up, so slope 1 heading
		// NorthEast gives 45. If either mean equals its first value, no angle is printed.
		if(mean_absci>Fit_absci[0] && mean_ordin < Fit_ordin[0]){
			double flow_angle = 0;
			// atan returns radians and dividing by PI then multiplying by 180 gives degrees; a
			// slope of -1 or 1 gives 45.
			flow_angle = Math.atan(Math.abs(pVal3[0]))/Math.PI*180;
			lag_angle_rela = flow_angle + 0;
			results.append("\nAngle:  = " + lag_angle_rela+"\n");
		}

		if(mean_absci>Fit_absci[0] && mean_ordin>Fit_ordin[0]){
			double flow_angle = 0;
			flow_angle = Math.atan(Math.abs(pVal3[0]))/Math.PI*180;
			// South and East: a slope magnitude of 1 gives 360 - 45 = 315.
			lag_angle_rela = 360 - flow_angle;
			results.append("\nAngle:  = " + lag_angle_rela+"\n");
		}

		if(mean_absci<Fit_absci[0] && mean_ordin>Fit_ordin[0]){
			double flow_angle = 0;
			flow_angle = Math.atan(Math.abs(pVal3[0]))/Math.PI*180;
			// South and West: a slope magnitude of 1 gives 180 + 45 = 225.
			lag_angle_rela = flow_angle + 180;
			results.append("\nAngle:  = " + lag_angle_rela+"\n");
		}

		if(mean_absci<Fit_absci[0] && mean_ordin<Fit_ordin[0]){
			double flow_angle = 0;
			flow_angle = Math.atan(Math.abs(pVal3[0]))/Math.PI*180;
			// North and West: a slope magnitude of 1 gives 180 - 45 = 135.
			lag_angle_rela = 180 - flow_angle;
			results.append("\nAngle:  = " + lag_angle_rela+"\n");
		}

		// These repeat the four tests of the angle blocks, so the direction label always matches
		// the quadrant of the printed angle, and a tie prints neither.
		if(mean_absci>Fit_absci[0] && mean_ordin < Fit_ordin[0])
			results.append("direction:  NorthEast");

		if(mean_absci>Fit_absci[0] && mean_ordin>Fit_ordin[0])
			results.append("direction:  SouthEast");

		if(mean_absci<Fit_absci[0] && mean_ordin>Fit_ordin[0])
			results.append("direction:  SouthWest");

		if(mean_absci<Fit_absci[0] && mean_ordin<Fit_ordin[0])
			results.append("direction:  NorthWest");

		results.append("\n--------------------  END  -------------------------\n\n\n");

		// Restore the fit data from the raw coordinates
		for (int i=0; i < Fit_absci.length; i++){
			// Writes element by element into the arrays passed to the constructor, so a later
			// report starts again from the raw coordinates. absci and ordin must be at least as
			// long as Fit_absci, and Fit_ordin must be as long as Fit_absci, or an index error is
			// thrown.
			Fit_absci[i] = absci[i];
			Fit_ordin[i] = ordin[i];
		}

		return(results.toString());
	} 
}
