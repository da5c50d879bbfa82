/*
 * Runs the restore-method difference allocation for one cost account and period. It parses the
 * JSON parameter into CalcDataArgs and runs the original task checks; only when none fail does it
 * walk the material levels from the highest down to zero, collecting, allocating and transferring
 * out differences at each level. Each step opens a task-record entry, closes it as done or failed,
 * and advances the task's progress, so saves and updates always come in open-then-close pairs.
 * Transfer-out results from every level are pooled and written back at the end, and two
 * consistency checks can then raise the report status to "5". Once inside the try, the finally
 * block always writes statistics, the final status and the report, and then releases the
 * "diffcalc" mutex for the cost account.
 */
package kd.macc.sca.algox.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.alloc.output.DiffCalcResult;
import kd.macc.sca.algox.calc.function.DiffAllocDealFunction;
import kd.macc.sca.algox.calc.function.DiffTransCalcFunction;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.calc.input.ProductCostObject;
import kd.macc.sca.algox.calc.output.RestoreCalcResult;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.enums.CalcReportItemEnum;
import kd.macc.sca.algox.enums.RestoreCalcReportItemEnum;
import kd.macc.sca.algox.utils.ActualPriceCheckHelper;
import kd.macc.sca.algox.utils.DiffAllocHelper;
import kd.macc.sca.algox.utils.DiffCalcResultHelper;
import kd.macc.sca.algox.utils.RestoreCalcHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.RestoreCheckHelper;
import kd.macc.sca.algox.utils.RestoreTaskHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

import net.sf.json.JSONObject;

/**
 * 还原换算法差异分摊主类
 */
public class RestoreCalcProcessor {

    /**
     * Shared logger for level traces and for the caught calculation error. The timed step messages
     * go through DiffAllocHelper.writeLog instead.
     */
    protected final static Log logger = LogFactory.getLog(RestoreCalcProcessor.class);

