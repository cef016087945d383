package com.renrilin.detect.sqlite;

import java.io.File;

/**
    This class is used for dbs that are not locked and thus can be queried directly
 */
public class UnlockedSqliteDbFile extends SqliteDbFile {

    private final File sourceDbFile;

    UnlockedSqliteDbFile(File sourceDbFile){
        this.sourceDbFile = sourceDbFile;
    }

    /**
     * Queries and updates, VACUUM included, act on the source file itself.
     */
    @Override
    public File getFileToQuery(){
        return this.sourceDbFile;
    }
}
