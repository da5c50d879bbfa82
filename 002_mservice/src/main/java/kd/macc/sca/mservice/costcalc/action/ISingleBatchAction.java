/*
 * Contract for a single-batch step: both setters inject the batch state, then execute runs the
 * step.
 */
package kd.macc.sca.mservice.costcalc.action;

/**
 * 单批成本核算对象计算中的一个步骤；步骤链由 CalcExcuteAction 按任务类型创建并依次执行。
 */
public interface ISingleBatchAction {

    void setSingleBatchContext(SingleBatchContext singleBatchContext);

    void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager);

    /**
     * 执行动作
     */
    void execute();
}
