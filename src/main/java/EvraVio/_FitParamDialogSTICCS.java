/*
 * Shows a modal dialog over the image's window that asks whether to fit and, if so, collects
 * channel choices, pixel size, beam radius and, in local mode, ROI size and spacing. The dialog is
 * modal and makeLayout ends with setVisible(true), so the constructor returns only after the
 * dialog is disposed, and callers read the getters once construction ends. itemStateChanged
 * enables or disables inputs as Yes/No changes and copies the three channel boxes into flags.
 * actionPerformed parses and checks the fields on Ok, stores the results, and closes the dialog
 * when the input passes or on Cancel.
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
 * The dialog is its own item and action listener, so each widget is kept in a field where both
 * listener methods can reach it after layout.
 */
public class _FitParamDialogSTICCS  extends Dialog implements ActionListener, ItemListener{

	/**
	 * imp1 supplies the owner window, and STICCS_Local_state picks local mode, in which the ROI
	 * size and spacing inputs become usable and are checked.
	 */
	public _FitParamDialogSTICCS(ImagePlus imp1, int w1, boolean CancelOption,boolean STICCS_Local_state) {
                super(imp1.getWindow(), "Fit parameter", true);
                this.w1 = w1;
                this.CancelOption = CancelOption;
                this.STICCS_Local_state = STICCS_Local_state;
                // Runs last because it shows the modal dialog, and the listeners read
                // STICCS_Local_state while the dialog is open.
                makeLayout();
           }
        /**
         * Lays out a GridBag panel of rows: the Yes/No choice, the channel boxes, four numeric
         * fields, a message line and the Ok/Cancel buttons. The channel boxes and numeric fields start
         * disabled because "No" is the default choice.
         */
        private void makeLayout() {
	 	   Panel p = new Panel();
		   GridBagLayout gb1 = new GridBagLayout();
		   GridBagConstraints c = new GridBagConstraints();
		   p.setLayout(gb1);
		   c.fill = GridBagConstraints.HORIZONTAL;
		   c.gridwidth = 4;
                   c.gridx = 0;
                   c.gridy = 0;
                   Label labelFit = new Label("Do you want to do fit?",Label.LEFT);
                   gb1.setConstraints(labelFit, c);    
                   p.add(labelFit);
                   c.gridx = 0;c.gridy++; c.gridwidth = 1;
                   // Both boxes share a CheckboxGroup, so they behave as radio buttons, with No
                   // checked at start.
                   YesNo = new CheckboxGroup();
                   yesbox = new Checkbox("Yes", false, YesNo);
                   yesbox.addItemListener(this);
                   gb1.setConstraints(yesbox, c);    
                   p.add(yesbox);
                   c.gridx++;
		   nobox = new Checkbox("No", true, YesNo);
		   nobox.addItemListener(this);
                   gb1.setConstraints(nobox, c);    
                   p.add(nobox);

	           c.gridx = 0;c.gridy++; c.gridwidth = 4;
                   labelchannel = new Label("Which channel to fit ?",Label.LEFT);
                   gb1.setConstraints(labelchannel, c);    
                   p.add(labelchannel);
                   //--channel selection
	           c.gridy++;c.gridx = 0;c.gridwidth = 1;
                   // The channel boxes below are built without YesNoChannel, so each toggles on
                   // its own and any mix, including none, can be checked; all three start checked.
                   YesNoChannel = new CheckboxGroup();
                   channel_1 = new Checkbox("Channel 1 ?", true);
                   channel_1.addItemListener(this);
                   gb1.setConstraints(channel_1, c);    
                   p.add(channel_1);
                   c.gridx++;
		   channel_2 = new Checkbox("Channel 2 ?", true);
		   channel_2.addItemListener(this);
                   gb1.setConstraints(channel_2, c);    
                   p.add(channel_2);
                   c.gridx++;
                   combine  = new Checkbox("Combine ?", true);
                   combine.addItemListener(this);
                   gb1.setConstraints(combine, c);    
                   p.add(combine);

	           c.gridx = 0;c.gridy++; c.gridwidth = 1;
                   labelpixelsize = new Label("Pixel size(micron):",Label.LEFT);
                   gb1.setConstraints(labelpixelsize, c);    
                   p.add(labelpixelsize);
                   c.gridx++;
                   textpixelsize= new TextField(Double.toString(0.05),3);
                   gb1.setConstraints(textpixelsize, c);    
                   p.add(textpixelsize);

	           c.gridx = 0;c.gridy++; c.gridwidth = 1;
                   labelbeam = new Label("Beam radisu(micron):",Label.LEFT);
                   gb1.setConstraints(labelbeam, c);    
                   p.add(labelbeam);
                   c.gridx++;
                   textbeam= new TextField(Double.toString(0.3),3);
                   gb1.setConstraints(textbeam, c);    
                   p.add(textbeam);

		   c.gridx = 0;c.gridy++; c.gridwidth = 1;
                   labelroisize = new Label("Roi size(pixel):",Label.LEFT);
                   gb1.setConstraints(labelroisize, c);    
                   p.add(labelroisize); 
		   c.gridx++;
                   textroisize= new TextField(Integer.toString(32),3);
                   gb1.setConstraints(textroisize, c);    
                   p.add(textroisize);

		   c.gridx = 0;c.gridy++; c.gridwidth = 1;
                   labelroispacing = new Label("Roi spacing(pixel):",Label.LEFT);
                   gb1.setConstraints(labelroispacing, c);    
                   p.add(labelroispacing);
		   c.gridx++;
                   textroispacing= new TextField(Integer.toString(32),3);
                   gb1.setConstraints(textroispacing, c);    
                   p.add(textroispacing);

		   c.gridx = 0;c.gridy++; c.gridwidth = 4;
                   // Blank text of fixed width reserves room for later warnings, since pack()
                   // sizes the label from its text at that moment.
                   lMsg = new Label("                              ",Label.LEFT);
                   gb1.setConstraints(lMsg, c);    
                   p.add(lMsg); 

		   c.gridy++;c.gridwidth = 2;
                   bSelect = new Button("Ok");
                   bSelect.addActionListener(this);
                   gb1.setConstraints(bSelect, c);    
                   p.add(bSelect); 
		  		   
		   // gridx is still 0 from the message row, so two steps place Cancel at column 2, beside
		   // Ok, which spans columns 0 and 1.
		   c.gridx++;c.gridx++;
               	   bCancel = new Button("Cancel");
               	   bCancel.addActionListener(this);
                   gb1.setConstraints(bCancel, c);
                   p.add(bCancel);
                   
		   
		   labelchannel.setEnabled(false);
                   channel_1.setEnabled(false);
		   channel_2.setEnabled(false);
                   combine.setEnabled(false);
                   labelpixelsize.setEnabled(false);
		   textpixelsize.setEnabled(false);
		   labelbeam.setEnabled(false);
                   textbeam.setEnabled(false);
		   labelroisize.setEnabled(false);
                   textroisize.setEnabled(false);
                   labelroispacing.setEnabled(false);
		   textroispacing.setEnabled(false);
               	   add(p);
                   setResizable(false);
               	   pack();
                   GUI.center(this);
               	   // On a modal dialog this call blocks until actionPerformed hides and disposes
               	   // it.
               	   setVisible(true);
               	}
         public void itemStateChanged(ItemEvent e) {
		   // Outside local mode, Yes enables the channel, pixel size and beam inputs but keeps ROI
		   // size and spacing disabled; in local mode Yes enables all of them. No disables every
		   // input in both modes.
		   if(!STICCS_Local_state)
		   {
	                 // Both box states are read instead of the event source, so the controls are
	                 // refreshed on every item event, including clicks on the channel boxes.
	                 if(yesbox.getState() == true){
		    		testDoFit = true;
				nobox.setEnabled(true);

				labelchannel.setEnabled(true);
                   		channel_1.setEnabled(true);
		    		channel_2.setEnabled(true);
                   		combine.setEnabled(true);
			   	labelpixelsize.setEnabled(true);
				textpixelsize.setEnabled(true);
				labelbeam.setEnabled(true);
                   		textbeam.setEnabled(true);

                   		labelroisize.setEnabled(false);
                   		textroisize.setEnabled(false);
		    		labelroispacing.setEnabled(false);
				textroispacing.setEnabled(false);
				
	            	}
			 if(nobox.getState() == true){
		    		testDoFit = false;
				yesbox.setEnabled(true);

				labelchannel.setEnabled(false);
                   		channel_1.setEnabled(false);
				channel_2.setEnabled(false);
                   		combine.setEnabled(false);
				labelpixelsize.setEnabled(false);
				textpixelsize.setEnabled(false);
				labelbeam.setEnabled(false);
                   		textbeam.setEnabled(false);
                   		labelroisize.setEnabled(false);
                   		textroisize.setEnabled(false);
		    		labelroispacing.setEnabled(false);
				textroispacing.setEnabled(false);
				
	          	}
		  }
		  else
		  {
	                 if(yesbox.getState() == true){
		    		testDoFit = true;
				nobox.setEnabled(true);

				labelchannel.setEnabled(true);
                   		channel_1.setEnabled(true);
		    		channel_2.setEnabled(true);
                   		combine.setEnabled(true);
			   	labelpixelsize.setEnabled(true);
				textpixelsize.setEnabled(true);
				labelbeam.setEnabled(true);
                   		textbeam.setEnabled(true);
                   		labelroisize.setEnabled(true);
                   		textroisize.setEnabled(true);
		    		labelroispacing.setEnabled(true);
				textroispacing.setEnabled(true);
				
	            	}
			 if(nobox.getState() == true){
		    		testDoFit = false;
				yesbox.setEnabled(true);

				labelchannel.setEnabled(false);
                   		channel_1.setEnabled(false);
				channel_2.setEnabled(false);
                   		combine.setEnabled(false);
				labelpixelsize.setEnabled(false);
				textpixelsize.setEnabled(false);
				labelbeam.setEnabled(false);
                   		textbeam.setEnabled(false);
                   		labelroisize.setEnabled(false);
                   		textroisize.setEnabled(false);
		    		labelroispacing.setEnabled(false);
				textroispacing.setEnabled(false);
				
	          	}

		  }

		  // The channel flags are copied on each item event; until the first one they keep their
		  // false default even though the boxes start checked.
		  if(channel_1.getState() == true){channel1_state = true;}else{channel1_state = false;}
		  if(channel_2.getState() == true){channel2_state = true;}else{channel2_state = false;}
		  if(combine.getState() == true){combine_state = true;}else{combine_state = false;}
        } 	
	synchronized public void actionPerformed(ActionEvent e) {
                        boolean done=false;
                        if(e.getSource() instanceof Button){
                                Button bpressed = (Button)e.getSource();
                                // Ok with Yes parses and validates. The fields are assigned before
                                // the checks, so a rejected value still remains in pixelsize or
                                // beam.
                                if(bpressed == bSelect && testDoFit == true)
                                      {
					   if(!STICCS_Local_state)
					   {
					   	// Text that is not a number makes Double.valueOf throw
					   	// NumberFormatException before done is set, so this call does not close
					   	// the dialog.
					   	pixelsize  = Double.valueOf(textpixelsize.getText()).doubleValue();
						beam = Double.valueOf(textbeam.getText()).doubleValue();
						String  msg = "";
       	                        		// Each failing check overwrites msg, so only the last
       	                        		// failure is shown, and the channel check takes precedence
       	                        		// over the others.
       	                        		if( pixelsize <= 0) msg =  " the pixels size is negative or zero!";
       	                        		if( beam <= 0) msg =  " the beam radius is negative or zero!";
       	                        		if(channel1_state == false && channel2_state == false && combine_state==false ) msg =" no select the channel!";
	               			 		if( msg == "") done=true;
               			 			else lMsg.setText("Warning: " + msg);
               			 			lMsg.setForeground(Color.red);
					   }
					   else
					   {
						pixelsize  = Double.valueOf(textpixelsize.getText()).doubleValue();
						beam = Double.valueOf(textbeam.getText()).doubleValue();
						// Integer.valueOf rejects decimal text such as 32.0, so the ROI fields
						// need whole numbers.
						roisize = Integer.valueOf(textroisize.getText()).intValue();
						roi_spacing = Integer.valueOf(textroispacing.getText()).intValue();
						String  msg = "";
       	                        		if( pixelsize <= 0) msg =  " the pixels size is negative or zero!";
       	                        		if( beam <= 0) msg =  " the beam radius is negative or zero!";
       	                        		// A positive power of two has one bit set, so n & (n-1) is
       	                        		// 0: 32 & 31 is 0 and passes, 24 & 23 is 16 and fails.
       	                        		// Zero also gives 0 here, because 0 & -1 is 0, so the next
       	                        		// check is what rejects it.
       	                        		if((roisize & (roisize-1)) !=0) msg =  " roi size must be a power of two!";
       	                        		if( roisize <=0) msg =  " roi size negative or zero.";
       	                        		if( roi_spacing <1) msg =  " roi spacing must be a power of zero!";
       	                        		// All three channel flags false means nothing to fit. This
       	                        		// message is written last, so it replaces any numeric
       	                        		// warning.
       	                        		if(channel1_state == false && channel2_state == false && combine_state==false ) msg =" no select the channel!";
	               			 		if( msg == "") done=true;
               			 			else lMsg.setText("Warning: " + msg);
               			 			lMsg.setForeground(Color.red);
					   }
				}	
				// Ok while No is chosen closes the dialog and marks it canceled in both modes, so
				// wasCanceled() is true and stateFit() is false.
				if(bpressed == bSelect && testDoFit == false 
					&&  (STICCS_Local_state|| !STICCS_Local_state))
                                        {
                                                done=true;
                                                canceled=true;
                                        }	
				// Cancel after Yes also clears testDoFit, so stateFit() reports false once the
				// dialog is canceled.
				if(bpressed == bCancel && testDoFit == true)
					{
						if(STICCS_Local_state || !STICCS_Local_state)
						{
	                                        	done=true;
        	                                	canceled=true;
                                        		testDoFit=false;
					   	}
                                }
				else if (bpressed == bCancel )
					{
						// Cancel while No is chosen closes the dialog and marks it canceled
						// without touching other state.
						done=true;
                                                canceled=true;
					}

			// When validation fails, done stays false, so the dialog stays open with the warning
			// and the user can correct the fields and press Ok again.
			if (done){ 
                                setVisible(false);
                                dispose();
                        }
                }
        }
	/**
	 * pixelresolution(), beamradius(), roi_size() and roispacing() are set only by Ok with Yes.
	 * Otherwise they keep their default of 0. roi_size() and roispacing() are set only in local mode.
	 */
	public boolean stateFit(){ return testDoFit;}
        public boolean channel1(){return channel1_state;}
        public boolean channel2(){return channel2_state;}
        public boolean channel_12(){return combine_state;}
        public double pixelresolution(){return pixelsize;}
	public double beamradius(){return beam;}
        public int roi_size(){return roisize;}
        public int roispacing(){return roi_spacing;}
	public boolean wasCanceled() {return canceled;}
        int w1;
	/**
	 * STICCS_Local_state selects local mode, which adds the ROI size and spacing inputs and their
	 * checks.
	 */
	boolean canceled  = false,CancelOption,STICCS_Local_state;
        CheckboxGroup YesNo;
        Checkbox yesbox, nobox;
	CheckboxGroup YesNoChannel;
        Checkbox channel_1,channel_2,combine;
	Label labelchannel,labelpixelsize,labelbeam,labelroisize,labelroispacing,lMsg;
	TextField textpixelsize,textbeam,textroisize,textroispacing;
	Button bSelect, bCancel;	
        /**
         * Only the local-mode Ok path assigns these, from the ROI text fields after integer
         * parsing.
         */
        int roisize,roi_spacing;
        double pixelsize,beam;
        /**
         * testDoFit follows the Yes/No choice and is cleared by Cancel; the channel flags follow
         * the boxes as of the last item event.
         */
        boolean testDoFit,channel1_state,channel2_state, combine_state;

}
