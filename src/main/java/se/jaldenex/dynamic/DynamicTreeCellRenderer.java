/*
 * Tree cell renderer that drops the default folder and leaf icons and, for dynamic tree nodes,
 * sets each cell's tooltip and picks a plain, bold, italic or bold-italic font from the node's
 * flags.
 */
package se.jaldenex.dynamic;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A cell renderer used to show Dynamic tooltips in the trees
 */
public class DynamicTreeCellRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Serial-ify
	 */
	private static final long serialVersionUID = -774944678148602227L;
	
	private Font plainFont 		= null;
	private Font italicFont 	= null;
	private Font boldFont 		= null;
	private Font boldItalicFont = null;
	/**
	 * Constructor
	 */
	public DynamicTreeCellRenderer()
	{
		super();
		
		setLeafIcon(null);
		setOpenIcon(null);
		setClosedIcon(null);	
	}
	
	/**
	 * Modifies the core renderer to add tooltips and changes to font style
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		if (component != null && value instanceof DynamicTreeNode)
		{
			DynamicTreeNode treeNode = (DynamicTreeNode)value;
			
			// The renderer component is reused for every row, so the tooltip is cleared when a
			// node has none; otherwise the previous row's text would remain.
			if (component instanceof JComponent )
			{
				// If tooltip 
				if (treeNode.hasTooltip())
					((JComponent)component).setToolTipText(treeNode.getTooltip());
				else
					((JComponent)component).setToolTipText(null);
			}
			
			generateFonts(component);
			
			if (plainFont != null)
			{
				boolean italic	= treeNode.isItalic();
				boolean bold	= treeNode.isBold();
				
				Font f;
				if (italic && bold)
					f = boldItalicFont;
				else if (bold)
					f = boldFont;
				else if (italic)
					f = italicFont;
				else
					f = plainFont; 
				
				component.setFont(f);
			}
		}
		
		
		return component;
	}
	
	private void generateFonts(Component component)
	{
		// Fonts are derived only once, from the first rendered component's font, and cached for
		// all later rows, so a later change of that font is not reflected.
		if (plainFont == null && component != null)
		{
			plainFont = component.getFont();
			italicFont = plainFont.deriveFont(Font.ITALIC);
			boldFont = plainFont.deriveFont(Font.BOLD);
			// ITALIC plus BOLD equals their bitwise union, giving style 3.
			boldItalicFont = plainFont.deriveFont(Font.ITALIC + Font.BOLD);
		}
	}
}
