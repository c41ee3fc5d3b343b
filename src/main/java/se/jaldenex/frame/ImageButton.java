/*
 * Draws a button as a bare image inside a hand-painted bevel instead of the look-and-feel content
 * area. The constructor fixes the image sizes, insets and preferred size. The mouse handlers then
 * move a shared border state between plain, raised and sunken, and paint reads that state to draw
 * the aligned image followed by the matching frame. When the button is disabled and has no
 * separate icon, paint builds a grayed copy on first use, and an ImageChecker observer repaints
 * once that copy has fully loaded. Until then paint draws the normal image under a translucent
 * gray box.
 */
package se.jaldenex.frame;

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

public class ImageButton extends JButton implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = -3577689101123656725L;
    
    /**
     * These are the three values stored in border: no frame, a raised frame (hover, or release
     * over the button) and a sunken frame (pressed).
     */
    private final static int BUTTON_PLAIN = 0;
    private final static int BUTTON_UP = 1;
    private final static int BUTTON_DOWN = 2;
    
    private final static Color BORDER_DARK = new Color(84, 84, 84);
    private final static Color BORDER_COLOR = new Color(168, 168, 168);
    private final static Color BORDER_LIGHT = new Color(248, 248, 248);
    private final static Color BORDER_DISABLED = new Color(186, 186, 186);
    
    /**
     * Because this is null, the raised state draws no fill; the pressed state lays a translucent
     * gray over the inner area.
     */
    private final static Color BACKGRUND_UP = null;
    private final static Color BACKGRUND_DOWN = new Color(204, 204, 204, 84);
    private final static Color BACKGRUND_DISABLED = new Color(186, 186, 186, 186);
    
    /**
     * BORDER_INSETS reserves the two-pixel bevel, and the inner insets add padding between the
     * bevel and the image. Both count toward the preferred size and toward edge alignment in
     * drawImage.
     */
    private final static Insets BORDER_INSETS = new Insets(2, 2, 2, 2);
    private final static Insets DEFAULT_INNER_INSETS = new Insets(3, 3, 3, 3);
    
    private final Insets innerInsets;
    private Image image;
    private final int imageWidth;
    private final int imageHeight;
    
    private Image disabledImage;
    private final int disabledImageWidth;
    private final int disabledImageHeight;
    
    /**
     * border holds one of the BUTTON_ constants. mouseDown remembers an unreleased press, so that
     * re-entering during a drag shows the sunken frame.
     */
    private final AtomicInteger border;
    private final AtomicBoolean mouseDown;
    
    /**
     * This is set only when no disabled icon is given, since only the generated gray image needs
     * an observer to repaint when it finishes.
     */
    private ImageChecker imageChecker;
    
    public ImageButton(final ImageIcon icon) {
        this(icon, null, null);
    }

    public ImageButton(final ImageIcon icon, final ImageIcon disabledIcon) {
        this(icon, disabledIcon, null);
    }

    public ImageButton(final ImageIcon icon, final Insets innerInsets) {
        this(icon, null, innerInsets);
    }

    /**
     * The insets are copied, so a caller that later changes its Insets does not move the image.
     * Preferred size is the larger of the two image sizes plus both inset pairs: a 16x16 icon with
     * default insets gives 16 + 2 + 2 + 3 + 3 = 26 each way.
     */
    public ImageButton(final ImageIcon icon, final ImageIcon disabledIcon, final Insets innerInsets) {
        super();
        
        // This stops the look-and-feel from filling the background, which leaves all drawing to
        // paint.
        this.setContentAreaFilled(false);
        
        if (innerInsets != null) {
            this.innerInsets = new Insets(innerInsets.top, innerInsets.left, innerInsets.bottom, innerInsets.right);
        } else {
            this.innerInsets = new Insets(DEFAULT_INNER_INSETS.top, DEFAULT_INNER_INSETS.left, DEFAULT_INNER_INSETS.bottom, DEFAULT_INNER_INSETS.right);
        }
        
        this.image = icon.getImage();
        this.imageWidth = icon.getIconWidth();
        this.imageHeight = icon.getIconHeight();
        
        if (disabledIcon != null) {
            this.disabledImage = disabledIcon.getImage();
            this.disabledImageWidth = disabledIcon.getIconWidth();
            this.disabledImageHeight = disabledIcon.getIconHeight();
            this.imageChecker = null;
        } else {
            // Without a disabled icon the gray copy has the same size as the image, so the size
            // fields are taken from the image and the copy itself is built lazily in paint.
            this.disabledImageWidth = imageWidth;
            this.disabledImageHeight = imageHeight;
            this.disabledImage = null;
            this.imageChecker = new ImageChecker();
        }

        this.setPreferredSize(new Dimension(Math.max(imageWidth, disabledImageWidth) + BORDER_INSETS.left + BORDER_INSETS.right + this.innerInsets.left + this.innerInsets.right,
                Math.max(imageHeight, disabledImageHeight) + BORDER_INSETS.top + BORDER_INSETS.bottom + this.innerInsets.top + this.innerInsets.bottom));

        this.border = new AtomicInteger(BUTTON_PLAIN);
        this.mouseDown = new AtomicBoolean(false);
        
        // The button listens to its own mouse events, and these drive the border state.
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }
    
    /**
     * Clears the image, gray copy and observer references, so those objects are no longer
     * reachable through this button.
     */
    public void free() {
        this.image = null;
        this.disabledImage = null;
        this.imageChecker = null;
    }
    
    @Override
    public void paint(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        
        // Below 4 pixels a side the bevel rectangle at width - 3 would have no room, so nothing is
        // drawn.
        if (width > 3 && height > 3) {
            final int horizontalAlignment = this.getHorizontalAlignment();
            final int verticalAlignment = this.getVerticalAlignment();
            
            if (this.isEnabled()) {
                drawImage(graphics, image, horizontalAlignment, verticalAlignment, width, imageWidth, height, imageHeight, BORDER_INSETS, innerInsets, null);
                
                // The image is drawn first and the frame second, so the bevel and the translucent
                // pressed fill sit on top of the image.
                if (border.get() != BUTTON_PLAIN) {
                    // The raised bevel has light top and left edges, dark right and bottom edges,
                    // and a mid-gray rectangle one pixel in.
                    if (border.get() == BUTTON_UP) {
                        graphics.setColor(BORDER_COLOR);
                        graphics.drawRect(1, 1, width - 3, height - 3);
                        graphics.setColor(BORDER_DARK);
                        graphics.drawLine(width - 1, 1, width - 1, height - 1);
                        graphics.drawLine(1, height - 1, width - 2, height - 1);
                        graphics.setColor(BORDER_LIGHT);
                        graphics.drawLine(0, 0, width - 1, 0);
                        graphics.drawLine(0, 1, 0, height - 1);
                        if (BACKGRUND_UP != null) {
                           graphics.setColor(BACKGRUND_UP);
                           graphics.fillRect(BORDER_INSETS.left, BORDER_INSETS.top, width - BORDER_INSETS.left - BORDER_INSETS.right, height - BORDER_INSETS.top - BORDER_INSETS.bottom);
                        }
                    } else {
                        // The sunken bevel swaps the light and dark edges, so the button looks
                        // pressed in.
                        graphics.setColor(BORDER_COLOR);
                        graphics.drawRect(1, 1, width - 3, height - 3);
                        graphics.setColor(BORDER_LIGHT);
                        graphics.drawLine(width - 1, 0, width - 1, height - 1);
                        graphics.drawLine(0, height - 1, width - 2, height - 1);
                        graphics.setColor(BORDER_DARK);
                        graphics.drawLine(0, 0, width - 2, 0);
                        graphics.drawLine(0, 1, 0, height - 2);
                        if (BACKGRUND_DOWN != null) {
                           graphics.setColor(BACKGRUND_DOWN);
                           graphics.fillRect(BORDER_INSETS.left, BORDER_INSETS.top, width - BORDER_INSETS.left - BORDER_INSETS.right, height - BORDER_INSETS.top - BORDER_INSETS.bottom);
                        }
                    }
                }
            } else {
                // The gray copy is made from the normal image once and reused on every later
                // disabled paint.
                if (this.disabledImage == null) {
                    this.disabledImage = GrayFilter.createDisabledImage(this.image);
                }
                // getWidth and getHeight return -1 while the image is still loading. Passing
                // imageChecker registers it, so the later ALLBITS update repaints the button.
                if (this.disabledImage.getWidth(imageChecker) != -1 && this.disabledImage.getHeight(imageChecker) != -1) {
                   drawImage(graphics, disabledImage, horizontalAlignment, verticalAlignment, width, disabledImageWidth, height, disabledImageHeight, BORDER_INSETS, innerInsets, imageChecker);
                } else {
                    // This is the fallback while the gray copy is not ready: the normal image is
                    // drawn and covered by a translucent gray box of the image's size, centered in
                    // the button.
                    drawImage(graphics, image, horizontalAlignment, verticalAlignment, width, imageWidth, height, imageHeight, BORDER_INSETS, innerInsets, null);
                    graphics.setColor(BACKGRUND_DISABLED);
                    graphics.fillRect((width - imageWidth) / 2, (height - imageHeight) / 2, imageWidth, imageHeight);
                }
                
                // A disabled button keeps a flat, single-color outline just inside the bevel area
                // when it is hovered or pressed.
                if (border.get() != BUTTON_PLAIN) {
                    graphics.setColor(BORDER_DISABLED);
                    graphics.drawRect(BORDER_INSETS.left - 1, BORDER_INSETS.top - 1, width - BORDER_INSETS.left - BORDER_INSETS.right + 1, height - BORDER_INSETS.top - BORDER_INSETS.bottom + 1);
                }
            }
        }
    }
    
    /**
     * Places the image by alignment: LEFT/RIGHT/TOP/BOTTOM hug the inner edge and any other value
     * centers it. For a 40-pixel width, a 16-pixel image and default insets, LEFT gives 2 + 3 = 5,
     * RIGHT gives 40 - 2 - 3 - 16 = 19, and center gives (40 - 16) / 2 = 12.
     */
    private static void drawImage(final Graphics graphics, final Image image, final int horizontalAlignment, final int verticalAlignment,
            final int areaWidth, final int contentWidth, final int areaHeight, final int contentHeight, final Insets borderInsets, final Insets innerInsets,
            final ImageObserver observer) {
        final int x;
        if (horizontalAlignment == SwingConstants.LEFT) {
            x = borderInsets.left + innerInsets.left;
        } else if (horizontalAlignment == SwingConstants.RIGHT) {
            x = areaWidth - borderInsets.right - innerInsets.right - contentWidth;
        } else {
            x = (areaWidth - contentWidth) / 2;
        }
        
        final int y;
        if (verticalAlignment == SwingConstants.TOP) {
            y = borderInsets.top + innerInsets.top;
        } else if (verticalAlignment == SwingConstants.BOTTOM) {
            y = areaHeight - borderInsets.bottom - innerInsets.bottom - contentHeight;
        } else {
            y = (areaHeight - contentHeight) / 2;
        }
    
        graphics.drawImage(image, x, y, observer);
    }

    @Override
    public void setEnabled(final boolean b) {
        // The repaint switches between normal and disabled drawing at once.
        super.setEnabled(b);
        this.repaint();
    }
    
    /**
     * Stores the new border state. With bool true it paints synchronously; otherwise it queues a
     * repaint that Swing may coalesce with others.
     */
    private void setState(final int state, final boolean bool) {
        this.border.set(state);
        if (bool) {
            this.paintImmediately(0, 0, getWidth(), getHeight());
        } else {
            this.repaint();
        }
    }

    @Override public void mouseClicked(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); }
    /**
     * A press shows the sunken frame and records the press for mouseEntered.
     */
    @Override public void mousePressed(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); mouseDown.set(true); setState(BUTTON_DOWN, false); }
    @Override
    public void mouseReleased(final MouseEvent mouseEvent) {
        MouseEventUtil.updateMousePosition(mouseEvent);
        this.mouseDown.set(false);
        // The point is checked against this button's width and height. If it is null or outside,
        // the release happened off the button and the frame is cleared; otherwise the frame
        // returns to raised.
        final Point mousePosition = MouseEventUtil.getMousePosition(this);
        if (mousePosition == null || mousePosition.x < 0 || mousePosition.y < 0 || mousePosition.x >= this.getWidth() || mousePosition.y >= this.getHeight()) {
            this.setState(BUTTON_PLAIN, false);
        } else {
            this.setState(BUTTON_UP, false);
        }
    }
    /**
     * Entering while a press is still held (dragging back in) shows the sunken frame; otherwise it
     * shows the raised one. Enter and exit paint immediately rather than queuing.
     */
    @Override public void mouseEntered(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); if (mouseDown.get()) { setState(BUTTON_DOWN, true); } else { setState(BUTTON_UP, true); } }
    @Override public void mouseExited(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); setState(BUTTON_PLAIN, true); }
    
    @Override public void mouseDragged(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); }
    /**
     * Each move sets the raised frame and queues a repaint.
     */
    @Override public void mouseMoved(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); this.setState(BUTTON_UP, false); }

    /**
     * Returns true to keep receiving updates until ALLBITS reports the image complete. It then
     * repaints the owning button and returns false, so no more updates arrive.
     */
    protected class ImageChecker implements ImageObserver { @Override public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) { if ((infoflags & ALLBITS) != 0) { ImageButton.this.repaint(); return false; } return true; } }
}
