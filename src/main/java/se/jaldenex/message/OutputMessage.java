package se.jaldenex.message;

import java.util.ArrayList;

import se.jaldenex.preferences.AuthServer;
import se.jaldenex.preferences.Database;
import se.jaldenex.xml.XMLNode;

public class OutputMessage extends Message {

	/**
	 * Slow state is not part of the XML; it travels only with this object and its copies.
	 */
	private boolean isSlow;
	private String slowMessage;
	private String slowTitle;

	/**
	 * Creates an empty output message
	 * 
	 * @param windowId
	 */
	public OutputMessage(final String windowId) {
		super(windowId);
		isSlow = false;
		slowMessage = null;
		slowTitle = null;
	}

	public boolean isSlow() {
		return isSlow;
	}

	public void setSlow(final boolean isSlow, final String msg,
			final String title) {
		this.isSlow = isSlow;
		slowMessage = msg;
		slowTitle = title;
	}

	public String getSlowMessage() {
		return slowMessage;
	}

	public String getSlowTitle() {
		return slowTitle;
	}

	/**
	 * Creates an reconnect output message
	 * 
	 * @param reconnect
	 * @param windowId
	 */
	public OutputMessage(final String reconnect, final String windowId) {
		this(windowId);
		message.addChild("reconnect", reconnect);
		isSlow = false;
	}

	/**
	 * Copy constructor
	 * 
	 * @param msg
	 */
	private OutputMessage(final OutputMessage msg) {
		super(msg);
		isSlow = msg.isSlow;
		slowMessage = msg.getSlowMessage();
		slowTitle = msg.getSlowTitle();
	}

	/**
	 * Add session to a message
	 * 
	 * @param session
	 */
	public void addSession(final String session) {
		// Reuses an existing user node, so the session and the password change share one user
		// element.
		XMLNode user = message.findChild("user");
		if (user == null)
			user = message.addChild("user");
		if (user != null)
			user.addAttribute("session", session);
	}

	public void addNewPassword(final String password, final String repeat) {
		XMLNode user = message.findChild("user");
		if (user == null)
			user = message.addChild("user");
		if (user != null) {
			user.addChild("new_password", password);
			user.addChild("repeat_password", repeat);
		}
	}

	/**
	 * Add an exit node unless one is already present
	 */
	public void exit() {
		// Keeps at most one exit node, however often this is called.
		if (message.findChild("exit") == null)
			message.addChild("exit");
	}

	/**
	 * @param id
	 */
	public void close(final String id) {
		message.addChild("close").addAttribute("id", id);
	}

	/**
	 * Add window size info to a message
	 * 
	 * @param x
	 *            top left position
	 * @param y
	 *            top left position
	 * @param width
	 *            width of window
	 * @param height
	 *            height of window
	 * @param isMaximized
	 * @param isMinimized
	 * @param screenWidth
	 * @param screenHeight
	 */
	public void addWindowInfo(final int x, final int y, final int width, final int height, final boolean isMaximized,
			final boolean isMinimized, final int screenWidth,
			final int screenHeight) {
		// Creates the window node if needed; the attributes below require it.
		addWindow(null);
		// Values are space-separated with flags as 1 or 0. A maximized 800x600 window at 10,20
		// gives "10 20 800 600 1 0".
		window.addAttribute("size", new StringBuffer().append(x).append(' ').append(y)
				.append(' ').append(width).append(' ').append(height).append(' ').append((isMaximized ? 1 : 0))
				.append(' ').append((isMinimized ? 1 : 0)).toString());
		window.addAttribute("screenSize", new StringBuffer().append(screenWidth).append(' ').append(
				screenHeight).toString());
	}

	/**
	 * @param height
	 */
	public void addBelowbarInfo(final int height) {
		addWindow(null);
		window.addChild("belowbar").addAttribute("size", height);
	}

	/**
	 * @param width
	 */
	public void addSidebarInfo(final int width) {
		addWindow(null);
		window.addChild("sidebar").addAttribute("size", width);
	}

	/**
	 * @param username
	 * @param password
	 * @param community
	 * @param server
	 */
	public void addUser(final String username, final String password,
			final Database community, final AuthServer server) {
		// Always adds a new user node, unlike addSession, which reuses an existing one.
		final XMLNode user = message.addChild("user");
		if (user != null)
			user.addChild("name", username);
		if (password != null)
			user.addChild("password", password);
		if (community != null)
			user.addChild("database", community.getId());
		if (server != null)
			user.addChild("authserver", server.getId());
	}

