/*
 * Declares typed extension values on an item: for each of eight kinds (short, medium and large
 * strings, int, long, boolean, decimal and timestamp) there is a test of whether a key is set as
 * that kind, a getter and a setter, while getExtensionKeys returns the keys as a set of strings.
 */
package com.ibm.team.repository.common;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

/**
 * An item that carries extension values: typed values stored under string keys beside the
 * properties of its model.
 */
public interface IExtensibleItem extends IItem {

    Set<String> getExtensionKeys();

    boolean isStringExtensionSet(String key);

    String getStringExtension(String key);

    void setStringExtension(String key, String value);

    /**
     * Medium and large strings are kinds of their own, apart from plain strings, each with its own
     * set test, getter and setter.
     */
    boolean isMediumStringExtensionSet(String key);

    String getMediumStringExtension(String key);

    void setMediumStringExtension(String key, String value);

    boolean isLargeStringExtensionSet(String key);

    String getLargeStringExtension(String key);

    void setLargeStringExtension(String key, String value);

    boolean isIntExtensionSet(String key);

    Integer getIntExtension(String key);

    void setIntExtension(String key, Integer value);

    boolean isLongExtensionSet(String key);

    Long getLongExtension(String key);

    void setLongExtension(String key, Long value);

    boolean isBooleanExtensionSet(String key);

    Boolean getBooleanExtension(String key);

    void setBooleanExtension(String key, Boolean value);

    boolean isBigDecimalExtensionSet(String key);

    BigDecimal getBigDecimalExtension(String key);

    void setBigDecimalExtension(String key, BigDecimal value);

    boolean isTimestampExtensionSet(String key);

    Timestamp getTimestampExtension(String key);

    void setTimestampExtension(String key, Timestamp value);
}
