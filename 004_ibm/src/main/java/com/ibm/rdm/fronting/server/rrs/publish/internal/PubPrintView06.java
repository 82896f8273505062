/*
 * Produces the print-view data source: an XML document listing a module's artifacts with one field
 * per column of a saved or cached view. The constructor reads the request's paging, project,
 * module and view parameters, loads the view definition model and the type system, and fixes the
 * locale and date pattern. execute() then builds the root element and its info block, and
 * registers the view's columns through resolveViewClientData. It pages the module structure and
 * runs the rebuilt view query, turning each result row into an artifact whose field values are
 * resolved and appended as XML. The steps share columnsReference, contentColumnURI,
 * contentAliasColumnURI, dataSourcePubElement and hasNextPage, so columns must be registered and
 * paging computed before getViewResults reads them.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.juno.core.utils.StringUtils;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownLinkType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil.RDFLanguage;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridView.GridColumnProperties;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkedResourceInfoRetriever;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubPrintView.FieldType;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEDSXFiles;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkTypeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.MetaInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestResponseUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.embeddeddocuments.EmbeddedDocumentsUtils;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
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

public class PubPrintView06 extends PubResourceBase06 {
	
	/**
	 * Value passed to the SuppressWarnings annotations in this class.
	 */
	private static final String UNUSED = "unused";
	/**
	 * Link-direction suffixes that mapSuffix writes in place of "_SUB" and "_OBJ", and that
	 * removeSuffix strips again when a field's link type is looked up.
	 */
	private static final String SUFFIX_OUT = "#out";
	private static final String SUFFIX_IN = "#in";
	private RequestContext06 context = null;
	/**
	 * Null when the request names neither page nor size; the constructor sets it to "1" when only
	 * a size is given.
	 */
	private String page; // offset starting at 1
	/**
	 * Page size from the request; null or empty means no paging, and getPageArtifacts then returns
	 * null so every artifact is rendered.
	 */
	private final String size;
	/**
	 * Set only by getPageArtifacts and read by getViewResults, which adds the next-page URL when
	 * it is true.
	 */
	private boolean hasNextPage = false;
	/**
	 * Version-resolved view URI, or null/blank when the view definition comes from the cache.
	 */
	private final String viewURI;
	private final String viewCacheId;
	private final String moduleURI;
	/**
	 * First wraps the view definition model; execute() later replaces it with the view rebuilt by
	 * PubViewBuilder.
	 */
	private GridView gridView;
	/**
	 * Root ds element; created at the start of execute(), and resolveViewClientData and
	 * getViewResults append to it, so both must run after it exists.
	 */
	private PubElement dataSourcePubElement;
	private String projectURI;
	/**
	 * Keyed by the resolved column URI and filled only by addHeaderElement; query bindings whose
	 * key is not in this map are not rendered.
	 */
	private Map<String, ViewColumn> columnsReference; // map of field IDs and a structure that contains the field info
	private final String pattern; // date formatting pattern
	private Locale locale;
	/**
	 * Column that holds the primary text; set by resolveColumnInfo, used as the field URI of
	 * rendered image content and tested by isViewContentColumn.
	 */
	private String contentColumnURI = null;
	/**
	 * Attribute definition URL that stands in for the module content pseudo column; set only when
	 * that column resolves to an attribute definition.
	 */
	private String contentAliasColumnURI = null;
	private final IProjectTypeSystem typeSystem;
	/**
	 * Kept as text and read with Boolean.parseBoolean, so any value other than "true"
	 * (case-insensitive) turns collaboration data off.
	 */
	private final String showAttributes;
	private Model viewDefinitionModel = null;
	/**
	 * Looks up titles and identifiers of linked resources when resolveFieldValue builds link
	 * labels.
	 */
	private final LinkedResourceInfoRetriever retriever4Title;
	/**
	 * Set by getPageArtifacts when the structure query returned partial results; execute() only
	 * logs a warning for it.
	 */
	private boolean partialResults = false;
	/**
	 * Set when the comment count column is resolved; getViewResults then fetches review comment
	 * URIs for all artifacts.
	 */
	private boolean isShowingCommentsColumn = false;
	/**
	 * Pseudo column for module content; resolveColumnInfo treats it as PrimaryText and may rename
	 * it to the matching attribute definition.
	 */
	private static String MODULE_CONTENT_COL = "http://com.ibm.rdm/viewdata#moduleContentColumn"; 

	/**
	 * Every request check happens here, so execute() can assume a project, a module and a view
	 * model are present; a missing project, module or view, or a view and module from different
	 * projects, ends in a bad-request exception.
	 */
	public PubPrintView06(RequestContext06 requestContext) throws Exception {
		context = requestContext;

		URLDisector requestUrl = new URLDisector(context.getRequestUri());

		retriever4Title = new LinkedResourceInfoRetriever(context.getExecutionContextScoped());

		PublishService.logger.debug("Serving:\n " + context.getScope().getRequest().toString());

		// A size without a page defaults to page 1; a page without a size is kept but has no
		// effect, because paging is keyed on size alone.
		size = requestUrl.getFirstValue("size", null);
		page = requestUrl.getFirstValue("page", null);
		if (size != null && page == null) {
			page = "1"; // set default page
		}
		viewCacheId = requestUrl.getFirstValue("viewCacheId", null);
		// Defaults to "false" when the parameter is absent.
		showAttributes = requestUrl.getFirstValue("showAttributes", Boolean.FALSE.toString());

		projectURI = requestUrl.getFirstValue("projectURI", null);
		if (CharUtil.isNullOrBlank(projectURI)) {
			throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_MissingProject, ""));
		}
		// A value not under the fronting URL is taken as a bare project area id and prefixed with
		// the project areas URL, so "abc" becomes "<project areas URL>/abc".
		if (!projectURI.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			// This is an actual project area ID
			projectURI = Config.getInstance().getJFSProjectAreasUrl() + "/" + projectURI;
		}

		String moduleURIfromRequest = requestUrl.getFirstValue("moduleURI", null);
		// Module ids not already under the fronting URL are turned into fronting resource URLs; a
		// blank value is left as is and fails the check below.
		if (!CharUtil.isNullOrBlank(moduleURIfromRequest) && !moduleURIfromRequest.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			this.moduleURI = RRCConstants.Service.Resources.getFrontingUrl(moduleURIfromRequest);
		} else {
			this.moduleURI = moduleURIfromRequest;
		}
		if (CharUtil.isNullOrBlank(moduleURI)) {
			throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_MissingModule, ""));
		}

		String viewURIfromRequest = requestUrl.getFirstValue("viewURI", null);
		// Same normalization for the view, into a fronting views URL.
		if (!CharUtil.isNullOrBlank(viewURIfromRequest) && !viewURIfromRequest.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			viewURIfromRequest = RRCConstants.Service.Views.getFrontingUrl(viewURIfromRequest);
		}
		// The project consistency check runs only when the view is named by URI and no cache id is
		// given.
		if (CharUtil.isNullOrBlank(viewCacheId) && !CharUtil.isNullOrBlank(viewURIfromRequest)) {
			String viewProject = null;
			String moduleProject = context.getResourceProjectHelper().getResourceProject(this.moduleURI);
			if (!CharUtil.isNullOrBlank(viewURIfromRequest)) {
				viewProject = context.getResourceProjectHelper().getViewProject(viewURIfromRequest, this.context);
			}
			String jtsProject = null;
			// A component project URI is reduced to its JTS project area, so that it can be
			// compared with the module's project.
			if (ComponentProjectUris.isComponentProjectUri(projectURI)) {
				jtsProject = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectURI);
			} else {
				jtsProject = projectURI;
			}
			// View and modules should be in same project
			if ((moduleProject == null || !moduleProject.equals(viewProject)) || (!jtsProject.equals(moduleProject))) {
				throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_InvalidProject, ""));
			}
		}

		if (!CharUtil.isNullOrBlank(viewURIfromRequest)) {
			// The execution context chosen for this project and view decides which version of the
			// view the version URI points to.
			InternalHttpExecutionContext exeContext = context.getScope().getProperExecutionContext(projectURI, viewURIfromRequest);
			
			VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
			this.viewURI = versionRequestUtils.getVersionUri(exeContext, viewURIfromRequest);
		} else {
			this.viewURI = viewURIfromRequest;
		}
		// The view URI wins over the cache id; when neither is set the model stays null and the
		// check below rejects the request.
		if (viewURI != null && !viewURI.isEmpty()) {
			viewDefinitionModel = getViewContent(Model.class, viewURI);
		} else if (viewCacheId != null && !viewCacheId.isEmpty()) {
			viewDefinitionModel = getViewContentFromCache(Model.class, viewCacheId);
		}

		context.getOriginalExecutionContext();

		// Get type system for resource
		String resourceURI = requestUrl.getFirstValue("resourceURI", null);
		if (CharUtil.isNullOrBlank(resourceURI) && !CharUtil.isNullOrBlank(moduleURI)) {
			resourceURI = moduleURI;
		}
		String fullUri = this.getUriFromId(resourceURI);
		typeSystem = context.getScope().getTSHelper().getTypeSystem(fullUri, projectURI);

		// Checked after the type system lookup, so a request without a view still loads the type
		// system before it is rejected.
		if (viewDefinitionModel == null) {
			throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_MissingView, ""));
		}
		//initialize pattern and locale with default values
		Header acceptLanguage = context.getScope().getRequest().getFirstHeader("Accept-Language");
		// Locale falls back to the JVM default both when Accept-Language is absent and when it
		// cannot be mapped to a locale.
		locale = Locale.getDefault();
		if (acceptLanguage != null) {
			locale = GlobalizationUtils.getLocaleForAcceptHeader(acceptLanguage.getValue());
			if (locale == null)
				locale = Locale.getDefault();
		}
		// Date-time pattern for that locale; resolveFieldValue uses it to reformat values that
		// parse as dates.
		pattern = PublishRPEDSXFiles
				.getDateTimePattern(1, locale, true, true);		
				
	}

	/**
	 * Reads the serialized view from ViewDefinitionsCache and throws not-found when the id is
	 * unknown. The text is parsed as UTF-8 into a new RRM model with an empty base URI; a parse
	 * failure returns null, which the constructor reports as a missing view. The model is returned
	 * as is for Model, wrapped in a GridView for GridView, and null for any other class.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getViewContentFromCache(Class<T> clazz, String viewCacheId) {
		String viewContent = ViewDefinitionsCache.getInstance(Activator.getInstance()).getFromCache(viewCacheId);
		if (viewContent == null) {
			throw RRSException.newNotFoundException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_MissingViewFromCache, ""));
		}

		Model m = RRMModel.initialiseRRMModel();
		try {
			m.read(new ByteArrayInputStream(viewContent.getBytes(CharSet.Utf8.getJavaCanonicalForm())), "");
		} catch (Exception e) {
			return null;
		}
		if (Model.class.isAssignableFrom(clazz)) {
			return (T) m;
		} else if (GridView.class.isAssignableFrom(clazz)) {
			GridView gv = new GridView(m);
			return (T) gv;
		}

		return null;
	}

	/**
	 * Fetches the view through the storage service with the configuration the scope computes for
	 * this URI. The response's model is returned directly for Model, wrapped in a GridView for
	 * GridView, and null is returned for any other class.
	 */
	public <T> T getViewContent(Class<T> clazz, String viewURI) throws Exception {
		// The result only drives a debug message; retrieval goes on either way.
		if (this.context.getOriginalExecutionContext() == null) {
			PublishService.logger.debug("Dummy interface is null");
		}

		IStorageService storage = (IStorageService) Activator.getInstance().getService(IStorageService.class);
		String config = this.context.getScope().computeRequiredStorageConfiguration(viewURI);
		Storage06Params storageParams = this.context.getScope().getStorageParams(config, viewURI, null);
		// Both conditional headers are cleared so that the storage service returns the view
		// regardless of any ETag carried by the request.
		storageParams.setIfDoesNotMatch(null);
		storageParams.setIfMatches(null);

		IServiceResponse response = storage.retrieveResource(storageParams);

		if (projectURI == null) {
			// Derives the project from the last path segment of the response's project context,
			// slash included, so a context ending in "/xyz" gives "<project areas URL>/xyz".
			projectURI = Config.getInstance().getJFSProjectAreasUrl() + response.getProjectContext().substring(response.getProjectContext().lastIndexOf('/'));
		}

		if (Model.class.isAssignableFrom(clazz)) {
			return (T) response.getAdapter(Model.class);
		} else if (GridView.class.isAssignableFrom(clazz)) {
			GridView gv = new GridView((Model) response.getAdapter(Model.class));
			return (T) gv;
		}

		return null;
	}

	/**
	 * Builds the whole response: root element and namespaces, the info block, column headers, page
	 * selection, the rebuilt view query and its artifacts, and finally writes the DOM to the
	 * response. The column registration must come before paging and the query, because both
	 * builder calls and the result loop read columnsReference.
	 */
	@Override
	public void execute() throws Exception {
		// A null input stream yields an empty document that the data source element is then added
		// to.
		Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element dataSourceElement = PublishServiceUtil.createDataSourceElement(dataSourceDOM);
		dataSourceElement.setPrefix("ds");
		dataSourcePubElement = new PubElement(dataSourceElement, dataSourceDOM);

		// Of the enum's namespaces only DS, RRM, RDF, H and ATTRIBUTE are declared from their own
		// tag names; the view and field namespaces get explicit "xmlns:" names right after.
		for (PubResourceXmlNs ns : PubResourceXmlNs.values()) {
			// get namespace from pubresourceXmlNs enum to add to root element
			switch (ns) {
			case DS:
			case RRM:
			case RDF:
			case H:
			case ATTRIBUTE:
				dataSourcePubElement.addAttributeNS(ns.getTagName(), ns.getNamespaceUri());
				break;
			default:
				// we don't want any fields or view information
				break;
			}
		}
		// do a separate addition of the view and field namespaces
		dataSourcePubElement.addAttributeNS("xmlns:view", PubResourceXmlNs.View.getNamespaceUri());
		dataSourcePubElement.addAttributeNS("xmlns:field", PubResourceXmlNs.Field.getNamespaceUri());

		dataSourceDOM.appendChild(dataSourceElement);

		PubElement infoElement = dataSourcePubElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_INFO.getNamespacePrefix(), null);
		// Location is added only when the project lookup produced content.
		PubElement projectElement = doProjectLocation(this.context, projectURI);

		if (!projectElement.isEmpty()) {
			// Add the project area information
			PubElement locationElement = infoElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_LOCATION.getNamespacePrefix(), null);
			locationElement.adoptNode(projectElement.getElement(), true);
		}

		if (moduleURI != null) {
			// Add information about the requested resource
			String resourceId = PublishServiceUtil.getSlug(moduleURI);
			DescribeInfo describeInfo = this.context.getDescribeHelper().getDescribeInfo(resourceId);
			infoElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), describeInfo.title);
			infoElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_ABOUT.getNamespacePrefix(), describeInfo.uri);


			// A version label is written only when the context asks for it and the module has a
			// non-blank ETag.
			if (context.shouldDisplayVersionLabel() && !CharUtil.isNullOrBlank(describeInfo.eTag)) {
				String versionLabel =  context.getVersionLabel(describeInfo.eTag);
				infoElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_VERSION_LABEL.getNamespacePrefix(), versionLabel);
			}
			infoElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(), describeInfo.format);
			// Collaboration data for the module is added at depth 0 only when showAttributes reads
			// as true.
			if (Boolean.parseBoolean(showAttributes)) {
				super.doCollaboration(infoElement, context, 0, dataSourceDOM, resourceId, projectURI, null);
			}
		}

		// resolveViewClientData reads this view and writes headers into the root element, so it
		// needs both set up first.
		this.gridView = new GridView(this.viewDefinitionModel);
		this.resolveViewClientData();
		PublishService.logger.debug("Recieved view before re-building:\n" + this.gridView.toRdfXml());

		// The same parameter map is handed to both builder calls.
		Map<String, String[]> paramsMap = new HashMap<String, String[]>();
		PubViewBuilder builder = new PubViewBuilder(this.moduleURI);

		// Make a copy of the viewDefinitionModel to be used as a temp Model.
		byte[] viewTemp = RDFWriterUtil.serializeModelToUTF8(RDFLanguage.TURTLE, this.viewDefinitionModel, "");

		//build module structure with full DS						
		GridView moduleStruct = builder.buildModuleStructureView(new GridView(this.viewDefinitionModel), paramsMap);
		// Null when no page size was requested, otherwise only the URLs of the requested page.
		List<String> artifactUrls = getPageArtifacts(moduleStruct);

		// restore viewDefinitionModel from the copy
		this.viewDefinitionModel = RDFWriterUtil.deserializeModelFromUTF8(RDFLanguage.TURTLE, viewTemp, "");
		// The final view is built from the earlier grid view with the registered columns and the
		// page's artifact URLs.
		this.gridView = builder.buildView(this.gridView, this.columnsReference, paramsMap, artifactUrls);

		this.getViewResults();

		// Partial results only cause a warning in the log; the document is still returned.
		if (partialResults) {
			PublishService.logger.warn(RRSNLS.getNLS(PublishMessages.class).PrintView_BroadTextSearch);
		}

		RequestResponseUtils.setResponse(context.getResponse(), dataSourceDOM);
	}

	/**
	 * Returns the URLs of the artifacts on the requested page, or null when
	 * no page size was requested. Sets hasNextPage when further pages exist.
	 */
	private List<String> getPageArtifacts(GridView moduleStruct)
			throws Exception {
		if (this.size == null || this.size.isEmpty()) {
			// Don't care.
			return null;
		}

		// build the view query request
		StringBuilder strb = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
		strb.append('/');
		strb.append("views")
				.append("?execute=true&fullObject=false");
		strb.append("&fetchLarge=false")
				.append("&extrinsicReuse=false");
		ViewExecutor06 viewExecutor = new ViewExecutor06(this.context);

		PublishService.logger.debug("Executing view:\nRequest: " + strb.toString() + "\nProject: " + this.projectURI + "\n" + moduleStruct.toRdfXml());

		QueryResults queryResults = viewExecutor.getViewResults(this.projectURI, strb.toString(), moduleStruct.toRdfXml());
		List<Result> results = queryResults.getResults();
		List<String> artifacts = new ArrayList<String>();

		if (viewExecutor.getReturnedPartialResults()) {
			partialResults = true;
		}
		// Only rows with an artifact id binding count as artifacts; the URL taken is the one bound
		// to R1.
		for (Result result : results) {
			Binding artifactIdBinding = result.getBindingByName(PubViewBuilder.ARTIFACT_ID_FIELD);
			if (artifactIdBinding != null) {
				artifacts.add(result.getUri("R1"));
			}
		}
		// A size or page that is not an integer throws NumberFormatException here.
		int pageSize = Integer.parseInt(this.size);
		// When all artifacts fit in one page the full list is returned and hasNextPage stays
		// false, whatever page was asked for.
		if (artifacts.size() > pageSize) {
			// get the subset
			this.hasNextPage = true; // you know we have more, so...
			// Page n starts at pageSize * (n - 1). With size 10 and 25 artifacts, page 2 gives
			// 10..20 with hasNextPage true, and page 3 gives start 20, end min(30, 25) = 25, which
			// equals the count, so hasNextPage becomes false and 5 URLs are returned.
			int pageNumber = Integer.parseInt(this.page);
			int initPos;
			if (pageNumber == 1) {
				initPos = 0;
			} else {
				pageNumber--;
				initPos = pageSize * pageNumber;
			}
			int endPos = initPos + pageSize;

			endPos = artifacts.size() < endPos ? artifacts.size() : endPos;

			if (endPos == artifacts.size()) { // is this the last page?
				this.hasNextPage = false;
			}
			artifacts = artifacts.subList(initPos, endPos);
		}

		PublishService.logger.debug("Found " + artifacts.size() + " artifacts in module page");

		return artifacts;
	}

	/**
	 * Resets columnsReference and adds an rrm:headers element whose children are the renderable
	 * columns of the view, with fieldIds numbered from 1. A view without client data columns is
	 * rejected as a bad request. The headers' total count is the number of distinct column URIs
	 * registered.
	 */
	@SuppressWarnings(UNUSED)
	public void resolveViewClientData() throws Exception {
		this.columnsReference = new HashMap<String, ViewColumn>();
		List<Resource> clientData = gridView.getClientDataColumns();
		if (clientData == null) {
			throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).PrintView_MissingClientData, ""));
		}

		PubElement headersElement = dataSourcePubElement.addPubElement("rrm:headers", null);
		// The id advances only when a header is actually added, so the fieldIds written stay
		// consecutive.
		int id = 1;
		String primaryTextUri = WellKnownAttributeDefinition.PrimaryText.getResource().getURI().toString();
		// iterate through model to get columns
		for (Resource columnNode : clientData) {
			GridColumnProperties columnProp = gridView.getPropertiesFromColumn(columnNode);

			//skip repeated PrimaryText columns
			ViewColumn viewColumn = new ViewColumn(id, null, null, columnProp);
			resolveColumnInfo(viewColumn);

			// A null URI means resolveColumnInfo decided not to render the column; a column
			// same-as PrimaryText is skipped when its URI is already registered.
			if (viewColumn.columnUri != null && (!primaryTextUri.equals(viewColumn.getSameAsUri()) || !this.columnsReference.containsKey(viewColumn.columnUri))) {
				addHeaderElement(headersElement, viewColumn);
				id++;
			}
		}

		PublishServiceUtil.setTotalCountAttribute(headersElement.getElement(), this.columnsReference.size());
	}

	/**
	 * Works out a column's title and field type and may rewrite its URI; it also records the
	 * content column URIs and the comment-column flag used later. Fixed system columns are matched
	 * by exact URI and return early. The module content pseudo column and well-known attributes or
	 * link types come next. Any other URI is tried first as a link column and then as a project
	 * attribute definition, and its title falls back to the URI itself.
	 */
	private void resolveColumnInfo(ViewColumn viewColumn) throws Exception {
		WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
		WellKnownLinkType wellKnownLinkType = null;
		AttributeDefinition attrDefResource = null;
		boolean isContentColumn = false;
		boolean isLinkColumn = false;

		ConfigureMessages msgs = RRSNLS.getNLS(ConfigureMessages.class);

		// The comment count column also turns on the review comment lookup in getViewResults.
		if("http://www.ibm.com/xmlns/rdm/rdf/commentCount".equals(viewColumn.columnUri)) { //$NON-NLS-1$
			viewColumn.title = msgs.CommentsCount_title;
			viewColumn.dataType = FieldType.TEXT;			
			isShowingCommentsColumn = true;
			return;
		}

		//Review Comment Count column is not rendered
		if("http://www.ibm.com/xmlns/rdm/rdf/reviewCommentCount".equals(viewColumn.columnUri)){
			// Clearing the URI makes resolveViewClientData leave the column out of the headers.
			viewColumn.columnUri = null;
			return;
		}

		// Each of these fixed system columns gets a localized title and TEXT type and returns
		// before any type-system lookup.
		if("http://www.ibm.com/xmlns/rdm/rdf/reuseCount".equals(viewColumn.columnUri)){
			viewColumn.title = msgs.ReusedCount_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		if("http://www.ibm.com/xmlns/rdm/rdf/section".equals(viewColumn.columnUri)){ //$NON-NLS-1$ //$NON-NLS-2$
			viewColumn.title = RRMModules.section.getLocalName();
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		if("http://www.ibm.com/xmlns/rdm/rdf/ofType".equals(viewColumn.columnUri)){// $NON-NLS-1$
			viewColumn.title = msgs.ArtifactType_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		if("http://www.ibm.com/xmlns/rdm/rdf/lockedBy".equals(viewColumn.columnUri)){//$NON-NLS-1$
			viewColumn.title = msgs.LockedBy_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		if("http://www.ibm.com/xmlns/rdm/rdf/lockedOn".equals(viewColumn.columnUri)){ //$NON-NLS-1$ //$NON-NLS-2$
			viewColumn.title = msgs.LockedOn_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		if("http://www.ibm.com/xmlns/rdm/rdf/processArea".equals(viewColumn.columnUri)){ //$NON-NLS-1$
			viewColumn.title = msgs.TeamOwnership_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		if("http://com.ibm.rdm/navigation#tag".equals(viewColumn.columnUri)){ //$NON-NLS-1$
			viewColumn.title = msgs.Tags_title;
			viewColumn.dataType = FieldType.TEXT;
			return;
		}

		// The module content pseudo column is handled as PrimaryText.
		if(MODULE_CONTENT_COL.equals(viewColumn.columnUri)) {
			wellKnownAttributeDefinition = WellKnownAttributeDefinition.PrimaryText;
			isContentColumn = true;
		} else {
			// check if we are dealing with a RRM system attribute or a well known link type

			wellKnownAttributeDefinition = WellKnownAttributeDefinition.findWellKnownAttributeDefinition(viewColumn.columnUri);
			if (wellKnownAttributeDefinition == null) {
				wellKnownLinkType = WellKnownLinkType.findWellKnownLinktType(viewColumn.columnUri);
			}
		}

		if (wellKnownAttributeDefinition != null) {
			viewColumn.dataType = FieldType.TEXT;
			// PrimaryText columns are rich text and record their URI as the content column, which
			// may still be the pseudo column URI at this point.
			if (wellKnownAttributeDefinition == WellKnownAttributeDefinition.PrimaryText) {
				isContentColumn = true;
				viewColumn.dataType = FieldType.RICHTEXT;
				contentColumnURI = viewColumn.columnUri;
			}

			viewColumn.title = getHeaderName(wellKnownAttributeDefinition, msgs);
			// A well-known attribute absent from this project's types throws here; the definition
			// then stays null and the title from getHeaderName is kept.
			try {
				attrDefResource = this.typeSystem.getWellKnownAttributeDefinition(wellKnownAttributeDefinition);
			} catch (Exception e) {
				// WellKnownAttributeDefinition exist but not in the types
			}
		} else if (wellKnownLinkType != null) {
			// Well-known link columns are titled with the enum constant's name.
			viewColumn.title = wellKnownLinkType.name();
			viewColumn.dataType = FieldType.LINK;
		} else {
			try {
				// this code will handle out/in/link suffixes
				resolveLinkSuffix(viewColumn);
				viewColumn.title = resolveLinkLabel(stripSuffix(viewColumn), viewColumn.linkSuffix);

				// A column whose label is this text, compared case-insensitively, is redirected to
				// the well-known Derives link with no suffix, so the next step keeps the Derives
				// URI unchanged.
				if("Derives Architecture Element".equalsIgnoreCase(viewColumn.title)){
					viewColumn.linkSuffix = "";
					viewColumn.dataType = FieldType.LINK;
					viewColumn.columnUri = OSLCLinkType.Derives.getWellKnownURI();
				}
				// if we were able to find a label, then we are dealing with a link
				if (viewColumn.title != null) {
					// A label makes this a link column. "…/L_SUB" becomes "…/L#out", "…/L_OBJ"
					// becomes "…/L#in", and "…/L_BI" becomes "…/L".
					viewColumn.columnUri = stripSuffix(viewColumn) + mapSuffix(viewColumn.linkSuffix);
					isLinkColumn = true;
					viewColumn.dataType = FieldType.LINK;
					return;
				}
			} catch (Exception e1) {
				// do nothing
			}

			try {
				// A URI unknown to the type system throws here; the definition stays null and the
				// title falls back to the column URI below.
				attrDefResource = this.typeSystem.getAttributeDefinition(viewColumn.columnUri);
			} catch (Exception e) {
				// unable to retrieve any attrdef, therefore there is no entry
			}
		}

		if (attrDefResource != null) {
			// A title already set, such as a well-known header name, is not replaced by the
			// definition's title.
			if (viewColumn.title == null) {
				viewColumn.title = attrDefResource.getTitle();
			}

			String sameAs = attrDefResource.getSameAs();
			if (sameAs != null) {
				// The same-as URI is what resolveViewClientData compares with PrimaryText to drop
				// repeated content columns.
				viewColumn.setSameAsUri(sameAs);
			}

			if (!isLinkColumn && !isContentColumn) {
				if (sameAs != null) {
					// apply validation to sameas
					wellKnownAttributeDefinition = WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAs);
					if (wellKnownAttributeDefinition == WellKnownAttributeDefinition.PrimaryText) {
						// attribute definitions that are the same as PrimaryText are content columns
						isContentColumn = true;
						viewColumn.title = msgs.PrimaryText_title;
					}
				}
			}

			// The pseudo column is renamed to the definition's URL, recorded as the alias, so the
			// header registered for it matches the field keys the query returns; contentColumnURI
			// keeps the pseudo URI set above.
			if(MODULE_CONTENT_COL.equals(viewColumn.columnUri)) {
				contentAliasColumnURI = attrDefResource.getUrl();
				viewColumn.columnUri = attrDefResource.getUrl();
				viewColumn.dataType = FieldType.RICHTEXT;
			} else if (isContentColumn) {
				// For any other content column, the content column URI becomes the definition's
				// URL.
				contentColumnURI = attrDefResource.getUrl();
				viewColumn.dataType = FieldType.RICHTEXT;
			}
		} else if (viewColumn.title == null) {
			viewColumn.title = viewColumn.columnUri;
		}
		if (isLinkColumn) {
			viewColumn.dataType = FieldType.LINK;
		} else if (viewColumn.dataType == null) {
			viewColumn.dataType = FieldType.TEXT;
		}
	}

	/**
	 * Leaves linkSuffix as it was when the URI ends with none of the three markers.
	 */
	private static void resolveLinkSuffix(ViewColumn viewColumn) {
		if (viewColumn.columnUri.endsWith("_SUB")) {
			viewColumn.linkSuffix = "_SUB";
		} else if (viewColumn.columnUri.endsWith("_OBJ")) {
			viewColumn.linkSuffix = "_OBJ";
		} else if (viewColumn.columnUri.endsWith("_BI")) {
			viewColumn.linkSuffix = "_BI";
		}
	}

	/**
	 * "_SUB" maps to "#out" and "_OBJ" to "#in"; "_BI", null and any other suffix map to the empty
	 * string.
	 */
	private static String mapSuffix(String exportSuffix) {
		if (exportSuffix == null) {
			return "";
		}
		if (exportSuffix.equals("_SUB")) {
			return SUFFIX_OUT;
		} else if (exportSuffix.equals("_OBJ")) {
			return SUFFIX_IN;
		} else {
			return "";
		}
	}

	/**
	 * Returns the URI without a trailing "_SUB", "_OBJ" or "_BI", such as "…/L_OBJ" to "…/L", or
	 * the URI unchanged when none is present or nothing would be left.
	 */
	private static String stripSuffix(ViewColumn viewColumn) {
		String url = "";
		if (viewColumn.columnUri.endsWith("_SUB")) {
			url = viewColumn.columnUri.substring(0, viewColumn.columnUri.lastIndexOf("_SUB"));
		} else if (viewColumn.columnUri.endsWith("_OBJ")) {
			url = viewColumn.columnUri.substring(0, viewColumn.columnUri.lastIndexOf("_OBJ"));
		} else if (viewColumn.columnUri.endsWith("_BI")) {
			url = viewColumn.columnUri.substring(0, viewColumn.columnUri.lastIndexOf("_BI"));
		}
		if (url.isEmpty()) {
			return viewColumn.columnUri;
		} else {
			return url;
		}
	}
	/**
	 * First asks the links helper for a discovered link type and picks the label matching the
	 * suffix: subject-to-object for "_SUB", object-to-subject for "_OBJ", the title for "_BI".
	 * Without discovered info or a matching suffix, it scans the project's link types and returns
	 * the first non-empty title of one whose same-as equals the URL. Null from both lookups tells
	 * resolveColumnInfo the column is not a link.
	 */
	private String resolveLinkLabel(String url, String linkSuffix) {
		// resolve as discovered link type
		LinkTypeInfo linkInfo = null;
		try {
			linkInfo = this.context.getLinksHelper().getLinkTypeInfo(url, null, true);// throws exception when link is not a discovered link
		} catch (Exception e2) {
			// if not a discovered link this method will return an exception 
		}
		if (linkInfo != null && linkSuffix != null) {
			if (linkSuffix.equals("_SUB")) {
				return linkInfo.subjectToObjectLabel;
			} else if (linkSuffix.equals("_OBJ")) {
				return linkInfo.objectToSubjectLabel;
			} else if (linkSuffix.equals("_BI")) {
				return linkInfo.title;
			}
		}

		// resolve as project level link type
		try {
			ProjectTypesFeed projectTypesFeed = this.typeSystem.getTypesFeed();
			// All type URLs in the project types feed whose RDF type is the RRM link type.
			List<String> linkTypeUrls = projectTypesFeed.getTypeUrlsForRdfType(new String[] {
					RRMType.LinkType.getURI() });
			for (String linkTypeUrl : linkTypeUrls) {
				LinkType linkType = typeSystem.getLinkType(linkTypeUrl);
				if (linkType == null) {
					continue;
				}
				String sameAs = linkType.getSameAs();
				if (url.equals(sameAs)) {
					String typeTitle = linkType.getTitle();
					if (typeTitle != null && !typeTitle.isEmpty()) {
						return typeTitle;
					}
				}
			}
		} catch (Exception e) {
			// if not a project level link type this method will return an
			// exception
		}
		return null;
	}
	/**
	 * Maps nine well-known attributes to localized header titles; any other constant yields null,
	 * so the definition's title or the column URI is used instead.
	 */
	private static String getHeaderName(WellKnownAttributeDefinition wellKnownAttributeDefinition, ConfigureMessages msgs) {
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

		return null;// default case
	}

	/**
	 * Runs the rebuilt view and appends one ds artifact element per result row that yields an
	 * artifact. For each row it gathers multi-valued bindings, link and tag bindings, lock fields
	 * and column fields, merges review comment counts, resolves display values and writes the XML.
	 * The root's total count is the number of rows that produced an artifact; a null result adds
	 * neither artifacts nor count.
	 */
	public void getViewResults() throws Exception {
		StringBuilder strb = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
		strb.append('/');
		strb.append("views").append(
				"?execute=true&fullObject=false&count=false");
		// The flag from the context chooses between asking for base artifact properties and
		// turning extrinsic reuse off; large values are fetched in both cases.
		if (context.displayViewBaseArtifactsProperties()) {

			strb.append("&fetchLarge=true").append("&displayBaseProperties=true");
		}else{
			strb.append("&fetchLarge=true&extrinsicReuse=false");
		}

		ViewExecutor06 viewExecutor = new ViewExecutor06(this.context);
		PublishService.logger.debug("Executing view:\nRequest: " + strb.toString() + "\nProject: " + this.projectURI + "\n" + this.gridView.toRdfXml());


		QueryResults queryResults = viewExecutor.getViewResults(this.projectURI, strb.toString(), this.gridView.toRdfXml());

		/* Calculate nextPageURL */
		if (hasNextPage) {
			generateNextPageUrl();
		}
		if (queryResults != null) {
			List<Result> results = queryResults.getResults();
			List<ViewsArtifact> viewsArtifacts = new ArrayList<ViewsArtifact>();
			ViewsArtifact artifact = null;
			// Query artifact review comments only if the comments column is shown and CM is not enabled
			Map<String, List<String>> artifactReviewCommentUrisMap = null;
			// Review comments are fetched in a single call for every artifact of the result, and
			// only when the comment column is shown and CM is not enabled for the project.
			if(isShowingCommentsColumn && !ProjectAreaService.isCMEnabled(projectURI)){
				for (Result result : results) {
					artifact = getBoundOrUnboundArtifactFromResult(result);
					if(artifact == null){
						continue;
					}
					viewsArtifacts.add(artifact);
				}
				artifactReviewCommentUrisMap = this.getReviewCommentUris(viewsArtifacts);
			}

			// Starts at the row count and is decremented for each row that has neither an artifact
			// id nor an R1 binding.
			int trueArtifactCount = results.size();
			for (Result result : results) {
				artifact = getBoundOrUnboundArtifactFromResult(result);
				if(artifact == null){
					trueArtifactCount--;
					continue;
				} else{
					// Link and tag bindings of this row are extracted up front, because
					// resolveFieldValue uses them to label link and tag values.
					Map<String, List<Binding>> bindings = toMultiValueMap(new ViewQuerySolution(result));
					Map<String, LinkBinding> linkBindings = extractLinkBindings(bindings);
					Map<String, String> tagBindings = extractTagBindings(bindings);

					// lock information is added as separate fields
					for(List<Binding> bindingList:bindings.values()) {
						for(Binding b:bindingList) {
							if (b.getName().matches("^R1.<http://www.ibm.com/xmlns/rdm/rdf/lock>.<http://purl.org/dc/terms/created>") && b.getLiteral()!=null && b.getLiteral().getContent()!=null) {
								String created = null;
								created = b.getLiteral().getContent();

								Field fieldObject = null;
								fieldObject = new Field();
								fieldObject.title = artifact.getTitle();
								fieldObject.fieldURI = "http://www.ibm.com/xmlns/rdm/rdf/lockedOn"; //$NON-NLS-1$
								fieldObject.type = FieldType.LOCKEDON;
								fieldObject.addValue(created);
								artifact.addField(fieldObject);
							}

							if (b.getName().matches("^R1.<http://www.ibm.com/xmlns/rdm/rdf/lock>.<http://purl.org/dc/terms/creator>") && b.getUri() != null) {
								String creator = null;
								creator = b.getUri();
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

					// correlate the queried bindings with the columns of the view definition
					for (List<Binding> colBindings : bindings.values()) {
						for (Binding b : colBindings) {
							String key = b.getName();
							if (key.startsWith("R1.<")) {
								key = key.substring(4);
							}

							/*
							 * Strip the "RdmFront" knowledge.
							 */
							if(key.startsWith(RRMModules.boundArtifact+">.<")){
								key = key.replace( RRMModules.boundArtifact+">.<", "" );
							}
							// strip the column suffixes
							if (key.matches("^.*>(_\\d*)?$")) { //$NON-NLS-1$
								key = key.substring(0, key.lastIndexOf('>'));
							}

							// only bindings for the view's columns are kept
							if(!columnsReference.containsKey(key)){
								continue;
							}

							Field fieldObject = null;
							// Several bindings for the same column add values to one field; a new
							// field takes its type from the registered column.
							if (artifact.containsField(key)) {
								fieldObject = artifact.getField(key);
							} else {
								fieldObject = new Field();
								fieldObject.fieldURI = key;
								fieldObject.type = this.columnsReference.get(key).dataType;
							}

							// Only URI and literal bindings contribute a value.
							switch (b.getBindingType()) {
							case URI:
								fieldObject.addValue(b.getUri());
								break;
							case LITERAL:
								fieldObject.addValue(b.getLiteral().getContent());
								break;
							}
							artifact.addField(fieldObject);

						}
					}
					List<String> commentUris = null;
					if (artifactReviewCommentUrisMap != null) {
						commentUris = artifactReviewCommentUrisMap.get(artifact.getURI());
					}
					if (commentUris != null) {
						// Review comments add to any count already returned by the query, so a
						// field value of "3" plus 2 review comment URIs becomes "5"; that existing
						// value must parse as an int.
						int commentCount = commentUris.size();
						Field commentCountField = artifact.getField(RRMAggregate.commentCount.getURI());
						if (commentCountField == null) {
							// create a field for commentCount
							commentCountField = new Field();
							commentCountField.fieldURI = RRMAggregate.commentCount.getURI();
							commentCountField.type = FieldType.TEXT;
						} else {
							// add the review comments to the existing count
							commentCount += Integer.parseInt(commentCountField.getValue(false)); //$NON-NLS-1$
						}
						commentCountField.setValue(Integer.toString(commentCount));
						artifact.addField(commentCountField);

					}

					this.resolveFieldValues(artifact, linkBindings, tagBindings);
					this.appendAsXML(artifact, dataSourcePubElement);
				}
			}
			// do the count of all artifacts pager
			PublishServiceUtil.setTotalCountAttribute(dataSourcePubElement.getElement(), trueArtifactCount);

		}
	}

	/**
	 * Copies the request URL with the page parameter raised by one, so page=2 becomes page=3, and
	 * sets it as the root's next-page attribute; page is non-null here because hasNextPage is only
	 * set when a size was given.
	 */
	private void generateNextPageUrl() throws Exception {
		int page = Integer.parseInt(this.page);
		URLDisector requestUrl = new URLDisector(this.context.getScope().getRequest());
		requestUrl.replaceKey("page", new String[] { String.valueOf(++page) });

		PublishServiceUtil.setNextPageAttribute(dataSourcePubElement.getElement(), requestUrl.toString(true));
	}

	/**
	 * Returns a map from tag URI to tag name for the navigation tag bindings of one row. A URI
	 * binding and its title binding are paired by the text after the last '_' of the name, or "0"
	 * when there is none; "R1.<…#tag>_1" bound to u and "R1.<…#tag>.<…/title>_1" bound to n give
	 * {u: n}. Nested bindings other than the title are skipped.
	 */
	private static Map<String, String> extractTagBindings(Map<String, List<Binding>> bindings) {
		// Map the tag URI to the Tag Name
		HashMap<String, String[]> tagBindings = new HashMap<String, String[]>();// <TagIndex, String[] {TagURI, TagName}>
		for (List<Binding> colBindings : bindings.values()) {
			for (Binding b : colBindings) {
				String key = b.getName();
				if (key.matches("^R1.<http://com.ibm.rdm/navigation#tag.*")) { //$NON-NLS-1$
					String name = null;
					String value = null;
					if (key.contains("http://purl.org/dc/terms/title")) { //$NON-NLS-1$
						name = b.getLiteral().getContent();
					} else if (key.contains(">.<")) { //$NON-NLS-1$
						continue;
					} else {
						value = b.getUri();
					}
					String index = "0"; //$NON-NLS-1$
					int lastUnderscore = key.lastIndexOf('_');
					if (lastUnderscore != -1) {
						index = key.substring(lastUnderscore + 1);
					}
					String[] tagValues = null;
					if (tagBindings.containsKey(index)) {
						tagValues = tagBindings.get(index);
					} else {
						tagValues = new String[2];
					}
					if (name != null) {
						tagValues[1] = name;
					}
					if (value != null) {
						tagValues[0] = value;
					}
					tagBindings.put(index, tagValues);
				}
			}
		}
		HashMap<String, String> resolvedTagBindings = new HashMap<String, String>();
		// don't care about the indexing anymore, just use the URIs
		for (String[] tag : tagBindings.values()) {
			resolvedTagBindings.put(tag[0], tag[1]);
		}
		return resolvedTagBindings;
	}

	/**
	 * Collects link bindings whose name is under the fronting types URL or the RRM types namespace
	 * and contains '#'. Each binding holds a title, an identifier, a direction or the link URI;
	 * all parts of one link share an index built from the link predicate plus a numeric suffix,
	 * and the result is keyed by link URI.
	 */
	private static Map<String, LinkBinding> extractLinkBindings(Map<String, List<Binding>> bindings) {
		Map<String, LinkBinding> links = new HashMap<String, LinkBinding>();
		for (List<Binding> colBindings : bindings.values()) {
			for (Binding b : colBindings) {
				if ((b.getName().matches("^R1.<" + Config.getInstance().getRDMFrontSideURL() + "/types/.*") || b.getName().matches("^R1.<" + RRMType.TypesNS + ".*")) && b.getName().contains("#")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					String title = null;
					String identifier = null;
					String linkURI = null;
					String dir = null;
					if (b.getName().contains("http://purl.org/dc/terms/title")) { //$NON-NLS-1$
						title = b.getLiteral().getContent();
						// A title such as "12:Req A" is split into identifier "12" and title "Req
						// A"; when the text before ':' is not an int, as in "Note:x", the
						// identifier becomes "" and the whole title is kept.
						if (title != null && title.contains(":")) { //$NON-NLS-1$
							identifier = title.substring(0, title.indexOf(":")); //$NON-NLS-1$
							title = title.substring(title.indexOf(":") + 1); //$NON-NLS-1$
							try {
								Integer.parseInt(identifier);
							} catch (Exception e) {
								identifier = ""; //$NON-NLS-1$
								// the text before ":" is not an identifier, keep the whole title
								title = b.getLiteral().getContent();
							}							
						}
					} else if (b.getName().contains("http://purl.org/dc/terms/identifier")) { //$NON-NLS-1$
						identifier = b.getLiteral().getContent();
					} else if (b.getName().contains(">.<")) { //$NON-NLS-1$
						dir = b.getLiteral().getContent();
					} else {
						linkURI = b.getUri();
					}
					// Links whose predicate has no '/' share the empty index.
					String index = ""; //$NON-NLS-1$

					// strip the direction or title suffix from the binding name
					String bindingName = b.getName();
					if(dir!=null){
						bindingName = bindingName.replace(".<http://www.ibm.com/xmlns/rdm/rql/dir>", "");
					}
					else if(title!=null){
						bindingName = removeLinkTitleEnumFromBinding(bindingName);
					}

					// get predicate in order to construct index.
					int predicateCloseIndex = bindingName.lastIndexOf("/");
					if (predicateCloseIndex != -1) {
						// Collect 'links' information among same link predicates by
						// common index.
						index = b.getName().substring(predicateCloseIndex + 1);
						index = index.substring(0, index.indexOf('>'));

						// fetch the the extended counter on titles
						String extensionNumber = getBindingExtensionNumber(b.getName());
						if(extensionNumber!=null) {
							index = index + extensionNumber;
						}						
					}
					LinkBinding value = null;
					if (links.containsKey(index)) {
						value = links.get(index);
					} else {
						value = new LinkBinding();
					}
					if (linkURI != null) {
						value.linkURI = linkURI;
					}

					if (identifier != null) {
						value.identifier = identifier;
					}

					if (title != null) {
						value.title = title;
					}
					if (dir != null) {
						value.direction = dir;
					}
					links.put(index, value);
				}
			}
		}
		// Rekeying by link URI means a group without a URI ends up under the null key, and a later
		// group with the same URI replaces an earlier one.
		Map<String, LinkBinding> resolvedLinks = new HashMap<String, LinkBinding>();
		for (LinkBinding link : links.values()) {
			resolvedLinks.put(link.linkURI, link);
		}
		return resolvedLinks;
	}

	/**
	 * Drops the title property and anything after it, so "X.<title>_3" and "X.<title>" both become
	 * "X"; other names and null are returned unchanged.
	 */
	private static String removeLinkTitleEnumFromBinding(String bindingValue) {
		String bindingValueToReturn = bindingValue;
		if(bindingValue!=null) {
			String baseTitleName = ".<" +DCTerms.title+ ">";
			String extendedBaseTitleName = baseTitleName+"_";
			if(bindingValue.contains(extendedBaseTitleName)) {
				bindingValueToReturn = bindingValue.substring(0, bindingValue.indexOf(extendedBaseTitleName));
			}
			else if(bindingValue.endsWith(baseTitleName)) {
				bindingValueToReturn = bindingValue.replace(baseTitleName, "");
			}
		}
		return bindingValueToReturn;
	}

	/**
	 * Returns the text after the last '_' only when it parses as an int: "a_b_7" gives "7", while
	 * "a_x" and a name without '_' give null.
	 */
	private static String getBindingExtensionNumber(String bindingValue) {

		String numberInStringFormat = null;
		if(bindingValue!=null && bindingValue.contains("_")) {			
			numberInStringFormat = bindingValue.substring(bindingValue.lastIndexOf("_")+1);
			try {
				Integer.parseInt(numberInStringFormat);
			} catch (NumberFormatException e) {
				numberInStringFormat = null;
			}
		}
		return numberInStringFormat;
	}

	/**
	 * Groups the variables of one solution by field. For example "R1.<x>_2" goes into list
	 * "R1.<x>" at position 2. The nulls that pad the gaps are dropped at the end, so callers see
	 * only the bindings, in index order. A suffix after ">_" that is not an int throws
	 * NumberFormatException.
	 */
	private static Map<String, List<Binding>> toMultiValueMap(ViewQuerySolution solution) {
		Set<String> varNames = solution.getVarNames();
		Map<String, List<Binding>> valueMap = new HashMap<String, List<Binding>>();
		for (String varName : varNames) {
			if (varName.startsWith("R1.<")) { //$NON-NLS-1$ //$NON-NLS-2$
				String field = varName;
				int index = 0;
				int suffixIdx = varName.lastIndexOf(">_");
				if (suffixIdx >= 0) {
					field = varName.substring(0, suffixIdx + 1);
					String suffix = varName.substring(suffixIdx + 2);
					index = Integer.parseInt(suffix);
				}
				Binding value = (Binding) solution.get(varName);

				List<Binding> values = valueMap.get(field);
				if (values == null) {
					values = new ArrayList<Binding>();
					valueMap.put(field, values);
				}

				//pad value list with nulls as needed
				while (index >= values.size()) {
					values.add(null);
				}

				values.set(index, value);
			}
		}
		for (List<Binding> values : valueMap.values()) {
			values.removeAll(Collections.singleton(null));
		}
		return valueMap;
	}

	/**
	 * Prefers a bound artifact, which needs an identifier binding, and falls back to an unbound
	 * one built from R1; null when the row has neither.
	 */
	private static ViewsArtifact getBoundOrUnboundArtifactFromResult(Result result) {

		ViewsArtifact artifact = getArtifactFromResult(result);
		if(artifact== null){

			artifact = getUnboundArtifactFromResult(result);

		}
		return artifact;

	}
	/**
	 * Returns null whenever the artifact id binding is absent, even if R1 is bound. The format
	 * string is the text after the last '#' of the format URI, so "x#Fmt" gives "Fmt". Module
	 * depth, section and heading are set only when a depth binding exists, and isHeading defaults
	 * to false.
	 */
	private static ViewsArtifact getArtifactFromResult(Result result) {
		ViewsArtifact artifact = new ViewsArtifact();
		Binding binding = result.getBindingByName("R1");
		if (binding != null) {
			artifact.setURI(binding.getUri());
		}

		// get identifier field value
		binding = result.getBindingByName(PubViewBuilder.ARTIFACT_ID_FIELD);
		if (binding != null) {
			artifact.setId(binding.getLiteral().getContent());

			binding = result.getBindingByName(PubViewBuilder.ARTIFACT_TITLE_FIELD);
			if (binding != null) {
				artifact.setTitle(binding.getLiteral().getContent());
			}
			binding = result.getBindingByName("R1.<http://galbenia.net/xmlns/foundation/1.0/etag>"); //$NON-NLS-1$
			if (binding != null) {// this should never be null
				artifact.setEtag(binding.getLiteral().getContent());
			}
			binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceURI>"); //$NON-NLS-1$
			if (binding != null) {// this should never be null
				artifact.setWrappedResourceURI(binding.getUri());

				binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType>"); //$NON-NLS-1$
				if (binding != null) {   // the MIME type may be missing
					artifact.setWrapperMimeType(binding.getLiteral().getContent());
				}
			}
			binding = result.getBindingByName(PubViewBuilder.ARTIFACT_FORMAT_FIELD);
			if (binding != null) {
				artifact.setFormatString(binding.getUri().substring(binding.getUri().lastIndexOf('#')+1));
			}

			binding = result.getBindingByName(PubViewBuilder.MODULE_DEPTH_FIELD);
			if (binding != null) {
				artifact.isModule = true;
				artifact.depth = binding.getLiteral().getContent();
				binding = result.getBindingByName(PubViewBuilder.MODULE_SECTION_FIELD);
				artifact.section = binding != null ? binding.getLiteral().getContent() : null;
				binding = result.getBindingByName(PubViewBuilder.MODULE_IS_HEADING_FIELD);
				artifact.isHeading = binding != null ? Boolean.parseBoolean(binding.getLiteral().getContent()) : false;
			}
			return artifact;

		}

		return null;
	}
	/**
	 * Builds an artifact flagged as unbound with the text format from the R1 binding, carrying the
	 * same ETag, wrapped resource and module data as a bound one but no id or title; null when R1
	 * is unbound.
	 */
	private static ViewsArtifact getUnboundArtifactFromResult(Result result) {
		ViewsArtifact artifact = new ViewsArtifact();

		@SuppressWarnings(UNUSED)
		Binding binding = result.getBindingByName("R1");
		if (binding != null) {
			artifact.setURI(binding.getUri());
			artifact.setFormatString(PubType.TEXT.format);
			artifact.isUnbound = true;
		} else {
			return null;
		}

		binding = result.getBindingByName("R1.<http://galbenia.net/xmlns/foundation/1.0/etag>"); //$NON-NLS-1$
		if (binding != null) {// this should never be null
			artifact.setEtag(binding.getLiteral().getContent());
		}
		binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceURI>"); //$NON-NLS-1$
		if (binding != null) {// this should never be null
			artifact.setWrappedResourceURI(binding.getUri());

			binding = result.getBindingByName("R1.<http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType>"); //$NON-NLS-1$
			if (binding != null) {   // the MIME type may be missing
				artifact.setWrapperMimeType(binding.getLiteral().getContent());
			}
		}

		binding = result.getBindingByName(PubViewBuilder.MODULE_DEPTH_FIELD);
		if (binding != null) {
			artifact.isModule = true;
			artifact.depth = binding.getLiteral().getContent();
			binding = result.getBindingByName(PubViewBuilder.MODULE_SECTION_FIELD);
			artifact.section = binding != null ? binding.getLiteral().getContent() : null;
			binding = result.getBindingByName(PubViewBuilder.MODULE_IS_HEADING_FIELD);
			artifact.isHeading = binding != null ? Boolean.parseBoolean(binding.getLiteral().getContent()) : false;
		}
		return artifact;
	}


	/*add a rendered content field for non-text artifacts, then resolve the field values*/
	private void resolveFieldValues(ViewsArtifact artifact, Map<String, LinkBinding> linkBindings, Map<String, String> tagBindings) throws Exception {
		String storyboardFrame = "";
		boolean mimeTypeSupportedByDocumentPreview;
		// render image for the primary text attribute
		switch (artifact.getFormatType()) {
		case TERM:
		case TEXT:
			// call ResolveFieldValue for Rich Text and other attributes
			break;
		// Storyboards add a frame index parameter and then fall through to the default image
		// rendering.
		case STORYBOARD: storyboardFrame = "&storyboardFrameIndex=0";
		default:
			Field field = new Field();
			field.fieldURI = this.contentColumnURI;
			field.type = FieldType.IMAGE;
			field.addValue(RequestResponseUtils.generateImageRendering(context.getScope(),artifact.getURI(),artifact.getFormat(),artifact.getEtag(),context.getTracer()) + storyboardFrame);
			artifact.addField(field);
			break;
		case WRAPPER:
			mimeTypeSupportedByDocumentPreview = false;
			// Without a MIME type no document preview is tried.
			if (artifact.getWrapperMimeType() != null)
				mimeTypeSupportedByDocumentPreview = EmbeddedDocumentsUtils.getSpecificImageRenderer(EmbeddedDocumentsUtils.RENDERING_ENGINE_TYPE.OUTSIDE_IN).getEmbeddedDocumentHelper().isSupportedMIMEType(artifact.getWrapperMimeType());
			if (mimeTypeSupportedByDocumentPreview) {
				field = new Field();

				String resourceId = PublishServiceUtil.getSlug(artifact.getURI());

				DescribeInfo info = this.context.getDescribeHelper().getDescribeInfo(resourceId);

				field.fieldURI = this.contentColumnURI;
				field.type = FieldType.IMAGE;
				// with full Size
				String fullSizeImageURL = EmbeddedDocumentsUtils.getFullSizeImageURL(PublishServiceUtil.removeDefaultPort(info.uri), null, null);
				field.addValue(fullSizeImageURL);

				artifact.addField(field);
				//break so we don't go to the content cell and ruin this field.
				break;
			}
			field = new Field();
			field.fieldURI = this.contentColumnURI;
			if (HttpContentTypes.existsInGroup(artifact.getWrapperMimeType(), "image")) { //$NON-NLS-1$ 
				field.type = FieldType.IMAGE;
			} else {
				field.type = FieldType.WRAPPED_RESOURCE;
			}
			field.title = artifact.getTitle();

			// Global configurations pass their URI as "Configuration-Context", others as
			// "vvc.configuration".
			String paramName = "vvc.configuration";
			// global configurations use the Configuration-Context parameter
			if (this.context.getScope().getConfiguration().isGlobal())  
				paramName = "Configuration-Context";

			field.addValue(artifact.getWrappedResourceURI() + "?private=true&accept=true&"+paramName+"=" + this.context.getScope().getConfiguration().getUri());

			artifact.addField(field);
			break;

		case DIAGRAM:
			field = new Field();

			String resourceId = PublishServiceUtil.getSlug(artifact.getURI());
			DescribeInfo info = this.context.getDescribeHelper().getDescribeInfo(resourceId);

			// The diagram's revision URL, without a default port, is URL-encoded into the embedded
			// documents image request.
			String encodedUrl = URLEncoder.encode(PublishServiceUtil.removeDefaultPort(info.uri), "UTF-8");

			field.fieldURI = this.contentColumnURI;
			field.type = FieldType.IMAGE;
			field.addValue(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.EmbeddedDocuments.getFrontingName() + "/image?resourceRevisionURL=" + encodedUrl + "&accept=*&private=true");

			artifact.addField(field);
			break;

		}
		// if it's not bound, resolve the field values
		if (!artifact.isUnbound) {        
			for (String key : artifact.getFieldsKeySet()) {
				resolveFieldValue(artifact.getField(key), linkBindings, tagBindings);
			}
			// Only build warning if the artifact IS unbound
		} else {
			ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(this.columnsReference.keySet());
			if (keys.size() > 0) {

				String key = keys.get(0);
				ViewColumn vc = this.columnsReference.get(key);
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
	 * Looks up review comment URIs for all given artifacts in one call within this project and
	 * returns them by artifact URI; getViewResults uses the list sizes as counts.
	 */
	private Map<String, List<String>> getReviewCommentUris(
			List<ViewsArtifact> viewsArtifacts) {
		List<String> resourceUrls = new ArrayList<String>();
		for (ViewsArtifact artifact : viewsArtifacts) {
			resourceUrls.add(artifact.getURI());
		}
		RestParams restParams = new RestParams();
		restParams.setProjectContext(this.projectURI);
		restParams.setURI(""); //$NON-NLS-1$
		return ((ICommentsHelper)Activator.getInstance().getService(ICommentsHelper.class)).getReviewCommentUrisForResources(resourceUrls, restParams);
	}

	/**
	 * Replaces each value of a field with its display form; rich text fields are left as they are.
	 * Format list values become item titles, type URIs become list item or type titles, tags
	 * become labels, user URLs become names, links become anchors or "id:title" text, and other
	 * values are reformatted when they parse as dates.
	 */
	private void resolveFieldValue(Field field, Map<String, LinkBinding> linkBindings, Map<String, String> tagBindings) throws Exception {
		ViewColumn columnRef = this.columnsReference.get(field.fieldURI);

		List<String> newValues = new ArrayList<String>(field.getValueList().size());
		if (field.type == FieldType.RICHTEXT) {
			return;
		}

		for (String value : field.getValueList()) {
			// if value refers to a rql attribute then get the attribute value
			String discoveredLinkTypeUri = removeSuffix(field.fieldURI); // is only used to get a project specific 'same as' link type property and to check if a value is equals to an associated project link type
			// The project's link type for the field's URI without "#out"/"#in" replaces that URI
			// with its same-as, which the associated-project test below uses.
			LinkType linkType = this.typeSystem.getLinkType(discoveredLinkTypeUri);// get the project specific 'same as'
			if(linkType!=null) {
				if(linkType.getSameAs()!=null) {
					discoveredLinkTypeUri = linkType.getSameAs();
				}
			}



			boolean displayAsLink = true;
			//Attribute types
			if (value.startsWith(RRMType.WellKnownAttributeType.ArtifactFormats.getResource().getURI())) {
				String formatURI = value;
				if (formatURI.contains("#")) {
					formatURI = formatURI.substring(0, formatURI.indexOf('#'));
				}
				AttributeType attrType = this.typeSystem.getAttributeType(formatURI);
				List<ListItem> list = attrType.getListItems();
				if (list != null) {
					for (ListItem li : list) {
						if (li.getUrl().equals(value)) {
							newValues.add(li.getTitle());
							break;
						}
					}
				}

				continue;
			} else if (value.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getFrontingName())) {
				// The field's type is reset to the column's data type.
				field.type = columnRef.dataType;
				String attributeURI = value;
				if (attributeURI.contains("#")) {
					attributeURI = attributeURI.substring(0, attributeURI.indexOf('#'));
				}
				// An attribute type yields the matching list item's title; any other type yields
				// its own title; an unresolved type is logged and its value dropped.
				BaseType typeRes = this.typeSystem.getType(attributeURI);

				if (typeRes != null) {
					if (typeRes instanceof AttributeType) {
						AttributeType attributeType = (AttributeType) typeRes;
						List<ListItem> list = attributeType.getListItems();
						if (list != null) {
							for (ListItem listItem : list) {
								if (listItem.getUrl().equals(value)) {
									newValues.add(listItem.getTitle());
									break;
								}
							}
						}
					} else {
						newValues.add(typeRes.getTitle());
					}
				} else {
					PublishService.logger.warn(String.format("Unable to resolve type:" + "\nType: %s" + "\nTypeSystem: %s", attributeURI, this.typeSystem));
				}

				continue;
			} else if (value.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getFrontingName())) {
				String tagLabel = null;
				tagLabel = tagBindings.get(value);
				// The tag name from this row's bindings is used first; otherwise the tag service
				// is asked, and an unknown tag shows as an empty string.
				if (tagLabel == null) {
					field.type = columnRef.dataType;

					MetaInfo tag = this.context.getFoldersTagsHelper().getTagInfos(value, null);
					if (tag != null) {
						tagLabel = tag.title;
					} else {
						tagLabel = "";
					}
				}
				newValues.add(tagLabel);

				continue;
			} else if (value.startsWith(Config.getInstance().getJFSUsersUrl())) {
				field.type = columnRef.dataType;
				newValues.add(LegacyPublishService.getUserNameFromURL(value, this.context.getOriginalExecutionContext()));
				continue;
			} else if (field.type == FieldType.LINK && value != null && !value.startsWith(Config.getInstance().getRDMFrontSideURL() + "/") && !DiscoveredLinksUtil.isUriForAnAssociatedProject(discoveredLinkTypeUri, this.typeSystem.getProjectUrl(), value, this.typeSystem.getConfiguration(), true)
					) {
				// external link: use the link binding title if there is one
				PubElement aElement = new PubElement("a");
				LinkBinding tempLinkBinding = linkBindings.get(value);	
				if (tempLinkBinding != null && tempLinkBinding.title != null)
					aElement.setText(tempLinkBinding.title);
				else
					aElement.setText(value);
				aElement.addAttribute("href", value);
				newValues.add(getNodeAsString(aElement.getElement()));
				continue;

			} else if (field.type == FieldType.LINK) {
				PubElement aElement = new PubElement("a");
				StringBuilder linkTitle = null;

				// A link binding with an identifier gives "12:Title", one with an empty identifier
				// just the title.
				if (linkBindings.containsKey(value) && linkBindings.get(value) != null && linkBindings.get(value).identifier != null) {
					LinkBinding linkBinding = linkBindings.get(value);
					if (linkBinding.identifier.length() > 0) {
						linkTitle = new StringBuilder(linkBinding.identifier);
						linkTitle.append(':').append(linkBinding.title);
					} else {
						linkTitle = new StringBuilder(linkBinding.title);
					}
				} else {
					// check the source project (or else the request's project) to see if the opt-in CM is enabled
					boolean optIn = false;
					if(!CharUtil.isNullOrBlank(this.projectURI)) {
						optIn = ProjectAreaService.isCMEnabled(projectURI);//CM flag is set 
					}
					else if(this.context.getScope().isProjectKnown()) {
						// note that this call is executed against the project associated with the original URL request such that it could differ from the content of resource being Rendered
						optIn = ProjectAreaService.isCMEnabled(this.context.getScope().getProjectURL());
					}

					if (optIn) {// look up the ID and Title of the linked resource
						String resourcetTitle = retriever4Title.getResourceProperty(value, DCTerms.title);
						String resourcetId = retriever4Title.getResourceProperty(value, DCTerms.identifier);
						// A numeric id gives "id:title"; a non-numeric id is emptied, leaving just
						// the title.
						if (resourcetId != null && resourcetTitle != null) {
							try {
								Integer.valueOf(resourcetId);
							} catch (NumberFormatException e) {
								resourcetId = ""; //$NON-NLS-1$
							}
							if (resourcetId.isEmpty()) {
								linkTitle = new StringBuilder(resourcetTitle);
							} else {
								linkTitle = new StringBuilder(resourcetId);
								linkTitle.append(':').append(resourcetTitle);
							}
						} else {// look upon RRC
							// try to do a lookup for the information about the linked resource
							displayAsLink = false;
							String linkUUID = PublishServiceUtil.getSlug(value);
							DescribeInfo linkInfo = this.context.getDescribeHelper().getDescribeInfo(linkUUID);
							if (linkInfo != null) {
								linkTitle = new StringBuilder(linkInfo.identifier);
								linkTitle.append(':').append(linkInfo.title);
							} else {								
								linkTitle = new StringBuilder("");
							}
						}
					} else {// look upon RRC
						// try to do a lookup for the information about the linked resource
						String linkUUID = PublishServiceUtil.getSlug(value);
						DescribeInfo linkInfo = this.context.getDescribeHelper().getDescribeInfo(linkUUID);
						if (linkInfo != null) {
							linkTitle = new StringBuilder(linkInfo.identifier);
							linkTitle.append(':').append(linkInfo.title);
						} else {
							// The short id is preferred over the identifier, and only a numeric id
							// is prefixed, as in "7: Title".
							String label = retriever4Title.getResourceProperty(value, DCTerms.title);
							String id = retriever4Title.getResourceProperty(value, OSLCModel.oslcShortId);
							if (id == null) { 
							id = retriever4Title.getResourceProperty(value, DCTerms.identifier); //$NON-NLS-1$
							}
							label = (StringUtils.isNumeric(id) ? (id + ": "): "") + (label);
							linkTitle = new StringBuilder(label);							
						}
					}
				}
				if (displayAsLink) {
					// Without a built title the anchor text is the link URI itself.
					aElement.setText(linkTitle == null ? value : linkTitle.toString());
					aElement.addAttribute("href", value); //$NON-NLS-1$
					newValues.add(getNodeAsString(aElement.getElement()));
				} else {
					newValues.add(linkTitle.toString());
				}
			} else {
				if (field.type == null) {
					field.type = columnRef.dataType;
				}
				try{
					// Values that fail to parse as dates are kept unchanged.
					Date date = PubUtils.parseDate(value);
					value = PubUtils.getInstance().convertDateToLocale(date, this.locale, this.pattern);
				}catch(Exception e){
					//value is not a date
				}

				newValues.add(value);
			}
		}//end for

		field.setValueList(newValues);
	}
	/**
	 * Writes one rrm:field with the column's fieldId, the value and its lowercased type, plus
	 * whether it is the content cell. The module content pseudo URI is looked up under its alias
	 * column, and a field whose URI has no registered column gets no id, value or type.
	 */
	private void addFieldElement(PubElement artifactFieldsElement, Field fieldObject, boolean isContent) throws Exception {
		PubElement fieldElement = artifactFieldsElement.addPubElement("rrm:field", null);

		String fieldURI = fieldObject.fieldURI;
		if (MODULE_CONTENT_COL.equals(fieldURI)) {
			fieldURI = contentAliasColumnURI;
		}
		if(this.columnsReference.get(fieldURI) == null) {
			return;//this couldn't be rendered
		}
		fieldElement.addAttribute("field:fieldId", String.valueOf(this.columnsReference.get(fieldURI).id));

		PubElement fieldValueNode = fieldElement.addPubElement("field:value", null);
		// TEXT values are written as text; every other listed type is adopted as markup and is
		// then reported as "richtext".
		switch (fieldObject.type) {
		case TEXT:
			fieldValueNode.setText(fieldObject.getValue(false));
			break;
		case RICHTEXT:
		case IMAGE:
		case LINK:
		case LOCKEDBY:
		case LOCKEDON:
			fieldValueNode.adoptNode(fieldObject.getValueAsNode(), true);
			fieldObject.type = FieldType.RICHTEXT;
			break;
		}
		fieldValueNode.addAttribute("field:type", fieldObject.type.toString().toLowerCase());
		fieldElement.addAttribute("field:isContent", String.valueOf(isContent));
	}

	/**
	 * Writes one ds artifact element carrying its about URI, optional version label, format, title
	 * and identifier, followed by its fields. For text artifacts the content field is wrapped in a
	 * div, with headings built from module depth and section; for other formats the content
	 * becomes a div holding a heading, image, links or an anchor. A heading whose fields include
	 * no rich text still gets a content cell showing its section.
	 */
	public void appendAsXML(ViewsArtifact artifact, PubElement dataSourcePubElement) throws Exception {
		PubElement artifactElement = dataSourcePubElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_ARTIFACT.getNamespacePrefix(), null);

		PubElement artifactFieldsElement = artifactElement.addPubElement("rrm:fields", null);

		artifactElement.addAttribute("rdf:about", PublishServiceUtil.getLegacyFromCurrentUriNoETL(artifact.getURI(), this.context));
		if (context.shouldDisplayVersionLabel()  && !CharUtil.isNullOrBlank(artifact.getEtag())) {
			String versionLabel =  context.getVersionLabel(artifact.getEtag());
			artifactElement.addAttribute(PublishServiceUtil.PubNSPrefix.RRM_VERSION_LABEL.getNamespacePrefix(), versionLabel);
		}
		artifactElement.addAttribute(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(), artifact.getFormat());

		artifactElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), artifact.getTitle());// add title element

		artifactElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), artifact.getId());   

		for (String fieldKey : artifact.getFieldsKeySet()) {
			Field field = artifact.getField(fieldKey);
			boolean isContent = isViewContentColumn(fieldKey);  

			if (isContent) {
				// Text artifacts: the content markup is reshaped around the module heading.
				if(artifact.getFormatType().format.equals(PubType.TEXT.format)){
					StringBuilder moduleInfo = new StringBuilder("<div>");
					try {
						Node valueNode = field.getValueAsNode();
						Element firstNode = (Element) valueNode;

						// The first element child becomes the heading; later element children are
						// appended to it when images on headings are configured, or else their
						// text is joined to its text with a space, so <p>A</p><p>B</p> gives "A
						// B".
						if (artifact.isHeading) {


							// Take the first element child as the heading and merge
							// the following element children into it.
							NodeList childs = valueNode.getChildNodes();
							String tempNodes = null;
							boolean firstNodeAssigned = false;
							for (int i = 0; i < childs.getLength(); i++) {
								if (childs.item(i).getNodeType() == Node.ELEMENT_NODE) {
									if (!firstNodeAssigned) {
										firstNode = (Element) childs.item(i);
										firstNodeAssigned = true;
									} else {
										//if setting config to pull HeadingImage
										if (Config.getInstance().rdmPublishIncludeImagesOnHeadings())
											firstNode.appendChild(childs.item(i).cloneNode(true));
										else {
											// we did not get a heading by the previous means...!! 
											if (CharUtil.isNullOrBlank(firstNode.getTextContent())) {
												tempNodes = childs.item(i).getTextContent();
												firstNode.setTextContent(tempNodes);
											} else {
												tempNodes = firstNode.getTextContent() + " " + childs.item(i).getTextContent();
												firstNode.setTextContent(tempNodes);
											}									
										}
									}
								}
							}
						}

						PubText06 text = new PubText06();
						// Embedded artifacts in the content are rendered at the content column's
						// width.
						text.embeddArtifacts(new PubElement(firstNode, valueNode.getOwnerDocument()), context,valueNode.getOwnerDocument(), columnsReference.get(fieldKey).colWidth);

						//build the string
						String tempNode = null;
						// case header with pure html tags: h1, h2, ..
						if (artifact.isHeading && firstNode.getNodeName().contains("h")) {

							tempNode = getNodeAsString(firstNode);
							tempNode = tempNode.replaceFirst(">", ">" + artifact.section + " ");
							tempNode = tempNode.replace("<" + firstNode.getNodeName(), "<h" + artifact.depth);
							tempNode = tempNode.replace("</" + firstNode.getNodeName(), "</h" + artifact.depth);
							moduleInfo.append(tempNode);
						} else if (artifact.isHeading && (firstNode.getNodeName().contains("p") || firstNode.getNodeName().contains("div") || firstNode.getFirstChild().getFirstChild() == null)) {// case where heading tags has no markers and uses the module depth and section to load the text
							moduleInfo.append("<h").append(artifact.depth).append('>');
							moduleInfo.append(artifact.section).append(" ");
							moduleInfo.append(getNodeAsString(firstNode));
							moduleInfo.append("</h").append(artifact.depth).append('>');
						} else {
							firstNode = (Element) exposeWrappedResInf(context, firstNode, firstNode.getOwnerDocument());
							moduleInfo.append(getNodeAsString(firstNode));
						}
					
						
					} catch (Exception e) {
						// Any failure while reshaping falls back to the field's raw value inside
						// the div.
						moduleInfo.append(field.getValue(true));
					}

					moduleInfo.append("</div>");

					field.setValue(moduleInfo.toString());
					field.type = FieldType.RICHTEXT;		
				}
				
				
				else {


					// add div and module information
					PubElement divElement = new PubElement("div");
					if (artifact.isHeading) {
						divElement.addPubElement("h" + artifact.depth, artifact.section);
					}
					// Create image node representing thumbnail
					switch (field.type) {

					case RICHTEXT:
						// just load the value in the field, no extra processing is needed
						break;
					case IMAGE: {
						PubElement aElement = null;
						if (artifact.isHeading) {
							aElement = divElement.addPubElement("img", null);
						} else {
							PubElement divIMG = divElement.addPubElement("div", null);
							aElement = divIMG.addPubElement("img", null);
						}
						aElement.addAttribute("src", field.getValueList().get(0));
						aElement.addAttribute("alt", field.title);

						// The width comes from the alias column when there is one, because the
						// content field's key depends on how the view was built.
						String maxWidthColumnReferenceKey = (contentAliasColumnURI != null) ? contentAliasColumnURI : fieldKey; //keys varies based on view-builder
						ViewColumn maxWidthViewColumnReference = this.columnsReference.get(maxWidthColumnReferenceKey);

						if (maxWidthViewColumnReference != null) {
							aElement.addAttribute("style", "max-width:".concat(String.valueOf(maxWidthViewColumnReference.colWidth)));
						}

						break;
					}    
					case LINK:
						for (String link : field.getValueList()) {

							// strip the query from the URI
							String linkUUID = link.substring(0, link.lastIndexOf('?'));
							DescribeInfo linkInfo = this.context.getDescribeHelper().getDescribeInfo(linkUUID);
							StringBuilder linkTitle = null;
							if (linkInfo != null) {
								linkTitle = new StringBuilder(linkInfo.identifier);
								linkTitle.append(':').append(linkInfo.title);
							}
							PubElement aElement = divElement.addPubElement("a", linkTitle == null ? link : linkTitle.toString());
							aElement.addAttribute("href", link);
						}
						break;
					case WRAPPED_RESOURCE: {
						PubElement aElement = divElement.addPubElement("a", null);
						aElement.setText(field.title);
						aElement.addAttribute("href", field.getValueList().get(0));
						break;
					}
					case LOCKEDBY: {
						PubElement aElement = divElement.addPubElement("a", null);
						aElement.setText(field.title);
						aElement.addAttribute("href", field.getValueList().get(0));
						break;
					}
					case LOCKEDON: {
						PubElement aElement = divElement.addPubElement("a", null);
						aElement.setText(field.title);
						aElement.addAttribute("href", field.getValueList().get(0));
						break;
					}
					case TEXT:
					default:
						break;
					}
					// A trailing line break is added and the div is serialized as the rich text
					// value.
					divElement.addPubElement("br", null);
					field.type = FieldType.RICHTEXT;
					field.setValue(getNodeAsString(divElement.getElement()));
				}
			}
			addFieldElement(artifactFieldsElement, field, isContent);
		}
		
		
		/* Special considerations for empty cell endings */
		
		if(artifact.isHeading && !artifact.getFields().toString().contains("RICHTEXT")) {			
			Field field = new Field();
			field.fieldURI = MODULE_CONTENT_COL;
			if(artifact.getFormatType().format.equals(PubType.TEXT.format)){
				StringBuilder moduleInfo = new StringBuilder("<div>");
				moduleInfo.append("<h").append(artifact.depth).append('>');
				moduleInfo.append(artifact.section).append(" ");   
				moduleInfo.append("</h").append(artifact.depth).append('>');
				moduleInfo.append("</div>");
				field.setValue(moduleInfo.toString());
				field.type = FieldType.RICHTEXT;
				addFieldElement(artifactFieldsElement, field, true);
			}
		}
	}

	/**
	 * True only for the content column URI or its alias; null keys are never content.
	 */
	private boolean isViewContentColumn(String fieldKey) {

		if (fieldKey == null) {
			return false;
		}
		if (this.contentColumnURI != null && this.contentColumnURI.equals(fieldKey)) {
			return true;
		}

		if (this.contentAliasColumnURI != null && this.contentAliasColumnURI.equals(fieldKey)) {
			return true;
		}
		return false;
	}

	/**
	 * Serializes a node, drops the XML declaration and unwraps one outer div or p, so
	 * "<div><b>x</b></div>" gives "<b>x</b>". The regex '.' does not match line breaks, so markup
	 * spanning several lines stays wrapped.
	 */
	private static String getNodeAsString(Node node) {
		String value = PubUtils.getInstance().parseNodeToString(node);

		value = value.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");// this is need if this was pubnode.setText();
		// strip out the p or div tag only we are dealing with richtext
		if (value.matches("^<div.*>.*</div>$") || value.matches("^<p.*>.*</p>$")) {
			value = value.substring(value.indexOf('>') + 1);
			value = value.substring(0, value.lastIndexOf('<'));
			value = value.trim();
		}

		return value;
	}

	/**
	 * Adds a header with the column's title, width and fieldId, and registers the column under its
	 * URI, replacing any earlier entry with the same URI.
	 */
	private void addHeaderElement(PubElement headersElement, ViewColumn viewColumn) {
		PubElement columnElement = headersElement.addPubElement("field:name", viewColumn.title);
		columnElement.addAttribute("field:width", String.valueOf(viewColumn.colWidth));
		// "fieldId" is used to map data and view information within RPE
		columnElement.addAttribute("field:fieldId", String.valueOf(viewColumn.id));
		this.columnsReference.put(viewColumn.columnUri, viewColumn);
	}

	/**
	 * Removes "#out" or "#in" when the URI ends with it, so "…/L#out" gives "…/L"; replace removes
	 * every occurrence of that text, not only the trailing one.
	 */
	private String removeSuffix (String columnUri) {
		if(!CharUtil.isNullOrBlank(columnUri)) {
			if(columnUri.endsWith(SUFFIX_OUT)) {
				columnUri = columnUri.replace(SUFFIX_OUT, "");
			} else if(columnUri.endsWith(SUFFIX_IN)) {
				columnUri = columnUri.replace(SUFFIX_IN, "");
			}
		}
		return columnUri;
	}

}
