/*
 * Runs once per calculation, in the batch whose sequence number is 1. It collects cost objects
 * that appear in this period's calculation results with bizstatus A but are not among the cost
 * objects of this run. For those objects it marks the matching calculation results as expired,
 * deletes their cost confirmation bills with bizstatus A, and deletes their resource absorption
 * bills whose vouchernum is a single space. The args field is set at the start of doExecute, and
 * every helper reads it, so the helpers can only run after that assignment.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * <p>
 * <b>删除不在本次核算范围的计算结果</b>
 * </p>
 */
public class DeleteNotinCalcRangeResultAction extends AbstractSingleBatchAction {
    private static final Log LOG = LogFactory.getLog(DeleteNotinCalcRangeResultAction.class);

    private static final String ALGO_KEY_PRE = DeleteNotinCalcRangeResultAction.class.getCanonicalName();
    /**
     * The two placeholders are filled in order: first the new forgid value, then the fid of the
     * row to update.
     */
    private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";

    private CostCalcArgs args;

    @Override
    protected void doExecute() {

        // Later batches skip everything, so the cross-batch cleanup happens once per run rather
        // than once per batch.
        if (getSingleBatchContext().getCurrBatchSeq() == 1) {
            args = getContext().getInputArgs();
            // 获取本次计算范围外的成本核算对象
            Set<Long> costObjectIds = loadOtherCostObjectIds();
            // When nothing is out of range, the confirmation-bill and resource-absorption
            // deletions below are skipped as well.
            if (costObjectIds.isEmpty()) {
                LOG.info(ResManager.loadKDString("DeleteNotinCalcRangeResultAction-无失效的计算结果表数据", "DeleteNotinCalcRangeResultAction_0", "macc-sca-mservice"));
                return;
            }
            logCostobjectId(costObjectIds);
            // 读取失效的计算结果ID
            Set<Long> resultIds = loadExpiredCalcResultIds(costObjectIds);
            if (!resultIds.isEmpty()) {
                // 更新失效标识
                expireCalcResult(resultIds);

                // Each expired id is added to the batch result manager's shared expired-id
                // collection, so later code can see which results were expired.
                for (Long resultId : resultIds) {
                    getSingleBatchResultManager().getExpiredCalcResultIds().add(resultId);
                }
            }

            // 读取未确认的失效的成本确认单ID
            Set<Long> unConfirmBillIds = loadUnConfirmBillIds(costObjectIds);
            if (!unConfirmBillIds.isEmpty()) {
                Object[] pks = unConfirmBillIds.toArray();
                MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
                DeleteServiceHelper.delete(dt, pks);

                LOG.info(String.format(ResManager.loadKDString("删除未确认的成本确认单 %s 张 : %s", "DeleteNotinCalcRangeResultAction_1", "macc-sca-mservice"), unConfirmBillIds.size(), StringUtils.join(pks, ",")));
            }

            // This runs whether or not any calculation results or confirmation bills were found,
            // since it depends only on the non-empty cost object set.
            deleteNotVoucher(costObjectIds);
        }
    }

    /**
     * Splits the ids across several log entries so no single entry grows without bound. Each id is
     * written with a trailing comma. Once the buffer passes 2000 characters it is logged and
     * restarted. The final call always logs, even when the last flush left the buffer empty.
     */
    private void logCostobjectId(Set<Long> costObjectIds) {
        StringBuilder sb = new StringBuilder();
        for (Long id : costObjectIds) {
            sb.append(id).append(",");
            if (sb.length() > 2000) {
                LOG.info(String.format(ResManager.loadKDString("DeleteNotinCalcRangeResultAction-失效的成本核算对象id:%s", "DeleteNotinCalcRangeResultAction_2", "macc-sca-mservice"), sb.toString()));
                sb = new StringBuilder();
            }
        }
        LOG.info(String.format(ResManager.loadKDString("DeleteNotinCalcRangeResultAction-失效的成本核算对象id:%s", "DeleteNotinCalcRangeResultAction_2", "macc-sca-mservice"), sb.toString()));
    }

