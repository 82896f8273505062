/*
 * Header figure for requirements artifact lists that adds up to two custom columns, requirement
 * type and managed requirement, each only when showColumn allows it. getTypeForCustomColumn
 * reports the attribute type of those two keys and passes any other key to the superclass.
 * showType is overridden to return false.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ResourceManager;

public class RequirementsEntryHeaderFigure extends EntryHeaderFigure {
	/**
	 * Key of the managed-requirement column in the custom column map, both for showColumn and for
	 * type lookup; it is treated as a STRING attribute.
	 */
	public static final String MGT_REQ_COL = "managedRequirement";

	public RequirementsEntryHeaderFigure(
			ArtifactControlListEvent.GroupBy groupBy, 
			ArtifactListControlsFigure controlsFig,
			ResourceManager rManager,
			Map<ColumnIdentifier, String> attributeDescriptors,
			Map<ColumnIdentifier, DashboardColumn> calmDescriptors,
			Map<ColumnIdentifier, String> baseColumnDescriptors) {
		super(groupBy, controlsFig, rManager, attributeDescriptors, calmDescriptors, baseColumnDescriptors);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.figures.EntryHeaderFigure#showType()
	 */
	protected boolean showType() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.figures.EntryHeaderFigure#getCustomColumns()
	 */
	protected Map<String, IFigure> getCustomColumns() {
		// The map from the superclass is extended in place, so the columns it already held stay
		// and these two are added under their own keys.
		Map<String, IFigure> customFigs = super.getCustomColumns();
		
		boolean showType = showColumn(new ColumnIdentifier(ArtifactControlListEvent.SortBy.requirementType.getFieldName(), ArtifactControlListEvent.SortBy.requirementType.getFieldType()));
		boolean showManaged = showColumn(new ColumnIdentifier(MGT_REQ_COL, AttributeType.STRING));
		
		if (showType)
			customFigs.put(ArtifactControlListEvent.SortBy.requirementType.getFieldName(), createFlowPage(RDMUISearchMessages.RequirementType));
		if (showManaged)
			customFigs.put(MGT_REQ_COL, createFlowPage(ExplorerMessages.ManagedRequirementLabel));
		
		return customFigs;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.figures.EntryHeaderFigure#getTypeForCustomColumn(java.lang.String)
	 */
	@Override
	protected AttributeType getTypeForCustomColumn(String key) {
		// Must match the types used in getCustomColumns: the managed column is STRING, and
		// requirement type uses the sort field's own type.
		if (MGT_REQ_COL.equals(key))
			return AttributeType.STRING;
		
		if (ArtifactControlListEvent.SortBy.requirementType.getFieldName().equals(key)) {
			return ArtifactControlListEvent.SortBy.requirementType.getFieldType();
		}
		
		return super.getTypeForCustomColumn(key);
	}
}
