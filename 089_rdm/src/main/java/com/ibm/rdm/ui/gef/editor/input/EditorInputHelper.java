/*
 * Offers static helpers that turn EMF URIs into editor inputs, open editors for them, map editor
 * inputs back to URIs and look up content types. Each helper forwards to one shared
 * implementation: the adapter that the platform adapter manager loads for a plain Object under
 * this class's name. A matching adapter factory must therefore be registered before any static
 * method runs. The openEditor overloads only fill in defaults and end in two abstract calls, one
 * without an editor id and one with it.
 */
package com.ibm.rdm.ui.gef.editor.input;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Static entry points for creating editor inputs and opening editors for URIs.
 * The implementation is loaded through the platform adapter manager.
 *
 */
public abstract class EditorInputHelper {

	static EditorInputHelper INSTANCE = (EditorInputHelper) Platform
			.getAdapterManager().loadAdapter(new Object(),
					EditorInputHelper.class.getName());

	public static IEditorInput createEditorInput(URI uri) {
		return INSTANCE.editorInputFor(uri);
	}

	public static IEditorPart openEditor(URI input) {
		// The cast steers the call to the Object overload; a bare null would match the more
		// specific String overload and be taken as an editor id.
		return openEditor(input, (Object) null);
	}

	public static IEditorPart openEditor(URI input, Object part) {
		// Without a window argument the active workbench window is used, unlike the editor-id
		// overloads below, which pass a null window on to the implementation.
		return openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), input, part);
	}

	public static IEditorPart openEditor(IWorkbenchWindow window, URI input) {
		return openEditor(window, input, (Object) null);
	}

	public static IEditorPart openEditor(IWorkbenchWindow window, URI input, Object part) {
		return INSTANCE.openEditorFor(window, input, part);
	}

	public static IEditorPart openEditor(URI uri, String editorId) {
		return openEditor(null, uri, editorId);
	}

	public static IEditorPart openEditor(URI uri, String editorId, Object part) {
		return openEditor(null, uri, editorId, part);
	}

	public static IEditorPart openEditor(IWorkbenchWindow window, URI uri,
			String editorId) {
		return openEditor(window, uri, editorId, null);
	}

	public static IEditorPart openEditor(IWorkbenchWindow window, URI uri,
			String editorId, Object part) {
		return INSTANCE.openEditorFor(window, uri, editorId, part);
	}

	public static URI getURI(IEditorInput input) {
		return INSTANCE.uriFor(input);
	}

	public static String getContentType(URI uri) {
		// The query part is dropped before the lookup, so a URI ending in ?rev=2 is resolved by
		// its path alone; uri must not be null.
		return INSTANCE.contentTypeFor(uri.trimQuery());
	}

	protected abstract IEditorInput editorInputFor(URI uri);

	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI uri);

	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI uri, Object part);

	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI uri, String editorId);

	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI uri, String editorId, Object part);

	protected abstract URI uriFor(IEditorInput input);

	protected abstract String contentTypeFor(URI uri);
	
}
