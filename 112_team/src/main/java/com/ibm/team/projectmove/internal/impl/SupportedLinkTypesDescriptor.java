package com.ibm.team.projectmove.internal.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The supportedLinkTypes element of a source handler: one <code>linkType</code> child per link
 * type, named by its <code>id</code> attribute.
 */
public class SupportedLinkTypesDescriptor {

    private static final String ELEMENT_LINK_TYPE = "linkType"; //$NON-NLS-1$
    private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$

    private final List<String> linkTypes;

    public SupportedLinkTypesDescriptor(IConfigurationElement element) {
        List<String> ids = new ArrayList<String>();
        for (IConfigurationElement child : element.getChildren(ELEMENT_LINK_TYPE)) {
            String id = child.getAttribute(ATTRIBUTE_ID);
            // linkType children without an id are skipped, so the list may be empty; duplicates
            // are kept.
            if (id != null) {
                ids.add(id);
            }
        }
        // Callers get a read-only list in the order the children appear.
        linkTypes = Collections.unmodifiableList(ids);
    }

    public List<String> getLinkTypes() {
        return linkTypes;
    }
}
