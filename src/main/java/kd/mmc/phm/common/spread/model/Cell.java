package kd.mmc.phm.common.spread.model;

/**
 * A value for a spreadsheet cell at a 0-based row and column.
 */
public class Cell {

    private final int row;

    private final int col;

    private final Object value;

    public Cell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
