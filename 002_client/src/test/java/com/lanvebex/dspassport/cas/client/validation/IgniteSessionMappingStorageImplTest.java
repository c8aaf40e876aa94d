/*
 * Checks single sign-out across two Ignite nodes in one JVM: the registry's node, started through
 * IgniteTicketRegistry, and a node B that records each mapping id it receives on the logout topic.
 * A session held here is returned without being invalidated or sent on, and an id not held here is
 * sent to the other nodes. An id that arrives by message has its session invalidated and is not
 * passed on again. It also checks the shared proxy-granting-ticket cache and the node's configured
 * ports. The storage maps are static, so entries added in one test stay visible to the others.
 */
package com.lanvebex.dspassport.cas.client.validation;

import static com.lanvebex.dspassport.cas.client.validation.IgniteSessionMappingStorageImpl.REMOVE_SESSION_BY_MAPPING_ID_TOPIC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanvebex.dspassport.cas.client.ticket.IgniteProxyGrantingTicketHolder;
import com.lanvebex.dspassport.cas.client.util.IgniteTicketRegistry;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry's node (A) and a second node (B) in this JVM; what B receives on the topic is recorded.
 */
class IgniteSessionMappingStorageImplTest {

    private static Ignite nodeB;
    /**
     * Filled by B's listener thread. Polls with a timeout wait for delivery, and a short poll that
     * gives null shows that nothing was sent.
     */
    private static final BlockingQueue<String> receivedOnB = new LinkedBlockingQueue<>();
    /**
     * The no-argument constructor gives an instance that does not serve messages, so it sends
     * unknown ids on.
     */
    private final IgniteSessionMappingStorageImpl storage = new IgniteSessionMappingStorageImpl();

    @BeforeAll
    static void startTwoNodes() {
        // The registry's node is started first, so that B finds it through discovery addresses
        // 48501 to 48510, where its discovery port lies.
        IgniteTicketRegistry.getInstance();
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(Collections.singletonList("127.0.0.1:48501..48510"));
        nodeB = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("nodeB").setLocalHost("127.0.0.1")
                .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(ipFinder)));
        nodeB.message().localListen(REMOVE_SESSION_BY_MAPPING_ID_TOPIC, (nodeId, mappingId) -> receivedOnB.add((String) mappingId));
    }

    @AfterAll
    static void stopNodeB() {
        nodeB.close();
    }

    private static HttpSession session(String id) {
        HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn(id);
        return session;
    }

    @Test
    void sessionHeldHereIsReturnedAndNotSentOn() throws Exception {
        HttpSession session = session("S-1");
        storage.addSessionById("ST-1", session);
        assertSame(session, storage.removeSessionByMappingId("ST-1"));
        // This instance does not serve messages, so it hands the session back without invalidating
        // it.
        verify(session, never()).invalidate();

        storage.addSessionById("ST-2", session("S-2"));
        // Removing by session id drops both map entries and sends nothing.
        storage.removeBySessionById("S-2");
        assertNull(receivedOnB.poll(500, TimeUnit.MILLISECONDS));
        assertNull(storage.removeSessionByMappingId("ST-2"), "removed with its session");
        assertEquals("ST-2", receivedOnB.poll(10, TimeUnit.SECONDS), "then unknown here, so sent on");
    }

    @Test
    void idArrivedByMessageInvalidatesTheSessionHereAndIsNeverSentOn() throws Exception {
        HttpSession session = session("S-3");
        storage.addSessionById("ST-3", session);
        // The id arrives on the topic as if from another node. Only a storage that serves messages
        // invalidates the session, and the static maps let that storage find the session added
        // here.
        IgniteTicketRegistry.getInstance().getRemoteMessaging().send(REMOVE_SESSION_BY_MAPPING_ID_TOPIC, "ST-3");
        verify(session, timeout(10000)).invalidate();
        assertEquals("ST-3", receivedOnB.poll(10, TimeUnit.SECONDS));
        // B receives the id once, so the instance that handled it did not send it on again.
        assertNull(receivedOnB.poll(500, TimeUnit.MILLISECONDS));

        // The registry's own storage serves messages, so an id it does not hold is dropped, not
        // sent on.
        IgniteTicketRegistry.getInstance().getIgniteSessionMappingStorageImpl().removeSessionByMappingId("ST-unknown");
        assertNull(receivedOnB.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void proxyGrantingTicketCacheIsSharedAcrossNodes() {
        IgniteTicketRegistry.getInstance().getProxyCasCache().put("ST-9", new IgniteProxyGrantingTicketHolder("PGT-9"));
        // The entry is read through node B, so it must be visible across the cluster, not only on
        // the node that stored it.
        IgniteProxyGrantingTicketHolder holder = nodeB.<String, IgniteProxyGrantingTicketHolder>cache("ProxyCASCache").get("ST-9");
        assertEquals("PGT-9", holder.getProxyGrantingTicket());
        assertFalse(holder.isExpired(60000));
        // A fresh holder is not expired for 60000 but is for -1.
        assertTrue(holder.isExpired(-1));
    }

    @Test
    void nodeAndCacheTakeTheConfiguredSettings() {
        // The registry's node is looked up by its instance name, IgniteCASConfiguration.
        IgniteConfiguration configuration = Ignition.ignite("IgniteCASConfiguration").configuration();
        assertEquals(48501, ((TcpDiscoverySpi) configuration.getDiscoverySpi()).getLocalPort(), "discovery port");
        assertEquals(48101, ((TcpCommunicationSpi) configuration.getCommunicationSpi()).getLocalPort(), "communication port");
        assertEquals(CacheMode.REPLICATED, IgniteTicketRegistry.getInstance().getProxyCasCache()
                .getConfiguration(CacheConfiguration.class).getCacheMode());
    }
}
