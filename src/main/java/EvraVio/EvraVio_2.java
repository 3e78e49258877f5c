/*
 * Builds the ImageJ plugin window for the correlation spectroscopy toolkit. It is a fixed-size
 * frame with a Control, Run and Help menu bar and two tabs: one tab has a combo box that switches
 * an HTML description label, and the other holds a text area for results. Every widget is built
 * lazily by a getter that creates it on first call and caches it in a field, and the constructor
 * pulls the whole tree in through getTabMain and getMenuBarMain. Each menu item gets its own
 * instance of the action listener class, which picks an analysis by the item's action command,
 * runs it, and for most analyses writes the output into the Result text area.
 */
package EvraVio;

import MyDialog.PlugInJFrame;

import ij.IJ;
import ij.gui.GUI;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/*******************************
 *  User interface
 *******************************/

public class EvraVio_2 extends PlugInJFrame{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Menu components stay null until their getter first runs; each getter tests for null, so
	 * repeated calls return the same object.
	 */
	private  JMenuBar menuBarMain = null;
	private JMenu  menuFile = null;
	private JMenu  menuEdit = null;
	private JMenu  menuAction = null;
	private JMenu  menuHelp = null;
	private JMenuItem menuItemAbout = null;
	
	/**
	 * Tab components, built on demand in the same lazy way as the menus.
	 */
	private JTabbedPane tabMain = null;
	private JPanel tabDescription = null;
	private JPanel jPanel = null;
	private JPanel tabData = null;
	private JComboBox comboBoxList = null;
	private JScrollPane scrollPane = null;
	/**
	 * Created inside getScrollPane rather than by its own getter, so it is null until that getter
	 * has run, and initialize relies on that order.
	 */
	private JLabel lblPane = null;	
	/**
	 * AWT text area on the Result tab; analyses started from the Run menu write their output into
	 * it through writeOut.
	 */
	private TextArea taData = null;
	private JMenuItem  menuTemporalICS = null;
	private JMenuItem  menuSpatialICS = null;
	private JMenuItem  menuTemporalICCS = null;
	private JMenuItem  menuSpatialICCS = null;
	private JMenuItem  menuSTICS = null;
	private JMenuItem  menuSTICS_Border = null;
	private JMenuItem  menuSTICS_Local = null;
	private JMenuItem  menuRICS = null;
	private JMenuItem  menuRICS_Local = null;
	private JMenuItem  menuRemoveImmobile = null;
	private JMenuItem menuSTICCS = null;
	private JMenuItem menuSTICCS_Local = null;
	private JMenuItem menuSpecifyROI = null;
	TextField tfOptLCSSkipPts;
	Checkbox cbOptICSSUseImmobileRemoval;
	Checkbox cbOptICSSDoFit;
	Checkbox cbOptICCSSUseImmobileRemoval;
	Checkbox cbOptICCSSDoFit;
	Choice cOptICSSFit, cOptICSSUse,cOptICSSFitEqn;
	TextField tfOptICSSFit;
	TextField tfOptICSSSkipPts;
	
	Checkbox cbOptICCSSCrosstalkCorrection;
	Choice cOptICCSSFit, cOptICCSSUse,cOptICCSSFitEqn;
	TextField tfOptICCSSFit;
	TextField tfOptICCSSSkipPts;

	/**
	 * Public static values, so one copy is shared by the whole class and can be read or written
	 * from other classes without an instance; they start at 0.0.
	 */
	public static double PixelResolutionX;
	public static double PixelResolutionY;
	public static double beamRadius;
	public static double FrameInterval;

	// run of the plugin of ImageJ, call when plugin is executed 
	public void run(String arg){

		// The frame is already built and sized by the constructor, so run only centers it on
		// screen and shows it; the arg string is ignored.
		GUI.center(this);
		setVisible(true);
	}


	/*******************************
	 * construct of GUI MICS MenuBar 
	 *******************************/	
	
	/**
	 * Initialize main menu bar window  
	 */
	private JMenuBar getMenuBarMain() {
		// Building the bar on this first call pulls in each menu, and through them every menu item
		// and its listener.
		if (menuBarMain == null) {
			menuBarMain = new JMenuBar();
			menuBarMain.setName("menuBarMain");
			// Only the preferred height of 30 matters here, since the root pane stretches the menu
			// bar across the full frame width.
			menuBarMain.setPreferredSize(new Dimension(36, 30));
			menuBarMain.add(getMenuFile());
			menuBarMain.add(getMenuAction()); 
			menuBarMain.add(getMenuHelp());
		}
		return menuBarMain;
	}
	
