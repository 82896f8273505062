/*
 * Serves project area initialization against a JTS server. A GET reads the JTS rootservices
 * document and follows its manageProjectAreas and manageProcessTemplates resource links. It
 * fetches each linked document and returns the URLs found there as a JSON body. A POST reads a
 * project area URL and process template from an XML body. Unless the project is marked in the
 * template initialization cache, it adds the caller as a member with the Administrator and
 * ProjectSnapshotAdministrator roles, reconciles root folders and well-known types, and applies
 * the Base project template. Every XML fetch goes through getXMLJTSResponse, which rejects any
 * status other than 200.
 */
package com.ibm.rdm.fronting.server.services.projectinit.internal;

import com.ibm.rdm.fronting.server.cache.projecttemplateApplication.ProjectTemplateInitializationCacheType;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.validation.ExpectedPropertyValidatonError;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.IMemberService;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.process.internal.WellKnownTypeUtil;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypesCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RootFolderUtil;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service to initialize a ProjectArea on the model server.
 *
 */
public class ProjectInitializationInternal extends InternalDomainServiceBase 
{
	public static Log logger = LogFactory.getLog(ProjectInitializationInternal.class);
	
	/**
	 * Local names used in XPath queries; the prefix put before each one is looked up in the
	 * document being searched. projectAreaTag serves both as the project area element of the POST
	 * body and as the url child inside the fetched manage documents.
	 */
	private static final String projectAreaTag = "url";
	private static final String processTemplateTag = "processTemplateID";
	private static final String jtsApplicationAdminLinksServiceTag = "JTSApplicationAdminLinksService";
	private static final String serviceTag = "service";
	private static final String manageProjectAreasTag = "manageProjectAreas";
	private static final String manageProcessTemplatesTag = "manageProcessTemplates";
	private static final String attributeResouceTag = "resource";
	/**
	 * Last path segment of the project template URL built in configureProjectArea: front side URL,
	 * then the ProjectTemplates service name, then this name.
	 */
	private static final String projectInitDefaultTemplate = "Base";

    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI) 
    {
        // Every request URI maps to the same service constant; the argument is not consulted.
        return RRCConstants.Service.ProjectAreaInitialize;
    }

    @Override
    public boolean requiresLicenseCheck() 
    {
        return true;
    }

	/**
	 * Fetches url and parses the body as UTF-8 JSON. It returns null when the response has no
	 * entity. It throws UnexpectedResponseException for any status but 200, so 201 or 204 also
	 * count as failures.
	 */
	public static JSONObject getJSONResponse(IHttpClientWrapperService httpClient, HttpRequest req, String url) throws Exception
    {
        JSONObject obj = null;
        HttpResponse jfsResponse = httpClient.getResource(url, req);
        if (HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode())
            throw new UnexpectedResponseException(jfsResponse);

        if (jfsResponse.getEntity() != null)
        {
        	obj = JSONObject.parse(new InputStreamReader(jfsResponse.getEntity().getContent(), "UTF-8"));
        }
        return obj;
    }

	/**
	 * Gets a Document instance parsed from the entity of a JTS response.  Throws if the response is not expected.
	 */
    private static Document getXMLJTSResponse(IHttpClientWrapperService httpClient, HttpRequest req, String url)
            throws Exception
    {
        // Stays null when a 200 response has no entity; the callers in this class turn that null
        // into a JFS 500 exception.
        Document document = null;
        HttpResponse jfsResponse = httpClient.getResource(url, req);
        if (HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode())
            throw new UnexpectedResponseException(jfsResponse);

        if (jfsResponse.getEntity() != null)
        {
        	Header contentEncoding = jfsResponse.getEntity().getContentEncoding();
            // The entity's Content-Encoding header value is handed to the parser, or null when the
            // header is missing.
            document = XMLUtil.parse(jfsResponse.getEntity().getContent(), contentEncoding == null ? null : contentEncoding.getValue());
        }
        return document;
    }

	/**
	 * Respond with a JSON object holding the JTS manageProjectAreas and manageProcessTemplates urls
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
        // Fetched once and shared by both lookups below; a response without a body makes
        // getJTSRootServices throw a JFS 500 exception.
        Document jtsRootServices = getJTSRootServices(context);

        String manageProjectAreasUrl = getManageProjectAreasURL(context, jtsRootServices);

        String manageProcessTemplatesUrl = getManageProcessTemplatesURL(context, jtsRootServices);

		JSONObject jsonResponse = new JSONObject();
        // A link that rootservices does not advertise comes back null and its key is left out, so
        // the body is an empty JSON object when neither is found.
        if (manageProjectAreasUrl != null)
        	jsonResponse.put(manageProjectAreasTag, manageProjectAreasUrl);
        if (manageProcessTemplatesUrl != null)
        	jsonResponse.put(manageProcessTemplatesTag, manageProcessTemplatesUrl);

        // Content-Length is taken from the UTF-8 byte array, not the string length, so it stays
        // correct when a URL holds non-ASCII characters.
        byte[] responseBytes = jsonResponse.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
        HttpResponse response = context.getResponse();
        setResponseEntity(response, new ByteArrayInputStream(responseBytes));
        response.setHeader("Content-Length", String.valueOf(responseBytes.length));
        // Existing Content-Type headers are removed before adding one, so the response carries
        // exactly one, the TextPlain type, even though the body is JSON.
        response.removeHeaders("Content-Type");
        response.addHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());
        response.setStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * Configure the project area named in the posted xml with its process template
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
        HttpRequest request = context.getRequest();
        HttpResponse response = context.getResponse();
        String requestURI = RequestUtils.getRequestURI(request);

        // The cast requires the POST to be an entity-enclosing request. The body is parsed with
        // its declared content encoding, or with null when none is given.
        Header contentEncoding = ((BasicHttpEntityEnclosingRequest) request).getEntity().getContentEncoding();
        Document document = XMLUtil.parse(((BasicHttpEntityEnclosingRequest) request).getEntity().getContent(), contentEncoding == null ? null : contentEncoding.getValue());
        // The prefix is read from the posted document, so clients may bind the JfsProcess10
        // namespace to any prefix; with prefix p, the search becomes //p:processTemplateID.
        String jfsProcess10Prefix = XMLUtil.getPrefix(document, XmlNamespaces.JfsProcess10.getURL());
        String search = "//" + jfsProcess10Prefix + ":" + processTemplateTag; //$NON-NLS-1$ //$NON-NLS-2$
        String processTemplate = XPathParser.findNodesValue(search, document, XPathParser.RRCXMLNamespace.DOCUMENT);
        String projectArea = XPathParser.findNodesValue( "//" + jfsProcess10Prefix + ":" + projectAreaTag, document, XPathParser.RRCXMLNamespace.DOCUMENT); //$NON-NLS-1$ //$NON-NLS-2$

        // Both the project area url and the process template must be present (an XPath string of
        // a missing element is empty), or a validation error names both tags.
        if(projectArea == null || projectArea.isEmpty() || processTemplate == null || processTemplate.isEmpty())
            throw DefaultValidatorsService.buildValidationErrorException(new ExpectedPropertyValidatonError(requestURI, projectAreaTag + " | " + processTemplateTag));

        // Any failure while fetching or configuring propagates before the status is set, so 201 is
        // only reached after configuration completes.
        configureProjectArea(projectArea, processTemplate, context);

        // Success is reported as 201 Created with no body set here.
        response.setStatusCode(HttpStatus.SC_CREATED);
	}

	/**
	 * Adds the current user to the projectArea with the Administrator and ProjectSnapshotAdministrator
	 * roles, reconciles the project and applies the default project template.
	 *
	 * @param projectAreaUrl The url of the JFS projectArea to configure.
	 * @throws Exception
	 */
	private void configureProjectArea(String projectAreaUrl, String processTemplate, IInternalHttpServiceExecutionContext context) throws Exception
	{
		IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
		JFSProjectAreaResource projectArea = projectAreaService.getProjectArea(context, projectAreaUrl);
		String projectName = projectArea.getName();
		SimpleCacheService cacheService = context.getService(SimpleCacheService.class);
        // The cache key is the decimal hashCode of the project name. The stored value is compared
        // with the name again, so a different project whose name has the same hash is not treated
        // as marked.
        String cachedProjectName = (String)cacheService.getResourceContent(ProjectTemplateInitializationCacheType.INSTANCE, Integer.toString(projectName.hashCode()), context);
        // a project marked in the template initialization cache only has its cache entry cleared
        if (cachedProjectName != null && cachedProjectName.equals(projectName)){
        	// The marker is consumed, so a later POST for the same project runs the full setup in
        	// the else branch.
        	cacheService.removeResourceContent(ProjectTemplateInitializationCacheType.INSTANCE, Integer.toString(cachedProjectName.hashCode()));
        } else{
        	IMemberService memberService = context.getService(IMemberService.class);
			Member member = memberService.getMember(context);
			// The member URL is the JFS server URL, a slash, and the form-encoded user id;
			// URLEncoder turns a space into '+', so user "a b" yields <server>/a+b.
			String currentUserUrl = Config.getInstance().getJFSServerURL() + '/' + URLEncoder.encode(member.getUserId(), CharSet.Utf8.getJavaNioCanonicalForm());
			IProjectAreaService prjAreaService = context.getService(IProjectAreaService.class);
			// Membership is added first, then the role assignments are posted to this member's
			// role-assignments link built two lines below.
			prjAreaService.addMember(context, projectAreaUrl, currentUserUrl);
			String roleAssignments = this.addRoles(context, projectArea);
			// The same form encoding of the user id is used here as in currentUserUrl, so both
			// URLs name the user identically.
			String projectMemberRoleProcessLink = projectArea.getMembersUrl()+"/"+URLEncoder.encode(member.getUserId(), CharSet.Utf8.getJavaNioCanonicalForm())+"/role-assignments";
			context.getService(IProjectAreaService.class).createProjectRoleAssignments(context, projectMemberRoleProcessLink, roleAssignments, null);
			// Root folders are reconciled before well-known types, and the types are then
			// precached for the project before the template is applied.
			RootFolderUtil.INSTANCE.reconcileRequest(context, projectAreaUrl);
			WellKnownTypeUtil.INSTANCE.reconcileRequest(context, projectAreaUrl, false);
            
            //precache well known types
            WellKnownTypesCache.getInstance().onProjectAdded(context, projectAreaUrl);
            
            // Template URL is <front side URL>/<ProjectTemplates service name>/Base, using
            // projectInitDefaultTemplate as the last segment.
            String projectTemplateUrl = Config.getInstance().getRDMFrontSideURL() + '/' + RRCConstants.Service.ProjectTemplates.getName() + '/' + projectInitDefaultTemplate;
			context.getService(IProjectAreaService.class).applyProjectTemplate(context, projectAreaUrl, projectTemplateUrl, null);
        }
	}

	/**
	 * Build xml string with Administrator and ProjectSnapshotAdministrator role assignments.  The result of
	 * this method is used as an argument for createProjectRoleAssignments in IProjectAreaService.
	 *
	 * @throws Exception
	 */
	private String addRoles(IInternalHttpServiceExecutionContext context, JFSProjectAreaResource projectArea) throws Exception
	{
		//Construct xml for add
		DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
		// The finally block returns the builder to XMLDocumentBuilderUtil on every path, including
		// when the role lookup throws.
		try {
			Document document = db.newDocument();
	        Element root = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "role-assignments"); //$NON-NLS-1$
	        document.appendChild(root);
	        IProjectAreaService prjAreaService = context.getService(IProjectAreaService.class);
	        // Roles come from the project area's process; the filter below decides which of them
	        // are assigned.
	        List<JFSRoleResource> roles = prjAreaService.getProcessRoles(context, projectArea);
	        for (JFSRoleResource role : roles)
	        {
	        	// Only these two role ids are kept. If the process defines neither, the result is
	        	// an empty role-assignments element. A role id listed twice produces two entries.
	        	if("Administrator".equals(role.getId()) ||
	                 "ProjectSnapshotAdministrator".equals(role.getId()))
	        	{
		   	         Element roleAssignment = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "role-assignment"); //$NON-NLS-1$
		   	         Element roleUrl = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "role-url"); //$NON-NLS-1$
		   	         // Each assignment holds just the role's URL inside a role-url child, all in
		   	         // the JfsProcess namespace.
		   	         roleUrl.setTextContent(role.getUrl());
		   	         roleAssignment.appendChild(roleUrl);
		   	         root.appendChild(roleAssignment);
	        	}
	        }
	        return serializeDocument(document);
		}
		finally {
			XMLDocumentBuilderUtil.returnDocumentBuilder(db);
		}
	}


	/**
	 * Return the serialized xml in doc as a String
	 *
	 * @param document  The document to serialize
	 * @return The serialized xml
	 */
	private String serializeDocument(Document document) throws TransformerException
	{
	    // Only the document element is wrapped in the DOMSource and serialized.
	    Element root = document.getDocumentElement();
	    Source source = new DOMSource(root);
	    // Transformers come from a shared pool; the finally block checks this one back in even
	    // when transform throws.
	    Transformer xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
	    try {
	    	StringWriter writer = new StringWriter();
	        Result result = new StreamResult(writer);
	        xformer.transform(source, result);
	        return writer.getBuffer().toString();
	    } finally {
	    	TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
	    }
	}

	/**
	 * Query the JTS Root Services resource for the users JFS server.
	 *
	 * @return Root Services resource document from the JTS Server
	 * @throws Exception
	 */
	public static Document getJTSRootServices(IInternalHttpServiceExecutionContext context) throws Exception
	{
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        // The URL is the configured JFS server URL followed by /rootservices.
        String rootServicesUrl = Config.getInstance().getJFSServerURL() + '/' + "rootservices";
        Document rootServicesDoc = getXMLJTSResponse(httpClient, context.getRequest(), rootServicesUrl);
        // A 200 response without a body is turned into a JFS 500 exception, so callers never
        // receive null.
        if (rootServicesDoc == null)
            throw RRSException.newJFS500Exception("Did not find expected content"); //$NON-NLS-1$
        return rootServicesDoc;
	}

	/**
	 * Query the JTS Service Catalog for all services.
	 *
	 * @return Service Catalog Document from the JTS Server
	 * @throws Exception
	 */
	public static Document getJTSDiscovery(IInternalHttpServiceExecutionContext context) throws Exception
	{
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        // Same fetch as getJTSRootServices, but for the scr service catalog; the local name
        // rootServicesDoc is reused for that catalog.
        String rootServicesUrl = Config.getInstance().getJFSServerURL() + '/' + "scr";
        Document rootServicesDoc = getXMLJTSResponse(httpClient, context.getRequest(), rootServicesUrl);
        if (rootServicesDoc == null)
            throw RRSException.newJFS500Exception("Did not find expected content"); //$NON-NLS-1$
        return rootServicesDoc;
	}

	/**
	 * Use the rootservices document to find the manageProjectAreas resource, then read from that
	 * resource the url for managing project areas.
	 *
	 * @param rootServices JTS rootservices document.
	 *
	 * @return Url for the method to manage project areas
	 * @throws Exception
	 */
	public static String getManageProjectAreasURL(IInternalHttpServiceExecutionContext context,
			Document rootServices) throws Exception
    {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        String jfsProcess10Prefix = XMLUtil.getPrefix(rootServices, XmlNamespaces.JfsProcess10.getURL());
        String rdfPrefix = XMLUtil.getPrefix(rootServices, XmlNamespaces.Rdf.getURL());
    	// Selects the rdf resource attribute of the manageProjectAreas element; with prefixes jp
    	// and rdf it reads //jp:manageProjectAreas/@rdf:resource.
    	String xpath = "//" + jfsProcess10Prefix + ":" + manageProjectAreasTag + "/@"
    			+ rdfPrefix + ":" + attributeResouceTag; //$NON-NLS-1$ //$NON-NLS-2$
        String manageProjectAreas = XPathParser.findNodesValue(xpath, rootServices,
                XPathParser.RRCXMLNamespace.DOCUMENT);
        // An absent or blank link returns null instead of throwing, and doGetInternal then leaves
        // the key out of its response.
        if (manageProjectAreas == null || manageProjectAreas.trim().length() == 0)
            return null;
        // A second request fetches the linked resource; a non-200 status throws
        // UnexpectedResponseException, and an empty body becomes a JFS 500 exception.
        Document manageProjectAreasResponse = getXMLJTSResponse(httpClient, context.getRequest(), manageProjectAreas);
        if (manageProjectAreasResponse == null)
            throw RRSException.newJFS500Exception("Did not find expected content"); //$NON-NLS-1$
        // The prefix is looked up again because the fetched document may bind the same namespace
        // to a different prefix.
        jfsProcess10Prefix = XMLUtil.getPrefix(manageProjectAreasResponse, XmlNamespaces.JfsProcess10.getURL());
        // Reads the text of the url child under manageProjectAreas; that string is the URL
        // returned to the GET caller.
        xpath = "//" + jfsProcess10Prefix + ":" + manageProjectAreasTag + "/" + jfsProcess10Prefix + ":" + projectAreaTag + "/text()"; //$NON-NLS-1$
        return XPathParser.findNodesValue(xpath, manageProjectAreasResponse,
                XPathParser.RRCXMLNamespace.DOCUMENT);
	}

	/**
	 * Use discovery service to get the JTSAdminLinksService
	 *
	 * @param discoveryDoc JTS discovery service document.
	 *
	 * @return Url for JTSAdminLinksService
	 * @throws Exception
	 */
	public static String getAdminLinksServiceURL(IInternalHttpServiceExecutionContext context,
			Document discoveryDoc) throws Exception
    {
        // Each namespace prefix is looked up in the discovery document itself, so the path follows
        // whatever prefixes that catalog declares.
        String jsfUiEntryPrefix = XMLUtil.getPrefix(discoveryDoc, XmlNamespaces.JsfUiEntry.getURL());
        String jfsDiscoveryPrefix = XMLUtil.getPrefix(discoveryDoc, XmlNamespaces.JfsDiscovery.getURL());
        String rdfPrefix = XMLUtil.getPrefix(discoveryDoc, XmlNamespaces.Rdf.getURL());

    	// Selects the rdf resource attribute of the service element under
    	// JTSApplicationAdminLinksService; unlike the manage lookups, the value is returned
    	// directly with no second fetch.
    	String xpath = "//" + jsfUiEntryPrefix + ":" + jtsApplicationAdminLinksServiceTag
    			+ "/" + jfsDiscoveryPrefix + ":" + serviceTag + "/@" + rdfPrefix + ":" + attributeResouceTag; //$NON-NLS-1$
        return XPathParser.findNodesValue(xpath, discoveryDoc,
                XPathParser.RRCXMLNamespace.DOCUMENT);
	}

	/**
	 * Get the URL used to manage process templates.
	 * This will query the rootServices document for the manageProcessTemplates resource and
	 * then read from that resource the link used to manage the process templates.
	 *
	 * @param rootServices JTS rootservices document
	 *
	 * @return Url of the process template management service.
	 * @throws Exception
	 */
	public static String getManageProcessTemplatesURL(IInternalHttpServiceExecutionContext context,
			Document rootServices) throws Exception
	{
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        String jfsProcess10Prefix = XMLUtil.getPrefix(rootServices, XmlNamespaces.JfsProcess10.getURL());
        String rdfPrefix = XMLUtil.getPrefix(rootServices, XmlNamespaces.Rdf.getURL());
    	String xpath = "//" + jfsProcess10Prefix + ":" + manageProcessTemplatesTag + "/@"
    			+ rdfPrefix + ":" + attributeResouceTag; //$NON-NLS-1$ //$NON-NLS-2$
        // The process template link is found the same way as the project area link, through the
        // rdf resource attribute of the manageProcessTemplates element.
        String manageProcessTemplates = XPathParser.findNodesValue(xpath, rootServices,
                XPathParser.RRCXMLNamespace.DOCUMENT);
        // An absent or blank link yields null, which doGetInternal treats as not advertised.
        if (manageProcessTemplates == null || manageProcessTemplates.trim().length() == 0)
            return null;
        Document manageTemplateAreasResponse = getXMLJTSResponse(httpClient, context.getRequest(),
        		manageProcessTemplates);
        // A 200 response with no body is turned into a JFS 500 exception.
        if (manageTemplateAreasResponse == null)
            throw RRSException.newJFS500Exception("Did not find expected content"); //$NON-NLS-1$
        jfsProcess10Prefix = XMLUtil.getPrefix(manageTemplateAreasResponse, XmlNamespaces.JfsProcess10.getURL());
        rdfPrefix = XMLUtil.getPrefix(manageTemplateAreasResponse, XmlNamespaces.Rdf.getURL());
    	// Reads the text of the url child under manageProcessTemplates in the fetched document,
    	// mirroring getManageProjectAreasURL.
    	xpath = "//" + jfsProcess10Prefix + ":" + manageProcessTemplatesTag + "/"
        	+ jfsProcess10Prefix + ":" + projectAreaTag + "/text()"; //$NON-NLS-1$
        return XPathParser.findNodesValue(xpath, manageTemplateAreasResponse,
                XPathParser.RRCXMLNamespace.DOCUMENT);
	}

}
