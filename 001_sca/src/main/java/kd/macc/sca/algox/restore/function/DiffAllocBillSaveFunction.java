/*
 * Turns grouped difference rows into saved difference allocation bills of type sca_purchdiffalloc.
 * reduce walks the group and drops rows whose main and related cost object pair is absent from
 * mainJoinSideCostObjectInfoMap. It splits each remaining row's net carry-over and period-end
 * adjustments into business types 00 and 01. Rows sharing a bill key add entry lines to one bill
 * built by createBill and setBizInfo. The bills then get batch numbers from the code rule service
 * and are saved together; nothing reaches the collector, so the result meta is the source meta.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

public class DiffAllocBillSaveFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies org, cost account, period and currency for every bill, and the org for the code
	 * rule call.
	 */
	private DiffCalcDataArgs calcDataArgs;

	// 主产品成本对象 -> (对应成本对象 -> 成本对象信息)
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	
	public DiffAllocBillSaveFunction(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.calcDataArgs = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
	}

	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	/**
	 * 差异单保存
	 */
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		// 差异分配单，key为物料+版本+辅助属性+核心维度+对应成本对象+差异类型+业务类型
		Map<String, DynamicObject> billMap = Maps.newHashMapWithExpectedSize(10);
		
		Iterator<RowX> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			RowX curRow = iterator.next();
			Long material = curRow.getLong(sourceRowMeta.getFieldIndex("material"));
			Long mversion = curRow.getLong(sourceRowMeta.getFieldIndex("mversion"));
			Long auxpty = curRow.getLong(sourceRowMeta.getFieldIndex("auxpty"));
			String keycol = curRow.getString(sourceRowMeta.getFieldIndex("keycol"));
			Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
			// A missing core dimension id is stored as 0 on the bill.
			keycolid = (keycolid == null) ? 0L : keycolid;
			Long costobject = curRow.getLong(sourceRowMeta.getFieldIndex("costobject"));
			Long relacostobject = curRow.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
			Map<Long, CalcResultObjectInfo> costobjectInfoMap = mainJoinSideCostObjectInfoMap.get(costobject);
			// Only rows whose related cost object is registered under their main cost object
			// produce bills; the cost center and business status below come from that entry.
			if (costobjectInfoMap == null || !costobjectInfoMap.containsKey(relacostobject)) continue;
			Long costcenterId = 0L;
			String bizStatus = "";
			if (costobjectInfoMap.containsKey(relacostobject)) {
				costcenterId = costobjectInfoMap.get(relacostobject).getCostCenterId();
				bizStatus = costobjectInfoMap.get(relacostobject).getBizStatus();
			} else if (costobjectInfoMap.containsKey(costobject)) {
				costcenterId = costobjectInfoMap.get(costobject).getCostCenterId();
				bizStatus = costobjectInfoMap.get(costobject).getBizStatus();
			}
			Long costelement = curRow.getLong(sourceRowMeta.getFieldIndex("costelement"));
			Long costsubelement = curRow.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
			String difftype = curRow.getString(sourceRowMeta.getFieldIndex("difftype"));
			String costadjustids = curRow.getString(sourceRowMeta.getFieldIndex("costadjustids"));
			BigDecimal comadjustamt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("comadjustamt")));
			BigDecimal endadjustamt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("endadjustamt")));
			BigDecimal exendadjustamt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("exendadjustamt")));
			BigDecimal excomadjustamt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("excomadjustamt"))); 

			// 结转调整额扣减 excomadjustamt，业务类型 00
			comadjustamt = comadjustamt.subtract(excomadjustamt);
			// Example: comadjustamt 100 and excomadjustamt 30 give a net 70, added as one entry
			// line and to difftotal; a net of zero, such as 30 minus 30, adds nothing and opens no
			// bill, and compareTo ignores scale so 0.00 counts as zero.
			if (BigDecimal.ZERO.compareTo(comadjustamt) != 0) {
				// key为物料+版本+辅助属性+核心维度+对应成本对象+差异类型+业务类型
				String key = String.format("%s@%s@%s@%s@%s@%s@%s", 
						material, mversion, auxpty, keycol, relacostobject, difftype, "00");
				// The key leaves out costobject and keycolid, so rows with the same related cost
				// object but another main cost object share one bill, which keeps the values of
				// the row that created it; example key 101@5@7@K1@2001@G@00.
				DynamicObject dyn = billMap.get(key);
				if (dyn == null) {
					// costadjustids comes from the creating row only; later rows joining the same
					// bill add no source entries.
					dyn = createBill("00", costadjustids);
					setBizInfo(dyn, material, mversion, auxpty, keycol, keycolid, difftype, relacostobject, costobject,
							costcenterId, bizStatus);
					billMap.put(key, dyn);
				}
				DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
				DynamicObject entryrow = entryentity.addNew();
				entryrow.set("element", costelement);
				entryrow.set("subelement", costsubelement);
				entryrow.set("amount", comadjustamt);
				// difftotal starts at zero in createBill and accumulates every entry amount, so it
				// equals the sum of the bill's entry lines.
				dyn.set("difftotal", dyn.getBigDecimal("difftotal").add(comadjustamt));
			}
			// 期末调整额扣减 exendadjustamt，业务类型 01
			endadjustamt = endadjustamt.subtract(exendadjustamt);
			// Same handling as the carry-over branch but for the period-end net; one source row
			// can add entries to both a 00 bill and a 01 bill.
			if (BigDecimal.ZERO.compareTo(endadjustamt) != 0) {
				// key为物料+版本+辅助属性+核心维度+对应成本对象+差异类型+业务类型
				String key = String.format("%s@%s@%s@%s@%s@%s@%s", 
						material, mversion, auxpty, keycol, relacostobject, difftype, "01");
				DynamicObject dyn = billMap.get(key);
				if (dyn == null) {
					dyn = createBill("01", costadjustids);
					setBizInfo(dyn, material, mversion, auxpty, keycol, keycolid, difftype, relacostobject, costobject,
							costcenterId, bizStatus);
					billMap.put(key, dyn);
				}
				DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
				DynamicObject entryrow = entryentity.addNew();
				entryrow.set("element", costelement);
				entryrow.set("subelement", costsubelement);
				entryrow.set("amount", endadjustamt);
				dyn.set("difftotal", dyn.getBigDecimal("difftotal").add(endadjustamt));
			}
		}
		// 按编码规则批量生成单号
		int size = billMap.size();
		if (size > 0) {
			// One call reserves as many numbers as there are bills, passing a blank
			// sca_purchdiffalloc object and the org id as a string.
			String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("sca_purchdiffalloc",
					BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc"),
					String.valueOf(this.calcDataArgs.getOrgId()), size);
			int index = 0;
			for (DynamicObject dyn : billMap.values()) {
				// If fewer numbers come back than bills, the remaining bills keep the billno set
				// in createBill; numbers are handed out in the map's iteration order.
				if (batchNumber.length > index) {
					dyn.set("billno", batchNumber[index]);
				}
				index ++;
			}
		}
		// All bills of the group are saved in a single call.
		SaveServiceHelper.save(billMap.values().toArray(new DynamicObject[0]));

	}

	private void setBizInfo(DynamicObject dyn, Long material, Long mversion, Long auxpty, String keycol, Long keycolid,
			String difftype, Long relacostobject, Long costobject, Long costcenterId, String bizStatus) {
		dyn.set("material", material);
		dyn.set("version", mversion);
		dyn.set("auxpty", auxpty);
		dyn.set("keycol", keycol);
		dyn.set("keycolid", keycolid);
		dyn.set("difftype", difftype);
		dyn.set("becostobject", relacostobject);
		dyn.set("maincostobject", costobject);
		dyn.set("costcenter", costcenterId);
		dyn.set("costobjbizstatus", bizStatus);
	}

	/**
	 * Builds a bill header for the calc arguments' org, cost account, period and currency, with
	 * difftotal at zero so entries can be added to it.
	 */
	private DynamicObject createBill(String biztype, String costadjustids) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
		dyn.set("id", ID.genLongId());
		dyn.set("billno", ID.genStringId());
		dyn.set("org", calcDataArgs.getOrgId());
		dyn.set("costaccount", calcDataArgs.getCostaccountId());
		dyn.set("period", calcDataArgs.getPeriodId());
		dyn.set("currency", calcDataArgs.getCurrencyId());
		dyn.set("difftotal", BigDecimal.ZERO);
		dyn.set("biztype", biztype);
		if (!StringUtils.isEmpty(costadjustids)) {
			// The list is comma separated and may end with a comma, as
			// DiffAllocCostAdustIdCollectFunction builds it, so empty pieces are skipped; "11,12,"
			// yields two source entries, while a non-numeric piece makes Long.valueOf throw
			// NumberFormatException.
			String[] arr = costadjustids.split(",");
			DynamicObjectCollection srcbillEntry = dyn.getDynamicObjectCollection("srcbillentry");
			for (String str : arr) {
				if(!StringUtils.isEmpty(str)) {
					DynamicObject entry = srcbillEntry.addNew();
					entry.set("srcbill", Long.valueOf(str));
					entry.set("sourcetype", "00");
				}
			}
		}
		// Creation, modification and audit share one timestamp and the current user.
		Date date = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		dyn.set("billstatus", "C");
		dyn.set("createtime", date);
		dyn.set("auditdate", date);
		dyn.set("modifytime", date);
		dyn.set("creator_id", userId);
		dyn.set("modifier_id", userId);
		dyn.set("auditor_id", userId);
		return dyn;
	}

}
