package com.ibm.team.repository.common.util;

/**
 * Binds arguments into message texts with numbered placeholders ({0}, {1}, ...); the work is done
 * by the OSGi runtime's NLS support.
 */
public final class NLS {

    private NLS() {
    }

    /**
     * Returns the message with {0} replaced by the argument.
     */
    public static String bind(String message, Object binding) {
        return org.eclipse.osgi.util.NLS.bind(message, binding);
    }

    /**
     * Returns the message with {0} and {1} replaced by the arguments. Where the second argument is
     * an array (the form <code>bind(message, first, new Object[] {second, third})</code>), its
     * elements are {1}, {2}, ...
     */
    public static String bind(String message, Object binding1, Object binding2) {
        // Any array of objects (a String[] too) is spread: bind(m, a, new Object[] {b, c}) binds
        // a, b, c as {0}, {1}, {2}. Other values, a primitive array included, are bound as one
        // value.
        if (binding2 instanceof Object[]) {
            Object[] others = (Object[]) binding2;
            Object[] all = new Object[others.length + 1];
            all[0] = binding1;
            System.arraycopy(others, 0, all, 1, others.length);
            return org.eclipse.osgi.util.NLS.bind(message, all);
        }
        return org.eclipse.osgi.util.NLS.bind(message, binding1, binding2);
    }

    /**
     * Returns the message with {n} replaced by the n-th argument.
     */
    public static String bind(String message, Object... bindings) {
        return org.eclipse.osgi.util.NLS.bind(message, bindings);
    }

    /**
     * Fills the static String fields of the given class with the messages of the named bundle.
     */
    public static void initializeMessages(String bundleName, Class<?> clazz) {
        org.eclipse.osgi.util.NLS.initializeMessages(bundleName, clazz);
    }
}
