package se.jaldenex.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A node in an XML tree.
 * 
 * Every node has a name and a value or at least one child node. If the node
 * contains a value it should not have any children and vice versa.
 */

public class XMLNode 
{
    private XMLNode parent = null;
    private String name = null;
    private String value = null;
    /**
     * The two attribute lists are parallel: either both are null or both are set, they have the
     * same length, and the value at index i belongs to the name at index i. The children list
     * stays null until the first child is added.
     */
    private ArrayList<String> attributeNames = null;
    private ArrayList<String> attributeValues = null;
    private ArrayList<XMLNode> children = null;
    
    /**
     * Instantiates a node of type "empty".
     * @see #isEmptyNode() 
     */
    public XMLNode() 
    {
	setName(null);
	setValue(null);
    }
    
    /**
     * Instantiates a node of type "element". (An element node is
     * {@link #isEmptyNode() empty} unless it contains any children.) An
     * element node can be converted either to a {@link #isValueNode() value
     * node} using {@link #setValue(Object) setValue} or to a {@link
     * #isElementNode() non-empty element node} using {@link
     * #addChild(XMLNode) addChild}.
     * 
     * @param nodeName 
     * 	name of node
     * @see #isEmptyNode()
     * @see #isValueNode()
     * @see #isElementNode() 
     */
    public XMLNode(String nodeName) 
    {
	setName(nodeName);
	setValue(null);
    }
    
    /**
     * Instantiates a node of type "value" or (less likely) of type "empty".
     * <p>
     * The value is stored as the result of its {@link Object#toString()
     * toString()} method.
     * <p>
     * It is allowed to instantiate a "value" node with an empty value. This 
     * will make a node of type "empty".
     * <p>
     * A "value" or "empty" node can be converted to an "element" node simply by
     * adding a child node using {@link #addChild(XMLNode) addChild}.
     * 
     * @param nodeName 
     * 	name of node
     * @param nodeValue 
     * 	value
     * @see #isEmptyNode()
     * @see #isValueNode()
     * @see #isElementNode() 
     */
    public XMLNode(String nodeName, Object nodeValue) 
    {
	setName(nodeName);
	setValue(nodeValue);
    }

    private XMLNode(XMLNode copyFrom, XMLNode newParent) 
    {
	// The value is copied even when the source has children; getValue() hides it for as long as
	// the copy has children. Each child copy is built with this node as parent and then appended,
	// so the whole subtree is duplicated and no node is shared with the source.
	this(copyFrom.name, copyFrom.value);
	parent = newParent;
	
	if (copyFrom.attributeNames == null) 
	{
	    attributeNames = null;
	    attributeValues = null;
	} else 
	{
	    // Both attribute lists are copied together so that they stay parallel.
	    attributeNames = new ArrayList<>(copyFrom.attributeNames);
	    attributeValues = new ArrayList<>(copyFrom.attributeValues);
	}
	
	if (copyFrom.children == null) 
	{
	    children = null;
	} else 
	{
	    Iterator<XMLNode> iterator = copyFrom.children.iterator();
	    while (iterator.hasNext()) 
	    {
		addChild(new XMLNode(iterator.next(), this));
	    }
	}
    }
    
    /**
     * Copies name and attributes, and the value if includeValue is set and
     * the source is a value node; no children and no parent.
     */
    private XMLNode(XMLNode copyFrom, boolean includeValue) 
    {
	// The one-argument constructor leaves the value as "", so without includeValue the copy is an
	// empty node carrying only its name and attributes.
	this(copyFrom.name);
	
	parent = null;
	
	// A source with children has no visible value, so nothing is copied for it even when
	// includeValue is set.
	if (includeValue && copyFrom.isValueNode()) 
	{
	    setValue(copyFrom.value);
	}
	
	if (copyFrom.attributeNames == null) 
	{
	    attributeNames = null;
	    attributeValues = null;
	} else 
	{
	    attributeNames = new ArrayList<>(copyFrom.attributeNames);
	    attributeValues = new ArrayList<>(copyFrom.attributeValues);
	}
	
	children = null;
    }
    
    /**
     * This is the root node of a TimeEdit compatible file.
     * <p>
     * The root node is named "timeedit" and carries the attribute "version"
     * set to "2.0".
     * 
     * @return timeedit root node with correct attributes
     */
    public static XMLNode newTimeEditRoot() 
    {
	XMLNode node = new XMLNode("timeedit");
	node.addAttribute("version", "2.0");
	return node;
    }
    
