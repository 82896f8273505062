package com.ibm.team.workitem.common.internal.attributeValueProviders;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.CategoryTreeNode;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Returns the literals mapped to the value of the filter attribute of a work item.
 * If the identifier of the filter attribute is not configured, the first dependency
 * of the attribute whose type matches the source enumeration id is used as the
 * filter attribute.
 */
public class FilteringValueSetProvider extends AbstractValueSetProvider<Identifier<? extends ILiteral>> {
	/**
	 * The child XML configuration element of filtering value set providers 
	 * that specifies the filter attribute.
	 */
	public static final String FILTER_ATTRIBUTE = "filterAttribute"; //$NON-NLS-1$

	/**
	 * The child XML configuration element of filtering value set providers 
	 * that specifies the base enumeration.
	 */
	public static final String ENUMERATION = "enumeration"; //$NON-NLS-1$
	
	/**
	 * The synthetic attribute ID for the Team Area.
	 */
	public static final String SYNTHETIC_TEAM_AREA_ATTRIBUTE_ID = "com.ibm.team.workitem.teamArea"; //$NON-NLS-1$
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns all literals of the attribute's enumeration if a work item is not specified, or
	 * the literals mapped to the value of the filter attribute of the specified work item.
	 * </p>
	 * 
	 * @throws IllegalArgumentException if the filter attribute is not defined.
	 * @throws IllegalStateException if the specified filter attribute is not found in the work item
	 * or the enumeration of the attribute is not found.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<? extends Identifier<? extends ILiteral>> getValueSet(
			IValueSetProvider2.ValueSetProviderInput valueSetProviderInput, IProgressMonitor monitor)
			throws TeamRepositoryException {
		final IWorkItem workItem = valueSetProviderInput.getWorkItem();
		final IAttribute attribute = valueSetProviderInput.getAttribute();
		final IConfiguration configuration = valueSetProviderInput.getConfiguration();
		final IWorkItemCommon workItemCommon = valueSetProviderInput.getWorkItemCommon();
		
		// Without a work item there is nothing to filter on, so every literal of the enumeration
		// is returned, honouring the archived flag.
		if (workItem == null) {
			List<? extends ILiteral> literals = workItemCommon.resolveEnumeration(attribute, monitor).getEnumerationLiterals(valueSetProviderInput.includeArchivedValues());
			List<Identifier<? extends ILiteral>> identifiers = new ArrayList<Identifier<? extends ILiteral>>();
			for(ILiteral l : literals)
				identifiers.add(l.getIdentifier2());
			return identifiers;
		}
		
		Object filterAttributeValue = null;
		IAttribute filterAttribute = null;
		// The synthetic team area source has no real attribute; the value is the work item's
		// process area, used only when it is a team area, otherwise the value stays null and no
		// filter value is added.
		if (isSyntheticTeamAreaAttribute(configuration)) {
			IProcessAreaHandle processArea = workItemCommon.findProcessArea(workItem, monitor);
			if (processArea instanceof ITeamAreaHandle) {
				filterAttributeValue = processArea;
			}
		} else {
			filterAttribute = findFilterAttribute(attribute, workItem, workItemCommon, configuration, monitor);
			if (filterAttribute == null)
				throw new IllegalArgumentException(NLS.bind(Messages.getString("FilteringValueSetProvider.FILTER_ATTRIBUTE_NOT_DEFINED"), //$NON-NLS-1$
						Integer.valueOf(workItem.getId()), new Object[]{attribute.getDisplayName()}));

			// The attribute can exist in the project area but not on this work item's type.
			if (!workItem.hasAttribute(filterAttribute))
				throw new IllegalStateException(NLS.bind(Messages.getString("FilteringValueSetProvider.FILTER_ATTRIBUTE_NOT_FOUND"), //$NON-NLS-1$
						Integer.valueOf(workItem.getId()), new Object[]{attribute.getDisplayName()}));
			
			filterAttributeValue = workItem.getValue(filterAttribute);
		}
		// The filter value is normalised to strings so it can be matched against the configured
		// mapping; for example a Timestamp becomes its milliseconds and a Boolean becomes "true"
		// or "false".
		List<String> filterValues = new ArrayList<String>(1);
		if (filterAttributeValue instanceof Identifier<?>)
			filterValues.add(((Identifier<?>)filterAttributeValue).getStringIdentifier());
		else if (filterAttributeValue instanceof String)
			filterValues.add((String)filterAttributeValue);
		else if (filterAttributeValue instanceof SeparatedStringList) {
			SeparatedStringList list = (SeparatedStringList) filterAttributeValue;
			// Every entry of a multi-valued string list becomes its own filter value.
			filterValues.addAll(list);
		} else if (filterAttributeValue instanceof Timestamp) {
			Timestamp time = (Timestamp) filterAttributeValue;
			filterValues.add(String.valueOf(time.getTime()));
		} else if (filterAttributeValue instanceof Boolean) {
			filterValues.add(String.valueOf(filterAttributeValue));
		} else if (filterAttributeValue instanceof UUID) {
			filterValues.add(((UUID) filterAttributeValue).getUuidValue());
		} else if (filterAttributeValue instanceof Number) {
			filterValues.add(((Number) filterAttributeValue).toString());
		} else if (filterAttributeValue instanceof IItemHandle) {
			IItemHandle handle = (IItemHandle) filterAttributeValue;
			if (filterAttribute != null &&
					filterAttribute.getIdentifier().equals(IWorkItem.TARGET_PROPERTY) &&
					ValueProviderUtil.includeChildrenInMapping(configuration)) {
				// With children included, the iteration is listed along with its parents and
				// development line, so mappings set on an ancestor also apply.
				resolveParents((IIterationHandle) handle, filterValues, workItemCommon, monitor);
			} else if (filterAttribute != null &&
					filterAttribute.getIdentifier().equals(IWorkItem.CATEGORY_PROPERTY) &&
					ValueProviderUtil.includeChildrenInMapping(configuration)) {
				// The manager is fetched for the provided attribute's project area, not the work
				// item's.
				CategoriesManager manager = workItemCommon.getCategoriesManager(attribute.getProjectArea(), monitor);
				resolveParents(manager, (ICategoryHandle) handle, filterValues);
			} else if (isSyntheticTeamAreaAttribute(configuration) &&
					ValueProviderUtil.includeChildrenInMapping(configuration) &&
					handle instanceof ITeamAreaHandle) {
				// The project area is resolved only to reach its team area hierarchy.
				IProjectArea projectArea = (IProjectArea) workItemCommon.getAuditableCommon().resolveAuditable(attribute.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT, monitor);
				resolveParents(projectArea, (ITeamAreaHandle) handle, filterValues, workItemCommon, monitor);
			} else {
				// Otherwise the handle is matched by its item id alone.
				filterValues.add(handle.getItemId().getUuidValue());
			}
		}

		final IEnumeration<? extends ILiteral> enumeration = workItemCommon.resolveEnumeration(attribute, monitor);
		if (enumeration == null)
			throw new IllegalStateException(NLS.bind(Messages.getString("FilteringValueSetProvider.ENUMERATION_OF_FILTER_ATTRIBUTE_NOT_FOUND"), //$NON-NLS-1$
					Integer.valueOf(workItem.getId()), new Object[]{attribute.getDisplayName()})); 
		
		AttributeType attributeType = AttributeTypes.getAttributeType(attribute.getAttributeType());	
		// The literal ids of every filter value that has a mapping are collected; a value with
		// none adds nothing.
		List<String> literalIds = ValueProviderUtil.getMappedLiterals(configuration, filterValues);
		List<ILiteral> literals = new ArrayList<ILiteral>();
		// Build the list of literals
		for (String literalId : literalIds) {
			// The string id is converted to the attribute's own identifier type before lookup; ids
			// that name no literal, or an archived one when archived values are excluded, are
			// dropped.
			ILiteral lit = ((IEnumeration) enumeration).findEnumerationLiteral((Identifier) attributeType.valueOf(literalId, null), valueSetProviderInput.includeArchivedValues());
			if (lit != null)
				literals.add(lit);
		}
		
		// The end result should be sorted in the same order as the source enumeration
		Collections.sort(literals, new Comparator<ILiteral>() {
			@Override
			public int compare(ILiteral o1, ILiteral o2) {
				// Ordering is by position in the full enumeration; a literal missing there gets -1
				// and sorts first.
				return enumeration.getEnumerationLiterals().indexOf(o1) - enumeration.getEnumerationLiterals().indexOf(o2);
			}
		});
		
		// And now we return the final result
		List<Identifier<? extends ILiteral>> filteredValues = new ArrayList<Identifier<? extends ILiteral>>();
		for (ILiteral lit : literals) {
			filteredValues.add(lit.getIdentifier2());
		}
		
		return filteredValues;
	}

