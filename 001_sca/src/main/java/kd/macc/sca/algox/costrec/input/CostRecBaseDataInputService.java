/*
 * Supplies cost-recovery input data through platform queries. buildPreConstrDataSet reads
 * semi-finished summary lines. buildBalanceDataSet reads inventory balances valid at the run's
 * period, zeroes auxiliary property and version for materials where they don't count, and sums
 * quantity and cost per key. Both read the shared CostRecoveryParams, so setCrParams must be
 * called before either. Subclasses provide getMatLvlList and buildFinishDataSet.
 */
package kd.macc.sca.algox.costrec.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

public abstract class CostRecBaseDataInputService  implements CostRecDataInputService {

    /**
     * Passed as the algo key to every QueryServiceHelper call in this class.
     */
    private static final String ALGOKEY = "CostRecBaseDataInputService";

    /**
     * Supplies the manufacturing org, period and restore dimension. Both build methods dereference
     * it directly.
     */
    private CostRecoveryParams crParams;

    public CostRecoveryParams getCrParams() {
        return crParams;
    }

    public void setCrParams(
            CostRecoveryParams crParams) {
        this.crParams = crParams;
    }
    /**
     * 获取半成品汇总单数据
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @param materialIdSet
     * @return
     */
    @Override
    public DataSet buildPreConstrDataSet(Long orgId, Long costaccountId, Long periodId, Set<Long> materialIdSet) {
        // Selects summary bills of the given org, cost account, period and materials with
        // billstatus C.
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("costaccount.id", "=", costaccountId);
        // A manufacturing org id of 0 means no production-org restriction.
        if(getCrParams().getManuOrgId()!=0L) {
            filter.and("prdorg.id", "=", getCrParams().getManuOrgId());
        }
        filter.and("period.id", "=", periodId);
        filter.and("material.id", "in", materialIdSet);
        return QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide", "storageorgunit.id as invOrgId,"
                        + "entryentity.level as level,entryentity.treepath as treepath,material.id as materialId,"
                        + "materialversion.id as materialVerId,auxprop.id as materialAuxPropId,"
                        + "entryentity.submaterial.id  as subMaterialId,"
                        + "entryentity.submaterialversion.id as subMertialVerId,"
                        + "entryentity.submaterialauxprop.id as subMerialAuxPropId,"
                        + "entryentity.element.id as elementId,"
                        + "entryentity.subelement.id as subElementId,"
                        + "entryentity.subelement.type as subElementType," + "entryentity.qty as qty,"
                        + "entryentity.amountCoeff as amountCoeff,"
                        + "entryentity.isunabsorb as isUnAbsorbd",
                filter.toArray(), null);
    }

    /**
     * 获取存货核算余额数据
     * @param orgId
     * @param costaccountId
     * @param materialIdSet
     * @return
     */
    @Override
    public DataSet buildBalanceDataSet(Long orgId, Long costaccountId, Set<Long> materialIdSet) {
        QFilter balfilter = new QFilter("calorg.id", "=", orgId);
        balfilter.and("costaccount.id", "=", costaccountId);
        if(getCrParams().getManuOrgId()!=0L) {
            // With a manufacturing org set, balances are limited to the storage orgs that
            // getAllToOrg returns for it.
            List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05", getCrParams().getManuOrgId());
            balfilter.and("storageorgunit.id", "in", invLists);
        }
        DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(getCrParams().getPeriodId(), "bd_period");
        // Encodes year and period as one sortable integer. Example: periodyear 10 and periodnumber
        // 3 give 1003.
        int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
        // Keeps balance rows whose validity range starts at or before the period and ends after
        // it, i.e. the rows in force at that period.
        balfilter.and("period", "<=", periodNum);
        balfilter.and("endperiod", ">", periodNum);
        balfilter.and("material.id", "in", materialIdSet);
        // Outside the org-and-manufacturing-org dimension, every row gets invOrgId 0, so the
        // grouping below merges all storage orgs.
        String invOrgIdField = "0L invOrgId";
        //按组织和生产组织维度还原时取库存组织
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().
                equals(getCrParams().getCalDimension())) {
            invOrgIdField = "storageorgunit.id as invOrgId";
        }

        // A row opened in the current period contributes its beginning quantity and cost. A row
        // carried over from an earlier period contributes its ending values.
        DataSet  balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance",
                invOrgIdField + ",calorg.id as calOrgId,"
                        + "material.id as materialId,mversion.id as materialVerId,"
                        + "assist.id as materialAuxPropId,period,"
                        + "case when period = " + periodNum + " then periodbeginqty else periodendqty end as qty,"
                        + "case when period = " + periodNum + " then periodbeginactualcost else periodendactualcost end as amount,"
                        + "'A' as isUnAbsorbd",
                balfilter.toArray(), null);

        if (!balDataSet.isEmpty()) {
            DataSet matAuxDs = getAffectPriceDs(materialIdSet);

            // Auxiliary property is kept only for materials whose auxiliary properties affect
            // price. For the rest it becomes 0, so their rows merge when grouped.
            balDataSet = balDataSet.leftJoin(matAuxDs).on("materialId", "effectpricemat").
                    select(new String[]{ "invOrgId","materialId","isUnAbsorbd","qty","amount","materialVerId",
                            "case when effectpricemat>0 then materialAuxPropId else 0L end materialAuxPropId" }).finish();

            DataSet matVerDs = getEnableMatVersionDs(materialIdSet);

            // Material version is kept only for materials with versions enabled. Otherwise it is
            // zeroed, again merging rows.
            balDataSet = balDataSet.leftJoin(matVerDs).on("materialId", "effectvermat").
                    select(new String[]{ "invOrgId","materialId","isUnAbsorbd","qty","amount","materialAuxPropId",
                            "case when effectvermat>0 then materialVerId else 0L end materialVerId" }).finish();

        } else {
            // An empty result is replaced by an empty dataset with the query's row meta, so the
            // grouping still finds its columns.
            balDataSet = Algo.create("dataset").createDataSet(new ArrayList<>(10).iterator(),
                    balDataSet.getRowMeta());
        }

        // Quantity and cost are summed per key. Keys whose net quantity is zero are dropped even
        // when their cost is not zero.
        balDataSet = balDataSet.groupBy(new String[]{ "invOrgId","materialId","materialVerId","materialAuxPropId", "isUnAbsorbd" }).sum("qty").sum("amount").finish().filter("qty<>0");

        return balDataSet;
    }
    /**
     * 启用辅助属性且影响成本单价的物料-辅助属性
     * @param materialIdSet
     * @return
     */
    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        QFilter filter = new QFilter("id", "in", materialIdSet);
        filter.and("isuseauxpty", "=", true);
        filter.and("auxptyentry.isaffectprice", "=", true);
        // distinct leaves one row per material, so the left join does not repeat balance rows for
        // materials with several matching auxiliary property entries.
        return QueryServiceHelper.queryDataSet(ALGOKEY, "bd_material","id as effectpricemat",
                new QFilter[] { filter }, null).distinct();
    }

    /**
     * 查启用"多版本"的物料
     * @param materialIdSet
     * @return
     */
    private DataSet getEnableMatVersionDs(Set<Long> materialIdSet) {
        QFilter filter = new QFilter("id", "in", materialIdSet);
        filter.and("isenablematerialversion", "=", true);
        // Also distinct, so each material matches at most once in the version join.
        return QueryServiceHelper.queryDataSet(ALGOKEY, "bd_material","id as effectvermat",
                new QFilter[] { filter }, null).distinct();
    }
}
