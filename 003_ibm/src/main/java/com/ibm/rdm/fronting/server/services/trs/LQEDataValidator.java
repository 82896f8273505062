/*
 * Compares what the DNG repository holds with what LQE returns from SPARQL queries, and writes
 * every discrepancy to a named result file through LQEValidatorResults. validateData drives a
 * fixed sequence. It resolves active configurations per project, fetches LQE's components,
 * configurations and types, and runs set differences on them. It then walks each configuration's
 * versioned resources in batches to check presence, selection and structure membership. The
 * counters and duration accumulators are instance fields that only ever grow, so the closing
 * summary covers everything done through this object. Every log line is prefixed with the post ID
 * by msg.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.internal.LQEValidatorResults;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the per-run state: the results writer opened for the post ID, the LQE query helper, and
 * the running counters and timings.
 */
public class LQEDataValidator {

	/**
	 * Both loggers are handed to the Tracer built in the constructor; the class logs only through
	 * that tracer.
	 */
	private static final Log _logger = LogFactory.getLog(LQEDataValidator.class);
	private static final Log _perfLogger = PerfLog.getPerfLogger(LQEDataValidator.class);

	/**
	 * Base names passed to resultsWriter.dump, one for each kind of discrepancy.
	 */
	private static final String FILE_DNG_FGCUR_LS_EXTRA_IN_LQE = "dngFGCURLsExtraInLQE";
	private static final String FILE_DNG_CONFIG_UR_LS_EXTRA_IN_LQE = "dngConfigURLsExtraInLQE";
	private static final String FILE_DNG_FGCUR_LS_MISSING_FROM_LQE = "dngFGCURLsMissingFromLQE";
	private static final String FILE_DNG_CONFIG_UR_LS_MISSING_FROM_LQE = "dngConfigURLsMissingFromLQE";
	private static final String FILE_DNG_VERSIONS_MISSING_FROM_LQE = "dngVersionsMissingFromLQE";
	private static final String FILE_DNG_MEMBERS_MISSING_FROM_LQE = "dngMembersMissingFromLQE";
	private static final String FILE_DNG_MEMBERS_EXTRA_IN_LQE = "dngMembersExtraInLQE";
	private static final String FILE_DNG_UNMAPPED_UR_LS_IN_LQE = "dngUnmappedURLsInLQE";
	private static final String FILE_DNG_SELECTIONS_EXTRA_IN_LQE = "dngSelectionsExtraInLQE";
	/**
	 * Prefixes for the warning lines that report how many items fall into each discrepancy kind.
	 */
	private static final String EXTRA     = "EXTRA ";
	private static final String MISSING   = "MISSING ";
	private static final String UNMAPPED  = "UNMAPPED ";
	private static final String SKIPPING_SELECTION_CHECK_MSG = "Skipping selection check for opt-out configuration ";
	/**
	 * Millisecond units used by formatDuration; DAY works out to 86,400,000 ms.
	 */
	private static final long SECOND = 1000;
	private static final long MINUTE = SECOND * 60;
	private static final long HOUR   = MINUTE * 60;
	private static final long DAY    = HOUR * 24;

	/**
	 * Sends every SPARQL query, to the "sparql" endpoint or, for types, to "sparql/shapes".
	 */
	private Trs2LQEHelper lqeHelper;
	private Tracer _tracer;
	private String postUUID;

	/**
	 * Collects every dump made during the run; validateData publishes it only after all
	 * comparisons have finished.
	 */
	private LQEValidatorResults resultsWriter;

	/**
	 * An IOException from creating the results writer or the helper reaches the caller, and no
	 * validator is built.
	 */
	public LQEDataValidator(String postUUID, String lqeFrontingURL) throws IOException {
		this.postUUID = postUUID;
		resultsWriter = new LQEValidatorResults(postUUID);
		_tracer = new Tracer(_logger, _perfLogger);
		lqeHelper = Trs2LQEHelper.getInstance(lqeFrontingURL, _tracer);
	}

	public Tracer getTracer() {
		return this._tracer;
	}

	// LQE counters
	int totalDNGvalidatedResources  = 0;
	/**
	 * Fed by compareFGCdata and compareConfigurationsOnly (one per exposed configuration) and by
	 * handleBatch (one per batched URL); never reset.
	 */
	public void count4DNG(int validated) {
		totalDNGvalidatedResources += validated;
	}

	int totalLQEvalidatedResources  = 0;
	/**
	 * Fed with the sizes of the LQE result sets and maps this run reads; never reset.
	 */
	public void count4LQE(int validated) {
		totalLQEvalidatedResources += validated;
	}

	// Timings of the validation activities
	long structuresDuration = 0;
	/**
	 * Each time* method adds milliseconds to its own total, summed over all configurations and
	 * batches, and validateData prints the totals at the end.
	 */
	public void timeStructures(long duration) {
		structuresDuration += duration;
	}

	long selectionsQueryDuration = 0;
	public void timeSelectionsQuery(long duration) {
		selectionsQueryDuration += duration;
	}

	long versionsCollectionDuration = 0;
	public void timeVersionsCollection(long duration) {
		versionsCollectionDuration += duration;
	}

	long versionsCheckInLQEDuration = 0;
	public void timeVersionsCheckInLQE(long duration) {
		versionsCheckInLQEDuration += duration;
	}

	long clmLinksCheckDuration = 0;
	public void timeCLMlinksCheckDuration(long duration) {
		clmLinksCheckDuration += duration;
	}

