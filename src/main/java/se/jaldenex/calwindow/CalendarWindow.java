package se.jaldenex.calwindow;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.jaldenex.calwindow.belowbar.CalendarBelowbar;
import se.jaldenex.calwindow.calendar.Calendar;
import se.jaldenex.calwindow.color.ColorPrefs;
import se.jaldenex.calwindow.color.ColorPrefsAdmin;
import se.jaldenex.calwindow.color.ColorPrefsCalendar;
import se.jaldenex.calwindow.distance.DistancePrefs;
import se.jaldenex.calwindow.distance.DistancePrefsAdmin;
import se.jaldenex.calwindow.distance.DistancePrefsCalendar;
import se.jaldenex.calwindow.sidebar.CalendarSidebar;
import se.jaldenex.frame.ConfirmDialog;
import se.jaldenex.frame.ErrorDialog;
import se.jaldenex.frame.InputDialog;
import se.jaldenex.frame.MessageDialog;
import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.main.TimeEditMain;
import se.jaldenex.message.ModelLock;
import se.jaldenex.message.OutputMessage;
import se.jaldenex.preferences.Language;
import se.jaldenex.window.TimeEditMenuBar;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.window.TimeEditWindowAdapter;
import se.jaldenex.window.TimeEditWindowEvent;
import se.jaldenex.window.TimeEditWindowKind;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDropWindow;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * Class responsible for one calendar window for TimeEdit.
 *
 */
