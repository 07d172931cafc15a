/*
 * Holds a detail table's id, run and hide flags, style and page size. It has its own page size,
 * separate from the one in its style, and nothing here keeps the two in step.
 */
package kd.mmc.phm.common.bizmodel;

/**
 * A detail table component of a business model.
 */
public class DetailTable {

    /**
     * Component id.
     */
    private String id;

    private boolean running;

    /**
     * Hidden at run time.
     */
    private boolean hide;

    /**
     * Null until set.
     */
    private DetailStyle style;

    /**
     * Reads 0 until set.
     */
    private int pageSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public DetailStyle getStyle() {
        return style;
    }

    public void setStyle(DetailStyle style) {
        this.style = style;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
