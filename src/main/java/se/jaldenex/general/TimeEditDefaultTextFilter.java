/*
 * Holds a configurable set of text rules: char and byte length limits, a validity regex, and an
 * ordered list of regex replacements. filter runs every replacement in insertion order, then
 * matches the whole result against the validity pattern, and returns null on a mismatch. When
 * disabled, filter passes text through unchanged and the char limit getters report 0. The length
 * limits are only stored here. TimeEditDocumentFilter reads them through the getters, enforces
 * them, and calls rejected when an edit fails.
 */
package se.jaldenex.general;

import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TimeEditDefaultTextFilter implements TimeEditTextFilter
{
   /**
    * TimeEditDocumentFilter treats a maximum of 0 as no upper bound; a minimum of 0 never blocks.
    */
   private int minCharLength = 0;
   private int maxCharLength = 0;
   
   /**
    * Null turns byte length checks off; only an encoding the platform accepts is ever stored.
    */
   private String byteEncoding = null;
   private int minByteLength = 0;
   private int maxByteLength = 0;
   
   /**
    * Null means every text passes the validity check.
    */
   private Pattern valid = null;
   /**
    * Parallel lists: the replacement at index i belongs to the pattern at index i. Both lists are
    * created together and cleared together.
    */
   private ArrayList<String> patternList = null;
   private ArrayList<String> replaceList = null;
   
   private boolean enabled = true;
   private boolean beep = true;

   /**
    * An enabled text filter may reject any text
    * a disabled text filter will accept any text
    * 
    * @return true if the filter is enabled
    */
   public boolean isEnabled()
   {
      return this.enabled;
   }
   
   /**
    * An enabled text filter may reject any text
    * a disabled text filter will accept any text
    * 
    * @param enabled
    */
   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }
   
   /* (non-Javadoc)
    * @see se.jaldenex.general.TimeEditTextFilter#getMinimumCharLength()
    */
   public int getMinimumCharLength()
   {
      // Reporting 0 while disabled lifts both bounds in the document filter, since a maximum of 0
      // means unlimited.
      if (this.enabled)
         return this.minCharLength;
      return 0;
   }
   
   public void setMinimumCharLength(int minimumCharLength)
   {
      this.minCharLength = minimumCharLength;
   }
   
   /* (non-Javadoc)
    * @see se.jaldenex.general.TimeEditTextFilter#getMaximumCharLength()
    */
   public int getMaximumCharLength()
   {
      if (this.enabled)
         return this.maxCharLength;
      return 0;
   }
   
   public void setMaximumCharLength(int maximumCharLength)
   {
      this.maxCharLength = maximumCharLength;
   }
   
   /* (non-Javadoc)
    * @see se.jaldenex.general.TimeEditTextFilter#getByteEncoding()
    */
   public String getByteEncoding()
   {
      return this.byteEncoding;
   }
   
   public void setByteEncoding(String byteEncoding)
   {
      // Reset first, so a null, empty or unsupported name turns byte checking off rather than
      // keeping the earlier encoding.
      this.byteEncoding = null;
      if (byteEncoding != null && !byteEncoding.equals(""))
      {
         try
         {
            "testingEncoding".getBytes(byteEncoding);  // will throw UnsupportedEncodingException if not supported
            this.byteEncoding = byteEncoding;
         }
         catch (UnsupportedEncodingException e) {}
      }
   }
   
   /* (non-Javadoc)
    * @see se.jaldenex.general.TimeEditTextFilter#getMinimumByteLength()
    */
   public int getMinimumByteLength()
   {
      // Unlike the char limits, byte limits and the encoding are returned even when the filter is
      // disabled.
      return this.minByteLength;
   }
   
   public void setMinimumByteLength(int minimumByteLength)
   {
      this.minByteLength = minimumByteLength;
   }
   
   /* (non-Javadoc)
    * @see se.jaldenex.general.TimeEditTextFilter#getMaximumByteLength()
    */
   public int getMaximumByteLength()
   {
      return this.maxByteLength;
   }
   
   public void setMaximumByteLength(int maximumByteLength)
   {
      this.maxByteLength = maximumByteLength;
   }
   
   public void setByteLength(String byteEncoding, int minimumByteLength, int maximumByteLength)
   {
      this.setByteEncoding(byteEncoding);
      this.setMinimumByteLength(minimumByteLength);
      this.setMaximumByteLength(maximumByteLength);
   }
   
   public void setCharLength(int minimumCharLength, int maximumCharLength)
   {
      this.setMinimumCharLength(minimumCharLength);
      this.setMaximumCharLength(maximumCharLength);
   }
   
   /**
    * Applies one min/max pair to either chars or bytes and zeroes the other. For example,
    * setLength(null, 1, 10) gives chars 1..10 with no encoding, while setLength("UTF-8", 1, 10)
    * gives bytes 1..10 and chars 0..0.
    */
   public void setLength(String byteEncoding, int min, int max)
   {
      if (byteEncoding == null || byteEncoding.equals(""))
      {
         this.setByteLength(null, 0, 0);
         this.setCharLength(min, max);
      }
      else
      {
         this.setByteLength(byteEncoding, min, max);
         this.setCharLength(0, 0);
      }
   }
   
   public void setValidPattern(String regex)
   {
      if (regex == null || regex.equals(""))
      {
         this.valid = null;
      }
      else
      {
         String re = regex;
         // Example: "[0-9]" becomes "[0-9]*", so a full match accepts "", "4" or "42"; "[a-z]+" is
         // kept as given.
         if (!regex.endsWith("*") && !regex.endsWith("+"))
         {
            re = regex + "*";  // Unless supplied, it will make regex optional for any number of chars
         }
         try
         {
            this.valid = Pattern.compile(re);
         }
         catch (PatternSyntaxException e)
         {
            // The regex already ends with a quantifier that cannot take another '*'
            this.valid = Pattern.compile(regex);
         }
      }
   }
   
   public void clearValidPattern()
   {
      this.valid = null;
   }
   
   /**
    * Drops every earlier replacement, so only this pair remains.
    */
   public void setReplacePattern(String pattern, String replaceWith)
   {
      this.clearReplacePatterns();
      this.addReplacePattern(pattern, replaceWith);
   }
   
   public void addReplacePattern(String pattern, String replaceWith)
   {
      if (pattern != null)
      {
         // A null replacement becomes empty, so that pattern deletes its matches.
         if (replaceWith == null)
            replaceWith = "";
         if (this.patternList == null)
         {
            this.patternList = new ArrayList<String>();
            this.replaceList = new ArrayList<String>();
         }
         this.patternList.add(pattern);
         this.replaceList.add(replaceWith);
      }
   }
   
   public void clearReplacePatterns()
   {
      if (this.patternList != null)
      {
         this.patternList.clear();
         this.replaceList.clear();
      }
   }
   
   public String filter(String text)
   {
      if (!this.enabled)
         return text;
      
      // Each pattern works on the output of the one before it. Replacements follow
      // String.replaceAll rules, so '$' and '\' in them are special.
      if (this.patternList != null)
      {
         Iterator<String> replIt = this.replaceList.iterator();
         for (String pattern : this.patternList)
         {
            text = text.replaceAll(pattern, replIt.next());
         }
      }
      
      if (this.valid != null)
      {
         // matches needs the whole text to fit the pattern, not just a part of it.
         Matcher m = this.valid.matcher(text);
         if (!m.matches())
            return null;
      }
      
      return text;
   }
   
   public void setBeep(boolean beep)
   {
      this.beep = beep;
   }
   
   /* (non-Javadoc)
    * @see se.jaldenex.general.TimeEditTextFilter#rejected()
    */
   public void rejected()
   {
      // The filter keeps no record of rejections; the only effect is the optional beep.
      if (this.beep)
         Toolkit.getDefaultToolkit().beep();
   }
   
}
