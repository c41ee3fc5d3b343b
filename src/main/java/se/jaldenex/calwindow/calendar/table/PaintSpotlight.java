package se.jaldenex.calwindow.calendar.table;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class PaintSpotlight {
	private static final boolean ENABLE_JAVA_16 = true;
	/**
	 * Null when RadialGradientPaint cannot be found; circles then use the ring-by-ring fallback.
	 */
	private final Constructor<? extends Paint> radialGradientPaint;
	
	public PaintSpotlight() {
		Constructor<? extends Paint> tmpRadialGradientPaint = null;
		if (PaintSpotlight.ENABLE_JAVA_16) {
			try {
				tmpRadialGradientPaint = Class.forName(
						"java.awt.RadialGradientPaint").asSubclass(Paint.class).getConstructor(
						Point2D.class, float.class, new float[0].getClass(),new Color[0].getClass());
			} catch (Exception e) {
				// A failed lookup leaves the constructor null instead of failing construction.
				;
			}
		}
		this.radialGradientPaint = tmpRadialGradientPaint; 
	}
	
	/**
	 * Paints a spotlight on a new transparent image.
	 * 
	 * @param image graphics whose device configuration is used to create the image.
	 * @param rects Rectangles in image to create the spotlight on.
	 * @param width total width of the image
	 * @param height total height of the image
	 * @param outerColor Color for flooding the image.
	 * @param innerColor Color inside the rect
	 * @param drawIslands draw sharp spotlights even when there is only one rect
	 * @param shape Shape.RECTANGLE, Shape.CIRCLE or Shape.ELLIPSE.
	 * @param blurRadius scale for gradient size, 0 uses spread instead
	 * @param spread gradient width in pixels when blurRadius is 0
	 * @return the painted image, or null if rects is null
	 */
	public Image drawSpotlightArea(Graphics2D image,ArrayList<Rectangle> rects, int width, int height,
			Color outerColor, Color innerColor,boolean drawIslands, Shape shape, short blurRadius, short spread){
		if(rects == null){
			return null;
		}
		// The image has an alpha channel, so areas left unpainted stay transparent.
		Image bufferedImage = PaintSpotlight.createTransparentImage(image, width, height);
		Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
		Rectangle drawable = new Rectangle(0, 0, width, height);
		// An empty list dims the whole image.
		if(rects.size() == 0){
			g2d.setColor(outerColor);
			g2d.fillRect(drawable.x, drawable.y, drawable.width, drawable.height);
		}
		else if(rects.size() == 1 && (drawIslands == false)){
			Rectangle innerRect = rects.get(0);
			if(shape == Shape.CIRCLE){
				drawSpotlightCircle(g2d, drawable, innerRect, outerColor, innerColor, blurRadius,spread, this.radialGradientPaint);
			}
			else if(shape == Shape.RECTANGLE){
				PaintSpotlight.drawSpotlightRectangle(g2d, drawable, innerRect, outerColor, innerColor, blurRadius, spread);
			}
			else {
				PaintSpotlight.drawSpotlightEllipse(g2d, drawable, innerRect, outerColor, innerColor,blurRadius, spread);
			}
		}
		else {
			PaintSpotlight.drawSharpSpotlights(g2d, drawable, rects, outerColor, innerColor, shape);
		}
		g2d.dispose();
		return bufferedImage;
	}
		
	/**
	 * Draws a circular spotlight. Uses RadialGradientPaint when available (Java 1.6),
	 * otherwise paints the gradient ring by ring.
	 * 
	 * @param g2d graphics2D to draw in.
	 * @param drawable Available bounds.
	 * @param innerRect Rectangle in drawable to create the spotlight on.
	 * @param outerColor Color for flooding the graphics2D.
	 * @param innerColor Color inside the circle
	 * @param blurRadius scale for gradient size, 0 uses spread instead
	 * @param spread gradient width in pixels when blurRadius is 0
	 * @param radialGradientPaint constructor of RadialGradientPaint, or null
	 */
	private static void drawSpotlightCircle(Graphics2D g2d, Rectangle drawable, Rectangle innerRect, Color outerColor, Color innerColor,short blurRadius,short spread, Constructor<? extends Paint> radialGradientPaint) {
		boolean drawBuiltIn = true;
		if (radialGradientPaint != null) {
			// The radius is half the rect's diagonal, so the circle touches all four corners.
			int cornerSquered = innerRect.width * innerRect.width + innerRect.height * innerRect.height;
			int innerRadius = (int)Math.round(Math.sqrt(cornerSquered) / 2d);
			// Integer division rounds the centre down for odd sizes.
			Point2D.Float center = new Point2D.Float(innerRect.x + innerRect.width / 2, innerRect.y + innerRect.height / 2);
			int outerRadius;
			if(blurRadius != 0){
				outerRadius = 100*innerRadius/blurRadius;
			}
			else {
				outerRadius = innerRadius+spread;
			}
			// The fill stays innerColor up to innerRadius, then fades to outerColor at
			// outerRadius. With a 30x40 rect and blurRadius 50: innerRadius 25, outerRadius 50,
			// fractions {0, 0.5, 1}. A blurRadius above 100 makes outerRadius smaller than
			// innerRadius, and the middle fraction then exceeds 1.
			float[] fractions = new float[] { 0.0f, (float)innerRadius / (float)outerRadius, 1.0f };
			Color[] colors = new Color[] {innerColor,innerColor, outerColor };
			Paint p = null;
			try {
				// Reflection expects an object for the float parameter, so the radius is boxed and
				// unboxed again on the call. If the constructor rejects the values, for example
				// fractions that do not increase, p stays null and the ring fallback below draws
				// instead.
				p = radialGradientPaint.newInstance(center,new Float(outerRadius),fractions,colors);
			} catch (Exception e) {

			}
			if (p != null) {
				g2d.setPaint(p);
				g2d.fill(drawable);
				drawBuiltIn = false;
			}
		}

		if (drawBuiltIn) {
			Rectangle ellipseRect = PaintSpotlight.calculateOuterCircle(innerRect);
			int radius;
			if(blurRadius != 0){
				// 100 / blurRadius is integer division. With blurRadius 50 and a 50-wide circle,
				// (2 - 1) * 25 gives 25. Any blurRadius above 50 gives a factor of 0 or less, so
				// the floor of 15 applies.
				radius = Math.max(15, (100 / blurRadius - 1) * (ellipseRect.width / 2));
			}
			else {
				radius = spread;
			}
			Rectangle outerEllipseRect = new Rectangle(ellipseRect.x - radius, ellipseRect.y
					- radius, ellipseRect.width + radius * 2, ellipseRect.height + radius * 2);

			Ellipse2D.Double innerEllipse = new Ellipse2D.Double(ellipseRect.x, ellipseRect.y,ellipseRect.width, ellipseRect.height);
			Ellipse2D.Double outerEllipse = new Ellipse2D.Double(outerEllipseRect.x, outerEllipseRect.y,outerEllipseRect.width, outerEllipseRect.height);
			Ellipse2D.Double innerEllipseIn = new Ellipse2D.Double(outerEllipseRect.x+1, outerEllipseRect.y+1, outerEllipseRect.width-2, outerEllipseRect.height-2);


			Area background = new Area(drawable);
			// The outer fill stops one pixel inside the outer ellipse, so it overlaps the first
			// ring. That ring then replaces those pixels, leaving no unpainted seam at the outer
			// edge.
			background.subtract(new Area(innerEllipseIn));
			g2d.setColor(outerColor);

			g2d.fill(background);

			if(radius > 0){
				// The loop reads indices 1 to radius only.
				Color[] colorsShadow = CalendarTableModel.generateSpotlightColors(radius + 2, outerColor,innerColor);
				Ellipse2D.Double prevEllipse = outerEllipse;
				for (int i = 1; i <= radius; i++) {
					Ellipse2D.Double currentEllipse;
					// At i == radius the inset equals ellipseRect, so the last ring ends exactly
					// on the inner ellipse.
					if (i != radius) {
						currentEllipse = new Ellipse2D.Double(outerEllipseRect.x + i, outerEllipseRect.y + i,outerEllipseRect.width - i * 2, outerEllipseRect.height - i * 2);
					} else {
						currentEllipse = innerEllipse;
					}

					background = new Area(prevEllipse);
					// Nested ellipses XORed give the one-pixel ring between them.
					background.exclusiveOr(new Area(currentEllipse));

					g2d.setColor(colorsShadow[i]);
					// Src replaces destination pixels, alpha included, so translucent ring colours
					// are not blended over the outer fill. The composite stays Src for the fills
					// that follow.
					g2d.setComposite(AlphaComposite.Src);
					g2d.fill(background);
					// Drawing the outline also paints the ring's edge pixels, which fill alone may
					// leave out between adjacent rings.
					g2d.draw(background);
					prevEllipse = currentEllipse;
				}
				
			}
			Area ellipseArea = new Area(innerEllipse);
			ellipseArea.intersect(new Area(drawable));
			g2d.setColor(innerColor);
			g2d.fill(ellipseArea);
		}
	}
	

	/**
	 * Draws an elliptic spotlight around the innerRect, with a gradient out of the ellipse
	 * 
	 * @param g2d graphics2D to draw in.
	 * @param drawable Available bounds.
	 * @param innerRect Rectangle in drawable to create the spotlight on.
	 * @param outerColor Color for flooding the graphics2D.
	 * @param innerColor Color inside the ellipse
	 * @param blurRadius value describing how big edge effect around should be
	 * @param spread gradient width in pixels when blurRadius is 0
	 */
	private static void drawSpotlightEllipse(Graphics2D g2d, Rectangle drawable, Rectangle innerRect, Color outerColor, Color innerColor, short blurRadius,short spread) {
		Rectangle ellipseRect = PaintSpotlight.calculateOuterEllipse(innerRect);
		
		int radius;
		if(blurRadius != 0){
			// The smaller axis limits the gradient. For example, blurRadius 25 on an 80x40 ellipse
			// gives min(3*40, 3*20) = 60.
			radius = Math.max(15, Math.min((100 / blurRadius - 1) * (ellipseRect.width / 2), (100 / blurRadius - 1)	* (ellipseRect.height / 2)));
		}
		else {
			radius = spread;
		}
		Rectangle outerEllipseRect = new Rectangle(ellipseRect.x - radius, ellipseRect.y
				- radius, ellipseRect.width + radius * 2, ellipseRect.height + radius * 2);

		Ellipse2D.Double innerEllipse = new Ellipse2D.Double(ellipseRect.x, ellipseRect.y,ellipseRect.width, ellipseRect.height);
		Ellipse2D.Double outerEllipse = new Ellipse2D.Double(outerEllipseRect.x, outerEllipseRect.y,outerEllipseRect.width, outerEllipseRect.height);
		Ellipse2D.Double innerEllipseIn = new Ellipse2D.Double(outerEllipseRect.x+1, outerEllipseRect.y+1, outerEllipseRect.width-2, outerEllipseRect.height-2);


		Area background = new Area(drawable);
		background.subtract(new Area(innerEllipseIn));
		g2d.setColor(outerColor);

		g2d.fill(background);

		if(radius > 0){
			Color[] colorsShadow = CalendarTableModel.generateSpotlightColors(radius + 2, outerColor,innerColor);
			Ellipse2D.Double prevEllipse = outerEllipse;
			for (int i = 1; i <= radius; i++) {
				Ellipse2D.Double currentEllipse;
				if (i != radius) {
					currentEllipse = new Ellipse2D.Double(outerEllipseRect.x + i, outerEllipseRect.y + i,outerEllipseRect.width - i * 2, outerEllipseRect.height - i * 2);
				} else {
					currentEllipse = innerEllipse;
				}

				background = new Area(prevEllipse);
				background.exclusiveOr(new Area(currentEllipse));

				g2d.setColor(colorsShadow[i]);
				g2d.setComposite(AlphaComposite.Src);
				g2d.fill(background);
				g2d.draw(background);
				prevEllipse = currentEllipse;
			}
			
		}
		Area ellipseArea = new Area(innerEllipse);
		ellipseArea.intersect(new Area(drawable));
		g2d.setColor(innerColor);
		g2d.fill(ellipseArea);
	}

	/**
	 * Draws a rectangular spotlight on g2d, with linear gradients on the four sides.
	 * 
	 * @param g2d graphics2D to draw in.
	 * @param drawable Available bounds.
	 * @param innerRect Rectangle in drawable to create the spotlight on.
	 * @param outerColor Color for flooding the graphics2D.
	 * @param innerColor Color inside the rect
	 * @param scale value describing how big edge effect around should be
	 * @param spread gradient width in pixels when scale is 0
	 */
	private static void drawSpotlightRectangle(Graphics2D g2d, Rectangle drawable, Rectangle innerRect, Color outerColor, Color innerColor, short scale,short spread) {
		Rectangle outerRect = PaintSpotlight.calculateOuterRectangle(innerRect);
		int radius;
		if(scale != 0){
			radius = Math.max(15, Math.min((100 / scale - 1) * (outerRect.width / 2), (100 / scale - 1) * (outerRect.height / 2)));
		}
		else {
			radius = spread;
		}
		Rectangle drawableRect = new Rectangle(outerRect.x - radius, outerRect.y - radius, outerRect.width + 2*radius, outerRect.height + 2*radius);
		
		// each side is a band plus two corner triangles
		Area top = new Area(new Rectangle(outerRect.x,drawableRect.y, outerRect.width, outerRect.y-drawableRect.y));
		top.add(new Area(new Polygon(new int[]{drawableRect.x,outerRect.x,outerRect.x},new int[]{drawableRect.y,drawableRect.y,outerRect.y},3)));
		top.add(new Area(new Polygon(new int[]{drawableRect.x + drawableRect.width,outerRect.x + outerRect.width,outerRect.x + outerRect.width},new int[]{drawableRect.y,drawableRect.y,outerRect.y},3)));
		Area left = new Area(new Rectangle(drawableRect.x, outerRect.y, outerRect.x-drawableRect.x, outerRect.height));
		
		left.add(new Area(new Polygon(new int[]{drawableRect.x,drawableRect.x,outerRect.x},new int[]{drawableRect.y,outerRect.y,outerRect.y},3)));
		left.add(new Area(new Polygon(new int[]{drawableRect.x,drawableRect.x,outerRect.x},new int[]{drawableRect.y + drawableRect.height,outerRect.y + outerRect.height,outerRect.y + outerRect.height},3)));
		
			Area bottom = new Area(new Rectangle(outerRect.x,outerRect.y+outerRect.height,outerRect.width,drawableRect.y+drawableRect.height - outerRect.y - outerRect.height));
			bottom.add(new Area(new Polygon(new int[]{drawableRect.x,outerRect.x,outerRect.x},new int[]{drawableRect.y+drawableRect.height,drawableRect.y+drawableRect.height,outerRect.y+outerRect.height},3)));
			bottom.add(new Area(new Polygon(new int[]{drawableRect.x + drawableRect.width,outerRect.x+outerRect.width,outerRect.x+outerRect.width},new int[]{drawableRect.y+drawableRect.height,drawableRect.y+drawableRect.height,outerRect.y+outerRect.height},3)));
			Area right = new Area(new Rectangle(outerRect.x+outerRect.width,outerRect.y ,drawableRect.x+drawableRect.width-outerRect.x-outerRect.width,outerRect.height));
			right.add(new Area(new Polygon(new int[]{drawableRect.x + drawableRect.width,drawableRect.x + drawableRect.width,outerRect.x + outerRect.width},new int[]{drawableRect.y,outerRect.y,outerRect.y},3)));
			right.add(new Area(new Polygon(new int[]{drawableRect.x + drawableRect.width,drawableRect.x + drawableRect.width,outerRect.x + outerRect.width},new int[]{drawableRect.y+drawableRect.height,outerRect.y + outerRect.height,outerRect.y + outerRect.height},3)));

		// The gradient is acyclic, so colours clamp beyond its endpoints. Only the span from
		// drawableRect to outerRect fades.
		g2d.setPaint(new GradientPaint(drawableRect.x+drawableRect.width/2,drawableRect.y,outerColor,drawableRect.x+drawableRect.width/2,outerRect.y,innerColor, false));
		g2d.fill(top);
		g2d.setPaint(new GradientPaint(drawableRect.x,drawableRect.y+drawableRect.height/2,outerColor,outerRect.x,drawableRect.y+drawableRect.height/2,innerColor, false));
		g2d.fill(left);
		g2d.setPaint(new GradientPaint(drawableRect.x+drawableRect.width/2,drawableRect.y+drawableRect.height,outerColor,drawableRect.x+drawableRect.width/2,outerRect.y+outerRect.height,innerColor, false));
		g2d.fill(bottom);
		g2d.setPaint(new GradientPaint(drawableRect.x+drawableRect.width,drawableRect.y+drawableRect.height/2,outerColor,outerRect.x+outerRect.width,drawableRect.y+drawableRect.height/2,innerColor, false));
		g2d.fill(right);
 		
 		// Outside the gradient frame the image is flooded solidly.
 		Area background = new Area(drawable);
 		background.subtract(new Area(drawableRect));
 		
		g2d.setColor(outerColor);
		g2d.fill(background);
		g2d.setColor(innerColor);
		// The inner fill goes last, so it covers any gradient that reaches into the spotlight.
		g2d.fillRect(outerRect.x,outerRect.y,outerRect.width,outerRect.height);
	}
	
	/**
	 * Draws non gradient rectangles or ellipses in dimPanelsPaint
	 * 
	 * @param dimPanelsPaint graphics2D to draw in.
	 * @param drawable Available bounds.
	 * @param rects array of rectangles to create the spotlight on.
	 * @param startColor Color for flooding the graphics2D.
	 * @param endColor Color inside the rect
	 * @param shape shape of the spotlights
	 */
	private static void drawSharpSpotlights(Graphics2D dimPanelsPaint, Rectangle drawable,ArrayList<Rectangle> rects,Color startColor,Color endColor,Shape shape){
		Area rectAreas = new Area();
		for(Rectangle r : rects){
			if (shape == Shape.CIRCLE) {
				Rectangle currentEllipseRect = PaintSpotlight.calculateOuterCircle(r);
				rectAreas.add(new Area(new Ellipse2D.Double(
						currentEllipseRect.x, currentEllipseRect.y,
						currentEllipseRect.width, currentEllipseRect.height)));				
			}
			else if (shape == Shape.RECTANGLE) {
				Rectangle currentRect = PaintSpotlight.calculateOuterRectangle(r);
				rectAreas.add(new Area(
						new Rectangle(currentRect.x, currentRect.y,
								currentRect.width, currentRect.height)));
			}
			else {
				Rectangle currentRect = PaintSpotlight.calculateOuterEllipse(r);
				rectAreas.add(new Area(
						new Ellipse2D.Double(currentRect.x, currentRect.y,
								currentRect.width, currentRect.height)));
				
			}
		}

		// The lit union is clipped to the image, so dim and lit areas together cover exactly the
		// drawable.
		rectAreas.intersect(new Area(drawable));
		Area dim = new Area(drawable);
		dim.subtract(rectAreas);
	
		dimPanelsPaint.setColor(startColor);
		dimPanelsPaint.fill(dim);
		dimPanelsPaint.setColor(endColor);
		dimPanelsPaint.fill(rectAreas);
	}

	/**
	 * Calculates a circular rectangle that will cover innerRect.
	 * 
	 * @param innerRect Given rect to cover.
	 * @return bounds of the covering circle
	 */
	private static Rectangle calculateOuterCircle(Rectangle innerRect) {
		int innerMidX = innerRect.x + innerRect.width / 2;
		int innerMidY = innerRect.y + innerRect.height / 2;
		// Width² + height² is an int, so sides above about 32767 overflow. Example: 30x40 gives
		// 2500, radius 25, and a 50x50 box centred on (x+15, y+20).
		int radiusSquered = innerRect.width * innerRect.width + innerRect.height * innerRect.height;
		int radius = (int)Math.round(Math.sqrt(radiusSquered) / 2d);
		return new Rectangle(innerMidX - radius, innerMidY - radius, 2 * radius, 2 * radius);
	}

	/**
	 * Calculates a rectangle that will cover innerRect as an ellipse.
	 * 
	 * @param innerRect Given rect to cover.
	 * @return bounds of the ellipse
	 */
	private static Rectangle calculateOuterEllipse(Rectangle innerRect){
		return new Rectangle(innerRect.x, innerRect.y, innerRect.width, innerRect.height);
	}
	
	/**
	 * Calculates a rectangle that will cover innerRect, one pixel larger in width and height.
	 * 
	 * @param innerRect Given rect to cover.
	 * @return the covering rectangle
	 */
	private static Rectangle calculateOuterRectangle(Rectangle innerRect){
		// The result is one pixel wider and taller than innerRect, so both the gradient and the
		// sharp fill cover its right and bottom edge pixels.
		return new Rectangle(innerRect.x, innerRect.y, innerRect.width + 1, innerRect.height + 1);
	}

	/**
	 * Create an image that supports transparent pixels.
	 * 
	 * @param g graphics whose device configuration creates the image
	 * @param width of the image
	 * @param height of the image
	 * @return Image that supports alpha channel.
	 */
	private static Image createTransparentImage(Graphics2D g, int width, int height) {
		return g.getDeviceConfiguration( ).createCompatibleImage(width, height, Transparency.TRANSLUCENT);
	}
	
	public enum Shape{
		RECTANGLE,CIRCLE,ELLIPSE
	}
}
