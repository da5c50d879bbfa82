/*
 * Keeps the progress of calculation tasks in "sca_taskrecord" rows, each with one entry per step
 * copied from a "sca_taskconfig". The startTask variants create the record and the reports first,
 * then open a floating running form that is given their ids. The update methods later find the
 * newest record for a config and executor, ordered by starttime, and change its progress, step
 * statuses, step texts or errors. Every update loads, changes and saves the stored record, so
 * startTask must run first. The update methods do nothing when no record is found.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONObject;

/**
 * 任务辅助类
 * 
 *
 */
public class TaskHelper {
	
	protected static final Log logger = LogFactory.getLog(TaskHelper.class);
	
	public static final Long PDEND_TASKID = 888831469932296192L;
	public static final Long PDENDENTRY_CHECK_TASKID = 888831548223175680L;
	public static final Long PDENDENTRY_MATALLOC_TASKID = 888831548223175681L;
	public static final Long PDENDENTRY_MFGALLOC_TASKID = 888860514069822464L;
	public static final Long PDENDENTRY_MATCALC_TASKID = 888863948466600960L;
	public static final Long PDENDENTRY_MFGCALC_TASKID = 888863948466600961L;
	public static final Long PDENDENTRY_COSTCENTERCALC_TASKID = 888863948466600962L;
	public static final Long PDENDENTRY_CREATEDIFFBILL_TASKID = 888863948466600963L;
	
	/**
	 * Status codes written to the record and its entries; initTaskRecord writes the number 2 for
	 * the status field rather than this constant.
	 */
	public final static String STATUS_DOING = "2";
	public final static String STATUS_FAIL = "3";
	public final static String STATUS_OK = "4";
	
