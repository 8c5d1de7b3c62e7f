/*
 * Checks that object keys are built from a "<service>-reports" folder, then the service name, then
 * the file name.
 */
package vfcp.minio;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MinIoObjectKeyMapperTest {

    @Test
    void adminAndOtherServicesGetTheirOwnPrefixes() {
        assertEquals("admin-reports/admin/r.pdf", MinIoObjectKeyMapper.getPrepareObjectKey("r.pdf", "admin"));
        // A second service checks that the prefix follows the given service name rather than
        // always using admin.
        assertEquals("biller-reports/biller/r.pdf", MinIoObjectKeyMapper.getPrepareObjectKey("r.pdf", "biller"));
    }
}
