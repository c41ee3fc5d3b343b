/*
 * Callback by which a tab pane reports a tab selection by index.
 */
package se.jaldenex.dynamic;

import java.awt.Component;

public interface DynamicTabPaneListener {
	public void selectPerformed(int index, Component tabComponent);
}
