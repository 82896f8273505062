/*
 * Connects EMF resource loading and saving to a remote repository over HTTP(S). canHandle accepts
 * a URL only when the repository list finds a repository for it. createInputStream fetches the
 * resource's RDF model and returns the text stored under its rrcContent property, and
 * contentDescription runs the converter's content handlers over that stream. The fetched model and
 * its Token are cached on the matching CommonResource in the resource set, and are copied into the
 * caller's response map when asked. createOutputStream needs that cached model and token, so a
 * resource is loaded before it is saved. On close, the written text replaces rrcContent, title and
 * description values are synced, and the model is PUT back with the token's ETag in If-Match.
 */
package com.ibm.rdm.emf.resource.common;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.TitledElement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.Messages;
import com.ibm.rdm.emf.RdmEMFPluginActivator;
import com.ibm.rdm.emf.resource.common.jena.RRCxType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;

/**
 *	this is an implementation of an EMF URIHandler that handles
 *	urls for rrm artifacts.  It uses the rrc rest api for
 *	get and put
 */
public class CommonURIHandlerImpl extends URIHandlerImpl 
{
	/**
	 * Used to find an already-loaded CommonResource for a URI. It may be null; then tokens and
	 * models are not cached on a resource, and contentDescription falls back to a new
	 * CommonURIConverterImpl.
	 */
	private ResourceSet resourceSet;
	
	/**
	 * Removes each hasAttrVal statement of the resource whose attribute definition the project
	 * reports as a system type, along with that value node's hasAttrDef statement and its
	 * rdf:value statement. Matches are collected first and removed after the loop, so the model is
	 * not changed while its statements are being iterated. The model is changed in place and the
	 * same instance is returned.
	 */
	static Model removeSystemPropertiesInOrderToUpdate (Model model, Project project, String resourceUri)
	{
		Resource reqResource = model.getResource(resourceUri);
	    StmtIterator hasAttrValStmts = reqResource.listProperties (RRMRequirements.hasAttrVal);
	    List<Statement> statementsToRemove=new ArrayList<Statement>();
	    
	    while (hasAttrValStmts.hasNext()) 
	    {
	        Statement nextStatement = hasAttrValStmts.nextStatement();
	        // Each value node is expected to carry a hasAttrDef; Jena's Statement.getProperty
	        // throws when the property is absent.
	        Statement property = nextStatement.getProperty (RRMRequirements.hasAttrDef);
	        String attrDefUrl = property.getObject().toString();

	        // check if the attribute is already present in the system list of fields
	        if (project.isSystemType(attrDefUrl))
	        {
	            statementsToRemove.add(nextStatement);
	        	statementsToRemove.add(property);

		        Statement rdfValue = nextStatement.getProperty (RDF.value);
		        if (rdfValue != null)
		        {
		            statementsToRemove.add(rdfValue);
		        }
	        }
	    }
	    
	    for (Statement stmt : statementsToRemove)
	        model.remove(stmt);

	    return model;
	}
	
	/**
	 * The resource set may be null; see getCommonResource.
	 */
	public CommonURIHandlerImpl(ResourceSet resourceSet)
	{
		super();
		this.resourceSet = resourceSet;
	}

	/**	{@inheritDoc}	*/
	public boolean canHandle(URI uri) 
	{
		String scheme = uri.scheme();
		// Only http and https URIs qualify, and only when a repository is known for the URL. A URI
		// that cannot become a java.net.URL yields false rather than an exception.
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
		{
			try 
			{
				if (RepositoryList.getInstance().findRepositoryForResource(new URL(uri.toString())) != null)
					return true;
				else
					return false;
			} catch (MalformedURLException e) 
			{
				return false;
			}
		}
		else
			return false;
	}

