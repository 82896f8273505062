package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.model.query.BaseExecutionRequestQueryModel;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IOslcQueryPage;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.IOslcSortTerm;
import com.ibm.rqm.oslc.common.IOslcSortTermList;
import com.ibm.rqm.oslc.common.IOslcTerm;
import com.ibm.rqm.oslc.common.IOslcTermList;
import com.ibm.rqm.oslc.common.OslcQueryException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.query.OslcQueryPage;
import com.ibm.rqm.oslc.query.orderBy.OslcOrderByParser;
import com.ibm.rqm.oslc.query.searchTerms.OslcSearchTermsParser;
import com.ibm.rqm.oslc.query.where.OslcWhereParser;
import com.ibm.rqm.oslc.query.where.ParseException;
import com.ibm.rqm.oslc.query.where.TokenMgrError;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.service.OslcServiceUri;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionableItemQueryModel;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.IFullTextRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.rqmprocess.common.model.query.BaseTestPhaseQueryModel;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.osgi.util.NLS;

/**
 * Base for the OSLC query support of one resource type. An instance keeps per-query state (parsed
 * filter predicate, bound parameters, sort fields, fulltext terms and scores) that only grows and
 * is never reset here, so each instance serves a single query run through queryItems.
 */
public abstract class AbstractOslcQuerySupport implements IOslcQuerySupport, IOslcConstants {

    private StringBuffer searchTermsFulltext = null;
    private IPredicate predicate = null;
    /**
     * Bound values for the query's input args, in the order the args were created. Every predicate
     * builder appends its value just before or after creating the matching newXxxArg, so the list
     * and the args line up position by position; adding or removing one side alone shifts every
     * later value onto the wrong arg.
     */
    private List<Object> queryParams = new ArrayList<Object>();
    /**
     * Item id to fulltext score scaled to 0..100; stays null unless a fulltext search ran, which
     * getScores reports as an empty map.
     */
    private Map<UUID, Integer> resultScores = null;
    /**
     * Sort fields in the order they were requested; null until the first addSortField call.
     */
    private List<SortField> sortFields = null;

    private final IItemQueryModel queryModel;
    private final IContributorService contributorService;
    private final ILinkServiceLibrary linkServiceLibrary;
    private final IOslcService oslcService;
    private final IRepositoryItemService itemService;

    /**
     * To store is PlanningExecution is enabled on Project Area
     */
    protected boolean isPLEEnabledOnProjectArea = false;

    /**
     * Prefix shared by execution element type ids.
     */
    protected static final String ELEMENT_TYPE_ID_PREFIX = "com.ibm.rqm.execution.common.elementtype.";

    /**
     * Constructor.
     * 
     * @param queryModel
     * @param oslcService
     * @param contributorService
     * @param linkService
     * @param itemService
     */
    public AbstractOslcQuerySupport(IItemQueryModel queryModel, IOslcService oslcService, IContributorService contributorService, ILinkService linkService,
            IRepositoryItemService itemService) {
        this.queryModel = queryModel;
        this.contributorService = contributorService;
        // The link service library is looked up once here and reused by every linked-resource
        // predicate.
        this.linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        this.oslcService = oslcService;
        this.itemService = itemService;
    }

    /**
     * get the versioned item type
     * 
     * @return
     */
    protected abstract IItemType getVersionedItemType();

    /**
     * get the item type
     * 
     * @return
     */
    protected abstract IItemType getItemType();

    /**
     * get the versioned itemQueryModel
     * 
     * @return
     */
    protected abstract BaseVersionableItemQueryModel getVersionedItemQueryModel();

    /**
     * get the itemQueryModel
     * 
     * @return
     */
    protected abstract BaseItemQueryModel getItemQueryModel();

    /**
     * get the project area queryModel
     * 
     * @return
     */
    protected abstract BaseProjectAreaQueryModel.ProjectAreaQueryModel getProjectAreaQueryModel();

    /**
     * Maps a handle of the unversioned item type to the matching handle of the versioned type; may
     * return null, and queryItems then drops that fulltext hit.
     */
    protected abstract IItemHandle normalize(IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcQueryPage queryItems(IOslcServiceUri uri, IQueryService queryService, IFullTextRestService fullTextRestService, boolean isPLEEnabledOnPA)
            throws OslcQueryException {

        // We have to set this here before any other API
        this.isPLEEnabledOnProjectArea = isPLEEnabledOnPA;

        // The item query is built on the subclass's query model; every predicate and sort field
        // added below must belong to that model.
        @SuppressWarnings("unchecked")
        IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);

        // get the where parameter
        String where = uri.getWhere();
        // Without a where clause no filter is added and queryParams stays empty unless advanced
        // filtering adds to it.
        if (where != null) {

            // parse the 'where' string
            OslcWhereParser whereParser = new OslcWhereParser(new StringReader(where));

            // remember which query support object we are using
            whereParser.setQuerySupport(this);

            // populate the item query
            try {
                // The parser calls back into this object and appends bound values to queryParams
                // while it adds filters to itemQuery.
                whereParser.where(itemQuery, queryParams);
            } catch (ParseException p) {
                // Parse and token errors are both rethrown as OslcQueryException so callers handle
                // one type.
                throw new OslcQueryException(p);
            } catch (TokenMgrError t) {
                throw new OslcQueryException(t);
            }
        }

        // if any advanced filter have been added
        if (predicate != null) {
            // Advanced filters are collected through andPredicate while parsing, so this must run
            // after the where parser has finished.
            itemQuery.filter(predicate);
        }

        // get the orderBy parameter
        String orderBy = uri.getOrderBy();
        if (orderBy != null) {

            // parse the 'orderBy' string
            OslcOrderByParser orderByParser = new OslcOrderByParser(new StringReader(orderBy));

            // remember which query support object we are using
            orderByParser.setQuerySupport(this);

            // populate the item query
            try {
                // The orderBy parser only records sort fields through addSortField; nothing is
                // applied to the query until the loop below.
                orderByParser.orderBy();
            } catch (com.ibm.rqm.oslc.query.orderBy.ParseException p) {
                throw new OslcQueryException(p);
            } catch (TokenMgrError t) {
                throw new OslcQueryException(t);
            }
        }

        // if any sort field has been specified
        if (sortFields != null && !sortFields.isEmpty()) {

            // add query components that govern sorting
            for (SortField sortField : sortFields) {

                // String fields are sorted with the locale-aware variant; every other field type
                // uses plain ordering.
                IField field = sortField.getField();

                if (sortField.getSortOrder() == IOslcQuerySupport.SortOrder.DESCENDING) {
                    if (field instanceof IStringField) {
                        itemQuery.orderByDscUsingLocale((IStringField) field);
                    } else {
                        itemQuery.orderByDsc(field);
                    }
                } else {
                    if (field instanceof IStringField) {
                        itemQuery.orderByAscUsingLocale((IStringField) field);
                    } else {
                        itemQuery.orderByAsc(field);
                    }
                }
            }
        } else {

            // default sorting
            if (queryModel instanceof BaseExecutionRequestQueryModel.ExecutionRequestQueryModel) {
                // Execution requests default to ascending id, other items to ascending modified
                // time, so paging stays stable when no orderBy is given; a model of neither kind
                // gets no ordering.
                itemQuery.orderByAsc(((BaseExecutionRequestQueryModel.ExecutionRequestQueryModel) queryModel).id());
            } else if (queryModel instanceof BaseItemQueryModel) {
                itemQuery.orderByAsc(((BaseItemQueryModel) queryModel).modified());
            }
        }

        // Request a distinct set of items
        itemQuery.distinct();

        // Distinct is requested after all filters and orderings so it applies to the complete
        // query.
        OslcQueryPage oslcQueryPage = null;
        try {
            // query the items
            oslcQueryPage = new OslcQueryPage(queryService.queryItems(itemQuery, queryParams.toArray(), uri.getQueryPageSize()));
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException(t);
        }

        // get any searchTerms parameter
        String searchTerms = uri.getSearchTerms();
        // Search terms are parsed after the item query has run; they only feed
        // searchTermsFulltext, which narrows the page below.
        if (searchTerms != null) {

            // parse the search terms
            OslcSearchTermsParser searchTermsParser = new OslcSearchTermsParser(new StringReader(searchTerms));

            // remember which query support object we are using
            searchTermsParser.setQuerySupport(this);

            // populate the item query
            try {
                searchTermsParser.searchTerms();
            } catch (com.ibm.rqm.oslc.query.searchTerms.ParseException p) {
                throw new OslcQueryException(p);
            } catch (com.ibm.rqm.oslc.query.searchTerms.TokenMgrError t) {
                throw new OslcQueryException(t);
            }
        }

        // query OSLC query page against full text service if there is any fulltext string specified
        if (searchTermsFulltext != null) {

            // resolve our notion of item type to the ordinal used in the fulltext service; hits of
            // the unversioned type are normalized to the versioned type below
            IItemType fullTextSearchItemType = getItemType() != null ? getItemType() : resolveItemType();

            // initialize scored results container
            resultScores = new HashMap<UUID, Integer>();

            // maintain result list
            List<IItemHandle> results = new ArrayList<IItemHandle>();

            // create the fulltext search arguments
            IFullTextRestService.ParamsFind findParameters = new IFullTextRestService.ParamsFind();
            // The search is limited to the project area of the request and to one scope, written
            // as "<namespace URI>.<type name>".
            findParameters.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
            findParameters.searchScope = new String[] { fullTextSearchItemType.getNamespaceURI() + "." + fullTextSearchItemType.getName() };
            findParameters.text = searchTermsFulltext.toString();

            try {

                // search the fulltext index on behalf of the current item type
                IScoredResult[] scoredResults = fullTextRestService.getFind(findParameters);

                // eventually the returned scores must be scaled according to the greatest result score
                double factor;

                // temporarily store the highest score
                long highestScore = 100;

                // compute the highest score
                for (IScoredResult scoredResult : scoredResults) {
                    long score = scoredResult.getScore();
                    if (score > highestScore) {
                        highestScore = score;
                    }
                }

                // compute the scaling factor
                factor = highestScore / 100.0;

                // iterate the fulltext results
                for (IScoredResult scoredResult : scoredResults) {

                    // extract the internal item Uri
                    String internalItemUri = scoredResult.getResult().getURI().toString();

                    // extract the item and state identifiers
                    Matcher scoredResultUriMatcher = SCORED_RESULT_URI_PATTERN.matcher(internalItemUri);
                    // A hit whose URI does not match the expected shape fails the whole fulltext
                    // query instead of being skipped.
                    if (!scoredResultUriMatcher.matches()) {
                        throw new TeamRepositoryException("cannot parse the item URI " + internalItemUri);
                    }
                    // Group 2 holds the item UUID and group 4 the optional state id; with no state
                    // id the handle is created for the current state.
                    String itemUuid = scoredResultUriMatcher.group(2);
                    String stateId = scoredResultUriMatcher.group(4);

                    // get a handle for the fulltext item type from the scored result
                    IItemHandle itemHandle = fullTextSearchItemType.createItemHandle(UUID.valueOf(itemUuid), stateId != null ? UUID.valueOf(stateId) : null);

                    // the resulting item handle might need explicit normalization
                    // to the item or versioned item type declared by the current remote resource
                    IItemType itemType = uri.getItemType();
                    // Normalization is needed only when the indexed type differs from the type the
                    // request asks for.
                    if (fullTextSearchItemType != itemType) {

                        // sanity check
                        if (itemHandle.getItemType() != getItemType() || itemType != getVersionedItemType()) {
                            throw new TeamRepositoryException("cannot normalize item type " + itemHandle.getItemType().getName() + " to item type "
                                    + itemType.getName());
                        }

                        // normalize
                        itemHandle = normalize(itemHandle);
                    }

                    // A hit that normalize maps to null is dropped and gets no score.
                    if (itemHandle != null) {
                        results.add(itemHandle);
                        // compute and store the integer score
                        resultScores.put(itemHandle.getItemId(), (int) (scoredResult.getScore() / factor));
                    }
                }

                // reduce matching items to the valid matches
                oslcQueryPage.addItemHandles(results);

            } catch (TeamRepositoryException e) {
                // Any repository failure during the fulltext phase is reported together with the
                // combined search text.
                throw new OslcQueryException("fulltext query failed for : " + searchTermsFulltext.toString(), e);
            }
        }

        // Without search terms this is the page of the plain item query.
        return oslcQueryPage;
    }

