/*
 * Keeps a stack of Page children shown through a PageBookFigure, with the first child as the base
 * page and the last on top. pushPage and popPage keep the figure's stack and the child list in
 * step, and the left arrow or the figure's back action pops. Activation routes mouse wheel events
 * to the top page, and deactivation drops every page but the first.
 */
package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.PageBookFigure;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PageBook extends RootNode {
	
	/**
	 * Platform flags are computed once from SWT.getPlatform() when the class loads.
	 */
	static final boolean IS_CARBON, IS_MOTIF;

	static {
		String platform = SWT.getPlatform();
		IS_CARBON = "carbon".equals(platform); //$NON-NLS-1$
		IS_MOTIF = "motif".equals(platform); //$NON-NLS-1$
	}

	private Listener wheelListener;

	public PageBook(IAdaptable context) {
		super(context, null);
		
		putAdapter(PageBook.class, this);
	}

	protected IFigure createPresentation() {
		return new PageBookFigure();
	}

	protected void doActivate() {
		super.doActivate();
		final Composite canvas = getAdapter(Composite.class);
		wheelListener = new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				topPage().handleMouseWheel(event);
			}
		};
		
		canvas.addListener(SWT.MouseVerticalWheel, wheelListener);

		// At least one page must be added before activation, or get(0) throws. Focusing lets that
		// page's selection manager pick its first selectable node when nothing visible is
		// selected.
		Page page = (Page) getChildren().get(0);
		SelectionManager selectionMgr = page.getAdapter(SelectionManager.class);
		selectionMgr.setFocus();
	}
	
	protected void doDeactivate() {
		// Pops down to the base page; Node.remove deactivates each removed page and detaches its
		// figure.
		while (getChildren().size() > 1)
			remove(topPage());
		
		getPresentation().setActivePage(0);
		if (wheelListener != null) {
			Composite canvas = getAdapter(Composite.class);
			canvas.removeListener(SWT.MouseVerticalWheel, wheelListener);
			wheelListener = null;
		}
		super.doDeactivate();
	}
	
	protected void doSelect() {}

	protected IFigure getContentPane() {
		return getPresentation().getBody();
	}
	
	public String getHelpContextId() {
		return null;
	}

	public PageBookFigure getPresentation() {
		return (PageBookFigure) super.getPresentation();
	}

	/**
	 * Goes back a page on the left arrow key.
	 */
	protected void handleKeyEvent(KeyEvent event) {
		// Handle LEFT to go back
		if (event.keycode == SWT.ARROW_LEFT && getChildren().size() > 1)
			popPage();
	}
	
	/**
	 * Replaces Node's hook, so the book figure gets no mouse or key listeners of its own; only the
	 * back action is wired here.
	 */
	protected void hookPresentation(IFigure presentation) {
		// Back actions
		((PageBookFigure) presentation).addBackListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				popPage();
			}
		});
	}

	public void popPage() {
		getPresentation().popPage();
		remove(topPage());

		SelectionManager selectionMgr = topPage().getAdapter(SelectionManager.class);
		Node selected = selectionMgr.getSelection();
		// Cycling activation reruns doActivate, and so update(), on the node selected in the newly
		// exposed page. The active check keeps setActive's assertion from failing on an inactive
		// node.
		if(selected != null && selected.active) {
			selected.setActive(false);
			selected.setActive(true);
		}
		
		selectionMgr.setFocus();
	}

	public void popToVisiblePage() {
		// Never pops the base page, and stops at the first top page that is visible and has a
		// child whose calculated visibility is true.
		while (children.size() > 1) {
			Page page = topPage();
			if (page.isVisible() && page.hasVisibleEntry())
				break;
			
			popPage();
		}
	}

	public void pushPage(Page page) {
		add(page);
		getPresentation().pushPage();
		SelectionManager selectionMgr = page.getAdapter(SelectionManager.class);
		selectionMgr.setFocus();
	}

	/**
	 * Returns the pushed page.
	 */
	Page topPage() {
		return (Page) children.get(children.size() - 1);
	}
}
