/*
 * Holds one table cell's placement and sizing: row and column, spans, alignment, padding, insets,
 * ignore flags, and arrays of weights and min, pref and max sizes with one entry per spanned
 * column or row. Setters clamp numbers to their lower bound or ignore invalid alignments, so the
 * stored state always stays in range. Array setters keep a copy in which entries below a minimum
 * are replaced with a default. Array getters stretch or cut that copy to the span length current
 * at call time, so spans and arrays may be set in either order.
 */
package se.jaldenex.dynamic;

import java.awt.Insets;

public class DynamicTablePaneConstraints {
	/**
	 * LEFT and TOP share 1 and RIGHT and BOTTOM share 2, so a value means one or the other
	 * depending on the axis; CENTER and FILL serve both axes.
	 */
	public static final int CENTER = 0;
	public static final int LEFT   = 1;
	public static final int TOP    = 1;
	public static final int RIGHT  = 2;
	public static final int BOTTOM = 2;
	public static final int FILL   = 3;
	
	/**
	 * Default for pref widths and heights; pref arrays accept values down to -1, so -1 may be set
	 * explicitly while -2 becomes -1.
	 */
	public static final int COMPONENT_PREF_SIZE = -1;
	
	private static final int DEFAULT_ROW_SPAN                  = 1;
	private static final int DEFAULT_COLUMN_SPAN               = 1;
	private static final int DEFAULT_HORIZONTAL_ALIGNMENT      = LEFT;
	private static final int DEFAULT_VERTICAL_ALIGNMENT        = CENTER;
	private static final int DEFAULT_HORIZONTAL_PADDING        = 0;
	private static final int DEFAULT_VERTICAL_PADDING          = 0;
	private static final Insets DEFAULT_INSETS                 = new Insets( 0, 0, 0, 0 );
	private static final int DEFAULT_HORIZONTAL_WEIGHT         = 0;
	private static final int DEFAULT_VERTICAL_WEIGHT           = 0;
	private static final int DEFAULT_MIN_WIDTH                 = 0;
	private static final int DEFAULT_PREF_WIDTH                = COMPONENT_PREF_SIZE;
	private static final int DEFAULT_MAX_WIDTH                 = Integer.MAX_VALUE;
	private static final int DEFAULT_MIN_HEIGHT                = 0;
	private static final int DEFAULT_PREF_HEIGHT               = COMPONENT_PREF_SIZE;
	private static final int DEFAULT_MAX_HEIGHT                = Integer.MAX_VALUE;
	private static final boolean DEFAULT_IGNORE_COMPONENT_WIDTH  = false;
	private static final boolean DEFAULT_IGNORE_COMPONENT_HEIGHT = false;
	
	private int row = 0;
	private int column = 0;
	private int rowSpan = DEFAULT_ROW_SPAN;
	private int columnSpan = DEFAULT_COLUMN_SPAN;
	private int horizontalAlignment = DEFAULT_HORIZONTAL_ALIGNMENT;
	private int verticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;
	private int horizontalPadding = DEFAULT_HORIZONTAL_PADDING;
	private int verticalPadding = DEFAULT_VERTICAL_PADDING;
	
	private boolean ignoreComponentWidth = DEFAULT_IGNORE_COMPONENT_WIDTH;
	private boolean ignoreComponentHeight = DEFAULT_IGNORE_COMPONENT_HEIGHT;
	
	/**
	 * A separate Insets instance, since setInsets changes its fields in place and must not touch
	 * the shared default.
	 */
	private final Insets insets = new Insets( DEFAULT_INSETS.top, DEFAULT_INSETS.left, DEFAULT_INSETS.bottom, DEFAULT_INSETS.right );
	
	/**
	 * Null means unset; the getters then return arrays filled with the default.
	 */
	private int[] horizontalWeights = null;
	private int[] verticalWeights = null;
	
	private int[] minWidths = null;
	private int[] prefWidths = null;
	private int[] maxWidths = null;
	private int[] minHeights = null;
	private int[] prefHeights = null;
	private int[] maxHeights = null;
	
	public DynamicTablePaneConstraints() {
		
	}
	
	public int getRow() {
		return row;
	}
	
