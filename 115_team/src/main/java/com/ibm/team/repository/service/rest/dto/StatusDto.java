package com.ibm.team.repository.service.rest.dto;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.serializer.SerializeException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * REST filter writing an {@link IStatus} (and the children of a multi-status) as a plain object:
 * severity (OK, INFO, WARNING, ERROR, CANCEL), code, plugin, message, the exception's text when
 * there is one, and children.
 */
public class StatusDto extends PojoFilter<IStatus, ObjectMap> {

    @Override
    public ObjectMap filter(IStatus status) throws SerializeException {
        ObjectMap result = new ObjectMap();
        result.put("severity", severityName(status.getSeverity())); //$NON-NLS-1$
        result.put("code", Integer.valueOf(status.getCode())); //$NON-NLS-1$
        result.put("plugin", status.getPlugin()); //$NON-NLS-1$
        result.put("message", status.getMessage()); //$NON-NLS-1$
        // The exception is written only as its toString text, and the key is left out entirely
        // when there is none.
        if (status.getException() != null) {
            result.put("exception", status.getException().toString()); //$NON-NLS-1$
        }
        // A multi-status recurses into each child, so nested children appear as nested "children"
        // lists to any depth.
        if (status.isMultiStatus()) {
            List<ObjectMap> children = new ArrayList<ObjectMap>();
            for (IStatus child : status.getChildren()) {
                children.add(filter(child));
            }
            result.put("children", children); //$NON-NLS-1$
        }
        return result;
    }

    private static String severityName(int severity) {
        switch (severity) {
        case IStatus.OK:
            return "OK"; //$NON-NLS-1$
        case IStatus.INFO:
            return "INFO"; //$NON-NLS-1$
        case IStatus.WARNING:
            return "WARNING"; //$NON-NLS-1$
        case IStatus.ERROR:
            return "ERROR"; //$NON-NLS-1$
        case IStatus.CANCEL:
            return "CANCEL"; //$NON-NLS-1$
        default:
            // Eclipse severities are bit flags (OK 0, INFO 1, WARNING 2, ERROR 4, CANCEL 8), so a
            // combined value such as 6 falls through here and is written as "6".
            return Integer.toString(severity);
        }
    }
}
