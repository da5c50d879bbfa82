/*
 * Base class for background tasks: the constructor stores the parameter string, and run passes it
 * to doTask after installing a request context if setRC was called.
 */
package kd.macc.sca.algox.task;

import kd.bos.context.RequestContext;

/**
 * Description: 后台计算任务运行类
 *
 */
public abstract class TaskRunning implements Runnable {
    
	private String param = "";
    private RequestContext rc = null;

    /**
     * Only takes effect if called before run.
     */
    public void setRC(RequestContext rc) {
        this.rc = rc;
    }

    public TaskRunning(String param) {
        this.param = param;
    }

    protected abstract void doTask(String param);

    @Override
    public void run() {

        if (rc != null) {
            RequestContext.copyAndSet(rc);
        }
        doTask(param);
    }
}
