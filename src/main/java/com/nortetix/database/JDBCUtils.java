package com.nortetix.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCUtils {

    /**
     * Binds args, in order, to the statement's parameters.
     */
    public static void populateArgs(PreparedStatement ps, Object[] args) throws SQLException {
        if (args == null)
            return;
        for (int n = 0; n < args.length; n++) {
            ps.setObject(n + 1, args[n]);
        }
    }
}
