/*
 * Stands in for org.eclipse.emf.common.ui.URIEditorInputFactory (EMF common UI bundle, not served on Maven Central):
 * recreates a URIEditorInput from the memento its saveState wrote.
 */
package org.eclipse.emf.common.ui;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class URIEditorInputFactory implements IElementFactory {

	public static final String ID = "org.eclipse.emf.common.ui.URIEditorInputFactory"; //$NON-NLS-1$

	public URIEditorInputFactory() {
		super();
	}

	public IAdaptable createElement(IMemento memento) {
		return URIEditorInput.create(memento);
	}
}
