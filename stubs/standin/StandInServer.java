/*
 * Stand-in for the scheduling server that the client talks to. The real server can't be had, so
 * this small program plays it on this machine: a TLS socket of compressed XML, read and written
 * with the client's own codec (se.jaldenex.xml.CompressedXML), every answer computed from what
 * the client sends. Accounts come from a small file (stubs/accounts.txt), the TLS key from
 * stubs/standin.p12 beside it; its certificate is the one the client bundles.
 *
 * Usage: java -cp target/classes:target/test-classes standin.StandInServer [port] [accounts file] [http port]
 * With an http port (0 = free) it also serves its HTTP side (HttpStandIn): the signature lookup,
 * the image library, the language pack, the upgrade jar and the password service for root login.
 * -Dstandin.upgrade=<major> announces an upgrade in the version reply (with -Dstandin.update.jar=<jar>
 * also the jar to download); -Dstandin.disabled=<text> serves that text as disabled.txt.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import se.jaldenex.xml.CompressedXML;
import se.jaldenex.xml.XMLNode;

/**
 * Loads the accounts and the PKCS12 key in the constructor, then a daemon thread accepts loopback
 * TLS sockets and serves each on its own daemon thread, reading requests until the stream ends or
 * a request holds "exit". A RuntimeException while answering is printed and the request gets an
 * empty "timeedit" reply. answer checks a request's children in a fixed order (reconnect, version,
 * then, only once a conversation exists: init, reset_password, login, new password, exit, close,
 * menu action, window) and the first that matches decides the reply. A user request that matches
 * none of these gets the main menu once per conversation. Conversations live in a concurrent map
 * keyed by the "R" id from the version reply, so a new socket can take one over through
 * "reconnect". One shared counter numbers the conversation, session and window ids alike.
 */
public class StandInServer {

    /** One account of the accounts file: name;password;database;e-mail;must change password (1/0). */
    static final class Account {
        final String name;
        volatile String password;
        final String database;
        final String email;
        volatile boolean mustChangePassword;

        Account(String line) {
            String[] f = line.split(";", -1);
            name = f[0];
            password = f[1];
            database = f[2];
            email = f[3];
            mustChangePassword = "1".equals(f[4].trim());
        }
    }

    /** What the server keeps of one login: it outlives a dropped socket through its reconnect id. */
    static final class Conversation {
        final String reconnectId;
        Account account;
        String session;
        boolean menuSent;
        final Map<String, StandInWindow> windows = new LinkedHashMap<>();

