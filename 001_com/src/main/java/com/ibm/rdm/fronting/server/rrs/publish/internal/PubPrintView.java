/*
 * Builds a print-ready XML data source for a module seen through a saved or cached view, then
 * writes it as the HTTP response. The constructor reads and checks the request parameters:
 * project, module, view URI or cache id, page size and number, and locale. It loads the view
 * definition and the project type system. execute writes project and module info, turns the view's
 * client-data columns into header elements and a column map, and, when a page size is given, picks
 * the artifacts for the requested page. It then rebuilds the view, runs it, and appends one
 * artifact element per result row, with field values resolved to display text. The column map and
 * the content column URIs are filled while headers are resolved and read while rows are written,
 * so resolveViewClientData must run before getViewResults.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkedResourceInfoRetriever;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEDSXFiles;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one print request: the parsed parameters, the loaded view model, the column
 * map, and the output DOM element that every later step appends to.
 */
@SuppressWarnings("unused")
public class PubPrintView extends PubResourceBase {

	private static final String UNUSED = "unused"; //$NON-NLS-1$
	
	/**
	 * Supplies the execution context, request scope, configuration, describe lookups and link type
	 * info used throughout; it is set once in the constructor.
	 */
	private PubResourceContext context = null;
	private final IInternalDomainService domainService;
	/**
	 * Page number kept as a string and parsed with Integer.parseInt where it is used. The
	 * constructor sets it to "1" when a size is given without a page.
	 */
	private String page;
	private final String size;
	/**
	 * Set by getPageArtifacts when more artifacts follow the current page; getViewResults reads it
	 * to decide whether to add a next-page link.
	 */
	private boolean hasNextPage = false;
	private final String viewURI;
	private final String viewCacheId;
	private final String moduleURI;
	/**
	 * Starts as a wrapper over viewDefinitionModel and is replaced in execute by the view that the
	 * builder returns; getViewResults then runs that rebuilt view.
	 */
	private GridView gridView; 
	/**
	 * Root ds:dataSource element of the output document; headers, info, artifacts and the totals
	 * are all added under it.
	 */
	private PubElement dataSourcePubElement;
	private String projectURI;
	/**
	 * Maps a column URI to its ViewColumn, which holds the field id, title, data type and width.
	 * It is filled by addHeaderElement and used to filter, type and number every field written
	 * later.
	 */
	private Map<String,ViewColumn> columnsReference;
	/**
	 * Date-time pattern for the request locale; resolveFieldValue uses it to reformat values that
	 * parse as dates.
	 */
	private final String pattern;
	private Locale locale;
	/**
	 * URI of the column that holds the artifact's primary text. isViewContentColumn uses it, and
	 * image and wrapper fields are filed under it.
	 */
	private String contentColumnURI = null;
	/**
	 * Attribute definition URL that stands for MODULE_CONTENT_COL; addFieldElement looks up the
	 * header under this URL, and the image width comes from its column.
	 */
	private String contentAliasColumnURI = null;
	private final IProjectTypeSystem typeSystem; 
	private final String showAttributes;
	/**
	 * RDF model of the view definition, loaded from storage or from the view cache. It must be
	 * non-null by the end of the constructor.
	 */
	private Model viewDefinitionModel = null;
	private final LinkedResourceInfoRetriever retriever4Title;
	/**
	 * True once a comment-count column is resolved; it turns on the batched review-comment lookup
	 * in getViewResults.
	 */
	private boolean isShowingCommentsColumn = false;
	/**
	 * Pseudo column URI for the module content; resolveColumnInfo maps it to primary text and
	 * records the real attribute URL as contentAliasColumnURI.
	 */
	private static String MODULE_CONTENT_COL = "http://com.ibm.rdm/viewdata#moduleContentColumn"; //$NON-NLS-1$

	public PubPrintView( IInternalDomainService domainService, PubResourceContext pubResourceContext) throws Exception {
		context = pubResourceContext;
		this.domainService = domainService;
		URLDisector requestUrl = new URLDisector( context.getExecutionContext().getRequest() );
		retriever4Title=new LinkedResourceInfoRetriever(context.getExecutionContext());
		PublishService.logger.debug( NLS.bind("Serving:\n {0}", context.getExecutionContext().getRequest().toString()) ); //$NON-NLS-1$
		

		// A page is only meaningful with a size. Without size, page stays null and
		// getPageArtifacts returns null, so no paging happens.
		size = requestUrl.getFirstValue("size", null);
		page = requestUrl.getFirstValue("page", null);
		if(size != null && page == null) {
			page = "1"; //$NON-NLS-1$
		}
		viewCacheId = requestUrl.getFirstValue("viewCacheId", null);
		// Defaults to the string "false"; execute reads it with Boolean.parseBoolean, so any value
		// other than a case-insensitive "true" means false.
		showAttributes = requestUrl.getFirstValue("showAttributes", Boolean.FALSE.toString()); //$NON-NLS-1$
        
		projectURI = requestUrl.getFirstValue("projectURI", null);
		
		// A missing or blank project is rejected before any lookup that needs it.
		if ( CharUtil.isNullOrBlank( projectURI ) ) {
		  throw RRSException.newBadRequestException( NLS.bind( 
				  RRSNLS.getNLS( PublishMessages.class ).PrintView_MissingProject, "") ); //$NON-NLS-1$
		}
		
		// A bare project id is made absolute. For example, "_abc" becomes the project areas URL
		// followed by "/_abc"; a URI already under the front-side URL is kept.
		if (!projectURI.startsWith(Config.getInstance().getRDMFrontSideURL())){
			projectURI = Config.getInstance().getJFSProjectAreasUrl() + "/" + projectURI; //$NON-NLS-1$
		}
		
		String moduleURIfromRequest = requestUrl.getFirstValue("moduleURI", null);
		
		// A module id that is not under the front-side URL is turned into a fronting resource URL.
		// A blank value passes through unchanged and is rejected just below.
		if(!CharUtil.isNullOrBlank( moduleURIfromRequest) && !moduleURIfromRequest.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			moduleURI = RRCConstants.Service.Resources.getFrontingUrl(moduleURIfromRequest);
			
		}else {
			moduleURI = moduleURIfromRequest;
		}
		
		if ( CharUtil.isNullOrBlank( moduleURI ) ) {
		  throw RRSException.newBadRequestException( NLS.bind( 
				  RRSNLS.getNLS( PublishMessages.class ).PrintView_MissingModule, "") ); //$NON-NLS-1$
		}
		
		String viewURIfromRequest = requestUrl.getFirstValue("viewURI", null);
		
		// Same normalisation for the view: a relative view id becomes a fronting views URL.
		if ( (!CharUtil.isNullOrBlank( viewURIfromRequest) && !viewURIfromRequest.startsWith(Config.getInstance().getRDMFrontSideURL())) 
				) {
			viewURIfromRequest = RRCConstants.Service.Views.getFrontingUrl(viewURIfromRequest);
		}
		//check the viewCacheId param
		//if it is empty and the viewURI param is not check the project context of module and viewURI
		//and them match
		if((CharUtil.isNullOrBlank(viewCacheId)) && 
				(!CharUtil.isNullOrBlank(viewURIfromRequest))){
			
		  // When a view URI is given without a cache id, the module's project, the view's project
		  // and the request project must all be equal. A module whose project cannot be found also
		  // fails. Any mismatch is reported as a bad request.
		  String viewProject = null;
		  String moduleProject = context.getResourceProject(moduleURI);
		  if (!CharUtil.isNullOrBlank(viewURIfromRequest)) {
		      viewProject = context.getResourceProject(viewURIfromRequest);
		  }
		  
		  String jtsProject = null;
		  // A component project URI is compared through the project area it belongs to; a plain
		  // project URI is compared as is.
		  if(ComponentProjectUris.isComponentProjectUri(projectURI)){ 
			jtsProject = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectURI);
		  }else {
			jtsProject = projectURI;
		  }
		  if(moduleProject== null || 
				  !moduleProject.equals(viewProject) || !jtsProject.equals(moduleProject)) {

			  throw RRSException.newBadRequestException( NLS.bind( 
					RRSNLS.getNLS( PublishMessages.class ).PrintView_InvalidProject, "") ); //$NON-NLS-1$
		  }
		}


		// The view URI is resolved to its version for the request's configuration, using an
		// execution context chosen for that project and view.
		if(!CharUtil.isNullOrBlank( viewURIfromRequest)) {
			RequestScope reqScope = context.getRequestScope();
			InternalHttpExecutionContext exeContext = context.getProperExecutionContext(reqScope.getConfiguration(), projectURI, viewURIfromRequest);
			VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
			viewURI = versionRequestUtils.getVersionUri(exeContext, viewURIfromRequest);
		}else {
			viewURI = viewURIfromRequest;
		}
		
		// A view URI takes precedence over a cache id. If neither is present, viewDefinitionModel
		// stays null and the check below rejects the request.
		if(viewURI != null && !viewURI.isEmpty()){
			viewDefinitionModel = getViewContent(Model.class, viewURI); 
		}
		else if(viewCacheId != null && !viewCacheId.isEmpty()){
			viewDefinitionModel = getViewContentFromCache(Model.class, viewCacheId);
		}
		
		context.getExecutionContext();
		String resourceURI = requestUrl.getFirstValue("resourceURI", null);
		
		// With no explicit resourceURI, the module is used to pick the type system.
		if(CharUtil.isNullOrBlank(resourceURI) && !CharUtil.isNullOrBlank(moduleURI)) {
			resourceURI = moduleURI;
		}
		
