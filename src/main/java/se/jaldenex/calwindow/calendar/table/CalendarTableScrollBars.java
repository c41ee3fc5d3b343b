/*
 * Lays out one row or column of scroll bars built from the model's scroll list for this
 * orientation, with a header filler placed before them. User changes arrive through
 * adjustmentValueChanged. A release writes the value to the model, locks the bar and sends a
 * "scroll" XML event to the controller. During a drag, a timer reports the value once it holds
 * still. A reported bar stays locked until updateModel pushes fresh values through unlockValues.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.Timer;

import se.jaldenex.xml.XMLNode;

public class CalendarTableScrollBars extends JPanel implements
		AdjustmentListener, ActionListener {

	private static final long serialVersionUID = -8951418752576330257L;

	private CalendarTable controller;
	private CalendarTableView view;
	private CalendarTableModel model;
	private final boolean vertical;
	private CalendarTableHeaderFiller filler;
	private final ArrayList<CalendarTableScrollBar> scrollbars;
	private final ArrayList<String> scrollbarIds;

	/**
	 * Never added to the panel; it only supplies the standard scroll bar thickness for
	 * getPreferredSize and follows look-and-feel changes in updateUI.
	 */
	private final CalendarTableScrollBar invisibleScrollbar;
	/**
	 * Ticks every 250 ms while a drag is in progress; actionPerformed counts how many ticks in a
	 * row the dragged value stayed unchanged.
	 */
	private final Timer timer;
	/**
	 * The bar most recently dragged and its id; previousScrollValue and scrollCountValue hold the
	 * value seen at the last timer tick and how many ticks in a row it repeated.
	 */
	private CalendarTableScrollBar currentScroll;
	private String currentScrollId;
	private int previousScrollValue;
	private int scrollCountValue;

	private final ScrollBarsLayout layout;

	public CalendarTableScrollBars(final boolean vertical,
			final CalendarTableView view, final CalendarTable controller,
			final CalendarTableModel model) {

		this.scrollbars = new ArrayList<CalendarTableScrollBar>();
		this.scrollbarIds = new ArrayList<String>();
		this.currentScrollId = null;
		this.previousScrollValue = -1;
		this.scrollCountValue = 0;
		this.currentScroll = null;
		this.timer = new Timer(250, this);

		this.controller = controller;

		this.view = view;

		this.model = model;

		this.vertical = vertical;
		this.filler = new CalendarTableHeaderFiller(this.controller, this.vertical, this.model);

		this.setOpaque(true);
		this.setBackground(this.model.getCalendarBackgroundColorBottom());
		this.setFocusable(false);
		this.setBorder(null);

		this.layout = new ScrollBarsLayout(this.vertical);
		this.setLayout(this.layout);

		if(this.vertical)
			this.invisibleScrollbar = new CalendarTableScrollBar(Adjustable.VERTICAL, 0, 1, 0, 100, true);
		else
			this.invisibleScrollbar = new CalendarTableScrollBar(Adjustable.HORIZONTAL, 0, 1, 0, 100, true);
		
		boolean visible;
		if(this.vertical)
			visible = this.model.hasVerticalScrollbars();
		else
			visible = this.model.hasHorizontalScrollbars();
		if(this.isVisible() != visible)
			this.setVisible(visible);

		this.updateLayout();
	}

	public void free() {
		this.controller = null;
		this.view = null;
		this.model = null;
		this.filler.free();
		this.filler = null;
		this.clearScrollbars();
		this.removeAll();
		if(this.timer.isRunning())
			this.timer.stop();
	}

	private void clearScrollbars() {
		for(final CalendarTableScrollBar scrollbar : this.scrollbars)
			scrollbar.free();
		this.scrollbars.clear();
		this.scrollbarIds.clear();
	}
	
	/**
	 * Only frees the old bar models and clears the lists; the old components must already be gone
	 * through removeAll, as updateModel does, because the layout keeps its own component lists.
	 * The filler is added without a constraint so the layout treats it as the header, and each bar
	 * gets its weight as an Integer constraint. scrollbars and scrollbarIds are filled in step, so
	 * one index maps a bar to its id.
	 */
	private void updateLayout() {
		this.clearScrollbars();

		// Initialize
		this.add(this.filler);
		ArrayList<CalendarTableScroll> scrollbars;
		if(this.vertical)
			scrollbars = this.model.getVerticalScrolls();
		else
			scrollbars = this.model.getHorizontalScrolls();

		// Only an empty list resets the layout thickness; otherwise it keeps the largest preferred
		// thickness seen so far.
		if(scrollbars.size() == 0)
			this.layout.clearSize();
			
		for(final CalendarTableScroll data : scrollbars) {
			
			CalendarTableScrollBar scrollbar;
			if(this.vertical)
				scrollbar = new CalendarTableScrollBar(Adjustable.VERTICAL, data.getValue(), data.getSize(), data.getMin(), data.getMax(), data.isEnabled());
			else
				scrollbar = new CalendarTableScrollBar(Adjustable.HORIZONTAL, data.getValue(), data.getSize(), data.getMin(), data.getMax(), data.isEnabled());
			scrollbar.addMouseWheelListener(this.view);
			this.add(scrollbar, new Integer(data.getWeight()));
			this.adjustBlockIncrement(scrollbar);
			scrollbar.setFocusable(false);
			scrollbar.addAdjustmentListener(this);
			this.scrollbars.add(scrollbar);
			this.scrollbarIds.add(data.getId());
		}
		this.invalidate();
	}

	/**
	 * With no bars the layout reports zero thickness, so the hidden bar's preferred size keeps
	 * room for one standard bar.
	 */
	public Dimension getPreferredSize() {
		try {
			if(this.scrollbars.size() == 0)
				return this.invisibleScrollbar.getPreferredSize();
		} catch(final Exception e) {
		}
		return super.getPreferredSize();
	}

	/**
	 * The try covers the updateUI call that JPanel's constructor makes before invisibleScrollbar
	 * is assigned.
	 */
	public void updateUI() {
		try {
			this.invisibleScrollbar.updateUI();
		} catch(final Exception e) {
		}
		super.updateUI();
	}

	public void blur() {
		this.filler.blur();
	}

	public void unblur() {
		this.filler.unblur();
	}
	
	public void setResized() {
		this.filler.setResized();
	}
	
	/**
	 * The parameter only feeds the filler; scroll data comes from the model given at construction.
	 * A list flagged as modified rebuilds every bar and acknowledges the flag. Otherwise each
	 * existing bar, matched by id, takes the model's value, extent, bounds and enabled state,
	 * which also unlocks a bar locked after a report. Ids without a bar are skipped.
	 */
	public void updateModel(final CalendarTableViewModel model) {
		
		boolean visible;
		if(this.vertical)
			visible = this.model.hasVerticalScrollbars();
		else
			visible = this.model.hasHorizontalScrollbars();
		if(this.isVisible() != visible)
			this.setVisible(visible);
		
		if(visible) {
			
			boolean modified;
			if(this.vertical)
				modified = this.model.areVerticalScrollsModified();
			else
				modified = this.model.areHorizontalScrollsModified();
			
			this.filler.updateModel(model);
			
			if(modified) {
				this.removeAll();
				this.updateLayout();
				if(this.vertical)
					this.model.setVerticalScrollsUpdated();
				else
					this.model.setHorizontalScrollsUpdated();
			} else {
				
				ArrayList<CalendarTableScroll> scrollbars;
				if(this.vertical)
					scrollbars = this.model.getVerticalScrolls();
				else
					scrollbars = this.model.getHorizontalScrolls();
				
				for(final CalendarTableScroll data : scrollbars) {
					final int index = this.scrollbarIds.indexOf(data.getId());
					if(index != -1) {
						final CalendarTableScrollBar scrollbar = this.scrollbars.get(index);
						// The listener is detached while values are pushed, so this change is not
						// taken as a user adjustment and echoed back to the controller.
						scrollbar.removeAdjustmentListener(this);
						scrollbar.unlockValues(data.getValue(), data.getSize(), data.getMin(), data.getMax(), data.isEnabled());
						this.adjustBlockIncrement(scrollbar);
						scrollbar.addAdjustmentListener(this);
					}
				}
			}
		}
	}
	
	/**
	 * One page equals the visible extent; for example, extent 7 makes a block step move 7 units.
	 */
	private void adjustBlockIncrement(final CalendarTableScrollBar scrollbar) {
		scrollbar.setBlockIncrement(scrollbar.getVisibleAmount());
	}
	
	/**
	 * A drag starts with the count at 0. The first tick with an unchanged value sets it to 1 and
	 * the second to 2, so about 500 ms without movement triggers a report. Later ticks find the
	 * model already holding that value and send nothing more, and any change resets the count.
	 */
	public void actionPerformed(final ActionEvent e) {

		if(e.getSource() == this.timer && this.currentScroll != null) {
			final int value = this.currentScroll.getValue();
			
			if(value == this.previousScrollValue)
				this.scrollCountValue++;
			else {
				this.previousScrollValue = value;
				this.scrollCountValue = 0;
			}
			
			// The value has stayed the same for a while during dragging, report it now
			if(this.scrollCountValue >= 2) {
				
				int oldValue;
				if(this.vertical)
					oldValue = this.model.getVerticalScrollValue(this.currentScrollId);
				else
					oldValue = this.model.getHorizontalScrollValue(this.currentScrollId);
				
				if(value != oldValue) {
					if(this.vertical)
						this.model.setVerticalScrollValue(this.currentScrollId, value);
					else
						this.model.setHorizontalScrollValue(this.currentScrollId, value);
					this.currentScroll.lock();
					final XMLNode xml = new XMLNode("scroll");
					xml.addAttribute("id", this.currentScrollId);
					xml.addAttribute("value", value);
					this.controller.doScrollbarEvent("scroll", (this.vertical ? "left" : "top"), xml);
				}
			}
		}
	}

	/**
	 * Bars are matched by identity; an index past the end means the source bar is not one held
	 * here.
	 */
	public void adjustmentValueChanged(final AdjustmentEvent evt) {
		if(evt.getSource() instanceof CalendarTableScrollBar) {
			final CalendarTableScrollBar scrollbar = (CalendarTableScrollBar) evt.getSource();

			// Get scrollbar index and id
			int index = 0;
			for(final CalendarTableScrollBar object : this.scrollbars)
				if(object == scrollbar)
					break;
				else
					index++;

			if(index < this.scrollbars.size()) {
				
				final String id = this.scrollbarIds.get(index);
				
				// During a drag, switching to another bar or resuming after a release restarts the
				// timer from the current value. isScrolling is signalled only when the dragged
				// value differs from the model.
				if(evt.getValueIsAdjusting()) {
					// Get current scroll value
					final int currentScrollValue = scrollbar.getValue();

					// Set current scroll value
					if(this.currentScroll != scrollbar) {
						if(this.timer.isRunning())
							this.timer.stop();
						this.currentScroll = scrollbar;
						this.currentScrollId = id;

						this.previousScrollValue = this.currentScroll.getValue();
						this.scrollCountValue = 0;
						
						this.timer.start();

					} else if(!this.timer.isRunning()) {
						this.previousScrollValue = this.currentScroll.getValue();
						this.scrollCountValue = 0;
						
						this.timer.start();
					}

					int oldValue;
					if(this.vertical)
						oldValue = this.model.getVerticalScrollValue(id);
					else
						oldValue = this.model.getHorizontalScrollValue(id);

					// Check adjustment
					if(this.currentScroll == scrollbar && currentScrollValue != oldValue)
						this.controller.isScrolling(this.vertical);
				} else {
					// On release or a non-drag change the timer stops. The value is reported when
					// it differs from the model or when the bar is not the last one dragged, so
					// such changes on other bars are sent even if the value matches.
					// isNotScrolling is called in every case.
					if(this.timer.isRunning())
						this.timer.stop();

					// Get current scroll value
					final int currentScrollValue = scrollbar.getValue();

					int oldValue;
					if(this.vertical)
						oldValue = this.model.getVerticalScrollValue(id);
					else
						oldValue = this.model.getHorizontalScrollValue(id);

					// Check adjustment
					if(this.currentScroll != scrollbar || currentScrollValue != oldValue) {
						if(this.vertical)
							this.model.setVerticalScrollValue(id, currentScrollValue);
						else
							this.model.setHorizontalScrollValue(id, currentScrollValue);
						// Locking after the model is written keeps the bar at the reported value
						// until updateModel unlocks it.
						scrollbar.lock();
						
						// Generate scroll event
						final XMLNode xml = new XMLNode("scroll");
						xml.addAttribute("id", id);
						xml.addAttribute("value", currentScrollValue);
						this.controller.doScrollbarEvent("scroll", (this.vertical ? "left" : "top"), xml);
					}
					this.controller.isNotScrolling(this.vertical);
				}
			}
		}
	}
	
	/**
	 * Without a usable bar, rank picks one by index, capped at index 3 and at the last bar: with
	 * three bars, rank 5 picks index 2 and rank 0 picks index 0. The step is 1 when pixels is set,
	 * otherwise the block increment, times direction; extent 7 with direction -1 moves back 7.
	 * Disabled bars are left alone, and a locked bar's model ignores the new value.
	 */
	public void scroll(CalendarTableScrollBar scrollbar, final int rank, final boolean pixels, final int direction) {
		if(this.scrollbars.size() != 0) {
			if(scrollbar == null || !this.scrollbars.contains(scrollbar)) {
				if((this.scrollbars.size() > 3) && (rank >= 3))
					scrollbar = this.scrollbars.get(3);
				else if((this.scrollbars.size() > 2) && (rank >= 2))
					scrollbar = this.scrollbars.get(2);
				else if((this.scrollbars.size() > 1) && (rank >= 1))
					scrollbar = this.scrollbars.get(1);
				else
					scrollbar = this.scrollbars.get(0);
			}
			if(scrollbar != null) {
				if(scrollbar.isEnabled()) {
					final int increment = (pixels ? 1 : scrollbar.getBlockIncrement());
					scrollbar.setValue(scrollbar.getValue() + ((direction * increment)));
				}
			}
		}
	}
	
	/**
	 * Places the filler first at its preferred length along the axis, then splits the rest among
	 * the weighted bars. Its preferred thickness is the largest cross-axis preferred size among
	 * the bars added.
	 */
	protected class ScrollBarsLayout implements LayoutManager2 {

		private final boolean vertical;
		private Component component;
		private final ArrayList<Component> components;
		private final ArrayList<Integer> weights;
		private int size;

		public ScrollBarsLayout(final boolean vertical) {
			this.vertical = vertical;
			this.component = null;
			this.components = new ArrayList<Component>();
			this.weights = new ArrayList<Integer>();
			this.size = 0;
		}
		
		public void clearSize() {
			this.size = 0;
		}

		public void addLayoutComponent(final String name, final Component component) {
			this.addLayoutComponent(component, name);
		}

		/**
		 * An Integer constraint marks a weighted bar; anything else, including the null that a
		 * plain add passes, puts the component in the header slot.
		 */
		public void addLayoutComponent(final Component component, final Object constraint) {
			if(constraint instanceof Integer) {
				if(this.vertical)
					this.size = Math.max(this.size, component.getPreferredSize().width);
				else
					this.size = Math.max(this.size, component.getPreferredSize().height);

				this.components.add(component);
				this.weights.add((Integer)constraint);
			} else
				this.component = component;
		}
		
		/**
		 * Removal keeps components and weights aligned by dropping both entries at the same index.
		 */
		public void removeLayoutComponent(final Component component) {
			if(this.component == component)
				this.component = null;
			else {
				int index = 0;
				for(final Component object : this.components)
					if(object == component)
						break;
					else
						index++;
				if(index < this.components.size()) {
					this.components.remove(index);
					this.weights.remove(index);
				}
			}
		}

		public Dimension maximumLayoutSize(final Container target) {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		public Dimension preferredLayoutSize(final Container target) {
			if(this.vertical)
				return new Dimension(this.size, 0);
			else
				return new Dimension(0, this.size);
		}

		public Dimension minimumLayoutSize(final Container target) {
			return this.preferredLayoutSize(target);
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
			
			final Dimension dimension = target.getSize();

			final Insets insets = target.getInsets();
			int width = dimension.width - insets.left - insets.right;
			int height = dimension.height - insets.top - insets.bottom;

			// total shrinks by each placed weight, so for the final bar it equals that bar's
			// weight. Example: a height of 100 with weights 1, 1, 1 gives 33, then 67 * 1 / 2 =
			// 33, then 34.
			int total = 0;
			for(final int weight : this.weights)
				total += weight;
			
			int x = insets.left;
			int y = insets.top;
			
			Iterator<Integer> iterator;
			if(this.vertical) {
				if(this.component != null && this.component.isVisible()) {
					final int h = this.component.getPreferredSize().height;
					this.component.setBounds(x, y, width, h);
					height -= h;
					y += h;
				}
				
				// When the filler takes all the height, the bars are not given new bounds and keep
				// their previous ones.
				if(height > 0) {
					iterator = this.weights.iterator();
					for(final Component component : this.components) {
						final int weight = iterator.next().intValue();
						// Share the remaining space; the last one takes the rest
						int h;
						if(weight != total)
							h = height * weight / total;
						else
							h = height;

						component.setBounds(x, y, width, h);

						height -= h;
						y += h;
						total -= weight;
					}
				}
			} else {
				if(this.component != null && this.component.isVisible()) {
					final int w = this.component.getPreferredSize().width;
					this.component.setBounds(x, y, w, height);
					width -= w;
					x += w;
				}
				
				if(width > 0) {
					iterator = this.weights.iterator();
					for(final Component component : this.components) {
						final int weight = iterator.next().intValue();
						// Share the remaining space; the last one takes the rest
						int w;
						if(weight != total)
							w = width * weight / total;
						else
							w = width;

						component.setBounds(x, y, w, height);

						width -= w;
						x += w;
						total -= weight;
					}
				}
			}
		}
	}

}
