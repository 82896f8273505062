package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IInternalConfigurationManagementService {

    void updateConfigurationNameAndDescription(String configURI, String name, String description) throws TeamRepositoryException;
    void updateChangeSetName(String changeSetURI, String name) throws TeamRepositoryException;
    String getChangeSetTitle(String changeSetURI) throws TeamRepositoryException;
    void handleDeliverySessionUpdates(Collection<IChangeSetHandle> changeSets, String ssURI) throws TeamRepositoryException;

    void updateConfigurationDuringDelivery(String configURI, Map<String, IVersionInfo> addedMapping, Collection<String> updatedChanges) throws TeamRepositoryException;
    /**
     * Both streams are given as strings; the result holds change sets, so callers needing versions
     * must resolve them separately.
     */
    Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(String fromStream, String toStream) throws TeamRepositoryException;
    /**
     * Same parameters as calculateDeltaChangeSetsBetweenStreams; the two differ only in which
     * change sets count as part of the delta.
     */
    Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(String fromStream, String toStream) throws TeamRepositoryException;
    void computeChangeSetDependencies(Collection<String> changeSetURIs) throws TeamRepositoryException;
    /**
     * The two flags narrow or change the lookup; the result is keyed by string, one entry per
     * version found across all given change sets.
     */
    Map<String, VersionInfoInternal> getVersionsInChangeSet(Collection<String> changeSetURIs, boolean unresolvedOnly, boolean backgroundMode) throws TeamRepositoryException;

    /**
     * Dependencies are grouped per target change set; orderByDelivery controls the order within
     * each collection.
     */
    Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String streamUUID,
            Collection<String> targetChangeSetUUIDs, boolean orderByDelivery) throws TeamRepositoryException;
    Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(Collection<String> targetChangeSetUUIDs,
            boolean orderByDelivery) throws TeamRepositoryException;

    Map<String, VersionInfoInternal> getVersions(String streamName, Collection<String> versionables) throws TeamRepositoryException;

    LocalConfigurationManagementParticipant getParticipant() throws TeamRepositoryException;

    IQueryFilterExecutor getQueryFilterExecutor(Collection<String> histories) throws TeamRepositoryException;


    /**
     * Both bounds are long values taken as a range from since to until; the two variants below
     * differ in which time they filter on.
     */
    IDataQueryResult getUnreferencedStorageURLsSince(long since, long until) throws TeamRepositoryException;
    IDataQueryResult getUnreferencedStorageURLsByModifiedTimeSince(long since, long until) throws TeamRepositoryException;
    IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(long since, long until) throws TeamRepositoryException;

    void deleteConfiguration(String configURI) throws TeamRepositoryException;

    /**
     *
     * returns an internal object for the change set such that essential properties like
     * direct dependencies are present
     *
     * WARNING: do not leak this object outside the configuration management service.
     */
    ChangeSet getInternalChangeSet(String changeSetUUID) throws TeamRepositoryException;
    /**
     * Batch form of getInternalChangeSet, keyed by change set UUID; the same rule against leaking
     * these objects applies.
     */
    Map<String, ChangeSet> getInternalChangeSets(Collection<String> changeSetUUIDs) throws TeamRepositoryException;
    Configuration getConfiguration(String configURI) throws TeamRepositoryException;
    Configuration getConfigurationByHandle(IConfigurationHandle configurationHandle) throws TeamRepositoryException;
    Component getInternalComponent(String componentURI) throws TeamRepositoryException;
    boolean isLocalVersioningEnabled();
    /*
     * Internal variants of public API that return more data
     */
    // returns the new configuration URI
    public String internalUpdateConfiguration(String streamUUID, Map<String, IVersionInfo> newMappings, Collection<String> expectedParticipantState, ConceptFilters filters, String deliverySessionId) throws TeamRepositoryException;
    // same parameters as internalUpdateConfiguration
    UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String streamUUID, Map<String, IVersionInfo> newMappings, Collection<String> expectedParticipantState, ConceptFilters filters, String deliverySessionId, boolean immediatelyComputeUnreferenced) throws TeamRepositoryException;

    Version fetchVersion(UUID uuid) throws TeamRepositoryException;
    /*
     * This API is useful to detect unversioned versionables
     */
    Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String streamUUID, Collection<String> versionables) throws TeamRepositoryException;
    ChangeSet[] getChangeSetforVersionMapping(String configurationUUID, String itemUUID) throws TeamRepositoryException;

    /*
     * Predicate to get all mappings.
     */
    IPredicate getPredicateChangeSetsInConfiguration(Configuration configuration, boolean getChangeSets) throws TeamRepositoryException;


    Set<IItemHandle> getMappingsForConfiguration(UUID configurationUUID) throws TeamRepositoryException;

    /**
     * Typed as java.sql.Timestamp so it can be stored alongside the other timestamps this service
     * returns.
     */
    Timestamp getNextTimestamp();

    void deleteOrphanedMappingsForConfiguration(UUID uuid) throws TeamRepositoryException;

    /**
     * This is a variant of the normal delivery that only publishes committed changes
     */
    void commitChangeSetDuringDelivery(String targetStreamUUID, Set<String> desiredChanges) throws TeamRepositoryException;

}
