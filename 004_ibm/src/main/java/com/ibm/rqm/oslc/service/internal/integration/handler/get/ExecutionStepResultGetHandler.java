/*
 * Serves test step results, the per-step records held inside an execution result, through the
 * integration REST service. getItem resolves one step by id and keeps it only when its parent's
 * project area matches the request. runPagedQuery pages step ids from a query rooted at execution
 * results and filtered by project area, snapshot and archive flags, a modifiedSince header and
 * field predicates. marshal fills a JAXB Executionelementresult from the step and its parent,
 * adding rich text, attachments and defect or test item links. The field-to-binding map is built
 * in activate and cleared in deactivate, while a static step-position cache is shared by all
 * instances under a lock.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.rest.IExecutionElementResultRestService;
import com.ibm.rqm.execution.service.integration.jaxb.util.ExecutionElementResultUtils;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.DateTimePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.LongDateTimePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.SingleItemPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.StringPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.UuidPredicateBinding;
import com.ibm.rqm.integration.service.fields.deserialzier.IntegrationServiceUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemOidUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.LinkEndpointCmUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.model.Attachment;
import com.ibm.rqm.planning.common.model.query.BaseAttachmentQueryModel;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.requirement.service.integration.AbstractProcessEnableGetHandler;
import com.ibm.rqm.xml.bind.Executionelementresult;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler for step results; nearly every lookup goes through the parent execution result, found by
 * resolveExecutionResult, because project area, creation date, position and links are read from
 * that parent rather than from the step itself.
 */
@SuppressWarnings("restriction")
public class ExecutionStepResultGetHandler extends AbstractProcessEnableGetHandler<Executionelementresult> {
    /**
     * Maps a step result's item id to its 1-based position in its parent's step list, for example
     * the third step of a result maps to 3. It is static, so every handler instance shares it, and
     * marshal reads and writes it only while holding this map's lock.
     */
    private static HashMap<UUID, Integer> stepResultIndexMap = new HashMap<UUID, Integer>();
    /**
     * Ids of execution results whose steps are already in stepResultIndexMap, so marshal loads the
     * positions of one parent's steps only once; guarded by the stepResultIndexMap lock.
     */
    private static HashSet<UUID> executionResultSet = new HashSet<UUID>();

    /**
     * Store predicate binding objects for each field of the integration service field string
     */
    private HashMap<String, IPredicateBinding> predicateBindingMap = null; 

    /**
     * Builds the predicate bindings once the superclass activation has run, since the bindings
     * need services obtained through getService.
     */
    @Override
    protected void activate() {
        super.activate();

        intializePredicateBindingMap();
    }
    
    @Override
    protected void deactivate() {
        // Clearing the map means getPredicateBindingMap returns null from now until the next
        // activate.
        predicateBindingMap = null;
        super.deactivate();
    }
    
    /**
     * Hands the bindings built in intializePredicateBindingMap to the inherited field-filter code
     * used by runPagedQuery.
     */
    @Override
    protected HashMap<String, IPredicateBinding> getPredicateBindingMap() {
        return this.predicateBindingMap;
    }

    private void intializePredicateBindingMap() {
        
        // Every binding path starts at the execution result root, so step fields are reached
        // through stepResults(); this matches runPagedQuery, whose query uses the same root.
        BaseExecutionResultQueryModel.ExecutionResultQueryModel executionResultQueryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
        IInteropService interopService = (IInteropService) this.getService(IInteropService.class);
        IIntegrationService integrationService = (IIntegrationService) this.getService(IIntegrationService.class);
        IProjectAliasService projectAliasService = (IProjectAliasService) this.getService(IProjectAliasService.class);

        predicateBindingMap = new HashMap<String, IPredicateBinding>();

        // Request field names are the keys; the uuid field filters on the step result's own item
        // id.
        predicateBindingMap.put("uuid", new UuidPredicateBinding(executionResultQueryModel.stepResults().itemId()));
        // creationDate binds to the parent execution result's creation date, the same value
        // marshal writes into the creationDate element.
        predicateBindingMap.put("creationDate", new DateTimePredicateBinding(executionResultQueryModel.creationDate()));
        predicateBindingMap.put("updated", new DateTimePredicateBinding(executionResultQueryModel.stepResults().modified()));
        predicateBindingMap.put("stepType", new StringPredicateBinding(executionResultQueryModel.stepResults().stepType()));
        predicateBindingMap.put("result", new StringPredicateBinding(executionResultQueryModel.stepResults().result()));
        // Start and end times are stored as long millisecond values, hence the long date-time
        // binding rather than the one used for creationDate and updated.
        predicateBindingMap.put("starttime", new LongDateTimePredicateBinding(executionResultQueryModel.stepResults().startTime()));
        predicateBindingMap.put("endtime", new LongDateTimePredicateBinding(executionResultQueryModel.stepResults().endTime()));

        // Defect and test item filters match steps by their link endpoints, using the same link
        // type ids that addPropertiesAndDefect reads when writing the defect and testItem
        // elements.
        predicateBindingMap.put("defect/@href", new ManyItemsPredicateBinding(executionResultQueryModel.stepResults(), 
               new LinkEndpointCmUriDeserializer(linkService, interopService, new String[] {"com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult"}))); 
        predicateBindingMap.put("testItem/@href", new ManyItemsPredicateBinding(executionResultQueryModel.stepResults(), 
               new LinkEndpointCmUriDeserializer(linkService, interopService, new String[] {"com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult"})));

        // Filters by the parent execution result, turning an integration service URI in the
        // request into the item it names.
        predicateBindingMap.put("executionresult/@href", new SingleItemPredicateBinding(executionResultQueryModel, 
            new IntegrationServiceUriDeserializer(integrationService)));
        // The project area can be given by alias or by item href; both bind to the parent's
        // process area's project area.
        predicateBindingMap.put("projectArea/@alias", new SingleItemPredicateBinding(executionResultQueryModel.processArea().projectArea(), 
            new ProjectAreaAliasDeserializer(projectAliasService)));
        predicateBindingMap.put("projectArea/@href", new SingleItemPredicateBinding(executionResultQueryModel.processArea().projectArea(),
            new ItemOidUriDeserializer()));
    }

