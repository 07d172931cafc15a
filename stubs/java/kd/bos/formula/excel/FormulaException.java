// Stand-in for the host platform: a formula that cannot be parsed or evaluated.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
