package com.ibm.rdm.emf.resource.common;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.RdmEMFPluginActivator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.PlatformContentHandlerImpl;

public class CommonContentHandlerImpl extends PlatformContentHandlerImpl {
	/**
	 * The artifact format to content type mappings
	 */
	private static final Map<String,String> ARTIFACT_TYPE_TO_CONTENT_TYPE = 
		new HashMap<String,String>(7);
	static {
		// Keys are the fragments of artifact format URIs; the two diagram formats share one
		// content type.
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("Sketch", "application/x-com.ibm.sid.sketch+xml");
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("Part", "application/x-com.ibm.sid.part+xml");
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("Storyboard", "application/x-com.ibm.sid.storyboard+xml");
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("ScreenFlow", "application/x-com.ibm.sid.screenFlow+xml");
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("UseCaseDiagram", "application/x-com.ibm.rdm.ba.usecase.diagram+xml");
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("BusinessProcessDiagram", "application/x-com.ibm.rdm.ba.process+xml");
		ARTIFACT_TYPE_TO_CONTENT_TYPE.put("SimpleFlowDiagram", "application/x-com.ibm.rdm.ba.process+xml");
	}
	
	/**
	 * Selection policy for the content types we care about
	 */
	private static class RDMSelectionPolicy
		implements IContentTypeManager.ISelectionPolicy {
		/**
		 * Keeps only candidates whose id starts with "com.ibm.rdm", in their original order, and
		 * may return an empty array.
		 */
		public IContentType[] select(IContentType[] candidates, boolean fileName, boolean content) {
			LinkedHashSet<IContentType> types = new LinkedHashSet<IContentType>();
			for (IContentType candidate : candidates) {
				if (candidate.getId().startsWith("com.ibm.rdm")) {
					types.add(candidate);
				}
			}
			IContentType[] retval = new IContentType[types.size()];
			return types.toArray(retval);
		}
	}
	private static IContentTypeManager.ISelectionPolicy policy = new RDMSelectionPolicy();
	
	/**
	 * Returns the content type of the artifact with the artifact format
	 */
	public static IContentType getContentType(URI resourceURI) {
		
		// The query is dropped, so the same key is used for the describe call and the lookup of
		// its result.
		String resourceURL = resourceURI.trimQuery().toString();
		
		// The contract of this method is to be resource specific, hence get the resource URL.
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		// Throws if no repository is found for the URL or the result has no entry for it.
		Map<String, DescribeResult> queryResults = QueryServiceClient.describe(Arrays.asList(new String[] { resourceURL }), repository.getJFSRepository(), new RestMethodObject());
	    DescribeResult result= queryResults.get(resourceURL);
	    DescribeEntry[] entries = result.getDescribeEntries("ArtifactFormat");
	    if (entries.length > 0) {
	        // Only the first ArtifactFormat entry is used.
	        return getContentType(entries[0].getValue());
	    }
		return null;
	}

	/**
	 * Get the content type for the content type header
	 * @param httpContentType - the HTTP Content-Type header value
	 * @return the corresponding IContentType 
	 */
	public static IContentType getContentType(String httpContentType) {
		
		if (httpContentType != null && httpContentType.length() > 0) {
			// Is it an artifact format?
			URI uri = null;
			try {
				uri = URI.createURI(httpContentType);
			} catch (IllegalArgumentException e) {							
			}
			
			// A URI with a fragment is read as an artifact format; an unmapped fragment gives
			// null, and then no content type.
			if (uri != null && uri.fragment() != null) {
				// setup the httpContentType
				httpContentType = ARTIFACT_TYPE_TO_CONTENT_TYPE.get(uri.fragment());
			}
			if (httpContentType != null && httpContentType.length() > 0) {
				// chop off anything from the ';' if needed
				int i = httpContentType.indexOf(';');
				String mediaType = httpContentType;
				// Parameters such as "; charset=UTF-8" are cut off before the content type manager
				// is asked.
				if (i > 0) {
					mediaType = httpContentType.substring(0, i);
				}
				return Platform.getContentTypeManager().getContentType(mediaType);
			}
		}
		
		return null;
	}
	
	/**
	 * The content type matcher to use
	 */
	private static IContentTypeMatcher matcher;

	/**
	 * Returns the content type matcher we care about
	 * 
	 * @return a content type matcher used for checking stream / whatever
	 */
	private static IContentTypeMatcher getContentTypeMatcher() {
		// set up the selection policy
		if (matcher == null) {
			// Built lazily without synchronization; a race only creates a matcher twice.
			matcher = Platform.getContentTypeManager().getMatcher(policy, null);
		}
		return matcher;
	}
	
	/**
	 * Constructor
	 * @param resourceSet the resource set to use / null for default
	 */
	public CommonContentHandlerImpl(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
	}
	/** resource set used to look up resources and the URI converter */
	private ResourceSet resourceSet;
	
