package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.service.integration.jaxb.util.TestscriptStepUtils;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.AbstractVersionResourceLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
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
import com.ibm.rqm.oslc.service.proxy.IRequirementServiceProviderProxyRestService;
import com.ibm.rqm.oslc.service.proxy.RequirementServiceProviderProxyRestService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.query.BaseExecutionElement2QueryModel;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Lifecycle manager for the TestScriptStep resource type. Every entry point that takes a URI
 * resolves the step through getTestScriptStep, so a missing or archived step fails the same way
 * everywhere.
 */
public class TestScriptStepLifecycleManager extends AbstractVersionResourceLifecycleManager {

    /**
     * Test script step resources can't be created directly.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException, TeamRepositoryException {
        // Every create request fails here, which matches isCreationSupport returning false.
        throw new OslcLifecycleOperationException("operation is not supported"); //$NON-NLS-1$
    }

    /**
     * Builds the step's concept resource in the caller's model and returns it. includeReifications
     * controls whether validatesRequirement triples carry reified link labels, and the same flag
     * is passed on to nested keyword and test script reads. The method throws
     * ItemNotFoundException when the step has no versioned script, or when that script is missing
     * or archived. As a side effect it sets the step's current state id on the URI.
     */
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException {

        // Start time in milliseconds, used only for the performance log entry at the end.
        long start = System.currentTimeMillis();

        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        final IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);

        // Fetches the current step, or the exact state named by the URI's state id. A missing or
        // archived step throws before any triple is written.
        IExecutionElement2 step = getTestScriptStep(uri);

        // A null or empty property list or select list means "emit everything". Otherwise each
        // block below is entered only when both lists allow its property.
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();

        IVersionedExecutionScriptHandle vscriptHandle = step.getVExecutionScript();
        IVersionedExecutionScript vscript = null;
        IManualExecutionScript script = null;
        // A step with no versioned script cannot be placed in a script, so it is reported as not
        // found and logged at info level instead of yielding a partial resource.
        if (vscriptHandle == null) {
            String msg = Messages.getClientString("LifecycleManagerVScriptNull", new Object[] { step.getItemId() }); //$NON-NLS-1$
            getLog().info(msg);
            throw new ItemNotFoundException(msg);
        }

        // ItemNotFoundException is swallowed on purpose. A missing script then leaves vscript null
        // and takes the same error path as an archived one.
        try {
            vscript = (IVersionedExecutionScript) rSvc.fetchItem(vscriptHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException ie) {
            // handled in next if check
        }

        // Both the missing case and the archived case end in ItemNotFoundException, with a message
        // that names the versioned script's item id.
        if (vscript == null || vscript.isArchived()) {
            String msg = Messages.getClientString("LifecycleManagerVScriptNotFound", new Object[] { vscriptHandle.getItemId() }); //$NON-NLS-1$
            getLog().info(msg);
            throw new ItemNotFoundException(msg);
        }

        // The subject URI is the concept resource URI, and its rdf:type comes from
        // getResourceType.
        Resource testscriptstep = model.createResource(uri.getConceptResourceURI());
        Resource root = model.createResource(getResourceType());
        testscriptstep.addProperty(RDF.type, root);

        // dcterms:title
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:title"))) { //$NON-NLS-1$
            // This block is reached only when neither list excludes dcterms:title. For example, a
            // select that names only dcterms:identifier skips it. The summary goes through
            // CommonUtils.unescape before it becomes the literal.
            Property property = model.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
            String title = CommonUtils.unescape(step.getSummary());
            testscriptstep.addLiteral(property, title);
        }

