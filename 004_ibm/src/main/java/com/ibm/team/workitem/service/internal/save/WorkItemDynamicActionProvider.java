/*
 * Turns a process container and an action path into dynamic actions. It first looks up the work
 * item attributes visible to the container, then builds a localization context from the client's
 * locales. A throw-away subclass of the shared work item action provider does the computing, and
 * each action it creates is wrapped as a DynamicAction owned by this provider. Project
 * configuration data is read through a provider picked by the container's type, either from the
 * server process or by parsing stored process data.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.service.AbstractExtensionServiceDynamicActionProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.rtc.common.service.IServiceProvider;
import com.ibm.team.workitem.common.internal.util.AbstractWorkItemDynamicActionProvider;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.util.WorkItemsProcessConfigurationDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemDynamicActionProvider extends AbstractExtensionServiceDynamicActionProvider implements IServiceProvider {

    @Override
    public DynamicAction[] computeActions(final IProcessContainer processContainer, final IPath actionPath) throws TeamRepositoryException {
        // Created before the anonymous provider because its configuration lookup captures this
        // final local; the choice between the local and remote implementation happens here once
        // per call.
        final WorkItemsProcessConfigurationDataUtil.ProcessConfigurationDataProvider configurationDataProvider = 
            WorkItemsProcessConfigurationDataUtil.ProcessConfigurationDataProvider.getInstance(processContainer, this);

        // Empty for containers that are not process areas, so the provider then works without
        // attributes.
        List<IAttribute> attributes = findAttributes(processContainer);

        // Labels are resolved against the locales the client sent with the request.
        LocalizationContext localizationContext = LocalizationContext.createCustomContext(ClientMessages.getLocales());
        AbstractWorkItemDynamicActionProvider<DynamicAction> provider = 
            new AbstractWorkItemDynamicActionProvider<DynamicAction>(attributes, localizationContext, null) {
                @Override
                protected DynamicAction createDynamicAction(String id, String labelStringOrKey, String description) {
                    // Passes this provider as the owner so the resulting actions are tied back to
                    // it.
                    return new DynamicAction(WorkItemDynamicActionProvider.this, id, labelStringOrKey, description);
                }
                @SuppressWarnings("unused")
                protected IProcessConfigurationData getProjectConfigurationData(String id, IProgressMonitor monitor)
                throws TeamRepositoryException {
                    // Forwards to the provider chosen above; the monitor is passed through
                    // unchanged.
                    return configurationDataProvider.getProjectConfigurationData(id, monitor);
                }
            };
        // Returned as a list; it is copied into an array sized exactly to it.
        List<DynamicAction> result = provider.computeActions(actionPath, null);
        return result.toArray(new DynamicAction[result.size()]);
    }

    @SuppressWarnings("restriction")
    private List<IAttribute> findAttributes(final IProcessContainer processContainer)
            throws TeamRepositoryException {
        // Attributes are searched in the owning project area, so a team area sees the same
        // attributes as its project.
        if (processContainer instanceof IProcessArea) {
            final IProcessArea processArea = (IProcessArea) processContainer;
            final IWorkItemServer service = (IWorkItemServer) getService(IWorkItemServer.class);
            return service.findAttributes(processArea.getProjectArea(), null);
        }
        // A new mutable list rather than null, so callers can iterate without a null check.
        return new ArrayList<IAttribute>();
    }
    
}
