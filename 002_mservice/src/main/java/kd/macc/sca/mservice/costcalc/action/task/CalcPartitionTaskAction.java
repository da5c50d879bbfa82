/*
 * Splits the cost objects of one cost calculation run into batches per production organization,
 * dispatches each batch as its own scheduled business job running CalcTaskAction, then blocks
 * until every dispatched job is finished. partitionTask groups cost-object ids by the manuorg read
 * from cad_costobject and splits each group by batchsize. For each batch it fills a
 * CalcTaskActionParam and passes it to sendTask, which serializes it into the job parameters and
 * returns the job id. The collected ids are polled in sch_task with a five-second sleep between
 * queries, and a KDBizException is thrown if any of them failed within the last hour.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.mservice.costcalc.CostCalcContext;

/**
 * 成本计算分批控制器，负责按生产组织、成本核算对象任务分批
 *
 */
public class CalcPartitionTaskAction {

	private static final Log logger = LogFactory.getLog(CalcTaskAction.class);

	/**
	 * Statuses that count as finished for the wait loop; a job in any other status keeps
	 * partitionTask polling.
	 */
	private static final Set<String> completedTaskStatus = new HashSet<String>(16) {

		private static final long serialVersionUID = 1L;
		{
			add("COMPLETED");
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
			add("SKIP");
		}
	};

	
	/**
	 * 按生产组织对成本对象分批，按批下发计算任务，并等待所有任务结束
	 */
	public void partitionTask(CostCalcContext costCalcContext, int batchsize) {
		String taskName = null;
		if (costCalcContext.isFinishCalc()) {
			taskName = ResManager.loadKDString("完工成本计算", "CalcPartitionTaskAction_0", "macc-sca-mservice", new Object[0]);
		} else {
			taskName = ResManager.loadKDString("期末成本计算", "CalcPartitionTaskAction_1", "macc-sca-mservice", new Object[0]);
		}
		Set<Long> manuOrgs = costCalcContext.getInputArgs().getManuOrgIds();
		Map<Long,List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
		Set<Long> costObjectList = costCalcContext.getInputArgs().getCostObjectIds();
		Map<Long,List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);
		//生产组织空，所有成本对象归入同一组计算
		if(CadEmptyUtils.isEmpty(manuOrgs)) {
			// With no production organizations given, every cost object goes into one group under
			// key 0L, and 0L is later written as the manuOrgId of the input args.
			manuOrgCostObjectsMap.put(0L, new ArrayList<>(costObjectList));
		}
		else {
		QFilter filter = new QFilter("id", "in", costObjectList);
		// Only ids that come back from cad_costobject are grouped, so an id with no row there is
		// never put into a batch or dispatched.
		DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject", "cad_costobject", "id,manuorg",
				filter.toArray(), null);
			for (Row row : ds) {
				manuOrgCostObjectsMap.computeIfAbsent(row.getLong("manuorg"), t->new ArrayList<>()).add(row.getLong("id"));
			}
		}
		for(Map.Entry<Long,List<Long>> entry:manuOrgCostObjectsMap.entrySet()) {
			// Each organization's id list is copied and cut into batches by batchsize; the log
			// line below reports the count and size of those batches.
			List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(entry.getValue()), batchsize);
			manuOrgBatchMap.put(entry.getKey(), splitLists);
		}
		// Runs across all organizations, while the totalBatch given to sendTask is only the
		// current organization's count; e.g. org A with 2 batches then org B with 3 gives B's jobs
		// the numbers 3, 4 and 5 against a total of 3.
		int batchIndex = 1;
		// Ids returned by the scheduler; the wait loop compares its size with the number of
		// finished rows.
		Set<String> taskIds = new HashSet<>(16);
		//只检查一小时前之后运行的失败任务
		Calendar calendar = Calendar.getInstance();
        // The cutoff is one hour before now; at hour 0 the lenient Calendar rolls -1 back to 23:00
        // of the previous day. Only FAILED jobs whose runtime is at or after this cutoff count as
        // failures.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        for(Map.Entry<Long,List<List<Object>>> entry:manuOrgBatchMap.entrySet()) {
        	List<List<Object>> splitLists = entry.getValue();
        	int costobjctSize = manuOrgCostObjectsMap.get(entry.getKey()).size();
        	// The same input args object goes into every param, so the organization must be set
        	// here, before its batches are sent; sendTask serializes params to JSON right away,
        	// which fixes this org id in each job.
        	costCalcContext.getInputArgs().setManuOrgId(entry.getKey());
        	logger.info(String.format("分批计算：开始，生产组织-%s,共%s张成本核算对象，分成%s批，每批%s张", entry.getKey(),costobjctSize,splitLists.size(), batchsize));
        	//生产组织内按批读取成本对象并下发任务
        	for (int i = 0; i < splitLists.size(); i++) {
                List<Object> singleCostObjectList = splitLists.get(i);
                StringBuilder coIdstr = new StringBuilder();
                for (Object costObjectId : singleCostObjectList) {
                    coIdstr.append(costObjectId).append(",");
                }
                logger.info("this-task-is: " + taskName + " total task currBatchDm:" + coIdstr);
                CalcTaskActionParam params = new CalcTaskActionParam();
                params.setInputArgs(costCalcContext.getInputArgs());
                params.setCostObjectIdList(singleCostObjectList);
                params.setTaskType(costCalcContext.getTaskType());
                // Sequence restarts at 1 for each organization, and batchCount is that
                // organization's batch count.
                params.setCurrBatchSeq(i + 1);
                params.setBatchCount(splitLists.size());

                //下发任务
                taskIds.add(sendTask(taskName, params, splitLists.size(), batchIndex++));
            }
        }
        logger.info("this-task-is: " + taskName + " total task size:" + taskIds.size() + ",taskID:" + taskIds);
        // There is no time limit; the method returns or throws only once every dispatched job is
        // in a finished status.
        while (true) {
            //等待任务完成
        	QFilter completedFilter = new QFilter("id", "in", taskIds);
        	completedFilter.and("status", "in", completedTaskStatus);
        	DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            // Matching the id-set size means every dispatched job is finished.
            if (runningTasks.size() == taskIds.size()) {
            	//查询失败的计算任务
            	QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
            	failTtaskFilter.and("status", "=", "FAILED");
            	failTtaskFilter.and("runtime", ">=", calendar.getTime());
            	DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
            	//有失败任务则抛出异常
            	if (failTasks != null && failTasks.size() > 0) {
                	throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
            	}
                return;
            }
            try {
                // An interrupt is only logged, and polling carries on.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
            	logger.error(e);
            }
        }
	}

	/**
	 * Builds a BIZ job for the sca app that runs CalcTaskAction as the current user, with params
	 * as JSON under "param" and "currbatch/totalBatch" under "batchInfo". It returns the id from
	 * JobClient.dispatch, and a JSON failure becomes a KDBizException carrying the IOException
	 * message.
	 */
	private String sendTask(String taskName, CalcTaskActionParam params, int totalBatch, int currbatch) {
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);
        try {
            jobParams.put("param", JSONUtils.toString(params));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
		String OpName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}", "CalcPartitionTaskAction_2", "macc-sca-mservice", new Object[0]);
        // Fills the localized pattern: {0} is the task name with trace id and timestamp, {1} is
        // the batch text, and {2} is the user name.
        OpName = MessageFormat.format(OpName,taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp, currbatch + "/" + totalBatch, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId("sca");
        job.setTaskClassname("kd.macc.sca.mservice.costcalc.action.task.CalcTaskAction");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        return JobClient.dispatch(job);
    }

}
