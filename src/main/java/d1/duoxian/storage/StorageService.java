package d1.duoxian.storage;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.codec.Base64Decoder;
import cn.hutool.core.io.FileTypeUtil;
import cn.hutool.core.io.FileUtil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.Files;

import d1.duoxian.storage.model.FileDownloadStatus;
import d1.duoxian.storage.model.FileForm;
import d1.duoxian.storage.model.FileUploadRecordPage;
import d1.duoxian.storage.model.FileUploadResult;
import d1.duoxian.storage.model.FileUploadResultFindVm;
import d1.duoxian.storage.model.FileUploadStatus;
import d1.duoxian.storage.model.ImageBase64FileForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>File storage service that is not dependent on any project.Support storage resource to local.Provide upload
 * ,download ,search,delete functions.</p>
 */
public class StorageService implements IStorageService {
    private static final Logger logger = LoggerFactory.getLogger(StorageService.class);
    /**
     * Holds both FileUploadStatus and FileDownloadStatus in one map keyed by id. uploadStatus and
     * downloadStatus each check the type, so an id holding the other kind reads as null. Entries
     * vanish 10 hours after the last put, after which both lookups return null.
     */
    private Cache<String, Object> statusCache;
    private IStorageDbService storageDbService;
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile StorageService instance;

    private StorageService() {
        init();
    }

