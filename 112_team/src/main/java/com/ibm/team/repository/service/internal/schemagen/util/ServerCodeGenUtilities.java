package com.ibm.team.repository.service.internal.schemagen.util;

import java.util.Locale;
import java.util.Set;

/**
 * Makes names generated from the models valid: database names (tables, columns, indexes) that fit
 * the provider's length limit, avoid its reserved words and differ from the names already used,
 * and Java type and package names.
 * <p>
 * A database name keeps letters, digits and '_' (any other character becomes '_', a leading digit
 * gets a leading '_'), is upper case, gets a trailing '_' when it is a reserved word, is cut to the
 * maximum length and, when the name is taken (compared ignoring case), ends in the first free
 * number instead (ITEMS, ITEMS1, ITEMS2, ...). The used names are only read; callers record the
 * names they take.
 */
public class ServerCodeGenUtilities {

    public static final ServerCodeGenUtilities INSTANCE = new ServerCodeGenUtilities();

    private ServerCodeGenUtilities() {
    }

    public String asValidTableName(String name, int maxLength, Set<String> reservedWords, Set<String> usedNames) {
        return asValidDbName(name, "", maxLength, reservedWords, usedNames); //$NON-NLS-1$
    }

    public String asValidColumnName(String name, int maxLength, Set<String> reservedWords, Set<String> usedNames) {
        return asValidDbName(name, "", maxLength, reservedWords, usedNames); //$NON-NLS-1$
    }

    /**
     * A column name made of a prefix and a suffix; when the name is too long the prefix is
     * shortened, so the suffix stays whole.
     */
    public String asValidColumnName(String prefix, String suffix, int maxLength, Set<String> reservedWords,
            Set<String> usedNames) {
        return asValidDbName(prefix, suffix, maxLength, reservedWords, usedNames);
    }

    public String asValidIndexName(String name, int maxLength, Set<String> reservedWords, Set<String> usedNames) {
        return asValidDbName(name, "", maxLength, reservedWords, usedNames); //$NON-NLS-1$
    }

    private String asValidDbName(String prefix, String suffix, int maxLength, Set<String> reservedWords,
            Set<String> usedNames) {
        // Unlike the prefix, the suffix is never given a leading '_'.
        String cleanSuffix = suffix == null ? "" : clean(suffix); //$NON-NLS-1$
        String cleanPrefix = clean(prefix == null ? "" : prefix); //$NON-NLS-1$
        // An empty name or one starting with a digit is not a valid identifier: "2ND" becomes
        // "_2ND" and "" becomes "_".
        if (cleanPrefix.length() == 0 || Character.isDigit(cleanPrefix.charAt(0))) {
            cleanPrefix = '_' + cleanPrefix;
        }
        String name = fit(cleanPrefix, cleanSuffix, maxLength);
        if (contains(reservedWords, name)) {
            // A reserved word gets a trailing '_': "ORDER" becomes "ORDER_", and the prefix is
            // shortened if it no longer fits.
            name = fit(cleanPrefix, cleanSuffix + '_', maxLength);
        }
        // The reserved words are checked again, since cutting to maxLength can produce one.
        if (!contains(usedNames, name) && !contains(reservedWords, name)) {
            return name;
        }
        // The number replaces the '_' added for a reserved word. The loop has no bound and ends
        // once a number is free in both sets.
        for (int i = 1;; i++) {
            // The prefix shrinks as the number grows. With maxLength 6 and "ITEMSTABLE": "ITEMST",
            // then "ITEMS1", ..., "ITEMS9", "ITEM10".
            String candidate = fit(cleanPrefix, cleanSuffix + i, maxLength);
            if (!contains(usedNames, candidate) && !contains(reservedWords, candidate)) {
                return candidate;
            }
        }
    }

    private static String clean(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII letters and digits are kept, so accented letters become '_'. Upper casing
            // uses the English locale so the result does not depend on the server's locale.
            b.append((c < 128 && Character.isLetterOrDigit(c)) || c == '_' ? c : '_');
        }
        return b.toString().toUpperCase(Locale.ENGLISH);
    }

    private static String fit(String prefix, String suffix, int maxLength) {
        // A maxLength of 0 or less means no limit. If the suffix alone is longer than maxLength,
        // the prefix is dropped and the result still exceeds maxLength.
        if (maxLength > 0 && prefix.length() + suffix.length() > maxLength) {
            prefix = prefix.substring(0, Math.max(0, maxLength - suffix.length()));
        }
        return prefix + suffix;
    }

    private static boolean contains(Set<String> names, String name) {
        // A null set counts as empty.
        if (names == null) {
            return false;
        }
        // An exact lookup comes first. The linear scan that follows ignores case, since the sets
        // need not.
        if (names.contains(name)) {
            return true;
        }
        for (String n : names) {
            if (n != null && n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Java type name from the given text: characters that may not appear in an identifier are
     * dropped and the first letter is made upper case ("repository" gives "Repository").
     */
    public String asValidJavaTypeName(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters not allowed at this position are dropped: "my-type" gives "Mytype" and
            // "1abc" gives "Abc".
            if (b.length() == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)) {
                b.append(c);
            }
        }
        if (b.length() > 0) {
            b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
        }
        return b.toString();
    }

    /**
     * A Java package name from the given dotted text: empty segments (such as from a trailing
     * dot) are dropped and characters that may not appear in an identifier become '_'.
     */
    public String asValidJavaPackageName(String name) {
        StringBuilder b = new StringBuilder();
        // "a.b." gives "a.b", and "com.1x" gives "com._x".
        for (String segment : name.split("\\.")) { //$NON-NLS-1$
            if (segment.length() == 0) {
                continue;
            }
            if (b.length() > 0) {
                b.append('.');
            }
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                boolean valid = i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
                b.append(valid ? c : '_');
            }
        }
        return b.toString();
    }
}
