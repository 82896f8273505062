/*
 * Workbench action under the standard delete id that deletes the repository entries behind the
 * selected objects. calculateEnabled allows it only when every selected object adapts to an Entry.
 * run asks for confirmation with a message worded for one or many items, then removes each entry
 * in turn through DocumentDeleteUtil.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.DocumentDeleteUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class DeleteEntryAction extends ExplorerModifyAction {

    public DeleteEntryAction(IWorkbenchPart part, ISelectionProvider provider){
        super(part);
        setText(ExplorerMessages.Delete_Action);
        // Using the workbench delete id lets lookups by that id, such as FolderBrowser's Delete
        // key binding, find this kind of action.
        setId(ActionFactory.DELETE.getId());
        setSelectionProvider(provider);
    }
    
    protected boolean calculateEnabled() {
        // With an empty selection the loop below never runs, so the action is enabled whenever the
        // superclass allows it.
        if (!super.calculateEnabled())
            return false;
        else {
            // make sure every selected object adapts to an Entry
            List selection = getSelectedObjects();
            for (int i = 0; i < selection.size(); i++){
                if (!(selection.get(i) instanceof IAdaptable))
                    return false;
                IAdaptable adaptable = (IAdaptable)selection.get(i);
                if (adaptable.getAdapter(Entry.class) == null)
                    return false;
            }
            return true;
        }
    }

    /**
     * For example, one selected entry named Spec fills the single-resource message with Spec,
     * while three entries fill the plural message with the number 3. The single case relies on
     * calculateEnabled having ensured the item adapts to an Entry.
     */
    private String getDeleteConfirmationMessage(List list) {
        StringBuffer buffer = new StringBuffer(128);
        boolean single = (list.size() == 1);
        if (single) {
            IAdaptable adaptable = (IAdaptable)list.get(0);
            Entry entry = adaptable.getAdapter(Entry.class);
            buffer.append(MessageFormat.format(
                ExplorerMessages.Delete_Action_Confirm_Message_Resource, 
                new Object[]{ entry.getShortName() }));
        } else {
            buffer.append(MessageFormat.format(
                ExplorerMessages.Delete_Action_Confirm_Message_Resources, 
                new Object[]{ Integer.valueOf(list.size()) }));
        }
        return buffer.toString();
    }

    protected Shell getShell()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getShell();
    }
    
    /**
     * Nothing is deleted unless the user answers yes. Entries are then deleted one by one in
     * selection order, and because delete catches IOException, a failure on one entry is logged
     * and the rest still run.
     */
    public void run() {
        List selection = getSelectedObjects();
        boolean confirm = MessageDialog.openQuestion(
                getShell(), 
                ExplorerMessages.Delete_Action_Confirm_Title,
                getDeleteConfirmationMessage(selection));
        if (confirm){
            for (int i = 0; i < selection.size(); i++) {
                // extract entries from selection
                IAdaptable adaptable = (IAdaptable)selection.get(i);
                Entry entry = adaptable.getAdapter(Entry.class);
                delete(entry);
            }
        }
    }
    
    protected void delete(Entry entry) {
        try {
            // The entry URL is wrapped as a Resource to get its repository and project name, which
            // the delete utility needs along with the URL.
            Resource resource = new ResourceImpl(entry.getUrl());
            Project project = Factory.createProject(resource.getRepository(), resource.getProjectName());
            DocumentDeleteUtil.deleteResource(project, resource.getURL());
        } catch (IOException e) {
            // Failures are logged under the UI plugin's id and not shown to the user.
            RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
        }
    }

}
