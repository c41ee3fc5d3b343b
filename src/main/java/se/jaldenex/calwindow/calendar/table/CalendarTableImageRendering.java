/*
 * Shared drawing helpers for the header and position indicator images: fixed gradient colors, the
 * inset around their highlighted area, and drawRect.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;

public class CalendarTableImageRendering {
	public static final Color BACKGROUND_TOP = new Color(82, 82, 82);
	public static final Color BACKGROUND_BOTTOM = Color.BLACK;
	public static final Color DEFAULT_FOREGROUND_TOP = new Color(222, 222, 222);
	public static final Color DEFAULT_FOREGROUND_BOTTOM = new Color(98, 98, 98);
	public static final Color SELECTED_FOREGROUND_TOP = new Color(255, 230, 50);
	public static final Color SELECTED_FOREGROUND_BOTTOM = new Color(255, 170,
			50);

	public static Insets INSETS = new Insets(2, 2, 2, 2);

	/**
	 * Linear blend from a to b at step p of total steps, clamped at both ends. Each channel uses
	 * truncating integer division, so p 1 of total 3 gives the midpoint.
	 */
	private static Color getColor(Color a, Color b, int p, int total) {
		if (p <= 0)
			return a;
		else if (p >= total - 1)
			return b;
		final int red = a.getRed()
				+ (b.getRed() - a.getRed()) * p / (total - 1);
		final int green = a.getGreen() + (b.getGreen() - a.getGreen()) * p
				/ (total - 1);
		final int blue = a.getBlue() + (b.getBlue() - a.getBlue()) * p
				/ (total - 1);
		final int alpha = a.getAlpha() + (b.getAlpha() - a.getAlpha()) * p
				/ (total - 1);
		return new Color(red, green, blue, alpha);
	}

	/**
	 * Fills the top color over the upper part, then up to three blended rows, then the bottom
	 * color. When both sides are at least 3, one pixel is trimmed off each end of the first and
	 * last rows. With h 10, by is 3, ly is 3 and hy is 4, so rows 0 to 3 are top, rows 4 to 6 are
	 * blended at 1/4, 2/4 and 3/4, and rows 7 to 9 are bottom.
	 */
	public static void drawRect(Graphics2D g, int x, int y, int w, int h,
			Color top, Color bottom) {
		if ((w <= 0) || (h <= 0))
			return;

		if ((w >= 3) && (h >= 3)) {
			final int by = Math.min(3, h - 2);
			final int ly = (h - by) / 2;
			final int hy = h - ly - by;

			// top part
			g.setColor(top);
			if (hy > 1)
				g.fillRect(x, y + 1, w, hy - 1);
			g.drawLine(x + 1, y, x + w - 2, y);

			for (int i = 0; i < by; ++i) {
				g.setColor(getColor(top, bottom, 1 + i, 2 + by));
				g.fillRect(x, y + hy + i, w, 1);
			}

			g.setColor(bottom);
			if (ly > 1)
				g.fillRect(x, y + hy + by, w, ly - 1);
			g.drawLine(x + 1, y + hy + by + ly - 1, x + w - 2, y + hy + by + ly
					- 1);
		} else if (h >= 2) {
			final int by = Math.min(3, h - 2);
			final int ly = (h - by) / 2;
			final int hy = h - ly - by;

			// top part
			g.setColor(top);
			g.fillRect(x, y, w, hy);

			for (int i = 0; i < by; ++i) {
				g.setColor(getColor(top, bottom, 1 + i, 2 + by));
				g.fillRect(x, y + hy + i, w, 1);
			}

			g.setColor(bottom);
			g.fillRect(x, y + hy + by, w, ly);
		} else {
			g.setColor(getColor(top, bottom, 1, 3));
			g.fillRect(x, y, w, h);
		}
	}
}
