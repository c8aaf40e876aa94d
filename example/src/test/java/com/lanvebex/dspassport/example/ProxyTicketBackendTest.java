package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyTicketBackendTest {

    @BeforeAll
    static void start() throws Exception {
        ExampleWebApp.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        ExampleWebApp.stop();
    }

    private static String proxyTicket(String... headers) throws Exception {
        String page = new Browser().browse(APP + "/app/hello?proxyFor=" + encode(APP + "/api"), "alice", headers).body();
        return page.replaceAll("(?s).*proxyTicket: (\\S+).*", "$1");
    }

    @Test
    void proxyTicketAuthenticatesTheBackEndRequest() throws Exception {
        Browser backEnd = new Browser();
        assertTrue(backEnd.get(APP + "/api/data?PROXYTICKET=" + proxyTicket()).body().startsWith("user: alice\n"));
        assertTrue(backEnd.get(APP + "/api/data").body().startsWith("user: alice\n"), "assertion kept in the session");

        String tenantHeader[] = {"x-forwarded-tenant-id", "R1132"};
        String tenantTicket = proxyTicket(tenantHeader);
        assertTrue(new Browser().get(APP + "/api/data?proxyTicket=" + tenantTicket, tenantHeader).body().startsWith("user: alice\n"));
    }

    @Test
    void noTicketPassesUnauthenticatedAndABadOneFails() throws Exception {
        assertTrue(new Browser().get(APP + "/api/data").body().startsWith("user: null\n"));
        assertEquals(500, new Browser().get(APP + "/api/data?proxyTicket=PT-forged").statusCode());
    }
}
