/* Stand-in of the server's persistence layer: runs queries over JDBC on one connection per thread (PostgreSQL, settings blm.db.url/user/password). */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class RelationalAPI {
    private static final Logger LOG = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final ThreadLocal<Connection> shared = new ThreadLocal<>();

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** The current thread's connection; close() on it does nothing. */
    public Connection getConnection() {
        try {
            Connection con = shared.get();
            if (con == null || con.isClosed()) {
                Connection target = DriverManager.getConnection(System.getProperty("blm.db.url", "jdbc:postgresql://127.0.0.1:5432/blm"),
                        System.getProperty("blm.db.user", "postgres"), System.getProperty("blm.db.password", ""));
                shared.set((Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (p, m, args) -> {
                    if (m.getName().equals("close")) return null;
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
            }
            return shared.get();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to the database", e);
        }
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        QuerySQL.Stmt stmt;
        try {
            stmt = QuerySQL.select(query);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build the query", e);
        }
        LOG.fine(stmt.sql);
        return QuerySQL.dataSet(connection, stmt);
    }

    public String getSelectSQL(SelectQuery query) { return QuerySQL.select(query).inline(); }

    public void beginTransaction() {
        try {
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void commitTransaction() {
        try {
            Connection con = getConnection();
            if (!con.getAutoCommit()) {
                con.commit();
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void rollbackTransaction() {
        try {
            Connection con = getConnection();
            if (!con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a .sql file from the class path; statements end with ';' at the end of a line. */
    public void executeScript(String resource) {
        String name = resource.startsWith("/") ? resource.substring(1) : resource;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : RelationalAPI.class.getClassLoader()).getResourceAsStream(name)) {
            if (in == null) throw new IllegalArgumentException("No resource " + resource);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sql = new StringBuilder();
            String line;
            try (Statement st = getConnection().createStatement()) {
                while ((line = reader.readLine()) != null) {
                    if (line.trim().startsWith("--")) continue;
                    sql.append(line).append('\n');
                    if (line.trim().endsWith(";")) {
                        String s = sql.toString().trim();
                        sql.setLength(0);
                        if (s.length() > 1) st.execute(s);
                    }
                }
                if (!sql.toString().trim().isEmpty()) st.execute(sql.toString());
            }
            com.adventnet.ds.query.TableMeta.clear();
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Script " + resource + " failed", e);
        }
    }
}
