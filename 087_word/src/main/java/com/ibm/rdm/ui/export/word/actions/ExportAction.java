/*
 * Provides the selection-driven action that exports repository entries to Word. The action is
 * enabled when any selected entry's MIME type has a "doc" provider in ExportProviderRegistry.
 * Running it first lets the user save or skip dirty editors open on the exportable entries, then
 * passes a freshly fetched, filtered selection to an ExportWizard. The static openExportWizard is
 * also what ExportActionDelegate uses, so editor-driven export reaches the same wizard.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.Icons;
import com.ibm.rdm.ui.export.word.provider.ExportProviderRegistry;
import com.ibm.rdm.ui.export.word.wizards.ExportWizard;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

public class ExportAction extends SelectionAction {
	
	public static final String ID = "com.ibm.rdm.ui.export.ExportAction";
	
	/**
	 * The label comes from ExportToWordMessages, and the icons come from Icons, which resolves
	 * them when first used.
	 */
	public ExportAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setSelectionProvider(provider);
		setId(ID);
		setText(ExportToWordMessages.ExportAction_Export_To_Word);
		setImageDescriptor(Icons.WORD_ACTION_ENABLED);
		setDisabledImageDescriptor(Icons.WORD_ACTION_DISABLED);
	}
	
	/**
	 * True only when a provider is registered for this MIME type under the "doc" key; a null entry
	 * gives false.
	 */
	private boolean hasExportProvider(Entry resource) {
		if(resource == null) 
			return false;
		
		String mimeType = resource.getMimeType();
		if(ExportProviderRegistry.getInstance().getProvider(mimeType, "doc") != null) {
			
			return true;
		}
		
		return false;
	}

	/**
	 * Scans the whole selection and returns true if at least one adaptable object yields an Entry
	 * with a doc provider. For example, two entries where only the second has a provider still
	 * give true. No repository fetch happens here, so this stays cheap on each selection change.
	 */
	protected boolean calculateEnabled() {
		List objects = getSelectedObjects();
		
		boolean result = false;
		for(int i= 0; i < objects.size(); i++) {
			
			if(objects.get(i) instanceof IAdaptable) {
				
				IAdaptable sel = (IAdaptable) objects.get(i);
				Entry resource = sel.getAdapter(Entry.class);
				if(resource != null && hasExportProvider(resource)) {
					
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Refetches each adaptable's Entry by URL with content type, URL, creation, modification,
	 * name, creator and parent folder, and keeps only fetched entries whose MIME type has a doc
	 * provider. Non-adaptables and objects without an Entry are dropped.
	 */
	private StructuredSelection getValidSelection(){
		List selection = getSelectedObjects();
		List<Entry> hasprov = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {

			if (selection.get(i) instanceof IAdaptable) {
				IAdaptable sel = (IAdaptable) selection.get(i);
				Entry r = sel.getAdapter(Entry.class);
				if (r == null) {
					continue;
				}
				QueryProperty[] props = new QueryProperty[] {
						ResourceProperties.CONTENT_TYPE, ResourceProperties.URL,
						ResourceProperties.CREATED,
						ResourceProperties.LAST_MODIFIED,
						ResourceProperties.LAST_MODIFIED_BY,
						ResourceProperties.NAME, ResourceProperties.CREATED_BY,
						ResourceProperties.PARENT_FOLDER };
				Entry resource = FetchProperties.fetch(r.getUrl(),
						new NullProgressMonitor(), props);
				if (hasExportProvider(resource)) {
					hasprov.add(resource);
				}
			}
		}
		return new StructuredSelection(hasprov);
	}
	
	public void run() {
		
		// The wizard opens only if the save prompt was not cancelled, and getValidSelection runs
		// again for it.
		if (checkDirtyEditor()) {
			
			IWorkbenchPartSite site = getWorkbenchPart().getSite();
			IWorkbench workbench = site.getWorkbenchWindow().getWorkbench();
			openExportWizard(workbench, site.getShell(), 
					getValidSelection());
		}
	}
	
	/**
	 * init must be called before the wizard goes into the WizardDialog; opening the dialog shows
	 * the wizard to the user.
	 */
	public static void openExportWizard(IWorkbench workbench, Shell shell, 
			IStructuredSelection selection) {

		ExportWizard wiz = new ExportWizard();
		wiz.init(workbench, selection);
		WizardDialog wizdlg = new WizardDialog(shell, wiz);
	
		wizdlg.open();
	}
	
	/**
	 * Decides whether export may continue, after giving the user a chance to save open editors
	 * whose inputs match the exportable entries' URLs. When no matching editor is dirty, it
	 * returns true without showing any dialog. One dirty editor gets a message that names it, and
	 * several get a dialog listing all their titles.
	 */
	public boolean checkDirtyEditor() {
		ExportOptions options = new ExportOptions();
		options.setEntries(getValidSelection().toList());
		List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>();
		for(Entry entry: options.getEntries()){
			IWorkbenchPage page = getWorkbenchPart().getSite().getPage();		
			PathEditorInput in = new PathEditorInput(URI.createURI(entry.getUrl().toString()));
			IEditorPart editor = page.findEditor(in);
			if (editor != null && editor.isDirty()) {
				dirtyEditors.add(editor);
			}
		}
		// These are button indexes: 0 is Save or Save All, 2 is Cancel, and index 1, Continue,
		// falls through to true without saving.
		final int SAVE = 0;
		final int CANCEL = 2;
		if (dirtyEditors.size() == 0) return true;
		int returnCode = 0;
		MessageDialog md;
		if (dirtyEditors.size() != 1) {
			md = new SaveDirtyEditorsDialog(
					getWorkbenchPart().getSite().getShell(),
							RDMUIMessages.Export_SaveChanges_Title, null,
							RDMUIMessages.Export_SaveChanges_Multi, MessageDialog.NONE,
							
							new String[] { RDMUIMessages.Export_SaveChanges_SaveAll,
									  RDMUIMessages.Export_SaveChanges_Continue,
									  RDMUIMessages.Export_SaveChanges_Cancel },
							0);
			for (IEditorPart editor : dirtyEditors) {
				((SaveDirtyEditorsDialog)md).addEditor(editor.getTitle());
			}
		} else {
			md = new MessageDialog(
					getWorkbenchPart().getSite().getShell(),
					RDMUIMessages.Export_SaveChanges_Title,
					null,
					// message
					NLS.bind(
							RDMUIMessages.Export_SaveChanges_Single, 
							dirtyEditors.get(0).getTitle()),
					MessageDialog.NONE,
					new String[] { RDMUIMessages.Export_SaveChanges_Save,
								  RDMUIMessages.Export_SaveChanges_Continue,
								  RDMUIMessages.Export_SaveChanges_Cancel },
							0);
		}

		md.open();
		returnCode = md.getReturnCode();
		// Every dirty editor is saved, not just one. A CoreException is logged and the loop goes
		// on to the next editor.
		if (returnCode == SAVE) {
			for (IEditorPart editor : dirtyEditors) {
				try {
					com.ibm.rdm.ui.dialogs.SaveDirtyEditorsDialog.save(editor, null);
				} catch (CoreException e) {
					RDMPlatform.log("com.ibm.rdm.ui.export.word", e);
				}
			}
		}
		if (returnCode == CANCEL) {
			return false;
		}
		return true;
	}
	
	/**
	 * Adds a scrollable, bordered list of editor titles under the message. addEditor must be
	 * called before open, because createCustomArea copies editorList only when the dialog builds
	 * its contents.
	 */
	class SaveDirtyEditorsDialog extends MessageDialog {

		private List<String> editorList = new ArrayList<String>();
		
		public SaveDirtyEditorsDialog(Shell parentShell,
				String dialogTitle, Image dialogTitleImage,
				String dialogMessage, int dialogImageType,
				String[] dialogButtonLabels, int defaultIndex) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
					dialogImageType, dialogButtonLabels, defaultIndex);
		}
		
		protected Control createCustomArea(Composite parent) {
			org.eclipse.swt.widgets.List editors = new org.eclipse.swt.widgets.List(parent, SWT.BORDER
					| SWT.V_SCROLL);
			for (String editorName : editorList)
				editors.add(editorName);
			// Fills the spare space and holds at least 100 pixels of height, so the list stays
			// visible when there are few titles.
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.minimumHeight = 100;
			gridData.heightHint = 100;
			editors.setLayoutData(gridData);

			return editors;
		}
		
		public void addEditor(String editorName) {
			editorList.add(editorName);
		}

	}
}
