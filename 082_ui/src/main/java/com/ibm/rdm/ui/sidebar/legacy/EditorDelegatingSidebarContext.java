/*
 * Lets a sidebar context answer adapter requests through the inherited lookup first and, only when
 * that yields null, through the IAdaptable given at construction.
 */
package com.ibm.rdm.ui.sidebar.legacy;

import com.ibm.rdm.platform.ui.sidebar.SidebarContext;

import org.eclipse.core.runtime.IAdaptable;

/**
 * SidebarContext that delegates to the content of an editor
 */
public class EditorDelegatingSidebarContext extends SidebarContext {
	private IAdaptable adaptable;
	
	public EditorDelegatingSidebarContext(IAdaptable adaptable) {
		this.adaptable = adaptable;
	}

	@Override
	public <T> T findAdapter(Class<T> adapter) {
		T result = super.findAdapter(adapter);
		if (result == null) {
			result = adaptable.getAdapter(adapter);
		}
		return result;
	}
}
