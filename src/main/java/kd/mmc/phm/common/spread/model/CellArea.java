package kd.mmc.phm.common.spread.model;

/**
 * A rectangle of cells: start row R and column C (0-based), with row span Rc and column span Cc,
 * so rows R..R+Rc and columns C..C+Cc belong to it.
 */
public class CellArea {

    private int r;

    private int c;

    private int rc;

    private int cc;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }
}
