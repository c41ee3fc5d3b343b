/*
 * Supplies the root pane whose coordinates are used to position the ghost image.
 */
package se.jaldenex.window.dnd;

import javax.swing.JRootPane;

public interface DragAndDropWindow
{
	public JRootPane getRootPane();
}
