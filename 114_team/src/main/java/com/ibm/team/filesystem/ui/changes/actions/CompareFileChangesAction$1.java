/*
 * Background repository operation that fetches the file changes behind two remote change
 * summaries, orders them as before and after, and opens a two-way compare. Each summary's state
 * comes from FileChangeFactory through getNonDeleted. A preference then picks either an external
 * tool, run here inside the operation, or a compare posted to the UI thread. An unset external
 * command line sends the user to a UI-thread runnable instead of comparing.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FileChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenFileItemInExternalCompareOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.configuration.ChangesSorter;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

/**
 * All four fields are final and set only by the constructor, so the operation always compares the
 * summaries and context it was created with.
 */
class CompareFileChangesAction$1 extends RepositoryOperation {
  private final IRemoteChangeSummary rcs1;
  private final IRemoteChangeSummary rcs2;
  private final boolean aggregate;
  private final UIContext context;

  CompareFileChangesAction$1(IRemoteChangeSummary rcs1, IRemoteChangeSummary rcs2, boolean aggregate, UIContext context) {
    this.rcs1 = rcs1;
    this.rcs2 = rcs2;
    this.aggregate = aggregate;
    this.context = context;
  }
  public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
    // Both summaries are fetched in one factory call; if they are equal the set holds one entry
    // and both lookups below return the same change.
    Set<IRemoteChangeSummary> toFetch = new HashSet<IRemoteChangeSummary>();
    toFetch.add(this.rcs1);
    toFetch.add(this.rcs2);
    
    Map<IRemoteChangeSummary, FileChange> fileChanges = FileChangeFactory.createFromRemoteSummaries(
      toFetch, true, monitor);
    FileChange fc1 = fileChanges.get(this.rcs1);
    FileChange fc2 = fileChanges.get(this.rcs2);
    
    // Ordering is consulted only in aggregate mode. When ChangesSorter.compare returns 1, rcs2
    // supplies the before state and rcs1 the after state; any other value, including the 0 used
    // outside aggregate mode, keeps rcs1 as before.
    int compare = this.aggregate ? ChangesSorter.compare(this.rcs1, this.rcs2) : 0;
    FileState beforeState;
    FileState afterState;
    if(compare == 1) {
      beforeState = fc2.getNonDeleted(false);
      afterState = fc1.getNonDeleted(false);
    } else {
      beforeState = fc1.getNonDeleted(false);
      afterState = fc2.getNonDeleted(false);
    }
    
    // IPreferenceStore.getBoolean yields false when the key has neither a value nor a default, so
    // the built-in compare is the fallback.
    boolean useExternalCompareTool =
      UiPlugin.getDefault()
        .getPreferenceStore()
        .getBoolean(
          "external_compare_default_tool_preference_key"); //$NON-NLS-1$
    if (useExternalCompareTool) {
      OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get2WayRemoteCompareCommandLine();
      String commandLine = externalCommandLinePreference.getCommandLine();
      // With no command line configured, the compare is abandoned: the runnable runs on the
      // shell's display with the preference object, and the return keeps the external operation
      // from starting.
      if (commandLine == null) {
          final Shell shell = this.context.getShell();
          SWTUtil.greedyExec(shell.getDisplay(), new CompareFileChangesAction$1$1(this, shell, externalCommandLinePreference));
          return;
      }
      monitor.setTaskName(Messages.OpenInExternalCompareAction_2);
      // The after state is passed before the before state.
      IFileSystemOperation externalCompareOperation = new OpenFileItemInExternalCompareOperation(commandLine,
        afterState, beforeState, new WarnOpenInExternalCompare(this.context));
      externalCompareOperation.run(monitor);
    } else {
      // The built-in compare receives the same after-then-before argument order as the external
      // tool, along with the UI context.
      this.context.asyncExec(new CompareFileChangesAction$1$2(this, afterState, beforeState, this.context));
    }
  }
}
