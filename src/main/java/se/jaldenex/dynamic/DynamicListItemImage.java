/*
 * Draws one row of column texts into an ARGB image framed by a border, for use as a drag image,
 * and reports where the mouse lies inside that image. The image is the sum of the column widths
 * plus 2 wide and rowHeight plus 2 high, leaving a one-pixel border on each side. Each non-empty
 * value is shortened with dots until it fits its column with 4 pixels to spare, then placed by its
 * alignment code. The caller's Point p is overwritten with the mouse offset.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

public class DynamicListItemImage
{
	private static final int OUTER_BORDER_SIZE = 1;
	
	
	
	public static Image renderImage(Color bgColor, Color fgColor, Color borderColor, String[] value, int[] colSize, int[] alignment, int rowHeight, Point startPoint, Font textFont, Point mousePoint, Point p)
	{
		
		int width = 0;
		for (int x=0; x<colSize.length; x++)
		{
			width += colSize[x];
		}
		
		// The +2 is one border pixel on each side, which matches OUTER_BORDER_SIZE of 1.
		BufferedImage result = new BufferedImage(width + 2, rowHeight + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)result.getGraphics();
		g.setFont(textFont);
		FontMetrics metrics = g.getFontMetrics();
		
		int hOffset = metrics.getAscent();
		int vOffset = metrics.getDescent();
		
		Graphics2D g2 = (Graphics2D)result.getGraphics();
		
		
		// ---------- draw the border ----------
		
		g2.setColor(borderColor);
		// Each pass draws a rectangle one pixel further in. The -1 is needed because drawRect
		// covers width+1 pixels.
		for (int z=0; z<OUTER_BORDER_SIZE; z++)
			g2.drawRect(z, z, (width + 2 - 2*z) - 1, (rowHeight + 2 - 2*z) - 1);
		
		if (bgColor != null)
		{
			g2.setColor(bgColor);
			g2.fillRect(OUTER_BORDER_SIZE, OUTER_BORDER_SIZE, width, rowHeight);
		}

		// ---------- draw the text ----------
		
		g2.setColor(fgColor);
		g2.setFont(textFont);
		int totWidth = OUTER_BORDER_SIZE;
		for (int x=0; x<value.length; x++)
		{
			String aValue = value[x];
			if (aValue != null && aValue.length() != 0)
			{
				// shorten the text with "..." until it fits the column
				char[] buffer = aValue.toCharArray();
				int start = 0;
				int len = buffer.length;
				int swidth = metrics.charsWidth(buffer, start, len);
				// Too wide, so the last character is replaced by "...", e.g. "Hello" becomes
				// "Hell...".
				if (swidth + 4 > colSize[x])
				{
					String nstring = aValue.substring(0, aValue.length()-1) + "...";
					buffer = nstring.toCharArray();
				}
				len = buffer.length;
				swidth = metrics.charsWidth(buffer, start, len);
				// Each pass drops one character and writes a dot three places before the new end,
				// so the text keeps ending in "...": "Hell..." at len 6 becomes "Hel...". It stops
				// at len 0, and then the column is left blank.
				while (len != 0 && swidth + 4 > colSize[x])
				{
					--len;
					if (len > 2)
						buffer[len-3] = '.';
					if (len == 0)
						break;
					swidth = metrics.charsWidth(buffer, start, len);
				}
				if (len != 0)
				{
					int offset = 0;
					// Code 2 places the text 2 pixels from the left edge, code 4 places it 2
					// pixels from the right edge, and any other code centers it.
					if (alignment[x] == 2)
						offset = 2;
					else if (alignment[x] == 4)
						offset = colSize[x] - 2 - swidth;
					else 
						offset = (colSize[x] - swidth)/2;
					String s = new String(buffer, start, len);
					// The baseline is the row middle plus half the ascent minus half the descent,
					// which centers the glyphs vertically inside the border.
					g2.drawString(s, totWidth + offset, OUTER_BORDER_SIZE + rowHeight/2 + hOffset/2 - vOffset/2);
				}
			}
			totWidth += colSize[x];
		}
		
		// Mouse offset from startPoint plus 1 for the border: mouse (105,40) with start (100,30)
		// gives (6,11).
		p.x = mousePoint.x - startPoint.x + 1;
		p.y = mousePoint.y - startPoint.y + 1;
		g2.dispose();
		g.dispose();
		return result;
		
	}
	
	
}
