/*
 * Contract for turning a JDBC result set into an optional typed value.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public interface ResultSetMapper<T> {
    Optional<T> map(ResultSet rs) throws SQLException;
}
