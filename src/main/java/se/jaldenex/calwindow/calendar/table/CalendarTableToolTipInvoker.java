package se.jaldenex.calwindow.calendar.table;

/**
 * Callback for CalendarTableToolTip. When getImmediateToolTip returns null, invokeDelayedToolTip
 * is called, and the answer must come back through setToolTip with an equal object or it is
 * dropped.
 */
public interface CalendarTableToolTipInvoker {

	//==========================================================================
	// Component Description
	//==========================================================================

	/**
	 * TOOL TIP INVOKER<br>
	 * When mouse events occurs to the CalendarTableToolTip then it will map it
	 * to some object and try to get its tip. If no immediate tip is available
	 * then this interface will tell the implementing class to deliver the tip
	 * later through setToolTip().
	 */

	/**
	 * Gets a tooltip text immediately for the object mapped to the current
	 * CalendarTableToolTip's point on screen.
	 * 
	 * @return The tool tip to use. Or <code>null</code> if there is no
	 *         immediate toolTip.
	 * @param object The object mapped for the mouse position.
	 */
	String getImmediateToolTip(Object object);

	/**
	 * Will be called after the CalendarTableToolTip failed to show the required
	 * tip immediately. The CalendarTableToolTip will wait for a setToolTip()
	 * with that object to come.
	 * 
	 * @param object The object mapped for the mouse position.
	 */
	void invokeDelayedToolTip(Object object);

}
