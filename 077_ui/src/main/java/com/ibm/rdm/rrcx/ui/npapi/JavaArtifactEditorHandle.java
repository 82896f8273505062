/*
 * Carries out requests from the browser plug-in window against the workbench editor. Each public
 * handler reads named parameters from a Request, and most hand the real work to the UI thread
 * through Display.asyncExec, so their true result only means the work was scheduled, not that it
 * succeeded. The window they act on comes from whichever bridge BridgeManager holds as current,
 * not from the bridge given to the constructor; setCurrentBridge makes the constructor's bridge
 * current by looking it up by its plugin handle. getEditorXMLContent uses a queue to pass the
 * saved editor model back across repeated calls.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.rdm.rrcx.ui.internal.util.BridgeManager;
import com.ibm.rdm.rrcx.ui.internal.util.Debug;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editor.IRRCEditorPart;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Handles editor related requests coming from the browser plug-in window
 *
 */
public class JavaArtifactEditorHandle {
	
	/**
	 * The bridge this handle was created for; its plugin handle is used in setCurrentBridge, and
	 * handleToolbarEvent checks it for null.
	 */
	PluginWindowBridge bridge = null;
	
	public JavaArtifactEditorHandle(PluginWindowBridge bridge) {
		this.bridge = bridge;
	}
	
