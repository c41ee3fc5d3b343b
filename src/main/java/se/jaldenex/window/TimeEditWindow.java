/*
 * Presents one application window through a single API that wraps either a JInternalFrame placed
 * on the main desktop pane (when main.isDesktop() is true) or a top-level JFrame, chosen once in
 * the constructor; almost every method then branches on whether internalFrame is null. Positions
 * are exchanged with callers relative to main.getTopLeft(), and setSize, pack, setMinimumSize and
 * resize events keep the window at or above an optional minimum size. The private listener classes
 * route frame, component and timer events into the event* methods, which register the window with
 * the window controller, track the frontmost window and refresh the current menu. After the open
 * event, those methods also forward to the registered TimeEditWindowListeners. In JFrame mode the
 * class keeps its own record of the last bounds seen while the frame was neither iconified nor
 * maximized.
 */
package se.jaldenex.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.InternalFrameEvent;

/**
 * Exactly one of frame and internalFrame is non-null for the life of an instance, so the null test
 * on internalFrame decides which Swing component every delegating method uses.
 */
public class TimeEditWindow {
    
    /**
     * These mirror the Swing WindowConstants values; setDefaultCloseOperation passes the first two
     * through and maps any other value, including these, to DISPOSE_ON_CLOSE.
     */
    public static final int DO_NOTHING_ON_CLOSE = javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE;
    public static final int HIDE_ON_CLOSE = javax.swing.WindowConstants.HIDE_ON_CLOSE;
    public static final int DISPOSE_ON_CLOSE = javax.swing.WindowConstants.DISPOSE_ON_CLOSE;
    
    /**
     * Null in desktop mode; in that mode internalFrame holds the component instead.
     */
    private final JFrame frame;
    private final JInternalFrame internalFrame;
    
    private final TimeEditWindowMain main;
    private final TimeEditWindowController windowController;
    /**
     * Listener dispatch always iterates a copy of this list, so a listener may add or remove
     * listeners while it is being notified.
     */
    private final ArrayList<TimeEditWindowListener> windowListeners;
    
    /**
     * Never null: a null kind given to the constructor is replaced by a fresh TimeEditWindowKind.
     */
    private final TimeEditWindowKind windowKind;
    
    /**
     * One event object is built per window and passed to every listener call.
     */
    private final TimeEditWindowEvent windowEvent;
    /**
     * Fires every 100 ms while running; eventWindowActivated starts it and eventActionPerformed
     * stops it on its first tick, so gainedFocus stays true for about one tick after activation.
     */
    private final Timer focusTimer;
    
    /**
     * Null means no minimum is enforced; otherwise each axis is at least 0 and at least one axis
     * is positive.
     */
    private Dimension minimumSize;
    /**
     * Starts as "" and setTitle ignores null, so it only becomes null through free().
     */
    private String title;
    private String menuTitle;
    /**
     * Bounds relative to main.getTopLeft() captured only while the JFrame is neither iconified nor
     * maximized; desktop mode never writes it and getNormalBounds asks the JInternalFrame instead.
     */
    private Rectangle normalBounds;
    /**
     * Only stored and reported here; changing it refreshes the window menu but does not alter the
     * frame's own close handling.
     */
    private boolean closable;
    private boolean gainedFocus;
    
    /**
     * Set only by WindowListener's iconified and deiconified callbacks, so it reflects the last
     * event received rather than the last setMinimized request.
     */
    private boolean jframeIconfied;
    private TimeEditMenuBar menu;
    /**
     * Stays false until eventWindowOpened runs; until then iconify, deiconify, activate and
     * deactivate events update the controller but are not passed to listeners.
     */
    private final AtomicBoolean windowOpened;
    /**
     * Opaque value kept for callers; nothing in this class reads it.
     */
    private String actionId;
    
    public TimeEditWindow(final TimeEditWindowMain main, final TimeEditWindowKind windowKind, int width, int height) {
        this(main, windowKind, null, width, height);
    }
    
    /**
     * setSize runs after the delegated constructor has finished, when minimumSize is still null,
     * so the requested size is applied unclamped.
     */
    public TimeEditWindow(final TimeEditWindowMain main, final TimeEditWindowKind windowKind, String title, int width, int height) {
        this(main, windowKind, title);
        
        setSize(width, height);
    }
    
    public TimeEditWindow(final TimeEditWindowMain main, final TimeEditWindowKind windowKind) {
        this(main, windowKind, null);
    }
    
    public TimeEditWindow(final TimeEditWindowMain main, final TimeEditWindowKind windowKind, String title) {
        this(main, windowKind, title, null);
    }
    
