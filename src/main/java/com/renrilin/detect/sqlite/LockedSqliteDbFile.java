package com.renrilin.detect.sqlite;

import com.renrilin.detect.sqlite.resultsetmapper.ResultSetMapper;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
    Handles databases that are locked by another process
    To query a db that is currently locked, we must first copy the db (and its wal file if there is one) to a temp directory
    The temp db files are then queried
 */
public class LockedSqliteDbFile extends SqliteDbFile {
    private static final Logger log = LoggerFactory.getLogger(LockedSqliteDbFile.class);
    private static final String SYSTEM_TEMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * A temp copy older than 30 seconds by creation time is replaced before querying.
     */
    private static final int DB_AGE_THRESHOLD = 30; // 30 seconds
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes, applied to the db and the wal file separately.
     */
    private static final long DB_SIZE_THRESHOLD = 200L * 1024 * 1024;

    protected final FileUtilityService fileUtilityService;

    private final File sourceDbFile;
    private final File tempDbFile;

    private final File sourceWalFile;
    private final File tempWalFile;

    /**
     * Set by any copy and never reset, so the empty-result retry happens at most once per
     * instance.
     */
    private boolean madeFreshCopy = false;

    LockedSqliteDbFile(FileUtilityService fileUtilityService, File sourceDbFile, String tempDbFileName){
        this.fileUtilityService = fileUtilityService;

        this.sourceDbFile = sourceDbFile;
        this.tempDbFile = Path.of(SYSTEM_TEMP_DIR, tempDbFileName).toFile();

        // The wal file sits beside the db with a -wal suffix; the temp copy keeps the same naming
        // so SQLite pairs the two.
        this.sourceWalFile = Path.of(sourceDbFile.getAbsolutePath() + "-wal").toFile();
        this.tempWalFile = Path.of(SYSTEM_TEMP_DIR, tempDbFileName + "-wal").toFile();
    }

    @Override
    public File getFileToQuery(){
        return this.tempDbFile;
    }

    /**
        Initializes and queries the DB file, using the current time as the event timestamp.
     */
    @Override
    public <T> Optional<T> queryDb(SqliteDbQuery query, ResultSetMapper<T> mapper){
        return queryDb(query, mapper, Time.getNowInMillis());
    }

    /**
        Attempts to query the db. If the query returns nothing and no fresh copy has been made yet, this will copy the db file again and retry
     */
    public <T> Optional<T> queryDb(SqliteDbQuery query, ResultSetMapper<T> mapper, long eventTimestamp){
        try {
            initializeStore(eventTimestamp);
            Optional<T> result = super.queryDb(query, mapper);
            // Retry with a fresh copy if still no data
            if (result.isEmpty() && !madeFreshCopy) {
                // A size failure here lands in the catch and also yields empty.
                checkSizeAndCopy();
                result = super.queryDb(query, mapper);
            }
            return result;
        } catch (IOException e){
            log.warnWithDebugStack("Unable to copy locked db file {}", e, getFileToQuery().getAbsolutePath());
            return Optional.empty();
        }
    }

    /**
        Checks to see if the DB store has been initialized.
        If it has been initialized and is not too old, then this does nothing.
        If it has not been initialized or it has been initialized but is too old, then we copy the db from its source location to its temp location
     */
    private void initializeStore(long eventTimestamp) throws IOException{
        FileStat fs = fileUtilityService.getFileStat(this.tempDbFile);
        // Age only matters when the copy exists. E.g. event 1,000,000 ms and creation 960,000 ms
        // gives 40 s, which forces a recopy.
        long ageInSeconds = (eventTimestamp - fs.created()) / 1000;
        if(fs.exists()){
            log.debug("Existing copy of Sqlite Db found. AgeInSeconds: {}", ageInSeconds);
        } else {
            log.debug("No existing copy of Sqlite Db found in {}", this.tempDbFile.toString());
        }
        if(!fs.exists() || ageInSeconds > DB_AGE_THRESHOLD){
            checkSizeAndCopy();
        }
    }

    /**
        If the db file (or wal file) is over DB_SIZE_THRESHOLD, it is not copied and an IOException is thrown.
        Otherwise the db file is copied to the temp directory; if a wal file exists it is copied as well and the db is vacuumed
     */
    private void checkSizeAndCopy() throws IOException {
        if(fileUtilityService.calcDiskUsage(this.sourceDbFile) > DB_SIZE_THRESHOLD){
            throw new IOException("Sqlite DB too large. Not copying.");
        } else {
            log.debug("Copying Sqlite DB file. {} to {}", sourceDbFile.toString(), this.tempDbFile.toString());
            fileUtilityService.copyFile(sourceDbFile, this.tempDbFile);
            // Marked fresh once the db itself is copied, even if the wal step below then throws.
            this.madeFreshCopy = true;

            if(fileUtilityService.exists(sourceWalFile.toPath())){
                if(fileUtilityService.calcDiskUsage(sourceWalFile) > DB_SIZE_THRESHOLD){
                    throw new IOException("Sqlite WAL file too large. Not copying");
                } else {
                    log.debug("Copying WAL file. {} to {}", sourceWalFile.toString(), tempWalFile.toString());
                    // VACUUM runs on the temp copy, since getFileToQuery returns the temp db.
                    fileUtilityService.copyFile(sourceWalFile, tempWalFile);
                    vacuumDb();
                }
            }
        }
    }
}