	private boolean isSyntheticTeamAreaAttribute(IConfiguration configuration) {
		// True only when the configured source enumeration id is exactly the synthetic team area
		// id.
		return SYNTHETIC_TEAM_AREA_ATTRIBUTE_ID.equals(ValueProviderUtil.getSourceEnumerationId(configuration));
	}
	
	/**
	 * Adds the team area and all its parents to the filter values.
	 * 
	 * @param projectArea The project area whose team area hierarchy is used
	 * @param teamAreaHandle The team area to resolve parents for
	 * @param itemIds The list to which to add the values
	 */
	private void resolveParents(IProjectArea projectArea, ITeamAreaHandle teamAreaHandle, List<String> itemIds, IWorkItemCommon common, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The team area itself is added before its ancestors, so the list runs from child up to
		// the root.
		ITeamArea teamArea = (ITeamArea) common.getAuditableCommon().resolveAuditable(teamAreaHandle, ItemProfile.TEAM_AREA_DEFAULT, monitor);
		itemIds.add(teamArea.getItemId().getUuidValue());
		
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		// Recursion ends at a team area with no parent in the hierarchy.
		if (hierarchy.getParent(teamArea) != null) {
			resolveParents(projectArea, hierarchy.getParent(teamArea), itemIds, common, monitor);
		}
	}

