/*
 * Panel laid out with a FlowLayout; it is opaque with the given background color, or transparent
 * when the color is null. Its getters read alignment and gaps back from that layout. free removes
 * all children and drops the layout.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DynamicFlowPane extends JPanel {
	private static final long serialVersionUID = -2316869614935759306L;

	/**
	 * Copies of the FlowLayout alignment constants, for passing to the constructor.
	 */
	public static int CENTER = FlowLayout.CENTER;
	public static int LEFT = FlowLayout.LEFT;
	public static int RIGHT = FlowLayout.RIGHT;

	private FlowLayout layout;


	public DynamicFlowPane(Color color, int alignment, int hgap, int vgap) {
		setOpaque(color != null);
		if (color != null)
			setBackground(color);

		layout = new FlowLayout(alignment, hgap, vgap);
		setLayout(layout);
	}


	public void free() {
		removeAll();
		layout = null;
	}


	public void add(JComponent component) {
		super.add(component);
	}


	public int getAlignment() {
		return layout.getAlignment();
	}


	public int getHgap() {
		return layout.getHgap();
	}


	public int getVgap() {
		return layout.getVgap();
	}
}
