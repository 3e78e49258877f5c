/*
 * Draws one velocity arrow for a single ROI grid cell onto the first slice of a given image and
 * returns that image. The constructor only stores the ROI, the speed and angle maps, the colour
 * table, the cell indices and its pixel offsets, and DrawArrow does all the work. DrawArrow
 * outlines the ROI in red, picks an arrow colour from the cell's speed, sets the arrow style, then
 * chooses an end point from the cell's angle and draws from the cell centre. The style goes
 * through static defaults of _Arrow_STICS, so it applies to every arrow built afterwards.
 */
package EvraVio;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.process.ImageProcessor;

import java.awt.Color;

//---------------------------------------------
//  Drawing an arrow in ImageJ.
//---------------------------------------------

public class  _DrawArrowSticcsLocal
{                                       
    boolean         channel_state1;      
    OvalRoi            pr_1;
    ImagePlus   BlackImage_1;
    ImageStack BlackStack_1;
    ImageProcessor ipp_1;
    /**
     * Speed and angle per grid cell, indexed [wnbr][hnbr]; angles are in degrees and are compared
     * only after rounding.
     */
    double[][]     Speed_1;
    double[][]     Angle_1;
    double         step_1; 



    /**
     * Colour table channels indexed by the speed level from DrawArrow; for rounded levels up to 32
     * the index stays within 0 to 31.
     */
    int[] red;
    int[] green;
    int[] blue;
    int    w_roi,h_roi;
    int    roi_spacing;

    int wnbr,hnbr;

    /**
     * The cell's top-left pixel is at xOffset1+wGrid, yOffset1+hGrid, and all arrow coordinates
     * are measured from it.
     */
    int xOffset1,yOffset1;
    int wGrid, hGrid; 

    double ColorLv_1;
    double unite_diminue;
    double unite_degre;
    double angle;
    double defaultWidth;
    double defaultHead;


    public  _DrawArrowSticcsLocal(
     boolean channel_state1, 
             OvalRoi pr_1,  
     ImagePlus BlackImage_1,
            double[][] Speed_1,
             double  step_1,
     int[] red,     // red   color of Lut for displaying a arrow 
     int[] green,
     int[] blue,
     int w_roi,     // width and height of the ROI
     int h_roi,
     int   roi_spacing,
     int      wnbr,
     int      hnbr, 
            double[][] Angle_1,
      int   xOffset1,
      int   yOffset1,
        int  wGrid,
        int  hGrid
  )
  {
       
    this.channel_state1=channel_state1;      
             this.pr_1  =pr_1; 
     this.BlackImage_1  =BlackImage_1;
            this.Speed_1=Speed_1;
        this.step_1=step_1;
     this.red=red;     // red   color of Lut for displaying a arrow 
     this.green=green;
     this.blue=blue;
     this.w_roi=w_roi;     // width and height of the ROI
     this.h_roi=h_roi;
     this.roi_spacing=roi_spacing;
     this.wnbr=wnbr;
     this.hnbr=hnbr;
    this.Angle_1=Angle_1;
     this.xOffset1=xOffset1;
     this.yOffset1=yOffset1;
     this.wGrid=wGrid; 
     this.hGrid=hGrid; 

 }
  

//--------------------------
// Drawing a arrow in ImageJ
//---------------------------
               
