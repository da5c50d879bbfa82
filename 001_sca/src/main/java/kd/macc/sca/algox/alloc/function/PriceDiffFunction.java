/*
 * Turns each grouped price-difference row into a carried-in amount and spreads it over cost center
 * and cost object pairs in proportion to their usage quantities. The shares are written to
 * sca_pricediffalloc bills. reduce passes each row to doAlloc, which applies the output rate and
 * rounding. allocIntoAmt then splits the amount, and saveDB appends entries to existing bills or
 * creates new ones. Only rows that reach a save are collected, and they carry the computed
 * intoamt. allocParam must be set through setAllocParam before reduce runs.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.input.PriceDiffAllocParam;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;

public class PriceDiffFunction extends GroupReduceFunction{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Every row of the group shares this object. Its rate and usage maps are keyed by
	 * material@version@auxpty, and each usage value is an inner map keyed by
	 * costcenter@costobject.
	 */
	private PriceDiffAllocParam allocParam;

	public PriceDiffAllocParam getAllocParam() {
		return allocParam;
	}

	public void setAllocParam(PriceDiffAllocParam allocParam) {
		this.allocParam = allocParam;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		for (RowX rowX : iterable) {
			// A row with no output rate or no usage quantities is dropped from the output. doAlloc
			// may already have written intoamt into it.
			if (doAlloc(rowX)) {
				collector.collect(rowX);
			}
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = { new Field("orgid", DataType.LongType),
				new Field("costaccountid", DataType.LongType),
				new Field("createtype", DataType.StringType),
				new Field("materialid", DataType.LongType),
				new Field("mversionid", DataType.LongType),
				new Field("auxptyid", DataType.LongType),
				new Field("elementid", DataType.LongType),
				new Field("subelementid", DataType.LongType),
				new Field("nointoamt", DataType.BigDecimalType),
				new Field("intoamt", DataType.BigDecimalType) };
		return new RowMeta(fields);
	}
	
	/**
	 * 1.找出对应的产出比例
	 * 2.计算差异结转金额
	 * 3.调用单耗结转差异分录到成本中心费用
	 * @param row
	 */
	private boolean doAlloc(RowX row) {
		// The key uses only three id fields. Every element and subelement row of a material
		// therefore shares the same rate and usage map.
		StringBuilder matkey = new StringBuilder();
		matkey.append(row.getString(getFieldIndex("materialid"))).append("@");
		matkey.append(row.getString(getFieldIndex("mversionid"))).append("@");
		matkey.append(row.getString(getFieldIndex("auxptyid")));
		// 1.找出对应的产出比例
		BigDecimal outRate = (BigDecimal) allocParam.getCalcOutRateInfos().get(matkey.toString());
		if (outRate == null) {
			return false;
		}
		// 2.计算差异结转金额
		BigDecimal noIntoAmt = row.getBigDecimal(getFieldIndex("nointoamt"));
        // 计算时按精度保留小数位
		BigDecimal intoAmt = noIntoAmt.multiply(outRate).setScale(allocParam.getPrecision(), RoundingMode.HALF_UP);
        // The rounded amount is written back so that allocIntoAmt and the collected row both see
        // it.
        row.set(getFieldIndex("intoamt"), intoAmt);
		
		// 3.调用单耗结转差异分录到成本中心费用
		boolean isSuccess = allocIntoAmt(row, matkey.toString());
        return isSuccess;
    }

	@SuppressWarnings("unchecked")
	private boolean allocIntoAmt(RowX row, String matkey) {
		Map<String, BigDecimal> costObjectUseQtyMap = (Map<String, BigDecimal>) allocParam.getCostObjectUseMatQtyMap().get(matkey);
		if (CadEmptyUtils.isEmpty(costObjectUseQtyMap)) {
			return false;
		}
		BigDecimal totalUseQty = BigDecimal.ZERO;
        BigDecimal maxusetQty = BigDecimal.ZERO;
        String maxCostObject = null;
        for (Map.Entry<String, BigDecimal> entry : costObjectUseQtyMap.entrySet()) {
            BigDecimal value = entry.getValue();
            totalUseQty = totalUseQty.add(value);//计算总使用数量
            //记录使用数量最多的分配对象
            if (maxCostObject == null || maxusetQty.compareTo(value) < 0) {
                maxusetQty = value;
                maxCostObject = entry.getKey();
            }
        }
        // This keeps the division below from using a zero total. Quantities of opposite sign that
        // sum to zero also stop here.
        if (BigDecimal.ZERO.compareTo(totalUseQty) == 0) {
        	// 使用数量均为零，直接结束
            return false;
        }
        BigDecimal unAllocedAmt = row.getBigDecimal(getFieldIndex("intoamt"));
        // 待分摊金额
        Map<String, BigDecimal> allocResult = new HashMap<>(16);
        BigDecimal allocedAmt = BigDecimal.ZERO;// 已分摊金额
        for (Map.Entry<String, BigDecimal> entry : costObjectUseQtyMap.entrySet()) {
            BigDecimal useQty = entry.getValue();
            // 计算分录中的分配金额，按精度保留小数位
            BigDecimal currAllocAmt = unAllocedAmt.multiply(useQty).divide(totalUseQty, allocParam.getPrecision(), RoundingMode.HALF_UP);
            allocedAmt = allocedAmt.add(currAllocAmt);
            allocResult.put(entry.getKey(), currAllocAmt);
        }
        // 将分配差额分摊给使用数量最大的分配对象
        BigDecimal diffAmt = unAllocedAmt.subtract(allocedAmt);
        allocResult.put(maxCostObject, allocResult.get(maxCostObject).add(diffAmt));
        saveDB(row, allocResult);
        return true;
	}

	private void saveDB(RowX row, Map<String, BigDecimal> allocResult) {
		List<QFilter> filters = getFilters(row, allocResult.keySet());
		// At most 10000 matching bill ids are fetched.
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("sca_pricediffalloc", filters.toArray(new QFilter[0]),
				null, 10000);

		DynamicObject[] pricediffallocs = null;
		if (!CadEmptyUtils.isEmpty(pks)) {
			pricediffallocs = BusinessDataServiceHelper.load(pks.toArray(),
					EntityMetadataCache.getDataEntityType("sca_pricediffalloc"));
			// Each existing bill gets one more entry for this row's element and subelement.
			for (DynamicObject pricediffalloc : pricediffallocs) {
				String costCenterId = pricediffalloc.getString("costcenter.id");
				String costObjectId = pricediffalloc.getString("costobject.id");

				DynamicObjectCollection entrys = pricediffalloc.getDynamicObjectCollection("entryentity");
				DynamicObject entry = entrys.addNew();
				entry.set("element", row.get(getFieldIndex("elementid")));
				entry.set("subelement", row.get(getFieldIndex("subelementid")));
				// Removing the pair from allocResult marks it as handled. Only pairs that had no
				// existing bill reach the creation loop below.
				entry.set("amount", allocResult.remove(costCenterId + "@" + costObjectId));
			}

			SaveServiceHelper.save(pricediffallocs);
		}
		
		// The map is empty here once every pair found an existing bill, and there is nothing to
		// create.
		if (CadEmptyUtils.isEmpty(allocResult)) {
			return;
		}
		
		List<DynamicObject> newPricediffallocs = new ArrayList<>(10);
		for (Map.Entry<String, BigDecimal> entrySet : allocResult.entrySet()) {
			// Keys must have the form costcenter@costobject: index 0 is the cost center and index
			// 1 the cost object.
			String[] ccAndCoInfos = entrySet.getKey().split("@");
			BigDecimal allocAmt = entrySet.getValue();

			DynamicObject newPricediffalloc = BusinessDataServiceHelper.newDynamicObject("sca_pricediffalloc");
			// Each new bill gets its own number from CalcResultHelper.nextBillNo, prefixed with
			// "NO.".
			newPricediffalloc.set("billno", "NO." + CalcResultHelper.nextBillNo());
			newPricediffalloc.set("org", row.get(getFieldIndex("orgid")));
			newPricediffalloc.set("costaccount", row.get(getFieldIndex("costaccountid")));
			newPricediffalloc.set("costcenter", ccAndCoInfos[0]);
			newPricediffalloc.set("currency", allocParam.getCurrencyId());
			newPricediffalloc.set("period", allocParam.getPeriodId());
			newPricediffalloc.set("createtype", row.get(getFieldIndex("createtype")));
			newPricediffalloc.set("costobject", ccAndCoInfos[1]);
			newPricediffalloc.set("material", row.get(getFieldIndex("materialid")));
			newPricediffalloc.set("auxpty", row.get(getFieldIndex("auxptyid")));
			newPricediffalloc.set("matversion", row.get(getFieldIndex("mversionid")));

			DynamicObjectCollection entrys = newPricediffalloc.getDynamicObjectCollection("entryentity");
			DynamicObject entry = entrys.addNew();
			entry.set("element", row.get(getFieldIndex("elementid")));
			entry.set("subelement", row.get(getFieldIndex("subelementid")));
			entry.set("amount", allocAmt);
			
			newPricediffallocs.add(newPricediffalloc);
		}
		// All new bills are saved in one call.
		SaveServiceHelper.save(newPricediffallocs.toArray(new DynamicObject[] {}));
	}

	private List<QFilter> getFilters(RowX row, Set<String> costobjectInfos) {
		// Cost object ids are grouped by cost center so that each center produces one condition.
		Map<String, Set<String>> costenterAndCostObjects = new HashMap<>(16);
		for (String costobjectInfo : costobjectInfos) {
			String[] costceterAndCostObject = costobjectInfo.split("@");
			if (costenterAndCostObjects.containsKey(costceterAndCostObject[0])) {
				costenterAndCostObjects.get(costceterAndCostObject[0]).add(costceterAndCostObject[1]);
			} else {
				Set<String> costObjectids = new HashSet<>(16);
				costObjectids.add(costceterAndCostObject[1]);
				costenterAndCostObjects.put(costceterAndCostObject[0], costObjectids);
			}
		}

		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "=", row.getLong(getFieldIndex("orgid"))));
		filters.add(new QFilter("costaccount", "=", row.getLong(getFieldIndex("costaccountid"))));
		filters.add(new QFilter("period", "=", allocParam.getPeriodId()));
		filters.add(new QFilter("material", "=", row.getLong(getFieldIndex("materialid"))));
		filters.add(new QFilter("auxpty", "=", row.getLong(getFieldIndex("auxptyid"))));
		filters.add(new QFilter("matversion", "=", row.getLong(getFieldIndex("mversionid"))));

		// Starting from the never-true condition 1 != 1 lets each center's condition be OR-ed on
		// with no special case for the first one.
		QFilter ccAndcoFilter = new QFilter("1", "!=", "1");
		for (Map.Entry<String, Set<String>> costenterAndCostObject : costenterAndCostObjects.entrySet()) {
			QFilter tempFilter = new QFilter("costcenter", "=", costenterAndCostObject.getKey());
			// Within a center, the cost object must be one of that center's own ids. Only the
			// listed pairs match, not every combination of center and object.
			tempFilter.and(new QFilter("costobject", "in", costenterAndCostObject.getValue()));
			ccAndcoFilter.or(tempFilter);
		}

		filters.add(ccAndcoFilter);
		return filters;
	}

	/**
	 * Indexes come from the result layout, which the input rows are read as having. Each call
	 * builds a new RowMeta.
	 */
	private int getFieldIndex(String fieldName) {
		return getResultRowMeta().getFieldIndex(fieldName);
	}

}