    /**
     * The name of this node.
     * 
     * @return name of node
     */
    public String getName() 
    {
	return name;
    }
    
    /**
     * Sets the name of this node (null sets an empty name).
     * 
     * @param newName 
     * 	the new name of node
     */
    public void setName(String newName) 
    {
	if (newName != null) 
	{
	    name = newName;
	} else 
	{
	    name = "";
	}
    }
        
    /**
     * True if this is an empty node (i.e., one without a value and any
     * children)
     * <p>
     * Empty elements can be created as nodes of type "element" or nodes of
     * type "value" with an empty value.
     * 
     * @see #isValueNode()
     * @see #isElementNode() 
     */
    public boolean isEmptyNode() 
    {
	// A value of "" counts as no value, so setValue("") or setValue(null) makes a childless node
	// empty again.
	if ((value == null || value.equals("")) && getNumberOfChildren() == 0) 
	{
	    return true;
	} else 
	{
	    return false;
	}
    }
    
    /**
     * True if this node has no children (its value may be empty).
     * 
     * 
     * @see #isEmptyNode()
     * @see #isElementNode() 
     */
    public boolean isValueNode() 
    {
	// This is also true for empty nodes. A node with children is never a value node, whatever
	// value it has stored.
	if (getNumberOfChildren() == 0) 
	{
	    return true;
	} else 
	{
	    return false;
	}
    }
    
    /**
     * True if this node is of type "element", i.e., its value is empty or it
     * has any children.
     * 
     * @see #isEmptyNode()
     * @see #isValueNode() 
     */
    public boolean isElementNode() 
    {
	// This is also true for an empty node, since its value is "".
	if (value.equals("") || getNumberOfChildren() != 0) 
	{
	    return true;
	} else 
	{
	    return false;
	}
    }
    
    /**
     * True if this node is root of a node tree, i.e., it has no parent.
     *
     */
    public boolean isRoot() 
    {
	return parent == null;
    }
    
    /**
     * The value of this node.
     * <p>
     * This method does also work for "empty" variables and returns a empty
     * string (not null). Nodes with children also return an empty string.
     * 
     * @return value of this node
     */
    public String getValue() 
    {
	// A node that gained children keeps its stored value, but that value is reported as "" for as
	// long as the children exist.
	if (value != null && isValueNode()) 
	{
	    return value;
	} else {
	    return "";
	}
    }
    
    /**
     * @see #getValue() 
     */
    public int getIntValue() 
    {
	return getIntValue(0);
    }
    
    /**
     * @see #getValue() 
     */
    public int getIntValue(int valueIfNotInt) 
    {
	int result = valueIfNotInt;
	try 
	{
	    // Integer.parseInt does not trim, so " 42" falls back to the default just as "" or "abc"
	    // does. Values outside the int range, such as "3000000000", also fall back.
	    result = Integer.parseInt(getValue());    
	} catch (Exception e) 
	{
	    // not a number: fall back to the given default
	}
	return result;
    }
    
    /**
     * @see #getValue() 
     */
    public long getLongValue() 
    {
	return getLongValue(0L);
    }
    
    /**
     * @see #getValue() 
     */
    public long getLongValue(long valueIfNotLong) 
    {
	long result = valueIfNotLong;
	try 
	{
	    // The full long range is accepted, so "3000000000" parses here, although getIntValue
	    // returns its default for it.
	    result = Long.parseLong(getValue());    
	} catch (Exception e) 
	{
	    // not a number: fall back to the given default
	}
	return result;
    }
    
    /**
     * Sets the value of a node to newValue. This may change the type of this
     * node from "empty" to "value".
     * 
     * @param newValue 
     * 	the new value of node
     */
    public void setValue(Object newValue) 
    {
	if (newValue != null) 
	{
	    // The toString() result is taken at call time, so setValue(3) stores "3". Later changes to
	    // the object are not reflected.
	    value = newValue.toString();
	} else {
	    value = "";
	}
    }
    
    /**
     * The root node of this tree.
     * 
     * @return root node
     * @see #isRoot()
     */
    public XMLNode getRoot() 
    {
	XMLNode node = this;
	while (node.parent != null) 
	{
	    node = node.parent;
	}
	return node;
    }
    
    /**
     * The parent node of this node.
     * 
     * @return parent node or null for a root node
     */
    public XMLNode getParent() 
    {
	return parent;
    }

    private void initAttributes() 
    {
	if (attributeNames == null) 
	{
	    attributeNames = new ArrayList<>();
	    attributeValues = new ArrayList<>();
	}
    }
    
