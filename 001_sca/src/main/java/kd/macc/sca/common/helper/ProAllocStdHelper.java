/*
 * Loads the audited work-in-process allocation standards of one org and cost book into a
 * string-keyed map, then resolves the standard for a cost center and sub-element by falling back
 * from the most specific key to the book-wide one. The map built by getDiffProAllocStdMap is the
 * one that getProAllocStd and getByFallback read, so both sides must use the same
 * account@center@subelement key layout.
 */
package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品分配标准（生产费用分摊标准设置单 sca_proallocstd）：0 全部完工，1 按数量，2 按约当产量，5 全部留在产品。
 * The map key is costaccount@costcenter@subelement; an entry with costcenter or subelement 0 applies to all.
 */
public class ProAllocStdHelper {

    private static final String SPLIT = "@";

    /**
     * 取核算组织、成本账簿下已审核的分配标准，按 成本账簿@成本中心@子要素 组成映射。
     */
    public static Map<String, String> getDiffProAllocStdMap(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("billstatus", "=", "C");
        Map<String, String> stdMap = new HashMap<>(16);
        // Ordering by auditdate lets the put below keep the latest audited value for a repeated
        // key; the try block closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.macc.sca.common.helper.ProAllocStdHelper", "sca_proallocstd",
                "costaccount,entryentity.costcenter costcenter,entryentity.subelement subelement,entryentity.allocstd allocstd",
                filter.toArray(), "auditdate")) {
            for (Row row : ds) {
                // 后审核的单据覆盖先审核的
                stdMap.put(row.getLong("costaccount") + SPLIT + row.getLong("costcenter") + SPLIT + row.getLong("subelement"),
                        row.getString("allocstd"));
            }
        }
        return stdMap;
    }

    /**
     * 按 成本中心+子要素、成本中心、子要素、整个账簿 的顺序取分配标准，未设置返回 null。
     */
    public static String getProAllocStd(Map<String, String> proAllocStdMap, Long costAccountId, Long costCenterId, Long subelementId) {
        // Blank standards count as unset, so a whitespace-only value at 301@702@1300 falls through
        // to 301@702@0.
        return getByFallback(proAllocStdMap, costAccountId, costCenterId, subelementId, std -> !std.trim().isEmpty());
    }

    /**
     * 按 prefix@first@second、prefix@first@0、prefix@0@second、prefix@0@0 的顺序取第一个有效值（0 表示对全部适用），
     * 都没有返回 null。
     */
    public static <V> V getByFallback(Map<String, V> map, Long prefix, Long first, Long second, Predicate<V> valid) {
        if (map == null) {
            return null;
        }
        // For prefix 301, first 702 and second 1300, the lookups are 301@702@1300, 301@702@0,
        // 301@0@1300 and then 301@0@0.
        String[] keys = {first + SPLIT + second, first + SPLIT + 0, 0 + SPLIT + second, 0 + SPLIT + 0};
        for (String key : keys) {
            V value = map.get(prefix + SPLIT + key);
            if (value != null && valid.test(value)) {
                return value;
            }
        }
        return null;
    }
}
