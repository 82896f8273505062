/*
 * Lists open editors whose resource lives in one repository and shows them in the inherited save
 * dialog under a repository-specific message. The static finders hand a repository filter to the
 * inherited workbench scan, either over unsaved editors only or over every editor that has already
 * been created.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class SaveAllDirtyEditorsForRepositoryDialog extends SaveDirtyEditorsDialog
{

    private List<IEditorPart> editors;

    public SaveAllDirtyEditorsForRepositoryDialog(Shell parent, IEditorPart[] dirtyEditors, final Repository repo)
    {
        super(parent, dirtyEditors, NLS.bind(RDMUIMessages.SaveAllDirtyEditorsDialog_message,
                                             new String[] { repo.getName() }));
    }

    public static IEditorPart[] getDirtyEditors(final Repository repo)
    {
        return getEditors(repo, true);
    }

    public static IEditorPart[] getAllEditors(final Repository repo)
    {
        return getEditors(repo, false);
    }

    private static IEditorPart[] getEditors(final Repository repo, boolean dirtyOnly)
    {
        return getEditors(dirtyOnly, new GetEditorsHelper()
        {

            public boolean acceptEntry(Resource resource)
            {
                // The registry lookup by the resource's URL must return this exact Repository
                // instance; identity is compared, not equality.
                if (repo == RepositoryList.getInstance().findRepositoryForResource(resource.getURL()))
                {
                    return true;
                }
                return false;
            }

        });
    }

}
