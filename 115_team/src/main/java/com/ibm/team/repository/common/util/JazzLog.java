/*
 * Wraps a Commons Logging log and forwards each call to it, checking the level first so message
 * text is built only when it will be written. Every call ends in the varargs level methods. These
 * fill numbered placeholders through NLS.bind and take the first Throwable among the arguments, or
 * else a Throwable message, as the cause. The Msg and single-argument overloads only repackage
 * their arguments for those methods.
 */
package com.ibm.team.repository.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A logger over Commons Logging. Messages may hold numbered placeholders ({0}, {1}, ...) that the
 * arguments fill; a Throwable among the arguments is logged as the cause. A JazzLog is itself a
 * Commons Logging log, so it can be handed to code that logs through that interface.
 */
public final class JazzLog implements Log {

    /**
     * The wrapped Commons Logging log; every level check and write goes to it.
     */
    private final Log log;

    private JazzLog(Log log) {
        this.log = log;
    }

    public static JazzLog getLog(String name) {
        return new JazzLog(LogFactory.getLog(name));
    }

    public static JazzLog getLog(Class<?> clazz) {
        return new JazzLog(LogFactory.getLog(clazz));
    }

    /** Returns the logger named by the prefix and the class's name. */
    public static JazzLog getLog(String prefix, Class<?> clazz) {
        // For example, prefix "perf" and class a.B give the logger name "perf.a.B".
        return new JazzLog(LogFactory.getLog(prefix + '.' + clazz.getName()));
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }

    /**
     * Returns the first Throwable among the arguments, so with two only the earlier one is logged
     * as the cause; null when there is none.
     */
    private static Throwable cause(Object[] args) {
        for (Object a : args) {
            if (a instanceof Throwable) {
                return (Throwable) a;
            }
        }
        return null;
    }

    private static String text(Object message, Object[] args) {
        // A Throwable passed alone as the message is logged by its own message text, which is the
        // string "null" when it has none.
        if (message instanceof Throwable && args.length == 0) {
            return String.valueOf(((Throwable) message).getMessage());
        }
        String m = String.valueOf(message);
        if (args.length == 0) {
            return m;
        }
        // Throwables are dropped from the placeholder values, so in warn("x {0}", e, 5), with e a
        // Throwable, {0} is filled by 5 and e becomes the cause.
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        for (Object a : args) {
            if (!(a instanceof Throwable)) {
                values.add(a);
            }
        }
        // When every argument was a Throwable, the message is left as it is, with no binding.
        return values.isEmpty() ? m : NLS.bind(m, values.toArray());
    }

    /**
     * With no Throwable argument, a Throwable message doubles as the cause, so error(e) logs e's
     * message text with e's stack.
     */
    private static Throwable cause(Object message, Object[] args) {
        Throwable t = cause(args);
        return t == null && message instanceof Throwable ? (Throwable) message : t;
    }

    public void trace(Object message, Object... args) {
        if (log.isTraceEnabled()) log.trace(text(message, args), cause(message, args));
    }

    public void debug(Object message, Object... args) {
        if (log.isDebugEnabled()) log.debug(text(message, args), cause(message, args));
    }

    public void info(Object message, Object... args) {
        if (log.isInfoEnabled()) log.info(text(message, args), cause(message, args));
    }

    public void warn(Object message, Object... args) {
        if (log.isWarnEnabled()) log.warn(text(message, args), cause(message, args));
    }

    public void error(Object message, Object... args) {
        if (log.isErrorEnabled()) log.error(text(message, args), cause(message, args));
    }

    public void fatal(Object message, Object... args) {
        if (log.isFatalEnabled()) log.fatal(text(message, args), cause(message, args));
    }

    /**
     * The array is passed on as the varargs array itself, so its elements are the arguments rather
     * than one nested array.
     */
    public void traceMsg(String message, Object... args) {
        trace(message, args);
    }

    public void debugMsg(String message, Object... args) {
        debug(message, args);
    }

    public void infoMsg(String message, Object... args) {
        info(message, args);
    }

    public void warnMsg(String message, Object... args) {
        warn(message, args);
    }

    public void errorMsg(String message, Object... args) {
        error(message, args);
    }

    public void trace(Object message) {
        trace(message, new Object[0]);
    }

    /**
     * The lone Throwable becomes the cause and is left out of the placeholder values, so the
     * message text stays unformatted.
     */
    public void trace(Object message, Throwable t) {
        trace(message, new Object[] { t });
    }

    public void debug(Object message) {
        debug(message, new Object[0]);
    }

    public void debug(Object message, Throwable t) {
        debug(message, new Object[] { t });
    }

    public void info(Object message) {
        info(message, new Object[0]);
    }

    public void info(Object message, Throwable t) {
        info(message, new Object[] { t });
    }

    public void warn(Object message) {
        warn(message, new Object[0]);
    }

    public void warn(Object message, Throwable t) {
        warn(message, new Object[] { t });
    }

    public void error(Object message) {
        error(message, new Object[0]);
    }

    public void error(Object message, Throwable t) {
        error(message, new Object[] { t });
    }

    public void fatal(Object message) {
        fatal(message, new Object[0]);
    }

    public void fatal(Object message, Throwable t) {
        fatal(message, new Object[] { t });
    }
}
