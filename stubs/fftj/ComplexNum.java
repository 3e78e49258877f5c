/*
 * Stand-in for the FFT library's complex number (package fftj), which no registry serves.
 * Only the members the toolkit calls.
 */
package fftj;

public abstract class ComplexNum {

	public abstract double getRealValue();

	public abstract double getImagValue();

	/** Changes this number in place. */
	public abstract void setValue(double re, double im);

	/** re² + im² */
	public double getFourierPowerSpectrum() {
		return getRealValue()*getRealValue() + getImagValue()*getImagValue();
	}
}
