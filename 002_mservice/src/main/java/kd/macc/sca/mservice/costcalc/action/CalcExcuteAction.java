/*
 * Runs the ordered chain of single-batch actions that perform a cost calculation. executeBatch
 * walks a list of pre-split batches using the caller's context and result manager. executeTask
 * runs one batch alone, with a context and result manager it builds from task parameters and
 * marked as concurrent. For each batch, both paths create a fresh action list through
 * createActions, which picks the sequence by task type. They also wrap the context and result
 * manager in per-batch objects, hand those to every action, and execute the actions in list order.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.restore.common.CalcReportHeader;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskActionParam;

/**
 * 成本计算分批执行处理
 */
public class CalcExcuteAction {

    private static final Log logger = LogFactory.getLog(CalcExcuteAction.class);

    /**
     * batchSize is the number of batches and is stored as the batch count, while costObjectSize is
     * the number of cost objects per batch.
     */
    public void executeBatch(List<List<Object>> splitLists, Long manuOrg, int batchSize, int costObjectSize, CostCalcContext context, CostCalcResultManager resultManager) {
        // 指定生产组织时，写入计算参数
        if (manuOrg != null) {
            // This changes the caller's shared input arguments, so the organization stays set
            // after this method returns.
            context.getInputArgs().setManuOrgId(manuOrg);
        }
        // 成本计算分批运算
        for (int i = 0; i < splitLists.size(); i++) {
            // The actions are recreated for every batch, so no action instance carries state from
            // one batch into the next.
            List<ISingleBatchAction> actions = createActions(context);

            SingleBatchContext singleBatchContext = new SingleBatchContext(context);
            // 单批计算前清空
            singleBatchContext.getEquivalentMap().clear();
            singleBatchContext.getObjectInfosMap().clear();
            // 记录批次总数
            singleBatchContext.setBatchCount(batchSize);
            // The sequence is 1-based: with 3 batches the values are 1, 2 and 3, each logged with
            // the batch count 3.
            singleBatchContext.setCurrBatchSeq(i + 1);
            singleBatchContext.setBatchSize(costObjectSize);
            singleBatchContext.setCostObjectIds(splitLists.get(i));

            // Each batch gets its own result manager wrapper, built over the shared resultManager
            // passed in.
            SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);

            logger.info(String.format("分批计算：开始第%s批(共%s批)，%s张", Integer.valueOf(singleBatchContext.getCurrBatchSeq()), singleBatchContext.getBatchCount(), singleBatchContext.getCostObjectIds().size()));

            for (ISingleBatchAction action : actions) {
                action.setSingleBatchContext(singleBatchContext);
                action.setSingleBatchResultManager(singleBatchResultManager);
                action.execute();
            }
        }
    }

    /**
     * Builds a standalone context from the task parameters, sets the concurrency flag, and creates
     * a new result manager. The calc report header is loaded by the report id from the input
     * arguments; if nothing loads, no report is set on the result manager.
     */
    public void executeTask(List<Object> costObjectList, Long manuOrg, CalcTaskActionParam params) {
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(params.getInputArgs());
        context.setTaskType(params.getTaskType());
        context.setIsConcurrency(true);
        // 初始化CostCalcResultManager
        CostCalcResultManager resultManager = new CostCalcResultManager();
        IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
        Object[] rptObjs = BusinessDataServiceHelper.load(new Object[]{context.getInputArgs().getCalcReportId()}, rptHeadType);
        if (rptObjs != null && rptObjs.length > 0) {
            CalcReportHeader calcRpt = (CalcReportHeader)rptObjs[0];
            resultManager.setCalcReport(calcRpt);
        }
        // 指定生产组织时，写入计算参数
        if (manuOrg != null) {
            // Written into the input arguments taken from params, so the organization is visible
            // to every action of this task.
            context.getInputArgs().setManuOrgId(manuOrg);
        }
        // 成本计算单批运算
        List<ISingleBatchAction> actions = createActions(context);
        SingleBatchContext singleBatchContext = new SingleBatchContext(context);
        // 单批计算前清空
        singleBatchContext.getEquivalentMap().clear();
        singleBatchContext.getObjectInfosMap().clear();
        // Unlike executeBatch, the batch sequence and count come straight from params, and no
        // batch size is set on the batch context.
        singleBatchContext.setCostObjectIds(costObjectList);
        singleBatchContext.setCurrBatchSeq(params.getCurrBatchSeq());
        singleBatchContext.setBatchCount(params.getBatchCount());

        SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);

        for (ISingleBatchAction action : actions) {
            action.setSingleBatchContext(singleBatchContext);
            action.setSingleBatchResultManager(singleBatchResultManager);
            action.execute();
        }
    }

    /**
     * PeriodEndCalc gets twelve actions, and FinishCalc and RealtimeFinishCalc share ten. Any
     * other task type gets an empty list, so its batches execute no actions. Marking expired
     * process data always comes first and deleting it always comes last.
     */
    private List<ISingleBatchAction> createActions(CostCalcContext context) {
        List<ISingleBatchAction> actions = new ArrayList<ISingleBatchAction>(10);
        switch(context.getTaskType()){
            case PeriodEndCalc: // 期末计算
                actions.add(new MarkExpiredCalcResultAction());//计算之前标记过程数据失效
                actions.add(new MatAllocAction());
                actions.add(new MatCalcAction());
                actions.add(new MfgFeeCalcAction());
                actions.add(new MatFinalCalcAction());
                actions.add(new DeleteUnConfirmBillAction());
                actions.add(new SumAction());
                actions.add(new MfgUnAbsorbFeeCalcAction());
                actions.add(new SaveCalcResultAction());
                actions.add(new SaveFinishDiffAction());
                actions.add(new DeleteNotinCalcRangeResultAction());
                actions.add(new DeleteExpiredCalcResultAction());//计算之后删除过程数据失效数据
                break;
            case RealtimeFinishCalc: // 实时计算
            case FinishCalc: // 完工计算
                actions.add(new MarkExpiredCalcResultAction());//计算之前标记过程数据失效
                actions.add(new MatAllocAction());
                actions.add(new MatCalcAction());
                actions.add(new MfgFeeCalcAction());
                actions.add(new MatFinalCalcAction());
                actions.add(new SumAction());
                actions.add(new SaveCalcResultAction());
                // In the finish path, cost confirmation bills are created and confirmed. There is
                // no deletion of unconfirmed bills and no saving of finish differences, unlike the
                // period-end path.
                actions.add(new CreateCostConfirmAction());
                actions.add(new ConfirmCostAction());
                actions.add(new DeleteExpiredCalcResultAction());//计算之后删除过程数据失效数据
                break;
            default:
        }
        return actions;
    }

}
