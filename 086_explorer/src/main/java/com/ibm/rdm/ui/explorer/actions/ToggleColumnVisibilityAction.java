/*
 * Checkbox action that shows or hides one dashboard column on an artifacts page, with the name
 * column locked visible.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.ui.IWorkbenchPart;

public class ToggleColumnVisibilityAction extends WorkbenchPartAction {

	/**
	 * Identifier for the name column, compared by equals against each column's identifier.
	 */
	private static final ColumnIdentifier NAME_IDENTIFIER = new ColumnIdentifier(ArtifactControlListEvent.SortBy.name
			.getFieldName(), AttributeType.STRING);

	private DashboardColumn column;
	private AbstractArtifactsPage page;

	public ToggleColumnVisibilityAction(IWorkbenchPart part, DashboardColumn column, AbstractArtifactsPage page) {
		super(part);
		this.column = column;
		this.page = page;
	}

	/**
	 * The id comes from the column identifier, so actions for columns with different identifiers
	 * get different ids.
	 */
	public String getId() {
		return column.getIdentifier().toString();
	}

	@Override
	public boolean isChecked() {
		return column.isVisible();
	}

	@Override
	protected boolean calculateEnabled() {
		if (NAME_IDENTIFIER.equals(column.getIdentifier()))
			return false;
		return true;
	}

	@Override
	public int getStyle() {
		return AS_CHECK_BOX;
	}

	@Override
	public void run() {
		// The name column can not be hidden.
		if (NAME_IDENTIFIER.equals(column.getIdentifier()))
			return;

		// Looks the column up again in the page's current column set by identifier and flips that
		// entry. If none matches, visibility is unchanged, but the page still reapplies its
		// columns and redraws.
		DashboardColumn targetColunm = page.getDashboardListColumns().getColumn(column.getIdentifier());
		if (targetColunm != null) {
			targetColunm.setVisible(!targetColunm.isVisible());
		}

		page.applyColumnPropertiesChangesToDashboardList(page.getDashboardListColumns());
		page.refreshArtifactsListVisual();

	}

}
