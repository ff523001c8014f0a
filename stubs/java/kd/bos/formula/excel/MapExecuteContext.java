package kd.bos.formula.excel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform: the variables known to an expression, by name.
 */
public class MapExecuteContext {
    private final Map<String, Object> variables = new HashMap<>();

    boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
