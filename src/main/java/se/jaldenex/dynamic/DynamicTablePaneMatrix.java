/*
 * Records which table positions are occupied, one growing list of booleans per row, so cells
 * spanning several rows push later cells in those rows to the right. getColumn adds missing rows
 * and finds the first column where the whole span is free. It then marks that span, which is why
 * cells must be requested in row order.
 */
package se.jaldenex.dynamic;

import java.util.ArrayList;

public class DynamicTablePaneMatrix {
	private ArrayList<ArrayList<Boolean>> matrix;
	
	public DynamicTablePaneMatrix() {
		matrix = new ArrayList<ArrayList<Boolean>>();
	}
	
	public void free() {
		DynamicUtilities.free( matrix );
		matrix = null;
	}
	
	public int getColumn( int row, int rowSpan, int columnSpan ) {
		// Rows up to row + rowSpan - 1 are created empty, so spans reaching past the current rows
		// can be checked and marked.
		for( int i = matrix.size(); i < row + rowSpan; i++ ) {
			ArrayList<Boolean> row_row = new ArrayList<Boolean>();
			matrix.add( row_row );
		}
		
		// First column where the whole span is free
		int col = 0;
		{
			while( !isFree( row, rowSpan, col, columnSpan ) )
				col++;
		}
		
		// Each spanned row is padded with false up to the span's end before marking, so set never
		// goes past a row's size.
		for( int i = row; i < row + rowSpan; i++ ) {
			ArrayList<Boolean> row_row = matrix.get( i );
			
			for( int k = row_row.size(); k < col + columnSpan; k++ )
				row_row.add( false );
			
			for( int k = col; k < col + columnSpan; k++ )
				row_row.set( k, true );
		}
		
		return col;
	}
	
	private boolean isFree( int row, int rowSpan, int col, int columnSpan ) {
		for( int i = row; i < row + rowSpan; i++ ) {
			ArrayList<Boolean> row_row = matrix.get( i );
			// Positions beyond a row's current length count as free, so the search always ends
			// once col passes the longest spanned row.
			for( int k = col; k < col + columnSpan && k < row_row.size(); k++ )
				if( row_row.get( k ) )
					return false;
		}
		return true;
	}
	
	public String toString() {
		String string = "";
		
		for( ArrayList<Boolean> row_row: matrix ) {
			for( Boolean column: row_row )
				if( column )
					string += "X";
				else
					string += " ";
			string += "\n";
		}
		
		return string;
	}
}
