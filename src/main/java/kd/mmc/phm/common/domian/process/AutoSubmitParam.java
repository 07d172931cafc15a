package kd.mmc.phm.common.domian.process;

/**
 * Parameters of one automatic submission: which resource of which node of which process history.
 */
public class AutoSubmitParam {

    /**
     * Entity number of the resource, e.g. "phm_billtemp".
     */
    private String resourceType;

    private Long resourceId;

    private Long processHistoryId;

    /**
     * Id of the node row of the process history.
     */
    private Long entryNodeId;

    /**
     * Id of the flow definition.
     */
    private Long processId;

    /**
     * A DealTypeEnum code.
     */
    private String dealType;

    /**
     * True skips the node-completion check after the submission.
     */
    private boolean fromEvent;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getProcessHistoryId() {
        return processHistoryId;
    }

    public void setProcessHistoryId(Long processHistoryId) {
        this.processHistoryId = processHistoryId;
    }

    public Long getEntryNodeId() {
        return entryNodeId;
    }

    public void setEntryNodeId(Long entryNodeId) {
        this.entryNodeId = entryNodeId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getDealType() {
        return dealType;
    }

    public void setDealType(String dealType) {
        this.dealType = dealType;
    }

    public boolean getFromEvent() {
        return fromEvent;
    }

    public void setFromEvent(boolean fromEvent) {
        this.fromEvent = fromEvent;
    }
}
