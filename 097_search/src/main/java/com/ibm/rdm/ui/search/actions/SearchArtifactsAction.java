/*
 * Menu or toolbar delegate that is always enabled and, when run, brings up the search view and
 * opens its text entry if the view could be shown.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.ui.SearchView;
import com.ibm.rdm.ui.actions.AbstractActionDelegate;
import com.ibm.rdm.ui.utils.SearchUtil;

import org.eclipse.jface.action.IAction;

public class SearchArtifactsAction extends AbstractActionDelegate {

    protected boolean calculateEnabled() {
        return true;
    }
    
    
    public void run(IAction action) {
        SearchView searchView=  SearchUtil.showSearchView();
        if (searchView !=null)  
            searchView.openText();
    }

}
