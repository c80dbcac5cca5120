/*
 * Exercises JDBCHelper on in-memory H2: parameterised updates and generated keys, queries mapped
 * row by row, single-value queries that give null, QueryData as maps, HTML and column sums, return
 * of pooled connections after failures, a statement cache still usable after a failed call, and
 * error messages naming the SQL, its arguments and the table.
 */
package com.nortetix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JDBCHelperTest {
    private Connection connection;
    private JDBCHelper helper;

    @Before
    public void setUp() throws Exception {
        // An unnamed in-memory database belongs to this one connection and is dropped when
        // tearDown closes it, so each test starts with an empty item table.
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        helper = new JDBCHelper(connection);
        helper.executeUpdate("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)");
    }

    @After
    public void tearDown() throws Exception {
        connection.close();
    }

    @Test
    public void updatesQueriesAndReturnsGeneratedKeys() throws Exception {
        // The mapper reads the key from the generated-keys result set; a fresh AUTO_INCREMENT
        // column hands out 1 first.
        Integer key = helper.executeUpdateWithGeneratedKeys("INSERT INTO item (name, qty) VALUES (?, ?)",
                rs -> rs.getInt(1), "a<b", 2);
        assertEquals(Integer.valueOf(1), key);
        helper.executeUpdate("INSERT INTO item (name, qty) VALUES (?, ?)", "c", 5);
        // A null argument is stored as SQL NULL, as the last check of this test reads back.
        helper.executeUpdate("INSERT INTO item (name, qty) VALUES (?, ?)", "d", null);
        assertEquals(1, helper.executeUpdate("UPDATE item SET qty = ? WHERE name = ?", 3, "a<b"));

        // After the update a<b has qty 3, c has 5 and d has NULL, which never compares greater
        // than 2, so only the first two remain, in id order.
        List<String> names = helper.executeQuery(rs -> rs.getString(1), "SELECT name FROM item WHERE qty > ? ORDER BY id", 2);
        assertEquals(List.of("a<b", "c"), names);
        assertEquals(Integer.valueOf(2), helper.executeQuerySingleInt("SELECT COUNT(*) FROM item WHERE qty IS NOT NULL"));
        // A query with no rows gives null, and a NULL value gives null too
        assertEquals(null, helper.executeQuerySingleInt("SELECT qty FROM item WHERE name = ?", "zzz"));
        assertEquals(null, helper.executeQuerySingleLong("SELECT qty FROM item WHERE name = ?", "d"));
    }

    @Test
    public void queryDataGivesMapsHtmlAndSums() throws Exception {
        // No rows: no header cells and no body rows
        assertEquals("<table><thead>\n\t<tr></tr>\n</thead><tbody>\n</tbody></table>",
                helper.executeQueryRows("SELECT name FROM item").toHtml());
        helper.executeUpdate("INSERT INTO item (name, qty) VALUES (?, ?)", "a<b", 2);
        helper.executeUpdate("INSERT INTO item (name, qty) VALUES (?, ?)", "c", null);
        // H2 reports unquoted aliases and column names in upper case, hence the keys LABEL and
        // QTY.
        JDBCHelper.QueryData data = helper.executeQueryRows("SELECT name AS label, qty FROM item ORDER BY id");

        List<Map<String, Object>> maps = data.toMaps();
        assertEquals("a<b", maps.get(0).get("LABEL"));
        assertEquals(2, maps.get(0).get("QTY"));
        // A NULL column stays in the map as a key with a null value.
        assertTrue(maps.get(1).containsKey("QTY"));
        assertEquals(null, maps.get(1).get("QTY"));
        // The first argument becomes the table id; text is escaped, so a<b shows as a&lt;b, and
        // NULL gives an empty cell.
        assertEquals("<table id=\"t\"><thead>\n\t<tr><th>LABEL</th><th>QTY</th></tr>\n</thead><tbody>\n"
                + "\t<tr><td>a&lt;b</td><td>2</td></tr>\n\t<tr><td>c</td><td></td></tr>\n</tbody></table>",
                data.toHtml("t", null));
        // Column indexes start at 0 here: column 1 is qty, and 2 plus the NULL row gives 2.
        assertEquals(2, data.sum(1));
        try {
            // Column 0 holds text, which sum rejects.
            data.sum(0);
            throw new AssertionError("text summed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void failuresReturnTheConnectionAndLeaveTheCacheWorking() throws Exception {
        // A named database with DB_CLOSE_DELAY=-1 stays alive, and so does its table, even when no
        // connection to it is open.
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1", "", "");
        JDBCHelper pooled = new JDBCHelper(pool);
        pooled.setLogLevel(null);
        pooled.executeUpdate("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
        assertEquals(Integer.valueOf(1), pooled.executeUpdateWithGeneratedKeys("INSERT INTO item (name) VALUES (?)", rs -> rs.getInt(1), "a"));
        assertEquals(List.of("a"), pooled.executeQuery(rs -> rs.getString(1), "SELECT name FROM item"));
        // SELECT FROM is invalid SQL, so each of the four entry points fails with SQLException.
        List<Callable<?>> failing = List.of(() -> pooled.executeUpdate("SELECT FROM"),
                () -> pooled.executeUpdateWithGeneratedKeys("SELECT FROM", rs -> 1),
                () -> pooled.executeQuery(rs -> 1, "SELECT FROM"), () -> pooled.executeQuerySingleInt("SELECT FROM"));
        for (Callable<?> call : failing) {
            try {
                call.call();
                throw new AssertionError("no failure");
            } catch (java.sql.SQLException expected) {
            }
        }
        // No active connections means every failing call gave its pooled connection back.
        assertEquals(0, pool.getActiveConnections());
        pool.dispose();

        helper.withPreparedStatementCache(new HashMap<String, PreparedStatement>());
        try {
            // Two arguments for one placeholder make this call fail; the identical SQL then
            // succeeds with the cache in place.
            helper.executeUpdate("INSERT INTO item (name) VALUES (?)", "a", "extra");
            throw new AssertionError("no failure");
        } catch (java.sql.SQLException expected) {
        }
        assertEquals(1, helper.executeUpdate("INSERT INTO item (name) VALUES (?)", "a"));
    }

    @Test
    public void failedSqlNamesStatementAndArguments() throws Exception {
        helper.executeUpdate("INSERT INTO item (id, name) VALUES (?, ?)", 7, "x");
        try {
            // Reusing id 7 breaks the primary key, and the message quotes the SQL and its
            // arguments.
            helper.executeUpdate("INSERT INTO item (id, name) VALUES (?, ?)", 7, "y");
            throw new AssertionError("no failure");
        } catch (java.sql.SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(id, name) VALUES (?, ?) with params [7, y]"));
        }
        try {
            helper.executeQuery(rs -> rs.getInt(1), "SELECT qty FROM nothing");
            throw new AssertionError("no failure");
        } catch (java.sql.SQLException e) {
            // H2 upper-cases the unquoted table name in its error text.
            assertTrue(e.getMessage(), e.getMessage().contains("NOTHING"));
        }
    }
}