	/**
	 * Runs the whole validation and reports through the response only on the empty and failure
	 * paths. The LQE queries run in a fixed order: components, then configurations, then types,
	 * then content comparison. Any failure sets status 500 and returns at once. Results already
	 * dumped by earlier steps stay in the results writer but are not published on those paths.
	 */
	public void validateData(Set<String> componentURLs, RMRestResponse response) throws IOException {

		final String _source = Tracer.getSource(this, "validateData");
		_tracer.call(_source,componentURLs, response);
		_tracer.info(msg("LQE data validation START"));
		long start = System.currentTimeMillis();

		// Get the active configuration for the input list of components
		Map<String, Collection<String>> activeConfigurations = getActiveConfigurations(componentURLs);
		// This is the number of project keys in the map, not the total number of configuration
		// URLs under them.
		int totalActiveConfigurations = activeConfigurations.size();

		if (activeConfigurations.isEmpty()) {
			String msg = msg("No active configurations to process. Check the server logs for warnings.");
			_tracer.warn(msg);
			response.setStatusCode(200);
			response.setReason(msg);
			_tracer.endCall(_source);
			return;
		}

		_tracer.info(msg(totalActiveConfigurations + " active configurations to validate"));

		Map<String,String> lqeFGCsMap;
		try {
			// Query LQE for all components
			lqeFGCsMap = getLQEFGCs(response);
			count4LQE(lqeFGCsMap.size());
		} catch (Exception e) {
			String msg = "Unable to query for the FGCs in LQE: " + e.getMessage();
			_tracer.error(msg(msg), e);
			response.setStatusCode(500);
			response.setReason(msg(msg));
			_tracer.traceError();
			return;
		}

		// Compare which components are missing/extra in LQE
		Set<String> dngFGCURLsMissingFromLQE = Sets.newHashSet();
		Set<String> dngFGCIDsPresentInLQE    = Sets.newHashSet();
		// Besides filling the two sets, this removes every matched slug from lqeFGCsMap, so
		// afterwards the map holds only components that LQE has and DNG does not.
		compareFGCdata(activeConfigurations, lqeFGCsMap,dngFGCURLsMissingFromLQE, dngFGCIDsPresentInLQE);
		// lqeFGCsMap keeps the dangling components in LQE, but not in DNG

		Map<String,String> lqeConfigsMap;
		try {
			// Query LQE for all configurations
			lqeConfigsMap = getLQEDNGConfigs(response);
			count4LQE(lqeConfigsMap.size());
		} catch (Exception e) {
			String msg = "Unable to query for the configurations in LQE: " + e.getMessage();
			_tracer.error(msg(msg), e);
			response.setStatusCode(500);
			response.setReason(msg(msg));
			_tracer.traceError();
			return;
		}

		// Compare which configurations are missing/extra in LQE
		Set<String> dngConfigURLsMissingFromLQE = Sets.newHashSet();
		Set<String> dngConfigIDsPresentInLQE = Sets.newHashSet();
		// This likewise strips matched slugs from lqeConfigsMap; the leftovers are dumped as
		// extras inside the call, which is why the map can be discarded right after.
		compareConfigurationsOnly(activeConfigurations, lqeConfigsMap,dngConfigURLsMissingFromLQE, dngConfigIDsPresentInLQE);
		// lqeConfigsMap keeps the dangling configurations in LQE, but not in DNG

		// Free memory!
		lqeConfigsMap.clear(); lqeConfigsMap = null;

		// Query LQE for the DNG types
		Set<String> lqeDNGTypes = null;
		try {
			// The type URIs are later subtracted from the missing versions in handleBatch, so a
			// URL that LQE knows as a type is not reported as missing.
			lqeDNGTypes = getLQEDNGTypes(response);
			count4LQE(lqeDNGTypes.size());
		} catch (Exception e) {
			String msg = "Unable to query for the types in LQE: " + e.getMessage();
			_tracer.error(msg(msg), e);
			response.setStatusCode(500);
			response.setReason(msg(msg));
			_tracer.traceError();
			return;
		}

		try {

			// Compare the configuration by contents
			_tracer.info(msg("Comparing configurations contents"));
			// Runs per configuration and writes its own findings; only an exception stops it, and
			// later configurations are then not checked.
			compareConfigurationContents(activeConfigurations, lqeDNGTypes);

		} catch (Exception e) {
			String msg = "Unable to compare the configuration contents: " + e.getMessage();
			_tracer.error(msg(msg), e);
			_tracer.traceError();
			response.setStatusCode(500);
			response.setReason(msg(msg));
			return;
		}

		try {
			// Flag differences between DNG and LQE
			if (resultsWriter.hasOutputAvailable()) {
				// First make results available then print out fileNames
				String path = resultsWriter.makeResultsAvailable();
				_tracer.info("Resources flagged by validation available through "+path);

			} else {
				_tracer.info("No flagged resources (which is usually a good thing)");
			}

		} catch (Exception e) {
			String msg = "Unable to collect the validation output from " + e.getMessage();
			_tracer.warn(msg(msg), e);
		}


		// Free memory!
		if (lqeDNGTypes!=null) {
			lqeDNGTypes.clear();  lqeDNGTypes = null;
		}
		lqeFGCsMap.clear();   lqeFGCsMap = null;

		dngFGCURLsMissingFromLQE.clear();  dngFGCURLsMissingFromLQE = null;
		dngFGCIDsPresentInLQE.clear();     dngFGCIDsPresentInLQE = null;

		dngConfigURLsMissingFromLQE.clear();  dngConfigURLsMissingFromLQE = null;
		dngConfigIDsPresentInLQE.clear();     dngConfigIDsPresentInLQE = null;

		// The sub-timings are cumulative totals across all configurations, so they need not add up
		// to the overall duration.
		long duration = System.currentTimeMillis() - start;
		_tracer.info("Validation took " + formatDuration(duration));
		_tracer.info("\tDNG TRS resources identification took " + formatDuration(versionsCollectionDuration));
		_tracer.info("\tLQE resources presence check took " + formatDuration(versionsCheckInLQEDuration));
		_tracer.info("\tStructures membership validation took " + formatDuration(structuresDuration));
		_tracer.info("\tLQE selections querying took " + formatDuration(selectionsQueryDuration));
		_tracer.info("\tChecking if missing links are CLM links took " + formatDuration(clmLinksCheckDuration));
		_tracer.info(totalDNGvalidatedResources+" DNG resources have been validated against " + totalLQEvalidatedResources +" LQE resources.");
		_tracer.endCall(_source);
	}

