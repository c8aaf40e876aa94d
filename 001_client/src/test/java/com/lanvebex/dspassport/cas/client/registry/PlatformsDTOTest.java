/*
 * Tests service lookup in a PlatformsDTO built from registry JSON keyed by platform id, then by
 * service name: ids and names match ignoring case, and a missing platform or service raises
 * RegistryClientException.
 */
package com.lanvebex.dspassport.cas.client.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlatformsDTOTest {

    private final PlatformsDTO platforms = new PlatformsDTO(
            "{\"R1132\":{\"3DPassport\":{\"url\":\"https://r1132-iam.example.com/cas\"},"
            + "\"3DSpace\":{\"url\":\"https://r1132-space.example.com/3dspace\"},"
            + "\"Custom\":{\"url\":\"https://r1132-custom.example.com\"}}}");

    @Test
    void servicesAreFoundByNameOrLegacyIdIgnoringCase() throws Exception {
        assertEquals("https://r1132-iam.example.com/cas", platforms.getServiceUrl("r1132", "3dpassport"));
        // "space" equals no name in the JSON yet still finds 3DSpace, so lookups also accept a
        // short legacy id.
        assertEquals("https://r1132-space.example.com/3dspace", platforms.getServiceUrl("R1132", "space"));
        assertEquals("https://r1132-custom.example.com", platforms.getServiceUrl("R1132", "CUSTOM"));

        // findService returns a PlatformsDTO narrowed to the one platform and its one matching
        // service, whose dump includes ServiceDTO's url line.
        PlatformsDTO found = platforms.findService("r1132", "space");
        assertEquals(1, found.getPlatforms().get(0).getServices().size());
        assertEquals("3DSpace", found.getPlatforms().get(0).getServices().get(0).getName());
        assertTrue(found.dump().contains("Service url : https://r1132-space.example.com/3dspace"));
    }

    @Test
    void missingServiceOrPlatformIsAnError() {
        // An unknown service on a known platform and an unknown platform both throw, from
        // getServiceUrl and findService alike.
        assertThrows(RegistryClientException.class, () -> platforms.getServiceUrl("R1132", "3dswym"));
        assertThrows(RegistryClientException.class, () -> platforms.getServiceUrl("R9999", "3dpassport"));
        assertThrows(RegistryClientException.class, () -> platforms.findService("R1132", "3dswym"));
        assertThrows(RegistryClientException.class, () -> platforms.findService("R9999", "space"));
    }
}
