/*
 * Builds and shows a titled dialog with a message, a single-line text field, an optional wrapping
 * text area, and an optional link beside the OK and Cancel buttons. When any length or pattern
 * argument is set, the static show methods turn them into a TimeEditDefaultTextFilter. They then
 * construct the dialog and read its result: on OK, the field text (or the field and area text
 * together), and null otherwise. The constructor does all layout, sizing and placement, so each
 * instance serves one showing.
 */
package se.jaldenex.frame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.general.TimeEditDocumentFilter;
import se.jaldenex.window.TimeEditModalDialog;
import se.jaldenex.window.TimeEditWindow;

public class InputDialog {
    /**
     * input is always present. inputArea exists only for multiline dialogs and fills the second
     * slot of getDualOutput.
     */
    private final TimeEditModalDialog dialog;
    private final JTextField input;
    private final JTextArea inputArea;
    
    /**
     * The message sits on top and the field sits above the optional scrolling area in the middle.
     * The bottom row has the link on the left, Cancel in the middle region pushed right, and OK at
     * the far right.
     */
    private InputDialog(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String text,
            final String okText, final String cancelText, final String linkText, final String linkUrl,
            final UrlLabelLaunchWebBrowser launchWebBrowser, final TimeEditDefaultTextFilter filter, final boolean multiline, final boolean modal) {
        super();

        final JLabel messageLabel = new JLabel(message);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
        
        final JButton okButton = new JButton(okText);
        final JButton cancelButton = new JButton(cancelText);
        
        // The buttons take no focus, which leaves keyboard focus in the text field.
        okButton.setFocusable(false);
        cancelButton.setFocusable(false);
        
        this.input = new JTextField();
        // A null starting text gives an empty field.
        if (text != null) {
            this.input.setText(text);
        } else {
            this.input.setText("");
        }
        
        if (multiline) {
            this.inputArea = new JTextArea(10, 30);
            inputArea.setLineWrap(true);
        } else {
            this.inputArea = null;
        }
        
        // The filter is attached to the single-line field only; the text area is not filtered.
        if (filter != null) {
            new TimeEditDocumentFilter(this.input, filter);
        }
        
        final JPanel inputPanel = new JPanel();
        inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
        inputPanel.setLayout(new BorderLayout());
        inputPanel.add(input, BorderLayout.NORTH);
        
        if (inputArea != null) {
            final JScrollPane scrollPane = new JScrollPane(inputArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // In BACKINGSTORE_SCROLL_MODE the viewport keeps an offscreen copy of the view and
            // scrolls from it.
            scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
            inputPanel.add(scrollPane, BorderLayout.CENTER);
        }
        
        final JPanel cancelPanel = new JPanel();
        cancelPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        cancelPanel.setLayout(new BorderLayout());
        cancelPanel.add(cancelButton, BorderLayout.EAST);
        
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
        buttonsPanel.setLayout(new BorderLayout());
        buttonsPanel.add(cancelPanel, BorderLayout.CENTER);
        buttonsPanel.add(okButton, BorderLayout.EAST);

        // The link is added only when text, URL and launcher are all given. If any of them is
        // null, the bottom row holds just the buttons.
        if (linkText != null && linkUrl != null && launchWebBrowser != null) {
            final UrlLabel linkLabel = new UrlLabel(linkText, linkUrl, launchWebBrowser);
            
            final JPanel linkPanel = new JPanel();
            linkPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
            linkPanel.setLayout(new BorderLayout());
            linkPanel.add(linkLabel, BorderLayout.CENTER);
            
            buttonsPanel.add(linkPanel, BorderLayout.WEST);
        }
        
        final JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(messageLabel, BorderLayout.NORTH);
        contentPanel.add(inputPanel, BorderLayout.CENTER);
        contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        this.dialog = new TimeEditModalDialog(desktop, frame, contentPanel, title, modal);
        this.dialog.setResizable(false);
        
        // The number given with each button is passed straight to TimeEditModalDialog, and OK is
        // also registered as the default button.
        this.dialog.setAction(cancelButton, 4);
        this.dialog.setDefaultButtonAction(okButton, 3);
        // Setting the caret to 0 and then moving it to the end selects the whole starting text, so
        // typing replaces it. For "abc" the selection spans 0 to 3.
        if (input.getText() != null) {
            input.setCaretPosition(0);
            input.moveCaretPosition(input.getText().length());
        }
        
        input.requestFocus();
        this.dialog.pack();
        // The dialog is sized after pack, and it is placed by screen position only when there is
        // no owner frame.
        DialogSize.setNiceSize(dialog);
        
        if (frame == null) {
            DialogSize.setLocationOnScreen(dialog);
        }
    }
    
    /**
     * Separates cancel from an empty entry. OK always yields a string, with "" when the field text
     * is null, and any other outcome yields null.
     */
    private String getOutput() {
        if (this.dialog.getResult().isOkAction()) {
            final String res = this.input.getText();
            return (res != null ? res : "");
        } else {
            return null;
        }
    }

    /**
     * On OK this returns two slots, the field text and then the area text; the second stays null
     * when there is no text area. Any other outcome returns null.
     */
    private String[] getDualOutput() {
        if (this.dialog.getResult().isOkAction()) {
        	final String[] out = new String[2];
            out[0] = this.input.getText();
            if (this.inputArea != null) {
            	out[1] = this.inputArea.getText();
            }
            return out;
        } else {
            return null;
        }
    }
    
    /**
     * Plain text entry with no link, no filter and a single line.
     */
    public static String showInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final boolean modal) {
        return showInput(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, null, null, null, 0, 0, null, null, null, false, modal);    
    }
    
