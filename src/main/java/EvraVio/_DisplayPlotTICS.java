/*
 * Shows a small fixed-size control window with two label-and-button rows for one image's temporal
 * correlation results. The constructor stores the lag times, mean correlations, beam and time
 * step, then builds and shows the layout at once, so all data must be ready before construction.
 * The first button plots mean correlation against lag in a new window. The second hands the same
 * arrays, with beam and time step, to _IC_Fitter.
 */
package EvraVio;

import ij.ImagePlus;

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

//-----------------------------------------
//  the total display of correlation function and curve fitting
//------------------------------------------
public class _DisplayPlotTICS
        extends JFrame
	    implements ActionListener
{
    Label labelCorrelation ;
    Label labelLag ;
    Label labelFit ;
    Button buttonCorrelation;
    Button buttonLag ;
    Button buttonFit ;

    //Global variables for plotting
    double[]     tVals;
    /**
     * Y values of the correlation plot, index-aligned with tVals; both are read by reference on
     * each click, not copied.
     */
    double[]     mean_lag_corr;
    double[][]   lag_correlation;
    double       beam;
    double   deltaT;
  

    static _ICCurveFitter cf;

  // Initial Image Plus 
    ImagePlus        imp;


    // Constructor
    public _DisplayPlotTICS(ImagePlus imp,double deltaT,double beam, double[]   tVals, double[]   mean_lag_corr ,double[][]   lag_correlation  )
    {
		// Call the frame constructor:
		super("Output control(TICS)");
    // Store the image to display:
        this.imp =  imp; 
    // Store the lags and means arrays in fields:
        this.tVals   = tVals;
	    this.beam    = beam; 
	    this.mean_lag_corr    =  mean_lag_corr;                                       // the means at these lags 
	    this.lag_correlation  =  lag_correlation;
        this.deltaT  = deltaT;

   //Create the control GUI:
        makeLayout();
    }




//---------------------
// create Layout
//---------------------
    private void  makeLayout()
    {


	    // Only the screen position (x 0, y 370) lasts, because pack() below replaces the size with
	    // the panel's preferred size.
	    setBounds(0, 370, 200, 200);

        Panel p = new Panel();
        GridBagLayout gb1 = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        p.setLayout(gb1);
        
      // Defining the behavior of the rows:

        c.fill      = GridBagConstraints.HORIZONTAL;
        // Start in the top-left cell; each row puts its label in column 0 and its button in column
        // 1.
        c.gridwidth = 1;
        c.gridx     = 0;
        c.gridy     = 0;

       //Building the first row:

        labelCorrelation = new Label("Display the correlation curve:",Label.LEFT);
        gb1.setConstraints(labelCorrelation,c);
        p.add(labelCorrelation);

        c.gridx++;
        buttonCorrelation = new Button("Open");
        buttonCorrelation.addActionListener(this);
        gb1.setConstraints(buttonCorrelation,c);
        p.add(buttonCorrelation);
        //Building the second row:

        c.gridwidth = 1;
        c.gridx     = 0;
        // Move down one row and back to column 0 so the fit controls sit under the correlation
        // controls.
        c.gridy++;

        labelFit = new Label("Data fitting curve fitter:", Label.LEFT);
        gb1.setConstraints(labelFit,c);
        p.add(labelFit);

        c.gridx++;

        buttonFit = new  Button("Open");
        buttonFit.addActionListener(this);
        gb1.setConstraints(buttonFit,c);
        p.add(buttonFit);


        //making the frame visible:
        add(p);
        setResizable(false);
        pack();
        setVisible(true);


    }


// ------------------------

   // Action events handler:
// ------------------------

	public synchronized void actionPerformed(ActionEvent e) {

        boolean done =false;

        // Only the two buttons register this listener, so the cast below succeeds for every event
        // that reaches here.
        if(!done && e.getSource() instanceof Button) {
			Button bpressed = (Button)e.getSource();

	        // Reference comparison against the stored button fields tells which row was pressed.
	        if ( bpressed == buttonCorrelation)
	        {
               String  s1 =    "Point: the correlation value" ;
               String  s2 =    "Curve: curve with the correlation value." ;

                  Plot2DPanel plot=new Plot2DPanel();

                  BaseLabel   title = new BaseLabel("Correlation function curves ", Color.RED, 0.5, 1.1);

                  title.setFont(new Font("Courier", Font.BOLD, 15));
                  plot.addPlotable(title);

                  plot.addLegend("SOUTH");

                  // The same points are drawn as red markers and joined by a blue line, giving the
                  // curve together with its sample values.
                  plot.addScatterPlot(s1, Color.RED, tVals, mean_lag_corr);   
                  plot.addLinePlot(s2, Color.BLUE, tVals, mean_lag_corr);

                 //Create a JFrame for starting to draw a unique plot2D
                  JFrame frame =new JFrame("Correlation function of "+imp.getTitle()); // the title of the window

                  // Each press opens a new 300 by 300 window at the screen corner, and earlier
                  // plot windows stay open.
                  frame.setBounds(0, 0, 300, 300);
                  frame.setContentPane(plot);
                  frame.setVisible(true);

            }
		 
	     if (bpressed == buttonFit)
	     {

                  int MethodTest = 1;
                 // The fitter is constructed for its side effects and not kept; 1 is passed as its
                 // method argument.
                 new _IC_Fitter(imp,deltaT,beam,tVals,mean_lag_corr,MethodTest);

         }
	
	 }   

    }



}
