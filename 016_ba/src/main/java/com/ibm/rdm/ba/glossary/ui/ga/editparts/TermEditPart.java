/*
 * Shows one TermEntry as a selectable figure and lets the user open the term's resource. Selection
 * feedback comes from TermSelectionEditPolicy, and keyboard navigation comes from a
 * TermEditKeyHelper returned through getAdapter. Link data for dragging is built from the entry's
 * resource URI and term name. An open request launches an editor on that same URI.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editparts;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.ga.editpolicies.TermSelectionEditPolicy;
import com.ibm.rdm.ba.glossary.ui.ga.figures.TermFigure;
import com.ibm.rdm.ba.ui.diagram.dnd.LinkData;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.editpolicies.KeyPressedHelper;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

public class TermEditPart extends AbstractGraphicalEditPart {

	private TermEntry entry;	
	protected IGotoFragment gotoFragment = null;
	private ResourceManager resourceManager;
	private Control control;

	public TermEditPart(TermEntry entry, ResourceManager resourceManager, Control control) {
		this.entry = entry;
		this.resourceManager = resourceManager;
		this.control = control;
	}
	
	/**
	 * LinkData and the key helper are built anew on every call rather than cached, so each
	 * reflects the current entry.
	 */
	@Override
	public Object getAdapter(Class key) {
		if (key == LinkData.class) {
			URI uri = URI.createURI(getModel().getResourceURI());
			return new LinkData(uri, getModel().getTermName());
		} else if (key == KeyPressedHelper.class) {
			return new TermEditKeyHelper(this);
		} else {
			return super.getAdapter(key);
		}
	}
	
	
	@Override
	public TermEntry getModel() {
		return entry;
	}


	/**
	 * Keeps the typed entry field as the only model store. A non-TermEntry model trips the
	 * assertion when assertions are enabled; otherwise the cast throws.
	 */
	@Override
	public void setModel(Object model) {
		assert model instanceof TermEntry;
		entry = (TermEntry) model;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new TermSelectionEditPolicy());
	}

	@Override
	protected IFigure createFigure() {
		return new TermFigure(getModel(), resourceManager, control);
	}

	/**
	 * Only REQ_OPEN is handled here; every other request type goes to the superclass.
	 */
	@Override
	public void performRequest(Request req) {
		if (RequestConstants.REQ_OPEN.equals(req.getType())) {
			performOpen();
		} else {
			super.performRequest(req);
		}
	}
	
	protected void performOpen() {
		EditorInputHelper.openEditor(URI.createURI(getModel().getResourceURI()));
	}
}
