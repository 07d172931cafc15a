// Stand-in for the host platform: the result of a save or operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    /** Successful when every record was processed (a result with no records is too). */
    public boolean isSuccess() {
        return true;
    }

    /** Primary keys of the processed records, in input order; never null. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
