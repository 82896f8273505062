/*
 * Looks up the item that governs read access to a versionable within a component, and turns such
 * an item into a display name. fetchPermissionContext asks the repository's workspace manager for
 * the permissions, then fetches the complete read-context item. getPermissionContextName names a
 * contributor or process area and otherwise falls back to a public label.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ItemPermissionUtil {

	private ItemPermissionUtil() {}
	
	public static IAuditable fetchPermissionContext(IVersionableHandle vh, IComponentHandle ch, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
	  // The two progress units are split evenly: one for the permission lookup and one for
	  // fetching the read-context item.
	  SubMonitor progress = SubMonitor.convert(monitor, 2);
      IWorkspaceManager wm= SCMPlatform.getWorkspaceManager(repo); 
      IPermissionContextProvider permissions= wm.getPermissions(vh, ch, progress.newChild(1));
      // Without permissions there is no read context to fetch, so null is returned and the second
      // progress unit is never used.
      if (permissions == null) return null;    
      return (IAuditable) repo.itemManager().fetchCompleteItem(permissions.getReadContext(), 0, progress.newChild(1));
	}
	
	/**
	 * Any other context, including null (instanceof is false for null), gets the localized public
	 * label.
	 */
	public static String getPermissionContextName(IAuditable context) {
      if(context instanceof IContributor) {
        IContributor contributor = (IContributor) context;
        return contributor.getName();
      }
      else if(context instanceof IProcessArea) {
        IProcessArea area = (IProcessArea) context;
        return area.getName();
      }
      else return Messages.ItemPermissionUtil_public;  // default name
	}
}
