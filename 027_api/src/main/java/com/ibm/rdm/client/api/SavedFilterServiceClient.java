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

public class SavedFilterServiceClient extends BaseJenaServiceClient {

	/*
	 * Temporary placeholder for the Jena model about value.
	 */
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
	
	/*
	 * Returns an empty RRM model with the RRMSavedFilters namespace prefix added
	 */
	public static Model initialiseRRMModel() {
		Model rrmModel = BaseJenaServiceClient.initialiseRRMModel();
		PrefixMapping RRMSavedFiltersPrefixMapping = rrmModel.setNsPrefix( XmlNamespaces.RRMSavedFilters.getPrefix(), XmlNamespaces.RRMSavedFilters.getURL());
		rrmModel.setNsPrefixes( RRMSavedFiltersPrefixMapping );
		return rrmModel;
	}

	/**
	 * Get the saved filter Jena model for the given resource uri
	 * @param project The project that owns the saved filter
	 * @param resourceUri The resource uri of the saved filter
	 * @throws IOException
	 */
	public static Model getSavedFilter ( Project project, String resourceUri ) throws IOException {
		
        RestMethodObject rmo = new RestMethodObject();
        rmo.setResourceContext(project.getUrl());
		
		RestResponse restResponse = getSavedFilterResource(project, resourceUri);
		
		Model savedFilterModel = initialiseRRMModel();
		if ( 200 == restResponse.getResponseCode() ) {
			InputStream savedFilterStream = restResponse.getStream();
			// normalise xsd:datatype attributes to rdf:datatype before parsing
			String responseContent = StreamUtil.inputStreamToString(savedFilterStream);
			responseContent = responseContent.replaceAll("xsd:datatype","rdf:datatype");
			// getBytes encodes as UTF-8, like the reviews path.
			ByteArrayInputStream adaptedSavedFilterStream = new ByteArrayInputStream(responseContent.getBytes("UTF-8"));
	    	savedFilterModel.read(adaptedSavedFilterStream, resourceUri, null );
		}
		
		// This RestMethodObject is local, so the response data it receives is not visible to the
		// caller.
		updateRestMethodObjectWithResponse(rmo, restResponse);
		
		return savedFilterModel;
	}

	private static RestResponse getSavedFilterResource(Project project, String resourceUri) throws IOException {
		Repository repo = project.getRepository();
		// A fresh RestMethodObject carries no owning-context header, so the GET goes out without
		// the project context.
		RestMethodObject rmo = new RestMethodObject();
		//Call server 
		RRCRestClient client = new RRCRestClient();

		Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		return client.performGet(repo, resourceUri, requestHeaderAttributes);
	}
	
	
	/**
	 * Create a map of saved filter names and URIs for the specified project. 
	 * Retrieves all saved filters if savedFilterType is null
	 * @param project
	 * @param savedFilterType type of saved filter, either "query" or "view" or null.
	 * @throws IOException
	 */
	public static Map<String,String> getSavedFilters(Project project, String savedFilterType) throws IOException {
        RestMethodObject rmo = new RestMethodObject();
        rmo.setResourceContext(project.getUrl());

        Repository repo = project.getRepository();
		String queryContentType = HttpContentTypes.RRCSavedFilter.getMimeType();
		StringBuffer querySB = new StringBuffer();
		if (savedFilterType!=null) {
			querySB.append("sf:savedFilterType=\"");
			querySB.append(savedFilterType);
			querySB.append("\" and ");
		}
		querySB.append("dc:format=\""); 
		// Drops the last four characters of the saved filter MIME type; the query must match the
		// dc:format stored for saved filters.
		querySB.append(queryContentType.substring(0, queryContentType.length()-4));
		querySB.append("\" and ");
		querySB.append("jazz:resourceContext=<");
		querySB.append(project.getUrl());
		querySB.append(">");
	
		QueryResults results = QueryServiceClient.query(querySB.toString(), new String[] {"dcelem:title"}, new String[] {"dcelem=" + XmlNamespaces.Dc.getURL(), "sf=" + XmlNamespaces.RRMSavedFilters.getURL()}, repo, rmo);	
		Map<String, String> filters = new HashMap<String, String>();
		if ( results!=null ) {
 		 	// Map saved filter titles to their URIs
			for (Result r : results.getResults()) {
				// Titles are used as keys, so two filters with the same title keep only the last
				// URI returned.
				filters.put(r.getBindingByName("title").getLiteral().getContent(), r.getBindingByName("resource").getUri());
			}
			return filters;
		} else {
			return filters;
		}
	}
	
	
	/**
	 * Doesn't seem specific enough since two saved filters could have the same name within a project, 
	 * but that decision should be made by the caller
	 * @param project
	 * @param filterName
	 * @throws IOException
	 */
	public static String getSavedFilterURL(Project project, String filterName) throws IOException {
        RestMethodObject rmo = new RestMethodObject();
        rmo.setResourceContext(project.getUrl().toString());
		
        Repository repo = project.getRepository();
		
        QueryResults results = QueryServiceClient.query( 
    		"dcelem:title=\"" + filterName + "\" and " + 
    		"dc:format=\"" + HttpContentTypes.RRCSavedFilter.getMimeType() + "\"", 
    		new String[] {"dcelem:title"}, 
    		new String[] {"dcelem=http://purl.org/dc/elements/1.1/"}, 
    		repo, 
    		rmo
    	);
        // Throws NullPointerException if the query returns null, unlike getSavedFilters, which
        // checks for it.
        List<Result> res = results.getResults();
        if (res!=null && res.size()>0) {
         	// When several filters share the title, the first result wins.
         	Result result = res.get(0);
         	return result.getBindingByName("resource").getUri();
        }

        return null;
	}
	
	public static void deleteSavedFilter(Project project, String savedFilterURL) throws IOException {
        Repository repo = project.getRepository();
		RestMethodObject rmo = new RestMethodObject();
		Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
		// These headers are built but never passed to deleteResource.
		applyHeaders(rmo, requestHeaderAttributes);
		ResourceServiceClient.deleteResource(savedFilterURL, repo, rmo);
	}

	/**
	 * Fetches the filter, changes the title of the first savedFilter subject and writes the whole
	 * model back; if none is found, nothing is sent.
	 */
	public static void renameSavedFilter(Project project, String resourceUri, String newName) throws IOException {
		Model savedFilterModel = getSavedFilter(project, resourceUri);
        RestMethodObject rmo = new RestMethodObject();
        rmo.setResourceContext(project.getUrl().toString());
        Repository repo = project.getRepository();
        
		ResIterator iter = savedFilterModel.listSubjectsWithProperty(RDF.type, RRMSavedFilters.savedFilterClass);
		if (iter.hasNext()) {
			Resource jenaSavedFilter = iter.nextResource();
			// Throws NullPointerException if the filter has no dc:title.
			jenaSavedFilter.getProperty(DC.title).changeObject(newName);

			updateModel(repo, rmo, resourceUri, HttpContentTypes.RRCSavedFilter.getMimeType(), savedFilterModel);
		}
	}
}
