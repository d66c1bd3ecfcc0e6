/*
 * Builds the record for a new upload in one of three ways: from a bare multipart with an optional
 * id, from a FileForm, or from a Base64 image form. Each of these stamps a fresh start time. The
 * no-argument constructor and the setters serve records read back from storage and the fields no
 * constructor sets, md5 and endTime.
 */
package d1.duoxian.storage.model;

import cn.hutool.core.io.FileTypeUtil;
import cn.hutool.core.io.FileUtil;

import d1.duoxian.storage.MyUtils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Metadata of a stored file, one row of file_record.
 */
public class FileUploadResult {

    public FileUploadResult() {
    }

    public FileUploadResult(MultipartFile file, String id) throws IOException {
        // An empty or null id counts as absent, and a generated one is used instead.
        this.id = StringUtils.hasLength(id) ? id : MyUtils.generate32Id();
        this.startTime = System.currentTimeMillis();
        this.length = file.getSize();
        this.type = getType(file);
        // The file is stored under its id, keeping the original extension, e.g. "<id>.png".
        String ext = FileUtil.extName(file.getOriginalFilename());
        this.name = StringUtils.hasLength(ext) ? this.id + "." + ext : this.id;
    }

    public FileUploadResult(FileForm form) throws IOException {
        MultipartFile file = form.getFile();
        this.id = MyUtils.generate32Id();
        this.startTime = System.currentTimeMillis();
        this.length = file.getSize();
        this.type = getType(file);
        // A form name may hold directories, e.g. "dir/form.txt", and is stored as given; without
        // one, the upload's original file name is used.
        this.name = StringUtils.hasLength(form.getName()) ? form.getName() : file.getOriginalFilename();
        this.tag = form.getTag();
    }

    public FileUploadResult(ImageBase64FileForm form) {
        this.id = MyUtils.generate32Id();
        this.startTime = System.currentTimeMillis();
        // length stays 0 here because there is no multipart to measure.
        this.name = form.getName();
        this.tag = form.getTag();
        // The type comes from the Base64 text's prefix in upper case, e.g. "PNG", and is "" for a
        // prefix MyUtils does not know.
        this.type = MyUtils.getImageTypeByBase64(form.getBase64());
    }

    /**
     * Type from the file's first bytes, so the types registered in StorageService.init() apply;
     * the original file name's extension when the content is not recognised.
     */
    private static String getType(MultipartFile file) throws IOException {
        // The stream is closed once the type is read.
        try (InputStream in = file.getInputStream()) {
            return FileTypeUtil.getType(in, file.getOriginalFilename());
        }
    }

    private String id;
    private long startTime;
    private long endTime;
    private String md5;
    /**
     * Lower case when detected from content, e.g. "png" or "csv"; upper case when taken from a
     * Base64 prefix, e.g. "PNG".
     */
    private String type;
    private long length;
    private String tag;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
