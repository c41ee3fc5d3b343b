/*
 * Callback invoked by the password field on each change to its document.
 */
package se.jaldenex.dynamic;

public interface DynamicElementPasswordFieldListener
{
    public void modificationOccurred(final DynamicElementPasswordField passwordField);
}
