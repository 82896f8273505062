/*
 * Labels stream elements with the stream image and name, with the owner's name added when the
 * owner item has been fetched and is a contributor or process area. When an element is added, the
 * provider registers one team-area change listener per repository, recorded in hookedRepos. A
 * team-area rename then refreshes only the streams owned by that team area. dispose unregisters
 * the listener from each recorded repository before the superclass cleanup.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.ui.wrapper.TeamPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for streams (team places), showing the owner when known.
 */
public class TeamPlaceLabelProvider extends SharedItemLabelProvider {

	private Image streamImage;
	/**
	 * Holds the repositories that already have teamAreasChangeListener, so each repository is
	 * hooked at most once and can be unhooked in dispose.
	 */
	private Set hookedRepos = new HashSet();
	
	public TeamPlaceLabelProvider() {
		streamImage = getImage(ImagePool.STREAM);
	}
	
	/**
	 * Matches by item id, so a renamed team area still matches the streams whose owner handle
	 * points to it.
	 */
	private Set getStreamsWithOwner(ITeamArea teamArea){
		Set result = new HashSet();
		Iterator i = getKnownElements().toCollection().iterator();
		while (i.hasNext()){
			TeamPlaceWrapper wrapper = (TeamPlaceWrapper) i.next();
			if (teamArea.sameItemId(wrapper.getWorkspace().getOwner()))
				result.add(wrapper);
		}
		return result;
	}
	
    public void doUpdateLabel(ViewerLabel label, Object element) {
        TeamPlaceWrapper wrapper = (TeamPlaceWrapper) element;

        label.setImage(streamImage);
        String text = getElementText(wrapper);
        String owner = getOwnerName(wrapper);
        if (owner != null) {
        	// TextProcessor is given ")(" as delimiters, so the parentheses around the owner keep
        	// their place in bidirectional text.
        	text = TextProcessor.process(NLS.bind(Messages.TeamPlaceLabelProvider_0, text, owner), ")("); //$NON-NLS-1$
        }
        label.setText(text);
    }

    private String getOwnerName(TeamPlaceWrapper wrapper) {
    	// Any result other than a contributor or process area, including null, returns null, and
    	// the label then shows only the stream name.
    	IItem item = getItemFuture(wrapper.getWorkspace().getOwner(), "owner", wrapper); //$NON-NLS-1$
    	if (item instanceof IContributor) {
			IContributor contributor = (IContributor) item;
			return contributor.getName();
    	} else if (item instanceof IProcessArea) {
    		IProcessArea teamArea = (IProcessArea) item;
    		return teamArea.getName();
    	}
    	return null;
	}

	public static String getElementText(TeamPlaceWrapper obj) {
		return obj.getWorkspace().getName();
	}
	
	/**
	 * Get a displayable image for a wrapped object
	 * 
	 * @param obj a live element form the UI
	 * @return the corresponding image descriptor
	 */
	public static ImageDescriptor getElementImage(TeamPlaceWrapper obj) {
		return ImagePool.STREAM;
	}

	private ISharedItemChangeListener teamAreasChangeListener = new ISharedItemChangeListener() {
		public void itemsChanged(List events) {
			Iterator i = events.iterator();
			while (i.hasNext()){
				final ISharedItemChangeEvent event = (ISharedItemChangeEvent) i.next();
				final ITeamArea oldTeam = (ITeamArea) event.getBeforeState();
				final ITeamArea newTeam = (ITeamArea) event.getAfterState();
				// Only a rename counts: both states must exist and the names must differ.
				// Creations, deletions and other edits fire nothing.
				if (oldTeam != null && newTeam != null && !oldTeam.getName().equals(newTeam.getName())){
					// a renamed team area changes the owner text of the streams it owns
					SWTUtil.greedyExec(getDisplay(), new Runnable() { public void run() {
						// Runs through greedyExec on this provider's display and refreshes only
						// the streams owned by the renamed team area.
						fireChangeEvent(getStreamsWithOwner(newTeam));
					}});
				}
			}
		}
	};

    public IItemType[] getAdditionalItemTypes() {
    	// Adds team areas to the item types the provider works with, alongside the streams
    	// themselves.
    	return new IItemType[] { ITeamArea.ITEM_TYPE };
    }

    @Override
    protected IItem getSharedItemFor(Object element) {
    	TeamPlaceWrapper obj = (TeamPlaceWrapper)element;
    	return obj.getWorkspace();
    }

    @Override
    protected void elementAdded(Object obj) {
    	super.elementAdded(obj);
    	// The repository comes from the stream item, so streams from several repositories each
    	// hook their own repository once.
    	ITeamRepository repo = ClientRepositoryUtil.getRepository(getSharedItemFor(obj));
    	if (!hookedRepos.contains(repo)){
    		repo.itemManager().addItemChangeListener(ITeamArea.ITEM_TYPE, teamAreasChangeListener);
    		hookedRepos.add(repo);
    	}
    }


    @Override
    public void dispose() {
    	// The iterator's remove empties hookedRepos while unhooking, without a
    	// ConcurrentModificationException.
    	Iterator i = hookedRepos.iterator();
    	while (i.hasNext()){
    		ITeamRepository repo = (ITeamRepository) i.next();
    		repo.itemManager().removeItemChangeListener(ITeamArea.ITEM_TYPE, teamAreasChangeListener);
    		i.remove();
    	}
        super.dispose();
    }
}
