/*
 * Checks the Location header that an unauthenticated request gets from the app's authentication
 * filter under several filter settings. The expected URLs are built from the app address, the CAS
 * address, URL encoding or Base64. A change in how the service URL is rebuilt from forwarded
 * headers, a tenant header or a server id cookie therefore shows up as a mismatch.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.CAS;
import static com.lanvebex.dspassport.example.ExampleWebApp.encode;
import static com.lanvebex.dspassport.example.ExampleWebApp.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LoginRedirectTest extends ExampleWebAppTest {

    /**
     * Settings keys are this filter name, a slash, then the setting name.
     */
    private static final String FILTER = "DynamicServiceUrlAuthenticationFilter/";

    @Test
    void unauthenticatedRequestGoesToTheCasLoginWithTheServiceUrl() throws Exception {
        // Starts the app again with no overrides, so settings passed to start by another test of
        // this class do not apply here.
        ExampleWebApp.start(Map.of());
        Browser browser = new Browser();
        assertEquals(CAS + "/cas/login?service=" + encode(APP + "/app/hello?a=1"), location(browser.get(APP + "/app/hello?a=1")));

        // The forwarded proto, host and context path replace the scheme, host and path prefix of
        // the service URL. With https, port 443 does not appear in it. The SERVERID cookie value
        // comes back as the serverId query parameter.
        HttpResponse<String> forwarded = browser.get(APP + "/app/hello", "X-Forwarded-Proto", "https",
                "X-Forwarded-Host", "public.example.com", "X-Forwarded-Port", "443", "X-Forwarded-ContextPath", "/portal",
                "Cookie", "SERVERID=node7");
        assertEquals(CAS + "/cas/login?service=" + encode("https://public.example.com/portal/app/hello?serverId=node7"),
                location(forwarded));

        // Tenant R1132 sends the login to the /cas-r1132 prefix, in lower case. The service URL is
        // the same as without the header.
        HttpResponse<String> tenant = browser.get(APP + "/app/hello", "x-forwarded-tenant-id", "R1132");
        assertEquals(CAS + "/cas-r1132/login?service=" + encode(APP + "/app/hello"), location(tenant));
    }

    @Test
    void gatewayComesBackWithoutTicketAndPassesUnauthenticated() throws Exception {
        ExampleWebApp.start(Map.of(FILTER + "gateway", "true"));
        Browser browser = new Browser();
        String login = location(browser.get(APP + "/app/hello"));
        assertEquals(CAS + "/cas/login?service=" + encode(APP + "/app/hello") + "&gateway=true", login);
        // With gateway on and no CAS session, CAS sends the browser straight back without a
        // ticket. A ;jsessionid path parameter, if the container adds one, is cut before
        // comparing.
        String back = location(browser.get(login));
        assertEquals(APP + "/app/hello", back.replaceAll(";jsessionid=[^?]*", ""));
        HttpResponse<String> page = browser.get(back);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().startsWith("user: null"), page.body());
    }

    @Test
    void alternateLoginPageGetsTheServiceUrlInBase64WithTheDomainPrefixOrWithout() throws Exception {
        ExampleWebApp.start(Map.of(FILTER + "enabledDomainPrefixConcatenation", "true",
                FILTER + "alternateLoginPageUrl", "https://login.example.com/welcome",
                FILTER + "alternateLoginPageWithBase64Redirect", "true"));
        // With prefix concatenation on, the devops12- part of the forwarded host is put in front
        // of the alternate login host. The service URL travels Base64-encoded in the redirect
        // parameter.
        String location = location(new Browser().get(APP + "/app/hello", "X-Forwarded-Proto", "https",
                "X-Forwarded-Host", "devops12-app.example.com"));
        assertEquals("https://devops12-login.example.com/welcome?redirect=" + Base64.getEncoder()
                .encodeToString("https://devops12-app.example.com/app/hello".getBytes(StandardCharsets.UTF_8)), location);
        // Without a forwarded host, the alternate login host is used as configured.
        assertEquals("https://login.example.com/welcome?redirect=" + Base64.getEncoder()
                .encodeToString((APP + "/app/hello").getBytes(StandardCharsets.UTF_8)), location(new Browser().get(APP + "/app/hello")));
    }
}
