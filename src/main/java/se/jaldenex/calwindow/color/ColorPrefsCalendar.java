package se.jaldenex.calwindow.color;

import java.awt.Color;

import se.jaldenex.general.OperatingSystem;

/**
 * Colors of the calendar windows: the admin colors, with a light grey window behind the
 * calendar and lighter belowbar and sidebar. On Macintosh the window grey is the Aqua one.
 */
public class ColorPrefsCalendar extends ColorPrefsAdmin {
	private static final Color BACKGROUND = new Color(226, 226, 226);
	private static final Color BACKGROUND_MAC = new Color(232, 232, 232);
	private static final Color BAR_BACKGROUND = new Color(246, 246, 246);

	private final Color background;

	public ColorPrefsCalendar(OperatingSystem os) {
		super(os);
		if (os.isMacintosh()) {
			background = BACKGROUND_MAC;
		} else {
			background = BACKGROUND;
		}
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public Color getBelowbarBackground() {
		return BAR_BACKGROUND;
	}

	@Override
	public Color getSidebarBackground() {
		return BAR_BACKGROUND;
	}

}
