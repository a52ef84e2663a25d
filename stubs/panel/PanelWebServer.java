// Stand-in for an alarm panel's web server (the panel is a device that is not here). It listens on
// 127.0.0.1 only and serves the login page, the login and logout CGIs and the push registrations.
// Start: java stubs/panel/PanelWebServer.java [port] [user:password ...]   (port 80 by default)
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers every request on a single handler and picks the response by path alone, ignoring the
 * method. The login CGI looks up the form's user in the in-memory accounts map and answers 200, or
 * 401 with the login page, without setting any cookie or session, so logout keeps no state. The
 * push CGI appends "id: token" to a list guarded by this object's lock, and registrations()
 * returns a copy of that list.
 */
public class PanelWebServer {

    private static final String LOGIN_PAGE = "<html><body>"
            + "<form name=\"login\" method=\"post\" action=\"/user/login.cgi\">"
            + "<input name=\"user\"><input name=\"pwd\" type=\"password\"><input type=\"submit\" value=\"Login\"></form>"
            + "<script>function firstLogin(){var f=document.createElement('form');f.method='post';f.action='/user/login.cgi';"
            + "['user','pwd'].forEach(function(n){var i=document.createElement('input');i.name=n;"
            + "i.value=document.getElementsByName(n)[0].value;f.appendChild(i);});document.body.appendChild(f);f.submit();}</script>"
            + "</body></html>";

    private final Map<String, String> accounts;
    private final List<String> registrations = new ArrayList<>();
    private final HttpServer server;

    public PanelWebServer(int port, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].contains(":") ? Integer.parseInt(args[0]) : 80;
        Map<String, String> accounts = new HashMap<>();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon > 0) accounts.put(arg.substring(0, colon), arg.substring(colon + 1));
        }
        new PanelWebServer(port, accounts);
        System.out.println("panel web server on 127.0.0.1:" + port + ", accounts " + accounts.keySet());
    }

    public void stop() {
        server.stop(0);
    }

    /** The push registrations received, each "server id: token". */
    public synchronized List<String> registrations() {
        return new ArrayList<>(registrations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String page;
        switch (path) {
            case "/user/login.cgi":
                String password = accounts.get(form.getOrDefault("user", ""));
                boolean accepted = password != null && password.equals(form.get("pwd"));
                status = accepted ? 200 : 401;
                page = accepted ? "<html><body>Logged in. <a href=\"/user/logout.cgi\">Logout</a></body></html>" : LOGIN_PAGE;
                break;
            case "/user/logout.cgi":
                page = "<html><body>Logged out.</body></html>";
                break;
            case "/user/push.cgi":
                String registration = form.get("id") + ": " + form.get("token");
                synchronized (this) {
                    registrations.add(registration);
                }
                System.out.println("push registration " + registration);
                page = "OK";
                break;
            default:
                page = LOGIN_PAGE;
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
