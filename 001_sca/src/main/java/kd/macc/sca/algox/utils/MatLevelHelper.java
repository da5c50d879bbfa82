/*
 * Groups the materials touched by a cost recovery into per-level sets, ordered from the highest
 * material level down to level 0. The arguments are filled from the recovery parameters and the
 * cached period, the matching materials are fetched once, and each level is then filtered out of
 * that one set.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgsByCostRecovery;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

public class MatLevelHelper {

    public List<Set<CalcMaterial>> getMatLevelByRecovery(CostRecoveryParams crParams){
        CalcDataArgsByCostRecovery args = new CalcDataArgsByCostRecovery();
        args.setOrgId(crParams.getCalOrgId());
        args.setCostAccount(crParams.getCostAccountId());
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(crParams.getPeriodId(), "bd_period");
        args.setPeriod(period.getLong("id"));
        args.setStartDate(period.getDate("begindate"));
        args.setEndDate(period.getDate("enddate"));
        args.setRecovery(true);
        args.setMfcorgid(crParams.getManuOrgId());
        args.setCalOrgIds(crParams.getRelationCalOrgIds());
        args.setCostAccounts(crParams.getRelationCostAccountIds());
        // 获取回溯相关的计算货品
        Set<CalcMaterial> mats = RestoreCalcByCostRecoveryHelper.getCalcMaterial(args);
        // No materials yields null rather than an empty list, so callers must check for null.
        if (mats.isEmpty()) {
            return null;
        }
        List<Set<CalcMaterial>> matLevelList = new ArrayList<Set<CalcMaterial>>(args.getMaxMatLevel()); // 按货品层级从高到低计算
        Set<Long> dealCurCalcMats = new HashSet<Long>();//已处理的货品ID，去重
        // Levels with no materials add no entry, so a list index is not the level number; for
        // example, finding levels 3, 1 and 0 gives a list of three sets.
        for(int i=args.getMaxMatLevel(); i >=0; i--){
            Set<CalcMaterial> curCalcMat = RestoreCalcHelper.getCurLevelMat(i, mats);
            if (curCalcMat != null && !curCalcMat.isEmpty()){
                Set<CalcMaterial> curCalcMats = new HashSet<CalcMaterial>();
                for(CalcMaterial mat : curCalcMat){
                    // A material ID already placed at a higher level is skipped, so each ID lands
                    // only in the first, highest, level that returns it.
                    if (!dealCurCalcMats.contains(mat.getMaterialId())){
                        curCalcMats.add(mat);
                        dealCurCalcMats.add(mat.getMaterialId());
                    }
                }
                matLevelList.add(curCalcMats);
            }
        }
        return matLevelList;
    }
}
