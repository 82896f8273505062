/*
 * Splits a selection of incoming changes by whether each element's workspace context is a stream,
 * and runs a separate job for each kind. run() asks for confirmation when both kinds are mixed. It
 * then sends stream elements to reverseDeliver(Shell, Collection) and the rest to accept(). Both
 * jobs call the addSubcomponentsToSelection hook and then shouldReplace(), which prompts on the UI
 * thread and yields KEEP, REPLACE or CANCEL. The stream job partitions component contexts between
 * WorkspaceUpdateUtil.accept and the static reverseDeliver. The static reverseDeliver fetches a
 * fresh sync report per element, hands each to one deliver operation and runs it once at the end.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.WorkspaceUpdateUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.ui.changes.views.zoom.ZoomRootUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnDeliverUser;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Accepts incoming changes into workspaces; for streams the changes are reverse delivered.
 * 
 */

public class AcceptAction extends AbstractActionDelegate
{
  /**
   * Results of shouldReplace(): KEEP leaves outgoing changes in place, REPLACE passes a replace
   * flag of true to the accept, and CANCEL makes the job return before any work.
   */
  protected final int KEEP = 0;
  protected final int REPLACE = 1;
  protected final int CANCEL = 2;

  /**
   * The selection is first expanded through ZoomRootUtil so that zoom roots contribute their child
   * elements.
   */
  public void run(final Shell shell, final IWorkbenchPage page, IStructuredSelection selection)
  {
    Collection elements = ZoomRootUtil.replaceRootsWithChildren(selection.toList(), IIncomingRemoteActivity.class);

    Collection streamElements = new ArrayList();
    Collection workspaceElements = new ArrayList();
    boolean cancel = false;

    // split the selection into stream and workspace elements
    for (Iterator iElement = elements.iterator(); iElement.hasNext();)
    {
      Object element = iElement.next();
      // An element with no workspace context counts as a workspace element, because only a
      // non-null context whose local side is a stream selects the stream path.
      IWorkspaceSyncContext wsContext = ComponentSyncUtil.getWorkspaceContext(element);
      if (wsContext != null && wsContext.getLocal().isStream())
      {
        streamElements.add(element);
      }
      else
      {
        workspaceElements.add(element);
      }
    }
    // A mixed selection needs one confirmation covering both paths. Declining it runs neither
    // path, so nothing is accepted or reverse delivered.
    if ( !streamElements.isEmpty() && !workspaceElements.isEmpty() ) {
      if ( !DialogUtil.openConfirm(shell, Messages.AcceptAction_4, Messages.AcceptAction_5, MessageDialog.WARNING, false) ) {
        cancel = true;
      }
    }
    if ( !cancel ) {
      // run reverse deliver on streams
      if (!streamElements.isEmpty())
      {
        reverseDeliver(shell, streamElements);
      }
      // continue accept on workspaces only
      if (!workspaceElements.isEmpty())
      {
        accept(shell, workspaceElements);
      }
    }
  }

  /**
   * Deliver handler for the stream path that answers notDefaultTarget with 0 for any target
   * collection, without looking at the targets.
   */
  static class StreamWarnDeliverUser extends WarnDeliverUser {

    public StreamWarnDeliverUser(Shell shell, String title) {
      super(shell, title);
    }

    @Override
    public int notDefaultTarget(Collection<IWorkspaceConnection> targets) {
      return 0;
    }
    
  }
  
