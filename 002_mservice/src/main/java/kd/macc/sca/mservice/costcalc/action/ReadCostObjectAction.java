/*
 * Fills the input cost object id set when the caller passed none. The ids are the union of cost
 * objects from planned output bills in the date range and from cost result bills with ending
 * work-in-process quantity above zero. Both queries are narrowed to the manufacturing orgs when
 * any are given. The ids are added into the shared input arguments, so later actions read them
 * from there.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 未传入成本核算对象时，读取本期投产或有期初在产的成本核算对象
 */
class ReadCostObjectAction extends AbstractCalcAction {
    private static final Log logger = LogFactory.getLog(ReadCostObjectAction.class);

    private static final String ALGO_KEY_PLAN = ReadCostObjectAction.class.getName() + ".doExecute(plan)";
    private static final String ALGO_KEY_BEGIN = ReadCostObjectAction.class.getName() + ".doExecute(begin)";

    @Override
    protected void doExecute() {
        logger.info(String.format("读取成本核算对象：开始，已传入成本核算对象数量: %s", getContext().getInputArgs().getCostObjectIds().size()));
        // Caller-supplied ids take precedence: no query runs and the set is left as is.
        if (!getContext().getInputArgs().getCostObjectIds().isEmpty()) {
            logger.info("已传入成本核算对象，不需实时读取，退出");
            return;
        }
        Set<Long> set = readByBizDate();
        // Adds into the input arguments' own set rather than replacing it, so that set must be
        // mutable.
        getContext().getInputArgs().getCostObjectIds().addAll(set);

        logger.info(String.format("读取成本核算对象：结束。取出成本核算对象数量: %s", getContext().getInputArgs().getCostObjectIds().size()));
    }

    // 本期投产的成本核算对象 或 有期初在产的成本核算对象
    private Set<Long> readByBizDate(){
        Set<Long> set = new HashSet<>();
        // 读取分析范围内的、本期有投产的成本核算对象
        Set<Long> manuOrgIds = this.getContext().getInputArgs().getManuOrgIds();
        // 1. 查 投产的、日期在周期内的
        List<QFilter> qf = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4BizDate(qf, "accountorg", false, getContext().getInputArgs());
        // Planned output bills count only with positive quantity, bill status C and a cost object
        // whose business status is A.
        qf.add(QFilter.of("qty > 0 and costobject.bizstatus = 'A' and billstatus = 'C'")); // 数量>0、审核、成本核算对象-有效
        // A null or empty manufacturing org set means no org restriction.
        if (manuOrgIds != null && manuOrgIds.size() > 0) {
            qf.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PLAN,
                "cad_plannedoutputbill",
                "costobject",
                qf.toArray(new QFilter[]{}),
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is costobject, the only selected field; the set drops duplicates.
                set.add(row.getLong(0));
            }
        }
        int count = set.size(); // 投产的
        logger.info(String.format("查询本期投产的成本核算对象, 读出数据行数 = %s, 条件 = '%s'", count, qf));

        // 2. 查有期初在产的
        List<QFilter> qf2 = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4BizDate(qf2, "org", true, getContext().getInputArgs());
        qf2.add(QFilter.of("entryentity.pdendqty > 0 and costobject.bizstatus = 'A'")); // 数量>0、成本核算对象有效
        if (manuOrgIds != null && manuOrgIds.size() > 0) {
            qf2.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_BEGIN,
                "sca_calcresult",
                "costobject",
                qf2.toArray(new QFilter[]{}),
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                set.add(row.getLong(0));
            }
        }
        // count = 期初在产
        count = set.size() - count;
        logger.info(String.format("查询有期初在产的成本核算对象，读出数据行数  = %s, 条件 = '%s'", count, qf2));
        return set;
    }

}
