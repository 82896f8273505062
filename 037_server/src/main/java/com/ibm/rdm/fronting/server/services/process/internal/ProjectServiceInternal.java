/*
 * Handles project-area creation and deletion by relaying requests to the project-areas endpoint
 * from Config; GET, PUT and HEAD are rejected. On POST, the XML body is parsed into a DOM and
 * edited in place: its template locale is normalized, the resolved user is added as a member, and
 * the template id element is taken out. The rest is then serialized and posted, and the returned
 * Location drives role assignment, root-folder and well-known-type setup and optional template
 * application. On DELETE, the project area named by the resourceContext parameter is deleted, its
 * members are removed one by one and the well-known types cache is notified. Static getMembers
 * helpers fetch and SAX-parse a project area's member list without needing an instance.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.icu.util.ULocale;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.projecttemplateApplication.ProjectTemplateInitializationCacheType;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSMemberResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsMemberResourceHandler;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.core.internal.CSRFCheck;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypesCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RootFolderUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpParams;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Domain service behind the Projects service; it keeps no per-request state, so every value passes
 * through the context argument.
 */
public class ProjectServiceInternal extends InternalDomainServiceBase
{

    private static Log logger = LogFactory.getLog(ProjectServiceInternal.class);

    /**
     * The requestURI is ignored; every request maps to the Projects service.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        return RRCConstants.Service.Projects;
    }

    public ProjectServiceInternal() {

    }

    @Override
    public boolean allowsDataRedirect() {
        return false;
    }

    @Override
    public boolean requiresLicenseCheck() {
        return true;
    }

    /**
     * Returns the first element of the String[] stored under paramName, e.g. {"userUrl":
     * ["a","b"]} gives "a". It returns null when the map is null, the key is absent or the array
     * is empty. A value that is not a String[] fails the cast with ClassCastException.
     */
    private String getParam(Map<?, ?> paramMap, String paramName) {
        if ((paramMap != null) && (paramMap.get(paramName) != null)) {
            String[] param = (String[]) paramMap.get(paramName);

            String p = null;
            if ((param != null) && (param.length > 0)) {
                p = param[0];
            }

            return p;
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        HttpRequest request = context.getRequest();
        HttpResponse response = context.getResponse();

        // The check runs before the body is read or any remote call is made. A rejected request is
        // logged with its request line and CSRF-related headers and answered as a bad request.
        if (!CSRFCheck.isCsrfSafe(request)) {
            String requestDetails = context.getRequest().getRequestLine().toString();
            String csrfHeaders    = CSRFCheck.buildHeaderString(request);
            logger.warn(NLS.bind(ServerMessages.CSRF_Vulnerability_Request_Log, new String[] { requestDetails, csrfHeaders}));
            throw RRSException.newBadRequestException(ServerMessages.CSRF_Vulnerability);
        }

        String url = Config.getInstance().getJFSProjectAreasUrl();

        // Use the user given by the userUrl request parameter if present, otherwise the current user
        String currentUserUrl = null;
        HttpParams params = request.getParams();
        // The raw request parameters sit in the HttpParams under this key as a Map of String
        // arrays; a null map is handled by getParam.
        final Map paramMap = (Map) params.getParameter("com.ibm.team.jfs.request.parameter.map");
        String userUrl = getParam(paramMap, "userUrl");
        IMemberService memberService = context.getService(IMemberService.class);
        Member member = null;

        // With a userUrl parameter the member is looked up for that URL, otherwise for the calling
        // user; this member becomes the first member and later receives the administrator roles.
        if (userUrl != null) {
            member = memberService.getMember(userUrl, context);
        }
        else {
            member = memberService.getMember(context);
        }

        // The user id is URL-encoded as UTF-8 and appended after a slash, e.g. id "a b" becomes
        // server URL + "/a+b", because URLEncoder turns spaces into plus signs.
        currentUserUrl = Config.getInstance().getJFSServerURL() + "/" + //$NON-NLS-1$
                java.net.URLEncoder.encode(member.getUserId(),
                        CharSet.Utf8.getJavaNioCanonicalForm());

        // The request must be an entity-enclosing request carrying an XML body, or the cast fails
        // before anything is posted.
        Document docContent = parseDocumentFromStream(((BasicHttpEntityEnclosingRequest)request).getEntity().getContent());
        // Normalization, member addition and template-id removal all edit the same DOM and must
        // run before serializeDocument, so that the posted body carries them and no longer
        // contains projectTemplateId.
        normalizeLocale(docContent);
        addMember(context, docContent, currentUserUrl);
        String projectName = getProjectName(docContent);
        // The name is cached under the decimal string of its hashCode, so two names with equal
        // hashes share one cache key.
        if (projectName != null) {
            SimpleCacheService cacheService = context.getService(SimpleCacheService.class);
            cacheService.updateResourceContent(ProjectTemplateInitializationCacheType.INSTANCE, new SimpleCacheEntry(Integer.toString(projectName.hashCode()), projectName));

        }
        String projectTemplateId = removeTemplateId(docContent);
        String projectAreaContent = serializeDocument(docContent);

        // The template is resolved before the post, so an error from removeTemplateId or the query
        // stops the request before the project exists; an id that finds nothing gives null and the
        // project is created without a template.
        String projectTemplateURI = getProjectTemplateURI(projectTemplateId, context);
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

        HttpResponse jfsResponse = httpClient.postResource(url, projectAreaContent, null, null, request);

        try {
            // Any status of 400 or above becomes UnexpectedResponseException; the finally block
            // still finalizes the remote response.
            if (jfsResponse != null && (jfsResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST)) {
                throw new UnexpectedResponseException(jfsResponse);
            }

            // copy the JFS response content to the response
            if(jfsResponse.getEntity() != null){
                InputStream content = jfsResponse.getEntity().getContent();
                
                BasicHttpEntity outEntity = new BasicHttpEntity();
                response.setEntity(outEntity);
                
                outEntity.setContent(content);
            }
            
            // The Location header of the create response is the new project area URL, which drives
            // initialization and the cache update below.
            String location = jfsResponse.getFirstHeader("Location").getValue();

            // Initialization runs before headers and status are copied, so if it fails the
            // exception propagates without the remote status being set on the response.
            initializeProject(context, member, projectTemplateURI, location);

            String requestURI = RequestUtils.getRequestURI(request);
            HttpClientUtil.setResponseHeaders(response, jfsResponse, requestURI);
            response.setHeader(jfsResponse.getFirstHeader("Location"));
            response.setHeader(context.getResponse().getFirstHeader("X-Last-Modified-XSD"));
            response.setStatusLine(jfsResponse.getStatusLine());

            // update the well known types cache
            WellKnownTypesCache.getInstance().onProjectAdded(context, location);

        } finally {
            if (jfsResponse != null) {
                // finalize the response
                httpClient.finalizeResponse(jfsResponse);
            }
        }
    }

	/**
	 * Reads the project area at location and grants the member the roles chosen by addRoles
	 * through the members URL, the encoded user id and "/role-assignments". It then configures the
	 * project and, when a template URI is given, applies the template. The roles are assigned
	 * before configuration and template application. The member URL passed for removal uses the
	 * raw, unencoded user id.
	 */
	private void initializeProject(IInternalHttpServiceExecutionContext context, Member member, String projectTemplateURI, String location) throws Exception, UnsupportedEncodingException {
		JFSProjectAreaResource projectArea = context.getService(IProjectAreaService.class).getProjectArea(context, location);
		String rolesContent = addRoles(context, projectArea);
		String roleAssignmentsUrl = projectArea.getMembersUrl()+"/"+java.net.URLEncoder.encode(member.getUserId(), CharSet.Utf8.getJavaNioCanonicalForm()) + "/role-assignments";
		context.getService(IProjectAreaService.class).createProjectRoleAssignments(context, roleAssignmentsUrl, rolesContent, null);

		configureProject(context, location);

		if (projectTemplateURI != null){
		    String memberId = member.getUserId();
			String memberToRemove = projectArea.getMembersUrl()+"/"+memberId;
			context.getService(IProjectAreaService.class).applyProjectTemplate(context, location, projectTemplateURI,memberToRemove);
		}
	}

    /**
     * Borrows a pooled DocumentBuilder and returns it in finally, even when parsing throws.
     */
    private Document parseDocumentFromStream(InputStream stream) throws IOException, SAXException {
        DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
        try {
            return db.parse(stream);
        }
        finally {
            XMLDocumentBuilderUtil.returnDocumentBuilder(db);
        }
    }

    /**
     * Serializes only the document element through a checked-out Transformer, which is checked
     * back in on every path, including a TransformerException.
     */
    private String serializeDocument(Document document) throws TransformerException {
        Element root = document.getDocumentElement();
        Source source = new DOMSource(root);
        Transformer xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
        try {
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            xformer.transform(source, result);
            return writer.getBuffer().toString();
        }
        finally {
            TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
        }
    }

    /**
     * Appends a members element in the JfsProcess namespace as the root's last child, holding
     * member/user-url with the given URL. The inner elements come from createElement and so carry
     * no namespace. A members element already in the body is left in place alongside the new one.
     */
    private void addMember(IInternalHttpServiceExecutionContext context, Document document, String currentUserUrl) throws SAXException, IOException {
        Element root = document.getDocumentElement();

        Element membersElement = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "members");
        Element memberElement = document.createElement("member");
        Element urlElement = document.createElement("user-url");
            urlElement.setTextContent(currentUserUrl);

        memberElement.appendChild(urlElement);
        membersElement.appendChild(memberElement);
        root.appendChild(membersElement);
    }

