/*
 * Checks the static URL helpers: cookie lookup by name, first-group extraction with the domain and
 * tenant patterns, adding a domain prefix to a host, matching against a comma-separated pattern
 * list, node ids built from an address and a port, and service and proxy callback URLs built from
 * forwarded parts. Requests are Mockito mocks that stub only the context path, URI and query
 * string. These three values are the only request data the URL builders are given here.
 */
package com.lanvebex.dspassport.cas.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class UrlUtilsTest {

    /**
     * The group captures a devops prefix together with its dash, for example devops12- from
     * devops12-app.example.com. A host without that prefix does not match.
     */
    private static final String DOMAIN_PREFIX_PATTERN = "^https?:\\/\\/(devops[^.]+?-).+[.].+$";
    /**
     * The group captures the first part of the host up to a dash or a dot, for example r1132 from
     * r1132-app.example.com.
     */
    private static final String TENANT_PREFIX_PATTERN = "^https?:\\/\\/([^-.]+).*$";

    private static HttpServletRequest request(String contextPath, String uri, String query) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getContextPath()).thenReturn(contextPath);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getQueryString()).thenReturn(query);
        return request;
    }

    @Test
    void cookieValueIsFoundByNameOrNull() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The mock's unstubbed getCookies returns null, so a request without cookies must give
        // null rather than fail.
        assertNull(UrlUtils.getCookieValue(request, "SERVERID"));
        when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("a", "1"), new Cookie("SERVERID", "node2")});
        assertEquals("node2", UrlUtils.getCookieValue(request, "SERVERID"));
        assertNull(UrlUtils.getCookieValue(request, "other"));
    }

    @Test
    void firstMatchingGroupWithTheDefaultPatterns() {
        assertEquals("devops12-", UrlUtils.getFirstMatchingGroupPattern("https://devops12-app.example.com/x", DOMAIN_PREFIX_PATTERN));
        assertEquals("r1132", UrlUtils.getFirstMatchingGroupPattern("https://r1132-app.example.com", TENANT_PREFIX_PATTERN));
        assertNull(UrlUtils.getFirstMatchingGroupPattern("https://app.example.com/x", DOMAIN_PREFIX_PATTERN));
        assertNull(UrlUtils.getFirstMatchingGroupPattern(null, DOMAIN_PREFIX_PATTERN));
        // A null URL or a null pattern gives null instead of an exception.
        assertNull(UrlUtils.getFirstMatchingGroupPattern("https://app.example.com", null));
    }

    @Test
    void domainPrefixGoesInFrontOfTheHostOnce() {
        // The prefix goes in front of the host, after the scheme. A host that already starts with
        // the prefix is left as it is, so a second call does not double it.
        assertEquals("https://devops12-cas.example.com/cas", UrlUtils.appendDomainPrefixIfNotExists("https://cas.example.com/cas", "devops12-"));
        assertEquals("https://devops12-cas.example.com/cas", UrlUtils.appendDomainPrefixIfNotExists("https://devops12-cas.example.com/cas", "devops12-"));
        assertNull(UrlUtils.appendDomainPrefixIfNotExists(null, "devops12-"));
    }

    @Test
    void urlMatchesOneOfTheCommaSeparatedPatternsWholly() {
        // Spaces around the commas are trimmed, and the URL has to match one pattern as a whole:
        // /api/health/x does not match /api/health. An empty list and a null URL both give false.
        assertTrue(UrlUtils.isUrlMatchingPatterns("/api/health", "/static/.*, /api/health"));
        assertFalse(UrlUtils.isUrlMatchingPatterns("/api/health/x", "/static/.*,/api/health"));
        assertFalse(UrlUtils.isUrlMatchingPatterns("/app", ""));
        assertFalse(UrlUtils.isUrlMatchingPatterns(null, "/app"));
    }

    @Test
    void bigIpNodeIdFromAddressAndPort() {
        // The expected id is the address bytes read in reverse order (1·2^24 + 127 = 16777343),
        // then the port's two bytes swapped (8080 is 0x1F90, and 0x901F is 36895), then .0000.
        assertEquals("16777343.36895.0000", UrlUtils.generateBigIPNodeId("127.0.0.1", "8080"));
        assertNull(UrlUtils.generateBigIPNodeId(null, "8080"));
        assertNull(UrlUtils.generateBigIPNodeId("127.0.0.1", null));
        // Three octets, an octet above 255 and a non-numeric port each give null.
        assertNull(UrlUtils.generateBigIPNodeId("127.0.1", "8080"));
        assertNull(UrlUtils.generateBigIPNodeId("127.0.0.300", "8080"));
        assertNull(UrlUtils.generateBigIPNodeId("127.0.0.1", "http"));
    }

    @Test
    void serviceUrlFromForwardedPartsWithoutTicketAndWithServerId() {
        HttpServletRequest request = request("/app", "/app/page", "a=1&ticket=ST-1&serverId=old");
        // The ticket parameter is removed, the old serverId gives way to the given one with its #
        // percent-encoded, and the forwarded scheme, host, port and context path replace the
        // request's own.
        assertEquals("https://public.example.com:8443/portal/page?a=1&serverId=node%231",
                UrlUtils.constructServiceURL(request, null, "ticket", "https", "public.example.com", ":8443", "/portal", "node#1", "serverId"));
        // With no server id, the existing serverId stays. An empty port string adds nothing, and a
        // null context path keeps the request's /app.
        assertEquals("https://public.example.com/app/page?a=1&serverId=old",
                UrlUtils.constructServiceURL(request, null, "ticket", "https", "public.example.com", "", null, null, "serverId"));
        // With no query string, no ? is added.
        assertEquals("http://h/app/page",
                UrlUtils.constructServiceURL(request("/app", "/app/page", null), null, "ticket", "http", "h", "", null, null, "serverId"));
    }

    @Test
    void proxyCallbackUrlFromForwardedParts() {
        HttpServletRequest request = request("/app", "/app/page", null);
        // The callback path follows the given context path, or the request's own when that is
        // null. serverId is added only when a node id is given.
        assertEquals("https://h:8443/portal/proxyCallback?serverId=n1",
                UrlUtils.constructProxyCallbackURL(request, "https", "h", ":8443", "/portal", "/proxyCallback", "n1", "serverId"));
        assertEquals("https://h/app/proxyCallback",
                UrlUtils.constructProxyCallbackURL(request, "https", "h", "", null, "/proxyCallback", null, "serverId"));
    }

    @Test
    void removeCookieExpiresItAndSkipsABlankName() {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // A null name adds no cookie at all.
        UrlUtils.removeCookie(null, "example.com", "/", response);
        verify(response, never()).addCookie(any());

        UrlUtils.removeCookie("ST", "example.com", "/", response);
        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        verify(response).addCookie(cookie.capture());
        assertEquals("ST", cookie.getValue().getName());
        // Max age 0 tells the browser to drop the cookie. Domain and path must match the ones it
        // was set with.
        assertEquals(0, cookie.getValue().getMaxAge());
        assertEquals("example.com", cookie.getValue().getDomain());
        assertEquals("/", cookie.getValue().getPath());
    }
}
