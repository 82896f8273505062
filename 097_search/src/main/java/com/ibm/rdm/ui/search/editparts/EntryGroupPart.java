/*
 * Holds one group's column settings: attribute, base and lifecycle column descriptors, column
 * order and custom offsets. Table rows read these when their parent is this group instead of the
 * list part. Each setting starts null and is only stored and returned here. They must therefore be
 * set before the rows' figures are built, because EntryPart reads them once while creating its
 * figure.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.Map;

/**
 * A group of entries in an artifact list in table form. Like the list's contents part it holds the
 * column settings that the entry parts below it read.
 */
public class EntryGroupPart extends GroupPart<EntryGroup> {

	/**
	 * Stored by reference without a copy, so later changes to the caller's array are seen by rows
	 * built afterwards.
	 */
	private int[] customOffsets;
	private Map<ColumnIdentifier, Integer> columnsOrder;
	private Map<ColumnIdentifier, String> attributeDescriptors;
	private Map<ColumnIdentifier, String> baseColumnDescriptors;
	private Map<ColumnIdentifier, DashboardColumn> calmDescriptors;

	public EntryGroupPart(EntryGroup group, ArtifactControlListEvent.GroupBy groupBy) {
		// Passes null icon and label providers to GroupPart.
		this(group, groupBy, null, null);
	}

	public EntryGroupPart(EntryGroup group, ArtifactControlListEvent.GroupBy groupBy, IconProvider iconProvider,
			LabelProvider labelProvider) {
		super(group, groupBy, iconProvider, labelProvider);
	}

	public int[] getCustomOffsets() {
		return customOffsets;
	}

	public void setCustomOffsets(int[] customOffsets) {
		this.customOffsets = customOffsets;
	}

	public Map<ColumnIdentifier, Integer> getColumnsOrder() {
		return columnsOrder;
	}

	public void setColumnsOrder(Map<ColumnIdentifier, Integer> columnsOrder) {
		this.columnsOrder = columnsOrder;
	}

	public Map<ColumnIdentifier, String> getAttributeDescriptors() {
		return attributeDescriptors;
	}

	public void setAttributeDescriptors(Map<ColumnIdentifier, String> attributeDescriptors) {
		this.attributeDescriptors = attributeDescriptors;
	}

	public Map<ColumnIdentifier, String> getBaseColumnDescriptors() {
		return baseColumnDescriptors;
	}

	public void setBaseColumnDescriptors(Map<ColumnIdentifier, String> baseColumnDescriptors) {
		this.baseColumnDescriptors = baseColumnDescriptors;
	}

	public Map<ColumnIdentifier, DashboardColumn> getCalmDescriptors() {
		return calmDescriptors;
	}

	public void setCalmDescriptors(Map<ColumnIdentifier, DashboardColumn> calmDescriptors) {
		this.calmDescriptors = calmDescriptors;
	}
}
