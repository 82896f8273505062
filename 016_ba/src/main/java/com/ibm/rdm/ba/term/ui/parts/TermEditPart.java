/*
 * GEF edit part for one Term model object. It draws the term with a TermFigure and turns link
 * delete and link update requests into commands on the glossary editing domain. Through getAdapter
 * it hands out link and requirement-source helpers, each built on first request. On activation it
 * publishes those adapters to the viewer's RootContext and attaches a LinksListener to the term.
 * Deactivation detaches that listener again.
 */
package com.ibm.rdm.ba.term.ui.parts;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.DestroyElementCommand;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.figures.TermFigure;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.UploadLinkTargetCommand;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.EditorLinksHelper;
import com.ibm.rdm.linking.ui.EditorRequirementSourceHelper;
import com.ibm.rdm.linking.ui.LinksListener;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editor.IFragment;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/*
 * This edit part creates figure for the term element 
 */
public class TermEditPart extends AbstractGraphicalEditPart implements ITermEditPart{

	/**
	 * The term is kept both as the model and in a typed field, which getTerm, getAdapter and
	 * activate read.
	 */
	public TermEditPart(Term term) {
		this.term  = term;
		setModel(term);
	}
	private Term term;
	/**
	 * Both helpers are created on the first matching getAdapter call and reused afterwards, so
	 * activate publishes the same instances that later callers get.
	 */
	private Object linksHelper;
	private Object requirementSourceHelper; 
	private TermFigure termFigure;
	private  LinksListener linksListener;
	
	public Term getTerm() {
		return this.term;
	}
	@Override
	protected IFigure createFigure() {
		termFigure = new TermFigure(this);
		return termFigure;
	}
	
	/** Provides commands for deleting and updating links of the term. */
	public class LinksManagementEditPolicy extends AbstractEditPolicy {

		/**
		 * Dispatches on the request type string. Any other type returns null, so this policy adds
		 * no command for it.
		 */
		@Override
		public Command getCommand(Request request) {
			if ("link delete".equals(request.getType()))
				return getDeleteCommand(request);
			if ("link update".equals(request.getType()))
				return getUpdateCommand(request);
			return null;
		}

		public Command getDeleteCommand(Request request) {
			// The link travels in the request's extended data under the ELEMENT__LINKS key. A
			// missing or non-Link value yields null.
			Object linkToDestroy = request.getExtendedData().get(
					BasePackage.Literals.ELEMENT__LINKS);
			if (linkToDestroy instanceof Link) {
				// The EMF destroy command is wrapped in an RDCommandProxy so it can run as a GEF
				// Command.
				DestroyElementRequest ereq = new DestroyElementRequest(
						EMFGlossaryEditor.EDITING_DOMAIN,
						(Link) linkToDestroy);
				return new RDCommandProxy(
						DestroyElementCommand.getDestroyElementCommand(ereq));
			}
			return null;
		}

		public Command getUpdateCommand(Request request) {
			Object linkToUpdate = request.getExtendedData().get(
					BasePackage.Literals.ELEMENT__LINKS);
			if (linkToUpdate instanceof Link) {
                		// Copies the extended data and drops the link key, so the rest becomes the
                		// options for both commands. For example, {ELEMENT__LINKS: link, k: v}
                		// gives options {k: v}.
                		Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());
                		options.remove(BasePackage.Literals.ELEMENT__LINKS);
				TransactionalEditingDomainImpl domain = EMFGlossaryEditor.EDITING_DOMAIN;
				// The composite runs its parts in the order added: the link target is uploaded
				// first, then the link is configured. The composite takes its label from the
				// configure operation.
				CompositeTransactionalCommand ct = new CompositeTransactionalCommand(domain, null);
				ct.add(new UploadLinkTargetCommand(domain, options));
				IUndoableOperation op = new ConfigureElementCommand(domain, (Link) linkToUpdate, null, null, options);
				ct.add(op);
				ct.setLabel(op.getLabel());
				return new RDCommandProxy(ct);
			}
			return null;
		}
	}
	
	@Override
	protected void createEditPolicies() {
		// Registered under the "LinksManagement" role, which is the key for finding or replacing
		// this policy.
		installEditPolicy("LinksManagement", new LinksManagementEditPolicy());
	}

	@Override
	public Object getAdapter(Class key) {
		// An Element adapter request returns the term itself.
		if (Element.class == key)
			return term;

		if (AbstractLinksHelper.class == key) {
			if (linksHelper == null)
				linksHelper = new EditorLinksHelper(this, term);
			return linksHelper;
		}

		if (key == IRequirementSource.class) {
			if (requirementSourceHelper == null) {
				requirementSourceHelper = new EditorRequirementSourceHelper(
					this, term);
			}
			return requirementSourceHelper;
		}
		return super.getAdapter(key);
	}

	@Override
	public void activate() {
		super.activate();
		// The RootContext is found through the viewer's context and collects adapters for this
		// editor.
		RootContext root = GraphicalViewerContext.contextFor(getViewer()).findAdapter(
				RootContext.class);
		// IFragment is not handled above, so its value comes from the superclass getAdapter.
		root.putAdapter(IFragment.class, getAdapter(IFragment.class));
		root.putAdapter(AbstractLinksHelper.class,
				getAdapter(AbstractLinksHelper.class));
		root.putAdapter(IRequirementSource.class,
				getAdapter(IRequirementSource.class));
		// The listener is built around the outgoing-links helper found on the root. Adding it to
		// the term's eAdapters lets it receive the term's model notifications.
		linksListener = new LinksListener(root
				.findAdapter(AbstractLinksOutgoingHelper.class));
		term.eAdapters().add(linksListener);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		// The null check covers a deactivate that runs without a prior activate.
		if (linksListener != null) {
			term.eAdapters().remove(linksListener);
		}
	}
	
}
