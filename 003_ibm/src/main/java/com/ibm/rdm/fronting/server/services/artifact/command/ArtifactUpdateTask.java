/*
 * Applies one set of attribute, type, process-area, tag and parent-folder changes to a list of
 * artifact URLs, working in bunches and recording each outcome in an update report. execute splits
 * the URLs into bunches, and for each one executeBunch bulk-reads the artifacts and stores their
 * etags. It then builds an edited model per artifact through updateModelWithAttributePairs and
 * generateUpdateServiceRequest, and bulk-sends the updates conditioned on those etags. Tag and
 * parent-folder changes are not written into the models; they are gathered into instance sets
 * while models are edited, then applied after each update phase by updateTags and
 * updateParentFolder.
 */
package com.ibm.rdm.fronting.server.services.artifact.command;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMNavigation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.artifact.command.nls.ArtifactUpdateMessages;
import com.ibm.rdm.fronting.server.services.artifact.internal.ArtifactUpdateReport;
import com.ibm.rdm.fronting.server.services.process.permissions.ArtifactUpdatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagPostRequest;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields below build up while execute runs and nothing in this class resets them, so results
 * from earlier bunches stay visible to later ones and to the getters.
 */
public class ArtifactUpdateTask extends RRSHttpCommandBase {

    private static final String UPDATING_ARTIFACTS = "Updating Artifacts"; //$NON-NLS-1$

    /**
     * Becomes true only after every bunch has been processed; per-artifact failures go to the
     * report and never set it back to false.
     */
    private boolean success;

    private List<String> resourcesUrl;

    /**
     * Maps an attribute or property URI to its requested values. Single-valued attributes and the
     * type, process-area and parent keys use only the first entry, while multivalued attributes
     * and tags use the whole list.
     */
    private Map<String, List<String>> attributePairsMap;

    private ArtifactUpdateReport report;

    /**
     * Last progress value published; it stays 0 when there were no URLs, otherwise it starts at 1.
     */
    private int percentage;

    /**
     * Etag of each artifact from the read phase, keyed by URI, later sent as If-Match on that
     * artifact's update request.
     */
    private Map<String, String> resourceEtagsMap;

    /**
     * Artifact URLs that asked for tags; every tag in the set below is applied to every URL
     * collected here.
     */
    private Set<String> tagResources;
    
    private Set<String> tags;
    
    /**
     * Folder taken from the first parent value seen; later parent values, even different ones, do
     * not replace it.
     */
    private String parentFolder;
    
    /**
     * Artifacts to be placed into parentFolder, whichever parent value each of them asked for.
     */
    private Set<String> parentFolderResources;
    

    /**
     * Both collections are kept by reference, and execute takes subList views of resourcesUrl, so
     * that list must not be structurally changed while the task runs.
     */
    protected ArtifactUpdateTask(RestParams restParams, List<String> resourcesUrl, Map<String, List<String>> attributePairsMap) {
        super(restParams);
        this.resourcesUrl = resourcesUrl;
        this.attributePairsMap = attributePairsMap;
        this.success = false;
        this.report = new ArtifactUpdateReport();
        this.percentage = 0;
        this.resourceEtagsMap = new HashMap<String, String>();
        this.tagResources = new HashSet<String>();
        this.tags = new HashSet<String>();
        this.parentFolderResources = new HashSet<String>();
        this.parentFolder = null;
    }

    /**
     * Identifies this command as the artifact update service.
     */
    public RRCConstants.Service getServiceInfo() {
        return RRCConstants.Service.ArtifactUpdate;
    }

    @Override
    protected void validate() throws Exception {

    }

