/*
 * Builds the compact summary of a resource (id, title, description, icon) from an RDF graph of
 * that resource. initialize must run first: it stores the content type, takes the id from the last
 * segment of the request URI path and reads the title and description literals of the resource
 * named by the request URI. Until then every getter returns null. The title and description
 * predicates come from overridable methods, so subclasses can change which properties are read.
 * Static helpers fetch such a graph through a DESCRIBE query sent with an OAuth-signed client.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Derived classes may need to customize property values for title and description. For instance, the
 * requirements level of a requirement for title, or requirement type for description.
 */
public class CompactResourceInfoBase implements ICompactResourceInfo {	
    private static Log logger = LogFactory.getLog(CompactResourceInfoBase.class);
  
	/**
	 * Last path segment of the request URI, with one leading "rrc" removed; null until initialize
	 * runs.
	 */
	private String id;
	private String title;
	private String description;
	/**
	 * Content type passed to initialize; getIconName matches it exactly against known MIME types.
	 */
	private String contentType;
	
	public CompactResourceInfoBase(){}

	/**
	 * The request URI must parse as a java.net.URL, or a MalformedURLException is thrown. The
	 * graph subject must equal that URI string exactly for title or description to be found.
	 */
	public void initialize(Model resourceGraph, IInternalHttpServiceExecutionContext context, String contentType) throws Exception {

		this.contentType = contentType;
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
	
		String path = getRequestPathFromContext(context);
		// Example: path "/rm/resources/rrc42" splits into "", "rm", "resources" and "rrc42", so
		// the id starts as "rrc42". A trailing slash is ignored because split drops trailing empty
		// strings, so "/a/b/" yields "b".
		String[] pathSegments = path.split("/");
		id = pathSegments[pathSegments.length-1];
		
		// Only a single leading prefix is stripped: "rrc42" becomes "42" and "rrcrrc5" becomes
		// "rrc5".
		if (id.startsWith("rrc"))
			id = id.substring("rrc".length());

		// Calls the overridable method, so a subclass override changes which predicate supplies
		// the title.
		String titleElement = getElementNameRepresentingCompactTitle();
		
		Property nameProp = resourceGraph.createProperty(titleElement);
		Resource resource = resourceGraph.getResource(requestURI);
		// Jena returns one matching statement, or null if none; if several exist, which one comes
		// back is not defined.
		Statement titleStatement = resource.getProperty(nameProp);
		// getString expects a literal object.
		String title = titleStatement == null ? null : titleStatement.getString();
        // A missing title is logged, but only when warn logging is enabled, so the message is not
        // built otherwise. A fixed placeholder is then used, so after initialize the title is
        // never null.
        if (title == null) {
            if(logger.isWarnEnabled())
            {
                StringBuilder message = new StringBuilder();
                message.append("Could not retrieve a title for '").append(requestURI).append("'.\n").
                    append("There was no indexed property for element '").append(getElementNameRepresentingCompactTitle()).append("'.");
                logger.warn(message.toString());
            }
            title = "No title found for this resource";
        }
		this.title = title;
		
		String descElement = getElementRepresentingCompactDescription();
		Property descProp = resourceGraph.createProperty(descElement);
		 
		// The description is assigned only when the property exists. Otherwise it stays null, or
		// keeps the value from an earlier initialize call on the same instance.
		if (resource.hasProperty(descProp)){ 
			String desc = resource.getProperty(descProp).getString();
			this.description = desc;
		}
	}

	public String getId() throws Exception {
		return id;
	}

	public String getDescription() throws Exception {
		return this.description;
	}

	public String getTitle() throws IOException, URISyntaxException {
		return title;
	}

	/**
	 * Predicate URI read as the title; subclasses may override it, as the class comment notes.
	 */
	public String getElementNameRepresentingCompactTitle() {
		return "http://purl.org/dc/terms/title";
	}
	
	public String getElementRepresentingCompactDescription() {
		return "http://purl.org/dc/terms/description";
	}
	
