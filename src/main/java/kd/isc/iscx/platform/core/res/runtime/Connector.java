/*
 * Loads a connector record by id and opens JDBC connections from its url, user and password. Each
 * connection is wrapped so that entity queries on it go through EntityQueryFactory.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A connector: how to reach one system's database (JDBC url, user, password).
 */
public class Connector {

    private final DynamicObject row;

    private Connector(DynamicObject row) {
        this.row = row;
    }

    public static Connector get(long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_connector");
        // A missing record fails with the id in the message.
        if (row == null) {
            throw new IscBizException("连接器不存在：" + id);
        }
        return new Connector(row);
    }

    public ConnectionWrapper getConnection() {
        try {
            // Opens a new connection on each call; the caller must close it, as XTableLoader does
            // with try-with-resources.
            return new JdbcConnectionWrapper(DriverManager.getConnection(row.getString("url"), row.getString("user"), row.getString("password")),
                    new EntityQueryFactory());
        } catch (SQLException e) {
            // Rethrown unchecked, keeping the SQLException as the cause.
            throw new IscBizException(e.getMessage(), e);
        }
    }
}
