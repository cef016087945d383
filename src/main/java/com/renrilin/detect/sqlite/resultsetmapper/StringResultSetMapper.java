/*
 * Returns the first column of the first row as a string and ignores any later rows.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public class StringResultSetMapper implements ResultSetMapper<String> {
    private static final Logger log = LoggerFactory.getLogger(StringResultSetMapper.class);

    @Override
    public Optional<String> map(ResultSet rs) throws SQLException {
        if (rs.next()) {
            log.debug("Database query successful, returning result.");
            String result = rs.getString(1);
            // ofNullable turns a SQL NULL into an empty Optional, so callers cannot tell a null
            // value from a missing row.
            return Optional.ofNullable(result);
        } else {
            log.debug("Database query found no results.");
            return Optional.empty();
        }
    }
}
