/*
 * Pastes clipboard contents into a use case diagram inside one transactional command. Each run
 * copies the clipboard objects again, so the same contents can be pasted repeatedly.
 * getPasteTarget chooses the receiving edit part with the help of canContainSemantic. Copied nodes
 * are shifted by calculateLocationDelta and inserted under the target view, while copied semantic
 * elements join the matching list of the target use case context or system boundary. The inherited
 * paste count grows on each paste, which widens the offset.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.CompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.DiagramEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.ui.diagram.actions.PasteAction;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.SystemBoundaryEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.part.UseCaseDiagramEditor;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.ui.IWorkbenchPart;

public class UseCasePasteAction extends PasteAction {    

    public UseCasePasteAction(IWorkbenchPart part) {
        super(part);        
        this.editor = (UseCaseDiagramEditor) part;
    }  
    
	/**
	 * Assigned in the constructor from a cast, so the part must be a UseCaseDiagramEditor.
	 */
	private UseCaseDiagramEditor editor;
		

	/**
	 * The clipboard contents are assumed to be a List. An empty list, or one with no valid target
	 * in the current selection, disables pasting.
	 */
	protected boolean calculateEnabled() {
		if ( Clipboard.getDefault() == null || Clipboard.getDefault().getContents() == null ) 
			return false;
		List contents = (List) Clipboard.getDefault().getContents();
		if ( contents.isEmpty() || getPasteTarget(contents) == null )
			return false;
		return true;
	}

    public void run() {
		ICommand command = new AbstractTransactionalCommand(editor.getEditingDomain(), "UseCasePaste") {
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				
				Point locationDelta;		
		        RichTextCopier copier = new RichTextCopier();
		        // Fresh copies are made on each run, so the objects inserted below never leave the
		        // clipboard itself.
		        Collection<EObject> copies = copier.copyAll((Collection<EObject>) Clipboard.getDefault().getContents());
		        copier.copyReferences();

				View targetView = null;
				EObject targetSemantic = null;
				
				EditPart pasteTarget = getPasteTarget(copies);
				if ( pasteTarget instanceof GraphicalEditPart ) {
					targetView = (View) pasteTarget.getModel();
					targetSemantic = ((GraphicalEditPart) pasteTarget).resolveSemanticElement();
		            // The top-level copied elements are passed, with the target's existing
		            // semantic children, to the inherited updateCopiedElementNames.
		            Set<EObject> renameTargets =getRenameCandidates(copies);
		            if(targetSemantic != null){
		                updateCopiedElementNames(targetSemantic.eContents(), renameTargets);
		            }
				}

				// Both a target view and its semantic element are needed; otherwise nothing is
				// inserted and the command reports CANCEL_STATUS.
				if ( targetSemantic != null && targetView != null ) {
					// The count is raised before the delta is computed, so this paste's own count
					// already feeds the offset.
					increasePasteCount();
					locationDelta = calculateLocationDelta(copies, pasteTarget);
		                
					for( Iterator it = copies.iterator(); it.hasNext(); ) {
						EObject eObj = (EObject) it.next();
						if ( eObj instanceof Node ) {
							Node n = (Node) eObj;
							
			                // Every copied Node is assumed to have a Bounds constraint; any other
			                // constraint type throws ClassCastException here.
			                Bounds bounds = (Bounds) n.getLayoutConstraint(); 
			            
			                // Coordinates are clamped at zero. For example, y 200 with a delta y
			                // of -1000 becomes 0.
			                int newX = Math.max(0, bounds.getX() + locationDelta.x);
			                int newY = Math.max(0, bounds.getY() + locationDelta.y);
			                
							bounds.setX(newX);
							bounds.setY(newY);
								
							targetView.insertChild(n);
						} else 

						if ( eObj instanceof Element ) { // not a node => copied semantic element
							Element el = (Element) eObj;
							// The copied element's id is cleared before it joins the target model.
							el.setId(null);
							// Actor, use case and system boundary refs go into a use case context,
							// but a system boundary accepts only use case refs. Any other element
							// type is not added to a list.
							if(targetSemantic instanceof UseCaseContext){
								if (el instanceof ActorRef)
									((UseCaseContext) targetSemantic).getActorref().add( (ActorRef) el);
								else if (el instanceof UsecaseRef) 
									((UseCaseContext) targetSemantic).getUsecaseref().add((UsecaseRef) el);
								else if (el instanceof SystemBoundary)
									((UseCaseContext) targetSemantic).getSystemboundary().add((SystemBoundary) el);
							}else if(targetSemantic instanceof SystemBoundary){
								if (el instanceof UsecaseRef)
									((SystemBoundary)targetSemantic).getUsecaseref().add((UsecaseRef) el);
							}
						}
					}
					return Status.OK_STATUS;
				}								
			
				return Status.CANCEL_STATUS;
			}
		};		
		// execute command on command stack
		getCommandStack().execute(new ICommandProxy(command));
    }

    /**
     * An empty selection targets the diagram's own edit part. Otherwise the top-level selected
     * parts must be siblings, and the first one is used if it can hold the copies. If it cannot,
     * the search climbs to the nearest diagram or system boundary part and returns null if that
     * fails too. For example, pasting a use case ref with a use case inside a boundary selected
     * climbs to the boundary.
     */
    protected EditPart getPasteTarget(Collection<EObject> copies) {
		EditPart result = null;
		GraphicalViewer viewer = editor.getActiveGraphicalViewer();
		if ( viewer == null ) 
			return null;		

		List<EditPart> selected = viewer.getSelectedEditParts();
		if ( selected.size() == 0 )
			return (EditPart) viewer.getEditPartRegistry().get(editor.getDiagram());

		selected = ToolUtilities.getSelectionWithoutDependants(selected);
		result = selected.get(0);
		
		for( Object selectedEp : selected ) {
			// if not siblings -> no target
			if ( ((EditPart) selectedEp).getParent() != result.getParent() ) 
				return null;
		}

		if ( ! canContainSemantic(result, copies) ) {
			result = result.getParent();
			while ( result != null && ! (result instanceof DiagramEditPart || result instanceof SystemBoundaryEditPart) ) { 
				result = result.getParent();
			}
			if ( ! canContainSemantic(result, copies)) {
				return null; 
			}
		}
		// A system boundary itself is not returned; its child with the "Shape Compartment"
		// semantic hint is, so copied nodes go into that child.
		if ( result instanceof SystemBoundaryEditPart ) {
			SystemBoundaryEditPart sbep = (SystemBoundaryEditPart) result;
			result = (EditPart) sbep.getChildBySemanticHint("Shape Compartment");				
		}			
		return result;
	}

	/**
	 * Only copied views are checked. A view without an element needs a diagram or compartment
	 * target, a system boundary target accepts only use case refs, and a diagram target accepts
	 * anything. Any other target fails as soon as it meets a view, including a null target.
	 */
	private boolean canContainSemantic(EditPart primary, Collection<EObject> copies) {
		for( Object object : copies ) 
			if ( object instanceof View ) {
				EObject semantic = ((View) object).getElement();
				if ( semantic == null ) {
					if ( ! (primary instanceof DiagramEditPart || primary instanceof CompartmentEditPart ))
						return false;
				} else 
				if ( primary instanceof SystemBoundaryEditPart ) {
					if ( ! (semantic instanceof UsecaseRef) )
						return false;
				} else 
				if ( primary instanceof DiagramEditPart ) {
					// no restriction				
				} else
					return false;
			}
		return true;
	}
	
    /**
     * Keeps only the outermost copied views: adding a view removes any kept view it contains, and
     * views inside a kept one are skipped. Their elements are then returned, with null for a view
     * that has no element.
     */
    private Set<EObject> getRenameCandidates(Collection<EObject> copies) {
        Set<EObject> result = new HashSet<EObject>();
        Set<EObject> renameViews = new HashSet<EObject>();
        for( Iterator<EObject> it1 = copies.iterator(); it1.hasNext(); ) {
            EObject o = it1.next();
            if ( o instanceof View && ! EcoreUtil.isAncestor(renameViews, o )) {
                for( Iterator<EObject> it2 = renameViews.iterator(); it2.hasNext(); ) {
                    EObject o2 = it2.next();
                    if ( EcoreUtil.isAncestor(o, o2))
                        it2.remove();
                }
                renameViews.add(o);
            }
        }
        for( EObject object : renameViews ) {
            result.add(((View) object).getElement());
        }
        return result;
    }

	/**
	 * The delta starts at (1000, -1000). For a compartment target, if any node's x or y exceeds
	 * the compartment's size, the delta becomes the negated top-left corner of all the nodes. For
	 * example, with a corner at (500, 300) the delta is (-500, -300), which moves the group to the
	 * origin.
	 */
	private Point calculateLocationDelta(Collection<EObject> copies, EditPart pasteTarget) {
        Point result = new Point(1000, -1000);

        if( pasteTarget instanceof CompartmentEditPart ) {
            Dimension targetSize = ((CompartmentEditPart) pasteTarget).getFigure().getSize();
            Point p1 = null;
            boolean useTranslation = false;
            for( Iterator it1 = copies.iterator(); it1.hasNext(); ) {
                Object object = it1.next();
                if ( object instanceof Node ) {
                    Bounds bounds = (Bounds) ((Node) object).getLayoutConstraint();                	
                	if ( p1 == null ) 
                		p1 = new Point(bounds.getX(), bounds.getY());
                	else { 
                		p1.x = Math.min(p1.x, bounds.getX());
                		p1.y = Math.min(p1.y, bounds.getY());
                	}
                    if ( bounds.getX() > targetSize.width || bounds.getY() > targetSize.height ) 
                    	useTranslation = true;
                }            	
            }
            if ( useTranslation ) {
            	result.setLocation(p1.negate());
            }
       }
        // With a paste count of n, the delta gains (1000·(n−1), −1000·(n−1)). For example, a count
        // of 1 adds nothing, and a count of 2 adds (1000, -1000).
        result.translate(1000 * (getPasteCount() - 1), -1000 * (getPasteCount() - 1));
        return result;
    }    
}
