/*
 * Editor for glossary terms, built on the root-context editor base. The constructor installs a
 * term root context, and models come from a shared term model manager. Saving first closes any
 * in-place text edit still open. The title image is decorated after the base class has created the
 * part controls.
 */
package com.ibm.rdm.ba.term.ui.editor;

import com.ibm.rdm.ba.glossary.ui.editmodel.TermModelManager;
import com.ibm.rdm.ba.term.ui.contexts.TermRootContext;
import com.ibm.rdm.ba.ui.diagram.util.EMFTextDirectEditManager;
import com.ibm.rdm.ui.gef.contexts.RootContextEditor;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class TermEditor extends RootContextEditor {

    public static final String ID = "com.ibm.rdm.ba.glossary.ui.editor.TermEditorID"; //$NON-NLS-1$
        
	public TermEditor() {
		super();
		setRootContext(new TermRootContext(this));
	}

	protected ModelManager getModelManager() {
		// The same manager instance is returned on every call, so all editors of this type share
		// it.
		return TermModelManager.INSTANCE;
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		// end any text element still in edit mode before saving
		EMFTextDirectEditManager.bringDownInstance();
		super.doSave(monitor);
	}
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
	    // add title decoration 
	    setTitleImage(EditorUtil.decorateTitleImage(this, getEditModel(), resourceManager));
	}	
}
