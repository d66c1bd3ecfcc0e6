/*
 * Declares the record store for file upload results: an init step, an insert-or-update write,
 * paged and filtered search, lookups by id or name, and deletion by id.
 */
package d1.duoxian.storage;

import d1.duoxian.storage.model.FileUploadRecordPage;
import d1.duoxian.storage.model.FileUploadResult;
import d1.duoxian.storage.model.FileUploadResultFindVm;

import java.util.List;

public interface IStorageDbService {

    void init();
    void insertOrUpdate(FileUploadResult result) throws Exception;

    FileUploadRecordPage findAll(FileUploadResultFindVm findVm) throws Exception;

    FileUploadResult findById(String id) throws Exception;
    List<FileUploadResult> findByName(String name) throws Exception;

    void delete(String id) throws Exception;
}
