/*
 * Reads only the first row of a result set and returns all of its column values in column order,
 * or an empty Optional when there is no row.
 */
package com.renrilin.detect.sqlite.resultsetmapper;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SingleEntryObjectListResultSetMapper implements ResultSetMapper<List<Object>> {
    private static final Logger log = LoggerFactory.getLogger(SingleEntryObjectListResultSetMapper.class);

    @Override
    public Optional<List<Object>> map(ResultSet rs) throws SQLException {
        // Any rows after the first are left unread.
        if (rs.next()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            List<Object> rowObjects = new ArrayList<>();
            log.debug("Database query successful, creating list of objects from returned entry.");
            // JDBC columns are 1-based, so a three-column row adds columns 1, 2 and 3 in that
            // order, and SQL NULL values become null elements.
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                rowObjects.add(rs.getObject(i));
                log.debug("Added {} to list of objects. Number of objects added: {}", rs.getObject(i), i);
            }
            return Optional.of(rowObjects);
        } else {
            log.debug("Database query found no results.");
            return Optional.empty();
        }
    }
}
