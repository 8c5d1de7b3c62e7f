/*
 * Integration tests for MinioFileStorageService that boot the full Spring context against a
 * running object store. Each test saves through the service, then checks the result with the raw
 * MinioClient or the service's load methods: bytes, PDF page count, first spreadsheet cell and
 * stored content type. Objects go under a random per-instance prefix. Bucket ids are plain ints: 1
 * selects the public bucket, while 0 and 2 both select the private one, as the last test shows.
 */
package vfcp.minio;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against the S3 stand-in of stubs/minio, which .ci/run starts. */
@SpringBootTest
class MinioFileStorageServiceTest {

    @Autowired
    MinioFileStorageService service;

    @Autowired
    MinioClient minioClient;

    @Value("${MINIO_PUBLIC_BUCKET}")
    String publicBucket;

    @Value("${MINIO_PRIVATE_BUCKET}")
    String privateBucket;

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so each test writes
     * keys such as "<uuid>/r.pdf" that do not clash with other tests or earlier runs on the shared
     * buckets.
     */
    private final String prefix = UUID.randomUUID() + "/";

    /**
     * Asks the raw client for the stored Content-Type, so the check does not go through the
     * service code under test.
     */
    private String contentType(String bucket, String object) throws Exception {
        return minioClient.statObject(StatObjectArgs.builder().bucket(bucket).object(object).build()).contentType();
    }

    @Test
    void startUpCreatesBucketsAndPlaceholders() throws Exception {
        assertTrue(minioClient.bucketExists(BucketExistsArgs.builder().bucket(privateBucket).build()));
        assertTrue(minioClient.bucketExists(BucketExistsArgs.builder().bucket(publicBucket).build()));
        // The two template placeholders must already sit in the private bucket (id 2), and the
        // receipts placeholder in the public one (id 1).
        assertTrue(service.isObjectExists("template-upload/.placeholder", 2));
        assertTrue(service.isObjectExists("template-directory/.placeholder", 2));
        assertTrue(service.isObjectExists("receipts.placeholder", 1));
    }

    @Test
    void savedPdfLoadsWithItsPages() throws Exception {
        // The document stays open until after the save, because saving writes its pages out.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            service.savePdfFileInMinIo(prefix + "r.pdf", document, 2);
        }
        assertEquals("application/pdf", contentType(privateBucket, prefix + "r.pdf"));
        try (InputStream in = service.loadObjectAsStream(prefix + "r.pdf", 2);
             PDDocument loaded = PDDocument.load(in)) {
            assertEquals(2, loaded.getNumberOfPages());
        }

        // A document closed before saving must make the save throw a RuntimeException and leave no
        // object behind under its key.
        PDDocument closed = new PDDocument();
        closed.close();
        assertThrows(RuntimeException.class, () -> service.savePdfFileInMinIo(prefix + "closed.pdf", closed, 2));
        assertFalse(service.isObjectExists(prefix + "closed.pdf", 2));
    }

    @Test
    void savedWorkbooksReadBack() throws Exception {
        XSSFWorkbook xssf = new XSSFWorkbook();
        xssf.createSheet("s").createRow(0).createCell(0).setCellValue("from xssf");
        service.saveExcelFileInMinIo(prefix + "x.xlsx", xssf, 2);
        // The streaming workbook exercises the same save method with a second POI workbook type.
        SXSSFWorkbook sxssf = new SXSSFWorkbook();
        sxssf.createSheet("s").createRow(0).createCell(0).setCellValue("from sxssf");
        service.saveExcelFileInMinIo(prefix + "s.xlsx", sxssf, 2);
        // Removes the temporary files the streaming workbook spills rows into; this must come
        // after the save, which reads those rows.
        sxssf.dispose();

        // Reads back with the fastexcel reader rather than POI, so the stored bytes must form a
        // valid xlsx file on their own.
        assertEquals("from xssf", firstCell(service.readExcelFromMinio(prefix + "x.xlsx", 2)));
        assertEquals("from sxssf", firstCell(service.readExcelFromMinio(prefix + "s.xlsx", 2)));

        xssf.close();
        // Saving a workbook that is already closed must fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> service.saveExcelFileInMinIo(prefix + "closed.xlsx", xssf, 2));
    }

    private String firstCell(ReadableWorkbook workbook) throws Exception {
        // Closes the reader after taking the text of row 0, cell 0 of the first sheet; read()
        // loads every row of that sheet.
        try (workbook) {
            return workbook.getFirstSheet().read().get(0).getCellText(0);
        }
    }

    @Test
    void multipartAndGenericFilesKeepBytesAndContentType() throws Exception {
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
        // The multipart file's declared type "text/plain" must be carried onto the stored object.
        service.saveMultipartFile(new MockMultipartFile("file", "h.txt", "text/plain", text), prefix + "h.txt", 2);
        assertEquals("text/plain", contentType(privateBucket, prefix + "h.txt"));
        try (InputStream in = service.loadObjectAsResource(prefix + "h.txt", 2).getInputStream()) {
            assertArrayEquals(text, in.readAllBytes());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("a,b".getBytes(StandardCharsets.UTF_8));
        // The generic save takes the content type as an argument, and the object must hold exactly
        // the stream's bytes, here the three bytes of "a,b".
        service.saveGenericFileInMinIo(prefix + "g.csv", out, "text/csv", 2);
        assertEquals("text/csv", contentType(privateBucket, prefix + "g.csv"));
        try (InputStream in = service.loadObjectAsResource(prefix + "g.csv", 2).getInputStream()) {
            assertArrayEquals(out.toByteArray(), in.readAllBytes());
        }
    }

    @Test
    void missingObjectsAreReported() {
        // An empty stream still creates a zero-byte object, which must count as existing.
        service.saveGenericFileInMinIo(prefix + "there", new ByteArrayOutputStream(), "text/plain", 2);
        assertTrue(service.isObjectExists(prefix + "there", 2));
        assertFalse(service.isObjectExists(prefix + "missing", 2));
        // Both load methods throw on a missing key instead of returning null or an empty result.
        assertThrows(RuntimeException.class, () -> service.loadObjectAsStream(prefix + "missing", 2));
        assertThrows(RuntimeException.class, () -> service.loadObjectAsResource(prefix + "missing", 2));
    }

    @Test
    void bucketIdOneIsPublicAndOthersPrivate() throws Exception {
        service.saveGenericFileInMinIo(prefix + "pub", new ByteArrayOutputStream(), "text/plain", 1);
        service.saveGenericFileInMinIo(prefix + "priv", new ByteArrayOutputStream(), "text/plain", 0);
        assertEquals("text/plain", contentType(publicBucket, prefix + "pub"));
        assertEquals("text/plain", contentType(privateBucket, prefix + "priv"));
        // Each object is found only in the bucket it was written to, so bucket ids 0 and 1 do not
        // overlap.
        assertFalse(service.isObjectExists(prefix + "pub", 0));
        assertFalse(service.isObjectExists(prefix + "priv", 1));
    }
}
