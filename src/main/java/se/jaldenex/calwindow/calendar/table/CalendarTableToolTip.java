package se.jaldenex.calwindow.calendar.table;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.StringReader;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.preferences.MousePreferences;

/**
 * Shows table tool tips in a shared popup. It has three modes: invisible, visible and reshow. In
 * reshow mode a newly hovered object gets its tip after the short reshow delay instead of the
 * initial delay. Mouse events that land on the tip itself are forwarded to the parent.
 */
public class CalendarTableToolTip implements ActionListener, MouseListener, MouseMotionListener {

	//==========================================================================
	// internal graphics
	//==========================================================================

	private final static int MODE_INVISIBLE = 0;
	private final static int MODE_VISIBLE = 1;
	private final static int MODE_RESHOW = 2;

	private final JComponent parent;
	private final CalendarTableToolTipInvoker invoker;
	private String toolTipText;
	private Popup popup;

	private Object object;
	private Point point;
	private final Timer initialTimer;		// hits when the pause between a movement of the mouse is finished and the tool tip is going to show
	private final Timer dismissTimer;		// hits when the tip text is visible and is going to be hidden
	private final Timer reshowTimer;		// hits when the reshow mode goes down to invisible (delay from dismiss to reshow mode)
	private final Timer reshowDelayTimer;	// hits when a new object is selected in reshow mode (delay until the tip appears)

	private final Point toolTipOffset;
	private final JToolTip toolTip;

	private int mode;

	private boolean enabled;

	//==========================================================================
	// constructor/destructor
	//==========================================================================

	public CalendarTableToolTip(final JComponent parent, final CalendarTableToolTipInvoker invoker) {
		this.parent = parent;
		this.invoker = invoker;
		this.toolTipText = null;
		this.popup = null;
		this.object = null;
		this.point = new Point(0, 0);
		// All four timers are one-shot and share this listener. actionPerformed tells them apart
		// by identity, so each must stay a distinct instance.
		this.initialTimer = new Timer(MousePreferences.getToolTipInitialDelay(), this);
		this.initialTimer.setRepeats(false);
		this.dismissTimer = new Timer(MousePreferences.getToolTipDismissDelay(), this);
		this.dismissTimer.setRepeats(false);
		this.reshowTimer = new Timer(MousePreferences.getToolTipReshowDelay(), this);
		this.reshowTimer.setRepeats(false);
		this.reshowDelayTimer = new Timer(MousePreferences.getToolTipReshowSubmitDelay(), this);
		this.reshowDelayTimer.setRepeats(false);
		this.toolTipOffset = MousePreferences.getToolTipOffset();
		this.toolTip = new JToolTip();
		this.toolTip.setComponent(this.parent);
		// The popup covers part of the parent, so events on the tip are relayed back through
		// dispatchMouseEvent.
		this.toolTip.addMouseListener(this);
		this.toolTip.addMouseMotionListener(this);
		this.mode = MODE_INVISIBLE;
		this.enabled = true;
	}

	public void free() {
	}

	//==========================================================================
	// public interface
	//==========================================================================

