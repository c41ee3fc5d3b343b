/*
 * Paints entry shapes as outlines and fills, either as plain rectangles or as polygons whose
 * corners are cut diagonally by three pixels. Corners are cut only when a rounded end is requested
 * and the shape is at least MAX_SIZE_ROUND pixels along its axis: height when not mirrored, width
 * when mirrored. A non-standard layer turns the outline into a black dashed line and the fill into
 * a tiled pattern. Both paths set the clip to the entry's bounds and do not restore it.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

public class CalendarTableEntryPaint {

    private static final int MAX_SIZE_ROUND = 15;
    /**
     * Layer codes: STD gives a solid outline and a flat fill, WORKING a dashed outline and a
     * striped fill, DISPLAY a dotted outline and a sparse pattern.
     */
    public static final int LAYER_STD = 0;
    public static final int LAYER_WORKING = 1;
    public static final int LAYER_DISPLAY = 2;

    public static void drawRect(Graphics2D g2D, Color color, int x, int y, int width, int height, boolean mirrored, boolean roundedLeft, boolean roundedRight, boolean disabled) {
        drawRect(g2D, color, x, y, width, height, mirrored, roundedLeft, roundedRight, disabled, LAYER_STD);
    }

    public static void drawRect(Graphics2D g2D, Color color, int x, int y, int width, int height, boolean mirrored, boolean roundedLeft, boolean roundedRight, boolean disabled, int layer) {
        // Saved so the dashed stroke set for other layers can be put back before returning.
        Stroke originalStroke = g2D.getStroke();

        if(layer != LAYER_STD) {
            float[] dashArray;
            if(layer == LAYER_WORKING) {
                dashArray = new float[]{5, 3};
                // Non-standard layers always draw in black, whatever color was passed.
                color = Color.BLACK;
            } else {
                dashArray = new float[]{1, 3};
                color = Color.BLACK;
            }
            // One-pixel dashed stroke: 5 on and 3 off for WORKING, 1 on and 3 off for DISPLAY,
            // starting at phase 0.
            g2D.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, dashArray , 0));
        }
        if(width > 0 && height > 0) {
            g2D.setColor(color);
            // && binds tighter than ||, so a plain rectangle is drawn when neither end is rounded
            // or the shape is short along its axis, e.g. an unmirrored entry 10 pixels high.
            if(!roundedLeft && !roundedRight || !mirrored && height < MAX_SIZE_ROUND || mirrored && width < MAX_SIZE_ROUND) {
                g2D.setClip(x, y, width, height);
                // Graphics.drawRect covers width + 1 by height + 1 pixels, so one is subtracted
                // from each to keep the outline inside the bounds.
                g2D.drawRect(x, y, width - 1, height - 1);
            } else {
                // A shape one pixel wide or high is drawn as a single line, shortened by three
                // pixels at each end.
                if(width == 1) {
                    g2D.drawLine(x, y + 3, x, y + height - 4);
                } else if(height == 1) {
                    g2D.drawLine(x + 3, y, x + width - 4, y);
                } else {
                    // Points three pixels in from the top and bottom of the left edge. If the
                    // shape is too short, the loop moves them toward each other and inward until
                    // they meet: height 5 starts them at y+3 and y+1 and ends both at y+2 and x+1.
                    Point[] leftTop = new Point[]{new Point(x, y + 3), new Point(x, y + height - 4)};
                    while(leftTop[0].y > leftTop[1].y) {
                        leftTop[0].y -= 1;
                        leftTop[0].x += 1;
                        leftTop[1].y += 1;
                        leftTop[1].x += 1;
                    }
                    // The same rule applies to the bottom, right and top edges, each with points
                    // three pixels from both ends that converge when the shape is under seven
                    // pixels in that direction.
                    Point[] leftBottom = new Point[]{new Point(x + 3, y + height - 1), new Point(x + width - 4, y + height - 1)};
                    while(leftBottom[0].x > leftBottom[1].x) {
                        leftBottom[0].x -= 1;
                        leftBottom[0].y -= 1;
                        leftBottom[1].x += 1;
                        leftBottom[1].y -= 1;
                    }
                    Point[] rightBottom = new Point[]{new Point(x + width - 1, y + height - 4), new Point(x + width - 1, y + 3)};
                    while(rightBottom[0].y < rightBottom[1].y) {
                        rightBottom[0].y += 1;
                        rightBottom[0].x -= 1;
                        rightBottom[1].y -= 1;
                        rightBottom[1].x -= 1;
                    }
                    Point[] rightTop = new Point[]{new Point(x + width - 4, y), new Point(x + 3, y)};
                    while(rightTop[0].x < rightTop[1].x) {
                        rightTop[0].x += 1;
                        rightTop[0].y += 1;
                        rightTop[1].x -= 1;
                        rightTop[1].y += 1;
                    }
                    // Corners are added top-left, bottom-left, bottom-right, then top-right; a cut
                    // corner adds two points and an uncut one adds its corner. Top-left is cut
                    // when roundedLeft is set.
                    List<Point> lst = new LinkedList<Point>();
                    if(roundedLeft) {
                        lst.add(rightTop[1]);
                        lst.add(leftTop[0]);
                    } else {
                        lst.add(new Point(x, y));
                    }
                    // Bottom-left follows roundedLeft when not mirrored and roundedRight when
                    // mirrored.
                    if(mirrored && roundedRight || !mirrored && roundedLeft) {
                        lst.add(leftTop[1]);
                        lst.add(leftBottom[0]);
                    } else {
                        lst.add(new Point(x, y + height - 1));
                    }
                    // Bottom-right is cut only when roundedRight and disabled are both set.
                    if(roundedRight && disabled) {
                        lst.add(leftBottom[1]);
                        lst.add(rightBottom[0]);
                    } else {
                        lst.add(new Point(x + width - 1, y + height - 1));
                    }
                    // Top-right follows roundedRight when not mirrored and roundedLeft when
                    // mirrored.
                    if(mirrored && roundedLeft || !mirrored && roundedRight) {
                        lst.add(rightBottom[1]);
                        lst.add(rightTop[0]);
                    } else {
                        lst.add(new Point(x + width - 1, y));
                    }
                    // An unmirrored 40 by 20 shape with only roundedLeft yields (x+3, y), (x,
                    // y+3), (x, y+16), (x+3, y+19), (x+39, y+19) and (x+39, y).
                    drawPolygon(g2D, lst.toArray(new Point[0]), x, y, width, height);
                }
            }
        }
        if(layer != LAYER_STD) {
            g2D.setStroke(originalStroke);
        }
    }

    /**
     * Copies the points into coordinate arrays for Graphics2D.drawPolygon, which closes the shape
     * back to its first point.
     */
    private static void drawPolygon(Graphics2D g2D, Point[] pos, int x, int y, int width, int height) {
        int[] x_values = new int[pos.length];
        int[] y_values = new int[pos.length];
        for (int i = 0; i < pos.length; i++) {
            x_values[i] = pos[i].x;
            y_values[i] = pos[i].y;
        }
        g2D.setClip(x, y, width, height);
        g2D.drawPolygon(x_values, y_values, x_values.length);
    }

    public static void fillRect(Graphics2D g2D, Color color, int x, int y, int width, int height, boolean mirrored, boolean roundedLeft, boolean roundedRight, boolean disabled) {
        fillRect(g2D, color, x, y, width, height, mirrored, roundedLeft, roundedRight, disabled, LAYER_STD);
    }

    public static void fillRect(Graphics2D g2D, Color color, int x, int y, int width, int height, boolean mirrored, boolean roundedLeft, boolean roundedRight, boolean disabled, int layer) {
        // The fill is inset one pixel, so a shape two pixels or less in either direction paints
        // nothing.
        if(width > 2 && height > 2) {
            g2D.setColor(color);
            if(!roundedLeft && !roundedRight || !mirrored && height < MAX_SIZE_ROUND || mirrored && width < MAX_SIZE_ROUND) {
                // The plain fill leaves a one-pixel margin on every side for the outline that
                // drawRect draws on the same bounds.
                g2D.setClip(x + 1, y + 1, width - 2, height - 2);
                g2D.fillRect(x + 1, y + 1, width - 2, height - 2);
            } else {
                if(width == 1) {
                    g2D.drawLine(x, y + 3, x, y + height - 4);
                } else if(height == 1) {
                    g2D.drawLine(x + 3, y, x + width - 4, y);
                } else {
                    // Same corner scheme as drawRect, but the points on the left and top edges
                    // start one pixel inward.
                    Point[] leftTop = new Point[]{new Point(x + 1, y + 3), new Point(x + 1, y + height - 4)};
                    while(leftTop[0].y > leftTop[1].y) {
                        leftTop[0].y -= 1;
                        leftTop[0].x += 1;
                        leftTop[1].y += 1; 
                        leftTop[1].x += 1;
                    }
                    Point[] leftBottom = new Point[]{new Point(x + 3, y + height - 1), new Point(x + width - 4, y + height - 1)};
                    while(leftBottom[0].x > leftBottom[1].x) {
                        leftBottom[0].x -= 1;
                        leftBottom[0].y -= 1;
                        leftBottom[1].x += 1;
                        leftBottom[1].y -= 1;

                    }
                    Point[] rightBottom = new Point[]{new Point(x + width - 1, y + height - 4), new Point(x + width - 1, y + 3)};
                    while(rightBottom[0].y < rightBottom[1].y) {
                        rightBottom[0].y += 1;
                        rightBottom[0].x -= 1;
                        rightBottom[1].y -= 1;
                        rightBottom[1].x -= 1;
                    }
                    Point[] rightTop = new Point[]{new Point(x + width - 3, y + 1), new Point(x + 3, y + 1)};
                    while(rightTop[0].x < rightTop[1].x) {
                        rightTop[0].x += 1;
                        rightTop[0].y += 1;
                        rightTop[1].x -= 1;
                        rightTop[1].y += 1;
                    }
                    List<Point> lst = new LinkedList<Point>();
                    if(roundedLeft) {
                        lst.add(rightTop[1]);
                        lst.add(leftTop[0]);
                    } else {
                        lst.add(new Point(x + 1, y + 1));
                    }
                    if(mirrored && roundedRight || !mirrored && roundedLeft) {
                        lst.add(leftTop[1]);
                        lst.add(leftBottom[0]);
                    } else {
                        lst.add(new Point(x + 1, y + height - 1));
                    }
                    if(roundedRight && disabled) {
                        lst.add(leftBottom[1]);
                        lst.add(rightBottom[0]);
                    } else {
                        lst.add(new Point(x + width - 1, y + height - 1));
                    }
                    if(mirrored && roundedLeft || !mirrored && roundedRight) {
                        lst.add(rightBottom[1]);
                        lst.add(rightTop[0]);
                    } else {
                        lst.add(new Point(x + width - 1, y + 1));
                    }
                    // The layer reaches fillPolygon, which swaps the flat color for a pattern.
                    fillPolygon(g2D, lst.toArray(new Point[0]), x, y, width, height, layer);
                }
            }
        }
    }

    /**
     * Builds a 10 by 10 tile of the given color crossed by light red lines along x + y = 1, 2, 11
     * and 12. When the tile repeats, 11 joins 1 and 12 joins 2 across edges, forming two-pixel
     * diagonal stripes every ten pixels.
     */
    private static TexturePaint renderWorkingPattern(Color color){
        try{ 
            int sizeX = 10, sizeY = 10;
            BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) image.getGraphics();
            g2.setColor(color);
            g2.fillRect (0, 0, sizeX, sizeY);
            g2.setColor(new Color(255, 148, 148));
            g2.drawLine(0, 1, 1, 0);
            g2.drawLine(0, 2, 2, 0);
            g2.drawLine(2, 9, 9, 2);
            g2.drawLine(3, 9, 9, 3);
            // Anchoring the tile at the origin ties the pattern to user space rather than to the
            // entry, so neighboring shapes share one continuous texture.
            Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, sizeX, sizeY);
            return new TexturePaint(image, rect);
        }catch(Exception ex){
            // Graphics2D.setPaint ignores null, so on failure the fill falls back to the plain
            // color.
            return null;
        }
    }

    /**
     * Uses the same 10 by 10 tile of the given color, but with only short darker red marks near
     * the top-left and near the middle, giving a sparse texture.
     */
    private static TexturePaint renderDisplayPattern(Color color){
        try{ 
            int sizeX = 10, sizeY = 10;
            BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) image.getGraphics();
            g2.setColor(color);
            g2.fillRect (0, 0, sizeX, sizeY);
            g2.setColor(new Color(255, 108, 108));
            g2.drawLine(0, 1, 1, 0);
            g2.drawLine(2, 0, 1, 1);
            g2.drawLine(7, 5, 6, 6);
            g2.drawLine(6, 5, 5, 6);
            Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, sizeX, sizeY);
            return new TexturePaint(image, rect);
        }catch(Exception ex){
            return null;
        }
    }

    private static void fillPolygon(Graphics2D g2D, Point[] pos, int x, int y, int width, int height, int layer) {
        int[] x_values = new int[pos.length];
        int[] y_values = new int[pos.length];
        for (int i = 0; i < pos.length; i++) {
            x_values[i] = pos[i].x;
            y_values[i] = pos[i].y;
        }
        g2D.setClip(x, y, width, height);
        // The current paint is restored only when a pattern replaced it; the pattern's base color
        // is the one fillRect just set.
        Paint origPaint = g2D.getPaint();
        if(layer != LAYER_STD) {
            if(layer == LAYER_WORKING) {
                g2D.setPaint(renderWorkingPattern(g2D.getColor()));
            }else {
                g2D.setPaint(renderDisplayPattern(g2D.getColor()));
            }
        }
        g2D.fill(new Polygon(x_values, y_values, x_values.length));
        if(layer != LAYER_STD) {
            g2D.setPaint(origPaint);
        }
    }
}
