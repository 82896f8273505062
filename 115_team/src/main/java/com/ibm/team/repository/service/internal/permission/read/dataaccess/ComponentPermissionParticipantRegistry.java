/*
 * Keeps one lazily started participant descriptor per component id, built from the extension
 * elements the reader base class hands in. Adding an element validates it and records its
 * extensionService child under the componentId, returning that id as the entry's key. Removing
 * drops the descriptor and stops it if it was started. A lookup starts the descriptor on first
 * request, so a participant's code only runs once some caller asks for its component.
 */
package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentPermissionParticipant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The permission participants of the components whose item types are APPLICATION_MANAGED, from the
 * extension point <code>com.ibm.team.repository.service.componentPermissionParticipants</code> (id
 * chosen here; no schema exists in the parts): an element <code>componentPermissionParticipant</code>
 * with the attribute <code>componentId</code> and one <code>extensionService</code> child that
 * provides the {@link IComponentPermissionParticipant}. A later participant of a component replaces
 * an earlier one.
 */
public class ComponentPermissionParticipantRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "componentPermissionParticipants"; //$NON-NLS-1$
    private static final String ELEMENT_PARTICIPANT = "componentPermissionParticipant"; //$NON-NLS-1$
    private static final String ATTRIBUTE_COMPONENT_ID = "componentId"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final ComponentPermissionParticipantRegistry INSTANCE = new ComponentPermissionParticipantRegistry();

    private static final Log LOGGER = LogFactory.getLog(ComponentPermissionParticipantRegistry.class);

    /**
     * A concurrent map lets lookups run while extensions are added or removed; the values are
     * descriptors, not started participants.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IComponentPermissionParticipant>> participants =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IComponentPermissionParticipant>>();

    public ComponentPermissionParticipantRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        // Elements with other names are skipped, and returning null records nothing for them.
        if (!ELEMENT_PARTICIPANT.equals(element.getName())) {
            return null;
        }
        String componentId = element.getAttribute(ATTRIBUTE_COMPONENT_ID);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // An element with no componentId, or with zero or two extensionService children, is logged
        // and not registered.
        if (componentId == null || children.length != 1) {
            LOGGER.error(NLS.bind("The permission participant of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_COMPONENT_ID, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // Putting under an existing componentId replaces the earlier descriptor, so the last
        // participant added for a component wins.
        participants.put(componentId, new ExtensionServiceElementDescriptor<IComponentPermissionParticipant>(children[0], IComponentPermissionParticipant.class));
        return componentId;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String componentId) throws Exception {
        ExtensionServiceElementDescriptor<IComponentPermissionParticipant> descriptor = participants.remove(componentId);
        if (descriptor != null) {
            // Locking on the descriptor is the same lock the lookup holds while it checks and
            // starts it, so a stop cannot interleave with a start.
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the permission participant of the component, or null if it has none (or it cannot be
     *         started)
     */
    public IComponentPermissionParticipant getPermissionParticipantByComponent(String componentId) {
        ExtensionServiceElementDescriptor<IComponentPermissionParticipant> descriptor = participants.get(componentId);
        if (descriptor == null) {
            return null;
        }
        try {
            // Checking and starting under the descriptor's lock means concurrent first callers
            // start the descriptor once.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            // The implementation is read outside the lock, after the descriptor has been started.
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            // A failed start is logged and the caller gets null, the same as for a component with
            // no participant.
            LOGGER.error(NLS.bind("The permission participant of {0} could not be started", componentId), e); //$NON-NLS-1$
            return null;
        }
    }
}
