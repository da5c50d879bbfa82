/*
 * Flags cost adjustment bills (cal_costadjust_subentity) of the org and cost account whose book
 * date lies in the current period and whose billstatus is not C, reporting them as not audited.
 * Rows with createtype W or difftype B are excluded. Each bill becomes a detail with its number
 * and a cost center of 0. The summary shows the size of the detail list, and the check fails
 * whenever that list is not empty.
 */
package kd.macc.sca.algox.restore.check;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 本期成本调整单未审核校验器
 */
public class ColleAuditCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        QFilter qfOrg = new QFilter("calorg", "=", context.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        // Both date bounds are inclusive, so bills booked on the first or last day of the period
        // count.
        QFilter qfStartDate =  new QFilter("bookdate", ">=", context.getPeriodStartDate());
        QFilter qfEndDate = new QFilter("bookdate", "<=", context.getPeriodEndDate());
        QFilter qfBillStatus = new QFilter("billstatus", "!=", "C");
        QFilter qfCreateType = new QFilter("createtype", "!=", "W");
        // The difftype condition is chained onto the createtype filter, so a row must satisfy both
        // to be kept.
        qfCreateType.and("difftype", "!=", "B");
        DataSet data = QueryServiceHelper.queryDataSet(
                this.getAlgoKey("doCheck"), "cal_costadjust_subentity",
                "billno,0L as costcenter", new QFilter[] {qfOrg, qfCostAccount, qfStartDate, qfEndDate, qfBillStatus, qfCreateType}, "billno");
        String checkDesc = ResManager.loadKDString("%s张单据没有审核，请检查", "ColleAuditCheck_0", "macc-sca-algox", new Object[0]);
        String detailDesc = ResManager.loadKDString("单据【编号：%s】没有审核。", "ColleAuditCheck_1", "macc-sca-algox", new Object[0]);
        while(data.hasNext()) {
            Row row = data.next();
            String billno = row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // An empty detail list leaves the check passing with no result text set.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        this.getSingleCheckContext().setCheckResult(String.format(checkDesc, this.getSingleCheckContext().getCheckDetailResult().size()));
        this.getSingleCheckContext().setPass(false);
    }
}
