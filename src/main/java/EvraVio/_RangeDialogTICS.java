/*
 * Shows a modal dialog that asks for a frame range, a frame interval in seconds and a beam size,
 * checks the values, and keeps them for the caller. The constructor builds and shows the window.
 * Because the dialog is modal, the constructor returns only after Ok with valid input or after
 * Cancel, so the caller checks wasCanceled and then reads the getters. The range fields start at
 * min and max, and the other two start at the static EvraVio_2 values.
 */
package EvraVio;

import ij.ImagePlus;
import ij.gui.GUI;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class _RangeDialogTICS extends Dialog implements ActionListener {
	int min, max;
	int first, last;
	double PixelSize;
	double time;
	double beam;
	/**
	 * Stays false unless Cancel is pressed; on cancel the result fields keep whatever they last
	 * held.
	 */
	boolean canceled = false;
	Button bSelect, bCancel;
	TextField tfFirst, tfLast;
	TextField  textPixelSize, textBeam, tfSecond;
	Label lMsg,espace1, deltaT,labelBeam;
	
	public _RangeDialogTICS(ImagePlus imp, int min, int max) {
		// The true flag makes the dialog modal, with the image window as its owner.
		super(imp.getWindow(), "Select Range", true); 
		this.min = min;
		this.max = max;
		// Must run after min and max are set, since the title and the default range text use them.
		makeLayout();
	}
	
	private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gbl);
		
		
		c.fill = c.HORIZONTAL;
		// The title and the message row span all four grid columns; the other cells are one column
		// wide, and the two buttons take two columns each.
		c.gridwidth= 4;
		
				c.gridx=0;
				c.gridy=0;
				Label title = new Label("Select the range(Min: "+min+"   Max: "+max+"):", Label.LEFT);
				gbl.setConstraints(title, c);
				p.add(title);
				
		c.gridx=0;c.gridy++;c.gridwidth=1;
		Label lFirst = new Label("First:", Label.LEFT);
		gbl.setConstraints(lFirst, c);
		p.add(lFirst);
		
		c.gridx++;
		tfFirst = new TextField(Integer.toString(min),3);
		gbl.setConstraints(tfFirst, c);
		p.add(tfFirst);
		
		c.gridx++;
		Label lLast = new Label("Last:", Label.LEFT);
		gbl.setConstraints(lLast, c);
		p.add(lLast);
		
		c.gridx++;
		tfLast = new TextField(Integer.toString(max),3);
		gbl.setConstraints(tfLast, c);
		p.add(tfLast);
		
		c.gridx=0;c.gridy++;
		espace1=new Label ("Delta (s)", Label.LEFT);
		gbl.setConstraints(espace1, c);
		p.add(espace1);
		
		c.gridx++;
		// The defaults come from the static EvraVio_2 fields, so the last values stored there
		// are offered again.
		tfSecond = new TextField(Double.toString(EvraVio_2.FrameInterval),3);
		gbl.setConstraints(tfSecond, c);
		p.add(tfSecond);
		
		c.gridx=0;c.gridy++;
		labelBeam=new Label ("Beam size(um): ", Label.LEFT);
		gbl.setConstraints(labelBeam, c);
		p.add(labelBeam);
		
		c.gridx++;
		textBeam = new TextField(Double.toString(EvraVio_2.beamRadius), 3);
		gbl.setConstraints(textBeam, c);
		p.add(textBeam);
		
		c.gridx=0;c.gridy++;c.gridwidth=4;
		lMsg = new Label("                              ", Label.LEFT);
		gbl.setConstraints(lMsg, c);
		p.add(lMsg);
		
		c.gridy++;c.gridwidth=2;
		bSelect=new Button("Ok");
		bSelect.addActionListener(this);
		gbl.setConstraints(bSelect, c);
		p.add(bSelect);
		
		c.gridx++;
		c.gridx++;
		bCancel=new Button("Cancel");
		bCancel.addActionListener(this);
		gbl.setConstraints(bCancel, c);
		p.add(bCancel);
		
		add(p);
		setResizable(false);
		pack();
		GUI.center(this);
		// For a modal dialog this call blocks until actionPerformed hides the dialog.
		setVisible(true);
	}
	
	public synchronized void actionPerformed(ActionEvent e) {
		boolean done = false;
		if (e.getSource() instanceof Button) {
			Button bpressed = (Button) e.getSource();

			String msg = "";
			if (bpressed == bSelect) {
				// Empty or non-numeric text is warned of, and the dialog stays open.
				try {
					// Fields parsed before a failing one keep their new values.
					first = (Integer.valueOf(tfFirst.getText()).intValue());
					last = (Integer.valueOf(tfLast.getText()).intValue());         
					time=(Double.valueOf(tfSecond.getText()).doubleValue());
                		beam=(Double.valueOf(textBeam.getText()).doubleValue());
				} catch (NumberFormatException nfe) {
					lMsg.setText("Warning: not a number!!!");
					lMsg.setForeground(Color.red);
					return;
				}
                		// A later failing check overwrites an earlier message, so only the last
                		// one shows: first=5, last=3 and Delta 0 report only the Delta warning. A
                		// beam or Delta of zero is rejected too.
                		if (first < min) {msg = "first < minimum!!!";}
                		if (last > max) {msg	= "last > maximum!!!";}
                		if (first > last) {msg = "first > last!!!";}
                		if (beam<=0.0) {msg = "beam < 0!!!!";}
                		if (time<=0.0) {msg = "Delta < 0 !!!";}
                		if (msg=="") {done = true;}
                		else {lMsg.setText("Warning: "+msg);}    					
                		lMsg.setForeground(Color.red);
        		} 
			else if (bpressed == bCancel) {
				done = true;
				canceled = true;
			}
			if (done) {
				this.setVisible(false);
				this.dispose();
                	}
		}
        }

	public int getFirst() {
		return first;
	}
	
	public int getLast() {
		return last;
	}
	
	public Double getTime() {
		return time;

    	}
	public Double getBeam() {
        	return beam;
	}

        public boolean wasCanceled() {
		return canceled;
	}

}
