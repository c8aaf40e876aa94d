/*
 * Builds each line of its plain-text answer from the CAS assertion in an existing session and from
 * the request itself. Tests read these lines back, for example the leading "user: null" and the
 * proxyTicket value, so changing a label or the order breaks them.
 */
package com.lanvebex.dspassport.example;

import com.lanvebex.dspassport.cas.client.proxyticket.CASProxyTicketManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

/**
 * Answers with what the filters left: the user, the attributes, whether a PGT is held, the request's method, body
 * and parameters, and with ?proxyFor=url a proxy ticket for that url.
 */
public class ExampleServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final CASProxyTicketManager proxyTicketManager = new CASProxyTicketManager();

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // false keeps the servlet from creating a session for a request that has none. Such a
        // request prints user null, attributes null and pgt false.
        final HttpSession session = request.getSession(false);
        final Assertion assertion = session == null ? null : (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        response.setContentType("text/plain;charset=UTF-8");
        final PrintWriter writer = response.getWriter();
        writer.println("user: " + (assertion == null ? null : assertion.getPrincipal().getName()));
        writer.println("attributes: " + (session == null ? null : session.getAttribute("CAS_USER_ATTRIBUTES")));
        // Prints true or false, not the ticket itself.
        writer.println("pgt: " + (assertion != null && assertion.getPrincipal().getAttributes().get("PGT") != null));
        writer.println("method: " + request.getMethod());
        // The body is decoded as UTF-8 whatever charset the request declares.
        writer.println("body: " + IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
        // Names are sorted and repeated values are joined with commas, so a=1&a=2&b=3 prints
        // a=1,2&b=3. This keeps the line stable for comparison.
        writer.println("parameters: " + Collections.list(request.getParameterNames()).stream().sorted()
                .map(name -> name + "=" + String.join(",", request.getParameterValues(name))).collect(Collectors.joining("&")));
        final String proxyFor = request.getParameter("proxyFor");
        // Without an assertion there is no user to get a proxy ticket for, so the line is left
        // out.
        if (assertion != null && proxyFor != null) {
            writer.println("proxyTicket: " + this.proxyTicketManager.getProxyTicket(request, proxyFor));
        }
    }
}
