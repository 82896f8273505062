package com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.core.links.ILinksService;
import com.ibm.rdm.fronting.server.core.links.internal.LinkParams;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleLinksCopier;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

/**
 * Copies links of copied artifacts so that they refer to the copies.
 */
public class ModuleLinksCopier implements IModuleLinksCopier {

	protected final static Log logger = LogFactory.getLog(ModuleLinksCopier.class);
	protected final static Log sparqlLogger = LogFactory.getLog(ModuleLinksCopier.class.getName() + ".sparql");

	private static final int DEFAULT_ARTIFACT_LIST_PAGE = 500;
	private static final int DEFAULT_LINK_CREATION_BATCH_SIZE = 500;

	private int artifactPageSize = DEFAULT_ARTIFACT_LIST_PAGE;
	private int linkCreationBatchSize = DEFAULT_LINK_CREATION_BATCH_SIZE;
	private boolean includeCALMLinks = true;
	private boolean linkErrorsDueToLinkConstraints = false;

	/**
	 * Non-positive or null sizes keep the default of 500, so a page or batch can never be empty
	 * and the page arithmetic below never divides by zero.
	 */
	public ModuleLinksCopier(Integer artifactPageSize, Integer linkCreateBatchSize) {
		if(artifactPageSize!=null && artifactPageSize.intValue() > 0) {
			this.artifactPageSize = artifactPageSize;
		}
		if(linkCreateBatchSize!=null && linkCreateBatchSize.intValue() > 0) {
			this.linkCreationBatchSize = linkCreateBatchSize;
		}
	}

	public void setIncludeCALMLinks(boolean includeCALMLinks){
		this.includeCALMLinks = includeCALMLinks;
	}

	public boolean isIncludeCALMLinks() {
		return includeCALMLinks;
	}

	@Override
	public void copyLinks(Map<String, String> sourceToTargetArtifactMap, InternalHttpExecutionContext httpContext) 
			throws Exception {
		// With no copied artifacts there is nothing to query, and generateLinks is never reached,
		// so no backlinks are created either.
		if(sourceToTargetArtifactMap.size() == 0) {
			return;
		}

		if(logger.isDebugEnabled()) logger.debug("Started Link Copy (" + 
				sourceToTargetArtifactMap.size() + " Artifacts) ...");

		int artifactCount = 1;
		int pagecount = 1;
		int mapSize = sourceToTargetArtifactMap.keySet().size();
		// Ceiling division: 1001 artifacts with a page size of 500 give 2 full pages plus 1
		// partial page, so numPages is 3. This value only feeds the debug message.
		int numPages = mapSize / artifactPageSize;
		numPages = (mapSize % artifactPageSize == 0) ? numPages : (numPages + 1);
		List<String> sourceUrlSubset = new ArrayList<String>();
		Model linksModel = null;
		HashSet<String> linksSet = new HashSet<String>();

		// Query the links for at most artifactPageSize artifacts at a time
		for(String sourceUrl : sourceToTargetArtifactMap.keySet()) {
			sourceUrlSubset.add(sourceUrl);
			// A page is flushed when it fills up or when the last key is reached, so a final
			// partial page is still queried. The modulo test works because the subset is cleared
			// after each flush. artifactCount counts from 1 so that it equals mapSize on the last
			// key.
			if(artifactCount == mapSize || sourceUrlSubset.size() % artifactPageSize == 0) {
				if(logger.isDebugEnabled()) logger.debug("Retrieving Links for Artifact Page " + pagecount + 
						" of " + numPages  +" ( " + artifactCount + " of " + mapSize + " Artifact(s))");

				// The same model and linksSet are carried across pages, so the links from every
				// page build up in one model. A link found from both ends, or on two pages, is
				// fetched only once.
				linksModel = findLinksForArtifactSubset(linksModel, linksSet, 
						sourceToTargetArtifactMap, httpContext, sourceUrlSubset);
				sourceUrlSubset.clear();
				pagecount++;
			}
			artifactCount++;
		}
		// linksModel stays null here only if the map was empty, and that case has already
		// returned. Otherwise the first page always creates the model.
		TimeCounter timer = (TimeCounter) CounterService.getInstance().createCounter("ArtifactCopy",
				TimeCounter.class, "Module Links Copier - generate + create backlinks [TOTAL]", "Generate",
				ICounter.Unit.Time);

		TimeCounter.Run generate = timer.start();
		try {

			generateLinks(linksModel, sourceToTargetArtifactMap, httpContext);
		} finally {
			generate.stop();
		}
	}

