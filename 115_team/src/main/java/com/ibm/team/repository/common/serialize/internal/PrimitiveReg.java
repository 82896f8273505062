package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.serialize.IPrimitiveHandler;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The primitive types of the serializers: booleans, strings and numbers (written as themselves)
 * and characters, UUIDs (their text form), dates and timestamps (ISO 8601 in UTC with
 * milliseconds, e.g. "2012-01-01T12:30:45.123Z") and URIs, written as text by their handlers.
 */
public final class PrimitiveReg implements IPrimitiveRegistry {

    public static final PrimitiveReg INSTANCE = new PrimitiveReg();

    private static final IPrimitiveHandler TO_STRING = new IPrimitiveHandler() {
        public String objectToString(Object value) {
            // Characters and URIs are written by their own toString.
            return value == null ? null : value.toString();
        }
    };

    private static final IPrimitiveHandler UUID_HANDLER = new IPrimitiveHandler() {
        public String objectToString(Object value) {
            return value == null ? null : ((UUID) value).getUuidValue();
        }
    };

    private static final IPrimitiveHandler DATE_HANDLER = new IPrimitiveHandler() {
        public String objectToString(Object value) {
            if (value == null) {
                return null;
            }
            // A new formatter is made per call because SimpleDateFormat is not thread-safe and
            // this handler is shared. Locale.US keeps the digits ASCII, and UTC makes the literal
            // 'Z' true: the date at 0 ms becomes "1970-01-01T00:00:00.000Z".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); //$NON-NLS-1$
            format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
            return format.format((Date) value);
        }
    };

    private PrimitiveReg() {
    }

    /**
     * Whether values of the class are written as a single JSON value.
     */
    public static boolean isPrimitive(Class valueClass) {
        // Primitive class objects such as int.class or boolean.class do not match here; only the
        // wrapper classes do.
        return valueClass == Boolean.class || valueClass == String.class || Number.class.isAssignableFrom(valueClass)
                || INSTANCE.getHandler(valueClass) != null;
    }

    public IPrimitiveHandler getHandler(Class valueClass) {
        // Subclasses match too, so java.sql.Timestamp gets the date handler and loses any
        // nanoseconds beyond the millisecond.
        if (valueClass == Character.class || URI.class.isAssignableFrom(valueClass)) {
            return TO_STRING;
        }
        if (UUID.class.isAssignableFrom(valueClass)) {
            return UUID_HANDLER;
        }
        if (Date.class.isAssignableFrom(valueClass)) {
            return DATE_HANDLER;
        }
        // Booleans, strings and numbers also get null; isPrimitive accepts them itself.
        return null;
    }
}
