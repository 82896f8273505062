/*
 * Builds a Draw2D figure for a ReqPro connection, choosing between an inherited default layout and
 * a three-row layout of server, project and action links. The constructor stores the connection
 * before calling createFigure, because createFigure reads it to decide the layout and fill the
 * value labels. Each populated row is added as a child of the inherited contentsFigure, which is
 * then inserted as this figure's first child. The link getters hand the links to callers; they
 * return null when the default figure was built, because only the populated path creates them.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.Messages;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.resource.ResourceManager;

/**
 * A Draw2D figure that represents a ReqPro connection.
 * 
 */
public class ReqProConnectionFigure extends AbstractConnectionFigure {

	private ConnectionLink manageLink, importLink, syncLink;
	private ReqProConnection connection;

	public ReqProConnectionFigure(ReqProConnection connection,
			ResourceManager resourceManager) {
		super(Messages.ReqProConnectionFigure_ReqPro, resourceManager);
		this.connection = connection;
		createFigure();
	}

	/**
	 * The detailed rows are built only when both server and project pass the check. Inserting
	 * contentsFigure at index 0 puts it ahead of any children this figure already holds.
	 */
	protected void createFigure() {
		if (!isConnectionPopulated())
			createDefaultFigure();
		else {
			createServerFigure();
			createProjectFigure();
			createLinksFigure();
		}

		add(contentsFigure, 0);
	}

	private void createServerFigure() {
		ColumnLayout columnLayout = new ColumnLayout(15, 10, 50, 25);

		Figure serverFigure = new Figure();
		serverFigure.setLayoutManager(columnLayout);

		// The title fills the first column of this row. The project and links rows put an empty
		// Figure in the same slot so their columns line up.
		serverFigure.add(getTitleLabel());

		Label serverLabel = new Label();
		serverLabel.setText(Messages.Login_serverLabel);
		serverLabel.setLabelAlignment(PositionConstants.LEFT);
		serverFigure.add(serverLabel);

		Label labelServerValue = new Label();
		labelServerValue.setLabelAlignment(PositionConstants.LEFT);
		serverFigure.add(labelServerValue);

		manageLink = new ConnectionLink(Messages.Connection_manage_text);
		manageLink.setLabelAlignment(PositionConstants.LEFT);
		serverFigure.add(manageLink);

		labelServerValue.setText(connection.getReqProServer());

		contentsFigure.add(serverFigure);
	}

	private void createProjectFigure() {
		ColumnLayout columnLayout = new ColumnLayout(15, 10, 50, 25);

		Figure projectFigure = new Figure();
		projectFigure.setLayoutManager(columnLayout);

		// Empty placeholder in the first column, where the server row has the title, so both rows
		// fill the same four columns.
		projectFigure.add(new Figure());

		Label projectLabel = new Label();
		projectLabel.setText(Messages.Login_projectLabel);
		projectLabel.setLabelAlignment(PositionConstants.LEFT);
		projectFigure.add(projectLabel);

		Label labelProjectValue = new Label();
		labelProjectValue.setLabelAlignment(PositionConstants.LEFT);
		projectFigure.add(labelProjectValue);

		importLink = new ConnectionLink(Messages.Connection_import_text);
		importLink.setLabelAlignment(PositionConstants.LEFT);
		projectFigure.add(importLink);

		labelProjectValue.setText(connection.getReqProProject());

		contentsFigure.add(projectFigure);
	}

	private void createLinksFigure() {
		Figure linksFigure = new Figure();
		ColumnLayout columnLayout = new ColumnLayout(15, 35, 25, 25);
		linksFigure.setLayoutManager(columnLayout);

		linksFigure.add(new Figure());

		// editLink is an inherited field. The empty figures around it fill the first and third
		// columns of this four-child row.
		editLink = new ConnectionLink(Messages.Connection_edit_text);
		linksFigure.add(editLink);

		linksFigure.add(new Figure());

		syncLink = new ConnectionLink(Messages.Connection_sync_text);
		syncLink.setLabelAlignment(PositionConstants.LEFT);
		linksFigure.add(syncLink);

		contentsFigure.add(linksFigure);
	}

	/**
	 * Checks both values with the inherited notNull; either one failing means the default figure
	 * is used.
	 */
	public boolean isConnectionPopulated() {
		if (notNull(connection.getReqProServer())
				&& notNull(connection.getReqProProject()))
			return true;
		return false;
	}

	public ConnectionLink getManageLink() {
		return manageLink;
	}

	public ConnectionLink getImportLink() {
		return importLink;
	}

	public ConnectionLink getSyncLink() {
		return syncLink;
	}
}
