// Stand-in for the host platform: connections to the one database (H2), whose schema it creates on first use.
package kd.bos.db.tx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

public final class TX {

    /** The setting that names the database; by default an in-memory one kept for the life of the JVM. */
    public static final String URL_PROPERTY = "iscx.db.url";
    /** Names are kept in lower case, as the models name tables and columns. */
    public static final String DEFAULT_URL = "jdbc:h2:mem:iscx;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static volatile boolean ready;

    private TX() {
    }

    public static Connection getConnection(String route, boolean readOnly) {
        try {
            Connection cn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
            if (!ready) {
                createSchema(cn);
            }
            return cn;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized void createSchema(Connection cn) throws SQLException {
        if (ready) {
            return;
        }
        try (InputStream in = TX.class.getResourceAsStream("/schema.sql"); Statement st = cn.createStatement()) {
            String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            for (String sql : text.split(";\\s*\n")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        ready = true;
    }
}
