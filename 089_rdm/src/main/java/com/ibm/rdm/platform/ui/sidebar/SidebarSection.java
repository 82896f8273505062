/*
 * Base for one collapsible section of a SidebarContext. createPartControl wraps a client composite
 * in a SidebarSectionComposite, starts it collapsed and fills it through the createContent hook.
 * Expanding a section, by mouse or by makeVisible, collapses its siblings. Subclasses learn of
 * visibility through visibilityChanged, which fires on expansion, on collapses caused by siblings,
 * and on sidebar show or hide. The section also keeps a set of ISidebarSectionListener objects
 * that can be notified with any state object.
 */
package com.ibm.rdm.platform.ui.sidebar;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

/**
 * Clients should subclass SidebarSection and provide their own view as appropriate. 
 * 
 */
public class SidebarSection extends ControlContext<Object> {
	
	private SidebarSectionComposite exComp;
	
	protected Set<ISidebarSectionListener> sidebarCompositeListeners = new HashSet<ISidebarSectionListener>();

	/**
	 * The composite's setExpanded fires no expansion events, so each sibling that was visible is
	 * told here directly. Visibility is read before collapsing because isVisible depends on
	 * expansion. Assumes the parent is a SidebarContext whose children are all SidebarSections.
	 */
	protected void collapseSiblings(){
		for(UIContext child : ((SidebarContext)getParent()).getChildren()){
			if(!child.equals(this)){
				boolean wasVisible = ((SidebarSection)child).isVisible();
				((SidebarSection)child).exComp.setExpanded(false);
				if(wasVisible)
					((SidebarSection)child).visibilityChanged(false);
			}
		}		
	}
	
	/** (non-API) For clients to override **/
	protected void createContent(Composite parent){
		parent.setLayout(new GridLayout());
		Label l = new Label(parent, SWT.NONE);
		l.setText(Messages.SidebarSection_Add_Your_Content);
	}

	public final Control createPartControl(Composite parent) {
		exComp = new SidebarSectionComposite(parent, SWT.NONE);
		exComp.addExpansionListener(new IExpansionListener(){

			public void expansionStateChanged(ExpansionEvent e) {
				// Runs the relayout with the sidebar's layout deferred, so repeated layout
				// requests during expansion are batched; revalidate then forces the pending
				// layouts.
				visibilityChanged(e.getState());
				runWithLayout(new Runnable(){
					public void run() {
						if(exComp != null && !exComp.isDisposed())
							revalidate(exComp);
					}
				});
				
			}

			public void expansionStateChanging(ExpansionEvent e) {
				// Collapsing needs no sibling work; expanding first closes the other sections.
				if(!e.getState())
					return;
				
				collapseSiblings();
			}
			
		});
		exComp.setText(Messages.SidebarSection_Sidebar_Section);
		// Starts collapsed; SidebarContext expands the first section afterwards.
		exComp.setExpanded(false);
		Composite comp = new Composite(exComp, SWT.WRAP);
		exComp.setClient(comp);
		setControl(exComp);
		
		createContent(comp);
		
		return exComp;
	}
	
	public boolean isExpanded(){
		if(exComp != null && exComp.isExpanded())
			return true;
		
		return false;
	}
	
	public boolean isVisible(){
		if(isExpanded() && super.isVisible())
			return true;
		
		return false;
	}
	
	public boolean isSidebarVisible(){
		SidebarContext sb = getSidebarContext();
		if(sb == null)
			return false;
		
		return sb.isVisible();
	}
	
	private SidebarContext getSidebarContext(){
		UIContext parent = getParent();
		
		while(parent != null){
			if(parent instanceof SidebarContext)
				return (SidebarContext)parent;
			
			parent = parent.getParent();
		}
		
		return null;
	}
	
	public void makeVisible(){
		super.makeVisible();
		
		// Skipped when already expanded, so repeated calls do not notify again. The parent layout
		// runs so SidebarLayout redistributes heights among the sections.
		if(!isExpanded()){
			exComp.setExpanded(true);
			//if we need to, collapse siblings
			collapseSiblings();
			
			if(isVisible())
				visibilityChanged(true);
			
			exComp.getParent().layout();
		}
	}

	
	public final void revalidate(Control control){
		if(control == null || control.isDisposed())
			return;
		
		Composite composite = control.getParent();
		// isLayoutDeferred also reports true for deferred ancestors, so this walks upward laying
		// out each composite until none is deferred.
		while(composite.isLayoutDeferred()){
			composite.layout(true);
			composite = composite.getParent();
		}
	}
	
	public final void runWithLayout(Runnable runnable){
		if(exComp != null && !exComp.isDisposed()){
			final Composite sidebar = exComp.getParent();
			sidebar.setLayoutDeferred(true);
			try{
				runnable.run();
			}finally{
				// Deferral is lifted asynchronously, after the current event finishes, and only if
				// the sidebar still exists.
				Display.getCurrent().asyncExec(new Runnable(){
					public void run() {
						if(!sidebar.isDisposed())
							sidebar.setLayoutDeferred(false);						
					}					
				});
			}
		}
	}
	
	public void setText(String text){
		exComp.setText(text);
	}

	/*
	 *  Called when the sidebar is shown or hidden.
	 */
	protected void sidebarVisibilityChanged(boolean newState) {
		// Only an expanded section reports, and it reports isVisible(), which requires expansion
		// as well as the superclass check.
		if(exComp.isExpanded()){
			visibilityChanged(isVisible());
		}
	}
	
	protected void visibilityChanged(boolean newState) {}
	
	/**
	 * Register an SidebarContentCompositeListener. 
	 * @param la Listener to register
	 * @return if the set of listeners did not already contain the specified element.
	 */
	public boolean addSidebarContentCompositeListener(ISidebarSectionListener la){
		return sidebarCompositeListeners.add(la);
	}
	
	/**
	 * Remove an SidebarContentCompositeListener. 
	 * @param la The ISidebarContentCompositeListener to remove. 
	 * @return if the set of listeners contained the specified element.
	 */
	public boolean removeSidebarContentCompositeListener(ISidebarSectionListener la){
		return sidebarCompositeListeners.remove(la);
	}
	
	/**
	 * Notify registered ISidebarContentCompositeListeners of changes.
	 * @param stateObject An object which describes the updated state.
	 */
	public void notifySidebarContentCompositeListeners(Object stateObject){
		// Backed by a HashSet, so listeners are notified in no fixed order, and a listener added
		// twice is called once.
		Iterator<ISidebarSectionListener> listenerItr = sidebarCompositeListeners.iterator();
		while(listenerItr.hasNext()) {
			ISidebarSectionListener listener = listenerItr.next();
			listener.sidebarUpdated(this, stateObject);
		}
	}

}
