/*
 * Checks how the provider maps a perspective id, a workbench part with its selection, and a key of
 * its bundle to a process context, comparing each context by its toString text.
 */
package com.ibm.rdm.app.processadvisor.context.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.jupiter.api.Test;

/**
 * The process contexts the process advisor gets for the client's perspective and parts.
 */
class RRCProcessContextProviderTest {

	final RRCProcessContextProvider provider = new RRCProcessContextProvider();

	@Test
	void givesTheRequirementsContextForTheClientsPerspectiveAndANamedOneForOthers() {
		// The client's requirements perspective id yields "requirements", while the resource
		// perspective id yields the other context, "requirements composer".
		assertEquals("requirements", provider.getProcessContext("com.ibm.rdm.ui.perspective.requirements").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("requirements composer", provider.getProcessContext("org.eclipse.ui.resourcePerspective").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void givesNoContextForAPartItDoesNotKnowOrAKeyTheBundleLacks() {
		// A null part, and a null part with an empty selection, both give no context rather than
		// throwing.
		assertNull(provider.getProcessContext((IWorkbenchPart) null));
		assertNull(provider.getProcessContext(null, StructuredSelection.EMPTY));
		// A key missing from the bundle gives null; the present key "glossary" gives a context
		// whose text is "glossary".
		assertNull(RRCProcessContextBundle.getContext("process.diagram.Task")); //$NON-NLS-1$
		assertEquals("glossary", RRCProcessContextBundle.getContext("glossary").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void givesNoContextForAnEditorWhoseSelectionIsNotStructured() {
		// Dynamic proxy whose handler returns null for every call, so each IEditorPart method
		// called on it returns null.
		IEditorPart textEditor = (IEditorPart) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorPart.class }, (proxy, method, args) -> null);
		// The lambda is an ISelection whose isEmpty returns false: a non-empty selection that is
		// not an IStructuredSelection, and it yields no context.
		assertNull(provider.getProcessContext(textEditor, () -> false));
	}
}
