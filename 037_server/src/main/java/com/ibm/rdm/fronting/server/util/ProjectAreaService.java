/*
 * Wraps the project-area HTTP services of a configured JFS server. Creating a project builds
 * project-area XML, posts it, optionally adds a member and the Administrator and
 * ProjectSnapshotAdministrator roles, then reconciles the root folder and well-known types.
 * Lookups parse SAX feeds of project areas and roles. Finding the project that owns a resource
 * tries a multi-fetch cache, a request header, a model held in the context, a HEAD on the storage
 * area and finally a describe query. Permission checks read a process-security operation report.
 * The current user URL is cached per OAuth token and secret pair, the owning application key per
 * instance, and the public context URL statically.
 */
package com.ibm.rdm.fronting.server.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.member.UserCacheType;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.IProjectTemplateUserService;
import com.ibm.rdm.fronting.server.cache.multifetch.IMultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheType;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsRoleResourceHandler;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.process.SAXJFSOperationReportHandler;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.multifetch.internal.MultiFetchServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.internal.WellKnownTypeUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplatePostRequest;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ProjectAreaService implements IProjectAreaService {

    private static Log logger = LogFactory.getLog(ProjectAreaService.class);

    /**
     * Last path segment that marks the shared public context; getProjectForResource maps any
     * context URL ending in a slash plus this suffix to null.
     */
    private static final String PUBLIC_CONTEXT_SUFFIX = "_PUBLIC_CONTEXT";
    /**
     * Built lazily from the server URL by getPublicContextUrl and then shared by every instance;
     * it is static and unsynchronized, so concurrent first calls may each compute the same value.
     */
    private static String PUBLIC_CONTEXT_URL = null;

    /**
     * Owning application key cached by getAppId; it stays null until a lookup succeeds, so a
     * failed lookup is retried on the next call.
     */
    private String appId = null;

    public ProjectAreaService() {
    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.fronting.server.util.IProjectAreaService#createAndInitializeProjectArea(java.lang.String, java.lang.String, java.lang.String, com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext)
     */
	public JFSProjectAreaResource createAndInitializeProjectArea(String name,
			String summary, String description,
			IInternalHttpServiceExecutionContext context) throws Exception {
		// Passes null custom headers to both the create POST and the root-folder reconcile.
		return createAndInitializeProjectArea(name, summary, description,
				context, null);
	}

    /*
	 * Reads the owning application key from the manage project areas service
	 */
	public String getAppId(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Only calls made while no key is cached reach the server; later calls return the cached
		// key.
		if (appId == null) {
			HttpResponse jfsResponse = null;
			IPreAuthorizedHttpClientWrapperService httpClient = context
					.getService(IPreAuthorizedHttpClientWrapperService.class);
			try {

				IConfig service = context.getService(IConfig.class);
				// The manage URL comes from the configured service map; when it is absent, no
				// request is made and null is returned.
				String manageurl = service.getJFSServices().get(
						"jp:manageProjectAreas");

				if (manageurl != null) {
					jfsResponse = httpClient.getResource(manageurl,
							context.getRequest());
					if (jfsResponse.getStatusLine().getStatusCode() == 200) {
						// The body is scanned as plain text rather than parsed as XML.
						String readStream = StreamUtil.readStream(jfsResponse.getEntity().getContent());

						final String owningKeyString = "?owningApplicationKey=";
						// The key is the text between the query marker and the next closing-tag
						// opener, e.g. a body containing ?owningApplicationKey=abc</url> yields
						// abc; if either marker is missing, the key stays null.
						int owningKeyIndex = readStream.indexOf(owningKeyString);
							if(owningKeyIndex != -1){
								int endIndex = readStream.indexOf("</",owningKeyIndex);
								if( endIndex != -1){
									appId = readStream.substring(owningKeyIndex + owningKeyString.length(), endIndex );
								}
							}
					}
				}
			} finally {
				// Finalized only when a request was actually sent; the finally block runs even if
				// reading the body throws.
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
		}
		return appId;
	}

	public boolean isValidProject(IInternalHttpServiceExecutionContext context, String projectUrl){
		// Any exception, including a malformed URL or a null project list, is logged and yields
		// false.
		boolean validProject = false;
		try {
			final URL projectURi = new URL(projectUrl);
			// The list comes through the service registered in the context, not necessarily this
			// instance.
			List<JFSProjectAreaResource> projects = context.getService(IProjectAreaService.class).getProjectAreas(context);
			Iterator iterator = projects.iterator();
			while (iterator.hasNext()) {
				JFSProjectAreaResource projectAreaResource = (JFSProjectAreaResource) iterator
						.next();
				// Entries without a URL are skipped so the URL constructor is never handed null.
				if(projectAreaResource.getUrl() != null){

					URL projUri = new URL(projectAreaResource.getUrl());
					// URL objects are compared rather than strings, and the first match ends the
					// scan.
					if( projectURi.equals(projUri)){
						validProject = true;
						break;
					}
				}
			}
		}catch (Exception e){
			logger.error("Error checking isValidProject for: "+projectUrl, e );
		}
		return validProject;
	}

    public JFSProjectAreaResource createAndInitializeProjectArea(String name,
            String summary, String description,
            IInternalHttpServiceExecutionContext context,
            Map<String, String> customHeaders) throws Exception {

		// Posts to the configured project-areas collection, with the name, summary and description
		// escaped into the payload.
		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		final String content = getProjectResourceXML(name, summary,
				description).toString();

		// The project must exist before the root-folder reconcile that follows, which needs its
		// URL.
		JFSProjectAreaResource newProject = createProjectArea(context,
				location, content, customHeaders);
		// create root folder
		RootFolderUtil.INSTANCE.reconcileRequest(context, newProject.getUrl(),
				customHeaders);
		return newProject;
	}

    public JFSProjectAreaResource createAndInitializeProjectAreaWithUser(String name,
			String summary, String description,
			IInternalHttpServiceExecutionContext context, String userUrl,
			Map<String, String> customHeaders) throws Exception {

		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		StringBuffer content = getProjectResourceXML(name, summary,
				description);

		// The user is inserted into the creation payload itself, so the project is created already
		// containing that member.
		String updatContent = addMember(content.toString(), context, userUrl);

		String memberId = userUrl.substring(userUrl.lastIndexOf("/") + 1);
		JFSProjectAreaResource newProjectArea = createProjectArea(context,
				location, updatContent.toString(), customHeaders);
		// A failed create returns null here, before any roles, folders or types are touched.
		if (newProjectArea == null)
			return null;

		// Roles are read from the new project because their URLs belong to it; the result is a
		// role-assignments document listing only the two admin roles.
		String rolesContent = addRoles(context, newProjectArea);
		String roleAssignmentsUrl = newProjectArea.getMembersUrl() + "/"
				+ memberId + "/role-assignments";

		// The returned response is discarded, so a failed assignment (which yields null rather
		// than throwing) does not stop the remaining setup.
		context.getService(IProjectAreaService.class)
				.createProjectRoleAssignments(context, roleAssignmentsUrl,
						rolesContent, null);

		// create root folder
		RootFolderUtil.INSTANCE.reconcileRequest(context, newProjectArea
				.getUrl(), customHeaders);

		// add well known types
		WellKnownTypeUtil.INSTANCE.reconcileRequest(context, newProjectArea
				.getUrl(), false);
		// Well-known types were reconciled with false for the reindex flag, whereas
		// configureProject takes that flag from its caller.
		return newProjectArea;
	}

    public String addRoles(IInternalHttpServiceExecutionContext context,
			JFSProjectAreaResource projectArea) throws Exception {
		// The builder is borrowed from a pool and handed back in the finally block, as is the
		// transformer.
		final DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();

		String updatedContent = null;
		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);
		Transformer xformer = null;
		try {
			Document document = db.newDocument();
			// The root element is serialized directly through a DOMSource, so it need not be
			// attached to the document.
			Element root = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "role-assignments");

			List<JFSRoleResource> roles = context.getService(IProjectAreaService.class).getProcessRoles(context, projectArea);

			Iterator it = roles.iterator();
			while (it.hasNext()) {
				JFSRoleResource role = (JFSRoleResource) it.next();
				// Only roles whose id is exactly Administrator or ProjectSnapshotAdministrator get
				// an assignment, each holding just the role URL.
				if("Administrator".equals(role.getId()) || "ProjectSnapshotAdministrator".equals(role.getId())){

					Element roleAssignment = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "role-assignment");
					Element roleUrl = document.createElementNS(XmlNamespaces.JfsProcess.getURL(), "role-url");
					roleUrl.setTextContent(role.getUrl());
					roleAssignment.appendChild(roleUrl);
					root.appendChild(roleAssignment);
				}
			}

			Source source = new DOMSource(root);
			xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
			xformer.transform(source, result);

		} catch (TransformerConfigurationException e) {
			// Transformer errors are printed and swallowed, so the method then returns whatever
			// the writer holds, possibly an empty string.
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally {
			XMLDocumentBuilderUtil.returnDocumentBuilder(db);
			// xformer is still null here if the failure came before checkout.
			TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
		}

		updatedContent = writer.toString();
		return updatedContent;
	}

    public StringBuffer getProjectResourceXML(String name,
			String summary, String description) {
		// Builds the create payload as text: name, summary and description are escaped, while
		// template id, locale and hierarchy visibility are fixed. A null field is written as the
		// text null, because escapeXml returns null and StringBuffer.append(String) appends null
		// as those four letters.
		final StringBuffer content = new StringBuffer();
		content
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		content
				.append("<jp:project-area xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\" jp:name=\"");
		content.append(escapeXml(name));
		// Every project gets template id RRSTemplateID and locale en_US, whatever the caller
		// passes.
		content.append("\" jp:templateId=\"RRSTemplateID\" jp:templateLocale=\"en_US\">\n");
		content.append("<jp:summary>");
		content.append(escapeXml(summary));
		content.append("</jp:summary>\n");
		content.append("<jp:description>");
		content.append(escapeXml(description));
		content.append("</jp:description>\n");
		content
				.append("<jp:visibility jp:access=\"PROJECT_HIERARCHY\"/>\n");
		content.append("</jp:project-area>");
		return content;
	}

    // Escapes the XML special characters of a text or attribute value
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the ampersands of the entities added afterwards are
        // not escaped again, e.g. a<b becomes a&lt;b, not a&amp;lt;b. Apostrophes are left alone;
        // the payloads here quote attributes with double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    public HttpResponse createProjectRoleAssignments(
            IInternalHttpServiceExecutionContext context, String location,
            String content, Map<String, String> customHeaders) throws Exception {
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		// location is a member's role-assignments URL, as built by
		// createAndInitializeProjectAreaWithUser.
		HttpResponse jfsResponse = httpClient.postResource(location, content,
				null, null, context.getRequest(), customHeaders);
		// A null response from the wrapper is returned as null without being finalized.
		if (jfsResponse == null) {
			return null;
		}
		// Only 201 counts as success. Any other status returns null. The response is finalized
		// either way, so a 201 response is returned after being finalized: callers can read its
		// status and headers but should not read its body.
		boolean created = 201 == jfsResponse.getStatusLine().getStatusCode();
		httpClient.finalizeResponse(jfsResponse);
		return created ? jfsResponse : null;
	}

    private JFSProjectAreaResource createProjectArea(
            IInternalHttpServiceExecutionContext context, String location,
            String content, Map<String, String> customHeaders)
            throws Exception {
        IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = httpClient.postResource(location, content,
                null, null, context.getRequest(), customHeaders);
        // Only a 201 leads to a lookup; any other status finalizes the response and returns null.
        if (jfsResponse != null && 201 == jfsResponse.getStatusLine().getStatusCode() ) {
            try {

				// The new project's URL comes from the Location header and is fetched back, so the
				// caller gets a parsed resource carrying its members and roles URLs; a missing
				// header or an empty or null list throws, is printed, and yields null.
				Header locationHeader = jfsResponse.getFirstHeader("Location");
				List<JFSProjectAreaResource> projectAreas = getProjectAreas(
						context, locationHeader.getValue());
				return projectAreas.get(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This finally block finalizes the POST response even on the successful return
				// path.
				httpClient.finalizeResponse(jfsResponse);
			}
        } else if (jfsResponse != null) {
            httpClient.finalizeResponse(jfsResponse);
        }

        return null;
    }

	public JFSProjectAreaResource getProjectArea(IInternalHttpServiceExecutionContext context, String location) throws Exception {
		// Returns the first parsed entry; a null list from a failed fetch, or an empty feed, makes
		// this throw.
		List<JFSProjectAreaResource> projectAreas = getProjectAreas(context, location);
		return projectAreas.get(0);
	}

    public List<JFSProjectAreaResource> getProjectAreas(
            IInternalHttpServiceExecutionContext context) throws Exception {

		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");

        return getProjectAreas(context, location);
    }

    public List<JFSProjectAreaResource> getProjectAreasIncludeArchived(IInternalHttpServiceExecutionContext context) throws Exception {
        String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
        // The query is appended with a question mark, so the configured URL must not already carry
        // a query string.
        location += "?includeArchived=true";

        return getProjectAreas(context, location);
    }

    public List<JFSProjectAreaResource> getProjectAreasForCurrentUser(
            IInternalHttpServiceExecutionContext context) throws Exception {
        final String userUrl = getCurrentUser(context);
        // Filters the collection to projects where the user resolved by getCurrentUser is a
        // member.
        String projectHasMemberUrl = Config.getInstance().getJFSServiceFor("jp06:projectAreas") + "?hasMember=" + userUrl;

        return getProjectAreas(context, projectHasMemberUrl);
    }

    private List<JFSProjectAreaResource> getProjectAreas(
            IInternalHttpServiceExecutionContext context, String location) throws Exception {
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = httpClient.getResource(location, context
				.getRequest());
        if (jfsResponse != null) {
            try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
				saxParser.parse(inputStream, projectAreasHandler);

				// The handler collects every project-area entry in the feed; a read or parse
				// failure is logged and yields null instead of propagating.
				return projectAreasHandler.getParsedProjectAreas();
			} catch (Exception e) {
				logger.error(e);
			} finally {
				// Finalized even on the successful return path, after the list has been fully
				// parsed.
				httpClient.finalizeResponse(jfsResponse);
			}
		}

		return null;
	}

    /**
     * Variant for callers holding a client and request but no execution context; it always reads
     * the full configured project-areas collection.
     */
    public List<JFSProjectAreaResource> getProjectAreas(IHttpClientWrapperService httpClient, HttpRequest incomingRequest) throws Exception {
        List<JFSProjectAreaResource> results = null;
        String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
        HttpResponse jfsResponse = httpClient.getResource(location, incomingRequest);
        if (jfsResponse != null) {
            try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
				saxParser.parse(inputStream, projectAreasHandler);

				results = projectAreasHandler.getParsedProjectAreas();
			} catch (Exception e) {
				// Unlike the context-based overload, failures here are printed to standard error
				// rather than logged, and null is returned.
				e.printStackTrace();
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
        }
        return results;
    }

    public List<JFSRoleResource> getProcessRoles(
			IInternalHttpServiceExecutionContext context,
			JFSProjectAreaResource project) throws Exception {

		// Roles are read from the project's own roles URL; each parsed JFSRoleResource carries the
		// id and URL that addRoles matches on and copies.
		String location = project.getRolesUrl();

		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

        HttpResponse jfsResponse = httpClient.getResource(location, context
				.getRequest());

        if (jfsResponse != null) {
            try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsRoleResourceHandler rolesHandler = new SAXJfsRoleResourceHandler();
				saxParser.parse(inputStream, rolesHandler);

				return rolesHandler.getParsedMembers();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
		}

		return null;
	}

    /**
     * Returns the project context for the given resource URI.
     */
    public ProjectContext getProjectContextForResource(String resourceURI, IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException {
		// The project URL may be null, e.g. for a resource in the public context, and is passed to
		// ProjectContext as is.
		String projectUrl = getProjectForResource(resourceURI, context);
		return new ProjectContext(projectUrl);
    }

	public String getProjectForResource(String resourceURI,
			IInternalHttpServiceExecutionContext context)
			throws InvalidQuerySyntax, IOException {
		// Each later source is consulted only while contextUrl is still null: cache entry,
		// incoming owning-context header, then either a model held in the context or a HEAD
		// followed by a describe query.
		IMultiFetchCacheService service = context
				.getService(IMultiFetchCacheService.class);
		ICacheType cacheType = MultiFetchCacheType.INSTANCE;
		IAggregateCacheEntry cacheEntry = service.getCacheEntry(cacheType,
				resourceURI, context);

        String contextUrl = null;
		InputStream inputStream = null;
		if (cacheEntry != null) {

			// The cached contents map the resource URI to an RDF description fragment, which is
			// wrapped in an RDF document envelope so DescribeQueryResultsParser can read it.
			StringBuffer indices = new StringBuffer();
			indices.append(MultiFetchServiceInternal.RDF_XML_Start);
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_Start_1);
			// The URI is escaped because it is placed inside the generated XML.
			indices.append(escapeXml(resourceURI));
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_End_1);
			indices.append((String) ((Map) cacheEntry.getContents())
					.get(resourceURI));
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_End_2);
			indices.append(MultiFetchServiceInternal.RDF_XML_End);

			inputStream = new ByteArrayInputStream(indices.toString().getBytes(
					CharSet.Utf8.toString()));

			DescribeQueryResultsParser parser = new DescribeQueryResultsParser(
					inputStream);

			DescribeResult describeResult = parser
					.getDescribeResultMap().get(resourceURI);

			if (describeResult != null) {
				DescribeEntry resourceContext = describeResult
						.getFirstDescribeEntry("resourceContext");
				if (resourceContext != null) {
					contextUrl = resourceContext.getValue();
				}
			}
		}
        if( contextUrl == null ) {
            // The header value may be relative; getAbsoluteProject makes it absolute, or null when
            // it is not under the configured server.
            Header contextHeader = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
            if (contextHeader != null) {
                contextUrl = getAbsoluteProject(contextHeader.getValue());
            }
        }

		if (contextUrl == null) {

			// A model already stored in the context under the resource URI answers without a
			// network call.
			if (context.getObject(resourceURI) == null) {
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

                HttpResponse jfsResponse = null;
                try {
                    IRRSResourceMapping resourceMapping = RequestUtils.getResourceMapping(context, resourceURI);
                    String storageAreaUrl = resourceMapping.getJFSStorageAreaResourceUrl();

					// HEAD fetches only headers; the owning context is read from a response
					// header, not a body.
					jfsResponse = httpClient.headResource(storageAreaUrl, context.getRequest());
                    if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == 200) {
                        Header contextHeader = jfsResponse.getFirstHeader("X-Jazz-Owning-Context");
                        if (contextHeader != null) {
                            contextUrl = getAbsoluteProject(contextHeader.getValue());
                        }
                    }

                }
                catch (Exception e) {
                    // Any failure here, including a missing resource mapping, is logged at debug
                    // level and falls through to the describe query.
                    logger.debug("Error in HEAD request to determine project context. Falling back to DESCRIBE ", e);
                }

                if (contextUrl == null) {
                    Map<String, String> describe = QueryServiceUtil.describe(
                            resourceURI, context);
                    contextUrl = describe.get("resourceContext");
                }
            } else {
                Model model = (Model) context.getObject(resourceURI);
                Resource resource = model.getResource(resourceURI);
                Statement resourceContextStmt = model.getProperty(resource,
                        JFSFoundationVocabulary.resourceContext);
                // The statement's object is used through its string form.
                contextUrl = resourceContextStmt.getObject().toString();
            }
        }

        if( contextUrl != null && contextUrl.endsWith("/" + PUBLIC_CONTEXT_SUFFIX)){
            contextUrl = null;
        }
		return contextUrl;
    }

    /**
     * Transforms a non-fully qualified owning context URL ("/jts/process/project-areas/ProjectId1")
     * to a fully qualified URL ex: "https://jts.example/jts/process/project-areas/ProjectId1".
     * Any project that isn't under the jazz server configured in RRS will not be returned.
     *
     * @param contextURL
     *            the context URL to make absolute, if not already
     * @return the absolute URL of the project, or null if the project doesn't resolve under the correct JTS server
     */
    public String getAbsoluteProject(final String contextURL) {
        String absoluteProject = contextURL;

        if (absoluteProject != null) {
            // The server URL is normalized to end with a slash before it serves as the base for
            // resolving the relative project path.
            String jfsServerUrl = Config.getInstance().getJFSServerURL();
            if( !jfsServerUrl.endsWith("/") ){
                jfsServerUrl += "/";
            }

            // The leading slash is dropped so the value can be compared with, and resolved
            // against, the server base as a relative path.
            if( absoluteProject.startsWith("/") ){
                absoluteProject = absoluteProject.substring(1);
            }

            // return null if absoluteProject URL isn't under configured JTS
            final String jfsProjectAreasUrl = Config.getInstance().getJFSProjectAreasUrl();
            String relativeProjectUri = RelativeUriUtil.getRelativeUri(jfsProjectAreasUrl, jfsServerUrl);

            // Only values starting with the project-areas path relative to the server are
            // resolved; any other value becomes null.
            if( absoluteProject.startsWith(relativeProjectUri) ){
                absoluteProject = RelativeUriUtil.resolveRelativeUri(jfsServerUrl, absoluteProject);
            }
            else {
                absoluteProject = null;
            }
        }
        return absoluteProject;
    }

    /**
     * Returns the owning context url for the given request.
     */
    public String getProjectForContext(HttpRequest request) throws IOException {
        ProjectContext context = new ProjectContext(request);
        return context.getOwningContextUrl();
    }

    public String getPublicContextUrl() {
        if(PUBLIC_CONTEXT_URL == null){
            PUBLIC_CONTEXT_URL = Config.getInstance().getJFSServerURL()+"/"+PUBLIC_CONTEXT_SUFFIX;
        }
        return PUBLIC_CONTEXT_URL;
    }

    /**
     * Updates the request with the owning context
     */
    public void updateRequestWithResourceContext(IInternalHttpServiceExecutionContext context, ProjectContext projectContext) {
        HttpRequest request = context.getRequest();
        // set the project context to the original request
        if((request.getFirstHeader("net.galbenia.jfs.owning-context") == null ) || (request.getFirstHeader("net.galbenia.jfs.owning-context").getValue() == null)){
			Header header = new BasicHeader("net.galbenia.jfs.owning-context",
					projectContext.getOwningContextUrl());
            request.addHeader(header);
        }
    }

    public void checkPermissions(IInternalHttpServiceExecutionContext context, String operationUrl, ProjectContext projectContext) throws IOException, RRSException, Exception {
        // Delegates with licenseCheckOnly false, so any non-OK report denies a user other than the
        // functional user.
        checkPermissions(context, operationUrl, projectContext, false);
    }

    public void checkPermissions(IInternalHttpServiceExecutionContext context, String operationUrl, ProjectContext projectContext, boolean licenseCheckOnly) throws IOException, RRSException, Exception {
        // Users held in the project-template user cache skip the check entirely.
        if (isOperationInContextOfProjectTemplateOperation(context)) {
            return;
        }

        final String jfsOperationUrl = Config.getInstance().getJFSServerURL() + "/process-security/operations/"
                + operationUrl.substring(operationUrl.lastIndexOf("/")+1)
                + "/report";

        String securityUrl = jfsOperationUrl + "?"
                + "context=" + projectContext.getOwningContextUrl()
                + "&action=modify&isProjectOperation=true";

        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = httpClient.getResource(securityUrl, context.getRequest());

        try {
            InputStream inputStream = jfsResponse.getEntity().getContent();
            // A missing report body counts as denial, except for the functional user.
            if( inputStream == null){
                if (!isFunctionalUser(context)) {
                    logger.debug(ServerMessages.Process_Operation_Forbidden);
                    throw RRSException.newMethodForbiddenException(ServerMessages.Process_Operation_Forbidden);
                }
                return;
            }
            SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
            SAXJFSOperationReportHandler operationReportHandler = new SAXJFSOperationReportHandler();
            saxParser.parse(inputStream, operationReportHandler);
            // Any overall status other than OK, including null, counts as a failure.
            if (!"OK".equals(operationReportHandler.getOverallStatus())) {
				if(!isFunctionalUser(context)){
					String customMessage = operationReportHandler.getMessagesString();
					if (customMessage == null || customMessage.length() == 0) {
						customMessage = ServerMessages.Process_Operation_Forbidden;
					} else {
						// Report messages are appended on a new line under the standard forbidden
						// message.
						customMessage = new StringBuilder().append(ServerMessages.Process_Operation_Forbidden)
								.append("\n")
								.append(customMessage).toString();
					}

					// With licenseCheckOnly true, a non-OK report is tolerated as long as the
					// license was granted; otherwise a method-forbidden exception is thrown.
					if (!licenseCheckOnly	|| !operationReportHandler.getLicenseGranted()) {
						logger.debug(customMessage);
						throw RRSException.newMethodForbiddenException(customMessage);
					}
				}
			}
		} catch (SAXException e) {
            // A report that cannot be parsed is treated as denial for everyone except the
            // functional user.
            logger.debug("Exception occurred while parsing the operation report", e);
            if (!isFunctionalUser(context)) {
                throw RRSException.newMethodForbiddenException(ServerMessages.Process_Operation_Forbidden);
            }
        } finally {
            // Runs on every path, including the early return and thrown exceptions.
            httpClient.finalizeResponse(jfsResponse);
        }
    }

    private boolean isOperationInContextOfProjectTemplateOperation(IInternalHttpServiceExecutionContext context) {
        boolean inContextOfProjectTemplate = false;
        try {
			// Any failure resolving the user is logged and treated as not being in a template
			// operation, so the normal permission check runs.
			String currentUser = getCurrentUser(context);
			if(currentUser != null){
				inContextOfProjectTemplate = context
						.getService(IProjectTemplateUserService.class)
						.isUserInCache(currentUser);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return inContextOfProjectTemplate;
	}

    public boolean isFunctionalUser(IInternalHttpServiceExecutionContext context) throws Exception {
        final String currentUserUrl = getCurrentUser(context);
		final String functionalUserUrl = Config.getInstance().getJFSServiceFor("jfs:users")
				+ "/" + "rrs-daemon";
		return (currentUserUrl.equals(functionalUserUrl));
	}

    public String getCurrentUser(IInternalHttpServiceExecutionContext context) throws Exception {
		final IInternalExecutionService internalExecutionService = context
				.getService(IInternalExecutionService.class);
		final OAuthAccessToken accessTokenFromRequest = internalExecutionService
				.getAccessTokenFromRequest(context.getRequest());

		String userUrl = null;
		// Without both a token and a secret there is no cache key, so every such call asks the
		// server.
		if (accessTokenFromRequest == null
				|| accessTokenFromRequest.secret == null
				|| accessTokenFromRequest.token == null) {
			// fall through and won't cache
			userUrl = getCurrentUserInternal(context);
		} else {
			// the user url is cached per <oauthToken, secret> tuple
			final String hash = new StringBuilder(String
					.valueOf(accessTokenFromRequest.token.hashCode())).append(
					"_").append(accessTokenFromRequest.secret.hashCode())
					.toString();
			// The key built above joins the two hash codes with an underscore, e.g. codes 12 and
			// -7 give 12_-7.
			final SimpleCacheService cacheService = context
					.getService(SimpleCacheService.class);

			userUrl = (String) cacheService.getResourceContent(
					UserCacheType.INSTANCE, hash, context);
			if (userUrl == null) {
				try {
					userUrl = getCurrentUserInternal(context);
					// A null result is not cached, so a later call asks the server again.
					if (userUrl != null) {
						cacheService
								.updateResourceContent(
										UserCacheType.INSTANCE,
										new SimpleCacheEntry(hash,
												userUrl));
					}
				} catch (Exception e) {
					// A 401 and any other failure are both rethrown; only non-401 failures are
					// logged first.
					if (e instanceof UnexpectedResponseException && 401 == ((UnexpectedResponseException) e)
							.getErrorCode()) {
						throw e;
					}
					logger.error("jfs:currentUser failure", e);
					throw e;
				}
			}
		}
		
		return userUrl;
	}
    
    private String getCurrentUserInternal(
			IInternalHttpServiceExecutionContext context) throws Exception {
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		HttpResponse whoamiResponse = httpClient
				.getResource(Config.getInstance().getJFSServiceFor(
						"jfs:currentUser"), context
						.getRequest());
		String userUrl = null;

		try {
			// A 401 status and a null response both throw UnexpectedResponseException, which
			// getCurrentUser rethrows.
			if (whoamiResponse != null
					&& whoamiResponse.getStatusLine().getStatusCode() != 401) {
				if (whoamiResponse.getStatusLine().getStatusCode() == 302) {
					String relativeUserUri = whoamiResponse.getFirstHeader(
							"Location").getValue();

					int index = relativeUserUri.indexOf("/users");
					if (index > -1) {
						relativeUserUri = relativeUserUri.substring(index);
						userUrl = Config.getInstance().getJFSServerURL()
								+ relativeUserUri;
					}
				} else {

					// A 200 body is taken as the user URL itself.
					if (whoamiResponse.getStatusLine().getStatusCode() == 200) {
						userUrl = StreamUtil.inputStreamToString(whoamiResponse
								.getEntity().getContent());
					} else {
						// Any other status logs the request line and header names before throwing.
						HttpRequest request = context.getRequest();
						logger.error("jfs:currentUser request line: "
								+ request.getRequestLine());
						// header values may carry credentials, so only names are logged
						for (Header header : request.getAllHeaders()) {
							logger
									.error("jfs:currentUser header: "
											+ header.getName());
						}
						throw new UnexpectedResponseException(whoamiResponse);
					}

				}
			} else {
				throw new UnexpectedResponseException(whoamiResponse);
			}
		} finally {
			// Runs on every path, with whoamiResponse possibly null.
			httpClient.finalizeResponse(whoamiResponse);
		}
		return userUrl;
	}

    public void addMember(
			IInternalHttpServiceExecutionContext context, String projectUrl,
			String currentUserUrl) throws Exception {
        // Reads the live project area, appends a members element naming the user, and posts the
        // whole document back to the project URL.
        final DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();

        Config.getInstance().getJFSProjectAreasUrl();

        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

        HttpResponse jfsResponse = httpClient.getResource(projectUrl,
                context.getRequest());

		StringWriter writer = new StringWriter();
        Transformer xformer = null;
		try {
			Result result = new StreamResult(writer);

            if (jfsResponse != null) {
                InputStream inputStream = jfsResponse.getEntity().getContent();
                // The new members element is appended after the existing children of the server's
                // current representation.
                final Document document = db.parse(inputStream);

                final Element root = document.getDocumentElement();

				// members is namespaced, while member and user-url are created without a
				// namespace.
				final Element membersElement = document.createElementNS(
						XmlNamespaces.JfsProcess.getURL(), "members");
				final Element memberElement = document.createElement("member");
				final Element urlElement = document.createElement("user-url");
				urlElement.setTextContent(currentUserUrl);
				memberElement.appendChild(urlElement);
				membersElement.appendChild(memberElement);

				root.appendChild(membersElement);

				Source source = new DOMSource(root);
				xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
                xformer.transform(source, result);
            }
        } catch (Exception e) {
            // Failures here are printed, not thrown, and the POST below still runs with whatever
            // the writer holds.
            e.printStackTrace();
        } finally {
            XMLDocumentBuilderUtil.returnDocumentBuilder(db);
            TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
            if( jfsResponse != null){
                httpClient.finalizeResponse(jfsResponse);
            }
        }

        final String projectAreaContent = writer.toString();
        HttpResponse updateResponse = null;
        try {
            // The update is posted to the project URL itself; its status is not checked and errors
            // are printed.
            updateResponse = httpClient.postResource(
                    projectUrl,
                    projectAreaContent,
                    null, null, context.getRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
		finally {
            if( updateResponse != null){
                httpClient.finalizeResponse(updateResponse);
            }
        }
	}

    /*
	 * Adds the given user as a member to the project area content.
	 */
	public String addMember(String projectAreaContent,
			IInternalHttpServiceExecutionContext context, String currentUserUrl)
			throws Exception {
		// Same member shape as the other overload, but applied to in-memory content and returned
		// as text instead of posted.
		final DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();

		Config.getInstance().getJFSProjectAreasUrl();

		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);

		Transformer xformer = null;

		try {

			// The content is parsed as UTF-8 bytes, matching the declaration written by
			// getProjectResourceXML.
			Document document = db.parse(new ByteArrayInputStream(
					projectAreaContent.getBytes("UTF-8")));

			final Element root = document.getDocumentElement();

			final Element membersElement = document.createElementNS(
					XmlNamespaces.JfsProcess.getURL(), "members");
			final Element memberElement = document.createElement("member");
			final Element urlElement = document.createElement("user-url");
			urlElement.setTextContent(currentUserUrl);
			memberElement.appendChild(urlElement);
			membersElement.appendChild(memberElement);

			root.appendChild(membersElement);

			Source source = new DOMSource(root);
			xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
			xformer.transform(source, result);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			XMLDocumentBuilderUtil.returnDocumentBuilder(db);
			TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
		}
		// On a parse or transform failure the returned string is empty or partial.
		return writer.toString();

		
	}

    /**
     * Machinery for configuring a project
     */
    public void configureProject(IInternalHttpServiceExecutionContext context, String projectUrl, boolean requiresTypeStorageReindex) throws Exception {
        if(logger.isDebugEnabled()){
            logger.debug("Configuring project "+projectUrl);
        }

		// create root folder
        if(logger.isDebugEnabled()){
            logger.debug("Creating root folder for project "+projectUrl);
        }
        // Root folder first, then well-known types, the same order used after project creation.
        RootFolderUtil.INSTANCE.reconcileRequest(context, projectUrl);

		// add well known types
        if(logger.isDebugEnabled()){
            logger.debug("Adding well known types for project "+projectUrl);
        }
        // The reindex flag is passed straight through from the caller.
        WellKnownTypeUtil.INSTANCE.reconcileRequest(context, projectUrl, requiresTypeStorageReindex);
    }

    /**
     * Applies a project template to the project. Steps include:
     *  1. Use the XML from the ProjectTemplateApplicant to create a new internal
     *     command context targeted to the project template url
     *  2. Use the internal command context to create a ProjectTemplatePostRequest,
     *     passing the optional member to remove
     *  3. Run the command asynchronously and return its task uri in the
     *     Status-Location response header
     *
     * @param context
     * @param projectUrl
     * @param projectTemplateUrl
     * @param memberToRemove
     * @throws Exception
     */
    public void applyProjectTemplate(IInternalHttpServiceExecutionContext context, String projectUrl, String projectTemplateUrl, String memberToRemove) throws Exception {

        // Construct the request content for the project template
		ProjectTemplateApplicant applicant = new ProjectTemplateApplicant(projectUrl);
		// The applicant XML is encoded as UTF-8 and posted as RDF/XML below.
		byte[] bytes = applicant.getXmlString().getBytes(CharSet.Utf8.toString());

        // Use internal service to construct internal context with access token of the incoming request
        IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
        Map<String, String> headers = new HashMap<String, String>();
        // The owning-context header ties the command to the target project.
        headers.put("net.galbenia.jfs.owning-context", projectUrl);
		// The command context reuses the incoming request's access token and correlation id, so
		// the asynchronous command runs as the same user.
		final IInternalHttpServiceExecutionContext commandContext = internalExecutionService
				.createCommandContextForPost(
						internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
						null,
						projectTemplateUrl,
						bytes,
						HttpContentTypes.RdfXml.getMimeType(),
						headers,
						internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));

        // Run post command to apply project template
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        ProjectTemplatePostRequest postRequest = (ProjectTemplatePostRequest)ProjectTemplatePostRequest.create(commandContext);

		if (memberToRemove != null) {
			postRequest.setMemberToRemove(memberToRemove);
		}

        // preValidate runs synchronously, so any exception it throws reaches the caller before the
        // command is started.
        postRequest.preValidate();
        IAsyncRRSCommandResult asyncRRSCommandResult = commandRunner.runCommandAsync(postRequest);
        // The caller learns the asynchronous task through the Status-Location header on its own
        // response.
        context.getResponse().addHeader("Status-Location", asyncRRSCommandResult.getTaskUri());
    }
}
