package kd.mmc.phm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Shared builders of flow data, saved through the ORM the way the application's forms save it. */
public final class FlowFixtures {

    private static int seq;

    /** A new object of the entity with the given property/value pairs. */
    public static DynamicObject newObject(String entity, Object... pairs) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    public static long save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object.getLong("id");
    }

    /** Stored objects of the entity whose properties equal the values of the pairs. */
    public static DynamicObject[] load(String entity, Object... pairs) {
        QFilter filter = new QFilter("id", "!=", 0);
        for (int i = 0; i < pairs.length; i += 2) {
            filter = filter.and((String) pairs[i], "=", pairs[i + 1]);
        }
        return BusinessDataServiceHelper.load(entity, "id", filter.toArray());
    }

    /** The sorted numbers of the stored objects of the entity whose number contains part. */
    public static List<String> numbers(String entity, String part) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entity, "number", new QFilter("number", "ftlike", part).toArray())) {
            numbers.add(object.getString("number"));
        }
        Collections.sort(numbers);
        return numbers;
    }

    /** The target ids of a multi-basedata property. */
    public static List<Long> ids(DynamicObject object, String prop) {
        List<Long> ids = new ArrayList<>();
        object.getDynamicObjectCollection(prop).forEach(link -> ids.add(link.getLong("fbasedataid_id")));
        return ids;
    }

    /** The node rows of the history by node id. */
    public static Map<String, DynamicObject> nodeRows(DynamicObject history) {
        Map<String, DynamicObject> rows = new HashMap<>();
        history.getDynamicObjectCollection("entryentity").forEach(row -> rows.put(row.getString("nodeid"), row));
        return rows;
    }

    /** Today at midnight plus the given number of days. */
    public static Date day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** A user whose main (not part-time) position is in dpt under the given superior (0: none). */
    public static long user(String name, long dpt, long superior) {
        DynamicObject user = newObject("bos_user", "number", name, "name", name);
        DynamicObject position = user.getDynamicObjectCollection("entryentity").addNew();
        position.set("dpt", dpt);
        position.set("superior", superior);
        return save(user);
    }

    public static long role(String name, Long... users) {
        DynamicObject role = newObject("phm_role", "number", name, "name", name);
        for (Long user : users) {
            role.getDynamicObjectCollection("entryentity").addNew().set("user", user);
        }
        return save(role);
    }

    /** A version rule numbering prefix + a 3-digit sequence, one period a day. */
    public static long versionRule(String prefix) {
        DynamicObject rule = newObject("phm_versionrule", "number", prefix, "name", prefix,
                "plan", "0 0 0 * * ?", "repeatmode", "d", "cyclenum", 1, "validated_time", day(-10),
                "modifytime", day(-10), "default_separators", "EMPTY");
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        DynamicObject text = entries.addNew();
        text.set("codetype", "1");
        text.set("constantvalue", prefix);
        DynamicObject serial = entries.addNew();
        serial.set("codetype", "3");
        serial.set("separators", "EMPTY");
        serial.set("length", 3);
        serial.set("step", 1);
        serial.set("initialvalue", 1);
        return save(rule);
    }

    /** A milestone of project P1 whose first stage begins at firstStage. */
    public static long milepost(Date firstStage, long userliable) {
        DynamicObject milepost = newObject("phm_milepost", "number", "M" + ++seq, "name", "M",
                "project", "P1", "userliable", userliable);
        milepost.getDynamicObjectCollection("entryentity").addNew().set("begintime", firstStage);
        return save(milepost);
    }

    /** An audited, enabled deliverable of the datasource; table/field for an eigenvalue. */
    public static long deliverable(String datasource, String table, String field) {
        return save(newObject("phm_deliverables", "number", "D" + ++seq, "name", datasource,
                "datasource", datasource, "status", "C", "enable", "1", "table", table, "field", field));
    }

    /** The graph JSON of lines "a>b"; the nodes are those the lines name. */
    public static String graph(String... lines) {
        Set<String> nodes = new LinkedHashSet<>();
        List<String> lineJson = new ArrayList<>();
        for (String line : lines) {
            String[] ends = line.split(">");
            nodes.add(ends[0]);
            nodes.add(ends[1]);
            lineJson.add("{\"source\":\"" + ends[0] + "\",\"target\":\"" + ends[1] + "\"}");
        }
        List<String> nodeJson = new ArrayList<>();
        nodes.forEach(node -> nodeJson.add("{\"id\":\"" + node + "\"}"));
        return "{\"nodes\":[" + String.join(",", nodeJson) + "],\"lines\":[" + String.join(",", lineJson) + "]}";
    }

    /** A flow definition with the graph and one node row per spec; returns its id. */
    public static long flow(String graph, Date validated, long versionRule, long milepost, Node... nodes) {
        DynamicObject flow = newObject("phm_flow_define", "number", "F" + ++seq, "name", "Flow" + seq,
                "flowconf_tag", graph, "validated_time", validated, "versionrule", versionRule,
                "milepost", milepost, "flowleader", new Object[]{BusinessDataServiceHelper.loadSingle(milepost, "phm_milepost").get("userliable_id")});
        for (Node node : nodes) {
            DynamicObject row = flow.getDynamicObjectCollection("flownodeentryentity").addNew();
            row.set("nodeid", node.id);
            row.set("nodename", "Node " + node.id);
            row.set("nodecycle", node.cycle);
            row.set("stage", "S1");
            row.set("begindate", node.begin);
            row.set("enddate", node.end);
            for (Res res : node.resources) {
                DynamicObject r = row.getDynamicObjectCollection("resourcesubentryentity").addNew();
                r.set("deliverables", res.deliverable);
                r.set("resourcetype", res.resourceType);
                r.set("resource", res.resource);
                r.set("deliverablesnumber", res.number);
                r.set("deliverablesname", "Task " + res.number);
                r.set("depersonliable", res.persons);
                r.set("waringuser", res.persons);
                r.set("role", res.roles);
                r.set("control", res.control);
                r.set("formula", res.formula);
                r.set("dealtype", res.dealType);
                r.set("warningcycle", res.warning);
                r.set("overduecycle", res.overdue);
                r.set("seriousoverduecycle", res.serious);
            }
        }
        return save(flow);
    }

    /** A node row of a flow definition. */
    public static final class Node {
        final String id;
        final Date begin;
        final Date end;
        final Res[] resources;
        public BigDecimal cycle = BigDecimal.ONE;

        public Node(String id, Date begin, Date end, Res... resources) {
            this.id = id;
            this.begin = begin;
            this.end = end;
            this.resources = resources;
        }
    }

    /** A resource row of a node: its deliverable, task number and responsible people. */
    public static final class Res {
        final long deliverable;
        final String number;
        final Object[] persons;
        public Object[] roles = {};
        public boolean control;
        public String formula;
        public String dealType = "manual";
        public String resourceType;
        public long resource;
        public BigDecimal warning = BigDecimal.ONE;
        public BigDecimal overdue = BigDecimal.ONE;
        public BigDecimal serious = new BigDecimal(2);

        public Res(long deliverable, String number, Object... persons) {
            this.deliverable = deliverable;
            this.number = number;
            this.persons = persons;
        }

        /** Makes the task controlled, with a progress formula "x;from;to" or none. */
        public Res control(String formula) {
            this.control = true;
            this.formula = formula;
            return this;
        }
    }
}
