/*
 * Stand-in for the FFT library's 3D transform (package fftj), which no registry serves.
 * Data is indexed [x][y][z]; the transforms work in place on the objects of the array given.
 */
package fftj;

public abstract class FFT3D {
	protected ComplexNum[][][] data;

	public FFT3D(ComplexNum[][][] data) {
		setData(data);
	}

	/** Forward transform, scaled by 1/N. */
	public abstract void fft();

	/** Inverse transform, unscaled. */
	public abstract void ifft();

	public void setData(ComplexNum[][][] data) {
		this.data = data;
	}

	public ComplexNum[][][] getData() {
		return data;
	}

	/** The same objects, shifted so that zero lag sits at [w/2][h/2][d/2]. */
	public ComplexNum[][][] getRearrangedDataReferences() {
		int w = data.length, h = data[0].length, d = data[0][0].length;
		ComplexNum[][][] rearranged = new ComplexNum[w][h][d];
		for (int x=0; x<w; x++)
			for (int y=0; y<h; y++)
				for (int z=0; z<d; z++)
					rearranged[x][y][z] = data[(x+w/2)%w][(y+h/2)%h][(z+d/2)%d];
		return rearranged;
	}
}
