/*
 * Shows a control window for viewing the correlation profiles and fitted curves of one slice at a
 * time, and for a summary built from averaged fit parameters. The constructor keeps the arrays
 * computed by the caller and then builds and shows the window. Every button press goes to
 * actionPerformed. For a slice button, it reads a 1-based slice number from the matching text
 * field, checks it against the row count of the array it plots, and opens a new Swing window
 * holding a Plot2DPanel. Rows of plotProfil and plotProfilY are drawn as points against temps, and
 * rows of plotProfilFitX and plotProfilFitY as lines; the results button averages Parametre_Fit in
 * getResultString.
 */
package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ProfilePlot;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.math.plot.Plot2DPanel;
import org.math.plot.plotObjects.BaseLabel;

/**
 * The frame is the listener for every button, so one handler tells the buttons apart by the event
 * source.
 */
public class _DisplayPlotICS extends PlugInFrame implements ActionListener{
	
	int min, max;
	/**
	 * Last slice numbers read from the text fields, one per plot button; 0 stands for text that
	 * did not parse as a number.
	 */
	int number2D, number2DYY, number2DX, number2DY, number2DCombinaizon, number3D;
	int factor, npts;
	/**
	 * Row i holds slice i+1, so a typed slice number n selects row n-1.
	 */
	double [][] plotProfil, plotProfilY, plotProfilFitX, plotProfilFitY;
	double[] temps;
	/**
	 * One row per slice; getResultString reads column 0, column 2, and column 3 when etatMethode
	 * is 1 or column 7 otherwise.
	 */
	double[][]Parametre_Fit; //Fit参数
	int whichFitEqn;
	int etatMethode; //方法选择
	
	Label labelFitSelection;
	Label labelAutoCorrSlice2D, labelAutoCorrSlice2DY, labelFitSlice2DX , labelFitSlice2DY, labelFitSliceCombinaizon,  labelFitSlice3D, labelResult;

	TextField textSlice2D,textSlice2DY, textFit2DX,textFit2DY, textFit2DCombinaizon, textSlice3D;

	
	Button buttonOpenSelect,buttonOpenSlice2D,buttonOpenSlice2DY,buttonOpenSliceFit2DX,buttonOpenSliceFit2DY,buttonOpenSliceFit2DComb,buttonOpenSlice3D, buttonResult;
	Label lMsg;
	Button btCancel;
	boolean canceled=false;
	/**
	 * Source image, used here only for its title in the plot window titles.
	 */
	ImagePlus imp;
	
	
    /**
     * The arrays are kept by reference, and actionPerformed copies them again on each press, so
     * later changes made by the caller show up in later plots; makeLayout runs last because it
     * shows the frame.
     */
    public _DisplayPlotICS (ImagePlus imp,int etatMethode, int min, int max, double temps[],double[][] plotProfil,
		 int factor, double[][] Parametre_Fit, int npts, double[][] plotProfilFitX,double[][] plotProfilFitY,
		 int whichFitEqn, double[][] plotProfilY)
			{
			super("Output control(SICS)");
			this.imp=imp;
			this.etatMethode=etatMethode;
			this.min = min;
		    this.max = max;
		    this.temps = temps;
		    this.plotProfil = plotProfil;
		    this.factor = factor;
		    this.Parametre_Fit = Parametre_Fit;
		    this.npts = npts;
		    this.plotProfilFitX = plotProfilFitX;
		    this.plotProfilFitY = plotProfilFitY;
		    this.whichFitEqn = whichFitEqn;
		    this.plotProfilY = plotProfilY;
			makeLayout();
			}
			
