/*
 * Writes auto-finish settlement log records, one per cost object, for each set of calculation
 * arguments handed to the runnable. For each argument set, run deletes the logs already stored for
 * that organisation, cost account, period and those cost objects. It then reads the cost objects
 * and saves a batch of new logs. All logs in the batch share one timestamp, one trace id and one
 * message text. The static getMessage turns the log type code into that text.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * @Description 自动完结生成日志功能
 */
@Deprecated
public class CalcLogRunnable implements Runnable {
	// 日志
	private static final Log LOG = LogFactory.getLog(CalcLogRunnable.class);
	/**
	 * Argument sets to log; when null or empty, run writes nothing and does not touch the request
	 * context.
	 */
	private List<CostCalcArgs> calcArgs;
	/**
	 * Log type code: "2" success, "0" mutual exclusion, "1" exception, "3" incomplete material
	 * consumption allocation; any other value gets the "nonexistent log type" text.
	 */
	private String logtype;
	private String message;

	public CalcLogRunnable(List<CostCalcArgs> calcArgs, String logtype, String message) {
		this.calcArgs = calcArgs;
		this.logtype = logtype;
		this.message = message;
	}

	@Override
	public void run() {
		if (calcArgs != null && !calcArgs.isEmpty()) {
			LOG.info(ResManager.loadKDString("线程写入自动完工结算日志", "CalcLogRunnable_0", "macc-sca-mservice", new Object[0]));
			// The trace id is read once on the running thread, so every log written in this run
			// carries the same id; RequestContext must be set up on that thread.
			String traceId = RequestContext.get().getTraceId();
			for (CostCalcArgs temp : calcArgs) {
				// Each argument set is deleted and saved on its own, so a failure part way leaves
				// earlier sets already written.
				saveAutofinishCalclog(temp, traceId);
			}
		}
	}

	/* 写入自动完工日志 */
	private void saveAutofinishCalclog(CostCalcArgs calcArgs, String traceId) {
		// 1.删除当前核算组织&核算体系&会计期间的自动完工结算日志
		deleteAutofinishCalclog(calcArgs);
		// 2.组装日志
		// 消息内容
		String message = getMessage(calcArgs.getCostAccountId(), logtype, this.message);
		// 成本对象
		DynamicObjectCollection costobjects = getCostobjects(calcArgs);
		List<DynamicObject> calcLogList = new ArrayList<DynamicObject>();
		// One timestamp serves every log in the batch, so the bill number suffix and both times
		// match, e.g. source bill MO-1 at millisecond 1000 gives billno "MO-1-1000"; two cost
		// objects with the same source bill get the same billno.
		Date today = TimeServiceHelper.now();
		for (DynamicObject temp : costobjects) {
			// 构建自动完工结算日志单
			DynamicObject calclog = BusinessDataServiceHelper.newDynamicObject("sca_autofinish_calclog");
			String srcbillno = temp.getString("srcbillnumber");
			// billNo = srcbillno-time
			String billNo = srcbillno + "-" + today.getTime();
			calclog.set("billno", billNo);
			calclog.set("org", temp.getLong("org"));
			calclog.set("costaccount", calcArgs.getCostAccountId());
			// Only the success type gets status B; every other type, including unknown ones, gets
			// A.
			if ("2".equals(logtype)) {
				calclog.set("billstatus", "B");
			} else {
				calclog.set("billstatus", "A");
			}
			calclog.set("period", calcArgs.getPeriodId());
			calclog.set("costobject", temp.getLong("id"));
			calclog.set("srcbillno", srcbillno);
			// The source entry sequence comes from the cost object's srcbillrow and the source
			// entry id from its probill.
			calclog.set("srcentryseq", temp.getLong("srcbillrow"));
			calclog.set("srcentryid", temp.getLong("probill"));
			calclog.set("logtype", logtype);
			calclog.set("logdetail", message);
			calclog.set("traceid", traceId);
			calclog.set("modifytime", today);
			calclog.set("createtime", today);
			// 写入日志
			calcLogList.add(calclog);
		}

		// 批量保存日志
		SaveServiceHelper.save(calcLogList.toArray(new DynamicObject[calcLogList.size()]));
	}

