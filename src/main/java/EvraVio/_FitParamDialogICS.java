/*
 * Shows a modal ImageJ dialog that collects the settings for an image-correlation fit and hands
 * them back through getters. The constructor builds every control in makeLayout and then calls
 * setVisible(true), which blocks until the dialog is hidden, so callers read the getters only
 * after the constructor returns. Two flags from the caller decide which controls are editable:
 * stateSTICS_Local opens the ROI size, ROI spacing and error fields, and CancelOption locks the
 * crop-diameter and skip settings. itemStateChanged recomputes those enabled states and the unit
 * and equation flags after each checkbox change. actionPerformed parses and checks the text fields
 * on Ok, and it either shows a warning or closes the dialog, while Cancel closes it with canceled
 * set.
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

/**
 * Is its own ActionListener for the two buttons and its own ItemListener for the four checkboxes,
 * so all widget events land in this one object.
 */
public class _FitParamDialogICS extends Dialog implements ActionListener, ItemListener {
    /**
     * These fields and the ones on the next line stay at their Java defaults (0 or 0.0) until an
     * Ok press reaches the parsing step in actionPerformed.
     */
    int numberFit, skip, roisize, roi_spacing;
    double distance, xresolution, yresolution, radius, error;
    Label labeldofit, labelFit, labelDistance, labelX, labelY, labelR, labelRoiSize, labelRoiSpacing, labelError, lMsg;
    Button bSelect, bCancel;
    TextField textDistance, textX, textY, textR, textRoiSize, textRoiSpacing, textError;
    Checkbox nbrbox, distancebox, gaussianbox, ricsbox;
    /**
     * critere groups the Pixels and Micrometers boxes, and equation groups the Gaussian and RICS
     * boxes, so each group always has exactly one selected box.
     */
    CheckboxGroup YesNo, critere, equation;
    Label labelnumberfit, labelselectnumber, labelskip, labelFitequation;
    TextField textNumber, textSkip;
    /**
     * The value 2 is only the initial state. makeLayout sets testDoFit to 1 in both branches, and
     * it sets testNbrFit to 1 (pixels) or 0 (micrometers) only when the dialog is not in
     * CancelOption mode.
     */
    int testDoFit = 2;
    int testNbrFit = 2;
    /**
     * Holds 0 when the Gaussian box is selected and 1 when the RICS box is selected, and
     * StateEquationFit returns it.
     */
    int testGaussi;
    int width;
    /**
     * Set to true only by the Cancel branch of actionPerformed, and it stays false when Ok closes
     * the dialog.
     */
    boolean canceled = false;
    boolean stateDoFit = true;
    /**
     * Holds true for the Pixels unit and false for Micrometers, and it changes only while
     * CancelOption is false.
     */
    boolean stateNbrFit = true;
    /**
     * Mirrors testGaussi as a boolean: true for Gaussian and false for RICS.
     */
    boolean stateEquation = true;
    /**
     * When true, the crop-unit boxes and crop and skip fields are disabled, and together with
     * stateSTICS_Local it turns on the ROI checks in actionPerformed.
     */
    boolean CancelOption;
    /**
     * When true, the ROI size, ROI spacing and error tolerance controls are editable, and when
     * false they are greyed out, except that CancelOption re-enables the error field.
     */
    boolean stateSTICS_Local;
    // 1. Constructor Method
    public _FitParamDialogICS(ImagePlus imp, boolean CancelOption_, boolean stateSTICS_Local_, int width_) {
        // The third argument makes the dialog modal, which is why setVisible(true) at the end of
        // makeLayout holds the caller until the dialog closes.
        super(imp.getWindow(),"Fit parameter",true); // create dialog
        CancelOption=CancelOption_;
        stateSTICS_Local=stateSTICS_Local_;
        width=width_;
        // The flags must be assigned before this call, because makeLayout reads them to set the
        // enabled state of each control before it shows the dialog.
        makeLayout();
    }

