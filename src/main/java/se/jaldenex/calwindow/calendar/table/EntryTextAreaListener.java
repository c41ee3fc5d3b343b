package se.jaldenex.calwindow.calendar.table;

/**
 * Called only after the area has hidden itself, so text is never null.
 */
public interface EntryTextAreaListener {
	
	/**
	 * This method is called when the tab, enter or escape key is pressed.
	 * @param accept true if the event is from the tab or enter key, false if from the escape key.
	 * @param text the content in the text area when the event occurred.
	 */
	public void entryAreaEventOccurred(boolean accept, String text);

}