	/**
	 * Find Links model for the set of requested artifacts and add to
	 * existing model.
	 * 
	 * @param model
	 * @param linksSet - all links found, updated with new links.
	 * @param sourceToTargetArtifactMap
	 * @param httpContext
	 * @param sourceUrlSubset - The source artifacts for which to find associated links
	 * @return
	 * @throws Exception
	 */
	private Model findLinksForArtifactSubset(Model model,
			HashSet<String> linksSet,
			Map<String, String> sourceToTargetArtifactMap,
			InternalHttpExecutionContext httpContext,
			List<String> sourceUrlSubset) throws Exception {

		// The model is created on the first page even if the query finds nothing. This guarantees
		// generateLinks always gets a non-null model.
		if(model == null) {
			model = RRMRequirements.initialiseRRMModel();
		}

		if(logger.isDebugEnabled()) logger.debug("Executing SPARQL to find links ...");

		String linksSparql = buildLinksSparqlQuery(sourceUrlSubset, httpContext);
		if(sparqlLogger.isDebugEnabled()) {
			sparqlLogger.debug("\n" + linksSparql);
		}

		// Execute sparql to find Links to / from Artifacts
		QueryResults queryResults = executeSparql(linksSparql, httpContext);

		// No links for this page: the model is returned unchanged so that later pages can still
		// add to it.
		if (queryResults.getResults().size() == 0) {
			return model;
		}

		if(logger.isDebugEnabled()) logger.debug("Found " + queryResults.getResults().size() +
				" Links, executing JTS Batch GET to retrieve Links ...");

		// Build batch GET request (~N entries, N = number of Links found by SPARQL query)
		BatchRequestCommand batchLinkGetCmd = buildMultiGetCommandForAssociatedLinks(linksSet, 
				queryResults, httpContext);

		// Execute Batch and build link model in memory ...
		if (null != batchLinkGetCmd) {
			executeLinksBatchGet(model,batchLinkGetCmd,httpContext);
		}

		return model;
	}

	private void generateLinks(Model linksModel, Map<String, String> sourceToTargetArtifactMap, InternalHttpExecutionContext httpContext) throws Exception {

		// One RDF/XML payload is produced for each link that has at least one copied end. When the
		// list is empty, only the discovered-link backlink step runs below.
		ArrayList<byte[]> fixedUpLinkBytes = processLinks(linksModel,
				sourceToTargetArtifactMap);

		if (fixedUpLinkBytes.size() > 0) {
			// headers is filled but never passed to a request; the storage requests below take the
			// project context and configuration from StorageParams instead.
			Map<String, String> headers = new HashMap<String, String>();
			String projectContextUrl = httpContext.getProjectContext();
			if (null != projectContextUrl) {
				headers.put("net.galbenia.jfs.owning-context", projectContextUrl);
			}
			String vvcConfig = httpContext.getConfiguration();
			if (null != vvcConfig) {
				headers.put("vvc.configuration", vvcConfig);
			}

			if(logger.isDebugEnabled()) {
				logger.debug("Retrieved Links from source Artifacts and fixed up link ends, starting Link Copy ...");
			}

			int totalLinksToBeCreated = fixedUpLinkBytes.size();
			// Ceiling division in the same way as the artifact pages, for example 1200 links with
			// a batch size of 500 gives 3. All requests still go through in one bulk call below.
			int numPages = totalLinksToBeCreated / linkCreationBatchSize;
			numPages = (totalLinksToBeCreated % linkCreationBatchSize == 0) ? numPages
					: (numPages+1) ;

			List<IServiceRequest> multiRequests = new ArrayList<IServiceRequest>();
			// ensure link constraints are satisfied.
			LinkConstraintsUtil linkConstraintsUtil = LinkConstraintsUtil.getInstance();
			for (byte[] linkResourceBytes : fixedUpLinkBytes) {
				String location = RRCConstants.Service.Links.getServiceURI().getFrontingServiceUrl();
				
				Model model = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, StreamUtil.toStream(linkResourceBytes), location + "/placeholder");
	 			
	 			// get the subject/predicate/object values of the link
	 			// and skip the link if the link constraints do not allow it
                Resource linkResource = (Resource) model.listResourcesWithProperty(RDF.subject).next();
                String subjectResourceURI = RDFUtil.getValue(linkResource, RDF.subject);
                String predicateURL = RDFUtil.getValue(linkResource, RDF.predicate);
                String objectResourceURI = RDFUtil.getValue(linkResource, RDF.object);
                boolean linkAllowed = linkConstraintsUtil.getDoesInstanceSatisfyLinkConstraints(subjectResourceURI, predicateURL, objectResourceURI, httpContext.getRestParams());
                // A rejected link sets a flag that stays set for the life of this instance, and
                // the copy carries on. Callers read the flag through
                // isLinkErrorsDueLinkConstraints.
                if(!linkAllowed){
                	linkErrorsDueToLinkConstraints = true;
                	continue;
                }

				IServiceRequest isr = IStorageService.CREATE.create(
		 				new StorageParams()
		 				.setContentType(HttpContentTypes.RdfXml.getMimeType())
		 				.setModel(model)
		 				.setProjectContext(httpContext.getProjectContext())
		 				.setConfigurationUri(httpContext.getConfiguration())
		 				.setURI(location)
		 				.setPlaceholder(location + "/placeholder"));
	 			multiRequests.add(isr);
			}

			List<IServiceExchange> bulk = CoreServices.bulk(new CoreParams(), multiRequests);
			// Each response is fetched so that every bulk exchange has completed before the
			// backlink step starts. The status codes are not checked here.
			for(IServiceExchange x : bulk){
				x.getResponse();
			}
		}

