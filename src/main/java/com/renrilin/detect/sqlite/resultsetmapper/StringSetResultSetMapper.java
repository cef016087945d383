/*
 * Collects the first column of every row into a set, dropping duplicates and row order.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class StringSetResultSetMapper implements ResultSetMapper<Set<String>> {
    private static final Logger log = LoggerFactory.getLogger(StringSetResultSetMapper.class);

    @Override
    public Optional<Set<String>> map(ResultSet rs) throws SQLException {
        // HashSet removes repeats, so rows a, a, b give a set of size 2, and an empty Optional
        // comes back only when no row was read at all.
        Set<String> results = new HashSet<>();
        while (rs.next()) {
            results.add(rs.getString(1));
        }
        if (results.isEmpty()) {
            log.debug("Database query found no results.");
            return Optional.empty();
        }
        log.debug("Database query successful, returning results of size = {}", results.size());
        return Optional.of(results);
    }
}