	/**
	 * Truncates with integer division and keeps only the two or three largest units. For example,
	 * 90,500 gives "1 minutes 30 seconds", 3,725,000 gives "1 hours 2 minutes" with the seconds
	 * dropped, and 90,061,000 gives "1 days 1 hours 1 minutes".
	 */
	private static String formatDuration(long duration) {

		if (duration < SECOND) {
			return String.format("%s ms", duration);
		} else if (duration < MINUTE) {
			return String.format("%s seconds", (duration / SECOND));
		} else if (duration < HOUR)	{
			long minutes = duration / MINUTE;
			long seconds = (duration % MINUTE) / SECOND;
			return String.format("%s minutes %s seconds", minutes, seconds);
		} else if (duration < DAY)	{
			long hours = duration / HOUR;
			long minutes = (duration % HOUR) / MINUTE;
			return String.format("%s hours %s minutes", hours, minutes);
		} else {
			long days = duration / DAY;
			long hours = (duration % DAY) / HOUR;
			long minutes = duration % DAY % HOUR / MINUTE;
			return String.format("%s days %s hours %s minutes", days, hours, minutes );
		}

	}

	/**
	 * For each configuration, collects its versioned resources from DNG, checks them against LQE
	 * in batches through handleBatch, and then checks the membership of the structures seen.
	 * Whether selections come from LQE whole or per batch is read once from Config and applies to
	 * every configuration.
	 */
	private void compareConfigurationContents(Map<String, Collection<String>> activeConfigurations, Set<String> lqeDNGTypes) throws Exception {

		TrsEnvironment trsEnv = TrsEnvironment.instance();

		boolean retrieveFullSelectionFromLQE = Config.getInstance().retrieveFullSelectionFromLQE();
		if (retrieveFullSelectionFromLQE) {
			_tracer.warn(msg("Retrieving whole selections from LQE"));
		} else {
			_tracer.info(msg("Retrieving LQE selection members in batches"));
		}

		// The total includes configurations that are skipped below, and crtConfiguration is bumped
		// before the skip, so the "n of total" progress stays consistent.
		int totalConfigurations = 0;
		for (String projectUrl : activeConfigurations.keySet()) {
			totalConfigurations += activeConfigurations.get(projectUrl).size();
		}
		int crtConfiguration = 0;

		for (String projectUrl : activeConfigurations.keySet()) {
			for (String configurationUrl : activeConfigurations.get(projectUrl)) {

				ArrayList<String> listConfigMembers = new ArrayList<String>();
				ArrayList<String> listExtraCreations = new ArrayList<String>();

				crtConfiguration++;

				// Only opted-in projects get the selection checks in handleBatch and the
				// extra-selection report below.
				boolean projectHasCMEnabled = TrsEnvironment.isProjectOptedIn(projectUrl);

				if (!trsEnv.isTrs20ExposedContext(projectUrl, configurationUrl)) {
					_tracer.info(msg("Configuration should not be exposed to TRS2. Skipping "+configurationUrl));
					continue;
				}

				_tracer.info(msg("Collecting versioned resources for configuration " + crtConfiguration +" of " + totalConfigurations), projectUrl, configurationUrl, listConfigMembers, listExtraCreations);
				long start = System.currentTimeMillis();
				// Fills listConfigMembers and listExtraCreations in place; the two lists can
				// overlap, which the second loop below relies on.
				VersionedResourceCollector.collectVersionedResourcesInConfiguration(projectUrl,configurationUrl,listConfigMembers,listExtraCreations,null);
				long duration = System.currentTimeMillis() - start;
				this.timeVersionsCollection(duration);
				_tracer.info(msg("Done (ms): " + duration));
				_tracer.info(msg("Comparing the collected versions"));

				// Batch the queries to LQE
				Set<String> batchToCompare  = Sets.newHashSet();
				Set<String> structuresToCompare = Sets.newHashSet();
				Set<String> selectedVersions  = Sets.newHashSet();
				String selectionUrl = trsEnv.configurationToSelectionsUri(configurationUrl);
				if (retrieveFullSelectionFromLQE)
					selectedVersions = queryLQEForVersionsSelection(selectionUrl,null);
				// A batch flushes when its size equals batchSize. With 100 and 250 URLs, that
				// gives 100, 100 and then 50 in the final flush. A size of zero or below never
				// matches after an add, so everything goes in the final flush.
				int batchSize = Config.getInstance().getLQESparqlBatchSize();

				// Handle the extra creations
				for (String versionedURL : listExtraCreations) {
					// Because the batch is a set, a URL repeated in the list does not count twice
					// toward batchSize.
					batchToCompare.add(versionedURL);

					// Add structures to the comparison list
					if (versionedURL.contains(RRCConstants.Service.VersionedResources.getFrontingName()) && versionedURL.contains("/structure/"))
						structuresToCompare.add(versionedURL);

					if (batchToCompare.size() == batchSize) {

						// Query for the input collection of versioned resources in LQE
						handleBatch(batchToCompare, selectedVersions, structuresToCompare, lqeDNGTypes, configurationUrl, selectionUrl, projectHasCMEnabled, retrieveFullSelectionFromLQE);

						// Clear the sets for the next batch
						batchToCompare.clear();
					}
				}

				// Handle the remaining configuration members
				for (String versionedURL : listConfigMembers) {
					// Already handled with the extra creations
					if (listExtraCreations.contains(versionedURL)) continue;

					// URLs also present in listExtraCreations were already batched above and are
					// skipped, so no URL is checked twice.
					batchToCompare.add(versionedURL);

					// Add structures to the comparison list
					if (versionedURL.contains(RRCConstants.Service.VersionedResources.getFrontingName()) && versionedURL.contains("/structure/"))
						structuresToCompare.add(versionedURL);

					if (batchToCompare.size() == batchSize) {

						// Query for the input collection of versioned resources in LQE
						handleBatch(batchToCompare, selectedVersions, structuresToCompare, lqeDNGTypes, configurationUrl, selectionUrl, projectHasCMEnabled, retrieveFullSelectionFromLQE);

						// Clear the sets for the next batch
						batchToCompare.clear();
					}
				}

				// Process the remaining hanging processed versions
				if (batchToCompare.size() > 0) {
					// Flushes the last partial batch, or the only one when the configuration has
					// fewer URLs than batchSize.
					handleBatch(batchToCompare, selectedVersions, structuresToCompare, lqeDNGTypes, configurationUrl, selectionUrl, projectHasCMEnabled, retrieveFullSelectionFromLQE);
				}

				if (projectHasCMEnabled) {
					// Handle extra selections IF the whole selection was retrieved
					if (retrieveFullSelectionFromLQE && !selectedVersions.isEmpty()) {
						// In full-retrieval mode, every batch has removed its own URLs, so what is
						// left was selected in LQE but never seen in DNG.
						_tracer.warn(msg(EXTRA + selectedVersions.size() + " selections in " + configurationUrl));
						resultsWriter.dump(selectedVersions, configurationUrl, FILE_DNG_SELECTIONS_EXTRA_IN_LQE);
					}
				}

				// Compare structure membership
				start = System.currentTimeMillis();
				// Runs once per configuration, after all batches, over every structure URL
				// gathered from both lists.
				compareStructures(structuresToCompare, configurationUrl);
				timeStructures(System.currentTimeMillis()-start);

			}
		}

	}

