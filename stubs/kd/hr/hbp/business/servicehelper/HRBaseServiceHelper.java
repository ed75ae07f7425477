/*
 * Stand-in for the HR base platform's entity query helper: runs SQL over JDBC on the database
 * that the system property hr.jdbc.url names. An entity is the table of that name and a property
 * path its column, '.' written '_'; rows come back under the property names. The QFilters make
 * the WHERE clause, every value a parameter.
 */
package kd.hr.hbp.business.servicehelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    public static final String JDBC_URL = "hr.jdbc.url";
    private static Connection connection;
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The one connection of this process, opened on first use, so that an in-memory database
     * lives as long as the process.
     */
    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty(JDBC_URL));
        }
        return connection;
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters) {
        String[] properties = selectProperties.split(",");
        return new DataSet(new RowMeta(properties), query(properties, filters));
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        String[] properties = selectProperties.split(",");
        return query(properties, filters).stream().map(values -> {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < properties.length; i++) {
                row.put(properties[i], values[i]);
            }
            return new DynamicObject(row);
        }).toArray(DynamicObject[]::new);
    }

    private List<Object[]> query(String[] properties, QFilter[] filters) {
        List<String> columns = new ArrayList<>();
        for (String property : properties) {
            columns.add(column(property));
        }
        StringBuilder sql = new StringBuilder("SELECT " + String.join(",", columns) + " FROM " + entityName + " WHERE 1=1");
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters) {
            sql.append(" AND ").append(where(filter, params));
        }
        return executeQuery(sql.toString(), params);
    }

    /**
     * Runs a query with its parameters, a Date as a timestamp, and gives its rows; a failure throws
     * KDBizException.
     */
    public static List<Object[]> executeQuery(String sql, List<Object> params) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                Object param = params.get(i);
                statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                int columnCount = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Object[] row = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("", "query failed: " + e.getMessage()));
        }
    }

    private static String column(String property) {
        return property.trim().replace('.', '_');
    }

    /**
     * The condition that the column is one of the values, which are added to params; no values
     * match nothing.
     */
    public static String in(String column, Collection<?> values, List<Object> params) {
        params.addAll(values);
        return values.isEmpty() ? "1=0" : column + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }

    /**
     * One condition and its nests, joined with AND; "in" takes a collection or one value.
     */
    private static String where(QFilter filter, List<Object> params) {
        String column = column(filter.getProperty());
        Object value = filter.getValue();
        String condition;
        if ("in".equalsIgnoreCase(filter.getCP())) {
            condition = in(column, value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value), params);
        } else {
            params.add(value);
            condition = column + " " + filter.getCP() + " ?";
        }
        StringBuilder sql = new StringBuilder("(" + condition);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql.append(" AND ").append(where(nest.getFilter(), params));
        }
        return sql.append(')').toString();
    }
}
