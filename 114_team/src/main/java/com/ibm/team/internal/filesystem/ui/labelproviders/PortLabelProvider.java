/*
 * Labels port nodes by passing them to a change-set label provider through a conversion from each
 * node to a ChangeSetWrapper. init builds the conversion over the known elements. It then wraps a
 * DecoratedChangeSetLabelProvider in a ConvertingLabelProvider and forwards that nested provider's
 * change events as this provider's own events. A current port node with no source change set is
 * the one case not handled by the nested provider: it is shown as a folder node with the patch
 * icon. dispose detaches from the nested provider and then disposes it.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortNode;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingSet;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.labelproviders.ListeningLabelProvider;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.scm.common.IChangeSet;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IViewerLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerLabel;

public final class PortLabelProvider extends ListeningLabelProvider {

	private IViewerLabelProvider fNestedLabelProvider;
	private IOperationRunner fOperationRunner;
	/**
	 * Re-fires nested label changes with the same elements, so viewers of this provider refresh
	 * when change-set details arrive.
	 */
	private ILabelProviderListener fLabelProviderListener = new ILabelProviderListener() {
		@Override
		public void labelProviderChanged(LabelProviderChangedEvent event) {
			fireChangeEvent(event.getElements());
		}
	};

	public PortLabelProvider() {
		super();
		// The default runner is a JobRunner built with false; it must be set before init, which
		// passes it to the nested provider.
		fOperationRunner = new JobRunner(false);
		init();
	}

	public PortLabelProvider(ISetWithListeners knownElements, IOperationRunner operationRunner) {
		super(knownElements);
		fOperationRunner = operationRunner;
		init();
	}

	private void init() {
		// Current nodes use their port source change set and pending nodes their source change
		// set; any other node, or one without a change set, converts to null.
		ConvertingSet<AbstractPortNode, ChangeSetWrapper> conversion = new ConvertingSet(getKnownElements(),new IConversion<AbstractPortNode, ChangeSetWrapper>() {
			@Override
			public ChangeSetWrapper createAdapter(AbstractPortNode portNode) {
				ITeamRepository repo = portNode.getRepository();
				IChangeSet changeSet = null;
				if (portNode instanceof CurrentPortNode) {
					changeSet = ((CurrentPortNode) portNode).getPortSourceChangeSet();
				}
				if (portNode instanceof PendingPortNode) {
					changeSet = ((PendingPortNode) portNode).getSourceChangeSet();
				}
				if (changeSet != null) {
					return new ChangeSetWrapper(repo, changeSet);
				} else {
					return null;
				}
			}
		}, true);
		// The four messages are the label formats for the author/work item/comment combinations.
		// The conversion's range supplies the converted wrappers as the known elements of the
		// nested provider.
		IViewerLabelProvider decoratedLabelProvider = new DecoratedChangeSetLabelProvider(
			Messages.DecoratedChangeSetLabelProvider_authorWorkItemComment,
			Messages.DecoratedChangeSetLabelProvider_authorWorkItem,
			Messages.DecoratedChangeSetLabelProvider_authorComment,
			Messages.DecoratedChangeSetLabelProvider_authorNone,
			false, conversion.getRange(), fOperationRunner);

		fNestedLabelProvider = new ConvertingLabelProvider(decoratedLabelProvider, conversion);
		fNestedLabelProvider.addListener(fLabelProviderListener);
	}

	public void doUpdateLabel(ViewerLabel label, Object element) {
		// This is handled here because such a node has no change set for the conversion to wrap.
		if (element instanceof CurrentPortNode && ((CurrentPortNode) element).getPortSourceChangeSet() == null) {
			label.setText(Messages.LocalWorkspaceChangesViewLabelProvider_CURRENT_PORT_FOLDER_NODE_LABEL);
			label.setImage(getImage(ImagePool.PATCH_ICON));
		} else {
			fNestedLabelProvider.updateLabel(label, element);
		}
	}

	@Override
	public void dispose() {
		fNestedLabelProvider.removeListener(fLabelProviderListener);
		// The listener is removed before disposing, so a late change event from the nested
		// provider is not re-fired.
		fNestedLabelProvider.dispose();
	}
}
