package se.jaldenex.calwindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import se.jaldenex.calwindow.calendar.CalendarView;

/**
 * CalendarWindowLayout
 *
 * An special layout manager for the large component inside TimeEdit's Calendar window.
 * It puts two small child components, one at the bottom edge, one at the right edge, of
 * a large child component. 
 * Layouts don't know when changes occurs, so to workaround component reorientations, the
 * CalendarWindowLayout works with: 
 *   * a default state that automatically tries to "eat" as less space as possible
 *   * fixed states set by setLetSouthFill and setLetEastFill
 */
public class CalendarWindowLayout implements LayoutManager2 {
	/**
	 * CENTER: the position where the large center component should be placed.
	 */
	public final static Object CENTER = new Integer(0);
	/**
	 * SOUTH: the position where the small child components should be placed.
	 */
	public final static Object SOUTH = new Integer(1);
	/**
	 * EAST: the position where the small child components should be placed.
	 */
	public final static Object EAST = new Integer(2);

	private final int southLargeSpace; //The minimal space between south component and center component. 
	private final int southSmallSpace; //The minimal space between south component and center component. 
	private final int eastLargeSpace;  //The minimal space between east component and center component. 
	private final int eastSmallSpace;  //The minimal space between east component and center component. 
	private final int belowbarLeftMargin;  //margin to left edge for SOUTH panel. 
	private final int belowbarRightMargin; //margin to right edge for SOUTH panel.

	/**
	 * Tri-state fill mode: null lets layoutContainer choose from the current sizes, true makes
	 * south span the full inner width, and false makes east span the full inner height.
	 */
	private Boolean letSouthFill;
	private Component center; //The center component
	private Component south;  //A small component, usually inplaced at the bottom edge of center
	private Component east;   //A small component, usually inplaced at the right edge of center

	/**
	 * Creates a new CalendarWindowLayout with given constraints.
	 */
	public CalendarWindowLayout(int southLargeSpace, int southSmallSpace,
								int eastLargeSpace, int eastSmallSpace,
								int belowbarLeftMargin, int belowbarRightMargin) {
		this.southLargeSpace = southLargeSpace;
		this.southSmallSpace = southSmallSpace;
		this.eastLargeSpace = eastLargeSpace;
		this.eastSmallSpace = eastSmallSpace;
		this.belowbarLeftMargin = belowbarLeftMargin;
		this.belowbarRightMargin = belowbarRightMargin;
		this.center = null;
		this.south = null;
		this.east = null;
		this.letSouthFill = null;
	}

	public void setAutomaticFill() {
		letSouthFill = null;
	}

	public void setLetSouthFill() {
		letSouthFill = true;
	}

	public void setLetEastFill() {
		letSouthFill = false;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// The name is passed on as the constraint. A String never equals the Integer constants, so
		// every component added this way becomes the center.
		addLayoutComponent(comp, name);
	}

