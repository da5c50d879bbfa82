/* Stand-in for the absent platform: numbers bills "<ENTITY>-000001" from a counter per entity kept in table t_cr_counter. */
package kd.bos.coderule.service;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CodeRuleServiceImp implements ICodeRuleService {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static volatile boolean created;

    /**
     * Ignores dataEntity and orgId, unlike the platform's service, which applies the entity's
     * configured code rule.
     */
    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getNumbers(entityNumber, 1)[0];
    }

    /** The next count numbers of the entity's counter. */
    public static synchronized String[] getNumbers(String entityNumber, int count) {
        if (!created) {
            DB.execute(ROUTE, "create table if not exists t_cr_counter (fentity varchar(100) primary key, fseq bigint)");
            created = true;
        }
        long last = 0;
        try (DataSet ds = DB.queryDataSet("coderule", ROUTE,
                "select fseq from t_cr_counter where fentity = ?", new Object[] {entityNumber})) {
            if (ds.hasNext()) {
                last = ds.next().getLong(0);
            } else {
                DB.execute(ROUTE, "insert into t_cr_counter (fentity, fseq) values (?, 0)", new Object[] {entityNumber});
            }
        }
        DB.execute(ROUTE, "update t_cr_counter set fseq = ? where fentity = ?", new Object[] {last + count, entityNumber});
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = entityNumber.toUpperCase() + "-" + String.format("%06d", last + i + 1);
        }
        return numbers;
    }
}
