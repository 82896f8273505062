package com.ibm.team.repository.servlet;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.transport.internal.services.Request;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adjusts the helpers in the arguments of a remote service call sent by a client whose model has
 * no helper ids: such a client sends the helpers of an item it read from the server without their
 * <code>internalId</code>, and the server would take them for new helpers (and give them new ids).
 * For each item in the arguments that names a stored state (item id and state id), the helpers
 * sent without an id get the id of the stored state's helper at the same place (same feature, same
 * position, same class), nested helpers likewise. Works on the encoded arguments of the
 * {@link Request} (the element form of
 * {@link com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller}), before they
 * are read.
 */
final class HelperParametersFromOldClientsFixer {

    private static final String ECLASS = "eclass"; //$NON-NLS-1$
    private static final String NIL = "nil"; //$NON-NLS-1$

    private HelperParametersFromOldClientsFixer() {
    }

    /**
     * The arguments are changed in place, before they are read.
     */
    static void fixServiceRequest(Request request, IRepositoryItemService itemService) throws TeamRepositoryException {
        for (Element parameter : request.getParameters()) {
            fix(parameter, itemService);
        }
    }

    private static void fix(Element element, IRepositoryItemService itemService) throws TeamRepositoryException {
        EClass eClass = eClassOf(element);
        // Only items, known by their eclass attribute, with at least one helper lacking an id
        // cause a fetch, so arguments whose helpers all carry ids cost no lookup.
        if (eClass != null && RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(eClass) && hasHelperWithoutId(element, eClass)) {
            UUID itemId = uuid(childText(element, RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName()));
            UUID stateId = uuid(childText(element, RepositoryPackage.eINSTANCE.getItemHandle_StateId().getName()));
            // Without both ids there is no stored state to take ids from.
            if (itemId != null && stateId != null) {
                EObject stored = fetch(eClass, itemId, stateId, itemService);
                if (stored != null) {
                    copyIds(element, stored);
                }
            }
        }
        // Children are visited whatever happened above, so items nested deeper in the arguments
        // are fixed too.
        for (Element child : children(element)) {
            fix(child, itemService);
        }
    }

    private static EObject fetch(EClass eClass, UUID itemId, UUID stateId, IRepositoryItemService itemService) throws TeamRepositoryException {
        IItemHandle handle = ItemUtil.createItemHandle(eClass, itemId, stateId);
        try {
            // Auditable items are fetched at the named state.
            if (handle instanceof IAuditableHandle) {
                return (EObject) itemService.fetchState((IAuditableHandle) handle, IRepositoryItemService.COMPLETE);
            }
            return (EObject) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            // nothing stored to take ids from: the item is saved as sent
            return null;
        }
    }

