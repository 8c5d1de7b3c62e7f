/*
 * Stores and retrieves report and upload files in MinIO object storage through an injected
 * MinioClient. At startup it makes sure the private and public buckets exist and seeds placeholder
 * objects in them. Every save method turns its input into bytes or a stream of known length and
 * uploads it with a content type, while the load methods hand back open MinIO streams. An integer
 * bucket id picks the bucket through getBucket, so callers never pass bucket names. Most failures
 * are wrapped in RuntimeException, but the existence check and the startup routine log instead of
 * throwing.
 */
package vfcp.minio;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.MinioException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class MinioFileStorageService {

    /**
     * Injected by Spring and shared by every upload, download and startup call below.
     */
    @Autowired
    private MinioClient minioClient;

    @Value("${MINIO_PUBLIC_BUCKET}")
    String publicBucket;

    /**
     * getBucket returns this bucket for every id other than 1, and it receives the template
     * placeholders at startup.
     */
    @Value("${MINIO_PRIVATE_BUCKET}")
    String privateBucket;

    /**
     * Each entry ends with a slash, so appending ".placeholder" puts the object inside that
     * prefix, e.g. template-upload/.placeholder.
     */
    private final String[] requiredPrefixes = {
            "template-upload/",
            "template-directory/"
    };

    /**
     * Runs once after injection. Each bucket is ensured before its placeholders are written,
     * because putObject into a missing bucket fails. Errors are only logged, so startup continues
     * even when MinIO is unreachable, and a failure part way leaves the later steps undone.
     */
    @PostConstruct
    public void checkRequiredPrivateBuckets() {

        try {
            ensureBucketExists(privateBucket);

            for (String prefix : requiredPrefixes) {
                createBucketWisePreRequisites(privateBucket,prefix+".placeholder");
            }

            ensureBucketExists(publicBucket);
            // The public bucket gets one placeholder at its root, keyed receipts.placeholder.
            createBucketWisePreRequisites(publicBucket,"receipts.placeholder");
            log.info("Initialized required prefixes.");

        } catch (MinioException e) {
            log.error("MinIO error during initialization", e);
        } catch (Exception e) {
            log.error("Could not initialize MinIO storage", e);
        }
    }

    /**
     * Writes an empty object, where size 0 with part size -1 lets the client choose the part size.
     * It runs on every startup and replaces any object already at that key.
     */
    private void createBucketWisePreRequisites(String bucket,String placeholderObject) throws Exception {
       
        minioClient.putObject(
                    PutObjectArgs.builder()
                        .bucket(bucket)
                        .object(placeholderObject)
                        .stream(InputStream.nullInputStream(), 0, -1)
                        .contentType("application/octet-stream")
                        .build()
            );
    }

    /**
     * Creates the bucket only when bucketExists reports it absent, so repeated startups leave an
     * existing bucket untouched.
     */
    private void ensureBucketExists(String name) throws Exception {
        boolean found = minioClient.bucketExists(
                BucketExistsArgs.builder().bucket(name).build()
        );
        if (!found) {
            minioClient.makeBucket(
                    MakeBucketArgs.builder().bucket(name).build()
            );
        }
    }

    /**
     * Serializes the whole PDF into memory first so the upload can declare an exact length. The
     * document is not closed here. A save or upload failure is logged and rethrown as
     * RuntimeException.
     */
    public void savePdfFileInMinIo(String fileName, PDDocument document, int bucketId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            document.save(out);
        } catch (Exception e) {
            log.error("exception in document save: {}", e.getMessage(), e);
            throw new RuntimeException("Unable to save PDF document", e);
        }
        String bucket=getBucket(bucketId);

        byte[] pdfBytes = out.toByteArray();
        try (InputStream inputStream = new ByteArrayInputStream(pdfBytes)) {
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(bucket)
                            .object(fileName)
                            .stream(inputStream, pdfBytes.length, -1)
                            .contentType("application/pdf")
                            .build()
            );
        } catch (Exception e) {
            log.error("Failed to upload '{}' to MinIO bucket '{}'", fileName, bucket, e);
            throw new RuntimeException("Unable to upload file to object storage", e);
        }

        // Reached only after a successful upload, because both failure paths throw before this
        // point.
        try {
            out.close();
        } catch (IOException e) {
            log.error("Failed to close minio output stream",e);
        }
    }

    /**
     * The streaming and in-memory workbook overloads both feed into saveExcelFile, which accepts
     * any Workbook.
     */
    public void saveExcelFileInMinIo(String fileName, SXSSFWorkbook workbook, int bucketId) {
        saveExcelFile(fileName, workbook, bucketId);
    }

    public void saveExcelFileInMinIo(String fileName, XSSFWorkbook workbook, int bucketId) {
        saveExcelFile(fileName, workbook, bucketId);
    }

    /**
     * Both workbook types share this path. A write or upload failure is logged and rethrown to the
     * caller.
     */
    private void saveExcelFile(String fileName, Workbook workbook, int bucketId) {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            // The entire workbook is written into the buffer before upload, so its size is known
            // but the whole file is held in memory at once.
            workbook.write(byteStream);
            byte[] fileBytes = byteStream.toByteArray();

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes)) {
                String bucket=getBucket(bucketId);
                minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(bucket)
                                .object(fileName)
                                .stream(inputStream, fileBytes.length, -1)
                                .contentType("application/vnd.ms-excel")
                                .build()
                );
            }

        } catch (Exception e) {
            log.error("Failed to save Excel file in MinIO: {}", e.getMessage(), e);
            throw new RuntimeException("Unable to upload file to object storage", e);
        }
    }

    /**
     * Bucket id 1 returns publicBucket, and every other value, e.g. 0, 2 or -1, returns
     * privateBucket.
     */
    private String getBucket(int storageId) {
        if(storageId == 1 ){
            return publicBucket;
        } else {
            return privateBucket;
        }
    }

    /**
     * Returns the open MinIO object stream, which the caller must close. Any failure, such as a
     * missing object or bucket, becomes a RuntimeException.
     */
    public InputStream loadObjectAsStream(String objectName,int bucketId) {
        try {
            String bucket=getBucket(bucketId);
            return minioClient.getObject(
                    GetObjectArgs.builder().bucket(bucket).object(objectName).build()
            );

        } catch (Exception e) {
            log.error("Failed to load file: {} as stream", objectName,e);
            throw new RuntimeException("Unable to read file from MinIO");
        }
    }

    /**
     * Any exception from statObject, including a missing object or bucket and connection errors,
     * is logged and reported as false rather than thrown.
     */
    public boolean isObjectExists(String objectName,int bucketId) {
        try {
            String bucket=getBucket(bucketId);
            StatObjectResponse stat = minioClient.statObject(
                    StatObjectArgs.builder().bucket(bucket).object(objectName).build()
            );
            return stat != null;
        } catch (Exception e) {
            log.error("Failed to check if object exists: {}", objectName,e);
            return false;
        }
    }

    /**
     * Streams the upload straight to MinIO without buffering, using the size and content type the
     * multipart file reports. Failures are rethrown wrapped but not logged.
     */
    public void saveMultipartFile(MultipartFile file, String key,int bucketId) {
        String bucket=getBucket(bucketId);
        try  {
            try (InputStream inputStream = file.getInputStream()) {
                minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(bucket)
                                .object(key)
                                .stream(inputStream, file.getSize(), -1)
                                .contentType(file.getContentType())
                                .build()
                );
            }
        } catch (Exception e) {
            throw new RuntimeException("MinIO file upload failed: ", e);
        }
    }

    /**
     * Wraps the open MinIO stream in a Resource that can be read once, and whoever consumes it
     * closes the stream.
     */
    public Resource loadObjectAsResource(String objectName,int bucketId){
        String bucket=getBucket(bucketId);
        log.info("Loading object from bucket '{}': {}", bucket,objectName);
        try {
            InputStream stream = minioClient.getObject(
                    GetObjectArgs.builder().bucket(bucket).object(objectName).build()
            );
            return new InputStreamResource(stream);
        } catch (Exception e) {
            log.error("File download failed: {}", e.getMessage());
            throw new RuntimeException("File not found");
        }
    }

    public ReadableWorkbook readExcelFromMinio(String fileKey,int bucketId) {

        String bucket=getBucket(bucketId);
        // The object stream is closed when the try block exits, after ReadableWorkbook has been
        // built from it.
        try (InputStream is = minioClient.getObject(
                GetObjectArgs.builder()
                        .bucket(bucket)
                        .object(fileKey)
                        .build()
        )) {
            return new ReadableWorkbook(is);
        } catch (Exception e) {
            throw new RuntimeException("Error reading Excel file from MinIO", e);
        }
    }

    /**
     * Uploads the bytes already written to the caller's buffer, leaves that buffer open, and
     * passes the content type through as given.
     */
    public  void saveGenericFileInMinIo(String fileName, ByteArrayOutputStream out,String contentType,int bucketId) {

        String bucket=getBucket(bucketId);
        byte[] contentBytes = out.toByteArray();
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(contentBytes)) {
                minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(bucket)
                                .object(fileName)
                                .stream(inputStream, contentBytes.length, -1)
                                .contentType(contentType)
                                .build()
                );
        } catch (Exception e) {
            log.error("Failed to upload '{}' to MinIO bucket '{}'", fileName, bucket, e);
            throw new RuntimeException("Unable to upload file to object storage", e);
        }
    }
}
