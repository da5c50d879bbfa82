/*
 * Holds the per-run state of one cost calculation: the input args, task type, accounting scheme,
 * report type, check counters, log key and concurrency flag. It also holds lookup data such as
 * resource rates, outsourcing prices and material standard costs. Most fields are plain set/get
 * pairs filled by the caller. The scheme object, period dates, material sub-elements, currency and
 * amount math context are loaded on first use and kept for later calls. The input args and scheme
 * id must be set before the lazy getters that read them, because nothing in this class reloads a
 * cached value.
 */
package kd.macc.sca.mservice.costcalc;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostItem;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostKey;
import kd.macc.sca.mservice.costcalc.groupkey.MaterialKey;
import kd.macc.sca.mservice.costcalc.groupkey.OutSourcePrice;
import kd.macc.sca.mservice.costcalc.groupkey.ResourceRate;

/**
 * 模型参数
 */
public class CostCalcContext {

    /**
     * Number of significant digits used by getAmountMathContext; this is a precision, not a count
     * of decimal places.
     */
    private final static int DEFAULT_AMT_PRECISION = 23;

    /**
     * Number of decimal places returned by getCurrencyAmtScale when no currency object is found.
     */
    private final static int DEFAULT_AMT_SCALE = 10;

    /**
     * 成本计算模型参数
     */
    private CostCalcArgs inputArgs;

    /**
     * 成本计算任务类型
     */
    private CalcTaskType taskType = CalcTaskType.FinishCalc;

    /**
     * 核算方案Id
     */
    private Long taskConfigId;

    /**
     * 核算方案对象
     */
    private DynamicObject taskConfig;

    /**
     * 报告类型
     */
    private String reportType;

    /**
     * 期间对应日期
     */
    private Map<Long, Date[]> periodDates = new HashMap<>();

    /**
     * 原材料要素
     */
    private Set<Long> matSubElement;

    /**
     * 资源费率
     */
    private Map<Long, Set<ResourceRate>> allResMap;

    /**
     * 工序外协价格
     */
    private Map<Long, Set<OutSourcePrice>> allOutSourceMap;

    /**
     * 原材料标准成本
     */
    private Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = new HashMap<>();

    /**
     * 货币
     */
    private DynamicObject currencyObj;

    /**
     * 金额高精度
     */
    private MathContext amountMathContext;

    /**
     * 过滤条件构造器
     */
    private CostCalcFilterBuilder filterBuilder = new CostCalcFilterBuilder();

    /**
     * 检查时间
     */
    private Long cusmTimeForCheck;

    /**
     * 检查不通过数量
     */
    private Integer checkNoPassCount = 0;

    /**
     * 检查尚未启动的数量
     */
    private Integer checkRemaindCount = 0;

    /**
     * 成本计算 -> 检查模式：检查待启动的数量
     */
    private Integer calcCheckRemaindCount = 0;

    /**
     * 日志唯一键
     */
    private String logUniqueKey;

    /**
     * 用于标识当前模型是否为并发重入调用
     */
    private Boolean isConcurrency = Boolean.FALSE;

    /**
     * 获取输入参数
     *
     * @return
     */
    public CostCalcArgs getInputArgs() {
        return inputArgs;
    }