	/**	{@inheritDoc}	*/
	public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException 
	{
		// The converter comes from the options, else from the resource set, else from a new
		// CommonURIConverterImpl, so content handlers can still be listed when no resource set
		// exists.
		URIConverter uriConverter = getURIConverter(options);
	      if (uriConverter == null)
	      {
	        uriConverter = resourceSet != null ? resourceSet.getURIConverter() : new CommonURIConverterImpl(null);
	      }


	      Map<String, ?> result = null;
	      Map<Object, Object> context = new HashMap<Object, Object>();
	      InputStream inputStream = null;

	      
	      // The option is compared by reference with Boolean.TRUE, so only that instance enables
	      // demand loading.
	      boolean demandLoading = options.get("com.ibm.rdm.emf.resource.common.OPTION_DEMAND_LOADING") == Boolean.TRUE;
	      
	      
	      // The context lets each content handler reach this handler, and below it also carries
	      // the token and RDF model obtained by the fetch.
	      context.put(URIHandler.class, this);
	      try
	      {
	        for (ContentHandler contentHandler : uriConverter.getContentHandlers())
	        {
	          if (contentHandler.canHandle(uri))
	          {
	            // The remote content is fetched once, for the first content handler that accepts
	            // the URI. Later handlers rewind the same stream instead of fetching again.
	            if (inputStream == null)
	            {
	            	
	              // The options are copied, and the copy gets a private RESPONSE map plus the
	              // return-token flag. createInputStream can then hand back the token and model
	              // here without depending on what the caller asked for.
	              Map<String, Object> inputStreamOptions = new HashMap<String, Object>();
	              inputStreamOptions.putAll((Map<? extends String, ? extends Object>) options);
	              Map<Object, Object> inputStreamResponse = new HashMap<Object, Object>();
	              inputStreamOptions.put("RESPONSE", inputStreamResponse);
	              inputStreamOptions.put("com.ibm.rdm.emf.resource.common.OPTION_RETURN_TOKEN", true);
	              inputStream = createInputStream(uri, inputStreamOptions);
	              Object token = inputStreamResponse.get("com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN");
	              context.put("com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN", token);
	              // The token reaches the caller's response map only when the caller requested it.
	              // The RDF model is copied whenever a response map exists.
	              if (options.get("com.ibm.rdm.emf.resource.common.OPTION_RETURN_TOKEN") == Boolean.TRUE &&
	            	  getResponse(options) != null)
	              {
	                  getResponse(options).put("com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN", token);
	              }
	              Object rdfModel = inputStreamResponse.get("com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL");
	              context.put("com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL", rdfModel);
	              if (getResponse(options) != null)
	                  getResponse(options).put("com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL", rdfModel);
                          
	              // A null stream is replaced by an empty one so every accepting handler has
	              // something to read.
	              if (inputStream == null)
	              {
	                inputStream = new ByteArrayInputStream(new byte[0]);
	              }

	              // Wrapping guarantees mark support. Marking with Integer.MAX_VALUE keeps every
	              // byte read, so reset can rewind for the next handler or for a demand-loading
	              // caller.
	              if (!inputStream.markSupported())
	              {
	                inputStream = new BufferedInputStream(inputStream);
	              }
	              inputStream.mark(Integer.MAX_VALUE);
	              
	              // With demand loading, the marked stream is handed back through the response map
	              // so the caller can reuse the content without another fetch.
	              if (demandLoading)
	              {
	            	//get the response to check for input stream, make sure we can support demand loading
	            	  Map<Object, Object> response = getResponse(options);
	            	  if (response!=null)
	            		  response.put("com.ibm.rdm.emf.resource.common.RESPONSE_INPUT_STREAM", inputStream);
	              }
	            }
	            else
	            {
	              inputStream.reset();
	            }

	             Map<String, ?> contentDescription = contentHandler.contentDescription(uri, inputStream, options, context);
	            // The first VALID description is returned at once. Of the INDETERMINATE ones only
	            // the first is kept as a fallback, and INVALID ones are ignored. For example,
	            // handlers answering INDETERMINATE, INVALID, VALID yield the third description.
	            switch ((ContentHandler.Validity)contentDescription.get(ContentHandler.VALIDITY_PROPERTY))
	            {
	              case INDETERMINATE:
	              {
	                if (result == null)
	                {
	                  result = contentDescription;
	                }
	                break;
	              }
	              case VALID:
	              {
	                return contentDescription;
	              }
	            }
	          }
	        }
	      }
	      finally
	      {
	        // Under demand loading the stream stays open and is rewound, because the caller holds
	        // it through the response map. Otherwise it is closed here.
	        if (inputStream != null)
	        {
	        	if(demandLoading)
	        		inputStream.reset();
	        	else
	        		inputStream.close();
	        }
	      }

	      // When no handler accepted the URI, or every answer was INVALID, the invalid description
	      // is returned.
	      return result == null ? ContentHandler.INVALID_CONTENT_DESCRIPTION : result;
	}

	
	
