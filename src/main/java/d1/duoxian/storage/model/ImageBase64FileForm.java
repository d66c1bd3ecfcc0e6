/*
 * Bound from a JSON body. save refuses an empty base64 before an empty name, and writes the
 * decoded bytes at name, which may include directories.
 */
package d1.duoxian.storage.model;

/**
 * An image sent as Base64 text, stored under the given name.
 */
public class ImageBase64FileForm {

    private String base64;
    private String name;
    private String tag;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
