/*
 * Part of the stand-in for the scheduling server: its HTTP side, and the signature service and
 * password service that the client asks over HTTP. It runs on this machine only (127.0.0.1, a
 * port chosen at start, 0 = a free one) with the JDK's HttpServer:
 *
 *   /srvconf/index.html                 reachability ("ok")
 *   /srvconf/disabled.txt               the text of -Dstandin.disabled, else 404
 *   /srvconf/<sig>/client/connect.txt   127.0.0.1:<socket port> if <sig> names one of the
 *                                       stand-in's databases (lower case), else 404
 *   /srvconf/<sig>/client/disabled.txt  404 (not disabled)
 *   /srvconf/<sig>/client/login.txt     the URL of /rootlogin below
 *   /rootlogin                          password service: a JSON POST {"user","password",...};
 *                                       403 unless user and password are those of its one known
 *                                       user (stubs/rootlogin.txt), else {"password":"<master>"}
 *   /images.zip                         built from stubs/images/ (info.txt and the images)
 *   /languages.zip                      built from the client's language files
 *   /client.jar                         the file named by -Dstandin.update.jar (the upgrade)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIn {

    private final HttpServer server;
    private final Path stubs;
    private final int socketPort;
    private final Set<String> signatures;

    /** Every request, as "METHOD path" (and the body of a POST), in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** The master passwords given out, in order. */
    public final List<String> masterPasswords = new CopyOnWriteArrayList<>();

    /** The user each master password was given to. */
    final Map<String, String> masterUsers = new ConcurrentHashMap<>();

    HttpStandIn(int port, Path stubs, int socketPort, Set<String> signatures) throws IOException {
        this.stubs = stubs;
        this.socketPort = socketPort;
        this.signatures = signatures;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        System.out.println("stand-in http: " + log.get(log.size() - 1));
        byte[] reply;
        try {
            reply = answer(path, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        try (exchange) {
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (reply.length == 0 && path.equals("/rootlogin")) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        }
    }

    /** The body for a path, or null for 404; an empty body on /rootlogin means 403. */
    private byte[] answer(String path, String body) throws IOException {
        if (path.equals("/srvconf/index.html"))
            return bytes("ok");
        if (path.equals("/srvconf/disabled.txt")) {
            String message = System.getProperty("standin.disabled");
            return message == null ? null : bytes(message);
        }
        Matcher m = Pattern.compile("/srvconf/([^/]+)/client/([a-z]+\\.txt)").matcher(path);
        if (m.matches()) {
            if (!signatures.contains(m.group(1)))
                return null;
            switch (m.group(2)) {
                case "connect.txt":
                    return bytes("# the stand-in's socket server\n127.0.0.1:" + socketPort + "\n");
                case "login.txt":
                    return bytes("# password service\n" + url("/rootlogin") + "\n");
                default:
                    return null;
            }
        }
        if (path.equals("/rootlogin"))
            return bytes(masterPassword(body));
        if (path.equals("/images.zip"))
            return zip(stubs.resolve("images"));
        if (path.equals("/languages.zip"))
            return zip(stubs.resolveSibling("src/main/resources/se/jaldenex/language"));
        if (path.equals("/client.jar")) {
            String jar = System.getProperty("standin.update.jar");
            return jar == null ? null : Files.readAllBytes(Path.of(jar));
        }
        return null;
    }

    /** "" (refused) unless the request names the one known user with its password. */
    private String masterPassword(String json) throws IOException {
        String[] known = Files.readAllLines(stubs.resolve("rootlogin.txt")).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).findFirst().orElse(";").split(";");
        if (!known[0].equals(jsonValue(json, "user")) || !known[1].equals(jsonValue(json, "password")))
            return "";
        String master = "M" + Integer.toHexString((jsonValue(json, "server") + ";" + jsonValue(json, "database")
                + ";" + masterPasswords.size()).hashCode());
        masterPasswords.add(master);
        masterUsers.put(master, known[0]);
        return "{\"password\":\"" + master + "\"}";
    }

    private static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    /** Size of what /languages.zip serves, for the <languages> reply. */
    int languagesSize() throws IOException {
        return zip(stubs.resolveSibling("src/main/resources/se/jaldenex/language")).length;
    }

    /** A zip of the files of a folder, by their names. */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(folder)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                ZipEntry entry = new ZipEntry(f.getFileName().toString());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
