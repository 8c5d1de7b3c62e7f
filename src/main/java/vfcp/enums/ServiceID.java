/*
 * Maps the service identifiers "admin" and "biller" to enum constants, and back by exact,
 * case-sensitive string match.
 */
package vfcp.enums;

import java.util.Arrays;

public enum ServiceID {
    ADMIN("admin"),
    BILLER("biller");

    public final String value;

    ServiceID(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Any other string, including null or a different case, throws IllegalArgumentException.
     */
    public static ServiceID fromString(String value) {
        return Arrays.stream(ServiceID.values())
                .filter(serviceID -> serviceID.value.equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid ServiceID: " + value));
    }

}
