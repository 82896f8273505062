/*
 * Answers the questions an accept operation raises by showing dialogs, and passes patch and resume
 * problems to handlers built in the constructor. It handles failed accepts, the target workspace
 * for each component, change sets already in history and overlapping suspended change sets. Each
 * dialog runs through the display's syncExec, so the calling thread waits for the user's answer,
 * which comes back through a one-element array. The AcceptType given at construction picks
 * resume-specific dialogs for gap and n-way fork failures. Components with a preferred workspace
 * namespace get their target without a prompt.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.operations.ResumeDilemmaHandler;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.ui.item.Repositories;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.ShareablesUtil;
import com.ibm.team.internal.filesystem.ui.util.WarnResumeUser;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.parts.IPartFactory;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class StandardAcceptDilemmaHandler extends AcceptDilemmaHandler {
	
	public enum AcceptType {
		/**
		 * RESUME changes which failure dialog is shown for gaps and n-way forks; the other two
		 * values are treated alike in the shown code.
		 */
		RESUME, ACCEPT_CHANGESETS, ACCEPT_COMBINED
	}

    private UIContext context;
    private StandardApplyPatchDilemmaHandler patchDilemmaHandler;

	/**
	 * Starts empty, so every component is prompted for until setPreferredNamespaces supplies
	 * entries; the setter stores the caller's map itself.
	 */
	private Map<ItemId<IComponent>, ItemNamespace> preferredNamespaces = NewCollection.hashMap();
	private WarnResumeUser resumeProblemHandler;

	private AcceptType acceptType;

    public StandardAcceptDilemmaHandler(UIContext context) {
    	// Defaults to the accepting-change-sets title and ACCEPT_CHANGESETS behaviour.
    	this(context, Messages.StandardAcceptDilemmaHandler_AcceptingChangeSetsTitle, AcceptType.ACCEPT_CHANGESETS);
    }
    
    public StandardAcceptDilemmaHandler(UIContext context, String operationName, AcceptType acceptType) {
    	super();
        this.context = context;
        // Both helper handlers are created once, share this context's shell, and are returned
        // unchanged by their getters.
        patchDilemmaHandler = new StandardApplyPatchDilemmaHandler(context);
        resumeProblemHandler = new WarnResumeUser(context.getShell(), operationName);
        this.acceptType = acceptType;
    }
    
    public void setPreferredNamespaces(Map<ItemId<IComponent>, ItemNamespace> namespaces) {
    	this.preferredNamespaces = namespaces;
    }

	public AcceptType getAcceptType() {
		return acceptType;
	}
	
	@Override
	public FailureAction reportFailure(final List<ItemLocator<IChangeSet>> failures, final FailureReason reason, IProgressMonitor monitor) throws OperationCanceledException, OperationFailedException, TeamRepositoryException {
		// Half of the progress is spent fetching change sets, and only for ACTIVE_CHANGE_SETS;
		// other reasons leave allOwnedByMe true without fetching.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// check to see if all the relevant change sets are owned by the current user
		boolean allOwnedByMe = true;
		if(reason == FailureReason.ACTIVE_CHANGE_SETS) {
			Map<ItemLocator<IChangeSet>, IChangeSet> fetchedChangeSets = ItemFetcher.fetchCurrents(failures, false, progress.newChild(50));
			for (IChangeSet nextChange : fetchedChangeSets.values()) {
				// A single change set by another author switches the dialog to the general
				// active-change-sets wording.
				if(!ownedByMe(nextChange)) {
					allOwnedByMe = false;
				}
			}
		}
		final boolean finalAllOwnedByCurrentContributor = allOwnedByMe;
		// Stays SKIP unless the user picks apply patch, and any answer other than APPLY_CONTENT
		// ends in an OperationCanceledException, so SKIP is never returned.
		final FailureAction[] returnCode = new FailureAction[] { FailureAction.SKIP };
		final AcceptType type = getAcceptType();
		context.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				IPartFactory part;
				// Reason and accept type pick the dialog; unknown reasons fall through to the
				// generic failure part.
				if(reason == FailureReason.ACTIVE_CHANGE_SETS) {
					if(finalAllOwnedByCurrentContributor)
						part = AcceptFailedPart.acceptFailedYourActivePart();
					else
						part = AcceptFailedPart.acceptFailedActivePart();
				} else if(reason == FailureReason.GAPS && type != AcceptType.RESUME) {
					part = AcceptFailedPart.acceptFailedGapsPart();
				} else if(reason == FailureReason.GAPS && type == AcceptType.RESUME) {
					part = AcceptFailedPart.acceptFailedResumeGapsPart();
				} else if(reason == FailureReason.NWAYFORKS && type != AcceptType.RESUME) {
					part = AcceptFailedPart.acceptFailedNWayForkPart();
				} else if(reason == FailureReason.NWAYFORKS && type == AcceptType.RESUME) {
					part = AcceptFailedPart.acceptFailedResumeNWayForkPart();
				} else {
					part = AcceptFailedPart.acceptFailedUnknownPart();
				}
				Parts.openModalDialog(context.getShell(), new IPartResult() {
					
					@Override
					public void setResult(Object result) {
						// Compared by identity against the apply-patch option's value object.
						if(result == AcceptFailedPart.APPLY_PATCH.getValue()) {
							returnCode[0] = FailureAction.APPLY_CONTENT;
						}
					}
				}, part);
			}
		});
		if(returnCode[0] != FailureAction.APPLY_CONTENT) throw new OperationCanceledException();
		return returnCode[0];
	}
	
	private boolean ownedByMe(IChangeSet nextChange) {
		ITeamRepository repository = ClientRepositoryUtil.getRepository(nextChange);
		// Ownership means the logged-in contributor of the change set's repository equals the
		// change set's author.
		return Repositories.getLoggedInContributor(repository).equals(ChangeSetUtil.getAuthor(nextChange));
	}

	@Override
	public ResumeDilemmaHandler getResumeProblemHandler() {
		return resumeProblemHandler;
	}

    @Override
    public Map<ItemId<IComponent>, WorkspaceNamespace> selectWorkspaces(Set<ItemId<IComponent>> components)
            throws TeamRepositoryException {
    	// Example: for components A and B where only A has a preferred WorkspaceNamespace, A is
    	// answered directly and only B is passed to the workspace prompt. A preferred namespace of
    	// another kind is prompted for too.
    	Map<ItemId<IComponent>, WorkspaceNamespace> result = NewCollection.hashMap();
    	Set<ItemId<IComponent>> remain = NewCollection.hashSet();
    	for (ItemId<IComponent> next : components) {
    		ItemNamespace namespace = preferredNamespaces.get(next);
    		if(namespace instanceof WorkspaceNamespace) {
    			result.put(next, (WorkspaceNamespace)namespace);
    		} else {
    			remain.add(next);
    		}
    	}
    	// Returning early avoids opening the prompt when every component already has a workspace.
    	if(remain.isEmpty()) return result;
    	Map<ItemId<IComponent>, WorkspaceNamespace> otherResults = ShareablesUtil.selectTargetWorkspaces(context, remain, null);
    	for (ItemId<IComponent> next : remain) {
    		WorkspaceNamespace nextResult = otherResults.get(next);
			// A component missing from the prompt's result is still put into the map, with a null
			// value.
			result.put(next, nextResult);
		}
        return result;
    }

    @Override
    public ApplyPatchDilemmaHandler getPatchDilemmaHandler() {
        return patchDilemmaHandler;
    }

	@Override
	public void alreadyInHistoryFound() throws OperationCanceledException, OperationFailedException {
		context.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                // Informational only; the method returns normally afterwards, so the operation
                // goes on.
                MessageDialogFactory.showMessage(context.getShell(),
                		IStatus.INFO,
                		Messages.StandardAcceptDilemmaHandler_SkippingChangeSetsTitle,
                		Messages.StandardAcceptDilemmaHandler_SkippingChangeSetsMessage);
            }
        });
	}

	@Override
	public OverlappingSuspendedResult overlappingSuspendedFound(List<ItemLocator<IChangeSet>> allOverlappingSuspended, IProgressMonitor newChild) throws OperationCanceledException {
		final boolean[] dialogResult = new boolean[1];
		context.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
            	dialogResult[0] = JFaceUtils
						.showMessageBlocking(Messages.StandardAcceptDilemmaHandler_ChangeSetOverlapTitle,
                                             Messages.StandardAcceptDilemmaHandler_OverlappingChangesMessage,
                                             new String[] {
                                                     Messages.StandardAcceptDilemmaHandler_CompleteResumeLabel,
                                                     Messages.StandardAcceptDilemmaHandler_CancelLabel }, 1);
            }
		});
		// A true answer from the blocking dialog completes and resumes; anything else cancels the
		// whole operation.
		if (dialogResult[0]) {
			return OverlappingSuspendedResult.COMPLETE_AND_RESUME;
		} else {
			throw new OperationCanceledException();
		}
	}
}
