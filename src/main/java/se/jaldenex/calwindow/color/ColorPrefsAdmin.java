/*
 * Answers each ColorPrefs query with a fixed static colour, so every call returns the same shared
 * Color instance and the result does not depend on the platform. The three background getters
 * return null, which tells callers to keep the look-and-feel default. ColorPrefsCalendar extends
 * this class and overrides only those three getters, so every other colour it uses comes from
 * here. The constructor takes an OperatingSystem only so that subclasses can pass it through
 * super; this class does not read it.
 */
package se.jaldenex.calwindow.color;

import java.awt.Color;

import se.jaldenex.general.OperatingSystem;

/**
 * Colors of the windows that are not calendar windows. The window, belowbar and sidebar keep the
 * default background of the look and feel; the colors are the same on every platform.
 */
public class ColorPrefsAdmin implements ColorPrefs {
	/**
	 * BORDER_LINE_COLOR and INFO_BORDER_COLOR hold the same grey but are separate constants, so
	 * changing one does not change the other.
	 */
	private static final Color BORDER_LINE_COLOR = new Color(184, 184, 184);
	private static final Color EXPAND_BACKGROUND = new Color(228, 228, 228);
	private static final Color EXPAND_FOREGROUND = new Color(51, 51, 51);
	private static final Color EXPAND_SEPARATOR_COLOR = new Color(204, 204, 204);
	private static final Color TAB_BACKGROUND = new Color(228, 228, 228);
	private static final Color TAB_FOREGROUND = new Color(51, 51, 51);
	private static final Color TAB_SELECTED_BACKGROUND = Color.WHITE;
	private static final Color TAB_SELECTED_FOREGROUND = Color.BLACK;
	private static final Color TAB_SELECTED_LINE_COLOR = new Color(51, 153, 255);
	private static final Color LIST_ALT_BACKGROUND = new Color(242, 245, 250);
	/**
	 * Alpha 192 of 255 lets what lies under the dragged rows show through a little; the foreground
	 * and border of the drag image are opaque.
	 */
	private static final Color LIST_DRAG_BACKGROUND_COLOR = new Color(255, 255, 255, 192);
	private static final Color LIST_DRAG_FOREGROUND_COLOR = Color.BLACK;
	private static final Color LIST_DRAG_BORDER_COLOR = new Color(51, 153, 255);
	private static final Color SEARCH_FIELD_BORDER_COLOR = new Color(150, 150, 150);
	private static final Color SEARCH_FIELD_SIDE_BACKGROUND = Color.WHITE;
	private static final Color INFO_BORDER_COLOR = new Color(184, 184, 184);
	private static final Color INFO_SEARCH_BACKGROUND = Color.WHITE;
	private static final Color INFO_SEARCH_FOREGROUND = Color.BLACK;
	private static final Color INFO_BACKGROUND = new Color(238, 238, 238);
	private static final Color INFO_FOREGROUND = new Color(51, 51, 51);
	private static final Color INFO_ERROR_BACKGROUND = new Color(255, 204, 204);
	private static final Color INFO_ERROR_FOREGROUND = new Color(153, 0, 0);
	private static final Color INFO_WARNING_BACKGROUND = new Color(255, 240, 179);
	private static final Color INFO_WARNING_FOREGROUND = new Color(102, 77, 0);
	private static final Color INFO_INFO_BACKGROUND = new Color(204, 224, 255);
	private static final Color INFO_INFO_FOREGROUND = new Color(0, 51, 102);
	private static final Color INFO_CONFIRMATION_BACKGROUND = new Color(209, 240, 209);
	private static final Color INFO_CONFIRMATION_FOREGROUND = new Color(0, 85, 0);

	/**
	 * The os argument is ignored here. ColorPrefsCalendar passes it on through super(os) and then
	 * uses it to choose its Macintosh grey.
	 */
	public ColorPrefsAdmin(OperatingSystem os) {
	}

	/**
	 * Null rather than a colour, so the window and the calendar keep the default background.
	 * ColorPrefsCalendar overrides this with a grey.
	 */
	public Color getBackground() {
		return null;
	}

	/**
	 * Null for the same reason; ColorPrefsCalendar returns its bar colour instead.
	 */
	public Color getBelowbarBackground() {
		return null;
	}

	/**
	 * Null here; ColorPrefsCalendar returns the same bar colour it uses for the belowbar.
	 */
	public Color getSidebarBackground() {
		return null;
	}

	/**
	 * Unlike the three backgrounds above, this getter and all the ones below it never return null.
	 */
	public Color getBorderLineColor() {
		return BORDER_LINE_COLOR;
	}

	public Color getExpandBackground() {
		return EXPAND_BACKGROUND;
	}

	public Color getExpandForeground() {
		return EXPAND_FOREGROUND;
	}

	public Color getExpandSeparatorColor() {
		return EXPAND_SEPARATOR_COLOR;
	}

	public Color getTabBackground() {
		return TAB_BACKGROUND;
	}

	public Color getTabForeground() {
		return TAB_FOREGROUND;
	}

	public Color getTabSelectedBackground() {
		return TAB_SELECTED_BACKGROUND;
	}

	public Color getTabSelectedForeground() {
		return TAB_SELECTED_FOREGROUND;
	}

	public Color getTabSelectedLineColor() {
		return TAB_SELECTED_LINE_COLOR;
	}

	public Color getListAltBackground() {
		return LIST_ALT_BACKGROUND;
	}

	public Color getListDragBackgroundColor() {
		return LIST_DRAG_BACKGROUND_COLOR;
	}

	public Color getListDragForegroundColor() {
		return LIST_DRAG_FOREGROUND_COLOR;
	}

	public Color getListDragBorderColor() {
		return LIST_DRAG_BORDER_COLOR;
	}

	public Color getSearchFieldBorderColor() {
		return SEARCH_FIELD_BORDER_COLOR;
	}

	public Color getSearchFieldSideBackground() {
		return SEARCH_FIELD_SIDE_BACKGROUND;
	}

	public Color getInfoBorderColor() {
		return INFO_BORDER_COLOR;
	}

	public Color getInfoSearchBackground() {
		return INFO_SEARCH_BACKGROUND;
	}

	public Color getInfoSearchForeground() {
		return INFO_SEARCH_FOREGROUND;
	}

	public Color getInfoBackground() {
		return INFO_BACKGROUND;
	}

	public Color getInfoForeground() {
		return INFO_FOREGROUND;
	}

	public Color getInfoErrorBackground() {
		return INFO_ERROR_BACKGROUND;
	}

	public Color getInfoErrorForeground() {
		return INFO_ERROR_FOREGROUND;
	}

	public Color getInfoWarningBackground() {
		return INFO_WARNING_BACKGROUND;
	}

	public Color getInfoWarningForeground() {
		return INFO_WARNING_FOREGROUND;
	}

	public Color getInfoInfoBackground() {
		return INFO_INFO_BACKGROUND;
	}

	public Color getInfoInfoForeground() {
		return INFO_INFO_FOREGROUND;
	}

	public Color getInfoConfirmationBackground() {
		return INFO_CONFIRMATION_BACKGROUND;
	}

	public Color getInfoConfirmationForeground() {
		return INFO_CONFIRMATION_FOREGROUND;
	}

}
