/*
 * Finds the project configuration data stored under a configuration point id. For a process area
 * it asks the server process directly. For any other container it parses the process specification
 * kept in the container's content and then searches it. The static lookup walks the model to its
 * project configuration, then to its data element, and returns the first configuration data
 * element whose id matches. If any of those steps is missing, it returns null.
 * ProcessConfigurationDataProvider.getInstance is the single place that picks the implementation,
 * and callers only see the interface.
 */
package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility to get hold of project configurations. 
 */
@SuppressWarnings("restriction")
public class WorkItemsProcessConfigurationDataUtil {

    /**
     * Holds static helpers and nested types only, so it is never instantiated.
     */
    private WorkItemsProcessConfigurationDataUtil() {}
    
    public static ConfigurationDataElement getProjectConfigurationData(final ProcessSpecificationModel processSpecificationModel,
                                                                       final String pointId) 
    throws TeamRepositoryException {

        // Stays null unless a match is found, which covers a null model, a missing project
        // configuration and a missing data element alike.
        ConfigurationDataElement configurationDataElement = null;
        
        // A null model is a normal case here, since the extractor returns null when a container
        // has no stored process data.
        if (processSpecificationModel != null) {
            final ProjectConfigurationElement projectConfigurationElement = processSpecificationModel.getProjectConfiguration();
            if (projectConfigurationElement != null) {
                final DataElement dataElement = projectConfigurationElement.getData();
                if (dataElement != null) {
                    final ConfigurationDataElement[] configurationData = dataElement.getConfigurationData();
                    for (int i = 0; i < configurationData.length; i++) {
                        final ConfigurationDataElement configurationDataElementTemp = configurationData[i];
                        final String pointIdTemp = configurationDataElementTemp.getId();
                        // Compared as element id against the requested id, so a null pointId never
                        // matches and the method returns null.
                        if (pointIdTemp.equals(pointId)) {
                            configurationDataElement = configurationDataElementTemp;
                            // Stops at the first match, so with ids "a", "b", "a" and pointId "a"
                            // the element at index 0 is returned and the later one is ignored.
                            break;
                        }
                    }
                }
            }
        }
        return configurationDataElement;
    }
    
    /**
     * Common view of where configuration data comes from, so callers need not know whether it is
     * read from a live server process or parsed from stored content.
     */
    public interface ProcessConfigurationDataProvider {
        IProcessConfigurationData getProjectConfigurationData(String id, IProgressMonitor monitor)
                throws TeamRepositoryException;

        /**
         * The serviceProvider supplies the process server service or the content service,
         * whichever the chosen implementation needs.
         */
        public static ProcessConfigurationDataProvider getInstance(IProcessContainer processContainer,
                AbstractService serviceProvider) throws TeamRepositoryException {
            // Process areas have a server process, so the data is read from it.
            if ((processContainer instanceof com.ibm.team.process.common.IProcessArea)) {
                IProcessServerService primaryService = (IProcessServerService) serviceProvider.getService(IProcessServerService.class);
                IServerProcess serverProcess = primaryService
                        .getServerProcess((IProcessArea) processContainer);
                return new WorkItemsProcessConfigurationDataUtil.LocalProcessConfigurationDataProvider(
                        serverProcess);
            }

            // Any other container, including null, gets the remote provider, which parses the
            // container's stored process data on demand.
            return new WorkItemsProcessConfigurationDataUtil.RemoteProcessConfigurationDataProvider(
                    (IContentService) serviceProvider.getService(IContentService.class),
                    processContainer);
        }

    }

    public static class LocalProcessConfigurationDataProvider implements ProcessConfigurationDataProvider {

        /**
         * Resolved once in getInstance and reused for every lookup.
         */
        private final IServerProcess fServerProcess;

        public LocalProcessConfigurationDataProvider(IServerProcess serverProcess) {
            this.fServerProcess = serverProcess;
        }

        public IProcessConfigurationData getProjectConfigurationData(String id, IProgressMonitor monitor)
                throws TeamRepositoryException {
            // The monitor is not used by this implementation.
            return this.fServerProcess.getProjectConfigurationData(id);
        }
    }

    public static class RemoteProcessConfigurationDataProvider implements ProcessConfigurationDataProvider {

        private final IContentService fContentService;
        private final IProcessContainer fProcessContainer;

        public RemoteProcessConfigurationDataProvider(IContentService contentService,
                IProcessContainer processContainer) {
            this.fContentService = contentService;
            this.fProcessContainer = processContainer;
        }

        public IProcessConfigurationData getProjectConfigurationData(String id, IProgressMonitor monitor)
                throws TeamRepositoryException {
            // A new extractor on each call means the content is fetched and parsed again every
            // time; nothing is cached between lookups.
            WorkItemsProcessSpecificationModelExtractor processModelExtractor = new WorkItemsProcessSpecificationModelExtractor(
                    this.fContentService);

            ProcessSpecificationModel model = processModelExtractor.extract(this.fProcessContainer);
            // Null when the container has no stored process data or no element with this id.
            return WorkItemsProcessConfigurationDataUtil.getProjectConfigurationData(model, id);
        }
    }
}
