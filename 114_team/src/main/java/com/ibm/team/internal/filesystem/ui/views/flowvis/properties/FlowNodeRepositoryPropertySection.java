/*
 * Shows, in a tabbed property sheet, when each piece of a flow node's remote state was last
 * fetched, as formatted dates in seven caption and value label pairs. setInput records the
 * selected FlowNodeEditPart, createControls builds the labels, refresh fills all of them from the
 * edit part's model, and update rewrites just the label named by a change notification. The
 * section observes the model only between aboutToBeShown and aboutToBeHidden, and observedModel
 * records which model that is.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.properties;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowNodeEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowVisEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property section that can be shown only for FlowNode EditParts.
 * Shows the fetch dates for remote state of the flow node.
 */
public class FlowNodeRepositoryPropertySection extends AbstractPropertySection implements Observer {
	/**
	 * Value labels, one per fetched property; each sits in the right-hand cell beside its caption
	 * and stays empty while its date is null.
	 */
	private Label nameFetch;
    private Label ownerFetch;
    private Label descriptionFetch;
    private Label collaborationFetch;
    private Label componentsFetch;
    private Label currentFetch;
    private Label defaultFetch;

	/**
	 * Set by setInput; aboutToBeShown and refresh dereference it, so setInput must run before
	 * either of them.
	 */
	private FlowNodeEditPart flowNodeEditPart;
	/**
	 * The model this section is registered on as an observer, or null while hidden; kept apart
	 * from the edit part so the observer is removed from the same model it was added to.
	 */
	private FlowNode observedModel;

	public FlowNodeRepositoryPropertySection() {
		super();
	}

	/**
	 * Removes this observer from the model it was added to, even if the input changed since.
	 */
	public void aboutToBeHidden() {
		if (observedModel != null) {
			observedModel.deleteObserver(this);
			observedModel = null;
		}
	}

	public void aboutToBeShown() {
		// Needs setInput to have run first; the registration lasts until aboutToBeHidden.
		observedModel = flowNodeEditPart.getModel2();
		observedModel.addObserver(this);
	}

	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory widgetFactory = getWidgetFactory();

		final Composite composite = widgetFactory.createComposite(parent);

		// Each call adds two labels, so the order of these calls fixes the row order in the
		// two-column grid.
		nameFetch             = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_0);
		ownerFetch            = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_1);
	    descriptionFetch      = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_2);
	    collaborationFetch    = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_3);
	    componentsFetch       = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_4);
	    currentFetch          = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_5);
	    defaultFetch          = createLabel(widgetFactory, composite, Messages.FlowNodeRepositoryPropertySection_6);

	    // Runs after all labels exist because generateLayout lays out the composite's current
	    // children; two columns pair each caption with its value.
	    GridLayoutFactory.fillDefaults()
			.margins(6, 6).spacing(5, 4)
			.numColumns(2)
			.generateLayout(composite);
	}

	private Label createLabel(TabbedPropertySheetWidgetFactory widgetFactory, Composite composite, String text) {
		widgetFactory.createLabel(composite, text);
		// The empty value label is filled in later by setDate.
		Label label = widgetFactory.createLabel(composite, ""); //$NON-NLS-1$
		// Grabbing horizontal space lets the value column take the width the captions leave.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
		return label;
	}

	@Override
	public void refresh() {
		// Reads the model from the edit part rather than from observedModel, so it works even
		// while the section is not observing.
		FlowNode flowNode = flowNodeEditPart.getModel2();
		setDate(nameFetch,          flowNode.getNameDate());
		setDate(ownerFetch,         flowNode.getOwnerDate());
		setDate(descriptionFetch,   flowNode.getDescriptionDate());
		setDate(collaborationFetch, flowNode.getCollaborationDate());
		setDate(componentsFetch,    flowNode.getComponentsDate());
		setDate(currentFetch,       flowNode.getCurrentFlowDate());
		setDate(defaultFetch,       flowNode.getDefaultFlowDate());
	}

	/**
	 * A null date clears the label.
	 */
	private void setDate(Label label, Date date) {
		// Formats with the default locale's date-time style.
		if (date != null)
			label.setText(DateFormat.getDateTimeInstance().format(date));
		else
			label.setText(""); //$NON-NLS-1$
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);

		// Only a structured selection whose first element is a FlowNodeEditPart is accepted;
		// anything else throws with the offending class name.
		if (!(selection instanceof IStructuredSelection)) {
			throw new IllegalArgumentException(selection.getClass().toString());
		}

		IStructuredSelection sSelection = (IStructuredSelection) selection;
		Object input = sSelection.getFirstElement();

		if (!(input instanceof FlowNodeEditPart)) {
			throw new IllegalArgumentException(input.getClass().toString());
		}

		flowNodeEditPart = (FlowNodeEditPart) input;
		// The observer moves to the new model only while the section is shown (observedModel
		// non-null); while hidden, aboutToBeShown attaches it later.
		if (observedModel != null) {
			observedModel.deleteObserver(this);
			observedModel = flowNodeEditPart.getModel2();
			observedModel.addObserver(this);
		}
	}

	/**
	 * Respond to updates of the underlying FlowNode.
	 */
	public void update(Observable observable, Object arg) {
		if (observable instanceof FlowNode) {
			final FlowNode flowNode = (FlowNode) observable;
			// A null id leaves every label unchanged.
			final FlowNode.PropertyId id = FlowVisEditPart.getArg(FlowNode.PropertyId.class, arg);

			if (id != null) {
				// update the labels on the display thread
				SWTUtil.greedyExec(getPart().getSite().getWorkbenchWindow().getWorkbench().getDisplay(), new Runnable() {
					public void run() {
						// Each case refreshes only the label whose date changed; property ids not
						// listed fall to the default and change nothing.
						switch (id) {
							case NAME_DATE:
								setDate(nameFetch, flowNode.getNameDate());
								break;

							case OWNER_DATE:
								setDate(ownerFetch, flowNode.getOwnerDate());
								break;

							case DESCRIPTION_DATE:
								setDate(descriptionFetch, flowNode.getDescriptionDate());
								break;

							case COMPONENTS_DATE:
								setDate(componentsFetch, flowNode.getComponentsDate());
								break;

							case CURRENT_FLOW_DATE:
								setDate(currentFetch, flowNode.getCurrentFlowDate());
								break;

								case DEFAULT_FLOW_DATE:
									setDate(defaultFetch, flowNode.getDefaultFlowDate());
									break;

							case COLLABORATION_DATE:
								setDate(collaborationFetch, flowNode.getCollaborationDate());
								break;

							default:
								break;
						}
					}
				});
			}
		}
	}
}
