/*
 * Declares what the rest of the program may ask of the main window: exit handling, debug text
 * output, menu bar switching, look-and-feel refresh and web browser launch, as implemented by
 * TimeEditFrame.
 */
package se.jaldenex.main;

import java.util.Locale;

import javax.swing.JFrame;

import se.jaldenex.window.TimeEditMenuBar;

public interface TimeEditMainFrame {

    /**
     * Passed to saveExit; TimeEditFrame skips saving window bounds only for QUIT_STATUS_FORCE.
     */
    static final public int QUIT_STATUS_FORCE = 0;
    static final public int QUIT_STATUS_WINDOW = 1;
    static final public int QUIT_STATUS_MENU = 2;
    static final public int QUIT_STATUS_PLAIN = 3;

    public void removeShutdownHook();
    
    public void saveExit(int status);
    
    public Locale getInputLocale();
    
    public TimeEditDesktopPane getDesktopPane();
    
    public boolean setDebugText(final String line);
    
    public boolean appendDebugText(final String line);
    
    public boolean printDebugText(final String line);
    
    /**
     * TimeEditFrame returns null here when running as a hidden helper window instead of a desktop.
     */
    public JFrame getFrame();
    
    public void updateLAF();
    
    public boolean mainFrameShown();
    
    public boolean supportsLaunchWebBrowser();
    
    public boolean launchWebBrowser(final String url);
    
    public boolean hasApplicationMenu();

    public void setMainMenu(TimeEditMenuBar menuBar);
    public TimeEditMenuBar getMainMenu();

    /**
     * Only shows the menu bar, so getMainMenu still returns the one given to setMainMenu.
     */
    public void setCurrentMenu(TimeEditMenuBar menuBar);
}
