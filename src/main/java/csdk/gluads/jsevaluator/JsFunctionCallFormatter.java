/*
 * Builds a JavaScript call expression from a function name and Java values, escaping strings so
 * they form valid JS string literals.
 */
package csdk.gluads.jsevaluator;

public class JsFunctionCallFormatter {
    /**
     * Strings become quoted JS literals, null the JS null; other values use toString() unchanged.
     */
    static public String paramToString(Object param) {
        String result = "";
        if (param instanceof String) {
            // Backslashes are doubled first so the backslashes added by the later replacements are
            // not doubled again. For example, a"b becomes "a\"b".
            String escaped = ((String) param)
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
            result = String.format("\"%s\"", escaped);
        } else if (param == null) {
            result = "null";
        } else {
            // If toString throws NumberFormatException, the result stays as the empty string.
            try {
                param.toString();
                result = param.toString();
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Example: toString("f", "x", 2, null) gives f("x", 2, null), and with no params it gives f().
     */
    static public String toString(String function, Object...params) {
        StringBuilder sb = new StringBuilder();
        for(Object param : params) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(paramToString(param));

        }
        return String.format( "%s(%s)", function, sb);
    }
}
