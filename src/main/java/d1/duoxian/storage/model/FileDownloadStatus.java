/*
 * Holds the progress of one file download: the constructor takes the file's byte size from disk as
 * the total, and callers later mark it failed or finished, or move the counters through the
 * setters.
 */
package d1.duoxian.storage.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileDownloadStatus {

    public FileDownloadStatus(String statusId, File file) throws IOException {
        this.statusId = statusId;
        // Files.size reads the size on disk, so the constructor throws IOException when that size
        // cannot be read.
        this.length = Files.size(file.toPath());
        this.downloadedLength = 0;
        this.status = 0;
    }

    public void error(String error){
        this.status = -1;
        this.error = error;
    }

    public void success(){
        // Marks every byte as downloaded, so downloaded and total length match once finished.
        this.downloadedLength = getLength();
        this.status = 1;
    }

    private String statusId;
    private long downloadedLength;
    private long length;
    /**
     * Starts at 0, becomes -1 after error and 1 after success; being Integer, setStatus can also
     * store null.
     */
    private Integer status;
    private String error;

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
