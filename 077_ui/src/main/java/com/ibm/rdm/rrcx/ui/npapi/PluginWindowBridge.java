package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.rrcx.ui.internal.util.Debug;
import com.ibm.rdm.rrcx.ui.nls.Messages;
import com.ibm.rdm.ui.utils.PathEditorInput;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Represents an Editor Window running inside of a Plugin. This also exposed
 * public access from the Plugin to the Java Artifact Editor where API's can be
 * called in the Java process of the editor
 * 
 */
public class PluginWindowBridge implements IAdaptable {
	PluginData pluginData = null;
	JavaArtifactEditorHandle editorHandle = null;
	JavaWebPageHandle webPageHandle = null;

	public PluginWindowBridge(PluginData pluginData) {
		Debug.INSTANCE.traceEntering(pluginData);
		this.pluginData = pluginData;
		this.editorHandle = new JavaArtifactEditorHandle(this);
		this.webPageHandle = new JavaWebPageHandle(this);
		Debug.INSTANCE.traceLeaving(this);
	}

	public PluginData getPluginData() {
		Debug.INSTANCE.traceEntering();
		Debug.INSTANCE.traceLeaving(this.pluginData);
		return this.pluginData;
	}

	public long getPluginHandle() {
		Debug.INSTANCE.traceEntering();
		Debug.INSTANCE.traceLeaving(this.pluginData.plugin);
		return this.pluginData.plugin;
	}

	public IWorkbenchWindow getWorkbenchWindow() {
		Debug.INSTANCE.traceEntering();
		Debug.INSTANCE.traceLeaving(this.pluginData.window);
		return this.pluginData.window;
	}

	public Object getAdapter(Class adapter) {
		Debug.INSTANCE.traceEntering(adapter);

		if (adapter == IEditorInput.class) {
			PathEditorInput editorInput = new PathEditorInput(URI.createURI(PluginWindowBridge.this.getPluginData().url));
			editorInput.setData(PluginWindowBridge.this.getPluginData().xml);

			Debug.INSTANCE.traceLeaving(editorInput);
			return editorInput;
		} else if (adapter == PluginWindowBridge.class) {

			Debug.INSTANCE.traceLeaving(this);
			return this;
		} else if (adapter == JavaArtifactEditorHandle.class) {

			Debug.INSTANCE.traceLeaving(this.editorHandle);
			return this.editorHandle;
		} else if (adapter == JavaWebPageHandle.class) {

			Debug.INSTANCE.traceLeaving(this.webPageHandle);
			return this.webPageHandle;
		}

		Debug.INSTANCE.traceLeaving((Object) null);
		return null;
	}

	/**
	 * Send a JSON object to the plugin, through this bridge using this plugins
	 * handle.
	 * 
	 * @param pluginHandle
	 *            the plugin to send to
	 * @param json
	 *            the json to send in string format
	 * @return true if the request was received by the plugin, false if the
	 *         plugin rejected the request
	 */
	public native boolean sendRequest(long pluginHandle, String json);

	/**
	 * A map of request ids to BlockingQueues, which are used to pass back the
	 * responses to waiting requests. In most cases no response will be expected
	 * as part of API calls, since its just notification that APIs should be
	 * called. However there are cases where API responses are materializing in
	 * the JavaArtifactEditorHandle that we will need to make synchronous calls
	 * on. To accomplish this we use this BlockingQueue to query for the response
	 * at the correct times in the front end interface.
	 */
	private Hashtable<Long, BlockingQueue<Response>> responseQueue =
			new Hashtable<Long, BlockingQueue<Response>>(1);

	/**
	 * A queue of aSynchronous requests that will be queued up and sent
	 * upon the completion of any/all synchronous requests that are currently
	 * pending.
	 */
	private BlockingQueue<Request> aSyncRequestQueue =
			new LinkedBlockingQueue<Request>();

	static {
		try {
			Debug.INSTANCE.traceInfo("Loading JNI Library");
			System.loadLibrary("npRRC30Plugin");
		} catch (UnsatisfiedLinkError e) {
			Debug.INSTANCE.traceCatching(e);
			e.printStackTrace();
		}
	}

