/*
 * Builds the one MinioClient bean from the MINIO_URL, MINIO_ACCESS_KEY and MINIO_SECRET_KEY
 * properties; the storage tests inject this same client to inspect buckets directly.
 */
package vfcp.minio;

import io.minio.MinioClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MinioConfig {

    /**
     * No placeholder has a default, so startup fails if any of the three properties is unset.
     */
    @Bean
    public MinioClient minioClient(@Value("${MINIO_URL}") String url,
                                   @Value("${MINIO_ACCESS_KEY}") String accessKey,
                                   @Value("${MINIO_SECRET_KEY}") String secretKey) {
        return MinioClient.builder()
                .endpoint(url)
                .credentials(accessKey, secretKey)
                .build();
    }
}
