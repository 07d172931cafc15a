/*
 * Holds the size, paging, colours and position of a detail table, read and written through setters
 * that check nothing.
 */
package kd.mmc.phm.common.bizmodel;

/**
 * Display style of a detail table.
 */
public class DetailStyle {

    /**
     * Boxed like most sizes here, so null means not set.
     */
    private Integer width;

    private Integer headHeight;

    private Integer rowHeight;

    private Integer maxRow;

    /**
     * A primitive int, so it reads 0 until set, unlike the boxed sizes.
     */
    private int pageSize;

    /**
     * Colours are kept as the strings given; their format is not checked.
     */
    private String fontColor;

    private Integer fontSize;

    private String backColor;

    private String headColor;

    /**
     * Position of the component.
     */
    private String x;

    /**
     * Stored as text, like x.
     */
    private String y;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(Integer headHeight) {
        this.headHeight = headHeight;
    }

    public Integer getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(Integer rowHeight) {
        this.rowHeight = rowHeight;
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(Integer maxRow) {
        this.maxRow = maxRow;
    }

    /**
     * Returns 0 when never set.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getHeadColor() {
        return headColor;
    }

    public void setHeadColor(String headColor) {
        this.headColor = headColor;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }
}
