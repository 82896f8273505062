package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PublishResourceHandler;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.common.utils.DateUtils;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides support for the Publish APIs.
 */
public class LegacyPublishService {


	/**
	 * Passed to bulkDescribe outside ETL mode, so describes are not limited to a single project.
	 */
	static final String NULL_PROJECT = null;

	/**
	 * Builds one page of the publish feed as a ds:dataSource document. Artifact URIs are either
	 * the ones supplied or, when none are given, queried by request scope. Each artifact is
	 * harvested and transformed, and deleted-data items are appended for ETL delta loads.
	 */
	protected Document runPublish(InternalHttpExecutionContext context, ReportingTracer tracer, PubResourceContext pubResourceContext, URLDisector disector, final String lowercasePath, boolean buildBundleDescribes, String pubResourceType, final String[] requestURIs, String[] pResourceList, boolean shouldGetViaChangeLog) throws IOException, InstantiationException, IllegalAccessException,
			BadConfigurationException, Exception, ParserConfigurationException {
		final String processStr = "Process request";
		tracer.logStart(1, processStr);
		
		String sMethod = Tracer.getSource(this, "runPublish");
		tracer.call(sMethod, context);
		long t1 = System.currentTimeMillis();

		DataPager dataPager = new DataPager(pubResourceContext);
		RequestScope scope = pubResourceContext.getRequestScope();
		
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		boolean hasErrors = false;
		int artifactCount = 0;

		// Paging is applied to caller-supplied URIs first. A null result sends the request down
		// the scope-based query path below.
		pResourceList = dataPager.getPagedUriList(pResourceList);

		Document document = PublishServiceUtil.loadDOMInputStream(null);
		Element element = document.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
		element.setPrefix("ds");

		PublishServiceUtil.decorateVersion(element);

		if (pubResourceContext.isAllResources() && buildBundleDescribes && pubResourceContext.shouldBuildLinksCache()) {
			final String str = "Building the links cache";
			tracer.logStart(2, str);
			pubResourceContext.getLinkResults("http://DEFAULT.GC"); // harvest
																	// links
																	// first
			tracer.logStop(str);
		}

		/*
		 * (1) building use case ##1: no artifact URIs provided It is possible
		 * that the user did not provide any artifact URIs. We will get those
		 * URIs for him according to the request scoping (e.g. return everything
		 * across all projects, everything for a specific project, etc.)
		 */
		if (pResourceList == null) {
			
			// A single instant is taken so that the indexer wait and the query's upper bound ("up
			// to almostNow") agree. Data changed after it is left for a later request.
			long halfSecondsAgoMilli = System.currentTimeMillis();
			String almostNow = DateUtils.formatTimeRFC3339(new Date(halfSecondsAgoMilli));

			if (!dataPager.requestIsAboutDeletedData()) {
				if (scope.isProjectKnown()) {
					if (pubResourceContext.shouldReturnDataForProject(scope.getProjectURL())) {
						if(shouldIQueryForModifiedData(pubResourceContext, dataPager)) {
							pubResourceContext.waitForIndexer(tracer, new Timestamp(halfSecondsAgoMilli));
							String query = null;
							if (pubResourceContext.isEtlMode()) {
								tracer.debug(new StringBuilder("ETL Query runs up to ").append(almostNow).append(" for ")
										.append(pubResourceContext.getRequestScope().getRequest().getRequestLine().getUri()).toString());
								query = getPagedETLResourcesSparqlQuery(pubResourceContext, almostNow);
							} else {
								if (shouldGetViaChangeLog) {
									query = getURItoAllResources(pubResourceContext, disector.getResourceName().toLowerCase(), requestURIs);
								} else {
									tracer.debug(new StringBuilder("Query runs up to ").append(almostNow).append(" for ")
											.append(pubResourceContext.getRequestScope().getRequest().getRequestLine().getUri()).toString());
									query = getPagedResourcesSparqlQuery(pubResourceContext, almostNow);
								}
							}
							final String str = "Querying for artifacts";
							tracer.logStart(2, str);
							pResourceList = getPagedResources(query, pubResourceContext, dataPager, scope.getProjectURL());						
							tracer.logStop(str);
						}
					} else {
						// The project is excluded from this request, so no artifacts are produced.
						pResourceList = null;
					}
				} else {
					String query = getURItoAllResources(pubResourceContext, disector.getResourceName().toLowerCase(), requestURIs);
					pResourceList = getPagedResources(query, pubResourceContext, dataPager, scope.getProjectURL());
				}				
				
			} else {
				if(dataPager.thisIsProjectDeletedLinksPage()) {
					pubResourceContext.waitForIndexer(tracer, new Timestamp(System.currentTimeMillis()));
					List<String> projectsToQuery = new ArrayList<String>();
					Map<String, Document> deletedLinkFeeds = createFeeds(pubResourceContext, request, disector, dataPager, projectsToQuery);
	
					if (deletedLinkFeeds.containsKey(scope.getProjectURL())) {
						Document deletedLinks = deletedLinkFeeds.get(scope.getProjectURL());
						pResourceList = getDeletedLinkFeedItems(pubResourceContext, deletedLinks, dataPager);
					}
				} else {
					// Deleted-data pages other than the project deleted-links page carry no
					// artifacts here. The deletes themselves are added after transformation.
					pResourceList = null;
				}
			}

		}

		document.appendChild(element);
		PubElement dataSourcePubElement = new PubElement(element, document);

		/*
		 * (2) harvesting is taking place
		 * (2.1) harvest resources and additional artifacts
		 * (2.2) retrieve derived links
		 */
		PubResources pubResources = new PubResources();
		PubResourceBase pubResourceBase=null;
		if (pResourceList != null) {

			// When the links cache is not prebuilt, link info is fetched for just this page's
			// URIs.
			if(!pubResourceContext.shouldBuildLinksCache()) {
				pubResourceContext.startGettingLinkInfo(pResourceList);
			}
			
			tracer.debug("Describing resources...");		
			String desStr = "Bulk describe"; //$NON-NLS-1$
			tracer.logStart(2, desStr);
			// In ETL mode describes are restricted to the scoped project.
			pubResourceContext.bulkDescribe(Arrays.asList(pResourceList), (pubResourceContext.isEtlMode() ? pubResourceContext.getRequestScope().getProjectURL() : NULL_PROJECT));
			tracer.logStop(desStr);

			pubResourceContext.startHarvesting(pResourceList);

			boolean isContentMode = !((lowercasePath.contains("/publish/resources")) || (lowercasePath.contains("/publish/collections")));
			
			PublishResourceHandler handler = null;
			try{
			// Reviews and revisions are fetched directly, so no resource handler is created for
			// them. Only the generic branch below calls handler.load.
			if(!((lowercasePath.contains("/publish/reviews")) || (lowercasePath.contains("/publish/revisions")))){
			handler = new PublishResourceHandler(pubResourceContext, isContentMode);
			handler.startGettingResources(Arrays.asList(pResourceList));
			
			}
			


			if (pubResourceContext.isNonEtlMode() && !pubResourceContext.isNoLinksMode()) {
				String str = "Gather additional resources"; //$NON-NLS-1$
				tracer.logStart(2, str);
								
				final StringBuilder requestBuf = new StringBuilder();
				// Produces a comma-separated list of front-side resource URLs. For ids a and b it
				// gives "<front>/resources/a,<front>/resources/b", which is sent as a single
				// derived-links query.
				for (int i = 0; i < pResourceList.length; i++) {
					if (i != 0) {
						requestBuf.append(","); //$NON-NLS-1$
					}
					// Bound-artifact lookup only runs when more than one describe is held and the
					// id is non-empty. It harvests the bound artifact's slug alongside this
					// resource.
					if(pubResourceContext.getdescribeInfoMap().size() > 1 && pResourceList[i] != null && !pResourceList[i].contentEquals("")){
						Document doc = pubResourceContext.load(pResourceList[i]);
						String xPath = "/rdf:RDF/rm:Artifact/rm:boundArtifact";
						NodeList list = PublishServiceUtil.xPathQuery(doc, xPath);
						if(list != null && list.getLength() > 0){
							// Takes the value of the first attribute of the first rm:boundArtifact
							// node.
							String boundArtifact = list.item(0).getAttributes().item(0).getNodeValue();
							String uid = PublishServiceUtil.getSlug(boundArtifact);
							pubResourceContext.coreHarvesting(uid, pResourceList[i]);
						} 
					}
					final String resourceUrl = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/resources/").append(pResourceList[i]).toString(); //$NON-NLS-1$
					requestBuf.append(resourceUrl);
				}
				tracer.logStop(str);

				final String str2 = "Retrieve derived links"; //$NON-NLS-1$
				tracer.logStart(2, str2);

				try {
					List<String> linkTypesToAsk = OSLCLinkType.getAllOSLCLinkTypesValues();
					RestParams params = context.getRestParams();
					
					
					List<ClientLink> links = ((ILinkQueryUtil) ServiceManager.getService(this, ILinkQueryUtil.class)).getDerivedLinks(requestBuf.toString(), params, true, linkTypesToAsk);
					if (links != null) {
						for (ClientLink link : links) {
							List<String> targets = link.getTargetURLs();
							for (String target : targets) {
								// Only targets under this server's /resources/ prefix are kept.
								// They are indexed by slug, and several links to the same target
								// accumulate in one list.
								if (target.startsWith(new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/resources/").toString())) { //$NON-NLS-1$
									String id = PublishServiceUtil.getSlug(target);
									List<ClientLink> linkarr = (List<ClientLink>) pubResourceContext.getDerivedLinksMap().get(id);
									if (linkarr == null) {
										LinkedList<ClientLink> newList = new LinkedList<ClientLink>();
										newList.add(link);
										pubResourceContext.getDerivedLinksMap().put(id, newList);
									}else{
										linkarr.add(link);	
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure here is logged and publishing continues without derived links.
					PublishService.logger.warn(e.getMessage(),e);
				}finally{
					tracer.logStop(str2);
				}
			}
			/*
			 * (3) Iterate over collected resources and create XML
			 */
			tracer.debug("Filtering out any problematic artifacts");
			// Exclusions are applied after harvesting and link gathering, so only the transform
			// loop skips them.
			pResourceList = pubResourceContext.filterOutExclusions(pResourceList);				
			final String str = "Transform artifacts";
			tracer.logStart(2, str);

			for (String resourceId : pResourceList) {

				try {
					// ////////////////////////////////////////////////////////////////
					// (3.1) Create structure holding one resource
					// ////////////////////////////////////////////////////////////////					
					Document TempDoc = PublishServiceUtil.loadDOMInputStream(null);
					Element resourceOutputElement = TempDoc.createElement("resources");
					TempDoc.appendChild(resourceOutputElement);

					if (lowercasePath.contains("/publish/reviews")) {

						Document doc = getReview(pubResourceContext, resourceId);
						if (doc != null) {
							PublishServiceUtil.appendNode(resourceOutputElement, doc);
						}

					} else if (lowercasePath.contains("/publish/revisions")) {
						Document doc = getResourceRevisions(pubResourceContext, resourceId);
						if (doc != null) {
							PublishServiceUtil.appendNode(resourceOutputElement, doc);
						}
					} else {
						tracer.debug(String.format("Getting resource %s", resourceId));
						Document resourceDoc = null;
						try{
							resourceDoc = handler.load(resourceId);
						}catch (Exception e){
							DescribeInfo dinfo = pubResourceContext.getDescribeInfo(resourceId);
							PublishFilter.logFilteredResource(dinfo, e);
						}

						if (resourceDoc == null) {
							// Artifacts that failed to load are skipped without counting as errors
							// or towards totalCount.
							continue;
						}else{
							tracer.debug(String.format("Resource %s not null", resourceId));
						}
						if(lowercasePath.contains("/publish/screenflows")){
						
						PubElement uiSketches = new PubElement("uiSketches");
						Document content = PublishServiceUtil.getContentFromDocSrc(resourceDoc,  ""); 
						
						NodeList sketchList = PublishServiceUtil.xPathQuery(content, "/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
						
						ReportingConfiguration configuration = pubResourceContext.getConfiguration();
						for(int j = 0; j < sketchList.getLength(); j++) {
							Document sketchDoc = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL()+"/publish/uiSketches?resourceURI="+PublishServiceUtil.getNodeAttributeValue(sketchList.item(j), "path"), configuration);
							if(sketchDoc != null){
								PubElement uiSketch = uiSketches.addPubElement("sketch", null);
								uiSketch.addAttribute("id", PublishServiceUtil.getNodeAttributeValue(sketchList.item(j), "path"));
								uiSketch.addAttribute("description", PublishServiceUtil.getNodeValue(sketchDoc, "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='description']/text()"));
								NodeList contentList = PublishServiceUtil.xPathQuery(sketchDoc, "//ds:aggregatedContent");
								for (int k = 0; k < contentList.getLength(); k++){
									PublishServiceUtil.appendNode(uiSketch.getElement(), contentList.item(k));
								}
							}
						}
						PublishServiceUtil.appendNode(resourceDoc.getFirstChild(), uiSketches.getDocument());
						}else if(lowercasePath.contains("/publish/storyboards")){
							PubElement uiSketches = new PubElement("uiSketches");
							Document content = PublishServiceUtil.getContentFromDocSrc(resourceDoc,  ""); 
							
							NodeList frameList = PublishServiceUtil.xPathQuery(content, "/*[local-name()='Document']/*[local-name()='frame']");
							if(frameList != null){
							int numberOfFrames = frameList.getLength();
							PubElement frameCount = new PubElement("numberOfFrames");
							// Counts every frame found, including ones that yield no sketch.
							frameCount.setText(""+numberOfFrames);
							for(int j = 0; j < frameList.getLength(); j++) {
								Node frame = frameList.item(j);
								String master = PublishServiceUtil.getNodeAttributeValue(frame, "master");								
								if(!"".equals(master)) {
									// Drops everything from '#' on. For example "abc#f1" gives
									// "abc", while "#f1" gives "", meaning the master frame is in
									// this same document.
									String masterID=master.replaceFirst("#.*", "");
									List<Node> baseFrames = new LinkedList<Node>();
									boolean isStandalone= false;
									// Follows a chain of masters inside this same document. A
									// master such as "#f2" has an empty document part, so its key
									// is looked up among the frames. The walk stops at a frame
									// with no master, at a missing key, or when the chain leaves
									// the document, which makes masterID non-empty. baseFrames
									// ends up nearest-first.
									while("".equals(masterID))  {
											String masterFrame = master.substring(master.indexOf('#') + 1);
										boolean found = false;
										for(int k = 0; k < frameList.getLength(); k++) {
										Node baseFrame = frameList.item(k);
										String key = PublishServiceUtil.getNodeAttributeValue(baseFrame, "key");
										if(!masterFrame.equals(key)) {
											continue;
										}
										found = true;
										baseFrames.add(baseFrame);
										String baseMaster = PublishServiceUtil.getNodeAttributeValue(baseFrame, "master");
										if("".equals(baseMaster)) {
											isStandalone = true; //we found a standalone frame. We can stop the search
										} else {
											masterID = baseMaster.replaceFirst("#.*", "");
											if("".equals(masterID)) {
												master = baseMaster; //we make the next iteration
											}
										}
										break;
										}
										if(isStandalone || !found) { //we found a standalone or the base frame is missing
											break;
										}
									}
									if(!masterID.equals("")) {
									ReportingConfiguration configuration = pubResourceContext.getConfiguration();	
									Document sketchDoc = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL()+"/publish/uiSketches?resourceURI="+masterID, configuration);
									if(sketchDoc != null){
										PubElement uiSketch = uiSketches.addPubElement("sketch", null);
										uiSketch.addAttribute("id", masterID);
										uiSketch.addAttribute("framekey",PublishServiceUtil.getNodeAttributeValue(frame, "key"));
										// Order matters here. The frame's own primary is applied
										// first, then each base frame's primary and changes, and
										// the frame's own changes last, so they overlay what it
										// inherits.
										updateDocumentWithFramePrimary(frame, sketchDoc);
										for(Node baseFrame : baseFrames) {
											updateDocumentWithFramePrimary(baseFrame, sketchDoc);
											updateDocumentWithFrameChanges(baseFrame, sketchDoc);
										}	
										updateDocumentWithFrameChanges(frame, sketchDoc);
										NodeList contentList = PublishServiceUtil.xPathQuery(sketchDoc, "//ds:aggregatedContent");
										for (int k = 0; k < contentList.getLength(); k++){
											PublishServiceUtil.appendNode(uiSketch.getElement(), contentList.item(k));
										}
										} 
									} else {
										// The master chain ended inside the document at a
										// standalone frame. The inherited primaries are copied
										// into the frame itself instead of loading a sketch.
										if(isStandalone) {
									for(Node baseFrame : baseFrames) {
										updateFrameWithBaseFramePrimary(baseFrame, frame);
										}	
										}
									}
								} else {
									// A frame without a master has its reused parts expanded
									// directly, starting with an empty visited set.
									expandReusedParts(new HashSet<>(), pubResourceContext, frame);								
								}
								}
								PublishServiceUtil.appendNode(resourceDoc.getFirstChild(), uiSketches.getDocument());
								PublishServiceUtil.appendNode(resourceDoc.getFirstChild(), frameCount.getDocument());
								}
						}

						
						PublishServiceUtil.appendNode(resourceOutputElement, resourceDoc);
						
					}
												
						// ////////////////////////////////////////////////////////////////
						// (3.2) Transform into XML
						// ////////////////////////////////////////////////////////////////	
 
						// stays true for .../resources and when no transformer
						// is found for the resource type
						boolean resourceOnly = true;
						// Matches only a path ending in /publish/resources. That path keeps
						// resourceOnly true and uses the shared PubResources instance.
						if (lowercasePath.matches(".*/publish/resources")) {
							pubResourceBase = pubResources;
						} else {
							try {
								PubType pubType = PubType.retrieveType(pubResourceType);
								// The transformer class name comes from the type's plural,
								// capitalised. For example a plural of "artifacts" gives
								// "...internal.PubArtifacts".
								String className = new StringBuilder().append("com.ibm.rdm.fronting.server.rrs.publish.internal.Pub").append(pubType.plural.substring(0, 1).toUpperCase()).append(pubType.plural.substring(1)).toString();
								pubResourceBase = (PubResourceBase) PubTransformerClassLoader.getTransformer(className);
								resourceOnly = false;
							} catch (IllegalArgumentException iae) {
								tracer.warn(iae.getMessage());
								PublishService.logger.error(iae.getMessage(), iae);
								this.badRequest(request, response, iae.getMessage());
							}
						}
						
						// pubResourceBase holds over from the previous iteration. The last one
						// assigned is also used for sorting below.
						pubResourceBase.transform(TempDoc, pubResourceContext, dataSourcePubElement, resourceOnly);
						
						// Counted only after a successful transform.
						artifactCount++;
				} catch (Exception e) {
					tracer.warn(e.getMessage());
					PublishService.logger.error(String.format("Artifact %s failed to load", resourceId));
					PublishService.logger.error(ExceptionUtils.getStackTrace(e));
					hasErrors = true;
				}
			}
			tracer.debug("Sorting loaded resources");
			if (pubResourceBase != null) {
				pubResourceBase.doSort(dataSourcePubElement);
			}
			tracer.logStop(str);
		}finally{
			// Released in finally so the handler is disposed even when harvesting or transforming
			// throws.
			if(handler!=null){
				handler.dispose();
			}
		}
		
		}

		// Set to the number of artifacts transformed on this page, not to the total across pages.
		element.setAttributeNS("http://www.ibm.com/xmlns/rrm/1.0/", "rrm:totalCount", "" + artifactCount);
		PublishServiceUtil.decorateVersion(element);

		boolean deletedData = dataPager.requestIsAboutDeletedData();
		tracer.debug(new StringBuilder("Should add deletes? ").append(deletedData).toString(), deletedData);
		// Deletes are only reported for ETL delta requests. Full loads skip them.
		if (pubResourceContext.isEtlMode() && deletedData && !pubResourceContext.isFullLoad()) {
			// With no artifacts transformed, the namespaces used by the delete items are declared
			// on the root explicitly.
			if (pResourceList == null) {

				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RRM.getTagName(), PubResourceBase.PubResourceXmlNs.RRM.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getTagName(), PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.History.getTagName(), PubResourceBase.PubResourceXmlNs.History.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RDF.getTagName(), PubResourceBase.PubResourceXmlNs.RDF.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.H.getTagName(), PubResourceBase.PubResourceXmlNs.H.getNamespaceUri());
			}

			Map<String, Document> deletedLinkFeeds = createFeeds(pubResourceContext, request, disector, dataPager);
			tracer.debug("Processing deleted feeds");
			MutableBoolean hasDeletedLinks = new MutableBoolean(false);
			// The returned document is replaced by the one that carries the feed items.
			document = addFeedsItems(pubResourceContext, deletedLinkFeeds, dataSourcePubElement, hasDeletedLinks).getDocument();
			// Records whether deleted links were found, which the pager uses when it builds the
			// next-page URL.
			dataPager.setProjectHasDeletedLinks(hasDeletedLinks.booleanValue());

		}

		// Fails only when every attempted artifact errored. An empty page without errors is
		// returned normally.
		if (hasErrors && artifactCount == 0) {
			final String err = RRSNLS.getNLS(PublishMessages.class).NoArtifactsReturnedBecauseOfErrors;
			throw new RRSException(err);
		}
		

		// A next-page link is only added when the pager reports more data.
		String nextURL = dataPager.getTheNextPageURLifAny();
		if (nextURL != null) {
			PublishService.logger.info(new StringBuilder().append("Next page at: ").append(nextURL).toString());
			element.setAttribute("href", nextURL);
			element.setAttribute("rel", "next");
			
		}
		
		
		// The Link header is echoed only for an XML-compatible Accept and a valid Link parameter.
		if( !CharUtil.isNullOrBlank(PublishServiceUtil.validateContentType(context.getRestParams().getAccept(), HttpContentTypes.ApplicationXml.getMimeType())) && PublishServiceUtil.isValidLinkHeader(context.getRestParams())) {
			response.setHeader("Link", context.getRestParams().getLink());			
		}	
		tracer.debug(new StringBuilder().append("Ouput generated in ").append(System.currentTimeMillis() - t1).append(" ms").toString());
		tracer.endCall(sMethod);
		tracer.logStop(processStr);
		return document;
	}

	
}
