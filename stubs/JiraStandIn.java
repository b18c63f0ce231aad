// A plain stand-in for a JIRA server with the time-booking dialog, serving only the pages and element ids
// that Booker uses: login, issue pages with the booking dialog, logout, and /log, which lists what happened.
// Start: java stubs/JiraStandIn.java PORT USER PASSWORD SERVICECODES (codes comma separated).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JiraStandIn {

    private static final List<String> log = new ArrayList<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static String userName;
    private static String userPassword;
    private static String[] serviceCodes;

    public static void main(String[] argv) throws IOException {
        userName = argv[1];
        userPassword = argv[2];
        serviceCodes = argv[3].split(",");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(argv[0])), 0);
        server.createContext("/", JiraStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String session = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*JSESSIONID=([\\w-]+).*", "$1");
        String user = sessions.get(session);
        boolean post = exchange.getRequestMethod().equals("POST");
        // Unlike JIRA, which has no such page, /log answers without a session and lists every
        // login, booking and logout since start, one per line.
        if (path.equals("/log")) {
            send(exchange, "text/plain", String.join("\n", log) + "\n");
        } else if (path.equals("/login.jsp") && post) {
            Map<String, String> form = readForm(exchange);
            // Only the single user and password given on the command line can log in, unlike a
            // JIRA server with its own user base.
            if (userName.equals(form.get("os_username")) && userPassword.equals(form.get("os_password"))) {
                session = UUID.randomUUID().toString();
                sessions.put(session, userName);
                log("login;" + userName);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                redirect(exchange, "/");
            } else {
                send(exchange, "text/html", loginPage("Sorry, your username and password are incorrect."));
            }
        } else if (path.equals("/login.jsp")) {
            send(exchange, "text/html", loginPage(""));
        } else if (path.equals("/logout")) {
            if (sessions.remove(session) != null) {
                log("logout;" + user);
            }
            send(exchange, "text/html", "<html><body>You are now logged out.</body></html>");
        } else if (user == null) {
            redirect(exchange, "/login.jsp");
        } else if (path.startsWith("/browse/")) {
            String issue = path.substring("/browse/".length());
            if (post) {
                Map<String, String> form = readForm(exchange);
                log(String.join(";", "booking", user, issue, form.get("servicecode"), form.get("hours"), form.get("date"), form.get("text")));
            }
            send(exchange, "text/html", issuePage(issue, post));
        } else {
            send(exchange, "text/html", "<html><body>Dashboard of " + user + "</body></html>");
        }
    }

    private static String loginPage(String error) {
        return "<html><body><form method='post' action='/login.jsp'><p>" + error + "</p>"
                + "<input id='login-form-username' name='os_username'>"
                + "<input id='login-form-password' name='os_password' type='password'>"
                + "<button id='login-form-submit' type='submit'>Log In</button></form></body></html>";
    }

    private static String issuePage(String issue, boolean booked) {
        StringBuilder options = new StringBuilder();
        for (String serviceCode : serviceCodes) {
            options.append("<option value='").append(serviceCode).append("'>").append(serviceCode).append("</option>");
        }
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        return "<html><body id='jira'><h1>" + issue + "</h1>"
                + "<button id='opsbar-operations_more' onclick=\"show('booking-web-item-link')\">More</button>"
                + "<a id='booking-web-item-link' href='#' style='display:none' onclick=\"show('dialog')\">Book time</a>"
                + "<div id='dialog' style='display:none'><form method='post'>"
                + "<select id='servicecode' name='servicecode'>" + options + "</select>"
                + "<input id='hours-input' name='hours'><input id='booking-date' name='date' value='" + today + "'>"
                + "<input id='booking-text' name='text'><button id='buchen-button' type='submit'>Buchen</button></form></div>"
                + (booked ? "<div class='aui-flag'>Booked.<button class='aui-close-button'"
                        + " onclick=\"this.parentNode.style.display='none'\">x</button></div>" : "")
                + "<script>function show(id) { document.getElementById(id).style.display = 'block'; }"
                + "document.addEventListener('keydown', function(e) { if (e.key == '+') show('dialog'); });</script>"
                + "</body></html>";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, String contentType, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
