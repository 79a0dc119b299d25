// Stand-in for the platform: JDBC on one in-memory H2 database. A statement runs in the current
// transaction of the thread (TX.requiresNew), else on its own. An entity whose metadata names a table
// keeps its header's simple fields there: column "f" + field name, "fid" for the id.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;

public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static Connection shared;

    public static synchronized Connection newConnection() {
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Connection connection() {
        Connection current = TX.current();
        if (current != null) {
            return current;
        }
        if (shared == null) {
            shared = newConnection();
        }
        return shared;
    }

    /**
     * The route argument is not used here: every batch runs on the one H2 database, inside the
     * thread's open transaction when there is one. The platform instead uses the route to pick the
     * database the statement runs on.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] param : params) {
                for (int i = 0; i < param.length; i++) {
                    statement.setObject(i + 1, param[i] instanceof Date ? new Timestamp(((Date) param[i]).getTime()) : param[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<DynamicProperty> columns(MainEntityType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof FieldProp && !(property instanceof BasedataProp) && !"id".equals(property.getName())) {
                columns.add(property);
            }
        }
        return columns;
    }

    public static void createTable(MainEntityType type) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(type.getTable()).append(" (fid bigint primary key");
        for (DynamicProperty property : columns(type)) {
            sql.append(", f").append(property.getName()).append(' ').append(
                    property instanceof BooleanProp ? "boolean" : property instanceof IntegerProp ? "int"
                            : property instanceof BigIntProp ? "bigint" : property instanceof DecimalProp ? "decimal(38,10)"
                            : property instanceof DateTimeProp ? "timestamp" : "varchar");
        }
        execute(sql.append(')').toString(), new Object[0]);
    }

    public static void writeRow(MainEntityType type, DynamicObject object) {
        List<DynamicProperty> columns = columns(type);
        StringBuilder sql = new StringBuilder("merge into ").append(type.getTable()).append(" (fid");
        Object[] values = new Object[columns.size() + 1];
        values[0] = object.getPkValue();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(", f").append(columns.get(i).getName());
            values[i + 1] = object.get(columns.get(i).getName());
        }
        sql.append(") key(fid) values (?").append(new String(new char[columns.size()]).replace("\0", ", ?")).append(')');
        execute(sql.toString(), values);
    }

    private static void execute(String sql, Object[] values) {
        List<Object[]> params = new ArrayList<>();
        params.add(values);
        executeBatch(null, sql, params);
    }

    /** The table's values of one object, by field name. */
    public static Map<String, Object> readRow(MainEntityType type, Object id) {
        Map<String, Object> row = new LinkedHashMap<>();
        try (PreparedStatement statement = connection().prepareStatement(
                "select * from " + type.getTable() + " where fid = ?")) {
            statement.setObject(1, id);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    for (DynamicProperty property : columns(type)) {
                        Object value = result.getObject("f" + property.getName());
                        if (value instanceof Timestamp) {
                            value = new Date(((Timestamp) value).getTime());
                        } else if (value instanceof BigDecimal) {
                            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
                            value = number.setScale(Math.max(0, number.scale()));
                        }
                        row.put(property.getName(), value);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }
}
