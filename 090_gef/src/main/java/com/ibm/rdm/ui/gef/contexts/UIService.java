package com.ibm.rdm.ui.gef.contexts;

/**
 * A service installed in a UIContext. It is enabled, disabled,
 * updated and disposed along with its context.
 */
public abstract class UIService {
	/** the context the service was assigned to */
	private UIContext context;
	
	/**
	 * Notification that the service is suspended. 
	 */
	protected abstract void disable();
	
	/**
	 * Notification that the service is about to
	 * go away.
	 */
	protected abstract void dispose();

	/**
	 * Notification that the service is enabled by the context
	 */
	protected abstract void enable();
		
	/**
	 * @return the context the service was assigned to
	 */
	public UIContext<?> getContext() {
		// Null until init is called.
		return context;
	}
	
	/**
	 * Notification that the service is being installed in a context.
	 * @param context the new context the service is going to serve
	 */
	public void init(UIContext<?> context) {
		// installService calls this right after putting the service into the context's map.
		this.context = context;
	}
	
	/**
	 * Called by the context where the service is installed in to update the
	 * service.
	 */
	protected abstract void update();

	/**
	 * Some informative toString to help debugging.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("{");
		buffer.append(getClass().getSimpleName());
		buffer.append(" for ");
		buffer.append(getContext());
		buffer.append("}");
		return buffer.toString();
	}
}
