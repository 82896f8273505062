/*
 * Maps a process aspect id to a new editor instance for that aspect. Several ids share one editor
 * class, such as the three required-content ids and the two component-permission ids, and each
 * call returns a fresh editor.
 */
package com.ibm.team.filesystem.ide.ui.process;

import com.ibm.team.process.ide.ui.IProcessAspectEditorFactory;
import com.ibm.team.process.ide.ui.ProcessAspectEditor;

import org.eclipse.osgi.util.NLS;

public class ProcessDefinitionsAspectEditorFactory implements IProcessAspectEditorFactory {
    @Override
    public ProcessAspectEditor createProcessAspectEditor(String processAspectId) {
        // Ids are matched exactly and case-sensitively; a null id throws NullPointerException from
        // the equals call.
        if (processAspectId.equals("com.ibm.team.process.deliver.requiredContent")) {
            return new RequiredContentAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.definitions.server.deltaRequiredContent")) {
            return new RequiredContentAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.definitions.server.requiredContent")) {
            return new RequiredContentAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.scm.service.UniqueComponentNameAdvisor")) {
            return new UniqueComponentNameAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.definitions.server.componentPermissions")) {
            return new StreamComponentsPermissionAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.definitions.server.componentPermissions2")) {
            return new StreamComponentsPermissionAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.definitions.server.disallowIncomingChanges")) {
            return new DisallowIncomingChangeAdvisorAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.vsclient.deliver.requireStaticAnalysis")) {
            return new RequireStaticAnalysisAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.process.vsclient.deliver.requireVsTestRun")) {
            return new RequireVsTestRunAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.scm.service.ProtectVersionableAdvisor")) {
            return new ProtectVersionableAdvisorAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.scm.service.StreamVisibilityAdvisor")) {
            return new StreamVisibilityAdvisorAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.scm.service.StreamAddComponentAdvisor")) {
            return new StreamAddComponentAdvisorAspectEditor();
        } else if (processAspectId.equals("com.ibm.team.scm.service.StreamAddUserOwnedComponentAdvisor")) {
            return new StreamAddUserOwnedComponentAdvisorAspectEditor();
        }
        // Any id not listed above is rejected with an IllegalArgumentException naming that id.
        throw new IllegalArgumentException(NLS.bind("Unknown aspect factory: {0}", processAspectId));
    }
}
