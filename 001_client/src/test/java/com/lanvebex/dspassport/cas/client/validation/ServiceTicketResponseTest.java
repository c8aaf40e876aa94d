/*
 * Parses a validation response that holds a proxy-granting ticket but no attributes, and checks
 * that the principal exposes the ticket as its PGT attribute. Proxy tickets must come from the
 * retriever set on this thread, because another thread sets a different mock retriever before the
 * parse. So PT-A is returned only if that later setting does not reach this thread's principal.
 */
package com.lanvebex.dspassport.cas.client.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.proxy.ProxyRetriever;
import org.junit.jupiter.api.Test;

class ServiceTicketResponseTest {

    private final DynamicServiceUrlCas20ServiceTicketValidator validator =
            new DynamicServiceUrlCas20ServiceTicketValidator("https://cas.example.com/cas");

    @Test
    void pgtWithoutAttributesKeepsTheRetrieverSetByItsOwnRequest() throws Exception {
        ProxyRetriever tenantA = mock(ProxyRetriever.class);
        when(tenantA.getProxyTicketIdFor("PGT-1", "https://svc")).thenReturn("PT-A");
        validator.setProxyRetriever(tenantA);
        // join makes sure the other thread has set its retriever before the response is parsed.
        Thread requestOfTenantB = new Thread(() -> validator.setProxyRetriever(mock(ProxyRetriever.class)));
        requestOfTenantB.start();
        requestOfTenantB.join();

        AttributePrincipal principal = validator.parseResponseFromServer("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
                + "<cas:authenticationSuccess><cas:user>alice</cas:user><cas:proxyGrantingTicketId>PGT-1</cas:proxyGrantingTicketId>"
                + "</cas:authenticationSuccess></cas:serviceResponse>").getPrincipal();
        assertEquals("PGT-1", principal.getAttributes().get("PGT"));
        assertEquals("PT-A", principal.getProxyTicketFor("https://svc"));
    }
}
