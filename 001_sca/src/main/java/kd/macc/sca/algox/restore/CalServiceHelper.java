/*
 * Deletes the cost-adjustment bills that a difference calculation produced, and hands material
 * allocation, balance recalculation and difference transfer-out to remote services of the "fi"
 * app. deleteCalDiffBills finds the bills for one period and cost account and splits them by
 * account type. In the new-accounting case it removes them through unaudit and delete operations;
 * otherwise it removes them with SQL and then asks the remote service to recalculate. The
 * allocation methods build a common parameter map plus one per-cost-account map and call
 * DiffAllocService.diffAlloc. Transfer-out calls the bill builder once, or batches records by
 * material, runs each batch as a background job and polls until every job ends.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;

public class CalServiceHelper {
    private static final Log logger = LogFactory.getLog(CalServiceHelper.class);

    /**
     * ALGO-KEY前缀
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";

    /**
     * 结束状态
     */
    private static final Set<String> completedTaskStatus =new HashSet(16){
        private static final long serialVersionUID = 1L;
        {
            // A scheduler task with any of these five statuses counts as finished in
            // transOutBillByTask's polling loop; FAILED additionally makes the whole transfer-out
            // throw.
            add("COMPLETED");
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }};

    /**
     *
     * @param args 差异计算参数
     * @param allCalcMat	物料清单
     */
    public static void deleteCalDiffBills(DiffCalcDataArgs args,Set<Long> allCalcMat) {
        // Only bills of source type D with no voucher ("isvoucher" is 0) in this period and cost
        // account are removed.
        Long periodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();


        // 物料清单
        Set<Long> materialids = new HashSet<>(16);
        // Seeding with 0 keeps the set non-empty, so the later recalculation calls are not skipped
        // by their empty-set check even when no material was calculated.
        materialids.add(0L);
        materialids.addAll(allCalcMat);
        QFilter filter = new QFilter("period.id", "=", periodId);
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("billsrctype", "=", "D");
        filter.and("isvoucher","=","0");
        // The query reaches into the entry entity, so each row is one bill entry and a bill with
        // several entries adds its id several times.
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE+"costadjustbill", "cal_costadjustbill",
                "id,entryentity.material.id as materialid,entryentity.accounttype as accounttype", new QFilter[] {filter}, null);

        // 按调整类型区分差异调整单与实际成本调整单
        List<Long> billids = new ArrayList<>(16);
        List<Long> actCostBillIds = new ArrayList<>(16);
        for (Row bill : bills) {
            // Rows with account type D are difference adjustment bills and also contribute their
            // material to the recalculation set; every other row is treated as an actual-cost
            // adjustment bill.
            if("D".equals(bill.getString("accounttype"))){
                billids.add(bill.getLong("id"));
                // 记录差异调整单的物料
                materialids.add(bill.getLong("materialid"));
            }else{
                actCostBillIds.add(bill.getLong("id"));
            }
        }


        // 删除实际成本计算产生的调整单
        deleteActAdjustBill(actCostBillIds);

        // The remote flag picks one of two removal paths for the difference bills; the actual-cost
        // bills above are removed the same way in both cases.
        boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalBalanceService", "isNewPeriodBal", null);


        // In the else branch the SQL delete must run before both recalculations so that the
        // recalculated figures no longer include the removed bills.
        if (isNewPeriodBal){
            // 如果是新核算，通过删除单据，删除新核算生成的所有工单差异和凭证。
            deleteNewBalaActAdjustBill(billids);
        }else{
            // 老核算第一步：sql方式删除调整单据后再重算暂估结转和计算结存
            deleteAdjBillBySql(billids);

            // 删除单据后重算暂估结转
            recalPurDiffBatch(costAccountId,periodId,materialids);

            // 重算结存
            recalCalcBalanceBatch(costAccountId,periodId,materialids,args.getParallel());
        }
    }

    // 反审核并删除实际成本调整单
    private static void deleteActAdjustBill(List<Long> auditBillIds) {

        // Only audited bills (status C) from the given ids are unaudited first; the rest go
        // straight to the delete at the end.
        QFilter filter = new QFilter("id","in", auditBillIds);
        filter.and("billstatus", "=", "C");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE+"costadjustbill1", "cal_costadjustbill",
                "id", new QFilter[] {filter}, null);
        List<Long> auditBills = new ArrayList<>(16);
        for (Row bill : bills) {
            auditBills.add(bill.getLong("id"));
        }

        // The same three option variables are passed to every unaudit batch.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");

        // Bills are unaudited in batches of 2000 ids per operation call.
        Lists.partition(auditBills, 2000).forEach(list -> {
            long beginTime = System.currentTimeMillis();
            OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
                    list.toArray(), option);
            // A batch is deleted only when the whole unaudit operation reports success, and then
            // only its successful ids; a failed batch is only logged and its bills stay.
            List<Object> idList = operResult.getSuccessPkIds();
            if (operResult.isSuccess()) {
                QFilter deleFilter1 = new QFilter("id", "in", idList);
                DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter1.toArray());
            } else if (operResult.getAllErrorOrValidateInfo() != null && !operResult.getAllErrorOrValidateInfo().isEmpty()) {
                List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                    errors.add(operatorInfo.getMessage());
                }
                logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:" + errors.toString());
            }

            long endTime = System.currentTimeMillis();
            logger.info("--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList size:" + list.size());
            logger.info("--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList time:" + (endTime - beginTime));
        });

        // This query runs after the unaudit loop, so it sees statuses as they are then; bills
        // still in status C are left out of the final delete.
        QFilter filter1 = new QFilter("id", "in", auditBillIds);
        filter1.and("billstatus", "!=", "C");
        DataSet bills1 = QueryServiceHelper.queryDataSet(ALGOKEY_PRE+"costadjustbill2", "cal_costadjustbill",
                "id", new QFilter[] {filter1}, null);
        List<Long> deleteBillIds =  new ArrayList<>(16);
        for (Row deletebill : bills1) {
            deleteBillIds.add(deletebill.getLong("id"));
        }

        QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
        DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
    }

    /**
     * Deletes bills with direct SQL on the cal route, skipping business operations, in batches of
     * 5000 ids; an empty list yields no batches and no SQL.
     */
    public static void deleteAdjBillBySql(List<Long> adjBillIds) {
        logger.info("--------------ServiceHelper.deleteAdjBillBySql >delete all adjBillsList size:" + adjBillIds.size());
        StringBuilder billIds = new StringBuilder();
        Lists.partition(adjBillIds, 5000).forEach(list -> {
            long beginTime = System.currentTimeMillis();
            // The builder is shared across batches, so it is cleared before each batch's id list
            // is built.
            billIds.setLength(0);
            for (Long billId : list) {
                // Each id gets a leading comma and substring(1) drops the first one, e.g. ids 5
                // and 7 give ",5,7" and then "5,7".
                billIds.append(",").append(billId);
            }

            String deleBillDetailSql = "delete from t_cal_costadjust_detail where fentryid in ( select fentryid from t_cal_costadjustbillentry where fid in ( " + billIds.substring(1) + "))";
            String deleBillEntrySql = " delete from t_cal_costadjustbillentry where fid in (" + billIds.substring(1) + ")";
            String deleBillSql = "delete from t_cal_costadjustbill where fid in (" + billIds.substring(1) + ")";
            // Details are found through entry ids, so they must go before the entries, and the
            // entries before the bill headers.
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillDetailSql);
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillEntrySql);
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillSql);
            long endTime = System.currentTimeMillis();
            logger.info("--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList size:" + list.size());
            logger.info("--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList time:" + (endTime - beginTime));
        });
    }

    // 反审核并删除差异调整单
    private static void deleteNewBalaActAdjustBill(List<Long> billids) {
        // Same unaudit-then-delete pattern as deleteActAdjustBill, except that the unaudit batches
        // delete nothing themselves and all deletion happens in one call at the end.
        QFilter filter = new QFilter("id","in", billids);
        filter.and("billstatus", "=", "C");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE+"costadjustbill3", "cal_costadjustbill",
                "id", new QFilter[] {filter}, null);
        List<Long> auditBills = new ArrayList<>(16);
        for (Row bill : bills) {
            auditBills.add(bill.getLong("id"));
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");

        Lists.partition(auditBills, 2000).forEach(list -> {
            OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
                    list.toArray(), option);
            // Unaudit failures are only logged; bills left audited are excluded by the status
            // filter on the final query.
            if (!operResult.isSuccess() && operResult.getAllErrorOrValidateInfo() != null && !operResult.getAllErrorOrValidateInfo().isEmpty()) {
                List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                    errors.add(operatorInfo.getMessage());
                }
                logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:" + errors.toString());
            }
        });

        QFilter filter1 = new QFilter("id", "in", billids);
        filter1.and("billstatus", "!=", "C");
        DataSet bills1 = QueryServiceHelper.queryDataSet(ALGOKEY_PRE+"costadjustbill4", "cal_costadjustbill",
                "id", new QFilter[] {filter1}, null);
        List<Long> deleteBillIds =  new ArrayList<>(16);
        for (Row deletebill : bills1) {
            deleteBillIds.add(deletebill.getLong("id"));
        }

        QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
        DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
    }

    /**
     * 成本核算刷新账簿组业务及账簿组的关联关系
     *
     * @param args
     */
    public static void refreshGroupRecord(DiffCalcDataArgs args) {
        // Refreshes group records for the single cost account in the arguments.
        try {
            Set<Long> costAccounts = new HashSet<>();
            costAccounts.add(args.getCostaccountId());
            DispatchServiceHelper.invokeBizService("fi", "calx", "RefreshGroupRecordService", "refreshGroupRecord", new Object[] { costAccounts});
        } catch (Exception e) {
            logger.info("差异分摊调用刷新账簿级成组关系错误:", e);
            // 正在刷新账簿级成组关系时提示稍后计算，其他错误不影响计算。
            if (e instanceof KDBizException && "refresActGroupRunning".equals( ((KDBizException) e).getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("正在刷新账簿级成组关系，请稍后执行计算。", "CalServiceHelper_0", "macc-sca-algox", new Object[0]));
            }
        }
    }

    // 删除暂估调整单后回冲重算
    public static void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Long> matIds) {
        // Does nothing when either id is 0 or the material set is null or empty; a remote failure
        // becomes a KDBizException with a fixed message and the cause appears only in the log.
        if (costAccountId != 0 && periodId != 0 && matIds != null && !matIds.isEmpty()) {
            try {
                DispatchServiceHelper.invokeBizService("fi","calx","ReCalcBalance","recalPurDiffBatch",new Object[] { costAccountId, periodId, matIds });
            } catch (Exception e) {
                logger.error(
                        "调用存货核算微服务ReCalcBalance的recalPurDiffBatch方法失败。", e);
                throw new KDBizException(
                        ResManager.loadKDString("调用存货核算微服务recalPurDiffBatch的recalPurDiffBatch方法失败。",
                                "CalServiceHelper_1", "macc-sca-algox",
                                new Object[0]));
            }
        }
    }

    // 根据物料批量重新计算结存
    public static void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Long> matIds, Boolean parallel) {
        if (costAccountId != 0 && periodId != 0 && matIds != null && !matIds.isEmpty()) {
            try {
                // The parallel flag picks the task-based remote method recalCalcBalanceByTask;
                // otherwise the batch method is called with the same three arguments.
                if(parallel){
                    DispatchServiceHelper.invokeBizService("fi","calx","ReCalcBalance","recalCalcBalanceByTask",new Object[] { costAccountId, periodId, matIds });
                }else{
                    DispatchServiceHelper.invokeBizService("fi","calx","ReCalcBalance","recalCalcBalanceBatch",new Object[] { costAccountId, periodId, matIds });
                }
            } catch (Exception e) {
                logger.error(
                        "调用存货核算微服务ReCalcBalance的recalCalcBalanceBatch方法失败。", e);
                throw new KDBizException(
                        ResManager.loadKDString("调用存货核算微服务ReCalcBalance的recalCalcBalanceBatch方法失败。",
                                "CalServiceHelper_2", "macc-sca-algox",
                                new Object[0]));
            }
        }
    }

    /**
     * 差异核算底层物料分摊：将所有参与分摊的物料传给存货核算差异分摊服务。
     * @param args
     * @param allMatIds
     * @param isLastLevel   【上游传值】底层物料分摊，如果是底层，是否最后一层，值为true或false。
     */
    public static void putAllMatAllocToCal(DiffCalcDataArgs args,Set<Long> allMatIds, boolean isLastLevel) {
        // An empty material set means no remote call at all.
        if (CadEmptyUtils.isEmpty(allMatIds)) {
            return;
        }
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A");
        commonParam.put("carryrule", "A");
        commonParam.put("iswriterpt", true);
        commonParam.put("iswriteerrrpt", false);
        // Compared with putCurrMatAllocToCal this call sends matconditiontype B and isFirstStep
        // true; the other fixed flags are identical.
        commonParam.put("matconditiontype", "B");
        commonParam.put("runjob", false);
        commonParam.put("isFirstStep", true);
        if(args.getParallel()){
            commonParam.put("isParallel", true);
        }else{
            commonParam.put("isParallel", false);
        }

        commonParam.put("isLastLevel", isLastLevel);
        // The service takes a list of per-cost-account entries; here there is always exactly one.
        List<Map<String, Object>> bizParamList = new ArrayList<>(16);
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials",allMatIds);
        bizParamList.add(bizParam);
        try {
            DispatchServiceHelper.invokeBizService("fi","calx","DiffAllocService","diffAlloc",new Object[] { commonParam, bizParamList });
            logger.info("调用存货核算微服务DiffAllocService的diffAlloc方法成功。"+commonParam.toString());
        } catch (Exception ex) {
            logger.error("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", ex);
            // The remote exception's message is inserted into the localized text at %s so the
            // caller sees the cause.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。%s",
                            "CalServiceHelper_3", "macc-sca-algox",
                            new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 差异核算当前层级物料分摊：将当前层级物料及嵌套BOM物料组传给存货核算差异分摊服务。
     * @param args
     * @param curMatIds	    【上游传值】当前物料层级的物料ID
     * @param nestMatGroups    【上游传值】嵌套BOM组包含的物料（不含当前物料层级）,已转换为List<List<Long>>格式的物料组ID
     * @param isLastLevel      【上游传值】是否最后一层，值为true或false。
     */
    public static void putCurrMatAllocToCal(DiffCalcDataArgs args,Set<Long> curMatIds, List<List<Long>> nestMatGroups,boolean isLastLevel) {
        if (CadEmptyUtils.isEmpty(curMatIds)) {
            return;
        }
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A");
        commonParam.put("carryrule", "A");
        commonParam.put("iswriterpt", true);
        commonParam.put("iswriteerrrpt", false);
        // Matconditiontype A and isFirstStep false mark this as the per-level step, as opposed to
        // the bottom-level call in putAllMatAllocToCal.
        commonParam.put("matconditiontype", "A");
        commonParam.put("runjob", false);
        commonParam.put("isFirstStep", false);
        if(args.getParallel()){
            commonParam.put("isParallel", true);
        }else{
            commonParam.put("isParallel", false);
        }

        commonParam.put("isLastLevel",isLastLevel);
        logger.info("ServiceHelper传递的isLastLevel："+isLastLevel);
        List<Map<String, Object>> bizParamList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials", curMatIds);

        // 嵌套BOM传参数
        if (!CadEmptyUtils.isEmpty(nestMatGroups)) {
            List<Set<Long>> nestMatGroupParams = new ArrayList<>();
            for (List<Long> nestMatGroup : nestMatGroups) {
                if (!nestMatGroup.isEmpty()) {
                    Set<Long> nestMatGroupParam = Sets.newHashSetWithExpectedSize(nestMatGroup.size());
                    nestMatGroupParam.addAll(nestMatGroup);
                    nestMatGroupParams.add(nestMatGroupParam);
                }
            }
            bizParam.put("circlemats", nestMatGroupParams);
        }

        bizParamList.add(bizParam);

        try {
            DispatchServiceHelper.invokeBizService("fi","calx","DiffAllocService","diffAlloc",new Object[] { commonParam, bizParamList });
        } catch (Exception ex) {
            logger.error(
                    ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。",
                            "ServiceHelper_1", "macc-sca-algox",
                            new Object[0]), ex);
            // Unlike putAllMatAllocToCal, the thrown exception carries no cause text; the cause is
            // only in the log.
            throw new KDBizException(
                    ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。",
                            "CalServiceHelper_4", "macc-sca-algox",
                            new Object[0]));
        }
    }

    // 差异核算第二步重算结存
    public static void recalCalcBalance(DiffCalcDataArgs args) {
        Long periodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();

        // Unlike deleteCalDiffBills, there is no voucher filter here, so materials of every type-D
        // bill in the period are recalculated.
        QFilter filter = new QFilter("period.id", "=", periodId);
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("billsrctype", "=", "D");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE+"costadjust", "cal_costadjustbill",
                "id,entryentity.material.id as materialid", new QFilter[] {filter}, null);
        Set<Long> materialids = new HashSet<>(16);
        // The 0 seed keeps the set non-empty so neither recalculation below is skipped.
        materialids.add(0L);
        for (Row bill : bills) {
            materialids.add(bill.getLong("materialid"));
        }
        // Balance is recalculated before the purchase-difference reversal here, the opposite order
        // to the old-accounting path in deleteCalDiffBills.
        recalCalcBalanceBatch(costAccountId,periodId,materialids,args.getParallel());

        recalPurDiffBatch(costAccountId,periodId,materialids);
    }

    /**
     * 差异转出：将差异单数据传给存货核算标准成本差异单生成接口，并行时通过后台任务分批生成。
     * @param args
     * @param stdCostDiffBillSet      【上游传值】当前核算周期所有参与差异核算的物料的差异单集合
     */
    public static void transOutCostDiffInfoToCalSystem(DiffCalcDataArgs args,Set<Map<String, Object>> stdCostDiffBillSet) {
        // Null or empty input returns without any remote call or job.
        if (stdCostDiffBillSet == null || stdCostDiffBillSet.isEmpty()) {
            return;
        }
        if (args.getParallel()){
            transOutBillByTask(stdCostDiffBillSet);
        }else{
            transOutBill(stdCostDiffBillSet);
        }
    }

    private static void transOutBill(Set<Map<String, Object>> stdCostDiffBillSet) {
        try {
            // The whole set goes to the remote builder in one call; any failure becomes a
            // KDBizException and the cause is only logged.
            if (!stdCostDiffBillSet.isEmpty()) {
                DispatchServiceHelper.invokeBizService("fi", "cal",
                        "CalStandardCostDiffBillService", "buildDiffBill", new Object[] { stdCostDiffBillSet });
            }
            logger.info(ResManager.loadKDString("差异转出调用存货标准成本差异单生成接口成功",
                    "ServiceHelper_5", "macc-sca-algox",
                    new Object[0]));
        } catch (Exception ex) {
            logger.error(
                    ResManager.loadKDString("调用存货核算微服务标准成本差异单生成接口CalStandardCostDiffBillService.buildDiffBill失败。",
                            "ServiceHelper_6", "macc-sca-algox",
                            new Object[0]), ex);
            throw new KDBizException(
                    ResManager.loadKDString("调用存货核算微服务标准成本差异单生成接口CalStandardCostDiffBillService.buildDiffBill失败。",
                            "CalServiceHelper_5", "macc-sca-algox",
                            new Object[0]));
        }
    }

    private static void transOutBillByTask(Set<Map<String, Object>> stdCostDiffBillSet) {
        // Records are grouped by material into batches, and each batch becomes one background job.
        List<Set<Map<String, Object>>> batchList = spritBatch(stdCostDiffBillSet);
        logger.info("CalServiceHelper_transOutBillByTask_batchList.size:{}", batchList.size());
        int batchIndex = 1;

        Set<String> taskIds = new HashSet<>(16);
        taskIds.add("12321412");

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);

        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and("status", "=", "BEGIN");
        taskFilter.and("runtime", ">=", calendar.getTime());

        // Each batch is dispatched as its own job with a 1-based index, e.g. three batches are
        // labelled 1/3, 2/3 and 3/3, and the returned job id is kept for polling.
        for (Set<Map<String, Object>> currBatchDm : batchList) {
            taskIds.add(sendTask(currBatchDm, batchList.size(), batchIndex++));
        }

        logger.info("CalServiceHelper_transOutBillByTask_taskIds.size:{}", taskIds.size());

        // 轮询直到所有批次任务结束
        while (true) {
            // Counts the collected task ids whose status is terminal; the loop ends only when that
            // count equals the number of batches.
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection runningTasks =QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            if (runningTasks.size() == batchList.size()) {

                // Once all have ended, any FAILED task aborts with an exception; TIMEOUT, ABORTED
                // and SKIP end the wait without error.
                QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
                failTtaskFilter.and("status", "=", "FAILED");
                DynamicObjectCollection failTasks =QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
                if (failTasks != null && failTasks.size() > 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("通过后台任务调用存货核算微服务标准成本差异单生成接口"+"ServiceHelper.transOutBillByTask失败。",  "CalServiceHelper_6", "macc-sca-algox", new Object[0]));
                } else {
                    break;
                }
            }
            try {
                // Polls every five seconds; an interrupt is only logged and polling continues.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
    }

    /**
     * 按物料分批
     */
    private static List<Set<Map<String, Object>>> spritBatch(Set<Map<String, Object>> partialDms){
        List<Set<Map<String, Object>>> batchList = new ArrayList<>(16);
        // Null input gives an empty list, so no jobs are dispatched.
        if(partialDms == null){return batchList;}

        Map<Long, Set<Map<String, Object>>> matparams = new HashMap<>(16);
        for (Map<String, Object> partialDm : partialDms) {
            // Records are keyed by the string form of their "material" value parsed as a Long, so
            // all records of one material always land in the same batch.
            Long matId = Long.valueOf(partialDm.get("material").toString());
            matparams.computeIfAbsent(matId, t -> new HashSet<>()).add(partialDm);
        }

        // The size target comes from the material count, but the check below counts records: a new
        // batch starts once the current one holds at least that many records. With 25 materials of
        // one record each the target is 3, giving 9 batches.
        int batchSize = matparams.size() / 10 + 1;
        Set<Map<String, Object>> currBatchDms = null;
        for (Map.Entry<Long, Set<Map<String, Object>>> partialDm : matparams.entrySet()) {
            if (currBatchDms == null || currBatchDms.size() >= batchSize) {
                currBatchDms = new HashSet<>(16);
                batchList.add(currBatchDms);
            }
            currBatchDms.addAll(partialDm.getValue());
        }
        return batchList;
    }

    /**
     * 发送任务
     */
    private static String sendTask(Set<Map<String, Object>> currBatchDms, int totalBatch, int currbatch){
        // The batch travels to the job as a JSON string, together with its position such as "2/5".
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("currBatchDms", SerializationUtils.toJsonString(currBatchDms));
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);

        String appId = "sca";
        String taskClass = "kd.macc.sca.algox.task.CalStandardCostDiffBillTask";
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        // The localized name template is filled with the trace id and timestamp, the batch
        // position and the current user's name.
        String OpName = ResManager.loadKDString("生成转出单【{0}】，第【{1}】批，开始执行操作人:{2}", "CalServiceHelper_7", "macc-sca-algox",new Object[0]);
        OpName = MessageFormat.format(OpName,"TraceId:" + RequestContext.get().getTraceId()+"/"+"timestamp:" + timestamp, currbatch + "/" + totalBatch,RequestContext.get().getUserName());
        job.setName(OpName);
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId(appId);
        // The job runs in app "sca" through the named task class, as the current user.
        job.setTaskClassname(taskClass);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        // Returns the dispatched job id, which transOutBillByTask matches against sch_task ids
        // while polling.
        return JobClient.dispatch(job);
    }
}