    /**
     * Check if this node has an attribute.
     * 
     * @return true if the attribute is found
     */
    public boolean hasAttribute(String attributeName) 
    {
	if (attributeNames != null) 
	{
	    return (attributeNames.indexOf(attributeName) != -1);
	} else 
	{
	    return false;
	}
    }
    
    /**
     * Check if this node has an attribute with a certain value.
     * 
     * @return true if the attribute is found
     */
    public boolean hasAttribute(String attributeName, String attributeValue) 
    {
	if (attributeNames != null) 
	{
	    int index = attributeNames.indexOf(attributeName);
	    if (index != -1) 
	    {
		return attributeValue.equals(attributeValues.get(index));
	    }
	}
	return false;
    }
    
    /**
     * Returns the value of an attribute.
     * 
     * @return attribute value or null if not found
     */
    public String getAttribute(String attributeName) 
    {
	if (attributeNames != null) 
	{
	    int index = attributeNames.indexOf(attributeName);
	    if (index != -1) 
	    {
		return attributeValues.get(index);
	    }
	}
	return null;
    }

    /**
     * @see #getAttribute(String) 
     */
    public int getIntAttribute(String attributeName) 
    {
	return getIntAttribute(attributeName, 0);
    }

    /**
     * @see #getAttribute(String) 
     */
    public int getIntAttribute(String attributeName, int valueIfNotFound) 
    {
	try 
	{
	    // A missing attribute makes getAttribute return null, which parseInt rejects with
	    // NumberFormatException. Missing and malformed attributes therefore both yield
	    // valueIfNotFound.
	    return Integer.parseInt(getAttribute(attributeName));
	} catch (Exception e) 
	{
	    // missing or not a number: fall back to the given default
	}
	return valueIfNotFound;
    }

    /**
     * @see #getAttribute(String) 
     */
    public long getLongAttribute(String attributeName) 
    {
	return getLongAttribute(attributeName, 0L);
    }

    /**
     * @see #getAttribute(String) 
     */
    public long getLongAttribute(String attributeName, long valueIfNotFound) 
    {
	try 
	{
	    return Long.parseLong(getAttribute(attributeName));
	} catch (Exception e) 
	{
	    // missing or not a number: fall back to the given default
	}
	return valueIfNotFound;
    }
    

    /**
     * Adds an attribute (or overwrites an existing) to this node.
     * 
     * @return true if the attribute existed before, otherwise false; also
     * false if attributeName is null or empty ("")
     */
    public boolean addAttribute(String attributeName, Object attributeValue) 
    {
	boolean result = false;
	// A null or empty name is ignored, and a null value is stored as "". Values are stored as
	// their toString() result, so addAttribute("n", 5) stores "5".
	if (attributeName != null && !attributeName.equals("")) 
	{
	    initAttributes();
	    
	    if (attributeValue == null) 
	    {
		attributeValue = "";
	    }
	    
	    // An existing name keeps its position and only its value is replaced. A new name is
	    // appended, so attributes are written in the order in which they were first added.
	    int index = attributeNames.indexOf(attributeName);
	    if (index != -1) 
	    {
		attributeValues.set(index, attributeValue.toString());
		result = true;
	    } else 
	    {
		attributeNames.add(attributeName);
		attributeValues.add(attributeValue.toString());
	    }
	}
	return result;
    }

    /**
     * Removes the attribute with the name <code>attributeName</code>.
     * 
     * @return true on success (i.e., the attribute has previously existed)
     */
    public boolean removeAttribute(String attributeName) 
    {
	if (attributeNames != null) 
	{
	    int index = attributeNames.indexOf(attributeName);
	    if (index != -1) 
	    {
		attributeNames.remove(index);
		attributeValues.remove(index);
		return true;
	    }
	}
	return false;
    }
    
    /**
     * The number of attributes which are associated with this node.
     * 
     * @return count of attributes
     */
    public int getNumberOfAttributes() 
    {
	if (attributeNames != null) 
	{
	    return attributeNames.size();
	} else 
	{
	    return 0;
	}
    }
    
    /**
     * The name of the n-th attribute <code>index</code> attached to this node.
     * 
     * @return n-th attribute name or null if <code>index</code> is out of range
     */
    public String getAttributeName(int index) 
    {
	if (attributeNames != null) 
	{
	    if (index >= 0 && index < attributeNames.size()) 
	    {
		return attributeNames.get(index);
	    } 
	}
	return null;
    }
    