	/**
	 * If enable it will react to ToolTips (thats in the interface) if it is not
	 * enabled it will not react and not show ToolTips (and disable all timers).
	 * 
	 * @param enabled Set this CalendarTableToolTip to be enabled or disabled
	 */
	public void setEnabled(final boolean enabled) {
		// Acts only on a real change. Disabling stops every timer and forgets the object, and
		// setToolTip ignores replies while disabled.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (!this.enabled) {
				this.initialTimer.stop();
				this.dismissTimer.stop();
				this.reshowTimer.stop();
				this.reshowDelayTimer.stop();
				hide(true);
				this.object = null;
			}
		}
	}

	/**
	 * call this when a MouseEvent arrives to ToolTip to be reset and watch
	 * forward. If there is a delayed tip to show it will start the timer to show
	 * it. When the mouse moves to another object while a tip is visible or in
	 * reshow mode, an immediate tip for the new object is shown directly.
	 * 
	 * @param object An object used to identify what the mouse is over; compared
	 *          with the current object to detect a change. Can be null as well
	 * @param x The X position of the mouse (in the toolTip's parent coordinates)
	 * @param y The Y position of the mouse (in the toolTip's parent coordinates)
	 */
	public void mouseMoved(final Object object, final int x, final int y) {
		// While disabled the object and point are not updated either.
		if (this.enabled) {
			if (this.mode == MODE_INVISIBLE) {
				// if not visible then just reset timer and stop reshow delay timer
				this.initialTimer.stop();
				this.reshowDelayTimer.stop();
				this.object = object;
				this.point.x = x;
				this.point.y = y;
				// A null object means nothing is under the mouse, so no timer is started.
				if (this.object != null)
					this.initialTimer.start();
			} else if (this.mode == MODE_RESHOW) {
				// if reshow mode then start the reshow delay and store point
				this.reshowDelayTimer.stop();
				this.object = object;
				this.point.x = x;
				this.point.y = y;
				if (this.object != null) {
					final String immediateToolTip = this.invoker.getImmediateToolTip(this.object);
					if (immediateToolTip != null)
						setToolTip(this.object, immediateToolTip);
					else
						this.reshowDelayTimer.start();
				}
			} else {
				// if not the old object then hide then set new point and reset timer
				if (!equals(this.object, object)) {
					// Reached only for a different object. Moving within the same object leaves
					// the tip, its position and its dismiss countdown untouched.
					this.dismissTimer.stop();
					this.object = object;
					this.point.x = x;
					this.point.y = y;
					if (this.object != null) {
						// if there is a immediate tip the show it directly without the reshow timer
						final String immediateToolTip = this.invoker.getImmediateToolTip(this.object);
						if (immediateToolTip != null) {
							setToolTip(this.object, immediateToolTip);
						} else {
							// hide(false) enters reshow mode, so the delayed tip for the new
							// object comes after the reshow submit delay rather than the initial
							// delay.
							hide(false);
							this.reshowDelayTimer.start();
						}
					} else {
						hide(false);
					}
				}
			}
		}
	}

	/**
	 * clears the state of this tool tip and returns to "not viewing" mode.
	 */
	public void clear() {
		// Does nothing while disabled; setEnabled(false) has already done the same reset.
		if (this.enabled) {
			this.initialTimer.stop();
			this.dismissTimer.stop();
			this.reshowTimer.stop();
			this.reshowDelayTimer.stop();
			hide(true);
			this.object = null;
		}
	}

	/**
	 * sets a tool tip right away to be shown instead of going for the initial
	 * timer. This will only happen if Enabled. If the Object is different from
	 * the current Object then this will do nothing.
	 * 
	 * @param object An object used to identify what the mouse is over; compared
	 *          with the current object. Can be null as well
	 * @param text The text to show as tool tip.
	 */
	public void setToolTip(final Object object, final String text) {
		// Drops text for an object the mouse has already left. A null object matches only a null
		// current object.
		if (this.enabled && equals(this.object, object)) {
			this.toolTipText = toHtml(text);
			show();
		}
	}

	//==========================================================================
	// internal functions
	//==========================================================================

	private void show() {
		// The text is null only before the first setToolTip; toHtml always returns non-null text.
		if (this.toolTipText != null) {
			final Point point = new Point(this.point.x, this.point.y);
			// Popups are placed in screen coordinates, so a copy of the stored parent-relative
			// point is converted. The stored point itself is left unchanged.
			SwingUtilities.convertPointToScreen(point, this.parent);
			this.toolTip.setTipText(this.toolTipText);
			// The previous popup is hidden before a new one is taken from the shared factory, so
			// only one tip is on screen.
			if (this.popup != null)
				this.popup.hide();
			this.popup = PopupFactory.getSharedInstance().getPopup(this.parent, this.toolTip, point.x + this.toolTipOffset.x, point.y + this.toolTipOffset.y);
			this.popup.show();
			this.mode = MODE_VISIBLE;
			this.dismissTimer.start();
		}
	}

	/**
	 * reInitialize true returns to invisible mode. False enters reshow mode, and starts the reshow
	 * timer that later drops back to invisible only if a popup was showing.
	 */
	private void hide(final boolean reInitialize) {
		if (this.popup != null) {
			this.popup.hide();
			this.popup = null;
			if (!reInitialize)
				this.reshowTimer.start();
		}
		if (reInitialize)
			this.mode = MODE_INVISIBLE;
		else
			this.mode = MODE_RESHOW;
	}

	//==========================================================================
	// implementation of ActionListener (for delay timer)
	//==========================================================================

	/**
	 * When the initial timer hits then the tool tip is shown. When the dismiss
	 * timer hits the tip is hidden right away. When the reshow timer hits then
	 * the reshow mode is dropped. When the reshow delay timer hits then a new
	 * Object will be shown (by tool tip invoking the needed event again).
	 * 
	 * @param event The ActionEvent fired by a Timer
	 */
	public void actionPerformed(final ActionEvent event) {
		// Sources are compared by identity because all four timers share this listener.
		if (event.getSource() == this.initialTimer) {
			if (this.object != null) {
				final String immediateToolTip = this.invoker.getImmediateToolTip(this.object);
				// An immediate tip is shown at once. Otherwise the invoker is asked, and it must
				// answer through setToolTip with an equal object.
				if (immediateToolTip != null)
					setToolTip(this.object, immediateToolTip);
				else
					this.invoker.invokeDelayedToolTip(this.object);
			}
		} else if (event.getSource() == this.dismissTimer) {
			hide(true);
		} else if (event.getSource() == this.reshowTimer) {
			// Only reshow mode falls back. If a tip was shown again meanwhile, visible mode is
			// kept.
			if (this.mode == MODE_RESHOW)
				this.mode = MODE_INVISIBLE;
		} else if (event.getSource() == this.reshowDelayTimer) {
			if (this.object != null)
				this.invoker.invokeDelayedToolTip(this.object);
		}
	}

	//==========================================================================
	// implementation of MouseListener (transfer to parent)
	//==========================================================================

	public void mouseClicked(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	public void mouseEntered(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	public void mouseExited(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	public void mousePressed(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	public void mouseReleased(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	//==========================================================================
	// implementation of MouseMotionListener (transfer to parent)
	//==========================================================================

	public void mouseDragged(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	public void mouseMoved(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		dispatchMouseEvent(event);
	}

	/**
	 * Events on the tip are converted to parent coordinates and re-sent with the parent as source,
	 * so the table handles them as its own. Once the pointer is outside the parent's bounds, the
	 * tip is hidden into reshow mode.
	 */
	private void dispatchMouseEvent(final MouseEvent event) {
		final Point point = SwingUtilities.convertPoint(this.toolTip, event.getX(), event.getY(), this.parent);
		if (this.parent.contains(point.x, point.y)) {
			// this will re-dispatch to the table.
			final MouseEvent event2 = new MouseEvent(this.parent, event.getID(), event.getWhen(), event.getModifiers(), point.x, point.y, event.getClickCount(),
					event.isPopupTrigger());
			this.parent.dispatchEvent(event2);
		} else {
			// when it does not contain the point then hide the tooltip
			hide(false);
		}
	}

	//==========================================================================
	// internal objects
	//==========================================================================

	private static boolean equals(final Object object1, final Object object2) {
		// Null-safe equality: two nulls are equal, null and non-null are not, otherwise the first
		// object's equals decides.
		if (object1 == null || object2 == null)
			return object1 == null && object2 == null;
		else
			return object1.equals(object2);
	}

	//==========================================================================
	// internal methods
	//==========================================================================

	// converts the plain tip text to html: tab separated lines become table
	// rows, a line "\-" becomes a horizontal rule, other lines are joined with <br>
	private static String toHtml(final String string) {
		final StringBuilder buf = new StringBuilder();
		String str = string;
		if (str != null) {
			str = trim(str);
			// & must be escaped first, or the entities produced by the next replacements would be
			// escaped twice; "a<b" becomes "a&lt;b".
			str = str.replaceAll("&", "&amp;");
			str = str.replaceAll("<", "&lt;");
			str = str.replaceAll(">", "&gt;");
			str = str.replaceAll("\"", "&quot;");

			// create a buffered reader on the stream
			final BufferedReader reader = new BufferedReader(new StringReader(str));

			// read all data:
			boolean insertBreak = false;
			boolean insertTable = false;

			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Any line containing a tab becomes a table row. Consecutive rows share one
					// table, which a line without a tab or the end of the text closes.
					if (line.indexOf('\t') != -1) {
						// split drops trailing empty strings, so "a\tb\t" gives two cells, not
						// three.
						final String[] tokens = line.split("\\t");
						if (tokens != null) {
							if (!insertTable) {
								insertTable = true;
								buf.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
							}
							buf.append("<tr>");
							// A spacer cell precedes each cell: one nbsp before the first and two
							// between cells. Each row ends with one more spacer, so "a\tb" gives
							// five cells.
							for (int i = 0; i < tokens.length; i++) {
								if (i != 0)
									buf.append("<td>&nbsp;&nbsp;</td>");
								else
									buf.append("<td>&nbsp;</td>");
								String token = tokens[i];
								if (token == null)
									token = "";
								// Inside cells, the two characters backslash-n become a real
								// newline, and a double backslash becomes a single one.
								token = token.replaceAll("\\\\n", "\n");
								token = token.replaceAll("\\\\\\\\", "\\\\");
								token = trim(token);
								buf.append("<td valign=\"top\">" + token + "</td>");
							}
							buf.append("<td>&nbsp;</td></tr>");
							// A row resets insertBreak, so the next plain line starts without a
							// <br>.
							insertBreak = false;
						}
					} else {
						if (insertTable) {
							insertTable = false;
							buf.append("</table>");
						}
						// A line consisting of exactly backslash-dash becomes a rule. Like a row,
						// it suppresses the break before the following line.
						if (line.equals("\\-")) {
							buf.append("<hr width=\"100%\">");
							insertBreak = false;
						} else {
							if (insertBreak)
								buf.append("<br>");
							insertBreak = true;
							// Spaces become nbsp so runs of spaces keep their width. Each line is
							// padded with one nbsp on each side.
							line = line.replaceAll(" ", "&nbsp;");
							line = line.replaceAll("\\\\\\\\", "\\\\");
							line = "&nbsp;" + line + "&nbsp;";
							buf.append(line);
						}
					}
				}
			} catch (final Exception e) {
				// ignored
			}
			// Closes a table still open at the end of the text.
			if (insertTable) {
				insertTable = false;
				buf.append("</table>");
			}
		}
		// Null text gives "<html></html>".
		return "<html>" + buf.toString() + "</html>";
	}

	/**
	 * Normalizes \r\n and \r to \n, then strips surrounding whitespace and blank lines; "\r\n  a
	 * \r\n\r\n" becomes "a".
	 */
	private static String trim(String str) {
		str = str.replaceAll("\r\n", "\n");
		str = str.replaceAll("\r", "\n");
		str = str.trim();
		while (str.startsWith("\n"))
			str = str.substring(1).trim();
		while (str.endsWith("\n"))
			str = str.substring(0, str.length() - 1).trim();
		return str;
	}

}
