/*
 * Gets a CAS proxy ticket for a named target service for the user whose validated CAS assertion is
 * in the current HTTP session, logging both at debug level.
 */
package com.lanvebex.dspassport.cas.client.proxyticket;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

public class CASProxyTicketManager {
	private static final Logger logger = Logger.getLogger(CASProxyTicketManager.class);
	static final String REQUEST_PROXY_TICKET_PARAM = "proxyticket";
	

	public String getProxyTicket(HttpServletRequest request, String serviceName) {
		
		// Needs an existing session holding the CAS filter's assertion; getSession(false) never
		// creates one.
		Assertion assertion = (Assertion)request.getSession(false).getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
		AttributePrincipal principal = assertion.getPrincipal();
		
		if(logger.isDebugEnabled()) {
			logger.debug("Service Name Provided: \"" + serviceName + "\"");
		}
		
		// The principal requests the ticket for exactly this service name.
		String proxyTicket = principal.getProxyTicketFor(serviceName);
		if(logger.isDebugEnabled()) {
			logger.debug("Proxy ticket: \"" + proxyTicket + "\"");
		}
		
		return proxyTicket;
		
	}
	
	
}
