package se.jaldenex.frame;

/** class to implement to create an event to handle launching the default web browser */
public interface UrlLabelLaunchWebBrowser {
	/**
	 * Launches the default web browser on the specified URL
	 * @param url the URL string to launch
	 * @return true on success
	 */
	public boolean launchWebBrowser(final String url);
}
