/*
 * Runs one HTTPS server per JVM: start() creates and starts it on the first call, and each later
 * call only clears the issued cookies and notifications, so tests share the port but not the
 * state. handle, addNotification and signIn are all synchronized on the same instance, so server
 * threads and test code never change the cookie set or the notification list at the same time.
 * handle reads the gspkauth cookie first and then picks a page by path. Notification ids are the
 * list size plus one at the moment of adding, and find compares them as decimal strings, so toggle
 * and NID must be plain numbers. store parses all seven form fields before assigning any of them.
 * A field that is missing or malformed throws a RuntimeException, which leaves the notification
 * unchanged and gives a form without the Success element.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the pages of the geocaching web site that the notification screens use, served over
 * HTTPS on 127.0.0.1:443 (the JVM resolves www.geocaching.com there through a hosts file, and its
 * trust store, javax.net.ssl.trustStore, holds the key it serves with). It keeps its own state:
 * the sign-in cookies it issued and the signed-in user's notifications.
 * <ul>
 * <li>/account/dashboard: signs in, issuing a gspkauth cookie;</li>
 * <li>/account/signin: the sign-in page, where every other page sends a request without an issued
 * cookie;</li>
 * <li>/play/serverparameters/params: "var serverParameters = {...};", user:info.isLoggedIn true
 * only for a cookie it issued;</li>
 * <li>/notify/default.aspx: the notifications as a table, one row of five cells each; its toggle
 * links (?toggle=ID) switch one notification;</li>
 * <li>/notify/edit.aspx?NID=ID: the form of one notification's coordinates and radius, posting
 * back to itself; a stored post shows a Success element.</li>
 * </ul>
 */
public class GeocachingSite {

    public static class Notification {
        public final int id;
        public final String name;
        public final String type;
        public boolean enabled;
        public int northSouth = 1, latDegrees, eastWest = 1, lonDegrees, radius;
        public double latMinutes, lonMinutes;

