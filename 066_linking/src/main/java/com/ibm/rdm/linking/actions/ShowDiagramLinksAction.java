/*
 * A toolbar toggle that highlights or clears every link in the diagram's links sidebar. The on/off
 * state lives in the sidebar composite, not in the action: run flips it, and the checked state is
 * then read back from the composite.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.ui.LinksSidebarComposite;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;

public class ShowDiagramLinksAction extends Action {
	private IWorkbenchPart workbenchPart;

	public ShowDiagramLinksAction(IWorkbenchPart part) {
		this.workbenchPart = part;
		setId(Highlight.DIAGRAMLINK.getActionId());
	}

	public void run() {
		if (isHighlighted())
			unhighlight();
		else
			highlight();
		// The checked state is read back rather than toggled locally, so it matches the
		// composite's flag.
		setChecked(isHighlighted());
	}

	protected void highlight() {
		// Both directions first make the section visible.
		getLinksSection().makeVisible();
		getLinksComposite().highlightAll();
		getLinksComposite().setHighlightAllActive(true);
	}

	protected void unhighlight() {
		getLinksSection().makeVisible();
		getLinksComposite().unhighlightAll();
		getLinksComposite().setHighlightAllActive(false);
	}

	public boolean isHighlighted() {
		return getLinksComposite().isHighlightAllActive();
	}

	protected LinksSidebarSection getLinksSection() {
		// The section comes from the part's adapter, and getLinksComposite relies on it being
		// present.
		return workbenchPart.getAdapter(LinksSidebarSection.class);
	}

	protected LinksSidebarComposite getLinksComposite() {
		return getLinksSection().getContent();
	}

}
