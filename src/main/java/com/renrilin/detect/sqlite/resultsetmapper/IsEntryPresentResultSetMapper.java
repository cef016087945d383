/*
 * Maps a query result to whether it returned at least one row, and always gives a present
 * Optional.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public class IsEntryPresentResultSetMapper implements ResultSetMapper<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(IsEntryPresentResultSetMapper.class);

    @Override
    public Optional<Boolean> map(ResultSet rs) throws SQLException {
        // Only the cursor advance is checked and no column is read, so a row holding only SQL
        // NULLs still counts as true.
        if (rs.next()) {
            log.debug("Database query successful, returning true.");
            return Optional.of(true);
        } else {
            log.debug("Database query found no results, returning false");
            return Optional.of(false);
        }
    }
}
