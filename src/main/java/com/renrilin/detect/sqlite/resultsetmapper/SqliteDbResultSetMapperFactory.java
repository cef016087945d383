/*
 * Creates a new instance of a result-set mapper on every call, and none of these mappers holds
 * per-instance state beyond a static logger, so callers may keep one or ask for a fresh one each
 * time.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

public class SqliteDbResultSetMapperFactory {
    public StringResultSetMapper createStringResultSetMapper() {
        return new StringResultSetMapper();
    }

    public StringSetResultSetMapper createStringSetResultSetMapper() {
        return new StringSetResultSetMapper();
    }

    public StringListResultSetMapper createStringListResultSetMapper() {
        return new StringListResultSetMapper();
    }

    public SingleEntryObjectListResultSetMapper createSingleEntryObjectListResultSetMapper() {
        return new SingleEntryObjectListResultSetMapper();
    }

    public IsEntryPresentResultSetMapper createIsEntryPresentResultSetMapper() {
        return new IsEntryPresentResultSetMapper();
    }
}
