/*
 * Non-focusable image button that paints its own icon and a raised or sunken border, replacing the
 * look and feel's painting. Mouse callbacks move an atomic border state among plain, up and down,
 * and each change repaints. When disabled it draws a supplied disabled image, a grayed image from
 * a static cache shared by all instances, or one made with GrayFilter on the first disabled paint.
 * An ImageChecker observer puts a generated gray image into that cache once it has fully loaded.
 * setIcon fixes the sizes and preferred size that paint then relies on.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import se.jaldenex.general.MouseEventUtil;

public class DynamicElementImageButton extends JButton implements MouseListener, MouseMotionListener{

	private static final long                    serialVersionUID       = 7874441161749112963L;

	/**
	 * Keyed by the normal icon, so a gray image made for one button is reused by later buttons
	 * built with the same icon.
	 */
	private static final DynamicElementImageCache disabledImages        = new DynamicElementImageCache();

	private final static int                     BUTTON_PLAIN           = 0;
	private final static int                     BUTTON_UP              = 1;
	private final static int                     BUTTON_DOWN            = 2;

	private final static Color                   BORDER_DARK            = new Color(84, 84, 84);
	private final static Color                   BORDER_COLOR           = new Color(168, 168, 168);
	private final static Color                   BORDER_LIGHT           = new Color(248, 248, 248);
	private final static Color                   BORDER_DISABLED        = new Color(186, 186, 186);
	/**
	 * Null, so the fill under a raised border is skipped.
	 */
	private final static Color                   BACKGRUND_UP           = null;
	private final static Color                   BACKGRUND_DOWN         = new Color(204, 204, 204, 84);
	private final static Color                   BACKGRUND_DISABLED     = new Color(186, 186, 186, 186);
	/**
	 * Two pixels on each side are kept for the drawn border; together with innerInsets they pad
	 * the image in sizing and alignment.
	 */
	private final static Insets                  BORDER_INSETS          = new Insets(2, 2, 2, 2);
	private final static Insets                  DEFAULT_INNER_INSETS   = new Insets(3, 3, 3, 3);

	/**
	 * Copied from the argument, so later changes to the caller's Insets do not affect this button.
	 */
	private final Insets                         innerInsets;

	private ImageIcon                            icon;
	private Image                                image;
	private int                                  imageWidth;
	private int                                  imageHeight;

	private Image                                disabledImage;
	private int                                  disabledImageWidth;
	private int                                  disabledImageHeight;

	/**
	 * Holds one of the BUTTON_ states; mouseDown remembers a press so re-entering while still
	 * pressed shows the down state.
	 */
	private final AtomicInteger                  border;
	private final AtomicBoolean                  mouseDown;

	/**
	 * Set only when a gray image has to be generated and cached; null when a disabled icon was
	 * supplied or the cache already held one.
	 */
	private ImageChecker                         imageChecker;

	public DynamicElementImageButton(final ImageIcon normalIcon){
		this(normalIcon, (ImageIcon) null, (Insets) null);
	}

	public DynamicElementImageButton(final ImageIcon normalIcon, final ImageIcon disabledIcon){
		this(normalIcon, disabledIcon, (Insets) null);
	}

	public DynamicElementImageButton(final ImageIcon normalIcon, final Insets innerInsets){
		this(normalIcon, (ImageIcon) null, innerInsets);
	}

	public DynamicElementImageButton(final ImageIcon normalIcon, final ImageIcon disabledIcon,
			final Insets innerInsets){
		super();
		this.setContentAreaFilled(false);
		if (innerInsets != null){
			this.innerInsets = new Insets(innerInsets.top, innerInsets.left, innerInsets.bottom, innerInsets.right);
		}else{
			this.innerInsets = new Insets(DynamicElementImageButton.DEFAULT_INNER_INSETS.top,
					DynamicElementImageButton.DEFAULT_INNER_INSETS.left,
					DynamicElementImageButton.DEFAULT_INNER_INSETS.bottom,
					DynamicElementImageButton.DEFAULT_INNER_INSETS.right);
		}
		this.border = new AtomicInteger(DynamicElementImageButton.BUTTON_PLAIN);
		this.mouseDown = new AtomicBoolean(false);
		// Clicking does not take keyboard focus.
		this.setFocusable(false);

		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		// Called last because the preferred size it computes needs innerInsets already set.
		this.setIcon(normalIcon, disabledIcon);
	}

	/**
	 * Only the image references are cleared; the button stays registered as its own mouse
	 * listener.
	 */
	public void free(){

		this.icon = null;
		this.image = null;
		this.disabledImage = null;
		this.imageChecker = null;
	}

	public void setIcon(final ImageIcon normalIcon){
		this.setIcon(normalIcon, (ImageIcon) null);
	}

	/**
	 * A null normal icon leaves no image and a 16 by 16 placeholder size, used for sizing and for
	 * the gray overlay when disabled.
	 */
	public void setIcon(final ImageIcon normalIcon, final ImageIcon disabledIcon){
		this.icon = normalIcon;
		if (this.icon != null){
			this.image = this.icon.getImage();
			this.imageWidth = this.icon.getIconWidth();
			this.imageHeight = this.icon.getIconHeight();
		}else{
			this.image = null;
			this.imageWidth = 16;
			this.imageHeight = 16;
		}
		if (disabledIcon != null){
			this.disabledImage = disabledIcon.getImage();
			this.disabledImageWidth = disabledIcon.getIconWidth();
			this.disabledImageHeight = disabledIcon.getIconHeight();
			this.imageChecker = null;
		}else{
			// Without a supplied disabled icon, the gray image is derived from the normal one, so
			// it takes the normal size.
			this.disabledImageWidth = this.imageWidth;
			this.disabledImageHeight = this.imageHeight;
			if (this.icon != null){
				// A cache hit needs no observer; on a miss an ImageChecker is created so the gray
				// image can be cached once loaded.
				this.disabledImage = DynamicElementImageButton.disabledImages.get(this.icon);
				if (this.disabledImage != null){
					this.imageChecker = null;
				}else{
					this.imageChecker = new ImageChecker();
				}
			}else{
				this.disabledImage = null;
			}
		}
		// With a 16 by 16 icon, no disabled icon and default insets, each side is 16 + 2 + 2 + 3 +
		// 3 = 26, giving 26 by 26.
		this.setPreferredSize(new Dimension(
				Math.max(this.imageWidth, this.disabledImageWidth)
						+ DynamicElementImageButton.BORDER_INSETS.left
						+ DynamicElementImageButton.BORDER_INSETS.right + this.innerInsets.left + this.innerInsets.right,
				Math.max(this.imageHeight, this.disabledImageHeight)
						+ DynamicElementImageButton.BORDER_INSETS.top + DynamicElementImageButton.BORDER_INSETS.bottom
						+ this.innerInsets.top + this.innerInsets.bottom));
	}

	@Override
	public Dimension getPreferredSize(){
		return super.getPreferredSize();
	}

	/**
	 * Text is ignored, so the button shows only its image.
	 */
	@Override
	public void setText(final String text){

	}

	/**
	 * super.paint is never called, so Swing's own button painting is replaced; a size of 3 pixels
	 * or less on either side draws nothing.
	 */
	@Override
	public void paint(final Graphics graphics){
		final int width = this.getWidth();
		final int height = this.getHeight();
		if ((width > 3) && (height > 3)){
			final int horizontalAlignment = this.getHorizontalAlignment();
			final int verticalAlignment = this.getVerticalAlignment();
			if (this.isEnabled()){
				if (this.image != null){
					DynamicElementImageButton.drawImage(graphics, this.image, horizontalAlignment, verticalAlignment,
							width, this.imageWidth, height, this.imageHeight, DynamicElementImageButton.BORDER_INSETS,
							this.innerInsets, (ImageObserver) null);
				}
				// Up draws light top and left edges with dark bottom and right edges to look
				// raised; down swaps them to look sunken and adds a translucent fill.
				if (this.border.get() != DynamicElementImageButton.BUTTON_PLAIN){
					if (this.border.get() == DynamicElementImageButton.BUTTON_UP){
						graphics.setColor(DynamicElementImageButton.BORDER_COLOR);
						graphics.drawRect(1, 1, width - 3, height - 3);
						graphics.setColor(DynamicElementImageButton.BORDER_DARK);
						graphics.drawLine(width - 1, 1, width - 1, height - 1);
						graphics.drawLine(1, height - 1, width - 2, height - 1);
						graphics.setColor(DynamicElementImageButton.BORDER_LIGHT);
						graphics.drawLine(0, 0, width - 1, 0);
						graphics.drawLine(0, 1, 0, height - 1);
						if (DynamicElementImageButton.BACKGRUND_UP != null){
							graphics.setColor(DynamicElementImageButton.BACKGRUND_UP);
							graphics.fillRect(DynamicElementImageButton.BORDER_INSETS.left,
									DynamicElementImageButton.BORDER_INSETS.top,
									width - DynamicElementImageButton.BORDER_INSETS.left
											- DynamicElementImageButton.BORDER_INSETS.right, height
											- DynamicElementImageButton.BORDER_INSETS.top
											- DynamicElementImageButton.BORDER_INSETS.bottom);
						}
					}else{
						graphics.setColor(DynamicElementImageButton.BORDER_COLOR);
						graphics.drawRect(1, 1, width - 3, height - 3);
						graphics.setColor(DynamicElementImageButton.BORDER_LIGHT);
						graphics.drawLine(width - 1, 0, width - 1, height - 1);
						graphics.drawLine(0, height - 1, width - 2, height - 1);
						graphics.setColor(DynamicElementImageButton.BORDER_DARK);
						graphics.drawLine(0, 0, width - 2, 0);
						graphics.drawLine(0, 1, 0, height - 2);
						if (DynamicElementImageButton.BACKGRUND_DOWN != null){
							graphics.setColor(DynamicElementImageButton.BACKGRUND_DOWN);
							graphics.fillRect(DynamicElementImageButton.BORDER_INSETS.left,
									DynamicElementImageButton.BORDER_INSETS.top,
									width - DynamicElementImageButton.BORDER_INSETS.left
											- DynamicElementImageButton.BORDER_INSETS.right, height
											- DynamicElementImageButton.BORDER_INSETS.top
											- DynamicElementImageButton.BORDER_INSETS.bottom);
						}
					}
				}
			}else{
				// Made lazily on the first disabled paint; the result may still be loading, in
				// which case getWidth and getHeight report -1.
				if ((this.disabledImage == null) && (this.image != null)){
					this.disabledImage = GrayFilter.createDisabledImage(this.image);
				}
				// The gray image is drawn only once its size is known; passing imageChecker lets
				// load updates reach it.
				if ((this.disabledImage != null)
						&& ((this.disabledImage.getWidth(this.imageChecker) != -1)
								&& (this.disabledImage.getHeight(this.imageChecker) != -1))){
					DynamicElementImageButton.drawImage(graphics, this.disabledImage, horizontalAlignment,
							verticalAlignment, width, this.disabledImageWidth, height, this.disabledImageHeight,
							DynamicElementImageButton.BORDER_INSETS, this.innerInsets, this.imageChecker);
				}else{
					// Until then the normal image is drawn with a translucent gray rectangle
					// centred over it; with no image at all only the rectangle is drawn over the
					// placeholder size.
					if (this.disabledImage != null){
						DynamicElementImageButton.drawImage(graphics, this.image, horizontalAlignment,
								verticalAlignment, width, this.imageWidth, height, this.imageHeight,
								DynamicElementImageButton.BORDER_INSETS, this.innerInsets, (ImageObserver) null);
					}
					graphics.setColor(DynamicElementImageButton.BACKGRUND_DISABLED);
					graphics.fillRect((width - this.imageWidth) / 2, (height - this.imageHeight) / 2, this.imageWidth,
							this.imageHeight);
				}
				// With the 2-pixel insets this is drawRect(1, 1, width - 3, height - 3), the same
				// outline as the enabled border, in a single flat colour.
				if (this.border.get() != DynamicElementImageButton.BUTTON_PLAIN){
					graphics.setColor(DynamicElementImageButton.BORDER_DISABLED);
					graphics.drawRect(DynamicElementImageButton.BORDER_INSETS.left - 1,
							DynamicElementImageButton.BORDER_INSETS.top - 1,
							width - DynamicElementImageButton.BORDER_INSETS.left
									- DynamicElementImageButton.BORDER_INSETS.right + 1, height
									- DynamicElementImageButton.BORDER_INSETS.top
									- DynamicElementImageButton.BORDER_INSETS.bottom + 1);
				}

			}
		}
	}

	/**
	 * LEFT and TOP offset by both insets, RIGHT and BOTTOM measure from the far edge, and any
	 * other value, LEADING and TRAILING included, centres without insets. For a 26-pixel width and
	 * 16-pixel image, LEFT gives 2 + 3 = 5, RIGHT gives 26 - 2 - 3 - 16 = 5, and centre gives (26
	 * - 16) / 2 = 5.
	 */
	private static void drawImage(final Graphics graphics, final Image image,
			final int horizontalAlignment, final int verticalAlignment, final int areaWidth, final int imageWidth,
			final int areaHeight, final int imageHeight, final Insets borderInsets, final Insets innerInsets,
			final ImageObserver observer){
		int x = 0;
		if (horizontalAlignment == SwingConstants.LEFT){
			x = borderInsets.left + innerInsets.left;
		}else if (horizontalAlignment == SwingConstants.RIGHT){
			x = areaWidth - borderInsets.right - innerInsets.right - imageWidth;
		}else{
			x = (areaWidth - imageWidth) / 2;
		}
		int y = 0;
		if (verticalAlignment == SwingConstants.TOP){
			y = borderInsets.top + innerInsets.top;
		}else if (verticalAlignment == SwingConstants.BOTTOM){
			y = areaHeight - borderInsets.bottom - innerInsets.bottom - imageHeight;
		}else{
			y = (areaHeight - imageHeight) / 2;
		}
		graphics.drawImage(image, x, y, observer);
	}

	/**
	 * Repaints so paint switches between the normal and disabled drawing.
	 */
	@Override
	public void setEnabled(final boolean enabled){
		super.setEnabled(enabled);
		this.repaint();
	}

	/**
	 * With now true the button is painted synchronously through paintImmediately; otherwise a
	 * repaint is queued.
	 */
	private void setState(final int state, final boolean now){
		this.border.set(state);
		if (now){
			this.paintImmediately(0, 0, this.getWidth(), this.getHeight());
		}else{
			this.repaint();
		}
	}

	public void mouseClicked(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
	}

	public void mousePressed(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
		this.mouseDown.set(true);
		this.setState(DynamicElementImageButton.BUTTON_DOWN, false);
	}

	/**
	 * Shows up if the pointer is still over the button, plain if it is outside or its position is
	 * unknown.
	 */
	public void mouseReleased(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
		this.mouseDown.set(false);
		final Point mousePoint = MouseEventUtil.getMousePosition(this, event);
		if (mousePoint != null){
			if (DynamicUtilities.isPointInComponent(this, mousePoint)){
				this.setState(DynamicElementImageButton.BUTTON_UP, false);
			}else{
				this.setState(DynamicElementImageButton.BUTTON_PLAIN, false);
			}
		}else{
			this.setState(DynamicElementImageButton.BUTTON_PLAIN, false);
		}
	}

	/**
	 * Entering with the press still held restores the down state; otherwise the button shows as
	 * hovered.
	 */
	public void mouseEntered(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
		if (this.mouseDown.get()){
			this.setState(DynamicElementImageButton.BUTTON_DOWN, true);
		}else{
			this.setState(DynamicElementImageButton.BUTTON_UP, true);
		}
	}

	/**
	 * Goes plain even during a press; mouseDown stays set so re-entering shows down again.
	 */
	public void mouseExited(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
		this.setState(DynamicElementImageButton.BUTTON_PLAIN, true);
	}

	public void mouseDragged(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
	}

	/**
	 * Every move re-sets the up state and queues a repaint.
	 */
	public void mouseMoved(final MouseEvent event){
		MouseEventUtil.updateMousePosition(event);
		this.setState(DynamicElementImageButton.BUTTON_UP, false);
	}

	/**
	 * Stores the current disabled image under the current normal icon in the shared cache.
	 */
	private void addDisabledImage(){
		DynamicElementImageButton.disabledImages.put(this.icon, this.disabledImage);
	}

	protected class ImageChecker implements ImageObserver{

		/**
		 * Returning false tells the image producer no more updates are needed; true keeps them
		 * coming until ALLBITS arrives.
		 */
		public boolean imageUpdate(final Image image, final int infoFlags, final int x, final int y, final int width,
				final int height){
			// once the disabled image is fully loaded it is cached and redrawn
			if ((infoFlags & ImageObserver.ALLBITS) != 0){
				DynamicElementImageButton.this.addDisabledImage();
				DynamicElementImageButton.this.repaint();
				return false;
			}
			return true;
		}

	}

}