  /**
   * Stream path. It collects the distinct repositories of the selection's workspace contexts into
   * a set so that each repository is named once to the RepositoryOperation. All prompting and
   * network work runs later inside the enqueued operation.
   */
  void reverseDeliver(final Shell shell, final Collection selection) {
    if (selection.size() == 0)
    {
      return;
    }
    /* Get unique teamRepositories */
    Set<ITeamRepository> affectedRepositories = new HashSet<ITeamRepository> (1);
    for(IWorkspaceSyncContext context: ComponentSyncUtil.getWorkspaceContexts(selection)) {
      affectedRepositories.add(context.teamRepository());
    }
    
    getOperationRunner().enqueue(getName(), new RepositoryOperation(affectedRepositories)
    {
      public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, com.ibm.team.filesystem.client.FileSystemException, OperationFailedException
      {
        SubMonitor progress = SubMonitor.convert(monitor, Messages.DeliverAction_0, 100);
        // Subclasses may override the hook to grow or veto the selection. A false result ends the
        // job with its progress marked done.
        if (!addSubcomponentsToSelection(selection, shell))
        {
          progress.done();
          return;
        }
        
        // The prompt happens inside the job. shouldReplace() switches to the UI thread itself.
        int promptResult = shouldReplace(shell, selection);   
        if (promptResult == CANCEL) {
          return;
        }
        
        final boolean shouldReplace = promptResult == REPLACE;
        try
        {
          List<IComponentSyncContext> acceptSelection = new ArrayList<IComponentSyncContext>();
          List reverseDeliverSelection = new ArrayList();
                    
          for (Object element : selection)
          {
            List elements = null;
            
            // A workspace context expands to all its component contexts. An activity source is
            // swapped for its component model so that the type test below sees the component. Any
            // other element is kept as is.
            if(element instanceof IWorkspaceSyncContext) {
              IWorkspaceSyncContext wsc = (IWorkspaceSyncContext)element;
              elements = Arrays.asList(wsc.getComponentSyncContexts());
            } else {
              if(element instanceof IActivitySource) {
                IActivitySource source = (IActivitySource) element;
                IComponentSyncContext csc = source.getModel();

                //Use the component for filtering purposes
                element = csc;
              }
              elements = Collections.singletonList(element);
            }
            
            for(Object elt : elements) {
              if(elt instanceof IComponentSyncContext) {
                IComponentSyncContext csc = (IComponentSyncContext)elt;
                // A component context goes to a normal accept when it is not of type 2, or when
                // the user chose replace and the component is marked replaced. Other type-2
                // components are reverse delivered. For example, with KEEP chosen, a type-2
                // component always lands in reverseDeliverSelection.
                if((shouldReplace && ComponentSyncUtil.isReplaced(csc)) || csc.getType() != 2)
                {
                  acceptSelection.add(csc);
                } else {
                  reverseDeliverSelection.add(csc);
                }
              } else {
                // Elements that are not component contexts, such as single remote activities, can
                // only be reverse delivered.
                reverseDeliverSelection.add(elt);
              }
            }                      
          }

          // Progress is rescaled to one unit per element. For example, 2 accepts and 3 reverse
          // deliveries give 5 units, split 2 and 3 between the two child monitors.
          progress.setWorkRemaining(acceptSelection.size()+reverseDeliverSelection.size());
          
          if(acceptSelection.size() > 0) {
            // This updater answers disconnectedComponents with 0 for any configuration collection.
            // The replace flag passed to accept is fixed to true here, whereas accept() takes it
            // from the user's choice.
            WarnWorkspaceUpdate warnWorkspaceUpdate = new WarnWorkspaceUpdate(getContext(), Messages.AcceptAction_AcceptingChangeSetsJobName)
            { 
              public int disconnectedComponents(Collection<ConfigurationFacade> configurations)
              {
                return 0;
              };
            };
            WorkspaceUpdateUtil.accept(acceptSelection, warnWorkspaceUpdate, true, false, progress.newChild(acceptSelection.size()));           
          }
          
          if(reverseDeliverSelection.size() > 0) {
            reverseDeliver(reverseDeliverSelection, new StreamWarnDeliverUser(shell, Messages.DeliverAction_2), 
                    progress.newChild(reverseDeliverSelection.size()));
          }
        }
        catch (DeliveryIntroducesConflictsException e)
        {
          problems.setProblemSummary(Messages.AcceptAction_2, Messages.AcceptAction_3);
          problems.reportException(e);
        }
        catch (TeamRepositoryException e)
        {
          problems.setProblemSummary(Messages.AcceptAction_2, e.getMessage());
          problems.reportException(e);
        } finally {
          progress.done();
        }
      }
    });
  } 
  
