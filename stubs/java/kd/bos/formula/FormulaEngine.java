// Stand-in for the host platform: spreadsheet-style formulas, parsed and evaluated by EvalEx.
package kd.bos.formula;

import com.ezylang.evalex.BaseException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.data.EvaluationValue;
import com.ezylang.evalex.functions.AbstractFunction;
import com.ezylang.evalex.functions.FunctionParameter;
import com.ezylang.evalex.functions.basic.AverageFunction;
import com.ezylang.evalex.parser.ASTNode;
import com.ezylang.evalex.parser.Token;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    /**
     * EvalEx's functions (sum, min, max, average, ...) plus avg and mul; EvalEx looks function
     * names up in any letter case.
     */
    private static final ExpressionConfiguration CONFIG = ExpressionConfiguration.defaultConfiguration()
            .withAdditionalFunctions(Map.entry("AVG", new AverageFunction()), Map.entry("MUL", new MulFunction()));

    /**
     * Returns the variable names in order of first appearance, each once; function names,
     * numbers and constants (PI, TRUE, ...) are not variables.
     */
    public static String[] extractVariables(String formula) {
        Expression expression = new Expression(formula, CONFIG);
        try {
            expression.validate();
            return expression.getAllASTNodes().stream()
                    .map(ASTNode::getToken)
                    .filter(token -> token.getType() == Token.TokenType.VARIABLE_OR_CONSTANT
                            && !expression.getConstants().containsKey(token.getValue()))
                    .sorted(Comparator.comparingInt(Token::getStartPosition))
                    .map(Token::getValue)
                    .distinct()
                    .toArray(String[]::new);
        } catch (BaseException e) {
            throw failure(formula, e);
        }
    }

    public static Object execExcelFormula(String formula) {
        return execExcelFormula(formula, Collections.emptyMap());
    }

    /**
     * Evaluates the formula with the given variable values; a number comes back as a BigDecimal.
     */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        try {
            return new Expression(formula, CONFIG).withValues(variables).evaluate().getValue();
        } catch (BaseException e) {
            throw failure(formula, e);
        }
    }

    private static FormulaException failure(String formula, BaseException e) {
        return new FormulaException(e.getMessage() + " (formula: " + formula + ")", e);
    }

    /**
     * mul(a, b, ...) is the product of its arguments.
     */
    @FunctionParameter(name = "value", isVarArg = true)
    private static class MulFunction extends AbstractFunction {

        @Override
        public EvaluationValue evaluate(Expression expression, Token functionToken, EvaluationValue... parameters) {
            BigDecimal product = BigDecimal.ONE;
            for (EvaluationValue parameter : parameters) {
                product = product.multiply(parameter.getNumberValue(), expression.getConfiguration().getMathContext());
            }
            return EvaluationValue.numberValue(product);
        }
    }
}