	/**
	 * Adds all parents of the iteration to the filter values. Note that an iteration's
	 * development line is also added to the list of values.
	 * 
	 * @param iterationHandle The iteration to resolve parents for
	 * @param itemIds The list to which to add the values
	 */
	private void resolveParents(IIterationHandle iterationHandle, List<String> itemIds, IWorkItemCommon common, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IIteration iteration = (IIteration) common.getAuditableCommon().resolveAuditable(iterationHandle, ItemProfile.ITERATION_DEFAULT, monitor);
		itemIds.add(iteration.getItemId().getUuidValue());
		// All iterations in a chain usually share one development line, so it is added only once.
		if (iteration.getDevelopmentLine() != null && !itemIds.contains(iteration.getDevelopmentLine().getItemId().getUuidValue())) {
			itemIds.add(iteration.getDevelopmentLine().getItemId().getUuidValue());
		}

		// Each recursion resolves the parent from the repository, one call per level.
		if (iteration.getParent() != null) {
			resolveParents(iteration.getParent(), itemIds, common, monitor);
		}
	}

	/**
	 * Adds all parents of the category to the filter values.
	 * 
	 * @param manager The categories manager that manages the categories
	 * @param categoryHandle The handle of the category for which to resolve the parents
	 * @param itemIds The list of values to which to add the parents' item IDs
	 */
	private void resolveParents(CategoriesManager manager, ICategoryHandle categoryHandle, List<String> itemIds) throws TeamRepositoryException {
		// The categories manager holds the tree, so no repository call is made per level.
		CategoryTreeNode node = manager.findNode(categoryHandle);
		itemIds.add(node.getCategory().getItemId().getUuidValue());
		if (node.getParent() != null) {
			resolveParents(manager, node.getParent().getCategory(), itemIds);
		}
	}

	/**
	 * Returns the filter attribute whose value is used for filtering the display values
	 * of the specified attribute.
	 * 
	 * @param attribute the attribute for which to get the filter attribute
	 * @param workItem the work item for which to get the filter attribute
	 * @param configuration represents the &lt;valueProvider&gt; element
	 * @param monitor progress monitor 
	 * @return the filter attribute if specified; otherwise the first dependency attribute
	 * whose type matches the source enumeration id
	 */
	private IAttribute findFilterAttribute(IAttribute attribute, IWorkItem workItem, IWorkItemCommon workItemCommon, IConfiguration configuration, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IAttribute filterAttribute = null;
		final IConfiguration filterAttributeConfiguration = configuration.getChild(FILTER_ATTRIBUTE);
		final String filterAttributeId = filterAttributeConfiguration == null ? null : filterAttributeConfiguration.getString("id"); //$NON-NLS-1$
		// An explicit filterAttribute element with an id takes precedence over searching the
		// dependencies.
		if (filterAttributeId != null) {
			// The id is looked up in the work item's project area and can come back null.
			filterAttribute = workItemCommon.findAttribute(workItem.getProjectArea(), WorkItemAttributes.getAttributeId(Identifier.create(IAttribute.class, filterAttributeId)), monitor);
		} else {
		    final String attributeType = ValueProviderUtil.getSourceEnumerationId(configuration);
		    filterAttribute = findDependency(attribute.getDependencies(), attributeType,
		            workItemCommon.getAuditableCommon(), monitor);
		}
		return filterAttribute;
	}

	/**
	 * Find the dependent attribute of the specified type, or <code>null</code> if there is none.
	 */
	private IAttribute findDependency(List<IAttributeHandle> dependencies, String attributeType,
			IAuditableCommon auditableCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<IAttribute> attributes = auditableCommon.resolveAuditables(
				dependencies, IAttribute.SMALL_PROFILE, monitor);
		for (IAttribute dependentAttribute : attributes) {
			// The first dependency in list order whose type matches wins; later matches are
			// ignored.
			if (dependentAttribute.getAttributeType().equals(attributeType))
				return dependentAttribute;
		}
		return null;
	}
}
