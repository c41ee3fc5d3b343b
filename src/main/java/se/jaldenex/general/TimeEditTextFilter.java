/*
 * Contract read by TimeEditDocumentFilter: length limits to enforce, a transform that vetoes an
 * edit by returning null, and a rejection callback.
 */
package se.jaldenex.general;

public interface TimeEditTextFilter
{
   public static final char NEW_LINE = '\n';
   public static final char TAB = '\t';

   public void setEnabled(boolean enabled);

   public int getMinimumCharLength();

   public int getMaximumCharLength();
   
   public String getByteEncoding();
   
   public int getMinimumByteLength();
   
   public int getMaximumByteLength();
   
   public String filter(String text);
   
   public void rejected();
   
}