        Conversation(String reconnectId) {
            this.reconnectId = reconnectId;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final ServerSocket serverSocket;
    private final int keepAliveSeconds;
    private final Path accountsFile;
    private volatile HttpStandIn http;

    /** Every request's root children, in order, e.g. "version", "action", "user", "exit". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public StandInServer(int port, Path accountsFile, int keepAliveSeconds) throws Exception {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                Account a = new Account(line);
                accounts.put(a.name, a);
            }
        }
        this.keepAliveSeconds = keepAliveSeconds;
        this.accountsFile = accountsFile;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(accountsFile.resolveSibling("standin.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Starts the HTTP side on 127.0.0.1 (port 0 = a free one); the signatures are the databases, in lower case. */
    public HttpStandIn startHttp(int port) throws IOException {
        Set<String> signatures = new LinkedHashSet<>();
        for (Account a : accounts.values())
            signatures.add(a.database.toLowerCase());
        http = new HttpStandIn(port, accountsFile.toAbsolutePath().getParent(), getPort(), signatures);
        return http;
    }

    /** Drops every open socket, as a server that loses its connections would. */
    public void dropConnections() throws IOException {
        for (Socket s : sockets)
            s.close();
    }

    public void close() throws IOException {
        if (http != null)
            http.stop();
        serverSocket.close();
        dropConnections();
    }

    private void accept() {
        try {
            for (;;) {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "stand-in connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        CompressedXML codec = new CompressedXML(true, true);
        Conversation[] conversation = new Conversation[1];
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (;;) {
                XMLNode request = codec.read(in);
                if (request == null)
                    return;
                XMLNode reply;
                try {
                    reply = answer(request, conversation);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = new XMLNode("timeedit");
                }
                codec.writeWithSize(out, reply);
                out.flush();
                if (request.findChild("exit") != null)
                    return;
            }
        } catch (IOException e) {
            // the client went away or the socket was dropped
        } finally {
            sockets.remove(socket);
        }
    }

    /** One reply for one request, chosen by what the request holds. */
    XMLNode answer(XMLNode request, Conversation[] current) {
        List<String> names = new ArrayList<>();
        for (XMLNode child : request.getChildren())
            names.add(child.getName());
        log.add(String.join(" ", names));
        System.out.println("stand-in: " + request);

        XMLNode reply = new XMLNode("timeedit");
        Conversation c = current[0];
        XMLNode reconnect = request.findChild("reconnect");
        if (reconnect != null) {
            current[0] = conversations.get(reconnect.getValue());
            reply.addChild("success", current[0] != null ? 1 : 0);
            return reply;
        }
        if (request.findChild("version") != null) {
            c = new Conversation("R" + counter.incrementAndGet());
            conversations.put(c.reconnectId, c);
            current[0] = c;
            XMLNode version = reply.addChild("version");
            String upgrade = System.getProperty("standin.upgrade");
            if (upgrade != null && http != null) {
                // An upgrade is announced only to a client older than the given major.
                XMLNode sent = request.findChild("version");
                int clientMajor = Integer.parseInt(sent.findChildValue("major"));
                if (clientMajor < Integer.parseInt(upgrade)) {
                    version.addChild("major", upgrade);
                    version.addChild("url", http.url("/download.html"));
                    if (System.getProperty("standin.update.jar") != null)
                        version.addChild("update", http.url("/client.jar"));
                }
            }
            XMLNode threadInfo = reply.addChild("thread_info");
            threadInfo.addChild("timeout", keepAliveSeconds);
            threadInfo.addChild("id", c.reconnectId);
            return reply;
        }
        if (c == null)
            return reply;
        XMLNode user = request.findChild("user");
        if (request.findChild("init") != null) {
            XMLNode images = reply.addChild("imgs");
            if (http == null) {
                images.addChild("major", 0);
                images.addChild("minor", 0);
            } else {
                // The library's version is its info.txt; the client decides from it whether to fetch.
                String[] info = readInfo();
                images.addChild("major", info[0]);
                images.addChild("minor", info[1]);
                images.addChild("url", http.url("/images.zip"));
                XMLNode languages = reply.addChild("languages");
                languages.addChild("size", languagesSize());
                languages.addChild("url", http.url("/languages.zip"));
            }
            if (user == null || user.findChild("name") == null || !login(c, user, reply)) {
                XMLNode login = loginNode(null);
                XMLNode action = request.findChild("action");
                if (action != null && "ALT,CTRL,SHIFT".equals(action.getAttribute("modifier")))
                    addRootAuthServers(login);
                reply.addChild(login);
            }
            return reply;
        }
        XMLNode reset = request.findChild("reset_password");
        if (reset != null) {
            Account a = accounts.get(reset.findChildValue("user"));
            XMLNode result = reply.addChild("reset_password");
            boolean known = a != null && a.email.equalsIgnoreCase(reset.findChildValue("email"));
            result.addAttribute("result", known ? 1 : 0);
            if (!known) {
                result.addAttribute("message", "Unknown user or e-mail address");
                result.setValue("No account has that name and e-mail address.");
            }
            return reply;
        }
        if (user != null && !user.hasAttribute("session")) {
            if (!login(c, user, reply)) {
                XMLNode login = loginNode(user.findChildValue("name"));
                reply.addChild(login);
                login.addChild("message", "Wrong user name or password");
                login.addChild("detailed_message", "Check the user name, password and database.");
            }
            return reply;
        }
        if (user != null && user.findChild("new_password") != null) {
            String password = user.findChildValue("new_password");
            XMLNode result = reply.addChild("password");
            if (!password.equals(user.findChildValue("repeat_password"))) {
                result.addAttribute("valid", 0);
                result.addAttribute("message", "The passwords differ");
            } else if (password.length() < 4 || password.equals(c.account.password)) {
                result.addAttribute("valid", 0);
                result.addAttribute("message", "Choose a new password of at least 4 characters");
            } else {
                c.account.password = password;
                c.account.mustChangePassword = false;
                result.addAttribute("valid", 1);
            }
            return reply;
        }
        if (request.findChild("exit") != null) {
            conversations.remove(c.reconnectId);
            return reply;
        }
        XMLNode close = request.findChild("close");
        if (close != null) {
            c.windows.remove(close.getAttribute("id"));
            return reply;
        }
        XMLNode action = request.findChild("action");
        if (action != null && "menu".equals(action.getAttribute("kind"))) {
            String id = "W" + counter.incrementAndGet();
            StandInWindow w = newWindow(c, action.getAttribute("id"));
            c.windows.put(id, w);
            reply.addChild(w.open(id));
            return reply;
        }
        XMLNode window = request.findChild("window");
        if (window != null) {
            StandInWindow w = c.windows.get(window.getAttribute("id"));
            if (w != null)
                w.answer(window, reply);
            return reply;
        }
        if (user != null && !c.menuSent) {
            c.menuSent = true;
            reply.addChild(mainMenu());
        }
        return reply;
    }

    private boolean login(Conversation c, XMLNode user, XMLNode reply) {
        Account a = accounts.get(user.findChildValue("name"));
        if (a == null && http != null && user.findChildValue("name").equals(http.masterUsers.get(user.findChildValue("password"))))
            // A master password from the password service logs its user into the database asked for.
            a = new Account(user.findChildValue("name") + ";" + user.findChildValue("password") + ";"
                    + user.findChildValue("database") + ";;0");
        if (a == null || !a.password.equals(user.findChildValue("password")) || !a.database.equals(user.findChildValue("database")))
            return false;
        c.account = a;
        c.session = "S" + counter.incrementAndGet();
        reply.addChild("session").addAttribute("id", c.session);
        if (a.mustChangePassword)
            reply.addChild(labels(new XMLNode("change_password")));
        return true;
    }

    /** The login request: its labels and the databases of the known accounts. */
    private XMLNode loginNode(String name) {
        XMLNode login = labels(new XMLNode("login"));
        login.addAttribute("database", "Database");
        login.addAttribute("name", "User name");
        login.addAttribute("password", "Password");
        login.addAttribute("login", "Log in");
        login.addAttribute("forgot_password", "Forgot password?");
        login.addAttribute("login_label", "Back to login");
        login.addAttribute("reset_password_title", "Reset password");
        login.addAttribute("email", "E-mail");
        login.addAttribute("restore", "Reset");
        login.addAttribute("sent_password", "A new password has been sent to you.");
        if (name != null)
            login.addChild("name", name);
        Set<String> databases = new LinkedHashSet<>();
        for (Account a : accounts.values())
            databases.add(a.database);
        XMLNode list = login.addChild("databases");
        list.addAttribute("selected", databases.iterator().next());
        XMLNode map = login.addChild("authservermap");
        for (String db : databases) {
            XMLNode database = list.addChild("database");
            database.addChild("id", db);
            database.addChild("name", db);
            // One password service per database, where a password can be reset.
            XMLNode entry = map.addChild("map");
            entry.addChild(database.copy());
            XMLNode authServer = entry.addChild("authservers").addChild("authserver");
            authServer.addChild("id", "local");
            authServer.addChild("name", "Local accounts");
            authServer.addChild("hidden", 0);
            authServer.addChild("reset_password", 1);
        }
        return login;
    }

    /** For a client that came by the root-login click: a hidden password service in every database. */
    private static void addRootAuthServers(XMLNode login) {
        for (XMLNode map : login.findChild("authservermap").getChildren()) {
            XMLNode authServer = map.findChild("authservers").addChild("authserver");
            authServer.addChild("id", "root");
            authServer.addChild("name", "Root login");
            authServer.addChild("hidden", 1);
            authServer.addChild("reset_password", 0);
        }
    }

    private String[] readInfo() {
        try {
            String info = Files.readString(accountsFile.toAbsolutePath().getParent().resolve("images/info.txt")).trim();
            return (info + ".0").split("\\.");
        } catch (IOException e) {
            return new String[] {"0", "0"};
        }
    }

    private int languagesSize() {
        try {
            return http.languagesSize();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The labels that the login dialog and the change-password form share. */
    private static XMLNode labels(XMLNode node) {
        node.addAttribute("window", "Log in");
        node.addAttribute("change_password_title", "Your password must be changed");
        node.addAttribute("change_password", "New password");
        node.addAttribute("change_repeat", "Repeat password");
        node.addAttribute("ok", "OK");
        node.addAttribute("cancel", "Cancel");
        return node;
    }

    /** The node that opens a window: its id, the menu item that opened it, kind, title and size. */
    static XMLNode window(String id, String actionId, String kind, String title, String size) {
        XMLNode window = new XMLNode("window");
        window.addAttribute("id", id);
        window.addAttribute("action_id", actionId);
        window.addAttribute("kind", kind);
        window.addAttribute("title", title);
        window.addAttribute("size", size);
        return window;
    }

    static XMLNode item(XMLNode parent, String id, String name) {
        XMLNode item = parent.addChild("item");
        item.addAttribute("id", id);
        if (name != null)
            item.addAttribute("name", name);
        return item;
    }

    private XMLNode mainMenu() {
        XMLNode menu = new XMLNode("menu");
        menu.addAttribute("about", "About");
        menu.addAttribute("about_enabled", 1);
        menu.addAttribute("prefs", "Preferences");
        menu.addAttribute("prefs_enabled", 1);
        menu.addAttribute("logout", "Log out");
        menu.addAttribute("restore", "Restore");
        menu.addAttribute("quit", "Quit");
        menu.addAttribute("report_a_problem", "Report a problem");
        menu.addAttribute("file", "File");
        menu.addAttribute("edit", "Edit");
        menu.addAttribute("help", "Help");
        menu.addAttribute("window", "Window");
        menu.addAttribute("minimize", "Minimize");
        menu.addAttribute("zoom", "Zoom");
        menu.addAttribute("close", "Close");
        menu.addAttribute("adjust", "Adjust");
        XMLNode file = item(menu, "file", "File");
        item(file, "calendar", "Open calendar");
        item(file, "forms", "Open forms");
        item(file, "notes", "New notes window").addAttribute("key", "n");
        item(menu, "edit", "Edit");
        item(menu, "help", "Help");
        return menu;
    }

    /** The window that a main-menu item opens. */
    private StandInWindow newWindow(Conversation c, String actionId) {
        switch (actionId) {
            case "calendar":
                return new CalendarStandIn(c.account.name);
            case "forms":
                return new FormsStandIn(c.account.name);
            default:
                return new PlainWindow(actionId, c.account.name);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 41250;
        Path accountsFile = Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt");
        int keepAlive = Integer.getInteger("standin.keepalive", 60);
        StandInServer server = new StandInServer(port, accountsFile, keepAlive);
        System.out.println("stand-in server on port " + server.getPort());
        if (args.length > 2)
            System.out.println("stand-in http on port " + server.startHttp(Integer.parseInt(args[2])).getPort());
        Thread.currentThread().join();
    }
}
