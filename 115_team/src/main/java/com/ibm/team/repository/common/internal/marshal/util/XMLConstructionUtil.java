package com.ibm.team.repository.common.internal.marshal.util;

/**
 * Rules of XML construction.
 */
public final class XMLConstructionUtil {

    private XMLConstructionUtil() {
    }

    /**
     * Whether the text is a valid XML name (XML 1.0): it starts with a letter, "_" or ":" and
     * goes on with letters, digits, ".", "-", "_", ":" or combining characters.
     */
    public static boolean validXMLName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        char first = name.charAt(0);
        // Digits, '.' and '-' may follow but not start a name, so "1a" and "-a" give false.
        if (!(Character.isLetter(first) || first == '_' || first == ':')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            // Combining marks are accepted only after the first character.
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == ':'
                    || Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK)) {
                return false;
            }
        }
        return true;
    }
}
