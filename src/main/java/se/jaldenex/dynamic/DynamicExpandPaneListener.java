/*
 * Callback through which the expand pane reports expand and collapse actions.
 */
package se.jaldenex.dynamic;

import java.awt.Component;

public interface DynamicExpandPaneListener {
	void expandPerformed(boolean expand, boolean expandAll, int index, Component component);
}
