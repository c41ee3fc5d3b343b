/*
 * Paints the filler strip beside a calendar table's headers. When vertical is true it is the top
 * strip, as tall as the model's top content inset; otherwise it is the left strip, as wide as the
 * left inset. It is hidden when there are no such headers or the inset is zero. paintComponent
 * renders one background band per distinct header extent through draw into a cached offscreen
 * image, draws that image, then lays a blur or spotlight tint over it. The cache is dropped on
 * updateModel, on a size change or when the model reports modified headers, while blur, unblur and
 * setResized repaint only when the view model reports a change.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

import javax.swing.JPanel;

public class CalendarTableHeaderFiller extends JPanel implements ImageObserver {

	private static final long serialVersionUID = 2047575667640301420L;
	private CalendarTable controller;
	private CalendarTableModel model;
	/**
	 * Picks the axis: true uses the top headers and sets the height, false uses the left headers
	 * and sets the width.
	 */
	private final boolean vertical;

	/**
	 * Strip thickness in pixels, copied from the matching content inset and reported by all three
	 * size getters.
	 */
	private int size;
	private boolean hasHeader;

	private final CalendarTableViewModel viewModel;
	/**
	 * Cached rendering of the header bands at the last painted size; null means the bands are
	 * drawn again on the next paint.
	 */
	private Image offScreenImage;

	/**
	 * Visibility and thickness are computed from the model once here; updateModel repeats the same
	 * computation whenever the model changes.
	 */
	public CalendarTableHeaderFiller(CalendarTable controller,
			boolean vertical, CalendarTableModel model) {
		super();
		this.controller = controller;
		this.model = model;
		this.vertical = vertical;
		this.setFocusable(false);
		this.setOpaque(true);
		viewModel = new CalendarTableViewModel();
		offScreenImage = null;

		if (vertical) {
			hasHeader = (this.model.getTopHeaders().size() != 0)
					&& (this.model.getContentInsets().top > 0);
			this.size = this.model.getContentInsets().top;
		} else {
			hasHeader = (this.model.getLeftHeaders().size() != 0)
					&& (this.model.getContentInsets().left > 0);
			this.size = this.model.getContentInsets().left;
		}

		this.setVisible(hasHeader);
	}

	/**
	 * Drops the table and model references, so it must be called only once the filler is no longer
	 * painted or updated.
	 */
	public void free() {
		controller = null;
		model = null;
	}

	/**
	 * Repaints only when the view model reports that the blur flag actually changed, so repeated
	 * calls cost nothing.
	 */
	public void blur() {
		if (viewModel.setBlurred(true))
			repaint();
	}

	public void unblur() {
		if (viewModel.setBlurred(false))
			repaint();
	}

	/**
	 * Marks a resize in progress so paintComponent draws only the plain background instead of the
	 * header bands.
	 */
	public void setResized() {
		if (viewModel.setResized(true))
			repaint();
	}

	/**
	 * Copies the given view state into this filler's own view model, then recomputes visibility
	 * and thickness from the table model field, not from the parameter of the same name.
	 */
	public void updateModel(CalendarTableViewModel model) {
		viewModel.update(model);
		// The cache is dropped every time because header contents may change even when the
		// thickness does not.
		offScreenImage = null;
		int oldsize = size;
		if (vertical) {
			hasHeader = (this.model.getTopHeaders().size() != 0)
					&& (this.model.getContentInsets().top > 0);
			this.size = this.model.getContentInsets().top;
		} else {
			hasHeader = (this.model.getLeftHeaders().size() != 0)
					&& (this.model.getContentInsets().left > 0);
			this.size = this.model.getContentInsets().left;
		}
		if (isVisible() != hasHeader)
			setVisible(hasHeader);
		// A thickness change also invalidates the component so the layout asks again for the new
		// preferred size.
		if (oldsize == size)
			repaint();
		else {
			invalidate();
			repaint();
		}
	}

	/**
	 * Minimum, preferred and maximum sizes agree, so the strip is exactly size pixels across; the
	 * other dimension is reported as 0 and left to the layout.
	 */
	@Override
	public Dimension getMinimumSize() {
		if (vertical) {
			return new Dimension(0, size);
		} else {
			return new Dimension(size, 0);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		if (vertical) {
			return new Dimension(0, size);
		} else {
			return new Dimension(size, 0);
		}
	}

	@Override
	public Dimension getMaximumSize() {
		if (vertical) {
			return new Dimension(0, size);
		} else {
			return new Dimension(size, 0);
		}
	}

	/**
	 * Value holder for one header's band extent and line colors, used to merge headers that cover
	 * the same band.
	 */
	protected class HeaderSize {
		private int begin;
		private int size;
		private int extraInfoSize;
		private Color topLineColor;
		private Color centerLineColor;

		public HeaderSize(int begin, int size, int extraInfoSize,
				Color topLineColor, Color centerLineColor) {
			this.begin = begin;
			this.size = size;
			this.extraInfoSize = extraInfoSize;
			this.topLineColor = topLineColor;
			this.centerLineColor = centerLineColor;
		}

		public int getBegin() {
			return begin;
		}

		public int getSize() {
			return size;
		}

		public int getExtraInfoSize() {
			return extraInfoSize;
		}

		public Color getTopLineColor() {
			return topLineColor;
		}

		public Color getCenterLineColor() {
			return centerLineColor;
		}

		/**
		 * Equality ignores both colors, so when headers share begin, size and extra-info size,
		 * draw keeps the colors of the first one; the indexOf check in draw relies on this method.
		 */
		@Override
		public boolean equals(Object c) {
			if (c instanceof HeaderSize) {
				HeaderSize hs = (HeaderSize) c;
				return (this.begin == hs.begin) && (this.size == hs.size)
						&& (this.extraInfoSize == hs.extraInfoSize);
			}
			return false;
		}
	}

	/**
	 * Draws the closing edge line, then for each distinct header extent a background band offset
	 * by begin along the header axis, a separator at its start unless it begins at 0, and a second
	 * line extraInfoSize pixels into the band. For example, a top header with begin 20, size 30
	 * and extra-info size 12 fills rows 20 to 49, with lines at rows 20 and 32.
	 */
	private boolean draw(Graphics g, Rectangle r) {
		boolean success = true;

		g.setColor(model.getHeaderBackgroundLineColor());
		if (vertical)
			g.drawLine(r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height
					- 1);
		else
			g.drawLine(r.x + r.width - 1, r.y, r.x + r.width - 1, r.y
					+ r.height);

		if (vertical) {
			ArrayList<HeaderSize> headersizes = new ArrayList<HeaderSize>();
			for (CalendarTableHeader h : model.getTopHeaders()) {
				HeaderSize hz = new HeaderSize(h.getBegin(), h.getSize(),
						h.getExtraInfoSize(), h.getTopLineColor(),
						h.getCenterLineColor());
				// Linear duplicate check, so a header repeating an extent already seen is drawn
				// only once.
				if (headersizes.indexOf(hz) == -1)
					headersizes.add(hz);
			}
			for (HeaderSize d : headersizes) {
				int x = r.x;
				int y = r.y + d.getBegin();
				int w = r.width;
				int h = d.getSize();
				// Bands with no extent are skipped entirely, including their lines.
				if ((w == 0) || (h == 0))
					continue;

				drawHeaderBackground((Graphics2D) g, new Rectangle(x, y, w, h),
						true);

				if (d.getBegin() != 0) {
					g.setColor(d.getTopLineColor());
					g.drawLine(x, y, w, y);
				}

				if (d.getExtraInfoSize() > 0) {
					g.setColor(d.getCenterLineColor());
					g.drawLine(x, y + d.getExtraInfoSize(), w, y
							+ d.getExtraInfoSize());
				}
			}
		} else {
			ArrayList<HeaderSize> headersizes = new ArrayList<HeaderSize>();
			for (CalendarTableHeader h : model.getLeftHeaders()) {
				HeaderSize hz = new HeaderSize(h.getBegin(), h.getSize(),
						h.getExtraInfoSize(), h.getTopLineColor(),
						h.getCenterLineColor());
				if (headersizes.indexOf(hz) == -1)
					headersizes.add(hz);
			}
			for (HeaderSize d : headersizes) {
				int x = r.x + d.getBegin();
				int y = r.y;
				int w = d.getSize();
				int h = r.height;
				if ((w == 0) || (h == 0))
					continue;

				drawHeaderBackground((Graphics2D) g, new Rectangle(x, y, w, h),
						false);

				if (d.getBegin() != 0) {
					g.setColor(d.getTopLineColor());
					g.drawLine(x, y, x, h);
				}

				if (d.getExtraInfoSize() > 0) {
					g.setColor(d.getCenterLineColor());
					g.drawLine(x + d.getExtraInfoSize(), y, x
							+ d.getExtraInfoSize(), h);
				}
			}
		}
		return success;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = this.getWidth();
		int h = this.getHeight();

		// There is nothing to draw into before the component has a real size, and this also keeps
		// createImage from being asked for an empty image.
		if ((w <= 0) || (h <= 0))
			return;

		/* get a view model */
		final CalendarTableViewModel viewModel = this.viewModel.copy();

		/* while resizing, only paint the plain background */
		if (viewModel.isResized()) {
			// The background leaves the last row or column free for the edge line drawn just after
			// it.
			if (vertical) {
				drawHeaderBackground((Graphics2D) g, new Rectangle(0, 0, w,
						h - 1), true);

				g.setColor(model.getHeaderBackgroundLineColor());
				g.drawLine(0, h - 1, w, h - 1);
			} else {
				drawHeaderBackground((Graphics2D) g, new Rectangle(0, 0, w - 1,
						h), false);

				g.setColor(model.getHeaderBackgroundLineColor());
				g.drawLine(w - 1, 0, w - 1, h);
			}
		} else {
			/* drop the offscreen image if its size is outdated */
			if ((offScreenImage != null)
					&& ((offScreenImage.getWidth(null) != w) || (offScreenImage
							.getHeight(null) != h))) {
				// image size doesn't match the component size anymore
				offScreenImage = null;
			}

			/* next, make sure we don't use outdated headers in caching! */
			if (vertical) {
				// Reading and then resetting the flag consumes the modification in this paint; the
				// cache is rebuilt below from the current headers.
				if (model.isVerticalHeaderModified()) {
					offScreenImage = null;
					model.resetVerticalHeaderModified();
				}
			} else {
				if (model.isHorizontalHeaderModified()) {
					offScreenImage = null;
					model.resetHorizontalHeaderModified();
				}
			}

			/* if the offScreenImage already is rendered, use that one */
			boolean success = true;
			if (offScreenImage == null) {
				// it's not! render everything
				Rectangle b = new Rectangle(0, 0, w, h);
				Graphics os = null;
				try {
					// try to create a new offscreen image
					offScreenImage = createImage(w, h);
					// createImage can return null, for example while the component is not
					// displayable; os then stays null and the bands are painted directly.
					if (offScreenImage != null)
						os = offScreenImage.getGraphics();
				} catch (Exception e) {
					// nothing, we did our best ;)
				}
				// did it work?

				if (os != null) {
					// prepare the graphics object
					os.setClip(os.getClipBounds());

					// fill it!
					success = draw(os, b);
					os.dispose();
				} else {
					// something went wrong, render directly instead
					offScreenImage = null;
					// Direct painting leaves no cache behind, so the next paint tries again to
					// build the offscreen image.
					success = draw(g, b);
				}
			}

			// render offscreen image
			if (offScreenImage != null)
				g.drawImage(offScreenImage, 0, 0, null);

			// render failed? make sure nothing happens with the next render
			// round
			if (!success)
				offScreenImage = null;

			// draw stuff depending on the calendar window state
			if ((model.getCalendarBlurColor() != null) && viewModel.isBlurred()) {
				// Overlays are painted over the cached image on every paint, so blur and spotlight
				// changes never require rebuilding the cache. Blur wins whenever a blur color is
				// set.
				g.setColor(model.getCalendarBlurColor());
				g.fillRect(0, 0, w, h);
			} else if (model.getSpotlightAreas() != null) {
				g.setColor(model.getCalendarSpotlightBackgroundColor());
				g.fillRect(0, 0, w, h);
			}
		}
	}

	/**
	 * Turns the model's percentage into a 0 to 1 fraction for CalendarTableCanvas.drawBackground
	 * and passes the axis flag through.
	 */
	private void drawHeaderBackground(Graphics2D g, Rectangle rect,
			boolean vertical) {
		CalendarTableCanvas.drawBackground(g, rect,
				model.getHeaderBackgroundColorPercent() / 100d,
				model.getHeaderBackgroundColorTop(),
				model.getHeaderBackgroundColorBottom(), vertical);
	}
}
