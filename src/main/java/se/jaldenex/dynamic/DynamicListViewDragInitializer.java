/*
 * Callbacks a list view uses for drag and drop: whether drag and drop are allowed in general or
 * for a given type string, how to mark a node as droppable, how to export a drag carrying an
 * XMLNode payload, which XML represents a row, and which colors the drag image uses.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;

import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

public interface DynamicListViewDragInitializer
{
	
	
	
	public boolean listAllowDrag();
	
	public boolean listAllowDrop();
	
	public boolean listAllowDrop(String aType);
	
	public boolean listSetAsDragAndDroppable(DragAndDroppable aNode);
	
	public boolean listExportAsDrag(DragAndDroppable aSource, DragAndDropObject<XMLNode> aDao, InputEvent aTrigger, int aDragAction, Point aPoint, DragAndDropDefaultImageView aImageView);
	
	public XMLNode listGetDragXML(int aRow);
	
	public Color listGetListDragBackgroundColor();
	
	public Color listGetListDragForegroundColor();
	
	public Color listGetListDragBorderColor();
	
	
	
}
