/*
 * Holds a single registry that gathers projectMoveHandler extensions and serves their source,
 * target and data handlers by component ID, and source handlers by link type. handleExtensionAdded
 * builds each descriptor, maps it by componentId and starts its handlers. handleExtensionRemoved
 * unmaps the descriptor and stops its handlers. The first lookup builds the per-kind handler maps
 * and the link-type map from the descriptors present at that moment. From then on the maps are
 * cached and are not rebuilt.
 */
package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveTargetHandler;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectMoveHandlerRegistry extends ExtensionRegistryReader<IProjectMoveHandlerDescriptor>  {

    private static final String NLS_ILLEGAL_EXTENSION_DETECTED = "ItemMigrationHandlerRegistry.IllegalExtensionDetected"; //$NON-NLS-1$
    /* Plug-in that declares the extension point */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service";
    private static final String PROJECT_MOVE_HANDLER_EXTENSION_POINT = "projectMoveHandler"; //$NON-NLS-1$

    /* The singleton instance. */
    public static final ProjectMoveHandlerRegistry INSTANCE = new ProjectMoveHandlerRegistry();

    /* The logger instance. */
    private static final Log LOGGER = LogFactory.getLog(ProjectMoveHandlerRegistry.class);

    /* The source, target, and data handlers are defined together in a Project Move handler 
     * extension point.  The descriptors for the three types of element are attached to the
     * Project Move handler element descriptor, which is keyed on the component ID that the
     * handler is associated with.
     */
    private Map<String, IProjectMoveHandlerDescriptor> projectMoveHandlerDescriptorByComponentId;
    /**
     * These four maps stay null until initializeProjectMoveHandlers runs, and all four are created
     * together. A null check on any one of them therefore triggers a full rebuild.
     */
    private Map<String, IProjectMoveSourceHandler> sourceHandlerByComponentId;
    private Map<String, IProjectMoveTargetHandler> targetHandlerByComponentId;
    private Map<String, IProjectMoveDataHandler> dataHandlerByComponentId;
    private Map<String, IProjectMoveSourceHandler> linkHandlerByLinkType;

    public ProjectMoveHandlerRegistry() {
        super(PLUGIN_ID, PROJECT_MOVE_HANDLER_EXTENSION_POINT);
        setProjectMoveHandlerDescriptorsByComponentId(new HashMap<String, IProjectMoveHandlerDescriptor>(20));
    }

    /**
     * A descriptor that fails construction with IllegalArgumentException is logged and skipped.
     * The descriptor is mapped before its handlers are started. A start failure is logged and null
     * is returned, but the map entry is left in place. For a duplicate componentId, the later
     * extension replaces the earlier one in the map.
     */
    @Override
    protected IProjectMoveHandlerDescriptor handleExtensionAdded(IConfigurationElement element) {
        IProjectMoveHandlerDescriptor descriptor = null;
        try {
            descriptor = new ProjectMoveHandlerDescriptor(element);
        } catch (IllegalArgumentException e) {
            String message = Messages.getServerString(NLS_ILLEGAL_EXTENSION_DETECTED);
            LOGGER.error(message);
            return null;
        }
        String componentId = descriptor.getComponentIdAttribute();
        if (componentId != null) {
            Map<String, IProjectMoveHandlerDescriptor> projectMoveHandlerDescriptorMap = getProjectMoveHandlerDescriptorsByComponentId();
            synchronized (projectMoveHandlerDescriptorMap) {
                projectMoveHandlerDescriptorMap.put(componentId, descriptor);
            }
        }
        try {
            descriptor.startProjectMoveHandlers();
            return descriptor;
        } catch (Exception exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
        return null;
    }

    // Removes the descriptor registered for the component and stops its handlers.
    protected void handleExtensionRemoved(IConfigurationElement element, IProjectMoveHandlerDescriptor descriptor) throws Exception {
        // Removal only affects the descriptor map. Handler maps that were already built keep the
        // removed component's handler instances.
        String componentId = descriptor.getComponentIdAttribute();
        if (componentId != null) {
            projectMoveHandlerDescriptorByComponentId.remove(componentId);
        }
        try {
            descriptor.stopProjectMoveHandlers();
        } catch (Exception exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
    }

    private Map<String, IProjectMoveHandlerDescriptor> getProjectMoveHandlerDescriptorsByComponentId() {
        return projectMoveHandlerDescriptorByComponentId;
    }

    private void setProjectMoveHandlerDescriptorsByComponentId(Map<String, IProjectMoveHandlerDescriptor> projectMoveHandlerDescriptors) {
        projectMoveHandlerDescriptorByComponentId = projectMoveHandlerDescriptors;
    }

    /**
     * Builds the handler caches from the descriptor map, walking it in HashMap order. If two
     * components declare the same link type, the one processed last wins, and that order is not
     * specified. Extensions added after this runs never reach the handler maps, because the maps
     * are non-null from then on.
     */
    private void initializeProjectMoveHandlers() {
        sourceHandlerByComponentId = new HashMap<String, IProjectMoveSourceHandler>(20);
        targetHandlerByComponentId = new HashMap<String, IProjectMoveTargetHandler>(20);
        dataHandlerByComponentId = new HashMap<String, IProjectMoveDataHandler>(20);
        linkHandlerByLinkType = new HashMap<String, IProjectMoveSourceHandler>(10);
        Map<String, IProjectMoveHandlerDescriptor> descriptors = getProjectMoveHandlerDescriptorsByComponentId();
        Set<String> componentIds = descriptors.keySet();
        for (String componentId : componentIds) {
            IProjectMoveHandlerDescriptor descriptor = descriptors.get(componentId);
            processProjectMoveHandler(descriptor, componentId);
        }
    }

    /**
     * Source and target handlers are given the component ID as their namespace URI. Data handlers
     * get only a name. A single try covers all three kinds, so an exception while handling the
     * source skips the target and data for that component, and the error is logged.
     */
    private void processProjectMoveHandler(IProjectMoveHandlerDescriptor descriptor, String componentId) {
        try {
            IProjectMoveSourceHandler sourceHandler = descriptor.getSourceHandler();
            if (sourceHandler != null) {
                sourceHandler.setNamespaceURI(componentId);
                sourceHandler.setName(descriptor.getSourceHandlerName());
                sourceHandlerByComponentId.put(componentId, sourceHandler);
                // This must run after linkHandlerByLinkType has been created at the start of
                // initializeProjectMoveHandlers, because addLinkTypesToMap writes into it
                // directly.
                List<String> linkTypes = descriptor.getSupportedLinkTypes();
                addLinkTypesToMap(sourceHandler, linkTypes);
            }
            IProjectMoveTargetHandler targetHandler = descriptor.getTargetHandler();
            if (targetHandler != null) {
                targetHandler.setNamespaceURI(componentId);
                targetHandler.setName(descriptor.getTargetHandlerName());
                targetHandlerByComponentId.put(componentId, targetHandler);
            }
            IProjectMoveDataHandler dataHandler = descriptor.getDataHandler();
            if (dataHandler != null) {
                dataHandler.setName(descriptor.getDataHandlerName());
                dataHandlerByComponentId.put(componentId, dataHandler);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * The first call from any of these getters builds all the maps. For example,
     * getTargetHandler("x") followed by getSourceHandler("y") builds the maps only once. An
     * unknown component ID yields null.
     */
    public IProjectMoveSourceHandler getSourceHandler(String componentId) {
        if (sourceHandlerByComponentId == null) {
            initializeProjectMoveHandlers();
        }
        return sourceHandlerByComponentId.get(componentId);
    }

    public IProjectMoveTargetHandler getTargetHandler(String componentId) {
        if (targetHandlerByComponentId == null) {
            initializeProjectMoveHandlers();
        }
        return targetHandlerByComponentId.get(componentId);
    }

    public IProjectMoveDataHandler getDataHandler(String componentId) {
        if (dataHandlerByComponentId == null) {
            initializeProjectMoveHandlers();
        }
        return dataHandlerByComponentId.get(componentId);
    }

    /**
     * Returns the values view of the cached map, so it reflects whatever that map holds.
     */
    public Collection<IProjectMoveSourceHandler> getAllSourceHandlers() {
        if (sourceHandlerByComponentId == null) {
            initializeProjectMoveHandlers();
        }
        return sourceHandlerByComponentId.values();
    }

    public Collection<IProjectMoveTargetHandler> getAllTargetHandlers() {
        if (targetHandlerByComponentId == null) {
            initializeProjectMoveHandlers();
        }
        return targetHandlerByComponentId.values();
    }

    public Collection<IProjectMoveDataHandler> getAllDataHandlers() {
        if (dataHandlerByComponentId == null) {
            initializeProjectMoveHandlers();
        }
        return dataHandlerByComponentId.values();
    }

    /**
     * A null link type is rejected outright. An unmapped type yields null.
     */
    public IProjectMoveSourceHandler getLinkHandlerByType(String linkType) {
        if (linkType == null) {
            throw new IllegalArgumentException("Link type must not be null"); //$NON-NLS-1$
        }
        return getLinkHandlerByLinkType().get(linkType);
    }

    /**
     * Unlike the component-ID getters, this lazy build runs while holding the registry's own
     * monitor.
     */
    private Map<String, IProjectMoveSourceHandler> getLinkHandlerByLinkType() {
        synchronized(this) {
            if (linkHandlerByLinkType == null) {
                initializeProjectMoveHandlers();
            }
            return linkHandlerByLinkType;
        }
    }

    /**
     * Adds the supplied link types to the link map, recording that the supplied source item
     * handler supports those link types.
     * @param sourceHandler the source item handler processing those link types.
     * @param linkTypes the supported link types, may be null.
     */
    private void addLinkTypesToMap(IProjectMoveSourceHandler sourceHandler, List<String> linkTypes) {
        // A null list adds nothing. A type repeated in the list just maps to the same handler
        // again.
        if (linkTypes == null) {
            return;
        }
        for (String linkType : linkTypes) {
            linkHandlerByLinkType.put(linkType, sourceHandler);
        }
    }
}
