package com.ibm.rdm.fronting.server.services.history.internal;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.history.VvcRevisions;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.ChangeLogFeedHandler;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ChangeLogDiffer;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ModuleChangeLogDiffer;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ModuleStructureChangeLogDiffer;
import com.ibm.rdm.fronting.server.services.history.internal.loader.IChangeLogLoader;
import com.ibm.rdm.fronting.server.services.history.internal.loader.LoaderContext;
import com.ibm.rdm.fronting.server.services.vvc.IVvcRevisionsService;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.RRMDeliverModel;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeLogRetrievalFromVVC extends ChangeLogRetrieval {
	
	private static final String JSON_VVC_DELETED_VALUE = "vvc:deleted";
	private static final String DELETED_VALUE = "<deleted>";
	protected static final Log logger = LogFactory.getLog(ChangeLogRetrievalFromVVC.class);

	public ChangeLogRetrievalFromVVC(InternalHttpExecutionContext context) {
		super(context);
	}

	/**
	 * Builds the change log model for the concept of the request, treating modules and
	 * non-module concepts differently.
	 */
	@Override
	public Model fetch(HistoryParams params, IChangeLogLoader loader) throws Exception {
		Model changeLogsModel = null;
		String conceptUri = params.getBaseUri();
		
		if (!RepositoryVersion.is06Aware()) {
			StorageParams retrieveConceptParams = (StorageParams) params.init(new StorageParams());
			retrieveConceptParams.setURI(conceptUri);			
			IServiceRequest retrieveConceptRequest = IStorageService.RETRIEVE.create(retrieveConceptParams);
			
			IServiceResponse retrieveResponse = retrieveConceptRequest.execute();
			Model model = (Model)retrieveResponse.getAdapter(Model.class);

			// Need to know whether the conceptUri points to a module or a folder or an artifact, so do some
			// introspection
			Resource resource = model.getResource(conceptUri);
			Statement structureStatement = resource.getProperty(RRMModules.structure);
			if(structureStatement != null) {
				// is Module
				changeLogsModel = fetchModuleFullChangeModel(conceptUri, params, loader, model);
				
			} else {
				// is non-module
				changeLogsModel = fetchNonModule(params, loader);
			}
		} else {
			changeLogsModel = fetchNonModule(params, loader);			
		}

		return changeLogsModel;
	}
	
	@Override
	public JSONObject fetchSummary(HistoryParams params, IChangeLogLoader loader) throws Exception {
		return fetchModuleChangeSummary(params.getBaseUri(), params, loader);
	}
	
	private List<VvcRevision> fetchAllModuleVersionMetadata(String moduleUri, HistoryParams params, IChangeLogLoader loader) throws Exception {		
		List<VvcRevision> moduleRevisionList = getRevisionHistory(params.getBaseUri(), true, true);
		
		String structureUri = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleUri);
		List<VvcRevision> structureRevisionList = getRevisionHistory(structureUri, false, false);
		
		moduleRevisionList = sanitizeAndMergeModuleRevs(moduleUri, params, moduleRevisionList, structureRevisionList);
		
		// Sort the list of revisions by creation time, newest first
		Collections.sort(moduleRevisionList, new Comparator<VvcRevision>() {
			@Override
			public int compare(VvcRevision o1, VvcRevision o2) {
				Date date1 = o1.parseCreationTimeToDate();
				Date date2 = o2.parseCreationTimeToDate();
				// "date2" and "date1" are flipped to get the newest revisions first
				return date2.compareTo(date1);
			}
		});
		
		// Revisions of the module itself that share the creation time of the last entry of the
		// sorted list are moved to the end of the list
		postSortProcessing(moduleRevisionList, moduleUri);

		// Apply the date, contributor and change set filters
		moduleRevisionList = applyFiltersToRevisionList(params, moduleRevisionList);
		return moduleRevisionList;
	}

	
	/**
	 * If some of the concepts in the sorted list have the same exact creation date/time as the last
	 * entry of the list, then any revisions of the module itself among them are moved to the end of
	 * the list, after all of the other entries with that date/time.
	 * E.g. say the end of the sorted list contains:
	 *     Date3, /resources/A.1
	 *     Date3, /resources/A.2
	 *     Date3, /resources/MOD.3
	 *     Date3, /resources/B.1
	 *     Date3, /resources/B.2
	 *
	 * Then the /resources/MOD.3 entry is moved after the entry for /resources/B.2.
	 */
	private void postSortProcessing(List<VvcRevision> moduleRevisionList, String moduleUri) {
		logger.debug("Entering postSortProcessing to move module change logs before other change logs. Initial list size = " + moduleRevisionList.size());
		
		// With zero or one entry there is nothing to reorder, and get(endIndex) would fail on an
		// empty list.
		if (moduleRevisionList.size() < 2) {
			// Exit early if there are not at least two concepts in the sorted list
			return;
		}
		
		// Loop through the sorted list of all module-related ChangeLogs, bottom to top, looking
		// for entries that have the same creation time as the last entry of the sorted list
		int endIndex = moduleRevisionList.size() -1;
		VvcRevision endRevision = moduleRevisionList.get(endIndex);
		Date endDate = endRevision.parseCreationTimeToDate();
		logger.debug("    endDate = " + endDate);
		int startIndex = endIndex;
		for (int i=endIndex-1; i>=0; i--) {
			VvcRevision startRevision = moduleRevisionList.get(i);
			if (logger.isDebugEnabled()) {logger.debug("    Processing concept " + startRevision.getConceptUrl() + " with date " + startRevision.parseCreationTimeToDate());}
			Date startDate = startRevision.parseCreationTimeToDate();
			if (endDate.equals(startDate)) {
				// This startRevision has the same date/time as the last entry of the sorted list, so
				// update the startIndex for the sublist and continue looping through the list
				startIndex = i;
			} else {
				logger.debug("    Exiting loop because found a revision with a different date");
				break;// found an entry with a different creation time, so there's
				// no need to continue scanning the rest of the list
			}
		}
		
	
		// entries in [startIndex, endIndex] share the creation time of the last entry
		logger.debug("    startIndex = " + startIndex);
		logger.debug("    endIndex = " + endIndex);
		// subList is a view of moduleRevisionList; removeAll on it removes from the backing list,
		// which must happen before addAll on the backing list, or the view becomes invalid and
		// throws ConcurrentModificationException.
		List<VvcRevision> subset = moduleRevisionList.subList(startIndex, endIndex+1);
		logger.debug("    subset list size = " + subset.size());
		
		List<VvcRevision> modules = new ArrayList<VvcRevision>();
		for (VvcRevision revision : subset) {
			String concept = revision.getConceptUrl();
			if (moduleUri.equals(concept)) {
				modules.add(revision);
				logger.debug("    Found a module revision to move to end of list: " + revision.getRevisionUrl());
			}
		}
		
		// Move the module revisions to end of the list
		if (modules.size() > 0) {
			logger.debug("    Number of module-related revisions being moved: " + modules.size());
			// Because removeAll removes every equal element, duplicates of the module revision
			// elsewhere in the subset are removed too, and are re-added once per occurrence in
			// modules.
			subset.removeAll(modules);
			moduleRevisionList.addAll(modules);
		}
	}
	
	@SuppressWarnings("deprecation")
	private JSONObject fetchModuleChangeSummary(String moduleUri, HistoryParams params, IChangeLogLoader loader) throws Exception {
		// get a list of all ChangeLogs for the module
		IServiceInfoRegistry serviceInfoRegistry = Activator.getInstance().getService(IServiceInfoRegistry.class);
		List<VvcRevision> allRevisionList = fetchAllModuleVersionMetadata(moduleUri, params, loader);

		// The total is taken before pagination so the last-page and next-page links reflect the
		// whole filtered list.
		int totalResults = allRevisionList.size();
		
		// fetch the page of the results we care about from the main results list
		allRevisionList = applyPaginationToRevisionList(params, allRevisionList);
		
		// Build JSON array
		JSONObject allChangesSummary = new JSONObject();
		JSONArray allChanges = new JSONArray();
		
		
		// The entries that need a display name, grouped by the resource they refer to
		Map<String, List<JSONObject>> entriesByConceptForDisplayName = Maps.newHashMap();
		
		for (VvcRevision thisRev : allRevisionList) {
			JSONObject thisChangeSummary = new JSONObject();
			thisChangeSummary.put(DCTerms.modified.toString(), thisRev.getCreationTime());
			String versionUri = thisRev.getRevisionUrl();
			// A deleted revision has the placeholder URL "<deleted>", so the encoded creation time
			// is appended to tell deletions apart; the result is not a retrievable URL.
			if (DELETED_VALUE.equals(versionUri)) {
				// on delete, append the encoded creation time so that the version
				// stays identifiable
				versionUri += "&versionMappingTime=" + URLEncoder.encode(thisRev.getCreationTime(), CharSet.Utf8.toString());
			}
			thisChangeSummary.put(RRMDeliverModel.version.toString(), versionUri);
			thisChangeSummary.put(RRMDeliverModel.concept.toString(), thisRev.getConceptUrl());
			thisChangeSummary.put(DCTerms.contributor.toString(), thisRev.getCreatorName());
			thisChangeSummary.put(RRMHistory.previousSourceUriProperty.toString(), 
					(thisRev.getPredecessor() == null) ? null : thisRev.getPredecessor().getRevisionUrl());
			thisChangeSummary.put(RRMHistory.changesetUriProperty.toString(), thisRev.getChangeSetUrl());
			thisChangeSummary.put(RRMHistory.changesetTitleProperty.toString(), thisRev.getChangeSetTitle());
			
			// Derive the change event type from the service that owns the concept
			IRRSResourceMapping conceptMapping = serviceInfoRegistry.getResourceMapping(thisRev.getConceptUrl());
			if (RRCConstants.Service.Resources.getName().equals(conceptMapping.getAssociatedServiceInfo().getFrontingName())) {
				if (moduleUri.equals(thisRev.getConceptUrl())) {
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(), RRMHistory.CHANGE_EVENT.MODULE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), moduleUri);
				} else if (ModuleResourceUris.getStructureConceptFromModuleUrl(moduleUri).equals(thisRev.getConceptUrl())) {
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(), RRMHistory.CHANGE_EVENT.MODULE_STRUCTURE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), moduleUri);
				} else {
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(), RRMHistory.CHANGE_EVENT.RESOURCE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getConceptUrl());
				}
			} else if (RRCConstants.Service.Links.getName().equals(conceptMapping.getAssociatedServiceInfo().getFrontingName())) {
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(), RRMHistory.CHANGE_EVENT.LINK.toString());
				if (!Strings.isNullOrEmpty(thisRev.getNeighborOf())) 
				{
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getNeighborOf());
				}
			} else if (RRCConstants.Service.Comments.getName().equals(conceptMapping.getAssociatedServiceInfo().getFrontingName())) {
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(), RRMHistory.CHANGE_EVENT.COMMENT.toString());
				if (!Strings.isNullOrEmpty(thisRev.getNeighborOf())) 
				{
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getNeighborOf());
				}
			} else if (RRCConstants.Service.Bookmarks.getName().equals(conceptMapping.getAssociatedServiceInfo().getFrontingName())) {
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(), RRMHistory.CHANGE_EVENT.FOLDER.toString());
				if (!Strings.isNullOrEmpty(thisRev.getNeighborOf())) 
				{
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getNeighborOf());
				}
			}
			
			// Only entries with a resource property can receive a display name; LINK, COMMENT and
			// FOLDER entries without a neighbor are left without one.
			if (thisChangeSummary.containsKey(RRMHistory.resourceProperty.toString())) {
				if (!entriesByConceptForDisplayName.containsKey(thisChangeSummary.get(RRMHistory.resourceProperty.toString()))) {
					// Add the first entry
					entriesByConceptForDisplayName.put((String)thisChangeSummary.get(RRMHistory.resourceProperty.toString()), new ArrayList<JSONObject>());
				}
				List<JSONObject> currentList = entriesByConceptForDisplayName.get(thisChangeSummary.get(RRMHistory.resourceProperty.toString()));
				currentList.add(thisChangeSummary);// add another entry to the list of concept ChangeLogs that need the display name
			}
			
			
			// Add this object to the array of changes
			allChanges.add(thisChangeSummary);
		}
		
		// Call SPARQL to get the titles for the artifacts that need their titles
		if (entriesByConceptForDisplayName.size() > 0) {
			Set<String> conceptUris = entriesByConceptForDisplayName.keySet();
			String sparqlQuery = generateSparqlForTitles(conceptUris);
			QueryParams qp = new QueryParams();
			params.init(qp);
			qp.setQuery(sparqlQuery); 
			
			IQueryService queryService = (IQueryService) ServiceManager.getService(this, IQueryService.class);
			
			// execute the service request
			IServiceResponse queryResponse = queryService.query(qp);
			QueryResults queryResults  = (QueryResults)queryResponse.getAdapter(QueryResults.class);
			List<Result> results = queryResults.getResults();
			
			
			for (Result result : results) {
				String resourceUri = null;
				String resourceTitle = null;
				String resourceId = null;
				String moduleTitle = null;
				String moduleId = null;
				// fill in the displayName for each of the entries corresponding to this resource
				Binding binding = result.getBindingByName("resourceUri");
				if (binding != null) 
				{
					resourceUri = binding.getUri();
				}
				
				binding = result.getBindingByName("title");
				if (binding != null) 
				{
					resourceTitle = binding.getLiteral().getContent();
				}
				
				binding = result.getBindingByName("id");
				if (binding != null) 
				{
					resourceId = binding.getLiteral().getContent();
				}
				
				binding = result.getBindingByName("moduleTitle");
				if (binding != null) 
				{
					moduleTitle = binding.getLiteral().getContent();
				}
				
				binding = result.getBindingByName("moduleId");
				if (binding != null) 
				{
					moduleId = binding.getLiteral().getContent();
				}
				
				if (resourceUri != null) {
					List<JSONObject> historyEntries = entriesByConceptForDisplayName.get(resourceUri);
					// The query selects only URIs taken from this map's keys, so a bound
					// resourceUri is expected to have a list; a URI returned in a different form
					// would give null here.
					for (JSONObject thisEntry : historyEntries) {
						// the display name needs both the ID and the title, plus the module's ID and title when present
						if (resourceId != null && resourceTitle != null) {
							StringBuilder displayName = new StringBuilder(resourceId);
							displayName.append(": ").append(resourceTitle);
							if (moduleId != null) {
								displayName.append(" (").append(moduleId).append(": ").append(moduleTitle).append(")");
							}
							thisEntry.put(RRMHistory.displayNameProperty.toString(), displayName.toString());
						}
					}
				}
			}
		}

		
		// Finally, add all of the changes
		allChangesSummary.put(RRMHistory.changeLog.toString(), allChanges);
		allChangesSummary.put(RRMHistory.totalResultsProperty.toString(), totalResults);
		allChangesSummary.put(RRMHistory.firstPageProperty.toString(), buildPageString(params, 1, params.getSize()));
		// Example: page 2, size 10, total 25 gives 20 < 25, so a page 3 link is added; with total
		// 20 there is no next link.
		if (params.getPage() * params.getSize() < totalResults) {
			allChangesSummary.put(RRMHistory.nextPageProperty.toString(), buildPageString(params, params.getPage() + 1, params.getSize()));
		}
		// Ceiling division, at least 1: total 25, size 10 gives (25+9)/10 = 3; total 0 gives 1.
		int finalPage = Math.max((totalResults + params.getSize() - 1) / params.getSize(), 1);
		allChangesSummary.put(RRMHistory.lastPageProperty.toString(), buildPageString(params, finalPage, params.getSize()));
		
		return allChangesSummary;
	}
	
	
	/**
	 * Concept URIs are inserted verbatim between angle brackets, so each must be a valid IRI; any
	 * '>' in a URI would break the query.
	 */
	private String generateSparqlForTitles(Set<String> conceptUris) {
		StringBuilder queryBuilder = new StringBuilder();
		
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
			.append(String.format("PREFIX rm: <%s>\n", XmlNamespaces.RRS30.getURL()))
			.append(String.format("PREFIX dcterms: <%s>\n", XmlNamespaces.DcTerms.getURL()))
			.append("SELECT DISTINCT ?resourceUri ?id ?title ?moduleId ?moduleTitle\n")
			.append("WHERE {\n");
		
		queryBuilder.append("VALUES ?resourceUri {\n");
		for (String thisConcept : conceptUris) {				
			queryBuilder.append("<").append(thisConcept).append("> ");
		}
		queryBuilder.append("}\n");
		
		// The first branch reads the ID and title from the resource itself. The second reads them
		// from the bound artifact and adds the module's ID and title, so module-bound resources
		// get the module suffix in their display name.
		queryBuilder.append("OPTIONAL{\n")
			.append("{?resourceUri dcterms:title ?title.\n")
			.append("?resourceUri dcterms:identifier ?id}\n")
			.append("UNION{\n")
			.append("?resourceUri rm:module ?module.\n")
			.append("?resourceUri rm:boundArtifact ?bound.\n")
			.append("?module dcterms:title ?moduleTitle.\n")
			.append("?module dcterms:identifier ?moduleId.\n")
			.append("?bound dcterms:title ?title.\n")
			.append("?bound dcterms:identifier ?id.\n")
			.append("}\n")
			.append("}\n")
			.append("}\n");
		
		return queryBuilder.toString();
	}

	
	
	private Model fetchModuleFullChangeModel(String moduleUri, HistoryParams params, IChangeLogLoader loader, Model moduleModel) throws Exception {
		List<ChangeLogDiffer.RevisionDetails> revisionDetailsList = null;
		
		List<VvcRevision> allRevisionList = fetchAllModuleVersionMetadata(moduleUri, params, loader);
		
		// Now retrieve all of the versions (RDF models) for all of the revisions that we care about.  We cannot
		// process results until all versions of a concept that we care about are retrieved
		revisionDetailsList = batchRetrieveRevisions(params, allRevisionList);
		
		
		// Once we're done retrieving all of the revisions, then group them by concept
		Map<String, List<ChangeLogDiffer.RevisionDetails>> byConcept = groupRevisionDetailsByConcept(revisionDetailsList);
		
		// Collect all related structure concept revisions
		
		List<ChangeLogDiffer.RevisionDetails> structureRevisionDetailsList = new ArrayList<ChangeLogDiffer.RevisionDetails>();
		
		// Any bucket containing a module-structure concept revision has all of its revisions
		// collected. Insertion order follows HashMap key order, and the later pairwise diff runs
		// on this order.
		for(String s : byConcept.keySet()) {
			List<ChangeLogDiffer.RevisionDetails> detailsTemp = byConcept.get(s);
			for(ChangeLogDiffer.RevisionDetails d : detailsTemp) {
				String w = d.getRevision().getConceptUrl();
				if(ModuleResourceUris.isModuleStructureConcept(w)){
					for(ChangeLogDiffer.RevisionDetails revDetails : byConcept.get(s)){
						if(!structureRevisionDetailsList.contains(revDetails)) {
							structureRevisionDetailsList.add(revDetails);
						}
					}
				}
			}
		}
		
		Model changeLogModel = RRMModel.initialiseRRMModel();

		// createResource in the changelog model for storing all changelogs
		Resource historyResource = buildHistoryResource(params.getBaseUri(), changeLogModel);
		
		// for each group of revisions for a single Concept, generate the changelog model
		for(String conceptUri : byConcept.keySet()) {

			//if it is a resource
			if(conceptUri.contains("/resources/")){

				List<ChangeLogDiffer.RevisionDetails> conceptRevisions = byConcept.get(conceptUri);

				// Lists run newest first, so index i is older than i-1. Each pair diffs i-1
				// (current) against i (previous), with version number i+1; the oldest revision is
				// handled below with version number 0.
				for (int i = conceptRevisions.size() - 1; i > 0; i--) {
					ChangeLogDiffer.RevisionDetails revisionDetails1 = conceptRevisions.get(i);
					ChangeLogDiffer.RevisionDetails revisionDetails2 = conceptRevisions.get(i - 1);

					if(revisionDetails1.getRevision().getRevisionUrl().contains("/resources/MARV")) {
						diffTwoVersions(params, conceptUri, revisionDetails2.getRevision(), revisionDetails1.getRevision(), revisionDetails2.getRevision().getRevisionUrl(), revisionDetails1.getRevision().getRevisionUrl(), loader, historyResource, i+1);
					}
					else {
						diffTwoModuleVersions(params, conceptUri, revisionDetails2, revisionDetails1, loader, historyResource, i+1);
					}
				}

				// wire up the first revision of this concept
				ChangeLogDiffer.RevisionDetails initialRevision = conceptRevisions.get(conceptRevisions.size()-1);
				
				// Only when filtering by change set can the oldest kept revision have a real
				// predecessor outside the list; otherwise the oldest revision is diffed against
				// nothing, as a creation.
				if(params.getChangesetUrl() != null){
					if(initialRevision.getRevision().getPredecessor() != null){
						// diff the initial revision against the version before it
						VvcRevision predecessor = initialRevision.getRevision().getPredecessor();
						List<VvcRevision> initialRevisionPredecessor = new ArrayList<VvcRevision>();
						initialRevisionPredecessor.add(predecessor);
						// The predecessor was not part of the batch, so its model is fetched
						// separately before the module diff.
						List<ChangeLogDiffer.RevisionDetails> predecessorDetails = batchRetrieveRevisions(params, initialRevisionPredecessor);	
						if(initialRevision.getRevision().getRevisionUrl().contains("/resources/MARV")){
							// The argument order differs from the pairwise case: the initial
							// revision is passed first and the predecessor second.
							diffTwoVersions(params, conceptUri, initialRevision.getRevision(), predecessor, initialRevision.getRevision().getRevisionUrl(), predecessor.getRevisionUrl(), loader, historyResource, 0);
						}
						else{
							diffTwoModuleVersions(params, conceptUri, initialRevision, predecessorDetails.get(0), loader, historyResource, 0);
						}
					}else{
						diffTwoModuleVersions(params, conceptUri, initialRevision, null, loader, historyResource, 0);
					}
				} else {
					diffTwoModuleVersions(params, conceptUri, initialRevision, null, loader, historyResource, 0);
				}
			}
			
			else {
				List<ChangeLogDiffer.RevisionDetails> conceptRevisions = byConcept.get(conceptUri);
				
				for (int i = conceptRevisions.size() - 1; i > 0; i--) {
					ChangeLogDiffer.RevisionDetails revisionDetails1 = conceptRevisions.get(i);
					ChangeLogDiffer.RevisionDetails revisionDetails2 = conceptRevisions.get(i - 1);
					
					diffTwoVersions(params, conceptUri, revisionDetails2.getRevision(), revisionDetails1.getRevision(), revisionDetails2.getRevision().getRevisionUrl(), revisionDetails1.getRevision().getRevisionUrl(), loader, historyResource, i+1);
				}
				
				// wire up the first revision of this concept
				ChangeLogDiffer.RevisionDetails initialRevision = conceptRevisions.get(conceptRevisions.size()-1);
				
				if(params.getChangesetUrl() != null){
					if(initialRevision.getRevision().getPredecessor() != null){
						// diff the initial revision against the version before it
						VvcRevision predecessor = initialRevision.getRevision().getPredecessor();
						diffTwoVersions(params, conceptUri, initialRevision.getRevision(), predecessor, initialRevision.getRevision().getRevisionUrl(), predecessor.getRevisionUrl(), loader, historyResource, 0);
					} else {
						diffTwoVersions(params, conceptUri, initialRevision.getRevision(), null, initialRevision.getRevision().getRevisionUrl(), null, loader, historyResource, 0);
					}
				}
				else {
					diffTwoVersions(params, conceptUri, initialRevision.getRevision(), null, initialRevision.getRevision().getRevisionUrl(), null, loader, historyResource, 0);
				}
			}
		}
		
		if(structureRevisionDetailsList.size() > 0) {
			
			// Same newest-first pairing as above. If either detail lacks a revision, a
			// NullPointerException is thrown at the concept comparison.
			for(int i = structureRevisionDetailsList.size() - 1; i > 0; i--) {

				ChangeLogDiffer.RevisionDetails revisionDetails1 = structureRevisionDetailsList.get(i);
				ChangeLogDiffer.RevisionDetails revisionDetails2 = structureRevisionDetailsList.get(i - 1);

				String currentVersionUri = null;
				String previousVersionUri = null;
				VvcRevision currentVersion = null;
				VvcRevision previousVersion = null;
				
				if (revisionDetails1 != null && revisionDetails1.getRevision() != null) {
					currentVersionUri = revisionDetails1.getRevision().getRevisionUrl();
					currentVersion = revisionDetails1.getRevision();
				}

				if (revisionDetails2 != null && revisionDetails2.getRevision() != null) {
					previousVersionUri = revisionDetails2.getRevision().getRevisionUrl();
					previousVersion = revisionDetails2.getRevision();
				}

				// When adjacent structure revisions belong to different concepts, the change is
				// attributed to the module itself.
				String concept = moduleUri;
				if(currentVersion.getConceptUrl().equals(previousVersion.getConceptUrl())){
					concept = currentVersion.getConceptUrl();
				}
				
				diffTwoModuleStructures(params, concept, moduleUri, currentVersionUri, previousVersionUri, currentVersion, previousVersion, loader, historyResource, i+1);
			}

			// wire up the first structure revision against its predecessor
			
			if(params.getChangesetUrl() != null){
			
				ChangeLogDiffer.RevisionDetails initialRevision = structureRevisionDetailsList.get(structureRevisionDetailsList.size()-1);
				
				if(initialRevision != null && initialRevision.getRevision() != null) {
					if(initialRevision.getRevision().getPredecessor() != null){
												
						String concept = moduleUri;
						String currentVersionUri = initialRevision.getRevision().getRevisionUrl();
						VvcRevision predecessor = initialRevision.getRevision().getPredecessor();
						String previousVersionUri = predecessor.getRevisionUrl();
						
						diffTwoModuleStructures(params, concept, moduleUri, currentVersionUri, previousVersionUri, initialRevision.getRevision(), predecessor, loader, historyResource, 0);
					}
				}
			}
		}

		// Paging here is a guess: a full page of revisions is taken to mean more may follow.
		boolean hasNextPage = allRevisionList.size() >= params.getSize();
		addPagingInformation(params, 1, configService, changeLogModel, historyResource, params.getPage(), params.getSize() + 1, hasNextPage);

		return changeLogModel;
	}
	
	/**
	 * For module-related concepts
	 * @param params
	 * @param concept
	 * @param currentRevisionDetails
	 * @param previousRevisionDetails
	 * @param loader
	 * @param allChangeLogsResource
	 * @param versionNumber
	 * @throws Exception
	 */
	protected void diffTwoModuleVersions(HistoryParams params, String concept, ChangeLogDiffer.RevisionDetails currentRevisionDetails, ChangeLogDiffer.RevisionDetails previousRevisionDetails, IChangeLogLoader loader, Resource allChangeLogsResource, int versionNumber) throws Exception {
		
		ChangeLogDiffer differ = new ModuleChangeLogDiffer(params, concept, currentRevisionDetails, previousRevisionDetails, allChangeLogsResource, versionNumber);
		List<ChangeLogDiffer.ChangeLogDifferResults> differResults = differ.diff();

		// load each resulting ChangeLog into the change log model
		for (ChangeLogDiffer.ChangeLogDifferResults differResult : differResults) {
			Model changeLogResourceModel = differResult.changeLogResourceModel;
			String madeUpChangeLogUri = differResult.changeLogUri;

			loader.loadBaseChangeLogInfo(params, allChangeLogsResource.getModel(), changeLogResourceModel, madeUpChangeLogUri);
		}
	}
	
	/**
	 * For module-related concepts that are not an artifact
	 * @param params
	 * @param concept
	 * @param moduleConceptUri
	 * @param currentVersionUri
	 * @param previousVersionUri
	 * @param currentVersion
	 * @param previousVersion
	 * @param loader
	 * @param allChangeLogsResource
	 * @param versionNumber
	 * @throws Exception
	 */
	protected void diffTwoModuleStructures(HistoryParams params, String concept, String moduleConceptUri, String currentVersionUri, String previousVersionUri, VvcRevision currentVersion, VvcRevision previousVersion, IChangeLogLoader loader, Resource allChangeLogsResource, int versionNumber) throws Exception {
		if(currentVersionUri != null) {
			ChangeLogDiffer differ = new ModuleStructureChangeLogDiffer(params, concept, moduleConceptUri, currentVersionUri, previousVersionUri, allChangeLogsResource, versionNumber);
			differ.setCurrentRevision(currentVersion);
			differ.setPreviousRevision(previousVersion);
			List<ChangeLogDiffer.ChangeLogDifferResults> differResults = differ.diff();
	
			// load each resulting ChangeLog into the change log model
			for (ChangeLogDiffer.ChangeLogDifferResults differResult : differResults) {
				Model changeLogResourceModel = differResult.changeLogResourceModel;
				String madeUpChangeLogUri = differResult.changeLogUri;
		
				loader.loadAllChangeLogInfo(params, allChangeLogsResource.getModel(), changeLogResourceModel, madeUpChangeLogUri);
			}
		}
	}
	
	/**
	 * For module or module structure
	 * @param params
	 * @param revisionList
	 * @return
	 * @throws Exception
	 */
	public List<ChangeLogDiffer.RevisionDetails> batchRetrieveRevisions(HistoryParams params, List<VvcRevision> revisionList) throws Exception {
		List<ChangeLogDiffer.RevisionDetails> detailsList = new ArrayList<ChangeLogDiffer.RevisionDetails>();


		//map of the results; used to associate a response from a bulked request w/ its revision details
		Map<IServiceRequest, ChangeLogDiffer.RevisionDetails> requestToDetails = new HashMap<IServiceRequest, ChangeLogDiffer.RevisionDetails>();

		// for all of the revisions that we care about, create requests for them
		List<IServiceRequest> bulkRequests = Lists.newArrayList();
		for (VvcRevision vvcRevision : revisionList) {
			String revisionUri = vvcRevision.getRevisionUrl();

			ChangeLogDiffer.RevisionDetails details = new ChangeLogDiffer.RevisionDetails(vvcRevision);
			detailsList.add(details);

			// Deleted placeholders and revisions with a null URL get a details entry but no
			// retrieval request, so their model and response stay unset.
			if (revisionUri != null && !revisionUri.startsWith(JSON_VVC_DELETED_VALUE) && !revisionUri.equals(DELETED_VALUE)) {
				
				StorageParams actionParams = (StorageParams) params.copy(new StorageParams());
				actionParams.setURI(revisionUri);
				
				IServiceRequest request = IStorageService.RETRIEVE.create(actionParams);
				bulkRequests.add(request);
				requestToDetails.put(request, details);
			}
		}

		//send the list up for bulk requests
		CoreParams bulkParams = (CoreParams) params.copy(new CoreParams());
		// Every bulk response is matched back to its details through the original request object,
		// so requests must not be copied or rebuilt between here and the lookup.
		List<IServiceExchange> bulk = CoreServices.bulk(bulkParams, bulkRequests);
		
		// loop through bulk results, set the revision and the model
		String owningContextUri = null;
		for(IServiceExchange resp : bulk) {
			IServiceRequest request = resp.getRequest();

			ChangeLogDiffer.RevisionDetails details = requestToDetails.get(request);

			IServiceResponse response = resp.getResponse();
			String contentType = response.getContentType();
			details.setResponse(response);

			// Only RDF/XML responses get a parsed model. A module-structure cache response keeps
			// just the raw response, and getContentType is assumed to be non-null.
			if(contentType.equals("application/rdf+xml")) {
				Model model = (Model)response.getAdapter(Model.class);
				details.setModel(model);
			}
			else if(contentType.equals(HttpContentTypes.ModuleStructureCache.getMimeType())) {
			}
			
			// The first response's project context is used, and it is only applied when the
			// request had none.
			if (owningContextUri == null) {
				owningContextUri = response.getProjectContext();
			}
		}
		
		// Set the project context so subsequent requests can use it
		if (params.getProjectContext() == null) {
			params.setProjectContext(owningContextUri);
		}
		
		return detailsList;
	}
	
	private Model fetchNonModule(HistoryParams params, IChangeLogLoader loader) throws Exception {
		String conceptUri = params.getBaseUri();
		logger.debug("Entering rmHistory fetch() code for concept URI: " + conceptUri);
		
		Model model = RRMModel.initialiseRRMModel();
		Resource allChangeLogsResource = buildHistoryResource(conceptUri, model);

		// Get the revisions of the resource, including neighbors but not grand neighbors
		List<VvcRevision> revisionList = getRevisionHistory(conceptUri, true, false);

		if (logger.isDebugEnabled()) {
			logger.debug("Got initial revision history of the resource " + conceptUri + ", size of list = " + revisionList.size());
			for (VvcRevision vvcRevision : revisionList) {
				logger.debug("    Revision: " + vvcRevision.getRevisionUrl());									
			}
		}

		// For a core artifact with a module binding, the binding's link, comment, folder and
		// deletion revisions are merged in so that module membership changes appear in the
		// artifact's history.
		String bindingConceptUri = (String)params.internalGetParameter("binding.concept");
		if (bindingConceptUri != null) {
			logger.debug("History request on a core artifact also requests history of its associated module binding, retrieving it now");
			
			// We need to get the change logs of this resource AND we need to get the change logs of the
			// module binding, so that adding and removing the artifact to a module shows up in the
			// audit history.
			// So, get the change log revision profiles for the binding and merge any comment/link/folder
			// revisions that are not yet in the artifact's list.
			
			// Neighbors are included, grand neighbors are not
			List<VvcRevision> bindingRevisionList = getRevisionHistory(bindingConceptUri, true, false);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Got revision history of the module binding artifact: size of list = " + bindingRevisionList.size());
				for (VvcRevision vvcRevision : bindingRevisionList) {
					logger.debug("    Revision: " + vvcRevision.getRevisionUrl());									
				}
			}
			logger.debug("    About to enter loop to combine the revisions from the core artifact and the module binding:");

			// Add the binding's comment/link/folder and deleted revisions into the artifact's revision list
			for (VvcRevision vvcRevision : bindingRevisionList) {
				String revisionUri = vvcRevision.getRevisionUrl();
				if (revisionUri.startsWith(RRCConstants.Service.Links.getFrontingUrl()) || revisionUri.startsWith(RRCConstants.Service.Comments.getFrontingUrl()) || 
						revisionUri.startsWith(RRCConstants.Service.Bookmarks.getFrontingUrl()) || revisionUri.equals(DELETED_VALUE)) {
					boolean addIt;
					// add it if it is not already in the list
					addIt = !revisionListContains(revisionList,vvcRevision);
					if (addIt) {
						logger.debug("        Adding this revision to the total list: " + vvcRevision.getRevisionUrl());
						revisionList.add(vvcRevision);
					} else {
						logger.debug("        Skipping this revision from the total list since it is already in there: " + vvcRevision.getRevisionUrl());
					}
				} else {
					logger.debug("        Skipping this revision from the total list because we only want to get related resources from the module binding:\n            " + vvcRevision.getRevisionUrl());
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Got revision history of the artifact: size of list = " + revisionList.size());
			for (VvcRevision vvcRevision : revisionList) {
				logger.debug("    Revision: " + vvcRevision.getRevisionUrl());
			}
		}

		// Apply the date, contributor and change set filters
		revisionList = applyFiltersToRevisionList(params, revisionList);

		// bucket the revisions by concept
		int totalResults = 0;
		Map<String, List<VvcRevision>> byConcept = groupRevisionsByConcept(revisionList);

		// for each group (e.g. 1 group for the base resource, if applicable; and other groups for each comment/link for the artifact and the binding)
		for(String concept : byConcept.keySet()) {
			logger.debug("Processing differences for this concept: " + concept);
			List<VvcRevision> conceptRevisions = byConcept.get(concept);

			// for each revision in the group, do a diff with the previous revision, counting from the last index
			for (int i = conceptRevisions.size() - 1; i > 0; i--) {
				VvcRevision revision1 = conceptRevisions.get(i);
				VvcRevision revision2 = conceptRevisions.get(i - 1);
				
				logger.debug("    Diff: " + revision1.getRevisionUrl() + ", " + revision2.getRevisionUrl());
				
				diffTwoVersions(params, concept, revision2, revision1, revision2.getRevisionUrl(), revision1.getRevisionUrl(), loader, allChangeLogsResource, i+1);
			}

			// wire up the first revision of this concept
			VvcRevision initialRevision = conceptRevisions.get(conceptRevisions.size()-1);
			
			if(params.getChangesetUrl() != null){
				if(initialRevision.getPredecessor() != null){
					// diff the initial revision against the version before it
					VvcRevision predecessor = initialRevision.getPredecessor();
					
					logger.debug("    Diff: " + initialRevision.getRevisionUrl() + ", " + predecessor.getRevisionUrl());
					diffTwoVersions(params, concept, initialRevision, predecessor, initialRevision.getRevisionUrl(), predecessor.getRevisionUrl(), loader, allChangeLogsResource, 0);
				}else{
					logger.debug("    Final diff of first revision: " + initialRevision.getRevisionUrl());
					
					diffTwoVersions(params, concept, initialRevision, null, initialRevision.getRevisionUrl(), null, loader, allChangeLogsResource, 0);
				}
			}else{
				logger.debug("    Final diff of first revision: " + initialRevision.getRevisionUrl());
				
				diffTwoVersions(params, concept, initialRevision, null, initialRevision.getRevisionUrl(), null, loader, allChangeLogsResource, 0);
			}
				
		}
		logger.debug("Done processing differences");

		// Final step is to find the module name, if this request is on a core artifact's module
		// binding
		if (bindingConceptUri != null) {
			findModuleTitle(params, loader, bindingConceptUri);
		}

		// if the original list is equal to the page size, then assume that another page is needed
		boolean hasNextPage = revisionList.size() >= params.getSize();
		addPagingInformation(params, totalResults, configService, model, allChangeLogsResource, params.getPage() + 1, params.getSize(), hasNextPage);
		
		return model;
	}
	
	private boolean revisionListContains(List<VvcRevision> revisionList, VvcRevision vvcRevision) {
		boolean match = false;
		// besides contains(), also require an entry with the same revision URL and creation time
		
		if (revisionList.contains(vvcRevision)) {
			for (VvcRevision possibleMatch : revisionList) {
				if (vvcRevision.getRevisionUrl().equals(possibleMatch.getRevisionUrl()) && vvcRevision.getCreationTime().equals(possibleMatch.getCreationTime())) {
					match = true;
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * Sets the module URL in the loader context whenever the binding names a module, but sets the
	 * title suffix " (id: title)" only when both title and identifier exist on the module.
	 */
	private void findModuleTitle(HistoryParams params, IChangeLogLoader loader, String bindingConceptUri) {
		// Look on the binding to find the module it is associated with, and store the module's URL
		// and title in the loader context
		Model bindingModel = (Model) params.internalGetParameter("binding.model");
		if (bindingModel != null) {
			Resource bindingResource = bindingModel.getResource(bindingConceptUri);
			Statement moduleStatement = bindingResource.getProperty(RRMModules.module);
			if (moduleStatement != null) {
				String moduleUri = moduleStatement.getResource().getURI();
				
				LoaderContext loaderContext = loader.getLoaderContext();
				loaderContext.moduleUrl = moduleUri;
				// Look up the module's name 
				StorageParams retrieveModuleParams = (StorageParams) params.init(new StorageParams());
				retrieveModuleParams.setURI(moduleUri);
				IServiceRequest retrieveConceptRequest = IStorageService.RETRIEVE.create(retrieveModuleParams);					
				IServiceResponse retrieveResponse = retrieveConceptRequest.execute();
				Model moduleModel = (Model)retrieveResponse.getAdapter(Model.class);
				Resource resource = moduleModel.getResource(moduleUri);
				Statement titleStatement = resource.getProperty(RRMModules.title);
				if(titleStatement != null) {
					String title = titleStatement.getLiteral().getString();
					Statement idStatement = resource.getProperty(RRMModules.identifier);
					if(idStatement != null) {
						String id = idStatement.getLiteral().getString();
						loaderContext.moduleTitle = " (" + id + ": " + title + ")";
					}
				}
			}
		}
	}
	
	/**
	 * Uses page and size parameters, if present, to cut down on the size of the list
	 * 
	 * @param params
	 * @param revisionList
	 * @return
	 */
	private List<VvcRevision> applyPaginationToRevisionList(HistoryParams params, List<VvcRevision> revisionList) {
		Integer pageNumber = params.getPage();
		Integer pageSize = params.getSize();
		
		// A null page or size while the other is set unboxes to a NullPointerException. A start
		// index past the end of the list gives an empty page.
		if ((pageNumber != null || pageSize != null) && revisionList != null && revisionList.size() > 0) {
			// The request wants the results paginated, and there is in fact something to paginate, so cut down the size of the 
			//revisionList based on the page and size parameters
			
			int startIdx = Math.min(pageSize * (pageNumber-1), revisionList.size());
			int endIdx = startIdx + pageSize;
			endIdx = Math.min(revisionList.size(), endIdx);
			
			revisionList = revisionList.subList(startIdx, endIdx);
		}
		
		return revisionList;
	}
	
	private List<VvcRevision> applyFiltersToRevisionList(HistoryParams params, List<VvcRevision> revisionList) {
		String startDateString = params.getStartDate();
		String endDateString = params.getEndDate();
		String contributor = params.getContributor();
		String changeSet = params.getChangesetUrl();

		// A start or end date that cannot be parsed, or an unparseable revision time, causes the
		// whole list to be returned unfiltered.
		if (startDateString != null || endDateString != null || contributor != null || changeSet != null) {
			Timestamp startDate = null, endDate = null;
			try {
				if (startDateString != null) {
					startDate = parseAnyDate(startDateString);// we use a mix of formats--support all of them
				}
				if(endDateString != null) {
					endDate = parseAnyDate(endDateString);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// invalid date string, so return the list unfiltered
				return revisionList;
			}

			// Log any filters that we have
			if(logger.isDebugEnabled()) {
				logger.debug("Audit History applying these filters:");
				if (startDate != null) {
					logger.debug("    startDate: " + startDate);
				}
				if (endDate != null) {
					logger.debug("    endDate: " + endDate);
				}
				if (contributor != null) {
					logger.debug("    contributor: " + contributor);
				}
			}

			
			List<VvcRevision> removeThese = new ArrayList<VvcRevision>();
			for (VvcRevision vvcRevision : revisionList) {
				String revisionCreationTimeString = vvcRevision.getCreationTime();
				String revisionCreator = vvcRevision.getCreatorName();
				Timestamp revisionCreationTime = null;
				try {
					if (revisionCreationTimeString != null) {
						revisionCreationTime = DateFormatterUtil.parseTimeRFC3339(revisionCreationTimeString);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// invalid date string, so return the list unfiltered
					return revisionList;
				}

				boolean remove = false;// innocent 'til proven guilty
				// Contributor is a comma-separated list matched exactly, with no trimming: "a,b"
				// matches "a" and "b" but not " b".
				if (contributor != null && !isValueIncluded(revisionCreator, contributor)) {
					remove = true;
				}
				// By precedence, this reads (startDate set and before) or equals; a revision
				// exactly at the start time is excluded. With no start date,
				// revisionCreationTime.equals(null) is false. A revision with no creation time
				// throws NullPointerException once a date filter is set.
				if (startDate != null && revisionCreationTime.before(startDate) || revisionCreationTime.equals(startDate)) {
					remove = true;
				}
				// Same precedence as the start check: a revision exactly at the end time is
				// excluded too.
				if (endDate != null && revisionCreationTime.after(endDate) || revisionCreationTime.equals(endDate)) {
					remove = true;
				}
				if(changeSet != null && !changeSet.equals(vvcRevision.getChangeSetUrl())){
					remove = true;
				}
				if (remove) {
					logger.debug("    Filtering: " + vvcRevision.getRevisionUrl() + ", modified " + vvcRevision.getCreationTime());
					removeThese.add(vvcRevision);
				}
			}
			// now remove all of the filtered revisions
			revisionList.removeAll(removeThese);
		}
		return revisionList;
	}

	/**
	 * Tries RFC 3339 first, then each feed date format in order with strict parsing. The first
	 * format that succeeds wins; if all fail, the last ParseException is thrown.
	 */
	private Timestamp parseAnyDate(String dateString) throws ParseException {
		Timestamp date = null;
		ParseException lastEx = null;
		try {
			date = DateFormatterUtil.parseTimeRFC3339(dateString);
		} catch (ParseException e) {
			lastEx = e;
		}
		
		if (date == null) {
			// fall back to the hard-coded date formats
			for (String dateFormat : ChangeLogFeedHandler.DATE_FORMATS) {
				try {
					SimpleDateFormat format = new SimpleDateFormat(dateFormat);
					format.setLenient(false);
					Date formatted = format.parse(dateString);
					date = new Timestamp(formatted.getTime());
					break;
				} catch (ParseException e1) {
					lastEx = e1;
					continue;
				}
			}
		}
		if (date == null && lastEx != null) {
			throw lastEx;
		}
		
		return date;
	}
	
	/**
	 * Copies the context's REST parameters, scoped to the current configuration; revisions are
	 * always requested.
	 */
	public List<VvcRevision> getRevisionHistory(String conceptUri, boolean neighbors, boolean includeGrandNeighbors) {
		VvcRevisionsParams revisionsParams = (VvcRevisionsParams) context.getRestParams().copy(new VvcRevisionsParams());
		revisionsParams.setConfigurationUri(context.getConfiguration());
		revisionsParams.setConceptUri(conceptUri);
		revisionsParams.setIncludeGrandNeighbors(includeGrandNeighbors);
		revisionsParams.setIncludeNeighbors(neighbors);
		revisionsParams.setIncludeRevisions(true);
		
		return getRevisionHistory(revisionsParams);
	}

	private List<VvcRevision> getRevisionHistory(VvcRevisionsParams revisionsParams) {
		IVvcRevisionsService vvcRevisionsService = Activator.getInstance().getService(IVvcRevisionsService.class);
		VvcRevisionsResponse resp = vvcRevisionsService.getRevisions( revisionsParams);
		VvcRevisions revisions = resp.getVvcRevisions();
		return revisions.getRevisions();
	}

	/**
	 * Grouping keeps the input order within each concept, so newest-first order is preserved for
	 * the pairwise diffs.
	 */
	private Map<String, List<ChangeLogDiffer.RevisionDetails>> groupRevisionDetailsByConcept(List<ChangeLogDiffer.RevisionDetails> revisionDetailsList) {
		Map<String, List<ChangeLogDiffer.RevisionDetails>> byConcept = new HashMap<String, List<ChangeLogDiffer.RevisionDetails>>();

		for (ChangeLogDiffer.RevisionDetails revisionDetails : revisionDetailsList) {
			VvcRevision revision = revisionDetails.getRevision();
			String concept = revision.getConceptUrl();
			
			// Bucket by conceptUri
			List<ChangeLogDiffer.RevisionDetails> conceptRevisions = byConcept.get(concept);
			if (conceptRevisions == null) {
				conceptRevisions = new ArrayList<ChangeLogDiffer.RevisionDetails>();
				byConcept.put(concept, conceptRevisions);
			}
			
			conceptRevisions.add(revisionDetails);
		}
		
		return byConcept;
	}

	/**
	 * Grouping keeps the input order within each concept. Concept iteration order follows HashMap
	 * and is unspecified.
	 */
	private Map<String, List<VvcRevision>> groupRevisionsByConcept(List<VvcRevision> revisionList) {
		Map<String, List<VvcRevision>> byConcept = new HashMap<String, List<VvcRevision>>();

		for (VvcRevision revision : revisionList) {
			String concept = revision.getConceptUrl();
			
			// Bucket by conceptUri
			List<VvcRevision> conceptRevisions = byConcept.get(concept);
			if (conceptRevisions == null) {
				conceptRevisions = new ArrayList<VvcRevision>();
				byConcept.put(concept, conceptRevisions);
			}
			
			conceptRevisions.add(revision);
		}
		
		return byConcept;
	}

	/**
	 * Merges module and structure revisions into one list. Mutates both input lists: the last
	 * structure revision is dropped, binding revisions are removed, and module revisions whose
	 * creation time equals a remaining structure revision are removed in favour of that structure
	 * revision. An empty structure list makes the first removal throw IndexOutOfBoundsException.
	 */
	private List<VvcRevision> sanitizeAndMergeModuleRevs(String moduleUri, HistoryParams params, List<VvcRevision> revisions, List<VvcRevision> structureRevisionList) {
		
	
		// Remove the last structure entry of the list
		structureRevisionList.remove(structureRevisionList.size() - 1);
		
		List<VvcRevision> removals = new ArrayList<VvcRevision>();
		Set<String> structureTimestamps = new HashSet<String>();
		Map<String, Date> bindingDeletions = new HashMap<String, Date>();
		Map<String, Date> bindingCreations = new HashMap<String, Date>();
		// Find all entries that are for a binding, or are duplicated in the structure list, and note the times of binding create/delete
		
		for (VvcRevision thisStructureRev : structureRevisionList) {
			structureTimestamps.add(thisStructureRev.getCreationTime());
		}
		
		// A binding revision with no predecessor records the earliest creation of its bound
		// artifact; a deleted binding revision with no successor records the latest deletion.
		// Every binding revision is removed from the list whichever case applies.
		for (VvcRevision thisRev : revisions) {
			if (thisRev.isForBinding()) {
				String boundConcept = thisRev.getBoundArtifactConcept();
				if (thisRev.getPredecessor() == null) {
					Date thisDate = DateFormatUtil.dateTimeFromXsdString(thisRev.getCreationTime());
					if (!bindingCreations.containsKey(boundConcept) || bindingCreations.get(boundConcept).after(thisDate)) {
						bindingCreations.put(boundConcept, thisDate);
					}
				} else if (thisRev.getSuccessor() == null && DELETED_VALUE.equals(thisRev.getRevisionUrl())) {
					Date thisDate = DateFormatUtil.dateTimeFromXsdString(thisRev.getCreationTime());
					if (!bindingDeletions.containsKey(boundConcept) || bindingDeletions.get(boundConcept).before(thisDate)) {
						bindingDeletions.put(boundConcept, thisDate);
					}
				}
				// This was a binding, so remove it
				removals.add(thisRev);
			} 
			// Timestamps are compared as raw strings, so a module and structure revision at the
			// same instant but written in different formats are both kept.
			if (moduleUri.equals(thisRev.getConceptUrl()) && structureTimestamps.contains(thisRev.getCreationTime())) {
				// the module entry has the same time as a structure entry, which is kept instead
				removals.add(thisRev);
			}
		}
		// Removal happens after the loop because removing from the list while iterating it with
		// for-each would throw ConcurrentModificationException.
		revisions.removeAll(removals);
		removals.clear();
		// remove entries from before a binding was created or after it was deleted
		for (VvcRevision thisRev : revisions) {
			if (bindingCreations.containsKey(thisRev.getConceptUrl()) && 
					DateFormatUtil.dateTimeFromXsdString(thisRev.getCreationTime()).before(bindingCreations.get(thisRev.getConceptUrl()))) {
				removals.add(thisRev);
			} else if (bindingCreations.containsKey(thisRev.getNeighborOf()) && 
					DateFormatUtil.dateTimeFromXsdString(thisRev.getCreationTime()).before(bindingCreations.get(thisRev.getNeighborOf()))) {
				removals.add(thisRev);
			} else if (bindingDeletions.containsKey(thisRev.getConceptUrl()) && 
					DateFormatUtil.dateTimeFromXsdString(thisRev.getCreationTime()).after(bindingDeletions.get(thisRev.getConceptUrl()))) {
				removals.add(thisRev);
			} else if (bindingDeletions.containsKey(thisRev.getNeighborOf()) && 
					DateFormatUtil.dateTimeFromXsdString(thisRev.getCreationTime()).after(bindingDeletions.get(thisRev.getNeighborOf()))) {
				removals.add(thisRev);
			}
		}
		revisions.removeAll(removals);
		
		// re-add the (remaining) structure entries and return the combined list
		revisions.addAll(structureRevisionList);
		return revisions;
	}
	
	/**
	 * The value must exactly equal one comma-separated item; a null value never matches.
	 */
	private boolean isValueIncluded(String value, String csv) {
		String[] values = csv.split(",");
		List<String> listValues = Arrays.asList(values);
		return listValues.contains(value);
	}
		
}