		typeSystem = context.getTypeSystem(resourceURI, projectURI);
		// Covers three cases: no view source, a cache entry that failed to parse, and storage that
		// returned no model.
		if ( viewDefinitionModel == null) {
		  throw RRSException.newBadRequestException( NLS.bind( 
				  RRSNLS.getNLS( PublishMessages.class ).PrintView_MissingView, "") ); //$NON-NLS-1$
		}
		
		// The locale comes from Accept-Language when that header is present and understood;
		// otherwise the JVM default locale is used.
		Header acceptLanguage = context.getExecutionContext().getRequest().getFirstHeader("Accept-Language");
		locale = Locale.getDefault();
		if(acceptLanguage != null) {
			// table content
			locale = GlobalizationUtils.getLocaleForAcceptHeader(acceptLanguage.getValue());
			if(locale == null)
				locale = Locale.getDefault();
		}
		pattern = PublishRPEDSXFiles.getDateTimePattern(1, locale, true, true);
	}
	/**
	 * Reads a serialized view from the view definitions cache and parses it into a fresh model. A
	 * missing entry raises not-found. A parse failure returns null, which the constructor turns
	 * into a missing-view error. Model or GridView is returned depending on clazz; any other class
	 * yields null.
	 */
	private <T> T getViewContentFromCache(Class<T> clazz, String viewCacheId) {
		String viewContent = ViewDefinitionsCache.getInstance(Activator.getInstance()).getFromCache(viewCacheId);
		if(viewContent == null) {
			throw RRSException.newNotFoundException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_MissingViewFromCache, "")); //$NON-NLS-1$
		}
		
		Model model = RRMModel.initialiseRRMModel();
		try {
			// The cached text is read as UTF-8 bytes with an empty base URI, so the stored RDF
			// must carry absolute URIs.
			model.read(new ByteArrayInputStream(viewContent.getBytes(CharSet.Utf8.getJavaCanonicalForm())), ""); //$NON-NLS-1$
		} catch (Exception e) {
		 return null;
		}
		if (Model.class.isAssignableFrom(clazz)) {
			return (T) model;	
		} else if (GridView.class.isAssignableFrom(clazz)) {
			GridView gridView = new GridView(model);
			return (T) gridView;
		} else {
			return null;
		}
	}
	/**
	 * Fetches the view resource through the storage service and adapts the response to a Model, or
	 * wraps it in a GridView, depending on clazz. The execution context's storage params are
	 * reused and pointed at the view URI.
	 */
	public <T> T getViewContent(Class<T> clazz, String viewURI ) {
		if(context.getExecutionContext() == null)
			PublishService.logger.debug("Dummy interface is null"); //$NON-NLS-1$
		IStorageService storage = (IStorageService)Activator.getInstance().getService(IStorageService.class);
		IServiceResponse response = null;
		StorageParams storageParams = context.getExecutionContext().getStorageParams();
		// The conditional match settings are cleared on the shared params so the view is fetched
		// without ETag conditions carried over from the request.
		storageParams.setIfDoesNotMatch(null);
		storageParams.setIfMatches(null);
		response = storage.retrieveResource(storageParams.setURI(viewURI)); 

		// When no project is known yet, it is built from the last path segment of the response's
		// project context. For example, a context ending "/_p1" gives the project areas URL
		// followed by "/_p1".
		if(projectURI == null) {
			projectURI = Config.getInstance().getJFSProjectAreasUrl() + response.getProjectContext().substring(response.getProjectContext().lastIndexOf('/'));
		}
		if (Model.class.isAssignableFrom(clazz)) {
			return (T)response.getAdapter(Model.class);	
		} else if (GridView.class.isAssignableFrom(clazz)) {
			GridView gridView = new GridView((Model)response.getAdapter(Model.class));
			return (T) gridView;
		} else {
			return null;
		}
		
		
	}
	
	public void execute() throws Exception {
		//Parse and generate the XML
		
		Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource"); //$NON-NLS-1$ //$NON-NLS-2$
		dataSourceElement.setPrefix("ds"); //$NON-NLS-1$

		dataSourcePubElement = new PubElement(dataSourceElement, dataSourceDOM);
		
		// namespaces
		for (PubResourceXmlNs ns : PubResourceXmlNs.values()) {
			switch (ns) {
			case DS:
			case H:
			case ATTRIBUTE:
			case RRM:
			case RDF:
				dataSourcePubElement.addAttributeNS(ns.getTagName(), ns.getNamespaceUri());
				break;
			default:
				break;
			}
		}
		// The view and field prefixes are declared because header and field elements use
		// field:name, field:value and field:fieldId.
		dataSourcePubElement.addAttributeNS("xmlns:view","http://galbenia.net/xmlns/alm/rm/view/v0.1");
		dataSourcePubElement.addAttributeNS("xmlns:field","http://galbenia.net/xmlns/alm/rm/field/v0.1");
		dataSourceDOM.appendChild(dataSourceElement);
		//Location section
	
			PubElement infoElement = dataSourcePubElement.addPubElement("rrm:info", null); //$NON-NLS-1$

			PubElement projectElement = doProjectLocation(context, projectURI);
			if (!projectElement.isEmpty()) {			
				PubElement locationElement = infoElement.addPubElement("ds:location", null); //$NON-NLS-1$
				locationElement.adoptNode(projectElement.getElement(), true);
			}
	
		// The module is described by its slug, which supplies the title, about URI, format, and an
		// optional version label shown only when the context asks for it and an eTag exists.
		if (moduleURI != null) {				
				String resourceId = PublishServiceUtil.getSlug(moduleURI);

				DescribeInfo describeInfo = context.getDescribeInfo(resourceId, true);
				infoElement.addPubElement("rrm:title", describeInfo.title); //$NON-NLS-1$
				
				infoElement.addPubElement("rrm:about", describeInfo.uri); //$NON-NLS-1$
				if(context.shouldDisplayVersionLabel() && !CharUtil.isNullOrBlank(describeInfo.eTag)){
					infoElement.addPubElement("rrm:versionLabel", describeInfo.eTag); //$NON-NLS-1$
				}
				
				infoElement.addPubElement("rrm:format", describeInfo.format); //$NON-NLS-1$
				// Collaboration details for the module are added only when showAttributes is true.
				if (Boolean.parseBoolean(showAttributes)) {
						doCollaboration(infoElement, context, /* depth */ 0, dataSourceDOM, resourceId, projectURI, /* module */ null);
				}
			
		}
			// Headers must be resolved before building, because builder.buildView receives
			// columnsReference.
			gridView = new GridView(viewDefinitionModel);
			
			resolveViewClientData();
						
			PublishService.logger.debug(NLS.bind("Recieved view before re-building:\n{0}",gridView.toRdfXml())); //$NON-NLS-1$
			Map<String, String[]> paramsMap = new HashMap<String, String[]>();
			PubViewBuilder builder = new PubViewBuilder(moduleURI);

			// The view model is saved as Turtle before the module structure view is built and read
			// back after the page query. This way viewDefinitionModel afterwards holds the content
			// it had before that build.
			byte[] viewTemp = RDFWriterUtil.serializeModelToUTF8(RDFWriterUtil.RDFLanguage.TURTLE, viewDefinitionModel, ""); //$NON-NLS-1$
			GridView moduleStruct = builder.buildModuleStructureView(new GridView(viewDefinitionModel), paramsMap);
			
			// Null when no size was requested, in which case the builder gets no page restriction
			// list.
			List<String> artifactUrls = getPageArtifacts(moduleStruct);
			viewDefinitionModel = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.TURTLE, viewTemp, ""); //$NON-NLS-1$
			
			// The returned view replaces gridView, and getViewResults executes it.
			gridView = builder.buildView(gridView, columnsReference, paramsMap, artifactUrls);

			// Appends one ds:artifact per result and the rrm:totalCount attribute; only after this
			// is the DOM complete enough to send.
			getViewResults();

		PublishServiceUtil.setResponse(context.getExecutionContext().getResponse(), dataSourceDOM);
		
	}
	
	/**
	 * When a page size is set, runs the module structure view without large values to list
	 * artifact URIs in module order, then keeps only the requested page. Returns null when size is
	 * null or empty.
	 */
	private List<String> getPageArtifacts(GridView moduleStruct) throws Exception {
		if(size != null && !size.isEmpty()) {
			StringBuilder urlBuilder = new StringBuilder(Config.getInstance().getRDMFrontSideURL());

			urlBuilder.append('/');
			urlBuilder.append("views").append("?execute=true&fullObject=false").append("&fetchLarge=false&extrinsicReuse=false"); //$NON-NLS-1$

			ViewExecutor viewExecutor = new ViewExecutor(domainService, context);
			
			PublishService.logger.debug(NLS.bind("Executing view:\nRequest: {0}\nProject: {1}\n{2}", //$NON-NLS-1$
					new Object[] { urlBuilder.toString(), projectURI, moduleStruct.toRdfXml() }));
			
			QueryResults queryResults = viewExecutor.getViewResults(projectURI, urlBuilder.toString(), 
					moduleStruct.toRdfXml());
			List<Result> results = queryResults.getResults();
			List<String> artifacts = new ArrayList<String>();
			// Only rows that carry the artifact id field count; the URI is taken from the R1
			// binding of those rows.
			for (Result result : results) {
				
				Binding binding = result.getBindingByName(PubViewBuilder.ARTIFACT_ID_FIELD);
				if (binding != null) {
					artifacts.add(result.getUri("R1")); //$NON-NLS-1$
				}
			}
			// Example with size 10 and 25 artifacts. Page 1 gives 0 to 10 with hasNextPage true.
			// Page 3 gives start 20 and end 30, clamped to 25, so hasNextPage becomes false and 5
			// artifacts remain. With 10 or fewer artifacts the list is kept whole and hasNextPage
			// stays false.
			int pageSize = Integer.parseInt(size);
			int pageNumber;
			if(artifacts.size() > pageSize) {
				hasNextPage = true;
				int i, initPos;
				pageNumber = Integer.parseInt(page);
				if(pageNumber == 1) {
					i = 0;
				}else {
				pageNumber--;
					i = (pageSize*pageNumber);
				}
				initPos = i;
				int endPos = initPos + pageSize;
				endPos = (artifacts.size() < endPos) ? artifacts.size() : endPos;
				if(endPos == artifacts.size()) {
					hasNextPage = false;
				}
				artifacts = artifacts.subList(initPos, endPos);
			}
			
			PublishService.logger.debug(NLS.bind("Found {0} artifacts in module page", artifacts.size())); //$NON-NLS-1$
			return artifacts;
		}
		return null;
	}
	
	/**
	 * Turns each client-data column of the view into a ViewColumn, resolves its title and type,
	 * and writes a field:name header for it. Columns are then registered in columnsReference under
	 * their resolved URI. A view without client data columns is rejected.
	 */
	public void resolveViewClientData() throws Exception {
		columnsReference = new HashMap<String,ViewColumn>();
		List<Resource> clientDataColumns = gridView.getClientDataColumns();

		if (clientDataColumns == null) {
		  throw RRSException.newBadRequestException( NLS.bind( 
				  RRSNLS.getNLS( PublishMessages.class ).PrintView_MissingClientData, "") ); //$NON-NLS-1$
			}
		
			PubElement headersElement = dataSourcePubElement.addPubElement("rrm:headers", null); //$NON-NLS-1$
			// Field ids are handed out only to columns that get a header. For example, if the
			// second of three columns is skipped, the ids are 1 and 2.
			int fieldId = 1;
			String primaryTextUri = RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI().toString();
			for (Resource column : clientDataColumns) {
				
				GridView.GridColumnProperties columnProperties = gridView.getPropertiesFromColumn(column);
				ViewColumn viewColumn = new ViewColumn (fieldId, null, null, columnProperties);
				resolveColumnInfo(viewColumn);
				if (viewColumn.columnUri == null)
					continue;
				// skip a primary text column that is already present
				else if(primaryTextUri.equals(viewColumn.getSameAsUri()) && columnsReference.containsKey(viewColumn.columnUri))
					continue;
				addHeaderElement (headersElement, viewColumn);
				fieldId++;
			}
			// Counts distinct column URIs, since a later header with the same URI replaces the
			// earlier map entry.
			headersElement.addAttribute("rrm:totalCount", String.valueOf(columnsReference.size())); //$NON-NLS-1$
	}
	
	/**
	 * Resolves a column's title, data type and final URI. Fixed system columns are checked first,
	 * then the module content and well-known attributes, then well-known link types. Custom link
	 * types are recognised by their direction suffix, and attribute definitions from the type
	 * system come last. Setting columnUri to null tells the caller to skip the column.
	 */
	private void resolveColumnInfo(ViewColumn viewColumn) throws Exception {
		RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
		RRMType.WellKnownLinkType wellKnownLinkType = null;
		AttributeDefinition attrDefResource = null;
		boolean isContentColumn = false;
		boolean isLinkColumn = false;
		ConfigureMessages msgs = RRSNLS.getNLS(ConfigureMessages.class);
		// Marks the comment-count column so review comment counts can be fetched in one batch
		// later.
		if("http://www.ibm.com/xmlns/rdm/rdf/commentCount".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.CommentsCount_title;
			viewColumn.dataType = FieldType.TEXT;
			isShowingCommentsColumn = true;
			return;
		}
		// Skip the Comments column, we will add View Comment Count column as replacement
		// of review comments.
		if("http://www.ibm.com/xmlns/rdm/rdf/reviewCommentCount".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.columnUri = null; // to signal skipping
			return;
		}
		if("http://www.ibm.com/xmlns/rdm/rdf/reuseCount".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.ReusedCount_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}
		if("http://www.ibm.com/xmlns/rdm/rdf/section".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = RRMModules.section.getLocalName();
			viewColumn.dataType = FieldType.TEXT;
			return;
		}
		if("http://www.ibm.com/xmlns/rdm/rdf/ofType".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.ArtifactType_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
	
		}
		if("http://www.ibm.com/xmlns/rdm/rdf/lockedBy".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.LockedBy_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
	
		}
		if("http://www.ibm.com/xmlns/rdm/rdf/lockedOn".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.LockedOn_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
	
		}

		
		if("http://www.ibm.com/xmlns/rdm/rdf/processArea".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.TeamOwnership_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
	
		}
		
		if("http://com.ibm.rdm/navigation#tag".equals(viewColumn.columnUri)) { //$NON-NLS-1$
				viewColumn.title = msgs.Tags_title;
				viewColumn.dataType = FieldType.TEXT;
				return;
		
		}	
		
		// The module content column is treated as primary text, so it becomes the rich-text
		// content column.
		if(MODULE_CONTENT_COL.equals(viewColumn.columnUri)) {
			wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.PrimaryText;
			isContentColumn = true;
		}else {
			wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(viewColumn.columnUri);
			
			if (wellKnownAttributeDefinition == null) {
				wellKnownLinkType = RRMType.WellKnownLinkType.findWellKnownLinktType(viewColumn.columnUri);
			}
		}
		if (wellKnownAttributeDefinition != null) {
			viewColumn.dataType = FieldType.TEXT;
			// The primary text column is rendered as rich text, and its URI becomes
			// contentColumnURI.
			if (wellKnownAttributeDefinition == RRMType.WellKnownAttributeDefinition.PrimaryText) {
				isContentColumn = true;
				viewColumn.dataType = FieldType.RICHTEXT;
				contentColumnURI = viewColumn.columnUri;
			}
			viewColumn.title = getHeaderName(wellKnownAttributeDefinition, msgs);
			// A failed definition lookup is ignored and only leaves attrDefResource null.
			try {
				attrDefResource = typeSystem.getWellKnownAttributeDefinition (wellKnownAttributeDefinition);
			}catch (Exception e) {
			}
		} else if (wellKnownLinkType != null) {
			viewColumn.title = wellKnownLinkType.name();
			viewColumn.dataType = FieldType.LINK;
		} else {
			try {
				// Example: ".../types/_l1_SUB" gets linkSuffix "_SUB", the label is looked up for
				// ".../types/_l1", and the column URI becomes ".../types/_l1#out". When no label
				// is found, the code falls through to the attribute definition lookup.
				resolveLinkSuffix(viewColumn);
				viewColumn.title = resolveLinkLabel(stripSuffix(viewColumn), viewColumn.linkSuffix);
				// The special Derives label swaps the column to the well-known Derives URI.
				// Because that URI has no direction suffix and linkSuffix is now empty, the
				// rewrite below keeps it unchanged.
				if (viewColumn.title.equalsIgnoreCase("Derives Architecture Element")) { //$NON-NLS-1$
					viewColumn.linkSuffix="";//$NON-NLS-1$
					viewColumn.dataType = FieldType.LINK;
					viewColumn.columnUri=OSLCLinkType.Derives.getWellKnownURI();
				}
				if (viewColumn.title != null) { 
					viewColumn.columnUri = stripSuffix (viewColumn) + mapSuffix(viewColumn.linkSuffix);
					isLinkColumn = true;
					viewColumn.dataType = FieldType.LINK;
					return;
					}
			} catch (Exception e) {
			}
			try {
				attrDefResource = typeSystem.getAttributeDefinition(viewColumn.columnUri);
			} catch (Exception e) {
			}
		}

		if (attrDefResource != null) {
			// A title already found from well-known names or link labels is kept; the definition's
			// title fills the gap only when none was found.
			if (viewColumn.title == null)
				viewColumn.title = attrDefResource.getTitle();
			String sameAs = attrDefResource.getSameAs();
			if (sameAs != null) {
				viewColumn.setSameAsUri(sameAs);
			}
			// An attribute that declares itself the same as primary text becomes the content
			// column and gets the localized primary-text title.
			if (!isLinkColumn && !isContentColumn) {
				if (sameAs != null) {
					wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAs);
	
					if (wellKnownAttributeDefinition == RRMType.WellKnownAttributeDefinition.PrimaryText) {
						isContentColumn = true;
						viewColumn.title = msgs.PrimaryText_title;
					}
				}
			}
			// For the module content column, contentColumnURI was already set to
			// MODULE_CONTENT_COL above. Here the real attribute URL is recorded as the alias, and
			// the column is renamed to that URL.
			if(MODULE_CONTENT_COL.equals(viewColumn.columnUri)) {			
				contentAliasColumnURI = attrDefResource.getUrl();
				viewColumn.columnUri = attrDefResource.getUrl();
				viewColumn.dataType = FieldType.RICHTEXT;
			}else {
				if(isContentColumn) {
					contentColumnURI = attrDefResource.getUrl();
					viewColumn.dataType = FieldType.RICHTEXT;
				}
			}
		}else {
			// With no definition found and no title set, the column URI itself is used as the header text.
			if (viewColumn.title == null)
				viewColumn.title = viewColumn.columnUri;
		}
		// Any column still without a type ends up TEXT; link columns are forced to LINK.
		if (isLinkColumn){ 
			viewColumn.dataType = FieldType.LINK;
		}else{ 
			if(viewColumn.dataType == null) {
				viewColumn.dataType = FieldType.TEXT;
		
			}
		}

	}

	/**
	 * Records which direction suffix the column URI ends with; linkSuffix is left unchanged when
	 * none of the three match.
	 */
	private static void resolveLinkSuffix(ViewColumn viewColumn) {
		if (viewColumn.columnUri.endsWith("_SUB")) { //$NON-NLS-1$
			viewColumn.linkSuffix="_SUB"; //$NON-NLS-1$
		}
		else if (viewColumn.columnUri.endsWith("_OBJ")) //$NON-NLS-1$
			viewColumn.linkSuffix="_OBJ"; //$NON-NLS-1$
		else if (viewColumn.columnUri.endsWith("_BI")) //$NON-NLS-1$
			viewColumn.linkSuffix="_BI"; //$NON-NLS-1$
	}

	/**
	 * Maps an export direction to the column URI fragment: _SUB gives "#out", _OBJ gives "#in",
	 * and null, _BI or anything else gives "".
	 */
	private static String mapSuffix(String exportSuffix) {
		if( exportSuffix == null )
			return ""; //$NON-NLS-1$
				
		if (exportSuffix.equals("_SUB")) { //$NON-NLS-1$
			return "#out"; //$NON-NLS-1$
		}
		else if (exportSuffix.equals("_OBJ")) { //$NON-NLS-1$
			return "#in"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Removes a trailing _SUB, _OBJ or _BI. For example, "x/_l1_OBJ" becomes "x/_l1". A URI
	 * without a suffix, or one that is only the suffix, is returned as given.
	 */
	private static String stripSuffix(ViewColumn viewColumn) {
		String url = ""; //$NON-NLS-1$
		if (viewColumn.columnUri.endsWith("_SUB")) { //$NON-NLS-1$
			url = viewColumn.columnUri.substring(0, viewColumn.columnUri.lastIndexOf("_SUB")); //$NON-NLS-1$
		}
		else if (viewColumn.columnUri.endsWith("_OBJ")) { //$NON-NLS-1$
			url = viewColumn.columnUri.substring(0, viewColumn.columnUri.lastIndexOf("_OBJ")); //$NON-NLS-1$
		} else if (viewColumn. columnUri.endsWith("_BI")) { //$NON-NLS-1$
			url = viewColumn. columnUri.substring(0, viewColumn.columnUri.lastIndexOf("_BI")); //$NON-NLS-1$
		}

		if (url.isEmpty()) {
			return viewColumn.columnUri;
		}

		return url;
	}
	
	/**
	 * Given a link URL, derive the label for the link according to its direction
	 * @param url URL of the LinkType
	 * @param linkSuffix a direction ( _SUB, _OBJ, _BI ) of a link
	 * @return the proper label for the link
	 */
	private String resolveLinkLabel(String url, String linkSuffix) {
		// Lookup failures are swallowed so that the type feed search below can still produce a
		// label.
		PubResourceContext.LinkTypeInfo linkInfo = null;
		try {
			linkInfo = context.getLinkTypeInfo(url, null, true);
		} catch (Exception e) {
		}
		// A found link type chooses its label by direction; the chosen label may itself be null.
		if (null != linkInfo && linkSuffix != null) {
			if (linkSuffix.equals("_SUB")) { //$NON-NLS-1$
				return linkInfo.subjectToObjectLabel; 
			}
			else if (linkSuffix.equals("_OBJ")) { //$NON-NLS-1$
				return linkInfo.objectToSubjectLabel;
			}
			else if (linkSuffix.equals("_BI")) { //$NON-NLS-1$
				return linkInfo.title;
			}
		}

		// As a fallback, scans every link type in the project whose sameAs equals the URL and
		// returns the first non-empty title. Any failure results in null.
		try {
			ProjectTypesFeed projectTypesFeed = typeSystem.getTypesFeed();
			List<String> linkTypeUrls = projectTypesFeed.getTypeUrlsForRdfType (new String[] { RRMType.LinkType.getURI() });
			for (String linkTypeUrl : linkTypeUrls) {
				LinkType linkType = typeSystem.getLinkType (linkTypeUrl);
				if (linkType == null)
					continue;
				String sameAs = linkType.getSameAs();
				if (url.equals(sameAs)) {
					String typeTitle = linkType.getTitle();
					if (typeTitle != null && ! typeTitle.isEmpty()) {
						return typeTitle;
					}
				}
					
			}
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Localized header titles for the listed well-known attributes. Others return null, so
	 * resolveColumnInfo later falls back to the attribute definition title or the column URI.
	 */
	private static String getHeaderName(RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition, ConfigureMessages msgs) {
		switch (wellKnownAttributeDefinition) {
		case PrimaryText:
			return msgs.PrimaryText_title;
		case Title:
			return msgs.Title_export_title;
		case Description:
			return msgs.Description_title;
		case Creator:
			return msgs.Creator_export_title;
		case CreatedOn:
			return msgs.CreatedOn_export_title;
		case Contributor:
			return msgs.Contributor_export_title;
		case ModifiedOn:
			return msgs.ModifiedOn_export_title;
		case ArtifactFormat:
			return msgs.ArtifactFormat_title;
		case Identifier:
			return msgs.Identifier_export_title;
		}
		return null;
	}

	/**
	 * Runs the rebuilt view with large values fetched and turns each result row into a
	 * ViewsArtifact. Each artifact gets lock fields, column-matched fields and review comment
	 * counts, its values are resolved, and it is written as XML. The root's rrm:totalCount is the
	 * number of rows that produced an artifact.
	 */
	public void getViewResults() throws Exception {
		StringBuilder urlBuilder = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
		
		urlBuilder.append('/');
		urlBuilder.append("views").append("?execute=true&fullObject=false&count=false").append("&fetchLarge=true&extrinsicReuse=false"); //$NON-NLS-1$
	
		ViewExecutor viewExecutor = new ViewExecutor(domainService, context);
		
		PublishService.logger.debug(NLS.bind("Executing view:\nRequest: {0}\nProject: {1}\n{2}", //$NON-NLS-1$
				new Object[] { urlBuilder.toString(), projectURI, gridView.toRdfXml() }));

		QueryResults queryResults = viewExecutor.getViewResults(projectURI,
				urlBuilder.toString(), gridView.toRdfXml());
		
		// The next-page link goes onto the root before any artifact is appended.
		if(hasNextPage) {
			generateNextPageUrl();
		}
			
		if(queryResults != null) {		
			List<Result> results = queryResults.getResults();

			List<ViewsArtifact> viewsArtifacts = new ArrayList<ViewsArtifact>();
			ViewsArtifact artifact = null; 
			Map<String, List<String>> artifactReviewCommentUrisMap = null; 

			// Review comment URIs are fetched in one call for every artifact, and only when a
			// comment-count column is shown and the project is not CM-enabled; otherwise the map
			// stays null.
			if (isShowingCommentsColumn && !ProjectAreaService.isCMEnabled(projectURI)) {
				// handle resources a batch receiving comment count for all resources to avoid multiple round trips
				// in the resource loop.
				// first get all resource URIs for retrieving comment counts
				for (Result result : results) {
					artifact = getBoundOrUnboundArtifactFromResult(result);
					if (artifact == null) {
						continue;
					}
					viewsArtifacts.add(artifact);
				}
				// one round trip to get all comment URIs at once.
				artifactReviewCommentUrisMap = getReviewCommentUris(viewsArtifacts);
			}

			// Starts at the row count and drops one for each row that yields neither a bound nor
			// an unbound artifact.
			int trueArtifactCount = results.size();

			for (Result result : results) {			
				artifact = getBoundOrUnboundArtifactFromResult(result);
				if (artifact == null) {
					--trueArtifactCount;
					continue;
				}
				// Bindings are grouped by field name with indexed repeats in order, so a
				// multi-valued column contributes all its values.
				Map<String,List<Binding>> bindings = toMultiValueMap( new ViewQuerySolution( result ) ); 
				
				
				
				Map<String, LinkBinding> linkBindings = extractLinkBindings( bindings );
				Map<String, String> tagBindings = extractTagBindings( bindings );
				
				// Lock creation time and lock owner are taken from nested lock bindings into
				// LOCKEDON and LOCKEDBY fields under fixed field URIs. The owner URI is reduced to
				// its slug.
				for ( List<Binding> bindingList : bindings.values() ) {
					for ( Binding binding : bindingList ) {
						if(binding.getName().matches("^R1.<http://www.ibm.com/xmlns/rdm/rdf/lock>.<http://purl.org/dc/terms/created>") 
								&& binding.getLiteral() != null && binding.getLiteral().getContent() != null) {	
							String created = null;
							created = binding.getLiteral().getContent();
							Field fieldObject = null;
							fieldObject = new Field();
							fieldObject.title = artifact.getTitle();
							fieldObject.fieldURI = "http://www.ibm.com/xmlns/rdm/rdf/lockedOn"; //$NON-NLS-1$
							fieldObject.type = FieldType.LOCKEDON;
							fieldObject.addValue(created);
							artifact.addField(fieldObject);
						}

						if(binding.getName().matches("^R1.<http://www.ibm.com/xmlns/rdm/rdf/lock>.<http://purl.org/dc/terms/creator>") 
								&& binding.getUri() != null) {	
							String creator = null;
							creator = binding.getUri();
							creator = PublishServiceUtil.getSlug(creator);
							Field fieldObject = null;
							fieldObject = new Field();
							fieldObject.title = artifact.getTitle();
							fieldObject.fieldURI = "http://www.ibm.com/xmlns/rdm/rdf/lockedBy"; //$NON-NLS-1$
							fieldObject.type = FieldType.LOCKEDBY;
							fieldObject.addValue(creator);
							artifact.addField(fieldObject);
						}
					}
				}
				for ( List<Binding> bindingList : bindings.values() ) {
					for ( Binding binding : bindingList ) {
						String columnsReferenceKey = binding.getName();
						if(columnsReferenceKey.startsWith("R1.<")) //$NON-NLS-1$
							columnsReferenceKey = columnsReferenceKey.substring(4);
						if (columnsReferenceKey.startsWith(RRMModules.boundArtifact+">.<")) //$NON-NLS-1$
							columnsReferenceKey = columnsReferenceKey.replace(RRMModules.boundArtifact+">.<", ""); //$NON-NLS-1$ //$NON-NLS-2$
						
						if (columnsReferenceKey.matches("^.*>(_\\d*)?$")) { //$NON-NLS-1$
							columnsReferenceKey = columnsReferenceKey.substring(0, columnsReferenceKey.lastIndexOf('>'));
						}
						
						if(!columnsReference.containsKey(columnsReferenceKey)) {
							continue;
						}
						Field fieldObject = null;
						
						// An existing field for the key gets the further value appended, so
						// repeated bindings build up one multi-valued field.
						if(artifact.containsField(columnsReferenceKey)) {
							fieldObject = artifact.getField(columnsReferenceKey);
						}else {
							fieldObject = new Field();
							
							fieldObject.fieldURI = columnsReferenceKey;
							fieldObject.type = columnsReference.get(columnsReferenceKey).dataType;
						}
						// Only URI and literal bindings add values; other binding types leave the
						// field without a new value.
						switch (binding.getBindingType()) {
							case URI: 
								fieldObject.addValue(binding.getUri());
							break;
							case LITERAL: 
								fieldObject.addValue(binding.getLiteral().getContent());
								break;
						}
						artifact.addField(fieldObject);
					}
				}
				
				// Add the review comment counts to the comment count column,
				// since reviewCommentCount is skipped in resolveColumnInfo.
				List<String> commentUris = null;
				// Review comments are added to any comment count from the query. For example, a
				// queried "3" plus 2 review comment URIs gives "5". An artifact absent from the
				// map keeps its queried count.
				if (artifactReviewCommentUrisMap != null) {
					commentUris = artifactReviewCommentUrisMap.get(artifact.getURI()); 
				}
				if (commentUris != null) {
					int commentCount = commentUris.size();
					Field commentCountField = artifact.getField(RRMAggregate.commentCount.getURI());
					if (commentCountField == null) {
						commentCountField = new Field(); 
						commentCountField.fieldURI = RRMAggregate.commentCount.getURI(); 
						commentCountField.type = FieldType.TEXT; // actual value is an integer, but treated as string 
					} else {
						// Sum up the comment count from the query and the review comment count.
						commentCount += Integer.parseInt(commentCountField.getValue(false)); 
					}
					commentCountField.setValue(Integer.toString(commentCount));
					artifact.addField(commentCountField);
				}
				resolveFieldValues(artifact, linkBindings, tagBindings);
				appendAsXML(artifact, dataSourcePubElement);	
			}			
			dataSourcePubElement.addAttribute("rrm:totalCount", String.valueOf(trueArtifactCount)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Rebuilds the current request URL with the page number increased by one, for example page 2
	 * becomes page 3. It is exposed as href and rel="next" attributes on the root element.
	 */
	private void generateNextPageUrl() throws Exception{
		int currentPage = Integer.parseInt(page);
		URLDisector requestUrl = new URLDisector( context.getExecutionContext().getRequest() );
		//Get next page
		requestUrl.replaceKey("page", new String[] { String.valueOf(++currentPage) }); //$NON-NLS-1$
		dataSourcePubElement.addAttribute("href", requestUrl.toString(true)); //$NON-NLS-1$
		dataSourcePubElement.addAttribute("rel", "next"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Pairs tag URIs with their titles from the tag bindings, grouping them by the text after the
	 * last underscore in the binding name ("0" when there is none). Nested bindings other than
	 * titles are ignored. Returns a map from tag URI to title; a group that never received a URI
	 * is stored under a null key.
	 */
	private static Map<String, String> extractTagBindings( Map<String, List<Binding>> bindings ) {
		Map<String, String[]> tagBindings = new HashMap<String, String[]>();

		for ( List<Binding> bindingList : bindings.values() ) {
			for ( Binding binding : bindingList ) {
				if ( binding.getName().matches( "^R1.<http://com.ibm.rdm/navigation#tag.*" ) ) { //$NON-NLS-1$
					String title = null;
					String tagURI = null;
					if ( binding.getName().contains( DCTerms.title.getURI() ) )
						title = binding.getLiteral().getContent();
					// urn:RPT:tagId_1 --- this is the new tag internal identifier, transient within the result set context
					else if ( binding.getName().contains( ">.<" ) )  //$NON-NLS-1$
						continue;
					else
						tagURI = binding.getUri();
					
					String prefix = "0"; //$NON-NLS-1$
					int prefixPos = binding.getName().lastIndexOf( '_' );
					if ( prefixPos != -1 )
						prefix = binding.getName().substring( prefixPos + 1 );
					String tag[] = null;
					if (tagBindings.containsKey(prefix)) {
					    tag = tagBindings.get(prefix);
					} else {
						tag = new String[2];
					}
					if (title != null)
					    tag[1] = title;
					if (tagURI != null)
						tag[0] = tagURI;
					tagBindings.put(prefix, tag);
				}
			}
		}
		Map<String, String> resolvedTagBindings = new HashMap<String, String>();
		for (String[] tag : tagBindings.values()) {
			resolvedTagBindings.put(tag[0], tag[1]);
		}
		
		return resolvedTagBindings;
	}
	
	/**
	 * Collects link details from bindings whose names start with the project's types URL, and
	 * groups them by the segment that follows the last "/_" in the name, up to the next '>'. Each
	 * binding passes only the part it carries (URI, identifier, title or direction) to setValues,
	 * with the others null. The result is keyed by link URI.
	 */
	private static Map<String, LinkBinding> extractLinkBindings( Map<String, List<Binding>> bindings ) {
		Map<String, LinkBinding> links = new HashMap<String, LinkBinding>();
		for ( List<Binding> bindingList : bindings.values() ) {
			for ( Binding binding : bindingList ) {
				if ( binding.getName().matches("^R1.<" + Config.getInstance().getRDMFrontSideURL() + "/types/.*") ) { //$NON-NLS-1$ //$NON-NLS-2$
					String title = null;
					String identifier = null;
					String linkURI = null;
					String direction = null;
					if ( binding.getName().contains( DCTerms.title.getURI() ) ) {
						title = binding.getLiteral().getContent();
						// Split an "identifier:title" label; keep the whole text
						// as title when the identifier is not numeric.
						if (title != null && title.contains(":")) {
							identifier = title.substring(0, title.indexOf(":"));
							title = title.substring(title.indexOf(":")+1);
							try {
								Integer.parseInt(identifier);
							}catch(Exception e) {
								identifier = "";
								title = binding.getLiteral().getContent();	
							}
						}
					} else if ( binding.getName().contains("http://purl.org/dc/terms/identifier") ) { //$NON-NLS-1$
						identifier = binding.getLiteral().getContent();
					} else if ( binding.getName().contains( ">.<" ) )  //$NON-NLS-1$
						direction = binding.getLiteral().getContent();
					else
						linkURI = binding.getUri();
					
					String prefix = ""; //$NON-NLS-1$
					int prefixPos = binding.getName().lastIndexOf( "/_" ); //$NON-NLS-1$
					if ( prefixPos != -1 )
						prefix = binding.getName().substring( prefixPos + 1 );
					prefix = prefix.substring(0, prefix.indexOf('>'));
					LinkBinding link = null;
					if (links.containsKey(prefix)) {
						link = links.get(prefix);
					} else {
						link = new LinkBinding();
					}
					link.setValues(linkURI, identifier, title, direction);

					links.put(prefix, link);
				}
			}
		}
		Map<String, LinkBinding> resolvedLinks = new HashMap<String, LinkBinding>();
		for (LinkBinding link : links.values()) {
			resolvedLinks.put(link.linkURI, link);
		}
		return resolvedLinks;
	}
	
	/**
	 * Groups R1 bindings by field name, placing each at the index given by its ">_n" suffix (0 if
	 * none). Example: "R1.<p>_2" is stored at slot 2 of "R1.<p>". Slots left null are then dropped,
	 * so each list holds only bindings, in index order.
	 */
	private static Map<String,List<Binding>> toMultiValueMap( ViewQuerySolution solution ) {
		Set<String> varNames = solution.getVarNames();
		
		Map<String,List<Binding>> valueMap = new HashMap<String,List<Binding>>();
		for( String varName : varNames ) {
			// field name and optional index
			if (!varName.startsWith("R1.<")) //$NON-NLS-1$
				continue;
			String field = varName;
			int n = 0;
			// A ">_n" suffix gives the slot; for example, "R1.<p>_3" is stored at index 3 of the
			// list for "R1.<p>".
			int suffixIdx = varName.lastIndexOf(">_"); //$NON-NLS-1$
			if (suffixIdx >= 0) {
				field = varName.substring(0, suffixIdx+1);
				String suffix = varName.substring(suffixIdx+2);
				n = Integer.parseInt(suffix);
			}
			Binding value = (Binding) solution.get( varName );
			
			List<Binding> values = valueMap.get(field);
			if (values == null) {
				values = new ArrayList<Binding>();
				valueMap.put(field, values);
			}
			
			// The list is padded with nulls up to index n so that set can place the binding at its
			// slot.
			while (n >= values.size())
				values.add(null);
			
			values.set(n, value);
		}
		for (List<Binding> values : valueMap.values())
			values.removeAll(Collections.singleton(null));
		return valueMap;
	}
	/**
	 * Tries the bound form first, which requires an artifact id, and falls back to the unbound
	 * form, which requires only R1.
	 */
	private static ViewsArtifact getBoundOrUnboundArtifactFromResult(Result result){
		ViewsArtifact artifact = getArtifactFromResult(result);
		if(artifact == null) {
			artifact = getUnboundArtifactFromResult(result);
		}
		return artifact;
	}

	/**
	 * Builds an artifact only when the artifact id field is bound; otherwise it returns null so
	 * the unbound path can try. The format is the fragment of the format URI, for example
	 * "...#Text" gives "Text". Module depth, section and heading flags are set only when a depth
	 * binding exists.
	 */
	private static ViewsArtifact getArtifactFromResult(Result result) {
		ViewsArtifact artifact = new ViewsArtifact();
		Binding binding = result.getBindingByName("R1"); //$NON-NLS-1$
		if (binding != null) {
			artifact.setURI(binding.getUri());
			
		}
		
		binding = result.getBindingByName(PubViewBuilder.ARTIFACT_ID_FIELD);
		if (binding != null) {				
			artifact.setId(binding.getLiteral().getContent());
			binding = result.getBindingByName(PubViewBuilder.ARTIFACT_TITLE_FIELD);
			
			if(binding != null) {
				artifact.setTitle(binding.getLiteral().getContent());
			}
			
			binding = result.getBindingByName("R1.<http://galbenia.net/xmlns/foundation/1.0/etag>"); //$NON-NLS-1$

			if(binding != null) {
				artifact.setEtag(binding.getLiteral().getContent());
			}
			
			binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceURI>"); //$NON-NLS-1$
			if(binding != null) {
				artifact.setWrappedResourceURI(binding.getUri());
				binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType>"); //$NON-NLS-1$
				if(binding != null) {
					artifact.setWrapperMimeType(binding.getLiteral().getContent());
				}
			}
			binding = result.getBindingByName(PubViewBuilder.ARTIFACT_FORMAT_FIELD);

			if(binding != null) {
				artifact.setFormatString(binding.getUri().substring(binding.getUri().lastIndexOf('#')+1));
			}
			binding = result.getBindingByName(PubViewBuilder.MODULE_DEPTH_FIELD);

			if(binding != null) {
				artifact.isModule = true;
				artifact.depth = binding.getLiteral().getContent();
				binding = result.getBindingByName(PubViewBuilder.MODULE_SECTION_FIELD);
				artifact.section = binding != null?binding.getLiteral().getContent():null;
				binding = result.getBindingByName(PubViewBuilder.MODULE_IS_HEADING_FIELD);
				artifact.isHeading = binding != null?Boolean.parseBoolean(binding.getLiteral().getContent()):false;
			}
			return artifact;		
		}
		return null;
	}
	/**
	 * Builds an artifact for a row that has only an R1 URI. It is marked unbound, given the text
	 * format, and filled with any etag, wrapped-resource and module position bindings.
	 */
	private static ViewsArtifact getUnboundArtifactFromResult(Result result) {
		ViewsArtifact artifact = new ViewsArtifact();
		Binding binding = result.getBindingByName("R1");
		//There may be artifacts that are unbound. IN this case is type rdm:Text with no content.
		if (binding != null) {
			artifact.setURI(binding.getUri());
			artifact.setFormatString(PubType.TEXT.format);
			artifact.isUnbound = true;
			binding = result.getBindingByName("R1.<http://galbenia.net/xmlns/foundation/1.0/etag>"); //$NON-NLS-1$

			if(binding != null) {
				artifact.setEtag(binding.getLiteral().getContent());
			}
			
			binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceURI>"); //$NON-NLS-1$
			if(binding != null) {
				artifact.setWrappedResourceURI(binding.getUri());
				binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType>"); //$NON-NLS-1$
				if(binding != null) {
					artifact.setWrapperMimeType(binding.getLiteral().getContent());
				}
			}
			binding = result.getBindingByName(PubViewBuilder.MODULE_DEPTH_FIELD);

			if(binding != null) {
				artifact.isModule = true;
				artifact.depth = binding.getLiteral().getContent();
				binding = result.getBindingByName(PubViewBuilder.MODULE_SECTION_FIELD);
				artifact.section = binding != null?binding.getLiteral().getContent():null;
				binding = result.getBindingByName(PubViewBuilder.MODULE_IS_HEADING_FIELD);
				artifact.isHeading = binding != null?Boolean.parseBoolean(binding.getLiteral().getContent()):false;
			}
			return artifact;
		}
		return null;
	}
	/**
	 * Adds a content field for formats that render as pictures, then resolves each field's raw
	 * values to display text. Unbound artifacts skip that step and get a warning value instead.
	 * Term and text formats add no content field here.
	 */
	private void resolveFieldValues(ViewsArtifact artifact, Map<String, LinkBinding> linkBindings, Map<String, String> tagBindings) throws Exception{
		String storyboardFrame = ""; //$NON-NLS-1$
		switch(artifact.getFormatType()){
			case TERM:
			case TEXT:
				break;
			// Storyboards fall through into the default branch on purpose, so they get the same
			// image rendering with frame index 0 appended.
			case STORYBOARD: storyboardFrame = "&storyboardFrameIndex=0";
			default: {
				Field field = new Field();
				field.fieldURI = contentColumnURI;
				field.type = FieldType.IMAGE;
				field.addValue(context.generateImageRendering(artifact.getURI(),
						artifact.getFormat(), artifact.getEtag()) + storyboardFrame);
				artifact.addField(field);
				break;
			}
			case WRAPPER: {
				// A wrapped resource with no mime type or an image type links straight to the
				// wrapped resource under the current configuration. The configuration parameter
				// name depends on whether that configuration is global. Other wrapped types are
				// rendered through the embedded-documents image endpoint.
				if(artifact.getWrapperMimeType() == null || artifact.getWrapperMimeType().startsWith("image/")) { //$NON-NLS-1$
					Field field = new Field();
					field.fieldURI = contentColumnURI;
					if(HttpContentTypes.existsInGroup(artifact.getWrapperMimeType(), "image")) { //$NON-NLS-1$
						field.type = FieldType.IMAGE;
					}else {
						field.type = FieldType.WRAPPED_RESOURCE;
					}
					field.title = artifact.getTitle();
					String paramName = "vvc.configuration"; //$NON-NLS-1$
					if(context.getConfiguration().isGlobal()){
						paramName = "Configuration-Context"; //$NON-NLS-1$
					}
					field.addValue(artifact.getWrappedResourceURI() + "?private=true&accept=true&"+paramName+"=" + context.getConfiguration().getUri()); //$NON-NLS-1$
					artifact.addField(field);
				}else {
					Field field = new Field();
					field.fieldURI = contentColumnURI;
					String resourceId = PublishServiceUtil.getSlug(artifact.getURI());
					DescribeInfo info = context.getDescribeInfo(resourceId, true);
					// The describe URI has its default port removed and is URL-encoded with UTF-8
					// so it can travel as a single query parameter.
					String encodedUrl = URLEncoder.encode(PublishServiceUtil.removeDefaultPort(info.uri), "UTF-8");
					field.type = FieldType.IMAGE;
					field.addValue(Config.getInstance().getRDMFrontSideURL() + '/' +RRCConstants.Service.EmbeddedDocuments.getFrontingName() + 
							"/image?" + "resourceRevisionURL=" + encodedUrl + "&accept=*&private=true"); //$NON-NLS-1$
					artifact.addField(field);
				}
				break;
			}
			// Diagrams are always shown as an image from the embedded-documents endpoint, built
			// the same way as for non-image wrapped resources.
			case DIAGRAM: {
				Field field = new Field();
				String resourceId = PublishServiceUtil.getSlug(artifact.getURI());
				DescribeInfo info = context.getDescribeInfo(resourceId, true);
				String encodedUrl = URLEncoder.encode(PublishServiceUtil.removeDefaultPort(info.uri), "UTF-8");
				field.fieldURI = contentColumnURI;
				field.type = FieldType.IMAGE;
				field.addValue(Config.getInstance().getRDMFrontSideURL() + '/' +RRCConstants.Service.EmbeddedDocuments.getFrontingName() + 
						"/image?" + "resourceRevisionURL=" + encodedUrl + "&accept=*&private=true"); //$NON-NLS-1$
				artifact.addField(field);
				
				break;
			}
		}
		
		if(!artifact.isUnbound)
		for (String key : artifact.getFieldsKeySet()) {
			resolveFieldValue(artifact.getField(key), linkBindings, tagBindings);
		}
		else { // Insert a warning message into one of the view columns.
			// The warning goes under whichever column key the HashMap yields first, using that
			// column's title, URI and type; it is skipped when no headers exist.
			ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(columnsReference.keySet());
			if(keys.size() > 0){
				String key = keys.get(0);
				ViewColumn vc = columnsReference.get(key);
				String warningMessage = NLS.bind(RRSNLS.getNLS(ConfigureMessages.class).Unbound_Artifact_Warning, new Object[]{artifact.getURI()});
				Field fieldObject = new Field();
				fieldObject.title = vc.title;
				fieldObject.fieldURI = vc.columnUri;
				fieldObject.type = vc.dataType;
				fieldObject.addValue(warningMessage);
				artifact.addField(fieldObject);
			}
		}			
	}

	/**
	 * Asks the comments helper once for the review comment URIs of all given artifacts in the
	 * request project. The result maps an artifact URI to its comment URIs.
	 */
	private Map<String,List<String>> getReviewCommentUris(List<ViewsArtifact> viewsArtifacts) {
		List<String> resourceUrls = new ArrayList<String>();
		for (ViewsArtifact artifact : viewsArtifacts)
			resourceUrls.add(artifact.getURI());

		RestParams restParams = new RestParams();
		restParams.setProjectContext(projectURI);
		restParams.setURI(""); //$NON-NLS-1$
		Map<String, List<String>> artifactCommentUrisMap = ((ICommentsHelper) Activator.getInstance().getService(
						ICommentsHelper.class)).getReviewCommentUrisForResources(resourceUrls, restParams);


		return artifactCommentUrisMap;				
	}
	
	/**
	 * Replaces a field's raw values with display text. Type URIs become list item or type titles.
	 * Tag URIs become tag labels, user URIs become user names, and link values become anchors or
	 * plain titles. Other values are reformatted when they parse as dates. Rich-text fields are
	 * returned untouched.
	 */
	private void resolveFieldValue(Field field, Map<String, LinkBinding> linkBindings, Map<String, String> tagBindings) throws Exception{
		ViewColumn columnRef = columnsReference.get(field.fieldURI);
		List<String> newValues = new ArrayList<String>(field.getValueList().size());
		if(field.type == FieldType.RICHTEXT) {
			return;
		}
		for (String value : field.getValueList()) {
			boolean displayAsLink = true;
			if(value.startsWith(Config.getInstance().getRDMFrontSideURL()+'/'+RRCConstants.Service.Types.getFrontingName())) {
				field.type = columnRef.dataType;
				String attributeURI = value;
				// The fragment is removed to find the owning type; the list item is then matched
				// on the full value. For example, ".../types/_e#_v" looks up type ".../types/_e".
				if(attributeURI.contains("#")) {
					attributeURI = attributeURI.substring(0, attributeURI.indexOf('#'));
				}
				BaseType typeRes = typeSystem.getType(attributeURI);
				if(typeRes instanceof AttributeType) {
					AttributeType attributeType = (AttributeType) typeRes;
					List<ListItem> list = attributeType.getListItems();
					if(list != null) {
						for (ListItem listItem: list) {
							if(listItem.getUrl().equals(value)) {
								newValues.add(listItem.getTitle());
								break;
							}
						}
					}	
				}else {
					newValues.add(typeRes.getTitle());
				}
				
			}else if(value.startsWith(Config.getInstance().getRDMFrontSideURL()+'/'+RRCConstants.Service.Tags.getFrontingName())) {
				// A label from the result's own tag bindings avoids a lookup; only unknown tags
				// are fetched through the tagger.
				String tagLabel = tagBindings.get(value);
				if (tagLabel == null) {
					field.type = columnRef.dataType;
					context.getExecutionContext();

					ArtifactTagger tagger = (ArtifactTagger)Activator.getInstance().getService(ArtifactTagger.class);
					Tag tag = tagger.getTag(value, context.getExecutionContext());

					tagLabel = tag.getTitle();
				}
				newValues.add(tagLabel);
			}else if(value.startsWith(Config.getInstance().getJFSUsersUrl())) {
				field.type = columnRef.dataType;
				newValues.add(LegacyPublishService.getUserNameFromURL(value, context.getExecutionContext()));

			}else if(field.type == FieldType.LINK) {
				PubElement aElement = new PubElement("a");
				StringBuilder linkTitle = null;
				// When the result carried link details with an identifier, the anchor text is
				// "identifier:title", or just the title when the identifier is empty.
				if(linkBindings.containsKey(value) && linkBindings.get(value)!=null && linkBindings.get(value).identifier != null){
					LinkBinding linkBinding = linkBindings.get(value);
					if (linkBinding.identifier.length() > 0) {
						linkTitle = new StringBuilder(linkBinding.identifier);
						linkTitle.append(':').append(linkBinding.title);
					} else
						linkTitle = new StringBuilder(linkBinding.title);
				}else{
					// Whether the project is CM-enabled decides where a title comes from. The
					// project URI is checked first, then a project known to the request scope.
					boolean optIn=false;
					if(!CharUtil.isNullOrBlank(projectURI))
						optIn= ProjectAreaService.isCMEnabled(projectURI);
					else if(context.getRequestScope().isProjectKnown())
						optIn=ProjectAreaService.isCMEnabled(context.getRequestScope().getProjectURL());
					if(optIn)
					{
						String resourcetTitle=retriever4Title.getResourceProperty(value, DCTerms.title);
						if(resourcetTitle!=null)
							linkTitle=new StringBuilder(resourcetTitle);
						else
						{
							// When no title is found through the retriever, the value is written
							// as plain identifier text rather than as an anchor.
							displayAsLink=false;
							String linkUUID = PublishServiceUtil.getSlug(value);
							DescribeInfo linkInfo = context.getDescribeInfo(linkUUID, true);
							if (linkInfo != null)
								linkTitle = new StringBuilder(linkInfo.identifier);
							else
								linkTitle = new StringBuilder();
						}
					}
					else
					{
						String linkUUID = PublishServiceUtil.getSlug(value);
						DescribeInfo linkInfo = context.getDescribeInfo(linkUUID, true);
						if (linkInfo != null) {
							linkTitle = new StringBuilder(linkInfo.identifier);
							linkTitle.append(':').append(linkInfo.title);
						}
						else
						{
							String label=retriever4Title.getResourceProperty(value, DCTerms.title);
							if(label!=null)
								linkTitle=new StringBuilder(label);
						}
					}
				}
				
				if(displayAsLink)
				{
					// With no title found, the link URI itself is the anchor text.
					aElement.setText(linkTitle == null ? value : linkTitle.toString());
					aElement.addAttribute("href", value); //$NON-NLS-1$
					//encode to div
					newValues.add(getNodeAsString(aElement.getElement()));
				}
				else
					newValues.add(linkTitle.toString());
			}else {
				// A field still without a type takes its column's data type.
				if (field.type == null)
					field.type = columnRef.dataType;
				// format Date specially
				try {
					Date date = PubUtils.parseDate(value, true);
					value = PubUtils.getInstance().convertDateToLocale(date, locale, pattern);
				}catch(Exception e) {
					// not a date, keep the value as is
				}
				newValues.add(value);
			}	
		}
		// The resolved list replaces the raw values in order; values that matched no list item are
		// dropped.
		field.setValueList(newValues);
	}
	
	/**
	 * Writes one rrm:field element. The header is looked up under the field URI, with
	 * MODULE_CONTENT_COL mapped to its alias. The id, value and type attributes are added only
	 * when that header exists. Node-valued types are adopted as markup and reported as richtext,
	 * while TEXT is written as plain text.
	 */
	private void addFieldElement(PubElement artifactFieldsElement, Field fieldObject, boolean isContent) throws Exception {
		PubElement fieldElement = artifactFieldsElement.addPubElement("rrm:field", null); //$NON-NLS-1$
		String fieldURI = fieldObject.fieldURI; 
		if(MODULE_CONTENT_COL.equals(fieldURI)) {
			fieldURI = contentAliasColumnURI;
		}
		if(columnsReference.get(fieldURI) != null) {
			fieldElement.addAttribute("field:fieldId", String.valueOf(columnsReference.get(fieldURI).id)); //$NON-NLS-1$
			
			PubElement fieldValueNode = fieldElement.addPubElement("field:value", null); //$NON-NLS-1$
			
			switch (fieldObject.type) {
			case LINK:
			case LOCKEDBY:
			case LOCKEDON:
			case IMAGE:
			case RICHTEXT:
				fieldValueNode.adoptNode(fieldObject.getValueAsNode(), true);
				fieldObject.type = FieldType.RICHTEXT;
				break;
			
			case TEXT:
				fieldValueNode.setText(fieldObject.getValue(false));
				break;
			}
			fieldValueNode.addAttribute("field:type", fieldObject.type.toString().toLowerCase()); //$NON-NLS-1$
			fieldElement.addAttribute("field:isContent", String.valueOf(isContent)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Writes an artifact element with its about URI, optional version label, format, title and
	 * identifier, then one rrm:field per field. Content fields are first rewritten into display
	 * markup. Text-format content goes through heading handling, and other formats are wrapped in
	 * a div with an optional section heading.
	 */
	public void appendAsXML(ViewsArtifact artifact, PubElement dataSourcePubElement) throws Exception {
		
		PubElement artifactElement = dataSourcePubElement.addPubElement("ds:artifact", null); //$NON-NLS-1$
		PubElement artifactFieldsElement = artifactElement.addPubElement("rrm:fields", null); //$NON-NLS-1$

		artifactElement.addAttribute("rdf:about", artifact.getURI()); //$NON-NLS-1$
		if(context.shouldDisplayVersionLabel() && !CharUtil.isNullOrBlank(artifact.getEtag())){
			artifactElement.addAttribute("rrm:versionLabel", artifact.getEtag()); //$NON-NLS-1$
		}
		
		artifactElement.addAttribute("rrm:format", artifact.getFormat()); //$NON-NLS-1$
		artifactElement.addPubElement("rrm:title", artifact.getTitle()); //$NON-NLS-1$
		artifactElement.addPubElement("rrm:identifier",artifact.getId()); //$NON-NLS-1$

		for (String fieldKey : artifact.getFieldsKeySet()) {
			Field field = artifact.getField(fieldKey);
			boolean isContent = isViewContentColumn (fieldKey);
			if(isContent) {
				if(artifact.getFormatType().format.equals(PubType.TEXT.format)) {
					StringBuilder moduleInfo = new StringBuilder("<div>");//$NON-NLS-1$
					try {
						Node valueNode = field.getValueAsNode();
						Element firstNode = (Element) valueNode;
						// For headings, the first child element (only when it is child 0) collects
						// the text of the later element children, joined by spaces. This way the
						// whole heading renders as one element.
						if(artifact.isHeading) {
							NodeList childs = valueNode.getChildNodes();
							String tempNodes = null;
							for(int i=0; i < childs.getLength(); ++i){
								if(childs.item(i).getNodeType()==Node.ELEMENT_NODE) {
									if(i == 0) {
										firstNode = (Element) childs.item(i);
									}else {
										if(CharUtil.isNullOrBlank(firstNode.getTextContent())){
											tempNodes = childs.item(i).getTextContent();
											firstNode.setTextContent(tempNodes);
										}else { 
											tempNodes = firstNode.getTextContent() + " " + childs.item(i).getTextContent(); //$NON-NLS-1$
											firstNode.setTextContent(tempNodes);
										}
									}
								}
							}
						}
						PubText text = new PubText();
						text.embeddArtifacts(new PubElement(firstNode, valueNode.getOwnerDocument()), context, valueNode.getOwnerDocument(), columnsReference.get(fieldKey).colWidth);
						String tempNode = null;
						// An h-element is renumbered to the module depth and prefixed with the
						// section. For example, depth "2", section "1.3" and "<h1>Intro</h1>" give
						// "<h2>1.3 Intro</h2>".
						if(artifact.isHeading && firstNode.getNodeName().contains("h")) { //$NON-NLS-1$

							tempNode = getNodeAsString(firstNode);
							tempNode = tempNode.replaceFirst(">",'>'+artifact.section + ' ' );
							tempNode = tempNode.replace('<'+firstNode.getNodeName(), "<h" +artifact.depth);
							tempNode = tempNode.replace("</"+firstNode.getNodeName(), "</h" +artifact.depth);
		  					moduleInfo.append(tempNode);
						}else if(artifact.isHeading && (firstNode.getNodeName().contains("p") || firstNode.getFirstChild().getFirstChild()==null)) { //$NON-NLS-1$

							moduleInfo.append("<h").append(artifact.depth).append('>');//$NON-NLS-1$
							moduleInfo.append(artifact.section + ' ');
							moduleInfo.append(getNodeAsString(firstNode));
		  					moduleInfo.append("</h").append(artifact.depth).append('>');//$NON-NLS-1$
						}else {
							// Non-heading text content passes through exposeWrappedResInf before
							// being serialised.
							firstNode = (Element)exposeWrappedResInf(context, firstNode, firstNode.getOwnerDocument());
							moduleInfo.append(getNodeAsString(firstNode));
						}
					}catch(Exception e) {
						// If any step fails, the field's raw value is kept inside the div.
						moduleInfo.append(field.getValue(true));
					}						
					moduleInfo.append("</div>");//$NON-NLS-1$
					field.setValue(moduleInfo.toString());
					field.type = FieldType.RICHTEXT;
				}else {		
					PubElement divElement = new PubElement("div");
				if (artifact.isHeading) {
					divElement.addPubElement("h" + artifact.depth, artifact.section); //$NON-NLS-1$
				}
				switch(field.type) {	
				case IMAGE: {
					PubElement aElement = null;
					if(artifact.isHeading) {
						aElement = divElement.addPubElement("img", null);
					}else {
					 	PubElement divIMG= divElement.addPubElement("div", null);
					 	aElement = divIMG.addPubElement("img", null);
					}
					aElement.addAttribute("src", field.getValueList().get(0));
					aElement.addAttribute("alt", field.title); //$NON-NLS-1$
					// The image width limit comes from the alias column when one exists, otherwise
					// from the field's own column.
					String maxWidthColumnReferenceKey = contentAliasColumnURI != null ? contentAliasColumnURI: fieldKey; 
					ViewColumn maxWidthViewColumnReference = columnsReference.get(maxWidthColumnReferenceKey);
					if(maxWidthViewColumnReference != null) {
						aElement.addAttribute("style", "max-width:" + String.valueOf(maxWidthViewColumnReference.colWidth)); //$NON-NLS-1$
					}
					break;
				} 
				case LINK: {
					for (String link : field.getValueList()) {
						// The part of the link before its last '?' is passed to the describe
						// lookup that builds the anchor text.
						String linkUUID = link.substring(0, link.lastIndexOf('?'));
						DescribeInfo linkInfo = context.getDescribeInfo(linkUUID, true);
						StringBuilder linkTitle = null;
						if (linkInfo != null) {
							linkTitle = new StringBuilder(linkInfo.identifier);
							linkTitle.append(':').append(linkInfo.title);
						}

						PubElement aElement = divElement.addPubElement("a", linkTitle == null ? link : linkTitle.toString()); //$NON-NLS-1$
						aElement.addAttribute("href", link); //$NON-NLS-1$
					}
				break;
				}
				case WRAPPED_RESOURCE: {
					PubElement aElement = divElement.addPubElement("a", null); //$NON-NLS-1$
					aElement.setText(field.title);
					aElement.addAttribute("href", field.getValueList().get(0)); //$NON-NLS-1$
					break;
				}
				case LOCKEDBY: {
					PubElement aElement = divElement.addPubElement("a", null); //$NON-NLS-1$
					aElement.setText(field.title);
					aElement.addAttribute("href", field.getValueList().get(0)); //$NON-NLS-1$
					break;
				}
				case LOCKEDON: {
					PubElement aElement = divElement.addPubElement("a", null); //$NON-NLS-1$
					aElement.setText(field.title);
					aElement.addAttribute("href", field.getValueList().get(0)); //$NON-NLS-1$
					break;
				}
				}
				divElement.addPubElement("br", null); //$NON-NLS-1$
				field.type = FieldType.RICHTEXT;
				field.setValue(getNodeAsString(divElement.getElement()));
				}
			}
			addFieldElement(artifactFieldsElement, field, isContent);

		}
		// A heading that produced no rich-text field still gets a content field holding just its
		// section heading. For example, depth 1 and section "2" give "<div><h1>2 </h1></div>".
		// This happens only for text-format artifacts.
		if(artifact.isHeading && !artifact.getFields().toString().contains("RICHTEXT")) {
			Field field = new Field();
			field.fieldURI = MODULE_CONTENT_COL;
			if(artifact.getFormatType().format.equals(PubType.TEXT.format)) {
				StringBuilder moduleInfo = new StringBuilder("<div>");//$NON-NLS-1$
				moduleInfo.append("<h").append(artifact.depth).append('>');//$NON-NLS-1$
				moduleInfo.append(artifact.section + ' ');
				moduleInfo.append("</h").append(artifact.depth).append('>');//$NON-NLS-1$
				moduleInfo.append("</div>");//$NON-NLS-1$
				field.setValue(moduleInfo.toString());

				field.type = FieldType.RICHTEXT;
				addFieldElement(artifactFieldsElement, field, true);
			}
		}
	}
	/**
	 * True when the key is either the content column URI or its alias; a null key is never
	 * content.
	 */
	private boolean isViewContentColumn (String fieldKey) {
		if (fieldKey == null)
			return false;
		if (contentColumnURI != null && contentColumnURI.equals(fieldKey))
			return true;
		if (contentAliasColumnURI != null && contentAliasColumnURI.equals(fieldKey))
			return true;
		return false;
	}

	/**
	 * Serialises a node without the XML declaration and removes one outer div or p wrapper. For
	 * example, "<div><b>x</b></div>" becomes "<b>x</b>". The regex dot does not cross line breaks,
	 * so multi-line markup keeps its wrapper.
	 */
	private static String getNodeAsString(Node node) {
		String value = PubUtils.getInstance().parseNodeToString(node).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>","");
		if (value.matches("^<div.*>.*</div>$") || value.matches("^<p.*>.*</p>$")) {
			value = value.substring(value.indexOf('>') + 1);
			value = value.substring(0, value.lastIndexOf('<'));
			value = value.trim();
		}
		return value;
	}
		
	/**
	 * Writes the header with its title, width and id, then registers the column under its URI. A
	 * later column with the same URI replaces the earlier map entry.
	 */
	private void addHeaderElement (PubElement headersElement, ViewColumn viewColumn) {
		PubElement columnElement = headersElement.addPubElement("field:name", viewColumn.title); //$NON-NLS-1$
		columnElement.addAttribute("field:width", String.valueOf(viewColumn.colWidth)); //$NON-NLS-1$
		columnElement.addAttribute("field:fieldId", String.valueOf(viewColumn.id)); //$NON-NLS-1$
		columnsReference.put(viewColumn.columnUri, viewColumn);
	}

	/**
	 * How a field's value is rendered. TEXT is written as text; the other kinds are turned into
	 * markup and written as richtext by the time fields are emitted.
	 */
	public enum FieldType {IMAGE, TEXT, RICHTEXT, LINK, WRAPPED_RESOURCE, LOCKEDBY, LOCKEDON};

	}
