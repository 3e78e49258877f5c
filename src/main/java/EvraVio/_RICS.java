/*
 * Computes normalized spatial autocorrelation functions (ACFs) of a power-of-two region of the
 * current ImageJ image or stack, one FFT per slice. Before the transform it can subtract each
 * pixel's mean over the whole stack. It then shows either every slice's ACF or their average. On
 * request it fits each shown ACF with _Fitter_2D_RICS and hands centre profiles and fitted curves
 * to _DisplayPlotICS. run fills fitParms, Parametre_Fit and fitParmLabels, and writeOut only
 * prints once those exist, so run with a fit must come first.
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
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.TextArea;
import java.util.Hashtable;

/**
 * Holds the fit results and dialog choices that run produces and writeOut later formats; settings
 * also go into params through the setters.
 */
public class _RICS extends _Correlation implements PlugIn {
    /**
     * One row per fitted ACF slice with 8 values, ordered as whichVars in run: g(0), D, x radius,
     * dwell time, scan time, resolution, g∞, y radius; _Fitter_2D_RICS receives each row as its
     * parameter array.
     */
    double[][] fitParms;
    /**
     * Starts as a copy of fitParms, but after a fit with equation 1 or 2 each row is the very same
     * array as fitParms[k], not a copy.
     */
    double[][] Parametre_Fit;

    Hashtable<Object, Object> options;

    static final int FIT_DISTANCE=0;
    static final int FIT_PTS=1;
        
    /**
     * Equation selectors; run passes RICS to both the fit dialog and the fitter.
     */
    static final int GAUSSIAN=0;
    static final int RICS=1;

    static final double RICS_GAMMA = 0.3535;
    String[] fitParmLabels;
    boolean CancelOption=false;
	
    Hashtable<Object, Object> params = new Hashtable<Object, Object>(); 
    int stackSize;
    /**
     * first is the 1-based first slice of the chosen range; etatMethode is handed unchanged to
     * _DisplayPlotICS.
     */
    int first,etatMethode=2;

    /**
     * Passed to _RangeDialogICS when it is created.
     */
    int deltaCancel=4; 
  
