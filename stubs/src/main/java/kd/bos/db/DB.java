/* Stand-in for the absent platform: raw SQL with ? parameters on the embedded database. */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;

/**
 * Ignores routes; the platform uses each route's own database.
 */
public class DB {
    public static boolean execute(DBRoute route, String sql) {
        Store.exec(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.exec(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.batch(sql, params);
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Store.query(sql).toDataSet(algoKey);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.query(sql, params).toDataSet(algoKey);
    }
}