	/**
	 * This method must be called from the underlying C++ code to handle a
	 * response from the browser plugin process. This method forwards the
	 * response to the caller waiting on the response id. This is NOT a
	 * synchronized code path, Plugin clients have to make an explicit request
	 * to declare that they want a synchronous call.
	 * 
	 * @param json
	 *            A returning JSON object serialized in String form.
	 * @return true if the response could be accepted and was serviceable.
	 */
	public boolean acceptResponse(String json) {
		Debug.INSTANCE.traceEntering(json);
		boolean success = true;
		Response response = new Response();
		try {
			JSONObject jsonObject = JSONObject.parse(new StringReader(json));
			response.putAll(jsonObject);
		} catch (Exception e) {
			Debug.INSTANCE.traceCatching(e);
			response.setStatus(e);
			success = false;

			// Parse failures are reported through the return value only, because the response has
			// no usable id and cannot reach a waiting queue.
			Debug.INSTANCE.traceLeaving(false);
		} finally {
			if (success) {
				// The id is the key a synchronous sender registered; if that sender already timed
				// out and removed its queue, the lookup misses and the response is logged as
				// having no recipient.
				Long id = response.getId();
				BlockingQueue<Response> rQ = responseQueue.get(id);

				if (rQ != null) {
					// offer never blocks; each queue holds one entry, so a second response with
					// the same id is dropped.
					rQ.offer(response);
				} else {
					response.setStatus(Status.ERROR);
					Debug.INSTANCE.traceInfo("Received response with no recipient " + response.toString());
					RDMPlatform.log("com.ibm.rdm.rrcx.ui",
							"Received response with no recipient " + response.toString(),
							null, IStatus.ERROR);
					success = false;
				}
			}
		}
		// The trace always records true, even when success is false.
		Debug.INSTANCE.traceLeaving(true);
		return success;
	}

	/**
	 * This method will accept a JSON request from the Plugin and dispatch to
	 * the correct Plugin Editor handle.
	 * 
	 * @param json	the request JSON to run an API
	 * @return 		a response to return to the Plugin with function result data
	 */
	public String acceptRequest(String json) {
		Debug.INSTANCE.traceEntering(json);
		Response response = new Response();
		try {
			JSONObject jsonObject = JSONObject.parse(new StringReader(json));
			Request request = new Request(jsonObject);

			String meth = request.getRequestMethod();
			
			// Now we know which API method to call.
			Method m =
					editorHandle.getClass().getDeclaredMethod(meth,
							Request.class);

			// If we find one, call it, get the response
			if (m != null) {
				// A Response returned by the handler is passed through as is; any other non-null
				// result is wrapped under "result" with the request id copied over.
				Object result = m.invoke(editorHandle, request);

				// Lots of API's will have no explicit return value
				if (!(result instanceof Response)) {
					response.setId(request.getId());
					if (result != null)
						response.setResponseValue(ProtocolObject.RESULT, result);
				} else {
					response = (Response) result;
				}
			} else {
				response.setStatus(Status.ERROR);
				response.setMessage(NLS.bind(
						Messages.PluginWindowBridge_ERR_MethodNotExist, meth));
			}
		} catch (Exception e) {
			// Every failure, including an exception thrown inside the invoked method, becomes an
			// ERROR status whose message is the exception's localized message.
			response.setStatus(e);
		}
		Debug.INSTANCE.traceLeaving(response.toString(true));
		return response.toString(true);
	}

	/**
	 * Send a JSON response object to the Plugin process.
	 * 
	 * @param plugin
	 *            the Plugin to send to
	 * @param json
	 *            the response in JSON format
	 * @return true if the plugin process received the JSON and accepted it,
	 *         false if it did not accept the request
	 */
	public native boolean sendResponse(long plugin, String json);

