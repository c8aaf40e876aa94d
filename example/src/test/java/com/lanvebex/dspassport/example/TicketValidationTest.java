/*
 * Walks the CAS ticket round trip through the example app. A request is sent to login, logging in
 * as alice returns a service ticket, and the app validates it and redirects once more to the URL
 * without the ticket. Other tests change validation filter settings through ExampleWebApp.start.
 * They also try a tenant header, a forged ticket, and both ways a proxy-granting ticket can
 * arrive.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.encode;
import static com.lanvebex.dspassport.example.ExampleWebApp.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TicketValidationTest extends ExampleWebAppTest {

    /**
     * Validation filter settings keys are this prefix followed by the setting name.
     */
    private static final String FILTER = "DynamicServiceUrlCas20ProxyReceivingTicketValidationFilter/";

    @Test
    void ticketIsValidatedAndTheUserRedirectedWithoutIt() throws Exception {
        ExampleWebApp.start(Map.of());
        Browser browser = new Browser();
        // The inner get gives the CAS login URL, and username=alice logs in there. The outer
        // Location is the return to the app with ticket=ST-... appended.
        String withTicket = location(browser.get(location(browser.get(APP + "/app/hello?a=1")) + "&username=alice"));
        assertTrue(withTicket.startsWith(APP + "/app/hello?a=1&ticket=ST-"), withTicket);

        HttpResponse<String> validated = browser.get(withTicket);
        assertEquals(302, validated.statusCode());
        // The ticket is removed from the URL; a ;jsessionid path parameter is cut before
        // comparing.
        assertEquals(APP + "/app/hello?a=1", location(validated).replaceAll(";jsessionid=[^?]*", ""));

        String page = browser.get(APP + "/app/hello").body();
        assertTrue(page.startsWith("user: alice\n"), page);
        // The user's attributes from the CAS response are shown in the page as JSON.
        assertTrue(page.contains("\"email\":\"alice@example.com\""), page);
        assertTrue(page.contains("\"user_uuid\":\"5e0c7a52-0001\""), page);
    }

    @Test
    void tenantTicketIsValidatedAtTheTenantsCasServer() throws Exception {
        ExampleWebApp.start(Map.of());
        HttpResponse<String> page = new Browser().browse(APP + "/app/hello", "bob", "x-forwarded-tenant-id", "R1132");
        assertTrue(page.body().startsWith("user: bob\n"), page.body());
        // An attribute with two values shows as one bracketed list.
        assertTrue(page.body().contains("\"email\":\"[bob@example.com, bob.builder@example.com]\""), "multi-valued " + page.body());
    }

    @Test
    void serverNameWithoutSchemeServesWithoutDynamicServiceUrl() throws Exception {
        // The server name has no scheme and dynamic service URLs are off, yet login must still
        // succeed.
        ExampleWebApp.start(Map.of(FILTER + "enableDynamicServiceURL", "false", FILTER + "serverName", "127.0.0.1:8080"));
        String page = new Browser().browse(APP + "/app/hello", "alice").body();
        assertTrue(page.startsWith("user: alice\n"), page);
    }

    @Test
    void badTicketIsRefused() throws Exception {
        ExampleWebApp.start(Map.of());
        HttpResponse<String> refused = new Browser().get(APP + "/app/hello?ticket=ST-forged");
        assertEquals(302, refused.statusCode());
        // By default a forged ticket only redirects to the URL without it; with
        // exceptionOnValidationFailure it gives 500.
        assertEquals(APP + "/app/hello", location(refused).replaceAll(";jsessionid=[^?]*", ""));

        ExampleWebApp.start(Map.of(FILTER + "exceptionOnValidationFailure", "true"));
        assertEquals(500, new Browser().get(APP + "/app/hello?ticket=ST-forged").statusCode());
    }

    @Test
    void proxyGrantingTicketArrivesEncryptedOrThroughTheCallback() throws Exception {
        String proxyFor = APP + "/app/hello?proxyFor=" + encode(APP + "/api");
        // Runs with the defaults and then with requireCallback. The stub returns the PGT encrypted
        // when no pgtUrl is sent and through the callback otherwise, and each run must yield a PGT
        // and a proxy ticket.
        for (Map<String, String> settings : new Map[] {Map.of(), Map.of(FILTER + "requireCallback", "true")}) {
            ExampleWebApp.start(settings);
            String page = new Browser().browse(proxyFor, "alice").body();
            assertTrue(page.contains("pgt: true\n"), settings + page);
            assertTrue(page.contains("proxyTicket: PT-"), settings + page);
        }
    }
}
