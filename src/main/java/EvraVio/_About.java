/*
 * Builds the About box as an ImageJ image. It loads a background picture from the class path or
 * falls back to a blank color image, enlarges it, and draws the title and credit lines onto it
 * before showing it in a centered image window.
 */
package EvraVio;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.ImageProducer;
import java.net.URL;

public class _About {

	static final int SMALL_FONT = 14, LARGE_FONT = 30;

	public _About(String arg) {
 		System.gc();
		int lines = 15;
		String[] text = new String[lines];
		text[0] = " MICS 2012";
        text[1] = "      ";
        text[2] = " Authored by:";
		text[3] = " Alex Morgan (1)   (alex.morgan@mail.example)";
		text[4] = " Jamie Parker (3)    (jparker@mail.example)";
		text[5] = " Sam Taylor (3)   (staylor@mail.example)";
		text[6] = " Robin Carter's (2)   (robin.carter@mail.example)";
		text[7] = " Casey Brooks (3)  (cbrooks@mail.example)";
		text[8] = "    ";
		text[9] = " Protected by: ";
		text[10] = " 1 Lakeside Imaging Center, France";
		text[11] = " 2 Riverside College, Canda";
		text[12] = " 3 Hillcrest College, USA";
		text[13] = " ";
		text[14] = " See   www.(???????).fr ";
		
		ImageProcessor ip = null;
		// IJ.getInstance gives the ImageJ main window, which is dereferenced next, so ImageJ's
		// window must be open; the leading slash looks the resource up from the class path root.
		ImageJ ij1 = IJ.getInstance();
		URL url = ij1.getClass().getResource("/Test.jpg");
		if (url!=null) {
			Image img=null;
			// Any failure while reading the resource is swallowed, leaving img null so the blank
			// fallback below is used.
			try {img=ij1.createImage((ImageProducer)url.getContent());}
			catch(Exception e) {}
			if (img!=null) {
				ImagePlus imp = new ImagePlus("", img);
				ip = imp.getProcessor();
			}
		}
		
		if (ip==null) {
			ip = new ColorProcessor(55, 45);
		}
		
		
		// Scales by 7 across and 10 down, so the 55 by 45 fallback becomes 385 by 450, tall enough
		// for the last baseline at y 309.
		ip = ip.resize(ip.getWidth()*7, ip.getHeight()*10);
		ip.setFont(new Font("SansSerif", Font.PLAIN, LARGE_FONT));
		ip.setAntialiasedText(true);
		int[] widths = new int[lines];
		widths[0] = ip.getStringWidth(text[0]);
		ip.setFont(new Font("SansSerif", Font.PLAIN, SMALL_FONT));
		for (int i=1; i<lines-1; i++)
			widths[i] = ip.getStringWidth(text[i]);
		int max = 0;
		for (int i=0; i<lines-1; i++) {
			if (widths[i] > max)
				max = widths[i];
		}
		ip.setColor(new Color(255,255,140)); // pale yellow
		ip.setFont(new Font("SansSerif", Font.PLAIN, LARGE_FONT));
		int y = 45;
		ip.drawString(text[0], 1, y);
		ip.setFont(new Font("SansSerif", Font.PLAIN, SMALL_FONT));
		
		ip.drawString(text[1], 1, y+=30);
		ip.drawString(text[2], 1, y+=18);
		ip.drawString(text[3], 1, y+=18);
		ip.drawString(text[4], 1, y+=18);
		ip.drawString(text[5], 1, y+=18);
		ip.drawString(text[6], 1, y+=18);
		ip.drawString(text[7], 1, y+=18);
		ip.drawString(text[8], 1, y+=18);
		ip.drawString(text[9], 1, y+=18);
		ip.drawString(text[10], 1, y+=18);
		ip.drawString(text[11], 1, y+=18);
		ip.drawString(text[12], 1, y+=18);
		ip.drawString(text[13], 1, y+=18);
		ip.drawString(text[14], 1, y+=18);
		ImageWindow.centerNextImage();
		new ImagePlus("About Microscopy Image Correlation Spectroscopy", ip).show();
	}

	/**
	 * Gives the left x that centers text in a column of width max ending 10 pixels from the right
	 * edge; for example, width 385, max 200 and a 100 pixel string give 385-200+50-10 = 225.
	 */
	int x(String text, ImageProcessor ip, int max) {
		return ip.getWidth()-max+(max-ip.getStringWidth(text))/2-10;
	}

}
