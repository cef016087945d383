package com.renrilin.detect.sqlite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A SQL statement with the values bound to its ? placeholders, in order.
 */
public class SqliteDbQuery {

    private final String query;
    private final List<Object> params;

    public SqliteDbQuery(String query, Object... params) {
        this.query = query;
        this.params = Collections.unmodifiableList(Arrays.asList(params));
    }

    public String getQuery() {
        return query;
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "SqliteDbQuery[" + query + ", params=" + params.size() + "]";
    }
}
