/*
 * Implements a collapsible section made of a banner above a content area. Subclasses create both
 * through factory methods that the constructor calls. Expanding or collapsing notifies listeners
 * before and after the change, updates the banner, shows or hides the content and lays out the
 * parent again. The inner layout sizes the section as the banner height plus the content height,
 * the latter only when expanded, and gives the content the height left below the banner. Review
 * change notifications are forwarded to banner and content on the UI thread.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ILayoutExtension;
import org.eclipse.ui.forms.widgets.SizeCache;

/**
 * Abstract class for a section (composite) and the associated
 * banner
 * This has a title in a banner at the top which can also contain some text   
 */
public abstract class ReviewSection extends Composite {

        
        private ReviewSectionBanner banner;
	private ReviewComposite content;
	private boolean expanded = true;
    private ListenerList expandListeners;
	private boolean isEditable;
    private boolean expandable;
	private ResourceManager manager;
	private ClientSideReview review;


	public ReviewSection(Composite parent, ClientSideReview review,
			boolean isEditable, ResourceManager manager, boolean expandable) {
		super(parent, SWT.NONE);
		this.review = review;
		this.manager = manager;
        this.expandable      = expandable;
		this.isEditable      = isEditable;
        expandListeners = new ListenerList();
		setLayout(new ReviewSectionLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
        // createBanner and createContent run inside this constructor, before any subclass
        // constructor body, so overrides cannot rely on subclass fields being assigned yet.
        banner = createBanner();
        banner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        content = createContent();
		
		// The content's toolkit is disposed together with the section.
		addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				if ( content != null ) 
					content.getToolkit().dispose();
			}});
	}

    
    public void addExapndListener(IExpansionListener listener) {
        expandListeners.add(listener);
    }

	protected abstract ReviewSectionBanner createBanner();

	protected abstract ReviewComposite createContent();
    
	protected ResourceManager getResourceManager() { return manager; }
    
	protected ClientSideReview getReview() { return review; }
    
	protected boolean isEditable() { return isEditable; }

	public ReviewEditor getEditor() {
		// The parent composite must be a ReviewSections; any other parent makes this cast throw
		// ClassCastException.
		return ((ReviewSections) getParent()).getEditor();
	}
    
    
	public boolean isExpanded() {
		return expanded;
	}

    
	/**
	 * Both phases share one event that carries the new state. isBefore chooses between
	 * expansionStateChanging and expansionStateChanged.
	 */
	private void notifyExpanding(boolean expanded, boolean isBefore ) {
        Object [] listeners = expandListeners.getListeners();
        ExpansionEvent event = new ExpansionEvent(this,expanded);
        for ( int i = 0 ; i < listeners.length ; i++) {
            IExpansionListener listener = (IExpansionListener)listeners[i];
            if ( isBefore )
                listener.expansionStateChanging(event);
            else
                listener.expansionStateChanged(event);
        }
   }
   
   
	protected void setExpanded(boolean expanded) {
        // Listeners receive the changing call while the old state is still in place, and the
        // changed call after the relayout.
        notifyExpanding(expanded,true);
		this.expanded = expanded;
        banner.setExpanded(expanded);
		content.setVisible(expanded);
		// The parent is laid out again because the section's height depends on whether the content
		// is visible.
		getParent().layout(true);
        notifyExpanding(expanded,false);
	}
    
	protected void toggleSelected() {
		setExpanded(!expanded);
	}
    
	/**
	 * Places the banner at the top and, when expanded, the content below it.
	 */
	private class ReviewSectionLayout extends Layout implements ILayoutExtension {
        
		private SizeCache bannerCache = new SizeCache();
		private SizeCache clientCache = new SizeCache();


		/* (non-Javadoc)
		 * @see org.eclipse.ui.forms.widgets.ILayoutExtension#computeMaximumWidth(org.eclipse.swt.widgets.Composite, boolean)
		 */
		public int computeMaximumWidth(Composite parent, boolean changed) {
			// A hint of -1 asks for the preferred width.
			return computeSize(parent, -1, -1, changed).x;

		}

		/* (non-Javadoc)
		 * @see org.eclipse.ui.forms.widgets.ILayoutExtension#computeMinimumWidth(org.eclipse.swt.widgets.Composite, boolean)
		 */
		public int computeMinimumWidth(Composite parent, boolean changed) {
			// A width hint of 0 gives the narrowest width the banner reports.
			return computeSize(parent, 0, -1, changed).x;

		}


		protected Point computeSize(Composite parent, int wHint, int hHint,
				boolean changed) {
			initCache(changed);
			// The width comes from the banner alone, and the content adds only height. For
			// example, a 30-pixel banner over 200-pixel content gives 230 when expanded and 30
			// when collapsed.
			Point result = bannerCache.computeSize(wHint, -1);
			if ( expanded ) {
			Point clientSize = clientCache.computeSize(wHint, -1);
			result.y += clientSize.y;
			}
			return result;
		}


		private void initCache(boolean shouldFlush) {
			// The controls are rebound on every call, and the cached sizes are flushed only when
			// changed is true.
			clientCache.setControl(content);
			bannerCache.setControl(banner);

			if (shouldFlush) {
				bannerCache.flush();
				clientCache.flush();
			}
		}

		protected void layout(Composite parent, boolean changed) {
			initCache(changed);
			Rectangle clientArea = ReviewSection.this.getClientArea();
			Point titleSize = banner.computeSize(clientArea.width, -1);
			banner.setBounds(clientArea.x, clientArea.y, titleSize.x,
					titleSize.y);
            // The content gets the full width and the height left below the banner. In a 400x300
            // client area with a 30-pixel banner, it is placed at y+30 with a height of 270. When
            // collapsed, its bounds are left unchanged because setExpanded has already hidden it.
            if ( expanded )
                clientCache.setBounds(clientArea.x, clientArea.y+titleSize.y, clientArea.width, clientArea.height-titleSize.y);

		}
	}
    
	public void notifyReviewChanged(final Object feature) {
	    Display d = PlatformUI.getWorkbench().getDisplay();
	    d.asyncExec(new Runnable() {
		public void run() {
		    // This runs later on the UI thread, by which time the section may have been disposed.
		    // The banner check then skips both notifications.
		    if ( banner != null && ! banner.isDisposed() ) {
			banner.notifyReviewChanged(feature);
			content.notifyReviewChanged(feature);
		    }
		}
	    });
	}


    protected boolean isExpandable() {
        return expandable;
    }


    abstract public SectionID getSectionID();
}
