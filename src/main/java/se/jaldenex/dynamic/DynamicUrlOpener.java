/*
 * Callback for opening a link or an email address; reports success as a boolean.
 */
package se.jaldenex.dynamic;

public interface DynamicUrlOpener {
	public boolean openURL(String url);
	public boolean openEmail(String email);
}