    /**
     * The value of the n-th attribute <code>index</code> attached to this node.
     * 
     * @return n-th attribute value or null if <code>index</code> is out of range
     */
    public String getAttributeValue(int index) 
    {
	if (attributeValues != null) 
	{
	    if (index >= 0 && index < attributeValues.size()) 
	    {
		return attributeValues.get(index);
	    } 
	}
	return null;
    }
    
    private void initChildren() 
    {
	if (children == null) 
	{
	    children = new ArrayList<>();
	}
    }
    
    /**
     * Inserts a child to this node.
     * 
     * @param position 
     * 	index of position where child is inserted
     * @param newChild 
     * 	child node
     * @see #addChild(XMLNode) addChild
     */
    public void insertChild(int position, XMLNode newChild) 
    {
	initChildren();
	// A position at or beyond the end appends the child. A negative position reaches
	// ArrayList.add, which throws IndexOutOfBoundsException.
	if (position < children.size()) 
	{
	    children.add(position, newChild);
	} else 
	{
	    children.add(newChild);
	}
	
	newChild.parent = this;
    }
    
    /**
     * Adds a child to this node.
     * 
     * @param newChild 
     * 	child node
     */
    public void addChild(XMLNode newChild) 
    {
	insertChild(getNumberOfChildren(), newChild);
    }
    
    /**
     * Adds a new child to this node.
     * <p>
     * This is a shortcut for<br> <code>addChild(new
     * XMLNode(childName))</code>
     * 
     * @return the newly created and added child node
     * @see #addChild(XMLNode) addChild
     */
    public XMLNode addChild(String childName) 
    {
	XMLNode newChild = new XMLNode(childName);
	addChild(newChild);
	return newChild;
    }
    
    /**
     * Adds a new child to this node.
     * <p>
     * This is a shortcut for<br> <code>addChild(new
     * XMLNode(childName, childValue))</code>
     * 
     * @return the newly created and added child node
     * @see #addChild(XMLNode) addChild
     */
    public XMLNode addChild(String childName, Object childValue) 
    {
	XMLNode newChild = new XMLNode(childName, childValue);
	addChild(newChild);
	return newChild;
    }
    
    /**
     * True if there are children attached to this node.
     * 
     */
    public boolean hasChildren() 
    {
	return (getNumberOfChildren() != 0);
    }
    
    /**
     * The number of children which are attached to this node.
     * 
     * @return count of children
     */
    public int getNumberOfChildren() 
    {
	if (children != null) 
	{
	    return children.size();
	} else 
	{
	    return 0;
	}
    }
    
    /**
     * The n-th child <code>index</code> attached to this node.
     * 
     * @return n-th child or null if <code>index</code> is out of range
     */
    public XMLNode getChild(int index) 
    {
	if (children != null) 
	{
	    if (index >= 0 && index < children.size()) 
	    {
		return children.get(index);
	    }
	} 
	return null;
    }
    
    /**
     * The first child of this node.
     * 
     * @return first child node or null if there are no children
     */
    public XMLNode getFirstChild() 
    {
	if (children == null || children.size() == 0) 
	{
	    return null;
	} else 
	{
	    return children.get(0);
	}
    }
    
    /**
     * The last child of this node.
     * 
     * @return last child node or null if there are no children
     */
    public XMLNode getLastChild() 
    {
	if (children == null || children.size() == 0) 
	{
	    return null;
	} else 
	{
	    return children.get(children.size() - 1);
	}
    }
    
    /**
     * The next child node of the parent node.
     * 
     * @return next child node or null if this was the last node or root node
     * @see #getPreviousChild
     */
    public XMLNode getNextChild() 
    {
	XMLNode result = null;
	if (parent != null) 
	{
	    // -1 means the parent link points to a node that no longer lists this one; the result is
	    // then null.
	    int index = parent.indexOfChild(this);
	    if (index != -1) 
	    {
		// Past the last child, getChild returns null, so the last child has no next child.
		result = parent.getChild(index + 1);
	    }
	}
	return result;
    }
    

    /**
     * The previous child node of the parent node.
     * 
     * @return previous child node or null if this was the first node or root
     * node
     * @see #getNextChild
     */
    public XMLNode getPreviousChild() 
    {
	XMLNode result = null;
	if (parent != null) 
	{
	    int index = parent.indexOfChild(this);
	    if (index != -1) 
	    {
		// For the first child, getChild(-1) falls outside the range check and returns null.
		result = parent.getChild(index - 1);
	    }
	}
	return result;
    }
    
