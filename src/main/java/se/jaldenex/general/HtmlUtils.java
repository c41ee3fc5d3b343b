/*
 * Turns plain text into a small HTML document for display: toHtml reads the text line by line,
 * escapes each line with encode and joins the lines with break tags inside an html element.
 */
package se.jaldenex.general;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class HtmlUtils {
    
    public static String toHtml(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        // The flag stays false until the first line has been read, so a break goes between lines
        // and never before the first: "a\nb" gives "<html>a<br>b</html>".
        boolean newLine = false;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(s));
            String in;
            while((in=reader.readLine())!=null){
                if(newLine) {
                    sb.append("<br>");
                } else {
                    newLine = true;
                }
                if(!in.equals("")){
                    sb.append(encode(in));
                }
            }
        } catch (IOException ex) {}
        sb.append("</html>");
        return sb.toString();
    }

    public static String encode(String s) {
        if(s==null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(char c : s.toCharArray()){
            // Only ampersand, double quote, less-than and greater-than are replaced; every other
            // character, single quotes included, is copied unchanged.
            switch(c){
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
                    break;
            } 
        }
        return sb.toString();
    }
}
