// Stand-in for the host platform: transactions.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {

    /** A new transaction on its own connection, used by this thread's ORM and SQL calls until closed. */
    public static TXHandle requiresNew() {
        DB.beginTransaction();
        return new TXHandle();
    }
}
