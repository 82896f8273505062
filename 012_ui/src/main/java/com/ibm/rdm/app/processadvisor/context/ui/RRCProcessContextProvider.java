/*
 * Maps Eclipse workbench state to process contexts. The state can be a perspective id, an active
 * part, or a part together with its selection. Known editor parts and the repository explorer map
 * to fixed bundle keys. Diagram editors with a selected edit part build a key from the lower-cased
 * diagram type, ".diagram", and either the semantic element's class name or the view type. Keys
 * are resolved through RRCProcessContextBundle. Unmatched parts and selections return null, while
 * unmatched perspective ids fall back to a context named directly.
 */
package com.ibm.rdm.app.processadvisor.context.ui;

import com.ibm.process.context.IProcessContext;
import com.ibm.process.context.IProcessContextProvider;
import com.ibm.process.context.ProcessContext;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditor;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ba.usecase.ui.diagram.part.UseCaseDiagramEditor;
import com.ibm.rdm.ui.explorer.RepositoryExplorer;
import com.ibm.sid.ui.screenflow.ex.parts.RPCScreenFlowEditor;
import com.ibm.sid.ui.sketch.ex.parts.RPCSketchEditor;
import com.ibm.sid.ui.storyboard.ex.parts.RPCStoryboardEditor;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class RRCProcessContextProvider implements IProcessContextProvider {
	
	/**
	 * Used as a suffix after an editor kind, so "usecase" becomes the key "usecase.diagram".
	 */
	private static final String DIAGRAM_PREFIX = ".diagram";

	private static final String GLOSSARY_PREFIX = "glossary";

	public IProcessContext getProcessContext(String perspectiveId) {
		// This is a substring match, so any perspective id containing this text qualifies. A null
		// perspectiveId would throw.
		if(perspectiveId.indexOf("com.ibm.rdm.ui.perspective") > -1) {
			return RRCProcessContextBundle.getContext("perspective.requirements");
		}else {
			return new ProcessContext("requirements composer");
		}
	}

	public IProcessContext getProcessContext(IWorkbenchPart part) {
		if(part instanceof IEditorPart) {
			// The first matching instanceof check wins, so the order only matters for an editor
			// extending more than one of these classes.
			if( part instanceof UseCaseDiagramEditor ) {
				return RRCProcessContextBundle.getContext("usecase" + DIAGRAM_PREFIX); 
			}
			if( part instanceof EMFGlossaryEditor ) {
				return RRCProcessContextBundle.getContext(GLOSSARY_PREFIX);
			}
			if( part instanceof ProcessDiagramEditor ) {
				return RRCProcessContextBundle.getContext("process" + DIAGRAM_PREFIX);
			}
			if( part instanceof RPCStoryboardEditor ) {
				return RRCProcessContextBundle.getContext("storyboard" + DIAGRAM_PREFIX);
			}
			if( part instanceof RPCSketchEditor ) {
				return RRCProcessContextBundle.getContext("sketch" + DIAGRAM_PREFIX);
			}
			if( part instanceof RPCScreenFlowEditor ) {
				return RRCProcessContextBundle.getContext("flow" + DIAGRAM_PREFIX);
			}
		} else {
			// if the part is repository explorer, requirements perspective
			if( (part instanceof RepositoryExplorer )) {
				return RRCProcessContextBundle.getContext("perspective.requirements");
			}
		}
		
		return null;
	}

	public IProcessContext getProcessContext(IWorkbenchPart part,
			ISelection selection) {
		if(part instanceof IEditorPart) {
			// A selection that is not a StructuredSelection yields no selected element.
			Object selectedElement = (selection instanceof StructuredSelection) ? ((StructuredSelection)selection).getFirstElement() : null;
			if( part instanceof BaseDiagramEditor )
			{			
				// Lower-cased so that a diagram type "Process" yields the key prefix
				// "process.diagram". The diagram and its type must be non-null here.
				String editorType = ((BaseDiagramEditor)part).getDiagram().getType().toLowerCase();		
				if(selectedElement instanceof EditPart) {
					EObject eObj = null;
					Object model = ((EditPart)selectedElement).getModel();
					if(model != null && model instanceof View) {
						eObj = ((View)model).getElement();							
						if(eObj == null){
							// A view with no semantic element falls back to its notation type,
							// giving keys like "process.diagram." plus the view type.
							return RRCProcessContextBundle.getContext(editorType + DIAGRAM_PREFIX + '.' + ((View)model).getType());
						}
						// For example, diagram type "Process" with an element whose EClass is
						// "Task" resolves the key "process.diagram.Task".
						return RRCProcessContextBundle.getContext(editorType + DIAGRAM_PREFIX+ '.' + eObj.eClass().getName());
					}
				}
			}		
		 }
		return null;
	}

	

	/**
	 * No setup is needed because this provider keeps no state.
	 */
	public void init() {
	}
}
