/* Stand-in for the absent platform: the scheduler; runs a job's task class on a thread pool and keeps its status in sch_task. */
package kd.bos.schedule.executor;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static final AtomicInteger SEQ = new AtomicInteger();
    /** Worker threads (system property kd.schedule.threads, default 4). */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(Integer.getInteger("kd.schedule.threads", 4), r -> {
        Thread t = new Thread(r, "schedule-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /** Records the job as SCHEDULED in sch_task, queues it and returns its task id. */
    public static String dispatch(JobInfo jobInfo) {
        long taskId = ID.genLongId();
        DB.execute(ROUTE, "insert into t_sch_task (fid, fstatus, fruntime) values (?, ?, ?)",
                new Object[] {taskId, "SCHEDULED", new Timestamp(System.currentTimeMillis())});
        RequestContext caller = RequestContext.get();
        POOL.submit(() -> run(taskId, jobInfo, caller));
        return String.valueOf(taskId);
    }

    private static void run(long taskId, JobInfo job, RequestContext caller) {
        RequestContext rc = RequestContext.copyAndSet(caller);
        rc.setUserId(String.valueOf(job.getRunByUserId()));
        setStatus(taskId, "BEGIN");
        String status = "COMPLETED";
        try {
            LOG.info("job " + taskId + " [" + job.getName() + "] runs " + job.getTaskClassname());
            AbstractTask task = (AbstractTask) TypesContainer.createInstance(job.getTaskClassname());
            Map<String, Object> params = job.getParams();
            task.execute(rc, params);
        } catch (Throwable t) {
            status = "FAILED";
            LOG.error("job " + taskId + " [" + job.getName() + "] failed", t);
        } finally {
            setStatus(taskId, status);
            RequestContext.set(null);
        }
    }

    private static void setStatus(long taskId, String status) {
        DB.execute(ROUTE, "update t_sch_task set fstatus = ?, fruntime = ? where fid = ?",
                new Object[] {status, new Timestamp(System.currentTimeMillis()), taskId});
    }
}
