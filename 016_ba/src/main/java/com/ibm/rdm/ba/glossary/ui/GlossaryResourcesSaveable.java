/*
 * Saveable for the glossary editor's resources that hands the editor, domain, resource and
 * read-only flag to ResourcesSaveable. It passes null as the fifth argument, and its save and
 * dirty checks defer entirely to the superclass.
 */
package com.ibm.rdm.ba.glossary.ui;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.saveables.ResourcesSaveable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Saveable for the resources of the glossary editor.
 */
public class GlossaryResourcesSaveable extends ResourcesSaveable {

	public GlossaryResourcesSaveable(EMFGlossaryEditor editor, TransactionalEditingDomainImpl domain,
			Resource editorResource, boolean readOnly) {
		
		super(editor, domain, editorResource, readOnly, null);
	}
	
	public void doSave(IProgressMonitor arg0) throws CoreException {
		super.doSave(arg0);
	}

	public boolean isDirty() {
		return super.isDirty();
	}

}
