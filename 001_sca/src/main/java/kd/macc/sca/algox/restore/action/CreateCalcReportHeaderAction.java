/*
 * Makes sure the input args carry a calc report id. When the id is null or 0, it initializes a
 * diff calc report from the task config id, the args and the task type's string form. The returned
 * id is stored only if it is not empty, so an existing nonzero id is never replaced.
 */
package kd.macc.sca.algox.restore.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

public class CreateCalcReportHeaderAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(CreateCalcReportHeaderAction.class);

    @Override
    protected void doExecute() {
        Long id = getContext().getInputArgs().getCalcReportId();
        if (id == null || Long.compare(0, id) == 0) {
            // 初始化差异计算报告
            id = RestoreCalcReportHelper.initDiffCalcReport(getContext().getTaskConfigId(),
                getContext().getInputArgs(), String.valueOf(getContext().getTaskType()));
            logger.info("【创建实际成本计算报告】：生成CalcReportId: {}", id);
            if (!CadEmptyUtils.isEmpty(id)) {
                getContext().getInputArgs().setCalcReportId(id);
            }
        }
    }
}