    /** Whether a helper (at any depth) of the encoded object has no id. */
    private static boolean hasHelperWithoutId(Element element, EClass eClass) {
        for (Element featureElement : children(element)) {
            EReference reference = helperReference(eClass, featureElement);
            // A nil value holds no helper. A helper with an id can still hold nested helpers
            // without one, so the search goes on below it.
            if (reference != null && !isNil(featureElement)) {
                if (childText(featureElement, internalIdName()) == null) {
                    return true;
                }
                EClass helperClass = eClassOf(featureElement);
                // Without an eclass attribute the helper is taken to be of the reference's
                // declared type.
                if (hasHelperWithoutId(featureElement, helperClass != null ? helperClass : reference.getEReferenceType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Gives the encoded helpers of the object without an id the ids of the stored object's helpers. */
    private static void copyIds(Element element, EObject stored) {
        EClass eClass = stored.eClass();
        // A many-valued feature repeats its element under one name. seen makes each feature
        // handled once, with all its elements matched by position against the stored list.
        List<EStructuralFeature> seen = new ArrayList<EStructuralFeature>();
        for (Element featureElement : children(element)) {
            EReference reference = helperReference(eClass, featureElement);
            if (reference == null || seen.contains(reference)) {
                continue;
            }
            seen.add(reference);
            List<Element> sent = new ArrayList<Element>();
            for (Element candidate : children(element)) {
                if (reference.getName().equals(localNameOf(candidate))) {
                    sent.add(candidate);
                }
            }
            List<Object> storedHelpers = new ArrayList<Object>();
            Object value = stored.eGet(reference);
            if (reference.isMany()) {
                storedHelpers.addAll((List<?>) value);
            } else {
                storedHelpers.add(value);
            }
            // Pairing stops at the shorter list. Example: 3 helpers sent and 2 stored, so the
            // third keeps no id and is saved as new.
            for (int i = 0; i < sent.size() && i < storedHelpers.size(); i++) {
                Element sentHelper = sent.get(i);
                Object storedHelper = storedHelpers.get(i);
                // A position whose classes differ, whose sent value is nil, or whose stored value
                // is no helper is skipped, so an id never goes to a helper of another class.
                if (isNil(sentHelper) || !(storedHelper instanceof Helper) || ((EObject) storedHelper).eClass() != eClassOf(sentHelper, reference)) {
                    continue;
                }
                UUID id = ((Helper) storedHelper).getInternalId();
                // An id the client sent is kept.
                if (id != null && childText(sentHelper, internalIdName()) == null) {
                    // Made without a namespace, so its local name is the feature name that
                    // childText matches.
                    Element idElement = sentHelper.getOwnerDocument().createElementNS(null, internalIdName());
                    EDataType type = RepositoryPackage.eINSTANCE.getHelper_InternalId().getEAttributeType();
                    idElement.setTextContent(EcoreUtil.convertToString(type, id));
                    sentHelper.appendChild(idElement);
                }
                // Nested helpers are matched too, even below a helper that already had its id.
                copyIds(sentHelper, (EObject) storedHelper);
            }
        }
    }

    /** The containment reference to helpers the element encodes, or null. */
    private static EReference helperReference(EClass eClass, Element featureElement) {
        EStructuralFeature feature = eClass.getEStructuralFeature(localNameOf(featureElement));
        if (feature instanceof EReference && ((EReference) feature).isContainment()
                && RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(((EReference) feature).getEReferenceType())) {
            return (EReference) feature;
        }
        return null;
    }

    private static String internalIdName() {
        return RepositoryPackage.eINSTANCE.getHelper_InternalId().getName();
    }

    private static UUID uuid(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        // Both item and state ids are parsed with the item id's data type.
        EDataType type = RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getEAttributeType();
        return (UUID) EcoreUtil.createFromString(type, text);
    }

    private static EClass eClassOf(Element element, EReference reference) {
        EClass eClass = eClassOf(element);
        return eClass != null ? eClass : reference.getEReferenceType();
    }

    /** The class named by the element's eclass attribute ("nsURI#Name"), or null. */
    private static EClass eClassOf(Element element) {
        if (!element.hasAttribute(ECLASS)) {
            return null;
        }
        String name = element.getAttribute(ECLASS);
        // Example: "nsURI#Name" is split at the last '#', so a '#' inside the URI stays in it. An
        // unregistered package, an unknown name or a non-class classifier gives null.
        int hash = name.lastIndexOf('#');
        EPackage ePackage = hash < 0 ? null : EPackage.Registry.INSTANCE.getEPackage(name.substring(0, hash));
        EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(name.substring(hash + 1));
        return classifier instanceof EClass ? (EClass) classifier : null;
    }

    private static boolean isNil(Element element) {
        // An absent attribute reads as false; only "true", in any case, means nil.
        return Boolean.parseBoolean(element.getAttribute(NIL));
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String localNameOf(Element element) {
        // getLocalName is null for elements made by methods that don't know namespaces; the node
        // name then serves.
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    private static String childText(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName.equals(localNameOf(child))) {
                String text = child.getTextContent();
                // Text is trimmed, and blank text counts as absent.
                return text == null || text.trim().length() == 0 ? null : text.trim();
            }
        }
        return null;
    }
}
