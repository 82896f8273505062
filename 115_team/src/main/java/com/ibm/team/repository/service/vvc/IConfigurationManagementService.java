/*
 * Declares a configuration management service contract: making root, plain and aggregate streams
 * and baselines from working copies and parent handles, updating, archiving and deleting
 * configurations and components, creating and committing change sets, project area enablement
 * state, and queries over membership and unreferenced items. Methods exchange the model's items
 * and handles, and all but three declare TeamRepositoryException.
 */
package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;
/**
 * Carries the same 39 methods, with identical signatures, as IChangeSetService, but the two are
 * separate types, so an object of one cannot be used where the other is expected unless its class
 * implements both.
 */
public interface IConfigurationManagementService {

    /**
     * The only component creation method taking a Map<String, Object> of application properties;
     * createComponent takes the other four arguments without it.
     */
    IComponent createComponentWithCustomProperties(String componentId, String title, String description, UUID projectAreaId, Map<String, Object> customAppProperties) throws TeamRepositoryException;

    /**
     * The boolean force is the only input beyond the component; unarchiveComponent takes none.
     */
    IComponent archiveComponent(IComponent component, boolean force) throws TeamRepositoryException;

    IConfigurationHandle[] getImplicitlyArchivedConfigurations(IComponentHandle componentHandle) throws TeamRepositoryException;

    IComponent unarchiveComponent(IComponent component) throws TeamRepositoryException;

    IConfiguration archiveConfiguration(IConfiguration configuration) throws TeamRepositoryException;

    IConfiguration unarchiveConfiguration(IConfiguration configuration) throws TeamRepositoryException;

    /**
     * Every create method takes a working copy first; root forms then take a component handle,
     * streams a parent baseline handle and baselines a parent stream handle.
     */
    IConfiguration createRootStream(IConfiguration streamWorkingCopy, IComponentHandle componentHandle) throws TeamRepositoryException;

    IConfiguration createStream(IConfiguration streamWorkingCopy, IConfigurationHandle parentBaseline) throws TeamRepositoryException;

    /**
     * Adds the list of types to leave out and an IProgressMonitor to createStream's inputs; no
     * other method here takes a monitor.
     */
    IConfiguration createStreamExcludingTypes(IConfiguration streamWorkingCopy, IConfigurationHandle parentBaseline, List<String> typesToExclude, IProgressMonitor monitor) throws TeamRepositoryException;

    IConfiguration createBaseline(IConfiguration baselineWorkingCopy, IConfigurationHandle parentStream) throws TeamRepositoryException;

    IConfiguration createRootAggregateStream(IConfiguration aggregateStreamWorkingCopy, IComponentHandle component) throws TeamRepositoryException;

    IConfiguration createRootAggregateBaseline(IConfiguration aggregateBaselineWorkingCopy, IComponentHandle component) throws TeamRepositoryException;

    IConfiguration createAggregateStream(IConfiguration aggregateStreamWorkingCopy, IConfigurationHandle parentBaseline) throws TeamRepositoryException;

    IConfiguration createAggregateBaseline(IConfiguration aggregateBaselineWorkingCopy, IConfigurationHandle parentStream) throws TeamRepositoryException;

    IConfiguration updateConfiguration(IConfiguration workingCopy) throws TeamRepositoryException;

    void deleteConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException;

    /**
     * Unlike its neighbours it declares TeamServiceRegistryException; it takes a plain
     * IItemHandle, the same parameter type as
     * IDefaultConfigurationProvider.getDefaultConfiguration.
     */
    IConfiguration getDefaultConfiguration(IItemHandle itemHandle) throws TeamServiceRegistryException;

    void copyToStream(IConfigurationHandle sourceBaseline, IConfigurationHandle targetConfiguration, IItemHandle uncastItemHandle) throws TeamRepositoryException;

    IComponent updateComponent(IComponent componentWorkingCopy) throws TeamRepositoryException;

    IComponent createComponent(String componentId, String title, String description, UUID projectAreaId) throws TeamRepositoryException;

    IComponent redactComponent(IComponent component) throws TeamRepositoryException;

    int getTotalVersionsInConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException;

    /**
     * Creation takes a change set working copy and a target stream handle and returns only a
     * handle; commitChangeSet and deleteChangeSet likewise work on handles.
     */
    IChangeSetHandle createChangeSet(IChangeSet changeSetWorkingCopy, IConfigurationHandle targetStreamHandle) throws TeamRepositoryException;

    IChangeSetHandle getChangeSet(IConfigurationHandle configurationHandle) throws TeamRepositoryException;

    IConfigurationHandle getChangeSetConfiguration(IChangeSetHandle changeSetHandle) throws TeamRepositoryException;

    IChangeSetHandle commitChangeSet(IChangeSetHandle changeSetHandle) throws TeamRepositoryException;

    void computeChangeSetDependencies(IChangeSetHandle[] changeSetHandles);

    void deleteChangeSet(IChangeSetHandle changeSetHandle) throws TeamRepositoryException;

    /**
     * The ProjectId and ProjectArea variants of enabling and checking all take an IItemHandle
     * named projectAreaHandle.
     */
    void enableConfigurationManagementForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException;

    void enableConfigurationManagementForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException;

    void setPLEEnablementStateForProjectArea(IItemHandle projectAreaHandle, PLEEnablementState state) throws TeamRepositoryException;

    boolean isConfigurationManagementEnabledForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException;

    boolean isConfigurationManagementEnabledForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException;

    PLEEnablementState getPLEEnablementStateForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException;

    boolean[] isInConfigurations(IItemHandle[] states, IConfigurationHandle[] configurations) throws TeamRepositoryException;

    boolean[] isPrimordialStateInConfigurations(IItemHandle[] handles, IConfigurationHandle[] configurations) throws TeamRepositoryException;

    List<IItemHandle> getUnreferencedHandlesByModifiedSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException;

    /**
     * Like computeChangeSetDependencies it declares no checked exception, so failures reach
     * callers only as unchecked exceptions.
     */
    void initializePLEEnablementCache();

    /**
     * The Integer result is boxed; unboxing a null into an int throws NullPointerException.
     */
    Integer repairMultipleVersionsMarkedAsCurrent() throws TeamRepositoryException;
}
