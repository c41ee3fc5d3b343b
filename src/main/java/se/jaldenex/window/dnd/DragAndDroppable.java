/*
 * Marks a component whose drag and drop decisions come from its controller.
 */
package se.jaldenex.window.dnd;

public interface DragAndDroppable
{
	public DragAndDropController getDragAndDropController();
}
