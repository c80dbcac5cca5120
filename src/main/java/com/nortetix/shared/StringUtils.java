package com.nortetix.shared;

public class StringUtils {
    /**
     * The line separator used in generated text.
     */
    public static final String CR = System.getProperty("line.separator");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Appends the text to sb with the five XML special characters escaped as entities; nothing
     * for null.
     */
    public static void escapeXMLString(String s, StringBuilder sb) {
        if (s == null)
            return;
        for (int n = 0; n < s.length(); n++) {
            char c = s.charAt(n);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
    }

    /**
     * Turns a camel-case property name into words for display: "firstName" becomes "First Name".
     */
    public static String beautifyAttributeName(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int n = 0; n < name.length(); n++) {
            char c = name.charAt(n);
            if (n == 0) {
                c = Character.toUpperCase(c);
            } else if (Character.isUpperCase(c) && Character.isLowerCase(name.charAt(n - 1))) {
                sb.append(' ');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
