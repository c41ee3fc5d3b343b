package se.jaldenex.preferences;

import java.awt.Point;

import se.jaldenex.preferences.mouse.MouseDefaultPrefs;
import se.jaldenex.preferences.mouse.MousePrefs;

public class MousePreferences
{
	/**
	 * The defaults apply until setPrefs is called. The field is static, so a replacement affects
	 * every caller.
	 */
	private static MousePrefs prefs = new MouseDefaultPrefs();
	
	/**
	 * The argument should not be null, because every getter calls through it without a check.
	 */
	public static void setPrefs(MousePrefs prefs)
	{	MousePreferences.prefs = prefs;	}
	
	// Maximum delay to differentiate between two clicks and double clicks
	public static int getSingleClickDelay()
	{	return prefs.getSingleClickDelay();	}
	
	/**
	 * Time difference in milliseconds between two (single) clicks (or mouse
	 * button presses) to be detected as a "double click".
	 * 
	 * @return the maximum time between two clicks of a double click.
	 */
	public static int getDoubleClickDelay()
	{	return prefs.getDoubleClickDelay();	}
	
	public static int getMinimumDragDistance()
	{	return prefs.getMinimumDragDistance();	}
	
	public static int getScrollUpdateTimeout()
	{	return prefs.getScrollUpdateTimeout();	}

	// Tool tip settings
	public static int getToolTipInitialDelay()
	{	return prefs.getToolTipInitialDelay();	}
	public static int getToolTipDismissDelay()
	{	return prefs.getToolTipDismissDelay();	}
	public static int getToolTipReshowDelay()
	{	return prefs.getToolTipReshowDelay();	}
	public static int getToolTipReshowSubmitDelay()
	{	return prefs.getToolTipReshowSubmitDelay();	}
	public static Point getToolTipOffset()
	{	return prefs.getToolTipOffset();	}
}
