/*
 * Describes one projectMoveHandler extension element. It reads the componentId attribute and turns
 * each sourceHandler, targetHandler or dataHandler child into a nested descriptor. An element with
 * no children at all is rejected. The lifecycle calls, handler getters and name getters each
 * forward to whichever nested descriptors exist, and answer null or do nothing for kinds that were
 * not declared. ProjectMoveHandlerRegistry calls startProjectMoveHandlers when the extension is
 * added and stopProjectMoveHandlers when it is removed, and it reads handlers and names through
 * the getters.
 */
package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveTargetHandler;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Service descriptor for a project move handler.  Used to access the nested elements 
 * and manage the lifecycle of the relevant contributions.
 *
 */
public class ProjectMoveHandlerDescriptor extends AbstractElementDescriptor implements IProjectMoveHandlerDescriptor {

    /* The component that this handler is associated with */
    private String componentIdAttribute;
    /* Descriptor for the source handler, if any */
    private ProjectMoveSourceHandlerDescriptor sourceHandlerDescriptor;
    /* Descriptor for the target handler, if any */
    private ProjectMoveTargetHandlerDescriptor targetHandlerDescriptor;
    /* Descriptor for the data handler, if any */
    private ProjectMoveDataHandlerDescriptor dataHandlerDescriptor;

    ProjectMoveHandlerDescriptor(IConfigurationElement element) {
        super(element, "projectMoveHandler"); //$NON-NLS-1$
    }

    /**
     * Fails with IllegalArgumentException when the element has no nested elements. When the
     * componentId attribute has not been read, or is absent, the message shows the placeholder
     * text in place of the component name.
     */
    private void checkChildren() {
        boolean children = hasChildren();
        if (children) {
            return;
        }
        String bundleSymbolicName = getBundleSymbolicName();
        String elementName = getElementName();
        String unspecified = "<unspecified>"; //$NON-NLS-1$
        String name = getComponentIdAttribute();
        name = name == null ? unspecified : name;

        String pattern = Messages.getServerString("MigrationHandlerDescriptor.NoNestedElementInExtensionError");
        String message = NLS.bind(pattern, bundleSymbolicName,
                                  new Object[] { elementName, "extensionService", name, componentIdAttribute }); //$NON-NLS-1$
        throw new IllegalArgumentException(message);
    }

    @Override
    protected void checkElement() {
        // Runs the inherited checks before the child check, so those failures are reported first.
        super.checkElement();
        checkChildren();
    }

    public String getComponentIdAttribute() {
        return componentIdAttribute;
    }

    private void setComponentIdAttribute(String componentIdAttribute) {
        this.componentIdAttribute = componentIdAttribute;
    }

    /**
     * Caches the componentId attribute. The registry later uses it as the key for this descriptor,
     * and a null value keeps the descriptor out of its lookup maps.
     */
    @Override
    protected void initialize() {
        super.initialize();
        setComponentIdAttribute(getAttribute("componentId")); //$NON-NLS-1$
    }

