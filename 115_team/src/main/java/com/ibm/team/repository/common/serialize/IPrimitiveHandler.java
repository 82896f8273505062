package com.ibm.team.repository.common.serialize;

/**
 * Writes values of a primitive type (one that is serialized as a single string, such as a UUID
 * or a timestamp) as text.
 */
public interface IPrimitiveHandler {

    /**
     * Returns the text form of the value; the shown handlers return null for null.
     */
    String objectToString(Object value);
}
