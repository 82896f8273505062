package com.ibm.team.repository.migration.internal.util;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * The resource an exported item is read into during a migration or consolidation. It keeps what
 * the current model does not know (properties and items of other model versions) in its extension
 * map, where {@link MigrationUtil} finds the unknown properties, and reads and writes UTF-8.
 */
public class MigrationXMLResourceImpl extends XMLResourceImpl {

    public MigrationXMLResourceImpl() {
        super();
        // Unknown features are recorded in the extension map for MigrationUtil. Set as a default
        // load option, so every load gets it.
        getDefaultLoadOptions().put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
        setEncoding("UTF-8"); //$NON-NLS-1$
    }
}
