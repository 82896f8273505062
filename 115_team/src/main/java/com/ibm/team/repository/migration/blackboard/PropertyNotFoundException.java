package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when a dynamic element has no property of the requested name.
 */
public class PropertyNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message, so callers get the name without parsing text.
     */
    private final String propertyName;

    public PropertyNotFoundException(String propertyName) {
        super("Property not found: " + propertyName); //$NON-NLS-1$
        this.propertyName = propertyName;
    }

    /**
     * @return the name of the property that was asked for
     */
    public String getPropertyName() {
        return this.propertyName;
    }
}
