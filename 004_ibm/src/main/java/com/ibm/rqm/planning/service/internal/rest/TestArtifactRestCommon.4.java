package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionableItemHandle;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.editor.SectionJSONUtil;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotOrigin;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {

    /**
     * @return a SnapshotInfo object to indicate this plan is a snapshot
     * @throws TeamRepositoryException
     */
    protected SnapshotInfo createSnapshotInfo(IVersionableItem versionable) throws TeamRepositoryException {
        SnapshotInfo snapshotInfo = RestFactory.eINSTANCE.createSnapshotInfo();

        snapshotInfo.setName(versionable.getName());
        snapshotInfo.setRevision(versionable.getRevision());
        snapshotInfo.setDescription(versionable.getDescription());

        final IRepositoryItemService rSvc = getItemService();

        final IQualityManagerConfigurationService qmConfigSvc = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        final IProcessAreaHandle processArea = versionable.getProcessArea();
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(rSvc, processArea);
        IConfiguration configuration = qmConfigSvc.getPrimordialStream(projectArea);

        final IVersionableItem firstState = runWithActiveConfiguration(new Callable<IVersionableItem>() {
            @Override
            public IVersionableItem call() throws Exception {
                // fetch the first state to setup the creation date and the origin
                final IAuditableHandle[] statesHandles = rSvc.fetchAllStates(versionable);
                final IVersionableItemHandle firstStateHandle = (IVersionableItemHandle) statesHandles[statesHandles.length - 1];
                if (firstStateHandle.hasStateId()) {
                    return (IVersionableItem) rSvc.fetchState(firstStateHandle, null);
                } else {
                    return (IVersionableItem) rSvc.fetchItem(firstStateHandle, null);
                }
            }
        }, configuration);

        snapshotInfo.setCreated(firstState.modified());
        snapshotInfo.setItemId(versionable.getItemId().getUuidValue());

        if (versionable.getModifiedBy() != null) {
            final IContributor contributor = (IContributor) rSvc.fetchItem(firstState.getModifiedBy(), null);
            snapshotInfo.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));
        }

        //Fetch the TestCase item that this snapshot was taken of
        if (versionable instanceof IVersionedTestCase) {
            IVersionedTestCase versionedTestCase = (IVersionedTestCase) versionable;
            ITestCaseHandle testcase = versionedTestCase.getTestCase();
            snapshotInfo.setArtifactId(testcase.getItemId().getUuidValue());
        }

        if (versionable.getOriginItem() != null) {
            final IVersionableItem origin = (IVersionableItem) rSvc.fetchItem(versionable.getOriginItem(), null);

            SnapshotOrigin originDTO = RestFactory.eINSTANCE.createSnapshotOrigin();
            originDTO.setRevision(origin.getRevision());

            if (origin instanceof IVersionedTestPlan) {
                final IVersionedTestPlan snapshot = (IVersionedTestPlan) origin;

                final IAuditableHandle auditableHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(snapshot.getTestPlan().getItemId(),
                        origin.getVersionStateId());

                final ITestPlan testPlan = (ITestPlan) rSvc.fetchState(auditableHandle, null);
                originDTO.setId(testPlan.getId());
                originDTO.setName(testPlan.getName());
                originDTO.setItemType(itemTypeToDisplayType(testPlan.getItemType()));
            } else if (origin instanceof IVersionedTestCase) {
                final IVersionedTestCase snapshot = (IVersionedTestCase) origin;

                final IAuditableHandle auditableHandle = (IAuditableHandle) ITestCase.ITEM_TYPE.createItemHandle(snapshot.getTestCase().getItemId(),
                        origin.getVersionStateId());

                final ITestCase testCase = (ITestCase) rSvc.fetchState(auditableHandle, null);
                originDTO.setId(testCase.getId());
                originDTO.setName(testCase.getName());
                originDTO.setItemType(itemTypeToDisplayType(testCase.getItemType()));
            } else if (origin instanceof IVersionedExecutionScript) {
                final IVersionedExecutionScript snapshot = (IVersionedExecutionScript) origin;

                final IAuditableHandle auditableHandle = (IAuditableHandle) IExecutionScript.ITEM_TYPE.createItemHandle(snapshot.getExecutionScript().getItemId(),
                        origin.getVersionStateId());

                final IExecutionScript script = (IExecutionScript) rSvc.fetchState(auditableHandle, null);
                originDTO.setId(script.getId());
                originDTO.setName(script.getName());
                originDTO.setItemType(itemTypeToDisplayType(script.getItemType()));
            }

            snapshotInfo.setSnapshotOrigin(originDTO);
        }
        return snapshotInfo;
    }

    protected String getSnapshotPostfixName(SnapshotInfo snapshotInfo) {
        return Messages.getClientString("Planning_ArtifactSnapshotInfo", new Object[] { " ", snapshotInfo.getName() }); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected void assertNewSectionPermission(IProcessAreaHandle processArea) throws TeamRepositoryException {
        // No permission check is performed here
    }

    protected void assertNoRetiredApprovalConstraint(IProjectAreaHandle projectArea, String constraintId) throws TeamRepositoryException {
        if (hasTransitionConstraint(projectArea, constraintId)) {
            throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_TestArtifactRestCommon_4")); //$NON-NLS-1$
        }
    }

    protected boolean isSectionHeaderModified(final IProjectAreaHandle projectArea, List<ISection> existingSections, JSONObject sectionJSON)
            throws TeamRepositoryException {
        String sectionId = RestUtils.getString(sectionJSON, "id"); //$NON-NLS-1$
        boolean isAddingSectionToArtifact = true;
        if (sectionId == null) {
            return false;
        }

        ITemplateSectionRestService.GetSectionParms params = new ITemplateSectionRestService.GetSectionParms();
        params.id = sectionId;
        params.processAreaUUID = projectArea.getItemId().getUuidValue();
        ITemplateSectionRestService templateSectionsService = (ITemplateSectionRestService) getService(ITemplateSectionRestService.class);
        final Section[] webEditorSections = templateSectionsService.getSections(params);

        // Check if the ID exists in the sections already on the artifact. If it does not, the section is being added.
        for (ISection section : existingSections) {
            if (sectionId.equals(section.getId())) {
                isAddingSectionToArtifact = false;

                String newName = RestUtils.getString(sectionJSON, "name"); //$NON-NLS-1$
                String newDescription = RestUtils.getString(sectionJSON, "description"); //$NON-NLS-1$

                if (newName == null) {
                    return true;
                }

                if (!newName.equals(section.getName())) {
                    return true;
                }

                String currentSectionDescription = section.getDescription();

                if (!RestUtils.isParameterSet(newDescription)) {
                    for (Section webEditorSection : webEditorSections) {
                        if (isEqualSectionFieldWithJson(webEditorSection.getName(), newName)
                                && isEqualSectionFieldWithJson(webEditorSection.getDescription(), currentSectionDescription)) {
                            return false;
                        }
                    }

                    //Current section description is not the default description
                    if (RestUtils.isParameterSet(currentSectionDescription)) {
                        return true;
                    }

                    continue;
                }

                if (!newDescription.equals(currentSectionDescription)) {
                    return true;
                }
            }
        }

        // Compare it with the template sections
        if (isAddingSectionToArtifact) {
            String newName = RestUtils.getString(sectionJSON, "name"); //$NON-NLS-1$
            String newDescription = RestUtils.getString(sectionJSON, "description"); //$NON-NLS-1$
            RestUtils.getString(sectionJSON, "content"); //$NON-NLS-1$

            // Treat empty strings and null the same for description
            for (Section webEditorSection : webEditorSections) {
                if (isEqualSectionFieldWithJson(webEditorSection.getName(), newName)
                        && ((!RestUtils.isParameterSet(newDescription)) || (isEqualSectionFieldWithJson(webEditorSection.getDescription(), newDescription)))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static boolean isEqualSectionFieldWithJson(String sectionField, String jsonField) {
        //Treat an empty jsonField as null when the section field is null
        if (jsonField != null && jsonField.equalsIgnoreCase("") && sectionField == null) { //$NON-NLS-1$
            jsonField = null;
        }
        return CommonUtils.equalsIgnoreCase(sectionField, jsonField);
    }

    protected boolean isModifyingAnySectionHeader(final IProjectAreaHandle projectArea, String sectionJsonString, ISectionEnabledItem item)
            throws TeamRepositoryException {
        if (RestUtils.isParameterSet(sectionJsonString)) {
            boolean modifyHeaders = false;
            JSONArray jsonArray = JSONUtil.toJSONArray(sectionJsonString);
            JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
            boolean result = false;
            for (JSONObject sectionJSON : jObjects) {
                result = isSectionHeaderModified(projectArea, item.getSections(), sectionJSON);
                if (result) {
                    modifyHeaders = true;
                    break;
                }
            }
            return modifyHeaders;
        }
        return false;
    }

    protected boolean processSections(String sectionJsonString, String sectionsRemoved, ISectionEnabledItem sectionEnabledItem, String editorId,
            List<String> savedSections, IProcessAreaHandle processContextHandle) throws TeamRepositoryException {
        boolean addedOrRemoved = false;
        if (RestUtils.isParameterSet(sectionJsonString)) {
            JSONArray jsonArray = JSONUtil.toJSONArray(sectionJsonString);
            JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

            int startSectionCount = sectionEnabledItem.getSections().size();

            for (JSONObject sectionJSON : jObjects) {
                savedSections.add((String) sectionJSON.get("id")); //$NON-NLS-1$
                processSections(processContextHandle, sectionEnabledItem.getSections(), sectionJSON, editorId);
            }

            int finishSectionCount = sectionEnabledItem.getSections().size();
            if (startSectionCount < finishSectionCount) {
                addedOrRemoved = true;
            }
        }

        if (RestUtils.isParameterSet(sectionsRemoved)) {
            String[] removedSections = sectionsRemoved.split(","); //$NON-NLS-1$
            removeSections(sectionEnabledItem, removedSections);
            savedSections.addAll(Arrays.asList(removedSections));
            addedOrRemoved = true;
        }

        return addedOrRemoved;
    }

    protected List<ISection> processSections(IProcessAreaHandle processArea, List<ISection> existingSections, JSONObject sectionJSON, String editorId)
            throws TeamRepositoryException {
        // 1. Look for existing section
        String sectionId = (String) sectionJSON.get("id"); //$NON-NLS-1$
        ISection section = null;

        for (ISection existingSection : existingSections) {
            if (sectionId != null && sectionId.equals(existingSection.getId())) {
                section = existingSection;
                break;
            }
        }

        IProjectAreaHandle project = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), processArea);

        boolean isNewSection = section == null;
        boolean sectionExists = false;

        // 2. Create new section
        if (isNewSection) {
            sectionExists = doesSectionExist(project, editorId, sectionId);

            // Check permission
            if (!sectionExists) {
                assertNewSectionPermission(processArea);
            }

            section = (ISection) ISection.HELPER_TYPE.createHelper();
            section.setId(sectionId);
        }

        // 3. Apply new settings
        String name = (String) sectionJSON.get("name"); //$NON-NLS-1$
        if (RestUtils.isParameterSet(name)) {
            section.setName(name);
        } else if (isNewSection) {
            // In case none is passed, look for the name in the template sections
            ITemplateSectionRestService.GetSectionParms params = new ITemplateSectionRestService.GetSectionParms();
            params.id = sectionId;
            params.processAreaUUID = project.getItemId().getUuidValue();
            ITemplateSectionRestService templateSectionsService = (ITemplateSectionRestService) getService(ITemplateSectionRestService.class);
            final Section[] webEditorSections = templateSectionsService.getSections(params);
            boolean found = false;
            for (Section existingsection : webEditorSections) {
                if (sectionId.equals(existingsection.getId())) {
                    section.setName(existingsection.getName());
                    found = true;
                    break;
                }
            }

            if (!found) {
                section.setName(sectionId);
            }
        }

        String description = (String) sectionJSON.get("description"); //$NON-NLS-1$
        if (RestUtils.isParameterSet(description)) {
            section.setDescription(description);
        }

        if (sectionJSON.get("propertiesJsonString") != null || sectionJSON.get("properties") != null) { //$NON-NLS-1$ //$NON-NLS-2$
            JSONArray propertiesArray = null;
            if (sectionJSON.get("propertiesJsonString") != null) { //$NON-NLS-1$
                propertiesArray = JSONUtil.toJSONArray((String) sectionJSON.get("propertiesJsonString")); //$NON-NLS-1$
            } else {
                propertiesArray = JSONUtil.toJSONArray(sectionJSON.get("properties").toString()); //$NON-NLS-1$
            }
            if (propertiesArray.size() > 0) {
                section.getProperties().clear();

                JSONObject[] properties = (JSONObject[]) propertiesArray.toArray(new JSONObject[propertiesArray.size()]);
                for (JSONObject property : properties) {
                    final String key = (String) property.get("key"); //$NON-NLS-1$
                    final String value = (String) property.get("value"); //$NON-NLS-1$
                    final String propertyType = (String) property.get("propertyType"); //$NON-NLS-1$
                    if (key != null && value != null && propertyType != null) {
                        final IPropertyEntry propertyEntry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
                        propertyEntry.setKey(key);
                        propertyEntry.setValue(value);
                        propertyEntry.setPropertyType(propertyType);
                        section.getProperties().add(propertyEntry);
                    }
                }
            }
        }

        // Section data given as a list of typed attributes
        JSONArray attributeArray = (JSONArray) sectionJSON.get("attributes"); //$NON-NLS-1$
        if (attributeArray != null && attributeArray.size() > 0) {
            JSONObject[] attributes = (JSONObject[]) attributeArray.toArray(new JSONObject[attributeArray.size()]);
            for (JSONObject attribute : attributes) {
                final String type = (String) attribute.get("type"); //$NON-NLS-1$
                final String attributeName = (String) attribute.get("name"); //$NON-NLS-1$
                final Object value = attribute.get("value"); //$NON-NLS-1$
                if (value != null && value instanceof String) {
                    final String strValue = ((String) value).trim();
                    if ("richtext".equals(type)) { //$NON-NLS-1$
                        final IContent content = createIContent(strValue, "application/xhtml+xml"); //$NON-NLS-1$
                        section.setContent(content);
                    } else if ("grid".equals(type)) { //$NON-NLS-1$
                        final IContent content = createIContent(strValue, "application/xhtml+xml"); //$NON-NLS-1$
                        section.setContent(content);
                    }
                } else if (value instanceof Boolean) {
                    section.getBooleanExtensions().put(attributeName, value);
                } else if (value instanceof Integer) {
                    section.getIntExtensions().put(attributeName, value);
                }
            }
        } else {
            // Otherwise read the extensions and content from the section JSON itself.
            final ISection demarshalledSection = SectionJSONUtil.jsonToSection(sectionJSON);
            if (demarshalledSection != null) {
                section.getBooleanExtensions().putAll(demarshalledSection.getBooleanExtensions());
                section.getSmallStringExtensions().putAll(demarshalledSection.getSmallStringExtensions());
                section.getMediumStringExtensions().putAll(demarshalledSection.getMediumStringExtensions());
                section.getLargeSringExtensions().putAll(demarshalledSection.getLargeSringExtensions());
                section.getIntExtensions().putAll(demarshalledSection.getIntExtensions());
                // Just set up the new section with the content that has come in.
                section.setContent(demarshalledSection.getContent());
            }
        }

        if (isNewSection) {
            existingSections.add(section);
        }
        return existingSections;
    }

    protected boolean hasTransitionConstraint(IProjectAreaHandle projectAreaItemId, String constraintId) throws TeamRepositoryException {

        IOptionRestService.GetOptionParameters params = new IOptionRestService.GetOptionParameters();
        params.projectAreaItemId = projectAreaItemId.getItemId();
        params.category = IOptionRestService.ProjectCategory.ARTIFACT_STATE_TRANSITION_CONSTRAINTS.name();

        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);

        IOption option = optSvc.getProjectOption(params);
        try {
            JSONObject optionConstraint = JSONObject.parse(new StringReader(option.getValue()));
            Object[] constraints = JSONArray.parse(new StringReader(optionConstraint.get("constrains").toString())).toArray(); //$NON-NLS-1$

            for (Object constraint : constraints) {
                JSONObject jsonConstraint = (JSONObject) constraint;
                if (jsonConstraint.get("id").toString().equalsIgnoreCase(constraintId) //$NON-NLS-1$
                        && jsonConstraint.get("state").toString().equalsIgnoreCase("true")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return true;
                }

            }
        } catch (Exception e) {
            // can ignore the error
            return false;
        }
        return false;
    }

    private String getSectionName(ISection section) {
        String name = section.getName();
        return getTranslatedSectionName(name);
    }

    protected String getTranslatedSectionName(String sectionName) {
        String name = com.ibm.rqm.planning.service.internal.Messages.getClientString(sectionName);
        // never found a match in the bundle, just use the section name id
        if (name.startsWith("!") && name.endsWith("!")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            name = sectionName;
        }

        return name;
    }

    protected boolean sortSections(List<ISection> sections, String sectionsOrder) {
        List<ISection> originalSections = new ArrayList<ISection>(sections.size());
        originalSections.addAll(sections);

        List<String> order = Arrays.asList(sectionsOrder.split(","));
        ECollections.sort((EList) sections, new SectionComparator(order));

        // Make sure it really moved them and reordered them differently
        for (int i = 0; i < originalSections.size(); i++) {
            if (originalSections.get(i) != sections.get(i)) {
                return true;
            }
        }

        return false;
    }

    protected List<ISection> removeSections(ISectionEnabledItem sectionEnabledItem, String[] sectionIds) {
        List<ISection> sections = sectionEnabledItem.getSections();
        return removeSections(sections, sectionIds);
    }

    protected List<ISection> removeSections(List<ISection> sections, String[] sectionIds) {
        for (String sectionId : sectionIds) {
            for (ISection section : sections) {
                if (section.getId().equals(sectionId)) {
                    sections.remove(section);
                    break; // fetch next section id
                }
            }
        }
        return sections;
    }

}