    /**
     * Looks up a single step by the id in the URI. It returns the step only when it is not
     * archived and its parent's project area matches the request. ItemNotFoundException is logged
     * at debug level and gives null; other repository exceptions propagate to the caller.
     */
    @Override
    public IItemHandle getItem(IIntegrationServiceURI iuri) throws TeamRepositoryException {
        String uuid = iuri.getId();
        if (uuid != null) {
            // The REST service takes the id as its itemId parameter and returns an array, of which
            // only the first entry is used.
            IExecutionElementResultRestService.ParamsGetExecutionElementResult getParams = new IExecutionElementResultRestService.ParamsGetExecutionElementResult();
            getParams.itemId = uuid;
            try {
                IExecutionElementResult[] executionElementResults = ((IExecutionElementResultRestService) this
                        .getService(IExecutionElementResultRestService.class))
                        .getExecutionElementResults(getParams);
                if (executionElementResults != null && executionElementResults.length > 0) {
                    IExecutionElementResult executionElementResult = executionElementResults[0];
                    // The project area is derived from the parent execution result, so a step
                    // whose parent belongs to another project area yields null, as if it did not
                    // exist.
                    if (!isArchived(executionElementResult) && iuri.getProjectAreaHandle().sameItemId(resolveProjectAreaHandle(executionElementResult))) {
                        return executionElementResult;
                    }
                }
            } catch (ItemNotFoundException i) {
                log.debug("Cannot resolve the following IExecutionElementResult:" + iuri, i);
            }
        }

        return null;
    }

