/*
 * Merges several selection providers into one: whichever registered provider last fired a
 * selection change, or was activated, becomes current, and its selection is re-broadcast to this
 * object's listeners with this object as the event source. getSelection follows the current
 * provider and is empty when there is none; setting the selection is not supported.
 */
package com.ibm.rdm.ui.gef.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.services.IDisposable;

public class MultiViewerSelectionProvider implements ISelectionProvider, IDisposable {

	private ISelectionProvider currentSelectionProvider;

	private List<ISelectionProvider> selectionProviders = new ArrayList<ISelectionProvider>(3);
	private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>(1);

	/**
	 * One listener instance is shared by all registered providers, so dispose detaches each of
	 * them by removing this same object.
	 */
	private ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			currentSelectionProvider = event.getSelectionProvider();
			notifyListeners();
		}
	};

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void addSelectionProvider(ISelectionProvider selectionProvider) {
		selectionProvider.addSelectionChangedListener(selectionListener);
		selectionProviders.add(selectionProvider);
	}

	public void removeSelectionProvider(ISelectionProvider selectionProvider) {
		selectionProvider.removeSelectionChangedListener(selectionListener);
		selectionProviders.remove(selectionProvider);
		// Cleared so getSelection returns an empty selection rather than the removed provider's;
		// listeners are not notified of this change.
		if (currentSelectionProvider == selectionProvider) {
			currentSelectionProvider = null;
		}
	}

	public void dispose() {
		for (ISelectionProvider provider : selectionProviders) {
			provider.removeSelectionChangedListener(selectionListener);
		}
		currentSelectionProvider = null;
		selectionProviders.clear();
		listeners.clear();
	}

	public ISelection getSelection() {
		if (currentSelectionProvider == null) {
			return StructuredSelection.EMPTY;
		}
		return currentSelectionProvider.getSelection();
	}

	/**
	 * Makes the given provider the current one, as if it had fired a selection change, and tells
	 * the listeners about its selection.
	 */
	public void activateSelectionProvider(ISelectionProvider selectionProvider) {
		// The provider need not be registered, and no listener is added to it.
		currentSelectionProvider = selectionProvider;
		notifyListeners();
	}

	public ISelectionProvider getActiveSelectionProvider() {
		return currentSelectionProvider;
	}

	private void notifyListeners() {
		// One event, holding the current selection, is shared by all listeners.
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener listener : listeners) {
			listener.selectionChanged(event);
		}
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	public void setSelection(ISelection selection) {
		// Selection is driven only by the underlying providers.
		throw new UnsupportedOperationException();
	}
}
