package EvraVio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.plugin.LutLoader;
import ij.plugin.frame.PlugInFrame;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Control window for local RICS output: a colour-coded diffusion map per ROI, the same map with
 * calibration and scale bars, and the fitted parameters of one slice.
 */
public class _DisplayPlotRICS_Local extends PlugInFrame implements ActionListener{
	Label labelDiffusion, labelColorbar, labelResult;
	Button buttonDiffusion, buttonColorbar, buttonResult;
	TextField textResult;
	Button btCancel;

	double min_diffusion, max_diffusion, resolutionX;
    int nbrGridTotal, width, heigh, nbrImages, factorGrid, xOffset, yOffset;
    int number;   // Get the slice number
    boolean stateAverage;
    ImagePlus imageplus3, imageplus, iplus;
    ImageStack stackX, stack_ori, stack_temp;
    ImageProcessor ipp_2, ipp3;
    FloatProcessor image_duplicate;
    double[][][] parameter_local;
    double maxDiffusion;
    double[][][] diffArray;
    ImagePlus ip;

	public _DisplayPlotRICS_Local(double maxDiffusion, int xOffset, int yOffset, double[][][] diffArray,
			int nbrGridTotal, double[][][] parameter_local, boolean stateAverage, int width, int heigh, 
			int nbrImages, ImagePlus imageplus, double min_diffusion, double max_diffusion, int factorGrid,
			double resolutionX) {
		super("Output control(RICS_Local)");

		this.maxDiffusion = maxDiffusion;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.diffArray = diffArray;
		this.nbrGridTotal = nbrGridTotal;
		this.parameter_local = parameter_local;
		this.stateAverage = stateAverage;
		this.width = width;
		this.heigh = heigh;
		this.nbrImages = nbrImages;
		this.imageplus = imageplus;
		this.min_diffusion = min_diffusion;
		this.max_diffusion = max_diffusion;
		this.factorGrid = factorGrid;
		this.resolutionX = resolutionX;

		makeLayout();
	}

