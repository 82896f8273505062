/*
 * Resolves and caches, per project area, the id of the work item attribute used for complexity.
 * findComplexityAttributeId calls the inherited checkCache, then looks in a per-area map keyed by
 * the state ids of the project area and its process provider. On a miss it reads the compiled
 * process XML of both areas, merges their configuration data with their deltas, and searches the
 * complexity configuration point before falling back to the legacy work item types configuration.
 * Every map access holds fLock, and flushCache and the inherited updateCache hook drop all entries
 * of one area.
 */
package com.ibm.team.apt.internal.service;

import com.ibm.team.apt.internal.common.duration.IComplexityAttribute;
import com.ibm.team.apt.internal.common.process.ConfigurationData;
import com.ibm.team.apt.internal.common.process.Path;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.util.ProcessDelta;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.CacheHelper;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.util.WorkItemsProcessConfigurationDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ComplexityAttributeIdCacheManager extends CacheHelper {
    
    /**
     * Held around each read and write of fCachedComplexityAttributeIds; the attribute lookup
     * itself runs outside it, so concurrent misses for one key may each compute, and the last put
     * is kept.
     */
    private final Object fLock = new Object();

    /**
     * Outer key is the project area's item id; inner key comes from createKey, so a newly saved
     * state of either area gives a new inner key, while older entries stay until the area is
     * flushed.
     */
    private final Map<UUID, Map<String,String>> fCachedComplexityAttributeIds = 
            new HashMap<UUID, Map<String,String>>();
    
    private final IContentService fContentService;

    public ComplexityAttributeIdCacheManager(IAuditableCommon auditableCommon, IContentService contentService) {
        super(auditableCommon);
        fContentService = contentService;
    }
    
    /**
     * A null result is stored too, but a stored null cannot be told apart from a missing entry, so
     * areas without any complexity attribute recompute on every call.
     */
    public String findComplexityAttributeId(IProjectArea projectArea, IProjectArea processProvider) throws TeamRepositoryException {
        this.checkCache(projectArea, null);
        String complexityAttributeId = getCachedComplexityAttributeId(projectArea, processProvider);
        if (complexityAttributeId == null) {
            complexityAttributeId = this.updateCache(projectArea, processProvider);
        }
        return complexityAttributeId;
    }

    private String getCachedComplexityAttributeId(IProjectArea projectArea, IProjectArea processProvider) throws TeamRepositoryException {
        String complexityAttributeId = null;
        synchronized(fLock) {
            // projectArea must be non-null here, even though createKey itself accepts null.
            Map<String, String> complexityAttributeIdMap = fCachedComplexityAttributeIds.get(projectArea.getItemId());
            if (complexityAttributeIdMap != null) {
                complexityAttributeId = complexityAttributeIdMap.get(createKey(projectArea, processProvider));
            }
        }
        return complexityAttributeId;
    }

    private String createKey(IProjectArea projectArea, IProjectArea processProvider) throws TeamRepositoryException {
        // Keys are joined with no separator; with no process provider the key is the area's state
        // uuid followed by the text null.
        return createKey(projectArea) + createKey(processProvider);
    }

    private String createKey(IAuditableHandle handle) throws TeamRepositoryException {
        // The literal text lets a missing provider still form a stable, distinct key.
        if (handle == null) {
            return "null";
        }

        IAuditableHandle auditable = handle;
        // A handle without a state id cannot give a state-based key; project areas are resolved to
        // their current state, and any other handle type is rejected.
        if (auditable.getStateId() == null) {
            if (auditable instanceof IProjectArea) {
                auditable = getAuditableCommon().resolveAuditable(auditable, ItemProfile.PROJECT_AREA_DEFAULT, null);
            }
            else {
                throw new IllegalStateException("Unsupported key");
            }
        }
        return auditable.getStateId().getUuidValue();
    }

    /**
     * The attribute is computed before taking the lock, then the inner map is created on first use
     * and the result, possibly null, is stored and returned.
     */
    private String updateCache(IProjectArea projectArea, IProjectArea processProvider) throws TeamRepositoryException {
        String complexityAttribute = findComplexityAttribute(projectArea, processProvider);
        synchronized(fLock) {
            Map<String, String> complexityAttributes = fCachedComplexityAttributeIds.get(projectArea.getItemId());
            if (complexityAttributes == null){
                complexityAttributes = new HashMap<String, String>();
                fCachedComplexityAttributeIds.put(projectArea.getItemId(), complexityAttributes);
            }
            complexityAttributes.put(createKey(projectArea, processProvider), complexityAttribute);            
        }
        return complexityAttribute;
    }

    private String findComplexityAttribute(IProjectArea projectArea, IProjectArea processProvider) throws TeamRepositoryException {
        // First, look for the 'attributeId' attribute defined in the complexity configuration.
        ConfigurationData configurationData = IComplexityAttribute.class.getAnnotation(ConfigurationData.class);
        // Only the first configuration point id named on the IComplexityAttribute annotation is
        // consulted; the annotation is assumed to be present.
        if (configurationData.value()[0] != null) {
            IProcessConfigurationData currentData = getProjectConfigurationData(projectArea, processProvider, configurationData.value()[0]);
            if (currentData != null) {
                IProcessConfigurationElement[] elements = currentData.getElements();
                if (elements != null && elements.length > 0) {
                    // The Path annotation gives the element name; the first matching element that
                    // carries an attributeId wins, and later matches are ignored.
                    Path path = IComplexityAttribute.class.getAnnotation(Path.class);
                    if (path != null) {
                        for (IProcessConfigurationElement element : elements) {
                            if (element != null && element.getName().equals(path.value())) {
                                String attributeId = element.getAttribute("attributeId");
                                if (attributeId != null) {
                                    return attributeId;
                                }
                            }
                        }
                    }
                }
            }
        }

        // If the attribute has not been found,
        // then fall back to the legacy complexity attribute in the work item types configuration.
        IProcessConfigurationData currentData = getProjectConfigurationData(projectArea, processProvider, "com.ibm.team.workitem.configuration.workItemTypes");
        // Ids that are empty or whitespace only from the legacy lookup count as not found, so the
        // method then returns null.
        if (currentData != null) {
            String complexityAttributeId = LegacyComplexityAttributeUtil.findLegacyComplexityAttribute(currentData);
            if (complexityAttributeId != null && complexityAttributeId.trim().length() > 0) {
                return complexityAttributeId;
            }
        }

        // If neither approach yields a complexityAttribute, then return null.
        return null;
    }

    /**
     * The process provider supplies the base data and delta and projectArea the consumer side;
     * either area may be null or lack a model.
     */
    private IProcessConfigurationData getProjectConfigurationData(IProjectArea projectArea, IProjectArea processProvider, String configPointId) throws TeamRepositoryException {
        ConfigurationDataElement providerData = null;
        ConfigurationDataDeltaElement providerDelta = null;
        if (processProvider != null) {
            ProcessSpecificationModel processProviderModel = getProcessSpecificationModel(processProvider);
            if (processProviderModel != null) {
                providerData = WorkItemsProcessConfigurationDataUtil.getProjectConfigurationData(processProviderModel, configPointId);
                providerDelta = getProjectConfigurationDataDelta(processProviderModel, configPointId);
            }
        }

        ConfigurationDataElement consumerData = null;
        ConfigurationDataDeltaElement consumerDelta = null;
        if (projectArea != null) {
            ProcessSpecificationModel projectAreaModel = getProcessSpecificationModel(projectArea);
            if (projectAreaModel != null) {
                consumerData = WorkItemsProcessConfigurationDataUtil.getProjectConfigurationData(projectAreaModel, configPointId);
                consumerDelta = getProjectConfigurationDataDelta(projectAreaModel, configPointId);
            }
        }

        // Null is returned only when all four pieces are absent; any single piece is enough to
        // compute effective data.
        if (providerData == null && providerDelta == null && consumerData == null && consumerDelta == null) {
            return null;
        }
        return ProcessDelta.computeEffectiveConfigurationData(providerData, providerDelta, consumerData,
                consumerDelta);
    }

    private ProcessSpecificationModel getProcessSpecificationModel(IProjectArea projectArea) throws TeamRepositoryException {
        // The compiled process specification is read from the area's process data under a fixed
        // key; when it is absent the model stays null and that side contributes nothing.
        IContent content = (IContent) projectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml");
        ProcessSpecificationModel model = null;
        if (content != null) {
            model = new ProcessSpecificationModel();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The whole content is buffered in memory before decoding, using the character
            // encoding recorded on the content.
            fContentService.retrieveContent(content, stream);         
            try {
                // initialize reports parse failure by returning an exception rather than throwing,
                // so it is rethrown here as an unchecked IllegalArgumentException carrying only
                // the message.
                Exception exception = model.initialize(new String(stream.toByteArray(), content.getCharacterEncoding()));
                if (exception != null) {
                    throw new IllegalArgumentException(exception.getMessage());
                }
            } catch (UnsupportedEncodingException e) {
                // An unknown encoding name is wrapped so callers see a single checked exception
                // type.
                throw new TeamRepositoryException(e);
            } 
       }
        return model;
    }

    /**
     * Scans the deltas in order and returns the first whose data id matches configPointId; missing
     * model, project configuration or data all give null.
     */
    private ConfigurationDataDeltaElement getProjectConfigurationDataDelta(ProcessSpecificationModel model, String configPointId) throws TeamRepositoryException {
        if (model != null) {
            ProjectConfigurationElement projectConfiguration = model.getProjectConfiguration();
            if (projectConfiguration != null) {
                DataElement data = projectConfiguration.getData();
                if (data != null) {
                    ConfigurationDataDeltaElement[] configurations = data.getConfigurationDataDeltas();
                    // The deltas array itself is assumed non-null once data exists.
                    for (int i = 0; i < configurations.length; i++) {
                        ConfigurationDataDeltaElement configuration = configurations[i];
                        if (configuration.getConfigurationDataId().equals(configPointId)) {
                            return configuration;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flush cache for provided ProjectArea.
     */
    public void flushCache(IProjectAreaHandle projectArea) {
        synchronized(fLock) {
            // Drops every entry for the area, across all process provider keys, so the next lookup
            // recomputes.
            fCachedComplexityAttributeIds.remove(projectArea.getItemId());
        }
    }

    @Override
    protected void updateCache(IProjectAreaHandle projectAreaHandle, IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
        // The inherited refresh hook only flushes; recomputation waits until the next
        // findComplexityAttributeId call.
        flushCache(projectAreaHandle);
    }
}
