package kd.mmc.phm.common.consts;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the module.
 */
public final class CommonConsts {

    /**
     * Database route of the PHM tables (t_phm_*).
     */
    public static final DBRoute ROUTE_PHM = DBRoute.of("phm");

    private CommonConsts() {
    }
}
