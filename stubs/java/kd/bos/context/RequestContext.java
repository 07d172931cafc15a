// Stand-in for the host platform: the request context of the current thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;

    private final long orgId;

    private RequestContext(String userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /**
     * The context of this thread, created from the settings kd.context.userId and kd.context.orgId
     * when the thread has none yet.
     */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext(System.getProperty("kd.context.userId", "1"),
                    Long.parseLong(System.getProperty("kd.context.orgId", "1")));
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /**
     * Installs a copy of the given context on the current thread.
     */
    public static void copyAndSet(RequestContext ctx) {
        CURRENT.set(new RequestContext(ctx.userId, ctx.orgId));
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
