/*
 * Supplies the actual-cost reduction with its input from the actual-cost calculation results.
 * getMatLvlList orders the products of the related orgs and accounts into layers.
 * buildFinishDataSet gathers finish rows for one org, cost account and set of materials: the
 * result entries are joined by product material to the period's completion cost details, which are
 * summed per storage org. The joined rows are then regrouped per product, version and auxiliary
 * property through ActCalcFinishConvFunction in an AlgoX session. Every query takes its period
 * from the shared getCrParams() parameters, which also give the amount scale, the reduction
 * dimension and the debug column used for logging.
 */
package kd.macc.sca.algox.costrec.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * 实际成本（aca）还原取数：完工数据取自实际成本计算结果（aca_calcresult），按完工入库的成本明细
 * （cal_costrecord_subentity）落到库存组织；物料层级取自计算结果的产品-子件关系。
 */
public class AcaCostRecDataInputService extends CostRecBaseDataInputService {

    /**
     * Prefix of every query name and of the AlgoX session name used in this class.
     */
    private static final String ALGOKEY = "AcaCostRecDataInputService";

    /**
     * Products of the related orgs and accounts in layers: a product comes one layer after the
     * deepest of its sub-materials that is itself a product, so sub-products are reduced first.
     */
    @Override
    public List<Set<Long>> getMatLvlList() {
        QFilter filter = new QFilter("org", "in", getCrParams().getRelationCalOrgIds());
        filter.and("costaccount", "in", getCrParams().getRelationCostAccountIds());
        filter.and("period", "=", getCrParams().getPeriodId());
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY + ".lvl", "aca_calcresult",
                "costobject.material as materialId,entryentity.material as subMaterialId,"
                        + "entryentity.subelement.type as subElementType,entryentity.isunabsorb as isUnAbsorbd",
                filter.toArray(), null);
        Map<Long, Set<Long>> subMap = new HashMap<>(16);
        for (Row row : ds) {
            // Every product gets a key even when none of its entries qualifies, so a product
            // without sub-products still lands in layer 0.
            Set<Long> subs = subMap.computeIfAbsent(row.getLong("materialId"), k -> new HashSet<>(8));
            Long subId = row.getLong("subMaterialId");
            // An entry counts as a sub-material link only when its sub-element type is "001", its
            // unabsorbed flag is "A" and its sub-material is non-zero; any other entry leaves the
            // set unchanged.
            if ("001".equals(row.getString("subElementType")) && "A".equals(row.getString("isUnAbsorbd"))
                    && subId != null && subId != 0L) {
                subs.add(subId);
            }
        }
        // Memo of computed heights shared across all products, so a sub-product used by several
        // products is walked once.
        Map<Long, Integer> heights = new HashMap<>(subMap.size());
        List<Set<Long>> layers = new ArrayList<>(8);
        for (Long materialId : subMap.keySet()) {
            int height = height(materialId, subMap, heights, 0);
            // Grows the layer list on demand; for example, if the first product has height 2,
            // empty layers 0, 1 and 2 are added and the product goes into layer 2.
            while (layers.size() <= height) {
                layers.add(new HashSet<>(16));
            }
            layers.get(height).add(materialId);
        }
        return layers;
    }

    /**
     * Height is 0 when none of a product's subs is itself a product, otherwise 1 plus the largest
     * height among its product subs. Example: A uses B, B uses C, and C has no product subs, so
     * C=0, B=1 and A=2, and the layer list holds C before B before A.
     */
    private int height(Long materialId, Map<Long, Set<Long>> subMap, Map<Long, Integer> heights, int depth) {
        Integer known = heights.get(materialId);
        if (known != null) {
            return known;
        }
        int height = 0;
        // Structures deeper than 30 levels (or cyclic ones) stop growing there.
        if (depth < 30) {
            for (Long subId : subMap.get(materialId)) {
                // Only subs that are keys of subMap, that is products of the same results, add a
                // level; a product that lists itself is skipped.
                if (subMap.containsKey(subId) && !subId.equals(materialId)) {
                    height = Math.max(height, height(subId, subMap, heights, depth + 1) + 1);
                }
            }
        }
        // Cached before returning, including the 0 that results when the depth limit stops the
        // walk.
        heights.put(materialId, height);
        return height;
    }

    /**
     * Finish rows of the calculation results, one copy per storage org of the product's completion
     * cost details; ActCalcFinishConvFunction then spreads them over the orgs by their finished amount.
     */
    @Override
    public DataSet buildFinishDataSet(Long orgId, Long costAccountId, Set<Long> materialIds, IInfoMsgHandler imh) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", getCrParams().getPeriodId());
        // Only the result rows of the requested products are read.
        filter.and("costobject.material", "in", materialIds);
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY + ".finish", "aca_calcresult",
                "costobject.material as materialId,costobject.bomversion as materialVerId,"
                        + "costobject.auxpty as materialAuxPropId,entryentity.material as subMaterialId,"
                        + "entryentity.matversion as subMertialVerId,entryentity.auxpty as subMerialAuxPropId,"
                        + "entryentity.element as elementId,entryentity.subelement as subElementId,"
                        + "entryentity.subelement.type as subElementType,entryentity.isunabsorb as isUnAbsorbd,"
                        + "entryentity.compqty as finishQty,entryentity.compamount as finishAmount,"
                        + "entryentity.material.baseunit.precision as subMatUnitPrecision",
                filter.toArray(), null);
        DataSet finDs = getFinishDetailDataSet(orgId, costAccountId, materialIds);
        // Each result entry is paired with every completion-detail row of its product, one per
        // storage org, and takes that row's source entry id, quantity and actual cost.
        resultDs = resultDs.join(finDs).on("materialId", "finMaterialId")
                .select(resultDs.getRowMeta().getFieldNames(),
                        new String[]{"sourcebillentry", "invOrgId", "productQty", "pdFinAmount"})
                .finish();
        // The session is named per cost account; commit waits up to one hour before the output is
        // read back.
        JobSession session = AlgoX.createSession(ALGOKEY + "-" + costAccountId);
        DataSetX finishX = session.fromInput(new DataSetInput(resultDs));
        // Grouping per product, BOM version and auxiliary property hands the convert function all
        // sub-material entries and org copies of one cost object together, along with the amount
        // scale.
        finishX = finishX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new ActCalcFinishConvFunction(getCrParams().getAmtScale()));
        // Logs the converted rows that match the configured debug column and value through imh;
        // the chain continues with the data set it returns.
        finishX = DataSetXLogUtil.logDataSetX(finishX, getCrParams().getDebugColName(),
                getCrParams().getDebugColValue(), "ActCalcFinishConv-after:", imh);
        DataSetOutput output = new DataSetOutput(finishX.getRowMeta());
        finishX.output(output);
        session.commit(1L, TimeUnit.HOURS);
        // Read only after the commit; this is the converted finish data handed back to the caller.
        return session.readDataSet(output.getId());
    }

    /**
     * Completion cost details (production receipts) of the period, summed per product and storage
     * org: quantity and actual cost. The storage org only counts when reducing by org and production
     * org, as for the balances.
     */
    private DataSet getFinishDetailDataSet(Long orgId, Long costAccountId, Set<Long> materialIds) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", getCrParams().getPeriodId());
        // Only completion cost details whose business entity is im_mdc_mftmanuinbill are read.
        filter.and("bizentityobject", "=", "im_mdc_mftmanuinbill");
        filter.and("entry.material", "in", materialIds);
        // With the org-and-production-org dimension the storage org is kept; otherwise every row
        // gets invOrgId 0, so the grouping below merges all orgs into one row per product.
        String invOrgField = SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())
                ? "storageorgunit as invOrgId" : "0L as invOrgId";
        // Quantity and actual cost are summed per product and org, and max keeps a single source
        // entry id for each group.
        return QueryServiceHelper.queryDataSet(ALGOKEY + ".findetail", "cal_costrecord_subentity",
                "entry.id as sourcebillentry,entry.material as finMaterialId," + invOrgField
                        + ",entry.baseqty as productQty,entry.actualcost as pdFinAmount",
                filter.toArray(), null).groupBy(new String[]{"finMaterialId", "invOrgId"}).max("sourcebillentry")
                .sum("productQty").sum("pdFinAmount").finish();
    }
}
