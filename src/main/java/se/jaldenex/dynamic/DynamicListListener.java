/*
 * Declares one callback that receives two line numbers and a row count.
 */
package se.jaldenex.dynamic;

public interface DynamicListListener
{
	
	
	public void listUpdateRequest(int line1, int line2, int no_lines);
	
	
}
