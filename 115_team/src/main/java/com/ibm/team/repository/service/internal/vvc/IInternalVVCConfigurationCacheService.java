/*
 * Declares the internal operations of the versioned configuration cache. They create, update,
 * archive, make immutable and delete configurations, and ask whether a concept, version or storage
 * URL is in a configuration, with some overloads able to look through its parents. They also list
 * dependencies, parents, children and explicit concepts, find storage URLs by reference state
 * within a time window, and mark versions unreferenced. Most methods take a configuration id
 * string and declare TeamRepositoryException; getUpdateJobs, enableOrDisableQueueForJunits and
 * isMigrationInProgress declare no checked exception. URI converter factories registered here make
 * converters keyed by a QueryExecutorContext.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.repository.service.internal.vvc.VVCConfigurationCacheService.UnReferencedActionScope;
import java.util.Collection;
import java.util.List;
import java.util.Map;
public interface IInternalVVCConfigurationCacheService {

    /**
     * The kind of query a query filter executor filters the hits of (handed to the URI converter
     * factory).
     */
    enum QueryExecutorContext {
        /**
         * STRUCTURED is the only kind, so it is the one context a factory's createVVCUriConverter
         * can receive.
         */
        STRUCTURED
    }

    /**
     * The parent id and the type travel as plain strings; getParent and getConfigurationType read
     * them back by the same configuration id.
     */
    void createConfiguration(String configurationId, String parentConfigurationId, String configurationTypeString) throws TeamRepositoryException;

    /**
     * The extra flag decides whether parent configurations are searched too; the overload below
     * leaves it out.
     */
    boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri, boolean includeParentConfigurations) throws TeamRepositoryException;

    boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri) throws TeamRepositoryException;

    /**
     * Like the version check, this has a form with the parent flag and one without.
     */
    boolean isConceptInConfiguration(String configurationId, String conceptUri, boolean includeParentConfigurations) throws TeamRepositoryException;

    boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException;

    String getVersionInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException;

    /**
     * Additions and removals are passed together in one call, added versions as VersionAndStorage
     * values and removed concepts as strings.
     */
    void updateConfiguration(String configurationId, Map<String, VersionAndStorage> addedVersions, Collection<String> removedConcepts) throws TeamRepositoryException;

    void addDependencies(String configurationId, Collection<String> dependencies) throws TeamRepositoryException;

    void removeDependencies(String configurationId, Collection<String> dependencies) throws TeamRepositoryException;

    Collection<String> getDependencies(String configurationId) throws TeamRepositoryException;

    void archiveConfiguration(String configurationId) throws TeamRepositoryException;

    void unArchiveConfiguration(String configurationId) throws TeamRepositoryException;

    boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException;

    String getConfigurationType(String configurationId) throws TeamRepositoryException;

    /**
     * Each of the three storage URL queries takes a pair of long timestamps bounding the window
     * and returns an IDataQueryResult row cursor rather than a collection.
     */
    IDataQueryResult getUnreferencedStorageURLsSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException;

    IDataQueryResult getUnreferencedStorageURLsByModifiedSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException;

    IDataQueryResult getReferencedStorageURLsByModifiedSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException;

    /**
     * Returns the VersionAndStorage mappings of one configuration tied to a single starting
     * timestamp, without an upper bound.
     */
    Map<String, IVVCConfigurationCacheService.VersionAndStorage> getNewMappingsSince(String configurationId, long sinceTimestamp) throws TeamRepositoryException;

    void makeConfigurationImmutable(String configurationId) throws TeamRepositoryException;

    void deleteConfiguration(String configurationId) throws TeamRepositoryException;

    Map<String, VersionAndStorage> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException;

    /**
     * Declares no checked exception, unlike most methods here.
     */
    List<UnReferencedVersionsToConsider> getUpdateJobs();

    boolean isStorageURLInConfiguration(String configurationId, String storageURL, boolean includeParentConfigurations) throws TeamRepositoryException;

    boolean isStorageURLInConfiguration(String configurationId, String storageURL) throws TeamRepositoryException;

    /**
     * Takes a collection of configuration ids instead of one, with the same parent flag as the
     * single-configuration form.
     */
    boolean isStorageURLInConfigurations(Collection<String> configIds, String storageURL, boolean includeParentConfigurations) throws TeamRepositoryException;

    boolean isVersionExplicitInConfiguration(String configurationId, String conceptUri, String versionUri) throws TeamRepositoryException;

    /**
     * The context is the value handed on to registered IVVCUriConverterFactory instances when they
     * create converters.
     */
    IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds, IInternalVVCConfigurationCacheService.QueryExecutorContext context) throws TeamRepositoryException;

    Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException;

    String getParent(String configurationId) throws TeamRepositoryException;

    Configuration getConfiguration(String configurationId) throws TeamRepositoryException;

    Collection<String> getAllConfigurations() throws TeamRepositoryException;

    /**
     * The three mark methods differ in scope: all versions of the configuration, only the given
     * version strings, or only the non-current ones.
     */
    void markAllVersionsAsUnReferenced(String configId) throws TeamRepositoryException;

    void markSpecifiedVersionsAsUnReferenced(String configId, Collection<String> versions) throws TeamRepositoryException;

    void markNonCurrentVersionsAsUnReferenced(String configId) throws TeamRepositoryException;

    /**
     * UnReferencedActionScope selects which versions the boolean is applied to.
     */
    void setUnReferencedFlag(String configId, UnReferencedActionScope scope, boolean isReferenceable) throws TeamRepositoryException;

    /**
     * Factories are added and taken away through this pair of calls.
     */
    void registerUriConverterFactory(IVVCUriConverterFactory factory) throws TeamRepositoryException;

    void unRegisterUriConverterFactory(IVVCUriConverterFactory factory) throws TeamRepositoryException;

    boolean doesConfigurationExist(String configId) throws TeamRepositoryException;

    /**
     * A boolean switch for test runs; it declares no checked exception.
     */
    void enableOrDisableQueueForJunits(boolean isServiceBeingInvokedFromJUnitTest);

    boolean isMigrationInProgress();

    /**
     * When excludeArchived is true, archived children are left out.
     */
    Collection<String> getChildren(String configurationId, boolean excludeArchived) throws TeamRepositoryException;
}
