/*
 * Shows a fixed-size about dialog, owned by the given frame, whose content pane is a panel holding
 * one HTML-formatted label of credit text. The constructor builds this content once, through a
 * panel getter that creates it lazily.
 */
package MyDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel mainPane = null;
	private JLabel lblImg = null;

	public AboutDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		// The dialog size in pixels matches the label size set in getMainPane.
		this.setSize(260, 470);
		this.setTitle("About MICS Toolkit");
		this.setContentPane(getMainPane());

	}

	/**
	 * This method initializes mainPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPane() {
		// The panel is built only on the first call, and later calls return the same instance.
		if (mainPane == null) {

			lblImg = new JLabel();
			lblImg.setText("<html><body><div style='margin:0px 0px 5px 11px;'><center>   EvraVio <br />"
							+ "Authored by:<br /> Alex Carter(alex.carter@lab.example)<br />"
							+ "Jordan Miles (jordan.miles@lab.example)<br />Sam Rivers (sam.rivers@institute.example) <br /> PI:<br /> Morgan Blake (morgan.blake@lab.example)<br />"
							+ "Professor of Cell Biology<br />Example University<br /> This program is based upon Taylor Reed's (taylor.reed@college.example)<br />ICS & ICCS programs.<br />September 2011 "
							+ "  </center></div></body></html>");

			lblImg.setSize(new Dimension(260, 470));
			lblImg.setLocation(new Point(5, 5));

			mainPane = new JPanel();
			// With no layout manager, the label is placed only by the size and location set above.
			// Without them it would have zero size and not appear.
			mainPane.setLayout(null);
			mainPane.add(lblImg, null);
		}
		return mainPane;
	}

}
