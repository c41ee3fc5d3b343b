package se.jaldenex.frame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

import se.jaldenex.general.MouseEventUtil;

/** class for showing URL labels in TimeEdit */
public class UrlLabel extends JLabel implements MouseListener {
	/** the serial version id */
	private static final long serialVersionUID = -6478610947169580672L;

	/** the foreground (text) color */
	private static final Color FOREGROUND = Color.BLUE;
	
	/** the URL to launch */
	private final String url;

	/** the class to use to launch web browser */
	private final UrlLabelLaunchWebBrowser launcher;

	/** the location of mouse pressed event */
	private Point mousePressed;

	/**
	 * Creates the URL label
	 * @param text the label text to use
	 * @param url the URL to launch (the real URL, not encoded for HTML)
	 * @param launcher the class to use to launch the web browser
	 */
	public UrlLabel(final String text, final String url, final UrlLabelLaunchWebBrowser launcher) {
		// The text is set after the fields through the overriding setText, so it gets the
		// underline markup.
		super();

		// init values
		this.url = url;
		this.launcher = launcher;

		setForeground(FOREGROUND);
		// This client property is read by look and feels that support size variants.
		putClientProperty("JComponent.sizeVariant", "small");
		setText(text);
		
		mousePressed = null;
		addMouseListener(this);
	}
	
	/**
	 * Sets the label text
	 * @param text the text to set
	 */
	@Override
	public void setText(final String text) {
		String newText;
		if (text != null && !text.equals("")) {
			// The text is wrapped in HTML, not escaped, so characters like < and & in it are read
			// as HTML. A null or empty text passes through unchanged.
			newText = "<html><u>" + text + "</u></html>";
		} else {
			newText = text;
		}
		super.setText(newText);
	}
	
	/**
	 * Invoked when the mouse button has been clicked (pressed and released) on the URL label
	 * @param e the mouse event
	 */
	@Override
	public void mouseClicked(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
	}

	/**
	 * Invoked when the mouse enters the URL label
	 * @param e the mouse event
	 */
	@Override
	public void mouseEntered(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Invoked when the mouse leaves the URL label
	 * @param e the mouse event
	 */
	@Override
	public void mouseExited(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Invoked when a mouse button has been pressed on the URL label
	 * @param e the mouse event
	 */
	@Override
	public void mousePressed(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		mousePressed = e.getPoint();
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Invoked when a mouse button has been released on the URL label
	 * @param e the mouse event
	 */
	@Override
	@SuppressWarnings("hiding")
	public void mouseReleased(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Nothing launches until a press has been seen on this label.
		if (mousePressed != null) {
			final Point mouseReleased = e.getPoint();
			// Launch only if the release is within 4 pixels of the press on both axes, so a drag
			// does not open the browser. A press at (10,10) with a release at (14,13) launches; a
			// release at (15,10) does not.
			if (Math.abs(mouseReleased.x - mousePressed.x) < 5 && Math.abs(mouseReleased.y - mousePressed.y) < 5) {
				setCursor(Cursor.getDefaultCursor());
				launcher.launchWebBrowser(url);
			}
		}
	}
}
