/*
 * Builds material cost results. Rows of one group are bucketed by a head key of org, cost account,
 * cost center, currency, period and cost object, then by a material key and a component key. For
 * each head key, the cost object's result is loaded through CalcHelper or newly created. Its
 * material-type entries are cleared once per cost object. doCaluCount and doCaluSubCount then
 * append summed entries, and the results are returned for saving.
 */
package kd.macc.sca.algox.wip.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcHelper;

public class MatCalcFunction extends AbstractCalcFunction {
	private final static Log logger = LogFactory.getLog(MatCalcFunction.class);
	private static final long serialVersionUID = 7972755236358233664L;

	/**
	 * Every column name read through getMetaIndex below must appear in this layout, because
	 * positions are resolved against this order.
	 */
	@Override
	public RowMeta getResultRowMeta() {

		Field[] fields = { new Field("id", DataType.LongType),
				new Field("org", DataType.LongType),
				new Field("costaccount", DataType.LongType),
				new Field("costcenter", DataType.LongType),
				new Field("currency", DataType.LongType),
				new Field("period", DataType.LongType),
				// material
				new Field("material_count", DataType.LongType),
				new Field("costobject", DataType.LongType),
				new Field("material", DataType.LongType),
				new Field("qty", DataType.BigDecimalType),
				new Field("amount", DataType.BigDecimalType),
				new Field("matversion", DataType.LongType),
				new Field("auxpty", DataType.LongType),
				new Field("element", DataType.LongType),
				new Field("subelement", DataType.LongType),
				new Field("subentryid", DataType.LongType),
				new Field("material_sub", DataType.LongType),
				new Field("element_sub", DataType.LongType),
				new Field("subelement_sub", DataType.LongType),
				new Field("matversion_sub", DataType.LongType),
				new Field("auxpty_sub", DataType.LongType),
				new Field("amount_sub", DataType.BigDecimalType),
				new Field("qty_sub", DataType.BigDecimalType),
				new Field("resource_sub", DataType.LongType),
				new Field("calcbasis_sub", DataType.StringType) };

		return new RowMeta(fields);
	}