    /**
     * True if the parent node exists and node is first child.
     * 
     */
    public boolean isFirstChild() 
    {
	boolean result = false;
	if (parent != null) 
	{
	    result = parent.indexOfChild(this) == 0;
	}
	return result;
    }
    
    /**
     * True if the parent node exists and node is last child.
     * 
     */
    public boolean isLastChild() 
    {
	boolean result = false;
	if (parent != null) 
	{
	    result = 
		parent.indexOfChild(this) == parent.getNumberOfChildren()-1;
	}
	return result;
    }
    
    /**
     * The children of this node as ArrayList of XMLNodes.
     * <p>
     * Modifying this ArrayList has no effect on this node; its elements are
     * the child nodes themselves.
     * 
     * @see #getChild(int)
     * @see #getFirstChild() 
     * @see #getLastChild() 
     */
    public ArrayList<XMLNode> getChildren() 
    {
	ArrayList<XMLNode> newChildren = new ArrayList<>();
	if (children != null) 
	 {
	    Iterator<XMLNode> iterator = children.iterator();
	    while (iterator.hasNext()) 
	     {
		newChildren.add(iterator.next());
	    }
	}
	return newChildren;
    }
    
    private int indexOfChild(XMLNode searchNode) 
    {
	if (children != null) 
	{
	    int index = 0;
	    Iterator<XMLNode> iterator = children.iterator();
	    while (iterator.hasNext()) 
	    {
		// Identity is used here, not equals(). equals() compares by content, so two siblings with
		// the same name, attributes and value would be indistinguishable, and the wrong position
		// could be returned.
		if (searchNode == iterator.next()) 
		{
		    return index;
		}
		index += 1;
	    }
	}
	
	return -1;
    }
    
    /**
     * Removes this node from its parent. Its own children stay attached to
     * it.
     *
     * @return true if this node had a parent
     */
    public boolean remove() 
    {
	if (parent != null) 
	{
	    int index = parent.indexOfChild(this);
	    if (index != -1) 
	    {
		// Removal is by index rather than by object, because ArrayList.remove(Object) matches with
		// equals() and could take out an equal sibling that stands earlier in the list.
		parent.children.remove(index);
	    }
	    parent = null;
	    return true;
	}
	return false;
    }
    
    /**
     * True if there is a child with the given name.
     * 
     */
    public boolean hasChild(String childName) 
    {
	return (findChild(childName) != null);
    }

    /**
     * True if there is a child with the given name and attribute.
     * 
     */
    public boolean hasChild(String childName, String attributeName) 
    {
	return (findChild(childName, attributeName) != null);
    }

    /**
     * True if there is a child with the given name, attribute and attribute 
	 * value.
     * 
     */
    public boolean hasChild(
	    String childName, 
	    String attributeName, 
	    Object attributeValue) 
    {
	return (findChild(childName, attributeName, attributeValue) != null);
    }
    
    /**
     * Finds the child with a given name.
     * <p>
     * If there are several nodes in the XML tree which have the same name the
     * <code>find</code> methods return the first one in the current set of
     * children.
     * 
     * @return the first matching node or null
     * @see #findChildren(String) findChildren
     * @see #findChild(String, String) findChild
     * @see #findChild(String, String, Object) findChild
     */
    public XMLNode findChild(String childName) 
    {
	return findChild(childName, null, null);
    }

    /**
     * Finds the child with a given name and attribute.
     * <p>
     * If there are several nodes in the XML tree which have the same name the
     * <code>find</code> methods return the first one in the current set of
     * children.
     * 
     * @return the first matching node or null
     * @see #findChildren(String) findChildren
     * @see #findChild(String, String) findChild
     * @see #findChild(String, String, Object) findChild
     */
    public XMLNode findChild(String childName, String attributeName) 
    {
	return findChild(childName, attributeName, null);
    }

