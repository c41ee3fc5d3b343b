/*
 * Reads typed values from XMLNode attributes for the dynamic components, builds and compares the
 * small XML nodes they send back, and wraps a few date and Swing helpers. Every attribute getter
 * goes through the private helpers getString, getInt, getBoolean, getInts and getChoice, so the
 * handling of null nodes and defaults lives in one place. The class keeps no mutable state. Its
 * only fields are constant keyword tables for getChoice, and it cannot be instantiated.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.ScrollPaneConstants;

import se.jaldenex.calwindow.calendar.table.CalendarTableModel;
import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.xml.XMLNode;

/**
 * Static helpers for the dynamic components: attribute getters, XML building and comparison,
 * and a few Swing helpers.
 * <p>
 * Every getter accepts a null node. A null node, a missing attribute or a value that does not
 * parse gives the default argument; getters without one give null, false or 0, except getId and
 * getMaximumPopupMenuItemsTitle, which give "". Booleans are "1"/"0" as the client writes them:
 * any nonzero number is true, and "true"/"false" are accepted too. Lists of numbers are separated
 * by spaces, lists of ids by ";" (as in the submit attribute).
 */
public final class DynamicUtilities{
	/**
	 * Order matters: getChoice maps the keyword at index i to the i-th value the caller passes.
	 * Only the getters that pass four values can reach "fill".
	 */
	private static final String[] HORIZONTAL = {"left", "center", "right", "fill"};
	/**
	 * The vertical keywords follow the same scheme; "fill" is accepted only through
	 * getVerticalAlignment.
	 */
	private static final String[] VERTICAL = {"top", "center", "bottom", "fill"};
	/** Scroll-bar codes in the order never, as needed, always (DynamicListView: 0 never, 1 always, 2 as needed). */
	private static final String[] SCROLL = {"0", "2", "1"};

	/**
	 * The constructor is private, so the class is used only through its static methods.
	 */
	private DynamicUtilities(){
	}

	// ---------- Attribute access

	private static String getString(final XMLNode node, final String name, final String defaultValue){
		// This null check lets every public getter accept a null node. An attribute that is
		// present but empty comes back as "" and is not replaced by the default.
		final String value = (node != null) ? node.getAttribute(name) : null;
		return (value != null) ? value : defaultValue;
	}

	private static int getInt(final XMLNode node, final String name, final int defaultValue){
		// Parsing and the fallback are left to XMLNode.getIntAttribute, which gets the same
		// default.
		return (node != null) ? node.getIntAttribute(name, defaultValue) : defaultValue;
	}

