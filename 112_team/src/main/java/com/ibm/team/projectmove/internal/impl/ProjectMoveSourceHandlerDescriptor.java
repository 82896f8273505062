/*
 * Describes the sourceHandler child of a project move handler. It keeps an extensionService
 * descriptor that supplies the IProjectMoveSourceHandler implementation, and an optional
 * supportedLinkTypes descriptor that lists the link types that handler serves. start, stop and
 * getSourceHandler forward to the extensionService descriptor. getSupportedLinkTypes forwards to
 * the link-type descriptor, or returns null when that child is absent.
 */
package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectMoveSourceHandlerDescriptor extends AbstractProjectMoveHandlerDescriptor {

    /**
     * ProjectMoveHandlerDescriptor matches child names against this constant, ignoring case, to
     * recognise a source handler.
     */
    public static final String ELEMENT = "sourceHandler"; //$NON-NLS-1$

    private IExtensionServiceElementDescriptor<IProjectMoveSourceHandler> sourceHandlerElementDescriptor;
    private SupportedLinkTypesDescriptor supportedLinkTypesDescriptor;

    public ProjectMoveSourceHandlerDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    /**
     * Wraps the child in an extension service descriptor typed to IProjectMoveSourceHandler. A
     * later extensionService child replaces an earlier one.
     */
    @Override
    protected void processProjectMoveHandler(IConfigurationElement child) {
        IExtensionServiceElementDescriptor<IProjectMoveSourceHandler> descriptor = new ExtensionServiceElementDescriptor<IProjectMoveSourceHandler>(child, IProjectMoveSourceHandler.class);
        setSourceHandlerElementDescriptor(descriptor);    
    }
    
    private void processLinkTypeDescriptor(IConfigurationElement child) {
        SupportedLinkTypesDescriptor supportedLinkTypesDescriptor = new SupportedLinkTypesDescriptor(child);
        setSupportedLinkTypesDescriptor(supportedLinkTypesDescriptor);    
    }
    
    private void setSourceHandlerElementDescriptor(IExtensionServiceElementDescriptor<IProjectMoveSourceHandler> sourceHandlerElementDescriptor) {
        this.sourceHandlerElementDescriptor = sourceHandlerElementDescriptor;
    }

    public IExtensionServiceElementDescriptor<IProjectMoveSourceHandler> getSourceHandlerElementDescriptor() {
        return sourceHandlerElementDescriptor;
    }

    /**
     * The extensionService name is matched without regard to case, but supportedLinkTypes must
     * match exactly. Any other child is passed to the inherited handling.
     */
    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            processProjectMoveHandler(child);
        } else if (name.equals("supportedLinkTypes")) { //$NON-NLS-1$
            processLinkTypeDescriptor(child);
        } else {
            super.processChild(child);
        }
    }

    /**
     * Both lifecycle calls go directly to the extensionService descriptor, so they depend on that
     * child having been processed.
     */
    @Override
    public void start() throws TeamServiceRegistryException {
        sourceHandlerElementDescriptor.start();
    }
    
    @Override
    public void stop() throws TeamServiceRegistryException {
        sourceHandlerElementDescriptor.stop();
    }

    /**
     * The implementation comes from the extensionService descriptor, which may throw
     * TeamServiceRegistryException.
     */
    public IProjectMoveSourceHandler getSourceHandler() throws TeamServiceRegistryException {
        return sourceHandlerElementDescriptor.getImplementation();
    }
    
    public void setSupportedLinkTypesDescriptor(SupportedLinkTypesDescriptor supportedLinkTypesDescriptor) {
        this.supportedLinkTypesDescriptor = supportedLinkTypesDescriptor;
    }

    public SupportedLinkTypesDescriptor getSupportedLinkTypesDescriptor() {
        return supportedLinkTypesDescriptor;
    }

    /**
     * Returns null, not an empty list, when no supportedLinkTypes child was declared. The
     * registry's addLinkTypesToMap treats that null as nothing to add.
     */
    public List<String> getSupportedLinkTypes() {
        if (getSupportedLinkTypesDescriptor() == null) {
            return null;
        } else {
            return getSupportedLinkTypesDescriptor().getLinkTypes();
        }
    }
}