    /**
     * If attributeName is null then the child is returned which is equal to
     * the first child found using {@link #findChild(String) findChild}. 
     * Otherwise it is the child with the given name and attribute.
     * <p>
     * If the attribute value is null then any value of the attribute
     * matches.
     * <p>
     * If there are several nodes in the XML tree which have the same name the
     * <code>find</code> methods return the first one in the current set of
     * children.
     * 
     * @see #findChild(String) findChild
     * @see #findChild(String, String) findChild
     * @see #findChild(String, String, Object) findChild
     * @see #findChildren(String) findChildren
     * @see #findChildren(String, String) findChildren
     * @see #findChildren(String, String, Object) findChildren
     */
    public XMLNode findChild(
	    String childName, 
	    String attributeName, 
	    Object attributeValue) 
    {
	XMLNode result = null;
	if (children != null) 
	{
	    XMLNode child;
	    Iterator<XMLNode> iterator = children.iterator();
	    while (iterator.hasNext()) 
	    {
		child = iterator.next();
		// childName must not be null. Attribute values are compared through toString(), so
		// findChild("x", "id", 5) matches id="5". A child that lacks the attribute never matches,
		// even when attributeValue is null.
		if (childName.equals(child.getName())) 
		{
		    if (attributeName == null) 
		    {
			result = child;
			break;
		    } else 
		    {
			String childAttributeValue = 
			    child.getAttribute(attributeName);
			if (childAttributeValue != null &&
				(attributeValue == null ||
				attributeValue.toString().equals(
				    childAttributeValue))) 
			{
				result = child;
				break;
			}
		    }
		}
	    }
	}
	return result;
    }
    
    /** 
     * Finds child nodes with a given name.
     * <p>
     * The parent node is not included in the search.
     * <p>
     * The order of the nodes corresponds to that in the XML file.
     * 
     * @return the matching nodes, possibly an empty list
     * @see #findChild(String) findChild
     * @see #findChild(String, String) findChild
     * @see #findChild(String, String, Object) findChild
     */
    public ArrayList<XMLNode> findChildren(String childName) 
    {
	return findChildren(childName, null, null);
    }

    /** 
     * Finds child nodes with a given name and attribute.
     * <p>
     * The parent node is not included in the search.
     * <p>
     * The order of the nodes corresponds to that in the XML file.
     * 
     * @return the matching nodes, possibly an empty list
     * @see #findChild(String) findChild
     * @see #findChild(String, String) findChild
     * @see #findChild(String, String, Object) findChild
     */
    public ArrayList<XMLNode> findChildren(String childName, 
	    String attributeName) 
    {
	return findChildren(childName, attributeName, null);
    }

    /**
     * Finds child nodes with a given name and attribute value.
     * <p>
     * The parent node is not included in the search.
     * <p>
     * If the attribute is null then the attributeValue is not searched for.
     * <p>
     * If the attributeValue is null then any value of the attribute matches.
     * <p>
     * The order of the nodes corresponds to that in the XML file.
     * 
     * @return the matching nodes, possibly an empty list
     * @see #findChild(String) findChild
     * @see #findChild(String, String) findChild
     * @see #findChild(String, String, Object) findChild
     */
    public ArrayList<XMLNode> findChildren(
	    String childName, 
	    String attributeName, 
	    Object attributeValue) 
    {
	ArrayList<XMLNode> results = new ArrayList<>();
	if (children != null) 
	{
	    XMLNode child;
	    Iterator<XMLNode> iterator = children.iterator();
	    while (iterator.hasNext()) 
	    {
		child = iterator.next();
		// The matching rules are the same as in findChild, but every match is collected, in child
		// order, instead of stopping at the first.
		if (childName.equals(child.getName())) 
		{
		    if (attributeName == null) 
		    {
			results.add(child);
		    } else 
		    {
			String childAttributeValue = 
			    child.getAttribute(attributeName);
			if (childAttributeValue != null &&
				(attributeValue == null ||
				attributeValue.toString().equals(childAttributeValue))) 
			{
			    results.add(child);
			}
		    }
		}
	    }
	}
	return results;
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String) findChild
     * @see #getValue() getValue
     */
    public String findChildValue(String childName) 
    {
	return findChildValue(childName, null, null);
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String, String) findChild
     * @see #getValue() getValue
     */
    public String findChildValue(String childName, String attributeName) 
    {
	return findChildValue(childName, attributeName, null);
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String, String, Object) findChild
     * @see #getValue() getValue
     */
    public String findChildValue(String childName, String attributeName,
	    Object attributeValue) 
    {
	XMLNode childNode = findChild(childName, attributeName, attributeValue);
	if (childNode != null) 
	{
	    return childNode.getValue();
	} else 
	{
	    return null;
	}
    }
	    
    /** Finds the value of a child node.
     * @see #findChild(String) findChild
     * @see #getValue() getValue
     */
    public int findChildIntValue(String childName) 
    {
	return findChildIntValue(childName, null, null);
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String, String) findChild
     * @see #getValue() getValue
     */
    public int findChildIntValue(String childName, String attributeName) 
    {
	return findChildIntValue(childName, attributeName, null);
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String, String, Object) findChild
     * @see #getValue() getValue
     */
    public int findChildIntValue(
	    String childName, 
	    String attributeName,
	    Object attributeValue) 
    {
	try 
	{
	    // If no child matches, the value is null and the result is 0, the same as for a child
	    // whose value is not a number.
	    return Integer.parseInt(
		    findChildValue(childName, attributeName, attributeValue));
	} catch (Exception e) 
	{
	    return 0;
	}
    }
	    
