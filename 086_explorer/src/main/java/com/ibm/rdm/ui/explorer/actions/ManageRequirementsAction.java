/*
 * Hands the current selection to ManageAction. The action is enabled only when the save permission
 * checks of ExplorerModifyAction pass and every selected item is either a requirement entry or a
 * folder.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.actions.ManageAction;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class ManageRequirementsAction extends ExplorerModifyAction {

	private static final String title = RDMUISearchMessages.Manage_Requirements_Title;
	public static final String ID = "rdm.explorer.manage"; //$NON-NLS-1$

	public ManageRequirementsAction(IWorkbenchPart part,
			ISelectionProvider provider) {
		super(part);
		setText(title);
		setId(ID);
		setImageDescriptor(Icons.MANAGE_IN_REQPRO_ICON);
	    setSelectionProvider(provider);
	}

	/**
	 * A selected item that is not IAdaptable, or an entry whose MIME type differs from the
	 * requirement type, disables the action and stops the scan. An entry with no MIME type is
	 * accepted.
	 */
	protected boolean calculateEnabled() {
		if( !super.calculateEnabled()){
			return false;
		}
		
		boolean enabled = true;
		List<Object> objects = getSelectedObjects();
		for(int i=0;i<objects.size();i++){
			Object obj = objects.get(i);
			if (!(obj instanceof IAdaptable)){
				enabled = false;
				break;
			}
			
			IAdaptable adaptable = (IAdaptable)obj;
			Entry entry = adaptable.getAdapter(Entry.class);
			if (entry!=null){
				String contentType = entry.getMimeType();  
				if(contentType != null){
					boolean isRequirement = contentType.equals(MimeTypeRegistry.REQUIREMENT.getMimeType());
					if(!isRequirement){
						enabled = false; 
						break;
					}
				}
			}else{				
				// Items with no Entry adapter must adapt to a FolderTag. A failure clears the flag
				// without breaking the loop; since nothing sets the flag back to true, the result
				// stays false.
				FolderTag folder = adaptable.getAdapter(FolderTag.class);
				if(folder == null){
					enabled = false;
				}
			}
		}
		
		return enabled;
	}
	
	/**
	 * ManageAction receives the window's shell and the whole selection list.
	 */
	public void run() {
        IWorkbenchWindow iww = getWorkbenchPart().getSite().getWorkbenchWindow();
        ManageAction action = new ManageAction();
        action.run(iww.getShell(),getSelectedObjects());
	}

}
