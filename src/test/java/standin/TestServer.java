/* Test helper: one stand-in server per test JVM on a fresh blm_test schema, with HTTP and SQL shortcuts for assertions. */
package standin;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.eclipse.jetty.server.Server;

/**
 * Usage: {@code TestServer.http("GET", "/api/bitlocker/policy/allpolicies", null)} returns a {@link Reply};
 * {@code TestServer.sql("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", id)} returns the rows (an INSERT ...
 * RETURNING works too; other updates return an empty list). The first call recreates the public schema of the
 * test database and starts the server; tests create their own data and never rely on order.
 */
public final class TestServer {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    private static int port;

    /** Status and body of an HTTP answer. */
    public record Reply(int status, String body) {
    }

    private TestServer() {
    }

    /** Starts the server once per JVM (after dropping and recreating the schema) and returns its port. */
    public static synchronized int port() {
        if (server == null) {
            try {
                try (Statement st = RelationalAPI.getInstance().getConnection().createStatement()) {
                    st.execute("DROP SCHEMA public CASCADE");
                    st.execute("CREATE SCHEMA public");
                }
                server = StandInServer.start(0);
                port = StandInServer.port(server);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return port;
    }

    /** Sends a request as the default login 1; jsonBody may be null. */
    public static Reply http(String method, String path, String jsonBody) {
        return http(method, path, jsonBody, null);
    }

    /** Sends a request as the given seeded login (header X-Login-ID; null = login 1). */
    public static Reply http(String method, String path, String jsonBody, Long loginId) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody))
                .header("Content-Type", "application/json").header("Accept", "application/json");
        if (loginId != null) b.header("X-Login-ID", loginId.toString());
        return send(b, method + " " + path);
    }

    /** A GET that accepts text/plain only (http asks for JSON). */
    public static Reply text(String path) {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path)).header("Accept", "text/plain"), "GET " + path);
    }

    private static Reply send(HttpRequest.Builder request, String what) {
        try {
            HttpResponse<String> r = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(r.statusCode(), r.body());
        } catch (Exception e) {
            throw new IllegalStateException(what + " failed", e);
        }
    }

    /** Posts to the agent servlet as the computer's agent (customer 1) and waits until the queues are idle. */
    public static Reply agent(int action, long resourceId, String body) {
        Reply reply = http("POST", "/bitlocker?actionToCall=" + action + "&resourceid=" + resourceId + "&customerId=1", body);
        try {
            if (!DCQueueHandler.awaitIdle()) throw new IllegalStateException("queues still busy after agent post " + action);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    /** Runs one statement with bound parameters; returns its rows (empty for a statement without a result). */
    public static List<Object[]> sql(String query, Object... params) {
        port();
        Connection c = RelationalAPI.getInstance().getConnection();
        try (PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            List<Object[]> rows = new ArrayList<>();
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (Exception e) {
            throw new IllegalStateException("sql failed: " + query, e);
        }
    }

    /** First column of the first row, or null. */
    public static Object value(String query, Object... params) {
        List<Object[]> rows = sql(query, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Inserts a login (its user, login and account rows) with the given roles (AaaRole names), mapped to the resources; returns its id. */
    public static long addLogin(String name, int scope, List<String> roles, long... resources) {
        Object user = value("INSERT INTO AAAUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
        long login = ((Number) value("INSERT INTO AaaLogin (USER_ID, NAME, SCOPE) VALUES (?, ?, ?) RETURNING LOGIN_ID", user, name, scope)).longValue();
        Object account = value("INSERT INTO AaaAccount (LOGIN_ID) VALUES (?) RETURNING ACCOUNT_ID", login);
        for (String role : roles) sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", account, role);
        for (long r : resources) sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?)", login, r);
        return login;
    }

    /** The log records written (by any logger) while the action runs. */
    public static List<LogRecord> logged(Runnable action) {
        List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        Handler capture = new Handler() {
            public void publish(LogRecord r) {
                records.add(r);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger root = Logger.getLogger("");
        root.addHandler(capture);
        try {
            action.run();
        } finally {
            root.removeHandler(capture);
        }
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** Inserts a managed Windows computer (Resource, ManagedComputer, Computer rows) of customer 1; returns its id. */
    public static long addComputer(String name, String domain) {
        long id = ((Number) value("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, 1) RETURNING RESOURCE_ID", name, domain)).longValue();
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, FRIENDLY_NAME, MANAGED_STATUS) VALUES (?, ?, 61)", id, name);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) VALUES (?, 1, 'Windows 11')", id);
        return id;
    }
}
