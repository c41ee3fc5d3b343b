/*
 * Hosts one component in a viewport with a vertical and a horizontal JScrollBar, which the nested
 * layout manager places in center, east and south slots. Each time the panel's size changes,
 * adjustComponentToSize picks which bars to show from the two policies and the view's preferred
 * size, sets their ranges, and pushes the visible and full sizes into the viewport through
 * dedicated setters, because the viewport ignores the ordinary ones. Bar adjustments and mouse
 * wheel moves then shift the viewport's view position. A position requested before the first
 * sizing is held and applied once sizing runs, and width and height stay -1 until then.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class DynamicScrollPane extends JPanel implements ComponentListener, AdjustmentListener, MouseWheelListener {

	private static final long serialVersionUID = 6500579952820417816L;
	
	/**
	 * Shared instances that the layout returns as its minimum and maximum sizes.
	 */
	private static final Dimension MIN_SIZE = new Dimension(0, 0);

	private static final Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

	public static final int SCROLLBAR_NEVER = 0;

	public static final int SCROLLBAR_ALWAYS = 1;

	public static final int SCROLLBAR_AUTOMATIC = 2;

	/**
	 * Layout constraints that addLayoutComponent compares with equals; any other constraint lands
	 * in the center slot.
	 */
	private static final Object CENTER = new Integer(0);

	private static final Object EAST = new Integer(1);

	private static final Object SOUTH = new Integer(2);
	
	/**
	 * Placeholder added in CENTER when there is no component; the layout records it as an empty
	 * slot.
	 */
	private static final Component EMPTY_COMPONENT = new JPanel();
	
	private final Component component;
	
	private final DynamicScrollPaneViewport viewport;
	
	private final int verticalScrollBarPolicy;
	
	private final int horizontalScrollBarPolicy;

	private final Color background;
	
	private final JScrollBar verticalScrollBar;
	
	private final JScrollBar horizontalScrollBar;
	
	/**
	 * Last size handled by adjustComponentToSize, -1 until the first sizing; a size equal to these
	 * is skipped.
	 */
	private int width;
	
	private int height;
	
	/**
	 * Overrides read by getPreferredSize, where -1 means unset.
	 */
	private int preferredWidth;
	
	private int preferredHeight;

	/**
	 * Position requested before the first sizing; adjustComponentToSize applies it and then clears
	 * it.
	 */
	private Point position;
	
	public DynamicScrollPane(Component component, int verticalScrollBarPolicy, int horizontalScrollBarPolicy, Color background)
	{
		// Policies are normalized. Vertical values other than NEVER or ALWAYS become AUTOMATIC,
		// and horizontal values other than ALWAYS or AUTOMATIC become NEVER, so an input of 7
		// gives AUTOMATIC vertically and NEVER horizontally.
		this.component = component;
		if (verticalScrollBarPolicy == SCROLLBAR_NEVER || verticalScrollBarPolicy == SCROLLBAR_ALWAYS) {
			this.verticalScrollBarPolicy = verticalScrollBarPolicy;
		} else {
			this.verticalScrollBarPolicy = SCROLLBAR_AUTOMATIC;
		}
		if (horizontalScrollBarPolicy == SCROLLBAR_ALWAYS || horizontalScrollBarPolicy == SCROLLBAR_AUTOMATIC) {
			this.horizontalScrollBarPolicy = horizontalScrollBarPolicy;
		} else {
			this.horizontalScrollBarPolicy = SCROLLBAR_NEVER;
		}
		this.background = background;
		// A null background leaves both the panel and the viewport non-opaque, so the parent shows
		// through.
		setOpaque(this.background != null);
		if (this.background != null) {
			setBackground(this.background);
		}
		this.verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		this.verticalScrollBar.setUnitIncrement(20);
		// Bars start hidden; adjustComponentToSize shows them when the policy and the content call
		// for it.
		this.verticalScrollBar.setVisible(false);
		this.horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		this.horizontalScrollBar.setUnitIncrement(20);
		this.horizontalScrollBar.setVisible(false);
		// The layout must be installed before the add calls below so that it records each child in
		// its slot.
		setLayout(new DynamicScrollPaneLayout(this, this.verticalScrollBarPolicy, this.horizontalScrollBarPolicy));
		if (this.component != null) {
			this.viewport = new DynamicScrollPaneViewport(this.component);
			this.viewport.setOpaque(this.background != null);
			if (this.background != null) {
				viewport.setBackground(background);
			}
			this.add(this.viewport, CENTER);
		} else {
			this.viewport = null;
			// With no component, the center slot stays empty after this add and remove, and
			// adjustComponentToSize does nothing because the viewport is null.
			add(EMPTY_COMPONENT, CENTER);
			remove(EMPTY_COMPONENT);
		}
		// A bar under the NEVER policy is never added or listened to, so it takes no space and
		// stays hidden.
		if (this.verticalScrollBarPolicy != SCROLLBAR_NEVER) {
			add(this.verticalScrollBar, EAST);
			this.verticalScrollBar.addAdjustmentListener(this);
		}
		if (this.horizontalScrollBarPolicy != SCROLLBAR_NEVER) {
			add(this.horizontalScrollBar, SOUTH);
			this.horizontalScrollBar.addAdjustmentListener(this);
		}
		this.width = -1;
		this.height = -1;
		this.position = null;
		this.preferredWidth = -1;
		this.preferredHeight = -1;
		addMouseWheelListener(this);
		addComponentListener(this);
	}
	
	public void free() {
	}

	public Point getViewPosition() {
		if (this.viewport != null) {
			return this.viewport.getViewPosition();
		} else {
			// Without a viewport, the view is reported at the origin.
			return new Point(0, 0);
		}
	}
	
	public void setViewPosition(Point point) {
		// Before the first sizing, the point is copied and kept for adjustComponentToSize. After
		// that, each axis moves only through its visible bar: the bar's model keeps the value
		// within its range, and its adjustment event moves the viewport. An axis without a visible
		// bar keeps its position.
		if (this.width == -1 || this.height == -1) {
			this.position = new Point(point.x, point.y);
		} else {
			if (this.verticalScrollBar.isVisible()) {
				this.verticalScrollBar.setValue(point.y);
			}
			if (this.horizontalScrollBar.isVisible()) {
				this.horizontalScrollBar.setValue(point.x);
			}
		}
	}

	public int getVerticalScrollBarPolicy() {
		return verticalScrollBarPolicy;
	}

	public int getHorizontalScrollBarPolicy() {
		return horizontalScrollBarPolicy;
	}

	public Dimension getPreferredSize() {
		// Each axis falls back to the inherited preferred size when its override is -1; for
		// example, preferredWidth 300 and preferredHeight -1 give a width of 300 and the layout's
		// height.
		if (this.preferredWidth == -1 && this.preferredHeight == -1) {
			return super.getPreferredSize();
		} else if (this.preferredWidth != -1 && this.preferredHeight != -1) {
			return new Dimension(this.preferredWidth, this.preferredHeight);
		} else {
			final Dimension dimension = new Dimension(super.getPreferredSize());
			if (this.preferredWidth != -1) {
				dimension.width = this.preferredWidth;
			}
			if (this.preferredHeight != -1) {
				dimension.height = this.preferredHeight;
			}
			return dimension;
		}
	}

	public void setPreferredWidth(int preferredWidth) {
		// Any negative width clears the override back to -1.
		if (preferredWidth >= 0) {
			this.preferredWidth = preferredWidth;
		} else {
			this.preferredWidth = -1;
		}
	}

	public void setPreferredHeight(int preferredHeight) {
		if (preferredHeight >= 0) {
			this.preferredHeight = preferredHeight;
		} else {
			this.preferredHeight = -1;
		}
	}
	
	/**
	 * Recomputes bars, ranges and viewport sizes, but only when the panel's size differs from the
	 * last one handled, so repeated resize events at the same size do nothing.
	 */
	private void adjustComponentToSize() {
		if (viewport != null) {
			final Dimension size = getSize();
			if (size.width != width || size.height != height) {
				final Insets insets = getInsets();
				final Dimension preferredSize = viewport.getPreferredSize();
				width = size.width;
				height = size.height;
				// Starts from the inner area, then takes off a bar's thickness for each bar that
				// will be shown.
				int viewWidth = width - insets.left - insets.right;
				int viewHeight = height - insets.top - insets.bottom;
				boolean showVertical = false;
				if (verticalScrollBarPolicy == SCROLLBAR_ALWAYS) {
					viewWidth -= verticalScrollBar.getPreferredSize().width;
					showVertical = true;
				}
				boolean showHorizontal = false;
				if (horizontalScrollBarPolicy == SCROLLBAR_ALWAYS) {
					viewHeight -= horizontalScrollBar.getPreferredSize().height;
					showHorizontal = true;
				}
				// With both policies automatic, one bar can force the other. Take a 200x100 panel
				// with no insets, 15-pixel bars and a 210x90 view: the height fits but the width
				// does not, so the horizontal bar leaves 85 in height. The view's 90 then needs
				// the vertical bar too, leaving 185x85.
				if (verticalScrollBarPolicy == SCROLLBAR_AUTOMATIC && horizontalScrollBarPolicy == SCROLLBAR_AUTOMATIC) {
					if (preferredSize.height > viewHeight) {
						viewWidth -= verticalScrollBar.getPreferredSize().width;
						showVertical = true;
					}
					if (preferredSize.width > viewWidth) {
						viewHeight -= horizontalScrollBar.getPreferredSize().height;
						showHorizontal = true;
					}
					if (!showVertical && showHorizontal && preferredSize.height > viewHeight) {
						viewWidth -= verticalScrollBar.getPreferredSize().width;
						showVertical = true;
					}
					if (!showHorizontal && showVertical && preferredSize.width > viewWidth) {
						viewHeight -= horizontalScrollBar.getPreferredSize().height;
						showHorizontal = true;
					}
				} else if (verticalScrollBarPolicy == SCROLLBAR_AUTOMATIC) {
					if (preferredSize.height > viewHeight) {
						viewWidth -= verticalScrollBar.getPreferredSize().width;
						showVertical = true;
					}
				} else if (horizontalScrollBarPolicy == SCROLLBAR_AUTOMATIC) {
					if (preferredSize.width > viewWidth) {
						viewHeight -= horizontalScrollBar.getPreferredSize().height;
						showHorizontal = true;
					}
				}
				// The extent is the visible area, captured before the view grows to its preferred
				// size.
				final int extentWidth = viewWidth;
				final int extentHeight = viewHeight;
				// On an axis with a bar, the view keeps at least its preferred length; on an axis
				// without one, it is sized to the visible length.
				if (showVertical) {
					viewHeight = Math.max(viewHeight, preferredSize.height);
				}
				if (showHorizontal) {
					viewWidth = Math.max(viewWidth, preferredSize.width);
				}
				final int contentWidth = viewWidth;
				final int contentHeight = viewHeight;
				if (showVertical || showHorizontal) {
					// Keeps the current offset, but the extent is the new visible size.
					final Rectangle rectangle = new Rectangle(viewport.getViewRect());
					rectangle.width = extentWidth;
					rectangle.height = extentHeight;
					// Each bar's value starts at the current offset, with range 0 to the full view
					// length and an extent of one visible page. For example, a 120-high view in a
					// 100-high extent scrolls from 0 to 20, and a click in the track moves a whole
					// page.
					if (showVertical) {
						this.verticalScrollBar.setValues(rectangle.y, rectangle.height, 0, viewHeight);
						this.verticalScrollBar.setBlockIncrement(rectangle.height);
					}
					if (showHorizontal) {
						this.horizontalScrollBar.setValues(rectangle.x, rectangle.width, 0, viewWidth);
						this.horizontalScrollBar.setBlockIncrement(rectangle.width);
					}
				}
				// The layout gives space only to visible bars, so a visibility change reshapes the
				// viewport on the next layout.
				if (showVertical != verticalScrollBar.isVisible()) {
					verticalScrollBar.setVisible(showVertical);
				}
				if (showHorizontal != horizontalScrollBar.isVisible()) {
					horizontalScrollBar.setVisible(showHorizontal);
				}
				// The pending position is applied only after the ranges are set, so the bar's
				// model fits it within the new range.
				if (position != null) {
					if (showVertical) {
						verticalScrollBar.setValue(position.y);
					}
					if (showHorizontal) {
						horizontalScrollBar.setValue(position.x);
					}
					position = null;
				}
				// These dedicated setters reach JViewport's own setters, which the viewport
				// otherwise overrides to ignore.
				viewport.setExtentOnView(new Dimension(extentWidth, extentHeight));
				viewport.setSizeOnView(new Dimension(contentWidth, contentHeight));
			}
		}
	}
	
	public void doLayout() {
		// The first layout that finds a nonzero size while still unsized schedules sizing later on
		// the event thread; later size changes come through componentResized.
		if (width == -1 && height == -1) {
			final Dimension size = getSize();
			if (size != null && size.width != 0 && size.height != 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						adjustComponentToSize();
					}
				});
			}
		}
		super.doLayout();
	}

	public void componentResized(ComponentEvent event) {
		// Resize events from any other source are ignored.
		if (event.getSource() == this) {
			adjustComponentToSize();
		}
	}

	public void componentMoved(ComponentEvent event) {
	}

	public void componentShown(ComponentEvent event) {
	}

	public void componentHidden(ComponentEvent event) {
	}

	public void adjustmentValueChanged(AdjustmentEvent event) {
		// Only the moved axis changes; the other keeps the viewport's current offset. A bar
		// becomes visible only inside adjustComponentToSize, which needs a viewport, so the
		// viewport is present here.
		if (event.getSource() == verticalScrollBar && verticalScrollBar.isVisible()) {
			final Point point = new Point(viewport.getViewPosition());
			point.y = verticalScrollBar.getValue();
			viewport.setViewPosition(point);
		} else if (event.getSource() == horizontalScrollBar && horizontalScrollBar.isVisible()) {
			final Point point = new Point(viewport.getViewPosition());
			point.x = horizontalScrollBar.getValue();
			viewport.setViewPosition(point);
		}
	}

	public void mouseWheelMoved(MouseWheelEvent event) {
		if (event.getSource() == this) {
			// Without Shift the wheel scrolls vertically, and with Shift horizontally, each only
			// when that bar is shown. Each notch moves one unit increment, so a rotation of 2
			// moves 40 pixels down and -2 moves 40 up; the bar's model keeps the result in range.
			if ((event.getModifiersEx() & MouseWheelEvent.SHIFT_DOWN_MASK) == 0) {
				if (verticalScrollBar.isVisible()) {
					int value = verticalScrollBar.getValue() + event.getWheelRotation() * verticalScrollBar.getUnitIncrement();
					verticalScrollBar.setValue(value);
				}
			} else {
				if (horizontalScrollBar.isVisible()) {
					int value = horizontalScrollBar.getValue() + event.getWheelRotation() * horizontalScrollBar.getUnitIncrement();
					horizontalScrollBar.setValue(value);
				}
			}
		}
	}

	/**
	 * Places the viewport in the center and the bars along the right and bottom edges; the bottom
	 * bar spans only the center's width, leaving the corner empty.
	 */
	protected class DynamicScrollPaneLayout implements LayoutManager2 {
		
		private final DynamicScrollPane parent;
		
		private Component main;
		
		private Component east;
		
		private Component south;
		
		private final int verticalScrollBarPolicy;
		
		private final int horizontalScrollBarPolicy;

		public DynamicScrollPaneLayout(DynamicScrollPane parent, int verticalScrollBarPolicy, int horizontalScrollBarPolicy) {
			this.parent = parent;
			this.main = null;
			this.east = null;
			this.south = null;
			this.verticalScrollBarPolicy = verticalScrollBarPolicy;
			this.horizontalScrollBarPolicy = horizontalScrollBarPolicy;
		}
		
		public void addLayoutComponent(String string, Component component) {
			addLayoutComponent(component, string);
		}
		
		/**
		 * EMPTY_COMPONENT is stored as null, so the center slot stays empty.
		 */
		public void addLayoutComponent(Component component, Object constraint) {
			Component component2 = component;
			if (component2 == EMPTY_COMPONENT) {
				component2 = null;
			}
			if (EAST.equals(constraint)) {
				east = component2;
			} else if (SOUTH.equals(constraint)) {
				south = component2;
			} else {
				main = component2;
			}
		}

		public void removeLayoutComponent(Component component) {
			if (component == east) {
				east = null;
			} else if (component == south) {
				south = null;
			} else if (component == main) {
				main = null;
			}
		}

		public Dimension maximumLayoutSize(Container container) {
			return MAX_SIZE;
		}

		/**
		 * Bars add to the preferred size only under the ALWAYS policy; automatic bars are not
		 * counted.
		 */
		public Dimension preferredLayoutSize(Container container) {
			final Insets insets = container.getInsets();
			final Dimension dimension = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
			if (main != null) {
				final Dimension preferredSize = main.getPreferredSize();
				dimension.width += preferredSize.width;
				dimension.height += preferredSize.height;
			}
			if (east != null && verticalScrollBarPolicy == SCROLLBAR_ALWAYS) {
				dimension.width += east.getPreferredSize().width;
			}
			if (south != null && horizontalScrollBarPolicy == SCROLLBAR_ALWAYS) {
				dimension.height += south.getPreferredSize().height;
			}
			return dimension;
		}

		public Dimension minimumLayoutSize(Container container) {
			return MIN_SIZE;
		}

		public float getLayoutAlignmentX(Container container) {
			return 0.5f;
		}

		public float getLayoutAlignmentY(Container container) {
			return 0.5f;
		}

		public void invalidateLayout(Container container) {
		}

		/**
		 * Hidden bars get zero thickness but still receive bounds, and the center takes the rest,
		 * clamped at zero for small panels.
		 */
		public void layoutContainer(Container container) {
			final Insets insets = container.getInsets();
			final Dimension size = container.getSize();
			int eastWidth = 0;
			if (east != null && east.isVisible()) {
				eastWidth = east.getPreferredSize().width;
			}
			int southHeight = 0;
			if (south != null && south.isVisible()) {
				southHeight = south.getPreferredSize().height;
			}
			final int max = Math.max(0, size.width - insets.left - insets.right - eastWidth);
			final int max2 = Math.max(0, size.height - insets.top - insets.bottom - southHeight);
			Rectangle bounds;
			Rectangle rectangle;
			if (main != null) {
				bounds = main.getBounds();
				rectangle = new Rectangle(insets.left, insets.top, max, max2);
				// Bounds are set only when they change.
				if (!rectangle.equals(bounds)) {
					main.setBounds(rectangle);
				}
			}
			if (east != null) {
				bounds = east.getBounds();
				rectangle = new Rectangle(Math.max(0, size.width - insets.right - eastWidth), insets.top, eastWidth, max2);
				if (!rectangle.equals(bounds)) {
					east.setBounds(rectangle);
				}
			}
			if (south != null) {
				bounds = south.getBounds();
				rectangle = new Rectangle(insets.left, Math.max(0, size.height - insets.bottom - southHeight), max, southHeight);
				if (!rectangle.equals(bounds)) {
					south.setBounds(rectangle);
				}
			}
		}
		
	}

	/**
	 * A viewport whose view and extent sizes come only from the enclosing pane.
	 */
	protected class DynamicScrollPaneViewport extends JViewport {
		
		private static final long serialVersionUID = 5332492579010102464L;
		
		private final Component component;
		
		public DynamicScrollPaneViewport(Component component) {
			this.component = component;
			setView(this.component);
			// Simple scroll mode repaints the whole visible view on each move.
			setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		}

		/**
		 * Ignores calls from elsewhere, so the view size changes only through setSizeOnView.
		 */
		public void setViewSize(Dimension dimension) {
		}
		
		public void setSizeOnView(Dimension dimension) {
			super.setViewSize(dimension);
		}
		
		/**
		 * Ignores calls from elsewhere, so the extent changes only through setExtentOnView.
		 */
		public void setExtentSize(Dimension dimension) {
		}
		
		public void setExtentOnView(Dimension dimension) {
			super.setExtentSize(dimension);
		}
		
		/**
		 * Returns the view component's preferred size, which adjustComponentToSize and the layout
		 * use for bar decisions and the pane's preferred size.
		 */
		public Dimension getPreferredSize() {
			if (this.component != null) {
				return this.component.getPreferredSize();
			} else {
				return new Dimension(0, 0);
			}
		}
		
	}

}
