package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMSavedFilters;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows one to store and retrieve saved filters on the server.
 *
 */
public class SavedFilterServiceClient extends BaseJenaServiceClient{
	/**
	 * Marker URL kept public for other code to use.
	 */
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";

	public static Model initialiseRRMModel() {
		Model rrmModel = BaseJenaServiceClient.initialiseRRMModel();
		PrefixMapping RRMSavedFiltersPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMSavedFilters.getPrefix(), XmlNamespaces.RRMSavedFilters.getURL());
		rrmModel.setNsPrefixes(RRMSavedFiltersPrefixMapping);
		return rrmModel;
	}
	
	
	
	/**
	 * Retrieves a filter from a given URI to this method.
	 * 
	 * @param project
	 * @param resourceUri
	 * @return 
	 * @throws IOException
	 */
	public static Model getSavedFilter(Project project, String resourceUri) throws IOException {
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl());

		RestResponse restResponse = getSavedFilterResource(project, resourceUri);
		
		Model savedFilterModel = initialiseRRMModel();
		
		if (200==restResponse.getResponseCode()){
			InputStream savedFilterStream = restResponse.getStream();
			String responseContent=StreamUtil.inputStreamToString(savedFilterStream);
			// Same datatype rewrite as for reviews. The body is re-encoded as UTF-8 and parsed
			// with resourceUri as the base.
			responseContent = responseContent.replaceAll("xsd:datatype","rdf:datatype");
			ByteArrayInputStream adaptedSavedFilterStream = new ByteArrayInputStream(responseContent.getBytes("UTF-8"));
			savedFilterModel.read(adaptedSavedFilterStream, resourceUri, null);
		}
		updateRestMethodObjectWithResponse(rmo, restResponse);
		return savedFilterModel;
	}

	private static RestResponse getSavedFilterResource( Project project, String resourceUri ) throws IOException {
		Repository repo = project.getRepository();
		RestMethodObject rmo = new RestMethodObject();
		RRCRestClient client = new RRCRestClient();
	    Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		return client.performGet( repo, resourceUri, requestHeaderAttributes );
	}

	/**
	 * Retrieves all saved filters for a given project, optionally
	 * restricted to a particular type.
	 * 
	 * @param project
	 * @param savedFilterType
	 * @return map of filter titles to their URL Strings.
	 * @throws IOException
	 */
	public static Map<String,String> getSavedFilters( Project project,  String savedFilterType ) throws IOException {
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl());
		Repository repo = project.getRepository();
		String queryContentType = HttpContentTypes.RRCSavedFilter.getMimeType();
		StringBuffer querySB = new StringBuffer();
		if ( savedFilterType!=null ) {
			querySB.append("sf:savedFilterType=\"");
			querySB.append(savedFilterType);
			querySB.append("\" and ");
		}
		querySB.append("dc:format=\"");
		// The last four characters of the saved-filter MIME type are dropped to form the dc:format
		// value being matched.
		querySB.append(queryContentType.substring(0,queryContentType.length()-4));
		querySB.append("\" and ");
		querySB.append("jazz:resourceContext=<");
		querySB.append(project.getUrl());
		querySB.append(">");
		QueryResults results = QueryServiceClient.query( querySB.toString(), new String[] {"dcelem:title"}, 
				new String[] {"dcelem="+XmlNamespaces.Dc.getURL(),"sf="    + XmlNamespaces.RRMSavedFilters.getURL()},//$NON-NLS-1$
				repo, rmo );
		Map<String,String> filters = new HashMap<String,String>();
		if ( results != null ) {
			for(Result r: results.getResults())
			{
				filters.put(r.getBindingByName("title").getLiteral().getContent(), r.getBindingByName("resource").getUri());
			}
			return filters;
		}
		
		return filters;
	}

	/**
	 * Retrieves the URL of a saved filter with a given name from a server.
	 * 
	 * @param project
	 * @param filterName
	 * @param filterType
	 * @return non-null URL string if one exists for given filter name, else null
	 * @throws IOException
	 */
	public static String getSavedFilterURL( Project project, String filterName, String filterType ) throws IOException {
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl().toString());
		Repository repo = project.getRepository();
		
		// filterName and filterType are concatenated into the query string unescaped, so a quote
		// inside either one changes the query. Here dc:format uses the full MIME type, unlike
		// getSavedFilters.
		QueryResults results = QueryServiceClient.query( "dcelem:title=\""
				+ filterName+"\" and sf:savedFilterType=\""+filterType+"\" and dc:format=\""+HttpContentTypes.RRCSavedFilter.getMimeType()+"\"", 
				new String[]{"dcelem:title"}, //$NON-NLS-1$
				new String[]{"dcelem=http://purl.org/dc/elements/1.1/",
							 "sf="    + RRMSavedFilters.NS }, //$NON-NLS-1$
				repo, rmo );
		
		if ( results == null )
			return null;
		
		List<Result> res = results.getResults();
		if ( res != null && res.size() > 0) {
			// When several filters match, only the first result is used.
			Result result = res.get( 0 );
			return result.getBindingByName("resource").getUri();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the URI of a saved filter that matches a given collection.
	 * 
	 * @param project
	 * @param filterName
	 * @param filterType
	 * @param associatedCollection
	 * @return
	 * @throws IOException
	 */
	public static String getSavedFilterURL( Project project, String filterName, String filterType, String associatedCollection ) throws IOException {
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl().toString());
		Repository repo = project.getRepository();
		
		QueryResults results = QueryServiceClient.query( "dcelem:title=\""
				+ filterName+"\" and sf:savedFilterType=\""+filterType+"\" and sf:associatedCollection=\""+
				associatedCollection+"\" and dc:format=\""+HttpContentTypes.RRCSavedFilter.getMimeType()+"\"", 
				new String[]{"dcelem:title", "sf:associatedCollection"}, //$NON-NLS-1$
				new String[]{"dcelem=http://purl.org/dc/elements/1.1/",
							 "sf="    + RRMSavedFilters.NS }, //$NON-NLS-1$
				repo, rmo );
		
		if ( results == null )
			return null;
		
		List<Result> res = results.getResults();
		if ( res != null && res.size() > 0) {
			// Scans from the last row to the first, so among several matching rows the one with
			// the highest index wins.
			for(int i=res.size()-1; i>-1;i--){ //As we have title *and* associated collection in the savedFilterNTriples, res ends up containing rows for all collections with the same title
				Result result = res.get( i );
				// A row without an associatedCollection binding will throw here rather than be
				// skipped.
				if ( associatedCollection.equals(result.getBindingByName(RRMSavedFilters.savedFilterAssociatedCollection.getLocalName()).getLiteral().getContent()) ){
					return result.getBindingByName("resource").getUri();
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Simply deletes a saved filter on the server at the given savedFilterURL.
	 * 
	 * @param project
	 * @param savedFilterURL
	 * @throws IOException
	 */
	public static void deleteSavedFilter(Project project, String savedFilterURL) throws IOException {
		Repository repo = project.getRepository(); 
		RestMethodObject rmo = new RestMethodObject();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		
		ResourceServiceClient.deleteResource(savedFilterURL, repo, rmo);
	}
	
	/**
	 * Allows one to update the title of the saved filter.
	 * 
	 * @param project
	 * @param resourceUri
	 * @param newName
	 * @throws IOException
	 */
	public static void renameSavedFilter(Project project, String resourceUri, String newName) throws IOException{
		Model savedFilterModel = getSavedFilter( project, resourceUri);
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl().toString());
		Repository repo = project.getRepository();
		ResIterator iter = savedFilterModel.listSubjectsWithProperty(RDF.type, RRMSavedFilters.savedFilterClass);
		if(iter.hasNext()) {
			Resource jenaSavedFilter = iter.nextResource();
			jenaSavedFilter.getProperty(DC.title).changeObject(newName);
			updateModel( repo, rmo, resourceUri, HttpContentTypes.RRCSavedFilter.getMimeType(), savedFilterModel );
		}
	}
}
