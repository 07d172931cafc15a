// Stand-in for the host platform: SQL access. Every route leads to one database, H2 in memory
// unless the setting kd.db.url names another. On first use its tables are created from the entity
// schema and the seed files (setting kd.db.seeds) are run.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;

public class DB {

    private static final String URL = System.getProperty("kd.db.url", "jdbc:h2:mem:phm;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000");
    private static final ThreadLocal<Connection> OWN = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Connection>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);
    private static boolean initialised;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            DynamicObjectType rowType = new DynamicObjectType(algoKey);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                rowType.add(new Prop(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), Kind.ANY, null, null));
            }
            List<DynamicObject> rows = new ArrayList<>();
            while (resultSet.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = resultSet.getObject(i);
                    row.set(i - 1, value instanceof Date ? DynamicObject.toDate(value) : value);
                }
                rows.add(row);
            }
            return new ListDataSet(rows);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        String sql = "select count(*) from information_schema.tables where upper(table_name) = upper(?)";
        try (PreparedStatement statement = prepare(sql, new Object[]{tableName}); ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() && resultSet.getInt(1) > 0;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** A statement on this thread's connection with the parameters bound in order. */
    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date) {
                value = new java.sql.Timestamp(((Date) value).getTime());
            } else if (value instanceof Character || value instanceof Enum) {
                value = DynamicObject.toText(value);
            }
            statement.setObject(i + 1, value);
        }
        return statement;
    }

    /** This thread's connection: its innermost transaction's, else its own auto-commit one. */
    public static Connection connection() {
        Connection transaction = TRANSACTIONS.get().peek();
        if (transaction != null) {
            return transaction;
        }
        if (OWN.get() == null) {
            OWN.set(open());
        }
        return OWN.get();
    }

    public static void beginTransaction() {
        Connection connection = open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
        TRANSACTIONS.get().push(connection);
    }

    public static void endTransaction(boolean rollback) {
        try (Connection connection = TRANSACTIONS.get().pop()) {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    private static synchronized Connection open() {
        try {
            Connection connection = DriverManager.getConnection(URL);
            if (!initialised) {
                initialised = true;
                EntityStore.createTables(connection);
                try (Statement statement = connection.createStatement()) {
                    for (String seed : System.getProperty("kd.db.seeds", "phm-seed.sql").split(",")) {
                        for (String line : EntityMetadataCache.readResource(seed.trim()).split("\n")) {
                            if (!line.isBlank() && !line.startsWith("--")) {
                                statement.execute(line);
                            }
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
