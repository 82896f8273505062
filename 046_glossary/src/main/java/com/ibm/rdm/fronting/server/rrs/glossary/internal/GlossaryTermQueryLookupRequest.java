/*
 * Answers a glossary term lookup by running a text search for the requested terms, turning the
 * hits into a SPARQL query against the query service, and building an RDF result sequence from the
 * bindings. The constructor reads the paging, baseline and match-type parameters into fields. The
 * query builder, the next-page link and the term matching all read those fields later. execute
 * runs the steps in a fixed order: search, query, build the model, batch-fetch primary text the
 * query could not return inline, then write RDF/XML with status 200, or 206 when the text search
 * was partial.
 */
package com.ibm.rdm.fronting.server.rrs.glossary.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcCoreV10;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.query.internal.SimpleTextSearchQueryBuilder;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearchResultsSaxHandler.SearchResult;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

/**
 * Implements the glossary term lookup operation.
 *
 * The 'terms' query parameter is turned into a full text search over the glossary; the matching
 * glossary term entries are then resolved with a SPARQL query. Results are paged according to the
 * 'oslc.pageSize' (defaults to 25) and 'oslc.pageno' query parameters.
 *
 * 2xx return codes:
 *    200 - Success and all result elements are included
 *    206 - Success, but the text search only returned partial results.
 */

public class GlossaryTermQueryLookupRequest extends RRSHttpCommandBase
{
	/**
	 * getGlossaryFrontingNamespace cuts the fronting URL just before the last occurrence of this
	 * fragment, also dropping the one separator character in front of it.
	 */
	private static final String TERMS_LOOKUP_FRAGMENT="termslookup";
	
	private static final String TERMS_PARAM_NAME="terms";
	private static final String PAGE_SIZE_PARAM_NAME="oslc.pageSize";
	private static final String PAGE_NO_PARAM_NAME="oslc.pageno";
	private static final String PAGING_PARAM_NAME="paging";
	private static final String MATCH_TYPE_PARAM_NAME = "termMatch";
	/**
	 * Separator of the comma-joined alternate spellings in the ST binding; each piece is trimmed
	 * before it is matched.
	 */
	private static final String TERMS_LIST_DELIMITER=",";

	/**
	 * Passed as the base URI both when the batched GET responses are read and when the result
	 * model is written.
	 */
	private static final String NO_RELATIVE_URL = new String();
	
	private static final int DEFAULT_PAGESIZE=25;
	private static final int DEFAULT_PAGE_OFFSET=1;

	/**
	 * Match mode shared by the search string builder, the next-page link and termMatches, which
	 * knows only "startsWith", "contains" and "exact" and returns false for any other value.
	 */
	private String termMatch = "contains";
	/**
	 * Together with pageNumber this drives the LIMIT and OFFSET clauses of the SPARQL query; page
	 * numbers count from 1.
	 */
	private int pageSize=DEFAULT_PAGESIZE;
	private int pageNumber =DEFAULT_PAGE_OFFSET;

	/**
	 * When null, the plain query URL is used; when set, the history URL carries it, and it is also
	 * passed to the text search and repeated in the next-page link.
	 */
	private String baseline = null;
	
	protected GlossaryTermQueryLookupRequest(IInternalHttpServiceExecutionContext context)
	{
		super(context,null);
		// Parameters are read once, at construction; a non-numeric page size or page number makes
		// Integer.parseInt throw NumberFormatException here, before execute runs.
		String pageSizeParamValue=RequestUtils.getFirstParameterValue(httpContext.getRequest(), PAGE_SIZE_PARAM_NAME);
		String pageNoParamValue=RequestUtils.getFirstParameterValue(httpContext.getRequest(), PAGE_NO_PARAM_NAME);
		String baselineParamValue=RequestUtils.getFirstParameterValue(httpContext.getRequest(), "baseline");
		String termMatchParamValue = RequestUtils.getFirstParameterValue(httpContext.getRequest(), MATCH_TYPE_PARAM_NAME);

		if (pageSizeParamValue != null) {
			pageSize=Integer.parseInt(pageSizeParamValue);
		}
		if (pageNoParamValue != null) {
			pageNumber =Integer.parseInt(pageNoParamValue);
		}
		if (baselineParamValue != null) {
			baseline =baselineParamValue;
		}
		if (termMatchParamValue != null) {
			termMatch = termMatchParamValue;
		}
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context)
	{
		return new GlossaryTermQueryLookupRequest(context);
	}