        // dcterms:modified
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:modified"))) { //$NON-NLS-1$
            // The modified triple is written only when the step has a modified date. The Date is
            // converted to a Calendar so that the literal is typed as a date-time and not stored
            // as a plain string.
            Date modifiedDate = step.modified();
            if (modifiedDate != null) {
                Property property = model.createProperty("http://purl.org/dc/terms/", "modified"); //$NON-NLS-1$ //$NON-NLS-2$
                Calendar calendar = TimeUtils.resolveCalendar(modifiedDate);
                testscriptstep.addLiteral(property, calendar);
            }
        }

        // dcterms:identifier
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier"); //$NON-NLS-1$ //$NON-NLS-2$
            // The identifier is the concept resource URI itself, written as a string literal and
            // not as a resource.
            testscriptstep.addLiteral(property, uri.getConceptResourceURI());
        }

        // oslc_qm:validatesRequirement [ 0..* ]
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirement")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("oslc_qm:validatesRequirement"))) { //$NON-NLS-1$
            // Links of two link types are gathered: the OSLC validatesRequirement type and the
            // CALM requirement test-step type. Both are rendered under the same
            // oslc_qm:validatesRequirement property.
            ILinkServiceLibrary linkSvcLib = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
            // The addAll call on the next line adds to this list, so the returned list has to be
            // modifiable.
            List<ILink> existingLinks = Util.findLinksFrom("com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement", step, linkSvcLib); //$NON-NLS-1$
            existingLinks.addAll(Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", step, linkSvcLib)); //$NON-NLS-1$

            // remove duplicates
            Map<String, IReference> targetUris = new HashMap<String, IReference>();
            // Each link is reduced to a target URI string. Item references are resolved and
            // fetched as requirements so their CALM link can be used, and URI references are used
            // as they are. The first link seen for a target is kept. For example, if both link
            // types point at the same requirement, only one triple is emitted, labelled with the
            // first link's comment.
            for (ILink link : existingLinks) {
                IReference ref = link.getTargetRef();

                String targetUri = "";//$NON-NLS-1$
                if (!ref.isURIReference()) {
                    IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();
                    // This fetch runs once per item-reference link, so the cost grows with the
                    // number of non-URI links.
                    ICalmRequirement calmReq = (ICalmRequirement) rSvc.fetchItem(requirementHandle, null);
                    targetUri = calmReq.getCalmLink();
                } else {
                    targetUri = ref.createURI().toString();
                }
                if (targetUris.get(targetUri) == null) {
                    targetUris.put(targetUri, ref);
                }
            }

            // HashMap iteration gives no fixed order, so the triples come out in arbitrary order.
            // This does not affect the RDF meaning.
            for (String targetUri : targetUris.keySet()) {
                IReference ref = targetUris.get(targetUri);
                Resource requirementResource = model.createResource(targetUri);
                Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement"); //$NON-NLS-1$ //$NON-NLS-2$
                Statement linkStatement = model.createStatement(testscriptstep, property, requirementResource);
                model.add(linkStatement);
                // When reifications are requested, the stored link comment is attached to the
                // triple as its label through addLinkLabel.
                if (includeReifications) {
                    addLinkLabel(linkStatement, ref.getComment(), model);
                }
            }
        }

        // The service provider is added under the same property-list and select-list gating as the
        // other properties.
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider"))) { //$NON-NLS-1$
            addServiceProvider(testscriptstep, uri, oslcService);
        }

        // oslc:instanceShape
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape"))) { //$NON-NLS-1$
            // The instance shape URI is obtained from the OSLC service for this request URI and
            // written as a resource reference.
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape"); //$NON-NLS-1$ //$NON-NLS-2$
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            testscriptstep.addProperty(property, instanceShapeResource);
        }

        // dcterms:relation [ 0..* ]
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:relation"))) { //$NON-NLS-1$

            // The reportable URL is converted to a string and parsed back through URI.create. A
            // malformed URL therefore throws IllegalArgumentException before the relation triple
            // is added.
            String targetUriStr = this.createReportableResourceUrl(uri, step).toString();
            URI targetUri = URI.create(targetUriStr);

            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation"); //$NON-NLS-1$ //$NON-NLS-2$
            Statement linkStatement = model.createStatement(testscriptstep, property, reportableResource);
            model.add(linkStatement);
        }

        // acp:accessControl
        addAccessControl(testscriptstep, uri, oslcService);

        // rqm_qm:comment
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:comment")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:comment"))) { //$NON-NLS-1$
            // The comment is written only when it is non-null and non-empty, so an empty comment
            // produces no triple at all.
            String stepComment = step.getComment();
            if (stepComment != null && !stepComment.isEmpty()) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"); //$NON-NLS-1$ //$NON-NLS-2$
                testscriptstep.addLiteral(property, stepComment);
            }
        }
        // dcterms:description
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:description"))) { //$NON-NLS-1$
            // The description is read from the step's stored content through the content reader. A
            // null or empty result writes nothing.
            String description = makeContentReader().readAsString(step.getContent());
            if (description != null && !description.isEmpty()) {
                Property property = model.createProperty("http://purl.org/dc/terms/", "description"); //$NON-NLS-1$ //$NON-NLS-2$
                testscriptstep.addLiteral(property, description);
            }
        }

        // rqm_qm:expectedResult
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:expectedResult")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:expectedResult"))) { //$NON-NLS-1$
            // The expected result is read the same way as the description, from separate stored
            // content, and is likewise omitted when empty.
            String expectedResult = makeContentReader().readAsString(step.getExpectedResult());
            if (expectedResult != null && !expectedResult.isEmpty()) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedResult"); //$NON-NLS-1$ //$NON-NLS-2$
                testscriptstep.addLiteral(property, expectedResult);
            }
        }

        // Custom attributes are added here without checking the property list or the select list.
        addCustomAttributeToResource(step, uri, testscriptstep, rSvc);

        // rqm_qm:linkedKeyword
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:linkedKeyword")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:linkedKeyword"))) { //$NON-NLS-1$
            // A step with no keyword produces no linkedKeyword triple, rather than an empty
            // reference.
            IItemHandle keywordHandle = step.getKeyword();

            // Don't create empty top level link
            if (keywordHandle != null) {

                // Nested lists are taken from the linkedKeyword entries of the property list and
                // of the select list. Either list may lack the entry, which leaves its nested list
                // null.
                IOslcProperty keywordPropList = propertyList == null ? null : propertyList.getProperty("rqm_qm:linkedKeyword"); //$NON-NLS-1$
                IOslcPropertyList nestedProperties = keywordPropList == null ? null : keywordPropList.getNestedProperties();

                IOslcPropertyList nestedSelects = null;
                IOslcProperty keywordSelect = select == null ? null : select.getProperty("rqm_qm:linkedKeyword"); //$NON-NLS-1$
                if (keywordSelect != null) {
                    nestedSelects = keywordSelect.getNestedProperties();
                }

                // The keyword is fetched completely so that its item id can be used to build its
                // resource URI under the request's project area.
                IKeyword keyword = (IKeyword) rSvc.fetchItem(keywordHandle, IRepositoryItemService.COMPLETE);

                IOslcServiceUri keywordUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IKeyword.ITEM_TYPE, keyword.getItemId());

                Resource keywordResource;
                // With no nested lists the keyword is emitted only as a URI reference. With either
                // list present, the keyword lifecycle manager reads it, restricted to those nested
                // lists.
                if (nestedProperties == null && nestedSelects == null) {
                    // reference
                    keywordResource = model.createResource(keywordUri.toString());
                }
                else {
                    // Narrows the nested read to the requested keyword properties, so the inline
                    // description contains only those properties.
                    keywordUri.setPropertyList(nestedProperties);
                    keywordUri.setSelect(nestedSelects);
                    IOslcLifecycleManager keywordLifecycleManager = oslcService.getLifecycleManager(IKeyword.ITEM_TYPE);
                    // The nested read returns a resource in its own model. All of that model's
                    // statements are copied into this one so they appear in the response.
                    keywordResource = (Resource) keywordLifecycleManager.read(keywordUri, includeReifications);
                    model.add(keywordResource.getModel());
                }

                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "linkedKeyword"); //$NON-NLS-1$ //$NON-NLS-2$
                testscriptstep.addProperty(property, keywordResource);
            }
        }

        // process:projectArea
        addProjectAreaToResource(uri, testscriptstep, processService);

        // rqm_qm:includedInTestScript [ 1 ]
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:includedInTestScript")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:includedInTestScript")) //$NON-NLS-1$
                && vscriptHandle != null) {

            // This follows the same nested-expansion pattern as linkedKeyword, driven by the
            // includedInTestScript entries of the two lists.
            IOslcProperty scriptPropList = propertyList == null ? null : propertyList.getProperty("rqm_qm:includedInTestScript"); //$NON-NLS-1$
            IOslcPropertyList nestedProperties = scriptPropList == null ? null : scriptPropList.getNestedProperties();

            IOslcPropertyList nestedSelects = null;
            IOslcProperty scriptSelect = select == null ? null : select.getProperty("rqm_qm:includedInTestScript"); //$NON-NLS-1$
            if (scriptSelect != null) {
                nestedSelects = scriptSelect.getNestedProperties();
            }

            // The manual script is fetched here and kept in the script variable, so the index
            // block below does not fetch it a second time.
            IManualExecutionScriptHandle scriptHandle = (IManualExecutionScriptHandle) vscript.getExecutionScript();
            script = (IManualExecutionScript) rSvc.fetchItem(scriptHandle, IRepositoryItemService.COMPLETE);

            // The reference points at the versioned script, not at the manual script fetched just
            // above.
            IOslcServiceUri vscriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE, vscript.getItemId());

            Resource vscriptResource;
            // With no nested lists only the versioned script's URI is written. Otherwise the
            // versioned script lifecycle manager reads it inline and its model is merged into this
            // one.
            if (nestedProperties == null && nestedSelects == null) {
                vscriptResource = model.createResource(vscriptUri.toString());
            }
            else {
                vscriptUri.setPropertyList(nestedProperties);
                vscriptUri.setSelect(nestedSelects);
                IOslcLifecycleManager testscriptLifecycleManager = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
                vscriptResource = (Resource) testscriptLifecycleManager.read(vscriptUri, includeReifications);
                model.add(vscriptResource.getModel());
            }

            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "includedInTestScript"); //$NON-NLS-1$ //$NON-NLS-2$
            testscriptstep.addProperty(property, vscriptResource);
        }

        // rqm_qm:scriptStepType [ 1 ]
        // 5 possible types: com.ibm.rqm.execution.common.elementtype.keyword
        // com.ibm.rqm.execution.common.elementtype.reporting
        // com.ibm.rqm.execution.common.elementtype.execution
        // com.ibm.rqm.execution.common.elementtype.information
        // com.ibm.rqm.execution.common.elementtype.variable
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:scriptStepType")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:scriptStepType"))) { //$NON-NLS-1$

            // The element type string is appended to the rqm_qm namespace to form a resource URI.
            // For example, the execution element type becomes that namespace followed by its full
            // dotted name. A null or empty type writes nothing.
            String type = step.getElementType();

            if (type != null && !type.isEmpty()) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepType"); //$NON-NLS-1$ //$NON-NLS-2$
                testscriptstep.addProperty(property, model.createResource("http://galbenia.net/ns/qm/rqm#" + type)); //$NON-NLS-1$
            }
        }

        // rqm_qm:index [ 1 ]
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:index")) //$NON-NLS-1$
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:index"))) { //$NON-NLS-1$
            // The manual script is fetched here only if the includedInTestScript block did not
            // already fetch it.
            if (script == null) {
                IManualExecutionScriptHandle scriptHandle = (IManualExecutionScriptHandle) vscript.getExecutionScript();
                script = (IManualExecutionScript) rSvc.fetchItem(scriptHandle, IRepositoryItemService.COMPLETE);
            }
            if (script != null) {
                // The index is the step's 1-based position in the script's lookup, or -1 if the
                // step is not listed there. model.addLiteral with an int writes a typed integer
                // literal.
                int stepIndex = getStepIndex(step, script);
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "index"); //$NON-NLS-1$ //$NON-NLS-2$
                model.addLiteral(testscriptstep, property, stepIndex);
            }
        }

        // rqm_qm:attachment
        addAttachmentToResource(step.getAttachments(), uri, testscriptstep, integrationService, rSvc);

        // acc:accessContext
        addProjectAccessContextToResource(uri, testscriptstep, processService);

        // current stateId for the etag
        uri.setStateId(CommonUtils.resolveStateId(step, rSvc));

        // The elapsed time is logged only when OSLC performance logging is enabled.
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestScriptStepLifecycleManager.getConceptResource", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        // Returns the step resource. Its model also holds any nested keyword and test script
        // triples that were merged in above.
        return testscriptstep;
    }

    /*
     * Update test script step attributes
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource testscriptstep) throws OslcLifecycleOperationException, TeamRepositoryException {
        // Applies a posted RDF description to the step. The posted model is compared with a fresh
        // read to isolate changed statements, and changed title, description, expected result,
        // comment, keyword, attachments and custom attributes are collected. These go through
        // updateExecutionElement. Requirement links are then reconciled against the whole posted
        // model, the step is saved, and the new state id is placed on the URI for the etag.
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IExecutionElement2Service elementSvc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);

        // This list is later used with isEmpty and hasProperty without any null check, so callers
        // must supply a non-null list. An empty list means every supported property may be
        // updated.
        IOslcPropertyList propertyList = uri.getPropertyList();
        Model model = testscriptstep.getModel();

        // Start time in milliseconds, used for the performance log entry at the end.
        long start = System.currentTimeMillis();

        // validate the property list specified
        this.validatePropertyList(uri, propertyList, model);

        // log any read-only attributes
        String[] readOnlyProperties = new String[] {
                "dcterms:identifier", //$NON-NLS-1$
                "dcterms:modified", //$NON-NLS-1$
                "rdf:type", //$NON-NLS-1$
                "acp:accessControl", //$NON-NLS-1$
                "acc:accessContext", //$NON-NLS-1$
                "oslc:instanceShape", //$NON-NLS-1$
                "oslc:serviceProvider", //$NON-NLS-1$
                "process:projectArea", //$NON-NLS-1$
                "rqm_qm:includedInTestScript", "rqm_qm:index", "rqm_qm:scriptStepType" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Read-only properties named in the list are only logged, not rejected. The loop below
        // never applies them, because it only reacts to title, description, expectedResult and
        // comment.
        for (int i = 0; i < readOnlyProperties.length; i++) {
            if (propertyList.hasProperty(readOnlyProperties[i])) {
                getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { readOnlyProperties[i] })); //$NON-NLS-1$
            }
        }
        // When the URI has a state id, this fetches that exact state. The etag check below then
        // compares it with the fetched state's own id.
        IExecutionElement2 step = getTestScriptStep(uri);

        // etag support
        if (uri.getStateId() != null && !uri.getStateId().equals(step.getStateId())) {
            // If the client's etag does not match the step's state id, the step changed since the
            // client read it. The update is refused before anything is modified.
            throw new StaleDataException();
        }

        // get a working copy of fetched test step
        step = (IExecutionElement2) step.getWorkingCopy();

        // get a copy of current test step resource
        Resource currentTestScriptStep = read(uri, true);
        // The difference keeps only posted statements that are not already in the stored version.
        // For example, an unchanged title drops out, so title stays null and setSummary is
        // skipped. Statements present only in the stored version do not appear here at all.
        Model diffModel = model.difference(currentTestScriptStep.getModel());

        // Default namespace prefixes are applied first. Prefixes from the posted model then only
        // fill the gaps that remain.
        RdfUtils.setDefaultNSValues(diffModel);

        // The difference above can lose namespace declarations,
        // so add namespace entries for any missing prefixes
        for (String prefix : model.getNsPrefixMap().keySet()) {
            // Prefixes already present in the difference model are left alone. Only missing ones
            // are copied from the posted model.
            if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }
        }

        // Only statements whose subject is the posted step resource are considered. Nested
        // resources in the posted model are ignored by this loop.
        StmtIterator stmtIter = diffModel.listStatements(testscriptstep, null, (RDFNode) null);

        // The keys of the custom attribute properties present in the difference model. They are
        // used both to filter statements in the loop and to choose which custom attributes to
        // send.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

        String title = null;
        String description = null;
        String expectedResult = null;
        String comment = null;
        // Walks the changed statements and keeps the latest value for each supported literal. If a
        // property appears twice, the later statement overwrites the earlier one.
        for (; stmtIter.hasNext();) {

            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();

            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // Statements that checkProperty does not accept are skipped entirely.
            if (!checkProperty(diffModel, property, customAttrPropsSet)) {
                continue;
            }

            // Dispatch is by namespace and local name. Each assignment also requires the property
            // list to be empty or to name that property. For example, a list naming only
            // dcterms:title ignores a changed description.
            if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$

                if ("title".equals(name) //$NON-NLS-1$
                        && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) //$NON-NLS-1$
                    title = stmt.getString();
                else if ("description".equals(name) //$NON-NLS-1$
                        && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) //$NON-NLS-1$
                    description = stmt.getString();
            }
            else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) { //$NON-NLS-1$

                // Both checks under the rqm_qm namespace test different local names, so at most
                // one of the two assignments applies to any statement.
                if ("expectedResult".equals(name) //$NON-NLS-1$
                        && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:expectedResult"))) //$NON-NLS-1$
                    expectedResult = stmt.getString();
                if ("comment".equals(name) //$NON-NLS-1$
                        && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:comment"))) //$NON-NLS-1$
                    comment = stmt.getString();
            }
        }

        // This value ends up in one of three states before being passed to updateExecutionElement.
        // It stays null when the keyword is untouched, becomes an empty string when the keyword is
        // being unlinked, and holds the keyword's UUID string when a keyword is set.
        String keywordItemId = null;
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:linkedKeyword")) { //$NON-NLS-1$
            Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "linkedKeyword"); //$NON-NLS-1$ //$NON-NLS-2$
            // The lookup uses the difference model. An unchanged keyword link therefore finds
            // nothing here and falls to the unlink check, and because both the stored and the
            // posted resources still carry it, the value stays null.
            List<Statement> keywordStatements = diffModel.listStatements(testscriptstep, p, (RDFNode) null).toList();
            // make sure not more then one keyword
            if (keywordStatements.size() > 0) {
                if (keywordStatements.size() > 1) {
                    // More than one new keyword statement is rejected as invalid input before
                    // anything is saved.
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:linkedKeyword"); //$NON-NLS-1$
                }

                Statement stmt = keywordStatements.get(0);
                RDFNode keywordObject = stmt.getObject();
                IOslcServiceUri keywordUri;
                // A URI object must parse as a RESOURCE request URI. Any other node is treated as
                // an inline keyword description and created through the keyword factory URI of the
                // request's project area.
                if (keywordObject.isURIResource()) {
                    String keywordUriStr = stmt.getResource().getURI();
                    keywordUri = oslcService.createUri(keywordUriStr);
                    if (keywordUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid Keyword link " + keywordUri); //$NON-NLS-1$
                    }
                }
                else {
                    IOslcLifecycleManager keywordLifecycleManager = oslcService.getLifecycleManager(IKeyword.ITEM_TYPE);
                    IOslcServiceUri keywordFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IKeyword.ITEM_TYPE);
                    keywordUri = keywordLifecycleManager.create(keywordFactoryUri, keywordObject.asResource());
                }

                // The keyword's UUID string is taken from the item id of the resolved or newly
                // created keyword URI.
                keywordItemId = keywordUri.getItemId().getUuidValue();
            }
            else {
                // If the current model contains the keyword property, but the new model does not contain it, you are trying to
                // unlink.
                if (currentTestScriptStep.hasProperty(p) && !testscriptstep.hasProperty(p))
                    keywordItemId = ""; //$NON-NLS-1$
            }
        }

        // attachments are only appended; existing ones are kept
        UUID[] attachments = null;
        // The attachment details are computed against an empty list of current attachments, and
        // only the additions are used.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) { //$NON-NLS-1$
            List<? extends IItemHandle> emptyList = Collections.emptyList();
            AddRemoveDetails details = this.getIntegrationResourceAddRemoveDetails(emptyList, testscriptstep, "http://galbenia.net/ns/qm/rqm#", //$NON-NLS-1$
                    "attachment", true, integrationSvc); //$NON-NLS-1$

            // only attachment additions are handled
            if (details.addUUIDs.length > 0) {

                // we need to specify UUIDs in this API and not Strings
                List<UUID> uuidArray = new ArrayList<UUID>(details.addUUIDs.length);
                // Each attachment id string is parsed into a UUID. A malformed id aborts the whole
                // update with OslcInvalidXMLException while the changes still sit only on the
                // working copy.
                for (String uuid : details.addUUIDs) {
                    try {
                        uuidArray.add(UUID.valueOf(uuid));
                    }
                    catch (IllegalArgumentException e) {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                // attachments stays null when there were no additions.
                attachments = uuidArray.toArray(new UUID[uuidArray.size()]);
            }
        }

        // The title is set on the working copy only when the difference model carried a new title.
        if (title != null) {
            step.setSummary(title);
        }

        String customAttributeJSON = null;
        Set<String> modifiedAttributes = null;
        // With a non-empty property list, only the custom attributes that the list names are sent.
        // For example, if the difference model holds attributes A and B and the list names only A,
        // then only A is sent. An empty list sends every custom attribute found in the difference
        // model.
        if (!propertyList.isEmpty()) {
            modifiedAttributes = new HashSet<String>();
            for (String attributeKey : customAttrPropsSet) {
                if (propertyList.hasProperty(attributeKey)) {
                    modifiedAttributes.add(attributeKey);
                }
            }
        }
        else {
            modifiedAttributes = customAttrPropsSet;
        }

        // When no custom attribute qualifies, the JSON stays null.
        if (!modifiedAttributes.isEmpty()) {
            customAttributeJSON = getCustomAttributeJSON(uri, diffModel, testscriptstep, ItemScope.MANUAL_STEP_LITERAL, attrRestSvc, modifiedAttributes);
        }

        // update the primary test script step resources
        step = elementSvc.updateExecutionElement(step.getVExecutionScript(), step, description, expectedResult, comment, null, keywordItemId, attachments,
                customAttributeJSON);

        // Link reconciliation reads the full posted model, not the difference model. Any stored
        // requirement link that the client omits is therefore deleted.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirement")) { //$NON-NLS-1$

            // Specify this link property
            Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement"); //$NON-NLS-1$ //$NON-NLS-2$

            // reconcile validates requirement links
            LinksChangedListener linksChangedListener = new LinksChangedListener();

            // make any link deletions or additions as needed, and update last req link cleared if necessary.
            reconcileStepLinks("com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement", step, testscriptstep, property, uri, false, //$NON-NLS-1$
                    linksChangedListener);

            // The listener records whether reconciliation created or deleted at least one link.
            // The cleared timestamp is touched only in that case.
            if (linksChangedListener.isLinksChanged()) {
                // if the step has no validates requirement links left, record when they were cleared;
                // otherwise reset that timestamp
                StmtIterator iter = model.listStatements(testscriptstep, property, (RDFNode) null);
                // The check uses the posted model. For example, if a step had one requirement link
                // and the client posts none, the link is deleted, the listener fires, no statement
                // remains, and the timestamp is set to now. If any link remains, the timestamp is
                // reset to null.
                if (!iter.hasNext()) {
                    step.setLastReqLinkCleared(new Timestamp(System.currentTimeMillis()));
                }
                else {
                    step.setLastReqLinkCleared((Timestamp) null);
                }
            }
        }

        // go ahead and save the modifications
        step = elementSvc.saveAndUpdateLookup(step, /* dontClearEPKeywordsFromCache== */false);

        // current stateId for the etag
        uri.setStateId(CommonUtils.resolveStateId(step, rSvc));

        // The elapsed time is logged only when OSLC performance logging is enabled.
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestScriptStepLifecycleManager.update", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        // Returns the posted resource as it was received, not a re-read of the saved step. Only
        // the URI's state id reflects the saved version.
        return testscriptstep;
    }

    /**
     * Test script step resources can't be deleted directly.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        // Every delete request fails here.
        throw new OslcLifecycleOperationException("operation is not supported"); //$NON-NLS-1$
    }

    /**
     * Obtain the current etag for the specified test script step
     */
    public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {

        // Only single-resource URIs have a state id, so factory, query or shape URIs are rejected.
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
        }

        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IExecutionElement2 step = getTestScriptStep(uri);

        // This uses the same resolution as the state id set at the end of getConceptResource and
        // update, so a client can compare it with an earlier etag.
        UUID stateId = CommonUtils.resolveStateId(step, repositoryItemService);

        return stateId;
    }

    /**
     * Obtain a list of properties that represent a minimal list for this resource type. This list is intended to be used by a client to obtain a list of
     * resources. If the client wants to obtain additional properties of an individual resource, they must then perform a GET of that specific resource.
     * 
     * @return propertyList IOslcPropertyList the default set of properties for this resource type
     */
    public IOslcPropertyList getPartialPropertyList() {
        // The minimal property set a client gets for each member of a listing. It does not include
        // description, expected result, keyword, index or the script link.
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist = new IOslcProperty[] {
                new OslcProperty("dcterms:modified"), new OslcProperty("dcterms:identifier"), //$NON-NLS-1$ //$NON-NLS-2$
                new OslcProperty("dcterms:title"), //$NON-NLS-1$
                new OslcProperty("oslc_qm:validatesRequirement"), new OslcProperty("oslc:shortId"), //$NON-NLS-1$ //$NON-NLS-2$
                new OslcProperty("dcterms:relation"), //$NON-NLS-1$
                new OslcProperty("oslc:instanceShape"), new OslcProperty("oslc:serviceProvider"), //$NON-NLS-1$ //$NON-NLS-2$
                new OslcProperty("acp:accessControl"), //$NON-NLS-1$
        };

        // The array is copied into the list in declaration order.
        oslcPropertyList.addAll(Arrays.asList(plist));

        return oslcPropertyList;
    }

    /**
     * Properties used by the OSLC renderer
     */
    public String[] getPropertiesForOslcRenderer() {
        // The renderer is given only the identifier.
        String[] properties = new String[] { "dcterms:identifier" }; //$NON-NLS-1$

        return properties;
    }

    /**
     * Matching is exact and case-sensitive against a fixed set of property names. A null or empty
     * name is never supported.
     */
    public boolean isSupportedProperty(String property) {

        if (property != null && property.length() > 0
                && (property.equals("dcterms:modified") || property.equals("dcterms:relation") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("oslc:serviceProvider") || property.equals("acp:accessControl") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("dcterms:title") || property.equals("dcterms:identifier") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("oslc_qm:validatesRequirement") || property.equals("oslc:instanceShape") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("rdf:type") || property.equals("rqm_qm:comment") || property.equals("dcterms:description") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        || property.equals("rqm_qm:expectedResult") //$NON-NLS-1$
                        || property.equals("rqm_qm:linkedKeyword") || property.equals("process:projectArea") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("rqm_qm:includedInTestScript") || property.equals("rqm_qm:scriptStepType") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("rqm_qm:index") || property.equals("rqm_qm:attachment") //$NON-NLS-1$ //$NON-NLS-2$
                        || property.equals("acc:accessContext"))) //$NON-NLS-1$
            return true;
        // Any name outside the set, including a custom attribute key, falls through to false here.
        return false;
    }

    /**
     * Obtain the query support class for this resource type
     * 
     * @return IOslcQuerySupport the query support for this resource type
     * @throws TeamRepositoryException
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {

        // The query support is built from the execution element root query model and the services
        // it needs to resolve contributors, links, integrations, custom attributes and items.
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        return new TestScriptStepQuerySupport(BaseExecutionElement2QueryModel.ExecutionElement2QueryModel.ROOT, oslcService, contributorService, linkService,
                integrationService, attrRestSvc, itemService);
    }

    /**
     * Obtain the resource type for this lifecycle manager
     * 
     * @return resourceType String the resource type handled by this lifecycle manager
     */
    public String getResourceType() {

        // The same URI is written as the rdf:type of every concept resource built by
        // getConceptResource.
        return "http://galbenia.net/ns/qm/rqm#TestScriptStep"; //$NON-NLS-1$
    }

    /**
     * Obtain the resource shape resource for this lifecycle manager
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {

        // Builds the resource shape. Read-only properties are included only when requested, and
        // the writable properties and custom attributes are always added. The fourth argument of
        // createResourceShapeProperty is true for every property in the read-only block and false
        // for every property after it.
        long start = System.currentTimeMillis();
        // The second argument is passed as true.
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);

        // When this flag is false the shape lists only the properties a client may write.
        if (includeReadOnlyProperties) {
            // dcterms:identifier [ 1 ]
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$

            // dcterms:modified [ 0..1 ]
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$

            // dcterms:relation [ 0..* ]
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$

            // rdf:type [ 0..* ]
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                    "http://galbenia.net/ns/qm/rqm#TestScriptStep", true); //$NON-NLS-1$

            // oslc:serviceProvider [ 0..* ]
            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$ //$NON-NLS-2$
                    true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$

            // oslc:instanceShape [ 0..1 ]
            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$ //$NON-NLS-2$
                    true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$

            // acp:accessControl [ 0..1 ]
            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$

            // process:projectArea [ 0..1 ]
            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                    "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$ //$NON-NLS-2$

            // rqm_qm:includedInTestScript [ 1 ]
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:includedInTestScript", "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$ //$NON-NLS-2$
                    true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/qm#TestScript", false, //$NON-NLS-1$
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE));

            // rqm_qm:scriptStepType [ 1 ]
            String[] allowedScriptStepType = new String[] {
                    "http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.KEYWORD_ELEMENT_TYPE, //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.REPORTING_ELEMENT_TYPE, //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.EXECUTION_ELEMENT_TYPE, //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#" + IManualExecutionScript.INFORMATION_ELEMENT_TYPE, //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#com.ibm.rqm.execution.common.elementtype.variable" }; //$NON-NLS-1$
            // The allowed values are the four element types from IManualExecutionScript plus the
            // variable type. Each is prefixed with the rqm_qm namespace, in the same way
            // getConceptResource forms the step type URI.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepType", "http://open-services.net/ns/core#Exactly-one", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                    "http://galbenia.net/ns/qm/rqm#ScriptStepType", false, "http://galbenia.net/ns/qm/rqm#ScriptStepType", null, allowedScriptStepType); //$NON-NLS-1$ //$NON-NLS-2$

            // rqm_qm:index [ 1 ]
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:index", "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$ //$NON-NLS-2$
                    true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$

            // acc:accessContext [ 0..1 ]
            createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$ //$NON-NLS-2$
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // dcterms:title [ 1 ]
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$

        // dcterms:description [ 0..1 ]
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$

        // rqm_qm:expectedResult [ 0..1 ]
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:expectedResult", "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$

        // rqm_qm:comment [ 0..1 ]
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://www.w3.org/2001/XMLSchema#string", null, null, true); //$NON-NLS-1$

        // rqm_qm:linkedKeyword [ 0..1 ]
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:linkedKeyword", "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                "http://galbenia.net/ns/qm/rqm#Keyword", false, //$NON-NLS-1$
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IKeyword.ITEM_TYPE));

        // rqm_qm:attachment [ 0.. * ]
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment", "http://open-services.net/ns/core#Zero-or-many", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$ //$NON-NLS-2$

        // oslc_qm:validatesRequirement [ 0..* ]
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirement", "http://open-services.net/ns/core#Zero-or-many", false, //$NON-NLS-1$ //$NON-NLS-2$
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", //$NON-NLS-1$ //$NON-NLS-2$
                "http://open-services.net/ns/rm#Requirement", false, "http://open-services.net/ns/rm#Requirement"); //$NON-NLS-1$ //$NON-NLS-2$

        // Custom Attribute properties [ 0..1 ]
        createCustomAttributesResourceShapeProperties(resourceShapeUri, resourceShapeResource, (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));

        // The elapsed time is logged only when OSLC performance logging is enabled.
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestScriptStepLifecycleManager.getResourceShape", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        // Returns the model that holds the shape resource and all of its property definitions.
        return resourceShapeResource.getModel();
    }

    /**
     * Only rqm_qm:includedInTestScript maps to another lifecycle manager, the versioned script
     * one. A null, empty or other property name yields null.
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {

        if (property != null && property.length() > 0) {

            IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
            // The comparison is exact. Keyword nesting is handled directly in getConceptResource,
            // not through this lookup.
            if (property.equals("rqm_qm:includedInTestScript")) //$NON-NLS-1$
                return oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
        }

        return null;
    }

    protected IOslcService getOslcService() {

        // Returns the QM OSLC service.
        return (IOslcService) getService(IOslcQmService.class);
    }

    /**
     * @see com.ibm.rqm.oslc.common.IOslcLifecycleManager#resolveReportableResourceUri(com.ibm.rqm.oslc.common.IOslcServiceUri)
     */

    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {

        // The step is resolved first, so a missing or archived step throws ItemNotFoundException
        // instead of producing a URL.
        return createReportableResourceUrl(uri, getTestScriptStep(uri));
    }

    /**
     * Resolves the URI to a live step. It throws ItemNotFoundException when the item is missing or
     * archived.
     */
    private IExecutionElement2 getTestScriptStep(IOslcServiceUri uri) throws TeamRepositoryException {

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // The handle carries the URI's state id, which may be null.
        IExecutionElement2Handle stepHandle = (IExecutionElement2Handle) IExecutionElement2.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
        IExecutionElement2 step = null;
        try {
            // With no state id the current version is fetched. With a state id, that exact
            // historical state is fetched.
            if (uri.getStateId() == null) {
                step = (IExecutionElement2) itemService.fetchItem(stepHandle, IRepositoryItemService.COMPLETE);
            }
            else {
                step = (IExecutionElement2) itemService.fetchState(stepHandle, IRepositoryItemService.COMPLETE);
            }
        }
        catch (ClassCastException cce) {
            // A URI whose item id belongs to another item type fails the cast. It surfaces as a
            // TeamRepositoryException instead of a runtime error.
            throw new TeamRepositoryException(cce);
        }

        // An archived step is treated the same as a missing one.
        if (step == null || step.isArchived()) {
            throw new ItemNotFoundException("IExecutionElement2 not found with id " + uri.getItemId()); //$NON-NLS-1$
        }

        return step;
    }

    /**
     * Tracks whether a reconcileStepLinks call created or deleted any link. update makes a new
     * instance for each call, so the flag describes only that call.
     */
    private class LinksChangedListener implements ILinkListener {
        /**
         * Starts false and is only ever set to true.
         */
        private boolean isLinksChanged;

        public LinksChangedListener() {

            isLinksChanged = false;
        }

        @Override
        public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException {

            // Any creation marks the link set as changed, whatever the link type or target.
            isLinksChanged = true;
        }

        @Override
        public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException {

            // Any deletion marks the link set as changed in the same way.
            isLinksChanged = true;
        }

        public boolean isLinksChanged() {

            // Read by update after reconciliation to decide whether to touch the last-cleared
            // timestamp.
            return isLinksChanged;
        }
    }

    /**
     * @param linkTypeId
     * @param executionElement2
     * @param resource
     * @param property
     * @param uri
     * @param isNewArtifact - true if the step has no existing links to reconcile against
     * @param linkListener
     * @throws TeamRepositoryException
     */

    protected void reconcileStepLinks(String linkTypeId, IExecutionElement2 executionElement2, Resource resource, Property property, IOslcServiceUri uri,
            boolean isNewArtifact, ILinkListener linkListener) throws TeamRepositoryException {
        // first gather up the link target URIs
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        // Makes the step's stored requirement links match the links on the given resource under
        // the given property. Removed targets are deleted with audit events and reported to the
        // requirement service. New targets are created with audit events, posted to the
        // requirement service, and then offered to the parent test case roll-up. The listener,
        // when not null, is told about each creation and deletion.
        IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        ICalmRequirementRestService reqtRestSvc = (ICalmRequirementRestService) getService(ICalmRequirementRestService.class);

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // first get the links that we are using from the new resource description
        Model newLinksModel = resource.getModel();

        // now get the links that already exist for this target
        Model existingLinksModel = RdfUtils.getDefaultModel();
        // Maps each target URI to its stored links. Because targets are deduplicated before being
        // added, each list ends up holding exactly one link.
        Map<URI, List<ILink>> existingLinksMap = new HashMap<URI, List<ILink>>();

        // For a new artifact, deletion is skipped and the existing-links model stays empty, so
        // every link on the resource counts as new.
        if (!isNewArtifact) {
            List<ILink> links = Util.findLinksFrom(linkTypeId, executionElement2, linkServiceLibrary);
            // also include the CALM requirement test step links
            links.addAll(Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", executionElement2, linkServiceLibrary)); //$NON-NLS-1$

            // remove duplicates
            Map<String, ILink> targetURIs = new HashMap<String, ILink>();
            // Target URIs are deduplicated the same way as in getConceptResource. Item references
            // resolve to the requirement's CALM link, and the first link seen for a target is
            // kept.
            for (ILink link : links) {
                String targetURIStr = "";//$NON-NLS-1$
                IReference ref = link.getTargetRef();
                if (!ref.isURIReference()) {
                    IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();
                    ICalmRequirement calmReq = (ICalmRequirement) rSvc.fetchItem(requirementHandle, null);
                    targetURIStr = calmReq.getCalmLink();
                }
                else {
                    targetURIStr = ref.createURI().toString();
                }
                if (targetURIs.get(targetURIStr) == null) {
                    targetURIs.put(targetURIStr, link);
                }
            }
            for (String targetURIStr : targetURIs.keySet()) {
                ILink link = targetURIs.get(targetURIStr);
                // URI.create throws IllegalArgumentException for a malformed stored target, which
                // aborts the reconciliation.
                URI targetURI = URI.create(targetURIStr);
                Resource newResource = existingLinksModel.createResource(targetURIStr);
                // the given property is used so the same difference model
                // finds the links that have been removed below
                existingLinksModel.add(resource, property, newResource);

                // store this in our map...
                List<ILink> existingLinks = existingLinksMap.get(targetURI);
                if (existingLinks == null) {
                    existingLinks = new ArrayList<ILink>();
                    existingLinksMap.put(targetURI, existingLinks);
                }
                existingLinks.add(link);
            }

            // now let's see if we need to delete any links that
            // exist but are no longer in the set
            // which should be kept
            List<String> deleteLinks = new ArrayList<String>();
            // The existing model minus the posted model gives the links to remove. For example, if
            // the stored links are R1 and R2 and the client posts R2 and R3, R1 is deleted here
            // and R3 is created further down.
            Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
            StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, (RDFNode) null);
            for (; stmtIter.hasNext();) {

                Statement stmt = stmtIter.next();
                // Every removed target URI is collected for deleteStepLinks, whatever the type of
                // its kept link.
                deleteLinks.add(stmt.getResource().getURI());

                URI targetURI = URI.create(stmt.getResource().getURI());

                List<ILink> existingLinks = existingLinksMap.get(targetURI);
                // Only a kept link of the requested type is deleted through the link library. A
                // target whose kept link has the other type is not deleted here, although its URI
                // is still passed to deleteStepLinks.
                for (ILink existingLink : existingLinks) {
                    if (existingLink.getLinkTypeId().equals(linkTypeId)) {
                        linkServiceLibrary.deleteLink(existingLink);

                        // audit log the change; create event on the
                        // execution element 2 and the execution script
                        String eventS = Messages.getServerString("LifecycleManagerClearedLink", //$NON-NLS-1$ 
                                new Object[] { linkTypeId, targetURI.toString() });
                        // The first audit event is recorded on the step itself.
                        auditSvc.createEvent(executionElement2, eventS);

                        if (executionElement2 instanceof IExecutionElement2) {
                            IExecutionElement2 ee2 = (IExecutionElement2) executionElement2;

                            IVersionedExecutionScriptHandle vtsHandle = ee2.getVExecutionScript();

                            // The second audit event is recorded on the versioned script. Its
                            // message also names the step, using the step summary with escapes
                            // removed.
                            eventS = Messages.getServerString("LifecycleManagerClearedLink", //$NON-NLS-1$ 
                                    new Object[] { linkTypeId, TestscriptStepUtils.unEscapeAll(ee2.getSummary()), targetURI.toString() });
                            auditSvc.createEvent(vtsHandle, eventS);
                        }

                        if (linkListener != null) {
                            // The listener is notified for each link deleted through the link
                            // library.
                            linkListener.handleLinkDeleted(linkTypeId, executionElement2, targetURI, uri.getProjectAreaHandle());
                        }
                    }
                }
            }

            // remove the deleted requirements from the step

            String[] wiRefs = new String[deleteLinks.size()];
            // The URI array has exactly as many slots as there are removed targets, so toArray
            // fills it in place.
            wiRefs = deleteLinks.toArray(wiRefs);
            // deleteStepLinks does nothing when the array is empty.
            deleteStepLinks(executionElement2, linkTypeId, property.getLocalName(), wiRefs);
        }
        // now we need to check for difference in model to see what we need to add
        Model createLinksModel = newLinksModel.difference(existingLinksModel);

        // The posted model minus the existing model gives the links to create. For a new artifact
        // this is every link on the resource.
        StmtIterator stmtIter = createLinksModel.listStatements(resource, property, (RDFNode) null);

        // A link's label comes from the dcterms:title of a reification of its triple, if the
        // client sent one.
        Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$

        // List of Requirement Uris to construct backLinks
        List<RequirementServiceProviderProxyRestService.RequirementUriAndLabel> requirementURIs = new ArrayList<RequirementServiceProviderProxyRestService.RequirementUriAndLabel>();

        for (; stmtIter.hasNext();) {

            Statement stmt = stmtIter.next();
            String targetURIStr = stmt.getResource().getURI();
            URI targetURI = URI.create(targetURIStr);

            // The label defaults to the target URI. A non-blank reified title replaces it after
            // HTML escaping. For example, a title of "Login & logout" becomes "Login &amp;
            // logout".
            String label = targetURIStr;

            Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
            if (reified != null) {

                Statement linkDescription = reified.getProperty(titleProperty);
                if (linkDescription != null) {
                    String descAsString = linkDescription.getString();
                    if (descAsString != null && descAsString.trim().length() > 0) {
                        label = StringEscapeUtils.escapeHtml4(descAsString);
                    }
                }
            }

            // Each new requirement is remembered with its label for the parent test case roll-up
            // after the loop.
            RequirementServiceProviderProxyRestService.RequirementUriAndLabel reqInfo = new RequirementServiceProviderProxyRestService.RequirementUriAndLabel(
                    targetURIStr, label);
            requirementURIs.add(reqInfo);

            // The link is created from the step to the target URI with the label, through the link
            // and audit services.
            Util.createLink(linkTypeId, executionElement2, null, targetURI, label, linkService, auditSvc);

            if (executionElement2 instanceof IExecutionElement2) {
                IExecutionElement2 ee2 = (IExecutionElement2) executionElement2;

                IVersionedExecutionScriptHandle vtsHandle = ee2.getVExecutionScript();

                String eventS = Messages.getServerString("LifecycleManagerCreatedLink", //$NON-NLS-1$
                        new Object[] { linkTypeId, TestscriptStepUtils.unEscapeAll(ee2.getSummary()), targetURIStr });
                // An audit event naming the step and the target is recorded on the versioned
                // script.
                auditSvc.createEvent(vtsHandle, eventS);
            }

            if (linkListener != null) {
                // The listener is notified for each link created.
                linkListener.handleLinkCreated(linkTypeId, executionElement2, targetURI, uri.getProjectAreaHandle());
            }

            // The new link is also posted to the requirement service. The post carries the target
            // URI, the step's UUID, the label, the link type, and the project area's UUID as the
            // process area.
            ICalmRequirementRestService.ParametersPostCalmReqToTestStep postNewLink = new ICalmRequirementRestService.ParametersPostCalmReqToTestStep();
            postNewLink.internalReqURI = targetURIStr;
            postNewLink.testStepItemId = executionElement2.getItemId().getUuidValue();
            postNewLink.summary = label;
            postNewLink.linkType = linkTypeId;
            postNewLink.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();

            // This runs once per created link, inside the loop.
            reqtRestSvc.postCalmRequirementToScriptStep(postNewLink);
        }

        // Parent testcases should includes all validating requirements from the script steps
        associateRequirementsToTestcasesWhichContainThisScript(executionElement2, uri, requirementURIs);
    }

    /**
     * Rolls the newly linked requirements up to the parent test cases of the step's versioned
     * script. This only happens when the project option is on, and only the requirements created
     * in this reconciliation are passed.
     */
    private void associateRequirementsToTestcasesWhichContainThisScript(IExecutionElement2 executionElement2, IOslcServiceUri uri,
            List<RequirementServiceProviderProxyRestService.RequirementUriAndLabel> requirementURIs) throws TeamRepositoryException {

        // check if the feature is enabled
        if (isRequirementRollupToTestcaseEnabled(uri)) {

            IRequirementServiceProviderProxyRestService requirementProxy = (IRequirementServiceProviderProxyRestService) getService(IRequirementServiceProviderProxyRestService.class);

            boolean[] createBacklinks = new boolean[requirementURIs.size()];
            for (int backlinkIndex = 0; backlinkIndex < createBacklinks.length; backlinkIndex++) {
                createBacklinks[backlinkIndex] = false;
            }

            // The call passes the project area UUID, the versioned script UUID, the new
            // requirement list and the global configuration context of the request.
            requirementProxy.updateRequirementsInParentTestCasesNoBacklinkCreation(uri.getProjectAreaHandle().getItemId().getUuidValue(),
                    executionElement2.getVExecutionScript().getItemId().getUuidValue(), requirementURIs, uri.getGlobalConfigurationContextUri());
        }
    }

    /**
     * The roll-up is on only when the project's test script preference option exists, has a JSON
     * value, and that value sets enablePopulateLink to true. A missing option, a null value or an
     * absent key all leave it off.
     */
    private boolean isRequirementRollupToTestcaseEnabled(IOslcServiceUri uri) throws TeamRepositoryException {
        IOptionService optionService = (IOptionService) getService(IOptionService.class);
        IOption option = optionService.getByAttributes(uri.getProjectAreaHandle(), null, IOptionRestService.ProjectCategory.TESTSCRIPT_SYSTEM_PREFERENCE.name(),
                false);

        boolean syncRequirementEnabled = false;

        if (option != null) {
            String optionString = option.getValue();

            if (optionString != null) {
                // The option value is parsed from its JSON string form.
                JSONObject settings = JSONUtil.toJSONObject(optionString);
                // An absent key leaves roll-up off. The cast fails with ClassCastException if the
                // value is not a boolean.
                Boolean populateLink = (Boolean) settings.get("enablePopulateLink"); //$NON-NLS-1$
                syncRequirementEnabled = populateLink != null && populateLink.booleanValue();
            }
        }
        return syncRequirementEnabled;
    }

    /**
     * Asks the requirement service to drop the given requirement URIs from the step. An empty
     * array makes no call at all.
     */
    protected void deleteStepLinks(IItemHandle itemHandle, String linkType, String linkProperty, String[] wiRefs)
            throws OslcLifecycleOperationException, TeamRepositoryException {

        if (wiRefs.length > 0) {
            ICalmRequirementRestService reqtRestSvc = (ICalmRequirementRestService) getService(ICalmRequirementRestService.class);

            String itemUUID = itemHandle.getItemId().getUuidValue();
            ICalmRequirementRestService.ParametersDeleteReqtsFromTestStep deleteParms = new ICalmRequirementRestService.ParametersDeleteReqtsFromTestStep();
            deleteParms.testStepItemId = itemUUID;
            deleteParms.reqtURIArray = wiRefs;

            try {
                // On any failure, the step type, the step UUID and every URI are logged at debug
                // level. The exception is then rethrown wrapped as
                // OslcLifecycleOperationException, which aborts the update.
                reqtRestSvc.postDeleteRequirementsFromTestStep(deleteParms);
            }
            catch (Exception e) {
                getLog().debug("failed to delete " + linkProperty + " requirement link"); //$NON-NLS-1$//$NON-NLS-2$
                getLog().debug(itemHandle.getItemType().getName() + " UUID: " + itemUUID); //$NON-NLS-1$
                for (String wiRef : wiRefs) {
                    getLog().debug(linkProperty + " URI: " + wiRef); //$NON-NLS-1$
                }

                // Wrapping keeps the original exception as the cause.
                throw new OslcLifecycleOperationException(e);
            }
        }
    }

    // 1-based position of the step in the script, or -1 if not found
    private int getStepIndex(IExecutionElement2 step, IManualExecutionScript script) throws TeamRepositoryException {
        // The lookup is taken for the script's current state id, so the position reflects the
        // saved order of the steps.
        IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
        IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(script, script.getStateId());
        int ind = 0;
        // The counter rises for every helper before the comparison, giving a 1-based result. For
        // example, the third helper in the lookup yields 3.
        for (Iterator iterator = lookup.getElement2Helpers().iterator(); iterator.hasNext();) {
            IExecutionElement2Helper element = (IExecutionElement2Helper) iterator.next();
            ind++;
            // Steps are matched by item id, so any state of the same step matches.
            if (element.getElement2().getItemId().equals(step.getItemId())) {
                return ind;
            }
        }
        // A step absent from the lookup gets -1, and getConceptResource writes that value as the
        // index.
        return -1;
    }

    public IOslcPropertyList getLdxPropertyList() {
        // The property list used for LDX contains only the identifier and the validated
        // requirements.
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist = new IOslcProperty[] { new OslcProperty("dcterms:identifier"), //$NON-NLS-1$
                new OslcProperty("oslc_qm:validatesRequirement") }; //$NON-NLS-1$

        oslcPropertyList.addAll(Arrays.asList(plist));

        return oslcPropertyList;
    }

    public boolean isCreationSupport() {
        // Matches create, which refuses every request.
        return false;
    }
}
