package kd.mmc.phm.common.info;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.phm.common.bizmodel.ComponentType;

/**
 * A designer component of a business model with its properties and required inputs.
 */
public class ComponentInfo implements Cloneable {

    private long bizModelId;

    private String componentId;

    /**
     * Id of the parent element (phm_component "parent").
     */
    private String elementId;

    private ComponentType componentType;

    /**
     * The parsed "data_tag" JSON.
     */
    private Map<String, Object> properties;

    /**
     * Field key → label of the inputs the component requires.
     */
    private Map<String, String> mustInputFields = new LinkedHashMap<>();

    /**
     * Adds the required inputs every component has.
     */
    public static void initCommonMustInput(ComponentInfo info) {
        info.getMustInputFields().put("name", ResManager.loadKDString("名称", "ComponentInfo_0", "mmc-phm-common"));
    }

    /**
     * A copy with its own required-input map.
     */
    @Override
    public ComponentInfo clone() {
        try {
            ComponentInfo copy = (ComponentInfo) super.clone();
            copy.mustInputFields = new LinkedHashMap<>(mustInputFields);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(ComponentType componentType) {
        this.componentType = componentType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, String> getMustInputFields() {
        return mustInputFields;
    }
}
