package com.lanvebex.dspassport.example;

import com.lanvebex.dspassport.stubs.StubServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Test helper: the stand-in on 8090 and the example web application (its own web.xml) in Jetty on 8080, with
 * JNDI java:comp/env/cas/... entries to vary a setting, and a browser that keeps cookies and shows redirects.
 */
final class ExampleWebApp {

    static final String APP = "http://127.0.0.1:8080";
    static final String CAS = "http://127.0.0.1:8090";

    private static StubServer stub;
    private static Server server;
    private static WebAppContext webapp;

    private ExampleWebApp() {
    }

    /** (Re)starts the web application, with the given JNDI settings ("FilterClass/name" or "name"). */
    static synchronized void start(Map<String, String> jndiSettings) throws Exception {
        if (stub == null) {
            stub = new StubServer(8090).start();
        }
        stop();
        server = startWebApp(8080, jndiSettings);
    }

    /** A second node of the Ignite cluster: the web application alone, on the port given. */
    public static void main(String[] args) throws Exception {
        startWebApp(Integer.parseInt(args[0]), Map.of()).join();
    }

    private static Server startWebApp(int port, Map<String, String> jndiSettings) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
            new EnvConfiguration(), new PlusConfiguration()});
        for (Map.Entry<String, String> setting : jndiSettings.entrySet()) {
            new EnvEntry(webapp, "cas/" + setting.getKey(), setting.getValue(), true);
        }
        server.setHandler(webapp);
        server.start();
        return server;
    }

    static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The server side of a browser's session, to read or age its attributes. */
    static HttpSession session(Browser browser) {
        String id = browser.cookie("JSESSIONID").replaceAll("\\.node.*", "");
        return webapp.getSessionHandler().getSession(id);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A browser that keeps cookies and does not follow redirects by itself. */
    static final class Browser {
        private final CookieManager cookies = new CookieManager();
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
                .followRedirects(HttpClient.Redirect.NEVER).build();

        HttpResponse<String> get(String url, String... headers) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(url)).GET(), headers);
        }

        HttpResponse<String> post(String url, String contentType, String body, String... headers) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofString(body)), headers);
        }

        private HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
            if (headers.length > 0) {
                request.headers(headers);
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        /** Follows redirects from url, logging in at the CAS stand-in as user when it asks. */
        HttpResponse<String> browse(String url, String user, String... headers) throws Exception {
            HttpResponse<String> response = get(url, headers);
            for (int i = 0; i < 10 && response.statusCode() == 302; i++) {
                String location = location(response);
                if (location.startsWith(CAS) && location.contains("/login?")) {
                    location += "&username=" + user;
                }
                response = get(location, headers);
            }
            return response;
        }

        String cookie(String name) {
            return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
                    .map(c -> c.getValue()).findFirst().orElse(null);
        }
    }

    /** A proxy ticket for /api, got as a user gets it: logged in as alice, from ?proxyFor= on /app. */
    static String proxyTicket(String... headers) throws Exception {
        String page = new Browser().browse(APP + "/app/hello?proxyFor=" + encode(APP + "/api"), "alice", headers).body();
        return page.replaceAll("(?s).*proxyTicket: (\\S+).*", "$1");
    }

    static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse(null);
    }
}