    /**
     * Works in stages: region selection, slice range, per-pixel stack mean, FFT autocorrelation
     * per slice, optional averaging, display, then the optional fit and profile plots. Any
     * cancelled dialog or invalid region returns before anything later runs.
     */
    public void run(String arg) {

        ImagePlus imp=WindowManager.getCurrentImage();
        if (imp==null) {
            IJ.error("Please select an image.");
            return;
        }
        Roi roi=imp.getRoi();
        // Without a selection the whole image becomes the region, and that ROI is set on the
        // image.
        if (roi==null) {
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

        // w & (w-1) is zero only when w has a single bit set (or is 0): 64 & 63 = 0 passes, 48 &
        // 47 = 32 is rejected.
        if ((w & w-1)!=0) {
            IJ.error("Width must be a power of two!");
            return;
        }
        if ((h & h-1)!=0) {
            IJ.error("Height must be a power of two!");
            return;
        }
        stackSize=imp.getStackSize();
        // The firstAll/nbrImagesAll pair always spans the entire stack, whatever range the dialog
        // returns. The per-pixel mean used for removal therefore averages every slice.
        int firstAll =1;
        int last = stackSize;
        boolean removestate = false;
        int nbrImagesAll= last-firstAll+1;

        if (stackSize>1) {
            _RangeDialogICS rd = new _RangeDialogICS(deltaCancel, imp, 1, imp.getStackSize());
            if (rd.wasCanceled()) return;
            first = rd.getFirst();
            last = rd.getLast();
            removestate = rd.getRemovestate();
        }

        int nbrImages=last-first+1; 
        ImageStack stack = imp.getStack();


        // A single image skips the dialogs, so first is fixed here; otherwise it is the 0 default.
        if (stackSize==1) { first = 1; last = 1; nbrImages = 1; }
        int ImgFirst,ImgLast;
        ImgFirst=first;
        ImgLast=last;

        boolean stateAverage=false;
        int nbrImagesCalculate=0;
        if (stackSize>1) {
            _AcfAverageDialogRICS adr = new _AcfAverageDialogRICS(imp, first, last);
            if (adr.wasCanceled()) return;	
            stateAverage= adr.getAverateState();
            ImgFirst= adr.getFirst();
            ImgLast = adr.getLast();
        }
        // ImgLast-ImgFirst is one less than the number of slices to average, so 0 means a single
        // slice and averaging is switched off.
        nbrImagesCalculate = ImgLast-ImgFirst;
        if(nbrImagesCalculate == 0)
            stateAverage=false;

        // Mean intensity of the region for each slice in first..last, used later to normalize that
        // slice's ACF.
        double[] iavs = new double[nbrImages];
        double iavAvg = 0.0;
        for (int i=0; i<nbrImages; i++) {
            ImageProcessor pixels = stack.getProcessor(i+first);
            double iav = 0.0;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    iav += pixels.getPixel(x+xOffset, y+yOffset);
            iavs[i] = iav/(w*h);
            iavAvg += iavs[i];
        }

        iavAvg /= nbrImages;

        int progress=0;
        double[][] intensity = new double[w][h];
        double sum=0.0;

        // Builds the mean of each region pixel over all slices; sum is reset after every pixel so
        // values do not carry over.
        for (int y=0; y<h; y++)
            for (int x=0;x<w;x++)
            {
                if(removestate == true) IJ.showStatus("The remove immobile calculating...  ");
                for(int i=0; i<nbrImagesAll; i++)
                {
                    ImageProcessor pixels = stack.getProcessor(i+firstAll);

                    sum+=pixels.getPixel(x+xOffset,y+yOffset);
                }
                intensity[x][y]=sum/(double)nbrImagesAll;
                sum=0.0;
            }
        progress=0;
        float max_val=Float.MIN_VALUE; 
        float min_val=Float.MAX_VALUE;

        double iav,NewAcc=0.0;
        double NewIavs[]=new double[nbrImages];
        // A depth-1 three-dimensional array, so the 3D FFT acts as a 2D transform. It is refilled
        // for every slice.
        ComplexNum[][][] data = new DoublePrecComplNum[w][h][1];

        double[][] ArrayACFAverage = new double[w][h];
        ImageStack acfStack = new ImageStack(w, h);
        ImageStack acfAverage = new ImageStack(w, h);
        FloatProcessor ACFAvg = new FloatProcessor(w,h);
        for (int i=0; i<nbrImages; i++) {
            progress++;
            IJ.showStatus("The FFT Calculating...  "+progress+"/"+nbrImages);
            ImageProcessor pixels = stack.getProcessor(i+first);
            NewAcc=0.0;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++) {
                    double value = pixels.getPixel(x+xOffset,y+yOffset);
                    if(removestate == true)
                    {
                        // With removal on, each pixel loses its stack mean, is rounded and is
                        // clamped at zero. Value 12 with mean 9.4 gives round(2.6)=3; value 8
                        // gives round(-1.4)=-1, then 0.
                        value=Math.round(value-intensity[x][y]);
                        if(value<0.0) value=0.0;
                        NewAcc+=value;
                    }
                    data[x][y][0] = new DoublePrecComplNum(value,0);
                }
            // The mean of the altered values. It stays 0 when removal is off because NewAcc is
            // only summed inside the removal branch.
            NewIavs[i]=NewAcc/(double)(h*w);

            FFT3D fft = new DoublePrecFFT3D(data);
            fft.fft();

            // Replacing each coefficient by its power spectrum times the pixel count and
            // transforming back yields the circular autocorrelation sum of the region
            // (Wiener–Khinchin).
            int newNbrPixels =h*w;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    data[x][y][0].setValue(data[x][y][0].getFourierPowerSpectrum()*newNbrPixels,0);
            fft.setData(data);

            fft.ifft();
            // Dividing by N·mean² and subtracting 1 gives G = <I·I>/<I>² − 1; a constant region
            // gives N·m²/(N·m²) − 1 = 0. A zero mean divides by zero and yields NaN or infinity,
            // not an exception.
            if(removestate == true)
                iav=newNbrPixels*NewIavs[i]*NewIavs[i];
            else
                iav=newNbrPixels*iavs[i]*iavs[i];
            data = fft.getData();
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    data[x][y][0].setValue(data[x][y][0].getRealValue()/iav-1,0);

            fft.setData(data);
            // The rearranged data puts zero lag at (w/2, h/2), which the averaging and fit steps
            // below rely on.
            data = fft.getRearrangedDataReferences();

            // i is the 0-based position within first..last, compared here with ImgFirst and
            // ImgLast as given by the average dialog.
            if (stateAverage&&i>=ImgFirst&&i<=ImgLast)
            {
                for (int y=0; y<h; y++)
                    for (int x=0; x<w; x++)
                        ArrayACFAverage[x][y]+=data[x][y][0].getRealValue();
            }	


            FloatProcessor fip= new  FloatProcessor(w,h);
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++)
                    fip.putPixelValue(x, y, data[x][y][0].getRealValue());

            // Slice labels use the 0-based loop index.
            acfStack.addSlice("Slice " + i, fip);

            int xMaxCoord = 0;
            int yMaxCoord = 0;

            if (w!=1) xMaxCoord = w/2+1;
            if (h!=1) yMaxCoord = h/2+1;

            if ((data[xMaxCoord][yMaxCoord][0].getRealValue() > max_val))
                max_val = (float)data[xMaxCoord][yMaxCoord][0].getRealValue();
            if ((data[0][0][0].getRealValue() < min_val))
                min_val = (float)data[0][0][0].getRealValue();

        }
        for (int y=0; y<h; y++)
            for (int x=0; x<w; x++)
            {
                // Divides by the number of slices in ImgFirst..ImgLast inclusive (3..7 gives 5);
                // this runs even when averaging is off, leaving the zeros unchanged.
                ArrayACFAverage[x][y]=ArrayACFAverage[x][y]/(nbrImagesCalculate+1); 
                // The zero-lag value is replaced by its average with the left neighbour; a vertical
                // line (w = 1) has none.
                if (w > 1 && x == w/2 && y == h/2) ArrayACFAverage[x][y] =(ArrayACFAverage[x-1][y]+ArrayACFAverage[x][y])/2;
                ACFAvg.putPixelValue(x, y, ArrayACFAverage[x][y]);
            }
        acfAverage.addSlice("ACFs Average",ACFAvg);

