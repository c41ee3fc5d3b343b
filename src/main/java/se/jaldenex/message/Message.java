package se.jaldenex.message;

import se.jaldenex.xml.XMLNode;

/**
 * Class for handling incoming and outgoing messages
 * 
 */
public abstract class Message {

	/**
	 * The window id of a message
	 */
	protected String windowId;

	/**
	 * The data of the message
	 */
	protected final XMLNode message;

	/**
	 * The window node of the message
	 */
	protected XMLNode window;

	/**
	 * Is this an output message;
	 */
	protected final boolean isOutputMessage;

	/**
	 * Initialize an output message
	 */
	protected Message(final String windowId) {
		// Output messages start from an empty "timeedit" root. The window node is created lazily
		// by addWindow.
		isOutputMessage = true;
		message = new XMLNode("timeedit");
		window = null;
		this.windowId = windowId;
	}

	/**
	 * Initialize this message from an xml data object
	 * 
	 * @param data
	 */
	protected Message(final XMLNode data) {
		isOutputMessage = false;
		// A null data node, or a root with another name, makes the message invalid. Window and
		// windowId then stay null.
		if (data == null || !"timeedit".equals(data.getName()))
			message = null;
		else
			message = data;
        if (message != null)
            window = message.findChild("window");
        else
            window = null;
		windowId = null;
		if (window != null)
			windowId = window.getAttribute("id");
	}

	/**
	 * Copy constructor
	 * 
	 * @param message
	 */
	protected Message(final Message message) {
        this.isOutputMessage = message.isOutputMessage;
		if (message.message != null)
			this.message = message.message.copy();
        else
            this.message = null;
        // The window is looked up again in the copied tree, so it never points into the source
        // message.
        if (this.message != null && message.window != null)
            window = this.message.findChild("window");
        else
            window = null;
        windowId = message.windowId;
		if (window != null)
			windowId = window.getAttribute("id");
	}

	/**
	 * Is this message valid.
	 * 
	 * @return True if the message contains valid XML data. For input messages
	 *         this should always be true.
	 */
	public boolean isValid() {
		return (this.message != null);
	}

	/**
	 * Add window XML object to the message
	 * 
	 * @param event
	 */
	protected void addWindow(final String event) {
		// The window node is created at most once and takes the windowId given at construction.
		// Later calls only set the event attribute when one is given.
		if (this.window == null) {
			this.window = message.addChild("window");
			this.window.addAttribute("id", this.windowId);
		}
		if (this.window != null && event != null)
			this.window.addAttribute("event", event);
	}

	/**
	 * Convert this message to an xml String
	 * 
	 * @return The message as an xml string.
	 */
	@Override
	public String toString() {
		return message.toString();
	}

	/**
	 * Free up resources and loosen internal links
	 */
	public void free() {
		// Errors are swallowed because this also runs from finalize. free may run twice: once by
		// the owner and again on collection.
		try {
			if (message != null)
				message.free();
			window = null;
		} catch (final Throwable ignore) {
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}
}
