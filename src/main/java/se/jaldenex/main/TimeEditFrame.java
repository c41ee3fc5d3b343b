package se.jaldenex.main;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.jaldenex.application.TimeEditApplication;
import se.jaldenex.preferences.TimeEditSettings;
import se.jaldenex.window.TimeEditMenuBar;

/**
 * The frame (window) that TimeEdit runs inside.
 */
public class TimeEditFrame extends JFrame implements TimeEditMainFrame, ComponentListener
{
    private static final long serialVersionUID = 421044979493980847L;
    private final TimeEditSettings timeEditSettings;
    private final TimeEditApplicationStarter timeEditApplicationStarter;
    private final TimeEditApplication application;
    private final TimeEditMain main;
    
    /** The current menu bar. */
    private TimeEditMenuBar menuBar;
    
    /**
     * The desktop pane used to hold all components that are part of
     * the TimeEdit GUI program, or null if not running as a desktop.
     */
    private final TimeEditDesktopPane desktopPane;

    /**
     * The shutdown hook thread registered by this frame.
     */
    private final Thread hook;

    /**
     * The bounds of the window used if the window isn't maximized.
     */
    private Rectangle normalBounds;

    
    
    
    /**
     * Create a new frame.
     * When running as a desktop, the frame will be located, sized
     * and maximized according to the contents of the preferences.
     * 
     * @param timeEditApplicationStarter	The application starter.
     * @param timeEditSettings	The settings to use.
     */
    public TimeEditFrame(final TimeEditApplicationStarter timeEditApplicationStarter, final TimeEditSettings timeEditSettings) {
        
        /*
         * Setup the base frame.
         */
        super("");
        // The settings get a reference to this frame before any field below is assigned. Anything
        // reached from setMainFrame sees those fields still unset.
        timeEditSettings.setMainFrame(this);


        /*
         * Hook up a shutdown hook thread.
         */
        hook = new Thread(new ShutdownHook());
        // When the JVM shuts down, this hook forces TimeEdit to exit through main.menuExitForce.
        // removeShutdownHook undoes this; Runtime throws IllegalStateException if removal is tried
        // after shutdown has begun.
        Runtime.getRuntime().addShutdownHook(hook);

        
        
        this.timeEditApplicationStarter = timeEditApplicationStarter;
        this.timeEditSettings = timeEditSettings;

        // getBounds(normalBounds) writes into this same object, so getNormalBounds always returns
        // one instance. It stays 0,0,0,0 until the desktop branch or a component event fills it.
        this.normalBounds = new Rectangle(0, 0, 0, 0);
        
        this.application = this.timeEditSettings.getApplication();

        // This static hint is read when a JFrame is constructed. It therefore applies to frames
        // created after this call, not to this one.
        JFrame.setDefaultLookAndFeelDecorated(true);

        
        
        
        /*
         * If we run as a desktop, create and set up a desktop pane.
         * Otherwise we set up a hidden helper window.
         */
        if (this.timeEditSettings.isDesktop()) {
            setTitle("TimeEdit");

            
            /*
             * Create the desktop pane.
             */
            this.desktopPane = new TimeEditDesktopPane(TimeEditSettings.getDesktopBackground(), TimeEditSettings.getDesktopForeground(), this.timeEditSettings.getDesktopIcon(), this.timeEditSettings.isWindowsLAF());
            this.setContentPane(desktopPane);

            
            
            // Saved window positions are relative to the usable screen area, which excludes task
            // bars. The inset is added when placing the window here and subtracted again in
            // saveExit.
            final Insets desktopInset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            
            final int screenInsetX = desktopInset.left;
            final int screenInsetY = desktopInset.top;
            final int screenWidth = screenSize.width - desktopInset.left - desktopInset.right;
            final int screenHeight = screenSize.height - desktopInset.top - desktopInset.bottom;

            final Rectangle savedMainWindow = this.timeEditSettings.getWindowPreferences().getMainWindow();

            // Width is clamped before x, so x is pulled back no further than 0. Example: usable
            // 1200x800, saved (1000, -20, 1500, 600) gives y=0, w=1200, then x = 1200-1200 = 0.
            // Height 600 fits, so the result is 1200x600 at (0,0) plus the insets.
            int newX = Math.max(0, savedMainWindow.x);
            int newY = Math.max(0, savedMainWindow.y);
            int newW = savedMainWindow.width;
            int newH = savedMainWindow.height;
            
            if (newW > screenWidth) {
                newW = screenWidth;
            }
            
            if (newX + newW > screenWidth) {
                newX = screenWidth - newW;
            }
            
            if (newH > screenHeight) {
                newH = screenHeight;
            }
            
            if (newY + newH > screenHeight) {
                newY = screenHeight - newH;
            }
            
            this.setSize(newW, newH);
            this.setLocation(screenInsetX + newX, screenInsetY + newY);

            /*
             * Ensure that the JVM is not terminated when the window is attempted to be closed.
             */
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

            
            
            /*
             * Set the bitmap in the Window title bar.
             */
            final ImageIcon titleBarIcon = this.timeEditSettings.getTitleBarIcon();

            if (titleBarIcon != null) {
                this.setIconImage(titleBarIcon.getImage());
            }


            // Bounds are recorded before maximizing, so normalBounds hold the restored size rather
            // than the maximized one.
            this.getBounds(normalBounds);
            
            if (this.timeEditSettings.getWindowPreferences().isMainWindowMaximum()) {
                this.setExtendedState(MAXIMIZED_BOTH);
            }
        }
        else {
            this.desktopPane = null;

            
            /*
             * Hide this window: undecorated, 1x1 pixel and out of sight.
             */
            setUndecorated(true);
            setAlwaysOnTop(true);
            setSize(1, 1);
            setLocationByPlatform(false);
            // The 1x1 window at -100,-100 stays out of sight. mainFrameShown applies the same size
            // and position again.
            setLocation(-100, -100);
            
            /*
             * Ensure that the JVM is not terminated when the window is attempted to be closed.
             */
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }

        
        
        this.menuBar = null;
        
        
        /*
         * Now create an event handler and put it to work.
         */
        this.main = new TimeEditMain(this, this.timeEditSettings);
        
        // main is created before the listeners are added and before setVisible, so the events that
        // showing the window fires have a handler. init runs only once the frame is visible.
        application.setCallbackManager(main);
        
        addWindowListener(main);
        addWindowFocusListener(main);
        addComponentListener(this);
        
        setVisible(true);

        
        main.init();
    }





    
    /**
     * Remove the shutdown hook that is connected with this frame.
     */
    @Override
    public void removeShutdownHook() {
        if (hook != null) {
            Runtime.getRuntime().removeShutdownHook(hook);
        }
    }

    
    /*
     * Main menu methods.
     */