	@Override
	Collection<DynamicObject> doCalculate(Iterable<RowX> values) {
		logger.info("材料费用计算进入function");
		// Levels are head key, then material key, then id-prefixed key, then row. Rows sharing a
		// material key but with different ids are summed later. A repeat of the same id and key
		// keeps only the first row.
		Map<String, Map<String, Map<String, RowX>>> itemMap = new HashMap<>();
		Map<String, Map<String, Map<String, RowX>>> subItemMap = new HashMap<>();
		List<String> groupKeys = Arrays.asList("org", "costaccount",
				"costcenter", "currency", "period", "costobject");
		Set<Long> matSubElement = ElementHelper.getMatSubEle();
		// 存在「物料+版本+辅助属性+成本要素+费用子项」相同物料+版本+辅助属性.，但组件分录不同的数据存在时，合并计提在一条数据上
		// 根据条件「组织+账簿+成本中心+币别+期间+成本对象」分组
		Set<Long> costObjectIds = new HashSet<>();
		for (RowX rowX : values) {
			// Each value is followed by "_", e.g. 1_2_3_4_5_6_. String.split drops the trailing
			// empty piece, so index 5 of the split head key is the cost object. No key part may
			// contain "_", or positions shift.
			StringBuilder headSB = new StringBuilder();
			costObjectIds.add((Long) rowX.get(getMetaIndex("costobject")));
			for (String key : groupKeys) {
				headSB.append(rowX.get(getMetaIndex(key))).append("_");
			}
			//主信息
			StringBuilder itemAllSB = new StringBuilder();
			itemAllSB.append(headSB);
			itemAllSB.append(rowX.get(getMetaIndex("material"))).append("_");
			itemAllSB.append(rowX.get(getMetaIndex("material_count")))
					.append("_");
			itemAllSB.append(rowX.get(getMetaIndex("matversion"))).append("_");
			itemAllSB.append(rowX.get(getMetaIndex("auxpty"))).append("_");
			itemAllSB.append(rowX.get(getMetaIndex("element"))).append("_");
			// Element and subelement end the key with no trailing separator, so doCaluCount reads
			// them as the last two split parts.
			itemAllSB.append(rowX.get(getMetaIndex("subelement")));
			StringBuilder itemSB = new StringBuilder();
			itemSB.append(rowX.get(getMetaIndex("id"))).append("_");
			itemSB.append(itemAllSB);
			//行金额聚合
			StringBuilder subItemAllSB = new StringBuilder();
			subItemAllSB.append(headSB);
			subItemAllSB.append(rowX.get(getMetaIndex("subentryid"))).append("_");
			subItemAllSB.append(rowX.get(getMetaIndex("material_sub"))).append("_");
			subItemAllSB.append(rowX.get(getMetaIndex("matversion_sub"))).append("_");
			subItemAllSB.append(rowX.get(getMetaIndex("auxpty_sub"))).append("_");
			subItemAllSB.append(rowX.get(getMetaIndex("element_sub"))).append("_");
			subItemAllSB.append(rowX.get(getMetaIndex("subelement_sub"))).append("_");
			subItemAllSB.append(rowX.get(getMetaIndex("resource_sub"))).append("_");
			// An empty calcbasis is keyed as "0". A key ending in "_" would lose its last piece in
			// split and shift the element and subelement positions that doCaluSubCount reads from
			// the end.
			subItemAllSB.append("".equals(rowX.get(getMetaIndex("calcbasis_sub"))) ? "0" : rowX.get(getMetaIndex("calcbasis_sub")));
			StringBuilder subItemSB = new StringBuilder();
			subItemSB.append(rowX.get(getMetaIndex("id"))).append("_");
			subItemSB.append(subItemAllSB);
			
			itemMap.computeIfAbsent(headSB.toString(), s -> new HashMap<>())
					.computeIfAbsent(itemAllSB.toString(), s -> new HashMap<>())
					.computeIfAbsent(itemSB.toString(), s -> rowX);
			subItemMap.computeIfAbsent(headSB.toString(), s -> new HashMap<>())
					.computeIfAbsent(subItemAllSB.toString(), s -> new HashMap<>())
					.computeIfAbsent(subItemSB.toString(), s -> rowX);
		}
		logger.info("材料费用计算按成本对象分组完成 "+itemMap.size());
		MainEntityType calcResultType = EntityMetadataCache
				.getDataEntityType("sca_calcresult");
		// Holds the stored results for the cost objects seen in this group, keyed by cost object.
		// Missing ones are created in the loop below.
		Map<Object, DynamicObject> cacheSaveItemMap = CalcHelper.loadCalResultDynamicObject(costObjectIds.toArray(), args);
		logger.info("材料费用计算读取计算结果完成 ："+ cacheSaveItemMap.size());
		//判断是否相同成本对象下，其他重复的组别是否已经清空过
		Map<Object, Boolean> onlyClearOnce = new HashMap<>();
		for (String key : itemMap.keySet()) {
			String[] groupVals = key.split("_");
			Object costObjectId = groupVals[5];
			DynamicObject saveItem = cacheSaveItemMap.computeIfAbsent(
					costObjectId, s -> new DynamicObject(calcResultType));
			DynamicObjectCollection entrys = saveItem
					.getDynamicObjectCollection("entryentity");
			// A result without an id is new. It gets a bill number and head fields copied from the
			// split key as strings, then period is replaced by the period id from args.
			if (CadEmptyUtils.isEmpty(saveItem.getLong("id"))) {
				saveItem.set("billno",
						"NO." + CalcResultHelper.nextBillNo());
				for (int i = 0; i < groupKeys.size(); i++) {
					String field = groupKeys.get(i);
					if ("material_count".equals(field)) {
						continue;
					}
					saveItem.set(field, groupVals[i]);
				}
				saveItem.set("period", args.getPeriodId());
			} else {
				onlyClearOnce.computeIfAbsent(costObjectId,
						s -> CalcHelper.clearSpecialEntry(entrys, args.getMatCalType(), null));
			}
			saveItem.set("bizdate", TimeUtils.compareToEndDate(args.getEndDate()));
			saveItem.set("billstatus", "A");
			saveItem.set("bizstatus", "A");
			// 处理分录，每一个分录，生成合并计提的本期数量，本期金额，设置计提类型
			doCaluCount(entrys, key, itemMap, matSubElement);
			//处理子分录，材料按层级展开
			doCaluSubCount(entrys, key, subItemMap, matSubElement);
		}
		logger.info("材料费用计算完成并输出 ："+cacheSaveItemMap.size());
		return cacheSaveItemMap.values();
	}

