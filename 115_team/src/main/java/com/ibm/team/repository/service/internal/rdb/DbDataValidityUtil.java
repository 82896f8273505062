/*
 * Static range checks for float, double and BigDecimal values. Each check throws
 * IllegalStateException with a formatted message when the value is null, NaN, infinite, or outside
 * the limits held in public static fields. The checks are tested in order and the first match
 * throws. Zero is exempt from the float and double minimum.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.util.NLS;

import java.math.BigDecimal;

/**
 * Some helpers to check whether data from the database is valid in the range of the data type.
 */
public class DbDataValidityUtil {

    /**
     * Message templates whose {0} and {1} placeholders are filled by NLS.bind.
     */
    protected static final String FLOAT_NULL = "float is null";
    protected static final String DOUBLE_NULL = "double is null";
    protected static final String BIG_DECIMAL_NULL = "big decimal is null";

    protected static final String FLOAT_NAN = "float is NaN: {0}";
    protected static final String DOUBLE_NAN = "double is NaN: {0}";
    protected static final String FLOAT_INFINITE = "float is infinite: {0}";
    protected static final String DOUBLE_INFINITE = "double is infinite: {0}";
    protected static final String FLOAT_TOO_SMALL = "float too small: {0} < {1}";
    protected static final String DOUBLE_TOO_SMALL = "double too small: {0} <  {1}";
    protected static final String FLOAT_TOO_BIG = "float too big: {0} < {1}";
    protected static final String DOUBLE_TOO_BIG = "double too big: {0} <  {1}";
    protected static final String BIG_DECIMAL_TOO_BIG = "big decimal too big: {0} <  {1}";

    /**
     * Integer.MAX_VALUE / 2 is 1073741823, plus 1 gives 1073741824, which is 2^30. The long cast
     * keeps the arithmetic in long.
     */
    public static long MAX_LOB_FILE_SIZE = ((long)Integer.MAX_VALUE/2)+1;  // 1GB

    /**
     * These limits are public and non-final, so changing them at runtime changes every later
     * check.
     */
    public static float MIN_DB_REAL = 1.175e-37f;
    public static float MAX_DB_REAL = 3.402e38f;
    public static double  MIN_DB_DOUBLE = 2.225e-307;
    public static double MAX_DB_DOUBLE = 1.79769e308;

    public static int PRECISION = 10;
    public static int SCALE = 2;
    /**
     * checkBigDecimal rejects any magnitude at or above this value.
     */
    public static double MAX_BIG_DECIMAL = 1e+24;


    public static void checkFloat(Float value) {
        if (value == null)
            throw new IllegalStateException(FLOAT_NULL);
        // Double.isNaN receives the float widened to double, which keeps NaN as NaN.
        if (Double.isNaN(value))
            throw new IllegalStateException(NLS.bind(FLOAT_NAN, value));
        else if (Float.isInfinite(value))
            throw new IllegalStateException(NLS.bind(FLOAT_INFINITE, value));
        else if (0.0 + value != 0 && Math.abs(value) < MIN_DB_REAL)
            throw new IllegalStateException(NLS.bind(FLOAT_TOO_SMALL, value, MIN_DB_REAL));
        else if (0.0 + value != 0 && Math.abs(value) > MAX_DB_REAL)
            throw new IllegalStateException(NLS.bind(FLOAT_TOO_BIG, value, MAX_DB_REAL));
    }

    public static void checkDouble(Double value) {
        if (value == null)
            throw new IllegalStateException(DOUBLE_NULL);
        if (Double.isNaN(value))
            throw new IllegalStateException(NLS.bind(DOUBLE_NAN, value));
        else if (Double.isInfinite(value))
            throw new IllegalStateException(NLS.bind(DOUBLE_INFINITE, value));
        else if (value + 0.0 != 0 && Math.abs(value) < MIN_DB_DOUBLE)
            throw new IllegalStateException(NLS.bind(DOUBLE_TOO_SMALL, value, MIN_DB_DOUBLE));
        else if (value + 0.0 != 0 && Math.abs(value) > MAX_DB_DOUBLE)
            throw new IllegalStateException(NLS.bind(DOUBLE_TOO_BIG, value, MAX_DB_DOUBLE));
    }

    public static void checkBigDecimal(BigDecimal bigDecimal) {
        if (bigDecimal == null)
            throw new IllegalStateException(BIG_DECIMAL_NULL);
        // The comparison goes through doubleValue of the absolute value, so negatives are checked
        // by magnitude. For example, -1e24 is rejected and 9.99e23 passes.
        if (bigDecimal.abs().doubleValue() >= MAX_BIG_DECIMAL)
            throw new IllegalStateException(NLS.bind(BIG_DECIMAL_TOO_BIG, bigDecimal, MAX_BIG_DECIMAL));
    }
}
