/*
 * For the current batch, reads which of the generated cost confirmation bills are confirmed and
 * collects their source calc results. Those results are set to status B, and updateDiff is called
 * with the confirm operation. The matching in-memory results then have their period-end values
 * moved into their diff fields. Finally, SaveFinishDiffAction runs on the same batch context and
 * result manager, so the finish diff bills reflect these moved amounts.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;

/**
 * 成本确认：本批生成并已确认的成本确认单，回写其来源计算结果为已完工（业务状态B），期末在产转为完工结算差异，并生成完工差异分摊单。
 */
class ConfirmCostAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(ConfirmCostAction.class);

    /** 成本确认单、计算结果的已确认（已完工）状态 */
    private static final String BIZSTATUS_CONFIRMED = "B";

    /** 确认操作 */
    private static final String OPER_CONFIRM = "1";

    @Override
    protected void doExecute() {
        // With no confirmation bills in this batch, nothing runs, including the finish diff
        // rebuild.
        if (getSingleBatchResultManager().getCostConfirmIds().isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", getSingleBatchResultManager().getCostConfirmIds());
        filter.and(new QFilter("bizstatus", "=", BIZSTATUS_CONFIRMED));
        List<Object> calcResultIds = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("sca_costconfirm", "srcbill", filter.toArray())) {
            calcResultIds.add(bill.getLong("srcbill"));
        }
        // These calls persist the new status and diff. The loop below applies the same move to the
        // in-memory results that the diff step reads.
        CalcResultHelper.updateBizStatus(calcResultIds, BIZSTATUS_CONFIRMED);
        CalcResultHelper.updateDiff(calcResultIds, OPER_CONFIRM);
        // 本批已确认的结果同样转差异，再按其差异生成完工差异分摊单
        for (CalcResultHeader calcResult : getSingleBatchResultManager().getCalcResults().values()) {
            if (calcResultIds.contains(calcResult.getId())) {
                for (CalcResultEntryRow entryRow : calcResult.getEntryRows()) {
                    // The diff is copied before the period-end values are zeroed. For example, an
                    // end quantity of 10 and amount of 500 become diff 10/500 and end 0/0.
                    entryRow.setDiffQty(entryRow.getPdEndQty());
                    entryRow.setDiffAmount(entryRow.getPdEndAmount());
                    entryRow.setPdEndQty(BigDecimal.ZERO);
                    entryRow.setPdEndAmount(BigDecimal.ZERO);
                }
            }
        }
        // The diff step deletes and rebuilds bills for all cost objects in the batch, not only the
        // confirmed ones.
        SaveFinishDiffAction saveFinishDiffAction = new SaveFinishDiffAction();
        saveFinishDiffAction.setSingleBatchContext(getSingleBatchContext());
        saveFinishDiffAction.setSingleBatchResultManager(getSingleBatchResultManager());
        saveFinishDiffAction.execute();
        // The batch position is logged as current/total, along with the number of confirmed
        // results.
        LOG.info(String.format(ResManager.loadKDString("成本确认：第 %1$s/%2$s 批，回写已确认计算结果 %3$s 张", "ConfirmCostAction_0",
                "macc-sca-mservice", new Object[0]), getSingleBatchContext().getCurrBatchSeq(),
                getSingleBatchContext().getBatchCount(), calcResultIds.size()));
    }
}
