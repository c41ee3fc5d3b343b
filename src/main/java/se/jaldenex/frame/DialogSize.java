/*
 * Sizes dialogs toward a 100:56 width-to-height shape with a 300-pixel minimum width, and places
 * them on screen. The two setNiceSize overloads hold the same logic, one for JDialog and one for
 * TimeEditModalDialog, so a change to one must go into the other.
 */
package se.jaldenex.frame;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;

import se.jaldenex.window.TimeEditModalDialog;

public class DialogSize {
	private static final int PROPORTIONS = 56;
	private static final int MINIMUM_WIDTH = 300;

	public static void setNiceSize(JDialog dialog) {
		Dimension newSize = dialog.getPreferredSize();
		int newWidth = newSize.width;
		int newHeight = newSize.height;
		// Stretches whichever side is short for the 100:56 shape. Example: a preferred size of
		// 200x150 gives height1=267, so the width becomes 267. That is under 300, so the size
		// becomes 300x168. A size of 400x100 becomes 400x224.
		int height1 = newHeight * 100 / PROPORTIONS;
		int width2 = newWidth * PROPORTIONS / 100;
		if(newSize.width < height1)
			newWidth = height1;
		else
			newHeight = width2;
		if(newWidth < MINIMUM_WIDTH) {
			newWidth = MINIMUM_WIDTH;
			newHeight = newWidth * PROPORTIONS / 100;
		}
		// setSize is skipped when the result equals the preferred size.
		if(newSize.width != newWidth || newSize.height != newHeight)
			dialog.setSize(newWidth, newHeight);
	}

	public static void setNiceSize(TimeEditModalDialog dialog) {
		Dimension newSize = dialog.getPreferredSize();
		int newWidth = newSize.width;
		int newHeight = newSize.height;
		int height1 = newHeight * 100 / PROPORTIONS;
		int width2 = newWidth * PROPORTIONS / 100;
		if(newSize.width < height1)
			newWidth = height1;
		else
			newHeight = width2;
		if(newWidth < MINIMUM_WIDTH) {
			newWidth = MINIMUM_WIDTH;
			newHeight = newWidth * PROPORTIONS / 100;
		}
		if(newSize.width != newWidth || newSize.height != newHeight)
			dialog.setSize(newWidth, newHeight);
	}

	public static void setLocationOnScreen(JDialog dialog, boolean correctLocation) {
		if(correctLocation) {
			try {
				int width = dialog.getWidth();
				int height = dialog.getHeight();
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				// Centres horizontally and puts 27% of the spare height above the dialog. Example:
				// a 300x168 dialog on a 1920x1080 screen lands at (810,246). A dialog larger than
				// the screen is clamped to 0. Errors such as a headless toolkit are swallowed, so
				// the dialog stays where it was.
				dialog.setLocation(Math.max(0, screen.width - width) / 2, Math.max(0, (screen.height - height) * 27) / 100);
			} catch(Exception e) {}
		}
	}

	public static void setLocationOnScreen(TimeEditModalDialog dialog) {
		dialog.centerLocationOnScreen();
	}
}
