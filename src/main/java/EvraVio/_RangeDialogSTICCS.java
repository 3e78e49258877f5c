/*
 * Shows a modal dialog over an image window that collects a frame range for each of two channels,
 * a per-channel flag for removing the immobile component, and the time between frames. makeLayout
 * builds the rows, and its final setVisible(true) blocks the constructor until Ok passes the
 * checks or Cancel is pressed. itemStateChanged updates the two flags from whichever box was
 * selected. actionPerformed parses all five fields and checks both ranges against their own bounds
 * and against each other. The getters expose the results after the dialog closes.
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
public class _RangeDialogSTICCS extends Dialog
implements ActionListener, ItemListener {

	/**
	 * Each channel's bounds come from the constructor; each channel's first and last are filled by
	 * Ok and default to 0.
	 */
	int min1, max1, min2, max2, first1,  last1, first2,  last2;
	
	TextField text_first1, text_last1, text_first2, text_last2, tfSecond;
	Label warning;
	CheckboxGroup YesNoRemove1, YesNoRemove2;
	Checkbox yesremovebox1, noremovebox1, yesremovebox2, noremovebox2;
	/**
	 * Boxed Booleans that start false to match the preselected No boxes; the getters unbox them to
	 * boolean.
	 */
	Boolean removestate1=false;
	Boolean removestate2 =false;
	
	/**
	 * Set only by Cancel; wasCanceled unboxes it.
	 */
	Boolean canceled = false;
	Button bSelect, bCancel;
	double time;
	
	
	public _RangeDialogSTICCS(ImagePlus imp, int min1, int max1, int min2, int max2) {
		super(imp.getWindow(), "Select Range for 2 channels", true);
		this.min1 = min1;
		this.max1 = max1;
		this.min2 = min2;
		this.max2 = max2;
		
		makeLayout();
	}
	

	 private void makeLayout() {
		 // select range for channel 1
		Panel p = new Panel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gb);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 0;
		// Each channel's bounds are shown in its heading, since the channel row has only the First
		// and Last fields.
		Label label_stake1 = new Label("Channel 1 (Min: "+min1 +"      Max: "+max1+")", Label.LEFT);
		gb.setConstraints(label_stake1, c);
		p.add(label_stake1);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		Label label_first1 = new Label("First:", Label.LEFT);
		gb.setConstraints(label_first1, c);
		p.add(label_first1);
		
		c.gridx++;
		text_first1 = new TextField(Integer.toString(min1),3);
		gb.setConstraints(text_first1, c);
		p.add(text_first1);
		
		c.gridx++;
		Label label_last1 = new Label("Last:", Label.LEFT);
		gb.setConstraints(label_last1, c);
		p.add(label_last1);

		c.gridx++;
		text_last1 = new TextField(Integer.toString(max1),3);
		gb.setConstraints(text_last1, c);
		p.add(text_last1);
		// select range for channel 2
		
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy++;
		Label label_stake2 = new Label("Channel 2 (Min: "+min2 +"      Max: "+max2+")", Label.LEFT);
		gb.setConstraints(label_stake2, c);
		p.add(label_stake2);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		Label label_first2 = new Label("First:", Label.LEFT);
		gb.setConstraints(label_first2, c);
		p.add(label_first2);
		
		c.gridx++;
		text_first2 = new TextField(Integer.toString(min2),3);
		gb.setConstraints(text_first2, c);
		p.add(text_first2);
		
		c.gridx++;
		Label label_last2 = new Label("Last:", Label.LEFT);
		gb.setConstraints(label_last2, c);
		p.add(label_last2);

		c.gridx++;
		text_last2 = new TextField(Integer.toString(max2),3);
		gb.setConstraints(text_last2, c);
		p.add(text_last2);
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		// Blank text reserves width for the warning, since the dialog is packed once and cannot be
		// resized.
		warning = new Label(
				"                              ",
				Label.CENTER);
		gb.setConstraints(warning, c);
		p.add(warning);
		
		//choose the status of remove immobile for channel 1
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		 Label remove1 = new Label("Channel 1: remove immobile component?", Label.LEFT);
		gb.setConstraints(remove1, c);
		p.add(remove1);
		
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		YesNoRemove1 = new CheckboxGroup();
		 yesremovebox1 = new Checkbox("Yes",false,YesNoRemove1);
		yesremovebox1.addItemListener(this);
		gb.setConstraints(yesremovebox1, c);
		p.add(yesremovebox1);

		
		c.gridx++;
		
	    noremovebox1 = new Checkbox("No",true, YesNoRemove1);
		noremovebox1.addItemListener(this);
		gb.setConstraints(noremovebox1, c);
		p.add(noremovebox1);

		
		//choose the status of remove immobile for channel 2
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		 Label remove2 = new Label("Channel 2: remove immobile component?", Label.LEFT);
		gb.setConstraints(remove2, c);
		p.add(remove2);
	
		
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		YesNoRemove2 = new CheckboxGroup();
		 yesremovebox2 = new Checkbox("Yes",false,YesNoRemove2);
		yesremovebox2.addItemListener(this);
		gb.setConstraints(yesremovebox2, c);
		p.add(yesremovebox2);

		
		c.gridx++;
		
	    noremovebox2 = new Checkbox("No",true, YesNoRemove2);
		noremovebox2.addItemListener(this);
		gb.setConstraints(noremovebox2, c);
		p.add(noremovebox2);
		
		
		
		// select the time between frame
		c.gridwidth =1;
		c.gridx =0;
		c.gridy ++;
		Label deltaT = new Label("Enter the time between frame (s):", Label.LEFT);
		gb.setConstraints(deltaT, c);
		p.add(deltaT);
		
		c.gridx++;
		tfSecond = new TextField(Double.toString(min1), 3);
		gb.setConstraints(tfSecond, c);
		p.add(tfSecond);
		
		
		
		c.gridy++;
		c.gridwidth = 1;
		c.gridx = 0;
		bSelect = new Button("Ok");
		bSelect.addActionListener(this);
		gb.setConstraints(bSelect, c);
		p.add(bSelect);
		c.gridx++;
		bCancel = new Button("Cancel");
		bCancel.addActionListener(this);
		gb.setConstraints(bCancel, c);
		p.add(bCancel);	
				
		add(p);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		// Tests the event source, so each flag changes only when a box in its own group is
		// selected; the group deselects the partner box.
		if (e.getSource()==yesremovebox1) {
			removestate1 = true;
		}
		if (e.getSource()==noremovebox1) {
			removestate1 = false;
		}
		if (e.getSource()==yesremovebox2) {
			removestate2 = true;
		}
		if (e.getSource()==noremovebox2) {
			removestate2 = false;
		}	
	}

	public synchronized void actionPerformed(ActionEvent e) {
		boolean done = false;
		if (e.getSource() instanceof Button) {
			Button bpressed = (Button) e.getSource();
			if (bpressed == bSelect) {
				try {
					// All five fields are parsed, with no entire-stack shortcut. A bad entry in
					// any field stops the parse, but the values parsed before it stay stored.
					first1 = Integer.valueOf(text_first1.getText());
					last1 = Integer.valueOf(text_last1.getText());
					first2 = Integer.valueOf(text_first2.getText());
					last2 = Integer.valueOf(text_last2.getText());
					time= Double.valueOf(tfSecond.getText());
				} catch (NumberFormatException ex) {
					warning.setText("Warning: numbers only, please !");
					warning.setForeground(Color.red);
					return;
				}
				String msg = "";
				if (first1 < min1)
					msg = "first < minimum";
				if (last1 > max1)
					msg = "last > maximum";				
				if (first1 > last1)
					msg = "first > last";
				// Equal first and last is rejected, so together with the check above each channel
				// must span at least two frames, for example 3..4.
				if (first1==last1)
					msg = "first and last cannot be same !";

				if (first2 < min2)
					msg = "first < minimum";
				if (last2 > max2)
					msg = "last > maximum";				
				if (first2 > last2)
					msg = "first > last";
				if (first2==last2)
					msg = "first and last cannot be same !";
					
				// Compares spans, not positions. With max2 >= 14, channel 1 at 1..10 and channel 2
				// at 5..14 both span 9 and pass, while 1..10 against 1..9 (9 against 8) fails.
				if ((last1-first1) != (last2-first2))
					msg = "Stack size mest be same !";
				// The time check comes last, so a zero time replaces any earlier message. msg
				// keeps only the last rule that failed, and both channels use the same message
				// texts, so the warning does not say which channel failed.
				if (time ==0)
					msg = "select the time between 2 frames, please !";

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
			// Only an Ok that passes every check, or Cancel, closes the dialog and releases the
			// constructor's blocking setVisible call.
			if (done) {
				setVisible(false);
				dispose();
			}
		}
	}

	public int getFirst1() {
		return first1;
	}

	public int getLast1() {
		return last1;
	}
	public int getFirst2() {
		return first2;
	}

	public int getLast2() {
		return last2;
	}
	/**
	 * Autoboxes time; it holds whatever the last Ok parsed, even when a later check then failed.
	 */
	public Double getTime() {
		return time;
	}
	public boolean getRemovestate1() {
		return removestate1;
	}
	public boolean getRemovestate2() {
		return removestate2;
	}
	public boolean wasCanceled() {
		return canceled;
	}
}
