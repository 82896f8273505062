/*
 * Lets the user pick a DOORS database from the server's REST hierarchy root. Each time the page is
 * shown, populateResults fetches the Atom feed through the enclosing DoorsConnectionWizard's
 * connection. It maps each entry title to its content src and lists the titles. The selected title
 * is the database name, and the map gives its URN. The first item is preselected, and an empty
 * result ends in an error dialog.
 */
package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.Messages;
import com.ibm.rdm.integration.doors.util.DoorsRESTUtil;
import com.ibm.rdm.integration.doors.util.DoorsResponse;
import com.ibm.rdm.repository.client.authentication.AuthenticationException;

import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabasePage extends WizardPage {

    public static final String PAGE_NAME = "DatabasePage"; //$NON-NLS-1$

    /**
     * This is the SWT list widget, not a collection.
     */
    private List list;

    /**
     * Holds the title of the selected item, and stays null until the list is filled or clicked.
     */
    private String database = null;
    /**
     * Maps each title to its content src. With duplicate titles the last src wins, while the list
     * shows both entries.
     */
    HashMap<String,String> databaseMap = new HashMap<String,String>();

    /**
     * Create the page.
     */
    protected DatabasePage() {
        super(PAGE_NAME, Messages.DatabasePage_title, null);
        setDescription(Messages.DatabasePage_description);
        setPageComplete(false);
    }

    public String getDatabaseName(){
        return database;
    }
    
    
    public String getDatabaseURN(){
        // This returns null when nothing is selected or the title has no entry in the map.
        return databaseMap.get(database);
    }

    /**
     * Create contents of the page.
     * @param parent
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());

        Label label = new Label(composite, SWT.CENTER);
        label.setText(Messages.DatabasePage_database);

        list = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        list.setLayoutData(new GridData(GridData.FILL_BOTH));

        list.addSelectionListener(new SelectionListener(){
            public void widgetDefaultSelected(final SelectionEvent selectionEvent) {
            }
            public void widgetSelected(final SelectionEvent selectionEvent) {
                database = list.getItem(list.getSelectionIndex());
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }
        });

        setControl(composite);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // The list is fetched again every time the page becomes visible, so going back and
            // forth reloads it.
            try {
                populateResults();
            } catch (Exception e) {
                // Authentication failures and the no-databases case both end up here as an error
                // dialog showing the exception message.
                MessageDialog.openError(getShell(), Messages.Error, e.getMessage());
            }
        }
    }

    private void populateResults() throws Exception {
        // Only the list is cleared, so map entries from earlier fetches remain.
        list.removeAll();
        // The cast means this page works only inside a DoorsConnectionWizard, whose getConnection
        // also applies the server page's settings.
        DoorsConnection connection = ((DoorsConnectionWizard)getWizard()).getConnection();

        try{
            DoorsResponse response = DoorsRESTUtil.getInstance().get(connection, connection.getServer() + "/iss/rest/hierarchy/ROOT"); //$NON-NLS-1$

            Document doc = response.getContent();

            String prefix = "atom"; //$NON-NLS-1$
            
            // The XPath selects every Atom entry directly under the feed element, anywhere in the
            // document.
            NodeList nodes = ResourceUtils.findNodes("//" + prefix + ":feed/" + prefix + ":entry", doc ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$          
            
            for (int i = 0; i < nodes.getLength(); i++) {
                Element entry = (Element)nodes.item(i);

                Node content =  ResourceUtils.findNode("atom:content", entry ); //$NON-NLS-1$
                // src is read as an attribute with no namespace.
                String contentSrc = ((Element)content).getAttributeNS(null, "src"); //$NON-NLS-1$
                
                Node title =  ResourceUtils.findNode("atom:title", entry ); //$NON-NLS-1$
                String text = ((Element)title).getTextContent();
                     
                databaseMap.put(text, contentSrc);
                list.add(text);
            }
        }
        catch (AuthenticationException e) {
            // Authentication errors propagate to setVisible. Any other error is only logged, which
            // leaves the list empty and leads to the no-databases exception below.
            throw e;
        } catch ( Exception e ) {
            RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
        }

        if ( list.getItemCount() > 0 ) {
            // Preselecting the first item lets the user go on without clicking, and the page
            // becomes complete here.
            list.select(0);
            database = list.getItem(list.getSelectionIndex());
            setPageComplete(true);
        } else {
            throw new Exception(Messages.DatabasePage_no_databases);
        }

    }

}
