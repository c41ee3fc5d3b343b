package se.jaldenex.calwindow.distance;

import java.awt.Insets;

public interface DistancePrefs {

	/** @return	Insets of the window contents in pixels; the bottom inset also holds the progress bar */
	public Insets getInsets();

	/** @return	Width of the border lines of the sidebar in pixels, 0 for no border */
	public int getSidebarBorderSize();

	/** @return	Space between the belowbar and the calendar in pixels, when the belowbar fills the width */
	public int getBelowBarLargeSpace();

	/** @return	Space between the belowbar and the calendar in pixels, when the sidebar fills the height */
	public int getBelowBarSmallSpace();

	/** @return	Space between the sidebar and the calendar in pixels, when the sidebar fills the height */
	public int getSideBarLargeSpace();

	/** @return	Space between the sidebar and the calendar in pixels, when the belowbar fills the width */
	public int getSideBarSmallSpace();

	/** @return	Left margin of the belowbar in pixels */
	public int getBelowbarLeftMargin();

	/** @return	Right margin of the belowbar in pixels */
	public int getBelowbarRightMargin();

}
