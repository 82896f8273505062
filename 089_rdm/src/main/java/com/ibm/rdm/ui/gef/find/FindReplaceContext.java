/*
 * A ControlContext that places a FindReplaceBar next to a graphical viewer's context.
 * activate(sibling, target) stores both, joins the sibling's parent context, builds the bar inside
 * the parent's control and activates. Disposing the bar, through Escape or its close button, calls
 * deactivate. deactivate detaches the context, clears its control and gives focus back to the
 * viewer.
 */
package com.ibm.rdm.ui.gef.find;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FindReplaceContext extends ControlContext<String> {

	private static final String CONTEXT_FIND_REPLACE = "rdm.context.findReplace"; //$NON-NLS-1$
	private IFindReplaceTarget target;
	private GraphicalViewerContext viewerContext;

	public FindReplaceContext() {
		FindReplaceActionService actionService = new FindReplaceActionService();
		installService(ActionService.class, actionService);
	}

	@Override
	public String getContextId() {
		return CONTEXT_FIND_REPLACE;
	}

	public void activate(GraphicalViewerContext sibling,
			IFindReplaceTarget target) {
		this.target = target;
		this.viewerContext = sibling;
		ControlContext parent = (ControlContext) sibling.getParent();
		parent.add(this);
		// target must already be set here, because the bar's constructor queries it to enable or
		// disable its controls.
		setControl(createPartControl((Composite) parent.getControl()));
		activate();
	}

	public Control createPartControl(Composite parent) {
		FindReplaceBar bar = new FindReplaceBar(parent, target, JFaceResources
				.getResources());
		bar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				deactivate();
			}
		});
		return bar;
	}

	@Override
	public void deactivate() {
		// super.deactivate runs only while the context is enabled, but the context is always
		// detached and focus always returned.
		if (isEnabled()) {
			super.deactivate();
		}
		getParent().remove(this);
		setControl(null);
		Control focusControl = viewerContext.getControl();
		if (focusControl != null && !focusControl.isDisposed()) {
			focusControl.setFocus();
		}
	}
}
