package com.lanvebex.dspassport.cas.client.validation;

import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumIdentityStore;
import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumIdentityStoreSingleton;
import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumSessionCipher;
import com.lanvebex.dspassport.cas.client.e2ee.nacl.NaclCiphertextMessage;
import com.lanvebex.dspassport.cas.client.e2ee.nacl.NaclCiphertextMessageParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyRetriever;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.AssertionImpl;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * Implementation of the TicketValidator that will validate Service
 * Tickets in compliance with the CAS 2 protocol.
 */
public class DynamicServiceUrlCas20ServiceTicketValidator extends DynamicServiceUrlAbstractCasProtocolUrlBasedTicketValidator {

    private String proxyCallbackUrl;

    private ProxyGrantingTicketStorage proxyGrantingTicketStorage;

    private ProxyRetriever proxyRetriever;

    /** The retriever set for the validations of this thread: one validator serves the requests of every tenant. */
    private final ThreadLocal<ProxyRetriever> threadProxyRetriever = new ThreadLocal<ProxyRetriever>();

    /**
     * Constructs an instance of the CAS 2 Service Ticket Validator with the supplied
     * CAS server url prefix.
     *
     * @param casServerUrlPrefix the CAS Server URL prefix.
     */
    public DynamicServiceUrlCas20ServiceTicketValidator(final String casServerUrlPrefix) {
        super(casServerUrlPrefix);
        this.proxyRetriever = new Cas20ProxyRetriever(casServerUrlPrefix, getEncoding(), getURLConnectionFactory());
    }

    /**
     * Constructs an instance of the CAS 2 Service Ticket Validator with the supplied
     * CAS server url prefix and encoding.
     *
     * @param casServerUrlPrefix the CAS Server URL prefix.
     * @param encoding the encoding to use for parsing the response from the server.
     */
    public DynamicServiceUrlCas20ServiceTicketValidator(final String casServerUrlPrefix, final String encoding) {
        super(casServerUrlPrefix, encoding);
        this.proxyRetriever = new Cas20ProxyRetriever(casServerUrlPrefix, getEncoding(), getURLConnectionFactory());
    }

    /**
     * {@inheritDoc}
     */
    protected final void populateUrlAttributeMap(final Map<String, String> urlParameters) {
        urlParameters.put("pgtUrl", this.proxyCallbackUrl);
    }

    /**
     * {@inheritDoc}
     */
    protected String getUrlSuffix() {
        return "serviceValidate";
    }

    /**
     * {@inheritDoc}
     */
    protected final Assertion parseResponseFromServer(final String response) throws TicketValidationException {
        final String error = XmlUtils.getTextForElement(response, "authenticationFailure");

        if (CommonUtils.isNotBlank(error)) {
            if(log.isDebugEnabled()) {
                log.debug("Error in CAS response: " +  error + " | response=" + response);
            }
            throw new TicketValidationException(error);
        }

        final String principal = XmlUtils.getTextForElement(response, "user");
        final String proxyGrantingTicketIou = XmlUtils.getTextForElement(response, "proxyGrantingTicketId");
        final String proxyGrantingTicketE2EEPayload = XmlUtils.getTextForElement(response, "proxyGrantingTicketE2EEPayload");
        String proxyGrantingTicket;
        if (!CommonUtils.isBlank(proxyGrantingTicketE2EEPayload)) {
            try {
                proxyGrantingTicket = this.decrypt(Base64.getDecoder().decode(proxyGrantingTicketE2EEPayload.getBytes()));
                log.debug("Received the PGT in encrypted form and decrypted it.");
            } catch (final Exception e) {
                log.fatal("Could not decrypt the PGT payload: " + proxyGrantingTicketE2EEPayload);
                throw new TicketValidationException("Could not decrypt the PGT payload", e);
            }
        } else if (!CommonUtils.isBlank(proxyGrantingTicketIou)) {
            proxyGrantingTicket = proxyGrantingTicketIou;
            log.debug("Received the PGT unencrypted directly.");
        } else {
            final String retrievedProxyGrantingTicketId = XmlUtils.getTextForElement(response, "proxyGrantingTicket");

            if (!CommonUtils.isBlank(retrievedProxyGrantingTicketId) && this.proxyGrantingTicketStorage != null) {
                proxyGrantingTicket = this.proxyGrantingTicketStorage.retrieve(retrievedProxyGrantingTicketId);
            } else {
                proxyGrantingTicket = null;
            }
        }

        if (CommonUtils.isEmpty(principal)) {
            throw new TicketValidationException("No principal was found in the response from the CAS server.");
        }

        final Assertion assertion;
        final Map<String, Object> attributes = extractCustomAttributes(response);

        if (CommonUtils.isNotBlank(proxyGrantingTicket)) {
            if(log.isDebugEnabled()) {
                log.debug("Successfully retrieved PGT for principal [" + principal + "]");
            }

            attributes.put("PGT", proxyGrantingTicket);

            final ProxyRetriever retriever = this.threadProxyRetriever.get() != null ? this.threadProxyRetriever.get() : this.proxyRetriever;
            final AttributePrincipalImpl attributePrincipal = new AttributePrincipalImpl(principal, attributes, proxyGrantingTicket, retriever);
            assertion = new AssertionImpl(attributePrincipal);
        } else {
            if(log.isDebugEnabled()) {
                log.debug("Successfully authenticated principal [" + principal + "]");
            }
            assertion = new AssertionImpl(new AttributePrincipalImpl(principal, attributes));
        }

        customParseResponse(response, assertion);

        return assertion;
    }

