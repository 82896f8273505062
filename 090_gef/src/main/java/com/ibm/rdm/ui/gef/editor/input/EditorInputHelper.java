/*
 * Gives static entry points for building editor inputs, opening editors on EMF URIs and mapping
 * inputs back to URIs, each forwarding to one shared implementation loaded through the platform
 * adapter manager. Overloads without a window use the workbench's active window. Overloads taking
 * a string pass it as the third argument of the four-argument openEditorFor. The subclass supplies
 * all behaviour through the protected abstract methods.
 */
package com.ibm.rdm.ui.gef.editor.input;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Helper class for interacting with the editor framework.
 */
public abstract class EditorInputHelper {

	/**
	 * Looked up when the class is initialized, by asking the adapter manager for an adapter with
	 * this class name on a plain Object, so an adapter factory registered for Object must supply
	 * the implementation; if none does, INSTANCE is null and the static methods have nothing to
	 * delegate to.
	 */
	static EditorInputHelper INSTANCE = (EditorInputHelper) Platform.getAdapterManager().loadAdapter(new Object(), EditorInputHelper.class.getName());

	public static IEditorInput createEditorInput(URI fileURI) {
		return INSTANCE.editorInputFor(fileURI);
	}

	public static IEditorPart openEditor(URI fileURI) {
		return INSTANCE.openEditorFor(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow(), fileURI);
	}

	public static IEditorPart openEditor(URI fileURI, Object selectedElement) {
		return INSTANCE.openEditorFor(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow(), fileURI, selectedElement);
	}
	
	public static IEditorPart openEditor(IWorkbenchWindow window, URI fileURI) {
		// The cast selects the selectedElement overload; a bare null would bind to the more
		// specific String overload instead.
		return INSTANCE.openEditorFor(window, fileURI, (Object)null);
	}
	
	public static IEditorPart openEditor(IWorkbenchWindow window, URI fileURI, Object selectedElement) {
		return INSTANCE.openEditorFor(window, fileURI, selectedElement);
	}
	
	public static IEditorPart openEditor(URI fileURI, String editorId) {
		return openEditor((IWorkbenchWindow)null, fileURI, editorId);
	}

	public static IEditorPart openEditor(IWorkbenchWindow window, URI fileURI, String editorId) {
		return INSTANCE.openEditorFor(window, fileURI, editorId, null);
	}

	public static IEditorPart openEditor(URI fileURI, String editorId, Object selectedElement) {
		return openEditor((IWorkbenchWindow)null, fileURI, editorId, selectedElement);
	}

	public static IEditorPart openEditor(IWorkbenchWindow window, URI fileURI, String editorId, Object selectedElement) {
		return INSTANCE.openEditorFor(window, fileURI, editorId, selectedElement);
	}

	public static URI getURI(IEditorInput input) {
		return INSTANCE.uriFor(input);
	}
	
	public static String getContentType(URI fileURI) {
		// The query is dropped first, so file.rdm?rev=2 and file.rdm yield the same content type.
		return INSTANCE.contentTypeFor(fileURI.trimQuery());
	}

	protected abstract URI uriFor(IEditorInput input);

	protected abstract IEditorInput editorInputFor(URI fileURI);

	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI fileURI);
	
	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI fileURI, Object selectedElement);

	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI fileURI, String forcedContentType, Object selectedElement);
	
	protected abstract IEditorPart openEditorFor(IWorkbenchWindow window,
			URI fileURI, String forcedContentType);
	
	protected abstract String contentTypeFor(URI fileURI);

}