        ImagePlus acfImp;
        // Only one of the two stacks is shown, and that shown stack is what gets fitted below.
        if(stateAverage==true) 
            acfImp = new ImagePlus("ACF Average(" + imp.getTitle() + ")", acfAverage);
        else
            acfImp = new ImagePlus("ACF(" + imp.getTitle() + ")", acfStack);
        acfImp.show();
        ImageStack tmpStack = acfImp.getStack();

        int RICS_or_VAC=this.RICS;

        // The dialog receives half the region width.
        _FitParamDialogRICS fpdr = new _FitParamDialogRICS(imp, CancelOption, w/2,RICS_or_VAC);
        if (fpdr.wasCanceled()) return;

        if (fpdr.StateFit()) {
            // quad holds one quadrant of lags: quad[i][j] is the ACF at x-lag i and y-lag j,
            // starting from zero lag.
            double[][] quad = new double[w/2][h/2];

            double[][] quadX_new = new double[w/2][h/2];
            double[][] quadY_new = new double[w/2][h/2];



            // For even h, w*(h+1)/2 = (h/2)*w + w/2, the row-major index of the zero-lag pixel;
            // w=h=64 gives 2080 = 32*64 + 32.
            int offset =  w*(h+1)/2;
            float fit_min = Float.MAX_VALUE;
            float fit_max = Float.MIN_VALUE;

            double xres=fpdr.getResolution();
            double yres=xres;
            double bxwidth=fpdr.getRadiusX(); 
            double bywidth=fpdr.getRadiusY();
            double diffusion=fpdr.getDiffusion();
            double dwellTime=fpdr.getDwellTime();
            double scanTime=fpdr.getScanTime();

            int equationRICS=fpdr.getEquationFit();
            int npts=fpdr.getNumPts();
            int nskip=fpdr.getNumSkip();
            int expix=1;
            int whichFitEqn=RICS;

            boolean stateDiffusion=fpdr.getStateDiffusion();
            boolean stateResolution=fpdr.getStateResolution();
            boolean stateRadiusx=fpdr.getStateRadiusx();
            boolean stateRadiusy=fpdr.getStateRadiusy();
            boolean stateDwelltime=fpdr.getStateDwelltime();
            boolean stateScantime=fpdr.getStateScantime();
            boolean stateG00=true;
            boolean stateGinf=true;



            int nbrParmsRICS=8;
            fitParms = new double[tmpStack.getSize()][nbrParmsRICS];
            Parametre_Fit= new double[tmpStack.getSize()][nbrParmsRICS];
            // Order matches the fitParms columns. The g(0) and g∞ flags are always true.
            boolean[] whichVars = {stateG00,stateDiffusion,stateRadiusx,stateDwelltime,stateScantime,stateResolution,stateGinf,stateRadiusy};
            // Four column labels used by writeOut, for columns 0, 1, 2 and 6 of the results.
            fitParmLabels = new String[] {"g(0,0,0)","D","\u03C91","g\u221e"};
            float[][] slice2D= new float[tmpStack.getSize()][w*h];
            double[][][] fit_arr = new double[tmpStack.getSize()][w/2][h/2];
            for (int k=0; k < tmpStack.getSize(); k++) {
                int reg_size;
                ImageProcessor ip2 = tmpStack.getProcessor(k+1);
                ImageProcessor fitIp = ip2.duplicate();
                if(fitIp.getMin()<fit_min)  fit_min = (float)fitIp.getMin();  
                if(fitIp.getMax()>fit_max)  fit_max = (float)fitIp.getMax();
                float slice[] = (float[])fitIp.getPixels();

                for (int i=0; i< w*h; i++) slice2D[k][i]= slice[i];

                for (int j=0; j<h/2; j++) {
                    for (int i=0; i<w/2; i++)
                        quad[i][j] = slice[offset+j*w+i];
                }

                // The two shifted copies are read only at [0][0], giving the ACF at lags (nskip,0)
                // and (0,nskip). Their mean is the starting g(0), so nskip=1 averages quad[1][0]
                // and quad[0][1].
                for (int j=0; j<h/2-nskip; j++) {
                    for (int i=0; i<w/2-nskip; i++)
                        quadX_new[i][j] = quad[i+nskip][j];
                }

                for (int j=0; j<h/2-nskip; j++) {
                    for (int i=0; i<w/2-nskip; i++)
                        quadY_new[i][j] = quad[i][j+nskip];
                }

                if((Math.min(w,h))<20)
                    reg_size = (Math.min(w ,h ))/2;
                else
                    reg_size = 10;

                fitParms[k][0]=(quadX_new[0][0]+quadY_new[0][0])/2;
                fitParms[k][1]=diffusion;
                fitParms[k][2]=bxwidth;
                fitParms[k][3]=dwellTime;
                fitParms[k][4]=scanTime;
                fitParms[k][5]=xres;

                for (int i=w/2-reg_size ;i<w/2;i++ ) {
                    for (int j=h/2-reg_size;j<h/2;j++)
                        fitParms[k][6] += quad[i][j];
                }

                // The starting g∞ is the ACF at the largest lag in the quadrant, (w/2−1, h/2−1).
                fitParms[k][6] = quad[quad.length-1][quad[0].length-1];
                fitParms[k][7]=bywidth;

                // Copying every column means Parametre_Fit holds the starting values even when
                // equationRICS is neither 1 nor 2 and no fit runs.
                Parametre_Fit[k][0]=fitParms[k][0];
                Parametre_Fit[k][1]=fitParms[k][1];
                Parametre_Fit[k][2]=fitParms[k][2];
                Parametre_Fit[k][3]=fitParms[k][3];
                Parametre_Fit[k][4]=fitParms[k][4];
                Parametre_Fit[k][5]=fitParms[k][5];
                Parametre_Fit[k][6]=fitParms[k][6];
                Parametre_Fit[k][7]=fitParms[k][7];



                // The two branches differ only in the equation number passed to the fitter.
                // fit_arr[k] keeps the evaluated model, and it stays all zeros if neither branch
                // runs.
                if(equationRICS==2)
                {
                    _Fitter_2D_RICS  fit  = new _Fitter_2D_RICS (nskip, quad, npts, xres, yres,whichFitEqn, fitParms[k],whichVars, expix, equationRICS);
                    fit.fit();
                    Parametre_Fit[k]=fitParms[k];
                    fit_arr[k] = fit.fitArrayRICS(Parametre_Fit[k],equationRICS);
                }
                if(equationRICS==1)
                {
                    _Fitter_2D_RICS  fit  = new _Fitter_2D_RICS (nskip, quad, npts, xres, yres,whichFitEqn, fitParms[k],whichVars, expix, equationRICS);
                    fit.fit();
                    Parametre_Fit[k]=fitParms[k];
                    fit_arr[k] = fit.fitArrayRICS(Parametre_Fit[k],equationRICS);
                }



            }

            double[][] plotProfil = new double[tmpStack.getSize()][npts+1];
            double[][] plotProfilY = new double[tmpStack.getSize()][npts+1];
            double[][] plotProfilFitX = new double[tmpStack.getSize()][npts+1];
            double[][] plotProfilFitY = new double[tmpStack.getSize()][npts+1];
            double temps []= new double[npts+1];
            int centroid = w*(h+1)/2;

            int comptor=0;

            for(int kk=0; kk < tmpStack.getSize(); kk++)  {
                for(int i=0;i<npts+1;i++)
                {
                    // The fitted profile is mirrored from one-sided values: with npts=4, comptor
                    // runs 0..4 and the index |2−comptor| gives 2,1,0,1,2.
                    plotProfilFitX[kk][i]=fit_arr[kk][0][Math.abs(0+npts/2-comptor)]; 
                    plotProfilFitY[kk][i]=fit_arr[kk][Math.abs(0+npts/2-comptor)][0]; 
                    temps[i]=i;
                    comptor++;
                }
                comptor=0;

            }
            comptor=0;

            for(int kk=0; kk < tmpStack.getSize(); kk++)  {
                int comptor2=npts/2;
                for(int i=0;i<npts+1;i++)
                {
                    // The measured x profile runs along the centre row from x-lag −npts/2 to
                    // +npts/2. The y profile steps a whole row (w) at a time down the centre
                    // column. With npts=4 and w=64 the y offsets are −128, −64, 0, 64, 128, so
                    // npts/2 must not exceed half the region on either axis.
                    plotProfil[kk][i]=slice2D[kk][centroid-npts/2+comptor];	
                    plotProfilY[kk][i]=slice2D[kk][centroid-comptor2*w];
                    comptor++;
                    comptor2--;
                }
                comptor=0;
                comptor2=0;
            }

            // (npts+1)/2 − 1 uses integer division: npts=4 gives 1, npts=5 gives 2.
            int factor = ((npts+1)/2)-1;

            _DisplayPlotICS dph = new _DisplayPlotICS(imp,etatMethode, first, last,temps, plotProfil, factor, Parametre_Fit, npts+1,plotProfilFitX,plotProfilFitY,whichFitEqn, plotProfilY);

            npts=0;
        }

    }
    public double[][] getData() {
        return null;
    }

    public String[] getLabels() {
        return null;
    }
    /**
     * Prints a header and one row per ACF slice into ta. It returns without touching ta when no
     * fit has run. Printed columns are g(0,0,0), D, ω1 and g∞, read from Parametre_Fit indexes 0,
     * 1, 2 and 6.
     */
    public void writeOut(TextArea ta) {
        if (fitParms==null) return;
        int precision=3;
        StringBuffer sb = new StringBuffer();
        sb.append("Image"); 
        for (int i=0; i<fitParmLabels.length; i++){
            // Unit text is appended after the previous column's label: "(um/s)" follows D and
            // "(um)" follows ω1.
            if (i==1) sb.append("     ");
            if (i==2) sb.append("(um/s)           ");
            if (i==3) sb.append("(um)          ");
            if (i==4) sb.append("         ");	else sb.append("  ");
            sb.append(fitParmLabels[i]);
        }
        sb.append("\n");
        for (int i=0;i<Parametre_Fit.length;i++) {
            sb.append(i+1);
            // The printed g(0,0,0) is fitted g(0) plus g∞, and it is stored back into
            // Parametre_Fit[i][0].
            Parametre_Fit[i][0]=fitParms[i][0]+ fitParms[i][6];

            for(int j=0; j<4; j++) {

                // For j==3 the value is read from index 6 (j+3), so the fourth column is g∞.
                if(j==3){ sb.append("             "); sb.append(IJ.d2s(Parametre_Fit[i][j+3],precision)); }
                else { sb.append("          "); sb.append(IJ.d2s(Parametre_Fit[i][j],precision));
                }	
            }  
            sb.append("\n");
        }
        // Clears the area before appending, so each call replaces the previous output.
        ta.selectAll();
        ta.setText(null);
        ta.append(sb.toString());
    }

    /**
     * Each setter boxes its value under its own key in params.
     */
    public void setParamXRes(double val) {
        params.put("xResolution", new Double(val));
    }
    public void setParamYRes(double val) {
        params.put("yResolution", new Double(val));
    }
    public void setParamPixelDwellTime(double val) {
        params.put("pixelDwellTime", new Double(val));
    }
    public void setParamBackscanTime(double val) {
        params.put("backscanTime", new Double(val));
    }


}