    private void makeLayout() {
        // a. Create the panel which will contain the controls
        Panel p = new Panel();
        // b.define the layout using GridBag
        GridBagLayout gb1 = new GridBagLayout();
        // A new GridBagConstraints starts with gridy set to RELATIVE (-1), so the first gridy++
        // below puts the heading on row 0 and each later increment moves down one row.
        GridBagConstraints c = new GridBagConstraints();
        p.setLayout(gb1);
		
        // c.Define the placement constraints for the current component
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0; // start from left
        c.gridy++; // one row down
        c.gridwidth=4;
        labelnumberfit = new Label("please choose the unit for crop diameter used for fit:",Label.LEFT);
        gb1.setConstraints(labelnumberfit, c);
        p.add(labelnumberfit);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        critere = new CheckboxGroup();
        nbrbox = new Checkbox("Pixels:", true , critere);
        nbrbox.addItemListener(this);
        gb1.setConstraints(nbrbox, c);
        p.add(nbrbox);
        c.gridx++; // one column down
        distancebox = new Checkbox("Micrometers:", false , critere);
        distancebox.addItemListener(this);
        gb1.setConstraints(distancebox, c);
        p.add(distancebox);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        labelselectnumber = new Label("Crop Diameter? (pixels) ",Label.LEFT);
        gb1.setConstraints(labelselectnumber, c);
        p.add(labelselectnumber);
        c.gridx++; // one column down
        // Defaults to 12 pixels, and the field is 3 columns wide.
        textNumber = new TextField(Integer.toString(12),3);
        gb1.setConstraints(textNumber, c);
        p.add(textNumber);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        labelDistance = new Label("Crop Diameter (um)? ",Label.LEFT);
        gb1.setConstraints(labelDistance, c);
        p.add(labelDistance);
        c.gridx++; // one column down
        textDistance = new TextField(Double.toString(2.4),3);
        gb1.setConstraints(textDistance, c);
        p.add(textDistance);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        labelX = new Label("X resolution(um)?",Label.LEFT);
        gb1.setConstraints(labelX, c);
        p.add(labelX);
        c.gridx++; // one column down
        // Pre-fills the resolution and beam radius with the current static values held in
        // EvraVio_2, so the dialog shows whatever that class holds when it is created.
        textX = new TextField(Double.toString(EvraVio_2.PixelResolutionX),3);
        gb1.setConstraints(textX, c);
        p.add(textX);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        labelY = new Label("Y resolution(um)? ",Label.LEFT);
        gb1.setConstraints(labelY, c);
        p.add(labelY);
        c.gridx++; // one column down
        textY = new TextField(Double.toString(EvraVio_2.PixelResolutionY),3);
        gb1.setConstraints(textY, c);
        p.add(textY);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        labelR = new Label("Beam radius(um)? ",Label.LEFT);
        gb1.setConstraints(labelR, c);
        p.add(labelR);
        c.gridx++; // one column down
        textR = new TextField(Double.toString(EvraVio_2.beamRadius),3);
        gb1.setConstraints(textR, c);
        p.add(textR);
		
        // ADD PARAMETER FOR POINTS TO SKIP
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        labelskip = new Label("Number of points to skip?",Label.LEFT);
        gb1.setConstraints(labelskip, c);
        p.add(labelskip);
        c.gridx++; // one column down
        // Defaults to 24 points to skip, which passes the skip<=0 check in actionPerformed.
        textSkip = new TextField(Integer.toString(24),3);
        gb1.setConstraints(textSkip, c);
        p.add(textSkip);
		
        c.gridwidth=1;
        c.gridy++; // one row down
        c.gridx=0; // start from left
        labelRoiSize = new Label("Roi size(pixel)?",Label.LEFT);
        gb1.setConstraints(labelRoiSize, c); 
        p.add(labelRoiSize);
        c.gridx++; // one column down
        // Defaults of 64 pass the ROI checks, since 64 & 63 is 0 and 64 is at least 1.
        textRoiSize = new TextField(Integer.toString(64),3);
        gb1.setConstraints(textRoiSize, c);
        p.add(textRoiSize);		
		
        c.gridwidth=1;
        c.gridy++; // one row down
        c.gridx=0; // start from left
        labelRoiSpacing = new Label("Roi Spacing(pixel)?",Label.LEFT);
        gb1.setConstraints(labelRoiSpacing, c); 
        p.add(labelRoiSpacing);
        c.gridx++; // one column down
        textRoiSpacing = new TextField(Integer.toString(64),3);
        gb1.setConstraints(textRoiSpacing, c); 
        p.add(textRoiSpacing);	

        c.gridwidth=1;
        c.gridy++; // one row down
        c.gridx=0; // start from left
        labelError = new Label("Error tolerance(1 is better)",Label.LEFT);
        gb1.setConstraints(labelError, c); 
        p.add(labelError);
        c.gridx++; // one column down
        // Defaults to 0.95, which lies inside the open range (0,1) that actionPerformed requires.
        textError = new TextField(Double.toString(0.95),3);
        gb1.setConstraints(textError, c); 
        p.add(textError);
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=4;
        labelFitequation = new Label("Please choose a fit equation:",Label.LEFT);
        gb1.setConstraints(labelFitequation, c);
        p.add(labelFitequation);	
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=1;
        equation = new CheckboxGroup();
        gaussianbox = new Checkbox("Gaussian:", true , equation);
        gaussianbox.addItemListener(this);
        gb1.setConstraints(gaussianbox, c); 
        p.add(gaussianbox);	
        c.gridx++; // one column down
        ricsbox = new Checkbox("RICS:", false , equation);
        ricsbox.addItemListener(this);
        gb1.setConstraints(ricsbox, c); 
        p.add(ricsbox);
		
        c.gridx=0; // start from left
        c.gridy++; // one row down
        c.gridwidth=4;
        // The blank text gives the warning row a width when pack() sizes the dialog, and
        // actionPerformed later writes warnings into this label.
        lMsg = new Label("                              ",Label.LEFT);
        gb1.setConstraints(lMsg, c);
        p.add(lMsg);
		
        // gridx is still 0 from the message row, so Ok starts at column 0 and spans two columns.
        c.gridy++; // one row down
        c.gridwidth=2;
        bSelect = new Button("Ok");
        bSelect.addActionListener(this);
        gb1.setConstraints(bSelect, c);
        p.add(bSelect);	
        // Two increments move Cancel to column 2, just past the two columns that Ok spans.
        c.gridx++;
        c.gridx++;
        bCancel = new Button("Cancel");
        bCancel.addActionListener(this);
        gb1.setConstraints(bCancel, c);
        p.add(bCancel);		
		
        // Local mode: every field is editable, including ROI size, ROI spacing and error
        // tolerance.
        if (stateSTICS_Local==true) {                  
            nbrbox.setEnabled(true);
            distancebox.setEnabled(true); 
            textNumber.setEnabled(true);
            textDistance.setEnabled(true);	
            textX.setEnabled(true);
            textY.setEnabled(true);	
            textR.setEnabled(true);	
            textSkip.setEnabled(true); 
            textRoiSize.setEnabled(true);
            textRoiSpacing.setEnabled(true);
            gaussianbox.setEnabled(true);
            // ricsbox is disabled in every branch of this method and of itemStateChanged, so the
            // user cannot select RICS from this dialog.
            ricsbox.setEnabled(false); 
            stateDoFit=true;	
            labelX.setEnabled(true);
            labelY.setEnabled(true);
            labelR.setEnabled(true);			
            testDoFit=1;
            labelnumberfit.setEnabled(true);
            labelselectnumber.setEnabled(true);
            labelDistance.setEnabled(true);
            labelskip.setEnabled(true);
            labelFitequation.setEnabled(true);
            labelRoiSize.setEnabled(true);
            labelRoiSpacing.setEnabled(true);
            labelError.setEnabled(true);
            textError.setEnabled(true);
			
            // CancelOption then locks the crop-unit boxes and the crop and skip fields, leaving
            // them at their default text.
            if (CancelOption==true) {
                nbrbox.setEnabled(false);
                distancebox.setEnabled(false); 
                ricsbox.setEnabled(false);
                textNumber.setEnabled(false);
                textDistance.setEnabled(false);	
                textSkip.setEnabled(false);    
                labelnumberfit.setEnabled(false);
                labelselectnumber.setEnabled(false);
            }
        }
		
        // Non-local mode greys out the ROI size, ROI spacing and error tolerance controls.
        if (stateSTICS_Local==false) {                  
            nbrbox.setEnabled(true);
            distancebox.setEnabled(true); 
            textNumber.setEnabled(true);
            textDistance.setEnabled(true);	
            textX.setEnabled(true);
            textY.setEnabled(true);	
            textR.setEnabled(true);	
            textSkip.setEnabled(true); 
            textRoiSize.setEnabled(false);
            textRoiSpacing.setEnabled(false);
            gaussianbox.setEnabled(true);
            ricsbox.setEnabled(false); 
            stateDoFit=true;	
            labelX.setEnabled(true);
            labelY.setEnabled(true);
            labelR.setEnabled(true);			
            testDoFit=1;
            labelnumberfit.setEnabled(true);
            labelselectnumber.setEnabled(true);
            labelDistance.setEnabled(true);
            labelskip.setEnabled(true);
            labelFitequation.setEnabled(true);
            labelRoiSize.setEnabled(false);
            labelRoiSpacing.setEnabled(false);
            labelError.setEnabled(false);
            textError.setEnabled(false);
			
            // Under CancelOption, the error tolerance field is enabled again even in non-local
            // mode, while the crop and skip controls are locked.
            if (CancelOption==true) {
                nbrbox.setEnabled(false);
                distancebox.setEnabled(false); 
                ricsbox.setEnabled(false);
                textNumber.setEnabled(false);
                textDistance.setEnabled(false);	
                textSkip.setEnabled(false);    
                labelnumberfit.setEnabled(false);
                labelselectnumber.setEnabled(false);
                labelDistance.setEnabled(false);
                labelskip.setEnabled(false);
                labelError.setEnabled(true);
                textError.setEnabled(true);
            }
        }
		
        // The two crop-unit blocks run only for dialogs without CancelOption. Otherwise
        // stateNbrFit keeps its initial true and testNbrFit keeps 2.
        if (CancelOption==false & nbrbox.getState()==true)
        {	
            // Only the text field that matches the selected unit stays editable: Pixels keeps
            // textNumber open and Micrometers keeps textDistance open.
            textDistance.setEnabled(false);		
            textNumber.setEnabled(true);	
            stateNbrFit=true;
            testNbrFit=1;				
        }
		
        if (CancelOption==false & distancebox.getState()==true)
        {	
            textNumber.setEnabled(false);		
            textDistance.setEnabled(true);
            stateNbrFit=false;
            testNbrFit=0;
        }	
        // Derives testGaussi and stateEquation from whichever equation box starts selected, which
        // is Gaussian given the initial states above.
        if (gaussianbox.getState()==true)
        {	
            stateEquation=true;
            testGaussi=0;		
        }	        
        if (ricsbox.getState()==true)
        {	
            stateEquation=false;
            testGaussi=1;			
        }
        // d.Add the panel to the dialog
        add(p);
        setResizable(false); 
        pack();
        GUI.center(this);
        // For this modal dialog the call blocks here, so the constructor returns only after
        // actionPerformed hides the dialog.
        setVisible(true);
    }

