/*
 * Shows and edits the details of one selected flow node in a tabbed property sheet. It displays
 * the node's name and owner, a checkbox that toggles showing the owner for streams or the name for
 * other nodes, and a checkable table of the node's collaborations. User edits become
 * SetPropertyCommand objects executed on the diagram's command stack. While shown, the section
 * observes the node and its collaborations and updates its widgets from their notifications.
 * setInput must supply the edit part before refresh or aboutToBeShown run, since both read it
 * through getFlowNode.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.properties;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetPropertyCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowNodeEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowVisEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * The <i>properties</i> for a flow node.
 */
public class FlowNodePropertySection extends AbstractPropertySection implements Observer {
	/**
	 * Assigned only in setInput; until then getFlowNode fails on null, so every method that reads
	 * the node depends on setInput having run first.
	 */
	private FlowNodeEditPart flowNodeEditPart;
	private Label name;
	private Label owner;
	private Button showNameOrOwner;
	private Label visibleCollaborationsLabel;
	private CheckboxTableViewer viewer;
	/**
	 * Holds exactly the objects this section registered with in aboutToBeShown, so aboutToBeHidden
	 * can unregister those same objects and then empty the list before the next show.
	 */
	private List<Observable> observables = new ArrayList<>();

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		TabbedPropertySheetWidgetFactory widgetFactory = getWidgetFactory();
		Composite composite = widgetFactory.createComposite(parent);
		Composite nameComposite = widgetFactory.createComposite(composite);
		widgetFactory.createCLabel(nameComposite, Messages.FlowNodePropertySection_0);
		name = widgetFactory.createLabel(nameComposite, ""); //$NON-NLS-1$
		widgetFactory.createCLabel(nameComposite, Messages.FlowNodePropertySection_2);
		owner = widgetFactory.createLabel(nameComposite, ""); //$NON-NLS-1$
		// Two columns pair each caption label with the value label created right after it.
		GridLayoutFactory.fillDefaults().spacing(5, 4).numColumns(2).generateLayout(nameComposite);
        // Text and enabled state are left empty here and filled by refreshShowNameOrOwner, because
        // both depend on whether the node is a stream.
        showNameOrOwner = widgetFactory.createButton(composite, "", SWT.CHECK); //$NON-NLS-1$
        showNameOrOwner.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox state becomes the new property value, and the label names the
				// command that is executed.
				boolean showNameInsteadOfOwner = showNameOrOwner.getSelection();
				String label = showNameInsteadOfOwner ? Messages.FlowNodePropertySection_5 : Messages.FlowNodePropertySection_6;
				FlowNode flowNode = getFlowNode();
				// Chooses the same property that refreshShowNameOrOwner reads back, so the
				// checkbox and the model refer to one setting.
				Object propertyId = flowNode.isStream() ? FlowNode.PropertyId.SHOW_STREAM_OWNER : FlowNode.PropertyId.SHOW_REPOSITORY_WORKSPACE_NAME;
				getFlowNode().getDiagram().getUtil().getCommandStack().execute(new SetPropertyCommand(flowNode, propertyId, showNameInsteadOfOwner, label));
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		visibleCollaborationsLabel = widgetFactory.createLabel(composite, ""); //$NON-NLS-1$
		Table visibleCollaborations = widgetFactory.createTable(composite, SWT.CHECK | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer = new CheckboxTableViewer(visibleCollaborations);
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// A List input yields one row per element, which is how refreshOutgoing feeds the
				// collaborations; any other input is shown as a single row.
				if (inputElement instanceof List<?>) {
					List<?> list = (List<?>) inputElement;
					return list.toArray();
				}
				return new Object[] { inputElement };
			}
			@Override
			public void dispose() {}
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Collaboration) {
					Collaboration collaboration = (Collaboration) element;
					return FlowNodePropertySection.toString(collaboration);
				}
				// Elements that are not collaborations fall back to the default label text.
				return super.getText(element);
			}
		});
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object element = event.getElement();
				// The check change is not stored directly; it becomes a VISIBLE command, and
				// update later sets the row from the collaboration's notification.
				if (element instanceof Collaboration) {
					Collaboration collaboration = (Collaboration) element;
					boolean visible = event.getChecked();
					String label = visible ? Messages.FlowNodePropertySection_8 : Messages.FlowNodePropertySection_9;
					getFlowNode().getDiagram().getUtil().getCommandStack().execute(new SetPropertyCommand(collaboration, Collaboration.PropertyId.VISIBLE, event.getChecked(), label));
				}
			}
		});
		// Height hint of five rows, e.g. an item height of 18 gives a 90 pixel tall table; width
		// grabs the available space.
		GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, visibleCollaborations.getItemHeight() * 5).applyTo(visibleCollaborations);
		GridLayoutFactory.fillDefaults().margins(6, 6).spacing(5, 4).generateLayout(composite);
	}
	
	@Override
	public void refresh() {
		FlowNode flowNode = getFlowNode();
		setText(name, flowNode.getName());
		setText(owner, flowNode.getOwner());
		refreshShowNameOrOwner(flowNode);
		String text = Messages.FlowNodePropertySection_11;
		boolean enabled = true;
		// When the diagram shows only the current nodes, per-collaboration visibility cannot be
		// edited, so the table is disabled and the label text switches.
		if (flowNode.getDiagram().isShowOnlyCurrent()) {
			text = Messages.FlowNodePropertySection_10;
			enabled = false;
		}
		setText(visibleCollaborationsLabel, text);
		viewer.getTable().setEnabled(enabled);
		refreshOutgoing(flowNode);
		// Packs the name and owner composite so that longer values are not clipped.
		name.getParent().pack();
	}
	
	private void refreshShowNameOrOwner(FlowNode flowNode) {
		if (flowNode.isStream()) {
			Object propertyId = FlowNode.PropertyId.SHOW_STREAM_OWNER;
			// Unboxes the property value, so this needs the node to hold a non-null Boolean for
			// this property.
			showNameOrOwner.setSelection((Boolean) flowNode.getPropertyValue(propertyId));
			String showOwnerText = Messages.FlowNodePropertySection_15;
			boolean enabled = true;
			// If the diagram already shows owners for all streams, the per-node checkbox is
			// disabled and shows alternative text.
			if (flowNode.getDiagram().isShowStreamOwner()) {
				showOwnerText = Messages.FlowNodePropertySection_16;
				enabled = false;
			}
			showNameOrOwner.setText(showOwnerText);
			showNameOrOwner.setEnabled(enabled);
		} else {
			Object propertyId = FlowNode.PropertyId.SHOW_REPOSITORY_WORKSPACE_NAME;
			showNameOrOwner.setSelection((Boolean) flowNode.getPropertyValue(propertyId));
			String showNameText = Messages.FlowNodePropertySection_12;
			boolean enabled = true;
			if (flowNode.getDiagram().isShowRepositoryWorkspaceName()) {
				showNameText = Messages.FlowNodePropertySection_13;
				enabled = false;
			}
			showNameOrOwner.setText(showNameText);
			showNameOrOwner.setEnabled(enabled);
		}
	}

	private FlowNode getFlowNode() {
		return flowNodeEditPart.getModel2();
	}
	
	private void refreshOutgoing(FlowNode flowNode) {
		// refreshOutgoing can run from an observer callback, so it stops if the table has already
		// been disposed.
		if (viewer.getControl().isDisposed()) {
			return;
		}
		List<Collaboration> collaborations = flowNode.getCollaborations();
		// Resetting the input rebuilds all rows, which clears their checks, so the visible ones
		// are checked again afterwards.
		viewer.setInput(collaborations);
		List<Collaboration> visible = new ArrayList<>();
		for (Collaboration collaboration : collaborations) {
			if (collaboration.isVisible()) {
				visible.add(collaboration);
			}
		}
		viewer.setCheckedElements(visible.toArray());
	}
	
	/**
	 * Returns the string representation for the specified collaboration
	 * @param collaboration
	 * @return the string representation
	 */
	private static String toString(Collaboration collaboration) {
		FlowNode target = collaboration.getTarget();
		// The message is filled with the target node's name and owner, in that order.
		return NLS.bind(Messages.FlowNodePropertySection_14, target.getName(), target.getOwner());
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Only a structured selection whose first element is a FlowNodeEditPart is accepted; other
		// inputs throw IllegalArgumentException naming the class found.
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sSelection = (IStructuredSelection) selection;
			Object input = sSelection.getFirstElement();
			if (input instanceof FlowNodeEditPart) {
				flowNodeEditPart = (FlowNodeEditPart) input;
			} else {
				throw new IllegalArgumentException(input.getClass().toString());
			}
		} else {
			throw new IllegalArgumentException(selection.getClass().toString());
		}
	}

	@Override
	public void aboutToBeHidden() {
		for (Observable observable : observables) {
			observable.deleteObserver(this);
		}
		observables.clear();
	}
	
	@Override
	public void aboutToBeShown() {
		// Registers the node and the collaborations it has at this moment; collaborations added
		// later are observed only after the section is shown again.
		FlowNode flowNode = getFlowNode();
		observables.add(flowNode);
		for (Collaboration collaboration : flowNode.getCollaborations()) {
			observables.add(collaboration);
		}
		for (Observable observable : observables) {
			observable.addObserver(this);
		}
	}

	private void setText(Label label, String text) {
		// A null value leaves the label's previous text in place rather than clearing it.
		if (text == null) {
			return;
		}
		label.setText(text);
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof FlowNode) {
			// A notification may carry a property id of either enum type; getArg gives null for
			// the type that does not match, and when both are null nothing is done.
			final FlowNode.PropertyId id = FlowVisEditPart.getArg(FlowNode.PropertyId.class, arg);
			final FlowVisNode.PropertyId id2 = FlowVisEditPart.getArg(FlowVisNode.PropertyId.class, arg);
			if (id == null && id2 == null) {
				// the event was not of interest to us
				return;
			}
			// Widget updates run through the workbench display, so notifications from any thread
			// touch SWT only there.
			SWTUtil.greedyExec(getPart().getSite().getWorkbenchWindow().getWorkbench().getDisplay(), new Runnable() {
				@Override
				public void run() {
					FlowNode flowNode = getFlowNode();
					if (id != null) {
						switch (id) {
						case NAME:
							setText(name, flowNode.getName());
							name.getParent().pack();
							break;
						case OWNER:
							setText(owner, flowNode.getOwner());
							owner.getParent().pack();
							break;
						// Both toggles go through refreshShowNameOrOwner, which picks the matching
						// property from isStream.
						case SHOW_REPOSITORY_WORKSPACE_NAME:
							refreshShowNameOrOwner(flowNode);
							break;
						case SHOW_STREAM_OWNER:
							refreshShowNameOrOwner(flowNode);
							break;
						}
					}
					if (id2 != null) {
						switch (id2) {
						// A change to the outgoing collaborations reloads the whole table and its
						// checks.
						case OUTGOING:
							refreshOutgoing(flowNode);
							break;
						}
					}
				}
			});
		} else if (o instanceof Collaboration) {
			Collaboration collaboration = (Collaboration) o;
			Collaboration.PropertyId id = FlowVisEditPart.getArg(Collaboration.PropertyId.class, arg);
			if (id != null) {
				switch (id) {
					case VISIBLE:
						// Sets just this row's check to the collaboration's current visibility, so
						// the table matches the model after a command changes it.
						viewer.setChecked(collaboration, collaboration.isVisible());
						break;
				}
			}
		}
	}

}
