/*
 * Root edit part of a process diagram: it answers adapter requests for commenting, links and
 * requirement-source helpers, creating each helper lazily. It installs layout, creation and
 * drag-drop edit policies according to the diagram type read from the semantic element. It also
 * builds the diagram figure with a margin border and a ProcessContainerLayoutManager configured
 * for that type.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CallActivityEmbedDropURIsEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CollaborationProcessDiagramLayoutEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PrivateProcessDiagramLayoutEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PrivateProcessDragDropEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ProcessDiagramCreationEditPolicy;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramType;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.decoration.CommentingHelper;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BADiagramEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.LinksManagementEditPolicy;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.ba.ui.util.RequirementSourceHelper;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.ui.gef.editor.IFragment;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gmf.runtime.notation.View;

/**
 * This entity verifies the Process diagram type from the semantic model and
 * sets appropriate edit policies
 * 
 */
public class ProcessDiagramEditPart extends BADiagramEditPart {

	private LinksHelper linksHelper;
	protected RequirementSourceHelper requirementSourceHelper;
	public static final String MODEL_ID = "Process"; //$NON-NLS-1$
	
	private CommentingHelper commentingHelper;
	
	public ProcessDiagramEditPart(View view) {
		super(view);
	}
	
	public Object getAdapter(Class adapter) {
		if(IFragment.class==adapter){
			// Created only once the semantic element resolves; until then null is returned and
			// creation is retried on the next call.
			if (commentingHelper == null) {
				Element element = (Element) resolveSemanticElement();
				if (element!=null)
					commentingHelper = new CommentingHelper(element);
			}
			return commentingHelper;
		}else if(AbstractLinksHelper.class.equals(adapter)){
			// Created on first request and reused afterwards.
			if(linksHelper==null){
				linksHelper=new LinksHelper(this);
			}
			return linksHelper;
		}else if (adapter == IRequirementSource.class) {
			// Same lazy pattern as the commenting helper, so null is returned while no semantic
			// element resolves.
			if (requirementSourceHelper == null) {
				Element element = (Element) resolveSemanticElement();
				if (element != null) {
					requirementSourceHelper = new RequirementSourceHelper(this, element);
				}
			}
			return requirementSourceHelper;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Set editpolicies based on the Process diagram type.
	 * 
	 */
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		ProcessDiagramType type = ProcessSemanticUtil.getDiagramType(resolveSemanticElement());
		// Private and untyped diagrams share the same layout, creation and drag-drop policies;
		// collaboration diagrams get only their layout policy, and other types get none of these
		// three.
		if (type.equals(ProcessDiagramType.PRIVATE) || type.equals(ProcessDiagramType.NONE)) {
			installEditPolicy("LayoutEditPolicy", new PrivateProcessDiagramLayoutEditPolicy()); //$NON-NLS-1$
			installEditPolicy("CreationPolicy", new ProcessDiagramCreationEditPolicy()); //$NON-NLS-1$
			installEditPolicy("DragDropPolicy", new PrivateProcessDragDropEditPolicy()); //$NON-NLS-1$
		} else if (type.equals(ProcessDiagramType.COLLABORATION)) {
			installEditPolicy("LayoutEditPolicy", new CollaborationProcessDiagramLayoutEditPolicy()); //$NON-NLS-1$
		}
		// Installed for every diagram type.
		installEditPolicy("LinksManagement", new LinksManagementEditPolicy()); //$NON-NLS-1$
		installEditPolicy("drop_uris_role", //$NON-NLS-1$
				new CallActivityEmbedDropURIsEditPolicy());
	}

	/*
	 * Provides a margin border so elements on the diagram do not get placed
	 * too close to the edge, and a layout depending on the diagram type.
	 */
	protected IFigure createFigure() {
		IFigure result = super.createFigure();
		// Insets run top, left, bottom, right, so the bottom edge keeps 80 pixels of free space.
		result.setBorder(new MarginBorder(new Insets(16, 16, 80, 16)));
		Object semantic = resolveSemanticElement();
		ProcessDiagramType type = ProcessSemanticUtil.getDiagramType(semantic);
		ProcessContainerLayoutManager layout;
		if (type == ProcessDiagramType.PRIVATE || type == ProcessDiagramType.NONE) {
			// Private diagrams require lanes at least 350 wide and 1 high with a 20-unit gap, and
			// keep the first lane where it was placed instead of moving it to the top margin.
			layout = new ProcessContainerLayoutManager(this, new Insets(6, 9, 0, 9), new Dimension(350, 1), 20, false);
			layout.removeExcessTopSpace = false;
		} else {
			// Other types require pools or lanes at least 160 high and leave top-space removal on.
			layout = new ProcessContainerLayoutManager(this, new Insets(6, 9, 0, 9), new Dimension(350, 160), 20, false);
		}
		result.setLayoutManager(layout);
		return result;
	}

}
