/*
 * Reads one model element of a component's configuration into lookup tables: which types and
 * attributes evolved, which attributes were generalized from which original type, and which model
 * version goes with each component version. initialize reads the uri and version attributes and
 * creates empty tables, processChild fills the tables from the child elements by name, and
 * checkElement requires a uri. The query methods answer only from these tables and the two
 * attributes.
 */
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A <code>model</code> child of a <code>component</code> element:
 * 
 * <pre>
 * &lt;model uri="<i>namespace URI</i>" version="<i>current model version</i>"&gt;
 *    &lt;evolvedType class="<i>instance class name</i>"/&gt;
 *    &lt;evolvedAttribute class="<i>instance type name</i>" name="<i>attribute</i>"/&gt;
 *    &lt;generalizedAttribute type="<i>class name</i>" name="<i>attribute</i>"
 *          originalType="<i>class name</i>" originalNamespace="<i>namespace URI; the model's when not set</i>"/&gt;
 *    &lt;componentVersion version="<i>component configuration version</i>" modelVersion="<i>model version</i>"/&gt;
 * &lt;/model&gt;
 * </pre>
 */
class ModelElementDescriptor extends AbstractElementDescriptor implements IModelElementDescriptor {

    static final String ELEMENT_NAME = "model"; //$NON-NLS-1$
    private static final String ATTR_URI = "uri"; //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
    private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_TYPE = "type"; //$NON-NLS-1$
    private static final String ATTR_ORIGINAL_TYPE = "originalType"; //$NON-NLS-1$
    private static final String ATTR_ORIGINAL_NAMESPACE = "originalNamespace"; //$NON-NLS-1$
    private static final String ATTR_MODEL_VERSION = "modelVersion"; //$NON-NLS-1$
    private static final String EVOLVED_TYPE = "evolvedType"; //$NON-NLS-1$
    private static final String EVOLVED_ATTRIBUTE = "evolvedAttribute"; //$NON-NLS-1$
    private static final String GENERALIZED_ATTRIBUTE = "generalizedAttribute"; //$NON-NLS-1$
    private static final String COMPONENT_VERSION = "componentVersion"; //$NON-NLS-1$

    private String uri;
    private String version;
    private Set<String> evolvedTypes;
    private Set<String> evolvedAttributes;
    /**
     * Maps "type#attribute" to a pair of the original type name and its namespace URI.
     */
    private Map<String, String[]> generalizedAttributes;
    /**
     * Pairs of component version and model version, kept in the order the children appear.
     */
    private List<String[]> componentVersions;

    ModelElementDescriptor(IConfigurationElement element) {
        super(element, ELEMENT_NAME);
    }

    /**
     * The tables and uri are set before super.initialize() because processChild adds to the tables
     * and uses uri as the default namespace of generalized attributes.
     */
    @Override
    protected void initialize() {
        evolvedTypes = new HashSet<String>();
        evolvedAttributes = new HashSet<String>();
        generalizedAttributes = new HashMap<String, String[]>();
        componentVersions = new ArrayList<String[]>();
        uri = getAttribute(ATTR_URI);
        version = getAttribute(ATTR_VERSION);
        super.initialize();
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        if (EVOLVED_TYPE.equals(name)) {
            evolvedTypes.add(child.getAttribute(ATTR_CLASS));
        } else if (EVOLVED_ATTRIBUTE.equals(name)) {
            // Evolved attributes are stored under the class#name key so hasAttributeEvolved can
            // look them up with one set query.
            evolvedAttributes.add(attributeKey(child.getAttribute(ATTR_CLASS), child.getAttribute(ATTR_NAME)));
        } else if (GENERALIZED_ATTRIBUTE.equals(name)) {
            // When originalNamespace is absent, the model's own uri is stored instead, so the
            // pair's second entry is the model namespace.
            String namespace = child.getAttribute(ATTR_ORIGINAL_NAMESPACE);
            generalizedAttributes.put(attributeKey(child.getAttribute(ATTR_TYPE), child.getAttribute(ATTR_NAME)),
                    new String[] { child.getAttribute(ATTR_ORIGINAL_TYPE), namespace != null ? namespace : uri });
        } else if (COMPONENT_VERSION.equals(name)) {
            componentVersions.add(new String[] { child.getAttribute(ATTR_VERSION), child.getAttribute(ATTR_MODEL_VERSION) });
        } else {
            super.processChild(child);
        }
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        checkAttributeIsSet(uri, ATTR_URI);
    }

    /**
     * String concatenation turns a missing part into "null", so a child without a name is keyed as
     * "Foo#null" and still matches a lookup with a null name.
     */
    private static String attributeKey(String className, String attributeName) {
        return className + '#' + attributeName;
    }

    public String getUriAttribute() {
        return uri;
    }

    public String getVersionAttribute() {
        return version;
    }

    public boolean hasAttributeEvolved(String className, String attributeName) {
        return evolvedAttributes.contains(attributeKey(className, attributeName));
    }

    public boolean hasTypeEvolved(String className) {
        return evolvedTypes.contains(className);
    }

    /**
     * An exact string match wins at once, the first in list order; otherwise the entry with the
     * highest version that is not above the wanted one, by Version.compareTo, is chosen. If
     * nothing qualifies, the model's version attribute is returned.
     */
    public String getModelVersionForComponentVersion(String componentVersion) {
        Version wanted = parse(componentVersion);
        Version best = null;
        String result = null;
        for (String[] entry : componentVersions) {
            // Entries without a component version can never match and are skipped.
            if (entry[0] == null) {
                continue;
            }
            if (entry[0].equals(componentVersion)) {
                return entry[1];
            }
            Version listed = parse(entry[0]);
            // If the wanted text does not parse, every entry is skipped here, so only an exact
            // match or the fallback can answer.
            if (wanted == null || listed == null || listed.compareTo(wanted) > 0) {
                continue;
            }
            if (best == null || listed.compareTo(best) > 0) {
                best = listed;
                result = entry[1];
            }
        }
        // A chosen entry whose model version is null also falls back to the model's version
        // attribute.
        return result != null ? result : version;
    }

    /**
     * Text that Version rejects with NumberFormatException counts as no version instead of failing
     * the lookup.
     */
    private static Version parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new Version(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null when the attribute was never listed as generalized or its entry has no
     * originalType.
     */
    public IType getNamespaceAndTypeBeforeAttributeWasGeneralized(String typeName, String attributeName) {
        final String[] original = generalizedAttributes.get(attributeKey(typeName, attributeName));
        if (original == null || original[0] == null) {
            return null;
        }
        IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(original[0], original[1]);
        if (itemType != null) {
            return itemType;
        }
        // When the original type is not a registered item type, for example a helper type, a plain
        // IType carrying the stored name and namespace is returned instead.
        return new IType() {
            public String getName() {
                return original[0];
            }

            public String getNamespaceURI() {
                return original[1];
            }
        };
    }

    /**
     * Adds the uri and version attributes to the text the superclass prints.
     */
    @Override
    protected void printOn(StringBuffer buffer) {
        super.printOn(buffer);
        printOn(buffer, ATTR_URI, uri);
        printOn(buffer, ATTR_VERSION, version);
    }
}
