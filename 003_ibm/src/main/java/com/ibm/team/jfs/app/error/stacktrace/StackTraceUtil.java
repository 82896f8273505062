package com.ibm.team.jfs.app.error.stacktrace;

import java.util.regex.Pattern;

/**
 * Strips Java stack-trace lines from text when the never-serialize property is on; with it off,
 * strings pass through unchanged.
 */
public final class StackTraceUtil {


    public static final String NEVER_SERIALIZE_EXCEPTION_PROPERTY = "com.ibm.team.repository.neverSerializeExceptions"; //$NON-NLS-1$
    public static final String NEVER_SERIALIZE_EXCEPTION_DEFAULT = "true"; //$NON-NLS-1$
    
    private static final Pattern stackTracePatter1=Pattern.compile("(?m)\\s*^[ \\t]*at[ ]+[^\\s(]+\\([^)]*\\)");
    private static final Pattern stackTracePatter2=Pattern.compile("(?m)\\s*^[ \\t]*\\.{3}[ ]+\\d+[ ]+more\\b.*");
    

    /**
     * An unset property counts as "true", so serialization is avoided unless the property is
     * explicitly set to something else.
     */
    public static boolean shouldAvoidSerializingExceptions() {
        return System.getProperty(NEVER_SERIALIZE_EXCEPTION_PROPERTY,
                NEVER_SERIALIZE_EXCEPTION_DEFAULT).equalsIgnoreCase("true"); //$NON-NLS-1$
    }
    
    /**
     * Removal depends on the property read at each call, so changing it at runtime takes effect on
     * the next call.
     */
    public static final String removeStackTrace(String string) {
        if( shouldAvoidSerializingExceptions() ) {
            // Matches lines like "  at a.B.c(B.java:10)" from the "at" through the closing
            // parenthesis.
            string=stackTracePatter1.matcher(string).replaceAll("");
            // Matches lines that start with three dots and a count, such as "... 12 more"; runs
            // after the frame lines are gone.
            string=stackTracePatter2.matcher(string).replaceAll("");
        }
        return string;
    }
}
