/*
 * Pairs a proxy-granting ticket with the wall-clock millisecond time this holder was built, so its
 * age can be compared with a timeout.
 */
package com.lanvebex.dspassport.cas.client.ticket;

/**
 * Container for the proxy-granting ticket together with its insertion time.
 */
public final class IgniteProxyGrantingTicketHolder {

    private final String proxyGrantingTicket;

    private final long timeInserted;

    public IgniteProxyGrantingTicketHolder(final String proxyGrantingTicket) {
        this.proxyGrantingTicket = proxyGrantingTicket;
        this.timeInserted = System.currentTimeMillis();
    }

    public String getProxyGrantingTicket() {
        return this.proxyGrantingTicket;
    }

    /**
     * Strictly greater: with a timeout of 1000, an age of exactly 1000 ms is not expired.
     */
    public final boolean isExpired(final long timeout) {
        return (System.currentTimeMillis() - this.timeInserted) > timeout;
    }
}
