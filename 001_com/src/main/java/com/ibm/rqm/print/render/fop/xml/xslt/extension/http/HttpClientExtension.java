/*
 * Fetches XML resources over HTTP and returns their parsed root elements as a DOM NodeList,
 * following rel="next" links so a paged feed comes back as one list with one root element per
 * page. Both public get methods build a URI and hand it to the private paging loop. The
 * resource-and-query form also adds fixed pdfmode and resolveLinkLabels parameters and an optional
 * global configuration parameter. Errors are logged rather than thrown and yield an empty or
 * partial list.
 */
package com.ibm.rqm.print.render.fop.xml.xslt.extension.http;

import com.ibm.rqm.common.http.IHttpClient;
import com.ibm.rqm.common.http.IURI;
import com.ibm.rqm.common.http.build.HttpBuildFactory;
import com.ibm.rqm.common.http.build.IURIBuilder;
import com.ibm.rqm.common.http.exception.HttpRequestException;
import com.ibm.rqm.common.xml.NodeLists;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.gc.sdk.common.ConfigurationContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HttpClientExtension {	
	private final IHttpClient httpClient;	
	private final DocumentBuilder docBuilder;	
	private final HttpBuildFactory buildFactory;
	/**
	 * Optional: when null or empty, no configuration parameter is added to query URIs.
	 */
	private final String globalConfigURI;
	private final Log logger;
	
	private final String PDF_MODE = "pdfmode";
	
	/**
	 * The paging loop treats any element named link whose rel is next (case-insensitive) and whose
	 * href is set as the pointer to the following page.
	 */
	private static final String LINK_TAG_NAME = "link"; //$NON-NLS-1$
    private static final String HREF_ATTR = "href"; //$NON-NLS-1$
    private static final String LINK_REL_ATTR = "rel"; //$NON-NLS-1$
    private static final String NEXT_ATTR_VAL = "next"; //$NON-NLS-1$
	
	
	public HttpClientExtension(Object httpClient, Object docBuilder, Object buildFactory, String globalConfigURI) throws ParserConfigurationException {
		this(httpClient, docBuilder, buildFactory, globalConfigURI, LogFactory.getLog(HttpClientExtension.class));
	}
	
	/**
	 * Each argument is cast to its expected type here, so a mismatch throws ClassCastException at
	 * construction rather than on the first request.
	 */
	public HttpClientExtension(Object httpClient, Object docBuilder, Object buildFactory, String globalConfigURI, Object logger) throws ParserConfigurationException {
		this.httpClient = (IHttpClient) httpClient;
		this.docBuilder = (DocumentBuilder) docBuilder;
		this.buildFactory = (HttpBuildFactory)buildFactory;
		this.globalConfigURI = globalConfigURI;
		this.logger = (Log)logger;
	}
	
	public NodeList get(String href) {
		IURIBuilder builder;
		try {
			// The whole href is encoded with URIUtil.encodePathQuery, so it is expected unencoded.
			// Any exception reaching this catch is logged and gives an empty NodeList.
			builder = this.buildFactory.newIURIBuilder(URIUtil.encodePathQuery(href));
	    	return get(builder.toIURI());
		} catch (Exception e) {
			logger.error("Unable to construct an IURI from the given href: " + href, e); //$NON-NLS-1$
			return NodeLists.of();
		}
	}
	
	public NodeList get(String resource, String query) {
	    try {
	    	// Only the resource is encoded before building; the query is then appended, followed
	    	// by the pdfmode and resolveLinkLabels parameters and the configuration parameter when
	    	// one was supplied.
	    	IURIBuilder builder = this.buildFactory.newIURIBuilder(URIUtil.encodePathQuery(resource));
	    	builder.appendQuery(query);
	    	//add the pdfmode parameter
	    	builder.addParameter(PDF_MODE, new String[] { "true" }); //$NON-NLS-1$
	    	//add the resolveLinkLabels parameter
	    	builder.addParameter("resolveLinkLabels", new String[] { "true" }); //$NON-NLS-1$//$NON-NLS-2$
	    	addGlobalConfigurationParameter(builder);
	    	return get(builder.toIURI());
	    } catch (Exception e) {
	    	logger.error("Unable to construct an IURI from the given resource and query: " + "resource:" + resource + "|" + "query:" + query, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    	return NodeLists.of();
	    }
	}
	
	//checks for a global configuration. If found, will add the parameter that defines it.
	private void addGlobalConfigurationParameter(IURIBuilder builder) {
		if (globalConfigURI != null && globalConfigURI.length() > 0) {
			builder.addParameter(ConfigurationContext.getParameterName(), new String[] {globalConfigURI});
		}
	}
	
	/**
	 * Each pass fetches uri, parses the body and keeps its root element, then looks for a next
	 * page. Example: pages one and two carry next links and page three does not, giving a list of
	 * three roots. If page two cannot be fetched, the error is logged and the list holds only page
	 * one's root.
	 */
	private NodeList get(IURI uri) {
		List<Node> nodes = new ArrayList<Node>();
		
	    try {
	        while (uri != null) {
	            Document document = this.docBuilder.parse(new ByteArrayInputStream(this.httpClient.get(uri).getBody()));
	            nodes.add(document.getDocumentElement());
	            
	            // Determine if we need to grab all the pages of the feed.
	            uri = null;
	            // getElementsByTagName searches the whole document, so a link element nested
	            // anywhere counts. The first one with rel next in document order decides, and if
	            // its href is empty, paging stops there.
	            NodeList linkNodes = document.getElementsByTagName(LINK_TAG_NAME);
	            for (int index = 0; index < linkNodes.getLength(); index++) {
	                Node linknode = linkNodes.item(index);
	                if (linknode instanceof Element) {
	                    Element linkElement = (Element) linknode;
	                    String attrs = linkElement.getAttribute(LINK_REL_ATTR);
	                    if (NEXT_ATTR_VAL.equalsIgnoreCase(attrs)) {
	                    	String linkHrefAttributeValue = linkElement.getAttribute(HREF_ATTR);
	                    	if (StringUtils.isSet(linkHrefAttributeValue)) {
	                    		uri = this.buildFactory.newIURIBuilder(linkHrefAttributeValue).toIURI();
	                    	}
	                        break;
	                    }
	                }
	            }
	        }
	    } catch (HttpRequestException e) {
	    	// uri still names the page that failed, because it is cleared only after a successful
	    	// parse.
	    	logger.error("Unable to GET the requested resource: " + uri, e); //$NON-NLS-1$
	    } catch (SAXException e) {
	        logger.error("Unable to parse the feed returned from GETing: " + uri, e); //$NON-NLS-1$
	    } catch (IOException e) {
	        logger.error("An unexpected IOException occurred while trying to parse the feed: " + uri, e); //$NON-NLS-1$
	    }
		
		// Returns whatever pages were collected before any error.
		return NodeLists.copyOf(nodes);
	}

}
