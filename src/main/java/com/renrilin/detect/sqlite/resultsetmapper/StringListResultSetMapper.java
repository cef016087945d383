/*
 * Collects the first column of every row into a list, keeping row order and duplicates.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class StringListResultSetMapper implements ResultSetMapper<List<String>> {
    private static final Logger log = LoggerFactory.getLogger(StringListResultSetMapper.class);

    @Override
    public Optional<List<String>> map(ResultSet rs) throws SQLException {
        List<String> results = new ArrayList<>();
        while (rs.next()) {
            results.add(rs.getString(1));
        }
        // No rows gives an empty Optional rather than an empty list, while a single row holding
        // SQL NULL still yields a present list with one null element.
        if (results.isEmpty()) {
            log.debug("Database query found no results.");
            return Optional.empty();
        }
        log.debug("Database query successful, returning result of size={}", results.size());
        return Optional.of(results);
    }
}
