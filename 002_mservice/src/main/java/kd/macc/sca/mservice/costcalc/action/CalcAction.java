/*
 * Decides how one cost-calculation run is split into batches and executed. Two settings read from
 * T_IM_INVDBPARAM set the run: whether parallel mode is on, and the batch size, which defaults to
 * 200 and is clamped to 20..1000. In parallel mode the work is handed to CalcPartitionTaskAction.
 * A set of task-record details is then marked "4", and the per-cost-center success counts are
 * rebuilt from sca_calcresult. Otherwise the selected cost objects are split into batches, either
 * as one group or per production organization, and each group runs through
 * CalcExcuteAction.executeBatch, which shares this action's context and result manager.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;

/**
 * 并行计算处理
 * 1、按生产组织分批次计算；
 * 2、同一生产组织下的所有核算对象按等价分批(N张为一批)计算；
 ****/
class CalcAction extends AbstractCalcAction {

    private static final Log logger = LogFactory.getLog(CalcAction.class);

    /**默认分批大小，200*/
    private static final int DEFAULT_BATCH_SIZE = 200;

    /**单批最大量*/
    private static final int BATCH_MAX_SIZE = 1000;

    /**单批最小量*/
    private static final int BATCH_MIN_SIZE = 20;

    @Override
    protected void doExecute() {
        // When the input arguments say no calculation is wanted, nothing runs: no mode flag is set
        // on the context and no batching happens.
        if (!getContext().getInputArgs().isCalc()) {
            logger.info("分批计算：退出，isCalc = false");
            return;
        }

        // 是否并行计算
        boolean isConcurrency = getCalcConcurrencyMode();
        // The mode flag is stored on the shared context before any batch runs, so downstream
        // actions can read which mode they are in.
        getContext().setIsConcurrency(isConcurrency);

        // The batch size is read once and used by all three branches: as the task partition size
        // in parallel mode and as the split size otherwise.
        int costObjectSize = getCostObjectBatSize();
        Set<Long> manuOrgs = getContext().getInputArgs().getManuOrgIds();
        Set<Long> costObjects = getContext().getInputArgs().getCostObjectIds();

        CalcExcuteAction calcExcuteAction = new CalcExcuteAction();

         // startTime is reset before each timed stage, so every logged duration covers only its
         // own stage.
         long startTime = System.currentTimeMillis();

         if (isConcurrency) {
             // 并行模式：预分批，按任务计算
             startTime = System.currentTimeMillis();
             LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：并行模式，开始，共%1$s张成本核算对象，每批%2$s张", "CalcAction_8", "macc-sca-mservice", new Object[0]), costObjects.size(), costObjectSize));

             // 按任务分批计算
             executeBatchByTask(getContext(), costObjectSize, getResultManager());

             LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：并行模式，结束，耗时%s", "CalcAction_1", "macc-sca-mservice", new Object[0]), System.currentTimeMillis() - startTime));

             // 1、校正success
             startTime = System.currentTimeMillis();
             LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("并行模式：取计算成功的对象数量%s", "CalcAction_2", "macc-sca-mservice", new Object[0]), costObjects.size()));
             // This must follow executeBatchByTask, because it counts the rows in sca_calcresult
             // that the partitioned tasks produced.
             reCalSuccessCostObjectForConcurrency();
             LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("并行模式：取计算成功的对象数量，结束，耗时%s", "CalcAction_3", "macc-sca-mservice", new Object[0]), System.currentTimeMillis() - startTime));
         } else if (CadEmptyUtils.isEmpty(manuOrgs)) {
            // 未选生产组织：按核算对象分批计算
             List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(costObjects), costObjectSize);
             LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：开始，共%1$s张成本核算对象，分成%2$s批，每批%3$s张", "CalcAction_9", "macc-sca-mservice", new Object[0]), costObjects.size(), splitLists.size(), costObjectSize));

            startTime = System.currentTimeMillis();
            // A null organization leaves the input arguments' manuOrgId unchanged. The third
            // argument is the number of batches, which executeBatch records as the batch count.
            calcExcuteAction.executeBatch(splitLists, null, splitLists.size(), costObjectSize, this.getContext(), this.getResultManager());
             LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：结束，耗时%s", "CalcAction_5", "macc-sca-mservice", new Object[0]), System.currentTimeMillis() - startTime));
        } else {
             // 已选生产组织：按每个组织分批计算
            QFilter filter = new QFilter("id", "in", costObjects);
            // Cost object ids are grouped by production organization, and the next map holds each
            // group's batches.
            Map<Long, List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
            Map<Long, List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);

            // Only the manuorg of the selected cost objects is fetched from cad_costobject. A
            // selected id with no row here ends up in no batch and is never calculated.
            DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject", "cad_costobject", "id,manuorg", filter.toArray(), null);
            for (Row row : ds) {
                // Rows are grouped by manuorg. For example, objects 1 and 2 in org A and object 3
                // in org B give {A:[1,2], B:[3]}.
                manuOrgCostObjectsMap.computeIfAbsent(row.getLong("manuorg"), t -> new ArrayList<>()).add(row.getLong("id"));
            }

            for (Map.Entry<Long, List<Long>> entry : manuOrgCostObjectsMap.entrySet()) {
                // Each organization is split on its own, so a batch never mixes cost objects from
                // two organizations.
                List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(entry.getValue()), costObjectSize);
                manuOrgBatchMap.put(entry.getKey(), splitLists);
            }

             // The organizations come from a HashMap, so the order in which they are processed is
             // not fixed.
             for (Map.Entry<Long, List<List<Object>>> entry : manuOrgBatchMap.entrySet()) {
                 logger.info(String.format("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张", entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(), entry.getValue().size(), costObjectSize));
                 LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张", "CalcAction_10", "macc-sca-mservice", new Object[0]), entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(), entry.getValue().size(), costObjectSize));

                 startTime = System.currentTimeMillis();
                 // 组织循环计算时，清空上一个组织查到的缓存
                 if (this.getContext().getAllResMap() != null) {
                     // The cached resources and material standard costs belong to the previous
                     // organization. Clearing them keeps the next organization's batches from
                     // reusing that data.
                     this.getContext().setAllResMap(null);
                 }
                 if (this.getContext().getMatStdCosts() != null ) {
                     this.getContext().getMatStdCosts().clear();
                 }
                 // Passing the organization id makes executeBatch write it into the shared input
                 // arguments, and it stays there for the following organizations until it is
                 // overwritten.
                 calcExcuteAction.executeBatch(entry.getValue(), entry.getKey(), entry.getValue().size(), costObjectSize, this.getContext(), this.getResultManager());
                 LogUtils.logInfo(this.getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：结束，生产组织-%1$s，耗时%2$s", "CalcAction_11", "macc-sca-mservice", new Object[0]), entry.getKey(), System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Partitions the cost objects into tasks of costObjectSize each, then updates the task
     * recorder. The clear-calc-result detail is always marked "4". Depending on isFinishCalc, one
     * of two groups of six further details is also marked "4".
     */
    private void executeBatchByTask(CostCalcContext costCalcContext, int costObjectSize, CostCalcResultManager costCalcResultManager) {
        CalcPartitionTaskAction batchAction = new CalcPartitionTaskAction();
        batchAction.partitionTask(costCalcContext, costObjectSize);
        // 清理清算费用 设置为 4-不需要计算
        costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES, "4");
        // A finish calculation marks the finish-related steps; otherwise the period-end step ids
        // from TaskHelper are marked.
        if(getContext().isFinishCalc()){
            // 完工未领料分配 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKABSORBEDFEE, "4");
            // 获取期初完工未领料分配 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGETBEGINFEE, "4");
            // 汇总完工/盘点差异 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALFINISHFEE, "4");
            // 取此期初结果并汇总产量 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALCALCRESULT, "4");
            // 生成成本确认单 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "4");
        }else{
            // 物料清算 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATALLOC_TASKID, "4");
            // 物料成本计算 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATCALC_TASKID, "4");
            // 制造费用计算 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGCALC_TASKID, "4");
            // 制造费用清算 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGALLOC_TASKID, "4");
            // 成本中心费用归集 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, "4");
            // 生成差异单 设置为 4-不需要计算
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, "4");
        }
    }


    /**
     * 取计算成功的对象数量。需要从计算结果集合表取
     */
    private void reCalSuccessCostObjectForConcurrency() {

        // successCoCounts-按成本中心收集计算成功的核算对象
        Map<Long, Integer> successCoCounts = new HashMap<>();

        // Org, cost account, period and the selected cost objects from these arguments form the
        // filter on sca_calcresult.
        CostCalcArgs args = this.getContext().getInputArgs();

        // 取计算结果集合
        QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
        orgFilter.and(new QFilter("costobject", "in", args.getCostObjectIds()));

        // Every result row counts once toward its cost center. A cost object with several rows
        // under the same cost center is therefore counted several times.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSuccessCostObjectForConcurrency"), "sca_calcresult", "costcenter, costobject", new QFilter[]{orgFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costCenterId = row.getLong("costcenter");
                // The first row for a cost center starts its count at 1, and later rows add 1. For
                // example, rows (C1,o1), (C1,o2), (C2,o3) give {C1:2, C2:1}.
                if (!successCoCounts.containsKey(costCenterId)) {
                    successCoCounts.put(costCenterId, 1);
                } else {
                    Integer currSuccess = successCoCounts.get(costCenterId);
                    currSuccess = currSuccess + 1;
                    successCoCounts.put(costCenterId, currSuccess);
                }
            }
        }

        Integer count;
        for (Map.Entry<Long, Integer> entry : successCoCounts.entrySet()) {
            Long costCenterId = entry.getKey();
            // The counts are added to any count the result manager already holds. computeIfAbsent
            // seeds a missing cost center with 0, so {C1:3} merged with {C1:2} becomes {C1:5}.
            count = getResultManager().getSuccessCoCounts().computeIfAbsent(costCenterId, s -> 0);
            count = count + entry.getValue();
            getResultManager().getSuccessCoCounts().put(costCenterId, count);
        }
    }

    /**
     * 取核算对象批次上限
     * @return 核算对象分批，单批上限大小
     */
    private int getCostObjectBatSize() {
        // The default of 200 applies only when the parameter row is missing. A FVALUE that is not
        // an integer makes Integer.parseInt throw, and nothing in this method catches it.
        int batchSize = DEFAULT_BATCH_SIZE;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = 'costobjsize'";
        try (DataSet batSizeData = DB.queryDataSet(getAlgoKey("getCostObjectBatSize"), CommonUtils.getScmDBRouteKey(), strSql)) {
            if (batSizeData.hasNext()) {
                Row row = batSizeData.next();
                batchSize = Integer.parseInt(row.get("FVALUE").toString());
            }
        }
        // Clamping example: a stored 5000 becomes 1000, while 5 or 0 becomes 20, so every batch
        // size lies between 20 and 1000.
        if (batchSize > BATCH_MAX_SIZE) {
            batchSize = BATCH_MAX_SIZE;
        } else if (batchSize < BATCH_MIN_SIZE) {
            batchSize = BATCH_MIN_SIZE;
        }
        return batchSize;
    }

    /**
     * 是否为并行运算模式
     * 以T_IM_INVDBPARAM中fvalue=1，为并行计算，其它为分批计算
     * @return true=并行运算模式；false=分批运算模式
     */
    public boolean getCalcConcurrencyMode() {
        // Returns true only when the scaCalcParallel row exists and its FVALUE parses to exactly
        // 1. A missing row, any other number, or any exception, including a parse failure, gives
        // false, and exceptions are logged.
        try {
            String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = 'scaCalcParallel'";
            DataSet batSizeData = DB.queryDataSet(this.getAlgoKey("getScaCalcParallel"), CommonUtils.getScmDBRouteKey(), strSql);
            Iterator<Row> it = batSizeData.iterator();
            if (batSizeData != null && it.hasNext()) {
                int rst = Integer.parseInt(it.next().get("FVALUE").toString());
                if (rst != 1) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }
}
