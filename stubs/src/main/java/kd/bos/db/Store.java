/* Stand-in for the absent platform: the one embedded H2 database, thread-bound transactions and typed result rows. */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;

public final class Store {
    public static final String DEFAULT_URL =
            "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=20000;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,TYPE";

    /** A transaction of the current thread. */
    public static final class Tx {
        final Connection conn;
        public volatile boolean rollbackOnly;

        Tx(Connection conn) {
            this.conn = conn;
        }
    }

    /** Result rows with their column names and JDBC types. */
    public static final class Rows {
        public final String[] names;
        public final int[] types;
        public final List<Object[]> rows;

        public Rows(String[] names, int[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }

        public DataSet toDataSet(String algoKey) {
            Field[] fields = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = new Field(names[i], dataType(types[i]));
            }
            return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
        }
    }

    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();
    private static volatile boolean ready;
    private static boolean starting;

    private Store() {
    }

    /** Starts the database and creates the tables from all metadata on the classpath (once per JVM). */
    public static void init() {
        if (ready) {
            return;
        }
        synchronized (Store.class) {
            if (ready || starting) {
                return;
            }
            starting = true;
            try {
                EntityMetadataCache.init();
            } finally {
                ready = true;
            }
        }
    }

    private static String url() {
        String url = System.getProperty("kd.db.url", DEFAULT_URL);
        return url.contains("NON_KEYWORDS") ? url : url + ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,TYPE";
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(url(), "sa", "");
    }

    private static Connection connection() {
        init();
        Tx tx = TXS.get().peek();
        if (tx != null) {
            return tx.conn;
        }
        try {
            Connection c = AUTO.get();
            if (c == null || c.isClosed()) {
                c = open();
                AUTO.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("database not reachable: " + e.getMessage(), e);
        }
    }

    public static Tx currentTx() {
        return TXS.get().peek();
    }

    public static Tx beginTx() {
        init();
        try {
            Connection c = open();
            c.setAutoCommit(false);
            Tx tx = new Tx(c);
            TXS.get().push(tx);
            return tx;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin transaction: " + e.getMessage(), e);
        }
    }

    public static void endTx(Tx tx) {
        TXS.get().remove(tx);
        try (Connection c = tx.conn) {
            if (tx.rollbackOnly) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("transaction end failed: " + e.getMessage(), e);
        }
    }

    public static int exec(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] batch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static Rows query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                int[] types = new int[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                    types[i] = md.getColumnType(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = value(rs.getObject(i + 1));
                    }
                    rows.add(r);
                }
                return new Rows(names, types, rows);
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                v = ((SqlParameter) v).value;
            }
            if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    /** JDBC values as the platform hands them out (java.util.Date, BigDecimal, Long, Integer, String, Boolean). */
    private static Object value(Object v) throws SQLException {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).longValue();
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        return v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
    }
}
