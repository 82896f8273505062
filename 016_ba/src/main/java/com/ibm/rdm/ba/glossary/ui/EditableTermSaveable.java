/*
 * Reports unsaved term edits in the glossary editor's terms viewer to the workbench save
 * machinery. getDirtyTermEditParts walks from the viewer's root to its first child, expected to be
 * a GlossaryTermsContentEditPart, and collects the term parts whose figure reports dirty. isDirty,
 * doSave and equals all recompute that list on each call, so their answers follow the live
 * figures. doSave asks each dirty figure to save its own term.
 */
package com.ibm.rdm.ba.glossary.ui;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermFigure;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermsContentEditPart;
import com.ibm.rdm.ba.glossary.ui.viewers.EMFTermsViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.RootEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.Saveable;

/**
 * SaveableType used for the editable Term figures
 * 
 * 
 */
public class EditableTermSaveable extends Saveable {

	/**
	 * The editor supplies the name shown for this saveable and the terms viewer that is searched
	 * for dirty terms.
	 */
	private EMFGlossaryEditor part;

	public EditableTermSaveable(EMFGlossaryEditor part) {
		this.part = part;
	}

	/**
	 * Handle the dirty terms within the EMFTermsViewer
	 */
	@Override
	public void doSave(IProgressMonitor monitor) throws CoreException {
		List<GlossaryTermEditPart> modifiedParts = getDirtyTermEditParts();
		// Null means the viewer or its content part is not there, so there is nothing to save.
		if(modifiedParts != null) {
			for (GlossaryTermEditPart glossaryTermEditPart : modifiedParts) {
				if(glossaryTermEditPart.getFigure() instanceof GlossaryTermFigure) {
					GlossaryTermFigure termFigure = (GlossaryTermFigure) glossaryTermEditPart.getFigure();
					termFigure.saveTerm();
				}
			}
		}
	}
	
	/**
	 * Two instances are equal when both dirty lists are non-null, have the same size, and the
	 * other list contains all of ours. For example, two instances with empty lists are equal,
	 * while one with no viewer (null) equals only itself.
	 */
	public boolean equals(Object object) {
		if (this == object)
			return true;
		
		if (object == null)
			return false;

		if (!(object instanceof EditableTermSaveable))
			return false;
		
		List<GlossaryTermEditPart> otherList = ((EditableTermSaveable) object).getDirtyTermEditParts();
		
		if (otherList == null)
			return false;

		List<GlossaryTermEditPart> ourList = getDirtyTermEditParts();

		if (ourList == null || otherList.size() != ourList.size())
			return false;
		else {
			if (otherList.containsAll(ourList))
				return true;
			else
				return false;
		}
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return part.getPartName();
	}

	public String getToolTipText() {
		return null;
	}

	/**
	 * A constant per class, so instances that equals treats as equal always share a hash code,
	 * however their dirty lists change.
	 */
	public int hashCode() {
		return EditableTermSaveable.class.hashCode();
	}

	public boolean isDirty() {
		List<GlossaryTermEditPart> modifiedParts = getDirtyTermEditParts();
		
		// A missing viewer (null) and an empty list both count as clean.
		if(modifiedParts == null || modifiedParts.size() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Return the list of dirty term edit parts on this parts viewer
	 */
	public List<GlossaryTermEditPart> getDirtyTermEditParts() {
		
		List<GlossaryTermEditPart> modifiedTerms = new ArrayList<GlossaryTermEditPart>();
		if(part.getTermsViewer() == null)
			return null;
	
		EMFTermsViewer viewer = part.getTermsViewer();
		RootEditPart rootPart = viewer.getRootEditPart();
		
		// Only the root's first child is examined; any other root children are ignored.
		if( rootPart == null || rootPart.getChildren().isEmpty()) 
			return null;
		
		Object childPart = rootPart.getChildren().get(0);
		if(!(childPart instanceof GlossaryTermsContentEditPart))
			return null;
		
		GlossaryTermsContentEditPart termViewContent = (GlossaryTermsContentEditPart) childPart;
		
		for (Object child : termViewContent.getChildren()) {
			if(child instanceof GlossaryTermEditPart) {
				GlossaryTermEditPart termPart = (GlossaryTermEditPart) child;
				// Unlike doSave, this cast is unchecked and assumes every term part's figure is a
				// GlossaryTermFigure.
				GlossaryTermFigure termFigure = (GlossaryTermFigure) termPart.getFigure();
				if(termFigure.isDirty()) {
					modifiedTerms.add(termPart);
				}
			}
		}
		
		return modifiedTerms;
	}
	
}