  /**
   * Reverse deliver to the selected elements.
   * @param syncModelElements The sync model elements for which changes are reverse delivered. <code>IWorkspaceSyncContext</code> elements
   * will reverse deliver all changes, other element types will deliver only the specific changes required.
   * @param handler Handler to pass to the delivery operation
   * @param monitor
   * @throws FileSystemException
   * @throws TeamRepositoryException
   */
  public static void reverseDeliver(Collection syncModelElements, DeliverDilemmaHandler handler,
          IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
    IDeliverOperation deliverOp = IOperationFactory.instance.getDeliverOperation(handler);
    
    SubMonitor progress = SubMonitor.convert(monitor, 100);
    SubMonitor loopProgress = progress.newChild(10).setWorkRemaining(syncModelElements.size());
    
    IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
    // The compare flags come from the plugin's shared sync model, cast to its concrete class. Each
    // SyncCache fetch below uses the same flags.
    int compareToFlags = ((ComponentSyncModel)model).getCompareToFlags();
    
    for (Iterator it = syncModelElements.iterator(); it.hasNext();)
    {
      Object object = it.next();

      if (object instanceof IWorkspaceSyncContext)
      {
        IWorkspaceSyncContext wsc = (IWorkspaceSyncContext) object;

        IComponentSyncContext[] contexts = wsc.getComponentSyncContexts();
        // A workspace context spreads its single loop unit over its components, but only type-2
        // components fetch a report and deliver the whole component.
        SubMonitor componentsProgress = loopProgress.newChild(1).setWorkRemaining(contexts.length);
        for (IComponentSyncContext context : contexts)
        {
          if (context.getType() == 2)
          {
            // Update the sync report
            IChangeHistorySyncReport report = SyncCache.get().fetch(context.getIncomingTeamPlace(), context
                .getOutgoingTeamPlace(), compareToFlags, componentsProgress.newChild(1)).syncReport;
            deliverOp.deliver(context.getIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, context.getComponent(), true);
          }
        }
      }
      else if (object instanceof IComponentSyncContext || object instanceof IIncomingActivitySource)
      {
        IComponentSyncContext context = ComponentSyncUtil.getContext(object);
        // Component contexts and incoming activity sources resolve to their component context.
        // Only type 2 is delivered, with false as the final argument, where the workspace case
        // above passes true.
        if (context.getType() == 2)
        {
          // Update the sync report
          IChangeHistorySyncReport report = SyncCache.get().fetch(context.getIncomingTeamPlace(), context
              .getOutgoingTeamPlace(), compareToFlags, loopProgress.newChild(1)).syncReport;
          deliverOp.deliver(context.getIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, context.getComponent(), false);
        }
      }
      else if (object instanceof IIncomingRemoteActivity)
      {
        IIncomingRemoteActivity activity = (IIncomingRemoteActivity) object;
        IComponentSyncContext context = activity.getActivitySource().getModel();
        // Update the sync report
        IChangeHistorySyncReport report = SyncCache.get().fetch(context.getIncomingTeamPlace(), context
            .getOutgoingTeamPlace(), compareToFlags, loopProgress.newChild(1)).syncReport;
        // A single remote activity delivers just its one change set handle. Unlike the component
        // cases, no type check is made.
        deliverOp.deliver(context.getIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, Collections
            .singletonList(activity.getChangeSetHandle()));
      }
      else if (object instanceof IIncomingBaselineGroup)
      {
        IIncomingBaselineGroup bg = (IIncomingBaselineGroup) object;
        IComponentSyncContext context = bg.getActivitySource().getModel();
        // Update the sync report
        IChangeHistorySyncReport report = SyncCache.get().fetch(context.getIncomingTeamPlace(), context
            .getOutgoingTeamPlace(), compareToFlags, loopProgress.newChild(1)).syncReport;
        // A baseline group delivers its one baseline, with empty collections for the two remaining
        // arguments.
        deliverOp.deliver(context.getIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, Collections
            .singletonList(bg.getBaseline()), Collections.EMPTY_LIST, Collections.EMPTY_LIST);
      }
      else
      {
        // Any other element type aborts the whole loop, and deliverOp.run is then never reached.
        throw new IllegalArgumentException(
            "Deliver requires IWorkspaceSyncContext, IComponentSyncContext, OutgoingWorkspaceNode, IOutgoingRemoteActivity");
      }
    }

    deliverOp.run(progress.newChild(90));
  }
  
