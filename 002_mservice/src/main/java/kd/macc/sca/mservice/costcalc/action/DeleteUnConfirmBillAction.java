/*
 * Deletes, for the current batch only, the cost confirmation bills with bizstatus A that belong to
 * the batch's cost objects. Unlike the once-per-run cleanup, doExecute has no batch-sequence
 * check, so it runs for each batch it is invoked on. It caches the input arguments and filter
 * builder in fields first, and the query helper relies on both.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;

/**
 * <p><b>删除未确认的成本确认单</b></p>
 */
class DeleteUnConfirmBillAction extends AbstractSingleBatchAction {
    private static final Log LOG = LogFactory.getLog(DeleteUnConfirmBillAction.class);

    private CostCalcArgs args;
    private CostCalcFilterBuilder filterBuilder;

    @Override
    protected void doExecute() {
        // Both fields must be assigned before loadUnConfirmBillIds runs, because it reads them.
        args = getContext().getInputArgs();
        filterBuilder = getContext().getFilterBuilder();

        // 读取未确认的成本确认单
        Set<Long> unConfirmBillIds = loadUnConfirmBillIds();
        // The deletion service receives every id in one call. When the batch has no matching
        // bills, only a zero-count message is logged.
        if (!unConfirmBillIds.isEmpty()) {
            Object[] pks = unConfirmBillIds.toArray();
            MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
            DeleteServiceHelper.delete(dt, pks);

            LOG.info(String.format(ResManager.loadKDString("删除未确认的成本确认单 %s 张 : %s", "DeleteUnConfirmBillAction_0", "macc-sca-mservice"),
                    unConfirmBillIds.size(), StringUtils.join(pks, ",")));
        } else {
            LOG.info(ResManager.loadKDString("删除未确认的成本确认单0张", "DeleteUnConfirmBillAction_1", "macc-sca-mservice"));
        }
    }


    /**
     * 读取当前批次未确认的成本确认单
     */
    private Set<Long> loadUnConfirmBillIds() {
        // Uses the cost objects of the current batch, not the whole run's argument list.
        List<Object> costObjectIds = getSingleBatchContext().getCostObjectIds();
        // An empty batch returns at once, without querying and without the filter log line below.
        if (costObjectIds.isEmpty()) {
            return new HashSet<>(0);
        }

        QFilter filter = filterBuilder.buildCalcResultCommonFilter(args, costObjectIds, true, true, true);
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
        LOG.info(String.format(ResManager.loadKDString("读取当期未确认的成本确认单%s张，待删除，取数条件：\r\n %s", "DeleteUnConfirmBillAction_2", "macc-sca-mservice"), ids.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }


}
