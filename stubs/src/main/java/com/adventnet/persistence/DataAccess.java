// Stand-in for the product framework's database layer (com.adventnet.persistence): writes and reads rows over JDBC,
// values bound as parameters. The database is named by resources/properties/community-db.properties (url, user, password).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class DataAccess {
    private static final String SETTINGS = "resources/properties/community-db.properties";

    private static Connection getConnection() throws DataAccessException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
            return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user", ""),
                    settings.getProperty("password", ""));
        } catch (IOException | SQLException e) {
            throw new DataAccessException("Cannot open the database: " + e.getMessage(), e);
        }
    }

    /** Identifiers are quoted upper case, as unquoted names are stored, so that names like KEY stay usable. */
    private static String name(String identifier) {
        return "\"" + identifier.toUpperCase().replace("\"", "") + "\"";
    }

    private static String names(List<String> identifiers, String suffix, String separator) {
        return identifiers.stream().map(id -> name(id) + suffix).collect(Collectors.joining(separator));
    }

    public static void add(DataObject dataObject) throws DataAccessException {
        write(dataObject, false);
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        write(dataObject, true);
    }

    /** Inserts, or updates by primary key, every row of the data object in one transaction. */
    private static void write(DataObject dataObject, boolean update) throws DataAccessException {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            for (String table : dataObject.getTableNames()) {
                List<String> keys = update ? primaryKey(connection, table) : List.of();
                for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
                    Row row = rows.next();
                    List<String> columns = new ArrayList<>(row.getColumns());
                    String sql;
                    if (update) {
                        columns.removeIf(column -> keys.contains(column.toUpperCase()));
                        sql = "UPDATE " + name(table) + " SET " + names(columns, " = ?", ", ")
                                + " WHERE " + names(keys, " = ?", " AND ");
                        columns.addAll(keys);
                    } else {
                        sql = "INSERT INTO " + name(table) + " (" + names(columns, "", ", ") + ") VALUES ("
                                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
                    }
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        for (int i = 0; i < columns.size(); i++) {
                            statement.setObject(i + 1, value(row, columns.get(i)));
                        }
                        statement.executeUpdate();
                    }
                }
            }
            connection.commit();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static Object value(Row row, String column) {
        for (String name : row.getColumns()) {
            if (name.equalsIgnoreCase(column)) {
                return row.get(name);
            }
        }
        return null;
    }

    private static List<String> primaryKey(Connection connection, String table) throws SQLException, DataAccessException {
        List<String> keys = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        if (keys.isEmpty()) {
            throw new DataAccessException("Table " + table + " has no primary key to update by");
        }
        return keys;
    }

    static DataObject select(SelectQuery query) throws DataAccessException {
        String table = query.getTable().getTableName();
        List<String> columns = query.getSelectColumns().stream().map(Column::getColumnName).collect(Collectors.toList());
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(columns.isEmpty() || columns.contains("*") ? "*" : names(columns, "", ", "))
                .append(" FROM ").append(name(table));
        Criteria criteria = query.getCriteria();
        if (criteria != null) {
            sql.append(" WHERE ").append(name(criteria.getColumn().getColumnName()))
                    .append(criteria.getValue() == null ? " IS NULL" : " = ?");
        }
        List<SortColumn> sortColumns = query.getSortColumns();
        if (!sortColumns.isEmpty()) {
            sql.append(" ORDER BY ").append(sortColumns.stream()
                    .map(sort -> name(sort.getColumn().getColumnName()) + (sort.isAscending() ? " ASC" : " DESC"))
                    .collect(Collectors.joining(", ")));
        }
        DataObject dataObject = new DataObject();
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            if (criteria != null && criteria.getValue() != null) {
                statement.setObject(1, criteria.getValue());
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Row row = new Row(table);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.set(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    dataObject.addRow(row);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }
}
