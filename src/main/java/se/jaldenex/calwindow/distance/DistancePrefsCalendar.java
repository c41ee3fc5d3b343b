package se.jaldenex.calwindow.distance;

import java.awt.Insets;

import se.jaldenex.general.OperatingSystem;

/**
 * Distances of the calendar windows: the admin distances, with insets, spaces and a sidebar border.
 * The bottom inset is just high enough for the progress bar, which needs 10 pixels, or 14 on
 * Macintosh.
 */
public class DistancePrefsCalendar extends DistancePrefsAdmin {
	private static final int INSET = 4;
	private static final int BOTTOM_INSET = 10;
	private static final int BOTTOM_INSET_MAC = 14;
	private static final int SIDEBAR_BORDER_SIZE = 1;
	private static final int BELOW_BAR_LARGE_SPACE = 4;
	private static final int BELOW_BAR_SMALL_SPACE = 2;
	private static final int SIDE_BAR_LARGE_SPACE = 4;
	private static final int SIDE_BAR_SMALL_SPACE = 2;

	private final Insets insets;

	public DistancePrefsCalendar(OperatingSystem os) {
		super(os);
		if (os.isMacintosh()) {
			insets = new Insets(INSET, INSET, BOTTOM_INSET_MAC, INSET);
		} else {
			insets = new Insets(INSET, INSET, BOTTOM_INSET, INSET);
		}
	}

	@Override
	public Insets getInsets() {
		return insets;
	}

	@Override
	public int getSidebarBorderSize() {
		return SIDEBAR_BORDER_SIZE;
	}

	@Override
	public int getBelowBarLargeSpace() {
		return BELOW_BAR_LARGE_SPACE;
	}

	@Override
	public int getBelowBarSmallSpace() {
		return BELOW_BAR_SMALL_SPACE;
	}

	@Override
	public int getSideBarLargeSpace() {
		return SIDE_BAR_LARGE_SPACE;
	}

	@Override
	public int getSideBarSmallSpace() {
		return SIDE_BAR_SMALL_SPACE;
	}

}
