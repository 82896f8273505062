/*
 * Opens the new-collection wizard seeded with the repository entries selected in a part.
 * Enablement walks the selection and requires that every adaptable item maps to a non-collection
 * entry in a project granting save permission; run then passes only the items that adapt to an
 * Entry to the wizard.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.editor.CollectionEditor;
import com.ibm.rdm.collection.ui.wizards.NewCollectionWizard;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action for creating new artifact collections.
 * 
 */
public class CreateCollectionAction extends SelectionAction {
	
	public static final String ID = "com.ibm.rdm.collection.ui.actions.CreateCollectionAction"; //$NON-NLS-1$

	public CreateCollectionAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);
		setSelectionProvider(selectionProvider);
		setId(ID);
		setText(CollectionUIMessages.CreateCollectionAction_CreateCollection);
		setImageDescriptor(Icons.NEW_COLLECTION);
	}

	/**
	 * Example: two selected entries, both in projects that allow saving, give true; if the second
	 * is itself a collection the result is false. Items that are not IAdaptable are skipped, so an
	 * empty selection, or one with no adaptable items, leaves enablement false.
	 */
	protected boolean calculateEnabled() {
	
	    boolean enablement = false;
	    
	    
	    IWorkbenchPart part = getWorkbenchPart();
	    
	    // Inside a collection editor the action is always disabled.
	    if(!(part instanceof CollectionEditor)){
	    
		    List objects = this.getSelectedObjects();
		    Iterator ii = objects.iterator();
		    while(ii.hasNext()){
		  
				Object object= ii.next();	
				
				Project project=null;
				
		    	if(object instanceof IAdaptable){ 
		    	    
		    	    IAdaptable adaptable = (IAdaptable) object;
		    		
					Entry resource = adaptable.getAdapter(Entry.class);
					
					
					if(resource!=null){
						
						// Selecting any collection disables the action outright.
						if (MimeTypeRegistry.COLLECTION.getMimeType().equals(resource.getMimeType())) return false;
						
						project =  ProjectUtil.getInstance().getProject(resource);
						
					}
					
					if(project!=null){
						enablement = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
						if(!enablement){
							return false;
						}
					}
					else{
						return false;
					}
	    	    }
		    }
	    }
	        
	    return enablement;
	}
	
	/**
	 * Keeps the Entry adapters of adaptable selected items in selection order and drops everything
	 * else, so the wizard receives entries only.
	 */
	private IStructuredSelection getValidSelection() {
	    List<Entry> list = new ArrayList<Entry>();
	    List objects = this.getSelectedObjects();
	    Iterator ii = objects.iterator();
	    while(ii.hasNext()){
	  
	        Object object= ii.next(); 
	        
	        if(object instanceof IAdaptable){ 
	            IAdaptable adaptable = (IAdaptable) object;
	            Entry entry = adaptable.getAdapter(Entry.class);
	            if (entry != null) {
	                list.add(entry);
	            }
	        }
	    }
	    return new StructuredSelection(list);
	}

	public void run() {
	    NewCollectionWizard wizard = new NewCollectionWizard();
	    // The wizard must be initialised with the workbench and the filtered selection before the
	    // dialog is created around it.
	    wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(), getValidSelection());
	    WizardDialog dialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
	    dialog.open();
	}

}
