package com.ibm.team.apt.internal.service.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.apt.api.common.internal.CombinedIdentifier;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.ProgressMode;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.plantype.IColorizeDescription;
import com.ibm.team.apt.internal.common.plantype.IColumnDescriptor;
import com.ibm.team.apt.internal.common.plantype.IFilterDescription;
import com.ibm.team.apt.internal.common.plantype.IGroupModeDescription;
import com.ibm.team.apt.internal.common.plantype.IParameter;
import com.ibm.team.apt.internal.common.plantype.IPlanModeDescription;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanMode;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanModeHandle;
import com.ibm.team.apt.internal.common.plantype.ISortModeDescription;
import com.ibm.team.apt.internal.common.plantype.IViewModeDescription;
import com.ibm.team.apt.internal.common.process.ConfigurationElementCache;
import com.ibm.team.apt.internal.common.process.ConfigurationElementFactory;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.dto.ColorizeDTO;
import com.ibm.team.apt.internal.common.rest.dto.ColumnDescriptorDTO;
import com.ibm.team.apt.internal.common.rest.dto.ConfigurationDTO;
import com.ibm.team.apt.internal.common.rest.dto.ParameterDTO;
import com.ibm.team.apt.internal.common.rest.dto.SharedPlanModeDTO;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.items.ProcessAreaSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemAttributeSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("restriction")
public class PlanRestService extends AbstractPlanService implements IPlanRestService {

    private static final Log fgLogger = LogFactory.getLog(PlanRestService.class);

