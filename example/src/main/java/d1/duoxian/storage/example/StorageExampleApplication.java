/*
 * Serves the storage library over HTTP as a runnable sample. main sets up the database side of
 * StorageService.getInstance() and only then starts Spring. Spring then creates this controller
 * and its storageService field. Each request goes to that service with its parameters unchanged,
 * and whatever the service returns or throws becomes the response. Uploads and downloads come in
 * blocking and asynchronous forms; the asynchronous ones return or take a status id that the
 * matching status endpoint reads.
 */
package d1.duoxian.storage.example;

import d1.duoxian.storage.IStorageService;
import d1.duoxian.storage.StorageService;
import d1.duoxian.storage.model.FileDownloadStatus;
import d1.duoxian.storage.model.FileForm;
import d1.duoxian.storage.model.FileUploadRecordPage;
import d1.duoxian.storage.model.FileUploadResult;
import d1.duoxian.storage.model.FileUploadResultFindVm;
import d1.duoxian.storage.model.FileUploadStatus;
import d1.duoxian.storage.model.ImageBase64FileForm;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Example Spring Boot web app: each endpoint makes one call of {@link IStorageService}.
 */
@SpringBootApplication
@RestController
public class StorageExampleApplication {

    /**
     * Not injected by Spring: the field takes the object getInstance() returns when Spring builds
     * the controller, which happens inside SpringApplication.run and so after main's initDbService
     * call.
     */
    private final IStorageService storageService = StorageService.getInstance();

    public static void main(String[] args) {
        StorageService.getInstance().initDbService(null);
        SpringApplication.run(StorageExampleApplication.class, args);
    }

    @PostMapping("/upload")
    public FileUploadResult upload(@RequestParam MultipartFile file, @RequestParam(required = false) String path,
                                   @RequestParam(required = false) String name) throws Exception {
        // Either parameter is enough to choose saveWithPathAndName; a missing name falls back to
        // the upload's own file name, e.g. path "d" and file "orig.txt" give "d/orig.txt". With
        // neither parameter, save stores the file as its id plus the original extension, e.g.
        // "<id>.png".
        if (path != null || name != null) {
            return storageService.saveWithPathAndName(file, path, name);
        }
        return storageService.save(file);
    }

    @PostMapping("/upload/form")
    public FileUploadResult uploadForm(FileForm fileForm) throws Exception {
        return storageService.save(fileForm);
    }

    @PostMapping("/upload/base64")
    public FileUploadResult uploadBase64(@RequestBody ImageBase64FileForm image) throws Exception {
        return storageService.save(image);
    }

    /**
     * Returns the upload's id before the file is stored; poll /upload/status with it until status
     * leaves 0.
     */
    @PostMapping("/upload/async")
    public String uploadAsync(@RequestParam MultipartFile file) throws Exception {
        return storageService.saveAsync(file);
    }

    @GetMapping("/upload/status")
    public FileUploadStatus uploadStatus(@RequestParam String id) {
        return storageService.uploadStatus(id);
    }

    /**
     * Without imageView the stored bytes come back unchanged. With imageView, w and h, an image is
     * scaled to fit the box with its ratio kept, e.g. a 40x20 PNG with "1", "10", "10" comes back
     * as a 10x5 JPEG.
     */
    @GetMapping("/download")
    public ResponseEntity<Resource> download(@RequestParam String id, @RequestParam(required = false) String imageView,
                                             @RequestParam(required = false) String w,
                                             @RequestParam(required = false) String h) throws Exception {
        return storageService.downloadById(id, imageView, w, h);
    }

    /**
     * The caller picks statusId; /download/status with the same value reports this download's
     * progress.
     */
    @GetMapping("/download/async")
    public void downloadAsync(@RequestParam String id, @RequestParam String statusId,
                              HttpServletResponse response) throws Exception {
        storageService.downloadAsyncById(id, statusId, response);
    }

    @GetMapping("/download/status")
    public FileDownloadStatus downloadStatus(@RequestParam String id) {
        return storageService.downloadStatus(id);
    }

    @GetMapping("/base64")
    public String base64(@RequestParam String id) throws Exception {
        return storageService.getBase64ById(id);
    }

    @GetMapping("/files")
    public FileUploadRecordPage findAll(FileUploadResultFindVm findVm) throws Exception {
        return storageService.findAll(findVm);
    }

    @GetMapping("/files/{id}")
    public FileUploadResult findById(@PathVariable String id) throws Exception {
        return storageService.findById(id);
    }

    @GetMapping("/files/by-name")
    public List<FileUploadResult> findByName(@RequestParam String name) throws Exception {
        return storageService.findByName(name);
    }

    @DeleteMapping("/files/{id}")
    public void deleteById(@PathVariable String id) throws Exception {
        storageService.deleteById(id);
    }

    @DeleteMapping("/files")
    public void deleteByName(@RequestParam String name) throws Exception {
        storageService.deleteByName(name);
    }
}
