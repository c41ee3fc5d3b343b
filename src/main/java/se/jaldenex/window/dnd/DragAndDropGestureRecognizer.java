/*
 * Mouse drag gesture recognizer that lets code start a drag directly. initDrag records the
 * triggering input event, then fires recognition to the DragGestureListener given at construction.
 */
package se.jaldenex.window.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.InputEvent;

public class DragAndDropGestureRecognizer extends MouseDragGestureRecognizer
{
	private static final long serialVersionUID = 5201400176241943961L;
	
	public DragAndDropGestureRecognizer(DragSource ds, Component c, int sourceActions, DragGestureListener dgl)
	{
		super(ds, c, sourceActions, dgl);
	}
	
	public void initDrag(InputEvent event, int action, Point startPoint)
	{
		appendEvent(event);
		fireDragGestureRecognized(action, startPoint);
	}
}
