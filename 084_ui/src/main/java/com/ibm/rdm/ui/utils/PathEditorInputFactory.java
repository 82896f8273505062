/*
 * Workbench element factory that restores saved editor inputs by passing the memento to
 * PathEditorInput.createInput.
 */
package com.ibm.rdm.ui.utils;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class PathEditorInputFactory implements IElementFactory {
	public static final String ID = PathEditorInputFactory.class.getName();
	public PathEditorInputFactory() {
	}

	public IAdaptable createElement(IMemento memento) {
		return PathEditorInput.createInput(memento);
	}
}