	/**
	 * Narrows the batch step by step. First it finds the URLs that LQE lacks. Then it drops those
	 * that LQE knows as types, and then versioned links whose RDF carries a CLM link type. What
	 * remains is dumped as missing. For opted-in projects, it then checks that each batch URL is
	 * selected in the configuration.
	 */
	private void handleBatch(Set<String> batchToCompare, Set<String> selectedVersions, Set<String> structuresToCompare,
			Set<String> lqeDNGTypes, String configurationUrl, String selectionUrl, boolean projectHasCMEnabled, boolean retrieveFullSelectionFromLQE) throws Exception {

		// Count the DNG resources being validated
		count4DNG(batchToCompare.size());

		// Collect missing versions
		Set<String> missing = queryLQEForVersionsPresence(batchToCompare);
		// Determine which versions are missing
		if (!missing.isEmpty())
			missing = compareVersions(lqeDNGTypes,missing);
		// Check for restricted links
		if (!missing.isEmpty())
			missing = checkForRestrictedLinks(missing);

		// Skipped when every URL was found, so no empty dump is written.
		if (!missing.isEmpty()) {
			_tracer.warn(msg(MISSING + missing.size() +" resources from LQE"));
			resultsWriter.dump(missing,FILE_DNG_VERSIONS_MISSING_FROM_LQE);
			missing.clear();
		}

		// Opted-out projects skip the selection check entirely, in both retrieval modes.
		if (!projectHasCMEnabled) {
			_tracer.info(msg(SKIPPING_SELECTION_CHECK_MSG+configurationUrl));
		} else {
			// Configuration versions
			if (!retrieveFullSelectionFromLQE) {
				// Query LQE for the batch of versions
				selectedVersions = queryLQEForVersionsSelection(selectionUrl,batchToCompare);
			}

			// Check if each version is selected in the configuration
			compareSelections(batchToCompare,selectedVersions,configurationUrl);

			// Handle extra selections IF the selections were retrieved in batches!
			if (!retrieveFullSelectionFromLQE && !selectedVersions.isEmpty()) {
				// In batch mode, the reassignment above is local, so the leftovers of this batch's
				// query are reported here rather than at the end of the configuration.
				_tracer.warn(msg(EXTRA + selectedVersions.size() + " selections in " + configurationUrl));
				resultsWriter.dump(selectedVersions, configurationUrl, FILE_DNG_SELECTIONS_EXTRA_IN_LQE);
			}
		}

	}

	/**
	 * For each structure, pages through its LQE members, fetches its RDF from DNG, and hands both
	 * to compareMembership. Failures are logged per structure, so one bad structure does not stop
	 * the rest.
	 */
	private void compareStructures(Set<String> structuresToCompare, String configurationURL) throws Exception {
		final String _source = Tracer.getSource(this, "compareStructures");
		_tracer.call(_source, structuresToCompare);

		_tracer.info(msg("Comparing structures membership..."));
		for (String versionedStructureURL : structuresToCompare) {
			_tracer.info(msg("Querying LQE for members of "+versionedStructureURL));
			long start = System.currentTimeMillis();

			int offset = 0;
			int limit = Config.getInstance().getMaxLQEResultSetSize();
			Set<String> membersInLQE = Sets.newHashSet();
			// If the configured limit is -1, no page is fetched and membersInLQE stays empty. With
			// a limit of 1000 and 2,500 members, pages run at offsets 0, 1000 and 2000, and the
			// short third page ends the loop.
			while (limit > -1) {
				ResultSet results = lqeHelper.postQuery("sparql",
						Trs2LQEHelper.getInstance().queryDNGcollectionMembersInLQE(versionedStructureURL,offset,limit));
				int retrieved = 0;
				while(results.hasNext()) {
					retrieved++;
					QuerySolution qs = results.next();
					String versionedURI = qs.getResource("memberURI").getURI();
					membersInLQE.add(versionedURI);
				}
				// Page through the results until a page comes back short
				boolean moreData = retrieved == limit;
				if (!moreData)
					break;
				offset += limit;
			}
			_tracer.info(msg(membersInLQE.size()+" collection members retrieved in "+(System.currentTimeMillis()-start))+" ms");

			// Now get the structure version data
			RestParams params = new RestParams();
			params.setAccept("application/rdf+xml");
			params.setOSLCVersion("2.0");
			params.setURI(versionedStructureURL);

			IServiceResponse isrResponse;
			try {
				// A null response is logged and that structure is skipped without any membership
				// findings.
				isrResponse = IRestClient.GET.create(params).execute();
				if (isrResponse==null) {
					String msg = msg("Could not retrieve the RDF representation for structure version "+versionedStructureURL);
					_tracer.error(msg);
					continue;
				}
				// The response is used through its Jena Model adapter.
				Model structureModel = (Model) isrResponse.getAdapter(Model.class);
				compareMembership(versionedStructureURL, structureModel, membersInLQE, configurationURL);
			} catch (Throwable t) {
				String msg = msg("Exception retrieving the RDF representation for structure version "+versionedStructureURL);
				_tracer.error(msg);
				_tracer.error(msg(t.getMessage()));
			}


		}

	}