	public void setRow( int row ) {
		// Negative rows and columns become 0.
		this.row = Math.max( row, 0 );
	}
	
	public int getColumn() {
		return column;
	}
	
	public void setColumn( int column ) {
		this.column = Math.max( column, 0 );
	}
	
	public int getRowSpan() {
		return rowSpan;
	}
	
	public void setRowSpan( int rowSpan ) {
		// Spans are at least 1, so 0 or a negative span becomes 1.
		this.rowSpan = Math.max( rowSpan, 1 );
	}
	
	public int getColumnSpan() {
		return columnSpan;
	}
	
	public void setColumnSpan( int columnSpan ) {
		this.columnSpan = Math.max( columnSpan, 1 );
	}
	
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}
	
	public void setHorizontalAlignment( int horizontalAlignment ) {
		// Any other value is ignored and the previous alignment kept.
		if( horizontalAlignment == CENTER || horizontalAlignment == LEFT || horizontalAlignment == RIGHT || horizontalAlignment == FILL )
			this.horizontalAlignment = horizontalAlignment;
	}
	
	public int getVerticalAlignment() {
		return verticalAlignment;
	}
	
	public void setVerticalAlignment( int verticalAlignment ) {
		if( verticalAlignment == CENTER || verticalAlignment == TOP || verticalAlignment == BOTTOM || verticalAlignment == FILL )
			this.verticalAlignment = verticalAlignment;
	}
	
	public int getHorizontalPadding() {
		return horizontalPadding;
	}
	
	public void setHorizontalPadding( int horizontalPadding ) {
		this.horizontalPadding = Math.max( horizontalPadding, 0 );
	}
	
	public int getVerticalPadding() {
		return verticalPadding;
	}
	
	public void setVerticalPadding( int verticalPadding ) {
		this.verticalPadding = Math.max( verticalPadding, 0 );
	}
	
	public boolean getIgnoreComponentWidth() {
		return ignoreComponentWidth;
	}
	
	public void setIgnoreComponentWidth( boolean ignoreComponentWidth ) {
		this.ignoreComponentWidth = ignoreComponentWidth;
	}
	
	public boolean getIgnoreComponentHeight() {
		return ignoreComponentHeight;
	}
	
	public void setIgnoreComponentHeight( boolean ignoreComponentHeight ) {
		this.ignoreComponentHeight = ignoreComponentHeight;
	}
	
	public Insets getInsets() {
		// Returns a copy, so callers cannot change the stored insets.
		return new Insets( insets.top, insets.left, insets.bottom, insets.right );
	}
	
	/**
	 * A null argument leaves the insets unchanged.
	 */
	public void setInsets( Insets insets ) {
		if( insets != null )
			setInsets( insets.top, insets.left, insets.bottom, insets.right );
	}
	
	public void setInsets( int top, int left, int bottom, int right ) {
		insets.top = Math.max( top, 0 );
		insets.left = Math.max( left, 0 );
		insets.bottom = Math.max( bottom, 0 );
		insets.right = Math.max( right, 0 );
	}
	
	public int[] getHorizontalWeights() {
		// The result always has columnSpan entries, whatever length was set.
		return adjustArray( columnSpan, horizontalWeights, DEFAULT_HORIZONTAL_WEIGHT );
	}
	
	public void setHorizontalWeights( int[] horizontalWeights ) {
		this.horizontalWeights = copyArray( horizontalWeights, DEFAULT_HORIZONTAL_WEIGHT, DEFAULT_HORIZONTAL_WEIGHT );
	}
	
	public int[] getVerticalWeights() {
		return adjustArray( rowSpan, verticalWeights, DEFAULT_VERTICAL_WEIGHT );
	}
	
	public void setVerticalWeights( int[] verticalWeights ) {
		this.verticalWeights = copyArray( verticalWeights, DEFAULT_VERTICAL_WEIGHT, DEFAULT_VERTICAL_WEIGHT );
	}
	
	public int[] getMinWidths() {
		return adjustArray( columnSpan, minWidths, DEFAULT_MIN_WIDTH );
	}
	
	public void setMinWidths( int[] minWidths ) {
		this.minWidths = copyArray( minWidths, DEFAULT_MIN_WIDTH, DEFAULT_MIN_WIDTH );
	}
	
	public int[] getPrefWidths() {
		return adjustArray( columnSpan, prefWidths, DEFAULT_PREF_WIDTH );
	}
	
	public void setPrefWidths( int[] prefWidths ) {
		this.prefWidths = copyArray( prefWidths, DEFAULT_PREF_WIDTH, DEFAULT_PREF_WIDTH );
	}
	
	public int[] getMaxWidths() {
		return adjustArray( columnSpan, maxWidths, DEFAULT_MAX_WIDTH );
	}
	
	public void setMaxWidths( int[] maxWidths ) {
		// The lower bound is 0 but the replacement is Integer.MAX_VALUE, so a negative entry
		// becomes unbounded: [-5, 100] is stored as [MAX_VALUE, 100].
		this.maxWidths = copyArray( maxWidths, DEFAULT_MIN_WIDTH, DEFAULT_MAX_WIDTH );
	}
	
	public int[] getMinHeights() {
		return adjustArray( rowSpan, minHeights, DEFAULT_MIN_HEIGHT );
	}
	
	public void setMinHeights( int[] minHeights ) {
		this.minHeights = copyArray( minHeights, DEFAULT_MIN_HEIGHT, DEFAULT_MIN_HEIGHT );
	}
	
	public int[] getPrefHeights() {
		return adjustArray( rowSpan, prefHeights, DEFAULT_PREF_HEIGHT );
	}
	
	public void setPrefHeights( int[] prefHeights ) {
		this.prefHeights = copyArray( prefHeights, DEFAULT_PREF_HEIGHT, DEFAULT_PREF_HEIGHT );
	}
	
	public int[] getMaxHeights() {
		return adjustArray( rowSpan, maxHeights, DEFAULT_MAX_HEIGHT );
	}
	
	public void setMaxHeights( int[] maxHeights ) {
		this.maxHeights = copyArray( maxHeights, DEFAULT_MIN_HEIGHT, DEFAULT_MAX_HEIGHT );
	}
	
	/**
	 * Only position, spans, weights, alignments and insets are included; padding, sizes and ignore
	 * flags are not.
	 */
	public String toString() {
		String string;
		
		string = "{ ";
		
		string += "row: " + row;
		string += ", column: " + column;
		string += ", rowSpan: " + rowSpan;
		string += ", columnSpan: " + columnSpan;
		
		{
			int[] horizontalWeights = getHorizontalWeights();
			string += ", horizontalWeights:";
			for( int i = 0; i < horizontalWeights.length; i++ )
				string += " " + horizontalWeights[ i ];
		}
		{
			int[] verticalWeights = getVerticalWeights();
			string += ", verticalWeights:";
			for( int i = 0; i < verticalWeights.length; i++ )
				string += " " + verticalWeights[ i ];
		}
		string += ", horizontalAlignment: " + horizontalAlignment;
		string += ", verticalAlignment: " + verticalAlignment;
		string += ", insets: " + getInsets();
		
		string += " }";
		
		return string;
	}
	
	/**
	 * Repeats the array cyclically to the given length: length 3 with [1, 2] gives [1, 2, 1], and
	 * length 1 with [4, 5] gives [4]; a null or empty array gives all default values.
	 */
	private static int[] adjustArray( int length, int[] array, int defaultValue ) {
		int[] newArray = new int[ length ];
		
		if( array != null && array.length != 0 ) {
			for( int i = 0, n = 0; i < length; n = ( n + 1 ) % array.length, i++ )
				newArray[ i ] = array[ n ];
		} else
			for( int i = 0; i < length; i++ )
				newArray[ i ] = defaultValue;
		
		return newArray;
	}
	
	/**
	 * A null array stays null, meaning unset; otherwise each entry below minValue is replaced, so
	 * with minimum and default 0, [3, -1] becomes [3, 0].
	 */
	private static int[] copyArray( int[] array, int minValue, int defaultValue ) {
		int[] newArray = null;
		
		if( array != null ) {
			newArray = new int[ array.length ];
			
			for( int i = 0; i < array.length; i++ )
				if( array[ i ] >= minValue )
					newArray[ i ] = array[ i ];
				else
					newArray[ i ] = defaultValue;
		}
		
		return newArray;
	}
}
