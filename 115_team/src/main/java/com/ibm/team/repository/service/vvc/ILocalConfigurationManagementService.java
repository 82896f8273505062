/*
 * Contract for local configuration management: creating and querying components, streams,
 * baselines and change sets; archiving and restoring them; reading which versions of concepts a
 * configuration holds; and a separate group of historical APIs that take an explicit creation time
 * and creator. Configurations and components are passed and returned as String ids, while
 * contexts, project areas and team areas are UUIDs. Every method except
 * updateCacheHitRatioForAllCaches declares TeamRepositoryException. The only default method
 * forwards to an abstract overload, so implementations carry all of the behaviour.
 */
package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Local configuration management service.
 */
public interface ILocalConfigurationManagementService {
	
	/**
	 * Each constant is read once, when the interface is initialised, from getLiteral() of the
	 * matching ConfigurationType value, which gives the configuration types as plain strings.
	 */
	public final static String CONFIG_TYPE_STREAM = ConfigurationType.STREAM_LITERAL.getLiteral();
	public final static String CONFIG_TYPE_BASELINE = ConfigurationType.BASELINE_LITERAL.getLiteral();
	public final static String CONFIG_TYPE_CHANGE_SET = ConfigurationType.CHANGE_SET_LITERAL.getLiteral();
	public final static String CONFIG_TYPE_CHANGE_SET_IMMUTABLE = ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.getLiteral();

	public String createComponent(String name,String description, UUID associatedContext) throws TeamRepositoryException;
	
	public void registerParticipant(LocalConfigurationManagementParticipant participant) throws TeamRepositoryException;
	
	/**
	 * children is a single String here, not a collection like the id arguments elsewhere.
	 */
	public String createBaseline(String children, String name, String description) throws TeamRepositoryException;
	
	public String createRootStream(String componentId, String name, String description) throws TeamRepositoryException;
		
	public String createStreamFromBaseline(String baselineId, String name, String description) throws TeamRepositoryException;
	
	public String createChangeSet(String stream, String title, String comment) throws TeamRepositoryException;
	
	/**
	 * Delegates to the six-argument overload, passing isArchived as false, so implementations need
	 * only provide that overload.
	 */
	public default String createHistoricalChangeSet(String stream, String title, String comment, java.sql.Timestamp creationDate, IContributorHandle creator) throws TeamRepositoryException {
		return createHistoricalChangeSet(stream, title, comment, creationDate, creator, false);
	}
	
	/**
	 * Completing, discarding and committing each take the change set id as a String and return
	 * nothing; canCommitChangeSet gives a boolean answer for the same kind of id.
	 */
	public void completeChangeSet(String cs) throws TeamRepositoryException;
	
	public void discardChangeSet(String cs) throws TeamRepositoryException;
	
	public void commitChangeSet(String cs) throws TeamRepositoryException;
	
	public void archiveConfiguration(String ctx) throws TeamRepositoryException;
	
	public void restoreConfiguration(String ctx) throws TeamRepositoryException;
	
	/**
	 * The uniqueness checks take different scopes: stream names a component id, baseline names a
	 * baseId, and component names none here but a project area UUID in
	 * isComponentNameUniqueInProjectArea.
	 */
	public boolean isStreamNameUnique(String componentId, String name) throws TeamRepositoryException;
	
	public boolean isComponentNameUnique(String name) throws TeamRepositoryException;
	
	public boolean isBaselineNameUnique(String baseId, String name) throws TeamRepositoryException;
	
	public boolean canUpdateConfiguration(String ctx) throws TeamRepositoryException;
	
	public String getConfigurationTitle(String ctx) throws TeamRepositoryException;
	
	public String getChangeSetTitle(String ctx) throws TeamRepositoryException;
	
	public String getComponent(String ctx) throws TeamRepositoryException;
	
