package se.jaldenex.calwindow.distance;

import java.awt.Insets;

import se.jaldenex.general.OperatingSystem;

/**
 * Distances of the windows that are not calendar windows: no insets, spaces or sidebar border,
 * so there is no room for a progress bar either. The same on every platform.
 */
public class DistancePrefsAdmin implements DistancePrefs {
	private static final Insets INSETS = new Insets(0, 0, 0, 0);
	private static final int SIDEBAR_BORDER_SIZE = 0;
	private static final int BELOW_BAR_LARGE_SPACE = 0;
	private static final int BELOW_BAR_SMALL_SPACE = 0;
	private static final int SIDE_BAR_LARGE_SPACE = 0;
	private static final int SIDE_BAR_SMALL_SPACE = 0;
	private static final int BELOWBAR_LEFT_MARGIN = 0;
	private static final int BELOWBAR_RIGHT_MARGIN = 0;

	public DistancePrefsAdmin(OperatingSystem os) {
	}

	public Insets getInsets() {
		return INSETS;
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
