/*
 * Keeps file upload records in an embedded H2 database under ROOT_PATH/db, through one JDBC
 * connection owned by a lazily created singleton. init must run first: it loads the driver, opens
 * the connection and creates the file_record table, and until then conn is null, so every other
 * method fails. insertOrUpdate picks UPDATE or INSERT after a count by id. findAll builds a
 * filtered, paged query plus a separate total count. Every read maps rows to FileUploadResult
 * through getFileUploadResults.
 */
package d1.duoxian.storage;

import d1.duoxian.storage.model.FileUploadRecordPage;
import d1.duoxian.storage.model.FileUploadResult;
import d1.duoxian.storage.model.FileUploadResultFindVm;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class StorageDbService implements IStorageDbService {

    private static final Logger logger = LoggerFactory.getLogger(StorageDbService.class);

    /**
     * volatile makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully constructed object.
     */
    private volatile static StorageDbService instance;
    /**
     * Set only by init and shared by every query, update and delete on this instance.
     */
    private Connection conn;

    private StorageDbService() {

    }

    public static StorageDbService getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (StorageDbService.class) {
                if (instance == null) {
                    instance = new StorageDbService();
                }
            }
        }

        return instance;
    }

    @Override
    public void init() {
        try {
            // Loading the H2 driver class registers it with DriverManager before the URL is
            // opened.
            Class.forName("org.h2.Driver");
            // If mkdirs fails, the error is only logged and the connection is still attempted.
            String location = IStorageService.ROOT_PATH + "/db";
            File dbFolder = new File(location);
            if (!dbFolder.exists()) {
                if (!dbFolder.mkdirs()) {
                    logger.error("failed to create db folder:" + location);
                }
            }

            // For example, with user.dir /app the URL is
            // jdbc:h2:/app/data/storage/db/storage-duoxian, a file-based database opened with no
            // user or password.
            String url = "jdbc:h2:" + location + "/storage-duoxian";
            conn = DriverManager.getConnection(url);
            initTable();
         } catch (Exception e) {
            // Any failure, from a missing driver to a SQL error, is rethrown unchecked, so init
            // declares no exception; if opening the connection failed, conn is left unset.
            throw new IllegalStateException("db init failed", e);
        }

    }

    private void initTable() throws Exception {
        // The 32-character id column matches the length MyUtils.generate32Id produces, and "if not
        // exists" lets init run again on an existing table without error.
        String fileTable = "create table if not exists file_record(\n" +
                "id varchar(32) primary key,\n" +
                "startTime bigint,\n" +
                "endTime bigint,\n" +
                "md5 varchar(32) ,\n" +
                "type varchar(32) ,\n" +
                "length bigint,\n" +
                "tag varchar(100) ,\n" +
                "name varchar(100) " +
                ")\n";

        try (PreparedStatement statement = conn.prepareStatement(fileTable)) {
            int result = statement.executeUpdate();
            // A DDL statement reports a count of 0 from executeUpdate, so any other value is
            // treated as failure.
            if (result != 0) {
                throw new Exception("table file_record create failed");
            }
        }
    }

    @Override
    public void insertOrUpdate(FileUploadResult result) throws Exception {
        String id = result.getId();

        String sql = "SELECT COUNT(*) FROM file_record WHERE id = ?";
        // The count by id decides the branch: a positive count updates the existing row, otherwise
        // a new row is inserted; a null id matches no row, so it takes the insert path.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next() && rs.getInt(1) > 0) {
                String updateSQL = "UPDATE file_record SET startTime = ?, endTime = ?, md5 = ?, type = ?, length = ?,  tag = ?, name = ? WHERE id = ?";
                try (PreparedStatement updateStatement = conn.prepareStatement(updateSQL)) {
                    updateStatement.setLong(1, result.getStartTime());
                    updateStatement.setLong(2, result.getEndTime());
                    updateStatement.setString(3, result.getMd5());
                    updateStatement.setString(4, result.getType());
                    updateStatement.setLong(5, result.getLength());
                    updateStatement.setString(6, result.getTag());
                    updateStatement.setString(7, result.getName());
                    updateStatement.setString(8, id);
                    // Zero rows updated, for example when the row vanished after the count, is
                    // reported as an exception.
                    if (updateStatement.executeUpdate() == 0) {
                        throw new Exception("failed to update file record with id: " + id);
                    }
                }
            } else {
                String insertSQL = "INSERT INTO file_record (id, startTime, endTime, md5, type, length, tag, name) " +
                        "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement insertStatement = conn.prepareStatement(insertSQL)) {
                    insertStatement.setString(1, id);
                    insertStatement.setLong(2, result.getStartTime());
                    insertStatement.setLong(3, result.getEndTime());
                    insertStatement.setString(4, result.getMd5());
                    insertStatement.setString(5, result.getType());
                    insertStatement.setLong(6, result.getLength());
                    insertStatement.setString(7, result.getTag());
                    insertStatement.setString(8, result.getName());

                    if (insertStatement.executeUpdate() == 0) {
                        throw new Exception("failed to insert file record with id: " + id);
                    }
                }
            }
        }
    }

    @Override
    public FileUploadRecordPage findAll(FileUploadResultFindVm vm) throws SQLException {
        // "where 1=1" lets every filter below simply append an and-clause, whether or not it is
        // the first.
        String sql = "select * from file_record where 1=1";
        List<Object> params = new ArrayList<>();

        // maxTime and minTime both bound endTime and are exclusive; their string values are passed
        // to H2 to compare with the bigint column.
        if (StringUtils.hasLength(vm.getMaxTime())) {
            sql = sql + " and endTime<?";
            params.add(vm.getMaxTime());
        }
        if (StringUtils.hasLength(vm.getMd5())) {
            sql = sql + " and md5 like ?";
            // Text filters are substring matches: md5 abc becomes like %abc%, and any % or _
            // inside the value also acts as a wildcard.
            params.add("%" + vm.getMd5() + "%");
        }
        if (StringUtils.hasLength(vm.getMinTime())) {
            sql = sql + " and endTime>?";
            params.add(vm.getMinTime());
        }
        if (StringUtils.hasLength(vm.getName())) {
            sql = sql + " and name like ?";
            params.add("%" + vm.getName() + "%");
        }
        if (StringUtils.hasLength(vm.getTag())) {
            sql = sql + " and tag like ?";
            params.add("%" + vm.getTag() + "%");
        }
        if (StringUtils.hasLength(vm.getType())) {
            sql = sql + " and type like ?";
            params.add("%" + vm.getType() + "%");
        }

        // Length bounds are exclusive too: minLength 10 with maxLength 20 keeps lengths 11 through
        // 19.
        if (StringUtils.hasLength(vm.getMaxLength())) {
            sql = sql + " and length<?";
            params.add(vm.getMaxLength());
        }
        if (StringUtils.hasLength(vm.getMinLength())) {
            sql = sql + " and length>?";
            params.add(vm.getMinLength());
        }

        // The count uses the same conditions as the select below, with the same parameters bound.
        int count = 0;
        //如果需要分页查看，需要首先查询一共有多少条
        try (PreparedStatement statement = conn.prepareStatement(sql.replace("select *", "select count(1)"))) {
            // Values are bound in the order their clauses were appended, so index i+1 lines up
            // with the i-th placeholder.
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        }

        // ORDER BY, LIMIT and OFFSET are added only after the count query, so the count covers
        // every match, not just the returned page.
        sql = sql + " ORDER BY endTime DESC";

        // Page size defaults to 100 and page to 0, counted from zero: size 20 with page 3 gives
        // LIMIT 20 OFFSET 60, rows 61 to 80; a non-numeric size or page throws
        // NumberFormatException.
        int limit = 100;
        if (StringUtils.hasLength(vm.getSize())) {
            limit = Integer.parseInt(vm.getSize());
        }
        sql = sql + " LIMIT " + limit;

        int page = 0;
        if (StringUtils.hasLength(vm.getPage())) {
            page = Integer.parseInt(vm.getPage());
        }
        sql = sql + " OFFSET " + page * limit;

        logger.info(sql);

        // The same parameter list as the count query is bound again here.
        List<FileUploadResult> array = getFileUploadResults(sql, params.toArray());
        return new FileUploadRecordPage(array, count, page, limit);
    }

    @Override
    public FileUploadResult findById(String id) throws Exception {
        String sql = "select * from file_record where id=?";

        logger.info(sql);
        List<FileUploadResult> array = getFileUploadResults(sql, id);

        // id is the primary key, so at most one row matches; null is returned when none does.
        if(array.size()>0){
            return array.get(0);
        }
        return null;
    }

    @Override
    public List<FileUploadResult> findByName(String name) throws Exception {
        // This is an exact match, unlike the like filter in findAll; names are not unique, so
        // several records may be returned.
        String sql = "select * from file_record where name=?";

        logger.info(sql);
        return getFileUploadResults(sql, name);
    }

    @Override
    public void delete(String id) throws SQLException {
        // A null or empty id does nothing.
        if (StringUtils.hasLength(id)) {
            String sql = "delete from file_record where id=?";

            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                statement.setString(1, id);
                // Deleting an id with no row is only logged, not thrown.
                if (statement.executeUpdate() == 0) {
                    logger.error("delete 0 file_record row:" + sql + " id=" + id);
                }
            }
        }
    }

    // 执行查询，params 按顺序绑定到 sql 中的占位符
    private List<FileUploadResult> getFileUploadResults(String sql, Object... params) throws SQLException {
        List<FileUploadResult> array = new ArrayList<>();

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                FileUploadResult result = new FileUploadResult();
                result.setId(rs.getString("id"));
                // getLong returns 0 for a SQL NULL, so a record stored without times or length
                // reads back with 0.
                result.setStartTime(rs.getLong("startTime"));
                result.setEndTime(rs.getLong("endTime"));
                result.setMd5(rs.getString("md5"));
                result.setType(rs.getString("type"));
                result.setLength(rs.getLong("length"));
                result.setTag(rs.getString("tag"));
                result.setName(rs.getString("name"));

                array.add(result);
            }
        }
        // No matching rows give an empty list, never null.
        return array;
    }
}
