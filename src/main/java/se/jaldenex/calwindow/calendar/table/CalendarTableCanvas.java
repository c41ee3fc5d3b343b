package se.jaldenex.calwindow.calendar.table;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JPanel;

import se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject;
import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDroppable;

public class CalendarTableCanvas extends JPanel implements ImageObserver, DragAndDroppable, EntryTextAreaListener {
	private static final long serialVersionUID = -7842999185144832570L;
	
	/**
	 * Used as the drawImage background colour, so transparent image pixels leave what is
	 * underneath unchanged.
	 */
	private static final Color TRANSPARENT = new Color(0,0,0,0);
	private static final Composite ENTRY_TEXT_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
	
	private CalendarTable controller;
	private CalendarTableModel model;
	
	private final EntryTextArea textArea;
	
	private Image offScreenImage;
	private Image offScreenHeaderImage;
	private CalendarTableDragObject dragObject;
	private Insets entryInsets;
	private final CalendarTableViewModel viewModel;
	private final CalendarTableImages srcImages;
	private final PaintSpotlight paintSpotlight;
	/**
	 * The rendering hints for anti aliasing as specified in the operating system font properties.  
	 */
	private static Map<?,?> renderingHints;
	/**
	 * Gets the rendering hints for anti aliasing in the current environment.
	 * @return the anti aliasing hints
	 */
	private static Map<?, ?> getRenderingHints() {
		// Looked up once and then shared by all canvases. free() resets it, so the next paint
		// looks it up again. A desktop without font hints gives none, which means no hints.
		if (renderingHints == null) {
			renderingHints = (Map<?, ?>)(Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"));
		}
		return renderingHints != null ? renderingHints : java.util.Collections.emptyMap();
	}

	/**
	 * Very simple class for storing and checking the images used while painting a calendar table.
	 */
	private class CalendarTableImages {
		private Image topLeftImageSrc;
		private Image topLeftImage;
		private Image backgroundImageSrc;
		private Image backgroundImage;
		
		/**
		 * Default constructor.
		 */
		public CalendarTableImages() {
			topLeftImageSrc = null;
			topLeftImage = null;
			backgroundImageSrc = null;
			backgroundImage = null;
		}
		/**
		 * Gets the top left image source for the canvas.
		 * @return the top left image source.
		 */
		public Image getTopLeftImageSrc() {
			return topLeftImageSrc;
		}
		/**
		 * Sets the top left image source.
		 * @param topLeftImageSrc the image to set
		 */
		public void setTopLeftImageSrc(Image topLeftImageSrc) { // The top left image, which will possibly be resized depending on the calendar table area
			this.topLeftImageSrc = topLeftImageSrc;
		}
		/**
		 * Gets the current top left image.
		 * @return top left image
		 */
		public Image getTopLeftImage() { // Cached top left image to avoid scaling of images unless required
			return topLeftImage;
		}
		/**
		 * Sets the top left image.
		 * @param topLeftImage the image to set.
		 */
		public void setTopLeftImage(Image topLeftImage) {
			this.topLeftImage = topLeftImage;
		}
		/**
		 * Gets the background image source.
		 * @return the image source.
		 */
		public Image getBackgroundImageSrc() { // The background image, which will possibly be resized depending on the calendar table area
			return backgroundImageSrc;
		}
		/**
		 * Sets the background image source.
		 * @param backgroundImageSrc the image source
		 */
		public void setBackgroundImageSrc(Image backgroundImageSrc) {
			this.backgroundImageSrc = backgroundImageSrc;
		}
		/**
		 * Gets the background image.
		 * @return the background image
		 */
		public Image getBackgroundImage() { // Cached background image to avoid scaling of images unless required
			return backgroundImage;
		}
		/**
		 * Sets the background image.
		 * @param backgroundImage the background image
		 */
		public void setBackgroundImage(Image backgroundImage) {
			this.backgroundImage = backgroundImage;
		}
		/**
		 * Clears the images by making them all null.
		 */
		public void clear() {
			topLeftImageSrc = null;
			topLeftImage = null;
			backgroundImageSrc = null;
			backgroundImage = null;
		}
	}
	/**
	 * Very simple image checker to determine if an image is complete or not, 
	 * i.e. if the image has been fully downloaded and is ready for painting etc.
	 */
	private class ImageChecker {
		private final MediaTracker mt; // Media tracker in Java for downloading an image
		/**
		 * Default constructor.
		 * @param component the component that the image will be painted upon, for example the canvas
		 * @param image the image to check
		 */
		public ImageChecker(Component component, Image image) {
			if (image != null) {
				mt = new MediaTracker(component);
				mt.addImage(image, 0);
			} else {
				mt = null;
			}
		}
		/**
		 * Checks that the image is complete.
		 * @return <code>true</code> if the image is complete, otherwise <code>false</code>
		 */
		public boolean isComplete() {
			boolean imageIncomplete = false;
			// With no image there is nothing to wait for: isComplete gives true and isIncomplete
			// gives false.
			if (mt != null) {
				imageIncomplete = mt.checkAll(true);
			} else {
				imageIncomplete = true;
			}
			return imageIncomplete;
		}
		/**
		 * Checks that the image is incomplete.
		 * @return <code>true</code> if the image is incomplete, otherwise <code>false</code>
		 */
		public boolean isIncomplete() {
			boolean imageIncomplete = false;
			if (mt != null) {
				imageIncomplete = !mt.checkAll(true);
			} else {
				imageIncomplete = false;
			}
			return imageIncomplete;
		}
	};
	
	/**
	 * Default constructor.
	 * @param controller the parent presentation controller.
	 * @param model the current model
	 */
	public CalendarTableCanvas(CalendarTable controller, CalendarTableModel model) {
		super();
		this.controller = controller;
		this.model = model;
		this.srcImages = new CalendarTableImages();
		offScreenImage = null;
		offScreenHeaderImage = null;
		dragObject = null;
		// Gap between an entry's edge and its text on every side.
		entryInsets = new Insets(3, 3, 3, 3);
		viewModel = new CalendarTableViewModel();
		setOpaque(true);
		setFocusable(false);
		paintSpotlight = new PaintSpotlight();
		
		textArea = new EntryTextArea(this.model.getCurrEntryTextLength());
		// Null layout: the text area is placed only by the bounds given in showTextArea.
		setLayout(null);
		this.add(textArea);
		hideTextArea();
		textArea.addEntryTextAreaListener(this);
	}
	
	public void showTextArea(Rectangle area, String label) {
		Dimension prefSize = textArea.getPreferredSize();
		int rectX, rectY;
		// The area is centred horizontally. With vertical entries it sits 5 px below the area top
		// instead of being centred vertically.
		rectX = area.x + (area.width - prefSize.width)/2;
		if (model.isVerticalEntries()) {
			rectY = area.y + 5;
		} else {
			rectY = area.y + (area.height - prefSize.height)/2;
		}
		
		Rectangle r = new Rectangle(rectX, rectY, prefSize.width, prefSize.height);

		Dimension compSize = this.getSize();
		// Size is clamped before position so the shifts below never push x or y negative. For a
		// canvas 300 wide, a 120 wide area at x 210 is moved to 180.
		if (r.width > compSize.width) {
			r.width = compSize.width;
		}
		if (r.height > compSize.height) {
			r.height = compSize.height;
		}
		if (r.x < 0) {
			r.x = 0;
		}
		if (r.y < 0) {
			r.y = 0;
		}
		if (r.x + r.width > compSize.width) {
			r.x = compSize.width - r.width;
		}
		if (r.y + r.height > compSize.height) {
			r.y = compSize.height - r.height;
		}
		controller.clearCurrEntryText();
		textArea.showArea(r, label, model.getCurrEntryTextLength());
	}
	
	public String hideTextArea() {
		return textArea.hideArea();
	}
	
	@Override
	public void entryAreaEventOccurred(boolean doSave, String currentText) {
		// Text reaches the controller only on save. On cancel the controller keeps the text that
		// was cleared when the area opened.
		if (doSave) {
			controller.setCurrEntryText(currentText);
		}
	}
	/**
	 * Frees up all resources, like the model, view, offscreen and active drawing images.
	 */
	public void free() { // Free up all resources, like the model, view, offscreen and active drawing images
		renderingHints = null; // Going in for GC here
		controller = null;
		model = null;
		srcImages.clear();
		offScreenImage = null;
		offScreenHeaderImage = null;
		dragObject = null;
		entryInsets = null;
	}
	/**
	 * Sets the top left image.
	 * @param image the image.
	 */
	public void setTopLeftImage(Image image) {
		// A new source makes the cached scaled image stale, so it is rebuilt on the next paint.
		srcImages.setTopLeftImageSrc(image);
		srcImages.setTopLeftImage(null);
	}
	@Override
	public DragAndDropController getDragAndDropController() {
		return controller;
	}
	@Override
	/**
	 * Dummy method that returns <code>true</code>.<br><br>
	 * This object is always double buffered, and therefore our own off screen images 
	 * don't need an off screen component group to be used. 
	 * @return <code>true</code>
	 */
	public boolean isDoubleBuffered() {
		return true;
	}
	@Override
	/**
	 * Dummy method that returns <code>true</code>.<br><br>
	 * This object is always opaque, which means some maintenance can be skipped <br>
	 * when painting sub components in the panel.
	 * @return <code>true</code>
	 */
	public boolean isOpaque() { // Will always be opaque, unless you really want to paint over the entire window, including captions etc.
		return true; // Cause the container to avoid drawing the background of any components contained fully within the calendar table
	}
	@Override
	/**
	 * Dummy method that returns <code>true</code>.<br><br>
	 * This object should be optimized when drawing, because we always know <br>
	 * that our rectangular bounds are valid.
	 * @return <code>true</code>
	 */
	public boolean isOptimizedDrawingEnabled() {
		return true; // We always know our boundaries
	}

	/**
	 * Blurs the calendar table canvas.
	 */
	public void blur() {
		// Repaints only when setBlurred reports a change.
		if (viewModel.setBlurred(true)) {
			repaint();
		}
	}
	/**
	 * Removes any blurring.
	 */
	public void unblur() {
		if (viewModel.setBlurred(false)) {
			repaint();
		}
	}
	/**
	 * Gets the calendar table controller that owns this canvas.
	 * @return the calendar table owner
	 */
	public CalendarTable getController() {
		return controller;
	}
	/**
	 * Updates this view with the specified model.
	 * @param viewModel the model
	 */
	public void updateModel(CalendarTableViewModel viewModel) {
		this.viewModel.update(viewModel);
		repaint();
	}
	/**
	 * Gets an image dimension as indicated by a minimum box width and height, the available <br>
	 * width and height and the image width and height.
	 * @return the boxed image size
	 */
	private Dimension getImageSize(int boxWidth, int boxHeight, int imageWidth, int imageHeight) {
		// A side left at -1 is passed as -1 to getScaledInstance, which then picks that side to
		// keep the aspect ratio. Only one side is ever fixed. For box 84x56 and image 200x100,
		// 84/200 is below 56/100, so the width is fixed: 84 x -1 gives 84x42. For image 50x100 the
		// height is fixed: -1 x 56 gives 28x56.
		Dimension dimension = new Dimension(-1, -1);
		if ((boxWidth >= imageWidth && boxHeight >= imageHeight) 		/*If both sides of the image are inside the box, <br></br>
																 * the image should be scaled up and centered within the box*/
				|| (boxWidth <= imageWidth && boxHeight <= imageHeight)	/*If both sides of the image are outside the box, <br></br>
																 the image should be scaled down and centered within the box*/	) {
			if (((double)boxWidth)/imageWidth <= ((double)boxHeight)/imageHeight) {
				// Less width scaling needed to scale up/down the box in comparison to the height scaling 
				dimension.width = boxWidth;
			} else {
				// Less height scaling needed to scale up/down the box in comparison to the width scaling 
				dimension.height = boxHeight;
			}
		} else if (boxWidth <= imageWidth) {
			// The image is taller than wide in comparison to the box
			dimension.width = boxWidth;
		} else {
			// The image is wider than tall in comparison to the box
			dimension.height = boxHeight;
		}
		return dimension;
	}
	/**
	 * Draws the background and top left image in the calendar table.
	 * @param g the graphics object to draw upon
	 * @param rectangle the rectangle indicating where to draw
	 * @return <code>true</code> if the top left image is completely loaded, otherwise <code>false</code>
	 */
	private boolean drawTopLeft(Graphics2D g, Rectangle rectangle) {
		boolean imagesLoadComplete = true;
		setClip(g, rectangle);
		g.setColor(model.getCalendarBackgroundColor());
		fillRect(g, rectangle,	0, 0, 0, 0);
		Image imgTopLeft = model.getTopLeftImage();  // Check to see if the src image has been replaced while this call continued.
		// Compared by reference. A replaced model image invalidates the cached scaled copy.
		if (imgTopLeft != srcImages.getTopLeftImageSrc()) {
			srcImages.setTopLeftImageSrc(imgTopLeft);
			srcImages.setTopLeftImage(null);
		}
		imgTopLeft = srcImages.getTopLeftImageSrc();
		if (imgTopLeft != null) {
			// The image may use at most 70% of the corner on each axis. A 120x80 corner gives a
			// 84x56 box. Below 10 px on either axis only the background colour is drawn.
			int tlWidth = (rectangle.width * 7)/10, tlHeight = (rectangle.height * 7)/10;
			Image scaledImage = srcImages.getTopLeftImage();
			if (tlWidth >= 10 && tlHeight >= 10) {
				int img_width = -1, img_height = -1;
				if (scaledImage != null) {
					// getWidth(this) returns -1 while the size is unknown and registers this
					// canvas as observer, so imageUpdate is called once loading progresses. The
					// height is only asked for once the width is known.
					img_width = scaledImage.getWidth(this);
					if (img_width != -1) {
						img_height = scaledImage.getHeight(this);
					}
				}
				// Rescale when there is no cached scaled image, or when its size is known and it
				// touches neither box edge: a cached image is kept if its width equals tlWidth
				// with height at most tlHeight, or its height equals tlHeight with width at most
				// tlWidth. For a 70x50 box, cached 70x40 or 60x50 images are kept and a 65x45 one
				// is rescaled. While the cached size is still -1 (loading), it is kept.
				if (scaledImage == null ||
						(img_width != -1 && img_height != -1) && ((img_width != tlWidth || img_height > tlHeight) && (img_width > tlWidth || img_height != tlHeight))) {
					// The current scaled image does not exist, or it does not fill out its dimension with at least one pixel as specified in parameter tlWidth or tlHeight
					Dimension imageDimension = getImageSize(tlWidth, tlHeight, imgTopLeft.getWidth(null), imgTopLeft.getHeight(null));
					scaledImage = imgTopLeft.getScaledInstance(imageDimension.width, imageDimension.height, Image.SCALE_SMOOTH);
					srcImages.setTopLeftImage(scaledImage);
					img_width = scaledImage.getWidth(this);
					if (img_width != -1) {
						img_height = scaledImage.getHeight(this);
					}
				}
				// checkAll(true) also starts loading. If it is not finished, false is returned so
				// paintComponent discards both off screen images and draws them again after
				// imageUpdate repaints.
				if (new ImageChecker(this, scaledImage).isIncomplete()) {
					imagesLoadComplete = false;
				} else if (img_width == -1 || img_height == -1) {
					// Loading finished during the check, so the size that was -1 before can now be
					// read without an observer.
					img_width = scaledImage.getWidth(null);
					img_height = scaledImage.getHeight(null);
				}
				if (img_width != -1 && img_height != -1) {
					// We are now ready with loading the image to a suitable width
					drawImage(g, rectangle, scaledImage, (rectangle.width - img_width)/2, (rectangle.height - img_height)/2, TRANSPARENT, this);
				}
			}
		}
		return imagesLoadComplete;
	}
	/**
	 * Draws extra top information and header for calendar table entries.
	 * @param g Graphics object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @return <code>true</code> if no further drawing is needed, otherwise <code>false</code>
	 */
	private boolean drawTop(Graphics2D g, Rectangle rectangle) {
		boolean imagesLoadComplete = true;
		setClip(g, rectangle);
		for (CalendarTableHeader header : model.getTopHeaders()) {
			// The +1 makes the header span include its end pixel, where the separating line is
			// drawn: a length of 99 covers 100 px.
			int tableHeaderLength = header.getLength() + 1, tableHeaderSize = header.getSize();
			
			if (tableHeaderLength > 0 && tableHeaderSize > 0) {
				// Draw header background
				setClip(g, rectangle, header.getFrom(), header.getBegin(), tableHeaderLength, tableHeaderSize);
				drawHeaderBackground(g,
						new Rectangle(rectangle.x + header.getFrom(), rectangle.y + header.getBegin(), tableHeaderLength, tableHeaderSize),
						true);
				// The top line is skipped for a header starting at 0, where the canvas edge
				// already bounds it.
				if (header.getBegin() != 0) {
					// Draw header line
					g.setColor(header.getTopLineColor());
					drawLine(g, rectangle, header.getFrom(), header.getBegin(), header.getFrom() + tableHeaderLength, header.getBegin());
				}
				if (header.getExtraInfoSize() > 0) {
					// Draw extra information line
					int y = header.getBegin() + header.getExtraInfoSize();
					g.setColor(header.getCenterLineColor());
					drawLine(g, rectangle, header.getFrom(), y, header.getFrom() + tableHeaderLength, y);
				}
				for (CalendarTableHeaderCell cell : header.getCells()) {
					// Draw header text
					g.setColor(cell.getColor());
					// Only overflow changes the cell. The tool tip flag is set to true here and
					// never cleared by this class.
					if (!drawCellString(g, rectangle, cell.getBounds(), cell.getText(), cell.getFont(), true, cell.isCenter())) {
						// If the text doesn't fit into its box, enable tool tip text for the cell
						try {
							cell.setShowTextAsToolTip(true);
						} catch (Exception e) {
							// Used as prevention for unthrown exceptions
						}
					}
				}
			}
		}
		setClip(g, rectangle);
		return imagesLoadComplete;
	}
	/**
	 * Draws left extra information and header for calendar table entries.
	 * @param g Graphics object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @return <code>true</code> if no further drawing is needed, otherwise <code>false</code>
	 */
	private boolean drawLeft(Graphics2D g, Rectangle rectangle) {
		boolean imagesLoadComplete = true;
		setClip(g, rectangle);
		for (CalendarTableHeader header : model.getLeftHeaders()) {
			// Same as drawTop with axes swapped: begin and size run along x, from and length along
			// y.
			int tableHeaderSize = header.getSize(), tableHeaderLength = header.getLength() + 1;
			if (tableHeaderSize > 0 && tableHeaderLength > 0) {
				setClip(g, rectangle, header.getBegin(), header.getFrom(), tableHeaderSize, tableHeaderLength);
				drawHeaderBackground(g, 
						new Rectangle(rectangle.x + header.getBegin(), rectangle.y + header.getFrom(), tableHeaderSize, tableHeaderLength),
						false);
				if (header.getBegin() != 0) {
					g.setColor(header.getTopLineColor());
					drawLine(g, rectangle, header.getBegin(), header.getFrom(), header.getBegin(), header.getFrom() + tableHeaderLength);
				}
				if (header.getExtraInfoSize() > 0) {
					int x = header.getBegin() + header.getExtraInfoSize();
					g.setColor(header.getCenterLineColor());
					drawLine(g, rectangle, x, header.getFrom(), x, header.getFrom() + tableHeaderLength);
				}
				for (CalendarTableHeaderCell cell : header.getCells()) {
					g.setColor(cell.getColor());
					if (!drawCellString(g, rectangle, cell.getBounds(), cell.getText(), cell.getFont(), false, cell.isCenter())) {
						try {
							cell.setShowTextAsToolTip(true);
						} catch (Exception e) {
							// Used as prevention for unthrown exceptions
						}
					}
				}
			}
		}
		setClip(g, rectangle);
		return imagesLoadComplete;
	}
	/**
	 * Draws the actual calendar table entries.
	 * @param graphics the graphics object used to create compatible images
	 * @param g Graphics2D object
	 * @param rectangle the clip area, relative to which the drawing is done
	 */
	private void drawMain(Graphics graphics, Graphics2D g, Rectangle rectangle) {
		int totWidth = rectangle.width, totHeight = rectangle.height;
		Rectangle clip = new Rectangle(0, 0, totWidth, totHeight);
		// Five layers are drawn bottom to top: background availability, ordinary entries,
		// foreground availability, foreground entries, topmost availability. Foreground
		// availability therefore shades ordinary entries but not foreground ones. Entry layers are
		// only created if some entry lands in them.
		Image[] images = new Image[5];
		images[0] = createAvailabilityImage(graphics, model.hasAvailabilityBackground(), model.getAvailabilityBackground(),
				CalendarTableAvailability.COLOR_BACKGROUND, clip.width, clip.height);
		images[1] = null; // Image indicating the entries drawn on the grid
		// We will optionally have three images with availability information if availability information exists in the current file
		images[2] = createAvailabilityImage(graphics, model.hasAvailabilityForeground(), model.getAvailabilityForeground(),
				CalendarTableAvailability.COLOR_FOREGROUND, clip.width, clip.height);
		images[3] = null; // The image indicating the entries drawn on top of the current alpha image with availability information
		images[4] = createAvailabilityImage(graphics, model.hasAvailabilityBeforeground(), model.getAvailabilityBeforeground(),
				CalendarTableAvailability.COLOR_BEFOREGROUND, clip.width, clip.height);
		
		for (CalendarTableEntry te : model.getEntries()) {
			if (te.isForeground()) {
				if (images[3] == null) {
					images[3] = createTransparentImage((Graphics2D)graphics, clip.width, clip.height);
				}
				Graphics2D entryGraphics = (Graphics2D)images[3].getGraphics();
				drawEntry(entryGraphics, clip, te);
				entryGraphics.dispose();
			} else {
				if (images[1] == null) {
					images[1] = createTransparentImage((Graphics2D)graphics, clip.width, clip.height);
				}
				Graphics2D entryGraphics = (Graphics2D)images[1].getGraphics();
				drawEntry(entryGraphics, clip, te);
				entryGraphics.dispose();
			}
		}

		setClip(g, rectangle);
		if (images[0] != null) {
			// Draw background image containing background availability
			g.drawImage(images[0], rectangle.x, rectangle.y, null);
		}
		if (images[1] != null) {
			// Draw image containing the entries that are not in the foreground
			g.drawImage(images[1], rectangle.x, rectangle.y, null);
		}
		if (images[2] != null) {
			// Draw image containing foreground availability
			g.drawImage(images[2], rectangle.x, rectangle.y, null);
		}
		if (images[3] != null) {
			// Draw image containing the foreground entries
			g.drawImage(images[3], rectangle.x, rectangle.y, null);
		}
		if (images[4] != null) {
			// Draw image contaning availability information that will look transparent due to all images being painted underneath
			g.drawImage(images[4], rectangle.x, rectangle.y, null);
		}
	}
	
	/**
	 * Creates an image of the same type as that of the specified Graphics2D object.
	 * @param g2d the graphics object to paint upon later
	 * @param width the width of the image
	 * @param height the height of the image
	 * @return the image creates
	 */
	private static Image createTransparentImage(Graphics2D g2d, int width, int height) {
		// TRANSLUCENT keeps untouched pixels fully transparent, so the lower layers show through
		// when the layers are stacked.
		return g2d.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
	}
	/**
	 * Creates an images where the specified list of objects indicating an availability if this should be painted. <br><br>
	 * A <code>null</code> image will be returned if the parameter hasAvailability is <code>false</code> and the list representing availability information is <code>null</code> 
	 * or the list has a size of zero.
	 * @param g Graphics object
	 * @param hasAvailability whether availability is enabled or not
	 * @param availabilities list of availability information, which may be <code>null</code> or empty
	 * @param availabilityColor the color for availability
	 * @param width the image width
	 * @param height the image height
	 * @return the image where availability is painted, or the image is <code>null</code> if availability information doesn't exist, or it shouldn't be drawn
	 */
	private Image createAvailabilityImage(Graphics g, boolean hasAvailability, ArrayList<CalendarTableAvailability> availabilities, Color availabilityColor, int width, int height) {
		Image availabilityImage = null;
		// The whole area is tinted with the availability colour, then every listed region is cut
		// out. Available time shows through untinted. With the flag set and no regions, the whole
		// area is tinted. With neither, null is returned and the layer is skipped.
		if (hasAvailability || (availabilities != null && availabilities.size() != 0)) {
			// If availability is enabled OR availibity information IS specified, draw availability
			availabilityImage = createTransparentImage((Graphics2D)g, width, height);
			Graphics2D g2d = (Graphics2D)availabilityImage.getGraphics();
			g2d.setColor(availabilityColor);
			g2d.fillRect(0, 0, width, height);
			if (availabilities != null && availabilities.size() != 0) { // Draw avaialibity regions if they exist
				// Clear the available regions from the colored image
				g2d.setComposite(AlphaComposite.Clear);
				for (CalendarTableAvailability availability : availabilities) {
					g2d.fillRect(availability.getX(), availability.getY(), availability.getWidth(), availability.getHeight());
				}
			}
			g2d.dispose();
		}
		return availabilityImage;
	}
	/**
	 * Draws calendar table entry information, like header text and custom icons for reservation entries.
	 * @param g Graphics2D object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @param entry the entry to draw
	 */
	private void drawEntry(Graphics2D g, Rectangle rectangle, CalendarTableEntry entry) {
		// The shadow is drawn only for filled foreground entries, offset 2 px right and down under
		// the entry.
		if (entry.getColor() != null && model.getReservationShadowColor() != null && entry.isForeground()) {
			RoundRectangle2D.Double rr = new RoundRectangle2D.Double(rectangle.x + entry.getLeft() + 2, rectangle.y + entry.getTop() + 2, entry.getWidth() - 1, entry.getHeight() - 1, 2, 2);
			g.setColor(model.getReservationShadowColor());
			g.fill(rr);
		}
		Color color = CalendarTableEntryProperties.getColorForStatus(entry.getStatus());
		int layerKind = 0;
		if (entry.isWorkingLayer()) {
			layerKind = 1;
		} else if (entry.isObstacleLayer()) {
			layerKind = 2;
		}
		if (entry.getColor() != null) {
			// Fill entry with specified color if fill color is specified
			CalendarTableEntryPaint.fillRect(g, entry.getColor(), rectangle.x + entry.getLeft(), rectangle.y + entry.getTop(), entry.getWidth(), entry.getHeight(), model.isEntryDragDirectionVertical(),
					entry.isFirst(), entry.isLast(), color == null, layerKind);
		}
		if (entry.getLineColor() != null) {
			// Draw an outline around the entry if outline color is specified
			CalendarTableEntryPaint.drawRect(g, entry.getLineColor(), rectangle.x + entry.getLeft(), rectangle.y + entry.getTop(), entry.getWidth(), entry.getHeight(), model.isEntryDragDirectionVertical(),
					entry.isFirst(), entry.isLast(), color == null, layerKind);
		}
		if (color != null) {
			// Draw a color hint in the lower right corner
			int iconSize = Math.min(Math.min(10, (entry.getWidth() * 2)/3), (entry.getHeight() * 2)/3);
			if (iconSize >= 4) {
				g.setColor(color);
				// iconSize - 3 short diagonals fill the triangle. For size 8 that is 5 lines.
				for (int n = 0; n < iconSize - 3; n++) {
					g.drawLine(rectangle.x + entry.getLeft() + entry.getWidth() - n - 2, rectangle.y + entry.getTop() + entry.getHeight() - 2,
							rectangle.x + entry.getLeft() + entry.getWidth() - 2,	rectangle.y + entry.getTop() + entry.getHeight() - n - 2);
				}
				g.setColor(entry.getLineColor());
				// Draw from the top right to the bottom left
				g.drawLine(rectangle.x + entry.getLeft() + entry.getWidth() - iconSize + 1, rectangle.y + entry.getTop() + entry.getHeight() - 2, rectangle.x + entry.getLeft() + entry.getWidth() - 2,
						rectangle.y + entry.getTop() + entry.getHeight() - iconSize + 1);
				// Draw from the top left to the bottom horizontally
				g.drawLine(rectangle.x + entry.getLeft() + entry.getWidth() - iconSize, rectangle.y + entry.getTop() + entry.getHeight() - 1, rectangle.x + entry.getLeft() + entry.getWidth() - 1,
						rectangle.y + entry.getTop() + entry.getHeight() - 1);
				// Draw from the bottom right to the top vertically
				g.drawLine(rectangle.x + entry.getLeft() + entry.getWidth() - 1, rectangle.y + entry.getTop() + entry.getHeight() - 1,
						rectangle.x + entry.getLeft() + entry.getWidth() - 1, rectangle.y + entry.getTop() + entry.getHeight() - iconSize);
			}
		}
		String entryText = entry.getText();
		if (entryText != null) {
			// Draw the text
			Composite origComposite = g.getComposite();
			// Entry text is drawn at 90% opacity. The composite is restored afterwards; the clip
			// stays at the entry box.
			g.setComposite(ENTRY_TEXT_COMPOSITE);
			g.setClip(rectangle.x + entry.getLeft(), rectangle.y + entry.getTop(), entry.getWidth(), entry.getHeight());
			drawStringInRect(g, rectangle, entry.getBounds(), entryInsets, entryText, (entry.isLargeText() ? model.getReservationLargeFont(): model.getReservationFont()), entry.getTextColor(), entry.getAlign());
			g.setComposite(origComposite);
		}
	}
	/**
	 * Fits the string <code>text</code> into the rectangle specified with relative coordinates.
	 * @param g Graphics2D object
	 * @param area the area to draw within relatively
	 * @param bounds the area to draw within relatively
	 * @param insets the insets of the bounding box
	 * @param text the string to try to fit into the bounding box rectangle
	 * @param font the font of the string
	 * @param align the text horizontal alignment to use if the text doesn't fill the entire width: 0 for left, 1 for center, otherwise right
	 */
	private static void drawStringInRect(Graphics2D g, Rectangle area, Rectangle bounds, Insets insets, String text, Font font, Color color, int align) {
	      g.addRenderingHints(getRenderingHints());
	      if (text != null && !text.equals("")) {
	    	  // Despite the name, this is the top y of the text area: the area and bounds offsets
	    	  // plus the top inset.
	    	  int initX = area.y + bounds.y + insets.top;
	    	  float wrappingWidth = (float)bounds.width - insets.left - insets.right;
	    	  int bottomRestriction = area.y + bounds.y + bounds.height - insets.bottom;
	    	  int leftRestriction = area.x + bounds.x + insets.left;
	    	  int rightRestriction = bounds.width - insets.left - insets.right;
	    	  int topRestriction = bounds.height - insets.top - insets.bottom;
	    	  
	    	  // The font is only shrunk when at least 5 px of inner height remain. It steps down
	    	  // one point at a time until its line height fits or it reaches size 4. The reduced
	    	  // font is the one given to the AttributedString below.
	    	  if (topRestriction >= 5) {
	    		  // Too heigh text for the box --> resize the text height to fit into the bounding box rectangle
	    		  g.setFont(font);
	    		  while (font.getSize() > 4 && (g.getFontMetrics().getHeight()) > topRestriction) {
	    			  // Decreases the font size if the current box doesn't fit the string
	    			  font = font.deriveFont((float)(font.getSize() - 1));
	    			  g.setFont(font);
	    		  }
	    	  }
	
	    	  // Nothing is drawn when there is no inner width or when the first line would already
	    	  // start at or below the bottom limit.
	    	  if (rightRestriction > 0 && initX < bottomRestriction) {
	    		  // Start drawing where there actually is space enough to do so
			    	Point pen = new Point(leftRestriction, initX);
			    	int paragraphEnd = text.length(); // End index of the text to draw.
			    	FontRenderContext frc = g.getFontRenderContext();
			 
	            AttributedCharacterIterator paragraph;
	            // LineBreakMeasurer takes text and, given a wrapping width, returns lines of
	            // text that will fit within that width, honouring Unicode line breaking rules.
				AttributedString as = new AttributedString(text);
				as.addAttribute(TextAttribute.FONT, font);
				as.addAttribute(TextAttribute.FOREGROUND, color);
				paragraph = as.getIterator();
			    
			    LineBreakMeasurer measurer = new LineBreakMeasurer(paragraph, BreakIterator.getLineInstance(), frc);
			    
			    while (measurer.getPosition() < paragraphEnd) {
			        // NextLayout gets a TextLayout which represents the next line
			        // that will fit within wrapWidth.  Note that nextLayout has a side
			        // effection -- not only does it return the TextLayout, it also advances
			        // the current position in the LineBreakMeasurer.
			        TextLayout layout;
			        try {
			            // LineBreakMeasurer does not break at newlines by itself, so the width
			            // based break offset is cut at the first '\n' in the line.
			            int nextLinebreakOffset = measurer.nextOffset(wrappingWidth);
			            for (int i = measurer.getPosition(); i < nextLinebreakOffset; i++) {
			            	if (text.charAt(i) == '\n') {
			            		nextLinebreakOffset = i;
			            		break;
			            	}
			            }
			        	// If the newline is at the current position, the limit equals the
			        	// position, which nextLayout rejects. The catch then falls back to
			        	// wrapping by width alone.
			        	layout = measurer.nextLayout(wrappingWidth, nextLinebreakOffset/*positive int containing the first line break*/, false/*make no difference between break positions*/);
			        } catch (Exception e) {
				        layout = measurer.nextLayout(wrappingWidth /*just go for wrap text there*/);
			        }
			 
			        // pen.y indicates the Y position of the current line.  First, adjust
			        // by the ascent to the text baseline, then draw the line.  Finally, add
			        // the descent and leading to the line; what remains is the minimum spacing
			        // of the next line.
			        pen.y += layout.getAscent();
			        // Lines stop once a line's descent would reach the bottom inset. Text that
			        // does not fit is simply not drawn.
			        if (pen.y + layout.getDescent() >= bottomRestriction) {
			        	break;
			        }
			        float dx;
			        // align 0 is left, 1 is centred, anything else is right aligned within the
			        // wrapping width, using the line's advance.
			        if (align == 0) {
			        	dx = pen.x;
			        } else if (align == 1) {
				        dx = pen.x + (wrappingWidth - layout.getAdvance())/2;
			        } else {
				        dx = pen.x + wrappingWidth - layout.getAdvance();
			        }
			        layout.draw(g, dx, pen.y);
			        pen.y += layout.getDescent() + layout.getLeading();
			    }
	    	}
	    }
	}
	/**
	 * Draws grid lines.
	 * @param g Graphics2D object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @return <code>true</code> if no further drawing is needed, otherwise <code>false</code>
	 */
	private boolean drawGrid(Graphics2D g, Rectangle rectangle) {
		boolean imagesLoadComplete = true;
		setClip(g, rectangle);
		// Lines drawn later cover earlier ones at crossings, so the drawn-last set depends on the
		// drag direction.
		if (model.isEntryDragDirectionVertical()) {
			for (CalendarTableGridLine gridLine : model.getGridLeft()) {
				g.setColor(gridLine.getColor());
				drawLine(g, rectangle, gridLine.getX1(), gridLine.getY1(), gridLine.getX2(rectangle.width), gridLine.getY2(rectangle.height));
			}
			for (CalendarTableGridLine gridLine : model.getGridTop()) {
				g.setColor(gridLine.getColor());
				drawLine(g, rectangle, gridLine.getX1(), gridLine.getY1(), gridLine.getX2(rectangle.width), gridLine.getY2(rectangle.height));
			}
		} else {
			for (CalendarTableGridLine gridLine : model.getGridTop()) {
				g.setColor(gridLine.getColor());
				drawLine(g, rectangle, gridLine.getX1(), gridLine.getY1(), gridLine.getX2(rectangle.width), gridLine.getY2(rectangle.height));
			}
			for (CalendarTableGridLine gridLine : model.getGridLeft()) {
				g.setColor(gridLine.getColor());
				drawLine(g, rectangle, gridLine.getX1(), gridLine.getY1(), gridLine.getX2(rectangle.width), gridLine.getY2(rectangle.height));
			}
		}
		return imagesLoadComplete;
	}
	/**
	 * Draws the background for the calendar table.
	 * @param g Graphics2D object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @return <code>true</code> if no further drawing is needed, otherwise <code>false</code>
	 */
	private boolean drawMainBg(Graphics2D g, Rectangle rectangle) {
		boolean imagesLoadComplete = true;
		setClip(g, rectangle);
		drawCalendarBackground(g, rectangle);
		Image imgBg = model.getBackgroundImage();  // Check to see if the src image has been replaced while this call continued.
		if (imgBg != srcImages.getBackgroundImageSrc()) {
			srcImages.setBackgroundImageSrc(imgBg);
			srcImages.setBackgroundImage(null);
		}
		imgBg = srcImages.getBackgroundImageSrc();
		if (imgBg != null) {
			Image scaledImage = srcImages.getBackgroundImage();
			// The scaled background is reused only while its size equals the content rectangle. It
			// is stretched without keeping the aspect ratio.
			if (scaledImage != null && (scaledImage.getWidth(null) != rectangle.width || scaledImage.getHeight(null) != rectangle.height)) {
				scaledImage = null;
			}
			if (scaledImage == null) {
				scaledImage = imgBg.getScaledInstance(rectangle.width, rectangle.height, Image.SCALE_FAST);
				srcImages.setBackgroundImage(scaledImage);
			}
			if (new ImageChecker(this, scaledImage).isIncomplete()) {
				imagesLoadComplete = false;
			}
			drawImage(g, rectangle, scaledImage, 0, 0, TRANSPARENT, this);
		}
		// The background text image is centred in the content area on top of the background image.
		// A larger image gives negative offsets and is cropped by the clip.
		imgBg = model.getBackgroundText();
		if (imgBg != null) {
			int imgWidth = imgBg.getWidth(null), imgHeight = imgBg.getHeight(null);
			imgWidth = (rectangle.width - imgWidth)/2;
			imgHeight = (rectangle.height - imgHeight)/2;
			g.setClip(rectangle);
			g.drawImage(imgBg, rectangle.x + imgWidth, rectangle.y + imgHeight, null);
		}
		return imagesLoadComplete;
	}
	/**
	 * Paints an empty calendar table.
	 * @param g the graphics object to paint upon
	 * @param width the width of the canvas
	 * @param height the height of the canvas
	 * @param tableInsetsTop the top insets for the calendar table, which is also 
	 *                          indicating the calendar's title height
	 * @param tableInsetsLeft the left insets for the calendar table, which is also
	 *                           indicating the calendar's label height
	 */
	private void paintEmptyCalendar(Graphics g, int width, int height, int tableInsetsTop, int tableInsetsLeft) {
		// The corner is only filled when both a top and a left header exist.
		if (tableInsetsTop > 0 && tableInsetsLeft > 0) {
			// Fill the top left corner where the top and left headers meet
			g.setColor(model.getCalendarBackgroundColor());
			g.fillRect(0, 0, tableInsetsLeft, tableInsetsTop);
		}
		int tableX = (tableInsetsTop > 0 ? tableInsetsLeft : 0),
				tableY = (tableInsetsLeft > 0 ? tableInsetsTop : 0);
		drawCalendarBackground((Graphics2D)g, new Rectangle(tableX, tableY, width, height));
		if (tableInsetsTop > 0) {
			drawHeaderBackground((Graphics2D)g, new Rectangle(tableInsetsLeft, 0, width - tableInsetsLeft, tableInsetsTop), true);
		}
		if (tableInsetsLeft > 0) {
			drawHeaderBackground((Graphics2D)g, new Rectangle(0, tableInsetsTop, tableInsetsLeft, height - tableInsetsTop), false);
		}
		g.setColor(model.getHeaderBackgroundLineColor());
		if (tableInsetsTop > 0) {
			g.drawLine(0, tableInsetsTop, width, tableInsetsTop);
		}
		if (tableInsetsLeft > 0) {
			g.drawLine(tableInsetsLeft, 0, tableInsetsLeft, height);
		}
	}
	/**
	 * Paints the canvas from cached off screen images, recreating them when the model has been modified. <br>
	 * If the canvas size differs from the table size, an empty calendar is painted and the controller is told about the resize.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		int canvasWidth = this.getWidth(), canvasHeight = this.getHeight();
		if (canvasWidth > 0 && canvasHeight > 0) { // Don't start to render a drawing if we have an area of zero dimension
			Dimension viewDim = viewModel.getTableSize();
			// On a size mismatch only a placeholder is painted and the controller is told the new
			// size. The full table is drawn only on a paint where the view model's table size
			// equals the canvas size.
			if (canvasWidth != viewDim.width || canvasHeight != viewDim.height) {
				viewModel.setResized(true);
				CalendarTableViewModel viewModel = this.viewModel.copy();
				// The dimension and the model implies that the table has been resized
				// Paint an empty calendar table to make the screen repaint more responsive
				paintEmptyCalendar(g, canvasWidth, canvasHeight, viewModel.getTableInsetsTop(), viewModel.getTableInsetsLeft());
				// Force a resize on the controller now
				controller.canvasResized(canvasWidth, canvasHeight);
			} else {
				// The model and the view size have the same size
				CalendarTableViewModel viewModel = this.viewModel.copy();
				boolean imagesStretchedCorrectly = true;
				Insets canvasInsets = model.getContentInsets();
				Rectangle contentRect = new Rectangle(canvasInsets.left, canvasInsets.top, canvasWidth - canvasInsets.left - canvasInsets.right, canvasHeight - canvasInsets.top - canvasInsets.bottom);
				// Any model change drops the entry image. The header image, which holds the
				// corner, background, headers and grid, is only dropped when the header changed
				// too. The flags are reset afterwards so the next paint reuses the caches.
				if (model.isCalendarModified()) {
					// Make sure to recalculate the cached images if any modifications to the model have been made
					offScreenImage = null;
					if (model.isHeaderModified()) {
						offScreenHeaderImage = null;
					}
					// Reset the modification flags, as we have prepared to fix that
					model.resetCalendarModified();
				}
				if (offScreenHeaderImage == null) {
					Rectangle topLeftRect = new Rectangle(0, 0, canvasInsets.left, canvasInsets.top);
					Rectangle topRect = new Rectangle(canvasInsets.left, 0, canvasWidth - canvasInsets.left - canvasInsets.right, canvasInsets.top);
					Rectangle leftRect = new Rectangle(0, canvasInsets.top, canvasInsets.left, canvasHeight - canvasInsets.top - canvasInsets.bottom);
					Rectangle gridRect = new Rectangle(0, 0, canvasWidth, canvasHeight);
					offScreenHeaderImage = createImage(canvasWidth, canvasHeight);
					Graphics2D offScreenImageGraphics = (Graphics2D)offScreenHeaderImage.getGraphics();
					offScreenImageGraphics.addRenderingHints(getRenderingHints());
					offScreenImageGraphics.setClip(offScreenImageGraphics.getClipBounds());	
					if (topLeftRect.width > 0 && topLeftRect.height > 0) {
						imagesStretchedCorrectly &= drawTopLeft(offScreenImageGraphics, topLeftRect);				
					}
					if (contentRect.width > 0 && contentRect.height > 0) {
						imagesStretchedCorrectly &= drawMainBg(offScreenImageGraphics, contentRect);
					}
					if (topRect.height > 0) {
						// The top header has a height larger than zero, there is enough space necessary, draw top headers
						imagesStretchedCorrectly &= drawTop(offScreenImageGraphics, topRect);
					}
					if (leftRect.width > 0) {
						// The left header has a width larger than zero, there is enough space necessary, draw left headers
						imagesStretchedCorrectly &= drawLeft(offScreenImageGraphics, leftRect);
					}
					if (gridRect.width > 0 && gridRect.height > 0) {
						// Draw the calendar table grid lines
						imagesStretchedCorrectly &= drawGrid(offScreenImageGraphics, gridRect);
					}
					offScreenImageGraphics.dispose();
				}
				// The entry image always starts as a copy of the header image, so changes to
				// entries alone never redraw the headers, background or grid.
				if (offScreenImage == null) {
					// There is no offscreen image created for this object, which implies that our graphical content has been updated  
					offScreenImage = createImage(canvasWidth, canvasHeight);
					// Component.createImage returns null while the component is not displayable.
					// In that case nothing is composed and the old screen content is not replaced
					// by this block.
					if (offScreenImage != null) {
						Graphics2D offScreenImageGraphics = (Graphics2D)offScreenImage.getGraphics();
						offScreenImageGraphics.setClip(offScreenImageGraphics.getClipBounds());
						offScreenImageGraphics.drawImage(offScreenHeaderImage, 0, 0, null);
						if (contentRect.width > 0 && contentRect.height > 0) {
							// The screen graphics is passed on so the layer images are created
							// compatible with the screen device.
							drawMain(g, offScreenImageGraphics, contentRect);
						}
						offScreenImageGraphics.dispose();
					}
				}
				g.drawImage(offScreenImage, 0, 0, null);
				// Both cached images are dropped whenever a header image was not fully loaded. The
				// next paint rebuilds them, and that paint is triggered by imageUpdate once
				// loading completes.
				if (!imagesStretchedCorrectly) {
					offScreenHeaderImage = null; // By removing the offscreen image contents when images are not downloaded, a repaint will occur
					offScreenImage = null; // By removing the offscreen image contents when images are not downloaded, a repaint will occur
				}
				if (dragObject != null) {
					dragObject.drawObject((Graphics2D)g, new Rectangle(0,0,canvasWidth,canvasHeight));
				}
				// Blur and spotlight exclude each other. Blur is used only when a blur colour
				// exists.
				if (model.getCalendarBlurColor() != null && viewModel.isBlurred()) {
					g.setColor(model.getCalendarBlurColor());
					g.fillRect(0, 0, canvasWidth, canvasHeight);
				} else {
					int spotlightKind = model.getSpotlightKind();
					// Only kinds 0, 1 and 2 paint without the kind shift.
					boolean doKindShift = (spotlightKind != 0 &&
							spotlightKind != 1 &&
							spotlightKind != 2);
					// Kinds 0 and 3 are circles, 1 and 4 rectangles, all others ellipses
					PaintSpotlight.Shape shape = PaintSpotlight.Shape.ELLIPSE;
					if (spotlightKind == 0 || spotlightKind == 3) {
						shape = PaintSpotlight.Shape.CIRCLE;
					} else if (spotlightKind == 1 || spotlightKind == 4) {
						shape = PaintSpotlight.Shape.RECTANGLE;
					}
					Image spotlightImage = paintSpotlight.drawSpotlightArea((Graphics2D)g,
							model.getSpotlightAreas(),
							canvasWidth, canvasHeight,
							model.getCalendarSpotlightBackgroundColor(),
							model.getCalendarSpotlightColor(),
							doKindShift,
							shape,
							model.getCalendarSpotlightColorDistancePercent(),
							model.getCalendarSpotlightColorDistancePixels());
					if (spotlightImage != null) {
						g.drawImage(spotlightImage, 0, 0, null);
					}
				}
			}
		}
	}
	/**
	 * Draws a background for a header rectangle with specified coordinates. <br><br>
	 * This is simply a wrapper method to {@link #drawBackground} with correctly inserted parameters.
	 * @param g the graphics object to draw with
	 * @param rectangle the rectangle specifying in what area of the total area to draw
	 * @param vertical <code>true</code> if this is a header that is situated above the entries, and <code>false</code> if this is situated to the left of the entries
	 */
	private void drawHeaderBackground(Graphics2D g, Rectangle rectangle, boolean vertical) {
		// The model gives a percentage; drawBackground expects a fraction, so 75 becomes 0.75.
		drawBackground(g, rectangle, model.getHeaderBackgroundColorPercent()/100.0, 
				model.getHeaderBackgroundColorTop(), model.getHeaderBackgroundColorBottom(), vertical);
	}
	/**
	 * Draws a background for the calendar with where the top left corner is in the same place as the start of the table measured in relative coordinates. <br><br>
	 * This is simply a wrapper method to {@link #drawBackground} with correctly inserted parameters.
	 * @param g the graphics object to draw with
	 * @param rectangle the rectangle specifying in what area of the total area to draw
	 */
	private void drawCalendarBackground(Graphics2D g, Rectangle rectangle) {
		// The calendar background gradient always runs vertically.
		drawBackground(g, rectangle, model.getCalendarBackgroundColorPercent()/100.0, 
				model.getCalendarBackgroundColorTop(), model.getCalendarBackgroundColorBottom(), true);
	}
	/**
	 * Fills a specified rectangle with a cyclic gradient between two colors.
	 * @param g the graphics object to draw with
	 * @param rectangle the rectangle specifying in what area of the total area to draw
	 * @param gradientPercent the gradient position as a fraction of the rectangle size; from 0.5 and up the gradient starts 
	 *                           at the top left corner, otherwise at the bottom right corner
	 * @param topColor the top color
	 * @param bottomColor the bottom color
	 * @param vertical prioritizes vertical instead of horizontal differences regarding the colors
	 */
	public static void drawBackground(Graphics2D g, Rectangle rectangle, double gradientPercent, Color topColor, Color bottomColor, boolean vertical) {
		// The gradient is cyclic. From 0.5 up it runs from the top or left edge over that fraction
		// of the size; below 0.5 it runs from the bottom or right edge towards that fraction. For
		// height 200 and vertical, 0.75 runs from y to y+150, and 0.25 from y+200 to y+50.
		if (gradientPercent >= 0.5) {
			int x1 = rectangle.x,
					y1 = rectangle.y,
					x2 = (vertical ? rectangle.x : rectangle.x + (int)Math.round(rectangle.width * gradientPercent)),
					y2 = (vertical ? rectangle.y + (int)Math.round(rectangle.height * gradientPercent) : rectangle.y);
			g.setPaint(new GradientPaint(x1, y1, topColor, x2, y2, bottomColor, true));
		} else {
			int x1 = rectangle.x + rectangle.width,
					y1 = rectangle.y + rectangle.height,
					x2 = (vertical ? rectangle.x + rectangle.width : rectangle.x + (int)Math.round(rectangle.width * gradientPercent)),
					y2 = (vertical ? rectangle.y + (int)Math.round(rectangle.height * gradientPercent) : rectangle.y + rectangle.height);
			g.setPaint(new GradientPaint(x1, y1, topColor, x2, y2, bottomColor, true));
		}
		g.fill(rectangle);
	}
	/**
	 * Shows only the specified rectangle within the relative rectangle specified.
	 * @param g Graphics2D object
	 * @param r the rectangle to paint within
	 * @param clip the relative rectangle to draw in
	 */
	private static void setClip(Graphics2D g, Rectangle r, Rectangle clip) {
		g.setClip(r.x + clip.x, r.y + clip.y, clip.width, clip.height);
	}
	/**
	 * Shows only the <code>clipped</code> area within <code>r</code>.
	 * @param g Graphics2D object
	 * @param r the rectangle to paint within
	 * @param clipX the x-coordinate of the clip rectangle relative to <code>rectangle</code> 
	 * @param clipY the y-coordinate of the clip rectangle relative to <code>rectangle</code>
	 * @param clipWidth the width of the clip rectangle
	 * @param clipHeight the height of the clip rectangle
	 */
	private static void setClip(Graphics2D g, Rectangle r, int clipX, int clipY, int clipWidth, int clipHeight) {
		g.setClip(r.x + clipX, r.y + clipY, clipWidth, clipHeight);
	}
	/**
	 * Shows only the specified rectangle within the relative rectangle specified.
	 * @param g Graphics2D object
	 * @param r the rectangle to paint within
	 */
	private static void setClip(Graphics2D g, Rectangle r) {
		g.setClip(r.x, r.y, r.width, r.height);
	}
	/**
	 * Fills the area specified as indicated by the relative rectangle specified and the relative <br>
	 * rectangle to fill within.
	 * @param g Graphics2D object
	 * @param rectangle the rectangle to paint within
	 * @param fillRectX the x-coordinate of the clip rectangle relative to <code>rectangle</code>
	 * @param fillRectY the y-coordinate of the clip rectangle relative to <code>rectangle</code>
	 * @param fillRectWidth the width of the clip rectangle. If this value is negative or zero, the width of <code>rectangle</code> plus this value will be used
	 * @param fillRectHeight the height of the clip rectangle. If this value is negative or zero, the height of <code>rectangle</code> plus this value will be used
	 */
	private static void fillRect(Graphics2D g, Rectangle rectangle, int fillRectX, int fillRectY, int fillRectWidth, int fillRectHeight) {
		// A width or height of zero or less is taken relative to the rectangle: 0 fills the full
		// size, -2 leaves 2 px off the far edge.
		if (fillRectWidth <= 0) {
			fillRectWidth = rectangle.width + fillRectWidth;
		}
		if (fillRectHeight <= 0) {
			fillRectHeight = rectangle.height + fillRectHeight;
		}
		g.fillRect(rectangle.x + fillRectX, rectangle.y + fillRectY, fillRectWidth, fillRectHeight);
	}
	/**
	 * Draws a line with coordinates relative to a rectangle where the upper left corner is 
	 * located at relative coordinate (0,0) and its size is of the max visible area size.
	 * @param g Graphics2D object
	 * @param rectangle the rectangle where the upper left corner forms the origin for this method.
	 * @param x1 relative x start coordinate for the line
	 * @param y1 relative y start coordinate for the line
	 * @param x2 relative x end coordinate for the line
	 * @param y2 relative y end coordinate for the line
	 */
	private static void drawLine(Graphics2D g, Rectangle rectangle, int x1, int y1, int x2, int y2) {
		g.drawLine(rectangle.x + x1, rectangle.y + y1, rectangle.x + x2, rectangle.y + y2);
	}
	/**
	 * Draws a string within a bounding box and tells whether it fits.
	 * @param g Graphics2D object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @param stringRect the rectangle with the width and height of the bounding box
	 * @param text the text to draw
	 * @param font the font of the text to draw.
	 * @param vertical indicates that the header is situated above the content. This is important because the text must be displayed as higher than the lower sections.
	 * @param align the text alignment
	 * @return <code>true</code> if the string fits within the specified box, otherwise <code>false</code>
	 */
	private static boolean drawCellString(Graphics2D g, Rectangle rectangle, Rectangle stringRect, String text, Font font, boolean vertical, boolean align) {
		setClip(g, rectangle, stringRect);
		FontMetrics metrics = g.getFontMetrics(font);
		int textDrawX = rectangle.x + stringRect.x + 3;
		int textDrawY = 0;
		// Top headers centre the text vertically. Left headers place it 3 px below the cell top.
		// Both indent it 3 px from the left.
		if (vertical) {
			textDrawY = rectangle.y + stringRect.y + (stringRect.height - metrics.getHeight())/2 + metrics.getAscent() + 1;
		} else {
			textDrawY = rectangle.y + stringRect.y + metrics.getAscent() + 3;
		}
		g.setFont(font);
		if (text != null) {
			g.drawString(text, textDrawX, textDrawY);
			// The text is drawn even when it overflows; the clip cuts it off. Fitting means its
			// line height plus 3 is within the box height and its width plus 3 is within the box
			// width. Null text counts as fitting.
			return metrics.getHeight() + 3 <= stringRect.getHeight() && metrics.charsWidth(text.toCharArray(), 0, text.length()) + 3 <= stringRect.width;
		}
		return true;
	}
	/**
	 * Paints an image to a coordinate relative to a rectangle that must be a parent to the used graphics object. 
	 * @param g Graphics2D object
	 * @param rectangle the clip area, relative to which the drawing is done
	 * @param img the image to draw
	 * @param x the X-coordinate of the image relative to <code>rectangle</code>
	 * @param y the Y-coordinate of the image relative to <code>rectangle</code>
	 * @param color the image replacement color when transparency exists
	 * @param component the image observer
	 */
	private static void drawImage(Graphics2D g, Rectangle rectangle, Image img, int x, int y, Color color, ImageObserver component) {
		g.drawImage(img, rectangle.x + x, rectangle.y + y, color, component);
	}
	@Override
	/**
	 * Repaints the canvas once the cached top left and background images are completely loaded.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Returning false tells the image producer to stop sending updates. That happens only once
		// ALLBITS is set and both cached scaled images are complete. A missing (null) image counts
		// as complete, so it never keeps updates going.
		if ((infoflags & ImageObserver.ALLBITS) != 0) {
			// We have enough information (infoflags) to indicate that image to draw should be loaded
			boolean allImagesAreComplete = true;
			allImagesAreComplete &= new ImageChecker(this, srcImages.getTopLeftImage()).isComplete();
			allImagesAreComplete &= new ImageChecker(this, srcImages.getBackgroundImage()).isComplete();
			if (allImagesAreComplete) {
				repaint();
			}
			return !allImagesAreComplete;
		} else {
			return true;
		}
	}
	/**
	 * Sets a drag object to be drawn on top of the canvas when this object is to be painted.
	 * @param dragObject the drag object to paint
	 */
	public void setDragObject(CalendarTableDragObject dragObject) {
		this.dragObject = dragObject;
		repaint();
	}
	/**
	 * Redraws the current drag object by calling <code>repaint()</code>.
	 */
	public void updateDragObject() {
		repaint();
	}
	/**
	 * Removes any existing drag object by setting <code>null</code> to the object field <code>dragObject</code>.
	 */
	public void clearDragObject() {
		dragObject = null;
		repaint();
	}
}
