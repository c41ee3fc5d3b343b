/*
 * Browser applet form of the client. init runs run() on the Swing event thread, which creates a
 * TimeEditAppletApplication as starter, takes its settings, installs a TimeEditDesktopPane as
 * content, and creates and initialises a TimeEditMain. The applet then acts as that object's main
 * frame: menus go to the root pane, component events are forwarded to it, and links open through
 * the applet context. Page parameters supply the exit page, browser and server signature, with
 * empty values treated as absent. A flag set by appletDragFinished and cleared by appletRestored
 * drives the restore menu and restoreApplet.
 */
package se.jaldenex.main;

import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.html.parser.ParserDelegator;

import se.jaldenex.preferences.TimeEditSettings;
import se.jaldenex.window.TimeEditMenuBar;

public class TimeEditApplet extends JApplet implements TimeEditMainFrame, ComponentListener, Runnable {

    private static final long serialVersionUID = 6399862368440460678L;

    /**
     * Rows are name, type and description, returned as is by getParameterInfo; the exitPage,
     * browser and signature names match the parameters read below.
     */
    private final String parameterInfo[][] = {
            {"se.jaldenex.lookAndFeelClassName", "class","Full class name of look and feel"},
            {"se.jaldenex.lookAndFeelThemeClassName","class","Full class name of look and feel theme"},
            {"se.jaldenex.exitPage","url","URL to go to when the applet is exited"},
            {"se.jaldenex.browser","browser", "The JavaScript property \"navigator.userAgent\""},
            {"se.jaldenex.signature","signature", "The default server signature"}
        };

    private TimeEditAppletApplication timeEditAppletApplication = null;
    /**
     * Null until run() creates it; the component callbacks skip forwarding while it is null.
     */
    private TimeEditMain main = null;
    private TimeEditMenuBar  menuBar = null;
    private TimeEditDesktopPane desktopPane = null;
    private ActionListener appletCloseListener = null;
    /**
     * True between appletDragFinished and appletRestored; restoreApplet fires the close listener
     * only while it is set.
     */
    private boolean appletIsOnDesktop = false;

    // Client settings
    private TimeEditSettings timeEditSettings;

    // Shared data
    private String copyrightInfo;



    public TimeEditApplet(){
    }

    @Override
    public void init() {
        initApplet();
    }

    @Override
    public void destroy() {
        destroyApplet();
    }



    @Override
    public void start() {
        startApplet();
    }

    @Override
    public void stop() {
        stopApplet();
    }

    @Override
    public String getAppletInfo(){
        return copyrightInfo;
    }

    @Override
    public String[][] getParameterInfo(){
        return parameterInfo;
    }



