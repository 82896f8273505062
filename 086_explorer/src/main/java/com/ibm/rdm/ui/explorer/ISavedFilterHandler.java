/*
 * Declares what an artifacts page needs from a saved-filter handler: load a named filter, delete
 * it, rename it, and check whether a name is already taken.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;

public interface ISavedFilterHandler
{	
   void loadSavedFilterAndUpdateDashboard(String filterName,AbstractArtifactsPage  section);
   
   void deleteSavedFilterAndUpdateSavedFilterViewer(String filterName,AbstractArtifactsPage section);

   void renameSavedFilter(String oldName, String newName,AbstractArtifactsPage section);

   boolean savedFilterAlreadyDefined(String newName,AbstractArtifactsPage section);

}
