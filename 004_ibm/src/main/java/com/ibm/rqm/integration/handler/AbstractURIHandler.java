package com.ibm.rqm.integration.handler;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.internal.IntegrationService;
import com.ibm.rqm.integration.service.internal.URIHandlerRegistryReader;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.rqm.xml.service.IJAXBContextService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * common stuff for URI handlers
 * 
 * @param <T>
 *            the class containing the data mapping.
 */
public abstract class AbstractURIHandler<T> extends AbstractService
        implements IURIHandler<T>, IntegrationFrameworkConstants  {

    private String uriPrefix = null; //$NON-NLS-1$
    private String iriPrefix = null; //$NON-NLS-1$
    protected Log log = LogFactory.getLog(AbstractURIHandler.class.getName());
    protected ITracer logger = RlmTracer.getTracer("com.ibm.rqm.integration.service");

    protected XPathFactory xFactory = XPathFactory.newInstance();

    private DocumentBuilder documentBuilder;
    private DOMImplementationLS lsimpl;
    private DOMImplementationLS xhtmlLS;
    /**
     * Written only inside init(), after all three DOM fields are set, so a thread that sees true
     * through this volatile also sees the builder and both LS implementations. If initialization
     * fails it stays false, every getter retries init() on its next call, and the getters then
     * return null.
     */
    private volatile boolean initDone = false;

    /**
     * One builder per thread, because a DocumentBuilder must not be used by two threads at once.
     * Its error handler swallows warnings and errors, so parsing rich text never prints to stderr;
     * a fatal error still ends the parse with an exception.
     */
    private static final ThreadLocal<DocumentBuilder> silentDocumentBuilderThreadLocal = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            DocumentBuilder silentDocumentBuilder;
            try {
                silentDocumentBuilder = XMLParsers.createDocumentBuilder();

            } catch (ParserConfigurationException e) {
                // Thrown from ThreadLocal.get(), so a parser configuration problem reaches the
                // caller of createRichTextDocument as an unchecked exception.
                throw new RuntimeException("An error occurred while attempting to create a new document builder.", e); //$NON-NLS-1$
            }

            //set the error handler so that the parser does not print errors to stderr
            silentDocumentBuilder.setErrorHandler(new ErrorHandler() {

                public void warning(SAXParseException saxParseException) throws SAXException {
                    // ignore
                }

                public void error(SAXParseException saxParseException) throws SAXException {
                    // ignore
                }

                public void fatalError(SAXParseException saxParseException) {
                    // ignore
                }
            });
            return silentDocumentBuilder;
        }

    };

    /**
     * The registry reader looks up the prefix by this handler instance, so getURIPrefix() returns
     * null until activation has run.
     */
    @Override
    protected void activate() {
        super.activate();
        // Replaces the class-named log from the field initializer with the service log once the
        // service is active.
        log = super.getLog();
        uriPrefix = URIHandlerRegistryReader.getInstance().getPath(this);
    }


    public DOMImplementationLS getLsimpl() {

        if (!initDone)
            init();

        return lsimpl;
    }

    protected DOMImplementationLS getXhtmlLS() {
        if (!initDone)
            init();

        return xhtmlLS;
    }

    /**
     * Returns a new serializer on each call, because the two parameters below are set on that
     * serializer's own configuration and must not leak to other callers.
     */
    protected LSSerializer getXhtmlSerializer() {
        if (!initDone)
            init();

        // create the serializer for the output feed document
        LSSerializer xhtmlSerializer = xhtmlLS.createLSSerializer();
        // do not write namespaces
        xhtmlSerializer.getDomConfig().setParameter("namespaces", false); //$NON-NLS-1$

        // disable writing the XML declaration because we embed the XML into Atom meta data
        xhtmlSerializer.getDomConfig().setParameter("xml-declaration", false); //$NON-NLS-1$

        return xhtmlSerializer;
    }

    /**
     * @return the document builder to be used in the context of this service
     */
    protected DocumentBuilder getDocumentBuilder() {

        if (!initDone)
            init();

        return documentBuilder;
    }

    /**
     * initializes the document builder and the DOM implementations
     */
    private synchronized void init() {

        if (initDone)
            return;

        try {
            documentBuilder = XMLParsers.createDocumentBuilder();

            DOMImplementation domImpl = documentBuilder.getDOMImplementation();
            lsimpl = (DOMImplementationLS) domImpl.getFeature("LS", "3.0"); //$NON-NLS-1$ //$NON-NLS-2$

            // A second builder is created so that the XHTML serializers come from their own DOM
            // implementation instead of sharing the one behind lsimpl.
            domImpl = XMLParsers.createDocumentBuilder().getDOMImplementation();
            xhtmlLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0"); //$NON-NLS-1$ //$NON-NLS-2$

            // Set last, so the flag only becomes true after every field above is assigned.
            initDone = true;
        } catch (Exception e) {
            log.error("cannot initialize DOM implementation", e); //$NON-NLS-1$
        }

    }

    /**
     * Unsupported by default; a handler that allows writes must override this.
     */
    public int createOrUpdate(IIntegrationServiceURI iuri, Object resource, UUID stateId)
            throws TeamRepositoryException {
        throw new TeamRepositoryException("method not supported");
    }

    public abstract IItemType getItemType();

    /**
     * @throws TeamRepositoryException
     */
    public boolean isArchived(IItem item) throws TeamRepositoryException {
        try {
            Object isArchived = resolveStructuralFeature(item, "archived", boolean.class); //$NON-NLS-1$
            if (isArchived == null) {
                // no value could be resolved, treat the item as archived
                return true;
            }
            return ((Boolean) isArchived).booleanValue();
        } catch (TeamRepositoryException e) {
            return false;
        }
    }

    /**
     * @throws TeamRepositoryException
     */
    public boolean isPurged(IItem item) throws TeamRepositoryException {
        if (isArchived(item)) {
            Object isPurged = resolveStructuralFeature(item, "purged", boolean.class); //$NON-NLS-1$
            if (isPurged != null) {
                return ((Boolean) isPurged).booleanValue();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the named structural feature as the given type or null.
     * 
     * @param item
     *            the repository item containing the feature we seek
     * @param structuralFeatureName
     *            the name of the structural feature we seek
     * @param structuralFeatureType
     *            the type of the structural feature we seek
     * @return the structural feature as the given type or null if the item is null
     * @throws TeamRepositoryException
     *             if the named feature of the given type is not defined for this item
     */
    protected Object resolveStructuralFeature(IItem item, String structuralFeatureName,
            Class<?> structuralFeatureType) throws TeamRepositoryException {

        if (item != null) {
            // cf. Adapter Pattern: Item to EObject
            EObject resource = (EObject) item.getAdapter(EObject.class);
            EStructuralFeature structuralFeature = resource.eClass().getEStructuralFeature(
                    structuralFeatureName);

            // The type test compares classes exactly, so the primitive boolean.class does not
            // match a Boolean-typed feature, and the reverse is also true.
            if ((structuralFeature != null) && (structuralFeature.getEType().getInstanceClass() == structuralFeatureType)) {
                return resource.eGet(structuralFeature);
            } else {
                IItemType itemType = item.getItemType();

                // The structural feature is not found
                throw new TeamRepositoryException(//
                        String.format("Item type '%1$s.%2$s' does not define an attribute '%3$s' of type '%4$s'",
                                itemType.getNamespaceURI(), itemType.getName(), structuralFeatureName, structuralFeatureType.getCanonicalName())); //$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * @return the URI prefix that this URI handler handles.
     */
    public String getURIPrefix() {
        return uriPrefix;
    }

    /**
     * @return the IRI prefix "urn:com.ibm.rqm:"
     */
    protected String getIRIPrefix() {
        // Lazy, but the value is always the same constant, so two threads racing here both store
        // the same string.
        if (iriPrefix == null) {
            iriPrefix = "urn:com.ibm.rqm:"; //$NON-NLS-1$
        }
        return iriPrefix;
    }

    protected int getMaxUploadFeedEntries() {
        return IntegrationService.getMaxUploadFeedEntries();
    }

    protected int getMaxFeedEntries() {
        return IntegrationService.getMaxFeedEntries();
    }

    protected boolean isXssProtection() {
        return IntegrationService.isXssProtection();
    }

    protected boolean isFormatXml() {
        return IntegrationService.isFormatXml();
    }

    /**
     * @param repoService
     * @return user ID of the current context user
     * @throws TeamRepositoryException
     */
    private String getAuthenticatedUserId(IRepositoryItemService repoService)
            throws TeamRepositoryException {
        IContributorHandle authenticatedHandle = getAuthenticatedContributor();
        IContributor authenticated = (IContributor) RepositoryUtils.fetchItem(repoService,
                authenticatedHandle, new String[] { "userId" }); //$NON-NLS-1$
        return authenticated.getUserId();
    }

    /**
     * validates that the userId is actually valid (exists in users database). If it is, it will
     * return it. Otherwise it will return the currently authenticating user ID
     * 
     * @param userId
     * @param contributorService
     *            used to validate the incoming userId
     * @param repoService
     *            used to fetch the authenticated user if the incoming userId is not usable
     * @return the valid userId
     * @throws TeamRepositoryException
     */
    protected String userId2ValidUserId(String userId, IContributorService contributorService,
            IRepositoryItemService repoService) throws TeamRepositoryException {

        // The userId is only accepted when the contributor lookup finds a handle. An unknown id,
        // or a lookup that throws IllegalArgumentException or TeamRepositoryException, falls back
        // to the authenticated user instead of failing.
        if (log.isTraceEnabled()) {
            log.trace("ENTRY:" + AbstractURIHandler.class + ":userId2ValidUserId(" + userId + ")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        if (userId != null && userId.trim().length() != 0) {
            // make sure the value indicated by the userId field is valid
            IContributorHandle handle = null;
            try {
                handle = contributorService.fetchContributorByUserId(userId);
            } catch (IllegalArgumentException e) {
                // handle already null
            } catch (TeamRepositoryException e) {
                // handle already null
            }

            if (handle == null) {
                // the userId is invalid, so use the context user
                userId = getAuthenticatedUserId(repoService);

                if (log.isDebugEnabled()) {
                    log.debug("invalid userId provided. Using authenticated user ID " + userId); //$NON-NLS-1$
                }
            }

        } else {
            // userId is null or empty so use the context user
            userId = getAuthenticatedUserId(repoService);

            if (log.isDebugEnabled()) {
                log.debug("null userId provided. Using authenticated user ID " + userId); //$NON-NLS-1$
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("EXIT:" + AbstractURIHandler.class + ":userId2ValidUserId(" + userId + ")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return userId;
    }

    /**
     * tries to look up the userId and return it as a contributor UUID
     * 
     * @param userId
     * @param useDefaultUser
     *            if this parameter is true, and the userId can't be found, we uses the currently
     *            authenticating user as the default
     * @param contributorService
     * @return the UUID, or null if none could be found and useDefaultUser is false
     * @throws TeamRepositoryException
     */
    protected String userId2UUID(String userId, boolean useDefaultUser,
            IContributorService contributorService) throws TeamRepositoryException {
        UUID userItemId = userId2ItemID(userId, useDefaultUser, contributorService);
        return userItemId != null ? userItemId.getUuidValue() : null;
    }

    /**
     * tries to look up the userId and return it as a contributor item ID
     * 
     * @param userId
     * @param useDefaultUser
     *            if this parameter is true, and the userId can't be found, we uses the currently
     *            authenticating user as the default
     * @param contributorService
     * @return the item ID, or null if none could be found and <code>useDefaultUser</code> is false.
     * @throws TeamRepositoryException
     */
    protected UUID userId2ItemID(String userId, boolean useDefaultUser,
            IContributorService contributorService) throws TeamRepositoryException {
        if (log.isTraceEnabled()) {
            log.trace("ENTRY:" + AbstractURIHandler.class + ":userId2UUID(" + userId + ")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        UUID uuid = null;
        IContributorHandle contributor = null;

        if (userId != null && userId.trim().length() != 0) {
            contributor = contributorService.fetchContributorByUserId(userId);
        }

        if (contributor == null && useDefaultUser) {
            contributor = getAuthenticatedContributor();
        }

        if (contributor != null) {
            uuid = contributor.getItemId();
        }

        // The "was not found" line is written whenever tracing is on, even if a contributor was
        // found.
        if (log.isTraceEnabled()) {
            log.trace("userId" + userId + "was not found"); //$NON-NLS-1$ //$NON-NLS-2$
            log.trace("EXIT:" + AbstractURIHandler.class + ":userId2UUID(" + userId + ")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return uuid;
    }

    /**
     * tries to look up the userId and return it as a contributor UUID. If there is no such user,
     * this method uses the authenticating user ID
     * 
     * @param userId
     * @param contributorService
     * @return the UUID
     * @throws TeamRepositoryException
     */
    protected String userId2UUID(String userId, IContributorService contributorService)
            throws TeamRepositoryException {

        return userId2UUID(userId, true, contributorService);
    }

    /**
     * @param itemHandle
     *            of an item
     * @param getIfArchived
     *            if set to false, this method will return null for archived items
     * @param getIfCopyForSnapshot
     *            ignored by this implementation
     * @return external ID of the item contained in the handle
     * @throws TeamRepositoryException
     */
    public String getExternalId(IItemHandle itemHandle, boolean getIfArchived,
            boolean getIfCopyForSnapshot) throws TeamRepositoryException {
        return getExternalId(itemHandle, getIfArchived);
    }

    /**
     * @param itemHandle
     *            of an item
     * @param getIfArchived
     *            if set to false, this method will return null for archived items
     * @return external ID of the item contained in the handle
     * @throws TeamRepositoryException
     */
    public String getExternalId(IItemHandle itemHandle, boolean getIfArchived)
            throws TeamRepositoryException {

        if (log.isTraceEnabled()) {
            log.trace("ENTRY:" + AbstractURIHandler.class + ":getExternalId(" + (itemHandle != null ? itemHandle.getItemId().getUuidValue() : null) + "," + getIfArchived + ")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        // Only checked when assertions are enabled; otherwise a null handle fails with
        // NullPointerException on the next call.
        assert itemHandle != null;

        String externalId = null;

        // use the full state if present, otherwise fetch the item
        IItem item;
        // Uses the full state already held in the handle, which avoids a repository fetch.
        if (itemHandle.hasFullState()) {
            item = itemHandle.getFullState();
        } else {
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            item = RepositoryUtils.fetchItem(itemService, itemHandle);
        }

        if (!getIfArchived && isArchived(item)) {
            return null;
        }

        // cf. Adapter Pattern: Item to EObject
        EObject eobject = (EObject) item.getAdapter(EObject.class);

        // see if item has an external ID set
        EStructuralFeature externalIdFeature = eobject.eClass().getEStructuralFeature(
                "externalId"); //$NON-NLS-1$

        if (externalIdFeature != null
                && String.class == externalIdFeature.getEType().getInstanceClass()) {
            externalId = (String) eobject.eGet(externalIdFeature);
        }

        // A blank externalId is handled like a missing one. For example, prefix
        // "urn:com.ibm.rqm:", a URI prefix of "testplan" and id 42 give
        // "urn:com.ibm.rqm:testplan:42".
        if (externalId == null || externalId.trim().length() == 0) {

            // get the ID and build the externalId from the path
            EStructuralFeature idFeature = eobject.eClass().getEStructuralFeature("id"); //$NON-NLS-1$
            if (idFeature != null
                    && int.class == idFeature.getEType().getInstanceClass()) {

                int id = (Integer) eobject.eGet(idFeature);
                externalId = getIRIPrefix() + getURIPrefix() + ":" + id; //$NON-NLS-1$
            }
        }

        // An empty or blank externalId is returned as it is when the item has no int id; only null
        // is logged here.
        if (externalId == null) {

            // got neither
            log.warn("cannot determine externalId of item " + item.getItemType().getNamespaceURI() //$NON-NLS-1$
                    + ":" + item.getItemType().getName() + ":" //$NON-NLS-1$ //$NON-NLS-2$
                    + itemHandle.getItemId().getUuidValue());
        }

        if (log.isTraceEnabled()) {
            log.trace("EXIT:" + AbstractURIHandler.class + ":getExternalId(" + (itemHandle != null ? itemHandle.getItemId().getUuidValue() : null) + "," + getIfArchived + ")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        return externalId;
    }

    /**
     * calls parseLong with -1 as default
     * 
     * @param s
     * @return the long
     */
    protected long parseLong(String s) {
        return parseLong(s, -1L);
    }

    /**
     * parse the string into a long, if possible.
     * 
     * @param s
     *            string
     * @param defaultLong
     *            the default value in case the string can't be parsed
     * @return the long value represented by the string, or the default value if it can't be parsed
     */
    protected long parseLong(String s, long defaultLong) {
        // Null, empty or whitespace-only input returns the default without logging. Only text that
        // does not parse, for example "12a", or a value outside the long range is logged.
        long myLong = defaultLong;

        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                try {
                    myLong = Long.parseLong(s);
                } catch (NumberFormatException nfe) {
                    log.warn("cannot parse number " + s, nfe); //$NON-NLS-1$
                    log.warn("using default value " + defaultLong); //$NON-NLS-1$
                }
            }
        }
        return myLong;
    }

    /**
     * calls parseInt with -1 as default
     * 
     * @param s
     * @return the int
     */
    protected int parseInt(String s) {
        return parseInt(s, -1);
    }

    /**
     * parse the string into a int, if possible.
     * 
     * @param s
     *            string
     * @return the int value represented by the string, or the default value if it can't be parsed
     * @param defaultInt
     *            the default value in case the string can't be parsed
     */
    protected int parseInt(String s, int defaultInt) {
        // Same rules as parseLong: input is trimmed, blank gives the default silently, and
        // unparseable or out-of-range text is logged and gives the default.
        int myInt = defaultInt;

        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                try {
                    myInt = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    log.warn("cannot parse number " + s, nfe); //$NON-NLS-1$
                    log.warn("using default value " + defaultInt); //$NON-NLS-1$
                }
            }
        }
        return myInt;
    }

    /**
     * creates a feed entry from the parameters
     * 
     * @param id
     *            externalId of the artifact in the entry
     * @param title
     *            artifact name / title
     * @param summary
     *            summary of the artifact
     * @param updated
     *            last modification time
     * @param archived
     *            is the artifact archived?
     * @param purged
     *            is the artifact purged (or physically deleted)
     * @param etlMode
     *            are we running in ETL Mode?
     * @return the feed entry
     */
    protected FeedEntry createFeedEntry(String id, String title, String summary, String updated,
            boolean archived, boolean purged, boolean etlMode) {

        FeedEntry entry = new FeedEntry();
        entry.setFormatXml(isFormatXml());
        entry.setId(id);
        entry.setUpdated(updated);

        // in ETL mode, purged objects expose only their 'id' and 'updated'
        // attributes, not their title or summary
        if (!etlMode || !purged) {
            entry.setTitle(title);
            entry.setSummary(summary);

        }

        // The purged flag is only written for archived items, matching isPurged, where a purged
        // item is always also archived.
        if (archived) {
            if (purged) {
                entry.setPurged(true);
            }
            entry.setArchived(true);
        }

        return entry;

    }

    protected IJAXBContextService getJAXBContextService() {
        return (IJAXBContextService) getService(IJAXBContextService.class);
    }

    /**
     * clones the given node, i.e. copies all non-namespace attributes, child nodes and text and
     * assigns them to the cloned copy. Does not clone namespace definitions.
     * 
     * @param node
     * @param recursionGuard
     *            used to track exactly which nodes have been visited and recognize when recursion
     *            occurs
     * @return the cloned node
     * @throws TeamRepositoryException
     *             if recursion is detected
     */
    protected Node cloneWithoutNamespaces(Node node, List<Node> recursionGuard)
            throws TeamRepositoryException {

        if (recursionGuard.contains(node))
            throw new TeamRepositoryException("recursion detected while cloning a node");

        recursionGuard.add(node);

        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            Attr attrNode = (Attr) node;
            // The clone uses the local name with no namespace. For nodes created without namespace
            // support getLocalName() returns null, and createAttribute would then fail.
            Attr clone = attrNode.getOwnerDocument().createAttribute(attrNode.getLocalName());
            clone.setNodeValue(attrNode.getNodeValue());
            return clone;

        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element elementNode = (Element) node;
            Element clone = elementNode.getOwnerDocument().createElement(
                    elementNode.getLocalName());
            NamedNodeMap attributes = elementNode.getAttributes();

            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                Attr attribute = (Attr) attributes.item(i);

                // filter namespace nodes
                if (!attribute.getNodeName().startsWith("xmlns:"))//$NON-NLS-1$
                {
                    Attr attributeClone = (Attr) cloneWithoutNamespaces(attribute, recursionGuard);
                    clone.setAttributeNode(attributeClone);
                }
            }

            NodeList children = elementNode.getChildNodes();
            // The attribute count stored in length is reused here for the child count.
            length = children.getLength();
            for (int i = 0; i < length; ++i) {
                Node child = children.item(i);
                Node childClone = cloneWithoutNamespaces(child, recursionGuard);
                clone.appendChild(childClone);
            }
            return clone;

        } else {
            // Text, comments and other node types are deep-copied as they are, including any
            // namespace data they carry.
            return node.cloneNode(true);
        }
    }

    protected boolean isSet(String attribute) {
        if (attribute != null && attribute.length() != 0) {
            return true;
        }
        return false;
    }

    /**
     * URL-decodes the given string as UTF-8
     * 
     * @param url
     * @return the decoded string
     */
    protected String decode(String url) throws TeamRepositoryException {
        try {
            // URLDecoder also turns '+' into a space, so a literal plus sign has to be sent as
            // %2B.
            return URLDecoder.decode(url, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException u) {
            throw new TeamRepositoryException(u);
        }
    }

    protected ITeamAreaHandle getTeamArea(String url, IProjectAreaHandle expectedProjectArea,
            IRepositoryItemService itemSvc) {

        if (url == null) {
            return null;
        }

        try {
            // Takes everything after the last slash as the UUID; a URL with no slash uses the
            // whole string.
            int index = url.lastIndexOf("/") + 1; //$NON-NLS-1$
            String uuid = url.substring(index, url.length());

            // Create a handle from the uuid and fetch the team area
            ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(uuid), null);
            ITeamArea teamArea = (ITeamArea) RepositoryUtils.fetchItem(//
                    itemSvc, handle, IRepositoryItemService.COMPLETE);

            if (!teamArea.getProjectArea().getItemId().equals(expectedProjectArea.getItemId())) {
                throw new IntegrationServiceURIException(
                        "Team area does not belong to the expected project area (" //$NON-NLS-1$
                                + expectedProjectArea.getItemId().getUuidValue() + ")."); //$NON-NLS-1$
            }
            return teamArea;

        } catch (Exception e) {
            getLog().warn("Invalid team area URL " + url, e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Determines if an iteration is a child of that project's Development Timeline
     * <p>
     * This method checks whether the provided Iteration is a child of one of the provided
     * ProjectArea's non-archived development lines.
     * </p>
     * 
     * @param projectAreaHandle
     *            Handle for the ProjectArea
     * @param iterationHandle
     *            Handle for the Iteration
     * @return True if the iteration is valid under the development timeline.
     * @throws TeamRepositoryException
     *             Any repository error reading the iteration data or executing query.
     */
    protected boolean isValidProjectDevelopmentTimelineIteration(
            IProjectAreaHandle projectAreaHandle, IIterationHandle iterationHandle)
                    throws TeamRepositoryException {
        if ((projectAreaHandle == null) || (iterationHandle == null))
            return false;

        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ProjectAreaRepository projectRepository = ProjectAreaRepository
                .make(repositoryItemService);

        // Check to see if the iteration is part of an active development line (or time line).
        IDevelopmentLineHandle[] lines = projectRepository.readDevelopmentLinesProperty(
                projectAreaHandle);

        if ((lines == null) || (lines.length == 0))
            return false;

        // The iteration hierarchy needs to have an active development line in
        // its ancestors
        for (IDevelopmentLineHandle line : lines) {
            IDevelopmentLine projectDevelopmentTimeline = (IDevelopmentLine) RepositoryUtils
                    .fetchItem(repositoryItemService, line, IRepositoryItemService.COMPLETE);

            if (!projectDevelopmentTimeline.isArchived()
                    && Util.isChildIteration(projectDevelopmentTimeline.getIterations(),
                            iterationHandle, repositoryItemService))
                return true;
        } // If no active development lines for this project area are found,
          // then no need to continue, can return immediately with false.

        return false;
    }

    /**
     * get the URI of the schema document definition for this resource representation
     */
    public String getSchemaLocation() {
        String schemaLocation = URIHandlerRegistryReader.getInstance().getSchemaLocation(this);
        if (schemaLocation != null) {
            schemaLocation = schemaLocation.trim();
        }
        return schemaLocation;
    }

    /**
     * Create an Error object with the appropriate status code and message
     * 
     * @param statusCode
     *            the associated status code
     * @param message
     *            the message associated with the error
     */
    protected com.ibm.rqm.xml.bind.Error createError(int statusCode, String message) {
        return createError(statusCode, message, null);
    }

    /**
     * Create an Error object with the appropriate status code and message and stack trace
     * 
     * @param statusCode
     *            the associated status code
     * @param message
     *            the message associated with the error
     * @param throwable
     *            used to acquire the stack trace
     */
    protected com.ibm.rqm.xml.bind.Error createError(int statusCode, String message,
            Throwable throwable) {
        com.ibm.rqm.xml.bind.Error error = new com.ibm.rqm.xml.bind.Error();
        error.setStatusCode(statusCode);
        error.setMessage(message);

        // The stack trace is printed through the platform default charset but decoded as UTF-8, so
        // non-ASCII text in the trace can come out changed.
        if (throwable != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                throwable.printStackTrace(ps);
                String trace = new String(baos.toByteArray(), "UTF-8"); //$NON-NLS-1$
                error.setTrace(trace);
            } catch (UnsupportedEncodingException e) {
                log.warn("Cannot write trace to error response", e); //$NON-NLS-1$
            }
        }

        return error;
    }
    
    /**
     * Converts the given content's byte array to a rich text XML Node if possible.
     * 
     * @param content
     *            Rich text to convert to XML Node.
     * @param encoding
     *            Character encoding of buffer passed in.
     * @return Returns an XML Node object for the rich text or null if one couldn't be created.
     * @throws TeamRepositoryException
     */
    protected Node getRichTextContentNode(byte[] content, String encoding) throws TeamRepositoryException {
        // The one-element array is an output parameter: the rich text builder can store the
        // content string in it. This method ignores that value.
        String[] richTextContentStr = new String[1];
        Document document = createRichTextDocument(content, encoding, richTextContentStr);
        if (document != null) {
            return document.getFirstChild();
        }
        return null;

    }
    
    protected Document createRichTextDocument(byte[] content, String encoding, String[] richTextContentStr)
            throws TeamRepositoryException {
        Log log = getLog();
        // The per-thread silent builder is used here, not the shared builder from
        // getDocumentBuilder(), because this call can run on many threads at once.
        DocumentBuilder docBuilder = silentDocumentBuilderThreadLocal.get();
        boolean shouldTidy = IntegrationService.isTidyGet();
        RichText richText = new RichText(log, docBuilder, shouldTidy);
        return richText.toXHTML(content, encoding, richTextContentStr);

    }

    /**
     * Converts the given content's byte array to a rich text XML Element if possible. If rich text
     * cannot be created then the content is escaped and included in an XML Element for the rich
     * text.
     * 
     * @param elementName
     *            Name of element for the rich text XML Element.
     * @param elementNamespace
     *            Namespace for the rich text XML Element.
     * @param content
     *            Rich text to convert to XML Element.
     * @param encoding
     *            Character encoding of buffer passed in.
     * @return Returns an XML Element object for the rich text.
     * @throws TeamRepositoryException
     */
    protected Element createRichTextElement(String elementName, String elementNamespace,
            byte[] content, String encoding) throws TeamRepositoryException {
        Log log = getLog();
        boolean debug = log.isDebugEnabled();

        Element richTextContainerElement = null;

        String[] richTextContentStr = new String[1];
        Document document = createRichTextDocument(content, encoding, richTextContentStr);

        if (document != null) {
            // The first child of the parsed document is moved under the new container element,
            // which is created in the same document, so no import is needed.
            Node richtextContent = document.getFirstChild();
            richTextContainerElement = document.createElementNS(elementNamespace, elementName);
            richTextContainerElement.appendChild(richtextContent);
        }

        if (richTextContainerElement == null) {
            if (debug) {
                log.debug("escaping rich text content."); //$NON-NLS-1$
            }

            // Cannot create XHTML content from the given content byte array,
            // just create a rich text element with escaped content.

            document = getDocumentBuilder().newDocument();
            richTextContainerElement = document.createElementNS(elementNamespace, elementName);
            richTextContainerElement.setTextContent(richTextContentStr[0]);
        }

        return richTextContainerElement;
    }

    /**
     * Create an Element and add escaped text to it.
     * 
     * @param elementName
     *            Name of element for the plain text XML Element.
     * @param elementNamespace
     *            Namespace for the plain text XML Element.
     * @param textContent
     *            text to convert to XML Element.
     * @return Returns an XML Element object for the plain text.
     * @throws TeamRepositoryException
     */
    protected Element createPlainTextElement(String elementName, String elementNamespace,
            String textContent) throws TeamRepositoryException {
        Document document = getDocumentBuilder().newDocument();
        Element plainTextContainerElement = document.createElementNS(elementNamespace, elementName);
        plainTextContainerElement.setTextContent(textContent);
        return plainTextContainerElement;
    }

    /**
     * Replaces &amp;nbsp; entities with the numeric reference &amp;#160;
     * 
     * @param content
     *            Rich text content.
     * @param encoding
     *            Character encoding of buffer passed in.
     * @return the content with the replaced entities, or the original content if it can't be decoded
     */
    private byte[] escapeNbsp(byte[] content, String encoding) {
        try {
            String fixup = new String(content, encoding);
            // The nbsp entity is defined in HTML, not in plain XML, so it is replaced with its
            // numeric reference before XMLString parses the text as XML.
            fixup = fixup.replaceAll("&nbsp;", "&#160;"); //$NON-NLS-1$ //$NON-NLS-2$
            content = fixup.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            log.warn("cannot replace &nbsp; characters", e); //$NON-NLS-1$
        }
        return content;
    }

    /**
     * Create the OSLC RichText from the content
     * 
     * @param content
     *            Content of Rich Text
     * @param encoding
     *            Character encoding of buffer passed in.
     * @param stripRichtextTags
     *            Strip RichText tags
     * @param richtextMaxLength
     *            rich text max length
     * @return the rich text, empty if there is no content or it is too long
     * @throws TeamRepositoryException
     */
    protected Richtext createRichtext(byte[] content, String encoding, boolean stripRichtextTags,
            long richtextMaxLength) throws TeamRepositoryException {
        Richtext richtext = new Richtext();

        try {
            if (content != null && content.length > 0) {

                // A negative maximum means no limit. Content with length equal to or above the
                // maximum gives an empty Richtext; for example, a maximum of 100 rejects a
                // 100-byte buffer.
                if (richtextMaxLength >= 0 && content.length >= richtextMaxLength) {

                } else {

                    if (stripRichtextTags) {
                        // replace &nbsp; entities with numeric references
                        content = escapeNbsp(content, encoding);
                        richtext.getContent().add(
                                XMLString.createFromXMLText(new String(content, encoding))
                                        .getPlainText());

                    } else {
                        // If the content cannot be turned into XHTML, nothing is added and the
                        // result is an empty Richtext.
                        Node richTextNode = getRichTextContentNode(content, encoding);
                        if (richTextNode != null) {
                            richtext.getContent().add(richTextNode);
                        }
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }

        return richtext;
    }

    /**
     * @param content
     *            IContent
     * 
     * @return A String representation of the IContent object
     */
    protected String fromIContent(IContent content) throws TeamRepositoryException {
        return fromIContent(content, CommonUtils.isXHTMLContent(content));
    }

    /**
     * @param content
     *            IContent
     * @return A String representation of the IContent object
     */
    protected String fromIContent(IContent content, boolean isXhtml) throws TeamRepositoryException {
        if (content != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // XHTML content is read through the mapping content service, and other content through
            // the plain repository content service.
            if (isXhtml) {
                IMappingContentService mappingContentService = (IMappingContentService) getService(IMappingContentService.class);
                mappingContentService.retrieveContent(content, outputStream);
            } else {
                IContentService contentService = (IContentService) getService(IContentService.class);
                contentService.retrieveContent(content, outputStream);
            }
            try {
                // The bytes are decoded with the content's own stored encoding, not the platform
                // default.
                return outputStream.toString(content.getCharacterEncoding());
            } catch (UnsupportedEncodingException u) {
                throw new TeamRepositoryException(u);
            }
        }

        return null;

    }
}
