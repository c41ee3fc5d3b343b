/*
 * A Swing panel that shows rows of clickable label headers above a content area, where only the
 * component paired with the selected header is visible. Each add call appends a header and then a
 * content component, or a null slot, so the layout manager keeps two parallel lists that pair by
 * index. A click that releases inside a header calls selectionPerformed, which notifies listeners
 * and, with auto-select on, sets header colors and component visibility and revalidates the
 * outermost JComponent ancestor. The layout caches row assignment and sizes until invalidated,
 * places the headers, and rebuilds background and separator rectangles that paintComponent then
 * fills, clipped to the panel insets.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.preferences.MousePreferences;

public class DynamicTabPane extends JPanel {
	private static final long serialVersionUID = -3670613199446979303L;

	/**
	 * Size-type codes passed to getLayoutSize, which ignores them, so maximum, preferred and
	 * minimum sizes are the same.
	 */
	private static final int MAXIMUM_SIZE = 0;
	private static final int PREFERRED_SIZE = 1;
	private static final int MINIMUM_SIZE = 2;

	/**
	 * Shared placeholder: the layout stores it as a null entry in its component list and
	 * removeLayoutComponent ignores it, so a tab without content still gets its index slot.
	 */
	private static final JPanel EMPTY_COMPONENT = new JPanel ();

	/**
	 * Lower bound on the width used when wrapping headers into rows.
	 */
	private final int MINIMUM_WIDTH;
	private final boolean DRAW_TOP_SEPARATOR;

	/**
	 * The -1 sides pull each row's slots one pixel outward; a zero top or bottom means no strip is
	 * added above or below the tab rows.
	 */
	private final Insets TAB_AREA_INSETS = new Insets (0, -1, 0, -1);
	/**
	 * Empty-border padding around each header's text or icon.
	 */
	private final Insets TAB_INSETS = new Insets (4, 6, 4, 6);
	private final int SEPARATOR_SIZE = 1;

	private final Color BACKGROUND;
	private final Color TAB_BACKGROUND_COLOR;
	private final Color TAB_FOREGROUND_COLOR;
	private final Color SELECTED_TAB_BACKGROUND_COLOR;
	private final Color SELECTED_TAB_FOREGROUND_COLOR;
	private final Color SEPARATOR_LINE_COLOR;

	private final DynamicTabPaneLayout layout;
	private final ArrayList<DynamicTabPaneListener> listeners;

	/**
	 * autoSelect decides whether a click changes the selection itself; selectEnabled decides
	 * whether clicks are handled at all. The public setSelected works regardless of both.
	 */
	private boolean autoSelect;
	private boolean selectEnabled;

	/**
	 * Index into the layout's tab list, or -1 when no tab is selected.
	 */
	private int selectedTab;

	public DynamicTabPane (	Color backgroundColor,
							Color tabBackgroundColor, Color tabForegroundColor,
							Color selectedTabBackgroundColor, Color selectedTabForegroundColor,
							Color separatorLineColor, boolean drawTopSeparator, int minimumWidth) {
		// A null background leaves the panel non-opaque, so whatever lies behind it shows through
		// areas paintComponent does not fill.
		BACKGROUND = backgroundColor;
		if (BACKGROUND != null) {
			setOpaque (true);
			setBackground (BACKGROUND);
		} else
			setOpaque (false);
		TAB_BACKGROUND_COLOR = tabBackgroundColor;
		TAB_FOREGROUND_COLOR = tabForegroundColor;
		SELECTED_TAB_BACKGROUND_COLOR = selectedTabBackgroundColor;
		SELECTED_TAB_FOREGROUND_COLOR = selectedTabForegroundColor;
		SEPARATOR_LINE_COLOR = separatorLineColor;
		DRAW_TOP_SEPARATOR = drawTopSeparator;
		MINIMUM_WIDTH = minimumWidth;

		selectedTab = -1;

		layout = new DynamicTabPaneLayout (this);
		setLayout (layout);
		// Without its own background the panel stores the tab background color as its background,
		// but opacity stays false.
		if ((BACKGROUND == null) && (TAB_BACKGROUND_COLOR != null))
			setBackground (TAB_BACKGROUND_COLOR);
		listeners = new ArrayList<DynamicTabPaneListener> (1);
		autoSelect = true;
		selectEnabled = true;
	}
	public void free () {
		// removeAll runs the layout's removeLayoutComponent for each child before the layout
		// itself is freed.
		removeAll ();
		DynamicUtilities.free (listeners);
		layout.free ();
	}
	public void setAutoSelect (boolean autoSelect) {
		this.autoSelect = autoSelect;
	}
	public boolean isAutoSelect () {
		return autoSelect;
	}
	public void setSelectEnabled (boolean selectEnabled) {
		this.selectEnabled = selectEnabled;
	}
	public boolean isSelectEnabled () {
		return selectEnabled;
	}
	public void addDynamicTabPaneListener (DynamicTabPaneListener listener) {
		listeners.add (listener);
	}
	public void removeDynamicTabPaneListener (DynamicTabPaneListener listener) {
		listeners.remove (listener);
	}
	public DynamicTabPaneListener[] getDynamicTabPaneListeners () {
		// Returns a copy in registration order, so callers cannot change the listener list through
		// it.
		DynamicTabPaneListener[] listeners = new DynamicTabPaneListener[this.listeners.size()];
		int i = 0;
		for (DynamicTabPaneListener listener : this.listeners)
			listeners[i++] = listener;
		return (listeners);
	}
	private void selectionPerformed (DynamicTabPaneHeader header) {
		if (selectEnabled) {
			// The index is found by identity scan over the layout's tabs. Nothing happens when the
			// clicked tab is already selected; listeners get the index and the paired component,
			// which is null for a tab added without content. With autoSelect off the selection
			// stays until setSelected is called.
			int index = -1;
			int i = 0;
			for (DynamicTabPaneHeader tab : layout.getTabs()) {
				if (tab == header)
					index = i;
				i++;
			}
			if (index != selectedTab) {
				if (listeners.size() != 0) {
					Component component = layout.getComponents().get (index);
					for (DynamicTabPaneListener listener : listeners)
						listener.selectPerformed (index, component);
				}
				if (autoSelect)
					setSelected (index, true);
			}
		}
	}
	public int add (String title, ImageIcon icon, ImageIcon selectedIcon, String toolTip) {
		return (add (title, icon, selectedIcon, toolTip, null));
	}
	public int add (String title, ImageIcon icon, ImageIcon selectedIcon, String toolTip, Component component) {
		// Header first, then component, so both lists grow in step and entry n of each belongs to
		// the same tab; the component goes through add with no constraint and is therefore
		// appended.
		add (new DynamicTabPaneHeader (title, icon, selectedIcon, toolTip));
		if (component != null)
			add (component);
		else {
			// Registers a null placeholder in the layout; the layout ignores the removal
			add (EMPTY_COMPONENT);
			remove (EMPTY_COMPONENT);
		}
		// The new tab is the last entry of the tab list.
		return (layout.getTabs().size() - 1);
	}
	public int getNumberOfTabs () {
		return (layout.getTabs().size());
	}
	/**
	 * Does not revalidate, only invalidates this panel. An out-of-range index, e.g. 5 with three
	 * tabs or -2, clears the selection to -1.
	 */
	public void setSelected (int index) {
		setSelected (index, false);
	}
	private void setSelected (int index, boolean shouldRevalidate) {
		ArrayList<DynamicTabPaneHeader> tabs = layout.getTabs();
		int newIndex = index;
		if ((newIndex < 0) || (newIndex >= tabs.size()))
			newIndex = -1;
		if (newIndex != selectedTab) {
			selectedTab = newIndex;
			int i = 0;
			for (DynamicTabPaneHeader header : tabs) {
				header.setSelected (i == selectedTab);
				i++;
			}
			i = 0;
			// Null slots are skipped, and setVisible is called only on components whose visibility
			// actually changes.
			for (Component component : layout.getComponents()) {
				if ((component != null) && (component.isVisible() != (i == newIndex)))
					component.setVisible (i == newIndex);
				i++;
			}
			// invalidate reaches the layout's invalidateLayout, so the cache is rebuilt with the
			// newly selected component's preferred size.
			invalidate ();
			if (shouldRevalidate) {
				// Walks up to the topmost JComponent ancestor and revalidates it, so enclosing
				// containers pick up the new preferred size too.
				JComponent component = this;
				for (Container container = this; container != null; container = container.getParent())
					if (container instanceof JComponent)
						component = (JComponent)container;
				component.revalidate ();
			}
		}
	}
	@Override
	protected void paintComponent (Graphics g) {
		super.paintComponent (g);

		Dimension size = getSize();
		Insets insets = getInsets();
		// Area inside the insets; every rectangle is clipped to it before filling.
		Rectangle rectangle = new Rectangle (insets.left, insets.top, size.width - insets.left - insets.right, size.height - insets.top - insets.bottom);
		// Background slots are filled first and separators afterwards, so a separator overlapping
		// a slot wins.
		g.setColor (TAB_BACKGROUND_COLOR);
		for (Rectangle area : layout.getBackgroundAreas())
			fillRect (g, rectangle, area);
		g.setColor (SEPARATOR_LINE_COLOR);
		for (Rectangle area : layout.getSeparatorBounds())
			fillRect (g, rectangle, area);
	}
	/**
	 * Clips bounds to clip and fills only a positive remainder. Example: bounds (-1,10,5,3) in
	 * clip (0,0,100,50) becomes x 0, width 4, filling (0,10,4,3); a rectangle of width -1 or
	 * height 0 draws nothing.
	 */
	private static void fillRect (Graphics g, Rectangle clip, Rectangle bounds) {
		int x = bounds.x;
		int y = bounds.y;
		int width = bounds.width;
		int height = bounds.height;
		if (x < clip.x) {
			width -= clip.x - x;
			x = clip.x;
		}
		if (y < clip.y) {
			height -= clip.y - y;
			y = clip.y;
		}
		if (x + width > clip.x + clip.width)
			width = clip.x + clip.width - x;
		if (y + height > clip.y + clip.height)
			height = clip.y + clip.height - y;
		if ((width > 0) && (height > 0))
			g.fillRect (x, y, width, height);
	}
	/**
	 * Label that shows either its title or its icon: a non-null icon means the title is dropped.
	 * It listens to its own mouse events to detect clicks.
	 */
	protected class DynamicTabPaneHeader extends JLabel implements MouseListener {
		private static final long serialVersionUID = -1004265498252600193L;

		private String title;
		private ImageIcon icon;
		private ImageIcon selectedIcon;
		private String toolTip;
		private boolean selected;
		private Point mousePressed;
		public DynamicTabPaneHeader (String title, ImageIcon icon, ImageIcon selectedIcon, String toolTip) {
			if (icon == null) {
				this.title = title;
				this.icon = null;
				this.selectedIcon = null;
				setText(this.title);
			} else {
				this.title = null;
				this.icon = icon;
				this.selectedIcon = selectedIcon;
				setIcon (this.icon);
			}
			setFont (getFont().deriveFont (11f));
			this.toolTip = toolTip;
			if ((this.toolTip != null) && !this.toolTip.equals (""))
				setToolTipText (this.toolTip);
			mousePressed = null;
			setOpaque (true);
			setBorder (BorderFactory.createEmptyBorder (TAB_INSETS.top, TAB_INSETS.left, TAB_INSETS.bottom, TAB_INSETS.right));
			// Applies the unselected icon and colors from the start.
			setSelected (false);
			addMouseListener (this);
		}
		public void free () {
			title = null;
			icon = null;
			selectedIcon = null;
			toolTip = null;
			mousePressed = null;
		}
		public void setHeaderToolTip (String toolTip) {
			this.toolTip = toolTip;
			if ((this.toolTip != null) && !this.toolTip.equals (""))
				setToolTipText (this.toolTip);
			else
				setToolTipText (null);
		}
		/**
		 * Icons are swapped only when a selected icon exists; when unselected with a null tab
		 * background color, the current background is left as it is.
		 */
		public void setSelected (boolean selected) {
			this.selected = selected;
			if (this.selected) {
				if (selectedIcon != null)
					setIcon (selectedIcon);
				setBackground (SELECTED_TAB_BACKGROUND_COLOR);
				setForeground (SELECTED_TAB_FOREGROUND_COLOR);
			} else {
				if (selectedIcon != null)
					setIcon (icon);
				if (TAB_BACKGROUND_COLOR != null)
					setBackground (TAB_BACKGROUND_COLOR);
				setForeground (TAB_FOREGROUND_COLOR);
			}
		}
		public boolean isSelected () {
			return (selected);
		}
		@Override
		public void mousePressed (MouseEvent e) {
			MouseEventUtil.updateMousePosition (e);
			if (e.getButton() != MouseEvent.BUTTON3)
				mousePressed = e.getPoint();
			else
				mousePressed = null;
		}
		@Override
		public void mouseReleased (MouseEvent e) {
			MouseEventUtil.updateMousePosition (e);
			if ((mousePressed != null) && (e.getButton() != MouseEvent.BUTTON3)) {
				int minimumDragDistance = MousePreferences.getMinimumDragDistance();
				Point p = e.getPoint();
				int dx = Math.abs (p.x - mousePressed.x);
				int dy = Math.abs (p.y - mousePressed.y);
				Dimension size = getSize();
				if ((dx < minimumDragDistance) && (dy < minimumDragDistance) &&
					(p.x >= 0) && (p.x < size.width) &&
					(p.y >= 0) && (p.y < size.height))
					selectionPerformed (this);
			}
		}
		@Override
		public void mouseClicked (MouseEvent e) {
			MouseEventUtil.updateMousePosition (e);
		}
		@Override
		public void mouseEntered (MouseEvent e) {
			MouseEventUtil.updateMousePosition (e);
		}
		@Override
		public void mouseExited (MouseEvent e) {
			MouseEventUtil.updateMousePosition (e);
		}
	}
	/**
	 * Keeps headers and content components as parallel lists indexed by tab; only the first
	 * min(tabs, components) pairs are measured and laid out.
	 */
	protected class DynamicTabPaneLayout implements LayoutManager2 {
		private final DynamicTabPane parent;
		private final ArrayList<DynamicTabPaneHeader> tabs;
		private final ArrayList<Component> components;
		private final ArrayList<Rectangle> separatorBounds;
		/**
		 * Rebuilt on each layoutContainer and read by paintComponent.
		 */
		private ArrayList<Rectangle> bgAreas;
		/**
		 * Row number of each laid-out tab, filled by createLayoutCache and read by
		 * layoutContainer.
		 */
		private final ArrayList<Integer> tabRows;
		private int tabsWidth;
		private int tabsHeight;
		private int tabHeight;
		private int componentWidth;
		private int componentHeight;
		private boolean createLayoutCache;
		public DynamicTabPaneLayout (DynamicTabPane parent) {
			this.parent = parent;
			tabs = new ArrayList<DynamicTabPaneHeader> ();
			components = new ArrayList<Component> ();
			separatorBounds = new ArrayList<Rectangle> ();
			tabRows = new ArrayList<Integer> ();
			bgAreas = new ArrayList<Rectangle> ();
			clearLayoutCache();
		}
		public void free () {
			for (DynamicTabPaneHeader header : tabs)
				header.free();
			DynamicUtilities.free (tabs);
			DynamicUtilities.free (components);
			DynamicUtilities.free (separatorBounds);
			DynamicUtilities.free (bgAreas);
			DynamicUtilities.free (tabRows);
		}
		private void clearLayoutCache () {
			// The cache is built with += and max, so every sum must start from zero again.
			tabRows.clear();
			tabsWidth = 0;
			tabsHeight = 0;
			tabHeight = 0;
			componentWidth = 0;
			componentHeight = 0;
			createLayoutCache = true;
		}
		public void addLayoutComponent (String name, Component component) {
			addLayoutComponent (component, name);
		}
		/**
		 * An Integer constraint replaces an existing slot and removes the previous occupant from
		 * the panel; an index outside 0..size-1 leaves the list unchanged. Without an Integer
		 * constraint the entry is appended.
		 */
		public void addLayoutComponent (Component component, Object constraints) {
			if (component instanceof DynamicTabPaneHeader)
				tabs.add ((DynamicTabPaneHeader)component);
			else {
				Component component1 = component;
				if (component1 == EMPTY_COMPONENT)
					component1 = null;
				if (constraints instanceof Integer) {
					int intValue = ((Integer)constraints).intValue();
					if ((intValue >= 0) && (intValue < components.size())) {
						Component component2 = components.set (intValue, component1);
						if (component2 != null)
							parent.remove (component2);
					}
				} else
					components.add (component1);
			}
		}
		/**
		 * Removing a content component shifts later entries down by one, while the tab list
		 * changes only when a header is removed; both must be removed to keep pairs aligned.
		 */
		public void removeLayoutComponent (Component component) {
			if (component instanceof DynamicTabPaneHeader)
				tabs.remove ((DynamicTabPaneHeader)component);
			else if ((component != null) && (component != EMPTY_COMPONENT))
				components.remove (component);
		}
		/**
		 * Runs two passes over the paired tabs. The first finds the widest header slot, the
		 * tallest header and the selected component's preferred size; the second wraps greedily at
		 * availableWidth. Example: minimum 200, headers 60, 70 and 80 wide, height 20, top
		 * separator on: rowX goes 0 to 61 to 132, and 132+80+1-1=212 > 200 wraps the third to row
		 * 1. That gives tabsWidth max(131, 81)=131 and tabsHeight 1+21+21=43.
		 */
		private void createLayoutCache () {
			int min = Math.min (tabs.size(), components.size());
			if (createLayoutCache) {
				createLayoutCache = false;
				int maxTabWidth = 0;
				Iterator<DynamicTabPaneHeader> headerIterator = tabs.iterator();
				for (int tabIndex = 0; tabIndex < min; tabIndex++) {
					DynamicTabPaneHeader header = headerIterator.next();
					Dimension preferredSize = header.getPreferredSize();
					// The -1 insets and two separators cancel, so the slot equals the header
					// width, and availableWidth never falls below the widest header.
					maxTabWidth = Math.max (maxTabWidth, TAB_AREA_INSETS.left + TAB_AREA_INSETS.right + preferredSize.width + 2 * SEPARATOR_SIZE);
					tabHeight = Math.max (tabHeight, preferredSize.height);
					if (header.isSelected()) {
						Component component = components.get (tabIndex);
						if (component != null) {
							Dimension componentSize = component.getPreferredSize();
							componentWidth = componentSize.width;
							componentHeight = componentSize.height;
						}
					}
				}
				int availableWidth = Math.max (MINIMUM_WIDTH, Math.max (componentWidth, maxTabWidth));
				tabsHeight += TAB_AREA_INSETS.top;
				if (DRAW_TOP_SEPARATOR)
					tabsHeight += SEPARATOR_SIZE;
				int rowX = TAB_AREA_INSETS.left + SEPARATOR_SIZE;
				headerIterator = tabs.iterator();
				int row = 0;
				for (int tabIndex = 0; tabIndex < min; tabIndex++) {
					DynamicTabPaneHeader header = headerIterator.next();
					Dimension preferredSize = header.getPreferredSize();
					// A row's trailing separator and right inset count toward the width; when
					// wrapping, the finished row's width is recorded before rowX resets.
					if (rowX + preferredSize.width + SEPARATOR_SIZE + TAB_AREA_INSETS.right > availableWidth) {
						tabsHeight += tabHeight + SEPARATOR_SIZE;
						tabsWidth = Math.max (tabsWidth, rowX + TAB_AREA_INSETS.right);
						rowX = TAB_AREA_INSETS.left + SEPARATOR_SIZE;
						row++;
					}
					rowX += preferredSize.width + SEPARATOR_SIZE;
					tabRows.add (Integer.valueOf (row));
				}
				if (min != 0) {
					tabsWidth = Math.max (tabsWidth, rowX);
					tabsHeight += tabHeight + SEPARATOR_SIZE + TAB_AREA_INSETS.bottom;
				}
			}
		}
		private Dimension getLayoutSize (int sizeType, final Container container) {
			createLayoutCache ();
			Insets insets = container.getInsets();
			// Width is the wider of the tab rows and the selected component; height stacks the tab
			// area on top of the component.
			int width = Math.max (tabsWidth, componentWidth) + insets.left + insets.right;
			int height = tabsHeight + componentHeight + insets.top + insets.bottom;
			return (new Dimension (width, height));
		}
		public Dimension maximumLayoutSize (Container container) {
			return (getLayoutSize (MAXIMUM_SIZE, container));
		}
		public Dimension preferredLayoutSize (Container container) {
			return (getLayoutSize (PREFERRED_SIZE, container));
		}
		public Dimension minimumLayoutSize (Container container) {
			return (getLayoutSize (MINIMUM_SIZE, container));
		}
		public float getLayoutAlignmentX (Container container) {
			return (0.5f);
		}
		public float getLayoutAlignmentY (Container container) {
			return (0.5f);
		}
		/**
		 * Swing calls this from invalidate, so every invalidation forces the cache to be rebuilt
		 * on the next size or layout query.
		 */
		public void invalidateLayout (Container container) {
			clearLayoutCache();
		}
		/**
		 * Places headers on the cached rows using the container's actual width for the fillers.
		 * Unselected tabs get a background gap after them, the selected tab gets separator lines
		 * on both sides, and each row change fills the rest of the row and draws a full-width
		 * separator.
		 */
		public void layoutContainer (Container container) {
			createLayoutCache ();

			bgAreas.clear();
			separatorBounds.clear();

			Dimension size = container.getSize();
			Insets insets = container.getInsets();
			int min = Math.min (tabs.size(), components.size());
			Iterator<DynamicTabPaneHeader> tabIterator = tabs.iterator();
			int top = insets.top;
			if (TAB_AREA_INSETS.top != 0)
				bgAreas.add (new Rectangle (insets.left, insets.top, size.width - insets.left - insets.right, TAB_AREA_INSETS.top));
			int y = top + TAB_AREA_INSETS.top;
			if (DRAW_TOP_SEPARATOR) {
				separatorBounds.add (new Rectangle (insets.left, y, size.width - insets.left - insets.right, SEPARATOR_SIZE));
				y += SEPARATOR_SIZE;
			}
			int left = insets.left;
			if ((min != 0) && (TAB_AREA_INSETS.left != 0))
				bgAreas.add (new Rectangle (left, y, TAB_AREA_INSETS.left, tabHeight));
			int x = left + TAB_AREA_INSETS.left;
			// Added even with no tabs; tabHeight is then 0, so fillRect draws nothing for it.
			bgAreas.add (new Rectangle (x, y, SEPARATOR_SIZE, tabHeight));
			x += SEPARATOR_SIZE;
			int row = 0;
			for (int tabIndex = 0; tabIndex < min; tabIndex++) {
				DynamicTabPaneHeader header = tabIterator.next();
				Integer tabRow = tabRows.get (tabIndex);
				if (tabRow.intValue() != row) {
					row = tabRow.intValue();
					if (size.width - insets.right - x > 0)
						bgAreas.add (new Rectangle (x, y, size.width - insets.right - x, tabHeight));
					y += tabHeight;
					separatorBounds.add (new Rectangle (insets.left, y, size.width - insets.left - insets.right, SEPARATOR_SIZE));
					y += SEPARATOR_SIZE;
					left = insets.left;
					if (TAB_AREA_INSETS.left != 0)
						bgAreas.add (new Rectangle (left, y, TAB_AREA_INSETS.left, tabHeight));
					x = left + TAB_AREA_INSETS.left;
					bgAreas.add (new Rectangle (x, y, SEPARATOR_SIZE, tabHeight));
					x += SEPARATOR_SIZE;
				}
				Dimension preferredSize = header.getPreferredSize();
				header.setBounds (x, y, preferredSize.width, tabHeight);
				// This overlays the slot already added before the selected tab, which is painted
				// as a background first and then as a separator.
				if (header.isSelected())
					separatorBounds.add (new Rectangle (x - SEPARATOR_SIZE, y, SEPARATOR_SIZE, tabHeight));
				x += preferredSize.width;
				if (header.isSelected()) {
					separatorBounds.add (new Rectangle (x, y, SEPARATOR_SIZE, tabHeight));
				} else {
					bgAreas.add (new Rectangle (x, y, SEPARATOR_SIZE, tabHeight));
				}
				x += SEPARATOR_SIZE;
			}
			// Fills the rest of the last row, then the bottom separator and the optional bottom
			// strip close the tab area.
			if ((min != 0) && (size.width - insets.right - x > 0))
				bgAreas.add (new Rectangle (x, y, size.width - insets.right - x, tabHeight));
			if (min != 0) {
				y += tabHeight;
				separatorBounds.add (new Rectangle (insets.left, y, size.width - insets.left - insets.right, SEPARATOR_SIZE));
				y += SEPARATOR_SIZE;
				if (TAB_AREA_INSETS.bottom != 0)
					bgAreas.add (new Rectangle (insets.left, y, size.width - insets.left - insets.right, TAB_AREA_INSETS.bottom));
			}
			for (Component component : components) {
				if (component != null) {
					if (component.isVisible()) {
						// Content starts at the cached tabsHeight; e.g. height 100, no insets and
						// tabsHeight 43 give 57, and the value is clamped at 0 when the panel is
						// shorter than the tab area. Hidden components are shrunk to zero size.
						int visibleHeight = Math.max (0, size.height - insets.top - insets.bottom - tabsHeight);
						component.setBounds (insets.left, insets.top + tabsHeight, size.width - insets.left - insets.right, visibleHeight);
					} else
						component.setBounds (insets.left, insets.top + tabsHeight, 0, 0);
				}
			}
			// Repaints so paintComponent fills the newly built rectangles.
			parent.repaint();
		}
		/**
		 * Returns the live list, not a copy; the panel's selection code reads and indexes it
		 * directly.
		 */
		public ArrayList<DynamicTabPaneHeader> getTabs () {
			return (tabs);
		}
		public ArrayList<Component> getComponents () {
			return (components);
		}
		public ArrayList<Rectangle> getSeparatorBounds () {
			return (separatorBounds);
		}
		public ArrayList<Rectangle> getBackgroundAreas () {
			return (bgAreas);
		}
	}
}
