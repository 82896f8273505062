/*
 * Edits a DOORS connection across a server page and a database page. addPages hands the connection
 * to the server page. getConnection takes the server page's connection and applies the chosen
 * database name. Finish saves the result, and cancel invalidates the cached connection for its
 * project.
 */
package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.Messages;
import com.ibm.rdm.integration.ui.doors.Icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;

public class DoorsConnectionWizard extends Wizard  {

    private DoorsConnection connection;

    public DoorsConnectionWizard(DoorsConnection connection) {
        setWindowTitle(Messages.EditWizard_title);
        setNeedsProgressMonitor(true);
        this.connection = connection;
        setDefaultPageImageDescriptor(getImageDescriptor());
    }

    @Override
    public void addPages() {
        addPage(new ServerPage());
        addPage(new DatabasePage());
        // This runs after both pages are added, because getServerPage finds the server page by
        // name.
        init();
    }

    private void init() {
        getServerPage().setConnection(connection);
    }

    public DoorsConnection getConnection() {

       // The field is replaced by whatever the server page returns, so later calls and
       // performCancel use that object.
       connection = getServerPage().getConnection();

        DatabasePage dbPage = (DatabasePage)getPage(DatabasePage.PAGE_NAME);
        // The database is overwritten only once the database page has a selection.
        if (dbPage.getDatabaseName() != null){
            connection.setDatabase(dbPage.getDatabaseName());
        }

        return connection;
    }

    private ServerPage getServerPage() {
        return (ServerPage)getPage("ServerPage"); //$NON-NLS-1$
    }

    private ImageDescriptor getImageDescriptor() {
        return Icons.DOORS_WIZARD_BANNER;
    }

    @Override
    public boolean performFinish() {
        getConnection().save();
        return true;
    }

    @Override
    public boolean performCancel() {
        // This uses the current field, which is the server page's connection if getConnection has
        // already run.
        DoorsConnection.invalidateConnectionCache(connection.getProject());
        return super.performCancel();
    }

}
