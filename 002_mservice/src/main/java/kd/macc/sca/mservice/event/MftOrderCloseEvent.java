/*
 * Handles the work-order close business event by reading the closed work-order entry ids from the
 * event's JSON source. For each entry and cost account, it records one auto-calculation log row in
 * t_sca_autocalclog. handleEvent collects the ids and passes them to saveEventLog. saveEventLog
 * calls groupOrgToOrderEntrys to look the entries up in both order forms and map each
 * manufacturing org to its accounting orgs, then calls getCostaccount for each accounting org's
 * initialized standard-cost accounts. Entries with no accounting org or no cost account still get
 * a row with status 04 and an explanatory message, so every collected id yields at least one row,
 * and all rows go out in one batch insert.
 */
package kd.macc.sca.mservice.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 监听工单关闭事件
 */
public class MftOrderCloseEvent implements IEventServicePlugin {

    private static final Log log = LogFactory.getLog(MftOrderCloseEvent.class);

    /**
     * 事件处理：解析工单分录id并写入自动计算日志
     */
    @Override
    public Object handleEvent(KDBizEvent e) {

        // A set, so an entry id repeated across the JSON objects is logged only once.
        Set<Long> mftorderentryids = Sets.newHashSetWithExpectedSize(10);
        String jsonSource = e.getSource();
        log.info("接收工单关闭事件参数：" + jsonSource);
        if (!StringUtils.isEmpty(jsonSource)) {
            // The source is read as a JSON array of objects, each carrying a mftorderentryids
            // array of numeric ids, and the ids of every object are merged.
            JSONArray custparamJs = JSONArray.fromObject( jsonSource );
            for ( int index = 0; index < custparamJs.size(); index++) {
                JSONObject obj = custparamJs.getJSONObject( index );
                JSONArray array = obj.getJSONArray( "mftorderentryids" );
                for ( int i = 0; i < array.size(); i++ ){
                    mftorderentryids.add( array.getLong( i ) );
                }
            }

        }
        if (!mftorderentryids.isEmpty()) {
            try {
                saveEventLog(mftorderentryids);
            } catch (Exception ex) {
                log.error("接收工单关闭事件处理出现错误：{}", ex.getMessage());
                log.error(ex);
                // Rethrown after logging so the failure propagates to the caller of handleEvent
                // rather than being swallowed.
                throw ex;
            }
        }
        // Returns the event id whether or not any entry id was found.
        return e.getEventId();
    }

