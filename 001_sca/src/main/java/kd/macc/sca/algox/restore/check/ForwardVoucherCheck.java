/*
 * Flags cost adjustment bills (cal_costadjust_subentity) of the cost account that were booked
 * within the period, have createtype W and isvoucher "1", reporting each as already having a
 * voucher. Each bill yields one detail with cost center 0 and its bill number. When any exist, the
 * summary gives the detail count and the check fails; otherwise it passes untouched.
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
 * 本期结转成本调整单已生成凭证校验器
 */
public class ForwardVoucherCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // Despite its name, this filter matches on costaccount, so bills are not narrowed by org.
        QFilter qfOrg = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qfStartDate =  new QFilter("bookdate", ">=", context.getPeriodStartDate());
        QFilter qfEndDate = new QFilter("bookdate", "<=", context.getPeriodEndDate());
        QFilter qfIsVoucher = new QFilter("isvoucher", "=", "1");
        QFilter qfCreateType = new QFilter("createtype", "=", "W");
        DataSet data = QueryServiceHelper.queryDataSet(
                this.getAlgoKey("doCheck"), "cal_costadjust_subentity",
                "billno,0L as costcenter", new QFilter[] {qfOrg, qfStartDate, qfEndDate, qfIsVoucher, qfCreateType}, "billno");
        String checkDesc = ResManager.loadKDString("%s张单据已生成凭证，请检查", "ForwardVoucherCheck_0", "macc-sca-algox", new Object[0]);
        String detailDesc = ResManager.loadKDString("单据【编号：%s】已生成凭证。", "ForwardVoucherCheck_1", "macc-sca-algox", new Object[0]);
        while(data.hasNext()) {
            Row row = data.next();
            String billno = row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // No matching bills means the check passes with no result text set.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        // The count shown is the size of the whole detail list held by the single-check context.
        this.getSingleCheckContext().setCheckResult(String.format(checkDesc, this.getSingleCheckContext().getCheckDetailResult().size()));
        this.getSingleCheckContext().setPass(false);
    }
}
