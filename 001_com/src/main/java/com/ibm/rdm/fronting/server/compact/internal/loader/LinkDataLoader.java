/*
 * Builds the link details shown for one resource: it fetches the resource's links, groups them by
 * a direction-aware link label, can attach link validity statuses, and turns each group into a
 * summary with a capped list of linked resources. load clears the project context on a copy of the
 * params and then calls getLinkSummaries. That method may substitute the default global
 * configuration marker, then calls getLinks, groupLinksByLabel, getValidityStatusMap and
 * getLinkList in that order. getLinkList resolves linked URIs through chunked view queries and
 * loadFromSolution, adds URIs the query did not return as external entries, and sorts the result
 * by id. The info field, fixed at construction, is the resource whose links are loaded.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.services.JSONUtils;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.info.ExternalCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkList;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkSummary;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkTypeInfo;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.validity.DefaultValidityProfile;
import com.ibm.rdm.fronting.server.services.validity.IValidityService;
import com.ibm.rdm.fronting.server.services.validity.Validity;
import com.ibm.rdm.fronting.server.services.validity.ValidityParams;
import com.ibm.rdm.fronting.server.services.validity.isrs.ValidityReadRequest;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.osgi.util.NLS;

public class LinkDataLoader extends DataLoader<LinkDetails> {

    /**
     * Cap on the number of linked resources listed under one label, counted across both the
     * view-query loop and the leftover-URI loop in getLinkList. LinkList.setCount still reports
     * every link in the group.
     */
    public static final int MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE = 15;

    /**
    * Number of resources requested per view query.
    */
    private static final int CHUNK_SIZE = 50;

    /**
     * Sorts compact infos by id, falling back to the URI and then to the string form of
     * Long.MAX_VALUE. When the id is missing but the fallback is numeric, the entry therefore
     * sorts after the real numeric ids.
     */
    class LinkComparator implements Comparator<ICompactResourceInfo> {

    	@Override
    	public int compare(ICompactResourceInfo resource1,
    			ICompactResourceInfo resource2) {

    		try {

    			String id1 = resource1.getId();
    			if (id1 == null) {
    				id1 = resource1.getUri();
    			}
    			if (id1 == null) {
    				id1 = String.valueOf(Long.MAX_VALUE);
    			}
    			String id2 = resource2.getId();
    			if (id2 == null) {
    				id2 = resource2.getUri();
    			}
    			if (id2 == null) {
    				id2 = String.valueOf(Long.MAX_VALUE);
    			}

    			// If both ids are numeric, compare with respect to the numeric value
    			//  rather than by lexicographic ordering
    			try {
    				// Both ids must parse for a numeric comparison. For example, "12" and "3" give
    				// 3 before 12, where string order would put "12" first. If only one of them
    				// parses, string order is used, so "9" comes before "A-1".
    				Long idL1 = Long.parseLong(id1);
    				Long idL2 = Long.parseLong(id2);
    				return idL1.compareTo(idL2);
    			} catch (NumberFormatException e) {
    				// one of the ids is not numeric - fall back to lexicographic order
    				return id1.compareTo(id2);
    			}
    		} catch (Exception e) {
    			// compare cannot throw checked exceptions, so anything raised while reading ids is
    			// rethrown unchecked and aborts the Collections.sort call in getLinkList.
    			throw new RuntimeException(e);
    		}
    	}
    }

    /**
     * Each call creates a new loader bound to the given resource. Nothing is cached between calls.
     */
    public static LinkDataLoader getInstance(ICompactResourceInfo forResource) {
    	return new LinkDataLoader(forResource);
    }

    /**
     * The resource whose links are loaded. Local variables named info in getLinkList and
     * loadFromSolution shadow it, which is why loadFromSolution reads it as this.info.
     */
    private final ICompactResourceInfo info;

    private LinkDataLoader(ICompactResourceInfo forResource) {
    	this.info = forResource;
    }

    @Override
    public LinkDetails load(CompactParams context) {
        // Timing is ended just before returning, so a run that throws is not recorded.
        PerfLog perfLog = PerfLog.getInstanceForLogger(perfLoggerDL, "LinkDL.load", true, false);
        String resourceURI = info.getUri();
        // If this is a view resource, convert it to the corresponding (non-view) resource
        resourceURI = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceURI).toString();

        // Passed down to getLinks, which marks it unauthenticated when the link query is refused.
        LinkDetails linkDetails = new LinkDetails();
        
        // Set the project context to null
        CompactParams newCP = (CompactParams) context.copy(new CompactParams());
        // The project context is cleared on a copy, so the caller's params are left alone.
        // loadFromSolution compares a linked resource's project with this resource's project instead.
        newCP.setProjectContext(null);
        
        // A null project context on newCP means loadFromSolution decides per linked resource
        // whether a project's default configuration is needed.
        linkDetails.setLinkSummaries(getLinkSummaries(newCP, resourceURI, linkDetails));
        perfLog.endTiming();
        return linkDetails;
    }

    /**
     * Produces one LinkSummary per distinct label. Validity statuses are written onto the shared
     * ClientLink objects before getLinkList reads them.
     */
    private List<LinkSummary> getLinkSummaries(CompactParams context, String resourceURI, LinkDetails linkDetails) {
        
        // Projects without configuration management use the default global configuration
        if (context.getGlobalConfigurationUri() == null) {
            // The project is looked up only when the caller gave no global configuration. Projects
            // with configuration management keep the unchanged params.
            String projectContext = Activator.getInstance().getService(IProjectAreaService.class).getProjectForResource(resourceURI, context.init(new RestParams()));

            if (projectContext != null && !ProjectAreaService.isCMEnabled(projectContext)) {
                CompactParams params = (CompactParams) context.copy(new CompactParams());

                // Set on a copy only. Later, getLinkList skips adding an oslc_config.context for
                // this marker value, and loadFromSolution treats it like a missing global
                // configuration.
                params.setGlobalConfigurationUri("http://DEFAULT.GC");
                context = params;
            }
        }

        List<ClientLink> links = getLinks(context, resourceURI, linkDetails);
        // getLinks returns null only after an UnauthorizedException, which has already set
        // linkDetails unauthenticated. The caller then gets an empty summary list.
        if (links == null) {
        	return new ArrayList<LinkSummary>();
        }
    	// Grouping keeps references to the same ClientLink objects, so statuses set in the loop
    	// below are still visible through the groups.
    	Map<String, List<ClientLink>> linksByLabel = groupLinksByLabel(context, resourceURI, links);
        // The map is empty when validity is disabled in config or in the validity service, and the
        // status loop is then skipped.
        Map<String, String> validityStatusMap = getValidityStatusMap(context, resourceURI, links);
        
        if (validityStatusMap.size() > 0) {
        	for (ClientLink link: links) {
        		// Links with an about URI are matched by that URI, which getValidityStatusMap sent
        		// as linkUri.
        		if (!Strings.isNullOrEmpty(link.getAbout()) && validityStatusMap.containsKey(link.getAbout())) {
        			String status = validityStatusMap.get(link.getAbout()); 
        			if (status != null) {
        				// The status text must be an integer string; any other text makes
        				// Integer.parseInt throw NumberFormatException.
        				link.setValidityStatus(Integer.parseInt(status));
        			}
        		}
        		
        		// handle oslc links (links without about)
        		if(Strings.isNullOrEmpty(link.getAbout()) && !Strings.isNullOrEmpty(link.getLinkTypeWellKnownUrl())  && DefaultValidityProfile.VALID_REMOTE_TYPES.contains(link.getLinkTypeWellKnownUrl())) {
        			String OslclinkUri = null;
        			// This key must match the linkUri built for the request in
        			// getValidityStatusMap. There source and target are swapped for ValidatedBy
        			// links, and the type and source URL come first, so the key follows that same
        			// order. get(0) assumes both URL lists are non-empty.
        			if (OSLCLinkType.ValidatedBy.getWellKnownURI().equals(link.getLinkTypeWellKnownUrl())) {
        				// Example: a ValidatedBy link of type T with source Y and target X gives
        				// the key "T_X_Y". getValidityStatusMap swapped the lists, so it sent
        				// sourceUrl X and targetUrl Y under the same linkType_source_target
        				// pattern.
        				OslclinkUri = link.getLinkTypeWellKnownUrl() +
        						"_" + link.getTargetURLs().get(0) + "_" + link.getSourceURLs().get(0);
        			} else {
        				OslclinkUri = link.getLinkTypeWellKnownUrl() +
        						"_" + link.getSourceURLs().get(0) + "_" + link.getTargetURLs().get(0);
        			}
        			// Only a non-empty status is applied, so a remote link with no answer keeps
        			// its existing status.
        			if (!Strings.isNullOrEmpty(OslclinkUri) && !Strings.isNullOrEmpty(validityStatusMap.get(OslclinkUri)) && validityStatusMap.containsKey(OslclinkUri)) {
        				link.setValidityStatus(Integer.parseInt(validityStatusMap.get(OslclinkUri)));
        			}
        		}
        	}
        }
        
        List<LinkSummary> summaries = new ArrayList<LinkSummary>();
    	// HashMap iteration decides the summary order, not the labels themselves. A null label
    	// from getLinkLabel is a valid HashMap key and still yields a summary.
    	for (String label : linksByLabel.keySet()) {
    		List<ClientLink> linksForType = linksByLabel.get(label);
    		summaries.add(getLinkSummary(context, resourceURI, label, linksForType));
    	}
    	return summaries;
    }

    @SuppressWarnings("rawtypes")
	private Map<String, String> getValidityStatusMap(CompactParams context, String resourceURI, List<ClientLink> links) {
    	Map<String, String> res_map = new HashMap<String, String>();
    	// The config service is fetched on every call. With link validity disabled, the method
    	// falls through to the empty map at the end.
    	IConfig config = (IConfig)ServiceManager.getService(LinkDataLoader.this, IConfig.class);
    	if(config.isLinkValidityEnabled()) {
    		
    	ValidityParams vp = context.init(new ValidityParams());
    	// The read-config response must contain a Boolean isEnabled; a missing value fails on the
    	// cast or unboxing.
    	IServiceResponse resp = IValidityService.READ_CONFIG.execute(vp);
    	JSONObject validityConfig = (JSONObject) resp.getAdapter(JSONObject.class);
    	boolean isEnabled   = ((Boolean)validityConfig.get("isEnabled")).booleanValue();
    	if (!isEnabled) {
    		return res_map;
    	}
    	
    	List<IServiceRequest> requests = Lists.newArrayList();
    	JSONArray reqArr = new JSONArray();
    	JSONArray resArr = new JSONArray();
    	for (ClientLink link: links) {
    		JSONObject reqObj = new JSONObject();
    		String sourceUrl = "";
    		String targetUrl = "";
    		// The well-known type URL is preferred over the plain type URL, both for the request
    		// and for the synthetic key.
    		String linkType = null;
    		
    		List<String> targetURLs = link.getTargetURLs();
    		List<String> sourceURLs = link.getSourceURLs();
    		
    		String getWellKnownLinkType = link.getLinkTypeWellKnownUrl();
    		if(getWellKnownLinkType == null) {
    			linkType = link.getLinkTypeUrl();
    		} else {
    			linkType = getWellKnownLinkType;
    		}
    		
    		String sameAs = link.getLinkTypeSameAsUrl();
    		// For ValidatedBy, the source and target lists are swapped, so the validity request
    		// and its key use the reversed direction.
    		if (OSLCLinkType.ValidatedBy.getWellKnownURI().equals(linkType)) {
    			List<String> temp = targetURLs;
    			targetURLs = sourceURLs;
    			sourceURLs = temp;
    		}
    		
    		// An empty URL list leaves that side as the empty string, both in the request and in
    		// any synthetic key.
    		if (targetURLs.size() >= 1) {
    			targetUrl = targetURLs.get(0);
    		}
    		if (sourceURLs.size() >= 1) {
    			sourceUrl = sourceURLs.get(0);
    		}

    		
    		// When the link has no type URL at all, reqObj stays empty but is still added and
    		// still becomes an IS_VALID request.
    		if (link != null  && linkType != null) {
    			// A sameAs type URL, when present, replaces the type sent to the validity service.
    			// The synthetic key below still uses linkType.
    			reqObj.put("linkType", sameAs != null ? sameAs : linkType);
    			   		
        		// handle oslc links (links without about)
    			if(Strings.isNullOrEmpty(link.getAbout()) && DefaultValidityProfile.VALID_REMOTE_TYPES.contains(linkType)) {
    				String OslclinkUri = null;
	    			OslclinkUri = linkType + 
	    					"_" + sourceUrl + "_" + targetUrl;
    				reqObj.put("linkUri", OslclinkUri);
    			} else {
    				reqObj.put("linkUri", link.getAbout());
    			}
    			reqObj.put("srcConcept",  sourceUrl);
    			reqObj.put("targetConcept",  targetUrl);
    		} 
    		reqArr.add(reqObj);
    	}
    	
    	// Each request object becomes one IS_VALID request with fresh params initialized from the
    	// context, so requests never share parameter state.
    	for (int i = 0; i < reqArr.size(); i++) {
    		JSONObject obj = (JSONObject)reqArr.get(i);
    		ValidityParams params = new ValidityParams();
    		context.init(params);
    		params
    		.setTargetConcept(JSONUtils.getJSONString(obj, "targetConcept"))
    		.setSourceConcept(JSONUtils.getJSONString(obj, "srcConcept"))
    		.setLinkType(JSONUtils.getJSONString(obj, "linkType"))
    		.setLinkUri(JSONUtils.getJSONString(obj, Validity.PARAMS.LINK_URI));
    		requests.add(IValidityService.IS_VALID.create(params));
    		
    	}
    	
    	// All checks run as one bulk call. The answers are matched back by linkUri below, not by
    	// position.
    	List<IServiceExchange> exchanges = CoreServices.bulk(context.init(new CoreParams()), requests);
    	for (IServiceExchange exchange : exchanges) {
    			try {
    				IServiceResponse response = exchange.getResponse();
    				JSONObject obj = (JSONObject) response.getAdapter(JSONObject.class);
    				resArr.add(obj);
    			}
    			catch(NotFoundException e)
    			{
    				// A NotFoundException is turned into a response object built from the
    				// request's own params, carrying the error message. Any other exception from
    				// getResponse propagates out of load.
    				JSONObject obj = ValidityReadRequest.buildResponseObject((ValidityParams)exchange.getRequest().getParameters());
    				obj.put("error", e.getLocalizedMessage());
    				resArr.add(obj);
    			}
    	}
    	
    	// Entries are keyed by the linkUri that the response echoes back. When two links share a
    	// key, the last response's status wins.
    	for (int i = 0; i < resArr.size(); i++) {
    		JSONObject obj = (JSONObject)resArr.get(i);
    		res_map.put(JSONUtils.getJSONString(obj, Validity.PARAMS.LINK_URI), JSONUtils.getJSONString(obj, "status"));
    	}
    	return res_map;
    	}
    	return res_map;
    }
    
    /**
     * Links for which loadAttributeType returns null are left out of every group and so appear in
     * no summary. Every list in the map holds at least one link.
     */
    private Map<String, List<ClientLink>> groupLinksByLabel(CompactParams context, String resourceURI, List<ClientLink> links) {
    	Map<String, List<ClientLink>> map = new HashMap<String, List<ClientLink>>();
    	for (ClientLink link : links) {
    		String linkType = link.getLinkTypeUrl();
    		BaseType baseType = loadAttributeType(context, linkType);
    		if (baseType != null) {
    			String label = getLinkLabel(resourceURI, link, baseType);
    			List<ClientLink> linksByLabel = map.get(label);
        		if (linksByLabel == null) {
        			linksByLabel = new ArrayList<ClientLink>();
        			map.put(label, linksByLabel);
        		}
        		linksByLabel.add(link);
    		}
    	}
    	return map;
    }

    private LinkSummary getLinkSummary(CompactParams context, String resourceURI, String label, List<ClientLink> links) {
    	LinkSummary summary = new LinkSummary();
        summary.setLinkLabel(label);
    	// The first link stands for the whole group's type. get(0) is safe because
    	// groupLinksByLabel only creates a list when it adds a link.
    	summary.setLinkType(links.get(0).getLinkTypeUrl());
    	// The icon is chosen from the label text, not from the link type URL.
    	summary.setIconUrl(LinkTypeInfo.getLinkTypeIcon(label));
    	LinkList linkList = getLinkList(context, resourceURI, links);
        summary.setLinkList(linkList);
    	return summary;
    }

    private LinkList getLinkList(CompactParams context, String resourceURI, List<ClientLink> links) {
        int count = 0;
        List<ICompactResourceInfo> infos = new ArrayList<ICompactResourceInfo>();

        // Maps each URI at the far end of a link to its link. A URI reached by several links keeps
        // the last one. Hashtable rejects null keys, so a null URL in a link's lists throws
        // NullPointerException.
        Map<String, ClientLink> allLinksMap = new Hashtable<String, ClientLink>();
        List<String> allLinks = new ArrayList<String>();
        for (ClientLink link : links) {
            List<String> sources = link.getSourceURLs();
            List<String> targets = link.getTargetURLs();
            // A link whose source and target lists both contain the resource contributes both
            // sides, which can list the resource itself.
            if (sources.contains(resourceURI)) {
                allLinks.addAll(targets);
                for (String target : targets) {
                    allLinksMap.put(target, link);
                }
            }
            if (targets.contains(resourceURI)) {
                allLinks.addAll(sources);
                for (String source : sources) {
                    allLinksMap.put(source, link);
                }
            }
        }

        // query in chunks of CHUNK_SIZE until we have more than MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE
        //   resources or we have queried all of the resources in allLinks, so that the view query
        //   is not called more times than necessary.
        int linksListSize = allLinks.size();
        ViewQueryResults results = ViewQueryResults.emptyResults();
        // The loop stops once more than 15 results are collected or every URI has been queried.
        // Example: with 120 URIs, if the first chunk of 50 returns 20 solutions, no more queries
        // run. If it returns 10, the chunk covering indexes 50 to 99 is queried next.
        for (int i = 0 ; i < linksListSize && results.length() <= MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE ; i += CHUNK_SIZE) {
            // subList is a view of allLinks, so allLinks must not be modified while the chunk is
            // in use.
            List<String> linksChunk = allLinks.subList(i, Math.min(i + CHUNK_SIZE, linksListSize));
            // The requested properties must match the binding names that loadFromSolution reads
            // back from each solution.
            ViewQueryResults chunkResults = DataLoader.executeViewQueryForMultipleCompactResources(context, linksChunk,
                    DCTerms.title.getURI(),
                    DCTerms.identifier.getURI(),
                    RRMModules.module.getURI() + ">.<" + DCTerms.title.getURI(),
                    RRMType.WellKnownTypes.ArtifactFormat.getNamespace());
            results.append(chunkResults);
        }

        IProjectTypeSystemProvider projectTypeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        Iterator<ViewQuerySolution> iterator = results.iterator();
        // count carries over into the leftover-URI loop, so both loops together add at most 15
        // infos.
        for ( ; iterator.hasNext() && count < MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE ; count++) {
        	ViewQuerySolution solution = iterator.next();
            LinkCompactInfo info = loadFromSolution(solution, context);
            // A missing id or title appears as "null" in the tooltip text.
            String toolTip = info.getId() + ": " + info.getTitle();
            if (info.getModule() != null) {
            	String inModule = NLS.bind(RRSNLS.getNLS(Messages.class).LinkDataLoader_InModule, new String[] { info.getModule() });
            	toolTip += " (" + inModule + ")";
            }
            info.setToolTip(StringEscapeUtils.unescapeHtml4(toolTip));
            infos.add(info);

            // Copy the validity status of the matching link, if any
	    	URIUtil.ParsedURI resourceUri = URIUtil.parse(info.getUri());
	    	// The base URI drops the configuration and componentURI parameters added in
	    	// loadFromSolution, so it matches the raw URI stored in allLinksMap.
	    	ClientLink thisLink = allLinksMap.get(resourceUri.getBaseUri().toString());

	    	if (thisLink != null && thisLink.getValidityStatus() != null) {
	        	info.setValidityStatus(thisLink.getValidityStatus());
	    	}

            // Removing resolved URIs leaves in the map only those the view query did not return.
            // The next loop handles them as external resources.
            allLinksMap.remove(resourceUri.getBaseUri().toString());
        }

        // Handle the remaining non-RM URIs too, if necessary
        String globalConfiguration = context.getGlobalConfigurationUri();
        // Hashtable key order is unspecified, so when fewer than 15 slots remain, which leftover
        // URIs are shown is not determined by link order.
        for (String linkUri : allLinksMap.keySet()) {
        	if (count < MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE) {
	        	ClientLink link = allLinksMap.get(linkUri);
	        	if (link != null) {
	        		String linkType = link.getLinkTypeUrl();

	        		//use resource context to set appropriate type system
	        		String typeSystemContext = null;
	        		// A component project URI is reduced to its slug before being turned into an
	        		// RM components URL. Other contexts are used as the slug directly. A null
	        		// context is passed on as null.
	        		if (link.getResourceContext() != null) {
	        			String componentSlug = link.getResourceContext(); //will be rm project uri OR component uri
	        			if (ComponentProjectUris.isComponentProjectUri(link.getResourceContext()))
	        			{
	        				componentSlug = ComponentProjectUris.componentSlugFrom(link.getResourceContext());
	        			}
	        			typeSystemContext = RRCConstants.Service.RmComponents.getFrontingUrl(componentSlug);
	        		}
	        		else {
	        			typeSystemContext = link.getResourceContext();
	        		}

					// The type system is chosen by the link's own resource context and the
					// caller's configuration URI. It decides whether the link type is an OSLC
					// type.
					IProjectTypeSystem projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(
													typeSystemContext,
													context.getConfigurationUri());

	        		OSLCLinkType oslcLinkType = projectTypeSystem.getOSLCLinkType(linkType);
	        		boolean oslc = (oslcLinkType != null);
	        		if (oslc) {
	        			ExternalCompactInfo info = new ExternalCompactInfo();
	        			URIUtil.ParsedURI linkURI = URIUtil.parse(linkUri);
	            		// The default global configuration marker and a missing configuration are
	            		// both left off the URI. Only a real global configuration is appended as
	            		// oslc_config.context.
	            		if (globalConfiguration != null && !globalConfiguration.equals("http://DEFAULT.GC")) {
	                    	// Add the oslc_config.context
	            			linkURI = linkURI.addParam("oslc_config.context", globalConfiguration);
	                        linkUri = linkURI.toString();
	            		}
	            		if (link.getValidityStatus() != null) {
	                    	info.setValidityStatus(link.getValidityStatus());
	            		}

	            		info.initialize(true, false, linkUri, null, null, null, context, null);
	        			info.setLinkLabel(StringEscapeUtils.unescapeHtml4(link.getLabel()));
	        			infos.add(info);
	        			count++;
	        			continue;
	        		}

		        	// Non-OSLC leftovers get neither a configuration parameter nor a validity
		        	// status, only the unescaped link label.
		        	ExternalCompactInfo info = new ExternalCompactInfo();
		        	info.initialize(true, false, linkUri, null, null, null, context, null);
		    		info.setLinkLabel(StringEscapeUtils.unescapeHtml4(link.getLabel()));
		        	infos.add(info);
		        	count++;
	        	}
        	}
        }

        // Sorting happens after the cap, so which resources are kept depends on query and map
        // order, not on their ids.
        Collections.sort(infos, new LinkComparator());

        LinkList linkList = new LinkList();
        // The count is the number of ClientLinks in the group, which can exceed the number of
        // entries listed.
        linkList.setCount(links.size());
        linkList.setLinks(infos);
        return linkList;
    }

    /**
     * Builds a LinkCompactInfo from one view-query solution. It adds configuration and component
     * parameters to the resource URI so the link opens in the right configuration, then reads id,
     * title, module title and artifact format from the solution.
     */
    private LinkCompactInfo loadFromSolution(ViewQuerySolution solution, CompactParams context) {
    	LinkCompactInfo info = new LinkCompactInfo();
        
        String resourceUri = solution.getObjectUrl();
    	URIUtil.ParsedURI resourceURI = URIUtil.parse(resourceUri);
		String globalConfiguration = context.getGlobalConfigurationUri();
        // This branch runs with no global configuration or with the default marker. It starts from
        // the context's configuration URI and may replace it with another project's default
        // configuration.
        if (globalConfiguration == null || "http://DEFAULT.GC".equals(globalConfiguration)) {
        	String retrievedDefaultConfiguration = context.getConfigurationUri();
        	String componentURI = null;
        	boolean cmEnabled = false;
        	// The resource context binding supplies the component URI and identifies the linked
        	// resource's project.
        	Binding resourceContext = solution.get("R1_resourceContext");
            if (resourceContext != null && resourceContext.getUri() != null) {
            	componentURI = resourceContext.getUri();
            	
            	String linkedResContext = resourceContext.getUri();
            	// Component project URIs are mapped to their project area before being compared
            	// with the loaded resource's project.
            	if (ComponentProjectUris.isComponentProjectUri(linkedResContext))
            	{
            		 linkedResContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(linkedResContext);
            	}
            	
    			// The default configuration is only looked up when the linked resource sits in a
    			// different project from the resource whose links these are.
    			if (linkedResContext != null && !linkedResContext.equals(this.info.getProject())) {
        			// Only resources in another project are checked. If that project has
        			// configuration management, the context configuration is kept and is sent as
        			// oslc_config.context. If it does not, that project's default configuration is
        			// fetched.
        			cmEnabled = ProjectAreaService.isCMEnabled(linkedResContext);
        			if (!cmEnabled) {
		            	RestParams params = new RestParams().setProjectContext(resourceContext.getUri());
		            	IDefaultConfigurationService defConService = Activator.getInstance().getService(IDefaultConfigurationService.class);
		    			retrievedDefaultConfiguration = defConService.getDefaultProjectConfiguration(params);
        			}
    			}
            }

        	// Example: a resource in the same project keeps cmEnabled false, so the context
        	// configuration is added as vvc.configuration. A resource in a CM-disabled project
        	// with default configuration D gets vvc.configuration=D. A null configuration adds
        	// nothing.
        	if (retrievedDefaultConfiguration != null) {
                resourceURI = resourceURI.addParam(cmEnabled ? "oslc_config.context" : "vvc.configuration" , retrievedDefaultConfiguration);
        	} 
            if (componentURI != null) {
            	resourceURI = resourceURI.addParam( "componentURI", componentURI);
            }
        	
            resourceUri = resourceURI.toString();

        } else {
	        // Add the oslc_config.context
        	resourceURI = resourceURI.addParam("oslc_config.context", globalConfiguration);
        	// With a real global configuration, it is always added, and the component URI is
        	// appended whenever the binding has one.
        	Binding resourceContext = solution.get("R1_resourceContext"); // also add the component uri
            if (resourceContext != null && resourceContext.getUri() != null) {
            	 resourceURI = resourceURI.addParam( "componentURI" , resourceContext.getUri());
            }
            resourceUri = resourceURI.toString();
        }

        // Binding names follow the pattern R1.<predicate> requested in getLinkList. A missing
        // binding leaves that field null.
        Binding bId = solution.get("R1.<" + DCTerms.identifier.getURI() + ">");
        String id = bId == null ? null : bId.getLiteral().getContent();

        Binding bTitle = solution.get("R1.<" + DCTerms.title.getURI() + ">");
        String title = bTitle == null ? null : bTitle.getLiteral().getContent();

        Binding bModuleTitle = solution.get("R1.<" + RRMModules.module.getURI() + ">.<" + DCTerms.title.getURI() + ">");
        String moduleTitle = bModuleTitle == null ? null : bModuleTitle.getLiteral().getContent();

        Binding bArtifactFormat = solution.get("R1.<" + RRMType.WellKnownTypes.ArtifactFormat.getNamespace() + ">");
        // The artifact format is read as a URI binding, unlike the other fields, which are
        // literals.
        String artifactFormat = bArtifactFormat == null ? null : bArtifactFormat.getUri();

        info.initialize(resourceUri, id, title, moduleTitle, artifactFormat);

        return info;
    }

    /**
     * Returns null when the type is not a LinkType. A "CALM" dcterms type uses the type title in
     * both directions. Otherwise the label depends on direction: the subject-to-object label when
     * the resource is among the sources, the object-to-subject label when it is not.
     */
    private String getLinkLabel(String resourceURI, ClientLink link, BaseType baseType) {
    	if(!(baseType instanceof LinkType))
    		return null;
    	LinkType lt = (LinkType)baseType;
        String label;
        if (lt.getDctermsType() != null) {
        	if (lt.getDctermsType() .equals("CALM")){
        		// we have a change management link
        		label = lt.getTitle();
        	} else {
        		// require label processing
        		if (link.getSourceURLs().contains(resourceURI)) {
        			// the selected resource is the source
        			label = getSubjectToObjectLabel((LinkType)baseType);
        		} else {
        			// selected resource the target
        			label = getObjectToSubjectLabel((LinkType)baseType);
        		}
        	}

        } else 	if (link.getSourceURLs().contains(resourceURI)) {
        	label = getSubjectToObjectLabel((LinkType)baseType);
        } else {
        	label = getObjectToSubjectLabel((LinkType)baseType);
        }
        return label;
    }

    /**
     * Returns the label with its language part stripped by Formatter.removeLanguage, or null when
     * the type defines no such label.
     */
    private String getSubjectToObjectLabel(LinkType linkType) {
        if (linkType.getSubjectToObjectLabel() != null) {
            return Formatter.removeLanguage(linkType.getSubjectToObjectLabel());
        }
        return null;
    }

    private String getObjectToSubjectLabel(LinkType linkType) {
        if (linkType.getObjectToSubjectLabel() != null) {
            return Formatter.removeLanguage(linkType.getObjectToSubjectLabel());
        }
        return null;
    }

    /**
     * Returns null only when the query throws UnauthorizedException, after marking linkDetails
     * unauthenticated. Any other exception propagates out of load.
     */
    private List<ClientLink> getLinks(CompactParams context, String resourceURI, LinkDetails linkDetails) {
        ILinkQueryUtil linkQueryUtil = Activator.getInstance().getService(ILinkQueryUtil.class);
        List<ClientLink> results = null;
        try {
        	results = linkQueryUtil.getLinks(context, resourceURI, null, true, true);
        } catch (UnauthorizedException e) {
            linkDetails.setAuthenticated(false);
        }
        return results;
    }
    
}
