/*
 * Builds the list of actions for a difference calculation task and declares how each action gets
 * its context and result manager. DiffInitializeAction always comes first. DiffCalcCheck adds
 * record creation, material levels and the allocation check. DiffCalc also adds the report header,
 * the calculation and the final result check. Any other type gets initialization only.
 */
package kd.macc.sca.algox.restore.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;

public interface IDiffCalcAction {

    /**
     * Actions are returned in the order they are added. In DiffCalc the check runs before
     * DiffCalcAction, and DiffResultCheckAction comes last to inspect its output.
     */
    static List<IDiffCalcAction> create(DiffCalcTaskType calcModel){
        List<IDiffCalcAction> actions = new ArrayList<>(10);
        actions.add(new DiffInitializeAction());

        switch (calcModel) {
            case DiffCalcCheck:
                // 创建计算记录
                actions.add(new CreateCalcRecordAction());
                // 生成差异分摊的物料层级
                actions.add(new DiffMaterialLvlCalcAction());
                // 分摊检查
                actions.add(new DiffCalcCheckAction());
                break;
            case DiffCalc:
                actions.add(new CreateCalcRecordAction());
                // 生成差异分摊对数报表表头
                actions.add(new CreateCalcReportHeaderAction());
                // 生成差异分摊的物料层级
                actions.add(new DiffMaterialLvlCalcAction());
                // 分摊检查
                actions.add(new DiffCalcCheckAction());
                // 差异分摊计算
                actions.add(new DiffCalcAction());
                // 分摊结果检查
                actions.add(new DiffResultCheckAction());
                break;
            default:
                break;
        }
        return actions;
    }

    /**
     * 执行动作
     */
    void execute();

    void setContext(DiffCalcContext context);

    void setResultManager(CostCalcResultManager resultManager);

}
