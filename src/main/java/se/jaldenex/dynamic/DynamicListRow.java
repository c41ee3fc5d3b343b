/*
 * Immutable record of a row index, an arbitrary id object and an enabled flag, held in public
 * final fields.
 */
package se.jaldenex.dynamic;

public class DynamicListRow
{

	
	public final int row;
	public final Object id;
	public final boolean enabled;
	
	public DynamicListRow(int row, Object id, boolean enabled)
	{
		this.row = row;
		this.id = id;
		this.enabled = enabled;
	}
	
	
	
}
