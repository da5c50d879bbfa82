/*
 * Fails the period check when end-of-period work-in-process calculation looks undone, judged first
 * by whether unabsorbed-difference bills (sca_unabsorbdiff) exist for the org, cost account and
 * period. For a single-factory org, any such bill passes the check; with none, one generic detail
 * is recorded. For a multi-factory org, production orgs without a bill are then checked against
 * calculation reports (sca_calcreport). Orgs whose latest report has type 4 or 5 are dropped, and
 * each remaining org is reported by number and name.
 */
package kd.macc.sca.algox.restore.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 期末在产品计算是否完成的校验器
 */
public class CalcCompleteCheck extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(CalcCompleteCheck.class);
    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        QFilter qfOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter period = new QFilter("period", "=", context.getPeriodId());
        List<Long> manuOrgs = new ArrayList<>(16);
        boolean enableMulti = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
        if (enableMulti) {
            //多工厂按生产组织维度判断
            manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", context.getOrgId(), true);
            // The manuorg condition is added to qfOrg itself, so the bill query below only sees
            // bills of these production orgs.
            qfOrg.and("manuorg", "in", manuOrgs);
        }
        DataSet data = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "sca_unabsorbdiff",
                "billno,costcenter,manuorg", new QFilter[] {qfOrg, qfCostAccount, period}, "billno");
        if (!enableMulti) {
            //单工厂直接由差异分摊单判断
            if (!data.isEmpty()) {
                //单工厂如果已有差异分摊单，直接返回，不用再校验
                data.close();
                return;
            }
        } else if (!data.isEmpty()) {
            //有差异分摊单需要再做进一步判断
            DataSet grouped = data.groupBy(new String[]{"manuorg"}).finish();
            Iterator<Row> iterator = grouped.iterator();
            List<Long> manuorgList = new ArrayList<>(16);
            while (iterator.hasNext()) {
                manuorgList.add(iterator.next().getLong("manuorg"));
            }
            grouped.close();
            logger.info("manuOrgs==>{},manuorgList==>{}", manuOrgs, manuorgList);
            // When the number of orgs with bills equals the number of production orgs, e.g. [A, B]
            // and [A, B], the check passes without a detail.
            if (manuOrgs.size() == manuorgList.size()) {
                data.close();
                return;
            }
            // Leaves only the orgs that lack a bill: [A, B, C] minus [A, B] leaves [C].
            manuOrgs.removeAll(manuorgList);
        }
        // The earlier returns close data themselves; this closes it on every path that falls
        // through.
        data.close();
        String checkDesc;
        if (enableMulti) {
            QFilter qFilter = new QFilter("accountorg", "=", context.getOrgId());
            qFilter.and("costaccount", "=", context.getCostAccountId());
            qFilter.and("period", "=", context.getPeriodId());
            // Report type "1" and the localized task name narrow reports to the end-of-period cost
            // calculation task; the stored task name must equal the currently loaded resource text
            // to match.
            qFilter.and("reporttype", "=", "1");
            String taskName = ResManager.loadKDString("期末成本计算", "CalcCompleteCheck_4", "macc-sca-algox", new Object[0]);
            qFilter.and("taskname", "=", taskName);
            qFilter.and("manuorg.fbasedataid", "in", manuOrgs);

            DataSet rows = QueryServiceHelper.queryDataSet(
                    this.getAlgoKey("report"), "sca_calcreport",
                    "id,manuorg.fbasedataid as manuorgid,type,starttime",
                    qFilter.toArray(), null);
            if (!rows.isEmpty()) {
                // Sorting by org, then newest start time first, makes the first row seen for each
                // org its latest report.
                DataSet ordered = rows.orderBy(new String[]{"manuorgid", "starttime desc"});
                Iterator<Row> iterator = ordered.iterator();

                // 只取同组织最新的一条核算报告，
                // 如果结果为成功或通过（4,5），那么移除，不予提示；
                Set<Long> manuOrgSet = new HashSet<>(16);
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    String type = next.getString("type");
                    Long manuOrgId = next.getLong("manuorgid");
                    // manuOrgSet holds orgs already seen, so only an org's latest row can clear
                    // it. If org C's newest report is type 3 and an older one is type 4, C stays.
                    // Types 4 and 5 are CALCREPORT_SUC and CALCREPORT_PASS in DiffCheckerEnum.
                    if (!manuOrgSet.contains(manuOrgId) && (type.equals("4") || type.equals("5"))) {
                        // manuOrgId is a Long, so this is remove(Object) and deletes by value, not
                        // by index.
                        manuOrgs.remove(manuOrgId);
                    }
                    manuOrgSet.add(manuOrgId);
                }
                ordered.close();
            }
            rows.close();
            // Every remaining org has a successful or passed latest report, so the check passes.
            if (CadEmptyUtils.isEmpty(manuOrgs)) {
                return;
            }
            logger.info("manuOrgs==>{}", manuOrgs);
            QFilter filter5 = new QFilter("id", "in", manuOrgs);
            // Only orgs found in bos_org produce a detail line, one per org, showing its number
            // and name.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_org", "number,name", new QFilter[]{filter5});
            checkDesc = ResManager.loadKDString("本期有生产组织未进行期末在产品计算", "CalcCompleteCheck_0", "macc-sca-algox", new Object[0]);
            String detailDesc = ResManager.loadKDString("本期生产组织【%1$s/%2$s】未进行期末在产品计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_1", "macc-sca-algox", new Object[0]);
            for (DynamicObject dynamicObject : dynamicObjects) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, dynamicObject.getString("number"), dynamicObject.getString("name")));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        } else {
            // Reached only for a single-factory org that has no bill at all.
            checkDesc = ResManager.loadKDString("本期未进行期末在产品计算", "CalcCompleteCheck_2", "macc-sca-algox", new Object[0]);
            String detailDesc = ResManager.loadKDString("本期未进行期末在产品计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_3", "macc-sca-algox", new Object[0]);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(detailDesc);
            this.getSingleCheckContext().getCheckDetailResult().add(info);

        }
        // Reached only on failure; each passing path returns earlier without setting a result.
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }
}
