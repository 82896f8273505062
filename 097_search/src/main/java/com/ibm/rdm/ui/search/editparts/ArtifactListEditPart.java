package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.ui.search.figures.AbstractListFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The contents part of an artifact list in table form. Its children are the groups of the list
 * when it is grouped, its entries otherwise. It holds the column settings (descriptors, order and
 * offsets) that the entry parts below it read when they build their rows.
 */
public class ArtifactListEditPart extends AbstractGraphicalEditPart {

	protected ArtifactControlListEvent.GroupBy groupBy;

	/**
	 * These column settings are all null until their setters are called; this class gives them no
	 * defaults.
	 */
	private int[] customOffsets;
	private Map<ColumnIdentifier, Integer> columnsOrder;
	private Map<ColumnIdentifier, String> attributeDescriptors;
	private Map<ColumnIdentifier, String> baseColumnDescriptors;
	private Map<ColumnIdentifier, DashboardColumn> calmDescriptors;

	public ArtifactListEditPart(ChildProvider<?> childProvider, ArtifactControlListEvent.GroupBy groupBy) {
		// The child provider is the model; getModel() casts it back.
		setModel(childProvider);
		this.groupBy = groupBy;
	}

	@Override
	public ChildProvider<?> getModel() {
		return (ChildProvider<?>) super.getModel();
	}

	public ArtifactControlListEvent.GroupBy getGroupBy() {
		return groupBy;
	}

	@Override
	protected IFigure createFigure() {
		return new ArtifactListFigure(groupBy, getViewer().getResourceManager());
	}

	@Override
	public IFigure getContentPane() {
		// Child figures go into the content figure. createFigure() must therefore return an
		// AbstractListFigure, or this cast throws ClassCastException.
		return ((AbstractListFigure) getFigure()).getContentFigure();
	}

	/**
	 * The groups when the list has been grouped, the entries otherwise.
	 */
	@Override
	protected List getModelChildren() {
		// Groups take precedence. A non-null but empty group list shows no children, even when
		// there are entries.
		List<?> groups = getModel().getGroups();
		if (groups != null) {
			return groups;
		}
		return getModel().getChildren();
	}

	@Override
	protected void createEditPolicies() {
	}

	public int[] getCustomOffsets() {
		return customOffsets;
	}

	/**
	 * The array is kept as given, so later changes to it show here. Setting it does not refresh
	 * rows that have already been built.
	 */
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
