package com.nortetix.database;

import com.nortetix.shared.StringUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCHelper {
    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());

    @NotNull
    private final DataSource dataSource;

    private Level logLevel = Level.FINE;
    private int initialCapacity = 100;

    @Nullable
    private Map<String, PreparedStatement> preparedStatementCache;

    /**
     * A new instance of this <code>JDBCHelper</code> that works on the passed-in
     * <code>connection</code> and never closes it.
     * 
     * @param connection the {@link Connection} to use
     */
    public JDBCHelper(@NotNull Connection connection) {
        // The passed connection is wrapped so that the helper's routine close calls leave it open;
        // the caller remains responsible for closing it.
        this(new NonClosingDataSource(connection));
    }

    public JDBCHelper(@NotNull DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The log level that will be used for logging query execution durations.
     *
     * @return the log level, may be <code>null</code>
     */
    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * Set the log level
     *
     * @param logLevel the new log level, may be <code>null</code>
     */
    public void setLogLevel(@Nullable Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * The connection is closed in finally. For a pooled DataSource this returns it to the pool;
     * for the single-connection constructor the close is swallowed by the proxy.
     */
    public int executeUpdate(String sql, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            try {
                long startTime = System.currentTimeMillis();
                int result = ps.executeUpdate();
                // The duration is logged at fixed FINE, unlike the queries, which use the
                // configurable logLevel.
                if (log.isLoggable(Level.FINE)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.fine("Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }
                return result;
            } catch (SQLException e) {
                // The wrapped exception repeats the SQL and arguments, and keeps the driver
                // exception as its cause.
                SQLException sqle = new SQLException("Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
                sqle.initCause(e);
                throw sqle;
            }
        } finally {
            closeQuietly(ps);
            connection.close();
        }
    }

    public <E> E executeUpdateWithGeneratedKeys(String sql, RowHandler<E> generatedKeysHandler, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();
            ps.executeUpdate();
            if (log.isLoggable(Level.FINE)) {
                long duration = System.currentTimeMillis() - startTime;
                log.fine("Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
            }
            // Commit is issued on the obtained connection right after the update, before reading
            // keys, unless auto-commit has already committed it; many drivers throw then.
            if (!connection.getAutoCommit()) connection.commit();

            ResultSet generatedKeys = ps.getGeneratedKeys();
            try {
                // No generated key row yields null without calling the handler; only the first key
                // row is passed to the handler.
                if (!generatedKeys.next()) return null;
                return generatedKeysHandler.handle(generatedKeys);
            } finally {
                generatedKeys.close();
            }
        } catch (SQLException e) {
            SQLException sqle = new SQLException("Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
            sqle.initCause(e);
            throw sqle;
        } finally {
            closeQuietly(ps);
            connection.close();
        }
    }

    public <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Collection<?> args) throws SQLException {
        return executeQuery(rowHandler, sql, args.toArray(new Object[args.size()]));
    }

    /**
     * Executes SQL query with given arguments on current database.
     *
     * @param rowHandler The row handler to handle each row in the result set
     * @param sql        The SQL query, cannot be {@code null}.
     * @param args       The SQL query's parameter
     * @return the result of executing the query, never {@code null}
     * @throws SQLException if the connection has problems or if the SQL has problems
     */
    public <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            // initialCapacity only sizes the list; for example, 100 preallocates 100 slots, while
            // a zero-row query returns an empty list, never null.
            List<E> result = new ArrayList<>(initialCapacity);
            try {
                long startTime = System.currentTimeMillis();
                ResultSet resultSet = ps.executeQuery();

                try {
                    while (resultSet.next()) {
                        final E handle = rowHandler.handle(resultSet);
                        // Rows for which the handler returns null are dropped, so the list size
                        // can be smaller than the row count.
                        if (handle != null) {
                            result.add(handle);
                        }
                    }
                } finally {
                    // The result set is closed before timing is logged, so the logged duration
                    // includes reading all rows and handler work.
                    resultSet.close();
                }

                // A null logLevel logs nothing.
                if (logLevel != null && log.isLoggable(logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }
                return result;
            } catch (SQLException e) {
                SQLException sqle = new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection + "\nError: " + e.toString());
                sqle.initCause(e);
                throw sqle;
            }
        } finally {
            closeQuietly(ps);
            // Return connection to the pool
            connection.close();
        }
    }

    private void closeQuietly(PreparedStatement ps) {
        // With a statement cache installed, statements are owned by the cache and are reused for
        // the same SQL, so they are never closed here; closing one would leave a dead entry in the
        // cache.
        if (ps != null && preparedStatementCache == null) {
            try {
                ps.close();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unable to close " + ps, e);
            }
        }
    }

    /**
     * Executes SQL query with the passed-in args and returns the
     * result of the row handler for the single row returned. If no row is returned,
     * null is returned.
     *
     * @param rowHandler The row handler to handle the row
     * @param sql        The SQL query, cannot be {@code null}.
     * @param args       The SQL query's parameter
     * @return the handled first row in the result set (or null if no row was returned)
     * @throws SQLException if the connection has problems or if the SQL has problems
     */
    @Nullable
    public <E> E executeQuerySingleRow(RowHandler<E> rowHandler, String sql, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();
            ResultSet resultSet = ps.executeQuery();
            try {
                // Zero rows logs a warning and returns null, which callers cannot tell apart from
                // a handler that returned null for the row.
                if (!resultSet.next()) {
                    log.log(Level.WARNING, "No rows returned for " + ps);
                    return null;
                }

                final E result = rowHandler.handle(resultSet);
                // Extra rows are only warned about; the first row's result is still returned and
                // the rest are not read.
                if (resultSet.next()) {
                    log.log(Level.WARNING, "More than one row returned for " + ps);
                }

                if (logLevel != null && log.isLoggable(logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }
                return result;
            } finally {
                resultSet.close();
            }
        } catch (SQLException e) {
            SQLException sqle = new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection + "via thread " + Thread.currentThread().getName() + "\nError: " + e.toString());
            sqle.initCause(e);
            throw sqle;
        } finally {
            closeQuietly(ps);
            // Return connection to the pool
            connection.close();
        }
    }

    private Connection obtainConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Executes a query, and expects a single int result
     *
     * @param sql  the SQL query
     * @param args the SQL query's parameters
     * @return the int returned by the query, or null if the result was null
     * @throws SQLException if the query fails
     */
    @Nullable
    public Integer executeQuerySingleInt(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new RowHandler<Integer>() {
            @Override
            public Integer handle(ResultSet currentRow) throws SQLException {
                int result = currentRow.getInt(1);
                // wasNull must be checked after getInt because getInt returns 0 for SQL NULL; this
                // turns NULL into a null Integer.
                return currentRow.wasNull() ? null : result;
            }
        }, sql, args);
    }

    @Nullable
    public Long executeQuerySingleLong(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new RowHandler<Long>() {
            @Override
            public Long handle(ResultSet currentRow) throws SQLException {
                long result = currentRow.getLong(1);
                // The same NULL check as above; getLong returns 0 for SQL NULL.
                return currentRow.wasNull() ? null : result;
            }
        }, sql, args);
    }

    /**
     * Execute SQL query with given arguments and return the resulting rows in a list of
     * column names and a list of rows containing columns/values.
     *
     * @param sql  the SQL query, cannot be {@code null}.
     * @param args the SQL query's parameter
     * @return the QueryData. This object supports various functions to get at the returned rows in various forms
     * @throws SQLException if the connection has problems or if the SQL has problems
     */
    public QueryData executeQueryRows(@NotNull String sql, Object... args) throws SQLException {
        // A one-slot array lets the anonymous handler publish headers to this method. If the query
        // returns no rows, the handler never runs and there are no headers.
        final String[][] columnHeaders = new String[1][0];
        List<List<Object>> rows = executeQuery(new RowHandler<List<Object>>() {
            int columnCount = -1;

            @Override
            public List<Object> handle(ResultSet currentRow) throws SQLException {
                // Metadata is read once, on the first row; columnCount -1 marks "not yet read".
                if (columnCount == -1) {
                    final ResultSetMetaData metaData = currentRow.getMetaData();
                    columnCount = metaData.getColumnCount();
                    columnHeaders[0] = new String[columnCount];
                    for (int i = 0; i < columnHeaders[0].length; i++) {
                        // JDBC columns are 1-based, so header i comes from column i + 1. The label
                        // is used, so SQL aliases become the names.
                        columnHeaders[0][i] = metaData.getColumnLabel(i + 1);

                    }
                }
                final ArrayList<Object> row = new ArrayList<>(columnCount);
                for (int i = 0; i < columnCount; i++) {
                    row.add(currentRow.getObject(i + 1));
                }
                return row;
            }
        }, sql, args);
        return new QueryData(columnHeaders[0], rows);
    }

    /**
     * On failure while binding arguments, the statement is closed before the exception escapes,
     * and dropped from the cache.
     */
    private PreparedStatement prepareStatement(Connection connection, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = preparedStatementFor(connection, sql);
        try {
            JDBCUtils.populateArgs(ps, args);
            return ps;
        } catch (SQLException e) {
            ps.close();
            if (preparedStatementCache != null) preparedStatementCache.remove(sql);
            throw e;
        } catch (RuntimeException e) {
            ps.close();
            if (preparedStatementCache != null) preparedStatementCache.remove(sql);
            // A runtime failure from binding is rewrapped, so callers see a RuntimeException whose
            // cause is the original.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new {@link PreparedStatement} from the passed-in <code>connection</code> for the
     * specified <code>sql</code>, or obtains one from the preparedStatementCache if that
     * is not <code>null</code>.
     *
     * @param connection the connection from which to create the new PreparedStatement
     * @param sql        the SQL to use in the new PreparedStatement
     * @return the PreparedStatement
     * @throws SQLException if the prepared statement could not be created
     * @see #withPreparedStatementCache(Map)
     */
    protected PreparedStatement preparedStatementFor(Connection connection, String sql) throws SQLException {
        // The cache is keyed only by SQL text, not by connection. A cached statement is returned
        // even when the current call obtained a different connection, so the cache fits only a
        // single long-lived connection.
        PreparedStatement result = preparedStatementCache == null ? null : preparedStatementCache.get(sql);
        if (result == null) {
            // Every statement is prepared with RETURN_GENERATED_KEYS so that one cached statement
            // can serve both plain updates and executeUpdateWithGeneratedKeys.
            result = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        }
        if (preparedStatementCache != null) {
            // The put runs on hits as well as misses; re-putting the same value leaves the map
            // unchanged.
            preparedStatementCache.put(sql, result);
        }
        return result;
    }

    public JDBCHelper withInitialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    public JDBCHelper withPreparedStatementCache(Map<String, PreparedStatement> cache) {
        this.preparedStatementCache = cache;
        return this;
    }

    /**
     * A callback type that can be used to handle a row of {@link ResultSet}
     * in a custom way. The {@link JDBCHelper} moves the ResultSet to each row
     * itself before calling the callback.
     *
     * @param <E> the result type of the callback
     */
    public interface RowHandler<E> {
        /**
         * A {@link ResultSet} positioned on the current row is passed into the callback method.
         *
         * @param resultSet the resultSet with the current row referenced
         * @return the object into which the resultSet row is mapped
         * @throws SQLException if the resultSet had a problem
         */
        @Nullable
        E handle(ResultSet resultSet) throws SQLException;
    }

    /**
     * A pack of data returned from a query, organised as a list of column names and
     * a list of rows, each of which contains the Object instances returned by
     * {@link ResultSet#getObject(int)} for each column.
     */
    public final static class QueryData implements Serializable {
        final String[] columnNames;
        final List<List<Object>> rows;

        public QueryData(String[] columnNames, List<List<Object>> rows) {
            this.columnNames = columnNames;
            this.rows = rows;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        public TableModel toTableModel() {
            return new AbstractTableModel() {
                @Override
                public int getRowCount() {
                    return rows.size();
                }

                @Override
                public int getColumnCount() {
                    return columnNames.length;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    // There is no bounds check; a row shorter than the headers throws
                    // IndexOutOfBoundsException here.
                    return rows.get(rowIndex).get(columnIndex);
                }

                @Override
                public String getColumnName(int column) {
                    return columnNames[column];
                }
            };
        }

        /**
         * Converts this query data into a list of maps in which each
         * map maps column names to their values returned by the query for that
         * row.
         *
         * @return a list of maps ready for consumption, never <code>null</code>
         */
        public List<Map<String, Object>> toMaps() {
            // Duplicate column labels collapse into one key mapped to the last index. Every RowMap
            // then exposes fewer keys than its size() reports.
            final LinkedHashMap<String, Integer> indexByName = new LinkedHashMap<>();
            for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i];
                indexByName.put(columnName, i);
            }

            final ArrayList<Map<String, Object>> result = new ArrayList<>(rows.size());
            for (List<Object> eachRow : rows) {
                // All RowMaps share one index map and wrap the row list without copying it, so
                // changes to rows show through the maps.
                result.add(new RowMap(indexByName, eachRow));
            }
            return result;
        }

        public String toHtml() {
            return toHtml(null, null);
        }

        public String toHtml(@Nullable String id, @Nullable String className) {
            StringBuilder sb = new StringBuilder();
            sb.append("<table");
            if (!StringUtils.isEmpty(id)) {
                sb.append(" id=\"").append(id).append("\"");
            }
            if (!StringUtils.isEmpty(className)) {
                sb.append(" class=\"").append(className).append("\"");
            }
            sb.append("><thead>\n");
            sb.append("\t<tr>");
            for (String eachName : columnNames) {
                sb.append("<th>");
                StringUtils.escapeXMLString(eachName, sb);
                sb.append("</th>");
            }
            sb.append("</tr>\n");
            sb.append("</thead><tbody>\n");
            for (List<Object> eachRow : rows) {
                sb.append("\t<tr>");
                for (Object eachValue : eachRow) {
                    sb.append("<td>");
                    // A null cell renders as an empty cell; all text, including headers, is
                    // XML-escaped before insertion.
                    final String s = eachValue == null ? "" : eachValue.toString();
                    StringUtils.escapeXMLString(s, sb);
                    sb.append("</td>");
                }
                sb.append("</tr>\n");
            }
            sb.append("</tbody></table>");
            return sb.toString();
        }

        /**
         * Sum the column with the specified <code>columnIndex</code>. Values of type {@link Number}
         * are added, <code>null</code> values are ignored. All other object types will cause an
         * {@link IllegalArgumentException} to be thrown.
         *
         * @param columnIndex the 0-based column to be summed
         * @return the sum as an int
         */
        public int sum(int columnIndex) {
            int sum = 0;
            for (List<Object> eachRow : rows) {
                final Object o = eachRow.get(columnIndex);
                if (o instanceof Number) {
                    // Each value is truncated by intValue and the total is an int, so decimals
                    // drop fractions and large totals overflow silently. For example, 1.9 + 2.9
                    // sums to 3.
                    sum += ((Number) o).intValue();
                } else if (o != null) {
                    throw new IllegalArgumentException("Cannot sum non-numeric value '" + o + "' at columnIndex " + columnIndex + " (" + columnNames[columnIndex] + ")");
                }
            }
            return sum;
        }

        /**
         * An immutable map that provides access to the values in one
         * {@link List} and the corresponding names in the other list.
         */
        private final static class RowMap implements Map<String, Object> {
            private LinkedHashMap<String, Integer> indexByName;
            private List<Object> values;

            public RowMap(LinkedHashMap<String, Integer> indexByName, List<Object> values) {
                this.indexByName = indexByName;
                this.values = values;
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object put(String key, Object value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object remove(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void putAll(Map<? extends String, ? extends Object> m) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int size() {
                return values.size();
            }

            @Override
            public Collection<Object> values() {
                return values;
            }

            @Override
            public Set<String> keySet() {
                return indexByName.keySet();
            }

            @Override
            public boolean isEmpty() {
                return size() == 0;
            }

            @Override
            public boolean containsKey(Object key) {
                return indexByName.containsKey(key);
            }

            @Override
            public boolean containsValue(Object value) {
                return values.contains(value);
            }

            @Override
            public Object get(Object key) {
                final Integer index = indexByName.get(key);
                // Unknown keys return null, the same as a present column whose value is SQL NULL;
                // use containsKey to tell them apart.
                return index == null ? null : values.get(index);
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                // Entries are built fresh on each call in column order, so changes to the returned
                // set do not affect the map.
                LinkedHashSet<Entry<String, Object>> result = new LinkedHashSet<>(size());
                for (Entry<String, Integer> eachIndexEntry : indexByName.entrySet()) {
                    result.add(new SimpleImmutableEntry(eachIndexEntry.getKey(), values.get(eachIndexEntry.getValue())));
                }
                return result;
            }

            private static final class SimpleImmutableEntry implements Entry<String, Object> {
                final String key;
                final Object value;

                private SimpleImmutableEntry(String key, Object value) {
                    this.key = key;
                    this.value = value;
                }

                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public Object getValue() {
                    return value;
                }

                @Override
                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    private static final class NonClosingDataSource implements DataSource {
        final Connection connection;
        private PrintWriter logWriter;

        public NonClosingDataSource(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Connection getConnection() throws SQLException {
            // A new proxy is made on every call, but all of them delegate to the same underlying
            // connection, so statements from different helper calls share one session.
            return (Connection) Proxy.newProxyInstance(JDBCHelper.class.getClassLoader(), new Class[]{Connection.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only close is intercepted, so every other call, including rollback
                            // and commit, goes straight to the shared connection. Callers release
                            // connections via close in finally blocks, so this keeps one
                            // connection usable across many helper calls.
                            if (method.getName().equals("close")) {
                                // The wrapped connection stays open; close calls are ignored
                                log.log(Level.FINE, "Not closing connection");
                                return null;
                            } else {
                                // Method.invoke wraps exceptions thrown by the target in
                                // InvocationTargetException; it is unwrapped so that callers of
                                // the proxy see the original SQLException.
                                try {
                                    return method.invoke(connection, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        }
                    });
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            // Only the no-argument getConnection is supported by this wrapper.
            throw new AbstractMethodError();
        }

        @Override
        public int getLoginTimeout() throws SQLException {
            return 0;
        }

        @Override
        public PrintWriter getLogWriter() throws SQLException {
            return logWriter;
        }

        @Override
        public void setLoginTimeout(int seconds) throws SQLException {
        }

        @Override
        public void setLogWriter(PrintWriter printWriter) throws SQLException {
            this.logWriter = printWriter;
        }

        @Override
        public boolean isWrapperFor(Class<?> aClass) throws SQLException {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> aClass) throws SQLException {
            throw new AbstractMethodError();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            // This wrapper logs through JDBCHelper's own logger.
            return log;
        }
    }
}