	/**
	 * Initialize main menu
	 * <li> Specify ROI
	 */
	private JMenu getMenuFile() {
		if (menuFile == null) {
			menuFile = new JMenu();
			menuFile.setText("Control");
			menuFile.setName("Control");
			menuFile.add(getMenuSpcifyROI());
		}
		return menuFile;
	}

	/**
	 * Initialize main menu
	 * <li> Run
	 */
	private JMenu getMenuAction() {
		if (menuAction == null) {
			menuAction = new JMenu();
			menuAction.setText("Run");
			menuAction.setName("Run");
			// The Run menu lists Spatial ICS before Temporal ICS; this order is display order
			// only, since dispatch goes by each item's text.
			menuAction.add(getMenuSpatialICS());
			menuAction.add(getMenuTemporalICS());	
			menuAction.add(getMenuSTICS());
			menuAction.add(getMenuSTICS_Border());
			menuAction.add(getMenuSTICS_Local());
			menuAction.add(getMenuRICS());
			menuAction.add(getMenuRICS_Local());
			menuAction.add(getMenuRemoveImmobile());			
		}
		return menuAction;
	}

	/**
	 * Initialize main menu
	 * <li> About
	 */
	private JMenu getMenuHelp() {
		if (menuHelp == null) {
			menuHelp = new JMenu();
			menuHelp.setName("Help");
			menuHelp.setText("Help");
			menuHelp.add(getMenuItemAbout());
		}
		return menuHelp;
	}

	/**
	 * Initialize main menu item
	 * <li> About 
	 */
	private JMenuItem getMenuItemAbout() {
		if (menuItemAbout == null) {
			menuItemAbout = new JMenuItem();
			menuItemAbout.setText("About");
			menuItemAbout.setName("menuItemAbout");
			// The listener dispatches on the action command, which for a menu item defaults to its
			// text, so every setText value must match a string tested in action.
			menuItemAbout.addActionListener(new action());
		}
		return menuItemAbout;
	}
	/*******************************
	 * construct of GUI  
	 ****************************/
	private JTabbedPane getTabMain() {
		if (tabMain == null) {
			tabMain = new JTabbedPane();
			// Tab titles only; the description tab comes first and is shown when the window opens.
			tabMain.addTab("Description", null, getTabDescription(), null);
			tabMain.addTab("Result", null, getTabData(), null);
		}
		return tabMain;
	}

