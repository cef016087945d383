package com.renrilin.detect.sqlite;

import com.renrilin.detect.sqlite.resultsetmapper.ResultSetMapper;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

/**
    Base class for db query and updates
    The caller is responsible for preparing their own queries or updates.
    Subclasses need to implement where to get the actual db file. The public query and update methods will then use that db file to get a connection and execute queries
 */
public abstract class SqliteDbFile {
    private static final Logger log = LoggerFactory.getLogger(SqliteDbFile.class);

    /**
     * Throttling window of 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    private static final ThrottledLogger<String> throttledLog = new ThrottledLogger<>(log, 60 * 60 * 1000L);

    private static final String JDBC_CONNECTION_PREFIX = "jdbc:sqlite:%s";

    // where the latest version of the db file can be found
    protected abstract File getFileToQuery() throws IOException;

    // used to connect to the appropriate db file
    Connection getConnection() throws SQLException, IOException {
        // E.g. /tmp/x.db becomes jdbc:sqlite:/tmp/x.db; each call opens a new connection that the
        // caller must close.
        String url = String.format(JDBC_CONNECTION_PREFIX, getFileToQuery().getAbsolutePath());
        return DriverManager.getConnection(url);
    }

    /**
        Fetches the db connection, creates and executes the query, then returns an object corresponding to results of the query
     */
    public <T> Optional<T> queryDb(SqliteDbQuery query, ResultSetMapper<T> mapper) {
        Objects.requireNonNull(query);
        Objects.requireNonNull(mapper);

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query.getQuery())) {

            setQueryParameters(query, preparedStatement);

            log.debug("Executing SQL query on database: {}", this.getFileToQuery().getAbsolutePath());
            try (ResultSet rs = preparedStatement.executeQuery()) {
                return mapper.map(rs);
            }
        } catch (SQLException | IOException e) {
            throttledLog.info("failureToExecuteSqlStatement", "Failure executing SQL statement. {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns false instead of throwing on SQL or IO errors.
     */
    public boolean updateDb(SqliteDbQuery query){
        Objects.requireNonNull(query);

        try(Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(query.getQuery())
        ){
            setQueryParameters(query, preparedStatement);
            log.debug("Executing SQL query on database: {}", this.getFileToQuery().getAbsolutePath());
            preparedStatement.executeUpdate();
            log.debug("Success executing SQL update on {}.", this.getFileToQuery().getAbsolutePath());
            return true;
        } catch (SQLException | IOException e) {
            throttledLog.info("failureToExecuteSqlUpdate", "Failure executing SQL Update. {}", e.getMessage());
            return false;
        }
    }

    /**
     * Runs VACUUM through updateDb on whatever file getFileToQuery returns.
     */
    public boolean vacuumDb(){
        final SqliteDbQuery vacuum = createSqliteQuery("VACUUM");
        final boolean success = updateDb(vacuum);
        if (success){
            log.debug("Successfully vacuumed database");
            return true;
        }
        log.debug("Failed to vacuum database");
        return false;
    }

    /**
     * JDBC parameter indexes start at 1; params bind in list order.
     */
    private void setQueryParameters(SqliteDbQuery query, PreparedStatement preparedStatement) throws SQLException {
        int paramIndex = 1;
        for(Object param : query.getParams()){
            preparedStatement.setObject(paramIndex, param);
            paramIndex++;
        }
    }

    protected SqliteDbQuery createSqliteQuery(String query, Object... params){
        return new SqliteDbQuery(query, params);
    }
}
