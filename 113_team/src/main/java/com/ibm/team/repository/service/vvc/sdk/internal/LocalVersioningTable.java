/*
 * Answers questions about the VVCMODEL.VERSION table and its joins to CONFIGURATION, COMPONENT and
 * REPOSITORY.QUERYABLE_JPI_MAPPING, using the JDBC connection of the transaction the instance was
 * built for. Each query is written with {TABLE.column} placeholders that the query rewriter turns
 * into real SQL, then run through QueryFetchRows or a PreparedStatement. When the repository has
 * rename mappings, concept and component URIs are turned into JPIs before they are bound and
 * turned back into URIs on the way out. IN lists are capped at 1000 bind markers, so larger inputs
 * are cut into batches whose results are unioned. The static initializeCurrentUuids runs a
 * checking transaction, then many short write transactions that fill VERSION.CURRENT_UUID in
 * batches, then a read-only verification pass.
 */
package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.VersionImpl;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.nio.channels.CancelledKeyException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Every instance holds the connection of one transaction, so the static migration builds a fresh
 * instance inside each transaction it opens and never reuses one across transactions.
 */
@SuppressWarnings("nls")
public class LocalVersioningTable {

    /**
     * Upper bound on bind markers in a single IN list; inArgList rejects anything larger, so every
     * caller that might exceed it cuts its input into batches of exactly this size plus one
     * remainder batch.
     */
    private static final int MAX_IN_CLAUSE_LENGTH = 1000;

    /**
     * Service property read by initializeCurrentUuids to choose how many VERSION rows each write
     * transaction selects and updates.
     */
    private static final String BATCH_SIZE_PROPERTY = "com.ibm.team.repository.service.internal.vvc.LocalVersioningTable.batchSize";

    /**
     * Because each batch becomes one IN list, a configured batch size above MAX_IN_CLAUSE_LENGTH
     * makes inArgList throw during the update step.
     */
    private static final int BATCH_SIZE_DEFAULT = 1000;

    //TODO: better DB abstraction than caching these 3 things?
    private final Connection connection;

    /**
     * Supplies database-specific row-limit clauses and tells whether storage and concept columns
     * hold URL hashes rather than JPIs.
     */
    private final IDbProvider provider;

    /**
     * Turns {TABLE.column} placeholders into physical table and column names; every SQL string
     * here passes through it before execution.
     */
    private final RepositoryQueryRewriter queryRewriter;

    /**
     * Converts between URLs and JPIs; some methods call it directly even when no mappings exist,
     * so its conversions must also work in that case.
     */
    private final IJPIMappingService jpiMappingService;

    /**
     * Debug output is only built when this log has debug enabled, and two queries add extra
     * columns under the same condition.
     */
    private final Log log;

    /** Are there any server rename mappings for this repository?
     *  (If so, URIs are converted to and from JPIs with the mapping service.)
     */
    private final boolean hasServerRenameMappings;

    /**
     * Registry lookup by the Version model class name in the com.ibm.team.vvc namespace; used to
     * build version item handles from item ids returned by the identical-timestamp check.
     */
    public static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc");

    /**
     * Caches the mediator's transaction connection and provider, so the instance is only usable
     * while that transaction is open.
     */
    public LocalVersioningTable(IRdbRepositoryDataMediator txMediator,
            IComponentMetadataProviderManagerService componentMetadataProviderManagerService,
            IJPIMappingService jpiMappingService, Log log) throws TeamRepositoryException {
        this.connection = txMediator.getTxConnection();
        this.provider = txMediator.getProvider();

        //need rewriter for both repository and com.ibm.team.vvc
        this.queryRewriter = new RepositoryQueryRewriter(new Schema[] {
                componentMetadataProviderManagerService.getSchema("com.ibm.team.vvc"),
                componentMetadataProviderManagerService.getSchema("com.ibm.team.repository")
        });
        this.jpiMappingService = jpiMappingService;
        this.log = log;

        // Read once at construction; getJpisForUris and getUrisForJpis depend on it, while the
        // storage-URL and timestamp queries ask the mapping service again at call time.
        this.hasServerRenameMappings = jpiMappingService.hasMappings();
    }

    /**
     * Returns those of the given concepts that have no version in the given component.
     */
    public Set<String> getConceptsNotInComponent(IComponentHandle componentHandle, Set<String> conceptUris) throws TeamRepositoryException {
        // An empty input returns at once, which also keeps inArgList from being called with zero
        // markers.
        if (conceptUris.isEmpty()) {
            debug("Calculating concepts not in component %s: <none>; returning empty set",
                    componentHandle);
            return Collections.emptySet();
        }

        debug(conceptUris, "Calculating concepts not in component %s:", componentHandle);

        // Up to 1000 concepts fit one IN list, so one query suffices and no union set is built.
        if (conceptUris.size() <= MAX_IN_CLAUSE_LENGTH) {
            // Special case: no batching required.
            Set<String> conceptsNotInComponent = getConceptsNotInComponentBatch(componentHandle, conceptUris);
            debug(conceptsNotInComponent, "Calculated concepts:");
            return conceptsNotInComponent;
        }

        // We need to partition the concepts into batches of 1000 concepts and union them together.
        Set<String> allConceptsNotInComponent = new HashSet<String>();
        // One reusable batch set, flushed and cleared each time it reaches 1000; for 2500 concepts
        // this runs batches of 1000 and 1000 inside the loop and 500 after it.
        Set<String> conceptsNotInComponent = new HashSet<String>(MAX_IN_CLAUSE_LENGTH);
        for (Iterator<String> conceptIterator = conceptUris.iterator(); conceptIterator.hasNext(); ) {
            String concept = conceptIterator.next();
            conceptsNotInComponent.add(concept);
            // Flushing at exactly the limit keeps every batch within what inArgList accepts.
            if (conceptsNotInComponent.size() == MAX_IN_CLAUSE_LENGTH) {
                allConceptsNotInComponent.addAll(getConceptsNotInComponentBatch(componentHandle, conceptsNotInComponent));
                conceptsNotInComponent.clear();
            }
        }

        /*
         * If there's anything left over in the partial batch, process it separately.
         */
        if (!conceptsNotInComponent.isEmpty()) {
            // The leftover batch holds fewer than 1000 concepts, and is skipped when the input
            // size is an exact multiple of 1000.
            allConceptsNotInComponent.addAll(getConceptsNotInComponentBatch(componentHandle, conceptsNotInComponent));
        }

        debug(allConceptsNotInComponent, "Calculated concepts:");

        return allConceptsNotInComponent;
    }


