package com.lanvebex.dspassport.cas.client.validation;

import com.lanvebex.dspassport.cas.client.util.IgniteTicketRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteMessaging;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session mapping storage of single sign-out across an Ignite cluster: a logout request for a session that this
 * node does not hold is sent on to the other nodes, and the node that holds it logs it out.
 * The maps are shared by every instance of this JVM.
 */
public final class IgniteSessionMappingStorageImpl implements SessionMappingStorage {

    /** Topic of the mapping ids sent to the other nodes. */
    public static final String REMOVE_SESSION_BY_MAPPING_ID_TOPIC = "SingleLogOut.removeSessionByMappingId";

    /** Mapping id (service ticket) to session. */
    private static final Map<String, HttpSession> MANAGED_SESSIONS = new ConcurrentHashMap<String, HttpSession>();

    /** Session id to mapping id. */
    private static final Map<String, String> ID_TO_SESSION_KEY_MAPPING = new ConcurrentHashMap<String, String>();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Whether this instance serves the mapping ids that other nodes sent. */
    private final boolean servesMessages;

    public IgniteSessionMappingStorageImpl() {
        this(false);
    }

    /**
     * Starts the ticket registry, so that this node joins the cluster.
     *
     * @param servesMessages true for the instance that serves the mapping ids sent by other nodes
     */
    public IgniteSessionMappingStorageImpl(final boolean servesMessages) {
        this.servesMessages = servesMessages;
        IgniteTicketRegistry.getInstance();
    }

    public void addSessionById(final String mappingId, final HttpSession session) {
        ID_TO_SESSION_KEY_MAPPING.put(session.getId(), mappingId);
        MANAGED_SESSIONS.put(mappingId, session);
    }

    public void removeBySessionById(final String sessionId) {
        final String mappingId = ID_TO_SESSION_KEY_MAPPING.remove(sessionId);
        if (mappingId != null) {
            MANAGED_SESSIONS.remove(mappingId);
        }
    }

    public HttpSession removeSessionByMappingId(final String mappingId) {
        final HttpSession session = MANAGED_SESSIONS.remove(mappingId);
        if (session != null) {
            ID_TO_SESSION_KEY_MAPPING.remove(session.getId());
            if (this.servesMessages) {
                // the message listener drops the returned session: log it out here
                try {
                    session.invalidate();
                } catch (final IllegalStateException e) {
                    logger.debug("Session of mapping id {} already invalidated", mappingId);
                }
            }
            return session;
        }

        final IgniteMessaging remoteMessaging = IgniteTicketRegistry.getInstance().getRemoteMessaging();
        if (!this.servesMessages && remoteMessaging != null) {
            try {
                remoteMessaging.send(REMOVE_SESSION_BY_MAPPING_ID_TOPIC, mappingId);
                logger.debug("Mapping id {} not held here, sent to the other nodes", mappingId);
            } catch (final IgniteException e) {
                logger.warn("Mapping id {} could not be sent to the other nodes: {}", mappingId, e.getMessage());
            }
        }
        return null;
    }
}
