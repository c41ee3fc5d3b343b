package se.jaldenex.calwindow.distance;

import java.awt.Insets;

import se.jaldenex.general.OperatingSystem;

/**
 * Distances of the calendar windows. The bottom inset is just high enough for the progress bar,
 * which needs 10 pixels, or 14 on Macintosh.
 */
public class DistancePrefsCalendar implements DistancePrefs {
	private static final int INSET = 4;
	private static final int BOTTOM_INSET = 10;
	private static final int BOTTOM_INSET_MAC = 14;
	private static final int SIDEBAR_BORDER_SIZE = 1;
	private static final int BELOW_BAR_LARGE_SPACE = 4;
	private static final int BELOW_BAR_SMALL_SPACE = 2;
	private static final int SIDE_BAR_LARGE_SPACE = 4;
	private static final int SIDE_BAR_SMALL_SPACE = 2;
	private static final int BELOWBAR_LEFT_MARGIN = 0;
	private static final int BELOWBAR_RIGHT_MARGIN = 0;

	private final Insets insets;

	public DistancePrefsCalendar(OperatingSystem os) {
		if (os.isMacintosh()) {
			insets = new Insets(INSET, INSET, BOTTOM_INSET_MAC, INSET);
		} else {
			insets = new Insets(INSET, INSET, BOTTOM_INSET, INSET);
		}
	}

	public Insets getInsets() {
		return insets;
	}

	public int getSidebarBorderSize() {
		return SIDEBAR_BORDER_SIZE;
	}

	public int getBelowBarLargeSpace() {
		return BELOW_BAR_LARGE_SPACE;
	}

	public int getBelowBarSmallSpace() {
		return BELOW_BAR_SMALL_SPACE;
	}

	public int getSideBarLargeSpace() {
		return SIDE_BAR_LARGE_SPACE;
	}

	public int getSideBarSmallSpace() {
		return SIDE_BAR_SMALL_SPACE;
	}

	public int getBelowbarLeftMargin() {
		return BELOWBAR_LEFT_MARGIN;
	}

	public int getBelowbarRightMargin() {
		return BELOWBAR_RIGHT_MARGIN;
	}

}