	/**
	 * @param com
	 * @param user
	 * @param email
	 */
	public void addResetPassword(final Database com, final String user, final String email) {
		final XMLNode node = message.addChild("reset_password");
		if (com != null)
			node.addChild("database", com.getId());
		node.addChild("user", user);
		node.addChild("email", email);
	}

	/**
	 * @param event
	 */
	public void addWindowEvent(final XMLNode event) {
		addWindowEvent(null, event);
	}

	/**
	 * @param events
	 */
	public void addWindowEvent(final ArrayList<XMLNode> events) {
		addWindowEvent(null, events);
	}

	/**
	 * @param id
	 * @param event
	 */
	public void addWindowEvent(final String id, final XMLNode event) {
		// The id is passed as the window's event attribute, not its id. The event node is attached
		// as is, not copied.
		addWindow(id);
		window.addChild(event);
	}

	/**
	 * @param id
	 * @param events
	 */
	public void addWindowEvent(final String id, final ArrayList<XMLNode> events) {
		addWindow(id);
		for (final XMLNode event : events)
			window.addChild(event);
	}

	/**
	 * @param event
	 */
	public void addCalendarEvent(final XMLNode event) {
		addCalendarEvent(null, event);
	}

	/**
	 * @param events
	 */
	public void addCalendarEventX(final ArrayList<XMLNode> events) {
		addCalendarEvent(null, events);
	}

	/**
	 * @param id
	 * @param event
	 */
	public void addCalendarEvent(final String id, final XMLNode event) {
		addWindow(id);
		// Each call adds a separate calendar node.
		final XMLNode calendar = window.addChild("calendar");
		if (id != null)
			calendar.addAttribute("event", id);
		calendar.addChild(event);
	}

	/**
	 * @param id
	 * @param events
	 */
	public void addCalendarEvent(final String id,
			final ArrayList<XMLNode> events) {
		addWindow(id);
		final XMLNode calendar = window.addChild("calendar");
		if (id != null)
			calendar.addAttribute("event", id);
		for (final XMLNode event : events)
			calendar.addChild(event);
	}

	/**
	 * Internal method for merging an xml node. Recursive
	 * 
	 * @param node1
	 * @param node2
	 */
	private static void mergeNode(final XMLNode node1, final XMLNode node2) {
		if (node2 != null) {
            // Only the first child with the same name is considered. A node2 without an id matches
            // it whatever that child's id is.
            XMLNode child1 = node1.findChild(node2.getName());
			if (child1 != null) {
				final String id2 = node2.getAttribute("id");
				if (id2 != null && !id2.equals(child1.getAttribute("id")))
					child1 = null; // Will not match
			}
			// New nodes are inserted in front of existing children, as copies, so node2's tree is
			// not attached.
			if (child1 == null) // Insert
				node1.insertChild(0, node2.copy());
			else
				// Try to match with first node or a child
				for (int i = node2.getNumberOfChildren(); i > 0; --i)
					mergeNode(child1, node2.getChild(i - 1));
		}
	}

	/**
	 * @param toMerge
	 */
	public void merge(final XMLNode toMerge) {
		// The window must already exist, since this does not create it. toMerge is freed
		// afterwards, so callers must not use it again.
		mergeNode(window, toMerge);
		toMerge.free();
	}

	/**
	 * @param action
	 */
	public void addWindowAction(final XMLNode action) {
		if (action != null) {
			addWindow(null);
			// Copied so the caller's node is not attached into this message.
			window.addChild(action.copy());
		}
	}

	/**
	 * @param actions
	 */
	public void append(final ArrayList<XMLNode> actions) {
		if (actions != null) {
			for (final XMLNode action : actions)
				message.addChild(action.copy());
		}
	}

	/**
	 * @param node
	 */
	public void append(final XMLNode node) {
		if (node != null)
			message.addChild(node.copy());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.message.Message#toString()
	 */
	@Override
	public String toString() {
		return new StringBuffer().append("***** OutputMessage *****").append('\n').append("isSlow:").append(isSlow())
				.append(", slowMessage: ").append(getSlowMessage()).append('\n').append(super.toString()).toString();
	}

	/**
	 * @return A copy of an Output message
	 */
	public OutputMessage copy() {
		// The XML is copied through the Message copy constructor, and the slow state is carried
		// over.
		return new OutputMessage(this);
	}

	/**
	 * For parsing only
	 * 
	 * @return The message as XML.
	 */
	XMLNode getXML() {
		// Returns the live root, so changes to it alter this message.
		return message;
	}

}
