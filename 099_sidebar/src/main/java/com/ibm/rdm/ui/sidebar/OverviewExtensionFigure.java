/*
 * Base figure for sidebar overview contributions: it lays its children out horizontally on a white
 * background and registers with the shared resource-change notifier when constructed. Subclasses
 * override the two repositoryChanged callbacks, which do nothing here, and callers must call
 * dispose to unregister.
 */
package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;

public abstract class OverviewExtensionFigure extends Figure implements ResourceChangeListener {

	protected IFigure parent;
	private Composite parentComposite;
	private IEditorPart editor;
	protected Font font;

	public OverviewExtensionFigure(Composite parent, IFigure parentFigure, 
			IEditorPart editor, Font font) {
		this.font = font;
		this.parentComposite = parent;
		this.parent = parentFigure;
		this.editor = editor;
		// Registration happens before createCanvas, and an overriding createCanvas runs before any
		// subclass field initializers.
		ResourceChangeNotifier.getInstance().addListener(this);
		createCanvas();
	}
	
	protected void createCanvas() {
		setBackgroundColor(ColorConstants.white);
		PatchedToolbarLayout patchLayout = new PatchedToolbarLayout();  // use patchedToolbarLayout
		// Children sit in one row, 10 pixels apart.
		patchLayout.setVertical(false);
		patchLayout.setSpacing(10);
		setLayoutManager(patchLayout);		
	}
	
	public void dispose()
	{
		// Pairs with the addListener call in the constructor.
		ResourceChangeNotifier.getInstance().removeListener(this);
	}
	
	protected IEditorPart getEditor() {
		return editor;
	}

	protected Composite getParentComposite() {
		return parentComposite;
	}

	@Override
	public boolean canProcessQueuedEvents() {
		// Declines queued event processing unless a subclass overrides it.
		return false;
	}

	@Override
	public void repositoryChanged(QueuedBatchResourceEvent event) {
	}

	@Override
	public void repositoryChanged(ResourceEvent event) {		
	}

}