    private void initApplet() {
        // Created only for its side effects; the instance is not used
        new ParserDelegator();
        // Default text returned by getAppletInfo until setCopyrightInfo replaces it.
        copyrightInfo = "TimeEdit - Copyright (C) TimeEdit AB";
        try{
            // Blocks until run() finishes on the event thread. Interruption or an exception thrown
            // inside run() is swallowed, and init carries on.
            SwingUtilities.invokeAndWait(this);
        } catch (InterruptedException e) {
        } catch (InvocationTargetException e) {
        }
        // Sets the browser status text after a 500 ms pause on a separate thread, so init does not
        // wait for it.
        new Thread(){
            @Override
            public void run(){
                try{
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                getAppletContext().showStatus("TimeEdit");
            }
        }.start();
    }



    private void destroyApplet() {
        main.menuExitForce();
    }



    private void startApplet() {
    }



    private void stopApplet() {
    }



    /**
     * Settings come from the new starter and must exist before the desktop pane reads its icon and
     * look-and-feel flag from them. main is assigned before the listener is added, and the
     * listener before main.init, so component events raised during init reach main.
     */
    public void run() {
        menuBar = null;
        timeEditSettings = null;
        timeEditAppletApplication = new TimeEditAppletApplication(this);
        timeEditSettings =  timeEditAppletApplication.getSettings();
        timeEditSettings.setMainFrame(this);
        
        desktopPane = new TimeEditDesktopPane(TimeEditSettings.getDesktopBackground(), TimeEditSettings.getDesktopForeground(), timeEditSettings.getDesktopIcon(), timeEditSettings.isWindowsLAF());
        setContentPane(desktopPane);

        // Create main frame
        main = new TimeEditMain(this, timeEditSettings);
        addComponentListener(this);

        main.init();
    }

    @Override
    public void removeShutdownHook(){
    }


    // Client request data

    public String getExitPage() {
        String s = getParameter("se.jaldenex.exitPage");
        // An empty parameter counts as missing, so callers need only test for null; the two
        // getters below follow the same rule.
        if (s == null || s.equals("")) {
            return null;
        }
        return s;
    }

    // Operating System request data

    public String getBrowserInfo() {
        String s = getParameter("se.jaldenex.browser");
        if (s == null || s.equals("")){
            return null;
        }
        return s;
    }

    public String getDefaultServerSignature(){
        String s = getParameter("se.jaldenex.signature");
        if (s == null || s.equals("")){
            return null;
        }
        return s;
    }

    // Operating System data setters

    @Override
    public void setMainMenu(TimeEditMenuBar menu) {
        menuBar = menu;
        setMainMenu();
    }

    private void setMainMenu(){
        // The menu is installed on the event thread only. From any other thread the method
        // re-enters itself through invokeAndWait and waits, swallowing interruption and failures.
        if (SwingUtilities.isEventDispatchThread()){
            getRootPane().setJMenuBar(menuBar);
            validate();
        } else {
            try{
                SwingUtilities.invokeAndWait(new Runnable(){
                    @Override
                    public void run(){
                        setMainMenu();
                    }
                });
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public TimeEditMenuBar getMainMenu(){
        return menuBar;
    }

    @Override
    public void setCurrentMenu(TimeEditMenuBar menu){
        // Unlike setMainMenu, this neither records the menu nor revalidates, and it runs on the
        // caller's thread.
        getRootPane().setJMenuBar(menu);
    }

    @Override
    public Locale getInputLocale() {
        return getInputContext().getLocale();
    }

    public void setCopyrightInfo(String extrainfo){
        copyrightInfo = extrainfo;
    }

    @Override
    public boolean mainFrameShown() {
        return false;
    }

    // GUI

    @Override
    public void updateLAF() {
        // The desktop pane is updated first when it exists, then the whole component tree, so a
        // call made before run() still refreshes the applet.
        if (desktopPane != null) {
            desktopPane.updateUI();
        }
        SwingUtilities.updateComponentTreeUI(this);
    }

    @Override
    public TimeEditDesktopPane getDesktopPane() {
        return desktopPane;
    }

    // Debug

    @Override
    public boolean setDebugText(String msg) {
        if (desktopPane != null) {
            desktopPane.setText(msg);
            return true;
        }
        return false;
    }

    @Override
    public boolean appendDebugText(String msg) {
        // Returns false before run() has created the desktop pane.
        if (desktopPane != null) {
            desktopPane.appendTextLine(msg);
            return true;
        }
        return false;
    }

    @Override
    public boolean printDebugText(String msg) {
        return appendDebugText(msg);
    }

    // Frames

    @Override
    public JFrame getFrame() {
        // Null because the applet has no frame of its own.
        return null;
    }

    // Web interaction



    @Override
    public boolean supportsLaunchWebBrowser() {
       return true;
    }

    @Override
    public boolean launchWebBrowser(String url) {
        try {
            // The URI round trip checks the syntax before the URL is built, and any failure
            // returns false. mailto links get no target; all others open with target _blank.
            String target = getWebBrowserTarget(url);
            if (target == null){
                  getAppletContext().showDocument(new URL(new URI(url).toString()));
            } else {
                getAppletContext().showDocument(new URL(new URI(url).toString()), target);
            }
             return true;
        } catch (Exception e) {
        }
        return false;
    }

    private String getWebBrowserTarget(String url){
        if (url != null && url.startsWith("mailto:")){
            return null;
        } else {
            return "_blank";
        }
    }

    @Override
    public void saveExit(int exitCode) {
    }

    public void componentShown(ComponentEvent e) {
        if (main != null) {
            main.mainFrameShown();
        }
    }

    public void componentResized(ComponentEvent e) {
        if (main != null) {
            main.mainFrameResized();
        }
    }

    public void componentMoved(ComponentEvent e) {
        if (main != null) {
            main.mainFrameMoved();
        }
    }

    public void componentHidden(ComponentEvent e) {
        if (main != null) {
            main.mainFrameHidden();
        }
    }

    @Override
    public boolean hasApplicationMenu() {
        return false;
    }

    public boolean isAppletDragStart(MouseEvent e) {
        // True only for drag events whose source is the applet itself, not one of its children.
        return (e.getID() == MouseEvent.MOUSE_DRAGGED && e.getComponent() == this);
    }

    public void setAppletCloseListener(ActionListener actionListener){
        appletCloseListener =  actionListener;
    }

    public void appletDragFinished() {
        appletIsOnDesktop = true;
        // Enables the restore menu while the applet is on the desktop; appletRestored disables it
        // again.
        main.setEnabledRestoreMenu(true);
    }

    public void appletRestored() {
        appletIsOnDesktop = false;
        main.setEnabledRestoreMenu(false);
    }

    /**
     * Returns true whenever a close listener is registered, even when it does nothing because the
     * applet is not on the desktop. The listener receives a null event.
     */
    public boolean restoreApplet(){
        if (appletCloseListener != null){
            if (appletIsOnDesktop){
                appletCloseListener.actionPerformed(null);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isAppletIsOnDesktop() {
        return appletIsOnDesktop;
    }

}
