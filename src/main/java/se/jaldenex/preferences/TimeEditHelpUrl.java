/*
 * Builds help page addresses by appending a tag's path segment to a fixed base address and, when a
 * language is given, adding its code and country as query parameters. printUrls runs every tag
 * through the same builder.
 */
package se.jaldenex.preferences;

import java.io.PrintStream;
import java.util.EnumSet;
import java.util.Iterator;

public class TimeEditHelpUrl {

	public enum Tag {
		SERVER_SELECT("server_select"),
		SERVER_SIGNATURE("server_signature"),
		CONNECTION_FAILED("server_connect_failed");
		
		private final String tagName;
		
		private Tag(String tagName) {
			this.tagName = tagName;
		}
		
		public String getTagName() {
			return tagName;
		}
	}
	
	private static final String HELP_URL = "http://help.schedule-app.example/shortcuts/";
	
	/**
	 * With a null language the result is only the base address plus the tag segment, with no query
	 * string.
	 */
	public static String getHelpUrl(Tag tag, Language lang) {
        final StringBuilder sb = new StringBuilder();
		
		sb.append(HELP_URL);
		sb.append(tag.getTagName());
		if (lang != null) {
			sb.append("?lang=");
			sb.append(lang.getCode());
            sb.append("&country=");
            sb.append(lang.getCountry());
		}
		
		return sb.toString();
	}
	
	public static void printUrls(PrintStream out, Language lang) {
		final EnumSet<Tag> set = EnumSet.allOf(Tag.class);
		for (Iterator<Tag> it = set.iterator(); it.hasNext();) {
			out.println(getHelpUrl(it.next(), lang));
		}
	}
}
