package se.jaldenex.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.StringReader;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.SwingUtilities;

/**
 * Desktop pane holding the TimeEdit GUI components. It paints an
 * optional image in the lower right corner and optional debug text.
 */
public class TimeEditDesktopPane extends JDesktopPane {

    /**
     * Initialized serial version ID.
     */
    private static final long serialVersionUID = 7528834218005056658L;

    /**
     * The image to be displayed in the lower right corner.
     */
    private final ImageIcon image;
    
    /**
     * The background color, if not specified, the default 
     * background color is used. 
     */
    private final Color background;
    
    /**
     * The foreground color is used for the text.
     */
    private final Color foreground;
    
    /**
     * The font used for debugging.
     */
    private final Font font;
    
    /**
     * The distance between the bottom and right sides of the desktop 
     * pane and the image shown.
     */
    private final Insets insets = new Insets(0, 0, 40, 40);  // bottom and right, 40 pixels margin
    
    /**
     * The buffer used to hold the text debugging information.
     */
    private volatile String text;

    
    
    
    
    /* Constructors. */

    /**
     * Set up a desktop pane with the parameters supplied.
     * 
     * @param background	The background color to be used
     * 						for the desktop pane.
     * @param foreground	The foreground color to be used
     * 						for the desktop pane.
     * @param image			The image to be placed on the
     * 						lower right corner of the desktop
     * 						pane.
     * @param customLookAndFeel True if a DefaultDesktopManager
     * 						should be used.
     */
    public TimeEditDesktopPane(final Color background, final Color foreground, final ImageIcon image, final boolean customLookAndFeel)
    {
        super();

        /*
         * Use the default desktop manager when requested.
         */
        if (customLookAndFeel) {
            // Replaces the desktop manager installed by the look and feel. TimeEditFrame passes
            // TimeEditSettings.isWindowsLAF() as this flag.
            this.setDesktopManager(new DefaultDesktopManager());
        }

        this.background = background;
        this.foreground = foreground;
        
        /*
         * Fonts used in debugging.
         * Not using a variable width font to ensure that
         * it is easy to produce pretty columns.
         */
        this.font = new Font("monospaced", Font.PLAIN, 12);
        
        this.image = image;
        this.text = null;

        // With no background given, the look and feel colour stays, and paintComponent reads it
        // through getBackground() behind the image.
        if (this.background != null) {
            setBackground(this.background);
        }
        
        // Only an outline is drawn while an internal frame is dragged, instead of repainting its
        // contents on every move.
        setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
    }
    
    
    
    /**
     * Set the text in the buffer. This is used to show
     * debug text on top of the background. This will
     * also replace all text that might previously have
     * existed.
     * 
     * @param text	The new text to set, or null if the text
     * 				should be cleared. After this call, when
     * 				the screen is next redrawn, this text will
     * 				be shown on the desktop. 
     */
    public void setText(final String text) {
        synchronized (this) {
            this.text = text;
        }
        repaint();
    }

    
    /**
     * Append a new line of text to the text buffer and
     * request a repaint.
     * 
     * @param text	The new line to append. When the desktop
     * 				is redrawn next time, this text line will
     * 				be added to the end of the desktop.
     */
    public void appendTextLine(final String text) {
        
        // A null or empty buffer is replaced rather than joined, so the text never starts with a
        // blank line. Example: "" then "a" gives "a"; "a" then "b" gives "a\nb".
        synchronized (this) {
            if ((this.text == null) || (this.text.equals(""))) {
                this.text = text;
            }
            else {
                this.text += "\n" + text;
            }
        }
        
        // On the event dispatch thread the repaint is queued with invokeLater, so it runs after
        // the current event. From any other thread repaint() is called directly, which Swing
        // allows from any thread.
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    repaint();
                }
            });
        }
        else {
            repaint();
        }
    }

    
    
    @Override
    public void updateUI() {
        super.updateUI();
    }
    
    
    
    @Override
    public void paint(final Graphics g) {
        super.paint(g);
    }
    
    /**
     * Paint the desktop pane. This involves painting the image in
     * specified position, if specified, and any text lines specified.
     */
    @Override
    protected void paintComponent(final Graphics g) {
        
        // The background is painted first; the image and debug text are drawn on top of it.
        super.paintComponent(g);
        
        if (image != null) {            
            final int width = getWidth();
            final int height = getHeight();
            final int imgwidth = image.getIconWidth();
            final int imgheight = image.getIconHeight();
            
            final Color bg;
            
            if (background == null) {
                bg = getBackground();
            }
            else {
                bg = background;
            }
            
            // The image is drawn only if it fits inside the 40 pixel right and bottom margins; it
            // is never scaled or clipped. Example: pane 300 wide, image 200 wide gives 0+40+200 <=
            // 300, drawn at x = 300-200-40 = 60. A pane 230 wide skips the image.
            if (insets.left + insets.right + imgwidth <= width && insets.top + insets.bottom + imgheight <= height) {
                // bg fills the transparent pixels of the image, so it blends with the desktop
                // colour.
                g.drawImage(image.getImage(), width - imgwidth - insets.right, height - imgheight - insets.bottom, bg, null);
            }
        }

        if (text != null) {
            
            g.setColor(foreground);
            g.setFont(font);
            
            // y is the text baseline, so starting at 20 leaves room for the ascent of the first
            // line. Each further line moves down by font height plus 2. Example: a font height of
            // 15 gives baselines 20, 37, 54.
            int xPos = 10;
            int yPos = 20;

            final BufferedReader reader = new BufferedReader(new StringReader(text));
            final int fontHeight = g.getFontMetrics(font).getHeight();

            final int lineheight = 2;
            
            try {
                String line = null;
            
                // readLine splits on \n, \r or \r\n, so lines joined by appendTextLine and
                // multi-line strings given to setText both show as separate rows.
                while ((line = reader.readLine()) != null) {
                    g.drawString(line, xPos, yPos);
                    yPos += fontHeight + lineheight;
                }
            }
            catch (final Exception e) {
            }
        }
    }

    
    
    @Override
    protected void addImpl(final Component comp, final Object constraints, final int index) {
        super.addImpl(comp, constraints, index);
    }

    @Override
    public Component add(final Component comp) {
        return super.add(comp);
    }
    
    @Override
    public void remove(final int index) {
        super.remove(index);
    }
    
    @Override
    public void removeAll() {
        super.removeAll();
    }
    
    @Override
    public Component getComponent(final int index) {
        return super.getComponent(index);
    }
}
