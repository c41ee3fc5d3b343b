/*
 * Builds a yes/no confirmation dialog on a TimeEditModalDialog and turns its result into a
 * boolean. The constructor lays out the message and a button row. The yes button sits at the far
 * right and the no button just left of it. An optional help link goes on the left when a label, a
 * URL and a launcher are all given. The static showConfirm builds the dialog and reads its result
 * at once. Any blocking or waiting is left to TimeEditModalDialog.
 */
package se.jaldenex.frame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.jaldenex.window.TimeEditModalDialog;
import se.jaldenex.window.TimeEditWindow;

public class ConfirmDialog {
	private static final int YES_ACTION = 0;
	private static final int NO_ACTION = 1;

	private final TimeEditModalDialog dialog;

	private ConfirmDialog(JDesktopPane desktop, TimeEditWindow parent, String title, String message, String yesButton, String noButton, String helpLabel, String helpUrl, UrlLabelLaunchWebBrowser launchUrl, boolean forceModal) {
		JLabel description = new JLabel(message);
		JButton yesButtonGUI = new JButton(yesButton), noButtonGUI = new JButton(noButton);
		yesButtonGUI.setFocusable(false);
		noButtonGUI.setFocusable(false);

		JPanel descriptionBox = new JPanel();
		descriptionBox.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		descriptionBox.setLayout(new BorderLayout());
		descriptionBox.add(description, BorderLayout.CENTER);

		JPanel noBox = new JPanel();
		noBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		noBox.setLayout(new BorderLayout());
		// The no button sits at the east edge of the centre area, with a 10-pixel gap before the
		// yes button.
		noBox.add(noButtonGUI, BorderLayout.EAST);

		JPanel buttonBox = new JPanel();
		buttonBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
		buttonBox.setLayout(new BorderLayout());
		buttonBox.add(noBox, BorderLayout.CENTER);
		buttonBox.add(yesButtonGUI, BorderLayout.EAST);

		// The link is added only when all three values are non-null. Otherwise the west slot stays
		// empty.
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
		panel.setFocusable(true);

		this.dialog = new TimeEditModalDialog(desktop, parent, panel, title, forceModal);
		this.dialog.setResizable(false);

		// The yes button is the default button. The numbers 2 and 1 are passed as given to the
		// modal dialog.
		this.dialog.setAction(noButtonGUI, 2);
		this.dialog.setDefaultButtonAction(yesButtonGUI, 1);

		// Pack first, so setNiceSize works from the laid-out preferred size.
		this.dialog.pack();
		DialogSize.setNiceSize(this.dialog);
		// Only a dialog with no parent window is placed on the screen here.
		if(parent == null)
			DialogSize.setLocationOnScreen(this.dialog);
	}

	/**
	 * Anything other than a yes result, including closing the dialog by other means, counts as
	 * NO_ACTION.
	 */
	private int getResult() {
		if(this.dialog.getResult().isYesAction())
			return YES_ACTION;
		return NO_ACTION;
	}

	public static boolean showConfirm(JDesktopPane desktop, TimeEditWindow parent, String title, String message, String yesButton, String noButton, boolean forceModal) {
		return showConfirm(desktop, parent, title, message, yesButton, noButton, null, null, null, forceModal);
	}

	public static boolean showConfirm(JDesktopPane desktop, TimeEditWindow parent, String title, String message, String yesButton, String noButton, String helpLabel, String helpUrl, UrlLabelLaunchWebBrowser launch, boolean forceModal) {
		return (new ConfirmDialog(desktop, parent, title, message, yesButton, noButton, helpLabel, helpUrl, launch, forceModal)).getResult() == YES_ACTION;
	}
}