	/**	{@inheritDoc}	*/
	public InputStream createInputStream(final URI uri, Map<?, ?> options) throws IOException 
	{
		// Resolves the repository that owns the URL and fetches the resource's whole RDF model.
		// The response object records the status and text used below for errors and for the token.
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(new URL(uri.toString())).getJFSRepository();
		
		RestMethodObject response=new RestMethodObject();
		
		Model model = BaseJenaServiceClient.getModel(uri.toString(), repo, response);
		
		// The status is checked before the model is read, so a 404, 401 or 410 reply is
		// reported with its own message.
		if (response.getResponseCode() == 404 ||
		    response.getResponseCode() == 401)
			throw new IOException (response.getResponseText());
		
		if (response.getResponseCode() == 410)
			throw new IOException (Messages.CommonURIHandlerImpl_Resource_Deleted);
		
		// The subject is looked up with the query removed, so reading .../res?x=1 takes rrcContent
		// from .../res. The literal is trimmed and encoded as UTF-8 bytes.
		Resource resource = model.getResource(uri.trimQuery().toString());
		Statement s = model.getProperty(resource, RRCxType.rrcContent);
		String str=s.getString().trim();
		ByteArrayInputStream result = new ByteArrayInputStream(str.getBytes("UTF-8")); 
		
		// The token wraps the GET response with the RDF/XML media type. Later its ETag,
		// last-modified time and content length are read, and createOutputStream uses it as the
		// previous state for a conditional PUT.
		Token token = Token.createForRestMethodObjectResponse(response, new URL(uri.toString()), HttpContentTypes.RdfXml.getMimeType());
		if (options.get("com.ibm.rdm.emf.resource.common.OPTION_RETURN_TOKEN") == Boolean.TRUE &&
	              getResponse(options) != null)
	              getResponse(options).put("com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN", token);
		if (getResponse(options) != null)
		      getResponse(options).put("com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL", model);

		// Caching the token and model on the loaded resource is what later lets createOutputStream
		// save it. Without a resource set they reach the caller only through the response map.
		CommonResource commonResource=getCommonResource(uri);
		if (commonResource!=null)
		{
			commonResource.setToken(token);
			commonResource.setRDFModel(model);
		}
		
		return result;
	}
	
	/**
	 *	Gets the root element if it is titled, otherwise the first titled element it contains
	 */
	protected TitledElement getTitledElement(CommonResource resource)
	{
		Element rootElement = resource.getRootElement();
		if (rootElement instanceof TitledElement)
			return (TitledElement)rootElement;
		
		// eAllContents walks the containment tree depth-first, so the first titled descendant in
		// that order is returned, or null if none exists.
		TreeIterator<EObject> iter = rootElement.eAllContents();
		while(iter.hasNext())
		{
			EObject obj = iter.next();
			if (obj instanceof TitledElement)
			{
				return (TitledElement)obj;
			}
		}
		
		return null;
	}
	
	/**
	 * Every hasAttrVal node whose hasAttrDef equals the definition URI has its rdf:value replaced,
	 * not just the first. A literal becomes a plain string literal, and a URI value becomes the
	 * resource named by newValue. Other value kinds are left unchanged.
	 */
	void updateAttributeValue(Model rmModel, Resource resource, String definition, String newValue)
	{
	    StmtIterator hasAttrValStmts = resource.listProperties (RRMRequirements.hasAttrVal);
	    while (hasAttrValStmts.hasNext()) 
	    {
	        Statement nextStatement = hasAttrValStmts.nextStatement();
	        Statement property = nextStatement.getProperty (RRMRequirements.hasAttrDef);
	        if (property.getObject().toString().equals(definition))
	        {
		        Statement propertyVal = nextStatement.getProperty (RDF.value);
		        if (propertyVal.getObject().isLiteral())
		        	propertyVal.changeObject(newValue);
		        else if (propertyVal.getObject().isURIResource())
		        	propertyVal.changeObject(rmModel.createResource(newValue));
	        }

	    }
	}
	
