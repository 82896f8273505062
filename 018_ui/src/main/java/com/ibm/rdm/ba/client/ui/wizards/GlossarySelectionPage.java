/*
 * A wizard page that lets the user pick one glossary from the default repository. createControl
 * builds a label and a read-only combo, runs a query for resources in the glossary format, and
 * feeds the results to the combo. getSelection then returns the chosen entry. If the query fails,
 * the combo has no input and getSelection returns null.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.Trace;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryEntryLabelProvider;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class GlossarySelectionPage extends WizardPage {
    
    /**
     * Created in createControl, so getSelection needs the control to exist first.
     */
    private ComboViewer cViewer;

    protected GlossarySelectionPage(String pageName) {
        super(pageName);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: the label on the left and the combo filling the rest of the row.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, false));
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.NewTermDialog_Glossary);
        GridData layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.LEFT;
        label.setLayoutData(layoutData);
        
        cViewer = new ComboViewer(composite, SWT.READ_ONLY);
        layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        cViewer.getCombo().setLayoutData(layoutData);
        
        IStructuredContentProvider cProvider = new IStructuredContentProvider() {

            // Expects the viewer input to be the query's result set and lists its entries as combo
            // items.
            public Object[] getElements(Object inputElement) {
                return ((ResultSet)inputElement).getEntries().toArray();
            }

            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }
        };
        cViewer.setContentProvider(cProvider);
        cViewer.setLabelProvider(new GlossaryEntryLabelProvider());
        
        Results rSet = null;
        // The query runs synchronously while the page is built. It restricts the default
        // repository's resources to the glossary MIME type and returns them as Entry objects.
        try {
            Repository repo = RepositoryList.getInstance().getDefaultRepository();
            Query query = new Query();
            query.addCondition(ResourceParameters.newFormatParameter(new String[] {MimeTypeRegistry.GLOSSARY.getMimeType()}));
            query.setRepository(repo.getJFSRepository());
            query.setEntryClass(Entry.class);
            rSet = query.run();
            cViewer.setInput(rSet);
        } catch (Exception e) {
            // Any failure, such as no default repository or a query error, is only traced; the
            // combo is left with no input.
            Trace.traceCatching(GlossaryUIFormPlugin.getDefault(), this.getClass(), e.getMessage());
        }
        
        // Set even when the query failed, so the page still shows its label and an empty combo.
        setControl(composite);
    }
    
    public Entry getSelection(){
        // With no input there is nothing to choose, so null is returned; with input but no
        // selection, getFirstElement also yields null.
        if(cViewer.getInput() != null)
            return (Entry)((StructuredSelection)cViewer.getSelection()).getFirstElement();
        return null; 
                
    }

}
