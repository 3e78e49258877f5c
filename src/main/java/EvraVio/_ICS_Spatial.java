/*
 * Computes a spatial correlation function for each chosen frame of a rectangular or straight-line
 * ROI whose sides are powers of two, then fits each ACF and hands profiles to a plot window. run
 * reads the ROI and the frame range and can subtract the per-pixel mean of the whole stack. It
 * builds each ACF by FFT into a float stack that is shown, asks for fit settings, and seeds and
 * runs _Fitter_2D on the quadrant of positive lags. Horizontal and vertical cuts of data and fit
 * go to _DisplayPlotICS, and fitParms stays set so writeOut can list it.
 */
package EvraVio;

import fftj.ComplexNum;
import fftj.DoublePrecComplNum;
import fftj.DoublePrecFFT3D;
import fftj.FFT3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.TextArea;

/**
 * Spatial ICS: one ACF per chosen frame of the ROI, each fitted with a 2D Gaussian.
 */
public class _ICS_Spatial extends _Correlation implements PlugIn {
    // Per fitted ACF: 0 g(0,0,0)-g∞, 1 g∞, 2 ω, 3 mean intensity.
    double[][] fitParms;
    // What _DisplayPlotICS reads in mode 1: 0 g(0), 2 ωx, 3 ωy.
    double[][] Parametre_Fit;
    /**
     * Frame count of the image, set by run.
     */
    int stackSize;
    /**
     * first counts from 1 and stays 1 when the image has one frame; etatMethode is passed to
     * _DisplayPlotICS as its mode.
     */
    int first=1,etatMethode=1;

    int deltaCancel=1;

