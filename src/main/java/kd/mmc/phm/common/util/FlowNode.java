package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the flow tree built by FlowUtils.resolveFlowTree: its id and the nodes its lines lead
 * to.
 */
public class FlowNode {

    private final String id;

    private final List<FlowNode> children = new ArrayList<>(8);

    FlowNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The nodes a line from this node leads to; empty, never null, for a last node.
     */
    public List<FlowNode> getChildren() {
        return children;
    }
}