    /**
     * 设置输入参数
     *
     * @param inputArgs
     */
    public void setInputArgs(CostCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    /**
     * 获取任务类型
     *
     * @return
     */
    public CalcTaskType getTaskType() {
        return taskType;
    }

    /**
     * 设置任务类型
     *
     * @param taskType
     */
    public void setTaskType(CalcTaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * 是否完工
     *
     * @return
     */
    public boolean isFinishCalc() {
        // Returns true for FinishCalc, FinishCalcCheck and RealtimeFinishCalc, and false for
        // PeriodEndCalc and PeriodEndCalcCheck. Because taskType defaults to FinishCalc, a context
        // whose type is never set counts as a finish calculation.
        if (taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.FinishCalcCheck || taskType == CalcTaskType.RealtimeFinishCalc) {
            return true;
        }
        return false;
    }

    /**
     * 获取核算方案ID
     *
     * @return
     */
    public Long getTaskConfigId() {
        return taskConfigId;
    }

    /**
     * 设置核算方案ID
     *
     * @param taskConfigId
     */
    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    /**
     * 获取核算方案对象
     *
     * @return
     */
    public DynamicObject getTaskConfig() {
        // Without a scheme id there is nothing to load, so null is returned and nothing is cached.
        if (taskConfigId == null) {
            return null;
        }
        // The sca_taskconfig record is loaded once and kept; setTaskConfigId does not reset this
        // field.
        if (this.taskConfig == null) {
            this.taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        }
        return taskConfig;
    }

    /**
     * 获取核算报告
     *
     * @return
     */
    public String getReportType() {
        return reportType;
    }

    /**
     * 设置核算报告
     *
     * @param reportType
     */
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * 获取期间对应日期
     *
     * @param periodId
     * @return
     */
    public Date[] getCurrPeriodDate(Long periodId) {
        // Start and end dates are fetched from PeriodHelper once per period id and stored in
        // periodDates whatever the helper returns, so a second call for the same id skips the
        // lookup.
        if (!periodDates.containsKey(periodId)) {
            Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(periodId);
            periodDates.put(periodId, periodDate);
        }
        return periodDates.get(periodId);
    }

    /**
     * 获取检查时间
     *
     * @return
     */
    public Long getCusmTimeForCheck() {
        return cusmTimeForCheck;
    }

    /**
     * 设置检查时间
     *
     * @param cusmTimeForCheck
     */
    public void setCusmTimeForCheck(Long cusmTimeForCheck) {
        this.cusmTimeForCheck = cusmTimeForCheck;
    }

    /**
     * 获取检查不通过数量
     *
     * @return
     */
    public Integer getCheckNoPassCount() {
        // The check counters start at 0 and change only through their setters and
        // setCalcCheckRemaindCountAdd.
        return checkNoPassCount;
    }

    /**
     * 设置检查不通过数量
     *
     * @param checkNoPassCount
     */
    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    /**
     * 获取检查尚未启动的数量
     *
     * @return
     */
    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    /**
     * 设置检查尚未启动的数量
     *
     * @param checkRemaindCount
     */
    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    /**
     * 获取成本计算的检查尚未启动的数量 -> 检查模式
     *
     * @return
     */
    public Integer getCalcCheckRemaindCount() {
        return calcCheckRemaindCount;
    }

    /**
     * 设置成本计算的检查尚未启动的数量 -> 检查模式
     *
     * @param calcCheckRemaindCount
     */
    public void setCalcCheckRemaindCount(Integer calcCheckRemaindCount) {
        this.calcCheckRemaindCount = calcCheckRemaindCount;
    }

    /**
     * 自增一
     */
    public void setCalcCheckRemaindCountAdd() {
        // Unboxes the Integer counter and stores the incremented value; starting from the default
        // 0, three calls leave 3.
        calcCheckRemaindCount += 1;
    }

    /**
     * 获取原材料要素
     *
     * @return
     */
    public Set<Long> getMatSubElement() {
        // Filled from ElementHelper on the first call and reused afterwards.
        if (matSubElement == null) {
            matSubElement = ElementHelper.getMatSubEle();
        }
        return matSubElement;
    }

    /**
     * 获取资源费率
     *
     * @return
     */
    public Map<Long, Set<ResourceRate>> getAllResMap() {
        // Has no default: this returns null until setAllResMap is called, and the same holds for
        // allOutSourceMap, whereas matStdCosts starts as an empty HashMap.
        return allResMap;
    }

    /**
     * 设置资源费率
     *
     * @param allResMap
     */
    public void setAllResMap(Map<Long, Set<ResourceRate>> allResMap) {
        this.allResMap = allResMap;
    }

    /**
     * 获取外协工序价格
     *
     * @return
     */
    public Map<Long, Set<OutSourcePrice>> getAllOutSourceMap() {
        return allOutSourceMap;
    }

    /**
     * 设置外协工序价格
     *
     * @param allOutSourceMap
     */
    public void setAllOutSourceMap(Map<Long, Set<OutSourcePrice>> allOutSourceMap) {
        this.allOutSourceMap = allOutSourceMap;
    }

    /**
     * 获取原材料标准成本
     *
     * @return
     */
    public Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> getMatStdCosts() {
        return matStdCosts;
    }

    /**
     * 设置原材料标准成本
     *
     * @param matStdCosts
     */
    public void setMatStdCosts(Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts) {
        this.matStdCosts = matStdCosts;
    }

    /**
     * 获取货币
     *
     * @return
     */
    public DynamicObject getCurrencyObj() {
        if (currencyObj == null) {
            // Loads the currency through the cache by the input args' currency id, then reads the
            // map with a Long parsed from that id's string form; for example, an id of "12" is
            // looked up as 12L. This requires inputArgs to be set.
            Map<Object, DynamicObject> currMap = BusinessDataServiceHelper.loadFromCache(
                    new Object[]{this.getInputArgs().getCurrencyId()},
                    EntityMetadataCache.getDataEntityType("bd_currency"));
            currencyObj = currMap.get(Long.parseLong(this.getInputArgs().getCurrencyId().toString()));
        }
        return currencyObj;
    }

    /**
     * 获取金额高精度控制
     *
     * @return
     */
    public MathContext getAmountMathContext() {
        if (amountMathContext == null) {
            // Uses 23 significant digits with half-up rounding, so dividing 1 by 3 gives
            // 0.33333333333333333333333, with 23 threes.
            amountMathContext = new MathContext(DEFAULT_AMT_PRECISION, RoundingMode.HALF_UP);
        }
        return amountMathContext;
    }

    /**
     * 获取精度
     *
     * @return
     */
    public int getCurrencyAmtScale() {
        DynamicObject currency = getCurrencyObj();
        // Uses the currency's amtprecision value as the scale when a currency is found, and
        // otherwise the default of 10 decimal places.
        if (currency != null) {
            int amtPrecision = currency.getInt("amtprecision");
            return amtPrecision;
        }
        return DEFAULT_AMT_SCALE;
    }

    /**
     * 获取Filter Builder
     *
     * @return
     */
    public CostCalcFilterBuilder getFilterBuilder() {
        // A single builder instance is created with the context and shared by every caller of this
        // getter.
        return filterBuilder;
    }

    public CalcDataArgs getOldVerInputArgs() {
        // Round-trips the current args through a JSON string to build a CalcDataArgs via
        // FinishCalcHelper. Because the result is parsed from text, later changes to inputArgs do
        // not reach it.
        String paramStr = CostCalcArgs.toJSONString(inputArgs);
        return FinishCalcHelper.getCalcDataArgs(paramStr);
    }

    public Boolean getIsConcurrency() {
        return isConcurrency;
    }

    /**
     * The flag is a Boolean, so passing null here makes getIsConcurrency return null instead of
     * the default FALSE.
     */
    public void setIsConcurrency(Boolean isConcurrency) {
        this.isConcurrency = isConcurrency;
    }

    /**
     * Starts as null and stays so until setLogUniqueKey is called.
     */
    public String getLogUniqueKey() {
        return logUniqueKey;
    }

    public void setLogUniqueKey(String logUniqueKey) {
        this.logUniqueKey = logUniqueKey;
    }
}