    /**
     * 计算方法
     * @param param 所需参数的JSONObject对象的字符串表示形式
     *
     */
    public RestoreCalcResult calculate(String param) {

        // calculate returns null on every path, so callers see outcomes only through the task
        // record, its entries and the saved report. This parse runs before the try, so if it
        // throws, neither the catch nor the finally below runs.
        CalcDataArgs args = RestoreCalcHelper.getCalcDataArgs(param);
        // Gathers every level's transfer-out ProductCostObjects. It stays empty when the loop
        // breaks at the top level or never reaches the i > 0 branch.
        List<ProductCostObject> calcresults = new ArrayList<>();

        // The current user's id is passed to every task-record write as the executor.
        Long excutorId = Long.valueOf(RequestContext.get().getUserId());

        // startTime is reset before each timed step, and the elapsed milliseconds are written into
        // the writeLog messages.
        long startTime = System.currentTimeMillis();

        // 是否失败
        boolean isFail = false;
        // 报表状态-正常
        String reportStatus = "4";
        // 第n层物料
        String showMsg = ResManager.loadKDString("第%s层物料,", "RestoreCalcProcessor_0", "macc-sca-algox");

        try {
            /**
             * 核算任务检查
             */
            String curItem = CalcReportItemEnum.getName(CalcReportItemEnum.CALCTASKCHECK.getValue());
            // saveTaskRecordEntry opens an entry with status "2" and returns its seq. Each later
            // upateTaskRecordEntry must pass the seq from its own save, which is why seq is
            // reassigned before every step.
            int seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                    RestoreCalcCheck.CALCTASKCHECK, curItem, "2", excutorId);

            /**
             * 1、原始核算任务检验
             */
            RestoreCheckHelper.doCheck(param, args);
            // doCheck records its counts on args. Only the not-passed count gates the calculation;
            // reminders do not.
            int failCount = args.getCheckNoPassCount();

            RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), -25, "2", excutorId);

            // The check entry closes with "4" when nothing failed and "3" otherwise.
            if (failCount == 0) {
                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                        RestoreCalcCheck.CALCTASKCHECK, seq, "4", excutorId);
            } else {
                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                        RestoreCalcCheck.CALCTASKCHECK, seq, "3", excutorId);
            }

            // Adds reminders to not-passed checks; for example, 2 failed and 3 reminders give 5.
            // afterCalc later reports this sum as checkFailCount.
            args.setCheckfailCount(args.getCheckNoPassCount() + args.getCheckRemindCount());

            // A single failed check skips the whole calculation and goes to the else branch, which
            // closes the record with status "3".
            if (failCount == 0) {
                // 收集
                curItem = RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.CALCSTEP.getValue());
                seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                        RestoreCalcCheck.CALCSTEP, curItem, "2", excutorId);

                //刷新核算帐簿组织组织业务成组关系数据
                refreshGroupRecord(args);

                // 获取所有可能的物料
                Set<CalcMaterial> mats = RestoreCalcHelper.getCalcMaterial(args);
                // mats is the full candidate set. Every per-level set below is drawn from it, and
                // the bill deletion uses it whole.
                RestoreCalcHelper.addNoRequestMatProduct(mats, args);

                RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 5, "2", excutorId);
                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                        RestoreCalcCheck.CALCSTEP, seq, "4", excutorId);

                // 获取物料最大层级
                int maxLevel = args.getMaxMatLevel();

                // With no materials, the clearing, bill deletion, level loop and result update are
                // skipped, but the two post-checks below still run.
                if (mats.size() > 0) {
                    // 清理历史重算数据
                    curItem = RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.CLEARPREDATA.getValue());
                    seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                            RestoreCalcCheck.CLEARPREDATA, curItem, "2", excutorId);

                    // 清理同范围已计算的分摊数据
                    clearPreviousCalcResult(args);

                    RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 5, "2", excutorId);
                    RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                            RestoreCalcCheck.CLEARPREDATA, seq, "4", excutorId);

                    startTime = System.currentTimeMillis();
                    // Calculated difference bills are deleted for the complete mats set before any
                    // level is processed.
                    DiffAllocHelper.writeLog(ResManager.loadKDString("删除入库的差异单前，", "RestoreCalcProcessor_1", "macc-sca-algox"));
                    /**
                     * 删除入库的差异单
                     */
                    ServiceHelper.deleteCalDiffBills(args, mats);
                    DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("删除入库的差异单后，耗时：%s", "RestoreCalcProcessor_2", "macc-sca-algox"),
                            (System.currentTimeMillis() - startTime)));

                    /**
                     * 定义获取当前层物料信息
                     */
                    Set<CalcMaterial> curCalcMat = null;
                    // newCurCalcMat is cleared at each level, while calcedMat keeps growing, so a
                    // material id is processed only at the first level that yields it. For
                    // example, id 7 returned for levels 3 and 1 is allocated at level 3 and
                    // dropped at level 1.
                    Set<CalcMaterial> newCurCalcMat = new HashSet<>(16);
                    Set<Long> calcedMat = new HashSet<>(16);

                    /**
                     * 定义获取当前层转出物料信息
                     */
                    Set<CalcMaterial> curCalcOutMat = null;
                    // Transfer-out materials use the same dedup but are tracked separately. A
                    // material can therefore be an allocation material at one level and a
                    // transfer-out material at another.
                    Set<CalcMaterial> newCurCalcOutMat = new HashSet<>(16);
                    Set<Long> calcedOutMat = new HashSet<>(16);

                    /**
                     * 定义分摊处理结果
                     */
                    CalcResult result = null;

                    /**
                     * 定义转出计算载体
                     */
                    DiffCalcResult<ProductCostObject> transResult = null;
                    List<ProductCostObject> productCostObjects = null;

                    /**
                     * 获取重工物料分配数据
                     */
                    DataSet reWorkMatAllocData = RestoreCalcHelper.getReWorkMatAllocData(args);
                    Set<Long> reWorkMatIds = new HashSet<>(16);
                    // Only the material id of each rework allocation row is kept, and repeated ids
                    // collapse in the set.
                    reWorkMatAllocData.forEach(reWorkRow -> {
                        reWorkMatIds.add(reWorkRow.getLong("material"));
                    });

                    // Spreads 80 progress points over three sub-steps per level, rounded down. For
                    // example, maxLevel 2 gives floor(80 / 9) = 8, and maxLevel 0 gives floor(80 /
                    // 3) = 26.
                    int progess = (int) Math.floor(80.0 / ((maxLevel + 1) * 3));

                    // 遍历每一层物料
                    for (int i = maxLevel; i >= 0; i--) {

                        // isFail is set inside the loop only by the unaudited-bill check.
                        // Returning here skips the summary and post-checks, but finally still
                        // writes status "3" and releases the mutex.
                        if (isFail) {
                            return null;
                        }

                        // 收集当前层的物料
                        newCurCalcMat.clear();
                        // The level is stored on args before the empty check so that the helpers
                        // called for this level can read it.
                        args.setCurrentLevel(i);

                        curCalcMat = RestoreCalcHelper.getCurLevelMat(i, mats);
                        // 去除已经处理过的物料
                        for (CalcMaterial mat : curCalcMat) {
                            if (!calcedMat.contains(mat.getMaterialId())) {
                                newCurCalcMat.add(mat);
                            }
                        }
                        // 将当前层的物料加入已处理集合
                        for (CalcMaterial mat : newCurCalcMat) {
                            calcedMat.add(mat.getMaterialId());
                        }

                        Set<Long> curCalMatIds = newCurCalcMat.stream().map(CalcMaterial::getMaterialId)
                                .collect(Collectors.toSet());
                        // The material numbers are used only for the detail text of the collection
                        // entry.
                        DataSet materialInfoDs = QueryServiceHelper.queryDataSet(getClass().getName() + ".getMaterialInfo",
                                "bd_material", "number,name",
                                new QFilter("id", "in", curCalMatIds).toArray(), "number");

                        Set<String> curCalMatNumbers = Sets.newHashSetWithExpectedSize(160);
                        for (Row row : materialInfoDs) {
                            // Each item reads "number/name", so two materials with the same number
                            // but different names stay distinct.
                            curCalMatNumbers.add(row.getString("number") + "/" + row.getString("name"));
                        }


                        logger.info("第" + i + "层归集物料" + curCalMatIds.toString());
                        // 如果分当前层的物料数量为0则直接跳过
                        if (newCurCalcMat.size() == 0) {
                            continue;
                        }

                        args.setCurCalcMat(newCurCalcMat);

                        // 最高层且不做物料归集时结束遍历
                        if (i == maxLevel && !args.getDomatcoll()) {
                            // Because break leaves the loop, lower levels are not visited either,
                            // and the summary below runs on an empty calcresults.
                            break;
                        }

                        // Only levels above 0 allocate and transfer out; level 0 only collects.
                        if (i > 0) {
                            // 收集当前层转出物料
                            newCurCalcOutMat.clear();
                            // Level i transfers out into the materials of level i - 1, after
                            // removing those already used as transfer-out materials.
                            curCalcOutMat = RestoreCalcHelper.getCurLevelMat(i - 1, mats);
                            // 去除已经处理过的物料
                            for (CalcMaterial mat : curCalcOutMat) {
                                if (!calcedOutMat.contains(mat.getMaterialId())) {
                                    newCurCalcOutMat.add(mat);
                                }
                            }
                            // 将当前层的物料加入已处理集合
                            for (CalcMaterial mat : newCurCalcOutMat) {
                                calcedOutMat.add(mat.getMaterialId());
                            }
                            args.setTransOutCalcMat(newCurCalcOutMat);

                            logger.info("第" + i + "层转出物料" + curCalMatIds.toString());

                            curItem = String.format(showMsg, i + 1) + RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.DIFFCOLL.getValue());
                            seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                                    RestoreCalcCheck.DIFFCOLL, curItem, "2", excutorId, String.format(ResManager.loadKDString("本层计算物料编码范围：%s", "RestoreCalcProcessor_22", "macc-sca-algox"),
                                            curCalMatNumbers.toString()));

                            // At the top level only, islastLevel is set and the
                            // non-production-issue collection runs once over all mats, before the
                            // per-level collection.
                            if (i == maxLevel) {
                                args.setIslastLevel(true);
                                // 非生产领料物料归集
                                DiffAllocHelper.writeLog(ResManager.loadKDString("非生产领料物料归集前，", "RestoreCalcProcessor_4", "macc-sca-algox"));
                                startTime = System.currentTimeMillis();
                                ServiceHelper.putAllMatAllocToCal(args, mats);
                                DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("非生产领料物料归集后，耗时：%s",
                                        "RestoreCalcProcessor_5", "macc-sca-algox"), (System.currentTimeMillis() - startTime)));
                            }

                            // 将当前层归集单放入核算算法
                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第%s层归集单前，", "RestoreCalcProcessor_23", "macc-sca-algox"), i));
                            startTime = System.currentTimeMillis();
                            // The per-level collection reads the current and transfer-out material
                            // sets just stored on args.
                            ServiceHelper.putCurrMatAllocToCal(args);
                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第%1$s层归集单后，%2$s", "RestoreCalcProcessor_24", "macc-sca-algox"),
                                    i, (System.currentTimeMillis() - startTime)));

                            RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), progess, "2", excutorId);
                            RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                                    RestoreCalcCheck.DIFFCOLL, seq, "4", excutorId);

                            /**  分当前层的调整分配
                             *
                             */
                            curItem = String.format(showMsg, i) + RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.DIFFALLOC.getValue());
                            logger.info("第" + i + "层差异分摊开始");
                            seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                                    RestoreCalcCheck.DIFFALLOC, curItem, "2", excutorId, null);

                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第%s层分配单前，", "RestoreCalcProcessor_25", "macc-sca-algox"), i));
                            startTime = System.currentTimeMillis();
                            // A new allocation processor is built for each level from args
                            // carrying that level's sets.
                            DiffCostAllocProcessor diffCostAllocProcessor = new DiffCostAllocProcessor(new DiffAllocDealFunction(), args);
                            result = diffCostAllocProcessor.calculate();
                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第%1$s层分配单后，%2$s", "RestoreCalcProcessor_26", "macc-sca-algox"),
                                    i, (System.currentTimeMillis() - startTime)));

                            RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), progess, "2", excutorId);
                            // 如果没有成功则抛出异常
                            if (!result.getAllSuccess()) {
                                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                                        RestoreCalcCheck.DIFFALLOC, seq, "3", excutorId);
                                throw (Exception) result.getErrInfo().get("error");
                            } else {
                                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                                        RestoreCalcCheck.DIFFALLOC, seq, "4", excutorId);
                            }

                            logger.info("第" + i + "层差异转出开始");
                            curItem = String.format(showMsg, i) + RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.DIFFROLLOUT.getValue());
                            seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                                    RestoreCalcCheck.DIFFROLLOUT, curItem, "2", excutorId);

                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第%s层转出单前，", "RestoreCalcProcessor_27", "macc-sca-algox"), i));
                            startTime = System.currentTimeMillis();
                            DiffTransCalcProcessor diffTransCalcProcessor = new DiffTransCalcProcessor(new DiffTransCalcFunction(), args);

                            /**
                             * 设置重工物料
                             */
                            Set<Long> curReWorkCalcMat = new HashSet<>(16);
                            // This level's rework materials are the intersection of all rework ids
                            // with this level's ids; for example, rework {1,2,3} and level {2,5}
                            // give {2}. Only a non-empty intersection is handed to the processor.
                            curReWorkCalcMat.addAll(reWorkMatIds);
                            curReWorkCalcMat.retainAll(curCalMatIds);

                            if (!curReWorkCalcMat.isEmpty()) {
                                diffTransCalcProcessor.reWorkMaterialTransOut(curReWorkCalcMat);
                            }

                            transResult = diffTransCalcProcessor.calculate();
                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第%1$s层转出单后，%2$s", "RestoreCalcProcessor_28", "macc-sca-algox"),
                                    i, (System.currentTimeMillis() - startTime)));

                            // The return data may be null, hence the guard before pooling.
                            productCostObjects = (List<ProductCostObject>)transResult.getReturnData();
                            // 转出结果可能为空
                            if (productCostObjects != null) {
                                // 组装到转出集合
                                calcresults.addAll(productCostObjects);
                            }

                            logger.info("第" + i + "层差异分摊结束");

                            // 转出完就要校验是否都已审核了
                            // 计算成本调整单中是否有未审核单据, 有则退出
                            Set<String> errorNumber = checkCostAdjustAudit(args, calcedMat);
                            // calcedMat holds every material processed so far, at this level and
                            // above. A hit sets isFail and closes the entry with "3" listing the
                            // bill numbers. Because this branch needs i > 0, one more iteration
                            // always follows, and it returns at the isFail check.
                            if (errorNumber.size() > 0) {

                                isFail = true;

                                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(), RestoreCalcCheck.DIFFROLLOUT, seq,
                                        "3", excutorId, null,
                                        String.format(ResManager.loadKDString("存在未审核的差异单：%s", "RestoreCalcProcessor_29", "macc-sca-algox"), errorNumber.toString()));

                            } else {

                                // 正常情况下更新任务进度
                                RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), progess, "2", excutorId);
                                RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(), RestoreCalcCheck.DIFFROLLOUT, seq,
                                        "4", excutorId);

                            }
                        } else if (i == 0) {
                            // 第0层只做归集
                            curItem = String.format(showMsg, i) + RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.DIFFCOLL.getValue());
                            // Level 0 opens only a collection entry and sets islastLevel before
                            // collecting.
                            seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                                    RestoreCalcCheck.DIFFCOLL, curItem, "2", excutorId);

                            args.setIslastLevel(true);


                            DiffAllocHelper.writeLog(ResManager.loadKDString("第0层归集单前，", "RestoreCalcProcessor_14", "macc-sca-algox"));
                            startTime = System.currentTimeMillis();
                            ServiceHelper.putCurrMatAllocToCal(args);
                            DiffAllocHelper.writeLog(String.format(ResManager.loadKDString("第0层归集单后，%s", "RestoreCalcProcessor_15", "macc-sca-algox"),
                                    (System.currentTimeMillis() - startTime)));


                            RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), progess, "2", excutorId);
                            RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                                    RestoreCalcCheck.DIFFCOLL, seq, "4", excutorId);
                        }

                    }

                    // 汇总计算结果

                    curItem = RestoreCalcReportItemEnum.getName(RestoreCalcReportItemEnum.DEALCALCRESULT.getValue());
                    seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                            RestoreCalcCheck.DEALCALCRESULT, curItem, "2", excutorId);

                    // The pooled transfer results are written before the balance is recalculated
                    // from them.
                    updateFinalClacResult(args, calcresults);
                    ServiceHelper.recalCalcBalance(args);

                    RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 5, "2", excutorId);
                    RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(),
                            RestoreCalcCheck.DEALCALCRESULT, seq, "4", excutorId);
                }


                /*
                 * 校验数据
                 */
                seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                        RestoreCalcCheck.CLEARPREDATA, ResManager.loadKDString("检查差异分摊对数报表", "RestoreCalcProcessor_16", "macc-sca-algox"),
                        "2", excutorId);

                // Any row in diffDs sets status "5". An entry with findings closes with "7" and
                // detail text; otherwise it closes with "4". Both checks are logged under the
                // CLEARPREDATA item.
                DataSet diffDs = DiffCheckQueryHelper.queryDiff(args);
                StringBuilder alterSb = new StringBuilder();

                //分摊对数报表异常数据检查
                if (!diffDs.isEmpty()) {
                    reportStatus = "5";
                    alterSb.append(ResManager.loadKDString("差异分摊对数报表，存在异常数据，请联查差异分摊对数报表。", "RestoreCalcProcessor_17",
                            "macc-sca-algox"));
                }

                if (alterSb.length() > 0) {
                    RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(), RestoreCalcCheck.CLEARPREDATA, seq,
                            "7", excutorId, ResManager.loadKDString("详情", "RestoreCalcProcessor_18", "macc-sca-algox"), alterSb.toString());
                } else {
                    RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(), RestoreCalcCheck.CLEARPREDATA, seq,
                            "4", excutorId);
                }

                seq = RestoreTaskHelper.saveTaskRecordEntry(args.getTaskRecordId(),
                        RestoreCalcCheck.CLEARPREDATA, ResManager.loadKDString("检查实际成本是否一致", "RestoreCalcProcessor_19", "macc-sca-algox"),
                        "2", excutorId);

                //实际成本检查
                String tip = ActualPriceCheckHelper.checkByDiffAlloc(args);
                // A non-empty tip also sets "5". The two checks are independent, so either one
                // alone changes the final status.
                if (tip.length() > 0) {
                    reportStatus = "5";
                    RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(), RestoreCalcCheck.CLEARPREDATA, seq,
                            "7", excutorId, null,
                            tip);
                } else {
                    RestoreTaskHelper.upateTaskRecordEntry(args.getTaskRecordId(), RestoreCalcCheck.CLEARPREDATA, seq,
                            "4", excutorId);
                }

                // 计算后续处理
                afterCalc(args, args.getCheckResultId());

                // Writes progress 5 and the status from the checks. The finally block then repeats
                // afterCalc, the status write and the report save, with progress 100.
                RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 5,
                        isFail ? "3" : reportStatus, excutorId);
                DynamicObject taskRecord = BusinessDataServiceHelper
                        .loadSingle(args.getTaskRecordId(), "sca_taskrecord");
                RestoreCalcReportHelper.saveDiffCalcReport(args.getCalcReportId(), taskRecord);
            } else {
                // 计算后续处理
                afterCalc(args, args.getCheckResultId());

                // 检查中存在失败不能继续计算
                RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 5, "3", excutorId);
                // 生成核算报表
                DynamicObject taskRecord = BusinessDataServiceHelper
                        .loadSingle(args.getTaskRecordId(), "sca_taskrecord");
                // The report is built from the reloaded record so that it carries the "3" status
                // just written.
                RestoreCalcReportHelper.saveDiffCalcReport(args.getCalcReportId(), taskRecord);
            }

        } catch (Exception e) {
            // Also catches the allocation error thrown above and any KDBizException from
            // refreshGroupRecord or clearPreviousCalcResult.
            logger.error("计算有误，请检查。", e);
            isFail = true;
            // 保存错误信息
            RestoreTaskHelper.writeErroToTaskRecordEntry(args.getTaskRecordId(), e, excutorId);
            // 计算后续处理
            Long taskReocrdId = afterCalc(args, args.getCheckResultId());

            // 本次核算任务失败，进度值设为1
            // 生成核算报表
            RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 1, "3", excutorId);

            // Loads the record by the id that afterCalc returns, which it reads from the task
            // record it loaded for args.
            DynamicObject taskRecord = BusinessDataServiceHelper
                    .loadSingle(taskReocrdId, "sca_taskrecord");
            RestoreCalcReportHelper.saveDiffCalcReport(args.getCalcReportId(), taskRecord);

            // finally still runs after this return, writing progress 100 and status "3" over the
            // values set here.
            return null;

        } finally {
            // 计算后续处理
            afterCalc(args, args.getCheckResultId());

            // Runs on every exit from the try: normal end, early return or caught exception. The
            // status is "3" when isFail is set and otherwise reportStatus. The mutex is released
            // only after the report is saved.
            RestoreTaskHelper.upateTaskRecord(args.getTaskRecordId(), 100,
                    isFail ? "3" : reportStatus, excutorId);
            DynamicObject taskRecord = BusinessDataServiceHelper
                    .loadSingle(args.getTaskRecordId(), "sca_taskrecord");
            RestoreCalcReportHelper.saveDiffCalcReport(args.getCalcReportId(), taskRecord);

            // 释放核算互斥锁
            CalcMutexHelper.releaseXMutex("diffcalc", args.getCostAccount());
        }

        return null;
    }

    /**
     * 刷新核算帐簿组织组织业务成组关系数据
     */
    private void refreshGroupRecord(CalcDataArgs args) {
        //调用核算层刷新核算帐簿组织组织业务成组关系数据接口
        try{
            // The remote service takes a set of cost accounts; this set holds only the current
            // one.
            HashSet<Long> costAccounts=new HashSet<>();
            costAccounts.add(args.getCostAccount());
            // Invoked by service name through DispatchServiceHelper under "fi" and "calx", with
            // the set as the only argument.
            DispatchServiceHelper.invokeBizService(
                    "fi",
                    "calx",
                    "RefreshGroupRecordService",
                    "refreshGroupRecord",
                    new Object[]{
                            costAccounts
                    }
            );
        }catch (Exception e){
            // Every error is logged and swallowed, so the calculation goes on. The exception is a
            // KDBizException with code "refresActGroupRunning", which is rethrown with a message
            // asking the user to retry later; that stops the calculation through calculate's
            // catch.
            logger.info("差异分摊调用刷新账簿级成组关系错误:",e);
            if(e instanceof KDBizException){
                KDBizException exception=(KDBizException)e;
                if("refresActGroupRunning".equals(exception.getErrorCode().getCode())){
                    throw new KDBizException(ResManager.loadKDString("正在刷新账簿级成组关系，请稍后执行计算。","RestoreCalcProcessor_20", "macc-sca-algox"));
                }
            }
        }
    }

    /**
     * 成本调整单中是否有未审核单据
     *
     * @return 未审核单据编号
     */
    private Set<String> checkCostAdjustAudit(CalcDataArgs args, Set<Long> calcedMat) {

        // 判断已计算物料是否有未审核的差异单
        QFilter qfCostAdjust = new QFilter("calorg.id", "=", args.getOrgId());
        // Matches bills for the same org, cost account and period whose billstatus is not 'C' and
        // whose difftype is not 'B', with any entry material in calcedMat.
        qfCostAdjust.and("costaccount.id", "=", args.getCostAccount());
        qfCostAdjust.and("period.id", "=", args.getPeriod());
        qfCostAdjust.and("billstatus", "!=", 'C');
        qfCostAdjust.and("difftype", "!=", 'B');
        qfCostAdjust.and("entryentity.material.id", "in", calcedMat);
        DataSet exceptionDs = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.task.RestoreCalcProcessor.loopCheckData",
                "cal_costadjust_subentity", "billno", qfCostAdjust.toArray(), null);
        // The set keeps distinct bill numbers, so a bill with several matching entries is listed
        // once. An empty set means nothing was found.
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : exceptionDs) {
            billNoSet.add(row.getString("billno"));
        }
        return billNoSet;
    }

    /**
     * 汇总计算结果到成本项目
     */
    private void updateFinalClacResult(CalcDataArgs args, List<ProductCostObject> calcresults) {
        // Delegates the write-back of the pooled transfer results for the scope in args.
        DiffCalcResultHelper.updateCalcResult(args, calcresults);
    }

    /**
     * 清理同范围已计算的结果
     */
    private void clearPreviousCalcResult(CalcDataArgs args) {
        Object org = args.getOrgId();
        Long costaccount = args.getCostAccount();
        Long period = args.getPeriod();

        // All three scope values must be present. Otherwise a KDBizException is thrown, which
        // calculate's catch records on the task.
        if (org == null || costaccount == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("没有符合条件的核算范围，不能继续",
                    "RestoreCalcProcessor_21", "macc-sca-algox"));
        }

        // The same org, cost account and period filter is reused for each of the three entities.
        QFilter delfilter = new QFilter("org.id", "=", org);
        delfilter.and("costaccount.id", "=", costaccount);
        delfilter.and("period.id", "=", period);

        // The three deletions share one required transaction. Any failure marks it for rollback
        // and rethrows, so the deletions are not committed.
        try (TXHandle tx = TX.required()) {

            try {
                // 需清理历史数据的表
                String delEntity = "sca_purchdiffalloc";
                DeleteServiceHelper.delete(delEntity, new QFilter[]{delfilter});

                delEntity = "sca_diffcalcresult";
                DeleteServiceHelper.delete(delEntity, new QFilter[]{delfilter});

                delEntity = "sca_costmatitemscale";
                DeleteServiceHelper.delete(delEntity, new QFilter[]{delfilter});

            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }

    }


    /**
     * 写入计算后的统计信息和下一页面参数
     *
     * @return 任务记录id
     */
    private Long afterCalc(CalcDataArgs args, Long checkResultId) {

        // Elapsed time is read from the stored task record, not from this run's timers.
        DynamicObject taskRecord = RestoreTaskHelper.getTaskRecord(args.getTaskRecordId());

        long time = taskRecord.getLong("time");

        // 检查失败次数
        int failCount = args.getCheckfailCount();
        // 成本中心数量
        Map<String, Integer> sucCo = RestoreCalcReportHelper.getSucByCalcReportId(args.getCalcReportId());
        // Reads the success counts for cost centers and cost objects from the calc report.
        int sucCcCount = sucCo.get("costcenter");
        int ctfcostcenters = (args.getTotalCcCount() - sucCcCount);
        // The failure count is clamped at zero; for example, 5 total and 7 succeeded gives -2,
        // which becomes 0.
        int failCcCount = ctfcostcenters < 0 ? 0 : ctfcostcenters;
        // 成本对象
        int sucCoCount = sucCo.get("costobject");

        // Copies the statistics onto args. setFailCcCount is called twice, and the later value,
        // failCcCount, is the one kept.
        args.setTime(time);
        args.setFailCcCount(failCount);
        args.setCheckResultId(checkResultId);
        args.setSuccessCcCount(sucCcCount);
        args.setFailCcCount(failCcCount);
        args.setSuccessCoCount((long) sucCoCount);

        // On a fresh JSONObject each key is added once, so accumulate stores a plain value, as put
        // would.
        JSONObject pagePara = new JSONObject();
        pagePara.accumulate("orgId", args.getOrgId());
        pagePara.accumulate("costAccountId", args.getCostAccount());
        pagePara.accumulate("periodId", args.getPeriod());
        pagePara.accumulate("currencyId", args.getCurrency().getPkValue());
        pagePara.accumulate("time", time);
        pagePara.accumulate("checkFailCount", failCount);
        pagePara.accumulate("checkNoPassCount", args.getCheckNoPassCount());
        pagePara.accumulate("checkRemaindCount", args.getCheckRemindCount());
        pagePara.accumulate("checkResultId", checkResultId);
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        pagePara.accumulate("successCcCount", sucCcCount);
        pagePara.accumulate("failCcCount", failCcCount);
        pagePara.accumulate("successCoCount", sucCoCount);
        // The serialized parameters are stored on the task record for the next page.
        RestoreTaskHelper.updateNextPagePara(args.getTaskRecordId(), pagePara.toString());

        // Returns the id of the loaded task record, which calculate's catch uses to reload it.
        return taskRecord.getLong("id");
    }


}
