package MyDialog;

import ij.WindowManager;
import ij.plugin.PlugIn;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Swing counterpart of ImageJ's PlugInFrame: a JFrame that ImageJ's WindowManager knows while it
 * is open, disposed when closed.
 */
public class PlugInJFrame extends JFrame implements PlugIn {

	private static final long serialVersionUID = 1L;

	public PlugInJFrame(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// The frame is registered on opening, not on construction, so a frame that is
				// never shown is never listed.
				WindowManager.addWindow(PlugInJFrame.this);
			}
			public void windowClosed(WindowEvent e) {
				// windowClosed follows the dispose that DISPOSE_ON_CLOSE performs, so the entry
				// goes when the frame goes.
				WindowManager.removeWindow(PlugInJFrame.this);
			}
		});
	}

	/**
	 * Nothing to run; the frame is used through its constructor.
	 */
	public void run(String arg) {
	}
}
