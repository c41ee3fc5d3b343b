/*
 * JButton showing the given text that, when border is true, sets the client property
 * JButton.buttonType to bevel; free does nothing.
 */
package se.jaldenex.dynamic;

import javax.swing.JButton;

public class DynamicElementButton extends JButton{

	private static final long serialVersionUID = 7195789199973353730L;

	public DynamicElementButton(final String name, final boolean border){
		super(name);
		if (border){
			this.putClientProperty("JButton.buttonType", "bevel");
		}
	}

	public void free(){

	}
}
