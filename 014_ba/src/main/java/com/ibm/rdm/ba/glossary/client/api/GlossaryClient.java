/*
 * Manages which terms belong to a glossary, using repository links: a term belongs when a link of
 * the glossary link type runs from the term (source) to the glossary (target). Listing runs a link
 * query filtered by that type and target. It then sends one batched multi-request for all source
 * URLs and, in the query-based methods, drops any answered 410 Gone. Adding posts a new link, and
 * removing queries the matching links and deletes each. Operations that query or create links
 * first resolve the link type through getGlossaryLinkType and give up with an empty result, false
 * or an IOException when it yields null.
 */
package com.ibm.rdm.ba.glossary.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.ba.glossary.GlossaryPlugin;
import com.ibm.rdm.client.api.HTTP;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.LinkServiceClient;
import com.ibm.rdm.client.api.LinkTypeServiceClient;
import com.ibm.rdm.client.api.MultiRequestServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.jena.core.RRMMultiRequest;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientRRMAttributeType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.utils.IQueryAppender;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.xml.sax.SAXException;

public class GlossaryClient {
	
	/**
	 * Relative path concatenated onto the repository URL string to address the glossary link type.
	 */
	private static final String GLOSSARY_LINK_TYPE_NAME = "linkTypes/GlossaryTerms"; //$NON-NLS-1$
	private static final String GLOSSARY_ATTRIBUTE = "STATUS"; //$NON-NLS-1$
	/**
	 * Key looked up in the link type's attribute-type map; when present, addTermToGlossary sets
	 * that attribute to Approved on new links.
	 */
	private static final String GLOSSARY_ATTRIBUTE_REF = "#STATUS"; //$NON-NLS-1$
	/**
	 * Link types keyed by repository URL string, consulted by getGlossaryLinkType before it
	 * fetches from the server.
	 */
	private static Map<String, ClientLinkType> linkTypes = new HashMap<String, ClientLinkType>();
	
	/**
	 * Retrieves URLs for the terms in the glossary with URL glossaryUrl
	 * @param glossaryUrl The URL of the glossary
	 * @return A list of URLs, one for each glossary entry.
	 */
	public static List<String> getGlossaryTerms(String glossaryUrl) {
		// Delegates with IQueryAppender.DEFAULT; the result holds term URLs, not fetched
		// resources.
		return getGlossaryTerms(glossaryUrl, IQueryAppender.DEFAULT);
	}
	
	public static List<Resource> getGlossaryTermResources(String glossaryUrl) {
		// Two round trips: the query-based lookup, with its HEAD check for 410, yields live term
		// URLs, which are then fetched with one batched GET.
		return getGlossaryTermResources(glossaryUrl, getGlossaryTerms(glossaryUrl, IQueryAppender.DEFAULT), IQueryAppender.DEFAULT);
	}
	
