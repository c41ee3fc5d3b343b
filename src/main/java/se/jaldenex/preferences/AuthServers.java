/*
 * Parses a list of authserver elements into an ordered, id-unique list and tracks one selected
 * entry by index. The constructor picks the selection in three steps: the caller's selectedId,
 * then the element's selected attribute, which wins when it matches, then the first entry.
 * getAuthServersMap builds one such list for each child of a map element and keys it by Database,
 * so children with equal database ids share one map slot.
 */
package se.jaldenex.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import se.jaldenex.xml.XMLNode;

public class AuthServers {
	
	public static final String AUTH_SERVERS_MAP_TAG_NAME = "authservermap";
	
	public static final String AUTH_SERVERS_TAG_NAME = "authservers";
	
	private static final String SELECTED_ATTRIBUTE_NAME = "selected";
	
	// Vars
	
	private final ArrayList<AuthServer> authServers;
	
	/**
	 * Index into authServers, or -1 when the list is empty; once the constructor ends, any
	 * non-empty list has a valid selection.
	 */
	private int selected;
	
	// Constructors
	
	public AuthServers(XMLNode authServersNode, String selectedId) {
		// Create authServers
		this.authServers = new ArrayList<AuthServer>();
		
		// Set selected
		selected = -1;
		
		// Add auth servers
		if (authServersNode != null) {
			for (int i = 0; i < authServersNode.getNumberOfChildren(); i++) {
				// Check tagname
				XMLNode child = authServersNode.getChild(i);
				String childName = child.getName();
				// Children with any other tag are ignored and take no index.
				if (!AuthServer.AUTH_SERVER_TAG_NAME.equals(childName)) {
					continue;
				}
				
				// Create auth server
				AuthServer authServer = new AuthServer(child);
				
				// Add auth server if not already added
				if (authServers.indexOf(authServer) == -1) {
					authServers.add(authServer);
				}
			}
			
			// Set selected from selectedId
			if (selectedId != null) {
				int index = 0;
				for (AuthServer authServer : authServers) {
					if (selectedId.equals(authServer.getId())) {
						selected = index;
						break;
					}
					index++;
				}
			}
			
			// Set selected from node (override from selectedId)
			String selectedIdFromNode = authServersNode.getAttribute(SELECTED_ATTRIBUTE_NAME);
			// Example: with ids a, b, c, selectedId "b" and attribute "c", the result is index 2;
			// if the attribute names no listed id, index 1 from selectedId stays.
			if (selectedIdFromNode != null) {
				int index = 0;
				for (AuthServer authServer : authServers) {
					if (selectedIdFromNode.equals(authServer.getId())) {
						selected = index;
						break;
					}
					index++;
				}
			}
			
			// Select the first if not found
			if (selected == -1 && authServers.size() != 0) {
				selected = 0;
			}
		}
	}
	
	// Get
	
	public int size() {
		return authServers.size();
	}
	
	public AuthServer getSelected() {
		AuthServer authServer = null;
		if (selected != -1) {
			authServer = authServers.get(selected);
		}
		return authServer;
	}
	
	/**
	 * Matches by id, not by reference; a null argument or an unknown id leaves the current
	 * selection unchanged.
	 */
	public void setSelected(AuthServer authServer) {
		if (authServer != null) {
			int index = 0;
			for (AuthServer as : authServers) {
				if (as.getId().equals(authServer.getId())) {
					selected = index;
					break;
				}
				index++;
			}
		}
	}
	
	/**
	 * Returns a new array on each call, so changing the array does not reorder the list; the
	 * AuthServer objects themselves are shared.
	 */
	public AuthServer[] getAuthServers() {
		AuthServer[] authServerArray = new AuthServer[authServers.size()];
		int i = 0;
		for (AuthServer authServer : authServers) {
			authServerArray[i++] = authServer;
		}
		return authServerArray;
	}
	
	// Get auth servers map

	public static HashMap<Database, AuthServers> getAuthServersMap(XMLNode authServersMapNode, String selectedId) {
		HashMap<Database, AuthServers> authServersMap = new HashMap<Database, AuthServers>();
		
		// Initialize map
		if (authServersMapNode != null) {
			for (int i = 0; i < authServersMapNode.getNumberOfChildren(); i++) {
				XMLNode child = authServersMapNode.getChild(i);
				
				// Each child is read as a pair of one database element and one authservers
				// element, and the child's own tag is not checked; if findChild yields null, the
				// pair gets an empty Database or an empty AuthServers.
				XMLNode dbNode = child.findChild(Database.DATABASE_TAG_NAME);
				Database db = new Database(dbNode);
				
				XMLNode authServersNode = child.findChild(AUTH_SERVERS_TAG_NAME);
				AuthServers authServers = new AuthServers(authServersNode, selectedId);
				
				// Database equality is by id, so a later child with the same database id replaces
				// the earlier AuthServers.
				authServersMap.put(db, authServers);
			}
		}
		
		return authServersMap;
	}
	
	// Equals
	
	@Override
	public boolean equals(Object obj) {
		// Compares the lists pairwise in order by id; the selected index is not part of equality.
		if (obj instanceof AuthServers) {
			AuthServers as = (AuthServers) obj;
			if (this.authServers.size() == as.authServers.size()) {
				boolean equals = true;
				Iterator<AuthServer> it = as.authServers.iterator();
				for (AuthServer a : this.authServers) {
					equals = equals && a.equals(it.next());
				}
				return equals;
			}
		}
		return false;
	}

}