	private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gb1 = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gb1);
		this.setBounds(0, 601, 100, 100);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		labelDiffusion = new Label("Display the diffusion card:", Label.LEFT);
		gb1.setConstraints(labelDiffusion, c);
		p.add(labelDiffusion);
		c.gridx++;
		buttonDiffusion = new Button("Open");
		buttonDiffusion.addActionListener(this);
		gb1.setConstraints(buttonDiffusion, c);
		p.add(buttonDiffusion);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		labelColorbar = new Label("Display the diffusion card (with bar):", Label.LEFT);
		gb1.setConstraints(labelColorbar, c);
		p.add(labelColorbar);
		c.gridx++;
		buttonColorbar = new Button("Open");
		buttonColorbar.addActionListener(this);
		gb1.setConstraints(buttonColorbar, c);
		p.add(buttonColorbar);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		labelResult = new Label("Display the result, slice: ", Label.LEFT);
		gb1.setConstraints(labelResult, c);
		p.add(labelResult);
		c.gridx++;
		textResult = new TextField(Integer.toString(1), 3);
		gb1.setConstraints(textResult, c);
		p.add(textResult);
		c.gridx++;
		buttonResult = new Button("Open");
		buttonResult.addActionListener(this);
		gb1.setConstraints(buttonResult, c);
		p.add(buttonResult);

		add(p);
		setResizable(false);
		pack();
		setVisible(true);
	}

	synchronized public void actionPerformed(ActionEvent e) {
		boolean done = false;

		if(e.getSource() instanceof Button){
			Button bpressed = (Button)e.getSource();

			if(bpressed == buttonDiffusion){
				// Colour table for the 32 diffusion levels
				int[] red = {0,0,1,25,49,73,98,122,146,162,173,184,195,207,217,229,240,252, 255,255,255,255,255,255,255,255,255,255,255,255,255,255};
				int[] green = {0,0,0,0,0,0,0,0,0,0,0,0,0,14,35,57,79,101,117,133,147,161,175,190,205,219,234,248, 255,255,255,255};
				int[] blue = {0,61,96,130,165,192,220,227,210,181,151,122,93,64,35,5,0,0,0,0,0,0,0,0,0,0,0,35,98,160, 223,255};

				double step2 = 0;
				int wGrid = 0, hGrid = 0;
				// The ROIs are taken as a square grid. 16 ROIs give 4 per side, while a non-square
				// count such as 10 truncates to 3 per side, so only 9 are drawn.
				int nbrGrid = (int)Math.sqrt(nbrGridTotal);
				// Build the diffusion map ROI by ROI
				if(!stateAverage){
					new _CreateImage();
					imageplus3 = _CreateImage.createImage("The diffusion for each ROI.", width, heigh, nbrImages, 32, 1);
					for (int hnbr = 0; hnbr < nbrGrid; hnbr++) {
						for (int wnbr = 0; wnbr < nbrGrid; wnbr++) {
							// This is the width of one of the 32 colour levels. With maxDiffusion
							// 64 each level spans 2, so a coefficient of 9 rounds to level 5.
							step2 = maxDiffusion/32;
							// Each ROI is a square of side factorGrid, stepped row by row from the
							// offsets; the same square is filled on every slice.
							Roi roii = new Roi(xOffset + wGrid, yOffset +  hGrid, factorGrid, factorGrid);
							stack_temp = imageplus3.getStack();

							for (int k = 0; k < nbrImages; k++) {
								{
									// Stack slices are numbered from 1.
									ipp_2 = stack_temp.getProcessor(k+1);								
								}
								double level_color = 0;
								// diffArray is indexed by column first, then row, then slice.
								level_color = Math.round(diffArray[wnbr][hnbr][k]/step2);

								// A level of 32 (a value at maxDiffusion) would run past the last
								// table entry 31, so it takes the top colour. Level 0 is raised to
								// 1, so black entry 0 is reached only by negative values. This
								// must run before the negative test below.
								if(level_color == 32) level_color -= 1;
								if(level_color == 0) level_color += 1;
								if(level_color<0) level_color = 0;
								ipp_2.setColor(new Color(red[(int)level_color],green[(int)level_color],blue[(int)level_color]));
								ipp_2.fill (roii);
								imageplus3.updateAndDraw();
							}

							wGrid = wGrid + factorGrid;
						}
						wGrid = 0;
						hGrid = hGrid + factorGrid;
					}
					hGrid=0;
					wGrid=0;
				}
				// Use the given image
				else{
					// With averaging, the incoming image is shown unchanged and no ROI colouring
					// is drawn.
					imageplus3 = imageplus;
				}
				iplus = new ImagePlus("Diffusion coefficient", imageplus3.getStack());
				iplus.show();
				LutLoader ll2 = new LutLoader();
				// The LUT goes to the current image, so it is loaded after show() has made the new
				// window current.
				ll2.run("fire");
				iplus.updateAndDraw();
			}//End of open (buttonDiffusion).	

			if(bpressed == buttonColorbar){
				// Display the calibration bar and the scale bar
				new _CreateImage();
				// A blank single-slice 32-bit image of the same size carries the calibration bar
				// between min_diffusion and max_diffusion.
				ImagePlus ix = _CreateImage.createImage("Diffusion coefficient.", width, heigh, 1, 32, 1);
				ImageStack stackCali = ix.getStack();
				ImageProcessor ippp = stackCali.getProcessor(1);
				ippp = ippp.duplicate();
				_CreateCalibrationBar ccb = new _CreateCalibrationBar(min_diffusion, max_diffusion);
				ccb.setup("", ix);
				ccb.run(ippp);
				LutLoader ll = new LutLoader();
				ll.run("fire");
				_CreateScaleBar csb = new _CreateScaleBar(factorGrid, resolutionX);
				csb.run(""); // Display the part of scale.
			} // End of color open(buttonColorbar)

			if(bpressed == buttonResult){
				// Fitted parameters of the chosen slice

				int num;
				try { num = Integer.valueOf(textResult.getText()); } catch (NumberFormatException nfe) { num = 0; }
				// The field counts slices from 1 to nbrImages. Anything outside that range, or text
				// that is not a number (read as 0), is refused before getResultString indexes the
				// parameter array.
				if(num<=0 || num>nbrImages){
					IJ.error("Warning: Bad rang.");
					return;
				}

				IJ.write(getResultString());

			}// End of display the fitted parameters. 
		}//End of source(button).
	}

	/**
	 * Builds one row per ROI for the slice typed in the field. The text is read again here and
	 * stored in number as a 0-based index. Columns 0, 1, 2 and 6 of parameter_local are g(0,0), the
	 * diffusion coefficient, w1 and g(inf), in header order. The range is not checked here.
	 */
	public String getResultString(){
		number = Integer.valueOf(textResult.getText());		
		number = number - 1;

		final StringBuffer results = new StringBuffer();
		results.append("-------- The optimization parameter: -------- ");
		
		results.append("\nROI:       g(0,0):        Diffusion coefficient(um^2/s):        w1:        g(inf):        ");

		for(int j=0; j<nbrGridTotal; j++){
			// Values are cast to float to shorten the printed digits.
			results.append("\n" + (j+1) + "        " + (float)parameter_local[j][number][0] + "        "  + (float)parameter_local[j][number][1] + "                            " 
					+ (float)parameter_local[j][number][2] + "        " + (float)parameter_local[j][number][6]); 	
		}
		results.append("\n------------------ End ---------------------: ");
		results.append("\n\n\n");
		return(results.toString());
	}

}
