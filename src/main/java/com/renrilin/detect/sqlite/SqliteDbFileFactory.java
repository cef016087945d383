/*
 * Creates the two kinds of SQLite file handles, giving the file utility service only to the locked
 * kind, which copies the database before querying it.
 */
package com.renrilin.detect.sqlite;

import com.renrilin.io.FileUtilityService;

import java.io.File;

public class SqliteDbFileFactory {
    private final FileUtilityService fileUtilityService;

    public SqliteDbFileFactory(FileUtilityService fileUtilityService) {
        this.fileUtilityService = fileUtilityService;
    }

    public UnlockedSqliteDbFile createUnlockedSqliteDbFile(File sourceDbFile) {
        return new UnlockedSqliteDbFile(sourceDbFile);
    }

    public LockedSqliteDbFile createLockedSqliteDbFile(File sourceDbFile, String tempDbFileName) {
        return new LockedSqliteDbFile(fileUtilityService, sourceDbFile, tempDbFileName);
    }
}
