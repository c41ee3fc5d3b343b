/*
 * Provides a text area that is laid over a given rectangle to edit one entry, with its length
 * bounded by a filter and tabs and newlines set to be replaced by spaces. showArea places it,
 * loads the text, selects all of it and takes focus. Tab or Enter accepts and Escape cancels;
 * either one hides the area and passes the accept flag and the final text to each registered
 * listener. The active flag ties these together: hideArea returns text only once per show, and
 * keys pressed after hiding notify no one.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.general.TimeEditDocumentFilter;

public class EntryTextArea extends JTextArea implements KeyListener {
	private static final long serialVersionUID = 3121737217122048755L;

	private final Font FONT = new Font("dialog", Font.PLAIN, 10);

	/**
	 * Alpha 204 of 255 makes the background and border partly transparent.
	 */
	private static final Color BACKGROUND_COLOR = new Color(255,255,255,204);
	private static final Color FOREGROUND_COLOR = Color.BLACK;
	private static final Color BORDER_LINE_COLOR = new Color(132,132,132,204);

	private final AtomicBoolean active;
	private final ArrayList<EntryTextAreaListener> listeners;
	private final TimeEditDefaultTextFilter filter;

	public EntryTextArea(int maxLength) {
		super("", 0, 0);

		setPreferredSize(new Dimension(0,0));

		setLineWrap(true);
		setWrapStyleWord(true);

		setEnabled(true);
		setFocusable(true);

		setEditable(true);

		// Setup
		setFont(FONT);

		Border border = BorderFactory.createLineBorder(BORDER_LINE_COLOR);
		border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(2,2,2,2));
		setBorder(border);

		setForeground(FOREGROUND_COLOR);
		setBackground(BACKGROUND_COLOR);

		// Shapes the area about twice as wide as tall: maxLength 50 gives rows floor(sqrt(25)) = 5
		// and columns (50 + 4) / 5 = 10; for maxLength 0 or 1, rows is 0, so one row and one
		// column are used.
		int rows = (int) Math.floor(Math.sqrt(maxLength / 2.0));
		int columns = rows > 0 ? (maxLength + rows - 1) / rows : Math.max(1, maxLength);
		setRows(Math.max(1, rows));
		setColumns(columns);

		this.active = new AtomicBoolean(false);
		this.listeners = new ArrayList<EntryTextAreaListener>(1);
		this.filter = new TimeEditDefaultTextFilter();
		this.filter.setLength("UTF-8", 0, maxLength);
		this.filter.addReplacePattern("[\\t\\n]", " ");

		new TimeEditDocumentFilter(this, filter);

		// Not focusable until shown
		setFocusable(false);
		// With traversal keys disabled, Tab reaches keyPressed instead of moving focus to another
		// component.
		setFocusTraversalKeysEnabled(false);

		addKeyListener(this);
	}

	public void addEntryTextAreaListener(EntryTextAreaListener listener) {
		listeners.add(listener);
	}

	public void removeEntryTextAreaListener(EntryTextAreaListener listener) {
		listeners.remove(listener);
	}

	/**
	 *
	 * Shows the text area with the content "text" at the location
	 * "location" with maximum length "maxLength".
	 *
	 * @param location
	 * @param text
	 * @param maxLength
	 */
	public void showArea(Rectangle location, String text, int maxLength) {
		this.active.set(true);

		// Show the text area
		setVisible(true);
		setFocusable(true);

		// Disallow tab to move focus
		setFocusTraversalKeysEnabled(false);

		// Set location and size
		setBounds(location);

		// Set text content
		this.filter.setLength("UTF-8", 0, maxLength);
		// setText runs after the filter's length is updated, so the new text passes through the
		// limit given in this call.
		setText(text);

		// Selects the whole text
		try {
			setCaretPosition(0);
			// Selecting from 0 to the end means the first keystroke replaces the old content.
			moveCaretPosition(getText().length());
		}
		catch (Exception exc) {}

		// Request focus
		requestFocusInWindow();
	}

	/**
	 *
	 * Hides the text area if it is shown and returns the current content.
	 *
	 * @return the current content
	 */
	public String hideArea() {
		final String result;
		if (this.active.get()) {
			this.active.set(false);

			// Hide the text area
			setVisible(false);
			setFocusable(false);

			setFocusTraversalKeysEnabled(false);

			// Get the text content
			result = getText();
		} else {
			// null signals that the area was not shown, so a repeated hide yields no text.
			result = null;
		}
		return result;
	}

	@Override
	public void keyTyped(KeyEvent event) {}

	@Override
	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_TAB || event.getKeyCode() == KeyEvent.VK_ENTER) {
			// Consuming the key keeps the text area from inserting a tab or newline itself.
			event.consume();
			doEvent(true);
		} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			event.consume();
			doEvent(false);
		}
	}

	@Override
	public void keyReleased(KeyEvent event) {}

	private void doEvent(boolean accept) {
		if (this.active.get()) {
			// Hiding first clears active, so the text is read once and listeners see the area
			// already hidden.
			String result = hideArea();
			for (EntryTextAreaListener listener : listeners) {
				listener.entryAreaEventOccurred(accept, result);
			}
		}
	}

}