	/**
	 * Takes the first subject that has an OSLCModel.uses property as the module. With no such
	 * subject, every LQE member is dumped as extra. Otherwise, each used member that LQE lacks is
	 * dumped as missing. On this path, LQE members that the module does not use are not reported.
	 */
	private void compareMembership(String versionedStructureUrl, Model structureModel, Set<String> membersInLQE, String configurationURL) throws IOException {

		_tracer.debug(RDFWriterUtil.serializeModelToString(structureModel));

		// The first match ends the search, so with several such subjects the chosen one depends on
		// the model's subject order.
		ResIterator resIt = structureModel.listSubjects();
		Resource module = null;

		while (resIt.hasNext()) {
			Resource resource = resIt.next();
			Statement stmt = resource.getProperty(OSLCModel.uses);
			if (stmt!=null) {
				module = resource;
				_tracer.debug("Identified module resource " + module.getURI());
				break;
			}
		}

		if (module==null) {
			if (membersInLQE!=null && !membersInLQE.isEmpty()) {
				_tracer.warn("Members detected in LQE but not in DNG for "+versionedStructureUrl);
				resultsWriter.dump(membersInLQE,versionedStructureUrl,configurationURL,FILE_DNG_MEMBERS_EXTRA_IN_LQE);
			}
			return;
		}

		StmtIterator membersIt = module.listProperties(OSLCModel.uses);
		Set<String> missingFromLQE = Sets.newHashSet();

		while (membersIt.hasNext()) {

			String memberURI = membersIt.next().getResource().getURI();

			if (membersInLQE.contains(memberURI))
				continue;

			missingFromLQE.add(memberURI);
		}

		if (!missingFromLQE.isEmpty()) {
			_tracer.warn(msg("MISSING " + missingFromLQE.size() + " structure members in "+versionedStructureUrl));
			resultsWriter.dump(missingFromLQE, versionedStructureUrl,configurationURL,FILE_DNG_MEMBERS_MISSING_FROM_LQE);
		}

	}

	/**
	 * Returns the subset of versionedURLs still counted as missing. Only versioned-link URLs are
	 * fetched. A link whose RDF holds a CLM link type is dropped from the result. A link with no
	 * response, or one whose fetch throws, falls through and is kept.
	 */
	private Set<String> checkForRestrictedLinks(Set<String> versionedURLs) {

		Set<String> missing = Sets.newHashSet();

		long start = System.currentTimeMillis();

		for (String versionedURL : versionedURLs) {

			if (versionedURL.contains(RRCConstants.Service.VersionedLinks.getFrontingName())) {
				// Check if the URL is for a restricted type of link
				// Need to get the RDF link to determine if so

				RestParams params = new RestParams();
				params.setAccept("application/rdf+xml");
				params.setOSLCVersion("2.0");
				params.setURI(versionedURL);

				IServiceResponse isrResponse;
				try {
					isrResponse = IRestClient.GET.create(params).execute();
					if (isrResponse==null) {
						String msg = msg("Could not retrieve the RDF representation for link version "+versionedURL);
						_tracer.error(msg);
						// With no response, the link type cannot be checked, so the URL is kept as
						// missing.
						missing.add(versionedURL);	// If no data, assume it is missing
						continue;
					}
					Model linkModel = (Model) isrResponse.getAdapter(Model.class);
					if (hasCLMLink(linkModel))
						// Preserve these links
						continue;

				} catch (Throwable t) {
					String msg = msg("Exception retrieving the RDF representation for link version "+versionedURL);
					_tracer.error(msg);
					_tracer.error(msg(t.getMessage()));
				}
			}

			// Reached by non-link URLs, by links without a CLM type, and after a caught exception.
			missing.add(versionedURL);	// All the other versioned resources are genuinely missing

		}

		long duration = System.currentTimeMillis() - start;
		this.timeCLMlinksCheckDuration(duration);

		return missing;
	}

	/**
	 * Returns true as soon as any subject not typed as OslcConfig.VersionResourceClass has one of
	 * four link properties: ImplementedBy, ValidatedBy, TrackedBy or AffectedBy. Subjects typed as
	 * that class are skipped before the property checks.
	 */
	private boolean hasCLMLink(Model linkModel) {

		_tracer.debug(RDFWriterUtil.serializeModelToString(linkModel));

		ResIterator subjIT = linkModel.listSubjects();
		while (subjIT.hasNext()) {
			Resource resource = subjIT.next();

			_tracer.debug("Processing link resource "+resource.getURI());

			Statement type = resource.getProperty(RDF.type);
			if (type!=null) {
				_tracer.debug("Resource type: "+type.getResource().getURI());
				if (OslcConfig.VersionResourceClass.equals(type.getResource())) {
					continue;	// We're ok
				}
			}
			// Each property is built from the namespace and value of its OSLCLinkType constant.
			Property restrictedType = linkModel.createProperty(OSLCLinkType.ImplementedBy.getNamespace(), OSLCLinkType.ImplementedBy.getValue());
			if (resource.getProperty(restrictedType)!=null) {
				return true;
			}
			restrictedType = linkModel.createProperty(OSLCLinkType.ValidatedBy.getNamespace(), OSLCLinkType.ValidatedBy.getValue());
			if (resource.getProperty(restrictedType)!=null) {
				return true;
			}
			restrictedType = linkModel.createProperty(OSLCLinkType.TrackedBy.getNamespace(), OSLCLinkType.TrackedBy.getValue());
			if (resource.getProperty(restrictedType)!=null) {
				return true;
			}
			restrictedType = linkModel.createProperty(OSLCLinkType.AffectedBy.getNamespace(), OSLCLinkType.AffectedBy.getValue());
			if (resource.getProperty(restrictedType)!=null) {
				return true;
			}
			_tracer.debug(resource.getURI()+" is not a CLM link");
		} // end of subjects iterator
		return false;
	}

