/*
 * Holds one database entry, read from an XML node's id and name children or from plain values,
 * with equality and hash based on id alone so lists and maps treat entries with the same id as
 * one.
 */
package se.jaldenex.preferences;

import se.jaldenex.xml.XMLNode;

public class Database {
	
	public static final String DATABASE_TAG_NAME = "database";
	
	private static final String ID_TAG_NAME = "id";
	
	private static final String NAME_TAG_NAME = "name";
	
	// Vars
	
	private final String id;
	
	private final String name;
	
	// Constructors
	
	public Database(XMLNode databaseNode) {
		// Get values
		String id = null;
		String name = null;
		if (databaseNode != null) {
			id = databaseNode.findChildValue(ID_TAG_NAME);
			name = databaseNode.findChildValue(NAME_TAG_NAME);
		}
		
		// Set not null
		if (id == null)	id = "";
		if (name == null) name = "";
		
		// Set vars
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Both values are stored as given, so id or name may be null here, unlike the XML constructor,
	 * which turns missing values into empty strings.
	 */
	public Database(String id, String name) {
		// Set vars
		this.id = id;
		this.name = name;
	}
	
	// Get
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	// To string
	
	@Override
	public String toString() {
		return name;
	}
	
	// Hash and equals
	
	@Override
	public int hashCode() {
		return 31 + (id != null ? id.hashCode() : 1);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Database) {
			// A null id equals only another null id, and name never takes part.
			if (id != null) return id.equals(((Database) obj).id);
			else return id == ((Database) obj).id;
		} else {
			return false;
		}
	}

}
