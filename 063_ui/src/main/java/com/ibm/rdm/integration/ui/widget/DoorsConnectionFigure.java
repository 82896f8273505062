/*
 * Draws the DOORS section of the connection view. When the connection has both a server and a
 * database, it shows a title and server row, a database row, and a row with edit and remove links.
 * Otherwise it falls back to the superclass default figure. The figure is built once in the
 * constructor, and ConnectionPanel later attaches listeners to its links and enables or disables
 * them.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.Messages;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.resource.ResourceManager;

/**
 * Presentation of a Connection for DOORS.
 * 
 * 
 */
public class DoorsConnectionFigure extends AbstractConnectionFigure {

	/**
	 * Supplies the server and database values shown in the rows and checked by
	 * isConnectionPopulated.
	 */
	private DoorsConnection connection;
	/**
	 * Stays null unless the connection is populated, because only createLinksFigure assigns it.
	 * Callers must check for null.
	 */
	private ConnectionLink removeLink;
	
	/**
	 * Constructs a DoorsConnectionFigure for the given connection.
	 * 
	 * @param connection object data for the connection
	 * @param resourceManager the resource manager for the associated editpart
	 */
	public DoorsConnectionFigure(DoorsConnection connection,
			ResourceManager resourceManager) {
		super(Messages.Section_name, resourceManager);
		this.connection = connection;
		// The connection must be assigned before createFigure, because isConnectionPopulated and
		// the row builders read it.
		createFigure();
	}

	/* 
	 * Builds the default figure, or the server, database and links figures
	 */
    protected void createFigure() {

    	if (!isConnectionPopulated()) {
            createDefaultFigure();
        }
        else {
            createServerFigure();
            createDatabaseFigure();
            createLinksFigure();
            // Adds the rows, which were collected in contentsFigure, as this figure's first child.
            add(contentsFigure, 0);
        }
	}

    /**
	 * Create the server figure
	 */
	private void createServerFigure() {

        ColumnLayout columnLayout = new ColumnLayout(15, 13, 72);
        Figure serverFigure = new Figure();
        serverFigure.setLayoutManager(columnLayout);
        // The title label fills the first column of the server row. The database and links rows
        // put an empty Figure there instead, so their columns line up under it.
        serverFigure.add(getTitleLabel());
        Label serverLabel = new Label();
        serverLabel.setText(Messages.Login_serverLabel);
        serverLabel.setLabelAlignment(PositionConstants.LEFT);
        serverFigure.add(serverLabel);
        Label labelServerValue = new Label();
        labelServerValue.setLabelAlignment(PositionConstants.LEFT);
        labelServerValue.setText(connection.getServer());
        serverFigure.add(labelServerValue);
        
        contentsFigure.add(serverFigure);
    }

    /**
	 * Create the database server figure
	 */
	private void createDatabaseFigure() {

        ColumnLayout columnLayout = new ColumnLayout(15, 13, 72);
        Figure projectFigure = new Figure();
        projectFigure.setLayoutManager(columnLayout);
        // An empty placeholder in the first column keeps the database label level with the server
        // label above.
        projectFigure.add(new Figure());
        Label databaseLabel = new Label();
        databaseLabel.setText(Messages.Login_databaseLabel);
        databaseLabel.setLabelAlignment(PositionConstants.LEFT);
        projectFigure.add(databaseLabel);
        Label labelDatabaseValue = new Label();
        labelDatabaseValue.setLabelAlignment(PositionConstants.LEFT);
        labelDatabaseValue.setText(connection.getDatabase());
        projectFigure.add(labelDatabaseValue);
        contentsFigure.add(projectFigure);
    }

    /* 
     * Build edit and remove links
     */
	private void createLinksFigure() {
    	
        Figure linksFigure = new Figure();

        ColumnLayout columnLayout = new ColumnLayout(15, 23, 32, 30);
        linksFigure.setLayoutManager(columnLayout);
        linksFigure.add(new Figure());
        // Assigns the inherited editLink, so in the populated case the edit link comes from this
        // method.
        editLink = new ConnectionLink(Messages.Connection_edit_text);
        linksFigure.add(editLink);
        removeLink = new ConnectionLink(Messages.DoorsConnectionFigure_RemoveConnection);
        linksFigure.add(removeLink);
        contentsFigure.add(linksFigure);

	}

	public ConnectionLink getRemoveLink() {
		return removeLink;
	}

	@Override
	public boolean isConnectionPopulated() {
		// Populated only when both the server and the database pass notNull. If either fails, the
		// default figure is drawn and no remove link exists.
		if (notNull(connection.getServer()) && notNull(connection.getDatabase()))
			return true;
		return false;
	}
}