    /**
     * Builds the underlying frame, installs its listeners, then applies defaults through the
     * public setters; the fields those setters read (title, menuTitle, normalBounds, menu) are
     * assigned before the setters are called.
     */
    public TimeEditWindow(final TimeEditWindowMain main, final TimeEditWindowKind windowKind, String title, String menuTitle) {
        this.main = main;
        // The controller is fetched once and reused by every event handler.
        windowController = this.main.getWindowController();
        windowListeners = new ArrayList<TimeEditWindowListener>();
        
        if (windowKind != null) {
            this.windowKind = windowKind;
        } else {
            this.windowKind = new TimeEditWindowKind();
        }
        
        this.windowEvent = new TimeEditWindowEvent(this);
        
        if (this.main.isDesktop()) {
            frame = null;
            
            // The four true arguments make the internal frame resizable, closable, maximizable and
            // iconifiable.
            internalFrame = new JInternalFrame("", true, true, true, true);
            ImageIcon imageIcon = this.main.getTitleBarIcon();
            if (imageIcon != null) {
                internalFrame.setFrameIcon(imageIcon);
            }
            
            internalFrame.addInternalFrameListener(new InternalFrameListener(this));
            // Adding to the desktop pane does not show the frame; callers still have to call
            // setVisible.
            this.main.getDesktopPane().add(internalFrame);
        } else {
            internalFrame = null;
            jframeIconfied = false;
            
            frame = new JFrame("");
            ImageIcon imageIcon = this.main.getTitleBarIcon();
            if (imageIcon != null) {
                frame.setIconImage(imageIcon.getImage());
            }
            
            // One listener object receives both window and focus callbacks, though its focus
            // callbacks do nothing.
            WindowListener listener = new WindowListener(this);
            frame.addWindowListener(listener);
            frame.addWindowFocusListener(listener);
        }
        
        menu = null;
        focusTimer = new Timer(100, new InternalActionListener(this));
        actionId = null;
        
        minimumSize = null;
        
        // Set to "" before setTitle/setMenuTitle so their equality checks compare against a
        // non-null value; a null title argument therefore leaves the title as "".
        this.title = "";
        this.menuTitle = "";
        normalBounds = new Rectangle(0, 0, 0, 0);
        closable = true;
        gainedFocus = false;
        
        // menu is still null here, so this only sets the frame flags and skips the window menu
        // refresh.
        setResizable(true);
        setTitle(title);
        // A null menuTitle falls back to the window title, and if both are null the menu title
        // stays "". A change here also calls windowController.setCurrentMenu() before the window
        // is registered with the controller.
        if (menuTitle != null) {
            setMenuTitle(menuTitle);
        } else {
            setMenuTitle(title);
        }
        
        // Places the window at main.getTopLeft(), since setLocation adds that offset.
        setLocation(0, 0);
        
        // Guarantees a BorderLayout content pane, so callers can add components with BorderLayout
        // constraints in either mode.
        if (!(getContentPane().getLayout() instanceof BorderLayout)) {
            getContentPane().setLayout(new BorderLayout());
        }
        
        // The component listener added next is filtered out of getComponentListeners, so callers
        // never see it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addComponentListener(new InternalComponentListener(this));
        windowOpened = new AtomicBoolean(false);
    }
    
    /**
     * Releases references held by the window; it runs from eventWindowClosed and from finalize.
     * Afterwards getTitle and getMenuTitle return null, JFrame-mode getNormalBounds returns null,
     * and the bounds snapshots become no-ops because getBounds(Rectangle) ignores a null target.
     */
    private void free() {
        windowListeners.clear();
        title = null;
        menuTitle = null;
        normalBounds = null;
        
        if (internalFrame != null) {
            internalFrame.getContentPane().removeAll();
        }
        
        if (frame != null) {
            frame.getContentPane().removeAll();
        }
    }
    
    /**
     * Identity comparison against whichever Swing container backs this window.
     */
    protected boolean isFrame(Container container) {
        if (internalFrame != null) {
            return (internalFrame == container);
        } else {
            return (frame == container);
        }
    }
    
    /**
     * Returns null in desktop mode even though the field is also null there, making the mode check
     * explicit.
     */
    public JFrame getFrame() {
        if (internalFrame != null) {
            return null;
        } else {
            return frame;
        }
    }
    
    /**
     * Same result as getContainer.
     */
    protected Container getFrameContainer() {
        if (internalFrame != null) {
            return internalFrame;
        } else {
            return frame;
        }
    }
    
    public TimeEditWindowKind getWindowKind() {
        return windowKind;
    }
    
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
    
    public String getActionId() {
        return actionId;
    }
    
