package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the RM Publish REST service
 */
public class LegacyPublishService
{
    /**
     * Open the report from a file and return it to the response.
     * @param context
     * @param reportFilePath
     * @param contentType
     * @return true if it was successful, false otherwise.
     */
    private boolean getReportFromFile(InternalHttpExecutionContext context, String reportFilePath, String contentType)
    {
        boolean successful = false;
        File reportFile = null;

        try
        {
            // Resolving through pathTraversalSafeFile turns a path that escapes its allowed
            // location into a SecurityException, which is reported to the client as a bad request
            // rather than a server error.
            reportFile = SecurityUtil.pathTraversalSafeFile( reportFilePath, null );
        } catch( com.ibm.rdm.fronting.server.common.util.SecurityException ex )
        {
            throw RRSException.newBadRequestException( ex.getMessage() );
        }

        // A missing file gives false without touching the response, so the caller can fall back to
        // another source.
        if (!reportFile.exists())
        {
            PublishService.logger.warn(reportFilePath + " cannot be found");
            return false; // Don't try to get the file
        }

        try
        {
            FileInputStream fis = new FileInputStream(reportFile);
            byte[] contentBytes = StreamUtil.toBytes(fis);

            // JSON content is reparsed and reserialized with the URI style before being returned;
            // any other content type is sent as the raw file bytes.
            if(Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType()))
            {
                // The file stream has already been read, so parse the bytes that were read from it
                MappedJsonObject transform = MappedJsonObject.parse(new ByteArrayInputStream(contentBytes));
                contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            }
            addContentToResponse(context.getResponse(), contentBytes, contentType);
            successful = true;
        }
        catch (Exception ex)
        {
            PublishService.logger.warn(ex.getMessage());
        }
        return successful;
    }

    /**
     * Sets the response to be an empty document
     * @param response the Http Servlet Response
     */
    private void setEmptyResponse(HttpResponse response)
    {
        setEmptyResponse(response, 0);
    }

    /**
     * Sets the response to be an empty document
     * @param response the Http Servlet Response
     * @param artifactCount count on the number of artifacts included in the response. zero indicates none
     */
    private void setEmptyResponse(HttpResponse response, int artifactCount)
    {
        // Loading with a null stream is used here to get an empty document to build on.
        Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
        Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
        dataSourceElement.setPrefix("ds");
        decorateVersion(dataSourceElement);
        // totalCount carries artifactCount as text; the one-argument overload always writes "0".
        dataSourceElement.setAttribute("totalCount", artifactCount + "");
        dataSourceDOM.appendChild(dataSourceElement);
        PublishServiceUtil.setResponse(response, dataSourceDOM);
    }

    /**
     * Returns the id that follows projectId in the list, or null when projectId is absent; when
     * projectId is the last element, ids.get(i + 1) throws IndexOutOfBoundsException instead of
     * returning null.
     */
    private static String getNextProjectId(List<String> ids, String projectId)
    {
        for (int i = 0; i < ids.size(); i++)
            if (projectId.equals(ids.get(i)))
                return ids.get(i + 1);
        return null;
    }

    /**
     * Returns the ids of all non-archived project areas, sorted by string order so callers can
     * walk them in a stable sequence; a null list yields an empty list and archived areas never
     * appear.
     */
    private List<String> getSortedProjectAreaIds(PubResourceContext context, List<IJAFProjectArea> projectResources)
        throws Exception
    {
        ArrayList<String> ids = new ArrayList<String>(projectResources == null ? 0 : projectResources.size());

        if (projectResources != null)
        {
            for (IJAFProjectArea project : projectResources)
            {
                if (project.isArchived())
                    continue;
                ids.add(project.getId());
            }
            // With zero or one id there is nothing to order, so the list is returned unsorted.
            if (ids.isEmpty() || ids.size() == 1)
                return ids;
            Collections.sort(ids);
        }

        return ids;
    }

    /**
     * Find view uri whose title contains any of the names in viewName
     * @param viewName
     *            view names
     * @return uri list of views if found, "invalid" string if not found
     * @throws Exception
     */
    private String[] getViewURIFromNames(InternalHttpExecutionContext context, String projectURI, String[] viewName,
        String viewType)
        throws Exception
    {
        StringBuilder sparql = new StringBuilder();
        sparql.append(ViewNs.getPrefixBlock());

        sparql.append("SELECT ?resource \n");
        sparql.append("WHERE {\n");
        sparql.append("  ?resource " + XmlNamespaces.Rdf.getPrefix() + ":type <" + View.VIEW_TYPE + "> .\n");
        sparql.append("  ?resource jfs:resourceContext <" + Config.getInstance().getJFSProjectAreasUrl() + "/"
            + projectURI + "> .\n");

        StringBuilder filter = new StringBuilder();
        filter.append("    FILTER(");

        boolean first = true;
        for (String name : viewName)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                filter.append(" || ");
            }

            filter.append(" CONTAINS (?title, \"");
            // Escape the name so it stays inside the string literal
            filter.append(name == null ? null : name.replace("\\", "\\\\").replace("\"", "\\\""));
            filter.append("\")");
        }

        filter.append(") .\n");

        sparql.append("    ?resource dcterms:title ?title . \n");
        sparql.append(filter);
        sparql.append("}");

        QueryParams queryParams = (QueryParams) context.getQueryParams().copy(new QueryParams());
        queryParams.setConfigurationUri(context.getConfiguration());
        queryParams.setProjectContext(context.getProjectContext());

        QueryResults queryResults =
            QueryServiceUtil.querySparql(sparql.toString(), new RestParams(), queryParams, null, true, false);
        List<Result> results = queryResults.getResults();
        List<String> uriList = new ArrayList<String>();

        for (Result r : results)
        {
            Binding b = r.getBindingByName("resource");
            // Only the last path segment of each matched URI is kept, so ".../views/_V1" yields
            // "_V1".
            uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
        }

        if (uriList.isEmpty())
        {
            // With no match the array holds the single value "invalid", never an empty array.
            uriList.add("invalid");
        }

        return uriList.toArray(new String[0]);
    }

    /**
     * Find View/Module/Artifact type URI from names
     * @param viewName
     *            The same names of View/Module/Artifact type
     * @return List of URI if found, "" string if not found
     * @throws Exception
     */
    private String[] getTypeURIFromNames(PubResourceContext context, String projectURI, String[] viewName)
        throws Exception
    {
        StringBuilder sparql = new StringBuilder();

        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
        sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");

        sparql.append("SELECT ?resource \n");
        sparql.append("WHERE {\n");
        sparql.append("    ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/"
            + RRCConstants.Service.Types.getName() + "> . \n"); // $NON-NLS-1$

        sparql.append("    ?resource jazz:resourceContext <" + Config.getInstance().getJFSProjectAreasUrl() + "/"
            + projectURI + "> .\n"); // $NON-NLS-1$

        StringBuilder filter = new StringBuilder();
        filter.append("    FILTER(");

        boolean first = true;
        for (String name : viewName)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                filter.append(" || ");
            }

            filter.append("?title = \"");
            // Escape the name so it stays inside the string literal
            filter.append(name == null ? null : name.replace("\\", "\\\\").replace("\"", "\\\""));
            filter.append("\"");
        }

        filter.append(") .\n");

        sparql.append("    ?resource dc:title ?title . \n");
        sparql.append(filter);
        sparql.append("}");

        QueryParams params = (QueryParams) context.getExecutionContext().getQueryParams().copy(new QueryParams());
        RestParams restParams = (RestParams) context.getExecutionContext().getRestParams().copy(new RestParams());

        ReportingConfiguration configuration = context.getContextConfiguration();

        // A global configuration and a local one are set on different query parameters.
        if (configuration.isGlobal())
        {
            params.setGlobalConfigurationUri(configuration.getUri());
        }
        else
        {
            params.setConfigurationUri(configuration.getUri());
        }

        QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), restParams, params, null, true, false);
        List<Result> results = queryResults.getResults();
        List<String> uriList = new ArrayList<String>();

        for (Result r : results)
        {
            Binding b = r.getBindingByName("resource");
            uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
        }

        if (uriList.isEmpty())
        {
            uriList.add("");
        }

        return uriList.toArray(new String[0]);
    }

    /**
     * Find Project URI from its name
     * @param projectName
     *            The name of the project area
     * @return the id of the first project area with that name, null if not found
     * @throws Exception
     */
    private String getProjectURIsFromNames(InternalHttpExecutionContext context, String projectName)
        throws Exception
    {
        IProjectAreaService service = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
        List<IJAFProjectArea> projects = service.getProjectAreas();

        // Compare project area resource title to its name
        for (IJAFProjectArea projectAreaResource : projects)
        {
            if (projectAreaResource.getName().equals(projectName))
            {
                return projectAreaResource.getId();
            }

            // TODO: May need to look through the entire list as there may be multiple project areas
            // with the same name
        }

        return null;
    }

    /**
     * Merges the feed of every project into the data source; a null feed is skipped with a debug
     * message, and an exception in one project is logged so the other projects are still added.
     */
    private PubElement addFeedsItems(PubResourceContext context, Map<String, Document> feeds,
        PubElement dataSourcePubElement, MutableBoolean hasDeletedLinks)
    {
        for (String project : feeds.keySet())
        {
            try
            {
                if (feeds.get(project) == null)
                {
                    PublishService.logger.debug(String
                                        .format(
                                                "CRRRS04120I The publish elements feed for project %s is empty",
                                                project));
                    continue;
                }
                // The element returned by addFeedItems replaces the running value, so each
                // project's items build on the previous result.
                dataSourcePubElement = addFeedItems(context, feeds.get(project), dataSourcePubElement, project, hasDeletedLinks);

            } catch (Exception e)
            {
                // swallow the error and go on
                PublishService.logger.error(NLS.bind(
                                      ((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).ErrorConvertingFeedsToArtifacts,
                                      project));
            }
        }
        return dataSourcePubElement;
    }

    private PubElement addFeedItems(PubResourceContext context, Document feedSince, PubElement dataSourcePubElement,
            String projectUrl, MutableBoolean hasDeletedLinks)
        throws ParserConfigurationException
    {

        NodeList nodeList;
        Document doc = null;
        Set<String> deletedLinkResources = new HashSet<>();
        Set<String> deletedResources = new HashSet<>();

        PublishService.logger.debug("Parsing the target element");
        String content = PubUtils.getInstance().parseNodeToString(dataSourcePubElement.getDocument());

        PublishService.logger.debug("Generating document based on content");
        // The target document is serialized and reparsed so XPath lookups and new elements work on
        // a separate copy; nodes created here are later moved into dataSourcePubElement with
        // adoptNode.
        doc = PublishServiceUtil.loadDOMInputSource(new InputSource(new InputStreamReader(new ByteArrayInputStream(content.getBytes()))));

        PublishService.logger.debug("Processing feed nodes");

        // Each child of the feed root is one entry; the entry's first child holds the date and its
        // last child wraps the artifact whose children carry resourceURI, resourceToUri, deleted
        // and format.
        nodeList = feedSince.getFirstChild().getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
        	List<Node> newNodes = new LinkedList<Node>();
        	String resourceUri = "";
            String resourceToUri = "";
            String formatText = "";
            boolean wasDeleted = false;
            boolean isLink = false;

            // Getting the date and the resource URI from the entry
            Node node = nodeList.item(i);
            String feedDate = node.getFirstChild().getTextContent(); // This gets the date

            NodeList artifactNode = node.getLastChild().getFirstChild().getChildNodes();
            for (int j = 0; j < artifactNode.getLength(); j++)
            {
                Node artifactAttrib = artifactNode.item(j);
                String nodeName = artifactAttrib.getNodeName();
                String nodeValue = artifactAttrib.getTextContent();
                if (nodeName.equalsIgnoreCase("resourceURI"))
                {
                    resourceUri = nodeValue;
                    // Relative URIs in the feed start with ".."; every occurrence is replaced with
                    // the front-side URL, so "../resources/abc" becomes "<front-side
                    // URL>/resources/abc".
                    resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
                }
                else if (nodeName.equalsIgnoreCase("resourceToUri"))
                {
                    resourceToUri = nodeValue;
                    // deal here with the resource link
                    isLink = true;
                }
                else if (nodeName.equalsIgnoreCase("deleted"))
                {
                    wasDeleted = true;
                }
                else if (nodeName.equalsIgnoreCase("format"))
                {
                    formatText = nodeValue;
                }
            }
            if (!isLink)
            {
                // Create elements
                Element artifact = doc.createElement("ds:artifact");

                Element title = doc.createElement("rrm:title");

                Element description = doc.createElement("rrm:description");

                Element identifier = doc.createElement("rrm:identifier");

                Element about = doc.createElement("rrm:about");
                about.setTextContent(PublishServiceUtil.removeDefaultPort(resourceUri));

                Element format = doc.createElement("rrm:format");
                format.setTextContent(formatText);

                Element collaboration = doc.createElement("rrm:collaboration");
                Element modified = doc.createElement("rrm:modified");
                modified.setAttribute("datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
                modified.setTextContent(feedDate);
                Element comments = doc.createElement("rrm:comments");

                Element revisions = doc.createElement("rrm:revisions");

                Element location = doc.createElement("ds:location");
                Element project = doc.createElement("ds:project");

                Element projectTitle = doc.createElement("rrm:title");

                Element projectDescription = doc.createElement("rrm:description");

                Element projectAbout = doc.createElement("rrm:about");
                Element projectAlternative = doc.createElement("rrm:alternative");

                // Builds the project URL in the itemOid form from the last path segment of
                // projectUrl; a projectUrl ".../process/project-areas/_X1" gives "<JFS server
                // URL>/resource/itemOid/com.ibm.team.process.ProjectArea/_X1".
                String projectUrlDWStyle = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + projectUrl.substring(projectUrl.lastIndexOf("/") + 1);

                projectAbout.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
                projectAlternative.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrl));

                // Add the elements properly
                if (wasDeleted)
                {
                    Element deleted = doc.createElement("ds:deleted");
                    deleted.setTextContent(Boolean.TRUE.toString());
                    artifact.appendChild(deleted);
                }
                artifact.appendChild(title);
                artifact.appendChild(description);
                artifact.appendChild(identifier);
                artifact.appendChild(about);
                artifact.appendChild(format);
                artifact.appendChild(collaboration);
                collaboration.appendChild(modified);
                collaboration.appendChild(comments);
                collaboration.appendChild(revisions);
                artifact.appendChild(location);
                location.appendChild(project);
                project.appendChild(projectTitle);
                project.appendChild(projectDescription);
                project.appendChild(projectAbout);
                project.appendChild(projectAlternative);
                newNodes.add(artifact);
            }
            else if (context.isNonEtlMode())
            {
                NodeList entriesFrom = null;
                NodeList entriesTo = null;
                NodeList deletedEntriesFrom = null;
                NodeList deletedEntriesTo = null;
                // Only the last path segment of each end URI is kept, so the lookups match
                // regardless of host or path prefix in the feed.
                String resourceUUID = resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
                String resourceToUUID = resourceToUri.substring(resourceToUri.lastIndexOf("/") + 1);
                String uriFrom = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceUUID;
                String uriTo = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceToUUID;
                String deletedUriFrom = "/resources/" + resourceUUID;
                String deletedUriTo = "/resources/" + resourceToUUID;
                // The full-URL and path-only searches both use contains(), so an artifact already
                // in the document under either form counts as present and is not fetched again.
                entriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriFrom + "\")]", doc);
                entriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriTo + "\")]", doc);
                deletedEntriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriFrom + "\")]", doc);
                deletedEntriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriTo + "\")]", doc);
                Node tempLinkNode = null;
                // An end artifact is fetched only when neither search finds it, which keeps each
                // linked artifact from being added twice for the same document.
                if ((entriesFrom.getLength() == 0) && (deletedEntriesFrom.getLength() == 0))
                {
                    // get the next artifact
                    try
                    {
                        Document linkedArtifact = getDomResource(context, resourceUri);
                        // The fetched document's first child's first child is taken as the
                        // artifact element and imported into doc so it can be adopted with the
                        // rest.
                        tempLinkNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
                        newNodes.add(tempLinkNode.cloneNode(true));
                    } catch (Exception e)
                    {
                        PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
                    }

                }
                Node tempLinkToNode = null;
                if ((entriesTo.getLength() == 0) && (deletedEntriesTo.getLength() == 0))
                {
                    // get the next one artifact
                    try
                    {
                        Document linkedArtifact = getDomResource(context, resourceToUri);
                        tempLinkToNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
                        newNodes.add(tempLinkToNode.cloneNode(true));
                    } catch (Exception e)
                    {
                        PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
                    }
                }
            }

            // determine if this resource is a deleted link (the resource was deleted, but the links to its
            // resource were not)
            if (isLink)
            {
                deletedLinkResources.add(resourceUri);
            }
            else if (wasDeleted)
            {
                deletedResources.add(resourceUri);
            }
            if ( newNodes.size() != 0)
            {
            	for (int newNodeCounter=0; newNodeCounter<newNodes.size();newNodeCounter++) {
            	   dataSourcePubElement.adoptNode(newNodes.get(newNodeCounter), true);
            	}
            }
        }

        // resources that were deleted themselves do not count as deleted links
        deletedLinkResources.removeAll(deletedResources);
        if (!deletedLinkResources.isEmpty())
        {
            // The flag is only ever set to true here, never cleared, so across several projects it
            // records whether any project had a deleted link.
            hasDeletedLinks.setValue(true);
        }

        return dataSourcePubElement;
    }

    /**
     * Returns the deleted-link resource URIs for one page, or null when the feed is null, has no
     * root child, or holds no link entries beyond resources deleted themselves.
     */
    private String[] getDeletedLinkFeedItems(PubResourceContext context, Document feedSince, int projectLinksPage,
        MutableBoolean hasMorePages)
        throws ParserConfigurationException
    {
        if (feedSince == null)
        {
            return null;
        }

        Set<String> deletedLinkResources = new HashSet<>();
        Set<String> deletedResources = new HashSet<>();

        PublishService.logger.debug("Processing feed nodes");

        Node firstChild = feedSince.getFirstChild();
        if (firstChild == null)
            return null;
        NodeList nodeList = firstChild.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            String resourceUri = "";
            boolean wasDeleted = false;
            boolean isLink = false;

            Node node = nodeList.item(i);
            NodeList artifactNode = node.getLastChild().getFirstChild().getChildNodes();
            for (int j = 0; j < artifactNode.getLength(); j++)
            {
                Node artifactAttrib = artifactNode.item(j);
                String nodeName = artifactAttrib.getNodeName();
                String nodeValue = artifactAttrib.getTextContent();
                if (nodeName.equalsIgnoreCase("resourceURI"))
                {
                    resourceUri = nodeValue;
                    // Materialized views and views in the feed are only logged; they are still
                    // recorded below.
                    if (resourceUri != null)
                    {
                        resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
                        if (OSLC20ContentHandler.isMaterializedViewURI(resourceUri))
                        {
                            PublishService.logger.warn("Materialized view identified in the deleted links feed: " + resourceUri);
                        }
                    }
                    if (isViewUri(resourceUri))
                    {
                        PublishService.logger.warn("View identified in the deleted links feed: " + resourceUri);
                    }
                }
                else if (nodeName.equalsIgnoreCase("resourceToUri"))
                {
                    // deal here with the resource link
                    isLink = true;
                }
                else if (nodeName.equalsIgnoreCase("deleted"))
                {
                    wasDeleted = true;
                }
            }

            // determine if this resource is a deleted link (the resource was deleted, but the links to its
            // resource were not)
            if (isLink)
            {
                deletedLinkResources.add(resourceUri);
            }
            else if (wasDeleted)
            {
                deletedResources.add(resourceUri);
            }
        }

        // resources that were deleted themselves do not count as deleted links
        deletedLinkResources.removeAll(deletedResources);
        if (!deletedLinkResources.isEmpty())
        {
        	// hasMorePages is passed through so the page lookup can report whether
        	// projectLinksPage was the last page.
        	return getDeletedLinkResourceURIs(context, deletedLinkResources, projectLinksPage, hasMorePages);
        }
        return null;
    }
}
