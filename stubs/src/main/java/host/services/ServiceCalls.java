/* Stand-in for the other applications: keeps every call made to their services in table t_host_servicecall. */
package host.services;

import java.sql.Timestamp;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ServiceCalls {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static volatile boolean created;

    /** Stores the call (service, method, arguments as JSON) and returns its id. */
    public static long record(String service, String method, Object... args) {
        createTable();
        long id = ID.genLongId();
        DB.execute(ROUTE, "insert into t_host_servicecall (fid, fservice, fmethod, fargs, fcalltime) values (?, ?, ?, ?, ?)",
                new Object[] {id, service, method, SerializationUtils.toJsonString(args), new Timestamp(System.currentTimeMillis())});
        return id;
    }

    /** Creates t_host_servicecall if it is not there yet (so it can be read before any call). */
    public static void createTable() {
        if (!created) {
            DB.execute(ROUTE, "create table if not exists t_host_servicecall (fid bigint primary key, fservice varchar(200), "
                    + "fmethod varchar(200), fargs clob, fcalltime timestamp)");
            created = true;
        }
    }
}