  /**
   * Only type-2 contexts, found by split(selection, true), can need the question. With none, the
   * result is KEEP without a dialog. When they exist but none has outgoing change sets to replace,
   * the result stays REPLACE and no dialog opens.
   */
  private int shouldReplace(final Shell shell, final Collection selection) {
    final Collection[] split = split(selection, true);   
    if (split[0].isEmpty()) return KEEP;
    
    final int[] result = new int[]{ REPLACE };
    // The job runs off the UI thread, so the dialog opens through syncExec. A one-element array
    // carries the answer out of the Runnable, because it cannot assign a local.
    shell.getDisplay().syncExec(new Runnable() {
      public void run() {
        if(hasOutgoingChangeSetsToReplace(split[0])) {
          MessageDialog messageDialog = new MessageDialog(shell,
            Messages.AcceptAction_0, null,
            Messages.AcceptAction_1,
            MessageDialog.QUESTION, new String[] { Messages.AcceptAction_ShouldReplaceDialog_KeepButtonText, Messages.AcceptAction_ShouldReplaceDialog_ReplaceButtonText,
                Messages.AcceptAction_ShouldReplaceDialog_CancelButtonText }, 0);
          int dialogResult = messageDialog.open();
          // open() returns the button index. Keep is button 0, which equals OK, and Replace is
          // button 1, which equals CANCEL. Any other value, including the Cancel button at index 2
          // or closing the dialog, maps to CANCEL.
          switch (dialogResult) {
            case MessageDialog.OK:
              result[0] = KEEP;
              break;
            case MessageDialog.CANCEL:
              result[0] = REPLACE;
              break;
            default:
              result[0] = CANCEL;
              break;
          }
        }
      }
    });
    return result[0];
  }
  
  /**
   * Accept the selected elements. 
   * @param selection The sync model elements for which changes are accepted.
   */
  public void accept(final Shell shell, final Collection selection) {
    if (selection.size() == 0)
      return;
    final String name = Messages.AcceptAction_AcceptingChangeSetsJobName;

    getOperationRunner().enqueue(name, new RepositoryOperation(ComponentSyncUtil.getTeamRepositories(selection))
    {
      public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, com.ibm.team.filesystem.client.FileSystemException, OperationFailedException
      {
        if (!addSubcomponentsToSelection(selection, shell))
          return;
        final SubMonitor progress = SubMonitor.convert(monitor, Messages.AcceptAction_AcceptingChangeSetsJobName, 80);
        int promptResult = shouldReplace(shell, selection);   
        if (promptResult == CANCEL) {
          return;
        }
        boolean shouldReplace = promptResult == REPLACE;        
        WarnWorkspaceUpdate warnWorkspaceUpdate = new WarnWorkspaceUpdate(getContext(), name);
        WorkspaceUpdateUtil.accept(selection, warnWorkspaceUpdate, shouldReplace, false, progress.newChild(20));
      }
    });
  }

  /**
   * Hook called first in both jobs. This class always returns true. A false result stops the job
   * before any prompt.
   */
  protected boolean addSubcomponentsToSelection(Collection selection, Shell shell) throws TeamRepositoryException
  {
    return true;
  }

  public void selectionChanged(IAction action, ISelection selected)
  {
    super.selectionChanged(action, selected);
    // Enablement is computed from the same zoom-expanded elements that run() works on.
    Collection selection = ZoomRootUtil.replaceRootsWithChildren(((IStructuredSelection)selected).toList(), IIncomingRemoteActivity.class);
    action.setEnabled(calculateEnabledState(selection));
  }

  protected boolean calculateEnabledState(Collection selection)
  {
    return ComponentSyncUtil.enableAccept(selection);
  }

  /**
   * Filters the selection on the incoming or outgoing activity source class, and turns the first
   * set returned into component contexts. It returns those of type 2 at index 0, and adds the
   * other contexts to the second filtered set, which is returned at index 1.
   */
  public static Collection[] split(Collection selection, boolean incoming) {
    Set[] result = ComponentSyncUtil.filter(selection, new Class[] { incoming ? IIncomingActivitySource.class : IOutgoingActivitySource.class, Object.class });
    List<IComponentSyncContext> bothContexts = new ArrayList<IComponentSyncContext>();
    for (IComponentSyncContext context : ComponentSyncUtil.getContexts(result[0])) {
      if(context.getType() == 2) {
        bothContexts.add(context);
      } else {
        result[1].add(context);
      }
    }
    return new Collection[] { bothContexts, result[1] };
  }

  /**
   * Only component contexts are checked, and other elements are skipped. It returns true at the
   * first replaced component whose outgoing source has any activity, and false for an empty
   * collection.
   */
  public static boolean hasOutgoingChangeSetsToReplace(Collection selection) {
    for (Object element : selection) {
      if(element instanceof IComponentSyncContext) {
        IComponentSyncContext context = (IComponentSyncContext) element;
        if(ComponentSyncUtil.isReplaced(context) && !context.getOutgoingActivitySource().getActivities().isEmpty()) {
          return true;
        }
      }
    }
    return false;
  }

}
