package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.internal.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * A context is a state that can be enabled or disabled.
 * Contexts form a tree; at most one child of a context is enabled at a time.
 * While a child is enabled, the workbench context of its parent is deactivated.
 * Adapters and services are looked up in this context first and then
 * in the parent contexts.
 */
public abstract class UIContext<TInput> {
	/** effective enable status */
	private boolean isEnabled;
	/** the currently enabled child context, if any */
	private UIContext enabledChild;
	/** support for nested contexts */
	private List<UIContext<?>> children = new ArrayList<UIContext<?>>();
	
	/** the parent context */
	private UIContext parent;
	
	/** the context's input */
	private TInput input;
	
	/** adapters served by this context */
	private Map<Class, Object> adapters = new HashMap<Class, Object>();
	
	/** services provided by this context */
	private Map<Class, UIService> services = new HashMap<Class, UIService>();
	
	/** workbench context activation handle */
	private IContextActivation activation;
	
	/**
	 * enable the context, disabling it's parent
	 */
	protected void activate() {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.push(null,"activate "+this);
		// An already enabled context first drops its enabled child, so that it becomes the
		// innermost enabled context again.
		if (isEnabled && enabledChild != null) {
			disableChild(enabledChild);
		}
		// Services are updated only after they have been enabled.
		enable();
		update();
		if (Debug.TRACE_UICONTEXTS)
			Tracing.pop(null);
	}
	
	/**
	 * Add a child context
	 */
	public void add(UIContext child) {
		children.add(child);
		child.setParent(this);
	}
	
	/**
	 * deactivate the context, enabling it's parent
	 */
	protected void deactivate() {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.push(null,"deactivate "+this);
		// The parent must be enabled and must have this context as its enabled child, or the
		// assertions in disableChild fail.
		getParent().disableChild(this);
		if (Debug.TRACE_UICONTEXTS)
			Tracing.pop(null);
	}
	
	/**
	 * mark the context disabled and switch off any child contexts
	 */
	protected void disable() {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.push(null,"disable "+this);
		// A context's site context is active only while it has no enabled child. So either the
		// child is disabled, which handles its own activation, or this context deactivates its
		// own.
		if (enabledChild != null) {
			enabledChild.disable();
			enabledChild = null;
		}
		else {
			siteContextDeactivate();
		}

		for (UIService service : services.values()) {
			service.disable();
		}
		isEnabled = false;
		if (Debug.TRACE_UICONTEXTS)
			Tracing.pop(null);
	}

	/**
	 * disabled the given child context
	 */
	protected void disableChild(UIContext child) {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.push(null,"disableChild "+child);
		Assert.isTrue(isEnabled);
		Assert.isTrue(enabledChild == child);
		// The field is cleared before the child is disabled. The parent's site context is then
		// reactivated because the parent is now the innermost enabled context.
		enabledChild = null;
		child.disable();
		siteContextActivate();
		if (Debug.TRACE_UICONTEXTS)
			Tracing.pop(null);
	}
	
	/**
	 * Disposes the context
	 * deregeister yourself from changes, break cycles and remove your references.
	 */
	public void dispose() {
		for (UIService service : services.values()) {
			service.dispose();
		}
		// The collections are replaced with new empty ones rather than cleared in place.
		services = new HashMap<Class, UIService>();
		for (UIContext child : children) {
			child.dispose();
		}
		children = new ArrayList<UIContext<?>>();
		adapters = new HashMap<Class, Object>();
		enabledChild = null;
		input = null;
		parent = null;
		activation = null;
	}
	
	protected void doSetFocus() {
		// empty default implementation
	}

	/**
	 * Ensures that the context is enabled.
	 * If the context is enabled already does nothing.
	 */
	protected void enable() {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.push(null,"enable "+this);
		// The parent, and recursively its ancestors, is enabled first and records this context as
		// its enabled child. This happens even if this context is already enabled.
		if (parent != null)
			parent.enableChild(this);
		if (isEnabled) {
			if (Debug.TRACE_UICONTEXTS)
				Tracing.pop(null);
			return;
		}
		siteContextActivate();
		
		for (UIService service : services.values()) {
			service.enable();
		}

		isEnabled = true;
		if (Debug.TRACE_UICONTEXTS)
			Tracing.pop(null);
	}

	/**
	 * Called to ensure that a parent context enables and disables the child as needed
	 * @param child the child in question, must be a direct child of this context
	 */
	private void enableChild(UIContext child) {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.push(null,"enableChild "+child);
		// If the parent was off, enabling it also enables the grandparent chain. Otherwise the
		// previous enabled child is disabled. If that child is this same context, its isEnabled
		// becomes false, so its enable() continues and re-enables its services.
		if (!isEnabled) {
			enable();
		}
		else if (enabledChild != null) {
			enabledChild.disable();
		}
		enabledChild = child;
		// The parent's site context stays off while any child is enabled.
		siteContextDeactivate();
		if (Debug.TRACE_UICONTEXTS)
			Tracing.pop(null);
	}
	
