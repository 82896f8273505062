/*
 * Turns selected repository artifacts into document templates. calculateEnabled allows the action
 * only when every selected object adapts to an Entry whose project grants the template-save
 * permission and whose MIME type is an artifact type other than term or glossary. As a side
 * effect, calculateEnabled stores a project in a field. run branches on the selection size.
 * Several artifacts are saved directly under a generated name, with a prompt before a template of
 * the same name is replaced. A single artifact first passes validateEntry and then opens a dialog
 * built with the stored project.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.CreateTemplateDialog;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class CreateTemplateAction extends SelectionAction {

    public final static String ID = "rdm.ui.explorer.SaveAsTemplateAction"; //$NON-NLS-1$
    
    private IWorkbenchPart part;
    /**
     * Set by calculateEnabled to the project of the last entry it examined. The single-selection
     * path of run passes it to the dialog, so enablement must be computed before run.
     */
    private Project project = null;
    
    public CreateTemplateAction(IWorkbenchPart part, ISelectionProvider provider) {
        super(part);
        this.part = part;
        setId(ID);
        setText(RDMUISearchMessages.CreateTemplateAction_Create_Document_Template); 
        setImageDescriptor(Icons.TEMPLATE_CHOOSER_BUTTON);
        setSelectionProvider(provider);
    }

    /**
     * Any failed check returns false at once, so the project field keeps the project of the entry
     * examined last, whether that entry passed or failed.
     */
    protected boolean calculateEnabled() {
        List objects = getSelectedObjects();
        if (objects.isEmpty())
            return false;
        for (int i = 0; i < objects.size(); i++) {
            // Each selected object is cast to IAdaptable without a type check.
            IAdaptable selected = (IAdaptable) getSelectedObjects().get(i);
            Entry artifact = selected
                    .getAdapter(Entry.class);
            if (artifact == null)
                return false;
            this.project = ProjectUtil.getInstance().getProject(artifact);
            if (project == null)
                return false;
            // The permission is looked up per entry, so a mixed selection is disabled as soon as
            // one entry's project refuses template saving.
            UserOperationsUtil.Permission p = project.getPermission("com.ibm.rrs.saveTemplate"); //$NON-NLS-1$
            if (!(p.getIsAllowed()))
                return false;
            // Terms and glossaries are rejected before the general artifact-type test below.
            if (MimeTypeRegistry.TERM.getMimeType().equals(artifact.getMimeType()) || MimeTypeRegistry.GLOSSARY.getMimeType().equals(artifact.getMimeType()))
                return false;
            if (!MimeTypeRegistry.contains(artifact.getMimeType(), MimeTypeRegistry.ARTIFACT_TYPES_LIST ))
                return false;
        }
        return true;
    }

    public void run() {
        List objects = getSelectedObjects();
        TemplateEntry templateToOverwrite;
        // Loaded lazily and reused for later artifacts while they share the same project.
        List<TemplateEntry> templateList = null;
        Project templateListProject = null;

        // Zero or several selected objects take the batch path, which opens no create dialog. Only
        // exactly one object takes the dialog path.
        if (objects.size() != 1) {
            for (int i = 0; i < objects.size(); i++) {
                IAdaptable selected = (IAdaptable) getSelectedObjects().get(i);
                Entry artifact = selected
                        .getAdapter(Entry.class);
                Project project = ProjectUtil.getInstance().getProject(artifact);
                String newTemplateName = NLS.bind(RDMUISearchMessages.CreateTemplateAction_Template, artifact.getShortName());
                templateToOverwrite = null;

                try {
                    //only reload when the project changes
                    if(templateList == null || project != templateListProject) {
                        templateList = TemplateUtil.getInstance().getAllTemplates(project);
                        templateListProject = project;
                    }

                    // The first template whose short name equals the generated name exactly,
                    // including case, is the one that is replaced.
                    for(TemplateEntry entry : templateList){
                        if(entry.getShortName().equals(newTemplateName)){
                            templateToOverwrite = entry;
                            break;
                        }
                    }

                    if (templateToOverwrite != null){
                        boolean overwrite = MessageDialog.openConfirm(part.getSite().getShell(), RDMUIMessages.CreateTemplateDialog_Confrim_Replace,
                                NLS.bind(RDMUIMessages.CreateTemplateDialog_Replace_Message, newTemplateName));
                        // Declining skips only this artifact, and the loop goes on with the rest
                        // of the selection.
                        if(!overwrite){
                            continue;
                        }
                        //remove so we can overwrite
                        TemplateUtil.getInstance().removeTemplate(project, templateToOverwrite.getUrl());
                    }
                    // Runs both for a new name and after a confirmed removal, so a replaced
                    // template is recreated under the same name.
                    TemplateUtil.getInstance().createTemplate(project, artifact.getUrl(), newTemplateName);
                } catch (Exception e) {
                    // Failures are logged per artifact, so one failing artifact does not stop the
                    // remaining ones.
                    RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
                }
            }

        } else {
            IAdaptable selected = (IAdaptable) getSelectedObjects().get(0);
            Entry entry = selected
                    .getAdapter(Entry.class);
            // validateEntry may show dialogs of its own and returns false when creation should not
            // proceed.
            if (entry != null && validateEntry(entry)) {		
                CreateTemplateDialog dialog = new CreateTemplateDialog(this.project, entry.getUrl(), entry.getMimeType());
                dialog.openDialog(NLS.bind(RDMUIMessages.CreateTemplateDialog_Template, entry.getShortName()));	
            }
        }
    }

    /**
     * Returns false, after an error dialog, when nothing exists at the entry's URL. It also
     * returns false when an open editor on the entry still has unsaved changes after the user was
     * asked to save. Otherwise it returns true.
     */
    private boolean validateEntry(Entry entry) {
        if (!ResourceUtil.exists(entry.getUrl())) {
            MessageDialog.openError(
                    part.getSite().getShell(),
                    RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title,
                    NLS.bind(
                            RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message,
                            entry.getShortName()));
            return false;
        }

        // if the document is being edited, prompt to save changes first.
        IWorkbenchPage page = getWorkbenchPart()
                .getSite().getPage();
        PathEditorInput in = new PathEditorInput(URI.createURI(entry.getUrl().toString()));
        IEditorPart editor = page.findEditor(in);
        if (editor != null && editor.isDirty()) {
            page.activate(editor);
            boolean save = MessageDialog
                    .openQuestion(
                            getWorkbenchPart()
                                    .getSite().getShell(),
                            RDMUIMessages.CreateTemplateAction_Save_changes_title,
                            NLS
                                    .bind(
                                            RDMUIMessages.CreateTemplateAction_Save_changes_question,
                                            editor.getTitle()));
            if (save) {
                // The save is passed a null progress monitor.
                editor.doSave(null);
            }
            // The editor is checked again so that creation is blocked whenever unsaved changes
            // remain, whether the user declined or the save did not clear the dirty state.
            if (editor.isDirty()) {
                return false;
            }
        }

        return true;
    }
}
