/*
 * Test helper that finds the client's Swing components and waits for them. all() walks the
 * component tree of every showing window on the event thread. waitFor re-reads that list every 100
 * ms until a component of the right type passes the test, or the time runs out. When it gives up,
 * it fails with every text on screen. onEdt and call run Swing work on the event thread and hand
 * back its result.
 */
package se.jaldenex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds the client's components on screen, the way a user would: by their text.
 */
public final class SwingFinder {

    private SwingFinder() {
    }

    public static List<Component> all() {
        List<Component> list = new ArrayList<>();
        onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    collect(w, list);
        });
        return list;
    }

    /**
     * Walks depth first, adding the parent before its children. A JMenu's items live in its popup,
     * not among its own children, so getMenuComponents walks them separately.
     */
    private static void collect(Component c, List<Component> list) {
        list.add(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                collect(child, list);
        if (c instanceof javax.swing.JMenu)
            for (Component child : ((javax.swing.JMenu) c).getMenuComponents())
                collect(child, list);
    }

    public static String text(Component c) {
        if (c instanceof AbstractButton)
            return ((AbstractButton) c).getText();
        if (c instanceof JLabel)
            return ((JLabel) c).getText();
        if (c instanceof JTextComponent)
            return ((JTextComponent) c).getText();
        return null;
    }

    /** Waits up to the given seconds for a showing component that the test accepts. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T waitFor(Class<T> type, Predicate<T> test, int seconds) {
        // The do-while makes at least one full pass even when seconds is zero. The 1000L
        // multiplies as a long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // Menu items are accepted even when not showing, since the items of a closed menu are
            // not showing. The test is applied only after the type check, so its cast holds.
            for (Component c : all())
                if (type.isInstance(c) && (c.isShowing() || c instanceof javax.swing.JMenuItem) && test.test((T) c))
                    return (T) c;
            sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + type.getSimpleName() + " found; texts on screen: " + texts());
    }

    public static <T extends Component> T waitForText(Class<T> type, String text, int seconds) {
        return waitFor(type, c -> text(c) != null && text(c).contains(text), seconds);
    }

    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Component c : all())
            if (c.isShowing() && text(c) != null && !text(c).isEmpty())
                texts.add(text(c));
        return texts;
    }

    /**
     * Runs directly when already on the event thread, because invokeAndWait may not be called from
     * there. Checked exceptions from the wait are wrapped in a RuntimeException.
     */
    public static void onEdt(Runnable r) {
        try {
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T call(java.util.function.Supplier<T> s) {
        AtomicReference<T> ref = new AtomicReference<>();
        onEdt(() -> ref.set(s.get()));
        return ref.get();
    }

    /**
     * Queues the click without waiting for it, so the test thread does not block while the click's
     * handlers run.
     */
    public static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Restores the interrupt flag rather than swallowing it, so callers can still see the
     * interrupt.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
