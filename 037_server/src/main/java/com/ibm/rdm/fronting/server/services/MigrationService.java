/*
 * Imports the content of a JRS server into JFS storage and the RDM front-side services, started by
 * an admin's POST and reported through GET polling. doPost checks the form fields and the caller's
 * role, then doMigrate replaces the shared Status and starts a MigrationThread that logs in to JRS
 * and runs the import steps in a fixed order: team areas, attribute groups, folders and tags,
 * resources, templates, bookmarks, comments, then an index rebuild. The steps share maps that turn
 * JRS URLs into new URLs for folders, tags, resources and comments, so a later step can only link
 * to what an earlier step created. Each step records results and errors, tagged with a task code,
 * in Status, and doGet with "?status" turns the highest code into a remaining-task count. Request
 * state such as the OAuth token, consumer, execution context and functional-import flag and user
 * lives in instance fields that the thread reads while it runs.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.migration.JRSDescription;
import com.ibm.rdm.fronting.server.services.migration.JRSFeedEntry;
import com.ibm.rdm.fronting.server.services.migration.JRSHttpClient;
import com.ibm.rdm.fronting.server.services.migration.JRSResourceHelper;
import com.ibm.rdm.fronting.server.services.migration.JRSTeamArea;
import com.ibm.rdm.fronting.server.services.migration.JRSWrapperResource;
import com.ibm.rdm.fronting.server.services.migration.MigrationXmlHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.ArtifactRecentFeedItem;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.ProjectResourceServiceUtil;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The running MigrationThread reads the instance fields (status, context, accessToken, consumer,
 * functionalImport, functionalUser) directly, not copies taken at start, so any later POST to the
 * same instance changes what the running thread sees from that point on.
 */
public class MigrationService extends ServiceBase {

    /**
     * Storage namespace appended to the JFS storage URL when processAttributeGroups posts each
     * group; no other step uses it.
     */
    private static final String COM_IBM_RDM_ATTRIBUTE_GROUPS = "com.ibm.rdm.attributeGroups";

    /**
     * User's OAuth access token, retrieved with each request
     */

    public OAuthAccessToken accessToken = null;

    /**
     * The consumer properties, retrieved with each call
     */
    public OAuthConsumerProperties consumer = null;

    /**
     * Application-wide logger
     */
    public static Log logger = LogFactory.getLog(MigrationService.class);

    /**
     * Execution context of the current request
     */
    private IInternalHttpServiceExecutionContext context;

    /**
     * Special functional user to import content as
     */
    private boolean functionalImport = false;
    /**
     * Short user name cut from the current-user resource in doPost. It is the author for every
     * functional import, the fallback author when a JRS author is empty, and it is always added as
     * Administrator of each new project, so it is needed even when functional import is off.
     */
    private String functionalUser = null;

    /**
     * Stays null until the first POST, and a status poll before that returns "{}". Each new Status
     * starts with no task codes, so the first poll of a run reports remainingTasks 10.
     */
    private volatile Status status;

    /**
     * Returns the migration status as JSON, otherwise redirects to the setup
     * page
     */

    public void doGet(HttpRequest request, HttpResponse response) throws IOException {
        // A GET either answers a status poll or sends the browser to the setup page; it never
        // starts or changes a migration.
        logger.debug("GET: migration");
        // Created only when absent, so a GET after a POST keeps the POST's context, which the
        // migration thread also uses for its requests and responses.
        if (context == null) {
            this.context = new InternalHttpExecutionContext(Activator.getInstance(), request, response);
        }
        // Any URI containing "?status" is a poll; the JSON from buildJSONResponse is returned with
        // 200 even when no migration has run yet.
        if (request.getRequestLine().getUri().contains("?status")) {
            String responseMessage = buildJSONResponse(status);
            setResponse(response, responseMessage, 200, "application/json");
        } else {
            // If parameters not set - redirect to page for set up
            response.addHeader("Location", new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append("setup#").append("/").append("steps").append("/").append("3").toString());
            // The Location header built above is the front-side URL followed by "/setup#/steps/3";
            // a 301 with an empty body redirects the browser there.
            setResponse(response, "", 301, "application/xml");
        }

    }

    /**
     * The OAuth token and consumer are captured first because getCurrentUser below, and every
     * HttpClientUtil built later by this class or by the thread, takes them from these fields.
     */
    public void doPost(HttpRequest request, HttpResponse response) throws IOException {
        accessToken = getAccessToken(request);
        consumer = getConsumer();
        // Always replaced, unlike doGet, so the migration thread and the 202 reply use this
        // request's context and response.
        this.context = new InternalHttpExecutionContext(Activator.getInstance(), request, response);
        String responseMessage;
        int responseCode = HttpStatus.SC_OK;
        String mainError = null;
        logger.debug("POST: migration");

        // Read in the parameters from the html form
        Map<String, String[]> params = (Map<String, String[]>) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");

        // Form values arrive as string arrays; only the first value of each field is used, and a
        // missing key or empty array leaves the value null, which the check below rejects.
        String jrsURL = null;
        String username = null;
        String password = null;
        if (params.containsKey("jrsURL") && params.get("jrsURL").length > 0) {
            jrsURL = params.get("jrsURL")[0];
        }
        if (params.containsKey("username") && params.get("username").length > 0) {
            username = params.get("username")[0];
        }
        if (params.containsKey("password") && params.get("password").length > 0) {
            password = params.get("password")[0];
        }
        // Reset before parsing so an earlier run's choice never carries over; only the exact
        // string "true" turns functional import on, and any other value leaves it off.
        functionalImport = false;
        if (params.containsKey("functional") && params.get("functional").length > 0 && params.get("functional")[0].equals("true")) {
            functionalImport = true;
        }
        // Read even when functional import is off, because functionalUser is also the fallback
        // author and is always granted the Administrator role on created projects.
        functionalUser = getCurrentUser();
        // Keeps what follows the users service URL plus one separator character. If the body
        // contains U + "/someone", where U is the jfs:users service URL, the start index is
        // indexOf(U) + U.length() + 1, so the result is "someone" followed by anything after it in
        // the body.
        functionalUser = functionalUser.substring(functionalUser.indexOf(Config.getInstance().getJFSServiceFor("jfs:users")) + Config.getInstance().getJFSServiceFor("jfs:users").length() + 1);

        try {
            // The request is refused when any of the three fields is missing or empty, or when the
            // caller lacks the JazzAdmins repository role; the role check is skipped by
            // short-circuit when a field is already missing.
            if (jrsURL == null || username == null || password == null || jrsURL.equals("") || username.equals("") || password.equals("")
                    || !RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
                // A fresh Status holding one error under LAST_TASK makes the next status poll
                // report remainingTasks 0, so a polling client sees the run as already finished,
                // together with the reason.
                status = new Status();
                int errorCode = Status.LAST_TASK;
                if (jrsURL == null || username == null || password == null || jrsURL.equals("") || username.equals("") || password.equals("")) {
                    status.addError(ServerMessages.Migration_Error_JRS_Info, errorCode);
                } else {
                    status.addError(ServerMessages.Process_Operation_Forbidden, errorCode);
                }
                // buildResponse gets 200 and no main error, so the page reads as complete and
                // lists the single error recorded just above.
                responseMessage = buildResponse(responseCode, mainError);
                InputStream input = new ByteArrayInputStream(responseMessage.getBytes("UTF-8"));
                BasicHttpEntity outEntity = new BasicHttpEntity();
                response.setEntity(outEntity);
                outEntity.setContent(input);

                // The status code stays 200 even for refused input; the outcome is visible only in
                // the HTML body and in the Status returned to polls.
                response.setStatusCode(responseCode);

                // remove the etag from the incoming response
                if (response.containsHeader("ETag")) {
                    // With an ETag present, the length and type headers are replaced as well;
                    // Content-Length is the message's character count and the type is fixed to
                    // text/html here, whereas setResponse takes the type as an argument.
                    response.removeHeaders("ETag");
                    response.removeHeaders("Content-Length");
                    Header header = new BasicHeader("Content-Length", String.valueOf(responseMessage.length()));
                    response.addHeader(header);
                    response.removeHeaders("Content-Type");
                    header = new BasicHeader("Content-Type", "text/html");
                    response.addHeader(header);
                }
                // Release the OAuth information
                accessToken = null;
                // Token and consumer are cleared only on this refused path; the migration path
                // keeps them because the background thread still builds its HTTP clients from
                // these fields.
                consumer = null;
            } else {
                // Starts the background run and answers 202 at once; progress and the final
                // outcome are only available through GET polling.
                doMigrate(request, response, jrsURL, username, password);
            }
        } catch (IllegalStateException e) {
            // These exceptions are printed and nothing else happens: no Status entry is added and
            // no response body or code is set in this catch.
            e.printStackTrace();
        } catch (RRSException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds {remainingTasks, errors, results} from copies of the Status lists. remainingTasks is
     * LAST_TASK minus the highest task code recorded so far: codes [1, 2, 3] give 10 - 3 = 7, and
     * any entry under LAST_TASK gives 0. A null status gives "{}".
     */
    private String buildJSONResponse(Status status) {
        JSONObject jsonObj = new JSONObject();

        if (status != null) {
            int currentTask = 0;
            // The highest code, not the number of entries, decides progress; both addResult and
            // addError record codes, so an error for a step counts as that step being reached.
            for (int completedTask : status.getCompletedTasks()) {
                if (completedTask > currentTask) {
                    currentTask = completedTask;
                }
            }
            jsonObj.put("remainingTasks", Status.LAST_TASK - currentTask);

            // The errors key is present only when at least one error exists, while results is
            // always written, possibly as an empty array.
            if (status.hasErrors()) {
                JSONArray jsonErrors = new JSONArray();
                for (String error : status.getErrors()) {
                    jsonErrors.add(error);
                }
                jsonObj.put("errors", jsonErrors);
            }

            JSONArray jsonResults = new JSONArray();
            for (String result : status.getResults()) {
                jsonResults.add(result);
            }
            jsonObj.put("results", jsonResults);
        }

        return jsonObj.toString();
    }

    /**
     * Reads the whole current-user resource body and decodes it as UTF-8.
     */
    private String getCurrentUser() throws IllegalStateException, IOException {
        // The client is built from the fields set in doPost, so accessToken and consumer must be
        // assigned before this call.
        HttpClientUtil httpClient = new HttpClientUtil(consumer, accessToken);

        HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getJFSServiceFor("jfs:currentUser"));

        String user;
        try {
            user = StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent());
        } finally {
            // The response is finalized even when reading the body fails, and the exception still
            // propagates to doPost's caller.
            httpClient.finalizeResponse(jfsResponse);
        }

        return user;
    }

    /**
     * status is replaced before the thread starts, so pollers never see results from a previous
     * run. The thread and GET requests share this field; Status guards its own lists.
     */
    private void doMigrate(HttpRequest request, HttpResponse response, String jrsURL, String username, String password) {
        status = new Status();
        MigrationThread migrationThread = new MigrationThread(request, response, jrsURL, username, password);
        migrationThread.start();
        // The 202 goes to the context's response, which doPost set to this request's response just
        // before calling here.
        setResponse(this.context.getResponse(), "", 202, "application/xml");
    }

    /**
     * Returns an HTML summary page. With 200 it says the run completed, adds mainError in bold
     * when given, then lists every error in Status under a red heading; any other code prints the
     * failure line with mainError. It reads the status field, so that field must already be set.
     */
    private String buildResponse(int statusCode, String mainError) {
        StringBuilder responseBuffer = new StringBuilder();
        responseBuffer.append("<html><body>");

        // Migration done and success
        if (statusCode == HttpStatus.SC_OK) {
            responseBuffer.append("Migration complete.<br/><br/>");
            if (mainError != null) {
                responseBuffer.append(new StringBuilder("<b>").append(mainError).append("</b><br/><br/>").toString());
            }
            // status.errors is always created by the Status constructor, so this test reduces to
            // the hasErrors check inside it.
            if (status.errors != null) {
                if (status.hasErrors()) {
                    responseBuffer.append("<b><font color=\"red\">Errors reported:</font></b><br/>");
                    for (Iterator<String> it = status.getErrors().iterator(); it.hasNext();) {
                        responseBuffer.append(new StringBuilder(String.valueOf(it.next())).append("<br/>").toString());
                    }
                } else {
                    responseBuffer.append("<html><body>Migration complete without errors.<br/><br/>");
                }
            }
        } else {
            responseBuffer.append("Migration could not be completed.<br/><br/>");
            responseBuffer.append(new StringBuilder("<b>").append(mainError).append("</b><br/><br/>").toString());
        }

        responseBuffer.append("</body></html>");

        return responseBuffer.toString();
    }