    public void run(String arg) {

        ImagePlus imp=WindowManager.getCurrentImage();
        if (imp==null) {
            IJ.error("Please select an image.");
            return;
        }
        Calibration cal = imp.getCalibration();
        // The pixel size goes into EvraVio_2's static fields before any check below can return.
        EvraVio_2.PixelResolutionX = cal.pixelWidth;
        EvraVio_2.PixelResolutionY = cal.pixelHeight;
        Roi roi=imp.getRoi();
        if (roi==null) {
            // With no selection the whole image becomes the ROI and is also set on the image.
            roi=new Roi(0,0,imp.getWidth(),imp.getHeight());
            imp.setRoi(roi);
        }
        int xOffset, yOffset, w, h;
        if (roi.getType()==Roi.RECTANGLE) {
            Rectangle r = roi.getBounds();
            xOffset = r.x;
            yOffset = r.y;
            w = r.width;
            h = r.height;
        } else if (roi.getType()==Roi.LINE) {
            xOffset = ((Line)roi).x1;
            yOffset = ((Line)roi).y1;
            int x2 = ((Line)roi).x2;
            int y2 = ((Line)roi).y2;
            // The region starts at the left or upper endpoint, whichever way the line was drawn.
            if (yOffset==y2) {
                w = Math.abs(x2-xOffset);
                h = 1;
                xOffset = Math.min(xOffset, x2);
            } else if (xOffset==x2) {
                h = Math.abs(y2-yOffset);
                w = 1;
                yOffset = Math.min(yOffset, y2);
            } else {
                IJ.error("Diagonal lines not allowed!");
                return;
            }
        }
        else {
            IJ.error("ROI must be a rectangle or line");
            return;
        }

        // x & (x-1) clears the lowest set bit, so it is zero for a power of two: 64 & 63 = 0
        // passes, 48 & 47 = 32 fails.
        if ((w & w-1)!=0) {
            IJ.error("Width must be a power of two!");
            return;
        }
        if ((h & h-1)!=0) {
            IJ.error("Height must be a power of two!");
            return;
        }
        stackSize=imp.getStackSize();
        int last = stackSize;
        boolean removestate = false;

        // A single frame skips the range dialog, leaving first = last = 1.
        if (stackSize>1) {
            _RangeDialogICS rd = new _RangeDialogICS(deltaCancel, imp, 1, stackSize);
            if (rd.wasCanceled()) return;
            first = rd.getFirst();
            last = rd.getLast();
            removestate = rd.getRemovestate();
        }

        // Both ends count, e.g. frames 3 to 10 give 8.
        int nbrImages=last-first+1; 
        ImageStack stack = imp.getStack();

        // Mean ROI intensity per chosen frame; index i is stack slice i+first, since slices count
        // from 1.
        double[] iavs = new double[nbrImages];
        for (int i=0; i<nbrImages; i++) {
            ImageProcessor pixels = stack.getProcessor(i+first);
            double iav = 0.0;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    iav += pixels.getPixel(x+xOffset, y+yOffset);
            iavs[i] = iav/(w*h);
        }

        // Per-pixel mean over every frame of the stack, the immobile part subtracted when
        // removestate is set.
        double[][] intensity = new double[w][h];
        for (int y=0; y<h; y++)
            for (int x=0;x<w;x++) {
                double sum=0.0;
                for(int i=0; i<stackSize; i++)
                    sum+=stack.getProcessor(i+1).getPixel(x+xOffset,y+yOffset);
                intensity[x][y]=sum/stackSize;
            }

        double iav,NewAcc;
        double NewIavs[]=new double[nbrImages];
        // One 2D plane held in a depth-1 3D array, refilled for each frame.
        ComplexNum[][][] data = new DoublePrecComplNum[w][h][1];
        ImageStack acfStack = new ImageStack(w, h);
        for (int i=0; i<nbrImages; i++) {
            IJ.showStatus("The FFT Calculating...  "+(i+1)+"/"+nbrImages);
            ImageProcessor pixels = stack.getProcessor(i+first);
            NewAcc=0.0;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++) {
                    double value = pixels.getPixel(x+xOffset,y+yOffset);
                    if(removestate == true)
                    {
                        // Values are rounded and clipped at 0, and NewAcc sums the clipped values,
                        // so NewIavs is their mean rather than the raw mean minus the immobile
                        // mean.
                        value=Math.round(value-intensity[x][y]);
                        if(value<0.0) value=0.0;
                        NewAcc+=value;
                    }
                    data[x][y][0] = new DoublePrecComplNum(value,0);
                }
            // Without removestate NewAcc stays 0 and NewIavs is not used.
            NewIavs[i]=NewAcc/(h*w);

            // G = <δI δI>/<I>²: power spectrum scaled by N = w*h, inverse transform, divided by
            // N*mean², minus 1.
            FFT3D fft = new DoublePrecFFT3D(data);
            fft.fft();
            int newNbrPixels =h*w;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    data[x][y][0].setValue(data[x][y][0].getFourierPowerSpectrum()*newNbrPixels,0);
            fft.setData(data);
            fft.ifft();
            // Normaliser N*mean²: for a 32x32 ROI of mean 50 it is 1024*2500 = 2,560,000.
            if(removestate == true)
                iav=newNbrPixels*NewIavs[i]*NewIavs[i];
            else
                iav=newNbrPixels*iavs[i]*iavs[i];
            // The inverse transform is read back before it is normalised.
            data = fft.getData();
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    data[x][y][0].setValue(data[x][y][0].getRealValue()/iav-1,0);
            fft.setData(data);
            // zero lag at (w/2, h/2)
            data = fft.getRearrangedDataReferences();

            FloatProcessor fip= new  FloatProcessor(w,h);
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    fip.putPixelValue(x, y, data[x][y][0].getRealValue());
            // Slice labels count from 0, while the stack's slice indices count from 1.
            acfStack.addSlice("Slice " + i, fip);
        }
        ImagePlus acfImp = new ImagePlus("ACF(" + imp.getTitle() + ")", acfStack);
        acfImp.show();

        _FitParamDialogICS fpd = new _FitParamDialogICS(imp, false, false, w);
        if (fpd.wasCanceled()) return;

        double xres=fpd.getXresolution();
        double yres=fpd.getYresolution();
        double bwidth=fpd.getRadius();
        int expix=fpd.getSkip();
        int whichFitEqn=fpd.StateEquationFit();
        // crop diameter in points; the fit takes the radius
        int npts;
        // Either the count typed in, or the distance over the x pixel size truncated, e.g. 1.0 µm
        // at 0.1 µm per pixel gives 10.
        if (fpd.StateNumberFit()) npts=fpd.getNumberFit();
        else npts=(int)(fpd.getDistance()/xres);

