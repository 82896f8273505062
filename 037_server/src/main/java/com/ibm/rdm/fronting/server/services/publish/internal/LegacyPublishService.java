/*
 * Answers GET requests under the publish path by routing on the request path: initialization,
 * template library downloads, schemas, comment listings and resource publications. For resource
 * publications, doGet first works out the list of resource ids, which come from resourceURI, from
 * the members of a collection, or from a query over every resource of the requested kind. Each id
 * is then fetched through one shared PubResourceContext, enriched with link data, expanded rich
 * text and expanded UI sketch masters and reused parts, and handed to a transformer that appends
 * dataSource elements. UIResourceSource maps widget keys to nodes so change records can find their
 * targets, and URLDisector parses URLs into lowercase-keyed parameters.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.publish.PublishService;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.AttributeGroupStyle;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.AttributeStyle;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.DescribeInfo;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.LinkInfo;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * Legacy implementation of the '/publish' REST service.
 */ 
 
public class LegacyPublishService {

	
	
	/**
	 * Pairs a comment's parsed update date with the artifact element built for it. compareTo
	 * negates the date comparison, so a sort puts the newest entry first: for entries dated 1 and
	 * 2 of a month, the 1st compared with the 2nd yields a positive value and sorts after it.
	 */
	private class DateToArtifact implements Comparable<DateToArtifact> {
		public Date date;
		public Node artifact;
		
		public DateToArtifact(Date date, Node artifact) {
			this.date = date;
			this.artifact = artifact;
		}
		
