package se.jaldenex.frame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.WindowConstants;

import se.jaldenex.main.TimeEditMain;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.window.TimeEditWindowAdapter;
import se.jaldenex.window.TimeEditWindowEvent;
import se.jaldenex.window.TimeEditWindowKind;

/** class for handling the TimeEdit console (shows text output in a window) */
public class TimeEditConsole extends TimeEditWindowAdapter {
	/** the console title */
	private static final String TITLE = "Console";
	
	/** the width of the console window */
	private static final int WIDTH = 400;

	/** the height of the console window */
	private static final int HEIGHT = 200;

	/** the TimeEdit client */
	private final TimeEditMain main;
	
	/** the console window or null */
	private TimeEditWindow window = null;

	/** the text to display */
	private String text = "";
	
	/** the text area */
	private JTextArea textArea;

	/**
	 * Creates a TimeEdit console window
	 * @param main the TimeEdit client
	 */
	public TimeEditConsole(final TimeEditMain main) {
		// init values
		this.main = main;
		
		// create the text area
		textArea = new JTextArea(text);
		textArea.setEditable(false);
		textArea.setFont(new Font("monospaced", Font.PLAIN, 10));
	}

	/** Shows the console window */
	public void show() {
		// check if console window already open
		if (window != null) {
			// just update the text area, and show the window again if the user closed (hid) it
			textArea.setText(text);
			window.setVisible(true);
		} else {
			// update the text area
			textArea.setText(text);
	
			// create the console window
			window = new TimeEditWindow(main, new TimeEditWindowKind(4, false), TITLE, WIDTH, HEIGHT);
			// windowClosed clears the window field, so the next show() builds a new window around
			// the same text area.
			window.addWindowListener(this);
			window.setLocationRightBottom();
			
			// create the scroll pane
			final JScrollPane scrollPane = new JScrollPane(textArea, 22, 30);
			scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
	
			// create the pane
			final Container pane = window.getContentPane();
			pane.add(scrollPane, BorderLayout.CENTER);
			
			// show the window
			window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			window.setVisible(true);
		}
	}
	
	/** Closes the console window */
	public void close() {
		if (window != null) {
			// The text is cleared on close so a reopened console starts empty. The window field is
			// reset by windowClosed, not here.
			text = "";
			window.close();
		}
	}
	
	/**
	 * Clears the console
	 */
	public void clear() {
		text = "";
		show();
	}
	
	/**
	 * Sets the text in console
	 * @param text the text to set
	 */
	public void set(Object text) {
		// A null value prints as "null". Every set or append calls show(), which opens the console
		// if it is closed.
		if (text == null)text = "null";
		this.text = text.toString();
		show();
	}

	/**
	 * Appends the text in console
	 * @param text the text to append
	 */
	public void append(Object text) {
		if (text == null)text = "null";
		this.text = this.text + text.toString();
		show();
	}

	/**
	 * Appends the text in console
	 * @param text the text to append
	 */
	public void appendln(Object text) {
		if (text == null) text = "null";
		this.text = this.text + text.toString() + "\n";
		show();
	}
	
	/**
	 * Invoked when a window has been closed.
	 * @param e the event to be processed
	 */
	@Override
	public void windowClosed(final TimeEditWindowEvent e) {
		window = null;
	}
}
