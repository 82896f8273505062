package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.InternalServerErrorException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	private static final String MV_IDENTIFIER_FIELD = "R1.<" + DCTerms.identifier + ">";
	private static final String MV_TITLE_FIELD = "R1.<" + DCTerms.title + ">";
	private static final List<String> MV_SELECT_FIELDS = Arrays.asList(new String[]{"R1", MV_IDENTIFIER_FIELD, MV_TITLE_FIELD});

	/**
	 *
	 * Keeps manifest entries in order of creation...
	 *
	 */
	private static class OrderedManifest extends Manifest {

		private Map<String, Attributes> orderedAttributes;

		public OrderedManifest(FileInputStream fileInputStream) throws IOException {
			super(fileInputStream);
		}

		public Map<String, Attributes> getOrderedAttributes() {
			// Created lazily, because the Manifest constructor may call getAttributes before this
			// field's initializer would have run.
			if (orderedAttributes == null) orderedAttributes = new LinkedHashMap<String, Attributes>();
			return orderedAttributes;
		}

		@Override
		public Attributes getAttributes(String name) {
			// Only sections that do not yet exist are added to the ordered map; existing ones are
			// returned unchanged.
			Attributes attr = getEntries().get(name);
			if (attr == null) {
				attr = new Attributes();
				getEntries().put(name, attr);
				getOrderedAttributes().put(name, attr);
			}
			return attr;
		}
	}

	
	/**
	 * Collects messages as an HTML page, with each message followed by a line break.
	 */
	public class ResponseBuilder {

		StringBuffer response;
		private boolean closed;

		public ResponseBuilder() {
			response = new StringBuffer("<html><body>");
		}

		public void addToResponse(String message) {
			// Messages added after closeResponse are dropped.
			if (!closed) {
				this.response.append(message);
				this.response.append("<br/>");
			}
		}

		/**
		 * Calling this twice appends the closing tags twice.
		 */
		public String closeResponse() {
			this.response.append("</body></html>");
			closed = true;
			return this.response.toString();
		}
	}
	
	private static void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext, Document srcDom, PubResourceContext.DescribeInfo describeInfo) throws Exception {
		NodeList embedLinks = PublishServiceUtil.xPathQuery(srcDom, "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse");
		Map<String, Set<Element>> baseLinkUris = new HashMap<String, Set<Element>>();
		Map<String, Set<Element>> links = new HashMap<String, Set<Element>>();
		Map<String, Set<Element>> externalLinkUris = new HashMap<String, Set<Element>>();
		for (int i = 0; i < embedLinks.getLength(); i++) {
			// The XPath selects only elements, so the cast always holds.
			Element elt = (Element)embedLinks.item(i);
			NamedNodeMap attributes = elt.getAttributes();
			// Attributes are tried in a fixed priority: srcId, href, src, rdf:resource, master,
			// ref; the first present wins. An element with none keeps the empty string and is
			// skipped below.
			String urlValue = "";
			if (attributes.getNamedItem("srcId") != null) {
				urlValue = attributes.getNamedItem("srcId").getNodeValue();
			} else if (attributes.getNamedItem("href") != null) {
				urlValue = attributes.getNamedItem("href").getNodeValue();
			} else if (attributes.getNamedItem("src") != null){
				urlValue = attributes.getNamedItem("src").getNodeValue();
			} else if (attributes.getNamedItem("rdf:resource") != null) {
				urlValue = attributes.getNamedItem("rdf:resource").getNodeValue();
			} else if (attributes.getNamedItem("master") != null) {
				urlValue = attributes.getNamedItem("master").getNodeValue();
				// A master value that starts with "#" points inside this document and is skipped;
				// otherwise the fragment is cut off, so "rrc123#part" becomes "rrc123".
				int idx = urlValue.indexOf("#");
				if (idx == 0) {
					continue;
				} else if (idx > 0) {
					urlValue = urlValue.substring(0, idx);
				}
			} else if (attributes.getNamedItem("ref") != null) {
				urlValue = attributes.getNamedItem("ref").getNodeValue();
				// Same fragment rule as for master: a leading "#" skips the element, a later "#"
				// is cut off.
				int idx = urlValue.indexOf("#");
				if (idx == 0) {
					continue;
				} else if (idx > 0) {
					urlValue = urlValue.substring(0, idx);
				}
			}
			
			boolean linkedArtifactExists = true;
			// Only collection members are checked for existence; a missing member produces no
			// outgoing link at all.
			if ("rrmCollection:artifact".equals(elt.getNodeName())) {
				linkedArtifactExists = PublishServiceUtil.doesResourceExist(pubResourceContext, urlValue);
			}

			if (linkedArtifactExists && urlValue.compareTo("") != 0) {
				// A value with no ":/" that starts with "rrc" is a local resource id; anything
				// else, including every absolute URL, goes to the external links.
				if (urlValue.indexOf(":/") == -1 && urlValue.startsWith("rrc")) {
					// Ids already described in this context go straight to links; the rest wait in
					// baseLinkUris to be described in one batch below.
					if (pubResourceContext.getDescribeInfo(urlValue) != null) {
						Set<Element> eltSet = links.get(urlValue);
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						links.put(urlValue, eltSet);
					} else {
						Set<Element> eltSet = baseLinkUris.get(urlValue);
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						baseLinkUris.put(urlValue, eltSet);
					}
				} else {
					Set<Element> eltSet = externalLinkUris.get(urlValue);
					if (eltSet == null) {
						eltSet = new HashSet<Element>();
					}
					eltSet.add(elt);
					externalLinkUris.put(urlValue, eltSet);
				}
			}
		}
		//describe the linked artifacts that have not already been collected and include in outgoing
		for (String id : pubResourceContext.describe(baseLinkUris.keySet()).keySet()) {
			Set<Element> linkElements = baseLinkUris.get(id);
			links.put(id, linkElements);
			baseLinkUris.remove(id);
		}
		
		for (Map.Entry<String, Set<Element>> link: links.entrySet()) {
			PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
			if (info != null) {
				for (Element le : link.getValue()) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					outgoingLink.info = info;
					Node relNode = le.getAttributes().getNamedItem("rel");
					if (relNode != null) {
						outgoingLink.rel = relNode.getTextContent();
					}
					// A base:link carries its label in the title attribute; every other element
					// uses its text content.
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					// Frames and reuse parts have no useful label, so their title is cleared and
					// stays unset on the link.
					if (le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse")) {
						title = "";
					}
					if (!"".equals(title)) {
						outgoingLink.title = title;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		// We have list of base connected links
		for (Map.Entry<String, Set<Element>> entry : baseLinkUris.entrySet()) {
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					Node relNode = le.getAttributes().getNamedItem("rel");
					if (relNode != null) {
						outgoingLink.rel = relNode.getTextContent();
					}

					// Undescribed local links get an absolute URL built from the front side URL
					// plus "/resources/" and the id; the same URL is the title when no label
					// exists.
					outgoingLink.relation = Config.getInstance().getRDMFrontSideURL() + "/resources/" + entry.getKey();
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if (!"".equals(title)) {
						outgoingLink.title = title;
					} else {
						outgoingLink.title = outgoingLink.relation;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		// We have list of external links 
		for (Map.Entry<String, Set<Element>> entry : externalLinkUris.entrySet()) {
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					Node relNode = le.getAttributes().getNamedItem("rel");
					if (relNode != null) {
						outgoingLink.rel = relNode.getTextContent();
					}
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if (!"".equals(title)) {
						outgoingLink.title = title;
					}

					//add pubed id to 'id' field if possible
					outgoingLink.relation = entry.getKey();
					String idr = outgoingLink.relation.replaceAll(".*/", "");
					outgoingLink.info = pubResourceContext.getDescribeInfo(idr, true);
					outgoingLink.id = outgoingLink.info == null ? idr : outgoingLink.info.identifier;
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		/**
		 * special handling for the mv exposure of the mv resource links.
		 */
		if (isViewUri(describeInfo.uri)) {

			RestParams params = new RestParams();
			ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
			// A global configuration and a local one are passed through different parameters, and
			// only one of them is set.
			if (configuration.isGlobal())
				params.setGlobalConfigurationUri(configuration.getUri());
			else
				params.setConfigurationUri(configuration.getUri());
			params.setProjectContext(pubResourceContext.getContextProjectUrl());
			// The view query runs as a preauthorized user, not as the caller.
			params.setPreauthorizedUser();
			params.setURI(describeInfo.uri);

			MaterializedViewExecutor exec = new MaterializedViewExecutor(describeInfo.uri, params);
			ViewQueryResults structureResults = exec.executeToRetrieveStructure();
			// The data query asks only for R1 and its dcterms identifier and title, which are the
			// only columns read below.
			ViewQueryResults dataResults = exec.executeToRetrieveData(MV_SELECT_FIELDS, structureResults, null);
			Iterator<ViewQuerySolution> it = dataResults.iterator();

			while (it.hasNext()) {
				PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
				ViewQuerySolution result = it.next();
				String url = ((Binding)result.get("R1")).getUri();

				outgoingLink.relation = url;
				Binding identifier =  (Binding)result.get(MV_IDENTIFIER_FIELD);
				// Identifier and title may be unbound in a row; the link then keeps those fields
				// unset.
				if (identifier != null)
					outgoingLink.id = identifier.getLiteral().getContent();
				Binding title =  (Binding)result.get(MV_TITLE_FIELD);
				if (title != null)
					outgoingLink.title = title.getLiteral().getContent();
				describeInfo.outgoing.add(outgoingLink);
			}
		}
	}
	/**
	 * Builds one root element named from the plural type, for example "requirements" gives
	 * "aggregatedRequirementsContent", and appends the resource found at each node matched by the
	 * XPath.
	 */
	private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, String xPathQuery, boolean prependUnderscore) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
		if (nodeList != null) {
			// Every matched node value is reduced to the text after its last "/", and all ids are
			// handed to startHarvesting before any single resource is fetched.
			String[] uriValueList = new String[nodeList.getLength()];
			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				Node node = nodeList.item(i);
				uriValueList[i] = node.getNodeValue().replaceAll(".*/", "");
			}
			// With no matches, harvesting is never started and the root element stays empty.
			if (uriValueList.length > 0) {
				pubResourceContext.startHarvesting(uriValueList);
				int count = nodeList.getLength();
				for (int i = 0; i < count; i++) {
					Document childResourceDom = null;
					Node node = nodeList.item(i);
					String resourceId = node.getNodeValue().replaceAll(".*/", "");
					childResourceDom = getResource(pubResourceContext, resourceId, false, srcDom, prependUnderscore, false, false);
					PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
				}
			}
		}
		return dom;
	}
	
	/**
	 * Same output as the XPath form, but the ids come straight from the given children, in their
	 * iteration order.
	 */
	private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, Collection<PubResourceContext.DescribeInfo> children, boolean prependUnderscore) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		
		String[] uriValueList = new String[children.size()];
		int i = 0;
		for (PubResourceContext.DescribeInfo childInfo : children) {
			uriValueList[i] = childInfo.id;
			i = i+1;
		}
		if (uriValueList.length > 0) {
			pubResourceContext.startHarvesting(uriValueList);
			for (PubResourceContext.DescribeInfo childInfo : children) {
				Document childResourceDom = null;
				childResourceDom = getResource(pubResourceContext, childInfo.id, false, srcDom, prependUnderscore, false, false);
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
			}
		}
		return dom;
	}
	
	/**
	 * Serializes every node the XPath matches on the current response body and concatenates them,
	 * with no XML declaration between them.
	 */
	private String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
		String result = "";
		Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());
		// The transformer is borrowed from a shared pool and must be checked in again even when
		// the transform fails.
		Transformer transformer = TransformerFactoryUtil.checkoutTransformer();
		try {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);

			NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
			for(int i=0; i<nodeList.getLength(); i++) {
				DOMSource domSource = new DOMSource(nodeList.item(i));
				transformer.transform(domSource, streamResult);
			}
			result = stringWriter.toString();
		}
		finally {
			TransformerFactoryUtil.checkinTransformer(transformer);
		}
		
		return result;
	}

	/**
	 * The manifest is read from META-INF/MANIFEST.MF under the given directory; a missing file
	 * throws FileNotFoundException.
	 */
	private static OrderedManifest getManifest(String dir) throws FileNotFoundException, IOException  {
		String manifestPath = dir + "/META-INF/MANIFEST.MF"; 
		return new OrderedManifest(new FileInputStream(manifestPath));
	}

	
	/**
	 * Only Jazz admins or members of JazzProjectAdmins may start initialization; others get a 401
	 * and an HTML message.
	 */
	public void doInitialize(InternalHttpExecutionContext context) throws Exception {

		HttpResponse response = context.getResponse();
		ResponseBuilder builder = new ResponseBuilder();

		if (!RepositoryRoleCheck.INSTANCE.isJazzAdmin() && !RepositoryRoleCheck.INSTANCE.hasRole("JazzProjectAdmins")) {
			String msg = NLS.bind(RRSNLS.getNLS(PublishMessages.class).UserIsNotAdmin,
					"");
			builder.addToResponse(msg);
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
			// The body is written before the status code is set, matching the order in the success
			// path.
			response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
			return;
		}
		
		try {
			initPublishing();
			String msg = NLS.bind(RRSNLS.getNLS(PublishMessages.class).InitializationCompletedSuccessfully, "");
			builder.addToResponse(msg);
			response.setStatusCode(HttpStatus.SC_CREATED);
		} catch (InternalServerErrorException e) {
			builder.addToResponse(e.getMessage());
			response.setStatusCode(e.getErrorCode());
		} finally {
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
		}

	}


	/**
	 * Null stays null; any other string is trimmed.
	 */
	private static String trimIfNotNull(String str) {
		return str != null ? str.trim() : str;
	}
	
}
