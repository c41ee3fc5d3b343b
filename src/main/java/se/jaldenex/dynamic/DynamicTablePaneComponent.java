/*
 * Builds a Swing table pane from a "tablepane" XML node, where each child is a row and each
 * grandchild a cell. For each cell it reads constraints from the cell's attributes and takes a
 * column from a matrix that skips positions already covered by earlier row spans. It then creates
 * the cell's content component from the cell's children. A copy of the node and the per-row cell
 * counts are kept so isEqualToNode can test whether a new node has the same shape. The static
 * factory uses that test to hand over a previous table whose components are then reused cell by
 * cell. focusComponent, clearFocus, getComponentXML and update all walk the items in row-major
 * order.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;

import se.jaldenex.xml.XMLNode;

public class DynamicTablePaneComponent extends DynamicAbstractComponent {
	private final static String TAG_NAME = "tablepane";
	
	private ArrayList<DynamicTablePaneItem> items;
	/**
	 * Number of cells in each row, indexed by row number; compared against a new node's rows in
	 * isEqualToNode.
	 */
	private ArrayList<Integer> cells;
	
	/**
	 * Copy made with copyXML, with row and cell copies added beneath it explicitly; isEqualToNode
	 * checks it as a subset of incoming nodes.
	 */
	private XMLNode originalXML;
	
	private DynamicTablePane tablePane;
	
	
	/**
	 * When a previous table is passed, its items are consumed one per cell in the same order, so
	 * it must have at least as many items as this node has cells; the factory only passes one that
	 * passed isEqualToNode.
	 */
	private DynamicTablePaneComponent( DynamicComponent dynamicParentComponent, Object dynamicParentSubComponent, XMLNode xml, DynamicTablePaneComponent dynamicTablePaneComponent ) {
		super( dynamicParentComponent, dynamicParentSubComponent, xml );
		getDynamicRootComponent().addToGroups( xml, this );
		
		originalXML = DynamicUtilities.copyXML( xml, false, "id" );
		
		items = new ArrayList<DynamicTablePaneItem>();
		cells = new ArrayList<Integer>();
		
		// Items of an equal previous table, reused in the same order
		Iterator<DynamicTablePaneItem> iterator = null;
		if( dynamicTablePaneComponent != null )
			iterator = dynamicTablePaneComponent.items.iterator();
		
		{
			DynamicTablePaneMatrix matrix = new DynamicTablePaneMatrix();
			
			int row = 0;
			for( XMLNode xml_row: xml.getChildren() ) {
				// A zero is added even for a row with no cells, so cells.size() always equals the
				// number of rows.
				cells.add( 0 );
				
				XMLNode copiedXMLRow = DynamicUtilities.copyXML( xml_row, false );
				originalXML.addChild( copiedXMLRow );
				
				for( XMLNode xml_cell: xml_row.getChildren() ) {
					cells.set( row, cells.get( row ) + 1 );
					
					copiedXMLRow.addChild( DynamicUtilities.copyXML( xml_cell, false, "rowspan", "colspan" ) );
					
					DynamicTablePaneItem dynamicTablePaneItem = new DynamicTablePaneItem();
					DynamicTablePaneConstraints constraints = dynamicTablePaneItem.getConstraints();
					
					// Each current default is passed as the fallback, so an attribute the reader
					// does not supply leaves the constructor's default (for example span 1, left
					// alignment) in place.
					constraints.setRowSpan( DynamicUtilities.getRowSpan( xml_cell, constraints.getRowSpan() ) );
					constraints.setColumnSpan( DynamicUtilities.getColSpan( xml_cell, constraints.getColumnSpan() ) );
					constraints.setHorizontalAlignment( DynamicUtilities.getHorizontalAlignment( xml_cell, DynamicTablePaneConstraints.LEFT, DynamicTablePaneConstraints.CENTER, DynamicTablePaneConstraints.RIGHT, DynamicTablePaneConstraints.FILL, constraints.getHorizontalAlignment() ) );
					constraints.setVerticalAlignment( DynamicUtilities.getVerticalAlignment( xml_cell, DynamicTablePaneConstraints.TOP, DynamicTablePaneConstraints.CENTER, DynamicTablePaneConstraints.BOTTOM, DynamicTablePaneConstraints.FILL, constraints.getVerticalAlignment() ) );
					constraints.setHorizontalPadding( DynamicUtilities.getHorizontalPadding( xml_cell, constraints.getHorizontalPadding() ) );
					constraints.setVerticalPadding( DynamicUtilities.getVerticalPadding( xml_cell, constraints.getVerticalPadding() ) );
					constraints.setIgnoreComponentWidth( DynamicUtilities.getIgnoreWidth( xml_cell, constraints.getIgnoreComponentWidth() ) );
					constraints.setIgnoreComponentHeight( DynamicUtilities.getIgnoreHeight( xml_cell, constraints.getIgnoreComponentHeight() ) );
					
					int[] insets;
					if( ( insets = DynamicUtilities.getInsets( xml_cell ) ) != null )
						constraints.setInsets( insets[ 0 ], insets[ 1 ], insets[ 2 ], insets[ 3 ] );
					
					int[] weights;
					if( ( weights = DynamicUtilities.getHorizontalWeights( xml_cell ) ) != null )
						constraints.setHorizontalWeights( weights );
					if( ( weights = DynamicUtilities.getVerticalWeights( xml_cell ) ) != null )
						constraints.setVerticalWeights( weights );
					
					int[] sizes;
					// A single widths attribute sets min, pref and max to the same array, fixing
					// the size; the separate min, pref and max attributes are only read when it is
					// absent.
					if( ( sizes = DynamicUtilities.getWidths( xml_cell ) ) != null ) {
						constraints.setMinWidths( sizes ); constraints.setPrefWidths( sizes ); constraints.setMaxWidths( sizes );
					} else {
						if( ( sizes = DynamicUtilities.getMinWidths( xml_cell ) ) != null )
							constraints.setMinWidths( sizes );
						if( ( sizes = DynamicUtilities.getPrefWidths( xml_cell ) ) != null )
							constraints.setPrefWidths( sizes );
						if( ( sizes = DynamicUtilities.getMaxWidths( xml_cell ) ) != null )
							constraints.setMaxWidths( sizes );
					}
					
					if( ( sizes = DynamicUtilities.getHeights( xml_cell ) ) != null ) {
						constraints.setMinHeights( sizes ); constraints.setPrefHeights( sizes ); constraints.setMaxHeights( sizes );
					} else {
						if( ( sizes = DynamicUtilities.getMinHeights( xml_cell ) ) != null )
							constraints.setMinHeights( sizes );
						if( ( sizes = DynamicUtilities.getPrefHeights( xml_cell ) ) != null )
							constraints.setPrefHeights( sizes );
						if( ( sizes = DynamicUtilities.getMaxHeights( xml_cell ) ) != null )
							constraints.setMaxHeights( sizes );
					}
					
					constraints.setRow( row );
					
					// The matrix returns the first column in this row not taken by an earlier cell
					// and marks the span as taken; for example, if row 0 starts with a cell of
					// rowspan 2, the first cell of row 1 gets column 1.
					int column = matrix.getColumn( row, constraints.getRowSpan(), constraints.getColumnSpan() );
					
					constraints.setColumn( column );
					
					{
						// The Rectangle is x = column, y = row, width = column span, height = row
						// span; it is the sub-component given to the child, and drawTopSeparator
						// reads its y back.
						Rectangle bounds = new Rectangle( constraints.getColumn(), constraints.getRow(), constraints.getColumnSpan(), constraints.getRowSpan() );
						
						DynamicComponent previousComponent = null;
						// The iterator advances once per cell, so each cell is matched with the
						// previous table's item at the same index.
						if( iterator != null )
							previousComponent = iterator.next().getDynamicComponent();
						
						// The item is kept even if this yields null, so the item list stays
						// aligned with the cells; the loop below adds null to the pane in that
						// case.
						DynamicComponent dynamicComponent = DynamicRootComponent.getDynamicComponent( this, bounds, previousComponent, xml_cell.getChildren() );
						
						dynamicTablePaneItem.setDynamicComponent( dynamicComponent );
					}
					
					items.add( dynamicTablePaneItem );
				}
				
				row++;
			}
			
			matrix.free();
		}
		
		Color debugColor = null;
		{
			String string = DynamicUtilities.getDebugColor( xml );
			// A missing, empty or "0" attribute leaves debugColor null; an unparsable colour falls
			// back to black.
			if( string != null && !string.equals( "" ) && !string.equals( "0" ) )
				debugColor = DynamicUtilities.getColorFromString( string, Color.BLACK );
		}
		
		int horizontalAlignment = DynamicUtilities.getAlign( xml, 1, 0, 2, 0 );
		int verticalAlignment = DynamicUtilities.getValign( xml, 1, 0, 2, 0 );
		Color backgroundColor = DynamicUtilities.getColorFromString( DynamicUtilities.getBackgroundColor( xml ), null );
		
		tablePane = new DynamicTablePane( backgroundColor, debugColor, horizontalAlignment, verticalAlignment );
		
		int[] insets = DynamicUtilities.getInsets( xml );
		if( insets != null )
			tablePane.setBorder( BorderFactory.createEmptyBorder( insets[ 0 ], insets[ 1 ], insets[ 2 ], insets[ 3 ] ) );
		
		// Items are added in row-major order, the order in which the constructor created them.
		for( DynamicTablePaneItem dynamicTablePaneItem: items ) {
			if( dynamicTablePaneItem == null )
				continue;
			
			DynamicComponent dynamicComponent = dynamicTablePaneItem.getDynamicComponent();
			if( dynamicComponent != null )
				tablePane.add( dynamicComponent.getComponent(), dynamicTablePaneItem.getConstraints() );
			else
				tablePane.add( null, dynamicTablePaneItem.getConstraints() );
		}
		
		setComponent( tablePane );
	}
	
	/**
	 * Items free their own components before the lists are released; after this call every field
	 * is null, so no other method may be called.
	 */
	public void free() {
		super.free();
		
		DynamicUtilities.free( cells );
		cells = null;
		
		for( DynamicTablePaneItem tableItem: items )
			if( tableItem != null )
				tableItem.free();
		DynamicUtilities.free( items );
		items = null;
		
		if( originalXML != null )
			originalXML.free();
		originalXML = null;
		
		tablePane.free();
		tablePane = null;
	}
	
	/**
	 * Gives focus to the first item, in row-major order, whose component accepts it, and returns
	 * false when none does or the table is empty.
	 */
	public boolean focusComponent() {
		for( DynamicTablePaneItem item: items ) {
			if( item != null ) {
				DynamicComponent dynamicComponent = item.getDynamicComponent();
				if( dynamicComponent != null && dynamicComponent.focusComponent() )
					return true;
			}
		}
		return false;
	}
	
	public void clearFocus() {
		for( DynamicTablePaneItem item: items ) {
			if( item != null ) {
				DynamicComponent dynamicComponent = item.getDynamicComponent();
				if( dynamicComponent != null )
					dynamicComponent.clearFocus();
			}
		}
	}
	
	
	/**
	 * The sub-component is the cell Rectangle built in the constructor; a cell in row 0 defers to
	 * the parent, passing this table's own sub-component, and every other cell gets a separator.
	 */
	public boolean drawTopSeparator( Object subComponent, DynamicComponent child ) {
		if( ( (Rectangle) subComponent ).y == 0 )
			return getDynamicParentComponent().drawTopSeparator( getDynamicParentSubComponent(), this );
		else
			return true;
	}
	
	public boolean isSubmitParent( Object subComponent ) {
		return false;
	}
	
	public XMLNode getEventXML( Object submitComponent, DynamicEvent event ) {
		return null;
	}
	
	/**
	 * Membership is resolved for this table first, and the result is passed down to every child;
	 * the return is a new node holding each non-null child XML, or null when no child produced
	 * any.
	 */
	public XMLNode getComponentXML( DynamicSubmit dynamicSubmit, boolean includeAll ) {
		ArrayList<XMLNode> children = new ArrayList<XMLNode>();
		
		includeAll = dynamicSubmit.isMember( includeAll, this );
		for( DynamicTablePaneItem item: items ) {
			if( item == null )
				continue;
			
			DynamicComponent dynamicComponent = item.getDynamicComponent();
			if( dynamicComponent == null )
				continue;
			
			XMLNode child = dynamicComponent.getComponentXML( dynamicSubmit, includeAll );
			if( child != null )
				children.add( child );
		}
		if( children.size() != 0 ) {
			XMLNode xml = createNewXML();
			
			for( XMLNode child: children )
				xml.addChild( child );
			
			return xml;
		} else
			return null;
	}
	
	/**
	 * The sub-component is ignored: every child's XML is wrapped in one new node of this table's
	 * kind.
	 */
	public XMLNode getParentXML( Object subComponent, XMLNode xml ) {
		XMLNode parentXML = createNewXML();
		parentXML.addChild( xml );
		
		return parentXML;
	}
	
	/**
	 * Requires the stored copy to be a subset of the node and the same row and cell counts; for
	 * example, with cells [2, 1] a node with rows of 2 and 1 cells passes, while rows of 2 and 2,
	 * or a third row, fail.
	 */
	public boolean isEqualToNode( XMLNode xml ) {
		if( DynamicUtilities.isSubset( originalXML, xml ) ) {
			int row = 0;
			for( XMLNode xml_row: xml.getChildren() ) {
				// Checking the bound before cells.get avoids an index error when the node has more
				// rows than this table.
				if( row >= cells.size() )
					return false;
				
				if( xml_row.getNumberOfChildren() != cells.get( row ) )
					return false;
				row++;
			}
			return row == cells.size();
		} else
			return false;
	}
	
	/**
	 * The n-th child is offered to items in order, and n advances only when an item accepts it, so
	 * a child rejected by one item is tried on the next; with children c0, c1, if item 0 rejects
	 * c0 and item 1 accepts it, item 2 receives c1.
	 */
	public boolean update( XMLNode xml ) {
		if( isEqualTo( xml ) ) {
			if( xml.hasChildren() ) {
				int n = 0;
				for( DynamicTablePaneItem item: items ) {
					if( item != null && n < xml.getNumberOfChildren() ) {
						DynamicComponent dynamicComponent = item.getDynamicComponent();
						if( dynamicComponent != null && dynamicComponent.update( xml.getChild( n ) ) )
							n++;
					}
				}
				// True as soon as any child was accepted, even if later children were left
				// unmatched.
				if( n != 0 )
					return true;
			} else {
				if( updateComponent( xml ) )
					return true;
			}
		}
		
		return false;
	}
	
	private boolean updateComponent( XMLNode xml ) {
		return false;
	}
	
	
	
	
	
	
	
	/**
	 * Returns null for any other tag; a previous component is only passed on if it reports the
	 * same shape, otherwise every cell gets a new component.
	 */
	public static DynamicComponent getDynamicComponent( DynamicComponent dynamicParentComponent, Object dynamicParentSubComponent, DynamicComponent previousDynamicComponent, XMLNode xml ) {
		if( !isEqualToTag( TAG_NAME, xml ) )
			return null;
		
		if( previousDynamicComponent == null || !previousDynamicComponent.isEqualToNode( xml ) )
			previousDynamicComponent = null;
		
		return new DynamicTablePaneComponent( dynamicParentComponent, dynamicParentSubComponent, xml, (DynamicTablePaneComponent) previousDynamicComponent );
	}
}
