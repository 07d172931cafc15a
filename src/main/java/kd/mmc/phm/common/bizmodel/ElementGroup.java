/*
 * Pairs a group name with its picture elements.
 */
package kd.mmc.phm.common.bizmodel;

import java.util.List;

/**
 * The component-library elements of one business type.
 */
public class ElementGroup {

    private final String groupName;

    private final List<PictureElement> elements;

    /**
     * The list is stored without copying, so later changes to the caller's list show through
     * getElements.
     */
    public ElementGroup(String groupName, List<PictureElement> elements) {
        this.groupName = groupName;
        this.elements = elements;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<PictureElement> getElements() {
        return elements;
    }
}