        int nbrParams = _Fitter_2D.getNbrParams(whichFitEqn);
        // One extra column after the fit parameters holds the frame's mean intensity.
        fitParms = new double[nbrImages][nbrParams+1];
        Parametre_Fit = new double[nbrImages][];
        boolean[] whichVars = { true, true, true, false };
        // quad[i][j] is the ACF at lag (i, j) with i, j ≥ 0, the quadrant right of and below zero
        // lag.
        double[][] quad = new double[w/2][h/2];
        // index of the zero-lag pixel (w/2, h/2)
        int offset = w*(h+1)/2;
        float[][] slice2D = new float[nbrImages][];
        double[][][] fit_arr = new double[nbrImages][][];
        for (int k=0; k<nbrImages; k++) {
            // The float array is row-major, so lag (i, j) sits at offset + j*w + i; for 32x32,
            // offset = 32*33/2 = 528 = 16*32+16.
            float[] slice = (float[])acfStack.getProcessor(k+1).getPixels();
            slice2D[k] = slice;
            for (int j=0; j<h/2; j++)
                for (int i=0; i<w/2; i++)
                    quad[i][j] = slice[offset+j*w+i];

            // The g(0) seed averages three lags next to zero lag, (1,0), (1,1) and (0,expix), and
            // leaves (0,0) out.
            fitParms[k][0] = (quad[1][0] + quad[1][1] + quad[0][expix]) / 3;
            // The g∞ seed averages a reg_size square of the largest lags: 10x10 normally, or half
            // the shorter side when a side is under 20, e.g. 16x64 gives 8.
            int reg_size = (w<20 || h<20) ? Math.min(w, h) / 2 : 10;
            for (int k1 = (w / 2) - reg_size; k1 < w / 2; k1++)
                for (int k2 = (h / 2) - reg_size; k2 < h / 2; k2++)
                    fitParms[k][1] += quad[k1][k2];
            fitParms[k][1] /= Math.pow(reg_size, 2);
            // ω starts at the beam radius from the dialog.
            fitParms[k][2] = bwidth;

            _Fitter_2D fit = new _Fitter_2D(quad, npts/2, xres, yres, whichFitEqn, fitParms[k], whichVars, expix);
            fit.fit();
            fit_arr[k] = fit.fitArray(fitParms[k]);
            // Written after the fit, into the column past the fitted parameters.
            fitParms[k][nbrParams] = iavs[k];
            // A single ω is fitted, so it fills both the ωx and ωy slots.
            Parametre_Fit[k] = new double[] {fitParms[k][0], fitParms[k][1], fitParms[k][2], fitParms[k][2]};
        }

        double[][] plotProfil = new double[nbrImages][npts+1];
        double[][] plotProfilY = new double[nbrImages][npts+1];
        double[][] plotProfilFitX = new double[nbrImages][npts+1];
        double[][] plotProfilFitY = new double[nbrImages][npts+1];
        double temps []= new double[npts+1];
        for (int kk=0; kk<nbrImages; kk++)
            for (int i=0; i<npts+1; i++) {
                // npts+1 points from npts/2 left of (above) zero lag to npts/2 right (below)
                plotProfilFitX[kk][i]=fit_arr[kk][0][Math.abs(npts/2-i)];
                plotProfilFitY[kk][i]=fit_arr[kk][Math.abs(npts/2-i)][0];
                // Data row through zero lag, x from w/2-npts/2 to w/2+npts/2; the next line steps
                // one row per point to get the column.
                plotProfil[kk][i]=slice2D[kk][offset-npts/2+i];
                plotProfilY[kk][i]=slice2D[kk][offset-(npts/2-i)*w];
                // temps holds point indices 0 to npts, not times.
                temps[i]=i;
            }
        // e.g. npts 10 gives 11/2-1 = 4.
        int factor = ((npts+1)/2)-1;

        new _DisplayPlotICS(imp,etatMethode, first, last,temps, plotProfil, factor, Parametre_Fit, npts+1,plotProfilFitX,plotProfilFitY,whichFitEqn, plotProfilY);
    }

    public void writeOut(TextArea ta) {
        // Before any run has fitted, the Result tab is left as it is.
        if (fitParms==null) return;
        int precision = 5;
        StringBuffer sb = new StringBuffer();
        // Columns follow the header, so indices 0, 2, 1, 3 are printed in that order.
        sb.append("Image\tg(0,0,0)-g\u221e\t\u03c9\tg\u221e\tiav\n");
        for (int i=0; i<fitParms.length; i++) {
            sb.append(i + 1);
            sb.append("\t");
            sb.append(IJ.d2s(fitParms[i][0], precision));
            sb.append("\t");
            sb.append(IJ.d2s(fitParms[i][2], precision));
            sb.append("\t");
            sb.append(IJ.d2s(fitParms[i][1], precision));
            sb.append("\t");
            sb.append(IJ.d2s(fitParms[i][3], precision));
            sb.append("\n");
        }
        // The old text is cleared before the table is appended.
        ta.selectAll();
        ta.setText(null);
        ta.append(sb.toString());
    }
}