 public  ImagePlus    DrawArrow()
      {
        
        ImageStack BlackStack_1=BlackImage_1.getStack();
         // Only slice 1 of the stack receives the outline and the arrow.
         ImageProcessor ipp_1 = BlackStack_1.getProcessor(1); 

       	 ipp_1.setColor(Color.RED);
	     ipp_1.draw(pr_1);

        // Choose the color of arrow according to its speed
         ColorLv_1 = 0.0;// take 32 speed levels 
         // Speed in units of step_1, rounded: speed 2.5 with step 0.1 gives level 25. A rounded 32
         // becomes 31 and a rounded 0, small negatives included, becomes 1; only levels of -1 or
         // below become 0.
         ColorLv_1=Math.round(Speed_1[wnbr][hnbr]/step_1);
         if (ColorLv_1==32) {ColorLv_1--;} 
         if (ColorLv_1==0) {ColorLv_1++;} 
         if(ColorLv_1<0) {ColorLv_1=0;}    // for negative speed

        ipp_1.setColor(new Color(red[(int)ColorLv_1],green[(int)ColorLv_1],blue[(int)ColorLv_1]));           

        // Integer division inside the brackets: w_roi 32 and roi_spacing 16 give 32-(15+8)=9, so a
        // tip lies 9 pixels from the cell edge, 23 pixels in, leaving a 7-pixel shaft from the
        // centre at 16.
        unite_diminue=w_roi-((w_roi-2)/2+roi_spacing/2);  // the length cut from the arrow(deleted the parts of ROI without correlation)

        // Each degree of deviation from the nearest axis moves the tip 0.3 pixels sideways, so 30
        // degrees gives a 9-pixel shift.
        unite_degre=(0.3);        
        // Sizes scale with roi_spacing; a spacing of 16 gives width 0.16 and head 0.96.
        defaultWidth = 0.01*roi_spacing;   // the width of the arrow
        defaultHead  = 0.06*roi_spacing;   // the head size of the arrow

       // These setters change the defaults for arrows constructed afterwards, so they must run
       // before the arrows below are built.
       _Arrow_STICS.setDefaultWidth(defaultWidth);
       _Arrow_STICS.setDefaultHeadSize(defaultHead);
       _Arrow_STICS.setDefaultStyle(_Arrow_STICS.OPEN);

        // Angles are rounded before comparing, so the integer ranges 316-360/0-45, 46-135, 136-225
        // and 226-315 cover every rounded value from 0 to 360; a rounded value outside that span
        // matches no block and only the ROI outline is drawn.
        if(Math.round(Angle_1[wnbr][hnbr])>=316 & Math.round(Angle_1[wnbr][hnbr])<=360 || Math.round(Angle_1[wnbr][hnbr])>=0 & Math.round(Angle_1[wnbr][hnbr])<=45)   //  316-360;0-45 degree
           {
           if(Math.round(Angle_1[wnbr][hnbr])>=316 & Math.round(Angle_1[wnbr][hnbr])<=360)
    	   {
              // Image y grows downward, so adding the shift lowers the tip: 330 degrees puts it
              // (360-330)*0.3 = 9 pixels below the centre, while 30 degrees in the next block puts
              // it 9 pixels above.
              angle=(360-Math.round(Angle_1[wnbr][hnbr]))*unite_degre;                                                                        
              // The start point is the cell centre; h_roi-(h_roi/2) rounds up for odd heights, so
              // 31 gives 16.
              _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                               xOffset1+wGrid+(w_roi-unite_diminue),(yOffset1+hGrid+(h_roi-(h_roi/2)+angle)));
               ipp_1.draw(arrow);   
           }  
           if(Math.round(Angle_1[wnbr][hnbr])>=0 & Math.round(Angle_1[wnbr][hnbr])<=45)
    	   {
              angle=(Math.round(Angle_1[wnbr][hnbr]))*unite_degre;                                                                        

              _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                               xOffset1+wGrid+(w_roi-unite_diminue),(yOffset1+hGrid+(h_roi-(h_roi/2)-angle)));
               ipp_1.draw(arrow);   
           }  
          }  

         if(Math.round(Angle_1[wnbr][hnbr])>=46 & Math.round(Angle_1[wnbr][hnbr])<=135)    // 46-135 degree
          {
           if(Math.round(Angle_1[wnbr][hnbr])>=46 & Math.round(Angle_1[wnbr][hnbr])<=90)
    	   {
               angle=(90-Math.round(Angle_1[wnbr][hnbr]))*unite_degre;

               // The tip sits unite_diminue below the cell top; angles under 90 lean right, so 60
               // gives x = w_roi/2 + 9.
               _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                               xOffset1+wGrid+((w_roi/2+angle)),(yOffset1+hGrid+unite_diminue));
               ipp_1.draw(arrow);   
           }

           if(Math.round(Angle_1[wnbr][hnbr])>=91 & Math.round(Angle_1[wnbr][hnbr])<=135)
    	           {
                    angle=(Math.round(Angle_1[wnbr][hnbr])-90)*unite_degre;                                                                        

                     _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                                  xOffset1+wGrid+((w_roi/2-angle)),(yOffset1+hGrid+unite_diminue));
                      ipp_1.draw(arrow);   
           }  

         } 

             
         if(Math.round(Angle_1[wnbr][hnbr])>=136 & Math.round(Angle_1[wnbr][hnbr])<=225)  // 136-225 degree
          { 
           if(Math.round(Angle_1[wnbr][hnbr])>=136 & Math.round(Angle_1[wnbr][hnbr])<=180)
	       {
                  angle=(180-Math.round(Angle_1[wnbr][hnbr]))*unite_degre;                                                                        

                  // Mirror of the rightward case: the tip x is unite_diminue from the left edge,
                  // and 136-180 lift it while 181-225 lower it.
                  _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                                   xOffset1+wGrid+unite_diminue,(yOffset1+hGrid+(h_roi-(h_roi/2)-angle)));
                  ipp_1.draw(arrow);   
           }  

           if(Math.round(Angle_1[wnbr][hnbr])>=181 & Math.round(Angle_1[wnbr][hnbr])<=225)
	       {
                  angle=(Math.round(Angle_1[wnbr][hnbr])-180)*unite_degre;                                                                        

                  _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                                   xOffset1+wGrid+unite_diminue,(yOffset1+hGrid+(h_roi-(h_roi/2)+angle)));
                  ipp_1.draw(arrow);   
           }  

           }         

         if(Math.round(Angle_1[wnbr][hnbr])>=226 & Math.round(Angle_1[wnbr][hnbr])<=315)   //  226-315 degree
          {   
           if(Math.round(Angle_1[wnbr][hnbr])>=226 & Math.round(Angle_1[wnbr][hnbr])<=270)   //  226-270 degree
	       {
                  angle=(270-Math.round(Angle_1[wnbr][hnbr]))*unite_degre;                                                                        

                  // The tip sits at h_roi-unite_diminue near the bottom; 226-270 lean left of
                  // centre and 271-315 lean right.
                  _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                                   xOffset1+wGrid+(w_roi/2-angle),(yOffset1+hGrid+(h_roi-unite_diminue)));
                  ipp_1.draw(arrow);   
            }      

           if(Math.round(Angle_1[wnbr][hnbr])>=271 & Math.round(Angle_1[wnbr][hnbr])<=315)
	       {
                  angle=(Math.round(Angle_1[wnbr][hnbr])-270)*unite_degre;                                                                        

                  _Arrow_STICS   arrow=new _Arrow_STICS(xOffset1+wGrid+w_roi/2,yOffset1+hGrid+h_roi-(h_roi/2),
                                   xOffset1+wGrid+(w_roi/2+angle),(yOffset1+hGrid+(h_roi-unite_diminue)));
                  ipp_1.draw(arrow);   
           }  
         }    

        // Refreshes the display so the drawn pixels appear; the caller gets back the same image
        // object it passed in.
        BlackImage_1.updateAndDraw();    // update the picture and display the arrow. 
        return  BlackImage_1;

  }




 
}
