package com.ibm.team.repository.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The checked exception that the repository service and its callers throw when an operation on
 * the repository fails.
 */
public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization of the exception drops this value.
     */
    private transient Object data;

    /**
     * Also transient, so Java serialization drops this map despite its name. It stays null until
     * the first put.
     */
    private transient Map<String, Object> serializableData;

    public TeamRepositoryException() {
        super();
    }

    public TeamRepositoryException(String message) {
        super(message);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeamRepositoryException(Throwable cause) {
        super(cause);
    }

    /**
     * The object the failure concerns (an item, a handle, the arguments of a call), or
     * <code>null</code>.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Further data of the failure, by name, that is sent to the client with the exception
     * (model objects among it are serialized).
     */
    public Map<String, ?> getSerializableData() {
        // Returns a read-only view, or an empty map when nothing was put. No map is created just
        // to read.
        return serializableData == null ? Collections.<String, Object> emptyMap() : Collections.unmodifiableMap(serializableData);
    }

    /**
     * Adds (or replaces) a named piece of data sent with the exception.
     */
    public void putSerializableData(String name, Object value) {
        if (serializableData == null) {
            // Created lazily. LinkedHashMap keeps entries in the order they were first put.
            serializableData = new LinkedHashMap<String, Object>();
        }
        // A repeated name replaces the value but keeps its first position.
        serializableData.put(name, value);
    }
}
