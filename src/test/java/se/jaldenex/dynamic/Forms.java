package se.jaldenex.dynamic;

import static se.jaldenex.SwingFinder.waitFor;

import java.awt.Component;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import se.jaldenex.SwingFinder;
import se.jaldenex.StandInClient;
import se.jaldenex.application.TimeEditApplication;

/**
 * The forms window of the stand-in, opened from the client's start, and what the tests read of
 * it: the status line that the stand-in writes at the top of each bar.
 */
final class Forms {

    /** The addresses handed to the browser, in order. */
    static final List<String> BROWSED = new CopyOnWriteArrayList<>();

    private Forms() {
    }

    /** Starts the client, logs in and opens the forms window. */
    static StandInClient open(Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 120);
        StandInClient.login("alice", "secret");
        StandInClient.choose("Open forms");
        waitFor(JInternalFrame.class, f -> f.getTitle().equals("Forms (alice)"), 20);
        waitFor(JLabel.class, l -> "Unknown component: gizmo".equals(l.getText()), 20);
        return client;
    }

    /** Waits for a showing component of the given class (by simple name) that the test accepts. */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(String simpleName, Predicate<T> test) {
        return (T) waitFor(Component.class, c -> c.getClass().getSimpleName().equals(simpleName) && test.test((T) c), 20);
    }

    /** Waits until a label shows a text that starts with the given text, and returns it. */
    static String waitForLabel(String start) {
        return waitFor(JLabel.class, l -> l.getText() != null && l.getText().startsWith(start), 20).getText();
    }

    /**
     * Puts a recorder in place of the desktop's browser (there is none on the test display); it
     * records each address and hands it on to the client's own launcher.
     */
    static void recordBrowser() throws Exception {
        for (Frame frame : Frame.getFrames()) {
            for (Class<?> c = frame.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() != TimeEditApplication.class)
                        continue;
                    field.setAccessible(true);
                    Object real = field.get(frame);
                    field.set(frame, Proxy.newProxyInstance(Forms.class.getClassLoader(),
                            new Class<?>[] {TimeEditApplication.class}, (proxy, method, args) -> {
                                if (method.getName().equals("launchWebBrowser"))
                                    BROWSED.add((String) args[0]);
                                try {
                                    return method.invoke(real, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }));
                    return;
                }
            }
        }
        throw new AssertionError("no application object in the client's frames");
    }

    static void sleep(long millis) {
        SwingFinder.sleep(millis);
    }
}
