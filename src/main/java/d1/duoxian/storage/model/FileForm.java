/*
 * A plain bean that Spring binds from multipart form fields or that callers fill by hand. save
 * refuses it without a file, and otherwise stores the file under name, which may hold directories,
 * e.g. "dir/form.txt".
 */
package d1.duoxian.storage.model;

import org.springframework.web.multipart.MultipartFile;

/**
 * An upload with its checks: the allowed types, the largest length and the expected md5.
 */
public class FileForm {

    private MultipartFile file;
    private String name;
    private String md5;
    /**
     * Comma-separated extensions, e.g. "txt,png"; any other type is refused with "type is wrong".
     */
    private String types;
    /**
     * A decimal byte count kept as text; the limit is inclusive, so "5" accepts a 5-byte file.
     */
    private String maxLength;
    private String tag;

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