    public static StorageService getInstance() {
        if (instance == null) {
            synchronized (StorageService.class) {
                if (instance == null) {
                    instance = new StorageService();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any save, find or delete, since those all call storageDbService. Passing
     * null selects StorageDbService's shared instance.
     */
    public void initDbService(IStorageDbService service) {
        storageDbService = service == null ? StorageDbService.getInstance() : service;
        storageDbService.init();
    }

    private void init() {
        // add default file type identification
        FileTypeUtil.putFileType("377ABCAF271C", "7z");
        FileTypeUtil.putFileType("5B75726C", "csv");
        FileTypeUtil.putFileType("D0CF11E0", "xls");
        statusCache = CacheBuilder.newBuilder()
                //expire after 10 hours
                .expireAfterWrite(10, TimeUnit.HOURS)
                .build();
    }

    /**
     * Get file Base64 format  by file`s id
     *
     * @param fileId file`s id from upload successfully
     * @return file`s base64 format string
     */
    @Override
    public String getBase64ById(String fileId) throws Exception {
        FileUploadResult result = findById(fileId);
        if (result == null) {
            throw new Exception("file not found with id:" + fileId);
        }
        File absFile = new File(getAbsoluteFileName(result.getName()));
        if (!absFile.exists()) {
            throw new Exception("file is not existed:" + absFile.getName());
        }
        // Reads the whole file into one string in memory.
        return Base64.encode(absFile);
    }

    /**
     * Get absolute file path
     *
     * @param fileName file name when you upload the file
     * @return absolute file path
     */
    @Override
    public String getAbsoluteFileName(String fileName) {
        return resolveFile(fileName).getPath();
    }

    /**
     * <p>Save a file.</p>
     *
     * @param multipartFile file to save to local
     * @return final result that save file successful
     * @throws Exception
     */
    @Override
    public FileUploadResult save(MultipartFile multipartFile) throws Exception {
        return save(multipartFile, null);
    }

    /**
     * <p>Save a file whit specific id.</p>
     *
     * @param multipartFile file to be saved
     * @param id            use the id to store the file
     * @return final result that save file successful
     * @throws Exception
     */
    @Override
    public FileUploadResult save(MultipartFile multipartFile, String id) throws Exception {
        if (multipartFile == null) {
            throw new Exception("file is null");
        }
        FileUploadResult result = new FileUploadResult(multipartFile, id);
        // The parent directory is not created here, unlike the FileForm and Base64 paths that go
        // through mkdir.
        String path = resolveFile(result.getName()).getPath();
        multipartFile.transferTo(new File(path));
        result.setEndTime(System.currentTimeMillis());
        result.setMd5(getMd5(path));
        // store metadata of the file to db
        storageDbService.insertOrUpdate(result);
        return result;
    }

    /**
     * <p>Save a file with specific path and file`s name.</p>
     *
     * @param multipartFile file to save
     * @param path          specified path
     * @param fileName      specified name
     * @return final result that save file successful
     * @throws Exception
     */
    @Override
    public FileUploadResult saveWithPathAndName(MultipartFile multipartFile, String path, String fileName) throws Exception {
        FileForm fileForm = new FileForm();
        fileForm.setFile(multipartFile);
        // An empty path leaves just the file name. Otherwise a separator is added, e.g. "docs" and
        // "a.txt" give "docs" + separator + "a.txt".
        path = StringUtils.hasLength(path) ? (path + File.separator) : "";
        // An empty fileName falls back to the client's original file name.
        fileName = StringUtils.hasLength(fileName) ? fileName : multipartFile.getOriginalFilename();
        // The file`s full name
        fileForm.setName(path + fileName);
        return save(fileForm);
    }

    /**
     * <p>Save a file with specific full name.</p>
     *
     * @param multipartFile file to save
     * @param fullName      full name that specified the storage path
     * @return final result that save file successful
     * @throws Exception
     */
    @Override
    public FileUploadResult saveWithFullName(MultipartFile multipartFile, String fullName) throws Exception {
        // An empty path makes fullName the whole relative name, directories included.
        return saveWithPathAndName(multipartFile, "", fullName);
    }

    /**
     * <p>Save a file that is describe by {@link d1.duoxian.storage.model.ImageBase64FileForm}.</p>
     *
     * @param fileForm image base64 format form
     * @return final result that save file successful
     * @throws Exception
     */
    @Override
    public FileUploadResult save(ImageBase64FileForm fileForm) throws Exception {
        String base64 = fileForm.getBase64();
        if (!StringUtils.hasLength(base64)) {
            throw new Exception("file base64 should not be empty");
        }
        if (!StringUtils.hasLength(fileForm.getName())) {
            throw new Exception("file name should not be empty");
        }
        FileUploadResult result = new FileUploadResult(fileForm);
        String path = resolveFile(result.getName()).getPath();
        File destFile = mkdir(path);
        byte[] content = Base64Decoder.decode(base64);
        FileUtil.writeBytes(content, destFile);
        // The length comes from the decoded bytes, not from the Base64 text.
        result.setLength(content.length);
        result.setEndTime(System.currentTimeMillis());
        result.setMd5(getMd5(destFile.getAbsolutePath()));
        // store metadata of the file to db
        storageDbService.insertOrUpdate(result);
        return result;
    }

    /**
     * <p>Save a file that is describe by {@link  d1.duoxian.storage.model.FileForm}.</p>
     *
     * @param fileForm file describe form
     * @return final result that save file successful
     * @throws Exception
     */
    @Override
    public FileUploadResult save(FileForm fileForm) throws Exception {
        Object[] results = verifyForm(fileForm);
        MultipartFile multipartFile = (MultipartFile) results[0];
        File destFile = (File) results[1];
        FileUploadResult result = (FileUploadResult) results[2];
        String md5;
        try (InputStream inputStream = multipartFile.getInputStream()) {
            md5 = DigestUtils.md5DigestAsHex(inputStream);
        }
        // The check runs on the upload before it is written, so a mismatch leaves the destination
        // as it was and stores no metadata row. DigestUtils yields lowercase hex, so the client md5
        // is compared ignoring case.
        if (StringUtils.hasLength(fileForm.getMd5()) && !fileForm.getMd5().equalsIgnoreCase(md5)) {
            throw new Exception("failed to upload file,md5 is wrong," + fileForm.getMd5() + "!=" + md5);
        }
        multipartFile.transferTo(destFile);
        result.setEndTime(System.currentTimeMillis());
        result.setMd5(md5);
        // store metadata of the file to db
        storageDbService.insertOrUpdate(result);
        return result;
    }

    /**
     * <p>Save a file asynchronously by thread and return the file id.</p>
     *
     * @param multipartFile file need to be uploaded
     * @return file id that be used to generate the file
     * @throws Exception
     */
    @Override
    public String saveAsync(MultipartFile multipartFile) throws Exception {
        return saveAsync(multipartFile, null);
    }

    /**
     * <p>Save a file asynchronously by thread using the specific id.</p>
     *
     * @param multipartFile file to store in local
     * @param id            file`s unique id
     * @return id of the file that uploading
     * @throws Exception
     */
    @Override
    public String saveAsync(MultipartFile multipartFile, String id) throws Exception {
        if (multipartFile == null) {
            throw new Exception("file is null");
        }
        FileUploadResult result = new FileUploadResult(multipartFile, id);
        FileUploadStatus status = new FileUploadStatus(result);
        // The status is cached before the thread starts so uploadStatus can find the id as soon as
        // it is returned, even though the file may not be written yet.
        statusCache.put(result.getId(), status);
        // Each call starts its own unpooled thread. Failures there are recorded in the status, not
        // thrown to the caller. The stream is opened before the request returns and the container
        // deletes the multipart's temp file; an open stream keeps reading its content.
        InputStream inputStream = multipartFile.getInputStream();
        new Thread(() -> uploadFileInThread(inputStream, result, status)).start();
        return result.getId();
    }

    /**
     * <p>Get the asynchronous progress of the uploaded file based on the specified id.</p>
     *
     * @param id file`s unique id .if the file successful uploaded,then it can be retrieved from
     *           {@link #findById(String)}.
     * @return {@link FileUploadStatus} upload status and progress
     */
    @Override
    public FileUploadStatus uploadStatus(String id) {
        if (!StringUtils.hasLength(id)) {
            return null;
        }
        Object result = statusCache.getIfPresent(id);
        return result instanceof FileUploadStatus ? (FileUploadStatus) result : null;
    }

    /**
     * <p>Save a file based on {@link FileForm} asynchronously.</p>
     *
     * @param fileForm file describe form
     * @return id of the file that uploading
     * @throws Exception
     */
    @Override
    public String saveAsync(FileForm fileForm) throws Exception {
        Object[] results = verifyForm(fileForm);
        MultipartFile multipartFile = (MultipartFile) results[0];
        FileUploadResult result = (FileUploadResult) results[2];
        FileUploadStatus status = new FileUploadStatus(result);
        statusCache.put(result.getId(), status);
        // Type and length checks and directory creation happen synchronously in verifyForm, so
        // those failures still throw here. Only the copy runs in the thread, from a stream opened
        // while the request still holds the multipart.
        InputStream inputStream = multipartFile.getInputStream();
        new Thread(() -> uploadFileInThread(inputStream, result, status)).start();
        return result.getId();
    }

    /**
     * <p>Download an original or thumbnail file.</p>
     *
     * @param fileName  specify the relative file path to download the file
     * @param imageView be used to store the file as thumbnail. If it is 1 ,open thumbnail,otherwise return original image
     * @param w         this parameter is valid if the param imageView is open. If the value is empty, the default value is 100
     * @param h         this parameter is valid if the param imageView is open. If the value is empty, the default value is 100
     * @return response containing the file as attachment
     * @throws Exception
     */
    @Override
    public ResponseEntity<Resource> download(String fileName, String imageView, String w, String h) throws Exception {
        File file = verifyDownload(fileName);
        file = thumbnailHandle(imageView, w, h, fileName, file);
        Resource resource = new UrlResource(file.toURI());
        // Needs a request bound to the current thread. currentRequestAttributes throws
        // IllegalStateException when called outside one.
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        String contentType = request.getServletContext().getMimeType(resource.getFile().getAbsolutePath());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(contentType))
                .header("Content-Disposition", "attachment; filename=\"" + encode(resource.getFilename()) + "\"")
                .body(resource);
    }

    /**
     * <p>Return the download file of the response based on the specified id.</p>
     *
     * @param id        the id of the file to be downloaded
     * @param imageView be used to store the file as thumbnail. If it is 1 ,open thumbnail,otherwise return original image
     * @param w         this parameter is valid if the param imageView is open. If the value is empty, the default value is 100
     * @param h         this parameter is valid if the param imageView is open. If the value is empty, the default value is 100
     * @return download file
     * @throws Exception
     */
    @Override
    public ResponseEntity<Resource> downloadById(String id, String imageView, String w, String h) throws Exception {
        FileUploadResult findFile = findById(id);
        if (findFile == null) {
            throw new Exception("file not found,id=" + id);
        }
        return download(findFile.getName(), imageView, w, h);
    }

    /**
     * <p>Current downloading progress of this task by id.</p>
     *
     * @param id id of the file
     * @return file downloading progress
     */
    @Override
    public FileDownloadStatus downloadStatus(String id) {
        if (!StringUtils.hasLength(id)) {
            return null;
        }
        Object result = statusCache.getIfPresent(id);
        return result instanceof FileDownloadStatus ? (FileDownloadStatus) result : null;
    }

    /**
     * <p>Write a file to the response while tracking its download progress.</p>
     *
     * @param fileName relative file path to start downloading file
     * @param statusId based on this id,{@link #downloadStatus(String)} can get download status and progress
     * @param response return download file in response
     * @throws Exception
     */
    @Override
    public void downloadAsync(String fileName, String statusId, HttpServletResponse response) throws Exception {
        if (!StringUtils.hasLength(statusId)) {
            throw new Exception("statusId should not be null");
        }
        File file = verifyDownload(fileName);
        InputStream fileStream = new FileInputStream(file.getAbsolutePath());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        FileDownloadStatus status = new FileDownloadStatus(statusId, file);
        // Registered before streaming starts so downloadStatus can poll progress while bytes are
        // written. An upload status under the same id is replaced.
        statusCache.put(statusId, status);
        try {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            ServletOutputStream outputStream = response.getOutputStream();
            int readBytes;
            while ((readBytes = fileStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);
                status.setDownloadedLength(status.getDownloadedLength() + readBytes);
            }
            outputStream.flush();
            outputStream.close();
            status.success();
        } catch (IOException e) {
            logger.error("download file failed", e);
            status.error(e.getMessage());
        } finally {
            // The input stream is opened before the try, so this finally is the only place it is
            // closed.
            fileStream.close();
        }
    }

    /**
     * <p>Write a file found by id to the response while tracking its download progress.</p>
     *
     * @param id       the id of the file to be downloaded
     * @param statusId based on this id,{@link #downloadStatus(String)} can get download status and progress
     * @param response return download file in response
     * @throws Exception
     */
    @Override
    public void downloadAsyncById(String id, String statusId, HttpServletResponse response) throws Exception {
        FileUploadResult findFile = findById(id);
        if (findFile == null) {
            throw new Exception("file not found,id=" + id);
        }
        downloadAsync(findFile.getName(), statusId, response);
    }

    /**
     * <p>Find the uploaded file metadata based on the specific id.</p>
     *
     * @param id file`s unique id
     * @return {@link FileUploadResult}
     * @throws Exception
     */
    @Override
    public FileUploadResult findById(String id) throws Exception {
        if (!StringUtils.hasLength(id)) {
            // An empty id fails fast instead of querying the db. A missing record comes back as
            // null.
            throw new Exception("file id should not be null");
        }
        return storageDbService.findById(id);
    }

    /**
     * <p>Gets a list of uploaded file information.</p>
     *
     * @param vm find params
     * @return files metadata that provides pagination functionality
     * @throws Exception
     */
    @Override
    public FileUploadRecordPage findAll(FileUploadResultFindVm vm) throws Exception {
        return storageDbService.findAll(vm);
    }

    /**
     * <p>Delete a file based on the specific id.</p>
     *
     * @param id file`s unique id
     * @throws Exception
     */
    @Override
    public void deleteById(String id) throws Exception {
        FileUploadResult result = findById(id);
        if(result!=null){
            // The metadata row is removed before the file. An unknown id does nothing.
            storageDbService.delete(id);
            FileUtil.del(resolveFile(result.getName()));
        }
    }

    /**
     * <p>Delete a file base on name</p>
     *
     * @param name file name
     * @throws Exception
     */
    @Override
    public void deleteByName(String name) throws Exception {
        List<FileUploadResult> result = findByName(name);
        // The file is deleted first, then every metadata row sharing this name.
        FileUtil.del(resolveFile(name));
        for (FileUploadResult r : result) {
            storageDbService.delete(r.getId());
        }
    }

    /**
     * <p>Find metadata of a file based on its name.</p>
     *
     * @param name file name
     * @return {@link FileUploadResult}
     * @throws Exception
     */
    @Override
    public List<FileUploadResult> findByName(String name) throws Exception {
        if (!StringUtils.hasLength(name)) {
            throw new Exception("name should not be null");
        }
        return storageDbService.findByName(name);
    }

    /**
     * <p>Upload a file in the thread.</p>
     *
     * @param multipartStream Stream of the file to store in local, opened by the caller
     * @param result          at the same time, result will be stored to db
     * @param status          uploading status
     */
    private void uploadFileInThread(InputStream multipartStream, FileUploadResult result, FileUploadStatus status) {
        try {
            String path = resolveFile(result.getName()).getPath();
            File destFile = new File(path);
            try (InputStream inputStream = multipartStream;
                 FileOutputStream outputStream = new FileOutputStream(destFile, false)) {
                byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
                int read;
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                    // Progress grows by up to DEFAULT_BUFFER_SIZE bytes per loop pass. The metadata
                    // row is written only after the whole copy and the md5 have finished.
                    status.setUploadedLength(status.getUploadedLength() + read);
                }
            }
            result.setEndTime(System.currentTimeMillis());
            result.setMd5(getMd5(path));
            storageDbService.insertOrUpdate(result);
            status.success();
        } catch (Exception e) {
            logger.error("upload file failed", e);
            status.error(e.getMessage());
        }
    }

    private Object[] verifyForm(FileForm fileForm) throws Exception {
        MultipartFile multipartFile = fileForm.getFile();
        if (multipartFile == null) {
            throw new Exception("file should not be null");
        }
        FileUploadResult result = new FileUploadResult(fileForm);
        // This is a substring test on the raw types string, e.g. types "jpg,png" accepts type
        // "png".
        if (StringUtils.hasLength(fileForm.getTypes()) && !fileForm.getTypes().contains(result.getType())) {
            throw new Exception("failed to upload file,type is wrong," + fileForm.getTypes() + " not contain " + result.getType());
        }
        if (StringUtils.hasLength(fileForm.getMaxLength())) {
            // A non-numeric maxLength throws NumberFormatException. Zero or a negative value
            // disables the limit.
            long lengthLimit = Long.parseLong(fileForm.getMaxLength());
            if (lengthLimit > 0 && result.getLength() > lengthLimit) {
                throw new Exception("failed to upload file,file length should <=" + fileForm.getMaxLength() + " ,but file length is " + result.getLength());
            }
        }
        String path = resolveFile(result.getName()).getPath();
        File destFile = mkdir(path);
        // Callers cast by position, so the order must stay file, destination, result.
        return new Object[]{multipartFile, destFile, result};
    }

    /**
     * Encode file name
     */
    private String encode(String filename) {
        if (filename == null) return "null";
        // Only the base name is URL-encoded and the extension, if any, is appended unchanged. For
        // example "my file.pdf" becomes "my+file.pdf", because URLEncoder turns spaces into '+'.
        String extension = Files.getFileExtension(filename);
        return URLEncoder.encode(Files.getNameWithoutExtension(filename), StandardCharsets.UTF_8) + (extension.isEmpty() ? "" : "." + extension);
    }

    private File verifyDownload(String fileName) throws Exception {
        if (!StringUtils.hasLength(fileName)) {
            throw new Exception("file name  should not be null");
        }
        File file = resolveFile(fileName);
        if (!file.exists()) {
            throw new Exception("file is not exist:" + fileName);
        }
        return file;
    }

    /**
     * Thumbnail process
     *
     * @param imageView  be used to store the file as thumbnail. If it is 1 ,open thumbnail,otherwise return original image
     * @param w          this parameter is valid if the param imageView is open. If the value is empty, the default value is 100
     * @param h          this parameter is valid if the param imageView is open. If the value is empty, the default value is 100
     * @param fileName   the file to be zoomed
     * @param sourceFile the file to be zoomed
     * @return the thumbnail file
     */
    private File thumbnailHandle(String imageView, String w, String h, String fileName, File sourceFile) throws Exception {
        File file = sourceFile;
        // Only the exact string "1" turns thumbnails on. Any other value returns the original
        // file.
        if (StringUtils.hasLength(imageView) && "1".equals(imageView)) {
            // Non-numeric w or h throws NumberFormatException. Either one left empty defaults to
            // 100.
            int width = StringUtils.hasLength(w) ? Integer.parseInt(w) : 100;
            int height = StringUtils.hasLength(h) ? Integer.parseInt(h) : 100;
            List<FileUploadResult> results = findByName(fileName);
            if (results.size() <= 0) {
                throw new Exception("file is not exist in db:" + fileName);
            }
            // The thumbnail name comes from the md5 of the first db record for this name plus the
            // requested size. For a 200x100 request that is "<md5>_200_100.jpg" in the source's
            // directory. An existing file with that name is reused and never regenerated.
            String thumbFileName = file.getParentFile().getAbsolutePath() + File.separator + results.get(0).getMd5() + "_" + width + "_" + height + ".jpg";
            File thumbFile = new File(thumbFileName);
            if (!thumbFile.exists()) {
                Thumbnails.of(file).size(width, height).toFile(thumbFile);
            }
            file = thumbFile;
        }
        return file;
    }

    private File resolveFile(String fileName) {
        // Every stored path goes through here. Root and target are both normalized before the
        // prefix check, so a name like "../x" resolves outside the root and is rejected with
        // IllegalArgumentException instead of reaching the file system. A leading separator in
        // fileName stays under the root because it is appended after ROOT_PATH.
        Path root = Paths.get(ROOT_PATH + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(ROOT_PATH + File.separator + fileName).toAbsolutePath().normalize();
        if (!target.startsWith(root)) {
            throw new IllegalArgumentException("file path is outside the storage root:" + fileName);
        }
        return target.toFile();
    }

    private String getMd5(String path) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            return DigestUtils.md5DigestAsHex(inputStream);
        }
    }

    private File mkdir(String path) throws Exception {
        File destFile = new File(path);
        // Creates only missing parent directories. The file itself is left to the caller to write.
        if (!destFile.getParentFile().exists()) {
            boolean mkOk = destFile.getParentFile().mkdirs();
            if (!mkOk) {
                throw new Exception("failed to upload file,mkdir fail:" + destFile.getParentFile().getPath());
            }
        }
        return destFile;
    }
}
