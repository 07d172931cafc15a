package kd.mmc.phm.common.info;

/**
 * A column of a template: its 0-based index, key and name (key and name may be empty).
 */
public class IndexCol {

    private final int col;

    private final String key;

    private final String name;

    public IndexCol(int col, String key, String name) {
        this.col = col;
        this.key = key;
        this.name = name;
    }

    public int getCol() {
        return col;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
