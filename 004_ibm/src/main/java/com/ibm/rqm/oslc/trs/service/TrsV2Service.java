/*
 * Builds the RDF models, using Jena, for version 2 of the tracked resource set protocol: the
 * top-level TRS document, one page of the base, and one page of the change log. The TRS document
 * and the change log page both pass their events to createChangeList, which sorts them newest
 * first in place and then emits one trs:change per accepted event. Selection membership events
 * also get trspatch before and after etags and a patch string, built from the event orders and
 * from createPatchEventStatementObject. Base pages list ldp:member URIs read from a stored base
 * page, chained by ldp:nextPage links; the first page also carries trs:cutoffEvent. All caches are
 * local maps created per call, and timings go to PerfLog when OSLC performance logging is on.
 */
package com.ibm.rqm.oslc.trs.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBasePage;
import com.ibm.rqm.history.common.ITrsBasePageHandle;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.ITrsV2Service;
import com.ibm.rqm.oslc.common.TrsServiceUriException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class declares no mutable fields; each overridden hook builds and returns a fresh model, and
 * every lookup cache it uses lives only for one call.
 */
public class TrsV2Service
    extends TrsService
    implements
    ITrsV2Service
{

    /**
     * Passed as the source class to every logger.error and logger.trace call in this class.
     */
    private static final Class<TrsV2Service> CLAZZ = TrsV2Service.class;

    /**
     * Separate log category: when its trace level is on, createChangeList also builds a second
     * model holding only the membership change events and logs it serialized, one entry per
     * request.
     */
    public static final Log TRS2_LOGGER = LogFactory.getLog("com.ibm.rqm.trs2"); //$NON-NLS-1$

    /**
     * Writes trsServicUrl typed trs:TrackedResourceSet, with a trs:base link and an anonymous
     * trs:changeLog holding the events. Whether a trs:previous link is written depends only on the
     * order of the last entry after sorting.
     */
    @Override
    protected Model getTrsModelDocument(final ITrsServiceUri trsServicUrl,
        final List<IItem> changeLogEntries, final boolean previousChangeLogExists) throws TeamRepositoryException
    {
        // Start time for the PerfLog duration; it is taken even when performance logging is off.
        final long start = System.currentTimeMillis();

        final Model model = createModel();

        // The request URI itself becomes the subject of the TRS document.
        final Resource trsResource = model.createResource(trsServicUrl.toString());
        final Resource root = model
            .createResource("http://open-services.net/ns/core/trs#TrackedResourceSet"); //$NON-NLS-1$
        trsResource.addProperty(RDF.type, root);

        // Add base defined by URI
        final ITrsServiceUri baseUri = createBaseUri(null, -1,
            ITrsServiceUri.TrsVersion.V2, trsServicUrl.isLDX());
        // Built with no base and page -1, the same arguments getBaseModelDocument uses for its
        // subject, so both documents name the same base resource.
        final Resource baseResource = model.createResource(baseUri.toString());
        final Property baseProperty = model.createProperty("http://open-services.net/ns/core/trs#", //$NON-NLS-1$
            "base"); //$NON-NLS-1$
        trsResource.addProperty(baseProperty, baseResource);

        // Create change events
        final Resource changeLogResource = model.createResource();
        final Resource changeLogResourceRootResource = model
            .createResource("http://open-services.net/ns/core/trs#ChangeLog"); //$NON-NLS-1$
        // The change log has no URI of its own, so clients can reach its events only through the
        // trs:changeLog link added next.
        changeLogResource.addProperty(RDF.type, changeLogResourceRootResource);
        trsResource.addProperty(model.createProperty("http://open-services.net/ns/core/trs#", //$NON-NLS-1$
            "changeLog"), changeLogResource); //$NON-NLS-1$

        // createChangeList sorts changeLogEntries in place by descending order; the code below
        // depends on that when it treats the last element as the oldest event on this page.
        createChangeList(trsServicUrl, changeLogResource, changeLogEntries);

        // Add a previous change log page, if needed. changeLogEntries is
        // sorted by order
        if (changeLogEntries.size() > 0)
        {
            // After the descending sort the last entry holds the lowest order; for orders 42, 41,
            // 40 this reads 40. Every entry is cast to ITrsChangeEvent, so the list must hold only
            // change events.
            final ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries.get(changeLogEntries.size() - 1);
            final long lastOrder = lastEntry.getOrder();
            if (lastOrder > 1)
            {
                // only need to make a previous page link if there is still
                // history (subsequent order > 1)
                final ITrsServiceUri previousUri = createChangeLogUri(lastOrder,
                    ITrsServiceUri.TrsVersion.V2, trsServicUrl.isLDX());
                // The previous page URI is built from that lowest order, so with orders 42 to 40
                // the link is built from 40; a last order of 1 writes no link at all.
                final Resource previousChangeLogResource = model.createResource(previousUri.toString());
                final Property previousProperty = model
                    .createProperty("http://open-services.net/ns/core/trs#", //$NON-NLS-1$
                        "previous"); //$NON-NLS-1$
                changeLogResource.addProperty(previousProperty, previousChangeLogResource);
            }
        }

        // The duration covers the whole document, including the change list.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.getTrsModelDocument", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        return model;
    }

    /**
     * Builds one page of the base, with pageNum as a zero-based index into base.getBasePages().
     * With an empty base no range check is made: page 0 writes no members but gets the cutoff
     * event, and since 0 is not below a size-1 of -1, it gets rdf:nil as next page plus the
     * resource shapes on non-LDX requests.
     */
    @Override
    protected Model getBaseModelDocument(final ITrsServiceUri uri, final ITrsBase base,
        final int pageNum) throws TeamRepositoryException
    {
        final long start = System.currentTimeMillis();

        final Model model = createModel();

        /**
         * Create resource for the base URI
         */
        // Get base matching partial uri
        final ITrsServiceUri baseUri = createBaseUri(null, -1,
            ITrsServiceUri.TrsVersion.V2, uri.isLDX());
        // Members attach to this page-less base resource on every page, while the ldp:nextPage
        // link attaches to the request URI below.
        final Resource baseResource = model.createResource(baseUri.toString());

        /**
         * Add the members for the base
         */
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final List<ITrsBasePageHandle> basePages = base.getBasePages(); // may be empty, if base has no members
        // Pages are only read when the base has items; an empty base skips the page lookup
        // entirely.
        if (base.getTotalItems() > 0)
        {
            // Valid pages run from 0 to size-1; with 3 pages, page 3 fails since 3+1 > 3.
            // Integer.MAX_VALUE is rejected on its own because pageNum + 1 would overflow to a
            // negative number and pass the size test.
            if (pageNum < 0 || pageNum == Integer.MAX_VALUE
                || pageNum + 1 > basePages.size())
            {
                // The page number and request URI fill the logged message's variables.
                Object variables[] = { pageNum, uri.toString() }; //$NON-NLS-1$
                logger.error(CLAZZ, "getBaseModelDocument", //$NON-NLS-1$
                    "CALM_OSLC_INVALID_TRS_BASE_PAGE_ERROR", variables); //$NON-NLS-1$

                // Throw exception to send 404 back to the client
                throw new TrsServiceUriException("Invalid page number: " + pageNum); //$NON-NLS-1$
            }

            // The handle is fetched completely so addMembersToBase can read the page's parallel
            // item, project area and configuration lists.
            final ITrsBasePageHandle basePageHandle = basePages.get(pageNum);
            final ITrsBasePage basePage = (ITrsBasePage) itemService.fetchItem(basePageHandle,
                IRepositoryItemService.COMPLETE);

            // Members are added to baseResource, which lives in this method's model, so they land
            // in the returned document.
            addMembersToBase(basePage, baseResource, uri.isLDX());
        }

        /**
         * Add cutoffEvent to the base. The page number may or may not be
         * specified in the request URI. However, to be consistent, we only set
         * the cutoffEvent when loading the first base page.
         */
        if (pageNum == 0)
        {
            // rdf:nil is written when the base records no cutoff entry.
            RDFNode cutoffResource = RDF.nil; // blank node

            // The cutoff URI comes from createEventUri, the same helper createChangeList uses for
            // change resources, so the cutoff names the same URI as that event in the change log.
            final ITrsChangeEventHandle lastChangelogEntry = base.getCutoffEntry();
            if (lastChangelogEntry != null)
            {
                final URI cutoffUri = createEventUri(lastChangelogEntry);
                cutoffResource = model.createResource(cutoffUri.toString());
            }

            final Property cutoffProperty = model.createProperty("http://open-services.net/ns/core/trs#", //$NON-NLS-1$
                "cutoffEvent"); //$NON-NLS-1$
            // Only page 0 reaches here, so the cutoff appears once per base.
            baseResource.addProperty(cutoffProperty, cutoffResource);
        }

        /**
         * Add the next page
         */
        final Resource pagingResource = model.createResource(uri.toString());

        Resource nextPageResource;
        // With 3 pages, page 0 links to 1 and page 1 links to 2; page 2 is last and gets rdf:nil.
        if (pageNum < basePages.size() - 1) // there is a next page
        {
            // The next page URI names this base and the following page index.
            final ITrsServiceUri nextPageUri = createBaseUri(base, pageNum + 1,
                ITrsServiceUri.TrsVersion.V2, uri.isLDX());
            nextPageResource = model.createResource(nextPageUri.toString());
        }
        else
        {
            // Last page: ldp:nextPage is rdf:nil.
            nextPageResource = RDF.nil; // blank node
            // LDX requests never list resource shapes; other requests list them only on the last
            // page, as members of the base rather than of the page.
            if (!uri.isLDX())
            {
                // the last page also lists the resource shapes as members
                final List<URI> resourceShapeURIs = getAllResourceShapeURIs();
                final Property memberProperty = model.createProperty("http://www.w3.org/ns/ldp#", //$NON-NLS-1$
                    "member"); //$NON-NLS-1$
                for (URI resourceShapeURI : resourceShapeURIs)
                {
                    final Resource shapeResource = model.createResource(resourceShapeURI.toString());
                    baseResource.addProperty(memberProperty, shapeResource);
                }
            }
        }

        // ldp:nextPage hangs off the request URI resource, not the base, so each page links to its
        // successor.
        final Property nextPageProperty = model.createProperty("http://www.w3.org/ns/ldp#", //$NON-NLS-1$
            "nextPage"); //$NON-NLS-1$
        pagingResource.addProperty(nextPageProperty, nextPageResource);

        // Logged after all members and links are in place, so the time covers addMembersToBase.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.getBaseModelDocument", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        return model;
    }

    /**
     * Reads three lists from the page that are indexed together: items, project area IDs and
     * configurations, so element i of each must describe the same member. It declares the base an
     * ldp:DirectContainer that is its own membership resource with ldp:member as relation, then
     * adds one ldp:member per kept item. Null items, items the LDX filter drops, and
     * configurations or components in projects without PLE are skipped.
     */
    private void addMembersToBase(final ITrsBasePage basePage, final Resource base,
        final boolean isLDX) throws TeamRepositoryException
    {
        final long start = System.currentTimeMillis();

        // A null entry here is skipped, but its index still lines up with the other two lists.
        final List<IItemHandle> items = basePage.getItems();
        final List<UUID> projectAreaIds = basePage.getProjectAreaIds();
        final List<UUID> stateIds = basePage.getConfigurations();

        final IQueryService service = (IQueryService) getService(IQueryService.class);

        // Triples are added to the base's own model, so they land in the document the caller
        // returns.
        final Model model = base.getModel();

        // Per-call cache of the PLE flag by project area ID, handed to the helper for each item so
        // a page with many items from one project can share lookups.
        final Map<UUID, Boolean> projectsMap = new HashMap<UUID, Boolean>();

        // The container triples are written even when the page ends up with no members.
        base.addProperty(RDF.type, model.createResource("http://www.w3.org/ns/ldp#DirectContainer")); //$NON-NLS-1$
        base.addProperty(model.createProperty("http://www.w3.org/ns/ldp#", "membershipResource"), //$NON-NLS-1$//$NON-NLS-2$
            model.createResource(base.getURI()));
        base.addProperty(model.createProperty("http://www.w3.org/ns/ldp#", "hasMemberRelation"), //$NON-NLS-1$//$NON-NLS-2$
            model.createResource("http://www.w3.org/ns/ldp#member")); //$NON-NLS-1$

        for (int i = 0; i < items.size(); i++)
        {
            final long startProcessItem = System.currentTimeMillis();

            final IItemHandle item = items.get(i);

            if (item != null)
            {
                // The project area handle is built from its ID alone, with no state.
                final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(projectAreaIds.get(i), null);
                final IItemType itemType = item.getItemType();

                // Looked up for every non-null item, before the LDX filter, because the
                // configuration and component check below needs it.
                final boolean isPLEEnabled = getProjectAreaIsMultiStreamEnabledFromLocalCache(
                    projectsMap, projectArea);

                // LDX requests keep only item types for which itemTypeHasQMLinks is true; other
                // requests keep every type.
                if (!isLDX || itemTypeHasQMLinks(itemType))
                {
                    // Configurations and components are members only in PLE-enabled projects;
                    // every other type passes regardless of PLE. For example, a configuration in a
                    // project without PLE is dropped here.
                    if (isPLEEnabled || (!itemType.equals(IConfiguration.ITEM_TYPE)
                        && !itemType.equals(IComponent.ITEM_TYPE)))
                    {
                        // The contributor for the item's type turns project area, type, item ID
                        // and state ID into the member URI.
                        final ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);

                        // The state ID comes from the same index as the item, so the URI names the
                        // version recorded in the base.
                        final UUID stateId = stateIds.get(i);

                        final URI oslcUri = baseContributor
                            .createUriForTrs(projectArea, itemType, item.getItemId(), stateId);

                        final Property memberProperty = model
                            .createProperty("http://www.w3.org/ns/ldp#", "member"); //$NON-NLS-1$ //$NON-NLS-2$
                        final Resource oslcResource = model.createResource(oslcUri.toString());
                        base.addProperty(memberProperty, oslcResource);

                        // A configuration URI such as .../cfg also yields .../cfg/selections as a
                        // member; createChangeList and createPatchEventStatementObject use the
                        // same selections URI as the subject of membership changes.
                        if (isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE))
                        {
                            /**
                             * If we return Configurations if PLE is enable then
                             * also add the selections to the base
                             */
                            final String selectionUri = oslcUri.toString() + "/" + "selections"; //$NON-NLS-1$ //$NON-NLS-2$
                            final Resource selectionResource = model.createResource(selectionUri);
                            base.addProperty(memberProperty, selectionResource);
                        }

                        // Per-item timing is logged only for items that became members.
                        if (PerfLog.isOslcEnabled())
                        {
                            PerfLog.log_oslc("TrsV2Service.addMembersToBase.processItem", //$NON-NLS-1$
                                System.currentTimeMillis() - startProcessItem);
                        }
                    }
                }
            }
        }

        // Total time for the page, including the items that were skipped.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.addMembersToBase", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
    }

    /**
     * Writes one standalone change log page: its subject is trsUri typed trs:ChangeLog, unlike the
     * anonymous change log in the TRS document. A trs:previous link needs previousChangeLogExists,
     * at least one entry, and a lowest order above 1.
     */
    @Override
    protected Model getChangelogModelDocument(final ITrsServiceUri trsUri,
        final List<IItem> changeLogEntries, final boolean previousChangeLogExists)
        throws TeamRepositoryException
    {
        final long start = System.currentTimeMillis();

        final Model model = createModel();

        // The request URI names this page so trs:previous links from later pages resolve to it.
        final Resource changeLogResource = model.createResource(trsUri.toString());
        final Resource root = model.createResource("http://open-services.net/ns/core/trs#ChangeLog"); //$NON-NLS-1$
        changeLogResource.addProperty(RDF.type, root);

        // Sorts the caller's list in place, newest first, before the last element is read below.
        createChangeList(trsUri, changeLogResource, changeLogEntries);

        // Create link to previous changelog page, if needed
        if (previousChangeLogExists && changeLogEntries.size() > 0)
        {
            // Lowest order on the page after sorting; orders 20, 19, 18 give 18.
            final ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries.get(changeLogEntries.size() - 1);
            final long lastOrder = lastEntry.getOrder();
            // An order of 1 is the first event, so there is no earlier page to link.
            if (lastOrder > 1)
            {
                // Built the same way as in getTrsModelDocument, so both documents link to the same
                // previous page for the same lowest order.
                final ITrsServiceUri previousUri = createChangeLogUri(lastOrder,
                    ITrsServiceUri.TrsVersion.V2, trsUri.isLDX());
                final Resource previousChangeLogResource = model.createResource(previousUri.toString());
                final Property previousProperty = model
                    .createProperty("http://open-services.net/ns/core/trs#", "previous"); //$NON-NLS-1$ //$NON-NLS-2$
                changeLogResource.addProperty(previousProperty, previousChangeLogResource);
            }
        }

        // Covers createChangeList, which dominates the cost.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.getChangelogModelDocument", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        return model;
    }

    /**
     * Creates the model for the change list
     *
     * @param trsServiceUri
     * @param changeLogResource
     * @param changeLogEntries
     * @return
     * @throws TeamRepositoryException
     */
    private Resource createChangeList(ITrsServiceUri trsServiceUri, final Resource changeLogResource,
        final List<IItem> changeLogEntries) throws TeamRepositoryException
    {
        // Sorts the entries newest first and adds one trs:change per accepted event to
        // changeLogResource's model, returning changeLogResource. Each event is skipped if null or
        // on a test plan, case, suite or script type. Otherwise its configuration is resolved, its
        // changed resource is picked by kind (membership, change types 8, 13 or 14, or any other),
        // and rdf:type, trs:order and the trs:change link are added only when a change type
        // resource is found.
        final long start = System.currentTimeMillis();

        // Used only to fetch explicit configurations completely.
        final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Changes are created in the model that owns changeLogResource, so they appear in the
        // caller's document.
        final Model model = changeLogResource.getModel();

        // Per-call cache of each project area's PLE flag, keyed by project area ID.
        final Map<UUID, Boolean> projectsMap = new HashMap<UUID, Boolean>();
        // Per-call cache of each project's default configuration; a null value is a valid entry.
        // The beforeEtag scan also reads it for older events, and an older event whose project has
        // not yet been seen in this loop gets null and does not match.
        final Map<UUID, IConfiguration> projectAreaDefaultConfigurationCache = new HashMap<UUID, IConfiguration>();

        /**
         * for performance logging
         */
        long calculateBeforeETagTotalTime = 0;

        /**
         * Ensure changeLogEntries are sorted properly
         */
        final long sortChangeEventsStartTime = System.currentTimeMillis();

        // Tracing is guarded so the message is built only when trace is on.
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                "Sorting change events."); //$NON-NLS-1$

        }

        // Sorts in place, descending by order, so index 0 is the newest event; for orders 3, 7, 5
        // the list becomes 7, 5, 3. The callers rely on this order when they read the last
        // element.
        Collections.sort(changeLogEntries, new Comparator<IItem>()
        {
            public int compare(IItem itemOne, IItem itemTwo)
            {
                // A null first argument compares as smaller and a null second argument as larger;
                // the main loop skips null entries either way.
                if (itemOne == null)
                {
                    return Integer.MIN_VALUE;
                }

                if (itemTwo == null)
                {
                    return Integer.MAX_VALUE;
                }

                // Every non-null entry must be an ITrsChangeEvent, or the cast fails.
                final Long orderOne = ((ITrsChangeEvent) itemOne).getOrder();
                final Long orderTwo = ((ITrsChangeEvent) itemTwo).getOrder();

                // Arguments are reversed to sort descending; Long.compareTo avoids the overflow a
                // subtraction could cause.
                return orderTwo.compareTo(orderOne);
            }
        });

        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                "Sorted change events."); //$NON-NLS-1$

        }

        // Logs only the sort time.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.createChangeList.sortChangeEvents", System.currentTimeMillis() - sortChangeEventsStartTime); //$NON-NLS-1$
        }

        // Stays null unless the TRS2 trace level is on; every use below checks it.
        Resource membershipChangeLogResource = null;

        // The trace copy lives in its own model, so nothing added to it reaches the response.
        if (TRS2_LOGGER.isTraceEnabled())
        {
            final Model membershipChangeLogModel = createModel();
            membershipChangeLogResource = membershipChangeLogModel.createResource(trsServiceUri.toString());
            membershipChangeLogResource.addProperty(RDF.type,
                model.createResource("http://open-services.net/ns/core/trs#ChangeLog")); //$NON-NLS-1$
        }

        /**
         * Process change events, starting with more recent events
         */
        for (int index = 0; index < changeLogEntries.size(); index++)
        {
            // Entries are read by index because the beforeEtag scan below walks forward from the
            // same index.
            final IItem item = changeLogEntries.get(index);

            // Per-item start time, logged at the end of each pass that is not cut short.
            final long startProcessItem = System.currentTimeMillis();

            if (logger.isTraceEnabled())
            {
                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                    "Processing ITrsChangeEvent: " + item); //$NON-NLS-1$
            }

            // A null entry writes nothing, but its time is still logged.
            if (item != null)
            {
                // The event stays in this local cast for the rest of the pass.
                final ITrsChangeEvent changeLogEntry = (ITrsChangeEvent) item;

                // The change resource is named by the event itself, matching the cutoffEvent URI
                // on the base.
                final URI changeUri = createEventUri(changeLogEntry);
                final Resource change = model.createResource(changeUri.toString());

                final int changeType = changeLogEntry.getChangeType();

                // The item the event is about; its type picks the branch below.
                final IItemHandle eventItem = changeLogEntry.getEventItem();

                final IItemType itemType = eventItem.getItemType();

                // Configurations and components are addressed without a state, so their URIs below
                // carry no version.
                UUID stateId = changeLogEntry.getEventStateId();

                if (itemType == IConfiguration.ITEM_TYPE || itemType == IComponent.ITEM_TYPE)
                {
                    stateId = null;
                }

                final IConfigurationHandle configurationH = changeLogEntry.getConfiguration();
                // Used both for the default configuration lookup and for building URIs.
                final IProjectAreaHandle projectArea = changeLogEntry.getProjectArea();
                // Becomes afterEtag for membership events and trs:order for every emitted change.
                final long order = changeLogEntry.getOrder();

                // Looked up for every non-null event, including ones rejected below; it feeds the
                // change type choice.
                final boolean isPLEEnabled = getProjectAreaIsMultiStreamEnabledFromLocalCache(
                    projectsMap, projectArea);

                /**
                 * Filter out excluded change types
                 */
                if (isValidChangeEvent(changeLogEntry))
                {
                    /**
                     * for the changed field of a Change
                     */
                    IConfiguration configuration = null;

                    /**
                     * determine the configuration that was the current
                     * configuration for the change event
                     */
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                            "Resolving the project area '" + projectArea.getItemId() + "' default configuration"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // Events with no configuration fall back to the project default; events with
                    // one have it fetched completely on every use.
                    if (configurationH == null)
                    {
                        // containsKey, not get, so a project whose cached default is null is not
                        // sent to the service again.
                        if (projectAreaDefaultConfigurationCache.containsKey(projectArea.getItemId()))
                        {
                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Resolving the project area '" + projectArea.getItemId() + "' default configuration from the cache"); //$NON-NLS-1$ //$NON-NLS-2$
                            }

                            /**
                             * retrieve the default configuration from the cache
                             */
                            configuration = projectAreaDefaultConfigurationCache.get(projectArea.getItemId());

                            // Cache hit: no service call for this project.
                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Resolved the project area '" + projectArea.getItemId() + "' default configuration from the cache: " + configuration); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                        else
                        {
                            // First event of this project in this call: ask the configuration
                            // service for the project's default stream; the result, null included,
                            // is cached below.
                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Resolving the project area '" + projectArea.getItemId() + "' default configuration from IQualityManagerConfigurationService"); //$NON-NLS-1$ //$NON-NLS-2$
                            }

                            /**
                             * retrieve the default configuration from the RQM
                             * service and then add to the cache
                             */
                            configuration = ((IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class))
                                .getDefaultStream(projectArea, null);

                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Resolved the project area '" + projectArea.getItemId() + "' default configuration from IQualityManagerConfigurationService: " + configuration); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }
                    else
                    {
                        // Explicit configurations are not cached and are fetched again for each
                        // event.
                        configuration = (IConfiguration) repositoryItemService.fetchItem(
                            configurationH, IRepositoryItemService.COMPLETE);
                    }

                    // Logged after both paths, so the trace shows the configuration actually used.
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                            "Resolved the project area '" + projectArea.getItemId() + "' default configuration: " + configuration); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    /*
                     * the mapped value may be null if the project area default
                     * configuration is null in RQM. Explicit configurations are not cached.
                     */
                    if (configurationH == null && !projectAreaDefaultConfigurationCache.containsKey(projectArea.getItemId()))
                    {
                        // Stores the default only the first time; two events from one project
                        // without a configuration call the service once.
                        projectAreaDefaultConfigurationCache.put(projectArea.getItemId(),
                            configuration);
                    }

                    // From here the event's kind decides what trs:changed points at.
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                            "Processing change type"); //$NON-NLS-1$
                    }

                    // Selection membership events, change types 5, 6 and 7.
                    if (isMembershipChangeEvent(changeLogEntry))
                    {
                        // A configuration event points at its own selections and gets no etags or
                        // patch. A component event goes to continue, so it gets no trs:change at
                        // all and no per-item time is logged for it.
                        if (itemType == IConfiguration.ITEM_TYPE)
                        {
                            // The URI comes from the event item itself, not from the resolved
                            // configuration.
                            final URI configurationUri = getConfigurationUri(projectArea,
                                (IConfigurationHandle) eventItem);

                            final Resource configurationResource = model.createResource(configurationUri.toString()
                                + "/" + "selections"); //$NON-NLS-1$//$NON-NLS-2$

                            final Property changedProperty = model.createProperty(
                                "http://open-services.net/ns/core/trs#", //$NON-NLS-1$
                                "changed"); //$NON-NLS-1$

                            change.addProperty(changedProperty, configurationResource);
                        }
                        else if (itemType == IComponent.ITEM_TYPE)
                        {
                            /**
                             * component membership events are skipped
                             */
                            continue;
                        }
                        else
                        {
                            // Any other item type points at the selections of the resolved
                            // configuration, which may be the project default, and also gets
                            // beforeEtag, afterEtag and an RDF patch.
                            final URI configurationUri = getConfigurationUri(projectArea,
                                configuration);

                            // This subject is the same string createPatchEventStatementObject
                            // builds, so trs:changed and the patch name the same selections
                            // resource.
                            final Resource configurationResource = model.createResource(configurationUri.toString()
                                + "/" + "selections"); //$NON-NLS-1$//$NON-NLS-2$

                            final Property changedProperty = model.createProperty(
                                "http://open-services.net/ns/core/trs#", //$NON-NLS-1$
                                "changed"); //$NON-NLS-1$

                            change.addProperty(changedProperty, configurationResource);

                            /**
                             * add the beforeEtag, afterEtag and rdfPatch
                             * statements
                             */
                            final Property beforeETagProperty = model.createProperty(
                                "http://open-services.net/ns/core/trspatch#", //$NON-NLS-1$
                                "beforeEtag"); //$NON-NLS-1$

                            final Property afterETagProperty = model.createProperty(
                                "http://open-services.net/ns/core/trspatch#", //$NON-NLS-1$
                                "afterEtag"); //$NON-NLS-1$

                            final Property rdfPatchProperty = model.createProperty(
                                "http://open-services.net/ns/core/trspatch#", //$NON-NLS-1$
                                "rdfPatch"); //$NON-NLS-1$

                            /*
                             * determine the beforeETag by finding the highest
                             * order for the same selection
                             */
                            long beforeETag = -1;
                            // Etags are event orders: afterEtag is this event's order, and
                            // beforeEtag is the order of the previous membership change to the
                            // same configuration.
                            long afterETag = order;

                            // Start of the beforeEtag timing, which is summed over all events.
                            final long calculateBeforeETagStartTime = System.currentTimeMillis();

                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Calculating a new value for beforeEtag."); //$NON-NLS-1$
                            }

                            // Older events sit at higher indexes after the sort. For orders 12
                            // (item in configuration A), 9 (configuration B) and 7 (configuration
                            // A), the scan for 12 skips 9 and stops at 7, giving beforeEtag 7.
                            for (int counter = index + 1; counter < changeLogEntries.size(); counter++)
                            {
                                final IItem previousItem = changeLogEntries.get(counter);
                                // Null entries further down the list are passed over.
                                if (previousItem != null)
                                {
                                    final ITrsChangeEvent previousTrsChangeEvent = (ITrsChangeEvent) previousItem;
                                    final long previousOrder = previousTrsChangeEvent.getOrder();

                                    // Only strictly older orders count, so an event never matches
                                    // itself or an equal order.
                                    if (previousOrder < order)
                                    {
                                        // The same filters as the main loop, so only events that
                                        // could carry etags are considered.
                                        if (isValidChangeEvent(previousTrsChangeEvent)
                                            && isMembershipChangeEvent(previousTrsChangeEvent))
                                        {
                                            final IItemHandle previousEventItem = previousTrsChangeEvent.getEventItem();
                                            final IItemType previousEventItemType = previousEventItem.getItemType();

                                            IConfigurationHandle previousConfiguration = null;

                                            // A configuration event is compared by its own handle,
                                            // the same way its trs:changed was built.
                                            if (previousEventItemType == IConfiguration.ITEM_TYPE)
                                            {
                                                previousConfiguration = (IConfigurationHandle) previousEventItem;
                                            }
                                            else if (previousEventItemType != IComponent.ITEM_TYPE)
                                            {
                                                // Other items use the event's explicit
                                                // configuration; component events leave it null and
                                                // can never match.
                                                previousConfiguration = previousTrsChangeEvent.getConfiguration();

                                                if (previousConfiguration == null)
                                                {
                                                    // Only the cache is read here, so the service is
                                                    // never called for older events.
                                                    previousConfiguration = projectAreaDefaultConfigurationCache.get(previousTrsChangeEvent.getProjectArea().getItemId());
                                                }
                                            }

                                            // sameItemId compares item IDs, so two different
                                            // states of one configuration still match.
                                            if (previousConfiguration != null
                                                && previousConfiguration.sameItemId(configuration))
                                            {
                                                // The first match is the highest older order because
                                                // of the descending sort.
                                                beforeETag = previousOrder;

                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Calculated a new value for beforeEtag: " + beforeETag); //$NON-NLS-1$
                            }

                            // If no match was found on this page, or the match is not older than
                            // afterEtag, the etag is computed from stored events instead.
                            if (beforeETag == -1 || beforeETag >= afterETag)
                            {
                                if (logger.isTraceEnabled())
                                {
                                    logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                        "Re-calculating a new value for beforeEtag: " + beforeETag); //$NON-NLS-1$
                                }

                                // Queries the stored events and returns 0 when none is found, so
                                // beforeEtag is never left at -1.
                                beforeETag = computeBeforeETag(configuration, order);

                                if (logger.isTraceEnabled())
                                {
                                    logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                        "Re-calculated a new value for beforeEtag: " + beforeETag); //$NON-NLS-1$
                                }
                            }

                            // Summed across events and logged once after the loop.
                            calculateBeforeETagTotalTime += System.currentTimeMillis()
                                - calculateBeforeETagStartTime;

                            /**
                             * create the beforeEtag statement
                             */
                            final Statement beforeETagStatement = model.createLiteralStatement(
                                change, beforeETagProperty, beforeETag);
                            // beforeEtag is written as a typed long literal.
                            model.add(beforeETagStatement);

                            /**
                             * create the afterEtag statement
                             */
                            final Statement afterETagStatement = model.createLiteralStatement(
                                change, afterETagProperty, afterETag);
                            // afterEtag is this event's order.
                            model.add(afterETagStatement);

                            /**
                             * create the rdfPatch statement
                             */
                            final String patchEvent = createPatchEventStatementObject(changeType,
                                configuration, eventItem, changeLogEntry.getProjectArea(), stateId);

                            // Only change types 5, 6 and 7 reach here, so the patch string is not
                            // null; a removal with no previous state gives an empty string.
                            final Statement patchEventStatement = model.createLiteralStatement(
                                change, rdfPatchProperty, patchEvent);
                            model.add(patchEventStatement);
                        }
                    }
                    else if (isShapeRelatedEvent(changeType))
                    {
                        // Change types 8, 13 and 14 may name several resources; each non-null URI
                        // adds one trs:changed to the same change.
                        final List<URI> resourceShapeChangeUris = resolveResourceShapeChangeUris(
                            eventItem, projectArea);

                        // With an empty list the change still gets type and order below, but no
                        // trs:changed.
                        if (resourceShapeChangeUris.isEmpty() == false)
                        {
                            for (URI resourceShapeChangeUri : resourceShapeChangeUris)
                            {
                                if (resourceShapeChangeUri != null)
                                {
                                    if (logger.isTraceEnabled())
                                    {
                                        logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                            "Processing resourceShapeChangeUri: " + resourceShapeChangeUri); //$NON-NLS-1$
                                    }

                                    // Nulls in the list are skipped, so one bad entry does not
                                    // drop the others.
                                    final Resource changedResource = model.createResource(resourceShapeChangeUri.toString());
                                    final Property changedProperty = model.createProperty(
                                        "http://open-services.net/ns/core/trs#", //$NON-NLS-1$
                                        "changed"); //$NON-NLS-1$

                                    change.addProperty(changedProperty, changedResource);
                                }
                                else
                                    if (logger.isTraceEnabled())
                                    {
                                        logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                            "Null resourceShapeChangeUri"); //$NON-NLS-1$
                                    }
                            }
                        }
                        else
                            if (logger.isTraceEnabled())
                            {
                                logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                    "Empty resourceShapeChangeUris"); //$NON-NLS-1$
                            }
                    }
                    else
                    {
                        // Every other event points at its item's URI at stateId, which is null for
                        // configurations and components.
                        final URI eventItemUri = getEventItemUri(projectArea, eventItem, stateId);
                        final Resource changedResource = model.createResource(eventItemUri.toString());
                        final Property changedProperty = model.createProperty(
                            "http://open-services.net/ns/core/trs#", //$NON-NLS-1$
                            "changed"); //$NON-NLS-1$

                        change.addProperty(changedProperty, changedResource);
                    }

                    // The second argument is true when the project has PLE or the item is a
                    // configuration. A null result leaves this event with no type, no trs:order
                    // and no trs:change link.
                    final Resource changeTypeResource = getChangeTypeResource(changeLogEntry,
                        isPLEEnabled || itemType == IConfiguration.ITEM_TYPE, model, ITrsServiceUri.TrsVersion.V2);

                    if (changeTypeResource != null)
                    {
                        if (logger.isTraceEnabled())
                        {
                            logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                "Processing changeTypeResource: " + changeTypeResource); //$NON-NLS-1$
                        }

                        // The type resource is added only once it is known to be non-null.
                        change.addProperty(RDF.type, changeTypeResource);

                        final Property orderProperty = model
                            .createProperty("http://open-services.net/ns/core/trs#", "order"); //$NON-NLS-1$ //$NON-NLS-2$
                        // trs:order is written as an int literal, while the etags above use the
                        // long value.
                        final Statement orderStatement = model.createLiteralStatement(change,
                            orderProperty, (int) order);
                        model.add(orderStatement);

                        final Property changesProperty = model
                            .createProperty("http://open-services.net/ns/core/trs#", "change"); //$NON-NLS-1$ //$NON-NLS-2$
                        // Only this link puts the change into the change log the caller
                        // serializes.
                        changeLogResource.addProperty(changesProperty, change);

                        // With trace on, membership changes are copied into the trace model so
                        // they can be logged together after the loop.
                        if (TRS2_LOGGER.isTraceEnabled() && membershipChangeLogResource != null
                            && isMembershipChangeEvent(changeLogEntry))
                        {
                            // RdfUtils.copy copies the change into the trace model, so the
                            // response model is left as it was.
                            membershipChangeLogResource.addProperty(
                                membershipChangeLogResource.getModel().createProperty(
                                    "http://open-services.net/ns/core/trs#", "change"), //$NON-NLS-1$ //$NON-NLS-2$
                                RdfUtils.copy(membershipChangeLogResource.getModel(), change));
                        }
                    }
                    else
                        if (logger.isTraceEnabled())
                        {
                            logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                                "Null changeTypeResource"); //$NON-NLS-1$
                        }
                }
                else
                    if (logger.isTraceEnabled())
                    {
                        // Reached for null event items and for test plan, case, suite and script
                        // types.
                        logger.trace(CLAZZ, "createChangeList", //$NON-NLS-1$
                            "Skipping ITrsChangeEvent with an unsupported event item type: " + itemType.toString()); //$NON-NLS-1$
                    }
            }

            // Skipped for component membership events because of the continue above.
            if (PerfLog.isOslcEnabled())
            {
                PerfLog.log_oslc("TrsV2Service.createChangeList.processItem", //$NON-NLS-1$
                    System.currentTimeMillis() - startProcessItem);
            }
        }

        // One summed value for all beforeEtag work in this call.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(
                "TrsV2Service.createChangeList.processItem.calculateBeforeETag", calculateBeforeETagTotalTime); //$NON-NLS-1$
        }

        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.createChangeList", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        // Writes the trace log, whether or not any membership change was found.
        if (TRS2_LOGGER.isTraceEnabled() && membershipChangeLogResource != null)
        {
            // Logs the serialized trace model only if at least one trs:change was copied;
            // otherwise it logs that there were none.
            if (membershipChangeLogResource.hasProperty(membershipChangeLogResource.getModel().createProperty(
                "http://open-services.net/ns/core/trs#", "change"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                try
                {
                    final StringWriter modelBuffer = new StringWriter();
                    // A serialization failure is only traced, so tracing never breaks the
                    // response.
                    RdfUtils.write(modelBuffer, membershipChangeLogResource.getModel(), null, false, 0);
                    TRS2_LOGGER.trace("Membership change events for TRS2 API request '" + trsServiceUri //$NON-NLS-1$
                        + "':\n" + modelBuffer.toString().trim()); //$NON-NLS-1$
                }
                catch (IOException e)
                {
                    TRS2_LOGGER.trace(
                        "Error serializing membership change events for TRS2 API request '" + trsServiceUri + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            else
            {
                TRS2_LOGGER.trace(
                    "No membership change events for TRS2 API request '" + trsServiceUri + "'."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // Returns the same resource it was given; the callers shown ignore it.
        return changeLogResource;
    }

    /**
     * Returns true for change types 8, 13 and 14 only; those events point at the URIs resolved for
     * resource shapes instead of at the item.
     */
    private boolean isShapeRelatedEvent(final int changeType)
    {
        if (changeType == 8
            || changeType == 13
            || changeType == 14)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns false for a null event, a null event item, or an item of type test plan, test case,
     * test suite, manual execution script or remote execution script; every other type is
     * accepted.
     */
    private boolean isValidChangeEvent(final ITrsChangeEvent trsChangeEvent)
    {
        if (trsChangeEvent != null)
        {
            final IItemHandle eventItem = trsChangeEvent.getEventItem();
            if (eventItem != null)
            {
                final IItemType itemType = eventItem.getItemType();
                if (!itemType.equals(ITestPlan.ITEM_TYPE)
                    && !itemType.equals(ITestCase.ITEM_TYPE)
                    && !itemType.equals(ITestSuite.ITEM_TYPE)
                    && !itemType.equals(IManualExecutionScript.ITEM_TYPE)
                    && !itemType.equals(IRemoteExecutionScript.ITEM_TYPE))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only for change types 5, 6 and 7; a null event gives false.
     */
    private boolean isMembershipChangeEvent(final ITrsChangeEvent trsChangeEvent)
    {
        if (trsChangeEvent != null)
        {
            final int changeType = trsChangeEvent.getChangeType();

            // added (5), removed (6) and updated (7) selections
            if (changeType == 5
                || changeType == 6
                || changeType == 7)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Determine the patch object for the given change type
     * 
     * @param changeEventType
     * @param configuration
     * @param eventItem
     * @param projectArea
     * @param stateId
     * @return
     * @throws TeamRepositoryException
     */
    private String createPatchEventStatementObject(final int changeEventType,
        final IConfiguration configuration, final IItemHandle eventItem,
        final IProjectAreaHandle projectArea, final UUID stateId) throws TeamRepositoryException
    {
        // Builds a patch for the configuration's selections, each line shaped as A or D, then
        // subject, the config#selects predicate, the item version, and a final period. Type 5 adds
        // the current version. Type 6 deletes the previous version, or gives an empty string if
        // there is none. Type 7 deletes the previous version when one exists and then adds the
        // current one. Any other type logs an error and returns null.
        final long start = System.currentTimeMillis();

        final StringBuilder sb = new StringBuilder();

        // The subject is the same selections URI createChangeList uses for trs:changed.
        final String subject = getConfigurationUri(projectArea, configuration).toString()
            + "/" + "selections"; //$NON-NLS-1$//$NON-NLS-2$
        // The current version uses stateId, so the patch names the state the event recorded.
        final String currentVersion = getEventItemUri(projectArea, eventItem, stateId).toString();

        String oldVersion = null;

        // Added selection: one A line naming the current version.
        if (changeEventType == 5)
        {
            sb.append("A"); //$NON-NLS-1$
            sb.append(" <"); //$NON-NLS-1$
            sb.append(subject);
            sb.append("> <"); //$NON-NLS-1$
            sb.append("http://open-services.net/ns/config#selects"); //$NON-NLS-1$
            sb.append("> <"); //$NON-NLS-1$
            sb.append(currentVersion);
            sb.append("> ."); //$NON-NLS-1$
        }
        else
            if (changeEventType == 6)
            {
                // Removed selection: the deleted version is the item's previous state, not the
                // current one.
                final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

                final long startPreviousVersion = System.currentTimeMillis();

                // Looks up the state the item had before stateId within the given configuration.
                final IAuditableHandle previousState = ((IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class)).getPreviousVersionOfItemInPleEnabledProjectArea(
                    eventItem, stateId, configuration, repositoryItemService);

                if (PerfLog.isOslcEnabled())
                {
                    PerfLog.log_oslc("IQualityManagerConfigurationService.getPreviousVersionOfItemInPleEnabledProjectArea", //$NON-NLS-1$
                        System.currentTimeMillis() - startPreviousVersion);
                }

                // Without a previous state nothing is appended, and the method returns an empty
                // string.
                if (previousState != null && previousState.getStateId() != null)
                {
                    oldVersion = getEventItemUri(projectArea, eventItem, previousState.getStateId()).toString();

                    sb.append("D"); //$NON-NLS-1$
                    sb.append(" <"); //$NON-NLS-1$
                    sb.append(subject);
                    sb.append("> <"); //$NON-NLS-1$
                    sb.append("http://open-services.net/ns/config#selects"); //$NON-NLS-1$
                    sb.append("> <"); //$NON-NLS-1$
                    sb.append(oldVersion);
                    sb.append("> ."); //$NON-NLS-1$
                }
            }
            else
                if (changeEventType == 7)
                {
                    // Updated selection: the previous state is looked up the same way as for a
                    // removal.
                    final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

                    final long startPreviousVersion = System.currentTimeMillis();

                    final IAuditableHandle previousState = ((IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class)).getPreviousVersionOfItemInPleEnabledProjectArea(
                        eventItem, stateId, configuration, repositoryItemService);

                    if (PerfLog.isOslcEnabled())
                    {
                        PerfLog.log_oslc("IQualityManagerConfigurationService.getPreviousVersionOfItemInPleEnabledProjectArea", //$NON-NLS-1$
                            System.currentTimeMillis() - startPreviousVersion);
                    }

                    /**
                     * check if there is an old version
                     * if a previous state does not exist then the current change is an insert
                     */
                    if (previousState != null && previousState.getStateId() != null)
                    {
                        // The old version URI uses the previous state ID, so the D line removes
                        // the prior selection.
                        oldVersion = getEventItemUri(projectArea, eventItem, previousState.getStateId()).toString();

                        sb.append("D"); //$NON-NLS-1$
                        sb.append(" <"); //$NON-NLS-1$
                        sb.append(subject);
                        sb.append("> <"); //$NON-NLS-1$
                        sb.append("http://open-services.net/ns/config#selects"); //$NON-NLS-1$
                        sb.append("> <"); //$NON-NLS-1$
                        sb.append(oldVersion);
                        sb.append("> ."); //$NON-NLS-1$
                    }

                    // The A line is always written for an update, so an update with no previous
                    // state reads as a plain addition.
                    sb.append("A"); //$NON-NLS-1$
                    sb.append(" <"); //$NON-NLS-1$
                    sb.append(subject);
                    sb.append("> <"); //$NON-NLS-1$
                    sb.append("http://open-services.net/ns/config#selects"); //$NON-NLS-1$
                    sb.append("> <"); //$NON-NLS-1$
                    sb.append(currentVersion);
                    sb.append("> ."); //$NON-NLS-1$
                }
                else
                {
                    // Other change types log an error and return null, skipping the timing log.
                    getLog().error(Messages.getClientString("TRSUnkownChangeType")); //$NON-NLS-1$

                    return null;
                }

        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.createPatchEventStatementObject", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        return sb.toString();
    }

    /**
     * Compute the beforeETag value
     * 
     * computeBeforeETag
     * 
     * @param configuration
     * @param order
     * @return
     * @throws TeamRepositoryException
     */
    private long computeBeforeETag(final IConfigurationHandle configuration, final long order)
        throws TeamRepositoryException
    {
        // Finds the latest membership event older than order that concerns this configuration,
        // either an event on the configuration itself or an event on an item with this
        // configuration, and returns the larger of the two orders. For example, 15 and 18 give 18,
        // and when neither query finds a row it returns 0.
        final long start = System.currentTimeMillis();

        final IQueryService querySvc = (IQueryService) getService(IQueryService.class);

        // The parameters bind in the order the query declares its arguments: item handle first,
        // then the order bound.
        final IDataQueryPage configurationPage = querySvc.queryData(getBeforeETagQueryForConfiguration(),
            new Object[] { configuration, order }, 1);

        // An empty result counts as 0.
        final long previousConfigurationOrder = configurationPage.getResultSize() == 0 ? 0
            : configurationPage.getRow(0).getLong(0);

        final IDataQueryPage nonConfigurationPage = querySvc.queryData(
            getBeforeETagQueryForNonConfiguration(), new Object[] { configuration, order }, 1);

        // An empty result counts as 0 here as well.
        final long previousNonConfigurationOrder = nonConfigurationPage.getResultSize() == 0 ? 0
            : nonConfigurationPage.getRow(0).getLong(0);

        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc("TrsV2Service.computeBeforeETag", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        // On a tie both values are equal, so either one is returned.
        return previousNonConfigurationOrder >= previousConfigurationOrder
            ? previousNonConfigurationOrder
            : previousConfigurationOrder;
    }

    /**
     * Returns the data query used to retrieve the ITrsChangeEvent.order that
     * corresponds to the changed configurations.
     * 
     * getBeforeETagQueryForConfiguration
     * 
     * @return
     */
    private static IDataQuery getBeforeETagQueryForConfiguration()
    {
        // Queries the change events themselves; a new query is built on every call.
        final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;

        final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);

        // Matches events whose item is this very configuration, older than the given order, with
        // change type 5, 6 or 7.
        IPredicate predicate = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE);
        predicate = predicate._and(queryModel.eventItem()._eq(query.newItemHandleArg()));
        predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
        predicate = predicate._and(queryModel.changeType()._in(new Number[] { 5, 6, 7 }));

        query.filter(predicate);

        // Only the highest matching order is selected.
        query.select(query.max(queryModel.order()));

        return query;
    }

    /**
     * Returns the data query used to retrieve the ITrsChangeEvent.order that
     * corresponds to the changed non-configurations.
     * 
     * getBeforeETagQueryForNonConfiguration
     * 
     * @return
     */
    private static IDataQuery getBeforeETagQueryForNonConfiguration()
    {
        // Counterpart of the configuration query for selection changes of items inside a
        // configuration.
        final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;

        final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);

        // Excludes configuration and component event items, mirroring the branch in
        // createChangeList that produces etags.
        IPredicate predicate = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._not();
        predicate = predicate._and(queryModel.eventItem()._isTypeOf(IComponent.ITEM_TYPE)._not());
        // Matches on the event's configuration field, so events stored without an explicit
        // configuration are not found by this query.
        predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
        predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
        predicate = predicate._and(queryModel.changeType()._in(new Number[] { 5, 6, 7 }));

        query.filter(predicate);

        // Selects the highest matching order.
        query.select(query.max(queryModel.order()));

        return query;
    }

}
