/*
 * Wraps a DataSetX in a group-reduce step with the source row meta. Each group is the whole
 * dataset when groupby is null. Its rows are buffered into a list, turned into a DataSet through
 * DataSetXLogUtil, and then emitted unchanged.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class DataSetDebugLogUtil {

	public static DataSetX logDataSetX(DataSetX dsx, String[] groupby, String message) {

		GroupReduceFunction groupFunc = new GroupReduceFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public void reduce(Iterable<RowX> rows, Collector cols) {
				Iterator<RowX> it = rows.iterator();
				List<RowX> listRow = new ArrayList<>();
				while (it.hasNext()) {
					RowX rowx = it.next();
					listRow.add(rowx);
				}

				DataSetXLogUtil.getDsFromAlgoxRows(listRow, null, sourceRowMeta);

				// Rows are emitted from the buffered list in arrival order, so the output keeps
				// the input's rows and layout.
				for (RowX rowx : listRow) {
					cols.collect(rowx);
				}
			}
		};

		if (groupby != null) {
			return dsx.groupBy(groupby).reduceGroup(groupFunc);
		} else {
			return dsx.reduceGroup(groupFunc);
		}
	}

	public static void logDataSet(DataSet ds, String message) {
	}
}
