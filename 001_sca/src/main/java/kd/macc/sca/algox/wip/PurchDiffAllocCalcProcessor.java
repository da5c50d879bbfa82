/*
 * Reads the batch's price-difference allocation entries and groups them by cost object. For each
 * cost object it loads the current calculation result, clears previously added entries from the
 * same source, and adds one current-amount entry per nonzero row. It then saves the result. Cost
 * objects without a result are skipped, and no output rows are emitted.
 */
package kd.macc.sca.algox.wip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 采购价差分摊：把已分派到成本对象的进销差价（sca_pricediffalloc）计入成本对象的计算结果，
 * 作为材料差异分录（来源 keycol = sca_pricediffalloc），重算时先清除上次计入的分录
 */
public class PurchDiffAllocCalcProcessor extends AbstractCalcProcessor {

    private static final String SRC_ENTITY = "sca_pricediffalloc";

    PurchDiffAllocCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        logger.info(ResManager.loadKDString("采购价差分摊开始", "PurchDiffAllocCalcProcessor_0", "macc-sca-algox"));
        if (CadEmptyUtils.isEmpty(args.getCostObjects())) {
            return;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId()).and("costaccount", "=", args.getCostAcctId())
                .and("period", "=", args.getPeriodId()).and("costobject", "in", args.getCostObjects());
        setDataSetInput(QueryServiceHelper.queryDataSet("PurchDiffAllocCalcProcessor.priceDiffAlloc", SRC_ENTITY,
                "id,costobject,material,matversion,auxpty,entryentity.element element,entryentity.subelement subelement,"
                        + "entryentity.amount amount", filter.toArray(), null));
    }

    @Override
    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        return dataSetX.groupBy(new String[] {"costobject"}).reduceGroup(new PurchDiffFunction(args));
    }

    static class PurchDiffFunction extends CostObjectReduceFunction {

        private static final long serialVersionUID = -3021649921716380331L;

        PurchDiffFunction(CalcDataArgs args) {
            super(args);
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            // Rows are buffered because they are read twice: once for the cost object id, once to
            // build entries.
            List<RowX> rowList = new ArrayList<>(8);
            rows.forEach(rowList::add);
            // All rows in a group share costobject, so the first row gives the id.
            Long costObjectId = rowList.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
            DynamicObject result = loadResult(costObjectId);
            // Without an existing result nothing is cleared or saved for this cost object.
            if (result == null) {
                return;
            }
            DynamicObjectCollection entrys = result.getDynamicObjectCollection("entryentity");
            // Clearing comes before adding, so a rerun does not stack entries from the same
            // source.
            CalcHelper.clearSpecialPriceEntry(entrys, "keycol", Collections.singletonList(SRC_ENTITY));
            for (RowX row : rowList) {
                BigDecimal amount = row.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
                // Null or zero amounts add no entry.
                if (amount == null || amount.signum() == 0) {
                    continue;
                }
                DynamicObject entry = entrys.addNew();
                // Each row value is copied into the entry field of the same name.
                for (String field : new String[] {"material", "matversion", "auxpty", "element", "subelement"}) {
                    entry.set(field, row.get(sourceRowMeta.getFieldIndex(field)));
                }
                entry.set("keycol", SRC_ENTITY);
                // keycolid holds the source header id, so several entries from one bill share it.
                entry.set("keycolid", row.getLong(sourceRowMeta.getFieldIndex("id")));
                entry.set("caltype", args.getMatCalType());
                entry.set("datatype", "2");
                entry.set("difftype", "1");
                entry.set("pdcurramount", amount);
            }
            // Saved once per cost object after all its rows are added.
            CalcHelper.saveResult(Collections.singletonList(result), args);
        }
    }
}