public class CalendarWindow extends TimeEditWindowAdapter
        implements Runnable, DragAndDropWindow, ComponentListener,
        LookAndFeelInformer, ActionListener {

    /**
     * Mode for a calendar window for just general calendars, meta entries, and
     * metafields.
     */
    public static final int MODE_STD = 0;

    /**
     * Mode for a calendar window for meta relations between meta entries.
     */
    public static final int MODE_META_RELATION = 1;

    /**
     * Mode for a calendar window for showing the calendar of a startup
     * parameter.
     */
    public static final int MODE_STARTUP_ITEM = 2;

    /**
     * Mode for a calendar window used for changing the time period of a
     * particular calendar.
     */
    public static final int MODE_PERIOD = 3;

    /**
     * Mode for a calendar window for the admin interface.
     */
    public static final int MODE_ADMIN = 4;

    /**
     * Time out of how often resize events are sent to the server (in
     * milliseconds).
     */
    private static final int WINDOW_RESIZED_TIMEOUT = 500;

    /**
     * Counter object for creating a unique name.
     */
    private static long number = 0;
    /**
     * Thread object used for executing methods asynchronously.
     */
    private Thread thread;
    /**
     * Method to be run by the thread object.
     */
    private volatile Method threadMethod;
    /**
     * Parameters for the methods of the thread object.
     */
    private Object[] threadParameter;
    /**
     * The main object.
     */
    private TimeEditMain main;
    /**
     * Responsible for handling communication for the window.
     */
    private CommunicationManager communicationManager;
    /**
     * Color preferences for this window.
     */
    private ColorPrefs colorPrefs;
    /**
     * Distance preferences for this window.
     */
    private DistancePrefs distancePrefs;
    /**
     * The unique name of this window.
     */
    private final String name;
    /**
     * The unique id of this window.
     */
    private String id;
    /**
     * The current window title. Note: set to null if the title has been written
     * to the window view.
     */
    private String title;
    /**
     * The current menu title for the window if different from the title. Note:
     * set to null if the title has been written to the window view.
     */
    private String menuTitle;
    /**
     * Lock for the socket to the TimeEditKernel.
     */
    private final ModelLock socketLock;
    /**
     * Function object responsible for the actual graphics.
     */
    private CalendarWindowView window;
    /**
     * Collector object for all the events that will be send to the Kernel
     * application.
     */
    private OutputMessage outputMessage;
    /**
     * Responsible for rendering of the calendar.
     */
    private Calendar calendar;
    /**
     * Responsible for rendering of the sidebar of the calendar.
     */
    private CalendarSidebar sidebar;
    /**
     * Responsible for rendering of the belowbar of the calendar.
     */
    private CalendarBelowbar belowbar;
    /**
     * The id of the corresponding action in the Windows menu.
     */
    private final String actionId;
    /**
     * Timer for when the window has been resized to timeout if nothing new has
     * happened.
     */
    private final Timer windowResizedTimer;
    /**
     * Last known bounds (position and size) of the window.
     */
    private Rectangle windowBounds = null;
    /**
     * True if the window was maximized; false otherwise.
     */
    private boolean windowMaximized;
    /**
     * True if the window was minimized; false otherwise.
     */
    private boolean windowMinimized;
    /**
     * Last known size of the screen.
     */
    private Dimension screenSize = null;

    /**
     * Creates a CalendarWindow object with a unique name.
     *
     * @param main pointer to the main class.
     * @param communicationManager pointer to the class responsible for socket
     * communication.
     * @param actionId the unique id of the action in the Windows menu.
     */
    public CalendarWindow(TimeEditMain main,
            CommunicationManager communicationManager, String actionId) {
        this.main = main;
        this.communicationManager = communicationManager;
        this.actionId = actionId;
        // The counter is shared by all windows and incremented before use, so names run "Calendar
        // 1", "Calendar 2", and so on.
        this.name = "Calendar " + (++number);
        this.thread = null;
        this.socketLock = new ModelLock();
        this.window = null;
        this.title = null;
        this.menuTitle = null;
        this.colorPrefs = null;
        this.id = null;
        // The timer calls actionPerformed. Because it does not repeat, it fires once per restart,
        // which sendWindowInfo uses to send window info once per quiet period of
        // WINDOW_RESIZED_TIMEOUT.
        windowResizedTimer = new Timer(WINDOW_RESIZED_TIMEOUT, this);
        windowResizedTimer.setRepeats(false);
        outputMessage = null;
        threadMethod = null;
        threadParameter = null;
    }

    /**
     * Returns the unique name of this window.
     *
     * @return the unique name of this window.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the operating system.
     *
     * @return the operating system.
     */
    public OperatingSystem getOperatingSystem() {
        return main.getOS();
    }

    /**
     * Frees up memory for the calendar window.
     */
    public void free() {
        // After this, main and communicationManager are null: getOutputMessage returns null and
        // sendOutputMessage does nothing. Other methods still use main, so the object should not
        // be used again.
        if (window != null) {
            window.free();
        }
        window = null;
        if (outputMessage != null) {
            outputMessage.free();
        }
        outputMessage = null;
        if (calendar != null) {
            calendar.free();
        }
        calendar = null;
        if (sidebar != null) {
            sidebar.free();
        }
        sidebar = null;
        if (belowbar != null) {
            belowbar.free();
        }
        belowbar = null;
        communicationManager = null;
        main = null;
    }
    // ----------
    // Thread methods

    /**
     * Start a thread to run a particular method.
     *
     * @param methodName the name of the method.
     * @param parameter the parameter of the method.
     * @return true if the thread could be created; false otherwise.
     */
    private boolean newThread(String methodName, Object[] parameter) {
        // threadMethod, threadParameter and thread form a one-slot hand-off to run(). A new method
        // is stored only after run() has emptied the slot, so one call's parameters are never
        // overwritten by the next.
        boolean started = false;
        while (threadMethod != null) {
            Thread.onSpinWait();
        }
        try {
            // Only methods declared with exactly (Thread, Object[]) can be started this way, e.g.
            // playSound, showDialog and showErrorMessage. An unknown name leaves threadMethod null
            // and returns false.
            threadMethod = getClass().getDeclaredMethod(methodName, new Class[]{
                        Thread.class,
                        Object[].class});
            this.threadParameter = parameter;
            thread = new Thread(this);
            thread.start();
            started = true;
        } catch (Exception e) {
        }
        return started;
    }

    @Override
    public void run() {
        Thread currentThread = null;
        Method method = null;
        Object[] parameter = null;
        // The slot is copied to locals and cleared before invoking, so newThread can hand over the
        // next method while this one is still blocked in a dialog.
        currentThread = thread;
        parameter = threadParameter;
        method = threadMethod;
        thread = null;
        threadParameter = null;
        threadMethod = null;
        try {
            if (method != null) {
                // The started Thread object is passed as the first argument, followed by the
                // parameter array as given to newThread.
                method.invoke(CalendarWindow.this, new Object[]{
                            currentThread,
                            parameter});
            }
        } catch (Exception e) {
        }
    }
    // ----------
    // Handling of input messages

    /**
     * Initialize the window based on the input xml node.
     *
     * @param node the input xml node for the window.
     */
    public void init(XMLNode node) {
        // The id must be read first: both the OutputMessage and the menu bar built while handling
        // the message are keyed on it.
        id = node.getAttribute("id");
        outputMessage = new OutputMessage(id);
        openCalendar(new TimeEditWindowKind(node.getAttribute("kind"),
                node.getAttribute("location"),
                node.getAttribute("size"),
                node.getAttribute("maximize"),
                node.getAttribute("min_size"),
                node.getAttribute("resizable")),
                node.getAttribute("title"), node.getAttribute("menu_title"));
        // openCalendar must already have created the window, calendar, sidebar and belowbar, since
        // handling the message uses all of them.
        handleInputMessage(node, true);
        window.open();
    }

    /**
     * Returns the unique id for this window.
     *
     * @return the unique id for this window.
     */
    public String getId() {
        return id;
    }

    /**
     * Opens the calendar window.
     *
     * @param windowKind describes the kind, location and size of a window.
     * @param aTitle the window title.
     * @param aMenuTitle the window menu title.
     */
    private void openCalendar(TimeEditWindowKind windowKind, String aTitle,
            String aMenuTitle) {
        // Kind 1 uses the calendar preferences, all other kinds the admin ones.
        if (windowKind.getKind() != 1) {

            colorPrefs = new ColorPrefsAdmin(getOperatingSystem());
            distancePrefs = new DistancePrefsAdmin(getOperatingSystem());
        } else {
            colorPrefs = new ColorPrefsCalendar(getOperatingSystem());
            distancePrefs = new DistancePrefsCalendar(getOperatingSystem());
        }
        calendar = new Calendar(this, main);
        sidebar = new CalendarSidebar(this);
        belowbar = new CalendarBelowbar(this);
        window = new CalendarWindowView(main, this, windowKind, aTitle,
                aMenuTitle, actionId);
        // The calendar, belowbar and sidebar must exist before the view is initialized with them.
        window.init(calendar.getView(), belowbar, sidebar);
    }

    /**
     * Closes the window.
     */
    public void close() {
        if (window != null) {
            window.close();
            window.free();
        }
        free();
    }
    // ----------
    // Accessors for the window and its preferences.

    /**
     * Get the action id of the corresponding window action in the Windows menu.
     *
     * @return the action id of the corresponding window action in the Windows
     * menu.
     */
    public String getActionId() {
        return actionId;
    }

    /**
     * Returns the TimeEditWindow object for this calendar window.
     *
     * @return the TimeEditWindow object for this calendar window.
     */
    public TimeEditWindow getWindow() {
        // This returns null once the window has been released by free().
        if (window != null) {
            return window.getWindow();
        } else {
            return null;
        }
    }

    /**
     * Get the color preferences for this window.
     *
     * @return the color preferences for this window.
     */
    public ColorPrefs getColorPrefs() {
        return colorPrefs;
    }

    /**
     * Get the distance preferences for this window.
     *
     * @return the distance preferences for this window.
     */
    public DistancePrefs getDistancePrefs() {
        return distancePrefs;
    }

    // ----------
    // Sending of messages to the Kernel.
    /**
     * Tries to get the socket lock for the window.
     */
    private void getSocketLock() {
        socketLock.writeLock(this);
    }

    /**
     * Releases the socket lock for the window.
     */
    private void releaseSocketLock() {
        socketLock.releaseWriteLock(this);
    }

    /**
     * Returns the output message object for this window. Attempts to get the
     * socket lock. Blocks the method call if it has to wait for the socket
     * lock.
     *
     * @return the output message object for this window.
     */
    public OutputMessage getOutputMessage() {
        if (communicationManager != null) {
            // This blocks until the write lock is held. Every non-null return must be followed by
            // sendOutputMessage, the only place that releases the lock. After free() it returns
            // null without locking.
            getSocketLock();
            return outputMessage;
        } else {
            return null;
        }
    }

    /**
     * Set the output message to the slow state.
     *
     * @param value true if the message should be in the slow state; false
     * otherwise.
     * @param title the title shown in the progress dialog if the message needs
     * to wait; null shows the default title.
     */
    public void setSlowOutputMessage(boolean value, String title,
            String message) {
        // Passing false does nothing; it does not take the message out of the slow state.
        if (value && communicationManager != null) {
            outputMessage.setSlow(true, title, message);
        }
    }

    /**
     * Sends the output message to the Kernel application and releases the
     * socket lock. Successful only if the socket lock has been acquired.
     *
     * @param flush true if the message should be flushed; false otherwise.
     */
    public void sendOutputMessage(boolean flush) {
        if (communicationManager != null) {
            if (flush) {
                // Only a flushing send merges in the calendar's pending model event. Window,
                // belowbar and sidebar info are sent with flush false.
                calendar.sendingMessage();
                XMLNode calendarModelEvent = calendar.getCalendarModelEvent();
                if (calendarModelEvent != null) {
                    outputMessage.merge(calendarModelEvent);
                }
            }
            communicationManager.sendOutputMessage(outputMessage, id);
            if (outputMessage != null) {
                outputMessage.free();
            }
            // A fresh message for the same id replaces the sent one, so the next holder of the
            // lock starts with an empty message.
            outputMessage = new OutputMessage(id);
            // Releases the socket lock
            releaseSocketLock();
        }
    }
    // ----------
    // Handling of messages from the Kernel.

    /**
     * Start showing an animated progress icon.
     *
     * @param title the title of the icon.
     * @param message the text message to show below the animated icon.
     * @param waitForConfirmation true if the user can abort the progress.
     */
    public void startProgress(String title, String message,
            boolean waitForConfirmation) {
        if (window != null) {
            window.startProgress(title, message, waitForConfirmation);
        }
    }

    /**
     * Stop showing the animated progress icon.
     */
    public void stopProgress() {
        if (window != null) {
            window.stopProgress();
        }
    }

    /**
     * Returns the new title for the window. The title is not included if null
     * is returned.
     *
     * @param node the main descriptor object for the window.
     * @return the new title for the window.
     */
    public String getWindowTitle(XMLNode node) {
        return node.getAttribute("title");
    }

    /**
     * Returns the menu title for the window. The menu title is not included if
     * null is returned.
     *
     * @param node the main descriptor object for the window.
     * @return the menu title for the window.
     */
    public String getWindowMenuTitle(XMLNode node) {
        return node.getAttribute("menu_title");
    }

    /**
     * Returns the descriptor object for the calendar part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the calendar part of the window.
     */
    public XMLNode getCalendar(XMLNode node) {
        return node.findChild("calendar");
    }

    /**
     * Returns the descriptor object for the belowbar part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the belowbar part of the window.
     */
    public XMLNode getBelowbar(XMLNode node) {
        return node.findChild("belowbar");
    }

    /**
     * Returns the descriptor object for the sidebar part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the sidebar part of the window.
     */
    public XMLNode getSidebar(XMLNode node) {
        return node.findChild("sidebar");
    }

    /**
     * Returns the descriptor object for the popup part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the popup part of the window.
     */
    public XMLNode getPopup(XMLNode node) {
        return node.findChild("popup");
    }

    /**
     * Returns ArrayList of descriptor object for the debug part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return ArrayList of descriptor object for the debug part of the window.
     */
    public ArrayList<XMLNode> getDebug(XMLNode node) {
        // This returns null, not an empty list, when there are no debug children, and the caller
        // checks for null.
        if (node.hasChild("debug")) {
            return node.findChildren("debug");
        } else {
            return null;
        }
    }

    /**
     * Returns the descriptor object for the sound part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the sound part of the window.
     */
    public XMLNode getSound(XMLNode node) {
        return node.findChild("sound");
    }

    /**
     * Returns the descriptor object for the logout part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the logout part of the window.
     */
    public XMLNode getLogout(XMLNode node) {
        return node.findChild("logout");
    }

    /**
     * Returns the descriptor object for the dialog part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the dialog part of the window.
     */
    public XMLNode getDialog(XMLNode node) {
        return node.findChild("dialog");
    }

    /**
     * Returns the descriptor object for the error part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the error part of the window.
     */
    public XMLNode getError(XMLNode node) {
        return node.findChild("error");
    }

    /**
     * Returns the descriptor object for the menu part of the window.
     *
     * @param node the main descriptor object for the window.
     * @return the descriptor object for the menu part of the window.
     */
    public XMLNode getMenu(XMLNode node) {
        return node.findChild("menu");
    }

    /**
     * Handles an XML message received from the Kernel application for this
     * calendar window.
     *
     * @param node the XML node descriptor.
     */
    public void handleInputMessage(XMLNode node) {
        handleInputMessage(node, false);
    }

    /**
     * Handles an XML message received from the Kernel application for this
     * calendar window.
     *
     * @param node the XML node descriptor.
     * @param initial true if the window is initialized; false otherwise
     */
    private void handleInputMessage(XMLNode node, boolean initial) {
        try {
            if (initial) {
                // The initial message is handled synchronously, so the menu bar and title are in
                // place before init opens the window. invokeAndWait cannot be called from the
                // event dispatch thread, so init must be called from another thread.
                SwingUtilities.invokeAndWait(new HandleInputMessage(node,
                        initial));
            } else {
                // Later messages are queued and handled in arrival order on the event dispatch
                // thread. This call returns before they are handled.
                SwingUtilities.invokeLater(new HandleInputMessage(node,
                        initial));
            }
        } catch (InterruptedException | InvocationTargetException ex) {
        }
    }

    /**
     * Handles an XML message received from the Kernel application for this
     * calendar window from the EDT.
     *
     * @param node the XML node descriptor.
     * @param initial true if the window is initialized; false otherwise
     */
    private void handleInputMessageEDT(XMLNode node, boolean initial) {
        if (initial) {
            // The initial message creates and installs the menu bar and registers the window under
            // its action id. Later messages only update the existing menu and then refresh all
            // menus.
            TimeEditMenuBar menuBar = main.createMenuBar(getMenu(node),
                    communicationManager,
                    id);
            window.getWindow().setMenu(menuBar);
            main.getWindowController().processAdded(actionId);
        } else {
            XMLNode node2 = getMenu(node);
            if (node2 != null && window != null) {
                window.getWindow().getMenu().updateMenu(node2);
            }
            main.getWindowController().updateAllMenus();
        }
        String t = getWindowTitle(node);
        // A missing or empty title keeps the previous one. The title stays pending in the field
        // while window is null and is cleared once written. The menu title below follows the same
        // rule.
        if (t != null && !t.equals("")) {
            title = t;
        }
        if (title != null && window != null) {
            window.setTitle(title);
            title = null;
        }
        t = getWindowMenuTitle(node);
        if (t != null && !t.equals("")) {
            menuTitle = t;
        }
        if (menuTitle != null && window != null) {
            window.setMenuTitle(menuTitle);
            menuTitle = null;
        }
        boolean isFirstUpdate = true;
        // Update all parts of the window.
        // Update calendar part of the window.
        XMLNode calendarNode = getCalendar(node);
        if (calendarNode != null) {
            // The model is updated before the belowbar, sidebar and popup, but the view is
            // refreshed only after them, and only when a calendar part was sent.
            calendar.updateModel(calendarNode);
        }
        // Update belowbar part of the window.
        XMLNode node2 = getBelowbar(node);
        if (node2 != null) {
            // isFirstUpdate starts true and is passed to the belowbar. The sidebar then gets true
            // only if the belowbar reported no update, so at most one of them is told it is first.
            boolean updated = belowbar.update(node2, isFirstUpdate);
            isFirstUpdate = isFirstUpdate && !updated;
        }
        // Update sidebar part of the window.
        node2 = getSidebar(node);
        if (node2 != null) {
            boolean updated = sidebar.update(node2, isFirstUpdate);
            isFirstUpdate = isFirstUpdate && !updated;
        }
        // Update popup part of the window.
        node2 = getPopup(node);
        if (node2 != null) {
            window.newPopupMenu(node2);
        }
        if (calendarNode != null) {
            calendar.updateView();

        }
        // Update debug messages part of the window.
        ArrayList<XMLNode> debugChildren = getDebug(node);
        if (debugChildren != null) {
            Iterator<XMLNode> iter = debugChildren.iterator();
            XMLNode node3 = null;
            while (iter.hasNext()) {
                node3 = iter.next();
                // The text of each debug child is written, trimmed, as one console line.
                main.console.appendln(node3.getValue().trim());
            }
        }
        // Update sound part of the window.
        node2 = getSound(node);
        if (node2 != null) {
            // Sound, dialog and error each run on their own thread, so a dialog that waits for the
            // user does not block the event dispatch thread. Each gets a copy because showDialog
            // frees its node when done.
            newThread("playSound", new Object[]{node2.copy()});
        }
        // Update dialog part of the window.
        node2 = getDialog(node);
        if (node2 != null) {
            newThread("showDialog", new Object[]{node2.copy()});
        }
        // Update error part of the window.
        node2 = getError(node);
        if (node2 != null) {
            String title = node2.getAttribute("title");
            if (title == null) {
                title = "";
            }
            String message = node2.getValue();
            if (message == null) {
                message = "";
            }
            String button = node2.getAttribute("button");
            if (button == null) {
                button = "";
            }
            // A missing title, message or button becomes an empty string so it can be trimmed. The
            // window object is read here on the event dispatch thread, before the new thread
            // starts.
            newThread("showErrorMessage", new Object[]{window.getWindow(),
                        title.trim(), message.trim(), button.trim()});
        }
        // Always revalidate the window.
        try {
            // Revalidation is queued rather than run directly, so it happens after the updates
            // above and after any work they queued.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CalendarWindow.this.revalidateWindow();
                }
            });
        } catch (Exception e) {
        }
        // Update logout part of the window.
        node2 = getLogout(node);
        if (node2 != null) {
            // Logout is queued last, behind the revalidation, so it runs after every other part of
            // this message.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    communicationManager.menuLogoutSelected(0);
                }
            });
        }
    }

    /**
     * Revalidates the window.
     */
    private void revalidateWindow() {
        try {
            JComponent comp = window.getWindow().getRootPane();
            Container container = comp;
            // This walks up from the root pane, remembering the last JComponent, and stops at the
            // first JInternalFrame or Window. For an internal frame, the internal frame itself is
            // validated. For a top-level Window, which is not a JComponent, the root pane is
            // validated.
            while (container != null) {
                if (container instanceof JComponent) {
                    comp = (JComponent) container;
                }
                if (container instanceof JInternalFrame || container instanceof Window) {
                    break;
                }
                container = container.getParent();
            }
            comp.validate();
        } catch (Exception e) {
        }
    }

    /**
     * Plays a beep for the input sound.
     *
     * @param thread the thread in which this method is executed.
     * @param args an array with one object: the (XMLNode) node object for the
     * <sound> part of an input message.
     */
    private void playSound(Thread thread, Object[] args) {
        main.beep();
    }

    /**
     * Show the error dialog, and waits until the user presses the confirm
     * button.
     *
     * @param thread the thread in which this method is executed.
     * @param args an array with four objects: the TimeEditWindow object on which
     * the dialog will be shown, the title of the dialog, the message of the
     * dialog, and the confirm button of the dialog.
     */
    private void showErrorMessage(Thread thread, Object[] args) {
        ErrorDialog.showError(main.getDesktopPane(), (TimeEditWindow) args[0],
                (String) args[1], (String) args[2], (String) args[3],
                main.isMacintosh());
    }

    /**
     * Shows a dialog, and waits until the user presses a button.
     *
     * @param thread the thread in which this method is executed.
     * @param args an array with one object: the (XMLNode) node object for the
     * <dialog> part of an input message.
     */
    private void showDialog(Thread thread, Object[] args) {
        XMLNode node = (XMLNode) args[0];
        // A returnValue of -1 means no reply is sent to the Kernel. The values 0 and 1 are sent as
        // the response.
        int returnValue = -1;
        String message = null;
        String resultString = null;
        // Read out the parameters of the dialog.
        String kind = node.getAttribute("kind");
        // Only the value "yes", in any case, turns these options on. A missing attribute means
        // off.
        boolean selectable = "yes".equalsIgnoreCase(node.getAttribute("text_selectable"));
        boolean resizable = "yes".equalsIgnoreCase(node.getAttribute("resizable"));
        XMLNode node2 = node.findChild("message");
        String message2 = null;
        if (node2 != null) {
            message2 = node2.getValue();
        }
        if (message2 != null) {
            message = message2.trim();
        } else {
            // This placeholder is shown when the dialog has no message child or the child has no
            // text.
            message = "?UNKNOWN MESSAGE?";
        }
        String title = node.findChildValue("title");
        if (title != null) {
            title = title.trim();
        }
        // Submit the dialog information, and wait for the user's input.
        if ("confirm".equals(kind)) {
            if (title == null) {
                title = "Confirm";
            }
            String confirmButton = "Yes";
            String rejectButton = "No";
            ArrayList<XMLNode> children = node.findChildren("button");
            Iterator<XMLNode> iter = children.iterator();
            XMLNode childNode = null;
            String kindString = null;
            String kindStringLowercase;

            // A button whose kind is "no" or "cancel" (any case) sets the reject label. Any other
            // kind, including a missing one, sets the confirm label. If several buttons match, the
            // last one wins.
            while (iter.hasNext()) {
                childNode = iter.next();
                kindString = childNode.getAttribute("kind");
                if (kindString == null) {
                    kindString = "";
                }
                kindStringLowercase = kindString.toLowerCase();
                if (kindStringLowercase.equals("no") || kindStringLowercase.equals("cancel")) {
                    rejectButton = childNode.getValue();
                } else {
                    confirmButton = childNode.getValue();
                }
            }
            returnValue = ((ConfirmDialog.showConfirm(main.getDesktopPane(),
                    window.getWindow(), title, message, confirmButton,
                    rejectButton, main.isMacintosh())) ? 1 : 0);
            // A rejection is normally reported as 0. A reply attribute of "no", "false" or "0"
            // (any case) suppresses the reply entirely.
            if (returnValue == 0) {
                // The user rejected the dialog box.
                kindString = node.getAttribute("reply");
                if (kindString == null) {
                    kindString = "";
                }
                kindStringLowercase = kindString.toLowerCase();
                if (kindStringLowercase.equals("no")
                        || kindStringLowercase.equals("false")
                        || kindStringLowercase.equals("0")) {
                    returnValue = -1;
                }
            }
        } else if ("input".equals(kind)) {
            if (title == null) {
                title = "Enter";
            }
            String confirmButton = "OK";
            String rejectButton = "Cancel";
            ArrayList<XMLNode> children = node.findChildren("button");
            Iterator<XMLNode> iter = children.iterator();
            XMLNode childNode = null;
            String kindString = null;
            String kindStringLowercase;
            while (iter.hasNext()) {
                childNode = iter.next();
                kindString = childNode.getAttribute("kind");
                if (kindString == null) {
                    kindString = "";
                }
                kindStringLowercase = kindString.toLowerCase();
                if (kindStringLowercase.equals("no") || kindStringLowercase.equals("cancel")) {
                    rejectButton = childNode.getValue();
                } else {
                    confirmButton = childNode.getValue();
                }
            }
            String defaultValue = node.findChildValue("default");
            int minLength = 0;
            int maxLength = 0;
            String validChars = null;
            String validPattern = null;
            String replacePattern = null;
            // Length limits and validation come from the message child. A missing or unparsable
            // min or max stays 0, and a negative one becomes 0, so min="-3" gives 0.
            if (node2 != null) {
                try {
                    minLength = Math.max(0,
                            Integer.parseInt(node2.getAttribute("min")));
                } catch (Exception e) {
                    // Does nothing by default
                }
                try {
                    maxLength = Math.max(0,
                            Integer.parseInt(node2.getAttribute("max")));
                } catch (Exception e) {
                    // Does nothing by default
                }
                validChars = node2.getAttribute("valid");
                validPattern = node2.getAttribute("pattern");
                replacePattern = node2.getAttribute("replace");
            }
            resultString = InputDialog.showInput(main.getDesktopPane(),
                    window.getWindow(), title, message, defaultValue,
                    confirmButton, rejectButton, minLength, maxLength,
                    validChars, validPattern, replacePattern,
                    main.isMacintosh());
            // A null result means the user cancelled. Any other string, even an empty one, counts
            // as confirmed and is sent back as the result.
            returnValue = resultString != null ? 1 : 0;
            if (returnValue == 0) {
                // The user canceled the dialog box.
                kindString = node.getAttribute("reply");
                if (kindString == null) {
                    kindString = "";
                }
                kindStringLowercase = kindString.toLowerCase();
                if (kindStringLowercase.equals("no")
                        || kindStringLowercase.equals("false")
                        || kindStringLowercase.equals("0")) {
                    returnValue = -1;
                }
            }
        } else {
            if (title == null) {
                title = "Message";
            }
            String button = node.findChildValue("button");
            if (button == null) {
                button = "OK";
            }
            MessageDialog.showMessage(main.getDesktopPane(), window.getWindow(),
                    title, message, button, main.isMacintosh(), selectable,
                    resizable);
            // A plain message dialog is answered only when reply is "yes", "true" or "1" (any
            // case). Otherwise returnValue stays -1 and nothing is sent.
            String kindString = node.getAttribute("reply");
            if (kindString == null) {
                kindString = "";
            }
            String kindStringLowercase = kindString.toLowerCase();
            if (kindStringLowercase.equals("yes")
                    || kindStringLowercase.equals("true")
                    || kindStringLowercase.equals("1")) {
                returnValue = 1;
            }
        }
        if (returnValue != -1) {
            // The user has closed the dialog box.
            XMLNode buttonNode = new XMLNode(node.getName());
            for (int i = 0; i < node.getNumberOfAttributes(); i++) {
                buttonNode.addAttribute(node.getAttributeName(i),
                        node.getAttributeValue(i));
            }
            buttonNode.addChild("response", returnValue);
            if (resultString != null) {
                buttonNode.addChild("result", resultString);
            }
            getOutputMessage().addWindowEvent(buttonNode);
            String slow = node.getAttribute("slow");
            // A non-empty slow attribute puts the outgoing message in the slow state before it is
            // sent.
            if (slow != null && !"".equals(slow)) {
                String title2 = node.getAttribute("slowtitle");
                outputMessage.setSlow(true, slow, title2);
            }
            sendOutputMessage(true);
        }
        // This node is the copy made when the thread was started, so only that copy is freed.
        node.free();
    }

    // ----------
    // Methods from DragAndDropWindow.
    /**
     * Set the graphic component as possible for drag and drop operations.
     *
     * @param droppable the graphic component possible for drag and drop
     * operations.
     * @return true if the graphic component has been included as possible for
     * drag and drop operations; false otherwise.
     */
    public boolean setAsDragAndDroppable(DragAndDroppable droppable) {
        return window.setAsDragAndDroppable(droppable);
    }

    /**
     * Export the calendar element as a drag object.
     *
     * @param panel the panel containing the calendar element.
     * @param dragAndDrop the drag object for the exported representation.
     * @param event the event object for the drag gesture.
     * @param mask the action for the drag operation.
     * @param location the location of the drag gesture on the panel.
     * @param defaultImageView the view object for the default drag image of the
     * calendar element.
     * @return true if the calendar element was exported as a drag object; false
     * otherwise.
     */
    public boolean exportAsDrag(DragAndDroppable panel,
            DragAndDropObject<XMLNode> dragAndDrop,
            InputEvent event,
            int mask,
            Point location,
            DragAndDropDefaultImageView defaultImageView) {
        return window.exportAsDrag(panel,
                dragAndDrop,
                event,
                mask,
                location,
                defaultImageView);
    }
    // ----------
    // Web browser support.

    /**
     * Returns whether it is possible to launch the web browser or not.
     *
     * @return whether it is possible to launch the web browser or not.
     */
    public boolean supportsLaunchWebBrowser() {
        return main.supportsLaunchWebBrowser();
    }

    /**
     * Launches a web browser showing the input URL.
     *
     * @param url the URL for the web browser to show.
     * @return true if the web browser could be started; false otherwise.
     */
    public boolean launchWebBrowser(String url) {
        return main.launchWebBrowser(url);
    }

    // --------------
    // File support.
    /**
     * Returns whether it is possible to open/view a file by some application.
     *
     * @return whether it is possible to open/view a file by some application.
     */
    public boolean supportsOpenFile() {
        return main.isApplication();
    }
    // ----------
    // Methods for keyboard keys.

    /**
     * Return the focus to the calendar in the window.
     */
    public void calendarRequestFocusInWindow() {
        calendar.requestFocusInWindow();
    }

    // ----------
    // Popup menu handling.
    /**
     * Returns whether the popup menu is visible.
     *
     * @return true if the popup menu is visible; false otherwise.
     */
    public boolean isPopupMenuVisible() {
        return window.isPopupMenuVisible();
    }

    /**
     * Set the tool tips to be visible or not for the window.
     *
     * @param visible the input visible state for the popup menu.
     */
    public void setPopupMenuVisible(boolean visible) {
        // Tool tips are turned off while the popup menu is shown and back on when it is hidden.
        calendar.setEnabledToolTips(!visible);
    }

    // ----------
    // Window focus and frame handling.
    /**
     * Returns whether the window has gained focus or not.
     *
     * @return whether the window has gained focus or not.
     */
    public boolean hasWindowGainedFocus() {
        if (main.isDesktop()) {
            // In desktop mode, focus counts if either the main window or this window has gained
            // it.
            return main.hasWindowGainedFocus()
                    || window.getWindow().hasGainedFocus();
        } else {
            return window.getWindow().hasGainedFocus();
        }
    }

    /**
     * Deactivates the window.
     */
    public void deactivate() {
        if (calendar != null) {
            calendar.deactivate();
        }
    }

    /**
     * Activates the window.
     */
    public void activate() {
        if (calendar != null) {
            calendar.activate();
        }
    }

    /**
     * Returns whether it is the selected window or not.
     *
     * @return true if the window is a selected window; false otherwise.
     */
    public boolean isSelected() {
        return window.getWindow().isSelected();
    }

    /**
     * Returns the frame of the window, or the main frame if it has none.
     *
     * @return the frame of the window, or the main frame.
     */
    public JFrame getFrame() {
        JFrame f = window.getWindow().getFrame();
        // When the window has no frame of its own, the main frame is returned instead.
        if (f != null) {
            return f;
        } else {
            return main.getMainFrame();
        }
    }

    /**
     * Returns the root pane of the window.
     *
     * @return the root pane of the window.
     */
    @Override
    public JRootPane getRootPane() {
        return window.getWindow().getRootPane();
    }

    /**
     * Returns small icon for the window.
     *
     * @return small icon for the window.
     */
    public ImageIcon getTopLeftIcon() {
        return main.getTopLeftIcon();
    }
    // ----------
    // Language handling.
    /**
     * Returns the language object.
     *
     * @return the language object.
     */
    public Language getLanguage() {
        return main.getLanguage();
    }
    // ----------
    // Image handling.
    /**
     * Returns an image object based on its file name.
     *
     * @param fileName the file name of the image;
     * @return an image object based on its file name.
     */
    public ImageIcon getImage(String fileName) {
        return main.getImage(fileName, true);
    }

    /**
     * Returns an image based on its kind and parameters. Accepted kinds and
     * parameter lengths: "calendar_position", 1; "calendar_row_header", 3;
     * "calendar_col_header", 3.
     *
     * @param kind a String describing the kind of the image.
     * @param pars String array with all the attributes to describe the image.
     * @param status the status of the object.
     * @return an image based on its kind and parameters; null if none.
     */
    public ImageIcon getImage(Object kind, String[] pars, int status) {
        // This returns null for an unknown kind, a wrong number of parameters, or a missing image.
        // For example, "calendar_row_header" needs exactly {itemType, typeid, surrogateid}.
        if ("calendar_position".equals(kind)) {
            if (pars != null && (pars.length == 1)) {
                String posKind = pars[0];
                Image image = calendar.getCalendarPositionImage(posKind, status);
                if (image != null) {
                    return new ImageIcon(image);
                }
            }
        } else if ("calendar_row_header".equals(kind)) {
            if (pars != null && (pars.length == 3)) {
                String itemType = pars[0];
                String typeid = pars[1];
                String surrogateid = pars[2];
                Image image = calendar.getCalendarRowHeaderImage(itemType, typeid, surrogateid, status);
                if (image != null) {
                    return new ImageIcon(image);
                }
            }
        } else if ("calendar_col_header".equals(kind)) {
            if (pars != null && (pars.length == 3)) {
                String itemType = pars[0];
                String typeid = pars[1];
                String surrogateid = pars[2];
                Image image = calendar.getCalendarColHeaderImage(itemType, typeid, surrogateid, status);
                if (image != null) {
                    return new ImageIcon(image);
                }
            }
        }
        return null;
    }

    /**
     * Returns an icon corresponding to whether the pane is expanded or not
     *
     * @param status the pane status.
     * @return an icon corresponding to whether the pane is expanded or not
     */
    public ImageIcon getExpandPaneImage(int status) {
        return main.getExpandPaneImage(status);
    }

    /**
     * Returns an icon corresponding to the conditional button
     *
     * @param status the button status.
     * @return an icon corresponding to the conditional button
     */
    public ImageIcon getTrafficLightImage(int status) {
        return main.getTrafficLightImage(status);
    }

    /**
     * Returns an icon corresponding to a search field
     *
     * @param status the search field status.
     * @return an icon corresponding to a search field
     */
    public ImageIcon getSearchFieldImage(int status) {
        return main.getSearchFieldImage(status);
    }

    /**
     * Returns an icon corresponding to a TimeEdit button
     *
     * @param status the button status.
     * @return an icon corresponding to a TimeEdit button
     */
    public ImageIcon getButtonImage(int status) {
        return main.getButtonImage(status);
    }

    /**
     * Returns an icon corresponding to a disabled TimeEdit button
     *
     * @param status the button status.
     * @return an icon corresponding to a disabled TimeEdit button
     */
    public ImageIcon getButtonDisabledImage(int status) {
        return main.getButtonDisabledImage(status);
    }
    // ----------
    // Methods for keyboard handling

    /**
     * Invoked when a button is pushed.
     *
     * @param modifier the modifier keys held when the button was pushed.
     * @param key the key for the button in the kernel.
     */
    public void buttonActionPerformed(TimeEditModifier modifier, String key) {
        XMLNode buttonNode = new XMLNode("event");
        buttonNode.addAttribute("kind", "key");
        String modifierString = modifier.getAttributeValue();
        // The modifier attribute is left out entirely when the modifier string is empty.
        if (!modifierString.equals("")) {
            buttonNode.addAttribute("modifier", modifierString);
        }
        buttonNode.addAttribute("key", key);
        getOutputMessage().addWindowEvent(buttonNode);
        sendOutputMessage(true);
    }

    // ----------
    // Menu handling.
    /**
     * Invoked when a menu item is selected.
     *
     * @param node node with the menu action.
     */
    public void menuSelected(XMLNode node) {
        getOutputMessage().addWindowAction(node);
        sendOutputMessage(true);
    }

    /**
     * Returns true if the specified menu item is enabled.
     *
     * @param actionId id for the menu item.
     * @return true if the specified menu item is enabled.
     */
    public boolean isMenuItemEnabled(String actionId) {
        // Every menu item is reported enabled; actionId is not consulted.
        return true;
    }

    // ----------
    // Methods from TimeEditWindowListener.
    /**
     * Called when the window is opened.
     *
     * @param event the TimeEditWindowEvent indicating the opened window.
     */
    @Override
    public void windowOpened(TimeEditWindowEvent event) {
    }

    /**
     * Sent when a window is about to be closed.
     *
     * @param event the TimeEditWindowEvent indicating the closing window.
     */
    @Override
    public void windowClosing(TimeEditWindowEvent event) {
        // Window info is queued for sending before communication for this id is closed.
        sendWindowInfo();
        if (communicationManager != null) {
            communicationManager.close(id);
        }
    }

    /**
     * Called when the window is activated.
     *
     * @param event the TimeEditWindowEvent indicating the activated window.
     */
    @Override
    public void windowActivated(TimeEditWindowEvent event) {
        sendWindowInfo();
    }

    @Override
    public void componentResized(ComponentEvent event) {
        sendWindowInfo();
        // A resize also updates all calendar views; a move only sends window info.
        calendar.updateAllViews();
    }

    @Override
    public void componentMoved(ComponentEvent event) {
        sendWindowInfo();
    }

    @Override
    public void componentShown(ComponentEvent event) {
    }

    @Override
    public void componentHidden(ComponentEvent event) {
    }

    /**
     * Sends new info to the server if it has been changed (once in a while).
     */
    private void sendWindowInfo() {
        if (window != null) {
            TimeEditWindow tw = window.getWindow();
            Rectangle r = tw.getNormalBounds();
            // Negative positions are clamped to 0, so a window at (-8, -8) is reported at (0, 0).
            r.x = Math.max(r.x, 0);
            r.y = Math.max(r.y, 0);
            boolean maximized = tw.isMaximized();
            boolean minimized = tw.isMinimized();
            Dimension d = main.getScreenSize();
            // Any change in bounds, maximized or minimized state, or screen size is stored and
            // restarts the timer. The first call always counts as a change, since nothing is
            // stored yet.
            if (windowBounds == null || screenSize == null
                    || !windowBounds.equals(r)
                    || windowMaximized != maximized
                    || windowMinimized != minimized
                    || !screenSize.equals(d)) {
                // Copies are stored, so the values sent are those of the last change.
                windowBounds = new Rectangle(r);
                windowMaximized = maximized;
                windowMinimized = minimized;
                screenSize = new Dimension(d);
                windowResizedTimer.restart();
            } else if (windowResizedTimer.isRunning()) {
                // Restart the timer to send new info
                windowResizedTimer.restart();
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The Swing timer fires on the event dispatch thread. getOutputMessage may block here
        // until the socket lock is free.
        if (event.getSource() == windowResizedTimer) {
            if (windowBounds != null) {
                OutputMessage om = getOutputMessage();
                if (om != null) {
                    om.addWindowInfo(windowBounds.x,
                            windowBounds.y,
                            windowBounds.width,
                            windowBounds.height,
                            windowMaximized,
                            windowMinimized,
                            screenSize.width,
                            screenSize.height);
                    // This is sent without flushing, so no calendar model event is merged.
                    sendOutputMessage(false);
                }
            }
        }
    }

    // ----------
    // Methods for syncing the belowbar and the sidebar with the server.
    /**
     * Send updated information about the height of the belowbar to the server
     *
     * @param height the new height of the belowbar.
     */
    public void sendBelowbarResized(int height) {
        OutputMessage om = getOutputMessage();
        if (om != null) {
            om.addBelowbarInfo(height);
            sendOutputMessage(false);
        }
    }

    /**
     * Send updated information about the width of the sidebar to the server.
     *
     * @param width the new width of the sidebar.
     */
    public void sendSidebarResized(int width) {
        OutputMessage om = getOutputMessage();
        if (om != null) {
            om.addSidebarInfo(width);
            sendOutputMessage(false);
        }
    }

    // ----------
    // Methods from LookAndFeelInformer.
    /**
     * Returns true if the LookAndFeel is a Macintosh LookAndFeel; false
     * otherwise.
     *
     * @return true if the LookAndFeel is a Macintosh LookAndFeel; false
     * otherwise.
     */
    public boolean isMacintosh() {
        return main.isMacintosh();
    }

    /**
     * Returns true if the LookAndFeel is a Windows LookAndFeel; false otherwise.
     *
     * @return true if the LookAndFeel is a Windows LookAndFeel; false
     * otherwise.
     */
    public boolean isWindows() {
        return main.isWindows();
    }

    /**
     * Returns true if the LookAndFeel is a Macintosh OSX LookAndFeel; false
     * otherwise.
     *
     * @return true if the LookAndFeel is a Macintosh OSX LookAndFeel; false
     * otherwise.
     */
    @Override
    public boolean isMacOSXLAF() {
        return main.isMacOSXLAF();
    }

    /**
     * Returns true if the LookAndFeel is a Windows-like LookAndFeel; false
     * otherwise.
     *
     * @return true if the LookAndFeel is a Windows-like LookAndFeel; false
     * otherwise.
     */
    @Override
    public boolean isWindowsLAF() {
        return main.isWindowsLAF();
    }

    /**
     * Runnable class to handle input messages from the EDT.
     */
    private class HandleInputMessage implements Runnable {

        private final XMLNode xml;
        private final boolean initial;

        private HandleInputMessage(XMLNode xml, boolean initial) {
            if (xml != null) {
                // The runnable keeps a copy() of the node rather than the caller's node, since it
                // is handled after this constructor returns.
                this.xml = xml.copy();
            } else {
                this.xml = null;
            }
            this.initial = initial;
        }

        @Override
        public void run() {
            handleInputMessageEDT(xml, initial);
        }

    }

}
