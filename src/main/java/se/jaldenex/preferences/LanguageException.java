/*
 * Checked exception holding only a message, thrown by the language-loading code.
 */
package se.jaldenex.preferences;

public class LanguageException extends Exception
{
	/**
	 * Unique serial version identifier.
	 */
	private static final long serialVersionUID = 227826790957775013L;

	public LanguageException(String message)
	{	super(message);	}	
}
