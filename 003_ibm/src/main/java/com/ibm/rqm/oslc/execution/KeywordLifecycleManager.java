/*
 * Maps keyword resources in RDF to and from stored keyword items. Create and update walk the
 * statements of an incoming Jena model, fill one keyword post parameter object and send it to the
 * keyword REST service in a single call. getConceptResource does the reverse: it reads the stored
 * keyword and writes its fields, categories, channel-script groups and rich text sections into a
 * model. Delete archives the keyword, and getKeyword treats archived keywords as not found.
 * Channel-script links travel as JSON arrays of objects with vScriptItemId, channelItemId and
 * isDefault. Update compares existing and incoming links as "scriptId,channelId" strings to decide
 * what to add, remove or mark as default.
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
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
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
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager for keyword resources. It looks up its services through getService on each
 * call and keeps no fields of its own, so every public method works only from its arguments and
 * the repository.
 */
public class KeywordLifecycleManager extends AbstractVersionResourceLifecycleManager {

    /**
     * Needs no setup, because each method fetches the services it uses when it runs.
     */
    public KeywordLifecycleManager() {}

    /**
     * Builds a new keyword from the incoming resource and returns the new keyword's resource URI,
     * carrying the state id of the version just created. Simple dcterms values, categories, the
     * template and channel-script links are all gathered into one ParamsPostKeyword. A single
     * postKeyword call then creates the item, so nothing is written if parsing fails earlier,
     * except inline test scripts that toJsonArray creates on the way.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException, TeamRepositoryException {

        // Start time for the OSLC performance log entry written just before the method returns.
        long start = System.currentTimeMillis();

        // Services are looked up once here and passed down to the helpers, so the helpers never
        // fetch their own copies.
        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IKeywordRestService keywordRestSvc = (IKeywordRestService)getService(IKeywordRestService.class);

        //Iterate over all of the parameters
        Model model = resource.getModel();
        IKeywordRestService.ParamsPostKeyword params = new IKeywordRestService.ParamsPostKeyword();

        //check if Property is valid
        StmtIterator stmtIter = model.listStatements(resource, null, (RDFNode)null);

        while (stmtIter.hasNext()) {

            Statement stmt = stmtIter.nextStatement();
            Property property = stmt.getPredicate();

            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // isValidProperty is called with isCreate true, so dcterms:creator is accepted here. A
            // property outside the accepted set is only logged and skipped, and the create still
            // goes ahead.
            if (!isValidProperty(property, true)) {
                getLog().info(
                        Messages.getClientString(
                                "LifecycleManagerInvalidProperty",
                                new Object[] { namespace + name }));

            } 
            else if ("http://purl.org/dc/terms/".equals(namespace))
            {
                // Each match assigns its field, so if a predicate appears twice the statement
                // visited last wins. Jena's getString requires a literal object and throws if the
                // value is a resource.
                if ("title".equals(name)) {
                    params.name = stmt.getString();

                } else if ("description".equals(name)) {
                    params.description = stmt.getString();

                } else if ("contributor".equals(name)) {
                    // dcterms:contributor sets the owner, while dcterms:creator below sets the
                    // originator. Both go through getContributor and keep only the UUID string of
                    // the contributor's item id.
                    IContributorHandle contributor = getContributor(stmt);
                    params.ownerId = ((UUID)contributor.getItemId()).getUuidValue();

                } else if ("subject".equals(name)) {
                    params.tags = stmt.getString();

                } else if ("creator".equals(name)) {
                    IContributorHandle contributor = getContributor(stmt);
                    params.originatorId = ((UUID)contributor.getItemId()).getUuidValue();

                } 
            }
        }

        //Categories
        List<String> categoryUuids = getCategoryUUIDs(resource, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc, integrationSvc);

        // An empty list leaves params.categories unset. Otherwise the ids are comma-joined, so
        // ["a","b"] becomes "a,b".
        if (categoryUuids.size() > 0) {
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }


        // Both project-area fields receive the same UUID string taken from the URI's project area
        // handle.
        params.projectArea = ((UUID)uri.getProjectAreaHandle().getItemId()).getUuidValue();
        params.projectAreaItemId = ((UUID)uri.getProjectAreaHandle().getItemId()).getUuidValue();
        // Marks the post as a creation. update sends false together with an itemId and a stateId.
        params.newKeyword = true;

        //get the template item id
        String templateItemId = getTemplateItemId( uri, model, resource, integrationSvc, repositoryItemService );
        // When the request names no template, the project area's default template for the keyword
        // item type is used, so a new keyword always gets a template id.
        params.templateItemId = templateItemId!=null ? templateItemId : getDefaultTemplateId( uri.getProjectAreaHandle(), IKeyword.ITEM_TYPE);

        //associated Channel Script
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "associatesChannelScript");
        // Each associatesChannelScript object must be a resource. asResource on a literal object
        // throws before any script is processed.
        List<Statement> cScriptStatements = model.listStatements(resource, p, (RDFNode) null).toList();
        // This empty array is only a placeholder and is replaced by the result of toJsonArray two
        // lines down.
        JSONArray jsonAddedScriptArray = new JSONArray();

        List<Resource> cScriptResources = new ArrayList<>(cScriptStatements.size());
        for (Statement cScriptStmt : cScriptStatements) {
            cScriptResources.add(cScriptStmt.getObject().asResource());
        }

        // The true flag puts toJsonArray in create mode, so a test script given inline as a nested
        // resource is created first and its new item id is then linked.
        jsonAddedScriptArray = toJsonArray(cScriptResources, uri, model, true, integrationSvc, oslcService);
        // An empty array is sent as null, so the service sees no script associations at all rather
        // than an empty list.
        params.addedScriptArray = (jsonAddedScriptArray.size() > 0) ? jsonAddedScriptArray.toString() : null;

        // The single call that creates the keyword and all of its listed associations.
        IKeyword keyword = keywordRestSvc.postKeyword(params);
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IKeyword.ITEM_TYPE, keyword.getItemId());
        // The state id comes from the keyword the service returned, so the URI handed back names
        // the exact version that was created.
        newUri.setStateId(CommonUtils.resolveStateId(keyword, repositoryItemService));

        if(PerfLog.isOslcEnabled()) PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.create", System.currentTimeMillis() - start);
        return newUri;

    }

    /**
     * Applies only what differs between the incoming resource and the stored keyword, limited to
     * the request's property list when that list is not empty. Simple values come from a model
     * difference. Channel scripts are instead compared as whole sets, so links can be removed as
     * well as added. The incoming resource is returned unchanged, and the new state id is written
     * onto uri.
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException,
    TeamRepositoryException {

        long start = System.currentTimeMillis();

        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IKeywordRestService keywordRestSvc = (IKeywordRestService)getService(IKeywordRestService.class);

        Model model = resource.getModel();
        IOslcPropertyList propertyList = uri.getPropertyList();

        //Validate the requested property list against the incoming model
        validatePropertyList(uri, propertyList, model);

        //Check for readOnly Properties
        String [] readOnlyProperties = new String[]
                {"dcterms:identifier",
                "dcterms:modified",
                "dcterms:relation",
                "rdf:type",
                "acp:accessControl",
                "acc:accessContext",
                "oslc:instanceShape",
                "oslc:serviceProvider",
                "oslc:shortId",
                "rqm_qm:orderIndex",
                "process:projectArea",
                "oslc_config:component",
                "richTextSection"
                };

        // A read-only property named in the property list is only logged. It is never applied,
        // because the loops below read just the dcterms values, categories, template and channel
        // scripts.
        for (int i=0; i < readOnlyProperties.length; i++) {
            if (propertyList.hasProperty(readOnlyProperties[i]))
            {        
                getLog().info(
                        Messages.getClientString(
                                "LifecycleManagerReadOnlyProperty",
                                new Object[] { readOnlyProperties[i] }));
            }
        }

        // Becomes true as soon as any real change is put into params. Its negation is sent as
        // incrementStateOnly.
        boolean resourceModified = false;

        //Compute what differs from the stored keyword
        Resource currentKeyword = read(uri, true);
        // The difference keeps statements found in the incoming model but not in the stored one.
        // For example, if both models carry title "A", that statement drops out and params.name
        // stays unset. A new title "B" would remain and be sent. Values present only in the stored
        // model never appear here.
        Model diffModel = model.difference(currentKeyword.getModel());
        // The default prefixes are set on diffModel first. The incoming model's prefixes are then
        // copied only where diffModel has no binding yet, so the defaults are never overwritten.
        RdfUtils.setDefaultNSValues(diffModel);
        for(String prefix: model.getNsPrefixMap().keySet())
            if(!diffModel.getNsPrefixMap().containsKey(prefix)) {
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }

        // Fetched at the state id in uri when one is given, and otherwise at the current state. It
        // is used below for categories, the existing template and the script associations.
        IKeyword keywordItem = getKeyword(uri);

        //Check if simple properties other than reference are updated
        IKeywordRestService.ParamsPostKeyword params = new IKeywordRestService.ParamsPostKeyword();

        Set<String> emptySet = Collections.<String> emptySet();

        // Only the subject's own statements that changed are visited. Nested channel-script
        // statements are not read from this model.
        StmtIterator stmtIter = diffModel.listStatements(resource, null, (RDFNode)null);

        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.nextStatement();
            Property property = stmt.getPredicate();

            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // Statements that checkProperty rejects are skipped without any log entry, unlike in
            // create.
            if (!checkProperty(diffModel, property, emptySet)) {
                //in case of unknownproperty do nothing
            } else if ("http://purl.org/dc/terms/".equals(namespace)) {
                // Every simple property applies only when the property list is empty or names it.
                // For example, with a list holding only "dcterms:title", a changed description in
                // the body is ignored.
                if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) {
                    params.name = stmt.getString();
                    resourceModified = true;
                } else if ("description".equals(name) &&  (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) {
                    params.description = stmt.getString();
                    resourceModified = true;
                } else if ("subject".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:subject"))) {
                    params.tags = stmt.getString();
                    resourceModified = true;
                } //If contributor in UpdateDocument, set a different param for contributor, only changing owner
                else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) {
                    // Only the owner changes. The contributor's UUID string replaces
                    // params.ownerId.
                    params.ownerId = ((UUID)getContributor(stmt).getItemId()).getUuidValue();
                    resourceModified = true;
                } else if ("creator".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator"))) {
                    // Update checks properties through checkProperty rather than isValidProperty,
                    // so a changed dcterms:creator reaches this branch and sets the originator.
                    params.originatorId = ((UUID)getContributor(stmt).getItemId()).getUuidValue();
                    resourceModified = true;
                } 
            }
        }

        //Add/Remove Category
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
            // The helper compares the keyword's stored categories with those on the incoming
            // resource. Only the addUUIDs half is sent, comma-joined just as in create.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(keywordItem, resource, uri.getProjectAreaHandle(), IKeyword.ITEM_TYPE.getName(), querySvc, integrationSvc);

            if (details.addUUIDs.length > 0) {
                params.categories = StringUtils.join(details.addUUIDs, ',');
                resourceModified = true;
            }
        }
        params.projectArea = ((UUID)uri.getProjectAreaHandle().getItemId()).getUuidValue();
        params.projectAreaItemId = ((UUID)uri.getProjectAreaHandle().getItemId()).getUuidValue();
        // Marks the post as a change to an existing keyword. The service identifies that keyword
        // through itemId and stateId, which are set below.
        params.newKeyword = false;

        //Default existing template 
        params.templateItemId = (keywordItem.getTemplate().getItemId()).getUuidValue();

        //update template id
        if( propertyList.isEmpty() || propertyList.hasProperty("template") ){
            // The template is read from diffModel, so a template statement identical to the stored
            // one is not present there. Only a non-null result replaces the default and marks the
            // keyword modified.
            String templateItemId = getTemplateItemId( uri, diffModel, resource, integrationSvc, repositoryItemService );
            if( templateItemId!=null ){
                params.templateItemId = templateItemId;
                resourceModified = true;
            }
        } 

        //associated script update
        //get incoming scripts
        if (propertyList.isEmpty() || propertyList.hasProperty("associatesChannelScript")) {
            // Scripts are read from the full incoming model, not the difference. The whole
            // incoming set is needed to work out which existing links are missing and must be
            // removed.
            Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "associatesChannelScript");
            List<Statement> cScriptStmts = model.listStatements(resource, p, (RDFNode) null).toList();

            // With no associatesChannelScript statements this whole block is skipped, and the
            // existing associations stay exactly as stored.
            if(cScriptStmts.size() > 0){

                JSONArray jsonAddedScriptArray = new JSONArray();
                JSONArray jsonRemovedScriptArray = new JSONArray();
                JSONArray jsonUpdatedScriptArray = new JSONArray();

                List<Resource> cScriptResources = new ArrayList<>(cScriptStmts.size());
                for (Statement cScriptStmt : cScriptStmts) {
                    cScriptResources.add(cScriptStmt.getObject().asResource());
                }

                //get existing scripts associations
                List<IKeywordChannelScriptAssociationHandle> kcsahList = keywordItem.getChannelScriptRelation();
                // When the keyword has associations, the incoming and existing sets are compared.
                // When it has none, everything incoming is simply added through toJsonArray.
                if( kcsahList!=null && !kcsahList.isEmpty() ){

                    //existing and incoming associations as "scriptId,channelId"
                    ArrayList<String> existingTestScriptList = new ArrayList<>();
                    ArrayList<String> existingDefaultScriptList = new ArrayList<>();
                    ArrayList<String> channelScriptItemIdList = new ArrayList<>();
                    ArrayList<String> channelDefaultScriptItemIdList = new ArrayList<>();

                    // Fills the two existing lists from the stored associations, skipping archived
                    // ones and any without a script.
                    setExistingAssociationScripts( kcsahList, existingTestScriptList, existingDefaultScriptList, repositoryItemService );

                    for(Resource cScriptResource : cScriptResources) {

                        // Stays null when the channel script names no channel or the handler
                        // resolves no channel. The pairs built from it then end in ",null".
                        String channelItemId = null;
                        Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
                        List<Statement> channelStmts = model.listStatements(cScriptResource, prop, (RDFNode) null).toList();
                        if(channelStmts.size() > 0){
                            // A channel script may name at most one channel, so two or more
                            // channel statements are rejected as invalid input.
                            if(channelStmts.size() > 1) {
                                throw new OslcInvalidXMLException("Only one instance of property allowed: channel in ChannelScript");
                            }
                            Statement channelStmt = channelStmts.get(0);
                            RDFNode channelNode = channelStmt.getObject();
                            if(!channelNode.isURIResource()) {
                                throw new OslcInvalidXMLException("Channel not specified as integration URI");
                            }
                            String channelUriStr = channelStmt.getResource().getURI();
                            try {
                                // The channel href is resolved to an integration URI, and the
                                // integration "channel" GET handler turns that URI into a
                                // ChannelHandle.
                                IIntegrationServiceURI channelUri = integrationSvc.resolveHref(new URI(channelUriStr));
                                IURIHandler<?> channelGetHandler = integrationSvc.getHandler("channel", "GET");
                                ChannelHandle channelH = (ChannelHandle) channelGetHandler.getItem(channelUri);
                                if(channelH != null) channelItemId = channelH.getItemId().getUuidValue();
                            } catch(URISyntaxException e) {
                                throw new OslcInvalidXMLException("Channel not specified as integration URI");
                            }
                        }

                        prop = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
                        List<Statement> scriptStmts = model.listStatements(cScriptResource, prop, (RDFNode) null).toList();
                        // A set, so the same script listed twice under one channel script yields a
                        // single pair.
                        Set<String> scriptItemIds = new HashSet<>(scriptStmts.size());
                        for(Statement scriptStmt : scriptStmts) {
                            RDFNode scriptObject = scriptStmt.getObject();
                            if(scriptObject.isURIResource()) {
                                String scriptUriStr = scriptStmt.getResource().getURI();
                                IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);
                                // Each script link must address a single resource, not a factory
                                // or a query URI.
                                if(scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                                    throw new OslcInvalidXMLException(
                                            (new StringBuilder("invalid TestScript link ")).append(scriptUri).toString());
                                }
                                scriptItemIds.add(scriptUri.getItemId().getUuidValue());
                            } else {
                                // Update never creates inline scripts, so a literal or blank-node
                                // script is rejected. Create accepts these through toJsonArray.
                                throw new OslcInvalidXMLException("TestScript not specified as valid URI in usesTestScript");
                            }
                        }

                        String defaultScriptItemId = null;
                        prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "defaultTestScript");
                        List<Statement> defaultScriptStmts = model.listStatements(cScriptResource, prop, (RDFNode) null).toList();
                        if (defaultScriptStmts.size() > 0) {
                            if (defaultScriptStmts.size() > 1) {
                                throw new OslcInvalidXMLException("Only one instance of property allowed: defaultTestScript in ChannelScript");
                            }
                            Statement defaultScriptStmt = defaultScriptStmts.get(0);
                            RDFNode defaultScriptObject = defaultScriptStmt.getObject();
                            if (defaultScriptObject.isURIResource()) {
                                String defaultScriptUriStr = defaultScriptStmt.getResource().getURI();
                                IOslcServiceUri defaultScriptUri = oslcService.createUri(defaultScriptUriStr);
                                if (defaultScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                                    throw new OslcInvalidXMLException(
                                            (new StringBuilder("invalid TestScript link ")).append(defaultScriptUri).toString());
                                }
                                defaultScriptItemId = defaultScriptUri.getItemId().getUuidValue();
                            } else {
                                throw new OslcInvalidXMLException("TestScript not specified as valid URI in defaultTestScript");
                            }
                        }

                        // Example: stored test pairs {"S1,C1"}. Incoming S1 on channel C1 gives
                        // "S1,C1", which already exists, so nothing is added. Incoming S2 with no
                        // channel gives "S2,null", which is new. Splitting it yields
                        // ["S2","null"], and the check on the text "null" turns that back into a
                        // real null channel for the JSON.
                        for(String scriptItemId : scriptItemIds){
                            String incomingAssociation = new StringBuilder(String.valueOf(scriptItemId)).append(",").append(channelItemId).toString();
                            channelScriptItemIdList.add(incomingAssociation);
                            if( !existingTestScriptList.contains(incomingAssociation) ){
                                String[] itemIds = incomingAssociation.split(",");
                                // A pair that is already stored as a default is not added again as
                                // a plain test script. Because it is now in
                                // channelScriptItemIdList, it also escapes removal.
                                if( !existingDefaultScriptList.contains(incomingAssociation) ){
                                    if(itemIds.length > 1 && !itemIds[1].equals("null")) {
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], false));
                                    }
                                    else{
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], null, false));
                                    }
                                }
                            }
                        }

                        // The default script is handled in three ways. If it is already stored as
                        // a default, nothing happens. If it is stored only as a plain test script,
                        // it goes to the updated array with isDefault true; for example, stored
                        // test "S1,C1" plus incoming default S1 on C1 gives {S1, C1, true}.
                        // Otherwise it is added as a new default.
                        if(defaultScriptItemId != null){
                            String incomingAssociation = new StringBuilder(String.valueOf(defaultScriptItemId)).append(",").append(channelItemId).toString();
                            channelDefaultScriptItemIdList.add(incomingAssociation);
                            if( !existingDefaultScriptList.contains(incomingAssociation) ){
                                String[] itemIds = incomingAssociation.split(",");
                                if( !existingTestScriptList.contains(incomingAssociation) ){
                                    if(itemIds.length > 1 && !itemIds[1].equals("null")) {
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], true));
                                    }
                                    else{
                                        jsonAddedScriptArray.add(toJsonObject(itemIds[0], null, true));
                                    }
                                }
                                else{
                                    if(itemIds.length > 1 && !itemIds[1].equals("null")) {
                                        jsonUpdatedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], true));
                                    }
                                    else{
                                        jsonUpdatedScriptArray.add(toJsonObject(itemIds[0], null, true));
                                    }
                                }
                            }
                        }
                    }

                    //existing associations missing from the incoming ones are removed
                    for( String association : existingTestScriptList ){
                        if( !channelDefaultScriptItemIdList.contains(association) && !channelScriptItemIdList.contains(association) ){
                            String[] itemIds = association.split(",");
                            if(itemIds.length > 1 && !itemIds[1].equals("null")) {
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], false));
                            }
                            else{
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], null, false));
                            }
                        }
                    }
                    for( String association : existingDefaultScriptList ){
                        if( !channelDefaultScriptItemIdList.contains(association) && !channelScriptItemIdList.contains(association) ){
                            String[] itemIds = association.split(",");
                            if(itemIds.length > 1 && !itemIds[1].equals("null")) {
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], itemIds[1], true));
                            }
                            else{
                                jsonRemovedScriptArray.add(toJsonObject(itemIds[0], null, true));
                            }
                        }
                    }
                }
                else{
                    // The keyword has no associations yet, so every incoming script is an
                    // addition. The false flag makes inline script resources an error here too.
                    jsonAddedScriptArray = toJsonArray(cScriptResources, uri, model, false, integrationSvc, oslcService);
                }

                // An empty array is sent as null. Any non-null array counts as a change, so an
                // update that only relinks scripts still creates a new state.
                params.removedScriptArray = (jsonRemovedScriptArray.size() > 0) ? jsonRemovedScriptArray.toString() : null;
                params.addedScriptArray = (jsonAddedScriptArray.size() > 0) ?  jsonAddedScriptArray.toString() : null;
                params.updatededScriptArray = (jsonUpdatedScriptArray.size() > 0) ?  jsonUpdatedScriptArray.toString() : null;
                if( params.removedScriptArray!=null || params.addedScriptArray!=null || params.updatededScriptArray!=null ){
                    resourceModified = true;
                }
            }
        }

        // Identifies the keyword to change. The stateId below tells the service which version the
        // change is based on.
        params.itemId = ((com.ibm.team.repository.common.UUID) uri.getItemId()).getUuidValue();
        // The client's state id is preferred. Without one, the current state is fetched, so the
        // change is based on whatever version is now stored.
        if (uri.getStateId() != null) {
            params.stateId = ((com.ibm.team.repository.common.UUID) uri.getStateId()).getUuidValue();
        } else {
            UUID stateId = getCurrentStateId(uri);
            params.stateId = stateId.getUuidValue();
        }
        // When nothing was modified only the state id is incremented.
        params.incrementStateOnly = !resourceModified;

        // One post carries every change. When incrementStateOnly is true, the service receives no
        // real change.
        IKeyword updatedKeyword = keywordRestSvc.postKeyword(params);
        // Writes the new state id back onto the caller's uri, which is how update reports the
        // version it produced.
        uri.setStateId(CommonUtils.resolveStateId(updatedKeyword, repositoryItemService));

        if(PerfLog.isOslcEnabled()) PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.update", System.currentTimeMillis() - start);
        // The incoming resource is returned as given, not re-read from the repository.
        return resource;
    }

    /**
     * Deletion archives the keyword through the archive REST call, using its numeric id, project
     * area and current state id. getKeyword rejects archived keywords, so deleting the same
     * keyword a second time fails with ItemNotFoundException.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {

        IRepositoryItemService repoSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IKeywordRestService keywordRestSvc = (IKeywordRestService)getService(IKeywordRestService.class);

        long start = System.currentTimeMillis();

        IKeyword keyword = getKeyword(uri);

        IKeywordRestService.ParamsKeywordArchive params = new IKeywordRestService.ParamsKeywordArchive();
        params.archive = true;
        // The archive parameters take the keyword's numeric short id, not its UUID.
        params.id = new Integer(keyword.getId());
        params.projectAreaItemId = ((UUID)keyword.getProjectArea().getItemId()).getUuidValue();
        // The state id is resolved from the keyword that was just fetched, so the archive applies
        // to the version read here.
        params.stateId = CommonUtils.resolveStateIdValue(keyword, repoSvc);

        // deleting archives the keyword
        keywordRestSvc.postArchiveKeyword(params);

        if(PerfLog.isOslcEnabled()) PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.delete", System.currentTimeMillis() - start);

    }

    /**
     * Only a RESOURCE URI is accepted; any other request type throws IllegalArgumentException.
     * Because getKeyword honours a state id already on the URI, the result is that version's
     * state, and it is the latest one only when the URI has no state id.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri)
            throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        }
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IKeyword keyword = getKeyword(uri);
        return CommonUtils.resolveStateId(keyword,  repositoryItemService);
    }

    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
        // The reportable URL is built from the keyword's numeric id, which is the same target that
        // getConceptResource writes as dcterms:relation.
        return createReportableResourceUrl(uri, getKeyword(uri).getId());
    }

    /**
     * Loads the keyword named by uri. With no state id it fetches the current item; with one it
     * fetches that exact state. Both fetches use the COMPLETE profile.
     */
    private IKeyword getKeyword(IOslcServiceUri uri) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // The handle carries the state id, which may be null. fetchState is only reached when the
        // state id is non-null.
        IKeywordHandle keywordHandle = (IKeywordHandle)IKeyword.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
        IKeyword keyword = null;
        try {
            if(null == uri.getStateId()) {
                keyword = (IKeyword)repositoryItemService.fetchItem(keywordHandle, IRepositoryItemService.COMPLETE);
            } else {
                keyword = (IKeyword)repositoryItemService.fetchState(keywordHandle, IRepositoryItemService.COMPLETE);
            }
        } catch (ClassCastException cce) {
            // The item behind the id is not a keyword
            throw new TeamRepositoryException(cce);
        }
        // A missing keyword and an archived keyword are both reported as not found. This is what
        // makes an archive through delete look like a removal to every other operation.
        if(keyword == null || keyword.isArchived())
            throw new ItemNotFoundException("Keyword not found with id " + uri.getItemId());
        return keyword;
    }

    public boolean isSupportedProperty(String property) {
        // A null or empty name is unsupported. Every other name must match one of the listed
        // prefixed names exactly, including case; for example "rqm_qm:template" matches but
        // "template" does not.
        if (property == null || property.length() <= 0) {
            return false;
        }

        if (property.equals("dcterms:modified")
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
                || property.equals("rqm_qm:richTextSection")) {
            return true;
        }

        return false;
    }

    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        // A new KeywordQuerySupport is built on every call. It is rooted at the keyword query
        // model and given the services it needs to resolve and render results.
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        return new KeywordQuerySupport(
                BaseKeywordQueryModel.KeywordQueryModel.ROOT,
                oslcService,
                contributorService,
                linkService,
                itemService,
                integrationService);
    }

    public String getResourceType() {
        // The keyword RDF type URI. It is also the resource type recorded in every performance log
        // entry of this class.
        return "http://galbenia.net/ns/qm/rqm#Keyword";
    }

    /**
     * Renders the stored keyword into model and returns the keyword resource. Each optional
     * property is written only when both propertyList and select allow it, and a null or empty
     * list allows everything. The project area, template, access control and access context are
     * always written, while the component is written only when isFgcEnabled is true. If uri had no
     * state id, the current one is set on it at the end.
     */
    @Override
    protected Resource getConceptResource(Model model,
            IOslcServiceUri uri,
            boolean includeReifications) throws TeamRepositoryException {

        long start = System.currentTimeMillis();

        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);

        // Computed once at the start and used only for the component link further down.
        boolean isFgcEnabled = isFgcEnabled(uri);

        // Throws ItemNotFoundException for a missing or archived keyword before anything is added
        // to the model.
        IKeyword keywordItem = getKeyword(uri);

        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();

        //Create Keyword Resource
        Resource keyword = model.createResource(uri.getConceptResourceURI());
        Resource root = model.createResource(getResourceType());
        // The rdf:type is added unconditionally, whatever propertyList and select ask for.
        keyword.addProperty(RDF.type, root);

        String localResourceNSPrefix = getResourceShapeNSPrefix(uri, model);
        String localResourceNS = getResourceShapeNameSpace(uri);
        // Registers the local resource-shape namespace under its prefix so that serialized output
        // uses that prefix.
        model.setNsPrefix(localResourceNSPrefix, localResourceNS);

        // Example: with propertyList null and select {"dcterms:title"}, the title is written but
        // the description, which select does not name, is not.
        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:title")) )
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");
            keyword.addLiteral(property, keywordItem.getName());
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:description")) )
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "description");
            // A null description is written as an empty literal, so the property is always present
            // when requested. Tags, by contrast, are simply left out when null.
            if(keywordItem.getDescription() != null)
                keyword.addLiteral(property, keywordItem.getDescription());
            else
                keyword.addLiteral(property, "");

        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier")) )
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
            // The identifier is the concept resource URI written as a plain literal, not as a
            // resource link.
            keyword.addLiteral(property, uri.getConceptResourceURI());
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")) )
        {
            addCategoriesToResource(keywordItem.getCollections(), keyword, itemService, integrationService);
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:creator")) )
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
            // The originator is written as dcterms:creator, and the owner below is written as
            // dcterms:contributor, mirroring how create reads those two properties.
            addContributorToResource(keyword, model, property, keywordItem.getOriginator());
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor")) )
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
            addContributorToResource(keyword, model, property, keywordItem.getOwner());
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:modified")) )
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
            // The modified time is converted to a Calendar so that Jena writes it as a typed
            // dateTime literal.
            Calendar calendar = TimeUtils.resolveCalendar(keywordItem.modified());
            keyword.addLiteral(property, calendar);
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:subject"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:subject")) )
        {
            if(keywordItem.getTags() != null) {
                Property property = model.createProperty("http://purl.org/dc/terms/", "subject");
                keyword.addLiteral(property, keywordItem.getTags());
            }
        }

        //Add service provider to the resource
        if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")) )
        {
            addServiceProvider(keyword, uri, oslcService);
        }

        //Add instance shape link
        if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape")) )
        {
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            keyword.addProperty(property, instanceShapeResource);
        }

        //Relation link
        if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:relation")))
        {
            // The relation points at the reportable URL built from the keyword's numeric id.
            URI targetUri = createReportableResourceUrl(uri, keywordItem.getId());
            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement linkStatement = model.createStatement(keyword, property, reportableResource);
            model.add(linkStatement);
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:shortId"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:shortId")) )
        {
            Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // The same numeric id is emitted twice: as an integer oslc:shortId and, below, as a
            // string rqm_qm:shortIdentifier. For id 42 these are 42 and "42".
            keyword.addLiteral(property, new Integer(keywordItem.getId()));
        }

        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:shortIdentifier"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier")))
        {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            keyword.addLiteral(property, Integer.toString(keywordItem.getId()));
        }

        // The project area link is not gated by propertyList or select.
        addProjectAreaToResource(uri, keyword, processService);

        /* Add the Config:component */
        if((isFgcEnabled) )
            addComponentToResource(uri, keyword, keywordItem);

        // keyword template
        addTemplateToResource( keywordItem.getTemplate(),uri, keyword, integrationService, itemService );

        // Add access control links.
        addAccessControl(keyword, uri, oslcService);

        addProjectAccessContextToResource(uri, keyword, processService);


        //Add Channel Script
        if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:associatesChannelScript"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:associatesChannelScript")) )
        {
            // When channels are disabled for the project area, any association that has a channel
            // is skipped entirely. Associations without a channel are still grouped and rendered.
            boolean isChannelEnabled = PlanningRestUtil.isChannelEnabled(optSvc, uri.getProjectAreaHandle().getItemId());

            Map<String, String[]> emptyMap = Collections.emptyMap();
            List<IKeywordChannelScriptAssociationHandle> associationHandles = keywordItem.getChannelScriptRelation();
            // Groups associations by channel name. Associations without a channel share the ""
            // key, and associations whose channels have the same name land in one group.
            HashMap<String, Channelscript> channelScriptMap = new HashMap<>();
            for(IKeywordChannelScriptAssociationHandle associationHandle : associationHandles) {
                // Each association is fetched separately, using a null profile.
                IKeywordChannelScriptAssociation association = (IKeywordChannelScriptAssociation) itemService.fetchItem(associationHandle, null);
                String scriptHref = null;
                IVersionedExecutionScriptHandle vScriptHandle = association.getVScript();
                // An association without a script keeps a null href. Null test-script hrefs are
                // skipped when written, and a group whose default href is null is not rendered at
                // all.
                if(vScriptHandle != null) {
                    IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE, vScriptHandle.getItemId());
                    scriptHref = scriptUri.toString();
                }
                Channelscript cScript = null;
                Channelscript.Channel channel = new Channelscript.Channel();
                ChannelHandle channelhandle = association.getChannel();
                if(channelhandle != null) {
                    if (isChannelEnabled){
                        Channel ch = (Channel) itemService.fetchItem(channelhandle, null);
                        String id = ch.getExternalId();
                        // The channel href uses the channel's external id, or its internal id as a
                        // decimal string when the external id is null or empty.
                        if(id == null || id.length() == 0)
                            id = (new StringBuilder(String.valueOf(ch.getInternalId()))).toString();
                        IIntegrationServiceURI href = integrationService.createExternalIdURI(uri.getProjectAreaHandle(), "channel", id, emptyMap);
                        channel.setHref(href.toString());
                        String key = ch.getName();
                        if(channelScriptMap.get(key) == null) {
                            cScript = new Channelscript();
                            cScript.setChannel(channel);
                        } else {
                            cScript = channelScriptMap.get(key);
                        }
                        // Within a group, test scripts accumulate, while a later default script
                        // replaces an earlier one.
                        if(association.isDefaultScript()) {
                            Channelscript.Defaultscript jaxbDefaultScript = new Channelscript.Defaultscript();
                            jaxbDefaultScript.setHref(scriptHref);
                            cScript.setDefaultscript(jaxbDefaultScript);
                        } else {
                            Channelscript.Testscript jaxbScript = new Channelscript.Testscript();
                            jaxbScript.setHref(scriptHref);
                            cScript.getTestscript().add(jaxbScript);
                        }
                        channelScriptMap.put(key, cScript);
                    }
                }
                else {
                    if(channelScriptMap.get("") == null) {
                        cScript = new Channelscript();
                        cScript.setChannel(channel);
                    } else {
                        cScript = channelScriptMap.get("");
                    }
                    if(association.isDefaultScript()) {
                        Channelscript.Defaultscript jaxbDefaultScript = new Channelscript.Defaultscript();
                        jaxbDefaultScript.setHref(scriptHref);
                        cScript.setDefaultscript(jaxbDefaultScript);
                    } else {
                        Channelscript.Testscript jaxbScript = new Channelscript.Testscript();
                        jaxbScript.setHref(scriptHref);
                        cScript.getTestscript().add(jaxbScript);
                    }
                    channelScriptMap.put("", cScript);
                }
            }

            String channelScriptShapeUri = createLocalResourceShapeUri(oslcService, uri, "ChannelScript");

            Property channelProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
            Property defaultScriptProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "defaultTestScript");
            Property usesScriptProp = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
            // Groups are written in HashMap order, so the order of the associatesChannelScript
            // values is not fixed from one call to the next.
            for (Channelscript cScript : channelScriptMap.values()) {
                String defaultScriptHref = cScript.getDefaultscript() != null ? cScript.getDefaultscript().getHref() : null;
                // The channel-script URI below is built from the default script's item id, so a
                // group without a default script is not rendered.
                if(defaultScriptHref == null) {
                    continue;
                }
                IOslcServiceUri defaultScriptUri = oslcService.createUri(defaultScriptHref);
                // The local URI takes the "ChannelScript" segment followed by the default script's
                // UUID, so two groups sharing one default script would map to the same resource.
                String cScriptUri = createLocalResourceUri(uri, "ChannelScript", new String[] { defaultScriptUri.getItemId().getUuidValue() });
                Resource cScriptResource = model.createResource(cScriptUri);
                cScriptResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#ChannelScript"));
                cScriptResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), channelScriptShapeUri);
                addServiceProvider(cScriptResource, uri, oslcService);
                addProjectAreaToResource(uri, cScriptResource, processService);
                if(cScript.getChannel() != null && cScript.getChannel().getHref() != null)
                    cScriptResource.addProperty(channelProp, model.createResource(cScript.getChannel().getHref()));
                cScriptResource.addProperty(defaultScriptProp, model.createResource(defaultScriptHref));

                for (Channelscript.Testscript jaxbScript : cScript.getTestscript())  {
                    if(jaxbScript.getHref() != null)
                        cScriptResource.addProperty(usesScriptProp, model.createResource(jaxbScript.getHref()));
                }
                // Each rendered group is linked from the keyword as a nested resource that carries
                // its own type, shape, service provider and project area.
                keyword.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "associatesChannelScript"), cScriptResource);
            }
        }

        //Add Rich text section
        if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:richTextSection"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:richTextSection")) )
        {
            List<ISection> sections = keywordItem.getSections();
            // A keyword with no sections adds nothing here. Sections whose content is null are
            // skipped inside the loop.
            if(sections != null && !sections.isEmpty()) {
                IOslcServiceUri keywordUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), keywordItem.getItemType(), keywordItem.getItemId());
                String richTextSectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
                for (ISection section : sections)  {
                    String sectionId;

                    if(section.getContent() == null) {
                        continue;
                    }

                    sectionId = section.getId();
                    // A section's URI is formed under the keyword's own resource URI, using the
                    // section id as the local segment.
                    String sectionUri = createLocalResourceUri(keywordUri, sectionId, new String[0]);
                    Resource sectionResource = model.createResource(sectionUri);
                    sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
                    sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                            model.createResource(richTextSectionShapeUri));
                    addServiceProvider(sectionResource, uri, oslcService);
                    addProjectAreaToResource(uri, sectionResource, processService);

                    sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId);
                    IContent content = section.getContent();
                    // The section content is read as a single string and written as the
                    // rqm_qm:content literal.
                    String stringContent = makeContentReader().readAsString(content);
                    sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), stringContent);
                    keyword.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);
                    // The keyword-design section gets a fixed English title and description, and
                    // its stored name and description are not used.
                    if(sectionId.equals("com.ibm.rqm.keyword.editor.section.keywordDesign")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), 
                                "Detailed Description");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
                                "Defines a detailed description of this keyword.");
                        continue;
                    }
                    String sectionName = section.getName();
                    // The name and description are written only when StringUtils.isSet accepts
                    // them.
                    if(com.ibm.rqm.string.StringUtils.isSet(sectionName))
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), 
                                sectionName);
                    String sectionDescription = section.getDescription();
                    if(com.ibm.rqm.string.StringUtils.isSet(sectionDescription))
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
                                sectionDescription);
                }
            }
        }

        if (uri.getStateId() == null) {
            // We didn't have a stateId at construction time. Set the state 
            // explicitly now to the current state.
            uri.setStateId(CommonUtils.resolveStateId(keywordItem, itemService));
        }

        // Elapsed time is logged only when OSLC performance logging is enabled.
        if(PerfLog.isOslcEnabled()) PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.getConceptResource", System.currentTimeMillis() - start);

        return keyword;

    }

    /**
     * Builds the keyword resource shape. Read-only properties, the rich text section shape and the
     * component entry are added only when includeReadOnlyProperties is true, and the component
     * entry also needs isFgcEnabled. The writable properties and the ChannelScript shape are
     * always added.
     */
    @Override
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {

        long start = System.currentTimeMillis();
        ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = (ICategoryRestService)getService(ICategoryRestService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);

        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        Model model = resourceShapeResource.getModel();

        // A failure to register the local namespace prefix is logged as a warning, and the shape
        // is still built without that prefix.
        try {
            String localResourceNSPrefix = getResourceShapeNSPrefix(resourceShapeUri, model);
            String localResourceNS = getResourceShapeNameSpace(resourceShapeUri);
            model.setNsPrefix(localResourceNSPrefix, localResourceNS);
        }catch (TeamRepositoryException e1) {
            getLog().warn(Messages.getClientString("LifecycleManagerCreateLocalNSPrefixFailed"), e1);
        }

        boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);

        // readonly props
        if(includeReadOnlyProperties) {
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",  true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#Keyword", true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", 
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea");

            // The component property is described only when isFgcEnabled is true, which matches
            // when getConceptResource writes it.
            if ((isFgcEnabled))
                createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component", "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/config#Component", false, createComponentResourceShapeUri());

            createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);
            // Rich text sections are described as inline resources whose shape is the local
            // RichTextSection shape created on the next call.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RichTextSection", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection"));

            // richTextSection resource shape
            createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);
        }

        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
        // The category property lists allowed values resolved from the project area's categories
        // for the keyword item type. Building it needs the category, integration, item, OSLC and
        // process services fetched above.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:category", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Category", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category"), null, 
                getCategoryAllowedValues( resourceShapeResource.getModel(), resourceShapeUri , IKeyword.ITEM_TYPE, categoryTypeRestService, categoryRestService, integrationService, itemService,oslcService, processService ));
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:subject", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

        // Channel scripts are described as inline resources, and their shape is built by
        // createChannelScriptResourceShape at the end of this method.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:associatesChannelScript", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#ChannelScript", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "ChannelScript"));

        // The template property is described only as a reference to a resource, with no target
        // type or shape.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");

        //ChannelScript Resource Shape
        createChannelScriptResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);

        // Elapsed time is logged only when OSLC performance logging is enabled.
        if(PerfLog.isOslcEnabled()) PerfLog.log_oslc(getResourceType(), "KeywordLifecycleManager.getResourceShape", System.currentTimeMillis() - start);

        return model;
    }

    /**
     * Delegates the two test-script properties, usesTestScript and defaultTestScript, to the
     * lifecycle manager for versioned execution scripts. Every other name, and a null or empty
     * one, yields null.
     */
    @Override
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
        IOslcLifecycleManager<?> obj = null;
        if (property != null && property.length() > 0) {
            IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);

            if (property.equals("oslc_qm:usesTestScript")
                    || property.equals("rqm_qm:defaultTestScript")) 
            {
                obj = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
            }
        }

        return obj;
    }

    @Override
    protected IOslcService getOslcService() {
        // The same QM OSLC service lookup that the other methods perform inline.
        return (IOslcService) getService (IOslcQmService.class);
    }

    /**
     * Returns a new list on each call, holding a fixed set of 14 properties. Channel scripts,
     * template and rich text sections are not among them.
     */
    public IOslcPropertyList getPartialPropertyList() {
        OslcPropertyList oslcPropertyList =  new OslcPropertyList();
        IOslcProperty[] plist = new IOslcProperty[] {new OslcProperty("dcterms:contributor"), 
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
                new OslcProperty("acp:accessControl"),
        };
        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }

    public String[] getPropertiesForOslcRenderer() {
        // Only identifier and modified are offered to the renderer.
        return new String[] {"dcterms:identifier", "dcterms:modified"};
    }

    /**
     * Adds the ChannelScript shape to model. It is marked hidden, and it describes the rdf:type,
     * instanceShape and serviceProvider of a channel script together with its channel,
     * defaultTestScript and usesTestScript links. The includeMultiLanguage flag is passed through
     * unchanged to the shape resource and to every property.
     */
    private void createChannelScriptResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {

        String channelScriptShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ChannelScript");
        Resource resourceShapeResource = createLocalResourceShapeResource(channelScriptShapeUri, model, "http://galbenia.net/ns/qm/rqm#ChannelScript", includeMultiLanguage);
        // oslc:hidden is set to true on this shape.
        resourceShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(resourceShapeResource, resourceShapeUri, oslcService);

        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",  true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#ChannelScript", false);
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");

        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "rqm_qm:channel", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  null, true, null, "ChannelScript");
        // Both script properties point at the versioned execution script shape of the same project
        // area. Those are the items whose ids update and toJsonArray take from the links.
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "rqm_qm:defaultTestScript", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "ChannelScript");
        createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "oslc_qm:usesTestScript", "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "ChannelScript");
    }

    /**
     * Decides which incoming predicates create accepts. The dcterms properties title, description,
     * subject and contributor are allowed, and creator only when isCreate is true. In the rqm_qm
     * namespace, category, associatesChannelScript, richTextSection and template are allowed; so
     * is projectArea in the process namespace, along with any RDF-namespace predicate. Everything
     * else returns false; for example dcterms:modified is refused and only logged by create.
     */
    private boolean isValidProperty(Property p, boolean isCreate) {

        boolean validProperty = false;
        String namespace = p.getNameSpace();
        String name = p.getLocalName();

        if ("http://purl.org/dc/terms/".equals(namespace)) {
            if ( "title".equals(name)) {
                validProperty = true;
            } else if ("description".equals(name)){
                validProperty = true;
            } else if ("subject".equals(name)) {
                validProperty = true;
            } else if ("contributor".equals(name)){
                validProperty = true;
            } else if ("creator".equals(name)){
                if(isCreate) {
                    validProperty = true;
                }
            }

        } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)){
            //Consider complex properties as valid in create
            if ("category".equals(name)){
                validProperty = true;
            } else if ("associatesChannelScript".equals(name)){
                validProperty = true;
            } else if ("richTextSection".equals(name)){
                validProperty = true;
            } else if ("template".equals(name)){
                validProperty = true;
            }

        } else if ("http://galbenia.net/ns/process#".equals(namespace)){
            if ("projectArea".equals(name)){
                validProperty = true;
            } 

        } else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)){
            // Every predicate in the RDF namespace, such as rdf:type, is accepted without checking
            // its local name.
            validProperty = true;

        }

        return validProperty;

    }

    /**
     * Turns channel-script resources into the JSON array the keyword service expects. For each
     * channel script it resolves at most one channel and the item ids of its test scripts and its
     * optional default script. It then emits one object per distinct test script, followed by the
     * default. In create mode (isCreated true), a test script given as an inline resource is
     * created through the script lifecycle manager. Otherwise such a script throws
     * OslcInvalidXMLException.
     */
    private JSONArray toJsonArray(List<Resource> cScriptResources, IOslcServiceUri uri,Model model, boolean isCreated, IIntegrationService integrationService, IOslcService oslcService ) throws TeamRepositoryException{

        JSONArray jsonScriptArray = new JSONArray();
        // Looked up once for the whole list, and used only when an inline script has to be
        // created.
        IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
        for (Resource cScriptResource : cScriptResources) {
            String channelItemId = null;
            Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
            List<Statement> channelStmts = model.listStatements(cScriptResource, p, (RDFNode) null).toList();
            if(channelStmts.size() > 0) {
                // Two or more channel statements are rejected, which is the same rule update
                // applies.
                if(channelStmts.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: channel in ChannelScript");
                }
                Statement channelStmt = channelStmts.get(0);
                RDFNode channelNode = channelStmt.getObject();
                if(!channelNode.isURIResource()) {
                    throw new OslcInvalidXMLException("Channel not specified as integration URI");
                }
                String channelUriStr = channelStmt.getResource().getURI();
                try {
                    // The href is resolved to an integration URI, and the integration "channel"
                    // GET handler turns it into a handle. A null handle leaves channelItemId null.
                    IIntegrationServiceURI channelUri = integrationService.resolveHref(new URI(channelUriStr));
                    IURIHandler<?> channelGetHandler = integrationService.getHandler("channel", "GET");
                    ChannelHandle channelH = (ChannelHandle) channelGetHandler.getItem(channelUri);
                    if(channelH != null) channelItemId = channelH.getItemId().getUuidValue();
                } catch(URISyntaxException e) {
                    throw new OslcInvalidXMLException("Channel not specified as integration URI");
                }
            }

            p = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
            List<Statement> scriptStmts = model.listStatements(cScriptResource, p, (RDFNode) null).toList();
            Set<String> scriptItemIds = new HashSet<>(scriptStmts.size());
            for(Statement scriptStmt : scriptStmts) {
                RDFNode scriptObject = scriptStmt.getObject();
                IOslcServiceUri scriptUri;
                if(scriptObject.isURIResource()){
                    String scriptUriStr = scriptStmt.getResource().getURI();
                    scriptUri = oslcService.createUri(scriptUriStr);
                    if(scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException(
                                (new StringBuilder("invalid TestScript link ")).append(scriptUri).toString());
                    }
                }
                else{
                    if (!isCreated) {
                        throw new OslcInvalidXMLException(
                                "TestScript not specified as valid URI in usesTestScript");
                    } else {
                        // inline script: create it first
                        IOslcServiceUri scriptFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE);
                        // The inline script is created right away, before the keyword itself is
                        // posted, so that its new item id can be placed in the association.
                        scriptUri = testScriptLifecycleManager.create(scriptFactoryUri, scriptObject.asResource());
                    }
                }
                // Both branches leave scriptUri set. The set keeps one entry for a script that is
                // linked twice.
                scriptItemIds.add(scriptUri.getItemId().getUuidValue());
            }

            String defaultScriptItemId = null;
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "defaultTestScript");
            List<Statement> defaultScriptStmts = model.listStatements(cScriptResource, p, (RDFNode) null).toList();
            if (defaultScriptStmts.size() > 0) {
                // At most one default script is accepted per channel script.
                if (defaultScriptStmts.size() > 1) {
                    throw new OslcInvalidXMLException(
                            "Only one instance of property allowed: defaultTestScript in ChannelScript");
                }
                Statement defaultScriptStmt = defaultScriptStmts.get(0);
                RDFNode defaultScriptObject = defaultScriptStmt.getObject();
                IOslcServiceUri defaultScriptUri;
                if (defaultScriptObject.isURIResource()) {
                    String defaultScriptUriStr = defaultScriptStmt.getResource().getURI();
                    defaultScriptUri = oslcService.createUri(defaultScriptUriStr);
                    if (defaultScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException(
                                (new StringBuilder("invalid TestScript link ")).append(defaultScriptUri).toString());
                    }
                }else {
                    if (!isCreated) {
                        throw new OslcInvalidXMLException(
                                "TestScript not specified as valid URI in defaultTestScript");
                    } else {
                        IOslcServiceUri scriptFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE);
                        // An inline default script is created in the same way as an inline test
                        // script.
                        defaultScriptUri = testScriptLifecycleManager.create(scriptFactoryUri, defaultScriptObject.asResource());
                    }
                }
                defaultScriptItemId = defaultScriptUri.getItemId().getUuidValue();
            }

            // The objects follow HashSet order, and the default comes last. A script that is both
            // listed and set as the default yields two objects, one with isDefault false and one
            // with isDefault true.
            for( String scriptItemId : scriptItemIds){
                jsonScriptArray.add(toJsonObject(scriptItemId, channelItemId, false));
            }

            if(defaultScriptItemId != null){
                jsonScriptArray.add(toJsonObject(defaultScriptItemId, channelItemId, true));
            }
        }

        return jsonScriptArray;
    }

    /**
     * Fills the two caller-owned lists with "scriptId,channelId" strings for the keyword's live
     * associations. Default associations go to existingDefaultScriptList and the others to
     * existingTestScriptList. Archived associations and those without a script are skipped, and a
     * missing channel gives a pair such as "S1,null".
     */
    private void setExistingAssociationScripts( List<IKeywordChannelScriptAssociationHandle> kcsahList, ArrayList<String> existingTestScriptList, 
            ArrayList<String> existingDefaultScriptList,  IRepositoryItemService repositoryItemService) throws TeamRepositoryException{

        // Both ids are declared outside the loop, but each iteration that records a pair assigns
        // both before using them, so no stale value is carried over.
        String scriptId = null;
        String channelId = null;
        for(IKeywordChannelScriptAssociationHandle handle : kcsahList){
            // Each association is fetched with the COMPLETE profile, so its archived flag, script
            // and channel can be read.
            IKeywordChannelScriptAssociation association = (IKeywordChannelScriptAssociation) repositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
            if( !association.isArchived() ){
                if(association.getVScript() != null){
                    scriptId = association.getVScript().getItemId().getUuidValue();
                    channelId = association.getChannel() != null ? association.getChannel().getItemId().getUuidValue() : null;
                    if( association.isDefaultScript() ){
                        existingDefaultScriptList.add( new StringBuilder(String.valueOf(scriptId)).append(",").append(channelId).toString() );    
                    }
                    else{
                        existingTestScriptList.add( new StringBuilder(String.valueOf(scriptId)).append(",").append(channelId).toString() );
                    }
                }
            }
        }
    }

    /**
     * Builds one association entry with the keys vScriptItemId, channelItemId and isDefault. These
     * keys are shared by the added, removed and updated arrays, and channelId may be null when no
     * channel applies.
     */
    private JSONObject toJsonObject( String scriptId, String channelId, boolean isDefault){

        JSONObject jsonScript = new JSONObject();
        jsonScript.put("vScriptItemId",  scriptId);
        jsonScript.put("channelItemId", channelId);
        jsonScript.put("isDefault", isDefault);
        return jsonScript;
    }
}
