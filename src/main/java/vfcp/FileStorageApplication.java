/*
 * Spring Boot entry point; its component scan covers package vfcp and its subpackages, including
 * the MinIO configuration.
 */
package vfcp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FileStorageApplication {

    public static void main(String[] args) {
        SpringApplication.run(FileStorageApplication.class, args);
    }
}
