/*
 * Builds the text and icon for each CollaborationEntry row from the TeamPlaceWorkingCopy it was
 * given. The entry name is wrapped in successive message templates that mark scoped, default,
 * current and remote-repository entries, and the icon shows stream versus workspace. Elements of
 * other types leave the label untouched, and updateAll asks the viewer to refresh every row.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.jface.JazzResources;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;

class CollaborationsLabelProvider extends BaseLabelProvider {
    
    private TeamPlaceWorkingCopy workingCopy;
    
    public CollaborationsLabelProvider(TeamPlaceWorkingCopy workingCopy) {
        this.workingCopy = workingCopy;
    }

    public void updateAll() {
        fireAllElementsChangedEvent();
    }
    
    public void updateLabel(ViewerLabel label, Object element) {
        if (element instanceof CollaborationEntry) {
            CollaborationEntry entry = (CollaborationEntry) element;
            String text = entry.getName();
            // Each bind wraps the text so far, so a scoped entry that is also current ends up with
            // the scoped template nested inside the current one.
            if (!entry.getComponentScopes().isEmpty())
                text = NLS.bind(Messages.TeamPlaceOverviewPage_scopedFlow, text);
            // Uses identity (==), so the entry must be the very object the working copy holds, not
            // just an equal one.
            if (entry == workingCopy.getDefaultCollaboration())
                text = NLS.bind(Messages.TeamPlaceOverviewPage_defaultFlow, text);
            if (entry == workingCopy.getCurrentCollaboration())
                text = NLS.bind(Messages.TeamPlaceOverviewPage_currentFlow, text);
            AbstractPlaceWrapper collaboration = entry.getCollaboration();
            // Null for a deleted collaboration; such entries skip the remote check, and isStream()
            // returns false for them, so they get the workspace icon.
            if (collaboration != null) {
                ITeamRepository repository = collaboration.getRepository();
                if (repository != workingCopy.getRepository())
                    text = NLS.bind(Messages.TeamPlaceOverviewPage_remoteFlow, text, RepositoryUtils.getLabel(repository));
            }            
            label.setText(text);
            ImageDescriptor imageDesc = entry.isStream() ? ImagePool.STREAM : ImagePool.WORKSPACE;
            label.setImage(JazzResources.getImageWithDefault(getResources(), imageDesc));
        }
    }
}
