package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeepAliveTest {

    private static final String LAST_REFRESH = "_ds_cas_lastpgtrefresh_";
    private static final long AN_HOUR_AGO = System.currentTimeMillis() - 61 * 60 * 1000L;

    @BeforeAll
    static void start() throws Exception {
        ExampleWebApp.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        ExampleWebApp.stop();
    }

    @Test
    void refreshIsRecordedOnlyWhenTheKeepAliveServiceAnswersSuccess() throws Exception {
        Browser browser = new Browser();
        browser.browse(APP + "/app/hello", "alice");
        HttpSession session = ExampleWebApp.session(browser);
        assertNotNull(session.getAttribute(LAST_REFRESH), "first request records the time");

        session.setAttribute(LAST_REFRESH, AN_HOUR_AGO);
        browser.get(APP + "/app/hello");
        assertTrue((Long) session.getAttribute(LAST_REFRESH) > AN_HOUR_AGO, "SUCCESS records the time");

        session.setAttribute(LAST_REFRESH, AN_HOUR_AGO);
        ((Assertion) session.getAttribute("_const_cas_assertion_")).getPrincipal().getAttributes().put("PGT", "PGT-ended");
        browser.get(APP + "/app/hello");
        assertEquals(AN_HOUR_AGO, session.getAttribute(LAST_REFRESH), "FAILURE leaves it");
    }

    @Test
    void withoutPgtTheTimeIsRecordedAndAProxyTicketAsked() throws Exception {
        String page = new Browser().browse(APP + "/app/hello?proxyFor=" + encode(APP + "/api"), "alice").body();
        Browser backEnd = new Browser();
        backEnd.get(APP + "/api/data?proxyTicket=" + page.replaceAll("(?s).*proxyTicket: (\\S+).*", "$1"));
        backEnd.get(APP + "/app/hello");
        HttpSession session = ExampleWebApp.session(backEnd);
        session.setAttribute(LAST_REFRESH, AN_HOUR_AGO);
        assertTrue(backEnd.get(APP + "/app/hello").body().contains("pgt: false"));
        assertTrue((Long) session.getAttribute(LAST_REFRESH) > AN_HOUR_AGO);
    }
}