        Notification(int id, String name, String type, boolean enabled) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.enabled = enabled;
        }
    }

    private static GeocachingSite running;

    private final Set<String> issuedCookies = new HashSet<>();
    public final List<Notification> notifications = new ArrayList<>();

    /** Starts the site once for the JVM, or empties the running one. */
    public static synchronized GeocachingSite start() throws Exception {
        if (running == null) {
            running = new GeocachingSite();
            running.serve();
        }
        synchronized (running) {
            running.issuedCookies.clear();
            running.notifications.clear();
        }
        return running;
    }

    private void serve() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public synchronized Notification addNotification(String name, String type, boolean enabled) {
        Notification notification = new Notification(notifications.size() + 1, name, type, enabled);
        notifications.add(notification);
        return notification;
    }

    /**
     * Signs in as the dashboard does, giving the cookie value: 16 random bytes in base64, "="
     * padding included.
     */
    public synchronized String signIn() {
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        String cookie = Base64.getEncoder().encodeToString(token);
        issuedCookies.add(cookie);
        return cookie;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        boolean signedIn = issuedCookies.contains(cookie(exchange, "gspkauth"));

        if (path.equals("/account/dashboard")) {
            exchange.getResponseHeaders().add("Set-Cookie", "gspkauth=" + signIn() + "; Path=/; Secure; HttpOnly");
            send(exchange, 200, "<html><body><h1>Dashboard</h1></body></html>");
        } else if (path.equals("/account/signin")) {
            send(exchange, 200, "<html><body><h1>Sign in</h1></body></html>");
        } else if (path.equals("/play/serverparameters/params")) {
            send(exchange, 200, "var serverParameters = {\"user:info\":{\"isLoggedIn\":" + signedIn + "}};");
        } else if (!signedIn) {
            exchange.getResponseHeaders().add("Location", "/account/signin");
            send(exchange, 302, "");
        } else if (path.equals("/notify/default.aspx")) {
            if (query.containsKey("toggle")) {
                Notification notification = find(query.get("toggle"));
                if (notification != null)
                    notification.enabled = !notification.enabled;
            }
            send(exchange, 200, list());
        } else if (path.equals("/notify/edit.aspx") && find(query.get("NID")) != null) {
            Notification notification = find(query.get("NID"));
            boolean stored = false;
            if (exchange.getRequestMethod().equals("POST"))
                stored = store(notification, parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            send(exchange, 200, form(notification, stored));
        } else {
            send(exchange, 404, "<html><body>Not found</body></html>");
        }
    }

    private Notification find(String id) {
        for (Notification notification : notifications)
            if (String.valueOf(notification.id).equals(id))
                return notification;
        return null;
    }

    private String list() {
        StringBuilder html = new StringBuilder("<html><body><div id=\"divContentMain\"><table>\n");
        for (Notification n : notifications) {
            html.append("<tr><td><a href=\"?toggle=").append(n.id).append("\"><img alt=\"")
                    .append(n.enabled ? "Checked" : "Unchecked").append("\"></a></td>")
                    .append("<td>").append(n.id).append("</td>")
                    .append("<td><strong>").append(n.name).append("</strong></td>")
                    .append("<td> ").append(n.type).append(" </td>")
                    .append("<td><a href=\"edit.aspx?NID=").append(n.id).append("\">Edit</a></td></tr>\n");
        }
        return html.append("</table></div></body></html>").toString();
    }

    private static final String FIELD = "ctl00_ContentBody_LogNotify_";

    private boolean store(Notification n, Map<String, String> form) {
        try {
            int northSouth = Integer.parseInt(form.get(FIELD + "LatLong:_selectNorthSouth"));
            int latDegrees = Integer.parseInt(form.get(FIELD + "LatLong__inputLatDegs"));
            double latMinutes = Double.parseDouble(form.get(FIELD + "LatLong__inputLatMins"));
            int eastWest = Integer.parseInt(form.get(FIELD + "LatLong:_selectEastWest"));
            int lonDegrees = Integer.parseInt(form.get(FIELD + "LatLong__inputLongDegs"));
            double lonMinutes = Double.parseDouble(form.get(FIELD + "LatLong__inputLongMins"));
            int radius = Integer.parseInt(form.get(FIELD + "tbDistance"));
            n.northSouth = northSouth;
            n.latDegrees = latDegrees;
            n.latMinutes = latMinutes;
            n.eastWest = eastWest;
            n.lonDegrees = lonDegrees;
            n.lonMinutes = lonMinutes;
            n.radius = radius;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String form(Notification n, boolean stored) {
        return "<html><body><form method=\"post\" action=\"edit.aspx?NID=" + n.id + "\">\n"
                + (stored ? "<p class=\"Success\">Uloženo</p>\n" : "")
                + "<h2>" + n.name + "</h2>\n"
                + select("LatLong:_selectNorthSouth", n.northSouth, "N", "S")
                + input("LatLong__inputLatDegs", String.format(Locale.US, "%02d", n.latDegrees))
                + input("LatLong__inputLatMins", String.format(Locale.US, "%06.3f", n.latMinutes))
                + select("LatLong:_selectEastWest", n.eastWest, "E", "W")
                + input("LatLong__inputLongDegs", String.format(Locale.US, "%03d", n.lonDegrees))
                + input("LatLong__inputLongMins", String.format(Locale.US, "%06.3f", n.lonMinutes))
                + input("tbDistance", String.valueOf(n.radius))
                + "<input type=\"submit\" id=\"" + FIELD + "btnGo\" value=\"Uložit\">\n</form></body></html>";
    }

    private static String select(String field, int value, String plus, String minus) {
        return "<select id=\"" + FIELD + field + "\" name=\"" + FIELD + field + "\">"
                + "<option value=\"1\"" + (value == 1 ? " selected" : "") + ">" + plus + "</option>"
                + "<option value=\"-1\"" + (value == -1 ? " selected" : "") + ">" + minus + "</option></select>\n";
    }

    private static String input(String field, String value) {
        return "<input type=\"text\" id=\"" + FIELD + field + "\" name=\"" + FIELD + field + "\" value=\"" + value + "\">\n";
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String cookie : header.split(";"))
                if (cookie.trim().startsWith(name + "="))
                    return cookie.trim().substring(name.length() + 1);
        return null;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                try {
                    values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
