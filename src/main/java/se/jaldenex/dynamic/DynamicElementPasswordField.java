/*
 * Shows a fixed mask, or nothing, in place of a stored password until the user really edits the
 * field, and reports edits to registered listeners. setPassword stores the password, picks the
 * mask and clears the modified flag. Focus gain clears the mask and focus loss puts it back, but
 * only while nothing has been edited. Around each of these programmatic setText calls the field
 * detaches itself as document listener, so they never count as edits. getPassword returns the
 * typed text once edited, otherwise the stored password, otherwise null.
 */
package se.jaldenex.dynamic;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.jaldenex.general.TimeEditDocumentFilter;
import se.jaldenex.general.TimeEditTextFilter;

public class DynamicElementPasswordField extends JPasswordField implements FocusListener, DocumentListener
{
    private static final long serialVersionUID = -8691127510458322327L;
    
    // Attributes
    private static final String EMPTY_PASSWORD_STRING = "";
    /**
     * Mask shown while a password exists but has not been edited; getPassword never returns these
     * characters unless the user leaves them in place after editing.
     */
    private static final String PASSWORD_STRING = "xxxxxxxx";
    private static final String NO_PASSWORD_STRING = EMPTY_PASSWORD_STRING;
    
    /**
     * Text put back on focus loss while unmodified: either the mask or the empty string.
     */
    private String defaultPasswordString;
    /**
     * Returned by getPassword until the user edits; may be null, which getPassword passes on as a
     * null result.
     */
    private String originalPassword;
    private final ArrayList<DynamicElementPasswordFieldListener> listeners = new ArrayList<DynamicElementPasswordFieldListener>(1);
    
    /**
     * Set by any document event that reaches this listener; only setPassword clears it.
     */
    private boolean isModified;
    
    // Constructors
    public DynamicElementPasswordField()
    {
        this(false, null);
    }
    
    public DynamicElementPasswordField(final boolean hasPassword)
    {
        this(hasPassword, null);
    }
    
    public DynamicElementPasswordField(final String password)
    {
        // Only a non-null, non-empty password counts as present, so "" gets no mask but still
        // yields an empty array from getPassword, while null yields null.
        this(password != null && !password.equals(EMPTY_PASSWORD_STRING), password);
    }
    
    public DynamicElementPasswordField(final boolean hasPassword, final String password)
    {
        // Registered here so later typing flips isModified; setPassword detaches and re-attaches
        // it around its own setText.
        addFocusListener(this);
        getDocument().addDocumentListener(this);
        
        setPassword(hasPassword, password);
    }
    
    // Public methods
    public void free()
    {
        DynamicUtilities.free(listeners);
    }
    
    public void setPassword(final boolean hasPassword)
    {
        setPassword(hasPassword, null);
    }
    
    public void setPassword(final String password)
    {
        setPassword(password != null && !password.equals(EMPTY_PASSWORD_STRING), password);
    }
    
    public void setPassword(final boolean hasPassword, final String password)
    {
        if (hasPassword)
        {
            defaultPasswordString = PASSWORD_STRING;
        }
        else
        {
            defaultPasswordString = NO_PASSWORD_STRING;
        }
        originalPassword = password;
        isModified = false;
        
        // Without detaching, the remove and insert events from setText would mark the field
        // modified and notify listeners as if the user had typed.
        getDocument().removeDocumentListener(this);
        setText(defaultPasswordString);
        getDocument().addDocumentListener(this);
    }
    
    @Override
    public char[] getPassword()
    {
        // Once edited, the typed text wins even when it is empty, giving a zero-length array
        // rather than the original.
        if (isModified)
        {
            char[] result = null;
            
            try
            {
                result = super.getPassword();
            }
            catch (Exception x)
            {
                // ignored; an empty password is returned below
            }
            
            if (result != null)
            {
                return result;
            }
            
            return new char[0];
        }
        else if (originalPassword != null)
        {
            return originalPassword.toCharArray();
        }
        
        // Null means no password known, which callers can tell apart from an empty edited one.
        return null;
    }
    
    public void addDynamicElementPasswordFieldListener(final DynamicElementPasswordFieldListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeDynamicElementPasswordFieldListener(final DynamicElementPasswordFieldListener listener)
    {
        listeners.remove(listener);
    }
    
    public boolean isModified()
    {
        return this.isModified;
    }
    
    // Inherited methods
    @Override
    public void insertUpdate(final DocumentEvent event)
    {
        // Listeners are told on every insert, not only the first, because the flag is always true
        // by the second check.
        if (!isModified)
        {
            isModified = true;
        }
        
        if (isModified)
        {
            for (final DynamicElementPasswordFieldListener listener : listeners)
            {
                listener.modificationOccurred(this);
            }
        }
    }

    @Override
    public void removeUpdate(final DocumentEvent event)
    {
        if (!isModified)
        {
            isModified = true;
        }
        
        if (isModified)
        {
            for (final DynamicElementPasswordFieldListener listener : listeners)
            {
                listener.modificationOccurred(this);
            }
        }
    }

    @Override
    public void changedUpdate(final DocumentEvent event)
    {
        if (!isModified)
        {
            isModified = true;
        }
        
        if (isModified)
        {
            for (final DynamicElementPasswordFieldListener listener : listeners)
            {
                listener.modificationOccurred(this);
            }
        }
    }

    @Override
    public void focusGained(final FocusEvent e)
    {
        if (!isModified)
        {
            getDocument().removeDocumentListener(this);
            // The text filter is paused so it does not act on the programmatic clear; when no
            // filter is attached this does nothing.
            setEnabledFilter(false);
            setText(EMPTY_PASSWORD_STRING);
            setEnabledFilter(true);
            getDocument().addDocumentListener(this);
        }
    }

    @Override
    public void focusLost(final FocusEvent e)
    {
        // If the user typed and then erased everything, the field stays empty here and getPassword
        // returns an empty array, not the original.
        if (!isModified)
        {
            getDocument().removeDocumentListener(this);
            setEnabledFilter(false);
            setText(defaultPasswordString);
            setEnabledFilter(true);
            getDocument().addDocumentListener(this);
        }
    }
    
    // Private methods
    private boolean setEnabledFilter(final boolean enabled)
    {
        // Returns whether a filter was found; both callers ignore the result.
        final TimeEditTextFilter filter = TimeEditDocumentFilter.getFilter(this);
        
        if (filter != null)
        {
            filter.setEnabled(enabled);
            return true;
        }
        
        return false;
    }
}