    private static final String INSERT_LOG_SQL = "INSERT INTO t_sca_autocalclog (fid,fbiztype,forderentryid,fmanuorgid,forderno,forderentryseq,fsyncdate,fstatus,flastexecdate,"
            + "ftrytimes,forgid,fcostaccountid,fexeclog) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private void saveEventLog(Set<Long> mftorderentryids) {
        // Filled by groupOrgToOrderEntrys with the bill number, entry sequence and manufacturing
        // org for each entry id. Entries not found in either order form stay absent and are logged
        // with an empty bill number and zero ids.
        Map<Long, Tuple3<String, Long, Long>> entryToOrderNoMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Set<Long>> orgOrderEntryIds = groupOrgToOrderEntrys(new ArrayList<>(mftorderentryids), entryToOrderNoMap);
        Set<Long> matchOrgEntryIds = Sets.newHashSetWithExpectedSize(mftorderentryids.size());
        List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(mftorderentryids.size());
        if (!orgOrderEntryIds.isEmpty()) {
            for (Map.Entry<Long, Set<Long>> entry : orgOrderEntryIds.entrySet()) {
                Long orgId = entry.getKey();
                // Every entry reached through some accounting org is marked matched here, even if
                // that org has no cost account, so it is not logged again as unmatched below.
                matchOrgEntryIds.addAll(entry.getValue());
                List<Long> accountIds = getCostaccount(orgId, "sca");
                // getCostaccount returns null rather than an empty list when nothing matches, and
                // isEmpty covers that case too.
                if (CollectionUtils.isEmpty(accountIds)) {
                    String logInfo = ResManager.loadKDString("未匹配账簿信息，请确认核算组织下是否存在启用并完成初始化的标准成本账簿。", "MftOrderCloseEvent_0",
                            "macc-sca-mservice", new Object[0]);
                    for (Long entryId : entry.getValue()) {
                        String orderNo = "";
                        Long entrySeq = 0L;
                        Long manuorg = 0L;
                        if (entryToOrderNoMap.containsKey(entryId)) {
                            orderNo = entryToOrderNoMap.get(entryId).t1;
                            entrySeq = entryToOrderNoMap.get(entryId).t2;
                            manuorg = entryToOrderNoMap.get(entryId).t3;
                        }
                        logParamObjs.add(getParam("00", entryId, manuorg, orderNo, entrySeq, "04", orgId, 0L, logInfo));
                    }
                } else {
                    for (Long entryId : entry.getValue()) {
                        String orderNo = "";
                        Long entrySeq = 0L;
                        Long manuorg = 0L;
                        if (entryToOrderNoMap.containsKey(entryId)) {
                            orderNo = entryToOrderNoMap.get(entryId).t1;
                            entrySeq = entryToOrderNoMap.get(entryId).t2;
                            manuorg = entryToOrderNoMap.get(entryId).t3;
                        }
                        // One row is added per account. An entry under an org with two cost
                        // accounts gets two status-00 rows, and an entry mapped to two accounting
                        // orgs gets rows under each org.
                        for (Long accountId : accountIds) {
                            logParamObjs.add(getParam("00", entryId, manuorg, orderNo, entrySeq, "00", orgId, accountId, " "));
                        }
                    }
                }

            }
        }
        // The remaining ids are those whose manufacturing org has no accounting org, or that were
        // not found in the order forms. Each gets a status-04 row with org and account set to 0.
        mftorderentryids.removeAll(matchOrgEntryIds);
        String logInfo = ResManager.loadKDString("根据工单信息信息未匹配到核算组织。", "MftOrderCloseEvent_1", "macc-sca-mservice", new Object[0]);
        for (Long entryId : mftorderentryids) {
            String orderNo = "";
            Long entrySeq = 0L;
            Long manuorg = 0L;
            if (entryToOrderNoMap.containsKey(entryId)) {
                orderNo = entryToOrderNoMap.get(entryId).t1;
                entrySeq = entryToOrderNoMap.get(entryId).t2;
                manuorg = entryToOrderNoMap.get(entryId).t3;
            }
            logParamObjs.add(getParam("00", entryId, manuorg, orderNo, entrySeq, "04", 0L, 0L, logInfo));
        }
        if (!logParamObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("cal"), INSERT_LOG_SQL, logParamObjs);
        }
    }

    /**
     * Values follow the INSERT column order: a fresh id, then the given fields, the current time
     * as sync date, a null last-exec date and zero tries.
     */
    private Object[] getParam(String biztype, Long orderEntryId, Long manuorgId, String orderNo, Long entrySeq, String status, Long orgId, Long accountId, String log) {
        return new Object[]{ID.genLongId(), biztype, orderEntryId, manuorgId, orderNo, entrySeq, new java.util.Date(), status, null, 0, orgId, accountId, log};
    }

    /**
     * Collects the cost account ids from the org's started standard-cost records for the given
     * app, keeping only entries that are both enabled and initialized. Returns null when there are
     * none.
     */
    private List<Long> getCostaccount(Long accountOrgId, String appnum) {
        QFilter filter = new QFilter("org", "=", accountOrgId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        filter.and("appnum", "=", appnum);
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filter.toArray());
        if (!CollectionUtils.isEmpty(costAccountIds)) {
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toList());
        }
        return null;

    }

    /**
     * Looks the entry ids up in both pom_mftorder and om_mftorder, unions the rows, and inverts
     * the manufacturing-org grouping into a map from accounting org to entry ids. Example:
     * manufacturing org M with entries e1 and e2 and accounting orgs A and B yields A to {e1, e2}
     * and B to {e1, e2}.
     */
    private Map<Long, Set<Long>> groupOrgToOrderEntrys(List<Long> mftorderentryids, Map<Long, Tuple3<String, Long, Long>> entryToOrderNoMap) {
        QFilter filter = new QFilter("treeentryentity.id", "in", mftorderentryids);
        DataSet pomOrderDs = QueryServiceHelper.queryDataSet("pomMftOrder",
                "pom_mftorder", "id,billno,treeentryentity.seq entrySeq,treeentryentity.id entryid,org", new QFilter[]{filter}, null);
        DataSet omOrderDs = QueryServiceHelper.queryDataSet("pomMftOrder",
                "om_mftorder", "id,billno,treeentryentity.seq entrySeq,treeentryentity.id entryid,org", new QFilter[]{filter}, null);
        pomOrderDs = pomOrderDs.union(omOrderDs);
        DataSet pomOrderCopyDs = pomOrderDs.copy();
        //生产组织@对应的财务核算组织
        Map<Long, List<Long>> manuOrgToAccOrgMap = Maps.newHashMapWithExpectedSize(10);
        //生产组织@工单分录
        Map<Long, Set<Long>> manuOrgOrderMap = Maps.newHashMapWithExpectedSize(10);
        for (Row row : pomOrderCopyDs) {
            Long org = row.getLong("org");
            manuOrgToAccOrgMap.putIfAbsent(org, Lists.newArrayList());
            manuOrgOrderMap.computeIfAbsent(org, t -> Sets.newHashSetWithExpectedSize(10)).add(row.getLong("entryid"));
            // Side output for the caller; a later row for the same entry id overwrites an earlier
            // one.
            entryToOrderNoMap.put(row.getLong("entryid"), new Tuple3<String, Long, Long>(row.getString("billno"), row.getLong("entrySeq"), org));
        }
        for (Map.Entry<Long, List<Long>> entry : manuOrgToAccOrgMap.entrySet()) {
            List<Long> accOrgs = OrgUnitServiceHelper.getFromOrgs("04", entry.getKey(), "10", true);
            if (!accOrgs.isEmpty()) {
                entry.getValue().addAll(accOrgs);
            }
        }
        //财务组织@工单分录
        Map<Long, Set<Long>> orgOrdersMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<Long, List<Long>> entry : manuOrgToAccOrgMap.entrySet()) {
            Set<Long> manuOrgOrders = manuOrgOrderMap.get(entry.getKey());
            // Manufacturing orgs without any accounting org are dropped here, which leaves their
            // entries for the unmatched branch in saveEventLog.
            if (entry.getValue().isEmpty() || (manuOrgOrders == null || manuOrgOrders.isEmpty())) {
                continue;
            }
            for (Long accOrg : entry.getValue()) {
                orgOrdersMap.computeIfAbsent(accOrg, t -> Sets.newHashSetWithExpectedSize(10)).addAll(manuOrgOrders);
            }
        }
        return orgOrdersMap;
    }

    /**
     * Immutable triple; here it carries the bill number, entry sequence and manufacturing org.
     */
    static class Tuple3<T1, T2, T3> {
        public final T1 t1;
        public final T2 t2;
        public final T3 t3;

        public Tuple3(T1 t1, T2 t2, T3 t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }
    }

}
