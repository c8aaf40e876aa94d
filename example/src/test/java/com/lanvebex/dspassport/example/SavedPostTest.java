/*
 * Posts to /app/orders without a login and checks the 302 answer, whose URL carries a numeric
 * savedRequestId. It then logs in through that URL and finds the original method and body, or the
 * form fields, replayed. A second visit to the same URL fails, so a saved request is replayed only
 * once.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SavedPostTest extends ExampleWebAppTest {

    @Test
    void unauthenticatedPostIsReplayedAfterLogin() throws Exception {
        Browser browser = new Browser();
        HttpResponse<String> saved = browser.post(APP + "/app/orders?x=1", "application/json", "{\"item\":42}");
        assertEquals(302, saved.statusCode());
        // \Q and \E quote the app URL so its dots and question mark match literally; only the
        // digits of the id may vary.
        assertTrue(location(saved).matches("\\Q" + APP + "/app/orders?x=1&savedRequestId=\\E\\d+"), location(saved));

        String page = browser.browse(location(saved), "alice").body();
        assertTrue(page.startsWith("user: alice\n"), page);
        assertTrue(page.contains("method: POST\nbody: {\"item\":42}\n"), page);

        assertEquals(500, browser.get(location(saved)).statusCode(), "a saved request is replayed once");
    }

    @Test
    void unauthenticatedFormPostIsReplayedWithItsFields() throws Exception {
        Browser browser = new Browser();
        HttpResponse<String> saved = browser.post(APP + "/app/orders?x=1", "application/x-www-form-urlencoded", "item=42&note=hi");
        String page = browser.browse(location(saved), "alice").body();
        assertTrue(page.contains("method: POST\n"), page);
        // The form fields of the saved body and the query parameter x come back together in one
        // parameter list.
        assertTrue(page.contains("parameters: item=42&note=hi&x=1\n"), page);
    }
}
