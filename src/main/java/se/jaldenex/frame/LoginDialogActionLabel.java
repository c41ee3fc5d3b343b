/*
 * A label that acts as a clickable action: clicks send one ActionEvent to each registered
 * listener. Depending on singleClick, the trigger is a single click or a multi-click with Alt
 * held. setText keeps the raw text, wraps it in HTML underline when asked, and caches the
 * preferred size measured from the plain text, which is what getPreferredSize returns. Every
 * action is gated by the label's own enabled flag, separate from the component's, together with
 * non-empty text.
 */
package se.jaldenex.frame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.jaldenex.general.MouseEventUtil;

public class LoginDialogActionLabel extends JLabel implements MouseListener {
    private static final long serialVersionUID = -596578233539121064L;
    
    private final boolean singleClick;
    private final boolean underline;
    private boolean enabled;
    private String text;
    private final List<ActionListener> listeners;
    /**
     * This is the size getPreferredSize returns. It is taken from the plain text, so the underline
     * markup does not change the measured size.
     */
    private Dimension prefferredSize = super.getPreferredSize();
    
    public LoginDialogActionLabel(final String text, final boolean singleClick) {
        this(text, SwingConstants.LEFT, singleClick, false);
    }
    
    public LoginDialogActionLabel(final int alignment, final boolean singleClick) {
        this(null, alignment, singleClick, false);
    }
    
    public LoginDialogActionLabel(final boolean underline) {
        this(null, SwingConstants.LEFT, true, underline);
    }
    
    private LoginDialogActionLabel(final String text, final int alignment, final boolean singleClick, final boolean underline) {
        // The label starts with a single space, so it keeps a one-line height before any text is
        // set.
        super(" ", alignment);
        
        this.text = "";
        this.singleClick = singleClick;
        this.underline = underline;
        this.enabled = true;
        
        this.listeners = new LinkedList<>();
        
        this.setText(text);
        
        this.addMouseListener(this);
    }
    
    public void addActionListener(final ActionListener actionListener) {
        this.listeners.add(actionListener);
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
        // Only stores the flag that invokeAction checks. The inherited enabled state and the
        // label's look stay as they were.
        this.enabled = enabled;
    }
    
    @Override
    public void setText(final String text) {
        this.setText(text, this.underline);
    }
    
    public void setText(final String text, final boolean underline) {
        this.text = text;
        
        // Null or empty text shows a space, which keeps the label's height, and invokeAction then
        // fires nothing.
        if (this.text == null || this.text.equals("")) {
            super.setText(" ");
            this.prefferredSize = super.getPreferredSize();
        } else if (underline) {
            // The size is measured with the plain text before the underline markup replaces it.
            super.setText(this.text);
            this.prefferredSize = super.getPreferredSize();
            super.setText("<html><u>" + this.text + "</u></html>");
        } else {
            super.setText(this.text);
            this.prefferredSize = super.getPreferredSize();
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        return this.prefferredSize;
    }
    
    private void invokeAction() {
        if (this.enabled && this.text != null && !this.text.equals("")) {
            final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
            
            // Listeners run in the order they were added, and all of them share one event with an
            // empty command string.
            for (ActionListener actionListener : this.listeners) {
                actionListener.actionPerformed(actionEvent);
            }
        }
    }
    
    @Override public void mouseClicked(MouseEvent mouseEvent) {
        MouseEventUtil.updateMousePosition(mouseEvent);

        if (this.singleClick) {
            invokeAction();
        } else if (mouseEvent.getClickCount() > 1 && (mouseEvent.getModifiers() & InputEvent.ALT_MASK) != 0) {
            invokeAction();
        }
    }
    
    @Override public void mouseEntered(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); }
    @Override public void mouseExited(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); }
    @Override public void mousePressed(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); }
    @Override public void mouseReleased(MouseEvent mouseEvent) { MouseEventUtil.updateMousePosition(mouseEvent); }
}
