/*
 * Checks that the open-current-version action is enabled for an editor whose input is a URI and
 * disabled for an editor with no input, using proxy editors.
 */
package com.ibm.rdm.ui.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.Test;

/**
 * "Open the Current Version" is offered only in an editor that shows a repository URI.
 */
class OpenCurrentActionTest {

	/**
	 * Proxy editor that returns the given input from getEditorInput and null from every other
	 * method.
	 */
	static IEditorPart editorShowing(IEditorInput input) {
		return (IEditorPart) Proxy.newProxyInstance(OpenCurrentActionTest.class.getClassLoader(),
				new Class<?>[] { IEditorPart.class },
				(proxy, method, args) -> "getEditorInput".equals(method.getName()) ? input : null);
	}

	@Test
	void enabledOnlyForAnEditorOfAUri() {
		OpenCurrentAction onRevision = new OpenCurrentAction(
				editorShowing(new URIEditorInput(URI.createURI("http://rm/resources/r1?revision=4"))), null);
		assertEquals("Open the Current Version", onRevision.getText());
		assertTrue(onRevision.isEnabled());

		// An editor with a null input leaves the action disabled.
		OpenCurrentAction elsewhere = new OpenCurrentAction(editorShowing(null), null);
		assertFalse(elsewhere.isEnabled());
	}
}
