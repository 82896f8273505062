/*
 * Keeps the component descriptors read from the extension point in two maps, one by component id
 * and one by each declared model URI. Both maps are guarded by the componentsById monitor. The
 * reader base class feeds handleExtensionAdded and handleExtensionRemoved. Every lookup goes
 * through ensureStarted, which starts reading lazily only for the shared instance; a registry from
 * getNewComponentRegistry stays empty until its user calls start(). Service versions are found by
 * scanning all components rather than through a map.
 */
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The registry of the repository's components, read from the extension point
 * <code>com.ibm.team.repository.common.components</code>. Each <code>component</code> element
 * names a component (its id, display name and the component configuration whose version it
 * follows), the models it stores and the services it offers:
 * 
 * <pre>
 * &lt;extension point="com.ibm.team.repository.common.components"&gt;
 *    &lt;component id="com.ibm.team.repository" name="Repository" componentConfiguration="com.ibm.team.jazz.foundation"&gt;
 *       &lt;model uri="com.ibm.team.repository" version="..."&gt; (evolution records, see {@link IModelElementDescriptor}) &lt;/model&gt;
 *       &lt;service uri="com.ibm.team.repository.common.IQueryService" version="..."/&gt;
 *    &lt;/component&gt;
 *    &lt;componentConfiguration id="..." version="..." clientCompatibilityVersion="..."/&gt; (see {@link ComponentConfigurationRegistry})
 * &lt;/extension&gt;
 * </pre>
 * 
 * The shared {@link #INSTANCE} starts reading on first use; registries made by
 * {@link #getNewComponentRegistry()} are started and stopped by their user.
 */
public class ComponentRegistry extends ExtensionRegistryReader<IComponentElementDescriptor> implements IComponentRegistry {

    public static final String PLUGIN_ID = "com.ibm.team.repository.common"; //$NON-NLS-1$
    public static final String EXTENSION_POINT_ID = "components"; //$NON-NLS-1$

    /**
     * This is the only instance created with startOnFirstUse set to true; getNewComponentRegistry
     * passes false.
     */
    public static final ComponentRegistry INSTANCE = new ComponentRegistry(true);

    private final boolean startOnFirstUse;
    private final Map<String, IComponentElementDescriptor> componentsById = new LinkedHashMap<String, IComponentElementDescriptor>();
    /**
     * Maps each model URI to the component that declares it, under the componentsById lock. There
     * is no duplicate check here, so a later component declaring the same URI replaces the earlier
     * entry.
     */
    private final Map<String, IComponentElementDescriptor> componentsByModelUri = new LinkedHashMap<String, IComponentElementDescriptor>();

    /**
     * @return a registry of its own, not started: the components as the extension registry has
     *         them now, apart from the shared instance
     */
    public static IComponentRegistry getNewComponentRegistry() {
        return new ComponentRegistry(false);
    }

    private ComponentRegistry(boolean startOnFirstUse) {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
        this.startOnFirstUse = startOnFirstUse;
    }

    /**
     * For registries that are not shared this does nothing, so their lookups see only what was
     * read after the user's start().
     */
    private void ensureStarted() {
        if (startOnFirstUse) {
            start();
        }
    }

    @Override
    protected IComponentElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        if (!ComponentElementDescriptor.ELEMENT_NAME.equals(element.getName())) {
            return null;
        }
        ComponentElementDescriptor descriptor = new ComponentElementDescriptor(element);
        synchronized (componentsById) {
            String id = descriptor.getIdAttribute();
            // A duplicate id throws and names both bundles. The cast holds because every stored
            // value is a ComponentElementDescriptor created in this method.
            if (componentsById.containsKey(id)) {
                throw new IllegalArgumentException(NLS.bind("The component \"{0}\" of bundle \"{1}\" is already defined by bundle \"{2}\"", //$NON-NLS-1$
                        id, descriptor.getBundleSymbolicName(), ((ComponentElementDescriptor) componentsById.get(id)).getBundleSymbolicName()));
            }
            // The id and all of its model URIs are added in one locked block, so readers never see
            // the id without its model entries.
            componentsById.put(id, descriptor);
            for (IModelElementDescriptor model : descriptor.getModelElementDescriptors()) {
                componentsByModelUri.put(model.getUriAttribute(), descriptor);
            }
        }
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
        synchronized (componentsById) {
            // This is an identity check, so another descriptor registered under the same id is not
            // removed.
            if (componentsById.get(descriptor.getIdAttribute()) == descriptor) {
                componentsById.remove(descriptor.getIdAttribute());
            }
            for (IModelElementDescriptor model : descriptor.getModelElementDescriptors()) {
                // URI entries are removed only while they still point at this descriptor, so a URI
                // taken over by a later component keeps its new owner.
                if (componentsByModelUri.get(model.getUriAttribute()) == descriptor) {
                    componentsByModelUri.remove(model.getUriAttribute());
                }
            }
        }
    }

    @Override
    public void addListener(ExtensionRegistryReaderListener<IComponentElementDescriptor> listener) {
        // The shared registry starts reading before the listener is added.
        ensureStarted();
        super.addListener(listener);
    }

    public List<IComponentElementDescriptor> getComponentDescriptors() {
        ensureStarted();
        synchronized (componentsById) {
            // Callers get a snapshot copy in read order and can iterate it without holding the
            // lock.
            return new ArrayList<IComponentElementDescriptor>(componentsById.values());
        }
    }

    public IComponentElementDescriptor getComponentDescriptorForId(String componentId) {
        ensureStarted();
        synchronized (componentsById) {
            return componentsById.get(componentId);
        }
    }

    public IComponentElementDescriptor getComponentDescriptorForModelUri(String modelUri) {
        ensureStarted();
        synchronized (componentsById) {
            // The model-URI map is also read under the componentsById lock.
            return componentsByModelUri.get(modelUri);
        }
    }

    public boolean isComponent(String componentId) {
        return getComponentDescriptorForId(componentId) != null;
    }

    public boolean isValidComponent(String modelUri) {
        return getComponentDescriptorForModelUri(modelUri) != null;
    }

    public String getComponentId(IItemType itemType) {
        // The item type's namespace URI serves as the model URI for the lookup.
        return getComponentId(itemType.getNamespaceURI());
    }

    public String getComponentId(String modelUri) {
        IComponentElementDescriptor descriptor = getComponentDescriptorForModelUri(modelUri);
        return descriptor == null ? null : descriptor.getIdAttribute();
    }

    public String getModelVersion(String modelUri) {
        IComponentElementDescriptor descriptor = getComponentDescriptorForModelUri(modelUri);
        if (descriptor == null) {
            return null;
        }
        // The model lookup cannot return null here, because the component was stored under this
        // URI only for the models it declares. The version itself may still be null.
        return descriptor.getModelElementDescriptor(modelUri).getVersionAttribute();
    }

    public String getServiceVersion(String serviceUri) {
        // Components are scanned in read order and the first one declaring the service wins. For
        // example, if A and B both declare service S, A's version is returned.
        for (IComponentElementDescriptor descriptor : getComponentDescriptors()) {
            for (IServiceElementDescriptor service : descriptor.getServiceElementDescriptors()) {
                if (service.getUriAttribute().equals(serviceUri)) {
                    return service.getVersionAttribute();
                }
            }
        }
        return null;
    }
}
