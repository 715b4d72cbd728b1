package com.ixnovia.util;

/**
 * String form of the JDK native2ascii tool: characters above 0x7f become backslash-u escapes
 * with four hex digits, and the reverse turns such escapes back into characters.
 */
public class Native2Ascii {

    private Native2Ascii() {
    }

    public static String native2ascii(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character outside the Basic Multilingual Plane is escaped as two surrogates, each
            // in its own escape.
            if (c > 0x7f) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Pads to four digits, e.g. 'é' (0xe9) becomes backslash-u followed by "00e9".
                for (int j = hex.length(); j < 4; j++)
                    sb.append('0');
                sb.append(hex);
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * As in Java source, a backslash escaped by another backslash does not start an escape,
     * and a backslash-u not followed by four hex digits is left as it is.
     */
    public static String ascii2native(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        int backslashes = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An escape needs six characters: the backslash, the 'u' and four hex digits.
            if (c == '\\' && backslashes % 2 == 0 && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                int code = 0;
                int j = i + 2;
                // Stops at the first character that is not a hex digit, and the escape is then
                // copied as it is.
                for (; j < i + 6 && Character.digit(text.charAt(j), 16) >= 0; j++)
                    code = code * 16 + Character.digit(text.charAt(j), 16);
                if (j == i + 6) {
                    sb.append((char) code);
                    i += 5;
                    // A decoded character ends any run of backslashes, so a backslash after it
                    // starts a new run.
                    backslashes = 0;
                    continue;
                }
            }
            // Counts consecutive backslashes. With an odd count before it, the next backslash is
            // itself escaped and cannot start an escape.
            backslashes = c == '\\' ? backslashes + 1 : 0;
            sb.append(c);
        }
        return sb.toString();
    }
}
