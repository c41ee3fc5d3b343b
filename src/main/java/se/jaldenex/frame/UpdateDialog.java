package se.jaldenex.frame;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.jaldenex.window.TimeEditWindow;

/** class for showing a database updating dialog */
public class UpdateDialog {
	/** the component with label */
	private final JLabel label;
	
	/** the dialog */
	private final JDialog dialog;
	
	/** true if dialog is currently open */
	private boolean isOpen;
	
	/** true while a show posted to the event dispatch thread is still wanted */
	private volatile boolean showPending;
	
	/**
	 * Creates a database update dialog that uses the specified parent/is relative to it
	 * @param parent the parent desktop pane
	 * @param title the title of the dialog
	 * @param logout flag passed on when locating the dialog on screen
	 */
	public UpdateDialog(final JDesktopPane parent, final String title, final boolean logout) {
		this(parent, null, title, logout);
	}

	/**
	 * Creates a database update dialog that is relative to specified window
	 * @param relative the window to be relative to
	 * @param title the title of the dialog
	 * @param logout flag passed on when locating the dialog on screen
	 */
	public UpdateDialog(final TimeEditWindow relative, final String title, final boolean logout) {
		this(null, relative, title, logout);
	}

	/**
	 * Creates a database update dialog that is centered relative to specified window
	 * @param parent the parent desktop pane for dialog if windows not used
	 * @param relative the window to be relative to or null
	 * @param title the title of the dialog
	 * @param logout flag passed on when locating the dialog on screen
	 */
	protected UpdateDialog(final JDesktopPane parent, final TimeEditWindow relative, final String title, final boolean logout) {
		// create the label text component
		label = new JLabel(" ");
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		
		// create the progress bar
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		
		// create the content
		final Box vBox = Box.createVerticalBox();
		vBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		vBox.add(Box.createVerticalGlue());
		vBox.add(label);
		vBox.add(progressBar);
		vBox.add(Box.createVerticalGlue());
		
		// find the owner component
		JFrame owner = null;
		// Walk up from the desktop pane to the first JFrame, which owns the modal dialog. A null
		// parent leaves the owner null.
		for (Component ancestor = parent; ancestor != null; ancestor = ancestor.getParent()) {
			if (ancestor instanceof JFrame) {
				owner = (JFrame) ancestor;
				break;
			}
		}

		// find the relative component (if any)
		Container relativeComponent = null;
		if (relative != null) {
			relativeComponent = relative.getContentPane();
		}
		
		// create dialog and relative component if relative component specified
		final Container ownerComponent;
		if (relativeComponent != null) {
			// The relative window's content pane is used for placement. It becomes the owner only
			// if it is itself a JFrame.
			if (relativeComponent instanceof JFrame) {
				owner = (JFrame) relativeComponent;
				ownerComponent = relativeComponent;
			} else {
				ownerComponent = relativeComponent;
			}
		} else {
			ownerComponent = parent;
		}
		
		// create the dialog
		dialog = new JDialog(owner, title, true);
		dialog.setResizable(false);
		// The user cannot close the dialog; only close() ends it.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.getContentPane().add(vBox);
		dialog.pack();
		DialogSize.setNiceSize(dialog);
		
		// set the location of dialog
		if (owner == null) {
			DialogSize.setLocationOnScreen(dialog, logout);
		}
		if (ownerComponent != null) {
			dialog.setLocationRelativeTo(ownerComponent);
		} else {
			DialogSize.setLocationOnScreen(dialog, logout);
		}

		// mark dialog as closed
		isOpen = false;
	}

	/**
	 * Sets the label text in dialog
	 * @param message the message to set
	 */
	public void setLabel(final String message) {
		label.setText(message);
	}
	
	/** Shows the dialog */
	public void show() {
		// Off the event dispatch thread, show() is re-posted there. isOpen becomes true only when
		// that runs, so it can still be false just after show() returns.
		if (SwingUtilities.isEventDispatchThread()) {
			// Set before setVisible, because the modal setVisible call does not return until the
			// dialog closes.
			isOpen = true;
			dialog.setVisible(true);
		} else {
			showPending = true;
			SwingUtilities.invokeLater(new Runnable() {
				/** Shows the dialog on the event dispatch thread */
				@Override
				public void run() {
					if (showPending) {
						show();
					}
				}
			});
		}
	}
	
	/** Closes the dialog */
	public void close() {
		showPending = false;
		dialog.dispose();
		isOpen = false;
	}
	
	/**
	 * Checks if dialog is open
	 * @return true if dialog is open
	 */
	public boolean isOpen() {
		return isOpen;
	}
}