    @Override
    protected void execute() throws Exception {
        // Bunch size depends only on the total URL count; see calculateBunchNumber.
        int bunchQty = calculateBunchNumber();
        ArtifactUpdateMessages msgs = RRSNLS.getNLS(ArtifactUpdateMessages.class);
        
        List<List<String>> bunches = new ArrayList<List<String>>();
        
        // Example: 2600 URLs give a bunch size of 750 and bunches of 750, 750, 750 and 350. With
        // no URLs no bunch is made, the loop below is skipped and the task still ends successful
        // at percentage 0.
        for (int i = 0; i < resourcesUrl.size(); i += bunchQty) {
            bunches.add(resourcesUrl.subList(i, Math.min(i+bunchQty, resourcesUrl.size())));
        }
        
        double bunchNoFloat = 0;
        double bunchSizeFloat = bunches.size();
        
        for (List<String> bunch : bunches) {
            executeBunch(bunch);
            // Progress counts only bunches finished before this one. With 4 bunches the published
            // values are 1 (raised from 0), 25, 50 and 75.
            percentage = (int) ((bunchNoFloat/bunchSizeFloat)*100);
            if (percentage == 0) {
                percentage = 1;
            }
            this.publishStatus(UPDATING_ARTIFACTS, msgs.ArtifactUpdateStatus_Started_title, percentage);
            bunchNoFloat = bunchNoFloat + 1;
        }
        success = true;
    }

    /**
     * Under 1000 URLs gives 250 per bunch, 1000 to 9999 gives 750, and 10000 or more gives 1500.
     * Every int falls in one branch, so the result is never 0 and the loop in execute always
     * advances.
     */
    private int calculateBunchNumber() {
        int size = resourcesUrl.size();
        int bunchNumber = 0;
        if (size < 1000) {
            bunchNumber = 250;
        } else if (size >= 1000 && size < 10000) {
            bunchNumber = 750;
        } else if (size >= 10000) {
            bunchNumber = 1500;
        }
        return bunchNumber;
    }
    
