/*
 * Holds values captured at construction and, when run, passes them to
 * BaselineSelectionDialog.getBaseline, first resolving a current collaboration workspace through
 * PendingChangesUtil when both a workspace handle and a component handle are present.
 */
package com.ibm.team.internal.filesystem.ui;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

class BaselineSelectionDialog$1$1 implements Runnable {
    final BaselineSelectionDialog$1 this$1;
    private final IWorkspaceHandle val$finalWorkspaceHandle;
    private final IComponentHandle val$componentHandle;
    private final ComponentConfigurationPickerWizard.ConfigurationPickerInput val$baselinePickerInput;
    private final UIContext val$context;
    private final String val$pageDescription;
    private final ItemNamespace val$namespace;
    private final IPartResult val$result;

    /**
     * Stores each argument unchanged; nothing is checked here, so null handles are only dealt with
     * later in run.
     */
    BaselineSelectionDialog$1$1(BaselineSelectionDialog$1 outer, IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, ComponentConfigurationPickerWizard.ConfigurationPickerInput pickerInput, UIContext context, String pageDescription, ItemNamespace namespace, IPartResult result) {
        this.this$1 = outer;
        this.val$finalWorkspaceHandle = workspaceHandle;
        this.val$componentHandle = componentHandle;
        this.val$baselinePickerInput = pickerInput;
        this.val$context = context;
        this.val$pageDescription = pageDescription;
        this.val$namespace = namespace;
        this.val$result = result;
    }

    @Override
    public void run() {
        // Stays null when either handle is missing, so getBaseline then receives no collaboration
        // instead of the lookup being made with a null argument.
        IWorkspaceHandle currentCollaboration = null;
        if (this.val$finalWorkspaceHandle != null && this.val$componentHandle != null) {
            currentCollaboration = PendingChangesUtil.getCurrentCollaboration(this.val$finalWorkspaceHandle, this.val$componentHandle);
        }
        // The namespace is dereferenced here whatever the handles are, so it must be non-null; the
        // workspace and component handles are passed on even when null.
        BaselineSelectionDialog.getBaseline(this.val$baselinePickerInput, this.val$context, this.val$pageDescription, this.val$namespace.getRepository(), this.val$finalWorkspaceHandle, currentCollaboration, this.val$componentHandle, this.val$result);
    }
}
