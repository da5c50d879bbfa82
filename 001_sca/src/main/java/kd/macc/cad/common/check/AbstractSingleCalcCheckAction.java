/*
 * Template for single checks. execute gives each run a fresh result holder, lets the subclass's
 * doCheck fill it, and then always passes it to saveCheckResult, including when doCheck threw.
 */
package kd.macc.cad.common.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单项检查：子类在doCheck中把结果（是否通过、结果描述、明细）写入本检查项的检查结果
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private static final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class);

    private SingleCalcCheckContext singleCheckContext;

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    @Override
    public void execute() {
        // A new holder per call means a rerun never inherits an earlier failed flag or earlier
        // details.
        singleCheckContext = new SingleCalcCheckContext();
        try {
            doCheck();
        } catch (Exception e) {
            // 检查项执行出错时记为不通过，其余检查项照常执行
            logger.error(String.format("检查项【%s】执行出错", getCheckItemName()), e);
            singleCheckContext.setPass(false);
            // The exception's text is put into the localised message, and saveCheckResult later
            // cuts it to 255 characters.
            singleCheckContext.setCheckResult(String.format(ResManager.loadKDString("检查项执行出错：%s",
                    "AbstractSingleCalcCheckAction_0", "macc-cad-common"), e));
        }
        saveCheckResult(singleCheckContext);
    }

    public abstract void doCheck();
}
