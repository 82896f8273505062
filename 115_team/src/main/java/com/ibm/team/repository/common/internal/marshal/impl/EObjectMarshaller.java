package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Writes an EObject (an item, with everything it contains) as XMI and reads it back. The object
 * written is a copy, so the given one stays where it is. Objects it refers to that it does not
 * contain (such as item handles) are written after it as further roots of the document and are
 * referred to there, so they come back too. The packages of the objects read must be registered.
 */
public class EObjectMarshaller extends AbstractMarshaller {

    public EObjectMarshaller() {
        super();
    }

    public MarshallerType getMarshallerType() {
        return MarshallerType.EOBJECT_LITERAL;
    }

    public void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset,
            Map<String, String> requestingConfiguration) throws MarshallingException {
        // Anything else, null included, is refused with its class name.
        if (!(object instanceof EObject)) {
            throw new MarshallingException("Only EObjects can be marshalled, not " + (object == null ? null : object.getClass().getName())); //$NON-NLS-1$
        }
        Resource resource = createResource();
        // Copies go into the resource, so the given object keeps its own container and resource.
        resource.getContents().addAll(copyWithReferencedObjects((EObject) object));
        Map<Object, Object> options = getSaveOptions();
        // The XML declaration names the same charset the resource writes the bytes in.
        options.put(XMLResource.OPTION_ENCODING, charsetOrDefault(charset).name());
        try {
            resource.save(out, options);
            out.flush();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    public Object demarshalInputStreamToObject(InputStream in, Charset charset) throws MarshallingException {
        // The charset is not used here; the parser takes the encoding from the document.
        return load(in, getLoadOptions(), createResource());
    }

    /**
     * The resource the objects are written to and read from.
     */
    protected Resource createResource() {
        // The URI only gives the resource an identity for references between its roots; nothing is
        // read from or written to it.
        return new XMIResourceImpl(URI.createURI("marshal.xmi")); //$NON-NLS-1$
    }

    /** The options of writing; a new map each time. */
    protected Map<Object, Object> getSaveOptions() {
        // A new map each time, as the caller adds the encoding to the map it gets.
        return new HashMap<Object, Object>();
    }

    /** The options of reading; a new map each time. */
    protected Map<Object, Object> getLoadOptions() {
        return new HashMap<Object, Object>();
    }

    /**
     * Reads the document into the resource; its first root is the object.
     */
    protected Object load(InputStream in, Map<?, ?> options, Resource resource) throws MarshallingException {
        try {
            resource.load(in, options);
        } catch (IOException e) {
            throw new MarshallingException(e);
        } catch (RuntimeException e) {
            throw new MarshallingException(e);
        }
        // An empty document is an error, never null.
        if (resource.getContents().isEmpty()) {
            throw new MarshallingException("The document holds no object"); //$NON-NLS-1$
        }
        // Only the first root is returned; the further roots are the referenced objects written
        // after it and stay reachable through its references.
        EObject result = resource.getContents().get(0);
        // the objects are detached from the resource, so that they can be used like any other
        resource.getContents().clear();
        return result;
    }

    /**
     * A copy of the object and copies of the objects it refers to without containing them
     * (transitively); the copy of the object comes first.
     */
    static List<EObject> copyWithReferencedObjects(EObject object) {
        // One Copier for every root, so a reference to any object that is also copied ends up
        // pointing at its copy.
        EcoreUtil.Copier copier = new EcoreUtil.Copier();
        List<EObject> roots = new ArrayList<EObject>();
        roots.add(copier.copy(object));
        List<EObject> toVisit = new ArrayList<EObject>();
        toVisit.add(object);
        while (!toVisit.isEmpty()) {
            // Taken from the end, so the walk is depth-first; only the position of the first root
            // is fixed.
            EObject current = toVisit.remove(toVisit.size() - 1);
            // References of everything the object contains are followed, not only the object's
            // own.
            for (EObject content : allContents(current)) {
                for (EReference reference : content.eClass().getEAllReferences()) {
                    // Containment is already inside the copy, container references point back up,
                    // and transient or derived ones are not saved.
                    if (reference.isContainment() || reference.isContainer() || reference.isTransient() || reference.isDerived()
                            || !content.eIsSet(reference)) {
                        continue;
                    }
                    Object value = content.eGet(reference);
                    List<?> targets = reference.isMany() ? (List<?>) value : Collections.singletonList(value);
                    for (Object target : targets) {
                        EObject targetObject = (EObject) target;
                        // copy also records every contained object, so containsKey skips objects
                        // contained in one already copied; each object is copied once and cycles
                        // end.
                        if (targetObject != null && !copier.containsKey(targetObject)) {
                            roots.add(copier.copy(targetObject));
                            toVisit.add(targetObject);
                        }
                    }
                }
            }
        }
        // Only after every copy exists, so references between any two copies are set to the
        // copies.
        copier.copyReferences();
        return roots;
    }

    private static List<EObject> allContents(EObject object) {
        List<EObject> all = new ArrayList<EObject>();
        all.add(object);
        // false: proxies are not resolved while walking the contents.
        for (Iterator<EObject> i = EcoreUtil.getAllProperContents(object, false); i.hasNext();) {
            all.add(i.next());
        }
        return all;
    }
}