    /**
     * Saves a plan mode configuration.
     * @param serializer Serialization helper.
     * @param dto Serialization DTO that should be saved.
     * @param isNew Whether this is a new shared plan mode rather than an existing one.
     * @return serializes the newly created or updated plan mode.
     * @throws TeamRepositoryException when any fetch or save operation fails.
     */
    private String savePlanMode(WebUISerializer serializer, SharedPlanModeDTO dto, boolean isNew) throws TeamRepositoryException {
        ISharedPlanMode sharedPlanMode;
        final IProjectAreaHandle projectArea;
        if (isNew == false) {
            // The item id of an existing plan mode holds two ids: the first is the project area
            // and the second is the shared plan mode itself.
            CombinedIdentifier combinedIdentifier = new CombinedIdentifier(dto.getItemId());
            projectArea = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, combinedIdentifier.first());
            ISharedPlanModeHandle handle = (ISharedPlanModeHandle) RestUtils.createItemHandle(ISharedPlanMode.ITEM_TYPE, combinedIdentifier.second());
            sharedPlanMode = (ISharedPlanMode) serializer.getContext().fetchItem(handle).getWorkingCopy();
            
            ConfigurationElementCache cacheIfExists = getPlanningCommon().getConfigurationElementCacheIfExists(projectArea);
            if (cacheIfExists != null) {
                // Returning false makes the cache treat its entry for this plan mode as stale, so
                // the next lookup reads the version saved below rather than the old cached one.
                cacheIfExists.validate(handle.getItemId(), new ConfigurationElementCache.IInvalidationStrategy() {
                    public boolean validate(Object cachedState) {
                        return false;
                    }
                });
            }
        } else {
            // A new plan mode is owned by the process area from the DTO. The project area is then
            // taken from that fetched process area, so both branches set projectArea before the
            // process store is looked up.
            sharedPlanMode = (ISharedPlanMode) ISharedPlanMode.ITEM_TYPE.createItem();
            sharedPlanMode.setOwner(RestUtils.createItemHandle(dto.getOwner()));
            sharedPlanMode.setPlan(RestUtils.getItemId(dto.getScope()));
            IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) sharedPlanMode.getOwner();
            IProcessArea processArea = (IProcessArea) serializer.getContext().fetchItem(processAreaHandle, ProcessAreaSerializable.PROFILE);
            projectArea = processArea.getProjectArea();
        }
        ArrayList<Object> toSerialize = new ArrayList<Object>();
        
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(projectArea, null);
        
        IPlanModeDescription description = ConfigurationElementFactory.emptyInstance(IPlanModeDescription.class);
        description.setId(dto.getId());
        description.setDisplayName(dto.getLabel());
        description.setProgressMode(ProgressMode.fromValue(dto.getBarMode()));

        ConfigurationDTO viewModeDto = dto.getViewMode();
        IViewModeDescription viewMode = getPlanningCommon().findConfigurationElement2(
                IViewModeDescription.class,
                viewModeDto.getId(),
                process,
                null);
        // The view mode is not defined in the process configuration, so it is built from the DTO.
        // It is added to toSerialize so its definition is written into the plan mode's own data
        // and can be found again on load.
        if (viewMode == null) {
            viewMode = ConfigurationElementFactory.emptyInstance(IViewModeDescription.class);
            viewMode.setId(viewModeDto.getId());
            viewMode.setDisplayName(viewModeDto.getLabel());
            viewMode.setImplementationName(viewModeDto.getImplementation());
            toSerialize.add(viewMode);
        }
        // Parameters from the DTO are copied onto the view mode whether it was found or newly
        // built.
        ParametersHelper.copyParametersIfNotAbsent(viewModeDto, viewMode);
        description.setViewMode(viewMode);
        
        // Segment 1 of the group mode item id is the id used for the lookup.
        description.setGroupMode(getPlanningCommon().findConfigurationElement2(
                IGroupModeDescription.class,
                RestUtils.getItemIdSegment(dto.getGroupMode(), 1),
                process,
                null));
        
        ConfigurationDTO sortModeDto = dto.getSortMode();
        ISortModeDescription sortMode = getPlanningCommon().findConfigurationElement2(
                        ISortModeDescription.class,
                        sortModeDto.getId(),
                        process,
                        null);
        String sortModeId = sortMode.getId();
        // Only the two ranking sort modes take parameters from the DTO and are written into the
        // plan mode's data. Any other sort mode is stored by reference only, and parameters sent
        // for it are ignored.
        if(sortModeId.equals("com.ibm.team.apt.sortmode.newRanking") || sortModeId.equals("com.ibm.team.apt.sortmode.ranking")) { //$NON-NLS-1$ //$NON-NLS-2$
            if(sortModeDto.getParameters() != null) {
                IParameter.Factory factory = IParameter.FACTORY;
                IParameter[] parameters = sortMode.getParameters();
                for(Iterator<JSONObject> paramsIter = sortModeDto.getParameters().iterator(); paramsIter.hasNext(); ) {
                    ParameterDTO param = ProxyFactory.createPutItemsParamWrapper(ParameterDTO.class, paramsIter.next());
                    // Parameters are merged onto the sort mode's existing ones. A key that is
                    // already present, or repeated in the DTO, is overwritten, so the last value
                    // for a key wins.
                    parameters = factory.appendOrOverwrite(parameters, factory.create(param.getKey(), param.getValue()));
                }
                sortMode.setParameters(parameters);
            }
            toSerialize.add(sortMode);
        }
        description.setSortMode(sortMode);
        
        List filter = dto.getFilters();
        if (!filter.isEmpty()) {
            IFilterDescription[] descriptions = new IFilterDescription[filter.size()];
            for (ListIterator<JSONObject> iter = filter.listIterator(); iter.hasNext(); ) {
                // The index is read before next() advances, so descriptions[i] keeps the DTO list
                // order.
                int i = iter.nextIndex();
                ConfigurationDTO filterDto = ProxyFactory.createPutItemsParamWrapper(ConfigurationDTO.class, iter.next());
                IFilterDescription filterDescription = getPlanningCommon().findConfigurationElement2(
                        IFilterDescription.class,
                        filterDto.getId(),
                        process,
                        null);
                // Only filters unknown to the process configuration are built inline and
                // serialized. Known filters are referenced and keep their configured parameters.
                if (filterDescription == null) {
                    filterDescription = ConfigurationElementFactory.emptyInstance(IFilterDescription.class);
                    filterDescription.setId(filterDto.getId());
                    filterDescription.setDisplayName(filterDto.getLabel());
                    filterDescription.setImplementationName(filterDto.getImplementation());
                    if (filterDto.getParameters() != null) {
                        IParameter.Factory factory = IParameter.FACTORY;
                        // An inline filter starts with no parameters, so only the DTO's parameters
                        // apply. This differs from the ranking sort mode, whose parameters are
                        // merged onto existing ones.
                        IParameter[] parameters = new IParameter[0];
                        for(Iterator<JSONObject> paramsIter = filterDto.getParameters().iterator(); paramsIter.hasNext(); ) {
                            ParameterDTO param = ProxyFactory.createPutItemsParamWrapper(ParameterDTO.class, paramsIter.next());
                            parameters = factory.appendOrOverwrite(parameters, factory.create(param.getKey(), param.getValue()));
                        }
                        filterDescription.setParameters(parameters);
                    }
                    toSerialize.add(filterDescription);
                }
                descriptions[i] = filterDescription;
            }
            description.setFilters(descriptions);
        }
        
        List columns = dto.getColumns();
        if (!columns.isEmpty()) {
            // Columns are always built fresh from the DTO, in list order, and are never looked up
            // as shared elements.
            IColumnDescriptor[] descriptions = new IColumnDescriptor[columns.size()];
            for (ListIterator<JSONObject> iter = columns.listIterator(); iter.hasNext(); ) {
                int i = iter.nextIndex();
                JSONObject next = iter.next();
                ColumnDescriptorDTO columnDTO = ProxyFactory.createPutItemsParamWrapper(ColumnDescriptorDTO.class, next);
                IColumnDescriptor column = ConfigurationElementFactory.emptyInstance(IColumnDescriptor.class);
                column.setWidth(columnDTO.getWidth());
                // The attribute is resolved from segment 1 of the column's attribute item id.
                column.setAttribute(getPlanningCommon().findConfigurationElement2(
                        IAttributeDefinitionDescriptor.class,
                        RestUtils.getItemIdSegment(columnDTO.getAttribute(), 1),
                        process,
                        null));
                IParameter.Factory factory = IParameter.FACTORY;
                IParameter[] parameters = new IParameter[0];
                List<JSONObject> parameterDtos = columnDTO.getParameters();
                // Duplicate parameter keys within one column collapse to the last value.
                for (JSONObject parameterDto : parameterDtos) {
                    ParameterDTO param = ProxyFactory.createPutItemsParamWrapper(ParameterDTO.class, parameterDto);
                    parameters = factory.appendOrOverwrite(parameters, factory.create(param.getKey(), param.getValue()));
                }
                column.setParameter(parameters);
                descriptions[i] = column;
            }
            description.setColumns(descriptions);
        }
        List colorDTOs = dto.getColors();
        // Colors may be null or empty, and then no colors are set. Filters, columns and checks are
        // read with no null check.
        if (colorDTOs != null && colorDTOs.size() > 0) {
            // Colors are stored in DTO order, and each keeps its own priority value as given.
            IColorizeDescription[] colors = new IColorizeDescription[colorDTOs.size()];
            for (int i = 0; i < colorDTOs.size(); i++) {
                ColorizeDTO colorizeDTO = ProxyFactory.createPutItemsParamWrapper(ColorizeDTO.class, (JSONObject) colorDTOs.get(i));
                IColorizeDescription newColor = ConfigurationElementFactory.emptyInstance(IColorizeDescription.class);
                newColor.setEnabled(colorizeDTO.isEnabled());
                newColor.setPriority(colorizeDTO.getPriority());
                newColor.setLabel(colorizeDTO.getLabel());
                newColor.setValue(colorizeDTO.getColor());
                newColor.setExpression(colorizeDTO.getExpression());
                colors[i] = newColor;
            }
            description.setColors(colors);
        }
        
        List checks = dto.getChecks();
        int n = checks.size();
        if (n > 0) {
            IAttributeDefinitionDescriptor[] checkAttrs = new IAttributeDefinitionDescriptor[n];
            // Each check is a handle string. Segment 1 of it identifies the attribute definition,
            // and the array keeps the list order.
            for (ListIterator iter = checks.listIterator(); iter.hasNext(); ) {
                int i = iter.nextIndex();
                String handleValue = (String) iter.next();
                checkAttrs[i] = getPlanningCommon().findConfigurationElement2(
                        IAttributeDefinitionDescriptor.class,
                        RestUtils.getItemIdSegment(handleValue, 1),
                        process,
                        null);
            }
            description.setPlanChecks(checkAttrs);
        }
        
        // The description goes in last, after any inline view mode, sort mode or filters it refers
        // to, and all of them share one "auxiliaryData" memento.
        toSerialize.add(description);
        XMLMemento memento = XMLMemento.createWriteRoot("auxiliaryData"); //$NON-NLS-1$
        for (Object object : toSerialize) {
            ConfigurationElementFactory.serializeIntoConfigData(object, memento);
        }
        try {
            sharedPlanMode.setDescription(memento.asXMLString());
        } catch (IOException e) {
            // The memento's IOException is wrapped so the method only declares
            // TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
        sharedPlanMode = saveSharedPlanMode(sharedPlanMode, serializer.getContext().getItemStore());
        // The saved item, not the working copy, is serialized, so the response shows the stored
        // state.
        return serializer.sharedPlanMode(sharedPlanMode, projectArea, 2);
    }
    
    @Override
    public ResultDTO postGetWorkItemAttributeValues(AttributeValueParams params) throws TeamRepositoryException {
        // The meter is created from the request flags. Its results are appended to the finished
        // DTO at the end.
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetWorkItemAttributeValues"); //$NON-NLS-1$
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        IItemHandle[] attributeHandles = new IItemHandle[params.a.length];
        for (int i = 0; i < params.a.length; i++) {
            attributeHandles[i] = RestUtils.createItemHandle(params.a[i]);
        }
        List<IItem> attributes = serializer.getContext().fetchItems(Arrays.asList(attributeHandles), WorkItemAttributeSerializable.PROFILE);
        
        // A set is used so the properties of several attributes merge without duplicates. Built-in
        // attributes add their own identifier. Any custom attribute adds the whole custom property
        // group, which the set adds only once.
        Set<String> properties = new HashSet<String>();
        properties.addAll(IWorkItem.SMALL_PROFILE.getProperties());
        for (IItem item : attributes) {
            IAttribute attribute = (IAttribute) item;
            if (attribute.isBuiltIn()) {
                properties.add(attribute.getIdentifier());
            } else {
                properties.addAll(IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES);
            }
        }
        // Work items are fetched once with the union of properties needed by every requested
        // attribute.
        List<IItem> workItems = serializer.getContext().fetchItems(RestUtils.createItemHandles(params.h), properties.toArray(new String[properties.size()]));
        
        // Results are ordered by attribute first, then by work item. For example, 2 attributes and
        // 3 work items give 6 entries, and the first 3 belong to params.a[0].
        for (String attributeId : params.a) {
            IItemHandle attributeHandle = RestUtils.createItemHandle(attributeId);
            IAttribute attribute = (IAttribute) serializer.getContext().fetchItem(attributeHandle, WorkItemAttributeSerializable.PROFILE);
            for (IItem item : workItems) {
                IWorkItem workItem = (IWorkItem) item;
                result.getItems().add(serializer.attributeValue(workItem, attribute, 2));
            }
        }
        // When flag bit 1 is set, referenced items are left out of the result.
        if (Flags.isNotSet(params.flags, 1)) {
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    @Override
    public ResultDTO postGetWorkItemAttributeValueSets(WorkItemAttributeValueSetsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetWorkItemAttributeValueSets"); //$NON-NLS-1$
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
        // Exactly one entry is added per requested attribute, in request order. The caller can
        // therefore match results to attributes by position.
        for (String attributeId : params.a) {
            IItemHandle attributeHandle = RestUtils.createItemHandle(attributeId);
            IAttribute attribute = (IAttribute) serializer.getContext().fetchItem(attributeHandle, WorkItemAttributeSerializable.PROFILE);
            // The owner check is made by identifier and comes before the type checks.
            if (IWorkItem.OWNER_PROPERTY.equals(attribute.getIdentifier())) {
                List<IContributor> items = fetchOwnerValues(planHandle, serializer);
                result.getItems().add(serializer.valueSet(attribute, planHandle, items, 2));
            }
            else if (attribute.getAttributeType().equals("interval")) { //$NON-NLS-1$
                Collection<IIteration> values = fetchIterationValues(planHandle, itemStore);
                result.getItems().add(serializer.valueSet(attribute, planHandle, values, 2));
            }
            else if (IWorkItem.CATEGORY_PROPERTY.equals(attribute.getIdentifier())) {
                List<ICategory> categories = fetchCategoryValues(planHandle, serializer);
                result.getItems().add(serializer.valueSet(attribute, planHandle, categories, 2));
            }
            else if (attribute.getAttributeType().equals("deliverable")) { //$NON-NLS-1$
                Collection<IDeliverable> releases = fetchReleaseValues(planHandle, serializer);
                result.getItems().add(serializer.valueSet(attribute, planHandle, releases, 2));
            }
            else {
                // Unsupported attributes still get an entry, a fixed marker string, so positions
                // stay aligned.
                result.getItems().add("_sM_UI_9bEd24fuo2IY3YYw"); //$NON-NLS-1$
            }
        }
        // Unlike the values request, referenced items are always included here.
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }
    
    /**
     * Categories are returned sorted by depth, then by label.
     */
    protected List<ICategory> fetchCategoryValues(IIterationPlanRecordHandle planHandle, WebUISerializer serializer) throws TeamRepositoryException {
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        List<ICategory> categories = resolveHelper.fetchTeamAreaCategories();
        Collections.sort(categories, new CategoryComparator(serializer));
        return categories;
    }
    /**
     * Orders categories so all shallower ones come before deeper ones, whatever their labels.
     * Within one depth they are ordered by localized label. For example, a depth 1 category "Z"
     * sorts before a depth 2 category "A".
     */
    private final class CategoryComparator implements Comparator<ICategory> {
        private final WebUISerializer fSerializer;
        private CategoryComparator(WebUISerializer serializer) {
            fSerializer = serializer;
        }
        public int compare(ICategory o1, ICategory o2) {
            if (o1.getDepth() != o2.getDepth()) {
                if (o1.getDepth() > o2.getDepth()) {
                    return 1;
                } else {
                    return -1;
                }
            }
            // Labels are looked up only when depths are equal.
            try {
                String labelLeft = fSerializer.getContext().getServerLabelProvider().getText(o1);
                String labelRight = fSerializer.getContext().getServerLabelProvider().getText(o2);
                // Collator.getInstance() uses the default locale, so the order can differ between
                // server locales.
                return Collator.getInstance().compare(labelLeft, labelRight);
            } catch (TeamRepositoryException e) {
                // compare cannot throw a checked exception, so label failures escape
                // Collections.sort as a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Deliverables visible in the plan's project area are returned sorted by localized label.
     */
    protected Collection<IDeliverable> fetchReleaseValues(IIterationPlanRecordHandle planHandle, WebUISerializer serializer) throws TeamRepositoryException {
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IProjectArea projectArea = resolveHelper.getProjectArea();
        // The false argument is passed through to the deliverable lookup unchanged.
        List<IDeliverable> deliverables = getWorkItemServer().findVisibleDeliverablesByProjectArea(projectArea,false, IDeliverable.FULL_PROFILE, null);
        Collections.sort(deliverables, new ItemComparator(serializer));
        return deliverables;
    }
    /**
     * Orders any items by their server label using the default-locale collator. Label lookup
     * failures are rethrown unchecked from the sort.
     */
    private final class ItemComparator implements Comparator<IItem> {
        private final WebUISerializer fSerializer;
        private ItemComparator(WebUISerializer serializer) {
            fSerializer = serializer;
        }
        public int compare(IItem left, IItem right) {
            try {
                String labelLeft = fSerializer.getContext().getServerLabelProvider().getText(left);
                String labelRight = fSerializer.getContext().getServerLabelProvider().getText(right);
                return Collator.getInstance().compare(labelLeft, labelRight);
            } catch (TeamRepositoryException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
