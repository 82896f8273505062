package com.ibm.rdm.ui.gef.contexts;

import org.eclipse.jface.viewers.ISelectionProvider;

/**
 * SelectionProvider service for UI contexts
 */
public class SelectionService extends UIService /* not ISelectionProvider impl */ {

	/** the effective selection provider */
	ISelectionProvider selectionProvider;
	
	public SelectionService() {
		super();
	}
	
	public SelectionService(ISelectionProvider selectionProvider) {
		super();
		setSelectionProvider(selectionProvider);
	}

	/**
	 * Override from UIService
	 */
	@Override
	protected void disable() {
	}

	/**
	 * Override from UIService
	 */
	@Override
	protected void dispose() {
	}

	/**
	 * Override from UIService
	 * Override the selection provider.
	 */
	@Override
	protected void enable() {
		// Enabling pushes this context's provider up to the nearest SelectionService in an
		// ancestor context.
		override(selectionProvider);
	}

	/**
	 * Notify parent selection service that this service is 
	 * connecting over it's context's selection
	 * 
	 * @param override the selection provider
	 */
	void override(ISelectionProvider override) {			
		// This context must have a parent. findService searches the parent and its ancestors, and
		// the call recurses until RootSelectionService applies it. If no ancestor has a
		// SelectionService, this throws NullPointerException.
		assert getContext().getParent() != null;
		SelectionService service = getContext().getParent().findService(SelectionService.class);
		service.override(override);
	}

	/**
	 * Sets the effective selection provider.
	 * 
	 * @param provider
	 */
	public void setSelectionProvider(ISelectionProvider provider) {
		// The provider is only stored here; it takes effect when the service is enabled.
		selectionProvider = provider;
	}
	
	// override from UIService
	@Override
	protected void update() {
		// Updates are forwarded up the same way, ending in RootSelectionService.update.
		assert getContext().getParent() != null;
		SelectionService service = getContext().getParent().findService(SelectionService.class);
		service.update();
	}

}
