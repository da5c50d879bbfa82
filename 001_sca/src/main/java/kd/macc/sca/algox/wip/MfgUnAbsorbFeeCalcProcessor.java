/*
 * Prepares unabsorbed-fee calculation for the batch's unabsorbed cost objects. It first deletes
 * difference bills of type "4" without vouchers and all total-fee bills in scope. Type "4" bills
 * with vouchers are kept and fed back as type '3'. The input unions allocated total fees ('1')
 * with current fee absorption from calculation results ('2').
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.List;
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
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 未吸收制造费用计算：总制造费用（类型1）减去吸收（类型2）和已生成凭证的未吸收（类型3），
 * 由 MfgUnAbsorbFeeCalcFunction 生成未吸收差异单和总制造费用单
 */
public class MfgUnAbsorbFeeCalcProcessor extends AbstractCalcProcessor {

    MfgUnAbsorbFeeCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        logger.info(ResManager.loadKDString("未吸收制造费用计算开始", "MfgUnAbsorbFeeCalcProcessor_0", "macc-sca-algox"));
        Set<Object> costObjects = args.getUnAbCostObjects();
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return;
        }
        // 重算：删除本批未生成凭证的未吸收差异单和总制造费用单
        List<Object> unAbsorbIds = new ArrayList<>();
        List<Object> voucherIds = new ArrayList<>();
        // Bills without vouchers are collected for deletion. The rest are collected as input ids.
        for (DynamicObject row : QueryServiceHelper.query("sca_unabsorbdiff", "id,vouchernum",
                scope(args, "costobject", costObjects).and("difftype", "=", "4").toArray())) {
            (StringUtils.isBlank(row.getString("vouchernum")) ? unAbsorbIds : voucherIds).add(row.get("id"));
        }
        delete("sca_unabsorbdiff", unAbsorbIds);
        // Total-fee bills are deleted with no voucher check.
        delete("sca_totalmfgfee", QueryServiceHelper.queryPrimaryKeys("sca_totalmfgfee",
                scope(args, "costobject", costObjects).toArray(), null, -1));

        // 字段顺序与 MfgUnAbsorbFeeCalcFunction.getResultRowMeta 一致：costcenter,costobject,subelement,amount,type
        DataSet totalDs = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcProcessor.total", "cad_mfgfeeallocco",
                "entryentity.costobject.costcenter costcenter,entryentity.costobject costobject,subelement,"
                        + "entryentity.allocamt amount,'1' type",
                scope(args, "entryentity.costobject", costObjects).and("allocstatus", "=", "2").toArray(), null);
        QFilter absorbFilter = scope(args, "costobject", costObjects)
                .and("entryentity.caltype", "in", new String[] {"2", "4"}).and("entryentity.datatype", "=", "3");
        DataSet absorbDs = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcProcessor.absorb", "sca_calcresult",
                "costcenter,costobject,entryentity.subelement subelement,entryentity.pdcurramount amount,'2' type",
                absorbFilter.toArray(), null);
        // Uses the ids gathered before deletion, so only bills that have vouchers reach the
        // calculation.
        DataSet voucherDs = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcProcessor.voucher", "sca_unabsorbdiff",
                "costcenter,costobject,entryentity.subelement subelement,entryentity.amount amount,'3' type",
                new QFilter[] {new QFilter("id", "in", voucherIds)}, null);
        setDataSetInput(totalDs.union(new DataSet[] {absorbDs, voucherDs}));
    }

    private QFilter scope(CalcDataArgs args, String costObjectField, Set<Object> costObjects) {
        QFilter filter = new QFilter("org", "=", args.getOrgId()).and("costaccount", "=", args.getCostAcctId())
                .and("period", "=", args.getPeriodId()).and(costObjectField, "in", costObjects);
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            // Entry-level cost object paths filter on that path's costcenter; header paths use the
            // header costcenter field.
            filter.and(costObjectField.startsWith("entryentity") ? costObjectField + ".costcenter" : "costcenter", "in",
                    args.getCostCenterIds());
        }
        return filter;
    }

    private void delete(String entity, List<Object> ids) {
        // Skips the delete call for an empty list.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), ids.toArray());
        }
    }
}
