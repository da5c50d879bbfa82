/*
 * Turns resource-usage rows into priced resource absorption bills and into per-cost-object
 * calculation result entries. doCalculate buffers the rows, sums the rows of type "2" into
 * estimate quantities, and batch-loads existing calculation results for the cost objects it sees.
 * It then prices each row of type "1" against the cached resource strings, subtracting estimates
 * only on the absorption side. It saves the absorption bills itself and returns the calculation
 * results without saving them. getResultRowMeta declares the row layout whose field names
 * doCalculate reads back through getMetaIndex.
 */
package kd.macc.sca.algox.wip.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcHelper;

public class MfgFeeCalcFunction extends AbstractCalcFunction {
	private static final long serialVersionUID = 901428947500285952L;
	/**
	 * Unit codes compared with both the row's unit field and the sixth "@"-separated part of a
	 * cached resource string.
	 */
	private static final String HOUR_UNIT = "10";
	private static final String SECOND_UNIT = "8";

	private static Log logger = LogFactory.getLog(MfgFeeCalcFunction.class);

	public MfgFeeCalcFunction() {
	}

	@Override
	public RowMeta getResultRowMeta() {
		// doCalculate reads row values by these field names, so renaming a field here means
		// renaming it in every getMetaIndex call too.
		Field[] fields = { new Field("sourcebill", DataType.LongType), new Field("org", DataType.LongType),
				new Field("costcenter", DataType.LongType), new Field("resource", DataType.LongType),
				new Field("billno", DataType.StringType), new Field("bizdate", DataType.DateType),
				new Field("type", DataType.StringType), new Field("entryseq", DataType.LongType),
				new Field("sourcebillentry", DataType.LongType), new Field("unit", DataType.StringType),
				new Field("subelement", DataType.LongType), new Field("facthour", DataType.BigDecimalType),
				new Field("factuse", DataType.BigDecimalType), new Field("factbatch", DataType.BigDecimalType),// 实际批量
				new Field("opra", DataType.LongType), new Field("costobject", DataType.LongType),
				new Field("material", DataType.LongType), new Field("matversion", DataType.LongType),
				new Field("auxpty", DataType.LongType) };

		return new RowMeta(fields);
	}

