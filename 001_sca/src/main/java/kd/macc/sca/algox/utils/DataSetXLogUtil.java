/*
 * Writes debug dumps of DataSet and DataSetX contents to the log or to an IInfoMsgHandler, limited
 * to rows whose colName value equals compareVal. The DataSetX variants insert a pass-through
 * group-reduce step that buffers each group, re-emits its rows, and dumps them through logDataSet
 * as a DataSet built by getDsFromAlgoxRows. A dump is a header with the message, a tab-separated
 * line of field aliases, then one tab-separated line per row. An empty compareVal or an unknown
 * colName makes every filtered variant a no-op.
 */
package kd.macc.sca.algox.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class DataSetXLogUtil {

	private static final Log logger = LogFactory.getLog(DataSetXLogUtil.class);

	public static DataSetX logDataSetX(DataSetX dsx, String colName, String compareVal, String message) {
		return logDataSetX(dsx, colName, compareVal, message, null);
	}

	public static DataSetX logDataSetX(DataSetX dsx, String colName, String compareVal, String message,
			IInfoMsgHandler infoMsgHandler) {
		// Checking compareVal here returns before any DataSetX work, so no extra step is added to
		// the plan when filtering is off.
		if (StringUtils.isEmpty(compareVal)) {
			return dsx;
		}
		return logDataSetX(dsx, null, colName, compareVal, message, infoMsgHandler);
	}

	public static void logDataSet(DataSet ds, String colName, String compareVal, String message) {
		logDataSet(ds, colName, compareVal, message, null, true);
	}

	public static void logDataSet(DataSet ds, String colName, String compareVal, String message,
			IInfoMsgHandler infoMsgHandler) {
		logDataSet(ds, colName, compareVal, message, infoMsgHandler, true);
	}

	public static DataSetX logDataSetX(DataSetX dsx, String[] groupby, String colName, String compareVal, String message,
			IInfoMsgHandler infoMsgHandler) {

		if (StringUtils.isEmpty(compareVal)) {
			return dsx;
		}

		// A negative index means colName is not in the row meta. dsx is then returned as is,
		// without the extra reduce step.
		int valueIndex = dsx.getRowMeta().getFieldIndex(colName, false);

		if (valueIndex < 0) {
			return dsx;
		}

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
				// Rows are emitted before the dump is built, so the data passed downstream is the
				// same whether or not any row matches.
				for (RowX rowx : listRow) {
					cols.collect(rowx);
				}
				DataSet ds = DataSetXLogUtil.getDsFromAlgoxRows(listRow, null, sourceRowMeta);
				// The DataSet was just built from this group's rows, so copy is false and it is
				// filtered and iterated directly.
				DataSetXLogUtil.logDataSet(ds, colName, compareVal, message, infoMsgHandler, false);
			}
		};

		if (groupby != null) {
			return dsx.groupBy(groupby).reduceGroup(groupFunc);
		} else {
			return dsx.reduceGroup(groupFunc);
		}
	}

	public static void logDataSet(DataSet srcDs, String colName, String compareVal, String message,
			IInfoMsgHandler infoMsgHandler, boolean copy) {

		if (StringUtils.isEmpty(compareVal)) {
			return;
		}

		int valueIndex = srcDs.getRowMeta().getFieldIndex(colName, false);
		if (valueIndex == -1) {
			return;
		}

		StringBuilder sbHead = new StringBuilder();
		sbHead.append("\n");
		sbHead.append("logDataSetX:").append(message);
		sbHead.append("\n");

		// With copy true, the filter and iteration run on a copy and srcDs itself is left
		// unfiltered. With copy false, srcDs itself is filtered and iterated.
		DataSet ds = copy ? srcDs.copy() : srcDs;

		RowMeta rowMeta = srcDs.getRowMeta();

		int cols = rowMeta.getFieldCount();
		for (int i = 0; i < cols; i++) {
			sbHead.append(rowMeta.getFieldAlias(i)).append("\t");
		}

		sbHead.append("\n");

		Field field = srcDs.getRowMeta().getField(valueIndex);
		// Numeric columns get an unquoted condition and string columns a quoted one, e.g. colName
		// "matid" and compareVal "1001" give matid=1001 or matid='1001'. Columns of other types
		// are not filtered here.
		if (DataType.LongType.equals(field.getDataType()) || DataType.IntegerType.equals(field.getDataType())) {
			ds = ds.filter(String.format("%s=%s", colName, compareVal));
		} else if (DataType.StringType.equals(field.getDataType())) {
			ds = ds.filter(String.format("%s='%s'", colName, compareVal));
		}

		StringBuilder sb = new StringBuilder();

		Iterator<Row> iter = ds.iterator();
		while (iter.hasNext()) {

			Row row = iter.next();
			// This string comparison applies to every type, so an unfiltered type such as
			// BigDecimal matches only when the value's string form equals compareVal exactly. Null
			// values are skipped.
			if (row.get(valueIndex) == null || !row.getString(valueIndex).equals(compareVal)) {
				continue;
			}

			for (int i = 0; i < cols; i++) {
				Object obj = row.get(i);
				sb.append("").append(obj).append("\t");
			}
			sb.append("\n");
		}

		// When no row matches, nothing is logged, not even the header.
		if (sb.length() == 0) {
			return;
		}

		String tmp = sbHead.append(sb).toString();

		if (infoMsgHandler == null) {
			// The logger receives the text in 8000-character pieces, e.g. 20,000 characters go out
			// as 8000, 8000 and 4000. A handler instead receives the whole text in one call.
			while (tmp.length() > 8000) {
				logger.info(tmp.substring(0, 8000));
				tmp = tmp.substring(8000, tmp.length());
			}
			logger.info(tmp);
		} else {
			infoMsgHandler.dealInfoMsg(tmp);
		}

	}

	public static void logDataSet(DataSet ds, String message, IInfoMsgHandler infoMsgHandler) {

		StringBuilder sbHead = new StringBuilder();
		sbHead.append('\n');
		sbHead.append("logDataSetX:").append(message);
		sbHead.append('\n');

		RowMeta rowMeta = ds.getRowMeta();

		int cols = rowMeta.getFieldCount();
		for (int i = 0; i < cols; i++) {
			sbHead = sbHead.append(rowMeta.getFieldAlias(i)).append('\t');
		}

		sbHead.append('\n');

		StringBuilder sb = new StringBuilder();

		Iterator<Row> iter = ds.iterator();
		while (iter.hasNext()) {

			Row row = iter.next();

			for (int i = 0; i < cols; i++) {
				Object obj = row.get(i);
				sb.append(obj).append('\t');
			}
			sb.append('\n');
		}

		// Unlike the filtered variant, an empty dataset still writes a log line with the message,
		// and it goes to the logger even when a handler is given.
		if (sb.length() == 0) {
			logger.info(message + ": 未找到数据");
			return;
		}

		String tmp = sbHead.append(sb).toString();

		if (infoMsgHandler == null) {
			while (tmp.length() > 8000) {
				logger.info(tmp.substring(0, 8000));
				tmp = tmp.substring(8000, tmp.length());
			}
			logger.info(tmp);
		} else {
			infoMsgHandler.dealInfoMsg(tmp);
		}

	}

	/**
	 * Returns true when the JVM's input arguments include a JDWP debugging agent option, either
	 * -Xrunjdwp or -agentlib:jdwp.
	 */
	public static boolean isDevDebugMode() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		List<String> args = runtime.getInputArguments();
		boolean isDebug = false;
		for (String arg : args) {
			if (arg.startsWith("-Xrunjdwp") || arg.startsWith("-agentlib:jdwp")) {
				isDebug = true;
				break;
			}
		}
		return isDebug;
	}

	/**
	 * Drains the iterable once into a new list, keeping iteration order.
	 */
	public static List<RowX> getListFromIterable(Iterable<RowX> rows) {
		Iterator<RowX> it = rows.iterator();
		List<RowX> listRow = new ArrayList<>();
		while (it.hasNext()) {
			RowX rowx = it.next();
			listRow.add(rowx);
		}
		return listRow;
	}

	/**
	 * Collects each row's values into an in-memory DataSet with the given meta; the result is
	 * sorted only when orderArr is non-null.
	 */
	public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {

		List<Object[]> dataList = new ArrayList<Object[]>(10);
		for (RowX row : rows) {
			dataList.add(row.values());
		}
		DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(),
				rowMeta);
		if (orderArr == null) {
			return ds;
		}
		return ds.orderBy(orderArr);
	}
}
