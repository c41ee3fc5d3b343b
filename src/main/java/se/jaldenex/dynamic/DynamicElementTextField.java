/*
 * A text field that can behave as a link when it is marked as holding an email address or a URL.
 * While Alt is held and the mouse moves over it, the text turns blue and the cursor becomes a
 * hand; an Alt-click passes the field's text to a DynamicUrlOpener. The mouse listeners are
 * attached only while one of the two flags is set. Every mouse event also updates the shared mouse
 * position through MouseEventUtil.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.event.MouseInputListener;

import se.jaldenex.general.MouseEventUtil;

public class DynamicElementTextField extends JTextField implements MouseInputListener
{
    private static final long serialVersionUID = -8416271952532333706L;

    private static final Color HIGHLIGHT = Color.BLUE;
    
    /**
     * Shared by both modes; whichever of setEmail or setURL was called last supplies the opener.
     */
    private DynamicUrlOpener urlOpener = null;
    private boolean isEmail = false;
    private boolean isURL = false;
    
    /**
     * Records whether this field is registered as its own mouse listener, so that registration
     * changes only on a real transition.
     */
    private boolean hasListeners = false;
    
    /**
     * Holds the colour from before highlighting; a non-null value means the highlight is active.
     */
    private Color foreground = null;
    private Cursor cursor = null;
    
    public DynamicElementTextField(final String text)
    {
        super(text);
    }
    
    private void updateListers()
    {
        // Acts only when the combined flag changes: setEmail(true) followed by setURL(true) adds
        // the listeners once, and clearing both removes them.
        if (hasListeners != (isEmail || isURL))
        {
            hasListeners = (isEmail || isURL);
            
            if (hasListeners)
            {
                addMouseListener(this);
                addMouseMotionListener(this);
            }
            else
            {
                removeMouseListener(this);
                removeMouseMotionListener(this);
            }
        }
    }
    
    public boolean isEmail()
    {
        return isEmail;
    }
    
    public void setEmail(final DynamicUrlOpener urlOpener, final boolean isEmail)
    {
        this.urlOpener = urlOpener;
        this.isEmail = isEmail;
        
        updateListers();
    }
    
    public boolean isURL()
    {
        return isURL;
    }
    
    public void setURL(final DynamicUrlOpener urlOpener, final boolean isURL)
    {
        this.urlOpener = urlOpener;
        this.isURL = isURL;
        
        updateListers();
    }
    
    private void performAction()
    {
        if (urlOpener == null)
        {
            return;
        }
        else if (isURL)
        {
            urlOpener.openURL(getText());
        }
        else if (isEmail)
        {
            urlOpener.openEmail(getText());
        }
    }
    
    private boolean doAction(final MouseEvent event)
    {
        // Checked on each event, so releasing Alt removes the highlight on the next mouse move.
        return ((event.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0) && (isEmail || isURL);
    }
    
    private void highlight(final boolean highlight)
    {
        // Skips repeated calls, so the blue highlight colour is never saved as the colour to
        // restore.
        if (highlight != (foreground != null))
        {
            if (highlight)
            {
                foreground = this.getForeground();
                cursor = this.getCursor();
                
                this.setForeground(HIGHLIGHT);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            else
            {
                this.setForeground(foreground);
                this.setCursor(cursor);
                
                foreground = null;
            }
        }
    }
    
    @Override
    public void mouseClicked(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
        
        if (doAction(event))
        {
            // The original colour and cursor are restored before the opener runs.
            highlight(false);
            performAction();
        }
    }
    
    @Override
    public void mouseEntered(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
    }
    
    @Override
    public void mouseExited(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
        
        // Leaving the field with Alt still held clears the highlight.
        highlight(false);
    }
    
    @Override
    public void mousePressed(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
    }
    
    @Override
    public void mouseReleased(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
    }
    
    @Override
    public void mouseDragged(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
    }
    
    @Override
    public void mouseMoved(final MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
        
        highlight(doAction(event));
    }
}
