/*
 * Each section wraps its content in an expandable SidebarSectionComposite inside the sidebar
 * composite, and expanding one section collapses the others first. Subclasses fill the client area
 * through createContent. They learn about becoming shown or hidden through visibilityChanged,
 * which fires on expansion changes and, via the sidebar, on flyout changes. Content updates that
 * resize the section go through runWithLayout and revalidate, so the sidebar is laid out again
 * once afterwards.
 */
package com.ibm.rdm.platform.ui.sidebar;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

/**
 * 
 * An expandable section of the sidebar; expanding one section
 * collapses its siblings.
 */
public class SidebarSection extends ControlContext<Object> {
    private SidebarSectionComposite exComp;
    protected Set<ISidebarSectionListener> sidebarCompositeListeners = new HashSet<ISidebarSectionListener>();

    /**
     * Visibility is read before collapsing because isVisible needs the section expanded, and only
     * sections that were visible are told they are now hidden. The parent must be a
     * SidebarContext.
     */
    protected void collapseSiblings() {
	    for (UIContext<?> c: ((SidebarContext) getParent()).getChildren()) {
		    if (!c.equals(this)) {
		        boolean visible = ((SidebarSection) c).isVisible();
			    ((SidebarSection) c).exComp.setExpanded(false);
				if (visible) {
				    ((SidebarSection) c).visibilityChanged(false);
				}
		    }
	    }
    }

	protected void createContent(Composite parent) {
		parent.setLayout(new GridLayout());
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.SidebarSection_Add_Your_Content); 
    }

	/**
	 * exComp is set before createContent runs, so subclass code can already use runWithLayout
	 * while building its content.
	 */
	public final Control createPartControl(Composite parent) {
		exComp = new SidebarSectionComposite(parent, SWT.NONE);
        exComp.addExpansionListener(new IExpansionListener() {
	        public void expansionStateChanged(ExpansionEvent e) {
	            visibilityChanged(e.getState());
	            runWithLayout(new Runnable() {
					public void run() {
						if (exComp != null && !exComp.isDisposed()) {
							revalidate(exComp);
						}
					}});
	        }
	        // Only expanding triggers the collapse; collapsing a section leaves its siblings
	        // alone.
	        public void expansionStateChanging(ExpansionEvent e) {
	            if (!e.getState()) {
	                return;
	            }
	            collapseSiblings();
	        }
        });
		exComp.setText(Messages.SidebarSection_Sidebar_Section); 
		exComp.setExpanded(false);
		
		Composite comp = new Composite(exComp, SWT.WRAP);
		comp.setBackground(ColorConstants.white);
		exComp.setClient(comp);
		setControl(exComp);
		
		createContent(comp);
		return exComp;
	}

	public boolean isExpanded() {
	    if (exComp != null && exComp.isExpanded()) {
	        return true;
	    }
	    return false;
    }
    public boolean isVisible() {
		if (isExpanded() && super.isVisible()) {
			return true;
		}
		return false;
	}
	public boolean isSidebarVisible () {
		SidebarContext sidebar = getSidebarContext();
		if (sidebar == null) {
			return false;
		}
		return sidebar.isVisible();
	}
	private SidebarContext getSidebarContext() {
		UIContext<?> parent = getParent();
		while (parent != null) {
			if (parent instanceof SidebarContext) {
				return (SidebarContext) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void makeVisible() {
		super.makeVisible();
		// If the section is already expanded, only the inherited makeVisible runs and no
		// notification is sent.
		if (!isExpanded()) {
		    exComp.setExpanded(true);
		    collapseSiblings();
		    if (isVisible()) {
		        visibilityChanged(true);
		    }
		    // Lays out the sidebar composite so the accordion shares out height again with the
		    // newly expanded section.
		    exComp.getParent().layout();
		}
	}
	/**
	 * Lays out each deferred ancestor from the control's parent upward, stopping at the first one
	 * that is not deferred; a null or disposed control is ignored.
	 */
	public final void revalidate (Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}
		Composite comp = control.getParent();
		while (comp.isLayoutDeferred()) {
			comp.layout(true);
			comp = comp.getParent();
		}
	}
	/**
	 * Holds off layout of the sidebar composite while the runnable runs, then lifts the hold in a
	 * later UI event, so SWT performs the postponed layouts together. Must run on the UI thread,
	 * since Display.getCurrent is used. If the section has no live composite, the runnable is
	 * skipped entirely.
	 */
	public final void runWithLayout (Runnable runnable) {
		if (exComp == null || exComp.isDisposed()) {
			return;
		}
		final Composite sidebar = exComp.getParent();
		sidebar.setLayoutDeferred(true);
		try {
			runnable.run();
		} finally {
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					if (!sidebar.isDisposed()) {
						sidebar.setLayoutDeferred(false);
					}
				}
			});
		}
	}
    public void setText (String text) {
        exComp.setText(text);
    }

    public String getText () {
        return exComp.getText();
    }

    protected void sidebarVisibilityChanged (boolean isShowing) {
        // Notify the section to check its visibility.
        if (exComp.isExpanded()) {
            visibilityChanged(isVisible());
        }
    }

    // Notification that a section was expanded or collapsed
    // override this to know when this section is made visible or not visible
	protected void visibilityChanged(boolean isVisible) {
		// do nothing by default
	}

    /**
     * Add a listener for when the content of the sidebar is updated.
     */
    public boolean addSidebarContentCompositeListener(ISidebarSectionListener listener) {
        // Returns false for a listener already present; notification order follows the HashSet and
        // is not fixed.
        return sidebarCompositeListeners.add(listener);
    }

    /**
     * Removes a listener from this sidebar.
     */
    public boolean removeSidebarContentCompositeListener(ISidebarSectionListener listener) {
        return sidebarCompositeListeners.remove(listener);
    }

    public void notifySidebarContentCompositeListeners(Object obj) {
        for (ISidebarSectionListener listener : sidebarCompositeListeners) {
            listener.sidebarUpdated(this, obj);
        }
    }
}
