/*
 * Checks that each material counted for cost reduction under a cost account has an opening
 * semi-finished structure for the current period, and fails the check when any does not. doCheck
 * calls getNotSetMaterial to build one message per missing material. For each cost account, that
 * method takes the set from getReductMat and removes the set from getHalfProdData. This runs once
 * per account with the context's manufacturing org, or once per manufacturing org under the
 * account's org. If any messages come back, doCheck adds them as detail rows and marks the check
 * as not passed.
 */
package kd.macc.sca.algox.costrec.checker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class InitMterialWriteInCheck extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext checkContext = this.getContext();
        // An empty list means every material is covered, so the single check context is left
        // untouched and keeps its prior pass state.
        List<String> errorMsgs = getNotSetMaterial(checkContext);
        if (CadEmptyUtils.isEmpty(errorMsgs)) {
            return;
        }

        // The summary text is set once as the check result, while each material message becomes
        // its own detail row.
        String checkDesc = ResManager.loadKDString("存在还原物料未维护期初半成品结构", "InitMterialWriteInCheck_0", "macc-sca-algox", new Object[0]);
        for (String errorMsg : errorMsgs) {
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(errorMsg);
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);

    }

    private List<String> getNotSetMaterial(CalcCheckContext context) {

        List<String> errorMsgs = new ArrayList<>();
        // When the relationCostAccountIds parameter is absent, the account list stays empty and no
        // account is checked.
        List<Long> accountIds = new ArrayList<>(10);
        if (context.getParams().get("relationCostAccountIds") != null) {
            // The parameter must be a Set<Long>; any other type fails this cast with a
            // ClassCastException.
            accountIds = new ArrayList<>((Set<Long>) context.getParams().get("relationCostAccountIds"));
        }
        String calDimension = (String) context.getParams().get("calDimension");

        Map<Object, DynamicObject> bdaccountMap = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject costaccount : bdaccountMap.values()) {
            Long orgId = costaccount.getLong("calorg.id");
            Long accountId = costaccount.getLong("id");
            Set<Long> mats = null;
            String costaccountName = costaccount.getString("name");
            // There is one check per account when the dimension is the org value or a positive
            // manufacturing org is fixed in the context. Otherwise each manufacturing org returned
            // for the account's org is checked separately, and the message also names that org.
            if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(calDimension) || context.getManuOrgId() > 0L) {
                Set<Long> reductMats = getReductMat(orgId, accountId, context.getManuOrgId());
                Set<Long> halfPrdDatas = getHalfProdData(orgId, accountId, context.getManuOrgId(), context.getPeriodId());
                // getReductMat returns a new set, so removing the covered materials from it in
                // place is harmless.
                reductMats.removeAll(halfPrdDatas);
                mats = reductMats;
                // The material query runs only when something is left, so it never gets an empty
                // "in" list.
                if (mats.size() > 0) {
                    DynamicObjectCollection matinfos = QueryServiceHelper.query("bd_material", "id,number,name",new QFilter[]{new QFilter("id", "in", mats)});
                    for (DynamicObject obj : matinfos) {
                        errorMsgs.add(String.format(ResManager.loadKDString("成本账簿【%1$s】，物料【编码：%2$s，名称：%3$s】没有维护期初半成品结构","InitMterialWriteInCheck_3","macc-sca-algox", new Object[0]), costaccountName,
                                obj.getString("number"), obj.getString("name")));
                    }
                }
            } else {
                List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                for (Long manuOrg : manuOrgs) {
                    Set<Long> reductMats = getReductMat(orgId, accountId, manuOrg);
                    Set<Long> halfPrdDatas = getHalfProdData(orgId, accountId, manuOrg, context.getPeriodId());
                    reductMats.removeAll(halfPrdDatas);
                    mats = reductMats;
                    if (mats.size() > 0) {
                        DynamicObject manuOrgDyn = BusinessDataServiceHelper.loadSingleFromCache(manuOrg, EntityMetadataCache.getDataEntityType("bos_org"));
                        DynamicObjectCollection matinfos = QueryServiceHelper.query("bd_material", "id,number,name",new QFilter[]{new QFilter("id", "in", mats)});
                        // The org name falls back to an empty string when the org cannot be
                        // loaded, so the message is still built.
                        String manuOrgName = manuOrgDyn != null ? manuOrgDyn.getString("name") : "";
                        for (DynamicObject obj : matinfos) {
                            errorMsgs.add(String.format(ResManager.loadKDString("成本账簿【%1$s】下的生产组织【%2$s】，物料【编码：%3$s，名称：%4$s】没有维护期初半成品结构", "InitMterialWriteInCheck_4", "macc-sca-algox", new Object[0]), costaccountName, manuOrgName,
                                    obj.getString("number"), obj.getString("name")));
                        }
                    }
                }
            }
        }
        return errorMsgs;
    }

    /**
     * Reads the cost reduction settings flagged with reductparaset "1" for this org, account and
     * production org. It then returns the enabled, product-enabled materials in status C whose
     * group is not one of the groups named by group-level setting rows, minus every material
     * listed on a setting row.
     */
    private Set<Long> getReductMat(Long org, Long costaccount, Long prdorg) {

        QFilter qforg = new QFilter("org", "=", org);
        QFilter qfacct = new QFilter("costaccount", "=", costaccount);
        qforg.and("prdorg", "=", prdorg);
        QFilter qfreductBase = new QFilter("entryentity.reductparaset", "=", "1");

        DynamicObjectCollection matParamSets = QueryServiceHelper.query("CostReductCheck.queryReductParam",
            "sca_matreductset",
            "org,costaccount,prdorg,entryentity.material.masterid material,entryentity.materialsort materialgroup",
            new QFilter[]{qfacct, qforg, qfreductBase}, null);

        Set<Long> matgroup = new HashSet<>(16);//物料组
        Set<Long> extMaterial = new HashSet<>(16);//物料
        for (DynamicObject matParamSet : matParamSets) {
            // A row with an empty material is a group-level setting, so its material group is
            // collected for exclusion.
            if (CadEmptyUtils.isEmpty(Long.valueOf(matParamSet.getLong("material")))) {
                matgroup.add(matParamSet.getLong("materialgroup"));
            }
            // Every row's material is collected, including group-level rows, and all of them are
            // removed from the result at the end.
            extMaterial.add(matParamSet.getLong("material"));
        }

        Set<Long> proMatIdSet = new HashSet<>(16);

        QFilter qfmatgroup = new QFilter("group", "not in", matgroup);
        QFilter qfenablePro = new QFilter("enableproduct", "=", true);
        QFilter qfmatBase = new QFilter("status", "=", "C");
        qfmatBase.and(new QFilter("enable", "=", "1"));
        List<Object> proMatIds = QueryServiceHelper.queryPrimaryKeys("bd_material", new QFilter[]{qfmatgroup, qfenablePro, qfmatBase}, null, -1);

        for (Object proMatId : proMatIds) {
            proMatIdSet.add((Long) proMatId);
        }
        proMatIdSet.removeAll(extMaterial);
        return proMatIdSet;
    }

    /**
     * Returns the material master ids that have a half-product structure row matching org,
     * account, production org and period exactly; duplicates collapse in the set.
     */
    private Set<Long> getHalfProdData(Long org, Long costaccount, Long prdorg, Long period) {

        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costaccount);
        filter.and("prdorg", "=", prdorg);
        filter.and("period", "=", period);

        DynamicObjectCollection halfprods = QueryServiceHelper.query("sca_halfprdstructure", "material.masterid material", new QFilter[]{filter});
        return halfprods.stream().map(s -> s.getLong("material")).collect(Collectors.toSet());
    }
}
