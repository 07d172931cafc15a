// Stand-in for the host platform: spreadsheet-style formulas, parsed and evaluated by EvalEx.
package kd.bos.formula;

import com.ezylang.evalex.BaseException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.data.EvaluationValue;
import com.ezylang.evalex.functions.AbstractFunction;
import com.ezylang.evalex.functions.FunctionParameter;
import com.ezylang.evalex.parser.ASTNode;
import com.ezylang.evalex.parser.Token;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    /**
     * EvalEx's functions, with sum, min, max, avg and mul taking any number of values (an empty
     * call is not a syntax error); EvalEx looks function names up in any letter case. Results keep
     * their trailing zeros (10, not 1E+1), since callers write them back into formula text.
     */
    private static final ExpressionConfiguration CONFIG = ExpressionConfiguration.builder().stripTrailingZeros(false).build()
            .withAdditionalFunctions(Map.entry("SUM", new Aggregate("SUM")), Map.entry("MIN", new Aggregate("MIN")),
                    Map.entry("MAX", new Aggregate("MAX")), Map.entry("AVG", new Aggregate("AVG")),
                    Map.entry("MUL", new Aggregate("MUL")));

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
     * sum, min, max, avg (the average) or mul (the product) of the values; 0 for none.
     */
    @FunctionParameter(name = "value", isVarArg = true)
    private static class Aggregate extends AbstractFunction {

        private final String name;

        Aggregate(String name) {
            this.name = name;
        }

        @Override
        public EvaluationValue evaluate(Expression expression, Token functionToken, EvaluationValue... parameters) {
            MathContext context = expression.getConfiguration().getMathContext();
            BigDecimal result = null;
            for (EvaluationValue parameter : parameters) {
                BigDecimal value = parameter.getNumberValue();
                result = result == null ? value : "MIN".equals(name) ? result.min(value) : "MAX".equals(name) ? result.max(value)
                        : "MUL".equals(name) ? result.multiply(value, context) : result.add(value, context);
            }
            if (result != null && "AVG".equals(name)) {
                result = result.divide(BigDecimal.valueOf(parameters.length), context);
            }
            return EvaluationValue.numberValue(result == null ? BigDecimal.ZERO : result);
        }
    }
}
