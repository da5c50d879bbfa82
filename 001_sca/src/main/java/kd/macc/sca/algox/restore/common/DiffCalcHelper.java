/*
 * Static helpers for difference calculation, plus shared field prefixes and field name arrays. One
 * writes a single error row into the check report detail entry table on the "cal" database route.
 * The other tells whether a cost object is the one chosen for debug tracing.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

import org.apache.commons.lang3.StringUtils;

/**
 * 差异核算日志辅助类
 */
public class DiffCalcHelper {

	private static final String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO t_sca_ckreportdetailentry (FId,FEntryId,fcostcenterid,fcheckdetail) VALUES (?,?,?,?)";

	// 字段前缀
	public final static String PRE_START = "start";
	public final static String PRE_CUR = "curr";
	public final static String PRE_END = "end";
	public final static String PRE_COM = "comp";
	public final static String PRE_TOTAL = "total";

	public static final String[] DIFF_FIELD_ARR = new String[] { "diffqty",
			"madediff",
			"madeupamt",
			"unjoindiffamt",
			"stdcostupamt",
			"orddiff",
			"invoicediff",
			"feediff",
			"otherdiff",
			"falldiff"
	};

	public final static String[] STD_FIELD_ARR = new String[] { 
			"qty", 
			"amt", 
			"actcostupamt" 
	};

	/**
	 * 记录异常信息
	 */
	public static void insertCalcErrorInfo(Long taskConfigDetailId, Long costcenter, String errorInfo) {

		if (errorInfo == null) {
			errorInfo = "";
		}
		// A message longer than 255 characters is cut to its first 254, so a 300-character message
		// is stored as 254.
		if (errorInfo.length() > 255) {
			errorInfo = errorInfo.substring(0, 254);
		}

		List<Object[]> entrys = new ArrayList<>();

		// The order matches the SQL placeholders: header id, a newly generated entry id, cost
		// center, then the message.
		Object[] entry = { taskConfigDetailId, ID.genLongId(), costcenter, errorInfo };
		entrys.add(entry);

		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL,
				entrys);
	}

	/**
	 * 判断成本对象是否为调试跟踪的对象
	 */
	public static boolean isCostobjectDebug(DiffCalcDataArgs args, Long costobjectId) {
		// True only when the debug column name is exactly "costobject" and its value matches the
		// id's string form; a null id is compared as the text "null".
		if ("costobject".equals(args.getDebugColName())
				&& StringUtils.equals(args.getDebugColValue(), String.valueOf(costobjectId))) {
			return true;
		}
		return false;
	}
}
