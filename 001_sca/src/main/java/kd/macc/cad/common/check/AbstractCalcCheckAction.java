/*
 * Runs one check item against a context shared by all items of a run and records its outcome.
 * CalcCheckHelper constructs the subclass, then calls setContext and setCheckItem; both must
 * happen before execute. The subclass's execute builds a SingleCalcCheckContext and passes it to
 * saveCheckResult. That method first updates the shared fail or remind counter, then appends one
 * line to the check report. When there are detail rows, it saves a detail record whose id equals
 * that report line's id, which links the two.
 */
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查项基类：一个检查配置分录对应一个检查项，同一次检查的检查项共用一个检查上下文。
 * 检查项的结果写入检查报告（上下文的checkResultId）的一行检查项，不通过的明细写入检查明细（sca_checkreportdetail，id为该行id）。
 */
public abstract class AbstractCalcCheckAction {

    /** 检查报告分录的结果：已通过、未通过、提示 */
    private static final String RESULT_PASS = "5";
    /**
     * Stored in the report line's result field: 6 for a failing item and 7 for a failing
     * remind-level item; a passing item always gets 5.
     */
    private static final String RESULT_NOPASS = "6";
    private static final String RESULT_TIP = "7";

    private CalcCheckContext context;
    /** 检查项（检查配置分录）名称，以及不通过时是否只提醒 */
    private String checkItemName;
    /**
     * When true, a failure counts toward the context's remind count and shows as result 7 rather
     * than 6.
     */
    private boolean remind;

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }

    protected String getCheckItemName() {
        return checkItemName;
    }

    /**
     * Package-private; called by CalcCheckHelper.getCheckActionList right after the action is
     * constructed.
     */
    void setCheckItem(String checkItemName, boolean remind) {
        this.checkItemName = checkItemName;
        this.remind = remind;
    }

    /**
     * 执行检查项并记录结果
     */
    public abstract void execute();

    /**
     * Built from the runtime subclass's full name, so each subclass gets its own key; for subclass
     * a.b.C and method "query" it returns "a.b.C.query".
     */
    protected String getAlgoKey(String method) {
        return getClass().getName() + "." + method;
    }

    /**
     * 记录检查项结果：累计不通过数（提醒级检查项记提醒数），在检查报告中新增一行检查项，有明细时保存检查明细
     */
    protected void saveCheckResult(SingleCalcCheckContext result) {
        // The counter is updated before the report-id check, so failures are counted even when
        // nothing is written to a report.
        if (!result.isPass()) {
            context.addNotPass(remind);
        }
        // With no report id, or no report found for it, the result is only counted and not
        // persisted.
        if (context.getCheckResultId() == null) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(),
                CalcCheckHelper.getReportEntity(context.getTaskType()));
        if (report == null) {
            return;
        }
        DynamicObjectCollection entrys = report.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        long entryId = ID.genLongId();
        entry.set("id", entryId);
        // The new line is already in the collection, so its seq is the new size; with 3 existing
        // lines it gets 4.
        entry.set("seq", entrys.size());
        entry.set("item", checkItemName);
        // Pass gives 5, a failing remind item gives 7, and any other failure gives 6.
        entry.set("result", result.isPass() ? RESULT_PASS : (remind ? RESULT_TIP : RESULT_NOPASS));
        // Cut to the first 255 characters to fit the field; a null description stays null.
        entry.set("checkdesc", StringUtils.substring(result.getCheckResult(), 0, 255));
        // The report is saved before the details, so the line whose id the detail record reuses
        // already exists.
        SaveServiceHelper.save(new DynamicObject[]{report});
        if (!result.getCheckDetailResult().isEmpty()) {
            saveCheckDetail(entryId, result.getCheckDetailResult());
        }
    }

    private void saveCheckDetail(long entryId, List<CalcCheckDetailResultInfo> details) {
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
        // Reusing the report line's id ties each detail record to exactly one report line.
        checkDetail.set("id", entryId);
        checkDetail.set("org", context.getOrgId());
        checkDetail.set("costaccount", context.getCostAccountId());
        checkDetail.set("period", context.getPeriodId());
        checkDetail.set("currency", context.getCurrencyId());
        checkDetail.set("item", checkItemName);
        checkDetail.set("calcdate", new Date());
        DynamicObjectCollection rows = checkDetail.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo detail : details) {
            DynamicObject row = rows.addNew();
            row.set("checkdetail", StringUtils.substring(detail.getCheckDetailResult(), 0, 255));
            // 没有成本中心的明细（成本中心为0）不关联成本中心
            if (detail.getCostCenter() != null && detail.getCostCenter() != 0L) {
                row.set("costcenter", detail.getCostCenter());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
    }
}
