// Stand-in for the host platform: base of the tasks a scheduled job runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /**
     * Runs the task with the job's parameters.
     */
    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
