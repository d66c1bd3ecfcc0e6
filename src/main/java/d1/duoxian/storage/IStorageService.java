/*
 * Declares the file storage operations a caller uses: storing content from multipart uploads,
 * Base64 images or forms, returning either the stored record or, in the async variants, a String.
 * It also covers serving content by file name or id, reporting upload and download status, and
 * finding or deleting stored records. The two constants give implementations a shared base folder
 * and buffer size.
 */
package d1.duoxian.storage;

import d1.duoxian.storage.model.FileDownloadStatus;
import d1.duoxian.storage.model.FileForm;
import d1.duoxian.storage.model.FileUploadRecordPage;
import d1.duoxian.storage.model.FileUploadResult;
import d1.duoxian.storage.model.FileUploadResultFindVm;
import d1.duoxian.storage.model.FileUploadStatus;
import d1.duoxian.storage.model.ImageBase64FileForm;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface IStorageService {
     /**
      * Read once, when the interface is first loaded, from the JVM working directory.
      * StorageDbService keeps its database in the "/db" folder under it.
      */
     static final String ROOT_PATH = System.getProperty("user.dir") + "/data/storage";
    /**
     * 8 * 1024 is 8192 bytes; like ROOT_PATH, it is implicitly public, static and final as an
     * interface field.
     */
    int DEFAULT_BUFFER_SIZE = 8 * 1024;
    public String getBase64ById(String id) throws Exception;

    String getAbsoluteFileName(String fileName);

    FileUploadResult save(MultipartFile file) throws Exception;

    FileUploadResult saveWithPathAndName(MultipartFile file, String path, String name) throws Exception;

    FileUploadResult saveWithFullName(MultipartFile file, String fullName) throws Exception;

    FileUploadResult save(MultipartFile file, String id) throws Exception;

    FileUploadResult save(ImageBase64FileForm image) throws Exception;

    FileUploadResult save(FileForm fileForm) throws Exception;

    String saveAsync(MultipartFile file) throws Exception;

    String saveAsync(MultipartFile file, String id) throws Exception;

    String saveAsync(FileForm fileForm) throws Exception;

    FileUploadStatus uploadStatus(String id);

    ResponseEntity<Resource> download(String fileName, String imageView, String w, String h) throws Exception;

    ResponseEntity<Resource> downloadById(String id, String imageView, String w, String h) throws Exception;

    /**
     * The async downloads return nothing and take the HttpServletResponse as an argument, while
     * download and downloadById return a ResponseEntity wrapping a Resource.
     */
    void downloadAsync(String fileName, String statusId, HttpServletResponse response) throws Exception;

    void downloadAsyncById(String id, String statusId, HttpServletResponse response) throws Exception;

    FileDownloadStatus downloadStatus(String id);

    /**
     * findById and findByName match the signatures in IStorageDbService; deletion here also works
     * by name, whereas IStorageDbService deletes only by id.
     */
    FileUploadResult findById(String id) throws Exception;
    List<FileUploadResult> findByName(String name) throws Exception;

    FileUploadRecordPage findAll(FileUploadResultFindVm findVm) throws Exception;

    void deleteById(String id) throws Exception;
    void deleteByName(String name) throws Exception;
}
