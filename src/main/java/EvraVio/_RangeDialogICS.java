/*
 * Shows a modal range dialog over an image window and hands the caller a checked frame range, a
 * frame interval and two yes/no flags. The constructor stores the bounds and the deltaCancel mode,
 * then makeLayout builds the panel and shows it. Because the dialog is modal, the constructor
 * returns only once Ok passes the checks or Cancel is pressed. itemStateChanged keeps the range
 * controls' enabled state and the two flags in step with the radio groups, actionPerformed parses
 * and checks the fields, and the getters read the stored results afterwards.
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

/*
 * This dialog function is using for call up the selecting range
 * input: min and max
 * output: first and last
 */
public class _RangeDialogICS extends Dialog
implements ActionListener, ItemListener {

	/**
	 * Filled on Ok, before validation; min and max are the inclusive bounds first and last
	 * are checked against.
	 */
	int min, max, first, last;
	/**
	 * Frame interval parsed from the DeltaT field, or fixed at 9999 for deltaCancel 1, 4 and 5.
	 */
	double time;
	/**
	 * Set only by Cancel, so when it is true first, last and time hold no checked values.
	 */
	boolean canceled = false;

	CheckboxGroup YesNo,YesNoRemove, YesNoRemove2;
	Label stake, note, space1, space2, space3, range, warning, remove, espace1, deltaT,rangeMinMax,labelfirst,labellast;
	TextField text1, text2,tfSecond;
	Checkbox yesbox, nobox, yesremovebox,yesremovebox2,noremovebox,noremovebox2;
	Button bSelect, bCancel;
	
	boolean TestYesBox = true;
	/**
	 * Mirror the two lower radio groups; they start false to match the preselected No boxes and
	 * change only in itemStateChanged.
	 */
	boolean removestate = false;
	boolean removeborder= false;
	/**
	 * Chooses whether a DeltaT row is built (2 or 3) and whether Ok parses it or fixes time at
	 * 9999 (1, 4 or 5).
	 */
	int deltaCancel;
	
	/**
	 * The dialog is modal and owned by the image's window; makeLayout ends with setVisible(true),
	 * which blocks until dispose, so the getters are read only after the user has finished.
	 */
	public _RangeDialogICS(int deltaCancel, ImagePlus imp, int min, int max
			) {
		super(imp.getWindow(), "Select Range", true);
		this.deltaCancel=deltaCancel;
		this.min = min;
		this.max = max;
		makeLayout();
	}
	

	 /**
	  * Lays the controls out on a four-column GridBagLayout: full-width rows use gridwidth 4 and
	  * single cells gridwidth 1, with gridy advanced per row and gridx reset to 0 at each row
	  * start. Each yes/no pair shares a CheckboxGroup, so selecting one deselects the other.
	  */
	 private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gbl);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 0;
		Label stake = new Label("Use entire stack ?", Label.LEFT);
		gbl.setConstraints(stake, c);
		p.add(stake);
		
		
		c.gridy++;
		c.gridwidth = 1;
		YesNo = new CheckboxGroup();
		yesbox = new Checkbox("Yes",true,YesNo);
		yesbox.addItemListener(this);
		gbl.setConstraints(yesbox, c);
		p.add(yesbox);
		c.gridx++;
		nobox = new Checkbox("No",false, YesNo);
		nobox.addItemListener(this);
		gbl.setConstraints(nobox, c);
		p.add(nobox);
		
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 4;
		 range = new Label("Select the range of an image sequence.", Label.LEFT);
		gbl.setConstraints(range, c);
		p.add(range);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 4;
		
		rangeMinMax = new Label("(Min: " + min +"   Max: " + max +")", Label.LEFT);
		gbl.setConstraints(rangeMinMax, c);
		p.add(rangeMinMax);
		
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		 labelfirst = new Label("First:", Label.LEFT);
		gbl.setConstraints(labelfirst, c);
		p.add(labelfirst);
		
		c.gridx++;
		c.gridwidth = 1;
		text1 = new TextField(Integer.toString(min),3);
		gbl.setConstraints(text1, c);
		p.add(text1);
		
		
		c.gridx++;
		c.gridwidth = 1;
		 labellast = new Label("Last:", Label.LEFT);
		gbl.setConstraints(labellast, c);
		p.add(labellast);
		
		
		c.gridx++;
		c.gridwidth = 1;
		text2 = new TextField(Integer.toString(max),3);
		gbl.setConstraints(text2, c);
		p.add(text2);
		


		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		 Label remove = new Label("Remove immobile component ?", Label.LEFT);
		gbl.setConstraints(remove, c);
		p.add(remove);
		
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		YesNoRemove = new CheckboxGroup();
		 yesremovebox = new Checkbox("Yes",false,YesNoRemove);
		yesremovebox.addItemListener(this);
		gbl.setConstraints(yesremovebox, c);
		p.add(yesremovebox);

		
		c.gridx++;
	    noremovebox = new Checkbox("No",true, YesNoRemove);
		noremovebox.addItemListener(this);
		gbl.setConstraints(noremovebox, c);
		p.add(noremovebox);

		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		 Label remove2 = new Label("Apply Border Formulation ?", Label.LEFT);
		gbl.setConstraints(remove2, c);
		p.add(remove2);
		
		
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		YesNoRemove2 = new CheckboxGroup();
		yesremovebox2 = new Checkbox("Yes",false,YesNoRemove2);
		yesremovebox2.addItemListener(this);
		gbl.setConstraints(yesremovebox2, c);
		p.add(yesremovebox2);

		
		c.gridx++;
		noremovebox2 = new Checkbox("No",true, YesNoRemove2);
		noremovebox2.addItemListener(this);
		gbl.setConstraints(noremovebox2, c);
		p.add(noremovebox2);

		
		// The DeltaT row is built only in modes 2 and 3; in any other mode tfSecond stays null.
		if (deltaCancel==2 || deltaCancel==3) {
			c.gridwidth = 4;
			c.gridy++;
			c.gridx=0;
			espace1 = new Label("Select the time between two images.",
					Label.LEFT);
			gbl.setConstraints(espace1, c);
			p.add(espace1);
			c.gridwidth = 1;
			c.gridx=0;
			c.gridy++;
			Label deltaT = new Label("DeltaT:", Label.LEFT);
			gbl.setConstraints(deltaT, c);
			p.add(deltaT);
			c.gridx++;
			// The field is pre-filled from the shared EvraVio_2.FrameInterval value,
			// so it opens with the last value set there.
			tfSecond = new TextField(Double.toString(EvraVio_2.FrameInterval), 3);
			gbl.setConstraints(tfSecond, c);
			p.add(tfSecond);
			c.gridx++;
			Label sec = new Label("second", Label.LEFT);
			gbl.setConstraints(sec, c);
			p.add(sec);

		}
			
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		// Blank text reserves width for later warning messages, since the dialog is packed once
		// and cannot be resized.
		warning = new Label("                              ", Label.CENTER);
		gbl.setConstraints(warning, c);
		p.add(warning);
		
		c.gridy++;
		c.gridwidth = 1;
		c.gridx = 0;
		bSelect = new Button("Ok");
		bSelect.addActionListener(this);
		gbl.setConstraints(bSelect, c);
		p.add(bSelect);
		c.gridx++;
		bCancel = new Button("Cancel");
		bCancel.addActionListener(this);
		gbl.setConstraints(bCancel, c);
		p.add(bCancel);
		
		
		// "Yes" to the entire stack is the default, so the range controls start disabled; the
		// fields keep min and max, and Ok reads them only when "No" is chosen.
		text1.setEnabled(false);
		text2.setEnabled(false);
		range.setEnabled(false);
		rangeMinMax.setEnabled(false);
		labelfirst.setEnabled(false);
		labellast.setEnabled(false);
		removestate = false;
		removeborder=false;
		add(p);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	}
	
	/**
	 * Recomputes the controls from every box's state rather than from the event's source, so one
	 * handler serves all three groups: Yes disables the range row and No enables it.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (yesbox.getState()==true) {
			text1.setEnabled(false);
			text2.setEnabled(false);
			range.setEnabled(false);
			rangeMinMax.setEnabled(false);
			labelfirst.setEnabled(false);
			labellast.setEnabled(false);
		}
		if (nobox.getState()==true) {
			text1.setEnabled(true);
			text2.setEnabled(true);
			range.setEnabled(true);
			rangeMinMax.setEnabled(true);
			labelfirst.setEnabled(true);
			labellast.setEnabled(true);
		}
		if (yesremovebox.getState()==true) {
			removestate = true;
				
		}
		if (noremovebox.getState()==true) {
			removestate = false;
		}
		if (yesremovebox2.getState()==true) {
			removeborder = true;
		}

		if (noremovebox2.getState()==true) {
			removeborder = false;
		}
	}

	/**
	 * Each failed check overwrites msg, so only the last failing rule is shown; for example,
	 * first=0, last=-1 with min=1 reports "first > last". Text that is not a number is reported
	 * the same way, and the dialog stays open.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		boolean done = false;
		if (e.getSource() instanceof Button) {
			Button bpressed = (Button) e.getSource();
			if (bpressed == bSelect) {
				try {
					// With "Yes" (entire stack) the disabled range fields are not read.
					first = yesbox.getState() ? min : Integer.valueOf(text1.getText());
					last = yesbox.getState() ? max : Integer.valueOf(text2.getText());
					// Modes 1, 4 and 5 do not read tfSecond and set 9999, a nonzero value that
					// passes the time==0 check below.
					if (deltaCancel==1 || deltaCancel==4 || deltaCancel==5)
					time= 9999;
					else
					 time = Double.valueOf(tfSecond.getText());
				} catch (NumberFormatException nfe) {
					warning.setText("Warning: not a number");
					warning.setForeground(Color.red);
					return;
				}
				String msg = "";
				if (first < min)
					msg = "first < minimum";
				if (last > max)
					msg = "last > maximum";				
				if (first > last)
					msg = "first > last";
				// This check comes last, so a zero interval replaces any range message that came
				// before it.
				if (time==0)
					msg = "select the time";
				
				if (msg == "")
					done = true;
				else {
					warning.setText("Warning: " + msg);
				}
				warning.setForeground(Color.red);
			} else if (bpressed == bCancel) {
				done = true;
				canceled = true;
			}
			// Ok with any warning leaves done false, so the modal dialog stays up for another try;
			// dispose releases the blocked constructor.
			if (done) {
				setVisible(false);
				dispose();
			}
		}
	}

	public int getFirst() {
		return first;
	}

	public int getLast() {
		return last;
	}
	/**
	 * Autoboxes time; after Cancel it holds whatever the last Ok attempt parsed, or 0.0 if there
	 * was none.
	 */
	public Double getTime() {
		return time;
	}
	public boolean getRemovestate() {
		return removestate;
	}
	public boolean wasCanceled() {
		return canceled;
	}
	public boolean getRemoveborder() {
		return removeborder;
	}
}