	/**
	 * Returns if this content handler can handle the {@link URI}
	 * 
	 * @param uri
	 *            The URI to check
	 * @return true iff the uri can be handled by this handler
	 */
	@Override
	public boolean canHandle(URI uri) {
		
		try {
			URL url = new URL(uri.toString());
			// A malformed URL is logged and the URI treated as not handled.
			if (RepositoryList.getInstance().findRepositoryForResource(url) != null) {
				return true;
			}
		} catch (MalformedURLException ex) {
			RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), ex);
		}
		
		return false;
	}
 
	@Override
	public Map<String, Object> contentDescription(URI uri,
			InputStream inputStream, 
			Map<?, ?> options,
			Map<Object, Object> context) 
			throws IOException {
		
		// first look up the artifact format of the resource
		IContentType headerContentType = getContentType(uri);
		// Tried in order: the server's artifact format, an RDF model in the context, then the
		// token, then the stream contents.
		if ( headerContentType != null ) {
			return getContentDescriptionMap(headerContentType.getDefaultDescription(), options);
		}
		
		String resourceURL = uri.trimQuery().toString();
		
		// A token key that is present but holds null counts as given, so no HEAD request and no
		// stream are made.
		boolean hasTokenKey = context.containsKey( "com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN" );		
		Token token = (Token) context.get("com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN");
		
		boolean hasRDFModel = context.containsKey( "com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL" );		
		Model rdfModel = (Model) context.get("com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL");
		
		// check in the rdf model that is passed in
		if ( ( hasRDFModel ) ) {
			Resource rdfResource = rdfModel.getResource(resourceURL);
			Project project = ProjectUtil.getInstance().getProject(resourceURL);
			if (project != null) {
				Resource attrDef;
				attrDef = project.getWellKnownType(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI());
				String artiFormat = getAttributeValue(rdfModel, rdfResource, attrDef.getURI());
				IContentType contentType = getContentType(artiFormat);
				if (contentType != null) {
					return getContentDescriptionMap(contentType.getDefaultDescription(), options);
				}
			}
		}		
		// saved token
		if( !hasTokenKey ) {
			// The HEAD request to the server is only sent when no loaded resource and no stream
			// exist.
			CommonResource resource = getCommonResource(uri);
			if(resource != null) {
				token = resource.getToken();
			}
			else if(inputStream == null) {
				// we don't have a resource and we don't have an input stream, so ask the server
				token = RepositoryClient.INSTANCE.head(new URL(uri.toString()));
			}
		}
		if(token == null) {			
			// Streams opened here are closed in the finally block; a stream passed in by the
			// caller is left open.
			boolean createInputStream = inputStream == null && ( !hasTokenKey);
			if (createInputStream) {
				// create the stream
				URIHandler handler = (URIHandler) context.get(URIHandler.class);
				Map<String, Object> copy = new HashMap<String, Object>();
				copy.putAll((Map<? extends String, ? extends Object>) options);
				Map<Object, Object> response = new HashMap<Object, Object>();
				// Asks the stream creator to return the token and fill the response map during the
				// same request.
				copy.put("RESPONSE", response);
				copy.put("com.ibm.rdm.emf.resource.common.OPTION_RETURN_TOKEN", Boolean.TRUE);
				if(handler != null) {
					inputStream = handler.createInputStream(uri, copy);
				}
				else {					
					URIConverter converter = (URIConverter) options.get(URIConverter.OPTION_URI_CONVERTER);
					if(converter == null) {
						converter = resourceSet != null ? resourceSet.getURIConverter() : new CommonURIConverterImpl(null);
					}								
					inputStream = converter.createInputStream(uri, copy);						
				}
				
				// Stores the token under the key, so later calls treat the token as given.
				context.put("com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN", token );
			}
			try {
				// Only the RDM content types chosen by the selection policy can match here.
				IContentType contentType = getContentTypeMatcher().findContentTypeFor(inputStream, null);
				if (contentType != null) {
					return getContentDescriptionMap(contentType.getDefaultDescription(), options);
				}
			} finally {
				if(createInputStream) {
					try {
						inputStream.close();
					} catch (IOException ex) {
						RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), ex);
					}
				}
			}
		}		
		
		return INVALID_CONTENT_DESCRIPTION;
	}

	private CommonResource getCommonResource(URI uri) {
		if (resourceSet != null) {
			// Passing false means an unloaded resource is never loaded just to read its token.
			org.eclipse.emf.ecore.resource.Resource resource = resourceSet.getResource(uri, false);
			if (resource instanceof CommonResource) {
				return (CommonResource)resource;
			}
		}
		return null;
	}
	
	/** Gets the content (value) of the attribute definition, given the resource and the attribute definition */
	String getAttributeValue( Model rmModel, Resource resource, String definition) {
		StmtIterator it = resource.listProperties( RRMRequirements.hasAttrVal );
		while( it.hasNext() ){
			Statement st = it.nextStatement();
			Statement def = st.getProperty(RRMRequirements.hasAttrDef);
			// Takes the first attribute value whose definition matches; literals give their value
			// text and URI resources their URI.
			if (def.getObject().toString().equals(definition)) {
				Statement attrVal= st.getProperty( RDF.value );
				if (attrVal.getObject().isLiteral()) {
					return attrVal.getLiteral().getValue().toString();
				} else if (attrVal.getObject().isURIResource()) {
					return attrVal.getResource().getURI();
				}
			}
		}
		return null;
	}

	private Map<String, Object> getContentDescriptionMap(IContentDescription contentDescription, Map<?, ?> options) {
		
		// The content type id is always included; other properties are added only when requested
		// and non-null.
		Map<String, Object> result = createContentDescription(Validity.VALID);
		
		// default (content type is pretty much required)
		result.put("org.eclipse.emf.ecore:contentType", contentDescription.getContentType().getId());
		
		Set<String> requestedProperties = getRequestedProperties(options);
		if (requestedProperties != null) {
			for (String property : requestedProperties) {
				QualifiedName qualifiedName = getQualifiedName(property);
				if (qualifiedName != null) {
					Object value = getDescriptionValue(qualifiedName, contentDescription.getProperty(qualifiedName));
					if (value != null) {
						result.put(property, value);
					}
				}
			}
		}
		return result;
	}
	
}
