package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform: collects the symbols of an expression that its context does not know.
 */
public class VerifyVisitor {
    private final MapExecuteContext context;
    private final List<String> invalidSymbols = new ArrayList<>();

    public VerifyVisitor(MapExecuteContext context) {
        this.context = context;
    }

    void visitSymbol(String symbol) {
        if (!context.containsVariable(symbol) && !invalidSymbols.contains(symbol)) {
            invalidSymbols.add(symbol);
        }
    }

    public List<String> getInvalidSymboList() {
        return invalidSymbols;
    }
}
