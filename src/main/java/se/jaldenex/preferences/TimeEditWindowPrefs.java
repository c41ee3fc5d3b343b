/*
 * Wraps the window preferences in an XML root and loads them from a stream. It tracks changes by
 * keeping an XML snapshot taken at construction, after each load and after each successful write.
 * isModified compares that snapshot with a fresh toXML.
 */
package se.jaldenex.preferences;

import java.io.InputStream;
import java.io.OutputStream;

import se.jaldenex.xml.XMLNode;
import se.jaldenex.xml.XMLParser;

public class TimeEditWindowPrefs {

	private final static String TAG_NAME = "timeedit";
	private static final String ENCODING = "ISO-8859-1";

	private final boolean includeMainWindow;
	private Window window;
	private XMLNode initialState;


	protected TimeEditWindowPrefs(boolean includeMainWindow) {
		this.includeMainWindow = includeMainWindow;
		this.window = new Window(includeMainWindow);
		this.initialState = toXML();
	}

	protected void setPreferences(InputStream propIn) {
		// A parse failure, a null stream or a missing window tag keeps the current window, and the
		// snapshot is still reset below.
		try {
			if (propIn != null) {
				XMLNode xml = XMLParser.parse(propIn);
				if (xml != null) {
					XMLNode windowTag = xml.findChild(Window.TAG_NAME);
					if (windowTag != null) {
						window = new Window(windowTag, includeMainWindow);
					}
				}
			}
		} catch (Exception e) {
		}
		initialState = toXML();
	}

	public Window getWindow() {
		return window;
	}

	public boolean isModified() {
		return !initialState.equals(toXML());
	}

	protected XMLNode toXML() {
		final XMLNode retValue = new XMLNode(TAG_NAME);

		if (window != null) {
			retValue.addChild(window.toXML());
		}
		
		return retValue;
	}
	
	@Override
	public String toString() {
		return toXML().toString();
	}

	protected void write(OutputStream out) {

		XMLNode xml = toXML();
		// The snapshot advances only when the write reports success, so a failed write leaves
		// isModified true.
		if (XMLParser.toStream(out, xml, true, ENCODING)) {
			initialState = xml;
		}
	}
}
