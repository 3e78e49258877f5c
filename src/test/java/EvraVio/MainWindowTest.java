/*
 * Starts ImageJ without a window, then opens EvraVio_2 through IJ.runPlugIn just as ImageJ does.
 * Checks the window's title, menus and tabs, and that it is listed with WindowManager and removed
 * again on close. Also checks the method description, the About image, the ROI the "Specify ROI"
 * item sets, and the Remove Immobile item. The window is held in a static field so the @After
 * method can dispose it.
 */
package EvraVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NewImage;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest {

	/**
	 * It stays null until start runs, which is why close checks it first.
	 */
	static EvraVio_2 win;

	@BeforeClass
	public static void startImageJ() {
		// The ImageJ instance is made once for the whole class.
		new ImageJ(ImageJ.NO_SHOW);
	}

	@After
	public void close() {
		WindowManager.closeAllWindows();
		if (win!=null) win.dispose();
	}

	/** As ImageJ starts it: created with no arguments, then run. */
	static EvraVio_2 start() {
		win = (EvraVio_2) IJ.runPlugIn("EvraVio.EvraVio_2", "");
		return win;
	}

	static JMenuItem item(String text) {
		JMenuBar bar = win.getJMenuBar();
		// Each menu is searched in turn and the first item with matching text is returned; if none
		// matches, the test fails.
		for (int m=0; m<bar.getMenuCount(); m++)
			for (int i=0; i<bar.getMenu(m).getItemCount(); i++)
				if (bar.getMenu(m).getItem(i).getText().equals(text)) return bar.getMenu(m).getItem(i);
		throw new AssertionError("no menu item " + text);
	}

	@Test
	public void imageJStartsTheMainWindow() throws Exception {
		start();
		assertTrue(win.isShowing());
		assertEquals("Microscopy Image Correlation Spectroscopy Toolkit", win.getTitle());
		JMenuBar bar = win.getJMenuBar();
		assertEquals("Control", bar.getMenu(0).getText());
		assertEquals("Run", bar.getMenu(1).getText());
		assertEquals("Help", bar.getMenu(2).getText());
		JTabbedPane tabs = (JTabbedPane) win.getContentPane();
		assertEquals("Description", tabs.getTitleAt(0));
		assertEquals("Result", tabs.getTitleAt(1));
		// The empty task flushes the event queue, so work that was queued on it has run before the
		// window list is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(contains(WindowManager.getNonImageWindows(), win));
		// This is the same event the close button sends; afterwards the window must be disposed
		// and gone from the non-image list.
		win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(win.isDisplayable());
		assertFalse(contains(WindowManager.getNonImageWindows(), win));
	}

	static boolean contains(Window[] windows, Window w) {
		// Windows are compared by identity, not by equals.
		for (Window each : windows) if (each==w) return true;
		return false;
	}

	@Test
	public void descriptionShowsTheChosenMethod() throws Exception {
		start();
		JComboBox list = Answer.all(win.getContentPane(), JComboBox.class).get(0);
		JLabel text = Answer.all(win.getContentPane(), JLabel.class).get(0);
		// The selection is made on the event thread; entry 3 must put the raster image correlation
		// text in the first label.
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(3));
		assertTrue(text.getText().contains("Raster image correlation spectroscopy"));
	}

	@Test
	public void aboutOpensTheAboutImage() {
		start();
		item("About").doClick();
		assertNotNull(WindowManager.getImage("About Microscopy Image Correlation Spectroscopy"));
	}

	@Test
	public void specifyROISetsASelection() {
		// The image must be open before the menu item runs, since the Specify dialog sets the ROI
		// on it (16 wide, 8 high).
		ImagePlus imp = NewImage.createShortImage("img", 64, 64, 1, NewImage.FILL_BLACK);
		imp.show();
		start();
		Answer.dialog("Specify", w -> {
			Answer.type(w, 0, "16");
			Answer.type(w, 1, "8");
			Answer.click(w, "OK");
		});
		item("Specify ROI").doClick();
		assertEquals(16, imp.getRoi().getBounds().width);
		assertEquals(8, imp.getRoi().getBounds().height);
	}

	@Test
	public void removeImmobileFromTheRunMenu() {
		// The input is the stack built by RemoveImmobileTest.stack.
		RemoveImmobileTest.stack();
		start();
		Answer.dialog("Remove Immobile", w -> Answer.click(w, "Ok"));
		item("Remove Immobile").doClick();
		assertNotNull(WindowManager.getImage("Filter immobile"));
	}
}