    private String decrypt(byte[] data) throws Exception {
        LazySodiumIdentityStore lazySodiumIdentityStore = LazySodiumIdentityStoreSingleton.getInstance();
        NaclCiphertextMessage naclCiphertextMessage = NaclCiphertextMessageParser.parse(data);
        LazySodiumSessionCipher lazySodiumSessionCipher = new LazySodiumSessionCipher(lazySodiumIdentityStore);
        return lazySodiumSessionCipher.decrypt(naclCiphertextMessage);
    }

    /**
     * Extracts the custom attributes from a CAS response and stores them in a Map.
     * Sample XML:
     *  <cas:attributes>
     *   <cas:attraStyle>RubyCAS</cas:attraStyle>
     *   <cas:surname>Mustermann</cas:surname>
     *   <cas:givenName>Max</cas:givenName>
     *   <cas:memberOf>CN=Test,OU=Test,DC=mydomain,DC=home,DC=se</cas:memberOf>
     *   <cas:memberOf>Test</cas:memberOf>
     *   <cas:memberOf>CN=Abc,OU=Test,DC=mydomain,DC=home,DC=se</cas:memberOf>
     *   <cas:memberOf>Abc</cas:memberOf>
     *  </cas:attributes>
     * Produces:
     *  Map.get("attraStyle") = "RubyCAS"
     *  Map.get("surname") = "Mustermann"
     *  Map.get("givenName") = "Max"
     *  Map.get("memberOf") = "List" of 4 items
     * @param response The XML response from the CAS server
     * @return Map containing the attributes
     */
    @SuppressWarnings("boxing")
    protected Map<String, Object> extractCustomAttributes(final String response) {
        final int attributesStartLocation = response.indexOf("<cas:attributes>");
        final int attributesEndLocation = response.indexOf("</cas:attributes>");
        if (attributesStartLocation == -1) {
            return new HashMap<String, Object>();
        }
        final String attributesSection = response.substring(attributesStartLocation + 16, attributesEndLocation);
        final Map<String, Object> attributeMap = new HashMap<String, Object>();

        // Hold all parameter names
        final BufferedReader reader = new BufferedReader(new StringReader(attributesSection));
        List<String> attributes = new ArrayList<String>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                //Noise filtering
                final String attribute = line.trim();
                if (attribute.length()<=0) {
                    continue;
                }
                int nsColonPosition= attribute.indexOf(":");
                int endingTagPostion  = attribute.indexOf(">");
                if (nsColonPosition<=0 ||  endingTagPostion<=0) {
                    continue;
                }
                String name = attribute.substring(nsColonPosition +1,endingTagPostion);
                attributes.add(name);
            }
            reader.close();
        } catch (IOException e) {
            // reading from an in-memory string; ignored
        }

        // Create a hashMap holding relations between parameter name and
        // it's content. Multivalued parameters will be a String List.
        for (final String attrName : attributes) {
            final List<String> items = XmlUtils.getTextForElements(response, attrName);
            if (items.size() == 1) {
                attributeMap.put(attrName, items.get(0));
            }else{
                attributeMap.put(attrName, items);
            }
        }
        return attributeMap;
    }

    public Assertion validateWithProxyCallback(String ticket, String serviceUrl, String proxyCallbackUrl) throws TicketValidationException {
        return validateWithProxyCallback(ticket, serviceUrl, proxyCallbackUrl, true, null, null);
    }

    public Assertion validateWithProxyCallback(String ticket, String serviceUrl, String proxyCallbackUrl, String permanentProxyGrantingTicketId) throws TicketValidationException {
        return validateWithProxyCallback(ticket, serviceUrl, proxyCallbackUrl, true, null, permanentProxyGrantingTicketId);
    }

    public Assertion validateWithProxyCallback(final String ticket, final String serviceUrl, final String proxyCallbackUrl, final boolean renew, String parameterName, String parameterValue)
            throws TicketValidationException {


        final String validationUrl = constructValidationUrl(ticket, serviceUrl, proxyCallbackUrl,renew, parameterName, parameterValue);

        if (log.isDebugEnabled()) {
            log.debug("["+ ticket + "] Calling ticket validation url: " + validationUrl);
        }

        try {
            final String serverResponse = retrieveResponseFromServer(new URL(validationUrl), ticket);
            if (serverResponse == null) {
                if (log.isDebugEnabled())
                    log.debug("["+ ticket +"] No response from CAS server (request was:" + validationUrl + ")");
                throw new TicketValidationException("The CAS server returned no response.");
            }
            if (log.isDebugEnabled())
                log.debug("["+ ticket +"] Server response (request was: " + validationUrl + "): " + serverResponse);

            return parseResponseFromServer(serverResponse);
        } catch (final MalformedURLException e) {
            if (log.isDebugEnabled())
                log.debug("["+ ticket +"] Wrong ticket validation url");
            throw new TicketValidationException(e);
        }

    }

    /**
     * Contract to validate the supplied ticket against the supplied service.
     *
     * @param ticket The ticket to validate.
     * @param service The service to validate against.
     * @return The assertion from the server
     * @throws TicketValidationException if there is a problem with authentication.
     */
    public Assertion validate(final String ticket, final String service) throws TicketValidationException {
        final String validationUrl = constructValidationUrl(ticket, service, null);

        if(log.isDebugEnabled()) {
            log.debug("Constructing validation url: " + validationUrl);
        }

        try {
            log.debug("Retrieving response from server.");
            final String serverResponse = retrieveResponseFromServer(new URL(validationUrl), ticket);

            if (serverResponse == null) {
                throw new TicketValidationException("The CAS server returned no response.");
            }

            if(log.isDebugEnabled()) {
                log.debug("Server response: " + serverResponse);
            }

            return parseResponseFromServer(serverResponse);
        } catch (final MalformedURLException e) {
            throw new TicketValidationException(e);
        }
    }

    /**
     * Template method that gives subclasses a chance to -- after the default
     * parsing is finished -- further parse the validation response from the
     * server to add additional fields for the Assertion.  Subclasses that
     * override this method need to be aware of the class they should expect
     * from this parsing and cast appropriately.
     * <p>
     * This implementation doesn't do anything.
     *
     * @param response the response from the server.
     * @param assertion the assertion that will be returned by the validate method.
     * @exception TicketValidationException if there's a problem parsing.
     */
    protected void customParseResponse(final String response, final Assertion assertion) throws TicketValidationException {

    }

    /**
     * @param proxyCallbackUrl The URL used to build clients will use if they need to acquire a PGT.
     */
    public final void setProxyCallbackUrl(final String proxyCallbackUrl) {
        this.proxyCallbackUrl = proxyCallbackUrl;
    }

    /**
     * @param proxyGrantingTicketStorage The ProxyGrantingTicketStorage where PGT's will be pushed upon retrieval.
     */
    public final void setProxyGrantingTicketStorage(final ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
        this.proxyGrantingTicketStorage = proxyGrantingTicketStorage;
    }

    /**
     * @param proxyRetriever the retriever to use to get a new ticket from the PGT Id, in the validations of this thread.
     */
    public final void setProxyRetriever(final ProxyRetriever proxyRetriever) {
        this.threadProxyRetriever.set(proxyRetriever);
    }
}