    /**
     * Performs the actual logic of {@link #getConceptsNotInComponent} on a single batch of at most
     * {@link #MAX_IN_CLAUSE_LENGTH} concepts.
     *
     * @param componentHandle The component to test
     * @param conceptUris Reconciled concepts to test
     * @return the set of concepts not in the component.
     * @throws TeamRepositoryException
     */
    private Set<String> getConceptsNotInComponentBatch(IComponentHandle componentHandle, Set<String> conceptUris)
            throws TeamRepositoryException {
        // Only checked when assertions are enabled; inArgList rejects oversized lists regardless.
        assert conceptUris.size() <= MAX_IN_CLAUSE_LENGTH :
            "The number of concepts is too large (" + conceptUris.size() + " > " + MAX_IN_CLAUSE_LENGTH + ")";

        // Guards inArgList, which throws for zero markers.
        if (conceptUris.isEmpty()) {
            return Collections.emptySet();
        }

        /*
         * If we have JPI mappings, we need to work with JPIs in the database query. Otherwise, just use the given URIs.
         */
        Set<String> conceptJpis = getJpisForUris(conceptUris);

        // A copy is needed because getJpisForUris hands back the caller's own set when there are
        // no mappings, and removing from it would change the caller's input.
        final Set<String> conceptJpisNotInComponent = new HashSet<String>(conceptJpis);

        try {
            // The query returns only those JPIs from the input that have a version in some
            // configuration of the component, so each returned row removes one JPI from the
            // remainder set.
            try (final QueryFetchRows fetcher = getConceptsInComponent(componentHandle, conceptJpis);) {
               while (fetcher.next()) {
                   // The query is distinct, so each JPI arrives at most once; remove returns true
                   // only when it was still present.
                   if (conceptJpisNotInComponent.remove((String) fetcher.currentRow()[0])) {
                       // stop looking if there aren't any left
                       if (conceptJpisNotInComponent.isEmpty()) {
                           // Once every concept has been found the rest of the result set is not
                           // read; try-with-resources still closes the fetcher on this early
                           // return.
                           return Collections.emptySet();
                       }
                   }
               }
            }
        } catch (SQLException ex) {
            // The SQLException is wrapped into a TeamRepositoryException as an internal error.
            throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
        }

        // Whatever survived the removals had no matching version, and is turned back into URIs for
        // the caller.
        return getUrisForJpis(conceptJpisNotInComponent);
    }

    /**
     * With mappings this returns a new set of JPIs; without them it returns the very same set
     * object, so callers must copy before changing the result.
     */
    private Set<String> getJpisForUris(Set<String> uris) throws TeamRepositoryException {
        if (hasServerRenameMappings) {
            Set<String> jpis = new HashSet<String>(uris.size());
            for (String uri : uris) {
                jpis.add(jpiMappingService.urlToJpi(uri));
            }
            return jpis;
        }
        return uris;
    }

    /**
     * Mirror of getJpisForUris, with the same rule that the input set itself comes back when there
     * are no mappings.
     */
    private Set<String> getUrisForJpis(Set<String> jpis) throws TeamRepositoryException {
        if (hasServerRenameMappings) {
            Set<String> uris = new HashSet<String>(jpis.size());
            for (String jpi : jpis) {
                uris.add(jpiMappingService.jpiToUrl(jpi));
            }
            return uris;
        }
        return jpis;
    }

    /**
     * Returns the ids of all components that contain a version of any of the given concepts.
     */
    public Set<String> getComponentsContainingConcepts(Set<String> conceptUris) throws TeamRepositoryException {
        // No concepts means no query and an empty result.
        if (conceptUris.isEmpty()) {
            debug("Calculating components containing concepts: <none>; returning empty set");
            return Collections.emptySet();
        }

        Set<String> componentJpis = new HashSet<String>();

        try {
            debug(conceptUris, "Calculating components containing concepts:");

            // Concepts are matched against the VERSION table by JPI, so URIs are converted first
            // when mappings exist.
            Set<String> conceptJpis = getJpisForUris(conceptUris);

            // Fills in componentJpis.
            addComponentsContainingConcepts(conceptJpis, componentJpis);

            debug(componentJpis, "Calculated components:");
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
        }

        // Component ids are collected as JPIs from the COMPONENT id column and converted back to
        // URIs only at the end.
        return getUrisForJpis(componentJpis);
    }

