package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;

/**
 * A second stream was asked for in a component whose project area allows only one stream per
 * component.
 */
public class MultipleStreamsPerComponentNotSupportedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public MultipleStreamsPerComponentNotSupportedException(Component component) {
        super("The component " + component.getName() + " (" + component.getItemId() //$NON-NLS-1$ //$NON-NLS-2$
            + ") supports only one stream"); //$NON-NLS-1$
        // The component is attached as data so handlers can get it back. It must be non-null,
        // because the message reads it.
        setData(component);
    }
}
