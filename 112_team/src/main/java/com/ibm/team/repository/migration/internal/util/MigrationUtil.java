package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.service.internal.RepositoryInitalizerContext2;
import com.ibm.team.repository.service.internal.property.IRepositoryServicePropertyConstants;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Helpers of repository export and import: the archive layout of items, the items the repository
 * creates itself, the local optimized mode, and what an archive holds that this server's models
 * do not know (unknown items and properties, kept on the migration blackboard).
 * <p>
 * An item state is the archive entry <code>&lt;namespace URI&gt;/&lt;type&gt;/&lt;item id&gt;/&lt;state id&gt;.xml</code>,
 * a deleted item <code>&lt;namespace URI&gt;/&lt;type&gt;/&lt;item id&gt;.deleted</code> (older archives separate
 * with '\').
 */
public class MigrationUtil {

    public static final MigrationUtil INSTANCE = new MigrationUtil();

    private static final String XML_SUFFIX = ".xml"; //$NON-NLS-1$
    private static final String DELETED_SUFFIX = ".deleted"; //$NON-NLS-1$
    private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$
    private static final String ITEM_ID = "itemId"; //$NON-NLS-1$
    private static final String STATE_ID = "stateId"; //$NON-NLS-1$
    private static final String CONTEXT_ID = "contextId"; //$NON-NLS-1$
    private static final String XSI_TYPE = "type"; //$NON-NLS-1$

    /** The items every repository creates for itself: the administrator and guest contributors. */
    private static final Set<String> BUILT_IN_ITEM_IDS = new HashSet<String>();
    static {
        BUILT_IN_ITEM_IDS.add(Contributor.ADMIN_UUID.getUuidValue());
        BUILT_IN_ITEM_IDS.add(Contributor.GUEST_UUID.getUuidValue());
        BUILT_IN_ITEM_IDS.add(ContributorRecord.ADMIN_UUID.getUuidValue());
        BUILT_IN_ITEM_IDS.add(ContributorRecord.GUEST_UUID.getUuidValue());
    }

    protected MigrationUtil() {
    }

    // ---------------------------------------------------------------------------------------------
    // local optimized mode

    /**
     * Turns the local optimized mode on (the services are called locally, with less of the client
     * connection's work) for an export or import.
     * 
     * @return whether it was on before, to give {@link #setLocalOptimized(boolean)} afterwards
     */
    public boolean checkAndSetLocalOptimized() {
        // The read and the set happen under one lock on the properties. Of two concurrent callers,
        // only the first sees the mode as off.
        synchronized (RepositoryServiceProperties.INSTANCE) {
            boolean wasOn = RepositoryServiceProperties.INSTANCE.getBooleanProperty(IRepositoryServicePropertyConstants.LOCAL_OPTIMIZED_ON, false);
            // Always turned on; the earlier value is returned so the caller can restore it.
            setLocalOptimized(true);
            return wasOn;
        }
    }

    public void setLocalOptimized(boolean on) {
        RepositoryServiceProperties.INSTANCE.setProperty(IRepositoryServicePropertyConstants.LOCAL_OPTIMIZED_ON, Boolean.toString(on));
    }

    // ---------------------------------------------------------------------------------------------
    // archive layout

    /**
     * @return the folder of the items of the type in an archive: namespace URI / type name
     */
    public String getItemTypePath(ItemType itemType) {
        // For example, namespace "repo" and type "Contributor" give "repo/Contributor".
        return itemType.getNamespaceURI() + PATH_SEPARATOR + itemType.getName();
    }

    /**
     * The item (and state) an archive entry holds.
     * 
     * @param separator the separator of the archive's paths
     * @throws IllegalArgumentException if the entry is no item entry
     */
    public IDynamicItemHandle parseEntryString(String entryName, String separator) {
        // The separator is quoted, so "\" is taken literally rather than as a regex. Empty
        // segments are dropped, so leading, doubled or trailing separators do not count.
        String[] parts = entryName.split(Pattern.quote(separator));
        List<String> segments = new ArrayList<String>(parts.length);
        for (String each : parts) {
            if (each.length() > 0) {
                segments.add(each);
            }
        }
        int n = segments.size();
        String last = n == 0 ? "" : segments.get(n - 1); //$NON-NLS-1$
        // Segments are counted from the end, so earlier leading segments are ignored. For example,
        // "repo/Contributor/a1.deleted" gives namespace "repo", type "Contributor", item "a1" and
        // no state.
        if (last.endsWith(DELETED_SUFFIX) && n >= 3) {
            String itemId = last.substring(0, last.length() - DELETED_SUFFIX.length());
            return BlackboardFactory.eINSTANCE.createDynamicItemHandle(segments.get(n - 3), segments.get(n - 2), itemId, null);
        }
        // For example, "repo/Contributor/a1/s7.xml" gives item "a1" with state "s7", so at least
        // four segments are needed.
        if (last.endsWith(XML_SUFFIX) && n >= 4) {
            String stateId = last.substring(0, last.length() - XML_SUFFIX.length());
            return BlackboardFactory.eINSTANCE.createDynamicItemHandle(segments.get(n - 4), segments.get(n - 3), segments.get(n - 2), stateId);
        }
        // Reached for any other name, including an empty one or a ".deleted" entry with fewer than
        // three segments.
        throw new IllegalArgumentException("Not an item entry of a repository archive: " + entryName); //$NON-NLS-1$
    }

    /**
     * @return the version of the model of the namespace, as exported with its items
     */
    public String getVersion(String namespaceURI) {
        return ComponentRegistry.INSTANCE.getModelVersion(namespaceURI);
    }

    // ---------------------------------------------------------------------------------------------
    // items the repository creates itself

    /**
     * Items the new repository made when it was initialized (and the built-in contributors) are
     * not imported over.
     */
    public boolean isRepositoryInitializationItem(IDynamicItemHandle handle) {
        // A handle without an item id is never an initialization item.
        return handle.getItemId() != null && isRepositoryInitializationItem(handle.getTypeName(), handle.getItemId().getUuidValue());
    }

    public boolean isRepositoryInitializationItem(String itemType, String itemId) {
        if (itemId == null) {
            return false;
        }
        if (BUILT_IN_ITEM_IDS.contains(itemId)) {
            return true;
        }
        // The items recorded as created while this repository was initialized; none when no record
        // exists.
        Collection<?> created = RepositoryInitalizerContext2.getItemsCreated();
        return created != null && created.contains(itemId);
    }

    // ---------------------------------------------------------------------------------------------
    // unknown content of an archive

    /**
     * The properties of the imported item that its class does not have (kept by the resource when
     * it was read with unknown features recorded).
     * 
     * @return the properties, or null if there were none
     */
    public IUnknownProperties findUnknownProperties(IItem item, XMLResource resource) {
        // The resource keeps, for each object, the content its model does not define. No entry
        // means nothing unknown was read.
        AnyType extension = resource.getEObjectToExtensionMap().get((EObject) item);
        if (extension == null) {
            return null;
        }
        UnknownProperties properties = BlackboardFactory.eINSTANCE.createUnknownProperties();
        properties.setNamespaceURI(item.getItemType().getNamespaceURI());
        properties.setTypeName(item.getItemType().getName());
        fill(properties, extension);
        return properties;
    }

    /**
     * The item of the resource whose type this server does not know, as a dynamic item: its
     * type (from xsi:type), ids and properties.
     * 
     * @param deferred whether the item is imported later, once the server knows more
     * @return the item, or null if the resource holds none
     */
    public IDynamicItem findUnknownItem(XMLResource resource, boolean deferred) {
        // Only the first unknown element found under any root is returned.
        for (EObject root : resource.getContents()) {
            AnyType extension = resource.getEObjectToExtensionMap().get(root);
            if (extension == null) {
                continue;
            }
            for (FeatureMap.Entry entry : extension.getAny()) {
                if (entry.getValue() instanceof AnyType) {
                    return toDynamicItem((AnyType) entry.getValue());
                }
            }
        }
        return null;
    }

    private DynamicItem toDynamicItem(AnyType element) {
        DynamicItem item = BlackboardFactory.eINSTANCE.createDynamicItem();
        Map<String, String> attributes = attributes(element);
        // The type is removed so that it does not also become a string property. For example,
        // "repo:Contributor" gives namespace "repo" and type "Contributor"; without a colon the
        // namespace stays null.
        String type = attributes.remove(XSI_TYPE);
        if (type != null) {
            int colon = type.indexOf(':');
            item.setNamespaceURI(colon < 0 ? null : type.substring(0, colon));
            item.setTypeName(colon < 0 ? type : type.substring(colon + 1));
        }
        // The ids are removed as well, so only the remaining attributes become string properties.
        String itemId = attributes.remove(ITEM_ID);
        if (itemId != null) {
            item.setItemId(UUID.valueOf(itemId));
        }
        String stateId = attributes.remove(STATE_ID);
        if (stateId != null) {
            item.setStateId(UUID.valueOf(stateId));
        }
        String contextId = attributes.remove(CONTEXT_ID);
        if (contextId != null) {
            item.setContextId(UUID.valueOf(contextId));
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            item.setString(attribute.getKey(), attribute.getValue());
        }
        fillElements(item, element);
        return item;
    }

    /**
     * Attributes become string properties; elements with text become string properties, elements
     * that name items (an itemId attribute) references.
     */
    private void fill(DynamicElement target, AnyType extension) {
        for (Map.Entry<String, String> attribute : attributes(extension).entrySet()) {
            target.setString(attribute.getKey(), attribute.getValue());
        }
        fillElements(target, extension);
    }

    private void fillElements(DynamicElement target, AnyType extension) {
        // References are grouped by element name in document order and set after the loop.
        // Repeated elements of the same name therefore end up in one list.
        Map<String, List<IDynamicItemHandle>> references = new LinkedHashMap<String, List<IDynamicItemHandle>>();
        for (FeatureMap.Entry entry : extension.getAny()) {
            String name = entry.getEStructuralFeature().getName();
            Object value = entry.getValue();
            if (value instanceof AnyType) {
                AnyType element = (AnyType) value;
                Map<String, String> attributes = attributes(element);
                // An element with an itemId attribute is a reference; any other element
                // contributes its text as the value.
                if (attributes.containsKey(ITEM_ID)) {
                    List<IDynamicItemHandle> list = references.get(name);
                    if (list == null) {
                        list = new ArrayList<IDynamicItemHandle>();
                        references.put(name, list);
                    }
                    list.add(toHandle(attributes));
                } else {
                    target.setString(name, text(element));
                }
            } else if (value != null) {
                // Simple values are stored as text, and null values are skipped.
                target.setString(name, String.valueOf(value));
            }
        }
        for (Map.Entry<String, List<IDynamicItemHandle>> e : references.entrySet()) {
            target.setDynamicReferencedItems(e.getKey(), e.getValue());
        }
    }

    private DynamicItemHandle toHandle(Map<String, String> attributes) {
        String type = attributes.get(XSI_TYPE);
        String namespace = null;
        String typeName = type;
        // The text before the first colon is the namespace. The state id stays null when the
        // element has none.
        if (type != null && type.indexOf(':') >= 0) {
            namespace = type.substring(0, type.indexOf(':'));
            typeName = type.substring(type.indexOf(':') + 1);
        }
        return BlackboardFactory.eINSTANCE.createDynamicItemHandle(namespace, typeName, attributes.get(ITEM_ID), attributes.get(STATE_ID));
    }

    /**
     * Keyed by feature name in document order; a repeated name keeps the later value.
     */
    private static Map<String, String> attributes(AnyType element) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (FeatureMap.Entry entry : element.getAnyAttribute()) {
            EStructuralFeature feature = entry.getEStructuralFeature();
            result.put(feature.getName(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Only the text parts of mixed content are joined; nested elements are skipped.
     */
    private static String text(AnyType element) {
        StringBuilder b = new StringBuilder();
        for (FeatureMap.Entry entry : element.getMixed()) {
            if (!(entry.getValue() instanceof EObject) && entry.getValue() != null) {
                b.append(entry.getValue());
            }
        }
        return b.toString();
    }
}
