/*
 * Defines the properties sheet for diagram edit parts: one page holding the core section, shown
 * only when the single selected edit part's notation view points at a semantic element.
 * Editability follows the edit model that the editor adapts to, and defaults to editable when
 * there is none.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.Page;
import com.ibm.rdm.ui.forms.PropertiesSheet;
import com.ibm.rdm.ui.forms.Section;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

public class DiagramProperties extends PropertiesSheet {


	Page page = new Page(Messages.DiagramProperties_0);

	/**
	 * @param part
	 */
	public DiagramProperties(IAdaptable part) {
		super(part);
		add(page);
		// Called from the constructor, so an override of getCoreSection runs before the subclass's
		// own fields are initialized.
		page.add(getCoreSection());
	}
	
	protected Section getCoreSection() {
		return new CoreSection();
	}

	protected Section getAppearanceSection() {
		return new AppearanceSection();
	}
	
    protected boolean calculateEditable() {
        IEditorPart part = getAdapter(IEditorPart.class);
        EditModel em = part.getAdapter(EditModel.class);
        // No edit model means nothing restricts editing, so the sheet counts as editable.
        return em == null ? true : em.isEditable();
    }
    
	
    @Override
    protected boolean calculateVisibility() {
        if (calculateEnabled(getSelection()) && super.calculateVisibility()) {
            return true;
        }
        return false;
    }

    /**
     * Walks selection to edit part to model; only a notation View with a non-null element passes.
     * For example, one selected node backed by an element gives true, while two selected items, a
     * non-View model, or a view without an element give false.
     */
    private boolean calculateEnabled(IStructuredSelection selection) {

        if (selection.size() == 1) {
            // The first element is cast straight to EditPart, so the selection must hold edit
            // parts.
            EditPart ep = (EditPart) selection.getFirstElement();
            if (ep != null) {
                Object model = ep.getModel();
                if (model != null)
                    if (model instanceof View) {
                        Element element = (Element) ((View) model).getElement();
                        if (element == null) {
                            return false;
                        }
                        return true;
                    }
            }
        }
        return false;
    }



	public String getHelpContextId() {
		return "";//$NON-NLS-1$
	}

	protected Page getPage() {
		return page;
	}
}
