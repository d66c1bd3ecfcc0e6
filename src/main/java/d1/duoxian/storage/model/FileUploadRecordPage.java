/*
 * Holds one findAll result, fixed at construction with no setters. count is the number of matching
 * records over all pages, not list's size: with two matches, size 1 and page 1, list holds one
 * record while count is 2.
 */
package d1.duoxian.storage.model;

import java.util.List;

/**
 * One page of file records, as findAll returns it. page is zero-based.
 */
public class FileUploadRecordPage {

    public FileUploadRecordPage(List<FileUploadResult> list, int count, int page, int size) {
        this.list = list;
        this.count = count;
        this.page = page;
        this.size = size;
    }

    private List<FileUploadResult> list;
    private int count;
    private int page;
    private int size;

    public List<FileUploadResult> getList() {
        return list;
    }

    public int getCount() {
        return count;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }
}
