package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.event.MouseInputListener;

import se.jaldenex.general.MouseEventUtil;

/**
 * Label that shows its own text as a tooltip when truncated. It can act as a link for an email, a
 * URL or action listeners, and underlines itself on hover.
 */
public class DynamicElementLabel extends JLabel implements ComponentListener, MouseInputListener{

	private static final long                   serialVersionUID = -8194667320997223990L;
	private static final Color                  HIGHLIGHT        = Color.BLUE;

	private DynamicUrlOpener                    urlOpener;
	private String                              email;
	private String                              url;
	/**
	 * Explicit tooltip. While it is null or empty, the label text is shown as the tooltip when
	 * truncated.
	 */
	private String                              toolTip          = null;
	private final ArrayList<ActionListener>     listeners;
	private boolean                             hasListeners;
	private Color                               foreground;
	private String                              text;
	private Cursor                              cursor;

	public DynamicElementLabel(){
		this.urlOpener = null;
		this.email = null;
		this.url = null;
		this.updateToolTip();
		this.addComponentListener(this);
		this.listeners = new ArrayList<ActionListener>(1);
		this.hasListeners = false;
		this.foreground = null;
		this.text = null;
		this.cursor = null;
	}

	public DynamicElementLabel(final String text){
		super(text);
		this.updateToolTip();
		this.addComponentListener(this);
		this.listeners = new ArrayList<ActionListener>(1);
		this.hasListeners = false;
		this.foreground = null;
		this.text = null;
		this.cursor = null;
	}

	/**
	 * Mouse listeners are attached only while there is an email, a URL or an action listener. They
	 * are changed only when that state flips, so they are never registered twice.
	 */
	private void updateListers(){
		if (this.hasListeners != (this.isEmail() || this.isURL() || (this.listeners.size() != 0))){
			this.hasListeners = this.isEmail() || this.isURL() || (this.listeners.size() != 0);
			if (this.hasListeners){
				this.addMouseListener(this);
				this.addMouseMotionListener(this);
			}else{
				this.removeMouseListener(this);
				this.removeMouseMotionListener(this);
			}
		}
	}

	private boolean isEmail(){
		return this.email != null;
	}

	public String getEmail(){
		return this.email;
	}

	public void setEmail(final DynamicUrlOpener urlOpener, final String email){
		this.urlOpener = urlOpener;
		this.email = email;
		this.updateListers();
	}

	private boolean isURL(){
		return this.url != null;
	}

	public String getURL(){
		return this.url;
	}

	public void setURL(final DynamicUrlOpener urlOpener, final String url){
		this.urlOpener = urlOpener;
		this.url = url;
		this.updateListers();
	}

	public void addActionListener(final ActionListener listener){
		this.listeners.add(listener);
		this.updateListers();
	}

	public void removeActionListener(final ActionListener listener){
		this.listeners.remove(listener);
		this.updateListers();
	}

	@Override
	public void setText(final String text){
		super.setText(text);
		this.updateToolTip();
	}

	@Override
	public void setToolTipText(final String toolTip){
		this.toolTip = toolTip;
		super.setToolTipText(this.toolTip);
	}

	public String getRealToolTipText(){
		return this.toolTip;
	}

	private void updateToolTip(){
		if ((this.toolTip == null) || (this.toolTip.equals(""))){
			// Narrower than preferred means the text is truncated, so the full text is shown as
			// the tooltip.
			if (this.getWidth() < this.getPreferredSize().width){
				super.setToolTipText(this.getText());
			}else{
				super.setToolTipText(null);
			}
		}
	}

	public void componentResized(final ComponentEvent e){
		this.updateToolTip();
	}

	public void componentMoved(final ComponentEvent e){
		this.updateToolTip();
	}

	public void componentShown(final ComponentEvent e){
		this.updateToolTip();
	}

	public void componentHidden(final ComponentEvent e){
		this.updateToolTip();
	}

	private void performAction(final MouseEvent event){
		if (this.listeners.size() != 0){
			// Converts extended input modifiers to ActionEvent mask bits. Example: Ctrl+Shift
			// gives CTRL_MASK|SHIFT_MASK. The action command is empty.
			final int modifiersIn = event.getModifiersEx();
			int mod = 0;
			if ((modifiersIn & InputEvent.CTRL_DOWN_MASK) != 0){
				mod |= ActionEvent.CTRL_MASK;
			}
			if ((modifiersIn & InputEvent.META_DOWN_MASK) != 0){
				mod |= ActionEvent.META_MASK;
			}
			if ((modifiersIn & InputEvent.ALT_DOWN_MASK) != 0){
				mod |= ActionEvent.ALT_MASK;
			}
			if ((modifiersIn & InputEvent.SHIFT_DOWN_MASK) != 0){
				mod |= ActionEvent.SHIFT_MASK;
			}
			final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "", mod);
			for (final ActionListener listener: this.listeners){
				listener.actionPerformed(actionEvent);
			}
		}
		// URL takes precedence over email. Neither opens without an opener.
		if (this.urlOpener != null){
			if (this.url != null){
				this.urlOpener.openURL(this.url);
			}else if (this.email != null){
				this.urlOpener.openEmail(this.email);
			}
		}
	}

	private void highlight(final boolean highlight){
		// Only email and URL labels highlight. A non-null saved foreground marks the highlighted
		// state, so only real state changes act, and un-highlighting still works if the link was
		// cleared meanwhile.
		if ((this.isEmail() || this.isURL() || (this.foreground != null)) && (highlight != (this.foreground != null))){
			if (highlight){
				// Originals are saved before the HTML wrap replaces the text, so un-highlighting
				// can restore them.
				this.foreground = this.getForeground();
				this.cursor = this.getCursor();
				this.text = this.getText();
				if (this.text == null){
					this.text = "";
				}
				// Escaped so the label text is not read as markup. Example: "a<b" becomes
				// "a&lt;b".
				this.setText("<html><u>" + this.encode(this.text) + "</u></html>");
				this.setForeground(DynamicElementLabel.HIGHLIGHT);
				this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}else{
				this.setForeground(this.foreground);
				this.setCursor(this.cursor);
				this.setText(this.text);
				this.foreground = null;
			}
		}

	}

	private String encode(final String text){
		// & must be replaced first; otherwise the & in later entities would be escaped again.
		return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	public void mouseClicked(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
		// Restores the plain text before listeners run or a link opens.
		this.highlight(false);
		this.performAction(e);
	}

	public void mouseEntered(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
	}

	public void mouseExited(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
		this.highlight(false);
	}

	public void mousePressed(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
	}

	public void mouseReleased(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
	}

	public void mouseDragged(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
	}

	public void mouseMoved(final MouseEvent e){
		MouseEventUtil.updateMousePosition(e);
		// Highlighting starts on the first move rather than on enter. Repeated calls do nothing
		// once highlighted.
		this.highlight(true);
	}
}
