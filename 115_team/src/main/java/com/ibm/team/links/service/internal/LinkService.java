/*
 * Stores, deletes, archives and searches audited links between items or URIs in the repository,
 * and follows chains of them across items. Every write validates the link, marks it public and
 * runs through saveLink or deleteLink, which switch the current service context to the common
 * configuration when the link type is not configuration aware. Deletes become archive saves when
 * auto-archiving applies to an endpoint's item type. Each public finder funnels into the
 * twelve-argument findAuditableLinks, which counts query parameters and either builds one query
 * through setQueryFilter or splits the work into chunks of predicate memos and merges the chunk
 * results. Every predicate builder appends parameter values to a shared list in the same order it
 * creates the matching input args, because that list is later passed to the query by position.
 */
package com.ibm.team.links.service.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.internal.AuditableLinkUtils;
import com.ibm.team.links.common.internal.IRemoteLinkService;
import com.ibm.team.links.common.internal.ReferenceUtils;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel.AuditableLinkQueryModel;
import com.ibm.team.links.internal.links.query.BaseReferenceQueryModel.ReferenceQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel.ItemHandleQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.UnpersistedConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.lang.reflect.Array;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Serves both the local link service interface and the remote one from the same methods, so every
 * public finder below is reachable from either side.
 */
