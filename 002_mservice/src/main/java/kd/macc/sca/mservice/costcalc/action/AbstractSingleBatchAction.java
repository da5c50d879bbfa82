/*
 * Base class for steps inside one batch. It holds the batch context and the batch result manager
 * set through the ISingleBatchAction setters, and reaches the run-wide context and result manager
 * through them. Both setters must therefore be called before execute, getContext or
 * getResultManager. execute is final and only delegates to doExecute.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;

import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 单批计算步骤基类：批次上下文与批次结果管理在执行前注入，执行时调用子类的 doExecute。
 */
public abstract class AbstractSingleBatchAction implements ISingleBatchAction {

    private SingleBatchContext singleBatchContext;

    private SingleBatchResultManager singleBatchResultManager;

    public SingleBatchContext getSingleBatchContext() {
        return singleBatchContext;
    }

    @Override
    public void setSingleBatchContext(SingleBatchContext singleBatchContext) {
        this.singleBatchContext = singleBatchContext;
    }

    public SingleBatchResultManager getSingleBatchResultManager() {
        return singleBatchResultManager;
    }

    @Override
    public void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager) {
        this.singleBatchResultManager = singleBatchResultManager;
    }

    /**
     * 整个计算的上下文
     */
    public CostCalcContext getContext() {
        // Throws NullPointerException if the batch context was not set.
        return singleBatchContext.getContext();
    }

    /**
     * 整个计算的结果管理
     */
    public CostCalcResultManager getResultManager() {
        return singleBatchResultManager.getResultManager();
    }

    /**
     * 任务记录中本步骤的ID，无对应步骤时为null
     */
    public Long getDetailTaskConfigId() {
        return null;
    }

    protected String getAlgoKey(String method) {
        // Uses the same "class name.method" key format as the run-level steps.
        return getClass().getName() + "." + method;
    }

    protected BigDecimal getBigDecimal(BigDecimal value) {
        // Null maps to zero, so callers can call signum or add without a null check. For example,
        // a null diff amount gives 0, which then counts as no diff.
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public final void execute() {
        doExecute();
    }

    protected abstract void doExecute();
}
