package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * Writes EObjects as XML documents of a repository export (EMF XML resources, with type
 * information so that objects of subclasses come back as such) and reads them back. The export
 * options given (XMLResource save options by name) are used for writing.
 */
public class EObjectMigrationMarshaller extends EObjectMarshaller {

    private final Map<Object, Object> exportOptions;

    public EObjectMigrationMarshaller() {
        this(null);
    }

    public EObjectMigrationMarshaller(Map exportOptions) {
        // A copy of the given options, so later changes to the caller's map have no effect.
        this.exportOptions = new HashMap<Object, Object>();
        // Put first, so the given options may switch type information off.
        this.exportOptions.put(XMLResource.OPTION_SAVE_TYPE_INFORMATION, Boolean.TRUE);
        if (exportOptions != null) {
            for (Object entry : exportOptions.entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                this.exportOptions.put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public MarshallerType getMarshallerType() {
        return MarshallerType.MIGRATION_LITERAL;
    }

    @Override
    protected Resource createResource() {
        // Plain XML instead of XMI.
        return new XMLResourceImpl(URI.createURI("migration.xml")); //$NON-NLS-1$
    }

    @Override
    protected Map<Object, Object> getSaveOptions() {
        // A copy each time, as the caller adds the encoding to the map it gets.
        return new HashMap<Object, Object>(exportOptions);
    }

    /**
     * Reads a document into the given resource with the given load options; returns its first
     * object.
     */
    public Object demarshalInputStreamToObject(InputStream in, Map loadOptions, XMLResourceImpl resource)
            throws MarshallingException {
        // The given resource receives the document; load clears its contents afterwards, so the
        // objects come back detached.
        return load(in, loadOptions == null ? getLoadOptions() : loadOptions, resource);
    }
}
