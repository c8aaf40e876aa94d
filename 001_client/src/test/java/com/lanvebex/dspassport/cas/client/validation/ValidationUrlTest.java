/*
 * Checks the serviceValidate URL that the validator builds from a ticket, a service, a proxy
 * callback, a callback flag, a public key and a tenant URL.
 */
package com.lanvebex.dspassport.cas.client.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValidationUrlTest {

    private final DynamicServiceUrlCas20ServiceTicketValidator validator =
            new DynamicServiceUrlCas20ServiceTicketValidator("https://cas.example.com/cas");

    /**
     * This configured callback is what the three-argument call sends when it is given null.
     */
    ValidationUrlTest() {
        validator.setProxyCallbackUrl("https://app.example.com/proxyCallback");
    }

    @Test
    void callbackSendsTheGivenPgtUrlOrTheConfiguredOne() {
        // The service and pgtUrl are URL-encoded as query values. With a null callback, the
        // configured one is sent.
        assertEquals("https://cas.example.com/cas/serviceValidate?ticket=ST-1&service=https%3A%2F%2Fapp.example.com%2Fa%3Fb%3D1"
                + "&pgtUrl=https%3A%2F%2Fapp.example.com%2FproxyCallback",
                validator.constructValidationUrl("ST-1", "https://app.example.com/a?b=1", null));
        // With the flag true, the given callback is sent and the public key abcd is left out.
        assertEquals("https://cas.example.com/cas/serviceValidate?ticket=ST-1&service=s&pgtUrl=https%3A%2F%2Fpublic%2Fcb",
                validator.constructValidationUrl("ST-1", "s", "https://public/cb", true, "abcd", null));
    }

    @Test
    void publicKeyReplacesThePgtUrlWithoutCallback() {
        // With the flag false, the public key takes the place of pgtUrl. With no key, neither
        // parameter is sent.
        assertEquals("https://cas.example.com/cas/serviceValidate?ticket=ST-1&service=s&pgtPublicKey=abcd",
                validator.constructValidationUrl("ST-1", "s", "https://public/cb", false, "abcd", null));
        assertEquals("https://cas.example.com/cas/serviceValidate?ticket=ST-1&service=s",
                validator.constructValidationUrl("ST-1", "s", "https://public/cb", false, null, null));
    }

    @Test
    void tenantPrefixReplacesTheConfiguredOne() {
        // The tenant URL replaces the configured CAS base, and its trailing slash is not doubled
        // before serviceValidate. The value cb has nothing to escape, so it goes as it is.
        assertEquals("https://r1132-iam.example.com/cas/serviceValidate?ticket=ST-1&service=s&pgtUrl=cb",
                validator.constructValidationUrl("ST-1", "s", "cb", true, null, "https://r1132-iam.example.com/cas/"));
    }
}
