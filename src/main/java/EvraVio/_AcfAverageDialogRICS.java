/*
 * Modal dialog that asks whether the RICS ACFs are to be averaged and, if so, over which frames of
 * a given range. The caller's two bounds become min and max, label the range and prefill the From
 * and To fields. The constructor blocks in setVisible until Ok passes validation or Cancel is
 * pressed; the caller then reads wasCanceled, getAverateState and the two offsets. The Yes/No pair
 * sets averageState and enables or greys out the range widgets.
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
 * This dialog asks whether the ACFs are averaged and over which frames
 * input: first and last frame of the chosen range
 * output: average state, first and last as 0-based offsets within that range
 */
public class _AcfAverageDialogRICS extends Dialog
implements ActionListener, ItemListener {

	/**
	 * min and max hold the bounds given to the constructor; first and last are written from the
	 * text fields on every Ok press, valid or not.
	 */
	int min, max, first, last;
	boolean canceled = false;
	boolean averageState = false;

	CheckboxGroup YesNo;
	Label range, warning;
	TextField text1, text2;
	Checkbox yesbox, nobox;
	Button bSelect, bCancel;

	/** Modal: the constructor returns only after Ok or Cancel closes the dialog. */
	public _AcfAverageDialogRICS(ImagePlus imp, int first, int last) {
		super(imp.getWindow(), "Average ACFs", true);
		this.min = first;
		this.max = last;
		// min and max must be set before makeLayout, which puts them into the range label and the
		// default field text.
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
		Label stake = new Label("Do you want to average the ACFs ?", Label.LEFT);
		gbl.setConstraints(stake, c);
		p.add(stake);

		c.gridy++;
		c.gridwidth = 1;
		// Both boxes share one CheckboxGroup, so exactly one is ticked and yesbox's state alone
		// gives the answer.
		YesNo = new CheckboxGroup();
		yesbox = new Checkbox("Yes",false,YesNo);
		yesbox.addItemListener(this);
		gbl.setConstraints(yesbox, c);
		p.add(yesbox);
		c.gridx++;
		nobox = new Checkbox("No",true, YesNo);
		nobox.addItemListener(this);
		gbl.setConstraints(nobox, c);
		p.add(nobox);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 4;
		range = new Label("Frames to average (Min: " + min +"   Max: " + max +")", Label.LEFT);
		gbl.setConstraints(range, c);
		p.add(range);

		c.gridy++;
		c.gridwidth = 1;
		Label labelfirst = new Label("From:", Label.LEFT);
		gbl.setConstraints(labelfirst, c);
		p.add(labelfirst);
		c.gridx++;
		text1 = new TextField(Integer.toString(min),3);
		gbl.setConstraints(text1, c);
		p.add(text1);
		c.gridx++;
		Label labellast = new Label("To:", Label.LEFT);
		gbl.setConstraints(labellast, c);
		p.add(labellast);
		c.gridx++;
		text2 = new TextField(Integer.toString(max),3);
		gbl.setConstraints(text2, c);
		p.add(text2);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		warning = new Label("                              ", Label.CENTER);
		gbl.setConstraints(warning, c);
		p.add(warning);

		c.gridy++;
		c.gridwidth = 1;
		bSelect = new Button("Ok");
		bSelect.addActionListener(this);
		gbl.setConstraints(bSelect, c);
		p.add(bSelect);
		c.gridx++;
		bCancel = new Button("Cancel");
		bCancel.addActionListener(this);
		gbl.setConstraints(bCancel, c);
		p.add(bCancel);

		// "No" is the default, so the range starts disabled; Ok still reads it.
		text1.setEnabled(false);
		text2.setEnabled(false);
		range.setEnabled(false);
		add(p);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	}

	public void itemStateChanged(ItemEvent e) {
		// Called for either box; thanks to the group, reading yesbox covers both, e.g. clicking No
		// makes averageState false and greys out the range.
		averageState = yesbox.getState();
		text1.setEnabled(averageState);
		text2.setEnabled(averageState);
		range.setEnabled(averageState);
	}

	/** Only the last failing rule is shown, as in _RangeDialogICS. */
	public synchronized void actionPerformed(ActionEvent e) {
		boolean done = false;
		if (e.getSource() == bSelect) {
			first = Integer.valueOf(text1.getText());
			last = Integer.valueOf(text2.getText());
			String msg = "";
			// With min 5 and max 20, From 3 and To 25 break two rules, but the later check
			// overwrites msg and the warning reads "to > maximum".
			if (first < min)
				msg = "from < minimum";
			if (last > max)
				msg = "to > maximum";
			if (first > last)
				msg = "from > to";
			// msg stays the empty literal only when every rule holds, and only then does the
			// dialog close.
			if (msg == "")
				done = true;
			else
				warning.setText("Warning: " + msg);
			warning.setForeground(Color.red);
		} else if (e.getSource() == bCancel) {
			done = true;
			canceled = true;
		}
		// Hiding ends the modal wait in the constructor; dispose then frees the window.
		if (done) {
			setVisible(false);
			dispose();
		}
	}

	public boolean getAverateState() {
		return averageState;
	}

	/** 0-based offset of the first averaged frame within the chosen range. */
	public int getFirst() {
		// With min 5, From 7 and To 12 give getFirst 2 and getLast 7.
		return first-min;
	}

	public int getLast() {
		// Also measured from min, not from first.
		return last-min;
	}

	public boolean wasCanceled() {
		return canceled;
	}
}