    /**
     * Set the menu bar in such a way that we can change it several times.
     * 
     * @param menuBar	The menu bar to set.
     */
    @Override
    public void setMainMenu(final TimeEditMenuBar menuBar) {

        this.menuBar = menuBar;

        setMainMenu();
    }


    
    /**
     * Install the current main menu, on the event dispatch thread.
     */
    private void setMainMenu() {

        // Swing components must be changed on the event dispatch thread. From another thread the
        // caller blocks in invokeAndWait until the menu is installed; the re-entered call then
        // takes the first branch.
        if (SwingUtilities.isEventDispatchThread()) {
            getRootPane().setJMenuBar(menuBar);
            validate();
        }
        else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        setMainMenu();
                    }
                });
            }
            catch (final InterruptedException e) {
            }
            catch (final InvocationTargetException e) {
            }
        }
    }
    

    /**
     * Get the current menu set through setMainMenu().
     * 
     * @return The current main menu.
     */
    @Override
    public TimeEditMenuBar getMainMenu() {
        return menuBar;
    }

    
    /**
     * Set the current menu. This can be used to set a new dynamic menu or simply replace the global menu.
     * 
     * @param menuBar	The menu bar to show.
     */
    @Override
    public void setCurrentMenu(final TimeEditMenuBar menuBar) {

        /*
         * This should only be executed if we are running as a desktop.
         */
        if (desktopPane != null) {
            // this.menuBar is left unchanged, so getMainMenu still returns the menu from
            // setMainMenu and it can be put back later. Unlike setMainMenu, this does not switch
            // threads or validate.
            getRootPane().setJMenuBar(menuBar);
        }
    }
    
    
    
    /**
     * Get the Locale of the frame's input context.
     * 
     * @return The Locale of the input context.
     */
    @Override
    public Locale getInputLocale() {
        return getInputContext().getLocale();
    }
    

    
    
    /**
     * Run when the JVM is shutting down; forces TimeEdit to exit.
     */
    private class ShutdownHook implements Runnable {
        public ShutdownHook() {
        }

        @Override
        public void run() {
            // Runs on the shutdown hook thread, not the event dispatch thread.
            jvmExit();
        }
    }
    
    
    private void jvmExit() {
        this.main.menuExitForce();
    }
    

    
    /**
     * Save the main window location and maximized state,
     * unless the exit is forced or we are not running as a desktop.
     */
    @Override
    public void saveExit(final int status) {
        /*
         * Save current main window location and information.
         */
        if (status != QUIT_STATUS_FORCE && this.timeEditSettings.isDesktop()) {
            final Insets desktopInset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

            // The normal bounds are stored, not the maximized ones; the maximized state is saved
            // separately. Example: left inset 50 and frame x 80 saves x=30, and the next start
            // places the frame at 50+30 = 80.
            final Rectangle rect2 = new Rectangle(getNormalBounds()); 
            rect2.x -= desktopInset.left;
            rect2.y -= desktopInset.top;

            this.timeEditSettings.getWindowPreferences().setMainWindow(rect2, isMaximum());
        }
    }
    

    
    /**
     * If not running as a desktop, keep the frame hidden by
     * shrinking it to 1x1 pixel and moving it out of sight.
     * 
     * @return true if the frame was hidden, otherwise false.
     */
    @Override
    public boolean mainFrameShown() {
        // Returns true only in helper mode, after pushing the window back out of sight.
        if (!this.timeEditSettings.isDesktop()) {
            setLocation(-100, -100);
            setSize(1, 1);
            
            return true;
        }
        
        return false;
    }
    

    
    
    /*
     * Desktop Pane related methods.
     */
    
    /**
     * Returns the TimeEditDesktopPane if we are running as a desktop.
     * If running as a helper window, then it returns null.
     * 
     * @return The desktop pane used by TimeEdit, or null if there is no desktop pane.
     */
    @Override
    public TimeEditDesktopPane getDesktopPane() {
        return this.desktopPane;
    }
    
    
    
    /**
     * Set a debug text. This will be displayed onscreen if we are running as a desktop.
     * It will replace existing text.
     * 
     * @return true if the information was printed, otherwise false.
     */
    @Override
    public boolean setDebugText(final String text) {
        if (desktopPane != null) {
            desktopPane.setText(text);
            return true;
        }
        
        return false;
    }
    
    
    
    /**
     * Add a new text line to be displayed onscreen.
     * The text will only be added if the desktop pane exists and is visible.
     * 
     * @return true if the text was printed, otherwise false.
     */
    @Override
    public boolean appendDebugText(final String text) {
        // Unlike setDebugText, this also requires the pane to be visible; otherwise printDebugText
        // falls back to standard output.
        if ((desktopPane != null) && (desktopPane.isVisible())) {
            desktopPane.appendTextLine(text);
            
            return true;
        }
        
        return false;
    }

    
    
    /**
     * Print text on the desktop pane, or to standard output if that fails.
     *
     * @return True.
     */
    @Override
    public boolean printDebugText(final String line) {
        /*
         * Try to print to the desktop pane first.
         */
        if (appendDebugText(line)) {
            // nothing.
        }
        else {
            System.out.println(line);
        }

        
        
        // Always true, whichever output was used.
        return true;
    }


    
    /**
     * Update the Look And Feel (dynamic).
     */
    @Override
    public void updateLAF() {
        if (this.desktopPane != null) {
            this.desktopPane.updateUI();
        }
        
        // The pane is refreshed first, then every component under the frame, including the menu
        // bar and internal frames.
        SwingUtilities.updateComponentTreeUI(TimeEditFrame.this);
    }
    

    
    /**
     * Get the normal location of the frame.
     * 
     * @return	An Rectangle representing the normal
     * 			bounds of the frame.
     */
    public Rectangle getNormalBounds() {
        return this.normalBounds;
    }
    
    
    public boolean isMaximum() {
        // True if the frame is maximized either horizontally or vertically, since either bit of
        // MAXIMIZED_BOTH makes the result non-zero.
        return ((getExtendedState() & MAXIMIZED_BOTH) != 0);
    }
    

    
    
    /**
     * Get the frame if running as a desktop, otherwise null
     * (the frame is then only a hidden helper frame).
     * 
     * @return The frame used by this GUI, or null.
     */
    @Override
    public JFrame getFrame() {
        // Returns null in helper mode, so callers cannot parent dialogs on the hidden 1x1 window.
        if (this.desktopPane != null) {
            return this;
        }
        
        return null;
    }
    


    
    @Override
    public boolean supportsLaunchWebBrowser() {
        return this.application.supportsLaunchWebBrowser();
    }
    

    
    /**
     * Launch a web browser for viewing of url.
     */
    @Override
    public boolean launchWebBrowser(final String url) {
        return this.application.launchWebBrowser(url);
    }

    
   @Override
    public void componentShown(final ComponentEvent event) {
        if (this.timeEditSettings.isDesktop()) {
            // Bounds are recorded only in NORMAL state. Maximizing or iconifying therefore keeps
            // the last restored bounds for saveExit.
            if (getExtendedState() == NORMAL) {
                getBounds(normalBounds);
            }
            
            if (main != null) {
                main.mainFrameShown();
            }
        }
    }


    
    @Override
    public void componentResized(final ComponentEvent event) {
        if (this.timeEditSettings.isDesktop()) {
            if (getExtendedState() == NORMAL) {
                getBounds(normalBounds);
            }
            
            if (main != null) {
                main.mainFrameResized();
            }
        }
    }

    
    
    @Override
    public void componentMoved(final ComponentEvent event) {
        if (this.timeEditSettings.isDesktop()) {
            if (getExtendedState() == NORMAL) {
                getBounds(normalBounds);
            }
            
            if (main != null) {
                main.mainFrameMoved();
            }
        }
    }
    

    
    
    @Override
    public void componentHidden(final ComponentEvent event) {
        if (this.timeEditSettings.isDesktop()) {
            if (main != null) {
                main.mainFrameHidden();
            }
        }
    }


    
    
    
    @Override
    public boolean hasApplicationMenu() {
        return this.application.hasApplicationMenu();
    }
}
