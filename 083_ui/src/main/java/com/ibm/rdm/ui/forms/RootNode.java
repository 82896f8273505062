/*
 * Top of a node tree. It owns the tree's SelectionManager, answers ResourceManager with JFace's
 * shared resources, and otherwise asks the IAdaptable context before Node's own adapter map. While
 * active, it forces keyboard focus onto the context's Composite on each mouse press.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class RootNode extends Node {

	protected IAdaptable adaptable;

	LightweightSystem lws;
	
	private SelectionManager selection = new SelectionManager(this);

	private Listener focusListener;

	@Override
	protected <T> T getAdapter(Class<T> adapterType) {
		if (adapterType == SelectionManager.class)
			return (T) selection;

		if (adapterType == ResourceManager.class)
			return (T) JFaceResources.getResources();

		// Context adapters win over entries added with putAdapter on this node, since
		// Node.getAdapter is reached only when the context is absent or returns null.
		if (adaptable != null) {
			T result = adaptable.getAdapter(adapterType);
			if (result != null)
				return result;
		}

		return super.getAdapter(adapterType);
	}

	public RootNode(IAdaptable adaptable, String name) {
		super(name);

		this.adaptable = adaptable;
	}

	@Override
	protected IFigure createPresentation() {
		Figure result = new Figure();
		// A vertical ToolbarLayout; stretching the minor axis makes each child as wide as the
		// root.
		ToolbarLayout layout = new ToolbarLayout(false);
		layout.setStretchMinorAxis(true);
		result.setLayoutManager(layout);
		return result;
	}

	protected void doActivate() {
		super.doActivate();

		// Give the canvas keyboard focus when it is clicked
		final Composite canvas = getAdapter(Composite.class);
		// Requires a Composite adapter from the context; the listener is removed on deactivation.
		focusListener = new Listener() {
			public void handleEvent(Event event) {
				canvas.forceFocus();
			}
		};
		canvas.addListener(SWT.MouseDown, focusListener);
	}

	protected void doDeactivate() {
		// The null check lets deactivation run even when activation never installed the listener.
		if (focusListener != null) {
			Composite canvas = getAdapter(Composite.class);
			canvas.removeListener(SWT.MouseDown, focusListener);
			focusListener = null;
		}
		super.doDeactivate();
	}
}
