/*
 * Supplies fixed mouse and tooltip settings: click delays, drag distance and scroll timeout are
 * constants, while the tooltip delays are read once from Swing's shared ToolTipManager when the
 * class is initialized. Later changes to that manager are not reflected here.
 */
package se.jaldenex.preferences.mouse;

import java.awt.Point;

import javax.swing.ToolTipManager;

public class MouseDefaultPrefs implements MousePrefs {
	private static final int SINGLE_CLICK_DELAY = 300;
	private static final int DOUBLE_CLICK_DELAY = 300;
	private static final int MINIMUM_DRAG_DISTANCE = 5;
	private static final int SCROLL_UPDATE_TIMEOUT	= 500;
	private static final int TOOL_TIP_INITIAL_DELAY = ToolTipManager.sharedInstance().getInitialDelay();
	/**
	 * Scaled to 2.5 times the Swing value using integer arithmetic; multiplying first keeps the
	 * half, e.g. 25*3/10 = 7 where 25/10*3 would give 6.
	 */
	private static final int TOOL_TIP_DISMISS_DELAY = 25*ToolTipManager.sharedInstance().getDismissDelay()/10;
	private static final int TOOL_TIP_RESHOW_DELAY = 25*ToolTipManager.sharedInstance().getReshowDelay()/10;
	private static final int TOOL_TIP_RESHOW_SUBMIT_DELAY = 500;
	/**
	 * getToolTipOffset returns this same instance on every call, so a caller that moves it changes
	 * the offset for all later callers.
	 */
	private static final Point TOOL_TIP_OFFSET = new Point(0,20);

	
	public int getSingleClickDelay() {
		return SINGLE_CLICK_DELAY;
	}

	public int getDoubleClickDelay() {
		return DOUBLE_CLICK_DELAY;
	}

	public int getMinimumDragDistance() {
		return MINIMUM_DRAG_DISTANCE;
	}
	
	public int getScrollUpdateTimeout() {
		return SCROLL_UPDATE_TIMEOUT;
	}

	public int getToolTipInitialDelay() {
		return TOOL_TIP_INITIAL_DELAY;
	}

	public int getToolTipDismissDelay() {
		return TOOL_TIP_DISMISS_DELAY;
	}

	public int getToolTipReshowDelay() {
		return TOOL_TIP_RESHOW_DELAY;
	}

	public int getToolTipReshowSubmitDelay() {
		return TOOL_TIP_RESHOW_SUBMIT_DELAY;
	}
	
	public Point getToolTipOffset() {
		return TOOL_TIP_OFFSET;
	}

}