    /**
     * Only a templateLocale attribute in the JfsProcess namespace on the root is touched. An empty
     * value is removed, and any other value is rewritten to its ICU ULocale name form under the
     * same prefix. Without the attribute the document is unchanged.
     */
    private void normalizeLocale(Document document) {
        String templateLocale = "templateLocale";
        Element root = document.getDocumentElement();
        Attr attribute = root.getAttributeNodeNS(XmlNamespaces.JfsProcess.getURL(), templateLocale);
        if (attribute != null) {
            String prefix = attribute.getPrefix();
            String locale = attribute.getNodeValue();
            if (locale.equals("")) {
                root.removeAttribute(prefix + ":" + templateLocale);
            }
            else {
                String normalizedLocale = new ULocale(locale).getName();
                root.setAttribute(prefix + ":" + templateLocale, normalizedLocale);
            }
        }
    }

    /**
     * Searches all descendants of the root for projectTemplateId in the RRS30 namespace. None
     * gives null, more than one gives IllegalArgumentException, and exactly one is detached from
     * its parent and its text returned.
     */
    private String removeTemplateId(Document document) {
        Element root = document.getDocumentElement();
        NodeList list = root.getElementsByTagNameNS(XmlNamespaces.RRS30.getURL(), "projectTemplateId");
        if (list.getLength() == 0)
            return null;
        if (list.getLength() > 1)
            throw new IllegalArgumentException("More than one project template id can not be specified");

        Element item = (Element)list.item(0);
        item.getParentNode().removeChild(item);
        return item.getTextContent();
    }