	/* 删除自动完工结算日志 */
	private void deleteAutofinishCalclog(CostCalcArgs calcArgs) {
		LOG.info(ResManager.loadKDString("预计删除自动完工结算日志数量:", "CalcLogRunnable_1", "macc-sca-mservice", new Object[0]) + calcArgs.getCostObjectIds().size());
		// The delete filter uses the organisation from the arguments, while new logs take each
		// cost object's own org, so a log whose org differs is not matched on a later rerun.
		QFilter filter = new QFilter("org", "=", calcArgs.getOrgId());
		filter.and("costobject", "in", calcArgs.getCostObjectIds());
		filter.and("costaccount", "=", calcArgs.getCostAccountId());
		filter.and("period", "=", calcArgs.getPeriodId());
		// 删除自动完工结算日志
		int num = DeleteServiceHelper.delete("sca_autofinish_calclog", filter.toArray());
		// Logged next to the expected count above, so a gap between the two shows logs that did
		// not match the filter.
		LOG.info(ResManager.loadKDString("实际删除自动完工结算日志数量:", "CalcLogRunnable_2", "macc-sca-mservice", new Object[0]) + num);
	}

	/**
	 * 构建日志信息，日志类型为成功时不使用message
	 * 
	 */
	public static String getMessage(Long costAccountId, String logtype, String message) {
		// 1.成功
		if ("2".equals(logtype)) {
			// For success the passed message is ignored.
			return ResManager.loadKDString("成功", "CalcLogRunnable_3", "macc-sca-mservice", new Object[0]);
		}
		// 2.互斥
		else if ("0".equals(logtype)) {
			QFilter filter = new QFilter("id", "=", costAccountId);
			// The account row is used without a null check, so an id with no matching cost account
			// fails here.
			DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,number,name,calorg.name orgname", filter.toArray());
			StringBuilder sb = new StringBuilder();
			// Builds the mutual-exclusion prefix, then the accounting org name, a comma, the
			// account name and the "another order is running auto-finish settlement" text.
			sb.append(ResManager.loadKDString("互斥-", "CalcLogRunnable_4", "macc-sca-mservice", new Object[0])).append(account.getString("orgname"));
			sb.append(",").append(account.getString("name"));
			sb.append(ResManager.loadKDString("其他工单正在进行自动完工结算", "CalcLogRunnable_5", "macc-sca-mservice", new Object[0]));
			return sb.toString();
		}
		// 3.异常
		else if ("1".equals(logtype)) {

			// The formatted text is built first and replaced by the plain "exception interrupted"
			// text when the message is null or empty.
			String errMsg = String.format(ResManager.loadKDString("异常中断原因-%s", "CalcLogRunnable_10", "macc-sca-mservice", new Object[0]), message);
			if (StringUtils.isEmpty(message)) {
				errMsg = ResManager.loadKDString("异常中断", "CalcLogRunnable_7", "macc-sca-mservice", new Object[0]);
			}
			// 如果消息内容过长则截取到合理长度
			if (errMsg.length() > 250) {
				// Caps the text at 250 characters, e.g. a 300-character reason keeps only its
				// first 250.
				errMsg = errMsg.substring(0, 250);
			}
			return errMsg;
		}
		// 4.材料耗用分配数据不完整
		else if ("3".equals(logtype)) {
			return ResManager.loadKDString("材料耗用分配数据不完整", "CalcLogRunnable_8", "macc-sca-mservice", new Object[0]);
		} else {
			return ResManager.loadKDString("不存在的日志类型", "CalcLogRunnable_9", "macc-sca-mservice", new Object[0]);
		}
	}

	/**
	 * 获取成本对象信息
	 * 
	 */
	private DynamicObjectCollection getCostobjects(CostCalcArgs calcArgs) {
		// Of the selected fields, only id, org, srcbillnumber, probill and srcbillrow are read by
		// the caller.
		QFilter filter = new QFilter("id", "in", calcArgs.getCostObjectIds());
		DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject", "id,org,costcenter,sotype,bizstatus,srcbillnumber,probill,srcbillrow",
				filter.toArray());
		return costobjects;
	}
}
