/*
 * The tests share one service from getInstance(), set up once before any test. They check results
 * in three ways: through the returned records, through lookups such as findById, and by reading
 * the stored file from disk via getAbsoluteFileName. Asynchronous jobs are awaited by polling
 * their status object every 50 ms for at most 200 rounds, about 10 s. Tests that need a current
 * request bind a mock one, and unbindRequest clears it after each test.
 */
package d1.duoxian.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import d1.duoxian.storage.model.FileForm;
import d1.duoxian.storage.model.FileUploadRecordPage;
import d1.duoxian.storage.model.FileUploadResult;
import d1.duoxian.storage.model.FileUploadResultFindVm;
import d1.duoxian.storage.model.FileUploadStatus;
import d1.duoxian.storage.model.ImageBase64FileForm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * Runs each job through StorageService as a caller joins it. The H2 database under data/ outlives
 * a run, so every test names its files uniquely.
 */
class StorageServiceTest {

    /**
     * Static, so every test works against the same instance and database.
     */
    private static StorageService service;

    @BeforeAll
    static void init() {
        service = StorageService.getInstance();
        // Runs once for the whole class, with null as in the example application.
        service.initDbService(null);
    }

    @AfterEach
    void unbindRequest() {
        // Without this reset, a request bound by one test would stay on the thread for the next.
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Names, tags and directories built from this cannot clash with records left by earlier runs.
     */
    private static String unique() {
        return MyUtils.generate32Id();
    }

    private static MockMultipartFile file(String name, byte[] content) {
        // The content type is left null, so the service has only the bytes and the original name
        // to go by.
        return new MockMultipartFile("file", name, null, content);
    }

    private static MockMultipartFile text(String name, String content) {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank image encoded as real PNG bytes, so type detection and thumbnail scaling work on
        // true image content.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static File stored(String name) {
        // Maps a stored name to its absolute path under the storage root.
        return new File(service.getAbsoluteFileName(name));
    }

    @Test
    void saveStoresTheFileUnderItsIdAndRecordsMd5AndType() throws Exception {
        byte[] png = png(4, 4);
        FileUploadResult result = service.save(file("a.png", png));
        assertEquals(result.getId() + ".png", result.getName());
        assertArrayEquals(png, Files.readAllBytes(stored(result.getName()).toPath()));
        FileUploadResult found = service.findById(result.getId());
        assertEquals(DigestUtils.md5DigestAsHex(png), found.getMd5());
        assertEquals("png", found.getType());

        // A given id names the file; the content's type, here one that init() registers, wins over
        // the extension.
        String id = unique();
        result = service.save(text("b.txt", "[url]x"), id);
        assertEquals(id + ".txt", result.getName());
        assertTrue(stored(result.getName()).exists());
        assertEquals("csv", service.findById(id).getType());
    }

    @Test
    void saveWithPathAndNameAndWithFullName() throws Exception {
        String dir = unique();
        FileUploadResult result = service.saveWithPathAndName(text("orig.txt", "one"), dir, "a.txt");
        // The stored name is dir, then File.separator, then the given name.
        assertEquals(dir + File.separator + "a.txt", result.getName());
        assertEquals("one", new String(Files.readAllBytes(stored(result.getName()).toPath()), StandardCharsets.UTF_8));

        // With name null, the upload's original file name is kept inside dir.
        result = service.saveWithPathAndName(text("orig.txt", "two"), dir, null);
        assertEquals(dir + File.separator + "orig.txt", result.getName());

        // Forward slashes in a full name create nested directories under the root.
        result = service.saveWithFullName(text("orig.txt", "three"), dir + "/sub/b.txt");
        assertTrue(stored(dir + "/sub/b.txt").exists());
        assertEquals(result.getId(), service.findByName(dir + "/sub/b.txt").get(0).getId());
    }

    @Test
    void saveFileForm() throws Exception {
        FileForm form = new FileForm();
        form.setFile(text("c.txt", "hello"));
        form.setName(unique() + "/form.txt");
        form.setTag("form-tag");
        // "txt" is listed and "5" equals the 5 bytes of "hello", so both checks pass right at the
        // limit.
        form.setTypes("txt,png");
        form.setMaxLength("5");
        form.setMd5(DigestUtils.md5DigestAsHex("hello".getBytes(StandardCharsets.UTF_8)));
        FileUploadResult result = service.save(form);
        assertTrue(stored(form.getName()).exists());
        FileUploadResult found = service.findById(result.getId());
        assertEquals(form.getName(), found.getName());
        assertEquals("form-tag", found.getTag());
        assertEquals("txt", found.getType());
        assertEquals(form.getMd5(), found.getMd5());
    }

    @Test
    void saveBase64Image() throws Exception {
        byte[] png = png(3, 3);
        ImageBase64FileForm form = new ImageBase64FileForm();
        form.setBase64(Base64.getEncoder().encodeToString(png));
        form.setName(unique() + "/img.png");
        FileUploadResult result = service.save(form);
        assertArrayEquals(png, Files.readAllBytes(stored(form.getName()).toPath()));
        FileUploadResult found = service.findById(result.getId());
        // The record's length is the decoded byte count, although the Base64 constructor leaves it
        // at 0.
        assertEquals(png.length, found.getLength());
        // Upper case, from the Base64 prefix, unlike the "png" read from a multipart's bytes.
        assertEquals("PNG", found.getType());
    }

    @Test
    void saveAsyncReportsProgressUntilStored() throws Exception {
        byte[] content = new byte[20000];
        String id = service.saveAsync(file("async.bin", content));
        // The loop below keeps reading this same object, so its fields change under this
        // reference.
        FileUploadStatus status = service.uploadStatus(id);
        for (int i = 0; i < 200 && status.getStatus() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, status.getStatus());
        assertEquals(content.length, status.getUploadedLength());
        assertEquals(content.length, service.findById(id).getLength());
        assertTrue(stored(id + ".bin").exists());
        // An upload's id is no download status.
        assertNull(service.downloadStatus(id));

        // The container deletes a multipart's temp file once the request returns; here the
        // upload's thread gets to read only after that.
        File temp = File.createTempFile("upload", ".bin");
        Files.write(temp.toPath(), content);
        CountDownLatch requestEnded = new CountDownLatch(1);
        Thread requestThread = Thread.currentThread();
        // On any thread other than this one, getInputStream waits until the request has ended, by
        // which time the temp file is gone. Success below therefore shows that saveAsync opens or
        // copies the content on the calling thread before it returns.
        id = service.saveAsync(new MockMultipartFile("file", "late.bin", null, content) {
            @Override
            public InputStream getInputStream() throws IOException {
                if (Thread.currentThread() != requestThread) {
                    try {
                        requestEnded.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return Files.newInputStream(temp.toPath());
            }
        });
        // Stands for the container removing the multipart's temp file.
        assertTrue(temp.delete());
        requestEnded.countDown();
        status = service.uploadStatus(id);
        for (int i = 0; i < 200 && status.getStatus() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, status.getStatus());
        assertEquals(content.length, stored(id + ".bin").length());
    }

    @Test
    void downloadByIdAndThumbnail() throws Exception {
        // downloadById runs with a request bound to the thread, as it would under a servlet
        // container.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        byte[] png = png(40, 20);
        FileUploadResult result = service.save(file("d.png", png));

        ResponseEntity<Resource> response = service.downloadById(result.getId(), null, null, null);
        assertEquals("image/png", response.getHeaders().getContentType().toString());
        assertTrue(response.getHeaders().getFirst("Content-Disposition").contains(result.getName()));
        assertArrayEquals(png, Files.readAllBytes(response.getBody().getFile().toPath()));

        // A 10x10 box on a 40x20 image: the width limits the scale to 1/4, giving 10x5, and the
        // thumbnail comes back as JPEG.
        response = service.downloadById(result.getId(), "1", "10", "10");
        assertEquals("image/jpeg", response.getHeaders().getContentType().toString());
        BufferedImage thumb = ImageIO.read(response.getBody().getFile());
        assertEquals(10, thumb.getWidth());
        assertEquals(5, thumb.getHeight());
    }

    @Test
    void downloadAsyncStreamsTheFileAndReportsSuccess() throws Exception {
        byte[] content = new byte[20000];
        // A nonzero last byte makes a response that is cut short or zero-filled differ from the
        // content.
        content[19999] = 7;
        FileUploadResult result = service.save(file("e.bin", content));
        MockHttpServletResponse response = new MockHttpServletResponse();
        String statusId = unique();
        // The status is read right after this returns, so the download has finished by then.
        service.downloadAsyncById(result.getId(), statusId, response);
        assertArrayEquals(content, response.getContentAsByteArray());
        assertEquals(1, service.downloadStatus(statusId).getStatus());
        assertEquals(content.length, service.downloadStatus(statusId).getDownloadedLength());
    }

    @Test
    void getBase64ById() throws Exception {
        FileUploadResult result = service.save(text("f.txt", "base64 me"));
        String base64 = service.getBase64ById(result.getId());
        assertEquals("base64 me", new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
    }

    @Test
    void findByNameAndFindAllWithFiltersAndPaging() throws Exception {
        String tag = unique();
        FileForm small = new FileForm();
        small.setFile(text("g.txt", "ab"));
        small.setName(unique() + "/small.txt");
        small.setTag(tag);
        String smallId = service.save(small).getId();
        // Gives the two records distinct start times, so the newest-first order below is fixed.
        Thread.sleep(5);
        FileForm large = new FileForm();
        large.setFile(text("g.txt", "abcdefgh"));
        large.setName(unique() + "/large.txt");
        large.setTag(tag);
        String largeId = service.save(large).getId();

        assertEquals(smallId, service.findByName(small.getName()).get(0).getId());

        FileUploadResultFindVm vm = new FileUploadResultFindVm();
        vm.setTag(tag);
        assertEquals(List.of(largeId, smallId), ids(service.findAll(vm)));
        // "5" drops the 2-byte record and keeps the 8-byte one.
        vm.setMinLength("5");
        assertEquals(List.of(largeId), ids(service.findAll(vm)));
        vm.setMinLength(null);
        // "small" matches part of the stored name.
        vm.setName("small");
        FileUploadRecordPage filtered = service.findAll(vm);
        assertEquals(List.of(smallId), ids(filtered));
        // The count follows the same filter as the list.
        assertEquals(1, filtered.getCount());

        vm.setName(null);
        vm.setSize("1");
        // page is zero-based: with size 1, page 1 is the second record in newest-first order, the
        // small one, while count still covers both records.
        vm.setPage("1");
        FileUploadRecordPage page = service.findAll(vm);
        assertEquals(List.of(smallId), ids(page));
        assertEquals(1, page.getPage());
        assertEquals(1, page.getSize());
        assertEquals(2, page.getCount());
    }

    private static List<String> ids(FileUploadRecordPage page) {
        return page.getList().stream().map(FileUploadResult::getId).collect(Collectors.toList());
    }

    @Test
    void deleteByIdAndByName() throws Exception {
        FileUploadResult result = service.save(text("h.txt", "gone"));
        service.deleteById(result.getId());
        assertFalse(stored(result.getName()).exists());
        // Deleting removes both file and record; findById then gives null rather than throwing.
        assertNull(service.findById(result.getId()));

        // Two records that share a name go with their file.
        String name = unique() + "/shared.txt";
        service.saveWithFullName(text("h.txt", "first"), name);
        service.saveWithFullName(text("h.txt", "second"), name);
        // Both saves use the same full name, so two records point at one path.
        assertEquals(2, service.findByName(name).size());
        service.deleteByName(name);
        assertFalse(stored(name).exists());
        assertTrue(service.findByName(name).isEmpty());
    }

    @Test
    void saveRefusesMissingFiles() {
        // A null multipart and a form without a file fail with different messages.
        assertEquals("file is null", assertThrows(Exception.class, () -> service.save((MultipartFile) null)).getMessage());
        assertEquals("file should not be null", assertThrows(Exception.class, () -> service.save(new FileForm())).getMessage());
    }

    @Test
    void fileFormChecksRefuseTypeLengthAndMd5() throws Exception {
        FileForm form = new FileForm();
        form.setFile(text("i.txt", "hello"));
        form.setName(unique() + "/checked.txt");

        form.setTypes("jpg,png");
        // "txt" is not in "jpg,png".
        assertTrue(assertThrows(Exception.class, () -> service.save(form)).getMessage().contains("type is wrong"));
        form.setTypes(null);

        form.setMaxLength("4");
        // A 5-byte file against a limit of 4.
        assertTrue(assertThrows(Exception.class, () -> service.save(form)).getMessage().contains("file length should <=4"));
        // "0" let the 5-byte file past the length check, so the next failure comes from md5.
        form.setMaxLength("0");

        form.setMd5(DigestUtils.md5DigestAsHex("other".getBytes(StandardCharsets.UTF_8)));
        assertTrue(assertThrows(Exception.class, () -> service.save(form)).getMessage().contains("md5 is wrong"));
        // A refused md5 stores no record.
        assertTrue(service.findByName(form.getName()).isEmpty());

        // The right md5 in upper case is accepted.
        String md5 = DigestUtils.md5DigestAsHex("hello".getBytes(StandardCharsets.UTF_8));
        form.setMd5(md5.toUpperCase());
        // The returned md5 is lower-case hex, whatever case was sent.
        assertEquals(md5, service.save(form).getMd5());
    }

    @Test
    void base64FormNeedsTextAndName() {
        ImageBase64FileForm form = new ImageBase64FileForm();
        form.setName("x.png");
        assertEquals("file base64 should not be empty", assertThrows(Exception.class, () -> service.save(form)).getMessage());
        // A non-empty Base64 value gets past the first check, so only the empty name fails.
        form.setBase64("iVBORw0KGgo=");
        form.setName("");
        assertEquals("file name should not be empty", assertThrows(Exception.class, () -> service.save(form)).getMessage());
    }

    @Test
    void namesOutsideTheRootAreRefused() {
        // A ".." step that leaves the root is refused before anything is written.
        String name = "../" + unique() + ".txt";
        assertThrows(IllegalArgumentException.class, () -> service.saveWithFullName(text("j.txt", "out"), name));
        assertFalse(new File(IStorageService.ROOT_PATH, name).exists());
    }

    @Test
    void lookupsOfEmptyOrUnknownIds() {
        // An empty id is refused, with a message that speaks of null.
        assertEquals("file id should not be null", assertThrows(Exception.class, () -> service.findById("")).getMessage());
        // Unknown status ids give null rather than an exception.
        assertNull(service.uploadStatus(unique()));
        assertNull(service.downloadStatus(unique()));
        // downloadAsync takes a name and refuses a null statusId.
        assertEquals("statusId should not be null", assertThrows(Exception.class,
                () -> service.downloadAsync("x.txt", null, new MockHttpServletResponse())).getMessage());
    }

    @Test
    void imageTypeByBase64Prefix() {
        // Each known prefix maps to an upper-case type name; a prefix it does not know gives "".
        assertEquals("JPG", MyUtils.getImageTypeByBase64("/9j/4AAQ"));
        assertEquals("PNG", MyUtils.getImageTypeByBase64("iVBORw0K"));
        assertEquals("BMP", MyUtils.getImageTypeByBase64("Qk02"));
        assertEquals("TIFF", MyUtils.getImageTypeByBase64("SUkqAA"));
        assertEquals("PDF", MyUtils.getImageTypeByBase64("JVBERi0"));
        assertEquals("OFD", MyUtils.getImageTypeByBase64("UEsDBA"));
        assertEquals("", MyUtils.getImageTypeByBase64("R0lGOD"));
    }
}