	/**
	 * Sends "DESCRIBE <uri>" to the configured query URL and parses the response body into a new
	 * model. Jena reads it as RDF/XML because the language is null. The finally block hands the
	 * response back to HttpClientUtil even when the query or the parse fails.
	 */
	protected static Model describeResource(IInternalHttpServiceExecutionContext context, String requestURI) throws IOException {
		Model rrmModel = null;
		
		String describeQueryString = new StringBuilder().append("DESCRIBE <").append(requestURI).append(">").toString();
		
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(context);
		HttpResponse queryResponse = null;
		try { 
			queryResponse = httpClientUtil.query(Config.getInstance().getJFSQueryUrl(), describeQueryString);	       
			rrmModel = ModelFactory.createDefaultModel();
        	rrmModel.read(queryResponse.getEntity().getContent(), null, null);
		} finally { 
			httpClientUtil.finalizeResponse(queryResponse);
		}
        return rrmModel;
	}
	
	/**
	 * The one-element arrays act as out-parameters: BookmarkUtil fills slot 0 of each. Note that
	 * the token array is passed before the consumer array.
	 */
	protected static HttpClientUtil getHttpClientWithOAuth(IInternalHttpServiceExecutionContext context) throws IOException {
		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];		 
		BookmarkUtil.getConsumerAndToken(context, token, consumer);
   		HttpClientUtil httpClientUtil = new HttpClientUtil(consumer[0], token[0]);
   		return  httpClientUtil;
	}
		
	/**
	 * Returns only the path part, so the scheme, host and any query string or fragment never reach
	 * the id.
	 */
	private static String getRequestPathFromContext(IInternalHttpServiceExecutionContext context) throws MalformedURLException {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
    	URL requestUriAsURL = new URL(requestURI);
    	return requestUriAsURL.getPath();
	}

	/**
	 * The first matching type wins. An unmatched or null content type gives "unknown_obj.gif". The
	 * match is exact, so the type must carry no parameters; the provider strips them before it
	 * calls initialize.
	 */
	public String getIconName() {
		String iconName = "unknown_obj.gif";
		if (HttpContentTypes.RRCPart.getMimeType().equals(contentType)) {
			iconName = "part.gif";
		} else if (HttpContentTypes.RRCGlossary.getMimeType().equals(contentType)) {
			iconName = "glossary.gif";
		} else if (HttpContentTypes.RRCCollection.getMimeType().equals(contentType)) {
			iconName = "collection.gif";
		} else if (HttpContentTypes.RRCScreenFlow.getMimeType().equals(contentType)) {
			iconName = "screenflow.gif";
		} else if (HttpContentTypes.RRCActor.getMimeType().equals(contentType)) {
			iconName = "actor.gif";
		} else if (HttpContentTypes.RRCUseCase.getMimeType().equals(contentType)) {
			iconName = "usecase.gif";
		} else if (HttpContentTypes.RRCStoryboard.getMimeType().equals(contentType)) {
			iconName = "storyboard.gif";
		} else if (HttpContentTypes.RRCTerm.getMimeType().equals(contentType)) {
			iconName = "glossary-term.gif";
		} else if (HttpContentTypes.RRCRichText.getMimeType().equals(contentType)) {
			iconName = "richtext.gif";
		} else if (HttpContentTypes.RRCRequirement.getMimeType().equals(contentType)) {
			iconName = "requirement.gif";		
		} else if (HttpContentTypes.RRCSketch.getMimeType().equals(contentType)) {
			iconName = "sketch.gif";		
		} else if (HttpContentTypes.RRCUseCaseDiagram.getMimeType().equals(contentType)) {
			iconName = "usecaseDiagram.gif";
		} else if (HttpContentTypes.RRCBusinessProcessDiagram.getMimeType().equals(contentType)) {
			iconName = "bizprocess.gif";
		}
		return iconName;
	}
}
