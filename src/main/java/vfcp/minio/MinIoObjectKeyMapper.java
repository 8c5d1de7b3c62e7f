/*
 * Builds a storage key from a service id and a file name.
 */
package vfcp.minio;

import org.jetbrains.annotations.NotNull;

import vfcp.enums.ServiceID;

public class MinIoObjectKeyMapper {

    @NotNull
    public static String getPrepareObjectKey(String fileName, String serviceId) {
        // Only an exact "admin" picks the admin prefixes and any other id gets the biller ones, so
        // "admin" with report.pdf gives admin-reports/admin/report.pdf.
        String bucketNamePrefix = serviceId.equals(ServiceID.ADMIN.getValue())?"admin-reports":"biller-reports";
        String objectPrefix = serviceId.equals(ServiceID.ADMIN.getValue())?"admin":"biller"; 
        return bucketNamePrefix+"/"+objectPrefix+"/"+fileName;
    }

    
}
