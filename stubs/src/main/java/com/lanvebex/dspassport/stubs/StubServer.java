/*
 * STAND-IN, not the real servers: one small HTTP server on 127.0.0.1 that plays the CAS server (CAS 2.0 protocol as
 * the library reads it; any path prefix is a CAS server of its own), the tenant registry and 3DCompass, and the
 * keep-alive service, from the users and tenants of stubs-data.json.
 */
package com.lanvebex.dspassport.stubs;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.interfaces.Box;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;

public final class StubServer {

    private static final String[] CAS_ACTIONS = {"/login", "/serviceValidate", "/proxyValidate", "/proxy", "/logout"};
    private static final String COMPASS_PUBLIC = "/resources/AppsMngt/api/v1/public/services/platform";
    private static final String COMPASS_SERVICES = "/resources/AppsMngt/api/v1/services";

    /** A ticket issued by the CAS stand-in: service or proxy ticket. */
    private static final class Ticket {
        final String prefix, service, user, ssoId;
        final boolean proxy;
        Ticket(String prefix, String service, String user, String ssoId, boolean proxy) {
            this.prefix = prefix; this.service = service; this.user = user; this.ssoId = ssoId; this.proxy = proxy;
        }
    }

    /** A single sign-on session of one CAS prefix, with the service tickets validated during it. */
    private static final class Sso {
        final String id, prefix, user;
        final Map<String, String> validatedServices = new ConcurrentHashMap<>();
        Sso(String id, String prefix, String user) { this.id = id; this.prefix = prefix; this.user = user; }
    }

    private final JsonObject users;
    private final JsonObject tenants;
    private final String baseUrl;
    private final HttpServer server;
    private final String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    private final SecureRandom random = new SecureRandom();
    private final LazySodiumJava sodium = new LazySodiumJava(new SodiumJava());

    private final Map<String, Sso> ssoSessions = new ConcurrentHashMap<>();
    private final Map<String, Ticket> liveTickets = new ConcurrentHashMap<>();
    /** Every ticket issued, used or not: 3DCompass finds the user of a ticket here. */
    private final Map<String, Ticket> issuedTickets = new ConcurrentHashMap<>();
    /** PGT to the SSO session that it was made for. */
    private final Map<String, Ticket> pgts = new ConcurrentHashMap<>();