@SuppressWarnings("nls")
public class LinkService extends AbstractService implements ILinkService,
        IRemoteLinkService {
    // message keys
    private static final String NLS_linkTypeIsRegistered = "LinkService.linkTypeIsRegistered"; //$NON-NLS-1$
    /**
     * Message key reported when a finder call needs more query parameters than the code will
     * allow, even after splitting.
     */
    private static final String NLS_queryIsTooComplex = "LinkService.queryIsTooComplex";
    /**
     * Message key logged at debug level, with the calling stack frame, when a query runs with no
     * configuration on a configuration-aware server.
     */
    private static final String NLS_configNotSetDuringQuery = "LinkService.configNotSetDuringQuery";

    /**
     * Server configuration property key; isAutoLinkArchivingEnabled reads it and
     * setAutoLinkArchivingEnabled writes it.
     */
    private static final String TSP_autoLinkArchiving_enabled = "autoLinkArchiving.enabled"; //$NON-NLS-1$

    // Number of parameters above which a query is split into several smaller queries.
    private static final int MAX_QUERY_PARAMETERS = 75;
    
    // Limit the number of predicates to such a number that the query will not take a huge
    // amount of time to execute.  We don't know what this is, so we make a rough estimate
    // here.  This is a safety net.
    private static final int MAX_COMPLEXITY = 150;

    /**
     * Created once in the constructor with this service as its argument, and the same instance is
     * returned by every successful getServiceLibrary call.
     */
    private final ILinkServiceLibrary linkServiceLibrary;
    
    private JazzLog log = JazzLog.getLog(LinkService.class);
    private Messages messages = Messages.getMessages(LinkService.class);

    /**
     * The library is built here rather than lazily, so getServiceLibrary never has to create it.
     */
    public LinkService() {
        this.linkServiceLibrary = new AuditableLinkServiceLibrary(this);
    }

    /**
     * Compares classes by identity, so only the exact ILinkServiceLibrary class is accepted; any
     * other class, including a subinterface, leads to an IllegalArgumentException that names both
     * classes.
     */
    public Object getServiceLibrary(Class interfaceClass) {
        if (interfaceClass == ILinkServiceLibrary.class)
            return linkServiceLibrary;

        String pattern = "The class {0} is not supported.  Only {1} is supported.";
        String message = NLS.bind(pattern, interfaceClass, ILinkServiceLibrary.class.getName());
        throw new IllegalArgumentException(message);
    }

    /**
     * Validation and the context change happen before the transaction starts, so an invalid link
     * throws without any transaction being opened. The false passed to validateLink means a
     * registered link type is not required here.
     */
    public void saveAuditableLink(final ILink link)
            throws TeamRepositoryException {
        validateLink(link, false);
        setContext(link);
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                saveLink(getRepoItemService(), link, false);
                return null;
            }
        });
    }

    private void validateLink(ILink link, boolean requireRegisteredLinkType)
            throws TeamRepositoryException {
        AuditableLinkUtils.INSTANCE.validateLink(link, requireRegisteredLinkType);
    }

    private void setContext(ILink link) {
        // Overwrites whatever context id the caller set, so every link saved through this service
        // carries the public context.
        link.setContextId(com.ibm.team.repository.common.IContext.PUBLIC);
    }

    /**
     * For callers already inside a transaction: it validates and sets the context like
     * saveAuditableLink but saves through saveItemInTxn and opens no transaction of its own.
     */
    public void saveAuditableLinkInTxn(final ILink link) throws TeamRepositoryException {
        validateLink(link, false);
        setContext(link);
        saveLink(getRepoItemService(), link, true);
    }

    public void saveAuditableLinks(final ILink[] links)
            throws TeamRepositoryException {
        // An empty array returns before any validation or transaction work.
        if (links.length == 0) {
            // nothing to save
            return;
        }

        // Every link is validated before the first save, so one invalid link stops the whole batch
        // before anything is written.
        for (ILink link : links) {
            validateLink(link, false);
            setContext(link);
        }

        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // The item service is looked up once and reused for every link in the batch, and
                // all saves run inside this one runInTransaction call.
                IRepositoryItemService itemService = getRepoItemService();
                for (ILink element : links) {
                    saveLink(itemService, element, false);
                }
                return null;
            }
        });
    }

    /**
     * Rethrows the constraint failure with the link type id and endpoint URI details appended in
     * brackets. For a link of type id "t" whose source URI has 12 characters, the new message is
     * the old message followed by " [Link URI Details: Link type id: t. Source reference length:
     * 12, uri: ...]".
     */
    private void handlePropertyConstraintException(PropertyConstraintException e, ILink link) throws PropertyConstraintException {
        StringBuilder msg = new StringBuilder("Link URI Details: ");
        if (link == null) {
            msg.append("Link is null.");
            return;
        }

        String typeId = link.getLinkTypeId();
        String message = NLS.bind("Link type id: {0}.", typeId);
        msg.append(message);

        // The cast requires the endpoint objects to be Reference instances; the URI details come
        // from that class rather than from the reference interface.
        Reference src = (Reference) link.getSourceRef();
        if (src != null) {
            // Both checks are needed: the URI must be explicitly set and also non-null before its
            // length can be read.
            if (src.isSetUri()
                    && src.getUri() != null) {
                String uri = src.getUri();
                int length = uri.length();
                message = NLS.bind("Source reference length: {0}, uri: {1}. ", length, uri);
                msg.append(' ').append(message);
            }
        }

        Reference trg = (Reference) link.getTargetRef();
        if (trg != null) {
            if (trg.isSetUri()
                    && trg.getUri() != null) {
                String uri = trg.getUri();
                int length = uri.length();
                message = NLS.bind("Target reference length: {0}, uri: {1}. ", length, uri);
                msg.append(' ').append(message);
            }
        }

        // The details are logged at debug level before the exception is rethrown, so they also
        // appear in the server log.
        log.debug("LinkService caught PropertyConstraintException. Reference URI details: {0}",
                msg);
        String exceptionMessage = e.getMessage();
        String thrownMessage = NLS.bind("{0} [{1}]", exceptionMessage, msg);
        // The first exception is kept as the cause, so its stack trace survives the rethrow.
        throw new PropertyConstraintException(thrownMessage, e);
    }

    public void deleteAuditableLink(final ILink link)
            throws TeamRepositoryException {
        // The archive-or-delete decision is made inside the transaction. The archive branch calls
        // archiveAuditableLink, which itself calls runInTransaction from within this one.
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                if (isAutoArchived(link))
                    archiveAuditableLink(link);
                else
                    deleteLink(getRepoItemService(), link, true);
                return null;
            }
        });
    }

    public void deleteAuditableLinks(final ILinkHandle[] links)
            throws TeamRepositoryException {
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                IRepositoryItemService itemService = getRepoItemService();
                // Each handle is judged on its own, so one batch can archive some links and delete
                // others.
                for (ILinkHandle link : links) {
                    if (isAutoArchived(link))
                        archiveAuditableLink(link);
                    else
                        deleteLink(itemService, link, true);
                }
                return null;
            }
        });
    }

    public void archiveAuditableLink(final ILinkHandle link)
            throws TeamRepositoryException {
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // The stored item is fetched again and a working copy is edited, so archiving
                // works from a bare handle and never changes the caller's object.
                IRepositoryItemService s = getRepoItemService();
                AuditableLink l = (AuditableLink) s.fetchItem(link, null)
                        .getWorkingCopy();
                l.setArchived(true);
                // Saving through saveLink keeps the configuration switch for
                // non-configuration-aware link types, and archiving is an ordinary save of the
                // archived flag.
                saveLink(s, l, false);
                return null;
            }
        });
    }

    public void archiveAuditableLinks(final ILinkHandle[] links)
            throws TeamRepositoryException {
        runInTransaction(false, new ITransactionRunnable() {
            // This field is set when the anonymous runnable is created, which happens before
            // runInTransaction is called, so one item service serves every link in the loop.
            final IRepositoryItemService s = getRepoItemService();
            public Object run() throws TeamRepositoryException {
                for (ILinkHandle element : links) {
                    AuditableLink l = (AuditableLink) s.fetchItem(element, null)
                            .getWorkingCopy();
                    l.setArchived(true);
                    saveLink(s, l, false);
                }
                return null;
            }
        });
    }

    /**
     * When the link's type exists and is not configuration aware, the current context's
     * configuration is swapped for the common configuration during the save and the previous value
     * is restored in the finally block, even when the save throws. A link with no link type is
     * saved under whatever configuration is current. The inTxn flag picks saveItemInTxn or
     * saveItem.
     */
    private void saveLink(IRepositoryItemService r, ILink l, boolean inTxn)
            throws TeamRepositoryException {
        IConfiguration oldConfig = null;
        ILinkType lt = l.getLinkType();
        boolean resetConfig = false;
        if (lt != null && !lt.isConfigAware()) {
            oldConfig = TeamServiceContext.getCurrent().getConfiguration();
            resetConfig = true;
            TeamServiceContext.getCurrent()
                    .setConfiguration(UnpersistedConfiguration.COMMON_CONFIGURATION);
        }

        try {
            if (inTxn) {
                r.saveItemInTxn(l);
            } else {
                r.saveItem(l);
            }
        } catch (PropertyConstraintException e) {
            handlePropertyConstraintException(e, l);
        } finally {
            if (resetConfig) {
                TeamServiceContext.getCurrent().setConfiguration(oldConfig);
            }

        }
    }

    /**
     * Fetches the full link first, because the link type is needed to decide the configuration
     * switch; when the argument is only a handle, this costs a repository fetch before the delete.
     */
    private void deleteLink(IRepositoryItemService r, ILinkHandle l, boolean inTxn)
            throws TeamRepositoryException {
        IConfiguration oldConfig = null;
        ILink link = fetchLink(l);
        ILinkType lt = link.getLinkType();
        boolean resetConfig = false;
        // Same rule as in saveLink: a non-configuration-aware type is deleted under the common
        // configuration, and the previous configuration is put back in the finally block.
        if (lt != null && !lt.isConfigAware()) {
            oldConfig = TeamServiceContext.getCurrent().getConfiguration();
            resetConfig = true;
            TeamServiceContext.getCurrent()
                    .setConfiguration(UnpersistedConfiguration.COMMON_CONFIGURATION);
        }

        try {
            if (inTxn) {
                r.deleteItemInTxn(l);
            } else {
                r.deleteItem(l);
            }
        } finally {
            if (resetConfig) {
                TeamServiceContext.getCurrent().setConfiguration(oldConfig);
            }
        }
    }

    /**
     * A handle that is already a full ILink is returned as is; any other handle is fetched with a
     * null profile argument.
     */
    private ILink fetchLink(ILinkHandle h) throws TeamRepositoryException {
        if (h instanceof ILink)
            return (ILink) h;
        else
            return (ILink) getRepoItemService().fetchItem(h, null);
    }

    /**
     * Returns null for a null or empty array, which the AND and OR helpers treat as no constraint.
     * One id yields name = ?; several ids yield name IN (?, ?, ...) with one arg per id. For ids
     * {"a", "b"}, two string args are created and "a" then "b" are appended to queryParams in the
     * same order.
     */
    protected static IPredicate constructLinkTypePredicate(IQuery query, List<Object> queryParams,
            String... linkTypeIds) {
        if (linkTypeIds == null || linkTypeIds.length == 0) {
            return null;
        }

        if (linkTypeIds.length == 1) {
            IStringInputArg placeholder = query.newStringArg();
            IPredicate eqPred = AuditableLinkQueryModel.ROOT
                    .name()._eq(placeholder);
            queryParams.add(linkTypeIds[0]);
            return eqPred;
        }

        // more than one link type
        IStringInputArg[] placeholders = new IStringInputArg[linkTypeIds.length];
        int ndx = 0;
        for (String linkType : linkTypeIds) {
            placeholders[ndx++] = query.newStringArg();
            queryParams.add(linkType);
        }
        return AuditableLinkQueryModel.ROOT.name()._in(placeholders);
    }

    /**
     * Sorts the references into item handles and URI details, then builds the item predicate
     * before the URI predicate so the item parameters come first in queryParams. Null references
     * are skipped, item references that do not resolve or have no referenced item are skipped, and
     * URI references with a null URI are skipped. Any other kind of reference throws
     * InternalRepositoryException. When nothing survives, the result is null.
     */
    protected static <T extends IReference> IPredicate constructEndpointPredicate(boolean querySourceRef,
            boolean queryTargetRef, boolean ignoreUriQueryParams, IQuery query, List<Object> queryParams,
            @SuppressWarnings("unchecked") T... references) throws InternalRepositoryException {
        if (references == null || references.length == 0) {
            return null;
        }
        List<IItemHandle> itemReferences = new ArrayList<IItemHandle>();
        List<URIReferenceInfo> uriReferences = new ArrayList<URIReferenceInfo>();
        for (T ref : references) {
            if (ref != null) {
                if (ref.isItemReference()) {
                    IItemReference iRef = (IItemReference) ref;
                    // Both checks must pass: the reference has to resolve, and its referenced item
                    // must be non-null before it is used as a query parameter.
                    if (iRef.resolve() != null) {
                        if (iRef.getReferencedItem() != null) {
                            itemReferences.add(iRef.getReferencedItem());
                        }
                    }
                } else if (ref.isURIReference()) {
                    IURIReference uriRef = (IURIReference) ref;
                    URI uri = uriRef.getURI();
                    if (uri != null) {
                        // Only the URI's string form and the reference's content type are kept;
                        // setContextType stores the content type in the info object.
                        String s = uriRef.getURI().toString();
                        URIReferenceInfo referenceInfo = new URIReferenceInfo();
                        referenceInfo.setURI(s);
                        referenceInfo.setContextType(uriRef.getContentType());
                        uriReferences.add(referenceInfo);
                    }
                } else {
                    String pattern = "Unexpected type of reference: {0}";
                    String message = NLS.bind(pattern, ref);
                    throw new InternalRepositoryException(message);
                }
            }
        }
        IPredicate itemRefPred = constructItemEndpointPredicate(querySourceRef, queryTargetRef, query, queryParams,
                itemReferences);
        IPredicate uriRefPred = constructURIEndpointPredicate(querySourceRef, queryTargetRef, ignoreUriQueryParams,
                query, queryParams, uriReferences);
        // An item predicate and a URI predicate are ORed, so a link matches through either kind of
        // reference in the same call.
        return OR(itemRefPred, uriRefPred);
    }

    protected static IPredicate constructItemEndpointPredicate(boolean querySourceRef,
            boolean queryTargetRef,
            IQuery query, List<Object> queryParams,
            Collection<IItemHandle> itemHandles) throws InternalRepositoryException {
        // The empty check comes before the source/target check, so an empty collection returns
        // null even when neither end is requested.
        if (itemHandles.isEmpty()) {
            // no such reference: no predicate
            return null;
        }
        checkQueryingSourceOrTarget(querySourceRef, queryTargetRef);
        // Each handle gets one input arg, and its value is appended to queryParams right next to
        // it, keeping args and values in step.
        List<IItemHandleInputArg> argRefs = new ArrayList<IItemHandleInputArg>(itemHandles.size());
        for (IItemHandle handle : itemHandles) {
            queryParams.add(handle);
            argRefs.add(query.newItemHandleArg());
        }
        IItemHandleInputArg[] argRefsArray = argRefs.toArray(new IItemHandleInputArg[argRefs
                .size()]);

        IPredicate sourcePredicate = null;
        IPredicate targetPredicate = null;
        AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
        if (querySourceRef) {
            sourcePredicate = model.sourceRef()
                    .referencedItem()
                    ._in(argRefsArray);
            // Setting the array to null records that the first set of args now belongs to the
            // source predicate.
            argRefsArray = null;
        }
        if (queryTargetRef) {
            // When the source predicate already took the args, the target predicate gets deep
            // copies. The handle values were appended to queryParams only once, in the loop above.
            if (argRefsArray == null) {
                // Do a deep copy, because the same references can't
                // be used in more than one predicate.
                Collection<IItemHandleInputArg> argRefsCopy = EcoreUtil.copyAll(argRefs);
                argRefsArray = argRefsCopy.toArray(new IItemHandleInputArg[argRefsCopy.size()]);
            }
            targetPredicate = model.targetRef()
                    .referencedItem()
                    ._in(argRefsArray);
        }
        // With both ends requested, a link matches if either its source or its target refers to
        // one of the handles.
        return OR(sourcePredicate, targetPredicate);
    }

    /**
     * Throws unless at least one of the two flags is true; every endpoint and item type builder
     * calls it once it knows it has something to constrain.
     */
    private static void checkQueryingSourceOrTarget(boolean querySourceRef, boolean queryTargetRef)
            throws InternalRepositoryException {
        if (querySourceRef)
            return;
        if (queryTargetRef)
            return;
        throw new InternalRepositoryException("Need to query at least the source or the target"); //$NON-NLS-1$
    }

    /**
     * Builds the URI predicate for each requested end separately. Each call to the inner builder
     * creates new args and appends the values again, so with both ends requested, two URIs without
     * content types produce four parameters.
     */
    private static IPredicate constructURIEndpointPredicate(boolean querySourceRef, boolean queryTargetRef,
            boolean ignoreUriQueryParams, IQuery query, List<Object> queryParams,
            List<URIReferenceInfo> uris)
            throws InternalRepositoryException {
		if (uris.isEmpty()) {
            // no such reference: no predicate
            return null;
        }
        checkQueryingSourceOrTarget(querySourceRef, queryTargetRef);

        IPredicate sourcePredicate = null;
        IPredicate targetPredicate = null;
        AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
        if (querySourceRef) {
            ReferenceQueryModel refModel = model.sourceRef();
            sourcePredicate = constructURIEndpointPredicate(ignoreUriQueryParams, query, queryParams,
                    uris, refModel);
        }
        if (queryTargetRef) {
            ReferenceQueryModel refModel = model.targetRef();
            targetPredicate = constructURIEndpointPredicate(ignoreUriQueryParams, query, queryParams,
		                                    				   uris, refModel);
        }
        return OR(sourcePredicate, targetPredicate);
    }

    /**
     * Builds the URI predicate for one end. In exact mode, URIs without a content type share one
     * IN predicate, and each URI with a content type gets its own (uri = ? AND contentType = ?)
     * pair, all ORed together. In ignore mode, every URI becomes a LIKE prefix match, with a
     * content type test added when one is present.
     */
    private static IPredicate constructURIEndpointPredicate(boolean ignoreUriQueryParams, IQuery query,
    		                                              List<Object> queryParams, List<URIReferenceInfo> allURIReferences,
    		                                              ReferenceQueryModel refModel) {
        if (allURIReferences.isEmpty()) {
            return null;
        }
        if (!ignoreUriQueryParams) {
            List<URIReferenceInfo> uriReferencesWithContentTypes = new ArrayList<URIReferenceInfo>();
            List<URIReferenceInfo> uriReferencesWithoutContentTypes = new ArrayList<URIReferenceInfo>();

            // The split keeps the input order inside each group, so parameter order follows the
            // caller's reference order within each group.
            processURIReferences(allURIReferences, uriReferencesWithContentTypes, uriReferencesWithoutContentTypes);

            IPredicate uriWithoutContentTypesPredicate = null;
            IPredicate uriWithContentTypePredicate = null;
            // All URIs without a content type go into one IN list, so n such URIs cost n args but
            // only one predicate.
            if (uriReferencesWithoutContentTypes.size() != 0) {
                List<IStringInputArg> argRefs = new ArrayList<IStringInputArg>(uriReferencesWithoutContentTypes.size());
                for (URIReferenceInfo uriReferenceInfo : uriReferencesWithoutContentTypes) {
                    queryParams.add(uriReferenceInfo.getURI());
                    argRefs.add(query.newStringArg());
                }
                IStringInputArg[] argRefsArray = argRefs.toArray(new IStringInputArg[argRefs.size()]);
                uriWithoutContentTypesPredicate = refModel.uri()._in(argRefsArray);
            }
            for (URIReferenceInfo uriReferenceInfo : uriReferencesWithContentTypes) {
                // create a separate predicate for each uri with a content type
                // in order to match the uri and contenttype parameters
                IPredicate uriPredicate = refModel.uri()._eq(query.newStringArg());
                queryParams.add(uriReferenceInfo.getURI());
                IPredicate contentTypePredicate = refModel.contentType()._eq(query.newStringArg());
                queryParams.add(uriReferenceInfo.getContentType());
                IPredicate uriReferencePredicate = AND(uriPredicate, contentTypePredicate);
                // Pairs are ORed so a link matches any one URI and content type combination, never
                // a URI from one pair with a content type from another.
                uriWithContentTypePredicate = OR(uriWithContentTypePredicate, uriReferencePredicate);
            }
            return OR(uriWithoutContentTypesPredicate, uriWithContentTypePredicate);
        } else {
            IPredicate result = null;
            for (final URIReferenceInfo uriReferenceInfo : allURIReferences) {
                String fullUri = uriReferenceInfo.getURI();
                String uriParam = fullUri;
                // Only the first '?' counts; everything from it onward is dropped before matching.
                int index = fullUri.indexOf('?');
                if (index != -1) {
                    uriParam = fullUri.substring(0, index);
                }
                // The trailing '%' makes this a prefix match: "a/b?x=1" becomes "a/b%", which
                // matches any stored URI that starts with "a/b", whatever query string it has.
                uriParam = uriParam + '%';
                IPredicate uriPredicate = refModel.uri()._like(query.newStringArg());
                queryParams.add(uriParam);
                IPredicate uriReferencePredicate = uriPredicate;
                String contentType = uriReferenceInfo.getContentType();
                // The content type is only tested when it is non-null; a reference with no content
                // type matches stored references with any content type.
                if (contentType != null) {
                    IPredicate contentTypePredicate = refModel.contentType()._eq(query.newStringArg());
                    queryParams.add(uriReferenceInfo.getContentType());
                    uriReferencePredicate = AND(uriPredicate, contentTypePredicate);
                }

                result = OR(result, uriReferencePredicate);
            }
            return result;
        }
    }

    /**
     * Partitions the URI details by whether the content type is null, keeping the original order
     * within each output list.
     */
    private static void processURIReferences(List<URIReferenceInfo> allURIReferences,
    		                                 List<URIReferenceInfo> uriReferencesWithContentTypes,
                                             List<URIReferenceInfo> uriReferencesWithoutContentTypes) {
        for (URIReferenceInfo uriReferenceInfo : allURIReferences) {
            if (uriReferenceInfo.getContentType() == null) {
                uriReferencesWithoutContentTypes.add(uriReferenceInfo);
            } else {
                uriReferencesWithContentTypes.add(uriReferenceInfo);
            }
        }
    }

    /**
     * Returns null when there is no item type. Otherwise it adds the item type as one parameter
     * and, for each requested end, tests whether the referenced item is of that type, ORing the
     * two tests.
     */
    private static IPredicate constructItemTypePredicate(boolean querySourceRef,
            boolean queryTargetRef,
            IQuery query, List<Object> queryParams,
            IItemType itemType) throws InternalRepositoryException {
        if (itemType == null) {
            // no item type: no predicate
            return null;
        }
        checkQueryingSourceOrTarget(querySourceRef, queryTargetRef);
        // The value is appended before the arg is created; both helpers run in this order every
        // time, so the positions still line up.
        queryParams.add(itemType);
        IItemTypeInputArg arg = query.newItemTypeArg();

        IPredicate sourcePredicate = null;
        IPredicate targetPredicate = null;
        AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
        if (querySourceRef) {
            ItemHandleQueryModel handleModel = model.sourceRef()
                    .referencedItem();
            sourcePredicate = handleModel
                    ._isTypeOf(arg);
        }
        if (queryTargetRef) {
            ItemHandleQueryModel handleModel = model.targetRef()
                    .referencedItem();
            targetPredicate = handleModel
                    ._isTypeOf(arg);
        }
        return OR(sourcePredicate, targetPredicate);
    }

    /**
     * Null stands for no constraint, so OR with null returns the other side, and two nulls give
     * null. Only two real predicates are joined with _or.
     */
    private static IPredicate OR(IPredicate a, IPredicate b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return a._or(b);
    }

    /**
     * Same null rule as OR: AND(null, p) is p and AND(null, null) is null, so optional parts can
     * be chained without checks.
     */
    private static IPredicate AND(IPredicate a, IPredicate b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return a._and(b);
    }

    /**
     * Checks each reference's validity first, then applies the same references and item type to
     * whichever ends the flags select. requireSourceAndTarget is passed as false, so with both
     * flags true a link matches at its source or its target. This path never sets a time range, so
     * archived links are excluded.
     */
    private Object[] findAuditableLinks(String[] linkTypeIds, 
                                        IReference[] references,
                                        IItemType itemType,
                                        boolean querySourceRef,
                                        boolean queryTargetRef,
                                        boolean ignoreUriQueryParams
                                        )
            throws TeamRepositoryException {
        if (references != null) {
            for (IReference reference : references) {
                ReferenceUtils.INSTANCE.checkValidity(reference);
            }
        }
        // A false flag turns that end's references and type into null, which removes that end from
        // the query entirely.
        IReference[] sourceRefs = querySourceRef ? references : null;
        IReference[] targetRefs = queryTargetRef ? references : null;
        IItemType sourceType = querySourceRef ? itemType : null;
        IItemType targetType = queryTargetRef ? itemType : null;
        return findAuditableLinks(linkTypeIds, false,
                sourceRefs, sourceType, ignoreUriQueryParams,
                targetRefs, targetType, ignoreUriQueryParams);
    }

    /**
     * Single-reference form: the reference constrains exactly one end, chosen by
     * isReferenceSource, and no item type is applied.
     */
    private Object[] findAuditableLinks(String[] linkTypeIds,
                                        IReference reference,
                                        boolean isReferenceSource,
                                        boolean ignoreUriQueryParams
                                        )
            throws TeamRepositoryException {
        ReferenceUtils.INSTANCE.checkValidity(reference);
        IReference[] refs = new IReference[] { reference };
        IReference[] sourceRefs = isReferenceSource ? refs : null;
        IReference[] targetRefs = isReferenceSource ? null : refs;
        return findAuditableLinks(linkTypeIds, false,
                sourceRefs, null, ignoreUriQueryParams,
                targetRefs, null, ignoreUriQueryParams);
    }

    /**
     * Builds one filter: link type AND endpoints AND modified range AND (unless includeArchived)
     * not archived. Within each end, a reference match OR an item type match is enough. The two
     * ends are ANDed when requireSourceAndTarget is set and ORed otherwise. Parameters are
     * appended in this order: link types, source references, source type, target references,
     * target type.
     */
    private void setQueryFilter(IQuery query,
                                List<Object> queryParams,
                                String[] linkTypeIds,
                                boolean requireSourceAndTarget,
                                IReference[] sourceReferences,
                                IItemType sourceItemType,
                                boolean ignoreSourceUriQueryParams,
                                IReference[] targetReferences,
                                IItemType targetItemType,
                                boolean ignoreTargetUriQueryParams,
                                final Timestamp modifiedAfter,
                                final Timestamp modifiedBefore,
                                final boolean includeArchived)
            throws InternalRepositoryException {
        IPredicate linkTypePredicate = constructLinkTypePredicate(query, queryParams, linkTypeIds);
        IPredicate sourceReferencesPredicate = constructEndpointPredicate(true, false,
                ignoreSourceUriQueryParams, query, queryParams,
                sourceReferences);
        IPredicate sourceTypesPredicate = constructItemTypePredicate(true, false, query, queryParams,
                sourceItemType);
        IPredicate targetReferencesPredicate = constructEndpointPredicate(false, true,
                ignoreTargetUriQueryParams, query, queryParams,
                targetReferences);
        IPredicate targetTypesPredicate = constructItemTypePredicate(false, true, query,
                queryParams, targetItemType);
        // Both time bounds are inclusive and are passed directly into the predicate rather than
        // added to queryParams.
        IPredicate modBefore = modifiedBefore == null ? null
                : AuditableLinkQueryModel.ROOT
                        .modified()
                        ._ltOrEq(modifiedBefore);
        IPredicate modAfter = modifiedAfter == null ? null
                : AuditableLinkQueryModel.ROOT
                        .modified()
                        ._gtOrEq(modifiedAfter);
        IPredicate mod = AND(modBefore, modAfter);
        IPredicate archivePredicate = includeArchived
                ? null
                : AuditableLinkQueryModel.ROOT
                        .archived()
                        ._isFalse();
        IPredicate sourcePredicates = OR(sourceReferencesPredicate, sourceTypesPredicate);
        IPredicate targetPredicates = OR(targetReferencesPredicate, targetTypesPredicate);
        IPredicate endpointPredicates = requireSourceAndTarget
                ? AND(sourcePredicates, targetPredicates)
                : OR(sourcePredicates, targetPredicates);
        IPredicate filter = AND(linkTypePredicate, endpointPredicates);
        filter = AND(filter, mod);
        filter = AND(filter, archivePredicate);
        // The filter is null only when no part adds a constraint, which needs includeArchived to
        // be true; the query is then left without a filter.
        if (filter != null)
            query.filter(filter);
        // Runs after the filter is set, so the all-streams setting applies to the finished query.
        handleNonExistentConfiguration(query);
    }

    /**
     * Chunked form used by the split path in findAuditableLinks. Link types are ANDed with the OR
     * of every memo's predicate, then with the optional time range and the archived test. Unlike
     * the other overload there is no requireSourceAndTarget, because the split path only runs when
     * endpoints are ORed.
     */
    private void setQueryFilter(IItemQuery query,
                                List<Object> queryParams,
                                String[] linkTypeIds,
                                List<IPredicateMemo> endpointPredicateMemos,
                                final Timestamp modifiedAfter,
                                final Timestamp modifiedBefore,
                                final boolean includeArchived)
            throws InternalRepositoryException {
        IPredicate linkTypePredicate = constructLinkTypePredicate(query, queryParams, linkTypeIds);

        /* When there are many predicates, merge adjacent memos of the same kind of
         * references to reduce the number of predicates.  Only adjacent memos are
         * merged.
         */
        if (endpointPredicateMemos.size() > 10) {
            List<IPredicateMemo> temporary = new ArrayList<IPredicateMemo>();
            // Each memo is offered to the last entry in the list. Two single memos merge into a
            // new group memo that replaces the last entry; a group memo absorbs the new memo in
            // place; otherwise the memo is appended. For source refs S1, S2, S3 and then target
            // ref T1, the list ends up as one source group holding three refs, followed by T1.
            for (IPredicateMemo currentMemo : endpointPredicateMemos) {
                if (temporary.size() > 0) {
                    IPredicateMemo lastMemo = temporary.get(temporary.size() - 1);
                    IPredicateMemo merged = lastMemo.merge(currentMemo);
                    if (merged == lastMemo)
                        /* Merged into the last memo. */
                        continue;
                    if (merged != null) {
                        /* Merged into a new memo. */
                        temporary.set(temporary.size() - 1, merged);
                        continue;
                    }
                }
                /* Didn't work. */
                temporary.add(currentMemo);
            }
            endpointPredicateMemos = temporary;
        }

        // Memos are alternatives within a chunk, so their predicates are ORed; each one appends
        // its own values to queryParams as it is built.
        IPredicate endpointPredicates = null;
        for (IPredicateMemo predicateMemo : endpointPredicateMemos) {
            IPredicate endpointPredicate = predicateMemo.constructPredicate(query, queryParams);
            endpointPredicates = OR(endpointPredicates, endpointPredicate);
        }

        IPredicate archivePredicate = includeArchived
                ? null
                : AuditableLinkQueryModel.ROOT
                        .archived()
                        ._isFalse();
        IPredicate modBefore = modifiedBefore == null ? null
                : AuditableLinkQueryModel.ROOT
                        .modified()
                        ._ltOrEq(modifiedBefore);
        IPredicate modAfter = modifiedAfter == null ? null
                : AuditableLinkQueryModel.ROOT
                        .modified()
                        ._gtOrEq(modifiedAfter);
        IPredicate filter = AND(linkTypePredicate, endpointPredicates);
        filter = AND(filter, AND(modBefore, modAfter));
        filter = AND(filter, archivePredicate);
        if (filter != null)
            query.filter(filter);
        handleNonExistentConfiguration(query);
    }

    /**
     * Only when the current context has no configuration and the server is configuration aware is
     * the query widened to all streams; the caller's stack frame is logged first when debug
     * logging is enabled.
     */
    private void handleNonExistentConfiguration(IQuery query) {
        if (TeamServiceContext.getCurrent().getConfiguration() == null
            && SimpleServerDescription.INSTANCE.isConfigurationAware()) {
            // No configuration is set on a configuration aware server:
            // query against all streams.
            if (log.isDebugEnabled())
                log.debugMsg(NLS_configNotSetDuringQuery, findCaller());
            query.setQueryAgainstAllStreams(true);
        }
    }

    /**
     * Find the first stack frame outside the links, JDK and Eclipse
     * packages, to report who ran the query.
     *
     * @return the first interesting stack trace information.
     */
    private StackTraceElement findCaller() {
        // The first frames come from Thread.getStackTrace and the link code itself, and the
        // "java." and "com.ibm.team.links." prefixes skip them. null is returned when every frame
        // matches one of the prefixes.
        final String[] ignorePrefixes = {
                "com.ibm.team.links.", //$NON-NLS-1$
                "sun.", //$NON-NLS-1$
                "java.", //$NON-NLS-1$
                "org.eclipse.", //$NON-NLS-1$
        };
        for (final StackTraceElement e : Thread.currentThread().getStackTrace()) {
            boolean ignored = false;
            for (String p : ignorePrefixes)
                if (e.getClassName().startsWith(p))
                    ignored |= true;
            if (! ignored)
                return e;
        }
        return null;
    }

    /**
     * Runs the query, then fetches the matching items 500 handles at a time with the complete
     * profile. Null entries in a fetched page are dropped, so the result can be shorter than the
     * number of handles. The query result is closed in the finally block whether or not a fetch
     * throws.
     */
    private ILink[] queryItems(IItemQuery query, Object params[]) throws TeamRepositoryException {
        IItemQueryResult aResult = null;
        try {
            aResult = getQueryService().queryItems(query, params);
            List<ILink> results = new ArrayList<ILink>(100);
            while (aResult.hasNext()) {
                IItem[] items = getRepoItemService().fetchItems(
                        aResult.nextHandles(500),
                        IRepositoryItemService.COMPLETE);
                for (IItem item : items) {
                    if (item != null) {
                        ILink link = (ILink) item;
                        results.add(link);
                    }
                }
            }
            return results.toArray(new ILink[results.size()]);
        } finally {
            if (aResult != null)
                aResult.close();
        }
    }

    /**
     * Like queryItems, but each page of 500 handles is expanded into handles for all stored states
     * of those items, and every state is fetched in one call after the loop. The query runs before
     * the try block, so a failing query leaves nothing to close.
     */
    private ILink[] queryStates(IItemQuery query, Object params[]) throws TeamRepositoryException {
        IRepositoryItemService ris = getRepoItemService();
        IInternalRepositoryItemService iris = getInternalRepositoryItemService();
        IServerQueryService sqs = getQueryService();
        IItemQueryResult aResult = sqs.queryItems(query, params);
        try {
            List<IAuditableHandle> stateHandles = new LinkedList<IAuditableHandle>();
            while (aResult.hasNext()) {
                IItemHandle states[] = iris.fetchMultipleAllStates(ItemUtil.cast(
                        aResult.nextHandles(500), IAuditableHandle[].class));
                for (IItemHandle state : states)
                    stateHandles.add((IAuditableHandle) state);
            }
            IAuditable auditables[] = ris.fetchStates(
                    stateHandles.toArray(new IAuditableHandle[stateHandles.size()]),
                    IRepositoryItemService.COMPLETE);
            // Each fetched state is cast to ILink, so the array holds one entry per state rather
            // than one per link.
            return ItemUtil.cast(auditables, ILink[].class);
        } finally {
            aResult.close();
        }
    }

    /**
     * Convenience form: no time bounds, archived links excluded, and only current states returned.
     */
    public ILink[] findAuditableLinks(String[] linkTypeIds, boolean requireSourceAndTarget,
            IReference[] sourceReferences, IItemType sourceItemType,
            boolean ignoreSourceUriQueryParams,
            IReference[] targetReferences, IItemType targetItemType,
            boolean ignoreTargetUriQueryParams)
            throws TeamRepositoryException {
        return findAuditableLinks(linkTypeIds, requireSourceAndTarget,
                sourceReferences, sourceItemType, ignoreSourceUriQueryParams,
                targetReferences, targetItemType, ignoreTargetUriQueryParams,
                null, null, false, false);
    }

    public ILink[] findAuditableLinks(String[] linkTypeIds, boolean requireSourceAndTarget,
            IReference[] sourceReferences, IItemType sourceItemType,
            boolean ignoreSourceUriQueryParams,
            IReference[] targetReferences, IItemType targetItemType,
            boolean ignoreTargetUriQueryParams,
            final Timestamp modifiedAfter, final Timestamp modifiedBefore,
            final boolean includeArchived, boolean allStates)
            throws TeamRepositoryException {

        /* Choose the implementation based on the number of parameters the query
         * needs.  Queries with too many parameters are split into several smaller
         * queries whose results are combined.
         */

        /* Count the parameters. */
        int numLinkTypeIds = arrayLength(linkTypeIds);
        // A URI reference with a content type counts as two parameters here, so three references
        // (one item, one URI with a content type, one URI without) count as four.
        int numSourceRefs = referenceLengthForQueries(sourceReferences);
        int numTargetRefs = referenceLengthForQueries(targetReferences);
        // The source-and-target requirement is kept only when both ends have at least one
        // reference; an end constrained only by an item type does not keep it.
        requireSourceAndTarget = requireSourceAndTarget && numSourceRefs > 0 && numTargetRefs > 0;
        // Each item type counts as one extra parameter. Time bounds are not counted because they
        // are not query parameters.
        int numParameters = numLinkTypeIds + numSourceRefs + numTargetRefs;
        if (sourceItemType != null)
            ++numParameters;
        if (targetItemType != null)
            ++numParameters;

        /* At some number we cannot go any further.  Note and return. */
        if (numParameters > 100 * MAX_QUERY_PARAMETERS || (numParameters > MAX_QUERY_PARAMETERS && requireSourceAndTarget)) {
            String msg = messages.getServerString(NLS_queryIsTooComplex, numParameters);
            throw new TeamRepositoryException(new UnsupportedOperationException(msg));
        }

        /* Take the easy path if the number of parameters is small enough
         * for a single query.
         */
        if (numParameters <= MAX_QUERY_PARAMETERS
            || requireSourceAndTarget) {
            IItemQuery query = IItemQuery.FACTORY
                    .newInstance(AuditableLinkQueryModel.ROOT);
            List<Object> queryParams = new ArrayList<Object>();
            setQueryFilter(query, queryParams, linkTypeIds, requireSourceAndTarget,
                    sourceReferences, sourceItemType, ignoreSourceUriQueryParams,
                    targetReferences, targetItemType, ignoreTargetUriQueryParams,
                    modifiedAfter, modifiedBefore, includeArchived);
            // distinct keeps a link from appearing twice when it matches more than one alternative
            // in the filter.
            query.distinct();
            return allStates
                    ? queryStates(query, queryParams.toArray())
                    : queryItems(query, queryParams.toArray());
        }

        /*
         * Now this is the more complicated case.  The case here doesn't satisfy "requireSourceAndTarget"
         * but just link type and some endpoint, and there are too many predicates for a single query.
         *
         * So we'll run the query several times with subsets of the parameters and then we'll
         * throw together the results.
         */
        List<IPredicateMemo> refPredicateMemos = new ArrayList<IPredicateMemo>(numParameters);
        // Memos are added in a fixed order: source references, then source type, then target
        // references, then target type. Chunks are cut from this list in order.
        EndpointPredicateMemo.addMemos(refPredicateMemos, true, sourceReferences, ignoreSourceUriQueryParams);
        ItemTypePredicateMemo.addMemo(refPredicateMemos, true, sourceItemType);
        EndpointPredicateMemo.addMemos(refPredicateMemos, false, targetReferences, ignoreTargetUriQueryParams);
        ItemTypePredicateMemo.addMemo(refPredicateMemos, false, targetItemType);

        /* ILink is not comparable, so TreeSet needs a comparator.  Here, we just make
         * a comparator that uses the UUID to compare against.
         */
        Comparator<ILink> cmp = new Comparator<ILink>() {
            // Links are ordered by item id and then by state id, so two states of the same link
            // both survive when all states are requested.
            public int compare(ILink o1, ILink o2) {
                UUID uuid1 = o1.getItemId();
                UUID uuid2 = o2.getItemId();
                int result = uuid1.compareTo(uuid2);
                if (result == 0)
                    result = o1.getStateId().compareTo(o2.getStateId());
                return result;
            }
        };
        // Results from the chunked queries overlap whenever one link matches memos in different
        // chunks, so a set keyed on item id and state id removes duplicates; the result order is
        // therefore by UUID, not by query order.
        Set<ILink> completeResults = new TreeSet<ILink>(cmp);

        // Counts memos, not parameters, because the inner loop advances through the memo list.
        int numNonLinkTypeParameters = refPredicateMemos.size();
        int nextLinkType = 0;
        // Both loops are do-while, so one query runs even with no link types or no memos. The
        // outer loop takes link types 37 at a time and the inner loop takes memos until their
        // complexity fills 150 minus the link types in use. With 100 link types and 200 single
        // item references, the link type chunks are 37, 37 and 26, and each is paired with two
        // memo chunks, for six queries in all.
        do {
            // For a null array, subset returns null, so nextLinkType stays 0 and the outer
            // condition ends the loop after one pass.
            String[] theseLinkTypeIds = subset(linkTypeIds, nextLinkType, MAX_QUERY_PARAMETERS / 2);
            int numTheseLinkTypeIds = arrayLength(theseLinkTypeIds);
            nextLinkType += numTheseLinkTypeIds;
            int nextParameter = 0;
            do {
                /* Grab a chunk of the reference predicates, not necessarily in an
                 * order with any meaning.
                 */
                List<IPredicateMemo> theseReferenceMemos =
                        subset(refPredicateMemos, nextParameter, MAX_COMPLEXITY - numTheseLinkTypeIds);
                nextParameter += theseReferenceMemos.size();

                /* Run this query. */
                AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
                IItemQuery query = IItemQuery.FACTORY
                        .newInstance(model);
                List<Object> queryParams = new ArrayList<Object>();
                // Each chunk gets its own query and parameter list, so args and values from
                // different chunks never mix.
                setQueryFilter(query, queryParams, theseLinkTypeIds,
                        theseReferenceMemos, modifiedAfter, modifiedBefore,
                        includeArchived);
                query.distinct();
                ILink[] intermediateResult = allStates
                        ? queryStates(query, queryParams.toArray())
                        : queryItems(query, queryParams.toArray());
                for (ILink link : intermediateResult)
                    completeResults.add(link);
            } while (numNonLinkTypeParameters > 0 && nextParameter < numNonLinkTypeParameters);
        } while (numLinkTypeIds > 0 && nextLinkType < numLinkTypeIds);
        // The result follows the comparator's order, not the order the server returned.
        return completeResults.toArray(new ILink[0]);
    }

    /**
     * Return the array's length, or 0 if the array is null.
     */
    private static <E> int arrayLength(E[] array) {
        if (array == null)
            return 0;
        else return array.length;
    }

    /**
     * Return the number of parameters an array of IReference
     * instances represents when submitted to a query.
     * <p>
     * A URIReference with a content type results in two
     * parameters being sent to the server, not just one.
     * This calculates that based on the array contents!
     */
    private static int referenceLengthForQueries(IReference[] array) {
        // Counts query parameters, not array elements: a URI reference with a non-null content
        // type adds two, and every other reference adds one.
        if (array == null)
            return 0;
        int count = 0;
        for (IReference reference : array) {
            ++count;
            if (reference.isURIReference()
                    && ((IURIReference) reference).getContentType() != null)
                ++count;
        }
        return count;
    }

    /*
     * Copy at most maxToCopy elements starting at from; null for a null array.
     */
    @SuppressWarnings("unchecked")
    private static <E> E[] subset(E[] array, int from, int maxToCopy) {
        // Copies from position from up to maxToCopy elements, fewer near the end: for length 100,
        // from 74 and maxToCopy 37, it copies 26. The copy is created with the source array's
        // runtime component type, so a String[] input gives a String[] result.
        if (array == null)
            return null;
        int length = array.length;
        int numToCopy = length - from;
        if (numToCopy > maxToCopy)
            numToCopy = maxToCopy;
        Class<?> componentType = array.getClass()
                .getComponentType();
        @SuppressWarnings("cast")
        E[] copy = (E[]) Array.newInstance(componentType, numToCopy);
        for (int ndx = 0; ndx < numToCopy; ++ndx)
            copy[ndx] = array[from++];
        return copy;
    }

    /**
     * Takes memos in order until their summed complexity reaches the budget, so the last memo can
     * push the total past it: with a budget of 5 and complexities 3 and 3, both are taken. An
     * empty input list is returned as the same instance, and a non-empty one yields at least one
     * memo while the budget is positive and from is inside the list.
     */
    private List<IPredicateMemo> subset(List<IPredicateMemo> predicateMemos, int from, int maxToCopy) {
        int length = predicateMemos.size();
        if (length == 0)
            return predicateMemos;
        List<IPredicateMemo> result = new ArrayList<IPredicateMemo>(maxToCopy);
        while (maxToCopy > 0 && from < length) {
            IPredicateMemo memo = predicateMemos.get(from++);
            result.add(memo);
            maxToCopy -= memo.complexity();
        }
        return result;
    }

    /**
     * Matches any link type with this source, comparing URIs exactly. It calls the public
     * overload, so ReferenceUtils validity checking is not run on this path.
     */
    public Object[] findAuditableLinksBySource(IReference source)
            throws TeamRepositoryException {
        boolean ignoreUriQueryParams = false;
        return findAuditableLinks(null, false,
                new IReference[] { source }, null, ignoreUriQueryParams,
                null, null, ignoreUriQueryParams);
    }

    /**
     * Same as findAuditableLinksBySource, with the caller choosing whether URI query strings are
     * ignored.
     */
    public Object[] findAuditableLinksBySourceByUriQryPrm(IReference source, boolean ignoreUriQueryParams)
            throws TeamRepositoryException {
        return findAuditableLinks(null, false,
            new IReference[] { source }, null, ignoreUriQueryParams,
            null, null, ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source)
            throws TeamRepositoryException {
        // Rejects a null or empty id array and a null source before any query is built.
        checkLinkTypeIdsAndReference(linkTypeIds, source, "source");
        boolean isBySource = true;
        boolean ignoreUriQueryParams = false;
        return findAuditableLinks(linkTypeIds, source, isBySource,
                ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByNamesBySources(String[] linkTypeIds, IReference[] sources) throws TeamRepositoryException {
    	checkLinkTypeIdsAndReference(linkTypeIds, sources, "sources");
        boolean ignoreUriQueryParams = false;
    	// Only the sources are constrained; the target-side flag is a literal false because no
    	// target references are passed.
    	return findAuditableLinks(linkTypeIds, false, sources, null, ignoreUriQueryParams, null, null, false);
    }

	public Object[] findAuditableLinksByNamesByTargetItemType(
            String[] linkTypeIds, IItemType targetItemType)  throws TeamRepositoryException {
        // The item type goes into the check as the reference, so a null item type is rejected just
        // like a null reference.
        checkLinkTypeIdsAndReference(linkTypeIds, targetItemType, "targetItemType");
        boolean isBySource = false;
        return findAuditableLinks(linkTypeIds, isBySource, targetItemType);
    }

    public Object[] findAuditableLinksByNamesBySourceItemType(
            String[] linkTypeIds, IItemType sourceItemType)
                    throws TeamRepositoryException {
        checkLinkTypeIdsAndReference(linkTypeIds, sourceItemType, "sourceItemType");
        boolean isBySource = true;
        // Constrains only the source end's item type; links of these types whose target is of that
        // type do not match.
        return findAuditableLinks(linkTypeIds, isBySource, sourceItemType);
    }

    /**
     * Find links of the given type whose source (if isBySource)
     * or target (if not isBySource) is of the given itemType.
     *
     * @param linkTypeIds must not be null.
     * @param isBySource specifies how the itemType should be applied.
     * @param itemType may not be null.
     * @return the found links.  Never null.
     */
    private Object[] findAuditableLinks(String[] linkTypeIds, boolean isBySource,
            IItemType itemType) throws TeamRepositoryException {
        // isBySource and its negation are passed as the two end flags, so exactly one end is
        // tested for the item type.
        if (linkTypeIds == null) {
            throw new IllegalArgumentException("linkTypeIds must not be null");
        }
        return findAuditableLinks(linkTypeIds, null, itemType, isBySource, !isBySource, false);
    }

    private void checkLinkTypeIdsAndReference(String[] linkTypeIds, Object reference, String referenceName) {
        // Valid means a non-null, non-empty id array and a non-null reference, and when the
        // reference is itself an array, that array must be non-empty.
        boolean valid = (linkTypeIds != null) && (linkTypeIds.length != 0)
                        && (reference != null);
        if (valid) {
            Class clazz = reference.getClass();
            boolean referenceIsArray = clazz.isArray();
            if (referenceIsArray) {
                // The cast to Object[] holds for any array of references or other objects; every
                // caller passes a single object or an array of references.
                Object[] array = (Object[]) reference;
                valid = array.length != 0;
            }
        }
        if (valid)
            return;
        String pattern = "Illegal link type, names: {0}, {1}: {2}";
        String message = NLS.bind(pattern, linkTypeIds, reference, referenceName);
        throw new IllegalArgumentException(message);
    }

    public Object[] findAuditableLinksByNamesByTarget(String[] linkTypeIds,
            IReference target) throws TeamRepositoryException {
        // Same checks as the source form; the target reference constrains only the target end.
        checkLinkTypeIdsAndReference(linkTypeIds, target, "target");
        boolean isBySource = false;
        boolean ignoreUriQueryParams = false;
        return findAuditableLinks(linkTypeIds, target, isBySource,
                ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByNamesByTargets(String[] linkTypeIds, IReference[] targets) throws TeamRepositoryException {
    	checkLinkTypeIdsAndReference(linkTypeIds, targets, "targets");
    	// Targets only: the source flag is false and the target flag true, and URIs are compared
    	// exactly.
    	return findAuditableLinks(linkTypeIds, targets, null, false, true, false);
    }

    public Object[] findAuditableLinksByTarget(IReference target)
            throws TeamRepositoryException {
        boolean isBySource = false;
        boolean ignoreUriQueryParams = false;
        // Any link type: the null id array adds no link type predicate.
        return findAuditableLinks(null, target, isBySource,
                ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByNames(String[] linkTypeIds)
            throws TeamRepositoryException {
        // With no references and no item type, both end flags are irrelevant; the result is every
        // non-archived link of the given types.
        return findAuditableLinks(linkTypeIds, null, null, false, false, false);
    }

    public ILink[] findUnregisteredLinks(String unregisteredLinkTypeId)
            throws TeamRepositoryException {
        // Proceeds only when the type id is not registered; a registered id throws with the
        // linkTypeIsRegistered message.
        boolean isObsolete = !ILinkTypeRegistry.INSTANCE
                .isRegistered(unregisteredLinkTypeId);
        if (!isObsolete) {
            final String msg = messages.getServerString(
                    NLS_linkTypeIsRegistered,
                    unregisteredLinkTypeId);
            throw new TeamRepositoryException(msg);
        }
        // Uses a predefined query with the id as its only parameter, not the filter built by
        // setQueryFilter.
        return queryItems(QueryDefinitions.IQRY_LINKS_BY_NAME,
                new String[] { unregisteredLinkTypeId });
    }

    public Object[] findAuditableLinksByReferences(IItemReference[] endpoints)
            throws TeamRepositoryException {
        // Each item reference is checked for validity and may match at either end of a link.
        return findAuditableLinks(null, endpoints, null, true, true, false);
    }

    public Object[] findAuditableLinksByEndpoint(IReference endpoint)
            throws TeamRepositoryException {
        IReference[] endpoints = { endpoint };
        boolean ignoreUriQueryParams = false;
        // Any link type, with the endpoint matched at the source or the target and URIs compared
        // exactly.
        return findAuditableLinks(null, endpoints, null, true, true, ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByNameByEndpoint(String linkTypeId,
            IReference endpoint) throws TeamRepositoryException {
        // The single id and the single endpoint are wrapped in arrays so the shared array-based
        // finder can be used.
        String[] linkTypeIds = { linkTypeId };
        IReference[] endpoints = { endpoint };
        boolean ignoreUriQueryParams = false;
        return findAuditableLinks(linkTypeIds, endpoints, null, true, true, ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByNamesByEndpoint(String[] linkTypeIds,
            IReference endpoint) throws TeamRepositoryException {
        IReference[] endpoints = { endpoint };
        boolean ignoreUriQueryParams = false;
        return findAuditableLinks(linkTypeIds, endpoints, null, true, true, ignoreUriQueryParams);
    }

    /**
     * <p>
     * This one is basically the same as {@link #findAuditableLinksByNamesByEndpoint(String[], IReference)}
     * but it takes several references and finds links at any of them.
     */
    public Object[] findAuditableLinksByNamesByEndpoints(String[] linkTypeIds, IReference[] endpoints) throws TeamRepositoryException {
        // Links that match any one of the endpoints at either end are returned.
        boolean ignoreUriQueryParams = false;
        return findAuditableLinks(linkTypeIds, endpoints, null, true, true, ignoreUriQueryParams);
    }
    

    public Object[] findAuditableLinksByNamesByItemType(String[] linkTypeIds,
            IItemType itemType) throws TeamRepositoryException {
        // The true flag for ignoring URI query strings has no effect here, because no references
        // are passed.
        return findAuditableLinks(linkTypeIds, null, itemType, true, true, true);
    }

    /**
     * Find all states of links (including non-latest and archived states)
     * that have the endpoint as source or target, sorted by modification date.
     *
     * @param endpoint the endpoint which is the source or target of the
     *      desired links.
     * @see #findAuditableLinksByEndpoint(IReference)
     */
    public ILink[] fetchAllLinkStates(IReference endpoint)
                    throws TeamRepositoryException {
        // Ignoring URI query strings means any stored URI that starts with the endpoint's URI, up
        // to its '?', matches. The endpoint is given for both ends with the ends ORed, and
        // archived links and every stored state are included.
        boolean ignoreUriQueryParams = true;
        ILink[] result = findAuditableLinks(null, false,
                new IReference[] { endpoint }, null, ignoreUriQueryParams,
                new IReference[] { endpoint }, null, ignoreUriQueryParams,
                null, null, true, true);
        // Sorts ascending by modification time; Arrays.sort on objects is stable, so states with
        // equal times keep their earlier order.
        Arrays.sort(result, new Comparator<ILink>() {
            public int compare(ILink o1, ILink o2) {
                return o1.getModified().compareTo(o2.getModified());
            }
        });
        return result;
    }

    public ILink[] followLinks(boolean up, boolean down, String[] linkTypeIds, IItemHandle[] initialHandles) throws TeamRepositoryException {
        // All three inputs are checked before any query runs: some link type ids, some handles,
        // and at least one direction.
        if (linkTypeIds == null || linkTypeIds.length == 0)
            throw new IllegalArgumentException("Must specify some link type ids");
        if (initialHandles == null || initialHandles.length == 0)
            throw new IllegalArgumentException("Must specify some item handles");
        if (!up && !down) {
            throw new IllegalArgumentException("Must specify up and/or down");
        }
        List<IItemHandle> initialHandlesList = Arrays.asList(initialHandles);
        // Empty lists stand in for a direction that was not requested, so the merge below needs no
        // null checks.
        List<ILink> upLinks = Collections.emptyList();
        List<ILink> downLinks = Collections.emptyList();
        if (up)
            upLinks = internalFollowLinks(true, linkTypeIds, initialHandlesList);
        if (down)
            downLinks = internalFollowLinks(false, linkTypeIds, initialHandlesList);
        Collection<ILink> allLinks = Collections.emptyList();

        /* Merge both directions, dropping duplicates by item id. */
        if (upLinks.isEmpty()) {
            allLinks = downLinks;
        } else if (downLinks.isEmpty()) {
            allLinks = upLinks;
        } else {
            // Only when both directions found links is a set keyed on item id built: up [L1, L2]
            // and down [L2, L3] give L1, L2, L3 in item id order.
            Set<ILink> mergedLinks = new TreeSet<ILink>(ItemUtil.itemIdComparator);
            mergedLinks.addAll(upLinks);
            mergedLinks.addAll(downLinks);
            allLinks = mergedLinks;
        }

        return allLinks.toArray(new ILink[0]);
    }

    /**
     *
     * @param up specifies that we are traversing links upward
     *      (according to the behavior of the particular link).
     * @param linkTypeIds specifies the desired link types to be traversed.
     * @param initialHandles specifies the initial set just to start the process.
     * @return links contained in the recursive traversal.
     */
    private List<ILink> internalFollowLinks(boolean up, String[] linkTypeIds, List<IItemHandle> initialHandles) throws TeamRepositoryException {
        /* Handles that still have to be queried, starting with the initial ones. */
        Set<IItemHandle> handlesToSearchFor = new TreeSet<IItemHandle>(ItemUtil.itemIdComparator);
        // Breadth-first walk. With up true, each round finds links whose target is in the current
        // batch and queues their source items; with up false, it queries by source and queues
        // targets. A handle enters searchedForHandles either when its batch is queried or when it
        // is first reached, so each handle is queued at most once.
        handlesToSearchFor.addAll(initialHandles);
        /* After we have queried the server, we record the value here, so we won't
         * query the server again.
         */
        Set<IItemHandle> searchedForHandles = new TreeSet<IItemHandle>(ItemUtil.itemIdComparator);
        List<ILink> foundLinks = new ArrayList<ILink>();

        // One parameter list is reused and cleared before each round's query is built.
        List<Object> queryParams = new ArrayList<Object>();
        while (! handlesToSearchFor.isEmpty()) {
            /* Make sure that we never send too many parameters to the server. */
            List<IItemHandle> currentHandles = new ArrayList<IItemHandle>(MAX_COMPLEXITY);
            {
                Iterator<IItemHandle> itr = handlesToSearchFor.iterator();
                while (itr.hasNext()) {
                    IItemHandle target = itr.next();
                    itr.remove();
                    currentHandles.add(target);
                    // Batches stop at 150 handles, so a large frontier is spread over several
                    // rounds of queries.
                    if (currentHandles.size() >= MAX_COMPLEXITY)
                        break;
                }
            }
            AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY
                    .newInstance(model);
            queryParams.clear();

            /* Only handles that have not been queried before are asked for,
             * so cycles in the links do not loop forever.
             */
            IPredicate endpointPredicate = constructItemEndpointPredicate(!up, up, query, queryParams, currentHandles);
            // The endpoint predicate is built before the link type predicate, so the handle values
            // come before the type ids in queryParams, matching the order the args were created.
            IPredicate linkTypePredicate = constructLinkTypePredicate(query, queryParams, linkTypeIds);
            IPredicate filter = AND(linkTypePredicate, endpointPredicate);
            query.filter(filter);
            query.distinct();
            ILink[] result = queryItems(query, queryParams.toArray());

            // The whole batch is marked as searched before the results are scanned, so a link that
            // points back into the same batch does not queue it again.
            searchedForHandles.addAll(currentHandles);
            for (ILink link : result) {
                foundLinks.add(link);
                IReference ref = up ? link.getSourceRef() : link.getTargetRef();
                // URI endpoints are not followed; only item references extend the walk.
                if (ref.isItemReference()) {
                    IItemHandle handle = ((IItemReference) ref).getReferencedItem();
                    if (searchedForHandles.add(handle)) {
                        /* If it was added, then we have not searched for it before.
                         * Thus, we add it to the list of handles to search for.
                         */
                        handlesToSearchFor.add(handle);
                    }
                }
            }
        }
        return foundLinks;
    }

    /**
     * Pairs a URI string with a content type so the two can be matched together in a predicate;
     * setContextType stores the content type, and a null content type means the URI is matched on
     * its own.
     */
    private static class URIReferenceInfo {
        String uri    = null;
        String contentType = null;

        /**
		 * Construct an instance of this class.
		 */
		public URIReferenceInfo() {
		}

		public void setURI(String uri) {
            this.uri = uri;
        }

        public void setContextType(String contentType) {
            this.contentType = contentType;
        }

        public String getURI() {
            return uri;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * An intent to generate a predicate later.
     */
    private interface IPredicateMemo {
        /**
         * Weight used by the memo subset method to fill each chunk's budget; it is not an exact
         * parameter count.
         */
        int complexity();
        /**
         * Builds this memo's predicate on the given query and appends its parameter values to the
         * list in step with the args it creates.
         */
        IPredicate constructPredicate(IQuery query,
                List<Object> parameters)
        throws InternalRepositoryException;
        /**
         * Merge the two predicate memos if doing so makes no logical difference.
         *
         * @param another the other predicate memo.
         * @return null if the two memos cannot be merged.
         *      This instance if the other memo was added to it.
         *      A new instance otherwise.
         */
        EndpointsPredicateMemo merge(IPredicateMemo another);
    }

    /**
     * One reference for one end of the link; the split path makes one of these per caller
     * reference before any merging.
     */
    private static class EndpointPredicateMemo
    implements IPredicateMemo {
        private boolean querySourceRef;
        private IReference referenceParameter;
        private boolean ignoreUriQueryParams;

        public EndpointPredicateMemo(boolean querySourceRef, IReference referenceParameter, boolean ignoreUriQueryParams) {
            this.querySourceRef = querySourceRef;
            this.referenceParameter = referenceParameter;
            // The ignore flag is kept only for URI references, so item references always weigh 1
            // and can merge with one another whatever the caller asked.
            this.ignoreUriQueryParams = ignoreUriQueryParams && referenceParameter.isURIReference();
        }

        public IPredicate constructPredicate(IQuery query, List<Object> parameters) throws InternalRepositoryException {
            // querySourceRef and its negation are passed, so the memo constrains exactly one end.
            return LinkService.constructEndpointPredicate(
                    querySourceRef, ! querySourceRef, ignoreUriQueryParams,
                    query, parameters, referenceParameter);
        }

        public int complexity() {
            if (ignoreUriQueryParams)
                /*
                 * Calculated somewhat arbitrarily.  A URI reference that ignores
                 * the uri query parameters is matched with a LIKE predicate and
                 * possibly a content type, so it counts more.
                 */
                return 3;
            else
                /* This seems like a reasonable thing to do. */
                return 1;
        }

        /**
         * Never returns this: two compatible single memos always form a new group memo, and
         * anything else returns null. The two memos must share the end, the ignore flag and the
         * kind of reference.
         */
        public EndpointsPredicateMemo merge(IPredicateMemo anotherO) {
            if (! (anotherO instanceof EndpointPredicateMemo))
                /* Can't compare these instances sensibly. */
                return null;
            EndpointPredicateMemo another = (EndpointPredicateMemo) anotherO;
            if (this.querySourceRef != another.querySourceRef)
                /* Don't do it! */
                return null;
            if (this.ignoreUriQueryParams != another.ignoreUriQueryParams)
                /* Some are ignoring URI query parameters, some are not. */
                return null;
            if (this.referenceParameter.isItemReference() != another.referenceParameter.isItemReference())
                /* Don't compare item references and URIReferences! */
                return null;
            if (this.referenceParameter.isURIReference() != another.referenceParameter.isURIReference())
                /* Don't compare item references and URIReferences! */
                return null;
            /*
             * The content types of URIReferences are not compared; references
             * with and without content types may be merged.
             */
            return new EndpointsPredicateMemo(this, another);
        }

        /**
         * Adds one memo per reference in array order; a null array adds nothing, and null elements
         * would fail in the constructor.
         */
        public static void addMemos(List<IPredicateMemo> predicateMemos, boolean querySourceRef, IReference[] references, boolean ignoreUriQueryParams) {
            if (references == null)
                return;
            for (IReference reference : references) {
                IPredicateMemo memo = new EndpointPredicateMemo(querySourceRef, reference, ignoreUriQueryParams);
                predicateMemos.add(memo);
            }
        }
    }

    /**
     * A group of compatible references for one end, built from two single memos and grown in place
     * by merge; it produces a single endpoint predicate over all its references.
     */
    private static class EndpointsPredicateMemo
    implements IPredicateMemo {
        private boolean querySourceRef;
        private boolean ignoreUriQueryParams;
        /**
         * Whether the references are item references rather than URI references.
         */
        private boolean itemRefs;
        private List<IReference> referenceParameters = new ArrayList<IReference>();

        /**
         * End, ignore flag and reference kind are taken from the first memo; merge has already
         * checked that the second one agrees.
         */
        private EndpointsPredicateMemo(EndpointPredicateMemo memo1, EndpointPredicateMemo memo2) {
            this.querySourceRef = memo1.querySourceRef;
            this.ignoreUriQueryParams = memo1.ignoreUriQueryParams;
            this.itemRefs = memo1.referenceParameter.isItemReference();
            add(memo1);
            add(memo2);
        }

        private void add(EndpointPredicateMemo memo) {
            referenceParameters.add(memo.referenceParameter);
        }

        public IPredicate constructPredicate(IQuery query, List<Object> parameters) throws InternalRepositoryException {
            IReference[] asArray = referenceParameters.toArray(new IReference[0]);
            // All references go into one constructEndpointPredicate call, so item references
            // collapse into one IN predicate instead of one predicate each.
            return LinkService.constructEndpointPredicate(
                    querySourceRef, ! querySourceRef, ignoreUriQueryParams,
                    query, parameters, asArray);
        }

        /**
         * For ten item references the weight is 1 + 10/2 = 6; for four URI references that ignore
         * query strings it is 3 × 4 = 12.
         */
        public int complexity() {
            if (ignoreUriQueryParams)
                /*
                 * Same weight per reference as in EndpointPredicateMemo.
                 */
                return 3 * referenceParameters.size();
            else
                /* This seems like a reasonable thing to do. */
                return 1 + (referenceParameters.size() / 2);
        }

        /**
         * Only single memos are absorbed, and they are appended in place, so a run of compatible
         * adjacent memos becomes one growing group.
         */
        public EndpointsPredicateMemo merge(IPredicateMemo another) {
            if (! (another instanceof EndpointPredicateMemo))
                /* Can't compare these instances sensibly. */
                return null;
            EndpointPredicateMemo that = (EndpointPredicateMemo) another;
            if (this.querySourceRef != that.querySourceRef)
                /* Don't do it! */
                return null;
            if (this.ignoreUriQueryParams != that.ignoreUriQueryParams)
                /* Some are ignoring URI query parameters, some are not. */
                return null;
            if (this.itemRefs != that.referenceParameter.isItemReference())
                /* Don't compare item references and URIReferences! */
                return null;
            if (! this.itemRefs != that.referenceParameter.isURIReference())
                /* Don't compare item references and URIReferences! */
                return null;
            // Returning this tells the caller that the memo was absorbed and the list entry stays
            // the same.
            add(that);
            return this;
        }
    }

    /**
     * One item type test for one end; it is never merged, so each one is a separate alternative in
     * its chunk.
     */
    private static class ItemTypePredicateMemo
    implements IPredicateMemo {
        private boolean querySourceRef;
        private IItemType itemType;

        public ItemTypePredicateMemo(boolean querySourceRef, IItemType itemType) {
            this.querySourceRef = querySourceRef;
            this.itemType = itemType;
        }

        public IPredicate constructPredicate(IQuery query, List<Object> parameters) throws InternalRepositoryException {
            return LinkService.constructItemTypePredicate(
                    querySourceRef, ! querySourceRef, query, parameters, itemType);
        }

        public int complexity() {
            /* A single item type parameter.  Item type memos are never merged. */
            return 1;
        }

        public EndpointsPredicateMemo merge(IPredicateMemo anotherO) {
            /* Don't do it! */
            return null;
        }

        /**
         * A null item type adds no memo, which matches constructItemTypePredicate adding no
         * predicate for null.
         */
        public static void addMemo(List<IPredicateMemo> predicateMemos, boolean querySourceRef, IItemType itemType) {
            if (itemType == null)
                return;
            IPredicateMemo memo = new ItemTypePredicateMemo(querySourceRef, itemType);
            predicateMemos.add(memo);
        }
    }

    /**
     * Three checks in turn: the configuration property must be on, the registry must hold some
     * archive types, and the source or target must be an item reference whose item type name is
     * registered for archiving. The full link is fetched only when the handle lacks full state,
     * and only after the two cheap checks pass. URI endpoints never cause archiving.
     */
    private boolean isAutoArchived(ILinkHandle handle)
    throws TeamRepositoryException {
        if (! isAutoLinkArchivingEnabled())
            return false;
        if (! AutoArchiveLinksRegistry.INSTANCE.archiveTypesExist())
            return false;
        ILink link = handle.hasFullState() ? (ILink) handle : (ILink) getRepoItemService().fetchItem(handle,
                null);
        IReference r = link.getSourceRef();
        if (r.isItemReference()) {
            IItemType it = ((IItemReference) r).getReferencedItem()
                    .getItemType();
            String typeName = ItemUtil.itemType2String(it);
            if (AutoArchiveLinksRegistry.INSTANCE.isLinksArchivedOnType(typeName))
                return true;
        }
        r = link.getTargetRef();
        if (r.isItemReference()) {
            IItemType it = ((IItemReference) r).getReferencedItem()
                    .getItemType();
            String typeName = ItemUtil.itemType2String(it);
            if (AutoArchiveLinksRegistry.INSTANCE.isLinksArchivedOnType(typeName))
                return true;
        }
        return false;
    }

    public void setAutoLinkArchivingEnabled(boolean b) {
        // The property is written as a one-entry map through updateConfigurationProperties.
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(TSP_autoLinkArchiving_enabled, b);
        updateConfigurationProperties(m);
    }

    public boolean isAutoLinkArchivingEnabled() {
        // An unset property comes back as null and counts as disabled.
        Boolean b = getBooleanConfigProperty(TSP_autoLinkArchiving_enabled);
        if (b != null && b)
            return true;
        else
            return false;
    }

    /**
     * The query service is looked up through getService on every call rather than cached in a
     * field.
     */
    private IServerQueryService getQueryService() {
        return getService(IServerQueryService.class);
    }

    /**
     * Looked up on every call, like the other service getters.
     */
    private IRepositoryItemService getRepoItemService() {
        return getService(IRepositoryItemService.class);
    }

    /**
     * Internal item service, needed only by queryStates to expand handles into all their states.
     */
    private IInternalRepositoryItemService getInternalRepositoryItemService() {
        return getService(IInternalRepositoryItemService.class);
    }

}
