package EvraVio;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.LutLoader;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Control window for local STICS output: the arrow map of the flow in each ROI, and the speed
 * calibration bar with the ROI scale bar.
 */
public class _DisplatPlotSTICS_Local extends PlugInFrame implements ActionListener{
	Label labelArrow, labelColorbar;
	Button buttonArrow, buttonColorbar;

	double min_speed, max_speed, resolutionX;
	/**
	 * width and heigh size the blank image that carries the speed bar.
	 */
	int width, heigh, factorGrid;
	ImagePlus imageplus;

	public _DisplatPlotSTICS_Local(String title, ImagePlus imp, int width, int heigh, int nbrImages, int first,
			ImagePlus imageplus, ImageStack stack2, double min_speed, double max_speed, int factorGrid,
			double resolutionX) {
		super("Output control(STICS_Local)");

		this.width = width;
		this.heigh = heigh;
		this.imageplus = imageplus;
		this.min_speed = min_speed;
		this.max_speed = max_speed;
		this.factorGrid = factorGrid;
		this.resolutionX = resolutionX;

		makeLayout();
	}

	private void makeLayout() {
		Panel p = new Panel();
		GridBagLayout gb1 = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(gb1);
		// The window opens at a fixed position, with pack() setting its size.
		this.setBounds(0, 601, 100, 100);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		labelArrow = new Label("Display the direction card:", Label.LEFT);
		gb1.setConstraints(labelArrow, c);
		p.add(labelArrow);
		c.gridx++;
		buttonArrow = new Button("Open");
		buttonArrow.addActionListener(this);
		gb1.setConstraints(buttonArrow, c);
		p.add(buttonArrow);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		labelColorbar = new Label("Display the speed and scale bars:", Label.LEFT);
		gb1.setConstraints(labelColorbar, c);
		p.add(labelColorbar);
		c.gridx++;
		buttonColorbar = new Button("Open");
		buttonColorbar.addActionListener(this);
		gb1.setConstraints(buttonColorbar, c);
		p.add(buttonColorbar);

		add(p);
		setResizable(false);
		pack();
		setVisible(true);
	}

	synchronized public void actionPerformed(ActionEvent e) {
		if(e.getSource() == buttonArrow){
			// The arrow colours come from the fire table, so the map is shown with it. The LUT
			// goes to the current image, so it is loaded after show().
			imageplus.show();
			// LutLoader acts on the current image, which show() has just made imageplus.
			new LutLoader().run("fire");
			imageplus.updateAndDraw();
		}
		if(e.getSource() == buttonColorbar){
			// A blank image carries the calibration bar from min_speed to max_speed, then the
			// scale bar one ROI long.
			ImagePlus ix = _CreateImage.createImage("Speed (um/s).", width, heigh, 1, 32, 1);
			// run shows the bar image, so from here on it is the current image.
			_CreateCalibrationBar ccb = new _CreateCalibrationBar(min_speed, max_speed);
			ccb.setup("", ix);
			ccb.run(ix.getProcessor());
			// This is applied to the bar image, since it is current.
			new LutLoader().run("fire");
			// The scale bar also lands on the current image, which is the bar image.
			new _CreateScaleBar(factorGrid, resolutionX).run("");
		}
	}
}