		CLMResourceHandler handler = new CLMResourceHandler(httpContext);
		TimeCounter timer = (TimeCounter) CounterService.getInstance()
				.createCounter("ArtifactCopy", TimeCounter.class,
						"Module Links Copier - create backlinks [TOTAL]", "CLM Links", ICounter.Unit.Time);

		TimeCounter.Run clmLinks = timer.start();
		try {
			// Backlinks to remote resources are only made when links were copied. Discovered-link
			// backlinks are made in every case.
			if(fixedUpLinkBytes.size() > 0) {
				createOSLCLinksForNewTargets(sourceToTargetArtifactMap.values(), httpContext,handler);
			}
			createOSLCLinksForDiscoveredLinks(sourceToTargetArtifactMap, httpContext,handler);
		} finally {
			// The handler is disposed even if backlink creation throws, because it was started for
			// remote fetches and updates.
			handler.dispose();
			clmLinks.stop();
		}
	}

	public boolean isLinkErrorsDueLinkConstraints(){
		return linkErrorsDueToLinkConstraints;
	}


	private void createOSLCLinksForNewTargets(Collection<String> targetUris, InternalHttpExecutionContext httpContext,CLMResourceHandler handler)  throws Exception{
		if (targetUris == null || targetUris.size() == 0)
			return;

		TimeCounter indexing = (TimeCounter) CounterService.getInstance()
				.createCounter("ArtifactCopy", TimeCounter.class,
						"Module Links Copier - create backlinks", "Waiting for indexer", ICounter.Unit.Time);

		TimeCounter.Run idx = indexing.start();
		try {
			IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
			// The wait must finish before querying for CALM links, because the query goes through
			// the index and the newly created links would otherwise be missing.
			indexingHelper.waitForIndexing();
		} finally {
			idx.stop();
		}

		// The query params are copied from the request params so that the request's own params are
		// not changed by the OSLC query.
		RestParams queryParams = (RestParams) httpContext.getRestParams().init(new RestParams());

		for (String moduleArtifactUrl : targetUris) {
			TimeCounter timer = (TimeCounter) CounterService.getInstance()
					.createCounter("ArtifactCopy", TimeCounter.class,
							"Module Links Copier - create backlinks", "Query CLM Links", ICounter.Unit.Time);
			List<Result> calmLinksResults;
			TimeCounter.Run clmLinks = timer.start();
			try {
				QueryResults queryResults = OSLCUtil.queryForAllCALMLinks(moduleArtifactUrl,
						queryParams);
				calmLinksResults = queryResults.getResults();
			} finally {
				clmLinks.stop();
			}
			if (calmLinksResults.size() == 0)
				continue;

			Map<String, String> links = new HashMap<String, String>(calmLinksResults.size());

			for (Result oslcLink : calmLinksResults) {
				// If several links point at the same target, the last link type wins, because the
				// map is keyed by the target URI.
				links.put(oslcLink.getBindingByName("linkTarget").getUri(),
						oslcLink.getBindingByName("wellKnownLinkTypeUri").getUri());
			}
			handler.startGettingRemotes(links.keySet());
			handler.prepareLinkLabel(moduleArtifactUrl);
			boolean isModule = isModule(moduleArtifactUrl, httpContext);
			List<String> notAllowedLinks = new ArrayList<String>();
			for (String remoteUri : links.keySet()) {
				RemoteModel remoteModel = handler.get(remoteUri);
				// A remote that is not cached yet is loaded and then updated in this pass. If it
				// cannot be loaded at all, its local link is queued for deletion further down.
				if (remoteModel == null){
					remoteModel = handler.load(remoteUri);
					if(remoteModel == null){
						logger.info("Could not retrieve the remote resource " + remoteUri);
						notAllowedLinks.add(remoteUri);
						continue;
					}
				}

				Model remoteResource = remoteModel.getModel();
				Model updatedRemoteResource = OSLCUtil.injectBacklink(
						remoteResource, remoteUri, links.get(remoteUri), moduleArtifactUrl,
						handler.getLinkLabel(moduleArtifactUrl), isModule);
				remoteModel.setModel(updatedRemoteResource);
				handler.put(remoteUri, remoteModel);
				handler.startUpdatingRemote(remoteUri);
			}

			Collection<String> uris = handler.getUrisScheduledForUpdate();
			// Any update status other than 200, 201 or 204 aborts the whole copy with an
			// exception. Updates that have already been applied stay in place.
			for(String remoteUri : uris) {
				int httpCode = handler.checkUpdateStatus(remoteUri);
				if (httpCode != 200
						&& httpCode != 201
						&& httpCode != 204)
					throw new Exception(httpCode + ": Failed to update backlink for " + remoteUri);
			}
			// remove the links whose remote resource could not be retrieved
			if(notAllowedLinks != null && !notAllowedLinks.isEmpty()){
				List<IServiceRequest> removeLinksRequests = new ArrayList<>();
				// Every query result whose target could not be loaded is deleted, so all links to
				// that remote from this artifact go. The license is checked before each delete.
				for (Result oslcLink : calmLinksResults) {
					if(notAllowedLinks.contains(oslcLink.getBindingByName("linkTarget").getUri())){
						LinkParams linkParams = (LinkParams) queryParams.init(new LinkParams());
						String linkUri = oslcLink.getBindingByName("link").getUri();
						URIUtil.ParsedURI parsedUri = URIUtil.parse(linkUri);
						linkParams.setConceptUri(linkUri);
						linkParams.setURI(parsedUri);
						LicenseCheckUtil.checkLicense(queryParams, "com.ibm.rrs.clm.link.save");
						IServiceRequest serviceRequest = ILinksService.DELETE.create(linkParams);
						removeLinksRequests.add(serviceRequest);
					}

				}
				if(!removeLinksRequests.isEmpty()){
					CoreServices.bulk(queryParams, removeLinksRequests);
				}
			}
		}
	}

	/**
	 * For each source discovered link, generate backlink
	 * for target artifact
	 * @param sourceToTargetArtifactMap
	 * @param httpContext
	 * @throws Exception 
	 */
	private void createOSLCLinksForDiscoveredLinks( Map<String, String> sourceToTargetArtifactMap,
			InternalHttpExecutionContext httpContext,
			CLMResourceHandler handler) throws Exception {
		// Here the source URIs, which are the map keys, are iterated, not the targets. Each one is
		// paired with its copy through the map.
		Collection<String> targetUris =  sourceToTargetArtifactMap.keySet();

		if (targetUris == null || targetUris.size() == 0)
			return;
		List<String> allLinkTypes = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(httpContext.getProjectContext());
		// Discovered-link backlinks are only made when the project has opted in and has
		// unsupported link types to derive.
		if(allLinkTypes == null || allLinkTypes.size() == 0){
			return;
		}
		RestParams cacheParams = (RestParams) httpContext.getRestParams().init(new RestParams());

		for (String moduleArtifactUrl : targetUris) {
			TimeCounter timer = (TimeCounter) CounterService.getInstance()
					.createCounter("ArtifactCopy", TimeCounter.class,
							"Module Links Copier - create backlinks", "Query CLM Links", ICounter.Unit.Time);
			TimeCounter.Run clmLinks = timer.start();
			Map<String, String> links = new HashMap<String, String>();
			try {

				List<ClientLink> derivedLinks = ((ILinkQueryUtil) ServiceManager.getService(this, ILinkQueryUtil.class)).getDerivedLinks(moduleArtifactUrl, httpContext.getRestParams(),true , allLinkTypes);

				for (ClientLink link: derivedLinks) {
					if (link != null) {
						// Only the first source URL of each derived link is used. A link with no
						// link type or source URL is skipped.
						String sourceURL = (String) link.getSourceURLs().get(0);
						String wellKnownLinkTypeURL = link.getLinkTypeWellKnownUrl();
						if (wellKnownLinkTypeURL != null && sourceURL !=null) {
							links.put(sourceURL, wellKnownLinkTypeURL);
						}
					}
				}

			} finally {
				clmLinks.stop();
			}
			if (links.size()  == 0) {
				continue;
			}

			handler.startGettingRemotes(links.keySet());

			String sourceArtifactURL = sourceToTargetArtifactMap.get(moduleArtifactUrl);

			handler.prepareLinkLabel(sourceArtifactURL);

			boolean isModule = isModule(moduleArtifactUrl, httpContext);

			List<String> updadtedResources = new ArrayList<String>();
			for (String remoteUri : links.keySet()) {
				RemoteModel remoteModel = handler.get(remoteUri);
				// A remote that cannot be loaded is skipped here, so no backlink is made for it.
				if (remoteModel == null)
					remoteModel = handler.load(remoteUri);
				if (remoteModel == null) {
					logger.info("Could not retrieve the remote resource " + remoteUri);
					continue;
				}


				Model remoteResource = remoteModel.getModel();
				Model updatedRemoteResource = OSLCUtil.injectBacklink(
						remoteResource, remoteUri, links.get(remoteUri), sourceArtifactURL  ,
						handler.getLinkLabel(sourceArtifactURL), isModule);
				remoteModel.setModel(updatedRemoteResource);
				updadtedResources.add(remoteUri);
				handler.put(remoteUri  , remoteModel);
				handler.startUpdatingRemote(remoteUri);
			}

			Collection<String> uris = handler.getUrisScheduledForUpdate();
			for(String remoteUri : uris) {
				int httpCode = handler.checkUpdateStatus(remoteUri);
				if (httpCode != 200
						&& httpCode != 201 &&
						httpCode != 204) {
					logger.warn(httpCode +
							": Failed to create link from source to target for " + remoteUri);
					throw new Exception(httpCode + ": Failed to create link from source to target for " + remoteUri);
				} else {
					// The link cache is only updated for remotes changed in this pass. This
					// matters because the handler may still report URIs that were scheduled for
					// earlier artifacts.
					if(updadtedResources.contains(remoteUri)){
						((ILinkQueryUtil) ServiceManager.getService(ModuleLinksCopier.class, ILinkQueryUtil.class)).updateLinkCache(cacheParams, remoteUri, sourceArtifactURL, links.get(remoteUri), "create");
					}
				}
			}
		}
	}

	/**
	 * returns true if the artifact contains structure property
	 * @param moduleArtifactUrl
	 * @param httpContext
	 * @return true if it is a module
	 */
	private boolean isModule(String moduleArtifactUrl, InternalHttpExecutionContext httpContext) {
		StorageParams params = (StorageParams) httpContext.getRestParams().init(new StorageParams());
		params.setURI(moduleArtifactUrl);
		Statement structure = null;
		IServiceResponse resp = IStorageService.RETRIEVE.create(params).execute();
		// A null response counts as not a module. Any artifact that has the structure property is
		// treated as a module.
		if (resp != null) {
			Model model = (Model) resp.getAdapter(Model.class);
			Resource root = model.getResource(moduleArtifactUrl);
			structure = root.getProperty(RRMModules.structure);
		}
		if (structure != null) {
			return true;
		}
		return false;
	}

	/**
	 * Process the Links of interest to generate the payload for the POST request
	 * to create the copied link(s).
	 * 
	 * @param linksModel - All links which require copying
	 * @param sourceToTargetArtifactMap
	 * @return
	 */
	private ArrayList<byte[]> processLinks(Model linksModel,
			Map<String, String> sourceToTargetArtifactMap) {
		ArrayList<byte[]> fixedUpLinkStreams = new ArrayList<byte[]>();

		ResIterator linkResources = linksModel.listResourcesWithProperty(RDF.type,RRS30.linkClass);

		while(linkResources.hasNext() ) {
			Resource linkResource = linkResources.nextResource();

			// getRequiredProperty throws if a link has no subject or no object, so one such link
			// stops processing of the whole model.
			Statement linkSubjectStmt = linkResource.getRequiredProperty(RDF.subject);
			Statement linkObjectStmt = linkResource.getRequiredProperty(RDF.object);

			String oldSubjectUrl = linkSubjectStmt.getResource().getURI();
			String oldObjectUrl = linkObjectStmt.getResource().getURI();

			String newSubjectUrl = sourceToTargetArtifactMap.get(oldSubjectUrl);
			String newObjectUrl = sourceToTargetArtifactMap.get(oldObjectUrl);

			// A link with only one copied end keeps its other end on the original artifact. A link
			// with both ends copied points at the two copies.
			boolean subjectIsCopied = (newSubjectUrl == null) ? false : true;
			boolean objectIsCopied = (newObjectUrl == null) ? false : true;

			// If neither the subject nor object of the link are in our
			// previously copied set of Artifacts, skip this link.
			if (!subjectIsCopied && !objectIsCopied) {
				continue;
			}

			// Point the copied link ends at the newly copied Artifacts

			if (subjectIsCopied) {
				// The statements are changed in place in the shared links model. The closure taken
				// next therefore already holds the new ends.
				linkSubjectStmt.changeObject(linksModel.createResource(newSubjectUrl));
			}

			if (objectIsCopied) {
				linkObjectStmt.changeObject(linksModel.createResource(newObjectUrl));
			}

			// Only what can be reached from this link resource is serialised, so each payload
			// carries a single link.
			Model m = ResourceUtils.reachableClosure(linkResource);

			PrefixMapping rrs30PrefixMapping = m.setNsPrefix(XmlNamespaces.RRS30.getPrefix(), XmlNamespaces.RRS30.getURL());
			// The Dc prefix is bound to the DcTerms URL. The setNsPrefixes calls below pass back
			// the mapping m itself, which is returned by setNsPrefix.
			PrefixMapping dcTermsPrefixMapping = m.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());

			m.setNsPrefixes(rrs30PrefixMapping);
			m.setNsPrefixes(dcTermsPrefixMapping);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The link URI is used as the base, so that references to the link itself can be
			// written relative to it.
			m.write(bos, "RDF/XML-ABBREV", linkResource.getURI());
			byte[] linkBytes = bos.toByteArray();

			fixedUpLinkStreams.add(linkBytes);
		}

		return fixedUpLinkStreams; 
	}

	/**
	 * Execute the ad'hoc Links batch GET request to retrieve the subset of links to be copied
	 * (as per the SPARQL query) from the RRS to form a RDF model of Links in memory for processing
	 * 
	 * @param model - the model the retrieved links are read into
	 * @param batchCmd - the batch GET command
	 * @param httpContext - provides context for making the internal request
	 */
	private void executeLinksBatchGet(Model model, BatchRequestCommand batchCmd, IDoNothingInterface httpContext) 
			throws Exception, IOException  {

		// Execute the batch GET request
		ICommandRunnerService commandRunner = (ICommandRunnerService)Activator.getInstance().getService(ICommandRunnerService.class);

		commandRunner.runCommand(batchCmd);

		// Now we load up the successfully retrieved links
		// into the model for processing.

		List<IBatchableCommand> executedCommands = batchCmd.getCommands();
		for(int i = 0; i < executedCommands.size() ; i++) {
			IBatchableCommand getLinkCmd = executedCommands.get(i);

			HttpResponse batchedLinkGETResponse = getLinkCmd.getContext().getResponse();
			int batchedArtifactGETStatus = batchedLinkGETResponse.getStatusLine().getStatusCode();

			// Links whose GET did not return 200 are skipped silently and are not copied.
			if (200 == batchedArtifactGETStatus) {
				String linkUri = RequestUtils.getBaseUri(getLinkCmd.getContext().getRequest().getRequestLine().getUri(), false);
				// The request URI, without its query, is used as the base. This keeps relative
				// URIs in the body resolving to the link that was fetched.
				model.read(batchedLinkGETResponse.getEntity().getContent(), linkUri);
			}
		}
	}

	/**
	 * Build the Batch GET command of ad'hoc links to retrieve from RRS.
	 * 
	 * 
	 * @param linksSet - all links already requested, updated with new links.
	 * @param queryResults - the links found by the SPARQL query
	 * @param httpContext - The target context for the copied links.
	 * @return the batch command, or null if there is no new link to retrieve
	 * @throws Exception
	 */
	private BatchRequestCommand buildMultiGetCommandForAssociatedLinks(HashSet<String> linksSet, 
			QueryResults queryResults, 
			InternalHttpExecutionContext httpContext) throws Exception {
		int numCommands = 0;
		List<Result> resultList = queryResults.getResults();
		List<MultiRequestInfo> multiRequests = new ArrayList<MultiRequestInfo>();
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		
		// Build batch GET request (~N entries, N = number of Links found by SPARQL query)
		for(int i = 0; i < resultList.size(); i++) {
			Result qResult = resultList.get(i);
			String linkUrl = qResult.getBindingByName("uri").getUri();
			
			// Make sure we don't add the link twice as we may get backlinks for the same link
			if(!linksSet.contains(linkUrl)) {
				// CALM links are left out of linksSet when excluded. If the same link shows up
				// again, it is tested and skipped once more.
				if (!isIncludeCALMLinks()) {
					Binding binding = qResult.getBindingByName("ltype");
					if(binding != null && binding.getLiteral() != null) {
						String linkType = binding.getLiteral().getContent();
						if (linkType != null && linkType.equalsIgnoreCase("CALM"))
							continue;
					}
				}
		
				linksSet.add(linkUrl);

				// Try GET version if versioned
				String versionUrl = versionRequestUtils.getVersionUri(httpContext.getRestParams(), linkUrl);
				// A link with no version URI is fetched at its own URL.
				if (null == versionUrl) {
					versionUrl = linkUrl;
				}

				MultiRequestInfo multiRequest = new MultiRequestInfo(versionUrl, HttpConstants.HttpMethod.GET.name());
				multiRequests.add(multiRequest);
				numCommands++;
			}
		}

		// Returning null tells the caller to skip the batch GET when every link found was either
		// already requested or excluded.
		if (numCommands == 0) {
			return null;
		}

		// Build the overall batch request command
		BatchRequestCommand batchCmd = (BatchRequestCommand)BatchRequestCommand.create(httpContext);

		IInternalExecutionService internalExecutionService = (IInternalExecutionService)Activator.getInstance().getService(IInternalExecutionService.class);

		for (MultiRequestInfo requestInfo : multiRequests) {

			HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			String revisionUrl = requestInfo.getLocation();

			// Create the individual response context/request per batched request/command
			InternalHttpExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
					RRCConstants.Service.Links, revisionUrl, additionalHeaders,
					internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest()),
					httpContext.getConfiguration());

			IBatchableCommand getRequestCmd = (IBatchableCommand) RRSGetRequest.create(commandContext);
			// Add the individual GET request into the overall batch request
			batchCmd.addCommand(getRequestCmd);
		}

		return batchCmd;
	}

	/**
	 * Execute the SPARQL to retrieve the URIs of the subset of links to copy.
	 * 
	 * Query issues a local direct call to the internal query service and executes the query. Returns a QueryResult to be processed.
	 * 
	 * @param queryString - the SPARQL query string to be executed
	 * @return
	 */
	private QueryResults executeSparql(String queryString, InternalHttpExecutionContext httpContext) throws Exception {
		String projectUri = httpContext.getProjectContext();
		HashMap<String, String[]> params = new HashMap<String, String[]>();
		// The query is limited to the current project context.
		params.put("context", new String[] { projectUri });

		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, httpContext, params, true, false);

		return queryResults;
	}

	/**
	 * Builds the sparql query to get all the links whose source OR target uri is in the set identified as been copied
	 *  
	 * @param sourceUrls the list of artifacts to be used to select links against
	 * @param httpContext execution context to get the project context 
	 * @return sparql query string
	 */
	private String buildLinksSparqlQuery(List<String> sourceUrls, InternalHttpExecutionContext httpContext) {
		String resourceCtxUrl = httpContext.getProjectContext();

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryBuilder.append("PREFIX jfs:<http://galbenia.net/xmlns/foundation/1.0/>\n");
		queryBuilder.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n");
		queryBuilder.append("PREFIX dcterms:<http://purl.org/dc/terms/>\n");
		queryBuilder.append("\n");

		// it is weird but we need the ?version binding as we need to narrow results to those in the selected project context
		queryBuilder.append("SELECT ?uri ?subject ?object ?ltype \n");
		queryBuilder.append("WHERE {\n");
		queryBuilder.append("\t {\n");
		queryBuilder.append("\t\t GRAPH ?g {\n");
		queryBuilder.append("\t\t\t ?uri rdf:subject ?subject . \n");
		queryBuilder.append("\t\t\t ?uri rdf:type <" + RRS30.linkClass.getURI() + "> .\n");
		// The version joins let only graphs stored in the current project context match.
		queryBuilder.append("\t\t\t  ?version jfs:resourceLocation ?g .\n");
		queryBuilder.append("\t\t\t  ?version jfs:resourceContext <" + resourceCtxUrl + "> .\n");
		queryBuilder.append("\t\t\t ?uri rdf:predicate ?linkType .\n");
		// ltype is optional, so links whose predicate has no dcterms:type are still returned, with
		// ltype left unbound.
		queryBuilder.append("\t\t\t OPTIONAL { ?linkType dcterms:type ?ltype } \n");
		queryBuilder.append("\t\t }\n");
		queryBuilder.append("\t FILTER (\n");
		// The size of the filter grows with the page size, with one comparison per source URL. The
		// list is never empty, because copyLinks only calls this method after adding a URL.
		for (int i = 0; i < sourceUrls.size(); i++) {
			queryBuilder.append("\t\t" + ( (i > 0) ? "||" : ""));
			queryBuilder.append(" ?subject = <" + sourceUrls.get(i) + ">\n");
		}
		queryBuilder.append("\t ) .");
		queryBuilder.append("\t }\n");
		// The union matches links where a copied artifact is the subject or the object, so links
		// both into and out of the copied set are found.
		queryBuilder.append("\t UNION\n");
		queryBuilder.append("\t {\n");
		queryBuilder.append("\t\t GRAPH ?g {\n");
		queryBuilder.append("\t\t\t ?uri rdf:object ?object . \n");
		queryBuilder.append("\t\t\t ?uri rdf:type <" + RRS30.linkClass.getURI() + "> .\n");
		queryBuilder.append("\t\t\t  ?version jfs:resourceLocation ?g .\n");
		queryBuilder.append("\t\t\t  ?version jfs:resourceContext <" + resourceCtxUrl + "> .\n");
		queryBuilder.append("\t\t }\n");
		queryBuilder.append("\t FILTER (\n");

		for (int i = 0; i < sourceUrls.size(); i++) {
			queryBuilder.append("\t\t" + ((i > 0) ? "||" : ""));
			queryBuilder.append(" ?object = <" + sourceUrls.get(i) + ">\n");
		}
		queryBuilder.append("\t ) .");
		queryBuilder.append("\t }\n");
		queryBuilder.append("}");

		return queryBuilder.toString();
	}
}
