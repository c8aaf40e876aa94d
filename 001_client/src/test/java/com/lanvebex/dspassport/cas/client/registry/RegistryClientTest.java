package com.lanvebex.dspassport.cas.client.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.stubs.StubServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegistryClientTest {

    private static final int PORT = 18090;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static StubServer stub;
    private final RegistryClient client = RegistryClient.getInstance();

    @BeforeAll
    static void startStandIn() throws Exception {
        stub = new StubServer(PORT).start();
    }

    @AfterAll
    static void stopStandIn() {
        stub.stop();
    }

    @BeforeEach
    void freshClient() {
        client.clearCache();
        client.getRequester().getBreaker().reset();
    }

    /**
     * Sets the URL first because the lookup that follows is made against the URL the client holds.
     * It then asks, without authentication, for the tenant's 3DPassport URL.
     */
    private String passportUrl(String serverUrl, String tenant) throws RegistryClientException {
        client.setUrl(serverUrl);
        return client.getServicesByPlatformNoAuth(tenant, "3DPassport").getServiceUrl(tenant, "3DPassport");
    }

    @Test
    void registryUrl() throws Exception {
        assertEquals(BASE + "/cas-r1132", passportUrl(BASE + "/registry", "R1132"));
    }

    @Test
    void appsUrlWithAndWithoutAHealthyRegistry() throws Exception {
        assertEquals(BASE + "/cas-r2024", passportUrl(BASE + "/apps/3dcompass", "R2024"));
        // The cache is cleared so that the second answer has to come from the URL without a
        // healthy registry, not from what the first lookup stored.
        client.clearCache();
        assertEquals(BASE + "/cas-r2024", passportUrl(BASE + "/noregistry/apps/3dcompass", "R2024"));
    }

    @Test
    void onPremiseUrl() throws Exception {
        assertEquals(BASE + "/cas-r1132", passportUrl(BASE + "/r1132-space/3DSpace", "R1132"));
    }

    @Test
    void servicesOfTheUserOfATicketFrom3DCompass() throws Exception {
        URL login = new URL(BASE + "/cas/login?username=bob&service=http%3A%2F%2Fapp");
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) login.openConnection();
        connection.setInstanceFollowRedirects(false);
        String ticket = connection.getHeaderField("Location").replaceAll(".*ticket=", "");
        client.setUrl(BASE + "/apps/3dcompass");
        PlatformsDTO platforms = client.getServices("bob", ticket);
        assertEquals(2, platforms.getPlatforms().size());
        assertEquals(BASE + "/r2024-swym/3dswym", platforms.getServiceUrl("R2024", "swym"));
        // An unknown user with an unknown ticket must fail rather than give an empty list.
        assertThrows(RegistryClientException.class, () -> client.getServices("eve", "ST-unknown"));
    }

    @Test
    void unknownTenantOrServiceIsAnError() {
        assertThrows(RegistryClientException.class, () -> passportUrl(BASE + "/registry", "R9999"));
        assertThrows(RegistryClientException.class, () -> passportUrl(BASE + "/noregistry/apps/3dcompass", "R9999"));
        client.setUrl(BASE + "/registry");
        // R1132 resolves for 3DPassport, but asking for 3DSwym under it must fail, so an unknown
        // service is an error as well.
        assertThrows(RegistryClientException.class, () -> client.getServicesByPlatformNoAuth("R1132", "3DSwym"));
    }

    @Test
    void downServerOpensTheCircuitBreaker() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a local port on which nothing
        // listens, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RegistryClientException error = assertThrows(RegistryClientException.class,
                () -> passportUrl("http://127.0.0.1:" + closedPort + "/3DSpace", "R1132"));
        // The first failure's message must name the circuit breaker. The second call, to another
        // path on the same port, must fail too.
        assertTrue(error.getMessage().contains("Circuit Breaker"), error.getMessage());
        assertThrows(RegistryClientException.class, () -> passportUrl("http://127.0.0.1:" + closedPort + "/registry", "R1132"));
    }
}