    /**
     * POSTs the content under the given name, project context and headers through a new
     * HttpClientUtil and returns the Location header of a 201 reply; any other status, or a null
     * response, gives null, which callers treat as a failed create. The Location value is read
     * before the finally block finalizes the response.
     */
    private String postResource(String url, byte[] content, String contentType, String name, ProjectContext projectContext, Map<String, String> customHeaders) throws IOException {
        HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, accessToken);
        HttpResponse jfsResponse = httpClientUtil.postResource(url, content, content.length, contentType, name, projectContext, customHeaders);
        try {
            if (jfsResponse != null) {
                if (HttpStatus.SC_CREATED == jfsResponse.getStatusLine().getStatusCode()) {
                    Header locationHeader = jfsResponse.getFirstHeader("Location");
                    return locationHeader.getValue();
                }
            }
        } finally {
            httpClientUtil.finalizeResponse(jfsResponse);
        }
        return null;
    }

    /**
     * PUTs a new revision with "*" as the match value and returns the Content-Location header of a
     * 200 reply, otherwise null; only 200 counts as success for callers, and the response is
     * finalized in every case.
     */
    private String putResource(String url, byte[] content, String contentType, ProjectContext projectContext, Map<String, String> customHeaders) throws IOException {
        HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, accessToken);
        HttpResponse jfsResponse = httpClientUtil.putResource(url, content, content.length, contentType,
                "*", projectContext, customHeaders);
        try {
            if (jfsResponse != null) {
                if (HttpStatus.SC_OK == jfsResponse.getStatusLine().getStatusCode()) {
                    Header locationHeader = jfsResponse.getFirstHeader("Content-Location");
                    return locationHeader.getValue();
                }
            }
        } finally {
            httpClientUtil.finalizeResponse(jfsResponse);
        }
        return null;
    }

    /**
     * For each project, reads the attribute-group feed and re-posts each group's body to JFS
     * storage under COM_IBM_RDM_ATTRIBUTE_GROUPS in that project's context. The project context
     * comes from the value processTeamAreas stored on each project, so this runs after it. Read
     * and create failures are recorded per group and the loop continues, but an exception from a
     * feed read propagates to run() and ends the step for the remaining projects.
     */
    private void processAttributeGroups(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects) throws SocketTimeoutException, ProtocolException, IOException, SAXException,
            ParserConfigurationException, ParseException {
        ArrayList<JRSFeedEntry> attributeGroups;
        ProjectContext projectContext;
        Map<String, String> customHeaders = null;
        String url;
        Map<String, Object> jrsResponse = null;
        byte[] content;
        String contentType;

        for (JRSTeamArea project : projects) {
            attributeGroups = JRSResourceHelper.getJRSFeedEntries(JRSServer, project.getAttributeGroupsUrl());
            projectContext = new ProjectContext(project.getJFSProjectContext());

            for (JRSFeedEntry attributeGroup : attributeGroups) {
                // Each attribute group is a feed itself, to get value
                jrsResponse = JRSResourceHelper.getJRSFeed(JRSServer, attributeGroup.getContentSrc());
                // A null map means the JRS read failed; the error names the group's title with
                // revision "0" and its content source.
                if (jrsResponse != null) {
                    content = (byte[]) jrsResponse.get("jrs_responseMessage");
                    // Takes the first Content-Type value with its parameters dropped:
                    // "application/xml; charset=UTF-8" splits on ";" and becomes
                    // "application/xml".
                    contentType = ((List<String>) jrsResponse.get("Content-Type")).get(0).split(";")[0];
                    // The entry's author and updated date fill both the creator and contributor
                    // headers with current "True", since each group is imported as one revision;
                    // the content type goes to postResource separately, not into this map.
                    customHeaders = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(attributeGroup.getAuthor(), functionalImport, functionalUser),
                            MigrationService.fixDate(attributeGroup.getUpdated()), MigrationService.fixAuthorEncoded(attributeGroup.getAuthor(), functionalImport, functionalUser),
                            MigrationService.fixDate(attributeGroup.getUpdated()), "True", null, null, null);
                    url = postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(COM_IBM_RDM_ATTRIBUTE_GROUPS).toString(), content, contentType, null, projectContext,
                            customHeaders);

                    if (url != null) {
                        logger.debug(new StringBuilder("Created resource ").append(url).toString());
                    } else {
                        logger.debug(new StringBuilder("Failed to create resource ").append(attributeGroup.getContentSrc()).toString());
                        status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, attributeGroup.getContentSrc()), Status.ATTRIBUTE_GROUPS);
                    }
                } else {
                    logger.error(new StringBuilder("Unable to read resource ").append(attributeGroup.getContentSrc()).toString());
                    status.addError(NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { attributeGroup.getTitle(), "0", attributeGroup.getContentSrc() }), Status.ATTRIBUTE_GROUPS);
                }
            }
            // Added once per project, even when some groups failed, and records the
            // ATTRIBUTE_GROUPS code again.
            status.addResult(NLS.bind(ServerMessages.Migration_Attributes_Created, project.getTitle()), Status.ATTRIBUTE_GROUPS);
        }

    }

    /**
     * For each project, queries JRS for the team's resources whose URI matches
     * .../rdm/resources/rrc*, replays each one through processResourceHistory and tracks the
     * highest rrc number seen across all projects. After the loop, import headers are set on the
     * shared request and that number is passed to the UID service. resourceMap is filled for
     * processBookmarks and processComments, and recentArtifacts for the thread.
     */
    private void processResources(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects, Map<String, String> resourceMap, List<ArtifactRecentFeedItem> recentArtifacts) throws ParseException,
            UnsupportedEncodingException {
        Iterator<JRSTeamArea> it = projects.iterator();
        JRSTeamArea tempTeamArea = null;
        ArrayList<JRSFeedEntry> tempResources = null;
        int resourcesDone = 0;
        ProjectContext projectContext = null;
        int rrcIndex = 0;
        int currentId = 0;
        String[] currentIdStr = null;
        while (it.hasNext()) {
            tempTeamArea = it.next();
            try {
                // The team id is URI-encoded and appended last, as the value of the owning-team
                // property in the query string.
                tempResources = JRSResourceHelper.getJRSFeedEntries(
                        JRSServer,
                        new StringBuilder("/projects/rdm/query?http://www.w3.org/1999/02/22-rdf")
                                .append("-syntax-ns%23about=/jazz/resources/rdm/resources/rrc*&pageSize=100&uri:http://galbenia.net/xmlns/properties/v0.6%23owning-team=/jazz/projects/rdm/teams/")
                                .append(UriUtil.encode(tempTeamArea.getId())).toString());
                projectContext = new ProjectContext(tempTeamArea.getJFSProjectContext());
                for (JRSFeedEntry tempEntry : tempResources) {
                    // A content source such as ".../rdm/resources/rrc42" splits into two parts;
                    // "rrc42" passes the prefix test, substring(3) gives 42, and rrcIndex becomes
                    // 42 if it was lower. Sources without the rrc prefix leave rrcIndex unchanged.
                    currentIdStr = tempEntry.getContentSrc().split("/rdm/resources/");
                    if ((currentIdStr.length > 1) && (currentIdStr[1].startsWith("rrc"))) {
                        currentId = Integer.parseInt((currentIdStr[1].substring(3)));
                        if (currentId > rrcIndex) {
                            rrcIndex = currentId;
                        }
                    }
                    // The progress line reads "<project>-<remaining message>", where remaining is
                    // the entry count minus the entries already done in this project; setProgress
                    // replaces the previous progress line instead of adding another.
                    status.setProgress(new StringBuilder(String.valueOf(tempTeamArea.getTitle())).append("-").append(NLS.bind(ServerMessages.Migration_Remaining, tempResources.size() - resourcesDone)).toString());
                    // The history feed for this resource is fetched for each entry and passed in;
                    // processResourceHistory treats the last history entry as the first revision
                    // and the entry at index 0 as the current one.
                    processResourceHistory(
                            JRSServer,
                            projectContext,
                            tempEntry.getContentSrc(),
                            JRSResourceHelper.getJRSFeedEntries(JRSServer,
                                    new StringBuilder("/history/query?pageSize=100&http://www.w3.org/1999/02/22-rdf-syntax-ns%23about=").append(tempEntry.getContentSrc()).toString()), resourceMap,
                            recentArtifacts);
                    resourcesDone++;
                }
            } catch (Exception e) {
                // Any exception stops the rest of this project's resources but not the other
                // projects; the message is recorded with the RESOURCES code.
                status.addError(new StringBuilder(String.valueOf(ServerMessages.Migration_Resources_Incomplete)).append(": ").append(e.getMessage()).toString(), Status.RESOURCES);
            }
            // The counter and progress line are reset per project, and the per-project result line
            // is added even after a failure.
            resourcesDone = 0;
            status.clearProgress();
            status.addResult(NLS.bind(ServerMessages.Migration_Resources_Created, tempTeamArea.getTitle()), Status.RESOURCES);
        }

        // Both branches of fixAuthorEncoded yield the users URL of functionalUser here, paired
        // with the epoch date from fixDate(null); these headers are copied onto the shared request
        // so the UID update below runs with import headers.
        Map<String, String> headers = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(functionalUser, functionalImport, functionalUser),
                MigrationService.fixDate(null), MigrationService.fixAuthorEncoded(functionalUser, functionalImport, functionalUser), MigrationService.fixDate(null), "True",
                null, null, null);
        for (String header : headers.keySet()) {
            context.getRequest().setHeader(header, headers.get(header));
        }

        // Initialize next UID
        UIDService uidService = new UIDService(Activator.getInstance());
        try {
            // rrcIndex is still 0 when no rrc-numbered resource was seen; a UIDUpdateException is
            // logged and recorded as incomplete resources but does not stop the run.
            uidService.getAndIncrementNextNumber(RRCConstants.Service.Resources.getNamespace(), null, rrcIndex, context);
        } catch (UIDService.UIDUpdateException e) {
            logger.error(new StringBuilder("Unable to update RRC UID index: ").append(e.getMessage()).toString());
            status.addError(new StringBuilder(String.valueOf(ServerMessages.Migration_Resources_Incomplete)).append(": ").append(e.getMessage()).toString(), Status.RESOURCES);
        }
    }

    /**
     * Recreates one resource and replays its history. The list is read from the last element down:
     * index size-1 is posted as a new resource named by the JRS id, and each lower index is PUT to
     * the same storage URL, with index 0 flagged current "True". Messages number revisions as
     * revisionCount - i, so with three entries i=2 is revision 1 and i=0 is revision 3. After
     * creating it, the method fills resourceMap, posts glossary term links, or hands file content
     * to processWrapperHistory.
     */
    private void processResourceHistory(JRSHttpClient JRSServer, ProjectContext projectContext, String resourceSrc, ArrayList<JRSFeedEntry> JRSResources, Map<String, String> resourceMap,
            List<ArtifactRecentFeedItem> recentArtifacts) throws SocketTimeoutException, ProtocolException, IOException, SAXException, ParserConfigurationException, ParseException {
        // With an empty list, i is -1 and revisionCount 0, and the check below skips all work
        // without recording anything.
        int i = JRSResources.size() - 1;
        int revisionCount = i + 1;
        Map<String, Object> jrsResponse = null;
        String jfsResponse = null;
        Map<String, String> customHeaders = null;
        JRSFeedEntry tempResource = null;
        // The id is everything after "/rdm/resources/", for example "rrc42"; it names the posted
        // resource and builds storageUrl as storage URL + resources namespace + "/rrc42" and the
        // matching front-side URL.
        String id = resourceSrc.split("/rdm/resources/")[1];
        String storageUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Resources.getNamespace()).append("/").append(id).toString();
        String frontsideURL = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Resources.getName()).append("/").append(id).toString();
        String jrsUrl = JRSServer.getServerURL().toString();
        byte[] content;
        String contentType = null, contentString;
        String revId = null;

        JRSDescription describeResult = null;

        if ((JRSResources != null) && (JRSResources.size() > 0)) {

            // Revision ids are the history entry ids with their first 11 characters dropped; the
            // entry at the highest index is fetched first through getJRSResourceCleaned.
            revId = JRSResources.get(i).getId().substring(11);
            jrsResponse = JRSResourceHelper.getJRSResourceCleaned(JRSServer, resourceSrc, revId); // retrieve
                                                                                                  // the
                                                                                                  // first
                                                                                                  // revision
                                                                                                  // of
                                                                                                  // the
                                                                                                  // resource
            if ((Integer) jrsResponse.get("jrs_responseCode") == HttpStatus.SC_OK) {

                // Describe supplies the creator, contributor and archived flag; without it no
                // import headers can be built, so the whole resource is abandoned with a read
                // error.
                describeResult = JRSResourceHelper.doDescribe(JRSServer, resourceSrc, revId);
                if (describeResult == null) {
                    logger.error(new StringBuilder("Unable to create resource, describe failed. ").append(resourceSrc).toString());
                    status.addError(
                            NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(), new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }),
                            Status.RESOURCES);
                    return; // could not get the resource meta-data. Not going
                            // to be able to do anything.
                }

                contentType = ((List<String>) jrsResponse.get("Content-Type")).get(0).split(";")[0];

                // A first revision whose type is an Atom feed creates nothing and records no
                // error; every other type is posted.
                if (!contentType.equals("application/atom+xml")) {
                    tempResource = JRSResources.get(i);
                    revId = tempResource.getId().substring(11);
                    content = (byte[]) jrsResponse.get("jrs_responseMessage");
                    if (content != null && content.length > 0) {
                        // Here i == 0 means the history has a single entry, so the created
                        // resource is already the current revision ("True"); otherwise it is
                        // posted as an older revision ("False"). revId is sent as the revision
                        // header.
                        if (i == 0) {
                            customHeaders = MigrationService.buildImportHeaders(contentType, MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser),
                                    MigrationService.fixDate(tempResource.getUpdated()),
                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                    "True", revId, describeResult.getArchived(), null);

                        } else {
                            customHeaders = MigrationService.buildImportHeaders(contentType, MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser),
                                    MigrationService.fixDate(tempResource.getUpdated()),
                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                    "False", revId, describeResult.getArchived(), null);
                        }

                        // Posted to the resources namespace with the JRS id as its name;
                        // afterwards the returned Location, not the id, is used to build the
                        // resourceMap value.
                        jfsResponse = postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Resources.getNamespace()).toString(), content, contentType, id,
                                projectContext, customHeaders);

                        if (jfsResponse != null) {
                            // Only when the created revision is also the current one is it queued
                            // for the recent-feeds step, with headers rebuilt without revision or
                            // archived values.
                            if (i == 0) {
                                customHeaders = MigrationService.buildImportHeaders(contentType, MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser),
                                        MigrationService.fixDate(tempResource.getUpdated()),
                                        MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                        "True", null, null, null);
                                // The item captures the OAuth fields and the headers present on
                                // the shared context response at this moment.
                                recentArtifacts.add(new ArtifactRecentFeedItem(frontsideURL, projectContext.getOwningContextUrl(), this.consumer, this.accessToken, context.getResponse()
                                        .getAllHeaders(), customHeaders));

                            }
                            // Decrementing moves past the revision just created, so the replay
                            // loop below starts with the next entry.
                            i--;

                            // Types with the two prefixes tested here are mapped directly to their
                            // new front-side URL; all other types are treated as files whose
                            // wrapper is migrated by processWrapperHistory, which adds its own
                            // resourceMap entry.
                            if (contentType.startsWith("application/x-com.ibm") || contentType.startsWith("application/atom+xml")) {
                                // The value is the front-side URL, "/", the resources service name
                                // and the part of the Location after the resources namespace: a
                                // Location ending in namespace + "/abc" gives front + "/" + name +
                                // "/abc". The key is the JRS resourceSrc.
                                resourceMap.put(resourceSrc,
                                        new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Resources.getName())
                                                .append(jfsResponse.split(RRCConstants.Service.Resources.getNamespace())[1]).toString());

                                // For a glossary, every term listed in the glossary's terms feed
                                // gets an RDF link of type GlossaryTerms from the term's new
                                // front-side URL to this glossary's front-side URL.
                                if (contentType.startsWith(HttpContentTypes.RRCGlossary.getMimeType())) {
                                    if (jfsResponse != null) {
                                        contentString = new String(content);
                                        int indexOfTerms = contentString.indexOf("terms=");
                                        // mapId starts 7 characters after the start of "terms=",
                                        // one past its six letters, and runs up to the next
                                        // character with code 34 after that point.
                                        String mapId = contentString.substring(indexOfTerms + 7, contentString.indexOf(34, indexOfTerms + 7));
                                        // The terms feed is read from
                                        // /resources/rdm/resources/<mapId> on the JRS server.
                                        ArrayList<JRSFeedEntry> terms = JRSResourceHelper.getJRSFeedEntries(JRSServer, new StringBuilder("/resources/rdm/resources/").append(mapId).toString());
                                        String linkContent;
                                        Map<String, String> glossaryHeaders = null;
                                        for (JRSFeedEntry term : terms) {
                                            // The link template has three placeholders filled by
                                            // the replace calls below; ${LINKTYPE_URL} occurs
                                            // twice and String.replace substitutes every
                                            // occurrence.
                                            linkContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>\n<rdf:RDF\n\txmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\"\n\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n\txmlns:attr=\"${LINKTYPE_URL}#\">\n\t<rrm:Link rdf:about=\"\">\n\t\t<rrm:hasLinkType rdf:resource=\"${LINKTYPE_URL}\" />\n\t\t<rdfs:label></rdfs:label>\n\t\t<rrm:linkSource rdf:resource=\"${TERM_URL}\" />\n\t\t<rrm:linkTarget rdf:resource=\"${GLOSSARY_URL}\" />\n\t</rrm:Link>\n</rdf:RDF>";
                                            linkContent = linkContent.replace("${LINKTYPE_URL}",
                                                    new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.LinkTypes.getName()).append("/")
                                                            .append("GlossaryTerms").toString());
                                            linkContent = linkContent.replace("${GLOSSARY_URL}", frontsideURL);
                                            // The term URL is built straight from the term's JRS
                                            // path after "/resources/rdm/resources": a path ending
                                            // in "/rrc7" gives front + "/" + name + "/rrc7".
                                            // resourceMap is not consulted for it.
                                            String newTermURL = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Resources.getName())
                                                    .append(term.getContentSrc().split("/resources/rdm/resources")[1]).toString();
                                            linkContent = linkContent.replace("${TERM_URL}", newTermURL);
                                            glossaryHeaders = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(term.getAuthor(), functionalImport, functionalUser),
                                                    MigrationService.fixDate(term.getUpdated()), MigrationService.fixAuthorEncoded(term.getAuthor(), functionalImport, functionalUser),
                                                    MigrationService.fixDate(term.getUpdated()), "True", null, null, null);
                                            // The result of the link post is not checked, so a
                                            // link that cannot be created leaves no entry in
                                            // Status.
                                            postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Links.getNamespace()).toString(),
                                                    linkContent.getBytes(), HttpContentTypes.RdfXml.getMimeType(), null, projectContext, glossaryHeaders);
                                        }
                                    }
                                }
                            } else {
                                // The file's wrapper lives at the same path under
                                // /rdm/wrapperResources/; its own history feed is fetched and
                                // replayed into the wrapped-resources namespace.
                                String wrapperResourceSrc = resourceSrc.replace("/rdm/resources/", "/rdm/wrapperResources/");
                                processWrapperHistory(
                                        JRSServer,
                                        projectContext,
                                        wrapperResourceSrc,
                                        JRSResourceHelper.getJRSFeedEntries(JRSServer,
                                                new StringBuilder("/history/query?pageSize=100&http://www.w3.org/1999/02/22-rdf-syntax-ns%23about=").append(wrapperResourceSrc).toString()), resourceMap);
                            }

                            logger.debug(new StringBuilder("Created resource ").append(id).toString());

                            // Catalogue the history of the resource

                            for (; i > -1; i--) {
                                // Replays the remaining revisions from the highest remaining index
                                // down to 0; each is read, described and PUT to storageUrl as a
                                // new revision.
                                tempResource = JRSResources.get(i);
                                revId = tempResource.getId().substring(11);
                                jrsResponse = JRSResourceHelper.getJRSResourceCleaned(JRSServer, resourceSrc, revId);
                                if ((Integer) jrsResponse.get("jrs_responseCode") == HttpStatus.SC_OK) {

                                    describeResult = JRSResourceHelper.doDescribe(JRSServer, resourceSrc, revId);
                                    if (describeResult == null) {
                                        logger.error(new StringBuilder("Unable to create resource, describe failed. ").append(resourceSrc).toString());
                                        status.addError(
                                                NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(),
                                                        new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.RESOURCES);
                                        // Returning here drops all later revisions of this
                                        // resource, not just the one whose describe failed.
                                        return; // could not get the resource
                                                // meta-data. Not going to be
                                                // able to do anything.
                                    }

                                    contentType = ((List<String>) jrsResponse.get("Content-Type")).get(0).split(";")[0];

                                    content = (byte[]) jrsResponse.get("jrs_responseMessage");
                                    if (content != null && content.length > 0) {
                                        if (i == 0) {
                                            // Update headers carry no content type, creator or
                                            // created date; only the contributor, modification
                                            // date, current flag, revision and archived value
                                            // change per revision, and the type goes to
                                            // putResource directly.
                                            customHeaders = MigrationService.buildImportHeaders(null, null, null,
                                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource
                                                            .getUpdated()), "True", revId, describeResult.getArchived(), null);
                                        } else {
                                            customHeaders = MigrationService.buildImportHeaders(null, null, null,
                                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource
                                                            .getUpdated()), "False", revId, describeResult.getArchived(), null);
                                        }

                                        // A reply other than 200 gives null, which is logged and
                                        // recorded as an update error below.
                                        jfsResponse = putResource(storageUrl, content, contentType, projectContext, customHeaders);

                                        // When index 0 is reached, the final revision is queued
                                        // for the recent-feeds step with the full creator and
                                        // contributor headers.
                                        if (i == 0) {
                                            customHeaders = MigrationService.buildImportHeaders(contentType,
                                                    MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser),
                                                    MigrationService.fixDate(tempResource.getUpdated()),
                                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser),
                                                    MigrationService.fixDate(tempResource.getUpdated()), "True", null, null, null);
                                            recentArtifacts.add(new ArtifactRecentFeedItem(frontsideURL, projectContext.getOwningContextUrl(), this.consumer, this.accessToken, context.getResponse()
                                                    .getAllHeaders(), customHeaders));
                                        }

                                        // If this is a glossary map, we need to
                                        // update the links
                                        if (contentType.startsWith(HttpContentTypes.RRCGlossary.getMimeType())) {
                                            if (jfsResponse != null) {
                                                contentString = new String(content);
                                                int indexOfTerms = contentString.indexOf("terms=");
                                                String mapId = contentString.substring(indexOfTerms + 7, contentString.indexOf(34, indexOfTerms + 7));
                                                ArrayList<JRSFeedEntry> terms = JRSResourceHelper.getJRSFeedEntries(JRSServer,
                                                        new StringBuilder("/resources/rdm/resources/").append(mapId).toString());
                                                String linkContent;
                                                Map<String, String> glossaryHeaders = null;
                                                for (JRSFeedEntry term : terms) {
                                                    linkContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>\n<rdf:RDF\n\txmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\"\n\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n\txmlns:attr=\"${LINKTYPE_URL}#\">\n\t<rrm:Link rdf:about=\"\">\n\t\t<rrm:hasLinkType rdf:resource=\"${LINKTYPE_URL}\" />\n\t\t<rdfs:label></rdfs:label>\n\t\t<rrm:linkSource rdf:resource=\"${TERM_URL}\" />\n\t\t<rrm:linkTarget rdf:resource=\"${GLOSSARY_URL}\" />\n\t</rrm:Link>\n</rdf:RDF>";
                                                    linkContent = linkContent.replace("${LINKTYPE_URL}",
                                                            new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.LinkTypes.getName())
                                                                    .append("/").append("GlossaryTerms").toString());
                                                    linkContent = linkContent.replace("${GLOSSARY_URL}", frontsideURL);
                                                    String newTermURL = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
                                                            .append(RRCConstants.Service.Resources.getName()).append(term.getContentSrc().split("/resources/rdm/resources")[1])
                                                            .toString();
                                                    linkContent = linkContent.replace("${TERM_URL}", newTermURL);
                                                    glossaryHeaders = MigrationService.buildImportHeaders(null,
                                                            MigrationService.fixAuthorEncoded(term.getAuthor(), functionalImport, functionalUser), MigrationService.fixDate(term.getUpdated()),
                                                            MigrationService.fixAuthorEncoded(term.getAuthor(), functionalImport, functionalUser),
                                                            MigrationService.fixDate(term.getUpdated()), "True", null, null, null);
                                                    postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Links.getNamespace())
                                                            .toString(), linkContent.getBytes(), HttpContentTypes.RdfXml.getMimeType(), null, projectContext, glossaryHeaders);
                                                }
                                            }
                                        }

                                        // Each outcome is logged with its revision number; with
                                        // three entries, i = 1 is reported as revision 2.
                                        if (jfsResponse != null) {
                                            logger.debug(new StringBuilder("Updated resource ").append(id).append("to revision #").append(revisionCount - i).toString());
                                        } else {
                                            logger.error(new StringBuilder("Unable to update resource ").append(id).append(" to revision #").append(revisionCount - i).toString());
                                            status.addError(NLS.bind(ServerMessages.Migration_Update_Failed, id, Integer.valueOf(revisionCount - i)), Status.RESOURCES);
                                        }
                                    } else {
                                        // Empty content, ignore resource for now.
                                        logger.error(new StringBuilder("Unable to update resource ").append(id).append(" to revision #").append(revisionCount - i).append(" - Empty Content")
                                                .toString());
                                    }
                                } else {
                                    logger.error(new StringBuilder("Unable to read resource ").append(id).append(" revision #").append(revisionCount - i).append(" at ").append(jrsUrl)
                                            .append(resourceSrc).toString());
                                    status.addError(
                                            NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(),
                                                    new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.RESOURCES);
                                }

                            }

                        } else {
                            // A failed create records an error and skips all later revisions of
                            // this resource.
                            logger.error(new StringBuilder("Unable to create resource ").append(id).toString());
                            status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, id), Status.RESOURCES);
                        }
                    } else {
                        // Empty first-revision content is logged only; no Status error is added
                        // for it.
                        logger.error(new StringBuilder("Unable to create resource ").append(id).append(" - Empty Content").toString());
                    }
                }
            } else { // Resource was not able to be read, log it.
                // The first revision could not be read; it is reported with revision "0".
                logger.error(new StringBuilder("Unable to read resource ").append(id).append(" at ").append(jrsUrl).append(resourceSrc).toString());
                status.addError(NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, "0", new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.RESOURCES);
            }
        }
    }

    // Recreates a wrapper resource and then replays its remaining revisions
    private void processWrapperHistory(JRSHttpClient JRSServer, ProjectContext projectContext, String resourceSrc, ArrayList<JRSFeedEntry> JRSResources, Map<String, String> resourceMap)
            throws SocketTimeoutException, ProtocolException, IOException, ParseException, SAXException, ParserConfigurationException {
        // Same replay scheme as processResourceHistory, for the wrapper at resourceSrc: the last
        // history entry is posted as a new wrapper named by the id after "/wrapperResources/", and
        // later entries are PUT to url. Each revision's body is parsed into a JRSWrapperResource
        // and regenerated as XML before it is sent.
        if ((JRSResources != null) && (JRSResources.size() > 0)) {
            int i = JRSResources.size() - 1;
            int revisionCount = i + 1;
            Map<String, Object> jrsResponse = null;
            String jfsResponse = null;
            String contentType = null;

            // For ".../rdm/wrapperResources/abc", url is storage URL + wrapped-resources namespace
            // + "/abc", and the same "abc" becomes the id below.
            String url = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.WrappedResources.getNamespace()).append("/")
                    .append(resourceSrc.split("wrapperResources/")[1]).toString();
            Map<String, String> customHeaders = null;
            JRSFeedEntry tempResource = JRSResources.get(i);
            String revId = null;
            JRSWrapperResource tempWrapper = null;

            JRSDescription describeResult = null;

            String id = resourceSrc.split("/wrapperResources/")[1];

            String jrsUrl = JRSServer.getServerURL().toString();

            // The list is known to be non-empty here, so the else branch is reached only if its
            // last entry is null.
            if (tempResource != null) {
                revId = tempResource.getId().substring(11);
                // Wrappers are read with getJRSResourceRevision rather than the cleaned read used
                // for resources.
                jrsResponse = JRSResourceHelper.getJRSResourceRevision(JRSServer, resourceSrc, revId);

                if ((Integer) jrsResponse.get("jrs_responseCode") == HttpStatus.SC_OK) {

                    describeResult = JRSResourceHelper.doDescribe(JRSServer, resourceSrc, revId);
                    if (describeResult == null) {
                        logger.error(new StringBuilder("Unable to create resource wrapper, describe failed. ").append(resourceSrc).toString());
                        status.addError(
                                NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(), new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }),
                                Status.RESOURCES);
                        return; // could not get the resource meta-data. Not
                                // going to be able to do anything.
                    }

                    byte[] content = (byte[]) jrsResponse.get("jrs_responseMessage");

                    // Empty first-revision content is only logged at the end of this branch; no
                    // Status error is added.
                    if (content.length > 0) {
                        tempWrapper = MigrationXmlHelper.parseWrapper(new String(content));
                        // A wrapper without a reference is given "../<resources service
                        // name>/<id>", a relative path to the resources service using the same id.
                        if (tempWrapper.getReference() == null) {
                            tempWrapper.setReference(new StringBuilder("../").append(RRCConstants.Service.Resources.getName()).append("/").append(id).toString());
                        }

                        tempResource = JRSResources.get(i);
                        revId = tempResource.getId().substring(11);
                        if (i == 0) {
                            // contentType is still null here, so no Content-Type header is built;
                            // the wrapper type string is passed to postResource and putResource
                            // directly.
                            customHeaders = MigrationService.buildImportHeaders(contentType,
                                    MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser),
                                    MigrationService.fixDate(tempResource.getUpdated()),
                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                    "True", revId, describeResult.getArchived(), null);
                        } else {
                            customHeaders = MigrationService.buildImportHeaders(contentType,
                                    MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser),
                                    MigrationService.fixDate(tempResource.getUpdated()),
                                    MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                    "False", revId, describeResult.getArchived(), null);
                        }
                        // The wrapper is posted with the id as its name and the fixed reference
                        // type string as its content type.
                        jfsResponse = postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.WrappedResources.getNamespace()).toString(),
                                MigrationXmlHelper.generateWrapperXML(tempWrapper).getBytes(), "x-com.ibm.rdm.reference/rdf+xml", id, projectContext, customHeaders);
                        if (jfsResponse != null) {
                            i--;
                            // Keyed by the JRS resource path, with wrapperResources replaced by
                            // resources, and mapped to the new wrapper's front-side URL built from
                            // the Location after the wrapped-resources namespace.
                            resourceMap.put(resourceSrc.replace("wrapperResources", "resources"),
                                    new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.WrappedResources.getName())
                                            .append(jfsResponse.split(RRCConstants.Service.WrappedResources.getNamespace())[1]).toString());
                            logger.debug(new StringBuilder("Created wrapper-resource ").append(id).toString());
                            for (; i > -1; i--) {
                                tempResource = JRSResources.get(i);
                                revId = tempResource.getId().substring(11);

                                jrsResponse = JRSResourceHelper.getJRSResourceRevision(JRSServer, resourceSrc, JRSResources.get(i).getId().substring(11));

                                if ((Integer) jrsResponse.get("jrs_responseCode") == HttpStatus.SC_OK) {

                                    describeResult = JRSResourceHelper.doDescribe(JRSServer, resourceSrc, revId);
                                    if (describeResult == null) {
                                        logger.error(new StringBuilder("Unable to create resource wrapper, describe failed. ").append(resourceSrc).toString());
                                        status.addError(
                                                NLS.bind(ServerMessages.Migration_Read_Failed,
                                                        new String[] { id, Integer.valueOf(revisionCount - i).toString(), new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }),
                                                Status.RESOURCES);
                                        // As for the first revision, a failed describe ends the
                                        // replay for this wrapper.
                                        return; // could not get the resource
                                                // meta-data. Not going to be
                                                // able to do anything.
                                    }

                                    tempWrapper = MigrationXmlHelper.parseWrapper(new String((byte[]) jrsResponse.get("jrs_responseMessage")));

                                    if (i == 0) {
                                        customHeaders = MigrationService.buildImportHeaders(contentType, null, null,
                                                MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource
                                                        .getUpdated()), "True", revId, describeResult.getArchived(), null);
                                    } else {
                                        customHeaders = MigrationService.buildImportHeaders(contentType, null, null,
                                                MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource
                                                        .getUpdated()), "False", revId, describeResult.getArchived(), null);
                                    }

                                    // Each later revision is regenerated from its parsed wrapper
                                    // and PUT to url; only a 200 reply is logged as success.
                                    jfsResponse = putResource(url, MigrationXmlHelper.generateWrapperXML(tempWrapper).getBytes(), "x-com.ibm.rdm.reference/rdf+xml", projectContext,
                                            customHeaders);

                                    if (jfsResponse != null) {
                                        logger.debug(new StringBuilder("Updated wrapper-resource ").append(id).append("to revision #").append(revisionCount - i).toString());
                                    } else {
                                        logger.error(new StringBuilder("Unable to update wrapper-resource ").append(id).append(" to revision #").append(revisionCount - i).toString());
                                        status.addError(NLS.bind(ServerMessages.Migration_Update_Failed, id, Integer.valueOf(revisionCount - i)), Status.RESOURCES);
                                    }
                                } else {
                                    logger.error(new StringBuilder("Unable to read wrapper-resource ").append(id).append(" revision #").append(revisionCount - i).append(" at ").append(jrsUrl)
                                            .append(resourceSrc).toString());
                                    status.addError(
                                            NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(),
                                                    new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.RESOURCES);
                                }
                            }
                        } else {
                            logger.error(new StringBuilder("Unable to create wrapper-resource ").append(id).toString());
                            status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, id), Status.RESOURCES);
                        }
                    } else {
                        logger.error(new StringBuilder("Unable to create wrapper-resource ").append(id).append(" - Content Empty").toString());
                    }
                }
            } else {
                logger.error(new StringBuilder("Unable to read wrapper-resource ").append(id).append(" at ").append(jrsUrl).append(resourceSrc).toString());
                status.addError(NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, "0", new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.RESOURCES);
            }
        }
    }

    /**
     * For each project, queries JRS for the team's comments, sorts them by title and replays each
     * one through processCommentHistory. commentMap is new for each project, so only the same
     * project's comments are known when comment XML is generated, while resourceMap from
     * processResources supplies the new resource URLs. The owning-context header is removed from
     * the shared request at the start of each project; processCommentHistory passes the project's
     * value in its custom headers.
     */
    private void processComments(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects, Map<String, String> resourceMap) {
        Iterator<JRSTeamArea> it = projects.iterator();
        JRSTeamArea tempTeamArea = null;
        ArrayList<JRSFeedEntry> tempResources = null;
        ProjectContext projectContext = null;
        Map<String, String> commentMap = null;
        int resourcesDone = 0;

        while (it.hasNext()) {
            context.getRequest().removeHeaders("net.galbenia.jfs.owning-context");
            tempTeamArea = it.next();
            commentMap = new HashMap<String, String>();
            try {
                tempResources = JRSResourceHelper
                        .getJRSFeedEntries(
                                JRSServer,
                                new StringBuilder(
                                        "/projects/rdm/query?http://galbenia.net/xmlns/properties/v0.6%23resource-collection=/jazz/resources/rdm/comments/*&pageSize=100&uri:http://galbenia.net/xmlns/properties/v0.6%23owning-team=/jazz/projects/rdm/teams/")
                                        .append(UriUtil.encode(tempTeamArea.getId())).toString());
                // Sorted with JRSFeedEntry.TitleComparitor, so comments are created in title order
                // and commentMap already holds earlier comments when later ones are generated.
                Collections.sort(tempResources, JRSFeedEntry.TitleComparitor);
                projectContext = new ProjectContext(tempTeamArea.getJFSProjectContext());
                for (JRSFeedEntry tempEntry : tempResources) {
                    // The progress line counts down the comments left in this project; unlike
                    // resources, it has no project title prefix.
                    status.setProgress(NLS.bind(ServerMessages.Migration_Remaining, tempResources.size() - resourcesDone));

                    processCommentHistory(
                            JRSServer,
                            projectContext,
                            tempEntry.getContentSrc(),
                            JRSResourceHelper.getJRSFeedEntries(JRSServer,
                                    new StringBuilder("/history/query?pageSize=100&http://www.w3.org/1999/02/22-rdf-syntax-ns%23about=").append(tempEntry.getContentSrc()).toString()), commentMap,
                            resourceMap);
                    resourcesDone++;
                }
            } catch (Exception e) {
                // Any exception ends this project's comments; the message is recorded under
                // COMMENTS and the next project is processed.
                status.addError(new StringBuilder(String.valueOf(ServerMessages.Migration_Comments_Incomplete)).append(": ").append(e.getMessage()).toString(), Status.COMMENTS);
            }

            status.clearProgress();
            resourcesDone = 0;
            status.addResult(NLS.bind(ServerMessages.Migration_Comments_Created, tempTeamArea.getTitle()), Status.COMMENTS);
        }
    }

    /**
     * Recreates one comment through the front-side comments service, then PUTs each later revision
     * to the Location it returned. As for resources, the last list element is created, lower
     * indexes are updates and index 0 is current. Each revision's feed body becomes a CommentEntry
     * through MigrationXmlHelper with resourceMap, then gets the comment number, the history
     * entry's updated date and an author built from the describe creator.
     */
    private void processCommentHistory(JRSHttpClient JRSServer, ProjectContext projectContext, String resourceSrc, ArrayList<JRSFeedEntry> JRSResources, Map<String, String> commentMap,
            Map<String, String> resourceMap) throws SocketTimeoutException, ProtocolException, IOException, SAXException, ParserConfigurationException, ParseException {
        int i = JRSResources.size() - 1;
        int revisionCount = i + 1;
        Map<String, Object> jrsResponse = null;
        int rc = 0;
        // The list must be non-empty: get(size - 1) runs before any check on it.
        JRSFeedEntry tempResource = JRSResources.get(i);
        String revId = null;
        Map<String, String> customHeaders = null;
        // For a resourceSrc ending "/rdm/comments/t1/7", id is "t1/7", and the comment number set
        // below is id.split("/")[1], which is 7.
        String id = resourceSrc.split("/rdm/comments/")[1];
        String jrsUrl = JRSServer.getServerURL().toString();

        Author tempAuthor = null;
        CommentEntry tempEntry = null;
        JRSDescription describeResult = null;

        revId = tempResource.getId().substring(11);
        jrsResponse = JRSResourceHelper.getJRSResourceRevision(JRSServer, resourceSrc, revId);
        if ((Integer) jrsResponse.get("jrs_responseCode") == HttpStatus.SC_OK) {

            describeResult = JRSResourceHelper.doDescribe(JRSServer, resourceSrc, revId);
            if (describeResult == null) {
                logger.error(new StringBuilder("Unable to create comment, describe failed. ").append(resourceSrc).toString());
                status.addError(NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(), new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }),
                        Status.COMMENTS);
                return; // could not get the resource meta-data. Not going to be
                        // able to do anything.
            }

            tempEntry = MigrationXmlHelper.getCommentFromFeed(new String((byte[]) jrsResponse.get("jrs_responseMessage")), resourceMap);
            tempAuthor = new Author();
            tempAuthor.setName(MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser));
            tempEntry.getContent().getComment().setCommentNumber(new Integer(id.split("/")[1]));
            tempEntry.setUpdated(tempResource.getUpdated());
            tempEntry.setAuthor(tempAuthor);

            // requestParams lists every resource the comment belongs to, each URL-encoded and
            // comma-separated: URIs a and b give "?resourceURI=" + enc(a) + "," + enc(b) once the
            // trailing comma is cut.
            String requestParams = "?resourceURI=";

            // A comment with no resource URIs is not created; it is only logged as having no
            // resource, without a Status error.
            if ((tempEntry.getContent().getComment().getResourceUri() != null) && (tempEntry.getContent().getComment().getResourceUri().size() > 0)) {
                for (Iterator<String> it = tempEntry.getContent().getComment().getResourceUri().iterator(); it.hasNext();) {
                    requestParams += URLEncoder.encode(it.next(), "UTF-8") + ",";
                }
                // Without functional import, each non-empty directed-to entry is rewritten to a
                // users URL by fixAuthor; with it, a non-empty list collapses to just the
                // functional user.
                if (!functionalImport) {
                    List<String> directedTo = tempEntry.getContent().getComment().getDirectedTo();
                    for (int j = 0; j < directedTo.size(); j++) {
                        if (directedTo.get(j) != null && !directedTo.get(j).equals("")) {
                            directedTo.set(j, MigrationService.fixAuthor(directedTo.get(j), functionalImport, functionalUser));
                        }
                    }

                } else {
                    List<String> directedTo = tempEntry.getContent().getComment().getDirectedTo();
                    if (directedTo != null && directedTo.size() > 0) {
                        directedTo.clear();
                        directedTo.add(MigrationService.fixAuthor(functionalUser, functionalImport, functionalUser));
                    }
                }
                requestParams = requestParams.substring(0, requestParams.length() - 1);// pull
                                                                                       // the
                                                                                       // last
                                                                                       // comma

                if (i == 0) {
                    // Headers carry the comment type, the archived flag and the project's
                    // owning-context URL; no revision header is sent for comments.
                    customHeaders = MigrationService.buildImportHeaders("application/x-com.ibm.rdm.comment+xml",
                            MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                            MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                            "True", null, describeResult.getArchived(), projectContext.getOwningContextUrl());

                } else {
                    customHeaders = MigrationService.buildImportHeaders("application/x-com.ibm.rdm.comment+xml",
                            MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                            MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                            "False", null, describeResult.getArchived(), projectContext.getOwningContextUrl());
                }
                // Comments go through the execution context's HTTP client with the shared request,
                // and are posted to the front-side comments service rather than to storage.
                IHttpClientWrapperService httpClient = this.context.getService(IHttpClientWrapperService.class);
                HttpResponse jfsResponse = null;
                String commentLoc = null;
                try {
                    jfsResponse = httpClient.postResource(new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Comments.getName()).append("/")
                            .append(requestParams).toString(), MigrationXmlHelper.generateCommentXML(tempEntry, commentMap), "application/x-com.ibm.rdm.comment+xml", null, this.context.getRequest(),
                            customHeaders);
                    // Any exception, including a reply without a Location header, is reported as a
                    // failed create and ends this comment.
                    rc = jfsResponse.getStatusLine().getStatusCode();
                    commentLoc = jfsResponse.getFirstHeader("Location").getValue();
                    // commentMap records the JRS comment path against its new location for the
                    // generateCommentXML calls that follow in this project.
                    commentMap.put(resourceSrc, commentLoc);
                } catch (Exception e) {
                    logger.error(new StringBuilder("Unable to create comment ").append(id).toString());
                    status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, id), Status.COMMENTS);
                    return;
                } finally {
                    if (jfsResponse != null) {
                        try {
                            httpClient.finalizeResponse(jfsResponse);
                        } catch (Exception e) {
                            logger.error(new StringBuilder("Unable to create comment ").append(e.getMessage()).toString());
                        }
                    }
                }

                // Only a 201 counts as created; any other code records a create error and ends
                // this comment.
                if (rc == HttpStatus.SC_CREATED) {
                    i--; // skip the post comment revision
                    logger.debug(new StringBuilder("Created comment ").append(id).toString());
                    for (; i > -1; i--) {
                        tempResource = JRSResources.get(i);
                        revId = tempResource.getId().substring(11);
                        jrsResponse = JRSResourceHelper.getJRSResourceRevision(JRSServer, resourceSrc, revId);

                        if ((Integer) jrsResponse.get("jrs_responseCode") == HttpStatus.SC_OK) {
                            describeResult = JRSResourceHelper.doDescribe(JRSServer, resourceSrc, revId);
                            if (describeResult == null) {
                                logger.error(new StringBuilder("Unable to create comment, describe failed. ").append(resourceSrc).toString());
                                status.addError(
                                        NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(),
                                                new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.COMMENTS);
                                return; // could not get the resource meta-data.
                                        // Not going to be able to do anything.
                            }

                            tempEntry = MigrationXmlHelper.getCommentFromFeed(new String((byte[]) jrsResponse.get("jrs_responseMessage")), resourceMap);
                            tempAuthor = new Author();
                            tempAuthor.setName(MigrationService.fixAuthorEncoded(describeResult.getCreator(), functionalImport, functionalUser));
                            tempEntry.getContent().getComment().setCommentNumber(new Integer(id.split("/")[1]));
                            tempEntry.setUpdated(tempResource.getUpdated());
                            tempEntry.setAuthor(tempAuthor);
                            if (!functionalImport) {
                                List<String> directedTo = tempEntry.getContent().getComment().getDirectedTo();
                                for (int j = 0; j < directedTo.size(); j++) {
                                    if (directedTo.get(j) != null && !directedTo.get(j).equals("")) {
                                        directedTo.set(j, MigrationService.fixAuthorEncoded(directedTo.get(j), functionalImport, functionalUser));
                                    }
                                }
                            } else {
                                List<String> directedTo = tempEntry.getContent().getComment().getDirectedTo();
                                if (directedTo != null && directedTo.size() > 0) {
                                    directedTo.clear();
                                    directedTo.add(MigrationService.fixAuthorEncoded(functionalUser, functionalImport, functionalUser));
                                }
                            }

                            if (i == 0) {
                                customHeaders = MigrationService.buildImportHeaders("application/x-com.ibm.rdm.comment+xml", null, null,
                                        MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                        "True", null, describeResult.getArchived(), projectContext.getOwningContextUrl());
                            } else {
                                customHeaders = MigrationService.buildImportHeaders("application/x-com.ibm.rdm.comment+xml", null, null,
                                        MigrationService.fixAuthorEncoded(describeResult.getContributor(), functionalImport, functionalUser), MigrationService.fixDate(tempResource.getUpdated()),
                                        "False", null, describeResult.getArchived(), projectContext.getOwningContextUrl());
                            }
                            try {
                                // Each update is PUT to commentLoc with "*" as the match value;
                                // only a 200 reply is logged as success.
                                jfsResponse = httpClient.putResource(commentLoc, MigrationXmlHelper.generateCommentXML(tempEntry, commentMap), "application/x-com.ibm.rdm.comment+xml",
                                        "*", this.context.getRequest(), customHeaders);
                                rc = jfsResponse.getStatusLine().getStatusCode();

                            } catch (Exception e) {
                                logger.error(new StringBuilder("Unable to update comment ").append(id).append(" to revision #").append(revisionCount - i).toString());
                                status.addError(NLS.bind(ServerMessages.Migration_Update_Failed, id, Integer.valueOf(revisionCount - i)), Status.COMMENTS);
                            } finally {
                                if (jfsResponse != null) {
                                    try {
                                        httpClient.finalizeResponse(jfsResponse);
                                    } catch (Exception e) {
                                        logger.error(new StringBuilder("Unable to create comment ").append(e.getMessage()).toString());
                                    }
                                }
                            }
                            if (rc == HttpStatus.SC_OK) {
                                logger.debug(new StringBuilder("Updated comment ").append(id).append("to revision #").append(revisionCount - i).toString());
                            } else {
                                logger.error(new StringBuilder("Unable to update comment ").append(id).append(" to revision #").append(revisionCount - i).toString());
                                status.addError(NLS.bind(ServerMessages.Migration_Update_Failed, id, Integer.valueOf(revisionCount - i)), Status.COMMENTS);
                            }
                        } else { // Resource was not able to be read, log it.
                            logger.error(new StringBuilder("Unable to read comment ").append(id).append(" revision #").append(revisionCount - i).append(" at ").append(jrsUrl)
                                    .append(resourceSrc).toString());
                            status.addError(
                                    NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, Integer.valueOf(revisionCount - i).toString(),
                                            new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.COMMENTS);
                        }
                    }
                } else {
                    logger.error(new StringBuilder("Unable to create comment ").append(id).toString());
                    status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, id), Status.COMMENTS);
                    return;
                }
            } else {
                logger.error(new StringBuilder("Unable to create comment ").append(id).append(" - Resource does not exist.").toString());
            }

        } else { // Resource was not able to be read, log it.
            logger.error(new StringBuilder("Unable to read comment ").append(id).append(" at ").append(jrsUrl).append(resourceSrc).toString());
            status.addError(NLS.bind(ServerMessages.Migration_Read_Failed, new String[] { id, "0", new StringBuilder(String.valueOf(jrsUrl)).append(resourceSrc).toString() }), Status.COMMENTS);
        }
    }

    /**
     * Creates a JFS project area for each JRS team area, assigns its roles, and stores the new
     * project context URL and root folder on the JRSTeamArea that later steps read. Returns -1 as
     * soon as a team's author is not a known user (HEAD reply not 200), and run() then stops the
     * whole migration; otherwise it returns 0 even when some projects failed, those being recorded
     * as errors.
     */
    private int processTeamAreas(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects) throws Exception {
        JRSTeamArea tempProject;
        Map<String, String> customHeaders = null;
        JFSProjectAreaResource tempJFSProjectAreaResource;
        String roles;
        String tempRootFolder;
        byte[] content;

        for (int i = 0; i < projects.size(); i++) {
            // Any owning-context header left on the shared request by earlier calls is removed
            // before this project's requests.
            context.getRequest().removeHeaders("net.galbenia.jfs.owning-context");
            tempProject = projects.get(i);

            // If user does not exist, don't create project
            IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
            // Checks that the author's users URL answers 200; with functional import the checked
            // URL is always the functional user's.
            HttpResponse userHead = httpClient.headResource(MigrationService.fixAuthorEncoded(tempProject.getAuthor(), functionalImport, functionalUser), this.context.getRequest());
            try {
                if (userHead.getStatusLine().getStatusCode() != 200) {
                    // Recorded under LAST_TASK, so once this error appears, polls report
                    // remainingTasks 0.
                    status.addError(
                            new StringBuilder(String.valueOf(NLS.bind(ServerMessages.Migration_Create_Failed, tempProject.getTitle()))).append(": ").append(userHead.getStatusLine()).append(" ")
                                    .append(MigrationService.fixAuthorEncoded(tempProject.getAuthor(), functionalImport, functionalUser)).toString(), Status.LAST_TASK);
                    return -1;
                }
            } finally {
                httpClient.finalizeResponse(userHead);
            }

            customHeaders = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(tempProject.getAuthor(), functionalImport, functionalUser),
                    MigrationService.fixDate(tempProject.getUpdated()),
                    MigrationService.fixAuthorEncoded(tempProject.getAuthor(), functionalImport, functionalUser),
                    MigrationService.fixDate(tempProject.getUpdated()), "True", null, null, null);
            // The project area id is the JRS team id, and the import headers make its creator and
            // dates follow the JRS team area.
            tempJFSProjectAreaResource = context.getService(IProjectAreaService.class).createAndInitializeProjectArea(tempProject.getId(), "", "", this.context, customHeaders);

            if (tempJFSProjectAreaResource != null) {
                // Functional import drops every JRS role assignment, so the functional user added
                // below ends up as the only member.
                if (functionalImport) {
                    tempProject.getRoleAssignments().clear();
                }
                ArrayList<String> tempAssignments = new ArrayList<String>();
                tempAssignments.add("Administrator");
                // The current user is always added as Administrator, replacing any assignment list
                // already stored under that key.
                tempProject.getRoleAssignments().put(functionalUser, tempAssignments);
                // The role XML maps each user to role names, using the new project area's process
                // roles and the users service URL.
                roles = MigrationXmlHelper.generateRoleAssignmentsXML(tempProject.getRoleAssignments(),
                        context.getService(IProjectAreaService.class).getProcessRoles(this.context, tempJFSProjectAreaResource),
                        Config.getInstance().getJFSServiceFor("jfs:users"));

                HttpResponse jfsResponse = null;
                try {
                    jfsResponse = context.getService(IProjectAreaService.class).createProjectRoleAssignments(this.context, tempJFSProjectAreaResource.getMembersUrl(), roles,
                            customHeaders);

                    // Only a 201 on the role assignments marks the project as migrated; without
                    // it, the project's JFS context and root folder stay unset.
                    if ((jfsResponse != null) && (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)) {
                        tempProject.setJFSProjectContext(tempJFSProjectAreaResource.getUrl());
                        // The root folder is read from the Location header on the shared context
                        // response, not from jfsResponse, and is null when that header is absent.
                        tempRootFolder = ((this.context.getResponse().getFirstHeader("Location") != null) ? this.context.getResponse().getFirstHeader("Location").getValue() : null);
                        tempProject.setJFSRootFolder(tempRootFolder);
                        projects.set(i, tempProject);

                        // Copy over the ReqPro connection information,
                        // if it exists
                        content = (byte[]) JRSResourceHelper.getJRSResourceRevision(JRSServer, tempProject.getReqproConnectionUrl(), null).get("jrs_responseMessage");
                        // Connection settings are copied only when the JRS read returns a body;
                        // the import headers are added to the shared request just for this call.
                        if (content != null) {
                            for (String key : customHeaders.keySet()) {
                                context.getRequest().addHeader(new BasicHeader(key, customHeaders.get(key)));
                            }
                            // Save connection settings
                            jfsResponse = ProjectResourceServiceUtil.createAndRegisterProjectResource("requisitepro", "", tempProject.getJFSProjectContext(), content, content.length,
                                    HttpContentTypes.ApplicationXml.getMimeType(), context);
                            try {
                                if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                                    logger.debug("Created ReqPro connection information");

                                } else {
                                    logger.error("FAILED creating ReqPro connection information");
                                }
                            } finally {
                                httpClient.finalizeResponse(jfsResponse);
                            }

                            // Headers are removed by name, so any header of the same name already
                            // on the request is removed along with them.
                            for (String key : customHeaders.keySet()) {
                                context.getRequest().removeHeaders(key);
                            }
                        }
                        // The success result carries the PROJECT_AREAS code; failures below record
                        // the same code as errors.
                        status.addResult(NLS.bind(ServerMessages.Migration_Projects_Created, tempProject.getTitle()), Status.PROJECT_AREAS);

                    } else {
                        status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, tempProject.getTitle()), Status.PROJECT_AREAS);
                    }
                } finally {
                    httpClient.finalizeResponse(jfsResponse);
                }
            } else {
                status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, tempProject.getTitle()), Status.PROJECT_AREAS);
            }
        }
        return 0;
    }

    /**
     * Recreates each project's JRS bookmarks with BookmarkUtil, translating JRS URLs through maps
     * from earlier steps: the bookmarked resource through resourceMap, the parent folder through
     * folderMap and each navigation tag through tagMap. Bookmarks whose resource is not in
     * resourceMap are skipped with a log entry only. It runs after processFoldersAndTags and
     * processResources so that the three maps are filled.
     */
    private void processBookmarks(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects, Map<String, Parent> folderMap, Map<String, String> resourceMap, Map<String, String> tagMap) {
        Iterator<JRSTeamArea> it = projects.iterator();
        JRSTeamArea tempProject = null;
        ArrayList<JRSFeedEntry> tempBookmarks = null;
        Parent tempFolder = null;
        ProjectContext projectContext = null;
        String resourceUrl = null;
        Map<String, String> customHeaders = null;
        int resourcesDone = 0;

        while (it.hasNext()) {
            context.getRequest().removeHeaders("net.galbenia.jfs.owning-context");

            tempProject = it.next();
            try {
                // Bookmarks come from the project's bookmarks feed URL with "?pageSize=100"
                // appended.
                tempBookmarks = JRSResourceHelper.getJRSFeedEntries(JRSServer, new StringBuilder(String.valueOf(tempProject.getBookmarksUrl())).append("?pageSize=100").toString());
                projectContext = new ProjectContext(tempProject.getJFSProjectContext());

                for (JRSFeedEntry bookmark : tempBookmarks) {
                    status.setProgress(new StringBuilder(String.valueOf(tempProject.getTitle())).append("-").append(NLS.bind(ServerMessages.Migration_Remaining, tempBookmarks.size() - resourcesDone)).toString());
                    // Key is the resource link replaced with the frontside link
                    resourceUrl = resourceMap.get(bookmark.getAbout());
                    if (resourceUrl != null) {

                        // For migrated wrapper resources,
                        // point at the /resources/ url
                        if (resourceUrl.contains("wrapper-resource")) {
                            resourceUrl = resourceUrl.replace("wrapper-resources", "resources");
                        }

                        // Key is the folder link
                        tempFolder = folderMap.get(bookmark.getParent());
                        if (tempFolder == null) {
                            // No parent folder found means the parent is the
                            // project
                            tempFolder = new Parent();
                            // The fallback parent is the project's root folder stored by
                            // processTeamAreas.
                            tempFolder.setResource(tempProject.getJFSRootFolder());
                        }

                        // Tags
                        List<String> tagsArrayList = bookmark.getNavigationTags();
                        String newTag;
                        String tag;
                        String[] tagArray = null;
                        // Tags are translated in place: with tags [a, b, c] and tagMap holding
                        // only a and c, a is replaced at i=0, b is removed at i=1 and size drops
                        // to 2, then c, now at index 1, is replaced, leaving two new tag URLs.
                        // Tags missing from tagMap are dropped.
                        if (tagsArrayList != null) {
                            int i = 0;
                            int size = tagsArrayList.size();
                            while (i < size) {
                                tag = tagsArrayList.get(i);
                                newTag = tagMap.get(tag);
                                if (newTag != null) {
                                    tagsArrayList.set(i, newTag);
                                    i++;
                                } else {
                                    tagsArrayList.remove(i);
                                    // If we removed it, then we need to stay on
                                    // this index and update the size
                                    size = tagsArrayList.size();
                                }
                            }

                            tagArray = new String[tagsArrayList.size()];
                            tagArray = tagsArrayList.toArray(tagArray);
                        }

                        // The bookmark's author and updated date fill both creator and contributor
                        // headers, with current "True" and type application/rdf+xml.
                        customHeaders = MigrationService.buildImportHeaders("application/rdf+xml",
                                MigrationService.fixAuthorEncoded(bookmark.getAuthor(), functionalImport, functionalUser), MigrationService.fixDate(bookmark.getUpdated()),
                                MigrationService.fixAuthorEncoded(bookmark.getAuthor(), functionalImport, functionalUser), MigrationService.fixDate(bookmark.getUpdated()),
                                "True", null, null, null);

                        // The scope string of the JRS bookmark is turned into a Scope by
                        // Scope.fromValue; both 200 and 201 count as success.
                        int rc = BookmarkUtil.createBookmark(resourceUrl, this.context, tempFolder.getResource(), Scope.fromValue(bookmark.getScope()), projectContext, customHeaders, tagArray);

                        if ((rc != HttpStatus.SC_OK) && (rc != HttpStatus.SC_CREATED)) {
                            // Report the url of the bookmark that failed
                            status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, resourceUrl), Status.BOOKMARKS);
                        }

                    } else {
                        logger.error("Unable to create resource reference - Resource was not migrated");
                    }
                    resourcesDone++;
                }
                status.clearProgress();

                resourcesDone = 0;
            } catch (Exception e) {
                // Any exception ends the current project's bookmarks; it is recorded under the
                // RESOURCES code and the progress line is cleared.
                status.addError(new StringBuilder(String.valueOf(ServerMessages.Migration_Create_Failed)).append(": ").append(e.getMessage()).toString(), Status.RESOURCES);
                status.clearProgress();
            }

        }
    }

    /**
     * Copies each project's templates: every entry in the template feed is read with
     * getJRSResourceCleaned and posted to the templates namespace with its parameter-free content
     * type and import headers. Failures are logged only and never reach Status, so polls show
     * nothing for them; an exception from a feed read propagates to run().
     */
    private void processTemplates(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects) throws SocketTimeoutException, ProtocolException, IOException, SAXException,
            ParserConfigurationException, ParseException {
        ArrayList<JRSFeedEntry> templates;
        ProjectContext projectContext;
        Map<String, String> customHeaders = null;
        String url;
        Map<String, Object> jrsResponse = null;
        byte[] content;
        String contentType;

        for (JRSTeamArea project : projects) {
            templates = JRSResourceHelper.getJRSFeedEntries(JRSServer, project.getTemplatesUrl());
            projectContext = new ProjectContext(project.getJFSProjectContext());

            for (JRSFeedEntry template : templates) {
                jrsResponse = JRSResourceHelper.getJRSResourceCleaned(JRSServer, template.getContentSrc(), null);
                if (jrsResponse != null) {
                    content = (byte[]) jrsResponse.get("jrs_responseMessage");
                    contentType = ((List<String>) jrsResponse.get("Content-Type")).get(0).split(";")[0];
                    customHeaders = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(template.getAuthor(), functionalImport, functionalUser),
                            MigrationService.fixDate(template.getUpdated()), MigrationService.fixAuthorEncoded(template.getAuthor(), functionalImport, functionalUser),
                            MigrationService.fixDate(template.getUpdated()), "True", null, null, null);
                    url = postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Templates.getNamespace()).toString(), content, contentType, null,
                            projectContext, customHeaders);

                    if (url != null) {
                        logger.debug(new StringBuilder("Created resource ").append(url).toString());
                    } else {
                        logger.debug(new StringBuilder("Failed to create resource ").append(template.getContentSrc()).toString());
                    }
                } else {
                    logger.error(new StringBuilder("Unable to read resource ").append(template.getContentSrc()).toString());
                }
            }

        }
    }

    /**
     * For each project, reads the mixed folder and tag feed, creates folders in parent-first order
     * and records each new folder in folderMap keyed by the JRS entry's self URL, then passes the
     * tags to processTags. Folders are matched by their parent URL, so the self and parent values
     * from the feed must be in the same form.
     */
    private void processFoldersAndTags(JRSHttpClient JRSServer, ArrayList<JRSTeamArea> projects, Map<String, Parent> folderMap, Map<String, String> tagMap) throws Exception {
        Iterator<JRSTeamArea> it = projects.iterator();
        JRSTeamArea tempProject;
        ArrayList<JRSFeedEntry> tempFolders;
        ProjectContext projectContext;
        JRSFeedEntry tempEntry;
        Folder tempFolder;
        Parent tempRoot;
        Parent tempParent;
        Map<String, String> customHeaders = null;

        int resourcesDone = 0;
        int arrSize;
        int i;
        int resourceCount = 0;

        while (it.hasNext()) {
            context.getRequest().removeHeaders("net.galbenia.jfs.owning-context");

            tempProject = it.next();

            tempFolders = JRSResourceHelper.getJRSFeedEntries(JRSServer, new StringBuilder(String.valueOf(tempProject.getTagListUrl())).append("?pageSize=100").toString());

            // resourceCount holds the original entry count, since the list shrinks as entries are
            // handled; the progress line uses it.
            resourceCount = tempFolders.size();
            projectContext = new ProjectContext(tempProject.getJFSProjectContext());
            tempRoot = new Parent();
            tempRoot.setResource(tempProject.getJFSRootFolder());
            i = 0;

            arrSize = tempFolders.size();
            List<JRSFeedEntry> tagList = new ArrayList<JRSFeedEntry>();
            boolean progressed = false;

            // Tags and folders come in one mixed list. Folders can only be created after their
            // parent folder exists, so the list is cycled until it is empty, or until a full pass
            // removes nothing; the folders left then are reported as failed. An entry is removed
            // only once it has been handled: a tag is set aside, and a folder is posted (success
            // or failure). A folder whose parent is not yet in folderMap is skipped with i++ and
            // tried again on a later pass.
            while (arrSize > 0) {
                status.setProgress(new StringBuilder(String.valueOf(tempProject.getTitle())).append("-").append(NLS.bind(ServerMessages.Migration_Remaining, resourceCount - resourcesDone)).toString());
                // With entries [A, a folder under B; B, a top-level folder; T, a tag]: A waits and
                // i becomes 1, B is created and removed, T is set aside, then i equals the new
                // size 1, so the pass restarts with progressed reset, and A now finds B in
                // folderMap.
                if (i == arrSize) {
                    if (!progressed) {
                        for (JRSFeedEntry unplaced : tempFolders) {
                            status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, unplaced.getTitle()), Status.FOLDERS);
                        }
                        break;
                    }
                    progressed = false;
                    i = 0;
                }
                tempEntry = tempFolders.get(i);
                if ((tempEntry.getCategoryTerm() == null) || (!tempEntry.getCategoryTerm().equals("folder"))) {
                    // Not a folder, collect it as a tag
                    resourcesDone++;
                    tagList.add(tempFolders.get(i));
                    tempFolders.remove(i);
                    progressed = true;
                    arrSize = tempFolders.size();
                } else {
                    tempFolder = new Folder();
                    // A folder with an empty or missing parent goes under the project root; one
                    // whose parent is not yet in folderMap keeps a null parent and waits for a
                    // later pass.
                    if ((tempEntry.getParent() != null) && (!tempEntry.getParent().equals(""))) {
                        if (folderMap.get(tempEntry.getParent()) != null) {
                            tempFolder.setParent(folderMap.get(tempEntry.getParent()));
                        }
                    } else {
                        tempFolder.setParent(tempRoot);
                    }

                    if (tempFolder.getParent() != null) {
                        tempFolder.setTitle(tempEntry.getTitle());

                        // The outcome of doPostFolder is read back from the shared context
                        // response passed to it: its status code and Location header.
                        HttpResponse folderResponse = this.context.getResponse();
                        customHeaders = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(tempEntry.getAuthor(), functionalImport, functionalUser),
                                MigrationService.fixDate(tempEntry.getUpdated()), MigrationService.fixAuthorEncoded(tempEntry.getAuthor(), functionalImport, functionalUser),
                                MigrationService.fixDate(tempEntry.getUpdated()), "True", null, null, null);
                        context.getService(IFolderHelper.class).doPostFolder(new ByteArrayInputStream(FolderUtil.serializeFolder(tempFolder).getBytes("UTF-8")), folderResponse, this.context,
                                projectContext, customHeaders);

                        // Both 200 and 201 count as created; the new folder's Location becomes the
                        // Parent that child folders will use.
                        if ((folderResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) || (folderResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)) {
                            tempParent = new Parent();
                            tempParent.setResource(folderResponse.getFirstHeader("Location").getValue());
                            folderMap.put(tempEntry.getSelf(), tempParent);

                        } else {
                            status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, tempEntry.getTitle()), Status.FOLDERS);

                        }

                        // Failed folders are removed too, so children of a failed folder never
                        // find a parent and are reported as failed once a full pass removes
                        // nothing.
                        tempFolders.remove(i);
                        arrSize = tempFolders.size();
                        resourcesDone++;
                        progressed = true;
                    } else {
                        i++;
                    }
                }

            }
            // The folders result is added even when some folders failed; the tags step runs only
            // when the feed held at least one tag.
            resourcesDone = 0;
            status.clearProgress();
            status.addResult(NLS.bind(ServerMessages.Migration_Folders_Created, tempProject.getTitle()), Status.FOLDERS);

            if (tagList.size() > 0) {
                processTags(JRSServer, projectContext, tagList, tagMap);
                status.clearProgress();
                status.addResult(NLS.bind(ServerMessages.Migration_Tags_Created, tempProject.getTitle()), Status.TAGS);
            }
        }
    }

    /**
     * Posts one Tag per JRS tag entry with its scope, title and navigation summary, and maps the
     * entry's self URL to the new Location in tagMap for processBookmarks. A reply other than 201,
     * or any exception, records a create error and moves on to the next tag; the response is
     * finalized in every case.
     */
    private void processTags(JRSHttpClient JRSServer, ProjectContext projectContext, List<JRSFeedEntry> tagList, Map<String, String> tagMap) {
        Map<String, String> customHeaders = null;
        int resourcesDone = 0;

        for (JRSFeedEntry tag : tagList) {
            Tag tagPojo = new Tag();

            tagPojo.setScope(Scope.fromValue(tag.getScope()));
            tagPojo.setTitle(tag.getTitle());
            tagPojo.setDescription(tag.getNavigationSummary());

            HttpResponse jfsResponse = null;
            try {
                status.setProgress(NLS.bind(ServerMessages.Migration_Remaining, tagList.size() - resourcesDone));
                customHeaders = MigrationService.buildImportHeaders(null, MigrationService.fixAuthorEncoded(tag.getAuthor(), functionalImport, functionalUser),
                        MigrationService.fixDate(tag.getUpdated()), MigrationService.fixAuthorEncoded(tag.getAuthor(), functionalImport, functionalUser),
                        MigrationService.fixDate(tag.getUpdated()), "True", null, null, null);

                byte[] contents;
                contents = TagUtil.serializeTag(tagPojo).getBytes("UTF-8");
                jfsResponse = TagServiceUtil.doPostTag(new ByteArrayInputStream(contents), this.context, projectContext, customHeaders);

                if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    logger.debug(new StringBuilder("Failed to create tag: ").append(tag.getTitle()).toString());
                    status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, tag.getTitle()), Status.TAGS);
                } else {
                    // The Location of the created tag is what bookmarks later receive in place of
                    // the JRS tag URL.
                    String resourceLocation = jfsResponse.getFirstHeader("Location").getValue();
                    tagMap.put(tag.getSelf(), resourceLocation);
                    logger.debug(new StringBuilder("Created tag: ").append(tag.getTitle()).toString());
                }
            } catch (UnsupportedEncodingException e) {
                logger.debug(new StringBuilder("Failed to create tag: ").append(tag.getTitle()).toString(), e);
                status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, tag.getTitle()), Status.TAGS);
                continue;
            } catch (Exception e) {
                logger.debug(new StringBuilder("Failed to create tag: ").append(tag.getTitle()).toString(), e);
                status.addError(NLS.bind(ServerMessages.Migration_Create_Failed, tag.getTitle()), Status.TAGS);
                continue;
            } finally {
                HttpResponseUtil.finalize(jfsResponse);
            }

            resourcesDone++;
        }
    }

    /**
     * Writes the message as a UTF-8 entity and sets the status code. The content type and length
     * headers are replaced only when the response already carries an ETag; otherwise no
     * Content-Type header is added here.
     */
    private void setResponse(HttpResponse response, String responseMessage, int statusCode, String contentType) {
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(responseMessage.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.fatal(e.getMessage());
        }
        BasicHttpEntity outEntity = new BasicHttpEntity();
        response.setEntity(outEntity);
        outEntity.setContent(input);

        // remove the etag from the incoming response
        if (response.containsHeader("ETag")) {
            response.removeHeaders("ETag");
            response.removeHeaders("Content-Length");
            Header header = new BasicHeader("Content-Length", String.valueOf(responseMessage.length()));
            response.addHeader(header);
            response.removeHeaders("Content-Type");
            header = new BasicHeader("Content-Type", contentType);
            response.addHeader(header);
        }
        response.setStatusCode(statusCode);

    }

    /**
     * Builds the import header map for one request: each non-null argument becomes one header
     * (Content-Type, the creator, created, contributor, modified, current, revision and archived
     * headers, and the owning-context header), and a null argument leaves that header out. Callers
     * pass null to omit what a revision does not change, for example updates send no creator or
     * created date.
     */
    static public Map<String, String> buildImportHeaders(String contentType, String creator, String created, String contributor, String modified, String current, String revision, String archived,
            String projectContext) {
        Map<String, String> headers = new HashMap<String, String>();

        if (contentType != null) {
            // Content
            headers.put("Content-Type", contentType);
        } else {
            headers.remove("Content-Type");
        }

        if (creator != null) {
            // Creator
            headers.put("X-Jazz-Creator", creator);
        } else {
            headers.remove("X-Jazz-Creator");
        }

        if (created != null) {
            // Create date
            headers.put("X-Jazz-Created", created);
        } else {
            headers.remove("X-Jazz-Created");
        }

        if (contributor != null) {
            // Contributor
            headers.put("X-Jazz-Contributor", contributor);
        } else {
            headers.remove("X-Jazz-Contributor");
        }

        if (modified != null) {
            // Modification date
            headers.put("X-Jazz-Modified", modified);
        } else {
            headers.remove("X-Jazz-Modified");
        }

        if (current != null) {
            // Current flag
            headers.put("X-Jazz-Current", current);
        } else {
            headers.remove("X-Jazz-Current");
        }

        if (revision != null) {
            // Revision
            headers.put("X-Jazz-Revision", revision);
        } else {
            headers.remove("X-Jazz-Revision");
        }

        if (archived != null) {
            // Upper-case the first character of the value
            archived = new StringBuilder(String.valueOf(archived.substring(0, 1).toUpperCase())).append(archived.substring(1)).toString();
            // For example "true" becomes "True" and "false" becomes "False", the same spelling
            // used for the current flag.
            headers.put("X-Jazz-Archived", archived);
        } else {
            headers.remove("X-Jazz-Archived");
        }

        if (projectContext != null) {
            headers.put("net.galbenia.jfs.owning-context", projectContext);
        } else {
            headers.remove("net.galbenia.jfs.owning-context");
        }

        return headers;
    }

    /**
     * Turns a JRS author reference into a JFS users URL with one encoding: the user part is
     * URL-decoded, re-encoded as UTF-8, and each "+" becomes "%20". Functional import ignores
     * originalAuthor and uses functionalUser; otherwise the part after "/users/" is used, the
     * whole string when there is no such part, and functionalUser when originalAuthor is null or
     * empty.
     */
    static public String fixAuthorEncoded(String originalAuthor, boolean functionalImport, String functionalUser) {
        try {
            if (functionalImport) {
                return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/")
                        .append(java.net.URLEncoder.encode(java.net.URLDecoder.decode(functionalUser, "UTF-8"), "UTF-8").replaceAll("\\+", "%20")).toString();
            } else {
                if (originalAuthor != null && originalAuthor.length() > 0) {
                    // For ".../jazz/users/first%20last" the split has two parts; "first%20last"
                    // decodes to "first last", encodes to "first+last" and ends as "first%20last",
                    // giving U + "/first%20last" where U is the jfs:users service URL.
                    String[] split = originalAuthor.split("/users/");
                    if (split.length > 1) {
                        return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/")
                                .append(java.net.URLEncoder.encode(java.net.URLDecoder.decode(split[1], "UTF-8"), "UTF-8").replaceAll("\\+", "%20")).toString();
                    } else {
                        // Possibly a cleaned authorURL already, so just return
                        // it with the users URL in front
                        return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/")
                                .append(java.net.URLEncoder.encode(java.net.URLDecoder.decode(split[0], "UTF-8"), "UTF-8").replaceAll("\\+", "%20")).toString();
                    }
                } else {
                    // Otherwise, default to just the current user
                    return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/")
                            .append(java.net.URLEncoder.encode(java.net.URLDecoder.decode(functionalUser, "UTF-8"), "UTF-8").replaceAll("\\+", "%20")).toString();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported unsupported, functionalUser is appended unchanged, whatever the
            // author was.
            return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/").append(functionalUser).toString();
        }
    }

    /**
     * Chooses the user part exactly as fixAuthorEncoded does but only decodes it, so
     * "first%20last" yields U + "/first last" with a literal space; processCommentHistory uses it
     * for the directed-to users of a comment's first revision.
     */
    static public String fixAuthor(String originalAuthor, boolean functionalImport, String functionalUser) {
        try {
            if (functionalImport) {
                return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/").append(java.net.URLDecoder.decode(functionalUser, "UTF-8")).toString();
            } else {
                if (originalAuthor != null && originalAuthor.length() > 0) {
                    String[] split = originalAuthor.split("/users/");
                    if (split.length > 1) {
                        return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/").append(java.net.URLDecoder.decode(split[1], "UTF-8")).toString();
                    } else {
                        // Possibly a cleaned authorURL already, so just return
                        // it with the users URL in front
                        return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/").append(java.net.URLDecoder.decode(split[0], "UTF-8")).toString();
                    }
                } else {
                    // Otherwise, default to just the current user
                    return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/").append(java.net.URLDecoder.decode(functionalUser, "UTF-8")).toString();
                }
            }
        } catch (UnsupportedEncodingException e) {
            return new StringBuilder(String.valueOf(Config.getInstance().getJFSServiceFor("jfs:users"))).append("/").append(functionalUser).toString();
        }
    }

    /**
     * Converts a JRS timestamp into the RFC 1123-style form used in the date headers. The last
     * colon is removed so the z pattern can read the offset: "2010-02-24T10:02:09+01:00" becomes
     * "2010-02-24T10:02:09+0100" before parsing. Null input gives the epoch in the output format,
     * and unparseable input throws ParseException to the caller.
     */
    static public String fixDate(String originalDateStr) throws ParseException {
        if (originalDateStr != null) {
            String newDate;
            Date originalDate = null;

            int lastColon = originalDateStr.lastIndexOf(':');
            originalDateStr = new StringBuilder(String.valueOf(originalDateStr.substring(0, lastColon))).append(originalDateStr.substring(lastColon + 1, originalDateStr.length())).toString();
            // Pattern is 2009-11-18T06:40:32-0800
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
            // Pattern should be Wed, 24 Feb 2010 10:02:09 GMT||UTC, or Tue, 24
            // Nov 2009 11:43:24 PST||PDT etc.
            DateFormat newFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

            originalDate = originalFormat.parse(originalDateStr);

            // Output is in RFC 1123 style, for example "Wed, 18 Nov 2009 14:40:32 GMT" when the
            // JVM zone is GMT. SimpleDateFormat uses the JVM's default zone, with English names.
            newDate = newFormat.format(originalDate);
            return newDate;
        } else {
            Date originalDate = new Date(0); // Unix epoch when no date is
                                             // known
            DateFormat newFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            return newFormat.format(originalDate);
        }
    }

    /**
     * True when the JFS server already has any project area; run() then stops with
     * Migration_Empty_Fail, so a migration only proceeds into a server without project areas.
     * Exceptions from the project area service propagate to run().
     */
    private boolean checkProjectsExist() throws Exception {
        if (context.getService(IProjectAreaService.class).getProjectAreas(this.context).size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Probes storage by POSTing a small text/xml body named "importTest" to the resources
     * namespace. A 201 means the post was accepted as an ordinary create: the test resource is
     * deleted and false is returned. Any exception, including a null response, also gives false;
     * only a completed post with another status returns true, which run() takes as import mode
     * being on.
     */
    public static boolean checkImportMode(OAuthConsumerProperties consumer, OAuthAccessToken accessToken) {
        HttpClientUtil httpClient = new HttpClientUtil(consumer, accessToken);
        String content = new String("</newresource>");
        HttpResponse response = null;

        try {
            response = httpClient.postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Resources.getNamespace()).toString(), content.getBytes("UTF-8"),
                    Long.valueOf(content.length()), "text/xml", "importTest", null);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                httpClient.deleteResource(
                        new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Resources.getNamespace()).append("/").append("importTest").toString(), "*");
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                httpClient.finalizeResponse(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Parses the indexing status XML with external general and parameter entities turned off and
     * secure processing on, then reads the backlog text under
     * jazz:IndexingProgress/jazz:queryIndexer/jazz:indexerStatus. The text is parsed as an int, so
     * a missing element yields an empty string and a NumberFormatException, which ends polling
     * through run()'s catch.
     */
    private int parseIndexingResponse(HttpResponse response) throws ParserConfigurationException, IllegalStateException,
            SAXException, IOException, XPathExpressionException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        Document doc = builder.parse(response.getEntity().getContent());

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // Only the jazz and rdf prefixes resolve; any other prefix maps to the empty namespace and
        // a null prefix throws.
        xpath.setNamespaceContext(new NamespaceContext() {
            public Iterator getPrefixes(String namespaceURI) {
                throw new UnsupportedOperationException();
            }

            public String getPrefix(String namespaceURI) {
                throw new UnsupportedOperationException();
            }

            public String getNamespaceURI(String prefix) {
                if (prefix == null) {
                    throw new NullPointerException("Null prefix");
                } else if ("jazz".equals(prefix)) {
                    return "http://galbenia.net/xmlns/foundation/1.0/";
                } else if ("rdf".equals(prefix)) {
                    return "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
                }
                return "";
            }
        });
        XPathExpression expr = xpath.compile("//jazz:IndexingProgress/jazz:queryIndexer/jazz:indexerStatus/jazz:backlog/text()");
        Object result = expr.evaluate(doc, XPathConstants.STRING);
        return Integer.parseInt((String) result);
    }

    /**
     * Runs the whole migration off the request thread and reports only through the outer status
     * field. It keeps the request for its parameters plus the JRS URL and credentials; the
     * context, token, consumer, functional-import settings and status are read from the enclosing
     * service as each step runs.
     */
    class MigrationThread extends Thread {
        private HttpRequest request;
        private String jrsURL;
        private String username = null;
        private String password = null;

        public MigrationThread(HttpRequest request, HttpResponse response, String jrsURL, String username, String password) {
            this.request = request;
            this.jrsURL = jrsURL;
            this.username = username;
            this.password = password;
        }

        @Override
        public void run() {
            // Steps run in this order because each needs the last: team areas set the JFS context
            // and root folder on each project, folders and tags fill folderMap and tagMap,
            // resources fill resourceMap and recentArtifacts, bookmarks need all three maps and
            // comments need resourceMap. Setup failures return early after an error under
            // LAST_TASK; a failing import step is recorded and the next step still runs.
            logger.debug("Enter Method: migrate");
            JRSHttpClient JRSServer = null;
            try {
                // A malformed URL ends the run at once; the error under LAST_TASK makes polls
                // report no remaining tasks.
                JRSServer = new JRSHttpClient(jrsURL);
            } catch (MalformedURLException e) {
                status.addError(e.getMessage(), Status.LAST_TASK);
                return;
            }
            if (JRSServer != null) {
                try {
                    // Every kind of login failure is reported the same way, with the exception
                    // message bound into Migration_JRS_Login_Failed, and ends the run.
                    JRSServer.login(this.username, this.password);
                } catch (ProtocolException e) {
                    status.addError(NLS.bind(ServerMessages.Migration_JRS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                    logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                    return;
                } catch (IOException e) {
                    status.addError(NLS.bind(ServerMessages.Migration_JRS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                    logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                    return;
                } catch (URISyntaxException e) {
                    status.addError(NLS.bind(ServerMessages.Migration_JRS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                    logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                    return;
                } catch (Exception e) {
                    status.addError(NLS.bind(ServerMessages.Migration_JRS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                    logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                    return;
                }

                ArrayList<JRSTeamArea> projects = null;
                Map<String, Parent> folderMap = new HashMap<String, Parent>();
                Map<String, String> tagMap = new HashMap<String, String>();
                Map<String, String> resourceMap = new HashMap<String, String>();
                List<ArtifactRecentFeedItem> recentArtifacts = new ArrayList<ArtifactRecentFeedItem>();

                // The static app context comes from the original request's parameters; without it
                // the run ends with a JFS login error and no import step is attempted.
                IAppStaticContext staticContext = RequestParams.getAppStaticContext(request.getParams());

                if (staticContext != null) {

                    // Import mode is checked before anything is written; the error text carries a
                    // link to the JFS server's advanced configuration page.
                    if (!checkImportMode(consumer, accessToken)) {
                        status.addError(
                                new StringBuilder(String.valueOf(ServerMessages.Migration_Import_Mode_1)).append("<br/>")
                                        .append(NLS.bind(ServerMessages.Migration_Import_Mode_2, new StringBuilder("<a href=\"").append(Config.getInstance().getJFSServerURL())
                                                .append("/admin#action=com.ibm.team.repository.admin.configureAdvanced\" target=\"_blank\">").toString(), "</a>")).toString(), Status.LAST_TASK);
                        return;
                    }

                    try {
                        // The target must have no project areas at all, otherwise the run stops
                        // before creating any.
                        if (checkProjectsExist()) {
                            status.addError(ServerMessages.Migration_Empty_Fail, Status.LAST_TASK);
                            return;
                        }
                    } catch (IOException e) {
                        status.addError(NLS.bind(ServerMessages.Migration_JFS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                        return;
                    } catch (Exception e) {
                        status.addError(NLS.bind(ServerMessages.Migration_JFS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                        return;
                    }

                    try {
                        status.addResult(ServerMessages.Migration_Projects_Working, Status.PROJECT_AREAS);
                        // The team area list drives every later step; processTeamAreas updates its
                        // entries in place with the new JFS context and root folder.
                        projects = JRSResourceHelper.getJRSTeamAreas(JRSServer);
                    } catch (Exception e) {
                        status.addError(NLS.bind(ServerMessages.Migration_JRS_Login_Failed, e.getMessage()), Status.LAST_TASK);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_JRS_Login_Failed)).append(": ").append(e.getMessage()).toString());
                        return;
                    }

                    try {
                        // Bail if this didn't work, because there is nowhere to
                        // put the info
                        if (processTeamAreas(JRSServer, projects) == -1) {
                            return;
                        }
                        status.addResult(ServerMessages.Migration_Projects_Done, Status.PROJECT_AREAS);
                    } catch (Exception e) {
                        // An exception from processTeamAreas is recorded and the run continues,
                        // unlike the -1 return, which stops it.
                        status.addError(ServerMessages.Migration_Projects_Incomplete, Status.PROJECT_AREAS);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_Projects_Incomplete)).append(": ").append(e.getMessage()).toString());
                    }

                    try {
                        status.addResult(ServerMessages.Migration_Attributes_Working, Status.ATTRIBUTE_GROUPS);
                        processAttributeGroups(JRSServer, projects);
                        status.addResult(ServerMessages.Migration_Attributes_Done, Status.ATTRIBUTE_GROUPS);
                    } catch (Exception e) {
                        status.addError(ServerMessages.Migration_Attributes_Incomplete, Status.ATTRIBUTE_GROUPS);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_Attributes_Incomplete)).append(": ").append(e.getMessage()).toString());
                    }
                    try {
                        status.addResult(ServerMessages.Migration_Folders_Working, Status.FOLDERS);
                        status.addResult(ServerMessages.Migration_Tags_Working, Status.TAGS);

                        // folderMap and tagMap filled here are read by processBookmarks after the
                        // resources step.
                        processFoldersAndTags(JRSServer, projects, folderMap, tagMap);

                        status.addResult(ServerMessages.Migration_Tags_Done, Status.TAGS);
                        status.addResult(ServerMessages.Migration_Folders_Done, Status.FOLDERS);
                    } catch (Exception e) {
                        status.addError(ServerMessages.Migration_Folders_Incomplete, Status.FOLDERS);
                        // On failure the tags message is added as a result rather than an error;
                        // both lines still record their task codes.
                        status.addResult(ServerMessages.Migration_Tags_Incomplete, Status.TAGS);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_Folders_Incomplete)).append(": ").append(e.getMessage()).toString());
                    }
                    try {
                        status.addResult(ServerMessages.Migration_Resources_Working, Status.RESOURCES);
                        // Resources, templates and bookmarks share one try, so an exception from
                        // processTemplates skips processBookmarks.
                        processResources(JRSServer, projects, resourceMap, recentArtifacts);
                        processTemplates(JRSServer, projects);
                        processBookmarks(JRSServer, projects, folderMap, resourceMap, tagMap);
                        status.addResult(ServerMessages.Migration_Resources_Done, Status.RESOURCES);

                    } catch (Exception e) {
                        status.addError(ServerMessages.Migration_Resources_Incomplete, Status.RESOURCES);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_Resources_Incomplete)).append(": ").append(e.getMessage()).toString());
                    }

                    try {
                        status.addResult(ServerMessages.Migration_Comments_Working, Status.COMMENTS);
                        processComments(JRSServer, projects, resourceMap);
                        status.addResult(ServerMessages.Migration_Comments_Done, Status.COMMENTS);
                    } catch (Exception e) {
                        status.addError(ServerMessages.Migration_Comments_Incomplete, Status.COMMENTS);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_Comments_Incomplete)).append(": ").append(e.getMessage()).toString());
                    }
                    HttpResponse response = null;
                    IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
                    try {
                        status.addResult(ServerMessages.Configuration_Rebuild, Status.INDEX);
                        // Asks the front-side configure service to rebuild its indices with an
                        // empty body; only a 201 reply starts the wait below.
                        response = httpClient.postResource(
                                (new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))).append("/").append(RRCConstants.Service.Configure.getName()).append(
                                        "?rebuild=true").toString(), "", HttpContentTypes.RdfXml.name(), null, context.getRequest(), null);
                        if ((null != response) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)) {
                            httpClient.finalizeResponse(response);
                            // Poll the indexing status until the backlog is empty
                            response = httpClient.getResource((new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))).append("/").append(RRCConstants.Service.Configure.getName()).append("/")
                                    .append("indexing").toString(), context.getRequest());
                            // If the indexing GET does not return 200, the wait is skipped and the
                            // rebuild is still reported as done.
                            if ((null != response) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
                                // Polls every 5 seconds until the backlog reaches 0, finalizing
                                // each response before the next GET; the last one is finalized in
                                // the finally block.
                                while (parseIndexingResponse(response) > 0) {
                                    httpClient.finalizeResponse(response);
                                    Thread.sleep(5000);
                                    response = httpClient.getResource((new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))).append("/").append(RRCConstants.Service.Configure.getName())
                                            .append("/").append("indexing").toString(), context.getRequest());
                                }
                            }
                            status.addResult(ServerMessages.Configuration_Indices_Rebuilt, Status.INDEX);
                        } else {
                            status.addError(ServerMessages.Configuration_Error_Rebuilding_Indices, Status.INDEX);
                            logger.error((new StringBuilder(String.valueOf(ServerMessages.Configuration_Error_Rebuilding_Indices))).append(": ").append(response.getStatusLine()).toString());
                        }
                    } catch (Exception e) {
                        // Any exception here, including a failed parse of the indexing reply, is
                        // recorded under INDEX and the run goes on.
                        status.addError(NLS.bind(ServerMessages.Configuration_Error_Rebuilding_Indices, e.getMessage()), Status.INDEX);
                        logger.error((new StringBuilder(String.valueOf(ServerMessages.Configuration_Error_Rebuilding_Indices))).append(": ").append(e.getMessage()).toString());
                    } finally {
                        try {
                            httpClient.finalizeResponse(response);
                        } catch (Exception e) {
                            logger.error((new StringBuilder(String.valueOf(ServerMessages.Configuration_Error_Rebuilding_Indices))).append(": ").append(e.getMessage()).toString());
                        }
                    }

                    // Recent feeds step
                    status.addResult(ServerMessages.Migration_Feeds_Working, Status.FEEDS);
                    try {
                        for (Iterator<ArtifactRecentFeedItem> it = recentArtifacts.iterator(); it.hasNext();) {
                            ArtifactRecentFeedItem recentItem = it.next();
                            String contentType = recentItem.getAdditionalHeaders().get("Content-Type");
                            if (contentType != null) {
                                if (contentType.startsWith("application/x-com.ibm.rdm.requirement+xml")) {
                                    // No feed entry is recorded here
                                }
                            }
                        }
                        status.addResult(ServerMessages.Migration_Feeds_Done, Status.FEEDS);
                    } catch (Exception e) {
                        status.addError(ServerMessages.Migration_Feeds_Incomplete, Status.FEEDS);
                        logger.error(new StringBuilder(String.valueOf(ServerMessages.Migration_Feeds_Incomplete)).append(": ").append(e.getMessage()).toString());
                    }

                    // Mark as done.
                    status.addResult("", Status.LAST_TASK);
                } else {
                    // Reached when the request carries no static app context; nothing has been
                    // imported at that point.
                    status.addError(ServerMessages.Migration_JFS_Login_Failed, Status.LAST_TASK);
                }
            }
        }
    }

    /**
     * Progress and outcome of one run, shared by the migration thread and status polls; every
     * method is synchronized and the getters return copies, so a poll never iterates a list the
     * thread is changing. Task codes 1 to 10 follow the step order in run(), and buildJSONResponse
     * derives remaining tasks from the highest code recorded.
     */
    class Status {

        private static final int PROJECT_AREAS = 1;
        private static final int ATTRIBUTE_GROUPS = 2;
        private static final int FOLDERS = 3;
        private static final int TAGS = 4;
        private static final int RESOURCES = 5;
        private static final int BOOKMARKS = 6;
        private static final int COMMENTS = 7;
        private static final int INDEX = 8;
        private static final int FEEDS = 9;
        /**
         * Both the total used by buildJSONResponse and the code for final or fatal entries, so
         * recording it sets remainingTasks to 0.
         */
        private static final int LAST_TASK = 10;
        /**
         * Index of the single progress line in results, or -1 when none is shown.
         */
        private int statusPos = -1;

        private List<String> results;
        private List<String> errors;
        private List<Integer> completedTasks;

        Status() {
            this.results = new ArrayList<String>();
            this.errors = new ArrayList<String>();
            this.completedTasks = new ArrayList<Integer>();
        }

        public synchronized void addResult(String result) {
            this.results.add(result);
        }

        /**
         * Keeps at most one progress line: the old one is removed by index and the new one
         * appended. Results [r1, p1] with statusPos 1 become [r1, p2]; if r2 was added after p1,
         * [r1, p1, r2] becomes [r1, r2, p2] with statusPos 2.
         */
        public synchronized void setProgress(String result) {
            if (statusPos != -1) {
                this.results.remove(statusPos);
            }
            statusPos = this.results.size();
            this.results.add(result);
        }

        /**
         * Resetting statusPos means the next setProgress appends without removing anything.
         */
        public synchronized void clearProgress() {
            if (statusPos != -1) {
                this.results.remove(statusPos);
            }
            statusPos = -1;
        }

        /**
         * Every coded result also advances completedTasks; the one-argument overloads add text
         * only.
         */
        public synchronized void addResult(String result, int taskCode) {
            this.results.add(result);
            this.completedTasks.add(taskCode);
        }

        public synchronized void addError(String error) {
            this.errors.add(error);
        }

        public synchronized void addError(String error, int taskCode) {
            this.errors.add(error);
            this.completedTasks.add(taskCode);
        }

        /**
         * Copies are taken under the lock, so callers can iterate them without holding it while
         * the thread keeps adding entries.
         */
        private synchronized List<String> getResults() {
            return new ArrayList<String>(results);
        }

        private synchronized List<String> getErrors() {
            return new ArrayList<String>(errors);
        }

        private synchronized List<Integer> getCompletedTasks() {
            return new ArrayList<Integer>(completedTasks);
        }

        public synchronized boolean hasErrors() {
            if (errors.size() > 0) {
                return true;
            }
            return false;
        }
    }
}
