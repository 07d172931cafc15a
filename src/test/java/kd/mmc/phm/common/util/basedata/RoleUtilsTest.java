/*
 * Tests how RoleUtils finds roles and users in saved phm_role and phm_flow_define records. The
 * role helper saves a role with a modify time and one "entryentity" row per user. The flow helper
 * saves a flow with one node holding one bill-template resource that lists the given role ids. The
 * tests then check four lookups: the role a user gets on a node resource, the roles a user holds,
 * the users of a role, and the roles that list a resource.
 */
package kd.mmc.phm.common.util.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RoleUtilsTest {

    /**
     * USER belongs to several roles. RESOURCE is the id stored both in the flow's resource row and
     * in a role's resources entry.
     */
    private static final long USER = 501L;
    private static final long RESOURCE = 9001L;

    /**
     * Saves a role and returns its id, which is read only after the save. Any number of users may
     * be given, and each one becomes its own row.
     */
    private static long role(String number, long modified, long... users) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("phm_role");
        role.set("number", number);
        role.set("modifytime", new Date(modified));
        for (long user : users) {
            // Duplicate user ids are not filtered, so each occurrence adds another "user" row.
            role.getDynamicObjectCollection("entryentity").addNew().set("user", user);
        }
        SaveServiceHelper.save(new DynamicObject[]{role});
        return role.getLong("id");
    }

    /**
     * Saves a flow whose one node, nodeId, has a single "phm_billtemp" resource with id RESOURCE;
     * the roles are stored as a list in that resource's "role" field.
     */
    private static long flow(String nodeId, Object... roles) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("phm_flow_define");
        DynamicObject node = flow.getDynamicObjectCollection("flownodeentryentity").addNew();
        node.set("nodeid", nodeId);
        DynamicObject resource = node.getDynamicObjectCollection("resourcesubentryentity").addNew();
        resource.set("resourcetype", "phm_billtemp");
        resource.set("resource", RESOURCE);
        // List.of throws NullPointerException if any role argument is null.
        resource.set("role", List.of(roles));
        SaveServiceHelper.save(new DynamicObject[]{flow});
        return flow.getLong("id");
    }

    @Test
    void firstRoleOfUserOnNodeResourceIsTheLatestModified() {
        // USER is in R1 and R2, and R2 has the later modify time. User 502 is in R1 and R3, and R3
        // is the latest.
        long older = role("R1", 1_000_000L, USER, 502L);
        long newer = role("R2", 2_000_000L, USER);
        long other = role("R3", 3_000_000L, 502L);
        long process = flow("N1", older, newer, other);

        // Of several matching roles, the most recently modified one wins: R2 for USER and R3 for
        // 502.
        assertEquals(newer, RoleUtils.queryFirstRoleByUser(USER, process, "N1", RESOURCE));
        assertEquals(other, RoleUtils.queryFirstRoleByUser(502L, process, "N1", RESOURCE));
        // Each mismatch returns 0L rather than throwing: an unknown node, another resource, a flow
        // id with no record, or a user in no role.
        assertEquals(0L, RoleUtils.queryFirstRoleByUser(USER, process, "N2", RESOURCE));
        assertEquals(0L, RoleUtils.queryFirstRoleByUser(USER, process, "N1", 9002L));
        assertEquals(0L, RoleUtils.queryFirstRoleByUser(USER, process + 1, "N1", RESOURCE));
        assertEquals(0L, RoleUtils.queryFirstRoleByUser(503L, process, "N1", RESOURCE));
    }

    @Test
    void rolesOfUsersAndUsersOfRoles() {
        // User 601 is in both roles, and 602 only in the first.
        long first = role("R1", 1L, 601L, 602L);
        long second = role("R2", 2L, 601L);

        // Set.copyOf is used so the order of the returned roles is not asserted. The single-role
        // case can be compared as a list.
        assertEquals(Set.of(first, second), Set.copyOf(RoleUtils.listRoleByUser(601L)));
        assertEquals(List.of(first), RoleUtils.listRoleByUser(602L));
        assertTrue(RoleUtils.listRoleByUser(603L).isEmpty());
        assertEquals(Set.of(601L, 602L), Set.copyOf(RoleUtils.getAllUserByRole(first)));
        // Id 1L matches no saved role, so it yields an empty list.
        assertTrue(RoleUtils.getAllUserByRole(1L).isEmpty());
        // checkRole is true only when the user has a row in that role's user entry.
        assertTrue(RoleUtils.checkRole(602L, first));
        assertFalse(RoleUtils.checkRole(602L, second));
    }

    @Test
    void rolesOfResource() {
        long plain = role("R1", 1L, USER);
        DynamicObject role = BusinessDataServiceHelper.loadSingle(plain, "phm_role");
        // Only R1 gets a row in "entryentity2" naming RESOURCE. It is added by reloading the saved
        // role and saving it again.
        role.getDynamicObjectCollection("entryentity2").addNew().set("resources", RESOURCE);
        SaveServiceHelper.save(new DynamicObject[]{role});
        role("R2", 2L, USER);

        // R2 has no resource rows, so only R1 is listed. An unlisted resource gives an empty list.
        assertEquals(List.of(plain), RoleUtils.listRoleByResource(RESOURCE));
        assertTrue(RoleUtils.listRoleByResource(9002L).isEmpty());
    }
}
