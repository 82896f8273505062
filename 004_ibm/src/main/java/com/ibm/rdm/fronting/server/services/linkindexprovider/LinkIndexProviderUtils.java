/*
 * Reads links and link types from the link index service. getLinksFromLdx queries the index in
 * batches of at most 1000 resource URLs, maps each returned OSLC link type to an internal type and
 * turns each usable link into a ClientLink. queryLdx posts a SPARQL query to the index provider's
 * single-configuration endpoint for the request's global configuration and parses the JSON reply.
 * getSystemLinkTypeForDiscoveredLink builds such a query from source, target and link-type URLs,
 * filtering each one through isSafeIri. It then maps each matching source-target pair to the link
 * type declared owl:sameAs the given type.
 */
package com.ibm.rdm.fronting.server.services.linkindexprovider;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.services.calm.IPublicUriMapper;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkIndexProviderUtils {
	
	private static final Log logger = LogFactory.getLog(LinkIndexProviderUtils.class);
	
	/**
	 * Settings key whose Integer value is the largest number of links the index returns for one
	 * query.
	 */
	private static final String JAF_MAXIMUM_LINKS_RESULTS = "maxLinksResults";
	
	/**
	 * 
	 * @param resourceUrlsArray - The list of all the requirement handles, represented by the resourceUrlsArray
	 * @param resourceTypes - The types of resources for all the participating URIS
	 * @param gc - Global configuration URI for the given handles. 
	 * @throws TeamRepositoryException
	 */
	public static ClientLinkList getLinksFromLdx(String[] resourceUrlsArray, String[] resourceTypes, String gc, RestParams params) throws TeamRepositoryException {
		
		ClientLinkList linksinLQEToReturn = new ClientLinkList();
		
		IPublicUriMapper publicUriMapper = (IPublicUriMapper) ServiceManager.getService(LinkIndexProviderUtils.class, IPublicUriMapper.class);
		// Counts the URLs already sent. The loop ends once this equals the array length, so an
		// empty array makes no query and returns an empty list.
		int itemsProcessed = 0;
		while (itemsProcessed != resourceUrlsArray.length) {
			String[] arrayOfURLsToRequest= null;
			// With more than 1000 left, the next 1000 are copied. After an earlier batch, the
			// remainder is copied. On a first pass with 1000 or fewer, the whole array is sent as
			// is. For 2500 URLs this sends 1000, 1000 and then 500.
			if ((resourceUrlsArray.length - itemsProcessed) > 1000){
				arrayOfURLsToRequest = new String[1000];
				for (int i=0; i<arrayOfURLsToRequest.length; i++, itemsProcessed++){
					arrayOfURLsToRequest[i]= resourceUrlsArray[itemsProcessed];
				}
			}else if (itemsProcessed!=0) {
				arrayOfURLsToRequest = new String[resourceUrlsArray.length - itemsProcessed];
				for (int i=0; i<arrayOfURLsToRequest.length; i++, itemsProcessed++){
					arrayOfURLsToRequest[i]= resourceUrlsArray[itemsProcessed];
				}
			}else {
				arrayOfURLsToRequest = resourceUrlsArray;
				itemsProcessed = resourceUrlsArray.length;
			}
			
			ILinkIndexService linkIndexService = (ILinkIndexService) ServiceManager.getService(LinkIndexProviderUtils.class, ILinkIndexService.class);
			ILinkIndexService.LinkQueryResults queryResults = linkIndexService.queryForLinks(arrayOfURLsToRequest, gc, resourceTypes);
			
			// When a batch returns exactly the configured maximum, the results may have been cut
			// off, so the list is flagged. This check is made for each batch.
			Object maxLinksResultsObject = linkIndexService.getSettings().get(JAF_MAXIMUM_LINKS_RESULTS);
			if (null != maxLinksResultsObject)
			{
				int maxLinksResults = (Integer)maxLinksResultsObject;
				if (queryResults.links.length == maxLinksResults)
					linksinLQEToReturn.setMaxLinksResults(true);
			}
			
			// Front-side URL with a trailing slash, used below to recognise link sources that lie
			// on this server.
			String rdmFrontingSideURL = Config.getInstance().getRDMFrontSideURL()+"/"; //$NON-NLS-1$
			if (null != queryResults && null != queryResults.links && queryResults.links.length > 0){
				for(int i=0; i<queryResults.links.length; i++){

					String targetURL = queryResults.links[i].targetURL;
					String sourceURL = queryResults.links[i].sourceURL;
					String typeURL = queryResults.links[i].linkType;
					String internalLinkType = null;
					boolean isRMLinkType = false;
					if(typeURL != null){
						// The OSLC quality and change management link types map to the
						// ValidatedBy, TrackedBy, ImplementedBy and AffectedBy well-known types,
						// and each collection variant maps like its single form.
						if (typeURL.equalsIgnoreCase("http://open-services.net/ns/qm#validatesRequirement") || typeURL.equalsIgnoreCase("http://open-services.net/ns/qm#validatesRequirementCollection")){ 
							internalLinkType = OSLCLinkType.ValidatedBy.getWellKnownURI();
						} else if (typeURL.equalsIgnoreCase("http://open-services.net/ns/cm#tracksRequirement")){
							internalLinkType = OSLCLinkType.TrackedBy.getWellKnownURI();					
						} else if (typeURL.equalsIgnoreCase("http://open-services.net/ns/cm#implementsRequirement") || typeURL.equalsIgnoreCase("http://galbenia.net/xmlns/prod/jazz/calm/1.0/implementsRequirementCollection")){
							internalLinkType = OSLCLinkType.ImplementedBy.getWellKnownURI();						
						} else if (typeURL.equalsIgnoreCase("http://open-services.net/ns/cm#affectsRequirement")){
							internalLinkType = OSLCLinkType.AffectedBy.getWellKnownURI();		
						} else {
							// Any other non-null type is kept unchanged as an RM link type and
							// marked, so that links whose source is on this server can be dropped
							// below.
							logger.debug("RM link type");
							//For RM LINK Types, we don't need a mapping.
							internalLinkType = typeURL;
							isRMLinkType = true;
						}
					}
					// A null link type leaves internalLinkType null, so such links are only logged
					// and produce no ClientLink.
					if (internalLinkType == null){
						logger.debug("Internal Link Type not found");
					} else {

						String realInternalLinkType = null;
						// Resolves the well-known or RM type to the link type URL used for these
						// request params. A link whose type cannot be resolved is dropped.
						realInternalLinkType = LinkServiceUtil.getLinkTypeUrl(params, internalLinkType); 

						if (realInternalLinkType == null){
							logger.debug("Can not determine the internal link type for "+ internalLinkType);
						} else {
							ClientLink clientLink = new ClientLink();
							clientLink.setAbout("");
							// Skip RM link types whose source lies on this RM server.
							if (isRMLinkType && (sourceURL.startsWith(rdmFrontingSideURL))) {
								continue;
							}
							// The target becomes its current URI when the legacy correlator knows
							// it; otherwise the URL is kept as the index returned it.
							clientLink.addTargetUrl( publicUriMapper.getCurrentFromLegacyUriCorrelator().
									get( targetURL ).or(targetURL));
							clientLink.addSourceUrl(sourceURL);
							clientLink.setLinkTypeUrl(realInternalLinkType);
							clientLink.setLinkTypeWellKnownUrl(internalLinkType);
							// The label is the source URL, and the creation time is the moment
							// this method runs.
							clientLink.setLabel(sourceURL);
							clientLink.setCreated(DateFormatUtil.getNowAsUTCDate());
							linksinLQEToReturn.add(clientLink);	  
						}
					}
				}
			}
		}
		return linksinLQEToReturn;
	}
	
	/**
	 * query performs a SPARQL query against LDX
	 * @throws TeamRepositoryException
	 * @throws IOException
	 */
	public static JSONObject queryLdx(String query, RestParams params)
			throws TeamRepositoryException, IOException {
		InputStream s = null;
		JSONObject jsonResponse = null;

		// Without request params or a global configuration, no request is made and null is
		// returned. Null is also returned when the index reports no provider URI.
		if (params != null && params.getGlobalConfigurationUri() != null) {

			// The configuration URI is URL-encoded twice before it goes into the path, so a slash
			// becomes %2F and then %252F.
			String gcEncoded = URLEncoder
					.encode(URLEncoder.encode(
							params.getGlobalConfigurationUri(), "UTF-8"),
							"UTF-8");

			ILinkIndexService linkIndexService = (ILinkIndexService) ServiceManager
					.getService(LinkIndexProviderUtils.class,
							ILinkIndexService.class);

			URI ldxURI = linkIndexService.getLinkIndexProviderUri();
			if (ldxURI != null) {

				StringBuilder str = new StringBuilder();

				// The query travels as a form-encoded body: query= followed by the URL-encoded
				// SPARQL text.
				str.append("query=");
				str.append(URLEncoder.encode(query, "UTF-8"));

				// The copied params clear the configuration and global configuration, so the
				// configuration is given only by the path segment. The POST carries a GET method
				// override and asks for SPARQL JSON results.
				RestParams p = params.init(new RestParams());
				p.setURI(ldxURI.toString() + "/sparql-single-config/" + gcEncoded);
				p.setAccept("application/sparql-results+json");
				p.setConfigurationUri(null);
				p.setGlobalConfigurationUri(null);
				p.setPreauthorizedUser();
				p.setStream(StreamUtil.stringToUTFByteStream(str
						.toString()));
				p.setContentType("application/x-www-form-urlencoded");
				p.setMethodOverride("GET"); //$NON-NLS-1$
				s = (InputStream) IRestClient.POST.create(p).execute()
						.getAdapter(InputStream.class);

				// The stream is closed whether or not parsing succeeds.
				try {
					jsonResponse = JSONObject.parse(new InputStreamReader(s,
							CharSet.Utf8.getJavaCanonicalForm()));
				} finally {
					s.close();
				}

			}
		}

		return jsonResponse;
	}
	
	/**
	 * Given a list of Source Artifact urls, a list of Target Artifact urls and list of Link Type Rdf uris,
	 * returns mapping between sourceArtifactUrl, targetArtifactUrl and most specific link type.
	 * Link Type Rdf uris can also be OSLC Link Type.
	 * @param linkTypeRdfUri the link type RDF URIs, OSLC link types among them
	 * @return mapping from the concatenated {link type RDF URI, source artifact url, target artifact url} to the most specific link type
	 */
	public static Map<String,String> getSystemLinkTypeForDiscoveredLink(List<String> sourceArtifactUrl, List<String> targetArtifactUrl, List<String> linkTypeRdfUri, RestParams params){
		
		Map<String,String> linkTypeMap=new HashMap<String, String>();
		
		// An empty input list of any of the three kinds yields an empty map without a query.
		if (sourceArtifactUrl.isEmpty() || linkTypeRdfUri.isEmpty() || targetArtifactUrl.isEmpty()){
			return linkTypeMap;
		}

		// Collecting the link types in a set removes duplicates before they enter the query.
		Set<String> setOfLinkTypes= new HashSet<String>();
		setOfLinkTypes.addAll(linkTypeRdfUri);
		
		List<String> oslcLinks = OSLCLinkType.getAllOSLCLinkTypesValues();

		StringBuilder query = new StringBuilder();

		query.append("prefix owl: <http://www.w3.org/2002/07/owl#> \n");
		query.append("SELECT DISTINCT ?typeUri ?sourceuri ?ltarget ?sameas \n");
		query.append("WHERE { \n");
		// Each VALUES block lists IRIs in angle brackets, and values rejected by isSafeIri are
		// left out. If a block ends up empty, the query matches no rows.
		query.append("\tVALUES ?sourceuri { \n");
		for(String source : sourceArtifactUrl){
			if (!isSafeIri(source)){
				continue;
			}
			query.append(" <"+source+">");
		}
		query.append("\n\t\t\t\t\t\t} \n");
		query.append("\tVALUES ?ltarget { \n");
		for(String target : targetArtifactUrl){
			if (!isSafeIri(target)){
				continue;
			}
			query.append(" <"+target+">");
		}
		query.append("\n\t\t\t\t\t\t} \n");
		query.append("\tVALUES ?sameas { \n");
		for(String sameAs: setOfLinkTypes){
			// OSLC link types are left out of the sameAs values, so they never appear in the
			// returned keys.
			if (oslcLinks.contains(sameAs)){
				/*skip oslc links;
				 * link type Rdf Uris can be either OSLC link or RM specific link 
				 * */
				continue;
			}
			if (!isSafeIri(sameAs)){
				continue;
			}
			query.append(" <"+sameAs+">");
		}
		query.append("\n\t\t\t\t\t} \n");
		// Matches each property ?typeUri declared owl:sameAs a listed link type and used between a
		// listed source and a listed target.
		query.append("\t?typeUri owl:sameAs ?sameas . \n");
		query.append("    ?sourceuri ?typeUri ?ltarget . \n");
		query.append("} ");
		
		JSONObject jsonResponse=null;
		// Query failures are only logged. The response stays null and the returned map is empty.
		try {
			jsonResponse=LinkIndexProviderUtils.queryLdx(query.toString(), params);
		} catch (TeamRepositoryException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		
		// Walks the SPARQL JSON layout results.bindings and reads the value field of each
		// variable.
		if (jsonResponse!=null){
			JSONObject resultsObject = (JSONObject)jsonResponse.get("results");
			if (resultsObject!=null){
				JSONArray bindings = (JSONArray)resultsObject.get("bindings");
				if (bindings!=null){
					Iterator iterator = bindings.iterator();
					while (iterator.hasNext()){
						String typeUriValue=null;
						String sourceUriValue=null;
						String ltargetValue=null;
						String sameAsValue=null;
						JSONObject res = (JSONObject)iterator.next();
						JSONObject fieldObject = (JSONObject)res.get("typeUri");
						if (fieldObject!=null){
							typeUriValue=(String) fieldObject.get("value");
						}
						fieldObject = (JSONObject)res.get("sourceuri");
						if (fieldObject!=null){
							sourceUriValue=(String) fieldObject.get("value");
						}
						fieldObject = (JSONObject)res.get("ltarget");
						if (fieldObject!=null){
							ltargetValue=(String) fieldObject.get("value");
						}
						fieldObject = (JSONObject)res.get("sameas");
						if (fieldObject!=null){
							sameAsValue=(String) fieldObject.get("value");
						}
						// Rows missing any of the four variables are skipped. The key joins
						// sameAs, source and target with no separator, so lookups must build it
						// the same way. A later row with the same key replaces the earlier type.
						if(typeUriValue!=null && sourceUriValue!=null && ltargetValue!=null && sameAsValue!=null){
							String key=sameAsValue+sourceUriValue+ltargetValue;
							linkTypeMap.put(key, typeUriValue);
						}

					}
				}
			}
		}
		
		return linkTypeMap;
		
	}

	/**
	 * Checks that a value can be placed inside a SPARQL IRI reference without altering the query.
	 */
	private static boolean isSafeIri(String iri){
		// Rejects null, any character at or below space (control characters and space) and any of
		// < > " { } | ^ ` or backslash. A value holding a space or '>' is therefore rejected and
		// cannot close its angle brackets early.
		if (iri == null){
			return false;
		}
		for (int i=0; i<iri.length(); i++){
			char c = iri.charAt(i);
			if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0){
				return false;
			}
		}
		return true;
	}

}
