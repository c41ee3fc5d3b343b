/*
 * Wraps a modal JDialog so that a caller thread can show it and block until a button, a key, a
 * setResult call or a window close hands back a TimeEditModalDialogResult. Construction builds the
 * dialog on the Swing event thread; the first getResult starts a helper thread whose run reposts
 * itself to that event thread to size, bind keys, position and show the dialog. Results pass from
 * the event thread to the waiting caller through the shared result field, guarded by the State
 * monitor: getResult sets RUN and waits for IDLE, and setActionResult stores a result only under
 * RUN and then sets IDLE. Size, minimum size and closability must be set before the first
 * getResult, because run reads them when it shows the dialog.
 */
package se.jaldenex.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.jaldenex.frame.DialogSize;

public class TimeEditModalDialog implements Runnable, WindowListener, ActionListener {

    /**
     * Action codes carried by a TimeEditModalDialogResult; INVALID_ACTION marks a click on a
     * button with no registered action, CLOSE_ACTION a window or key close.
     */
    public static final int INVALID_ACTION = -1;
    public static final int CLOSE_ACTION = 0;
    public static final int YES_ACTION = 1;
    public static final int NO_ACTION = 2;
    public static final int OK_ACTION = 3;
    public static final int CANCEL_ACTION = 4;

    private JFrame frame;
    /**
     * Component the dialog is positioned relative to in run; null lets the platform choose the
     * location.
     */
    private Component component;
    private JComponent contents;
    private String title;

    private JDialog dialog;
    private Thread thread;

    /**
     * Handoff between the waiting caller and the event thread: result holds the value while the
     * state goes from RUN back to IDLE.
     */
    private State resultState;
    private TimeEditModalDialogResult result;

    private Dimension minimumSize;
    /**
     * Set by pack or setSize; when true, run neither packs nor applies minimumSize.
     */
    private boolean hasSize;
    /**
     * closable gates the Escape and W key bindings and whether a window close yields a result;
     * autoClose makes getResult dispose the dialog once it has a result.
     */
    private boolean closable;
    private boolean autoClose;

    /**
     * Parallel lists created on the first addAction: the result at index i belongs to the button
     * at index i.
     */
    private ArrayList<Object> actionObject;
    private ArrayList<TimeEditModalDialogResult> actionResult;

    private ArrayList<TimeEditModalDialogListener> listeners;

    private static final int RESULT_STATE_IDLE = 0;
    private static final int RESULT_STATE_RUN = 1;

    private final boolean isMacintosh;

    public TimeEditModalDialog( JComponent contents, boolean isMacintosh ) {
        this(null, null, contents, "", isMacintosh);
    }

    public TimeEditModalDialog( JComponent contents, String title, boolean isMacintosh ) {
        this(null, null, contents, title, isMacintosh);
    }

    public TimeEditModalDialog( JDesktopPane desktopPane, JComponent contents, boolean isMacintosh ) {
        this(desktopPane, null, contents, "", isMacintosh);
    }

    public TimeEditModalDialog( JDesktopPane desktopPane, JComponent contents, String title, boolean isMacintosh ) {
        this(desktopPane, null, contents, title, isMacintosh);
    }

    public TimeEditModalDialog( JDesktopPane desktopPane, TimeEditWindow parentWindow, JComponent contents, boolean isMacintosh ) {
        this(desktopPane, parentWindow, contents, "", isMacintosh);
    }

