/* Stand-in for the absent platform: the per-thread request context (user, tenant, trace, org). */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /** Threads started from a thread with a context begin with a copy of it. */
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private String userId = "0";
    private String userName = "";
    private String tenantId = "";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private long orgId;

    public static RequestContext get() { return CURRENT.get(); }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Sets a copy of the given context as the current thread's context. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext rc = ctx == null ? new RequestContext() : ctx.copy();
        CURRENT.set(rc);
        return rc;
    }

    public static void set(RequestContext ctx) { CURRENT.set(ctx); }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.userName = userName;
        rc.tenantId = tenantId;
        rc.traceId = traceId;
        rc.orgId = orgId;
        return rc;
    }

    public String getUserId() { return userId; }

    public long getCurrUserId() { return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId); }

    public String getUserName() { return userName; }

    public String getTenantId() { return tenantId; }

    public String getTraceId() { return traceId; }

    public long getOrgId() { return orgId; }

    public void setUserId(String userId) { this.userId = userId; }

    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    public void setOrgId(long orgId) { this.orgId = orgId; }
}