	/**
	 * Works in two modes. With versionedURIs null, it pages through the whole selection using the
	 * configured maximum result size. With a batch, the limit stays -1, a row count can never
	 * equal it, and the loop ends after a single query.
	 */
	private Set<String> queryLQEForVersionsSelection(String selectionUrl,Set<String> versionedURIs) throws Exception {
		final String _source = Tracer.getSource(this, "queryLQEForVersionsSelection");
		_tracer.call(_source, versionedURIs);

		int offset = 0;
		int limit = -1;
		if (versionedURIs==null) {
			_tracer.info(msg("Retrieving all members of selection "+selectionUrl));
			limit = Config.getInstance().getMaxLQEResultSetSize();
		} else
			_tracer.info(msg("Querying LQE for batch of versioned URL selections in "+selectionUrl));

		long start = System.currentTimeMillis();
		Set<String> selected = Sets.newHashSet();

		boolean moreData = false;
		do {
			_tracer.debug("Querying for selections with offset = " + offset);
			ResultSet results = lqeHelper.postQuery("sparql",
					Trs2LQEHelper.getInstance().queryDNGselectionsInLQE(selectionUrl,Trs2LQEHelper.collectionToValues(versionedURIs),offset,limit));
			int retrieved = 0;
			while(results.hasNext()) {
				retrieved++;
				QuerySolution qs = results.next();
				String conceptURI = qs.getResource("versionedURI").getURI();
				selected.add(conceptURI);
			}
			// A single query for a batch; otherwise page through the results until a page comes back short
			moreData = retrieved == limit;
			if (moreData)
				offset += limit;
			else
				break;
		} while (moreData);

		long duration = System.currentTimeMillis()-start;
		this.timeSelectionsQuery(duration);
		_tracer.info(msg(selected.size()+" members retrieved in "+duration)+" ms");
		_tracer.endCall(_source);

		return selected;
	}

	/**
	 * Reports as unmapped the DNG versions that are absent from selectedVersions. It then removes
	 * all DNG versions from the caller's set, which is how extras are found. With DNG {a,b,c} and
	 * selected {b,c,d}, a is dumped as unmapped and the caller's set becomes {d}.
	 */
	private void compareSelections(Set<String> dngVersionedURIs, Set<String> selectedVersions, String configurationURL) throws IOException {

		Set<String> unmapped = Sets.newHashSet();

		for (String versionedURI : dngVersionedURIs) {
			if (!selectedVersions.contains(versionedURI)) {
				unmapped.add(versionedURI);
			}
		}

		if (!unmapped.isEmpty()) {
			_tracer.warn(msg(UNMAPPED + unmapped.size() + " versions in " + configurationURL));
			resultsWriter.dump(unmapped, configurationURL, FILE_DNG_UNMAPPED_UR_LS_IN_LQE);
		}

		selectedVersions.removeAll(dngVersionedURIs);
	}

	/**
	 * Issues one query whose values are the whole batch, with no paging. It returns the batch URLs
	 * that do not appear in the results.
	 */
	private Set<String> queryLQEForVersionsPresence(Set<String> batchToCompare) throws Exception {
		final String _source = Tracer.getSource(this, "queryLQEForVersionsPresence");
		_tracer.call(_source, batchToCompare);

		_tracer.info(msg("Batch querying LQE for versioned URLs"));

		long start = System.currentTimeMillis();
		ResultSet results = lqeHelper.postQuery("sparql",
				Trs2LQEHelper.getInstance().queryDNGversionsInLQE(Trs2LQEHelper.collectionToValues(batchToCompare)));
		long duration = System.currentTimeMillis() - start;
		this.timeVersionsCheckInLQE(duration);
		_tracer.info(msg("Done (ms): " + duration));

		Set<String> versions = Sets.newHashSet();
		while (results.hasNext()) {
			QuerySolution qs = results.next();
			String versionedURI = qs.getResource("versionedURI").getURI();
			versions.add(versionedURI);
		}
		// The count covers distinct URLs found, not the rows returned.
		this.count4LQE(versions.size());

		_tracer.debug("Comparing the LQE versions against the DNG versions used in VALUES");
		Set<String> missing = compareVersions(versions,batchToCompare);

		_tracer.endCall(_source);
		return missing;
	}

	/**
	 * Returns the members of batchToCompare that are not in lqeVersions, without changing either
	 * argument. With a batch {a,b} and LQE {b,x}, the result is {a}.
	 */
	private static Set<String> compareVersions(Set<String> lqeVersions, Set<String> batchToCompare) throws IOException {

		Set<String> missing = Sets.newHashSet();

		for (String versionedURI : batchToCompare) {
			if (!lqeVersions.contains(versionedURI)) {
				missing.add(versionedURI);
			}
		}
		return missing;
	}

