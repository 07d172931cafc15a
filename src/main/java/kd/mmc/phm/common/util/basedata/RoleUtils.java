/*
 * Static lookups over the PHM user, role and resource data, each method running one query and
 * closing its DataSet when it returns. Three methods use ORM queries on the user-role and role
 * entities, and one runs raw SQL that follows a flow node down to its resource roles. checkRole
 * builds on listRoleByUser. The class keeps no state apart from constant names.
 */
package kd.mmc.phm.common.util.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.consts.CommonConsts;

public class RoleUtils {
    /**
     * Prefix for the query names passed to queryDataSet.
     */
    private static final String ALGO_KEY = "RoleUtils.";
    private static final String PHM_ROLE_USER = "phm_role_user";
    private static final String USER = "user";
    private static final String ROLEID = "roleid";

    /**
     * 根据用户ID，查询所拥有的角色
     */
    public static List<Long> listRoleByUser(long userId) {
        // Each matching phm_role_user row gives one role id, and duplicates are kept as they come.
        final QFilter[] filters = {new QFilter(USER, QCP.equals, userId)};
        try(final DataSet dataSet = ORM.create().queryDataSet(
                ALGO_KEY + "listRoleByCurrentUser",
                PHM_ROLE_USER,
                ROLEID,
                filters)) {
            // An empty result returns Collections.emptyList(), which is immutable, while a
            // non-empty one returns a new ArrayList, so callers must not add to the list.
            if (dataSet.hasNext()) {
                List<Long> roleIds = new ArrayList<>();
                for (Row row : dataSet) {
                    // Index 0 is the single selected field, roleid.
                    roleIds.add(row.getLong(0));
                }
                return roleIds;
            } else {
                return Collections.emptyList();
            }
        }
    }



    /**
     * 根据roleId，查询所拥有的用户
     */
    public static List<Long> getAllUserByRole(long roleId) {
        // Same query as listRoleByUser, but it filters on roleid and selects the user field.
        final QFilter[] filters = {new QFilter(ROLEID, QCP.equals, roleId)};
        try(final DataSet dataSet = ORM.create().queryDataSet(
                ALGO_KEY + "listRoleByCurrentUser",
                PHM_ROLE_USER,
                USER,
                filters)) {
            if (dataSet.hasNext()) {
                List<Long> userIds = new ArrayList<>();
                for (Row row : dataSet) {
                    userIds.add(row.getLong(0));
                }
                return userIds;
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * 根据用户ID 根据最后修改时间查询第一个角色
     */
    public static Long queryFirstRoleByUser(long userId,Long process ,String nodeId,Long resourceId) {
        // A role qualifies only if the user is in its user entries and it is linked to the
        // resource of the node whose flow fid and fnodeid match. The newest fmodifytime sorts
        // first.
        String sql = "select fid from t_phm_role where fid in (select fid from t_phm_roleuserentry where fuser = ? ) " +
                "and fid in (select fbasedataid from t_phm_resourecrole where fdetailid in" +
                " (select fdetailid from t_phm_flowresource where fresourceid = ? and fentryid in (select fentryid" +
                " from t_phm_flownode where fid = ? and fnodeid =?)))order by fmodifytime desc ";
        try(final DataSet dataSet = DB.queryDataSet("phm_queryFirstRoleByUser", CommonConsts.ROUTE_PHM,sql,
                new Object[]{userId,resourceId,process,nodeId})) {
            if (dataSet.hasNext()) {
                return dataSet.next().getLong(0);
            } else {
                // No match gives 0L rather than null, so callers test for zero.
                return 0L;
            }
        }
    }

    /**
     *  根据资源ID，查询所拥有的角色
     */
    public static List<Long> listRoleByResource(long resourceId) {

        // Matches roles whose entryentity2 rows reference the resource.
        final QFilter[] filters = {new QFilter("entryentity2.resources", QCP.equals, resourceId)}	;
        try(final DataSet dataSet = ORM.create().queryDataSet(
                ALGO_KEY + "listRoleByResource",
                "phm_role",
                "id",
                filters)) {
            if (dataSet.hasNext()) {
                List<Long> roleIds = new ArrayList<>();
                for (Row row : dataSet) {
                    roleIds.add(row.getLong(0));
                }
                return roleIds;
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * @Description 判断用户是否拥有对应角色
     * @return boolean
     **/
    public static boolean checkRole(long userId, long roleId){
        // This queries again on every call. For a user with roles [5, 9], checkRole(user, 9) boxes
        // 9 and returns true.
        List<Long> roleIds = listRoleByUser(userId);
        return roleIds.contains(roleId);
    }

}
