/*
 * Drives the example web app with a logged-in browser and checks the time of the session's last
 * keep-alive refresh. Between requests the test reads that time from the server-side HttpSession
 * and sets it back directly, so it can see whether the next request moves the time forward or
 * leaves it. The first test compares the SUCCESS and FAILURE answers of the keep-alive service.
 * The second test covers a session that holds no PGT.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;


import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;
import org.junit.jupiter.api.Test;

class KeepAliveTest extends ExampleWebAppTest {

    private static final String LAST_REFRESH = "_ds_cas_lastpgtrefresh_";
    /**
     * Computed once, when the class loads: 61 * 60 * 1000 ms is 3,660,000 ms, or 61 minutes before
     * that moment. Any time recorded later in a test is greater than this value.
     */
    private static final long AN_HOUR_AGO = System.currentTimeMillis() - 61 * 60 * 1000L;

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
        Browser backEnd = new Browser();
        // This session is opened by a proxy ticket on /api, so it holds no PGT. The page then
        // reports pgt: false, yet the time set back to an hour ago must still move forward.
        backEnd.get(APP + "/api/data?proxyTicket=" + ExampleWebApp.proxyTicket());
        backEnd.get(APP + "/app/hello");
        HttpSession session = ExampleWebApp.session(backEnd);
        session.setAttribute(LAST_REFRESH, AN_HOUR_AGO);
        assertTrue(backEnd.get(APP + "/app/hello").body().contains("pgt: false"));
        assertTrue((Long) session.getAttribute(LAST_REFRESH) > AN_HOUR_AGO);
    }
}