	/**
	 * Matches exposed DNG configurations to LQE configurations by slug. It dumps the DNG URLs
	 * missing from LQE. It then strips the matched slugs from lqeConfigsMap and dumps the
	 * remaining full URIs as extras.
	 */
	private void compareConfigurationsOnly(Map<String, Collection<String>> activeConfigurations, Map<String, String> lqeConfigsMap, Set<String> dngConfigURLsMissingFromLQE, Set<String> dngConfigIDsPresentInLQE) throws IOException {
		final String _source = Tracer.getSource(this, "compareConfigurations");
		_tracer.call(_source, activeConfigurations, lqeConfigsMap, dngConfigURLsMissingFromLQE, dngConfigIDsPresentInLQE);

		_tracer.info(msg("Processing the DNG configurations..."));
		TrsEnvironment trsEnv = TrsEnvironment.instance();

		for (String projectURL : activeConfigurations.keySet()) {
			for (String configurationURL : activeConfigurations.get(projectURL)) {

				// skip non-exposed configurations
				if (!trsEnv.isTrs20ExposedContext(projectURL, configurationURL)) {
					continue;
				}
				this.count4DNG(1);

				String configUUID = Trs2UtilsHelper.getSlug(configurationURL);
				if (lqeConfigsMap.containsKey(configUUID))
					dngConfigIDsPresentInLQE.add(configUUID);
				else
					dngConfigURLsMissingFromLQE.add(configurationURL);
			}
		}

		if (dngConfigURLsMissingFromLQE.size() > 0) {
			_tracer.warn(msg(MISSING + dngConfigURLsMissingFromLQE.size() + " configurations from LQE"));
			resultsWriter.dump(dngConfigURLsMissingFromLQE, FILE_DNG_CONFIG_UR_LS_MISSING_FROM_LQE);
		} else
			_tracer.info(msg("OK: No configurations missing from LQE"));

		// Removing through the iterator edits the caller's map in place; the caller discards it
		// afterwards.
		Iterator<String> it = lqeConfigsMap.keySet().iterator();
		while (it.hasNext()) {
			if (dngConfigIDsPresentInLQE.contains(it.next()))
				it.remove();
		}

		if (lqeConfigsMap.keySet().size() > 0) {
			_tracer.warn(msg(EXTRA + lqeConfigsMap.keySet().size() + " configurations in LQE:"));
			resultsWriter.dump(lqeConfigsMap.values(), FILE_DNG_CONFIG_UR_LS_EXTRA_IN_LQE);
		}
		_tracer.endCall(_source);
	}

	/**
	 * Makes a single query with no paging. Rows sharing a slug overwrite each other, so the last
	 * URI wins.
	 */
	private Map<String,String> getLQEDNGConfigs(RMRestResponse response) throws Exception {
		final String _source = Tracer.getSource(this, "getLQEDNGConfigs");
		_tracer.call(_source,response);
		Map<String,String> lqeDNGConfigsMap = Maps.newHashMap();
		_tracer.info(msg("Querying LQE for DNG configurations..."));
		ResultSet configRSet = lqeHelper.postQuery("sparql",Trs2LQEHelper.getInstance().queryDNGconfigurationsInLQE());
		while(configRSet.hasNext()) {
			QuerySolution qs = configRSet.next();
			String configURI = qs.getResource("configuration").getURI();
			String configUUID = Trs2UtilsHelper.getSlug(configURI);
			lqeDNGConfigsMap.put(configUUID, configURI);
		}
		_tracer.info(msg(lqeDNGConfigsMap.size() + " DNG configurations identified in LQE"));
		_tracer.endCall(_source);
		return lqeDNGConfigsMap;
	}

	/**
	 * Maps each configuration to its component and matches components by slug. Unlike
	 * compareConfigurationsOnly, it applies no exposure filter. Because both outputs are sets, a
	 * component shared by several configurations is recorded once.
	 */
	private void compareFGCdata(
			Map<String, Collection<String>> activeConfigurations,
			Map<String, String> lqeFGCsMap,
			Set<String> dngFGCURLsMissingFromLQE, Set<String> dngFGCIDsPresentInLQE)
					throws IOException {
		final String _source = Tracer.getSource(this, "compareFGCdata");
		_tracer.call(_source,activeConfigurations, lqeFGCsMap, dngFGCURLsMissingFromLQE, dngFGCIDsPresentInLQE);

		TrsEnvironment trsEnv = TrsEnvironment.instance();

		_tracer.info(msg("Processing the DNG components..."));
		for (String projectURL : activeConfigurations.keySet()) {

			for (String configurationURL : activeConfigurations.get(projectURL)) {

				String dngFGCURL = trsEnv.getComponentForConfiguration(configurationURL);
				String fgcUUID = Trs2UtilsHelper.getSlug(dngFGCURL);
				if (lqeFGCsMap.containsKey(fgcUUID)) {
					dngFGCIDsPresentInLQE.add(fgcUUID);
				} else
					dngFGCURLsMissingFromLQE.add(dngFGCURL);
			}
		}

		if (dngFGCURLsMissingFromLQE.size()>0) {
			_tracer.warn(msg(MISSING + dngFGCURLsMissingFromLQE.size() + " components from LQE:"));
			resultsWriter.dump(dngFGCURLsMissingFromLQE, FILE_DNG_FGCUR_LS_MISSING_FROM_LQE);
		} else
			_tracer.info(msg("OK: No components missing from LQE"));

		// Count the DNG components processed in this execution
		this.count4DNG(dngFGCIDsPresentInLQE.size()+dngFGCURLsMissingFromLQE.size());

		// Remove the common items to create a list of extra FGCs in LQE
		Iterator<String> it = lqeFGCsMap.keySet().iterator();
		while (it.hasNext()) {
			if (dngFGCIDsPresentInLQE.contains(it.next()))
				it.remove();
		}

		if (lqeFGCsMap.keySet().size()>0) {
			_tracer.warn(msg(EXTRA + lqeFGCsMap.keySet().size() + " components in LQE:"));
			resultsWriter.dump(lqeFGCsMap.values(), FILE_DNG_FGCUR_LS_EXTRA_IN_LQE);
		}
		_tracer.endCall(_source);
	}