    /** Finds the value of a child node.
     * @see #findChild(String) findChild
     * @see #getValue() getValue
     */
    public long findChildLongValue(String childName) 
    {
	return findChildLongValue(childName, null, null);
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String, String) findChild
     * @see #getValue() getValue
     */
    public long findChildLongValue(String childName, String attributeName) 
    {
	return findChildLongValue(childName, attributeName, null);
    }
    
    /** Finds the value of a child node.
     * @see #findChild(String, String, Object) findChild
     * @see #getValue() getValue
     */
    public long findChildLongValue(String childName, String attributeName,
	    Object attributeValue) 
    {
	try 
	{
	    return Long.parseLong(
		    findChildValue(childName, attributeName, attributeValue));
	} catch (Exception e) 
	{
	    return 0L;
	}
    }
	    
    /**
     * True if this sub tree is contained in the tree of otherNode.
     * <p>
     * Current parent nodes or parents of otherNode have no effect.
     * 
     * @return true if it is a subtree
     * @see #equals(Object) equals
     */
    public boolean isSubTreeOf(XMLNode otherNode) 
    {
	if (otherNode == null) 
	{
	    return false;
	}
	
	boolean result = true;
	
	result &= name.equals(otherNode.name);
	if (attributeNames == null || attributeNames.size() == 0) 
	{
	    result &= 
		(otherNode.attributeNames == null || 
		 otherNode.attributeNames.size() == 0);
	} else 
	{
	    // Unlike equals(), this compares the attribute lists in order, so a="1" b="2" does not
	    // match b="2" a="1".
	    result &= 
		attributeNames.equals(otherNode.attributeNames) &&
		attributeValues.equals(otherNode.attributeValues);
	}
	
	if (result) 
	{
	    if (isEmptyNode()) 
	    {
		result &= otherNode.isEmptyNode() || otherNode.isElementNode();
	    }
	    
	    else if (isValueNode()) 
	    {
		result &= 
		    otherNode.isValueNode() &&
		    value.equals(otherNode.value);
	    } else if (isElementNode()) 
	    {
		result &= 
		    otherNode.isElementNode() &&
		    children.size() == otherNode.getNumberOfChildren();
		
		if (result) 
		{
		    Iterator<XMLNode> itC;
		    itC = otherNode.children.iterator();
		    
		    XMLNode child;
		    // Children are paired by position with the other node's children. Once one pair fails,
		    // the remaining pairs are not compared.
		    for (Iterator<XMLNode> it = children.iterator(); 
			    it.hasNext();) 
		    {
			child = it.next();
			if (result) 
			{
			    result &= child.isSubTreeOf(itC.next());
			} else 
			{
			    // do nothing;
			}
		    }
		}
	    } else 
	    {
		result = false;
	    }
	} else 
	{
	    // do nothing
	}
	
	return result;
    }
    
    /** Compares based on value.
     */
    @Override
    public boolean equals(Object otherNode) 
    {
	if (otherNode instanceof XMLNode) 
	{
	    XMLNode node = (XMLNode) otherNode;
	    boolean result = true;
	    
	    result &= name.equals(node.name);
	    // A null list and an empty list are treated alike. Removing the last attribute leaves an
	    // empty list, while a node that never had attributes keeps null.
	    if (attributeNames == null || node.attributeNames == null) 
	    {
		result &= 
		    (attributeNames == null || attributeNames.size() == 0) &&
		    (node.attributeNames == null || 
		     node.attributeNames.size() == 0);
	    } else 
	    {
		result &= attributeNames.size() == node.attributeNames.size();
		if (result) 
		{
		    int index;
		    Iterator<String> itAttributeValues = 
			attributeValues.iterator();
		    // Attribute order does not matter here, because each name is looked up in the other
		    // node's list. For example, a="1" b="2" equals b="2" a="1". The sizes must still
		    // match.
		    for (Iterator<String> itAttributeNames = 
			 attributeNames.iterator();
			    itAttributeNames.hasNext();) 
		    {
			String   attributeName = 
			    itAttributeNames.next();
			String   attributeValue = 
			    itAttributeValues.next();
			index = node.attributeNames.indexOf(attributeName);
			result &= 
			    index != -1 &&
			    attributeValue.equals(
				node.attributeValues.get(index));
		    }
		}
	    }
	    
	    if (result) 
	    {
		// Empty must be tested before value. Every node without children counts as a value node,
		// and a node whose value is "" also counts as an element node. The three predicates
		// overlap, and only this order keeps the empty case separate.
		if (isEmptyNode()) 
		{
		    result &= node.isEmptyNode();
		} else if (isValueNode()) 
		{
		    result &= 
			node.isValueNode() &&
			value.equals(node.value);
		} else if (isElementNode()) 
		{
		    // ArrayList.equals calls equals() on each pair of children in order. Children are
		    // therefore compared recursively, and their order matters. Parents are never compared.
		    result &= children.equals(node.children);
		} else 
		{
		    result = false;
		}
	    } else 
	    {
		// do nothing
	    }
	    
	    return result;
	} else 
	{
	    return false;
	}
    }
    
