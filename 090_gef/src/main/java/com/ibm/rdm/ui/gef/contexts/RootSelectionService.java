package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.internal.Debug;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Internal shared implementation of SelectionProvider for all contexts
 */
public class RootSelectionService extends SelectionService implements ISelectionProvider {

	/**
	 * Duplicates are allowed. A listener added twice is notified twice, and one remove call takes
	 * out only one occurrence.
	 */
	private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>(1);
	/**
	 * One shared forwarding listener, so it can be detached from the previous provider when the
	 * provider is swapped.
	 */
	private ISelectionChangedListener selectionListener = new ISelectionChangedListener(){
		public void selectionChanged(SelectionChangedEvent event) {
			notifyListeners();
		}
	};
	
	public RootSelectionService() {
		super();
	}
	
	/**
	 * Adds the given listener for changes to the selection of this provider.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return a selection provided by the effective selection provider.
	 * Returns StructuredSelection.EMPTY in  case there is no selection service provider yet.
	 */
	public ISelection getSelection() {
		if (selectionProvider == null)
			return StructuredSelection.EMPTY;
		return selectionProvider.getSelection();
	}
	
	/**
	 * Notify my listeners that my selection changed.
	 */
	void notifyListeners() {
		// The event source is this service rather than the underlying provider, so listeners
		// always see the root as the provider.
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener listener : listeners) {
			listener.selectionChanged(event);
		}
	}

	// override from SelectionService
	@Override
	void override(ISelectionProvider override) {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.message("overriding selection provider with " + override);
		// This is the end of the override chain: child contexts' SelectionServices pass the
		// provider up until it lands here.
		setSelectionProvider(override);
	}
	
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The root selection provider cannot set the selection.
	 */
	public void setSelection(ISelection selection) {
		// Always throws; selection can only be changed through the effective provider.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the effective selection provider.
	 * Observes changes to the given selection provider.
	 */
	public void setSelectionProvider(ISelectionProvider provider) {
		// The old provider is detached first so it stops triggering notifications after the swap.
		if (selectionProvider != null)
			selectionProvider.removeSelectionChangedListener(selectionListener);
		selectionProvider = provider;
		if (selectionProvider != null)
			selectionProvider.addSelectionChangedListener(selectionListener);
	}
	
	
	// override from SelectionService
	@Override
	protected void update() {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.message("RootSelectionService update()");
		notifyListeners();
	}
	
}