	/*
	 * Gets the first editor of the first page of the workbench window
	 */
	IEditorPart getEditorPart() {
		Debug.INSTANCE.traceEntering(new Object[]{});
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{null});
			return null;
		} 
		
		// Only the first page and its first editor reference are used; an empty array at either
		// level returns null instead of throwing.
		IWorkbenchPage page = (window.getPages().length ==0? null : window.getPages()[0]);
		
		if (page == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{null});
			return null;
		}
		
		IEditorReference ref = (page.getEditorReferences().length == 0? null : page.getEditorReferences()[0]);
		if (ref == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{null});
			return null;
		}
		
		// Passing false gets the editor without restoring it, so an editor that has not been
		// created yet gives null.
		IEditorPart part = ref.getEditor(false);
		
		Debug.INSTANCE.traceLeaving(new Object[]{part});
		return part;
	}
	
	/*
	 * getWorkbenchWindow
	 */
	IWorkbenchWindow getWorkbenchWindow(){
		// Resolves through the bridge BridgeManager holds as current, not the field bridge, so
		// setCurrentBridge must have run for the intended window.
		return getBridge().getWorkbenchWindow();
	}
	
	/*
	 * Select a fragment
	 */
	public boolean selectFragment(final Request request) {
		Debug.INSTANCE.traceEntering(new Object[]{request});
		// Get editor
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{false});
			return false;
		} 
		
		// The editor lookup and the selection both run later on the UI thread, so true only means
		// a window existed when the request arrived.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				IEditorPart part = getEditorPart();
				IGotoFragment gotoFrag = part == null ? null : part.getAdapter(IGotoFragment.class);
				if(gotoFrag!=null){
					// The resourceLocationId parameter is cast to String and names the fragment to
					// select and reveal.
					gotoFrag.selectAndReveal((String)request.getRequestParameter("resourceLocationId")); //$NON-NLS-1$
				}
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
			
		});
		
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	/*
	 * Update element count
	 */
	public boolean updateElementCounts(final Request request) {
		final String requestHighlight = (String)request.getRequestParameter("highlight"); //$NON-NLS-1$
		// The editor is fetched on the calling thread before scheduling, unlike selectFragment,
		// which looks it up inside its runnable.
		final IEditorPart editor = getEditorPart();
		
		// Get editor
		Debug.INSTANCE.traceEntering(new Object[]{request});
		if(editor == null){
			Debug.INSTANCE.traceLeaving(new Object[]{false});
			return false;
		}
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				Highlight highlight = null;
				// Only the exact values link and comment map to a highlight kind; any other value,
				// or null, ends the runnable without firing a count change.
				if("link".equals(requestHighlight)){ //$NON-NLS-1$
					highlight = Highlight.LINK;
				}
				if("comment".equals(requestHighlight)){ //$NON-NLS-1$
					highlight = Highlight.COMMENT;
				}
				if(highlight == null){
					Debug.INSTANCE.traceLeaving(new Object[]{false});
					return;
				}
				GEFFacade.getInstance().fireHighlightCountChanged(editor, highlight);
				Debug.INSTANCE.traceLeaving(new Object[]{true});
			}
		});
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	/*
	 * Link highlighting
	 */
	public boolean highlightLinks(Request request) {
		Debug.INSTANCE.traceEntering(new Object[]{request});
		// Get editor
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{false});
			return false;
		} 
		
		// The highlight runs at once on the calling thread, unlike the handlers that go through
		// asyncExec.
		performHighlight(Highlight.LINK, request);
		
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	public boolean invokeEditorAction(final Request request){
		final String actionID = (String)request.getRequestParameter("id"); //$NON-NLS-1$

		// The editor is captured now; if it is null the method still returns true and the
		// scheduled runnable does nothing.
		final IEditorPart editor = getEditorPart();
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				if(editor != null){
					UIFacade.getInstance().invokeAction(actionID, editor);
				}
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
		});
		
		return true;
	}
	

	public boolean renameFrame(final Request request){
		final String name = (String)request.getRequestParameter("name"); //$NON-NLS-1$
		
		// As in invokeEditorAction, a missing editor is only noticed inside the runnable, and the
		// method still returns true.
		final IEditorPart editor = getEditorPart();
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				if(editor != null){
					UIFacade.getInstance().renameFrame(name, editor);
				}
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
		});
		
		return true;
	}
	
	/*
	 * Utility method for highlighting elements
	 */
	private void performHighlight(Highlight highlight, Request request) {
		// elementMap is a JSON object whose values are read as text and parsed to ints; for
		// example, a key e1 with value 3 becomes the entry e1 -> 3. A value that is not a whole
		// number throws NumberFormatException.
		JSONObject obj = (JSONObject) request.getRequestParameter("elementMap"); //$NON-NLS-1$
		Map<String,Integer> entries = new HashMap<String,Integer>();
		
		for(Object key : obj.keySet()){
			entries.put(key.toString(), Integer.parseInt(obj.get(key).toString()));
		}
		// The editor is looked up again here and is passed to the facade as it is, so it may be
		// null when no editor is open.
		GEFFacade.getInstance().highlightElements(getEditorPart(), highlight, entries);
	}
	
	/*
	 * Comment highlighting
	 */
	public boolean highlightComments(Request request) {
		Debug.INSTANCE.traceEntering(new Object[]{request});
		// Get editor
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{false});
			return false;
		} 
				
		performHighlight(Highlight.COMMENT, request);
		
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	public boolean setCurrentBridge(Request request){
		Debug.INSTANCE.traceEntering(new Object[]{request});
		// The registered bridge is found by this handle's own plugin handle; if that handle was
		// never added or has been removed, null becomes the current bridge.
		PluginWindowBridge bridge = BridgeManager.getInstance().getBridge(this.bridge.getPluginHandle());
		BridgeManager.getInstance().setCurrentBridge(bridge);
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	/**
	 * Holds the responses made by the UI-thread save until a later getEditorXMLContent call
	 * collects them; the queue is concurrent because the UI thread offers to it while request
	 * threads poll it.
	 */
	Queue<Response> saveQueue = new ConcurrentLinkedQueue<Response>();
	/*
	 * Load Resource
	 * The content is saved asynchronously on the UI thread and queued;
	 * later calls return the queued response
	 */
	public Response getEditorXMLContent(final Request request) {
		Debug.INSTANCE.traceEntering(new Object[]{request});
		
		// Get editor
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{null});
			return null;
		}
		
		// A missing firstCall parameter makes the Boolean unboxing throw NullPointerException.
		boolean isFirstCall = (Boolean)request.getRequestParameter("firstCall"); //$NON-NLS-1$
		
		if(isFirstCall){
			// Clearing drops any response left from an earlier save, so later polls see only the
			// one this call schedules.
			saveQueue.clear();
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
				
				@Override
				public void run() {
					Debug.INSTANCE.traceEntering(new Object[]{});
					final Response response = new Response(request);
					try{ 				
						final IEditorPart editor = getEditorPart();
						if (editor != null) {
							EditModel model = editor.getAdapter(EditModel.class);
							Resource resource = model.getResource();
							ByteArrayOutputStream os = new ByteArrayOutputStream();	
							resource.save(os, null);
							// The resource is written into memory and decoded as UTF-8; when no
							// editor is open, the response has no xmlContent value.
							response.setResponseValue("xmlContent", os.toString("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
						}				
					} catch (IOException e) {
						Debug.INSTANCE.traceCatching(e);
						response.setStatus(Status.ERROR);
						response.setMessage(e.getMessage());
					} finally {
						// Offered in finally, so a response reaches the queue even after an
						// IOException, then carrying ERROR status and the exception message.
						saveQueue.offer(response);
					}
					Debug.INSTANCE.traceLeaving(new Object[]{});
				}
				
			});
		}
		
		// On a first call the save may not have run yet, so poll can return null and an empty
		// Response is returned; the caller then repeats with firstCall false until the queued
		// response comes back.
		Response response = saveQueue.poll(); 
		if(response == null) response = new Response (request);
		Debug.INSTANCE.traceLeaving(new Object[]{response});
		return response;
	}
	
	/*
	 * Enables or disables the shell of the workbench window
	 */
	public boolean setUIEnabled(final Request request){
		// The enabled flag is unboxed at once, so a missing parameter fails here before anything
		// is scheduled.
		final boolean enabled = (Boolean)request.getRequestParameter("enabled"); //$NON-NLS-1$
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				getWorkbenchWindow().getShell().setEnabled(enabled);
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
		});
		
		return true;
	}
	
	public boolean browserSelectionChanged(Request request){
		Debug.INSTANCE.traceEntering(new Object[]{request});
		
		final String elementId = (String)request.getRequestParameter("elementId"); //$NON-NLS-1$
		
		// Get editor
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{false});
			return false;
		}
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[]{});
				String message = "Received a new selection"; //$NON-NLS-1$
				if(elementId!= null){
					message = ("Received a new selection: "+elementId); //$NON-NLS-1$
				}
				
				// A confirmation dialog shows the selected element id; the user's answer is not
				// used.
				MessageDialog.openConfirm(getWorkbenchWindow().getShell(), "Confirmation", message); //$NON-NLS-1$
				
				Debug.INSTANCE.traceLeaving(new Object[]{});
			}});
		
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	/*
	 * windowResize
	 */
	public boolean windowResize(Request request){
		Debug.INSTANCE.traceEntering(new Object[]{request});
		// width and height must arrive as Integer objects; the resize goes straight to the current
		// bridge on the calling thread.
		int width = (Integer)request.getRequestParameter("width"); //$NON-NLS-1$
		int height = (Integer)request.getRequestParameter("height"); //$NON-NLS-1$
		getBridge().windowResize(width, height);
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;
	}
	
	public boolean invokeContextMenuAction(final Request request){
		final String actionID = (String)request.getRequestParameter("id"); //$NON-NLS-1$
		final IEditorPart editor = getEditorPart();
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				if(editor != null){
					UIFacade.getInstance().invokeContextMenuAction(actionID, editor);
				}
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
		});
		
		return true;
	}

	public boolean handleToolbarEvent(Request request) {
		final String actionID = (String)request.getRequestParameter("eventId"); //$NON-NLS-1$
		final Object value = request.getRequestParameter("value"); //$NON-NLS-1$
		final IEditorPart editor = getEditorPart();
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				// The toolbar event is dropped unless an editor was found, this handle has a
				// bridge and the current bridge reports its application as running.
				if(editor != null && bridge != null && getBridge().isApplicationRunning()){
					GEFFacade.getInstance().handleToolbarEvent(actionID, editor, value);
				}
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
		});
		
		return true;
	}
	
	
	public boolean setDirty(final Request request){
		Debug.INSTANCE.traceEntering(new Object[]{request});
		// Get editor
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window == null) {
			Debug.INSTANCE.traceLeaving(new Object[]{false});
			return false;
		} 
		// Read only after the window check, so a missing window returns false without touching
		// dirtyState.
		final boolean dirtyState = (Boolean)request.getRequestParameter("dirtyState"); //$NON-NLS-1$
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				Debug.INSTANCE.traceEntering(new Object[0]);
				// The cast expects the first editor to implement IRRCEditorPart; any other editor
				// type throws ClassCastException on the UI thread.
				IRRCEditorPart editor = (IRRCEditorPart)getEditorPart();
				if(editor!=null){
					editor.setDirty(dirtyState);
				}
				Debug.INSTANCE.traceLeaving(new Object[0]);
			}
		});
		Debug.INSTANCE.traceLeaving(new Object[]{true});
		return true;

	}
	
	/**
	 * Returns the bridge that is current for the whole process, which may be a different one from
	 * the field bridge.
	 */
	private PluginWindowBridge getBridge(){
		return BridgeManager.getInstance().getCurrentBridge();
	}
}
