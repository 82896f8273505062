/*
 * Computes requirement, link or comment counts for the editor behind an AbstractLinksHelper and
 * reports them through a callback, and relays highlight-change events to registered listeners.
 * Requirement counts come from links the helper already holds, while link and comment counts are
 * fetched for the selected fragment from LinkingFacade and CommentingFacade. Whenever the helper,
 * fragment, goto adapter or resource URI is missing, the reported count is 0.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.commenting.base.facade.CommentingFacade;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.requirements.IRequirementHelper;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountReceivedCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class HighlightCountProvider implements IHighlightCountProvider {

	private AbstractLinksHelper linksHelper;
	/**
	 * Adapted from the editor part in the constructor; while it is null, COMMENT requests report
	 * 0.
	 */
	private IGotoFragment gotoFragment;
    /**
     * Kept in a HashSet, so a listener added twice is held once and notification order is
     * unspecified.
     */
    private Set<IPropertyChangeListener> listeners = new HashSet<IPropertyChangeListener>();
	
	public HighlightCountProvider(AbstractLinksHelper linksHelper) {
		this.linksHelper = linksHelper;
		
		// Requires the viewer's edit domain to be a DefaultEditDomain, so that its editor part can
		// be adapted to IGotoFragment.
		this.gotoFragment =
			((DefaultEditDomain)linksHelper.getPart().getViewer().getEditDomain()).getEditorPart().getAdapter(IGotoFragment.class);

	}
	
	/**
	 * True exactly when the relation equals REQ_ARTIFACT; a null relation gives false.
	 */
	public static boolean isRequirementLink(ILink link) {
		if (IRequirementHelper.REQ_ARTIFACT.equals(link.getRelation())) {
			return true;
		}
		return false;
	}
	
	public void getHighlightCount(Highlight highlight, IHighlightCountReceivedCallback callback)
    {
		// Starts at 0, which is reported for unmatched cases and missing inputs. Example: with
		// three links, two of them carrying REQ_ARTIFACT, REQUIREMENT reports 2.
		int count = 0;
		if(linksHelper != null) {
			switch(highlight) {
			case REQUIREMENT:
				for(ILink link : linksHelper.getLinks()) {			
					if (isRequirementLink(link)) {
						++count;
					}
				}
				break;
			case LINK:
				IFragment fragment = linksHelper.getSelectedFragment();				 
				if (fragment != null) {
					count = LinkingFacade.getInstance().getLinkCount(
						linksHelper.getPart().getViewer().getControl().getShell(), fragment.getLocationId());
				 } 
				break;
			// Tried only when a goto adapter exists and the selected fragment has a resource URI;
			// any exception from converting that URI to a URL or from the facade is printed, and
			// the count stays 0.
			case COMMENT:
				if (gotoFragment != null) {
					fragment = linksHelper.getSelectedFragment();
					if (fragment != null) {
						if (fragment.getResourceURI() != null) {
							 try {
								 count = CommentingFacade.getInstance().getCommentCount(linksHelper.getPart().getViewer().getControl().getShell(), 
									fragment.getResourceURI().toURL(), fragment.getLocationId());
							 } catch (Exception e) {
								 e.printStackTrace();
							 }
						}
					}
				}
				break;				
			}
		}	
		
		// Invoked once per call on every normal return, including when nothing was counted.
		callback.highlightCountIs(count);
    }
	
	public void addPropertyChangeListener(IPropertyChangeListener l)
    {
        listeners.add(l);        
    }

    public void removePropertyChangeListener(IPropertyChangeListener l)
    {
        listeners.remove(l);
    }
	
    /**
     * Each registered listener receives a "highlight" event whose old value is null and whose new
     * value is the Highlight kind, in set iteration order.
     */
    public void fireHighlightCountChanged(Highlight highlight)
    {
    	PropertyChangeEvent e = new PropertyChangeEvent(this, "highlight", null, highlight); //$NON-NLS-1$
        Iterator<IPropertyChangeListener> iter = listeners.iterator();
        while (iter.hasNext())
        {
            IPropertyChangeListener l = iter.next();
            l.propertyChange(e);
        }
    }	
}
