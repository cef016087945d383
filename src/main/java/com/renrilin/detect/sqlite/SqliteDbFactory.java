/*
 * Single injectable entry point for SQLite reading: it builds file handles that query a database
 * either in place or through a temp copy, parameterized queries, and result-set mappers. The
 * constructor creates one instance of each underlying factory, and each method forwards to one of
 * them, so callers need only this class injected.
 */
package com.renrilin.detect.sqlite;

import com.renrilin.detect.sqlite.resultsetmapper.IsEntryPresentResultSetMapper;
import com.renrilin.detect.sqlite.resultsetmapper.SingleEntryObjectListResultSetMapper;
import com.renrilin.detect.sqlite.resultsetmapper.SqliteDbResultSetMapperFactory;
import com.renrilin.detect.sqlite.resultsetmapper.StringListResultSetMapper;
import com.renrilin.detect.sqlite.resultsetmapper.StringResultSetMapper;
import com.renrilin.detect.sqlite.resultsetmapper.StringSetResultSetMapper;
import com.renrilin.io.FileUtilityService;
import com.google.inject.Inject;

import java.io.File;

public class SqliteDbFactory {
    private FileUtilityService fileUtilityService;
    private SqliteDbFileFactory sqliteDbFileFactory;
    private SqliteQueryFactory sqliteQueryFactory;
    private SqliteDbResultSetMapperFactory sqliteDbResultSetMapperFactory;

    @Inject
    public SqliteDbFactory(FileUtilityService fileUtilityService) {
        this.fileUtilityService = fileUtilityService;
        // The file factory receives the same FileUtilityService because locked files use it to
        // copy and measure databases.
        this.sqliteDbFileFactory = new SqliteDbFileFactory(fileUtilityService);
        this.sqliteQueryFactory = new SqliteQueryFactory();
        this.sqliteDbResultSetMapperFactory = new SqliteDbResultSetMapperFactory();
    }

    /**
     * For databases that can be opened directly; queries run against sourceDbFile itself.
     */
    public UnlockedSqliteDbFile createUnlockedSqliteDbFile(File sourceDbFile) {
        return sqliteDbFileFactory.createUnlockedSqliteDbFile(sourceDbFile);
    }

    /**
     * For databases held by another process: queries run on a copy named tempDbFileName in the
     * system temp directory, which is copied again when it is older than 30 seconds.
     */
    public LockedSqliteDbFile createLockedSqliteDbFile(File sourceDbFile, String tempDbFileName) {
        return sqliteDbFileFactory.createLockedSqliteDbFile(sourceDbFile, tempDbFileName);
    }

    /**
     * Params bind to the query's placeholders in order, starting at JDBC index 1.
     */
    public SqliteDbQuery createSqliteDbQuery(String query, Object... params) {
        return sqliteQueryFactory.createSqliteQuery(query, params);
    }

    public StringResultSetMapper createStringResultSetMapper() {
        return sqliteDbResultSetMapperFactory.createStringResultSetMapper();
    }

    public StringSetResultSetMapper createStringSetResultSetMapper() {
        return sqliteDbResultSetMapperFactory.createStringSetResultSetMapper();
    }

    public StringListResultSetMapper createStringListResultSetMapper() {
        return sqliteDbResultSetMapperFactory.createStringListResultSetMapper();
    }

    public SingleEntryObjectListResultSetMapper createSingleEntryObjectListResultSetMapper() {
        return sqliteDbResultSetMapperFactory.createSingleEntryObjectListResultSetMapper();
    }

    public IsEntryPresentResultSetMapper createIsEntryPresentResultSetMapper() {
        return sqliteDbResultSetMapperFactory.createIsEntryPresentResultSetMapper();
    }
}
