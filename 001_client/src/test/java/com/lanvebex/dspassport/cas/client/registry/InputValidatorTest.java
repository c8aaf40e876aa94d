/*
 * Tests the argument checks of InputValidator: a user and ticket pair, a list of strings and a
 * PlatformsDTO each throw InputException when incomplete.
 */
package com.lanvebex.dspassport.cas.client.registry;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.dspassport.cas.client.registry.exceptions.InputException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class InputValidatorTest {

    @Test
    void userAndTicketMustBothBeGiven() {
        assertDoesNotThrow(() -> InputValidator.check("alice", "ST-1"));
        // A blank user is refused, and the message must not echo the ticket, since a service
        // ticket is a credential.
        InputException noUser = assertThrows(InputException.class, () -> InputValidator.check(" ", "ST-1"));
        assertFalse(noUser.getMessage().contains("ST-1"), "the ticket, a credential, is not told");
        assertThrows(InputException.class, () -> InputValidator.check("alice", null));
    }

    @Test
    void everyElementMustBeGiven() {
        assertDoesNotThrow(() -> InputValidator.check(Arrays.asList("R1132", "3dpassport")));
        // An empty string fails just as null does, so each element is checked for content and not
        // only for presence.
        assertThrows(InputException.class, () -> InputValidator.check(Arrays.asList("R1132", "")));
        assertThrows(InputException.class, () -> InputValidator.check(Collections.singletonList((String) null)));
    }

    @Test
    void platformsMustHoldPlatformsWithCodeZero() {
        assertDoesNotThrow(() -> InputValidator.check(new PlatformsDTO("{\"R1\":{\"3DSpace\":{\"url\":\"u\"}}}")));
        assertThrows(InputException.class, () -> InputValidator.check((PlatformsDTO) null));
        // JSON holding no platform is refused.
        assertThrows(InputException.class, () -> InputValidator.check(new PlatformsDTO("{}")));
        PlatformsDTO failed = new PlatformsDTO("{\"R1\":{\"3DSpace\":{\"url\":\"u\"}}}");
        // Any code other than zero is refused, even when the platforms are present.
        failed.setCode(1);
        assertThrows(InputException.class, () -> InputValidator.check(failed));
    }
}
