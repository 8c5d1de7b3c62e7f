/*
 * Checks that ServiceID.fromString accepts exact values: lowercase "biller" maps to BILLER, while
 * "ADMIN" and null both throw IllegalArgumentException.
 */
package vfcp.enums;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServiceIDTest {

    @Test
    void fromStringMatchesExactValuesOnly() {
        assertEquals(ServiceID.BILLER, ServiceID.fromString("biller"));
        assertThrows(IllegalArgumentException.class, () -> ServiceID.fromString("ADMIN"));
        assertThrows(IllegalArgumentException.class, () -> ServiceID.fromString(null));
    }
}