	private JPanel getTabDescription() {
		if (tabDescription == null) {
			tabDescription = new JPanel();
			// With a null layout, children are placed only by the bounds, size and location set in
			// their own getters, so nothing reflows if the frame changes size.
			tabDescription.setLayout(null);
			tabDescription.add(getJPanel(), null);
			tabDescription.add(getComboBoxList(), null);
			tabDescription.add(getScrollPane(), null);
		}
		return tabDescription;
	}

	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			// Zero bounds under the parent's null layout leave this panel with no visible area.
			jPanel.setBounds(new Rectangle(0, 0, 0, 0));
		}
		return jPanel;
	}

	private JPanel getTabData() {
		if (tabData == null) {
			tabData = new JPanel();
			tabData.setLayout(null);
			tabData.add(getTxtAreaData(), null);
		}
		return tabData;
	}

	private JComboBox getComboBoxList() {
		if (comboBoxList == null) {
			comboBoxList = new JComboBox();
			// Absolute bounds are required because the description tab has no layout manager.
			comboBoxList.setBounds(new Rectangle(15, 15, 224, 27));
			comboBoxList.setName("comboBoxList");
			// Item order defines the indices 0 to 4 that itemListener's switch maps to description
			// texts, so any reordering here must be mirrored there.
			comboBoxList.addItem("Spatial ICS");
			comboBoxList.addItem("Temporal ICS");
			comboBoxList.addItem("STICS");
			comboBoxList.addItem("RICS");
			comboBoxList.addItem("Local");
			// The listener is attached after the items are added, so the first item's automatic
			// selection fires no event to it; the label's starting text comes from initialize
			// instead.
			comboBoxList.addItemListener(new itemListener(this));			
		}
		return comboBoxList;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			// The label sits inside the scroll pane so long HTML descriptions can scroll; this
			// placeholder text is replaced in initialize.
			lblPane = new JLabel();
			lblPane.setText("JLabel");
			lblPane.setLocation(new Point(0, 0));
			lblPane.setVerticalTextPosition(SwingConstants.CENTER);
			// Top alignment keeps a short description at the top of the viewport instead of
			// centered vertically.
			lblPane.setVerticalAlignment(SwingConstants.TOP);
			scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// Size and location give the real bounds under the null layout; the small preferred
			// size is not consulted by a parent without a layout manager.
			scrollPane.setSize(new Dimension(420, 370));
			scrollPane.setLocation(new Point(15, 55));
			scrollPane.setPreferredSize(new Dimension(56, 36));
			scrollPane.setViewportView(lblPane);	
		}
		return scrollPane;
	}

	private TextArea getTxtAreaData() {
		if (taData == null) {
			taData = new TextArea();
			// The Result tab also has a null layout, so this bounds call is what gives the text
			// area its 328 by 280 pixel area.
			taData.setBounds(new Rectangle(10, 10, 328, 280));
		}
		return taData;
	}

	private JMenuItem getMenuTemporalICS() {
		if (menuTemporalICS == null) {
			menuTemporalICS = new JMenuItem();
			menuTemporalICS.setText("Temporal ICS");
			menuTemporalICS.setName("Temporal ICS");
			// VK_UNDEFINED means no mnemonic key is assigned to this item.
			menuTemporalICS.setMnemonic(KeyEvent.VK_UNDEFINED);
			menuTemporalICS.addActionListener(new action());
		}
		return menuTemporalICS;
	}

	private JMenuItem getMenuSpatialICS() {
		if (menuSpatialICS == null) {
			menuSpatialICS = new JMenuItem();
			menuSpatialICS.setText("Spatial ICS");
			menuSpatialICS.setName("Spatial ICS");
			menuSpatialICS.setMnemonic(KeyEvent.VK_UNDEFINED);
			menuSpatialICS.addActionListener(new action());
		}
		return menuSpatialICS;
	}
	
	private JMenuItem getMenuSTICS() {
		if (menuSTICS == null) {
			menuSTICS = new JMenuItem();
			menuSTICS.setText("STICS");
			menuSTICS.setName("STICS");
			menuSTICS.addActionListener(new action());
		}
		return menuSTICS;
	}
	
	private JMenuItem getMenuSTICS_Border() {
		if (menuSTICS_Border == null) {
			menuSTICS_Border = new JMenuItem();
			// Text and name differ here: dispatch compares the action command, which is the text
			// STICS_BorderFormulation, not the name.
			menuSTICS_Border.setText("STICS_BorderFormulation");
			menuSTICS_Border.setName("STICS_border");
			menuSTICS_Border.addActionListener(new action());
		}
		return menuSTICS_Border;
	}

	private JMenuItem getMenuSTICS_Local() {
		if (menuSTICS_Local == null) {
			menuSTICS_Local = new JMenuItem();
			menuSTICS_Local.setText("STICS_Local");
			menuSTICS_Local.setName("STICS_Local");
			menuSTICS_Local.addActionListener(new action());
		}
		return menuSTICS_Local;
	}
	
	private JMenuItem getMenuRICS() {
		if (menuRICS == null) {
			menuRICS = new JMenuItem();
			menuRICS.setText("RICS");
			menuRICS.setName("RICS");
			menuRICS.addActionListener(new action());
		}
		return menuRICS;
	}
	private JMenuItem getMenuRICS_Local() {
		if (menuRICS_Local == null) {
			menuRICS_Local = new JMenuItem();
			menuRICS_Local.setText("RICS_Local");
			menuRICS_Local.setName("RICS_Local");
			menuRICS_Local.addActionListener(new action());
		}
		return menuRICS_Local;
	}
	
	private JMenuItem getMenuRemoveImmobile() {
		if (menuRemoveImmobile == null) {
			menuRemoveImmobile = new JMenuItem();
			menuRemoveImmobile.setText("Remove Immobile");
			menuRemoveImmobile.setName("Remove Immobile");
			menuRemoveImmobile.addActionListener(new action());
		}
		return menuRemoveImmobile;
	}
	private JMenuItem getMenuSpcifyROI() {
		if (menuSpecifyROI == null) {
			menuSpecifyROI = new JMenuItem();
			menuSpecifyROI.setName("menuSpecifyROI");
			menuSpecifyROI.setText("Specify ROI");
			menuSpecifyROI.addActionListener(new action());
		}
		return menuSpecifyROI;
	}
	// default constructor
	public EvraVio_2() {
		// Passes a short title to the superclass; initialize then replaces it with the full title.
		super("MICS Toolkit");
		initialize();
	}
	/**
	 * Initialize main window - default size
	 */
	private void initialize() {
		
		// Fixed size and no resizing match the absolute child positions, which would not follow a
		// larger or smaller frame.
		this.setSize(460, 530);
		this.setResizable(false);
		// Setting the content pane runs getTabMain, which creates lblPane through getScrollPane;
		// the setText below must come after this line or lblPane is still null.
		this.setContentPane(getTabMain());
		this.setJMenuBar(getMenuBarMain());
		// A null reference component centers the frame on the screen.
		setLocationRelativeTo(null);
		this.setTitle("Microscopy Image Correlation Spectroscopy Toolkit");
		// Starting prompt, shown until the user picks an entry other than the preselected first
		// one in the combo box.
		lblPane.setText("<html><body><div style='margin:5px 0px 5px 5px;width:320px'>" + 
				"Please selct the method on which you wish to get further information." + 
				"</div></body></html>");
		

	}
	
	/*****************************************
	 * actions for the menus 
	 *****************************************/	
	class action implements ActionListener {

		/**
		 * The chained equals tests pick at most one branch per event; a command not listed falls
		 * through without any effect.
		 */
		public void actionPerformed(ActionEvent e) {
			// Help > About 
			if (e.getActionCommand().equals("About")) {
				new _About("About");
			}
			
			else if(e.getActionCommand().equals("Specify ROI")){
				
				// Hands over to ImageJ's Specify command, which opens its dialog for entering a
				// selection by size and position on the current image.
				IJ.run("Specify...");
				
			}
			
			// Run > Temporal ICS
			else if (e.getActionCommand().equals("Temporal ICS")) {
				// Each analysis runs with an empty argument and then prints into taData of the
				// enclosing frame, which is reachable because action is an inner class.
				_Correlation corr = new _ICS_Temporal();
				corr.run("");
				corr.writeOut(taData);
			}
			
			// Run > Spatial ICS
			else if (e.getActionCommand().equals("Spatial ICS")) {
				_Correlation corr = new _ICS_Spatial();
				corr.run("");
				corr.writeOut(taData);
			} 
			
			else if (e.getActionCommand().equals("STICS")) {
				// The STICS and STICS border branches only run the analysis and leave the Result
				// text area unchanged.
				_Correlation corr = new _ICS_SpatialTemporal();
				corr.run("");
			} 
			
			
			else if (e.getActionCommand().equals("STICS_BorderFormulation")) {
				_Correlation corr = new _ICS_SpatialTemporal_Border();
				corr.run("");
			} 
			
			else if (e.getActionCommand().equals("STICS_Local")) {
				// The local variants also write their output to the Result text area after
				// running.
				_Correlation corr = new _ICS_SpatialTemporal_Local();
				corr.run("");
				corr.writeOut(taData);
			} 
			
			else if (e.getActionCommand().equals("RICS")) {
				_Correlation corr = new _RICS();
				corr.run("");
				corr.writeOut(taData);
			} 
			else if (e.getActionCommand().equals("RICS_Local")) {
				_Correlation corr = new _RICS_Local();
				corr.run("");
				corr.writeOut(taData);
			} 
			else if (e.getActionCommand().equals("Remove Immobile")) {
				_Correlation corr = new _Remove_Immobile();
				corr.run("");
				corr.writeOut(taData);
			} 
			
		}

	}
	/*****************************************
	 * actions for the list 
	 *****************************************/	
	
	class itemListener implements ItemListener {
		/**
		 * The HTML header and footer wrap every description; the fixed 320 pixel div width makes
		 * the label wrap text inside the 420 pixel wide scroll pane.
		 */
		private String _strTop;
		private String _strFoot;
		EvraVio_2 _win;
		private String _strReturn;
        /**
         * Keeps the window so the listener can reach its lblPane field.
         */
        public itemListener(EvraVio_2 a_win) {
            _win = a_win;
            
            _strTop = "<html><body><div style='margin:5px 0px 5px 5px;width:320px'>";
            // Line breaks come only from this br string, because the label renders HTML and turns
            // the newline characters some texts contain into plain spaces.
            _strReturn = "<br>";

            _strFoot = "</div></body></html>";
     }
        public void itemStateChanged(ItemEvent e) {
            // A combo box reports both the deselected and the newly selected item; this filter
            // updates the label once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {

            	JComboBox jcb = (JComboBox) e.getSource();
                // The index follows addItem order in getComboBoxList: 0 Spatial ICS, 1 Temporal
                // ICS, 2 STICS, 3 RICS, 4 Local; any other index leaves the text unchanged.
                switch (jcb.getSelectedIndex()) {
                case 0 : 
                	
                    _win.lblPane.setText(_strTop
                    		+ "Image correlation spectroscopy <b> ICS </b> was developed as the imaging analogue of FCS,"
                    		+ " in which spatial autocorrelation functions are calculated from images of fluorophores (hence spatial fluorescence fluctuations) "
                    		+ "acquired on laser scanning fluorescence microscopes. "
                    		+ "A spatial autocorrelation function is calculated for a given region-of-interest, "
                    		+ "and fit to an analytical decay function. ICS is capable of measuring the concentration "
                    		+ "and degree of aggregation of a fluorescently labeled sample." 
                    		+ _strReturn + _strReturn + "Input Parameters:" + _strReturn 
                    		+  "Output:"
                    		+_strFoot
                    		);

                    break;
                case 1 : 
                	
                    _win.lblPane.setText(_strTop
                    		+ "Temporal image correlation spectroscopy <b> TICS </b> was introduced as an altyernative to SFCS and FCS to measure transport dynamics"
                    		+ " of slowly moving membrane proteins which allows the diffusion coefficient "
                    		+ "and flow speed to be measured from an image time series."
                    		+ "Time correlation functiosn are sensitive to moving fluorescent particles "
                    		+ "if they stay within the area defined by the beam for a number of image frames."
                    		+ "TICS is able to measure the magnitude,"
                    		+ " but not the direction of a concerted flux of flowing fluorophores."
                    		+ _strReturn + _strReturn + "Input Parameters:" + _strReturn
                    		+  "Output:"
                    		+_strFoot
                    		);
                    break;
                case 2 : 
                	
                    _win.lblPane.setText(_strTop
                    		+ "The direction of the flow can be determined by calculating a full spatiotemporal correlation function."
                    		+ " The technique was later fully developed and verified, and was named spatiotemporal ICS. <b> STICS </b>" 
                    		+ "STICS incorporates greater temporal lag sampling into the calculation of the spacetime correlation "
                    		+ "function from which velocity vectors are measured.\n\n" 
                    		+ _strReturn + _strReturn + "Input Parameters:" + _strReturn
                    		+  "Output:"
                    		+_strFoot
                    		);
                    
                    break;
                    
                case 3 : 
                	
                    _win.lblPane.setText(_strTop
                    		+ "Raster image correlation spectroscopy <b> RICS </b> is a noninvasive technique "
                    		+ "to detect and quantify events in a live cell, "
                    		+ "including concentration of molecules and diffusion coefficients of molecules;"
                    		+ " in addition, by measuring changes in diffusion coefficients,"
                    		+ " RICS can indirectly detect binding. "
                    		+ "Any specimen containing fluorophores that can be imaged with a laser scanning microscope "
                    		+ "can be analyzed using RICS.\n\n" 
                    		+ _strReturn + _strReturn + "Input Parameters:" + _strReturn
                    		+  "Output:"
                    		+_strFoot
                    		);
                    
                    break;
                    
                // Index 4 describes the Local variants, which apply STICS or RICS over several
                // ROIs, and its output line says one set of results comes per ROI.
                case 4 : 
                	
                    _win.lblPane.setText(_strTop
                    		+ "Suffix "
                    		+ "local means that STICS or RICS will be applied in sevral ROIs, "
                    		+ "overlapping as specified by the sapcing between ROI.\n\n" 
                    		+ _strReturn + _strReturn + "Input Parameters:" + _strReturn
                    		+  "Output: One set of output by ROIs"
                    		+_strFoot
                    		);
                    
                    break;
                }
             }

         }
	}	
}