    /**
     * 获取未结算的成本核算对象（从计算结果单取，排除本次成本计算会包含的核算对象）
     */
    private Set<Long> loadOtherCostObjectIds() {
        // This is a set, so a cost object that appears in several calculation results is reported
        // only once.
        Set<Long> otherCostObjectIds = new HashSet<>();

        QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
        orgFilter.and(new QFilter("bizstatus", "=", "A"));

        // The cost-center and manufacturing-org conditions narrow the query only when those
        // arguments are present. A manufacturing org id of null or zero or below adds no
        // condition.
        if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
            orgFilter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            orgFilter.and(new QFilter("costobject.manuorg", "=", args.getManuOrgId()));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"), "sca_calcresult", "billno, costobject", new QFilter[]{orgFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costObjectId = row.getLong("costobject");
                // Keeps only cost objects outside this run's range. For example, if results exist
                // for objects 1, 2 and 3 and the run covers 1 and 3, only 2 is returned.
                if (!args.getCostObjectIds().contains(costObjectId)) {
                    otherCostObjectIds.add(costObjectId);
                }
            }
        }

        LOG.info(String.format(ResManager.loadKDString("获取未结算的成本核算对象（从计算结果单取，排除本次成本计算会包含的核算对象），共取出 %s 张，取数条件：\r\n %s", "DeleteNotinCalcRangeResultAction_3", "macc-sca-mservice"), otherCostObjectIds.size(), getContext().getFilterBuilder().buildQFilterLogString(orgFilter)));

        return otherCostObjectIds;
    }

    /**
     * 读取失效的计算结果
     */
    private Set<Long> loadExpiredCalcResultIds(Set<Long> costObjectIds) {
        // The same common filter and cost-center narrowing are used by the confirmation-bill and
        // resource-absorption queries below, so all three act on the same cost objects.
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, new ArrayList<>(costObjectIds), true, true, true);
        if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }

        Set<Long> ids = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE, "sca_calcresult", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Reads by column index 0, which is the only selected field, id.
                ids.add(row.getLong(0));
            }
        }

        LOG.info(String.format(ResManager.loadKDString("读取失效的成本计算结果，共取出单据%s张，取数条件：\r\n %s", "DeleteNotinCalcRangeResultAction_4", "macc-sca-mservice"), ids.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));

        return ids;
    }

    /**
     * 读取未确认失效的成本确认单
     */
    private Set<Long> loadUnConfirmBillIds(Set<Long> costObjectIds) {
        // Guards the query against an empty "in" list. doExecute never reaches this call with an
        // empty set.
        if (costObjectIds.isEmpty()) {
            return new HashSet<>(0);
        }

        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, new ArrayList<>(costObjectIds), true, true, true);
        if (!args.getCostCenterIds().isEmpty()) {
            filter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        filter.and(new QFilter("bizstatus", "=", "A"));
        Set<Long> ids = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadUnConfirmBillIds"), "sca_costconfirm", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        LOG.info(String.format(ResManager.loadKDString("读取当期未确认失效的成本确认单%s张，待删除，取数条件：\r\n %s", "DeleteNotinCalcRangeResultAction_5", "macc-sca-mservice"), ids.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }

    /**
     * 将计算结果标记为失效
     */
    private void expireCalcResult(Set<Long> calcResultIds) {
        // With no ids, no batch statement is sent.
        if (calcResultIds == null || calcResultIds.isEmpty()) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(calcResultIds.size());
        for (Long id : calcResultIds) {
            SqlParameter[] params = new SqlParameter[2];
            // SqlParameter type -5 is java.sql.Types.BIGINT. Every row gets the same fixed forgid
            // of 999999 and its own fid. For example, ids {7, 9} produce the parameter rows
            // [999999, 7] and [999999, 9].
            params[0] = new SqlParameter("org", -5, 999999L);
            params[1] = new SqlParameter("id", -5, id);
            paramsList.add(params);
        }
        // A single batch execution on the "cal" route updates every expired result.
        DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
    }

    /**
     * 删除无凭证的资源费用吸收成本单
     */
    private void deleteNotVoucher(Set<Long> costObjectIds) {
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, new ArrayList<>(costObjectIds), true, true, true);
        // Only bills whose vouchernum equals a single space are selected for deletion.
        filter.and("vouchernum", "=", " ");
        Set<Long> ids = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".deleteNotVoucher"), "sca_resourceabsorb", "id", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        if (!ids.isEmpty()) {
            Object[] pks = ids.toArray();
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_resourceabsorb"), pks);
        }
        // Logged even when no bill was deleted, so the filter that was used is always recorded.
        LOG.info(String.format(ResManager.loadKDString("删除无凭证的资源费用吸收成本单 %s 张，删除条件：\r\n %s", "DeleteNotinCalcRangeResultAction_6", "macc-sca-mservice"), ids.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));
    }

}
