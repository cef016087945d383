/*
 * Wraps SQL text and its positional parameters in a SqliteDbQuery.
 */
package com.renrilin.detect.sqlite;

public class SqliteQueryFactory {
    public SqliteDbQuery createSqliteQuery(String query, Object... params) {
        return new SqliteDbQuery(query, params);
    }
}