    /**
     * Picks the dialog owner by walking up from desktopPane to its first JFrame ancestor. A
     * parentWindow's frame container, when present, becomes the positioning anchor and, if it is
     * itself a JFrame, the owner too. With neither, the owner is null.
     */
    public TimeEditModalDialog( JDesktopPane desktopPane, TimeEditWindow parentWindow, JComponent contents, String title, boolean isMacintosh ) {

        this.isMacintosh = isMacintosh;
        
        listeners = new ArrayList<TimeEditModalDialogListener>(1);
        Container parentContainer;

        JFrame frame = null;
        Container parent = desktopPane;

        while( parent != null) {
            if (parent instanceof JFrame) {
                frame = (JFrame) parent;
                break;
            }
            parent = parent.getParent();
        }

        parentContainer = (parentWindow != null ? parentWindow.getFrameContainer() : null);

        Component component = desktopPane;

        if (parentContainer != null) {
            if (parentContainer instanceof JFrame) {
                frame = (JFrame) parentContainer;
                component = parentContainer;
            } else {
                component = parentContainer;
            }
        }

        init(frame, component, contents, title);
    }

    private void init( JFrame frame, Component component, JComponent contents, String title ) {

        this.frame = frame;
        this.component = component;
        this.contents = contents;
        this.title = title;

        // The JDialog is created on the event thread, so a caller on any other thread waits there
        // for init() to finish before continuing.
        if (SwingUtilities.isEventDispatchThread()) {
            init();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        init();
                    }
                });
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        }

        hasSize = false;
        closable = true;
        autoClose = true;
        minimumSize = null;

        // run executes on this thread only to repost itself to the event thread; getResult starts
        // it at most once.
        thread = new Thread(this);

        resultState = new State(RESULT_STATE_IDLE);
        result = null;
    }

    private void init() {

        // Modal, so setVisible(true) in run does not return until the dialog is hidden.
        dialog = new JDialog(frame, title, true);
        dialog.getContentPane().add( contents, BorderLayout.CENTER );

        dialog.addWindowListener(this);
        // The title-bar close does nothing by itself; windowClosing decides whether to record
        // CLOSE_ACTION and dispose.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    public void addDialogListener( TimeEditModalDialogListener listener ) {
        listeners.add(listener);
    }

    public void removeDialogListener( TimeEditModalDialogListener listener ) {
        listeners.remove(listener);
    }

    public void setAutoClose( boolean autoClose ) {
        this.autoClose = autoClose;
    }

    public void setClosable( boolean closable ) {
        this.closable = closable;
    }

    /**
     * Marks the size as set, so run will not pack again or apply minimumSize.
     */
    public void pack() {
        hasSize = true;
        dialog.pack();
    }

    public void centerLocationOnScreen() {
        DialogSize.setLocationOnScreen(dialog, isMacintosh);
    }

    public void setResizable( boolean resizable ) {
        dialog.setResizable(resizable);
    }

    public void setUndecorated( boolean undecorated ) {
        dialog.setUndecorated(undecorated);
    }

    public Dimension getMinimumSize() {
        return dialog.getMinimumSize();
    }

    public Dimension getPreferredSize() {
        return dialog.getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return dialog.getMaximumSize();
    }

    public void setSize( int width, int height ) {
        hasSize = true;
        dialog.setSize(width, height);
    }

    /**
     * Only a floor for the automatic pack in run; it has no effect once pack or setSize has been
     * called.
     */
    public void setMinimumSize( int width, int height ) {
        minimumSize = new Dimension(width, height);
    }

    public void setDefaultButton( JButton button ) {
        dialog.getRootPane().setDefaultButton(button);
    }

    /**
     * Maps this button to a fixed result, which is handed to getResult whenever the button is
     * clicked while getResult waits.
     */
    public void setAction( JButton button, Object result ) {
        addAction( button, new TimeEditModalDialogResult( button, result ) );
        button.addActionListener(this);
    }

    public void setAction( JButton button, int result ) {
        addAction( button, new TimeEditModalDialogResult( button, result ) );
        button.addActionListener(this);
    }

    /**
     * Also makes the button the root pane's default button.
     */
    public void setDefaultButtonAction( JButton button, Object result ) {
        setAction( button, result );
        setDefaultButton( button );
    }

    public void setDefaultButtonAction( JButton button, int result ) {
        setAction( button, result );
        setDefaultButton( button );
    }

    /**
     * Duplicates are kept; getActionResult returns the first match.
     */
    private void addAction ( Object action, TimeEditModalDialogResult result ) {

        if (actionObject == null) {
            actionObject = new ArrayList<Object>();
            actionResult = new ArrayList<TimeEditModalDialogResult>();
        }

        actionObject.add(action);
        actionResult.add(result);
    }

    /**
     * Matches by identity, not equals. Returns null when no action was registered or the source is
     * unknown, which actionPerformed turns into INVALID_ACTION.
     */
    private TimeEditModalDialogResult getActionResult( Object action ) {

        if (actionObject != null) {
            int i = 0;

            for (Object object : actionObject) {
                if (object == action) {
                    return actionResult.get(i);
                }
                i++;
            }
        }

        return null;
    }

    /**
     * Blocks the caller until a button, key or window close supplies a result. RUN is set before
     * waiting because setActionResult ignores results until it sees RUN. The thread starts only once, so
     * later calls do not show the dialog again and only wait for the next result.
     */
    public TimeEditModalDialogResult getResult() {

        // start the thread
        if (Thread.State.NEW.equals(thread.getState())) {
            thread.start();
        }

        // allow a result to be set
        resultState.setState(RESULT_STATE_RUN);

        // at this point, we wait for the user to make a selection and then return the result
        resultState.waitForState(RESULT_STATE_IDLE);

        // Read and clear the stored result, so that with autoClose off a later getResult waits for
        // a fresh one instead of returning this one again.
        TimeEditModalDialogResult result = this.result;
        this.result = null;

        // With autoClose off the dialog stays visible, and calling getResult again waits for the
        // next result.
        if (autoClose) {
            closeDialog();
        }

        return result;
    }

    /**
     * Blocks like getResult but discards the result.
     */
    public void show() {
        getResult();
    }

    public void close() {
        closeDialog();
    }

    /**
     * dispose fires windowClosed, which notifies dialogClosed listeners; the visibility check
     * keeps a second call, from close and autoClose together, from disposing twice.
     */
    private void closeDialog() {
        if (dialog.isVisible()) {
            dialog.dispose();
        }
    }

    /**
     * Lets code inside the contents supply a result; it is dropped when no getResult call is
     * waiting.
     */
    public void setResult( Object source, Object value ) {
        setActionResult(new TimeEditModalDialogResult(source, value));
    }

    public void setResult( Object source, int actionResult ) {
        setActionResult(new TimeEditModalDialogResult(source, actionResult));
    }

    /**
     * Ignores the result unless getResult has set RUN, else stores it and wakes it by setting IDLE.
     * Returns whether the result was taken.
     */
    private boolean setActionResult( TimeEditModalDialogResult result ) {
        // Locks the same monitor as State's synchronized methods, so the RUN check and the switch
        // to IDLE happen as one step: of two results arriving together, the first is stored and
        // the second returns false.
        synchronized (resultState) {
            if (resultState.getState() != RESULT_STATE_RUN) {
                return false;
            }

            this.result = result;
            resultState.setState(RESULT_STATE_IDLE);
            return true;
        }
    }

    /**
     * First called on the helper thread, where it only reposts itself with invokeLater; the second
     * call runs on the event thread and shows the dialog.
     */
    public void run() {

        if (SwingUtilities.isEventDispatchThread()) {
            // Only when neither pack nor setSize was called: pack to the preferred size, then
            // raise each dimension that is below the minimum. Example: packed 300x120 with minimum
            // 400x100 becomes 400x120.
            if (!hasSize) {
                dialog.pack();

                if (minimumSize != null) {
                    int width = dialog.getWidth();
                    int height = dialog.getHeight();

                    if ((width < minimumSize.width) || (height < minimumSize.height)) {
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                        }
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                        }
                        dialog.setSize(width, height);
                    }
                }

            }

            if (closable) {
                // Bound on key release (the true argument). The action dispatches WINDOW_CLOSING,
                // so Escape goes through the same closable and result checks as the title-bar
                // close.
                contents.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "escape");
                contents.getActionMap().put("escape", new DialogAction());

                // the macintosh uses command + w to close the window, windows and linux use control + w
                int ctrlDownMask = InputEvent.CTRL_MASK;
                // On Macintosh the W binding uses Command (Meta) instead of Control.
                if (isMacintosh) {
                    ctrlDownMask = InputEvent.META_MASK;
                }
                contents.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, ctrlDownMask, true), "ctrl_w");
                contents.getActionMap().put("ctrl_w", new DialogAction());

            }

            // Centers on the anchor component when there is one, otherwise lets the platform place
            // the dialog.
            if (component != null) {
                dialog.setLocationRelativeTo(component);
            } else {
                dialog.setLocationByPlatform(true);
            }

            dialog.setVisible(true);
        } else {
            SwingUtilities.invokeLater(this);
        }
    }

    public void windowActivated( WindowEvent we ) {}

    /**
     * Fired after dispose; each listener gets its own event object.
     */
    public void windowClosed( WindowEvent we ) {
        for (TimeEditModalDialogListener listener : listeners) {
            listener.dialogClosed(new TimeEditModalDialogEvent(this));
        }
    }

    public void windowClosing( WindowEvent ve ) {
        // Records CLOSE_ACTION only while closable and visible, so a close after dispose stores
        // nothing. The dialog closes only when the result was taken.
        if (closable && dialog.isVisible() && setActionResult(new TimeEditModalDialogResult( null, TimeEditModalDialog.CLOSE_ACTION))) {
            closeDialog();
        }
    }

    public void windowDeactivated( WindowEvent we ) {}

    public void windowDeiconified( WindowEvent we ) {}

    public void windowIconified( WindowEvent we ) {}

    /**
     * Fired the first time the dialog becomes visible.
     */
    public void windowOpened( WindowEvent we ) {
        for (TimeEditModalDialogListener listener : listeners) {
            listener.dialogOpened(new TimeEditModalDialogEvent(this));
        }
    }

    /**
     * Clicks on registered buttons arrive here. The stored result object is reused on every click,
     * and its modifier is replaced with the keys held for this event. A result arriving while
     * getResult is not waiting is dropped by setActionResult.
     */
    public void actionPerformed( ActionEvent ae ) {

        TimeEditModalDialogResult result = getActionResult(ae.getSource());

        if (result == null) {
            result = new TimeEditModalDialogResult( null, INVALID_ACTION );
        }

        result.setModifier(new TimeEditModifier(isMacintosh, ae));

        setActionResult(result);
    }

    /**
     * Small monitor holding an int state; getResult waits on it while the event thread changes it.
     */
    protected class State {

        private int state;
        private boolean isSleeping;

        protected State( int state ) {
            this.state = state;
            isSleeping = false;
        }

        protected synchronized int getState() {
            return state;
        }

        protected synchronized void setState( int state ) {
            this.state = state;

            // isSleeping lets setState skip notify when no thread is waiting.
            if (isSleeping) {
                notify();
            }
        }

        /**
         * Returns as soon as the current state is one of the given values; otherwise it waits and
         * rechecks after every wake, so a wake with an unchanged state just waits again.
         * Exceptions from wait, including interruption, are swallowed and the loop continues.
         */
        protected synchronized int waitForState( int... states ) {
            int state;

            while (true) {
                state = this.state;

                for (int i = 0; i < states.length; i++) {
                    if (state == states[i]) {
                        return state;
                    }
                }

                isSleeping = true;

                try {
                    wait();
                } catch (Exception e) {}

                isSleeping = false;
            }
        }
    }

    /**
     * Turns a key binding into a WINDOW_CLOSING event, so keyboard closes are handled by
     * windowClosing.
     */
    protected class DialogAction extends AbstractAction {
        private static final long serialVersionUID = 2316938274567439816L;

        public void actionPerformed( ActionEvent ae ) {
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        }
    }
}
