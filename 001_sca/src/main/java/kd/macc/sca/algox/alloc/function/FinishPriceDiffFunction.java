/*
 * Carries price-difference amounts into the entries of price-difference bills, limited by the
 * carry-in amounts of the grouped rows. reduce first builds a pool of available amount keyed by
 * material, version, auxiliary property, element and subelement. It then loads the bills through
 * PriceDiffHelper with the args from setArgs, which must be called first. Each entry draws from
 * its key's pool, and every loaded bill is saved. Nothing goes to the collector.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PriceDiffHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 成品差异结转分录占比
 */
public class FinishPriceDiffFunction extends GroupReduceFunction {
	
	private static final long serialVersionUID = 1680369598024856764L;

	/**
	 * Gives the criteria for loading bills and the period stamped on each entry it changes. reduce
	 * reads it with no null check.
	 */
	private CalcDataArgs args;
	
	public void setArgs(CalcDataArgs args) {
		this.args = args;
	}

	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Map<String,BigDecimal> intoAmtInfos = new HashMap<>();
		for (RowX row : iterable) {
			StringBuilder matkey = new StringBuilder();
			matkey.append(row.getString(getFieldIndex("materialid"))).append("@");
			matkey.append(row.getString(getFieldIndex("mversionid"))).append("@");
			matkey.append(row.getString(getFieldIndex("auxptyid"))).append("@");
			matkey.append(row.getString(getFieldIndex("elementid"))).append("@");
			matkey.append(row.getString(getFieldIndex("subelementid")));
			
			// Only the first row's intoamt is kept for a key. Later rows with the same key are
			// ignored.
			if(!intoAmtInfos.containsKey(matkey.toString())) {
				intoAmtInfos.put(matkey.toString(), row.getBigDecimal(getFieldIndex("intoamt")));
			}
		}
		
		DynamicObject[] priceDiffBills = PriceDiffHelper.getPriceDiffBills(args);

		if(CadEmptyUtils.isEmpty(priceDiffBills)) {
			return ;
		}
		
		for(DynamicObject priceDiffBill : priceDiffBills) {
			DynamicObjectCollection entrys = priceDiffBill.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entrys) {
				StringBuilder matkey = new StringBuilder();
				matkey.append(entry.getString("material.masterid")).append("@");
				// A missing version or auxiliary property becomes "0" in the key.
				matkey.append(entry.getString("version.id") == null ? "0" : entry.getString("version.id")).append("@");
				matkey.append(entry.getString("auxpty.id") == null ? "0" : entry.getString("auxpty.id")).append("@");
				matkey.append(entry.getString("element.id")).append("@");//成本项目
				matkey.append(entry.getString("subelement.id"));//成本子项
				
				
				// A null pool amount leaves the entry untouched. This happens when no row matched
				// the key or an earlier entry used up the pool.
				BigDecimal intoAmt = intoAmtInfos.get(matkey.toString());
				// The amount still open on the entry is the adjusted amount minus what has already
				// been carried in.
				BigDecimal unIntoAmt = entry.getBigDecimal("adjustamt").subtract(entry.getBigDecimal("intoamount"));
				
				if(unIntoAmt != null && intoAmt != null) {
					// The three branches compare absolute values and only one of them applies.
					// Example: adjustamt 100 and intoamount 30 leave 70 open. With 50 in the pool,
					// the last branch carries 50, intoamount becomes 80, status is "1" and the key
					// is dropped, so later entries with that key are skipped. With 90 in the pool,
					// this branch carries 70, leaves 20 for the next entry and sets status "2".
					if(unIntoAmt.abs().compareTo(intoAmt.abs()) <0) {
						entry.set("intoamount", unIntoAmt.add(entry.getBigDecimal("intoamount")));
						entry.set("lastintoamt", unIntoAmt);
						intoAmtInfos.put(matkey.toString(), intoAmt.subtract(unIntoAmt));//可结转金额剩余
						entry.set("intostatus", "2");
					}
					if(unIntoAmt.abs().compareTo(intoAmt.abs()) == 0) {
						entry.set("intoamount", unIntoAmt.add(entry.getBigDecimal("intoamount")));
						entry.set("lastintoamt", unIntoAmt);
						intoAmtInfos.remove(matkey.toString());
						entry.set("intostatus", "2");
					}
					if(unIntoAmt.abs().compareTo(intoAmt.abs()) > 0) {
						entry.set("intoamount", intoAmt.add(entry.getBigDecimal("intoamount")));
						entry.set("lastintoamt", intoAmt);
						intoAmtInfos.remove(matkey.toString());//可结转金额为空
						entry.set("intostatus", "1");
					}
					entry.set("lastperiod", args.getPeriodId());
				}
			}
		}
		SaveServiceHelper.save(priceDiffBills);
	}

	public RowMeta getResultRowMeta() {
		Field[] fields = {
			new Field("orgid", DataType.LongType),
			new Field("costaccountid", DataType.LongType),
			new Field("createtype", DataType.StringType),
			new Field("materialid", DataType.LongType),
			new Field("mversionid", DataType.LongType),
			new Field("auxptyid", DataType.LongType),
			new Field("elementid", DataType.LongType),
			new Field("subelementid", DataType.LongType),
			new Field("nointoamt", DataType.BigDecimalType),
			new Field("intoamt", DataType.BigDecimalType)
		};
		return new RowMeta(fields);
	}
	
	/**
	 * Indexes come from the result layout, so input rows are read as having that layout. Each call
	 * builds a new RowMeta.
	 */
	private int getFieldIndex(String fieldName) {
		return getResultRowMeta().getFieldIndex(fieldName);
	}

}
