package kd.macc.sca.algox.utils;

import kd.bos.algo.DataSet;

/**
 * 算法帮助类
 */
public class DataSetHelper {
	
	
	/**
	 * 合并算法，将两个算法合并
	 * @param dataSet1 dataSet1
	 * @param dataSet2 dataSet2
	 * @return 合并后数据
	 */
	public static DataSet union(DataSet dataSet1, DataSet dataSet2) {
		
		// dataSet2 字段顺序调整为与 dataSet1 一致
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		// Union matches fields by position, which is why dataSet2 is reordered first. A field in
		// dataSet1 that dataSet2 lacks makes the select fail.
		dataSet1 = dataSet1.union(dataSet2);
		return dataSet1;
	}
}