    /**
     * The dual form with no length or pattern limits.
     */
    public static String[] showDualInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launchWebBrowser, final boolean modal) {
        return showDualInput(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, linkText, linkUrl, launchWebBrowser, 0, 0, null, null, null, modal);    
    }

    public static String showInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launchWebBrowser, final boolean modal) {
        return showInput(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, linkText, linkUrl, launchWebBrowser, 0, 0, null, null, null, false, modal);    
    }
    
    public static String showInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final int minimumCharLength, final int maximumCharLength, final String validPattern, final String replacePattern, final String replaceString, final boolean modal) {
        return showInput(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, null, null, null, minimumCharLength, maximumCharLength, validPattern, replacePattern, replaceString, false, modal);    
    }
    
    /**
     * Zero lengths and null patterns mean no limit, and when all of them are unset no filter is
     * made. For example, maximumCharLength 20 alone still creates a filter, with
     * setLength("UTF-8", 0, 20) and null patterns.
     */
    public static String showInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launchWebBrowser, final int minimumCharLength, final int maximumCharLength, final String validPattern, final String replacePattern, final String replaceString, final boolean multiline, final boolean modal) {
        final TimeEditDefaultTextFilter filter;
        if (minimumCharLength > 0 || maximumCharLength > 0 || validPattern != null || replacePattern != null || replaceString != null) {
            filter = new TimeEditDefaultTextFilter();
            filter.setLength("UTF-8", minimumCharLength, maximumCharLength);
            filter.setValidPattern(validPattern);
            filter.setReplacePattern(replacePattern, replaceString);
        } else {
            filter = null;
        }
        
        final InputDialog inputDialog = new InputDialog(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, linkText, linkUrl, launchWebBrowser, filter, multiline, modal);
        return inputDialog.getOutput();
    }
    
    /**
     * Uses the same filter rule as the general showInput, but the dialog is always multiline, so
     * both values come back.
     */
    public static String[] showDualInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launchWebBrowser, final int minimumCharLength, final int maximumCharLength, final String validPattern, final String replacePattern, final String replaceString, final boolean modal) {
        final TimeEditDefaultTextFilter filter;
        if (minimumCharLength > 0 || maximumCharLength > 0 || validPattern != null || replacePattern != null || replaceString != null) {
            filter = new TimeEditDefaultTextFilter();
            filter.setLength("UTF-8", minimumCharLength, maximumCharLength);
            filter.setValidPattern(validPattern);
            filter.setReplacePattern(replacePattern, replaceString);
        } else {
            filter = null;
        }
        
        final InputDialog inputDialog = new InputDialog(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, linkText, linkUrl, launchWebBrowser, filter, true, modal);
        return inputDialog.getDualOutput();
    }
    
    /**
     * Uses only a maximum length and a valid pattern, with the length set through
     * setMaximumCharLength instead of setLength. A maximum of 0 with a null pattern leaves the
     * field unfiltered.
     */
    public static String showInput(final JDesktopPane desktop, final TimeEditWindow frame, final String title, final String message, final String inputText, final String okButtonText, final String cancelButtonText, final String linkText, final String linkUrl, final UrlLabelLaunchWebBrowser launchWebBrowser, final int maximumCharLength, final String validPattern, final boolean modal) {
        final TimeEditDefaultTextFilter filter;
        if (maximumCharLength > 0 || validPattern != null) {
            filter = new TimeEditDefaultTextFilter();
            filter.setMaximumCharLength(maximumCharLength);
            filter.setValidPattern(validPattern);
        } else {
            filter = null;
        }
        
        final InputDialog inputDialog = new InputDialog(desktop, frame, title, message, inputText, okButtonText, cancelButtonText, linkText, linkUrl, launchWebBrowser, filter, false, modal);
        return inputDialog.getOutput();
    }
}
