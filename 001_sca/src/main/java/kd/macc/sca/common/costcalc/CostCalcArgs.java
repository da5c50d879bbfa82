/*
 * Carries the scope and options of one version-2 cost calculation run to the cost calculation
 * service as a JSON string, through fromJSONString and toJSONString. The scope fields (org, book,
 * period, cost centers, cost objects) select the data, while checkWay, calc, the check and report
 * ids and the difference-rate limits link the pre-check to the calculation. The accessors use
 * longer names than the fields, so getOrgId reads org and setCostCenterIds writes costcenters,
 * while the fields keep the short wizard keys.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 成本计算(版本2)输入参数。
 * JSON 键即字段名，沿用核算向导参数的键(org、costaccount、period、costcenters、costobjects、costtypeid)：
 * 同一串 JSON 既能读入本类，也能经 FinishCalcHelper.getCalcDataArgs 的键替换读入旧版 CalcDataArgs。
 */
public class CostCalcArgs {

    /** 核算组织 */
    private Long org;
    /** 成本账簿 */
    private Long costaccount;
    /** 会计期间 */
    private Long period;
    private Long currencyId;
    /** 成本类型(成本账簿的成本类型 masterid) */
    private Long costtypeid;
    /** 当前计算的生产组织 */
    private Long manuOrgId;
    /**
     * Left null until set, unlike the cost center and cost object collections, which start empty.
     */
    private Set<Long> manuOrgIds;
    /** 成本中心范围，空时不限制 */
    private List<Long> costcenters = new ArrayList<>();
    /** 成本核算对象范围，空时由计算读取 */
    private Set<Long> costobjects = new HashSet<>();
    private Date startDate;
    private Date endDate;
    /** 材料、制造费用计算类型：期末 1/2，完工 3/4 */
    private String matCalType;
    private String mfgCalType;
    /** 差异率上下限，超出的成本核算对象写入计算报告异常分录 */
    private BigDecimal maxDiffRate;
    private BigDecimal minDiffRate;
    private Long checkResultId;
    private Long checkReportId;
    private Long calcReportId;
    private Long checkConfigId;
    /** 成本中心 -> 成本核算对象数 */
    private Map<Long, Integer> ccAndCoInfos;
    private boolean enableMulFactory;
    /** 检查未通过时置为 false，计算步骤随之跳过 */
    private boolean calc = true;
    /** 校验方式：0 仅检查，1 计算前检查 */
    private int checkWay;
    private String appNum;
    /** 计算版本：本类是版本2的参数，转为旧版参数（CalcDataArgs）时随 JSON 带出 */
    private String calcVersion = "2";

    /**
     * Reads the JSON written by toJSONString or by the wizard; because the keys follow the field
     * names, renaming a field stops existing parameter strings from filling it.
     */
    public static CostCalcArgs fromJSONString(String json) {
        return SerializationUtils.fromJsonString(json, CostCalcArgs.class);
    }

    /**
     * CostCalcServiceHelper uses this to build the single string argument of each service call.
     */
    public static String toJSONString(CostCalcArgs args) {
        return SerializationUtils.toJsonString(args);
    }

    public Long getOrgId() {
        return org;
    }

    public void setOrgId(Long orgId) {
        this.org = orgId;
    }

    public Long getCostAccountId() {
        return costaccount;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costaccount = costAccountId;
    }

    public Long getPeriodId() {
        return period;
    }

    public void setPeriodId(Long periodId) {
        this.period = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costtypeid = costTypeId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes these
     * arguments.
     */
    public List<Long> getCostCenterIds() {
        return costcenters;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costcenters = costCenterIds;
    }

    /**
     * Returns the stored set itself, so changes made by the caller show up in these arguments.
     */
    public Set<Long> getCostObjectIds() {
        return costobjects;
    }

    /**
     * Stores the caller's set as it is; passing null replaces the default empty set with null.
     */
    public void setCostObjectIds(Set<Long> costObjectIds) {
        this.costobjects = costObjectIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    public BigDecimal getMaxDiffRate() {
        return maxDiffRate;
    }

    public void setMaxDiffRate(BigDecimal maxDiffRate) {
        this.maxDiffRate = maxDiffRate;
    }

    public BigDecimal getMinDiffRate() {
        return minDiffRate;
    }

    public void setMinDiffRate(BigDecimal minDiffRate) {
        this.minDiffRate = minDiffRate;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public void setCcAndCoInfos(Map<Long, Integer> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }

    public boolean isEnableMulFactory() {
        return enableMulFactory;
    }

    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    public boolean isCalc() {
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public int getCheckWay() {
        return checkWay;
    }

    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
