// Stand-in for the host platform: user information.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class UserServiceHelper {

    /** The department of the user's first position that is not part-time, or 0. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = EntityStore.loadSingle("bos_user", userId);
        if (user != null) {
            for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
                if (!position.getBoolean("ispartjob")) {
                    return position.getLong("dpt_id");
                }
            }
        }
        return 0L;
    }
}
