/*
 * Builds the change history of a requirements resource or module from the revisions service,
 * either as an RDF change-log model (fetch) or as a paged JSON summary (fetchSummary). fetch takes
 * the module path when the last URI segment carries the module decoration, and the single-resource
 * path otherwise. Both paths gather VvcRevision lists, drop filtered revisions, group them by
 * concept and pass consecutive pairs to the inherited diffTwoVersions, which writes into one
 * shared history resource. The module path first prunes binding-related revisions with
 * CheckTimeFrame, merges structure revisions in the non-06 mode, sorts the list newest first and
 * bulk-retrieves each revision's content. The summary path pages that same list and fills in
 * display names through a SPARQL query or the 06 requirement query service, falling back to a
 * concept's last stored revision when it is no longer in the configuration.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import com.google.common.base.Optional;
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
import com.ibm.rdm.fronting.server.common.history.VvcRevision06;
import com.ibm.rdm.fronting.server.common.history.VvcRevisions;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.internal.ArtifactLargeAttributeRetrieve;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.IPublicUriMapper;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.ChangeLogFeedHandler;
import com.ibm.rdm.fronting.server.services.history.internal.convert.ItemToModelConverter;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ChangeLogDiffer;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ChangeLogDiffer.RevisionDetails;
import com.ibm.rdm.fronting.server.services.history.internal.loader.IChangeLogLoader;
import com.ibm.rdm.fronting.server.services.history.internal.loader.LoaderContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVvcRevisionsService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.RRMDeliverModel;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.artifacts.model.IBinding;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.artifacts.model.IModuleHandle;
import com.ibm.rdm.service.comments.model.IComment;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.query.IRequirementQueryService;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.rdm.service.tags.model.impl.TaggedResource;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on members of ChangeLogRetrieval (context, configService, buildHistoryResource,
 * diffTwoVersions, addPagingInformation). An instance keeps per-request state in
 * moduleStructureResourceUri, so it is meant for one request at a time.
 */
public class ChangeLogRetrievalFromVVC extends ChangeLogRetrieval
{
	/**
	 * Prefix of a revision URL that marks a deletion. batchRetrieveRevisions builds no retrieve
	 * request for a URL that starts with this or with DELETED_VALUE.
	 */
	private static final String JSON_VVC_DELETED_VALUE = "vvc:deleted";
	/**
	 * Prefix of a revision URL that stands for a deleted state. Such URLs are never fetched from
	 * storage, get a versionMappingTime suffix in summaries, are skipped by getLastRevisionUri,
	 * and mark the end of a binding's life when CheckTimeFrame frames are built.
	 */
	public static final String DELETED_VALUE = "<deleted>";
	protected static final Log logger = LogFactory.getLog(ChangeLogRetrievalFromVVC.class);

	/**
	 * Set only by fetchAllModuleVersionMetadata in the non-06 mode and null otherwise.
	 * fetchModuleChangeSummary reads it after that call to tag structure revisions, so the two
	 * calls must run in that order on the same instance.
	 */
	private String moduleStructureResourceUri;
	/**
	 * Looked up once per instance. It turns model items and handles into fronting URIs, and those
	 * URIs are the keys of the summary entries that receive display names.
	 */
	private final IModelItemHandleToUriConverter uriConverter = (IModelItemHandleToUriConverter) ServiceManager
			.getService(this, IModelItemHandleToUriConverter.class);
	/**
	 * Passed to ArtifactLargeAttributeRetrieve whenever a title has to be read from a 06 artifact
	 * or module item.
	 */
	private final IContentConverter contentConverter = (IContentConverter) ServiceManager
			.getService(this, IContentConverter.class);

	public ChangeLogRetrievalFromVVC(final InternalHttpExecutionContext context)
	{
		super(context);
	}

	/**
	 * Builds the whole change-log model in one of two ways and dumps it at debug level before
	 * returning it. Exceptions from either path propagate to the caller.
	 */
	@Override
	public Model fetch(HistoryParams params, final IChangeLogLoader loader) throws Exception
	{
		Model changeLogsModel = null;
		String conceptUri = params.getBaseUri();

		if (logger.isDebugEnabled())
		{
			logger.debug("Entering rmHistory fetch() code for concept URI: " + conceptUri);
		}

		// If this is a module concept then process change logs for the module and any of its resources

		boolean isModule = false;
		// Only a last segment whose decoration is exactly MODULE selects the module path. A
		// missing segment, an undecorated segment or any other decoration falls through to
		// fetchNonModule.
		Optional<String> resourceSlug = ConverterUtils.getLastSegmentFromUri(conceptUri);
		if (resourceSlug.isPresent())
		{
			Optional<Decoration> dec = UriDecorator.getDecoration(resourceSlug.get());
			isModule = dec.isPresent() && Decoration.MODULE.equals(dec.get());
		}
		if (isModule)
		{
			changeLogsModel = fetchModuleFullChangeModel(conceptUri, params, loader);
		}
		else
		{
			changeLogsModel = fetchNonModule(params, loader);
		}

		if (logger.isDebugEnabled())
			dumpModel("Final changelogs model from rmHistory fetch() request:", changeLogsModel);

		return changeLogsModel;
	}

	/**
	 * Logs nothing unless debug is on, so callers may invoke it unconditionally. The model is
	 * serialized to RDF/XML only for readability in the log.
	 */
	public static void dumpModel(String msg, Model changeLogsModel)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(msg);
			// Now convert to RDF/XML to make it easier to read
			try
			{
				// A RuntimeException during serialization is printed and swallowed, so a bad model
				// never fails the request from here.
				String modelString = RdfXmlConv.getInstance().fromModel(changeLogsModel);
				logger.debug(modelString);
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Always takes the module summary path with the base URI as the module URI. Unlike fetch, it
	 * does no decoration check first.
	 */
	@Override
	public JSONObject fetchSummary(HistoryParams params, final IChangeLogLoader loader) throws Exception
	{
		return fetchModuleChangeSummary(params.getBaseUri(), params, loader);
	}

	/**
	 * Returns the module's revisions merged, pruned, sorted newest first and filtered, but not
	 * paged. Both callers pass the base URI as moduleUri, so the history fetched from
	 * params.getBaseUri() is for the same module. The revision history includes neighbors and
	 * grand neighbors.
	 */
	private List<VvcRevision> fetchAllModuleVersionMetadata(String moduleUri, HistoryParams params,
			final IChangeLogLoader loader) throws Exception
	{
		// Fetch metadata for all revisions for this module

		List<VvcRevision> moduleRevisionList = getRevisionHistory(params.getBaseUri(), true, true);

		// In the non-06 mode the module structure is a separate concept with its own history,
		// which is merged into the list. In the 06 mode only the binding pruning runs.
		if (!RepositoryVersion.is06Aware())
		{
			// This assignment is the only write to the field. It must happen before
			// fetchModuleChangeSummary classifies entries.
			this.moduleStructureResourceUri = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleUri);

			List<VvcRevision> structureRevisionList = getRevisionHistory(this.moduleStructureResourceUri, false, false);

			moduleRevisionList = sanitizeAndMergeModuleRevsJAF(moduleUri, params, moduleRevisionList,
					structureRevisionList);
		}
		else
		{
			moduleRevisionList = sanitizeAndMergeModuleRevs06(moduleUri, params, moduleRevisionList);
		}

		// Sort them by creation time, newest to oldest.
		// For sorting equivalent dates, compare two URIs by their revision section
		Collections.sort(moduleRevisionList, new Comparator<VvcRevision>()
		{
			@Override
			public int compare(VvcRevision o1, VvcRevision o2)
			{
				Date date1 = o1.parseCreationTimeToDate();
				Date date2 = o2.parseCreationTimeToDate();

				int dateComparison = date2.compareTo(date1);
				if (dateComparison != 0)
					return dateComparison;

				String revisionUri1 = o1.getRevisionUrl();
				String revisionUri2 = o2.getRevisionUrl();

				return revisionUri2.compareTo(revisionUri1);
			}
		});

		// Depends on the sort above: it assumes the last element holds the earliest date.
		postSortProcessing(moduleRevisionList, moduleUri);

		// Omit based on filters that were submitted as part of this request
		moduleRevisionList = applyFiltersToRevisionList(params, moduleRevisionList);

		return moduleRevisionList;
	}

	/**
	 * Reorders the list in place and returns nothing. Within the trailing run of revisions that
	 * share the earliest creation date, the module's own revisions are moved to the very end.
	 * Example: [A t3, B t1, M t1, C t1] with M the module concept becomes [A t3, B t1, C t1, M
	 * t1]. Revisions with any other date are left where they are.
	 */
	private void postSortProcessing(List<VvcRevision> moduleRevisionList, String moduleUri)
	{
		// Move the module change logs to the end of the sub-set of revisions that share the earliest date

		logger.debug("Entering postSortProcessing to move module change logs before other change logs. Initial list size = "
				+ moduleRevisionList.size());

		// An empty or single-element list has nothing to reorder, and this guard also keeps
		// get(endIndex) from reading index -1.
		if (moduleRevisionList.size() < 2)
			return;

		// Start from the last revision (which has the earliest date if we are here)
		// and step back until finding the beginning of the list of all revisions for
		// the earliest modification date

		int endIndex = moduleRevisionList.size() - 1;

		{
			VvcRevision endRevision = moduleRevisionList.get(endIndex);
			Date endDate = endRevision.parseCreationTimeToDate();

			logger.debug("    endDate = " + endDate);

			// The loop stops at the first date that differs, so startIndex marks the start of the
			// contiguous run of equal dates that ends the list.
			int startIndex = endIndex;

			// Step backwards until finding the first revision with a different date
			for (int i = endIndex - 1; i >= 0; i--)
			{
				VvcRevision startRevision = moduleRevisionList.get(i);

				if (logger.isDebugEnabled())
					logger.debug("    Processing concept " + startRevision.getConceptUrl() + " with date "
							+ startRevision.parseCreationTimeToDate());

				Date startDate = startRevision.parseCreationTimeToDate();

				if (endDate.equals(startDate))
					startIndex = i;
				else
				{
					logger.debug("    Exiting loop because found a revision with a different date");
					break;
				}
			}

			logger.debug("    startIndex = " + startIndex);
			logger.debug("    endIndex = " + endIndex);

			// subList is a view on moduleRevisionList, so removing from it removes the same
			// revisions from the full list.
			List<VvcRevision> subset = moduleRevisionList.subList(startIndex, endIndex + 1);
			logger.debug("    subset list size = " + subset.size());

			// Scan through the above sub-list and find any change logs of the module itself

			List<VvcRevision> modules = new ArrayList<VvcRevision>();

			for (VvcRevision revision : subset)
			{
				String concept = revision.getConceptUrl();

				if (moduleUri.equals(concept))
				{
					modules.add(revision);
					logger.debug("    Found a module revision to move to end of list: " + revision.getRevisionUrl());
				}
			}

			// If we found any module revisions then move them to the end of the whole revision list.
			// We can find them in the previously identified sub-list within the whole list.

			if (modules.size() > 0)
			{
				logger.debug("    Number of module-related revisions being moved: " + modules.size());
				// The removal must come before addAll. After addAll the view is no longer valid,
				// and it is not used again.
				subset.removeAll(modules);
				moduleRevisionList.addAll(modules);
			}
		}

	}

