/*
 * Converts keyword items between the repository and OSLC RDF resources, using Jena models in both
 * directions. create and update read the statements about a posted resource, fill an
 * IKeywordRestService.ParamsPostKeyword object and submit it through the keyword REST service;
 * delete archives the keyword instead of removing it. getConceptResource builds the RDF view for
 * reads, and getResourceShape describes the accepted properties; both honour the URI's property
 * list and select. Channel-script associations travel as inline ChannelScript resources that carry
 * at most one channel, any number of usesTestScript links and at most one defaultTestScript. On
 * write they are reduced to JSON objects holding a script item id, a channel item id and a default
 * flag, and update compares them with the stored associations using "scriptId,channelId" strings.
 * Existing keywords are always loaded through getKeyword, which rejects missing and archived
 * items.
 */
package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociation;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociationHandle;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.model.query.BaseKeywordQueryModel;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.AbstractVersionResourceLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.xml.bind.Channelscript;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager for RQM Keywords.
 */
public class KeywordLifecycleManager extends AbstractVersionResourceLifecycleManager {

    /**
     * Creates a new keyword from a posted resource. Simple Dublin Core values are copied from the
     * resource's own statements, then categories, project area, template and channel-script
     * associations are added, and a single postKeyword call creates the item. Inline test scripts
     * found under the channel scripts are created first, inside toJsonArray, so that their item
     * ids can go into the association array. The returned URI points at the new item and carries
     * its resolved state id, so a caller can issue a later update against that state without
     * another read.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException,
            TeamRepositoryException {
        // Start time for the optional performance log written just before the method returns.
        long start = System.currentTimeMillis();
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IKeywordRestService keywordRestSvc = (IKeywordRestService) getService(IKeywordRestService.class);

        // Initialize post params

        Model model = resource.getModel();
        // A fresh parameter object; any field not set below stays at its default and is sent that
        // way to the REST service.
        IKeywordRestService.ParamsPostKeyword params = new IKeywordRestService.ParamsPostKeyword();
        // Build params from XML resource
        StmtIterator stmtIter = model.listStatements(resource, null, (RDFNode) null);
        // Only statements whose subject is the posted resource are visited. Nested ChannelScript
        // resources are separate subjects, so their properties are not seen by this loop and are
        // read later by toJsonArray.
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // isValidProperty is called with isCreate true, so dcterms:creator is also accepted
            // here. A property that fails the check is logged and skipped rather than rejected, so
            // one unknown predicate does not fail the whole create.
            if (!isValidProperty(property, true)) {
                getLog().info(
                        Messages.getClientString("LifecycleManagerInvalidProperty",
                                new Object[] { new StringBuilder(String.valueOf(namespace)).append(name).toString() }));
                // Skips to the next statement; nothing from the invalid predicate reaches params.
                continue;
            }
            // Only Dublin Core terms are mapped in this loop. Category, template and
            // channel-script predicates pass isValidProperty but are read by the dedicated steps
            // further down.
            if ("http://purl.org/dc/terms/".equals(namespace)) {
                if ("title".equals(name)) {
                    // getString expects a literal object; Jena throws if the title is given as a
                    // resource.
                    params.name = stmt.getString();
                } else if ("description".equals(name)) {
                    params.description = stmt.getString();
                } else if ("contributor".equals(name)) {
                    // The contributor statement is resolved to a contributor handle, and the owner
                    // is sent as that contributor's item UUID.
                    IContributorHandle contributor = getContributor(stmt);
                    params.ownerId = contributor.getItemId().getUuidValue();
                } else if ("subject".equals(name)) {
                    // Tags are passed through as one string, exactly as posted, with no splitting.
                    params.tags = stmt.getString();
                }
            }
        }
        // Populate categories pram
        java.util.List<String> categoryUuids =
                getCategoryUUIDs(resource, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc,
                    integrationSvc, (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
        // Category UUIDs are sent as one comma-separated string, for example ["a1","b2"] becomes
        // "a1,b2". An empty list leaves params.categories null, so no categories are set.
        if (categoryUuids.size() > 0) {
            // StringUtils.join with an iterator and a ',' separator adds no spaces between the
            // ids.
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }
        // Populate remaining params
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // Both project-area fields carry the same UUID taken from the request URI's project area
        // handle.
        params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // Marks the REST post as a creation. update sets this to false and supplies an item id and
        // a state id instead.
        params.newKeyword = true;
        // Reads a template reference from the posted resource. When none is given, the project
        // area's default template for keywords is used, so params.templateItemId is set on every
        // create.
        String templateItemId =
                getTemplateItemId(uri, model, resource, integrationSvc, repositoryItemService);
        params.templateItemId =
                templateItemId != null ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(),
                    IKeyword.ITEM_TYPE);

        // VersionedExecutionScripts and channels
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "associatesChannelScript");
        // All associatesChannelScript values of the keyword are collected; each object is expected
        // to be an inline ChannelScript resource.
        java.util.List<Statement> cScriptStatements = model.listStatements(resource, p, (RDFNode) null).toList();
        // This empty array is replaced by the result of toJsonArray a few statements below.
        JSONArray jsonAddedScriptArray = new JSONArray();
        // Set up channel script resource list
        List<Resource> cScriptResources = new ArrayList<Resource>(cScriptStatements.size());
         // asResource requires a resource object; a literal value here fails in Jena before any
         // script is processed.
         for(Statement cScriptStmt : cScriptStatements) {
             cScriptResources.add(cScriptStmt.getObject().asResource());
         }
         // isCreated is true, so usesTestScript or defaultTestScript values that are not URIs are
         // created as new versioned execution scripts before the keyword itself is posted.
         jsonAddedScriptArray = toJsonArray(cScriptResources, uri, model, /*isCreated*/true, integrationSvc, oslcService);
        // Only send script array if non-empty
        params.addedScriptArray = (jsonAddedScriptArray.size() > 0) ? jsonAddedScriptArray.toString() : null;
        // Call post service with parameters to create Keyword
        IKeyword keyword = keywordRestSvc.postKeyword(params);
        // The new keyword's URI is built from its item id, under the same project area as the
        // request.
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IKeyword.ITEM_TYPE, keyword
                .getItemId());
        // Update uri stateId
        newUri.setStateId(CommonUtils.resolveStateId(keyword, repositoryItemService));
        // Elapsed time is logged only when OSLC performance logging is switched on.
        if (PerfLog.isOslcEnabled()) {
            long elapse = System.currentTimeMillis() - start;
            PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.create", elapse);
        }
        // The URI carries the state id resolved from the created item.
        return newUri;
    }

    /**
     * Updates an existing keyword from a posted resource. The posted model is compared with the
     * keyword's current rendering, and only changed values in the difference are applied, further
     * limited to the URI's property list when it is not empty. Channel-script associations are
     * instead compared in full against the stored ones, so that added, promoted and removed pairs
     * can each be sent. When nothing changed, the REST call is still made, but with
     * incrementStateOnly set. The method returns the posted resource object itself, and the state
     * id of the caller's URI is updated in place.
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException,
            TeamRepositoryException {
        // Start time for the performance log.
        long start = System.currentTimeMillis();
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // All services are looked up once and passed to the helper methods below.
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);        IKeywordRestService keywordRestSvc = (IKeywordRestService) getService(IKeywordRestService.class);

        // Initialize and validate post params
        Model model = resource.getModel();
        // An empty property list means the whole resource is being updated. A non-empty list
        // limits the update to the properties it names, and each mapping below checks that list
        // before it applies a value.
        IOslcPropertyList propertyList = uri.getPropertyList();
        // Fails before any change when the property list or the model breaks the inherited
        // validation rules.
        validatePropertyList(uri, propertyList, model);
        // Execution does not support all OslcProperties that can be sent in a POST/GET request
        String[] readOnlyProperties =
            new String[] {
                "dcterms:identifier", "dcterms:modified", "dcterms:relation",
                "rdf:type", "acp:accessControl", "acc:accessContext",
                "oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId",
                "rqm_qm:orderIndex", "process:projectArea", "oslc_config:component",
                "richTextSection" };
        // Read-only properties that appear in the property list are only logged. Their posted
        // values are then dropped later by checkProperty, or simply never mapped.
        for (int i = 0; i < readOnlyProperties.length; i++) {
            if (propertyList.hasProperty(readOnlyProperties[i])) {
                getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { readOnlyProperties[i] }));
            }
        }
        // Read current resource model and get difference model between resource model and current model
        boolean resourceModified = false;
        // The current representation of the keyword, with the same structure as the posted one, so
        // that the two models can be subtracted.
        Resource currentKeyword = read(uri, true);
        // Keeps only statements that are in the posted model but not in the current one. For
        // example, a posted title equal to the stored title drops out and params.name stays null.
        // A property left out of the posted model is not in the difference at all, so it is left
        // unchanged rather than cleared.
        Model diffModel = model.difference(currentKeyword.getModel());
        // The subtraction can lose namespace prefixes, so default prefixes are set on the
        // difference model before checkProperty and the prefixed lookups run.
        RdfUtils.setDefaultNSValues(diffModel);
        // Add back prefixes removed by subtracting out current model
        for (String prefix : model.getNsPrefixMap().keySet()) {
            if (!diffModel.getNsPrefixMap().containsKey(prefix))
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
        }
        // The stored item supplies the current categories, the template and the channel-script
        // associations for the comparisons below.
        IKeyword keywordItem = getKeyword(uri);
        // Initialize post params
        IKeywordRestService.ParamsPostKeyword params = new IKeywordRestService.ParamsPostKeyword();
        // No extra namespaces are allowed beyond those checkProperty already accepts.
        Set<String> additionalSupportedNamespaces = Collections.emptySet();
        // Populate simple parameters
        StmtIterator stmtIter = diffModel.listStatements(resource, null, (RDFNode) null);
        // Only statements about the posted resource in the difference model are considered, which
        // means only new or changed simple values.
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // default behaviour is to ignore readonly or invalid properties
            if (!checkProperty(diffModel, property, additionalSupportedNamespaces)) {
                // Skips the predicate; it neither sets a parameter nor marks the resource as
                // modified.
                continue;
            }
            if ("http://purl.org/dc/terms/".equals(namespace)) {
                // Each value is applied only when the property list is empty or names it, and each
                // applied value marks the keyword as modified, which later turns off
                // incrementStateOnly.
                if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) {
                    params.name = stmt.getString();
                    resourceModified = true;
                } else if ("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) {
                    params.description = stmt.getString();
                    resourceModified = true;
                } else if ("subject".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:subject"))) {
                    params.tags = stmt.getString();
                    resourceModified = true;
                } else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) {
                    // The contributor is resolved to a handle and sent as the owner's item UUID,
                    // the same way create does.
                    params.ownerId = getContributor(stmt).getItemId().getUuidValue();
                    resourceModified = true;
                } 
            }
        }
        // Populate categories parameter
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = 
                getCategoryAddRemoveDetails(keywordItem, resource, uri.getProjectAreaHandle(), 
                    IKeyword.ITEM_TYPE.getName(), querySvc, integrationSvc,
                        (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
            // Added category UUIDs are joined with commas, for example ["c1","c2"] becomes
            // "c1,c2". When there are only removals, the existing comment's empty-string rule
            // applies; when nothing changed, params.categories stays null.
            if (details.addUUIDs.length > 0) {
                params.categories = StringUtils.join(details.addUUIDs, ',');
            } else if (details.removeUUIDs.length > 0) {
                // For update, if categories were removed, but no categories were added, set categories to empty string
                params.categories = "";
            }
            // The flag covers additions and removals, so removing a category on its own still
            // counts as a change.
            if (details.isAddedOrRemoved)
                resourceModified = true;
        }
        // Populate remaining params
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // Both project-area fields get the same UUID from the URI's project area handle.
        params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // Marks the post as an update of the item named by params.itemId below.
        params.newKeyword = false;
        // Starts from the keyword's current template, so the REST call always receives a template
        // id even when none was posted.
        params.templateItemId = keywordItem.getTemplate().getItemId().getUuidValue();
        
        // The template is read from the difference model, so a template reference that equals the
        // stored one yields null and neither changes the parameter nor marks the keyword as
        // modified.
        if (propertyList.isEmpty() || propertyList.hasProperty("template")) {
            String templateItemId =
                    getTemplateItemId(uri, diffModel, resource, integrationSvc, repositoryItemService);
            if (templateItemId != null) {
                // Replaces the current template with the template referenced in the posted
                // resource.
                params.templateItemId = templateItemId;
                resourceModified = true;
            }            
        }
        // VersionedExecutionScripts and channels
        if (propertyList.isEmpty() || propertyList.hasProperty("associatesChannelScript")) {
            Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "associatesChannelScript");
            // Every inline ChannelScript attached to the keyword in the posted model.
            java.util.List<Statement> cScriptStmts = model.listStatements(resource, p, (RDFNode) null).toList();
            // Set up cScript info for POST
            if (cScriptStmts.size() > 0) {
                // Pairs that are new to the keyword.
                JSONArray jsonAddedScriptArray = new JSONArray();
                // Stored pairs missing from the incoming set.
                JSONArray jsonRemovedScriptArray = new JSONArray();
                // Stored plain pairs that are now sent as the default script for the same channel.
                JSONArray jsonUpdatedScriptArray = new JSONArray();
                // Set up channel script resource list
                List<Resource> cScriptResources = new ArrayList<Resource>(cScriptStmts.size());
                for(Statement cScriptStmt : cScriptStmts) {
                    cScriptResources.add(cScriptStmt.getObject().asResource());
                }
                // Get channel script associations for keyword item
                List<IKeywordChannelScriptAssociationHandle> kcsahList = keywordItem.getChannelScriptRelation();
                // If previous list is null or empty, everything incoming is added
                if (kcsahList == null || kcsahList.isEmpty()) {
                    // With isCreated false, toJsonArray rejects inline, non-URI scripts, so
                    // updates can only link scripts that already exist.
                    jsonAddedScriptArray = toJsonArray(cScriptResources, uri, model, /*isCreated*/false, integrationSvc, oslcService);
                } else {
                    // Stored plain associations as "scriptId,channelId" strings; the channel part
                    // is the text "null" when an association has no channel.
                    ArrayList<String> existingTestScriptList = new ArrayList<String>();
                    // Stored default-script associations in the same "scriptId,channelId" form.
                    ArrayList<String> existingDefaultScriptList = new ArrayList<String>();
                    // Incoming plain associations, built in the same form as the stored ones so
                    // the two can be compared as strings.
                    ArrayList<String> channelScriptItemIdList = new ArrayList<String>();
                    // Incoming default-script associations in the same form.
                    ArrayList<String> channelDefaultScriptItemIdList = new ArrayList<String>();
                    // Initialize lists
                    setExistingAssociationScripts(kcsahList, existingTestScriptList, existingDefaultScriptList, repositoryItemService);
                    // Each incoming ChannelScript is handled on its own; its channel applies to
                    // all of its scripts.
                    for (Resource cScriptResource : cScriptResources) {
                        // Stays null when the ChannelScript has no channel, or when the channel
                        // handler finds no item.
                        String channelItemId = null;
                        // Get channel for associated scripts
                        Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
                        // All channel values of this ChannelScript; at most one is allowed.
                        java.util.List<Statement> channelStmts = model.listStatements(cScriptResource, prop, (RDFNode) null).toList();
                        if (channelStmts.size() > 0) {
                            if (channelStmts.size() > 1) {
                                // A second channel would make the pairing ambiguous, so the whole
                                // update is refused.
                                throw new OslcInvalidXMLException("Only one instance of property allowed: channel in ChannelScript");
                            }
                            Statement channelStmt = channelStmts.get(0);
                            RDFNode channelNode = channelStmt.getObject();
                            if (!channelNode.isURIResource()) {
                                // A literal or blank-node channel cannot be resolved through the
                                // integration service.
                                throw new OslcInvalidXMLException("Channel not specified as integration URI");
                            }
                            String channelUriStr = channelStmt.getResource().getURI();
                            try {
                                // The channel URI is resolved into an integration URI, and the
                                // "channel" GET handler turns it into a channel handle.
                                IIntegrationServiceURI channelUri = integrationSvc.resolveHref(new URI(channelUriStr));
                                IURIHandler<?> channelGetHandler = integrationSvc.getHandler("channel", "GET");
                                ChannelHandle channelH = (ChannelHandle) channelGetHandler.getItem(channelUri);
                                // An unknown channel leaves channelItemId null, so its scripts are
                                // paired with no channel instead of causing a failure.
                                if (channelH != null) {
                                    channelItemId = channelH.getItemId().getUuidValue();
                                }
                            } catch (URISyntaxException e) {
                                // A malformed channel URI is reported as the same invalid-XML
                                // error as a non-URI channel.
                                throw new OslcInvalidXMLException("Channel not specified as integration URI");
                            }
                        }
                        // Get associated scripts for current ChannelScript
                        prop = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
                        // All usesTestScript values of this ChannelScript.
                        java.util.List<Statement> scriptStmts = model.listStatements(cScriptResource, prop, (RDFNode) null).toList();
                        // The set removes duplicate links to the same script.
                        Set<String> scriptItemIds = new HashSet<String>(scriptStmts.size());
                        for (Statement scriptStmt : scriptStmts) {
                            RDFNode scriptObject = scriptStmt.getObject();
                            if (!scriptObject.isURIResource()) {
                                // Inline script definitions are rejected on update; they are only
                                // created by toJsonArray during create.
                                throw new OslcInvalidXMLException("TestScript not specified as valid URI in usesTestScript");
                            }
                            String scriptUriStr = scriptStmt.getResource().getURI();
                            IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);
                            // The link has to address a single resource, not a factory or a query,
                            // because its item id is needed.
                            if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                                throw new OslcInvalidXMLException(new StringBuilder("invalid TestScript link ").append(scriptUri).toString());
                            }
                            // Only the script's item UUID is kept for the association key.
                            scriptItemIds.add(scriptUri.getItemId().getUuidValue());
                        }
                        // Get default script for current ChannelScript
                        String defaultScriptItemId = null;
                        prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "defaultTestScript");
                        // The defaultTestScript values, of which at most one is accepted, for the
                        // same reason as for the channel.
                        java.util.List<Statement> defaultScriptStmts = model.listStatements(cScriptResource, prop, (RDFNode) null).toList();
                        if (defaultScriptStmts.size() > 0) {
                            if (defaultScriptStmts.size() > 1) {
                                throw new OslcInvalidXMLException("Only one instance of property allowed: defaultTestScript in ChannelScript");
                            }
                            Statement defaultScriptStmt = defaultScriptStmts.get(0);
                            RDFNode defaultScriptObject = defaultScriptStmt.getObject();
                            if (!defaultScriptObject.isURIResource()) {
                                throw new OslcInvalidXMLException("TestScript not specified as valid URI in defaultTestScript");
                            }
                            String defaultScriptUriStr = defaultScriptStmt.getResource().getURI();
                            IOslcServiceUri defaultScriptUri = oslcService.createUri(defaultScriptUriStr);
                            if (defaultScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                                throw new OslcInvalidXMLException(new StringBuilder("invalid TestScript link ").append(defaultScriptUri).toString());
                            }
                            // Stays null when no default script is posted, and in that case no
                            // default pair is built below.
                            defaultScriptItemId = defaultScriptUri.getItemId().getUuidValue();
                        }
                        for(String scriptItemId : scriptItemIds) {
                            // For example, script "s1" with channel "c1" gives "s1,c1", and with
                            // no channel gives "s1,null", because String.valueOf and
                            // StringBuilder.append turn null into the text "null".
                            String incomingAssociation = new StringBuilder(String.valueOf(scriptItemId)).append(",").append(channelItemId).toString();
                            // Every incoming pair is recorded, whether or not it is new, so that
                            // the removal passes below can tell it is still wanted.
                            channelScriptItemIdList.add(incomingAssociation);
                            // A pair already stored as a plain or as a default association is left
                            // alone; only pairs unknown in both lists are added.
                            if (!existingTestScriptList.contains(incomingAssociation)) {
                                String[] itemIds = incomingAssociation.split(",");
                                if (!existingDefaultScriptList.contains(incomingAssociation)) {
                                    // The text "null" is turned back into a real JSON null for the
                                    // channel. For example, "s1,null" splits into ["s1","null"]
                                    // and gives channelItemId null.
                                    if (itemIds.length > 1 && !itemIds[1].equals("null")) {
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], false));     
                                    }
                                    else {
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], null, false));
                                    }                                    
                               
                                }
                            }
                        }
                        // If script doesn't exist in Keyword, add to added scripts array. 
                        // If it was in the testScript list, it is updated (default) script
                        if (defaultScriptItemId != null) {
                            // The default script's key is built the same way as the plain keys,
                            // for example "s3,c1".
                            String incomingAssociation = new StringBuilder(String.valueOf(defaultScriptItemId)).append(",").append(channelItemId).toString();
                            channelDefaultScriptItemIdList.add(incomingAssociation);
                            // A pair already stored as a default needs no change. Otherwise it is
                            // either new, and added with isDefault true, or stored as a plain
                            // association and therefore sent in the updated array, which promotes
                            // it to default.
                            if (!existingDefaultScriptList.contains(incomingAssociation)) {
                                String[] itemIds = incomingAssociation.split(",");
                                if (!existingTestScriptList.contains(incomingAssociation)) {
                                    if (itemIds.length > 1 && !itemIds[1].equals("null")) {
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], true));     
                                    }
                                    else {
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], null, true));
                                    }
                                } else {
                                    // The pair exists as a plain association, so it is sent as
                                    // updated with isDefault true rather than added again.
                                    if (itemIds.length > 1 && !itemIds[1].equals("null")) {
                                        jsonUpdatedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], true));     
                                    }
                                    else {
                                        jsonUpdatedScriptArray.add(toJsonObject(itemIds[0], null, true));
                                    }           
                                }
                            }
                        }
                    }
                    // Any associations that exist in testScriptList and not in input list, remove
                    for(String association : existingTestScriptList) {
                        // A stored plain pair that appears in neither incoming list is removed.
                        // For example, stored "s2,c1" with incoming {"s1,c1"} produces a removal
                        // of s2 on channel c1 with isDefault false.
                        if (!channelDefaultScriptItemIdList.contains(association) && !channelScriptItemIdList.contains(association)) {
                            String[] itemIds = association.split(",");
                            // "null" in the channel part stands for no channel and is sent as JSON
                            // null.
                            if (itemIds.length > 1 && !itemIds[1].equals("null")) {
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], false));     
                            }
                            else {
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], null, false));
                            }
                        }
                    }
                    // Any associations that exist in defaultScriptList and not in input list, remove
                    for(String association : existingDefaultScriptList) {
                        // Stored default pairs are removed under the same rule, and carry
                        // isDefault true in the removal.
                        if (!channelDefaultScriptItemIdList.contains(association) && !channelScriptItemIdList.contains(association)) {
                            String[] itemIds = association.split(",");
                            if (itemIds.length > 1 && !itemIds[1].equals("null")) {
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], true));   
                            }
                            else {
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], null, true));
                            }
                        }
                    }
                }
                // Only set script arrays on POST parameters object if more than 0 elements exist
                params.removedScriptArray = (jsonRemovedScriptArray.size() > 0) ? jsonRemovedScriptArray.toString() : null;
                // Empty arrays are sent as null rather than "[]".
                params.addedScriptArray = (jsonAddedScriptArray.size() > 0) ? jsonAddedScriptArray.toString() : null;
                params.updatededScriptArray = (jsonUpdatedScriptArray.size() > 0) ? jsonUpdatedScriptArray.toString() : null;
                // Any script change counts as a real modification, even when no simple property
                // changed.
                if (params.removedScriptArray != null || params.addedScriptArray != null || params.updatededScriptArray != null) {
                    resourceModified = true;
                }
                
            }        
        }

        // Populate remaining parameters
        params.itemId = uri.getItemId().getUuidValue();
        // A state id on the request URI is passed on as is; otherwise the keyword's current state
        // id is looked up.
        if (uri.getStateId() != null) {
            params.stateId = uri.getStateId().getUuidValue();
        } 
        else {
            // Reached only when the URI has no state id, so getKeyword loads the keyword's current
            // state here.
            params.stateId = getCurrentStateId(uri).getUuidValue();
        }
        // Only increment the state if nothing was modified
        params.incrementStateOnly = !resourceModified;
        // Call post service to update keyword
        IKeyword updatedKeyword = keywordRestSvc.postKeyword(params);
        // Update state id for uri
        uri.setStateId(CommonUtils.resolveStateId(updatedKeyword, repositoryItemService));
        // Elapsed time for the update, logged only when OSLC performance logging is on.
        if (com.ibm.rqm.integration.service.PerfLog.isOslcEnabled()) {
            long elapse = System.currentTimeMillis() - start;
            com.ibm.rqm.integration.service.PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.update", elapse);
        }
        // Return same resource object passed in
        return resource;
    }

    /**
     * Deletes a keyword by archiving it through the keyword REST service. getKeyword rejects
     * archived items, so a second delete of the same keyword fails with
     * ItemArchivedDeletedException instead of archiving again.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        
        // Services are looked up before the timer starts, so the logged time covers only the load
        // and the archive call.
        IRepositoryItemService repoSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IKeywordRestService keywordRestSvc = (IKeywordRestService)getService(IKeywordRestService.class);
        long start = System.currentTimeMillis();
        IKeyword keyword = getKeyword(uri);
        IKeywordRestService.ParamsKeywordArchive params = new IKeywordRestService.ParamsKeywordArchive();
        // set to true as we want to archive it
        params.archive = true;
        // The archive call identifies the keyword by its numeric id, not by its item UUID.
        params.id = new Integer(keyword.getId());
        // The project area comes from the stored keyword rather than from the request URI.
        params.projectAreaItemId = keyword.getProjectArea().getItemId().getUuidValue();
        // The state id is the one of the keyword as loaded, which is sent along with the id to the
        // archive call.
        params.stateId = CommonUtils.resolveStateIdValue(keyword, repoSvc);
        keywordRestSvc.postArchiveKeyword(params);
        
        // Elapsed time for the archive, logged only when OSLC performance logging is on.
        if (com.ibm.rqm.integration.service.PerfLog.isOslcEnabled()) {
            long elapse = System.currentTimeMillis() - start;
            com.ibm.rqm.integration.service.PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.delete", elapse);
        }
    }


    /**
     * Returns the state id of the keyword addressed by a resource URI, and throws
     * IllegalArgumentException for factory or query URIs before any lookup. The handle is built
     * from the URI's item and state ids, and update calls this only when the URI carries no state
     * id.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException,
            IllegalArgumentException {
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        // The repository item service is handed to CommonUtils.resolveStateId to find the state of
        // the loaded item.
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IKeyword keyword = getKeyword(uri);
        return CommonUtils.resolveStateId(keyword, repositoryItemService);
    }

    /**
     * Builds the reportable URL from the keyword's numeric id. Loading the keyword first makes
     * missing or archived keywords fail here, as they do elsewhere.
     */
    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
       return createReportableResourceUrl(uri, getKeyword(uri).getId()); 
    }
    
    /**
     * Loads the keyword addressed by the URI, using a handle built from its item id and state id.
     * A wrong item type raises a ClassCastException, which is wrapped as a
     * TeamRepositoryException; a null result becomes ItemNotFoundException, and an archived
     * keyword becomes ItemArchivedDeletedException. Callers can therefore rely on a non-null,
     * non-archived keyword.
     */
    private IKeyword getKeyword(IOslcServiceUri uri) throws TeamRepositoryException {
        
        IKeywordHandle keywordHandle = (IKeywordHandle) 
            IKeyword.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
        IKeyword keyword = null;
        try {
            // getItemFromRepository is an inherited helper; the cast fails when the handle
            // resolves to another item type.
            keyword = (IKeyword) getItemFromRepository(keywordHandle);
        }
        catch (ClassCastException cce) {
            // The cast failure is rethrown as a repository exception so that callers only deal
            // with TeamRepositoryException.
            throw new TeamRepositoryException(cce);
        }
        // The message names the item UUID from the request.
        if (keyword == null)
            throw new ItemNotFoundException(new StringBuilder("Keyword not found with id ").append(uri.getItemId()).toString());
        // Archived keywords are hidden from these operations, and that includes delete.
        if (keyword.isArchived())
            throw new ItemArchivedDeletedException("Keyword is archived and cannot be retrieved from this request type.");
        return keyword;
    }

    /**
     * Accepts a property only when its prefixed name matches one of the names below exactly. Null
     * and empty strings return false, and matching is case-sensitive, so a name without its
     * prefix, such as "title", is not supported.
     */
    @Override
    public boolean isSupportedProperty(String property) {
        if (property != null && property.length() > 0 && (property.equals("dcterms:modified")
                                                          || property.equals("dcterms:subject")
                                                          || property.equals("dcterms:creator")
                                                          || property.equals("dcterms:contributor")
                                                          || property.equals("foaf:name")
                                                          || property.equals("foaf:mbox")
                                                          || property.equals("foaf:nick")
                                                          || property.equals("dcterms:created")
                                                          || property.equals("dcterms:relation")
                                                          || property.equals("oslc:serviceProvider")
                                                          || property.equals("dcterms:title")
                                                          || property.equals("dcterms:identifier")
                                                          || property.equals("dcterms:description")
                                                          || property.equals("rqm_qm:category")
                                                          || property.equals("oslc:instanceShape")
                                                          || property.equals("rdf:type")
                                                          || property.equals("process:projectArea")
                                                          || property.equals("oslc_config:component")
                                                          || property.equals("oslc:shortId")
                                                          || property.equals("rqm_qm:associatesChannelScript")
                                                          || property.equals("acp:accessControl")
                                                          || property.equals("acc:accessContext")
                                                          || property.equals("rqm_qm:template")
                                                          || property.equals("rqm_qm:richTextSection")))
        		                                                  return true;
        // Any other name, including a correctly spelled name under another prefix, is not
        // supported.
        return false;
    }


    /**
     * Builds a new query-support object on every call, rooted at the keyword query model and given
     * the services it needs to resolve results into resources.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        return new KeywordQuerySupport(BaseKeywordQueryModel.KeywordQueryModel.ROOT, oslcService, contributorService, linkService, itemService, integrationService);
    }

    
 
    /**
     * Returns the rdf:type resource associated with the resource/instance. This should be the fully qualified URI for
     * the resource type. In other words: with the correct prefix if applicable, not just the unqualified local name.
     * 
     * @return fully qualified resource URI ie. http://galbenia.net/ns/qm/rqm#Keyword
     * 
     */
    @Override
    public String getResourceType() {
    	// Used as the rdf:type of rendered keywords and as the resource type in every
    	// performance-log entry of this class.
    	return "http://galbenia.net/ns/qm/rqm#Keyword";
    }

    /**
     * Creates the main concept resource model
     * 
     * @param model The model to add the resource to.
     * @param uri The URI of the RQM resource
     * @param includeReifications Whether to include reified triples
     * @return The concept resource.
     * @throws TeamRepositoryException
     */
    protected Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications)
            throws TeamRepositoryException {
        // Start time for the read's performance log.
        long start = System.currentTimeMillis();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        // Check if fgc props are enabled
        boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());
        // Fails for missing or archived keywords before any triple is added to the model.
        IKeyword keywordItem = getKeyword(uri);
        // Each gated block below is emitted only when both the property list and the select are
        // null, empty or name the property. For example, a select of "dcterms:title" alone renders
        // the title plus the ungated parts: rdf:type, project area, component, template, access
        // control and access context.
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        // The keyword's subject is its concept resource URI, which is also used as its
        // dcterms:identifier.
        Resource keyword = model.createResource(uri.getConceptResourceURI());
        Resource root = model.createResource(getResourceType());
        // rdf:type is always added, whatever the select or property list.
        keyword.addProperty(RDF.type, root);
        // Set prefix for local resources
        String localResourceNSPrefix = getResourceShapeNSPrefix(uri, model);
        String localResourceNS = getResourceShapeNameSpace(uri);
        model.setNsPrefix(localResourceNSPrefix, localResourceNS);
        // set the title
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:title"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");
            // The title is added as a plain literal of the item's name.
            keyword.addLiteral(property, keywordItem.getName());
        }
        // set the description
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:description"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "description");
            // A null description is written as an empty literal, so the description property is
            // still present when requested.
            if (keywordItem.getDescription() != null) {
                keyword.addLiteral(property, keywordItem.getDescription());
            } else {
                keyword.addLiteral(property, "");
            }
        } 
        // set the identifier      
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
            // The identifier is the concept URI as a string literal, not the numeric id.
            keyword.addLiteral(property, uri.getConceptResourceURI());
        }
        // Add category relations
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
            && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category"))) {
            // Category values come from the keyword's collections and are resolved with the item
            // and integration services.
            addCategoriesToResource(keywordItem.getCollections(), keyword, itemService, integrationService);
        }
        // Get creator
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:creator"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
            // dcterms:creator comes from the item's originator, while dcterms:contributor below
            // comes from its owner.
            addContributorToResource(keyword, model, property, keywordItem.getOriginator());
        }
        // Get contributor
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
            // The owner is the same value that create and update write through
            // dcterms:contributor.
            addContributorToResource(keyword, model, property, keywordItem.getOwner());
        }
        // Set modified property
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:modified"))) {  
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
            // The modification time is written as an xsd:dateTime literal.
            keyword.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(keywordItem.modified()));
        }
        // Set tags property
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:subject"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:subject"))
            && keywordItem.getTags() != null) {  
            Property property = model.createProperty("http://purl.org/dc/terms/", "subject");
            keyword.addLiteral(property, keywordItem.getTags());
        }
        // set the serviceProvider
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider"))
            && (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider"))) {
            // Links the keyword to its OSLC service provider.
            addServiceProvider(keyword, uri, oslcService);
        }
        // Add instanceShape property
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape"))
            && (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape"))) {
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            // The instance shape is this keyword's own resource-shape URI, as produced by the OSLC
            // service.
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            keyword.addProperty(property, instanceShapeResource);    
        }
        // Add reportable relation        
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation"))
            && (select == null || select.isEmpty() || select.hasProperty("dcterms:relation"))) {   
            // dcterms:relation links to the reportable URL built from the numeric id, the same URL
            // that resolveReportableResourceUri returns.
            URI targetUri = createReportableResourceUrl(uri, keywordItem.getId());
            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement linkStatement = model.createStatement(keyword, property, reportableResource);
            model.add(linkStatement);
        }
        // Add shortId prop
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:shortId"))
            && (select == null || select.isEmpty() || select.hasProperty("oslc:shortId"))) {
            Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // For example, id 42 is written here as an integer literal 42, and as the string
            // literal "42" for rqm_qm:shortIdentifier below.
            keyword.addLiteral(property, new Integer(keywordItem.getId()));
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:shortIdentifier"))
            && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier"))) {
            // The same number as oslc:shortId, but as a string literal and under a separate select
            // name.
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            keyword.addLiteral(property, Integer.toString(keywordItem.getId()));
        }
        // The project area is always added, with no select check.
        addProjectAreaToResource(uri, keyword, processService);
        if (isFgcEnabled) { 
            // The configuration component is added only when product-line settings are enabled for
            // the project area.
            addComponentToResource(uri, keyword, keywordItem);
        }

        // Set template relation
        addTemplateToResource(keywordItem.getTemplate(), uri, keyword, integrationService, itemService);
        // Add AccessControl
        addAccessControl(keyword, uri, oslcService);
        // The project access context is always added, after access control.
        addProjectAccessContextToResource(uri, keyword, processService);
        // Add cScript property
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:associatesChannelScript"))
            && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:associatesChannelScript"))) {
            // Channels are rendered only when the channel option is on for the project area.
            boolean isChannelEnabled =  PlanningRestUtil.isChannelEnabled(optSvc, uri.getProjectAreaHandle().getItemId());
            // An empty map is passed as the extra parameters for the channel's external-id URI.
            Map<String, String[]> emptyMap = Collections.emptyMap();
            java.util.List<IKeywordChannelScriptAssociationHandle> associationHandles = keywordItem.getChannelScriptRelation();
            // Groups associations into one ChannelScript per channel name, with "" as the key for
            // associations without a channel. All scripts of a group share a single ChannelScript
            // resource in the output.
            HashMap<String, Channelscript> channelScriptMap = new HashMap<String, Channelscript>();
            // Each stored association is loaded as a sub-item and added to its channel group.
            for (IKeywordChannelScriptAssociationHandle associationHandle : associationHandles) {
                IKeywordChannelScriptAssociation association = 
                    (IKeywordChannelScriptAssociation) getSubItemFromRepository(associationHandle);
                // Associations that cannot be loaded are skipped.
                if (association != null) {
                    String scriptHref = null;
                    IVersionedExecutionScriptHandle vScriptHandle = 
                        association.getVScript();
                    // An association without a script keeps a null href, and null hrefs are not
                    // written later.
                    if (vScriptHandle != null) {
                        IOslcServiceUri scriptUri = 
                            oslcService.createResourceUri(
                                uri.getProjectAreaHandle(), 
                                VersionedExecutionScript.ITEM_TYPE, 
                                vScriptHandle.getItemId());
                        // The script link is the versioned execution script's resource URI in the
                        // request's project area.
                        scriptHref = scriptUri.toString();                        
                    }
                    Channelscript cScript = null;
                    Channelscript.Channel channel = new Channelscript.Channel();
                    ChannelHandle channelhandle = association.getChannel();
                    // Associations tied to a channel go into the bucket named after that channel.
                    if (channelhandle != null) {
                        // Continue processing channels only if channel feature is on.
                        if (!isChannelEnabled) {
                            // With the channel option off, associations tied to a channel are left
                            // out entirely, scripts included, while associations without a channel
                            // are still rendered.
                            continue;
                        }
                        Channel ch = (Channel) getSubItemFromRepository(channelhandle);
                        // A channel sub-item that cannot be loaded drops the association.
                        if (ch == null) {
                            continue;
                        }
                        String id = ch.getExternalId();
                        // The channel's external id is preferred; when it is null or empty, the
                        // internal id is used as text instead.
                        if (id == null || id.length() == 0 ) {
                            id = new StringBuilder(String.valueOf(ch.getInternalId())).toString();
                        }
                        // The channel link is an external-id URI of type "channel" in the
                        // request's project area.
                        IIntegrationServiceURI href = 
                            integrationService.createExternalIdURI(
                                uri.getProjectAreaHandle(), 
                                    "channel", 
                                    id,
                                    emptyMap); 
                        channel.setHref(href.toString());
                        String key = ch.getName();
                        // The first association for a channel name creates the bucket and sets its
                        // channel link; later associations reuse that bucket and keep the first
                        // channel link.
                        if (channelScriptMap.get(key) == null) {
                            cScript = new Channelscript();         
                            cScript.setChannel(channel);
                        } else {
                            cScript = channelScriptMap.get(key);
                        }
                        channelScriptMap.put(key, cScript);
                        // A default association replaces any earlier default in the same bucket,
                        // so if several are stored the last one processed wins.
                        if (association.isDefaultScript()) {
                            Channelscript.Defaultscript jaxbDefaultScript = new Channelscript.Defaultscript();
                            jaxbDefaultScript.setHref(scriptHref);
                            cScript.setDefaultscript(jaxbDefaultScript);
                        } else {
                            Channelscript.Testscript jaxbScript = new Channelscript.Testscript();
                            jaxbScript.setHref(scriptHref);
                            // Plain scripts accumulate in the bucket's test-script list.
                            cScript.getTestscript().add(jaxbScript);
                        }
                    } else {
                        // Associations without a channel share the "" bucket, and its channel
                        // object is left without an href.
                        if (channelScriptMap.get("") == null) {
                            cScript = new Channelscript();
                            cScript.setChannel(channel);
                        } else {
                            cScript = channelScriptMap.get("");
                        }
                        if (association.isDefaultScript()) {
                            Channelscript.Defaultscript jaxbDefaultScript = new Channelscript.Defaultscript();
                            jaxbDefaultScript.setHref(scriptHref);
                            cScript.setDefaultscript(jaxbDefaultScript);
                        } else {
                            Channelscript.Testscript jaxbScript = new Channelscript.Testscript();
                            jaxbScript.setHref(scriptHref);
                            cScript.getTestscript().add(jaxbScript);
                        }
                        // The map is updated with the bucket after the script has been added.
                        channelScriptMap.put("", cScript);
                    }                   
                }
            }
            // Every rendered ChannelScript points at the same local shape URI.
            String channelScriptShapeUri = createLocalResourceShapeUri(oslcService, uri, 
                "ChannelScript");
            // Add each channel,script pair
            Property channelProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
            Property defaultScriptProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "defaultTestScript");
            Property usesScriptProp = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
            // The counter numbers ChannelScript titles in map iteration order. It is incremented
            // before the default-script check, so skipped buckets still use up a number; for
            // example, if the first bucket has no default, the next one rendered is titled with
            // "2".
            int counter = 0;
            for (Channelscript cScript : channelScriptMap.values()) {
                counter++;
                String defaultScriptHref = (cScript.getDefaultscript() != null) ? cScript.
                    getDefaultscript().getHref() : null;
                // If channel has no default script to link to, don't add to keyword, 
                // because the VersionedScript (channel, script) pair is indeterminate. 
                if (defaultScriptHref == null) {
                    // A bucket without a default script is not rendered, and neither are its test
                    // scripts.
                    continue;
                }
                IOslcServiceUri defaultScriptUri = oslcService.createUri(defaultScriptHref);
                // The ChannelScript URI is derived from the default script's item id, so each
                // rendered ChannelScript is named after its default script.
                String cScriptUri = createLocalResourceUri(uri, "ChannelScript", 
                    new String[] {defaultScriptUri.getItemId().getUuidValue()});
                Resource cScriptResource = model.createResource(cScriptUri);
                // Each ChannelScript is typed, given its instance shape, service provider and
                // project area, like a standalone resource.
                cScriptResource.addProperty(RDF.type, model.createResource(
                            "http://galbenia.net/ns/qm/rqm#ChannelScript"));
                
                Resource instanceShapeResource = model.createResource(channelScriptShapeUri);
                cScriptResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                    instanceShapeResource);
                addServiceProvider(cScriptResource, uri, oslcService);
                addProjectAreaToResource(uri, cScriptResource, processService);
                // The channel is written only when the bucket has a channel link; the "" bucket
                // has none.
                if (cScript.getChannel() != null && cScript.getChannel().getHref() != null) {
                    cScriptResource.addProperty(channelProp, model.createResource(cScript.getChannel().getHref()));
                }
                // The title is a localized message containing the counter value.
                cScriptResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                    Messages.getClientString("LifecycleManagerchannelScript", new Object[] { Integer.toString(counter) }));                   
                // The default script is linked from the ChannelScript.
                cScriptResource.addProperty(defaultScriptProp, model.createResource(defaultScriptHref));
                // The default script is also linked directly from the keyword.
                keyword.addProperty(defaultScriptProp, model.createResource(defaultScriptHref));
                for (Channelscript.Testscript jaxbScript : cScript.getTestscript()) {
                    // Test scripts without an href are skipped.
                    if (jaxbScript.getHref() != null) {
                        cScriptResource.addProperty(usesScriptProp, model.createResource(jaxbScript.getHref()));
                    }
                }
                // Finally the keyword is linked to the inline ChannelScript resource.
                keyword.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "associatesChannelScript"),
                    cScriptResource);
            }
        } 
        // Add rich text sections
        if ((propertyList == null || propertyList.isEmpty() ||
        		propertyList.hasProperty("rqm_qm:richTextSection")) &&
        		(select == null || select.isEmpty() ||
                select.hasProperty("rqm_qm:richTextSection"))) {
        	
        	// Rich text sections are rendered only when the keyword has any.
        	java.util.List<ISection> sections = keywordItem.getSections();
        	
        	if (sections != null && !sections.isEmpty()) {
        		
    			// Its size check decides whether a section's content is small enough to render.
    			IOslcQmService qmService = (IOslcQmService) getService(IOslcQmService.class);

    			// Create the URI of the keyword
	    		IOslcServiceUri keywordUri = 
					oslcService.createResourceUri(
						uri.getProjectAreaHandle(), 
						keywordItem.getItemType(), 
						keywordItem.getItemId());

	    		// Every rendered section points at the same local RichTextSection shape.
	    		String richTextSectionShapeUri =
    				createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
	  	            			    		
	    		// Iterate through all the sections and return their contents
	    		for (ISection section : sections) {
	
	    			// Only add sections that have content
	        		if (section.getContent() != null) {
	
		    			// The ID for the section
		    			String sectionId = section.getId();
		    			
		    			String sectionUri =
		    				createLocalResourceUri(keywordUri, sectionId);

		                IContent content = section.getContent();
	                    
		    			// The stored content is read into one string, which is both size-checked
		    			// and written as the content literal.
		    			String stringContent = makeContentReader().readAsString(content);
		    			    			
		    			// Only add the section to the results if it is within the size limit
		    			    			
		    			if (!qmService.isRTEWithinSizeLimit(stringContent)) {
		    				// Sections over the size limit are left out entirely rather than
		    				// truncated.
		    				continue;
		    			}
	        			            			
	                    // Create the section
	                    
	                    Resource sectionResource = model.createResource(sectionUri);
		                // Each section is typed as a RichTextSection and given its shape, service
		                // provider and project area.
		                sectionResource.addProperty(RDF.type, 
		                    		    model.createResource(
	                            			"http://galbenia.net/ns/qm/rqm#RichTextSection"));
	                    
		                sectionResource.addProperty(
		                			model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
		                			model.createResource(richTextSectionShapeUri));
		                
		                addServiceProvider(sectionResource, uri, oslcService);
		                
		                addProjectAreaToResource(uri, sectionResource, processService);
		                
		                // Add section identifier

		                Property sectionIdentifierProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
		                // The section id is written as the section's dcterms:identifier.
		                sectionResource.addLiteral(sectionIdentifierProperty, sectionId);                    
		                
		                // Add contents
		                
		                Property contentProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "content");
		                // The content is written as a plain string literal.
		                sectionResource.addLiteral(contentProperty, stringContent);                    
	    
		                // Add the section
		                
			    		keyword.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"),
			    				sectionResource);
		            	
		            	// The keyword design section always gets a fixed title and description,
		            	// and ignores whatever name and description are stored on it.
		            	if (sectionId.equals("com.ibm.rqm.keyword.editor.section.keywordDesign")) {
		    		        // Fixed title and description for the design section
		            		
		            		sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), 
		            				"Detailed Description");
		            		sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		            				"Defines a detailed description of this keyword.");            		
		            	} else {
		            		
		            		// Add title and description from the section, if set
		            		
		            		String sectionName = section.getName();
		            		// Other sections get a title only when their name is set, and a
		            		// description only when theirs is set.
		            		if (com.ibm.rqm.string.StringUtils.isSet(sectionName)) {
		            			sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName);
		            		}
		            		
		            		String sectionDescription = section.getDescription();
		            		if (com.ibm.rqm.string.StringUtils.isSet(sectionDescription)) {
		            			sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription);       			
		            		}
		            	}
	        		}
	        	}
        	}
        }
        // Set the state id on the uri if it has none
        if (uri.getStateId() == null) {
            uri.setStateId(CommonUtils.resolveStateId(keywordItem, itemService));
        }
        // Elapsed time for the read, logged only when OSLC performance logging is on.
        if (com.ibm.rqm.integration.service.PerfLog.isOslcEnabled()) {
            long elapse = System.currentTimeMillis() - start;
            com.ibm.rqm.integration.service.PerfLog.log_oslc(getResourceType(), 
                "KeywordLifecycleManager.getConceptResource", elapse);
        } 

        // The keyword resource is returned; the other resources built here live in the same model.
        return keyword; 
    }
  
    /**
     * Retrieves resourceShape resource model
     * 
     * @param resourceShapeUri the resource shape uri
     * @param includeReadOnlyProperties whether read only properties are included
     * @return Resource model for given resource shape uri
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, 
    		boolean includeReadOnlyProperties) {
    	// Start time for the shape build's performance log.
    	long start = System.currentTimeMillis();
        ICategoryTypeRestService categoryTypeRestService = 
                (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = 
                (ICategoryRestService) getService(ICategoryRestService.class);
        IIntegrationService integrationService = 
                (IIntegrationService) getService(IIntegrationService.class);
        IRepositoryItemService itemService =
                (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

        // The returned model holds the keyword shape together with the RichTextSection and
        // ChannelScript shapes added below.
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);                
        Model model = resourceShapeResource.getModel();
        // Set prefix for local resources
        try {
            // When the local namespace prefix cannot be set, the problem is only logged and the
            // shape is still built.
            String localResourceNSPrefix = getResourceShapeNSPrefix(resourceShapeUri, model);
            String localResourceNS = getResourceShapeNameSpace(resourceShapeUri);
            model.setNsPrefix(localResourceNSPrefix, localResourceNS);
        } catch (TeamRepositoryException e) {
            getLog().warn(Messages.getClientString("LifecycleManagerCreateLocalNSPrefixFailed"), e);
        }
        // Controls whether the configuration component property is declared.
        boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());        
        // Read-only properties are declared only on request. In this block the fifth argument of
        // createResourceShapeProperty is true, while every read/write declaration below passes
        // false.
        if (includeReadOnlyProperties) {
            //read only properties
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", 
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);
            // dcterms:modified is declared as zero-or-one xsd:dateTime.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", 
                "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://www.w3.org/2001/XMLSchema#dateTime");
            // dcterms:relation is declared as zero-or-many references, matching the reportable
            // link written on read.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", 
                    "http://open-services.net/ns/core#Zero-or-many", 
                    true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                    null, true);
            // rdf:type is limited to the Keyword type.
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type", 
              "http://open-services.net/ns/core#Zero-or-many", 
              true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
              "http://galbenia.net/ns/qm/rqm#Keyword", true);
            // The service provider is described by the standard ServiceProvider shape.
            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", 
              "http://open-services.net/ns/core#Zero-or-many", 
              true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
              "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
            // The instance shape is described by the standard ResourceShape shape.
            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", 
            		"http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
            // Access control is declared as a zero-or-one reference with no range.
            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", 
                "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
                null, true);
            // rqm_qm:orderIndex is declared as a zero-or-one integer.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", 
            		"http://open-services.net/ns/core#Zero-or-one", 
                true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
            // oslc:shortId is declared as exactly one integer, and rqm_qm:shortIdentifier as
            // exactly one string, matching the two literals written on read.
            createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId", 
                "http://open-services.net/ns/core#Exactly-one", true, 
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier", 
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");
            // The project area is described by the process ProjectArea shape.
            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", 
              "http://open-services.net/ns/core#Zero-or-one", 
              true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
              "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea");
            if (isFgcEnabled) {
                // The component is declared as exactly one, but only when product-line settings
                // are enabled, just as on read.
                createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component", 
                        "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", 
                        "http://open-services.net/ns/core#Reference",
                        "http://open-services.net/ns/config#Component", false, 
                        createComponentResourceShapeUri());
            }
            // The access context is declared as a zero-or-one reference with no range.
            createResourceShapeProperty(true, resourceShapeResource, 
                "acc:accessContext", 
                "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", 
                "http://open-services.net/ns/core#Reference",
                null, true);   
            // Rich text sections are declared inline and point to the local RichTextSection shape,
            // which is built into the same model by the next call.
            createResourceShapeProperty(true, resourceShapeResource, 
                "rqm_qm:richTextSection", 
                "http://open-services.net/ns/core#Zero-or-many", 
                true, "http://open-services.net/ns/core#AnyResource", 
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#RichTextSection", 
                false, createLocalResourceShapeUri(oslcService, 
                    resourceShapeUri, "RichTextSection"));
            // Adds the RichTextSection shape itself, so that the reference above resolves within
            // the returned model.
            createRichTextSectionResourceShape(model,
                oslcService, resourceShapeUri, true);

        }
        // read/write properties
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", 
            "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Description, like the title, is declared as an XMLLiteral; the title is exactly-one and
        // the description zero-or-one.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", 
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Creator and contributor accept either a reference or an inline Person resource.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", 
        		"http://open-services.net/ns/core#Zero-or-many", false, 
        		"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", 
        		"http://open-services.net/ns/core#Zero-or-many", false, 
        		"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
        // The category shape property is built from the project area's category types and
        // categories for the keyword item type.
        createCategoryShapeProperty(
            resourceShapeResource, resourceShapeUri, IKeyword.ITEM_TYPE,  
            categoryTypeRestService, categoryRestService, integrationService, itemService, oslcService, 
                processService);
        // Tags are declared as a single zero-or-one XMLLiteral.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:subject", 
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Channel scripts are declared as inline values with the local ChannelScript shape.
        createResourceShapeProperty(true, resourceShapeResource, 
            "rqm_qm:associatesChannelScript", 
            "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
            "http://open-services.net/ns/core#Inline",
            "http://galbenia.net/ns/qm/rqm#ChannelScript", 
            false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "ChannelScript"));
        // The template is declared as a zero-or-one reference with no range.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", 
        		"http://open-services.net/ns/core#Zero-or-one", false, 
                "http://open-services.net/ns/core#AnyResource", 
                "http://open-services.net/ns/core#Reference");
        // Adds the ChannelScript shape, passing includeReadOnlyProperties as its
        // includeMultiLanguage argument.
        createChannelScriptResourceShape(model, 
            oslcService, resourceShapeUri, includeReadOnlyProperties);
        // Elapsed time for the shape build, logged only when OSLC performance logging is on.
        if (com.ibm.rqm.integration.service.PerfLog.isOslcEnabled()) {
            long elapse = System.currentTimeMillis() - start;
            com.ibm.rqm.integration.service.PerfLog.log_oslc(getResourceType(), 
                "KeywordLifecycleManager.getResourceShape", elapse);
        } 
        // The model includes the keyword shape and the local shapes.
        return model;
    }
    
    /**
     * This LifecycleManager provides resource shape details inline for cScript resource shapes
     * @param property the property name
     * @return the test script lifecycle manager for script properties, otherwise null
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
        // Null and empty names return null without a service lookup.
        if (property != null && property.length() > 0) {
        	IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        	// Only the two script properties of ChannelScript are delegated. Their details come
        	// from the versioned execution script lifecycle manager, and every other property
        	// returns null.
        	if (property.equals("oslc_qm:usesTestScript") || 
        	   (property.equals("rqm_qm:defaultTestScript"))) {
        		return oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);             
        	}
        }
    	return null;
    }

    /**
     * Returns {@linkplain IOslcService}
     * @return {@linkplain IOslcService}
     */
    protected IOslcService getOslcService() {
        // Looked up through IOslcQmService and cast, as elsewhere in this class.
        return (IOslcService) getService(IOslcQmService.class);
    }
    
    /**
     * Returns a list of recommended properties to be included in a partial resource for create/update operations.
     * @return The list of recommended resource properties.
     */
    public IOslcPropertyList getPartialPropertyList() {
    	// A new list is built on each call, so callers may change it.
    	OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = { new OslcProperty("dcterms:contributor"),
				new OslcProperty("dcterms:modified"),
				new OslcProperty("dcterms:creator"),
				new OslcProperty("dcterms:subject"),
				new OslcProperty("rqm_qm:category"),
				new OslcProperty("dcterms:created"),
				new OslcProperty("dcterms:description"),
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("dcterms:title"),
				new OslcProperty("oslc:shortId"),
				new OslcProperty("dcterms:relation"),
				new OslcProperty("oslc:instanceShape"),
				new OslcProperty("oslc:serviceProvider"),
				new OslcProperty("acp:accessControl") };			
		// The order of the array is kept when the properties are added to the list.
		oslcPropertyList.addAll(Arrays.asList(plist));		
		return oslcPropertyList;
    }
    
    /**
     * Gives a list of properties to be used in querying of links and incoming links for the resources
     * generated from this LifecycleManager
     * 
     * @return the array of properties strings.
     */
    public String[] getPropertiesForOslcRenderer() {
        // A new array is returned on each call.
        String[] properties = {"dcterms:identifier", "dcterms:modified" };
        return properties;
    }
    
    /**
     * Builds the hidden local shape for inline ChannelScript resources inside the given model.
     * includeMultiLanguage is passed as the first argument of the rdf:type, serviceProvider,
     * channel and script declarations, while the title and instanceShape declarations always pass
     * true. Both script properties point at the versioned execution script shape for the project
     * area.
     */
    private void createChannelScriptResourceShape(Model model, 
        IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
        String channelScriptShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ChannelScript");
        // The shape resource is created in the shared model under the local ChannelScript shape
        // URI.
        Resource resourceShapeResource = createLocalResourceShapeResource(channelScriptShapeUri, 
            model, "http://galbenia.net/ns/qm/rqm#ChannelScript", includeMultiLanguage);
        // Add hidden property
        resourceShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        // add other properties
        addServiceProvider(resourceShapeResource, resourceShapeUri, oslcService);
        // Each ChannelScript requires exactly one title, matching the numbered title written on
        // read.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", 
            "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");             
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "rdf:type", 
            "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", 
                    "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#ChannelScript", false);
        createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", 
            "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", 
            "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", 
            true, "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "oslc:serviceProvider", 
            "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", 
            "http://open-services.net/ns/core#Reference", 
            "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");  
        // The channel is declared as a zero-or-one reference, and the last argument ties it to the
        // ChannelScript shape.
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, 
            "rqm_qm:channel", 
            "http://open-services.net/ns/core#Zero-or-one", 
            false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
            null, true, null, "ChannelScript");
        // The default script is zero-or-one, and may be either a reference or an inline script,
        // which matches create accepting inline scripts.
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, 
            "rqm_qm:defaultTestScript", 
            "http://open-services.net/ns/core#Zero-or-one", 
            false, "http://open-services.net/ns/core#Resource", 
            "http://open-services.net/ns/core#Either", 
            "http://open-services.net/ns/qm#TestScript", false, 
            createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), 
                IVersionedExecutionScript.ITEM_TYPE), "ChannelScript");
        // usesTestScript allows zero or many scripts with the same range and shape as the default
        // script.
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, 
            "oslc_qm:usesTestScript", 
            "http://open-services.net/ns/core#Zero-or-many", 
            false, "http://open-services.net/ns/core#Resource", 
            "http://open-services.net/ns/core#Either", 
            "http://open-services.net/ns/qm#TestScript", false, 
            createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), 
                IVersionedExecutionScript.ITEM_TYPE), "ChannelScript");
    }
    /**
     * Decides which posted predicates create accepts, by namespace and local name. Title,
     * description, subject and contributor are accepted in Dublin Core, and creator only when
     * isCreate is true. Category, channel scripts, rich text sections and template are accepted in
     * the rqm namespace, along with projectArea in the process namespace and any predicate in the
     * RDF namespace. Everything else, for example oslc:shortId, returns false.
     */
    private boolean isValidProperty(Property p, boolean isCreate) {
        // Stays false for every namespace not matched below.
        boolean validProperty = false;
        String namespace = p.getNameSpace();
        String name = p.getLocalName();
        if ("http://purl.org/dc/terms/".equals(namespace)) {
            if ("title".equals(name) || "description".equals(name) || "subject".equals(name) || 
                        "contributor".equals(name)) {
                validProperty = true;
            }
            // creator is writable only on create
            else if ("creator".equals(name) && isCreate) {
                validProperty = true;
            }
        }
        else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
            if ("category".equals(name) || "associatesChannelScript".equals(name)) {
                validProperty = true;
            }
            else if ("richTextSection".equals(name)) {
            	validProperty = true;
            }
            else if ("template".equals(name)) {
                validProperty = true;
            }
        } else if ("http://galbenia.net/ns/process#".equals(namespace)) {
            if ("projectArea".equals(name)) {
                validProperty = true;
            }
        } else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
                // Any predicate in the RDF syntax namespace, rdf:type included, is accepted.
                validProperty = true;
        }
        // The result only controls logging and skipping in create; it never raises an error.
        return validProperty;
    }
    
    /**
     * Converts the incoming channel script resources to a JSON array of script associations.
     * @param cScriptResources incoming cscriptResource list
     * @param uri
     * @param model
     * @param isCreated true if create operation; inline test scripts are then created
     * @param integrationSvc
     * @param oslcSvc
     * @return the JSON array of script associations
     * @throws TeamRepositoryException 
     */
    private JSONArray toJsonArray(List<Resource> cScriptResources, 
                              IOslcServiceUri uri, 
                              Model model,
                              boolean isCreated,
                              IIntegrationService integrationSvc,
                              IOslcService oslcSvc) 
        throws TeamRepositoryException {
        // One JSON object per script association, in ChannelScript order.
        JSONArray jsonScriptArray = new JSONArray();
        // Used to create inline scripts when isCreated is true.
        IOslcLifecycleManager testScriptLifecycleManager = oslcSvc.
            getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
        // Add associated scripts for each channel,script pair
         for(Resource cScriptResource : cScriptResources) {
             // Null when the ChannelScript has no channel or the channel cannot be found.
             String channelItemId = null;
             // Check if valid channel added
             Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
             java.util.List<Statement> channelStmts = model.listStatements(cScriptResource, p, (RDFNode) null).toList();
             // At most one channel is allowed per ChannelScript.
             if (channelStmts.size() > 0) {
                 if (channelStmts.size() > 1) {
                     throw new OslcInvalidXMLException("Only one instance of property allowed: channel in ChannelScript"); 
                 }
                 Statement channelStmt = channelStmts.get(0);
                 RDFNode channelNode = channelStmt.getObject();
                 if (!channelNode.isURIResource()) {
                     // Only URI channels can be resolved.
                     throw new OslcInvalidXMLException("Channel not specified as integration URI"); 
                 }
                 String channelUriStr = channelStmt.getResource().getURI();
                 try {
                    // The channel is resolved through the integration service and the "channel"
                    // GET handler; an unknown channel leaves the id null.
                    IIntegrationServiceURI channelUri = 
                        integrationSvc.resolveHref(new URI(channelUriStr));
                    IURIHandler<?> channelGetHandler = 
                        integrationSvc.getHandler("channel", "GET");                            
                    ChannelHandle channelH = 
                        (ChannelHandle) channelGetHandler.getItem(channelUri);
                    if (channelH != null) {
                        channelItemId = channelH.getItemId().getUuidValue();                                
                    } 
                     
                    } catch (URISyntaxException e) {
                        // A malformed URI is reported as the same invalid-XML error.
                        throw new OslcInvalidXMLException("Channel not specified as integration URI"); 
                    } 
             }
             // Generate usesTestScript list
             p = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
             java.util.List<Statement> scriptStmts = model.listStatements(cScriptResource, p, (RDFNode) null).toList();
             // The set removes duplicates, so the same script listed twice gives one association.
             Set<String> scriptItemIds = new HashSet<String>(scriptStmts.size());
             for (Statement scriptStmt : scriptStmts) {
                 RDFNode scriptObject = scriptStmt.getObject();
                 IOslcServiceUri scriptUri;
                 // A URI link must address a single resource, so that its item id can be used.
                 if (scriptObject.isURIResource()) {
                    String scriptUriStr = scriptStmt.getResource().getURI();
                    scriptUri = oslcSvc.createUri(scriptUriStr);
                    if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException(
                            new StringBuilder("invalid TestScript link ").append(scriptUri).toString());
                    }
                 } else if (isCreated) {
                    // Inline scripts are created only on create. The versioned script lifecycle
                    // manager posts them to the project area's script factory URI.
                    IOslcServiceUri scriptFactoryUri =  oslcSvc.createFactoryUri(
                            uri.getProjectAreaHandle(),
                            VersionedExecutionScript.ITEM_TYPE);
                    // The returned URI of the new script supplies its item id, exactly as a linked
                    // URI would.
                    scriptUri =  testScriptLifecycleManager.create(scriptFactoryUri, scriptObject.asResource());
                 } else {
                     // On update, any non-URI script value is rejected.
                     throw new OslcInvalidXMLException("TestScript not specified as valid URI in usesTestScript"); 
                 }
                 scriptItemIds.add(scriptUri.getItemId().getUuidValue());
             }
             // Generate defaultTestScript list
             String defaultScriptItemId = null;
             p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "defaultTestScript");
             java.util.List<Statement> defaultScriptStmts = model.listStatements(cScriptResource, p, (RDFNode) null).toList();
             // At most one default script is allowed per ChannelScript.
             if (defaultScriptStmts.size() > 0) {
                 if (defaultScriptStmts.size() > 1) {
                     throw new OslcInvalidXMLException("Only one instance of property allowed: defaultTestScript in ChannelScript"); 
                 }
                 Statement defaultScriptStmt = defaultScriptStmts.get(0);
                 RDFNode defaultScriptObject = defaultScriptStmt.getObject();
                 IOslcServiceUri defaultScriptUri;
                 if (defaultScriptObject.isURIResource()) {
                    String defaultScriptUriStr = defaultScriptStmt.getResource().getURI();
                    defaultScriptUri = oslcSvc.createUri(defaultScriptUriStr);
                    if (defaultScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException(
                            new StringBuilder("invalid TestScript link ").append(defaultScriptUri).toString());
                    }
                 } else if (isCreated) {
                    // An inline default script is created the same way as an inline uses-script.
                    IOslcServiceUri scriptFactoryUri =  oslcSvc.createFactoryUri(
                            uri.getProjectAreaHandle(),
                            VersionedExecutionScript.ITEM_TYPE);
                    defaultScriptUri =  testScriptLifecycleManager.create(scriptFactoryUri, defaultScriptObject.asResource());
                 } else {
                     throw new OslcInvalidXMLException("TestScript not specified as valid URI in defaultTestScript"); 
                 }
                 // Only the item UUID is used in the association.
                 defaultScriptItemId = defaultScriptUri.getItemId().getUuidValue();
             }
             // Plain scripts come first, followed by the default. For example, channel c1 with
             // scripts {s1,s2} and default s3 gives {s1,c1,false}, {s2,c1,false} and {s3,c1,true};
             // the order of s1 and s2 follows the HashSet and is not fixed.
             for(String scriptItemId : scriptItemIds) {
                 jsonScriptArray.add(toJsonObject(scriptItemId, channelItemId, false));
             }
             // ChannelScripts without a default contribute only their plain scripts.
             if (defaultScriptItemId != null) {
                 jsonScriptArray.add(toJsonObject(defaultScriptItemId, channelItemId, true));
             }
         }
        // An empty list of resources gives an empty array, which create then sends as null.
        return jsonScriptArray;
    }

    /**
     * Fills the two caller-owned lists with "scriptId,channelId" strings for the keyword's stored
     * associations, sorting each into the default or the plain list. Associations that cannot be
     * loaded, are archived or have no script are left out, so update neither compares against them
     * nor removes them.
     */
    private void setExistingAssociationScripts(
        List<IKeywordChannelScriptAssociationHandle>  kcsahList,
        ArrayList<String> existingTestScriptList,
        ArrayList<String> existingDefaultScriptList,
        IRepositoryItemService itemSvc) 
        throws TeamRepositoryException {
        // Both variables are overwritten for every association that is kept.
        String scriptId = null;
        String channelId = null;
        for (IKeywordChannelScriptAssociationHandle handle : kcsahList) {
            IKeywordChannelScriptAssociation association = 
                (IKeywordChannelScriptAssociation) getSubItemFromRepository(handle);
            if (association != null && !association.isArchived() && association.getVScript() != null) {
                scriptId = association.getVScript().getItemId().getUuidValue();
                // A missing channel is kept as null, which StringBuilder.append writes as "null".
                // For example, script s1 without a channel becomes "s1,null", the same form update
                // builds for incoming pairs.
                channelId = (association.getChannel() != null) ?
                    association.getChannel().getItemId().getUuidValue() : null;
                // The default flag decides which list receives the pair.
                if (association.isDefaultScript()) {
                    existingDefaultScriptList.add(new StringBuilder(
                        String.valueOf(scriptId)).append(",").append(
                            channelId).toString());
                } else {
                    existingTestScriptList.add(new StringBuilder(
                        String.valueOf(scriptId)).append(",").append(
                            channelId).toString());
                }
            }
        }
    }

    /**
     * Builds one association entry with the keys vScriptItemId, channelItemId and isDefault. A
     * null channel id is put into the object as is.
     */
    @SuppressWarnings("unchecked")
    private JSONObject toJsonObject(String scriptId, String channelId, boolean isDefault) {
        JSONObject jsonScript = new JSONObject();
        jsonScript.put("vScriptItemId", scriptId);
        jsonScript.put("channelItemId", channelId);
        jsonScript.put("isDefault", isDefault); 
        return jsonScript;
    }
}
