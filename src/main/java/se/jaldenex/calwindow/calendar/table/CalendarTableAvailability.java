package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;

/**
 * One available region of a table's content, in content coordinates. The availability colours
 * tint a whole layer over the entries, so they are translucent.
 */
public class CalendarTableAvailability {

	public static final Color COLOR_BACKGROUND = new Color(160, 160, 160, 64);
	public static final Color COLOR_FOREGROUND = new Color(160, 160, 160, 128);
	public static final Color COLOR_BEFOREGROUND = new Color(96, 96, 96, 128);

	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public CalendarTableAvailability(final int left, final int top, final int width, final int height) {
		this.x = left;
		this.y = top;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
