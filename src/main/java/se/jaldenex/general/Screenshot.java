/*
 * Captures an image the size of the default screen with an AWT Robot, and saves it through
 * ImageTools in jpg format. An instance keeps its latest capture in a field. capture must
 * therefore run before getImage or saveToDisk have an image to use. The static helper runs both
 * steps on a new instance.
 */
package se.jaldenex.general;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

public class Screenshot {
   public static final String DEFAULT_IMAGE_FORMAT = "jpg";
	
	/**
	 * Created on the first capture and reused by later captures on this instance.
	 */
	private Robot robot;
   private BufferedImage image;
   
	public Screenshot() {
      super();
	}
   
   public BufferedImage getImage() {
      return image;
   }
	
   public BufferedImage capture() {
      try {
         if (robot == null) {
            robot = new Robot();
         }
         
         Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());   // Capture the whole screen
         image = robot.createScreenCapture(screenRect);
         return image;
      }
      catch (AWTException e) {
         // On AWTException the image field keeps whatever it held before, so a later saveToDisk
         // writes that older value.
         return null;
      }
	}

	public void saveToDisk(String filenameNoExt) {
      ImageTools.saveToDisk(filenameNoExt, image, DEFAULT_IMAGE_FORMAT);
	}

	public static void main(String[] args) {
		try {
			takeAndSaveToDisk("newimage.jpg");
		}
		catch (Throwable t) {
		t.printStackTrace();
		}
	}
   
   public static void takeAndSaveToDisk(String filenameNoExt) {
      // Create an image object
      Screenshot screenShot = new Screenshot();
   
      // Capture the screen shot of the whole screen
      screenShot.capture();
   
      // Save the screen shot to disk
      screenShot.saveToDisk(filenameNoExt);
   }
   
}
