package com.ibm.team.repository.service.mapping.internal;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.URLChangeEvent;

/**
 * REST filters of the server rename service: the stored JPI mappings and the URL changes of the
 * mapping events are written with their values only, not as whole items.
 */
public final class ServerRenameRestServiceFilters {

    /**
     * Only holds the filter classes; no instances.
     */
    private ServerRenameRestServiceFilters() {
    }

    /** A JPI mapping as {jpi, url, mappingEventId}. */
    public static class JPIMappingFilter extends PojoFilter<JPIMapping, ObjectMap> {
        @Override
        public ObjectMap filter(JPIMapping mapping) throws SerializeException {
            ObjectMap result = new ObjectMap();
            result.put("jpi", mapping.getJpi()); //$NON-NLS-1$
            result.put("url", mapping.getUrl()); //$NON-NLS-1$
            // Written as null when the mapping has no mapping event; otherwise as the UUID string.
            result.put("mappingEventId", mapping.getMappingEventId() == null ? null : mapping.getMappingEventId().getUuidValue()); //$NON-NLS-1$
            return result;
        }
    }

    /** A URL change as {oldUrl, newUrl}. */
    public static class URLChangeEventFilter extends PojoFilter<URLChangeEvent, ObjectMap> {
        @Override
        public ObjectMap filter(URLChangeEvent change) throws SerializeException {
            ObjectMap result = new ObjectMap();
            // Only these two values are written; the other fields of the change are left out.
            result.put("oldUrl", change.getOldURL()); //$NON-NLS-1$
            result.put("newUrl", change.getNewURL()); //$NON-NLS-1$
            return result;
        }
    }
}