    /**
     * Builds and runs a paged query whose rows are distinct step result ids. Each filter is added
     * to the predicate before resolveFieldsFilter runs, so the parameter list grows in the same
     * order as the argument placeholders.
     */
    @Override
    public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> requestHeaders, int maxPageSize, boolean includeArchived, 
        boolean includeSnapshot, IFields fields) throws TeamRepositoryException {

        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        BaseExecutionResultQueryModel.ExecutionResultQueryModel executionResultQueryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;

        IDataQuery dataQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(executionResultQueryModel);
        List<Object> parameters = new ArrayList<Object>();

        // Restricts the query to the request's project areas; a null predicate means there is no
        // project area to query.
        IPredicate predicate = resolveProjectAreasFilter(iuri, dataQuery, parameters,
            executionResultQueryModel.processArea().projectArea());
        if (predicate == null) {
            // no project area to query, return an empty page
            return IItemQueryPage.EMPTY_RESULT;
        }

        // items with a null id are temporary ones, filter them out from the query
        predicate = predicate._and(executionResultQueryModel.id()._isNull()._not());

        // filter out results marked as 'cloned for a snapshot' unless the request
        // explicitly asks for snapshots
        if (!includeSnapshot) {
            // Snapshot and archive flags belong to the parent execution result, so a step is
            // excluded whenever its parent is excluded.
            predicate = predicate._and(executionResultQueryModel.clonedForSnapshot()._isFalse());
        }

        // filter out results marked as archived unless the request explicitly asks for
        // all archived items, or if the this is a request for a specific snapshot,
        // then the request could be seeking an archived item
        if (!includeArchived && !includeSnapshot) {
            // Archive filtering is skipped for snapshot requests as well as for includeArchived,
            // because a requested snapshot may hold archived results.
            predicate = predicate._and(executionResultQueryModel.archived()._isFalse());
        }

        // reduce results to step results modified after the given date
        String modifiedSince = requestHeaders.get("modifiedSince");
        // A missing header leaves the query unrestricted by modification time.
        if (modifiedSince != null) {
            try {
                // The date-time placeholder and its Timestamp value are added one after the other,
                // so the value sits in the parameter list at the same index as its placeholder in
                // the predicate.
                predicate = predicate._and(executionResultQueryModel.stepResults().modified()._gt(
                    dataQuery.newDateTimeArg()));
                parameters.add(new Timestamp(Util.parseDate(modifiedSince).getTime()));
            } catch (IllegalArgumentException e) {
                // A value that cannot be parsed is logged and then rethrown, so the whole request
                // fails rather than ignoring the filter.
                log.warn("Cannot parse modifiedSince request parameter: " + modifiedSince, e);
                throw e;
            }
        }

        // Appends predicates for any requested field filters through predicateBindingMap and may
        // add their values to parameters after the modifiedSince value.
        predicate = resolveFieldsFilter(iuri, fields, dataQuery, predicate, parameters);

        // set the filter...
        dataQuery.filter(predicate);
        // Ordering is applied on the step results and project area paths, since those are what the
        // page returns.
        sortQueryResults(iuri, dataQuery, executionResultQueryModel.stepResults(),
            executionResultQueryModel.processArea().projectArea());
        // The query joins execution results to their steps, so distinct keeps a step id from
        // repeating when several joined rows match.
        dataQuery.distinct();
        dataQuery.select(executionResultQueryModel.stepResults().itemId());
        // Parameters are passed in insertion order, which matches the order of the placeholders
        // built above.
        return queryService.queryData(dataQuery, parameters.toArray(), maxPageSize);
    }

    /**
     * No prefetched item info is supplied for step results; marshal reads each step and its parent
     * directly.
     */
    @Override
    protected Map<IItemType, Map<UUID, ItemInfo>> handlePrefetch(List<IItemHandle> handles, boolean abbreviate)
        throws TeamRepositoryException {

        return Collections.emptyMap();
    }

    /**
     * Builds the resource URI from the request's resource type and the item's UUID, keeping the
     * request's revision when one was given.
     */
    @Override
    protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException {

        IIntegrationServiceURI resourceUri = uri.resolve(uri.getResourceType(), item.getItemId().getUuidValue());
        String revision = uri.getRevision();
        if (revision != null)
            resourceUri.setRevision(revision);

        return resourceUri.toString(true);
    }

    /**
     * Converts one step result into its JAXB form. Each element is written only when fields is
     * null or selects it, and only identifier, uuid, description, updated, result, executionResult
     * and stepIndex are written when abbreviate is set. It may return null for CALM defect-link
     * collection requests.
     */
    @Override
    protected Executionelementresult marshal(IItemHandle handle, IIntegrationServiceURI uri, boolean abbreviate,
        IFields fields) throws TeamRepositoryException {

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IAttachmentRestService attachService = (IAttachmentRestService) getService(IAttachmentRestService.class);
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);

        IExecutionElementResult elementResult = (IExecutionElementResult) handle.getFullState();
        Executionelementresult jaxbExecutionelementresult = new Executionelementresult();

        // Boolean.valueOf gives true only for "true" in any letter case; a missing parameter gives
        // false.
        boolean isOffline = Boolean.valueOf(uri.getParameter("offline"));

        // The parent is looked up within the request's project area and supplies the position,
        // creation date, executionResult href and link-index lookups below.
        IExecutionResult executionResult = resolveExecutionResult(handle, uri.getProjectAreaHandle());
        // For a collection request, with no id in the URI, that asks for defect-linked steps
        // through CALM links, a step without linked defects returns null instead of a resource.
        if (!uri.hasId() && uri.isCalmLinksRequest() && uri.isDefectLinkedSteps() &&
            !ExecutionElementResultUtils.hasStepResultLinkedDefects(elementResult, linkService)) {
            return null;
        }

        // The positions of all sibling steps are loaded the first time any step of this execution
        // result is marshalled, so later steps of the same result only need a map lookup. The
        // static HashMap and HashSet are read and written while holding the stepResultIndexMap lock.
        synchronized (stepResultIndexMap) {
            // The first step of a parent to be marshalled records all of that parent's step
            // positions, so later steps need only a lookup; for steps A, B and C this stores A=1,
            // B=2 and C=3.
            if (!executionResultSet.contains(executionResult.getItemId())) {
                for (int index = 0; index < executionResult.getStepResults().size(); index++) {
                    stepResultIndexMap.put(((IExecutionElementResultHandle)executionResult.getStepResults().get(index)).getItemId() , index + 1);
                }
                executionResultSet.add(executionResult.getItemId());
            }
        }

        /*
         * <identifier>
         */
        if (fields == null || fields.select("identifier")) {
            jaxbExecutionelementresult.setIdentifier(resolveIdentifierProperty(uri, elementResult));
        }

        /*
         * <uuid>
         */
        if (fields == null || fields.select("uuid")) {
            jaxbExecutionelementresult.setUuid(elementResult.getItemId().getUuidValue());
        }

        /*
         * <description>
         */
        if (fields == null || fields.select("description")) {
            // The description is written only when it has content, is within the rich-text size
            // limit and rich text is requested; otherwise the element is left out.
            CommonUtils.ContentDeferred descriptionCD = elementResult.getDescriptionCD();
            if (descriptionCD != null) {
                long contentLength = descriptionCD.length();
                if (contentLength > 0 && isWithinRichtextSizeLimit(contentLength, uri) && uri.isRichText()) {
                    // The stored text is URL-unescaped first and then Unicode-unescaped, in that
                    // order.
                    String unescapedDescription = CommonUtils.unEscapeUnicode(CommonUtils.unEscapeURL(fromContentDeferred(descriptionCD)));
                    if (isOffline) {
                        // For offline execution, inline images in the text are rewritten by the
                        // shared utility using the repository, attachment and query services.
                        unescapedDescription = ExecutionElementResultUtils.resolveInlineImagesForOfflineExecution(rSvc, attachService, qSvc, unescapedDescription);
                    }

                    Node richtextNode;
                    Executionelementresult.Description description = new Executionelementresult.Description();
                    // With tag stripping the plain text of the parsed XML is added as a string;
                    // otherwise the text is parsed into a DOM node.
                    if (uri.isStripRichTextTags()) {
                        if (unescapedDescription != null) {
                            description.getContent().add(XMLString.createFromXMLText(unescapedDescription).getPlainText());
                        }
                    } else {
                        try {
                            // The catch branch encodes with the platform default charset; UTF-8 is
                            // a charset every Java platform must support.
                            byte[] content = unescapedDescription.getBytes("UTF-8");
                            // The content is wrapped in a placeholder element and only its first
                            // child is kept, so any sibling nodes after it are not written.
                            Element richTextElement = createRichTextElement("temp", "temp", content, "UTF-8");
                            richtextNode = (Node) richTextElement.getFirstChild();
                        } catch (UnsupportedEncodingException e) {
                            Element richTextElement = createRichTextElement("temp", "temp", unescapedDescription.getBytes(), "UTF-8");
                            richtextNode = (Node) richTextElement.getFirstChild();
                        }

                        // An element child is added as a DOM node so its markup is kept; any other
                        // node type contributes only its text content.
                        if (richtextNode.getNodeType() == Node.ELEMENT_NODE) {
                            description.getContent().add(richtextNode);
                        } else {
                            description.getContent().add(richtextNode.getTextContent());
                        }
                    }
                    jaxbExecutionelementresult.setDescription(description);
                }
            }
        }

        /*
         * <updated>
         */
        if (fields == null || fields.select("updated")) {
            Date modified = elementResult.getModified();
            if (modified != null) {
                // The ETL mode flag is passed on to the calendar conversion used for every date
                // element here.
                jaxbExecutionelementresult.setUpdated(Util.getGregorianCalendar(modified, uri.isEtlMode()));
            }
        }

        /*
         * <result>
         */
        if (fields == null || fields.select("result")) {
            jaxbExecutionelementresult.setResult(elementResult.getResult());
        }

        /*
         * <executionResult>
         */
        if (fields == null || fields.select("executionResult")) {
            // The parent's external id is preferred; when empty the id is built as IRI prefix plus
            // "executionresult:" plus the numeric id, for example prefix + "executionresult:42"
            // for id 42.
            String resourceId = executionResult.getExternalId();
            if (resourceId == null || resourceId.length() == 0)
                resourceId = new StringBuilder().append(getIRIPrefix()).append("executionresult").append(":").append(executionResult.getId()).toString();

            IIntegrationServiceURI identifierUri = uri.resolve("executionresult", resourceId);

            // preserve the revision ID -- if specified on request URI
            String revision = uri.getRevision();
            // Keeps the request's revision on the linked execution result URI, as
            // resolveIdentifierProperty does for the step's own URI.
            if (revision != null)
                identifierUri.setRevision(revision);

            jaxbExecutionelementresult.setExecutionResult(identifierUri.toString());
        }

        /*
         * <stepIndex>
         */
        if (fields == null || fields.select("stepIndex")) {
            
            // The cache is read under the same lock that guards its writes.
            Integer stepIndex;
            synchronized (stepResultIndexMap) {
                stepIndex = stepResultIndexMap.get(handle.getItemId());
            }
            // When the cache has no entry the position is found by scanning the parent's step
            // list; if the step is not in that list, stepIndex stays null and no element is
            // written.
            if (stepIndex == null) {
                for (int i = 0; i < executionResult.getStepResults().size(); i++) {
                    IExecutionElementResultHandle er = (IExecutionElementResultHandle) executionResult.getStepResults().get(i);                
                    if (er.getItemId().equals(handle.getItemId())) {
                        // Positions are 1-based, matching the values stored in the cache.
                        stepIndex = i + 1;
                        break;
                    }
                }
            }
            
            if (stepIndex != null) {
                jaxbExecutionelementresult.setStepIndex(stepIndex);
            }
        }

        // If the abbreviate property is specified, do not return any other fields.
        if (!abbreviate) {
            /*
             * <creationDate>
             */
            if (fields == null || fields.select("creationDate")) {
                // The creation date comes from the parent execution result, not from the step.
                Date creationDate = executionResult.getCreationDate();
                if (creationDate != null) {
                    jaxbExecutionelementresult.setCreationDate(Util.getGregorianCalendar(creationDate, uri.isEtlMode()));
                }
            }

            /*
             * <properties>,
             * <defect>
             */
            if (fields == null || fields.select("properties")) {
                // Selecting properties writes the properties element and also permits the defect
                // and testItem elements, which additionally need their own field selection and a
                // CALM links request.
                addPropertiesAndDefect(elementResult, jaxbExecutionelementresult, uri, fields,
                    executionResult);
            }

            /*
             * <starttime>
             */
            if (fields == null || fields.select("starttime")) {
                // A zero value means no start time was recorded, and no element is written.
                long startTime = elementResult.getStartTime();
                if (startTime != 0L) {
                    // The Calendar only converts epoch milliseconds into a Date for the shared
                    // calendar utility.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startTime);
                    Date dStartTime = calendar.getTime();
                    jaxbExecutionelementresult.setStarttime(Util.getGregorianCalendar(dStartTime, uri.isEtlMode()));
                }
            }

            /*
             * <endtime>
             */
            if (fields == null || fields.select("endtime")) {
                long endTime = elementResult.getEndTime();
                if (endTime != 0L) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(endTime);
                    Date dEndTime = calendar.getTime();
                    jaxbExecutionelementresult.setEndtime(Util.getGregorianCalendar(dEndTime, uri.isEtlMode()));
                }
            }

            /*
             * <expectedResult>
             */
            if (fields == null || fields.select("expectedResult")) {
                // Expected results go through the same size check, unescaping, offline image
                // handling and rich-text parsing as the description.
                CommonUtils.ContentDeferred expectedResultCD = elementResult.getExpectedResultCD();
                if (expectedResultCD != null) {
                    long length = expectedResultCD.length();
                    if (length > 0 && isWithinRichtextSizeLimit(length, uri) && uri.isRichText()) {
                        Node richtextNode;
                        Executionelementresult.ExpectedResult expectedResult = new Executionelementresult.ExpectedResult();
                        String unescapedExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils
                            .unEscapeURL(fromContentDeferred(expectedResultCD)));

                        if (isOffline) {
                            unescapedExpectedResult = ExecutionElementResultUtils.resolveInlineImagesForOfflineExecution(rSvc, attachService, qSvc, unescapedExpectedResult);
                        }

                        if (uri.isStripRichTextTags()) {
                            if (unescapedExpectedResult != null) {
                                expectedResult.getContent().add(XMLString.createFromXMLText(unescapedExpectedResult).getPlainText());
                            }
                        } else {
                            try {
                                byte[] content = unescapedExpectedResult.getBytes("UTF-8");
                                Element richTextElement = createRichTextElement("temp", "temp", content,
                                    "UTF-8");
                                richtextNode = (Node) richTextElement.getFirstChild();
                            } catch (UnsupportedEncodingException e) {
                                Element richTextElement = createRichTextElement("temp", "temp", unescapedExpectedResult.getBytes(),
                                        "UTF-8");
                                richtextNode = (Node) richTextElement.getFirstChild();
                            }

                            if (richtextNode.getNodeType() == Node.ELEMENT_NODE) {
                                expectedResult.getContent().add(richtextNode);
                            } else {
                                expectedResult.getContent().add(richtextNode.getTextContent());
                            }
                        }
                        jaxbExecutionelementresult.setExpectedResult(expectedResult);
                    }
                }
            }

            /*
             * <actualResult>
             */
            if (fields == null || fields.select("actualResult")) {
                // Actual results follow the same path as the expected result above.
                CommonUtils.ContentDeferred actualResultCD = elementResult.getActualResultCD();
                if (actualResultCD != null) {
                    long length = actualResultCD.length();
                    if (length > 0 && isWithinRichtextSizeLimit(length, uri) && uri.isRichText()) {
                        Node richtextNode;
                        Executionelementresult.ActualResult actualResult = new Executionelementresult.ActualResult();
                        String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils
                            .unEscapeURL(fromContentDeferred(actualResultCD)));

                        if (isOffline) {
                            unescapedActualResult = ExecutionElementResultUtils.resolveInlineImagesForOfflineExecution(rSvc, attachService, qSvc, unescapedActualResult);
                        }

                        if (uri.isStripRichTextTags()) {
                            if (unescapedActualResult != null) {
                                actualResult.getContent().add(XMLString.createFromXMLText(unescapedActualResult).getPlainText());
                            }
                        } else {
                            try {
                                byte[] content = unescapedActualResult.getBytes("UTF-8");
                                Element richTextElement = createRichTextElement("temp", "temp", content,
                                    "UTF-8");
                                richtextNode = (Node) richTextElement.getFirstChild();
                            } catch (UnsupportedEncodingException e) {
                                Element richTextElement = createRichTextElement("temp", "temp", unescapedActualResult.getBytes(),
                                        "UTF-8");
                                richtextNode = (Node) richTextElement.getFirstChild();
                            }

                            if (richtextNode.getNodeType() == Node.ELEMENT_NODE) {
                                actualResult.getContent().add(richtextNode);
                            } else {
                                actualResult.getContent().add(richtextNode.getTextContent());
                            }
                        }
                        jaxbExecutionelementresult.setActualResult(actualResult);
                    }
                }
            }

            /*
             * <stepType>
             */
            if (fields == null || fields.select("stepType")) {
                jaxbExecutionelementresult.setStepType(elementResult.getStepType());
            }

            /*
             * <comment>
             */
            if (fields == null || fields.select("comment")) {
                // comment2 is preferred; when it is null, empty or only whitespace the older
                // comment is used, which may itself be null.
                String comment = elementResult.getComment2();
                if (comment == null || comment.trim().length() == 0)
                    comment = elementResult.getComment();

                jaxbExecutionelementresult.setComment(comment);
            }

            /*
             * <compare>
             */
            if (fields == null || fields.select("compare")) {
                jaxbExecutionelementresult.setCompare(elementResult.getCompare());
            }

            /*
             * <stepAttachment>
             */
            // Prefetch all IAttachments for better performance
            if (fields == null || fields.select("stepAttachment")) {
                // Both the general attachments and the step attachments are gathered into one list
                // so they can be prefetched in a single call.
                List<IItemHandle> attachments = new ArrayList<IItemHandle>();
                attachments.addAll(elementResult.getAttachments());
                attachments.addAll(elementResult.getStepAttachments());
                
                if (attachments != null && !attachments.isEmpty()) {
                    // The prefetch returns attachment info keyed by item id; any handle missing
                    // from the result is fetched on its own below.
                    Map<UUID, ItemInfo> attachMap = prefetch(attachments, BaseAttachmentQueryModel.AttachmentQueryModel.ROOT, "Attachment");
                    for (final IItemHandle attHandle : attachments) {
                        // Null handles in either list are skipped rather than failing the loop.
                        if (attHandle == null) continue;
                        AbstractGetHandler.AttachmentInfo attachInfo = (AbstractGetHandler.AttachmentInfo) attachMap.get(attHandle.getItemId());            
                        if (attachInfo == null) {
                            Attachment attachment = (Attachment) RepositoryUtils.fetchItem(itemService, attHandle);
                            attachInfo = new AbstractGetHandler.AttachmentInfo(this, attachment.getItemId().getUuidValue(), attachment.getId(),
                                attachment.getExternalId(), attachment.isArchived());
                        }
                        // Archived attachments are left out of the output.
                        if (!attachInfo.isArchived) {
                            Executionelementresult.StepAttachment jaxbAttachment = new Executionelementresult.StepAttachment();
                            String id = attachInfo.externalId;
                            if (id == null || id.length() == 0) {
                                // Same id rule as the execution result link: the external id when
                                // present, otherwise IRI prefix plus "attachment:" plus the
                                // numeric id.
                                id = new StringBuilder().append(getIRIPrefix()).append("attachment").append(":").append(Integer.toString(attachInfo.id)).toString();
                            }
                            final IIntegrationServiceURI attachmentUri = uri.resolve("attachment", id);
                            jaxbAttachment.setHref(attachmentUri.toString());
                            jaxbAttachment.setId(attachInfo.itemId);
                            jaxbExecutionelementresult.getStepAttachment().add(jaxbAttachment);
                        }
                    }
                }
            }
        }
        return jaxbExecutionelementresult;
    }

    /**
     * Writes defect links, stored properties and test item links as property entries, and as
     * defect or testItem elements for CALM links requests. With multi-stream enabled, labels for
     * non-local link types come from the link index rather than from the stored link comment.
     */
    @SuppressWarnings("unchecked")
    private void addPropertiesAndDefect(IExecutionElementResult elementResult,
        Executionelementresult jaxbExecutionelementresult, IIntegrationServiceURI uri, IFields fields, IExecutionResult executionResult)
        throws TeamRepositoryException {

        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        List<IPropertyEntry> propElements = elementResult.getProperties();
        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
	String publicRepoUrl = getPublicRepositoryURL();
        boolean consultLinkIndex = false;
        boolean consultTestItemLinkIndex = false;
        Map<String, ILinkIndexService.LinkTriple> resultsMap = new HashMap<String, ILinkIndexService.LinkTriple>();
     
        // The link index is consulted only when multi-stream is enabled for the request's project
        // area and the link type is not stored locally.
        boolean isPLEMultiStreamEnabled = ((ISettingsService) getService(ISettingsService.class))
            .isPLEMultiStreamEnabled(uri.getProjectAreaHandle());

        // only query the link index for link types that are not stored locally
        if (isPLEMultiStreamEnabled) {
        
            if (LinkIndexUtil
                .isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult") == false) {
        
                consultLinkIndex = true;
                // Remote links are looked up for the parent execution result and keyed by their
                // source URL, which is compared below with each link's source URI.
                ILinkIndexService.LinkTriple[] remoteLinks = getLinksFromLinkIndex(executionResult, uri,
                    "http://open-services.net/ns/cm#affectsTestResult");
        
                for (ILinkIndexService.LinkTriple remoteLink : remoteLinks) {
                    resultsMap.put(remoteLink.sourceURL, remoteLink);
                }
            }

            // The test item link type gets the same treatment, sharing resultsMap with the defect
            // links since both are keyed by source URL.
            if (LinkIndexUtil.isLocalLinkType(
                "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult") == false) {

                consultTestItemLinkIndex = true;
                ILinkIndexService.LinkTriple[] remoteLinks = getLinksFromLinkIndex(executionResult, uri,
                    "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");

                for (ILinkIndexService.LinkTriple remoteLink : remoteLinks) {
                    resultsMap.put(remoteLink.sourceURL, remoteLink);
                }
            }
        }

        // Resolves display labels for link-index entries in the request's global configuration
        // context.
        RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver(
            (IAuthenticatingClientService) getService(IAuthenticatingClientService.class),
            uri.getGlobalConfigurationContext());

        // Defect links pointing at this step; each one with both a URI and a label becomes an
        // rtcdefectView property whose name is the label and whose value is the defect URI.
        List<ILink> links = Util.findLinksTo(
            "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult", elementResult,
            linkService);
        if (links != null && links.size() > 0) {
            jaxbExecutionelementresult.setProperties(new Executionelementresult.Properties());
            for (ILink link : links) {
                IURIReference sourceRef = (IURIReference) link.getSourceRef();
                if (sourceRef != null) {
                    URI defectUri = sourceRef.getURI();
                    String comment = null;
                    // When the link index is consulted, the label comes only from the index; a
                    // link missing from the index keeps a null label and is dropped with a
                    // warning.
                    if (consultLinkIndex) {
                        ILinkIndexService.LinkTriple remoteLink = resultsMap.get(defectUri.toString());
                        if (remoteLink != null) {
                            comment = labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL);
                        }
                    } else {
                        // Otherwise the label is the link's stored comment with HTML entities
                        // unescaped.
                        comment = StringEscapeUtils.unescapeHtml4(sourceRef.getComment());
                    }

                    if (defectUri != null && comment != null) {
                        Executionelementresult.Properties.Property property = new Executionelementresult.Properties.Property();
                        property.setPropertyName(comment);
                        property.setPropertyType("rtcdefectView");
                        property.setPropertyValue(defectUri.toString());
                        jaxbExecutionelementresult.getProperties().getProperty().add(property);

                        if (fields == null || fields.select("defect")) {
                            // The defect element repeats the property's URI and label with rel
                            // affectedBy, and is written only for CALM links requests.
                            if (uri.isCalmLinksRequest()) {
                                Executionelementresult.Defect defect = new Executionelementresult.Defect();
                                defect.setHref(property.getPropertyValue());
                                defect.setSummary(property.getPropertyName());
                                defect.setRel("affectedBy");
                                jaxbExecutionelementresult.getDefect().add(defect);
                            }
                        }
                    } else {
                        log.warn("Omitting defect link to step result "
                            + elementResult.getItemId().getUuidValue()
                            + " from the resource xml with defectUri-> "
                            + ((defectUri == null) ? "null" : defectUri) + ", Defect Comment ->"
                            + String.valueOf(comment));
                    }
                }
            }
        }

        // Stored property entries are copied next, creating the properties element only if no
        // defect link created it.
        if (propElements != null && !propElements.isEmpty()) {
            if (jaxbExecutionelementresult.getProperties() == null) {
                jaxbExecutionelementresult.setProperties(new Executionelementresult.Properties());
            }
            Iterator<IPropertyEntry> it = propElements.iterator();
            while (it.hasNext()) {
                IPropertyEntry propElement = it.next();
                String propertyType = propElement.getPropertyType();
                // rtcdefectView entries are skipped here; defect links of that type come from the
                // link service above instead.
                if (propertyType != null && propertyType.equals("rtcdefectView"))
                    continue;
                Executionelementresult.Properties.Property property = new Executionelementresult.Properties.Property();
                property.setPropertyName(propElement.getKey());
                property.setPropertyType(propElement.getPropertyType());
                property.setPropertyValue(propElement.getValue());

                jaxbExecutionelementresult.getProperties().getProperty().add(property);

                // A defectView property holds a local work item number; for CALM links requests it
                // is looked up and its named location becomes a defect href, for example value
                // "123" leads to work item 123.
                if ((fields == null || fields.select("defect"))
                    && propertyType != null && "defectView".equals(propertyType)) {
                    if (uri.isCalmLinksRequest()) {
                        try {
                            int id = Integer.parseInt(property.getPropertyValue());
                            IWorkItem workitem = wiServer.findWorkItemById(id,
                                IWorkItem.SMALL_PROFILE, null);
                            Location location = Location.namedLocation(workitem, publicRepoUrl);
                            Executionelementresult.Defect defect = new Executionelementresult.Defect();
                            defect.setHref(location.toString());
                            defect.setRel("affectedBy");
                            jaxbExecutionelementresult.getDefect().add(defect);
                        } catch (Exception e) {
                            log.warn("cannot find local work item "
                                + property.getPropertyValue()
                                + ". It will be ommitted from the resource XML.", e);
                        }
                    }
                }
            }
        }

        // Test item links are handled like defect links, using the rtctestitemView property type
        // and a testItem element with rel relatedBy.
        List<ILink> testItemLinks = Util.findLinksTo(
            "com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult", elementResult,
            linkService);
        if (testItemLinks != null && testItemLinks.size() > 0) {
            if (jaxbExecutionelementresult.getProperties() == null) {
                jaxbExecutionelementresult.setProperties(new Executionelementresult.Properties());
            }
            for (ILink link : testItemLinks) {
                IURIReference sourceRef = (IURIReference) link.getSourceRef();
                if (sourceRef != null) {
                    URI testItemUri = sourceRef.getURI();
                    String comment = null;
                    if (consultTestItemLinkIndex) {
                        ILinkIndexService.LinkTriple remoteLink = resultsMap.get(testItemUri.toString());
                        if (remoteLink != null) {
                            comment = labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL);
                        }
                    } else {
                        comment = StringEscapeUtils.unescapeHtml4(sourceRef.getComment());
                    }

                    if (testItemUri != null && comment != null) {
                        Executionelementresult.Properties.Property property = new Executionelementresult.Properties.Property();
                        property.setPropertyName(comment);
                        property.setPropertyType("rtctestitemView");
                        property.setPropertyValue(testItemUri.toString());
                        jaxbExecutionelementresult.getProperties().getProperty().add(property);

                        if (fields == null || fields.select("testItem")) {
                            if (uri.isCalmLinksRequest()) {
                                Executionelementresult.TestItem testItem = new Executionelementresult.TestItem();
                                testItem.setHref(property.getPropertyValue());
                                testItem.setSummary(property.getPropertyName());
                                testItem.setRel("relatedBy");
                                jaxbExecutionelementresult.getTestItem().add(testItem);
                            }
                        }
                    } else {
                        log.warn("Omitting test item link to step result "
                            + elementResult.getItemId().getUuidValue()
                            + " from the resource xml with testItemUri-> "
                            + ((testItemUri == null) ? "null" : testItemUri)
                            + ", Test item Comment ->" + String.valueOf(comment));
                    }
                }
            }
        }

    }

    /**
     * Step results are typed as execution element results, the type this handler serves.
     */
    @Override
    public IItemType getItemType() {
        return IExecutionElementResult.ITEM_TYPE;
    }

    /**
     * Reports every step result as not archived; archive filtering in runPagedQuery is applied to
     * the parent execution result.
     */
    @Override
    public boolean isArchived(IItem executionElementResult) throws TeamRepositoryException {
        return false;
    }

    /**
     * Reports every step result as not purged.
     */
    @Override
    public boolean isPurged(IItem executionElementResult) throws TeamRepositoryException {
        return false;
    }

    /**
     * Fills in a missing project area from the step's parent, working on a clone so the caller's
     * URI is left unchanged; a URI that already has a project area is returned as is.
     */
    @Override
    protected IIntegrationServiceURI resolveResourceUri(IIntegrationServiceURI uri, IItem item) 
        throws TeamRepositoryException {
        if (uri.getProjectAreaHandle() == null) {
            IProjectAreaHandle projectAreaHandle = resolveProjectAreaHandle(item);
            if (projectAreaHandle != null) {
                IIntegrationServiceURI integrationServiceURI = uri.clone();
                integrationServiceURI.setProjectAreaHandle(projectAreaHandle);
                return integrationServiceURI;
            }
        }
        
        return uri;
    }
    
    /**
     * Builds the sub-action query fragment that opens the parent result, for example
     * "&subAction=viewResult&resultItemId=" plus the parent's UUID, or null when no parent is
     * found.
     */
    @Override
    protected String getSubactionURLPart(IItemHandle executionElementResultHandle) 
        throws TeamRepositoryException {
        IExecutionResult executionResult = resolveExecutionResult(executionElementResultHandle, null);
        if (executionResult != null) {
            return "&subAction=viewResult&resultItemId=" + executionResult.getItemId().getUuidValue();
        }
        
        return null;
    }
    
    /**
     * The project area is reached through the parent's process area, whose full state is fetched
     * from the repository when the handle does not carry it; null means no parent was found.
     */
    private IProjectAreaHandle resolveProjectAreaHandle(IItemHandle executionElementResultHandle) 
        throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = null;
        IExecutionResult executionResult = resolveExecutionResult(executionElementResultHandle, null);
        if (executionResult != null) {
            IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
            IProcessArea processArea = (IProcessArea) processAreaHandle.getFullState();
            if (processArea == null) {
                processArea = (IProcessArea) RepositoryUtils.fetchItem(
                    (IRepositoryItemService) getService(IRepositoryItemService.class), processAreaHandle);
            }
            projectAreaHandle = processArea.getProjectArea();
        }
        
        return projectAreaHandle;
    }
    
    /**
     * Finds the step's parent through the REST service, optionally limited to a project area, and
     * fetches the full item when the handle has no loaded state; null means no parent was found.
     */
    private IExecutionResult resolveExecutionResult(IItemHandle executionElementResultHandle, IProjectAreaHandle paHandle) 
        throws TeamRepositoryException {
        IExecutionResult executionResult = null;
        IExecutionResultHandle executionResultHandle = ((IExecutionElementResultRestService)this.getService(IExecutionElementResultRestService.class))
            .getExecutionResultHandleForStepResultAndProjectArea(executionElementResultHandle, paHandle);
        if (executionResultHandle != null) {
            executionResult = (IExecutionResult) executionResultHandle.getFullState();
            if (executionResult == null) {
                executionResult = (IExecutionResult) RepositoryUtils.fetchItem(
                (IRepositoryItemService) getService(IRepositoryItemService.class), executionResultHandle);
            }
        }
        return executionResult;
    }

    /**
     * Builds a query returning (step id, project area id) pairs for the given handles, restricted
     * to execution results that have steps; the bound step ids are added to queryArgs by the
     * list-predicate helper.
     */
    @Override
	protected IDataQuery buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles,
			List<Object> queryArgs) throws TeamRepositoryException {
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);
        query.select(queryModel.stepResults().itemId());
        query.select(queryModel.processArea().projectArea().itemId());

		IPredicate predicate = queryModel.stepResults()._isEmpty()._not();
		predicate = predicate._and(CommonUtils.getBoundInListUUIDPredicate(queryModel.stepResults().itemId(), itemHandles,queryArgs,query));
		query.filter(predicate);

		return query;
	}

	/**
	 * Both selection overrides delegate unchanged to the superclass.
	 */
	@Override
    protected ISelectionElement[] getCreatorSelectionElements(IQueryModel model) {
        return super.getCreatorSelectionElements(model);
    }

    @Override
    protected ISelectionElement[] getOwnerSelectionElements(IQueryModel model) {
        return super.getOwnerSelectionElements(model);
    }
}