    public StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs-data.json")) {
            JsonObject data = Json.createReader(in).readObject();
            this.users = data.getJsonObject("users");
            this.tenants = data.getJsonObject("tenants");
        }
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.port", "8090"));
        new StubServer(port).start();
        System.out.println("Stand-in servers listening on http://127.0.0.1:" + port);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        if (path.equals("/registry/service/health")) {
            send(exchange, 200, "text/plain", "UP");
        } else if (path.equals("/registry/api/v1/platform/instance")) {
            send(exchange, 200, "application/json", tenantJson(params.get("id")));
        } else if (path.endsWith(COMPASS_PUBLIC)) {
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            if (lastModified.equals(exchange.getRequestHeaders().getFirst("last-modified"))) {
                send(exchange, 304, null, null);
            } else {
                send(exchange, 200, "application/json", tenantJson(params.get("platform")));
            }
        } else if (path.endsWith(COMPASS_SERVICES)) {
            compassServices(exchange, params.get("ticket"));
        } else if (path.equals("/keepalive") && "POST".equals(exchange.getRequestMethod())) {
            keepAlive(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else {
            for (String action : CAS_ACTIONS) {
                if (path.endsWith(action)) {
                    cas(exchange, path.substring(0, path.length() - action.length()), action, params);
                    return;
                }
            }
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    // ---------------------------------------------------------------- registry and 3DCompass

    private String tenantJson(String tenantId) {
        JsonObjectBuilder result = Json.createObjectBuilder();
        for (String tenant : tenants.keySet()) {
            if (tenant.equalsIgnoreCase(tenantId)) {
                result.add(tenant, services(tenant));
            }
        }
        return result.build().toString();
    }

    private JsonObjectBuilder services(String tenant) {
        JsonObjectBuilder services = Json.createObjectBuilder();
        tenants.getJsonObject(tenant).forEach((service, path) ->
                services.add(service, Json.createObjectBuilder().add("url", baseUrl + tenants.getJsonObject(tenant).getString(service))));
        return services;
    }

    private void compassServices(HttpExchange exchange, String ticket) throws IOException {
        Ticket issued = ticket == null ? null : issuedTickets.get(ticket);
        if (issued == null) {
            send(exchange, 401, "text/plain", "Unknown ticket");
            return;
        }
        JsonObjectBuilder result = Json.createObjectBuilder();
        users.getJsonObject(issued.user).getJsonArray("platforms").getValuesAs(javax.json.JsonString.class)
                .forEach(tenant -> result.add(tenant.getString(), services(tenant.getString())));
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        send(exchange, 200, "application/json", result.build().toString());
    }

    // ---------------------------------------------------------------- keep-alive

    private void keepAlive(HttpExchange exchange, String body) throws Exception {
        JsonObject request = Json.createReader(new StringReader(body)).readObject();
        Ticket pgt = pgts.get(request.getString("grantingTicketId", ""));
        boolean live = pgt != null && ssoSessions.containsKey(pgt.ssoId)
                && sha1Hex(pgt.user).equals(request.getString("usernameHash", ""));
        send(exchange, 200, "text/plain", live ? "SUCCESS" : "FAILURE");
    }

    private static String sha1Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- CAS server

    private void cas(HttpExchange exchange, String prefix, String action, Map<String, String> params) throws Exception {
        switch (action) {
            case "/login": login(exchange, prefix, params); break;
            case "/serviceValidate": serviceValidate(exchange, prefix, params, false); break;
            case "/proxyValidate": serviceValidate(exchange, prefix, params, true); break;
            case "/proxy": proxy(exchange, prefix, params); break;
            default: logout(exchange, prefix, params);
        }
    }

    private String cookieName(String prefix) {
        return "CASTGC" + prefix.replaceAll("[^A-Za-z0-9]", "_");
    }

    private Sso currentSso(HttpExchange exchange, String prefix) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(cookieName(prefix))) {
                        Sso sso = ssoSessions.get(pair[1]);
                        return sso != null && sso.prefix.equals(prefix) ? sso : null;
                    }
                }
            }
        }
        return null;
    }

    private String newId(String type) {
        byte[] bytes = new byte[15];
        random.nextBytes(bytes);
        return type + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Any username found in the data file logs in from a query parameter, with no password. A CAS
     * server authenticates credentials before it creates the single sign-on session.
     */
    private void login(HttpExchange exchange, String prefix, Map<String, String> params) throws IOException {
        String service = params.get("service");
        String username = params.get("username");
        boolean renew = "true".equals(params.get("renew"));
        Sso sso = renew ? null : currentSso(exchange, prefix);
        if (username != null && users.containsKey(username)) {
            sso = new Sso(newId("TGT"), prefix, username);
            ssoSessions.put(sso.id, sso);
            exchange.getResponseHeaders().add("Set-Cookie", cookieName(prefix) + "=" + sso.id + "; Path=/; HttpOnly");
        }
        if (sso == null) {
            if ("true".equals(params.get("gateway")) && service != null && !renew) {
                redirect(exchange, service);
                return;
            }
            String error = username == null ? "" : "<p>Unknown user " + escape(username) + "</p>";
            send(exchange, 200, "text/html", "<html><body><h1>CAS stand-in login</h1>" + error
                    + "<form method=\"get\"><input type=\"hidden\" name=\"service\" value=\"" + escape(service == null ? "" : service)
                    + "\"/>Username: <input name=\"username\"/><input type=\"submit\" value=\"Log in\"/></form></body></html>");
            return;
        }
        if (service == null) {
            send(exchange, 200, "text/plain", "Logged in as " + sso.user);
            return;
        }
        // Tickets here never expire until used, unlike a CAS server, where an unvalidated service
        // ticket times out.
        String ticket = newId("ST");
        Ticket issued = new Ticket(prefix, service, sso.user, sso.id, false);
        liveTickets.put(ticket, issued);
        issuedTickets.put(ticket, issued);
        redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
    }

    private void serviceValidate(HttpExchange exchange, String prefix, Map<String, String> params, boolean proxyAllowed) throws Exception {
        String ticketId = params.get("ticket");
        Ticket ticket = ticketId == null ? null : liveTickets.remove(ticketId);
        if (ticket == null || !ticket.prefix.equals(prefix) || !cleanService(ticket.service).equals(cleanService(params.get("service")))
                || (ticket.proxy && !proxyAllowed) || !ssoSessions.containsKey(ticket.ssoId)) {
            // Every failure answers INVALID_TICKET in this stub. The CAS protocol answers
            // INVALID_REQUEST for a missing ticket or service parameter and INVALID_SERVICE for a
            // service that does not match.
            sendCas(exchange, "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + escape(String.valueOf(ticketId))
                    + " not recognized</cas:authenticationFailure>");
            return;
        }
        if (!ticket.proxy) {
            ssoSessions.get(ticket.ssoId).validatedServices.put(ticketId, ticket.service);
        }
        // A successful proxy-ticket validation here carries no cas:proxies list, which a CAS
        // server includes in its /proxyValidate response.
        StringBuilder body = new StringBuilder("<cas:authenticationSuccess>\n<cas:user>").append(escape(ticket.user)).append("</cas:user>\n");
        body.append("<cas:attributes>\n");
        // an array is a multi-valued attribute: one element a value
        users.getJsonObject(ticket.user).getJsonObject("attributes").forEach((name, value) ->
                (value instanceof JsonArray ? ((JsonArray) value).getValuesAs(JsonString.class) : List.of((JsonString) value)).forEach(item ->
                        body.append("<cas:").append(name).append('>').append(escape(item.getString()))
                                .append("</cas:").append(name).append(">\n")));
        body.append("</cas:attributes>\n");
        String pgtUrl = params.get("pgtUrl");
        String publicKey = params.get("pgtPublicKey");
        if (pgtUrl != null || publicKey != null) {
            String pgt = newId("PGT");
            // Any pgtUrl is called back here, plain http included. The CAS protocol requires an
            // HTTPS callback with a verified certificate.
            if (pgtUrl != null) {
                String iou = newId("PGTIOU");
                if (callback(pgtUrl, iou, pgt)) {
                    pgts.put(pgt, ticket);
                    body.append("<cas:proxyGrantingTicket>").append(iou).append("</cas:proxyGrantingTicket>\n");
                }
            } else {
                pgts.put(pgt, ticket);
                body.append("<cas:proxyGrantingTicketE2EEPayload>").append(encrypt(pgt, publicKey))
                        .append("</cas:proxyGrantingTicketE2EEPayload>\n");
            }
        }
        sendCas(exchange, body.append("</cas:authenticationSuccess>").toString());
    }

    /** Calls the pgtUrl with the IOU and the PGT; the PGT is issued only when the callback answers 200. */
    private boolean callback(String pgtUrl, String iou, String pgt) {
        try {
            URL url = new URL(pgtUrl + (pgtUrl.contains("?") ? "&" : "?") + "pgtIou=" + iou + "&pgtId=" + pgt);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            System.err.println("PGT callback to " + pgtUrl + " failed: " + e);
            return false;
        }
    }

    /** Base64 of nonce, ephemeral public key and the crypto_box of the PGT for the given public key. */
    private String encrypt(String pgt, String publicKeyHex) throws Exception {
        KeyPair ephemeral = sodium.cryptoBoxKeypair();
        byte[] nonce = sodium.nonce(Box.NONCEBYTES);
        byte[] message = pgt.getBytes(StandardCharsets.UTF_8);
        byte[] box = new byte[message.length + Box.MACBYTES];
        if (!sodium.cryptoBoxEasy(box, message, message.length, nonce, Key.fromHexString(publicKeyHex).getAsBytes(),
                ephemeral.getSecretKey().getAsBytes())) {
            throw new IllegalArgumentException("crypto_box failed for the given public key");
        }
        byte[] payload = new byte[nonce.length + Box.PUBLICKEYBYTES + box.length];
        System.arraycopy(nonce, 0, payload, 0, nonce.length);
        System.arraycopy(ephemeral.getPublicKey().getAsBytes(), 0, payload, nonce.length, Box.PUBLICKEYBYTES);
        System.arraycopy(box, 0, payload, nonce.length + Box.PUBLICKEYBYTES, box.length);
        return Base64.getEncoder().encodeToString(payload);
    }

    private void proxy(HttpExchange exchange, String prefix, Map<String, String> params) throws IOException {
        Ticket pgt = params.get("pgt") == null ? null : pgts.get(params.get("pgt"));
        String targetService = params.get("targetService");
        // A missing pgt or targetService also answers INVALID_TICKET here. The CAS protocol
        // answers INVALID_REQUEST for missing parameters.
        if (pgt == null || !pgt.prefix.equals(prefix) || targetService == null || !ssoSessions.containsKey(pgt.ssoId)) {
            sendCas(exchange, "<cas:proxyFailure code=\"INVALID_TICKET\">PGT not recognized</cas:proxyFailure>");
            return;
        }
        String ticket = newId("PT");
        Ticket issued = new Ticket(prefix, targetService, pgt.user, pgt.ssoId, true);
        liveTickets.put(ticket, issued);
        issuedTickets.put(ticket, issued);
        sendCas(exchange, "<cas:proxySuccess>\n<cas:proxyTicket>" + ticket + "</cas:proxyTicket>\n</cas:proxySuccess>");
    }

    private void logout(HttpExchange exchange, String prefix, Map<String, String> params) throws IOException {
        Sso sso = currentSso(exchange, prefix);
        if (sso != null) {
            ssoSessions.remove(sso.id);
            exchange.getResponseHeaders().add("Set-Cookie", cookieName(prefix) + "=; Path=/; Max-Age=0");
            sso.validatedServices.forEach((ticket, service) -> backChannelLogout(sso.user, ticket, service));
        }
        if (params.get("service") != null) {
            redirect(exchange, params.get("service"));
        } else {
            send(exchange, 200, "text/plain", sso == null ? "No single sign-on session" : "Logged out " + sso.user);
        }
    }

    /** POSTs the SAML LogoutRequest whose SessionIndex is the service ticket to the service. */
    private void backChannelLogout(String user, String ticket, String service) {
        String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + newId("LR")
                + "\" Version=\"2.0\" IssueInstant=\"" + DateTimeFormatter.ISO_INSTANT.format(ZonedDateTime.now(ZoneOffset.UTC))
                + "\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + escape(user)
                + "</saml:NameID><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("logoutRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("Back-channel logout of " + ticket + " to " + service + ": " + connection.getResponseCode());
        } catch (IOException e) {
            System.err.println("Back-channel logout to " + service + " failed: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            parts.add(exchange.getRequestURI().getRawQuery());
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String part : parts) {
            for (String pair : part.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (!nameValue[0].isEmpty()) {
                    params.putIfAbsent(URLDecoder.decode(nameValue[0], "UTF-8"),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
        }
        return params;
    }

    /** The service url without a ;jsessionid path parameter, as CAS servers compare services. */
    private static String cleanService(String service) {
        return service == null ? "" : service.replaceAll(";jsessionid=[^?#]*", "");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, null, null);
    }

    private static void sendCas(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n" + body + "\n</cas:serviceResponse>");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
