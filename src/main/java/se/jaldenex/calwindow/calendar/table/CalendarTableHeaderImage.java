/*
 * Builds and caches small indicator images that show one highlighted slot among usedSize equal
 * slots. The slots run left to right for row headers and top to bottom otherwise. The public
 * renderImage picks the default or selected container by state, renders a slot image on the first
 * request and returns the cached one afterwards. Both containers are replaced together whenever
 * usedSize changes, which discards every cached image.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class CalendarTableHeaderImage {
	private static final int IMAGE_DEFAULT = 0;

	private final boolean isRowHeader;
	private final int imageWidth, imageHeight;

	/**
	 * Created with zero slots, so the first renderImage call with a positive usedSize always
	 * rebuilds both containers.
	 */
	private ImageContainer defaultImages;
	private ImageContainer selectedImages;

	public CalendarTableHeaderImage(boolean isRowHeader, int imageWidth,
			int imageHeight) {
		super();
		this.isRowHeader = isRowHeader;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		defaultImages = new ImageContainer(
				CalendarTableImageRendering.BACKGROUND_TOP,
				CalendarTableImageRendering.BACKGROUND_BOTTOM,
				CalendarTableImageRendering.DEFAULT_FOREGROUND_TOP,
				CalendarTableImageRendering.DEFAULT_FOREGROUND_BOTTOM, 0);
		selectedImages = new ImageContainer(
				CalendarTableImageRendering.BACKGROUND_TOP,
				CalendarTableImageRendering.BACKGROUND_BOTTOM,
				CalendarTableImageRendering.SELECTED_FOREGROUND_TOP,
				CalendarTableImageRendering.SELECTED_FOREGROUND_BOTTOM, 0);
	}

	public void free() {
		defaultImages = null;
		selectedImages = null;
	}

	/**
	 * Draws the full background gradient, then a highlight strip step pixels thick at offset size
	 * times step from the inner top-left corner, and stores the result at index size.
	 */
	public void renderImage(ImageContainer imageContainer, int size) {
		// create image with correct size
		BufferedImage image = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) image.getGraphics();

		CalendarTableImageRendering.drawRect(g, 0, 0, imageWidth, imageHeight,
				imageContainer.backgroundMin, imageContainer.backgroundMax);

		final int w = imageWidth - CalendarTableImageRendering.INSETS.left
				- CalendarTableImageRendering.INSETS.right;
		final int h = imageHeight - CalendarTableImageRendering.INSETS.top
				- CalendarTableImageRendering.INSETS.bottom;
		final int total = isRowHeader ? w : h;

		// pick the largest step (at most 5) at which all entries fit
		int step = 5;
		// For instance, an inner width of 36 with 10 slots fails at steps 5, 4 and 3 (50 > 9, 40 >
		// 12, 30 > 18) and settles on 2 (20 <= 36). If even step 1 fails, the loop ends at 0 and
		// the highlight has zero extent, which drawRect ignores.
		for (; step > 0; --step)
			if (step * imageContainer.getSize() <= total
					/ Math.max(1, step - 1))
				break;

		final int x = isRowHeader ? size * step : 0;
		final int y = isRowHeader ? 0 : size * step;
		final int c = isRowHeader ? step : w;
		final int d = isRowHeader ? h : step;

		CalendarTableImageRendering.drawRect(g,
				CalendarTableImageRendering.INSETS.left + x,
				CalendarTableImageRendering.INSETS.top + y, c, d,
				imageContainer.highlightMin, imageContainer.highlightMax);
		g.dispose();

		imageContainer.setImage(size, image);
	}

	/**
	 * size must lie between 0 and usedSize - 1 or the array access throws. imageState 0 selects
	 * the default colors and any other value the selected colors. It must not be called after
	 * free, which nulls both containers.
	 */
	public Image renderImage(int size, int usedSize, int imageState) {
		/* make sure image maps are correct sized! */
		if (defaultImages.getSize() != usedSize) {
			defaultImages = new ImageContainer(
					CalendarTableImageRendering.BACKGROUND_TOP,
					CalendarTableImageRendering.BACKGROUND_BOTTOM,
					CalendarTableImageRendering.DEFAULT_FOREGROUND_TOP,
					CalendarTableImageRendering.DEFAULT_FOREGROUND_BOTTOM,
					usedSize);
			selectedImages = new ImageContainer(
					CalendarTableImageRendering.BACKGROUND_TOP,
					CalendarTableImageRendering.BACKGROUND_BOTTOM,
					CalendarTableImageRendering.SELECTED_FOREGROUND_TOP,
					CalendarTableImageRendering.SELECTED_FOREGROUND_BOTTOM,
					usedSize);
		}

		/* chose image container */
		if (imageState == IMAGE_DEFAULT) {
			/* render if unavailable */
			if (defaultImages.getImage(size) == null)
				renderImage(defaultImages, size);
			/* return image */
			return defaultImages.getImage(size);
		} else {
			/* render if unavailable */
			if (selectedImages.getImage(size) == null)
				renderImage(selectedImages, size);
			/* return image */
			return selectedImages.getImage(size);
		}
	}

	/**
	 * Holds the colors for one state and one cached image per slot; a null entry means that slot
	 * has not been rendered yet.
	 */
	private class ImageContainer {
		public final Color backgroundMin;
		public final Color backgroundMax;
		public final Color highlightMin;
		public final Color highlightMax;
		public final Image[] images;

		public ImageContainer(Color backgroundMin, Color backgroundMax,
				Color highlightMin, Color highlightMax, int size) {
			super();
			this.backgroundMin = backgroundMin;
			this.backgroundMax = backgroundMax;
			this.highlightMin = highlightMin;
			this.highlightMax = highlightMax;
			this.images = new Image[size];
			for (int i = 0; i < size; ++i)
				this.images[i] = null;
		}

		public int getSize() {
			return images.length;
		}

		public Image getImage(int size) {
			return images[size];
		}

		public void setImage(int size, Image image) {
			images[size] = image;
		}
	}
}
