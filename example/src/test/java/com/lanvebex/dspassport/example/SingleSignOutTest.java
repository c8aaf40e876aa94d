/*
 * Checks that a CAS logout ends the app session in two ways. The first test logs out through the
 * CAS logout page on one node. The second test posts a SAML LogoutRequest to a second app node,
 * started as a separate JVM on port 8081, and expects the session held by this node to end. It
 * checks that the Ignite cluster has two members before the logout.
 */
package com.lanvebex.dspassport.example;

import static com.lanvebex.dspassport.example.ExampleWebApp.APP;
import static com.lanvebex.dspassport.example.ExampleWebApp.CAS;
import static com.lanvebex.dspassport.example.ExampleWebApp.encode;
import static com.lanvebex.dspassport.example.ExampleWebApp.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dspassport.example.ExampleWebApp.Browser;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;

class SingleSignOutTest extends ExampleWebAppTest {

    /**
     * Any exception counts as not answering, so the start-up wait can keep polling a node that is
     * still booting.
     */
    private static boolean answers(String url) {
        try {
            return new Browser().get(url).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A 302 from /app/hello means the app sent the browser back to log in.
     */
    private static boolean loggedOut(Browser browser) throws Exception {
        return browser.get(APP + "/app/hello").statusCode() == 302;
    }

    @Test
    void casLogoutEndsTheSessionOfThisNode() throws Exception {
        ExampleWebApp.start(Map.of());
        Browser browser = new Browser();
        assertTrue(browser.browse(APP + "/app/hello", "alice").body().startsWith("user: alice\n"));
        assertEquals("Logged out alice", browser.get(CAS + "/cas/logout").body());
        assertTrue(loggedOut(browser));
    }

    @Test
    void logoutRequestPostedToTheOtherNodeEndsTheSessionOfThisNode() throws Exception {
        ExampleWebApp.start(Map.of());
        // Starts node B with the same java binary, JVM arguments and class path as this test,
        // passing 8081 as the only program argument to ExampleWebApp's main.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ExampleWebApp.class.getName(), "8081"));
        Process nodeB = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/node-b.log")).start();
        try {
            // Polls node B's public page up to 120 times, half a second apart, which is about 60
            // seconds. The cluster-size assertion then fails if node B never joined.
            for (int i = 0; i < 120 && !answers("http://127.0.0.1:8081/app/public/info"); i++) {
                Thread.sleep(500);
            }
            assertEquals(2, Ignition.ignite("IgniteCASConfiguration").cluster().nodes().size(), "node B joined");

            Browser browser = new Browser();
            // The inner get gives the CAS login URL, and username=alice logs in there. The outer
            // redirect is the return to the app carrying the service ticket.
            String withTicket = location(browser.get(location(browser.get(APP + "/app/hello")) + "&username=alice"));
            assertTrue(browser.browse(withTicket, "alice").body().startsWith("user: alice\n"));

            // The SessionIndex is the service ticket cut from that URL, as the stub's back-channel
            // logout sends it.
            String logoutRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-1\" "
                    + "Version=\"2.0\"><samlp:SessionIndex>" + withTicket.replaceAll(".*ticket=", "")
                    + "</samlp:SessionIndex></samlp:LogoutRequest>";
            // Posted to node B, which never served this browser.
            assertEquals(200, new Browser().post("http://127.0.0.1:8081/app/hello", "application/x-www-form-urlencoded",
                    "logoutRequest=" + encode(logoutRequest)).statusCode());
            // Polls up to 50 times, 200 ms apart, giving the logout about 10 seconds to reach node
            // A.
            for (int i = 0; i < 50 && !loggedOut(browser); i++) {
                Thread.sleep(200);
            }
            assertTrue(loggedOut(browser), "session of node A ended");
        } finally {
            // Runs even when an assertion fails, and waits for node B's process to end.
            nodeB.destroy();
            nodeB.waitFor();
        }
    }
}
