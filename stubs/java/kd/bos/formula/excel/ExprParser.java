package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform: reads the symbols of an expression, names such as entryentity.lot
 * that are neither a function call, a keyword, a number nor inside a quoted text.
 */
public final class ExprParser {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|[A-Za-z_][\\w.]*(\\s*\\()?|\\d[\\d.]*");
    private static final List<String> KEYWORDS = Arrays.asList("AND", "OR", "NOT", "CASE", "WHEN", "THEN",
            "ELSE", "END", "IS", "NULL", "TRUE", "FALSE", "IN", "LIKE", "AS", "TIMESTAMP");

    private ExprParser() {
    }

    public static Expr parse(String expression) {
        List<String> symbols = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            String token = m.group();
            boolean name = Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
            if (name && m.group(1) == null && !KEYWORDS.contains(token.toUpperCase(Locale.ENGLISH))) {
                symbols.add(token);
            }
        }
        return new Expr(symbols);
    }
}
