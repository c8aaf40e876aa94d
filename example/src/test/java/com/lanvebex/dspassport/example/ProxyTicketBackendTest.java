/*
 * Calls the /api path as a back end would, with proxy tickets fetched through
 * ExampleWebApp.proxyTicket. It checks the user the page reports, that the session keeps that
 * user, and what happens with no ticket or a forged one.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.proxyTicket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;


import org.junit.jupiter.api.Test;

class ProxyTicketBackendTest extends ExampleWebAppTest {

    @Test
    void proxyTicketAuthenticatesTheBackEndRequest() throws Exception {
        Browser backEnd = new Browser();
        // The parameter name written in upper case is still taken as the proxy ticket.
        assertTrue(backEnd.get(APP + "/api/data?PROXYTICKET=" + proxyTicket()).body().startsWith("user: alice\n"));
        assertTrue(backEnd.get(APP + "/api/data").body().startsWith("user: alice\n"), "assertion kept in the session");

        String tenantHeader[] = {"x-forwarded-tenant-id", "R1132"};
        // The ticket is requested and then presented with the same tenant header.
        String tenantTicket = proxyTicket(tenantHeader);
        assertTrue(new Browser().get(APP + "/api/data?proxyTicket=" + tenantTicket, tenantHeader).body().startsWith("user: alice\n"));
    }

    @Test
    void noTicketPassesUnauthenticatedAndABadOneFails() throws Exception {
        assertTrue(new Browser().get(APP + "/api/data").body().startsWith("user: null\n"));
        // A ticket that CAS never issued ends in a server error, not in an anonymous pass.
        assertEquals(500, new Browser().get(APP + "/api/data?proxyTicket=PT-forged").statusCode());
    }
}
