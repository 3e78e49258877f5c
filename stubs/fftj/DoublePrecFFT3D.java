/*
 * Stand-in for the FFT library's double precision 3D transform (package fftj), which no
 * registry serves. The transforms are handed to JTransforms, one axis at a time, so that any
 * size, 1 included, works along each axis.
 */
package fftj;

import org.jtransforms.fft.DoubleFFT_1D;

public class DoublePrecFFT3D extends FFT3D {

	public DoublePrecFFT3D(ComplexNum[][][] data) {
		super(data);
	}

	public void fft() {
		transform(true);
	}

	public void ifft() {
		transform(false);
	}

	private void transform(boolean forward) {
		int[] size = {data.length, data[0].length, data[0][0].length};
		int n = size[0]*size[1]*size[2];
		// element (x, y, z) sits at 2*index, index = (x*h + y)*d + z
		int[] stride = {size[1]*size[2], size[2], 1};
		double[] a = new double[2*n];
		for (int x=0; x<size[0]; x++)
			for (int y=0; y<size[1]; y++)
				for (int z=0; z<size[2]; z++) {
					int i = 2*(x*stride[0]+y*stride[1]+z);
					a[i] = data[x][y][z].getRealValue();
					a[i+1] = data[x][y][z].getImagValue();
				}
		for (int axis=0; axis<3; axis++) {
			int len = size[axis];
			if (len==1) continue;
			DoubleFFT_1D fft1 = new DoubleFFT_1D(len);
			double[] line = new double[2*len];
			for (int start=0; start<n; start++) {
				// each line along this axis starts where the axis index is 0
				if ((start/stride[axis])%len!=0) continue;
				for (int k=0; k<len; k++) {
					line[2*k] = a[2*(start+k*stride[axis])];
					line[2*k+1] = a[2*(start+k*stride[axis])+1];
				}
				if (forward) fft1.complexForward(line);
				else fft1.complexInverse(line, false);
				for (int k=0; k<len; k++) {
					a[2*(start+k*stride[axis])] = line[2*k];
					a[2*(start+k*stride[axis])+1] = line[2*k+1];
				}
			}
		}
		double scale = forward ? 1.0/n : 1.0;
		for (int x=0; x<size[0]; x++)
			for (int y=0; y<size[1]; y++)
				for (int z=0; z<size[2]; z++) {
					int i = 2*(x*stride[0]+y*stride[1]+z);
					data[x][y][z].setValue(a[i]*scale, a[i+1]*scale);
				}
	}
}