	/**
	 * Send a JSON request object to the Plugin process in a synchronous manner.
	 * This method will hang the current thread and wait for a response from the
	 * server if one is expected.
	 * 
	 * @param method The name of the method to be invoked.
	 * @param params Request parameters in key, value order
	 * @return response from Plugin/server
	 */
	public Response sendRequest(final String method, Object... params) {
		Debug.INSTANCE.traceEntering(method, params);
		// Built from nanoTime, the request id is what matches the reply in acceptResponse and what
		// keys responseQueue.
		final Request request = new Request(getPluginHandle(), method);
		final Long id = request.getId();
		request.setSynchronous(true);
		request.setRequestParameters(params);
		final Response[] responses = new Response[1];
		try {
			// Run the request in a forked modal context
			ModalContext.run(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// Declare a blocking queue to place the response in
					BlockingQueue<Response> responseQ =
							new ArrayBlockingQueue<Response>(1);
					// The queue must be registered before the JNI send, or a quick reply would
					// reach acceptResponse with no recipient.
					responseQueue.put(id, responseQ);

					// Send the request to the server by making a JNI call, serialize the request to a String
					if (sendRequest(getPluginHandle(), request.toString(true))) {
						// Wait for 30 minutes then give up...
						responses[0] = responseQ.poll(1800, TimeUnit.SECONDS);
					}

					if (responses[0] == null) {
						Response err = new Response(request);
						err.setStatus(Status.ERROR);
						err.setMessage(NLS.bind(
								Messages.PluginWindowBridge_ERR_RequestNotAccepted,
								request));
						RDMPlatform.log("com.ibm.rdm.rrcx.ui", err.getMessage(),
								null, IStatus.ERROR);
						Debug.INSTANCE.traceInfo(err);
						responses[0] = err;
					}
				}
			}, true, new NullProgressMonitor(), PlatformUI.getWorkbench()
					.getDisplay());
		} catch (InterruptedException e) {
			// swallow this until we need to do something about it
		} catch (InvocationTargetException e) {
			Debug.INSTANCE.traceCatching(e);
		} finally {
			// Clear the blocking queue
			responseQueue.remove(id);
			
			// If there are no other in flight synchronous requests, run all of the
			// asynchronous queued up requests.
			if (responseQueue.isEmpty()) {
				try {
					List<Request> aSyncRequests = new ArrayList<Request>();
					aSyncRequestQueue.drainTo(aSyncRequests);
					
					for (Request aSyncRequest : aSyncRequests) {
						sendRequest(getPluginHandle(), aSyncRequest.toString(true));
					}
				} catch (Exception e) {
					Debug.INSTANCE.traceCatching(e);
				}
			}
		}
		// If the modal run was interrupted or failed, responses[0] is still null and null is
		// returned.
		Response response = responses[0];

		Debug.INSTANCE.traceLeaving(response);
		return response;
	}

	/**
	 * Returns false both when the plugin rejects the request and when it is deferred behind
	 * in-flight synchronous requests; a deferred request is sent later by sendRequest's cleanup.
	 */
	public boolean sendAsyncRequest(final String method, Object... params) {
		Debug.INSTANCE.traceEntering(method, params);
		final Request request = new Request(getPluginHandle(), method);
		request.setRequestParameters(params);
		boolean ret = true;
		
		if (!responseQueue.isEmpty()) {
			aSyncRequestQueue.offer(request);
			ret = false;
		} else {
			// Send the request to the server by making a JNI call, serialize the request to a String
			ret = sendRequest(getPluginHandle(), request.toString(true));
		}

		return ret;
	}

	public void windowResize(final int width, final int height) {
		// The shell may only be touched on the UI thread, hence asyncExec; the bounds are applied
		// later, not before this method returns.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				Debug.INSTANCE.traceEntering();

				if (PlatformUI.isWorkbenchRunning() && getWorkbenchWindow() != null) {
					getWorkbenchWindow().getShell().setBounds(0, 0, width, height);
				}

				Debug.INSTANCE.traceLeaving();

			}
		});
		Debug.INSTANCE.traceLeaving();
	}

	/**
	 * True only while the workbench runs and the window's active page has an active editor.
	 */
	public boolean isApplicationRunning() {
		Debug.INSTANCE.traceEntering();

		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow win = getWorkbenchWindow();
			if (win != null) {
				IWorkbenchPage page = win.getActivePage();
				if (page != null) {
					boolean running = page.getActiveEditor() != null;
					Debug.INSTANCE.traceLeaving(running);
					return running;
				}
			}
		}

		Debug.INSTANCE.traceLeaving(false);
		return false;
	}
}