	/**
	 * Returns the first matching node's value: a literal's value as text, or a resource's URI. A
	 * match whose value is neither is skipped, and null means nothing usable matched.
	 */
	String getAttributeValue(Model rmModel, Resource resource, String definition)
	{
	    StmtIterator hasAttrValStmts = resource.listProperties (RRMRequirements.hasAttrVal);
	    while (hasAttrValStmts.hasNext()) 
	    {
	        Statement nextStatement = hasAttrValStmts.nextStatement();
	        Statement property = nextStatement.getProperty (RRMRequirements.hasAttrDef);
	        if (property.getObject().toString().equals(definition))
	        {
		        Statement propertyVal = nextStatement.getProperty (RDF.value);
		        if (propertyVal.getObject().isLiteral())
		        	return propertyVal.getLiteral().getValue().toString();
		        else if (propertyVal.getObject().isURIResource())
		        	return propertyVal.getResource().getURI();
	        }

	    }
	    return null;
	}

	
	/**	{@inheritDoc}	*/
	  public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException
	  {
		  // The resource is looked up in the resource set first. Failing that, it is looked up in
		  // the options keyed by the URI itself.
		  CommonResource res=getCommonResource(uri);
		  if (res==null)
		  {
			  Object obj=options.get(uri);
			  if (obj!=null)
				  res=(CommonResource)obj;//possible that we are saving a resource that doesnt have a resource set
		  }
		    final CommonResource resource=res;
		    final URL url=new URL(uri.toString());
		    final Token state = resource == null ? null : resource.getToken();
		    // The media type comes from the loaded token, or from the media-type option when no
		    // token exists.
		    final String contentType = state != null ? state.getContentType() :
				(String)options.get("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE"); 
		    
		    final Token prevState=state;
		    // Writes are only buffered in memory; the repository is contacted in close.
		    return new ByteArrayOutputStream() 
		    {
		      public void close() throws IOException 
		      {
		        super.close();
		  		
		  		String rrcContents = toString(CharSet.Utf8.toString());
		  		
		  		// Empty output, a resource without a cached RDF model, or no titled element ends
		  		// the save quietly and leaves the token unchanged.
		  		if (rrcContents == null || rrcContents.length() == 0)
		  			return;//nothing to do, since no rrc contents
		  		
			  	Model rdfModel=resource.getRDFModel();
			  	if (rdfModel==null)
			  		return;//nothing to do, since no RDF model
			  		
			  	TitledElement elt = getTitledElement(resource);
			  	if (elt==null)
			  		return;//nothing to do, since no titled element
			  	
			  	// The owning project is needed to strip system attributes and to supply the
			  	// repository and owning-context header for the PUT.
			  	Project project=ProjectUtil.getInstance().getProject(url);
			  	if (project==null)
			  		throw new IOException (Messages.CommonURIHandlerImpl_Cannot_Save);
			  	
	        	// This mutates the cached model itself, so after a save the resource's model no
	        	// longer holds system attributes.
	        	rdfModel=removeSystemPropertiesInOrderToUpdate(rdfModel, project, uri.toString());
	        	
	        	
 				Resource rdfResource=rdfModel.getResource(uri.toString());
 				Statement s = rdfModel.getProperty(rdfResource, RRCxType.rrcContent);

 				// The new serialization replaces the rrcContent literal; false marks it as not
 				// well-formed XML.
 				s.changeObject (rrcContents, false);
 				
		  	 	// Title and description attribute values are copied from the titled element so the
		  	 	// model's metadata matches the edited content.
		  	 	updateAttributeValue(rdfModel, rdfResource, RRMModel.title.getURI(), elt.getName());
		  	 	updateAttributeValue(rdfModel, rdfResource, RRMModel.description.getURI(),elt.getDescriptionAsText());
		  	 	
				Token newState=null;
		  	 	// Without a previous token no request is sent, and the resource's token ends up
		  	 	// null.
		  	 	if (prevState!=null)
		  	 	{
			  	 	RRCRestClient client = new RRCRestClient();
			  	    Map<String,String> requestHeaderAttributes=new HashMap<String, String>();
			        // If-Match makes the PUT conditional on the ETag from the last load or save. A
			        // refusal because the resource changed arrives as a non-200 status and becomes
			        // the cannot-save IOException.
			        if (prevState.getETag() != null)
			           requestHeaderAttributes.put("If-Match", prevState.getETag());
			        
			        String content=RRMRequirements.serializeModelToString(rdfModel);
			        byte[] body=content.getBytes(CharSet.Utf8.toString());
			        requestHeaderAttributes.put("Content-Type", contentType);
			        // This is the length of the body in UTF-8 bytes.
			        requestHeaderAttributes.put("Content-Length", String.valueOf(body.length));  
	                requestHeaderAttributes.put("net.galbenia.jfs.owning-context", project.getJFSProject().getUrl());
			 
			        ByteArrayInputStream inputStream=new ByteArrayInputStream(body);
			 
			        RestResponse response = client.performPut(project.getJFSProject().getRepository(), url.toString(), inputStream, contentType, requestHeaderAttributes);
	
			        // Status 410 reports deletion. Any other status but 200, including 201 or 204,
			        // is treated as a failed save.
			        if (response.getResponseCode() == 410)
			        	throw new IOException (Messages.CommonURIHandlerImpl_Resource_Deleted);
	
			        if (response.getResponseCode() != 200)
			        	throw new IOException (Messages.CommonURIHandlerImpl_Cannot_Save);
			        
			        // The fresh token replaces the old one, so the next save sends the new ETag.
			        newState=Token.createForResponse(response, url, contentType);
		  	 	}
			    if (resource!=null)
			    	resource.setToken(newState);
		      }
	    };
	  }
	

