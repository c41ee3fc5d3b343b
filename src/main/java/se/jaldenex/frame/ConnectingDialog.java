/*
 * Shows a "connecting" dialog only when an operation outlasts a delay. start arms a one-shot Swing
 * timer for initialDelay plus guiDelay. If stop runs first, the timer is cancelled and no dialog
 * appears; otherwise the timer opens an UpdateDialog that stop later closes. Both calls move their
 * work onto the event dispatch thread. The AtomicBoolean makes start and stop alternate, so repeat
 * calls do nothing.
 */
package se.jaldenex.frame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDesktopPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ConnectingDialog implements ActionListener {
	private Timer timer;
	private final AtomicBoolean running;
	private UpdateDialog dialog;
	private final JDesktopPane desktop;
	private final String title, message;
	private final boolean isMacintosh;

	public ConnectingDialog(int initialDelay, int guiDelay, String title, String message, JDesktopPane desktop, boolean isMacintosh) {
		this.desktop = desktop;
		this.title = title;
		this.message = message;
		this.isMacintosh = isMacintosh;
		this.dialog = null;

		// An initialDelay of 0 turns the feature off: timer and running stay null, and start and
		// stop return at once. Example: delays of 500 and 200 show the dialog after 700 ms.
		if(initialDelay != 0) {
			this.timer = new Timer(initialDelay + guiDelay, this);
			this.timer.setRepeats(false);
			this.running = new AtomicBoolean(false);
		} else {
			this.timer = null;
			this.running = null;
		}
	}

	public void start() {
		// compareAndSet lets only the first start after a stop arm the timer, even when called
		// from several threads.
		if(this.timer != null && this.running.compareAndSet(false, true)) {
			if(SwingUtilities.isEventDispatchThread())
				this.init();
			else {
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					init();
				} });
			}
		}
	}

	public void stop() {
		if(this.timer != null && this.running.compareAndSet(true, false)) {
			if(SwingUtilities.isEventDispatchThread())
				this.close();
			else {
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					close();
				} });
			}
		}
	}

	private void init() {
		this.timer.start();
	}

	private void open() {
		this.dialog = new UpdateDialog(this.desktop, this.title, this.isMacintosh);
		this.dialog.setLabel(this.message);
		this.dialog.show();

	}

	private void close() {
		this.timer.stop();
		// Null when the timer never fired. In that case only the timer is stopped.
		if(this.dialog != null)
			this.dialog.close();
	}

	public void actionPerformed(ActionEvent event) {
		// Other sources are ignored.
		if(event.getSource() == this.timer)
			this.open();
	}
}