    /**
     * Matches child names without regard to case. If a kind appears twice, the later child
     * replaces the earlier one, because each setter overwrites its field. Unrecognised names are
     * passed to the inherited handling.
     */
    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        if (name.equalsIgnoreCase(ProjectMoveSourceHandlerDescriptor.ELEMENT)) {
            ProjectMoveSourceHandlerDescriptor sourceHandlerDescriptor = new ProjectMoveSourceHandlerDescriptor(child);
            setSourceElementDescriptor(sourceHandlerDescriptor);
        } else if (name.equalsIgnoreCase("targetHandler")) { //$NON-NLS-1$
            ProjectMoveTargetHandlerDescriptor targetHandlerDescriptor = new ProjectMoveTargetHandlerDescriptor(child);
            setTargetElementDescriptor(targetHandlerDescriptor);
        } else if (name.equalsIgnoreCase("dataHandler")) { //$NON-NLS-1$
            ProjectMoveDataHandlerDescriptor dataHandlerDescriptor = new ProjectMoveDataHandlerDescriptor(child);
            setDataElementDescriptor(dataHandlerDescriptor);
        } else {
            super.processChild(child);
        }
    }

    private void setSourceElementDescriptor(ProjectMoveSourceHandlerDescriptor sourceHandlerDescriptor) {
        this.sourceHandlerDescriptor = sourceHandlerDescriptor;
    }

    private void setTargetElementDescriptor(ProjectMoveTargetHandlerDescriptor targetHandlerDescriptor) {
        this.targetHandlerDescriptor = targetHandlerDescriptor;
    }

    private void setDataElementDescriptor(ProjectMoveDataHandlerDescriptor dataHandlerDescriptor) {
        this.dataHandlerDescriptor = dataHandlerDescriptor;
    }

    /**
     * Starts handlers in a fixed order: source, then target, then data. An exception from one
     * stops the method, so the kinds after it are not started.
     */
    public void startProjectMoveHandlers() throws TeamServiceRegistryException {
        if (sourceHandlerDescriptor != null) {
            sourceHandlerDescriptor.start();
        }
        if (targetHandlerDescriptor != null) {
            targetHandlerDescriptor.start();
        }
        if (dataHandlerDescriptor != null) {
            dataHandlerDescriptor.start();
        }
    }

    /**
     * Stops handlers in the same order as they were started. The first exception leaves the later
     * kinds still running.
     */
    public void stopProjectMoveHandlers() throws TeamServiceRegistryException {
        if (sourceHandlerDescriptor != null) {
            sourceHandlerDescriptor.stop();
        }
        if (targetHandlerDescriptor != null) {
            targetHandlerDescriptor.stop();
        }
        if (dataHandlerDescriptor != null) {
            dataHandlerDescriptor.stop();
        }
    }

    /**
     * Returns null when no sourceHandler child was declared. Otherwise it forwards to the nested
     * descriptor, which may throw if the implementation cannot be obtained.
     */
    public IProjectMoveSourceHandler getSourceHandler() throws TeamServiceRegistryException {
        if (sourceHandlerDescriptor == null) {
            return null;
        }
        return sourceHandlerDescriptor.getSourceHandler();
    }

    public IProjectMoveTargetHandler getTargetHandler() throws TeamServiceRegistryException {
        if (targetHandlerDescriptor == null) {
            return null;
        }        
        return targetHandlerDescriptor.getTargetHandler();
    }

    public IProjectMoveDataHandler getDataHandler() throws TeamServiceRegistryException {
        if (dataHandlerDescriptor == null) {
            return null;
        }
        return dataHandlerDescriptor.getDataHandler();
    }

    public ProjectMoveTargetHandlerDescriptor getTargetHandlerDescriptor() {
        return targetHandlerDescriptor;
    }
    public ProjectMoveDataHandlerDescriptor getDataHandlerDescriptor() {
        return dataHandlerDescriptor;
    }

    /**
     * The registry uses these name getters to label the handler instances it collects. Each one
     * returns null when that kind of handler is absent.
     */
    public String getSourceHandlerName() {
        if (sourceHandlerDescriptor == null) {
            return null;
        }
        return sourceHandlerDescriptor.getNameAttribute();
    }

    public String getTargetHandlerName() {
        if (targetHandlerDescriptor == null) {
            return null;
        }
        return targetHandlerDescriptor.getNameAttribute();
    }

    public String getDataHandlerName() {
        if (dataHandlerDescriptor == null) {
            return null;
        }
        return dataHandlerDescriptor.getNameAttribute();
    }

    /**
     * Link types come only from the source handler, so a descriptor without one reports null
     * rather than an empty list.
     */
    public List<String> getSupportedLinkTypes() {
        if (sourceHandlerDescriptor == null) {
            return null;
        }
        return sourceHandlerDescriptor.getSupportedLinkTypes();
    }
}