	@Override
	protected void execute() throws Exception
	{
		// The raw terms value is used three ways: to build the search string, in the next-page
		// link, and as the comparison text in termMatches.
		String termsParamValue=RequestUtils.getFirstParameterValue(httpContext.getRequest(),TERMS_PARAM_NAME);

		String searchString = new SimpleTextSearchQueryBuilder().generateSearchString(termMatch, termsParamValue);
		GlossaryTermTextSearch textSearch = new GlossaryTermTextSearch(httpContext, baseline);

		List<SearchResult> textSearchResults = textSearch.search(searchString);
		// Starting from an empty result set means no hits skips the SPARQL round trip but still
		// yields a result sequence with its next-page link.
		QueryResults queryResults = emptyQueryResults();
		if (textSearchResults.size() > 0) {
			String sparqlQueryString = buildSparqlQueryStringWithTextSearchResults(textSearchResults);
			// executeSparql wraps every failure in a RuntimeException, so a failed query aborts
			// the whole lookup.
			queryResults = executeSparql(sparqlQueryString, baseline);
		}

		// any artifacts that we found which the user can view
		// with partial primary text should be collected
		Map<String, Resource> bigTextArtifacts = new Hashtable<String,Resource>();
		// buildResultModel fills bigTextArtifacts with resources owned by resultModel, and
		// fetchMissingPrimaryText adds text to those same objects, so the fetch must run after
		// building and before the model is written.
		Model resultModel= buildResultModel(termsParamValue, queryResults, bigTextArtifacts);
		fetchMissingPrimaryText(resultModel, bigTextArtifacts, true); 
		// The status reflects only the text search's partial flag, not whether every batched
		// primary-text fetch succeeded.
		addResultToHTTPResponse(resultModel, textSearch.isPartialResults());
	}

	/**
	 * An empty list rather than null lets buildResultModel iterate without a null check.
	 */
	private QueryResults emptyQueryResults() {
		QueryResults queryResults = new QueryResults();
		queryResults.setResults(new ArrayList<Result>());
		return queryResults;
	}

	/**
	 * Returns at once when the flag is false or the map is empty. Otherwise one batch command
	 * issues a GET per artifact, and the responses are merged back into the result model.
	 */
	private void fetchMissingPrimaryText(Model resultModel, Map<String, Resource> bigTextArtifacts, boolean blockForMissingText) throws Exception {
		if (blockForMissingText && bigTextArtifacts.size() > 0) {
			BatchRequestCommand batchCmd = buildMultiGetCommandForPartialTermArtifacts(bigTextArtifacts);
			ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
			// this may modify resources within the request object
			// including (following a successful run) making the result value available
			// to this command
			commandRunner.runCommand(batchCmd);
			// After runCommand the batched commands' contexts hold their HTTP responses, which the
			// populate step reads.
			List<IBatchableCommand> executedCommands = batchCmd.getCommands();
			populatePartialTermArtifactsWithPrimaryText(resultModel,bigTextArtifacts, executedCommands);
		}
	}

