/*
 * Adapter factory that returns a new RepositoryEditorInputHelper for each EditorInputHelper
 * request, returns null for any other type, and advertises only that type.
 */
package com.ibm.rdm.ui.server.editor.input;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.core.runtime.IAdapterFactory;

public class RepositoryEditorInputFactory implements IAdapterFactory {
	
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if(adapterType == EditorInputHelper.class)
			return new RepositoryEditorInputHelper();
		else
			return null;
	}

	public Class[] getAdapterList() {
		return new Class[] { EditorInputHelper.class};
	}

}