	/**
	 * Either add the center component, and south component at the south edge or east component at the east edge.
	 * 
	 * @param comp the component to be added.
	 * @param constraints where/how to add the component.
	 */
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		// Constraints are compared with equals. Anything other than SOUTH or EAST, including null,
		// makes the component the center. A second add with the same constraint replaces the
		// earlier reference.
		if (SOUTH.equals(constraints)) {
			south = comp;
		} else if (EAST.equals(constraints)) {
			east = comp;
		} else {
			center = comp;
		}
	}

	/**
	 * Removes the specified component from the layout.
	 * 
	 * @param comp the component to be removed.
	 */
	@Override
	public void removeLayoutComponent(Component comp) {
		// Matching is by identity, and only the first matching slot is cleared.
		if (this.south == comp) {
			this.south = null;
		} else if (this.east == comp) {
			this.east = null;
		} else if (this.center == comp) {
			this.center = null;
		}
	}

	/**
	 * Returns the maximum dimensions for this layout given the components in the specified target container.
	 */
	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(1, 1);
	}

	/**
	 * Returns the preferred dimensions for this layout given the components in the specified target container.
	 */
	@Override
	public Dimension preferredLayoutSize(Container target) {
		// Only visible children count. The east gap widens the center and the south gap heightens
		// it only when that neighbour is visible. Example with zero insets: center 600x400, east
		// 150x300, south 500x40, eastLargeSpace 10, southLargeSpace 8 and margins 5+5 give width
		// max(610, 510) + 150 = 760 and height max(408, 308) + 40 = 448.
		int centerWidth = 0;
		int centerHeight = 0;
		// Compute the preferred size for the center component
		if (center != null && center.isVisible()) {
			Dimension dim = center.getPreferredSize();
			centerWidth = dim.width;
			if (east != null && east.isVisible()) {
				centerWidth += eastLargeSpace;
			}
			centerHeight = dim.height;
			if (south != null && south.isVisible()) {
				centerHeight += southLargeSpace;
			}
		}

		int southWidth = 0;
		int southHeight = 0;
		// Compute the preferred size for the south component
		if (south != null && south.isVisible()) {
			Dimension dim = south.getPreferredSize();
			southWidth = dim.width + belowbarLeftMargin + belowbarRightMargin;
			southHeight = dim.height;
		}

		int eastWidth = 0;
		int eastHeight = 0;
		// Compute the preferred size for the east component
		if (east != null && east.isVisible()) {
			Dimension dim = east.getPreferredSize();
			eastWidth = dim.width;
			eastHeight = dim.height;
			if (south != null && south.isVisible()) {
				eastHeight += southLargeSpace;
			}
		}

		Insets insets = target.getInsets();

		int width = insets.left + insets.right + Math.max(centerWidth, southWidth) + eastWidth;
		int height = insets.top + insets.bottom + Math.max(centerHeight, eastHeight) + southHeight;

		return new Dimension(width, height);
	}

	/**
	 * Returns the minimum dimensions needed to lay out the components contained in the specified target container.
	 */
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(1, 1);
	}

	/**
	 * Returns the alignment along the x axis.
	 * 
	 * @param target the container
	 * @return the alignment along the x axis
	 */
	@Override
	public float getLayoutAlignmentX(Container target) {
		return (float) 0.5;
	}

	/**
	 * Returns the alignment along the y axis.
	 * 
	 * @param target the container
	 * @return the alignment along the y axis
	 */
	@Override
	public float getLayoutAlignmentY(Container target) {
		return (float) 0.5;
	}

	/**
	 * Invalidates the layout, indicating that if the layout manager has cached information it should
	 * be discarded.
	 *
	 * @param target the container
	 */
	@Override
	public void invalidateLayout(Container target) {
		//Nothing interesting
	}

	/**
	 * Lays out the container.
	 * 
	 * @param target the container this layoutmanager should lay out.
	 */
	@Override
	public void layoutContainer(Container target) {
		int ew;
		int sw;
		int sh;
		// A null east makes getPreferredSize throw, and the catch turns that into ew = 0. A hidden
		// east also gives 0.
		try {
			Dimension dim = east.getPreferredSize();
			ew = !east.isVisible() ? 0 : dim.width;
		} catch (Exception e) {
			//No east component
			ew = 0;
		}
		try {
			Dimension dim = south.getPreferredSize();
			sw = !south.isVisible() ? 0 : dim.width;
			// A hidden south gives both sw and sh 0, so no height is reserved for it.
			sh = !south.isVisible() ? 0 : dim.height;
		} catch (Exception e) {
			//No south component
			sw = 0;
			sh = 0;
		}

		Dimension size = target.getSize();
		Insets insets = target.getInsets();

		// May we let the 'south' component fill the complete width, instead of placing it below 'center'?.
		boolean letSouthFill = ((long) size.width < (long) insets.left + sw + eastLargeSpace + ew + insets.right
				+ belowbarLeftMargin);


		// The width test above is done in long so the sum cannot overflow. Example: width 700,
		// insets 0, sw 500, eastLargeSpace 10, ew 150, left margin 5 gives 665; 700 < 665 is
		// false, so east fills. The overrides apply in order: no east stops south filling, no
		// south height forces it, and a fixed state from setLetSouthFill or setLetEastFill wins
		// over both.
		if (ew == 0) {
			letSouthFill = false;
		}
		if (sh == 0) {
			letSouthFill = true;
		}
		if (this.letSouthFill != null) {
			letSouthFill = this.letSouthFill.booleanValue();
		}
		// layout the center component
		if (center != null && center.isVisible()) {
			// South fills: east is only as tall as the center, south spans the whole width between
			// its margins, and the gaps are eastSmallSpace and southLargeSpace.
			if (letSouthFill) {
				int es = 0;
				if (ew != 0) {
					es = eastSmallSpace;
				}
				//If there is no element at the east side, the center component's background (CalendarView) may fill the total width.
				if (ew != 0) {
					// updateBorder(false) when an east column is shown, true when the center may
					// use the full width.
					if (center instanceof CalendarView) {
						((CalendarView) center).updateBorder(false);
					}
				} else {
					if (center instanceof CalendarView) {
						((CalendarView) center).updateBorder(true);
					}
				}
				int ss = 0;
				if (sh != 0) {
					ss = southLargeSpace;
				}
				int tempCenterWidth = size.width - insets.left - insets.right;
				// A null east already gives ew = 0, so this check only keeps es out of the
				// subtraction.
				if (east != null) {
					tempCenterWidth -= ew + es;
				}
				int tempCenterHeight = size.height - insets.top - insets.bottom;
				if (south != null) {
					tempCenterHeight -= sh + ss;
				}
				if (center != null) {
					center.setBounds(insets.left, insets.top, tempCenterWidth, tempCenterHeight);
				}
				if (east != null) {
					east.setBounds(insets.left + tempCenterWidth + es, insets.top, ew, tempCenterHeight);
				}
				if (south != null) {
					south.setBounds(insets.left + belowbarLeftMargin, insets.top + tempCenterHeight + ss,
							size.width - insets.left - insets.right - belowbarLeftMargin - belowbarRightMargin, sh);
				}
			} else {
				// East fills: east runs the full inner height, south is limited to the center's
				// width, and the gaps are eastLargeSpace and southSmallSpace.
				int es = 0;
				if (ew != 0) {
					es = eastLargeSpace;
				}
				//If there is no element at the east side, the center component's background (CalendarView) may fill the total width.
				if (ew != 0) {
					if (center instanceof CalendarView) {
						((CalendarView) center).updateBorder(false);
					}
				} else {
					if (center instanceof CalendarView) {
						((CalendarView) center).updateBorder(true);
					}
				}
				int ss = 0;
				if (sh != 0) {
					ss = southSmallSpace;
				}
				int tempCenterWidth = size.width - insets.left - insets.right;
				if (east != null) {
					tempCenterWidth -= ew + es;
				}
				int tempCenterHeight = size.height - insets.top - insets.bottom;
				if (south != null) {
					tempCenterHeight -= sh + ss;
				}
				if (center != null) {
					center.setBounds(insets.left, insets.top, tempCenterWidth, tempCenterHeight);
				}
				if (east != null) {
					east.setBounds(insets.left + tempCenterWidth + es, insets.top, ew, size.height - insets.top - insets.bottom);
				}
				// With east shown, south widens into the east gap by eastLargeSpace minus the
				// right margin. Example: center width 540, margins 5 and 5, eastLargeSpace 10
				// gives 540 - 5 - (5 - 10) = 540.
				if (south != null) {
					south.setBounds(
							insets.left + belowbarLeftMargin, insets.top + tempCenterHeight + ss,
							tempCenterWidth - belowbarLeftMargin - ((ew != 0) ? belowbarRightMargin - eastLargeSpace : belowbarRightMargin),
							sh);
				}
			}
		} else {
			// No visible center: the space is shared between east and south only, and any center
			// gets zero size.
			if (ew == 0 && sh == 0) {
				//No elements: let all components be invisible, at corner...
				if (center != null) {
					// Nothing to show: each child is collapsed to zero size at its own edge.
					center.setBounds(insets.left, insets.top, 0, 0);
				}
				if (east != null) {
					east.setBounds(size.width - insets.right, insets.top, 0, size.height - insets.top - insets.bottom);
				}
				if (south != null) {
					south.setBounds(insets.left, size.height - insets.bottom, size.width - insets.left - insets.right, 0);
				}
			} else if (letSouthFill) {
				//No center component; the EAST and SOUTH components should be get the complete space.
				int ss = 0;
				// East takes the top across the full width and south sits below it. When only
				// south is shown, east gets height 0 and south starts at the top.
				if (ew != 0 && sh != 0) {
					ss = southLargeSpace;
				}
				int tempCenterWidth = size.width - insets.left - insets.right;
				int tempCenterHeight = 0;
				if (ew != 0 && sh != 0) {
					tempCenterHeight = size.height - insets.top - insets.bottom - sh - ss;
				} else if (ew != 0) {
					tempCenterHeight = size.height - insets.top - insets.bottom;
				}
				if (center != null) {
					center.setBounds(insets.left, insets.top, 0, 0);
				}
				if (east != null) {
					east.setBounds(insets.left, insets.top, tempCenterWidth, tempCenterHeight);
				}
				if (south != null) {
					// Width is the inner width minus the left margin twice and the right margin
					// once.
					south.setBounds(insets.left + belowbarLeftMargin, insets.top + tempCenterHeight + ss,
							tempCenterWidth - belowbarLeftMargin - belowbarLeftMargin - belowbarRightMargin,
							size.height - insets.top - insets.bottom - tempCenterHeight - ss);
				}
			} else {
				//No center component; the EAST and SOUTH components should be get the complete space.
				int es = 0;
				if (ew != 0 && sh != 0) {
					es = eastLargeSpace;
				}
				// South takes the left part at full height and east the rest on the right. When
				// only east is shown, south gets width 0 and east starts at the left inset.
				int tempCenterWidth = 0;
				if (ew != 0 && sh != 0) {
					tempCenterWidth = size.width - insets.left - insets.right - ew - es;
				} else if (sh != 0) {
					tempCenterWidth = size.width - insets.left - insets.right;
				}
				int tempCenterHeight = size.height - insets.top - insets.bottom;
				if (center != null) {
					center.setBounds(insets.left, insets.top, 0, 0);
				}
				if (east != null) {
					east.setBounds(insets.left + tempCenterWidth + es, insets.top, size.width - insets.left - insets.right - tempCenterWidth - es,
							tempCenterHeight);
				}
				if (south != null) {
					south.setBounds(
							insets.left + belowbarLeftMargin, insets.top,
							tempCenterWidth - belowbarLeftMargin - belowbarLeftMargin
									- ((ew != 0 && sh != 0) ? belowbarRightMargin - eastLargeSpace : belowbarRightMargin),
							tempCenterHeight);
				}
			}
		}
	}

}