	/**
	 * For each batched GET that returned 200, this finds the artifact in the map by its base URI
	 * and loads the response into a fresh model. It then finds the node whose hasAttrDef is the
	 * project's primary-text attribute definition and copies its rdf:value onto the artifact as an
	 * XML literal. Any other status is skipped, so that artifact stays without primary text.
	 */
	private void populatePartialTermArtifactsWithPrimaryText(Model resultModel,Map<String, Resource> bigTextArtifacts,
			List<IBatchableCommand> executedCommands) throws Exception {
		for (int i=0;i<executedCommands.size();i++) {
			IBatchableCommand getRequirementCmd = executedCommands.get(i);
			HttpResponse batchedArtifactGETResponse=getRequirementCmd.getContext().getResponse();
			int batchedArtifactGETStatus = batchedArtifactGETResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK==batchedArtifactGETStatus) {
				// we have acquired primary text
				String artifactUri=RequestUtils.getBaseUri(getRequirementCmd.getContext(),false);
				Resource bigTextArtifact=bigTextArtifacts.get(artifactUri);
				// The type system comes from the artifact's own resource context, because one
				// result can hold artifacts from several projects.
				String artifactProjectUri=bigTextArtifact.getProperty(JFSFoundationVocabulary.resourceContext).getResource().getURI();
				IProjectTypeSystem projectTypeSystem=super.getProjectTypeSystem(artifactProjectUri);

				Model batchedArtifactGetModel = RRMRequirements.initialiseRRMModel();
				batchedArtifactGetModel.read(batchedArtifactGETResponse.getEntity().getContent(),NO_RELATIVE_URL);

				Resource primaryTextAttrDef=projectTypeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.PrimaryText,httpContext);
				// Recreating the definition resource inside the batched model lets
				// listResourcesWithProperty match statements of that model by URI.
				Resource primaryTextAttrDefAsResource=batchedArtifactGetModel.createResource(primaryTextAttrDef.getURI());
				// Only the first node carrying the primary-text definition is used.
				Resource primaryTextParentBNode=batchedArtifactGetModel.listResourcesWithProperty(RRMRequirements.hasAttrDef,primaryTextAttrDefAsResource).nextResource();
				Statement primaryTextAttrVal=primaryTextParentBNode.getProperty(RDF.value);
				String primaryTextString=primaryTextAttrVal.getString();

				// The property is made in the batched model but added to a resource of the result
				// model; Jena identifies properties by URI, so the statement lands in the result
				// model.
				Property primaryTextAsProperty=batchedArtifactGetModel.createProperty(WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
				// The true flag marks the text as well-formed XML, the same as the inline primary
				// text built in buildResultModel.
				Literal primaryTextXmlLiteral=resultModel.createLiteral(primaryTextString, true);
				bigTextArtifact.addProperty(primaryTextAsProperty, primaryTextXmlLiteral);
			} 
		}
		
	}

	/**
	 * Builds one MultiRequestInfo per artifact URI, then turns each into a RequirementGetRequest.
	 * Each request gets a GET context that reuses the incoming request's access token and
	 * correlation id, and all of them are added to one BatchRequestCommand.
	 */
	private BatchRequestCommand buildMultiGetCommandForPartialTermArtifacts(Map<String, Resource> bigTextArtifacts) throws Exception {
		BatchRequestCommand batchCmd = BatchRequestCommand.create(httpContext, null);
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);

		List<MultiRequestInfo> multiRequests=new ArrayList<MultiRequestInfo>();
		for(Resource bigTextArtifact : bigTextArtifacts.values()) {
			MultiRequestInfo multiRequest = new MultiRequestInfo(bigTextArtifact.getURI(), HttpConstants.HttpMethod.GET.name());
			multiRequests.add(multiRequest);
		}

		for (MultiRequestInfo requestInfo: multiRequests) {
			// Left empty: the inner GETs send no extra headers.
			HashMap<String,String> additionalHeaders=new HashMap<String,String>();
			String resourceUrl=requestInfo.getLocation();
			IInternalHttpServiceExecutionContext commandContext = 
					internalExecutionService.createCommandContextForGet(
							internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest()),
							RRCConstants.Service.Resources, resourceUrl, additionalHeaders,
							internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest()));

			RequirementGetRequest getRequirementCmd = (RequirementGetRequest) RequirementGetRequest.create(commandContext, new RequirementServiceInternal());
			batchCmd.addCommand(getRequirementCmd);
		}
		return batchCmd;
	}


	/**
	 * Creates the result sequence and its next-page link, then adds one artifact resource per
	 * query row. The resource carries its context, type and primary text (or queues the artifact
	 * for a batch fetch), and its primary and alternate terms, split by whether they match the
	 * search.
	 */
	private Model buildResultModel(String termsParamValue, QueryResults queryResults, Map<String, Resource> bigTextArtifacts) throws Exception {


		Model resultModel=RRS30.createModel();
		// need to create prefixes/namespaces to how OSLC wishes to see them
		PrefixMapping rrsTypesPrefixMapping=resultModel.setNsPrefix(XmlNamespaces.RRS30Types.getPrefix(), XmlNamespaces.RRS30Types.getURL());
		PrefixMapping jfsPrefixMapping=resultModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		PrefixMapping oslcPrefixMapping=resultModel.setNsPrefix(XmlNamespaces.OSLC_Core.getPrefix(), XmlNamespaces.OSLC_Core.getURL());

		resultModel.setNsPrefixes(rrsTypesPrefixMapping);
		resultModel.setNsPrefixes(jfsPrefixMapping);
		resultModel.setNsPrefixes(oslcPrefixMapping);

		//create the result sequence, named after the request URI and typed as glossary term lookup results
		Seq resultResource=resultModel.createSeq(URLDecoder.decode(httpContext.getRequest().getRequestLine().getUri(),CharSet.Utf8.getJavaNioCanonicalForm()));
		resultResource.addProperty(RDF.type,RRMRequirements.glossaryTermLookUpResultsType);

		// This local string shadows the pageSize field: the raw parameter text is echoed into the
		// link, and 25 is used when it is absent.
		String pageSize = RequestUtils.getFirstParameterValue(httpContext.getRequest(), PAGE_SIZE_PARAM_NAME);

		// With match "contains", terms "acc", no baseline and page 1, the link ends
		// "?termMatch=contains&terms=acc&oslc.pageno=2&oslc.pageSize=25&paging=true"; it is added
		// whatever the number of results.
		StringBuilder nextPageUrlBuilder=new StringBuilder(RequestUtils.getBaseUri(httpContext,false));
		
		// the next page is requested with the same match type, terms and baseline
		nextPageUrlBuilder.append("?").append(MATCH_TYPE_PARAM_NAME).append("=").append(encodeQueryValue(termMatch));
		if (termsParamValue != null) {
			nextPageUrlBuilder.append("&").append(TERMS_PARAM_NAME).append("=").append(encodeQueryValue(termsParamValue));
		}
		if (baseline != null) {
			nextPageUrlBuilder.append("&").append("baseline").append("=").append(encodeQueryValue(baseline));
		}
		
		// The next page is always the current page plus one, for example page 1 gives 2.
		nextPageUrlBuilder.append("&").append(PAGE_NO_PARAM_NAME).append("=").append(this.pageNumber+1);
		nextPageUrlBuilder.append("&").append(PAGE_SIZE_PARAM_NAME).append("=").append(pageSize==null?DEFAULT_PAGESIZE:pageSize);
		nextPageUrlBuilder.append("&").append(PAGING_PARAM_NAME).append("=").append(Boolean.TRUE.toString());
		
		Resource nextPageUrlAsResource=resultModel.createResource(nextPageUrlBuilder.toString());

		resultResource.addProperty(OslcCoreV10.nextPage,nextPageUrlAsResource);

		// Each row's binding names match the SELECT variables in
		// buildSparqlQueryStringWithTextSearchResults: R1, PT, ST, pText, resourceCtx,
		// artifactType and hasPText.
		List<Result> resultList=queryResults.getResults();
		// for each result create a resource with rdf:type set to artifactType and corresponding properties;
		for (int j=0;j<resultList.size();j++) {
			Result qResult=resultList.get(j);
			// R1 is the term's origin artifact; createResource with an existing URI returns that
			// same resource in the model.
			String artifactUrl=qResult.getBindingByName("R1").getUri();
			// create a resource for this answer
			Resource artifactResource = resultModel.createResource(artifactUrl);
			resultResource.add(artifactResource);

			// set the resource context of this artifact
			String resourceCtxtUrl=qResult.getBindingByName("resourceCtx").getUri();
			// populatePartialTermArtifactsWithPrimaryText later reads this property to pick the
			// project type system for the batch fetch.
			artifactResource.addProperty(JFSFoundationVocabulary.resourceContext,resultModel.createResource(resourceCtxtUrl));

			// TODO may want to check this against a structure where we have our types
			String artifactTypeUrl=qResult.getBindingByName("artifactType").getUri();
			artifactResource.addProperty(RRMRequirements.ofType,resultModel.createResource(artifactTypeUrl));
			artifactResource.addProperty(RDF.type,RRMRequirements.artifactType);
			
			// get primary text value if available
			// NB primary text may not always be present
			Property primaryTextAsProperty=resultModel.createProperty(WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
			Binding primaryTextTextBinding=qResult.getBindingByName("pText");
			// Three cases: pText bound puts the text inline; otherwise hasPText bound queues the
			// artifact for the batch fetch; neither bound leaves it with no primary text.
			if (primaryTextTextBinding != null) {
				String primaryText=primaryTextTextBinding.getLiteral().getContent();
				// 'true' indicates that it will be parsed for XML
				Literal primaryTextXmlLiteral=resultModel.createLiteral(primaryText, true);
				artifactResource.addProperty(primaryTextAsProperty, primaryTextXmlLiteral);
			} else {// Constrained/Partial primary text
				Binding hasPrimaryTextBinding = qResult.getBindingByName("hasPText");
				if (hasPrimaryTextBinding != null) {
					// don't have text, but accumulate so we can batch a fetch
					bigTextArtifacts.put(artifactResource.getURI(), artifactResource);
				}
			}
			
			// we'll collect all of the terms together, and if we match
			// we'll place the matched term and alternatives into their
			// own anonymous node
			Resource matchedTermsBNode = resultModel.createResource();
			artifactResource.addProperty(RRMRequirements.matchedGlossaryTerm,matchedTermsBNode);

			// PT is a required pattern in the query, so this binding is present on every row. With
			// match "contains" and terms "acc", the term "Account" upper-cases to "ACCOUNT", which
			// contains "ACC", so it goes under the matched node.
			String primaryTerm = qResult.getBindingByName("PT").getLiteral().getContent();
			if (termMatches(primaryTerm,termsParamValue)) {
				// collect under the matched node
				matchedTermsBNode.addLiteral(RRMRequirements.primaryGlossaryTerm,primaryTerm);
			} else {
				// collect under the glossary artifact node
				artifactResource.addLiteral(RRMRequirements.primaryGlossaryTerm,primaryTerm);
			}

			Binding altSpellingBinding=qResult.getBindingByName("ST");
			if (altSpellingBinding != null) {
				String secondaryTerms = altSpellingBinding.getLiteral().getContent();
				// For "Acct, A/C" the split gives "Acct" and " A/C", and trimming turns the second
				// into "A/C" before matching.
				String[] altSpellingsSplit=secondaryTerms.split(TERMS_LIST_DELIMITER);
				// This name is multivalued, there may be more than one value for this name and these values are separated by ',' 
				for (String altTerm:altSpellingsSplit) {
					altTerm=altTerm.trim();
					if (termMatches(altTerm,termsParamValue)) {
						matchedTermsBNode.addLiteral(RRMRequirements.alternateGlossaryTerm,altTerm);
					} else {
						artifactResource.addLiteral(RRMRequirements.alternateGlossaryTerm,altTerm);
					}
				}
			}
		}

		return resultModel;
	}
	
	/**
	 * Compares case-insensitively by upper-casing both sides, using the termMatch field rather
	 * than a parameter. For example, startsWith with "Cust" against "customer" is true, while
	 * exact with "cust" against "Customer" is false.
	 */
	private boolean termMatches(String primaryTerm, String searchString) {
		if ("startsWith".equals(termMatch)) {
			return primaryTerm.toUpperCase().startsWith(searchString.toUpperCase());
		} else if ("contains".equals(termMatch)) {
			return primaryTerm.toUpperCase().contains(searchString.toUpperCase());
		} else if ("exact".equals(termMatch)) {
			return primaryTerm.toUpperCase().equals(searchString.toUpperCase());
		}
		return false;
	}

	/**
	 * Sends the query to the service URL with ARQ syntax and a size of 1000000 appended. A non-200
	 * status turns the response body into the error message of a RuntimeException, and a 200 body
	 * is parsed into QueryResults. The finally block always releases the response and only prints
	 * any error raised while releasing it.
	 */
	private QueryResults executeSparql(String queryString, String baselineUrl) {
		IHttpClientWrapperService httpClient=null;
		HttpResponse jfsResponse=null;
		InputStream input;
		QueryResults queryResults=null;
		try { 	
			  httpClient=context.getService(IHttpClientWrapperService.class);
			
			  String queryURL = new StringBuilder(String.valueOf(getJFSQueryUrl(httpContext, baselineUrl))).append(
					  "&syntax=ARQ&size=1000000").toString();
			  jfsResponse=httpClient.query(queryURL, queryString, httpContext.getRequest());
			  StatusLine statusLine=jfsResponse.getStatusLine();
			  if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				  input=jfsResponse.getEntity().getContent();
				  // The body is decoded with the platform default charset.
				  String body = new String(StreamUtil.toBytes(input));
				  String msg = NLS.bind(ServerMessages.Glossary_Term_Lookup_JFS_Query_Error,body);
				  throw new RuntimeException(msg);
			  } else {
				  input=jfsResponse.getEntity().getContent();
				  QueryResultsParser qrp=new QueryResultsParser(input);
				  queryResults=qrp.getQueryResults();
			  } 
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {												
				if (jfsResponse !=null&& httpClient!=null) {					
					httpClient.finalizeResponse(jfsResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return queryResults;
	}

	/**
	 * builds a sparql query string based from the glossary
	 *  
	 * @throws RRSException 
	 */
	private String buildSparqlQueryStringWithTextSearchResults(List<SearchResult> results) throws Exception, RRSException {
		// Only term entries that are part of this glossary namespace are matched by the query.
		String glossaryStorageURL = getGlossaryFrontingNamespace();
		
		StringBuilder sparqlBuilder = new StringBuilder();
		sparqlBuilder.append("PREFIX dcterms:<http://purl.org/dc/terms/>\n");
		sparqlBuilder.append("PREFIX jfs:<http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparqlBuilder.append("PREFIX owl:<http://www.w3.org/2002/07/owl#>\n");
		sparqlBuilder.append("PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparqlBuilder.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n");

		sparqlBuilder.append("\n");
		// DISTINCT removes identical rows; an artifact with several alternate-term bindings can
		// still yield several rows.
		sparqlBuilder.append("SELECT DISTINCT ?R1 ?PT ?ST ?pText ?resourceCtx ?artifactType ?hasPText\n");
		sparqlBuilder.append("WHERE {\n");
		sparqlBuilder.append("\n");
		sparqlBuilder.append("	?TermInfo rm:ofType ?artifactType .\n");
		sparqlBuilder.append("	?TermInfo dcterms:isPartOf <").append(glossaryStorageURL).append("> .\n");
		sparqlBuilder.append("	?TermInfo rm:originArtifact ?R1 .\n");
		sparqlBuilder.append("	?TermInfo rm:primaryGlossaryTerm ?PT .\n");
		// OPTIONAL keeps term entries that lack a primary-text marker or alternate terms; those
		// variables are then left unbound.
		sparqlBuilder.append("	OPTIONAL {\n");
		sparqlBuilder.append("		?TermInfo rm:termHasPrimaryText ?hasPText .\n");
		sparqlBuilder.append("	}\n");
		sparqlBuilder.append("	OPTIONAL {\n");
		sparqlBuilder.append("		?TermInfo rm:alternateGlossaryTerm ?ST .\n");
		sparqlBuilder.append("	}\n");
		sparqlBuilder.append("	?TermInfo jfs:resourceContext ?resourceCtx .\n");
		// The FILTER is an OR over the text-search hit URLs; two hits a and b give "?TermInfo =
		// <a> ||" then "?TermInfo = <b>".
		sparqlBuilder.append("	FILTER (\n\n");
		Iterator<SearchResult> resultsIterator = results.iterator();
		while(resultsIterator.hasNext()) {
			SearchResult searchResult = resultsIterator.next();
			// "||" is appended only while more hits follow, so the last condition has no trailing
			// operator.
			sparqlBuilder.append("		?TermInfo = <").append(searchResult.url).append("> " + ( resultsIterator.hasNext() ? "||" : "")  + "\n");
		}
		sparqlBuilder.append("	) .\n");

		// additional clause for jfs resource context filtering only when context is available
		if (httpContext.getJfsOwningContext() != null
				&& httpContext.getJfsOwningContext().length() > 0) {
			sparqlBuilder.append("	?TermInfo jfs:resourceContext <").append(httpContext.getJfsOwningContext()).append("> .\n");
			
			sparqlBuilder.append("\n");
			// With an owning context, the project's own primary-text attribute definition is
			// matched directly by URI.
			IProjectTypeSystem projectTypeSystem = super.getProjectTypeSystem();
			Resource primaryTextAttrDef=projectTypeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.PrimaryText,httpContext);
			sparqlBuilder.append("\n	OPTIONAL {\n");
			sparqlBuilder.append("		GRAPH ?g1 {\n");
			sparqlBuilder.append("			?R1 rm:hasAttrVal ?R1_av1 .\n");
			sparqlBuilder.append("			?R1_av1 rm:hasAttrDef <").append(primaryTextAttrDef.getURI()).append("> .\n");
			sparqlBuilder.append("			?R1_av1 rdf:value ?pText .\n");
			sparqlBuilder.append("		}\n");
			sparqlBuilder.append("	}\n");
			
		} else { // no owning context available
			// Without an owning context, any attribute definition declared owl:sameAs the
			// well-known primary-text resource is accepted.
			String primaryTextUri = WellKnownAttributeDefinition.PrimaryText.getResource().getURI();
			sparqlBuilder.append("\n	OPTIONAL {\n");
			sparqlBuilder.append("		GRAPH ?g1 {\n");
			sparqlBuilder.append("			?R1 rm:hasAttrVal ?R1_av1 .\n");
			sparqlBuilder.append("			?R1_av1 rm:hasAttrDef ?R1_ad1 .\n");
			sparqlBuilder.append("			?R1_av1 rdf:value ?pText .\n");
			sparqlBuilder.append("		}\n");
			sparqlBuilder.append("		?R1_ad1 <http://www.w3.org/2002/07/owl#sameAs> <").append(primaryTextUri).append("> .\n");
			sparqlBuilder.append("	}\n");
		}
		sparqlBuilder.append("}\n");
		// Ordering by primary term gives LIMIT and OFFSET a defined sequence to page through.
		sparqlBuilder.append("ORDER BY asc(?PT)\n");
		sparqlBuilder.append("LIMIT ").append(this.pageSize).append("\n");
		sparqlBuilder.append("OFFSET ").append(getOffset()).append("\n");
		
		return sparqlBuilder.toString();
	}

	/**
	 * Multiplies in long, so (pageNumber-1)*pageSize cannot overflow int before the clamp; page 3
	 * at size 25 gives 50, and a page number of 0 or below gives 0.
	 */
	private int getOffset()
	{
		long offset=0;
		if (pageNumber >0) {
			offset=(long)(pageNumber-1)*pageSize;
		}
		return (int)Math.max(Integer.MIN_VALUE, Math.min(offset, Integer.MAX_VALUE));
	}

	/**
	 * For a fronting URL ending in "/g1/termslookup" the result ends in "/g1", since the character
	 * before the fragment is cut as well.
	 */
	private String getGlossaryFrontingNamespace() throws Exception {
		String glossaryTermsLookupStorageURL = RequestUtils.getResourceMapping(httpContext).getRRSFrontingResourceUrl();
		return glossaryTermsLookupStorageURL.substring(0, glossaryTermsLookupStorageURL.lastIndexOf(TERMS_LOOKUP_FRAGMENT) - 1);
	}
	
	/**
	 * With no baseline, the configured query URL comes from the IConfig service; with one, the
	 * history URL from the Config singleton gets an encoded baseline parameter appended.
	 */
	private static String getJFSQueryUrl(IInternalHttpServiceExecutionContext context, String baselineUrl) {
		String queryUrl;
		if (baselineUrl == null) {
			queryUrl = context.getService(IConfig.class).getJFSQueryUrl();
		} else {
			queryUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSHistoryUrl())).append("&")
					.append("baseline").append("=").append(encodeQueryValue(baselineUrl)).toString();
		}
		return queryUrl;
	}

	/**
	 * Applies form URL encoding in UTF-8 (a space becomes '+'), and rethrows an
	 * unsupported-encoding failure as an unchecked IllegalStateException.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, CharSet.Utf8.getJavaNioCanonicalForm());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void validate() throws Exception { 
		/* no validation to perform */	
	}

	/**
	 * Serializes to RDF/XML-ABBREV in memory first, so Content-Length can be set to the exact byte
	 * count before the entity is returned.
	 */
	private void addResultToHTTPResponse(Model resultModel, boolean partialResults) throws UnsupportedEncodingException {
		// need to stream out rdf+xml abbrev		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		resultModel.write(bos,"RDF/XML-ABBREV", NO_RELATIVE_URL);
		byte[] resultBytes=bos.toByteArray();
		InputStream contentStream=new ByteArrayInputStream(resultBytes);

		BasicHttpEntity outEntity=new BasicHttpEntity();
		httpContext.getResponse().setEntity(outEntity);
		outEntity.setContent(contentStream);

		httpContext.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		httpContext.getResponse().setHeader("Content-Length", String.valueOf(resultBytes.length));
		httpContext.getResponse().setStatusCode( partialResults ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK);
	}

}
