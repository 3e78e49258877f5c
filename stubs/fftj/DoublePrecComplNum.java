/*
 * Stand-in for the FFT library's double precision complex number (package fftj), which no
 * registry serves.
 */
package fftj;

public class DoublePrecComplNum extends ComplexNum {
	private double re, im;

	public DoublePrecComplNum(double re, double im) {
		setValue(re, im);
	}

	public double getRealValue() {
		return re;
	}

	public double getImagValue() {
		return im;
	}

	public void setValue(double re, double im) {
		this.re = re;
		this.im = im;
	}
}
