/*
 * Shows a modal dialog over an image window that asks about removing the immobile component and
 * which frame range to use. The constructor stores min and max and calls makeLayout, whose final
 * setVisible(true) blocks until Ok passes the checks or Cancel is pressed. itemStateChanged
 * enables or disables the two range fields from the Yes/No choice, actionPerformed parses and
 * checks them, and getFirst, getLast and wasCanceled report the outcome.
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
 * 
 */
public class _RangeDialogImmobile extends Dialog
implements ActionListener, ItemListener {

	/**
	 * first and last default to 0 and change only when Ok is pressed and the fields parse.
	 */
	int min, max, first, last;
	boolean canceled = false;

	CheckboxGroup YesNo; 
	Label labelRemove, labelRange, labelMinMax,labelFirst,labelLast,labelWarning;
	Checkbox boxYes, boxNo;
	TextField textFirst, textLast;
	Button buttonOk, buttonCancel;
	
	public _RangeDialogImmobile(ImagePlus imp, int min, int max) {
		super(imp.getWindow(), "Remove Immobile", true);
		this.min = min;
		this.max = max;
		makeLayout();
	}
	

	 private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gbl);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 0;
		Label stake = new Label("Remove immobile for an image sequenze ?", Label.LEFT);
		gbl.setConstraints(stake, c);
		p.add(stake);
		
		c.gridy++;
		c.gridwidth = 1;
		YesNo = new CheckboxGroup();
		// Both boxes start unselected, so the fields begin enabled and Ok reads them until Yes is
		// chosen.
		boxYes = new Checkbox("Yes",false,YesNo);
		boxYes.addItemListener(this);
		gbl.setConstraints(boxYes, c);
		p.add(boxYes);
		c.gridx++;
		boxNo = new Checkbox("No",false, YesNo);
		boxNo.addItemListener(this);
		gbl.setConstraints(boxNo, c);
		p.add(boxNo);
	
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 4;
		 labelRange = new Label("Please select the range of an image sequenze.", Label.LEFT);
		gbl.setConstraints(labelRange, c);
		p.add(labelRange);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 4;
		
		Label labelMinMax = new Label("(Min: " + min +"   Max: " + max +")", Label.LEFT);
		gbl.setConstraints(labelMinMax, c);
		p.add(labelMinMax);
		
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		 Label labelfirst = new Label("First:", Label.LEFT);
		gbl.setConstraints(labelfirst, c);
		p.add(labelfirst);
		
		c.gridx++;
		// The fields open at min and max, so Ok with no edits passes every range check whenever
		// min <= max.
		textFirst = new TextField(Integer.toString(min),3);
		gbl.setConstraints(textFirst, c);
		p.add(textFirst);
		
		
		c.gridx++;
		Label labellast = new Label("Last:", Label.LEFT);
		gbl.setConstraints(labellast, c);
		p.add(labellast);
		
		c.gridx++;
		textLast = new TextField(Integer.toString(max),3);
		gbl.setConstraints(textLast, c);
		p.add(textLast);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		// Blank text reserves width for the warning, since the dialog is packed once and cannot be
		// resized.
		labelWarning = new Label(
				"                              ",
				Label.CENTER);
		gbl.setConstraints(labelWarning, c);
		p.add(labelWarning);
		
		c.gridy++;
		c.gridwidth = 1;
		c.gridx = 0;
		buttonOk = new Button("Ok");
		buttonOk.addActionListener(this);
		gbl.setConstraints(buttonOk, c);
		p.add(buttonOk);
		c.gridx++;
		buttonCancel = new Button("Cancel");
		buttonCancel.addActionListener(this);
		gbl.setConstraints(buttonCancel, c);
		p.add(buttonCancel);
		
		
		add(p);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	}
	
	/**
	 * Only the fields are toggled; Ok reads the choice: Yes takes the entire sequence, No the range
	 * in the fields.
	 */
	public void itemStateChanged(ItemEvent e) {
		// Only the box that became selected is tested, so the fields follow the latest Yes or No
		// choice.
		if (e.getSource()==boxYes) {
			textFirst.setEnabled(false);
			textLast.setEnabled(false);
		}
		if (e.getSource()==boxNo) {
			textFirst.setEnabled(true);
			textLast.setEnabled(true);
		}
	}

	/**
	 * Checks overwrite msg in order, so the warning names the last failed rule only. Text that is
	 * not an integer is reported the same way, and the dialog stays open.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		boolean done = false;
		if (e.getSource() instanceof Button) {
			Button bpressed = (Button) e.getSource();
			if (bpressed == buttonOk) {
				try {
					// With "Yes" (the entire sequence) the disabled range fields are not read.
					first = boxYes.getState() ? min : Integer.valueOf(textFirst.getText());
					last = boxYes.getState() ? max : Integer.valueOf(textLast.getText());
				} catch (NumberFormatException nfe) {
					labelWarning.setText("Warning: not a number");
					labelWarning.setForeground(Color.red);
					return;
				}
				String msg = "";
				if (first < min)
					msg = "first < minimum";
				if (last > max)
					msg = "last > maximum";
				if (first > last)
					msg = "first > last";
			
				// Any failed check leaves done false and the dialog stays open for another try.
				if (msg == "")
					done = true;
				else {
					labelWarning.setText("Warning: " + msg);
				}
				labelWarning.setForeground(Color.red);
			} else if (bpressed == buttonCancel) {
				done = true;
				canceled = true;
			}
			// Closing releases the constructor's blocking setVisible call; Cancel gets here
			// without touching first or last.
			if (done) {
				setVisible(false);
				dispose();
			}
		}
	}

	/**
	 * Returns 0 if Ok never ran, or a value from an Ok whose later field failed to parse.
	 */
	public int getFirst() {
		return first;
	}

	public int getLast() {
		return last;
	}

	public boolean wasCanceled() {
		return canceled;
	}
	
}
