package EvraVio;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Answers the plug-in's modal dialogs from another thread, as a user would. */
final class Answer {

	/** Waits for a showing dialog whose title starts with title and answers it on the event thread. */
	static Thread dialog(String title, Consumer<Window> answer) {
		// A modal dialog's constructor blocks the thread that made it, so the answer has to come
		// from another thread.
		Thread t = new Thread(() -> {
			try {
				// Fails after 30 s if no matching window shows.
				Window w = waitFor(title, 30000);
				// a modal dialog is showing a moment before it waits for its answer; one closed
				// in between would leave its caller waiting
				while (!modalLoopEntered()) Thread.sleep(20);
				// Components are changed on the event thread, and this thread waits until the
				// answer is done.
				EventQueue.invokeAndWait(() -> answer.accept(w));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a thread still waiting does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Looks in every thread's stack for the AWT modal loop, by class and method name.
	 */
	static boolean modalLoopEntered() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter")) return true;
		return false;
	}

	static Window waitFor(String title, long millis) throws InterruptedException {
		long end = System.currentTimeMillis()+millis;
		while (System.currentTimeMillis()<end) {
			Window w = find(title);
			if (w!=null) return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	static Window find(String title) {
		for (Window w : Window.getWindows()) {
			// Only dialogs and frames have titles to match.
			String t = w instanceof Dialog ? ((Dialog)w).getTitle() : w instanceof Frame ? ((Frame)w).getTitle() : null;
			// Matches by prefix, so "Fit Results" finds "Fit Results for spot".
			if (w.isShowing() && t!=null && t.startsWith(title)) return w;
		}
		return null;
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// Recurses because the dialogs put their components in nested panels.
			if (child instanceof Container) found.addAll(all((Container)child, type));
		}
		return found;
	}

	/** The text of the dialog's warning label. */
	static String warning(Window w) {
		// get() throws when no label starts with "Warning".
		return all(w, Label.class).stream().filter(l -> l.getText().startsWith("Warning")).findFirst().get().getText();
	}

	static void type(Window w, int index, String text) {
		all(w, TextField.class).get(index).setText(text);
	}

	/** Ticks the n-th checkbox (from 0) labelled label. */
	static void check(Window w, String label, int n) {
		for (Checkbox b : all(w, Checkbox.class))
			if (b.getLabel().equals(label) && n--==0) {
				b.setState(true);
				for (ItemListener l : b.getItemListeners())
					l.itemStateChanged(new ItemEvent(b, ItemEvent.ITEM_STATE_CHANGED, b, ItemEvent.SELECTED));
				return;
			}
		throw new AssertionError("no checkbox " + label);
	}

	static void choose(Window w, int index, String item) {
		Choice c = all(w, Choice.class).get(index);
		c.select(item);
		for (ItemListener l : c.getItemListeners())
			l.itemStateChanged(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	/** Clicks the n-th button (from 0) of the window, where all read alike ("Open"). */
	static void click(Window w, int n) {
		Button b = all(w, Button.class).get(n);
		for (ActionListener l : b.getActionListeners())
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	/** Runs the action with System.out captured (where IJ.error and IJ.write go when ImageJ is not running) and returns what it printed. */
	static String printed(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so output is in the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			// Restored even when the action throws.
			System.setOut(old);
		}
		return out.toString();
	}

	static void click(Window w, String label) {
		for (Button b : all(w, Button.class))
			if (b.getLabel().trim().equals(label)) {
				for (ActionListener l : b.getActionListeners())
					l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		throw new AssertionError("no button " + label);
	}
}