    /**
     * Accumulates the fulltext search terms, separated by blanks.
     * {@inheritDoc}
     */
    @Override
    public void andFulltext(String fulltext) throws OslcQueryException {

        // Terms are joined with one blank, for example "foo" then "bar" gives "foo bar".
        if (searchTermsFulltext == null) {
            searchTermsFulltext = new StringBuffer(fulltext);
        } else {
            searchTermsFulltext.append(" ");
            searchTermsFulltext.append(fulltext);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<UUID, Integer> getScores(IOslcQueryPage queryPage) {

        // The page argument is not consulted; scores are those of the last fulltext search run by
        // this instance.
        if (resultScores == null) {
            return Collections.emptyMap();
        } else {
            // Callers get a read-only view; later searches on this instance would still show
            // through it.
            return Collections.unmodifiableMap(resultScores);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSortField(IField sortField, SortOrder sortOrder) throws OslcQueryException {

        // Created lazily so a null list means no orderBy was requested.
        if (sortFields == null) {
            sortFields = new ArrayList<SortField>();
        }
        sortFields.add(new SortField(sortField, sortOrder));
    }

    /**
     * @return the sort fields added so far, or null if none
     */
    protected List<SortField> getSortFields() {
        // May return null when no sort field has been added.
        return sortFields;
    }

    /**
     * @return the accumulated advanced filter predicate, or null if none
     */
    protected IPredicate getPredicate() {
        return this.predicate;
    }

    /**
     * Resolve the given reference into it's associated item handle.
     * 
     * @param reference
     * @return the item handle referenced
     * @throws OslcQueryException
     */
    protected IItemHandle resolveReference(IReference reference) throws OslcQueryException {
        // Turns a link reference into an item handle through its URI location.
        IItemHandle itemHandle = null;
        URI referenceUri = reference.createURI();
        try {
            itemHandle = Location.location(referenceUri).getItemHandle();
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException("invalid reference URI " + referenceUri, t);
        }
        // A location without an item handle is rejected in the same way as an unparsable URI.
        if (itemHandle == null) {
            throw new OslcQueryException("invalid reference URI " + referenceUri);
        }
        return itemHandle;
    }

    /**
     * Parse the given OSLC resource URI.
     * 
     * @param oslcUri
     * @return the decomposed URI
     * @throws OslcQueryException
     */
    protected IOslcServiceUri parseOslcResourceUri(URI oslcUri) throws OslcQueryException {

        try {
            // The URI is turned into a URL string so the URL-based parser and its checks are
            // reused.
            return parseOslcResourceUrl(oslcUri.toURL().toString());
        } catch (MalformedURLException m) {
            throw new OslcQueryException(Messages.getClientString("QuerySupportInvalidOSLCURI", //$NON-NLS-1$
                    new Object[] { oslcUri.toString() }), m);
        }
    }

    /**
     * Parse the given OSLC resource URL.
     * 
     * @param oslcUrl
     * @return the decomposed URI
     * @throws OslcQueryException
     */
    protected IOslcServiceUri parseOslcResourceUrl(String oslcUrl) throws OslcQueryException {

        IOslcServiceUri oslcServiceUri = parseOslcUrl(oslcUrl);

        // validate the element type and the item identifier
        if (oslcServiceUri.getItemType() == null || oslcServiceUri.getItemId() == null) {
            throw new OslcQueryException(Messages.getClientString("QuerySupportInvalidOSLCURI", //$NON-NLS-1$
                    new Object[] { oslcUrl }));
        }

        return oslcServiceUri;
    }

    /**
     * Parse the given OSLC URL.
     * 
     * @param oslcUrl
     * @return the decomposed URI
     * @throws OslcQueryException
     */
    protected IOslcServiceUri parseOslcUrl(String oslcUrl) throws OslcQueryException {

        IOslcServiceUri oslcServiceUri = null;
        try {
            // Parsing is done against this service's alias; a URL for another service alias is not
            // accepted here.
            oslcServiceUri = OslcServiceUri.create(oslcUrl, oslcService.getServiceAlias());
        } catch (OslcServiceUriException o) {
            throw new OslcQueryException(Messages.getClientString("QuerySupportInvalidOSLCURI", //$NON-NLS-1$
                    new Object[] { oslcUrl }), o);
        }

        // validate the project area handle
        if (oslcServiceUri == null || oslcServiceUri.getProjectAreaHandle() == null) {
            throw new OslcQueryException(Messages.getClientString("QuerySupportInvalidOSLCURI", //$NON-NLS-1$
                    new Object[] { oslcUrl }));
        }

        return oslcServiceUri;
    }

    /**
     * Add the given predicates to an internal predicate used for advanced filtering.
     * 
     * @param predicate
     */
    protected void andPredicate(IPredicate predicate) {

        // Repeated calls are combined with AND, for example filters A, B, C become (A and B) and
        // C.
        if (this.predicate == null) {
            this.predicate = predicate;
        } else {
            this.predicate = this.predicate._and(predicate);
        }
    }

    /**
     * Create a predicate for the given relation URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param integrationService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createRelationPredicate(IQuery query, List<Object> queryParams, String operator, String value, IIntegrationService integrationService)
            throws OslcQueryException {

        IPredicate predicate = null;

        IItemHandle itemHandle = null;
        // ">=" and "<=" count as equality and ">" and "<" as inequality, since an ordering over
        // resources only means equal or not equal.
        boolean isEqualityOperator = "=".equals(operator) || ">=".equals(operator) || "<=".equals(operator); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        try {
            // Any failure while building or resolving the URI is reported as an invalid
            // identifier.
            itemHandle = integrationService.resolve(integrationService.resolveHref(new URI(value)));
        } catch (Exception e) {
            throw new OslcQueryException("invalid resource identifier " + value, e);
        }

        if (itemHandle != null) {

            // link src or dst is either an another versioned artifact or an unversioned artifact, not both
            IItemType itemType = itemHandle.getItemType();
            // The resolved item must be this resource's versioned or unversioned type; the id is
            // matched on the query model of that same type.
            if (itemType == getVersionedItemType()) {
                queryParams.add(itemHandle.getItemId());
                predicate = getVersionedItemQueryModel().itemId()._eq(query.newUUIDArg());
            } else if (itemType == getItemType()) {
                queryParams.add(itemHandle.getItemId());
                predicate = getItemQueryModel().itemId()._eq(query.newUUIDArg());
            } else {
                throw new OslcQueryException("invalid relation URI " + value);
            }

            // Inequality excludes the one matched item.
            if (!isEqualityOperator) {
                predicate = predicate._not();
            }

        } else {

            // give it a chance to find matches for '=' operation
            if (isEqualityOperator) {
                // An unknown resource under '=' binds a fresh random UUID, which keeps the
                // predicate well formed while matching nothing.
                queryParams.add(UUID.generate());
                predicate = getItemQueryModel().itemId()._eq(query.newUUIDArg());
            } else {
                // An unknown resource under '!=' matches every item with an id, since no item can
                // equal it.
                predicate = getItemQueryModel().itemId()._isNull()._not();
            }
        }

        return predicate;
    }

    /**
     * Create a predicate for the given relation URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param integrationService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createRelationPredicate(IQuery query, List<Object> queryParams, String[] values, IIntegrationService integrationService)
            throws OslcQueryException {

        IPredicate predicate = null;

        List<UUID> versionedItemIds = new ArrayList<UUID>();
        List<UUID> itemIds = new ArrayList<UUID>();
        IItemHandle itemHandle = null;

        // Every value is resolved and sorted into the versioned or unversioned id list; one
        // failing value fails the whole call.
        for (String value : values) {

            try {
                itemHandle = integrationService.resolve(integrationService.resolveHref(new URI(value)));
            } catch (Exception e) {
                throw new OslcQueryException("invalid relation URI " + value, e);
            }

            if (itemHandle != null) {

                // link src or dst is either an another versioned artifact or an unversioned artifact, not both
                IItemType itemType = itemHandle.getItemType();
                if (itemType == getVersionedItemType()) {
                    versionedItemIds.add(itemHandle.getItemId());
                } else if (itemType == getItemType()) {
                    itemIds.add(itemHandle.getItemId());
                } else {
                    throw new OslcQueryException("invalid relation URI " + value);
                }
            } else {

                // some unique identifier is required for the IN/OR predicate to be well formed
                if (this.getVersionedItemType() != null) {
                    // The placeholder UUID goes to the versioned list when the resource has a
                    // versioned type, so it lands on the same model real ids would use.
                    versionedItemIds.add(UUID.generate());
                } else {
                    itemIds.add(UUID.generate());
                }
            }
        }

        // construct IN/OR predicate for the collection of versioned item identifiers
        if (!versionedItemIds.isEmpty()) {
            // The IN predicate binds its own values into queryParams.
            predicate = CommonUtils.getBoundInListUUIDPredicate(getVersionedItemQueryModel().itemId(), versionedItemIds.toArray(new UUID[versionedItemIds.size()]),
                    queryParams, query);
        }

        // construct IN/OR predicate for the collection of unversioned item identifiers
        if (!itemIds.isEmpty()) {
            // With ids of both kinds the two IN predicates are combined with OR; with an empty
            // values array the result is null.
            if (predicate == null) {
                predicate = CommonUtils.getBoundInListUUIDPredicate(getItemQueryModel().itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams, query);
            } else {

                // OR the predicate of the versioned item identifiers with the predicate of the unversioned item identifiers
                predicate = predicate._or(CommonUtils.getBoundInListUUIDPredicate(getItemQueryModel().itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams,
                        query));
            }
        }

        return predicate;
    }

    /**
     * create a predicate with the given identifier and operator
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @return predicate
     * @throws OslcQueryException if the given identifier is invalid
     */
    protected IPredicate createIdentifierPredicate(IQuery query, List<Object> queryParams, String operator, String value) throws OslcQueryException {

        IPredicate predicate = null;

        // The identifier must be a full OSLC resource URL with type and item id;
        // parseOslcResourceUrl throws otherwise.
        IOslcServiceUri uri = parseOslcResourceUrl(value);

        IItemType itemType = uri.getItemType();
        if (itemType == getVersionedItemType()) {
            queryParams.add(uri.getItemId());
            predicate = getVersionedItemQueryModel().itemId()._eq(query.newUUIDArg());
        } else if (itemType == getItemType()) {
            queryParams.add(uri.getItemId());
            predicate = getItemQueryModel().itemId()._eq(query.newUUIDArg());
        } else {
            throw new OslcQueryException("invalid resource identifier " + value);
        }

        // Only "!=", ">" and "<" negate; ">=", "<=" and "=" all mean equality.
        if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            predicate = predicate._not();
        }

        return predicate;
    }

    /**
     * create a predicate from the given list of identifiers
     * 
     * @param query
     * @param queryParams
     * @param values
     * @return predicate
     * @throws OslcQueryException if the given identifier is invalid
     */
    protected IPredicate createIdentifierPredicate(IQuery query, List<Object> queryParams, String[] values) throws OslcQueryException {

        IPredicate predicate = null;

        List<UUID> versionedItemIds = new ArrayList<UUID>();
        List<UUID> itemIds = new ArrayList<UUID>();

        // Every value must name this resource type; a URL of any other type fails the whole list.
        for (String value : values) {

            IOslcServiceUri uri = parseOslcResourceUrl(value);

            IItemType itemType = uri.getItemType();
            if (itemType == getVersionedItemType()) {
                versionedItemIds.add(uri.getItemId());
            } else if (itemType == getItemType()) {
                itemIds.add(uri.getItemId());
            } else {
                throw new OslcQueryException("invalid resource identifier " + value);
            }
        }

        // construct IN/OR predicate for the collection of versioned item identifiers
        if (!versionedItemIds.isEmpty()) {
            predicate = CommonUtils.getBoundInListUUIDPredicate(getVersionedItemQueryModel().itemId(), versionedItemIds.toArray(new UUID[versionedItemIds.size()]),
                    queryParams, query);
        }

        // construct IN/OR predicate for the collection of unversioned item identifiers
        if (!itemIds.isEmpty()) {
            // With ids of both kinds the two IN predicates are combined with OR; an empty values
            // array gives null.
            if (predicate == null) {
                predicate = CommonUtils.getBoundInListUUIDPredicate(getItemQueryModel().itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams, query);
            } else {

                // OR the predicate of the versioned item identifiers with the predicate of the unversioned item identifiers
                predicate = predicate._or(CommonUtils.getBoundInListUUIDPredicate(getItemQueryModel().itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams,
                        query));
            }
        }

        return predicate;
    }

    /**
     * Create a predicate with the given URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param collectionsQueryModel
     * @param integrationSvc
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createCategoryPredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQueryModel, IIntegrationService integrationSvc) throws OslcQueryException {

        IPredicate predicate = null;

        IItemHandle itemHandle = null;
        try {
            // The category URI must resolve to an item; its id is matched against the category
            // collection.
            itemHandle = integrationSvc.resolve(integrationSvc.resolveHref(new URI(value)));
        } catch (Exception e) {
            throw new OslcQueryException("invalid resource identifier " + value, e);
        }

        if (itemHandle != null) {

            queryParams.add(itemHandle.getItemId());
            predicate = collectionsQueryModel.itemId()._eq(query.newUUIDArg());

            if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                predicate = predicate._not();
            }

        } else {
            // Unlike the relation predicate, an unresolvable category is an error rather than a
            // no-match predicate.
            throw new OslcQueryException("invalid resource identifier " + value);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param collectionsQueryModel
     * @param integrationSvc
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createCategoryPredicate(IQuery query, List<Object> queryParams, String[] values,
            BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQueryModel, IIntegrationService integrationSvc) throws OslcQueryException {

        IPredicate predicate = null;

        // Holds category item ids; each value must resolve or the whole list fails.
        List<UUID> itemTypes = new ArrayList<UUID>();

        for (String value : values) {

            IItemHandle itemHandle = null;
            try {
                itemHandle = integrationSvc.resolve(integrationSvc.resolveHref(new URI(value)));
            } catch (Exception e) {
                throw new OslcQueryException("invalid resource identifier " + value, e);
            }

            if (itemHandle != null) {
                itemTypes.add(itemHandle.getItemId());
            } else {
                throw new OslcQueryException("invalid resource identifier " + value);
            }
        }

        // construct IN/OR predicate for the collection of itemType identifiers
        if (!itemTypes.isEmpty()) {
            // Null is returned only for an empty values array.
            predicate = CommonUtils.getBoundInListUUIDPredicate(collectionsQueryModel.itemId(), itemTypes.toArray(new UUID[itemTypes.size()]), queryParams, query);
        }

        return predicate;
    }

    /**
     * create a predicate for the RDF type
     * 
     * @param operator
     * @param value
     * @return predicate
     * @throws OslcQueryException if the given identifier is invalid
     */
    protected IPredicate createTypePredicate(String operator, String value) throws OslcQueryException {

        // The type filter tests the query model against the resolved item type; only the operator
        // and whether the value names this resource decide negation.
        IPredicate predicate = queryModel._isTypeOf(resolveItemType());
        boolean isEqualityOperator = "=".equals(operator) || ">=".equals(operator) || "<=".equals(operator); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // A value naming this resource type keeps the predicate for equality and negates it for
        // inequality; any other type name does the opposite, so "=" on a foreign type matches
        // nothing.
        if (getResourceType().equals(value)) {

            // negate the predicate if we have:
            // type != value
            if (!isEqualityOperator) {
                predicate = predicate._not();
            }

        } else {

            // negate the predicate if we have:
            // type == value
            if (isEqualityOperator) {
                predicate = predicate._not();
            }
        }

        return predicate;
    }

    /**
     * create a predicate for the given list of RDF types
     * 
     * @param values
     * @return predicate
     * @throws OslcQueryException if the given identifier is invalid
     */
    protected IPredicate createTypePredicate(String[] values) throws OslcQueryException {

        IPredicate predicate = null;

        for (String value : values) {

            // Each value is tested with "=" and the results are combined with OR; an empty array
            // returns null.
            IPredicate propertyPredicate = createTypePredicate("=", value); //$NON-NLS-1$

            // accumulate the IN/OR predicates
            if (propertyPredicate != null) {

                if (predicate == null) {
                    predicate = propertyPredicate;
                } else {
                    predicate = predicate._or(propertyPredicate);
                }
            }
        }

        return predicate;
    }

    /**
     * Create a predicate with the given team area URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param requestType project area or team area URL.
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createProjectAreaPredicate(IQuery query, List<Object> queryParams, String operator, String value, IOslcServiceUri.RequestType requestType)
            throws OslcQueryException {

        IPredicate predicate = null;

        // parse the supplied URI
        IOslcServiceUri uri = parseOslcUrl(value);

        // only URIs of the requested type are accepted
        if (uri.getRequestType() == requestType) {
            // The id used is the URL's project area handle, not an item id from the URL.
            queryParams.add(uri.getProjectAreaHandle().getItemId());
            predicate = getProjectAreaQueryModel().itemId()._eq(query.newUUIDArg());
            if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                predicate = predicate._not();
            }
        } else {
            throw new OslcQueryException("invalid resource identifier " + value);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param requestType project area or team area URL.
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createProjectAreaPredicate(IQuery query, List<Object> queryParams, String[] values, IOslcServiceUri.RequestType requestType)
            throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> versionedItemIds = new ArrayList<UUID>();

        // The supplied URL are in the form of 'http://host:port/context/oslc_auto/contextId/projectAreaId/script'
        for (String value : values) {

            // Each URL must carry the requested request type; one wrong URL fails the whole list.
            IOslcServiceUri uri = parseOslcUrl(value);

            // parse the supplied URI
            // only URIs of the requested type are accepted
            if (uri.getRequestType() == requestType) {
                versionedItemIds.add(uri.getProjectAreaHandle().getItemId());
            } else {
                throw new OslcQueryException("invalid resource identifier " + value);
            }
        }

        // construct IN/OR predicate for the collection of versioned item identifiers
        if (!versionedItemIds.isEmpty()) {
            // Null is returned only for an empty values array.
            predicate = CommonUtils.getBoundInListUUIDPredicate(getProjectAreaQueryModel().itemId(), versionedItemIds.toArray(new UUID[versionedItemIds.size()]),
                    queryParams, query);

        }

        return predicate;
    }

    /**
     * Create a predicate with the given team area URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createProjectAreaPredicate(IQuery query, List<Object> queryParams, String operator, String value) throws OslcQueryException {

        IPredicate predicate = null;
        try {
            // The supplied URL are in the form of 'http://host:port/context/oslc_auto/teamareas/_1233745'
            int index = value.lastIndexOf("/"); //$NON-NLS-1$
            if (index > -1) {
                UUID teamAreaUuid = UUID.valueOf(value.substring(index + 1));
                queryParams.add(teamAreaUuid);
                predicate = getProjectAreaQueryModel().itemId()._eq(query.newUUIDArg());
                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    predicate = predicate._not();
                }
            } else {
                throw new OslcQueryException("invalid team area uri " + value);
            }
        } catch (Exception e) {
            // The catch also wraps the exception thrown just above, so every failure surfaces with
            // the URL as cause message.
            throw new OslcQueryException("invalid team area uri " + value, e);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of team area URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createProjectAreaPredicate(IQuery query, List<Object> queryParams, String[] values) throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> uuids = new ArrayList<UUID>();

        // The supplied URL are in the form of 'http[s]://host[:port]/context/oslc_auto/teamareas/123'
        for (String value : values) {

            try {
                // Each value must end in a parsable UUID segment; one bad value fails the whole
                // list.
                int index = value.lastIndexOf("/"); //$NON-NLS-1$
                if (index > -1) {
                    UUID uuid = UUID.valueOf(value.substring(index + 1));
                    uuids.add(uuid);

                } else {
                    throw new OslcQueryException("invalid team area uri " + value);
                }
            } catch (Exception e) {
                throw new OslcQueryException("invalid team area uri " + value, e);
            }
        }

        // construct IN/OR predicate for the collection of team area identifiers
        if (!uuids.isEmpty()) {
            // The ids are matched against the project area model.
            predicate = CommonUtils.getBoundInListUUIDPredicate(getProjectAreaQueryModel().itemId(), uuids.toArray(new UUID[uuids.size()]), queryParams, query);
        }

        return predicate;
    }

    /**
     * Create a predicate with the team area URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param processAreaQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createTeamAreaPredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseProcessAreaQueryModel.ProcessAreaQueryModel processAreaQueryModel) throws OslcQueryException {

        IPredicate predicate = null;
        try {
            // The supplied URL are in the form of 'http://host:port/context/oslc_auto/teamareas/_1233745'
            int index = value.lastIndexOf("/"); //$NON-NLS-1$
            if (index > -1) {
                UUID teamAreaUuid = UUID.valueOf(value.substring(index + 1));
                queryParams.add(teamAreaUuid);
                // The team area type check is ANDed with the id match, so a process area with the
                // same id but another type does not match.
                predicate = processAreaQueryModel._isTypeOf(ITeamArea.ITEM_TYPE)._and(processAreaQueryModel.itemId()._eq(query.newUUIDArg()));

                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    // Negation covers the type check as well, so "!=" also matches every process
                    // area that is not a team area.
                    predicate = predicate._not();
                }
            } else {
                throw new OslcQueryException("invalid team area uri " + value);
            }
        } catch (Exception e) {
            throw new OslcQueryException("invalid team area uri " + value, e);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of team area URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param processAreaQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createTeamAreaPredicate(IQuery query, List<Object> queryParams, String[] values,
            BaseProcessAreaQueryModel.ProcessAreaQueryModel processAreaQueryModel) throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> uuids = new ArrayList<UUID>();

        // The supplied URL are in the form of 'http[s]://host[:port]/context/oslc_auto/teamareas/123'
        for (String value : values) {

            // Each value must end in a parsable UUID segment; one bad value fails the whole list.
            try {
                int index = value.lastIndexOf("/"); //$NON-NLS-1$
                if (index > -1) {
                    UUID uuid = UUID.valueOf(value.substring(index + 1));
                    uuids.add(uuid);

                } else {
                    throw new OslcQueryException("invalid team area uri " + value);
                }
            } catch (Exception e) {
                throw new OslcQueryException("invalid team area uri " + value, e);
            }
        }

        // construct IN/OR predicate for the collection of team area identifiers
        if (!uuids.isEmpty()) {
            predicate = CommonUtils.getBoundInListUUIDPredicate(processAreaQueryModel.itemId(), uuids.toArray(new UUID[uuids.size()]), queryParams, query);
            // The team area type restriction is added after the IN list, so every listed id must
            // also be a team area.
            predicate = predicate._and(processAreaQueryModel._isTypeOf(ITeamArea.ITEM_TYPE));
        }

        return predicate;
    }

    /**
     * Create a predicate for the given modeled resource identifier and operator.
     * 
     * @param operator
     * @param value
     * @param modeledResourceItemQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    public IPredicate createModeledResourcePredicate(String operator, String value, BaseItemQueryModel modeledResourceItemQueryModel)
            throws OslcQueryException {

        IPredicate predicate = null;

        IOslcServiceUri uri = parseOslcResourceUrl(value);
        // The item id is compared as a literal here, so nothing is added to queryParams.
        predicate = modeledResourceItemQueryModel.itemId()._eq(uri.getItemId());

        if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            predicate = predicate._not();
        }

        return predicate;
    }

    public IPredicate createModeledResourcePredicate(String operator, String value, BaseItemHandleQueryModel modeledResourceItemHandleQueryModel)
            throws OslcQueryException {

        IPredicate predicate = null;

        IOslcServiceUri uri = parseOslcResourceUrl(value);
        // Same as above for a handle model; the id is a literal, not a bound arg.
        predicate = modeledResourceItemHandleQueryModel.itemId()._eq(uri.getItemId());

        if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            predicate = predicate._not();
        }

        return predicate;
    }

    protected IPredicate createModeledResourcePredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseItemHandleQueryModel modeledResourceItemHandleQueryModel) throws OslcQueryException {

        IPredicate predicate = null;

        IOslcServiceUri uri = parseOslcResourceUrl(value);
        // This variant binds the id as a query arg, so the value goes into queryParams first.
        queryParams.add(uri.getItemId());
        predicate = modeledResourceItemHandleQueryModel.itemId()._eq(query.newUUIDArg());

        if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            predicate = predicate._not();
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param modeledResourceItemQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    public IPredicate createModeledResourcePredicate(IQuery query, List<Object> queryParams, String[] values, BaseItemQueryModel modeledResourceItemQueryModel)
            throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> itemIds = new ArrayList<UUID>();

        // Each value must be a full resource URL; one bad value fails the whole list, and an empty
        // array returns null.
        for (String value : values) {
            IOslcServiceUri uri = parseOslcResourceUrl(value);
            itemIds.add(uri.getItemId());
        }

        // construct IN/OR predicate for the collection of itemType identifiers
        if (!itemIds.isEmpty()) {
            predicate = CommonUtils.getBoundInListUUIDPredicate(modeledResourceItemQueryModel.itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams, query);
        }

        return predicate;
    }

    public IPredicate createModeledResourcePredicate(IQuery query, List<Object> queryParams, String[] values,
            BaseItemHandleQueryModel modeledResourceItemHandleQueryModel) throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> itemIds = new ArrayList<UUID>();

        // Each value must be a full resource URL; one bad value fails the whole list, and an empty
        // array returns null.
        for (String value : values) {
            IOslcServiceUri uri = parseOslcResourceUrl(value);
            itemIds.add(uri.getItemId());
        }

        // construct IN/OR predicate for the collection of itemType identifiers
        if (!itemIds.isEmpty()) {
            predicate = CommonUtils.getBoundInListUUIDPredicate(modeledResourceItemHandleQueryModel.itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams,
                    query);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given predicate.
     * 
     * @param query
     * @param queryParams
     * @param terms
     * @param modeledResourceItemType
     * @return predicate
     * @throws OslcQueryException
     */
    @SuppressWarnings("unchecked")
    public IPredicate createModeledResourcePredicate(IQuery query, List<Object> queryParams, IOslcTermList terms, IItemType modeledResourceItemType)
            throws OslcQueryException {

        IPredicate predicate = null;

        AbstractOslcQuerySupport abstractQuerySupport = null;
        try {
            // Nested terms are evaluated by the query support of the modeled resource type, so its
            // own property names apply.
            abstractQuerySupport = (AbstractOslcQuerySupport) oslcService.getLifecycleManager(modeledResourceItemType).getQuerySupport();
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException("query support could not be resolved", t);
        }

        if (abstractQuerySupport != null) {

            // evaluate what kind of term we're dealing with
            for (IOslcTerm term : terms) {

                IOslcTerm.TermType termType = term.getType();
                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {
                    // The nested support adds to the same query and queryParams, which keeps arg
                    // order aligned with this query.
                    abstractQuerySupport.andPredicate(query, queryParams, term.getPropertyName(), term.getOperator(), term.getValue());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {
                    abstractQuerySupport.andPredicate(query, queryParams, term.getPropertyName(), term.getValues());
                } else if (termType == IOslcTerm.TermType.NAME_TERMS) {
                    abstractQuerySupport.andPredicate(query, queryParams, term.getPropertyName(), term.getNestedTerms());
                }
            }

            // Retrieve the predicate from the sub query
            predicate = abstractQuerySupport.getPredicate();
        } else {
            throw new OslcQueryException("query support could not be resolved");
        }

        return predicate;
    }

    /**
     * Add a sort field for the given list of modeled resources.
     * 
     * @param sortTerms
     * @param modeledResourceItemType
     * @throws OslcQueryException
     */
    @SuppressWarnings("unchecked")
    protected void addModelResourceSortField(IOslcSortTermList sortTerms, IItemType modeledResourceItemType) throws OslcQueryException {

        AbstractOslcQuerySupport abstractQuerySupport = null;
        try {
            // Nested sort terms are handled by the query support of the modeled resource type.
            abstractQuerySupport = (AbstractOslcQuerySupport) oslcService.getLifecycleManager(modeledResourceItemType).getQuerySupport();
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException("query support could not be resolved", t);
        }

        if (abstractQuerySupport != null) {

            // evaluate what kind of term we're dealing with
            for (IOslcSortTerm sortTerm : sortTerms) {

                IOslcSortTerm.SortTermType sortTermType = sortTerm.getType();
                if (sortTermType == IOslcSortTerm.SortTermType.NAME_SORT) {
                    abstractQuerySupport.sortBy(sortTerm.getPropertyName(), sortTerm.getSortOrder());
                } else if (sortTermType == IOslcSortTerm.SortTermType.NAME_TERMS) {
                    abstractQuerySupport.sortBy(sortTerm.getPropertyName(), sortTerm.getNestedSortTerms());
                }
            }

            // Retrieve the sort field from the sub query
            for (SortField sortField : abstractQuerySupport.getSortFields()) {
                this.addSortField(sortField.getField(), sortField.getSortOrder());
            }

        } else {
            throw new OslcQueryException("query support could not be resolved");
        }
    }

    /**
     * Create a predicate based on the following categoryQueryModel predicates
     * 
     * @param query
     * @param queryParams
     * @param terms
     * @param collectionsQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createCategoryPredicate(IQuery query, List<Object> queryParams, IOslcTermList terms,
            BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQueryModel) throws OslcQueryException {

        IPredicate predicate = null;

        // evaluate what kind of terms we're dealing with
        for (IOslcTerm term : terms) {

            String termPropertyName = term.getPropertyName();
            IOslcTerm.TermType termType = term.getType();
            IPredicate nestedPredicate = null;

            // determine what kind of category predicate we're dealing with
            if ("dcterms:title".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(term.getValue());
                    nestedPredicate = collectionsQueryModel.categoryType().name()._eq(query.newStringArg());

                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    nestedPredicate = CommonUtils.getBoundInListStringPredicate(collectionsQueryModel.categoryType().name(), term.getValues(), queryParams, query);

                }

            } else if ("dcterms:subject".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(term.getValue());
                    nestedPredicate = collectionsQueryModel.name()._eq(query.newStringArg());

                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    nestedPredicate = CommonUtils.getBoundInListStringPredicate(collectionsQueryModel.name(), term.getValues(), queryParams, query);

                }

            } else {
                // Any other property name inside a category term is rejected.
                throw new OslcQueryException("unsupported predicate: " + termPropertyName);
            }

            // Negation applies only to single-value terms; value lists are always an inclusive IN.
            if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                String operator = term.getOperator();
                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    nestedPredicate = nestedPredicate._not();
                }
            }

            // accumulate the AND predicates
            if (predicate == null) {
                predicate = nestedPredicate;
            } else {
                predicate = predicate._and(nestedPredicate);
            }

        }

        return predicate;
    }

    /**
     * Add a sort field for the given list of categories.
     * 
     * @param sortTerms
     * @param collectionsQueryModel
     * @throws OslcQueryException
     */
    protected void addCategorySortField(IOslcSortTermList sortTerms, BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQueryModel)
            throws OslcQueryException {

        // check what kind of terms we're dealing with
        for (IOslcSortTerm sortTerm : sortTerms) {

            String sortTermPropertyName = sortTerm.getPropertyName();

            // Sorting uses the same property mapping as filtering: title is the category type
            // name, subject the category name.
            if ("dcterms:title".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(collectionsQueryModel.categoryType().name(), sortTerm.getSortOrder());

            } else if ("dcterms:subject".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(collectionsQueryModel.name(), sortTerm.getSortOrder());
            } else {
                throw new OslcQueryException("unsupported sort property: " + sortTermPropertyName);
            }
        }
    }

    /**
     * Create a predicate for the given link type, identifier and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param linkTypeID
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createLinkedResourcePredicate(IQuery query, List<Object> queryParams, String operator, String value, String linkTypeID)
            throws OslcQueryException {

        IPredicate predicate = null;

        // "=", ">=" and "<=" mean the link exists; the other operators mean it does not.
        boolean isEqualityOperator = "=".equals(operator) || ">=".equals(operator) || "<=".equals(operator); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        try {
            // The given value is the far end of the link; the predicate matches items at the other
            // end.
            IReference otherReference = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(value));

            // find all links of the given link ID that have the given identifier as its destination
            ILinkQueryPage linkQueryPage = linkServiceLibrary.findLinks(linkTypeID, otherReference);

            // With no matching link, the no-link fallbacks below apply instead.
            if (linkQueryPage.getResultSize() > 0) {

                // for each page
                IPredicate linkPredicate = null;
                // The link query is paged; every page is read before the predicate is complete.
                while (true) {

                    // fetch the current collection of matching links/relations
                    Iterator<ILink> linkCollectionIterator = linkQueryPage.getLinks().iterator();

                    // for each link/relation
                    while (linkCollectionIterator.hasNext()) {
                        ILink link = linkCollectionIterator.next();

                        // get and resolve each reference
                        IReference thisReference = link.getOtherRef(otherReference);
                        // Each linked reference must resolve to an item handle or the whole call
                        // fails.
                        IItemHandle itemHandle = resolveReference(thisReference);

                        // link src or dst is either an another versioned artifact or an unversioned artifact, not both
                        IItemType itemType = itemHandle.getItemType();
                        // Each linked item must be of this resource's versioned or unversioned
                        // type.
                        if (itemType == getVersionedItemType()) {
                            queryParams.add(itemHandle.getItemId());
                            linkPredicate = getVersionedItemQueryModel().itemId()._eq(query.newUUIDArg());
                        } else if (itemType == getItemType()) {
                            queryParams.add(itemHandle.getItemId());
                            linkPredicate = getItemQueryModel().itemId()._eq(query.newUUIDArg());
                        } else {
                            throw new OslcQueryException("invalid resource identifier " + value);
                        }

                        // to honor a "has_not" query the predicate has to be negated
                        if (!isEqualityOperator) {
                            linkPredicate = linkPredicate._not();
                        }

                        // accumulate the OR predicates
                        if (predicate == null) {
                            predicate = linkPredicate;
                        } else {

                            // Equality ORs the matches so any linked item qualifies; inequality
                            // ANDs the negations so every linked item is excluded.
                            if (isEqualityOperator) {
                                predicate = predicate._or(linkPredicate);
                            } else {
                                predicate = predicate._and(linkPredicate);
                            }
                        }
                    }

                    // get next page
                    if (linkQueryPage.hasNext()) {
                        linkQueryPage = linkQueryPage.next();
                    } else {
                        break;
                    }
                }

            } else {

                // give it a chance to find matches for 'has' operation
                if (isEqualityOperator) {
                    // A random UUID keeps "has" well formed while matching nothing.
                    queryParams.add(UUID.generate());
                    predicate = getItemQueryModel().itemId()._eq(query.newUUIDArg());
                } else {
                    // "has not" with no links matches every item with an id.
                    predicate = getItemQueryModel().itemId()._isNull()._not();
                }
            }
        } catch (IllegalArgumentException i) {
            // URI.create reports a bad value with IllegalArgumentException.
            throw new OslcQueryException("identifier " + value + " could not be parsed as a URI reference", i);
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException("link service library failed for identifier " + value, t);
        }

        return predicate;
    }

    /**
     * Create a predicate for the given a list of URI and a link type ID,
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param linkTypeID
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createLinkedResourcePredicate(IQuery query, List<Object> queryParams, String[] values, String linkTypeID) throws OslcQueryException {

        IPredicate predicate = null;

        List<UUID> versionedItemIds = new ArrayList<UUID>();
        List<UUID> itemIds = new ArrayList<UUID>();

        for (String value : values) {
            try {
                // Values are handled independently; the ids found for all of them are combined
                // into one IN list.
                IReference otherReference = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(value));

                // find all links of the given link ID that have the given identifier as its destination
                ILinkQueryPage linkQueryPage = linkServiceLibrary.findLinks(linkTypeID, otherReference);

                if (linkQueryPage.getResultSize() > 0) {
                    // All pages of links are read for each value.
                    while (true) {
                        // fetch the current collection of matching links/relations
                        Iterator<ILink> linkCollectionIterator = linkQueryPage.getLinks().iterator();

                        // for each link/relation
                        while (linkCollectionIterator.hasNext()) {
                            ILink link = linkCollectionIterator.next();

                            // get and resolve each reference
                            IReference thisReference = link.getOtherRef(otherReference);
                            IItemHandle itemHandle = resolveReference(thisReference);

                            // link src or dst is either an another versioned artifact or an unversioned artifact, not both
                            IItemType itemType = itemHandle.getItemType();
                            if (itemType == getVersionedItemType()) {
                                versionedItemIds.add(itemHandle.getItemId());
                            } else if (itemType == getItemType()) {
                                itemIds.add(itemHandle.getItemId());
                            } else {
                                throw new OslcQueryException("invalid resource identifier " + value);
                            }
                        }
                        // get next page
                        if (linkQueryPage.hasNext()) {
                            linkQueryPage = linkQueryPage.next();
                        } else {
                            break;
                        }
                    }

                } else {
                    // give it a chance to find matches for 'has' operation
                    itemIds.add(UUID.generate());
                }

            } catch (IllegalArgumentException i) {
                throw new OslcQueryException("identifier " + value + " could not be parsed as a URI reference", i);
            } catch (TeamRepositoryException t) {
                throw new OslcQueryException("link service library failed for identifier " + value, t);
            }
        }

        // construct IN/OR predicate for the collection of versioned item identifiers
        if (!versionedItemIds.isEmpty()) {
            // Null is returned only for an empty values array.
            predicate = CommonUtils.getBoundInListUUIDPredicate(getVersionedItemQueryModel().itemId(), versionedItemIds.toArray(new UUID[versionedItemIds.size()]),
                    queryParams, query);
        }

        // construct IN/OR predicate for the collection of unversioned item identifiers
        if (!itemIds.isEmpty()) {
            // With ids of both kinds the two IN predicates are combined with OR.
            if (predicate == null) {
                predicate = CommonUtils.getBoundInListUUIDPredicate(getItemQueryModel().itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams, query);
            } else {
                // OR the predicate of the versioned item identifiers with the predicate of the unversioned item identifiers
                predicate = predicate._or(CommonUtils.getBoundInListUUIDPredicate(getItemQueryModel().itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams,
                        query));
            }
        }

        return predicate;
    }

    /**
     * Create a predicate with the given URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param contributorQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createContributorPredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseContributorQueryModel.ManyContributorQueryModel contributorQueryModel) throws OslcQueryException {

        IPredicate predicate = null;

        IContributorHandle contributorHandle = null;
        try {
            // The contributor is looked up by its URI; an unknown contributor is an error.
            contributorHandle = contributorService.getContributorForURI(value);
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException("contributor service failed for identifier " + value, t);
        }

        if (contributorHandle != null) {

            // This variant binds the contributor handle itself, because the many-valued model
            // tests membership with _contains.
            queryParams.add(contributorHandle);
            predicate = contributorQueryModel._contains(query.newItemHandleArg());

            if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                predicate = predicate._not();
            }

        } else {
            throw new OslcQueryException("invalid resource identifier " + value);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createContributorPredicate(IQuery query, List<Object> queryParams, String[] values,
            BaseContributorQueryModel.ManyContributorQueryModel contributorQueryModel) throws OslcQueryException {

        // Create an array that will hold the retrieved IContributorHandles
        UUID[] contributorItemIds = new UUID[values.length];

        // For each string value, query the contributor service
        for (int counter = 0; counter < values.length; counter++) {

            IContributorHandle contributorHandle = null;
            try {
                contributorHandle = contributorService.getContributorForURI(values[counter]);
            } catch (TeamRepositoryException t) {
                throw new OslcQueryException("contributor service failed for identifier " + values[counter], t);
            }

            // If a contributorHandle is successfully retrieved then add it to the array; otherwise throw an exception
            if (contributorHandle != null) {
                contributorItemIds[counter] = contributorHandle.getItemId();
            } else {
                throw new OslcQueryException("invalid resource identifier " + values[counter]);
            }
        }

        // The IN list is built on the item ids of the many-valued contributor model.
        return CommonUtils.getBoundInListUUIDPredicate(contributorQueryModel.itemId(), contributorItemIds, queryParams, query);
    }

    /**
     * Create a predicate with the given URI and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param contributorQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createContributorPredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseContributorQueryModel.ContributorQueryModel contributorQueryModel) throws OslcQueryException {

        IPredicate predicate = null;

        IContributorHandle contributorHandle = null;
        try {
            contributorHandle = contributorService.getContributorForURI(value);
        } catch (TeamRepositoryException t) {
            throw new OslcQueryException("contributor service failed for identifier " + value, t);
        }

        if (contributorHandle != null) {

            // The single-valued model compares item ids, so only the UUID is bound here.
            queryParams.add(contributorHandle.getItemId());
            predicate = contributorQueryModel.itemId()._eq(query.newUUIDArg());

            if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                predicate = predicate._not();
            }

        } else {
            throw new OslcQueryException("invalid resource identifier " + value);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param contributorQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createContributorPredicate(IQuery query, List<Object> queryParams, String[] values,
            BaseContributorQueryModel.ContributorQueryModel contributorQueryModel) throws OslcQueryException {

        // Create an array that will hold the retrieved IContributorHandles
        UUID[] contributorItemIds = new UUID[values.length];

        // For each string value, query the contributor service
        for (int counter = 0; counter < values.length; counter++) {

            IContributorHandle contributorHandle = null;
            try {
                contributorHandle = contributorService.getContributorForURI(values[counter]);
            } catch (TeamRepositoryException t) {
                throw new OslcQueryException("contributor service failed for identifier " + values[counter], t);
            }

            // If a contributorHandle is successfully retrieved then add it to the array; otherwise throw an exception
            if (contributorHandle != null) {
                contributorItemIds[counter] = contributorHandle.getItemId();
            } else {
                throw new OslcQueryException("invalid resource identifier " + values[counter]);
            }
        }

        return CommonUtils.getBoundInListUUIDPredicate(contributorQueryModel.itemId(), contributorItemIds, queryParams, query);
    }

    /**
     * Create a predicate based on the following contributorQueryModel predicates
     * 
     * @param query
     * @param queryParams
     * @param terms
     * @param contributorQueryModel
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createContributorPredicate(IQuery query, List<Object> queryParams, IOslcTermList terms,
            BaseContributorQueryModel.ContributorQueryModel contributorQueryModel) throws OslcQueryException {

        IPredicate predicate = null;

        // evaluate what kind of terms we're dealing with
        for (IOslcTerm term : terms) {

            IPredicate termPredicate = null;
            String termPropertyName = term.getPropertyName();
            IOslcTerm.TermType termType = term.getType();

            // determine what kind of contributor predicate we're dealing with
            if ("foaf:name".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {
                    queryParams.add(term.getValue());
                    termPredicate = contributorQueryModel.name()._eq(query.newStringArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {
                    termPredicate = CommonUtils.getBoundInListStringPredicate(contributorQueryModel.name(), term.getValues(), queryParams, query);
                }

            } else if ("foaf:mbox".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {
                    queryParams.add(term.getValue());
                    termPredicate = contributorQueryModel.emailAddress()._eq(query.newStringArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {
                    termPredicate = CommonUtils.getBoundInListStringPredicate(contributorQueryModel.emailAddress(), term.getValues(), queryParams, query);
                }

            } else if ("foaf:nick".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {
                    queryParams.add(term.getValue());
                    termPredicate = contributorQueryModel.userId()._eq(query.newStringArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {
                    termPredicate = CommonUtils.getBoundInListStringPredicate(contributorQueryModel.userId(), term.getValues(), queryParams, query);
                }

            } else {
                // Any other property name inside a contributor term is rejected.
                throw new OslcQueryException("unsupported predicate: " + termPropertyName);
            }

            // Negation applies only to single-value terms; value lists are always an inclusive IN.
            if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                // Determine the operator and construct the terms predicate
                String operator = term.getOperator();
                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    termPredicate = termPredicate._not();
                }

            }

            // accumulate the AND predicates
            if (predicate == null) {
                predicate = termPredicate;
            } else {
                predicate = predicate._and(termPredicate);
            }
        }

        return predicate;
    }

    /**
     * Add a sort field for a list of contributors.
     * 
     * @param sortTerms
     * @param contributorQueryModel
     * @throws OslcQueryException
     */
    protected void addContributorSortField(IOslcSortTermList sortTerms, BaseContributorQueryModel.ContributorQueryModel contributorQueryModel)
            throws OslcQueryException {

        // evaluate what kind of terms we're dealing with
        for (IOslcSortTerm sortTerm : sortTerms) {

            String sortTermPropertyName = sortTerm.getPropertyName();

            // Sorting uses the same property mapping as filtering.
            if ("foaf:name".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(contributorQueryModel.name(), sortTerm.getSortOrder());

            } else if ("foaf:mbox".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(contributorQueryModel.emailAddress(), sortTerm.getSortOrder());

            } else if ("foaf:nick".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(contributorQueryModel.userId(), sortTerm.getSortOrder());

            } else {
                throw new OslcQueryException("unsupported sort property: " + sortTermPropertyName);
            }
        }

    }

    /**
     * Create a predicate with the given timestamp and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param dateTimeField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createTimestampPredicate(IQuery query, List<Object> queryParams, String operator, String value, IDateTimeField dateTimeField)
            throws OslcQueryException {

        try {
            // The timestamp is bound before the operator is examined, so it is in queryParams for
            // every branch.
            Timestamp ts = TimeUtils.parseTime(value);
            queryParams.add(ts);

            IDateTimeInputArg dateArg = query.newDateTimeArg();

            // Unlike resource predicates, timestamps support a true ordering, so each comparison
            // operator maps to its own predicate.
            if ("=".equals(operator)) { //$NON-NLS-1$

                return dateTimeField._eq(dateArg);

            } else if ("!=".equals(operator)) { //$NON-NLS-1$

                return dateTimeField._notEq(dateArg);

            } else if ("<".equals(operator)) { //$NON-NLS-1$

                return dateTimeField._lt(dateArg);

            } else if (">".equals(operator)) { //$NON-NLS-1$

                return dateTimeField._gt(dateArg);

            } else if ("<=".equals(operator)) { //$NON-NLS-1$

                return dateTimeField._ltOrEq(dateArg);

            } else if (">=".equals(operator)) { //$NON-NLS-1$

                return dateTimeField._gtOrEq(dateArg);
            }

        } catch (java.text.ParseException p) {
            throw new OslcQueryException(p);
        }

        // Reached only for an operator outside the six handled ones.
        return null;
    }

    /**
     * Create a predicate with the given list of URIs.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param dateTimeField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createTimestampPredicate(IQuery query, List<Object> queryParams, String[] values, IDateTimeField dateTimeField) throws OslcQueryException {

        // One date arg is created per value, right after its timestamp is bound, so values and
        // args stay paired.
        IDateTimeInputArg[] dateArgs = new IDateTimeInputArg[values.length];

        for (int counter = 0; counter < values.length; counter++) {

            try {
                Timestamp ts = TimeUtils.parseTime(values[counter]);
                queryParams.add(ts);

                dateArgs[counter] = query.newDateTimeArg();

            } catch (java.text.ParseException p) {
                throw new OslcQueryException(p);
            }
        }

        // An empty values array gives an IN over no args.
        return dateTimeField._in(dateArgs);
    }

    /**
     * Create a predicate with the given string and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param stringField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createStringPredicate(IQuery query, List<Object> queryParams, String operator, String value, IStringField stringField)
            throws OslcQueryException {

        // The string is bound before its arg is created; ">" and "<" are treated like "!=".
        queryParams.add(value);

        IPredicate predicate = stringField._eq(query.newStringArg());
        if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            predicate = predicate._not();
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of strings.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param stringField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createStringPredicate(IQuery query, List<Object> queryParams, String[] values, IStringField stringField) throws OslcQueryException {

        // The helper binds the values into queryParams itself.
        return CommonUtils.getBoundInListStringPredicate(stringField, values, queryParams, query);
    }

    /**
     * Create a predicate with the given boolean and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param booleanField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createBooleanPredicate(IQuery query, List<Object> queryParams, String operator, String value, IBooleanField booleanField)
            throws OslcQueryException {

        // Parse the requested boolean value
        boolean isEqualityOperator = "=".equals(operator) || ">=".equals(operator) || "<=".equals(operator); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Any value other than "true", ignoring case, becomes false.
        queryParams.add(Boolean.valueOf(value));

        // Create the predicate based on the requested operator
        IPredicate predicate = booleanField._eq(query.newBooleanArg());
        if (!isEqualityOperator) {
            predicate = predicate._not();
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of booleans.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param booleanField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createBooleanPredicate(IQuery query, List<Object> queryParams, String[] values, IBooleanField booleanField) throws OslcQueryException {

        IPredicate predicate = null;
        // Holds the single value shared by all entries, or null when the list is mixed or empty.
        Boolean outer = null;

        // Ensure that we have only one unique value
        for (int counter = 0; counter < values.length; counter++) {

            boolean inner = Boolean.valueOf(values[counter]);
            if (counter == 0) {
                outer = inner;
            } else if (!outer.equals(inner)) {

                // A mixed list holds both true and false, which every value satisfies, so no
                // predicate is added.
                outer = null;
                break;
            }
        }

        // Create the predicate
        if (outer != null) {
            // Only one distinct value remains, so the list reduces to a plain equality.
            predicate = booleanField._eq(query.newBooleanArg());
            queryParams.add(outer);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given number and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param numericField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createNumericPredicate(IQuery query, List<Object> queryParams, String operator, String value, INumericField numericField)
            throws OslcQueryException {

        try {
            // Parsed as an int; a value outside the int range fails with NumberFormatException,
            // for example "3000000000".
            queryParams.add(Integer.valueOf(value));

            INumericInputArg numberArg = query.newIntegerArg();

            if ("=".equals(operator)) { //$NON-NLS-1$

                return numericField._eq(numberArg);

            } else if ("!=".equals(operator)) { //$NON-NLS-1$

                return numericField._notEq(numberArg);

            } else if ("<".equals(operator)) { //$NON-NLS-1$

                return numericField._lt(numberArg);

            } else if (">".equals(operator)) { //$NON-NLS-1$

                return numericField._gt(numberArg);

            } else if ("<=".equals(operator)) { //$NON-NLS-1$

                return numericField._ltOrEq(numberArg);

            } else if (">=".equals(operator)) { //$NON-NLS-1$

                return numericField._gtOrEq(numberArg);
            }

        } catch (NumberFormatException p) {
            throw new OslcQueryException(p);
        }

        // Reached only for an operator outside the six handled ones.
        return null;
    }

    /**
     * Create a predicate with the given list of numbers.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param numericField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createNumericPredicate(IQuery query, List<Object> queryParams, String[] values, INumericField numericField) throws OslcQueryException {

        List<Long> longs = new ArrayList<Long>(values.length);

        for (int counter = 0; counter < values.length; counter++) {

            try {
                // The list form parses longs, so it accepts values wider than the single-value
                // form above.
                longs.add(Long.parseLong(values[counter]));

            } catch (NumberFormatException p) {
                throw new OslcQueryException(p);
            }
        }

        return CommonUtils.getBoundInListLongPredicate(numericField, longs.toArray(new Long[longs.size()]), queryParams, query);
    }

    /**
     * Create a predicate with the given long number and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param numericField
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createLongPredicate(IQuery query, List<Object> queryParams, String operator, String value, INumericField numericField)
            throws OslcQueryException {

        try {
            // Same as the numeric predicate but bound as a long.
            queryParams.add(Long.valueOf(value));

            INumericInputArg numberArg = query.newLongArg();

            if ("=".equals(operator)) { //$NON-NLS-1$

                return numericField._eq(numberArg);

            } else if ("!=".equals(operator)) { //$NON-NLS-1$

                return numericField._notEq(numberArg);

            } else if ("<".equals(operator)) { //$NON-NLS-1$

                return numericField._lt(numberArg);

            } else if (">".equals(operator)) { //$NON-NLS-1$

                return numericField._gt(numberArg);

            } else if ("<=".equals(operator)) { //$NON-NLS-1$

                return numericField._ltOrEq(numberArg);

            } else if (">=".equals(operator)) { //$NON-NLS-1$

                return numericField._gtOrEq(numberArg);
            }

        } catch (NumberFormatException p) {
            throw new OslcQueryException(p);
        }

        // Reached only for an operator outside the six handled ones.
        return null;
    }

    /**
     * Create a predicate with the given workflow state and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param stateUri
     * @param stateField
     * @param workflowType
     * @param integrationSvc
     * @param workflowService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createWorkflowStatePredicate(IQuery query, List<Object> queryParams, String operator, String stateUri, IStringField stateField,
            IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService) throws OslcQueryException {

        IPredicate predicate = null;

        try {
            // The URI is resolved to find the project area whose workflow defines the state.
            IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(stateUri));
            String stateId = null;
            // The state id is the last path segment, for example ".../states/s1" gives "s1".
            int index = stateUri.lastIndexOf("/"); //$NON-NLS-1$
            if (index > -1) {
                stateId = stateUri.substring(index + 1);
            }

            // Only states defined for this workflow type in that project area are accepted; the
            // field is compared with the state id string.
            if ((stateId != null) && (workflowService.isValidState(uri.getProjectAreaHandle(), workflowType.name(), stateId))) {
                predicate = createStringPredicate(query, queryParams, operator, stateId, stateField);
            } else {
                throw new OslcQueryException("Can not resolve valid workflow state from rqm_process:hasWorkflowState:" + stateUri); //$NON-NLS-1$
            }

        } catch (Exception e) {
            // The catch also wraps the invalid-state exception above, so the reported message
            // always names the integration service URI.
            throw new OslcQueryException("invalid integration service URI of rqm_process:hasWorkflowState:" + stateUri, e);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of workflow states.
     * 
     * @param query
     * @param queryParams
     * @param stateUris
     * @param stateField
     * @param workflowType
     * @param integrationSvc
     * @param workflowService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createWorkflowStatePredicate(IQuery query, List<Object> queryParams, String[] stateUris, IStringField stateField,
            IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService) throws OslcQueryException {

        IPredicate predicate = null;
        List<String> stateIds = new ArrayList<String>(stateUris.length);

        for (String stateUri : stateUris) {

            try {
                IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(stateUri));
                String stateId = null;
                int index = stateUri.lastIndexOf("/"); //$NON-NLS-1$
                if (index > -1) {
                    stateId = stateUri.substring(index + 1);
                }

                // Every state must be valid for its own project area; one invalid entry fails the
                // whole list.
                if ((stateId != null) && (workflowService.isValidState(uri.getProjectAreaHandle(), workflowType.name(), stateId))) {
                    stateIds.add(stateId);
                } else {
                    throw new OslcQueryException("Can not resolve valid workflow state from rqm_process:hasWorkflowState:" + stateUri); //$NON-NLS-1$
                }

            } catch (Exception e) {
                throw new OslcQueryException("invalid integration service URI of rqm_process:hasWorkflowState:" + stateUri, e);
            }

        }

        if (!stateIds.isEmpty()) {
            // Null is returned only for an empty array.
            predicate = CommonUtils.getBoundInListStringPredicate(stateField, stateIds.toArray(new String[stateIds.size()]), queryParams, query);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given priority and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param priorityUri
     * @param priorityField
     * @param integrationSvc
     * @param priorityConfigRestSvc
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createPriorityPredicate(IQuery query, List<Object> queryParams, String operator, String priorityUri, IStringField priorityField,
            IIntegrationService integrationSvc, IArtifactPriorityConfigRestService priorityConfigRestSvc) throws OslcQueryException {

        IPredicate predicate = null;

        try {
            IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(priorityUri));
            String priorityId = null;
            ArtifactPriorityDTO priority = null;
            // The priority id is the last path segment of the URI.
            int index = priorityUri.lastIndexOf("/"); //$NON-NLS-1$
            if (index > -1) {
                priorityId = priorityUri.substring(index + 1);
            }

            if (priorityId != null) {
                IArtifactPriorityConfigRestService.ParamsGetConfig params = new IArtifactPriorityConfigRestService.ParamsGetConfig();
                params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
                params.id = priorityId;
                // Asks the service to return null for an unknown priority, so a missing priority
                // is detected by the null check below.
                params.isNullReturnSupported = true;
                priority = priorityConfigRestSvc.getArtifactPriority(params);
            }

            if (priority != null) {
                // The field is compared with the priority id string.
                predicate = createStringPredicate(query, queryParams, operator, priorityId, priorityField);
            } else {
                throw new OslcQueryException("Can not resolve valid priority from rqm_process:hasPriority:" + priorityUri); //$NON-NLS-1$
            }

        } catch (Exception e) {
            throw new OslcQueryException("invalid integration service URI of rqm_process:hasPriority:" + priorityUri, e);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of priorities.
     * 
     * @param query
     * @param queryParams
     * @param priorityUris
     * @param stateField
     * @param integrationSvc
     * @param priorityConfigRestSvc
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createPriorityPredicate(IQuery query, List<Object> queryParams, String[] priorityUris, IStringField stateField,
            IIntegrationService integrationSvc, IArtifactPriorityConfigRestService priorityConfigRestSvc) throws OslcQueryException {

        IPredicate predicate = null;
        List<String> priorityIds = new ArrayList<String>(priorityUris.length);

        for (String priorityUri : priorityUris) {

            try {
                IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(priorityUri));
                String priorityId = null;
                ArtifactPriorityDTO priority = null;
                int index = priorityUri.lastIndexOf("/"); //$NON-NLS-1$
                if (index > -1) {
                    priorityId = priorityUri.substring(index + 1);
                }

                if (priorityId != null) {
                    IArtifactPriorityConfigRestService.ParamsGetConfig params = new IArtifactPriorityConfigRestService.ParamsGetConfig();
                    params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
                    params.id = priorityId;
                    params.isNullReturnSupported = true;
                    priority = priorityConfigRestSvc.getArtifactPriority(params);
                }

                // Every priority must exist in its project area; one unknown entry fails the whole
                // list.
                if (priority != null) {
                    priorityIds.add(priorityId);
                } else {
                    throw new OslcQueryException("Can not resolve valid priority from rqm_process:hasPriority:" + priorityUri); //$NON-NLS-1$
                }

            } catch (Exception e) {
                throw new OslcQueryException("invalid integration service URI of rqm_process:hasPriority:" + priorityUri, e);
            }
        }

        if (!priorityIds.isEmpty()) {
            // Null is returned only for an empty array.
            predicate = CommonUtils.getBoundInListStringPredicate(stateField, priorityIds.toArray(new String[priorityIds.size()]), queryParams, query);
        }

        return predicate;
    }

    /**
     * Builds an AND of dcterms:identifier terms matched against the given string field; any other
     * property is rejected.
     */
    protected IPredicate createProcessEntryIdPredicate(IQuery query, List<Object> queryParams, IOslcTermList terms, IStringField field) throws OslcQueryException {
        IPredicate predicate = null;

        for (IOslcTerm term : terms) {

            String termPropertyName = term.getPropertyName();
            IOslcTerm.TermType termType = term.getType();
            IPredicate nestedPredicate = null;

            // only the identifier predicate is supported
            if ("dcterms:identifier".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(term.getValue());
                    nestedPredicate = field._eq(query.newStringArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {
                    nestedPredicate = CommonUtils.getBoundInListStringPredicate(field, term.getValues(), queryParams, query);
                }

            } else {
                throw new OslcQueryException("unsupported predicate: " + termPropertyName);
            }

            // Negation applies only to single-value terms; value lists are always an inclusive IN.
            if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                String operator = term.getOperator();
                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    nestedPredicate = nestedPredicate._not();
                }
            }

            // accumulate the AND predicates
            if (predicate == null) {
                predicate = nestedPredicate;
            } else {
                predicate = predicate._and(nestedPredicate);
            }
        }

        return predicate;
    }

    /**
     * Create a predicate with the given uri and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param itemHandleQueryModel
     * @param integrationSvc
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createLocalResourcePredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseItemHandleQueryModel itemHandleQueryModel, IIntegrationService integrationSvc) throws OslcQueryException {

        IPredicate predicate = null;

        try {
            IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(value));

            IItemHandle itemHandle = null;
            UUID uuid = null;
            try {
                // A resolve failure is tolerated; the URI's internal id is tried next.
                itemHandle = integrationSvc.resolve(uri);
            } catch (TeamRepositoryException e) {
                // Do nothing.
            }

            if (itemHandle != null) {
                uuid = itemHandle.getItemId();
            } else {
                // Falls back to the internal id carried in the URI when the item cannot be
                // resolved.
                if (uri.hasInternalId()) {
                    uuid = UUID.valueOf(uri.getInternalId());
                } else {
                    throw new OslcQueryException("invalid resource uri " + value);
                }
            }

            if (uuid != null) {

                queryParams.add(uuid);
                predicate = itemHandleQueryModel.itemId()._eq(query.newUUIDArg());

                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    predicate = predicate._not();
                }
            }

        } catch (Exception e) {
            // Every failure, including a bad UUID or the exception above, is wrapped with the URI.
            throw new OslcQueryException("invalid resource uri " + value, e);
        }

        return predicate;
    }

    /**
     * Create a predicate with the given list of uri.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param itemHandleQueryModel
     * @param integrationSvc
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createLocalResourcePredicate(IQuery query, List<Object> queryParams, String[] values, BaseItemHandleQueryModel itemHandleQueryModel,
            IIntegrationService integrationSvc) throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> itemIds = new ArrayList<UUID>();

        for (String value : values) {
            try {
                IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(value));

                IItemHandle itemHandle = null;
                UUID uuid = null;
                try {
                    // Resolve failures fall back to the URI's internal id as in the single-value
                    // form.
                    itemHandle = integrationSvc.resolve(uri);
                } catch (TeamRepositoryException e) {
                    // Do nothing.
                }

                if (itemHandle != null) {
                    uuid = itemHandle.getItemId();
                } else {
                    if (uri.hasInternalId()) {
                        uuid = UUID.valueOf(uri.getInternalId());
                    } else {
                        throw new OslcQueryException("invalid resource uri " + value);
                    }
                }

                if (uuid != null) {
                    itemIds.add(uuid);
                }

            } catch (Exception e) {
                throw new OslcQueryException("invalid resource uri " + value, e);
            }
        }

        if (!itemIds.isEmpty()) {
            // Null is returned only for an empty array.
            predicate = CommonUtils.getBoundInListUUIDPredicate(itemHandleQueryModel.itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams, query);
        }

        return predicate;
    }

    /**
     * Create a predicate based on the following test schedule predicates
     * 
     * @param query
     * @param queryParams
     * @param terms
     * @param testPhaseQueryModel
     * @param processService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createTestSchedulePredicate(IQuery query, List<Object> queryParams, IOslcTermList terms,
            BaseTestPhaseQueryModel.TestPhaseQueryModel testPhaseQueryModel, IProcessServerService processService) throws OslcQueryException {

        IPredicate predicate = null;

        // evaluate what kind of terms we're dealing with
        for (IOslcTerm term : terms) {

            String termPropertyName = term.getPropertyName();
            IOslcTerm.TermType termType = term.getType();
            IPredicate nestedPredicate = null;

            // determine what kind of test schedule predicate we're dealing with
            if ("dcterms:identifier".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    // The identifier is a raw UUID string here, not a resource URL.
                    queryParams.add(UUID.valueOf(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.itemId()._eq(query.newUUIDArg());

                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    List<UUID> uuids = new ArrayList<UUID>(values.length);

                    for (String value : values) {
                        uuids.add(UUID.valueOf(value));
                    }

                    nestedPredicate = CommonUtils.getBoundInListUUIDPredicate(testPhaseQueryModel.itemId(), uuids.toArray(new UUID[uuids.size()]), queryParams, query);
                }

            } else if ("dcterms:title".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(term.getValue());
                    nestedPredicate = testPhaseQueryModel.name()._eq(query.newStringArg());

                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    nestedPredicate = CommonUtils.getBoundInListStringPredicate(testPhaseQueryModel.name(), term.getValues(), queryParams, query);

                }

            } else if ("process:iteration".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    try {

                        // A single iteration is fetched in full and matched by handle; a URL that
                        // resolves to no handle is an error.
                        IProcessItemHandle iterationH = processService.getProcessItemHandleForResourceURL(term.getValue(), IIteration.ITEM_TYPE);
                        if (iterationH == null) {
                            throw new OslcQueryException("iteration URI is invalid " + term.getValue());
                        }
                        IIteration iteration = (IIteration) itemService.fetchItem(iterationH, IRepositoryItemService.COMPLETE);
                        // If the fetch returns null no predicate is set for this term.
                        if (iteration != null) {
                            queryParams.add(iteration.getItemHandle());
                            nestedPredicate = testPhaseQueryModel.iteration()._eq(query.newItemHandleArg());
                        }
                    } catch (TeamRepositoryException e) {
                        throw new OslcQueryException("process server service failed for the URI " + term.getValue(), e);
                    }

                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    List<UUID> iterationIds = new ArrayList<UUID>(values.length);

                    for (String value : values) {
                        try {
                            IProcessItemHandle iterationH = processService.getProcessItemHandleForResourceURL(value, IIteration.ITEM_TYPE);
                            // Unlike the single form, iteration URLs that resolve to nothing are
                            // skipped silently in a list.
                            if (iterationH != null) {
                                iterationIds.add(iterationH.getItemId());
                            }

                        } catch (TeamRepositoryException e) {
                            throw new OslcQueryException("process server service failed for the URI " + value, e);
                        }
                    }

                    nestedPredicate = CommonUtils.getBoundInListUUIDPredicate(testPhaseQueryModel.iteration().itemId(),
                            iterationIds.toArray(new UUID[iterationIds.size()]), queryParams, query);
                }

            } else if ("rqm_qm:targetTestPlan".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    // A target test plan must be given as a full OSLC resource URL.
                    IOslcServiceUri testplanUri = parseOslcResourceUrl(term.getValue());
                    queryParams.add(testplanUri.getItemId());
                    nestedPredicate = testPhaseQueryModel.targetTestPlan().itemId()._eq(query.newUUIDArg());

                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    List<UUID> uuids = new ArrayList<UUID>(values.length);

                    for (String value : values) {
                        IOslcServiceUri testplanUri = parseOslcResourceUrl(value);
                        uuids.add(testplanUri.getItemId());
                    }

                    nestedPredicate = CommonUtils.getBoundInListUUIDPredicate(testPhaseQueryModel.targetTestPlan().itemId(),
                            uuids.toArray(new UUID[uuids.size()]), queryParams, query);
                }
            } else if ("rqm_qm:startDate".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    // Dates accept RFC 3339 or ISO 8601, see parseDate.
                    queryParams.add(parseDate(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.startDate()._eq(query.newDateTimeArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    IDateTimeInputArg[] dateArgs = new IDateTimeInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(parseDate(values[counter]));
                        // Each date arg is created right after its value is bound so both stay
                        // paired.
                        dateArgs[counter] = query.newDateTimeArg();
                    }

                    nestedPredicate = testPhaseQueryModel.startDate()._in(dateArgs);
                }
            } else if ("rqm_qm:endDate".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(parseDate(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.endDate()._eq(query.newDateTimeArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    IDateTimeInputArg[] dateArgs = new IDateTimeInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(parseDate(values[counter]));
                        dateArgs[counter] = query.newDateTimeArg();
                    }

                    nestedPredicate = testPhaseQueryModel.endDate()._in(dateArgs);
                }
            } else if ("rqm_qm:expectedStartDate".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(parseDate(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.expectedStartDate()._eq(query.newDateTimeArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    IDateTimeInputArg[] dateArgs = new IDateTimeInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(parseDate(values[counter]));
                        dateArgs[counter] = query.newDateTimeArg();
                    }

                    nestedPredicate = testPhaseQueryModel.expectedStartDate()._in(dateArgs);
                }
            } else if ("rqm_qm:expectedEndDate".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(parseDate(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.expectedEndDate()._eq(query.newDateTimeArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    IDateTimeInputArg[] dateArgs = new IDateTimeInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(parseDate(values[counter]));
                        dateArgs[counter] = query.newDateTimeArg();
                    }

                    nestedPredicate = testPhaseQueryModel.expectedEndDate()._in(dateArgs);
                }
            } else if ("rqm_qm:duration".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    // Durations are bound as ints.
                    queryParams.add(Integer.valueOf(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.duration()._eq(query.newIntegerArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    INumericInputArg[] numericArgs = new INumericInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(Integer.valueOf(values[counter]));
                        numericArgs[counter] = query.newIntegerArg();
                    }

                    nestedPredicate = testPhaseQueryModel.duration()._in(numericArgs);
                }
            } else if ("rqm_qm:expectedDuration".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(Integer.valueOf(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.expectedDuration()._eq(query.newIntegerArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    INumericInputArg[] numericArgs = new INumericInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(Integer.valueOf(values[counter]));
                        numericArgs[counter] = query.newIntegerArg();
                    }

                    nestedPredicate = testPhaseQueryModel.expectedDuration()._in(numericArgs);
                }
            } else if ("rqm_qm:expectedDefectNumber".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    // The expected defect number is bound as a long, unlike the other numeric
                    // fields here.
                    queryParams.add(Long.valueOf(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.expectedDefects()._eq(query.newLongArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    INumericInputArg[] numericArgs = new INumericInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(Long.valueOf(values[counter]));
                        numericArgs[counter] = query.newLongArg();
                    }

                    nestedPredicate = testPhaseQueryModel.expectedDefects()._in(numericArgs);
                }
            } else if ("rqm_qm:expectedValidityRate".equals(termPropertyName)) { //$NON-NLS-1$

                if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                    queryParams.add(Integer.valueOf(term.getValue()));
                    nestedPredicate = testPhaseQueryModel.expectedValidityRate()._eq(query.newIntegerArg());
                } else if (termType == IOslcTerm.TermType.NAME_VALUES) {

                    String[] values = term.getValues();
                    INumericInputArg[] numericArgs = new INumericInputArg[values.length];

                    for (int counter = 0; counter < values.length; counter++) {
                        queryParams.add(Integer.valueOf(values[counter]));
                        numericArgs[counter] = query.newIntegerArg();
                    }

                    nestedPredicate = testPhaseQueryModel.expectedValidityRate()._in(numericArgs);
                }
            } else {
                // Any other property name inside a test schedule term is rejected.
                throw new OslcQueryException("unsupported predicate: " + termPropertyName);
            }

            // Negation applies only to single-value terms; value lists are always an inclusive IN.
            if (termType == IOslcTerm.TermType.NAME_OPERATOR_VALUE) {

                String operator = term.getOperator();
                if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    nestedPredicate = nestedPredicate._not();
                }
            }

            // accumulate the AND predicates
            if (predicate == null) {
                predicate = nestedPredicate;
            } else {
                predicate = predicate._and(nestedPredicate);
            }

        }

        return predicate;
    }

    /**
     * Add a sort field for the given list of test schedule.
     * 
     * @param sortTerms
     * @param testPhaseQueryModel
     * @throws OslcQueryException
     */
    protected void addTestScheduleSortField(IOslcSortTermList sortTerms, BaseTestPhaseQueryModel.TestPhaseQueryModel testPhaseQueryModel)
            throws OslcQueryException {

        // check what kind of terms we're dealing with
        for (IOslcSortTerm sortTerm : sortTerms) {

            String sortTermPropertyName = sortTerm.getPropertyName();

            // Sorting uses the same property names as filtering, plus dcterms:modified; iteration
            // and target test plan sort by their names.
            if ("dcterms:identifier".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.itemId(), sortTerm.getSortOrder());

            } else if ("dcterms:title".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.name(), sortTerm.getSortOrder());

            } else if ("dcterms:modified".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.modified(), sortTerm.getSortOrder());

            } else if ("process:iteration".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.iteration().name(), sortTerm.getSortOrder());

            } else if ("rqm_qm:targetTestPlan".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.targetTestPlan().name(), sortTerm.getSortOrder());

            } else if ("rqm_qm:startDate".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.startDate(), sortTerm.getSortOrder());

            } else if ("rqm_qm:endDate".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.endDate(), sortTerm.getSortOrder());

            } else if ("rqm_qm:expectedStartDate".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.expectedStartDate(), sortTerm.getSortOrder());

            } else if ("rqm_qm:expectedEndDate".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.expectedEndDate(), sortTerm.getSortOrder());

            } else if ("rqm_qm:duration".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.duration(), sortTerm.getSortOrder());

            } else if ("rqm_qm:expectedDuration".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.expectedDuration(), sortTerm.getSortOrder());

            } else if ("rqm_qm:expectedDefectNumber".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.expectedDefects(), sortTerm.getSortOrder());

            } else if ("rqm_qm:expectedValidityRate".equals(sortTermPropertyName)) { //$NON-NLS-1$

                addSortField(testPhaseQueryModel.expectedValidityRate(), sortTerm.getSortOrder());

            } else {
                throw new OslcQueryException("unsupported sort property: " + sortTermPropertyName);
            }
        }
    }

    /**
     * Create a predicate with the given uri and operator.
     * 
     * @param query
     * @param queryParams
     * @param operator
     * @param value
     * @param itemQueryModel
     * @param integrationService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createIntegrationResourcePredicate(IQuery query, List<Object> queryParams, String operator, String value,
            BaseItemQueryModel itemQueryModel, IIntegrationService integrationService) throws OslcQueryException {

        IPredicate predicate = null;

        IItemHandle itemHandle = null;
        try {
            // The URI must resolve to an item; its id is compared on the given model.
            itemHandle = integrationService.resolve(integrationService.resolveHref(new URI(value)));
        } catch (Exception e) {
            throw new OslcQueryException("invalid resource identifier " + value, e);
        }

        if (itemHandle != null) {
            // The arg is created before its value is added; this is fine as long as nothing else
            // creates an arg in between.
            predicate = itemQueryModel.itemId()._eq(query.newUUIDArg());
            queryParams.add(itemHandle.getItemId());
            if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                predicate = predicate._not();
            }
        } else {
            throw new OslcQueryException("invalid resource identifier " + value);
        }
        return predicate;
    }

    /**
     * Create a predicate with the given list of uri.
     * 
     * @param query
     * @param queryParams
     * @param values
     * @param itemQueryModel
     * @param integrationService
     * @return predicate
     * @throws OslcQueryException
     */
    protected IPredicate createIntegrationResourcePredicate(IQuery query, List<Object> queryParams, String[] values, BaseItemQueryModel itemQueryModel,
            IIntegrationService integrationService) throws OslcQueryException {

        IPredicate predicate = null;
        List<UUID> itemIds = new ArrayList<UUID>();

        for (String value : values) {
            IItemHandle itemHandle = null;
            try {
                // Every value must resolve; one unresolvable value fails the whole list.
                itemHandle = integrationService.resolve(integrationService.resolveHref(new URI(value)));
            } catch (Exception e) {
                throw new OslcQueryException("invalid resource identifier " + value, e);
            }

            if (itemHandle != null) {
                itemIds.add(itemHandle.getItemId());
            } else {
                throw new OslcQueryException("invalid resource identifier " + value);
            }
        }

        if (!itemIds.isEmpty()) {
            // Null is returned only for an empty values array.
            predicate = CommonUtils.getBoundInListUUIDPredicate(itemQueryModel.itemId(), itemIds.toArray(new UUID[itemIds.size()]), queryParams, query);
        }

        return predicate;
    }

    /**
     * Parse the given time string. The date param may conform with either RFC 3339 or ISO 8601.
     * 
     * @param dateS
     * @return a well formed date
     * @throws OslcQueryException
     */
    protected Timestamp parseDate(String dateS) throws OslcQueryException {

        Timestamp date = null;

        try {
            // RFC 3339 is tried first and ISO 8601 only when it fails.
            date = DateUtils.parseTimeRFC3339(dateS);
        } catch (java.text.ParseException e) {
            try {
                date = DateUtils.parseTimeISO8601(dateS);
            } catch (java.text.ParseException e1) {
                // When both formats fail, the RFC 3339 error is the one reported.
                throw new OslcQueryException(e);
            }
        }

        return date;
    }

    /**
     * Create the static query resource shape URI representing the query extension for the OSLC query resource.
     * 
     * @param projectAreaHandle
     * @param itemType
     * @return query shape URI
     */
    protected String createQueryResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {

        try {
            IOslcServiceUri factoryUri = oslcService.createFactoryUri(projectAreaHandle, itemType);
            IOslcServiceUri queryResourceShapeUri = oslcService.getQueryResourceShapeUri(factoryUri);
            // Null when no query shape exists for the factory URI.
            return queryResourceShapeUri != null ? queryResourceShapeUri.toString() : null;
        } catch (OslcServiceUriException e) {
            // A URI that cannot be built gives null instead of an exception.
            return null;
        }
    }

    /**
     * Construct the query resource shape.
     * 
     * @return the RDF model representing the queryResourceShape that describes the element type in the context of the given project area
     */
    public Model getQueryShape(IOslcServiceUri queryShapeUri) {

        Model model = RdfUtils.getDefaultModel();
        Resource queryShapeResource = model.createResource(queryShapeUri.toString());

        // type
        queryShapeResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape")); //$NON-NLS-1$

        // The resource type is a full URI; its namespace and local name are split from it below.
        String resourceType = getResourceType();

        // describes
        if (resourceType != null) {
            // Example: a resource type "...#TestCase" is described as "...#TestCaseQuery".
            queryShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), //$NON-NLS-1$ //$NON-NLS-2$
                    model.createResource(NLS.bind("{0}Query", resourceType))); //$NON-NLS-1$
        }

        String resourceNamespaceUri = UriUtils.getResourceNamespaceUri(resourceType);
        String resourceName = UriUtils.getResourceName(resourceType);

        // title
        String title = Messages.getClientString("ResponseInfo", resourceName, null, "title"); //$NON-NLS-1$ //$NON-NLS-2$
        // Titles and descriptions are added only when a localized message exists.
        if (!Messages.isMissingResourceValue(title)) {
            queryShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // property
        Resource propertyResource = model.createResource();
        propertyResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property")); //$NON-NLS-1$
        queryShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), propertyResource); //$NON-NLS-1$ //$NON-NLS-2$

        // propertyDefinition
        if (resourceType != null) {
            // The property definition is the namespace plus the resource name with a lower-case
            // first letter, for example "TestCase" gives "testCase".
            propertyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), model.createResource(resourceNamespaceUri //$NON-NLS-1$ //$NON-NLS-2$
                    + Character.toLowerCase(resourceName.charAt(0)) + resourceName.substring(1)));
        }

        // name
        if (resourceName != null) {
            propertyResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "name"), Character.toLowerCase(resourceName.charAt(0)) //$NON-NLS-1$ //$NON-NLS-2$
                    + resourceName.substring(1));
        }

        // title
        title = Messages.getClientString("ResourceShape", resourceName, null, "title"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!Messages.isMissingResourceValue(title)) {
            propertyResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // description
        String description = Messages.getClientString("ResourceShape", resourceName, null, "description"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!Messages.isMissingResourceValue(description)) {
            propertyResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // occurs
        propertyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "occurs"), //$NON-NLS-1$ //$NON-NLS-2$
                model.createResource("http://open-services.net/ns/core#Zero-or-many")); //$NON-NLS-1$

        // readOnly
        propertyResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), true); //$NON-NLS-1$ //$NON-NLS-2$

        // valueType
        propertyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueType"), //$NON-NLS-1$ //$NON-NLS-2$
                model.createResource("http://open-services.net/ns/core#Resource")); //$NON-NLS-1$

        // representation
        propertyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "representation"), //$NON-NLS-1$ //$NON-NLS-2$
                model.createResource("http://open-services.net/ns/core#Either")); //$NON-NLS-1$

        // range
        propertyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "range"), model.createResource(resourceType)); //$NON-NLS-1$ //$NON-NLS-2$

        // hidden
        propertyResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), false); //$NON-NLS-1$ //$NON-NLS-2$

        // valueShape
        propertyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueShape"), //$NON-NLS-1$ //$NON-NLS-2$
                model.createResource(createQueryResourceShapeUri(queryShapeUri.getProjectAreaHandle(), resolveItemType())));

        // isMemberProperty
        propertyResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "isMemberProperty"), true); //$NON-NLS-1$ //$NON-NLS-2$

        return queryShapeResource.getModel();
    }

    /**
     * Construct the query parameter resource shape.
     * 
     * @return the RDF model representing the queryResourceShapeUri that describes query parameters
     */
    public Model getQueryResourceShape(IOslcServiceUri queryResourceShapeUri) {

        // get the resource shape from the lifecycle manager
        IItemType itemType = resolveItemType();
        // The shape is taken from the lifecycle manager of the resolved item type and then trimmed
        // for query use.
        Model model = oslcService.getLifecycleManager(itemType).getResourceShape(queryResourceShapeUri);

        // remove properties that are not relevant to query
        if (model != null) {
            Resource resourceShapeResource = model.getResource(queryResourceShapeUri.toString());

            // Properties that cannot be queried are removed from the shape.
            if (resourceShapeResource != null) {
                removeResourceShapeProperty(resourceShapeResource, "dcterms:description"); //$NON-NLS-1$
                removeResourceShapeProperty(resourceShapeResource, "acp:accessControl"); //$NON-NLS-1$
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:orderIndex"); //$NON-NLS-1$
                removeResourceShapeProperty(resourceShapeResource, "acc:accessContext"); //$NON-NLS-1$
            }
        }

        return model;
    }

    /**
     * Remove the given OSLC property from the given resource shape.
     * 
     * @param resourceShapeResource
     * @param prefixedName
     */
    protected void removeResourceShapeProperty(Resource resourceShapeResource, String prefixedName) {

        // cache to avoid turbo charging unnecessary Model.getModel() calls
        Model model = resourceShapeResource.getModel();

        // parse the prefixed name
        int colonIndex = prefixedName.indexOf(':');
        // The prefixed name must contain a colon; the prefix is mapped to its namespace URI, for
        // example "dcterms:title" to the dcterms namespace plus "title".
        String prefix = prefixedName.substring(0, colonIndex);
        String localName = prefixedName.substring(colonIndex + 1);

        StmtIterator stmtIterator = model.listStatements(null, model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), //$NON-NLS-1$ //$NON-NLS-2$
                model.createResource(OslcNamespacePrefixMapper.getNamespaceUri(prefix) + localName));

        while (stmtIterator.hasNext()) {

            // Removing through the iterator first, and then the property node's own statements in
            // both directions, drops the property node completely from the shape.
            Statement stmt = stmtIterator.removeNext();
            Resource propertyResource = stmt.getSubject();

            model.removeAll(propertyResource, null, null);
            model.removeAll(null, null, propertyResource);
        }
    }

    /**
     * Remove the given OSLC property from the given resource shape.
     * 
     * @param resourceShapeResource
     * @param prefixedName
     */
    protected void removeCustomAttributeProperty(Resource resourceShapeResource, String prefixedName) {

        // cache to avoid turbo charging unnecessary Model.getModel() calls
        Model model = resourceShapeResource.getModel();

        // parse the prefixed name
        int colonIndex = prefixedName.indexOf(':');
        // A name without a colon is used whole as the local name.
        String localName = prefixedName.substring(colonIndex + 1);

        // The query resource shape URI differs from the resource shape URI by a '/query' segment;
        // custom attributes are defined relative to the resource shape URI
        String resourceShape = resourceShapeResource.getURI().replaceFirst("/query/", "/");

        StmtIterator stmtIterator = model.listStatements(null, model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), //$NON-NLS-1$ //$NON-NLS-2$
                model.createResource(resourceShape + "#" + localName)); //$NON-NLS-1$

        while (stmtIterator.hasNext()) {

            // Removing through the iterator first, then the property node's statements in both
            // directions, drops the property completely.
            Statement stmt = stmtIterator.removeNext();
            Resource propertyResource = stmt.getSubject();

            model.removeAll(propertyResource, null, null);
            model.removeAll(null, null, propertyResource);
        }
    }

    /**
     * Resolve our notion of resource type to the IItemType ordinal used at the repository.
     * 
     * @return the resolves IItemType ordinal
     */
    private IItemType resolveItemType() {

        // The versioned type wins when the resource has one; otherwise the unversioned type is
        // used.
        IItemType itemType = getVersionedItemType();
        if (itemType == null) {
            itemType = getItemType();
        }

        return itemType;
    }

    /**
     * OSLC queries can express demand on the ordering of results. Help formulating this information into well formed queries with this helper class.
     */
    protected class SortField {

        private IField field = null;
        private SortOrder sortOrder = null;

        /**
         * @param sortField the field on which sorting is applied
         * @param sortOrder the sort order to apply
         */
        public SortField(IField sortField, SortOrder sortOrder) {

            this.field = sortField;
            this.sortOrder = sortOrder;
        }

        public IField getField() {

            return field;
        }

        public SortOrder getSortOrder() {

            return sortOrder;
        }
    }

    /**
     *
     * @param primaryPedicate
     * @param secondaryPedicate
     * @return a resolved predicate representing the disjunction of predicate1 and predicate2
     */
    protected IPredicate orPredicate(IPredicate primaryPedicate, IPredicate secondaryPedicate) {

        // A null secondary returns the primary unchanged, and a null primary returns the
        // secondary, so the result is null only when both are null.
        if (secondaryPedicate != null) {

            if (primaryPedicate == null) {
                primaryPedicate = secondaryPedicate;
            } else {
                primaryPedicate = primaryPedicate._or(secondaryPedicate);
            }
        }

        return primaryPedicate;
    }

    /**
     * Get the item scope related to the URL
     * 
     * @return ItemScope or null if no item scope is found
     */
    protected ItemScope getItemScope() {
        // Maps the local resource name to its item scope; step and step result share the manual
        // step scope.
        String resource = UriUtils.getResourceName(getResourceType());
        if ("TestPlan".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TEST_PLAN_LITERAL;
        } else if ("TestCase".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TEST_CASE_LITERAL;
        } else if ("TestScript".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TEST_SCRIPT_LITERAL;
        } else if ("TestScriptStep".equals(resource) || "TestScriptStepResult".equals(resource)) { //$NON-NLS-1$ //$NON-NLS-2$
            return ItemScope.MANUAL_STEP_LITERAL;
        } else if ("TestSuite".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TEST_SUITE_LITERAL;
        } else if ("TestExecutionRecord".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
        } else if ("TestSuiteExecutionRecord".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
        } else if ("TestResult".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TESTCASE_RESULT_LITERAL;
        } else if ("TestSuiteResult".equals(resource)) { //$NON-NLS-1$
            return ItemScope.TESTSUITE_RESULT_LITERAL;
        }
        // Resources without custom attribute scope get null, which getCustomAttrPropsSet treats as
        // no attributes.
        return null;
    }

    /**
     * Returns the set of custom attributes id as prefix:property format
     * 
     * @param uri
     * @param attrRestSvc
     * @return
     * @throws OslcQueryException
     */
    protected Set<String> getCustomAttrPropsSet(IOslcServiceUri uri, ICustomAttributeRestService attrRestSvc) throws OslcQueryException {
        // Stays empty when the resource has no item scope.
        Set<String> propsSet = new HashSet<String>();
        ItemScope scope = getItemScope();
        if (scope != null) {
            ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
            IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
            getParams.processAreaUUID = projectAreaHandle.getItemId();
            getParams.scope = scope.getName();
            getParams.includeArchived = false; // do not include custom attributes that have been
                                               // deleted or retired

            try {
                ICustomAttribute[] attributes = attrRestSvc.getCustomAttributes(getParams);
                for (ICustomAttribute attribute : attributes) {
                    // Names are converted to OSLC identifiers and exposed under the rqm_qm prefix,
                    // for example "rqm_qm:" plus the converted name.
                    String attributeNameId = CustomAttributeUtil.generateValidOSLCIdentifier(attribute.getName());
                    propsSet.add("rqm_qm:" + attributeNameId);
                }
            } catch (TeamRepositoryException e) {
                String msg = Messages.getClientString("LifecycleManagerCustomAttributesGetError", //$NON-NLS-1$
                        new Object[] { uri.getItemType().getName(), projectAreaHandle.getItemId().getUuidValue() });
                throw new OslcQueryException(msg, e);
            }
        }
        return propsSet;
    }

    /**
     * Remove custom attribute properties from a resourceShape
     * 
     * @param queryResourceShapeUri
     * @param resourceShapeResource
     * @param attrRestSvc
     */
    protected void removeCustomAttributeProps(IOslcServiceUri queryResourceShapeUri, Resource resourceShapeResource, ICustomAttributeRestService attrRestSvc) {
        try {
            // Failing to fetch the attributes leaves the shape unchanged rather than failing the
            // shape request.
            Set<String> customAttrPropsSet = getCustomAttrPropsSet(queryResourceShapeUri, attrRestSvc);
            for (String attributeKey : customAttrPropsSet) {
                removeCustomAttributeProperty(resourceShapeResource, attributeKey);
            }
        } catch (OslcQueryException e) {
            // the custom attribute properties are left in place if they cannot be fetched
        }

    }

    @SuppressWarnings("unchecked")
    public IDataQuery getCurrentResourceCountQuery(IItemType itemType) {
        // Counts over the whole query model of this support.
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        query.select(query.count());
        return query;
    }

    protected IRepositoryItemService getRepoItemService() {
        return this.itemService;
    }

    /**
     * Validator for the execution element type id
     * 
     * @param executionElementTypeId
     * @throws OslcQueryException
     */
    protected static void validateExecutionElementType(String executionElementTypeId) throws OslcQueryException {

        boolean isValidTypes = false;

        SimpleExtensionType executionElementType;
        // Linear scan over the registered execution element types; the id must match one exactly.
        for (Iterator iterator = ExecutionElementTypeRegistry.getInstance().getTypes().values().iterator(); iterator.hasNext();) {
            executionElementType = (SimpleExtensionType) iterator.next();
            if (executionElementType.getId().equals(executionElementTypeId)) {
                isValidTypes = true;
                break;
            }
        }

        // An unknown id is rejected before any query is built.
        if (!isValidTypes) {
            throw new OslcQueryException("unsupported execution element type ID: " + executionElementTypeId);
        }

    }

}
