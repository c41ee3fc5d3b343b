/*
 * Keeps one shared record of where the mouse pointer last was, and answers position queries from
 * several sources in turn. The static update methods take mouse and drag-and-drop events, turn
 * their points into screen coordinates and store the latest one in a single private instance. The
 * static getMousePosition methods all end in getMousePositionReal, which tries the live pointer,
 * then a given event, then the stored point, then the component's own query. Results are relative
 * to the given component, or in screen coordinates when there is none.
 */
package se.jaldenex.general;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Class to get the last position of the mouse.
 * </br>Will take another form of input as fallback when
 * {@link MouseInfo#getPointerInfo()} does not give a position.
 * 
 */
public class MouseEventUtil {
    
    private static final MouseEventUtil MOUSE_EVENT_UTIL = new MouseEventUtil();
    /**
     * Last known pointer position in screen coordinates, written by the update methods and read by
     * the third fallback; the AtomicReference lets a point set on one thread be seen by a read on
     * another.
     */
    private final AtomicReference<Point> point = new AtomicReference<Point>();
    /**
     * When true, each step of getMousePositionReal prints a trace line, and each caught exception
     * its stack trace, to standard output.
     */
    private static boolean LOG = false;
    
    public static void updateMousePosition(MouseEvent e) {
        MOUSE_EVENT_UTIL.updateMousePositionReal(e);
    }
    
    public static void updateMousePosition(DropTargetDragEvent e) {
        MOUSE_EVENT_UTIL.updateMousePositionReal(e);
    }
    
    public static void updateMousePosition(DropTargetDropEvent e) {
        MOUSE_EVENT_UTIL.updateMousePositionReal(e);
    }
    
    public static void updateMousePosition(DragSourceEvent e) {
        MOUSE_EVENT_UTIL.updateMousePositionReal(e);
    }
    
    /** 
     * @return A Point with the coordinates of the mouse pointer or null
     */
    public static Point getMousePosition() {
        return getMousePosition(null, null);
    }
    
    /**
     * @param component A component to base the retuned point to, typically 
     * code will call the method with 'this'.
     * @return A Point with the coordinates of the mouse pointer or null
     */
    public static Point getMousePosition(Component component) {
        return getMousePosition(component, null);
    }
    
    public static Point getMousePosition(MouseEvent e) {
        return getMousePosition(null, e);
    }
    
    public static Point getMousePosition(Component component, MouseEvent e) {
        return MOUSE_EVENT_UTIL.getMousePositionReal(component, e);
    }
    
    private MouseEventUtil() {}
    
    /**
     * Each event type gets its own overload because the types share no common location method;
     * each passes its point together with the event source, which decides how the point is mapped
     * to the screen.
     */
    private void updateMousePositionReal(MouseEvent e) {
        if(e != null) {
            updateMousePositionReal(e.getPoint(), e.getSource());
        }
    }
    
    private void updateMousePositionReal(DropTargetDragEvent e) {
        if(e != null) {
            updateMousePositionReal(e.getLocation(), e.getSource());
        }
    }
    
    private void updateMousePositionReal(DropTargetDropEvent e) {
        if(e != null) {
            updateMousePositionReal(e.getLocation(), e.getSource());
        }
    }
    
    private void updateMousePositionReal(DragSourceEvent e) {
        if(e != null) {
            updateMousePositionReal(e.getLocation(), e.getSource());
        }
    }
    
    /**
     * @param p from the same screen as source
     */
    private void updateMousePositionReal(Point p, Object source) {
        // The point is converted to screen coordinates in place before it is stored, so the stored
        // value does not depend on any component; a null point or source, or a source of any other
        // type, leaves the old position in place.
        if(p!=null && source!=null) {
            if(source instanceof Component) {
                Component comp = (Component) source;
                SwingUtilities.convertPointToScreen(p, comp);
                point.set(p);
            } else if(source instanceof DropTarget) {
                DropTarget dt = (DropTarget) source;
                // A drop target's point is relative to the target's component, so that component
                // is the base of the conversion.
                SwingUtilities.convertPointToScreen(p, dt.getComponent());
                point.set(p);
            } else if(source instanceof DragSourceContext) {
                // A DragSourceEvent already gives its location in screen coordinates, so it is
                // stored as it is.
                point.set(p);
            }
        }
    }
    
    /**
     * Tries four sources in order and returns the first non-null point: the live pointer, the
     * point in e, the stored position, then c.getMousePosition. Each step catches any exception
     * and falls through to the next, so a failure only means a later source is used, and null
     * comes back only when all four give nothing.
     */
    private Point getMousePositionReal(Component c, MouseEvent e) {
        try{
            if(LOG)System.out.println("MouseInfo getPointerInfo getLocation");
            // getPointerInfo throws in a headless environment and can return null when there is no
            // mouse; either case ends in the catch and moves on to the event.
            Point p = MouseInfo.getPointerInfo().getLocation();
            if(LOG)System.out.println("MouseInfo returned");
            if(p!=null) {
                if(LOG)System.out.println("p not null");
                if(c!=null) {
                    if(LOG)System.out.println("c not null");
                    SwingUtilities.convertPointFromScreen(p, c);
                    if(LOG)System.out.println("SwingUtilities converted p c");
                }
                if(LOG)System.out.println("returning p");
                return p;
            }
        }catch(Exception ex){
            if(LOG) {
                System.out.println("Second exception");
                ex.printStackTrace();
            }
        }
        try{
            if(e !=null) {
                if(LOG)System.out.println("e not null");
                Object source = e.getSource();
                if(LOG)System.out.println("e gave source");
                Point p = e.getPoint();
                if(LOG)System.out.println("e gave point");
                // A source that is not a Component has no coordinate space to convert from, so the
                // event is skipped. With c, convertPoint maps from the source's space to c's;
                // without c the point goes to screen space: a source at screen (100,50) and an
                // event at (10,10) gives (110,60).
                if(p != null && source instanceof Component) {
                    if(LOG)System.out.println("p not null and source is a Component");
                    if(c != null) {
                        if(LOG)System.out.println("c not null");
                        p = SwingUtilities.convertPoint((Component)source, p, c);
                        if(LOG)System.out.println("SwingUtilities converted source, p, c");
                    } else {
                        if(LOG)System.out.println("c null");
                        SwingUtilities.convertPointToScreen(p, (Component)source);
                        if(LOG)System.out.println("SwingUtilities converted p, component");
                    }
                    if(p != null) {
                        if(LOG)System.out.println("Returning non-null p");
                        return p;
                    }
                }
            }
        }catch(Exception ex){
            if(LOG) {
                System.out.println("Third exception");
                ex.printStackTrace();
            }
        }
        try{
            if(LOG)System.out.println("Last p, getting from this.point");
            Point p = point.get();
            if(LOG)System.out.println("Point gave p");
            if(p != null) {
                if(LOG)System.out.println("p not null");
                // A copy is converted because convertPointFromScreen changes its argument in
                // place; converting the stored Point would shift the shared position seen by later
                // callers.
                p = new Point(p.x, p.y);
                if(c != null) {
                    if(LOG)System.out.println("c not null");
                    SwingUtilities.convertPointFromScreen(p, c);
                    if(LOG)System.out.println("SwingUtilities converted point from screen for p, c");
                }
                if(LOG)System.out.println("Returning p");
                return p;
            }
        }catch(Exception ex){
            if(LOG) {
                System.out.println("Fourth exception");
                ex.printStackTrace();
            }
        }
        
        try{
            if(c!=null) {
                if(LOG)System.out.println("c.getMousePosition");
                // Component.getMousePosition returns null when the pointer is not over the
                // component, and it needs a component, so this last step is skipped when c is
                // null.
                Point p = c.getMousePosition();
                if(LOG)System.out.println("c returned");
                if(p!=null) {
                    if(LOG)System.out.println("c got mouse position.");
                    return p;
                }
            }
        }catch(Exception ex){
            if(LOG) {
                System.out.println("First exception");
                ex.printStackTrace();
            }
        }
        if(LOG)System.out.println("Bailing out and returning null.");
        return null;
        
    }
}
