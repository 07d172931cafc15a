package kd.mmc.phm.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the flow designer's graph stored in phm_flow_define "flowconf_tag":
 * {"nodes":[{"id":"start"},{"id":"n1"},…],"lines":[{"source":"start","target":"n1"},…]}.
 */
public class FlowUtils {

    /**
     * The root of the flow tree: the node no line enters (the start). Null when the graph has no
     * nodes.
     */
    public static FlowNode resolveFlowTree(String flowConfig) {
        JSONArray nodes = JSONObject.parseObject(flowConfig).getJSONArray("nodes");
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        Map<String, FlowNode> flowNodes = new LinkedHashMap<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            String id = nodes.getJSONObject(i).getString("id");
            flowNodes.put(id, new FlowNode(id));
        }
        List<String> targets = new ArrayList<>(8);
        for (JSONObject line : getLines(flowConfig)) {
            String target = line.getString("target");
            flowNodes.get(line.getString("source")).getChildren().add(flowNodes.get(target));
            targets.add(target);
        }
        for (FlowNode flowNode : flowNodes.values()) {
            if (!targets.contains(flowNode.getId())) {
                return flowNode;
            }
        }
        return null;
    }

    /**
     * Adds the direct children of the node with that id (the first one found from the root) to
     * out.
     */
    public static void getChildNode(FlowNode root, String nodeId, List<FlowNode> out) {
        FlowNode node = findNode(root, nodeId);
        if (node != null) {
            out.addAll(node.getChildren());
        }
    }

    private static FlowNode findNode(FlowNode node, String nodeId) {
        if (node.getId().equals(nodeId)) {
            return node;
        }
        for (FlowNode child : node.getChildren()) {
            FlowNode found = findNode(child, nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Adds the ids of all nodes of the tree, each once (a node several lines lead to is reached
     * more than once).
     */
    public static void getAllNode(FlowNode root, List<String> outIds) {
        if (outIds.contains(root.getId())) {
            return;
        }
        outIds.add(root.getId());
        for (FlowNode child : root.getChildren()) {
            getAllNode(child, outIds);
        }
    }

    /**
     * Node id → node name ("nodename" of the definition's node row in nodesMap); the map may be
     * changed by the caller.
     */
    public static Map<String, String> getNodeName(List<String> nodeIds,
                                                  Map<String, Map<String, Object>> nodesMap) {
        Map<String, String> names = new LinkedHashMap<>(8);
        for (String nodeId : nodeIds) {
            DynamicObject nodeEntry = (DynamicObject) nodesMap.get(nodeId).get("flownodeentryentity");
            names.put(nodeId, nodeEntry.getString("nodename"));
        }
        return names;
    }

    /**
     * Node id → ids of the nodes its lines lead to; nodes without such lines are absent.
     */
    public static Map<String, List<String>> getChildRelations(String flowConfig) {
        return getRelations(flowConfig, "source", "target");
    }

    /**
     * Node id → ids of the nodes whose lines lead to it; nodes no line enters are absent.
     */
    public static Map<String, List<String>> getParentRelations(String flowConfig) {
        return getRelations(flowConfig, "target", "source");
    }

    private static Map<String, List<String>> getRelations(String flowConfig, String from, String to) {
        Map<String, List<String>> relations = new HashMap<>(8);
        for (JSONObject line : getLines(flowConfig)) {
            relations.computeIfAbsent(line.getString(from), key -> new ArrayList<>(4))
                    .add(line.getString(to));
        }
        return relations;
    }

    /**
     * The lines of the graph; none when it has no "lines".
     */
    private static List<JSONObject> getLines(String flowConfig) {
        JSONArray lines = JSONObject.parseObject(flowConfig).getJSONArray("lines");
        if (lines == null) {
            return Collections.emptyList();
        }
        return lines.toJavaList(JSONObject.class);
    }
}
