/*
 * Maps each row so that a blank material number or material name is filled from the product number
 * or product name. Every output row then shows a material even when only the product is known. The
 * row is changed in place and returned with its layout unchanged.
 */
package kd.macc.sca.algox.report.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 
 * Description: 算法取产出品与物料的真实物料信息
 *
 */
public class OutlayCostsCalcMatNumberFunction extends MapFunction {
	
	/**
	 * Used to look up column positions by name, so it must contain materialnumber, materialname,
	 * productnumber and productname.
	 */
	private RowMeta srcMeta;
	
	public OutlayCostsCalcMatNumberFunction(RowMeta rowMeta) {
		this.srcMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;// 原行数据
	}

	@Override
	public RowX map(RowX row) {
		
		String materialNumber = row.getString(srcMeta.getFieldIndex("materialnumber"));
		// Number and name are checked separately, so a row with a number but a blank name only
		// takes the product name.
		if (CadEmptyUtils.isEmpty(materialNumber)) {
			row.set(srcMeta.getFieldIndex("materialnumber"), row.getString(srcMeta.getFieldIndex("productnumber")));
		}
		
		String materialName = row.getString(srcMeta.getFieldIndex("materialname"));
		if (CadEmptyUtils.isEmpty(materialName)) {
			row.set(srcMeta.getFieldIndex("materialname"), row.getString(srcMeta.getFieldIndex("productname")));
		}
		return row;
	}

}
