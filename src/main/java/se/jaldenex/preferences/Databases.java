/*
 * Parses a databases element into an ordered list of id-unique Database entries with one selected
 * index. The selection is chosen as for auth servers: the caller's id, then the element's selected
 * attribute, then the first entry. Later the selection can be moved by id or by object, and both
 * lookups compare ids.
 */
package se.jaldenex.preferences;

import java.util.ArrayList;
import java.util.Iterator;

import se.jaldenex.xml.XMLNode;

public class Databases {
	
	public static final String DATABASES_TAG_NAME = "databases";
	
	private static final String SELECTED_ATTRIBUTE_NAME = "selected";
	
	// Vars
	
	private final ArrayList<Database> databases;
	
	/**
	 * Index into databases; -1 when the list is empty, otherwise the constructor leaves it at a
	 * valid index.
	 */
	private int selected;
	
	// Constructors
	
	public Databases(XMLNode databasesNode, String selectedId) {
		// Create databases
		this.databases = new ArrayList<Database>();
		
		// Set selected
		selected = -1;
		
		// Add databases
		if (databasesNode != null) {
			for (int i = 0; i < databasesNode.getNumberOfChildren(); i++) {
				// Check tagname
				XMLNode child = databasesNode.getChild(i);
				String childName = child.getName();
				if (!Database.DATABASE_TAG_NAME.equals(childName)) {
					continue;
				}
				
				// Create database
				Database database = new Database(child);
				
				// Add database if not already added
				if (databases.indexOf(database) == -1) {
					databases.add(database);
				}
			}
			
			// Set selected from selectedId
			if (selectedId != null) {
				int index = 0;
				for (Database database : databases) {
					if (selectedId.equals(database.getId())) {
						selected = index;
						break;
					}
					index++;
				}
			}
			
			// Set selected from node (override from selectedId)
			String selectedIdFromNode = databasesNode.getAttribute(SELECTED_ATTRIBUTE_NAME);
			if (selectedIdFromNode != null) {
				int index = 0;
				for (Database database : databases) {
					if (selectedIdFromNode.equals(database.getId())) {
						selected = index;
						break;
					}
					index++;
				}
			}
			
			// Select the first if not found
			if (selected == -1 && databases.size() != 0) {
				selected = 0;
			}
		}
	}
	
	// Get
	
	public int size() {
		return databases.size();
	}
	
	public Database getSelected() {
		Database database = null;
		if (selected != -1) {
			database = databases.get(selected);
		}
		return database;
	}
	
	/**
	 * A null id or one absent from the list leaves the selection as it was.
	 */
	public void setSelected(String databaseId) {
		if (databaseId != null) {
			int index = 0;
			for (Database d : databases) {
				// Parsed entries never have a null id, since the XML constructor turns a missing
				// id into an empty string.
				if (d.getId().equals(databaseId)) {
					selected = index;
					break;
				}
				index++;
			}
		}
	}
	
	public void setSelected(Database database) {
		if (database != null) {
			int index = 0;
			for (Database d : databases) {
				if (d.getId().equals(database.getId())) {
					selected = index;
					break;
				}
				index++;
			}
		}
	}
	
	/**
	 * Copies the list into a fresh array; the entries are shared, not copied.
	 */
	public Database[] getDatabases() {
		Database[] databaseArray = new Database[databases.size()];
		int i = 0;
		for (Database database : databases) {
			databaseArray[i++] = database;
		}
		return databaseArray;
	}

	// Equals
	
	@Override
	public boolean equals(Object obj) {
		// Equal only with the same size and pairwise equal ids in the same order, so the same
		// databases in a different order are unequal; the selection is ignored.
		if (obj instanceof Databases) {
			Databases d = (Databases) obj;
			if (this.databases.size() == d.databases.size()) {
				boolean equals = true;
				Iterator<Database> it = d.databases.iterator();
				for (Database a : this.databases) {
					equals = equals && a.equals(it.next());
				}
				return equals;
			}
		}
		
		return false;
	}

}
