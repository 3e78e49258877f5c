/*
 * Maps local diffusion across an image by raster image correlation spectroscopy. The code splits a
 * square, power-of-two region into a grid of square cells and computes each cell's spatial
 * autocorrelation for every frame with an FFT, optionally after removing each pixel's mean over
 * the whole stack and optionally averaging over a frame range. It then fits a RICS model to one
 * quadrant of each correlation. run makes two passes over the grid in the same row-major order:
 * pass 0 fills the fit results in diffArray and parameter_local, and pass 1 rejects outliers
 * against a median and paints each cell with one of 32 colour levels. The passes share state
 * through fields, including w and h (switched from region size to cell size) and the cell offsets
 * hGrid and wGrid. writeOut formats the stored results and only has something to write after a run
 * that fitted.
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

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.util.Hashtable;

/**
 * An ImageJ plugin started through run(String); the _Correlation overrides expose no data or
 * labels and report results only as text through writeOut.
 */
public class _RICS_Local extends _Correlation implements PlugIn {

    /**
     * One row of eight fit parameters per ACF slice of the cell being processed; it is reallocated
     * for each cell, so after run it holds only the last cell, and writeOut uses it just to check
     * that a fit ran.
     */
    double[][] fitParms;

    double[][] Parametre_Fit;

    /**
     * Indexed [cell][slice][parameter], where cell is the row-major index hnbr*nbrGrid + wnbr and
     * parameters follow the fitParms order; pass 1 overwrites element 1 (D) with -1 for rejected
     * cells.
     */
    double[][][] parameter_local;

    Hashtable <Object,Object> options;

    static final int FIT_DISTANCE = 0;
    static final int FIT_PTS = 1;

    /** Fit equation types. */
    static final int GAUSSIAN = 0;
    static final int RICS = 1;
    static final double RICS_GAMMA=0.3535;
    /**
     * Header labels for writeOut, set during fitting; its four entries match parameter columns 0,
     * 1, 2 and 6.
     */
    String[] fitParmLabels;

    boolean CancelOption=false;

    Hashtable <Object,Object> params = new Hashtable<Object,Object>();

    int stackSize;

    int equationRICS;

    double resolution;

    double diffusion;

    double bxwidth;
    double bywidth;

    double dwellTime;

    double scanTime;

    boolean stateDiffusion;
    boolean stateResolution;
    boolean stateRadiusx;
    boolean stateRadiusy;
    boolean stateDwelltime;
    boolean stateScantime;
    /**
     * These two are passed as the first and seventh fit flags and nothing here changes them,
     * unlike the other flags, which are copied from the fit dialog.
     */
    boolean stateG00=true;
    boolean stateGinf=true;


    /**
     * When set, each pixel's mean over the whole stack is subtracted before correlating, and the
     * frame mean of the subtracted values replaces the raw mean in the normalization.
     */
    boolean removestate;

    /**
     * first and last are 1-based slice numbers bounding the frames that are correlated; roisize is
     * the edge of one grid cell in pixels.
     */
    int first;
    int npts;
    int roisize;
    int expix;
    /**
     * nbrGrid is the number of cells per side and nbrGridTotal its square; factorGrid is the cell
     * edge (equal to roisize); hGrid and wGrid are the current cell's pixel offset inside the
     * region, advanced by the grid loops and reset after each pass.
     */
    int nbrGrid,nbrGridTotal,factorGrid,hGrid,wGrid;

    int ricsType = 2;
    int whichFitEqn;


    int width;
    int heigh;
    /**
     * firstAll and nbrImagesAll always cover the whole stack, whatever range was chosen; they are
     * used only for the per-pixel mean image.
     */
    int firstAll;
    int last;
    int nbrImagesAll;
    int nbrImages;
    /**
     * The frame range averaged when stateAverage is set; nbrImagesCalculate is its length and the
     * divisor of that average.
     */
    int ImgFirst,ImgLast;

    boolean stateAverage;
    int nbrImagesCalculate;
    int progress;


    /**
     * Counts cells and selects the slot of ArrayACFAverage written for the current cell.
     */
    int comptorArrayAverage;
    /**
     * Number of ACF slices fitted per cell: 1 when averaging, otherwise the number of frames; it
     * sets how many slices are painted and how many rows each cell gets in writeOut.
     */
    int numberACF;
    int nbr_ROI;
    double level_color;
    /**
     * Largest D kept after outlier rejection; it is the top of the 32-level colour scale.
     */
    double maxDiffusion;
    /**
     * diffArray holds fitted D indexed [x cell][y cell][slice], x first; diffArray_Average keeps
     * the last fitted slice of each cell, which is the only slice when averaging.
     */
    double[][][] diffArray;
    double[][] diffArray_Average;

