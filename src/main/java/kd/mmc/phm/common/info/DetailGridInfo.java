/*
 * Holds a detail grid's size, rows per page, font and background settings in plain fields whose
 * setters check nothing.
 */
package kd.mmc.phm.common.info;

/**
 * Display settings of a detail grid component.
 */
public class DetailGridInfo {

    /**
     * Component id.
     */
    private String key;

    /**
     * Boxed, so null when never set.
     */
    private Integer width;

    private Integer height;

    /**
     * Rows per page.
     */
    private int pageRow;

    /**
     * Kept as the string given, without checking its format.
     */
    private String fontColor;

    private Integer fontSize;

    private String backColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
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
}
