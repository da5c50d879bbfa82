/*
 * Copies each RowX's values into a list, builds an in-memory DataSet with the given RowMeta, and
 * sorts it by orderArr unless orderArr is null. The RowMeta must match the layout of the row
 * values.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * @Description 将 AlgoX 行数据转换为 DataSet 的工具
 * 
 *  
 */
public class DatSetXUtils {

	public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
		List<Object[]> dataList = new ArrayList<Object[]>(10);
		for (RowX row : rows) {
			dataList.add(row.values());
		}
		DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
		if(orderArr == null){
			return ds;
		}
		return ds.orderBy(orderArr);
	}
}
