/*
 * Combines and copies AlgoX rows. union aligns dataSet2's column order to dataSet1 before a union,
 * and unionIfRowDiff first pads dataSet2 with constant default columns for fields it lacks.
 * copyRowX moves named values between rows of different layouts, and getDsFromAlgoxRows turns
 * buffered rows into a sortable in-memory DataSet.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

/**
 * 算法帮助类
 */
public class DataSetXHelper {
	
	
	/**
	 * 合并算法，将两个算法合并
	 * @param dataSet1 dataSet1
	 * @param dataSet2 dataSet2
	 * @return 合并后数据
	 */
	public static DataSetX union(DataSetX dataSet1, DataSetX dataSet2) {
		
		// dataSet2 字段顺序调整为与 dataSet1 一致
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		// The select before this call needs dataSet2 to contain every field name of dataSet1; any
		// extra columns in dataSet2 are dropped.
		dataSet1 = dataSet1.union(dataSet2);
		return dataSet1;
	}
	
	
	/**
	 * 如果集合字段不一致，则对 dataSet2 添加 dataSet1 中缺少的字段后合并
	 * @param dataSet1 dataSet1
	 * @param dataSet2 dataSet2
	 * @return 合并后数据
	 */
	
	public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2) {
		// 比较字段
		// 如果集合字段不一致，则对 dataSet2 添加 dataSet1 指定字段
		List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
		
		// What remains are the dataSet1 fields with no equal Field in dataSet2. For example,
		// dataSet1 (a Long, b String, c BigDecimal) and dataSet2 (a, c) leave [b].
		srcFileds.removeAll(destFields);
		
		// One default is set per missing field, by type: zero for numbers, false for booleans, a
		// single space for strings and the current time for timestamps; any other type stays null.
		// The array is filled once, so every padded row gets the same values, including one shared
		// timestamp.
		Object[] values = new Object[srcFileds.size()];
		for (int i = 0; i < srcFileds.size(); i++) {
			DataType dt = srcFileds.get(i).getDataType();
			if (dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			} else if (dt.equals(DataType.BooleanType)) {
				values[i] = false;
			} else if (dt.equals(DataType.DoubleType)) {
				values[i] = 0d;
			} else if (dt.equals(DataType.IntegerType)) {
				values[i] = 0;
			} else if (dt.equals(DataType.LongType)) {
				values[i] = 0l;
			} else if (dt.equals(DataType.StringType)) {
				values[i] = " ";
			} else if (dt.equals(DataType.TimestampType)) {
				values[i] = new Date();
			}
		}

		// 补齐 dataSet2 缺少的字段
		if (srcFileds.size() > 0) {
			// Continuing the example, dataSet2 becomes (a, c, b=" "), and the select below
			// reorders it to (a, b, c).
			dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[] {}), values);
		}
		// dataSet2 字段顺序调整为与 dataSet1 一致
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		
		dataSet1 = dataSet1.union(dataSet2);
		return dataSet1;
	}
	
	
	/**
	 * 
	 * @Description 从源记录中，复制指定字段到目标记录
	 * @param destRow
	 * @param destRowMeta
	 * @param srcRow
	 * @param srcRowMeta
	 * @param copyFields
	 */
	public static RowX copyRowX(RowX destRow, RowMeta destRowMeta, RowX srcRow, RowMeta srcRowMeta, String[] copyFields) {
		
		// Each name is looked up separately in both metas, so the two rows may have different
		// column orders. destRow is changed in place and also returned.
		for (String key : copyFields) {
			destRow.set(destRowMeta.getFieldIndex(key), srcRow.get(srcRowMeta.getFieldIndex(key)));
		}
		
		return destRow;
	}
	
	
	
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
