/*
 * Builds ORM query filters for a cost calculation run from CostCalcArgs. The filters cover
 * organisation, cost account, cost centers when any are listed, period or date range, and
 * cost-object scope. The list-based methods append separate QFilter conditions to a list the
 * caller owns, so the caller can combine them with other conditions. buildCalcResultCommonFilter
 * instead returns a single filter chained with and(). The buildQFilterLogString overloads render
 * filters as text for logging.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 成本计算过滤条件构造器：按计算参数拼装组织、账簿、成本中心、期间、日期与成本核算对象的过滤条件。
 * 各 wrap 方法把条件追加到传入的列表中。
 */
public class CostCalcFilterBuilder {

    /**
     * 组织 + 成本账簿 + 成本中心（有指定时）
     */
    public void warpQFilter4Org(List<QFilter> filters, String orgField, CostCalcArgs args) {
        // This public overload always adds the cost account condition by passing hasAcct as true.
        warpQFilter4Org(filters, orgField, true, args);
    }

    /**
     * 组织 + 业务日期在期间开始、结束日期之间（含两端）
     */
    public void warpQFilter4BizDate(List<QFilter> filters, String orgField, boolean hasAcct, CostCalcArgs args) {
        warpQFilter4Date(filters, orgField, hasAcct, "bizdate", args);
    }

    /**
     * 组织 + 记账日期在期间开始、结束日期之间（含两端）
     */
    public void warpQFilter4BookDate(List<QFilter> filters, String orgField, boolean hasAcct, CostCalcArgs args) {
        warpQFilter4Date(filters, orgField, hasAcct, "bookdate", args);
    }

    /**
     * 组织 + 会计期间
     */
    public void warpQFilter4Period(List<QFilter> filters, String orgField, boolean hasAcct, CostCalcArgs args) {
        warpQFilter4Org(filters, orgField, hasAcct, args);
        // This method does not check the period id for null, unlike buildCalcResultCommonFilter,
        // so the equals condition is added whatever value the args hold.
        filters.add(new QFilter("period", QCP.equals, args.getPeriodId()));
    }

    /**
     * 成本核算对象范围：为空时不限制
     */
    public void wrapQFilter4CostObjects(List<QFilter> filters, String field, List<Object> costObjectIds) {
        // When the list is empty, no condition is added, so the query is not narrowed by cost
        // object at all.
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            filters.add(new QFilter(field, QCP.in, costObjectIds));
        }
    }

    /**
     * 组织 + 成本中心（有指定时），字段名由调用方给出
     */
    public void wrapQFilter4OrgAndCostCenter(List<QFilter> filters, String orgField, String costCenterField, CostCalcArgs args) {
        filters.add(new QFilter(orgField, QCP.equals, args.getOrgId()));
        // The cost center condition is added only when the args list cost centers, and the caller
        // names the field to filter on.
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filters.add(new QFilter(costCenterField, QCP.in, args.getCostCenterIds()));
        }
    }

    /**
     * 计算结果的公共过滤：组织，按标识再加期间、成本核算对象、成本账簿；未给出的值不加条件。
     */
    public QFilter buildCalcResultCommonFilter(CostCalcArgs args, List<Object> costObjectIds, boolean isPeriod,
            boolean isCostObject, boolean isCostAcct) {
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        // Each optional part needs both its flag and a non-null value. For example, isPeriod true
        // with a null period id adds no period condition.
        if (isCostAcct && args.getCostAccountId() != null) {
            filter.and(new QFilter("costaccount", QCP.equals, args.getCostAccountId()));
        }
        if (isPeriod && args.getPeriodId() != null) {
            filter.and(new QFilter("period", QCP.equals, args.getPeriodId()));
        }
        // Only null skips this condition: an empty non-null list still adds a costobject IN
        // condition with no values.
        if (isCostObject && costObjectIds != null) {
            filter.and(new QFilter("costobject", QCP.in, costObjectIds));
        }
        return filter;
    }

    public String buildQFilterLogString(QFilter filter) {
        return String.valueOf(filter);
    }

    public String buildQFilterLogString(QFilter[] filters) {
        // A null array yields the text "null" instead of failing in Arrays.asList.
        return filters == null ? "null" : buildQFilterLogString(Arrays.asList(filters));
    }

    public String buildQFilterLogString(List<QFilter> filters) {
        if (filters == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // For example, filters A and B render as "(A) and (B)", and an empty list renders as an
        // empty string.
        for (QFilter filter : filters) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append('(').append(filter).append(')');
        }
        return sb.toString();
    }

    /**
     * Shared by the public org overload, the period builder and the date builders. The conditions
     * are appended in the order org, then cost account, then cost center. Only the org field name
     * varies; "costaccount" and "costcenter" are fixed.
     */
    private void warpQFilter4Org(List<QFilter> filters, String orgField, boolean hasAcct, CostCalcArgs args) {
        filters.add(new QFilter(orgField, QCP.equals, args.getOrgId()));
        if (hasAcct) {
            filters.add(new QFilter("costaccount", QCP.equals, args.getCostAccountId()));
        }
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filters.add(new QFilter("costcenter", QCP.in, args.getCostCenterIds()));
        }
    }

    private void warpQFilter4Date(List<QFilter> filters, String orgField, boolean hasAcct, String dateField, CostCalcArgs args) {
        warpQFilter4Org(filters, orgField, hasAcct, args);
        // Both ends of the range are inclusive, so a bill dated exactly on the period start or end
        // date is included.
        filters.add(new QFilter(dateField, QCP.large_equals, args.getStartDate()));
        filters.add(new QFilter(dateField, QCP.less_equals, args.getEndDate()));
    }
}
