/*
 * Reuses the new-folder dialog to edit an existing public folder tag, placed under that tag's
 * parent and pre-filled with its current name and description.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.swt.widgets.Shell;

public class EditFolderDialog extends NewFolderDialog {

    protected FolderTag folderTag;

    public EditFolderDialog(Shell parent, Project project, FolderTag folderTag) {
        super(parent, project, folderTag.getParent(), Tag.Scope.PUBLIC);
        this.folderTag = folderTag;
        setTitle(RDMUIMessages.EditFolderDialog_title);
    }

    /**
     * The folder's own current name never counts as taken, so saving without renaming passes; any
     * other name goes through the normal check.
     */
    protected boolean tagNameExists(String name) {
        if (!folderTag.getName().equals(name))
            return super.tagNameExists(name);
        return false;
    }

    
    /**
     * Seeds the inherited name and description fields from the folder being edited.
     */
    protected void initializeValues() {
        tagName = folderTag.getName();
        tagDescription = folderTag.getDescription();
    }
}
