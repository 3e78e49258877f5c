/*
 * Shows a modal dialog that collects starting values for a RICS curve fit, which of those values
 * the fit should optimize, and which equation to use. The constructor builds the form and shows
 * it. Because the dialog is modal, setVisible blocks until Ok or Cancel disposes it, so the caller
 * reads the results through the getters once construction returns. itemStateChanged keeps the
 * fields' enabled state in step with the Yes/No choice and records the optimize flags and equation
 * code. actionPerformed parses and checks the fields on Ok, and testDoFit, shared by both
 * handlers, decides whether Ok validates or just closes.
 */
package EvraVio;

import ij.ImagePlus;
import ij.gui.GUI;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class _FitParamDialogRICS extends Dialog implements ActionListener,  ItemListener {


	/**
	 * Filled only when Ok is pressed with fitting on and the text parses; otherwise they keep
	 * their default of 0 or 0.0, for example after Cancel.
	 */
	double resolutionX,radiusX,radiusY,diffusion,dwellTime,scanTime;
	int NumPts, NumSkip,RoiSize;
	
	Label labeldofit,labelSpace,labelOptimization,labelOptimization2,labelEquation,labelResolution,labelDiffusion, labelRadiusX,labelRadiusY,labelDwellTime,labelScanTime,labelNumPts,labelSkip,labelRoiSize,labelSpace2,lMsg;
	Button bSelect, bCancel;
	TextField textResolution,textDiffusion,textRadiusX,textRadiusY,textDwellTime,textScanTime,textNumPts,textSkip,textRoiSize;
	Checkbox yesbox, nobox,RICS2D,RICS3D;
	
	CheckboxGroup YesNo,Equation;
	
	Checkbox yesResolution,noResolution,yesDiffusion, noDiffusion,yesRadiusx,noRadiusx,yesRadiusy,noRadiusy,yesDwelltime,noDwelltime, yesScantime,noScantime;
	CheckboxGroup YesNoResolution,YesNoDiffusion,YesNoRadiusx,YesNoRadiusy,YesNoDwelltime,YesNoScantime;
	
	/**
	 * testDoFit 0 makes Ok close without parsing and 1 makes Ok validate; equ is 1 for RICS_2D and
	 * 2 for RICS_3D, starting at 1 to match the preselected RICS_2D box.
	 */
	int   testDoFit =2,equ=1;
	/**
	 * canceled becomes true both for Cancel and for Ok after "No", so callers need stateDoFit to
	 * tell the two apart.
	 */
	boolean canceled=false,stateDoFit=true,CancelOption;
	int widthImg,ricsType;
	
	
	boolean stateResolution=false,stateDiffusion=false,stateRadiusx=false,stateRadiusy=false,stateDwelltime=false,stateScantime=false;;
		
	/**
	 * imp only supplies the owner window; widthImg caps the point count when ricsType is 1, and
	 * ricsType 2 instead bounds the counts by half the roi size.
	 */
	public _FitParamDialogRICS (ImagePlus imp, boolean CancelOption, int widthImg, int ricsType) {
		super(imp.getWindow(), "RICS fit parameter", true);
		this.CancelOption=CancelOption;
		this.widthImg=widthImg;
		this.ricsType=ricsType;
		makeLayout();
	}
	
	/**
	 * Rows advance by gridy, with labels in column 0, text fields in column 1 and Optimized boxes
	 * in column 2; full-width rows use gridwidth 4.
	 */
	private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gb1 = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gb1);

		c.fill = GridBagConstraints.HORIZONTAL;
		

		 c.gridwidth=4; c.gridx = 0; c.gridy = 0;
		 Label labelFit=new Label("Do you want to do fit?",Label.LEFT); gb1.setConstraints(labelFit, c); p.add(labelFit);

		c.gridx=0; c.gridy++; c.gridwidth=1;
		YesNo = new CheckboxGroup(); yesbox = new Checkbox("Yes",true,YesNo); yesbox.addItemListener(this);gb1.setConstraints(yesbox,c); p.add(yesbox);
	    c.gridx++; nobox=new Checkbox("No",false,YesNo); nobox.addItemListener(this); gb1.setConstraints(nobox,c); p.add(nobox);
	    c.gridwidth=4; c.gridx = 0; c.gridy++;  Label labelSpace=new Label("             ",Label.LEFT); gb1.setConstraints(labelSpace, c); p.add(labelSpace);
	    
	    c.gridx=0; c.gridy++;c.gridwidth=4;labelOptimization= new Label("Note: please enter the initialization parameter, if you",Label.LEFT);  gb1.setConstraints(labelOptimization, c); p.add(labelOptimization); labelOptimization.setForeground(Color.blue);
	    c.gridx=0; c.gridy++;c.gridwidth=4;labelOptimization2= new Label("want to optimize this parameter, select optimized.",Label.LEFT);  gb1.setConstraints(labelOptimization2, c); p.add(labelOptimization2); labelOptimization2.setForeground(Color.blue);
	    
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelResolution= new Label("resolution Pixel(um)?",Label.LEFT);  gb1.setConstraints(labelResolution, c); p.add(labelResolution);
	    c.gridx++; textResolution = new TextField(Double.toString(0.03),3); gb1.setConstraints(textResolution, c); p.add(textResolution);
	     
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelDiffusion= new Label("Diffusion coeff(um^2/s)?",Label.LEFT);  gb1.setConstraints(labelDiffusion, c); p.add(labelDiffusion);
	    c.gridx++; textDiffusion = new TextField(Double.toString(100.0),3); gb1.setConstraints(textDiffusion, c); p.add(textDiffusion);
	    // The checkbox is built without its group, so each Optimized box toggles on its own and
	    // several can be ticked at once.
	    c.gridx++; YesNoDiffusion   = new CheckboxGroup(); yesDiffusion = new Checkbox("Optimized ?",false); yesDiffusion.addItemListener(this);gb1.setConstraints(yesDiffusion,c); p.add(yesDiffusion);
	    	    
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelRadiusX= new Label("radius X(um)?",Label.LEFT);  gb1.setConstraints(labelRadiusX, c); p.add(labelRadiusX);
	    c.gridx++; textRadiusX = new TextField(Double.toString(0.3),3); gb1.setConstraints(textRadiusX, c); p.add(textRadiusX);
	    c.gridx++; YesNoRadiusx   = new CheckboxGroup(); yesRadiusx = new Checkbox("Optimized ?",false); yesRadiusx.addItemListener(this);gb1.setConstraints(yesRadiusx,c); p.add(yesRadiusx);
	    

	    c.gridx=0; c.gridy++; c.gridwidth=1;labelRadiusY= new Label("radius Y(um)?",Label.LEFT);  gb1.setConstraints(labelRadiusY, c); p.add(labelRadiusY);
	    c.gridx++; textRadiusY = new TextField(Double.toString(0.9),3); gb1.setConstraints(textRadiusY, c); p.add(textRadiusY);
	    c.gridx++; YesNoRadiusy   = new CheckboxGroup(); yesRadiusy = new Checkbox("Optimized ?",false); yesRadiusy.addItemListener(this);gb1.setConstraints(yesRadiusy,c); p.add(yesRadiusy);
	    
	    // Dwell time gets no Optimized box, unlike the rows around it.
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelDwellTime= new Label("dwell time(s)?",Label.LEFT);  gb1.setConstraints(labelDwellTime, c); p.add(labelDwellTime);
	    c.gridx++; textDwellTime = new TextField(Double.toString(8e-6),3); gb1.setConstraints(textDwellTime, c); p.add(textDwellTime);
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelScanTime= new Label("scan time(s)?",Label.LEFT);  gb1.setConstraints(labelScanTime, c); p.add(labelScanTime);
	    c.gridx++; textScanTime = new TextField(Double.toString(0.007),3); gb1.setConstraints(textScanTime, c); p.add(textScanTime);
	    c.gridx++; YesNoScantime   = new CheckboxGroup(); yesScantime = new Checkbox("Optimized ?",false); yesScantime.addItemListener(this);gb1.setConstraints(yesScantime,c); p.add(yesScantime);
	    	    
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelNumPts = new Label("Nbr of point to fit?",Label.LEFT); labelNumPts.setForeground(Color.red);  gb1.setConstraints(labelNumPts, c);p.add(labelNumPts);
	    // The default number of points is widthImg, which is the largest value the ricsType
	    // 1 check accepts.
	    c.gridx++; textNumPts = new TextField(Integer.toString(widthImg),3);gb1.setConstraints(textNumPts, c);  p.add(textNumPts);

	   	    
	    c.gridx=0; c.gridy++; c.gridwidth=1;labelSkip = new Label("Nbr pts a enlever?",Label.LEFT);labelSkip.setForeground(Color.red);  gb1.setConstraints(labelSkip, c); p.add(labelSkip);
	    c.gridx++; textSkip = new TextField(Integer.toString(0),3);gb1.setConstraints(textSkip, c);  p.add(textSkip);

	    c.gridwidth=1; c.gridy++;  c.gridx=0; labelRoiSize = new Label("Roi size(pixel)?",Label.LEFT); gb1.setConstraints(labelRoiSize, c);  p.add(labelRoiSize);
	    c.gridx++; textRoiSize = new TextField(Integer.toString(32),3);gb1.setConstraints(textRoiSize, c);  p.add(textRoiSize);

	    c.gridwidth=4; c.gridx = 0; c.gridy++;  Label labelSpace2=new Label("             ",Label.LEFT); gb1.setConstraints(labelSpace2, c); p.add(labelSpace2);
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridwidth=4; c.gridx = 0; c.gridy++; labelEquation=new Label("Please chooce the equation to fit?",Label.LEFT); gb1.setConstraints(labelEquation, c);p.add(labelEquation);
	    c.gridx = 0; c.gridy++; c.gridwidth=1;Equation = new CheckboxGroup(); RICS2D = new Checkbox("RICS_2D", true, Equation);RICS2D.addItemListener(this);gb1.setConstraints(RICS2D, c); p.add(RICS2D); c.gridx++; RICS3D = new Checkbox("RICS_3D", false, Equation);RICS3D.addItemListener(this);gb1.setConstraints(RICS3D, c); p.add(RICS3D);

	     // The spaces give the message label its initial width, since pack sizes a label from its
	     // text.
	     c.gridx=0; c.gridy++;c.gridwidth=4;lMsg= new Label("                              ",Label.LEFT);  gb1.setConstraints(lMsg, c); p.add(lMsg);

	    c.gridwidth=2;
	    c.gridy++;
	    bSelect = new Button("Ok");
	    bSelect.addActionListener(this);
	    gb1.setConstraints(bSelect, c); p.add(bSelect);
	    // Two steps put Cancel in column 2, clear of Ok's two-column span.
	    c.gridx++; 
	    c.gridx++; 
	    bCancel = new Button("Cancel");
	    bCancel.addActionListener(this);
	    gb1.setConstraints(bCancel, c); p.add(bCancel);
	
	    // The roi size field is editable only for ricsType 2, the only type whose limits read it.
	    if(ricsType==1){
	    	textRoiSize.setEnabled(false); labelRoiSize.setEnabled(false);

	    }
	    if(ricsType==2){
	    	textRoiSize.setEnabled(true); labelRoiSize.setEnabled(true);
	 
	    }
	    // testDoFit is switched to 1 here, so Ok validates the fields unless "No" is later
	    // picked.
	    testDoFit=1;
	    
	    // Packing before centering lets GUI.center use the final size; the modal setVisible then
	    // blocks until the dialog is hidden.
	    add(p);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	}
	
	
	/**
	 * Runs for every checkbox change, so it first applies the Yes/No state, then reads the
	 * equation and optimize choices again.
	 */
	public void itemStateChanged(ItemEvent e) {  
		// "No" disables every field, label and choice and sets testDoFit to 0, so a later Ok
		// closes without parsing anything.
		if (nobox.getState()) {
			textResolution.setEnabled(false);textDiffusion.setEnabled(false);textRadiusX.setEnabled(false);
			textRadiusY.setEnabled(false);textDwellTime.setEnabled(false); textScanTime.setEnabled(false);
			textNumPts.setEnabled(false); textSkip.setEnabled(false); textRoiSize.setEnabled(false);
			stateDoFit=false;
			labelResolution.setEnabled(false);labelDiffusion.setEnabled(false);labelRadiusX.setEnabled(false);
			labelRadiusY.setEnabled(false);labelDwellTime.setEnabled(false); labelScanTime.setEnabled(false);
			labelNumPts.setEnabled(false); labelSkip.setEnabled(false); labelRoiSize.setEnabled(false);
			testDoFit=0;
			
			
			yesDiffusion.setEnabled(false);yesRadiusx.setEnabled(false);
			yesRadiusy.setEnabled(false);yesScantime.setEnabled(false);
			
			labelEquation.setEnabled(false);RICS2D.setEnabled(false);RICS3D.setEnabled(false);
} 

	if (yesbox.getState()) {
					
		textResolution.setEnabled(true);textDiffusion.setEnabled(true);textRadiusX.setEnabled(true);
		textRadiusY.setEnabled(true);textDwellTime.setEnabled(true); textScanTime.setEnabled(true);
		textNumPts.setEnabled(true); textSkip.setEnabled(true);
		stateDoFit=true;
		labelResolution.setEnabled(true);labelDiffusion.setEnabled(true);labelRadiusX.setEnabled(true);
		labelRadiusY.setEnabled(true);labelDwellTime.setEnabled(true); labelScanTime.setEnabled(true);
		labelNumPts.setEnabled(true); labelSkip.setEnabled(true);
	
		testDoFit=1;
		yesDiffusion.setEnabled(true);yesRadiusx.setEnabled(true);
		yesRadiusy.setEnabled(true);yesScantime.setEnabled(true);
		
		labelEquation.setEnabled(true);RICS2D.setEnabled(true);RICS3D.setEnabled(true);
		
		// With CancelOption set, the labels are greyed out while their text fields stay editable.
		if(CancelOption==true){
			labelResolution.setEnabled(false);labelDiffusion.setEnabled(false);labelRadiusX.setEnabled(false);
			labelRadiusY.setEnabled(false);labelDwellTime.setEnabled(false); labelScanTime.setEnabled(false);
			labelNumPts.setEnabled(false); labelSkip.setEnabled(false); 
		}
		// Re-enabling from "No" leaves the roi size state to ricsType, the same rule makeLayout
		// applies.
		if(ricsType==1){
			textRoiSize.setEnabled(false); labelRoiSize.setEnabled(false);

		}
		if(ricsType==2){
			textRoiSize.setEnabled(true); labelRoiSize.setEnabled(true);
		}				
	}


	// equ follows whichever equation box fired the event; events from the other checkboxes leave
	// it unchanged.
	if ((e.getSource() == RICS3D) ){equ=2;}
	if ((e.getSource() == RICS2D) ){equ=1;}
	// All four flags are read again on every event, so they always match the ticked boxes,
	// whatever checkbox fired.
	if(yesDiffusion.getState()) {stateDiffusion=true;} else {stateDiffusion=false;}
	if(yesRadiusx.getState()) {stateRadiusx=true;} else {stateRadiusx=false;}
	if(yesRadiusy.getState()) {stateRadiusy=true;} else {stateRadiusy=false;}
	if(yesScantime.getState()) {stateScantime=true;} else {stateScantime=false;}

		
}
	
	
	/**
	 * Ok and Cancel both end in dispose; on Ok, the dialog stays open while a check fails.
	 */
	public synchronized void actionPerformed(ActionEvent e)
	{
		
			boolean done = false;
			if (e.getSource() instanceof Button)
			{
				Button bpressed = (Button) e.getSource();
				// Ok after "No" is treated as a cancel, though stateDoFit stays false to show
				// fitting was declined.
				if (bpressed == bSelect && testDoFit==0)
				{
					done = true;
					canceled=true;
				}
			if (bpressed == bSelect && testDoFit==1)
				{
				// Text that is not a number makes the Double or Integer constructor throw
				// NumberFormatException, so the checks below are skipped and the dialog stays
				// open.
				resolutionX=new Double(textResolution.getText()).doubleValue();
				radiusX=new Double(textRadiusX.getText()).doubleValue();
				radiusY=new Double(textRadiusY.getText()).doubleValue();
				diffusion=new Double(textDiffusion.getText()).doubleValue();
				dwellTime=new Double(textDwellTime.getText()).doubleValue();
				scanTime=new Double(textScanTime.getText()).doubleValue();
				
				NumPts=new Integer(textNumPts.getText()).intValue();
				NumSkip=new Integer(textSkip.getText()).intValue();
				RoiSize=new Integer(textRoiSize.getText()).intValue();
				
				
				// Each failing check overwrites msg, so only the last failing check's message is
				// shown.
				String msg = "";
				if(resolutionX<=0.0) msg = "Warning: resolution is negative or zero";
				if(radiusX<=0.0)  msg = "Warning: radius x is negative or zero";
				if(radiusY<=0.0)  msg = "Warning: radius y is negative or zero";
				if(diffusion<=0.0)  msg = "Warning: diffusion is negative or zero";
				if(dwellTime<=0.0)  msg = "Warning: dwell time is negative or zero";
				if(scanTime<=0.0)  msg = "Warning: scan time is negative or zero";
				if(NumPts<=0)  msg = "Warning: number negative or zero";
				if(NumSkip<0)  msg = "Warning: number negative or zero";
				
				
				// At least one of the four Optimized boxes must be ticked.
				if((!stateDiffusion & !stateRadiusx & !stateRadiusy & !stateScantime) ==true) msg ="Warning: select a parameter to optimize";
				if(ricsType==1){
				if(NumPts>widthImg) msg ="Warning: nbr of pts to fit is over the extreme ";
				if(NumSkip>=widthImg) msg ="Warning: skip pt is over the extreme.";
				// With NumPts 64, a skip of 32 gives 64 >= 64 and is rejected, while 31 gives 62
				// and passes.
				if(NumSkip*2>=NumPts) msg= "Warning: skip pt > 2*(Nbr of point to fit)";
				}
				
				if(ricsType==2){
					// Integer division: a RoiSize of 32 allows at most 16 points and a skip of at
					// most 15.
					if(NumPts>RoiSize/2) msg ="Warning: nbr of pts to fit is over the extreme ";
					if(NumSkip>=RoiSize/2) msg ="Warning: skip pt is over the extreme.";
				}
				// A power of two has a single set bit, so n & (n-1) is zero: 32 & 31 is 0 and
				// passes, while 48 & 47 is 32 and fails. This check runs for both rics types, and
				// a RoiSize of 0 passes it, which is why the next check exists.
				if(((RoiSize & RoiSize -1) != 0))msg ="Warning: roi size must be a power of two!";
				if(RoiSize<=0) msg = "Warning: roi size negative or zero.";
			// msg is still the same empty literal only when no check reassigned it; in that case
			// the dialog closes, otherwise the message is shown.
			if(msg=="")
				done = true;
				else
			 lMsg.setText(msg);lMsg.setForeground(Color.red);

			}
				// Cancel closes without parsing and leaves the numeric results at their previous
				// values.
				if (bpressed == bCancel)
				{	
					
					done = true;
					canceled=true;
				}
				// Hiding the dialog ends the modal block in the constructor, and dispose releases
				// its window resources.
				if (done)
				{
					setVisible(false);
					dispose();
				}
			}
		
	 	
		}
	
	
	
	/**
	 * True after Cancel and also after Ok with "No" selected.
	 */
	public boolean wasCanceled()
	{
		return canceled;
	}
	/**
	 * False only after "No" was selected, which is how a declined fit differs from Cancel.
	 */
	public boolean StateFit()
	{
		return stateDoFit;
	}
	public double getResolution()
	{
		return resolutionX;
	}
	public double getDiffusion()
	{
		return diffusion;
	}
	public double getRadiusX()
	{
		return radiusX;
	}
	public double getRadiusY()
	{
		return radiusY;
	}
	public double getDwellTime()
	{
		return dwellTime;
	}
	public double getScanTime()
	{
		return scanTime;
	}
	/**
	 * Meaningful only after a validated Ok; for ricsType 1 it is at most widthImg and more than
	 * twice NumSkip.
	 */
	public int getNumPts()
	{
		return NumPts;
	}
	public int getNumSkip()
	{
		return NumSkip;
	}
	/**
	 * Read from the field even when it is disabled for ricsType 1, so it then holds the default 32
	 * unless edited earlier.
	 */
	public int getRoiSize()
	{
		return RoiSize;
	}
	/**
	 * Returns 1 for RICS_2D and 2 for RICS_3D.
	 */
	public int getEquationFit()
		{
			return equ;
		}
	
	/**
	 * Matches the Diffusion Optimized box as of the last checkbox event.
	 */
	public boolean getStateDiffusion()
	{
		return stateDiffusion;
	}
	public boolean getStateResolution()
	{
		return stateResolution;
	}
	public boolean getStateRadiusx()
	{
		return stateRadiusx;
	}
	public boolean getStateRadiusy()
	{
		return stateRadiusy;
	}
	public boolean getStateDwelltime()
	{
		return stateDwelltime;
	}
	public boolean getStateScantime()
	{
		return stateScantime;
	}
}
