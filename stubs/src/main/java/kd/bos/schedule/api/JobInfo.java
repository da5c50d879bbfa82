/* Stand-in for the absent platform: a job handed to the scheduler. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {
    private String name;
    private String appId;
    private JobType jobType;
    private String taskClassname;
    private long runByUserId;
    private Map<String, Object> params = new HashMap<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setAppId(String appId) { this.appId = appId; }

    public void setJobType(JobType jobType) { this.jobType = jobType; }

    public String getTaskClassname() { return taskClassname; }

    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }

    public long getRunByUserId() { return runByUserId; }

    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }

    public Map<String, Object> getParams() { return params; }

    public void setParams(Map<String, Object> params) { this.params = params; }
}
