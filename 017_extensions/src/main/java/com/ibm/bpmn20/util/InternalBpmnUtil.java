/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.util;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Import;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

/**
 * The references of the model that are kept as QNames: the reference X is stored in the QName
 * attribute XQName, whose namespace is the target namespace of the definitions holding the element
 * and whose local part is the element's id. An element of another document is found through the
 * import of the definitions with that namespace, whose location is the other document.
 */
public class InternalBpmnUtil {

	private InternalBpmnUtil() {
	}

	/**
	 * The references of the class that are kept as QNames, each with the attribute that holds
	 * its QName.
	 */
	public static Map<EReference, EAttribute> getQNamedReferences(EClass eClass) {
		// A LinkedHashMap keeps the references in the order of getEAllReferences. A reference is
		// paired only with the attribute named exactly its name plus "QName" whose type is QName.
		Map<EReference, EAttribute> result = new LinkedHashMap<EReference, EAttribute>();
		for (EReference reference : eClass.getEAllReferences()) {
			for (EAttribute attribute : eClass.getEAllAttributes()) {
				if (attribute.getName().equals(reference.getName() + "QName") //$NON-NLS-1$
						&& attribute.getEAttributeType().getInstanceClass() == QName.class) {
					result.put(reference, attribute);
				}
			}
		}
		return result;
	}

	/**
	 * The definitions that hold the element (or the element itself), or null.
	 */
	public static Definitions getDefinitions(EObject element) {
		// The walk starts at the element itself and climbs the containers. It is null for an
		// element that no definitions contain.
		for (EObject e = element; e != null; e = e.eContainer()) {
			if (e instanceof Definitions) {
				return (Definitions) e;
			}
		}
		return null;
	}

	/**
	 * Whether the import brings in the namespace of the QName (and is of the given type, when one
	 * is given).
	 */
	public static boolean matches(Import imp, String importType, QName qName) {
		// An import without a namespace never matches. A null importType accepts an import of any
		// type.
		if (qName == null || imp.getNamespace() == null || !imp.getNamespace().equals(qName.getNamespaceURI())) {
			return false;
		}
		return importType == null || importType.equals(imp.getImportType());
	}

	/**
	 * The import of the element's definitions that brings in the namespace of the QName, or null.
	 */
	public static Import getMatchingImport(BaseElement element, String importType, QName qName) {
		Definitions definitions = getDefinitions(element);
		if (definitions != null) {
			for (Import imp : definitions.getImport()) {
				if (matches(imp, importType, qName)) {
					return imp;
				}
			}
		}
		return null;
	}

	/**
	 * The element the QName names, seen from the given element: one of its own document when the
	 * namespace is that of its definitions, else one of the document imported for the namespace.
	 * Null when it can't be found.
	 */
	public static EObject resolveQName(BaseElement context, QName qName) {
		Resource resource = context.eResource();
		Definitions definitions = getDefinitions(context);
		String namespace = qName.getNamespaceURI();
		// Definitions without a target namespace count as the empty namespace, so they match a
		// QName whose namespace URI is empty. The qName must not be null.
		if (definitions != null && namespace.equals(definitions.getTargetNamespace() == null ? "" : definitions.getTargetNamespace())) { //$NON-NLS-1$
			// Without a resource, the definitions' contents are searched by id. With one, the
			// local part is looked up as the resource's URI fragment.
			return resource == null ? findById(definitions, qName.getLocalPart()) : resource.getEObject(qName.getLocalPart());
		}
		Import imp = getMatchingImport(context, null, qName);
		// Reaching another document needs a resource set to load it into; without one the answer
		// is null.
		if (imp == null || imp.getLocation() == null || resource == null || resource.getResourceSet() == null) {
			return null;
		}
		URI location = URI.createURI(imp.getLocation());
		// A relative import location is taken relative to this document's URI, matching how
		// getQName stores it.
		if (location.isRelative() && resource.getURI() != null) {
			location = location.resolve(resource.getURI());
		}
		// getResource loads on demand, so a document that fails to load ends as null, not as an
		// exception.
		try {
			Resource other = resource.getResourceSet().getResource(location, true);
			return other == null ? null : other.getEObject(qName.getLocalPart());
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The QName that names the target seen from the given element. When the target is in another
	 * document, the context's definitions get an import of the target's namespace if they have
	 * none.
	 */
	public static QName getQName(BaseElement context, EObject target) {
		Definitions targetDefinitions = getDefinitions(target);
		// A target outside any definitions, or in definitions without a target namespace, gets the
		// empty namespace.
		String namespace = targetDefinitions == null || targetDefinitions.getTargetNamespace() == null ? "" : targetDefinitions.getTargetNamespace(); //$NON-NLS-1$
		String id = EcoreUtil.getID(target);
		QName qName = XMLTypeFactory.eINSTANCE.createQName(namespace, id);
		Definitions definitions = getDefinitions(context);
		Resource targetResource = target.eResource();
		// An import is added only for a target in other definitions that lie in a resource, and
		// only if no import of any type matches yet. Repeated calls therefore add no duplicate.
		if (definitions != null && targetDefinitions != definitions && targetResource != null
				&& getMatchingImport(context, null, qName) == null) {
			URI location = targetResource.getURI();
			Resource resource = context.eResource();
			// Against an absolute context URI the location is stored relative, and resolveQName
			// resolves it back.
			if (resource != null && resource.getURI() != null && !resource.getURI().isRelative()) {
				location = location.deresolve(resource.getURI());
			}
			Import imp = Bpmn20Factory.eINSTANCE.createImport();
			imp.setNamespace(namespace);
			imp.setLocation(location.toString());
			// This changes the context's definitions as a side effect of asking for a name.
			definitions.getImport().add(imp);
		}
		return qName;
	}

	/**
	 * Every content element is visited in tree order, and the first with the id wins.
	 */
	private static EObject findById(EObject root, String id) {
		for (java.util.Iterator<EObject> i = root.eAllContents(); i.hasNext();) {
			EObject e = i.next();
			if (id.equals(EcoreUtil.getID(e))) {
				return e;
			}
		}
		return null;
	}
}
