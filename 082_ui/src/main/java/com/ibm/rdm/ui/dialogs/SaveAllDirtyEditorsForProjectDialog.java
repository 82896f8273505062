/*
 * Lists open editors whose resource belongs to one project and shows them in the inherited save
 * dialog under a project-specific message. The static finders hand a project filter to the
 * inherited workbench scan: the dirty variant checks only unsaved editors, and the other checks
 * every editor that has already been created.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class SaveAllDirtyEditorsForProjectDialog extends SaveDirtyEditorsDialog
{

    private List<IEditorPart> editors;

    public SaveAllDirtyEditorsForProjectDialog(Shell parent, IEditorPart[] dirtyEditors, final Project project)
    {
        // The project's name is bound into the message shown above the editor list.
        super(parent, dirtyEditors, NLS.bind(RDMUIMessages.SaveAllDirtyEditorsDialogForProject_message,
                                             new String[] { project.getName() }));
    }

    public static IEditorPart[] getDirtyEditors(final Project project)
    {
          return getEditors(project, true);
    }

    public static IEditorPart[] getAllEditors(final Project project)
    {
        return getEditors(project, false);
    }

    private static IEditorPart[] getEditors(final Project project, boolean dirtyOnly)
    {
        return getEditors(dirtyOnly, new GetEditorsHelper()
        {

            public boolean acceptEntry(Resource resource)
            {
                // The resource's project is resolved through its repository and compared by
                // identity, so an editor is kept only when the lookup yields this exact Project
                // instance, not merely an equal one.
                if (project == resource.getRepository().getJFSRepository().getProject(
                                                                                      resource.getProjectName()))
                {
                    return true;
                }
                return false;
            }

        });
    }

}