    /**
     * Ignores which item changed and recomputes the whole enabled state and the unit and equation
     * flags from the current checkbox states, using the same rules as makeLayout. For example,
     * switching to Micrometers disables textNumber, enables textDistance and sets testNbrFit to 0.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (stateSTICS_Local==true) {                  
            nbrbox.setEnabled(true);
            distancebox.setEnabled(true); 
            textNumber.setEnabled(true);
            textDistance.setEnabled(true);	
            textX.setEnabled(true);
            textY.setEnabled(true);	
            textR.setEnabled(true);	
            textSkip.setEnabled(true); 
            textRoiSize.setEnabled(true);
            textRoiSpacing.setEnabled(true);
            gaussianbox.setEnabled(true);
            ricsbox.setEnabled(false); 
            stateDoFit=true;	
            labelX.setEnabled(true);
            labelY.setEnabled(true);
            labelR.setEnabled(true);			
            testDoFit=1;
            labelnumberfit.setEnabled(true);
            labelselectnumber.setEnabled(true);
            labelDistance.setEnabled(true);
            labelskip.setEnabled(true);
            labelFitequation.setEnabled(true);
            labelRoiSize.setEnabled(true);
            labelRoiSpacing.setEnabled(true);
            labelError.setEnabled(true);
            textError.setEnabled(true);

            if (CancelOption==true) {
                nbrbox.setEnabled(false);
                distancebox.setEnabled(false); 
                ricsbox.setEnabled(false);
                textNumber.setEnabled(false);
                textDistance.setEnabled(false);	
                textSkip.setEnabled(false); 
                labelnumberfit.setEnabled(false);
                labelselectnumber.setEnabled(false);
                // Unlike the CancelOption block in makeLayout, this local-mode block also greys
                // out the crop-distance and skip labels.
                labelDistance.setEnabled(false);
                labelskip.setEnabled(false);
            }
        }
		
        if (stateSTICS_Local==false) {                  
            nbrbox.setEnabled(true);
            distancebox.setEnabled(true); 
            textNumber.setEnabled(true);
            textDistance.setEnabled(true);	
            textX.setEnabled(true);
            textY.setEnabled(true);	
            textR.setEnabled(true);	
            textSkip.setEnabled(true); 
            textRoiSize.setEnabled(false);
            textRoiSpacing.setEnabled(false);
            gaussianbox.setEnabled(true);
            ricsbox.setEnabled(false); 
            stateDoFit=true;	
            labelX.setEnabled(true);
            labelY.setEnabled(true);
            labelR.setEnabled(true);			
            testDoFit=1;
            labelnumberfit.setEnabled(true);
            labelselectnumber.setEnabled(true);
            labelDistance.setEnabled(true);
            labelskip.setEnabled(true);
            labelFitequation.setEnabled(true);
            labelRoiSize.setEnabled(false);
            labelRoiSpacing.setEnabled(false);
            labelError.setEnabled(false);
            textError.setEnabled(false);
			
            if (CancelOption==true) {
                nbrbox.setEnabled(false);
                distancebox.setEnabled(false); 
                ricsbox.setEnabled(false);
                textNumber.setEnabled(false);
                textDistance.setEnabled(false);	
                textSkip.setEnabled(false);     
                labelnumberfit.setEnabled(false);
                labelselectnumber.setEnabled(false);
                labelDistance.setEnabled(false);
                labelskip.setEnabled(false);
                labelError.setEnabled(true);
                textError.setEnabled(true);
            }
        }

        // Skipped under CancelOption because the unit boxes are disabled, so stateNbrFit and
        // testNbrFit keep their earlier values.
        if (CancelOption==false & nbrbox.getState()==true) {	
            textDistance.setEnabled(false);		
            textNumber.setEnabled(true);	
            stateNbrFit=true;
            testNbrFit=1;			
        }
		
        if (CancelOption==false & distancebox.getState()==true) {	
            textNumber.setEnabled(false);		
            textDistance.setEnabled(true);
            stateNbrFit=false;
            testNbrFit=0;
        }	
		
        if (gaussianbox.getState()==true) {	
            stateEquation=true;
            testGaussi=0;		
        }	        
        if (ricsbox.getState()==true) {	
            stateEquation=false;
            testGaussi=1;			
        }
    }

    /**
     * Ok parses every text field and runs the range checks, and it closes the dialog only when no
     * check fails. Otherwise it shows the last warning in lMsg and leaves the dialog open for
     * another try. Cancel closes it with canceled set to true.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        boolean done = false;
        if (e.getSource() instanceof Button) {
            Button bpressed = (Button)e.getSource(); 
            if (bpressed==bSelect && testDoFit==0) {
                done = true;
                canceled=true;				
            }
            if (bpressed==bSelect && testDoFit==1)  {
                // Every field is parsed whether or not it is enabled. Text that is not a number
                // makes valueOf throw NumberFormatException before any check runs.
                numberFit=Integer.valueOf(textNumber.getText()).intValue();
                distance=Double.valueOf(textDistance.getText()).doubleValue();	
                xresolution=Double.valueOf(textX.getText()).doubleValue();
                yresolution=Double.valueOf(textY.getText()).doubleValue();
                radius=Double.valueOf(textR.getText()).doubleValue();
                skip=Integer.valueOf(textSkip.getText()).intValue();
                roisize=Integer.valueOf(textRoiSize.getText()).intValue();
                roi_spacing=Integer.valueOf(textRoiSpacing.getText()).intValue();
                error=Double.valueOf(textError.getText()).doubleValue();
                // The checks run in sequence and each failure overwrites msg, so only the last
                // failing check is shown. For example, skip=0 and error=1.5 together display only
                // the error tolerance warning.
                String msg = "";
                if (numberFit<=0)
                    msg = "Warning: nbr of point is negative or is zero";
                if (distance<=0)
                    msg = "Warning: distance is negative or is zero";
                if (xresolution<=0)
                    msg = "Warning: x resolution is negative or is zero";
                if (yresolution<=0)
                    msg = "Warning: y resolution is negative or is zero";
                if (radius<=0)
                    msg = "Warning: beam radius is negative or is zero";
                if (skip<=0)
                    msg = "Warning: nbr of point to skip is negative or is zero";
                // The ROI checks apply only when both CancelOption and stateSTICS_Local are true,
                // and in every other case the ROI values are accepted unchecked.
                if (CancelOption==true & stateSTICS_Local==true)
                {
                    // Subtraction binds tighter than &, so this tests roisize & (roisize-1), which
                    // is 0 for a power of two. For example, 64 & 63 = 0 passes, while 48 & 47 = 32
                    // sets the warning.
                    if ((( roisize & roisize - 1) !=0))
                        msg = "Warning: roi size must be a power of two!";
                    // Runs after the bit test, so it overrides that message: 0 passes the bit test
                    // (0 & -1 = 0) but fails here, and -4 fails both, showing only this message.
                    if (roisize<=0)
                        msg = "Warning: roi size negative or zero.";
                    // Any spacing of 1 or more passes, and 0 or a negative value sets the warning.
                    if (roi_spacing<1)
                        msg = "Warning: roi spacing must be a power of zero!";
                }
                // Accepts only values strictly between 0 and 1: 0.95 passes, while 1 and 0 both
                // fail.
                if (error>=1 | error<=0)
                    msg = "Warning: error tolerance limited (0<Error<1)";
                // msg still refers to the same "" literal only if no check assigned a warning, so
                // reference equality here means every check passed.
                if (msg=="")
                    done = true;
                else
                    lMsg.setText(msg);
                // The label turns red on each Ok press that reaches parsing, whether or not a
                // warning was set.
                lMsg.setForeground(Color.red);
            }
            else if (bpressed==bCancel) 
            {
                // Cancel skips all parsing, so the value getters keep whatever they held before,
                // which is 0 unless an earlier Ok attempt parsed values.
                done = true;
                canceled=true;					
            } 			
            if (done)
            {
                // Hiding the modal dialog lets the blocked setVisible(true) in makeLayout return,
                // and dispose() then frees the native window resources.
                setVisible(false); // hide dialog
                dispose();
            }
            return;
        }
    }
    // 5. getter methods.
    public int getNumberFit() {
        // These getters return the values parsed on the last Ok press that reached the parsing
        // step, and after a Cancel with no such press they return 0.
        return numberFit;
    }
    public double getDistance() {
        return distance;
    }
    public double getXresolution() { 
        return xresolution;
    }	
    public double getYresolution() { 
        return yresolution;
    }	
    public double getRadius() { 
        return radius;
    }	
    public double getError() { 
        return error;
    }
    public int getSkip() { 
        return skip;
    }
    public int getRoiSize() { 
        return roisize;
    }
    public int getRoiSpacing() { 
        return roi_spacing;
    }
    /**
     * Returns stateDoFit, which both branches of makeLayout and itemStateChanged set to true.
     */
    public boolean StateFit() { 
        return stateDoFit;
    }	
    /**
     * Returns true for the Pixels unit and false for Micrometers, and under CancelOption it keeps
     * its initial true.
     */
    public boolean StateNumberFit() { 
        return stateNbrFit;
    }	
    /**
     * Returns testGaussi as an int rather than stateEquation: 0 means Gaussian and 1 means RICS.
     */
    public int StateEquationFit() { 
        return testGaussi;
    }	
    // 6. Was the Cancel button pressed?
    public boolean wasCanceled() {
        // Callers should check this first, because the other getters do not hold the checked
        // values when it returns true.
        return canceled;
    }
}
