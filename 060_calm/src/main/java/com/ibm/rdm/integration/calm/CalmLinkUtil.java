/*
 * Keeps requirement links to CALM development items and test cases in step on both sides: the
 * local requirements repository holds the front link, and the remote CALM resource holds the back
 * link. A back link is added or removed by fetching the remote resource, following its collection
 * reference, editing that collection's XML and writing it back with a conditional PUT. A front
 * link is posted through the link service, and a failed post removes the matching back link. The
 * two enums describe the CALM status queries and filters, which are answered either by the CALM
 * query service or from local links. Link types looked up by URL are cached in a static map shared
 * by all callers.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.client.api.CALMQueryServiceClient;
import com.ibm.rdm.client.api.ILoginHandler;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.LinkServiceClient;
import com.ibm.rdm.client.api.LinkTypeServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkType;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.xml.XMLParser;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CalmLinkUtil {                    

    /**
     * Cache of link types keyed by link type URL, filled lazily by getClientLinkTypeForUrl; the
     * shown code never removes entries, so a type is fetched at most once per URL unless its
     * lookup failed.
     */
    private static Map<String, ClientLinkType> clientLinkTypes = new HashMap<String, ClientLinkType>();
 
    /**
     * CALM can provide filtered subsets of link targets linked from a requirement, including only
     * those with certain associated status values.
     */
    public enum CalmFilter {
        
        /**
         * The two "none" filters pass local = true, so filterLinksForResources answers them from
         * the requirements repository's own links instead of asking the CALM server.
         */
        DEVELOPMENT_ITEMS_NONE(CalmQuery.REQUIREMENTS_IMPLEMENTED_BY, CalmMessages.CalmLinkUtil_NoDevelopmentItems, "none", true), //$NON-NLS-1$
        DEVELOPMENT_OPEN_ITEMS(CalmQuery.REQUIREMENTS_IMPLEMENTED_BY, CalmMessages.CalmLinkUtil_OpenDevelopmentItems, "openItems"), //$NON-NLS-1$
        DEVELOPMENT_RESOLVED_ITEMS(CalmQuery.REQUIREMENTS_IMPLEMENTED_BY, CalmMessages.CalmLinkUtil_ResolvedDevelopmentItems, "resolvedItems"), //$NON-NLS-1$
        TESTS_NONE(CalmQuery.REQUIREMENTS_VALIDATED_BY, CalmMessages.CalmLinkUtil_NoTestCases, "none", true), //$NON-NLS-1$
        TESTS_PASSED(CalmQuery.REQUIREMENTS_VALIDATED_BY, CalmMessages.CalmLinkUtil_PassedTestCases, "successfulTests"), //$NON-NLS-1$
        TESTS_FAILED(CalmQuery.REQUIREMENTS_VALIDATED_BY, CalmMessages.CalmLinkUtil_FailedTestCases, "failingTests"), //$NON-NLS-1$
        TESTS_UNATTEMPTED(CalmQuery.REQUIREMENTS_VALIDATED_BY, CalmMessages.CalmLinkUtil_UnattemptedTestCases, "noTests");  //$NON-NLS-1$
        
        private final CalmQuery query;
        private final String name;
        private final String filterId;
        private final boolean local;
        
        /**
         * Filters built with this constructor default to non-local, so their filterId is sent to
         * the CALM server.
         */
        CalmFilter(CalmQuery query, String name, String filterId) {
            this(query, name, filterId, false);
        }
        
        CalmFilter(CalmQuery query, String name, String filterId, boolean local) {
            this.query = query;
            this.name = name;
            this.filterId = filterId;
            this.local = local;
        }
        
        public CalmQuery getQuery() {
            return query;
        }
        
        public String getName() {
            return name;
        }
        
        public String getFilterId() {
            return filterId;
        }
        
        public boolean isLocal() {
            return local;
        }
        
        public OSLCLinkType getOSLCLinkType() {
            return getQuery().getOSLCLinkType();
        }
        
        /**
         * Scans every constant in declaration order; for REQUIREMENTS_VALIDATED_BY this yields
         * TESTS_NONE, TESTS_PASSED, TESTS_FAILED and TESTS_UNATTEMPTED. For either query the
         * returned list is never empty.
         */
        public static List<CalmFilter> getCalmFilters(CalmQuery query) {
            List<CalmFilter> filters = new LinkedList<CalmFilter>();
            for (CalmFilter filter : CalmFilter.values()) {
                if (filter.getQuery().equals(query)) {
                    filters.add(filter);
                }
            }
            return filters;
        }
        
    }
    
    /**
     * CALM can be queried for lists of links from requirements, and in this fashion can track target status.
     */
    public enum CalmQuery {
        /**
         * queryString is the query identifier passed to the CALM query service; name is the
         * display text.
         */
        REQUIREMENTS_IMPLEMENTED_BY("requirementsImplementedBy", CalmMessages.CalmLinkUtil_DevelopmentItems), //$NON-NLS-1$
        REQUIREMENTS_VALIDATED_BY("requirementsValidatedBy", CalmMessages.CalmLinkUtil_TestCases); //$NON-NLS-1$
        
        private final String queryString;
        private final String name;
        
        CalmQuery(String queryString, String name) {
            this.queryString = queryString;
            this.name = name;
        }
        
        public String getQueryString() {
            return queryString;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Each of the two constants has a case, so the result is never null for a value of this
         * enum.
         */
        public OSLCLinkType getOSLCLinkType() {
            OSLCLinkType linkType = null;
            switch(this) {
            case REQUIREMENTS_IMPLEMENTED_BY:
                linkType = OSLCLinkType.ImplementedBy;
                break;
            case REQUIREMENTS_VALIDATED_BY:
                linkType = OSLCLinkType.ValidatedBy;
                break;
            }
            return linkType;
        }
        
    }

    /**
     * Static helpers only; never instantiated.
     */
    private CalmLinkUtil() {
    }
    
    /**
     * Starts with firstAttempt set to true, which allows one full retry if the final PUT is
     * rejected.
     */
    public static boolean createBacklink(URI localUri, URI remoteUri, OSLCLinkType linkType) throws IOException, CalmLinkException {
        return createBacklink(localUri, remoteUri, linkType, true);
    }
    
    /**
     * Looks up the CALM repository for the remote URI and link type, then reads the remote
     * resource with the media type for that link type.
     */
    private static boolean createBacklink(URI localUri, URI remoteUri, OSLCLinkType linkType, boolean firstAttempt) throws IOException, CalmLinkException {
        CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(remoteUri, linkType);
        RestResponse resp = repo.doGet(remoteUri, "Accept", getAcceptResourceHeaderForType(linkType)); //$NON-NLS-1$
        XMLParser parser = new XMLParser(resp.getStream());
        String collectionElement = getCollectionElementForType(linkType);
        Element linkCollection = parser.getElementByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", collectionElement); //$NON-NLS-1$
        // The plain collection element is tried first, then its plan ("...Set") form; if neither
        // is present, no back link can be written and a CalmLinkException naming remoteUri is
        // thrown.
        if (linkCollection == null) {
            // try the plan version of the element
            collectionElement = getPlanCollectionElementForType(linkType);
            linkCollection = parser.getElementByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", collectionElement); //$NON-NLS-1$
            if (linkCollection == null) {
                throw new CalmLinkException(
                        NLS.bind(CalmMessages.CalmLinkUtil_BackLinkFailedMessage, remoteUri.toString()));
            } 
        }
        // The collection URL comes from the collref attribute in the type's namespace; for
        // ImplementedBy that is the cm namespace.
        String collectionUrl = parser.getAttribute(linkCollection, getNamespaceForType(linkType), getAttributeReferenceForType(linkType));
        resp = repo.doGet(URI.create(collectionUrl), "Accept", getAcceptResourceHeaderForType(linkType)); //$NON-NLS-1$
        // The ETag is read before the body is parsed and is sent later as If-Match, so the PUT
        // only succeeds if the collection has not changed since this GET.
        String eTag = resp.getETag();
        parser = new XMLParser(resp.getStream());
        // The new element reuses whichever element name matched above, so a plan-style resource
        // gets a plan-style entry.
        Element newLink = parser.getDocument().createElementNS("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", collectionElement); //$NON-NLS-1$
        newLink.setPrefix("calm"); //$NON-NLS-1$
        newLink.setAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource", localUri.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        newLink.getAttributeNodeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource").setPrefix("rdf"); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the name property of the local resource is fetched; its short name becomes the
        // label attribute on the new entry.
        Entry properties = FetchProperties.fetch(new URL(localUri.toString()), null, new QueryProperty[]{ResourceProperties.NAME});
        newLink.setAttributeNS(getNamespaceForType(linkType), getLabelForType(linkType), properties.getShortName());
        newLink.getAttributeNodeNS(getNamespaceForType(linkType), getLabelForType(linkType)).setPrefix(getPrefixForType(linkType));
        parser.getRootElement().appendChild(newLink);
        ByteArrayOutputStream stream = parser.getSerializedXML(resp.getCharset());
        resp = repo.doPut(URI.create(collectionUrl), new ByteArrayInputStream(stream.toByteArray()),
                getAcceptResourceHeaderForType(linkType), "If-Match", eTag, "Accept", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Only 200 counts as success. On failure the whole sequence runs once more with a fresh
        // GET and ETag, so there are at most two PUTs, and a second failure returns false.
        boolean retVal = resp.getResponseCode() == 200;
        if (!retVal && firstAttempt) {
            retVal = createBacklink(localUri, remoteUri, linkType, false);
        }
        return retVal;
    }

    /**
     * Finds the URL of the link type whose OSLC type string matches linkType. If listing the types
     * throws an IOException, the error is logged and url stays null.
     */
    public static RestMethodObject createFrontlink(URI localUri, URI remoteUri, String label, OSLCLinkType linkType, IRequirementsRepository repository) throws IOException {
        String url = null;
        try {
            Map<String, ClientLinkType> linkTypes = LinkTypeServiceClient.getAggregateLinkTypeDescriptions(repository, new RestMethodObject());
            for (ClientLinkType type : linkTypes.values()) {
                // Only ImplementedBy and ValidatedBy can match here; for any other linkType url
                // stays null.
                if ((linkType == OSLCLinkType.ImplementedBy && OSLCLinkType.ImplementedBy.toString().equals(type.getOslcLinkType())) ||
                        (linkType == OSLCLinkType.ValidatedBy && OSLCLinkType.ValidatedBy.toString().equals(type.getOslcLinkType()))) {
                    url = type.getAbout();
                    break;
                }
            }
        } catch (IOException e) {
            RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
        }
        RestMethodObject rmo = new RestMethodObject();
        // With no matching type, nothing is posted and the caller gets a fresh RestMethodObject on
        // which no request was made.
        if (url != null) {
            ClientLink link = new ClientLink();
            link.addSourceUrl(localUri.toString());
            link.addTargetUrl(remoteUri.toString());
            // The label is XML-escaped before it is stored in the link body.
            link.setLabel(XMLUtil.escapeStringForXML(label));
            link.setLinkTypeUrl(url);
            LinkServiceClient.post(repository, rmo, link);
            // Any response other than 201 Created removes the remote back link to localUri, so a
            // failed front link does not leave the link recorded only on the CALM side; the caller
            // reads the result from rmo.
            if (rmo.getResponseCode() != 201) {
                deleteBacklink(localUri, remoteUri, linkType);
            }
        }
        return rmo;
    }
    
    /**
     * Starts with firstAttempt set to true, so the PUT is retried once, as in createBacklink.
     */
    public static boolean deleteBacklink(URI localUri, URI remoteUri, OSLCLinkType linkType) throws IOException {
        return deleteBacklink(localUri, remoteUri, linkType, true);
    }
    
    /**
     * Returns true when the back link is gone, when there was nothing to remove, or when the user
     * chose to go on.
     */
    private static boolean deleteBacklink(URI localUri, URI remoteUri, OSLCLinkType linkType, boolean firstAttempt) throws IOException {
        CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(remoteUri, linkType);
        RestResponse resp = repo.doGet(remoteUri, "Accept", getAcceptResourceHeaderForType(linkType)); //$NON-NLS-1$
        // A 404 means the remote resource no longer exists, so there is no back link to remove and
        // this counts as success.
        if (resp.getResponseCode() == 404) {
            return true;
        }
        // For any other non-200 status, the user is asked on the UI thread whether to go on.
        // DIALOG_LOCK serializes callers so the shared static dialog field is not replaced between
        // opening it and reading its return code.
        if (resp.getResponseCode() != 200) {
            synchronized (DIALOG_LOCK) {
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        // The default button index is 1 (Cancel); button 0 is the proceed button.
                        dialog = new MessageDialog(Display.getDefault().getActiveShell(), 
                                CalmMessages.CalmLinkUtil_ReciprocalLinkFailedTitle, null, 
                                NLS.bind(CalmMessages.CalmLinkUtil_ReciprocalLinkFailedMessage, repo.getUri().getHost()), 
                                MessageDialog.QUESTION, 
                                new String[] { CalmMessages.CalmLinkUtil_ReciprocalLinkFailedOkButton,
                                    IDialogConstants.CANCEL_LABEL }, 1);
                        dialog.setBlockOnOpen(true);
                        dialog.open();
                    }
                });
                // syncExec returns only after the blocking dialog closes, so the return code is
                // final here; true means the proceed button was chosen.
                return dialog.getReturnCode() == 0;
            }
        }
        XMLParser parser = new XMLParser(resp.getStream());
        Element linkCollection = parser.getElementByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", getCollectionElementForType(linkType)); //$NON-NLS-1$
        if (linkCollection == null) {
            linkCollection = parser.getElementByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", getPlanCollectionElementForType(linkType)); //$NON-NLS-1$
        }
        // If the resource has neither form of collection element, it is taken to hold no back link
        // and the method reports success.
        if (linkCollection == null) {
            return true; // assume not linked if we even couldn't find the collection element
        }
        String collectionUrl = parser.getAttribute(linkCollection, getNamespaceForType(linkType), getAttributeReferenceForType(linkType));
        resp = repo.doGet(URI.create(collectionUrl), "Accept", getAcceptResourceHeaderForType(linkType)); //$NON-NLS-1$
        String eTag = resp.getETag();
        parser = new XMLParser(resp.getStream());
        // Each direct child element whose rdf:resource equals the local URI is detached from the
        // collection root.
        NodeList elements = parser.getRootElement().getChildNodes();
        if (elements != null) {
            for (int i = 0; i < elements.getLength(); i++) {
                if (elements.item(i) instanceof Element) {
                    Element element = (Element)elements.item(i);
                    String attr = element.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (localUri.toString().equals(attr)) {
                        element.getParentNode().removeChild(element);
                    }
                }
            }
        }
        // The collection is written back with If-Match even when no child matched.
        ByteArrayOutputStream stream = parser.getSerializedXML(resp.getCharset());
        resp = repo.doPut(URI.create(collectionUrl), new ByteArrayInputStream(stream.toByteArray()),
                getAcceptResourceHeaderForType(linkType), "If-Match", eTag, "Accept", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Same single retry as createBacklink: a non-200 PUT repeats the full GET, edit and PUT
        // once with a fresh ETag.
        boolean retVal = resp.getResponseCode() == 200;
        if (!retVal && firstAttempt) {
            retVal = deleteBacklink(localUri, remoteUri, linkType, false);
        }       
        return retVal;
    }
    
    /**
     * Finds the first link from localUri in its own repository whose targets include remoteUri and
     * deletes only that link. The result is true only if that delete returns 200, and false when
     * no link matched.
     */
    public static boolean deleteFrontlink(URI localUri, URI remoteUri) throws IOException {
        boolean success = false;
        Repository repo = RepositoryList.getInstance().findRepositoryForResource(localUri.toURL());
        RestMethodObject rmo = new RestMethodObject();
        ClientLink linkToDelete = null;
        for (ClientLink link : LinkServiceClient.getLinks(repo.getJFSRepository(), rmo, localUri.toString(), null).values()) {
            if (link.getTargetURLs().contains(remoteUri.toString())) {
                linkToDelete = link;
                break;
            }
        }
        if (linkToDelete != null) {
            rmo = new RestMethodObject();
            LinkServiceClient.delete(repo.getJFSRepository(), rmo, linkToDelete);
            success = rmo.getResponseCode() == 200;
        }
        return success;
    }
        
    /*
     * Returns all the links in the Req repository of the specified link type
     * for the source uri provided.
     */
    public static List<ClientLink> getLinksForResourceURL(URL resourceURL, OSLCLinkType linkType) {
        // The query string is stripped so the lookup uses the bare resource URL; for example, a
        // URL ending in /res?rev=2 becomes one ending in /res.
        String resourceUriStr = resourceURL.toString();
        String query = resourceURL.getQuery();
        if (query != null) {
            resourceUriStr = resourceUriStr.replace("?" + query, ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        IRequirementsRepository repo = RepositoryList.getInstance().findRepositoryForResource(resourceUriStr).getJFSRepository();
        Map<String, ClientLink> links = null;
        // An IOException is logged and leaves links null, which yields an empty list.
        try {
            RestMethodObject rmo = new RestMethodObject();
            links = LinkServiceClient.getLinks(repo, rmo, resourceUriStr, null);
        } catch (IOException e) {
            RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
        }
        
        List<ClientLink> retLinks = new LinkedList<ClientLink>();
        if (links != null) {
            List<ClientLink> sortedLinks = new LinkedList<ClientLink>(links.values());
            // Sorted by creation time, oldest first, so the result keeps that order.
            Collections.sort(sortedLinks, new ClientLinkComparator());
            if (links != null) {
                for (ClientLink link : sortedLinks) {
                    // Keeps a link only if its type can be resolved, through the cache, to an OSLC
                    // link type string equal to linkType; links whose type lookup failed are
                    // dropped.
                    ClientLinkType type = getClientLinkTypeForUrl(link.getLinkTypeUrl(), repo);
                    if (type != null && type.getOslcLinkType() != null && type.getOslcLinkType().equals(linkType.toString())) {
                        retLinks.add(link);
                    }
                }
            }
        }
        return retLinks;
    }
    
    /**
     * Unfiltered server query: filterId is null, so every link for the query is asked for.
     */
    public static List<ClientLink> queryLinksForResources(CalmQuery query, List<String> resourceUrls, Repository repository) {
        return queryLinksForResources(query, null/*filterId*/, resourceUrls, repository.getJFSRepository());
    }
    
    /**
     * Local filters never reach the CALM server; all others send the filter's query and filterId.
     */
    public static List<ClientLink> filterLinksForResources(CalmFilter filter, List<String> resourceUrls, Repository repository) {
        if (filter.isLocal()) {
            return localQueryLinksForResources(filter, resourceUrls);
        } else {
            return queryLinksForResources(filter.getQuery(), filter.getFilterId(), resourceUrls, repository.getJFSRepository());
        }
    }
    
    /**
     * Concatenates each resource's local links of the filter's OSLC type in input order. A
     * malformed URL is logged and skipped, and the other resources are still processed.
     */
    private static List<ClientLink> localQueryLinksForResources(CalmFilter filter, List<String> resourceUrls) {
        List<ClientLink> links = new LinkedList<ClientLink>();
        for (String resourceUrl : resourceUrls) {
            try {
                List<ClientLink> resourceLinks = getLinksForResourceURL(new URL(resourceUrl), filter.getOSLCLinkType());
                if (resourceLinks != null && !resourceLinks.isEmpty()) {
                    links.addAll(resourceLinks);
                }
            } catch (MalformedURLException e) {
                RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
            }
        }
        return links;
    }
    
    /**
     * Queries the CALM server for links for the provided resource URLs.  The project of the first resource in the 
     * URL list that belongs to a project will be used for query context. 
     * 
     * @param query - the pre-defined query.  A query must be supplied.
     * @param filterId - the optional additional attributes to filter on.  Can be <code>null</code>.
     * @param resourceUrls - the context resources
     * @param repository - the Req repo
     * @return list of resulting <code>ClientLink</code>s
     */
    private static List<ClientLink> queryLinksForResources(CalmQuery query, String filterId, List<String> resourceUrls, com.ibm.rdm.client.api.Repository repository) {
        // The user name travels in a request header. The owning context is the project of the
        // first resource that has one; if none has a project, the header is put with a null value.
        Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
        requestHeaderAttributes.put("X-com-ibm-team-userid", repository.getUserName()); //$NON-NLS-1$
        String projectUrl = null;
        for (String resourceUrl : resourceUrls) {
            Project project = ProjectUtil.getInstance().getProject(resourceUrl);
            if (project != null) {
                projectUrl = project.getJFSProject().getUrl();
                break;
            }
        }
        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", projectUrl); //$NON-NLS-1$
        // The repository's login handler is swapped for an interactive OAuth handler for this link
        // type only while the query runs, then the previous handler is registered again.
        ILoginHandler oldLoginHandler = repository.getLoginHandler();
        repository.registerLoginHandler(new CalmOAuthLoginHandler(query.getOSLCLinkType(), true /* allow user interaction */));
        RestMethodObject rmo = new RestMethodObject();
        rmo.setRequestHeaderAttributes(requestHeaderAttributes);
        List<ClientLink> links = CALMQueryServiceClient.doCALMQuery(query.getQueryString(), filterId, resourceUrls, repository, rmo);
        repository.registerLoginHandler(oldLoginHandler);
        return links;
    }
    
    /*
     * helper method to get matching client link type for a given url.
     */
    private static ClientLinkType getClientLinkTypeForUrl(String url, IRequirementsRepository repo) {
        // On a cache miss the type is fetched and stored. An exception is logged and returns null
        // without caching anything, so the next call for that URL tries again.
        ClientLinkType type = clientLinkTypes.get(url);
        if (type == null) {
            try {
                type = LinkTypeServiceClient.get(url, repo, new RestMethodObject());
                clientLinkTypes.put(url, type);
            } catch (Exception e) {
                RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
            }
        }
        return type;
    }
    
    /**
     * Gives the media type used both as the Accept header and as the PUT body type: change
     * requests for ImplementedBy and quality management resources for ValidatedBy; any other type
     * gives null.
     */
    private static String getAcceptResourceHeaderForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "application/x-oslc-cm-change-request+xml"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "application/x-oslc-qm-resource+xml"; //$NON-NLS-1$
            break;
        }
        return retVal;
    }
       
    /**
     * Names the element in the CALM namespace whose collref attribute points to the link
     * collection; any type other than these two gives null.
     */
    private static String getCollectionElementForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "implementsRequirement"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "validatesRequirement"; //$NON-NLS-1$
            break;
        }
        return retVal;
    }
    
    /**
     * Plan-form names, tried only when the plain collection element is absent.
     */
    private static String getPlanCollectionElementForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "implementsRequirementSet"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "validatesRequirementSet"; //$NON-NLS-1$
            break;
        }
        return retVal;
    }  

    /**
     * The prefix must match the namespace from getNamespaceForType, because both are applied to
     * the same label attribute.
     */
    private static String getPrefixForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "oslc_cm"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "oslc_qm"; //$NON-NLS-1$
            break;
        }
        return retVal;
    } 
    
    /**
     * The namespace that holds both the collref and label attributes for each link type.
     */
    private static String getNamespaceForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "http://open-services.net/xmlns/qm/1.0/"; //$NON-NLS-1$
            break;
        }
        return retVal;
    } 
    
    /**
     * Both link types use the same attribute name, collref; any other type gives null.
     */
    private static String getAttributeReferenceForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "collref"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "collref"; //$NON-NLS-1$
            break;
        }
        return retVal;
    }   

    /**
     * Both link types name the link's display text attribute "label"; any other type gives null.
     */
    private static String getLabelForType(OSLCLinkType linkType) {
        String retVal = null;
        switch(linkType) {
        case ImplementedBy:
            retVal = "label"; //$NON-NLS-1$
            break;
        case ValidatedBy:
            retVal = "label"; //$NON-NLS-1$
            break;
        }
        return retVal;
    }     

    /**
     * Orders links by their creation value's natural ordering, ascending.
     */
    private static class ClientLinkComparator implements Comparator<ClientLink> {
        public int compare(ClientLink o1, ClientLink o2) {
            return o1.getCreated().compareTo(o2.getCreated());
        }
    };

    /**
     * Holds the dialog created inside the UI Runnable so the calling thread can read its return
     * code; it is only read and written while DIALOG_LOCK is held.
     */
    private static MessageDialog dialog;
    private static final Object DIALOG_LOCK = new Object();
    
}
