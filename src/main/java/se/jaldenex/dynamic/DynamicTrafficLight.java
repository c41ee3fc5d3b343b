package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel drawing a row of traffic light bulbs
 */
public class DynamicTrafficLight extends JPanel
{
	/**
	 * Serial-ify
	 */
	private static final long serialVersionUID = -7480236535597503003L;
	
	private final Color background;
	private final int space;
	/**
	 * Every bulb slot is as large as the largest image. Smaller images are centred in their slot.
	 */
	private final Image[] images;
	private final int[] widths;
	private final int[] heights;
	private final int maxWidth;
	private final int maxHeight;
	
	/**
	 * Holds an image index per bulb. Both set methods keep each entry within 0..images.length-1,
	 * and 0 (the first image) is the initial state.
	 */
	private final int[] selected;
	private final boolean vertical;
	
	/**
	 * Constructor
	 * 
	 * @param images
	 * @param size
	 * @param vertical
	 */
	public DynamicTrafficLight(ImageIcon[] images, int size, boolean vertical) 
	{
		this(images, size, vertical, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param images
	 * @param size
	 * @param vertical
	 * @param background
	 */
	public DynamicTrafficLight(ImageIcon[] images, int size, boolean vertical, Color background) 
	{
		this(images, size, vertical, background, 5);
	}
	/**
	 * Constructor
	 * 
	 * @param images
	 * @param size
	 * @param vertical
	 * @param background
	 * @param space
	 */
	public DynamicTrafficLight(ImageIcon[] images, int size, boolean vertical, Color background, int space) 
	{	
		this.images = new Image[images.length];
		this.widths = new int[images.length];
		this.heights = new int[images.length];
		
		int maxW = 0;
		int maxH = 0;
		for (int i = 0; i < this.images.length; i++)
		{
			this.images[i] = images[i].getImage();
			widths[i] = images[i].getIconWidth();
			heights[i] = images[i].getIconHeight();
			
			maxW = Math.max(maxW, widths[i]);
			maxH = Math.max(maxH, heights[i]);
		}
		
		maxWidth = maxW;
		maxHeight = maxH;
		
		// Set number of bulbs
		this.selected = new int[size];
		for (int i = 0; i < selected.length; i++)
			selected[i] = 0;
		
		this.vertical = vertical;
		this.background = background;
		this.space = space;
		
		// Opaque only with a background colour. Otherwise the parent shows through.
		setOpaque(this.background != null);
		if (this.background != null)
			setBackground(this.background);
		
		setFocusable(false);
	}
	/**
	 * To save some memory, you can empty the internal image array when you know no more updates will be made.
	 */
	public void free()
	{
		// Only the image references are dropped. Sizes and bulb selection stay.
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}
	/**
	 * Give a bulb an image
	 * @param index Bulb to modify
	 * @param image Image index in image array
	 */
	public void set(int index, int image)
	{
		// An out-of-range bulb or image index is ignored without a repaint.
		if (index >= 0 && index < selected.length && image >= 0 && image < images.length)
		{
			selected[index] = image;
			repaint();
		}
	}
	/**
	 * Sets the bulb configuration, invalid entries reset the bulb to the first image
	 * @param images Image index per bulb
	 */
	public void set(int[] images)
	{
		for (int i = 0; i < selected.length; i++)
		{
			// A null or short array resets the uncovered bulbs to image 0.
			if (images == null || i >= images.length || images[i] < 0 || images[i] >= this.images.length)
				selected[i] = 0;
			else
				selected[i] = images[i];
		}
		repaint();
	}
	/**
	 * Calculates the preferred size
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Insets insets		= getInsets();
		
		Dimension maxSize 	= new Dimension(
				insets.left + insets.right,
				insets.top + insets.bottom);
	
		
		if (vertical)
		{
			maxSize.width	+= maxWidth;
			// Example: 3 bulbs, maxHeight 20 and space 5 give 60 + 10 = 70, plus insets.
			maxSize.height	+= (maxHeight * selected.length) + (selected.length - 1) * space;
		}
		else
		{
			maxSize.width	+= (maxWidth * selected.length) + (selected.length - 1) * space;
			maxSize.height	+= maxHeight;
		}
		
		return maxSize;
	}
	/**
	 * Paints the components
	 * 
	 * @param g Graphics to draw on
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Insets insets = getInsets();
		int width = getWidth();
		int height = getHeight();
		
		if (vertical)
		{
			// The gap is recomputed from the actual size, so bulbs spread over the available
			// space. Example: height 100, no insets, 3 bulbs of 20 gives s = 40 / 2 = 20.
			float s = ((float)(height - insets.top - insets.bottom - (selected.length * maxHeight))) / (float)(selected.length - 1);
			// Draw vertically
			for (int i = 0; i < selected.length; i++)
			{
				int imageIndex = selected[i];
				
				drawImage(
					g, 
					images[imageIndex], 
					(width - widths[imageIndex]) / 2, 
					insets.top + Math.round(i * (maxHeight + s)) + (maxHeight-heights[imageIndex]) / 2
				);
					  
			}
		}
		else
		{
			float s = ((float)(width - insets.left - insets.right - (selected.length * maxWidth))) / (float)(selected.length - 1);
			// Draw horisontally
			for (int i = 0; i < selected.length; i++)
			{
				int imageIndex = selected[i];
				drawImage(
					g, 
					images[imageIndex], 
					insets.left + Math.round(i * (maxWidth + s)) + (maxWidth-widths[imageIndex])/2, 
					(height - heights[imageIndex]) / 2
				);
			}
		}
	}

	private void drawImage(Graphics g, Image img, int x, int y)
	{
		if (background != null)
		{
			// Transparent pixels are filled with the background colour.
			g.drawImage(img, x, y, background, null);
		}
		else
		{
			g.drawImage(img, x, y, null);
		}
	}
}
