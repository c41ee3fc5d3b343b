/*
 * Keeps the main window's bounds and maximized flag, starting from a fixed default rectangle.
 * These are read from and written to XML as rect and maximized children of a window tag. When
 * includeMainWindow is false, XML input is ignored and the output is an empty window tag.
 */
package se.jaldenex.preferences;

import java.awt.Rectangle;

import se.jaldenex.xml.XMLNode;

public class Window {

	public static final String TAG_NAME = "window";
	
	private final boolean includeMainWindow;
	private Rectangle mainWindow;
	private boolean mainWindowIsMaximum;
	
	public Window(boolean includeMainWindow) {
		this.includeMainWindow = includeMainWindow;
		this.mainWindow = new Rectangle(0, 0, 980, 730);
		this.mainWindowIsMaximum = false;
	}

	
	public Window(XMLNode xml, boolean includeMainWindow) {
		this(includeMainWindow);
		
		// A missing or malformed rect keeps the default bounds, but the maximized flag is always
		// reset from whether its tag is present.
		if (this.includeMainWindow) {
			final Rectangle tmpRect = parseRectangle(xml);
			if (tmpRect != null) {
				mainWindow = tmpRect;
			}
			mainWindowIsMaximum = parseMaximum(xml);
		}
	}
	
	private Rectangle parseRectangle(XMLNode xml) {
		try {
			if (xml == null) return null;
		
			final XMLNode rect = xml.findChild("rect");
			if (rect == null) return null;
			
			// Any exception while reading the attributes yields null, so the caller keeps its
			// default bounds.
			return new Rectangle(rect.getIntAttribute("x"),
								 rect.getIntAttribute("y"),
								 rect.getIntAttribute("w"),
								 rect.getIntAttribute("h"));
		} catch (Exception e) {
			return null;
		}
	}


	private boolean parseMaximum(XMLNode xml) {
		return xml != null ? xml.hasChild("maximized") : false;
	}
	
	private void addXML(XMLNode parent, Rectangle rect, boolean maximum) {
		if (parent == null) return;
		
		if (rect != null) {
			final XMLNode r = parent.addChild("rect");
			r.addAttribute("x", rect.x);
			r.addAttribute("y", rect.y);
			r.addAttribute("w", rect.width);
			r.addAttribute("h", rect.height);
		}
		if (maximum) {
			parent.addChild("maximized");
		}
	}

	public void setMainWindow(Rectangle rect, boolean isMaximum) {
		// The stored rectangle is updated field by field rather than replaced, so a Rectangle
		// obtained earlier from getMainWindow also sees the new bounds.
		if (!mainWindow.equals(rect) || mainWindowIsMaximum != isMaximum) {
			mainWindow.x = rect.x;
			mainWindow.y = rect.y;
			mainWindow.width = rect.width;
			mainWindow.height = rect.height;
			mainWindowIsMaximum = isMaximum;
		}
	}
	
	public Rectangle getMainWindow() {
		return mainWindow;
	}

	public boolean isMainWindowMaximum() {
		return mainWindowIsMaximum;
	}


	public XMLNode toXML() {
		final XMLNode retValue = new XMLNode(TAG_NAME);
			
		if (includeMainWindow) {
			addXML(retValue, mainWindow, mainWindowIsMaximum);
		}
		
		return retValue;
	}
	
	@Override
	public String toString() {
		return toXML().toString();
	}
}
