/*
 * A toolbar toggle that highlights or clears every requirement shown in the diagram's requirements
 * sidebar. The on/off state lives in the sidebar composite: run flips it through highlight or
 * unhighlight, and setChecked then mirrors whatever the composite reports.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.ui.RequirementsSidebarComposite;
import com.ibm.rdm.linking.ui.RequirementsSidebarSection;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;

public class ShowDiagramRequirementsAction extends Action {
	private IWorkbenchPart workbenchPart;

	public ShowDiagramRequirementsAction(IWorkbenchPart part) {
		this.workbenchPart = part;
		setId(Highlight.DIAGRAMREQUIREMENT.getActionId());
	}

	public void run() {
		if (isHighlighted())
			unhighlight();
		else
			highlight();
		// The checked state is taken from the composite, so the button follows the sidebar's own
		// flag.
		setChecked(isHighlighted());
	}

	protected void highlight() {
		// The section is made visible before the highlight state changes, in both directions.
		getRequirementsSection().makeVisible();
		getRequirementsComposite().highlightAll();
		getRequirementsComposite().setHighlightAllActive(true);
	}

	protected void unhighlight() {
		getRequirementsSection().makeVisible();
		getRequirementsComposite().unhighlightAll();
		getRequirementsComposite().setHighlightAllActive(false);
	}

	public boolean isHighlighted() {
		return getRequirementsComposite().isHighlightAllActive();
	}

	protected RequirementsSidebarSection getRequirementsSection() {
		// The section comes from the part's adapter, and getRequirementsComposite relies on it
		// being present.
		return workbenchPart.getAdapter(RequirementsSidebarSection.class);
	}

	protected RequirementsSidebarComposite getRequirementsComposite() {
		return getRequirementsSection().getContent();
	}

}
