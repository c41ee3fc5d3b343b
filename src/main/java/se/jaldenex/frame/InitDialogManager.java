/*
 * Shows a dialog only if some work outlasts a delay. A non-repeating Swing timer, started from a
 * worker thread, fires on the event thread and opens the dialog if state is still BEFORE. stop,
 * also called off the event thread, runs closeDialog on the event thread and waits for it; that
 * closes an open dialog or cancels the pending timer. state moves only from BEFORE to OPEN to
 * AFTER, and AFTER makes a late timer fire do nothing.
 */
package se.jaldenex.frame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDesktopPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class InitDialogManager implements ActionListener, Runnable {
    private final static int STATE_BEFORE = 0;
    private final static int STATE_OPEN = 1;
    private final static int STATE_AFTER = 2;
    
    private final JDesktopPane desktop;
    private final String title;
    private final String message;
    private final boolean isMacintosh;
    
    private final Timer timer;
    private UpdateDialog dialog;
    private final AtomicInteger state;
    
    public InitDialogManager(final JDesktopPane desktop, final String title, final String message, final boolean isMacintosh, final int delay) {
        super();
        
        this.desktop = desktop;
        this.title = title;
        this.message = message;
        this.isMacintosh = isMacintosh;
        
        this.timer = new Timer(delay, this);
        this.timer.setRepeats(false);
        
        this.dialog = null;
        this.state = new AtomicInteger(STATE_BEFORE);
    }
    
    /**
     * When called on the event dispatch thread, this returns false without starting anything.
     */
    public boolean start() {
        if (!SwingUtilities.isEventDispatchThread()) {
            this.timer.start();
            return true;
        } else {
        	return false;
        }
    }
    
    /**
     * invokeAndWait cannot be used from the event dispatch thread, so that case returns false.
     * Otherwise any exception from the wait is dropped and true is returned.
     */
    public boolean stop() {
    	if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this);
            } catch (final Exception ex) { }
            return true;
        } else {
        	return false;
        }
    }
    
    private void closeDialog() {
        if (this.state.get() == STATE_OPEN) {
            this.dialog.close();
        }
        
        if (this.state.get() == STATE_BEFORE) {
            this.timer.stop();
        }
        
        this.state.set(STATE_AFTER);
    }
    
    private void openDialog() {
        if (this.state.get() == STATE_BEFORE) {
            this.state.set(STATE_OPEN);
            
            this.dialog = new UpdateDialog(this.desktop, this.title, isMacintosh);
            this.dialog.setLabel(this.message);
            this.dialog.show();
        }
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        if (actionEvent.getSource() == this.timer) {
            this.openDialog();
        }
    }

    @Override
    public void run() {
        this.closeDialog();
    }
}