    /**
     * w and h first hold the region size, then pass 0 overwrites them with the cell edge, so every
     * later use, including the fit buffers, means cell size.
     */
    int w,h,xOffset,yOffset;
    ImagePlus imageplus;
    ImageStack stack2;
    ImageProcessor ipp1,ipp2;
    int deltaCancel = 5;

    int nskip;
    
    public _RICS_Local () {
    }

    @Override
    public void run(String arg) {
        // Works on the active image window and stops with an error when there is none.
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp==null) {IJ.error("Please select an image."); return;}

        width=imp.getWidth();
        heigh=imp.getHeight();

        Roi roi = imp.getRoi();

        // Without a selection, the whole image becomes the region.
        if(roi==null){
            for(int i=0;i<4;i++){
                roi = new Roi(0,0,imp.getWidth(),imp.getHeight());
                imp.setRoi(roi);
            }
        }
        
        
        // A rectangle gives both extents; a horizontal or vertical line gives a one-pixel extent
        // across the line, and a diagonal one is refused.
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
            if (yOffset==y2) {
                w = Math.abs(x2-xOffset);
                h = 1;
            } else if (xOffset==x2) {
                h = Math.abs(y2-yOffset);
                w = 1;
            } else {IJ.error("Diagonal lines not allowed!"); return;}
        } else {
            IJ.error("ROI must be a rectangle or line"); return;
        }

        // (w & w-1) is 0 only for powers of two: 64 & 63 = 0, but 48 & 47 = 32.
        if ((w & w-1) !=0 || w<32) {IJ.error("Width must be a power of two and greater than 32!"); return;}
        if ((h & h-1) !=0 || h<32) {IJ.error("Height must be a power of two and greater than 32!"); return;}
        if ((w-h) !=0) {IJ.error("Width and Height must be same!"); return;}

        stackSize = imp.getStackSize();
        firstAll = 1;
        last = stackSize;
        removestate=false;
        nbrImagesAll=last-firstAll+1;
        nbrImages=0;
        // A single image gets no range dialog and falls through to first = last = 1 below.
        if (stackSize>1) {
            _RangeDialogICS rd = new _RangeDialogICS(deltaCancel,imp,1,imp.getStackSize());
            
            if (rd.wasCanceled()) return;
            first=rd.getFirst();
            last=rd.getLast();
            removestate=rd.getRemovestate();
            nbrImages=last-first+1;
        }
        if (stackSize==1) {
            first=1; last=1;  nbrImages=1;
        }

        // The averaging dialog only appears for several frames, and a range of one frame switches
        // averaging off.
        if (nbrImages>1) {
            ImgFirst=first;
            ImgLast=last;
            stateAverage=false;
            nbrImagesCalculate=0;
            if (stackSize>1) {
                _AcfAverageDialogRICS adr = new _AcfAverageDialogRICS(imp,first,last);
                if (adr.wasCanceled()) return;
                stateAverage=adr.getAverateState();
                ImgFirst=adr.getFirst();
                ImgLast=adr.getLast();
            }
            nbrImagesCalculate=ImgLast-ImgFirst+1;
            if (nbrImagesCalculate==1) stateAverage=false;
        }       

        _FitParamDialogRICS fpdr = new _FitParamDialogRICS(imp,CancelOption,deltaCancel,ricsType);
        if (fpdr.wasCanceled()) return;
        
        // Fit settings are copied only when fitting is enabled; otherwise the fields keep their
        // defaults and the fitting block in pass 0 is skipped, but the cell size is still read.
        if(fpdr.StateFit()){
            resolution = fpdr.getResolution();
            diffusion  = fpdr.getDiffusion();

            bxwidth    = fpdr.getRadiusX();
            bywidth    = fpdr.getRadiusY();

            dwellTime  = fpdr.getDwellTime();
            scanTime   = fpdr.getScanTime();
            nskip=fpdr.getNumSkip();

            stateDiffusion   = fpdr.getStateDiffusion();
            stateResolution  = fpdr.getStateResolution();
            stateRadiusx     = fpdr.getStateRadiusx();
            stateRadiusy     = fpdr.getStateRadiusy();
            stateDwelltime   = fpdr.getStateDwelltime();
            stateScantime    = fpdr.getStateScantime();

            npts               = fpdr.getNumPts();
            expix	       = 1;
            whichFitEqn	       = RICS;
            equationRICS=fpdr.getEquationFit();
        }
        
        roisize=fpdr.getRoiSize();

        // Example: a 256-pixel region with roisize 32 gives 8 cells per side, 64 cells; if roisize
        // does not divide w, the leftover pixels are never visited.
        nbrGrid=w/roisize;

        nbrGridTotal=nbrGrid*nbrGrid;
        factorGrid=roisize;
        hGrid=0;
        wGrid=0;

        _CreateImage createimage = new _CreateImage();
        // The map has the full image size, not the region size, because cells are painted at image
        // coordinates; it has one 32-bit slice per frame, or a single slice when averaged.
        if (stateAverage==false)
            imageplus=createimage.createImage("The diffusion for each ROI.",imp.getWidth(),imp.getHeight(),nbrImages,32,1);
        else imageplus=createimage.createImage("The diffusion for each ROI.",imp.getWidth(),imp.getHeight(),1,32,1);

        // 32-level color table used to paint the diffusion map
        int[] redi = new int[32];
        redi[2]=  1;
        redi[3]= 25;
        redi[4]= 49;
        redi[5]= 73;
        redi[6]= 98;
        redi[7]=122;
        redi[8]=146;
        redi[9]=162;
        redi[10]=173;
        redi[11]=184;
        redi[12]=195;
        redi[13]=207;
        redi[14]=217;
        redi[15]=229;
        redi[16]=240;
        redi[17]=252;

        redi[18]=255;
        redi[19]=255;
        redi[20]=255;
        redi[21]=255;
        redi[22]=255;
        redi[23]=255;
        redi[24]=255;
        redi[25]=255;
        redi[26]=255;
        redi[27]=255;
        redi[28]=255;
        redi[29]=255;
        redi[30]=255;
        redi[31]=255;
        int[] red = redi;

        int[] greeni = new int[32];
        greeni[13]=14;
        greeni[14]=35;
        greeni[15]=57;
        greeni[16]=79;
        greeni[17]=101;
        greeni[18]=117;
        greeni[19]=133;
        greeni[20]=147;
        greeni[21]=161;
        greeni[22]=175;
        greeni[23]=190;
        greeni[24]=205;
        greeni[25]=219;
        greeni[26]=234;
        greeni[27]=248;

        greeni[28]=255;
        greeni[29]=255;
        greeni[30]=255;
        greeni[31]=255;
        int[] green = greeni;

        int[] bluei = new int[32];
        bluei[1]=61;
        bluei[2]= 96;
        bluei[3]=130;
        bluei[4]= 165;
        bluei[5]= 192;
        bluei[6]=220;
        bluei[7]= 227;
        bluei[8]=210;
        bluei[9]=181;
        bluei[10]=151;
        bluei[11]=    122;
        bluei[12]=93;
        bluei[13]=64;
        bluei[14]=35;
        bluei[15]=5;
        bluei[27]=35;
        bluei[28]=98;
        bluei[29]=160;
        bluei[30]=223;
        bluei[31]=255;
        int[] blue = bluei;

        // Counters and result arrays start fresh for each run.
        progress=0;
        comptorArrayAverage=0;
        numberACF=0;
        nbr_ROI=0;
        diffArray = new double[nbrGrid][nbrGrid][nbrImages];
        diffArray_Average = new double[nbrGrid][nbrGrid];
        
        parameter_local=new double[nbrGrid*nbrGrid][nbrImages][8];
        
        ImageStack stack = imp.getStack();

        // pass 0 computes and fits the ACF of every grid cell, pass 1 paints the diffusion map
        for(int number=0;number<2;number++){   
            // Cells are visited row by row: hnbr picks the row (y) and wnbr the column (x), and
            // both passes keep this order.
            for(int hnbr = 0; hnbr < nbrGrid; hnbr++){
                for(int wnbr = 0; wnbr < nbrGrid; wnbr++){
                    double[][][] image=new double[factorGrid][factorGrid][nbrImages];
                    double[] NewIavs=new double[nbrImages];

                    if(number==0){
                        progress++;
                        IJ.showStatus("The RICS for each ROI, Calculating...  "+progress+"/"+nbrGrid*nbrGrid);
                        // From here on w and h mean the cell edge, not the region size.
                        w=factorGrid;
                        h=factorGrid;
                        double[] iavs=new double[nbrImages];

                        // iavs[i] is the mean raw intensity of the cell in frame first+i, the
                        // normalizer when no mean image is subtracted.
                        for (int i=0; i<nbrImages; i++) {
                            ImageProcessor pixels = stack.getProcessor(i+first);
                            double iav= 0.0d;

                            for (int y=hGrid; y<hGrid+factorGrid; y++)
                                for (int x=wGrid; x<wGrid+factorGrid; x++)
                                    iav += pixels.getPixel(x+xOffset,y+yOffset);
                            iavs[i] = iav/(w*h);
                        }

                        //get intensity profile for each pixel
                        double[][] intensity=new double[factorGrid][factorGrid];
                        double sum=0.0d;
                        int aa=0, bb=0;
                        // intensity[aa][bb] is the mean of one pixel over the whole stack, with aa
                        // the x and bb the y offset in the cell, the same order as temporal[a][b].
                        for (int y=hGrid; y<hGrid+factorGrid; y++){
                            for (int x=wGrid; x<wGrid+factorGrid; x++){
                                for (int i=0; i<nbrImagesAll; i++) {
                                    ImageProcessor pixels = stack.getProcessor(i+firstAll);
                                    sum += pixels.getPixel(x+xOffset, y+yOffset);
                                }

                                intensity[aa][bb] = sum/nbrImagesAll;
                                sum = 0.0f;
                                aa++;
                            }

                            aa=0;
                            bb++;
                        }

                        float max_val = Float.MIN_VALUE;
                        float min_val = Float.MAX_VALUE;

                        int a=0,b=0;
                        int newNbrPixels=factorGrid*factorGrid;         

                        ComplexNum[][][] data;
                        ComplexNum[][][] temporal;           
                        ImageStack acfStack;

                        //for averaging
                        double[][][] ArrayACFAverage;
                        ImageStack acfAverage;
                        double[][] ArraySum;
                        FloatProcessor ACFAvg;
                        double NewAcc;

                        // Depth-1 arrays let the 3D transform act as a 2D transform of one frame;
                        // data keeps each frame's spectrum.
                        data = new DoublePrecComplNum[w][h][nbrImages];
                        //create a complex number array for storing the current frame
                        temporal = new DoublePrecComplNum[w][h][1];

                        //initialize a stack to which the ACF slices will be written
                        acfStack = new ImageStack(w, h);
                        ArrayACFAverage=new double[factorGrid][factorGrid][nbrGridTotal];
                        ArraySum=new double[factorGrid][factorGrid];
                        acfAverage=new ImageStack(factorGrid,factorGrid);
                        ACFAvg=new FloatProcessor(factorGrid, factorGrid);

                        aa=0; bb=0;
                        for (int i=0; i<nbrImages; i++) {
                            //Now go through pixel-by-pixel and update pixel values for correlation calculation:
                            ImageProcessor pixels = stack.getProcessor(i+first);

                            NewAcc=0.0d;

                            for (int y=hGrid; y<hGrid+factorGrid; y++){
                                for (int x=wGrid; x<wGrid+factorGrid; x++){

                                    //get value
                                    double value = pixels.getPixel(x+xOffset,y+yOffset);
                                    // The subtracted value is rounded and clamped at zero: a pixel
                                    // of 7 with mean 9.4 gives round(-2.4) = -2, stored as 0.
                                    if (removestate==true) {
                                        value=Math.round(value-intensity[a][b]);
                                        if (value<0) value = 0.0f;
                                        NewAcc += value; 
                                    }

                                    temporal[a][b][0] = new DoublePrecComplNum(value,0.0d);

                                    a++;
                                    aa++;
                                }
                                a=0;
                                aa=0;
                                b++;bb++;
                            }
                            a=0;b=0;
                            // Without subtraction NewAcc stays 0, but NewIavs is then not used.
                            NewIavs[i]=NewAcc/(factorGrid*factorGrid);

                            //run fft on that slice
                            FFT3D fft = new DoublePrecFFT3D(temporal);
                            fft.fft();

                            //assign back for multiplication with conjugate complex transform
                            for(int y = 0; y < factorGrid; y++)
                                for(int x = 0; x < factorGrid; x++)
                                    data[x][y][i]=temporal[x][y][0];

                            // Replacing each coefficient by its power spectrum (times the pixel
                            // count) and inverse-transforming gives the frame's circular
                            // autocorrelation, with lag (0,0) at index [0][0] before
                            // rearrangement.
                            for(int y = 0; y < factorGrid; y++)
                                for(int x = 0; x < factorGrid; x++)
                                    temporal[x][y][0].setValue(data[x][y][i].getFourierPowerSpectrum()*newNbrPixels, 0);

                            FFT3D fft1 = new DoublePrecFFT3D(temporal);
                            fft1.setData(temporal);

                            fft1.ifft();

                            double q;
                            // Each lag value is divided by the pixel count times the squared frame
                            // mean, and 1 is subtracted, giving the normalized correlation G(ξ,ψ).
                            if (removestate==true) q=newNbrPixels*NewIavs[i]*NewIavs[i];
                            else q=newNbrPixels*iavs[i]*iavs[i];
                            temporal=fft1.getData();
                            for(int y = 0; y < factorGrid; y++){
                                for(int x = 0; x < factorGrid; x++){
                                    temporal[x][y][0].setValue(temporal[x][y][0].getRealValue()/q-1,0);
                                }
                            }
                            fft1.setData(temporal);
                            // The quadrant reads in the fitting block depend on this centred
                            // layout.
                            temporal=fft1.getRearrangedDataReferences();

                            // Only frames whose 0-based position i lies in ImgFirst..ImgLast join
                            // the average; ArraySum is a running sum, so this cell's slot ends up
                            // with the total over those frames.
                            if(stateAverage&&i>=ImgFirst&&i<=ImgLast){
                                for(int y = 0; y < factorGrid; y++)
                                    for(int x = 0; x < factorGrid; x++){
                                        ArraySum[x][y]+=temporal[x][y][0].getRealValue();
                                        ArrayACFAverage[x][y][comptorArrayAverage]=ArraySum[x][y];
                                    }
                            }

                            //create processor for this slice
                            FloatProcessor fip = new FloatProcessor(factorGrid, factorGrid);

                            //copy the correlation values into the slice
                            for(int y = 0; y < factorGrid; y++)
                                for(int x = 0; x < factorGrid; x++){
                                    //fill temporary array
                                    image[x][y][i]=temporal[x][y][0].getRealValue();
                                    //write correlation into the current slice processor
                                    fip.putPixelValue(x, y, image[x][y][i]);
                                }

                            acfStack.addSlice("Slice "+i,fip);
                        }

                        // Dividing by the frame count turns the total into the mean ACF; it runs
                        // for every cell, but the result is used only when averaging.
                        for(int y = 0; y < factorGrid; y++){
                            for(int x = 0; x < factorGrid; x++){
                                ArrayACFAverage[x][y][comptorArrayAverage]=ArrayACFAverage[x][y][comptorArrayAverage]/nbrImagesCalculate;
                                ACFAvg.putPixelValue(x, y, ArrayACFAverage[x][y][comptorArrayAverage]);
                            }
                        }

                        acfAverage.addSlice("ACFs Average",ACFAvg);

                        //select the ACF stack to fit
                        ImagePlus acfImp;
                        // Either one averaged ACF or one ACF per frame is fitted, which sets
                        // numberACF.
                        if (stateAverage==true) {
                            acfImp = new ImagePlus("ACF Average", acfAverage);
                        }   else {
                            acfImp = new ImagePlus("ACF", acfStack);
                        }

                        ImageStack tmpStack = acfImp.getStack();

                        if(fpdr.StateFit()){
                            //BEGIN FITTING PORTION------------------------------------
                            double[][] quad=new double[w/2][h/2]; 
                            double[][] quadX_new=new double[w/2][h/2];
                            double[][] quadY_new=new double[w/2][h/2];
                            // This is the flat index of the centre pixel, which holds lag (0,0)
                            // after the rearrangement above. For a 32×32 cell it is 32·33/2 = 528
                            // = 16·32 + 16, that is pixel (16,16).
                            int offset = w*(h+1)/2;
                            // track minimum and maximum
                            float fit_min = Float.MAX_VALUE;
                            float fit_max = Float.MIN_VALUE;

                            final int nbrParmsRICS = 8;
                            // Reallocated per cell, so starting values never carry over from a
                            // previous cell.
                            fitParms = new double[tmpStack.getSize()][nbrParmsRICS];

                            Parametre_Fit = new double[tmpStack.getSize()][nbrParmsRICS];

                            // The flag order matches the fitParms indices: 0 g(0,0), 1 D, 2 x
                            // radius, 3 dwell time, 4 scan time, 5 resolution, 6 g∞, 7 y radius.
                            boolean[] whichVars = new boolean[]{stateG00,stateDiffusion,stateRadiusx, stateDwelltime, stateScantime, stateResolution,stateGinf,stateRadiusy};

                            fitParmLabels   = new String[]{"g(0,0,0)",           "D", "\u03c91", "g\u221e"};
                            float[][] slice2D = new float[tmpStack.getSize()][w*h];
                            double[][][] fit_arr = new double[nbrImages][w/2][h/2];
                            for (int k = 0; k < tmpStack.getSize(); ++k) {
                                ImageProcessor  fitIp = tmpStack.getProcessor(k+1).duplicate();
                                if (fitIp.getMin() < fit_min) fit_min = (float)fitIp.getMin();
                                if (fitIp.getMax() > fit_max) fit_max = (float)fitIp.getMax();    	
                                float[] slice =(float[])fitIp.getPixels();

                                for (int i=0; i<w*h; i++){
                                    slice2D[k][i] = slice[i];
                                }

                                // quad[i][j] reads the pixel i columns right of and j rows below
                                // the centre, that is G at lag (i,j).
                                for (int j=0; j<h/2; j++){
                                    for (int i=0; i<w/2; i++) {
                                        quad[i][j] = slice[offset+j*w+i];              
                                    }
                                }
                                // The two copies are shifted by nskip along x and along y and
                                // serve only for the starting g(0,0).
                                for (int j=0; j<h/2-nskip; j++) {
                                    for (int i=0; i<w/2-nskip; i++) {
                                        quadX_new[i][j]=quad[i+nskip][j];
                                    }
                                }
                                for (int j=0; j<h/2-nskip; j++) {
                                    for (int i=0; i<w/2-nskip; i++) {
                                        quadY_new[i][j]=quad[i][j+nskip];
                                    }
                                }

                                int reg_size = Math.min(w,h)<20? Math.min(w,h)/2: 10;

                                // The starting amplitude skips the first nskip lags: with nskip =
                                // 1 it is the mean of G(1,0) and G(0,1).
                                fitParms[k][0] = (quadX_new[0][0]+quadY_new[0][0])/2.d;
                                fitParms[k][1] = diffusion;
                                fitParms[k][2] = bxwidth;
                                fitParms[k][3] = dwellTime;
                                fitParms[k][4] = scanTime;
                                fitParms[k][5] = resolution;

                                for (int i=w/2-reg_size; i<w/2; i++){
                                    for (int j=h/2-reg_size; j<h/2; j++) {
                                        fitParms[k][6] += quad[i][j];
                                    }
                                }
                                // The starting g∞ is G at the largest lag in both directions,
                                // (15,15) for a 32-pixel cell.
                                fitParms[k][6] = quad[quad.length-1][quad[0].length-1];
                                fitParms[k][7] = bywidth;

                                // The fitter gets the unshifted quadrant with nskip and the
                                // fitParms[k] array; whatever fitParms[k] holds after fit() is
                                // what gets stored below.
                                _Fitter_2D_RICS fit= new _Fitter_2D_RICS(nskip,quad,npts,resolution,resolution,whichFitEqn,fitParms[k],whichVars,expix, equationRICS);

                                fit.fit();

                                parameter_local[nbr_ROI][k][0]=fitParms[k][0];
                                parameter_local[nbr_ROI][k][1]=fitParms[k][1];
                                parameter_local[nbr_ROI][k][2]=fitParms[k][2];
                                parameter_local[nbr_ROI][k][3]=fitParms[k][3];
                                parameter_local[nbr_ROI][k][4]=fitParms[k][4];
                                parameter_local[nbr_ROI][k][5]=fitParms[k][5];
                                parameter_local[nbr_ROI][k][6]=fitParms[k][6];
                                parameter_local[nbr_ROI][k][7]=fitParms[k][7];

                                // diffArray is indexed [wnbr][hnbr], while parameter_local uses
                                // the row-major cell index; diffArray_Average is overwritten by
                                // each slice in turn.
                                diffArray[wnbr][hnbr][k]=fitParms[k][1];
                                diffArray_Average[wnbr][hnbr]=fitParms[k][1];
                                numberACF=tmpStack.getSize();
                            }
                        }
                    }

                    // Pass 1 runs after every cell has been fitted, so the rejection threshold can
                    // use all results.
                    if(number==1){
                        if(stateAverage==true){ 
                            double step=0.0d; 
                            // The threshold and colour scale are computed once, at the first cell,
                            // and reused for the others.
                            if(wnbr==0&&hnbr==0){
                                maxDiffusion=0;	
                                double[] median=new double[nbrGrid*nbrGrid];
                                int comptor=0;
                                for(int y=0;y<nbrGrid;y++)
                                    for(int x=0;x<nbrGrid;x++){
                                        median[comptor]=diffArray_Average[x][y];
                                        comptor++;
                                    }

                                double temp;
                                // A pairwise exchange sort in ascending order, quadratic in the
                                // number of cells.
                                for(int i=0;i<nbrGrid*nbrGrid-1;i++)
                                    for(int j=i+1;j<nbrGrid*nbrGrid;j++)
                                        if(median[i]>median[j]) {
                                            temp=median[i];
                                            median[i]=median[j];
                                            median[j]=temp;
                                        }
                                // Integer division picks the upper of the two central values for
                                // an even count: 64 cells give index 32.
                                int middle=Math.round((nbrGrid*nbrGrid)/2);
                                // mark values above twice the median as invalid
                                comptor=0;
                                for(int y=0;y<nbrGrid;y++)
                                    for(int x=0;x<nbrGrid;x++){
                                        // comptor runs y-outer, x-inner, so it equals the pass-0
                                        // cell index hnbr*nbrGrid + wnbr; the -1 flag goes into
                                        // slice 0 of that cell.
                                        if(diffArray_Average[x][y]>2*median[middle]) {
                                            diffArray_Average[x][y]=-1.0d;
                                            parameter_local[comptor][0][1]=diffArray_Average[x][y];
                                        }
                                        comptor++;
                                    }

                                for(int y=0;y<nbrGrid;y++)
                                    for(int x=0;x<nbrGrid;x++)
                                        if(diffArray_Average[x][y]>=maxDiffusion)maxDiffusion=diffArray_Average[x][y];
                            }
                            // Example: maxDiffusion 10 gives step 0.3125; D 5 maps to level 16, D
                            // 10 to 32 and then to 31, D 0.1 to 0 and then to 1, and the -1 flag
                            // to round(-3.2) = -3 and then to 0, so index 0 is reached only by
                            // negative values.
                            step=maxDiffusion/32;
                            // The cell's rectangle in image coordinates is the region offset plus
                            // the cell offset.
                            Roi roii = new Roi(xOffset+wGrid,yOffset+hGrid,factorGrid,factorGrid);
                            stack2 = imageplus.getStack();	    	    

                            ipp1 = stack2.getProcessor(1);
                            double level_color=0.0d;

                            level_color=Math.round(diffArray_Average[wnbr][hnbr]/step);

                            if(level_color==32)level_color=level_color-1;
                            if(level_color==0)level_color=level_color+1;
                            if(level_color<0) level_color=0;

                            ipp1.setColor(new Color(red[(int)level_color],green[(int)level_color],blue[(int)level_color]));
                            ipp1.fill(roii);
                            imageplus.updateAndDraw();
                        }
                        // Without averaging, one median and one maximum are taken over all cells
                        // and slices, so every slice shares the same colour scale.
                        if(stateAverage==false){
                            double step2=0.0d;
                            if(wnbr==0&&hnbr==0){
                                maxDiffusion=0;	
                                double[] median=new double[nbrGrid*nbrGrid*numberACF];
                                int comptor=0;
                                for(int number3=0;number3<numberACF;number3++)
                                    for(int y=0;y<nbrGrid;y++)
                                        for(int x=0;x<nbrGrid;x++){
                                            median[comptor]=diffArray[x][y][number3];
                                            comptor++;
                                        }

                                double temp;
                                for(int i=0;i<nbrGrid*nbrGrid*numberACF-1;i++)
                                    for(int j=i+1;j<nbrGrid*nbrGrid*numberACF;j++)
                                        if(median[i]>median[j]) {
                                            temp=median[i];
                                            median[i]=median[j];
                                            median[j]=temp;
                                        }
                                int middle=Math.round((nbrGrid*nbrGrid*numberACF)/2);
                                // mark negative values and values above twice the median as invalid
                                for(int number3=0;number3<numberACF;number3++){
                                    comptor=0;
                                    for(int y=0;y<nbrGrid;y++)
                                        for(int x=0;x<nbrGrid;x++){
                                            // Here negative D is rejected as well as values above
                                            // twice the median.
                                            if(diffArray[x][y][number3]>2*median[middle]||diffArray[x][y][number3]<0) {
                                                diffArray[x][y][number3]=-1.0d;
                                                parameter_local[comptor][number3][1]=diffArray[x][y][number3];
                                            }
                                            comptor++;
                                        }
                                }
                                for(int number2=0;number2<numberACF;number2++)
                                    for(int y=0;y<nbrGrid;y++)
                                        for(int x=0;x<nbrGrid;x++)
                                            if(diffArray[x][y][number2]>=maxDiffusion)maxDiffusion=diffArray[x][y][number2];
                            }
                            step2=maxDiffusion/32;
                            Roi roii = new Roi(xOffset+wGrid,yOffset+hGrid,factorGrid,factorGrid);
                            stack2 = imageplus.getStack();	    	    
                            // Each slice of the map is painted with that slice's D for this cell.
                            for(int k=0;k<numberACF;k++){
                                ipp2 = stack2.getProcessor(k+1);
                                double level_color=0.0d;

                                level_color=Math.round(diffArray[wnbr][hnbr][k]/step2);
                                if(level_color==32)level_color=level_color-1;
                                if(level_color==0)level_color=level_color+1;
                                if(level_color<0)level_color=0;

                                ipp2.setColor(new Color(red[(int)level_color],green[(int)level_color],blue[(int)level_color]));
                                ipp2.fill(roii);
                                imageplus.updateAndDraw();
                            }
                        }
                    }
                    // These counters advance in both passes, but only pass 0 uses them as indices.
                    nbr_ROI++;
                    // The offset moves one cell right and returns to column 0 at the end of each
                    // row.
                    wGrid=wGrid+factorGrid;
                    comptorArrayAverage++;
                }
                wGrid=0;
                hGrid=hGrid+factorGrid;
            }
            hGrid=0;
            wGrid=0;
        }

        // display the local results
        _DisplayPlotRICS_Local ricsPlot = 
            new _DisplayPlotRICS_Local(maxDiffusion,xOffset,yOffset,diffArray,nbrGrid*nbrGrid,parameter_local,stateAverage,width,heigh,nbrImages,imageplus,0.0d,maxDiffusion,factorGrid,resolution);
    }

    @Override
    public double[][] getData() {

        // Returns null.
        return null;
    }

    @Override
    public String[] getLabels() {
        // Returns null.
        return null;
    }

    @Override
    public void writeOut(TextArea ta) {
        // Nothing is written unless a fit ran.
        if (fitParms == null) return;
        // Laid out as _RICS.writeOut, one row per ROI and slice; g∞ is column 6 of parameter_local.
        int precision=3;
        StringBuffer sb = new StringBuffer();
        sb.append("ROI  Image");
        for (int i=0; i<fitParmLabels.length; i++){
            if (i==1) sb.append("     ");
            if (i==2) sb.append("(um/s)           ");
            if (i==3) sb.append("(um)          ");
            if (i==4) sb.append("         ");	else sb.append("  ");
            sb.append(fitParmLabels[i]);
        }
        sb.append("\n");
        // One row per cell and ACF slice: r+1 is the row-major cell number and k+1 the slice
        // number; the columns are g(0,0), D and the x radius, then g∞.
        for (int r=0; r<parameter_local.length; r++) {
            for (int k=0; k<numberACF; k++) {
                sb.append((r+1) + "    " + (k+1));
                for (int j=0; j<4; j++) {
                    if (j==3) { sb.append("             "); sb.append(IJ.d2s(parameter_local[r][k][6],precision)); }
                    else { sb.append("          "); sb.append(IJ.d2s(parameter_local[r][k][j],precision)); }
                }
                sb.append("\n");
            }
        }
        // The text area's previous contents are replaced, not appended to.
        ta.selectAll();
        ta.setText(null);
        ta.append(sb.toString());
    }

    /** Set the x resolution.*/
    public void setParamXRes(double val) { params.put("xResolution", new Double(val));}

    /** Set the y resolution.*/
    public void setParamYRes(double val) { params.put("yResolution", new Double(val));}

    /** Set the pixel dwell time.*/
    public void setParamPixelDwellTime(double val) { params.put("pixelDwellTime", new Double(val)); }

    /** Set the backscan time.*/
    public void setParamBackscanTime(double val) { params.put("backscanTime", new Double(val)); }

}
