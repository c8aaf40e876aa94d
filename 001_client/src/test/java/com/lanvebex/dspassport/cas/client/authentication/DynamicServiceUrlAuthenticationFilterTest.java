/*
 * Tests how DynamicServiceUrlAuthenticationFilter reads its settings after init: placeholders in
 * one init parameter are filled from other parameters, and the unauthorized response stays off
 * unless set.
 */
package com.lanvebex.dspassport.cas.client.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

/**
 * Settings as the filter reads them from its init parameters.
 */
class DynamicServiceUrlAuthenticationFilterTest {

    private static DynamicServiceUrlAuthenticationFilter filterWith(String... nameValues) throws Exception {
        // Every filter gets serverName and casServerLoginUrl; the pairs passed in are added after
        // them and may override them.
        Map<String, String> initParameters = new HashMap<>(Map.of("serverName", "http://app", "casServerLoginUrl", "http://cas/login"));
        // nameValues must hold name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            initParameters.put(nameValues[i], nameValues[i + 1]);
        }
        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(mock(ServletContext.class));
        // Parameters absent from the map read as null, as from a container where they are not
        // configured.
        when(config.getInitParameter(anyString())).thenAnswer(call -> initParameters.get(call.getArgument(0)));
        DynamicServiceUrlAuthenticationFilter filter = new DynamicServiceUrlAuthenticationFilter();
        filter.init(config);
        return filter;
    }

    @Test
    void eachPlaceholderTakesItsOwnValueAndAnUnknownOneStays() throws Exception {
        DynamicServiceUrlAuthenticationFilter filter = filterWith("loginHost", "https://login.example.com",
                "loginPage", "welcome", "alternateLoginPageUrl", "${loginHost}/${loginPage}?from=${loginOrigin}");
        assertEquals("https://login.example.com/welcome?from=${loginOrigin}", filter.getAlternateLoginPageUrl());
    }

    @Test
    void unauthorizedResponseIsOffWhenNotSetWhateverTheGateway() throws Exception {
        // Setting gateway to true does not switch the unauthorized response on.
        assertFalse(filterWith("gateway", "true").isUnauthorizedResponseEnabled());
    }
}
