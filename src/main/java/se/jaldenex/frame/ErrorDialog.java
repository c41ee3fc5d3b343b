/*
 * Shows an error message in a read-only, scrollable text area, with one close button and an
 * optional help link, inside a TimeEditModalDialog. The constructor builds the layout, sets the
 * button action, sizes the dialog, and always places it on the screen, even when a parent is
 * given. The static showError builds the dialog and calls show on it.
 */
package se.jaldenex.frame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;

import se.jaldenex.window.TimeEditModalDialog;
import se.jaldenex.window.TimeEditWindow;

public class ErrorDialog {
	private final TimeEditModalDialog dialog;

	private ErrorDialog(JDesktopPane desktop, TimeEditWindow parent, String title, String message, String closeButton, String helpLabel, String helpUrl, UrlLabelLaunchWebBrowser launchUrl, boolean forceModal) {
		JTextArea description = new JTextArea(message);
		description.setEditable(false);
		// 30 columns by 5 rows fixes the preferred size. Longer messages scroll instead of growing
		// the dialog, which is built not resizable.
		description.setColumns(30);
		description.setRows(5);
		JButton closeButtonGUI = new JButton(closeButton);
		closeButtonGUI.setFocusable(false);

		JPanel descriptionBox = new JPanel();
		descriptionBox.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		descriptionBox.setLayout(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane(description);
		scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		descriptionBox.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonBox = new JPanel();
		buttonBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
		buttonBox.setLayout(new BorderLayout());
		buttonBox.add(closeButtonGUI, BorderLayout.EAST);

		// Like in ConfirmDialog, the link appears only when helpLabel, helpUrl and launchUrl are
		// all non-null.
		if(helpLabel != null && helpUrl != null && launchUrl != null) {
			UrlLabel helpLbl = new UrlLabel(helpLabel, helpUrl, launchUrl);

			JPanel linkBox = new JPanel();
			linkBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
			linkBox.setLayout(new BorderLayout());
			linkBox.add(helpLbl, BorderLayout.CENTER);

			buttonBox.add(linkBox, BorderLayout.WEST);
		}

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(descriptionBox, BorderLayout.CENTER);
		panel.add(buttonBox, BorderLayout.SOUTH);

		this.dialog = new TimeEditModalDialog(desktop, parent, panel, title, forceModal);
		this.dialog.setResizable(false);

		// The close button is the default button, with action code 3 passed as given.
		this.dialog.setDefaultButtonAction(closeButtonGUI, 3);

		// Pack first, so setNiceSize works from the laid-out preferred size.
		this.dialog.pack();
		DialogSize.setNiceSize(this.dialog);
		DialogSize.setLocationOnScreen(this.dialog);
	}

	private void show() {
		this.dialog.show();
	}

	public static void showError(JDesktopPane desktop, TimeEditWindow parent, String title, String message, String closeButton, boolean forceModal) {
		showError(desktop, parent, title, message, closeButton, null, null, null, forceModal);
	}

	public static void showError(JDesktopPane desktop, TimeEditWindow parent, String title, String message, String closeButton, String helpLabel, String helpUrl, UrlLabelLaunchWebBrowser launch, boolean forceModal) {
		(new ErrorDialog(desktop, parent, title, message, closeButton, helpLabel, helpUrl, launch, forceModal)).show();
	}
}
