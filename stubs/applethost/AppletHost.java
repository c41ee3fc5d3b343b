/*
 * Stand-in for the web browser's applet plug-in, which this Java no longer has: it does only the
 * host's part for the client's applet (se.jaldenex.main.TimeEditApplet). It puts the applet in a
 * frame (the page), gives it a code base and its parameters, calls init and start, and prints the
 * documents and status texts that the applet asks the browser to show. It offers the applet the
 * mouse drags that land on it: one that the applet's isAppletDragStart accepts takes the applet
 * out of the page into a window of its own, and the close listener it then hands the applet
 * (called by File > Restore, log out and exit) puts it back.
 *
 * Usage: java -cp target/classes:target/test-classes applethost.AppletHost <code base URL> [name=value ...]
 * The applet reads its settings from <code base>/preferences/ (servers.xml) and takes its default
 * server host from the code base.
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.jaldenex.main.TimeEditApplet;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext, AWTEventListener {

    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, InputStream> streams = new HashMap<>();
    private final TimeEditApplet applet;
    private JFrame page;
    /** The applet's window of its own while it is out of the page, else null. */
    private JFrame own;

    public AppletHost(URL codeBase, Map<String, String> parameters, TimeEditApplet applet) {
        this.codeBase = codeBase;
        this.parameters.putAll(parameters);
        this.applet = applet;
    }

    public static void main(String[] args) throws Exception {
        URL codeBase = new URL(args[0]);
        Map<String, String> parameters = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        TimeEditApplet applet = new TimeEditApplet();
        AppletHost host = new AppletHost(codeBase, parameters, applet);
        applet.setStub(host);
        SwingUtilities.invokeAndWait(() -> {
            host.page = new JFrame("Applet");
            host.page.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            host.page.add(applet);
            host.page.setSize(980, 730);
            host.page.setVisible(true);
        });
        Toolkit.getDefaultToolkit().addAWTEventListener(host, AWTEvent.MOUSE_MOTION_EVENT_MASK);
        applet.init();
        applet.start();
    }

    /** Offers the applet each mouse drag while it is in the page; one it accepts takes it out. */
    @Override
    public void eventDispatched(AWTEvent event) {
        MouseEvent e = (MouseEvent) event;
        if (own != null || !applet.isAppletDragStart(e))
            return;
        own = new JFrame("Applet");
        own.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        own.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent w) {
                applet.restoreApplet();
            }
        });
        own.setBounds(e.getXOnScreen(), e.getYOnScreen(), applet.getWidth(), applet.getHeight());
        own.add(applet);
        page.repaint();
        own.setVisible(true);
        applet.appletDragFinished();
        applet.setAppletCloseListener(a -> SwingUtilities.invokeLater(() -> {
            page.add(applet);
            page.validate();
            own.dispose();
            own = null;
            applet.appletRestored();
        }));
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return codeBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        System.out.println("show document: " + url);
    }

    @Override
    public void showDocument(URL url, String target) {
        System.out.println("show document: " + url + " in " + target);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
