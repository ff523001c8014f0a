package kd.bos.entity.botp;

/**
 * Stand-in for the platform: the formula of a value given by conditions.
 */
public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