	/**	{@inheritDoc}	*/
	public void delete(URI uri, Map<?, ?> options) throws IOException 
	{
		// Deletion is not offered through this handler.
		throw new UnsupportedOperationException();
	}

	/**	{@inheritDoc}	*/
	public boolean exists(URI uri, Map<?, ?> options) 
	{
		try 
		{
			// A URI that is not a valid URL is logged and reported as not existing.
			return ResourceUtil.exists(new URL(uri.toString()));
		} catch (MalformedURLException ex) 
		{
			RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), ex);
			return false;
		}
	}

	/**	{@inheritDoc}	*/
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) 
	{
	    // A null requested set means every attribute. Read-only is reported as false. Timestamp
	    // and length share one token, fetched at most once; when no token is obtained those keys
	    // are left out.
	    Map<String, Object> result = new HashMap<String, Object>();
	    
	    Token token=null;
	    
	    Set<String> requestedAttributes = getRequestedAttributes(options);
	    // read only ... we're always false
	    if (requestedAttributes == null || requestedAttributes.contains(URIConverter.ATTRIBUTE_READ_ONLY))
	    {
	      result.put(URIConverter.ATTRIBUTE_READ_ONLY, false);
	    }
	    
	    // TIMESTAMP
	    if (requestedAttributes == null || requestedAttributes.contains(URIConverter.ATTRIBUTE_TIME_STAMP))
	    {
	    	if (token==null)
	    		token = getToken(uri, options);
	    	
	    	if (token!=null)
	    		result.put(URIConverter.ATTRIBUTE_TIME_STAMP, token.getLastModified());
	    }
	
	    // LENGTH
	    if (requestedAttributes == null || requestedAttributes.contains(URIConverter.ATTRIBUTE_LENGTH))
	    {
	    	if (token==null)
	    		token = getToken(uri, options);
	
	    	if (token!=null)
	    		result.put(URIConverter.ATTRIBUTE_LENGTH, token.getContentLength());
	    }
	    
	    return result;
	}

	/**	{@inheritDoc}	*/
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException 
	{}
	
	private CommonResource getCommonResource(URI uri)
	{
		if (resourceSet!=null)
		{
			// Passing false only looks the resource up and does not create or load it.
			org.eclipse.emf.ecore.resource.Resource resource = resourceSet.getResource(uri, false);
			if (resource instanceof CommonResource)
				return (CommonResource)resource;
		}
		
		return null;
	}

	/**
	 * A token cached on a loaded resource is preferred; otherwise a HEAD request is made. An
	 * IOException is logged and null is returned.
	 */
	private Token getToken(URI uri, Map<?, ?> options) 
	{
		Token token=null;
		try 
		{
			CommonResource resource = getCommonResource(uri);
			if (resource!=null && resource.getToken()!=null)
				token=resource.getToken();
			else
				token = RepositoryClient.INSTANCE.head(new URL(uri.toString()));
		} catch (IOException e) 
		{
			RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), e);
		}
		
		
		if (options.get("com.ibm.rdm.emf.resource.common.OPTION_RETURN_TOKEN") == Boolean.TRUE)
		{
			getResponse(options);
		}
		
		return token;
	}

	
}
