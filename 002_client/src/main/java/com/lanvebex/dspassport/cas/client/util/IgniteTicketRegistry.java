/*
 * Builds one lazily created registry per class loader that starts or joins an Ignite node and
 * exposes two things: a messaging channel to the other cluster nodes, and the proxy-granting
 * ticket cache. The node settings, the cache settings and optional TLS settings all come from a
 * classpath properties file, with defaults for every key except the TLS ones. A listener is
 * installed on the remote nodes so that a mapping id sent on the session-removal topic removes the
 * matching session there. If the properties file is absent, Ignite is not started and both the
 * cache and the messaging getters return null.
 */
package com.lanvebex.dspassport.cas.client.util;

import com.lanvebex.dspassport.cas.client.ticket.IgniteProxyGrantingTicketHolder;
import com.lanvebex.dspassport.cas.client.validation.IgniteSessionMappingStorageImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.DiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.ignite.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable because the anonymous listener below captures this instance, and Ignite ships it to
 * remote nodes.
 */
public class IgniteTicketRegistry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Scoped to remote nodes only, so messages sent through it never reach the local node; null
     * when no configuration was found.
     */
    private transient IgniteMessaging remoteMessaging;

    /**
     * Transient, so a deserialized copy on a remote node starts with null here and relies on the
     * lazy getter.
     */
    private transient IgniteSessionMappingStorageImpl igniteSessionMappingStorageImpl;

    private transient IgniteCache<String, IgniteProxyGrantingTicketHolder> proxyCasCache;

    /**
     * Static and shared: load adds keys to this map, and the same map is returned by
     * getOrLoadProperties and read by every configuration method.
     */
    private static Properties properties = new Properties();

    /** Logger instance. */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs once, from the holder class; the order is fixed because createIgniteConfiguration and
     * configureSecureTransport read the properties loaded by the first call.
     */
    private IgniteTicketRegistry() {
        if (getOrLoadProperties("/ignite_configuration.properties") != null) {
            IgniteConfiguration igniteConfiguration = createIgniteConfiguration();
            configureSecureTransport(igniteConfiguration);

            // If a node with the same instance name is already running in this JVM, it is reused
            // instead of being started a second time.
            Ignite ignite = Ignition.getOrStart(igniteConfiguration);
            this.remoteMessaging = ignite.message(ignite.cluster().forRemotes());

            // The predicate is deployed on each remote node and runs there for every message on
            // this topic.
            this.remoteMessaging.remoteListen(IgniteSessionMappingStorageImpl.REMOVE_SESSION_BY_MAPPING_ID_TOPIC ,
                    new IgniteBiPredicate<UUID, String>() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public boolean apply(UUID nodeId, String mappingId) {
                            // On a remote node this runs against the deserialized copy of the
                            // registry, so the getter creates the storage on first use.
                            if (getIgniteSessionMappingStorageImpl() != null) {
                                getIgniteSessionMappingStorageImpl().removeSessionByMappingId(mappingId);
                            }

                            // Returning true keeps the listener subscribed; false would unregister
                            // it after the first message.
                            return true;
                        }
                    });

            // Uses the same property and default as the cache configuration name, so the mode and
            // atomicity settings set there apply to this cache.
            proxyCasCache = ignite.getOrCreateCache(properties.getProperty("ignite.cas.cache.name" , "ProxyCASCache"));
        }  else {
            logger.debug("No configuration file found, Ignite is not started.");
        }
    }

    /**
     * A non-numeric port makes Integer.parseInt throw NumberFormatException, and an unknown mode
     * name makes valueOf throw IllegalArgumentException; either one aborts singleton creation.
     */
    private IgniteConfiguration createIgniteConfiguration() {
        String casCacheName = properties.getProperty("ignite.cache.configuration.name" , "IgniteCASConfiguration");

        IgniteConfiguration igniteConfiguration = new IgniteConfiguration();
        igniteConfiguration.setIgniteInstanceName(casCacheName);
        igniteConfiguration.setGridLogger(new Slf4jLogger());
        // With the defaults, discovery binds to the first free port from 48501 up to 48521 and
        // looks for peers at 127.0.0.1.
        igniteConfiguration.setDiscoverySpi(initTcpDiscoverySpi(Integer.parseInt(properties.getProperty("ignite.tcp.discovery.localport" , "48501")) , properties.getProperty("ignite.cache.addresses" , "127.0.0.1") , Integer.parseInt(properties.getProperty("ignite.tcp.discovery.localport.range" , "20"))));
        igniteConfiguration.setCommunicationSpi(initCommunicationSpi(Integer.parseInt(properties.getProperty("ignite.tcp.communication.spi.localport" , "48101"))));
        // Only these cache event types are recorded by the node.
        igniteConfiguration.setIncludeEventTypes(new int[] { EventType.EVT_CACHE_STARTED, EventType.EVT_CACHE_STOPPED, EventType.EVT_CACHE_ENTRY_CREATED, EventType.EVT_CACHE_ENTRY_DESTROYED, EventType.EVT_CACHE_ENTRY_EVICTED, EventType.EVT_CACHE_OBJECT_PUT, EventType.EVT_CACHE_OBJECT_READ, EventType.EVT_CACHE_OBJECT_REMOVED });

        CacheConfiguration cacheConfiguration = new CacheConfiguration();
        cacheConfiguration.setName(properties.getProperty("ignite.cas.cache.name" , "ProxyCASCache"));
        cacheConfiguration.setCacheMode(CacheMode.valueOf(properties.getProperty("ignite.cache.mode" , "REPLICATED")));
        cacheConfiguration.setAtomicityMode(CacheAtomicityMode.valueOf(properties.getProperty("ignite.cache.atomicity.mode" , "ATOMIC")));
        cacheConfiguration.setWriteSynchronizationMode(CacheWriteSynchronizationMode.valueOf(properties.getProperty("ignite.cache.write.synchronization.mode" , "FULL_SYNC")));
        cacheConfiguration.setOnheapCacheEnabled(Boolean.valueOf(properties.getProperty("ignite.cache.onHeapCacheEnabled" , "true")));
        // Zero means no pause between rebalance batches when nodes join or leave.
        cacheConfiguration.setRebalanceThrottle(0);

        igniteConfiguration.setCacheConfiguration(cacheConfiguration);

        return igniteConfiguration;
    }

    private TcpCommunicationSpi initCommunicationSpi(int port) {
        TcpCommunicationSpi tcpCommunicationSpi = new TcpCommunicationSpi();
        tcpCommunicationSpi.setLocalPort(port);
        return tcpCommunicationSpi;
    }

    private DiscoverySpi initTcpDiscoverySpi(int port , String cacheAddresses , int localPortRange) {
        TcpDiscoverySpi tcpDiscoverySpi = new TcpDiscoverySpi();
        // IP finder logic
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        // The whole property value becomes a single list entry; this code does not split it on
        // commas.
        ipFinder.setAddresses(Arrays.asList(cacheAddresses));
        tcpDiscoverySpi.setIpFinder(ipFinder);
        tcpDiscoverySpi.setLocalPort(port);
        tcpDiscoverySpi.setLocalPortRange(localPortRange);
        return tcpDiscoverySpi;
    }

    /**
     * An SSL factory is set only when the flag is true and both the key store path and its
     * password are non-empty; in every other case the configuration is left without one.
     */
    private void configureSecureTransport(IgniteConfiguration igniteConfiguration) {
        String encryptEnabled = properties.getProperty("ignite.encryption.enabled" , "false");
        String keyStoreFilePath = properties.getProperty("ignite.keyStoreFilePath");
        String keyStorePassword = properties.getProperty("ignite.keyStorePassword");
        String keyStoreType = properties.getProperty("ignite.keyStoreType");
        String keyAlgorithm = properties.getProperty("ignite.keyAlgorithm");
        String trustStoreFilePath = properties.getProperty("ignite.trustStoreFilePath");
        String trustStorePassword = properties.getProperty("ignite.trustStorePassword");
        String trustStoreType = properties.getProperty("ignite.trustStoreType");
        String protocol = properties.getProperty("ignite.protocol");

        // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
        // leaves encryption off.
        if (encryptEnabled != null && !"".equals(encryptEnabled) && Boolean.valueOf(encryptEnabled)) {
            if (keyStoreFilePath != null && !"".equals(keyStoreFilePath) && keyStorePassword != null && !"".equals(keyStorePassword)) {
                SslContextFactory sslContextFactory = new SslContextFactory();
                sslContextFactory.setKeyStoreFilePath(keyStoreFilePath);
                sslContextFactory.setKeyStorePassword(keyStorePassword.toCharArray());
                // If either the trust store path or its password is missing, the factory gets the
                // JVM default trust managers instead.
                if (trustStoreFilePath == null || "".equals(trustStoreFilePath) || trustStorePassword == null || "".equals(trustStorePassword)) {
                    // No trust store configured: verify peers against the platform's default trust store
                    try {
                        sslContextFactory.setTrustManagers(defaultTrustManagers());
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException("Unable to initialize default trust managers", e);
                    }
                } else {
                    // Verify peers against the configured trust store
                    sslContextFactory.setTrustStoreFilePath(trustStoreFilePath);
                    sslContextFactory.setTrustStorePassword(trustStorePassword.toCharArray());

                }
                // Each optional setting is applied only when non-empty; otherwise the factory
                // keeps its own default.
                if (keyAlgorithm != null && !"".equals(keyAlgorithm)) { sslContextFactory.setKeyAlgorithm(keyAlgorithm); }
                if (protocol != null && !"".equals(protocol)) { sslContextFactory.setProtocol(protocol); }
                if (trustStoreType != null && !"".equals(trustStoreType)) { sslContextFactory.setTrustStoreType(trustStoreType); }
                if (keyStoreType != null && !"".equals(keyStoreType)) { sslContextFactory.setKeyStoreType(keyStoreType); }
                igniteConfiguration.setSslContextFactory(sslContextFactory);
            }
        }
    }

    private static TrustManager[] defaultTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that construction happen once even under concurrent calls.
     */
    private static class SingletonIgniteTicketRegistryHolder {
        private final static IgniteTicketRegistry instance = new IgniteTicketRegistry();
    }

    public static IgniteTicketRegistry getInstance() {
        return SingletonIgniteTicketRegistryHolder.instance;
    }

    /**
     * A leading slash makes Class.getResourceAsStream resolve from the classpath root; if that
     * fails, the thread context class loader is tried. The method returns null only when neither
     * one finds the file.
     */
    private synchronized Properties getOrLoadProperties(final String fileName) {
        InputStream inputStream = IgniteTicketRegistry.class.getResourceAsStream(fileName);

        if (inputStream == null) {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        }

        if (inputStream == null) {
            return null;
        }

        try {
            properties.load(inputStream);
        } catch (final IOException e) {
            // A read error is only logged, and the shared map is still returned, possibly partly
            // filled, so the constructor goes on with defaults for missing keys.
            logger.error(e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error("Error while closing " + fileName , e);
            }
        }
        return properties;
    }

    public IgniteCache<String, IgniteProxyGrantingTicketHolder> getProxyCasCache() {
        return proxyCasCache;
    }

    public IgniteMessaging getRemoteMessaging() {
        return remoteMessaging;
    }

    public IgniteSessionMappingStorageImpl getIgniteSessionMappingStorageImpl() {
        // Lazily created since the transient field is not restored on deserialization
        if (this.igniteSessionMappingStorageImpl == null) {
            // Uses the constructor that takes a boolean, not the no-argument one that the single
            // sign-out filter uses.
            this.igniteSessionMappingStorageImpl = new IgniteSessionMappingStorageImpl(true);
        }
        return igniteSessionMappingStorageImpl;
    }

    /**
     * Setting null here makes the next getter call create a fresh storage.
     */
    public void setIgniteSessionMappingStorageImpl(IgniteSessionMappingStorageImpl igniteSessionMappingStorageImpl) {
        this.igniteSessionMappingStorageImpl = igniteSessionMappingStorageImpl;
    }
}