    /**
     * Runs the whole pipeline for one bunch: a version-checked bulk read, then a bulk update of
     * the artifacts whose models changed and passed the permission check, then the tag and folder
     * steps.
     */
    private void executeBunch(List<String> resourcesInBunch) {
        RestParams restParams = getRestParams();

        List<IServiceRequest> serviceRequests = generateReadServiceRequests(resourcesInBunch, restParams);

        // Only artifacts that passed the version check in generateReadServiceRequests are read
        // here.
        Collection<IServiceExchange> readBulk = CoreServices.bulk(restParams, serviceRequests, false);

        String etag = null;
        String resourceUri = null;
        // The list is reused for the update phase. Artifacts with no effective change, or with
        // failed permissions, add no request to it.
        serviceRequests = new ArrayList<IServiceRequest>();
        for (IServiceExchange serviceExchange : readBulk) {
            resourceUri = null;
            try {
                resourceUri = serviceExchange.getRequest().getParameters().internalGetParameters().get("uri").toString();
                IServiceResponse response = serviceExchange.getResponse();
                etag = serviceExchange.getResponse().getEtag();
                Model model = response.getAdapter(Model.class);
                Resource res = model.getResource(resourceUri);
                // The etag must be stored before generateUpdateServiceRequest runs, because that
                // method reads it back from the map to set If-Match.
                resourceEtagsMap.put(resourceUri, etag);
                IServiceRequest serviceRequest = generateUpdateServiceRequest(res, restParams);
                if (serviceRequest != null) {
                    serviceRequests.add(serviceRequest);
                }
            } catch(Exception e) {
                // resourceUri is null if this exchange failed before its URI was read.
                report.addError(resourceUri, serviceExchange.getError() != null
                        ? serviceExchange.getError().getMessage() : e.getMessage());
            }
        }

        // The update requests are sent in the same bulk manner as the reads; each result is
        // checked separately below.
        Collection<IServiceExchange> updateBulk = CoreServices.bulk(restParams, serviceRequests, false);
        for (IServiceExchange serviceExchange : updateBulk) {
            try {
                // Each update exchange is matched back to its artifact through this parameter of
                // its request rather than through the read phase.
                resourceUri = (String) serviceExchange.getRequest().getParameters().internalGetParameter("vvc.concept.uri"); //$NON-NLS-1$
                IServiceResponse response = serviceExchange.getResponse();
                if (response != null) {
                    report.addUpdatedArtifact(resourceUri);
                }
            } catch(Exception e) {
                // A permission denial marks the artifact as not updated and logs its message under
                // the generic "error" key instead of against the URI.
                if (e instanceof ForbiddenException) {
                    report.addNonUpdatedArtifacts(resourceUri);
                    report.addError("error", e.getMessage()); //$NON-NLS-1$
                } else {
                    report.addError(resourceUri, serviceExchange.getError().getMessage());
                }    
            }
        }

        // Tags and folders are handled after the updates are sent. Their sets hold entries from
        // all bunches so far, so each call also covers resources gathered in earlier bunches.
        updateTags(restParams);
        updateParentFolder(restParams);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Builds one READ request per artifact that has a stored version. Artifacts without one are
     * reported as not updated, and a ForbiddenException from the check is reported as an error for
     * that artifact.
     */
    private List<IServiceRequest> generateReadServiceRequests(List<String> resourcesInBunch, RestParams restParams) {

        List<IServiceRequest> serviceRequestsList = new ArrayList<IServiceRequest>();
        VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
        // The version check gets its own RestParams, filled from the request's parameters by init.
        RestParams restParamsTemp = (RestParams) restParams.init(new RestParams());
        ArtifactParams params = null;
        for (String resource : resourcesInBunch) {
            params = new ArtifactParams();
            params.setURI(resource);
            params.setConfigurationUri(restParams.getConfigurationUri());
            params.setProjectContext(restParams.getProjectContext());
            params.setComponent(restParams.getComponent());
            try {
                // Only artifacts that pass this check are read and can later be updated.
                if (versionRequestUtils.isStorageResourceVersionPresent(restParamsTemp, resource)) {
                    IServiceRequest serviceRequest = IArtifactService.READ.create(params);
                    serviceRequestsList.add(serviceRequest);    
                } else {
                    report.addNonUpdatedArtifacts(resource);
                }

            } catch (ForbiddenException e) {
                report.addError(resource, e.getMessage());
            }
        }
        return serviceRequestsList;
    }

    /**
     * Returns an UPDATE request for the edited model, or null when no change was made or the
     * permission check fails. Callers skip null.
     */
    private IServiceRequest generateUpdateServiceRequest(Resource resource, RestParams restParams) {

        IServiceRequest serviceRequest = null;
        Model updatedModel = updateModelWithAttributePairs(resource, restParams);
        String resourceUri = resource.getURI();
        if (updatedModel != null) {
            // check permissions against the stored resource and the updated model
            Resource fromResource = PermissionsUtil.getFromModel(resourceUri, restParams.getConfigurationUri()).getResource(resourceUri);
            Resource toResource = updatedModel.getResource(resourceUri);
            try {
                checkPermissionsForUpdating(restParams, toResource, fromResource);    
            } catch(ForbiddenException e) {
                ArtifactUpdateMessages msgs = RRSNLS.getNLS(ArtifactUpdateMessages.class);
                report.addNonUpdatedArtifacts(resourceUri);
                report.addError("error", msgs.ArtifactUpdateStatus_NotEnoughPermissionForUpdate); //$NON-NLS-1$
                // serviceRequest is still null here, so a denied artifact adds no update request.
                return serviceRequest;
            }

            ArtifactParams params = new ArtifactParams();
            params.setURI(resourceUri);
            params.setConceptUri(resourceUri);
            params.setConfigurationUri(restParams.getConfigurationUri());
            params.setProjectContext(restParams.getProjectContext());
            params.setComponent(restParams.getComponent());
            params.setModel(updatedModel);
            params.setContentType(HttpContentTypes.RdfXml.getMimeType());
            // Uses the etag saved in executeBunch, so the update is conditioned on the version
            // that was read.
            params.setIfMatches(resourceEtagsMap.get(resourceUri));
            serviceRequest = IArtifactService.UPDATE.create(params);
        }

        return serviceRequest;
    }

    /**
     * Applies each entry of attributePairsMap to the artifact. Attributes of its first type are
     * edited in place; the tag and parent keys only fill the instance sets; the type and
     * process-area keys are set directly; any other key yields a warning. Returns the model only
     * when something was changed.
     */
    private Model updateModelWithAttributePairs(Resource resource, RestParams restParams) {
        IProjectTypeSystemProvider projectTypeProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        IProjectTypeSystem typeSystem = projectTypeProvider.getProjectTypesystem(restParams.getProjectContext(), restParams.getConfigurationUri());
        Artifact artifact = null;
        // Bound artifacts are read through Binding for this URI, all others from the whole model.
        if (resource.hasProperty(RRMModules.boundArtifact)) {
            artifact = Binding.fromModel(resource.getModel(), resource.getURI());
        } else {
            artifact = Artifact.fromModel(resource.getModel());
        }

        /**
         * Can be more than one type. Will work ONLY with first
         */
        String artifactTypeUri = artifact.getOfTypeList().get(0);

        // Only attributes allowed by the artifact's first type are edited; an attribute of another
        // type falls through to the warning branch.
        Set<String> artifactAttributes = typeSystem.getObjectTypeAttributes(Arrays.asList(new String[]{artifactTypeUri}));
        boolean modified = false;
        Set<String> attrPairs = attributePairsMap.keySet();
        for (String pair : attrPairs) {
            List<String> attrValues = attributePairsMap.get(pair);
            if (artifactAttributes.contains(pair)) {
                Attribute attr = artifact.getAttributeIfExists(pair);
                // A multivalued attribute is replaced as a whole. Existing values are removed,
                // then one RESOURCE value is added per entry. An empty list removes them and still
                // counts as a change.
                if (isMultivaluedAttribute(pair, typeSystem)) {
                    if (attr != null) {
                        artifact.removeAllAttributes(pair);
                        modified = true;
                    }
                    for (String value : attrValues) {
                        attr = new Attribute(pair, value, Attribute.Type.RESOURCE);
                        artifact.addAttrVal(attr);
                        modified = true;
                    }
                } else if (!isValidValue(pair, typeSystem, attrValues.get(0))) {
                    addWarning(pair, createJSONObjectFromArtifact(artifact, typeSystem));
                } else {
                    if (attr != null) {
                        String value = attrValues.get(0);
                        // A null first value removes the current value instead of setting one.
                        if (value != null) {
                            attr.setAttrValue(value);
                            artifact.setAttrVal(attr);
                        } else {
                            artifact.removeAttributeValue(attr.getAttrValue());
                        }
                        modified = true;
                    } else {
                        // attribute not present yet: create it with the matching type
                        if (isEnumerationAttribute(pair, typeSystem)) {
                            attr = new Attribute(pair, attrValues.get(0), Attribute.Type.RESOURCE);
                        } else {
                            // Non-enumeration attributes get the XSD type of their range when one
                            // is known, otherwise an untyped attribute.
                            XSDDatatype dataType = getXsdDatatype(pair, null, typeSystem);
                            if (dataType != null) {
                                attr = new Attribute(pair, attrValues.get(0), dataType);    
                            } else {
                                attr = new Attribute(pair, attrValues.get(0));
                            }
                        }
                        artifact.addAttrVal(attr);
                        modified = true;
                    }
                }
            } else if (pair.equals(RRMNavigation.tag.getURI())) {
                if(attrValues != null && !attrValues.isEmpty()) {
                    tagResources.add(artifact.getUrl());
                    tags.addAll(attrValues);    
                }
            } else if (pair.equals(RRMType.ofType.getURI())) {
                artifact.getOfTypeList().clear();
                artifact.addOfType(attrValues.get(0));
                modified = true;
            } else if (pair.equals(RRMOperation.processArea.getURI())) {
                artifact.setProcessArea(attrValues.get(0));
                modified = true;
            } else if (pair.equals(RRMNavigation.parent.getURI())) {
                if (parentFolder == null) {
                    parentFolder = attrValues.get(0);
                }
                parentFolderResources.add(artifact.getUrl());
            } else {
                // The key is neither an attribute of the artifact's first type nor one of the
                // properties handled above.
                addWarning(pair, createJSONObjectFromArtifact(artifact, typeSystem));
            }
        }
        // System attributes are stripped from the artifact so that they are left out of the update
        // model.
        removeSystemPropertiesInOrderToUpdate(artifact, typeSystem);
        // Null tells generateUpdateServiceRequest that no update request is needed.
        return modified ? artifact.getModel() : null;
    }

    /**
     * Get XSD Data type according to well known Attribute Type supported in RM
     */
    private XSDDatatype getXsdDatatype(String typeUri, String valueType, IProjectTypeSystem typeSystem) {
        // With no value type given, it is looked up from the attribute definition's range type.
        if (valueType == null) {
            AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
            AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
            valueType = attrType.getValueType();
        }
        XSDDatatype dataType = null;
        RRMType.WellKnownAttributeType wellKnownAttrType =
                RRMType.WellKnownAttributeType.findWellKnownAttributeType(valueType);
        // Returns null when the value type is not well known or has no XSD mapping here.
        if (wellKnownAttrType != null) {
            switch (wellKnownAttrType) {
            case Integer:
                dataType = XSDDatatype.XSDint;
                break;
            case Float:
                dataType = XSDDatatype.XSDfloat;
                break;
            case String:
                dataType = XSDDatatype.XSDstring;
                break;
            case Date:
                dataType = XSDDatatype.XSDdate;
                break;
            case Time:
                dataType = XSDDatatype.XSDtime;
                break;
            case DateTime:
                dataType = XSDDatatype.XSDdateTime;
                break;
            case Boolean:
                dataType = XSDDatatype.XSDboolean;
                break;
            case Duration:
                dataType = XSDDatatype.XSDduration;
                break;
            default:
                // other well known attribute types have no XSD data type
                break;
            }
        }
        return dataType;
    }

    /**
     * Looks up whether the attribute definition allows several values.
     */
    private boolean isMultivaluedAttribute(String typeUri, IProjectTypeSystem typeSystem) {
        AttributeDefinition attributeDefinition = typeSystem.getAttributeDefinition(typeUri);
        return attributeDefinition.isMultiValued();
    }

    /**
     * The attribute counts as an enumeration when the type of its definition's range is one.
     */
    private boolean isEnumerationAttribute(String typeUri, IProjectTypeSystem typeSystem) {
        AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
        AttributeType attributeType = typeSystem.getAttributeType(attrDef.getRange());
        return attributeType.isEnumeration();
    }

    /**
     * Each value of the system-attribute map is treated as an attribute URI and removed from the
     * artifact.
     */
    private void removeSystemPropertiesInOrderToUpdate(Artifact artifact, IProjectTypeSystem typeSystem) {
        Map<String, String> systemProperties = typeSystem.getSystemAttributes();
        for (String projectScopedAtrrUri : systemProperties.values()) {
            artifact.removeAttribute(projectScopedAtrrUri);
        }
    }

    /**
     * Enumeration attributes accept any value without checking it. Types with no XSD mapping
     * return false, so their values are always rejected with a warning.
     */
    private boolean isValidValue(String typeUri, IProjectTypeSystem typeSystem, String value) {
        boolean isValid = false;
        AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
        AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
        boolean isEnum = attrType.isEnumeration();
        if (isEnum) {
            isValid = true;
            return isValid;
        }

        String valueType = attrType.getValueType();
        XSDDatatype xsdDataType = getXsdDatatype(typeUri, valueType, typeSystem);
        if (xsdDataType != null) {
            // dateTime attributes also accept date-only values
            if (xsdDataType.equals(XSDDatatype.XSDdateTime) && !xsdDataType.isValid(value)) {
                isValid = XSDDatatype.XSDdate.isValid(value);
            }  else {
                isValid = xsdDataType.isValid(value);
            }
        }
        return isValid;
    }

    /**
     * Posts every collected artifact to every collected tag. It does nothing unless both sets are
     * non-empty.
     */
    private void updateTags(RestParams restParams) {
        if (tags.size() > 0 && tagResources.size() > 0) {
            String requestUrl = null;
            try {
                IInternalExecutionService internalExecutionService = Activator.getInstance().getService(IInternalExecutionService.class);    
                Map<String, String> headers = new HashMap<String, String>();
                InternalHttpExecutionContext context = null;

                TaggedResources taggedResources = new TaggedResources();
                for (String res : tagResources) {
                    TaggedResource taggedResource = new TaggedResource();
                    taggedResource.setResource(res);
                    taggedResources.getTaggedResource().add(taggedResource);
                }   

                // The body lists all tagged resources; it is built once and sent unchanged to each
                // tag.
                byte[] contents = TagUtil.serializeTaggedResources(taggedResources).getBytes("UTF-8"); //$NON-NLS-1$

                for (String tagUrl : tags) {
                    // For a tag URL T the request goes to T?taggedResources.
                    requestUrl = new StringBuilder(String.valueOf(tagUrl)).append("?").append("taggedResources").toString(); //$NON-NLS-1$ //$NON-NLS-2$
                    context = internalExecutionService.createCommandContextForPost(RRCConstants.Service.Tags,
                            requestUrl, contents, "application/rdf+xml", headers, null, null, restParams.getConfigurationUri()); //$NON-NLS-1$
                    TagPostRequest tagPost = new TagPostRequest(context, null);
                    tagPost.call();
                    // After each successful post, every tagged resource is recorded as updated
                    // again.
                    for (String resource : tagResources) {
                        report.addUpdatedArtifact(resource);
                    }
                }
            } catch (Exception e) {
                // The first failure stops the remaining tags. The error is keyed by the failing
                // request URL, or by null when no URL had been built yet.
                report.addError(requestUrl, e.getMessage());    
            }
        }
    }
    
    /**
     * Moves all collected artifacts into parentFolder with one request after confirming that the
     * folder exists.
     */
    private void updateParentFolder(RestParams restParams) {
        if (parentFolderResources != null && !parentFolderResources.isEmpty()) { 
            FolderParams folderParams = (FolderParams) restParams.init(new FolderParams());
            folderParams.setConceptUri(parentFolder);
            //check if the folder is present on server 
            try {
                // If the check throws, the catch below reports the error and no artifact is moved.
                IFolderService.CHECK.create(folderParams).execute();
                // The set is copied into a new list for the folder parameters.
                folderParams.setFolderContents(new ArrayList<String>(parentFolderResources));
                IFolderService.CREATE_CONTAINED_RESOURCES.create(folderParams).execute();
                for (String resUrl : parentFolderResources) {
                    report.addUpdatedArtifact(resUrl);            
                }
            } catch(Exception e) {
                report.addError(parentFolder, e.getMessage());
            }
        } 
    }

    /**
     * Returns the accumulated report built by ArtifactUpdateReport from all bunches.
     */
    public String getReport() {
        return report.getReport();
    }

    /**
     * Returns the last progress value published by execute.
     */
    public int getPercentage() {
        return percentage;
    }
    
    /**
     * Records a warning for an attribute together with the artifact summary used to identify it.
     */
    public void addWarning(String attributeUrl, JSONObject artifactObject) {
        report.addWarning(attributeUrl, artifactObject);
    }
    
    /**
     * Builds the warning payload holding the artifact's URI, its title, its first type URI and its
     * artifact format, using the type system's well-known title and format definitions.
     */
    private JSONObject createJSONObjectFromArtifact(Artifact artifact, IProjectTypeSystem typeSystem) {
        JSONObject jsonObject = new JSONObject();
        
        // add resource's URI
        String artifactUri = artifact.getUrl();
        jsonObject.put("resourceURI", artifactUri); //$NON-NLS-1$

        // add resource's title
        String titleAttrDef = typeSystem.getWellKnownAttributeDefinition(
                RRMType.WellKnownAttributeDefinition.Title).getUrl();
        String title = artifact.getAttribute(titleAttrDef).getAttrValue();
        jsonObject.put("title", title); //$NON-NLS-1$

        // add resource's type URI 
        /**
         * Can be more than one type. Will work ONLY with first
         */
        String artifactTypeUri = artifact.getOfTypeList().get(0);
        jsonObject.put("ofTypeURI", artifactTypeUri); //$NON-NLS-1$

        // add resource's artifact format
        String artifactFormatAttrDef = typeSystem.getWellKnownAttributeDefinition(
                RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
        String artifactFormat = artifact.getAttribute(artifactFormatAttrDef).getAttrValue();
        jsonObject.put("artifactFormat", artifactFormat); //$NON-NLS-1$  

        return jsonObject;
    }
    
    /**
     * Compares the stored resource with the edited one for the request's project and
     * configuration. A ForbiddenException is handled by the caller, which marks the artifact as
     * not updated.
     */
    private void checkPermissionsForUpdating(RestParams params, Resource toResource, Resource fromResource) {
        ArtifactUpdatePermissionsHandler handler = new ArtifactUpdatePermissionsHandler(Activator.getInstance(),
                params.getProjectContext(), params.getConfigurationUri(), params.getProjectContext(), toResource, fromResource);
        handler.handlePermissions();
    }

}
