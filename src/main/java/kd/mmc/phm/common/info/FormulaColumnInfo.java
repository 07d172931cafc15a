package kd.mmc.phm.common.info;

/**
 * One Excel-formula column of a multi-row template.
 */
public class FormulaColumnInfo {

    /**
     * First 0-based row that gets the formula.
     */
    private int startRow;

    private IndexCol formulaCol;

    /**
     * Excel formula text.
     */
    private String formula;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public IndexCol getFormulaCol() {
        return formulaCol;
    }

    public void setFormulaCol(IndexCol formulaCol) {
        this.formulaCol = formulaCol;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
