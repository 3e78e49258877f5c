package EvraVio;

import ij.plugin.PlugIn;

import java.awt.TextArea;

/**
 * The type the main window holds every analysis in: run, then writeOut to the Result tab.
 */
public abstract class _Correlation implements PlugIn {

	/**
	 * The default is null; subclasses that hold results override it.
	 */
	public double[][] getData() {
		return null;
	}

	public String[] getLabels() {
		return null;
	}

	/**
	 * Does nothing unless overridden.
	 */
	public void writeOut(TextArea ta) {
	}
}
