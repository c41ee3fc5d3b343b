/*
 * Renders a small map of a viewport: the background gradient plus a highlight rectangle scaled
 * from total coordinates into the image's inner area. One container per state remembers the last
 * arguments and image. The public renderImage redraws only when an argument differs from them and
 * otherwise returns the cached image.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class CalendarTablePositionImage {
	private static final int IMAGE_SELECTED = 1;

	private final int imageWidth, imageHeight;

	private final ImageContainer defaultImage;
	private final ImageContainer selectedImage;

	public CalendarTablePositionImage(int imageWidth, int imageHeight) {
		super();
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.defaultImage = new ImageContainer(
				CalendarTableImageRendering.BACKGROUND_TOP,
				CalendarTableImageRendering.BACKGROUND_BOTTOM,
				CalendarTableImageRendering.DEFAULT_FOREGROUND_TOP,
				CalendarTableImageRendering.DEFAULT_FOREGROUND_BOTTOM);
		this.selectedImage = new ImageContainer(
				CalendarTableImageRendering.BACKGROUND_TOP,
				CalendarTableImageRendering.BACKGROUND_BOTTOM,
				CalendarTableImageRendering.SELECTED_FOREGROUND_TOP,
				CalendarTableImageRendering.SELECTED_FOREGROUND_BOTTOM);
	}

	/**
	 * Only the images are cleared and the remembered arguments stay, so a following call with
	 * identical arguments returns null until some argument changes.
	 */
	public void free() {
		this.defaultImage.image = null;
		this.selectedImage.image = null;
	}

	/**
	 * Position and size scale by available over total with integer division. For example, an image
	 * width of 50 leaves 46, so x 25 of total 100 maps to 2 + 25 * 46 / 100 = 13 and width 50 maps
	 * to 23. Any exception, such as one from a non-positive image size, leaves the image null;
	 * because the arguments are stored first, identical later calls return null without retrying.
	 */
	private void renderImage(ImageContainer imageContainer) {
		try {
			// create image with correct size
			BufferedImage image = new BufferedImage(imageWidth, imageHeight,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) (image.getGraphics());

			CalendarTableImageRendering.drawRect(g, 0, 0, imageWidth,
					imageHeight, imageContainer.backgroundMin,
					imageContainer.backgroundMax);

			final int availableWidth = imageWidth - CalendarTableImageRendering.INSETS.left
					- CalendarTableImageRendering.INSETS.right;
			final int availableHeight = imageHeight - CalendarTableImageRendering.INSETS.top
					- CalendarTableImageRendering.INSETS.bottom;

			CalendarTableImageRendering.drawRect(g,
					CalendarTableImageRendering.INSETS.left + imageContainer.x
							* availableWidth / imageContainer.totalWidth,
					CalendarTableImageRendering.INSETS.top + imageContainer.y
							* availableHeight / imageContainer.totalHeight,
					imageContainer.width * availableWidth
							/ imageContainer.totalWidth, imageContainer.height
							* availableHeight / imageContainer.totalHeight,
					imageContainer.highlightMin, imageContainer.highlightMax);

			imageContainer.image = image;
		} catch (Exception e) {
			imageContainer.image = null;
		}
	}

	public Image renderImage(int x, int y, int width, int height,
			int totalWidth, int totalHeight, int imageState) {
		// Only IMAGE_SELECTED picks the selected colors; every other state value uses the default
		// ones.
		ImageContainer imageContainer = (imageState == IMAGE_SELECTED) ? selectedImage
				: defaultImage;

		// Non-positive totals would divide by zero when scaling, so the image is cleared and null
		// returned. Storing the totals makes the next valid call differ and render.
		if ((totalWidth <= 0) || (totalHeight <= 0)) {
			imageContainer.image = null;
			imageContainer.totalWidth = totalWidth;
			imageContainer.totalHeight = totalHeight;
			return imageContainer.image;
		}

		if ((imageContainer.x != x) || (imageContainer.y != y)
				|| (imageContainer.width != width)
				|| (imageContainer.height != height)
				|| (imageContainer.totalWidth != totalWidth)
				|| (imageContainer.totalHeight != totalHeight)) {
			imageContainer.x = x;
			imageContainer.y = y;
			imageContainer.width = width;
			imageContainer.height = height;
			imageContainer.totalWidth = totalWidth;
			imageContainer.totalHeight = totalHeight;

			renderImage(imageContainer);
		}

		return imageContainer.image;
	}

	private class ImageContainer {
		public final Color backgroundMin;
		public final Color backgroundMax;
		public final Color highlightMin;
		public final Color highlightMax;
		public Image image;
		/**
		 * Arguments of the last render. All start at 0, so the first call with positive totals
		 * always differs and renders.
		 */
		public int x, y, width, height, totalWidth, totalHeight;

		public ImageContainer(Color backgroundMin, Color backgroundMax,
				Color highlightMin, Color highlightMax) {
			super();
			this.backgroundMin = backgroundMin;
			this.backgroundMax = backgroundMax;
			this.highlightMin = highlightMin;
			this.highlightMax = highlightMax;
			this.image = null;
			x = 0;
			y = 0;
			width = 0;
			height = 0;
			totalWidth = 0;
			totalHeight = 0;
		}
	}
}
