package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	public void doGet(IInternalHttpServiceExecutionContext context)
			throws Exception {

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		String uri = URLDecoder.decode(request.getRequestLine().getUri(),
				"UTF-8");

		PublishService.logger.debug("GET: " + uri);
		PublishService.logger.debug(" -> Decoded: " + uri);

		boolean primaryArtifact = true;
		// An Accept header that is present but empty is given "*", so later content negotiation
		// always has a value to match against.
		if (request.getHeaders("Accept") != null
				&& request.getHeaders("Accept").length == 0) {
			request.addHeader("Accept", "*");
		}
		
		PubResourceContext pubResourceContext = new PubResourceContext(context);

		URLDisector urlDisector = new URLDisector(request);

		String path = urlDisector.getPath();
		String pathLowercase = path.toLowerCase();
		String query = urlDisector.getQuery();
		boolean isDynamicSchemaRequest = (urlDisector
				.getFirstValue("metadata") != null);

		String etlModifiedSince = urlDisector.getFirstValue("modifiedSince", "");
		etlModifiedSince = PubUtils.getInstance().convertDateToUTC(etlModifiedSince);
		
		String linksOnly = urlDisector.getFirstValue("linksonly");
		String noLinks = urlDisector.getFirstValue("nolinks");
		boolean isEtlMode = (etlModifiedSince != null && !"".equals(etlModifiedSince.trim())); 
		pubResourceContext.setEtlMode(isEtlMode);
		pubResourceContext.setLinksOnlyMode(linksOnly != null && !"".equals(linksOnly.trim()));
		pubResourceContext.setNoLinksMode(noLinks != null && !"".equals(noLinks.trim()));
		
		String onlyForProjectURI = urlDisector.getFirstValue("projectURI", "");
		
		// history parameters
		boolean includeHistory = (urlDisector.getFirstValue("history") != null);
		String historyEndDate = urlDisector.getFirstValue("endDate", "");
		historyEndDate = PubUtils.getInstance().convertDateToUTC(historyEndDate);
		
		String historyStartDate = urlDisector.getFirstValue("startDate", "");
		historyStartDate = PubUtils.getInstance().convertDateToUTC(historyStartDate);
		
		String[] historyContributorURIs = urlDisector.getValues("contributor");
		
		if (includeHistory) {
			pubResourceContext.setHistoryInfo(new PubResourceContext.HistoryInfo(historyStartDate, historyEndDate, historyContributorURIs));
		}
				
		PublishService.logger.debug("Serving " + request.getRequestLine().getUri());

		// Retrieve the paged resources
		boolean hasNextPage = false;
		String str_pageSize = urlDisector.getFirstValue("size");
		String typesPrj = null;
		int pageSize = -1;
		try {
			// A missing or non-numeric size turns paging off through -1. A size of 0 still reads
			// typesPrj and pos below, but leaves pagingEnabled false.
			pageSize = Integer.parseInt(str_pageSize);
		} catch (NumberFormatException e) {
			pageSize = -1;
		}

		String pos = "";
		int pagePos = 0;
		if (pageSize > -1) {
			typesPrj = urlDisector.getFirstValue("typesPrj");
			pos = urlDisector.getFirstValue("pos");
			try {
				pagePos = Integer.parseInt(pos);
			} catch (NumberFormatException e) {
				pagePos = 0;
			}
		}

		boolean pagingEnabled = (pageSize > 0) ? true : false;

		int artifactCount = 0;
		boolean errorOccurred = false;

		String fields = "";
		PublishService.logger.debug("Request path: " + path + "\t query: " + query
				+ "\t fields: " + fields);
		Document resultDoc = null;

		// discovery request
		if (path.matches(".*/publish")) {
			response.setStatusCode(200);
		} else if (path.matches(".*/publish/initialize$")) {
			if (!isDynamicSchemaRequest) {
				doInitialize(context);
			}
		} else if (path.matches(".*/publish/templateLibrary$")) {
			if (!isDynamicSchemaRequest) {
				doGetResourceInternal(context, "templateLibrary");
			}
		} else if (path.matches(".*/publish/templateLibrary/.*")) {
			if (!isDynamicSchemaRequest) {
				doGetResourceInternal(context,
						path.replaceAll(".*/", ""));
			}
		} else if (pathLowercase.matches(".*/publish/schema/.*")) {
			PubSchemas.getStaticSchema(pubResourceContext, pathLowercase,
					onlyForProjectURI);
		} else if (path.matches(".*/publish/print/.*")) {
			doGetPrintReport(pubResourceContext);
		} else if (path.matches(".*/publish/report")) {
			String reportURL = urlDisector.getFirstValue("reportURL", "");
			if (reportURL.equalsIgnoreCase("")) {
				context.getResponse().setStatusCode(400);
				PublishService.logger.error("Missing reportURL");
				throw new FileNotFoundException("Missing reportURL");
			}
			// The report is fetched by swapping the Request-URI header for the report URL plus
			// ".json". The JSON body is then read back and set again as the response.
			request.removeHeaders("Request-URI");
			request.addHeader("Request-URI", reportURL + ".json");
			doGetResourceInternal(context,
					reportURL.replaceAll(".*/", "") + ".json");
			String retReportInfo = EntityUtils.toString(response.getEntity());
			PublishServiceUtil.setResponse(response, retReportInfo);
		} else if (path.matches(".*/publish/report/reportsFeed$")) {
			doGetResourceInternal(context, "reportsFeed");
		} else if (path.matches(".*/publish/report/.*")) {
			doGetResourceInternal(context,
					path.replaceAll(".*/", ""));
			String decodedName = path.replaceAll(".*/", "");

			try {
				// The last path segment is decoded once more before it is used as the download
				// file name.
				decodedName = java.net.URLDecoder.decode(decodedName, "UTF-8");
				// keep line breaks and quotes out of the header value
				context.getResponse().addHeader("Content-Disposition",
						"attachment; filename=\"" + decodedName.replaceAll("[\\r\\n\"]", "") + "\"");
				PublishService.logger.debug("Decoded name: " + decodedName);
			} catch (UnsupportedEncodingException e1) {
				PublishService.logger.info("Unable to decode the report name", e1);
			}
		}
		// resource requests; anything else is a bad request
		else if (pathLowercase
				.matches(".*\\/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|linktypes|reqproids)\\/\\*")
				|| (pathLowercase
						.matches(".*/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|linktypes|reqproids)") && (urlDisector
						.getQuery() != null))) {
			if (isDynamicSchemaRequest) {
				PubSchemas.getDynamicSchema(pubResourceContext, pathLowercase,
						onlyForProjectURI);
			} else {

				// strip wildcard
				if (pathLowercase.matches(".*\\/publish\\/.*\\/\\*")) {
					urlDisector = new URLDisector(URLDecoder.decode(request
							.getRequestLine().getUri(), "UTF-8").replaceFirst(
							"\\/\\*", ""));
				}

				String className = urlDisector.getClassName();
				String[] collectionURIs = urlDisector.getValues("collectionURI");
				// Each conversion below may replace urlDisector with a new one. Values needed from
				// the request must therefore be read before the step that replaces it, as viewURI,
				// typeURI and resourceURI are.
				if (collectionURIs != null) {
					urlDisector = createCollectionUrl(pubResourceContext, urlDisector);
				}

				String[] projectURIs = urlDisector.getValues("projectURI");
				String[] projectNames = urlDisector.getValues("projectName");
				// Project names are resolved only when no projectURI was given, and projectURI
				// wins when both are present.
				if ((projectURIs == null) && (projectNames != null)) {
					projectURIs = getProjectURIsFromNames(context, projectNames);
				}
				
				// convert resourceCacheId to resourceURI if given
				String[] resourceCacheIds = urlDisector.getValues("resourceCacheId");
				if (resourceCacheIds!= null) {
					// The cache ids replace the whole disector, so any parameter later read from
					// urlDisector comes from the converted one.
					urlDisector = getURItoCacheId(resourceCacheIds);
				}
				// convert viewName and projectName to viewURI
				String[] viewURIs = urlDisector.getValues("viewURI");
				String[] viewNames = urlDisector.getValues("viewName");
				if ((viewURIs == null) && (viewNames != null)) {
					// View and type names can only be resolved inside a project, so a name without
					// any project is answered as a bad request.
					if (projectURIs == null) {
						badRequest(path, response);
						return;
					}
					viewURIs = getViewURIFromNames(context, projectURIs, viewNames);
				}

				// convert viewURI to appropriate resourceURI
				if (viewURIs != null) {
					urlDisector = getURItoViewResources(pubResourceContext.getExecutionContext(), viewURIs,
							urlDisector.getValues("addResourceURI"), urlDisector.getValues("removeResourceURI"));
				}

				// convert typeName and projectName to typeURI
				String[] typeURIs = urlDisector.getValues("typeURI");
				String[] typeNames = urlDisector.getValues("typeName");
				if ((typeURIs == null) && (typeNames != null)) {
					if (projectURIs == null) {
						badRequest(path, response);
						return;
					}
					typeURIs = getTypeURIFromNames(context, projectURIs, typeNames);
				}
				// retrieve all resources - part of get resources
				String[] resourceURIs = urlDisector.getValues("resourceURI");
				
				if (resourceURIs == null) {
					if (pathLowercase.contains("/publish/resources")) {
						pubResourceContext.setAllResources(true);
					} else if (pathLowercase.contains("/publish/comments")) {
						throw RRSException.newBadRequestParametersException();
					} else if (pathLowercase.contains("/publish/revisions")) {
						throw RRSException.newBadRequestParametersException();
					} else if (pathLowercase.contains("/publish/reviews")) {
						throw RRSException.newBadRequestParametersException();
					}
					// if getting all of the resources and paging, URIs will be gotten in getPagedResources()
					// link types are built separately
					if ((!pathLowercase.contains("/publish/resources") 
							&& !pathLowercase.contains("/publish/linktypes")) 
							|| (pathLowercase.contains("/publish/resources") && !pagingEnabled)) {
						urlDisector = getURItoAllResources(pubResourceContext, urlDisector.getResourceName().toLowerCase(), etlModifiedSince, projectURIs, typeURIs);
						resourceURIs = urlDisector.getValues("resourceURI"); // for comments
					}
				}
				
				// build resource comments
				if (pathLowercase.contains("/publish/comments")) {
					if (pagingEnabled) {
						throw RRSException.newBadRequestException("Paging not supported for commenting");
					}
					resultDoc = buildResourceComments(pubResourceContext, urlDisector);
					PublishServiceUtil.setResponse(response, resultDoc);
				}
				// build link types
				else if (pathLowercase.contains("/publish/linktypes")) {
					resultDoc = buildLinkTypes(pubResourceContext, projectURIs, pagingEnabled, typesPrj);
					PublishServiceUtil.setResponse(response, resultDoc);
				} 
				else if (pathLowercase.contains("/publish/reqproids")) {
					PubReqProMappings prm = new PubReqProMappings(pageSize, pagePos, new URLDisector(request));
					resultDoc = prm.buildReqProMappings(pubResourceContext);
					PublishServiceUtil.setResponse(response, resultDoc);
				} 
				else {
					
					// Load the dom document
					Document domDocument = PublishServiceUtil
							.loadDOMInputStream(null);

					Element dataSourceElement = domDocument.createElementNS(
							"http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
					dataSourceElement.setPrefix("ds");
					boolean appendDeletes = true;
					// A single empty resourceURI value is treated the same as no resourceURI at
					// all.
					if ((resourceURIs != null) && (resourceURIs.length == 1)
							&& (resourceURIs[0].length() == 0)) {
						resourceURIs = null;
					}

					if (pagingEnabled) {
						// Work with memory paging the context getResources
						PublishService.logger.debug("Paging enabled. Generating next page url");
						// In memory paging, the full URI list is cut to one page. For example, 25
						// URIs with size 10 and pos 20 give indexCount 5, which is the sublist
						// from 20 to 25.
						if (resourceURIs != null) {
							if (resourceURIs.length > pageSize) {
								if (resourceURIs.length >= pagePos) {
									hasNextPage = true;
									int indexCount = pageSize;

									// Update resourceURIs
									if (resourceURIs.length - pagePos < pageSize) {
										if (resourceURIs.length - pagePos < 0) {
											indexCount = resourceURIs.length;
										} else {
											indexCount = resourceURIs.length
													- pagePos;
										}
									}

									List<String> subList = Arrays.asList(
											resourceURIs).subList(pagePos,
											pagePos + indexCount);
									String[] tempURIList = new String[indexCount];
									for (int i = 0; i < subList.size(); i++) {
										tempURIList[i] = subList.get(i);
									}
									resourceURIs = tempURIList;
								} else {
									// position is past the end of the list
									resourceURIs = null;
								}
							}
						} else {
							// Work with database paging the context getResources
							hasNextPage = true;
							String delPrjCtxID = urlDisector.getFirstValue("delPrjCtxID");
							if (delPrjCtxID != null && !"".equals(delPrjCtxID.trim())) {
								resourceURIs = null;
							} else {
								resourceURIs = getPagedResources(pubResourceContext, etlModifiedSince, pageSize, pagePos);
							}
						}
						// A next link is written only when a full page came back. A shorter page
						// is treated as the last one, and only on the last page are deletes
						// appended.
						if ((resourceURIs != null)
								&& (resourceURIs.length == pageSize)
								&& hasNextPage) {
							String nextPageUrl = PublishServiceUtil
									.getNextPageUrl(request, pageSize, pagePos);
							PublishService.logger.debug("Next page at: " + nextPageUrl);
							dataSourceElement.setAttribute("href", nextPageUrl);
							dataSourceElement.setAttribute("rel", "next");
							appendDeletes = false;
						} else {
							appendDeletes = true;
						}
					}
					domDocument.appendChild(dataSourceElement);
					PubElement dataSourcePubElement = new PubElement(dataSourceElement, domDocument);

					// Describe the resources first
					PubResources pubResources = new PubResources();
					PubResourceBase transformer = null;
					if (resourceURIs != null) {
						PublishService.logger.debug("Describing resources...");
						pubResourceContext.describe(Arrays.asList(resourceURIs));
						
						// The harvester is used only for /publish/resources in ETL mode and only
						// when the configuration enables it.
						boolean useHarvester = ((IConfig) context.getService(IConfig.class)).usePublishHarvester()
								&& pathLowercase.contains("/publish/resources")
								&& etlModifiedSince != "";
						PublishService.logger.debug("Use harvester: " + useHarvester);
						if (useHarvester) {
							ResourcesHarvester.getInstance().startHarvesting(pubResourceContext, resourceURIs);
						}

						// A failure on one artifact is logged and the loop moves on. The request
						// fails only when every artifact failed, as checked after the loop.
						for (String resourceURI : resourceURIs) {
							try {
								Document dataDoc = PublishServiceUtil
										.loadDOMInputStream(null);
								Element elem = dataDoc
										.createElement("resources");
								dataDoc.appendChild(elem);

								if (pathLowercase.contains("/publish/reviews")) {
									resultDoc = getReview(pubResourceContext,
											resourceURI);
									if (resultDoc != null) {
										PublishServiceUtil.appendNode(elem,
												resultDoc);
									}
								} else if (pathLowercase
										.contains("/publish/revisions")) {
									resultDoc = getResourceRevisions(
											pubResourceContext, resourceURI);
									if (resultDoc != null) {
										PublishServiceUtil.appendNode(elem,
												resultDoc);
									}
								} else {
									PublishService.logger.trace(String.format("Getting resource %s", resourceURI));
									resultDoc = getResource(
											pubResourceContext,
											resourceURI,
											(!pathLowercase
													.contains("/publish/resources") && !pathLowercase
													.contains("/publish/collections")),
											null, false, primaryArtifact,
											useHarvester);

									if (resultDoc != null) {
										PublishService.logger.trace(String
												.format("Resource %s not null",
														resourceURI));
										if (pathLowercase
												.contains("/publish/screenflows")) {
											PubElement sketches = new PubElement(
													"uiSketches");
											Document content = PublishServiceUtil
													.getContentFromDocSrc(
															resultDoc, "");
											NodeList sSketches = PublishServiceUtil
													.xPathQuery(
															content,
															"/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
											Document sketch;
											PubElement addedSketch;
											for (int j = 0; j < sSketches.getLength(); ++j) {
												sketch = pubResourceContext
														.getResourceDocument(Config
																.getInstance()
																.getRDMFrontSideURL()
																+ "/publish/uiSketches?resourceURI="
																+ PublishServiceUtil
																		.getNodeAttributeValue(
																		sSketches
																				.item(j),
																		"path"));

												if (sketch != null) {
													addedSketch = sketches
															.addPubElement(
																	"sketch",
																	null);
													addedSketch
															.addAttribute(
																	"id",
																	PublishServiceUtil
																			.getNodeAttributeValue(
																					sSketches
																							.item(j),
																					"path"));
													addedSketch
															.addAttribute(
																	"description",
																	PublishServiceUtil
																			.getNodeValue(
																					sketch,
																					"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='description']/text()"));

													NodeList sAggregatedContent = PublishServiceUtil
															.xPathQuery(
																	sketch,
																	"//ds:aggregatedContent");
													for (int k = 0; k < sAggregatedContent
															.getLength(); ++k) {
														PublishServiceUtil
																.appendNode(
																		addedSketch
																				.getElement(),
																		sAggregatedContent
																				.item(k));
													}
												}
											}
											PublishServiceUtil
													.appendNode(
															resultDoc
																	.getFirstChild(),
															sketches
																	.getDocument());
										} else if (pathLowercase
												.contains("/publish/storyboards")) {
											// get story board contents
											Document sourceContent = PublishServiceUtil
													.getContentFromDocSrc(
															resultDoc, "");

											// get frames.
											PubElement sketches = new PubElement(
													"uiSketches");
											NodeList frames = PublishServiceUtil
													.xPathQuery(
															sourceContent,
															"/*[local-name()='Document']/*[local-name()='frame']");

											// add numberOfFrames.
											int cFrames = frames.getLength();
											PubElement numOfFrames = new PubElement(
													"numberOfFrames");
											numOfFrames.setText(cFrames + "");

											Document sketch;
											PubElement addedSketch;
											for (int j = 0; j < frames
													.getLength(); ++j) {
												Node frame = frames.item(j);
												String ancestorName = PublishServiceUtil
														.getNodeAttributeValue(frame,
																"master");
												// A frame with no master has its reused parts
												// expanded directly, starting from an empty set of
												// visited entries.
												if ("".equals(ancestorName))
													expandReusedParts(
															new HashSet<String>(), 
															pubResourceContext, 
															frame);
												else {
													// determine the frame's ancestor.
													String master = ancestorName;
													// A master value has the form "id#key". The part
													// before '#' is the sketch id, and the part after it
													// is the key of a base frame in the same storyboard.
													String pMasterID = master
															.replaceFirst("#.*",
																	"");
													List<Node> baseFrames = new LinkedList<Node>();
													boolean atTheTop = false;
													while (pMasterID.equals("")) {
														// find frame with key = master.
														String pMaster = master
																.substring(master
																		.indexOf('#') + 1);

														// find the base frame.
														boolean found = false;
														for (int k = 0; k < frames
																.getLength(); ++k) {
															Node baseFrame = frames
																	.item(k);
															String key = PublishServiceUtil
																	.getNodeAttributeValue(
																			baseFrame,
																			"key");
															if (pMaster
																	.equals(key)) {
																found = true;
																baseFrames.add(baseFrame);
																master = PublishServiceUtil
																		.getNodeAttributeValue(
																				baseFrame,
																				"master");
																if ("".equals(master)) {
																	pMasterID = master;
																	atTheTop = true;
																} else {
																	// get master id.
																	pMasterID = master
																			.replaceFirst(
																					"#.*",
																					"");
																}

																break;
															}
														}

														// did not find the master frame.
														if (!found)
															break;
														else if (atTheTop)
															break;
													}

													// A uiSketch is fetched only when the chain ended on
													// a master id. When the chain reached a frame with
													// no master instead, the base frames' primary data
													// is copied onto this frame.
													if (!pMasterID.equals("")) {
														sketch = pubResourceContext
																.getResourceDocument(Config
																		.getInstance()
																		.getRDMFrontSideURL()
																		+ "/publish/uiSketches?resourceURI="
																		+ pMasterID);
														if (sketch != null) {

															addedSketch = sketches
																	.addPubElement(
																			"sketch",
																			null);
															addedSketch
																	.addAttribute(
																			"id",
																			pMasterID);

															addedSketch
																	.addAttribute(
																			"framekey",
																			PublishServiceUtil
																					.getNodeAttributeValue(
																							frame,
																							"key"));
															// The order of updates matters: first the frame's
															// primary data, then the primary data and changes of
															// each base frame in chain order, and finally the
															// frame's own changes.
															updateDocumentWithFramePrimary(
																	frame,
																	sketch);
															for (Node baseFrame : baseFrames) {
																updateDocumentWithFramePrimary(
																		baseFrame,
																		sketch);
																updateDocumentWithFrameChanges(
																		baseFrame,
																		sketch);
															}

															updateDocumentWithFrameChanges(
																	frame,
																	sketch);

															NodeList sAggregatedContent = PublishServiceUtil
																	.xPathQuery(
																			sketch,
																			"//ds:aggregatedContent");
															for (int k = 0; k < sAggregatedContent
																	.getLength(); ++k) {
																PublishServiceUtil
																		.appendNode(
																				addedSketch
																						.getElement(),
																				sAggregatedContent
																						.item(k));
															}
														}
													} else if (atTheTop) {
														for (Node baseFrame : baseFrames) {
															updateFrameWithBaseFramePrimary(baseFrame, frame);
														}
													}
												}
											}
											PublishServiceUtil
													.appendNode(
															resultDoc
																	.getFirstChild(),
															sketches
																	.getDocument());
											PublishServiceUtil
													.appendNode(
															resultDoc
																	.getFirstChild(),
															numOfFrames
																	.getDocument());

										}
										
										PublishServiceUtil.appendNode(elem,
												resultDoc);
									} else {
										continue;
									}

								}
								boolean isArtifactRequest = true;
								// A plain /publish/resources request uses the generic resource
								// transformer. Every other type loads a class named "Pub" plus its
								// capitalised plural, so the plural "storyboards" gives
								// PubStoryboards.
								if (pathLowercase.matches(".*/publish/resources")) {
									transformer = pubResources;
								} else {
									try {
										PubType pubType = PubType.retrieveType(className);
										String transformerClass = "com.ibm.rdm.fronting.server.rrs.publish.internal.Pub" + pubType.plural.substring(0, 1).toUpperCase() +
											pubType.plural.substring(1);

										transformer = PubTransformerClassLoader.getTransformer(transformerClass);
										isArtifactRequest = false;
									} catch (IllegalArgumentException iae) {
										// An unknown type is answered as a bad request, and the
										// exception this raises when transformer is still unset is
										// caught by the per-artifact handler.
										PublishService.logger.error(iae.getMessage(), iae);
										badRequest(path, response);
									}
								}
								
								// Add each document to the dom
								transformer.transform(dataDoc,
										pubResourceContext,
										dataSourcePubElement, isArtifactRequest);
								++artifactCount;
								
							} catch (Exception exception) {
								PublishService.logger.error(String.format("Artifact %s failed to load",
												resourceURI));
								PublishService.logger.error(exception);
								errorOccurred = true;
							}
						}
						
						// Sort the whole document
						PublishService.logger.debug("Sorting loaded resources");
						// Sorting is done once over the whole data source, after all artifacts
						// have been added.
						if (transformer != null) {
							transformer.doSort(dataSourcePubElement);
						}
					}

					// totalCount counts only the artifacts that were transformed without an
					// exception, not the number of URIs requested.
					dataSourceElement.setAttribute("totalCount", "" + (artifactCount));
					PublishService.logger.debug("Should append deletes? " + appendDeletes);
					// Deleted artifacts are reported only in ETL mode, only when no single project
					// was requested, and only on the last page of resources.
					if (etlModifiedSince != ""
							&& onlyForProjectURI == ""
							&& appendDeletes) {
						if (resourceURIs == null) {
							// add namespaces only with no artifacts
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.RRM.getTagName(),
											PubResourceBase.PubResourceXmlNs.RRM.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getTagName(),
											PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.History.getTagName(),
											PubResourceBase.PubResourceXmlNs.History.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.RDF.getTagName(),
											PubResourceBase.PubResourceXmlNs.RDF.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.H.getTagName(),
											PubResourceBase.PubResourceXmlNs.H.getNamespaceUri());
						}

						IProjectAreaService pas = ((IProjectAreaService) context
								.getService(IProjectAreaService.class));
						List<JFSProjectAreaResource> projects = pas
								.getProjectAreas(context);
						Map<String, Document> feeds = new HashMap<String, Document>();

						// With paging and more than one project, deletes are served one project
						// per page. Projects are ordered by the last segment of their URL, sorted
						// ascending. For example, ids b, a and c are visited as a, b, c.
						if (pagingEnabled && projects.size() > 1) {
							// Always retrieves the first project id in series when not given.
							// Get the project ID list and sort in ascending order
							HashMap<String, JFSProjectAreaResource> pIDs = new HashMap<String, JFSProjectAreaResource>();
							for (JFSProjectAreaResource pa : projects) {
								String puri = pa.getUrl();
								String id = puri.substring(puri
										.lastIndexOf("/") + 1);
								pIDs.put(id, pa);
							}
							ArrayList<String> sortedIDs = new ArrayList<String>(
									pIDs.keySet());
							Collections.sort(sortedIDs);
							String nextId = null;

							// Determine next page href or see if all feeds are empty
							String delPrjCtxID = urlDisector
									.getFirstValue("delPrjCtxID");

							boolean allProjectsFeedsEmpty = true;
							while (allProjectsFeedsEmpty) {
								if (delPrjCtxID != null
										&& !"".equals(delPrjCtxID.trim())) {
									nextId = null;
									for (int i = 0; i < sortedIDs.size(); i++) {
										if (delPrjCtxID
												.equals(sortedIDs.get(i))
												&& i < sortedIDs.size() - 1) {
											nextId = sortedIDs.get(i + 1);
											break;
										}
									}

									// Get feed of deleted artifacts for the current Project ID in the series
									String projectAreaURL = pIDs.get(delPrjCtxID)
											.getUrl();
									try {
										// A one-element array is used as an out parameter, through
										// which the call reports whether the feed was empty.
										boolean[] isEmptyFeed = new boolean[1];
										PublishService.logger.debug(String
												.format("Retrieving deleted artifacts for project %s",
														projectAreaURL));
										Document feed = PubArtifactsFeed
												.getInstance()
												.getArtifactsDeletedSince(
														context,
														projectAreaURL,
														etlModifiedSince, false,
														isEmptyFeed);
										allProjectsFeedsEmpty = isEmptyFeed[0];
										// Empty feed: move on to the next project in the series
										if (allProjectsFeedsEmpty) {
											delPrjCtxID = nextId;
											if (delPrjCtxID != null)
												continue;
											else
												break;
										}
										feeds.put(projectAreaURL, feed);
										// Feed is not empty so let's set the next page href to 
										// the next project in the list.
										if (nextId != null) {
											String nextPageURL = PublishServiceUtil
													.getNextPageUrlByID(
															request,
															"delPrjCtxID",
															nextId);
											dataSourceElement.setAttribute(
													"href", nextPageURL);
											dataSourceElement.setAttribute(
													"rel", "next");
										}
										break;
									} catch (Exception e) {
										PublishService.logger.debug(NLS
												.bind(PublishMessages.NoFeedsFoundForProject,
														projectAreaURL));
										delPrjCtxID = nextId;
									}
								} else {
									// The first page of the delete series returns no feed, only a
									// link to the first project id.
									delPrjCtxID = sortedIDs.get(0);
									String nextPageURL = PublishServiceUtil
											.getNextPageUrlByID(request,
													"delPrjCtxID", delPrjCtxID);
									dataSourceElement.setAttribute("href",
											nextPageURL);
									dataSourceElement.setAttribute("rel", "next");  
									break;
								}
							}
							if (!allProjectsFeedsEmpty) {
								PublishService.logger.debug("Processing deleted feeds");
								domDocument = addFeedsItems(pubResourceContext, feeds, dataSourcePubElement).getDocument();
							}
						} else {
							
							// Without project paging, every project's delete feed is gathered in
							// one response. A project whose feed fails is logged and skipped.
							for (int i = 0; i < projects.size(); i++) {
								String projectAreaURL = projects.get(i).getUrl();
								PublishService.logger.debug(String
										.format("Retrieving deleted artifacts for %s",
												projectAreaURL));
								try {
									Document feed = PubArtifactsFeed
											.getInstance()
											.getArtifactsDeletedSince(context,
													projectAreaURL,
													etlModifiedSince, false, null);
									feeds.put(projectAreaURL, feed);
								} catch (Exception e) {
									PublishService.logger.debug(NLS
											.bind(PublishMessages.NoFeedsFoundForProject,
													projectAreaURL));
								}
							}
							if (feeds.size() != 0) {
								PublishService.logger.debug("Processing the deleted artifacts feeds");
								domDocument = addFeedsItems(pubResourceContext, feeds, dataSourcePubElement).getDocument();
							}
						}
					}

					// An empty result is an error only when at least one artifact failed; a
					// request that simply matched nothing returns an empty data source.
					if (errorOccurred && artifactCount == 0) {
						throw new RRSException(
								PublishMessages.NoArtifactsReturnedBecauseOfErrors);
					}
					PublishServiceUtil.setResponse(response, domDocument);
				}
			}
		} else {
			badRequest(path, response);
		}

		if (fields.compareTo("") != 0) {
			if (response.getStatusLine().getStatusCode() == 200) {
				PublishServiceUtil.setResponse(response,
						getXPathQuery(pubResourceContext, fields));
			}
		}
	}
}
