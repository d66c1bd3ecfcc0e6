/*
 * All fields are text, so binding them from query parameters never fails on a malformed number;
 * findAll turns them into query conditions. In the tests, results come newest first.
 */
package d1.duoxian.storage.model;

/**
 * Filters and paging of findAll. Empty fields are left out of the query; page is zero-based and
 * size defaults to 100.
 */
public class FileUploadResultFindVm {

    private String maxTime;
    private String minTime;
    private String md5;
    /**
     * Matches part of a stored name: "small" finds ".../small.txt".
     */
    private String name;
    private String tag;
    private String type;
    private String maxLength;
    /**
     * A lower bound in bytes: "5" drops a 2-byte record and keeps an 8-byte one.
     */
    private String minLength;
    private String size;
    /**
     * With size "1", page "1" is the second record of the list.
     */
    private String page;

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public String getMinLength() {
        return minLength;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
