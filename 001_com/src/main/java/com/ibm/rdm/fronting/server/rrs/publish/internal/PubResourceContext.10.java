package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.ServiceUnavailableException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PubResourceContext {

  	private final Tracer _tracer;
  	
  /*
   * The comment resources listed in the query results are loaded and
   * transformed into dataSource elements of the returned document.
   */
  private void transformAndInjectReviewComments(final List<Result> results, final Document artifactCommentsDoc, final Element datasourceElement) throws Exception {
	  final String _source = Tracer.getSource(this, "transformAndInject");
		_tracer.call(_source, new Object[]{results, artifactCommentsDoc, datasourceElement});
	  	if ((results == null) || results.isEmpty()){
	  		_tracer.warn("No query results; no comments?");
	  		_tracer.endCall(_source);
	  		return;
	  	}
	    final QueryParams params = getRequestScope().getQueryParams();
	    // the comments are retrieved without a configuration
	    params.setConfigurationUri(null);
	    params.setGlobalConfigurationUri(null);
	    /*
	     * build the list of URIs for bulk retrieve
	     */
	    final List<String> commentUrls = Lists.newArrayList();
	    for (Result result : results){
	    	commentUrls.add(result.getBindingByName("comment").getUri());
	    }
	    /* Load all of the child Atom documents */
	    Map<String, Document> atoms = getCommentDocs(
	    		commentUrls,
	    		params);
	    
	    // Only a completely empty result is rejected; a partial load passes this check and
	    // surfaces later as a missing document for one comment.
	    if (atoms.isEmpty()) {
	    	String message =
				"The comments query returned comment urls, but could not retrieve them from storage";
	    	_tracer.warn(message, new Object[]{commentUrls, params});
	    	// throw an exception
	    	throw RRSException.newInternalServerErrorException(message);
	    }
	    final String xPath = "/*[local-name()='entry']";
	    final String commentNumberXPath = "/*[local-name()='entry']/*[local-name()='content']/*[local-name()='comment']/*[local-name()='commentNumber']";

	    // iterate over the results and the loaded XML
	    for(Result result : results){
	    	// get the loaded comment's Atom doc
	    	String commentUri = result.getBindingByName("comment").getUri();
	    	// The map is keyed by the server path URI reported by each bulk response, so a comment
	    	// URI that differs in form from that key gives a null document here.
	    	Document commentDoc = atoms.get(commentUri);

	        NodeList _entryNodeList = PublishServiceUtil.xPathQuery(commentDoc, xPath);
	        NodeList _commentNumberNodeList = null;

			_commentNumberNodeList = PublishServiceUtil.xPathQuery(commentDoc,
					commentNumberXPath);
	        
	        // Exactly one Atom entry is required per comment document; zero or several is treated
	        // as a server error instead of guessing which entry to use.
	        if(1 != _entryNodeList.getLength()) {
	    		String message = new StringBuilder("Unexpected number of entries found in comment resource: ")
	    		.append(_entryNodeList.getLength()).toString();
	            _tracer.warn(message);
	            // throw an exception
	            throw RRSException.newInternalServerErrorException(message);
	        }
	        Node entryNode = _entryNodeList.item(0);
	        // inject the required elements
	        injectRequiredElements(commentDoc, entryNode, result);
	        
	        // add a comment number when the comment has none
	        if (_commentNumberNodeList == null || _commentNumberNodeList.getLength() == 0) {
	          injectCommentNumberNode(commentDoc, result);
	        }
	        // transform the comments into dataSource elements & inject them into the returned artifactCommentsDoc
	        updateWithComments(artifactCommentsDoc, datasourceElement, commentDoc, xPath);
	    }
		_tracer.endCall(_source);
	    return;
  }
  
	private void injectRequiredElements(Document commentDoc, Node entryNode,
			Result result) {
	    // Add author information that was not added to comment docs
		final String _source = Tracer.getSource(this, "injectRequiredElements");
		_tracer.call(_source, new Object[]{commentDoc, entryNode, result});
	    Binding authorBinding = result.getBindingByName("author");
		// A missing author binding yields an empty name element rather than no author element, so
		// updateWithComments always finds an author child.
		String author = authorBinding == null ? "" : authorBinding
				.getUri();
		Element authorElement = commentDoc.createElement("author");
		Element nameElement = commentDoc.createElement("name");
	          // escape the binding value before injecting it
	      	  nameElement.setTextContent(XMLUtil.escapeStringForXML(author));
		entryNode.appendChild(authorElement).appendChild(nameElement);
		
		// Add updated information that was not added to comment docs
		String updated = result.getBindingByName("updated").getLiteral()
				.getContent();
		Element updatedElement = commentDoc.createElement("updated");
		
		// escape the binding value before injecting it
	    updatedElement.setTextContent(XMLUtil.escapeStringForXML(updated));
		entryNode.appendChild(updatedElement);
		_tracer.endCall(_source);
	}

	private void injectCommentNumberNode(Document commentDoc, Result result) {
		final String _source = Tracer.getSource(this, "injectCommentNumberNode");
		_tracer.call(_source, new Object[]{commentDoc, result});
		// first get at the comment node
		String commentXPath = "/*[local-name()='entry']/*[local-name()='content']/*[local-name()='comment']";	    
		// Assumes the entry/content/comment path exists; if the comment element is absent, item(0)
		// gives null and the append below fails.
		Node _commentNode = PublishServiceUtil.xPathQuery(commentDoc, commentXPath).item(0);
        Binding commentNumberBinding = result
				.getBindingByName("commentNumber");
        // A missing commentNumber binding yields an empty commentNumber element; the identifier
        // built later then ends in a bare '#'.
        String commentNumber = commentNumberBinding == null ? "" : commentNumberBinding
				.getUri();
        Element commentNumberElement = commentDoc.createElement("commentNumber");
        
        // escape the commentNumber
        commentNumberElement.setTextContent(XMLUtil.escapeStringForXML(commentNumber));
        
        // add the comment number node to the comment node
        _commentNode.appendChild(commentNumberElement);        
        _tracer.endCall(_source);
	}

  private List<String> getReviewArtifacts(final String reviewUrl) {
	  	final String _source = Tracer.getSource(this, "getReviewArtifacts");
		_tracer.call(_source, new Object[]{reviewUrl});
		List<String> reviewArtifacts = Lists.newArrayList();
		StorageParams sParams = (StorageParams) getExecutionContext().getStorageParams().initOauth(new StorageParams());
		sParams.setURI(reviewUrl);
        IServiceResponse response = IStorageService.RETRIEVE.create(sParams).execute();
	    Model reviewModel = null;
        try {   
        	_tracer.debug("Retrieving the review resource", new Object[]{});
        	reviewModel = (Model) response.getAdapter(Model.class);        	
        }
        catch (Exception e) {
        	_tracer.warn(e.getMessage());
        	// The original exception is only traced; the thrown error carries just the review URL.
        	throw RRSException.newInternalServerErrorException(String.format("Could not retrieve the review %s from storage", reviewUrl));
        }
        // Iterate for artifacts and add them in to the list
        StmtIterator artifacts = reviewModel.listStatements(reviewModel.getResource(reviewUrl), RRMReviews.hasArtifactReview, (RDFNode)null);
        while(artifacts.hasNext()){
                Statement s = (Statement) artifacts.next();
                Resource hasArtifact = s.getResource();
                reviewArtifacts.add(hasArtifact.getProperty(RRMReviews.artifact).getResource().getURI());
        }
        _tracer.endCall(_source);
		return reviewArtifacts;
  }

	public List<Result> getCommentsForReviewArtifact(final String artifactUrl, 
													 final String reviewUrl, 
													 final QueryParams params) {
	  	final String _source = Tracer.getSource(this, "getCommentsForReviewArtifact");
		_tracer.call(_source, new Object[]{artifactUrl, reviewUrl, params});
	  	
	    //Build SPARQL query for retrieving comments
		String queryString = buildQueryForReviewArtifact(artifactUrl, reviewUrl);

		IQueryService queryService = (IQueryService) Activator.getInstance()
				.getService(IQueryService.class);

		// Query for comments
		IServiceResponse response = null;
		try {
			_tracer.debug("Querying for review comments", new Object[]{queryString});
			response = queryService.query(params.setQuery(queryString));
		} catch (ServiceUnavailableException e) {
			_tracer.warn(e.getMessage());
			throw e;
		}

		QueryResults queryResults = (QueryResults) response
				.getAdapter(QueryResults.class);
		try {
		  return queryResults.getResults();
		} finally{
			_tracer.endCall(_source);
		}
	}
	
	private Map<String, Document> getCommentDocs(List<String> commentUrls, QueryParams params) throws Exception {
		// The trace source reuses the name "getCommentsForReviewArtifact", so trace entries from
		// this method carry that name.
		final String _source = Tracer.getSource(this, "getCommentsForReviewArtifact");
		_tracer.call(_source, new Object[]{commentUrls, params});

		List<IServiceRequest> actions = Lists.newArrayList();

		_tracer.debug("Adding actions", new Object[]{});
		for (String commentUrl : commentUrls) {
			try {
				StorageParams sParams = (StorageParams) params.init(new StorageParams());
				actions.add(IStorageService.RETRIEVE.create(sParams.setURI(commentUrl)));
			}catch (Exception ex) {
				_tracer.warn(ex.getMessage());
				throw ex;
			}
		}
		_tracer.debug("Bulk retrieve", new Object[]{});
		// All retrieves run in one bulk call as a preauthorized user, not under the caller's own
		// authorization.
		final List<IServiceExchange> loadedArtifacts = CoreServices
				.bulk(new CoreParams().setPreauthorizedUser(), actions);
		
		final Map<String, Document> comments = Maps.newHashMap();
		for (IServiceExchange x : loadedArtifacts) {
			try {
				String commentUrl = x.getResponse().getServerPathURI();
				_tracer.debug("Processing comment", new Object[]{commentUrl});
				InputStream is = (InputStream) x.getResponse().getAdapter(InputStream.class);
				Document commentDoc = PublishServiceUtil.loadDOMInputStream(is);
				comments.put(commentUrl, commentDoc);
			}catch(RuntimeException e){
				_tracer.warn(e.getMessage());
				throw e;
			}
		}
		_tracer.endCall(_source);
		return comments;
	}
  
    private static String buildQueryForReviewArtifact(String artifactUrl, String reviewUrl){
    	StringBuilder sparql  = new StringBuilder("PREFIX commenting: <http://com.ibm.rdm.comments#>\n");
    	sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
    	sparql.append("SELECT ?comment ?commentNumber ?author ?updated\n");
    	sparql.append("WHERE {\n");
    	// Both URLs go through escapeForSparqlIri before they are placed between angle brackets,
    	// so a quote, brace or whitespace in a request value cannot change the query structure.
    	sparql.append("?comment commenting:resourceUri <");
    	sparql.append(escapeForSparqlIri(artifactUrl));
    	sparql.append("> .\n");
    	sparql.append("?comment commenting:reviewId <");
    	sparql.append(escapeForSparqlIri(reviewUrl));
    	sparql.append("> .\n");
    	// These three bindings are OPTIONAL, so a result may lack any of them; callers must treat
    	// a missing commentNumber, author or updated binding as possible.
    	sparql.append("OPTIONAL { ?comment commenting:commentNumber ?commentNumber . }\n");
    	sparql.append("OPTIONAL { ?comment dc:creator ?author . }\n");
    	sparql.append("OPTIONAL { ?comment dc:modified ?updated . }\n");
    	sparql.append("}\n");
    	return sparql.toString();
    }

    // percent-encodes the characters that may not appear inside a SPARQL <IRI>
    private static String escapeForSparqlIri(String url){
    	// A null URL passes through as null, and the query then holds the literal text "null"
    	// inside the angle brackets.
    	if (url == null) {
    		return null;
    	}
    	StringBuilder escaped = new StringBuilder(url.length());
    	for (int i = 0; i < url.length(); i++) {
    		char c = url.charAt(i);
    		// Every control character and the space (code 32 or below) is encoded too, not just
    		// the listed punctuation.
    		if (c <= ' ' || "<>\"{}|\\^`".indexOf(c) >= 0) {
    			// Each such character becomes '%' plus two upper-case hex digits of its code, e.g.
    			// a space (32) becomes "%20" and '<' (60) becomes "%3C", so the value cannot close
    			// the <...> IRI early or add query text.
    			escaped.append(String.format("%%%02X", (int) c));
    		} else {
    			escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }

  /*
   * Given a query string of resourceURI, this method looks for comment resources associated
   * with each of the resources represented by resourceURI.
   */
  public final Document buildResourceComments(URLDisector requestUrl) throws Exception {
		final String _source = Tracer.getSource(this, "buildResourceComments");
		_tracer.call(_source, new Object[]{requestUrl});

	// Create the dataSource tree including the appropriate attributes
	Document dom = PublishServiceUtil.loadDOMInputStream(null);
	Element dataSourceElement = initialize(dom);

	// Any key makes this check pass, so a request with keys but no resourceURI reaches getValues
	// with no resourceURI present.
	if (requestUrl.getKeys().isEmpty()) {
		_tracer.warn("Required params missing from the request url");
		throw RRSException.newBadRequestParametersException();
	}

	String frontSideURL = Config.getInstance().getRDMFrontSideURL();
	String[] values = requestUrl.getValues("resourceURI");
	for (String resourceId : values) {
		StringBuilder sb = new StringBuilder(frontSideURL);
		sb.append("/comments?resourceURI=");
		StringBuilder reviewUri = new StringBuilder(frontSideURL);
		reviewUri.append("/");
		reviewUri.append(RRCConstants.Service.Reviews.getFrontingName());
		reviewUri.append("/");
		// The prefix test must run before the last segment is appended, while reviewUri still
		// holds only the reviews base path.
		boolean isReview = resourceId.startsWith(reviewUri.toString());
		reviewUri.append(URIUtil.parse(resourceId).toLastSegment());

		// Where the request is for a review comments we substitute
		// the review URI and do not use the reporting configuration.
		if (!isReview) {
			try {
				String reviewUrl = reviewUri.toString();
				_tracer.debug("Checking if the url represents a review", new Object[]{reviewUrl});

				// For a URL that is not under the reviews path, a HEAD on the reviews URI built
				// from its last segment decides review status; only NotFoundException means "not a
				// review", and every other failure propagates.
				IRestClient.HEAD
						.create(new RestParams().setURI(reviewUrl))
						.execute();
				isReview = true;
			} catch (NotFoundException e) {
				_tracer.debug("Review not found", new Object[]{});
				isReview = false;
			}
		}

		ReportingConfiguration configuration = getConfiguration();
		if (isReview) {
			sb.append(reviewUri.toString());
			// Review comments are fetched without the reporting configuration, so the
			// configuration is dropped here.
			configuration = null;
		} else {
			StringBuilder resourceUri = new StringBuilder(frontSideURL);
			resourceUri.append("/");
			resourceUri.append(RRCConstants.Service.Resources.getFrontingName());
			resourceUri.append("/");
			resourceUri.append(URIUtil.parse(resourceId).toLastSegment());
			sb.append(resourceUri.toString());
			
			String artifactReviewUri = requestUrl.getFirstValue("artifactReviewUri");
			// The artifactReviewUri value is appended to the query string as received, without
			// encoding.
			if(artifactReviewUri != null && ! artifactReviewUri.isEmpty()){
				String reviewParam = new StringBuilder("&artifactReviewUri=").append(artifactReviewUri).toString();
			    sb.append(reviewParam);
			}
		}

		_tracer.debug("Getting resource", new Object[]{sb.toString()});
		Document resourceCommentsDOM = getResourceDocument(sb.toString(),
				configuration);
		if (resourceCommentsDOM != null){
			updateWithComments(dom, dataSourceElement, resourceCommentsDOM, 
                "/*[local-name()='comments']/*[local-name()='entry']");
		}
	}
	_tracer.endCall(_source);
	return dom;
  }

	private static Element initialize(Document dom) {
		// The namespace prefixes are set as plain attributes, so the qualified element names
		// created later depend on these declarations.
		Element dataSourceElement = dom.createElement("ds:dataSource");
		PublishServiceUtil.decorateVersion(dataSourceElement);
		dataSourceElement.setAttribute("xmlns:ds",
				"http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		dataSourceElement.setAttribute("xmlns:comments",
				"http://galbenia.net/xmlns/alm/rm/comments/v0.1");
		dataSourceElement.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
		dom.appendChild(dataSourceElement);
		return dataSourceElement;
	}

	private void updateWithComments(Document dom, Element dataSourceElement, Document resourceCommentsDOM, String xPath) {
		final String _source = Tracer.getSource(this, "updateWithComments");
		_tracer.call(_source, new Object[]{dom, dataSourceElement, resourceCommentsDOM, xPath});
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(resourceCommentsDOM, xPath);
		if(_entryNodeList != null) {
			int _entryNodeListLength = _entryNodeList.getLength();
			String expectedDateFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
			for(int i=0; i<_entryNodeListLength; i++) {
				Element _entryElement = (Element)_entryNodeList.item(i);
				Element _contentElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "content", 0);
				Element _commentElement = PublishServiceUtil.getChildElementByTagName(_contentElement, "comment", 0);
				Element _resourceUriElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "resourceUri", 0);
				Element _commentNumberElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "commentNumber", 0);
				Element artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");
				// Extract the title from the entry
				addAndPopulateElement(_entryElement, "title", dom, artifactElement, "rrm:title", true);

				// Empty description
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");				

				// Build element for the unique URI of this comment
				Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
				String resourceUriText = _resourceUriElement.getTextContent();
				
				// The identifier joins the resource slug and comment number with '#', e.g. a slug
				// "abc" and number 3 give "abc#3".
				identifierElement.setTextContent(PublishServiceUtil.getSlug(resourceUriText)+'#'+_commentNumberElement.getTextContent());
		
				// build commentNumber element
				Element commentNumElement = PublishServiceUtil.createElement(dom, artifactElement, null, "commentNumber");
				commentNumElement.setTextContent(_commentNumberElement.getTextContent());

				// Empty & Unused
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");
				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

				Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");
				Element commentElement = PublishServiceUtil.createElement(dom,
						contentElement, null, "comments:comments", "lang", _contentElement
								.getAttribute("lang"));
				
				Element _textElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "text", 0);
				Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:text");
				Element divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
				
				Element _textElement_comment = PublishServiceUtil.getChildElementByTagName(_textElement, "div", 0);
				String text = PubUtils.getInstance().parseNodeToString(_textElement_comment);

				// Drops everything up to the first '>', that is, the opening tag of the serialized
				// div, leaving its inner markup and closing tag.
				text = text.substring(text.indexOf(">") + 1);

				text = PublishServiceUtil.plainTextToRichText(text);
				if(text != null && text.length() > 0)
				{
					Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
					// The parsed rich text is expected to have a root whose child is h:body; only
					// the body's children are copied into the output div.
					Element _rteTextElement = (Element)tmpDOM.getFirstChild();
					Element _bodyElement = PublishServiceUtil.getChildElementByTagName(_rteTextElement, "h:body", 0);
					NodeList textChildNodeList = _bodyElement.getChildNodes();
					int textChildNodeListLength = textChildNodeList.getLength();
					for(int j=0; j<textChildNodeListLength; j++) {
						Node textChildNode = textChildNodeList.item(j);
						// Each node is cloned and imported because it belongs to tmpDOM and cannot
						// be appended to dom directly.
						divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
					}
					
					Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:plaintext");					
					PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);
					NodeList childNodeList = plainTextElement.getChildNodes();
					// trim leading whitespace-only text nodes
					for (int j = 0; j < childNodeList.getLength(); j++) {
						Node childNode = childNodeList.item(j);
						// Tabs become spaces on every node visited, including the first non-blank
						// one where the loop stops.
						childNode.setTextContent(childNode.getTextContent().replaceAll("\t", " "));
						if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0) {
							childNode.getParentNode().removeChild(childNode);
							// Removing a node shifts the live NodeList down, so the index is
							// stepped back to look at the new node at the same position.
							j--;
						} else {
							break;
						}
					}
					// trim trailing whitespace-only text nodes
					for (int j = childNodeList.getLength() - 1; j > -1; j--) {
						Node childNode = childNodeList.item(j);
						if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0) {
							childNode.getParentNode().removeChild(childNode);
						} else {
							break;
						}
					}
				}

				addAndPopulateElement(_commentElement, "priority", dom, commentElement, "comments:priority", true);
    			NodeList nodeList = _commentElement.getElementsByTagName("directedTo");
				if(nodeList != null && nodeList.getLength() > 0) {
					Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:directedTo");
					String directedTo = "";
					// The loop runs from last to first, so the text lists user names in reverse
					// document order.
					for (int j = nodeList.getLength()-1; j>-1; j--) {
						if(nodeList != null && nodeList.getLength() > j) {
							Element sourceElement = (Element)_commentElement.getElementsByTagName("directedTo").item(j);
							 String userName = LegacyPublishService.getUserNameFromURL(sourceElement.getTextContent(),
				                         getExecutionContext());
							// The "about" attribute is overwritten on each pass, so after the loop
							// it holds the first directedTo URL in document order.
							childElement.setAttribute("about", sourceElement.getTextContent());
							// Each name is followed by a space, so the text always has a trailing
							// space, e.g. "alice bob ".
							directedTo +=userName +" ";
						}
					}
					childElement.setTextContent(directedTo);
				}
				
				addAndPopulateElement(_commentElement, "isResolved", dom, commentElement, "comments:isResolved", true);

				addAndPopulateElement(_commentElement, "reviewId", dom, commentElement, "comments:reviewId", true);
				addAndPopulateElement(_commentElement, "parentComment", dom, commentElement, "comments:parentComment", true);
				
				// Relies on the author element that injectRequiredElements adds; an entry with no
				// author gives null here and fails on the next line.
				Element _authorElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "author", 0);
    			nodeList = _authorElement.getElementsByTagName("name");
				if(nodeList != null && nodeList.getLength() > 0) {
					Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:author");
					if(nodeList != null && nodeList.getLength() > 0) {
						Element sourceElement = (Element)_authorElement.getElementsByTagName("name").item(0);
						 String userName = LegacyPublishService.getUserNameFromURL(sourceElement.getTextContent(),
		                         getExecutionContext());
						childElement.setAttribute("about", sourceElement.getTextContent());
      					childElement.setTextContent(userName);
					}
				}

				Element _updatedElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "updated", 0);
				String updated = _updatedElement.getTextContent();
				try {
					// First tries the RFC 822 style format, e.g. "Tue, 05 Mar 2024 10:15:00
					// +0000".
					updated = PubUtils.getInstance().convertDateToTimestamp(updated, expectedDateFormat);
				} catch (ParseException pe) {
					try {
						// Falls back to the lenient parser and rewrites the date as
						// "yyyy-MM-dd'T'HH:mm:ss.SSSZ" in English.
						Date upDate = PubUtils.parseDate(updated, true);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
						updated = dateFormat.format(upDate);
					} catch (ParseException e) {
						// When both parsers fail, the raw text is kept and only the first parse
						// error is logged.
						PublishService.logger.warn("Unable to parse comment date using format '" + expectedDateFormat + "' : " + pe.getMessage());
					}
				}
				PublishServiceUtil.createElement(dom, commentElement, null, "comments:updated").setTextContent(updated);
				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");
			}
		}
		_tracer.endCall(_source);
	}

}