	/**
	 * getAssociatedContext returns a UUID for a component id, and getAllComponents takes a context
	 * UUID, matching the UUID passed to createComponent.
	 */
	public UUID getAssociatedContext(String componentId) throws TeamRepositoryException;
	
	public Collection<String> getAllComponents(UUID forContextId) throws TeamRepositoryException;
	
	public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String ctx, String conceptId) throws TeamRepositoryException;
	
	/**
	 * Takes many configuration ids in one call and returns a single map keyed by String for the
	 * whole batch.
	 */
	public Map<String, IConfigurationDetails> getConfigurationDetails(Collection<String> ctxIds) throws TeamRepositoryException;
	
	/**
	 * Narrows by both component ids and ChangeSetState values, each given as a collection, and
	 * returns the matching change set ids as a List.
	 */
	public List<String> getChangeSets(String ctxId, Collection<String> componentIds, Collection<ChangeSetState> states) throws TeamRepositoryException;
	
	public boolean isVersionInConfiguration(String ctxId, String componentId, String conceptId) throws TeamRepositoryException;
	
	public boolean isVersionExplicitInConfiguration(String ctxId, String componentId, String conceptId) throws TeamRepositoryException;
	
	public boolean isConceptInConfiguration(String ctxId, String conceptId) throws TeamRepositoryException;
	
	public boolean doesMappingForConceptExist(String conceptId) throws TeamRepositoryException;
	
	public String getVersionInConfiguration(String ctxId, String conceptId) throws TeamRepositoryException;
	
	/**
	 * A batch form of getVersionInConfiguration that returns a map keyed by concept id String,
	 * with IVersionInfo values in place of a single String.
	 */
	public Map<String, IVersionInfo> getVersionsInConfiguration(String ctxId, Collection<String> conceptIds) throws TeamRepositoryException;
	
	public Collection<String> getDependencies(String ctxId) throws TeamRepositoryException;
	
	public boolean isConfigurationArchived(String ctxId) throws TeamRepositoryException;
	
	public String getConfigurationType(String ctxId) throws TeamRepositoryException;
	
	public Collection<String> getChildren(String ctxId, boolean recursive) throws TeamRepositoryException;
	
	public Collection<String> getExplicitConceptsInConfiguration(String ctxId) throws TeamRepositoryException;
	
	public String getParent(String ctxId) throws TeamRepositoryException;

	public Collection<String> getAllConfigurations() throws TeamRepositoryException;
	
	public Collection<String> getTopLevelConfigurations(String componentId) throws TeamRepositoryException;

	/**
	 * since is a long, and the result maps String keys to IVersionInfo2 rather than the
	 * IVersionInfo used by getVersionsInConfiguration.
	 */
	public Map<String, IVersionInfo2> getNewMappingsSince(String ctxId, long since) throws TeamRepositoryException;
	
	public boolean doesConfigurationExist(String ctxId) throws TeamRepositoryException;
	
	
	/**
	 * Sets the name, versions and dependencies of a configuration in one call; filter narrows
	 * which concepts apply. Returns the configuration that holds the update.
	 */
	public String updateConfiguration(String ctx, String name, Map<String, IVersionInfo> versions, Collection<String> dependencies, ConceptFilters filter) throws TeamRepositoryException;
	

	
	// Historical APIs
	public String createHistoricalRootStream(String componentId, String name, String description, IContributorHandle creatorId, java.sql.Timestamp creationDate) throws TeamRepositoryException;
	
	/**
	 * Unlike updateConfigurationHistorical below, this also takes the creation time and creator.
	 * Both take MigrationVersionInfo values and return void, whereas updateConfiguration returns a
	 * String.
	 */
	public void updateConfigurationHistorical2(String ctx, String name, Map<String, MigrationVersionInfo> versions, ConceptFilters filter, java.sql.Timestamp creationDate, IContributorHandle creator) throws TeamRepositoryException;
	
	public void updateConfigurationHistorical(String ctx, String name, Map<String, MigrationVersionInfo> versions, ConceptFilters filter) throws TeamRepositoryException;
	
	/**
	 * Both historical creators take an explicit creation time, a creator handle and an auditable
	 * flag; the baseline starts from a stream id, the stream from a baseline id.
	 */
	public String createHistoricalBaseline(String streamId, String name, String description, java.sql.Timestamp creationDate, IContributorHandle creatorId, boolean auditable) throws TeamRepositoryException;

	public String createHistoricalStreamFromBaseline(String baselineId, String name, String description, java.sql.Timestamp creationDate, IContributorHandle creatorId, boolean auditable) throws TeamRepositoryException;
	
	/**
	 * Dependencies are added or removed one at a time here, while updateConfiguration takes the
	 * whole collection at once.
	 */
	public void addDependency(String ctx, String dependency) throws TeamRepositoryException;
	
	public void removeDependency(String ctx, String dependency) throws TeamRepositoryException;
	
	public void commitHistoricalChangeSet(String ctx) throws TeamRepositoryException;
	
	/**
	 * Three required booleans choose which kinds of configuration are returned for the component;
	 * there is no overload with defaults.
	 */
	public Collection<String> getAllConfigurationsForComponent(String componentId, boolean includeStreams, boolean includeBaselines, boolean includeArchived) throws TeamRepositoryException;
	
	public boolean canCommitChangeSet(String ctx) throws TeamRepositoryException;

	/**
	 * Historical change set that can be created archived.
	 */
	public String createHistoricalChangeSet(String stream, String title, String comment, java.sql.Timestamp creationDate, IContributorHandle creator, boolean isArchived) throws TeamRepositoryException;

	/**
	 * force is passed with the component id on archiving; restoreComponent takes no such flag.
	 */
	public void archiveComponent(String componentId, boolean force) throws TeamRepositoryException;

	public void restoreComponent(String componentId) throws TeamRepositoryException;

	public void updateHistoricalVersion(String configurationUri, String concept, java.sql.Timestamp historicalCreated, String newVersion, String newStorage) throws TeamRepositoryException;

	public boolean isComponentNameUniqueInProjectArea(String title, UUID projectArea) throws TeamRepositoryException;

	/**
	 * Reverses the given change sets in the stream; returns the change set holding the reversal.
	 */
	public String reverseChangeSets(String streamId, Collection<String> changeSetIds, String title) throws TeamRepositoryException;

	public Collection<String> getDependingChangeSets(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException;

	public Collection<String> getAllStreamsChangeSetWasDeliveredTo(String changeSetId) throws TeamRepositoryException;

	/**
	 * types is varargs, so callers may pass zero, one or many ConfigurationType values. It returns
	 * a List, whereas getChildren returns a Collection.
	 */
	public List<String> getChildren2(String configurationId, boolean excludeArchived, ConfigurationType... types) throws TeamRepositoryException;

	/**
	 * Takes the component as a URI string and returns one TopLevelConfigurations object rather
	 * than a collection of ids.
	 */
	public TopLevelConfigurations getTopLevelConfigurationsWithComponent(String componentUri) throws TeamRepositoryException;

	public void prepareStorageForHistoricalMigration() throws TeamRepositoryException;

	/**
	 * The security context calls identify streams and configurations by String id and team and
	 * project areas by UUID.
	 */
	public void setSecurityContext(String streamId, UUID teamArea) throws TeamRepositoryException;

	public UUID getActiveSecurityContext(String configurationId) throws TeamRepositoryException;

	public Collection<String> findStreamsForProcessArea(UUID teamArea, UUID projectArea) throws TeamRepositoryException;

	public void updateVersionAsCurrent(String versionId, boolean isCurrent) throws TeamRepositoryException;

	/**
	 * Takes no arguments and returns nothing, and since it declares no checked exception, callers
	 * need no try block for it.
	 */
	public void updateCacheHitRatioForAllCaches();
}