		public int compareTo(DateToArtifact dateToArtifact) {
			return -(date.compareTo(dateToArtifact.date));
		}
	}
	
	
	/**
	 * Gives each bpmn20:callActivity a base:link element. The href is the location of the
	 * bpmn20:import whose namespace is the fixed prefix plus the part of calledElement before its
	 * first colon. The title is the activity's name. getResource calls this only for the
	 * "definitions" type, and it runs before the outgoing-link scan so that these links are
	 * counted as outgoing.
	 */
	private void addProcessLinks(Document artifactDOM) {
		// Build base links for an embedded process references from this artifact
		NodeList nodeList = PublishServiceUtil.xPathQuery (artifactDOM, "//bpmn20:callActivity");
		// When the dc:title query returns null, the terms:title element is used instead as the
		// anchor for the new links.
		NodeList nodeListTitle = PublishServiceUtil.xPathQuery (artifactDOM, "//dc:title");
		if (nodeListTitle == null)
			nodeListTitle = PublishServiceUtil.xPathQuery (artifactDOM, "//terms:title");
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node1 = nodeList.item(i);
			// Get the process name
			String source = PublishServiceUtil.getNodeAttributeValue (node1, "bpmn20:calledElement");
			// split(":")[0] keeps the text before the first colon, so "procA:main" contributes
			// "procA", and a value with no colon is used whole.
			source = "http://www.ibm.com/xmlns/Composer/" + source.split(":")[0];
			// Get the process title
			String title = PublishServiceUtil.getNodeAttributeValue (node1, "bpmn20:name");
			// Get the location of the import for this namespace
			String href = PublishServiceUtil.getNodeValue (artifactDOM, "//bpmn20:import" +
					                                 "[@bpmn20:namespace='" + source + "']/@bpmn20:location");
			
			// Add new link element
			Element linkElement = artifactDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:link");
			linkElement.setAttribute("href", href);
			linkElement.setAttribute("title", title);
			linkElement.setAttribute("type", "application/x-com.ibm.rdm.ba.process+xml");
		
			// Every link is appended to the parent of the first title node, so all process links
			// end up as siblings of that title, in activity order.
			nodeListTitle.item(0).getParentNode().appendChild(linkElement);
		}
	}
	
	/**
	 * The function called by the '/publish' service
	 * 
	 * @param context	the execution context
	 * @throws Exception
	 */
	public void doGet(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		
		// The raw request URI is URL-decoded once here, for logging only. Routing below works on
		// the URLDisector, which reads the request itself.
		String requestURI = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
		PublishService.logger.debug("GET: " + requestURI);
		PublishService.logger.debug(" -> Decoded: " + requestURI);
		
		boolean primaryArtifact = true;
		
		// If an Accept header lookup gives an empty array, "*" is added so that later code which
		// reads Accept finds a value. A null array leaves the request unchanged.
		if (request.getHeaders("Accept") != null && request.getHeaders("Accept").length == 0) {
			request.addHeader("Accept", "*");
		}

		
		// This single PubResourceContext is passed to every helper for the whole request. Describe
		// info, snapshot settings and the all-resources flag set on it in one step are read back
		// by later steps.
		PubResourceContext pubResourceContext  = new PubResourceContext (context);
		URLDisector requestUrl = new URLDisector(request);
		// "/publish/actors", "/publish/resources?resourceURI"
		String requestPath = requestUrl.getPath();
 		String requestPathLowerCase = requestPath.toLowerCase();
		String requestQuery = requestUrl.getQuery();
		// Any value of the metadata parameter, even an empty one, switches the request from data
		// output to schema output.
		boolean metadataSchema = requestUrl.getFirstValue("metadata") != null;
		// Both filters default to "", which getURItoAllResources reads as "no filter": the
		// modified-date and project clauses are left out of the query.
		String modifiedSince = requestUrl.getFirstValue("modifiedSince", "");
		String project = requestUrl.getFirstValue("projectURI", "");
		String requestFields = "";
		PublishService.logger.debug("Request path: " + requestPath + "\t query: " + requestQuery + 
				"\t fields: " + requestFields);
		
		// The checks run in a fixed order. initialize and templateLibrary are matched on the path
		// as sent, while schema, the bad-request test and the kind list use the lowercased path.
		// For initialize or templateLibrary with metadata set, nothing is written and the response
		// keeps its defaults.
		if (requestPath.matches(".*/publish/initialize$")) {
			if (!metadataSchema) {
				doInitialize(request, response);
			}
		} else if (requestPath.matches(".*/publish/templateLibrary$")) {
			if (!metadataSchema) {
				doGetResourceInternal(request,response,"templateLibrary");
			}
		} else if (requestPath.matches(".*/publish/templateLibrary/.*")) {
			if (!metadataSchema) {
				// Only the last path segment is passed on, for example
				// ".../publish/templateLibrary/reqs" gives "reqs".
				doGetResourceInternal(request,response,requestPath.replaceAll(".*/", ""));
			}
		} else if (requestPathLowerCase.matches(".*/publish/schema/.*")) {
			PubSchemas.getStaticSchema(pubResourceContext, requestPathLowerCase);
		} else if (!requestPathLowerCase.matches(".*\\/publish\\/.*\\/\\*") &&
				(!requestPathLowerCase.matches(".*/publish/(resources|comments|reviews|revisions|glossaries|terms|requirements|actors|usecases|usecasediagrams|uisketches|storyboards|screenflows|processes|documents|collections)") ||
				(requestUrl.getQuery() == null))) {
			badRequest(requestPath, response);
		} else if (metadataSchema) {
			PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
		} else {
			// Strip the trailing '/*' of a link table query
			if (requestPathLowerCase.matches(".*\\/publish\\/.*\\/\\*")) {
				requestUrl = new URLDisector(URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8").replaceFirst("\\/\\*", ""));
			}

			// The last path segment with its first letter uppercased, for example "usecases" gives
			// "Usecases". Below it is matched against PubType plurals ignoring case to choose the
			// transformer class.
			String className = requestUrl.getClassName();

			// Each collection id is replaced by the ids of the collection's members, which gives a
			// new resources URL. As a side effect, snapshot data from a collection may be set on
			// the context, and later queries and link lookups honour it.
			String[] uriValueList = requestUrl.getValues("collectionURI");
			if (uriValueList != null) {
				requestUrl = createCollectionUrl(pubResourceContext, requestUrl);
			}

			// With no explicit ids, the ids come from a query over every resource of the kind
			// named by the last path segment. Only /publish/resources marks the context as
			// covering all resources. getValues lowercases its key, so any spelling of resourceURI
			// is found.
			uriValueList = requestUrl.getValues("resourceURI");
			if (uriValueList == null) {
				if (requestPathLowerCase.contains("/publish/resources")) {
					pubResourceContext.setAllResources(true);
				}
				requestUrl = getURItoAllResources(pubResourceContext,
						requestUrl.getResourceName().toLowerCase(),
						modifiedSince,
						project);
			}

			
			
			// Retrieve all comments associated with a resource if the request 
			// contains the element 'comments'
			if (requestPathLowerCase.contains("/publish/comments")) {
				// Comment requests bypass the transformer pipeline: buildResourceComments produces
				// the finished dataSource document and it becomes the response body.
				PublishServiceUtil.setResponse(response, buildResourceComments(pubResourceContext, requestUrl));			
			} else {

				// Instance data from the dataSource will be stored in this document and element
				Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
				Element dataSourceElement = dataSourceDOM.createElement("ds:dataSource");
				dataSourceElement.setAttribute("xmlns:ds", 
						"http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
				dataSourceDOM.appendChild(dataSourceElement);
				PubElement dataSourcePubElement = new PubElement (dataSourceElement, dataSourceDOM);
				PubResources pubResources = new PubResources ();
				// The transformer is chosen again for each resource. The one left after the loop
				// also performs the final sort, so every resource in one request must lead to the
				// same transformer.
				PubResourceBase transformer = null;

				
				// This lookup is the same as the resourceURI one, because keys are lowercased. A
				// request whose id list comes back empty skips the loop and returns an empty
				// dataSource element.
				String[] resourceUris = requestUrl.getValues("resourceUri");
				if (resourceUris != null) {
					// All requested ids are described up front. getResourceOutgoingBaseLinks then
					// finds described info for links between the requested resources and records
					// them as known rather than describing them again.
					pubResourceContext.describe(Arrays.asList(resourceUris));

					// Retrieve data for each resource specified in the 'resourceURI' element
					for (String resourceId : resourceUris) {
						// True tells transform to treat the document as a generic resource. It is
						// set to false once a kind-specific transformer is found for this request.
						boolean resource = true;

						// Create a document for the 'resources' element
						Document document = PublishServiceUtil.loadDOMInputStream(null);
						Element resourcesElement = document.createElement("resources");
						document.appendChild(resourcesElement);
						
						if (requestPathLowerCase.contains("/publish/reviews")) {
							Document resultDocument = getReview(pubResourceContext, resourceId);
							if (resultDocument != null) {
								PublishServiceUtil.appendNode(resourcesElement, resultDocument);
							}

						} else if (requestPathLowerCase.contains("/publish/revisions")) {
							Document resultDocument = getResourceRevisions(pubResourceContext, resourceId);
							if (resultDocument != null) {
								PublishServiceUtil.appendNode(resourcesElement, resultDocument);
							}
							
						} else {

							// Retrieve resource data associated with this set of resources
							Document resultDocument = getResource(pubResourceContext, resourceId, 
									!(requestPathLowerCase.contains("/publish/resources") ||
									  requestPathLowerCase.contains("/publish/collections")), 
									  null, false, primaryArtifact);
							// generateContent is true only for kind-specific paths (not resources
							// or collections), so only those add aggregated child content.
							// primaryArtifact makes getResource check the type against the service
							// name and gather incoming and link-service links.
							if (resultDocument != null) {

								// For screen flows, each UIActivity's path attribute names a UI
								// sketch. That sketch's published output is fetched through a
								// uiSketches publish URL, and its aggregatedContent elements are
								// copied under a sketch element that carries the id and
								// description.
								if (requestPathLowerCase.contains("/publish/screenflows")) {
									// Add full UI sketches (overlays)
									PubElement uiSketches = new PubElement ("uiSketches");

									NodeList nodeList = PublishServiceUtil.xPathQuery (resultDocument, 
											"/*[local-name()='resource']/*[local-name()='Document']" + 
											"/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']" + 
											"/*[local-name()='UIActivity']");
								
									for (int i = 0; i < nodeList.getLength(); i++) {

										// The sketch is requested through the publish uiSketches
										// route on the configured front-side URL, so the document
										// returned is already in dataSource form; the XPath below
										// reads dataSource/artifact/description from it.
										Document uiSketchDocument = pubResourceContext.getResourceDocument
												(Config.getInstance().getRDMFrontSideURL() + "/publish/uiSketches?resourceURI=" +
												 PublishServiceUtil.getNodeAttributeValue (nodeList.item(i), "path"));
										

										if (uiSketchDocument != null) {
											// Add the id of the sketch as an attribute
											PubElement uiSketch = uiSketches.addPubElement("sketch", null);
											uiSketch.addAttribute ("id", 
													PublishServiceUtil.getNodeAttributeValue (nodeList.item(i), "path"));
											uiSketch.addAttribute ("description", 
													PublishServiceUtil.getNodeValue(uiSketchDocument,
													"/*[local-name()='dataSource']/*[local-name()='artifact']" + 
												    "/*[local-name()='description']/text()"));

											NodeList nodeList2 = PublishServiceUtil.xPathQuery (uiSketchDocument,
													"//ds:aggregatedContent");
			
											for (int j = 0; j < nodeList2.getLength(); j++) {
												PublishServiceUtil.appendNode (uiSketch.getElement(), nodeList2.item(j));
											}
										}
									}
									// All collected sketches are appended under the root element
									// of the resource document, after the diagram content.
									PublishServiceUtil.appendNode (resultDocument.getFirstChild(), uiSketches.getDocument());
								} else if (requestPathLowerCase.contains("/publish/storyboards")) {
									
									// Get UI frames...
									PubElement uiSketches = new PubElement ("uiSketches");

									// Storyboard frames are direct children of the Document
									// element. Each frame has a master attribute naming another
									// sketch, a frame in this document (a value that starts with
									// "#"), or nothing.
									NodeList nodeList = PublishServiceUtil.xPathQuery (resultDocument, 
											"/*[local-name()='resource']/*[local-name()='Document']" + 
											"/*[local-name()='frame']");
								
									for (int i = 0; i < nodeList.getLength(); i++) {
										// ...and the corresponding primary representations
										Node frameNode = nodeList.item(i);
										// A non-empty master means the frame inherits content. The
										// text before '#' is the external sketch id; an empty id
										// means the reference points into this same storyboard.
										String masterAttribute = PublishServiceUtil.getNodeAttributeValue (frameNode, "master");
										if (!"".equals(masterAttribute)) {
											String id = masterAttribute.replaceFirst("#.*", "");
											// Follow master references within this document through the
											// base frames until an external master or a standalone frame is reached

											List<Node> baseFrames = new LinkedList<Node>();
											boolean isBaseStandalone = false;
											// An empty id means the master points into this same
											// document as "#key". The loop walks base frames until
											// it finds one whose master names another resource (id
											// becomes non-empty) or one with no master at all. If
											// no frame carries the key, the loop stops as well.
											while ("".equals(id)){
												// The frame key is the text after '#', for example
												// master "#f2" looks for the frame with key "f2".
												// The loop only runs while id is empty, so "sk1#f2"
												// never reaches this point.
												String masterFrameKey = masterAttribute.substring(masterAttribute.indexOf('#') +1);
												boolean found = false;
												phaseA:
												for (int j = 0; j < nodeList.getLength(); j++) {
													Node n = nodeList.item(j);
													String k = PublishServiceUtil.getNodeAttributeValue(n, "key");
													if(masterFrameKey.equals(k)) {
														// Base frames are recorded nearest first, so index 0
														// is the frame's direct master and later entries are
														// deeper ancestors.
														baseFrames.add(n);
														found = true;
														String m = PublishServiceUtil.getNodeAttributeValue(n, "master");
														if ("".equals(m)) {
															// Lowest hierarchic level is reached
															isBaseStandalone = true;
															break phaseA;
														}
														// A base frame's master such as "sk9#x" yields id
														// "sk9" and ends the walk on an external sketch. A
														// master such as "#f3" keeps id empty and becomes
														// the next key to look for.
														id = m.replaceFirst("#.*", "");
														if ("".equals(id)) {
															// in document master reference
															masterAttribute = m;	
														}														
														break phaseA;
													}
												}
												if(isBaseStandalone || !found)
													break;
											}

											// The chain ends at an external sketch, which is
											// fetched in published form. Widgets are layered onto
											// it: first this frame's primary layer, then each base
											// frame's primary layer and changes from nearest to
											// deepest, and finally this frame's own changes.
											if(!id.equals("")) {
												Document uiSketchDocument = pubResourceContext.getResourceDocument ( Config.getInstance().getRDMFrontSideURL() + 
														"/publish/uiSketches?resourceURI=" + id);
												if (uiSketchDocument != null) {
													// Add the id of the sketch as an attribute
													PubElement uiSketch = uiSketches.addPubElement("sketch", null);
													uiSketch.addAttribute("id", id);											
													String keyValue = PublishServiceUtil.getNodeAttributeValue(frameNode, "key");

													// framekey records which storyboard frame this
													// sketch copy belongs to, since several frames may
													// share one external master id.
													uiSketch.addAttribute("framekey", keyValue);
													// queries to the primary layer and Changes of hierarchic frames
													updateDocumentWithFramePrimary(frameNode, uiSketchDocument);
													for (Node baseFrame : baseFrames) {
														updateDocumentWithFramePrimary(baseFrame, uiSketchDocument);
														updateDocumentWithFrameChanges(baseFrame, uiSketchDocument);
													}
													// This frame's changes are applied after every base
													// frame's changes, so a widget changed both here and
													// in a base frame ends with this frame's values.
													updateDocumentWithFrameChanges(frameNode, uiSketchDocument);
													
													NodeList nodeList2 = PublishServiceUtil.xPathQuery (uiSketchDocument,
															"//ds:aggregatedContent");
					
													for (int j = 0; j < nodeList2.getLength(); j++) {
														PublishServiceUtil.appendNode (uiSketch.getElement(), nodeList2.item(j));
													}
												}
											} else if (isBaseStandalone) {
												// The chain ended at a frame with no master, so
												// nothing external is fetched. Each base frame's
												// primary widgets are cloned into this frame's
												// primary layer, nearest base first, with this
												// frame's changes merged into the clones.
												for (Node baseFrame : baseFrames) {
													updateFrameWithBaseFramePrimary (baseFrame, frameNode);
												}
											}
										} else {
											// A frame with no master has its part:Reuse references
											// expanded in place. Each frame starts with an empty
											// set of expanded keys.
											expandReusedParts(new HashSet<String>(), pubResourceContext, frameNode);	
										}
									}
									PublishServiceUtil.appendNode (resultDocument.getFirstChild(), uiSketches.getDocument());
								}
								PublishServiceUtil.appendNode(resourcesElement, resultDocument);
							}
						}

						// /publish/resources always uses the generic PubResources transformer.
						// Every other kind loads a class named "Pub" plus the capitalized PubType
						// plural, for example plural "actors" gives class PubActors in this
						// package.
						if (requestPathLowerCase.matches(".*/publish/resources")) {
							transformer = pubResources;
						} else {
							try {
								// Convert string to PubType enumerator
								PubType pubType = null;
								// A linear search over the PubType constants for one whose plural
								// equals className ignoring case.
								for (PubType _pubType : PubType.values()) {
									if (_pubType.plural.compareToIgnoreCase(className) == 0) {
										pubType = _pubType;
										break;
									}
								}
								
								// Obtain the requested data transformer
								String transformerClass = "com.ibm.rdm.fronting.server.services.publish.internal.Pub" + pubType.plural.substring(0,1).toUpperCase() + pubType.plural.substring(1);
								// PubTransformerClassLoader turns the computed class name into a
								// transformer instance. An IllegalArgumentException from this step
								// is logged and turns the response into a bad request.
								transformer = PubTransformerClassLoader.getTransformer(transformerClass);
								// A kind-specific transformer handles its own type, so the generic
								// resource flag is cleared for the transform below.
								resource = false;
							} catch (IllegalArgumentException iae) {
								PublishService.logger.error (iae.getMessage(), iae);
								// The response is marked 400 here, but the loop carries on to the
								// transform below.
								badRequest(requestPath, response);
							}
						}
		
						// Obtain the data from the resource document in dataSource format
						transformer.transform (document, pubResourceContext, dataSourcePubElement, resource);
					}

					// Sorting happens once, after every resource has been appended, on the
					// transformer chosen for the last id.
					transformer.doSort(dataSourcePubElement);
				}

				// Return data in data source format
				PublishServiceUtil.setResponse(response, dataSourceDOM);
			}
		}

		if ( requestFields.compareTo("") != 0 && 
			response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// Return data matching the xpath query
			PublishServiceUtil.setResponse(response, getXPathQuery (pubResourceContext, requestFields));
		}
	}


	/**
	 * Expands every part:Reuse inside the element that has nodeWithReusedParts's key. For each
	 * Reuse it loads the referenced part, moves the part's own reuses into this node's primary
	 * layer, copies the part's changes and contents into the node, reapplies the node's changes
	 * and removes the Reuse. It then calls itself until a pass expands nothing new.
	 */
	private void expandReusedParts(Set<String> alreadyExpandedPartsKeys, PubResourceContext pubResourceContext, Node nodeWithReusedParts) 
		throws Exception {
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts, "key");
		// An XPath that starts with "//" searches the whole owner document, not only this node, so
		// the key filter is what narrows the search to this element.
		NodeList reusedParts = PublishServiceUtil.xPathQuery (nodeWithReusedParts, "//*[@key='" + nodeKey + "']//part:Reuse");
		boolean reusedPartsFound = false;
		for(int j = 0; j < reusedParts.getLength(); j++) {
			Node reusedPart = reusedParts.item(j);
			if(reusedPart.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = reusedPart.getAttributes();
				if(attributes != null) {
					Node ref = attributes.getNamedItem("ref");
					if(ref != null) {
						Node key = attributes.getNamedItem("key");
						// Keys already expanded are skipped. The set grows with each expansion,
						// and the recursion at the end stops once no unseen key is left.
						if(key != null && !alreadyExpandedPartsKeys.contains(key.getNodeValue())) {
							
							// Each reference is loaded into a fresh document with its own masters
							// and reuses resolved. A part that cannot be loaded gives a document
							// with no root, and that Reuse is skipped.
							Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
							// Only a loaded part marks its key as expanded, so an unloaded
							// reference may be tried again on a later pass.
							if(doc.getDocumentElement() != null) {
								alreadyExpandedPartsKeys.add(key.getNodeValue());
								reusedPartsFound = true;
								// These are the part declaration's contents, the widgets that
								// replace the Reuse. They are queried before the changes are
								// edited below.
								NodeList expandedPartContents = PublishServiceUtil.xPathQuery (doc, "//part:Diagram/PrimaryLayer/contents/part:PartDeclaration/contents");
								NodeList reusedPartsInExpandedPartChanges = PublishServiceUtil.xPathQuery (doc, "/part:Diagram/Changes//part:Reuse");
								NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery (nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents");
								// Move reuses found in the expanded part's changes into the PrimaryLayer
								if(nodeWithReusedPartsContents.getLength() == 1) {
									// Reuses found under the part's Changes are moved into this
									// node's primary layer before the Changes are copied. Removing
									// them from the part document keeps the Changes copy below
									// from adding them a second time.
									for(int i = 0; i < reusedPartsInExpandedPartChanges.getLength(); i++) {
										Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(i);
		
										String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges, "key");
										NodeList reusedPartsInPrimaryLayer = PublishServiceUtil.xPathQuery (nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']");
										// Only reuses that are not yet in the PrimaryLayer are added as explicit reuses
										if(reusedPartsInPrimaryLayer.getLength() == 0) {
											// Add the elements to the PrimaryLayer/contents
											nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(reusedPartInChanges, true));
											// Remove child from change
											reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
										}
									}
								}
								
								// Whatever remains in the part's Changes, now without the moved
								// reuses, is copied into this node's Changes, which must be the
								// single Changes child of the keyed element.
								NodeList reusedPartChanges = PublishServiceUtil.xPathQuery (doc, "/part:Diagram/Changes");
								if(reusedPartChanges.getLength() == 1) {
									Node node = reusedPartChanges.item(0);
									NodeList nodeChanges = PublishServiceUtil.xPathQuery (nodeWithReusedParts, "//*[@key='" + nodeKey + "']/Changes");
									if(nodeChanges.getLength() == 1) {
										NodeList children = node.getChildNodes();
										// Copy the children into the target node's changes
										for(int k = 0; k < children.getLength(); k++) {
											if(children.item(k).getNodeType() == Node.ELEMENT_NODE) {
												// importNode with deep copy is needed because the
												// part lives in a separate document built by
												// buildUIResource.
												nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k),true));
											}
										}
									}
								}
								
								
								// The part's widgets become explicit children of this node's
								// primary contents. After each one is added, this node's Changes
								// are applied again through a fresh UIResourceSource, so that
								// overrides written against the reused part now reach the imported
								// widgets.
								if(expandedPartContents.getLength() == 1) {
									Node node = expandedPartContents.item(0);
									if(nodeWithReusedPartsContents.getLength() == 1) {
										NodeList children = node.getChildNodes();
										// Copy the children into the explicit children of source node
										for(int k = 0; k < children.getLength(); k++) {
											if(children.item(k).getNodeType() == Node.ELEMENT_NODE) {
												// Only element children are copied, so whitespace
												// text between widgets in the part is dropped.
												nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k),true));
												
												// A new source starts with an empty key map.
												// preProcessChanges with useLastKeySegment true
												// looks up a change key such as "r1/r2/w5" by its
												// last segment "w5" among this node's non-change
												// descendants.
												UIResourceSource uiResource = new UIResourceSource();
												// Apply the source node's changes
												NodeList childNodes = nodeWithReusedParts.getChildNodes();
												for(int m = 0; m < childNodes.getLength(); m++) {
													if(childNodes.item(m).getNodeType() == Node.ELEMENT_NODE && 
															 childNodes.item(m).getNodeName().compareTo("Changes") == 0) {
														// Passing true reduces change keys to their last
														// segment, because the widgets copied from a part
														// keep their own short keys rather than the path
														// through the reuse.
														uiResource.preProcessChanges(nodeWithReusedParts, childNodes.item(m), true);
														uiResource.processChanges(childNodes.item(m), false);
													}
												}
											}
										}
										// Remove reuse
										reusedPart.getParentNode().removeChild(reusedPart);
									}
								}
							}
						}
					}
				}
			}
		}
	
		// Parts may themselves contain reuses, which are now inside this node, so the node is
		// scanned again. The call stops once a pass finds no unexpanded key.
		if(reusedPartsFound) {
			// Continue recursively
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}	
	}
	
	/**
	 * Copies a base frame's primary widgets into the target frame's primary contents. When the
	 * target's Changes has exactly one element with a clone's key, that change's enabled, selected
	 * and type attributes and its description and text are merged into the clone first. Either
	 * frame lacking PrimaryLayer/contents makes the call do nothing.
	 */
	private void updateFrameWithBaseFramePrimary(Node baseFrame, Node targetFrame) {

		// cloneNode keeps a copy in the base frame's document, and a DOM node can only be appended
		// within its own document, so frames from different documents are skipped.
		if (!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument()))
			return;
		
		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0);
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
		if (_sourceContents == null)
			return;

		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0);
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
		if (_targetContents == null)
			return;

		// Walk through child elements
		NodeList _nodeList = _sourceContents.getChildNodes();
		
		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0);
		
		for (int i = 0; i < _nodeList.getLength(); i++) {
			if (_nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				// Deep clones leave the base frame untouched, so the same base frame can feed
				// several storyboard frames.
				Node inherited = _nodeList.item(i).cloneNode(true);
				if (_targetChanges != null) {
					String key = PublishServiceUtil.getNodeAttributeValue (inherited, "key");
					if (key != null) {
						NodeList changes = PublishServiceUtil.xPathQuery (_targetChanges, 
								"*[@key='" + key + "']");
						// Zero or several matching changes leave the clone exactly as inherited.
						if (changes.getLength() == 1) {
							Node change = changes.item(0);
							mergeAttributes (change, inherited, getWidgetAttributesToUpdate());
							updateUIInfo(change, inherited);
						}
					}
				}
				// Clones are appended after the target's existing widgets, keeping the base
				// frame's order.
				_targetContents.appendChild(inherited);
			}
		}
	}

	/**
	 * Turns a frame's primary-layer widgets into sketch widgets and adds them to the target's
	 * uisketch:widgets element. Nothing happens when the frame has no PrimaryLayer/contents or the
	 * target has zero or several widgets elements.
	 */
	private void updateDocumentWithFramePrimary(Node frameNode, Document targetDocument) {
		
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer", 0);
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0);
		if (_contents == null)
			return;


		// Add the frame's widgets to the 'uisketch:widgets' element of the target document
		NodeList widgetsList = targetDocument.getElementsByTagName("uisketch:widgets");
		// getElementsByTagName matches the qualified name "uisketch:widgets", so the target must
		// use that exact prefix.
		int size = widgetsList.getLength();
		if (size == 1) {
			Node wNode = widgetsList.item(0);
			// Fetching the first same-named child of the parent gives the widgets node typed as an
			// Element, which PubElement needs.
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(), "uisketch:widgets", 0);
			PubElement eWidgets = new PubElement(e, targetDocument);
			// the number of existing widgets is needed for PubUiSketches.processWidgets(...)
			new PubUiSketches().processWidgets(_contents, eWidgets, getLastWidgetId(targetDocument));
		}
	}

	/**
	 * Counts the widget elements under any uisketch/widgets, matched by local name; 0 when there
	 * are none. The count is passed to processWidgets as the number of widgets already present, so
	 * that new widgets are numbered after them.
	 */
	private int getLastWidgetId(Document document) {
		int widgetId = 0;
		NodeList widgets = PublishServiceUtil.xPathQuery (document, 
				"//*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");
		widgetId = widgets.getLength();
		return widgetId;
	}
	
	/**
	 * Applies the frame's Changes to the sketch widgets. The widget map is rebuilt from the
	 * target, then each change key is shortened one leading segment at a time until a suffix
	 * matches. For example, change "f1/g/w7" tries "g/w7" and then "w7".
	 */
	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument) {
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes");

		// Only a frame with exactly one Changes child, and with at least one child inside it, is
		// processed.
		if (changesNodes.getLength() != 1)
			return;
		
		Node changesNode = changesNodes.item(0);
		if (changesNode == null || !changesNode.hasChildNodes())
			return;
		
		NodeList changes = changesNode.getChildNodes();
		
		// get a list of widgets
		NodeList targetNodes = PublishServiceUtil.xPathQuery (targetDocument, 
				"/*[local-name()='dataSource']/*[local-name()='artifact']" + 
				"/*[local-name()='aggregatedContent']/*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");
		// construct a widgets map, where keys match the key from ui sketch diagram
		constructWidgetsMap(targetNodes);
		
		// changes is the child list of the frame's Changes. Text nodes are skipped, and elements
		// whose key is missing or blank are skipped.
		for (int i = 0; i < changes.getLength(); i++) {
			Node change = changes.item(i);
			if (change.getNodeType() == Node.ELEMENT_NODE) {
				String key = PublishServiceUtil.getNodeAttributeValue(change, "key");
				if (key == null || key.trim().length() == 0)
					continue;
				
				// The first pass already drops the first segment, matching how constructWidgetsMap
				// stores keys. A key with no '/' is tried once unchanged, because indexOf returns
				// -1 and substring(0) keeps the whole key.
				do {
					// Only the first matching suffix gets the change, and the loop breaks so that
					// shorter suffixes cannot match another widget.
					key = key.substring(key.indexOf('/') + 1);
					Node node = widgetsMap.get(key);
					if (node != null) {
						updateWidgetInfo (change, node);
						break;
					}
				} while (key.indexOf('/') > -1);
			}
		}
	}
	
	/**
	 * Shared instance state: it holds only the widgets of the most recent constructWidgetsMap
	 * call. updateDocumentWithFrameChanges must rebuild it before every lookup, and two
	 * interleaved calls on one instance would overwrite each other's map.
	 */
	private Map<String, Node> widgetsMap = new HashMap<String, Node>();

	/**
	 * Cleared and rebuilt on every call. Widgets whose key is missing or blank are left out.
	 */
	private void constructWidgetsMap(NodeList nodesList) {
		widgetsMap.clear();
		for (int i = 0; i < nodesList.getLength(); i++) {
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key");
			if (key == null || key.trim().length() == 0)
				continue;
			// The key is stored without its first segment, for example "sk1/w3" is stored as "w3".
			// When two widgets reduce to the same key, the later one replaces the earlier.
			key = key.substring(key.indexOf('/') + 1);
			widgetsMap.put(key, node);
		}
	}

	/**
	 * Built on first use by getWidgetAttributesToUpdate and never changed afterwards.
	 */
	private Set<String> widgetAttributesToUpdate = null;
	
	/**
	 * Lists the attribute names that a change may copy onto an existing widget: enabled, selected
	 * and type. Other change attributes, such as key, are left alone.
	 */
	private Set<String> getWidgetAttributesToUpdate() {
		if (widgetAttributesToUpdate == null) {
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled");
			widgetAttributesToUpdate.add("selected");
			widgetAttributesToUpdate.add("type");
		}
		return widgetAttributesToUpdate;
	}
	
	
	/**
	 * Copies from source onto target only the attributes whose names are in nameFilter, replacing
	 * any same-named attribute on the target. A null filter copies nothing. importNode lets the
	 * source attributes belong to another document.
	 */
	public static void mergeAttributes (Node source, Node target, Set<String> nameFilter) {
		NamedNodeMap sourceAttributes = source.getAttributes();
		NamedNodeMap targetAttributes = target.getAttributes();
		for (int j = 0; j < sourceAttributes.getLength(); j++) {
			Node sourceAttribute = sourceAttributes.item(j);
			// Skipping when the filter is null means a caller must pass a set to copy anything at
			// all.
			if (nameFilter == null || !nameFilter.contains(sourceAttribute.getNodeName()))
				continue;
			// setNamedItem replaces an existing attribute of the same name and adds it otherwise.
			targetAttributes.setNamedItem (target.getOwnerDocument().importNode(sourceAttribute,true));
		}
	}
	
	/**
	 * Builds a widget:description with an id and an h:div from the source node's base:description
	 * child. When that description has an h:p child, only the text of the first h:p is kept;
	 * otherwise every child of the description is imported into the div unchanged.
	 */
	private void constructDescription(Node sourceNode, PubElement target) {
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, 
				 "base:description", 0);

		if (_description != null) {
			PubElement description = target.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), 
				 "widget:description", null);
	
			description.addAttribute("id", 
					PublishServiceUtil.getNodeAttributeValue (_description, "id"));

		
			// Only the first h:p is looked at, so text in later paragraphs is dropped when a p is
			// present.
			Node _p = PublishServiceUtil.getChildElementByTagName(_description, 
					 "h:p", 0);

			PubElement div = description.addPubElementNS(PublishServiceUtil.PubNS.H.getNamespaceUri(), "h:div", null);
			Document divOwnerDocument = div.getElement().getOwnerDocument();
			// With no paragraph, every child is imported, including text and markup, so that rich
			// content is kept as it is.
			if (_p == null) {	
				NodeList _descriptionChildNodeList = _description.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList.getLength();
				for (int i = 0; i < _descriptionChildNodeListLength; i++) {
					Node _descriptionChildNode = _descriptionChildNodeList.item(i);
					div.appendNode(divOwnerDocument.importNode(_descriptionChildNode, true));
				}
			} else {
				// setTextContent replaces the div's children with the paragraph's plain text and
				// drops any markup inside the paragraph.
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}
	
	/**
	 * Copies a change's description and text onto a sketch widget. When the source has exactly one
	 * description/p: a target with no description/div gets one built by constructDescription, and
	 * a target with exactly one div gets the p's text. When the source has exactly one "text"
	 * child and the target has exactly one, the text is copied.
	 */
	private void updateUIWidgetInfo(Node source, Node target) {
		// get all 'description/p' elements, but we need only the  first one
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery (source, 
				"*[local-name()='description']/*[local-name()='p']");
		// Zero or several description paragraphs in the change leave the widget's description
		// untouched.
		boolean updateDescription = sourceDescriptions.getLength() == 1;
		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0); 
			// get target descriptions..
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery (target, 
					"*[local-name()='description']/*[local-name()='div']");
			// if there is no 'description' in the target
			if (targetDescriptions.getLength() == 0) {
				// Build a 'widget:description' from the source description
				Document targetDoc = target.getOwnerDocument();
				// The target is a widget element from the published sketch, so the cast holds and
				// constructDescription appends to it directly.
				constructDescription(source, new PubElement((Element)target, targetDoc));
			} else {
				// No need to replace the entire tree. Let's take the first 'div' of the target and will 
				// assign content of 'p' of the source element
				updateDescription = targetDescriptions.getLength() == 1;
				if (updateDescription) {
					Node targetDescription = targetDescriptions.item(0);
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}

		// Update the text of the widget
		NodeList sourceTexts = PublishServiceUtil.xPathQuery (source, "text");
		// The source "text" is matched by its name without a prefix, while the target's text is
		// matched by local name, because the published widget may use a prefixed name.
		boolean updateText = sourceTexts.getLength() == 1;

		if (updateText) {
			Node sourceText = sourceTexts.item(0); 
			NodeList targetTexts = PublishServiceUtil.xPathQuery (target, 
				"*[local-name()='text']");
			updateText = targetTexts.getLength() == 1;
			if (updateText) {
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}		
	}

	/**
	 * Copies a change's description and text onto a diagram widget in the same document. A missing
	 * target element gets a deep clone of the source; exactly one existing target element gets the
	 * source's text content; several targets are left alone.
	 */
	private void updateUIInfo(Node source, Node target) {
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery (source, "*[local-name()='description']");
		boolean updateDescription = sourceDescriptions.getLength() == 1;
		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0); 
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery (target, 
				"*[local-name()='description']");
			// Only reached after updateFrameWithBaseFramePrimary has checked that both frames
			// share a document, so the clone can be appended without importNode.
			if (targetDescriptions.getLength() == 0) {
				// A missing description or text is cloned onto the target. The clone already
				// carries the content, so no text is copied afterwards.
				target.appendChild(sourceDescription.cloneNode(true));
				updateDescription = false;
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
			}
			if (updateDescription) {
				Node targetDescription = targetDescriptions.item(0);
				targetDescription.setTextContent(sourceDescription.getTextContent());
			}
		}
		
		NodeList sourceTexts = PublishServiceUtil.xPathQuery (source, "text");
		boolean updateText = sourceTexts.getLength() == 1;

		if (updateText) {
			Node sourceText = sourceTexts.item(0); 
			NodeList targetTexts = PublishServiceUtil.xPathQuery (target, 
				"*[local-name()='text']");
			// Same three-way rule as for the description: clone when missing, copy text when there
			// is exactly one, skip when there are several.
			if (targetTexts.getLength() == 0) {
				target.appendChild(sourceText.cloneNode(true));
				updateText = false;
			} else {
				updateText = targetTexts.getLength() == 1;
			}
			if (updateText) {
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}

	/**
	 * The widget's enabled, selected and type attributes are replaced first, then its description
	 * and text.
	 */
	private void updateWidgetInfo(Node source, Node target) {
		mergeAttributes (source, target, getWidgetAttributesToUpdate());
		updateUIWidgetInfo(source, target);
	}

	/**
	 * Replaces the request with a resources URL that lists the members of each collection. For
	 * every collectionURI it fetches the collection RDF, applies its snapshot if one is present,
	 * and adds each artifact resource value followed by a comma. For example, members a and b give
	 * "/publish/resources?resourceURI=a,b" on the front-side URL.
	 */
	private URLDisector createCollectionUrl(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception {

		Document resourceDocument = null;
		StringBuilder resourceIdBuilder = new StringBuilder ();
		StringBuilder urlBuilder = new StringBuilder();

		// Ids are visited in request order, so the listed members keep collection order and then
		// request order.
		for (String resourceId : requestUrl.getValues("collectionURI")) {
			resourceDocument = pubResourceContext.getResourceDocument (Config.getInstance().getRDMFrontSideURL() + 
					"/resources/" + resourceId);
			if (resourceDocument != null) {
				// Extract snapshot info

				NodeList snapShotNodeList = PublishServiceUtil.xPathQuery (resourceDocument, 
						"/*[local-name()='RDF']/*[local-name()='Collection']" +
						"/*[local-name()='snapshot']/@*[local-name()='resource']");

				// Only a collection with exactly one non-empty snapshot reference sets snapshot
				// info. When several collections carry snapshots, each one sets it again in turn.
				if (snapShotNodeList.getLength() == 1) {
					String snapShotString = snapShotNodeList.item(0).getNodeValue();

					if (!snapShotString.equals("")) {
						// The URL held by a URLDisector built from a request has no query string,
						// and it is the base for resolving the snapshot reference.
						URI snapShotURI = requestUrl.getURL().toURI();
						// A relative snapshot reference is resolved against the request URL; an
						// absolute one is kept as it is.
						snapShotURI = snapShotURI.resolve(snapShotString);

						snapShotString = snapShotURI.toString();
						pubResourceContext.initializeSnapshotInfo(snapShotString);
					}
				}
				
				NodeList resourceList = PublishServiceUtil.xPathQuery (resourceDocument, 
					"/*[local-name()='RDF']/*[local-name()='Collection']" +
					"/*[local-name()='artifact']/@*[local-name()='resource']");

				// The attribute values are appended as they stand, so whether they are bare ids or
				// full URIs depends on the collection content.
				for (int i = 0; i < resourceList.getLength(); i++) {
					resourceIdBuilder.append (resourceList.item(i).getNodeValue());
					resourceIdBuilder.append(',');
				}
			}								
		}

		urlBuilder.append (Config.getInstance().getRDMFrontSideURL()); 
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIdBuilder);
	
		// Only the final trailing comma is removed. A request with no members ends in
		// "resourceURI=".
		return new URLDisector(urlBuilder.toString().replaceFirst(",$", ""));
	}

	/**
	 * Builds a resource element carrying the resource's id, type and revision, with a revisions
	 * element built from the revisions feed and a comments element built from the comments
	 * service. It returns null when the resource cannot be described, and the bare resource
	 * element when either fetch fails.
	 */
	private Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceId) throws Exception {

		Document revisionsDOM = null;
		Document commentsDOM =  null;
		Document resultsDOM =  null;
		Document resourceDOM = null;

		PublishService.logger.debug("Retrieve " + resourceId);

		// Any "@suffix" is removed, for example "r12@3" becomes "r12". The revision and comments
		// lookups use only the base id.
		int posRevision = resourceId.indexOf("@");
		if (posRevision > -1){
			resourceId = resourceId.substring(0,posRevision);
		}
		String resourceUrl =  Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId;
		
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo (resourceId, true);
		// Without describe info there is no format, so no type could be set and no document is
		// built.
		if (describeInfo == null)
			return resourceDOM;
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType (rdfFormat);
		String artifactRevision = describeInfo.eTag;

		// Create <resource> element
		resourceDOM  = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource");
		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);
		resourceDOM.appendChild(resourceElement);

		// The revisions service is queried with the full front-side resource URL, while the
		// comments service below gets the bare id.
		resultsDOM = pubResourceContext.getResourceDocument(
				Config.getInstance().getRDMFrontSideURL() + "/revisions?url=" + resourceUrl);
		if (resultsDOM == null)
			return resourceDOM;
		// Create <revisions> element
		revisionsDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element element = revisionsDOM.createElement("revisions");
		revisionsDOM.appendChild(element);
		// Copy all children of <feed> to <revisions>
		PublishServiceUtil.appendChildNodes (PublishServiceUtil.getNodeByTagName(revisionsDOM, "revisions"),
				PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='feed']/*"));
			
		// A failure here also drops the revisions already built, because both children are
		// attached only at the end.
		resultsDOM = pubResourceContext.getResourceDocument(
		Config.getInstance().getRDMFrontSideURL() + "/comments?resourceURI=" + resourceId);
		if (resultsDOM == null)
			return resourceDOM;	
		// Create <comments> element
		commentsDOM = PublishServiceUtil.loadDOMInputStream(null);
		element = commentsDOM.createElement("comments");
		commentsDOM.appendChild(element);
		// Copy all children of <comments> to <comments>
		PublishServiceUtil.appendChildNodes (PublishServiceUtil.getNodeByTagName(commentsDOM, "comments"),
				PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='comments']/*"));

		// The revisions element is attached before the comments element, so revisions always come
		// first.
		PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), revisionsDOM);
		PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), commentsDOM);
        

		return resourceDOM;
	}
	
	
	/**
	 * Set the response to be bad request.  This does not build the string using
	 * a buffer.
	 * 
	 * @param requestPath	the request path
	 * @param response		the HTTP response
	 */
	private void badRequest(String requestPath, HttpResponse response) {
		// Bad request
		String msg = NLS.bind(ServerMessages.Reporting_InvalidServiceRequest, requestPath);
		// The message includes the request path so the client can see which route was rejected.
		// The body is written first and the status code is set afterwards.
		PublishService.logger.debug(msg);
		PublishServiceUtil.setResponse(response, msg);
		response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
	}


	/**
	 * Retrieves and stores dc:title, rdf:format, and rev data for incoming resources, 
	 * as well as basic data for snapshot versions of incoming resources.
	 * 
	 * @param pubResourceContext	the context for the publish service calls
	 * @param resourceId			the ID of the resource
	 * @throws Exception			if something goes wrong
	 */
	private void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		// A describe lookup without a null check: the project area and the incoming list read
		// below come from this object.
		DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		// Query the resources that link to this resource
		
		StringBuilder queryBuilder = new StringBuilder();
		// Finds resources in the front-side resources collection that link to this resource, for
		// example "dc:isPartOf=<F/resources> and link=<F/resources/r1>", where F is the front-side
		// URL. The second query below adds project and baseline conditions to this same builder.
		queryBuilder.append("dc:isPartOf=<");
		queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
		queryBuilder.append("/resources> and ");
		queryBuilder.append("link=<");
		queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
		queryBuilder.append("/resources/");
		queryBuilder.append(resourceId);
		queryBuilder.append(">");
		
		String properties [] = new String[] { "dc:title", 
											  "dc:format",
											  "jazz:resourceContext",
											  "etag" };

		String namespaces[] = new String[] { "h=http://www.w3.org/TR/REC-html40#" };

		QueryResults queryResults = QueryServiceUtil.query(queryBuilder.toString(), 
				properties, namespaces, pubResourceContext.getExecutionContext(), true);
		
		List<Result> results = queryResults.getResults();

		for (Result r : results) {

			// A result without a resource context binding is compared as the empty string.
			Binding b = r.getBindingByName("resourceContext");
			String resourceContext = b == null? "":b.getUri();
			
			// If the reference is from a resource in the same project as the 
			// request resource, and the resource has a snapshot to apply, skip 
			// this entry as it will be covered by the following query:			
			if (pubResourceContext.hasSnapshot() && 
					info.projectArea.equals(resourceContext))
				continue;

			// Store information about each result.
			LinkInfo incomingLink = new LinkInfo();
			
			b = r.getBindingByName("resource");
			incomingLink.uri = b.getUri();
			b = r.getBindingByName("etag");
			// Surrounding quotes are removed from the etag, so a value "\"7\"" becomes 7. A
			// missing etag leaves the revision null.
			incomingLink.revision = b == null? null : b.getLiteral().getContent().
				replaceAll("\"", "");
			b = r.getBindingByName("title");
			incomingLink.title = b == null? "" : b.getLiteral().getContent();
			b = r.getBindingByName("format");
			incomingLink.format = b == null? "" : b.getLiteral().getContent();
			// The id is the last URI path segment, for example a source URI ending in
			// "/resources/r4" gives "r4".
			incomingLink.id = incomingLink.uri.replaceFirst(".*/", "");		
			
			info.incoming.add(incomingLink);
		}
		
		// Without a snapshot, the first query has already covered every source, including those in
		// the same project.
		if (!pubResourceContext.hasSnapshot())
			return;

		// Add basic information about snapshot incoming link sources.  The 
		// query is analogous to the one above, except it adds the 
		// resource context and inBaseline query parts: 

		queryBuilder.append(" and jazz:resourceContext=<");
		// Appending to the same builder narrows the first query to the resource's own project and
		// the snapshot baseline. This replaces the same-project results that were skipped above.
		queryBuilder.append(info.projectArea);
		queryBuilder.append(">");
		queryBuilder.append(" and inBaseline=<");
		queryBuilder.append(pubResourceContext.snapshotUrl);
		queryBuilder.append(">");

		queryResults = QueryServiceUtil.query(queryBuilder.toString(), 
				properties, namespaces, pubResourceContext.getExecutionContext(), true);

		results = queryResults.getResults();
		
		for (Result r : results) {
			LinkInfo incomingLink = new LinkInfo();
			// Links from the snapshot query are tagged with the snapshot id, so a consumer can
			// tell them apart from links to current versions.
			incomingLink.snapshotId = pubResourceContext.snapshotId;

			Binding b = r.getBindingByName("resource");
			incomingLink.uri = b.getUri();
			b = r.getBindingByName("etag");
			incomingLink.revision = b == null? null : b.getLiteral().getContent().
				replaceAll("\"", "");
			b = r.getBindingByName("title");
			incomingLink.title = b == null? "" : b.getLiteral().getContent();
			b = r.getBindingByName("format");
			incomingLink.format = b == null? "" : b.getLiteral().getContent();
			incomingLink.id = incomingLink.uri.replaceFirst(".*/", "");
			
			info.incoming.add(incomingLink);
		}		
	}


	/**
	 * Retrieves link information for outgoing embedded resources and stores 
	 * it in the DescribeInfo for the specified resource.  The
	 * original XML document is passed in to extract the embedded URIs. 
	 * 
	 * @param pubResourceContext	the context for the publish service calls
	 * @param srcDom				the contents of the resource
	 * @param describeInfo			information gathered with the describe parameter in a query
	 * @throws Exception			if something goes wrong
	 */
	private void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext,
			Document srcDom, DescribeInfo describeInfo) throws Exception {

		// Collects the outgoing links of srcDom into describeInfo.outgoing, using three groups:
		// internal ids that have describe info, internal ids that do not, and external references.
		// An internal id has no ":/" and starts with "rrc". Undescribed ids are then described in
		// one batch, and those that succeed move to the first group.
		NodeList embedLinks = PublishServiceUtil.xPathQuery (srcDom, "//rte:diagram|//rte:story"
				+ "|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact"
				+"|//story:frame|//part:Reuse");
		
		// Create map containing link-key, links-uuid pairs, and a map of 
		// external links 
		Map<String, Set<Element>> baseLinkUris = new HashMap<String, Set<Element>>();
		Map<String, Set<Element>> links = new HashMap<String, Set<Element>>();
		Map<String, Set<Element>> externalLinkUris = new HashMap<String, Set<Element>>();
		// The URL is read from the first attribute present, checked in this order: srcId, href,
		// src, rdf:resource, master, ref. srcId comes first, so a rich text element expanded by
		// enrichArtifactRichText is linked by its bare id rather than its rewritten src.
		for (int i = 0; i < embedLinks.getLength(); i++) {

			Element elt = (Element)embedLinks.item(i);
			NamedNodeMap attributes = elt.getAttributes();

			String urlValue = "";
			// An element carrying none of these attributes keeps "" and is skipped below.
			if (attributes.getNamedItem("srcId") != null) {
				urlValue = attributes.getNamedItem("srcId").getNodeValue();
			} else if (attributes.getNamedItem("href") != null) {
				urlValue = attributes.getNamedItem("href").getNodeValue();
			} else if (attributes.getNamedItem("src") != null) {
				urlValue = attributes.getNamedItem("src").getNodeValue();
			} else if (attributes.getNamedItem("rdf:resource") != null) {
				urlValue = attributes.getNamedItem("rdf:resource").getNodeValue();
			} else if (attributes.getNamedItem("master") != null) {
				urlValue = attributes.getNamedItem("master").getNodeValue();
				// For a master, "#k" points inside this document and is skipped, "sk1#k" is
				// reduced to "sk1", and a value without '#' is kept whole.
				int idx = urlValue.indexOf("#");
				if (idx == 0)
					continue; // Internal master
				if (idx > 0)
					urlValue = urlValue.substring(0, idx);
			} else if (attributes.getNamedItem("ref") != null) {
				urlValue = attributes.getNamedItem("ref").getNodeValue();
				int idx = urlValue.indexOf("#");
				if (idx == 0)
					continue; // Internal reference
				if (idx > 0)
					urlValue = urlValue.substring(0, idx);
			}

			// Each map keeps a set of elements per URL, so several elements pointing to one target
			// each produce their own LinkInfo.
			if (urlValue.compareTo("") !=0) {
				// Anything containing ":/" is treated as external, for example an http URL; a bare
				// id starting with "rrc" is internal.
				if (urlValue.indexOf(":/") == -1 && urlValue.startsWith("rrc")) {
					// Ids described earlier in this request, such as the other requested
					// resources, skip the batch describe.
					if (pubResourceContext.getDescribeInfo(urlValue) != null) {
						Set<Element> eltSet = links.get(urlValue);
						if (eltSet == null){
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						links.put(urlValue, eltSet);						
					} else {
						Set<Element> eltSet = baseLinkUris.get(urlValue);
						if (eltSet == null){
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						baseLinkUris.put(urlValue, eltSet);						
					}
				}else {
					// External values are stored exactly as written in the document, and the same
					// text becomes the link's relation.
					Set<Element> eltSet = externalLinkUris.get(urlValue);
					if (eltSet == null){
						eltSet = new HashSet<Element>();
					}
					eltSet.add(elt);
					externalLinkUris.put(urlValue, eltSet);						

				}
			}
		}

		// Get describe information for links that may not have it yet.

		for (String id : pubResourceContext.describe(baseLinkUris.keySet()).keySet()) {
			Set<Element> linkElements = baseLinkUris.get(id);
			links.put(id, linkElements);
			baseLinkUris.remove(id);
		}
		
		// A described target gets its DescribeInfo attached. Its title comes from the link element
		// unless that text is empty; otherwise the title stays unset so the target's own title can
		// be used.
		for (Map.Entry<String, Set<Element>> link : links.entrySet()) {
			DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
			if (info != null) {
				for (Element le : link.getValue()) {
					// Store information about the source
					LinkInfo outgoingLink = new LinkInfo();			
					outgoingLink.info = info;
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel =  relNode.getTextContent();
					}
					// base:link carries its label in a title attribute; the other elements use
					// their text content.
					String title =  le.getNodeName().equals("base:link")?
							le.getAttribute("title"):le.getTextContent();
					// Frames and reuses have no meaningful text, so their titles are cleared and
					// the target's title is used.
					if (le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse")) {
						title = "";
					}
					if(!"".equals(title)) {
						outgoingLink.title = title;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		// Internal ids that could not be described become links to the full front-side resource
		// URL.
		for (Map.Entry<String, Set<Element>> entry : baseLinkUris.entrySet()) {
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					// Store information about the source
					LinkInfo outgoingLink = new LinkInfo();
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel =  relNode.getTextContent();
					}
					// The relation is the front-side resources URL plus the id, for example
					// F/resources/r7, where F is the front-side URL.
					outgoingLink.relation = Config.getInstance().getRDMFrontSideURL()+
						 	"/resources/" + entry.getKey();
					String title =  le.getNodeName().equals("base:link")?
							le.getAttribute("title"):le.getTextContent();
					
					if(!"".equals(title)) {
						outgoingLink.title = title;
					}else{
						// With no text, the URL itself serves as the visible title.
						outgoingLink.title = outgoingLink.relation;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}
		
		// External links carry the raw reference as their relation, and the element's text as
		// title when there is any.
		for (Map.Entry<String, Set<Element>> entry : externalLinkUris.entrySet()) {
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					// Store information about the source
					LinkInfo outgoingLink = new LinkInfo();
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel =  relNode.getTextContent();
					}
					String title =  le.getNodeName().equals("base:link")?
							le.getAttribute("title"):le.getTextContent();
					if(!"".equals(title)) {
						outgoingLink.title = title;
					}
					// The key is the URL before any '#' was removed only for master and ref
					// values; href and src values are kept whole.
					outgoingLink.relation = entry.getKey();
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}
	}



	/**
	 * Return the aggregated content of a BA artifact
	 * 
	 * @param pubResourceContext		the context for the publish service calls
	 * @param srcDom					the source document
	 * @param pubType
	 * @param xPathQuery				the XPath query identifying the BA artifacts
	 * @param prependUnderscore			prepend an underscore to the type names of the aggregated artifacts
	 * @return
	 * 									the document containing the aggregated content
	 * @throws Exception
	 */
	private Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, String xPathQuery, boolean prependUnderscore) throws Exception {
		// The wrapper element is named from the child type's plural, for example plural "actors"
		// gives aggregatedActorsContent. Every XPath match becomes a child resource that is not
		// primary and does not generate content.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + 
						 	 pubType.plural.substring(0,1).toUpperCase() + 
						 	 pubType.plural.substring(1) + 
						 	 "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
		if (nodeList != null) {
			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				Document childResourceDom = null;
				Node node1 = nodeList.item(i);
				// Each match's value is reduced to its last path segment, so an href ending in
				// "/resources/r3" and a bare "r3" resolve to the same id.
				String resourceId = node1.getNodeValue().replaceAll(".*/", "");
				// srcDom is passed on so that a child can read data the parent added, such as
				// usecaseLinks for use cases; prependUnderscore selects the child's PubType
				// variant.
				childResourceDom = getResource(pubResourceContext, resourceId, false, srcDom, prependUnderscore, false);

				PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
			}
		}
		return dom;
	}

	/**
	 * Return the aggregated content of a BA artifact that have a describe info
	 * 
	 * @param pubResourceContext		the context for the publish service calls
	 * @param srcDom					the source document
	 * @param pubType
	 * @param children 					list of child resources
	 * @param prependUnderscore			prepend an underscore to the type names of the aggregated artifacts
	 * @return
	 * 									the document containing the aggregated content
	 * @throws Exception
	 */
	private Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, Collection<DescribeInfo> children, boolean prependUnderscore) throws Exception {
		// Same wrapper as the XPath overload, but the children come from DescribeInfo objects
		// gathered from link lists.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + 
						 	 pubType.plural.substring(0,1).toUpperCase() + 
						 	 pubType.plural.substring(1) + 
						 	 "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		for(DescribeInfo childInfo: children) {
			// Children are fetched as non-primary resources, so their own incoming and
			// link-service links are not gathered.
			Document childResourceDom = getResource(pubResourceContext, childInfo.id, false, srcDom, prependUnderscore, false);
			PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
		}
		return dom;
	}
	
	
	/**
	 * This function implements the 'fields' query
	 * 
	 * @param pubResourceContext		the context for the publish service calls
	 * @param xPathQuery				the xPath query that identifies the fields to be returned
	 * @return
	 * 									the string containing the filtered XML document
	 * @throws Exception
	 */
	private String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
		// Reads back the XML already written to the response, runs the XPath over it and
		// serializes each matching node in document order, with no XML declaration, into one
		// concatenated string.
		String str = "";
		Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());

    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        DOMSource domSource;
        
		// Matches are written one after another into the same writer, with no separator and no
		// common root element.
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
		for (int i = 0; i < nodeList.getLength(); i++) {
			domSource = new DOMSource(nodeList.item(i));
			transformer.transform(domSource, streamResult);
		}
        
		str = stringWriter.toString();
		
		return str;
	}
	
		
	/**
	 * The platform line separator, added after each line read from a template file.
	 */
	private static final String LINE_END = System.getProperty("line.separator");
	
	
	/**
	 * Reads the JAR-style manifest at dir/META-INF/MANIFEST.MF. Its named entries list the
	 * resources that doInitialize uploads. A missing file raises FileNotFoundException.
	 */
	private Manifest getManifest(String dir) throws FileNotFoundException, IOException {
		// dir must end with '/' or the file name would join onto the last directory name;
		// doInitialize passes a path that ends with '/'.
		String manifestPath = dir + "/META-INF/MANIFEST.MF";
		return new Manifest(new FileInputStream(manifestPath));
	}
	
	/*
	 * Collects HTML messages for the response until it is closed
	 */
	public class ResponseBuilder {
		
		/**
		 * The HTML body collected so far, starting with the opening html and body tags.
		 */
		StringBuffer response;
		private boolean closed;
		
		/**
		 * Builds the opening tags at once, so closeResponse always yields a complete HTML document
		 * even if nothing was added.
		 */
		public ResponseBuilder() {
			response = new StringBuffer("<html><body>");
		}
		
		/**
		 * Messages are ignored after closeResponse, so code that runs after the finally block in
		 * doInitialize cannot change the written body.
		 */
		public void addToResponse(String message) {
			if(!closed) {
				response.append(message);
				response.append("<br/>");
			}
		}
		
		/**
		 * Appends the closing tags, marks the builder closed and returns the full HTML.
		 */
		public String closeResponse() {
			response.append("</body></html>");
			closed = true;
			return response.toString();
		}
	}
	
	/**
	 * Uploads the initialization resources listed in a manifest under the app config directory to
	 * storage, then writes an HTML summary. It answers 500 when the directory is missing and 201
	 * when every entry has been processed.
	 */
	private void doInitialize(HttpRequest request, HttpResponse response) throws IOException {
		ResponseBuilder builder = new ResponseBuilder();
		
		String requestURI = RequestUtils.getRequestURI(request);
		// Keeps the request URI up to and including the slash before "/publish", for example
		// ".../app/publish/initialize" gives ".../app/". This base URL replaces the repository
		// placeholder inside template libraries.
		String repoURI = requestURI.substring(0, requestURI.indexOf("/publish")+1);
	
		// The static context supplies the config directory. Without it the call fails before any
		// response body is written.
		IAppStaticContext context = RequestParams.getAppStaticContext(request.getParams());
		if (null == context)
			throw new IllegalStateException("Unable to retrieve application static context");
		
		try {
			// The trailing slash lets the manifest path and each entry's Location be joined by
			// plain concatenation.
			String resourcesPath = context.getAppContextConfigDir() + "/reporting/initialization/";

			//Verify if the resources exists
			if (!new File(resourcesPath).exists()){
				// Writing messages and status before return still produces a body, because the
				// finally block writes the builder.
				builder.addToResponse(NLS.bind(ServerMessages.Reporting_ResourcePathNotFound, "")); 
				builder.addToResponse(NLS.bind(ServerMessages.Reporting_SearchLocation, resourcesPath));
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			// Each named entry has a Content-Type and a Location relative to the initialization
			// directory.
			Manifest mf = getManifest(resourcesPath);
			Map<String, Attributes> mfEntries = mf.getEntries();
			for (String name : mfEntries.keySet()){
				Attributes attributes = mfEntries.get(name);

				String contentType = attributes.getValue(Attributes.Name.CONTENT_TYPE);
				// The entry name becomes the storage slug for single files; for directories, each
				// file's own name is used.
				String location = attributes.getValue("Location");
				File file = new File(resourcesPath + location);

				// Entries whose Location does not exist are skipped silently, and success is still
				// reported at the end.
				if (file.exists()){
					// if the location is a file POST it
					if(file.isFile()) {
						//This is a template library so we have to substitute the
						//___REPOSITORY_URL___ with the real repository URL
						if(name.endsWith("templateLibrary")) {
							// Template library entries, whose names end in "templateLibrary", are
							// read as text so that the repository placeholder can be replaced
							// before upload.
							String contents = getXMLContentsFromFile(resourcesPath + location);
							contents = contents.replaceAll("___REPOSITORY_URL___", repoURI);
							// The edited text is encoded as UTF-8 bytes for the upload.
							postResource(request,response,contents.getBytes(CharSet.Utf8.name()), contentType, name);
						} else {
							postResource(request, response, file, contentType, name);
						}
						// else the location is a directory so POST each file in the directory
					} else {
						// Only regular files directly in the directory are posted; subdirectories
						// are ignored.
						for(File f : file.listFiles()) {
							if(f.isFile()) {
								postResource(request, response, f, contentType, f.getName());
							}
						}
					}
				}
			}

			builder.addToResponse(NLS.bind(ServerMessages.Reporting_InitializationCompletedSuccessfully, ""));
			// 201 is set after every entry, whatever each postResource returned.
			response.setStatusCode(HttpStatus.SC_CREATED);
		} finally {
			// The body is written in finally, so a thrown IOException still sends the messages
			// collected so far.
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
		}
	}

	private String postResource(HttpRequest request, HttpResponse response, byte[] resourceFileContents, String contentType, String slug) throws IOException {
		// The HTTP client is built from the incoming request, so storage calls are made with OAuth
		// on the caller's behalf.
		PubHttpClientUtil httpClientUtil = PublishServiceUtil.getHttpClientWithOAuth(request);
		
		// if a resource with the same slug exists, delete it
		ProjectContext context = new ProjectContext(request);
		// The storage URL for this slug is the resources namespace plus "/" plus the slug. A
		// resource already there is deleted first, so repeated initialization replaces earlier
		// uploads.
		String url = Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Resources.getNamespace() + "/"+slug;
		HttpResponse headResponse = httpClientUtil.headResource(url);
		// A HEAD status other than 200, or no response, means there is nothing to delete and the
		// post goes ahead.
		if (headResponse != null && headResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			headResponse = httpClientUtil.deleteResource(url, "*");
		}
		
		// The post targets the collection, not the slug URL, and passes the slug along with the
		// project context taken from the request.
		HttpResponse jfsStorageResponse = httpClientUtil.postResource(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Resources.getNamespace(), resourceFileContents, resourceFileContents.length, contentType, slug, context);
		try {
		// No storage response turns the outer response into 500 and returns null. The finally
		// block still runs with the null response.
		if (jfsStorageResponse == null) {
			RestService.setError(response,HttpStatus.SC_INTERNAL_SERVER_ERROR, "Could not create resource");
			return null;
		}

		Header header = jfsStorageResponse.getFirstHeader("Location");
		if (header == null)
			return null;
		
		// The new id is the text after the last '/' of the Location header, for example
		// ".../resources/abc" gives "abc".
		return header.getValue().substring(header.getValue().lastIndexOf("/")+1);
		} finally {
			
			// The storage response is released on every path, including the early returns.
			httpClientUtil.finalizeResponse(jfsStorageResponse);
		}
	}
	
	private String postResource(HttpRequest request, HttpResponse response, File resourceFile, String contentType, String slug) throws IOException {
		// The whole file is read into memory and then posted like any other byte content.
		byte[] content = StreamUtil.toBytes(new FileInputStream(resourceFile));				
		return postResource(request, response, content, contentType, slug);
	}
	
	/**
	 * Reads a text file with the platform's default charset, joining its lines with the platform
	 * separator. A final separator is always added, so a file without a trailing newline gains
	 * one.
	 */
	private String getXMLContentsFromFile(String filePath) throws IOException {
	    FileReader reader = new FileReader(filePath);
	    BufferedReader breader = new BufferedReader(reader);

	    StringBuffer contents = new StringBuffer();
	    String line;
	    // readLine strips line endings, so the original endings are replaced by LINE_END.
	    while((line = breader.readLine()) != null) {
	    	contents.append(line);
	    	contents.append(LINE_END);
	    }
	    
	    return contents.toString();
	}
	
	/**
	 * Retrieve a template resource
	 * @param request
	 * @param response
	 * 
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	protected void doGetResourceInternal(HttpRequest request, HttpResponse response, String uri)
			throws UnsupportedEncodingException, IOException {
		// The resource name is taken from the last segment of the request URI, for example
		// ".../publish/templateLibrary/reqs" gives "reqs".
		String requestURI = RequestUtils.getRequestURI(request);
		PublishService.logger.debug(request.getRequestLine().getMethod() + ": " + requestURI);
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String location = Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Resources.getNamespace() + "/"+name;
		
		//Build the jfs storage client with OAuth support
		PubHttpClientUtil httpClientUtil = PublishServiceUtil.getHttpClientWithOAuth(request);
		// The template is fetched from storage with the caller's OAuth identity. No response
		// becomes 500 with no body.
		HttpResponse jfsResponse = httpClientUtil.getResource(location);
		if(jfsResponse == null){
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		try {
			// The storage status, headers and body are copied onto the outgoing response. The
			// storage response is released afterwards, even if copying fails.
			HttpClientUtil.setResponse(response, jfsResponse, requestURI);
		} finally {
			httpClientUtil.finalizeResponse(jfsResponse);
		}
	}

	
	
	
	/**
	 * Return a review and its associated data.
	 * 
	 * @param pubResourceContext			the context for the publish service calls
	 * @param resourceId					the ID of the resource identifying the review
	 * @return
	 * 										the DOM containing the review artifact
	 * @throws Exception
	 */
	private Document getReview(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document resourceDOM  = PublishServiceUtil.loadDOMInputStream(null);
		
		// Create <resource> element
		Element resourceElement = resourceDOM.createElement("resource");
		resourceDOM.appendChild(resourceElement);

		// Retrieve review data
		StringBuffer reviewRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL()); 
		reviewRequestStringBuffer.append("/reviews/");
		reviewRequestStringBuffer.append(resourceId);
		
		Document reviewDOM = pubResourceContext.getResourceDocument(reviewRequestStringBuffer.toString() );
		if (reviewDOM == null)
			return null;

		// The Review element must be a child of the review document's first child. The
		// rrm:identifier added below carries the bare resource id.
		Element reviewElement = PublishServiceUtil.getChildElementByTagName(
				reviewDOM.getFirstChild(), "rrmReview:Review", 0);

		// The identifier is added to the review document before it is copied into the result, so
		// the copy includes it.
		Element identifierElement = PublishServiceUtil.createElement(reviewDOM, reviewElement, null, 
				"rrm:identifier");
		identifierElement.setTextContent(resourceId);

		PublishServiceUtil.appendNode (resourceElement, reviewDOM);
	
		// Retrieve review RDF data
		StringBuffer rdfRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL()); 
		rdfRequestStringBuffer.append("/query?describe=");
		rdfRequestStringBuffer.append(Config.getInstance().getRDMFrontSideURL());
		rdfRequestStringBuffer.append("/reviews/");
		rdfRequestStringBuffer.append(resourceId);
		
		// The review's RDF describe output is imported into the resource element. Without it, the
		// result holds only the review.
		Document rdfDOM = pubResourceContext.getResourceDocument(rdfRequestStringBuffer.toString() );
		if (rdfDOM == null)
			return resourceDOM;
		
		PublishServiceUtil.importNodes(rdfDOM, resourceElement);
	
		// Extract the project URI from the artifact
		NodeList nodeList = PublishServiceUtil.xPathQuery(rdfDOM, 
				"/rdf:RDF/rdf:Description/*[local-name()='resourceContext']/@rdf:resource");

		// The project area is the first resource context found in the RDF. Without it, results and
		// comments cannot be fetched.
		if (nodeList == null || nodeList.getLength() <= 0)
			return resourceDOM;
	
		String projectArea = nodeList.item(0).getNodeValue();	

		// Retrieve review result links
		Header[] headers = new Header[1];
		// The results request must carry the project area in an owning-context header.
		headers[0] = new BasicHeader("net.galbenia.jfs.owning-context", projectArea);
		StringBuffer resultsRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL()); 
		resultsRequestStringBuffer.append("/reviews/");
		resultsRequestStringBuffer.append(resourceId);
		resultsRequestStringBuffer.append("/results");
		
		// The results document is imported next to the review and its RDF. A failure here returns
		// without a comments element.
		Document resultsDOM = pubResourceContext.getResourceDocument (resultsRequestStringBuffer.toString(),
																  	  Collections.singletonList(headers[0]));
		if (resultsDOM == null)
			return resourceDOM;

		PublishServiceUtil.importNodes(resultsDOM, resourceElement);
		
		// One comments element collects the comments of every reviewed artifact, in the order the
		// artifacts appear in the review.
		Element commentsElement = PublishServiceUtil.createElement(resourceDOM, resourceElement, null, 
				"comments");

		
		//  query all artifacts
		
		String commentsRequestStem = Config.getInstance().getRDMFrontSideURL() + 
								 "/publish/comments?resourceURI=";
		
		// Each hasArtifactReview names one reviewed artifact. Its comments are fetched through the
		// publish comments route, so they arrive in dataSource form.
		for (Element hasArtifactReviewElement : PublishServiceUtil.getChildElementsByTagName(
				reviewElement, "rrmReview:hasArtifactReview")) {

			// Get the element representing the reviewed artifact
			Element reviewArtifactElement = PublishServiceUtil.getChildElementByTagName(
					hasArtifactReviewElement, "rrmReview:ReviewArtifact", 0);

			// Get the element holding the artifact ID
			Element artifactIdElement = PublishServiceUtil.getChildElementByTagName(
					reviewArtifactElement, "rrmReview:artifactId", 0);
			String artifactId = artifactIdElement.getTextContent();

			// Extract the resourceID from the string
			// <frontSideUrl>/resources/<resourceId>[?rev=<revision>]
			if (artifactId.lastIndexOf('/') != -1) {
				// The id after the last '/', for example ".../resources/r5?rev=2" gives
				// "r5?rev=2".
				artifactId = artifactId.substring(artifactId.lastIndexOf('/') + 1);
			}

			String commentsRequest ;
			// Any "?query" is removed, so "r5?rev=2" becomes "r5" and comments are fetched for the
			// artifact, not a specific revision.
			if (artifactId.lastIndexOf('?') != -1) {
				commentsRequest = commentsRequestStem + artifactId.substring(0, artifactId.lastIndexOf('?'));
			} else {
				commentsRequest = commentsRequestStem + artifactId;
			}

			// Query comments for the artifact ID parameter
			Document commentsDOM = pubResourceContext.getResourceDocument(commentsRequest);
			// An artifact whose comments cannot be fetched is skipped.
			if (commentsDOM != null) {
				PublishServiceUtil.importNodes(commentsDOM, commentsElement);
			}
		}
	
		return resourceDOM;
	}
	
	private final String getRequestServiceName (HttpRequest request) {
		String serviceName = request.getRequestLine().getUri();
		serviceName = serviceName.replaceFirst("\\/\\*","").replaceFirst("\\?.*","").replaceFirst(".*/","");
		return serviceName;
	}

	/**
	 * Decides whether a fetched artifact belongs in the current service. The resources service
	 * accepts every type. Any other service accepts a type only if PubType.valueOf(type
	 * uppercased) exists and its plural equals the service name ignoring case. A type with no
	 * matching constant is logged and rejected.
	 */
	private final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String artifactType) {
		boolean status = true;

		String serviceName = getRequestServiceName (pubResourceContext.getExecutionContext().getRequest()).toUpperCase();

		// The service name is uppercased here and each plural is uppercased too, so the comparison
		// ignores case.
		if (serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0) {
			try {
				// valueOf throws for a type with no constant, and the catch returns false.
				PubType pubType = PubType.valueOf(artifactType.toUpperCase());
				if (serviceName.compareTo(pubType.plural.toUpperCase()) != 0) {
					status = false;
				}
			} catch (Exception e) {
				PublishService.logger.error(e.getMessage(), e);
				return false;
			}
		}
		return status;
	}
	
	/**
	 * Return the resources data based on the Uri resources list of identifiers.
	 * 
	 * @param pubResourceContext			the context for the publish service calls
	 * @param resourceId					the ID of the resource identifying the resource to be returned
	 * @param generateContent				flag indicating whether to include the details of resources being aggregated
	 * @param srcDom						document containing the children's parent's resource data
	 * @param prependUnderscore				flag indicating whether an underscore is prepended to the type name of the artifact
	 * @param primaryArtifact				flag indicating whether the resource is being returned with the service group
	 * @return
	 * 										the DOM containing the resource and its content
	 * @throws Exception
	 */
	public Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact) throws Exception {
		// Builds a resource element with id, type, revision and optional rendering. It wraps the
		// fetched and enriched artifact and, for types with children, adds aggregated child
		// content. A null return means the id could not be described, its type is not served by
		// this route, or a wrapper fetch failed.
		Document artifactDOM = null;
		Document resourceDOM = null;
		Document allLinkTypesDOM = null;
		String artifactRevision = "";

		PublishService.logger.debug("Retrieve " + resourceId);

		// Describe info gives the format, URI, eTag and link lists. Without it, null is returned
		// and callers append nothing.
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null)
			return resourceDOM;
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType (rdfFormat);

		// If the artifact type is not valid for the service we should 
		// not return any data
		PublishService.logger.debug("Primary artifact : " + (primaryArtifact ? "yes":"no"));
		// For a primary artifact, a type mismatch returns null, so an actors request that includes
		// a requirement id drops that id.
		if (primaryArtifact && !isArtifactTypeValid (pubResourceContext, artifactType) ) {
			return resourceDOM;  
		}

		// Uppercased type names select PubType constants, for example "usecase" gives USECASE, or
		// _USECASE when prependUnderscore is set. A name with no constant leaves pubType null,
		// which turns off rendering and aggregation.
		String pubTypeName=  (prependUnderscore ? "_" : "") + artifactType.toUpperCase();
		PubType pubType = null;
		try {
			pubType =  PubType.valueOf(pubTypeName);
		} catch (IllegalArgumentException e) {
		}


		// Request the resource
		if (artifactType.startsWith("wrapper")) {

			// Unwrap wrapped resources
			artifactDOM = pubResourceContext.getResourceDocument ( describeInfo.uri.replaceFirst("\\/resources\\/", "\\/wrapper-resources\\/"));
			// Types that getArtifactType does not recognize are fetched from the wrapper-resources
			// path, made by replacing the first "/resources/" in the URI, and turned into a
			// base:wrapper document.
			if (artifactDOM == null)
				return resourceDOM;
			// Wrapper resources keep revision "", since only the non-wrapper branch reads the
			// eTag.
			artifactDOM = unwrapResource (pubResourceContext, artifactDOM, describeInfo);
			getResourceOutgoingBaseLinks (pubResourceContext, artifactDOM, describeInfo); 
		} else {
			// A failed fetch leaves artifactDOM null and skips link scanning and enrichment, but
			// the resource element is still built below.
			artifactDOM = pubResourceContext.getResourceDocument (describeInfo.uri);
			if (artifactDOM != null) {
				artifactRevision = describeInfo.eTag;
				// Process links must exist before the outgoing-link scan on the next step so that
				// they are recorded as outgoing links.
				if(artifactType.equals("definitions")){
					//Add the links to any process embedded inside
					addProcessLinks(artifactDOM);
				}
				// Links are collected before enrichment, so links inside rich text that is later
				// expanded inline are not added for this resource.
				getResourceOutgoingBaseLinks (pubResourceContext, artifactDOM, describeInfo);
				// Embedded diagrams get renderings and embedded rich text is copied inline,
				// recursively, through enrichArtifact.
				enrichArtifact(pubResourceContext,artifactDOM);
				// For sketches, the fetched document is replaced by one built by buildUIResource,
				// with masters and reused parts expanded and changes applied.
				if (artifactType.equals("uisketch")) {
					artifactDOM = buildUIResource(pubResourceContext, resourceId);
				}
			}
		}

		// We need information about the links
		if (primaryArtifact) {

			// We also need information about incoming links to a resource 
			getResourceIncomingBaseLinks (pubResourceContext, resourceId);
			// Incoming links come from two queries and from the link service. Only primary
			// artifacts gather them, so aggregated children carry outgoing links only.
			getLinkServiceLinks (pubResourceContext, resourceId);
		}

		// Create <resource> element
		resourceDOM  = PublishServiceUtil.loadDOMInputStream(null);
		// The resource element carries the bare id, the type name from getArtifactType, and the
		// revision from the eTag (empty for wrappers and failed fetches).
		Element resourceElement = resourceDOM.createElement("resource");
		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);
		// Only the use case diagram, screen flow, UI sketch, storyboard and process types get an
		// image rendering attribute.
		if(pubType == PubType.USECASECONTEXT || 
		   pubType == PubType.SCREENFLOW || 
		   pubType == PubType.UISKETCH || 
		   pubType == PubType.STORYBOARD ||
		   pubType == PubType.DEFINITIONS) {
			String renderImg = pubResourceContext.generateImageRendering(describeInfo);
			resourceElement.setAttribute("rendering", renderImg);
		}
		resourceDOM.appendChild(resourceElement);
		
		// The artifact goes under the resource element before any aggregated content, so children
		// always follow it.
		PublishServiceUtil.appendNode (resourceElement, artifactDOM);

		// Add aggregated content
		if ((generateContent && pubType != null || pubType == PubType._USECASE) && pubType.childPubType != null) {

			// The enclosing test adds content when pubType has a child type and either
			// generateContent is set or pubType is _USECASE. && binds tighter than ||, so nested
			// use cases always gather their actors. Glossaries take their terms from incoming
			// links typed "ds:GlossaryTerms" that carry describe info.
			if (pubType == PubType.GLOSSARY) {
				List<DescribeInfo> termInfos = new ArrayList<DescribeInfo>();
				// The "ds:" prefixed type is set by getLinkServiceLinks, so terms come only from
				// link-service links with known describe info.
				for (LinkInfo linkInfo: describeInfo.incoming) {
					if ("ds:GlossaryTerms".equals(linkInfo.getType()) &&  linkInfo.info != null) {
						termInfos.add(linkInfo.info);
					}
				}
				if (!termInfos.isEmpty()) {
					PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), 
						getAggregatedContent(pubResourceContext, allLinkTypesDOM, pubType.childPubType, termInfos, false));
				}
			} else if (pubType == PubType.USECASE) {
				List<DescribeInfo> actorInfos = new ArrayList<DescribeInfo>();
				// Actors for a top-level use case are outgoing links whose format is the actor
				// format and whose targets have describe info.
				for (LinkInfo linkInfo: describeInfo.outgoing) {
					if (PubType.ACTOR.format.equals(linkInfo.getFormat()) &&  linkInfo.info != null) {
						actorInfos.add(linkInfo.info);
					}
				}
				if (!actorInfos.isEmpty()) {
					PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), 
						getAggregatedContent(pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
				}
			} else {
				// Nested use cases read their actors from the usecaseLinks elements that the
				// diagram branch below adds to the parent's document. They are passed in as srcDom
				// and matched on an href equal to this id.
				if(pubType == PubType._USECASE) {
					// Get actors associated with the use case
					PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), 
							getAggregatedContent(pubResourceContext, srcDom, pubType.childPubType, 
					"//usecaseLinks[@href='" +
					resourceId + "']/actorLink/@href", false));
				} else if (pubType == PubType.USECASECONTEXT) {
					// Selects every usecase element whose parent holds one, so all use case
					// references in the diagram are found, sibling by sibling.
					NodeList useCaseNodeList = PublishServiceUtil.xPathQuery (artifactDOM, 
							"/usecasecontext:usecasecontext//usecasecontext:usecase" + 
					"/parent::node()/usecasecontext:usecase");
					
					int useCaseNodeListLength = useCaseNodeList.getLength();
					for (int i = 0; i < useCaseNodeListLength; i++) {
						Node useCase = useCaseNodeList.item(i);
						// Text nodes are filtered out, and each use case gets a usecaseLinks
						// element appended to the diagram root.
						if (useCase.getNodeType() != Node.TEXT_NODE) {

							Element usecaseLinksElement = artifactDOM.createElement("usecaseLinks");
							usecaseLinksElement.setAttribute("href", 
									useCase.getAttributes().getNamedItem("href").getNodeValue());
							artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
							
							// Associations name their ends by the base:id of the element that
							// holds the use case. That id is used to find the associations
							// touching this use case.
							String useCaseRef = useCase.getParentNode().getAttributes().getNamedItem("base:id").getNodeValue();
							
							// The query returns every child of each matching association. Each end
							// other than the use case's own is treated as an actor reference.
							NodeList ends = PublishServiceUtil.xPathQuery (artifactDOM, 
								"/usecasecontext:usecasecontext//usecasecontext:association[usecasecontext:end='" + useCaseRef + "']/child::node()");
							Node actorEnd = null;
							
							if (ends != null && ends.getLength() > 0) {
								int endsLength = ends.getLength();
								for (int j = 0; j < endsLength; j++) {
									Node currentEnd = ends.item(j);
									// For an end such as "a3", the actor href is read from the
									// actorref whose base:id is "a3", and it is recorded as an
									// actorLink under the use case.
									if (currentEnd.getNodeType() != Node.TEXT_NODE &&
										currentEnd.getTextContent().compareTo(useCaseRef) != 0) {
										actorEnd = currentEnd;
										
										// At this point we have actorEnd that can be used to query 
										Node actorHref = PublishServiceUtil.xPathQuery (artifactDOM,
												"//usecasecontext:actorref" +
												"[@base:id='" + actorEnd.getTextContent() + "']/usecasecontext:actor/@href").item(0);
										
										if (actorHref != null) {
											Element actorLinkElement = artifactDOM.createElement("actorLink");
											actorLinkElement.setAttribute("href", actorHref.getNodeValue());
											usecaseLinksElement.appendChild(actorLinkElement);
										}
									}
								}
							}
						}
					}
					// Use cases are aggregated with prependUnderscore true, so each becomes
					// _USECASE. Because artifactDOM now carries the usecaseLinks, each child pulls
					// its own actors through the branch above.
					PublishServiceUtil.appendNode (PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), 
							getAggregatedContent(pubResourceContext, artifactDOM, pubType.childPubType, 
							"/*[local-name()='usecasecontext']//*[local-name()='" +
					pubType.childPubType.singular.toLowerCase() + "']/@href", true));
				}
			}
		}
		return resourceDOM;
	}

	/**
	 * Processes the elements within a rich text field and enriches them with additional artifact metadata, similar to what is 
	 * done when standalone artifacts are retrieved via the publish service.  Data about each enriched artifact is saved in 
	 * describe info so that it can be referenced as needed. 
	 * 
	 * @param pubResourceContext	the context for the publish service calls	
	 * @param srcDom 				the root node for the tree of elements to be enriched
	 * @throws Exception			if something goes wrong
	 */
	private void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) 
	throws Exception {
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, 
				"//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']");
		// Only elements in the rich text namespace are looked at: diagrams and stories get
		// renderings, and richtext elements are expanded inline. Other elements in that namespace
		// are left alone.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) {
				enrichArtifactDiagram (pubResourceContext, node);
			} else if (node.getNodeName().equals("rte:richtext")) {
				enrichArtifactRichText(pubResourceContext, node);
			}
		}
	}


	/**
	 * Enriches diagram elements within rich text fields with additional artifact metadata, including an image 
	 * rendering of the artifact that can be used for inlining into other output formats.  The diagram element
	 * is only enriched if its data can be found in the pubResourceContext describe cache.  
	 * 
	 * @param pubResourceContext	the context for the publish service calls	
	 * @param node 					the root node for the tree of elements to be enriched
	 * @throws Exception			if something goes wrong
	 */
	private void enrichArtifactDiagram(PubResourceContext pubResourceContext, Node node) throws Exception {
		// Adds a rendering attribute to an embedded diagram or story when its src id has describe
		// info. Otherwise src and title become the full front-side resource URL, so the reference
		// can still be followed.
		Element element = (Element) node;

		String id = PublishServiceUtil.getNodeAttributeValue(node, 
				"src");

		String resourceUri = Config.getInstance().getRDMFrontSideURL() + 
		"/resources/" + id;

		// The lookup uses the bare id from src. Unlike rich text, src is left unchanged when the
		// id is described.
		DescribeInfo info = pubResourceContext.getDescribeInfo(id, true);
		if (info != null) {
			// Generate rendering           
			String renderImg = pubResourceContext.generateImageRendering(info);
			((Element) node).setAttribute("rendering", renderImg);
		}
		else {
			// Both attributes hold the same URL, so the unresolved reference shows as its address.
			element.setAttribute("src", resourceUri);
			element.setAttribute("title", resourceUri);	
		}
	}

	/**
	 * Enriches rich text embedded within a rich text field with additional artifact metadata and content, that it's expanded
	 * inline directly into the field.
	 * 
	 * @param pubResourceContext	the context for the publish service calls	
	 * @param destNode				the rich text element to be enriched
	 * @throws Exception			if something goes wrong
	 */
	private void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) 
	throws Exception {
		Document document = null;

		// Replaces an embedded rich text reference with the referenced content. src becomes the
		// full URL, the original id is kept in srcId, and the title comes from describe info.
		Element element = (Element) destNode;
		String resourceId =  element.getAttribute("src");
		String resourceUri =  Config.getInstance().getRDMFrontSideURL()+
		"/resources/" + resourceId;
		PublishService.logger.debug("Enrich artifact " + resourceId);
		DescribeInfo info = 
			pubResourceContext.getDescribeInfo(resourceId, true);
		// These attributes are set before the fetch, so they are present even if the describe
		// lookup or the fetch fails.
		element.setAttribute("src", resourceUri);
		element.setAttribute("srcId", resourceId);

		if (info != null) {
			// Fetching the full URL gives the raw rich text document, not its published form.
			document = pubResourceContext.getResourceDocument(resourceUri);

			element.setAttribute("title", info.title);

			if (document != null && document.getFirstChild() != null) {

				// The embedded document is enriched before its body is copied, so nested rich text
				// and diagrams are expanded at every level.
				enrichArtifact(pubResourceContext, document);
				NodeList srcNodeList = PublishServiceUtil.xPathQuery (document,
						// If default namespace is used, XPath fails to return data..
						"(/*/*[local-name()='details']/*)" + 
						" | /*/*[local-name()='richTextBody']/*" +
						" | /*/*[local-name()='body']/*");

				// The children of details, richTextBody or body under the root are appended in
				// document order after any existing content of the element.
				for (int i = 0; i < srcNodeList.getLength(); i++) {
					Node srcNode = srcNodeList.item(i);
					PublishServiceUtil.appendNode (destNode, srcNode);
				}
			}
		} else {
			element.setAttribute("title", resourceUri);
		}
	}
	
	/**
	 * Unwrap the resource
	 * 
	 * @param context
	 * @param wrapperDOM
	 * @param info
	 * @return the business data
	 */
	private Document unwrapResource(PubResourceContext context, Document wrapperDOM, DescribeInfo info) throws Exception {

		// create DOM document with the correct namespaces
		Document unwrappedDOM  = PublishServiceUtil.loadDOMInputStream(null);

		Element element = unwrappedDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:wrapper");
		unwrappedDOM.appendChild(element);
		
		PubElement unwrappedPubElement = new PubElement (element, unwrappedDOM);

		// This adds the namespace for 'rrm:title'
		unwrappedPubElement.addAttribute("xmlns:rrm", 
				"http://www.ibm.com/xmlns/rrm/1.0/");

		////////////////////////////////////////////////////////////////////////////////////////
		// Build base links for a resource
		////////////////////////////////////////////////////////////////////////////////////////
		NodeList baseLinkList = PublishServiceUtil.xPathQuery (wrapperDOM, 
				"/*[local-name()='RDF']/*[local-name()='ReferenceElement']/*[local-name()='hasLink']/" +
				"*[local-name()='link']");

		// Each hasLink/link becomes a base:link. href and title start as "" and stay "" when the
		// link has no matching children.
		for (int i = 0; i < baseLinkList.getLength(); i++) {
			String href = "";
			String title = "";
			if (baseLinkList.item(i).hasChildNodes()) {
				// Every child is read, the last one included. A relative href is reduced to its
				// last segment.
				for(Node node1 = baseLinkList.item(i).getFirstChild(); node1 != null; node1 = node1.getNextSibling()) {
					if(node1.getNodeName().equals("rrm:href")) {
						href = node1.getTextContent();
						if (href.indexOf(":/") == -1) {
							// A relative href is reduced to its last segment, for example
							// "../resources/r8" gives "r8". Hrefs containing ":/" are kept whole.
							href = href.replaceFirst(".*/", "");
						}
					} else if(node1.getNodeName().equals("rrm:title")) {
						title = node1.getTextContent();
					}
				}
			}

			// Create a base link element
			Element linkElement = unwrappedDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", 
					"base:link");
			// href and title are set as namespaced attributes in the base namespace, unlike
			// addProcessLinks, which sets plain attributes.
			linkElement.setAttributeNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "href", href);
			linkElement.setAttributeNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "title", title);
			element.appendChild(linkElement);
		}

		////////////////////////////////////////////////////////////////////////////////////////
		// Build attribute groups for a resource
		////////////////////////////////////////////////////////////////////////////////////////
		NodeList namespaceKey = PublishServiceUtil.xPathQuery (wrapperDOM, 
				"/*[local-name()='RDF']/*[local-name()='ReferenceElement']" +
				"/*[local-name()='key']/text()");

		// Get the attribute group styles of the project
		Map<String, AttributeGroupStyle> styleInfo = context.getAttributeGroupsData(info.projectArea, true);


		// Each key text under ReferenceElement names one attribute group. It gets an
		// attributeGroup marker, followed by one typed element per attribute in that group.
		for (int i = 0; i < namespaceKey.getLength(); i++) {
			String keyString = namespaceKey.item(i).getNodeValue();

			// The project's group styles are looked up by the key exactly as written in the RDF.
			AttributeGroupStyle style = styleInfo.get(keyString);

			PubElement keyNode = unwrappedPubElement.addPubElement("attributeGroup", "");

			keyNode.addAttribute("key", keyString);

			// Attributes of a group are the ReferenceElement children whose namespace URI is the
			// key plus "#"; for key K that is "K#".
			NodeList nodeAttributeList = PublishServiceUtil.xPathQuery (wrapperDOM, 
					"/*[local-name()='RDF']/*[local-name()='ReferenceElement']" +
					"/*[namespace-uri()='" + keyString + "#']");

			for (int j = 0; j < nodeAttributeList.getLength(); j++) {

				PubElement pubElement = null;

				// The attribute's local name is its type id within the group style, for example
				// element "K#:priority" gives "priority".
				String attributeTypeId = nodeAttributeList.item(j).getLocalName();
				AttributeStyle attribute = style.attributes.get(attributeTypeId);

				String attributeTypeValue = PublishServiceUtil.getNodeTextContentFromNode(nodeAttributeList.item(j));

				String attributeType = attribute.type;

				// The style's type picks the element name. Boolean, Integer, Date, String and Enum
				// are mapped, and any other type is logged and left out.
				if (attributeType.equals("Boolean")) {
					pubElement = unwrappedPubElement.addPubElement("booleanAttribute", "");
				} else if (attributeType.equals("Integer")) {
					pubElement = unwrappedPubElement.addPubElement("integerAttribute", "");
				} else if (attributeType.equals("Date")) {
					pubElement = unwrappedPubElement.addPubElement("dateAttribute", "");
				} else if (attributeType.equals("String")) {
					pubElement = unwrappedPubElement.addPubElement("stringAttribute", "");
				} else if (attributeType.equals("Enum")) {
					pubElement = unwrappedPubElement.addPubElement("enumerationAttribute", "");
				} else {
					// Log the unknown type and skip the attribute
					PublishService.logger.debug("Unable to determine attribute type for " + attributeType);
					continue;
				}

				// The full attribute key joins group and id with '#', for example "K#priority".
				// The value is the element's text content.
				pubElement.addAttribute("key", keyString +"#"+ attributeTypeId);
				pubElement.addAttribute("value", attributeTypeValue);
			}
		}

		// Final 'title' the attributes
		unwrappedPubElement.addPubElement("rrm:title", info.title);
		// Title and description always come from describe info, after every link and attribute
		// element.
		unwrappedPubElement.addPubElement("rrm:description", info.description);
		return unwrappedDOM;
	}

	/**
	 * Return the type of artifact
	 * 
	 * @param format
	 * @return the type of the artifact
	 */
	private final String getArtifactType(String format) {
		String artifactType = "";

		if (format.equals("application/x-com.ibm.rdm.ba.actor+xml"))  {
			artifactType = "actor";
		} else if (format.equals("application/x-com.ibm.rdm.ba.usecase+xml"))  {
			artifactType = "usecase";
		} else if (format.equals("application/x-com.ibm.rdm.ba.usecase.diagram+xml"))  {
			artifactType = "usecasecontext";
		} else if (format.equals("application/x-com.ibm.rdm.richtext+xml"))  {
			artifactType = "text";
		} else if (format.equals("application/x-com.ibm.sid.part+xml"))  {
			artifactType = "uipart";
		} else if (format.equals("application/x-com.ibm.sid.sketch+xml"))  {
			artifactType = "uisketch";
		} else if (format.equals("application/x-com.ibm.sid.screenFlow+xml"))  {
			artifactType = "screenflow";
		} else if (format.equals("application/x-com.ibm.sid.storyboard+xml"))  {
			artifactType = "storyboard";
		} else if (format.equals("application/x-com.ibm.rdm.requirement+xml"))  {
			artifactType = "requirement";
		} else if (format.equals("application/x-com.ibm.rdm.ba.process+xml"))  {
			artifactType = "definitions";
		} else if (format.equals("application/x-com.ibm.rdm.ba.term+xml"))  {
			artifactType = "term";
		} else if (format.equals("application/x-com.ibm.rdm.ba.glossary+xml"))  {
			artifactType = "glossary";
		} else if (format.equals("x-com.ibm.rdm.collection/rdf+xml"))  {
			artifactType = "collection";
		} else {
			// Any format not in the list, including review and other formats, is treated as a
			// wrapper, and getResource then fetches it from the wrapper-resources path.
			artifactType = "wrapper";
		}
		PublishService.logger.debug("Artifact format : " + format);
		PublishService.logger.debug("         type   : " + artifactType);

		return artifactType;
	}

	/**
	 * Return the comments of the requested resources in dataSource format
	 * 
	 * @param pubResourceContext
	 * @param requestUrl
	 * @return the comments of the resources
	 */
	private final Document buildResourceComments(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception {
		// Builds one ds:artifact per comment entry for every requested resource. Each artifact has
		// title, identifier, empty metadata elements, and a comment:comment with rich text, plain
		// text, priority, recipients, resolution, review, author and update date.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		Element dataSourceElement = dom.createElement("ds:dataSource");
		dataSourceElement.setAttribute("xmlns:ds", 
						"http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", 
				"http://www.ibm.com/xmlns/rrm/1.0/");
		dataSourceElement.setAttribute("xmlns:comment", 
				"http://galbenia.net/xmlns/alm/rm/comment/v0.1");
		dataSourceElement.setAttribute("xmlns:h", 
				"http://www.w3.org/1999/xhtml");
		dom.appendChild(dataSourceElement);
		
		// Resources are processed in request order. A resource whose comments cannot be fetched or
		// have no entry list is skipped.
		for (String resourceId : requestUrl.getValues("resourceURI")) {
			String frontSideURL = Config.getInstance().getRDMFrontSideURL();
			StringBuffer stringBuffer = new StringBuffer(frontSideURL); 
			stringBuffer.append("/comments?resourceURI=");
			stringBuffer.append(frontSideURL);
			stringBuffer.append("/resources/");
			stringBuffer.append(resourceId);
			
			// Access data for comments entries
			Document resourceCommentsDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
			// The comments service is queried with the full front-side resource URL as its
			// resourceURI parameter.
			if (resourceCommentsDOM == null)
				continue;
			NodeList _entryNodeList = PublishServiceUtil.xPathQuery (resourceCommentsDOM, 
					"/*[local-name()='comments']/*[local-name()='entry']");

			// Add elements to data source container for each comment
			if (_entryNodeList == null)
				continue;

			int _entryNodeListLength = _entryNodeList.getLength();
			// One slot per entry, filled below with the parsed update date and the artifact.
			DateToArtifact[] datesToArtifacts = new DateToArtifact[_entryNodeListLength];
			for (int entryIndex = 0; entryIndex < _entryNodeListLength; entryIndex++) {
				Element _entryElement = (Element) _entryNodeList.item(entryIndex);
	
				// Get the sub-elements within the comment
				Element _contentElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "content", 0);
				// The entry must contain content/comment. resourceUri and commentNumber inside the
				// comment make up the identifier.
				Element _commentElement = PublishServiceUtil.getChildElementByTagName(_contentElement, "comment", 0);
				Element _resourceUriElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "resourceUri", 0);
				Element _commentNumberElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "commentNumber", 0);

				// Create artifact element
				Element artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");

				// Populate the title of the comment
				addAndPopulateElement(_entryElement, "title", dom, artifactElement, "rrm:title", true);

				// Create element for description and leave it empty
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");
			
				// Populate the identifier
				Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
				String resourceUriText = _resourceUriElement.getTextContent();
				// The identifier is the last segment of the resource URI, then '#', then the
				// comment number; for example ".../resources/r9" and 4 give "r9#4".
				identifierElement.setTextContent(resourceUriText.substring(resourceUriText.lastIndexOf('/')+ 1) + 
												 '#' + _commentNumberElement.getTextContent());
				
				// Create additional empty elements
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");
				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:collaboration");

				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

				Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");
			
				// The lang attribute is copied from the entry's content element onto
				// comment:comment.
				Element commentElement = PublishServiceUtil.createElement(dom, contentElement, null, "comment:comment", 
						"lang", _contentElement.getAttribute("lang"));
				
				// Convert the text element in commentElement to use XHTML divs

				Element _textElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "text", 0);
				Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comment:text");
				
				Element divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
				
				String text = _textElement.getTextContent();
				// The stored plain text is turned into rich text markup and parsed. Its h:body
				// children are copied into the div, and a plain text version is regenerated from
				// the parsed markup. An empty result leaves the div empty and adds no plaintext
				// element.
				text = PublishServiceUtil.plainTextToRichText(text);
				if (text != null && text.length() > 0) {
	
					// The markup is parsed into a separate document, so its nodes must be imported
					// into the output document.
					Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
					Element _rteTextElement = (Element)tmpDOM.getFirstChild();
					Element _bodyElement = PublishServiceUtil.getChildElementByTagName(_rteTextElement, "h:body", 0);
			
					NodeList textChildNodeList = _bodyElement.getChildNodes();
					int textChildNodeListLength = textChildNodeList.getLength();
					// Each body child is deep-cloned and imported into the div, in order.
					for (int j = 0; j < textChildNodeListLength; j++) {
						Node textChildNode = textChildNodeList.item(j);
						divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
					}

					// Create the plain text element
					Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comment:plaintext");
					// Plain text is regenerated from the parsed markup, so it matches the rich
					// text exactly.
					PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);

					NodeList childNodeList = plainTextElement.getChildNodes();
					// Leading whitespace-only text nodes are removed. The child list is live, so
					// the index steps back after each removal to look at the node that slid into
					// its place. The loop stops at the first non-blank node.
					for (int j = 0; j < childNodeList.getLength(); j++) {
						Node childNode = childNodeList.item(j);
						if (childNode.getNodeType() == Node.TEXT_NODE &&
							childNode.getTextContent().trim().length() == 0) {
							childNode.getParentNode().removeChild(childNode);
							--j;
						} else {
							break;
						}
					}
					// Trailing whitespace-only text nodes are removed by walking backwards, which
					// needs no index adjustment.
					for (int j = childNodeList.getLength() - 1; j > -1; j--) {
						Node childNode = childNodeList.item(j);
						if (childNode.getNodeType() == Node.TEXT_NODE &&
							childNode.getTextContent().trim().length() == 0) {
							childNode.getParentNode().removeChild(childNode);
						} else {
							break;
						}
					}
				}
		
				// Populate the rest of the comment and it's sub elements
				addAndPopulateElement(_commentElement, "priority", dom, commentElement, "comment:priority", true);
				addAndPopulateElement(_commentElement, "directedTo", dom, commentElement, "comment:directedTo", true);				
				addAndPopulateElement(_commentElement, "isResolved", dom, commentElement, "comment:isResolved", true);				
				addAndPopulateElement(_commentElement, "reviewId", dom, commentElement, "comment:reviewId", true);


				Element _authorElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "author", 0);
				addAndPopulateElement(_authorElement, "name", dom, commentElement, "comment:author", true);				

				Element updatedElement = addAndPopulateElement(_entryElement, "updated", dom, commentElement, "comment:updated", true);
	
				// Parse the update time of the comment
				DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
				// updatedElement is created only when the entry has an updated element, which this
				// parse depends on.
				Date date = dateFormat.parse(updatedElement.getTextContent());				
				datesToArtifacts[entryIndex] = new DateToArtifact(date, artifactElement);

				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");
			}
		}
		
		return dom;
	}

	/**
	 * Copies the text of the first sourceNodeTagName descendant, at any depth, into a new
	 * targetNodeTagName element. With no match and suppressEmptyElement set, nothing is created
	 * and null is returned; without suppression, an empty element is created.
	 */
	private static final Element addAndPopulateElement (Element sourceParentElement, String sourceNodeTagName,
			Document targetDOM, Node targetParentNode, String targetNodeTagName, boolean suppressEmptyElement) {
		Element childElement = null;

		// getElementsByTagName searches every level below the parent, so a nested element with the
		// same name may be picked.
		NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);
		// The element is created when there is a match or when empty elements are allowed.
		if ((nodeList != null && nodeList.getLength() > 0) || !suppressEmptyElement) {
			childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);
		} else {
			return childElement;
		}
		// Only the first match's text is used; further matches are ignored.
		if (nodeList != null && nodeList.getLength() > 0) {
			Element _childElement = (Element)sourceParentElement.getElementsByTagName(sourceNodeTagName).
			item(0);
			childElement.setTextContent(_childElement.getTextContent());
		}
		return childElement;
	}

	
	/**
	 * Return the business data for a UI resource
	 * 
	 * @param pubResourceContext
	 * @param resourceId
	 * @return the business data for a resource
	 */
	private final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception {		
		// Each call gets a fresh key map and an empty document, so key mappings never carry over
		// between sketches or parts.
		UIResourceSource uiResourceSource = new UIResourceSource ();	
		Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
		buildUIResource (pubResourceContext, resourceId, uiResourceSource, artifactDOM);

		return artifactDOM;
	}

	/**
	 * Loads the UI resource into artifactDOM. For a sketch diagram with a master, it resolves the
	 * master chain and applies the master's changes and then the diagram's own, so the diagram
	 * wins. The master's imported copy goes first in the diagram's primary contents, and reused
	 * parts are expanded last.
	 */
	private final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId, 
			UIResourceSource uiResourceSource, Document artifactDOM) throws Exception { 	

		// The node comes from a separately fetched document and has already been indexed by key in
		// uiResourceSource.
		Node node = uiResourceSource.getUIResource (pubResourceContext, resourceId, false);

		if (node != null) {
			node = artifactDOM.importNode(node,true);
			artifactDOM.appendChild(node);

			// Only sketch diagrams have masters and reused parts expanded; a part diagram is
			// returned as loaded.
			if (node.getNodeName().compareTo("sketch:Diagram") == 0) {

				NamedNodeMap attributes = node.getAttributes();
				if (attributes != null) {
					Node master = attributes.getNamedItem("master");
					if (master != null) {
						// expandMasterNode returns the deepest master, with the primary widgets
						// and changes of every level merged into it.
						Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());

						// Apply the master's changes
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0),
							false);

						// Apply the diagram's own changes		
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0),
							false);
							
						// Changes reach the master through mapped nodes in its own document, so
						// they are applied before this import, which copies the changed state.
						masterNode = artifactDOM.importNode(masterNode,true);							
						Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
						Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
						// A missing contents element is created so that the master can always be
						// inserted.
						if (contentsNode == null) {
							contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
						}
						Node firstChildNode = contentsNode.getFirstChild();
						// The master goes first so that the diagram's own widgets come after it.
						if (firstChildNode == null) {
							contentsNode.appendChild(masterNode);
						} else {
							contentsNode.insertBefore(masterNode, firstChildNode);
						}
					}
				}
				
				// Reused parts are expanded after the master has been merged, with an empty set of
				// expanded keys.
				expandReusedParts(new HashSet<String>(), pubResourceContext, node);
			}
		}
		return artifactDOM; 
	}

	/**
	 * Follows master references to the end. For a chain A to B to C, expanding B expands C first,
	 * copies B's missing primary widgets and B's changes into C, and returns C. The result is the
	 * deepest master, carrying what each level above added.
	 */
	private Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource, 
			String key) throws Exception {
                                 
		// master true makes getUIResource index every node of the master, overwriting earlier
		// mappings, so later changes reach the master's nodes.
		Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);  
		if (masterNode.getNodeName().compareTo("sketch:Diagram") == 0) {
			NamedNodeMap attributes = masterNode.getAttributes();
			if (attributes != null) { 
				Node master = attributes.getNamedItem("master");
				if (master != null) {
					// Recursion ends at a master with no master attribute, or one that is not a
					// sketch diagram.
					Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
					insertMissingPrimaryWidgets (uiResourceSource, masterNode, subMaster);
					appendChanges (uiResourceSource, masterNode, subMaster);
					// The sub-master stands in for this master, so a caller only sees the deepest
					// document.
					masterNode = subMaster;
				}
			}			
		}
		return masterNode;
	}
	
	/**
	 * Copies source primary widgets whose key is not among the direct children of the target's
	 * contents. Each copied widget is mapped by key, replacing any earlier mapping, so changes
	 * resolve to the copy that will be published.
	 */
	private void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {

		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
		if (_sourceContents == null)
			return;

		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
		if (_targetContents == null)
			return;

		// Walk through child elements
		NodeList childNodes = _sourceContents.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Node child = childNodes.item(i);
				String key = PublishServiceUtil.getNodeAttributeValue (child, 
					"key");
				if (key != null) {
					// The lookup is relative and has no "//", so only direct children of the
					// target contents count as existing.
					NodeList existing = PublishServiceUtil.xPathQuery (_targetContents, 
						"*[@key='" + key + "']");
					if (existing.getLength() == 0) {
						// The widget is imported because source and target belong to different
						// fetched documents.
						child = _targetContents.getOwnerDocument().importNode(child, true);
						_targetContents.appendChild(child);
						// Forcing the mapping replaces any earlier mapping of this key.
						uiResourceSource.mapNode (key, child, true);
					}
				}
			}
		}		
	}
		
	/**
	 * Appends copies of the source's change records to the target's Changes, creating it if
	 * needed. It re-maps each keyed change to the single matching non-change node in the target,
	 * so that later processChanges calls update the target's nodes.
	 */
	private void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws IllegalStateException,
		DOMException, IOException, HttpException, URISyntaxException {
		
		// Merge in the master's changes
		Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
		if (sourceChanges != null) {
			Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
			// Changes is created only when the source has children to copy; an empty source leaves
			// the target as it was.
			if (targetChanges == null && sourceChanges.hasChildNodes()) {
				targetChanges = target.getOwnerDocument().createElement("Changes");
				target.appendChild(targetChanges);
			}
			NodeList childNodeList = sourceChanges.getChildNodes();
			for (int i = 0; i < childNodeList.getLength(); i++) {
				Node child = childNodeList.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// The change is imported because source and target are different documents.
					Node cloneNode = targetChanges.getOwnerDocument().importNode(child, true);
				    targetChanges.appendChild(cloneNode);

				    // Index the nodes with keys

					// If a node has a key, look it up outside of the changes of the target
					String key = PublishServiceUtil.getNodeAttributeValue(cloneNode, "key");
					// The query matches the same element name and key outside any Changes subtree.
					// It starts with "//", so it searches the target's whole document.
					if (key != null) {
						// Does the node exist in the target?
						String query = "//" + cloneNode.getNodeName() +
							"[@key='" + key + "'][not(ancestor::Changes)]";
						// Only a unique match is mapped, replacing any earlier mapping; zero or
						// several matches leave the map unchanged.
						NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
						if (nodes.getLength() == 1) {
							uiResourceSource.mapNode(key, nodes.item(0), true);
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieves the Link service links for the artifact specified
	 * by resourceId, and stores them in the DescribeInfo object for the artifact.
	 * 
	 * @param pubResourceContext	the context for the publish service calls
	 * @param resourceId			the ID of the artifact
	 * @throws Exception			if something goes wrong
	 */
	private void getLinkServiceLinks(PubResourceContext pubResourceContext,
			String resourceId) throws Exception {
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);

		// Link-service results for this resource's URI, each with link type, label, source and
		// target.
		List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);

		for (Result result : results) {
			String hasLinkType = result.getBindingByName("hasLinkType").getUri();
			String label = result.getBindingByName("label").getLiteral().getContent();
			String linkSource = result.getBindingByName("linkSource").getUri();
			String linkTarget = result.getBindingByName("linkTarget").getUri();
			// Direction is decided by comparing the link source with this resource's URI; anything
			// else counts as incoming.
			boolean outgoing = describeInfo.uri.equals(linkSource);

			// Record info for link type resources
			LinkInfo info = new LinkInfo();
			// The type is the last segment of the link type URI, for example ".../Satisfies" gives
			// "Satisfies", which gets the "ds:" prefix below.
			info.type = hasLinkType.replaceFirst(".*/", "");
			info.title = label;
			// Unlabelled links get a generated title such as "Linked to Satisfies" or "Linked from
			// Satisfies".
			if (label == null || "".equals(label)) {
				if (outgoing) {
					info.title = "Linked to " + info.type;
				} else {
					info.title = "Linked from " + info.type;
				}
			}
			// The "ds:" prefix gives names such as "ds:GlossaryTerms", which getResource uses to
			// find glossary terms.
			info.type = "ds:" + info.type;
			
			// If the link is between RDM artifacts, then get info about the other artifact.
			String relation = linkSource;
			if (outgoing) {
				relation = linkTarget;		
			}
			// A far end under the front-side resources path is described by its last segment, so
			// its info travels with the link.
			if (relation.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")) {
				DescribeInfo otherInfo = pubResourceContext.getDescribeInfo(relation.replaceFirst(".*/", ""), true);
				info.info = otherInfo;
				// Without a label, the generated title is dropped when describe info exists, so
				// the target's own title can be used.
				if (otherInfo != null && (label == null || "".equals(label))) {
					info.title = null;
				}
			} else {
				// Other far ends are stored as decoded URIs in relation.
				info.relation = UriUtil.decode(relation);
			}

			// The link is added to this resource's outgoing or incoming list according to the
			// direction found above.
			if (outgoing) {
				describeInfo.outgoing.add(info);
			} else {
				describeInfo.incoming.add(info);							
			}
		}
	}

	
	 
	 /**
     * Return the URL listing all resources of the requested kind.
     *
     * @param pubResourceContext
     * @param resourceName
     * @param modifiedSince
     * @param project
     * @return
     * @throws Exception
     */
    private URLDisector getURItoAllResources(PubResourceContext pubResourceContext, String resourceName,
    													String modifiedSince,
															String project) 
	                                             throws Exception {
    	
    	StringBuilder uriBuilder = new StringBuilder();
    	StringBuilder stringBuilder = new StringBuilder();
    	// Filter clauses carry their own leading " and ", so they can be appended after any
    	// preceding clause.
    	String modifiedSinceString= " and dc:modified" + 
    		">=\""+ escapeQueryLiteral(modifiedSince) + "\"^^dateTime";
    	// The project filter compares the resource context id literal with the projectURI value.
    	String projectString= " and jazz:resourceContextId" + 
    		"=\""+ escapeQueryLiteral(project) + "\"";
    	// Comments are queried without properties, so their results carry no resourceContextId
    	// binding and the loop below skips the archived-project check for them.
    	String[] properties = resourceName.equals("comments")?
    		null: new String[] {"jazz:resourceContextId",
    							"dc:title"};
		// The query is scoped to the comments or resources collection on the front-side URL, for
		// example "dc:isPartOf=<F/resources> ", where F is the front-side URL.
		uriBuilder.append("dc:isPartOf=<");
		uriBuilder.append(Config.getInstance().getRDMFrontSideURL());
		uriBuilder.append(properties == null ?
						"/comments> ":
						"/resources> ");
		// With a snapshot, only resources in its baseline are listed.
		if (pubResourceContext.hasSnapshot()) {
			uriBuilder.append("and inBaseline=<");
			uriBuilder.append(pubResourceContext.snapshotUrl);
			uriBuilder.append("> ");			
		}
    	// Every kind except resources adds a content type clause. comments adds none, and an
    	// unknown kind throws IllegalArgumentException.
    	if (!resourceName.equals("resources")) {
    		if (resourceName.equals("processes")) {
    	    	uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.ba.process+xml\"");
    			
    		} else if (resourceName.equals("actors")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.ba.actor+xml\"");

        	} else if (resourceName.equals("usecases")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.ba.usecase+xml\"");

        	} else if (resourceName.equals("usecasediagrams")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.ba.usecase.diagram+xml\"");

        	} else if (resourceName.equals("glossaries")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.ba.glossary+xml\"");

        	} else if (resourceName.equals("terms")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.ba.term+xml\"");

        	} else if (resourceName.equals("requirements")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.requirement+xml\"");
        		
        	} else if (resourceName.equals("documents")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.rdm.richtext+xml\"");
        	
        	} else if (resourceName.equals("comments")) {
        		// No content type for comments - don't add anything here
        		
        	} else if (resourceName.equals("screenflows")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.sid.screenFlow+xml\"");

        	} else if (resourceName.equals("uisketches")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.sid.sketch+xml\"");

        	} else if (resourceName.equals("reviews")) {
        		uriBuilder.append("and contentType=\"x-com.ibm.rdm.review/rdf+xml\"");

        	} else if (resourceName.equals("storyboards")) {
        		uriBuilder.append("and contentType=\"application/x-com.ibm.sid.storyboard+xml\"");

        	} else if (resourceName.equals("collections")) {
        		uriBuilder.append("and contentType=\"x-com.ibm.rdm.collection/rdf+xml\"");

        	} else {
        		// The message names the unrecognized kind, using the same text that badRequest
        		// uses.
        		throw new IllegalArgumentException(NLS.bind(ServerMessages.Reporting_InvalidServiceRequest, resourceName));
        	}
    	}
    	// Empty strings mean no filter; otherwise the clause is added, for example " and
    	// dc:modified>=\"2024-01-01\"^^dateTime".
    	if (!modifiedSince.equals("")){
    		uriBuilder.append(modifiedSinceString);
    	}
        if (!project.equals("")){
        	uriBuilder.append(projectString);
        }

		// No namespace bindings are passed; the query relies on the prefixes the query service
		// already knows.
		QueryResults queryResults = 
			QueryServiceUtil.query(uriBuilder.toString(), properties, null,
									pubResourceContext.getExecutionContext(), true);

		List<Result> results = queryResults.getResults();
		List<String> toDescribe = new ArrayList<String>(); 
		for (int i = 0; i < results.size(); i++) {

			Result r = results.get(i);
			
			// Skip items from archived projects

			Binding projectBinding = r.getBindingByName("resourceContextId");
			// A result without a context id is kept, because only a known id can be checked
			// against the archived projects.
			String resourceContextId = projectBinding == null ? null : projectBinding.getLiteral().getContent();
			
			// Resources in archived projects are dropped from the id list.
			if (resourceContextId != null && pubResourceContext.isArchivedProject(resourceContextId)) {
				continue;
			}
			Binding b = r.getBindingByName("resource");
			String uri = b.getUri();
			
			// The id is the last path segment of the result URI.
			String id = uri.replaceAll(".*/", "");
			toDescribe.add(id);
			
			stringBuilder.append(id);
			stringBuilder.append(",");
		}
		// The trailing comma is removed, so ids a and b give "a,b".
		if (stringBuilder.toString().endsWith(",")) {
			stringBuilder.deleteCharAt(stringBuilder.length()-1);
		}


		// Listed resources are described in one batch. Comments are not, since their ids are not
		// resource ids.
		if (!"comments".equals(resourceName)) {
			pubResourceContext.describe(toDescribe);
		}

		// No ids gives ".../publish/resources" with no query, and doGet then returns an empty
		// dataSource element.
		if (stringBuilder.length()==0) {
			resourceName = stringBuilder.append("/publish/resources").toString();
		} else {
			resourceName = stringBuilder.insert(0, "/publish/resources?resourceURI=").toString();
		}

		// The front-side URL is prepended, which makes the result an absolute URL that URLDisector
		// can parse.
		resourceName = stringBuilder.insert(0, Config.getInstance().
				getRDMFrontSideURL()).toString();
		
		return new URLDisector (resourceName);
    }

    /**
     * Escapes backslashes and double quotes so that the value stays within a quoted query literal.
     */
    private static String escapeQueryLiteral(String value) {
    	// Backslashes are escaped before quotes, so a value a"b becomes a\"b and a trailing
    	// backslash cannot end the literal early.
    	return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
	
	/**
	 * Tracks which DOM node each widget key currently refers to while UI documents are loaded,
	 * merged and changed. getUIResource loads and indexes documents. preProcessChanges maps change
	 * keys written as partial paths. processChanges and applyChanges then apply changes through
	 * the map.
	 */
	private class UIResourceSource {
		
		/**
		 * Maps full keys, and hierarchical paths built from reuse keys, to nodes. Lookups are
		 * exact string matches.
		 */
		private Map<String, Node> keyToNodeMap = new HashMap<String,Node> ();
		
		/**
		 * Without force, the first mapping of a key is kept; with force, it is replaced.
		 */
		private void mapNode (String key, Node node, boolean force) {
			if(force || (keyToNodeMap.get(key) == null)) {
				keyToNodeMap.put (key, node);
			}
		}
		
		/**
		 * A null key returns null, so callers can pass a missing attribute value.
		 */
		private Node getNode(String key) {
			if (key == null)
				return null;
			return keyToNodeMap.get(key);
		}
		
		/**
		 * Starts with an empty reuse key hierarchy, so keys are indexed without reuse prefixes.
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext, String key, boolean master) throws Exception {
			return getUIResource (pubResourceContext, key, new LinkedList<String>(), master);
		}
		
		/**
		 * A key of the form "res#k" looks up k in the map first and fetches res only if k is
		 * unmapped. A plain key fetches that resource. Either way, the result is the
		 * sketch:Diagram or part:Diagram element, or null when the fetch fails.
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext, String key, List<String> keyHierarchy, boolean master) throws Exception {
			
			Node node = null;

			// a key of the form <resourceId>#<nodeKey> refers to a node inside another resource
			int hashIndex = key.indexOf('#');
		    StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL()); 
		    uriStringBuffer.append("/resources/");

			// hashIndex must be found before the key is changed, because the hash branch reassigns
			// key to the text after '#'.
			if (hashIndex != -1) {

				String resourceId = key.substring(0,hashIndex);
				key = key.substring(hashIndex+1);			

				// A node mapped earlier is reused, and the master indexing below is skipped for
				// it.
				node = getNode (key);
				if (node == null) {
					uriStringBuffer.append(resourceId);
					Document dom = pubResourceContext.getResourceDocument (uriStringBuffer.toString());
					if (dom != null) {
		
						// The diagram is looked up under the document's first child. A different
						// root element leaves the result null.
						node = dom.getFirstChild();
						Node documentNode = dom.getFirstChild();
						Node diagramNode = null;
						if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
							diagramNode = 
								PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
						} else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) {
							diagramNode = 
								PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
						}
						node = diagramNode;
						// The diagram is mapped under the key from the reference, without
						// overwriting an existing mapping.
						mapNode (key, node, false);
					}
					// Masters are indexed with overwrite, so their nodes replace earlier mappings
					// of the same keys.
					if (master) {
						putNodesIntoMap (pubResourceContext, node, keyHierarchy, true);
					}
				}
			} else {
				// A plain key is taken to be a resource id and is appended to the front-side
				// resources path.
				uriStringBuffer.append(key);
				Document dom = pubResourceContext.getResourceDocument (uriStringBuffer.toString());
				if (dom != null) {
					node = dom.getFirstChild();
					Node documentNode = dom.getFirstChild();
					
					Node diagramNode = null;
					if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = 
							PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
					} else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = 
							PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
					}

					// Remove the Diagram element and move the other child elements of the document into it
					documentNode.removeChild(diagramNode);
					// After the Diagram is removed, the document's other elements move inside it,
					// ahead of PrimaryLayer, so the diagram holds everything.
					NodeList childNodeList = documentNode.getChildNodes();
					Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode, "PrimaryLayer", 0);
     				if (childNodeList != null) {
						// insertBefore moves a child out of documentNode, which shrinks this live
						// list. The next child then takes the current index, so the index is stepped back.
						for (int i = 0; i < childNodeList.getLength(); i++) {
							Node childNode = childNodeList.item(i);
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								diagramNode.insertBefore(childNode, primaryLayerNode);
								i--;
							}
						}
					}
					// The diagram is mapped by its own key attribute without overwrite. Then its
					// descendants are indexed without overwrite, so the first mapping of each key
					// is kept.
					node = diagramNode;
					if (node != null) {
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							Node keyNode = attributes.getNamedItem("key");
							if (keyNode != null) {
								String keyNodeValue = keyNode.getNodeValue();
								mapNode (keyNodeValue, node, false);								
							}
						}
					}
					putNodesIntoMap (pubResourceContext, node, keyHierarchy, false);
				}
			}
			return node;
		}

		/**
		 * Walks parentNode's children depth-first. A Changes child is preprocessed and applied on
		 * the spot. A part:Reuse child is replaced by the loaded part, indexed under its reuse key
		 * path. Any other element is indexed under its key and under every suffix path of the
		 * current reuse hierarchy.
		 */
		private final void putNodesIntoMap(PubResourceContext pubResourceContext, Node parentNode, List<String> keyHierarchy, boolean overwrite) throws Exception {
			Node documentNode;
			if (parentNode != null) {
	
				NodeList childNodeList = parentNode.getChildNodes();
				if (childNodeList != null) {
					List<Node> reusedPartsToRemove = new LinkedList<Node>();
					int childNodeListLength = childNodeList.getLength();
					for (int i = 0; i < childNodeListLength; i++) {
						Node childNode = childNodeList.item(i);
						if (childNode.getNodeType() == Node.ELEMENT_NODE) {
							// Changes are applied where they occur in the walk, so they only reach
							// nodes indexed before them.
							if (childNode.getNodeName().compareTo("Changes") == 0) {
								preProcessChanges (parentNode, childNode, false);					
								processChanges(childNode, false);
							} else {
								NamedNodeMap attributes = childNode.getAttributes();
								
								// A Reuse must have both ref and key attributes. Its key is pushed
								// onto the hierarchy while the part is loaded and indexed, then
								// popped.
								if (childNode.getNodeName().compareTo("part:Reuse") == 0) {
									if(attributes != null) {
										Node ref = attributes.getNamedItem("ref");
										Node key = attributes.getNamedItem("key");
										// Pushing the reuse key prefixes every key inside the
										// part, for example reuse "r2" and widget "w" give "r2/w".
										keyHierarchy.add(key.getNodeValue());
										documentNode = getUIResource(pubResourceContext, ref.getNodeValue(), keyHierarchy, false);
										if (documentNode != null) {
											// The part's diagram is imported into this document
											// before it is indexed, so the map points at the nodes
											// that stay in the output.
											documentNode = parentNode.getOwnerDocument().importNode(documentNode,true);
											putNodesIntoMap (pubResourceContext, documentNode, keyHierarchy, overwrite);			
											parentNode.insertBefore(documentNode, childNode);
											// Inserting before the Reuse shifts it one place later
											// in the live list. Raising the length and the index
											// makes the loop continue after the Reuse instead of
											// visiting the inserted part.
											childNodeListLength++;
											i++;
											reusedPartsToRemove.add(childNode);
											// The key is popped only after a successful load. A
											// failed load leaves it on the hierarchy for later
											// siblings.
											keyHierarchy.remove(keyHierarchy.size() - 1);
										}
									}
								} else {
									// Children are indexed before their parent, so a key's mapping
									// from a deeper level takes precedence when overwrite is off.
									putNodesIntoMap (pubResourceContext, childNode, keyHierarchy, overwrite);
		
									if (attributes != null) {
										Node keyNode = attributes.getNamedItem("key");
										if (keyNode != null) {
											String keyNodeValue = keyNode.getNodeValue();
											mapNode (keyNodeValue, childNode, overwrite);								
											if (keyHierarchy.size() > 0) {
												// Every suffix of the hierarchy is joined with the
												// key, for example hierarchy [r1, r2] and key w give
												// "r1/r2/w" and "r2/w".
												String keys[] = constructKeys (keyHierarchy, keyNodeValue);
												for (String key : keys) {
													mapNode (key, childNode, overwrite);								
												}
											}
										}
									}
								}
							}
						}
					}
				
					// Remove the Reuses
					for(int i = 0; i < reusedPartsToRemove.size(); i++) {
						// Reuses are removed after the walk, so removing them does not disturb the
						// indices used during the loop.
						Node toRemove = reusedPartsToRemove.get(i);
						toRemove.getParentNode().removeChild(toRemove);
					}
				}
			}
		}
		
		/**
		 * For each keyed change whose full key is not mapped yet, it shortens the key and searches
		 * parentNode's document for exactly one non-change node with that name and key. If that
		 * node is found, it is mapped under the full key. When the search finds several, it is
		 * narrowed to those inside the element carrying the parent's key.
		 */
		private final void preProcessChanges(Node parentNode, Node changesNode, boolean useLastKeySegment) 
			throws IllegalStateException, DOMException, IOException, HttpException, URISyntaxException {

			// The parent's key is only used to narrow an ambiguous search; a parent without a key
			// cannot narrow it.
			String parentKey = null;
			Node pKey = parentNode.getAttributes().getNamedItem("key");
			if(pKey != null){
				parentKey = pKey.getNodeValue();
			}
			if (changesNode != null) {
				
				NodeList changesChildNodeList = changesNode.getChildNodes();
				if (changesChildNodeList != null) {
					int changesChildNodeListLength = changesChildNodeList.getLength();
					for (int i = 0; i < changesChildNodeListLength; i++) {
						Node changesChildNode = changesChildNodeList.item(i);
						if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
	
							NamedNodeMap changesChildAttributes = changesChildNode.getAttributes();
							Node keyNode = changesChildAttributes.getNamedItem("key");
							if (keyNode != null) {
								// Try to find the node in the keyToNodeMap
								// using the entire key
								Node subjectNode = getNode (keyNode.getNodeValue());
								// Only unmapped keys are searched for, so earlier mappings always
								// win here.
								if (subjectNode == null) {
									/// Look for a match by unqualified name
									String key = keyNode.getNodeValue();

									// The last segment is kept when useLastKeySegment is set, for
									// example "r1/r2/w5" gives "w5"; otherwise only the first
									// segment is dropped, giving "r2/w5".
									if(useLastKeySegment) {
										key = key.substring(key.lastIndexOf('/')+1);	
									} else { 
										key = key.substring(key.indexOf('/')+1);
									}
									
									// A query starting with "//" covers the whole owner document,
									// not just parentNode. Change records themselves are excluded
									// by the ancestor test.
									String query = "//" + changesChildNode.getNodeName() +
									"[@key='" + key + "'][not(ancestor::Changes)]";
									NodeList nodes = PublishServiceUtil.xPathQuery(parentNode, query);
									// When several nodes match, the search is narrowed to those
									// under the parent's keyed element.
									if(nodes.getLength() > 1 && parentKey != null) {
										query = "//*[@key='" + parentKey +"']" + query;
										nodes = PublishServiceUtil.xPathQuery(parentNode, query);
									}
									// Only a unique match is mapped; otherwise the change has no
									// target and processChanges ignores it.
									if (nodes.getLength() == 1) {	
										Node newNode = nodes.item(0);
										NamedNodeMap attributes = changesChildNode.getAttributes();
										if (attributes != null) {
											Node kNode = attributes.getNamedItem("key");
											if (kNode != null) {
												String newNodeValue = kNode.getNodeValue();
												// The full change key is mapped without overwrite,
												// so processChanges finds the node with the key
												// exactly as written.
												mapNode (newNodeValue, newNode, false);
											}
										}
									}
								}
							}
						}
					}
				}
			}		
		}
		
		/**
		 * For each keyed change that resolves to a mapped node, every change attribute is copied
		 * onto the node, replacing same-named ones, and then the change's child tasks are applied.
		 * Unresolved changes are skipped.
		 */
		private final void processChanges(Node changesNode, boolean useLastKeySegment) {
			if (changesNode != null) {
				NodeList changesChildNodeList = changesNode.getChildNodes();
				if (changesChildNodeList != null) {
					int changesChildNodeListLength = changesChildNodeList.getLength();
					for (int i = 0; i < changesChildNodeListLength; i++) {
						Node changesChildNode = changesChildNodeList.item(i);
						if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
	
							NamedNodeMap changesChildAttributes = changesChildNode.getAttributes();
							Node keyNode = changesChildAttributes.getNamedItem("key");
							if (keyNode != null) {
								String key = keyNode.getNodeValue();
								// With useLastKeySegment, the lookup uses only the final segment,
								// matching how preProcessChanges searched in that mode.
								if(useLastKeySegment) {
									key = key.substring(key.lastIndexOf('/')+1);	
								}
								// The map decides the target, so preProcessChanges or
								// putNodesIntoMap must run first for a change to have any effect.
								Node subjectNode = getNode (key);
								if (subjectNode != null) {
									// Apply change attributes
									NamedNodeMap subjectNodeAttributes = subjectNode.getAttributes();

									int changesChildAttributesLength = changesChildAttributes.getLength();
									// importNode lets attributes from another document be set on
									// the subject; same-named attributes are replaced.
									for (int j = 0; j < changesChildAttributesLength; j++) {
										Node changesChildAttribute = changesChildAttributes.item(j);
										subjectNodeAttributes.setNamedItem (subjectNode.
												getOwnerDocument().importNode(changesChildAttribute,true));
									}
									// Child tasks edit the subject's children: contents, delete,
									// or a named child to update or add.
									applyChanges (subjectNode, changesChildNode.getChildNodes());
								}
							}
						}
					}
				}
			}
		}
	
		/**
		 * Applies the child tasks of a change to subjectNode. A "contents" task recurses with the
		 * same subject. A "delete" task removes the node mapped to its key. Any other task updates
		 * the subject's first same-named child, or adds a copy of the task when no such child
		 * exists.
		 */
		private final void applyChanges(Node subjectNode, NodeList changeTaskNodeList) {
			if (changeTaskNodeList != null) {
				int changeTaskNodeListLength = changeTaskNodeList.getLength();
				for (int i = 0; i < changeTaskNodeListLength; i++) {
					Node changeTaskNode = changeTaskNodeList.item(i);
					if (changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
						String changeTaskNodeName  = changeTaskNode.getNodeName();
						// Navigate to the child node and update its attributes.  
						// We have to match the node using its name - not ideal but it is 
						// necessary to support changes that have not keys
						Node subjectChildNode = PublishServiceUtil.getChildElementByTagName(subjectNode, changeTaskNodeName, 0);
						// contents tasks are flattened: their children are applied to the subject
						// itself, not to a contents child.
						if ("contents".compareTo(changeTaskNodeName) == 0) {
							applyChanges (subjectNode, changeTaskNode.getChildNodes());
						} else if ("delete".compareTo(changeTaskNodeName) == 0) {
							// Remove the node referenced by the key of the delete
							NamedNodeMap changeTaskAttributes = changeTaskNode.getAttributes();
							Node keyNode = changeTaskAttributes.getNamedItem("key");
							if (keyNode != null) {
								// A delete whose key is unmapped does nothing.
								Node _subjectNode = getNode (keyNode.getNodeValue());
								if (_subjectNode != null) { 
									_subjectNode.getParentNode().removeChild(_subjectNode);
								}
							}
						} else {
							// Attributes are copied and then the text is replaced. setTextContent
							// drops any child elements of the subject child.
							if (subjectChildNode != null) {
								// Now apply the change attributes
								NamedNodeMap changeTaskAttributes = changeTaskNode.getAttributes();
								NamedNodeMap subjectChildAttributes = subjectChildNode.getAttributes();
								int changeTaskAttributesLength = changeTaskAttributes.getLength();
								for (int j = 0; j < changeTaskAttributesLength; j++) {
									Node changesTaskAttribute = changeTaskAttributes.item(j);
									subjectChildAttributes.setNamedItem (subjectChildNode.
											getOwnerDocument().importNode(changesTaskAttribute,true));
		
								}
								// The child's content becomes the task's full text content.
								subjectChildNode.setTextContent(changeTaskNode.getTextContent());
							} else {
								// There is no matching child - need to add the node
								Node cloneNode = subjectNode.getOwnerDocument().importNode(changeTaskNode, true);
								// A new base:description goes first among the subject's children;
								// other new children go into its contents element if it has one,
								// otherwise at its end.
								if ("base:description".compareTo(changeTaskNode.getNodeName()) == 0) {
									Node firstChildNode = subjectNode.getFirstChild();
									if (firstChildNode == null) {
										subjectNode.appendChild(cloneNode);
									} else {
										subjectNode.insertBefore(cloneNode, firstChildNode);
									}
								} else {
									// Children added through this path go into contents when it
									// exists, which keeps widgets inside the layer that holds
									// them.
									Node contentsNode = PublishServiceUtil.getChildElementByTagName(subjectNode, "contents", 0);
									if (contentsNode == null) {
										subjectNode.appendChild(cloneNode);
									} else {
										contentsNode.appendChild(cloneNode);
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Builds one key per suffix of the reuse hierarchy, each followed by the given key. For
		 * example [r1, r2] with w gives "r1/r2/w" and "r2/w". A null hierarchy gives an empty
		 * array.
		 */
		private final String[] constructKeys (List<String> keyHierarchy, String key) {
			String[] keys = new String[0];
			
			// keys has one slot per hierarchy level, so an empty hierarchy also gives an empty
			// array.
			if (keyHierarchy != null) {
				keys = new String[keyHierarchy.size()];
				for (int i = 0; i < keys.length; i++) {
					StringBuffer keyStringBuffer = new StringBuffer();
					
					int keyHierarchySize = keyHierarchy.size();
					// Suffix i joins levels i to the end with '/', with no trailing slash.
					for (int j = i; j < keyHierarchySize; j++) {
						String keyLevel = keyHierarchy.get(j);
						keyStringBuffer.append(keyLevel);
						if (j < keyHierarchySize - 1) {
							keyStringBuffer.append ('/');
						}
					}
					// A null key returns the bare suffix paths, for example [r1, r2] gives "r1/r2"
					// and "r2".
					if (key != null) {
						keyStringBuffer.append ('/');
						keyStringBuffer.append(key);
					}
					keys[i] = keyStringBuffer.toString();
				}
				return keys;
			}
			return keys;
		}
		
		public final void dumpKeyToNode() {
		}
		
	}
	
	/**
	 * Parses a URL, or an incoming request, into path, query, URL and a parameter map whose keys
	 * are lowercased, so lookups ignore case. Every lookup lowercases its key the same way.
	 */
	private class URLDisector {
		// Parameter keys are stored in lower case so that lookups are case-insensitive
		// (for example USeCaseContextURI, resourceuri, or rdfUri)
		private Map<String, String[]> keyValuePairs;
		private final String path;
		private final String query;
		private final URL url;
		
		/**
		 * Parses parameters from the URL string itself. The URL keeps its query, which
		 * createCollectionUrl and getURItoAllResources rely on when they build new request URLs.
		 */
		URLDisector (String spec) throws MalformedURLException {
			Map<String, String[]> queryParameters = RequestUtils.getQueryParameterMapFromUrl(spec);	        
	        keyValuePairs = new HashMap<String, String[]>(queryParameters.size());

	        for (String key : queryParameters.keySet()) {
	            keyValuePairs.put(key.toLowerCase(), queryParameters.get(key));
	        }
			// spec must be an absolute URL, otherwise MalformedURLException is thrown.
			url = new URL(spec);
			path = url.getPath();
			query = url.getQuery();
		}
		/**
		 * Builds the parser from the incoming request. Only the first value of each parameter is
		 * used, and it is split on commas.
		 */
		URLDisector (HttpRequest request) throws MalformedURLException {
	        // Split the first value of each parameter on commas
			Map<String, String[]> queryParameters = RequestUtils.getParameterMap(request);	        
	        keyValuePairs = new HashMap<String, String[]>(queryParameters.size());
	        for (String key : queryParameters.keySet()) {
	        	String[] value = queryParameters.get(key);
	            // For example resourceURI=a,b gives [a, b], and with resourceURI=a&resourceURI=b
	            // only [a] is kept.
	            keyValuePairs.put(key.toLowerCase(), value[0].split(","));
	        }
	        String uri = RequestUtils.getRequestURI(request);
	        // The path is everything before the first '?', and the query is everything after it,
	        // or null when there is none.
	        String[] parts = uri.split("\\?");
	        path = parts[0];
	        query = parts.length > 1 ? parts[1] : null;
			// The URL is built from the path alone, so getURL has no query string and is the base
			// that snapshot references are resolved against.
			url = new URL(path);
		}
		
		public URL getURL() {
			return url;
		}
		
		public Set<String> getKeys () {
			return keyValuePairs.keySet();
		}
		
		/**
		 * Returns the array exactly as stored, or null for a parameter that is absent.
		 */
		public String[] getValues (String key) {
			return keyValuePairs.get(key.toLowerCase());
		}
		
		public String getFirstValue (String key) {
			return getFirstValue(key, null);
		}

		/**
		 * Returns def when the parameter is missing or has no values; otherwise the first value,
		 * which may be "".
		 */
		public String getFirstValue (String key, String def) {
			String[] values = getValues(key);
			if (values == null || values.length == 0) {
				return def;
			}
			return values[0];
		}

		
		/**
		 * The text after the last '/' of the path, for example "/x/publish/actors" gives "actors".
		 */
		public String getResourceName() {
			return getPath().substring(getPath().lastIndexOf("/") + 1);
		}
		
		/**
		 * Uppercases only the first character, so "usecasediagrams" becomes "Usecasediagrams".
		 */
		public String getClassName() {
			String resourceName = getResourceName();
			return resourceName.substring(0,1).toUpperCase().
			concat(resourceName.
			substring(1));
		}
		
		public String getPath() {
			return path;
		}
		
		public String getQuery() {
			return query;
		}		
	}
	
}
