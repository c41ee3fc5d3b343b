/*
 * Lays out two child components either one above the other or side by side, split by a weight,
 * with a 4-pixel divider strip between them that the user can drag to change the split. Each child
 * is either another CalendarArea or a CalendarTableView leaf, so nested areas form a tree of
 * splits. The inner SplitAreaLayout holds the weight, the two child slots and the divider
 * rectangle computed on each layout pass. The mouse handlers and paintComponent read that
 * rectangle. When a drag completes, the new weight goes into the layout, the panel is revalidated,
 * and the root area walks the whole tree to give the Calendar every table's bounds in a fixed
 * 10000 by 10000 space.
 */
package se.jaldenex.calwindow.calendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.calwindow.calendar.table.CalendarTableView;
import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.preferences.MousePreferences;

/**
 * Container. 2 x Containers or 1 Container + 1 CalendarTableView.
 *
 * Container layout and handling of input for splitting operations.
 */
public class CalendarArea extends JPanel implements MouseListener,
														    MouseMotionListener {

	private static final long serialVersionUID = -8570033118066189872L;

	// Fixed width and height for resize/split operations.
	private static final int MAX_TABLE_AREA_SIZE = 10000;

	private static final double DEFAULT_WEIGHT = 0.5;
	private static final int BORDER_SIZE = 1;			// number of pixels
	/**
	 * The divider strip is BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE = 4 pixels thick; only its two
	 * outer 1-pixel lines are painted, so the middle 2 pixels show the background.
	 */
	private static final int DIVIDER_SIZE = 2;		// number of pixels

	/**
	 * SplitAreaLayout maps an orientation of 0 to VERTICAL_SPLIT and every other value to
	 * HORIZONTAL_SPLIT.
	 */
	public static final int VERTICAL_SPLIT = 0;			// top-bottom
	public static final int HORIZONTAL_SPLIT = 1;		// left-right

	/**
	 * These are Integer objects rather than ints so that add(component, constraint) resolves to
	 * add(Component, Object) and reaches addLayoutComponent as a constraint; with int constants
	 * the call would resolve to add(Component, int) and be taken as a child index instead.
	 */
	protected static final Integer TOP_LEFT_COMPONENT = 0;
	protected static final Integer BOTTOM_RIGHT_COMPONENT = 1;

	private CalendarWindow window;
	private Calendar calendar;

	private final Color dividerBorderLineColor;
	private final SplitAreaLayout layout;
	
	/**
	 * Written by the constructor and setWeight only; mouseReleased writes the new weight straight
	 * into the layout, so layout.getWeight() is the value used for layout and bounds.
	 */
	private double weight;
	/**
	 * Where a press landed on the divider, or null when the last press missed it; mouseReleased
	 * changes the split only while this is non-null.
	 */
	private Point mousePressed;
	/**
	 * Resize cursor picked at the last press on the divider; it is kept afterwards and applied
	 * again on release.
	 */
	private Cursor cursor;

	/**
	 * The window must be non-null because its colour preferences are read at once; a null
	 * background keeps the panel's default.
	 */
	public CalendarArea(CalendarWindow window, Calendar calendar, int orientation, Color background) {
		this.window = window;
		this.calendar = calendar;
		dividerBorderLineColor = this.window.getColorPrefs().getBorderLineColor();
		weight = DEFAULT_WEIGHT;		// 50% 50%
		layout = new SplitAreaLayout(orientation, weight);
		setOpaque(true);
		if(background != null) {
			setBackground(background);
		}
		setLayout(layout);
		mousePressed = null;
		cursor = null;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Our resources are freed. All CalendarArea children are also freed.
	 *
	 * Use before destruction.
	 */
	public void free() {
		window = null;
		calendar = null;
		mousePressed = null;
		cursor = null;
		// Child areas are freed before layout.free() because that call clears the slots this loop
		// reads; empty slots are null, fail the instanceof test and are skipped.
		for(Component c : layout.getContainerComponents()) {
			if(c instanceof CalendarArea) {
				((CalendarArea) c).free();
			}
		}
		layout.free();
	}
	
	/**
	 * Sets a new contents. Nothing is added unless both components are given.
	 * 
	 * @param topLeft		top or left component
	 * @param bottomRight	bottom or right component
	 */
	public void addComponents(Component topLeft, Component bottomRight) {
		// If either argument is null the layout slots are left exactly as they were.
		if(topLeft != null && bottomRight != null) {
			this.add(topLeft, TOP_LEFT_COMPONENT);
			this.add(bottomRight, BOTTOM_RIGHT_COMPONENT);
		}
	}
	
	// Weight [0.0 -> 1.0]
	public void setWeight(double weight) {
		// Expected in [0.0, 1.0]; takes effect at the next layoutContainer, so callers must
		// revalidate to see it.
		this.weight = weight;
		layout.setWeight(this.weight);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Start dragging
		Rectangle r = layout.getDividerBounds();
		Point p = e.getPoint();
		// dividerBounds stays null until the first layout pass with both children present, so
		// presses before then never start a drag.
		if((p != null) && (r != null) && r.contains(p)) {
			mousePressed = p;
			if(layout.getOrientation() == VERTICAL_SPLIT) {
				cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			}
			else {
				cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			}
			setCursor(cursor);
		}
		else {
			// A press away from the divider clears any earlier drag start, so the matching release
			// changes nothing.
			mousePressed = null;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// While dragging, set the cursor on the component under the mouse:
		// the drag cursor inside this area, the default cursor outside it.
		try {
			Point p = e.getPoint();
			// Inside the area the component under the pointer gets the drag cursor. Outside it,
			// the lookup uses out-of-range coordinates, and any exception from the lookup or
			// setCursor is swallowed, ending this event.
			if((p != null) && (cursor != null)
					&& (p.x >= 0) && (p.y >= 0)
					&& (p.x < getWidth()) && (p.y < getHeight())) {
				SwingUtilities.getDeepestComponentAt(this, p.x, p.y).setCursor(cursor);
			}
			else {
				SwingUtilities.getDeepestComponentAt(this, p.x, p.y).setCursor(Cursor.getDefaultCursor());
			}
		} catch(Exception ex) {
			// we're done here
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Resize
		if(cursor != null) {
			setCursor(cursor);
		}
		// Release and check if changed
		Point p = e.getPoint();
		// A release outside the area's bounds, or one that follows a press that missed the
		// divider, leaves the split unchanged.
		if((mousePressed != null) && (p != null)
				&& (p.x >= 0) && (p.y >= 0)
				&& (p.x < getWidth()) && (p.y < getHeight())) {
			boolean redo = true;
			double newWeight = 0;
			if(layout.getOrientation() == VERTICAL_SPLIT) {
				// The new weight is the release position as a fraction of the full height: a
				// release at y = 100 in a 400-pixel-high area gives 0.25. A move shorter than the
				// minimum drag distance counts as a click, and the layout keeps its weight.
				if(Math.abs(mousePressed.y - p.y) >= MousePreferences.getMinimumDragDistance()) {
					newWeight = p.y / (double) getHeight();
				}
				else {
					redo = false;
				}
			}
			else {
				if(Math.abs(mousePressed.x - p.x) >= MousePreferences.getMinimumDragDistance()) {
					newWeight = p.x / (double) getWidth();
				}
				else {
					redo = false;
				}
			}
			if(redo) {
				// Order matters: the layout gets the weight first, then revalidate schedules the
				// re-layout, and doEvent recomputes table bounds from that same weight.
				layout.setWeight(newWeight);
				// Update the layout
				revalidate();
				// Request focus (don't get it automatically)
				calendar.requestFocusInWindow();
				// Send the new table bounds to the calendar
				doEvent();
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Request focus (don't get it automatically)
		calendar.requestFocusInWindow();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Hover feedback only: this shows the resize cursor over the divider but does not start a
		// drag.
		setCursor(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		setCursor(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Reset cursor
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Shared by mouseEntered and mouseMoved; the shape depends on orientation, N_RESIZE for a
	 * top-bottom split and W_RESIZE for a left-right split.
	 */
	private void setCursor(MouseEvent e) {
		Rectangle r = layout.getDividerBounds();
		Point p = e.getPoint();
		// Change cursor
		if((p != null) && (r != null) && r.contains(p)) {
			if(layout.getOrientation() == VERTICAL_SPLIT) {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
			}
			else {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			}
		}
		else {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Call UI Delegate to paint Container
		super.paintComponent(g);
		// Paint our rectangle (divider)
		Rectangle r = layout.getDividerBounds();
		// Nothing is drawn before the first complete layout pass, because the divider rectangle is
		// still null until then.
		if(r != null) {
			g.setColor(dividerBorderLineColor);
			if(layout.getOrientation() == VERTICAL_SPLIT) {
				// Draw horizontal lines
				g.fillRect(r.x, r.y, r.width, BORDER_SIZE);
				// The second line is on the last pixel row of the 4-pixel strip, 3 pixels below
				// the first.
				g.fillRect(r.x, r.y + r.height - BORDER_SIZE, r.width, BORDER_SIZE);
			}
			else {
				// Draw vertical lines
				g.fillRect(r.x, r.y, BORDER_SIZE, r.height);
				g.fillRect(r.x + r.width - BORDER_SIZE, r.y, BORDER_SIZE, r.height);
			}
		}
	}

	/**
	 * Splits the given bounds by the weight and recurses into child areas,
	 * collecting the id and bounds of every leaf table.
	 * 
	 * @param r			Bounds to split
	 * @param cd		collected table ids
	 * @param cdbl		collected table bounds
	 */
	private void calculateBounds(Rectangle r, List<Integer> cd, List<Rectangle> cdbl) {
		// Unlike layoutContainer, no divider width is subtracted here. For example, a vertical
		// split of a 10000-high rectangle with weight 0.3 gives r1 height 3000 and r2 starting at
		// y 3000 with height 7000, so together the two children cover the rectangle exactly.
		Rectangle r1 = new Rectangle(r);
		Rectangle r2 = new Rectangle(r);
		if(layout.getOrientation() == VERTICAL_SPLIT) {
			int y2 = (int) Math.round(r.height * layout.getWeight());
			r1.height = y2;
			int yb2 = r.y + y2;
			r2.y = yb2;
			int hb2 = r.height - y2;
			r2.height = hb2;
		}
		else {		// orientation == HORIZONTAL_SPLIT
			int x2 = (int) Math.round(r.width * layout.getWeight());
			r1.width = x2;
			int xb2 = r.x + x2;
			r2.x = xb2;
			int wb2 = r.width - x2;
			r2.width = wb2;
		}
		// Each slot must hold a CalendarArea or a CalendarTableView; anything else fails the cast.
		// Ids and bounds are added in the same order, top or left subtree first, so both lists
		// stay index-aligned.
		Component[] ctable = layout.getContainerComponents();
		Component c1 = ctable[0];
		Component c2 = ctable[1];
		if(c1 instanceof CalendarArea) {
			CalendarArea cc1 = (CalendarArea) c1;
			cc1.calculateBounds(r1, cd, cdbl);
		}
		else {
			CalendarTableView tv = (CalendarTableView) c1;
			cd.add(new Integer(tv.getController().getId()));
			cdbl.add(new Rectangle(r1));
		}
		if(c2 instanceof CalendarArea) {
			CalendarArea cc2 = (CalendarArea) c2;
			cc2.calculateBounds(r2, cd, cdbl);
		}
		else {
			CalendarTableView tv = (CalendarTableView) c2;
			cd.add(new Integer(tv.getController().getId()));
			cdbl.add(new Rectangle(r2));
		}
	}
	
	// Outermost CalendarArea among our ancestors (or ourselves)
	private CalendarArea getRootArea() {
		// Climbs parents while they are CalendarArea instances and stops at the first parent that
		// is not one, so every area in one tree reports the same root.
		CalendarArea root = this;
		while(true) {
			Container tmp = root.getParent();
			if(tmp instanceof CalendarArea) {
				root = (CalendarArea) tmp;
			}
			else {
				break;
			}
		}
		return root;
	}
	
	private void getResize(List<Integer> cd, List<Rectangle> cdbl) {
		// Get root area
		CalendarArea root = getRootArea();
		// The bounds are computed from the root in a fixed virtual square, not in pixels, so the
		// results do not depend on the current window size.
		Rectangle r = new Rectangle(0, 0, MAX_TABLE_AREA_SIZE, MAX_TABLE_AREA_SIZE);
		root.calculateBounds(r, cd, cdbl);
	}
	
	// Update CalendarDisplay table list
	private void doEvent() {
		// Get list
		List<Integer> ilist = new ArrayList<Integer>();
		// ilist.get(i) is the table id whose bounds are rlist.get(i); the Calendar receives both
		// lists together with the size of the virtual space.
		List<Rectangle> rlist = new ArrayList<Rectangle>();
		getResize(ilist, rlist);
		// Resize the calendar
		calendar.doSplitterResizeEvent(ilist, rlist, MAX_TABLE_AREA_SIZE, MAX_TABLE_AREA_SIZE);
	}

	//**********
	// Support (internal) classes
	//**********

	// Container layout and handling of input for adjusting splitting operations.
	protected class SplitAreaLayout implements LayoutManager2 {

		/**
		 * Final, so a split cannot change its direction after construction.
		 */
		private final int orientation;					// (0=vertical split, 1=horizontal split)

		private double weight;							// [0.0 -> 1.0]

		private Component topLeftComponent;
		private Component bottomRightComponent;
		private Rectangle dividerBounds;				// draggable divider bounds
		
		/**
		 * Creates a SplitAreaLayout.
		 *
		 * @param orientation					(0=vertical split, 1=horizontal split)
		 * @param initialWeight					initial weight [0.0 -> 1.0]
		 */
		public SplitAreaLayout(int orientation, double initialWeight) {
			// Any value other than 0 gives a horizontal (left-right) split.
			if( orientation == 0) {
				this.orientation = VERTICAL_SPLIT;
			}
			else {
				this.orientation = HORIZONTAL_SPLIT;
			}
			this.weight = initialWeight;
			this.topLeftComponent = null;
			this.bottomRightComponent = null;
			this.dividerBounds = null;
		}

		/**
		 * Our resources are freed.
		 *
		 * Use before destruction.
		 */
		public void free() {
			this.topLeftComponent = null;
			this.bottomRightComponent = null;
			this.dividerBounds = null;
		}
		
		/**
		 * @return orientation				(0=vertical split, 1=horizontal split)
		 */
		public int getOrientation() {
			return orientation;
		}
		/**
		 * @return						weight [0.0 -> 1.0]
		 */
		public double getWeight() {
			return weight;
		}
		/**
		 * @param weight					weight [0.0 -> 1.0]
		 */
		public void setWeight(double weight) {
			this.weight = weight;
		}

		@Override
		public void addLayoutComponent(String s, Component c) {
			// The string name is passed on as the constraint; it never equals the Integer
			// TOP_LEFT_COMPONENT, so components added by name always take the bottom-right slot.
			addLayoutComponent(c, s);
		}

		@Override
		public void addLayoutComponent(Component c, Object s) {
			// Any constraint other than TOP_LEFT_COMPONENT, including null, fills the bottom-right
			// slot and replaces whatever was in it.
			if(TOP_LEFT_COMPONENT.equals(s)) {
				topLeftComponent = c;
			}
			else {
				bottomRightComponent = c;
			}
		}

		@Override
		public void removeLayoutComponent(Component c) {
			// Both slots are checked, so a component placed in both slots is cleared from both.
			if(topLeftComponent == c) {
				topLeftComponent = null;
			}
			if(bottomRightComponent == c) {
				bottomRightComponent = null;
			}
		}

		@Override
		public Dimension maximumLayoutSize(Container target) {
			int w1 = 0;
			int h1 = 0;
			int w2 = 0;
			int h2 = 0;

			if(topLeftComponent != null) {
				Dimension d1 = topLeftComponent.getMaximumSize();
				w1 = d1.width;
				h1 = d1.height;
			}

			if(bottomRightComponent != null) {
				Dimension d2 = bottomRightComponent.getMaximumSize();
				w2 = d2.width;
				h2 = d2.height;
			}

			int w;
			int h;
			// Along the split axis the two sizes are added, plus the 4-pixel divider; across it
			// the larger size is taken. The preferred and minimum variants below follow the same
			// rule.
			if(orientation == VERTICAL_SPLIT) {
				w = Math.max(w1, w2);
				h = h1 + h2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
			}
			else {
				w = w1 + w2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
				h = Math.max(h1, h2);
			}

			return new Dimension(w, h);
		}

		@Override
		public Dimension preferredLayoutSize(Container target) {
			int w1 = 0;
			int h1 = 0;
			int w2 = 0;
			int h2 = 0;

			if(topLeftComponent != null) {
				Dimension d1 = topLeftComponent.getPreferredSize();
				w1 = d1.width;
				h1 = d1.height;
			}

			if(bottomRightComponent != null) {
				Dimension d2 = bottomRightComponent.getPreferredSize();
				w2 = d2.width;
				h2 = d2.height;
			}

			int w;
			int h;
			if(orientation == VERTICAL_SPLIT) {
				w = Math.max(w1, w2);
				h = h1 + h2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
			}
			else {
				w = w1 + w2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
				h = Math.max(h1, h2);
			}

			return new Dimension(w, h);
		}

		@Override
		public Dimension minimumLayoutSize(Container target) {
			int w1 = 0;
			int h1 = 0;
			int w2 = 0;
			int h2 = 0;

			if(topLeftComponent != null) {
				Dimension d1 = topLeftComponent.getMinimumSize();
				w1 = d1.width;
				h1 = d1.height;
			}

			if(bottomRightComponent != null) {
				Dimension d2 = bottomRightComponent.getMinimumSize();
				w2 = d2.width;
				h2 = d2.height;
			}

			int w;
			int h;
			if(orientation == VERTICAL_SPLIT) {
				w = Math.max(w1, w2);
				h = h1 + h2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
			}
			else {
				w = w1 + w2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
				h = Math.max(h1, h2);
			}

			return new Dimension(w, h);
		}

		@Override
		public float getLayoutAlignmentX(Container target) {
			return 0.5f;
		}

		@Override
		public float getLayoutAlignmentY(Container target) {
			return 0.5f;
		}

		@Override
		public void invalidateLayout(Container target) {
		}

		@Override
		public void layoutContainer(Container c) {
			Dimension r = c.getSize();

			// With a slot still empty, nothing is positioned and dividerBounds keeps its previous
			// value, possibly null.
			if(r != null && topLeftComponent != null && bottomRightComponent != null) {
				// Calculate divider position
 				if(dividerBounds == null) {
					dividerBounds = new Rectangle(0, 0, 0, 0);
				}

				if(orientation == VERTICAL_SPLIT) {
					// The divider thickness is taken out before the weight is applied. For
					// example, a height of 404 with weight 0.5 gives y2 = round(400 * 0.5) = 200,
					// a divider covering rows 200 to 203, and a second child starting at 204 with
					// height 200.
					int y2 = (int) Math.round((r.height - BORDER_SIZE - DIVIDER_SIZE - BORDER_SIZE) * weight);

					dividerBounds.x = 0;
					dividerBounds.y = y2;
					dividerBounds.width = r.width;
					dividerBounds.height = BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;

					//   +-----------------------+
					//   |         Table 1       |
					//   |-----------------------|
					//   |         Table 2       |
					//   +-----------------------+

					Rectangle bounds1 = new Rectangle(0, 0, r.width, y2);
					Rectangle bounds2 = new Rectangle(0, y2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE,
															  r.width, r.height - y2 - BORDER_SIZE - DIVIDER_SIZE - BORDER_SIZE);

					topLeftComponent.setBounds(bounds1);
					bottomRightComponent.setBounds(bounds2);
				}
				else {
					// Same arithmetic along x: a width of 304 with weight 0.25 gives x2 = 75, a
					// divider over columns 75 to 78, and a second child at 79 that is 225 wide.
					int x2 = (int) Math.round((r.width - BORDER_SIZE - DIVIDER_SIZE - BORDER_SIZE) * weight);

					dividerBounds.x = x2;
					dividerBounds.y = 0;
					dividerBounds.width = BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE;
					dividerBounds.height = r.height;

					// +-----------------+--+---------------+
					// |  Table 1        ||||    Table 2    |
					// |                 |||                 |
					// |                 |||                 |
					// +-----------------+--+---------------+

					Rectangle bounds1 = new Rectangle(0, 0, x2, r.height);
					Rectangle bounds2 = new Rectangle(x2 + BORDER_SIZE + DIVIDER_SIZE + BORDER_SIZE, 0,
										r.width - x2 - BORDER_SIZE - DIVIDER_SIZE - BORDER_SIZE, r.height);

					topLeftComponent.setBounds(bounds1);
					bottomRightComponent.setBounds(bounds2);
				}
			}
		}

		// Our resources (extra)
		public Rectangle getDividerBounds() {
			return dividerBounds;
		}

		// Container resources
		public Component[] getContainerComponents() {
			// A new array is built on each call, in top-left then bottom-right order; entries are
			// null for empty slots.
			return (new Component[] { topLeftComponent, bottomRightComponent });
		}
		
	}

}
