/*
 * Checks the answers the filters give in place of a login redirect. An Ajax call that accepts JSON
 * gets 400 with the CAS login URL for the requested page in x3ds_auth_url. A call flagged only by
 * the xrequestedwith parameter, asking for HTML, gets 401. It also covers a fallback path answered
 * with 204, a skipped path that reaches the servlet without a user, and an OPTIONS request
 * answered with 200.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.CAS;
import static com.lanvebex.dspassport.example.ExampleWebApp.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AnswersWithoutRedirectTest extends ExampleWebAppTest {

    @Test
    void ajaxCallGetsJsonOrUnauthorizedInsteadOfARedirect() throws Exception {
        HttpResponse<String> json = new Browser().get(APP + "/app/data", "X-Requested-With", "XMLHttpRequest",
                "Accept", "application/json");
        assertEquals(400, json.statusCode());
        // The expected login URL carries the requested page URL-encoded as its service parameter.
        assertTrue(json.body().contains("\"x3ds_auth_url\":\"" + CAS + "/cas/login?service=" + encode(APP + "/app/data") + "\""),
                json.body());

        HttpResponse<String> text = new Browser().get(APP + "/app/data?xrequestedwith=XMLHttpRequest", "Accept", "text/html");
        assertEquals(401, text.statusCode());
    }

    @Test
    void fallbackSkipAndOptionsPaths() throws Exception {
        assertEquals(204, new Browser().get(APP + "/app/poll/status").statusCode());
        HttpResponse<String> skipped = new Browser().get(APP + "/app/public/info");
        assertEquals(200, skipped.statusCode());
        // The servlet's first line shows that the request went through without a login.
        assertTrue(skipped.body().startsWith("user: null\n"));
        // A plain client is used because Browser's get only sends GET.
        HttpResponse<String> options = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(APP + "/app/hello"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, options.statusCode());
    }
}
