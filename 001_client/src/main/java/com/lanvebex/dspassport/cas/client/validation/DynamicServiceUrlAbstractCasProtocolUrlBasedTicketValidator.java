package com.lanvebex.dspassport.cas.client.validation;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.ssl.HttpURLConnectionFactory;
import org.jasig.cas.client.ssl.HttpsURLConnectionFactory;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;

/**
 * Base of the ticket validators that call a CAS server url built per validation: the CAS server url prefix may be
 * the one of a tenant, and the PGT may be asked for through a callback url or encrypted for a public key.
 */
public abstract class DynamicServiceUrlAbstractCasProtocolUrlBasedTicketValidator implements TicketValidator {

    protected final Log log = LogFactory.getLog(getClass());

    /** The configured CAS server url prefix, used when no other prefix is given. */
    private final String casServerUrlPrefix;

    /** The encoding of the CAS server responses, the platform's when null. */
    private final String encoding;

    private HttpURLConnectionFactory urlConnectionFactory = new HttpsURLConnectionFactory();

    protected DynamicServiceUrlAbstractCasProtocolUrlBasedTicketValidator(final String casServerUrlPrefix) {
        this(casServerUrlPrefix, null);
    }

    protected DynamicServiceUrlAbstractCasProtocolUrlBasedTicketValidator(final String casServerUrlPrefix,
            final String encoding) {
        CommonUtils.assertNotNull(casServerUrlPrefix, "casServerUrlPrefix cannot be null.");
        this.casServerUrlPrefix = casServerUrlPrefix;
        this.encoding = encoding;
    }

    /**
     * Adds the parameters of this protocol to the validation url parameters.
     */
    protected abstract void populateUrlAttributeMap(Map<String, String> urlParameters);

    /**
     * @return the path of the validation endpoint under the CAS server url prefix
     */
    protected abstract String getUrlSuffix();

    protected abstract Assertion parseResponseFromServer(String response) throws TicketValidationException;

    protected String retrieveResponseFromServer(final URL validationUrl, final String ticket) {
        return CommonUtils.getResponseFromServer(validationUrl, getURLConnectionFactory(), getEncoding());
    }

    protected final String constructValidationUrl(final String ticket, final String serviceUrl,
            final String proxyCallbackUrl) {
        return constructValidationUrl(ticket, serviceUrl, proxyCallbackUrl, true, null, null);
    }

    /**
     * Builds {@code <prefix>/<suffix>?ticket=…&service=…}, with the PGT asked for through pgtUrl when
     * requireCallback is true, or else encrypted for pgtPublicKey when a key is given.
     *
     * @param proxyCallbackUrl the pgtUrl to send, the one of populateUrlAttributeMap when null
     * @param requireCallback whether the PGT is received through the callback url
     * @param publicKeyHex the hex public key the PGT is encrypted for, when no callback is required
     * @param casServerUrlPrefix the CAS server url prefix to call, the configured one when null
     */
    protected final String constructValidationUrl(final String ticket, final String serviceUrl,
            final String proxyCallbackUrl, final boolean requireCallback, final String publicKeyHex,
            final String casServerUrlPrefix) {
        final Map<String, String> urlParameters = new LinkedHashMap<String, String>();
        urlParameters.put("ticket", ticket);
        urlParameters.put("service", serviceUrl);
        if (requireCallback) {
            populateUrlAttributeMap(urlParameters);
            if (proxyCallbackUrl != null) {
                urlParameters.put("pgtUrl", proxyCallbackUrl);
            }
        } else if (publicKeyHex != null) {
            urlParameters.put("pgtPublicKey", publicKeyHex);
        }

        final String prefix = casServerUrlPrefix != null ? casServerUrlPrefix : this.casServerUrlPrefix;
        final StringBuilder buffer = new StringBuilder(prefix);
        if (!prefix.endsWith("/")) {
            buffer.append('/');
        }
        buffer.append(getUrlSuffix());

        char separator = '?';
        for (final Map.Entry<String, String> entry : urlParameters.entrySet()) {
            if (entry.getValue() != null) {
                buffer.append(separator).append(entry.getKey()).append('=').append(CommonUtils.urlEncode(entry.getValue()));
                separator = '&';
            }
        }
        return buffer.toString();
    }

    public String getCasServerUrlPrefix() {
        return this.casServerUrlPrefix;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public HttpURLConnectionFactory getURLConnectionFactory() {
        return this.urlConnectionFactory;
    }

    public void setURLConnectionFactory(final HttpURLConnectionFactory urlConnectionFactory) {
        this.urlConnectionFactory = urlConnectionFactory;
    }
}