    /**
     * Off the event dispatch thread it re-runs itself on that thread and waits; any exception
     * thrown by invokeAndWait, including one from pack itself, is discarded. On the dispatch
     * thread it packs, then grows each axis up to the minimum size. Example: pack gives 300x150
     * with a minimum of 400x100, so setSize(400, 150) is called.
     */
    public void pack() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        pack();
                    }
                });
            } catch (final Exception e) {
            }
        } else {
            if (internalFrame != null) {
                internalFrame.pack();
            } else {
                frame.pack();
            }
            
            if (minimumSize != null) {
                int width = getWidth();
                int height = getHeight();
                boolean sizeChanged = false;
                
                if (width < minimumSize.width) {
                    width = minimumSize.width;
                    sizeChanged = true;
                }
                
                if (height < minimumSize.height) {
                    height = minimumSize.height;
                    sizeChanged = true;
                }
                
                if (sizeChanged) {
                    setSize(width, height);
                }
            }
            
            // Records the packed bounds as the normal bounds only when the JFrame is not iconified
            // or maximized; this is always false in desktop mode.
            if (isJFrameNormal()) {
                getBounds(normalBounds);
            }
        }
    }
    
    public Dimension getPreferredSize() {
        if (internalFrame != null) {
            return internalFrame.getPreferredSize();
        } else {
            return frame.getPreferredSize();
        }
    }
    
    public boolean isVisible() {
        if (internalFrame != null) {
            return internalFrame.isVisible();
        } else {
            return frame.isVisible();
        }
    }
    
    public void setVisible(boolean visible) {
        if (internalFrame != null) {
            internalFrame.setVisible(visible);
        } else {
            frame.setVisible(visible);
        }
    }
    
    public Container getContentPane() {
        if (internalFrame != null) {
            return internalFrame.getContentPane();
        } else {
            return frame.getContentPane();
        }
    }
    
    public JRootPane getRootPane() {
        if (internalFrame != null) {
            return internalFrame.getRootPane();
        } else {
            return frame.getRootPane();
        }
    }
    
    public Cursor getCursor() {
        if (internalFrame != null) {
            return internalFrame.getCursor();
        } else {
            return frame.getCursor();
        }
    }
    
    public void setCursor(Cursor cursor) {
        if (internalFrame != null) {
            internalFrame.setCursor(cursor);
        } else {
            frame.setCursor(cursor);
        }
    }
    
    public Container getContainer() {
        if (internalFrame != null) {
            return internalFrame;
        } else {
            return frame;
        }
    }
    
    /**
     * In desktop mode the colour goes on the content pane, while a JFrame gets it on the frame
     * itself; getBackground reads from the same place.
     */
    public void setBackground(Color color) {
        if (internalFrame != null) {
            internalFrame.getContentPane().setBackground(color);
        } else {
            frame.setBackground(color);
        }
    }
    
    public Color getBackground() {
        if (internalFrame != null) {
            return internalFrame.getContentPane().getBackground();
        } else {
            return frame.getBackground();
        }
    }
    
    /**
     * Converts the component location into coordinates relative to main.getTopLeft(). Example: the
     * frame is at (110, 60) and the top-left is (10, 20), which gives (100, 40). setLocation
     * applies the inverse.
     */
    public Point getLocation() {
        Point point;
        if (internalFrame != null) {
            point = internalFrame.getLocation();
        } else {
            point = frame.getLocation();
        }
        
        Point top = main.getTopLeft();
        point.x -= top.x;
        point.y -= top.y;
        
        return point;
    }
    
    /**
     * Derived from getNormalBounds, so for an internal frame it is the restore position rather
     * than the current position while maximized.
     */
    public Point getNormalLocation() {
        Rectangle rect = getNormalBounds();
        return new Point(rect.x, rect.y);
    }
    
    public void setLocation(Point point) {
        setLocation(point.x, point.y);
    }
    
    /**
     * x and y are relative to main.getTopLeft(), which is added before the frame moves.
     */
    public void setLocation(int x, int y) {
        Point top = main.getTopLeft();
        if (internalFrame != null) {
            internalFrame.setLocation(top.x + x, top.y + y);
        } else {
            frame.setLocation(top.x + x, top.y + y);
        }
        
        if (isJFrameNormal()) {
            getBounds(normalBounds);
        }
    }
    
    /**
     * Behaves the same as setLocation(x, y).
     */
    public void setLocationAuto(final int x, final int y) {
        setLocation(new Point(x, y));
    }
    
    /**
     * Centres within main.getScreenSize() in top-left-relative coordinates. Example: a 1280x800
     * screen and a 400x300 window give (440, 250). Integer division rounds the odd half pixel
     * down.
     */
    public void setLocationCenter() {
        final Dimension screenSize = main.getScreenSize();
        final Dimension size = getSize();
        setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
    }
    
    /**
     * Centres horizontally and puts the window's vertical centre at screenHeight * sqrt(2) / 4
     * (about 0.354 of the height). Example: 1280x800 with a 400x300 window gives y = 282 - 150 =
     * 132 and x = 440.
     */
    public void setLocationGoldenRatio() {
        final Dimension screenSize = main.getScreenSize();
        final Dimension size = getSize();
        setLocation((screenSize.width - size.width) / 2, (int) (screenSize.height * Math.sqrt(2) / 4) - size.height / 2);
    }
    
    public void setLocationLeftTop() {
        setLocation(0, 0);
    }
    
    public void setLocationLeftBottom() {
        setLocationLeftBottom(0, 0);
    }
    
    /**
     * y is a margin from the bottom edge of the screen size. Example: a screen height of 800, a
     * window height of 300 and y 20 place the top at 480.
     */
    public void setLocationLeftBottom(int x, int y) {
        final Dimension screenSize = main.getScreenSize();
        final Dimension size = getSize();
        setLocation(x, screenSize.height - size.height - y);
    }
    
    public void setLocationRightTop() {
        setLocationRightTop(0, 0);
    }
    
    /**
     * x is a margin from the right edge. Example: a screen width of 1280, a window width of 400
     * and x 10 give a left edge of 870.
     */
    public void setLocationRightTop(int x, int y) {
        final Dimension screenSize = main.getScreenSize();
        final Dimension size = getSize();
        setLocation(screenSize.width - size.width - x, y);
    }
    
    public void setLocationRightBottom() {
        setLocationRightBottom(0, 0);
    }
    
    /**
     * Both offsets are margins, from the right and from the bottom edges respectively.
     */
    public void setLocationRightBottom(int x, int y) {
        final Dimension screenSize = main.getScreenSize();
        final Dimension size = getSize();
        setLocation(screenSize.width - size.width - x, screenSize.height - size.height - y);
    }
    
    public int getWidth() {
        if (internalFrame != null) {
            return internalFrame.getWidth();
        } else {
            return frame.getWidth();
        }
    }
    
    public int getHeight() {
        if (internalFrame != null) {
            return internalFrame.getHeight();
        } else {
            return frame.getHeight();
        }
    }
    
    public Dimension getSize() {
        if (internalFrame != null) {
            return internalFrame.getSize();
        } else {
            return frame.getSize();
        }
    }
    
    /**
     * Like getNormalLocation, this reads getNormalBounds, so an internal frame reports its restore
     * size while maximized.
     */
    public Dimension getNormalSize() {
        Rectangle rect = getNormalBounds();
        return new Dimension(rect.width, rect.height);
    }
    
    public void setSize(Dimension size) {
        setSize(size.width, size.height);
    }
    
    /**
     * Each axis is raised independently to the minimum. Example: setSize(200, 500) with a minimum
     * of 400x300 applies 400x500. This is the only place the component size is set, other than
     * pack.
     */
    public void setSize(int width, int height) {
        if (minimumSize != null) {
            if (width < minimumSize.width) {
                width = minimumSize.width;
            }
            if (height < minimumSize.height) {
                height = minimumSize.height;
            }
        }
        
        if (internalFrame != null) {
            internalFrame.setSize(width, height);
        } else {
            frame.setSize(width, height);
        }
        
        if (isJFrameNormal()) {
            getBounds(normalBounds);
        }
    }
    
    /**
     * Returns a copy, so callers cannot change the stored minimum; with no minimum it reports 0x0.
     */
    public Dimension getMinimumSize() {
        if (minimumSize != null) {
            return new Dimension(minimumSize);
        } else {
            return new Dimension(0, 0);
        }
    }
    
    /**
     * Null clears the minimum through the (0, 0) case below.
     */
    public void setMinimumSize(Dimension minimumSize) {
        if (minimumSize != null) {
            setMinimumSize(minimumSize.width, minimumSize.height);
        } else {
            setMinimumSize(0, 0);
        }
    }
    
    /**
     * The minimum is cleared only when both values are ≤ 0; otherwise a negative axis becomes 0.
     * Example: (-5, 200) stores 0x200. A window already smaller than the new minimum is grown
     * immediately.
     */
    public void setMinimumSize(int minimumWidth, int minimumHeight) {
        if ((minimumWidth <= 0) && (minimumHeight <= 0)) {
            minimumSize = null;
        } else {
            minimumSize = new Dimension(Math.max(0, minimumWidth), Math.max(0, minimumHeight));
        }
        
        if (minimumSize != null) {
            int width = getWidth();
            int height = getHeight();
            boolean sizeChanged = false;
            
            if (width < minimumSize.width) {
                width = minimumSize.width;
                sizeChanged = true;
            }
            
            if (height < minimumSize.height) {
                height = minimumSize.height;
                sizeChanged = true;
            }
            
            if (sizeChanged) {
                setSize(width, height);
            }
        }
    }
    
    public Rectangle getBounds() {
        Rectangle rect = new Rectangle(0, 0, 0, 0);
        getBounds(rect);
        return rect;
    }
    
    /**
     * A null target is ignored. The result is relative to main.getTopLeft(), using the same
     * conversion as getLocation.
     */
    public void getBounds(Rectangle rect) {
        if (rect != null) {
            Rectangle r;
            if (internalFrame != null) {
                r = internalFrame.getBounds();
            } else {
                r = frame.getBounds();
            }
            
            Point top = main.getTopLeft();
            rect.x = r.x - top.x;
            rect.y = r.y - top.y;
            rect.width = r.width;
            rect.height = r.height;
        }
    }
    
    /**
     * Desktop mode converts JInternalFrame.getNormalBounds to top-left-relative coordinates.
     * JFrame mode returns the tracked field itself rather than a copy, so changing the returned
     * rectangle changes what later calls report until the next snapshot.
     */
    public Rectangle getNormalBounds() {
        if (internalFrame != null) {
            Rectangle r = internalFrame.getNormalBounds();
            Point top = main.getTopLeft();
            return new Rectangle(r.x - top.x, r.y - top.y, r.width, r.height);
        } else {
            return normalBounds;
        }
    }
    
    public void setBounds(Rectangle bounds) {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
    /**
     * Location is applied before size; both steps may refresh the JFrame normal bounds, and the
     * size is still clamped to the minimum.
     */
    public void setBounds(int x, int y, int width, int height) {
        setLocation(x, y);
        setSize(width, height);
    }
    
    public void setGlassPane(Component component) {
        if (internalFrame != null) {
            internalFrame.setGlassPane(component);
        } else {
            frame.setGlassPane(component);
        }
    }
    
    public java.awt.Insets getInsets() { // internal frame insets are derived from the content pane position
        if (internalFrame != null) {
            Rectangle r = internalFrame.getBounds();
            // The content pane bounds are converted into desktop-pane coordinates so they can be
            // compared with the frame bounds. Example: a frame at (50,40,400,300) and a content
            // pane at (55,70,390,265) give top 30, left 5, bottom 5 and right 5.
            Rectangle cp = SwingUtilities.convertRectangle(internalFrame.getContentPane().getParent(), internalFrame.getContentPane().getBounds(), main.getDesktopPane());
            
            final int top = cp.y - r.y;
            final int left = cp.x - r.x;
            final int bottom = r.height - cp.height - top;
            final int right = r.width - cp.width - left;
            
            return new java.awt.Insets(top, left, bottom, right);
        } else {
            java.awt.Insets insets = frame.getInsets();
            return insets;
        }
    }
    
    /**
     * Pulls the window fully inside main.getScreenSize(): negative coordinates go to 0, each axis
     * shrinks to the screen size, and the position moves back so the far edge fits. Example: on a
     * 1280x800 screen, location (1000,-20) and size 400x900 become (880, 0) and 400x800. The
     * location and size setters are called only when something changed.
     */
    public void fitWindowOnScreen() {
        final Dimension screenSize = main.getScreenSize();
        
        final Point location = getLocation();
        final Dimension size = getSize();
        
        int locationX = Math.max(0, location.x);
        int locationY = Math.max(0, location.y);
        int sizeWidth = size.width;
        int sizeHeight = size.height;
        
        int width = sizeWidth;
        int height = sizeHeight;
        
        if (width > screenSize.width) {
            width = screenSize.width;
        }
        if ((locationX + width) > screenSize.width) {
            locationX = screenSize.width - width;
        }
        
        if (height > screenSize.height) {
            height = screenSize.height;
        }
        if ((locationY + height) > screenSize.height) {
            locationY = screenSize.height - height;
        }
        
        if ((locationX != location.x) || (locationY != location.y)) {
            setLocation(locationX, locationY);
        }
        if ((width != sizeWidth) || (height != sizeHeight)) {
            setSize(width, height);
        }
        
        if (isJFrameNormal()) {
            getBounds(normalBounds);
        }
    }
    
    /**
     * Runs the same clamping as fitWindowOnScreen without moving anything and reports whether it
     * would change nothing. Hidden, minimized and maximized windows always count as on screen.
     */
    public boolean isCompletelyOnScreen() {
        if (!isVisible() || isMinimized() || isMaximized()) {
            return true;
        }
        
        final Dimension screenSize = main.getScreenSize();
        
        final Point location = getLocation();
        final Dimension size = getSize();
        
        int locationX = Math.max(0, location.x);
        int locationY = Math.max(0, location.y);
        
        int width = size.width;
        int height = size.height;
        
        if (width > screenSize.width) {
            width = screenSize.width;
        }
        if ((locationX + width) > screenSize.width) {
            locationX = screenSize.width - width;
        }
        
        if (height > screenSize.height) {
            height = screenSize.height;
        }
        if ((locationY + height) > screenSize.height) {
            locationY = screenSize.height - height;
        }
        
        return ((locationX == location.x) && (locationY == location.y) && (width == size.width) && (height == size.height));
    }
    
    /**
     * Every value other than DO_NOTHING_ON_CLOSE and HIDE_ON_CLOSE falls into the default branch
     * and becomes DISPOSE_ON_CLOSE.
     */
    public void setDefaultCloseOperation(int operation) {
        if (internalFrame != null) {
            switch (operation) {
                case DO_NOTHING_ON_CLOSE: {
                    internalFrame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                    break;
                }
                
                case HIDE_ON_CLOSE: {
                    internalFrame.setDefaultCloseOperation(HIDE_ON_CLOSE);
                    break;
                }
                
                default: {
                    internalFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                    break;
                }
            }
        } else {
            switch (operation) {
                case DO_NOTHING_ON_CLOSE: {
                    frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                    break;
                }
                
                case HIDE_ON_CLOSE: {
                    frame.setDefaultCloseOperation(HIDE_ON_CLOSE);
                    break;
                }
                
                default: {
                    frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                    break;
                }
            }
        }
    }
    
    /**
     * JFrame mode reads the flag maintained by the window events rather than querying the extended
     * state.
     */
    public boolean isMinimized() {
        if (internalFrame != null) {
            return internalFrame.isIcon();
        } else {
            return isJFrameIconfied();
        }
    }
    
    /**
     * Desktop mode discards any exception from setIcon, such as a vetoed change, leaving the state
     * as it was.
     */
    public void setMinimized(boolean minimized) {
        if (internalFrame != null) {
            try {
                internalFrame.setIcon(minimized);
            } catch (Exception e) {
            }
        } else {
            setJFrameIconfied(minimized);
        }
    }
    
    public boolean isMinimizable() {
        return true;
    }
    
    public boolean isMaximized() {
        if (internalFrame != null) {
            return internalFrame.isMaximum();
        } else {
            return isJFrameMaximized();
        }
    }
    
    /**
     * setMaximum is called only when the state actually differs; any exception from it is
     * discarded.
     */
    public void setMaximized(boolean maximized) {
        if (internalFrame != null) {
            try {
                if (internalFrame.isMaximum() != maximized) {
                    internalFrame.setMaximum(maximized);
                }
            } catch (Exception e) {
            }
        } else {
            setJFrameMaximized(maximized);
        }
    }
    
    /**
     * Maximizable follows resizable because setResizable sets both flags on an internal frame.
     */
    public boolean isMaximizable() {
        return isResizable();
    }
    
    private boolean isJFrameIconfied() {
        if (frame != null) {
            return jframeIconfied;
        } else {
            return false;
        }
    }
    
    /**
     * Maximized bits are kept only if the frame currently fills the usable screen area, as tested
     * by isJFrameMaximized. jframeIconfied is not set here; it changes when the resulting window
     * event arrives.
     */
    private void setJFrameIconfied(boolean iconfied) {
        int state = 0;
        if (isJFrameMaximized()) {
            state = Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_HORIZ;
        }
        if (iconfied) {
            state |= Frame.ICONIFIED;
        }
        frame.setExtendedState(state);
    }
    
    private boolean isJFrameMaximized() {
        if (frame != null) {
            // maximized means the frame fills the usable screen area
            try {
                final Toolkit tk = frame.getToolkit();
                // Example: a 1920x1080 screen with a 40-pixel bottom inset counts as maximized
                // only when the frame bounds are exactly (0, 0, 1920, 1040). Any exception from
                // the toolkit queries yields false.
                final Dimension size = tk.getScreenSize();
                final java.awt.Insets bounds = tk.getScreenInsets(frame.getGraphicsConfiguration());
                final int width = size.width - bounds.left - bounds.right;
                final int height = size.height - bounds.top - bounds.bottom;
                final Rectangle f = frame.getBounds();
                
                return (bounds.left == f.x) && (bounds.top == f.y) && (width == f.width) && (height == f.height);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
    
    private void setJFrameMaximized(boolean maximized) {
        // Clearing maximization also clears any iconified bit, because the whole extended state is
        // replaced.
        frame.setExtendedState(maximized ? (Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_HORIZ) : 0);
    }
    
    /**
     * Always false in desktop mode, which is why every normalBounds snapshot in this class only
     * ever runs for a JFrame.
     */
    private boolean isJFrameNormal() {
        if (frame != null) {
            return (!isJFrameIconfied() && !isJFrameMaximized());
        } else {
            return false;
        }
    }
    
    public boolean isSelected() {
        if (internalFrame != null) {
            return internalFrame.isSelected();
        } else {
            // A JFrame counts as selected when it is the active window.
            return frame.isActive();
        }
    }
    
    /**
     * An internal frame's maximize button is tied to resizability. The window menu is refreshed so
     * its items can follow the new state.
     */
    public void setResizable(boolean resizable) {
        if (internalFrame != null) {
            internalFrame.setResizable(resizable);
            internalFrame.setMaximizable(resizable);
        } else {
            frame.setResizable(resizable);
        }
        
        if (menu != null) {
            menu.updateWindowMenu();
        }
    }
    
    public boolean isResizable() {
        if (internalFrame != null) {
            return internalFrame.isResizable() || internalFrame.isMaximizable();
        } else {
            return frame.isResizable();
        }
    }
    
    public String getTitle() {
        return title;
    }
    
    /**
     * Null or unchanged titles are ignored, so the frame title is only written on a real change.
     */
    public void setTitle(String title) {
        if ((title != null) && !title.equals(this.title)) {
            this.title = title;
            
            if (internalFrame != null) {
                internalFrame.setTitle(this.title);
            } else {
                frame.setTitle(this.title);
            }
        }
    }
    
    public String getMenuTitle() {
        return menuTitle;
    }
    
    /**
     * Only a real, non-null change notifies the controller to rebuild the current menu.
     */
    public void setMenuTitle(String menuTitle) {
        if ((menuTitle != null) && !menuTitle.equals(this.menuTitle)) {
            this.menuTitle = menuTitle;
            windowController.setCurrentMenu();
        }
    }
    
    /**
     * A JFrame installs the bar (or removes it when null) on its root pane. In desktop mode the
     * bar is only stored and linked to this window; the controller is told to update the current
     * menu in both modes.
     */
    public void setMenu(TimeEditMenuBar menu) {
        this.menu = menu;
        if (this.menu != null) {
            this.menu.setWindow(this);
        }
        
        if (frame != null) {
            frame.getRootPane().setJMenuBar(menu);
        }
        
        windowController.setCurrentMenu();
    }
    
    public TimeEditMenuBar getMenu() {
        return menu;
    }
    
    /**
     * Shows and de-iconifies the window first, because selecting a hidden or iconified frame would
     * not bring it forward. A JFrame is raised and then given a synthetic WINDOW_GAINED_FOCUS
     * event; exceptions, such as a vetoed internal frame selection, are discarded.
     */
    public void setSelected() {
        if (!isVisible()) {
            setVisible(true);
        }
        
        if (isMinimized()) {
            setMinimized(false);
        }
        
        if (!isSelected()) {
            try {
                if (internalFrame != null) {
                    internalFrame.setSelected(true);
                } else {
                    frame.toFront();
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_GAINED_FOCUS));
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Disposes immediately without going through the closing notification or the default close
     * operation; the closed event that follows still reaches eventWindowClosed.
     */
    public void close() {
        if (internalFrame != null) {
            internalFrame.dispose();
        } else {
            frame.dispose();
        }
    }
    
    /**
     * Goes through the normal close path, so closing listeners run and the configured default
     * close operation decides what happens. A JFrame gets this by receiving a synthetic
     * WINDOW_CLOSING event.
     */
    public void doDefaultCloseAction() {
        if (internalFrame != null) {
            internalFrame.doDefaultCloseAction();
        } else {
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
    }
    
    public void setClosable(boolean closable) {
        this.closable = closable;
        if (menu != null) {
            menu.updateWindowMenu();
        }
    }
    
    public boolean isClosable() {
        return closable;
    }
    
    public boolean isApplicationOpen() {
        return main.isApplicationOpen();
    }
    
    public boolean isApplicationClosed() {
        return main.isApplicationClosed();
    }
    
    public boolean isApplicationTerminated() {
        return main.isApplicationTerminated();
    }
    
    public void addComponentListener(ComponentListener listener) {
        if (internalFrame != null) {
            internalFrame.addComponentListener(listener);
        } else {
            frame.addComponentListener(listener);
        }
    }
    
    public void removeComponentListener(ComponentListener listener) {
        if (internalFrame != null) {
            internalFrame.removeComponentListener(listener);
        } else {
            frame.removeComponentListener(listener);
        }
    }
    
    /**
     * Leaves out the InternalComponentListener installed by the constructor, so callers only see
     * listeners they added themselves.
     */
    public ComponentListener[] getComponentListeners() {
        ComponentListener[] source;
        if (internalFrame != null) {
            source = internalFrame.getComponentListeners();
        } else {
            source = frame.getComponentListeners();
        }
        
        final ArrayList<ComponentListener> list = new ArrayList<ComponentListener>();
        for (int i = 0; i < source.length; i++) {
            if (!(source[i] instanceof InternalComponentListener)) {
                list.add(source[i]);
            }
        }
        
        final ComponentListener[] result = new ComponentListener[list.size()];
        int i = 0;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); i++) {
            final ComponentListener listener = (ComponentListener) iterator.next();
            result[i] = listener;
        }
        
        return result;
    }
    
    /**
     * Null is ignored; adding the same listener twice makes it be notified twice, and remove drops
     * one occurrence.
     */
    public void addWindowListener(TimeEditWindowListener listener) {
        if (listener != null) {
            windowListeners.add(listener);
        }
    }
    
    public void removeWindowListener(TimeEditWindowListener listener) {
        if (listener != null) {
            windowListeners.remove(listener);
        }
    }
    
    /**
     * Returns a new array, so changing it does not affect registration.
     */
    public TimeEditWindowListener[] getWindowListeners() {
        final TimeEditWindowListener[] result = new TimeEditWindowListener[windowListeners.size()];
        int i = 0;
        for (Iterator iterator = windowListeners.iterator(); iterator.hasNext(); i++) {
            final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
            result[i] = listener;
        }
        
        return result;
    }
    
    /**
     * An internal frame refreshes only its own UI delegate, while a JFrame refreshes the whole
     * component tree under it.
     */
    public void updateUI() {
        if (internalFrame != null) {
            internalFrame.updateUI();
        } else {
            SwingUtilities.updateComponentTreeUI(frame);
        }
    }
    
    /**
     * True only between an activation and the next focus timer tick, about 100 ms later.
     */
    public boolean hasGainedFocus() {
        return gainedFocus;
    }
    
    /**
     * Runs the same cleanup as a closed window when the object is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }
    
    /**
     * The timer repeats, so it is stopped on its first tick to make gainedFocus a single short
     * pulse.
     */
    private void eventActionPerformed(ActionEvent e) {
        if (e.getSource() == focusTimer) {
            focusTimer.stop();
            gainedFocus = false;
        }
    }
    
    /**
     * The window is registered with the controller and marked opened before listeners run, so
     * listeners see a registered window. The later event handlers use the opened flag to decide
     * whether to forward to listeners.
     */
    private void eventWindowOpened() {
        windowController.addWindow(this);
        windowController.setCurrentMenu();
        windowOpened.set(true);
        
        for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
            final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
            listener.windowOpened(windowEvent);
        }
    }
    
    /**
     * Only notifies listeners; whether the frame actually closes is left to its default close
     * operation.
     */
    private void eventWindowClosing() {
        for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
            final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
            listener.windowClosing(windowEvent);
        }
    }
    
    /**
     * Listeners run first, while the title and content are still intact. The window then leaves
     * the controller, the frontmost remaining window is selected and the menu refreshed, and
     * free() runs last because it clears the listener list and title.
     */
    private void eventWindowClosed() {
        for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
            final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
            listener.windowClosed(windowEvent);
        }
        
        windowController.removeWindow(this);
        TimeEditWindow currentWindow = windowController.getFrontmostWindow();
        if (currentWindow != null) {
            currentWindow.setSelected();
        }
        windowController.setCurrentMenu();
        
        free();
    }
    
    /**
     * Only in desktop mode is selection handed to the controller's frontmost window, with any
     * exception discarded; a JFrame's iconification leaves selection to the platform.
     */
    private void eventWindowIconified() {
        if (internalFrame != null) {
            try {
                TimeEditWindow currentWindow = windowController.getFrontmostWindow();
                if (currentWindow != null) {
                    currentWindow.setSelected();
                }
            } catch (Exception e) {
            }
        }
        
        windowController.setCurrentMenu();
        
        if (windowOpened.get()) {
            for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
                final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
                listener.windowIconified(windowEvent);
            }
        }
    }
    
    /**
     * A restored window is made frontmost before the menu is refreshed, so the menu reflects this
     * window.
     */
    private void eventWindowDeiconified() {
        windowController.setFrontmostWindow(this);
        windowController.setCurrentMenu();
        
        if (windowOpened.get()) {
            for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
                final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
                listener.windowDeiconified(windowEvent);
            }
        }
    }
    
    /**
     * Makes this window frontmost and updates the menu, then raises gainedFocus after the
     * listeners have run; the timer clears it again on its next tick.
     */
    private void eventWindowActivated() {
        windowController.setFrontmostWindow(this);
        windowController.setCurrentMenu();
        
        if (windowOpened.get()) {
            for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
                final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
                listener.windowActivated(windowEvent);
            }
        }
        
        gainedFocus = true;
        focusTimer.start();
    }
    
    private void eventWindowDeactivated() {
        windowController.setCurrentMenu();
        
        if (windowOpened.get()) {
            for (Iterator iterator = new ArrayList<TimeEditWindowListener>(windowListeners).iterator(); iterator.hasNext();) {
                final TimeEditWindowListener listener = (TimeEditWindowListener) iterator.next();
                listener.windowDeactivated(windowEvent);
            }
        }
    }
    
    /**
     * When this window is hidden, selection moves to whatever the controller reports as frontmost,
     * which may be another window.
     */
    private void eventComponentHidden(ComponentEvent componentEvent) {
        windowController.setCurrentMenu();
        TimeEditWindow currentWindow = windowController.getFrontmostWindow();
        if (currentWindow != null) {
            currentWindow.setSelected();
        }
    }
    
    /**
     * Only a JFrame in normal state records the moved bounds as its restore bounds.
     */
    private void eventComponentMoved(ComponentEvent componentEvent) {
        windowController.setCurrentMenu();
        
        if (isJFrameNormal()) {
            getBounds(normalBounds);
        }
    }
    
    /**
     * Snaps a window that was resized below the minimum back up per axis. The resulting setSize
     * fires another resize event, which finds the size valid and stops.
     */
    private void eventComponentResized(ComponentEvent componentEvent) {
        windowController.setCurrentMenu();
        
        if (minimumSize != null) {
            Dimension size = getSize();
            if ((size.width < minimumSize.width) || (size.height < minimumSize.height)) {
                Dimension d = new Dimension(size);
                if (d.width < minimumSize.width) {
                    d.width = minimumSize.width;
                }
                if (d.height < minimumSize.height) {
                    d.height = minimumSize.height;
                }
                setSize(d);
            }
        }
        
        if (isJFrameNormal()) {
            getBounds(normalBounds);
        }
    }
    
    /**
     * Records the shown bounds, then makes this window frontmost; the menu is refreshed again
     * afterwards so it reflects the new frontmost window.
     */
    private void eventComponentShown(ComponentEvent componentEvent) {
        windowController.setCurrentMenu();
        
        if (isJFrameNormal()) {
            getBounds(normalBounds);
        }
        
        windowController.setFrontmostWindow(this);
        windowController.setCurrentMenu();
    }
    
    /**
     * Bridges JFrame window events to the shared handlers and keeps the owning window's iconified
     * flag up to date.
     */
    private static class WindowListener implements java.awt.event.WindowListener, WindowFocusListener {
        
        private final TimeEditWindow window;
        
        private WindowListener(TimeEditWindow window) {
            this.window = window;
        }
        
        public void windowOpened(WindowEvent e) {
            window.eventWindowOpened();
        }
        
        public void windowClosing(WindowEvent e) {
            window.eventWindowClosing();
        }
        
        public void windowClosed(WindowEvent e) {
            window.eventWindowClosed();
        }
        
        public void windowIconified(WindowEvent e) {
            // The flag is set before the handler runs, so isMinimized already reports the new
            // state to the controller and listeners.
            window.jframeIconfied = true;
            window.eventWindowIconified();
        }
        
        public void windowDeiconified(WindowEvent e) {
            window.jframeIconfied = false;
            window.eventWindowDeiconified();
        }
        
        public void windowActivated(WindowEvent e) {
            window.eventWindowActivated();
        }
        
        public void windowDeactivated(WindowEvent e) {
            window.eventWindowDeactivated();
        }
        
        /**
         * Focus callbacks are ignored; activation and deactivation drive the focus state instead.
         */
        public void windowGainedFocus(WindowEvent e) {
        }
        
        public void windowLostFocus(WindowEvent e) {
        }
    }
    
    /**
     * Routes the focus timer's ticks to eventActionPerformed, which checks the event source.
     */
    private static class InternalActionListener implements ActionListener {
        private final TimeEditWindow window;
        
        private InternalActionListener(TimeEditWindow window) {
            this.window = window;
        }
        
        public void actionPerformed(ActionEvent e) {
            window.eventActionPerformed(e);
        }
    }
    
    /**
     * Forwards every component event of the underlying frame to the matching handler;
     * getComponentListeners identifies this listener by its type.
     */
    private static class InternalComponentListener implements ComponentListener {
        private final TimeEditWindow window;
        
        private InternalComponentListener(TimeEditWindow window) {
            this.window = window;
        }
        
        public void componentHidden(ComponentEvent componentEvent) {
            window.eventComponentHidden(componentEvent);
        }
        
        public void componentMoved(ComponentEvent componentEvent) {
            window.eventComponentMoved(componentEvent);
        }
        
        public void componentResized(ComponentEvent componentEvent) {
            window.eventComponentResized(componentEvent);
        }
        
        public void componentShown(ComponentEvent componentEvent) {
            window.eventComponentShown(componentEvent);
        }
    }
    
    /**
     * Maps each internal frame event onto the same handler a JFrame event uses; no iconified flag
     * is needed because isMinimized queries isIcon directly.
     */
    private static class InternalFrameListener implements javax.swing.event.InternalFrameListener {
        private final TimeEditWindow window;
        
        private InternalFrameListener(TimeEditWindow window) {
            this.window = window;
        }
        
        public void internalFrameActivated(InternalFrameEvent e) {
            window.eventWindowActivated();
        }
        
        public void internalFrameClosed(InternalFrameEvent e) {
            window.eventWindowClosed();
        }
        
        public void internalFrameClosing(InternalFrameEvent e) {
            window.eventWindowClosing();
        }
        
        public void internalFrameDeactivated(InternalFrameEvent e) {
            window.eventWindowDeactivated();
        }
        
        public void internalFrameDeiconified(InternalFrameEvent e) {
            window.eventWindowDeiconified();
        }
        
        public void internalFrameIconified(InternalFrameEvent e) {
            window.eventWindowIconified();
        }
        
        public void internalFrameOpened(InternalFrameEvent e) {
            window.eventWindowOpened();
        }
    }
}
