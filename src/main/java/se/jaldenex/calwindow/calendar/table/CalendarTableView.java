/*
 * Lays out a drawing canvas with a vertical scroll bar on the right and a horizontal one along the
 * bottom, using the nested layout manager, and forwards blur, unblur, repaint and model updates to
 * all three children. Mouse wheel events become a call to scroll on one of the two scroll bar
 * sets: shift picks horizontal, ctrl and alt pick the step size, and on macOS the chosen
 * orientation stays locked until the wheel has been quiet for 500 ms. A click on the panel moves
 * keyboard focus to the controller.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.window.TimeEditModifier;

public class CalendarTableView extends JPanel implements MouseListener,
		MouseWheelListener, ComponentListener, ActionListener {

	private static final long serialVersionUID = -2174694611303472017L;

	//==========================================================================
	// internal graphics
	//==========================================================================

	protected static Object CENTER = new Integer(0);
	protected static Object SOUTH = new Integer(1);
	protected static Object EAST = new Integer(2);

	private CalendarTable controller;
	private CalendarTableModel model;
	private CalendarTableCanvas canvas;
	private CalendarTableScrollBars vertical, horizontal;

	private JLayeredPane layeredPane;
	private CalendarTableGlassPane glassPane;

	/**
	 * Single-shot timer that is restarted on every macOS wheel event; when it fires,
	 * actionPerformed clears verticalWheelLock.
	 */
	private final Timer wheelLockTimer = new Timer(500, this);
	/**
	 * Null means no orientation is locked; TRUE locks vertical scrolling and FALSE locks
	 * horizontal scrolling until the timer fires.
	 */
	private Boolean verticalWheelLock = null;

	//==========================================================================
	// constructor/destructor
	//==========================================================================

	public CalendarTableView(final CalendarTable controller, final CalendarTableModel model, final Color backgroundColor) {
		this.controller = controller;
		this.model = model;

		setFocusable(false);
		// The panel is opaque only when a background color is given; otherwise it stays
		// transparent so the container behind it shows through.
		setOpaque(backgroundColor != null);
		if (backgroundColor != null)
			setBackground(backgroundColor);
		setLayout(new AreaViewLayout());

		this.canvas = new CalendarTableCanvas(this.controller, this.model);
		this.vertical = new CalendarTableScrollBars(true, this, this.controller, this.model);
		this.horizontal = new CalendarTableScrollBars(false, this, this.controller, this.model);
		// The constraint objects route each child to its slot in AreaViewLayout, so the canvas
		// fills the space the scroll bars leave.
		this.add(this.canvas, CalendarTableView.CENTER);
		this.add(this.vertical, CalendarTableView.EAST);
		this.add(this.horizontal, CalendarTableView.SOUTH);
		this.addMouseWheelListener(this);
		this.addMouseListener(this);
		// Without this the timer would fire every 500 ms and keep clearing a lock that should last
		// until the wheel stops.
		this.wheelLockTimer.setRepeats(false);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	public void componentResized(final ComponentEvent e) {
		this.canvas.setSize(this.layeredPane.getSize());
		this.glassPane.setSize(this.layeredPane.getSize());
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	public void componentMoved(final ComponentEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	public void componentShown(final ComponentEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	public void componentHidden(final ComponentEvent e) {
	}

	public void free() {
		// The timer is stopped first so it cannot call actionPerformed after the references below
		// have been cleared.
		this.wheelLockTimer.stop();
		this.controller = null;
		this.model = null;
		this.canvas.free();
		this.canvas = null;
		this.vertical.free();
		this.horizontal.free();
	}

	//==========================================================================
	// public interface
	//==========================================================================

	public CalendarTable getController() {
		return this.controller;
	}

	public void blur() {
		this.vertical.blur();
		this.horizontal.blur();
		this.canvas.blur();
	}

	public void unblur() {
		this.vertical.unblur();
		this.horizontal.unblur();
		this.canvas.unblur();
	}

	public void repaintView() {
		this.vertical.repaint();
		this.horizontal.repaint();
		this.canvas.repaint();
	}

	// this displays that the view has been resized and that the scrollbars has to
	// be re-thumbed.
	public void setResized() {
		this.vertical.setResized();
		this.horizontal.setResized();
	}

	public CalendarTableCanvas getCanvas() {
		return this.canvas;
	}

	public void setTopLeftImage(final Image image) {
		this.canvas.setTopLeftImage(image);
	}

	// this displays that the model has been refreshed and that the view has to
	// recalculate its size.
	public void updateModel(final CalendarTableViewModel model) {
		// All three children get the same view model, and invalidate then marks the layout stale
		// so the next validation reruns layoutContainer with the new preferred sizes.
		this.vertical.updateModel(model);
		this.horizontal.updateModel(model);
		this.canvas.updateModel(model);
		invalidate();
	}

	//==========================================================================
	// implementation of MouseListener
	//==========================================================================

	public void mouseClicked(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		this.controller.requestFocusInWindow();
	}

	public void mousePressed(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	public void mouseReleased(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	public void mouseEntered(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	public void mouseExited(final MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	//==========================================================================
	// implementation of MouseWheelListener
	//==========================================================================

	public void mouseWheelMoved(final MouseWheelEvent event) {
		// On macOS, isMac changes both how the modifiers are read and whether the orientation lock
		// below is used.
		final boolean isMac = OperatingSystem.getInstance().isMacintosh();
		final TimeEditModifier modifiers = new TimeEditModifier(isMac, event);
		boolean scrollVertical;
		// bars: the scrollbars to scroll with
		// modifier: 0=no additional, 1=alt, 2=ctrl, 3=ctrl&alt
		// scrollVertical: true=vertical, false=horizontal
		// direction: -1 or 1 by the sign of the units to scroll
		CalendarTableScrollBars bars = null;

		// Example: the first event without shift locks vertical scrolling, so pressing shift 200
		// ms later still scrolls vertically; only after 500 ms with no wheel events does shift
		// switch to horizontal.
		if (isMac) {
			// on macintosh the scroll orientation is locked while wheel events
			// keep arriving; the timer releases the lock 500ms after the last one.

			// the timer is expired, so the last locked scrollmode does not exist anymore.
			// this makes it possible to once again toggle between vertical/horizontal
			if (this.verticalWheelLock == null) {
				// lock mode to vertical, if shift is not pressed, i.e. scroll vertically
				// if shift is pressed, scroll horizontally
				this.verticalWheelLock = new Boolean(!modifiers.isShiftClick());
			}

			if (this.wheelLockTimer.isRunning()) {
				// Restarting resets the full 500 ms delay, so the lock lasts as long as events
				// keep arriving.
				this.wheelLockTimer.restart();
			} else {
				this.wheelLockTimer.start();
			}

			// set orientation based on the locked state
			scrollVertical = this.verticalWheelLock.booleanValue();
		} else {
			scrollVertical = !modifiers.isShiftClick();
		}

		// If the model has no scroll bars for the chosen orientation, bars stays null and the
		// event is ignored.
		if (scrollVertical) {
			if (this.model.hasVerticalScrollbars()) {
				bars = this.vertical;
			}
		} else {
			if (this.model.hasHorizontalScrollbars()) {
				bars = this.horizontal;
			}
		}

		if (bars != null) {
			int modifier;
			// Ctrl plus alt is tested first; otherwise the ctrl-only branch would catch it and
			// return 2 instead of 3.
			if (modifiers.isCtrlClick() && modifiers.isAltClick()) {
				modifier = 3;
			} else if (modifiers.isCtrlClick()) {
				modifier = 2;
			} else if (modifiers.isAltClick()) {
				modifier = 1;
			} else {
				modifier = 0;
			}

			int direction = 0;
			// On macOS zero units scroll nothing, while elsewhere zero counts as direction 1; for
			// example, getUnitsToScroll of -3 gives -1 on both.
			if (OperatingSystem.getInstance().isMacintosh()) {
				if (event.getUnitsToScroll() < 0) {
					direction = -1;
				} else if (event.getUnitsToScroll() > 0) {
					direction = 1;
				} else {
					direction = 0;
				}
			} else {
				if (event.getUnitsToScroll() < 0) {
					direction = -1;
				} else {
					direction = 1;
				}
			}

			if (direction != 0) {
				CalendarTableScrollBar bar = null;
				// When the event came from a scroll bar, that bar is passed to scroll; for events
				// on the panel itself, null is passed.
				if (event.getSource() instanceof CalendarTableScrollBar) {
					bar = (CalendarTableScrollBar) event.getSource();
				}
				// The third argument is true for unit scrolling and false for block scrolling.
				bars.scroll(bar, modifier, event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL, direction);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent event) {
		if (event.getSource() == this.wheelLockTimer) {
			// if the timer hits, the currently locked scrollmode no longer holds.
			this.verticalWheelLock = null;
		}
	}

	//==========================================================================
	// Layout Manager
	//==========================================================================

	protected class AreaViewLayout implements LayoutManager2 {

		/**
		 * Each slot holds at most one component, and adding with the same constraint replaces the
		 * earlier one.
		 */
		private Component center, south, east;

		public AreaViewLayout() {
			this.center = null;
			this.south = null;
			this.east = null;
		}

		public void addLayoutComponent(final String name, final Component component) {
			// The name string never equals the Integer keys, so components added by name always go
			// to the center slot.
			addLayoutComponent(component, name);
		}

		public void addLayoutComponent(final Component component, final Object constraints) {
			if (CalendarTableView.SOUTH.equals(constraints)) {
				this.south = component;
			} else if (CalendarTableView.EAST.equals(constraints)) {
				this.east = component;
			} else { // or default CalendarTableView.CENTER
				this.center = component;
			}
		}

		public void removeLayoutComponent(final Component component) {
			// Only the slot that holds this exact component is cleared; a component that is not
			// held by any slot changes nothing.
			if (this.south == component)
				this.south = null;
			else if (this.east == component)
				this.east = null;
			else if (this.center == component)
				this.center = null;
		}

		public Dimension maximumLayoutSize(final Container target) {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		/**
		 * The center adds nothing to the preferred size, so it comes only from scroll bar
		 * thickness: the east width and the south height.
		 */
		public Dimension preferredLayoutSize(final Container parent) {
			final Dimension preferredSize = new Dimension(0, 0);
			if (this.east != null) {
				preferredSize.width = this.east.getPreferredSize().width;
			}
			if (this.south != null) {
				preferredSize.height = this.south.getPreferredSize().height;
			}

			return preferredSize;
		}

		public Dimension minimumLayoutSize(final Container parent) {
			return new Dimension(0, 0);
		}

		public float getLayoutAlignmentX(final Container target) {
			return 0.5f;
		}

		public float getLayoutAlignmentY(final Container target) {
			return 0.5f;
		}

		public void invalidateLayout(final Container target) {
		}

		public void layoutContainer(final Container target) {
			final Dimension targetSize = target.getSize();
			final Insets targetInsets = target.getInsets();

			final int left = targetInsets.left;
			final int top = targetInsets.top;
			// Insets are subtracted on both sides; for example, a 400 x 300 target with 2-pixel
			// insets gives a 396 x 296 area starting at (2, 2).
			final int width = targetSize.width - targetInsets.left - targetInsets.right;
			final int height = targetSize.height - targetInsets.top - targetInsets.bottom;

			// Hidden or missing components get no bounds and take no space, so the center grows
			// into their area.
			final boolean c = this.center != null && this.center.isVisible();
			final boolean e = this.east != null && this.east.isVisible();
			final boolean s = this.south != null && this.south.isVisible();
			final int eWidth = e ? this.east.getPreferredSize().width : 0;
			final int sHeight = s ? this.south.getPreferredSize().height : 0;
			// Example without insets: a 400 x 300 target with a 16-pixel east width and south
			// height gives a center of 384 x 284, the east bar at x 384 with height 284, and the
			// south bar at y 284 with width 384, leaving the 16 x 16 bottom-right corner empty.
			final int pWidth = width - eWidth;
			final int pHeight = height - sHeight;

			if (c)
				this.center.setBounds(left, top, pWidth, pHeight);
			if (e)
				this.east.setBounds(left + pWidth, top, eWidth, pHeight);
			if (s)
				this.south.setBounds(left, top + pHeight, pWidth, sHeight);
		}
	}
}