	/**
	 * fgcResults counts rows, so it can exceed the map size when slugs repeat; validateData counts
	 * the map size.
	 */
	private Map<String,String> getLQEFGCs(RMRestResponse response) throws Exception {
		final String _source = Tracer.getSource(this, "getLQEFGCs");
		_tracer.call(_source,response);
		Map<String,String> lqeFGCsMap = Maps.newHashMap();

		_tracer.info(msg("Querying LQE for FGCs..."));
		ResultSet fgcRSet = lqeHelper.postQuery("sparql",Trs2LQEHelper.getInstance().queryDNGcomponentsInLQE());
		int fgcResults = 0;
		while(fgcRSet.hasNext()) {
			fgcResults++;
			QuerySolution qs = fgcRSet.next();
			String fgcURI = qs.getResource("component").getURI();
			String fgcUUID = Trs2UtilsHelper.getSlug(fgcURI);
			lqeFGCsMap.put(fgcUUID, fgcURI);
		}
		_tracer.info(msg(fgcResults + " FGCs identified in LQE"));
		_tracer.endCall(_source);
		return lqeFGCsMap;
	}

	/**
	 * Pages through the "sparql/shapes" endpoint in the same way as compareStructures.
	 * configResults counts rows, while the returned set removes duplicates. A limit of -1 returns
	 * an empty set without querying.
	 */
	private Set<String> getLQEDNGTypes(RMRestResponse response) throws Exception {
		final String _source = Tracer.getSource(this, "getLQEDNGTypes");
		_tracer.call(_source,response);

		int offset = 0;
		int limit = Config.getInstance().getMaxLQEResultSetSize();

		Set<String> lqeDNGTypesMap = Sets.newHashSet();
		_tracer.info(msg("Querying LQE for DNG types..."));
		int configResults = 0;
		while (limit > -1) {
			ResultSet configRSet = lqeHelper.postQuery("sparql/shapes",Trs2LQEHelper.getInstance().queryDNGtypesInLQE(offset,limit));
			int retrieved = 0;
			while(configRSet.hasNext()) {
				retrieved++;
				configResults++;
				QuerySolution qs = configRSet.next();
				String typeURI = qs.getResource("type").getURI();
				lqeDNGTypesMap.add(typeURI);
			}
			// Page through the results until a page comes back short
			boolean moreData = retrieved == limit;
			if (!moreData)
				break;
			offset += limit;
		}
		_tracer.info(msg(configResults + " DNG types identified in LQE"));
		_tracer.endCall(_source);
		return lqeDNGTypesMap;
	}

	/**
	 * Returns project URL mapped to its configurations. With no targets, it takes every
	 * non-archived project. Otherwise, each target with the server's front-side URL prefix is
	 * tried as a project, then a component, then a stream or baseline; a target matching none is
	 * dropped silently.
	 */
	private Map<String, Collection<String>> getActiveConfigurations(Set<String> targets) {

		final String _source = Tracer.getSource(this, "getActiveConfigurations");
		_tracer.call(_source,targets);

		TrsEnvironment trsEnv = TrsEnvironment.instance();

		Map<String, Collection<String>> activeConfigurations = Maps.newHashMap();

		if (targets == null || targets.isEmpty()) {
			_tracer.warn(msg("No components provided in the input data; searching the DNG repository"));
			// Search DNG for all projects and the active configurations for each
			List<IJAFProjectArea> projects = trsEnv.getProjectAreas();
			for (IJAFProjectArea ijafProjectArea : projects) {
				// skip archived
				if (ijafProjectArea.isArchived())
					continue;

				// Nothing is filtered by exposure here; later steps skip non-exposed
				// configurations themselves.
				activeConfigurations.put(ijafProjectArea.getUrl(), trsEnv.getAllConfigurationsForProject(ijafProjectArea.getUrl()));
			}
			_tracer.info(msg(activeConfigurations.size() + " active configurations identified in the DNG repository"));
			_tracer.endCall(_source);
			return activeConfigurations;
		}

		for (String targetURL : targets) {
			// Targets from another server are only warned about, so a list made entirely of them
			// yields an empty map.
			if (!targetURL.startsWith(Config.getInstance().getRDMFrontSideURL())) {
				_tracer.warn(msg(targetURL + " is not a recognized DNG URL for this server"));
				continue;
			}
			// The order of these checks decides which branch a URL takes if it would pass more
			// than one.
			if (trsEnv.isValidProject(targetURL)) {
				// Configurations are merged with whatever an earlier target added under the same
				// project. The same holds for the component branch below.
				addConfigurations(activeConfigurations, targetURL, trsEnv.getAllConfigurationsForProject(targetURL));

			} else if (trsEnv.isValidComponent(targetURL)) {

				String projectURL = trsEnv.getProjectForComponent(targetURL);
				addConfigurations(activeConfigurations, projectURL, trsEnv.getAllConfigurationsForComponent(targetURL));

			} else if (trsEnv.isRmStreamOrBaseline(targetURL)) {

				String projectURL = trsEnv.getProjectForConfiguration(targetURL);

				// skip non-exposed configurations
				if(!trsEnv.isTrs20ExposedContext(projectURL, targetURL)) {
					continue;
				}

				addConfigurations(activeConfigurations, projectURL, Collections.singleton(targetURL));
			}
		}
		// Last check for no active configurations
		if (activeConfigurations.isEmpty()) {
			_tracer.warn(msg("No active configurations identified based on the input list"));
			_tracer.endCall(_source);
		}
		return activeConfigurations;
	}

	/**
	 * Creates a set per project on first use and unions into it, so a project given directly and
	 * again through one of its components ends up with each configuration listed once.
	 */
	private static void addConfigurations(Map<String, Collection<String>> activeConfigurations, String projectURL, Collection<String> configurations) {
		Collection<String> configs = activeConfigurations.get(projectURL);
		if (configs == null) {
			configs = Sets.newHashSet();
			activeConfigurations.put(projectURL, configs);
		}
		configs.addAll(configurations);
	}

	/**
	 * Prefixes the provided message with the post ID, so that the message
	 * can be identified in the logs.
	 * @param msg the message
	 * @return the prefixed message
	 */
	public String msg(String msg) {
		return postUUID + " - " + msg;
	}


}