	/**
	 * Produces the JSON summary. totalResults counts the whole filtered list, while changeLog
	 * holds only the requested page, and it adds first, next and last page links. The display name
	 * of each entry is filled in afterwards, in one batch per page.
	 */
	private JSONObject fetchModuleChangeSummary(String moduleUri, HistoryParams params,
			final IChangeLogLoader loader) throws Exception
	{
		if (logger.isDebugEnabled())
			logger.debug("Entering rmHistory fetchModuleChangeSummary() code for module concept URI: " + moduleUri);

		List<VvcRevision> allRevisionList = fetchAllModuleVersionMetadata(moduleUri, params, loader);

		// Taken before pagination, so it is the total across all pages and the basis for the next
		// and last page links.
		int totalResults = allRevisionList.size();

		//
		// Apply pagination filters that were submitted as part of this request
		//

		allRevisionList = applyPaginationToRevisionList(params, allRevisionList);

		// Now assemble the response JSON which is a summary of only the metadata we got earlier

		JSONObject allChangesSummary = new JSONObject();

		JSONArray allChanges = new JSONArray();

		// We need to look up a display name (e.g. "12345: My Title") for all the concepts in this page.
		// We look at all metadata in order to formulate a SPARQL query.
		Map<String, List<JSONObject>> entriesByConceptForDisplayName = Maps.newHashMap();

		// Maps each concept URL to the fronting service that owns it; the fronting name selects
		// the change event below.
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(
				IServiceInfoRegistry.class);

		// Counts deleted revisions only, so each one on this page gets a distinct suffix.
		int count = 0;

		for (VvcRevision thisRev : allRevisionList)
		{
			JSONObject thisChangeSummary = new JSONObject();
			String versionUri = thisRev.getRevisionUrl();

			// Deleted revision URLs can repeat, and the creation time plus a counter makes each
			// one unique. Example: with two deleted entries at time T, the first gets
			// versionMappingTime=T and the second T_1, both URL-encoded as UTF-8.
			if (versionUri.startsWith(DELETED_VALUE))
			{
				// Add a versionMappingTime in order to make deleted revision URIs unique

				String timestamp = thisRev.getCreationTime();
				if (count > 0)
					timestamp += "_" + count;

				versionUri += "&versionMappingTime=" + URLEncoder.encode(timestamp, CharSet.Utf8.toString());
				count++;
			}

			thisChangeSummary.put(RRMDeliverModel.version.toString(), versionUri);
			thisChangeSummary.put(DCTerms.modified.toString(), thisRev.getCreationTime());
			thisChangeSummary.put(RRMDeliverModel.concept.toString(), thisRev.getConceptUrl());
			thisChangeSummary.put(DCTerms.contributor.toString(), thisRev.getCreatorName());
			// The previous source is null for a concept's first revision.
			thisChangeSummary.put(RRMHistory.previousSourceUriProperty.toString(),
					(thisRev.getPredecessor() == null ? null : thisRev.getPredecessor().getRevisionUrl()));

			thisChangeSummary.put(RRMHistory.changesetUriProperty.toString(), thisRev.getChangeSetUrl());
			thisChangeSummary.put(RRMHistory.changesetTitleProperty.toString(), thisRev.getChangeSetTitle());

			IRRSResourceMapping conceptMapping = serviceInfoRegistry.getResourceMapping(thisRev.getConceptUrl());
			// getResourceMapping and getAssociatedServiceInfo are assumed to return non-null
			// values for every concept in the list.
			String frontingName = conceptMapping.getAssociatedServiceInfo().getFrontingName();

			// For requirements, model, bindings, and module structure, the CHANGE_EVENT will be one of
			// these values: MODULE, MODULE_STRUCTURE, or RESOURCE (where resource refers to artifacts and bindings)

			if (RRCConstants.Service.Resources.getFrontingName().equals(frontingName))
			{
				// The checks run in order: the module itself gives MODULE; its structure concept,
				// derived from the module URL, gives MODULE_STRUCTURE; the stored structure URI
				// gives MODULE_STRUCTURE again; anything else is a RESOURCE keyed by its own
				// concept. Only RESOURCE entries use their own concept as the resource, while the
				// other two are attributed to the module.
				if (moduleUri.equals(thisRev.getConceptUrl()))
				{
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
							RRMHistory.CHANGE_EVENT.MODULE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), moduleUri);
				}
				else if (ModuleResourceUris.getStructureConceptFromModuleUrl(moduleUri)
						.equals(thisRev.getConceptUrl()))
				{
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
							RRMHistory.CHANGE_EVENT.MODULE_STRUCTURE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), moduleUri);
				}
				else if (moduleStructureResourceUri != null && moduleStructureResourceUri.equals(thisRev
						.getConceptUrl()))
				{
					// moduleStructureResourceUri is non-null only after the non-06 merge, so this
					// branch is reached only in that mode.
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
							RRMHistory.CHANGE_EVENT.MODULE_STRUCTURE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), moduleUri);
				}
				else
				{
					thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
							RRMHistory.CHANGE_EVENT.RESOURCE.toString());
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getConceptUrl());
				}
			}
			else if (RRCConstants.Service.Links.getFrontingName().equals(frontingName))
			{
				// Links, bookmarks and tags name the resource they hang off through neighborOf. If
				// that value is null or empty, the entry has a change event but no resource and so
				// gets no display name.
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
						RRMHistory.CHANGE_EVENT.LINK.toString());
				if (!Strings.isNullOrEmpty(thisRev.getNeighborOf()))
				{
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getNeighborOf());
				}
			}
			else if (RRCConstants.Service.Comments.getFrontingName().equals(frontingName))
			{
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
						RRMHistory.CHANGE_EVENT.COMMENT.toString());
				String neighborOf = thisRev.getNeighborOf();
				if (!Strings.isNullOrEmpty(neighborOf))
				{
					// When CM is off, a legacy neighbor URI is swapped for its current form if the
					// correlator knows it; otherwise the original value is kept through or(). The
					// extra null test repeats what isNullOrEmpty already guaranteed.
					if (!ProjectAreaService.isCMEnabled(params.getProjectContext()) && neighborOf != null)
					{
						IPublicUriMapper publicUriMapper = (IPublicUriMapper) ServiceManager.getService(this,
								IPublicUriMapper.class);
						// It should be not necessary to decorate JAF or CM or either.
						// Although, for a JAF-with-CM, the undecorated URIs will not be in the URI mapping.
						neighborOf = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(neighborOf).or(neighborOf);
					}
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), neighborOf);
				}
			}
			else if (RRCConstants.Service.Bookmarks.getFrontingName().equals(frontingName))
			{
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
						RRMHistory.CHANGE_EVENT.FOLDER.toString());
				if (!Strings.isNullOrEmpty(thisRev.getNeighborOf()))
				{
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getNeighborOf());
				}
			}
			else if (RRCConstants.Service.Tags.getFrontingName().equals(frontingName))
			{
				thisChangeSummary.put(RRMHistory.changeEventProperty.toString(),
						RRMHistory.CHANGE_EVENT.TAG.toString());
				if (!Strings.isNullOrEmpty(thisRev.getNeighborOf()))
				{
					thisChangeSummary.put(RRMHistory.resourceProperty.toString(), thisRev.getNeighborOf());
				}
			}

			//
			// Remember this JSONObject so we can look up its displayName later and update it
			//

			String resourcePropertyValue = (String) thisChangeSummary.get(RRMHistory.resourceProperty.toString());
			// Grouping by resource means each resource is looked up once, however many entries on
			// this page refer to it. Entries from unrecognised fronting services have no resource
			// and are skipped here.
			if (resourcePropertyValue != null)
			{
				List<JSONObject> currentList = entriesByConceptForDisplayName.get(resourcePropertyValue);
				if (currentList == null)
				{
					currentList = new ArrayList<JSONObject>();
					entriesByConceptForDisplayName.put(resourcePropertyValue, currentList);
				}
				currentList.add(thisChangeSummary);
			}

			allChanges.add(thisChangeSummary);
		}

		// Update the display names in the response that we were building

		if (entriesByConceptForDisplayName.size() > 0)
		{
			// The lookup writes displayName into the same JSONObjects already held by allChanges,
			// so no rebuild is needed afterwards.
			updateSummaryWithTitles(entriesByConceptForDisplayName, params);
		}

		allChangesSummary.put(RRMHistory.changeLog.toString(), allChanges);

		allChangesSummary.put(RRMHistory.totalResultsProperty.toString(), totalResults);

		// The first page link is always present, even when there are no results.
		allChangesSummary.put(RRMHistory.firstPageProperty.toString(), buildPageString(params, 1, params.getSize()));

		// A next page exists while the current page does not reach the total. Example: page 2,
		// size 10, total 25 gives 20 < 25, so page 3 is linked; on page 3, 30 < 25 is false.
		if (params.getPage() * params.getSize() < totalResults)
		{
			allChangesSummary.put(RRMHistory.nextPageProperty.toString(),
					buildPageString(params, params.getPage() + 1, params.getSize()));
		}

		// Round up so that a partially filled last page is counted
		int finalPage = Math.max((totalResults + params.getSize() - 1) / params.getSize(), 1);
		// Example: total 25 and size 10 give (25+9)/10 = 3. A total of 0 gives 0, which max raises
		// to 1, so the last page link is never page 0.
		allChangesSummary.put(RRMHistory.lastPageProperty.toString(),
				buildPageString(params, finalPage, params.getSize()));

		return allChangesSummary;
	}

	/**
	 * Dispatches on repository mode, just as fetchAllModuleVersionMetadata does, so both steps of
	 * one request use the same mode.
	 */
	private void updateSummaryWithTitles(Map<String, List<JSONObject>> entriesByConceptForDisplayName,
			HistoryParams params)
	{
		if (!RepositoryVersion.is06Aware())
			updateSummaryWithTitlesJAF(entriesByConceptForDisplayName, params);
		else
			updateSummaryWithTitles06(entriesByConceptForDisplayName, params);
	}

	/**
	 * Runs one SPARQL query for every resource on the page, using the current configuration.
	 * Resources without an id and title in the result are treated as deleted and named from their
	 * last stored revision. Each name found is written into every entry for that resource.
	 */
	private void updateSummaryWithTitlesJAF(Map<String, List<JSONObject>> entriesByConceptForDisplayName,
			HistoryParams params)
	{
		Set<String> conceptUris = entriesByConceptForDisplayName.keySet();

		if (logger.isDebugEnabled())
		{
			logger.debug("Entering code to update titles of module summary. Building SPARQL query for these concepts:");
			for (String conceptUri : conceptUris)
			{
				logger.debug("    Concept: " + conceptUri);
			}
		}

		//
		// Build and execute a SPARQL query to get titles and ids for all the resources we want to look up,
		// using the currently selected configuration.
		//
		String sparqlQuery = generateSparqlForTitles(conceptUris);

		QueryParams qp = new QueryParams();

		// init copies the request's configuration and context into the query parameters before the
		// query text is set.
		params.init(qp);
		qp.setQuery(sparqlQuery);

		IQueryService queryService = (IQueryService) ServiceManager.getService(this, IQueryService.class);
		IServiceResponse queryResponse = queryService.query(qp);

		QueryResults queryResults = (QueryResults) queryResponse.getAdapter(QueryResults.class);
		List<Result> results = queryResults.getResults();

		//
		// First find the current module's id and title values
		//
		String moduleUri = params.getBaseUri();
		// The module's own id and title are read first, because deleted resources reuse them for
		// the parenthesised module part of their name.
		String cachedModuleTitle = null;
		String cachedModuleId = null;

		// First pass: only the row for the module URI matters; it stops once both values are found
		// and keeps a partial match otherwise.
		for (Result result : results)
		{
			Binding binding = result.getBindingByName("resourceUri");
			if (binding == null)
				continue;

			String resourceUri = binding.getUri();
			if (!resourceUri.equals(moduleUri))
				continue;

			// Got the current module URI, so get the other properties

			binding = result.getBindingByName("title");
			if (binding != null)
				cachedModuleTitle = binding.getLiteral().getContent();

			binding = result.getBindingByName("id");
			if (binding != null)
				cachedModuleId = binding.getLiteral().getContent();

			if (cachedModuleTitle != null && cachedModuleId != null)
				break;
		}

		//
		// Build a display name for every resource in the results
		//

		Map<String /* resource URI */, String /* display name */> cachedDisplayNames = new HashMap<String, String>();

		// Second pass: builds a name for every row, so a resource that appears in several rows
		// gets its entries overwritten by the last row.
		for (Result result : results)
		{
			String resourceUri = null;
			String resourceTitle = null;
			String resourceId = null;
			String moduleTitle = null;
			String moduleId = null;

			Binding binding = result.getBindingByName("resourceUri");
			if (binding == null)
				continue;
			resourceUri = binding.getUri();

			binding = result.getBindingByName("title");
			if (binding != null)
				resourceTitle = binding.getLiteral().getContent();

			binding = result.getBindingByName("id");
			if (binding != null)
				resourceId = binding.getLiteral().getContent();

			binding = result.getBindingByName("moduleTitle");
			if (binding != null)
				moduleTitle = binding.getLiteral().getContent();

			binding = result.getBindingByName("moduleId");
			if (binding != null)
				moduleId = binding.getLiteral().getContent();

			if (logger.isDebugEnabled())
				logger.debug("Processing query result for: " + resourceUri);

			String displayName = null;

			// Example: id 12, title "Login", moduleId 3 and moduleTitle "Spec" give "12: Login (3:
			// Spec)". Without moduleId the name is just "12: Login".
			if (resourceId != null && resourceTitle != null)
			{
				StringBuilder displayNameBuilder = new StringBuilder(resourceId);
				displayNameBuilder.append(": ").append(resourceTitle);

				if (moduleId != null)
				{
					displayNameBuilder.append(" (").append(moduleId).append(": ").append(moduleTitle).append(")");
				}

				displayName = displayNameBuilder.toString();
				if (logger.isDebugEnabled())
					logger.debug("Got displayName from query: " + displayName);
			}
			else
			{
				// For deleted resources and bindings we cannot use a SPARQL query because the item
				// is not in the selected module. Instead, use the current module's title and id,
				// along with the deleted resource.

				// First find the last known URI that pointed to this artifact before it was deleted

				if (cachedDisplayNames.containsKey(resourceUri))
					displayName = cachedDisplayNames.get(resourceUri);
				else
				{
					// Caching by URI means a resource that appears in several result rows triggers
					// only one storage lookup; a null result is cached too.
					displayName = getDisplayNameForDeletedResourceJAF(params, resourceUri, cachedModuleTitle,
							cachedModuleId);
					cachedDisplayNames.put(resourceUri, displayName);
				}

				if (logger.isDebugEnabled())
					logger.debug("Got displayName without using query: " + displayName);
			}

			if (displayName != null)
			{
				// The VALUES clause limits the rows to the map's keys, so a list is expected for
				// each resourceUri.
				List<JSONObject> historyEntries = entriesByConceptForDisplayName.get(resourceUri);
				for (JSONObject thisEntry : historyEntries)
				{
					thisEntry.put(RRMHistory.displayNameProperty.toString(), displayName.toString());
				}
			}
			else
			{
				logger.warn("Could not look up display name for: " + resourceUri);
			}
		}

		logger.debug("Exiting code to update titles of module summary");
	}

	/**
	 * Names a resource that no longer appears in the configuration by reading its last non-deleted
	 * revision from storage. For a binding, the name comes from the bound artifact's last revision
	 * plus the module id and title passed in. The method returns null for URIs that are not
	 * resource URLs, when no history or non-RDF/XML content is found, and when retrieval throws a
	 * RuntimeException.
	 */
	private String getDisplayNameForDeletedResourceJAF(HistoryParams params, String resourceUri,
			String moduleTitle, String moduleId)
	{
		String displayName = null;
		Model revisionModel;
		StorageParams storageParams;
		Resource resource;

		// Only artifacts and bindings belong to the resources service; links, comments and the
		// like get no fallback name.
		if (!RRCConstants.Service.Resources.isFrontingUrl(resourceUri))
			return null;

		// This is the newest revision whose URL does not start with DELETED_VALUE, as chosen by
		// getLastRevisionUri.
		String revisionUri = getLastRevisionUri(resourceUri, params);

		if (revisionUri == null)
		{
			logger.debug("Could not find any history of this resource: " + resourceUri);
			return null;
		}

		// Now retrieve this resource version from storage and use its title and id

		storageParams = (StorageParams) params.copy(new StorageParams());
		storageParams.setURI(revisionUri);

		IServiceRequest request = IStorageService.RETRIEVE.create(storageParams);

		try
		{
			IServiceResponse response = request.execute();

			if (logger.isDebugEnabled())
			{
				logger.debug("Retrieved this revision from storage: " + revisionUri);
			}

			String contentType = response.getContentType();
			// The content must be RDF/XML, because the title and identifier are read from a Jena
			// model below.
			if (!HttpContentTypes.RdfXml.getMimeType().equals(contentType))
			{
				logger.warn("Detected this is NOT RdfXml MIME type");
				return null;
			}

			logger.debug("Detected RdfXml MIME type");

			revisionModel = (Model) response.getAdapter(Model.class);

			resource = revisionModel.getResource(resourceUri);
			if (resource == null)
				return null;

			// Determine whether this is a binding or an artifact
			Statement stmt = resource.getProperty(RRMModules.boundArtifact);
			// A boundArtifact property marks a binding; a binding carries no title of its own, so
			// the artifact it points to is read instead.
			if (stmt != null)
			{
				// retrieve bound artifact for revision
				String boundArtifactUri = stmt.getResource().getURI();
				if (logger.isDebugEnabled())
					logger.debug("Determined this is a binding to bound artifact: " + boundArtifactUri);

				// The bound artifact may itself be deleted, so its last stored revision is looked
				// up the same way as the binding's was.
				revisionUri = getLastRevisionUri(boundArtifactUri, params);
				if (revisionUri == null)
				{
					logger.debug("Could not find any history of this bound artifact: " + boundArtifactUri);
					return null;
				}

				// Now retrieve this bound artifact version from storage and use its title and id

				storageParams = (StorageParams) params.copy(new StorageParams());
				storageParams.setURI(revisionUri);
				request = IStorageService.RETRIEVE.create(storageParams);
				response = request.execute();

				if (logger.isDebugEnabled())
				{
					logger.debug("Retrieved this bound artifact revision from storage: " + revisionUri);
				}

				revisionModel = (Model) response.getAdapter(Model.class);
				resource = revisionModel.getResource(boundArtifactUri);

				if (resource == null)
				{
					logger.warn("Could not read bound artifact into a model: " + revisionUri);
					return null;
				}

				String resourceTitle = null;
				String resourceId = null;

				stmt = resource.getProperty(RRMRequirements.title);
				if (stmt != null)
					resourceTitle = stmt.getObject().toString();

				stmt = resource.getProperty(RRMRequirements.identifier);
				if (stmt != null)
					resourceId = String.valueOf(stmt.getInt());

				// A binding whose bound artifact lacks a title or an identifier falls through and
				// the method returns null.
				if (resourceTitle != null && resourceId != null)
				{
					StringBuilder displayNameBuilder = new StringBuilder(resourceId);
					displayNameBuilder.append(": ").append(resourceTitle);

					if (moduleId != null)
						displayNameBuilder.append(" (").append(moduleId).append(": ").append(moduleTitle).append(")");

					displayName = displayNameBuilder.toString();
					return displayName;
				}
			}
			else
			{
				logger.debug("Determined this is an artifact (not a binding)");

				String resourceTitle = null;
				String resourceId = null;

				stmt = resource.getProperty(RRMRequirements.title);
				if (stmt != null)
				{
					resourceTitle = stmt.getObject().toString();
				}

				stmt = resource.getProperty(RRMRequirements.identifier);
				if (stmt != null)
				{
					resourceId = String.valueOf(stmt.getInt());
				}

				// Unlike the binding branch, this builds the name even when the title or id is
				// missing, and it never adds the module part.
				StringBuilder displayNameBuilder = new StringBuilder();
				displayNameBuilder.append(resourceId);
				displayNameBuilder.append(": ");
				displayNameBuilder.append(resourceTitle);

				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("Got displayName from query: ").append(displayNameBuilder.toString())
							.toString());

				displayName = displayNameBuilder.toString();
				return displayName;
			}
		}
		catch (RuntimeException ex)
		{
			// Storage failures are logged only at debug level, and the caller then sees null and
			// logs a warning.
			logger.debug("Failed to retrieve this revision from storage: " + revisionUri, ex);
		}

		return displayName;
	}

	/**
	 * Resolves names in three stages against the current configuration, and each stage handles
	 * only what the one before it left unresolved: artifacts through getArtifactNames, then
	 * bindings through getBindingNames, then anything still missing as deleted through its last
	 * stored revision. Any Throwable, checked or not, is rethrown unchanged through rethrow.
	 */
	private void updateSummaryWithTitles06(Map<String, List<JSONObject>> entriesByConceptForDisplayName,
			HistoryParams params)
	{
		try
		{
			IRequirementQueryService requirementQueryService = (IRequirementQueryService) ServiceManager.getService(
					this, IRequirementQueryService.class);

			//
			// Enumerate all the resource UUIDs that we want to look up
			//
			List<UUID> artifactUuids = new ArrayList<UUID>();
			Map<UUID, String> uuidToConceptMap = new HashMap<UUID, String>();

			Set<String> conceptUris = entriesByConceptForDisplayName.keySet();
			for (String artifactUri : conceptUris)
			{
				try
				{
					// A URI that yields no UUID is left out of every stage, so its entries keep no
					// display name.
					UUID id = UriDecorator.getUuidFromDecoratedUri(artifactUri);
					artifactUuids.add(id);
					uuidToConceptMap.put(id, artifactUri);
				}
				catch (IllegalArgumentException e)
				{
					// Could not get UUID for this URI -- skip it
					logger.debug("Could not get UUID for artifact URI (skipping): " + artifactUri);
				}
			}

			// Initialize a set of all the IDs we need to look up,
			// and remove them from the set as we find them

			Set<UUID> notFound = new HashSet<UUID>(artifactUuids);

			// First try to look up all the ids in the current configuration
			{
				Optional<ArtifactFormat> artifactFormat = Optional.absent();

				// The result is closed by try-with-resources even when a row throws. The absent
				// ArtifactFormat puts no format restriction on the request.
				try (IModelDataQueryResult<IRequirementQueryService.ArtifactNamesData> results = requirementQueryService
						.getArtifactNames((IConfiguration) context.getIConfiguration().get(), artifactUuids,
								artifactFormat))
				{
					while (results.hasNext())
					{
						IRequirementQueryService.ArtifactNamesData dataRow = results.next();

						// This one is working, so remove it from the set
						notFound.remove(dataRow.item.getItemId());

						// Remove this one so it isn't processed as a deleted resource later just to save time
						uuidToConceptMap.remove(dataRow.item.getItemId());

						// Entries are looked up by the item's fronting URI, so they match only if
						// that URI equals the concept key used in the summary.
						String uri = uriConverter.getFrontingUri(dataRow.item);

						List<JSONObject> historyEntries = entriesByConceptForDisplayName.get(uri);

						// Example: id 42 with title "Login" gives "42: Login"; with a null title
						// the name is "42: " with nothing after it. Without an id, no name is set.
						if (dataRow.id != null && historyEntries != null)
						{
							String name = dataRow.id + ": ";
							if (dataRow.title != null)
								name += dataRow.title;

							for (JSONObject thisEntry : historyEntries)
							{
								thisEntry.put(RRMHistory.displayNameProperty.toString(), name);
							}
						}
					}
				}
			}

			if (logger.isDebugEnabled() && notFound.size() > 0)
			{
				logger.debug("getArtifactNames didn't find this many as artifacts: " + notFound.size());

				for (UUID uuid : notFound)
					logger.debug("   getArtifactNames didn't find: " + uuid);
			}

			// Nothing left to do?

			if (notFound.size() == 0)
				return;

			//
			// The remaining ones may be bindings
			//
			String moduleId = null;
			String moduleTitle = null;
			{
				// Only the UUIDs still unresolved are sent, so an artifact found above is never
				// queried as a binding.
				try (IModelDataQueryResult<IRequirementQueryService.BindingNamesData> results = requirementQueryService
						.getBindingNames((IConfiguration) context.getIConfiguration().get(), new ArrayList<UUID>(
								notFound)))
				{
					while (results.hasNext())
					{
						IRequirementQueryService.BindingNamesData dataRow = results.next();

						// This one is working, so remove it from the set
						notFound.remove(dataRow.item.getItemId());

						// Remove this one so it isn't processed as a deleted resource later just to save time
						uuidToConceptMap.remove(dataRow.item.getItemId());

						String uri = uriConverter.getFrontingUri(dataRow.item);

						List<JSONObject> historyEntries = entriesByConceptForDisplayName.get(uri);

						if (dataRow.id != null && dataRow.title != null && historyEntries != null)
						{
							String name = dataRow.id + ": " + dataRow.title;

							// The first binding that carries a module id fixes moduleId and
							// moduleTitle; deleted bindings below reuse them instead of reading
							// the module again.
							if (dataRow.moduleId != null)
							{
								name += " (" + dataRow.moduleId + ": " + dataRow.moduleTitle + ")";
								moduleId = dataRow.moduleId;
								moduleTitle = dataRow.moduleTitle;
							}

							for (JSONObject thisEntry : historyEntries)
							{
								thisEntry.put(RRMHistory.displayNameProperty.toString(), name);
							}
						}
					}
				}
			}

			if (logger.isDebugEnabled() && notFound.size() > 0)
			{
				logger.warn("getBindingNames didn't find remaining UUIDs, this many: " + notFound.size());

				for (UUID uuid : notFound)
					logger.warn("   getBindingNames didn't find: " + uuid);
			}

			// Nothing left to do?

			if (notFound.size() == 0)
				return;

			//
			// Whatever is still not found is treated as deleted bindings and/or deleted artifacts.
			// For each deleted resource, get its last version URI, retrieve it, find its name,
			// find its module name, and then format a string as a displayName.
			//

			Set<Map.Entry<UUID, String>> entries = uuidToConceptMap.entrySet();

			logger.debug("Processing resources to find their titles, assuming they were deleted from the configuration:");

			// uuidToConceptMap now holds only concepts neither query found, because each found
			// UUID was removed from it above.
			for (Map.Entry<UUID, String> entry : entries)
			{
				String conceptUri = entry.getValue();

				logger.debug("    This resource in history is potentially deleted: " + conceptUri);

				// Each lookup is a separate call to the revisions service, so the cost grows with
				// the number of deleted resources.
				String lastRevisionUri = getLastRevisionUri(conceptUri, params);
				if (lastRevisionUri == null)
				{
					logger.warn("        This resource could not be found anywhere in this configuration's history: "
							+ conceptUri);
					continue;
				}

				logger.debug("        Found last revision URI: " + lastRevisionUri);

				// A missing revision or item skips only this concept, and the loop goes on with
				// the next.
				IModelItem item = HistoryUtil06.retrieveRevisionAsItem(lastRevisionUri, params);
				if (item == null)
				{
					logger.warn("        This resource could not be retrieved by its revision URI: " + lastRevisionUri);
					continue;
				}

				logger.debug("        Successfully retrieved revision's item: " + item.toString());

				String itemUri = uriConverter.getFrontingUri(item);

				// We can either get the artifact's name, or get the binding's name and the bound artifact's name

				if (item instanceof IArtifact)
				{
					IArtifact artifactItem = (IArtifact) item;

					// The title comes from ArtifactLargeAttributeRetrieve rather than from the
					// item itself; example: id 7 and title "Intro" give "7: Intro".
					ArtifactLargeAttributeRetrieve lvc = new ArtifactLargeAttributeRetrieve(Config.getInstance()
							.getRDMFrontSideURL(), contentConverter, artifactItem);

					String name = artifactItem.getId() + ": " + lvc.getTitle();

					List<JSONObject> historyEntries = entriesByConceptForDisplayName.get(itemUri);

					for (JSONObject thisEntry : historyEntries)
					{
						thisEntry.put(RRMHistory.displayNameProperty.toString(), name);
					}
				}
				else if (item instanceof IBinding)
				{
					// A binding's name is that of its bound artifact, so the artifact's last
					// stored revision is fetched as well.
					IBinding bindingItem = (IBinding) item;

					IArtifactHandle boundArtifactHandle = bindingItem.getBoundArtifact();
					String boundArtifactConceptUri = uriConverter.getFrontingUri(boundArtifactHandle);

					// Find the last revision URI for the bound artifact

					String lastBoundArtifactRevisionUri = getLastRevisionUri(boundArtifactConceptUri, params);

					if (lastBoundArtifactRevisionUri == null)
					{
						logger.warn("        This bound artifact could not be found anywhere in this configuration's history: "
								+ boundArtifactConceptUri);
						continue;
					}

					logger.debug("        Found last revision URI for bound artifact: " + lastBoundArtifactRevisionUri);

					IArtifact boundArtifactItem = (IArtifact) HistoryUtil06.retrieveRevisionAsItem(
							lastBoundArtifactRevisionUri, params);
					if (boundArtifactItem == null)
					{
						logger.warn("        This bound artifact could not be retrieved by its revision URI: "
								+ lastBoundArtifactRevisionUri);
						continue;
					}

					logger.debug("        Successfully retrieved bound artifact revision's item: "
							+ boundArtifactItem.toString());

					// The module is fetched at most once per call: after its id is set here or by
					// getBindingNames, later bindings reuse the cached values.
					if (moduleId == null)
					{
						String moduleUri = uriConverter.getFrontingUri(bindingItem.getModule());
						IModule moduleItem = (IModule) HistoryUtil06.retrieveRevisionAsItem(moduleUri, params);

						ArtifactLargeAttributeRetrieve lvc = new ArtifactLargeAttributeRetrieve(Config.getInstance()
								.getRDMFrontSideURL(), contentConverter, moduleItem);

						if (moduleItem == null)
						{
							logger.warn("        This module could not be retrieved by its concept URI: " + moduleUri);
							continue;
						}

						logger.debug("        Successfully retrieved module item: " + moduleItem.toString());

						moduleId = String.valueOf(moduleItem.getId());
						moduleTitle = lvc.getTitle();
					}

					ArtifactLargeAttributeRetrieve lvc = new ArtifactLargeAttributeRetrieve(Config.getInstance()
							.getRDMFrontSideURL(), contentConverter, boundArtifactItem);

					// Example: bound artifact 8 "Scope" in module 3 "Spec" gives "8: Scope (3:
					// Spec)". Entries are found by conceptUri here, but by the item URI in the
					// artifact branch.
					String name = boundArtifactItem.getId() + ": " + lvc.getTitle();

					if (moduleId != null)
					{
						name += " (" + moduleId + ": " + moduleTitle + ")";
					}

					List<JSONObject> historyEntries = entriesByConceptForDisplayName.get(conceptUri);

					for (JSONObject thisEntry : historyEntries)
					{
						thisEntry.put(RRMHistory.displayNameProperty.toString(), name);
					}
				}
				else
				{
					logger
							.warn("        This resource is an unexpected type (should be artifact or binding): "
									+ item.getClass());
				}

			} // End of loop to process each concept

		}
		catch (Throwable t)
		{
			// rethrow returns nothing because it always throws; the throw statement only satisfies
			// the compiler.
			throw rethrow(t);
		}
	}

	/**
	 * Builds a SELECT over ?resourceUri ?id ?title ?moduleId ?moduleTitle using the rdf, rm and
	 * dcterms prefixes. The namespaces for rm and dcterms come from XmlNamespaces.
	 */
	private String generateSparqlForTitles(Set<String> conceptUris)
	{
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
				.append(String.format("PREFIX rm: <%s>\n", XmlNamespaces.RRS30.getURL())).append(
						String.format("PREFIX dcterms: <%s>\n", XmlNamespaces.DcTerms.getURL()))
				.append("SELECT DISTINCT ?resourceUri ?id ?title ?moduleId ?moduleTitle\n").append("WHERE {\n");

		// Each concept URI is written inside angle brackets into a VALUES block, so the query
		// returns rows only for the URIs in the set.
		queryBuilder.append("VALUES ?resourceUri {\n");
		for (String thisConcept : conceptUris)
		{
			queryBuilder.append("<" + thisConcept + "> ");
		}
		// After the VALUES block closes, the OPTIONAL group keeps a row for each URI even when
		// neither branch matches, and such rows bind only ?resourceUri. The first UNION branch
		// reads title and identifier from the resource itself; the second follows rm:boundArtifact
		// and rm:module to read the bound artifact's values plus the module's title and
		// identifier.
		queryBuilder.append("}\n");

		// Do nothing if resource is not found in the selected module
		queryBuilder.append("OPTIONAL{\n")
				// For artifacts or the module concept
				.append("{?resourceUri dcterms:title ?title.\n").append("?resourceUri dcterms:identifier ?id}\n")
				// For bindings only
				.append("UNION{\n").append("?resourceUri rm:module ?module.\n").append(
						"?resourceUri rm:boundArtifact ?bound.\n").append("?module dcterms:title ?moduleTitle.\n")
				.append("?module dcterms:identifier ?moduleId.\n").append("?bound dcterms:title ?title.\n").append(
						"?bound dcterms:identifier ?id.\n").append("}\n").append("}\n").append("}\n");

		return queryBuilder.toString();
	}

	// Process change logs for the module itself
	// Process module structure change logs
	// Process module binding change logs
	// Process change logs for any of its resources (artifacts or links)
	private Model fetchModuleFullChangeModel(String moduleUri, HistoryParams params, final IChangeLogLoader loader)
			throws Exception
	{
		// Builds the full module change model. It fetches the sorted, filtered revision list,
		// retrieves every revision's content in one bulk call, groups the results by concept and
		// diffs consecutive revisions of each concept into one history resource. Paging
		// information is added at the end, and the model is returned.
		if (logger.isDebugEnabled())
			logger.debug("Entering rmHistory fetchModuleFullChangeModel() code for module concept URI: " + moduleUri);

		// Get metadata for all revisions regarding this module, first time sorted by creation date,
		// and then omitting things based on filters

		List<VvcRevision> allRevisionList = fetchAllModuleVersionMetadata(moduleUri, params, loader);

		if (logger.isDebugEnabled())
			logger.debug("Called fetchAllModuleVersionMetadata(), got this many revisions: " + allRevisionList.size());

		// The details come back in the same order as allRevisionList, so the per-concept lists
		// below stay newest first.
		List<RevisionDetails> revisionDetailsList = batchRetrieveRevisions(params, allRevisionList);

		if (logger.isDebugEnabled())
			logger.debug("Called batchRetrieveRevisions(), retrieved this many: " + revisionDetailsList.size());

		// Grouping uses a HashMap, so concepts are visited in no fixed order, and the changelog
		// numbers assigned below follow that order.
		Map<String, List<RevisionDetails>> byConcept = groupRevisionDetailsByConcept(revisionDetailsList);

		if (logger.isDebugEnabled())
			logger.debug("Called groupRevisionDetailsByConcept(), grouped into this many concepts: " + byConcept.size());

		// Initialize a sub tree for the full list of changelogs. This history resource is shared
		// between the change logs of all concepts processed below.

		Model changeLogModel = RRMModel.initialiseRRMModel();
		// A single history resource is shared by every concept, so all change logs hang off the
		// same node.
		Resource historyResource = buildHistoryResource(params.getBaseUri(), changeLogModel);

		// Incremented once per diff across all concepts, so each change log in the model gets a
		// distinct number.
		int changelogVersionNumber = 0;

		logger.debug("Processing non-structure concepts:");

		for (String conceptUri : byConcept.keySet())
		{
			if (logger.isDebugEnabled())
				logger.debug("    Concept: " + conceptUri);

			List<RevisionDetails> conceptRevisions = byConcept.get(conceptUri);

			// Process all differences between consecutive revisions starting on the latest

			for (int i = conceptRevisions.size() - 1; i > 0; i--)
			{
				// Lists are newest first, so index i is older than i-1. Example: [r3, r2, r1]
				// yields diffs (r2 against r1) and (r3 against r2), and then r1 against its
				// predecessor below.
				RevisionDetails revisionDetails1 = conceptRevisions.get(i);
				RevisionDetails revisionDetails2 = conceptRevisions.get(i - 1);
				diffTwoVersions(params, conceptUri, revisionDetails2.getRevision(), revisionDetails1.getRevision(),
						revisionDetails2.getRevision().getRevisionUrl(), revisionDetails1.getRevision()
								.getRevisionUrl(), loader, historyResource, changelogVersionNumber++);
			}

			// The first revision is compared with its predecessor, if any

			RevisionDetails initialRevision = conceptRevisions.get(conceptRevisions.size() - 1);
			VvcRevision predecessor = null;
			String predecessorRevisionUri = null;

			// The predecessor may lie outside the fetched list, for example when filters removed
			// it; with none, the oldest revision is diffed against null.
			if (initialRevision.getRevision().getPredecessor() != null)
			{
				predecessor = initialRevision.getRevision().getPredecessor();
				predecessorRevisionUri = predecessor.getRevisionUrl();
			}

			diffTwoVersions(params, conceptUri, initialRevision.getRevision(), predecessor, initialRevision
					.getRevision().getRevisionUrl(), predecessorRevisionUri, loader, historyResource,
					changelogVersionNumber++);
		}

		// Add in paging information
		int totalResults = 1;

		// There are enough records to move the page forward
		boolean hasNextPage = allRevisionList.size() >= params.getSize();

		// totalResults is fixed at 1 here. A list at least one page long is taken to mean more
		// results may follow. This path passes the plain page and size + 1.
		addPagingInformation(params, totalResults, configService, changeLogModel, historyResource, params.getPage(),
				params.getSize() + 1, hasNextPage);

		return changeLogModel;
	}

	/**
	 * Returns one RevisionDetails for each input revision, in input order. Deleted, missing and
	 * failed revisions keep details with no response or model attached. All retrievals go out in a
	 * single bulk call. As a side effect, the request's project context is filled in when it was
	 * empty.
	 */
	public List<ChangeLogDiffer.RevisionDetails> batchRetrieveRevisions(HistoryParams params,
			List<VvcRevision> revisionList) throws Exception
	{
		List<ChangeLogDiffer.RevisionDetails> detailsList = Lists.newArrayList();

		// Algorithm:
		// 1) Build a list of retrieve requests, and map each request to its revision details
		// 2) Retrieve all items in one bulk request:
		// a) Convert each retrieved item into an RDF model, and
		// b) Add each model to its revision details
		// 3) Return the revision details in the order of the original list

		Map<IServiceRequest, RevisionDetails> requestToDetails = new HashMap<IServiceRequest, RevisionDetails>();

		// requestToDetails links each bulk exchange back to its details through the request
		// object.
		List<IServiceRequest> bulkRequests = Lists.newArrayList();

		for (VvcRevision vvcRevision : revisionList)
		{
			String revisionUri = vvcRevision.getRevisionUrl();

			RevisionDetails details = new ChangeLogDiffer.RevisionDetails(vvcRevision);
			// Details are added before the deleted check, so deleted revisions still appear in the
			// result and keep their place in the per-concept order.
			detailsList.add(details);

			// Null or deleted revision URLs have no stored content to fetch, so they get no
			// request.
			if (revisionUri == null || revisionUri.startsWith(JSON_VVC_DELETED_VALUE)
					|| revisionUri.startsWith(DELETED_VALUE))
			{
				continue;
			}

			// Comments with an undecorated URI are retrieved in JAF mode
			boolean jafMode = false;
			// A comment URL whose last segment carries no decoration is read through the plain
			// storage retrieve; a comment URL with no last segment does not count as JAF.
			if (RRCConstants.Service.Comments.isFrontingUrl(revisionUri))
			{
				Optional<String> resourceSlug = ConverterUtils.getLastSegmentFromUri(revisionUri);
				jafMode = resourceSlug.isPresent()
						&& !UriDecorator.getDecoration(resourceSlug.get()).isPresent();
			}

			IServiceRequest request;

			// By now we know this is a valid non-null, non-deleted revisionUri
			if (jafMode)
			{
				// The JAF request copies the request parameters and sets only the URI.
				StorageParams actionParams = ((StorageParams) params.copy(new StorageParams()))
						.setURI(revisionUri);

				request = IStorageService.RETRIEVE.create(actionParams);
			}
			else
			{
				// Retrieve the item within the requested configuration

				Storage06Params actionParams = Storage06Params
						.builder()
						.configurationUri(
								Storage06Params.makeConfigSpecForUri(params.getConfigurationUri()))
						.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET).changesetDescription(
								Storage06Params.CHECK_RETRIEVE_CHANGESET).precondition(
								params.getPrecondition()).uri(revisionUri).item(
								Storage06Params.CHECK_RETRIEVE_ITEM).build();

				// The 06 request pins the configuration, a check-retrieve changeset and the
				// request's precondition, so the item is read within the requested configuration.
				request = IStorageService.RETRIEVE.create(actionParams);
			}

			bulkRequests.add(request);
			requestToDetails.put(request, details);
		}

		// Each exchange pairs a request with a response that may throw when read.
		CoreParams bulkParams = (CoreParams) params.copy(new CoreParams());
		List<IServiceExchange> bulk = CoreServices.bulk(bulkParams, bulkRequests);
		String owningContextUri = null;

		for (IServiceExchange resp : bulk)
		{
			IServiceRequest request = resp.getRequest();
			ChangeLogDiffer.RevisionDetails details = requestToDetails.get(request);

			// Handle exceptions 410 Gone, and 404 NotFound, by treating them as deleted.

			IServiceResponse response = null;
			// 410 Gone and 404 Not Found leave the details without a response, which is treated as
			// deleted. Other exceptions propagate and fail the whole batch.
			try
			{
				response = resp.getResponse();
			}
			catch (GoneException e)
			{
				logger.debug("Got 410 Gone exception, will treat this revision as deleted: " + request.toString());
				continue;
			}
			catch (NotFoundException e)
			{
				logger.debug("Got 404 Not Found exception, will treat this revision as deleted: " + request.toString());
				continue;
			}

			details.setResponse(response);

			// The responses are 06 responses (for 06-aware code) and therefore need conversion to Model
			// to be added to the details

			if (response instanceof Storage06ServiceResponse)
			{
				// Only 06 responses are converted here; a JAF response stays as is on the details.
				Storage06ServiceResponse response06 = (Storage06ServiceResponse) response;
				IModelItem item = response06.getItem();
				Model revisionModel = null;

				// Comments and tagged resources keep their response but get no model.
				if (item instanceof IComment)
				{
					// Comments are not converted to a model
				}
				else if (item instanceof TaggedResource)
				{
					// Same as comments - tagged resources are not converted either
				}
				else
				{
					// Convert the item to a Model

					revisionModel = ItemToModelConverter.getInstance(item,
							(StorageParams) params.copy(new StorageParams()), response06).convert();

					details.setModel(revisionModel);
				}
			}

			// Keeps the first non-null project context among the successful responses.
			if (owningContextUri == null)
			{
				owningContextUri = response.getProjectContext();
			}
		}

		// An explicit project context on the request always wins. Otherwise the one found above is
		// stored in params, and later diffTwoVersions calls see it; it can still be null if every
		// retrieval failed.
		if (params.getProjectContext() == null)
		{
			// Fall back to the project context of the first retrieved revision
			params.setProjectContext(owningContextUri);
		}
		return detailsList;
	}

	/**
	 * Builds the change model for a single resource. Its own revisions, including neighbors, are
	 * combined with the related-resource revisions of an associated module binding when one is
	 * passed in. The result is filtered, grouped by concept and diffed pairwise, and the module
	 * title is recorded for the loader when a binding is present.
	 */
	private Model fetchNonModule(HistoryParams params, final IChangeLogLoader loader) throws Exception
	{
		Model model;
		Resource allChangeLogsResource;
		// Stays 0 and is passed as is to addPagingInformation.
		int totalResults = 0;
		String conceptUri = params.getBaseUri();

		if (logger.isDebugEnabled())
		{
			logger.debug("Entering rmHistory fetchNonModule() code for concept URI: " + conceptUri);
		}

		model = RRMModel.initialiseRRMModel();

		allChangeLogsResource = buildHistoryResource(conceptUri, model);

		// Neighbors are included but not grand neighbors. The order is the service's own, which
		// the diff loop below treats as newest first.
		List<VvcRevision> revisionList = getRevisionHistory(conceptUri, true, false);

		if (logger.isDebugEnabled())
		{
			logger.debug("Got initial revision history of the resource " + conceptUri + ", size of list = "
					+ revisionList.size());
			for (VvcRevision vvcRevision : revisionList)
			{
				logger.debug("    Revision: " + vvcRevision.getRevisionUrl());
			}
		}

		// Check if there is any history about a module binding which should be included in this history as well

		String bindingConceptUri = (String) params.internalGetParameter("binding.concept");
		// binding.concept is an internal parameter; when present, links, comments, bookmarks and
		// tags on the module binding also appear in this resource's history.
		if (bindingConceptUri != null)
		{
			logger.debug("History request on a core artifact also requests history of its associated "
					+ "module binding, retrieving it now");

			List<VvcRevision> bindingRevisionList = getRevisionHistory(bindingConceptUri, true, false);

			if (logger.isDebugEnabled())
			{
				logger.debug("Got revision history of the module binding artifact: size of list = "
						+ bindingRevisionList.size());
				for (VvcRevision vvcRevision : bindingRevisionList)
				{
					logger.debug("    Revision: " + vvcRevision.getRevisionUrl());
				}
			}

			logger
					.debug("    About to enter loop to combine the revisions from the core artifact and the module binding:");

			// Only concepts under the links, comments, bookmarks or tags fronting URL are merged.
			// Revisions of the binding itself and of other resources are skipped.
			for (VvcRevision vvcRevision : bindingRevisionList)
			{
				String currentConceptUri = vvcRevision.getConceptUrl();

				// Only take revisions of the related resources (links, comments, bookmarks and tags)

				if (!currentConceptUri.startsWith(RRCConstants.Service.Links.getFrontingUrl())
						&& !currentConceptUri.startsWith(RRCConstants.Service.Comments.getFrontingUrl())
						&& !currentConceptUri.startsWith(RRCConstants.Service.Bookmarks.getFrontingUrl())
						&& !currentConceptUri.startsWith(RRCConstants.Service.Tags.getFrontingUrl()))
				{
					logger
							.debug("        Skipping this revision from the total list because we only want to get related resources from the module binding:\n            "
									+ vvcRevision.getRevisionUrl());
					continue;
				}

				// A revision is added only if the list does not already hold one with the same
				// revision URL and creation time.
				boolean addIt = !revisionListContains(revisionList, vvcRevision);

				if (addIt)
				{
					logger.debug("        Adding this revision to the total list: " + vvcRevision.getRevisionUrl());
					revisionList.add(vvcRevision);
				}
				else
				{
					logger
							.debug("        Skipping this revision from the total list since it is already in there: "
									+ vvcRevision.getRevisionUrl());
				}
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Got revision history of the artifact: size of list = " + revisionList.size());
			for (VvcRevision vvcRevision : revisionList)
			{
				logger.debug("    Revision: " + vvcRevision.getRevisionUrl());
			}
		}

		// Remove any revisions to omit based on filters included in the request
		revisionList = applyFiltersToRevisionList(params, revisionList);

		// Transform into a list of differences for each matching concept

		Map<String, List<VvcRevision>> byConcept = groupRevisionsByConcept(revisionList);

		// As in the module path, the number runs across all concepts in HashMap iteration order.
		int changelogVersionNumber = 0;

		for (String concept : byConcept.keySet())
		{
			logger.debug("Processing differences for this concept: " + concept);

			List<VvcRevision> conceptRevisions = byConcept.get(concept);

			if (conceptRevisions.size() > 0)
			{
				// useJAF is chosen from each concept's first revision and set before that
				// concept's diffs, so the diffs read the value for their own concept.
				if (isReviewComment(conceptRevisions.get(0)))
				{
					params.setUserData("useJAF", Boolean.TRUE);
				}
				else
				{
					// Prevents the case of enabling JAF, and using the previously cached params JAF.
					params.setUserData("useJAF", Boolean.FALSE);
				}
			}

			// Process all differences between consecutive revisions starting on the latest

			for (int i = conceptRevisions.size() - 1; i > 0; i--)
			{
				// Same pairing as in the module path: index i is the older revision and i-1 the
				// newer, and the newer one is passed first to diffTwoVersions.
				VvcRevision revision1 = conceptRevisions.get(i);
				VvcRevision revision2 = conceptRevisions.get(i - 1);

				logger.debug("    Diff: " + revision1.getRevisionUrl() + ", " + revision2.getRevisionUrl());
				diffTwoVersions(params, concept, revision2, revision1, revision2.getRevisionUrl(), revision1
						.getRevisionUrl(), loader, allChangeLogsResource, changelogVersionNumber++);
			}

			// The first revision is compared with its predecessor, if any

			VvcRevision initialRevision = conceptRevisions.get(conceptRevisions.size() - 1);
			VvcRevision predecessor = null;
			String predecessorRevisionUri = null;

			// The oldest listed revision is diffed against its predecessor, or against null when
			// it has none.
			if (initialRevision.getPredecessor() != null)
			{
				predecessor = initialRevision.getPredecessor();
				predecessorRevisionUri = predecessor.getRevisionUrl();
			}

			logger.debug("    Diff: " + initialRevision.getRevisionUrl() + ", " + predecessorRevisionUri);
			diffTwoVersions(params, concept, initialRevision, predecessor, initialRevision.getRevisionUrl(),
					predecessorRevisionUri, loader, allChangeLogsResource, changelogVersionNumber++);
		}

		logger.debug("Done processing differences");

		// Add the title of the bound module to the change logs

		if (bindingConceptUri != null)
		{
			// Both helpers write the module URL and a " (id: title)" string into the loader
			// context.
			if (RepositoryVersion.is06Aware())
				findModuleTitle06(params, loader, bindingConceptUri);
			else
				findModuleTitleJAF(params, loader, bindingConceptUri);
		}

		// A full page is taken to mean another page may exist.
		boolean hasNextPage = revisionList.size() >= params.getSize();

		// Unlike the module path, this passes page + 1 with the plain page size.
		addPagingInformation(params, totalResults, configService, model, allChangeLogsResource, params.getPage() + 1,
				params.getSize(), hasNextPage);

		return model;
	}

	/**
	 * Two checks must both pass: List.contains on the revision's own equals, and then an entry
	 * with the same revision URL and the same creation time string. If equals already finds a
	 * match but no entry has both the same URL and time, the result is false.
	 */
	private boolean revisionListContains(List<VvcRevision> revisionList, VvcRevision vvcRevision)
	{
		boolean match = false;

		// Only a revision contained in the list counts, and only if an entry of the list
		// has the same revision URL and creation time
		if (revisionList.contains(vvcRevision))
		{
			for (VvcRevision possibleMatch : revisionList)
			{
				String revisionUri1 = vvcRevision.getRevisionUrl();
				String revisionUri2 = possibleMatch.getRevisionUrl();

				if (revisionUri1.equals(revisionUri2))
				{
					String creationTime1 = vvcRevision.getCreationTime();
					String creationTime2 = possibleMatch.getCreationTime();

					if (creationTime1.equals(creationTime2))
					{
						match = true;
						break;
					}
				}
			}
		}

		return match;
	}

	/**
	 * Reads the binding's Jena model from the internal binding.model parameter, follows its module
	 * property, and stores the module URL in the loader context. It then retrieves the module from
	 * storage and, when both title and identifier exist, stores " (id: title)" as the module
	 * title. With no binding model or no module statement it does nothing.
	 */
	private void findModuleTitleJAF(HistoryParams params, final IChangeLogLoader loader, String bindingConceptUri)
	{
		// For the JAF case, take the module of the stored binding, and then call the storage service
		// to get the module's title and id.

		Model bindingModel = (Model) params.internalGetParameter("binding.model");
		if (bindingModel != null)
		{
			Resource bindingResource = bindingModel.getResource(bindingConceptUri);
			Statement moduleStatement = bindingResource.getProperty(RRMModules.module);

			if (moduleStatement != null)
			{
				String moduleUri = moduleStatement.getResource().getURI();
				LoaderContext loaderContext = (LoaderContext) loader.getLoaderContext();

				// The module URL is stored before the module is retrieved, so it is set even if
				// neither title nor identifier is found.
				loaderContext.moduleUrl = moduleUri;

				IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator
						.getInstance().getService(IConfigurationCacheService.class);

				QueryScopeParameters qp = (QueryScopeParameters) params.init(new QueryScopeParameters());
				qp.setConceptUri(moduleUri);

				// The configuration cache gives the module's version in the current configuration;
				// with none, the concept URI itself is retrieved.
				String moduleVersionUri = configurationCacheService.getVersion(qp);

				if (moduleVersionUri == null)
					moduleVersionUri = moduleUri;

				StorageParams retrieveModuleParams = (StorageParams) params.init(new StorageParams());
				retrieveModuleParams.setURI(moduleVersionUri);

				IServiceRequest retrieveConceptRequest = IStorageService.RETRIEVE.create(retrieveModuleParams);
				IServiceResponse retrieveResponse = retrieveConceptRequest.execute();

				Model moduleModel = (Model) retrieveResponse.getAdapter(Model.class);
				Resource resource = moduleModel.getResource(moduleUri);

				// moduleTitle is a String like " (1234: Module title)"

				Statement titleStatement = resource.getProperty(RRMModules.title);
				if (titleStatement != null)
				{
					String title = titleStatement.getLiteral().getString();

					Statement idStatement = resource.getProperty(RRMModules.identifier);
					if (idStatement != null)
					{
						String id = idStatement.getLiteral().getString();

						// Example: id "5" and title "Spec" give " (5: Spec)". The leading space
						// lets the loader append this string straight after other text.
						loaderContext.moduleTitle = new StringBuilder(" (").append(id).append(": ").append(title)
								.append(")").toString();
					}
				}
			}
		}
	}

	/**
	 * The 06 counterpart of findModuleTitleJAF: it takes the binding item from binding.item,
	 * retrieves its module within the requested configuration and stores the URL and " (id:
	 * title)" in the loader context. The bindingUri argument is not read.
	 */
	private void findModuleTitle06(HistoryParams params, final IChangeLogLoader loader, String bindingUri)
	{
		// Called by method fetchNonModule

		IBinding bindingItem = (IBinding) params.internalGetParameter("binding.item");
		if (bindingItem != null)
		{
			IModuleHandle moduleItem = bindingItem.getModule();
			if (moduleItem != null)
			{
				String moduleUri = uriConverter.getFrontingUri(moduleItem);

				LoaderContext loaderContext = (LoaderContext) loader.getLoaderContext();

				loaderContext.moduleUrl = moduleUri;

				// Objective: Get the module title and id so we can append them to binding change logs in order to
				// to provide more context for each change.

				// First, call storage to get the module in the requested configuration

				Storage06Params storageParams = Storage06Params
						.builder()
						.configurationUri(
								Storage06Params.makeConfigSpecForUri(params.getConfigurationUri()))
						.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET).changesetDescription(
								Storage06Params.CHECK_RETRIEVE_CHANGESET).precondition(
								params.getPrecondition()).uri(moduleUri).item(
								Storage06Params.CHECK_RETRIEVE_ITEM).build();

				IServiceRequest request = IStorageService.RETRIEVE.create(storageParams);
				// The cast assumes a 06 storage response, which holds because the request was
				// built from Storage06Params.
				Storage06ServiceResponse retrieveResponse = (Storage06ServiceResponse) request.execute();

				IModule module = (IModule) retrieveResponse.getItem();

				if (module != null)
				{
					ArtifactLargeAttributeRetrieve lvc = new ArtifactLargeAttributeRetrieve(Config.getInstance()
							.getRDMFrontSideURL(), contentConverter, module);

					String title = lvc.getTitle();
					long id = module.getId();

					// Example: module 9 titled "Plan" gives " (9: Plan)". Nothing is written when
					// the retrieved item is null, but moduleUrl is already set.
					loaderContext.moduleTitle = new StringBuilder(" (").append(id).append(": ").append(title)
							.append(")").toString();
				}
			}
		}
	}

	/**
	 * Returns a subList view of the input, or the input itself when it is null, empty or no paging
	 * value is set. Pages are 1-based.
	 */
	private List<VvcRevision> applyPaginationToRevisionList(HistoryParams params, List<VvcRevision> revisionList)
	{
		Integer pageNumber = params.getPage();
		Integer pageSize = params.getSize();

		if ((pageNumber != null || pageSize != null) && revisionList != null && revisionList.size() != 0)
		{
			// Example: page 3, size 10 and 25 revisions give start 20 and end 30, clamped to 25,
			// so 5 revisions. Page 4 gives start 30, which is clamped to 25, so an empty list
			// rather than an exception.
			int startIdx = pageSize * (pageNumber - 1);
			int endIdx = startIdx + pageSize; // assumes the index is exclusive

			// Error case: Requested beyond the size of the result set
			endIdx = Math.min(revisionList.size(), endIdx);
			startIdx = Math.min(startIdx, endIdx);
			revisionList = revisionList.subList(startIdx, endIdx);
		}

		return revisionList;
	}

	/**
	 * Removes revisions in place from the list it is given and returns that same list. Date bounds
	 * are exclusive, contributor takes a comma-separated list of exact names, and the change set
	 * must match exactly. When none of the four filters is set, the list is returned untouched.
	 */
	private List<VvcRevision> applyFiltersToRevisionList(HistoryParams params, List<VvcRevision> revisionList)
	{
		String startDateString = params.getStartDate();
		String endDateString = params.getEndDate();
		String contributor = params.getContributor();
		String changeSet = params.getChangesetUrl();

		if (!(startDateString == null && endDateString == null && contributor == null && changeSet == null))
		{
			Timestamp startDate = null;
			Timestamp endDate = null;

			try
			{
				if (startDateString != null)
				{
					startDate = parseAnyDate(startDateString);
				}

				if (endDateString != null)
				{
					endDate = parseAnyDate(endDateString);
				}
			}
			catch (Exception ignored)
			{
				// If either bound cannot be parsed, no filtering is done at all and the full list
				// is returned.
				ignored.printStackTrace();
				return revisionList;
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("Audit History applying these filters:");

				if (startDate != null)
				{
					logger.debug("    startDate: " + startDate);
				}
				if (endDate != null)
				{
					logger.debug("    endDate: " + endDate);
				}
				if (contributor != null)
				{
					logger.debug("    contributor: " + contributor);
				}
			}

			List<VvcRevision> removeThese = new ArrayList<VvcRevision>();

			for (VvcRevision vvcRevision : revisionList)
			{
				String revisionCreationTimeString = vvcRevision.getCreationTime();
				String revisionCreator = vvcRevision.getCreatorName();
				Timestamp revisionCreationTime = null;

				try
				{
					if (revisionCreationTimeString != null)
					{
						revisionCreationTime = DateFormatterUtil.parseTimeRFC3339(revisionCreationTimeString);
					}
				}
				catch (Exception ignored)
				{
					// A single unparseable creation time stops the loop and returns the list
					// unfiltered, including anything the earlier iterations had already marked for
					// removal.
					ignored.printStackTrace();
					// Leave revisions as-is if there are any parsing failures
					return revisionList;
				}

				boolean remove = false;

				// Example: "alice,bob" keeps revisions by "alice" or "bob"; with "alice, bob" the
				// second name is " bob" and no longer matches "bob".
				if (contributor != null && isValueIncluded(revisionCreator, contributor) == false)
				{
					remove = true;
				}

				// Both bounds are exclusive: a revision before the start or exactly at it is
				// removed, and so is one after the end or exactly at it. Timestamp.equals with a
				// null argument is false, so an unset bound removes nothing. A revision with no
				// creation time is never removed by date.
				if (revisionCreationTime != null)
				{
					// Remove revisions at or outside the boundaries of the requested date range

					if (startDate != null && revisionCreationTime.before(startDate)
							|| revisionCreationTime.equals(startDate))
					{
						remove = true;
					}

					if (endDate != null && revisionCreationTime.after(endDate)
							|| revisionCreationTime.equals(endDate))
					{
						remove = true;
					}
				}

				// A revision with no change set URL is removed whenever a change set filter is
				// given.
				if (changeSet != null && !changeSet.equals(vvcRevision.getChangeSetUrl()))
				{
					remove = true;
				}

				if (remove)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("    Filtering: " + vvcRevision.getRevisionUrl() + ", modified "
								+ vvcRevision.getCreationTime());
					}
					removeThese.add(vvcRevision);
				}
			}

			// Removal happens after the loop, because removing while iterating the list would
			// throw ConcurrentModificationException.
			revisionList.removeAll(removeThese);
		}

		return revisionList;
	}

	/**
	 * Tries RFC 3339 first, then each pattern of ChangeLogFeedHandler.DATE_FORMATS in order with
	 * strict parsing; the first success wins. If nothing parses, the last ParseException is
	 * thrown.
	 */
	private Timestamp parseAnyDate(String dateString) throws ParseException
	{
		Timestamp date = null;
		ParseException lastEx = null;

		try
		{
			date = DateFormatterUtil.parseTimeRFC3339(dateString);
		}
		catch (ParseException e)
		{
			lastEx = e;
		}

		if (date == null)
		{
			for (String dateFormat : ChangeLogFeedHandler.DATE_FORMATS)
			{
				try
				{
					SimpleDateFormat format = new SimpleDateFormat(dateFormat);
					// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
					// rolling them into the next year.
					format.setLenient(false);
					Date formatted = format.parse(dateString);
					date = new Timestamp(formatted.getTime());
					break;
				}
				catch (ParseException e)
				{
					lastEx = e;
				}
			}
		}

		if (date == null && lastEx != null)
		{
			throw lastEx;
		}

		return date;
	}

	/**
	 * Uses the request's REST parameters and the context's configuration, so history always comes
	 * from the configuration selected for this request. Revisions themselves are always requested;
	 * neighbors and grand neighbors are optional.
	 */
	public List<VvcRevision> getRevisionHistory(final String conceptUri, boolean neighbors, boolean includeGrandNeighbors)
	{
		VvcRevisionsParams revisionsParams = (VvcRevisionsParams) context.getRestParams().copy(new VvcRevisionsParams());
		revisionsParams.setConfigurationUri(context.getConfiguration());
		revisionsParams.setConceptUri(conceptUri);
		revisionsParams.setIncludeGrandNeighbors(includeGrandNeighbors);
		revisionsParams.setIncludeNeighbors(neighbors);
		revisionsParams.setIncludeRevisions(true);

		List<VvcRevision> revisionList = getRevisionHistory(revisionsParams);

		return revisionList;
	}

	/**
	 * Returns the service's list after decorating, in place, the URLs of each non-06 revision. The
	 * revision objects are changed rather than copied.
	 */
	private List<VvcRevision> getRevisionHistory(final VvcRevisionsParams revisionsParams)
	{
		IVvcRevisionsService vvcRevisionsService = (IVvcRevisionsService) Activator.getInstance().getService(
				IVvcRevisionsService.class);
		VvcRevisionsResponse resp = vvcRevisionsService.getRevisions(revisionsParams);
		VvcRevisions revisions = resp.getVvcRevisions();

		List<VvcRevision> revisionList = revisions.getRevisions();

		// Decorate URLs for JAF if necessary, 06 URIs are already decorated.
		for (VvcRevision vvcRevision : revisionList)
		{
			// 06 revisions already carry decorated URIs and are passed through as they are.
			if ((vvcRevision instanceof VvcRevision06))
				continue;

			String neighborOf = vvcRevision.getNeighborOf();
			if (neighborOf != null)
				vvcRevision.setNeighborOf(addDecorationIfNecessary(neighborOf));

			String boundArtifact = vvcRevision.getBoundArtifactConcept();
			if (boundArtifact != null)
				vvcRevision.setBoundArtifactConcept(addDecorationIfNecessary(boundArtifact));

			String concept = vvcRevision.getConceptUrl();
			if (concept != null)
				vvcRevision.setConceptUrl(addDecorationIfNecessary(concept));
		}

		return revisionList;
	}

	/**
	 * If the URI is for a JAF artifact, it would have no decoration, and in this case, the JAF artifact
	 * will get a decoration added on to it. That is what this method supports. 06-based artifacts or
	 * JAF artifacts with CM enabled will already be decorated and not require any further decoration.
	 */
	private String addDecorationIfNecessary(String artifactUri)
	{
		if (!RRCConstants.Service.Resources.isFrontingUrl(artifactUri))
		{
			// This transformation is only necessary for artifacts, so skip other artifact types
			return artifactUri;
		}

		// Only resource URLs reach this point. The legacy correlator gives the current decorated
		// form; an unknown URI is returned unchanged.
		IPublicUriMapper publicUriMapper = (IPublicUriMapper) ServiceManager.getService(this, IPublicUriMapper.class);

		Optional<String> optionalDecoratedUri = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(artifactUri);
		String decoratedArtifactUri = artifactUri;
		if (optionalDecoratedUri.isPresent())
		{
			decoratedArtifactUri = optionalDecoratedUri.get();
		}

		logger.debug("addDecorationIfNecessary: converted legacy artifact URI " + artifactUri + " to decorated "
				+ decoratedArtifactUri);
		return decoratedArtifactUri;
	}

	/**
	 * Keeps the input order within each concept's list, which the diff loops rely on to read index
	 * 0 as the newest revision.
	 */
	private Map<String, List<RevisionDetails>> groupRevisionDetailsByConcept(List<RevisionDetails> revisionDetailsList)
	{
		Map<String, List<ChangeLogDiffer.RevisionDetails>> byConcept = new HashMap<String, List<ChangeLogDiffer.RevisionDetails>>();

		for (RevisionDetails revisionDetails : revisionDetailsList)
		{
			VvcRevision revision = revisionDetails.getRevision();

			String concept = revision.getConceptUrl();
			List<RevisionDetails> conceptRevisions = byConcept.get(concept);
			if (conceptRevisions == null)
			{
				conceptRevisions = new ArrayList<RevisionDetails>();
				byConcept.put(concept, conceptRevisions);
			}

			conceptRevisions.add(revisionDetails);
		}

		return byConcept;
	}

	/**
	 * Same grouping as groupRevisionDetailsByConcept, but for plain revisions; concept order again
	 * follows HashMap iteration.
	 */
	private Map<String, List<VvcRevision>> groupRevisionsByConcept(List<VvcRevision> revisionList)
	{
		Map<String, List<VvcRevision>> byConcept = new HashMap<String, List<VvcRevision>>();

		for (VvcRevision revision : revisionList)
		{
			String concept = revision.getConceptUrl();
			List<VvcRevision> conceptRevisions = byConcept.get(concept);
			if (conceptRevisions == null)
			{
				conceptRevisions = new ArrayList<VvcRevision>();
				byConcept.put(concept, conceptRevisions);
			}

			conceptRevisions.add(revision);
		}

		return byConcept;
	}

	/**
	 * Removes every binding revision from the list and uses them only to build, per bound
	 * artifact, the time frames in which it was bound. Any remaining revision whose concept or
	 * neighbor is such an artifact is then kept only if its date falls inside one of those frames.
	 * The list is changed in place and returned.
	 */
	private List<VvcRevision> sanitizeAndMergeModuleRevs06(final String moduleUri, final HistoryParams params,
			final List<VvcRevision> revisions)
	{
		// Find instances of binding resources to remove extraneous versions
		List<VvcRevision> removals = new ArrayList<VvcRevision>();

		Map<String, CheckTimeFrame> timeFrameMap = new HashMap<String, CheckTimeFrame>();
		for (VvcRevision thisRev : revisions)
		{
			// Revisions not about a binding are left for the second pass.
			if (!thisRev.isForBinding())
			{
				continue;
			}

			String boundConcept = thisRev.getBoundArtifactConcept();
			Date thisDate = thisRev.parseCreationTimeToDate();

			CheckTimeFrame timeFrame = timeFrameMap.containsKey(boundConcept) ? timeFrameMap.get(boundConcept)
					: new CheckTimeFrame(boundConcept);
			// A binding revision with no predecessor marks when the binding was created. A
			// deleted-URL revision with no successor marks when it was removed; other binding
			// revisions add no time.
			if (thisRev.getPredecessor() == null)
			{
				timeFrame.addCreateTime(thisDate);
			}
			else if (thisRev.getSuccessor() == null && thisRev.getRevisionUrl().startsWith(DELETED_VALUE))
			{
				timeFrame.addDeleteTime(thisDate);
			}

			// Every binding revision is removed, whether or not it contributed a time.
			removals.add(thisRev);

			timeFrameMap.put(boundConcept, timeFrame);
		}

		// Frames must be compiled before check is called, because check reads only the compiled
		// list.
		for (CheckTimeFrame timeFrame : timeFrameMap.values())
		{
			timeFrame.compileTimeFrame();
		}

		revisions.removeAll(removals);
		removals.clear();

		// Example: a binding created at t10 and deleted at t20 keeps artifact revisions at t10 and
		// t15, drops those at t5 and t20, and leaves revisions of unrelated concepts alone.
		for (VvcRevision thisRev : revisions)
		{
			Date thisDate = thisRev.parseCreationTimeToDate();
			CheckTimeFrame current = null;

			// The concept match is tried first; a revision is checked against its neighbor's
			// frames only when its own concept has none.
			if (timeFrameMap.containsKey(thisRev.getConceptUrl()))
			{
				current = timeFrameMap.get(thisRev.getConceptUrl());
			}
			else if (timeFrameMap.containsKey(thisRev.getNeighborOf()))
			{
				current = timeFrameMap.get(thisRev.getNeighborOf());
			}

			if (current != null && !current.check(thisDate))
			{
				logger.debug("Removing " + thisRev.getRevisionUrl());
				removals.add(thisRev);
			}
		}

		revisions.removeAll(removals);

		return revisions;
	}

	/**
	 * The non-06 variant of sanitizeAndMergeModuleRevs06. It also drops module revisions whose
	 * creation time string equals that of a kept structure revision, and appends the structure
	 * revisions to the result. If there are no structure revisions, the input is returned
	 * unchanged and no binding pruning happens.
	 */
	private List<VvcRevision> sanitizeAndMergeModuleRevsJAF(final String moduleUri, final HistoryParams params,
			final List<VvcRevision> revisions, final List<VvcRevision> structureRevisionList)
	{
		// The structure list passed in is modified below; its last entry is removed.
		if (structureRevisionList.size() == 0)
			return revisions;

		// The last structure revision is not used
		structureRevisionList.remove(structureRevisionList.size() - 1);

		//
		// Prune out module revisions that share a timestamp with a module-structure revision,
		// so that a structure change is not reported twice.
		//
		// Find instances of binding resources to remove extraneous versions
		//

		List<VvcRevision> removals = new ArrayList<VvcRevision>();
		// Timestamps are compared as raw strings, so two equal instants written differently do not
		// match.
		Set<String> structureTimestamps = new HashSet<String>();

		Map<String, CheckTimeFrame> timeFrameMap = new HashMap<String, CheckTimeFrame>();

		for (VvcRevision thisStructureRev : structureRevisionList)
		{
			structureTimestamps.add(thisStructureRev.getCreationTime());
		}

		for (VvcRevision thisRev : revisions)
		{
			if (thisRev.isForBinding())
			{
				String boundConcept = thisRev.getBoundArtifactConcept();
				Date thisDate = thisRev.parseCreationTimeToDate();

				CheckTimeFrame timeFrame = timeFrameMap.containsKey(boundConcept) ? timeFrameMap.get(boundConcept)
						: new CheckTimeFrame(boundConcept);

				if (thisRev.getPredecessor() == null)
				{
					timeFrame.addCreateTime(thisDate);
				}
				else if (thisRev.getSuccessor() == null && thisRev.getRevisionUrl().startsWith(DELETED_VALUE))
				{
					timeFrame.addDeleteTime(thisDate);
				}

				removals.add(thisRev);
				timeFrameMap.put(boundConcept, timeFrame);
			}

			// Example: a structure revision at "T1" removes a module revision also at "T1", so the
			// module change is reported once, as a structure change.
			if (moduleUri.equals(thisRev.getConceptUrl()) && structureTimestamps.contains(thisRev.getCreationTime()))
			{
				removals.add(thisRev);
			}
		}

		for (CheckTimeFrame timeFrame : timeFrameMap.values())
		{
			timeFrame.compileTimeFrame();
		}

		revisions.removeAll(removals);
		removals.clear();

		for (VvcRevision thisRev : revisions)
		{
			Date thisDate = thisRev.parseCreationTimeToDate();
			CheckTimeFrame current = null;

			if (timeFrameMap.containsKey(thisRev.getConceptUrl()))
			{
				current = timeFrameMap.get(thisRev.getConceptUrl());
			}
			else if (timeFrameMap.containsKey(thisRev.getNeighborOf()))
			{
				current = timeFrameMap.get(thisRev.getNeighborOf());
			}

			if (current != null && !current.check(thisDate))
			{
				logger.debug("Removing " + thisRev.getRevisionUrl());
				removals.add(thisRev);
			}
		}
		revisions.removeAll(removals);
		// The merged list is not sorted here; the caller sorts it right after.
		revisions.addAll(structureRevisionList);

		return revisions;
	}

	/**
	 * Splits on commas without trimming and matches exactly; a null value never matches.
	 */
	private boolean isValueIncluded(String value, String csv)
	{
		String[] values = csv.split(",");
		List<String> listValues = Arrays.asList(values);
		return listValues.contains(value);
	}

	/**
	 * Collects the creation and deletion times of one bound artifact's bindings and turns them
	 * into [created, deleted) frames, with open-ended frames allowed. It is filled through
	 * addCreateTime and addDeleteTime, compiled once, and then queried with check.
	 */
	private static class CheckTimeFrame
	{
		private String conceptUrl;

		private List<Date> createdTimes = Lists.newArrayList();

		private List<Date> deletedTimes = Lists.newArrayList();

		/**
		 * Filled only by compileTimeFrame; until then check finds no frame and returns false.
		 */
		private List<Pair<Date, Date>> times = Lists.newArrayList();

		public CheckTimeFrame(String conceptUri)
		{
			conceptUrl = conceptUri;
		}

		/**
		 * Duplicate dates are ignored, so several binding revisions sharing a creation time add
		 * one entry.
		 */
		public void addCreateTime(Date bindingCreationsDate)
		{
			if (!createdTimes.contains(bindingCreationsDate))
			{
				createdTimes.add(bindingCreationsDate);
			}
		}

		public void addDeleteTime(Date bindingDeletionsDate)
		{
			if (!deletedTimes.contains(bindingDeletionsDate))
			{
				deletedTimes.add(bindingDeletionsDate);
			}
		}

		/**
		 * Ensure the date is sorted and compile into a simple start-end date
		 */
		public void compileTimeFrame()
		{
			sortTimes();
			// Pairs the i-th earliest creation with the i-th earliest deletion. Example: creations
			// [t1, t30] and deletions [t20] give frames (t1, t20) and (t30, open). A pair whose
			// creation is not before its deletion, including equal times, is dropped, and any
			// deletions beyond the number of creations are ignored.
			for (int index = 0; index < createdTimes.size(); index++)
			{
				Date created = createdTimes.get(index);
				Date deleted = index >= deletedTimes.size() ? null : deletedTimes.get(index);

				Pair<Date, Date> tempPair = Pair.of(created, deleted);

				// Only allow valid concepted time frames to be created
				if (!times.contains(tempPair) && (deleted == null || created.before(deleted)))
				{
					times.add(tempPair);
				}
			}
		}

		/**
		 * Sorts ascending by date; ties compare as equal, so the stable sort keeps their order.
		 */
		private void sortTimes()
		{
			Collections.sort(createdTimes, new Comparator<Date>()
			{
				public int compare(Date o1, Date o2)
				{
					return (o1.before(o2)) ? -1 : ((o1.after(o2)) ? 1 : 0);
				}
			});
			Collections.sort(deletedTimes, new Comparator<Date>()
			{
				public int compare(Date o1, Date o2)
				{
					return (o1.before(o2)) ? -1 : ((o1.after(o2)) ? 1 : 0);
				}
			});
			Collections.sort(times, new Comparator<Pair<Date, Date>>()
			{
				public int compare(Pair<Date, Date> o1, Pair<Date, Date> o2)
				{
					return (o1.getLeft().before(o2.getLeft())) ? -1 : ((o1.getLeft().after(o2.getLeft())) ? 1 : 0);
				}
			});
		}

		/**
		 * Returns true if the date falls in any compiled frame, with the creation inclusive and
		 * the deletion exclusive. Example: with frame (t10, t20), t10 and t15 fit but t20 does
		 * not.
		 */
		public boolean check(Date date)
		{
			boolean fits = false;

			for (int index = 0; index < times.size(); index++)
			{
				Pair<Date, Date> timeSlot = times.get(index);

				Date creation = timeSlot.getLeft();
				Date deletion = timeSlot.getRight();

				if (logger.isDebugEnabled())
				{
					logger.debug("Comparing " + date + " with time frame " + creation + " to " + deletion);
				}

				if (creation != null && (creation.before(date) || creation.equals(date))
						&& (deletion == null || deletion.after(date)))
				{
					fits = true;
					break;
				}
			}

			if (!fits && logger.isDebugEnabled())
			{
				logger.debug("Date " + date + " does not fit any time frames for " + conceptUrl);
			}

			return fits;
		}
	}

	/**
	 * Returns the first revision URL, in the service's order, that does not start with
	 * DELETED_VALUE, or null when every revision is deleted or there are none. Only the concept
	 * and the configuration of params are set on the revisions query.
	 */
	public static String getLastRevisionUri(String conceptUri, CoreParams params)
	{
		String revisionUri = null;
		VvcRevisionsParams revisionsParams = (VvcRevisionsParams) params.copy(new VvcRevisionsParams());

		revisionsParams.setConfigurationUri(params.getConfigurationUri());
		revisionsParams.setConceptUri(conceptUri);

		IVvcRevisionsService vvcRevisionsService = (IVvcRevisionsService) Activator.getInstance().getService(
				IVvcRevisionsService.class);
		VvcRevisionsResponse resp = vvcRevisionsService.getRevisions(revisionsParams);
		VvcRevisions revisions = resp.getVvcRevisions();
		List<VvcRevision> revisionList = revisions.getRevisions();

		// The loop stops at the first match, so it gives the most recent stored state only if the
		// service lists revisions newest first.
		for (VvcRevision revision : revisionList)
		{
			String possibleRevisionUri = revision.getRevisionUrl();
			if (!possibleRevisionUri.startsWith(DELETED_VALUE))
			{
				revisionUri = possibleRevisionUri;
				break;
			}
		}

		return revisionUri;
	}

	/**
	 * True only for a non-06 revision whose URL is a comments fronting URL. A null revision or a
	 * null URL gives false.
	 */
	private boolean isReviewComment(VvcRevision revision)
	{
		// Determine if we need to use JAF services; this is based on whether the (first) revision
		// is a non-06 revision of a comment.

		boolean workingWithReviewComment = false;

		if (revision != null)
		{
			String revisionUrl = revision.getRevisionUrl();

			if (!(revision instanceof VvcRevision06))
			{
				if (revisionUrl != null && RRCConstants.Service.Comments.isFrontingUrl(revisionUrl))
				{
					workingWithReviewComment = true;
				}
			}
		}

		return workingWithReviewComment;
	}

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Because of type erasure the cast to T does no check at run time, so checked exceptions
		// pass through undeclared.
		throw (T) thrown;
	}

}
