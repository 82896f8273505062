package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.UriUtil;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService
{
    private final IInternalDomainService domainService;

    /**
     * Both documents need a PrimaryLayer/contents element; if either is absent, nothing is
     * changed.
     */
    private static void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {

    	Node sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
    	Node sourceContents = PublishServiceUtil.getChildElementByTagName(sourcePrimaryLayer, "contents", 0);
    	if(sourceContents == null)
    		return;

    	Node targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
    	Node targetContents = PublishServiceUtil.getChildElementByTagName(targetPrimaryLayer, "contents", 0);

    	if(targetContents == null)
    		return;

    	NodeList childNodes = sourceContents.getChildNodes();

    	for(int i=0; i<childNodes.getLength(); i++){
    		if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
    			Node child = childNodes.item(i);
    			String key = PublishServiceUtil.getNodeAttributeValue(child, "key" );
    			if(key != null){
    				// A source widget is copied only when the target contents holds no element
    				// with the same key, so existing target widgets are never replaced or
    				// duplicated. The key is placed inside a single-quoted XPath literal.
    				NodeList existing = PublishServiceUtil.xPathQuery(targetContents,"*[@key='" + key +"']");
    				if(existing.getLength() == 0){
    		            // importNode is required because the source node belongs to another
    		            // document and cannot be appended to the target directly. The imported
    		            // copy is then the node mapped under the key.
    		            child = targetContents.getOwnerDocument().importNode(child, true);
    		            targetContents.appendChild(child);
    		            uiResourceSource.mapNode(key, child, true);
    				}
    			}
    		}
    	}
	}

    private static void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws IllegalStateException, DOMException, IOException, HttpException, URISyntaxException {
    	Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
    	if(sourceChanges == null)
    		return;

    	Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
    	// The target Changes element is created only when the source has child nodes. If the
    	// target has no Changes and the source Changes is empty, the loop below does nothing, so
    	// targetChanges is never dereferenced.
    	if(targetChanges == null && sourceChanges.hasChildNodes()){
    		targetChanges = target.getOwnerDocument().createElement("Changes");
    		target.appendChild(targetChanges);
    	}

		NodeList changesToAppend =sourceChanges.getChildNodes();

		for(int i=0; i<changesToAppend.getLength(); i++){
			Node changeToImport = changesToAppend.item(i);
			if(changeToImport.getNodeType() == Node.ELEMENT_NODE){
				Node importedChange = targetChanges.getOwnerDocument().importNode(changeToImport, true);
				targetChanges.appendChild(importedChange);
				String key = PublishServiceUtil.getNodeAttributeValue(importedChange, "key");
				if(key != null){
					// Looks up the element with the same tag and key outside any Changes block,
					// which is the live widget the change applies to. The mapping is made only
					// when exactly one such element exists, since zero or several matches would be
					// ambiguous.
					String query ="//"+importedChange.getNodeName() +"[@key='" + key +"'][not(ancestor::Changes)]";
					NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
					if(nodes.getLength() == 1){
						uiResourceSource.mapNode(key, nodes.item(0), true);
					}
				}
			}

		}
	}

	private static void getLinkServiceLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);

        List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);
        for(Result result : results){
            String hasLinkType = result.getBindingByName("predicate").getUri();
            String linkContext = result.getBindingByName("resourceContext").getUri();
    	    // Links whose context is another project use that project's configuration only when
    	    // configuration management is enabled there. Links in the same project always use the
    	    // context configuration.
    	    boolean differentProject = !describeInfo.projectArea.equals(linkContext);
    	    boolean useContextConfiguration = true;
    	    if(differentProject){
    	    	useContextConfiguration = ProjectAreaService.isCMEnabled(linkContext);
    	    }

            PubResourceContext.LinkTypeInfo linkTypeInfo = pubResourceContext.getLinkTypeInfo(hasLinkType, linkContext, true, useContextConfiguration);

            String linkSource = result.getBindingByName("subject").getUri();
            String linkTarget = result.getBindingByName("object").getUri();
            String label = null;
            if(linkTypeInfo != null){
            	String resourceIdPart = getSlug(resourceId);
                // The slug is the text after the last "/". A link whose subject ends with the
                // resource id is labelled in the subject-to-object direction, and otherwise the
                // object-to-subject label is used.
                if(linkSource != null && linkSource.endsWith(resourceIdPart)){
                    label = linkTypeInfo.subjectToObjectLabel;
                }else{
                    label = linkTypeInfo.objectToSubjectLabel;
                }
            }

            // the link is outgoing when its subject is the described resource
            boolean outgoing = linkSource != null && getSlug(describeInfo.uri).equals(getSlug(linkSource));

            PubResourceContext.LinkInfo info = new PubResourceContext.LinkInfo();

            info.linktype = hasLinkType;

            if(linkTypeInfo != null){
                info.type = linkTypeInfo.sameAs;
            }
            info.title = label;
            if(label == null || "".equals(label)){
            	if(outgoing){
            		info.title = "Linked to";
            	}else{
            		info.title = "Linked from";
            	}
            }
            String relation = linkSource;
            if(outgoing){
            	relation = linkTarget;
            }
            info.relation = relation;
            PubResourceContext.DescribeInfo otherInfo = null;
            // idr is the last path segment of the related resource. For example,
            // ".../resources/_abc" gives "_abc".
            String idr = relation.replaceAll(".*"+"/","");
            if(relation.startsWith(Config.getInstance().getRDMFrontSideURL()+"/resources/")){
                otherInfo = pubResourceContext.getDescribeInfo(idr, true, true, false);
                info.info = otherInfo;
                // A local related resource that could be described is shown by its own
                // information, so the generic "Linked to/from" title is cleared when the link type
                // gave no label.
                if(otherInfo != null && (label == null || "".equals(label))){
                	info.title = null;
                }
            }else{
            	info.relation = UriUtil.decode(relation);
                String uri = result.getBindingByName("resource").getUri();
            	// External resources are described with the link's context only for incoming
            	// links; outgoing links pass a null context.
            	Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(uri), null, pubResourceContext.getDescribeParams(outgoing ? null : linkContext)).getDescribeResultMap();
                DescribeResult describeLinkResult = describeResultsMap.get(uri);
                DescribeEntry linkDescribe = null;
                if(describeLinkResult != null){
                	linkDescribe = describeLinkResult.getFirstDescribeEntry("title");
                }
                String linkLabel = "";
                if(linkDescribe != null){
                	linkLabel = linkDescribe.getValue();
                }
                if (OSLCLinkType.isOSLCLinkType(info.type)) {
                    info.label = linkLabel;
                }
                else {
                    // For non-OSLC links the label falls back to the last path segment when no
                    // title was found. idr is cleared, so such links get a null id.
                    info.label = (linkDescribe != null ? linkLabel : idr);
                    idr = null;
                }
            }

           	info.id = otherInfo == null ? idr : otherInfo.identifier;

            if(outgoing){
            	describeInfo.outgoing.add(info);
            }else{
            	describeInfo.incoming.add(info);
            }
        }
	}

    /**
     * Returns everything after the last "/", the whole string when it has no "/", and null for
     * null.
     */
    public static String getSlug(String url){
    	if(url == null)
    		return url;
    	String slug = url.replaceAll(".*"+"/","");
		return slug;

	}

    private String getURItoAllResources(PubResourceContext pubResourceContext, String resourceName, String modifiedSince, String projectURI, String[] typeURI) throws Exception
    {

    	StringBuilder sparql = new StringBuilder();
    	sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
    	sparql.append("\n");
    	sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>");
    	sparql.append("\n");
    	sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>");
    	sparql.append("\n");
    	sparql.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>");
    	sparql.append("\n");
    	sparql.append("PREFIX dc: <http://purl.org/dc/terms/>");
    	sparql.append("\n");
    	sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>");
    	sparql.append("\n");
    	sparql.append("SELECT DISTINCT ?resource ?resourceContext ");
    	sparql.append("\n");
    	sparql.append("WHERE {");
    	sparql.append("\n");
    	sparql.append("GRAPH ?g1 {");
    	sparql.append("\n");
    	String storageArea;
    	// Only "comments" is looked up in the comments storage area; every other resource name is
    	// looked up under resources.
    	if(resourceName.equals("comments")){
    	    storageArea = "comments";
    	}else{
    	    storageArea = "resources";
    	}
        storageArea = Config.getInstance().getRDMFrontSideURL() +"/"+storageArea;
    	sparql.append("    ?resource dc:isPartOf <" + storageArea + "> . ");
    	sparql.append("\n");
    	if(!CharUtil.isNullOrBlank(projectURI)){
        	sparql.append("    ?version jazz:resourceContext <");
        	sparql.append(Config.getInstance().getJFSProjectAreasUrl());
        	sparql.append("/");
        	// characters that are not allowed inside an IRI are dropped
        	sparql.append(projectURI.replaceAll("[<>\"{}|^`\\\\\\s]", ""));
        	sparql.append("> . ");
        	sparql.append("\n");
    	}
    	sparql.append("    ?version jazz:resourceContext ?resourceContext . ");
    	sparql.append("\n");
    	sparql.append("    ?version jazz:resourceLocation ?g1 . ");
    	sparql.append("\n");
    	sparql.append("    ?resource rdf:type ?rmType . ");
    	sparql.append("\n");
    	sparql.append("}");
        sparql.append("\n");

        if(!CharUtil.isNullOrBlank(modifiedSince)){
        	sparql.append("    ?version dc:modified ?modified .");
        	sparql.append("\n");
        	sparql.append("    FILTER ( ?modified >=\"");
        	// escaped so the value stays inside the string literal
        	sparql.append(modifiedSince.trim().replace("\\", "\\\\").replace("\"", "\\\""));
        	sparql.append("\"^^xsd:dateTime ) ");
        	sparql.append("\n");
        }

        // Each requested type becomes an alternative in one FILTER on rm:ofType under the
        // front-side /types/ URL. A null entry in typeURI is written as the text "null".
        if(typeURI != null && typeURI.length > 0){

        StringBuilder filter = new StringBuilder();
        filter.append("    FILTER(");
        boolean first = true;
        for(String type : typeURI) {
            if (first)
                first = false;
            else
                filter.append(" || ");
            filter.append("?ofType = <");
        	filter.append(Config.getInstance().getRDMFrontSideURL());
        	filter.append("/types/");
        	filter.append(type == null ? null : type.replaceAll("[<>\"{}|^`\\\\\\s]", ""));
        	filter.append(">");
        }
        filter.append(") .\n");
    	sparql.append("    ?resource rm:ofType ?ofType . ");
    	sparql.append("\n");
        sparql.append(filter);
        }

		// For terms the types are found by the glossary-term role. The rm:ofType pattern is added
		// only if the type filter did not already add it. If no types have that role, no filter is
		// added, so every artifact type passes.
		if (resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
			List<String> typeUrls = queryForObjectTypesByRole(pubResourceContext.getExecutionContext(),
					RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm");

			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			boolean first = true;
			for (String type : typeUrls) {
				if (first)
					first = false;
				else
					filter.append(" || ");
				filter.append("?ofType = <");
				filter.append(type);
				filter.append(">");
			}
			filter.append(") .\n");
			// When both the typeURI filter and the term filter are added, they are separate
			// FILTERs, so a resource must satisfy both.
			if (!sparql.toString().contains("?resource rm:ofType ?ofType")) {
				sparql.append("    ?resource rm:ofType ?ofType . ");
				sparql.append("\n");
			}
			if (typeUrls.size() > 0) {
				sparql.append(filter);
			}
		}

        // Only resources typed as RRS Artifacts are returned, whatever other filters apply.
        sparql.append("    FILTER(?rmType = <"+XmlNamespaces.RRS30.getURL()+"Artifact>) .");
		sparql.append("\n");
    	sparql.append("}");
		return sparql.toString();

    }

    private URLDisector getURItoViewResources(PubResourceContext pubResourceContext, String[] viewIds, String[] addResourceIds, String[] removeResourceIds) throws Exception {

        ViewExecutor viewExecutor = new ViewExecutor(domainService, pubResourceContext);
        String resourceIds = viewExecutor.getResourceIds(viewIds, addResourceIds, removeResourceIds);

        StringBuilder builder = new StringBuilder();
        builder.append(Config.getInstance().getRDMFrontSideURL());
        builder.append("/publish/resources?resourceURI=");
        builder.append(resourceIds);

        URLDisector URLDisector = new URLDisector(builder.toString());
        return URLDisector;
    }

    /**
     * Only the first cache id is used, and the cached id list is appended to the URL unchanged.
     */
    private URLDisector getURItoCacheId(String[] resourceCacheId) throws MalformedURLException {
        ViewResultsCache viewResultsCache = ViewResultsCache.getInstance(Activator.getInstance());
        String resourceIds = viewResultsCache.getFromCache(resourceCacheId[0]);

        StringBuilder builder = new StringBuilder();
        builder.append(Config.getInstance().getRDMFrontSideURL());
        builder.append("/publish/resources?resourceURI=");
        builder.append(resourceIds);

        URLDisector URLDisector = new URLDisector(builder.toString());

        return URLDisector;
    }

    private static String[] getPagedResources(String sparql, PubResourceContext pubResourceContext,
    		String modifiedSince,int pageSize, int pos, String pageNo, String projectURI, String[] nextQueryPageUrl, MutableBoolean queryHasNextPage) throws Exception{
    	String[] uris = null;
    	// With no non-archived projects there is nothing to publish, so paging stops and null is
    	// returned. Callers must handle null, which is also returned when a page has no results or
    	// every row is skipped.
    	if(pubResourceContext.getNonArchivedProjects().size() == 0){
        	queryHasNextPage.setValue(false);
    		return uris;
    	}

    	// nextQueryPageUrl is a one-element in/out holder. When it is blank a fresh query is run;
    	// otherwise that page is fetched, and the element is overwritten with the following page's
    	// query string so the caller can pass it back unchanged.
    	if(CharUtil.isNullOrBlank(nextQueryPageUrl[0])){
    		QueryResults queryResults = runFreshQuery(sparql, pubResourceContext,modifiedSince, pageSize,projectURI);
    		uris = getUrisFromResults(pubResourceContext,queryResults, nextQueryPageUrl);
    		if(queryResults.getNextPageUrl() == null){
            	queryHasNextPage.setValue(false);
    		}
    	}else{
    	    String nextPageUrl = nextQueryPageUrl[0];
    		nextPageUrl = Config.getInstance().getJFSBaseQueryUrl()+'?'+nextPageUrl;
            IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
    		QueryParams params = new QueryParams();
    		params.internalSetParameter("useJAF", false);
    	    QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
    	    QueryResults queryResults = null;

    		try {
    			IServiceResponse response = queryService.page(params.setSize(pageSize).setURIs(new String[] {nextPageUrl}));
                queryResults = (QueryResults) response.getAdapter(QueryResults.class);
            } catch (NotFoundException e) {
    			PublishService.logger.warn("Query not found at " + nextPageUrl + ". Running a fresh query...");
    			queryResults = runFreshQuery(sparql, pubResourceContext,modifiedSince, pageSize,projectURI);
    			String nextPage = Config.getInstance().getJFSBaseQueryUrl() +'?'+ getFormattedNextPageUrl(queryResults, pageNo);

    	        params = (QueryParams) pubResourceContext.getExecutionContext().getQueryParams().copy(new QueryParams());
    	        params.setSize(pageSize);
    	        params.internalSetParameter("useJAF", false);
    	        QueryServiceUtil.addQueryParamsFromUrl(nextPage, params);

    	        IServiceResponse response = queryService.page(params.setURIs(new String[] {nextPage}));
                queryResults = (QueryResults) response.getAdapter(QueryResults.class);
    		}

    		if(queryResults != null ){
    	    	StringBuilder stringBuilder = new StringBuilder();
    	        List<Result> results = queryResults.getResults();
    		if(results == null)
    			return uris;
    	       	List<String> toDescribe = new ArrayList<String>();
    	        for(int i=0; i < results.size(); i++){
    	        	Result result = results.get(i);
    	        	Binding projectBinding = result.getBindingByName("resourceContext");
    	        	String resourceContext = projectBinding.getUri();
                    String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
    	        	// Rows in the public context or in an archived project are left out. The page
    	        	// can therefore contain fewer URIs than pageSize while more pages still
    	        	// follow.
    	        	if(resourceContext.endsWith("/_PUBLIC_CONTEXT") || pubResourceContext.isArchivedProject(resourceContext))
    	        		continue;

                    Binding resourceBinding = result.getBindingByName("resource");
                    String uri = resourceBinding.getUri();

                    if (uri.startsWith(resourcesPrefix)) {
                        // local resources are listed by their identifier only
                        String id = uri.replaceAll(".*" + "/", "");
                        toDescribe.add(uri);
                        stringBuilder.append(id);
                    } else {
                        toDescribe.add(uri);
                        stringBuilder.append(uri);
                    }
    	            	stringBuilder.append(",");
    	        }

    			if(queryResults.getNextPageUrl() != null){
    			 	nextPageUrl = queryResults.getNextPageUrl();
    	    		//can start with ?query or */query or */query?
    	    		if(nextPageUrl.startsWith(RRCConstants.Service.Query.getName())){
    	    			nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getName()+"?", "");
    	        	}else{
    	        		int index = nextPageUrl.indexOf("?");
    	        		if(index != -1)
    	        			nextPageUrl = nextPageUrl.substring(index);
    	        	}
    	    		// Drops the size parameter from the stored next-page query so the caller's
    	    		// pageSize applies on the next call. A size in the middle keeps a single "&",
    	    		// e.g. "?q=1&size=50&x=2" becomes "?q=1&x=2"; a trailing size is removed
    	    		// entirely.
    	    		nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&");
    	    		nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", "");
    	    		nextQueryPageUrl[0] = nextPageUrl;
    			}else{
                	queryHasNextPage.setValue(false);
    			}

    			// The ids are joined with commas and split again, so a trailing comma is dropped
    			// first. Because StringTokenizer skips empty tokens, empty entries never appear in
    			// the array.
    			if(stringBuilder.toString().endsWith(",")){
    			    int lastCharIndex = stringBuilder.length()-1;
    				stringBuilder.deleteCharAt(lastCharIndex);
    			}
    			StringTokenizer st = new StringTokenizer(stringBuilder.toString(), ",");
                int size = st.countTokens();
                if(size > 0){
                    uris = new String[size];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                    	uris[i++] = st.nextToken();
                    }
                }
    		}
    	}

        return uris;
    }

    private static QueryResults runFreshQuery(String sparql,
    		PubResourceContext pubResourceContext,String modifiedSince,
    		int pageSize, String projectURI) throws Exception {


        InternalHttpExecutionContext exeContext = pubResourceContext.getExecutionContext();

        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);

        QueryParams params = (QueryParams)exeContext.getQueryParams().copy(new QueryParams());
        params.setSyntax("ARQ");

        ReportingConfiguration configuration= pubResourceContext.getContextConfiguration();

        // A global configuration and a local configuration are passed through different
        // parameters; exactly one of them is set.
        if(configuration.isGlobal()){
            params.setGlobalConfigurationUri( configuration.getUri());
        }else{
            params.setConfigurationUri(configuration.getUri());
        }
		// The timeout is always -1 and query timeouts are disabled, so long publish queries are
		// not cut off.
		long qMillisTimeOut = -1l;
        try{
        	qMillisTimeOut = -1l;
        }catch (NumberFormatException nfe){qMillisTimeOut = -1l;}
		params.internalSetParameter("useJAF", false);
    	params.setSize(pageSize);
    	// Auto-paging is off, so only one page of pageSize rows comes back. Callers follow the
    	// next-page URL themselves.
    	params.setAutoPage(false);
    	params.setQueryTimeout(qMillisTimeOut);
    	params.setEnableQueryTimeout("false");
    	if(!CharUtil.isNullOrBlank(projectURI)){
    		params.setProjectContext(Config.getInstance().getJFSProjectAreasUrl()+"/"+projectURI);
    	}

    	PublishService.logger.debug(sparql);
    	IServiceResponse queryResponse = queryService.query(params.setQuery(sparql));
    	QueryResults queryResults = (QueryResults)queryResponse.getAdapter(QueryResults.class);

        return queryResults;
	}
}