    /**
     * Get a copy of this node which includes all children and attributes.
     * 
     * @see #free()
     */
    public XMLNode copy() 
    {
	// The copy has no parent, so it is a root even when this node is not.
	return new XMLNode(this, (XMLNode) null);
    }
    
    /**
     * Get a copy of this node which includes all attributes and, if
     * includeValue is set, the value, but no children. The resulting node
     * can be modified independently.
     * 
     * @see #free()
     */
    public XMLNode copyNode(boolean includeValue)
    {
	return new XMLNode(this, includeValue);
    }
    
    /**
     * Get a copy of a part of this node with only depth many children below.
     * 
     * @see #free()
     */
    public XMLNode copyPartial(int depth)
    {
	// A negative depth yields null rather than a node.
	if (depth < 0)
	    return null;
	
	// Depth 0 gives this node with its attributes and value but no children. Depth 1 adds copies
	// of the direct children, each cut off at depth 0, and so on. For example, copyPartial(1) on a
	// node with three children yields that node plus three childless copies.
	XMLNode result = new XMLNode(this, true);
	if (depth != 0)
	    if (children != null)
		for (XMLNode i : children)
		    result.addChild(i.copyPartial(depth - 1));
	return result;
    }
    
    /** 
     * Return a stringified representation of this node using the {@link
     * XMLParser#toString(XMLNode)} method.
     * 
     */
    @Override
    public String toString() 
    {
	return XMLParser.toString(this);
    }

    /**
     * Deletes all data contained in this node and children and removes this
     * node from the tree structure.
     * 
     * WARNING: If you access this node or any of its children after freeing
     * NullPointerExceptions will occur.
     */
    public void free() 
    {
	name = null;
	value = null;
	
	if (attributeNames != null)
	{
	    attributeNames.clear();
	    attributeNames = null;
	}
	if (attributeValues != null)
	{
	    attributeValues.clear();
	    attributeValues = null;
	}
	
	// The node is detached from its parent by index, for the same reason as in remove().
	if (parent != null)
	{
	    int index = parent.indexOfChild(this);
	    if (index != -1) 
		parent.children.remove(index);
	    parent = null;
	}
	
	if (children != null) 
	{
	    // Each child's parent link is cleared before child.free() runs, so the child skips its own
	    // detach step. It therefore does not remove itself from this list while the loop is still
	    // iterating over it, which would otherwise fail with a ConcurrentModificationException.
	    for (XMLNode child : children)
	    {
		child.parent = null;
		child.free();
	    }
	    
	    children.clear();
	    children = null;
	}
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
	free();
	super.finalize();
    }
	
    /**
     * Used by the Parser to add attributes one by one, minimizing the memory
     * overhead.
     */
    void parserAddAttribute(String attributeName, String attributeValue) 
    {
	// Unlike addAttribute, this neither looks up an existing name nor replaces a null value.
	initAttributes();
	attributeNames.add(attributeName);
	attributeValues.add(attributeValue);
    }
    
    /**
     * Used by the Parser to get a direct reference to the attribute names
     */
    ArrayList<String> parserGetAttributeNames() 
    {
	// This returns the live list, possibly null. Changes made through it alter this node, and the
	// names and values lists must keep the same length.
	return attributeNames;
    }
    
    /**
     * Used by the Parser to get a direct reference to the attribute values
     */
    ArrayList<String> parserGetAttributeValues() 
    {
	return attributeValues;
    }
    
    /**
     * Used by the Parser to get a direct reference to the children
     */
    ArrayList<XMLNode> parserGetChildren() 
    {
	// This returns the live list. It is null when no child was ever added, and an empty list once
	// all children have been removed.
	return children;
    }
}
