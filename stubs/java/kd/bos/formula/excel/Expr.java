package kd.bos.formula.excel;

import java.util.List;

/**
 * Stand-in for the platform: a parsed expression, as the symbols (variables) it reads.
 */
public class Expr {
    private final List<String> symbols;

    Expr(List<String> symbols) {
        this.symbols = symbols;
    }

    public void accept(VerifyVisitor visitor) {
        symbols.forEach(visitor::visitSymbol);
    }
}
