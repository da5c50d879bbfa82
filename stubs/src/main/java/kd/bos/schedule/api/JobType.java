/* Stand-in for the absent platform: scheduler job kinds. */
package kd.bos.schedule.api;

public enum JobType {
    BIZ, SYSTEM, REALTIME
}
