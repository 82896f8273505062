package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to convert to and from parameter types.  Includes converters for all basic types.  Supports a null value for all
 * parameter types.
 */
public abstract class ParameterConverter {

    /**
     * Logger.
     */
    protected static final Log logger = LogFactory.getLog(ParameterConverter.class);

    /**
     * Returns an object converted from the given string.
     *
     * @param clazz class type
     * @param param parameter to convert
     * @return Object converted type
     */
    public abstract Object convertToObject(Class<?> clazz, String param);

    /**
     * Returns a string, converted from the given parameter.
     *
     * @param clazz    class type
     * @param param parameter to convert
     * @return String converted parameter
     */
    public abstract String convertToString(Class<?> clazz, Object param);

    /**
     * Keyed by Class object, so primitive and wrapper types need separate entries; both map to
     * converters built the same way. A type with no entry here gets no converter.
     */
    private static Map typeMap = new HashMap();
    static {
        // Each factory call builds a new instance, so byte.class and Byte.class hold two distinct
        // but equivalent converters.
        typeMap.put(byte.class, getParameterConverterByte());
        typeMap.put(short.class, getParameterConverterShort());
        typeMap.put(int.class, getParameterConverterInt());
        typeMap.put(long.class, getParameterConverterLong());
        typeMap.put(char.class, getParameterConverterChar());
        typeMap.put(float.class, getParameterConverterFloat());
        typeMap.put(double.class, getParameterConverterDouble());
        typeMap.put(boolean.class, getParameterConverterBoolean());
        typeMap.put(Byte.class, getParameterConverterByte());
        typeMap.put(Short.class, getParameterConverterShort());
        typeMap.put(Integer.class, getParameterConverterInt());
        typeMap.put(Long.class, getParameterConverterLong());
        typeMap.put(Character.class, getParameterConverterChar());
        typeMap.put(Float.class, getParameterConverterFloat());
        typeMap.put(Double.class, getParameterConverterDouble());
        typeMap.put(Boolean.class, getParameterConverterBoolean());
        typeMap.put(String.class, getParameterConverterString());
        typeMap.put(Timestamp.class, getParameterConverterTimestamp());
        typeMap.put(UUID.class, getParameterConverterUUID());
    }

    /**
     * Returns the parameter converter for the given class.
     *
     * @param clazz
     *            class
     * @return ParameterConverter the parameter converter for the given class
     */
    public static ParameterConverter getParameterConverterForClass(Class clazz) {
        // Returns null for any class not registered above, including subclasses of registered
        // types, since lookup is by exact Class identity.
        return (ParameterConverter) typeMap.get(clazz);
    }

    /**
     * Base implementation for a converter that always uses toString() to convert to String.
     */
    protected abstract static class ParameterConverterWithToString extends ParameterConverter {
        /**
         * Null in gives null out, matching the null handling of every convertToObject here, so a
         * null value survives a round trip.
         */
        public String convertToString(Class<?> clazz, Object param) {
            if (param == null) {
                return null;
            }
            return param.toString();
        }
    }

    /**
     * Returns a byte parameter converter.
     *
     * @return ParameterConverter byte parameter converter
     */
    private static ParameterConverter getParameterConverterByte() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Throws NumberFormatException for non-numeric or out-of-range text, e.g. "128"
                // fails for byte because its range ends at 127.
                return Byte.valueOf(param);
            }
        };
    }

    /**
     * Returns a short parameter converter.
     *
     * @return ParameterConverter short parameter converter
     */
    private static ParameterConverter getParameterConverterShort() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Throws NumberFormatException outside -32768..32767 or on non-numeric text.
                return Short.valueOf(param);
            }
        };
    }

    /**
     * Returns an int parameter converter.
     *
     * @return ParameterConverter int parameter converter
     */
    private static ParameterConverter getParameterConverterInt() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Throws NumberFormatException on overflow or on non-numeric text; leading and
                // trailing spaces are not trimmed.
                return Integer.valueOf(param);
            }
        };
    }

    /**
     * Returns a long parameter converter.
     *
     * @return ParameterConverter long parameter converter
     */
    private static ParameterConverter getParameterConverterLong() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Throws NumberFormatException for non-numeric text or values beyond the long
                // range.
                return Long.valueOf(param);
            }
        };
    }

    /**
     * Returns a char parameter converter.
     *
     * @return ParameterConverter char parameter converter
     */
    private static ParameterConverter getParameterConverterChar() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // An empty string has no first character, so it maps to null instead of failing in
                // charAt.
                if (param.length() == 0) {
                    return null;
                }
                // Only the first character is kept; "abc" becomes 'a', so longer strings do not
                // round-trip.
                return Character.valueOf(param.charAt(0));
            }
        };
    }

    /**
     * Returns a float parameter converter.
     *
     * @return ParameterConverter float parameter converter
     */
    private static ParameterConverter getParameterConverterFloat() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Accepts anything Float parsing accepts, including "NaN" and "Infinity"; other
                // text throws NumberFormatException.
                return new Float(param);
            }
        };
    }

    /**
     * Returns a double parameter converter.
     *
     * @return ParameterConverter double parameter converter
     */
    private static ParameterConverter getParameterConverterDouble() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Same parsing rules as the float converter, at double precision.
                return new Double(param);
            }
        };
    }

    /**
     * Returns a boolean parameter converter.
     *
     * @return ParameterConverter boolean parameter converter
     */
    private static ParameterConverter getParameterConverterBoolean() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // Only "true" or "false" in any case are accepted. Boolean.valueOf alone would
                // turn any other text into false, so the check rejects typos instead.
                if (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("false")) {
                    return Boolean.valueOf(param);
                }
                // Thrown without a message, so callers see only the exception type.
                throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Returns a string parameter converter.
     *
     * @return ParameterConverter string parameter converter
     */
    private static ParameterConverter getParameterConverterString() {
        return new ParameterConverterWithToString() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                return param;
            }
        };
    }

    /**
     * Returns a Timestamp parameter converter.
     *
     * @return ParameterConverter Timestamp parameter converter
     */
    private static ParameterConverter getParameterConverterTimestamp() {
        // Extends the base class directly because Timestamp.toString gives a date text that the
        // reverse conversion cannot read; both directions use epoch milliseconds.
        return new ParameterConverter() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                // The text must be a decimal millisecond count, e.g. "1000" gives one second after
                // the epoch; any other text throws NumberFormatException.
                Long longValue = Long.valueOf(param);
                return new Timestamp(longValue.longValue());
            }

            @Override
            public String convertToString(Class<?> clazz, Object param) {
                if (param == null) {
                    return null;
                }
                // getTime keeps only milliseconds, so nanoseconds below a millisecond are lost on
                // a round trip.
                return String.valueOf(((Timestamp) param).getTime());
            }
        };
    }

    /**
     * Returns a UUID parameter converter.
     *
     * @return ParameterConverter UUID parameter converter
     */
    private static ParameterConverter getParameterConverterUUID() {
        return new ParameterConverter() {
            @Override
            public Object convertToObject(Class<?> clazz, String param) {
                if (param == null) {
                    return null;
                }
                return UUID.valueOf(param);
            }

            @Override
            public String convertToString(Class<?> clazz, Object param) {
                if (param == null) {
                    return null;
                }
                // Writes the form that UUID.valueOf reads above, so the two directions agree.
                return ((UUID) param).getUuidValue();
            }
        };
    }
}
