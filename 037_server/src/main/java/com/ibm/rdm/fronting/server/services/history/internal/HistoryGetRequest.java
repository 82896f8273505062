/*
 * Answers a history GET request by finding the change-log records of one artifact and writing them
 * back as an RDF history resource with paging links. execute reads the request parameters into
 * shared fields (changeEventType, changeSubject, changeEventsToInclude, details) that createQuery
 * and addPagingInformation read later, so parsing has to finish before the query is built.
 * executeHistoryQuery either builds a new SPARQL query or, when a page token is given, replays the
 * request against the JFS query URL. In compact mode the listing is built from query bindings
 * alone. Otherwise each change log is fetched in one multipart request, parsed into its own model
 * and merged in with createBaseChangeLog.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.HistoryService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class HistoryGetRequest extends BaseHistoryGetRequest
{
	/**
	 * Request parameter names. A present token sends executeHistoryQuery down the paging branch
	 * instead of building a new query.
	 */
	private static final String PARAM_PAGE_TOKEN = "token";
	private static final String PARAM_PAGE_SIZE = "size";
	private static final String PARAM_START_DATE = "startDate";
	private static final String PARAM_END_DATE = "endDate";
	private static final String PARAM_CONTRIBUTOR = "contributor";

	/**
	 * Protected, so instances are made through the static create factory.
	 */
	protected HistoryGetRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
	{
		super(context, domainService);
	}

	@Override
	protected void execute() throws Exception
	{
		// clearMaps is called at the start as well as at the end, because an exception thrown part
		// way through skips the closing call at the end of execute.
		clearMaps();
		// Each value in this map is a String[], as the casts in executeHistoryQuery expect.
		Map paramMap = (Map) this.getContext().getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); 
		artifactUri = getParam(paramMap, "uri");
		String pageToken = getParam(paramMap, PARAM_PAGE_TOKEN);
		// A page token alone is accepted because the paging query already identifies the results.
		// In that case artifactUri and baseUri stay null.
		if(artifactUri == null && pageToken == null)
		{
			throw RRSException.newBadRequestException("No uri specified.");
		}

		changeEventType = getParam(paramMap, "changeEventType");
		changeSubject =  getParam(paramMap, "changeSubject");
		String changeEvents =  getParam(paramMap, "changeEvent");
		if(changeEvents != null && changeEvents.length() > 0)
		{
			// For example "create, modify" gives ["create", "modify"]. An empty parameter leaves
			// changeEventsToInclude unset, so no change-event filter is built.
			String[] split = changeEvents.split(",");
			changeEventsToInclude = new ArrayList<String>(split.length);
			for (String changeEvent : split) {
				changeEventsToInclude.add(changeEvent.trim());
			}
		}
		
		// The artifact uri may carry a revision suffix
		String revision = null;
		String baseUri = artifactUri;
		if(artifactUri != null){
			String[] segments = artifactUri.split("\\?revision=");
			if(segments.length > 1){
				baseUri = segments[0];
				revision = segments[1];
			}
		}
		
		details = getParam(paramMap, "details");
		// A missing or empty details value falls back to "full", so the string comparisons below
		// never see null.
		if(details ==null || details.length()== 0){
			details = "full";
		}
		
		QueryResults queryResults = null;
		queryResults = executeHistoryQuery(paramMap, baseUri, revision);
		
		// When the query yields nothing, checkIfUserIsAuthorized is called on the base uri before
		// an empty history is produced.
		if(queryResults == null || queryResults.getResults() == null || queryResults.getResults().size() == 0){
			checkIfUserIsAuthorized(baseUri);
		}

		// Compact mode needs only the query bindings, so it skips fetching the change-log bodies.
		if(details != null && details.equals("compact"))
		{
			returnCompactResults(baseUri, queryResults);
		}else if (queryResults != null) {
			IConfig configService = this.getContext().getService(IConfig.class); 
			IServiceInfoRegistry serviceInfoRegistry = this.getContext().getService(IServiceInfoRegistry.class); 
			// Keyed by content ID so each multipart response part can be matched back to its
			// request at the get(rp.getContentID()) call.
			HashMap<String, HttpRequestPart> multiJFSRequests = new HashMap<String, HttpRequestPart>();
			Model rrmModel = RRMModel.initialiseRRMModel();
			String fullResourceUrl = "http://emptyAboutUrlWorkaround";
			Resource historyResource = rrmModel.createResource(fullResourceUrl, RRMHistory.historyType);
			historyResource.addProperty(RRMHistory.artifactProperty, rrmModel.createResource(baseUri));
			// The Seq keeps the query order, which is ORDER BY DESC(?modified), so the newest
			// change log comes first.
			Seq seq = rrmModel.createSeq();
			if(queryResults != null && queryResults.getResults() != null && !queryResults.getResults().isEmpty()){
				for (Result res : queryResults.getResults()) {
					// Unlike the compact path, this path does not null-check the resource binding.
					String changeLogUri = res.getBindingByName("resource").getUri();
					HttpRequestPart bp = getJfsRequestPart(serviceInfoRegistry, changeLogUri);
					multiJFSRequests.put(bp.getContentID(), bp);
					Resource newChangeLogResource = rrmModel.createResource(changeLogUri);
					seq.add(newChangeLogResource);
				}
			}
			// When there are no results, no request is posted. On this path hasChangeLogsProperty
			// is added only inside this block, so an empty history carries no Seq.
			if(!multiJFSRequests.isEmpty()) {
				IHttpClientWrapperService httpClientService = this.getContext().getService(IHttpClientWrapperService.class);
				HttpResponse jfsResponse = null;
				try{
					jfsResponse = httpClientService.postMultiRequest(this.getContext().getRequest(), multiJFSRequests.values(), new HashMap<String, String>());
					MultiResponseEntityParser mre = new MultiResponseEntityParser(jfsResponse);
					historyResource.addProperty(RRMHistory.hasChangeLogsProperty, seq);
					// A part with a non-200 status is logged and skipped, so one unreadable record
					// does not fail the whole response. Its URI still stays in the Seq.
					while(mre.hasNext()) {
						IResponsePartDescriptor rp = mre.next();
						HttpResponse res = rp.getResponse();
						if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
							InputStream content = res.getEntity().getContent();
							Model changeLogResourceModel = RRMModel.initialiseRRMModel();
							HttpRequestPart httpRequestPart = multiJFSRequests.get(rp.getContentID());
							HttpRequest request = ((HttpRequestPartBody) (Object) httpRequestPart.getBody()).getRequest();
							// The request URI is the storage location. When the registry maps it,
							// the public fronting URL is used instead, so the parsed change log is
							// read against the URL clients see.
							String storageUri = request.getRequestLine().getUri();
							String uri = storageUri;
							IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(storageUri);
							if(resourceMapping != null) {
								uri = resourceMapping.getRRSFrontingResourceUrl();
							}
							changeLogResourceModel.read(content, uri, null);
							createBaseChangeLog(rrmModel, changeLogResourceModel, uri, baseUri);
						}else {
							HistoryService.logger.error("Could not retrieve audit history record");
						}
					}
				}finally{
					if(jfsResponse!= null){
						httpClientService.finalizeResponse(jfsResponse);
					}
				}
			}
			// Paging links are added after the change logs are merged. "minimal" writes the model
			// as it stands, while the other levels go through updateChangeLog with
			// projectTypeSystem.
			addPagingInformation(queryResults, configService, rrmModel,	historyResource, details);
			if(details != null && details.equals("minimal")){
				writeModelToResponse(rrmModel);
			}else{
				updateChangeLog(serviceInfoRegistry, rrmModel, projectTypeSystem);
			}
		}
		clearMaps();
	}

	/**
	 * Builds each change log from the resource, contributor and modified bindings. Contributor and
	 * modified are only bound because createQuery selects them in compact mode. A result with no
	 * resource binding is skipped. Unlike the full path, the Seq is attached even when it is
	 * empty.
	 */
	private void returnCompactResults(String artifactUri, QueryResults queryResults) throws UnsupportedEncodingException {
		if (queryResults != null) {
			IConfig configService = this.getContext().getService(IConfig.class);
			Model rrmModel = RRMModel.initialiseRRMModel();
			String fullResourceUrl = "http://emptyAboutUrlWorkaround";
			Resource historyResource = rrmModel.createResource(fullResourceUrl, RRMHistory.historyType);
			historyResource.addProperty(RRMHistory.artifactProperty, rrmModel.createResource(artifactUri));
			Seq seq = rrmModel.createSeq();
			historyResource.addProperty(RRMHistory.hasChangeLogsProperty, seq);
			if (queryResults != null && queryResults.getResults()!= null && !queryResults.getResults().isEmpty()) {
				for (Result res : queryResults.getResults()) {
					Binding bindingByName = res.getBindingByName("resource");
					if(bindingByName != null){
						String changeLogUri = bindingByName.getUri();
						Resource newChangeLogResource = rrmModel.createResource(changeLogUri);
						seq.add(newChangeLogResource);
						newChangeLogResource.addProperty(RDF.type, RRMHistory.changeLog);
						bindingByName = res.getBindingByName("contributor");
						if(bindingByName != null){
							newChangeLogResource.addProperty(RRMHistory.contributorProperty, rrmModel.createResource(bindingByName.getUri()));
						}
						bindingByName = res.getBindingByName("modified");
						if(bindingByName != null){
							// The literal's text is stored as-is with an xsd:dateTime datatype. It
							// is not parsed.
							newChangeLogResource.addProperty(RRMHistory.modifiedProperty, bindingByName.getLiteral().getContent(), XSDDatatype.XSDdateTime );
						}
					}
				}
			}
			addPagingInformation(queryResults, configService, rrmModel, historyResource, "compact");
			writeModelToResponse(rrmModel);
		}
	}

	private void addPagingInformation(QueryResults queryResults,
			IConfig configService, Model rrmModel, Resource historyResource, String details) {

		String detailsStr = "";
		if(details != null) {
			detailsStr += "&details="+details;
		}
		if(changeEventType != null) {
			detailsStr += "&changeEventType="+changeEventType;
		}
		if(changeSubject != null) {
			detailsStr += "&changeSubject="+changeSubject;
		}
		if(changeSubject != null) {
			detailsStr += "&changeSubject="+changeSubject;
		}
		// Rejoins the trimmed events with commas, matching the format execute splits on the next
		// request.
		if(changeEventsToInclude != null && !changeEventsToInclude.isEmpty()) {
			detailsStr += "&changeEvent=";
			for(int i=0; i < changeEventsToInclude.size(); i++){
				if(i > 0) {
					detailsStr += ",";
				}
				detailsStr += changeEventsToInclude.get(i);
			}
		}
		
		
		if(queryResults.getNextPageUrl() != null){
			String pageUrl = queryResults.getNextPageUrl();
			int indexOf = pageUrl.indexOf("?");
			if(indexOf != -1){
				pageUrl = pageUrl.substring(indexOf+1);
			}
			pageUrl = configService.getRDMFrontSideURL() + "/" + RRCConstants.Service.History.getName() + "?"+ pageUrl + detailsStr;
			historyResource.addProperty(RRMHistory.nextPageProperty, rrmModel.createResource(pageUrl));
		}
		if(queryResults.getPreviousPageUrl() != null){
			String pageUrl = queryResults.getPreviousPageUrl();
			int indexOf = pageUrl.indexOf("?");
			if(indexOf != -1){
				pageUrl = pageUrl.substring(indexOf+1);
			}
			pageUrl = configService.getRDMFrontSideURL() + "/" + RRCConstants.Service.History.getName() + "?" + pageUrl + detailsStr;
			historyResource.addProperty(RRMHistory.previousPageProperty, rrmModel.createResource(pageUrl));
		}
		if(queryResults.getFirstPageUrl() != null){
			String pageUrl = queryResults.getFirstPageUrl();
			int indexOf = pageUrl.indexOf("?");
			if(indexOf != -1){
				pageUrl = pageUrl.substring(indexOf+1);
			}
			pageUrl = configService.getRDMFrontSideURL() + "/" + RRCConstants.Service.History.getName() + "?" + pageUrl + detailsStr;
			historyResource.addProperty(RRMHistory.firstPageProperty, rrmModel.createResource(pageUrl));
		}
		if(queryResults.getLastPageUrl() != null){
			String pageUrl = queryResults.getLastPageUrl();
			int indexOf = pageUrl.indexOf("?");
			if(indexOf != -1){
				pageUrl = pageUrl.substring(indexOf+1);
			}
			pageUrl = configService.getRDMFrontSideURL() + "/" + RRCConstants.Service.History.getName() + "?" + pageUrl + detailsStr;
			historyResource.addProperty(RRMHistory.lastPageProperty, rrmModel.createResource(pageUrl));
		}
		
		// A total of -1 or less means the backend did not report one. The count of this page is
		// used instead, but only when there is no next page.
		if(queryResults.getTotalResults() > -1){
			historyResource.addProperty(RRMHistory.totalResultsProperty, queryResults.getTotalResults() +"");
		} else if(queryResults.getResults()!= null && queryResults.getNextPageUrl() == null){
			historyResource.addProperty(RRMHistory.totalResultsProperty, queryResults.getResults().size() +"");
		}
	}

	
	/**
	 * Without a token, builds the SPARQL query, passing size through as "size". With a token,
	 * forwards the first value of every non-empty request parameter, URL-encoded, to the JFS base
	 * query URL. For example, {token:["abc"], size:["10"]} gives base?token=abc&size=10, in map
	 * iteration order. A non-200 reply throws UnexpectedResponseException.
	 */
	private QueryResults executeHistoryQuery( Map paramMap, String artifactUri, String revision) throws InvalidQuerySyntax, IOException, UnexpectedResponseException{
		QueryResults queryResults = null;
		QueryServiceUtil.QueryResponse queryResponse = null;
		String pageToken = getParam(paramMap, PARAM_PAGE_TOKEN);
		if(pageToken == null){
			String size = getParam(paramMap, PARAM_PAGE_SIZE);
			HashMap<String, String[]> params = new HashMap<String, String[]>();
			if(size != null){
				params.put("size", new String[] {size});
			}
			// Resolve the revision to its last modified date
			String revisionDate = null;
			if(revision != null ){
				IHttpClientWrapperService httpClient = this.getContext().getService(IHttpClientWrapperService.class);
				HttpResponse headResponse = null;
				try {
					// A HEAD on the revision supplies its last-modified time in the
					// X-Last-Modified-XSD header. Any failure is logged and leaves revisionDate
					// null, so the query runs with no revision bound.
					headResponse = httpClient.headResource(artifactUri +"?revision="+ revision, this.getContext().getRequest());
					Header firstHeader = headResponse.getFirstHeader("X-Last-Modified-XSD");
					if(firstHeader != null) {
						String value = firstHeader.getValue();
						if (value != null && value.length() > 0) {
							revisionDate = value;
						}
					}
				}catch (Exception e) {
					HistoryService.logger.error(e);
				}finally{
					if(headResponse != null){
						try {
							httpClient.finalizeResponse(headResponse);
						} catch (Exception e) {
							HistoryService.logger.error(e);
						}
					}
				}
			}

			String startDate = getParam(paramMap, PARAM_START_DATE);
			String endDate = getParam(paramMap, PARAM_END_DATE);
			String contributor = getParam(paramMap, PARAM_CONTRIBUTOR);
			// This local variable shadows the field of the same name, but both are read from the
			// same parameter.
			String changeSubject =  getParam(paramMap, "changeSubject");
			String sparql = createQuery(artifactUri, startDate, endDate,
					revisionDate, contributor, changeSubject);
			
			queryResults = QueryServiceUtil.querySparql(sparql, this.getContext(), params, false);
		}else{
			String queryURL = Config.getInstance().getJFSBaseQueryUrl() + "?";
			if(paramMap != null){
				for (Object object : paramMap.keySet()) {
					String key = (String) object;
					String[] val = (String[]) paramMap.get(key);
					if(val != null && val.length > 0 && val[0].length()>0){
						if(!queryURL.endsWith("?")){
							queryURL += "&";
						}
						queryURL += URLEncoder.encode(key, "UTF-8") +"="+URLEncoder.encode(val[0], "UTF-8");
					}
				}
			}
			queryResponse = QueryServiceUtil.page(this.getContext(), queryURL, true);
			if(queryResponse.statusCode !=  HttpStatus.SC_OK) {
				throw new UnexpectedResponseException(queryResponse.response); 
			}
			QueryResultsParser qp = new QueryResultsParser(queryResponse.results);
			queryResults = qp.getQueryResults();			
		}
		return queryResults;
	}

	// Escapes a value placed inside a double-quoted SPARQL literal
	private static String escapeLiteral(String value) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. For example, a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Encodes characters that would end an IRI reference in the query
	private static String escapeIri(String value) {
		// Only the angle brackets are percent-encoded. Any other character in the value goes into
		// the IRI unchanged.
		return value.replace("<", "%3C").replace(">", "%3E");
	}

	private String createQuery(String artifactUri, String startDate,
			String endDate, String revisionDate, String contributor, String changeSubject) {
		String q = 
		"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"+
		"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
		"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"+
		"PREFIX fn: <http://www.w3.org/2005/xpath-functions#>\n";
		// Compact mode also selects ?contributor, so it must be bound by one of the contributor
		// patterns below.
		if(details != null && details.equals("compact")){
			q += "SELECT DISTINCT ?resource ?modified ?contributor\n";
		}else{
			q += "SELECT DISTINCT ?resource ?modified\n";
		}
		q +=
		"WHERE {\n" +
		" GRAPH ?g {\n" +
		"   ?resource rm:artifact <"+escapeIri(artifactUri)+"> .\n"+
		"   ?resource rdf:type <"+RRMHistory.changeLogType.getURI()+">  .\n";
		if(contributor!= null && contributor.length() > 0){
			String[] split = contributor.split(",");
			String userString = "";
			if(split.length == 1){
				String user = split[0].trim();
				try {
					// Encode the last path segment of the user uri
					int lastIndexOf = user.lastIndexOf('/');
					if(lastIndexOf !=-1 && lastIndexOf != user.length() -1){
						String userSegment = user.substring(lastIndexOf+1);
						userSegment = URLEncoder.encode(userSegment, "UTF-8");
						user = user.substring(0, lastIndexOf + 1) + userSegment ;
					}
				} catch (UnsupportedEncodingException e) {
					HistoryService.logger.error(e);
				} 
				userString += "   ?resource rm:contributor <"+escapeIri(user)+"> .\n";
			}else{
				userString += "   ?resource rm:contributor ?contributor .\n     FILTER ( (  ";
				
				for (int i=0; i < split.length; i++) {
					if(i > 0){
						userString +=" || ";
					}
					String user = split[i].trim();
					try {
						int lastIndexOf = user.lastIndexOf('/');
						if(lastIndexOf !=-1 && lastIndexOf != user.length() -1){
							String userSegment = user.substring(lastIndexOf+1);
							userSegment = URLEncoder.encode(userSegment, "UTF-8");
							user = user.substring(0, lastIndexOf + 1) + userSegment ;
						}
					} catch (UnsupportedEncodingException e) {
						HistoryService.logger.error(e);
					} 
					userString += "?contributor = <" +escapeIri(user)+">";
				}
				userString += " ) ) .\n ";
			}
			q += userString+ " ";
		}else{
			// With no contributor filter, compact mode still binds ?contributor so the selected
			// variable has a value.
			if(details != null && details.equals("compact")){
				q += "   ?resource rm:contributor ?contributor .\n";
			}
		}
		// All change-event, event-type and subject conditions hang off the same ?RRC_NODE_1 change
		// entry, so a record matches only if one entry meets them all.
		if((changeEventsToInclude != null && !changeEventsToInclude.isEmpty()) || (changeEventType != null && changeEventType.length() > 0) || (changeSubject != null && changeSubject.length() > 0)) {
			q += "   ?resource rm:changeEntry ?RRC_NODE_1 .\n";
			if(changeEventType != null && changeEventType.length() > 0){
				q += "   ?RRC_NODE_1 rm:changeEventType \""+escapeLiteral(changeEventType)+"\" .\n";
			}
			if(changeEventsToInclude != null && !changeEventsToInclude.isEmpty()) {
				String changeEventStr = "";
				if(changeEventsToInclude.size() == 1){
					changeEventStr += "   ?RRC_NODE_1 rm:changeEvent \"" + escapeLiteral(changeEventsToInclude.get(0)) +"\"  .\n";
				}else{
					changeEventStr += "   ?RRC_NODE_1 rm:changeEvent ?changeEvent_1  .\n FILTER ( ( ";
					for(int i=0; i < changeEventsToInclude.size(); i++){
						if(i > 0) {
							changeEventStr += " || ";
						}
						changeEventStr += "?changeEvent_1 = \""+escapeLiteral(changeEventsToInclude.get(i))+"\"";
					}
					changeEventStr += " ) ) .\n ";
				}
				q += changeEventStr +" ";
			}
		}
		// This reuses ?RRC_NODE_1, which is bound above to the change entry of ?resource.
		if(changeSubject != null && changeSubject.length() > 0){
			// Matches when the subject resource's IRI, read as a string, starts with the given
			// changeSubject text.
			q += "   ?RRC_NODE_1 rm:changeSubject ?RRC_CHANGE_SUBJECT .\n" +
				 "   ?RRC_CHANGE_SUBJECT rm:resource ?changeSubjectResource .\n" +
				 "   FILTER ( fn:starts-with( xsd:string( ?changeSubjectResource ), \""+escapeLiteral(changeSubject)+"\" ) ) . \n";					
		}
		q +="   ?resource rm:modified ?modified .\n";
		 
		// Builds one FILTER from startDate S, endDate E and revisionDate R. With R only, it gives
		// modified <= R. If S.compareTo(R) is 1, it gives S < modified < R and marks the filter
		// handled. Otherwise S adds modified >= S. If E sorts after R, R replaces E as the upper
		// bound. If not, modified <= E is used and R is dropped. With no E, R becomes the upper
		// bound.
		String dateStr = "";
		boolean addRevision = false;
		boolean handled = false;
		if(revisionDate != null && startDate == null && endDate == null){
			addRevision = true;
		} else {
			if(startDate!= null && startDate.length()>0){
				startDate = startDate.trim();
				if(revisionDate != null){
					revisionDate = revisionDate.trim();
					if(startDate.compareTo(revisionDate) == 1){
						addRevision = true;
						q += "FILTER ( ";
						dateStr += "?modified > \""+ escapeLiteral(startDate) + "\"^^xsd:dateTime && ?modified < \""+ escapeLiteral(revisionDate) + "\"^^xsd:dateTime";
						handled = true;
					}
				}
				if(!addRevision){
					q += "FILTER ( ";
					dateStr += "?modified >= \""+ escapeLiteral(startDate) + "\"^^xsd:dateTime ";
				}
			}
			if(!addRevision){
				if(endDate!= null && endDate.length()>0){
					endDate = endDate.trim();
					if(revisionDate != null){
						revisionDate = revisionDate.trim();
						if(endDate.compareTo(revisionDate) > 0){
							addRevision = true;
						}
					}
					if(!addRevision){						
						if(dateStr.length() == 0){
							q += "FILTER ( ";
						}else{
							dateStr += " && ";
						}
						dateStr += "?modified <= \""+ escapeLiteral(endDate) + "\"^^xsd:dateTime ";
					}
				}else{
					if(revisionDate != null ){
						addRevision = true;
					}
				}
			}
		}
		// handled stops R from being added a second time when the start-and-revision range already
		// includes it.
		if(addRevision && !handled){
			// Adds the closing quote and datatype here, because the revision bound is always the
			// last term of the filter.
			revisionDate = escapeLiteral(revisionDate.trim()) +"\"^^xsd:dateTime";
			if(dateStr.length() == 0){
				q += "FILTER ( ";
			}else{
				dateStr += " && ";
			}
			dateStr += "?modified <= \"" + revisionDate;			
		}
		if (dateStr.length() > 0) {					
			q += dateStr +" ) .\n";
		}
		// Orders newest first, which sets the order of the Seq built from these results.
		q   += " }\n" +
				"}\n" +
				"ORDER BY DESC(?modified)";
		return q;
	}

	/**
	 * Adds no checks of its own. The missing uri and token case is rejected in execute instead.
	 */
	@Override
	protected void validate() throws Exception
	{
		super.validate();
	}

	/**
	 * Factory that returns a new command for each request, since execute keeps per-request state
	 * in fields.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
	{
		return new HistoryGetRequest(context, domainService);
	}

	/**
	 * Narrows the context held by the base class to the internal context type, which gives access
	 * to getService and the raw request.
	 */
	@Override
	public IInternalHttpServiceExecutionContext getContext()
	{
		return (IInternalHttpServiceExecutionContext) this.context;
	}

}
