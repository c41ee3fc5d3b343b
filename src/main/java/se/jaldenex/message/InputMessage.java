package se.jaldenex.message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.jaldenex.xml.XMLNode;

/**
 * A message received as xml data
 * 
 */
public class InputMessage extends Message {

	/**
	 * Initialize this message from an xml data object
	 * 
	 * @param message
	 */
	private InputMessage(final XMLNode message) {
		// The root must be named "timeedit"; any other root leaves the message invalid and
		// isValid() returns false.
		super(message);
	}

	/**
	 * Copy constructor
	 * 
	 * @param message
	 */
	private InputMessage(final InputMessage message) {
		super(message);
	}

	/**
	 * @return True if the result of an action was successful
	 */
	public boolean isSuccessful() {
		// Any non-zero value counts as success, not only 1.
		return (message.findChildIntValue("success") != 0);
	}

	/**
	 * The response from a login request
	 * 
	 * @return user node or null
	 */
	public XMLNode getLogin() {
		return message.findChild("login");
	}

	/**
	 * The response from a change password request
	 * 
	 * @return change password node or null
	 */
	public XMLNode getChangePassword() {
		return message.findChild("change_password");
	}

	/**
	 * The response from a request to change password
	 * 
	 * @return A list of strings or null if the password was successfully
	 *         changed, an empty list if response could not be parsed
	 */
	public List<String> getChangedPassword() {
	    final XMLNode password = message.findChild("password");
		if (password == null)
			return new LinkedList<String>();
		// Only the exact value "1" counts as valid; any other value yields a list.
		if ("1".equals(password.getAttribute("valid")))
			return null; // The new password is valid
		else {
			final List<String> list = new LinkedList<String>();
			final String msg = password.getAttribute("message");
			// The node value is reported only together with a message attribute. Without the
			// attribute the list stays empty, even if a value is present.
			if (msg != null) {
				list.add(msg);
				if (password.getValue() != null)
					list.add(password.getValue());
			}
			return list;
		}
	}

	/**
	 * The response from a reset password request
	 * 
	 * @return reset password node or null
	 */
	public XMLNode getResetPassword() {
		return message.findChild("reset_password");
	}

	/**
	 * The response from a session request
	 * 
	 * @return session node or null
	 */
	public XMLNode getSession() {
		return message.findChild("session");
	}

	/**
	 * The response from a language request
	 * 
	 * @return language node or null
	 */
	public XMLNode getLanguage() {
		return message.findChild("language");
	}

	/**
	 * The response from a menu request
	 * 
	 * @return menu node or null
	 */
	public XMLNode getMenu() {
		return message.findChild("menu");
	}

	/**
	 * The response from a version request
	 * 
	 * @return version node or null
	 */
	public XMLNode getVersion() {
		return message.findChild("version");
	}

	/**
	 * The response from a thread info request
	 * 
	 * @return thread info node or null
	 */
	public XMLNode getThreadInfo() {
		return message.findChild("thread_info");
	}

	/**
	 * The response from an echo-request
	 * 
	 * @return copies of the echo node's children or null
	 */
	public ArrayList<XMLNode> getEcho() {
		final XMLNode echoNode = message.findChild("echo");
		// Returns null both when there is no echo node and when it has no children, never an empty
		// list.
		if (echoNode != null && echoNode.hasChildren() == true) {
			final ArrayList<XMLNode> ret = new ArrayList<XMLNode>(echoNode
					.getNumberOfChildren());
			for (int i = 0; i < echoNode.getNumberOfChildren(); ++i)
				ret.add(echoNode.getChild(i).copy());
			return ret;
		}
		return null;
	}

	/**
	 * @return All actions or null if there are no actions
	 */
	public ArrayList<XMLNode> getActions() {
		// Returns null rather than an empty list when no action child exists.
		if (message.hasChild("action"))
			return message.findChildren("action");
		else
			return null;
	}

	/**
	 * The response to, or arising as a result of, a failed request
	 * 
	 * @return error node
	 */
	public XMLNode getError() {
		return message.findChild("error");
	}

	/**
	 * Get a list of all windows in the message
	 * 
	 * @return A list of window-nodes
	 */
	public List<XMLNode> getWindows() {
	    return message.findChildren("window");
	}

	/**
	 * @return The images node or null
	 */
	public XMLNode getImages() {
		return message.findChild("images");
	}

    /**
     * @return The imgs node or null
     */
    public XMLNode getImages2() {
        return message.findChild("imgs");
    }

	/**
	 * @return The languages node or null if no exists.
	 */
	public XMLNode getLanguages() {
		return message.findChild("languages");
	}

	/**
	 * @return The problem report data node or null
	 */
	public XMLNode getProblemReport() {
		return message.findChild("problem_report_data");
	}

	/**
	 * @return The url node or null
	 */
	public XMLNode getURL() {
		return message.findChild("url");
	}

	/**
	 * @param node
	 * @return The id of a node or null
	 */
	public static String getId(final XMLNode node) {
		// These helpers accept a null node, so they can be applied directly to the result of
		// findChild.
		if (node != null)
			return node.getAttribute("id");
		return null;
	}

	/**
	 * @param node
	 * @return The event of a node or null if no exists
	 */
	public static String getEvent(final XMLNode node) {
		if (node != null)
			return node.getAttribute("event");
		return null;
	}

	/**
	 * @param node
	 * @return The action name of a node or null
	 */
	public static String getAction(final XMLNode node) {
		if (node != null)
			return node.getAttribute("action");
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.message.Message#toString()
	 */
	@Override
	public String toString() {
		return ("***** InputMessage *****\n" + super.toString());
	}

	/**
	 * Parse an input xml message
	 * 
	 * @param node
	 * @return An parsed message
	 */
	static InputMessage parse(final XMLNode node) {
		// This is the only way to build an input message, since the constructors are private.
		return new InputMessage(node);
	}
}
