/*
 * Routes every insert, replace and remove on one Swing text component through a
 * TimeEditTextFilter. Incoming text is normalized: line breaks become \n, and control chars other
 * than tab and newline are dropped. It is then passed to filter, and the resulting document length
 * is checked in chars and, if the filter names an encoding, again in bytes. An edit that fails any
 * step is not applied, and the filter's rejected method is called once. The constructor installs
 * this object on the component's current document.
 */
package se.jaldenex.general;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

public class TimeEditDocumentFilter extends DocumentFilter
{
   private final JTextComponent parent;
   private final TimeEditTextFilter textFilter;
   
   public TimeEditDocumentFilter(JTextComponent textComponent, TimeEditTextFilter filter)
   {
      this.parent = textComponent;
      this.textFilter = filter;
      
      Document doc = this.parent.getDocument();
      // Only an AbstractDocument accepts a filter; for any other document nothing is installed,
      // and the static getFilter finds nothing.
      if (doc instanceof AbstractDocument)
      {
         ((AbstractDocument)doc).setDocumentFilter(this);
      }
   }
   
   public TimeEditTextFilter getFilter()
   {
      return this.textFilter;
   }

   public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
   {
      // An insert is a replace of zero chars, so one path does all the checks.
      this.replace(fb, offset, 0, string, attr);
   }

   public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
   {
      if (text == null)
         text = "";
      
      // Order matters: "\r\n" is handled first, so a Windows break becomes one "\n" rather than
      // two.
      String newText = text.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
      
      char[] chars = newText.toCharArray();
      StringBuffer sb = new StringBuffer(newText.length());
      for (int c = 0; c < chars.length; c++)
      {
         if (chars[c] == TimeEditTextFilter.TAB || chars[c] == TimeEditTextFilter.NEW_LINE || !Character.isISOControl(chars[c]))
            sb.append(chars[c]);
      }
      
      newText = sb.toString();
      newText = this.textFilter.filter(newText);
      if (newText != null)
      {
         // Check char length
         int docLengthStart = 0;
         int replLength = 0;
         if (this.parent.getDocument() != null)
         {
            docLengthStart = this.getLength(this.parent.getDocument().getText(0, this.parent.getDocument().getLength()), null);
            replLength = this.getLength(this.parent.getDocument().getText(offset, length), null);
         }
         // New length is current total minus the replaced part plus the new text. For example, a
         // 5-char document with 2 chars replaced by 3 gives 6.
         int newLength = (docLengthStart - replLength) + this.getLength(newText, null);
         
         int minCharLength = this.textFilter.getMinimumCharLength();
         int maxCharLength = this.textFilter.getMaximumCharLength();
         // Setting the maximum to newLength makes the upper test always pass.
         if (maxCharLength == 0)
            maxCharLength = newLength;
         
         // An edit that grows the document passes even below the minimum, so a user can type up
         // toward it. With a minimum of 3, typing "b" into "a" passes because 2 > 1, but replacing
         // all of "abc" with "x" gives 1 and fails.
         if (newLength <= maxCharLength && (newLength > docLengthStart || newLength >= minCharLength))
         {
            if (this.textFilter.getByteEncoding() == null)
            {
               super.replace(fb, offset, length, newText, attrs);  // It worked!
            }
            else
            {
               // Now check byte length
               docLengthStart = 0;
               replLength = 0;
               if (this.parent.getDocument() != null)
               {
                  docLengthStart = this.getLength(this.parent.getDocument().getText(0, this.parent.getDocument().getLength()), this.textFilter.getByteEncoding());
                  replLength = this.getLength(this.parent.getDocument().getText(offset, length), this.textFilter.getByteEncoding());
               }
               newLength = (docLengthStart - replLength) + this.getLength(newText, this.textFilter.getByteEncoding());
               
               int minByteLength = this.textFilter.getMinimumByteLength();
               int maxByteLength = this.textFilter.getMaximumByteLength();
               if (maxByteLength == 0)
                  maxByteLength = newLength;
               
               if (newLength <= maxByteLength && (newLength > docLengthStart || newLength >= minByteLength))
               {
                  super.replace(fb, offset, length, newText, attrs);  // It worked!
               }
               else
               {
                  // Null marks the edit as rejected for the final step.
                  newText = null;
               }
            }
         }
         else
         {
            newText = null;
         }
      }
      
      // A null from filter and a failed length check both end here.
      if (newText == null)
      {
         this.textFilter.rejected();
      }
   }
   
   /**
    * Only minimums are checked here. There is no growth exception, so a document already below its
    * minimum cannot be shortened further. For example, with a minimum of 2, deleting 2 chars from
    * "abc" leaves 1 and is rejected.
    */
   public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
   {
      {
         int docLengthStart = 0;
         int removeLength = length;
         if (this.parent.getDocument() != null)
         {
            docLengthStart = this.getLength(this.parent.getDocument().getText(0, this.parent.getDocument().getLength()), null);
         }
         if ((docLengthStart - removeLength) >= this.textFilter.getMinimumCharLength())
         {
            if (this.textFilter.getByteEncoding() == null)
            {
               super.remove(fb, offset, length);  // It worked!
            }
            else
            {
               // Now check byte length
               docLengthStart = 0;
               removeLength = 0;
               if (this.parent.getDocument() != null)
               {
                  docLengthStart = this.getLength(this.parent.getDocument().getText(0, this.parent.getDocument().getLength()), this.textFilter.getByteEncoding());
                  removeLength = this.getLength(this.parent.getDocument().getText(offset, length), this.textFilter.getByteEncoding());
               }
               if ((docLengthStart - removeLength) >= this.textFilter.getMinimumByteLength())
               {
                  super.remove(fb, offset, length); // it worked!
               }
               else
               {
                  this.textFilter.rejected();
               }
            }
         }
         else
         {
            this.textFilter.rejected();
         }
      }
   }
   
   /**
    * Finds the text filter installed on a component's document, or returns null when there is no
    * component, no AbstractDocument or no TimeEditDocumentFilter.
    */
   public static TimeEditTextFilter getFilter(JTextComponent text)
   {
      if (text != null)
      {
         Document doc = text.getDocument();
         if (doc instanceof AbstractDocument)
         {
            DocumentFilter filter = ((AbstractDocument)doc).getDocumentFilter();
            if (filter instanceof TimeEditDocumentFilter)
            {
               return ((TimeEditDocumentFilter)filter).getFilter();
            }
         }
      }
      
      return null;
   }
   
   // -- Helper methods --
   private int getLength(String str, String byteEncoding)
   {
      if (str == null)
         return 0;
      
      // If encoding fails, the exception is swallowed and the char count below is used instead.
      if (byteEncoding != null)
      {
         try
         {
            return str.getBytes(byteEncoding).length;
         }
         catch (Exception e) {}
      }
      
      // Counts UTF-16 units, so a surrogate pair counts as 2.
      return str.length();
   }
   
}
