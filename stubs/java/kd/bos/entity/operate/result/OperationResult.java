// Stand-in for the host platform: the result of a save or operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<String> errorMessages = new ArrayList<>();

    /** Successful when no record failed (a result with no records is too). */
    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }

    /** The messages of the records that failed, in input order; never null. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /** Primary keys of the processed records, in input order; never null. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
