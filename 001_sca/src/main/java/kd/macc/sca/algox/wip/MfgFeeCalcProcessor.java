/*
 * Prepares manufacturing-fee calculation. It builds a map from resource to encoded rate strings
 * and stores it in args.cacheData for the calc function. It then deletes absorb bills without
 * vouchers for the batch. The input is a union of two parts: approved sca resource-use entries as
 * type '1', and absorb rows that already have vouchers as type '2'. The step stops after setting
 * cacheData when there are no rates or no cost objects.
 */
package kd.macc.sca.algox.wip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 制造费用计算：资源耗用（资源归集单）按资源费率计入计算结果，并生成资源吸收单（MfgFeeCalcFunction）
 */
public class MfgFeeCalcProcessor extends AbstractCalcProcessor {

    /**
     * Compared with the rate's resource unit in rateString, so per-hour and per-second quantity
     * prices become per-minute.
     */
    private static final String HOUR_UNIT = "10";
    private static final String SECOND_UNIT = "8";

    MfgFeeCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        logger.info(ResManager.loadKDString("制造费用计算开始", "MfgFeeCalcProcessor_0", "macc-sca-algox"));
        Map<String, Set<String>> resRates = loadResourceRates(args);
        // MfgFeeCalcFunction 从 cacheData 取资源费率
        args.setCacheData(resRates);
        if (resRates.isEmpty() || CadEmptyUtils.isEmpty(args.getCostObjects())) {
            return;
        }
        // Runs before the queries, so the absorb query below can only find bills that still have a
        // voucher number.
        deleteNotVoucherAbsorb(args);
        // 字段顺序与 MfgFeeCalcFunction.getResultRowMeta 一致
        List<QFilter> useFilters = new ArrayList<>();
        args.warpQFilter4BizDate(useFilters, "org", false);
        args.wrapQFilter4CostObjects(useFilters, "entryentity.costobject");
        // Map keys are strings; they are converted to Long to match the resource field.
        useFilters.add(new QFilter("resource", "in", resRates.keySet().stream().map(Long::valueOf).toArray()));
        useFilters.add(new QFilter("appnum", "=", "sca"));
        useFilters.add(new QFilter("billstatus", "=", "C"));
        // Literal columns (0L subelement, '' unit, 0L matversion, 0.0 values) fill fields a source
        // lacks, keeping both sets aligned for the union.
        DataSet useDs = QueryServiceHelper.queryDataSet("MfgFeeCalcProcessor.resourceUse", "sca_resourceuse",
                "id sourcebill,org,entryentity.costobject.costcenter costcenter,resource,billno,bizdate,'1' type,"
                        + "entryentity.seq entryseq,entryentity.id sourcebillentry,entryentity.workhour unit,0L subelement,"
                        + "entryentity.facthour facthour,entryentity.factuse factuse,entryentity.factbatch factbatch,"
                        + "entryentity.opra opra,entryentity.costobject costobject,entryentity.material material,"
                        + "entryentity.version matversion,entryentity.auxpty auxpty",
                useFilters.toArray(new QFilter[0]), null);
        // 已生成凭证的资源吸收数量（类型2），计算时扣减
        List<QFilter> absorbFilters = new ArrayList<>();
        args.warpQFilter4Period(absorbFilters, "org", true);
        args.wrapQFilter4CostObjects(absorbFilters, "costobject");
        // Excludes both the empty and the single-space voucher number.
        absorbFilters.add(new QFilter("vouchernum", "!=", ""));
        absorbFilters.add(new QFilter("vouchernum", "!=", " "));
        DataSet voucherDs = QueryServiceHelper.queryDataSet("MfgFeeCalcProcessor.voucherAbsorb", "sca_resourceabsorb",
                "sourcebill,org,costcenter,resource,billno,bizdate,'2' type,resourceuserow entryseq,sourcebillentry,'' unit,"
                        + "entryentity.subelement subelement,entryentity.qty facthour,0.0 factuse,0.0 factbatch,opra,costobject,"
                        + "material,0L matversion,auxpty",
                absorbFilters.toArray(new QFilter[0]), null);
        setDataSetInput(useDs.union(voucherDs));
    }

    /**
     * 资源费率：资源 -> {数量类型@要素@子要素@单价(分钟)@主/附加@资源单位@生效时间@失效时间}
     */
    private Map<String, Set<String>> loadResourceRates(CalcDataArgs args) {
        Object costTypeId = args.getCostTypeId();
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            // Falls back to the cost account's cost type. It uses 0L when the account is missing,
            // which matches no rates.
            DynamicObject costAccount = CostAccountHelper.getCostAccount(Long.valueOf(String.valueOf(args.getCostAcctId())));
            costTypeId = costAccount == null ? 0L : costAccount.getLong("costtype.masterid");
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId).and("billstatus", "=", "C").and("resource", ">", 0L);
        Map<String, Set<String>> resRates = new HashMap<>(16);
        // The query joins the attached-element entry, so one rate can return several rows. The Set
        // collapses the repeated main-rate strings.
        for (DynamicObject rate : QueryServiceHelper.query("cad_resourcerate", "resource,resourceunit unit,effectdate,expdate,"
                + "element,subelement,calcbasis,qty,amount,entryentity.attaelement ele_e,entryentity.attasubelement subele_e,"
                + "entryentity.attaqty qty_e,entryentity.attaamt amount_e", filter.toArray())) {
            Set<String> rates = resRates.computeIfAbsent(rate.getString("resource"), s -> new HashSet<>(4));
            rates.add(rateString(rate, "1", "element", "subelement", ""));
            // An attached rate string is added only when the row has a nonzero attached element.
            if (rate.getLong("ele_e") != 0L) {
                rates.add(rateString(rate, "2", "ele_e", "subele_e", "_e"));
            }
        }
        return resRates;
    }

    private String rateString(DynamicObject rate, String kind, String element, String subElement, String tag) {
        String calcBasis = rate.getString("calcbasis");
        String unit = rate.getString("unit");
        BigDecimal price;
        if ("001".equals(calcBasis)) {
            // 工时费率换算为每分钟单价
            BigDecimal qtyPrice = rate.getBigDecimal("qty" + tag);
            // Example: 120 per hour becomes 2.0000000000 per minute; 0.5 per second becomes 30 per
            // minute. Other units are kept as-is.
            price = HOUR_UNIT.equals(unit) ? qtyPrice.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP)
                    : SECOND_UNIT.equals(unit) ? qtyPrice.multiply(new BigDecimal(60)) : qtyPrice;
        } else if ("002".equals(calcBasis) || "003".equals(calcBasis)) {
            // Calc bases "002" and "003" take the amount field, with the same "_e" suffix for
            // attached rates.
            price = rate.getBigDecimal("amount" + tag);
        } else {
            price = BigDecimal.ZERO;
        }
        Date effect = rate.getDate("effectdate");
        Date exp = rate.getDate("expdate");
        // toPlainString keeps exponent notation out of the @-joined string. A missing effective
        // date becomes 0 and a missing expiry becomes Long.MAX_VALUE, so both ends stay open.
        return String.join("@", calcBasis, rate.getString(element), rate.getString(subElement), price.toPlainString(), kind,
                StringUtils.isEmpty(unit) ? "0" : unit, String.valueOf(effect == null ? 0L : effect.getTime()),
                String.valueOf(exp == null ? Long.MAX_VALUE : exp.getTime()));
    }

    /**
     * 重算前删除本期本批未生成凭证的资源吸收单
     */
    private void deleteNotVoucherAbsorb(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Period(filters, "org", true);
        args.wrapQFilter4CostObjects(filters, "costobject");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_resourceabsorb", "id,vouchernum", filters.toArray(new QFilter[0]))) {
            // isBlank treats empty and whitespace voucher numbers alike, matching the two voucher
            // filters used later.
            if (StringUtils.isBlank(row.getString("vouchernum"))) {
                ids.add(row.get("id"));
            }
        }
        if (!ids.isEmpty()) {
            // Skips the delete call when nothing qualifies.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_resourceabsorb"), ids.toArray());
        }
    }
}