    /**
     * Reads the name attribute in the JfsProcess namespace from the root element; null when it is
     * absent.
     */
    private String getProjectName(Document document) {
        String projectNameTag = "name";
        String name = null;
        Element root = document.getDocumentElement();
        Attr attribute = root.getAttributeNodeNS(XmlNamespaces.JfsProcess.getURL(), projectNameTag);
        if (attribute != null) {
            name = attribute.getNodeValue();
        }

        return name;
    }

    /**
     * Queries for a resource that is part of the project templates collection, has the project
     * template type and has a title equal to the id, and takes the "resource" binding of the first
     * result. If nothing matches, it waits for indexing and queries exactly once more; a second
     * miss returns null. A null id returns null at once.
     */
    private String getProjectTemplateURI(String projectTemplateId, IInternalHttpServiceExecutionContext context) throws IOException {
        if (projectTemplateId == null)
            return null;

        String query = "dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/"
                + RRCConstants.Service.ProjectTemplates.getName() + "> and " + "rdf:type=<"
                + RRMProjectTemplates.projectTemplateType + "> and " + "dc:title=\"" + projectTemplateId + "\"";

        QueryResults queryResults = QueryServiceUtil.query(query, new String[] {"etag"}, null, context, true);
        String uri = null;
        Iterator i = queryResults.getResults().iterator();
        if (i.hasNext()) {
            com.ibm.rdm.fronting.server.common.query.Result result = (com.ibm.rdm.fronting.server.common.query.Result)i.next();
            uri = result.getBindingByName("resource").getUri();
        }

        // if nothing was found, wait for indexing to complete and query again
        if ( uri == null )
        {
            ConfigureServiceInternal.waitForIndexing(context);
            queryResults = QueryServiceUtil.query(query, new String[] {"etag"}, null, context, true);

            Iterator i1 = queryResults.getResults().iterator();
            if (i1.hasNext()) {
                com.ibm.rdm.fronting.server.common.query.Result result = (com.ibm.rdm.fronting.server.common.query.Result)i1.next();
                uri = result.getBindingByName("resource").getUri();
            }
        }

        return uri;
    }