	/**
	 * Appends one entry per material key with qty and amount summed over its rows, null counting
	 * as zero. For example, ids with amounts 10 and 5.5 give pdcurramount 15.5.
	 */
	private void doCaluCount(DynamicObjectCollection entrys, String key,
			Map<String, Map<String, Map<String, RowX>>> itemMap,
			Set<Long> matSubElement) {
		Map<String, Map<String, RowX>> countAllMap = itemMap.get(key);
		for (Map.Entry<String, Map<String, RowX>> entry : countAllMap.entrySet()) {
			Map<String, RowX> countMap = entry.getValue();
			DynamicObject countEntryItem = entrys.addNew();
			String[] countKeyVals = entry.getKey().split("_");
			countEntryItem.set("element", countKeyVals[countKeyVals.length - 2]);
			String subEleID = countKeyVals[countKeyVals.length - 1];
			countEntryItem.set("subelement", subEleID);
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal qty = BigDecimal.ZERO;
			Object material = null;
			Object matversion = null;
			Object auxpty = null;
			for (Map.Entry<String, RowX> entrySet : countMap.entrySet()) {
				RowX rowX = entrySet.getValue();
				amount = amount.add(getBigDecimal(
						rowX.getBigDecimal(getMetaIndex("amount"))));
				qty = qty.add(getBigDecimal(
					rowX.getBigDecimal(getMetaIndex("qty"))));
				// These columns are part of the material key, so every row in the bucket holds the
				// same values. The entry's material is taken from material_count.
				material = rowX.get(getMetaIndex("material_count"));
				matversion = rowX.get(getMetaIndex("matversion"));
				auxpty = rowX.get(getMetaIndex("auxpty"));
			}
			countEntryItem.set("material", material);
			countEntryItem.set("matversion", matversion);
			countEntryItem.set("auxpty", auxpty);
			countEntryItem.set("pdcurrqty", qty);
			countEntryItem.set("pdcurramount", amount);
			countEntryItem.set("caltype", args.getMatCalType());
			// Marks merged material lines with datatype 1. difftype is 1 when the subelement is in
			// the material sub-element set, else 2. A null subelement shows as "null" in the key
			// and makes parseLong throw.
			countEntryItem.set("datatype", "1");
			countEntryItem.set("difftype", matSubElement.contains(
					Long.parseLong(subEleID)) ? "1" : "2");
		}
	}
	
	private void doCaluSubCount(DynamicObjectCollection entrys, String key,
			Map<String, Map<String, Map<String, RowX>>> subItemMap,
			Set<Long> matSubElement) {
		Map<String, Map<String, RowX>> subCountAllMap = subItemMap.get(key);
		for (Map.Entry<String, Map<String, RowX>> entry : subCountAllMap.entrySet()) {
			Map<String, RowX> countMap = entry.getValue();
			DynamicObject countEntryItem = entrys.addNew();
			String[] countKeyVals = entry.getKey().split("_");
			// Element and subelement sit at positions -4 and -3 from the end, because resource and
			// calcbasis follow them in the component key.
			countEntryItem.set("element", countKeyVals[countKeyVals.length - 4]);
			String subEleID = countKeyVals[countKeyVals.length - 3];
			countEntryItem.set("subelement", subEleID);
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal qty = BigDecimal.ZERO;
			Object material = null;
			Object matversion = null;
			Object auxpty = null;
			Object resource=null;
			Object calcbasis=null;
			for (Map.Entry<String, RowX> entrySet : countMap.entrySet()) {
				RowX rowX = entrySet.getValue();
				amount = amount.add(getBigDecimal(
						rowX.getBigDecimal(getMetaIndex("amount_sub"))));
				qty = qty.add(getBigDecimal(
					rowX.getBigDecimal(getMetaIndex("qty_sub"))));
				material = rowX.get(getMetaIndex("material_sub"));
				matversion = rowX.get(getMetaIndex("matversion_sub"));
				auxpty = rowX.get(getMetaIndex("auxpty_sub"));
				resource = rowX.get(getMetaIndex("resource_sub"));
				// calcbasis is written as the row holds it, so an empty value stays empty here
				// although the key used "0".
				calcbasis = rowX.get(getMetaIndex("calcbasis_sub"));
			}
			countEntryItem.set("material", material);
			countEntryItem.set("matversion", matversion);
			countEntryItem.set("auxpty", auxpty);
			countEntryItem.set("resource", resource);
			countEntryItem.set("calcbasis", calcbasis);
			countEntryItem.set("pdcurrqty", qty);
			countEntryItem.set("pdcurramount", amount);
			countEntryItem.set("caltype", args.getMatCalType());
			countEntryItem.set("datatype", "2");
			countEntryItem.set("difftype", matSubElement.contains(
					Long.parseLong(subEleID)) ? "1" : "2");
			// Component lines whose subelement is in the material sub-element set get an empty
			// cost level; all others get level 3.
			countEntryItem.set("costlevel", matSubElement.contains(
					Long.parseLong(subEleID)) ? "" : "3");
		}
	}

	/**
	 * A non-null value must already be a BigDecimal, or the cast throws.
	 */
	private BigDecimal getBigDecimal(Object data) {
		return data == null ? BigDecimal.ZERO : (BigDecimal) data;
	}

}