	/**
	 * Fetches every given location in one multi-request GET and returns the response resource for
	 * each, in input order, without filtering on status. On a malformed URL or an I/O failure
	 * during the post, the list is returned empty.
	 */
	public static List<Resource> getGlossaryTermResources(String glossaryUrl, List<String> resourceLocationsForGET, IQueryAppender queryAppender) {
		List<Resource> termResources = new ArrayList<Resource>();
		try {
			URI uri;
			URI theUri = URI.createURI(glossaryUrl);
			// Dropping the query part lets the URL identify the glossary itself when its
			// repository is located.
			uri = theUri.trimQuery();
			URL url = new URL(uri.toString());
			
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(url).getJFSRepository();
			RestMethodObject rmo = new RestMethodObject();
			Model requestModel =  RRMMultiRequest.initialiseRRMModel();
			for (String location : resourceLocationsForGET) {
				// Request resources are keyed by their target URL in the model, so the reply for
				// each is later found by the same location string.
				Resource multiRequestResource = requestModel.createResource(location, RRMMultiRequest.multiRequestClass);
				multiRequestResource.addProperty(RRMMultiRequest.httpMethod, HTTP.Method.GET.name());
				multiRequestResource.addProperty(RRMMultiRequest.httpHeader, requestModel.createResource().
						addProperty(RRMMultiRequest.httpHeadeName, "Accept").addProperty(RRMMultiRequest.httpHeaderValue, "*"));
			}
			
			// All GETs travel as one batched POST instead of one call per term.
			Model responseModel = MultiRequestServiceClient.postMultiRequest(repository, rmo, requestModel);
			
			for (String location : resourceLocationsForGET) {
				Resource multiResponse = responseModel.getResource(location);
				termResources.add(multiResponse);
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return termResources;
	}

	/**
	 * Returns URLs of live terms in the glossary. It queries glossary-type links that target the
	 * glossary, follows result pages, then HEAD-checks every link source in one batch and keeps
	 * those not answered 410. A missing link type, a non-200 first query, a malformed URL or an
	 * I/O error all return an empty list, because terms are added only in the final step.
	 */
	public static List<String> getGlossaryTerms(String glossaryUrl, IQueryAppender queryAppender) {
		List<String> terms = new ArrayList<String>();
		try {
			List<String> urls = new ArrayList<String>();

			URI uri;
			URI theUri = URI.createURI(glossaryUrl);
			uri = theUri.trimQuery();

			URL url = new URL(uri.toString());

			com.ibm.rdm.repository.client.Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
			ClientLinkType glossaryLinkType = getGlossaryLinkType(repository.getJFSRepository());
			if ( glossaryLinkType == null )
				return terms;
			// The appender may extend the base filter; for link type T and glossary G the base
			// reads links:hasLinkType=<T> and links:linkTarget=<G>, with G already stripped of its
			// query.
			String query = 
				queryAppender.appendToQuery(new StringBuilder("links:hasLinkType=<").
													append(glossaryLinkType.getAbout()).append(">").
													append(" and links:linkTarget=<").append(url.toString()).append(">").toString());
			RestMethodObject rmo = new RestMethodObject();
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			
			// Scopes the query to the repository's projects through an owning-context header; with
			// more than ten projects, getActiveProjects returns null and no header is sent.
			String activeProjects = getActiveProjects(repository);
			if ( activeProjects != null )
				requestHeaderAttributes.put("net.galbenia.jfs.owning-context", activeProjects);
				
			rmo.setRequestHeaderAttributes(requestHeaderAttributes);
			
			// Selects only links:linkSource, so each result row binds linkSource to a term URL.
			QueryResults queryResults = QueryServiceClient.query(query, 
																new String[]{"links:linkSource"}, 
																new String[]{"links=http://www.ibm.com/xmlns/rrm/1.0/"}, 
																repository.getJFSRepository(), rmo);
			// A failed first page gives an empty list rather than partial data.
			if ( rmo.getResponseCode() != 200 )
				return terms;
			
			// Pages are followed until no next-page URL remains; a non-200 page or any exception
			// ends paging but keeps the URLs already gathered.
			while ( queryResults != null ) {
				for (Result result : queryResults.getResults()) {
					Binding binding = result.getBindingByName("linkSource");
					urls.add(binding.getUri());
				}

				try {
					String nextPageUrl = queryResults.getNextPageUrl();

					if ( nextPageUrl == null )
						queryResults = null;
					else {
						// Next-page links are resolved against the repository URL with query
						// appended, so relative page links work.
						String resolvedNextUri = RelativeUriUtil.
								resolveRelativeUri(new StringBuilder(String.valueOf(repository.getJFSRepository().getUrlString())).append("query").toString(), 
												   nextPageUrl);
						// A fresh RestMethodObject per page makes the response check reflect only
						// that page.
						rmo = new RestMethodObject();
						queryResults = QueryServiceClient.getQueryPage(resolvedNextUri, repository.getJFSRepository(), rmo);

						if ( rmo.getResponseCode() != 200 )
							queryResults = null;
					}
				} catch (Exception e) {
					queryResults = null;
				}
			}
			
			// HEAD is enough here because only each request's status code is read, not its
			// content.
			rmo = new RestMethodObject();
			Model requestModel =  RRMMultiRequest.initialiseRRMModel();
			for (String location : urls) {
				Resource multiRequestResource = requestModel.createResource(location, RRMMultiRequest.multiRequestClass);
				multiRequestResource.addProperty(RRMMultiRequest.httpMethod, HTTP.Method.HEAD.name());
				multiRequestResource.addProperty(RRMMultiRequest.httpHeader, requestModel.createResource().addProperty(RRMMultiRequest.httpHeadeName, "Accept").addProperty(RRMMultiRequest.httpHeaderValue, "*"));
			}
			Model responseModel = MultiRequestServiceClient.postMultiRequest(repository.getJFSRepository(), rmo, requestModel);

			for (String location : urls) {
				Resource multiResponse = responseModel.getResource(location);
				Statement statement = multiResponse.getProperty(RRMMultiRequest.statusCode);
				// 410 Gone excludes resources the server reports as removed; any other status,
				// errors included, keeps the URL.
				if (statement.getInt() != 410) {
					terms.add(location);
				}
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
		} catch (IOException e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
		}
		return terms;
	}

	/**
	 * Comma-joins project URLs, so three projects give u1,u2,u3 with no trailing comma; above ten
	 * projects it returns null and callers leave out the header.
	 */
	private static String getActiveProjects(
			com.ibm.rdm.repository.client.Repository repository) {
		Project[] projects = repository.getJFSRepository().getProjects();
		if (projects.length > 10){
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < projects.length; ){
			sb.append(projects[i].getUrl());
			i++;
			if ( i < projects.length )
				sb.append(",");
		}
		return sb.toString();
	}
	
	/**
	 * Can return null when fetching the link type fails; callers in this class check for that.
	 */
	public static ClientLinkType getGlossaryLinkType(IRequirementsRepository requirementsRepository) {
		// Build the glossary link type
		ClientLinkType linkType = linkTypes.get(requirementsRepository.getUrlString());
		// A cache miss falls back to a server fetch, which yields null on any failure.
		if ( linkType == null ) {
			linkType = createGlossaryLinkType(requirementsRepository);
		}
		return linkType;
	}
	
	/**
	 * Creates a link from the term (source) to the glossary (target) and reports true only when
	 * the server answers 201 Created. A missing link type gives false; an I/O failure is logged,
	 * and the result then rests on the recorded response code.
	 */
	public static boolean addTermToGlossary(IRequirementsRepository requirementsRepository, String glossaryResourceUrl, String termResourceUrl) {
		// Link the term (source) to the glossary (target)
		
		ClientLinkType glossaryLinkType = getGlossaryLinkType(requirementsRepository);
		if ( glossaryLinkType == null )
			return false;
		ClientLink link = new ClientLink();
		link.setLinkTypeUrl(glossaryLinkType.getAbout());
		link.addSourceUrl(termResourceUrl);
		link.addTargetUrl(glossaryResourceUrl);
		
		// Link types may lack the status attribute, so the value is set only when the type
		// declares it, under that attribute's reference URL.
		ClientRRMAttributeType attrType = glossaryLinkType.getAttributeTypes().get(GLOSSARY_ATTRIBUTE_REF);
		
		if ( attrType != null ) {
			link.putAttributeValue(attrType.getAboutRefUrl(), "Approved");
		}
		
		RestMethodObject rmo = new RestMethodObject();
		// Posts in the context of the term's project when one is found; otherwise no resource
		// context is set.
		com.ibm.rdm.repository.client.Project project = ProjectUtil.getInstance().getProject(termResourceUrl);
		if (project != null) {
			rmo.setResourceContext(project.getJFSProject().getUrl());
		}
		try {
			LinkServiceClient.post(requirementsRepository, rmo, link);
		} catch (IOException e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
		}
		if (rmo.getResponseCode() != 201)
			return false;
		return true;
	}

	/**
	 * Removes the association of a Term resource with a Glossary.
	 * @param glossaryResourceUrl The Glossary to remove the Term from.
	 * @param termResourceUrl The Term resource to remove from the Glossary.
	 * @return true if the term/glossary association has been removed, false otherwise.
	 * @throws IOException thrown for unexpected I/O errors.
	 * @throws SAXException thrown when a query or link response cannot be parsed.
	 */	
	public static boolean removeTermFromGlossary(String glossaryResourceUrl, String termResourceUrl) throws IOException, SAXException {
		// Deletes every glossary-type link between the two resources and returns true once a
		// delete has been issued for each, including when none exist. Only a malformed glossary
		// URL returns false; a missing link type surfaces as an IOException from getClientLinks.
		try {
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(new URL(glossaryResourceUrl)).getJFSRepository(); 
			List<ClientLink> links = getClientLinks(repository, glossaryResourceUrl, termResourceUrl);
			
			for ( ClientLink link : links ) {
				RestMethodObject rmo = new RestMethodObject();
				LinkServiceClient.delete(repository, rmo, link);
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
			return false;
		}
		
		return true;
	}

	/**
	 * Finds glossary-type links joining exactly this target and source and loads each as a
	 * ClientLink.
	 */
	private static List<ClientLink> getClientLinks(
			Repository repository, String glossaryResourceUrl,
			String termResourceUrl) throws IOException,
			SAXException {
		ArrayList<ClientLink> links = new ArrayList<ClientLink>();
		ClientLinkType glossaryLinkType = getGlossaryLinkType(repository);
		if ( glossaryLinkType == null )
			throw new IOException("Glossary link type is unavailable"); //$NON-NLS-1$
	
		String query = 
			new StringBuilder("links:hasLinkType=<").
									append(glossaryLinkType.getAbout()).append(">").
									append(" and links:linkTarget=<").append(glossaryResourceUrl).append(">").
									append(" and links:linkSource=<").append(termResourceUrl).append(">").toString();
		
		RestMethodObject rmo = new RestMethodObject();
		// No select list is passed; each row's resource binding is taken as a link URL and fetched
		// with its own GET, all sharing one RestMethodObject.
		QueryResults queryResults = QueryServiceClient.query(query, null, 
															 new String[]{"links=http://www.ibm.com/xmlns/rrm/1.0/"}, 
															 repository, rmo);
		for ( Result result : queryResults.getResults() ) {
			Binding binding = result.getBindingByName("resource");
			ClientLink link = LinkServiceClient.get(binding.getUri(), repository, rmo);
			links.add(link);
		}
		
		return links;
	}

	private static ClientLinkType createGlossaryLinkType(IRequirementsRepository requirementsRepository) {
		try {
			// The path is concatenated directly with no separator added, so the result depends on
			// how the repository URL string ends. Any exception is logged and turned into null.
			return LinkTypeServiceClient.get(requirementsRepository.getUrlString().concat(GLOSSARY_LINK_TYPE_NAME), requirementsRepository, new RestMethodObject());
		} catch (Exception e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
			return null;
		}
	}

	/**
	 * Term lookup that returns fetched resources: it reads only the first page of query results,
	 * normalises each source URI through the resource set's URIConverter, GETs all of them in one
	 * batch and drops 410 replies.
	 */
	public static List<Resource> getGlossaryTermResources(String glossaryUrl, IQueryAppender queryAppender, ResourceSet resourceSet) {
		List<Resource> termResources = new ArrayList<Resource>();
		try {
			List<String> urls = new ArrayList<String>();

			URI uri;
			URI theUri = URI.createURI(glossaryUrl);
			uri = theUri.trimQuery();

			URL url = new URL(uri.toString());

			com.ibm.rdm.repository.client.Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
			ClientLinkType glossaryLinkType = getGlossaryLinkType(repository.getJFSRepository());
			if ( glossaryLinkType == null )
				return termResources;
			String query = 
				queryAppender.appendToQuery(new StringBuilder("links:hasLinkType=<").
													append(glossaryLinkType.getAbout()).append(">").
													append(" and links:linkTarget=<").append(url.toString()).append(">").toString());
			RestMethodObject rmo = new RestMethodObject();
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			
			String activeProjects = getActiveProjects(repository);
			if ( activeProjects != null )
				requestHeaderAttributes.put("net.galbenia.jfs.owning-context", activeProjects);
				
			rmo.setRequestHeaderAttributes(requestHeaderAttributes);
			
			QueryResults queryResults = QueryServiceClient.query(query, 
																new String[]{"links:linkSource"}, 
																new String[]{"links=http://www.ibm.com/xmlns/rrm/1.0/"}, 
																repository.getJFSRepository(), rmo);
			if ( rmo.getResponseCode() != 200 )
				return termResources;
			
			for (Result result : queryResults.getResults()) {
				Binding binding = result.getBindingByName("linkSource");
				String uri1 = binding.getUri();
				// Both the request resources and the later response lookups use this normalised
				// string, so they match.
				uri1 = resourceSet.getURIConverter().normalize(URI.createURI(uri1)).toString();
				urls.add(uri1);
			}
			
			rmo = new RestMethodObject();
			Model requestModel =  RRMMultiRequest.initialiseRRMModel();
			for (String location : urls) {
				Resource multiRequestResource = requestModel.createResource(location, RRMMultiRequest.multiRequestClass);
				multiRequestResource.addProperty(RRMMultiRequest.httpMethod, HTTP.Method.GET.name());
				multiRequestResource.addProperty(RRMMultiRequest.httpHeader, requestModel.createResource().
						addProperty(RRMMultiRequest.httpHeadeName, "Accept").addProperty(RRMMultiRequest.httpHeaderValue, "*"));
			}
		 
			Model responseModel = MultiRequestServiceClient.postMultiRequest(repository.getJFSRepository(), rmo, requestModel);
			
			for (String location : urls) {
				Resource multiResponse = responseModel.getResource(location);
				Statement statement = multiResponse.getProperty(RRMMultiRequest.statusCode);
				if (statement.getInt() != 410) {
					termResources.add(multiResponse);
				}
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryPlugin.getPlugin().getBundle().getSymbolicName(), e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return termResources;
	}
}