	/**
	 * The one boolean rule: null when missing or unparsable.
	 */
	private static Boolean getBoolean(final XMLNode node, final String name){
		final String value = getString(node, name, null);
		if (value == null){
			return null;
		}
		// Case-insensitive, so "TRUE" and "False" work; Boolean.valueOf also ignores case.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
			return Boolean.valueOf(value);
		}
		try{
			// Any integer that parses counts: "1" and "-3" give true and "0" gives false. Values
			// such as "yes" or "1.0" do not parse and give null.
			return Boolean.valueOf(Integer.parseInt(value) != 0);
		}catch (final NumberFormatException e){
			return null;
		}
	}

	private static boolean getBoolean(final XMLNode node, final String name, final boolean defaultValue){
		final Boolean value = getBoolean(node, name);
		// The three-state result falls back to defaultValue only when it is null.
		return (value != null) ? value.booleanValue() : defaultValue;
	}

	/**
	 * ";"-separated ids, null when missing or empty.
	 */
	private static String[] getStrings(final XMLNode node, final String name){
		final String value = getString(node, name, "");
		// split keeps inner empty entries and drops trailing ones, and entries are not trimmed.
		// For example, "a;;b" gives {"a", "", "b"}, "a;b;" gives {"a", "b"} and "a; b" gives {"a",
		// " b"}.
		return value.equals("") ? null : value.split(";");
	}

	/**
	 * Space-separated numbers; an entry that does not parse becomes defaultElement.
	 */
	private static int[] getInts(final XMLNode node, final String name, final int defaultElement, final int[] defaultValue){
		// Trimming first stops a leading blank from producing an empty first entry after the
		// split. A value of only blanks returns defaultValue.
		final String value = getString(node, name, "").trim();
		if (value.equals("")){
			return defaultValue;
		}
		final String[] parts = value.split("\\s+");
		final int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++){
			try{
				result[i] = Integer.parseInt(parts[i]);
			}catch (final NumberFormatException e){
				// A bad entry keeps its position, so later indexes do not shift. For example, "4 x
				// 8" with defaultElement 0 gives {4, 0, 8}.
				result[i] = defaultElement;
			}
		}
		return result;
	}

	/**
	 * Maps the keyword at position i of choices to values[i].
	 */
	private static int getChoice(final XMLNode node, final String name, final String[] choices, final int[] values, final int defaultValue){
		// indexOf(null) finds nothing in the keyword tables, so a missing attribute gives -1 and
		// then the default. Matching is exact and case-sensitive, so "Left" does not match.
		final int index = Arrays.asList(choices).indexOf(getString(node, name, null));
		// The upper bound handles a keyword table longer than values. With HORIZONTAL and three
		// values, "fill" is index 3 and gives defaultValue.
		return (index >= 0 && index < values.length) ? values[index] : defaultValue;
	}

	// ---------- Identity, tag and id

	public static String getId(final XMLNode node){
		// A missing id gives "" rather than null, so callers can call equals on the result
		// directly.
		return getString(node, "id", "");
	}

	public static boolean compareTag(final String tagName, final XMLNode node){
		// Returns false for a null node or a null tag instead of throwing.
		return node != null && tagName != null && tagName.equals(node.getName());
	}

	/**
	 * A null id matches a node without id.
	 */
	public static boolean compareTagAndId(final String tagName, final String id, final XMLNode node){
		// Both sides are turned into "" when absent, so a null id, a missing id attribute and
		// id="" all match one another.
		return compareTag(tagName, node) && getId(node).equals((id != null) ? id : "");
	}

	public static String[] getGroups(final XMLNode node){
		return getStrings(node, "groups");
	}

	public static String getButtonGroup(final XMLNode node){
		return getString(node, "buttongroup", null);
	}

	public static String getSelectedId(final XMLNode node){
		return getString(node, "selectedid", null);
	}

	public static String[] getDropables(final XMLNode node){
		return getStrings(node, "dropables");
	}

	// ---------- XML building and comparison

	/**
	 * A null id gives a node without id.
	 */
	public static XMLNode createNode(final String tagName, final String id){
		final XMLNode node = new XMLNode(tagName);
		addId(node, id);
		return node;
	}

	public static XMLNode createChild(final XMLNode parent, final String tagName, final String id){
		final XMLNode child = createNode(tagName, id);
		// The child is attached before it is returned, so callers can keep filling it in place.
		parent.addChild(child);
		return child;
	}

	public static void addId(final XMLNode node, final String id){
		if (id != null){
			node.addAttribute("id", id);
		}
	}

	public static void addIndex(final XMLNode node, final int index){
		node.addAttribute("index", index);
	}

	public static void addRow(final XMLNode node, final int row){
		node.addAttribute("row", row);
	}

	public static void addMinRow(final XMLNode node, final int minRow){
		node.addAttribute("minrow", minRow);
	}

	public static void addMaxRow(final XMLNode node, final int maxRow){
		node.addAttribute("maxrow", maxRow);
	}

	public static void addVisibleRows(final XMLNode node, final int visibleRows){
		node.addAttribute("visiblerows", visibleRows);
	}

	public static void addFirstVisibleRow(final XMLNode node, final int firstVisibleRow){
		node.addAttribute("first_visible_row", firstVisibleRow);
	}

	public static void addDstRow(final XMLNode node, final int dstRow){
		node.addAttribute("dstrow", dstRow);
	}

	/**
	 * Adds a copy, as the drag XML is still held by its source.
	 */
	public static void addDragSrc(final XMLNode node, final XMLNode dragSrc){
		node.addChild(dragSrc.copy());
	}

	public static void addChild(final XMLNode parent, final XMLNode child){
		parent.addChild(child);
	}

	/**
	 * A detached node with the same tag, those of the named attributes that exist, the text value
	 * if includeValue is set, and no children.
	 */
	public static XMLNode copyXML(final XMLNode node, final boolean includeValue, final String... attributeNames){
		// The copy starts with no children, so isSubset checks only its tag and attributes.
		// DynamicFlowPaneComponent uses this to compare just the tag and the id.
		final XMLNode copy = new XMLNode(node.getName());
		if (includeValue && node.isValueNode()){
			copy.setValue(node.getValue());
		}
		for (final String name : attributeNames){
			// Only attributes that node actually has are copied. A missing id stays missing
			// instead of becoming an empty attribute, so isSubset will not demand one later.
			if (node.hasAttribute(name)){
				copy.addAttribute(name, node.getAttribute(name));
			}
		}
		return copy;
	}

	/**
	 * True when node has the tag of subset, every attribute of subset with the same value, and
	 * each child of subset is a subset of the child of node at the same position. Node may have
	 * more attributes and children.
	 */
	public static boolean isSubset(final XMLNode subset, final XMLNode node){
		if (!compareTag(subset.getName(), node)){
			return false;
		}
		for (int i = 0; i < subset.getNumberOfAttributes(); i++){
			// Compared from the subset's side, so an attribute missing from node (null) fails the
			// match. For example, flowpane id="a" matches flowpane id="a" width="3" but not a
			// flowpane without an id.
			if (!subset.getAttributeValue(i).equals(node.getAttribute(subset.getAttributeName(i)))){
				return false;
			}
		}
		for (int i = 0; i < subset.getNumberOfChildren(); i++){
			// Children are paired by position, not by tag or id, so the same children in a
			// different order do not match.
			if (!isSubset(subset.getChild(i), node.getChild(i))){
				return false;
			}
		}
		return true;
	}

	// ---------- String attributes

	public static String getTitle(final XMLNode node){
		return getString(node, "title", null);
	}

	public static String getTitle(final XMLNode node, final String defaultValue){
		return getString(node, "title", defaultValue);
	}

	public static String getToolTip(final XMLNode node){
		return getString(node, "tooltip", null);
	}

	public static String getExtraTitle(final XMLNode node){
		return getString(node, "extratitle", null);
	}

	public static String getValue(final XMLNode node){
		return getString(node, "value", null);
	}

	public static String getValue(final XMLNode node, final String defaultValue){
		return getString(node, "value", defaultValue);
	}

	public static String getInfoMessage(final XMLNode node){
		return getString(node, "infomessage", null);
	}

	public static String getSlowMessage(final XMLNode node){
		return getString(node, "slow", null);
	}

	public static String getSlowTitle(final XMLNode node){
		return getString(node, "slowtitle", null);
	}

	public static String getImage(final XMLNode node){
		return getString(node, "image", null);
	}

	public static String getImageDisabled(final XMLNode node){
		return getString(node, "imagedisabled", null);
	}

	public static String getImageName(final XMLNode node){
		return getString(node, "imagename", null);
	}

	public static Object getImageKind(final XMLNode node){
		return getString(node, "imagekind", null);
	}

	public static String[] getImageIds(final XMLNode node){
		return getStrings(node, "imageids");
	}

	public static String getURL(final XMLNode node, final String defaultValue){
		return getString(node, "url", defaultValue);
	}

	public static String getEmail(final XMLNode node, final String defaultValue){
		return getString(node, "email", defaultValue);
	}

	public static String getDialogTitle(final XMLNode node, final String defaultValue){
		return getString(node, "dialogtitle", defaultValue);
	}

	public static String getExtensions(final XMLNode node){
		return getString(node, "extensions", null);
	}

	public static String getDateFormat(final XMLNode node){
		return getString(node, "dateformat", null);
	}

	public static String getLengthEncoding(final XMLNode node, final String defaultValue){
		return getString(node, "lengthencoding", defaultValue);
	}

	public static String getValid(final XMLNode node, final String defaultValue){
		return getString(node, "valid", defaultValue);
	}

	public static String getPattern(final XMLNode node, final String defaultValue){
		return getString(node, "pattern", defaultValue);
	}

	public static String getReplace(final XMLNode node, final String defaultValue){
		return getString(node, "replace", defaultValue);
	}

	public static String getColumnSeparator(final XMLNode node, final String defaultValue){
		return getString(node, "columnseparator", defaultValue);
	}

	public static String getSelectedRows(final XMLNode node){
		return getString(node, "selected", null);
	}

	/**
	 * The raw width, for a width given as a prototype text rather than a number.
	 */
	public static String getWidthString(final XMLNode node){
		return getString(node, "width", null);
	}

	public static String getHour(final XMLNode node){
		return getString(node, "hour", null);
	}

	public static String getMinute(final XMLNode node){
		return getString(node, "minute", null);
	}

	public static String getOuterLimit(final XMLNode node){
		return getString(node, "outerlimit", null);
	}

	public static String getMaximumPopupMenuItemsTitle(final XMLNode node){
		return getString(node, "maximumpopupmenuitemstitle", "");
	}

	public static String getDebugColor(final XMLNode node){
		return getString(node, "debugcolor", null);
	}

	public static String getBackgroundColor(final XMLNode node){
		return getString(node, "backgroundcolor", null);
	}

	public static String getForegroundColor(final XMLNode node){
		return getString(node, "foregroundcolor", null);
	}

	// ---------- Boolean attributes

	public static boolean getFocus(final XMLNode node){
		return getBoolean(node, "focus", false);
	}

	/**
	 * A non-empty slow message makes the events of the component slow.
	 */
	public static boolean getIsSlow(final XMLNode node){
		// Reads the same "slow" attribute as getSlowMessage. Any non-empty text counts, so "0"
		// makes the component slow here, unlike the boolean getters.
		return !getString(node, "slow", "").equals("");
	}

	public static boolean getIsBold(final XMLNode node){
		return getBoolean(node, "bold", false);
	}

	public static boolean getIsItalic(final XMLNode node){
		return getBoolean(node, "italic", false);
	}

	public static boolean getIsLight(final XMLNode node){
		return getBoolean(node, "light", false);
	}

	public static boolean getIsBevelButton(final XMLNode node){
		return getBoolean(node, "bevelbutton", false);
	}

	public static Boolean getContainsPassword(final XMLNode node){
		// The boxed result keeps three states: null means absent or unparsable, which is distinct
		// from false.
		return getBoolean(node, "containspassword");
	}

	public static Boolean getIsSelectedNull(final XMLNode node){
		// Reads the same "selected" attribute as getIsSelected but keeps null for an absent or
		// unparsable value instead of applying a default.
		return getBoolean(node, "selected");
	}

	public static boolean getValueAsBoolean(final XMLNode node, final boolean defaultValue){
		// The "value" attribute is read as a boolean here, as an int by getValueAsInt, as text by
		// getValue and as a list by getValueArray; the calling component decides which reading
		// applies.
		return getBoolean(node, "value", defaultValue);
	}

	public static boolean getIsEnabled(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "enabled", defaultValue);
	}

	public static boolean getIsEditable(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "editable", defaultValue);
	}

	public static boolean getIsDragable(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "dragable", defaultValue);
	}

	public static boolean getIsSelectable(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "selectable", defaultValue);
	}

	public static boolean getIsMultiple(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "multiple", defaultValue);
	}

	public static boolean getIsSelected(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "selected", defaultValue);
	}

	public static boolean getIsExpanded(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "expanded", defaultValue);
	}

	public static boolean getIsExpandable(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "expandable", defaultValue);
	}

	public static boolean getIsVisible(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "visible", defaultValue);
	}

	public static boolean getIsCascade(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "cascade", defaultValue);
	}

	public static boolean getIsExpandSelected(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "expandselected", defaultValue);
	}

	public static boolean getIsSubmitAdd(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitadd", defaultValue);
	}

	public static boolean getIsSubmitRemove(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitremove", defaultValue);
	}

	public static boolean getIsSubmitDoubleClick(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitdoubleclick", defaultValue);
	}

	public static boolean getIsSubmitRightClick(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitrightclick", defaultValue);
	}

	public static boolean getIsSubmitSingleClick(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitsingleclick", defaultValue);
	}

	public static boolean getIsSubmitUpdateRows(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitupdaterows", defaultValue);
	}

	public static boolean getIsAutoSelect(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "autoselect", defaultValue);
	}

	public static boolean getIsAutoDoubleSelect(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "autodoubleselect", defaultValue);
	}

	public static boolean getIsAutoRightSelect(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "autorightselect", defaultValue);
	}

	public static boolean getIsAutoDeselect(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "autodeselect", defaultValue);
	}

	public static boolean getIsClickDelay(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "clickdelay", defaultValue);
	}

	public static boolean getIsClickFade(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "clickfade", defaultValue);
	}

	public static boolean getIsAutoSearch(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "autosearch", defaultValue);
	}

	public static boolean getIsPopupModified(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "popupmodified", defaultValue);
	}

	public static boolean getHasPopupMenu(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "haspopupmenu", defaultValue);
	}

	public static boolean getHasDelayedPopupMenu(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "hasdelayedpopupmenu", defaultValue);
	}

	public static boolean getIsContinousHour(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "continoushour", defaultValue);
	}

	public static boolean getIsContinousMinute(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "continousminute", defaultValue);
	}

	public static boolean getIsVertical(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "vertical", defaultValue);
	}

	public static boolean getIsURL(final XMLNode node, final boolean defaultValue){
		// Shares the attribute name with getURL. URL text is neither a number nor "true"/"false",
		// so it gives defaultValue here.
		return getBoolean(node, "url", defaultValue);
	}

	public static boolean getIsEmail(final XMLNode node, final boolean defaultValue){
		// Works like getIsURL: email text that is not a boolean or a number gives defaultValue.
		return getBoolean(node, "email", defaultValue);
	}

	public static boolean getIsDefault(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "default", defaultValue);
	}

	public static boolean getIsRemovable(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "removable", defaultValue);
	}

	public static boolean getHorizontal(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "horizontal", defaultValue);
	}

	public static boolean getSnapToTicks(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "snaptoticks", defaultValue);
	}

	public static boolean getPaintLabels(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "paintlabels", defaultValue);
	}

	public static boolean getLineWrap(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "linewrap", defaultValue);
	}

	public static boolean getMonospaced(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "monospaced", defaultValue);
	}

	public static boolean getOpaque(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "opaque", defaultValue);
	}

	public static boolean getAllowTab(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "allowtab", defaultValue);
	}

	public static boolean getHasBorder(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "hasborder", defaultValue);
	}

	public static boolean getHasAltBackground(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "hasaltbackground", defaultValue);
	}

	public static boolean getIgnoreWidth(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "ignorewidth", defaultValue);
	}

	public static boolean getIgnoreHeight(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "ignoreheight", defaultValue);
	}

	public static boolean getClear(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "clear", defaultValue);
	}

	public static boolean isSorted(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "sorted", defaultValue);
	}

	public static boolean submitMarked(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitmarked", defaultValue);
	}

	public static boolean submitModified(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitmodified", defaultValue);
	}

	public static boolean submitReordered(final XMLNode node, final boolean defaultValue){
		return getBoolean(node, "submitreordered", defaultValue);
	}

	// ---------- Numeric attributes

	/**
	 * Font size in points; 0 keeps the look-and-feel size.
	 */
	public static int getFontSize(final XMLNode node){
		return getInt(node, "fontsize", 0);
	}

	public static int getCols(final XMLNode node, final int defaultValue){
		return getInt(node, "cols", defaultValue);
	}

	public static int getRows(final XMLNode node, final int defaultValue){
		return getInt(node, "rows", defaultValue);
	}

	public static Integer getRowsNull(final XMLNode node){
		try{
			// Integer.valueOf(null) throws NumberFormatException, so a missing attribute is caught
			// and gives null like an unparsable one. The value is not trimmed, so " 5" also gives
			// null.
			return Integer.valueOf(getString(node, "rows", null));
		}catch (final NumberFormatException e){
			return null;
		}
	}

	public static int getVisibleRows(final XMLNode node, final int defaultValue){
		return getInt(node, "visiblerows", defaultValue);
	}

	/**
	 * The row to scroll to, read from the attribute addFirstVisibleRow writes.
	 */
	public static int getVisibleRow(final XMLNode node, final int defaultValue){
		return getInt(node, "first_visible_row", defaultValue);
	}

	public static int getIndex(final XMLNode node, final int defaultValue){
		return getInt(node, "index", defaultValue);
	}

	public static int getSelectedOrder(final XMLNode node, final int defaultValue){
		return getInt(node, "selectedorder", defaultValue);
	}

	public static int getWidth(final XMLNode node, final int defaultValue){
		return getInt(node, "width", defaultValue);
	}

	public static int getHeight(final XMLNode node, final int defaultValue){
		return getInt(node, "height", defaultValue);
	}

	public static int getMinWidth(final XMLNode node, final int defaultValue){
		return getInt(node, "minwidth", defaultValue);
	}

	public static int getMin(final XMLNode node, final int defaultValue){
		return getInt(node, "min", defaultValue);
	}

	public static int getMax(final XMLNode node, final int defaultValue){
		return getInt(node, "max", defaultValue);
	}

	public static int getMinChar(final XMLNode node, final int defaultValue){
		return getInt(node, "minchar", defaultValue);
	}

	public static int getMaxChar(final XMLNode node, final int defaultValue){
		return getInt(node, "maxchar", defaultValue);
	}

	public static int getStep(final XMLNode node, final int defaultValue){
		return getInt(node, "step", defaultValue);
	}

	public static int getMajorTick(final XMLNode node, final int defaultValue){
		return getInt(node, "majortick", defaultValue);
	}

	public static int getMinorTick(final XMLNode node, final int defaultValue){
		return getInt(node, "minortick", defaultValue);
	}

	public static int getTabSize(final XMLNode node, final int defaultValue){
		return getInt(node, "tabsize", defaultValue);
	}

	public static int getValueAsInt(final XMLNode node, final int defaultValue){
		return getInt(node, "value", defaultValue);
	}

	public static int getSize(final XMLNode node, final int defaultValue){
		return getInt(node, "size", defaultValue);
	}

	public static int getSpacing(final XMLNode node, final int defaultValue){
		return getInt(node, "spacing", defaultValue);
	}

	public static int getHorizontalSpacing(final XMLNode node, final int defaultValue){
		return getInt(node, "horizontalspacing", defaultValue);
	}

	public static int getVerticalSpacing(final XMLNode node, final int defaultValue){
		return getInt(node, "verticalspacing", defaultValue);
	}

	public static int getHorizontalPadding(final XMLNode node, final int defaultValue){
		return getInt(node, "horizontalpadding", defaultValue);
	}

	public static int getVerticalPadding(final XMLNode node, final int defaultValue){
		return getInt(node, "verticalpadding", defaultValue);
	}

	public static int getRowSpan(final XMLNode node, final int defaultValue){
		return getInt(node, "rowspan", defaultValue);
	}

	public static int getColSpan(final XMLNode node, final int defaultValue){
		return getInt(node, "colspan", defaultValue);
	}

	public static int getFillIndex(final XMLNode node, final int defaultValue){
		return getInt(node, "fillindex", defaultValue);
	}

	public static int getAutoSearchMinChars(final XMLNode node, final int defaultValue){
		return getInt(node, "autosearchminchars", defaultValue);
	}

	public static int getAutoSearchTimeout(final XMLNode node, final int defaultValue){
		return getInt(node, "autosearchtimeout", defaultValue);
	}

	public static int getMaximumPopupMenuItems(final XMLNode node){
		return getInt(node, "maximumpopupmenuitems", 0);
	}

	public static long getMaximumSize(final XMLNode node, final long defaultValue){
		// Read as a long, so sizes beyond the int range are kept.
		return (node != null) ? node.getLongAttribute("maximumsize", defaultValue) : defaultValue;
	}

	// ---------- Number lists

	/**
	 * {top, left, bottom, right}
	 */
	public static int[] getInsets(final XMLNode node){
		// An absent or blank list gives null, not an empty array; an entry that does not parse
		// becomes 0.
		return getInts(node, "insets", 0, null);
	}

	public static int[] getWidths(final XMLNode node){
		return getInts(node, "widths", 0, null);
	}

	public static int[] getMinWidths(final XMLNode node){
		return getInts(node, "minwidths", 0, null);
	}

	public static int[] getPrefWidths(final XMLNode node){
		return getInts(node, "prefwidths", 0, null);
	}

	public static int[] getMaxWidths(final XMLNode node){
		return getInts(node, "maxwidths", 0, null);
	}

	public static int[] getHeights(final XMLNode node){
		return getInts(node, "heights", 0, null);
	}

	public static int[] getMinHeights(final XMLNode node){
		return getInts(node, "minheights", 0, null);
	}

	public static int[] getPrefHeights(final XMLNode node){
		return getInts(node, "prefheights", 0, null);
	}

	public static int[] getMaxHeights(final XMLNode node){
		return getInts(node, "maxheights", 0, null);
	}

	public static int[] getHorizontalWeights(final XMLNode node){
		return getInts(node, "horizontalweights", 0, null);
	}

	public static int[] getVerticalWeights(final XMLNode node){
		return getInts(node, "verticalweights", 0, null);
	}

	public static int[] getValueArray(final XMLNode node, final int defaultElement, final int[] defaultValue){
		return getInts(node, "value", defaultElement, defaultValue);
	}

	/**
	 * {start, end}; "n" selects from n to the end of the text, "n m" from n to m.
	 */
	public static int[] getSelection(final XMLNode node, final int textLength){
		final int[] selection = getInts(node, "selection", 0, null);
		// Null and lists of two or more numbers are returned as they are, so numbers after the
		// second are passed through too.
		if (selection == null || selection.length > 1){
			return selection;
		}
		// Only a single number reaches this line. getInts never returns an empty array, because an
		// empty value gives the null default. For example, "3" with textLength 10 gives {3, 10}.
		return new int[]{selection[0], textLength};
	}

	// ---------- Keywords

	public static int getAlign(final XMLNode node, final int left, final int center, final int right, final int defaultValue){
		// In DynamicFlowPaneComponent, align="right" gives DynamicFlowPane.RIGHT, while a missing
		// align or "fill" gives CENTER, its default.
		return getChoice(node, "align", HORIZONTAL, new int[]{left, center, right}, defaultValue);
	}

	public static int getValign(final XMLNode node, final int top, final int center, final int bottom, final int defaultValue){
		return getChoice(node, "valign", VERTICAL, new int[]{top, center, bottom}, defaultValue);
	}

	public static int getHorizontalAlignment(final XMLNode node, final int left, final int center, final int right, final int fill, final int defaultValue){
		// Four values are passed, so "fill" is accepted here; an unknown keyword such as "middle"
		// gives defaultValue.
		return getChoice(node, "horizontalalignment", HORIZONTAL, new int[]{left, center, right, fill}, defaultValue);
	}

	public static int getVerticalAlignment(final XMLNode node, final int top, final int center, final int bottom, final int fill, final int defaultValue){
		return getChoice(node, "verticalalignment", VERTICAL, new int[]{top, center, bottom, fill}, defaultValue);
	}

	public static int getHScroll(final XMLNode node, final int never, final int asNeeded, final int always, final int defaultValue){
		// Through SCROLL, "0" maps to never, "2" to asNeeded and "1" to always; any other value,
		// including "3", gives defaultValue.
		return getChoice(node, "hScroll", SCROLL, new int[]{never, asNeeded, always}, defaultValue);
	}

	public static int getVScroll(final XMLNode node, final int never, final int asNeeded, final int always, final int defaultValue){
		return getChoice(node, "vScroll", SCROLL, new int[]{never, asNeeded, always}, defaultValue);
	}

	/**
	 * As a ScrollPaneConstants.HORIZONTAL_SCROLLBAR_* value.
	 */
	public static int getHScroll(final XMLNode node, final int defaultValue){
		// For example, hScroll="2" gives HORIZONTAL_SCROLLBAR_AS_NEEDED and hScroll="0" gives
		// HORIZONTAL_SCROLLBAR_NEVER.
		return getHScroll(node, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS, defaultValue);
	}

	/**
	 * As a ScrollPaneConstants.VERTICAL_SCROLLBAR_* value.
	 */
	public static int getVScroll(final XMLNode node, final int defaultValue){
		return getVScroll(node, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, defaultValue);
	}

	// ---------- Colour and dates

	/**
	 * Hex RRGGBB or RRGGBBAA, as in the calendar; anything else gives defaultValue.
	 */
	public static Color getColorFromString(final String color, final Color defaultValue){
		// Delegating means component colours are parsed exactly as calendar colours are. A null
		// string is passed on as it is.
		return CalendarTableModel.getColor(color, defaultValue);
	}

	/**
	 * Day numbers count days from 1970-01-01 (day 0), at local midnight.
	 */
	public static Date timeEditDaysToDate(final int days){
		// Uses the JVM's default time zone, so the result is local midnight. Day 1 is midnight one
		// day after day 0.
		return Date.from(LocalDate.ofEpochDay(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * A null date (no bound) gives -1.
	 */
	public static int dateToTimeEditDays(final Date date){
		if (date == null){
			return -1;
		}
		// Takes the calendar date of the instant in the default zone and drops the time of day.
		// Any moment of a local day gives that day's number, and converting a day number to a Date
		// and back returns the same number while the zone stays the same.
		return (int)date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
	}

	// ---------- Swing

	/**
	 * Sets the font size in points; 0 or less keeps the current font. The items of menus and popup
	 * menus get the same size.
	 */
	public static void resizeComponent(final int fontSize, final LookAndFeelInformer laf, final JComponent component){
		if (fontSize > 0){
			// The component is its own font source, so the new size is derived from its current
			// font and keeps the family and style.
			resizeComponent(fontSize, laf, component, component);
		}
	}

	/**
	 * Gives component the font of fontSource, at fontSize points if that is above 0.
	 */
	public static void resizeComponent(final int fontSize, final LookAndFeelInformer laf, final JComponent component, final JComponent fontSource){
		final Font font = fontSource.getFont();
		// A null font leaves the component's font as it is, but its menu items are still visited.
		if (font != null){
			component.setFont((fontSize > 0) ? font.deriveFont((float)fontSize) : font);
		}
		Component[] items = new Component[0];
		// A JMenu keeps its items in its own popup, which getMenuComponents reaches and
		// getComponents does not; a JPopupMenu holds its items as direct children. Other
		// components are not descended into.
		if (component instanceof JMenu){
			items = ((JMenu)component).getMenuComponents();
		}else if (component instanceof JPopupMenu){
			items = component.getComponents();
		}
		for (final Component item : items){
			if (item instanceof JComponent){
				// Goes through the two-argument overload, so each item is sized from its own
				// current font rather than fontSource's, and submenus recurse in turn. If this
				// overload was called with a fontSize of 0 or less, these calls change nothing.
				resizeComponent(fontSize, laf, (JComponent)item);
			}
		}
	}

	/**
	 * Sets the tool tip of the node; a missing one leaves the current tool tip.
	 */
	public static void setToolTip(final JComponent component, final XMLNode node){
		final String toolTip = getToolTip(node);
		if (toolTip != null){
			component.setToolTipText(toolTip);
		}
	}

	/**
	 * Applies the generic attributes of the node (the tool tip) to a new component.
	 */
	public static void addAttributes(final XMLNode node, final JComponent component){
		setToolTip(component, node);
	}

	/**
	 * The point is in the component's own coordinates.
	 */
	public static boolean isPointInComponent(final Component component, final Point point){
		// The bounds are half-open, so x equal to the width is outside. For example, a width of
		// 100 accepts x from 0 to 99.
		return point.x >= 0 && point.x < component.getWidth() && point.y >= 0 && point.y < component.getHeight();
	}

	public static boolean isDragDistance(final int minimumDragDistance, final Point pressed, final Point current){
		// Either axis reaching the threshold is enough, so the test area is a square, not a
		// circle. With 5, a move of (5, 0) is a drag and (4, 4) is not.
		return Math.abs(current.x - pressed.x) >= minimumDragDistance || Math.abs(current.y - pressed.y) >= minimumDragDistance;
	}

	public static boolean isWithinClickDistance(final int minimumDragDistance, final Point pressed, final Point current){
		// The exact opposite of isDragDistance, so every pair of points is either a click or a
		// drag, never both.
		return !isDragDistance(minimumDragDistance, pressed, current);
	}

	// ---------- Release

	public static void free(final Collection<?> collection){
		if (collection != null){
			// A null collection is ignored. The collection is emptied, not discarded, so anyone
			// still holding it sees it empty.
			collection.clear();
		}
	}

	public static void free(final Map<?, ?> map){
		if (map != null){
			map.clear();
		}
	}

	public static void free(final JPopupMenu popupMenu){
		if (popupMenu != null){
			// Hides the menu before removing its items. The menu object itself stays usable and
			// can be filled again.
			popupMenu.setVisible(false);
			popupMenu.removeAll();
		}
	}
}
