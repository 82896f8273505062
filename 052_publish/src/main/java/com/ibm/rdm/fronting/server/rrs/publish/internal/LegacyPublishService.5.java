package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReports;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	/**
	 * Inner class for holding html response information
	 */
	public class ResponseBuilder {
		/**
		 * The buffer opens the html and body tags here, and closeResponse appends the matching
		 * closing tags, so messages always land inside the body.
		 */
		StringBuffer response = new StringBuffer("<html><body>"); //$NON-NLS-1$
		private boolean closed;

		public void addToResponse(String msg) {
			// Once closeResponse has run, further messages are silently dropped so nothing is
			// written after the closing tags.
			if (!closed) {
				response.append(msg);
				response.append("<br/>"); //$NON-NLS-1$
			}
		}		

		/**
		 * Marks the builder closed and returns the full page; it is meant to be called once, after
		 * all messages are added.
		 */
		public String closeResponse() {
			response.append("</body></html>"); //$NON-NLS-1$
			closed = true;
			return response.toString();
		}
	}

	/**
	 * Logs the message at debug level, writes it as the response body and sets status 400.
	 */
	private void badRequest(String requestPath, HttpResponse response) {
		String msg = NLS.bind(PublishMessages.InvalidServiceRequest, requestPath);
		PublishService.logger.debug(msg);
		PublishServiceUtil.setResponse(response, msg);
		response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
	}

	/**
	 * Get all the incoming base links for the resource
	 * @param pubResourceContext
	 * @param resourceId
	 * @throws Exception 
	 */
	private static void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		// The describe info is fetched first because its projectArea is needed to filter base
		// links and to narrow the snapshot query below.
		PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		// Set all incoming base links to this resource
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("dc:isPartOf=<"); //$NON-NLS-1$
		queryBuilder.append(Config.getInstance().getRDMFrontSideURL()); 
		queryBuilder.append("/resources> and "); //$NON-NLS-1$
		queryBuilder.append("link=<"); //$NON-NLS-1$
		queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
		queryBuilder.append("/resources/"); //$NON-NLS-1$
		queryBuilder.append(resourceId);
		queryBuilder.append(">"); //$NON-NLS-1$
		QueryResults queryResults;
		String[] properties = {"dc:title", "dc:format", "jazz:resourceContext", "etag"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String[] namespaces = {"h=http://www.w3.org/TR/REC-html40#"}; //$NON-NLS-1$
		queryResults = QueryServiceUtil.query(queryBuilder.toString(), properties, namespaces, pubResourceContext.getExecutionContext(), true);
		List<Result> results = queryResults.getResults();
		for (Result r : results) {
			Binding b = r.getBindingByName("resourceContext"); //$NON-NLS-1$
			// A missing resourceContext binding becomes an empty string, so the project area
			// comparison below simply fails instead of throwing.
			String resourceContext = b == null ? "" : b.getUri(); //$NON-NLS-1$
			// Test if this is a snapshot and this is a link from base to base - we dont need this link because we are 
			// only interested in snapshot -> base or snapshot -> snapshot
			if (pubResourceContext.hasSnapshot() && info.projectArea.equals(resourceContext))
				continue;
			PubResourceContext.LinkInfo incomingLink = new PubResourceContext.LinkInfo();
			b = r.getBindingByName("resource"); //$NON-NLS-1$
			incomingLink.uri = b.getUri();
			b = r.getBindingByName("etag"); //$NON-NLS-1$
			// Quote characters are stripped from the etag, so "\"12\"" becomes 12; a missing etag
			// leaves the revision null.
			incomingLink.revision = b == null ? null : b.getLiteral().getContent().replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
			b = r.getBindingByName("title"); //$NON-NLS-1$
			incomingLink.title = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
			b = r.getBindingByName("format"); //$NON-NLS-1$
			incomingLink.format = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
			// The greedy pattern keeps only the last path segment, so .../resources/ABC gives ABC.
			String idr = incomingLink.uri.replaceAll(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
			incomingLink.info = pubResourceContext.getDescribeInfo(idr, true);
			// When the linking resource cannot be described, the bare path segment serves as its
			// id.
			incomingLink.id = incomingLink.info == null? idr : incomingLink.info.identifier;
			info.incoming.add(incomingLink);
		}			
	
		// The snapshot query extends the base query text already in the builder, so it must run
		// after the first query has been built and executed.
		if (pubResourceContext.hasSnapshot()) {				
			queryBuilder.append(" and jazz:resourceContext=<");				 //$NON-NLS-1$
			queryBuilder.append(info.projectArea);
			queryBuilder.append(">"); //$NON-NLS-1$
			queryBuilder.append(" and inBaseline=<"); //$NON-NLS-1$
			queryBuilder.append(pubResourceContext.snapshotUrl);
			queryBuilder.append(">"); //$NON-NLS-1$
			queryResults = QueryServiceUtil.query(queryBuilder.toString(), properties, namespaces, pubResourceContext.getExecutionContext(), true);
			results = queryResults.getResults();
			for (Result r : results) {
				// Links found in the snapshot are tagged with the snapshot id and are not
				// described, so their id is just the last path segment.
				PubResourceContext.LinkInfo incomingLink = new PubResourceContext.LinkInfo();
				// set snapshot id
				incomingLink.snapshotId = pubResourceContext.snapshotId;
				Binding b = r.getBindingByName("resource"); //$NON-NLS-1$
				incomingLink.uri = b.getUri();
				b = r.getBindingByName("etag"); //$NON-NLS-1$
				incomingLink.revision = b == null ? null : b.getLiteral().getContent().replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
				b = r.getBindingByName("title"); //$NON-NLS-1$
				incomingLink.title = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
				b = r.getBindingByName("format"); //$NON-NLS-1$
				incomingLink.format = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
				incomingLink.id = incomingLink.uri.replaceFirst(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
				info.incoming.add(incomingLink);
			}
		}
	}
	
	/**
	 * Collect the outgoing links of the resource: links to described resources, relative links that could not be
	 * described, and external links.
	 * @param pubResourceContext
	 * @param srcDom
	 * @param describeInfo
	 * @throws Exception
	 */
	private static void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext, Document srcDom, PubResourceContext.DescribeInfo describeInfo) throws Exception {
		// Every element that can carry a link is collected in one pass; the attribute checks below
		// pick the link value from each.
		NodeList embedLinks = (NodeList) PublishServiceUtil.xPathQuery(srcDom, "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse");
		
		// the lists contains the id of the links and each of them contains a list of the all the nodes that references the link
		Map<String,Set<Element>> baseLinkUris = new HashMap<String, Set<Element>>();
		Map<String,Set<Element>> links = new HashMap<String, Set<Element>>();
		Map<String,Set<Element>> externalLinkUris = new HashMap<String, Set<Element>>();

		for (int i = 0; i < embedLinks.getLength(); i++) {
			Element elt = (Element) embedLinks.item(i);
			NamedNodeMap attributes = elt.getAttributes();
			// Attributes are tried in a fixed order, srcId, href, src, rdf:resource, master, ref,
			// and only the first one present is used.
			String urlValue = "";//$NON-NLS-1$
			if (attributes.getNamedItem("srcId")!=null) {
				urlValue = attributes.getNamedItem("srcId").getNodeValue();
			} else if (attributes.getNamedItem("href")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("href").getNodeValue(); //$NON-NLS-1$
			} else if (attributes.getNamedItem("src")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("src").getNodeValue(); //$NON-NLS-1$
			} else if (attributes.getNamedItem("rdf:resource")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("rdf:resource").getNodeValue(); //$NON-NLS-1$
			} else if (attributes.getNamedItem("master")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("master").getNodeValue(); //$NON-NLS-1$
				// A value that is only a fragment points inside the document and is skipped;
				// otherwise the fragment is cut off, so rrc123#f becomes rrc123.
				int idx = urlValue.indexOf("#");
				if(idx==0)
					continue;
				
				if(idx>0){
					urlValue = urlValue.substring(0, idx);
				}
			} else if (attributes.getNamedItem("ref")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("ref").getNodeValue(); //$NON-NLS-1$
				int idx = urlValue.indexOf("#");
				if(idx==0)
					continue;
				
				if(idx>0){
					urlValue = urlValue.substring(0, idx);
				}
			}
			
			// Elements with none of the attributes leave an empty value and produce no link.
			if (urlValue.compareTo("") != 0) {
				// A value is treated as a relative resource reference only if it has no ":/" and
				// starts with "rrc"; everything else is kept as an external link.
				if ((urlValue.indexOf(":/") == -1) && (urlValue.startsWith("rrc"))) {
					// Relative reference to a resource
					if (pubResourceContext.getDescribeInfo(urlValue) != null) {
						// already described
						Set<Element> eltSet = links.get(urlValue);
						// Each map keys a link value to every element that references it, so one
						// value used several times yields one entry with many elements.
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						links.put(urlValue, eltSet);
					} else {
						// not described yet, keep it to describe later
						Set<Element> eltSet = baseLinkUris.get(urlValue);
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						baseLinkUris.put(urlValue, eltSet);
				   }
				} else {
					// A fully qualified url is kept as an external link
					Set<Element> eltSet = externalLinkUris.get(urlValue);
					if (eltSet == null) {
						eltSet = new HashSet<Element>();							
					}
					eltSet.add(elt);
					externalLinkUris.put(urlValue, eltSet);
				}
			}
		}
		
		// Attempt to sort out where the resource relative references are actually resources in the fronting server
		// that we can describe and refer to by resource/id and those that are we just maintain them.
		for (Iterator iterator = pubResourceContext.describe(baseLinkUris.keySet()).keySet().iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			Set<Element> linkElements = baseLinkUris.get(id);
			links.put(id, linkElements);
			baseLinkUris.remove(id);
		}
		// Links whose resource could be described are treated like the links that were relative to the 
		// fronting service
		for (Map.Entry<String, Set<Element>> link : links.entrySet()) {
			PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
			//Its possible nothing could be found for this id
			if(info!=null){
				for (Element le : link.getValue()) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					outgoingLink.info = info;		
					
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel = relNode.getTextContent();
					}
					
					// For base:link the title comes from its title attribute, for other elements
					// from their text content.
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					// Frames and reuse elements never supply a title; an empty title leaves the
					// link title unset.
					if(le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse")){
						title = "";
					}
					if(! "".equals(title)){
						outgoingLink.title = title;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}
		// The rest of the relative links could not be described, these need to be maintained						
		for(Map.Entry<String, Set<Element>> entry : baseLinkUris.entrySet()){
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel = relNode.getTextContent();
					}

					// Undescribed relative links are turned into absolute URLs under the front
					// side resources path.
					outgoingLink.relation = Config.getInstance().getRDMFrontSideURL()+"/resources/" + entry.getKey();
								
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if(! "".equals(title)){
						outgoingLink.title = title;
					} else {
						// With no title, the absolute URL is shown as the title so the link is
						// never blank.
						outgoingLink.title = outgoingLink.relation;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		for(Map.Entry<String, Set<Element>> entry : externalLinkUris.entrySet()){
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel = relNode.getTextContent();
					}

								
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if(! "".equals(title)){
						outgoingLink.title = title;
					}
					outgoingLink.relation = entry.getKey();	
					// External links are still looked up by their last path segment, so an
					// absolute URL to a known resource is linked to its describe info.
					String idr = outgoingLink.relation.replaceAll(".*/", "");//$NON-NLS-1$ //$NON-NLS-2$
					outgoingLink.info = pubResourceContext.getDescribeInfo(idr, true);
					outgoingLink.id = outgoingLink.info == null? idr : outgoingLink.info.identifier;
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}
	}

	/**
	 * Generate aggregated {artifacts, modules}Content portion of the service document.
	 * @param pubResourceContext
	 * @param srcDom html representation of the resource of interest
	 * @param pubType source resource type
	 * @param xPathQuery xpath expression to find all aggregated linked 
	 * @return
	 * @throws Exception
	 */
	private static Document getAggregatedContent(  
			PubResourceContext pubResourceContext,
			Document srcDom,
			PubType pubType,
			String xPathQuery,
			boolean prependUnderscore) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		// The element name is built from the plural type name, so artifacts gives
		// aggregatedArtifactsContent.
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		NodeList nodeList = (NodeList) PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
		if (nodeList != null) {
			int nodeListLength = nodeList.getLength();
			for (int i=0; i<nodeListLength; i++) {
				Document childResourceDom = null;
				Node node = (Node) nodeList.item(i);
				// Each matched node holds a resource URL; only its last path segment is passed on
				// as the id.
				String resourceId = node.getNodeValue().replaceAll(".*/", "");
				childResourceDom = getResource( 
						pubResourceContext,
						resourceId,
						false, 
						srcDom, 
						prependUnderscore,
						false,
						false);
								
				// Each child resource document is appended under the single aggregated element in
				// the order the query returned them.
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
			}
			return dom;
		}
		
		return dom;
	}

	/**
	 * Get the aggregated resources list of information
	 * @param pubResourceContext
	 * @param pubType
	 * @param children
	 * @return
	 * @throws Exception
	 */
	private static Document getAggregatedContent(  
			PubResourceContext pubResourceContext,
			Document srcDom,
			PubType pubType,
			Collection<PubResourceContext.DescribeInfo> children,
			boolean prependUnderscore) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		// Children are rendered in the iteration order of the given collection.
		for (PubResourceContext.DescribeInfo childInfo : children) {
			Document childResourceDom = null;
			childResourceDom = getResource(
					pubResourceContext,
					childInfo.id,
					false, 
					srcDom, 
					prependUnderscore,
					false,
					false);
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
		}
		return dom;	
	}
	
	/**
	 * Performs the specified xPathQuery on the artifact and writes out the results of the
	 * from the query against the artifact in xml format.
	 * @param pubResourceContext
	 * @param xPathQuery
	 * @return XML representation of the results from the query against the artifact 
	 * @throws Exception
	 */
	private String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
		String result = ""; //$NON-NLS-1$
		
		// The source document is parsed from the entity of the response already held by the
		// execution context.
		Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // The XML declaration is left out because several nodes are written into one string, and a
        // declaration before each would break the result.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        DOMSource domSource;
        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);

        // Every matched node is serialized into the same writer, so the result is the matches
        // concatenated; no matches give an empty string.
        for(int i = 0; i < nodeList.getLength(); i++){
            domSource = new DOMSource(nodeList.item(i));
            transformer.transform(domSource, streamResult);
        }

        result = stringWriter.toString();
		return result;
	}
	
	/**
	 * The manifest is read from META-INF/MANIFEST.MF under dir; a missing file surfaces as an
	 * exception to the caller.
	 */
	private Manifest getManifest(String dir) throws FileNotFoundException, IOException{
		String manifestPath = dir + "/" + JarFile.MANIFEST_NAME;
		Manifest manifest = null;
		try {
			// check if there is a manifest
			manifest = new Manifest(new FileInputStream(manifestPath));
		}catch(Exception e){
			throw e;
		}
		return manifest;
	}
	
	public void doInitialize(
			IInternalHttpServiceExecutionContext context) throws Exception {
		long startTime = System.currentTimeMillis();
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		ResponseBuilder builder = new ResponseBuilder();
		
		String requestURI = RequestUtils.getRequestURI(request);
		// The repository URI keeps everything up to and including the slash before /publish, so
		// /rm/publish/init gives /rm/. If /publish is absent, indexOf returns -1, the result is
		// empty, and the migration service name is used instead.
		String repoURI = requestURI.substring(0, requestURI.indexOf("/publish" )+1);
		if(repoURI.length() == 0){
			repoURI = requestURI.substring(0, requestURI.indexOf("/"+RRCConstants.Service.RRMMigration.getName())+1);

		}
		// Report URLs are formed under the template library path of that repository.
		repoURI = repoURI + "publish/templateLibrary/"; //$NON-NLS-1$
		try {
			IConfig config = (IConfig)(context.getService(IConfig.class));
			File directory = config.getAppContextConfigFile("reporting/initialization"); //$NON-NLS-1$
			String resourcesPath = directory.getAbsolutePath();
			File dir = new File(resourcesPath);
			// Returning here still runs the finally block, so the error message is written with
			// status 500.
			if (!dir.exists()){
				builder.addToResponse(NLS.bind(PublishMessages.ResourcePathNotFound,  resourcesPath));
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			Manifest mf = getManifest(resourcesPath);
			Map<String, Attributes> mfEntries = mf.getEntries();
			JSONObject jsonLibrary = new JSONObject();
			JSONArray reports = new JSONArray();
			PublishRPEReports rpe = new PublishRPEReports(context);
		
			// Each named manifest entry describes one file or directory to upload; its Location
			// attribute is resolved against the initialization directory.
			for (String name : mfEntries.keySet()) {
				Attributes attributes = mfEntries.get(name);
				String contentType = attributes.getValue(Attributes.Name.CONTENT_TYPE);
				String location = attributes.getValue("Location");
				// A missing Is-Report attribute parses as false, so the entry is uploaded but not
				// listed as a report.
				boolean isReport = Boolean.parseBoolean(attributes.getValue("Is-Report"));
				JSONObject report;
				String url = null;
				String description = null;
				String label = null;
				report = new JSONObject();
				if(isReport){
					label = attributes.getValue("Label");
					label = substituteTemplateMessage(label);
					description = attributes.getValue("Description");
					description = substituteTemplateMessage(description);
					// The encoded name is used both in the report URL and as the upload name
					// below.
					name = UriUtil.encode(name);	
					url = repoURI + name;					
					url = url != null ? url.trim() : url;
					label = label != null ? label.trim() : label;
					description = description != null ? description.trim() : description;
					
					report.put("label", label);
					report.put("description", description);
					report.put("url", url);					
				}
					
				File file = new File(resourcesPath, location);
				if(file.exists()){
					if(file.isFile()){
						String response2 = postResource(context, file, contentType, name);
						// A null result means the upload failed; the entry is skipped, so a report
						// is only listed when its file was stored.
						if (response2 == null) {
							PublishService.logger.error("An error occurred while trying to upload the file " + name + "\nKey Set:\n" + attributes.keySet().toString() + "\nValues:\n" + attributes.values().toString());
							continue;
						}
						if (isReport){		
							// Merge into the templateLibrary.json the reports name and target url					
							reports.add(report);
							// Report parameters are only generated on supported operating systems
							if (PublishRPEReportsUtils.isOSSupported()) {
								try {
									// Parameter extraction failures are logged and do not stop
									// initialization; the report stays in the library without its
									// parameter file.
									String reportInfo = rpe.getParams(request, url, label, description, file.getAbsolutePath());
									postResource(context,reportInfo.toString().getBytes(CharSet.Utf8.name()), "application/json", name + ".json");									
								} catch (Exception e) {
									PublishService.logger.error(PublishMessages.RRDG_EngineConfigurationError, e);
									PublishService.logger.debug("Unable to retireve " + label + " template parameters");
								}	
							} else {
								PublishService.logger.error(PublishMessages.RRDG_UnsupportedOS);
							}
						}
					}else{
						// For a directory, each plain file directly inside it is uploaded under
						// its own name; subdirectories are ignored.
						for(File f : file.listFiles()){
							if(f.isFile())
								postResource(context, f, contentType, f.getName());
						}
					}
				}
			}
			
			jsonLibrary.put("reports", reports);
			// The library is posted after the loop so it lists every report uploaded successfully.
			postResource(context,jsonLibrary.toString().getBytes(CharSet.Utf8.name()), "application/json", "templateLibrary");

			builder.addToResponse(NLS.bind(PublishMessages.InitializationCompletedSuccessfully, ""));
			response.setStatusCode(HttpStatus.SC_CREATED);
		} finally {
			// The finally block always closes and writes the html response, after success, early
			// return or exception alike.
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
			PublishService.logger.debug("Initialization finished on " + (System.currentTimeMillis()-startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