	//--------------------------------------------------------------------------------
	// lookup support for adapters, actions, services
	//--------------------------------------------------------------------------------

	/**
	 * Finds an adapter for the given type
	 * Delegates to the parent context if not found.
	 * @param adapter the adapter type to return
	 * @return the adapter served by this context
	 */
	@SuppressWarnings("unchecked")
	public <T> T findAdapter(Class<T> adapter) {
		Object result = adapters.get(adapter);
		// An adapter that is not an instance of its key type counts as missing, and the lookup
		// continues in the parent.
		if (!adapter.isInstance(result)) {
			result = null;
		}
		if (result != null)
			return (T) result;
		if (parent != null)
			return (T) parent.findAdapter(adapter);
		return null;		
	}
	
	/**
	 * Looks up the context with the given id.
	 * @return the found matching context or <code>null</code>
	 */
	public UIContext findContext(String contextId) {
		// Depth-first, with this context checked before its children; the first match wins.
		// Contexts whose id is null never match.
		if (getContextId() != null && getContextId().equals(contextId))
			return this;
		for (UIContext child : children) {
			UIContext result = child.findContext(contextId);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Looks up a service of the given type from this context or the parent.
	 * @param service the type of service, the implemented interface
	 * @return the looked up service.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findService(Class<T> service) {
		T result = getService(service);
		if (result == null && getParent() != null)
			result = getParent().findService(service);
		return result;
	}
	
	/**
	 * @return the workbench context that defines grouped actions for the UI
	 */
	public String getContextId() {
		return null;
	}

	/**
	 * Gives access to the site context service
	 * @return the service for this site
	 */
	private IContextService getContextService() {
		// An IWorkbenchPartSite adapter must exist in this context or an ancestor, or this throws
		// NullPointerException.
		IWorkbenchPartSite site = findAdapter(IWorkbenchPartSite.class);
		return site.getService(IContextService.class);
	}

	/**
	 * Returns the context input
	 */
	public TInput getInput() {
		return input;
	}
	
	/**
	 * @return the list of all child contexts
	 */
	protected List<UIContext<?>> getNestedContexts() {
		return children;
	}

	/**
	 * @return the parent UI context
	 */
	public UIContext<?> getParent() {
		return parent;
	}
	
	/**
	 * Get the locally installed service
	 * Does not delegate lookup to parent context.
	 * @param serviceType the type of service
	 * @return the found service belongning to this context
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> serviceType) {
		// Looks up only the exact key the service was installed under. For example,
		// RootSelectionService installed under SelectionService.class is found by
		// SelectionService.class.
		return (T) services.get(serviceType);
	}
	
	/**
	 * @return true when there are nested contexts 
	 */
	protected boolean hasChildren() {
		return !children.isEmpty();
	}
	
	/**
	 * Initializes the context, override to initialize your context.
	 * 
	 * @param input the document/model/whatever 
	 */
	public void init(TInput input) {
		setInput(input);
	}
	
	/**
	 * Installs the given service into this context
	 * ensures that the service is immediately inited
	 * @param cls the service class
	 * @param service the service to install
	 */
	protected void installService(Class cls, UIService service) {
		// A second install under the same key replaces the first service in the map.
		services.put(cls, service);
		service.init(this);
	}

	/**
	 * @return true when the context can be used
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * Install an adapter in this context
	 */
	public void putAdapter(Class type, Object adapter) {
		adapters.put(type, adapter);
	}
	
	public void remove(UIContext child) {
		child.setParent(null);
		children.remove(child);
	}
	
	/**
	 * Delegate focus to enabled child, if any
	 */
	public void setFocus() {
		// Focus goes to the innermost enabled context.
		if (enabledChild != null) {
			enabledChild.setFocus();
		}
		else {
			doSetFocus();
		}
	}

	/**
	 * Sets the context input.
	 */
	private void setInput(TInput input) {
		this.input = input;
	}

	/**
	 * Sets the parent context
	 *
	 */
	private void setParent(UIContext parent) {
		this.parent = parent;
	}

	/**
	 * Binds the active site context to this context
	 * when the site is still using it's own site context.
	 */
	private void siteContextActivate() {
		// Activates at most once per activation handle. Contexts without an id never touch the
		// workbench context service.
		if (getContextId() != null && activation == null) {
			activation = getContextService().activateContext(getContextId());
		}
	}

	/**
	 * Removes the active site context from this context.
	 */
	private void siteContextDeactivate() {
		if (activation != null) {
			getContextService().deactivateContext(activation);
			activation = null;
		}
	}
	
	/**
	 * Update services that have changes since the last update call
	 */
	protected void update() {
		for (UIService service : services.values()) {
			service.update();
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("{context= ");
		if (getContextId() != null) {
			buffer.append(getContextId());
		}
		else {
			buffer.append(getClass().getSimpleName());
		}
		buffer.append("}");
		return buffer.toString();
	}
}
