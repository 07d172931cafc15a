// Stand-in for the host platform: an open transaction; closing commits it unless rollback was marked.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.endTransaction(rollback);
    }
}
