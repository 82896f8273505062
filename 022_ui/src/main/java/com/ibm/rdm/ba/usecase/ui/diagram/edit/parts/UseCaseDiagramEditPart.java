/*
 * Acts as the root edit part of a use case diagram: it installs the diagram-level policies for
 * layout, creation, links, URI drops, hover and selection notification, and it answers adapter
 * requests for commenting, links and requirement-source support. The helpers behind those adapters
 * are built on first request and cached in fields, so later requests for the same adapter type get
 * the same instance.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

import com.ibm.rdm.ba.ui.diagram.decoration.CommentingHelper;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BADiagramEditPart;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.ba.ui.util.RequirementSourceHelper;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.CompartmentSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UCLinksManagementEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UseCaseDiagramCustomCreationEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UseCaseDiagramLayoutEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UsecaseDropURIsEditPolicy;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.gmf.runtime.notation.View;

public class UseCaseDiagramEditPart extends BADiagramEditPart {

	public static final String MODEL_ID = "UseCase";
	private CommentingHelper commentingHelper;
	private LinksHelper linksHelper;
	protected RequirementSourceHelper requirementSourceHelper;


public UseCaseDiagramEditPart(View view) {
		super(view);
	}

	@Override
	protected void createDefaultEditPolicies() {
		// The superclass policies are installed first, so any role below that the superclass also
		// uses ends up with the use case policy, because installing under an existing role
		// replaces the earlier policy.
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new CompartmentSemanticEditPolicy());
		installEditPolicy("LayoutEditPolicy", new UseCaseDiagramLayoutEditPolicy());
		installEditPolicy("CreationPolicy", new UseCaseDiagramCustomCreationEditPolicy());
		installEditPolicy("LinksManagement", new UCLinksManagementEditPolicy());
		installEditPolicy("HandleURIDrop", new UsecaseDropURIsEditPolicy());
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
	}

	@Override
	public Object getAdapter(Class adapter) {
		if(IFragment.class == adapter){
			// If the semantic element cannot be resolved, no helper is created and null is
			// returned; the field stays null, so the next request tries again.
			if(commentingHelper == null){
				Element element = (Element)resolveSemanticElement();
				if(element != null)
					commentingHelper = new CommentingHelper(element);
			} 
			return commentingHelper;
		}
		
		if(AbstractLinksHelper.class.equals(adapter)) {
			if(linksHelper == null) {
				// This helper needs only the edit part, so it is created on the first request
				// without resolving the semantic element.
				linksHelper = new LinksHelper(this);
			} 
			return linksHelper;
		}
		
		if (adapter == IRequirementSource.class) {
			if (requirementSourceHelper == null) {
				Element element = (Element) resolveSemanticElement();
				if(element != null)					
					requirementSourceHelper = new RequirementSourceHelper(this, element);
			} 
			return requirementSourceHelper;
		}

		// Any other adapter type is left to the base diagram edit part.
		return super.getAdapter(adapter);
	}

}
