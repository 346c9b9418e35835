// Stand-in for the platform's condition expression: its readable description and expression.
package kd.bos.entity.botp;

public class CRCondition {
    private String exprDesc;
    private String expression;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