    /**
     * Returns the ids of all other components that share at least one concept with the given component.
     */
	public Set<String> getOverlapSet(IComponent component) throws TeamRepositoryException {
		// Rejects null before any query is built, since the component id seeds the exclusion set.
		if (component == null) {
			 throw new IllegalArgumentException("component must not be null"); //$NON-NLS-1$
		}

		debug("Calculating overlap set for component %s", component);

		// This fetcher stays open while the batch queries run, so two result sets are open on the
		// same connection at the same time.
		try (QueryFetchRows fetcher = getAllConceptsInComponent(component);) {
        	// initialize the set of JPIs with the input component
            Set<String> componentJpis;
            // Seeding the set with the component's own id puts it into the NOT IN list of the
            // first batch query, so it is never reported as overlapping itself; both branches
            // build the same one-element set and differ only in URI to JPI conversion.
            if (hasServerRenameMappings) {
                componentJpis = new HashSet<String>();
                componentJpis.add(jpiMappingService.urlToJpi(component.getId()));
            } else {
                componentJpis = new HashSet<String>();
                componentJpis.add(component.getId());
            }

            // go through the concepts in batches of 1000
            Set<String> conceptJpis = new HashSet<String>();
            while (fetcher.next()) {
                String concept = (String)fetcher.currentRow()[0];
                conceptJpis.add(concept);

                // Flushes each full batch of 1000 concept JPIs; components found by earlier
                // batches are excluded from later queries because componentJpis grows in place.
                if (conceptJpis.size() == MAX_IN_CLAUSE_LENGTH) {
                    addComponentsContainingConceptsBatch(conceptJpis, componentJpis);
                    conceptJpis.clear();
                }
            }

            // process anything left over from the last non-1000-batch
            if (!conceptJpis.isEmpty()) {
                // The final partial batch; skipped when the component has no versions or an exact
                // multiple of 1000 concepts.
                addComponentsContainingConceptsBatch(conceptJpis, componentJpis);
            }

            Set<String> uris = getUrisForJpis(componentJpis);
            // Removes the seed id added above, leaving only other components; with mappings the
            // seed has been through urlToJpi and jpiToUrl along with the rest.
            uris.remove(component.getId());

            debug(uris, "Calculated overlap set for %s:", component);

            return uris;
		} catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
		}
	}

    /**
     * The query string holds %n and one %s, so String.format both expands line separators and
     * inserts the IN list; bind order is the component item id first, then each concept in the
     * set's iteration order.
     */
    private QueryFetchRows getConceptsInComponent(IComponentHandle componentHandle, Set<String> conceptJpis) throws SQLException, TeamRepositoryException {
        String queryString =
            "select distinct {v.concept}%n" +
            "from {VVCMODEL.CONFIGURATION c}%n" +
            "join {VVCMODEL.VERSION v} on {c.itemId} = {v.configuration.itemId}%n" +
            "where {c.component.itemId} = ?%n" +
            "and {v.concept} in (%s)";
        // For three concepts the IN list becomes ?,?,? and the statement needs four bound values
        // in all.
        queryString = String.format(queryString, inArgList(conceptJpis.size()));
        queryString = queryRewriter.rewriteQuery(queryString);

        //parmeterTypes: length will be 1 for component plus conceptUris.size()
        int[] parameterTypes = new int[1 + conceptJpis.size()];
        Object[] parameters = new Object[parameterTypes.length];

        // The component item id takes type code 4, as item ids do throughout this class, while
        // each concept JPI takes type code 2.
        parameterTypes[0] = 4;
        parameters[0] = componentHandle.getItemId();

        int i = 1;
        for (Iterator<String> j = conceptJpis.iterator(); j.hasNext(); ++i) {
            parameterTypes[i] = 2;
            parameters[i] = j.next();
        }

        // One output column, the distinct concept value.
        int[] outputTypes = {
                2
        };

        return new QueryFetchRows(connection, queryString, parameterTypes, parameters, outputTypes,
                provider);
    }

    /**
     * Same batching as getConceptsNotInComponent, but each batch adds into componentJpis, which is
     * also used as the exclusion list of the next batch query.
     */
    private void addComponentsContainingConcepts(Set<String> conceptJpis, Set<String> componentJpis) throws SQLException, InternalRepositoryException {
        if (conceptJpis.size() <= MAX_IN_CLAUSE_LENGTH) {
            addComponentsContainingConceptsBatch(conceptJpis, componentJpis);
            return;
        }

        /*
         * We need to partition the concepts into batches and union them together.
         */
        Set<String> conceptBatch = new HashSet<String>(MAX_IN_CLAUSE_LENGTH);
        for (Iterator<String> conceptIterator = conceptJpis.iterator(); conceptIterator.hasNext(); ) {
            String concept = conceptIterator.next();
            conceptBatch.add(concept);
            if (conceptBatch.size() == MAX_IN_CLAUSE_LENGTH) {
                addComponentsContainingConceptsBatch(conceptBatch, componentJpis);
                conceptBatch.clear();
            }
        }

        /*
         * If there's anything left over in the partial batch, process it separately.
         */
        if (!conceptBatch.isEmpty()) {
            addComponentsContainingConceptsBatch(conceptBatch, componentJpis);
        }
    }

    /**
     * componentJpis is both input and output: its current contents are excluded by the query, and
     * newly found components are added to it.
     */
    private void addComponentsContainingConceptsBatch(Set<String> conceptJpis,
            Set<String> componentJpis) throws SQLException,
            InternalRepositoryException {
        assert conceptJpis.size() <= MAX_IN_CLAUSE_LENGTH :
            "The number of concepts is too large (" + conceptJpis.size() + " > " + MAX_IN_CLAUSE_LENGTH + ")";

        try (QueryFetchRows fetcher = getComponentsContainingConcepts(conceptJpis, componentJpis);) {
            while (fetcher.next()) {
                String componentJpi = (String)fetcher.currentRow()[0];
                // With debug on, the distinct covers three columns, so one component can come back
                // on several rows; add returns false for the repeats and only the first one is
                // logged.
                boolean added = componentJpis.add(componentJpi);
                // The configuration and concept columns exist only when the query was built with
                // debug enabled, so they are read only under the same check.
                if (added && log.isDebugEnabled()) {
                    String configurationJpi = (String)fetcher.currentRow()[1];
                    String conceptJpi = (String)fetcher.currentRow()[2];
                    debug("  Found component %s with concept %s in configuration %s.", componentJpi, conceptJpi, configurationJpi);
                }
            }
        }
    }

    /**
     * Returns an open fetcher that the caller must close; bind order is all component ids for the
     * NOT IN list first, then all concept JPIs for the IN list, matching their order in the SQL.
     */
    private QueryFetchRows getComponentsContainingConcepts(Set<String> conceptJpis,
            Set<String> componentJpis) throws SQLException {
        // An empty or null exclusion set drops the NOT IN clause, because inArgList cannot produce
        // a list of zero markers.
        boolean usingComponentJpis = componentJpis != null && !componentJpis.isEmpty();
        String queryString;
        if (usingComponentJpis) {
            queryString =
                "select distinct {o.id}" + (log.isDebugEnabled() ? ", {c.id}, {v.concept}" : "") + "%n" +
                "from {VVCMODEL.CONFIGURATION c}%n" +
                "join {VVCMODEL.COMPONENT o} on {c.component.itemId} = {o.itemId}%n" +
                "join {VVCMODEL.VERSION v} on {c.itemId} = {v.configuration.itemId}%n" +
                "where {o.id} not in (%s)%n" +
                "and {v.concept} in (%s)";

            // The two %s slots fill in order: component markers, then concept markers.
            queryString = String.format(queryString, inArgList(componentJpis.size()), inArgList(conceptJpis.size()));
        } else {
            queryString =
                "select distinct {o.id}" + (log.isDebugEnabled() ? ", {c.id}, {v.concept}" : "") + "%n" +
                "from {VVCMODEL.CONFIGURATION c}%n" +
                "join {VVCMODEL.COMPONENT o} on {c.component.itemId} = {o.itemId}%n" +
                "join {VVCMODEL.VERSION v} on {c.itemId} = {v.configuration.itemId}%n" +
                "where {v.concept} in (%s)";
            queryString = String.format(queryString, inArgList(conceptJpis.size()));
        }
        queryString = queryRewriter.rewriteQuery(queryString);

        //parameter types: one for each component id and one for each concept
        int capacity = (usingComponentJpis ? componentJpis.size() : 0) + conceptJpis.size();
        int[] parameterTypes = new int[capacity];
        // Every parameter here is a string id or JPI, so all take type code 2.
        Arrays.fill(parameterTypes, 2);
        Object[] parameters = new Object[parameterTypes.length];

        int i = 0;
        if (usingComponentJpis) {
            for (Iterator<String> j = componentJpis.iterator(); j.hasNext(); ++i) {
                parameters[i] = j.next();
            }
        }

        for (Iterator<String> j = conceptJpis.iterator(); j.hasNext(); ++i) {
            parameters[i] = j.next();
        }

        // Three output columns in debug mode, one otherwise, matching the select list built above.
        int[] outputTypes = log.isDebugEnabled() ?
                new int[] { 2, 2, 2 } :
                new int[] { 2 };

        return new QueryFetchRows(connection, queryString, parameterTypes, parameters, outputTypes,
                provider);
    }

    /**
     * Returns an open fetcher for the caller to close, which is why the resource warning is
     * suppressed.
     */
    @SuppressWarnings("resource")
    private QueryFetchRows getAllConceptsInComponent(IComponentHandle componentHandle) throws SQLException {
        // This string is not passed to String.format, so it uses plain newlines instead of %n.
        String queryString =
            "select distinct {v.concept}\n" +
            "from {VVCMODEL.VERSION v}\n" +
            "join {VVCMODEL.CONFIGURATION c} on {v.configuration.itemId} = {c.itemId}\n" +
            "where {c.component.itemId} = ?";
        queryString = queryRewriter.rewriteQuery(queryString);

        int[] parmeterTypes = {
                4
        };

        Object[] parameters = {componentHandle.getItemId()};

        int[] outputTypes = {
                2
        };

        return new QueryFetchRows(connection, queryString, parmeterTypes, parameters, outputTypes,
                provider);
    }

    /**
     * Fetch the list of configuration ids that contain multiple versions that are marked as 'current'
     *
     * @return the list of configuration item ids
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("resource")
    public List<UUID> getConfigsWithMultipleVersionsAsCurrent() throws TeamRepositoryException {
        // Groups current versions by configuration and concept and keeps groups with more than one
        // row; distinct collapses a configuration that has several such concepts into a single
        // row.
        String queryString =
                "select distinct {configuration.itemId}\n" +
                "from {VVCMODEL.VERSION}\n"+
                "where {current} = 1\n" +
                "group by {configuration.itemId}, {concept}\n" +
                "having count({concept}) > 1";

        // No bind parameters: the query scans the whole VERSION table.
        queryString = queryRewriter.rewriteQuery(queryString);

        int[] parmeterTypes = {};

        Object[] parameters = {};

        //ResultSet returns: item id of the configuration
        int[] outputTypes = {
                2
        };

        try {

            try (QueryFetchRows fetcher = new QueryFetchRows(connection, queryString, parmeterTypes, parameters, outputTypes, provider)) {
                List<UUID> configItems = new ArrayList<UUID>();
                while (fetcher.next()) {
                     String configItemId = (String)fetcher.currentRow()[0];
                     configItems.add(UUID.valueOf(configItemId));
                }

                // The deleted-configuration id is excluded from the result; the list holds each id
                // at most once, so one removal is enough.
                configItems.remove(RepairVersions.DELETED_CONFIG_ID);

                return configItems;
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }
    /**
     * Check to see if there are multiple versions per configuration
     * @param configurationHandle
     * @return a mapping of concept to count
     * @throws TeamRepositoryException
     */
    public Map<String, Integer> checkVersions(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
        // For one configuration, lists each concept with more than one current version and how
        // many; a concept with three current versions maps to 3.
        String queryString =
                "select distinct {concept}, count({concept})\n" +
                "from {VVCMODEL.VERSION}\n"+
                "where {configuration.itemId} = ? and {current} = 1\n" +
                "group by {concept}\n" +
                "having count({concept}) > 1";

        queryString = queryRewriter.rewriteQuery(queryString);

        int[] parmeterTypes = {
            4
        };

        Object[] parameters = {
            configurationHandle.getItemId()
        };

        //ResultSet returns: concept uri and count
        int[] outputTypes = {
                2,
                0
        };
        try {
            try (QueryFetchRows fetcher = new QueryFetchRows(connection, queryString, parmeterTypes, parameters, outputTypes, provider)) {
                Map<String, Integer> problems = new HashMap<String, Integer>();
                while (fetcher.next()) {
                    String concept = (String)fetcher.currentRow()[0];
                    int count = ((Number)fetcher.currentRow()[1]).intValue();

                    // Converted to a URL through the mapping service even when the cached flag
                    // says there are no mappings.
                    concept = jpiMappingService.jpiToUrl(concept);

                    problems.put(concept, count);
                }

                return problems;
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }

    /**
     * Return the number of rows in the table.
     *
     * @return the number of rows in the table.
     * @throws TeamRepositoryException
     */
    public int getRowCount() throws TeamRepositoryException {
        // Same table count as getTotalVersionCount, but returned as int and failing with an
        // exception when no row comes back.
        String queryString = "select count(*) from {VVCMODEL.VERSION}";
        queryString = queryRewriter.rewriteQuery(queryString);

        try {
            try (PreparedStatement query = connection.prepareStatement(queryString);) {
                try (ResultSet resultSet = query.executeQuery();) {
                    if (resultSet.next()) {
                        return resultSet.getInt(1);
                    }

                    // count(*) yields a row on every query, so this is reached only if the driver
                    // returns no row at all.
                    throw new InternalRepositoryException("Could not count rows in VVCMODEL.VERSION table");
                }
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }

    /**
     * Initialize {@code VERSION.CURRENT_UUID}.
     *
     * @param internalTransactionService for breaking up this extremely long transaction.
     * @param componentMetadataProviderManagerService for constructing {@link RepositoryQueryRewriter}.
     * @param jpiMappingService for converting URIs in/out.
     * @param logger for progress logging.
     * @throws TeamRepositoryException
     */
    public static void initializeCurrentUuids(final IInternalTransactionService internalTransactionService,
	    final IComponentMetadataProviderManagerService componentMetadataProviderManagerService,
	    final IJPIMappingService jpiMappingService, final JazzLog logger) throws TeamRepositoryException {
	// Runs before the first inner transaction is opened, so the caller's transaction state is
	// checked before any work starts.
	internalTransactionService.checkValidTransaction(1);

	// First, make a read-only transaction to get the total rows and check for badness.
	final int[] expectedTotalRowCountRef = new int[1];
	// Read-only check transaction: the batch update gives every current row the same marker value,
	// so a concept with two current rows in one configuration would end up with two marker rows;
	// such data stops the whole run before anything is written.
	internalTransactionService.runInTransaction(true, new IRepositoryRunnable<Void>() {
	    @Override
	    public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		LocalVersioningTable versionTable = new LocalVersioningTable((IRdbRepositoryDataMediator) txMediator,
			componentMetadataProviderManagerService, jpiMappingService, logger);

		List<UUID> configsWithMultipleVersionsAsCurrent = versionTable.getConfigsWithMultipleVersionsAsCurrent();
		if (!configsWithMultipleVersionsAsCurrent.isEmpty()) {
		    throw new InternalRepositoryException("Multiple current versions are present in "
			    + configsWithMultipleVersionsAsCurrent.size() + " configurations");
		}

		expectedTotalRowCountRef[0] = versionTable.getRowCount();
		return null;
	    }
	});
	// Row count taken in the read-only pass; it only drives the progress percentage and the
	// empty-table shortcut.
	int expectedTotalRowCount = expectedTotalRowCountRef[0];

	logger.info("Initializing {0} VERSION.CURRENT_UUID values.", new Object[] { Integer.valueOf(expectedTotalRowCount) });

	// If there are no rows, there is nothing to initialize.
	if (expectedTotalRowCount == 0) {
	    return;
	}

	final int batchSize = RepositoryServiceProperties.INSTANCE.getIntegerProperty(BATCH_SIZE_PROPERTY, BATCH_SIZE_DEFAULT);

	int totalRowCount = 0;
	// Progress is logged at most about once per 1000 milliseconds, plus once when the count
	// reaches the expected total.
	long progressInterval = 1000L;
	long progressNext = System.currentTimeMillis() + progressInterval;
	// Each pass runs one write transaction that converts up to batchSize rows still holding the
	// default value; the loop ends only when a pass finds no such rows.
	while (true) {
	    int rowCount = internalTransactionService.runInTransaction(false, new IRepositoryRunnable<Integer>() {

		@Override
		public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		    LocalVersioningTable versionTable = new LocalVersioningTable((IRdbRepositoryDataMediator) txMediator,
			    componentMetadataProviderManagerService, jpiMappingService, logger);
		    // A new table object per transaction, because each one caches that transaction's
		    // connection.
		    return versionTable.initializeCurrentUuidsBatch(batchSize);
		}
	    });

	    // No rows left at the default value, so all four invariants are checked in a read-only
	    // transaction before returning.
	    if (rowCount == 0) {
		logger.info("Verifying initialized VERSION.CURRENT_UUID values.");
		internalTransactionService.runInTransaction(true, new IRepositoryRunnable<Void>() {
		    @Override
		    public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
			LocalVersioningTable versionTable = new LocalVersioningTable((IRdbRepositoryDataMediator) txMediator,
				componentMetadataProviderManagerService, jpiMappingService, logger);
			versionTable.verifyCurrentUuids();
			return null;
		    }
		});
		logger.info("Verification succeeded.");
		return;
	    }
	    totalRowCount += rowCount;

	    // For 2500 converted rows out of 10000 expected this logs 25.0 percent; the equality test
	    // makes the completing pass log even inside the one-second window.
	    if (System.currentTimeMillis() >= progressNext || totalRowCount == expectedTotalRowCount) {
		double percent = (double) totalRowCount / (double) expectedTotalRowCount * 100.0;
		logger.info("Initialized {0} VERSION.CURRENT_UUID values; {1}% complete.",
			new Object[] { Integer.valueOf(totalRowCount), Double.valueOf(percent) });
		progressNext = System.currentTimeMillis() + progressInterval;
	    }
	}
    }

    // Processes one batch of rows; called in its own transaction for each batch.
    private int initializeCurrentUuidsBatch(int batchSize) throws TeamRepositoryException {
	// The three provider clauses go before the column, after the where condition and at the end of
	// the statement, so each database can place its row-limit syntax where it needs it; all limit
	// the select to batchSize rows.
	String topNRows = provider.topNClause(batchSize);
	String maxRowNum = provider.maxRowNumClause(batchSize);
	String fetchFirstNRows = provider.fetchFirstNRowsClause(batchSize);

	String sql =
		String.format("select %s {itemId} from {VVCMODEL.VERSION} where {currentUuid}=? %s %s", topNRows, maxRowNum, fetchFirstNRows);

	sql = queryRewriter.rewriteQuery(sql);

	List<String> itemIds = new ArrayList<String>();
	try {
	    try (PreparedStatement statement = connection.prepareStatement(sql);) {
		// Selects rows whose currentUuid still holds the default, so rows converted by earlier
		// committed batches are not picked again.
		statement.setString(1, VersionImpl.CURRENT_UUID_DEFAULT.getUuidValue());
		try ( 		ResultSet resultSet = statement.executeQuery();) {

		    while (resultSet.next()) {
			itemIds.add(resultSet.getString(1));
		    }
		}
	    }
	} catch (SQLException ex) {
	    throw TeamRepositoryExceptionHelper.wrapException(ex);
	}
	// Zero means nothing is left, which is the signal that ends the caller's loop.
	if (itemIds.isEmpty()) {
	    return 0;
	}

	// Current rows get the shared marker, all other rows get their own item id; only the selected
	// ids are touched, and the list size is limited by inArgList to 1000.
	sql =
		String.format("update {VVCMODEL.VERSION} set {currentUuid} = case when {current} = 1 then ? else {itemId} end where {itemId} in (%s)",
			inArgList(itemIds.size()));

	sql = queryRewriter.rewriteQuery(sql);

	try {
	    try (PreparedStatement statement = connection.prepareStatement(sql);) {
		// The marker takes parameter 1 and the item ids follow from index 2, in the same order as
		// the IN list markers.
		statement.setString(1, VersionImpl.CURRENT_UUID_MARKER.getUuidValue());
		int i = 2;
		for (String itemId : itemIds) {
		    statement.setString(i, itemId);
		    ++i;
		}

		int rowCount = statement.executeUpdate();
		// Each selected id names one row, so any other update count is reported as an internal
		// error instead of being counted as progress.
		if (rowCount != itemIds.size()) {
		    throw new InternalRepositoryException("Expected " + itemIds.size() + " updated rows but got " + rowCount);
		}

		return rowCount;
	    }
	} catch (SQLException ex) {
	    throw TeamRepositoryExceptionHelper.wrapException(ex);
	}
    }

    /**
     * Verify all {@code CURRENT_UUID} values for {@code VERSION}s.
     *
     * @throws TeamRepositoryException
     */
    private void verifyCurrentUuids() throws TeamRepositoryException {
	// Four counts must all be zero: no default values left, no nulls, every current row carries
	// the marker, and every non-current row carries its own item id.
	String sql = "select count(*) from {VVCMODEL.VERSION} where {currentUuid} = ?";
	sql = queryRewriter.rewriteQuery(sql);

	try {
	    try (PreparedStatement statement = connection.prepareStatement(sql);) {
		statement.setString(1, VersionImpl.CURRENT_UUID_DEFAULT.getUuidValue());
		try (ResultSet resultSet = statement.executeQuery();) {
		    // count(*) returns exactly one row, so the result of next is not checked.
		    resultSet.next();
		    int count = resultSet.getInt(1);
		    debug("There are %d default values", count);
		    if (count != 0) {
			throw new InternalRepositoryException(String.format("Found %d unexpected default values", count));
		    }
		}
	    }
	} catch (SQLException ex) {
	    throw TeamRepositoryExceptionHelper.wrapException(ex);
	}

	sql = "select count(*) from {VVCMODEL.VERSION} where {currentUuid} is null";
	sql = queryRewriter.rewriteQuery(sql);

	try {
	    try (PreparedStatement statement = connection.prepareStatement(sql);) {
		try (ResultSet resultSet = statement.executeQuery();) {
		    resultSet.next();
		    int count = resultSet.getInt(1);
		    debug("There are %d NULL values", count);
		    if (count != 0) {
			throw new InternalRepositoryException(String.format("Found %d unexpected NULL values", count));
		    }
		}
	    }
	} catch (SQLException ex) {
	    throw TeamRepositoryExceptionHelper.wrapException(ex);
	}

	sql = "select count(*) from {VVCMODEL.VERSION} where {current} = 1 and {currentUuid} != ?";
	sql = queryRewriter.rewriteQuery(sql);

	try {
	    try (PreparedStatement statement = connection.prepareStatement(sql);) {
		statement.setString(1, VersionImpl.CURRENT_UUID_MARKER.getUuidValue());
		try (ResultSet resultSet = statement.executeQuery();) {
		    resultSet.next();
		    int count = resultSet.getInt(1);
		    debug("There are %d non-marker values where current = 1", count);
		    if (count != 0) {
			throw new InternalRepositoryException(String.format("Found %d unexpected non-marker values where current = 1", count));
		    }
		}
	    }
	} catch (SQLException ex) {
	    throw TeamRepositoryExceptionHelper.wrapException(ex);
	}

	// Compares two columns of the same row, so no bind parameter is needed.
	sql = "select count(*) from {VVCMODEL.VERSION} where {current} = 0 and {currentUuid} != {itemId}";
	sql = queryRewriter.rewriteQuery(sql);

	try {
	    try (PreparedStatement statement = connection.prepareStatement(sql);) {
		try (ResultSet resultSet = statement.executeQuery();) {
		    resultSet.next();
		    int count = resultSet.getInt(1);
		    debug("There are %d non-itemId values where current = 0", count);
		    if (count != 0) {
			throw new InternalRepositoryException(String.format("Found %d unexpected non-itemId values where current = 0", count));
		    }
		}
	    }
	} catch (SQLException ex) {
	    throw TeamRepositoryExceptionHelper.wrapException(ex);
	}
    }


    /**
     * Returns a list of n '?'s separated by commas.
     */
    private String inArgList(int n) {
        // Zero or negative counts are refused because an empty IN list is not valid SQL.
        if (n <= 0) {
            throw new IllegalArgumentException("n must be at least 1: " + n);
        }

        if (n > MAX_IN_CLAUSE_LENGTH) {
            throw new IllegalArgumentException("n must not exceed " + MAX_IN_CLAUSE_LENGTH + ": " + n);
        }

        // For n = 3 the builder reserves 2*3-1 = 5 characters and produces ?,?,?.
        StringBuilder builder = new StringBuilder(2 * n -1);
        builder.append('?');
        for (int i = 1; i < n; ++i) {
            builder.append(",?");
        }

        return builder.toString();
    }

    /**
     * Skips String.format entirely when debug is off, so callers can pass arguments without a
     * guard.
     */
    private void debug(String format, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(format, args));
        }
    }

    /**
     * Logs the formatted header, then one indented line per element; the collection is not read at
     * all when debug is off.
     */
    private void debug(Iterable<?> collection, String format, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(format, args));
            for (Object element : collection) {
                log.debug(String.format("  %s", element));
            }
        }
    }

    /**
     * Return the count of the version mappings of the given configuration in the VERSION table.
     * The parameter is: boolean returnTotalMappings: true - the total number of version
     * mappings of the configuration. false - only those mappings that are
     * marked as current=1
     *
     * @throws TeamRepositoryException
     */
    public long getVersionCount(IItemHandle configuration, boolean returnTotalMappings) throws TeamRepositoryException {
        // Counts either all VERSION rows of the configuration or only the current ones; the
        // configuration column is named directly rather than through a placeholder, and the item
        // id is bound as a string.
        long count = 0;
        String sql = null;
        if (returnTotalMappings) {
            // count all of the rows from VERSION with the given configuration item id
            sql = "select count(*) from {VVCMODEL.VERSION} where CONFIGURATION_ITEM_ID = ?";
            sql = queryRewriter.rewriteQuery(sql);
        } else {
            // count the rows from VERSION with the given configuration item id where the
            // current value is 1
            sql = "select count(*) from {VVCMODEL.VERSION} where {current} = 1 and CONFIGURATION_ITEM_ID = ?";
            sql = queryRewriter.rewriteQuery(sql);
        }

        try {
            try (PreparedStatement statement = connection.prepareStatement(sql);) {
                statement.setString(1, configuration.getItemId().getUuidValue().toString());

                try (ResultSet resultSet = statement.executeQuery();) {
                    // count(*) returns one row, so its value is read without checking next.
                    resultSet.next();
                    count = resultSet.getLong(1);
                }
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }

        return count;
    }

    /**
     * Return the total count of entries in the VERSION table.
     *
     * @throws TeamRepositoryException
     */
    public long getTotalVersionCount() throws TeamRepositoryException {
        // Same count as getRowCount, returned as long and without the missing-row exception.
        long count = 0;
        String sql = null;
        sql = "select count(*) from {VVCMODEL.VERSION}";
        sql = queryRewriter.rewriteQuery(sql);

        try {
            try (PreparedStatement statement = connection.prepareStatement(sql);) {
                try (ResultSet resultSet = statement.executeQuery();) {
                    resultSet.next();
                    count = resultSet.getLong(1);
                }
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }

        return count;
    }

    @SuppressWarnings("resource")
	public Set<UUID> getIncorrectUnreferencedVersionsInConfiguration(Configuration configuration, IProgressMonitor monitor)
            throws TeamRepositoryException {

        // For a baseline, a subquery finds, per concept of the parent configuration, the latest
        // creationTime not after the baseline's creation time; the outer join keeps versions at
        // that time which are unreferenced, and two versions sharing that time both qualify.
        // Otherwise only current unreferenced rows of the configuration are returned.
        String sql = null;
        if (configuration.isBaseline()) {
            sql="select {v.itemId} " +
                " from {VVCMODEL.VERSION v} " +
                " join (select {a.concept} c, {a.configuration.itemId} cfid, max({a.creationTime}) ct " +
                " from {VVCMODEL.VERSION a} " +
                " where {a.configuration.itemId} = ? " +
                " and {a.creationTime} <= ? " +
                " group by {a.configuration.itemId}, {a.concept}) t2 " +
                " on ({v.concept} = t2.c " +
                " and {v.configuration.itemId} = t2.cfid " +
                " and {v.creationTime} = t2.ct) " +
                " where {v.unreferenced} = 1 " +
                " order by {v.creationTime} desc";

        } else {

            sql="select {itemId} " +
                " from {VVCMODEL.VERSION} " +
                " where {configuration.itemId} = ? " +
                " and {current} = 1 " +
                " and {unreferenced} = 1 " +
                " order by {creationTime} desc";
         }

        // Defaults for the non-baseline query, a single configuration item id; baselines replace
        // both arrays before the query runs.
        int parmeterTypes[] = { 4 };
        Object parameters[] = { configuration.getItemId() };
        int[] outputTypes = {
                2
        };

        sql = queryRewriter.rewriteQuery(sql);

        try {

            if (configuration.isBaseline()) {
                // A baseline binds its parent's item id and its own creation time (type code 3),
                // matching the two markers in the subquery.
                parmeterTypes = new int[] { 4, 3 };
                parameters = new Object[] { configuration.getParent().getItemId(), configuration.getCreationTime() };
            }
            // Cancellation is checked before the query and again for every row, and surfaces as
            // CancelledKeyException, an unchecked exception, so it passes the SQLException
            // handler.
            if (monitor.isCanceled()) { throw new CancelledKeyException(); }
            try (QueryFetchRows fetcher = new QueryFetchRows(connection, sql, parmeterTypes, parameters, outputTypes, provider)) {
                Set<UUID> versionIds = new HashSet<UUID>();
                while (fetcher.next()) {
                    if (monitor.isCanceled()) { throw new CancelledKeyException(); }
                    // Collected into a set, so the descending creationTime order of the query is
                    // not kept.
                    versionIds.add(UUID.valueOf((String)fetcher.currentRow()[0]));
                }

                return versionIds;
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }

    /**
     * Returns the storage URLs that are unreferenced between the given time span.
     *
     * @param since -
     *            start of the time span
     * @param until -
     *            end of the time span
     * @param byModified if true, the modified field of the VERSION table is checked,
     * otherwise the creationTime field
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("resource")
	public QueryFetchRows getUnreferencedVersionStorageURLs(Timestamp since, Timestamp until, boolean byModified)
            throws TeamRepositoryException {
        // Returns an open fetcher over a time range and leaves closing it to the caller;
        // byModified picks the modified column over creationTime.
        return getUnreferencedVersionStorageURLsInternal(since, until, byModified, null);
    }

    /**
     * Return a list of input versions storageURLs that are unreferenced
     *
     * @throws TeamRepositoryException
     *
     */
    public List<String> getUnreferencedVersionStorageURLs(Collection<String> storageURLs) throws TeamRepositoryException {

        // Copied into a list so the input can be cut by index; 2300 URLs give sublists [0,1000),
        // [1000,2000) and [2000,2300), and an empty input runs no query.
        List<String> totalStorageURLs = new ArrayList<String>(storageURLs);
        List<String> unreferencedURLs = new ArrayList<String>();

        // process the urls stored on the VERSION table by starting at the 1st element and then
        // processing a batch size of MAX_IN_CLAUSE_LENGTH
        // continue this until the unreferences list is created
        for (int i = 0; i < storageURLs.size(); i  += MAX_IN_CLAUSE_LENGTH) {
            // process next batch of max in links
            int end = Math.min(storageURLs.size(), i + MAX_IN_CLAUSE_LENGTH);
            // Each sublist is a view of the copy, passed as the storage list of one query.
            List<String> storages = totalStorageURLs.subList(i, end);
            try (
            QueryFetchRows fetcher = getUnreferencedVersionStorageURLsInternal(null,null, false, storages);) {
                while (fetcher.next()) {
                    String storageJpi = (String)fetcher.currentRow()[0];
                    // Each result is a JPI, or a URL in the hash branch, and is passed through
                    // jpiToUrl before being returned.
                    unreferencedURLs.add(jpiMappingService.jpiToUrl(storageJpi));
                }
            }
        }
        return unreferencedURLs;
    }

    /**
     * Return the storage urls that are unreferenced. <blockquote>
     *
     * <pre>
     * Steps:
     *
     * 1. Look at the unreferenced flag and storage property in the version table, joined with the JPI mapping table if url hash column is used.
     * 2. Iterate over unreferenced storage urls to check if it exists in any referenced versions in VERSION table
     * 3. If the storageURL is not found in any referenced version, then it will be counted.
     *
     * </pre>
     *
     * </blockquote>
     *
     * @throws TeamRepositoryException
     */
    private QueryFetchRows getUnreferencedVersionStorageURLsInternal(Timestamp min,
            Timestamp max, boolean byModified, Collection<String> storageURLs) throws TeamRepositoryException {
        // Enforced here with a checked exception because the storage list becomes one IN list.
        if (storageURLs != null && storageURLs.size() > MAX_IN_CLAUSE_LENGTH) {
            throw new TeamRepositoryException(
                    "The number of storageURLs are too large (" + storageURLs.size() + " > " + MAX_IN_CLAUSE_LENGTH + ")");
        }
        String sql = "";
        String condition = "";
        int parmeterTypes[] = null;
        Object parameters[] = null;
        int[] outputTypes;
        // When mappings exist and the provider stores URL hashes, the storage column holds a SHA
        // of the JPI, so the VERSION table is joined to the mapping table on that hash and the
        // mapped URL is returned.
        if (jpiMappingService.hasMappings() && provider.needsUrlHashes()) {
            // When mappings exist and the provider needs URL hashes, we need to compare using the hashes.
            //the version table storage column contains the hash of the URL.
            //The mapping from URL to hash is in REPOSITORY.QUERYABLE_JPI_MAPPING
            //We must therefore join the version table with the QUERYABLE_JPI_MAPPING table, and then check for references to each URL.
            sql =
                "select distinct {j.url} from " +
                " {VVCMODEL.VERSION a} " +
                " join {REPOSITORY.QUERYABLE_JPI_MAPPING j} " +
                " on {a.storage} = {j.jpi_sha1} " +
                " where {a.unreferenced} = 1 %s" +
                " and not exists " +
                " (select 1 from {VVCMODEL.VERSION b} " +
                " where {b.storage} = {a.storage} " +
                " and {b.unreferenced} = 0)";

            // A non-empty storage list filters on the mapped JPI; otherwise the rows are filtered
            // by the time range on the column byModified selects.
            if (storageURLs != null && !storageURLs.isEmpty()) {
                condition = String.format(" and {j.jpi} in (%s)", inArgList(storageURLs.size()));
            } else {
                if (byModified) {
                    condition = " and {a.modified} >= ? and {a.modified} <= ? ";
                } else {
                    condition = " and {a.creationTime} >= ? and {a.creationTime} <= ? ";
                }
            }
        } else {
            // Otherwise compare using the storage values directly.
            sql = "select distinct {a.storage} s from " +
                    "{VVCMODEL.VERSION a} " +
                    " where not exists " +
                    "( select 1 from {VVCMODEL.VERSION b} " +
                    " where {b.storage} = {a.storage} and " +
                    " {b.unreferenced} = 0 ) " +
                    " and {a.unreferenced} = 1 %s";

            if (storageURLs != null && !storageURLs.isEmpty()) {
                condition = String.format(" and {a.storage} in (%s)", inArgList(storageURLs.size()));
            } else {
                if (byModified) {
                    condition = " and {a.modified} >= ? and {a.modified} <= ? ";
                } else {
                    condition = " and {a.creationTime} >= ? and {a.creationTime} <= ? ";
                }
            }
        }
        // Both SQL shapes have one %s, filled with either the IN list or the range condition.
        sql = String.format(sql, condition);
        sql = queryRewriter.rewriteQuery(sql);
        outputTypes = new int[] { 2 };

        // The list case binds each URL converted to a JPI with type code 2; otherwise min and max
        // are bound with type code 3 for the two range markers.
        if (storageURLs != null && !storageURLs.isEmpty()) {
            parmeterTypes = new int[storageURLs.size()];
            parameters = new Object[storageURLs.size()];

            int i = 0;
            for (Iterator<String> storageIterator = storageURLs.iterator(); storageIterator.hasNext(); ++i) {
                parmeterTypes[i] = 2;
                String value = jpiMappingService.urlToJpi(storageIterator.next());
                parameters[i] = value;
            }
        } else {
            parmeterTypes = new int[] { 3, 3 };
            parameters = new Object[] { min, max };
        }

        try {
            return new QueryFetchRows(connection, sql, parmeterTypes, parameters, outputTypes, provider);
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }

    /**
     * Fetch the list of configuration ids that contain multiple versions of a concept
     * that have identical timestamps, which is the case where a time condition query will result in incorrect results
     *
     * @return the list of configuration item ids
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("resource")
    public List<UUID> getConfigsWithMultipleVersionsAtSameTimestamp() throws TeamRepositoryException {
        // A self join on configuration, concept and creation time with different item ids finds
        // configurations where two versions of one concept share a timestamp, so a
        // latest-before-time lookup cannot pick a single version.
        String queryString =
            "select distinct {a.configuration.itemId}\n" +
            " from {VVCMODEL.VERSION a} join {VVCMODEL.VERSION b}\n" +
            " on {a.configuration.itemId} = {b.configuration.itemId}\n" +
            " and {a.concept} = {b.concept}\n" +
            " and {a.creationTime} = {b.creationTime}\n" +
            " where {a.itemId} != {b.itemId}\n";

        queryString = queryRewriter.rewriteQuery(queryString);

        int[] parmeterTypes = {
        };

        Object[] parameters = {
        };

        //ResultSet returns: item id of the configuration
        int[] outputTypes = {
                2
        };

        try {
            try (QueryFetchRows fetcher = new QueryFetchRows(connection, queryString, parmeterTypes, parameters, outputTypes, provider);) {
                List<UUID> configItems = new ArrayList<UUID>();
                while (fetcher.next()) {
                     String configItemId = (String)fetcher.currentRow()[0];
                     configItems.add(UUID.valueOf(configItemId));
                }

                // The deleted-configuration id is dropped from the result, as in
                // getConfigsWithMultipleVersionsAsCurrent.
                configItems.remove(RepairVersions.DELETED_CONFIG_ID);

                return configItems;
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }
    /**
     * Check to see if there are multiple versions per configuration that has the same timestamp.
     * @param configurationHandle
     * @return a mapping of concept to the versions that has the same timestamp and concept
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("resource")
	public Map<String, List<IItemHandle>> checkVersionsWithIdenticalTimestamps(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
        String queryString = null;
        // In the hash case the concept column holds a hash, so the pairs found by the self join
        // are joined to the mapping table to get the JPI back.
        if (jpiMappingService.hasMappings() && provider.needsUrlHashes()) {
            /*
             * With mappings and URL hashes the concept column holds the SHA hash rather than
             * the concept, so the result is joined with the mapping table to get the JPI.
             */
            queryString =
                "select distinct {j.jpi}, {t.itemId} from " +
                "( select {a.concept}, {a.itemId} from {VVCMODEL.VERSION a} join {VVCMODEL.VERSION b}"+
                " on {a.concept} = {b.concept}" +
                " and {a.configuration.itemId} = {b.configuration.itemId}" +
                " and {a.creationTime} = {b.creationTime}" +
                " where {a.configuration.itemId} = ? and {a.itemId} != {b.itemId})" + " /*{VVCMODEL.VERSION t}*/ T join {REPOSITORY.QUERYABLE_JPI_MAPPING j} on {t.concept} = {j.jpi_sha1} order by {j.jpi} desc";

        } else {
            // The self join is symmetric, so every version of a colliding pair appears as column a
            // on its own row; distinct removes repeats when three or more versions share one
            // timestamp.
            queryString =
                "select distinct {a.concept}, {a.itemId} from {VVCMODEL.VERSION a} join {VVCMODEL.VERSION b}"+
                " on {a.concept} = {b.concept}" +
                " and {a.configuration.itemId} = {b.configuration.itemId}" +
                " and {a.creationTime} = {b.creationTime}" +
                " where {a.configuration.itemId} = ? and {a.itemId} != {b.itemId} order by {a.concept} desc";
        }

        queryString = queryRewriter.rewriteQuery(queryString);

        int[] parmeterTypes = {
                4
        };

        Object[] parameters = {
                configurationHandle.getItemId()
        };

        //ResultSet returns: concept and version item id
        int[] outputTypes = {
                2,
                2
        };
        try {
            try (QueryFetchRows fetcher = new QueryFetchRows(connection, queryString, parmeterTypes, parameters, outputTypes, provider)) {
                Map<String, List<IItemHandle>> problems = new HashMap<String, List<IItemHandle>>();
                while (fetcher.next()) {
                    String concept = (String)fetcher.currentRow()[0];
                    // Converted to a URL so the map is keyed by concept URL.
                    concept = jpiMappingService.jpiToUrl(concept);
                    String itemId = (String)fetcher.currentRow()[1];
                    // Builds a version handle from the item id alone, with no state id.
                    IItemHandle handle = VERSION_ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
                    // Groups version handles by concept; the first row for a concept creates its
                    // list, later rows append to it.
                    List<IItemHandle> itemHandles = problems.get(concept);
                    if (itemHandles == null) {
                        itemHandles = new ArrayList<IItemHandle>();
                    }
                    itemHandles.add(handle);

                    problems.put(concept, itemHandles);
                }

                return problems;
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }
    /**
     * Compute the versions of the given baseline that are not marked as current.
     * @param configuration
     * @return the version item ids
     */
    @SuppressWarnings("resource")
	public Set<UUID> getVersionsInBaseline(Configuration configuration) throws TeamRepositoryException {
       // Only baselines have a parent and creation time to bound the query, so any other
       // configuration is refused.
       if (!configuration.isBaseline()) {
            throw new TeamRepositoryException("Configuration " + configuration.getId() + "is not a baseline");
       }

       // Same latest-version-at-baseline-time selection as the baseline branch of
       // getIncorrectUnreferencedVersionsInConfiguration, but keeps rows with current = 0.
       String sql = "select {v.itemId} " +
                " from {VVCMODEL.VERSION v} " +
                " join (select {a.concept} c, {a.configuration.itemId} cfid, max({a.creationTime}) ct " +
                " from {VVCMODEL.VERSION a} " +
                " where {a.configuration.itemId} = ? " +
                " and {a.creationTime} <= ? " +
                " group by {a.configuration.itemId}, {a.concept}) t2 " +
                " on ({v.concept} = t2.c " +
                " and {v.configuration.itemId} = t2.cfid " +
                " and {v.creationTime} = t2.ct) " +
                " where {v.current} = 0 " +
                " order by {v.creationTime} desc";

        int parmeterTypes[] = { 4, 3 };
        // Bound in order: the parent configuration's item id for the subquery filter, then the
        // baseline's creation time as the upper bound.
        Object parameters[] = { configuration.getParent().getItemId(), configuration.getCreationTime() };
        int[] outputTypes = {
                2
        };

        sql = queryRewriter.rewriteQuery(sql);

        try {
            try (QueryFetchRows fetcher = new QueryFetchRows(connection, sql, parmeterTypes, parameters, outputTypes, provider)) {
                Set<UUID> versionIds = new HashSet<UUID>();
                while (fetcher.next()) {
                    versionIds.add(UUID.valueOf((String)fetcher.currentRow()[0]));
                }

                return versionIds;
            }
        } catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
    }
}