			/**
			 * Builds one GridBag row per action: a label in column 0, then either a button in
			 * column 1, or a three-character text field in column 1 and its Open button in column
			 * 2; gridy goes up and gridx goes back to 0 before each row.
			 */
			private  void makeLayout() {
				
				Panel p = new Panel();
				// pack later replaces this 300 by 300 size, so only the position at y 601 stays,
				// below the plot windows placed at y 0 and y 301.
				setBounds(0, 601, 300, 300);
				GridBagLayout gb1= new GridBagLayout();
				GridBagConstraints c= new GridBagConstraints();
				p.setLayout(gb1);
				c.fill=GridBagConstraints.HORIZONTAL;
				c.gridwidth=1;
				c.gridx=0;
				c.gridy=0;
				labelFitSelection=new Label("Display selection required: ",Label.LEFT);
				gb1.setConstraints(labelFitSelection,c);
				p.add(labelFitSelection);
				c.gridx++;
				buttonOpenSelect=new Button("Open");
				buttonOpenSelect.addActionListener(this);
				gb1.setConstraints(buttonOpenSelect,c);
				p.add(buttonOpenSelect);
				   
			
			    c.gridwidth=1;
			    c.gridx=0;
			    c.gridy++;
			    labelAutoCorrSlice2D=new Label("Display the profile(in x), slice: ",Label.LEFT);
			    gb1.setConstraints(labelAutoCorrSlice2D,c);
			    p.add(labelAutoCorrSlice2D);
			    c.gridx++;
			    // Each slice field starts at 1, the first slice the range checks accept.
			    textSlice2D=new TextField(Integer.toString(1),3);
			    gb1.setConstraints(textSlice2D,c);
			    p.add(textSlice2D);
			    c.gridx++;
			    buttonOpenSlice2D=new Button("Open");
			    buttonOpenSlice2D.addActionListener(this);
			    gb1.setConstraints(buttonOpenSlice2D,c);
			    p.add(buttonOpenSlice2D);
			    
			    c.gridwidth=1;
			    c.gridx=0;
			    c.gridy++;
			    labelAutoCorrSlice2DY=new Label("Display the profile(in y), slice: ",Label.LEFT);
			    gb1.setConstraints(labelAutoCorrSlice2DY,c);
			    p.add(labelAutoCorrSlice2DY);
			    c.gridx++;
			    textSlice2DY=new TextField(Integer.toString(1),3);
			    gb1.setConstraints(textSlice2DY,c);
			    p.add(textSlice2DY);
			    c.gridx++;
			    buttonOpenSlice2DY=new Button("Open");
			    buttonOpenSlice2DY.addActionListener(this);
			    gb1.setConstraints(buttonOpenSlice2DY,c);
			    p.add(buttonOpenSlice2DY);
			    
			   
			    c.gridwidth=1;
			    c.gridx=0;
			    c.gridy++;
			    labelFitSlice2DX=new Label("Display fitting curve(in x), slice: ",Label.LEFT);
			    gb1.setConstraints(labelFitSlice2DX,c);
			    p.add(labelFitSlice2DX);
			    c.gridx++;
			    textFit2DX=new TextField(Integer.toString(1),3);
			    gb1.setConstraints(textFit2DX,c);
			    p.add(textFit2DX);
			    c.gridx++;
			    buttonOpenSliceFit2DX=new Button("Open");
			    buttonOpenSliceFit2DX.addActionListener(this);
			    gb1.setConstraints(buttonOpenSliceFit2DX,c);
			    p.add(buttonOpenSliceFit2DX);
			    
			    
			    c.gridwidth=1;
			    c.gridx=0;
			    c.gridy++;
			    labelFitSlice2DY=new Label("Display fitting curve(in y), slice: ",Label.LEFT);
			    gb1.setConstraints(labelFitSlice2DY,c);
			    p.add(labelFitSlice2DY);
			    c.gridx++;
			    textFit2DY=new TextField(Integer.toString(1),3);
			    gb1.setConstraints(textFit2DY,c);
			    p.add(textFit2DY);
			    c.gridx++;
			    buttonOpenSliceFit2DY=new Button("Open");
			    buttonOpenSliceFit2DY.addActionListener(this);
			    gb1.setConstraints(buttonOpenSliceFit2DY,c);
			    p.add(buttonOpenSliceFit2DY);
			    
			  
			    c.gridwidth=1;
			    c.gridx=0;
			    c.gridy++;
			    labelFitSliceCombinaizon=new Label("Display all curves, slice: ",Label.LEFT);
			    gb1.setConstraints(labelFitSliceCombinaizon,c);
			    p.add(labelFitSliceCombinaizon);
			    c.gridx++;
			    textFit2DCombinaizon=new TextField(Integer.toString(1),3);
			    gb1.setConstraints(textFit2DCombinaizon,c);
			    p.add(textFit2DCombinaizon);
			    c.gridx++;
			    buttonOpenSliceFit2DComb=new Button("Open");
			    buttonOpenSliceFit2DComb.addActionListener(this);
			    gb1.setConstraints(buttonOpenSliceFit2DComb,c);
			    p.add(buttonOpenSliceFit2DComb);
				  
			    c.gridwidth=1;
			    c.gridx=0;
			    c.gridy++;
			    labelResult=new Label("Calculation results: ",Label.LEFT);
        		gb1.setConstraints(labelResult,c);
        		p.add(labelResult);
        		c.gridx++;
        		buttonResult=new Button("Display"); 
        		buttonResult.addActionListener(this);
        		gb1.setConstraints(buttonResult,c);
        		p.add(buttonResult);
					
        		
        		// Status bar
        		c.gridx=0;
        		c.gridy++;
        		// A width of 4 lets the status label span every column above it.
        		c.gridwidth=4;
        		// The spaces give the label its width when pack sizes the frame, while it still
        		// shows as blank.
        		lMsg=new Label("                              ",Label.LEFT);
        		gb1.setConstraints(lMsg,c);
        		p.add(lMsg);
				
        		add(p);
        		setResizable(false);
        		// pack runs after all rows are added so the frame fits the whole panel; setVisible
        		// means that building the object also shows the window.
        		pack();
				setVisible(true);

      
				}
   
	 
   /**
    * Synchronized on the frame, so presses are handled one at a time. Before checking the source,
    * it rebuilds ProfilXACF, ProfilYACF and Times on every event, including presses of the select
    * and results buttons, which do not use them.
    */
   public synchronized  void actionPerformed(ActionEvent e)
   {
		boolean done=false;
		int fact=1;
		// 1/fact is integer division and equals 1 when fact is 1, so each row gets one more slot
		// than plotProfil has columns; that last slot stays 0. An empty plotProfil or plotProfilY
		// throws at [0].
		double[][] ProfilXACF=new double [plotProfil.length][plotProfil[0].length+1/fact];
		double[][] ProfilYACF=new double [plotProfilY.length][plotProfilY[0].length+1/fact];
		// Times takes the first plotProfil[0].length entries of temps, so temps must be at least
		// that long.
		double[] Times = new double [plotProfil[0].length];
		
		int col =0;int row=0;
		// row and col count along with y and x, which makes this a straight row-by-row copy.
		for (int y=0;y<plotProfil.length;y++)
		{for (int x=0;x<plotProfil[0].length;x++)
			{ProfilXACF[row][col]=plotProfil[y][x]; Times[col]=temps[x];col++;}col=0;row++;}
		
			col =0;row=0;
		for (int y=0;y<plotProfilY.length;y++)
		{for (int x=0;x<plotProfilY[0].length;x++)
			{ProfilYACF[row][col]=plotProfilY[y][x];col++;}col=0;row++;}
		
		if (e.getSource() instanceof Button) {
			
			Button bpressed= (Button)e.getSource();
			if (bpressed==buttonOpenSelect)
			{
			 // Profiles the image that is current in ImageJ, which need not be imp.
			 ImagePlus current = WindowManager.getCurrentImage();
			ProfilePlot pp = new ProfilePlot(current,false);
			double[] bb=pp.getProfile();
		    // The profile window opens only when a profile was made; without a line or rectangle
		    // ProfilePlot has already shown its error.
		    if (bb!=null)
		    {pp.createWindow();}
			}
			
			if (bpressed==buttonOpenSlice2D)
			{ try { number2D = new Integer(textSlice2D.getText()).intValue(); } catch (NumberFormatException nfe) { number2D = 0; }
			  String msg="";
			  // Text that is not a number was read as 0, which the range check refuses.
			  if ((number2D<1) || (number2D>plotProfil.length))
					msg=" >(or <) limite";
			  // A number out of range sets msg, so an error dialog shows and the handler returns
			  // before any window opens.
			  if (msg !="")
			  {
				IJ.error("Warning: Bad rang.");
			 	return;
			  }
			
			String s1 = "Point red: the autocorrelation value (X)."; 
	        Plot2DPanel plot = new Plot2DPanel();
			// Draws the chosen row as points against Times, the copied part of temps.
			plot.addScatterPlot(s1, Color.RED, Times, ProfilXACF[number2D-1]);
			BaseLabel title = new BaseLabel("Profil in x ", Color.RED, 0.5, 1.1); 
			labelAutoCorrSlice2D=new Label("Display profile plot, slice: ",Label.LEFT);
		    title.setFont(new Font("Courier", Font.BOLD, 15)); 
			plot.addPlotable(title); // add the plot title
			plot.addLegend("SOUTH");
			// Each press opens a new frame; DISPOSE_ON_CLOSE frees it when it is closed and leaves
			// the control window open.
			JFrame frame = new JFrame("Profile in x (image "+number2D+") ("+imp.getTitle()+")");
			frame.setBounds(0, 0, 300, 300);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setContentPane(plot);
			frame.setVisible(true);
			}
	
			if (bpressed==buttonOpenSlice2DY)
			{ try { number2DYY = new Integer(textSlice2DY.getText()).intValue(); } catch (NumberFormatException nfe) { number2DYY = 0; }
			 String msg="";
			  if ((number2DYY<1) || (number2DYY>plotProfilY.length))
					msg=" >(or <) limite";
			  if (msg !="")
			  {
				IJ.error("Warning: Bad rang.");
			  	return;
			  }
			
			String s1 = "Point black: the autocorrelation value (Y).";
	        Plot2DPanel plot = new Plot2DPanel();
			plot.addScatterPlot(s1, Color.BLACK, Times, ProfilYACF[number2DYY-1]);		
			BaseLabel title = new BaseLabel("Profil in y", Color.RED, 0.5, 1.1); 
			labelAutoCorrSlice2D=new Label("Display profile plot, slice: ",Label.LEFT);
		    title.setFont(new Font("Courier", Font.BOLD, 15)); 
			plot.addPlotable(title); // add the plot title
			plot.addLegend("SOUTH");
			JFrame frame = new JFrame("Profile in y (image "+number2DYY+") ("+imp.getTitle()+")");
			frame.setBounds(301, 0, 300, 300);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setContentPane(plot);
			frame.setVisible(true);
			}
		
			if (bpressed==buttonOpenSliceFit2DX)
			{ try { number2DX = new Integer(textFit2DX.getText()).intValue(); } catch (NumberFormatException nfe) { number2DX = 0; }
			 String msg="";
			  
			 if ((number2DX<1) || (number2DX>plotProfilFitX.length))
					msg=" >(or <) limite";
			  if (msg !="")
			  {
				IJ.error("Warning: Bad rang.");
			  	return;
			  }
			
			String s2 = "Point blue: the fitted value (X ).";
			 Plot2DPanel plot = new Plot2DPanel();
			
			BaseLabel title = new BaseLabel("Fitting curve in x ", Color.RED, 0.5, 1.1); 
			labelAutoCorrSlice2D=new Label("Display profile plot, slice: ",Label.LEFT);
		    title.setFont(new Font("Courier", Font.BOLD, 15)); 
			plot.addPlotable(title); // add the plot title
			plot.addLegend("SOUTH");
			// Pairs each fitted value with the temps entry at the same index and draws them as a
			// line.
			plot.addLinePlot("Curve: curve with fitted value(X abscissa).", Color.BLUE,temps, plotProfilFitX[number2DX-1]);
			JFrame frame1 = new JFrame("Fitting curve in x (image "+number2DX+") ("+imp.getTitle()+")");
			// Third tile, below the x profile window.
			frame1.setBounds(0, 301, 300, 300);
			frame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame1.setContentPane(plot);
			frame1.setVisible(true);
			}
			
			
	
			if (bpressed==buttonOpenSliceFit2DY)
			{ 
 			// Same steps as the x fit, bounded by plotProfilFitY.length and shown at 301, 301.
 			try { number2DY = new Integer(textFit2DY.getText()).intValue(); } catch (NumberFormatException nfe) { number2DY = 0; }
			 String msg="";
			  if ((number2DY<1) || (number2DY>plotProfilFitY.length))
					msg=" >(or <) limite";
			  if (msg !="")
			  {
				IJ.error("Warning: Bad rang.");
			  	return;
			  }
			
			String s3 = "Point green: the fitted value (Y ordiante).";
	        Plot2DPanel plot = new Plot2DPanel();
			
			BaseLabel title = new BaseLabel("Fitting curve in y", Color.RED, 0.5, 1.1); 
			labelAutoCorrSlice2D=new Label("Display profile plot, slice: ",Label.LEFT);
		    title.setFont(new Font("Courier", Font.BOLD, 15)); 
			plot.addPlotable(title); // add the plot title
			plot.addLegend("SOUTH");
			plot.addLinePlot("Curve: curve with fitted value(Y).", Color.GREEN,temps, plotProfilFitY[number2DY-1]);
			
			JFrame frame2 = new JFrame("Fitting curve in y (image "+number2DY+") ("+imp.getTitle()+")");
			frame2.setBounds(301, 301, 300, 300);
			frame2.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame2.setContentPane(plot);
			frame2.setVisible(true);
			}
			
			if (bpressed==buttonOpenSliceFit2DComb)
			{ try { number2DCombinaizon = new Integer(textFit2DCombinaizon.getText()).intValue(); } catch (NumberFormatException nfe) { number2DCombinaizon = 0; }
			 String msg="";
			  if ((number2DCombinaizon<1) || (number2DCombinaizon>plotProfil.length))
					msg=" >(or <) limite";
			  if (msg !="")
			  {
				IJ.error("Warning: Bad rang.");
			  	return;
				}
			
			String s1 = "Point red: the autocorrelation value(X).";
			String s2 = "Point black: the autocorrelation value(Y).";
			String s3 = "Point blue: the fitted value (X abscissa).";
	        String s4 = "Point green: the fitted value (Y ordiant).";
	      
	        Plot2DPanel plot = new Plot2DPanel();
			// Both profiles as points and both fits as lines on one panel, so the x and y data of
			// one slice can be compared.
			plot.addScatterPlot(s1, Color.RED,Times, ProfilXACF[number2DCombinaizon-1]);
			plot.addScatterPlot(s2, Color.BLACK,Times, ProfilYACF[number2DCombinaizon-1]);
		
			BaseLabel title = new BaseLabel("Comparison of different curve: ", Color.RED, 0.5, 1.1); 
			labelAutoCorrSlice2D=new Label("Display profile plot, slice: ",Label.LEFT);
       	    title.setFont(new Font("Courier", Font.BOLD, 15)); 
			plot.addPlotable(title); // add the plot title
			plot.addLegend("SOUTH");
			plot.addLinePlot("Curve: curve with fitted value(X abscissa).", Color.BLUE,temps, plotProfilFitX[number2DCombinaizon-1]);
			plot.addLinePlot("Curve: curve with fitted value(Y ordiant).", Color.GREEN,temps, plotProfilFitY[number2DCombinaizon-1]);
			
			JFrame frame3 = new JFrame("All fitting curve (image "+number2DCombinaizon+") ("+imp.getTitle()+")");
			// Placed to the right of the y fit window, at 601, 301.
			frame3.setBounds(601, 301, 300, 300);
			frame3.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame3.setContentPane(plot);
			frame3.setVisible(true);
			}
			
			
			if (bpressed==buttonResult)
			{
			// The averages are worked out again from Parametre_Fit on every press.
			IJ.write(getResultString());
			}
		}
}
	


/**
 * Averages three columns of Parametre_Fit over all rows in float, takes the particle count as 1
 * over the mean of column 0, the area as pi times the two mean beam sizes, and the density as
 * count over area. Example: means of 0.05 for column 0 and 0.3 for both beam sizes give 20
 * particles, an area of about 0.283 and a density of about 70.7.
 */
public String getResultString()
{
	int sizeParameter=0;
	sizeParameter=Parametre_Fit.length;
	float meanGoo=0;
	float meanBeamx=0;
	float meanBeamy=0;
	
	// Each row needs at least 8 columns when etatMethode is not 1, and at least 4 when it is.
	for (int i=0;i<sizeParameter;i++)
	{
		meanGoo=meanGoo+ (float)(Parametre_Fit[i][0]);
		meanBeamx=meanBeamx+ (float)(Parametre_Fit[i][2]);
		if(etatMethode==1) meanBeamy=meanBeamy+ (float)(Parametre_Fit[i][3]);
		else meanBeamy=meanBeamy+ (float)(Parametre_Fit[i][7]);
	}
   // With no rows, each of these is 0 divided by 0 and gives NaN, which then carries into every
   // printed value.
   meanGoo=meanGoo/sizeParameter;
   meanBeamx=meanBeamx/sizeParameter;
   meanBeamy=meanBeamy/sizeParameter;
   // This is float division, so a zero mean gives Infinity and no exception.
   float NbrParticle=1/meanGoo;
   float Area=3.1415927F*meanBeamx*meanBeamy;
   
   float Density=NbrParticle/Area;
   
   // The text is rebuilt from the computed values on each call.
   StringBuffer results = new StringBuffer();
   results.append("-------- The average cluster density using the fitted Gaussian: -------- ");
   results.append("\nPartiules per beam area: "+NbrParticle);
   results.append("\nBeam area: "+Area+"  (um^2)");
   results.append("\nDensity: "+Density+"/um^2");
   results.append("\n------------------ End ---------------------: ");
   results.append("\nVous pourvez consulter les parametres ajustés en cliquant le bouton de 'resultat': ");
   results.append("\n\n\n");
  return(results.toString());
}

}
