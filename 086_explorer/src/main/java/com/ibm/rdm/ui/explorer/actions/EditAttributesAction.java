package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.commands.EditAttributesCommand;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dialogs.AttributeUpdatesErrorInfoDialog;
import com.ibm.rdm.ui.explorer.dialogs.EditAttributesDialog;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Edit Attributes Action goes through all the selected 
 * resources from the Artifact List View and looks to see if they have any Attribute Groups applied 
 * to them. From that data it populates an Edit Attribute Dialog that shows the current
 * values of each of the selected artifact and allows the user to edit these values.
 * It then saves these values collectively and applies them through the EditAttributesCommand
 *
 */
public class EditAttributesAction extends SelectionAction {

	/**
	 * Pages that contribute this action must register it under this ID.
	 */
	public static final String ID = "rdm.ui.attribute.editAttributes"; //$NON-NLS-1$
	
	AbstractArtifactsPage page;
	
	public EditAttributesAction(IWorkbenchPart part, ISelectionProvider selectionProvider, AbstractArtifactsPage page) {
		super(part);
		this.page = page;
		setId(ID);
		setSelectionProvider(selectionProvider);
		setText(ExplorerMessages.EditAttributesAction_1);
	}	
	
	protected boolean calculateEnabled() {
		List<Entry> entries = getSelectedEntries();
		
		// No selected entries means nothing to edit.
		if (entries.size() == 0) return false;
		
		// Only enabled the Edit Attributes Action if at least one of the selected artifacts has 
		// at least one attributeGroup
		for (Entry entry : entries) {
			// Any revision in the selection disables the whole action, even when other entries
			// have attribute groups.
			if (ResourceUtil.isRevision(entry.getUrl().toString()))
				return false; // don't allow editing revisions
			List<String> groups = (List) entry.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
			// if there is an attributeGroups
			if (groups != null && groups.size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	protected List<Entry> getSelectedEntries() {
		List selection = getSelectedObjects();	
		List<Entry> entries = new ArrayList<Entry>();		
		// Convert selections to Entry's
		for (int i=0;i<selection.size(); i++) {
			// Assumes every selected object is IAdaptable; anything else throws a
			// ClassCastException here.
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			Entry entry = adaptable.getAdapter(Entry.class);
			if (entry != null)
				entries.add(entry);
		}
		
		return entries;
	}
	
	/**
	 * Keeps each entry's open editor resource, or null when no editor is open, so the command can
	 * use the live model. Entries are never removed, so values from earlier runs remain.
	 */
	private Map<Entry, Resource> openResources = new HashMap<Entry, Resource>();
	
	public void run() {
		// Make sure to set the cursor to app_starting as this action might
		// take a bit to set up the dialog 
		Display.getCurrent().getActiveShell().setCursor(Cursors.APPSTARTING);
		// Get the list of entries to edit the attributes for
		List<Entry> entries = getSelectedEntries();
		List selectedArtifacts = getSelectedObjects();
		// Visits every selected adaptable before the dialog opens, so each open editor's pending
		// changes are settled first.
		for (Object artifact : selectedArtifacts) {
			
			if(!(artifact instanceof IAdaptable)) {
				continue;
			}
			
			IAdaptable adaptable = (IAdaptable)artifact;
			// Objects that don't adapt to Entry give null here and are skipped.
			Entry entry = adaptable.getAdapter(Entry.class);			
			if (entry == null) {
				continue;
			}
			
			IWorkbenchPage page = getWorkbenchPart().getSite().getPage();
			PathEditorInput in = new PathEditorInput(URI.createURI(entry.getUrl().toString()));
			IEditorPart editor = page.findEditor(in);
			Resource res = null;
			if (editor != null) {
				// if the editor has unsaved changes, hold them
				// until after dialog is finished
				if (editor.isDirty()) {
					// The editor is brought to front so the user sees which changes the save
					// question refers to.
					page.activate(editor);
					boolean save = MessageDialog.openQuestion(
																  getWorkbenchPart().getSite().getShell(),
																  RDMUIMessages.CreateTemplateAction_Save_changes_title, //$NON-NLS-1$
																  NLS.bind(RDMUIMessages.CreateTemplateAction_Save_changes_question, editor.getTitle()));//$NON-NLS-1$
					if (save) {
						editor.doSave(null);
					}
					// Proceeding with a dirty editor would let the dialog's changes and the
					// unsaved changes conflict, so the whole action stops. The cursor must be
					// reset on this path too.
					if (editor.isDirty()) {
						// could still be dirty if the save failed or was vetoed, so bail
						Display.getCurrent().getActiveShell().setCursor(null);
						return;
					}
				}
				// A clean open editor supplies its Resource; the command then edits it instead of
				// loading a fresh copy.
				res = editor.getAdapter(Resource.class);
			}
			// put this resource into cache of resources 
			// so when the Command runs it won't nave to "get open resource"
			openResources.put(entry, res);
		}
			
		// Restore the default cursor before showing the dialog
		Display.getCurrent().getActiveShell().setCursor(null);
			
		// Display the EditAttributes Dialog
		EditAttributesDialog dlg = new EditAttributesDialog(Display.getCurrent().getActiveShell()
				, ExplorerMessages.EditAttributesAction_0
				, entries);
		
		// open dialog
		if (dlg.open() == IDialogConstants.OK_ID) {
			// get modified Artifacts with attribute values
			Map<Entry, Map<AttributeStyle, String>> updates = dlg.getModifiedArtifactsWithAttributeValues();			
			// Update each modified Artifact
			doUpdateArtifacts(updates);
		}		
	}
		
	/**
	 * 
	 * Applies the given attribute values through an EditAttributesCommand
	 * run in a progress dialog, then reports any artifacts that failed to update.
	 * 
	 */
	private void doUpdateArtifacts(Map<Entry, Map<AttributeStyle, String>> updates) {
		
		// The command gets both the resource cache and the per-entry attribute values chosen in
		// the dialog.
		EditAttributesCommand  cmd = new EditAttributesCommand(openResources,updates);

		try {
			
			// create Dialog
			new ProgressMonitorDialog(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, false , cmd);
			// refresh Artifact List View
			page.refreshArtifactsListVisual();
			
			// If there are any errors display them 
			// through an AttributeUpdatesErrorInfo dialog
			Map<String,String> failedEntries = cmd.getEntriesThatFailedToUpdate();	
			// Failures are per entry; successful updates stay applied and only the failed ones are
			// reported.
			if (failedEntries.size()>0) {
				new AttributeUpdatesErrorInfoDialog(Display.getCurrent().getActiveShell(),ExplorerMessages.EditAttributesCommand_4,failedEntries).open();
			}
		} catch (InvocationTargetException e) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
		} catch (InterruptedException e) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
		}		
	}
					  
}