    /**
     * Builds a role-assignments document with one role-assignment/role-url per process role whose
     * id is Administrator or ProjectSnapshotAdministrator. If no role matches, the root stays
     * empty and the serialized XML is still returned. The builder goes back to the pool in
     * finally.
     */
    private String addRoles(IInternalHttpServiceExecutionContext context, JFSProjectAreaResource projectArea) throws Exception {
        DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
        try {
            Document document = db.newDocument();
            Element root = document.createElementNS(XmlNamespaces.JfsProcess.getURL(),"role-assignments");
            document.appendChild(root);

            List<JFSRoleResource> roles = context.getService(IProjectAreaService.class).getProcessRoles(context, projectArea);
            for (JFSRoleResource role : roles) {
                if ("Administrator".equals(role.getId()) || "ProjectSnapshotAdministrator".equals(role.getId())) {
                    Element roleAssignment = document.createElementNS(XmlNamespaces.JfsProcess.getURL(),"role-assignment");
                    Element roleUrl = document.createElementNS(XmlNamespaces.JfsProcess.getURL(),"role-url");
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
     * The root folder is reconciled before the well-known types for the same project URL.
     */
    private void configureProject(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception {
        if( logger.isDebugEnabled() ) logger.debug("Configuring project "+projectUrl);

        // create the root folder
        if( logger.isDebugEnabled() ) logger.debug("Creating root folder for project "+projectUrl);
        RootFolderUtil.INSTANCE.reconcileRequest(context, projectUrl);

        // create the well known types
        if( logger.isDebugEnabled() ) logger.debug("Adding well known types for project "+projectUrl);
        WellKnownTypeUtil.INSTANCE.reconcileRequest(context, projectUrl, false);
    }

	/**
	 * The resourceContext parameter must be a project area URL accepted by isProjectAreaUrl, or a
	 * bad-parameters error is thrown before any deletion. The project area is deleted first, then
	 * its members, and only then is the types cache notified.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {	
		HttpRequest request = context.getRequest();
	    String location = RequestUtils.getFirstParameterValue(request, "resourceContext");
	    if (location == null || !isProjectAreaUrl(location)) {
	        throw RRSException.newBadRequestParametersException();
	    }

        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        httpClient.deleteResource(location, "*", request);
        removeUsers(context, location);

        WellKnownTypesCache.getInstance().onProjectRemoved(context, location);
	}

    /**
     * Accepts a location only when URI normalization leaves it unchanged and it lies under the
     * configured base, which is given a trailing slash. With base "X", which becomes "X/", "X/a"
     * passes, "X/a/../b" fails because it normalizes to "X/b", and "X" itself fails. An empty or
     * missing base, or an unparsable location, gives false.
     */
    private static boolean isProjectAreaUrl(String location) {
        String base = Config.getInstance().getJFSProjectAreasUrl();
        if (base == null || base.length() == 0) {
            return false;
        }
        if (!base.endsWith("/")) {
            base += "/";
        }
        try {
            String normalized = new URI(location).normalize().toString();
            return normalized.equals(location) && normalized.startsWith(base);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Removes each listed member by deleting members URL + id. Only one response is held at a
     * time: each is finalized before the next delete, and the last in finally.
     */
    private void removeUsers(IInternalHttpServiceExecutionContext context, String location) throws Exception {
        HttpRequest request = context.getRequest();
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = null;

        try {
            JFSProjectAreaResource projectArea = context.getService(IProjectAreaService.class).getProjectArea(context, location);
            List<JFSMemberResource> members = getMembers(context, location);
            for (JFSMemberResource member : members) {
                // The id keeps its leading slash, e.g. ".../members/u1" gives "/u1", so it is
                // appended to the members URL without adding a separator.
                String memberId = member.getUrl().substring(member.getUrl().lastIndexOf("/"));
                if (jfsResponse != null) {
                    // finalize the previous response
                    httpClient.finalizeResponse(jfsResponse);
                    jfsResponse = null;
                }
                jfsResponse = httpClient.deleteResource(projectArea.getMembersUrl()+memberId, "*", request);
            }
        }
        finally {
            if (jfsResponse != null) {
                // finalize the response
                httpClient.finalizeResponse(jfsResponse);
            }
        }
    }

    /**
     * Fetches the full list with no membersPerPage parameter and drops the total.
     */
    public static List<JFSMemberResource> getMembers(IInternalHttpServiceExecutionContext context, String location) throws Exception {
       return getMembers(context, location, null).getMembers();
    }

    /**
     * Holds one page of members together with the total member count reported by the server.
     */
    public static class MemberDetails {
        private Integer totalMembers;
        private List<JFSMemberResource> members;

        public Integer getTotalMembers() {
            return totalMembers;
        }

        public void setTotalMembers(Integer totalMembers) {
            this.totalMembers = totalMembers;
        }

        public List<JFSMemberResource> getMembers() {
            return members;
        }

        public void setMembers(List<JFSMemberResource> members) {
            this.members = members;
        }
    }

    /**
     * Adds membersPerPage as a query parameter when given. Only a 200 response is SAX-parsed into
     * members and a total. When the handler reports no total, the size of the parsed list is used
     * instead. The response is finalized in finally whatever happens.
     */
    public static MemberDetails getMembers(IInternalHttpServiceExecutionContext context, String location, Integer membersPerPage) throws Exception {
        IHttpClientWrapperService httpClient = null;
        HttpResponse jfsResponse = null;
        try {
            HttpRequest request = context.getRequest();
            JFSProjectAreaResource projectArea = context.getService(IProjectAreaService.class).getProjectArea(context, location);
            projectArea.getMembersUrl();
            httpClient = context.getService(IHttpClientWrapperService.class);
            String url = projectArea.getMembersUrl();
            if (membersPerPage != null) {
                url += "?membersPerPage=" + membersPerPage;
            }
            jfsResponse = httpClient.getResource(url, request);
            List<JFSMemberResource> members = null;
            Integer totalMembers = null;
            if (jfsResponse != null) {
                if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream inputStream = jfsResponse.getEntity().getContent();
                    SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
                    SAXJfsMemberResourceHandler membersHandler = new SAXJfsMemberResourceHandler();
                    saxParser.parse(inputStream, membersHandler);
                    members = membersHandler.getParsedMembers();
                    totalMembers = membersHandler.getTotalMembers();
                }
            }

            MemberDetails memberDetails = new MemberDetails();
            memberDetails.members = members;
            memberDetails.totalMembers = totalMembers == null ? members.size() : totalMembers;

            return memberDetails;
        }
        finally {
            if (jfsResponse != null) {
                // finalize the response
                httpClient.finalizeResponse(jfsResponse);
            }
        }
    }

    /**
     * GET, PUT and HEAD on this service all fail with method-not-allowed.
     */
    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {

        throw RRSException.newMethodNotAllowException();
    }

    @Override
    public void doPutInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {

        throw RRSException.newMethodNotAllowException();
    }

    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {

        throw RRSException.newMethodNotAllowException();
    }

}
