/*
 * Provides an editable combo box for text whose action events and text-field document edits are
 * forwarded to its owning component. Clearing the list, adding items and setting the value all
 * detach both listeners during the change and attach them again afterwards. As a result, these
 * programmatic changes do not report back to the owner, and the enable and disable calls must stay
 * paired. The optional text filter is also turned off while a value is set, both here and in the
 * model's setSelectedItem, which ignores anything that is not a String.
 */
package se.jaldenex.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.general.TimeEditDocumentFilter;

public class DynamicTextPopup extends JComboBox<String> implements ActionListener, DocumentListener {
	private static final long serialVersionUID = -4400768745092803424L;
	
	private final DynamicTextPopupComponent parent;
	
	private final TimeEditDefaultTextFilter filter;
	
	public DynamicTextPopup( DynamicTextPopupComponent parent, TimeEditDefaultTextFilter filter, int columns ) {
		this.parent = parent;
		
		this.filter = filter;
		
		setModel( new TextPopupComboBoxModel() );
		// The combo box is made editable before getTextField is used below, so that its editor
		// component is a text field.
		setEditable( true );
		
		if( columns > 0 )
			getTextField().setColumns( columns );
		if( this.filter != null )
			new TimeEditDocumentFilter( getTextField(), this.filter );
		
		// Listeners are attached last, so the setup above reports nothing to the owner.
		toggleListeners( true );
	}
	
	private void toggleListeners( boolean state ) {
		if( state ) {
			addActionListener( this );
			getTextField().getDocument().addDocumentListener( this );
		} else {
			removeActionListener( this );
			getTextField().getDocument().removeDocumentListener( this );
		}
	}
	
	private JTextField getTextField() {
		// Casts the editor's component, relying on the text field that Swing's default combo box
		// editor uses.
		return (JTextField) getEditor().getEditorComponent();
	}
	
	public void clearPopupValues() {
		toggleListeners( false );
		removeAllItems();
		toggleListeners( true );
	}
	
	public void addPopupValue( String value ) {
		toggleListeners( false );
		addItem( value );
		toggleListeners( true );
	}
	
	public void setValue( String value ) {
		if( filter != null )
			filter.setEnabled( false );
		
		toggleListeners( false );
		// The editor text is replaced with listeners off, so the document edits from this call are
		// not forwarded to the owner.
		getEditor().setItem( value );
		if( filter != null )
			filter.setEnabled( true );
		toggleListeners( true );
	}
	
	public String getValue() {
		return (String) getEditor().getItem();
	}
	
	
	
	public void actionPerformed( ActionEvent e ) {
		parent.actionPerformed( e );
	}
	
	private void documentModified( DocumentEvent e ) {
		parent.documentModified( e );
	}
	
	
	
	
	
	public void changedUpdate( DocumentEvent e ) {
		documentModified( e );
	}
	
	public void insertUpdate( DocumentEvent e ) {
		documentModified( e );
	}
	
	public void removeUpdate( DocumentEvent e ) {
		documentModified( e );
	}
	
	
	
	
	
	
	
	
	
	private class TextPopupComboBoxModel extends DefaultComboBoxModel<String> {
		private static final long serialVersionUID = 7650368496285582201L;
		
		public void setSelectedItem( Object object ) {
			// Non-String selections are ignored and the current selection stays unchanged.
			if( object instanceof String ) {
				if( filter != null )
					filter.setEnabled( false );
				super.setSelectedItem( object );
				if( filter != null )
					filter.setEnabled( true );
			}
		}
		
		
		
		
	}
}
