/*
 * Holds one authentication server entry, read either from an XML node's child elements or from
 * plain values. Equality and hash depend on id alone, so lists and maps treat two entries with the
 * same id as one, whatever their names or flags.
 */
package se.jaldenex.preferences;

import se.jaldenex.xml.XMLNode;

public class AuthServer {
	
	public static final String AUTH_SERVER_TAG_NAME = "authserver";
	
	private static final String ID_TAG_NAME = "id";
	
	private static final String NAME_TAG_NAME = "name";
	
	private static final String HIDDEN_TAG_NAME = "hidden";
	
	private static final String RESET_PASSWORD_TAG_NAME = "reset_password";
	
	// Vars
	
	private final String id;
	
	private final String name;
	
	private final boolean hidden;
	
	private final boolean resetPassword;
	
	// Constructors
	
	public AuthServer(XMLNode authServerNode) {
		// Get values
		String id = null;
		String name = null;
		boolean hidden = false;
		boolean resetPassword = false;
		// A null node gives an entry with empty id and name and both flags false.
		if (authServerNode != null) {
			id = authServerNode.findChildValue(ID_TAG_NAME);
			name = authServerNode.findChildValue(NAME_TAG_NAME);
			// Only the exact text "1" sets a flag; a missing child, "0", "true" or any other text
			// leaves it false.
			hidden = "1".equals(authServerNode.findChildValue(HIDDEN_TAG_NAME));
			resetPassword = "1".equals(authServerNode.findChildValue(RESET_PASSWORD_TAG_NAME));
		}
		
		// Set not null
		if (id == null) id = "";
		if (name == null) name = "";
		
		// Set vars
		this.id = id;
		this.name = name;
		this.hidden = hidden;
		this.resetPassword = resetPassword;
	}

	
	public AuthServer(String id, String name, boolean hidden, boolean resetPassword) {
		// Set vars
		this.id = id;
		// Unlike the XML constructor, only name is defaulted to empty; id is stored as given and
		// may be null, which hashCode and equals both allow for.
		this.name = name == null ? "" : name;
		this.hidden = hidden;
		this.resetPassword = resetPassword;
	}
	
	// Get
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isResetPassword() {
		return resetPassword;
	}
	
	// To string
	
	@Override
	public String toString() {
		// Returns name, which both constructors keep non-null.
		return name;
	}
	
	// Hash and equals
	
	@Override
	public int hashCode() {
		return 37 + (id != null ? id.hashCode() : 1);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AuthServer) {
			// Two null ids compare equal through ==, and a null id never equals a non-null one;
			// name and both flags play no part.
			if (id != null) return id.equals(((AuthServer) obj).id);
			else return id == ((AuthServer) obj).id;
		} else return false;
	}

}