	/**
	 * 更新进度，相加之后仍小于100则累加；否则本次进度为100时置为100，其余情况置为99.
	 * @param taskId
	 * @param mProgess
	 * @param status
	 * @param executor
	 */
	public static void upateTaskRecord(Long taskId,int mProgess,String status,Long executor) {
		// The record is found by config and executor, not by the record id given to the running
		// form, so only the newest run of this user is updated.
		Long lastRecordId = getLastTaskRecordId(taskId,executor);
		QFilter filter = new QFilter("id", QCP.equals, lastRecordId );
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,status"
				, new QFilter[] {filter}, "starttime desc");
		if(!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			// Worked cases: stored 30 plus 20 gives 50; stored 95 plus 10 gives 105, which is
			// capped at 99; stored 40 plus a call with 100 gives 100. Only a call that passes
			// exactly 100 can reach 100.
			long totalProgress = record.getLong("progress")+mProgess;
			logger.info("更新前进度："+totalProgress);
			if(totalProgress<100) {
				record.set("progress", totalProgress);
			}else {
				if(mProgess == 100) {
					record.set("progress", 100);
					logger.info("单次更新进度100：计算结束"+totalProgress);
				}else {
					record.set("progress", 99);
				}
			}
			// Time is the seconds from the record's starttime to now, worked out again on each
			// call rather than added up.
			record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
			record.set("status", status);
			SaveServiceHelper.update(record);
		}
		logger.info("本次更新进度："+mProgess);
		
	}
	/**
	 * 更新任务记录明细进度
	 * 
	 * @param taskId
	 * @param taskDetailId
	 * @param status
	 * @param executor
	 */
	public static void upateTaskRecordDetail(Long taskId, Long taskDetailId,String status,Long executor) {
		Long lastRecordId = getLastTaskRecordId(taskId,executor);
		QFilter filter = new QFilter("id", QCP.equals, lastRecordId );
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,"
				+ "status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime"
				, new QFilter[] {filter}, "starttime desc");
		if(CadEmptyUtils.isEmpty(records)) {
			return;
		}
		DynamicObject record = records[0];
		// Only entries whose detailconfig equals taskDetailId are changed; the others keep their
		// status.
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		for(DynamicObject entry:entrys) {
			if(taskDetailId.compareTo(entry.getLong("detailconfig"))!=0) {
				continue;
			}
			entry.set("substatus", status);
			// Moving into STATUS_DOING resets the step start time, so the next STATUS_OK measures
			// from this point.
			if(TaskHelper.STATUS_DOING.equals(status)) {
				entry.set("substarttime", TimeServiceHelper.now());
			}
			if(TaskHelper.STATUS_OK.equals(status)) {
				long oldTime = entry.getLong("subtime");
				// The elapsed milliseconds since substarttime are added to the stored subtime, so
				// a step that runs several times adds up its durations. The record-level time
				// field is in seconds instead.
				Long subTime = TimeUtils.getMilliSecond(entry.getDate("substarttime"), TimeServiceHelper.now());
				entry.set("subtime", subTime+oldTime);
			}
			// The whole record is saved once for each matching entry, inside the loop.
			SaveServiceHelper.update(record);
		}
	}
	
	/**
	 * Writes the detail text and the next-page parameter to the entries that match
	 * taskConfigDetailId, then saves the record once even if no entry matched.
	 */
	public static void upateTaskRecordDetailPara(Long taskConfigId,Long taskConfigDetailId,String detail,String nextPagePara,Long executor) {
		Long lastRecordId = getLastTaskRecordId(taskConfigId,executor);
		QFilter filter = new QFilter("id", QCP.equals, lastRecordId );
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,"
				+ "status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam"
				, new QFilter[] {filter}, "starttime desc");
		if(!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entrys) {
				if(taskConfigDetailId.compareTo(entry.getLong("detailconfig"))==0) {
					entry.set("subparam", nextPagePara);
					entry.set("detail", detail);
				}
			}
			SaveServiceHelper.update(record);
		}
	}
	/**
	 * 异常信息记录到任务记录中
	 * @param taskConfigId
	 * @param erro
	 * @param executor
	 */
	public static void writeErroToDetailTask(Long taskConfigId,Exception erro,Long executor) {
		// Returns without logging or saving when there is no exception or stack trace.
		if(erro == null || erro.getStackTrace()==null|| erro.getStackTrace().length<1) {
			return;
		}
		StringBuilder erroStr = new StringBuilder();
		// A null cause is appended as the text "null".
		erroStr.append(erro.getCause()).append("\n");
		for(StackTraceElement traceElement:erro.getStackTrace()) {
			erroStr.append(traceElement).append("\n");
		}
		logger.error("计算任务执行异常："+erroStr);
		Long lastRecordId = getLastTaskRecordId(taskConfigId,executor);
		QFilter filter = new QFilter("id", QCP.equals, lastRecordId );
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,"
				+ "status,entryentity.detailconfig,"
				+ "entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,"
				+ "entryentity.subparam,entryentity.substatus substatus"
				, new QFilter[] {filter}, "starttime desc");
		if(!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entrys) {
				// Only steps still in STATUS_DOING are marked failed; finished and unstarted steps
				// keep their status.
				if(TaskHelper.STATUS_DOING.equals(entry.getString("substatus"))) {
					entry.set("substatus", TaskHelper.STATUS_FAIL);
					// Only the first 255 characters of the cause and stack trace are kept.
					entry.set("detail", erroStr.length()>255?erroStr.substring(0, 255):erroStr.toString());
				}
			}
			SaveServiceHelper.update(record);
		}
	}
	/**
	 * 获取最后一个任务记录ID
	 * 
	 * @param taskConfigId
	 * @param executor
	 * @return
	 */
	public static Long getLastTaskRecordId(Long taskConfigId,Long executor) {
		// Records are sorted newest first by starttime; 0L is returned when this executor has no
		// record for the config.
		QFilter filter = new QFilter("taskconfig", QCP.equals, taskConfigId );
		filter.and(new QFilter("executor", QCP.equals, executor));
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id" , new QFilter[] {filter}, "starttime desc");
		return CadEmptyUtils.isEmpty(records)?0L:records[0].getLong("id");
	}
	/**
	 * 获取最后一个任务记录
	 * 
	 * @param taskId
	 * @param executor
	 * @return
	 */
	public static DynamicObject getLastTaskRecord(Long taskId,Long executor) {
		QFilter filter = new QFilter("taskconfig", QCP.equals, taskId);
		filter.and(new QFilter("executor", QCP.equals, executor));
		// Only id, time and nextpagepara are loaded, so the returned object carries just these
		// fields.
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,time,nextpagepara" , new QFilter[] {filter}, "starttime desc");
		return CadEmptyUtils.isEmpty(records)?null:records[0];
	}
	/**
	 * 更新最后一个任务记录的下一页面参数
	 * 
	 * @param taskId
	 * @param executor
	 * @param nextPagePara
	 */
	public static void updateNextPagePara(Long taskId,Long executor,String nextPagePara) {
		DynamicObject taskRecord = getLastTaskRecord(taskId, executor);
		if(taskRecord == null) {
			return;
		}
		logger.info("任务记录参数："+nextPagePara);
		// Saves the partly loaded record from getLastTaskRecord, which only holds the loaded
		// fields.
		taskRecord.set("nextpagepara", nextPagePara);
		SaveServiceHelper.update(taskRecord);
	}
	
	public static void startTask(IFormView view,Long taskId,String param) {
		// The record is created before the form opens so that the form can get its id; this
		// variant creates no reports.
		Long taskRecordId = initTaskRecord(taskId);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_taskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
	}
	/**
	 * 启动核算任务，初始化校验报告，核算报告，任务记录
	 * 
	 * @param view
	 * @param taskId
	 * @param param
	 */
	public static void startTask(IFormView view,IDataModel model,Long taskId,String param,String taskType) {
		// One timestamp is shared by the check report and the calc report.
		Date calTime = TimeServiceHelper.now();
		// The two initCalcReport overloads give the check report id and the calc report id.
		Long checkReportId = CalcReportHelper.initCalcReport(model, taskType, calTime);
		Long calcReportId = CalcReportHelper.initCalcReport(taskId, model, taskType, calTime);
		Long taskRecordId = initTaskRecord(taskId);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_taskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.setCustomParam("checkReportId", checkReportId);
		lsp.setCustomParam("calcReportId", calcReportId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
	}
	/**
	 * 初始化任务记录
	 * 
	 * @param taskId
	 * @return
	 */
	private static Long initTaskRecord(Long taskId) {
		// The record is filled from the config, so taskId must be the id of an existing
		// sca_taskconfig.
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
		DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
		Long id = DBServiceHelper.genGlobalLongId();
		Date startTime = new Date();
		taskrecord.set("id", id);
		taskrecord.set("taskname", taskConfig.getString("name"));
		taskrecord.set("starttime", startTime);
		taskrecord.set("time", 0);
		// A new record starts with status 2, progress 0 and time 0, and the executor is the
		// current user.
		taskrecord.set("status", 2);
		taskrecord.set("progress", 0);
		taskrecord.set("executor", RequestContext.get().getUserId());
		taskrecord.set("nextpage", taskConfig.getString("nextentity"));
		taskrecord.set("taskconfig", taskConfig.getLong("id"));
		DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
		int seq = 1;
		// Each config entry becomes one record entry with substatus 1, linked through detailconfig
		// to its config entry's primary key.
		for(DynamicObject entry:taskConfigEntrys) {
			DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
			taskrecordEntry.set("detailconfig", entry.getPkValue());
			taskrecordEntry.set("subname", entry.getString("subname"));
			taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
			taskrecordEntry.set("substatus", 1);
			// Only the first step gets a start time, equal to the record start. seq counts from 1
			// in config order.
			if(seq == 1) taskrecordEntry.set("substarttime", startTime);
			taskrecordEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {taskrecord});
		return id;
	}
	
	/**
	 * Same steps as startTask, but the reports and record are built by FactCostReductTaskHelper
	 * and the form is sca_costredtaskrunning.
	 */
	public static void startTaskForCostReduct(IFormView view,IDataModel model, Long taskId, String param) {
		Date calTime = TimeServiceHelper.now();
		Long checkReportId = FactCostReductTaskHelper.initCheckReport(taskId, model, calTime);
		Long calcReportId = FactCostReductTaskHelper.initCalcReport(taskId, model, calTime);
		Long taskRecordId = FactCostReductTaskHelper.initTaskRecord(taskId);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_costredtaskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.setCustomParam("calcReportId", calcReportId);
		lsp.setCustomParam("checkReportId", checkReportId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
	}
	
	public static void startTaskForCostReduct(IFormView view, Long taskId, String param) {
		// The check and calc report ids come from two calls of initCostReductReport with the same
		// arguments. param must be a JSON object string, or JSONObject.fromObject throws.
		Long checkReportId = FactCostReductTaskHelper.initCostReductReport(taskId, JSONObject.fromObject(param));
		Long calcReportId = FactCostReductTaskHelper.initCostReductReport(taskId, JSONObject.fromObject(param));
		Long taskRecordId = FactCostReductTaskHelper.initTaskRecord(taskId);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_costredtaskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.setCustomParam("calcReportId", calcReportId);
		lsp.setCustomParam("checkReportId", checkReportId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
	}

}
