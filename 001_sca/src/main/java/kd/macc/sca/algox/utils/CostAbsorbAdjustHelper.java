/*
 * Adds audited absorption adjustments to calculation results. getAbsorbAdjustMap reads
 * sca_absorbadjust bills with status C for the given cost objects, sums amounts per key, and
 * groups the rows by cost object. handleAbsorbAdjust takes that map and writes the rows into
 * sca_calcresult objects held in a cache shared with the caller, then saves them in one call.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class CostAbsorbAdjustHelper {

	public static Map<Object,List< Row>> getAbsorbAdjustMap(Object[] costObjectIds,CalcDataArgs args) {
		Map<Object, List<Row>> resultMap = new HashMap<>(16);
		List<QFilter> filters = new ArrayList<>();
		// The period and org conditions come from the calculation arguments, using org as the org
		// field name.
		args.warpQFilter4Period(filters,"org",true);
		filters.add(new QFilter("costobject", "in",costObjectIds));
		filters.add(new QFilter("billstatus", "=", "C"));
		String selectFields = "costobject,difftype,resource,entryentity.element as element,entryentity.subelement as subelement,entryentity.amount as amount," +
				"costcenter,costaccount";
		try (DataSet ds = QueryServiceHelper.queryDataSet(CostAbsorbAdjustHelper.class.getName(), "sca_absorbadjust", selectFields,
				filters.toArray(new QFilter[0]), null);){
			// Rows sharing all seven keys collapse into one. For example, two entries for the same
			// cost object and element with amounts 100 and 50 become one row with amount 150.
			Iterator<Row> itr = ds.groupBy(
					 new String[] { "costobject", "difftype", "resource", "element", "subelement","costcenter","costaccount" })
					.sum("amount").finish().iterator();
			while (itr.hasNext()) {
				Row row = itr.next();
				// Keys are the costobject values as the dataset returns them, so lookups must use
				// values of the same type.
				List<Row> value = resultMap.computeIfAbsent(row.get("costobject"), s -> new ArrayList<>());
				value.add(row);
			}
		} 
		return resultMap;
	}
	/**
	 * Adjustments carry no material or quantity, so material, version and auxiliary property are 0
	 * and quantity is zero. Current and ending amounts both take the summed amount.
	 */
	private static void addEntry(String calType,DynamicObjectCollection entrys,Row row,String dataType) {
		DynamicObject entry = entrys.addNew();
		entry.set("element", row.get("element"));
		entry.set("subelement", row.get("subelement"));
		entry.set("resource", row.get("resource"));
		entry.set("material", 0L);
		entry.set("matversion", 0L);
		entry.set("auxpty", 0L);
		entry.set("caltype", calType);
		entry.set("datatype", dataType);
		entry.set("pdcurrqty", BigDecimal.ZERO);
		entry.set("pdcurramount", row.getBigDecimal("amount"));
		entry.set("pdendamount", row.getBigDecimal("amount"));
		entry.set("difftype", row.getString("difftype"));
	}

	public static void handleAbsorbAdjust(Map<Object, DynamicObject> cacheSaveItemMap,Set<Object> costObjectIds, Map<Object, List<Row>> absorbCostAdjustMap,CalcDataArgs args) {
		List<DynamicObject> res = new ArrayList<>(16);
		MainEntityType calcResultType = EntityMetadataCache.getDataEntityType("sca_calcresult");
		for (Object costObjectId : costObjectIds) {
			List<Row> adjustRows = absorbCostAdjustMap.get(costObjectId);
			if(CollectionUtils.isEmpty(adjustRows)) {
				continue;
			}
			// computeIfAbsent stores a new result in the caller's cache, so later steps reuse the
			// same object. Header fields are filled only while it has no id, and the cost center
			// comes from the first adjustment row.
			DynamicObject saveItem = cacheSaveItemMap.computeIfAbsent(costObjectId, s -> new DynamicObject(calcResultType));
			if (CadEmptyUtils.isEmpty(saveItem.getLong("id"))) {
				saveItem.set("org",args.getOrgId());
				saveItem.set("costaccount",args.getCostAcctId());
				saveItem.set("costcenter", adjustRows.get(0).get("costcenter"));
				saveItem.set("period", args.getPeriodId());
				saveItem.set("currency", args.getCurrencyId());
				saveItem.set("costobject",costObjectId);
				saveItem.set("billno", "NO."+CalcResultHelper.nextBillNo());
			}
			DynamicObjectCollection entrys = saveItem.getDynamicObjectCollection("entryentity");
			for(Row row : adjustRows) {
				// Each row adds three entries with data types 3, 1 and 2, all with the same
				// amount. A row of 150 yields three entries of 150.
				addEntry(args.getMfgCalType(), entrys, row, "3");
				addEntry(args.getMfgCalType(), entrys, row, "1");
				addEntry(args.getMfgCalType(), entrys, row, "2");
			}
			res.add(saveItem);
		}
		// Only cost objects that have adjustment rows are saved. Those without rows are skipped
		// above.
		SaveServiceHelper.save(res.toArray(new DynamicObject[0]));
	}

}
