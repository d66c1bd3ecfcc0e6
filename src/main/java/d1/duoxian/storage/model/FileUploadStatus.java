/*
 * Progress of one asynchronous upload, keyed by the record's id. It starts at status 0 with
 * nothing uploaded, uploadedLength moves forward through its setter, and success() or error() ends
 * it. Callers of uploadStatus keep the object and read it again, as the test polls one reference
 * until status leaves 0.
 */
package d1.duoxian.storage.model;

public class FileUploadStatus {

    public FileUploadStatus(FileUploadResult result) {
        this.statusId = result.getId();
        this.length = result.getLength();
        this.uploadedLength = 0;
        // Status codes: 0 at creation, -1 after error(), 1 after success().
        this.status = 0;
    }

    public void error(String error) {
        this.status = -1;
        this.error = error;
    }

    public void success() {
        // Marks progress as complete, so uploadedLength equals length.
        this.uploadedLength = getLength();
        this.status = 1;
    }

    private String statusId;
    private long uploadedLength;
    private long length;
    private Integer status;
    /**
     * Set only by error().
     */
    private String error;

    public String getStatusId() {
        return statusId;
    }

    public long getUploadedLength() {
        return uploadedLength;
    }

    public void setUploadedLength(long uploadedLength) {
        this.uploadedLength = uploadedLength;
    }

    public long getLength() {
        return length;
    }

    public Integer getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
