package se.jaldenex.frame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.jaldenex.window.TimeEditModalDialog;
import se.jaldenex.window.TimeEditWindow;

/** class for showing messages/information to the user */
public class MessageDialog {
	/** the dialog window */
	private final TimeEditModalDialog dialog;
	
	/**
	 * Creates the message dialog
	 * @param parent the desktop pane or null
	 * @param parentWindow the parent window or null
	 * @param title the dialog title (already translated)
	 * @param message the message to show in the dialog
	 * @param buttonText the OK button text (already translated)
	 * @param linkText the text to show for the URL link or null
	 * @param linkUrl the URL to launch if link label clicked
	 * @param launcher class for launching the web browser or null
	 * @param modal true if this dialog should be modal
	 * @param isFocusable true if message text area is focusable
	 * @param isResizable true if dialog can be resized
	 */
	private MessageDialog(final JDesktopPane parent, final TimeEditWindow parentWindow, final String title, final String message, final String buttonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launcher, final boolean modal, final boolean isFocusable, final boolean isResizable) {
		// create the dialog components for message panel
		final JComponent comp;
		// Plain text longer than 50 characters goes into a wrapping, read-only text area of 5 rows
		// by 30 columns, because a JLabel does not wrap plain text. HTML text and short text stay
		// in a label, since a label renders HTML. A null message becomes an empty label.
		if (message != null && !message.startsWith("<html>") && message.length() > 50) {
			final JTextArea textArea = new JTextArea(message, 5, 30);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			textArea.setEditable(false);
			textArea.setFocusable(isFocusable);
			// Borrow the label font so that long and short messages look the same.
			textArea.setFont(new JLabel().getFont()); // same font as JLabel
			// 20 and 31 are the Swing scroll bar policies for a vertical bar as needed and no
			// horizontal bar, so wrapped lines only ever scroll vertically.
			comp = new JScrollPane(textArea, 20, 31);
		} else {		
			comp = new JLabel((message != null) ? message : "");
		}
		
		// create the buttons
		final JButton okButton = new JButton(buttonText);
		okButton.setFocusable(false);
		
		// create the message panel
		final JPanel messagePanel = new JPanel();
		messagePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		messagePanel.setLayout(new BorderLayout());
		messagePanel.add(comp, BorderLayout.CENTER);
		
		// create the south panel
		final JPanel southPanel = new JPanel();
		southPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
		southPanel.setLayout(new BorderLayout());
		southPanel.add(okButton, BorderLayout.EAST);
		
		// create the link label (if needed)
		if (linkText != null && linkUrl != null && launcher != null) {
			final UrlLabel urlLabel = new UrlLabel(linkText, linkUrl, launcher);
			final JPanel urlPanel = new JPanel();
			urlPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
			urlPanel.setLayout(new BorderLayout());
			urlPanel.add(urlLabel, BorderLayout.CENTER);
			southPanel.add(urlPanel, BorderLayout.WEST);
		}
		
		// create the pane for all components in dialog
		final JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.add(messagePanel, BorderLayout.CENTER);
		pane.add(southPanel, BorderLayout.SOUTH);
		pane.setFocusable(true);

		// create the dialog
		dialog = new TimeEditModalDialog(parent, parentWindow, pane, title, modal);
		dialog.setResizable(isResizable);
		dialog.setDefaultButtonAction(okButton, 3);
		// Pack before setting the size so the preferred sizes of all components are already known.
		dialog.pack();
		DialogSize.setNiceSize(dialog);
		
		// if no parent window center dialog on screen
		if (parentWindow == null) {
			DialogSize.setLocationOnScreen(dialog);
		}
	}
	
	/** Shows the dialog */
	private void show() {
		dialog.show();
	}
	
	/**
	 * Shows a dialog with specified message to the user
	 * @param parentDesktop the parent desktop (can be null)
	 * @param parentWindow the parent window (can be null)
	 * @param title the dialog title (already translated)
	 * @param message the message to show
	 * @param okButtonText the text on the OK button (already translated)
	 * @param modal true if dialog should be modal to parent
	 */
	public static void showMessage(final JDesktopPane parentDesktop, final TimeEditWindow parentWindow, final String title, final String message, final String okButtonText, final boolean modal) {
		// No link, a text area that cannot take focus, and a fixed dialog size.
		showMessage(parentDesktop, parentWindow, title, message, okButtonText, null, null, null, modal, false, false);
	}
	
	/**
	 * Shows a dialog with specified message to the user
	 * @param parentDesktop the parent desktop (can be null)
	 * @param parentWindow the parent window (can be null)
	 * @param title the dialog title (already translated)
	 * @param message the message to show
	 * @param okButtonText the text on the OK button (already translated)
	 * @param modal true if dialog should be modal to parent
	 * @param isFocusable true if message text area is focusable
	 * @param isResizable true if dialog can be resized
	 */
	public static void showMessage(final JDesktopPane parentDesktop, final TimeEditWindow parentWindow, final String title, final String message, final String okButtonText, final boolean modal, final boolean isFocusable, final boolean isResizable) {
		showMessage(parentDesktop, parentWindow, title, message, okButtonText, null, null, null, modal, isFocusable, isResizable);
	}
	
	/**
	 * Shows a dialog with specified message to the user
	 * @param parentDesktop the parent desktop (can be null)
	 * @param parentWindow the parent window (can be null)
	 * @param title the dialog title (already translated)
	 * @param message the message to show
	 * @param okButtonText the text on the OK button (already translated)
	 * @param linkText the text to show for the URL link or null
	 * @param linkUrl the URL to launch if link label clicked
	 * @param launcher class for launching the web browser or null
	 * @param modal true if dialog should be modal to parent
	 * @param isFocusable true if message text area is focusable
	 * @param isResizable true if dialog can be resized
	 */
	public static void showMessage(final JDesktopPane parentDesktop, final TimeEditWindow parentWindow, final String title, final String message, final String okButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launcher, final boolean modal, final boolean isFocusable, final boolean isResizable) {
		// Each call builds a new dialog; nothing is kept after it is shown.
		new MessageDialog(parentDesktop, parentWindow, title, message, okButtonText, linkText, linkUrl, launcher, modal, isFocusable, isResizable).show();
	}
	
	/**
	 * Shows a dialog with specified message that connection failed to the user
	 * @param parentDesktop the parent desktop (can be null)
	 * @param title the dialog title (already translated)
	 * @param message the message to show
	 * @param okButtonText the text on the OK button (already translated)
	 * @param modal true if dialog should be modal to parent
	 */
	public static void showConnectionFailed(final JDesktopPane parentDesktop, final String title, final String message, final String okButtonText, final boolean modal) {
		showConnectionFailed(parentDesktop, title, message, okButtonText, null, null, null, modal);
	}
	
	/**
	 * Shows a dialog with specified message that connection failed to the user
	 * @param parentDesktop the parent desktop (can be null)
	 * @param title the dialog title (already translated)
	 * @param message the message to show
	 * @param okButtonText the text on the OK button (already translated)
	 * @param linkText the text to show for the URL link or null
	 * @param linkUrl the URL to launch if link label clicked
	 * @param launcher class for launching the web browser or null
	 * @param modal true if dialog should be modal to parent
	 */
	public static void showConnectionFailed(final JDesktopPane parentDesktop, final String title, final String message, final String okButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launcher, final boolean modal) {
		// Connection failure dialogs never get a parent window, so they are always placed on
		// screen, with a text area that cannot take focus and a fixed size.
		new MessageDialog(parentDesktop, null, title, message, okButtonText, linkText, linkUrl, launcher, modal, false, false).show();
	}
}
