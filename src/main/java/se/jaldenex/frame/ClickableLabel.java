/*
 * Renders blue underlined text and acts like a button. A press followed by a release within 5
 * pixels on both axes fires an ActionEvent with the command "click" to each registered listener,
 * in the order they were added. Every mouse callback first passes the event to
 * MouseEventUtil.updateMousePosition. The hand cursor is shown while the pointer is over the label
 * or pressing it.
 */
package se.jaldenex.frame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.JLabel;

import se.jaldenex.general.MouseEventUtil;

public class ClickableLabel extends JLabel implements MouseListener {
	private static final long serialVersionUID = 8217059078870020728L;
	private static final Color FOREGROUND = Color.BLUE;

	private final LinkedList<ActionListener> listeners;
	/**
	 * Point of the last press; the release test compares against it.
	 */
	private Point mousePressed;

	public ClickableLabel(String text) {
		this.setForeground(ClickableLabel.FOREGROUND);
		this.putClientProperty("JComponent.sizeVariant", "small");
		this.setText(text);
		this.mousePressed = null;
		this.listeners = new LinkedList<ActionListener>();
		this.addMouseListener(this);
	}

	public void addActionListener(ActionListener listener) {
		this.listeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * JLabel's own constructor calls this with an empty string before the listener list exists.
	 * The empty and null check sends that call to the plain branch and avoids an empty underlined
	 * HTML label.
	 */
	public void setText(String text) {
		if(text != null && ! text.equals(""))
			super.setText("<html><u>"+text+"</u></html>");
		else
			super.setText(text);
	}

	public void mouseClicked(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	public void mouseEntered(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseExited(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		this.setCursor(Cursor.getDefaultCursor());
	}

	public void mousePressed(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		this.mousePressed = event.getPoint();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseReleased(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		if(this.mousePressed != null) {
			Point releasePoint = event.getPoint();
			// Example: a press at (10,10) and a release at (14,12) fires, but a release at (15,10)
			// does not, because the x difference of 5 is not below 5.
			if(Math.abs(releasePoint.x - this.mousePressed.x) < 5 && Math.abs(releasePoint.y - this.mousePressed.y) < 5) {
				ActionEvent e = new ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED, "click");
				for(ActionListener listener : this.listeners)
					listener.actionPerformed(e);
			}
		}
	}
}