	@Override
	Collection<DynamicObject> doCalculate(Iterable<RowX> iterable) {
		// 获取缓存的资源单耗
		Map<String, Set<String>> allResMap = (Map<String, Set<String>>) args.getCacheData();

		// The currency's price and amount precisions round only the absorption bill entries;
		// calculation result entries keep unrounded values.
		Map<Object, DynamicObject> currMap = BusinessDataServiceHelper.loadFromCache(new Object[] { args.getCurrencyId() },
				EntityMetadataCache.getDataEntityType("bd_currency"));
		DynamicObject currency = currMap.get(Long.parseLong(args.getCurrencyId().toString()));
		int pricePrecision = currency.getInt("priceprecision");
		int amtPrecision = currency.getInt("amtprecision");

		Map<Object, DynamicObject> cacheSaveItemMap = new HashMap<>();
		// Maps each cost object id to the result of clearSpecialEntry, so an existing result's
		// entries of this calculation type are cleared once, before its first new entry is added.
		Map<Object, Boolean> onlyClearOnce = new HashMap<>();

		// 暂估直接在此处存储
		Map<String, BigDecimal> vouchMap = new HashMap<>();

		// 初始化的时候、遍历依赖的行，未发生变化，何不进行存储一份
		List<RowX> rowList = new ArrayList<>(10);
		// Rows are buffered because they are walked twice, first to collect ids and estimates,
		// then to price them.
		for (RowX rowX : iterable) {
			if (rowX == null) {
				continue;
			}
			rowList.add(rowX);
		}

		// 获取资源核算单已存在的单据编号
		Set<String> exitBillNo = getExitBillNo();

		Set<Long> costObjectIds = new HashSet<>(10);

		// 得到所有的对象数据先
		for (RowX rowX : rowList) {
			// Collected ids let the calculation results for all cost objects be loaded in one call
			// below.
			costObjectIds.add((Long) rowX.get(this.getMetaIndex("costobject")));
			// 暂估的直接进行存储，vouchKey:单据id+分录id+费用项
			if ("2".equals(rowX.getString(this.getMetaIndex("type")))) {
				// The key joins bill id, entry id and sub-element with no separator: bill 12,
				// entry 3, sub-element 45 give "12345". The same layout is rebuilt below to look
				// estimates up.
				StringBuilder key = new StringBuilder();
				key.append(rowX.getString(this.getMetaIndex("sourcebill")));
				key.append(rowX.getString(this.getMetaIndex("sourcebillentry")));
				key.append(rowX.getString(this.getMetaIndex("subelement")));
				BigDecimal oldValue = vouchMap.computeIfAbsent(key.toString(), s -> BigDecimal.ZERO);
				BigDecimal value = oldValue.add(rowX.getBigDecimal(this.getMetaIndex("facthour")));
				vouchMap.put(key.toString(), value);
			}
		}
		List<DynamicObject> resourceAbsorbList = new ArrayList<>(10);
		MainEntityType calcResultType = EntityMetadataCache.getDataEntityType("sca_calcresult");

		// Replaces the empty map with the loaded results keyed by cost object id; ids not found
		// get a new object below.
		cacheSaveItemMap = CalcHelper.loadCalResultDynamicObject(costObjectIds.toArray(), args);

		for (RowX rowX : rowList) {
			// 只处理类型为1的耗用
			if (!"1".equals(rowX.getString(this.getMetaIndex("type")))) {
				continue;
			}

			DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
			Object costObjectId = rowX.get(getMetaIndex("costobject"));

			// A newly created result has no id, which the check below uses to fill in its header
			// fields.
			DynamicObject saveItem = cacheSaveItemMap.computeIfAbsent(costObjectId, s -> new DynamicObject(calcResultType));

			DynamicObjectCollection raEntrys = resourceAbsorb.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection entrys = saveItem.getDynamicObjectCollection("entryentity");

			if (CadEmptyUtils.isEmpty(saveItem.getLong("id"))) {
				saveItem.set("org", args.getOrgId());
				saveItem.set("costaccount", args.getCostAcctId());
				saveItem.set("costcenter", rowX.getString(this.getMetaIndex("costcenter")));
				saveItem.set("period", args.getPeriodId());
				saveItem.set("currency", args.getCurrencyId());
				saveItem.set("costobject", costObjectId);
				saveItem.set("billno", "NO." + CalcResultHelper.nextBillNo());
			} else {
				// 已存在的计算结果，每个成本对象只清理一次此计算类型的分录
				onlyClearOnce.computeIfAbsent(costObjectId, s -> CalcHelper.clearSpecialEntry(entrys, args.getMfgCalType(), null));
			}

			// These header fields are set on new and existing results alike.
			saveItem.set("bizdate", TimeUtils.compareToEndDate(args.getEndDate()));
			saveItem.set("billstatus", "A");
			saveItem.set("bizstatus", "A");

			setBaseField(resourceAbsorb, rowX);

			// 生成资源核算单编号
			resourceAbsorb.set("billno", getResourceAbsorbBillno(rowX, exitBillNo, 1));

			// Resources with no cached strings are skipped before their bill is added to the save
			// list, so that bill is never saved.
			Set<String> resSet = allResMap.get(rowX.getString(getMetaIndex("resource")));
			if (CadEmptyUtils.isEmpty(resSet)) {
				continue;
			}
			for (String resStr : resSet) {
				// Parts used: [0] quantity type, [1] element, [2] sub-element, [3] unit price, [5]
				// base unit code, [6] and [7] effective and expiry times in milliseconds.
				String[] res = resStr.split("@");
				// 根据数量类型取值
				BigDecimal qty = BigDecimal.ZERO;
				// An unmatched quantity type leaves qty at zero, which makes both amounts zero, so
				// no entries are written for that string.
				switch (res[0]) {// 数量类型
				case "001":// 实际工时
					// The row's hours are converted to minutes by the row's unit before pricing.
					qty = changeNumberByUnit4Qty(rowX.getString(getMetaIndex("unit")),
							rowX.getBigDecimal(getMetaIndex("facthour")));
					break;
				case "002":// 实际产出
					qty = rowX.getBigDecimal(getMetaIndex("factuse"));
					break;
				case "003":// 实际批量
					qty = rowX.getBigDecimal(getMetaIndex("factbatch"));
					break;
				default:
					break;
				}
				Date bizDate = rowX.getDate(this.getMetaIndex("bizdate"));
				// 分录生效时间正确，取分录内
				long effectTime = Long.parseLong(res[6]);
				long expTime = Long.parseLong(res[7]);
				// Both bounds are inclusive; a business date exactly at the effective or expiry
				// time is still priced.
				if (bizDate.getTime() - effectTime < 0 || bizDate.getTime() - expTime > 0) {
					continue;
				}

				// amount uses the unconverted quantity and price; it feeds the calculation result
				// entry, not the absorption bill.
				BigDecimal unitPrice = new BigDecimal(res[3]); // 单价
				BigDecimal amount = unitPrice.multiply(qty); // 金额
				String newSubEle = res[2]; // 费用项
				String newEle = res[1]; // 费用类型

				// 按单据、分录、费用项取暂估数量
				StringBuilder key = new StringBuilder();
				key.append(rowX.getString(this.getMetaIndex("sourcebill")));
				key.append(rowX.getString(this.getMetaIndex("sourcebillentry")));
				key.append(newSubEle);
				BigDecimal vouchQty = vouchMap.get(key.toString());

				// 针对时间单位进行处理
				BigDecimal absorbQty = qty;
				BigDecimal absorbAmount = BigDecimal.ZERO;
				// Moves the quantity to the base unit while keeping price times quantity roughly
				// equal: 90 at price 2 gives quantity 1.50 and price 120, amount 180.
				if (HOUR_UNIT.equals(res[5])) {// 资源核算，进行耗用的所对应的数量与分录不一致，需要将耗用的还原为普通类型，再进行核算
					absorbQty = absorbQty.divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
					unitPrice = unitPrice.multiply(new BigDecimal(60));
				}
				// Quantity 2 at price 0.6 gives quantity 120 and price 0.010000, amount 1.2; the
				// price is rounded to six decimals, so the product can drift slightly.
				if (SECOND_UNIT.equals(res[5])) {
					absorbQty = absorbQty.multiply(new BigDecimal(60));
					unitPrice = unitPrice.divide(new BigDecimal(60), 6, RoundingMode.HALF_UP);
				}

				// 存在暂估数量时进行扣减
				if (vouchQty != null && BigDecimal.ZERO.compareTo(vouchQty) != 0) {
					// 将数量减去暂估数量
					absorbQty = absorbQty.subtract(vouchQty);
					// The estimate total is subtracted after the unit conversion, using summed raw
					// facthour values of type "2" rows: quantity 10, estimate 4, price 3 give 6
					// and 18. A negative result is kept.
					absorbAmount = BigDecimal.ZERO.compareTo(unitPrice.multiply(absorbQty)) == 0 ? BigDecimal.ZERO
							: unitPrice.multiply(absorbQty);
				} else {
					// With no estimate, or an estimate of zero, the converted quantity is priced
					// as is.
					absorbAmount = BigDecimal.ZERO.compareTo(unitPrice.multiply(absorbQty)) == 0 ? BigDecimal.ZERO
							: unitPrice.multiply(absorbQty);
				}
				// 经过暂估处理后金额等于零，则不生成资源核算分录
				if (BigDecimal.ZERO.compareTo(absorbAmount) != 0) {
					// Zero amounts produce no absorption entry, but negative amounts after
					// estimate subtraction still do.
					DynamicObject raEntry = raEntrys.addNew();
					raEntry.set("element", newEle);
					raEntry.set("subelement", newSubEle);
					raEntry.set("qty", absorbQty);
					// Rounding happens only when storing; absorbAmount is computed from the
					// unrounded price.
					raEntry.set("unitprice", unitPrice.setScale(pricePrecision, RoundingMode.HALF_UP));
					raEntry.set("amount", absorbAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
					raEntry.set("baseunit", res[5]);
				}
				// 若金额为零，则不填写正常数据到计算结果
				if (BigDecimal.ZERO.compareTo(amount) == 0) {
					// The calculation result entry depends only on the raw amount, so it can be
					// written even when the absorption entry was skipped, and the reverse.
					continue;
				}
				// Records the full quantity and amount, not reduced by estimates.
				DynamicObject entry = entrys.addNew();
				entry.set("element", newEle);
				entry.set("subelement", newSubEle);
				entry.set("resource", rowX.getString(this.getMetaIndex("resource")));
				// Cost level "2" is set only when the row carries a resource value.
				entry.set("costlevel", CadEmptyUtils.isEmpty(rowX.getString(this.getMetaIndex("resource"))) ? "" : "2");
				entry.set("calcbasis", res[0]);
				entry.set("material", 0L);
				entry.set("matversion", 0L);
				entry.set("auxpty", 0L);
				entry.set("caltype", args.getMfgCalType());
				entry.set("datatype", "3");
				entry.set("pdcurrqty", qty);
				entry.set("pdcurramount", amount);
				entry.set("difftype", "2");
			}
			// A bill is saved only if at least one of its resource strings produced a non-zero
			// amount.
			if (raEntrys.size() > 0) {
				resourceAbsorbList.add(resourceAbsorb);
			}
		}
		// All absorption bills are saved in one call after every row has been processed.
		SaveServiceHelper.save(resourceAbsorbList.toArray(new DynamicObject[0]));

		// Calculation results are returned unsaved, including loaded ones whose entries were
		// cleared but received no new entry.
		return cacheSaveItemMap.values();
	}

	/**
	 * 根据单位将数量换算为分钟
	 *
	 */
	private BigDecimal changeNumberByUnit4Qty(String unit, BigDecimal number) {
		switch (unit) {
		case HOUR_UNIT:// 增加10即小时时，*60转为分钟
			return number.multiply(new BigDecimal(60));
		case SECOND_UNIT:// 秒，除以60转为分钟
			// Seconds keep ten decimals, so small values survive before pricing.
			return number.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
		default:
			return number;
		}

	}

	// 查询出已经存在的资源核算单的单据编号
	private Set<String> getExitBillNo() {
		// Queries bill numbers of every resource absorption bill, with no filter, once per
		// calculation.
		DynamicObjectCollection resourceAbsorbs = QueryServiceHelper.query("sca_resourceabsorb", "billno",
				new QFilter[0]);
		Set<String> result = new HashSet<>(16);
		for (DynamicObject ra : resourceAbsorbs) {
			result.add(ra.getString("billno"));
		}
		return result;
	}

	/**
	 * Builds "source billno-entryseq-i" and raises i until the number is not taken: "WO1-2-1"
	 * existing gives "WO1-2-2". The set is not updated here, so numbers produced in this run are
	 * not excluded.
	 */
	private String getResourceAbsorbBillno(RowX rowX, Set<String> exitBillNo, int i) {
		String billno = rowX.getString(getMetaIndex("billno")) + "-" + rowX.getString(getMetaIndex("entryseq")) + "-"
				+ i;
		if (exitBillNo.contains(billno)) {
			i += 1;
			return getResourceAbsorbBillno(rowX, exitBillNo, i);
		}

		return billno;
	}

	private void setBaseField(DynamicObject resourceAbsorb, RowX rowX) {
		// One timestamp is shared by the create, modify and audit dates.
		Date now = TimeServiceHelper.now();
		resourceAbsorb.set("org", args.getOrgId());
		// 核算体系
		resourceAbsorb.set("costaccount", args.getCostAcctId());
		// 成本中心
		resourceAbsorb.set("costcenter", rowX.getLong(getMetaIndex("costcenter")));
		// 期间
		resourceAbsorb.set("period", args.getPeriodId());
		resourceAbsorb.set("currency", args.getCurrencyId());
		// 工序
		resourceAbsorb.set("opra", rowX.getLong(getMetaIndex("opra")));
		// 成本对象
		resourceAbsorb.set("costobject", rowX.getLong(getMetaIndex("costobject")));
		// 资源
		resourceAbsorb.set("resource", rowX.getLong(getMetaIndex("resource")));
		// 业务日期
		resourceAbsorb.set("bizdate", rowX.getDate(getMetaIndex("bizdate")));
		// 备料使用的单据编号
		resourceAbsorb.set("resourceusebillno", rowX.getString(getMetaIndex("billno")));
		// 备料使用的分录序号
		resourceAbsorb.set("resourceuserow", rowX.getLong(getMetaIndex("entryseq")));
		// 来源单据id
		resourceAbsorb.set("sourcebill", rowX.getLong(getMetaIndex("sourcebill")));
		// 来源单据id分录id
		resourceAbsorb.set("sourcebillentry", rowX.getLong(getMetaIndex("sourcebillentry")));
		// 物料
		resourceAbsorb.set("material", rowX.getString(getMetaIndex("material")));
		// 辅助属性
		resourceAbsorb.set("auxpty", rowX.getString(getMetaIndex("auxpty")));

		// The current user is parsed as a long and recorded as creator, modifier and auditor
		// alike.
		resourceAbsorb.set("creator", Long.parseLong(RequestContext.get().getUserId()));
		resourceAbsorb.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
		resourceAbsorb.set("auditor", Long.parseLong(RequestContext.get().getUserId()));
		resourceAbsorb.set("createtime", now);
		resourceAbsorb.set("modifytime", now);
		resourceAbsorb.set("auditdate", now);
		// Bills are created directly in status "C", with auditor and audit date already filled.
		resourceAbsorb.set("billstatus", "C");
	}

}
